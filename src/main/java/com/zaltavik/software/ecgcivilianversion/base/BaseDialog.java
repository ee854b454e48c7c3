/*
 * Plain Dialog base that also registers itself as a click listener; its onClick ignores every
 * click unless a subclass overrides it.
 */
package com.zaltavik.software.ecgcivilianversion.base;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public class BaseDialog extends Dialog
    implements View.OnClickListener
{

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {

    }
}
