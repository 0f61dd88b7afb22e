/*
 * Shows the match screen that LikeMeActivity opens, using the "name", "logo", "user_id" and
 * "user_icon" extras. When user_id is missing or 0, nothing is set up. Otherwise it fills in the
 * localized texts, substituting the name for "[name]", and draws the current user's and the
 * matched user's pictures at 100x100 under round overlay bitmaps. The conversation button passes
 * id, name and logo on to ChatActivity; the other button opens LikeMeActivity again.
 */
package pl.velvotro.datingpro.modules.like_me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.R;

public class MatchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already set while BaseActivity's onCreate
        // runs.
        noHistory = true;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            final String matchName = intent.getStringExtra("name");
            final String matchLogo = intent.getStringExtra("logo");
            final int contactId = intent.getIntExtra("user_id", 0);
            if (contactId != 0) {
                ImageView userLogo = (ImageView) findViewById(R.id.user_logo_1);
                ImageView userLogoMatch = (ImageView) findViewById(R.id.user_logo_2);
                ImageView round1 = (ImageView) findViewById(R.id.round_1);
                ImageView round2 = (ImageView) findViewById(R.id.round_2);

                TextView tvMatchText = (TextView) findViewById(R.id.matchText);
                TextView tvStartConv = (TextView) findViewById(R.id.tvStartConv);
                TextView tvKeepSurf = (TextView) findViewById(R.id.tvKeepSurf);
                TextView tvOr = (TextView) findViewById(R.id.tvOr);


                LanguagePages languagePages = LanguagePages.getInstance();
                getSupportActionBar().setTitle(languagePages.get("title_match", getString(R.string.title_activity_match)));

                String matchText = languagePages.get("text_match", getString(R.string.text_match));
                // String.replace swaps every occurrence of "[name]", not only the first. The name
                // extra must be non-null here, because replace throws on a null replacement.
                matchText = matchText.replace("[name]", matchName);
                tvMatchText.setText(matchText);

                String textStartConv = languagePages.get("text_start_conv", getString(R.string.start_conv));
                String textKeepSurf = languagePages.get("text_keep_surf", getString(R.string.keep_surf));
                String textOr = languagePages.get("text_or", getString(R.string.or));
                tvStartConv.setText(textStartConv);
                tvKeepSurf.setText(textKeepSurf);
                tvOr.setText(textOr);

                // The round overlay is decoded and scaled to 100x100 once, and the same bitmap is
                // used for both round views.
                Bitmap bmRound = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ava_round);
                bmRound = Bitmap.createScaledBitmap(bmRound, 100, 100, true);
                // The current user's picture and its overlay are set only when Settings holds a
                // logo bitmap; otherwise both views keep what the layout gives them.
                if(Settings.mUserLogoBitmap != null){
                    Bitmap bmUser = Bitmap.createScaledBitmap(Settings.mUserLogoBitmap, 100, 100, true);
                    userLogo.setImageBitmap(bmUser);
                    round1.setImageBitmap(bmRound);
                }

                // These bytes are the PNG that LikeMeActivity wrote from the matched user's big
                // icon. They are empty when that icon had not loaded, and the layout's picture
                // stays.
                byte[] byteArray = intent.getByteArrayExtra("user_icon");
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                if (bitmap != null) {
                    userLogoMatch.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, true));
                }
                // Unlike round1, this overlay is set whether or not a picture was decoded.
                round2.setImageBitmap(bmRound);

                LinearLayout btnConv = (LinearLayout) findViewById(R.id.btnConversation);
                LinearLayout btnSurf = (LinearLayout) findViewById(R.id.btnSurf);

                btnSurf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                    }
                });

                btnConv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // The match is passed on under contact_* keys, together with the small
                        // image path received as "logo".
                        bundle.putInt("contact_id", contactId);
                        bundle.putString("contact_name", matchName);
                        bundle.putString("contact_logo", matchLogo);
                        Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
                    }
                });
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_match;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
