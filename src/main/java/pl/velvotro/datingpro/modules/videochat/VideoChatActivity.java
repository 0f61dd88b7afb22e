package pl.velvotro.datingpro.modules.videochat;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;

/**
 * A video chat with one user. Extras: initiator (the current user invited), user_id (the other
 * user), chat_id (an existing chat to join; without it a new chat with user_id is opened).
 * The video itself is a device's job: the "video" view only stands where it would be shown.
 */
public class VideoChatActivity extends BaseActivity {

    private TextView mName;
    private TextView mTime;
    private Button mEnd;
    private String chatId;
    private long startedAt;

    private Handler handler = new Handler();
    /**
     * Shows the time since the chat opened as m:ss, once a second.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            mTime.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int getActivityLayout() {
        return R.layout.content_videochat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkUserLogin(true)) {
            mName = (TextView) findViewById(R.id.name);
            mTime = (TextView) findViewById(R.id.time);
            mEnd = (Button) findViewById(R.id.end);
            mEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endChat();
                }
            });
            openChat();
        }
    }

    /**
     * Joins chat_id, or as the initiator without a chat opens one with user_id.
     */
    private void openChat() {
        final boolean initiator = getIntent().getBooleanExtra("initiator", false);
        chatId = getIntent().getStringExtra("chat_id");
        String method = "chats/getChat/" + chatId;
        RequestParams params = new RequestParams();
        if (chatId == null) {
            method = "chats/createChat";
            params.put("user_id", getIntent().getIntExtra("user_id", 0));
        }
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                if (!errors.isEmpty()) {
                    showMessage(errors.get(0).getText());
                    return;
                }
                Map<String, Object> chat = (Map<String, Object>) ((Map<String, Object>) response.get("data")).get("chat");
                chatId = (String) chat.get("id");
                Map<String, Object> other = (Map<String, Object>) chat.get(initiator ? "invited" : "invite");
                mName.setText((String) other.get("nickname"));
                startedAt = SystemClock.elapsedRealtime();
                handler.post(tick);
            }
        });
    }

    /**
     * Closes the chat on the server, then goes back.
     */
    private void endChat() {
        ApiClient.getInstance().post("chats/endChat/" + chatId, new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                handler.removeCallbacks(tick);
                History.getInstance().back();
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        final LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("title_videochat", getString(R.string.title_videochat)));
        mEnd.setText(languagePages.get("btn_end_chat", getString(R.string.btn_end_chat)));
        return languagePages;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
