// Stand-in for the JPush client SDK: takes the alias and delivers pushes as app broadcasts.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setAlias(Context context, int sequence, String alias) {
    }

    // Sends a push to the app's own receiver, as the JPush client does.
    public static void deliver(Context context, String action, String extraJson) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EXTRA, extraJson);
        context.sendBroadcast(intent);
    }
}
