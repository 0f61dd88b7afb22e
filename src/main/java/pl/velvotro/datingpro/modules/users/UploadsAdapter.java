/*
 * Shows a list of file uploads as cards followed by one footer row with a "more" button, appending
 * each page of items passed to updateData. Each card shows the sender's name, the date and an
 * avatar, and its file extension decides whether it gets audio play and stop buttons, an image
 * preview or a video button. Audio plays through one MediaPlayer supplied by the owning fragment,
 * and the adapter remembers the last card that started playback so starting another file resets
 * that card. Downloads run in an AsyncTask that reads the whole file into memory and then writes
 * it to the public Downloads folder, with a progress dialog and a toast. The footer button casts
 * the fragment to UploadsFragment, and permission requests cast its context to BaseActivity.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.datingpro.R;

public class UploadsAdapter extends RecyclerView.Adapter<UploadsAdapter.ViewHolder> implements Observer {
    /**
     * View type codes. The footer always sits at position mFileUploads.size(), and every lower
     * position is a card.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private ArrayList<FileUpload> mFileUploads;
    private Fragment mFragment;
    private ProgressDialog progressDialog;
    /**
     * Total number of uploads the server reports. The footer button shows while it exceeds the
     * number loaded; for example, count 25 with 10 loaded shows it.
     */
    private int count;

    /**
     * Matched against the lowercased extension from getFileExtension, so "MKV" also counts as
     * video.
     */
    private String[] _videoExtensions = new String[]{"mpeg", "mpg", "mov", "avi", "wmv", "flv", "mkv"};
    private List<String> videoExtensions = Arrays.asList(_videoExtensions);

    /**
     * Buttons and item of the card that last started audio, so the next play click can put that
     * card back into its play state.
     */
    private ImageButton lastPlayedButton;
    private ImageButton lastStopButton;
    private FileUpload lastPlaying;

    /**
     * Owned by the fragment, which stops and releases it in its own onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private LanguagePages languagePages = LanguagePages.getInstance();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mCard;
        private ImageView mUserLogo;
        private TextView mDateCreated;
        private TextView mFileName;
        private TextView mSeparator;
        private TextView mUserName;
        private ImageButton mPlayBtn;
        private ImageButton mStopBtn;
        private ImageButton mPlayVideoBtn;
        private ImageButton mDownloadBtn;
        private ImageView mImagePreview;


        CardViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.card);
            mUserLogo = (ImageView) itemView.findViewById(R.id.userlogo);
            mDateCreated = (TextView) itemView.findViewById(R.id.tvDate);
            mFileName = (TextView) itemView.findViewById(R.id.tvFileName);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
            mUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            mDownloadBtn = (ImageButton)  itemView.findViewById(R.id.downloadBtn);
            mPlayBtn = (ImageButton) itemView.findViewById(R.id.playBtn);
            mPlayVideoBtn = (ImageButton) itemView.findViewById(R.id.playVideoBtn);
            mStopBtn = (ImageButton) itemView.findViewById(R.id.stopBtn);
            mImagePreview = (ImageView) itemView.findViewById(R.id.imagePreview);
        }

        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * Not static because the click handler needs mFragment. The button starts hidden and
     * onBindViewHolder decides whether it shows.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((UploadsFragment)mFragment).nextPage();
                }
            });
        }
    }

    /**
     * The ProgressDialog is built from the fragment's context, so the fragment must already be
     * attached. The empty updateData call only sets count to 0 and refreshes, leaving just the
     * footer.
     */
    public UploadsAdapter(Fragment fragment, MediaPlayer player) {
        mediaPlayer = player;
        mFileUploads = new ArrayList<>();
        mFragment = fragment;
        progressDialog = new ProgressDialog(mFragment.getContext());

        updateData(new FileUpload[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // Footers get the "more" layout and all other types get a card.
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_card, parent, false);
            holder = new CardViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;

            // Shows "more" only while the server reports more items than have been appended so
            // far.
            if (count > mFileUploads.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }

        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;

            // Card positions run from 0 to size - 1, so get never goes past the list.
            final FileUpload fileUpload = mFileUploads.get(position);

            mHolder.mUserName.setText(fileUpload.userName);
            mHolder.mFileName.setText(fileUpload.fileName);

            String formattedDate = BaseActivity.formatDateAndTime(fileUpload.dateCreated);
            mHolder.mDateCreated.setText(formattedDate);

            // The avatar is resized to 70x70 and falls back to the dummy drawable while loading or
            // on error.
            RequestCreator requestCreator =
                    Picasso.with(mFragment.getContext()).load(fileUpload.userLogoUrl).placeholder(R.drawable.user_logo_dummy)
                            .error(R.drawable.user_logo_dummy).resize(70, 70);
            requestCreator.into(mHolder.mUserLogo);

            mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // id holds the sender or recipient user id string set by the fragment.
                    // parseInt throws NumberFormatException on text that isn't a number.
                    bundle.putInt("id", Integer.parseInt(fileUpload.id));
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                }
            });

            // getFileExtension already lowercases, and it returns "" when there is no usable dot,
            // so such files get none of the media controls.
            String fileExt = getFileExtension(fileUpload.fileName).toLowerCase();

            // Only mp3 and wav get audio controls. The playing flag lives on the item, so a
            // recycled view shows the stop button only for the item that is actually playing.
            if (fileExt.equals("mp3") || fileExt.equals("wav")) {
                if (fileUpload.isPlaying) {
                    mHolder.mStopBtn.setVisibility(View.VISIBLE);
                    mHolder.mPlayBtn.setVisibility(View.GONE);
                } else {
                    mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    mHolder.mStopBtn.setVisibility(View.GONE);
                }
            } else {
                mHolder.mPlayBtn.setVisibility(View.GONE);
                mHolder.mStopBtn.setVisibility(View.GONE);
            }

            // Image types show a 70x70 preview that opens a full PreviewDialog on click.
            if (fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("png") || fileExt.equals("bmp")) {
                mHolder.mImagePreview.setVisibility(View.VISIBLE);

                RequestCreator requestCreatorImage =
                        Picasso.with(mFragment.getContext()).load(fileUpload.uploadUrl).placeholder(R.drawable.user_logo_dummy_old)
                                .error(R.drawable.user_logo_dummy_old).resize(70, 70);
                requestCreatorImage.into(mHolder.mImagePreview);
            } else {
                mHolder.mImagePreview.setVisibility(View.GONE);
            }

            if ( videoExtensions.contains(fileExt) ) {
                mHolder.mPlayVideoBtn.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPlayVideoBtn.setVisibility(View.GONE);
            }

            // The listener is set on every card, but the button is hidden unless the extension is
            // a video one. The URL is handed to any app that can view video.
            mHolder.mPlayVideoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(fileUpload.uploadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/*");
                    mFragment.startActivity(intent);
                }
            });

            mHolder.mImagePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreviewDialog previewDialog = new PreviewDialog(mFragment.getContext(), fileUpload.uploadUrl);
                    previewDialog.show();
                }
            });

            // On the first play no card has played yet, so the last-played fields are null and the
            // NullPointerException is swallowed by the empty catch.
            mHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lastPlayedButton.setVisibility(View.VISIBLE);
                        lastStopButton.setVisibility(View.GONE);
                        lastPlaying.isPlaying = false;
                    } catch (Exception e) {
                    }
                    // Stop and reset return the shared player to the idle state, which
                    // setDataSource requires.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    // A source that can't be set leaves the player idle, so nothing is played.
                    try {
                        mediaPlayer.setDataSource(fileUpload.uploadUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Playback starts only when asynchronous preparation finishes, but the card
                    // switches to its stop button right away.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });

                    // prepareAsync keeps buffering the remote URL off the UI thread.
                    mediaPlayer.prepareAsync();

                    fileUpload.isPlaying = true;

                    mHolder.mPlayBtn.setVisibility(View.GONE);
                    mHolder.mStopBtn.setVisibility(View.VISIBLE);

                    // Recorded only after a source was set successfully, so a failed setDataSource
                    // leaves the previous card as the last one.
                    lastPlayedButton = mHolder.mPlayBtn;
                    lastStopButton = mHolder.mStopBtn;
                    lastPlaying = fileUpload;
                }
            });

            mHolder.mStopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();

                    fileUpload.isPlaying = false;

                    mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    mHolder.mStopBtn.setVisibility(View.GONE);
                }
            });

            mHolder.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On Android 6 and later without the storage permissions, this only asks for
                    // them. The user must tap download again once they are granted. Writing to
                    // the public Downloads folder needs the write permission up to Android 9.
                    boolean needWrite = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                            ContextCompat.checkSelfPermission(mFragment.getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (needWrite ||
                            ContextCompat.checkSelfPermission(mFragment.getContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        // Requests only the permissions still missing, so read alone is asked for
                        // on Android 10 and later.
                        ArrayList<String> perms = new ArrayList<String>();
                        if (ContextCompat.checkSelfPermission(
                                mFragment.getContext(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (needWrite) {
                            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        ((BaseActivity)mFragment.getContext()).getPermissions(perms);
                    } else {
                        // Reached once the needed permissions are granted, or below Android 6,
                        // where they are granted at install.
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        DownloadFile downloadTask = new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path);
                        downloadTask.execute("");
                    }
                }
            });

            // The last card has no separator because the footer follows it.
            if (position == mFileUploads.size() - 1) {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, present even when the list is empty.
        return mFileUploads.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mFileUploads.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends rather than replaces, so a fresh load needs clearData first. count is overwritten
     * with each call's value.
     */
    public void updateData(FileUpload[] fileUploads, int count) {
        this.count = count;

        for (FileUpload fileUpload : fileUploads) {
            mFileUploads.add(fileUpload);
        }

        notifyDataSetChanged();
    }

    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return (position == mFileUploads.size());
    }

    /**
     * Does not notify the RecyclerView, so a visible list keeps showing stale rows until the next
     * notify.
     */
    public void clearData() {
        mFileUploads.clear();
    }

    /**
     * Takes the text after the last dot, lowercased. "Song.MP3" gives "mp3", "a.tar.gz" gives
     * "gz", and "noext" and ".hidden" give "" because the dot must exist and not be at index 0.
     */
    public static String getFileExtension(String fileName) {
        return fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".")!= 0 ? fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase() : "";
    }

    /**
     * Derives the extension from the URL and maps it with MimeTypeMap. The result is null when the
     * extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.d("Uploads", "Mime Type = " + type);
        return type;
    }

    /**
     * One task per download click. It runs doInBackground off the UI thread, and onPreExecute and
     * onPostExecute run on it.
     */
    private class DownloadFile extends AsyncTask<String, Void, String> {
        String fileName;
        String fileUrl;
        File path;

        public DownloadFile(String fileUrl, String fileName, File path) {
            this.fileName = fileName;
            this.fileUrl = fileUrl;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * Returns the toast text. Any IOException, including a rejected file name, yields "Unknown
         * error" instead of the success message.
         */
        @Override
        protected String doInBackground(String... strings) {
            String message;

            try {
                File dir = path;
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                URL url = new URL(fileUrl);
                File file = new File(dir, fileName);
                // A server-supplied name such as "../x" resolves outside the Downloads folder and
                // is refused before any connection is opened.
                if (!isInsideDirectory(dir, file)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // 20000 is only the starting capacity, and the buffer grows as bytes are appended,
                // so the whole file is held in memory before writing.
                ByteArrayBuffer baf = new ByteArrayBuffer(20000);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                FileOutputStream fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.flush();
                fos.close();
                // The localized text falls back to the bundled string, and the folder path is
                // appended so the user knows where the file went.
                message = languagePages.get("text_file_sent", mFragment.getString(R.string.text_file_sent));
                message += " " + path;

            } catch (IOException e) {
                e.printStackTrace();
                message = "Unknown error";
            }

            return  message;
        }

        /**
         * Compares canonical paths, so ".." and symlinks are resolved first. The trailing
         * separator stops "/sd/Download2/f" from passing for the base "/sd/Download".
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        @Override
        protected void onPostExecute(String message) {
            Log.d("postexecute", "message = " + message);
            // Dismisses the shared dialog before toasting. This single dialog is shown and hidden
            // by every download.
            showProgress(false);
            Notifications.getInstance().toast(message);
        }
    }

    /**
     * Uses the one ProgressDialog made in the constructor, and the message falls back to the
     * bundled string when no translation is loaded.
     */
    public void showProgress(final Boolean show) {
        if (show) {
            String message = languagePages.get("text_downloading", mFragment.getString(R.string.text_downloading));
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
