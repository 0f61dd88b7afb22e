/*
 * Shows one tab of kisses, received or sent, picked by the "type" argument that newInstance
 * stores. onCreateView wires up the views and the one-column grid, then loads page 1 if no page
 * has been loaded yet. populateData posts to "kisses/index/<type>/<page>". On success it shows one
 * of three results: the server's info messages as an error, an empty state when the total is 0, or
 * Kiss objects appended to the adapter. nextPage moves page forward and fetches again; a failed
 * request moves it back. The adapter is created with the fragment rather than the view, so loaded
 * rows stay when the view is made again.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;

public class KissesFragment extends Fragment {
    private RecyclerView mKisseslist;
    /**
     * Only the most recent page's kisses, while the adapter keeps them all. Once it is non-null,
     * onCreateView does not fetch again.
     */
    private Kiss[] mKisses;

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private LinearLayout mNoKissesLayout;

    private KissesAdapter adapter = new KissesAdapter(KissesFragment.this);
    private TextView mNoKisses;
    private Button mSearch;
    private String getKissesListMethod = "kisses/index/";
    private View view;
    private String mType = "inbox";
    /**
     * One-based page number used in the request path. It changes only through nextPage and the two
     * response callbacks.
     */
    private int page = 1;
    /**
     * Total number of kisses on the server from the last successful response, also passed to the
     * adapter as its count.
     */
    private int count = 0;

    static KissesFragment newInstance(String type) {
        KissesFragment pageFragment = new KissesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the type that newInstance put in the arguments, replacing the "inbox" default.
        mType = (String) getArguments().get("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_kisses, null);

        mNoKissesLayout = (LinearLayout) view.findViewById(R.id.no_kisses_layout);
        mNoKissesLayout.setVisibility(View.GONE);
        mNoKisses = (TextView) view.findViewById(R.id.no_kisses);
        mSearch = (Button) view.findViewById(R.id.button_search);
        mSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mKisseslist = (RecyclerView) view.findViewById(R.id.kisses_list);
        mKisseslist.setHasFixedSize(true);
        mKisseslist.setAdapter(adapter);

        LanguagePages languagePages = LanguagePages.getInstance();
        mNoKisses.setText(languagePages.get("no_kisses", getString(R.string.no_kisses)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        setRecyclerViewLayout();

        // A view made again for the same fragment (pager, back stack) keeps the kisses already
        // loaded in the retained adapter, so only a view with none loaded yet fetches the page.
        if (mKisses == null)
            populateData();

        return view;
    }

    private void populateData () {
        RequestParams params = new RequestParams();

        // The callbacks run later, so they work from the page this request asked for, not whatever
        // page holds when they run.
        final int requestedPage = page;
        ApiClient.getInstance().post(this.getKissesListMethod + mType + "/" + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("Kisses", "success response = " + response);
                page = requestedPage;

                // Nothing is shown unless Base.checkPermissions returns true for the response.
                if (Base.getInstance().checkPermissions(response)) {
                    ArrayList<String> infoList = (ArrayList<String>) response.get("info");

                    if (infoList != null && !infoList.isEmpty()) {
                        String error = "";
                        // Messages are joined with a space after each one, so ["a", "b"] becomes
                        // "a b ". The result is then shown as HTML.
                        for (String info : infoList) {
                            error += info + " ";
                        }

                        LinearLayout errorLayout;
                        TextView tvError;

                        // Looked up on the view field, which holds the view from the most recent
                        // onCreateView.
                        errorLayout = (LinearLayout) view.findViewById(R.id.kisses_error_layout);
                        tvError = (TextView) view.findViewById(R.id.kisses_error);

                        tvError.setText(Html.fromHtml(error));
                        errorLayout.setVisibility(View.VISIBLE);
                    } else {
                        // init all values

                        Map<String, Object> data = (Map) response.get("data");
                        String countStr = (String) data.get("count");
                        // The server sends the total as a string, and this is the total across all
                        // pages.
                        count = Integer.parseInt(countStr);

                        if (count == 0) {
                            mNoKissesLayout.setVisibility(View.VISIBLE);
                            // Passing 0 as the count keeps the footer button hidden. mKisses stays
                            // null, so a view made again asks for the page once more.
                            adapter.updateData(new Kiss[]{}, count);
                        } else {
                            mNoKissesLayout.setVisibility(View.GONE);

                            ArrayList<Map<String, Object>> list = (ArrayList) data.get("list");
                            // Replaced with a new array for each page. The adapter copies its
                            // items into its own list.
                            mKisses = new Kiss[list.size()];

                            int index = 0;

                            for (Map<String, Object> kiss : list) {
                                Map<String, Object> images;
                                images = (Map<String, Object>) kiss.get("images");

                                String kissUrl = (String) images.get("file_url");

                                String userLogoUrl = (String) ((Map<String, Object>) kiss.get("user_logo")).get("small");
                                String dateString = (String) kiss.get("date_created");
                                String comment = (String) kiss.get("message");
                                String kissId = (String) kiss.get("id");
                                String fileName = (String) kiss.get("image");
                                String viewed = (String) kiss.get("mark");
                                String nickName = (String) kiss.get("name");

                                String userId;

                                // The id kept is the other person's: the sender for received
                                // kisses, the recipient for sent ones. Tapping the profile picture
                                // opens that user's profile.
                                if (mType.equals("inbox")) {
                                    userId = (String) kiss.get("user_from");
                                } else {
                                    userId = (String) kiss.get("user_to");
                                }

                                // getContext supplies the resources that the Kiss constructor
                                // reads site_url from.
                                Kiss kissItem = new Kiss(kissId, fileName, getContext());
                                kissItem.userLogoUrl = userLogoUrl;
                                kissItem.userKissUrl = kissUrl;
                                kissItem.comment = comment;
                                kissItem.dateCreated = BaseActivity.formatDateAndTime(dateString);
                                kissItem.userId = userId;
                                kissItem.viewed = viewed;
                                kissItem.nickName = nickName;

                                mKisses[index] = kissItem;
                                index++;
                            }

                            // Appends this page to the rows already in the adapter and updates the
                            // total that controls the More button.
                            adapter.updateData(mKisses, count);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged. A page number advanced by nextPage is rolled back, so
                // the next tap asks for the failed page again; a failed first page stays page 1.
                // A 401 reaches here before the request is sent again with a renewed token, and
                // that retry's success sets the page forward again.
                Log.d("Kisses", "failure response = " + response);
                if (requestedPage > 1)
                    page = requestedPage - 1;
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;

        int properColumns;

        // Both column constants are 1, so the grid has one column either way.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            properColumns = COLUMN_OF_LANDSCAPE;
        } else {
            properColumns = COLUMN_OF_PORTRATE;
        }

        // Vertical grid that is not reversed, with the column count chosen above.
        final GridLayoutManager manager = new GridLayoutManager(getContext(), properColumns, GridLayoutManager.VERTICAL, false);

        mKisseslist.setLayoutManager(manager);
        // The footer spans the whole row. The grid has one column, so this gives the same span as
        // a card.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((KissesAdapter) mKisseslist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Called by the adapter's footer button. The page number moves forward before the request, and
     * onFailure moves it back.
     */
    public void nextPage() {
        this.page++;
        populateData();
    }
}
