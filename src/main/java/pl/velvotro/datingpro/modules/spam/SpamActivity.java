/*
 * Lets the user report an object as spam. onCreate reads the object's type and id, plus its
 * owner's id and name, from the intent extras, then asks SpamApiClient for the report reasons and
 * fills the spinner through setReasons. The selected reason's id is kept in reasonId and posted
 * with the typed message by attemptSend through markAsSpam. On success the returned messages go to
 * the shared Messages instance and History goes back, carrying the media and user ids for a media
 * object.
 */
package pl.velvotro.datingpro.modules.spam;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.spam.api.SpamApiClient;
import pl.velvotro.datingpro.modules.spam.handlers.SpamResponseHandler;
import pl.velvotro.datingpro.modules.spam.models.Reason;

/**
 * A screen for reporting an object as spam.
 */
public class SpamActivity extends BaseActivity {

    /**
     * Returned by isBackNavigation(). Nothing in this class reassigns it, so it stays true.
     */
    private boolean isBackNavigation = true;

    private EditText mMessageView;
    private Spinner mReasonView;

    /**
     * Id sent as the report reason. It is 0 until reasons arrive, and it stays 0 if the server
     * lists none.
     */
    private int reasonId = 0;
    private String typeGid = "";
    private int objectId = 0;

    /**
     * userId and userName are used only in the back bundle after a media_object report.
     */
    private int userId = 0;
    private String userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReasonView = (Spinner) findViewById(R.id.reason);
        mMessageView = (EditText) findViewById(R.id.message);

        Button mSendReportButton = (Button) findViewById(R.id.send_report_button);
        mSendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });

        // With no extras the main screen is started and no reasons are loaded.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            // Unlike user_name, type_gid is read with no default, so a missing extra leaves
            // typeGid null.
            typeGid = bundle.getString("type_gid");
            objectId = bundle.getInt("object_id", 0);

            userId = bundle.getInt("user_id", 0);
            userName = bundle.getString("user_name", "");

            populateReasons();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_spam;
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    private void populateReasons() {
        SpamApiClient.getInstance().getReasons(new SpamResponseHandler() {
            @Override
            public void onSuccess(Reason[] reasons) {
                setReasons(reasons);
            }
        });
    }

    /**
     * Adapter entries are built in the same order as the reasons array, so a spinner position
     * indexes straight into reasons.
     */
    public void setReasons(final Reason[] reasons) {
        ArrayList<String> values = new ArrayList<>();
        for (Reason reason : reasons) {
            values.add(reason.getName());
        }

        ArrayAdapter<?> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReasonView.setAdapter(adapter);

        // The spinner shows the first entry at once, so reasonId takes its id here rather than
        // waiting for a selection event. With an empty array reasonId keeps its previous value.
        if (reasons.length > 0) {
            reasonId = reasons[0].getId();
        }

        mReasonView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with reasons [{id 3}, {id 7}], picking the second row gives position 1,
                // so reasonId becomes 7.
                reasonId = reasons[position].getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void attemptSend() {
        String message = mMessageView.getText().toString();

        boolean cancel = false;
        View focusView = null;

            if (cancel) {
            focusView.requestFocus();
        } else {

            showProgress(true);

            // The progress indicator is hidden only on failure. On success the screen is left
            // through History instead.
            SpamApiClient.getInstance().markAsSpam(typeGid, objectId, reasonId, message, new SpamResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    Messages.getInstance().set(messages);

                    // Only media_object reports go back with a bundle: media_id taken from
                    // objectId, plus the owner's user_id and user_name.
                    if (typeGid.equals("media_object")) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("media_id", objectId);

                        bundle.putInt("user_id", userId);
                        bundle.putString("user_name", userName);

                        History.getInstance().back(bundle);
                    } else {
                        History.getInstance().back();
                    }
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);

                    showMessages(errors);
                }

            });

           }
    }

    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // Each label uses the server translation for its key and falls back to the bundled string
        // resource. The action bar title falls back to the current title.
        getSupportActionBar().setTitle(languagePages.get("action_spam_mark", getTitle().toString()));

        ((TextView) findViewById(R.id.lbReason)).setText(languagePages.get("field_spam_reason", getString(R.string.field_spam_reason)));
        ((TextView) findViewById(R.id.lbMessage)).setText(languagePages.get("message", getString(R.string.field_message)));

        ((Button) findViewById(R.id.send_report_button)).setText(languagePages.get("btn_send", getString(R.string.bt_send)));

        return languagePages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden before the base class prepares the menu, so this screen shows
        // no options.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // After the base teardown, the delegate returned by getDelegate is also told the activity
        // is destroyed.
        super.onDestroy();

        getDelegate().onDestroy();
    }

}
