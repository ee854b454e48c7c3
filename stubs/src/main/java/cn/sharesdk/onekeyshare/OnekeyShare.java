// Stand-in for the ShareSDK OnekeyShare dialog: offers the custom item and a system text share in a list dialog.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {

    private String title;
    private String text;
    private String customerLabel;
    private View.OnClickListener customerListener;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The bitmap is dropped in this stub, so the share sends only subject and text, unlike
     * ShareSDK, which shares the image.
     */
    public void setImageData(Bitmap imageData) {
    }

    /**
     * The logo is ignored in this stub, where only the label shows as a list item, unlike
     * ShareSDK, which shows the logo as the item's icon.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customerLabel = label;
        customerListener = listener;
    }

    public void show(final Context context) {
        final String shareLabel = title != null ? title : "Share";
        String[] items = customerLabel != null
                ? new String[]{customerLabel, shareLabel} : new String[]{shareLabel};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (customerLabel != null && which == 0) {
                            customerListener.onClick(((AlertDialog) dialog).getListView());
                        } else {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_SUBJECT, title);
                            send.putExtra(Intent.EXTRA_TEXT, text);
                            context.startActivity(Intent.createChooser(send, shareLabel));
                        }
                    }
                })
                .show();
    }
}
