/*
 * Builds and immediately shows a dialog for browsing device storage and uploading a chosen file to
 * the server for the given user id. The constructor asks the server for the allowed file formats
 * in the background. It then places a back label above a list and fills the list with a root view:
 * a gallery shortcut plus the public media folders. Tapping a folder raises level and sets
 * currentPath, while the back label lowers level. Both rebuild the shared files list in place, and
 * at level zero or below the root view returns. Picking a file checks its extension, posts it with
 * a progress dialog showing, and any server reply toasts a message and closes the dialog.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Notifications;

public class OpenFileDialog  extends AlertDialog.Builder  {

    /**
     * Holds the dialog returned by show(); the upload callbacks dismiss it.
     */
    public AlertDialog dialog;
    /**
     * Filled only when the config request succeeds; while it is null, every picked file is
     * rejected.
     */
    public ArrayList<String> allowedExtensions;

    /**
     * Directory listed when level is above zero; folder taps and the back label update it.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Backing list of the FileAdapter; getRoot and RebuildFiles change it in place, so
     * notifyDataSetChanged is enough to refresh the view.
     */
    private List<File> files = new ArrayList<File>();
    private TextView tvBack;
    /**
     * Browsing depth: 0 is the root view, each folder tap adds one and each back tap subtracts
     * one.
     */
    private int level = 0;
    private String getConfigMethod = "file_uploads/getConfig";
    private int userId;
    private LanguagePages languagePages;
    private ProgressDialog progressDialog;

    private Activity mActivity;

    public OpenFileDialog(final Context context, final Activity activity, final int uid) {
        super(context);

        final ApiClient apiClient = ApiClient.getInstance();
        languagePages = LanguagePages.getInstance();

        RequestParams params = new RequestParams();
        // The reply arrives later, so a file picked before onSuccess runs meets a null
        // allowedExtensions.
        apiClient.post(getConfigMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {

                Map<String, Object> dataMap = (Map<String,Object>) response.get("data");

                // Assumes the "data" map holds a list of extension strings under "file_formats".
                allowedExtensions = (ArrayList<String>) dataMap.get("file_formats");

                Log.d("config response","arraylist resp = " + allowedExtensions);

            }

            @Override
            public void onFailure(Map<String, Object> response) {

            }
        });

        mActivity = activity;
        progressDialog = new ProgressDialog(context);

        userId = uid;

        setTitle(languagePages.get("action_select_file", context.getString(R.string.action_select_file)));
        final ListView mainView = createListView(context);
        LinearLayout maigLayout = new LinearLayout(context);
        maigLayout.setOrientation(LinearLayout.VERTICAL);

        tvBack = new TextView(context);
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tvBack.setPadding(30, 30, 30, 20);
        tvBack.setText(languagePages.get("action_back", context.getString(R.string.action_back)));
        maigLayout.addView(tvBack);
        maigLayout.addView(mainView);
        // getRoot hides tvBack, so this call must come after the label is created.
        files = getRoot();

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: backing out of Pictures at level 1 gives level 0, so RebuildFiles shows
                // the root view rather than the parent folder's contents.
                level--;
                File dir = new File(currentPath);
                File parentDir = dir.getParentFile();
                // At the filesystem root the parent is null, so the list stays as it is while
                // level has still dropped.
                if (parentDir != null) {
                    String parentPath = parentDir.getPath();

                    currentPath = parentPath;
                    RebuildFiles((FileAdapter) mainView.getAdapter());
                }
            }
        });
        // The adapter wraps the same files list that RebuildFiles clears and refills.
        mainView.setAdapter(new FileAdapter(context, files));

        setView(maigLayout)
                .setNegativeButton(languagePages.get("action_cancel", context.getString(R.string.action_cancel)), null);
        // show() creates and displays the dialog, so constructing this builder alone opens it.
        dialog = show();
    }

    /**
     * Returns the shared list itself, not a copy, and hides the back label because the root has no
     * parent view.
     */
    private List<File> getRoot() {

        tvBack.setVisibility(View.GONE);
        files.clear();
        // This entry never exists on disk; the item listener catches index 0 at the root before
        // any directory or file check.
        File d0 = new File("gallery", "Gallery");
        files.add(d0);

        if (isExternalStorageReadable()) {
            File externalMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File externalPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File externalDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File externalMoviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File externalDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            files.add(externalMusicDir);
            files.add(externalPicturesDir);
            files.add(externalDownloadsDir);
            files.add(externalMoviesDir);
            files.add(externalDcimDir);
        }

        return files;
    }

    private void RebuildFiles(ArrayAdapter<File> adapter) {

        files.clear();

        // A level of zero or below always means the root view, whatever currentPath holds.
        if (level <= 0) {
            getRoot();
        } else {
            tvBack.setVisibility(View.VISIBLE);
            files.addAll(getFiles(currentPath));
        }
        adapter.notifyDataSetChanged();
    }


    private ListView createListView(Context context) {
        ListView listView = new ListView(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

                // At the root level the first entry is the gallery shortcut
                if(level <= 0 && index == 0) {
                    openGalery();
                } else {
                    ArrayAdapter<File> adapter = (FileAdapter) adapterView.getAdapter();
                    File file = adapter.getItem(index);
                    // Entries that are neither a directory nor a file, such as a public folder
                    // that does not exist, do nothing when tapped.
                    if (file.isDirectory()) {
                        level++;
                        currentPath = file.getPath();
                        RebuildFiles(adapter);
                    } else if (file.isFile()) {
                        sendFile(file);
                    }
                }
            }
        });

        return listView;

    }

    private void openGalery() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
        photoPickerIntent.setType("image/*");
        // The picked image goes to the activity's onActivityResult with request code 1, not back
        // to this dialog.
        mActivity.startActivityForResult(photoPickerIntent, 1);
    }

    private List<File> getFiles(String DirectoryPath) {
        File f = new File(DirectoryPath);

        // listFiles returns null when the path is not a readable directory, which yields an empty
        // listing.
        File[] listed = f.listFiles();
        if (listed == null) {
            return new ArrayList<File>();
        }
        // Arrays.asList is a fixed-size view over the array; sorting it in place is allowed, and
        // RebuildFiles then copies it with addAll.
        List<File> dirsList = Arrays.asList(listed);

        // Directories sort before files, and otherwise entries sort by full path. Example: the
        // directory "/x/z" comes before the file "/x/a.txt".
        Collections.sort(dirsList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                else if (o1.isFile() && o2.isDirectory())
                    return 1;
                else
                    return o1.getPath().compareTo(o2.getPath());
            }
        });
        return dirsList;
    }


    private void sendFile(File file) {

        String ext = UploadsAdapter.getFileExtension(file.getName());

        // A null list means the formats have not arrived or the request failed, so the file is
        // refused just as an unlisted extension is.
        if(allowedExtensions != null) {
            if (!allowedExtensions.contains(ext)) {

                String error = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));

                Notifications.getInstance().toast(error);
                return;
            }
        } else {
            String error = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));

            Notifications.getInstance().toast(error);
            return;
        }
        final ApiClient apiClient = ApiClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("user_id", userId);

        String fileName = file.getName();
        String mimeType = UploadsAdapter.getMimeType(fileName);

        try {
            // If the file cannot be found, the trace is printed and the request is still sent
            // without a file part.
            params.put("file", file, mimeType);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        showProgress(true);

        apiClient.post("file_uploads/upload", params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {

                showProgress(false);

                // Stays empty if "data" or "message" is missing or of another type, since the
                // exception is swallowed and an empty toast is shown.
                String message = "";
                try {
                    Map<String, Object> dataMap = (Map<String,Object>) response.get("data");

                    message = (String) dataMap.get("message");
                }catch (Exception e) {

                }
                Notifications.getInstance().toast(message);
                dialog.dismiss();

            }

            @Override
            public void onFailure(Map<String, Object> response) {

                showProgress(false);

                String message = "";
                try {
                    Map<String, Object> dataMap = (Map<String,Object>) response.get("data");

                    message = (String) dataMap.get("message");
                }catch (Exception e) {

                }
                Notifications.getInstance().toast(message);
                dialog.dismiss();
            }
        });
    }

    /* Checks if external storage is available for reading */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts, because the media folders only need to be listed.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Reuses the single ProgressDialog created in the constructor for every upload.
     */
    public void showProgress(Boolean show) {
        if(show){

            String message = languagePages.get("text_uploading", getContext().getString(R.string.text_uploading));

            progressDialog.setMessage(message);
            progressDialog.show();
        }else{
            progressDialog.dismiss();
        }
    }
}
