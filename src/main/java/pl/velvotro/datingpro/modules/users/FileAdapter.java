package pl.velvotro.datingpro.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of OpenFileDialog: one line per entry, showing the file or folder name (root entry 0 shows
 * "Gallery"). The list is the dialog's own, refilled in place.
 */
public class FileAdapter extends ArrayAdapter<File> {

    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
