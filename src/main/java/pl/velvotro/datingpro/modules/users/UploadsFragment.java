/*
 * Shows one list of file uploads, incoming or outgoing as chosen by the "type" argument, by
 * posting page requests to the uploads API and passing the parsed items to UploadsAdapter.
 * onCreateView builds the adapter around this fragment's MediaPlayer, sets the grid layout and
 * requests page 1. The adapter's "more" button calls nextPage, which raises the page number and
 * requests again, and the adapter appends each new page. The MediaPlayer belongs to this fragment
 * and is released in onDestroy.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;

public class UploadsFragment extends Fragment {
    /**
     * Holds only the most recently parsed page. The adapter keeps the full appended list.
     */
    private FileUpload[] mFileUploads;
    private RecyclerView mFileUploadslist;
    private TextView mNoFileUploads;
    private Button mSearch;
    private LinearLayout mNoUploadsLayout;
    private View view;
    private UploadsAdapter adapter;
    private String getUploadsMethod = "file_uploads/getUploads";
    /**
     * Both orientations use one column, so the grid behaves as a plain vertical list.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Shared with the adapter for audio playback and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * 1-based page sent to the API and incremented by nextPage.
     */
    private int page = 1;
    private int count = 0;
    private Boolean outgoing = false;

    /**
     * Stores the flag under "type", which onCreate reads back.
     */
    static UploadsFragment newInstance(Boolean outgoing) {
        UploadsFragment pageFragment = new UploadsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("type", outgoing);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from newInstance; without arguments getArguments returns null
        // and this line throws.
        outgoing = (Boolean) getArguments().get("type");
    }

    @Override
    public @Nullable View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_uploads, null);
        adapter = new UploadsAdapter(this, mediaPlayer);

        mNoUploadsLayout = (LinearLayout) view.findViewById(R.id.no_uploads_layout);
        mNoUploadsLayout.setVisibility(View.GONE);

        mNoFileUploads = (TextView) view.findViewById(R.id.no_uploads);
        mSearch = (Button) view.findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mFileUploadslist = (RecyclerView) view.findViewById(R.id.uploads_list);
        mFileUploadslist.setHasFixedSize(true);
        mFileUploadslist.setAdapter(adapter);

        LanguagePages languagePages = LanguagePages.getInstance();
        mNoFileUploads.setText(languagePages.get("no_files", getString(R.string.no_uploads)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        // Sets the layout manager and span lookup before the first load fills the adapter.
        setRecyclerViewLayout();

        populateData();

        return view;
    }

    /**
     * Sends page and, only for the outgoing list, an outgoing flag. Success parses the data list
     * into FileUpload items.
     */
    private void populateData() {
        final RequestParams params = new RequestParams();
        params.put("page", page);
        if ( outgoing ) {
            params.put("outgoing", true);
        }
        ApiClient.getInstance().post(getUploadsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("FileUploads", "success response = " + response);
                ArrayList<Map<String, Object>> data = (ArrayList) response.get("data");
                if (data == null) {
                    count = 0;
                } else {
                    // count is the total the server reports beside the page, so the adapter's more
                    // button shows while pages remain; without one it is the page's size.
                    count = response.containsKey("count") ? (int) Double.parseDouble(String.valueOf(response.get("count"))) : data.size();
                }
                // A zero count shows the empty-state layout, and the empty update still refreshes
                // the footer so "more" hides.
                if (count == 0) {
                    mNoUploadsLayout.setVisibility(View.VISIBLE);
                    FileUpload[] fileUploads = new FileUpload[0];
                    adapter.updateData(fileUploads, count);
                } else {
                    mNoUploadsLayout.setVisibility(View.GONE);
                    mFileUploads = new FileUpload[data.size()];
                    int i = 0;
                    for(Map<String, Object> upload : data) {
                        String sendUserId;
                        // The outgoing list keys the other user by user_id, and the incoming list
                        // by sender_id. The id opens that user's profile from the avatar.
                        if ( outgoing ) {
                            sendUserId = String.valueOf(upload.get("user_id"));
                        } else {
                            sendUserId = String.valueOf(upload.get("sender_id"));
                        }
                        String uploadUrl = (String) upload.get("file_url");
                        Map<String, Object> user_logo = (Map) upload.get("user_logo");
                        // The avatar URL is nested under user_logo, then thumbs, then middle, and
                        // each level must be present.
                        Map<String, Object> thumbs = (Map) user_logo.get("thumbs");
                        String userLogoUrl = (String) thumbs.get("middle");
                        String dateCreated = (String) upload.get("timestamp");
                        String fileName = (String) upload.get("file_name");
                        String userName = (String) upload.get("name");
                        FileUpload fileUpload = new FileUpload();
                        fileUpload.id = sendUserId;
                        fileUpload.userName = userName;
                        fileUpload.userLogoUrl = userLogoUrl;
                        fileUpload.uploadUrl = uploadUrl;
                        fileUpload.dateCreated = dateCreated;
                        fileUpload.fileName = fileName;
                        mFileUploads[i] = fileUpload;
                        i++;
                    }
                    // Appends this page and passes the total count so the adapter can decide
                    // whether "more" still shows.
                    adapter.updateData(mFileUploads, count);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("FileUploads", "failure response = " + response);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation =getResources().getConfiguration().orientation;
        int columnCount;
        if (orientation ==Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = COLUMN_OF_LANDSCAPE;
        } else {
            columnCount = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
        mFileUploadslist.setLayoutManager(manager);

        // The footer spans all columns and each card takes one; with one column both are full
        // width.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((UploadsAdapter)mFileUploadslist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Increments before loading, so the first click requests page 2.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    /**
     * Stops playback so audio does not outlive the fragment, and releases the player. Loaded items
     * are dropped from the adapter.
     */
    @Override
    public void onDestroy() {
        adapter.clearData();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();

        super.onDestroy();
    }
}
