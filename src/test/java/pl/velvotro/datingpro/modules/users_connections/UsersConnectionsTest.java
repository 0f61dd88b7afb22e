/*
 * Tests sign-in through Facebook and Google from StartActivity, the AuthActivity sign-up form
 * filled from a service's profile, its validation, and signing a stored social login back in after
 * a token is renewed. Service results are handed back with signInResult only after the screen has
 * asked for them, since it takes the pending for-result intent from the shadow. Outcomes are read
 * from the started-activity queue, from Settings and the settings database, and from the stub
 * server. tokenOwner maps the client's current token to a store account and gives null for a
 * guest. The stored social login is written straight into the settings database by
 * storeSocialLogin.
 */
package pl.velvotro.datingpro.modules.users_connections;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.api.ApiClient;
import pl.velvotro.application.Base;
import pl.velvotro.application.database.SettingsDatabaseAdapter;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.application.MainActivity;
import pl.velvotro.datingpro.application.StartActivity;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.UsersConnectionsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsersConnectionsTest extends AppTest {
    /** The Facebook account that the seed links to anna@example.com (id 1). */
    private static final String LINKED_FACEBOOK_ID = "100200300";

    /** The guest start screen with the shipped app ids. */
    private StartActivity startScreen() {
        // The start screen is shown only after the app's start-up is over.
        waitForStart();
        return show(StartActivity.class, null);
    }

    /** Hands the service's sign-in result to the screen that asked for it, as the service does after its own screens. */
    private void signInResult(Activity activity, String action, int resultCode, Intent data) {
        // The screen must already have started the service's request; with none pending,
        // getNextStartedActivityForResult gives null and the call fails.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /**
     * The loop drains every pending started intent, so a second call sees only what was started
     * after the first; intents without a component are skipped.
     */
    private boolean wasStarted(Class<?> type) {
        Intent intent;
        boolean found = false;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    private Account tokenOwner() {
        // Looks up the account that owns the client's current token; null means the token is a
        // guest's (see the last test).
        return server().store().user(ApiClient.getInstance().getToken());
    }

    /**
     * Writes the three settings rows of a stored social login under their gid keys.
     */
    private void storeSocialLogin(String serviceGid, String userId) {
        SettingsDatabaseAdapter db = new SettingsDatabaseAdapter();
        db.insert("auth_type", "social");
        db.insert("social_service_gid", serviceGid);
        db.insert("social_user_id", userId);
    }

    @Test
    public void facebookSignInOfALinkedAccountOpensHome() {
        StartActivity start = startScreen();
        assertTrue(texts(start).contains("Sign in with Facebook"));
        assertEquals(View.VISIBLE, start.findViewById(R.id.google_sign_in).getVisibility());

        start.findViewById(R.id.facebook_sign_in).performClick();
        // The result carries the Facebook id that the seed links to account 1.
        signInResult(start, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, LINKED_FACEBOOK_ID)
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token"));

        startedIntent(MainActivity.class);
        assertTrue(Settings.isUserLogin());
        // The client's token now belongs to account 1, the linked one.
        assertEquals(1, tokenOwner().id);
    }

    @Test
    public void aFacebookSignInWithoutAnAccountShowsError() {
        final StartActivity start = startScreen();
        start.findViewById(R.id.facebook_sign_in).performClick();
        // An empty result carries no user id, so there is no account to sign in.
        signInResult(start, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent());

        waitFor("the error message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(start).contains("Error");
            }
        });
        // The error must not be followed by the home screen.
        assertFalse(wasStarted(MainActivity.class));
    }

    @Test
    public void googleSignInOfANewAccountOpensTheSignUpForm() {
        StartActivity start = startScreen();
        start.findViewById(R.id.google_sign_in).performClick();
        signInResult(start, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-555")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ewa Nowak")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ewa@example.com"));

        Intent intent = startedIntent(AuthActivity.class);
        // The first name is the first word of the display name: "Ewa Nowak" gives "Ewa".
        assertEquals("Ewa", intent.getStringExtra("first_name"));
        AuthActivity auth = show(AuthActivity.class, intent);
        assertEquals("ewa@example.com", ((EditText) auth.findViewById(R.id.email)).getText().toString());
        // The form offers the user-type choices, "Man" among them.
        assertTrue(texts(auth).contains("Man"));
    }

    @Test
    public void aCancelledGoogleSignInOnlyStopsTheSpinner() {
        StartActivity start = startScreen();
        start.findViewById(R.id.google_sign_in).performClick();
        // The spinner shows from the click until a result comes back.
        assertEquals(View.VISIBLE, start.findViewById(R.id.progress).getVisibility());

        // A cancelled result with no data must only hide the spinner, opening nothing.
        signInResult(start, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);

        assertEquals(View.GONE, start.findViewById(R.id.progress).getVisibility());
        assertFalse(wasStarted(AuthActivity.class));
    }

    /** The sign-up form as the Google sign-in of an account that is not linked opens it. */
    private AuthActivity signUpForm() {
        // The extras are those of an unlinked Google account, with an empty token secret.
        waitForStart();
        Bundle extras = new Bundle();
        extras.putString("service_gid", "google");
        extras.putString("service_user_id", "g-777");
        extras.putString("service_token", "g-777");
        extras.putString("service_token_secret", "");
        extras.putString("email", "ewa@example.com");
        extras.putString("first_name", "Ewa");
        extras.putString("second_name", "Nowak");
        return show(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtras(extras));
    }

    @Test
    public void signingUpCreatesAndLinksTheAccount() {
        AuthActivity auth = signUpForm();
        RadioGroup userTypes = (RadioGroup) auth.findViewById(R.id.looking_for);
        // Clicks the radio button labelled "Woman"; with no such button, none is clicked.
        for (int i = 0; i < userTypes.getChildCount(); i++) {
            if ("Woman".equals(((RadioButton) userTypes.getChildAt(i)).getText().toString())) {
                userTypes.getChildAt(i).performClick();
            }
        }
        ((EditText) auth.findViewById(R.id.username)).setText("EwaN");
        auth.findViewById(R.id.ibBirthDay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 means March, which is why the saved date reads
        // "1995-03-14".
        picker.updateDate(1995, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the form before sign-up is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        auth.findViewById(R.id.sign_up_button).performClick();
        waitFor("the signed-in new account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Settings.isUserLogin();
            }
        });
        // The stub finds the account created under the google/g-777 link; its fields must come
        // from the form and the extras.
        Account account = server().module(UsersConnectionsEndpoints.class).linked("google", "g-777");
        assertEquals("EwaN", account.nickname);
        assertEquals("ewa@example.com", account.email);
        assertEquals("1995-03-14", account.birthDate);
        assertEquals("female", account.userType);
        assertEquals("Ewa", account.profile.get("fname"));
        assertEquals(account.id, tokenOwner().id);
        SettingsDatabaseAdapter db = new SettingsDatabaseAdapter();
        assertEquals("social", db.getByGid("auth_type"));
        assertEquals("g-777", db.getByGid("social_user_id"));
        // Every log line is checked to hold no copy of the client's current token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(ApiClient.getInstance().getToken()));
        }
    }

    @Test
    public void theSignUpFormTakesUserTypesThatComeLater() {
        waitForStart();
        // A copy of the settings with an empty userTypes option is saved before the form opens, so
        // the form starts with no types to offer.
        Map<String, Object> properties = Settings.getInstance().getProperties();
        Map<String, Object> noTypes = new HashMap<>(properties);
        Map<String, Object> userTypes = new HashMap<>();
        userTypes.put("option", new HashMap<>());
        noTypes.put("userTypes", userTypes);
        Settings.getInstance().saveProperties(noTypes);
        AuthActivity auth = signUpForm();
        auth.findViewById(R.id.sign_up_button).performClick();
        // Sign-up with the nickname left empty fails on the username field first.
        assertEquals("This field is required", ((EditText) auth.findViewById(R.id.username)).getError().toString());

        // Saving the original settings back must reach the open form, which checks its first type.
        Settings.getInstance().saveProperties(properties);
        assertTrue(((RadioButton) ((RadioGroup) auth.findViewById(R.id.looking_for)).getChildAt(0)).isChecked());
    }

    @Test
    public void anInvalidEmailIsNotSent() {
        AuthActivity auth = signUpForm();
        ((EditText) auth.findViewById(R.id.username)).setText("EwaN");
        ((EditText) auth.findViewById(R.id.email)).setText("ewa.example.com");
        auth.findViewById(R.id.sign_up_button).performClick();

        assertEquals("This e-mail address is invalid", ((EditText) auth.findViewById(R.id.email)).getError().toString());
        // The refused form links no account on the server.
        assertNull(server().module(UsersConnectionsEndpoints.class).linked("google", "g-777"));
    }

    @Test
    public void aRenewedTokenSignsTheSocialAccountInAgain() {
        waitForStart();
        // A stored Facebook login for the linked account, then a reset stub and a fresh init, as
        // at the app's next start.
        storeSocialLogin("facebook", LINKED_FACEBOOK_ID);
        server().reset();
        Base.getInstance().init(new MobileResponseHandler());

        startedIntent(MainActivity.class);
        assertEquals(1, tokenOwner().id);
    }

    @Test
    public void aRenewedTokenOfAnUnlinkedAccountStaysGuest() {
        waitForStart();
        // 999 is linked to no account, so the renewed token stays a guest's.
        storeSocialLogin("facebook", "999");
        server().reset();
        waitForInit();
        waitForInit();

        assertFalse(wasStarted(MainActivity.class));
        assertFalse(Settings.isUserLogin());
        // A null owner means the client holds a guest token.
        assertNull(tokenOwner());
    }
}
