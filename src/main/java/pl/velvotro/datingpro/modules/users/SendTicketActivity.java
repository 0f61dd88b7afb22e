/*
 * Sends one support message: the text field is posted as "message" to the tickets/send_messages
 * API. An empty field only shows a prompt and sends nothing. If the response carries no error
 * text, a success message is added to the shared Messages list and the screen goes back; otherwise
 * the error text is shown.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;

public class SendTicketActivity extends BaseActivity
{

    private Button mSendBtn;
    private EditText mMessage;

    /**
     * API method path that receives the new ticket message.
     */
    private final String setTicketMethod = "tickets/send_messages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mSendBtn = (Button)findViewById(R.id.send_ticket_button);
        mMessage = (EditText)findViewById(R.id.message);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mMessage.getText().toString();
                // Only an exactly empty string is blocked; text made only of spaces is still sent.
                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                } else {
                    RequestParams params  = new RequestParams();
                    params.put("message",  message);
                    ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            // A non-empty "errors" string means the message was rejected, and that
                            // text is shown to the user as it is.
                            String errors = (String)response.get("errors");
                            if (errors != null && !errors.equals("")) {
                                showMessage(errors);
                            } else {
                                // The success text goes into the shared Messages list instead of
                                // being shown here, because onBackPressed closes this screen right
                                // after.
                                Messages.getInstance().add(LanguagePages.getInstance().get("success_message_sent", getString(R.string.success_message_sent)));
                                onBackPressed();
                            }
                        }

                        @Override
                        public void onFailure(Map<String, Object> response) {
                            // Any request failure shows the fixed text "Error" and keeps the typed
                            // message in the field.
                            showMessage("Error");
                        }
                    });
                }
            }
        });
    }

    @Override
    protected LanguagePages setLangs()
    {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("action_send_email", getTitle().toString()));
        ((TextView) findViewById(R.id.tvMessage)).setText(langs.get("message", getString(R.string.field_message)));
        ((Button) findViewById(R.id.send_ticket_button)).setText(langs.get("btn_send", getString(R.string.bt_send)));

        return langs;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.send_ticket_content;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }


    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
