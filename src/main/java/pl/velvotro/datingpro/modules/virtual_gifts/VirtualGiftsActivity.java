/*
 * Shows the signed-in user's received gifts, loading them page by page from the API into a
 * GiftsAdapter. onCreate does its setup only when checkUserLogin(true) passes: it wires the views,
 * sets the layout manager and requests the first page. A successful response either shows the
 * server's info messages in an error block, shows the empty-state block when count is zero, or
 * turns the gift maps into Gift objects and appends them to the adapter. The adapter's footer
 * calls nextPage, which advances page and requests again; a failed request moves page back.
 */
package pl.velvotro.datingpro.modules.virtual_gifts;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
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
import pl.velvotro.datingpro.R;

public class VirtualGiftsActivity extends BaseActivity {
    /**
     * Both orientations use one column, so the grid behaves as a plain vertical list.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Built in the field initializer with this activity as context; the adapter's footer casts
     * that context back to this class.
     */
    private GiftsAdapter adapter = new GiftsAdapter(this);

    /**
     * Holds only the most recently loaded page; the adapter keeps the full list.
     */
    private Gift[] mGifts;

    private RecyclerView mGiftslist;

    private String getGiftsListMethod = "virtual_gifts/getUserGifts/";

    private
    LinearLayout mNoGiftsLayout;

    private TextView mNoGifts;
    private Button mSearch;

    /**
     * Page to request next, starting at 1. nextPage raises it and a failure lowers it.
     */
    private int page = 1;
    /**
     * Total from the last response, passed to the adapter with each page.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (checkUserLogin(true)) {

            mNoGiftsLayout = (LinearLayout) findViewById(R.id.no_gifts_layout);
            mNoGiftsLayout.setVisibility(View.GONE);
            mNoGifts = (TextView) findViewById(R.id.no_gifts);
            mSearch = (Button) findViewById(R.id.button_search);

            mSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });

            mGiftslist = (RecyclerView) findViewById(R.id.gifts_list);
            mGiftslist.setHasFixedSize(true);
            mGiftslist.setAdapter(adapter);
            setRecyclerViewLayout();
            populateData();


        }
    }

    private void populateData() {
        RequestParams params = new RequestParams();

        // Captured so the callbacks know which page this request was for, even if page changes
        // before the reply.
        final int requestedPage = page;
        ApiClient.getInstance().post(getGiftsListMethod + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("Gifts", "success response = " + response);
                page = requestedPage;
                // All handling of the response, including the error and empty states, happens only
                // when checkPermissions passes.
                if (Base.getInstance().checkPermissions(response)) {
                    ArrayList<String> infoList = null;
                    try {
                        infoList = (ArrayList<String>) response.get("info");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Info strings are joined with a trailing space each and shown as HTML, e.g.
                    // "A" and "B" become "A B ".
                    if (infoList != null && !infoList.isEmpty()) {
                        String error = "";
                        for (String info : infoList) {
                            error += info + " ";
                        }

                        LinearLayout errorLayout = (LinearLayout) findViewById(R.id.gifts_error_layout);
                        TextView tvError = (TextView) findViewById(R.id.gifts_error);
                        tvError.setText(Html.fromHtml(error));
                        errorLayout.setVisibility(View.VISIBLE);
                    } else {
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        try {
                            // The cast expects a Double. If it fails, count keeps its previous
                            // value and the stack trace is printed.
                            Double countDbl = (Double) data.get("count");
                            count = countDbl.intValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A zero total shows the empty-state block and adds nothing to the
                        // adapter.
                        if (count == 0) {
                            mNoGiftsLayout.setVisibility(View.VISIBLE);
                        } else {
                            mNoGiftsLayout.setVisibility(View.GONE);
                            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data.get("gifts");
                            mGifts = new Gift[list.size()];
                            int i = 0;
                            // Each gift map gives the image, date, comment, id and status. The
                            // nested "sender" map gives logo and name, and fk_sender_id becomes
                            // the userId used for the profile link.
                            for (Map<String, Object> gift : list) {
                                String giftUrl = (String) gift.get("img_thumb");

                                Map<String, Object> sender = (Map<String, Object>) gift.get("sender");
                                String userLogoUrl = (String) sender.get("logo");
                                String userName = (String) sender.get("name");
                                String dateCreated = (String) gift.get("receipt_date");
                                String comment = (String) gift.get("comment");
                                String giftId = (String) gift.get("id");
                                String status = (String) gift.get("status");
                                String senderId = (String) gift.get("fk_sender_id");
                                Gift giftItem = new Gift();
                                giftItem.id = giftId;
                                giftItem.userName = userName;
                                giftItem.status = status;
                                giftItem.userId = senderId;
                                giftItem.userLogoUrl = userLogoUrl;
                                giftItem.userGiftUrl = giftUrl;
                                giftItem.comment = comment;
                                giftItem.dateCreated = dateCreated;
                                mGifts[i] = giftItem;
                                i++;
                            }
                            // Appends this page to the adapter and hands it the new total, which
                            // decides whether the footer button stays visible.
                            adapter.updateData(mGifts, count);
                        }
                    }
                }
            }


            // Failure is only logged and nothing changes on screen; the page advanced by nextPage
            // is rolled back, so the next tap asks for the failed page again. A 401 reaches here
            // before the request is sent again with a renewed token, and that retry's success
            // sets the page forward again.
            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("Gifts", "failure response = " + response);
                // A failed first page leaves page at 1.
                if (requestedPage > 1)
                    page = requestedPage - 1;
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gifts;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_virtual_gifts;
    }

    /**
     * Reads the orientation once, when the list is set up in onCreate.
     */
    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int numberOfColumns;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);
        mGiftslist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // The footer takes every column so it fills its own row; each card takes one.
                return ((GiftsAdapter) (mGiftslist.getAdapter())).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Called by the adapter's footer button.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    protected void onDestroy() {
        // Empties the adapter's list before the activity is torn down.
        adapter.clearData();
        super.onDestroy();
        AppCompatDelegate delegate = this.getDelegate();
        delegate.onDestroy();
    }

    @Override
    protected LanguagePages setLangs() {
        // Each text comes from LanguagePages, with the string resource as fallback. It uses
        // mNoGifts and mSearch, which onCreate sets.
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("virtual_gifts", getString(R.string.virtual_gifts_activity)));
        mNoGifts.setText(languagePages.get("no_gifts", getString(R.string.no_gifts)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return languagePages;
    }
}
