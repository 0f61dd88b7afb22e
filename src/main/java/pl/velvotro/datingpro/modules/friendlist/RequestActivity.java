/*
 * Form for sending a friend request, with an optional comment, to the user whose id and name
 * arrive as intent extras. A missing extras bundle or a user id of 0 sends the user back through
 * History before the form is filled. Sending calls the friendlist API. On success it
 * re-initialises Base, queues a success message and goes back, while a failed send keeps the form
 * open and shows the returned messages.
 */
package pl.velvotro.datingpro.modules.friendlist;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.friendlist.api.FriendlistApiClient;
import pl.velvotro.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

/**
 * Request activity.
 */
public class RequestActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    // UI references.
    private TextView mUserView;
    private EditText mCommentView;
    private Button mSendButton;
    /**
     * Returned by isBackNavigation, so this screen reports back navigation to the base class.
     */
    private static final boolean isBackNavigation = true;
    private int userId;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the request form.
        mUserView = (TextView) findViewById(R.id.name);
        mCommentView = (EditText) findViewById(R.id.comment);
        mSendButton = (Button) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
        Bundle parameters = getIntent().getExtras();
        if (parameters == null) {
            History.getInstance().back();
            return;
        }
        // Bundle.getInt returns 0 when the key is absent, which the check below treats the same as
        // an invalid id.
        userId = parameters.getInt("user_id");
        userName = parameters.getString("user_name");

        if (userId == 0) {
            History.getInstance().back();
            return;
        }

        mUserView.setText(userName);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_request;
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("action_friend_request", getTitle().toString()));
        TextInputLayout comment = (TextInputLayout) findViewById(R.id.tiComment);
        // The hint goes on the wrapping TextInputLayout, with the local prompt string as the
        // fallback.
        comment.setHint(languagePages.get("text_comment", getString(R.string.prompt_comment)));
        mSendButton.setText(languagePages.get("btn_send", getString(R.string.action_send)));
        return languagePages;
    }

    /**
     * Attempts to send friend request.
     */
    private void attemptSend() {
        // Reset errors.
        mCommentView.setError(null);

        // Store values at the time of the send attempt.
        String comment = mCommentView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Send request friend
        final LanguagePages languagePages = super.setLangs();
        // The languagePages above come from the base setLangs, not this class's override, so the
        // title, hint and button text are not set again. The variable is final so the nested
        // callbacks can read it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Shows the progress indicator; each callback path below hides it again.
            showProgress(true);
            FriendlistApiClient.getInstance().requestFriend(userId,comment,new FriendlistResponseHandler() {
                @Override
                public void onSuccess() {
                    // After a successful request Base is initialised again before leaving. The
                    // success message is queued only when that also succeeds, and the screen goes
                    // back either way.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            Messages.getInstance().add(languagePages.get("request_successfull", getString(R.string.friend_request_sent)));
                            History.getInstance().back();
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            showProgress(false);
                            History.getInstance().back();
                        }
                    });
                }

                @Override
                public void onFailure(String[] messages) {
                    // The form stays open with its comment kept, so sending can be tried again.
                    showProgress(false);
                    showMessages(messages);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

}
