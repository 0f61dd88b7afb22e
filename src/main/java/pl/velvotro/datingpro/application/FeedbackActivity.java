/*
 * Shows a block of app and device details (version name and code, OS release, device model, screen
 * density and resolution, processor core count) and lets the user email it through a system
 * chooser. onCreate builds the text once and displays it. The send button's listener reuses the
 * same string, adds a prompt line, and uses it as the body of a send intent addressed to the
 * feedback_email resource. setLangs replaces the action bar title and the button label with
 * LanguagePages translations, falling back to string resources.
 */
package pl.velvotro.datingpro.application;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;

public class FeedbackActivity extends BaseActivity {

    /**
     * Sent as EXTRA_SUBJECT with every email; it is not passed through LanguagePages, so it never
     * changes with the language.
     */
    private String messageSubject = "Dating Pro Native 2017 app feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvMessage = (TextView) findViewById(R.id.messageText);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Both stay null if the package lookup throws, and the report then reads "App Version:
        // null" and "Code Version: null" instead of failing.
        String versionName = null;
        String versionCode = null;

        try {
            // Both values come from this app's own package info with flags 0, looked up separately
            // for each field.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0)
                    .versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Declared final so the anonymous click listener can capture it; the same text is shown on
        // screen and sent as the email body.
        final String messageText = "--------------------- " +
                "\nApp Version: " + versionName +
                "\nCode Version: " + versionCode +
                "\nSDK Version: " + Build.VERSION.SDK +
                "\nAndroid version: " + Build.VERSION.RELEASE +
                "\nDevice: " + Build.DEVICE +
                "\nModel: " + Build.MODEL +
                "\nProduct: " + Build.PRODUCT +
                "\nDisplay: " + Build.DISPLAY +
                "\nDensity(dpi): " + metrics.densityDpi +
                "\nScreen resolution: " + metrics.widthPixels + "*" + metrics.heightPixels +
                "\nHardware: " + Build.HARDWARE +
                "\nProcessor(cores): " + Runtime.getRuntime().availableProcessors() +
                "\nManufacturer: " + Build.MANUFACTURER +
                "\nUser: " + Build.USER +
                "\n--------------------- \n";
        tvMessage.setText(messageText);

        Button sendMsgBtn = (Button) findViewById(R.id.sendMsgBtn);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.feedback_email)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);

                // Appends a prompt so the user types beneath the device block, e.g. the body ends
                // with "--------------------- \nType your message below.\n".
                String msgText = messageText + "Type your message below.\n";

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                // The message/rfc822 type limits the chooser to apps that accept email-style
                // content.
                emailIntent.setType("message/rfc822");

                // The chooser title comes from the LanguagePages key action_send_email, and the
                // string resource is used when no translation exists.
                startActivity(
                        Intent.createChooser(emailIntent,
                                LanguagePages.getInstance().get("action_send_email",
                                        getString(R.string.action_send_email))
                                )
                );
            }
        });

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_feedback;
    }

    @Override
    protected LanguagePages setLangs() {
        // The parent call supplies the loaded pages; the title and button text are then overridden
        // from keys text_feedback and btn_send, each falling back to its string resource.
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("text_feedback",
                getString(R.string.text_feedback)));

        ((Button) findViewById(R.id.sendMsgBtn)).setText(languagePages.get("btn_send",
                getString(R.string.btn_send)));

        return languagePages;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
