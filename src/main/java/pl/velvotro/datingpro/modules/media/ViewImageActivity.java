/*
 * Shows one media item full screen, picking the image, video, audio or embed pane from the
 * media_type extra. An image is downloaded on an AsyncTask into a zoomable view, and a video
 * streams through a VideoView with a MediaController. Audio plays through a MediaPlayer with its
 * own play and pause buttons and a buffering bar, and embed markup is rendered in a WebView. When
 * opened from the gallery, back navigation hands the user and media ids to History so the gallery
 * can reopen at the same item. mediaPlayer and playbackPosition are shared by the buttons, the
 * player listeners and onDestroy.
 */
package pl.velvotro.datingpro.modules.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.widgets.TouchImageView;

public class ViewImageActivity extends BaseActivity {
    /**
     * For embeds, imageUrl holds HTML markup rather than a URL.
     */
    private String imageUrl, mediaType, userName, mediaName;
    private int userId, mediaId;
    private MediaPlayer mediaPlayer;
    /**
     * Read before the early return below, so onBackPressed can always check it.
     */
    private Boolean isGallery;
    /**
     * Milliseconds saved on pause, reset to 0 on completion, and sought to on play.
     */
    private int playbackPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaType = getIntent().getStringExtra("media_type");
        imageUrl = getIntent().getStringExtra("image_url");
        mediaName = getIntent().getStringExtra("media_name");
        isGallery = getIntent().getBooleanExtra("is_gallery", false);

        if (isGallery) {
            userName = getIntent().getStringExtra("user_name");
            userId = getIntent().getIntExtra("user_id", 0);
            mediaId = getIntent().getIntExtra("media_id", 0);
            // A gallery launch needs all three values. If any is missing, onCreate stops here and
            // no media is loaded.
            if (mediaId == 0 || userId == 0 || userName == null) {
                return;
            }
        }

        final LinearLayout lvImage = (LinearLayout) findViewById(R.id.lvImage),
                lvVideo = (LinearLayout) findViewById(R.id.lvVideo),
                lvEmbed = (LinearLayout) findViewById(R.id.lvEmbed);
        final RelativeLayout lvAudio = (RelativeLayout) findViewById(R.id.lvAudio);
        // All panes start hidden, and the switch reveals only the one matching the media type.
        lvImage.setVisibility(View.GONE);
        lvVideo.setVisibility(View.GONE);
        lvEmbed.setVisibility(View.GONE);
        lvAudio.setVisibility(View.GONE);

        TouchImageView mPhoto = (TouchImageView) findViewById(R.id.touchImageView);
        final VideoView mVideo = (VideoView) findViewById(R.id.videoView);
        final WebView wvEmbed = (WebView) findViewById(R.id.wvEmbed);
        final ProgressBar pbAudio = (ProgressBar) findViewById(R.id.pbAudio);
        final Button btPlay = (Button) findViewById(R.id.btPlay), btPause = (Button) findViewById(R.id.btPause);
        // Both buttons stay hidden until the audio is prepared or paused.
        btPlay.setVisibility(View.GONE);
        btPause.setVisibility(View.GONE);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play resumes from the saved position and swaps which button is shown.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(playbackPosition);
                    mediaPlayer.start();
                    btPlay.setVisibility(View.GONE);
                    btPause.setVisibility(View.VISIBLE);
                }
            }
        });
        btPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The position is saved before pausing so that play can seek back to it.
                    playbackPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    btPlay.setVisibility(View.VISIBLE);
                    btPause.setVisibility(View.GONE);
                }
            }
        });

        // Nothing is shown without image_url. The spinner shown here is hidden by each branch or
        // by the download task.
        if (imageUrl != null) {
            showProgress(true);

            switch (mediaType) {
                case "gallery_image": {
                    lvImage.setVisibility(View.VISIBLE);
                    // Loads in the background, and onPostExecute hides the spinner.
                    DownloadImageTaskForView downloadImageTask = new DownloadImageTaskForView(mPhoto);
                    downloadImageTask.execute(imageUrl);
                    break;
                }
                case "gallery_video": {
                    lvVideo.setVisibility(View.VISIBLE);
                    MediaController mediaController = new MediaController(this);
                    mediaController.setAnchorView(mVideo);
                    mVideo.setMediaController(mediaController);
                    mVideo.setVideoURI(Uri.parse(imageUrl));
                    mVideo.requestFocus();
                    mVideo.start();
                    // The spinner is hidden right after start() is called, not when the video
                    // begins playing.
                    showProgress(false);
                    break;
                }
                case "gallery_audio":
                    lvAudio.setVisibility(View.VISIBLE);
                    // Uses a dedicated MediaPlayer, released in onDestroy.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            pbAudio.setProgress(percent);
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playbackPosition = 0;
                            btPlay.setVisibility(View.VISIBLE);
                            btPause.setVisibility(View.GONE);
                        }
                    });

                    btPlay.setText(LanguagePages.getInstance().get("btn_media_play", getString(R.string.btn_play)));
                    btPause.setText(LanguagePages.getInstance().get("btn_media_pause", getString(R.string.btn_pause)));
                    if (mediaName != null && mediaName.length() > 0) {
                        TextView txName = ((TextView) findViewById(R.id.txName));
                        txName.setText(mediaName);
                    }

                    // Prepared asynchronously, so playback starts by itself once ready, and only
                    // then does the pause button appear.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            pbAudio.setProgress(0);
                            btPause.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        mediaPlayer.setDataSource(imageUrl);
                        mediaPlayer.prepareAsync();

                    } catch (IOException e) {
                        // If setting the source fails, the bar is filled and the error logged, and
                        // both buttons stay hidden.
                        pbAudio.setProgress(100);
                        Log.e("DATINGAPP", "prepare() failed");
                    }
                    showProgress(false);
                    break;
                case "gallery_embed":
                    lvEmbed.setVisibility(View.VISIBLE);
                    // JavaScript is on so that embedded players can run. Every navigation is
                    // reloaded inside this WebView, with a WebChromeClient attached first.
                    wvEmbed.getSettings().setJavaScriptEnabled(true);
                    wvEmbed.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                            wvEmbed.setWebChromeClient(new WebChromeClient());
                            wvEmbed.loadUrl(newUrl);
                            return true;
                        }
                    });
                    wvEmbed.getSettings().setAppCacheEnabled(true);
                    // The style makes the iframe fill the view. Protocol-relative "//" sources
                    // become http, since loadData gives the page no scheme to inherit.
                    String embed = "<style>div{width:100%;height:100%;}iframe{width:100%;height:100%;border:none;}</style>" +
                            imageUrl.replace("src=\"//", "src=\"http://");
                    wvEmbed.loadData(embed, "text/html", "UTF-8");
                    showProgress(false);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the gallery, the ids travel back through History. Otherwise normal back handling
        // applies.
        if (isGallery) {
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", userId);
            bundle.putInt("media_id", mediaId);
            bundle.putString("user_name", userName);
            History.getInstance().back(bundle);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_view_photo;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu here.
        return false;
    }

    private class DownloadImageTaskForView extends AsyncTask<String, Bitmap, Bitmap> {
        TouchImageView bmImage;

        public DownloadImageTaskForView(TouchImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Any failure while opening or decoding is logged and yields null. The stream is closed by
         * try-with-resources.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mImage = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mImage;
        }

        /**
         * Runs on the main thread. The spinner is hidden even when the download failed.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
            }
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player created for audio, logging any exception instead of rethrowing.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class CustomClient extends WebViewClient {
        /**
         * Keeps every navigation inside the same WebView, attaching a fresh WebChromeClient before
         * loading.
         */
        public boolean shouldOverrideUrlLoading(WebView urlView, String newUrl) {
            WebChromeClient webChromeClient = new WebChromeClient();
            urlView.setWebChromeClient(webChromeClient);
            urlView.loadUrl(newUrl);
            return true;
        }
    }
}
