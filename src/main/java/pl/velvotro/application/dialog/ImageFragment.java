/*
 * Offers image sources in a list dialog whose labels come from LanguagePages, with string
 * resources as fallbacks, and passes the tapped position to the listener.
 */
package pl.velvotro.application.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import pl.velvotro.application.R;
import pl.velvotro.application.models.LanguagePages;

/**
 * Asks where an image comes from: 0 gallery, 1 camera and, for an existing avatar, 2 edit
 */
public class ImageFragment extends DialogFragment {
    private boolean isAvatar;
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(Integer position);
    }

    public static ImageFragment newInstance(Boolean isAvatar, OnSelectListener listener) {
        ImageFragment fragment = new ImageFragment();
        // isAvatar is unboxed here, so passing null throws NullPointerException.
        fragment.isAvatar = isAvatar;
        fragment.listener = listener;
        return fragment;
    }

    public static ImageFragment newInstance(OnSelectListener listener) {
        return newInstance(false, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguagePages l = LanguagePages.getInstance();
        ArrayList<String> items = new ArrayList<>();
        // The order of the adds fixes the positions: gallery 0, camera 1, and edit 2 only when
        // isAvatar is set.
        items.add(l.get("text_gallery", getString(R.string.image_gallery)));
        items.add(l.get("text_take_photo", getString(R.string.image_camera)));
        if (isAvatar) {
            items.add(l.get("text_edit_photo", getString(R.string.image_edit)));
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is handed on as is, and the list dialog closes itself after
                        // the tap.
                        listener.onSelect(which);
                    }
                })
                .create();
    }
}
