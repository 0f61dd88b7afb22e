/*
 * Lets the user pick one kiss picture and send it, with an optional comment, to the user whose id
 * came in the "user_id" extra. onCreate posts to the getKisses endpoint with that id appended. On
 * success the list under data.kisses goes to populateKisses, which lays it out as rows of
 * clickable icons; a null or unreadable list adds a message and leaves the screen. Tapping an icon
 * stores its id in kissId and highlights it. The send button needs both a chosen kiss and a
 * nonzero user id, then posts to setKisses, shows the server's message and closes whether the post
 * succeeds or fails.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.datingpro.R;

public class SendKissActivity extends BaseActivity {

    private LinearLayout kissesContainer;
    private EditText comment;
    /**
     * Id of the icon tapped last; null until one is chosen, and while null the send button only
     * shows an error toast.
     */
    private String kissId;
    /**
     * Recipient id; 0 when the "user_id" extra is absent, which also blocks sending.
     */
    private Integer userId;

    /**
     * The get path has the recipient id appended directly, e.g. "kisses/getKisses/42" for user 42,
     * while the set call sends the id as a request parameter instead.
     */
    private String getKissesMethod = "kisses/getKisses/";
    private String setKissesMethod = "kisses/setKisses/";

    /**
     * Icon that is currently highlighted, kept so its background can be reset when a different
     * icon is tapped.
     */
    private ImageView lastChoosenKiss = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kissesContainer = (LinearLayout) findViewById(R.id.kisses_container);

        comment = (EditText) findViewById(R.id.comment_kiss);

        userId = getIntent().getIntExtra("user_id", 0);

        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getKissesMethod + userId, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("Kisses", "response onSuccess = " + response);
                // Nothing is shown unless checkPermissions accepts the response.
                if (Base.getInstance().checkPermissions(response)) {
                    ArrayList<Map<String, Object>> kisses = null;
                    try {
                        // A missing "data" map or a value of another type throws here and leaves
                        // kisses null, which is treated like no kisses. An empty list is not null,
                        // so it takes the populate path, shows no icons and keeps the screen open.
                        kisses = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("kisses");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (kisses != null) {
                        populateKisses(kisses);
                    } else {
                        Messages.getInstance().add("There is no kisses yet!");
                        onBackPressed();
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("Kisses", "response onFailure = " + response);
            }
        });

        final Button sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userId != 0 unboxes the Integer; both checks must pass before any request is
                // built.
                if (kissId != null && userId != 0) {
                    String message = comment.getText().toString();
                    RequestParams params = new RequestParams();
                    params.put("kiss", kissId);
                    params.put("object_id", userId);
                    // The comment is Java-escaped before it is sent, so a line break travels as
                    // backslash plus n and a double quote as backslash plus quote.
                    params.put("message", StringEscapeUtils.escapeJava(message));
                    ApiClient.getInstance().post(setKissesMethod, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            try {
                                // A missing message adds null, and a non-string value is caught
                                // and only logged; the screen closes in every case after the
                                // attempt.
                                String message = (String) response.get("message");
                                Messages.getInstance().add(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }

                        @Override
                        public void onFailure(Map<String, Object> response) {
                            try {
                                // Failure is handled exactly like success: show the server's
                                // message, then close.
                                String message = (String) response.get("message");
                                Messages.getInstance().add(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }
                    });
                } else {
                    Notifications.getInstance().toast(getResources().getString(R.string.error_kiss_send));
                }
            }
        });

    }

    /**
     * Fills kissesContainer with horizontal rows of fixed-size icons, starting a new row once the
     * running width would reach the container width less 20 px; each icon counts as its 32dp size
     * plus 20 px. Example: container 500 px and icon 84 px give maxWidth 480 and eWidth 104;
     * running widths 104, 208, 312 and 416 fit, 520 does not, so the fifth icon opens a new row
     * with width reset to 104. If the container has not been measured yet, getWidth is 0 and each
     * icon ends up in a row of its own.
     */
    private void populateKisses(ArrayList<Map<String, Object>> kisses) {
        int width = 0;
        int maxWidth = kissesContainer.getWidth() - 20;
        int elementWidth = Base.dipToPixels(this, 32.0f);
        int eWidth = elementWidth + 20;
        // One LayoutParams object for every row and one for every icon; they are shared, not
        // copied per view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(elementWidth, elementWidth);
        lpi.setMargins(5, 5, 5, 5);

        LinearLayout line = new LinearLayout(this);
        line.setLayoutParams(lp);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // The first row is added before the loop, so an empty list still leaves one empty row in
        // the container.
        kissesContainer.addView(line);

        for (Map<String, Object> kissItem : kisses) {
            String id = (String) kissItem.get("id");
            String image = (String) kissItem.get("image");
            final Kiss kiss = new Kiss(id, image, SendKissActivity.this);
            ImageView imgView = new ImageView(this);
            imgView.setLayoutParams(lpi);
            imgView.setPadding(5, 5, 5, 5);
            width += eWidth;
            // Strict comparison, so an icon ending exactly at maxWidth also moves to a new row.
            if (width < maxWidth) {
                line.addView(imgView);
            } else {
                width = eWidth;
                line = new LinearLayout(this);
                line.setLayoutParams(lp);
                line.setOrientation(LinearLayout.HORIZONTAL);
                kissesContainer.addView(line);
                line.addView(imgView);
            }

            kiss.setImage(imgView);
            // Highlights the tapped icon and records its kiss id. The previous icon is reset only
            // when it is a different view, so tapping the same icon twice keeps it highlighted.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    kissId = kiss.id;

                    if (lastChoosenKiss != null) {
                        if (lastChoosenKiss != v) {
                            lastChoosenKiss.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                        }
                    }
                    lastChoosenKiss = (ImageView) v;
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_send_kiss;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // Title, comment hint and button label are looked up in the language pages under the keys
        // shown, with the matching string resource passed beside each key.
        getSupportActionBar().setTitle(languagePages.get("title_send_kiss", getString(R.string.send_kiss_activity)));
        comment.setHint(languagePages.get("text_comment", getString(R.string.enter_comment)));

        Button sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setText(languagePages.get("btn_send", getString(R.string.btn_send)));

        return languagePages;
    }
}
