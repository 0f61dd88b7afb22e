/*
 * Lets the user pick a virtual gift for another user and send it with an optional comment and a
 * private flag. onCreate reads the recipient's user_id from the intent and requests that user's
 * gift list; on success, populateGifts lays the gifts out as tappable images in wrapped horizontal
 * rows. Tapping an image stores its id in mGiftId, highlights it and shows its price. The send
 * button then posts the recipient and mGiftId, shows the server's message and leaves the screen.
 */
package pl.velvotro.datingpro.modules.virtual_gifts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class GetGiftsActivity extends BaseActivity {

    /**
     * Path prefixes: the recipient id, and when sending also the gift id, are appended as path
     * segments, e.g. virtual_gifts/sendGiftPayment/42/7.
     */
    private String getGiftsMethod = "virtual_gifts/getGifts/";
    private String sendGiftMethod = "virtual_gifts/sendGiftPayment/";
    private LinearLayout giftsContainer;
    private TextView lbPrice;
    private TextView tvPrice;
    /**
     * Id of the selected gift; it is null until an image is tapped, and while null the send button
     * refuses to send.
     */
    private String mGiftId;
    /**
     * Recipient from the intent; it is 0 when the extra is missing, which also blocks sending.
     */
    private int mUserId;
    /**
     * The currently highlighted image, kept so the next tap can reset its background.
     */
    private ImageView lastChoosenGift = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftsContainer = (LinearLayout) findViewById(R.id.gifts_container);
        lbPrice = (TextView) findViewById(R.id.price);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        final EditText comment = (EditText) findViewById(R.id.comment);
        final Button btnSendGift = (Button) findViewById(R.id.btn_send_gift);
        final CheckBox chkPrivate = (CheckBox) findViewById(R.id.chkPrivate);

        Intent intent = getIntent();
        mUserId = intent.getIntExtra("user_id", 0);
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getGiftsMethod + mUserId, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // The gift list is handled only when Base accepts the permissions in the response.
                if (Base.getInstance().checkPermissions(response)) {
                    ArrayList<Map<String, Object>> gifts = null;
                    try {
                        // If any level of data.gifts is missing or has the wrong type, the error
                        // is caught and gifts stays null, which is handled the same as having no
                        // gifts.
                        gifts = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("gifts");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (gifts != null) {
                        populateGifts(gifts);
                    } else {
                        // When there is no gift list, a message is queued and the screen closes.
                        Messages.getInstance().add("There is no gifts yet!");
                        onBackPressed();
                    }

                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {

            }
        });

        btnSendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires both a tapped gift and a non-zero recipient; otherwise the gift_error
                // string is shown and nothing is sent.
                if (mGiftId != null && mUserId != 0) {
                    String message = comment.getText().toString();
                    RequestParams params = new RequestParams();
                    // The comment is Java-escaped before posting, so a line break is sent as a
                    // backslash followed by n.
                    params.put("comment", StringEscapeUtils.escapeJava(message));
                    if (chkPrivate.isChecked()) {
                        params.put("is_private", "1");
                    } else {
                        params.put("is_private", "0");
                    }
                    ApiClient.getInstance().post(sendGiftMethod + mUserId + "/" + mGiftId, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            Log.d("gifts", "onSuccess response = " + response);
                            // Keeps "error" only if the cast throws; if the message key is absent,
                            // null is queued instead.
                            String message = "error";
                            try {
                                message = (String) response.get("message");
                            } catch (Exception e) {
                            }
                            Messages.getInstance().add(message);
                            onBackPressed();
                        }

                        @Override
                        public void onFailure(Map<String, Object> response) {

                        }
                    });
                } else {
                    showMessage(GetGiftsActivity.this.getResources().getString(R.string.gift_error));
                }
            }
        });

    }

    /**
     * Wraps gift images into rows. Each image adds giftWidth to a running width, and when the
     * total reaches maxWidth a new row is started with that image. For example, with a 620px
     * container and a 200px giftWidth, maxWidth is 600: the first two images make 200 and 400, and
     * the third makes 600, so it starts row two. If the container has not been measured yet,
     * getWidth is 0 and every image gets its own row.
     */
    private void populateGifts(ArrayList<Map<String, Object>> gifts) {

        int maxWidth = giftsContainer.getWidth() - 20;
        LinearLayout line = new LinearLayout(this);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        line.setOrientation(LinearLayout.HORIZONTAL);
        giftsContainer.addView(line);

        int currentLineWidth = 0;
        int giftWidth = Base.dipToPixels(this, 100);
        for (Map<String, Object> giftItem : gifts) {
            final String id, image, price, currency;
            id = (String) giftItem.get("id");
            // Read without try blocks, so each gift needs id, price, fk_currency_gid and
            // mediafile.file_url.
            image = (String) ((Map<String, Object>) giftItem.get("mediafile")).get("file_url");
            price = (String) giftItem.get("price");
            currency = (String) giftItem.get("fk_currency_gid");
            final Gift gift = new Gift();
            gift.id = id;
            gift.imageUrl = image;
            gift.price = price;
            gift.currency = currency;
            ImageView imgView = new ImageView(this);
            currentLineWidth += giftWidth;
            if (currentLineWidth >= maxWidth) {
                currentLineWidth = giftWidth;
                line = new LinearLayout(this);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                line.setOrientation(LinearLayout.HORIZONTAL);
                giftsContainer.addView(line);
            }

            line.addView(imgView);
            // Starts the asynchronous download into the image view that was just added to the row.
            gift.setImage(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights the tapped image and resets the previous one, unless the same
                    // image was tapped again.
                    v.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    mGiftId = gift.id;
                    if (lastChoosenGift != null) {
                        if (lastChoosenGift != v) {
                            lastChoosenGift.setBackgroundColor(getResources().getColor(R.color.colorBackgroundGifts));
                        }
                    }
                    lastChoosenGift = (ImageView) v;
                    // Drops the last three characters of price, so "10.00" shows as "10 " plus the
                    // currency. Price needs at least three characters.
                    String price = gift.price.substring(0, gift.price.length() - 3) + " " + gift.currency;
                    tvPrice.setText(price);
                    // The price text must parse as a float; a value of zero hides both the price
                    // label and the price value.
                    if (Float.parseFloat(gift.price) == 0) {//we have freegift
                        lbPrice.setVisibility(View.GONE);
                        tvPrice.setVisibility(View.GONE);
                    } else {
                        lbPrice.setVisibility(View.VISIBLE);
                        tvPrice.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_get_gifts;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        final LanguagePages languagePages = super.setLangs();
        // Looks the views up again by id; each text falls back to the bundled string when the
        // language key is missing.
        getSupportActionBar().setTitle(languagePages.get("get_gifts_activity", getString(R.string.get_gifts_activity)));

        TextView price = (TextView) findViewById(R.id.price);
        TextView tvCheckPrivate = (TextView) findViewById(R.id.tvCheckPrivateText);
        EditText comment = (EditText) findViewById(R.id.comment);
        Button btnSendGift = (Button) findViewById(R.id.btn_send_gift);

        price.setText(languagePages.get("text_price", getString(R.string.text_price)));
        tvCheckPrivate.setText(languagePages.get("text_check_private", getString(R.string.check_private_text)));
        comment.setHint(languagePages.get("text_comment", getString(R.string.gift_comment)));
        btnSendGift.setText(languagePages.get("btn_send", getString(R.string.btn_send_text)));
        return languagePages;
    }


}
