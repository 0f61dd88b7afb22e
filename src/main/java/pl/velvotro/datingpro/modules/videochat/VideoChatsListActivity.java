/*
 * Shows the signed-in user's video chats in a one-column RecyclerView and switches between the
 * incoming list and the history list through the options menu. Both lists come from one
 * populateData request, whose API path is held in the method field. On success, populateData
 * either shows the server's info messages as an error block or turns each chat map into a
 * VideoChat and hands the array to ChatsListAdapter along with the isIncoming flag. onCreate runs
 * the login check, registers with DefaultObservable and binds the views before the first request,
 * and onDestroy removes the observer. Notifications from DefaultObservable reload the list only
 * while the incoming view is active.
 */
package pl.velvotro.datingpro.modules.videochat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.DefaultObservable;
import pl.velvotro.application.models.LanguagePages;

public class VideoChatsListActivity extends BaseActivity implements Observer {

    /**
     * Both span counts are 1, so the grid is a single column in either orientation, and a footer's
     * full span is also one column.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    /**
     * Built when the activity is constructed and kept for its whole life; switching lists clears
     * this adapter instead of replacing it.
     */
    private ChatsListAdapter adapter = new ChatsListAdapter(true, this);
    private RecyclerView mChatslist;
    /**
     * Starts at 1 and is raised only by nextPage.
     */
    private int page = 1;
    /**
     * Number of chats in the last successful response; it is passed to adapter.updateData together
     * with the array of that length.
     */
    private int count = 0;

    private TextView mNoChats;
    private Button mSearch;
    private LinearLayout mNoChatsLayout;

    /**
     * API paths for the two lists; method holds the one populateData posts to and starts on the
     * incoming list, matching isIncoming = true.
     */
    private String getChatsMethod = "chats/getChatsList";
    private String getChatsHistoryMethod = "chats/getHistory";
    private String method = getChatsMethod;

    /**
     * True while the incoming list is shown; it is passed to the adapter and checked in update so
     * that the history list is not reloaded on notifications.
     */
    private Boolean isIncoming = true;

    @Override
    public int getActivityLayout() {
        return R.layout.content_videochats_list;
    }

    @Override
    protected int getActiveMenuItemId() {return R.id.nav_videochats;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, no views are bound, no observer is registered and no request
        // is sent, so the view fields stay null.
        if(checkUserLogin(true)) {

            // Registered here and removed in onDestroy; without the removal the DefaultObservable
            // singleton would keep a reference to this finished activity.
            DefaultObservable.getInstance().addObserver(this);

            mNoChatsLayout = (LinearLayout) findViewById(R.id.no_chats_layout);
            // Stays hidden until a response reports zero chats.
            mNoChatsLayout.setVisibility(View.GONE);
            mNoChats = (TextView) findViewById(R.id.no_chats);
            mSearch = (Button) findViewById(R.id.button_search);
            mSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });

            mChatslist = (RecyclerView) findViewById(R.id.chats_list);
            // Adapter updates never change the RecyclerView's own size, which lets it skip a full
            // relayout.
            mChatslist.setHasFixedSize(true);
            mChatslist.setAdapter(adapter);

            // The adapter must already be attached at this point, because the span lookup casts
            // mChatslist.getAdapter().
            setRecyclerViewLayout();

            populateData();

        }

    }




    /**
     * Posts to the current method with empty parameters and fills the adapter asynchronously in
     * the handler; callers that switch lists clear the adapter first so old rows don't stay
     * visible while the request is pending.
     */
    private void populateData() {

        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d ("VideoChatsList", "success response = " + response);

                // A non-empty info list counts as an error. Its entries are joined with spaces, so
                // ["a","b"] becomes "a b ", and the result is rendered as HTML in the error block
                // while the chat list is left as it was.
                ArrayList<String> infoList = (ArrayList<String>) response.get("info");
                if (infoList != null && !infoList.isEmpty()) {
                    String error = "";
                    for (String info : infoList) {
                        error += info + " ";
                    }
                    LinearLayout errorLayout = (LinearLayout) findViewById(R.id.chats_error_layout);
                    TextView tvError = (TextView) findViewById(R.id.chats_error);
                    tvError.setText(Html.fromHtml(error));
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    // Read only when info is missing or empty; data.chats is expected to be a list
                    // of chat maps.
                    final ArrayList<Map<String, Object>> chats = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("chats");

                    count = chats.size();
                    // With zero chats, the empty-state layout is shown and an empty array is still
                    // passed, so the adapter drops any earlier rows.
                    if (count == 0) {
                        mNoChatsLayout.setVisibility(View.VISIBLE);
                        adapter.updateData(new VideoChat[0], count, isIncoming);
                    } else {
                        mNoChatsLayout.setVisibility(View.GONE);
                        VideoChat videoChat[] = new VideoChat[count];
                        int i = 0;
                        for (final Map<String, Object> stringObjectMap : chats) {
                            // is_inviter decides whose profile the row shows: the invited user
                            // when the current user sent the invite, otherwise the inviter. The
                            // value is unboxed below, so the key must be present.
                            Boolean isInviter = (Boolean)stringObjectMap.get("is_inviter");
                            Log.d("Chat history", "Is inviter = " + isInviter.toString());
                            Map<String, Object> userInvite = (Map<String, Object>) stringObjectMap.get("invite");
                            Map<String, Object> userInvited = (Map<String, Object>) stringObjectMap.get("invited");
                            String chatId = (String) stringObjectMap.get("id");
                            String name = null;
                            String viewUserId = null;

                            // Each optional field is read in its own try block, so a missing or
                            // wrongly typed value leaves only that field null and the row is still
                            // built.
                            try {
                                if (isInviter) {
                                    name = (String) userInvited.get("nickname");
                                    viewUserId = (String) stringObjectMap.get("invited_user_id");
                                } else {
                                    name = (String) userInvite.get("nickname");
                                    viewUserId = (String) stringObjectMap.get("invite_user_id");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String inviterPeerId = null;
                            try {
                                inviterPeerId = (String) stringObjectMap.get("inviter_peer_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String dateCreated = null;
                            try {
                                dateCreated = (String) stringObjectMap.get("date_created");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String imageUrl = null;
                            try {
                                if (isInviter) {
                                    // Takes the middle thumbnail of the other party's user_logo; a
                                    // missing level anywhere in media.user_logo.thumbs throws, is
                                    // caught and leaves imageUrl null.
                                    Map<String, Object> inviterImages = (Map<String, Object>) ((Map<String, Object>) userInvited.get("media")).get("user_logo");
                                    imageUrl = (String) ((Map<String, Object>) inviterImages.get("thumbs")).get("middle");
                                } else {
                                    Map<String, Object> inviterImages = (Map<String, Object>) ((Map<String, Object>) userInvite.get("media")).get("user_logo");
                                    imageUrl = (String) ((Map<String, Object>) inviterImages.get("thumbs")).get("middle");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Starts as an empty string, but an absent key still sets it to null,
                            // because Map.get returns null without throwing.
                            String durationLang = "";
                            try {
                                durationLang = (String) stringObjectMap.get("duration_lang");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // i ends equal to count, because each chat map produces exactly one
                            // VideoChat.
                            videoChat[i] = new VideoChat(chatId, viewUserId, name, inviterPeerId, dateCreated, imageUrl, durationLang);
                            ++i;
                        }

                        adapter.updateData(videoChat, count, isIncoming);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged; the current rows and the visibility of the layouts
                // stay unchanged.
                Log.d ("VideoChatsList", "failure response = " + response);
            }
        });
    }


    /**
     * Picks the span count from the current orientation and makes footer positions span the whole
     * row.
     */
    private void setRecyclerViewLayout() {

        int columnOfGridLayout = 1;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            columnOfGridLayout = COLUMN_OF_LANDSCAPE;
        } else {
            columnOfGridLayout = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(VideoChatsListActivity.this, columnOfGridLayout,GridLayoutManager.VERTICAL, false);
        mChatslist.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Asks the adapter whether this position is its footer; a footer takes
                // manager.getSpanCount() spans, which is a full row.
                boolean isFooter = ((ChatsListAdapter) mChatslist.getAdapter()).isFooter(position);

                return isFooter?manager.getSpanCount():1;
            }
        });
    }


    /**
     * Raises page and runs populateData again with the current method.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    /**
     * Each text falls back to the bundled string resource when the language key is missing;
     * mNoChats and mSearch are used here, so onCreate must have bound them first.
     */
    @Override
    protected LanguagePages setLangs() {
        final LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        mNoChats.setText(languagePages.get("no_videochats", getString(R.string.no_chats)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return languagePages;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.videochats_menu, menu);
        return true;
    }

    /**
     * Retitles both menu items from LanguagePages each time the menu is prepared; the
     * invalidateOptionsMenu calls in onOptionsItemSelected trigger this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final LanguagePages languagePages = LanguagePages.getInstance();
        MenuItem menuItem = menu.findItem(R.id.action_incoming_chats);
        menuItem.setTitle(languagePages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        menuItem = menu.findItem(R.id.action_chats_history);
        menuItem.setTitle(languagePages.get("title_chats_history", getString(R.string.action_chats_history)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final LanguagePages languagePages = LanguagePages.getInstance();
        int id = item.getItemId();

        // isIncoming and method are set before populateData because populateData reads both; the
        // adapter is cleared first so rows from the other list don't remain.
        if (id == R.id.action_incoming_chats) {
            getSupportActionBar().setTitle(languagePages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
            adapter.clearData();
            isIncoming = true;
            method = getChatsMethod;
            populateData();
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_chats_history) {
            getSupportActionBar().setTitle(languagePages.get("title_chats_history", getString(R.string.action_chats_history)));
            adapter.clearData();
            isIncoming = false;
            method = getChatsHistoryMethod;
            populateData();
            invalidateOptionsMenu();
            return true;
        }

        // Items other than the two list switches are not handled here.
        return false;
    }

    @Override
    protected void onDestroy() {
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Runs on each DefaultObservable notification; it clears and reloads only when the incoming
     * list is shown.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (isIncoming) {
            adapter.clearData();
            populateData();
        }
    }
}
