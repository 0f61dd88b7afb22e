/*
 * Builds an image preview dialog with a close button and hands the image view, the URL and the
 * screen width to FileUpload, which loads the picture. The caller still has to show the dialog.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pl.velvotro.application.models.LanguagePages;

class PreviewDialog extends AlertDialog.Builder {

    protected PreviewDialog(Context context, String url) {

        super(context);
        LanguagePages languagePages = LanguagePages.getInstance();

        LinearLayout mainView = new LinearLayout(context);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainView.setLayoutParams(llParams);

        ImageView imgView = new ImageView(context);

        mainView.addView(imgView);
        setView(mainView)
                .setNegativeButton(languagePages.get("btn_close", context.getString(R.string.action_close)), null);

        // Resources.getSystem() reports the whole device display in pixels, not the dialog's own
        // width.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        Log.d("alert_dialog","width = " + width);

        FileUpload img = new FileUpload();
        img.setImageView(imgView, url, width);

    }


}
