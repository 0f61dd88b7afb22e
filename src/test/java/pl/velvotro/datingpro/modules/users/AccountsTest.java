/*
 * Drives registration, confirmation, sign-in, sign-out with the push token, and e-mail and
 * password changes through their activities against a stub server. It checks field errors,
 * snackbar texts, the activities started, the accounts in the stub's store and the local Settings.
 * The helpers wait on conditions rather than fixed sleeps: waitForStart drains the
 * started-activity queue, waitForText advances the main looper's clock between checks, and pick
 * waits for a spinner to be shown and filled before choosing. Most screens wait for the language
 * pages first so labels and errors exist. Tests that need a signed-in user go through
 * signInAsAnna.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.datingpro.application.InstanceIdService;
import pl.velvotro.datingpro.application.MainActivity;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.UsersEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {
    /**
     * This is a class name string because waitForStart compares it with the component class names
     * of started intents.
     */
    private static final String MY_PROFILE = "pl.velvotro.datingpro.modules.users.MyProfileActivity";

    /** Waits until the app has started this class. */
    private void waitForStart(String className) {
        // Each poll takes every queued started intent, so intents for other activities are
        // consumed and dropped. A match returns at once and leaves any later intents queued.
        waitFor("start of " + className, () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (className.equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits until the text is on screen (e.g. in a snackbar), letting animations run. */
    private void waitForText(Activity activity, String text) {
        waitFor("text " + text, () -> {
            // Each poll moves the looper's clock 100 ms, so delayed posts such as snackbar
            // animations run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return texts(activity).contains(text);
        });
    }

    private void waitForTexts() {
        // A non-null btn_register text is taken as the sign that the language pages from
        // mobile/init have loaded.
        waitFor("texts of mobile/init", () -> LanguagePages.getInstance().get("btn_register", null) != null);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Returns a real null, not the string "null", when the field has no error, so callers can
        // compare with null or with the error text.
        return error == null ? null : error.toString();
    }

    private void pickBirthday(RegisterActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.ibBirthDay).performClick();
        // Idling runs the posted fragment transaction so that findFragmentByTag can find the
        // picker the click showed.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Months in updateDate start at 0, so month 2 is March. That is why registration expects
        // "Mar 07,1990" on screen and "1990-03-07" on the server.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the OK handler fill the birth_day field before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(Activity activity, int spinnerId, String name) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // The wait needs the spinner visible and the name at a position above 0, so a name found
        // only at index 0 never meets it.
        waitFor(name, () -> spinner.getVisibility() == View.VISIBLE && position(spinner, name) > 0);
        spinner.setSelection(position(spinner, name));
        // Advancing 100 ms gives the selection's listeners time to run before the next pick waits
        // on its own spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int position(Spinner spinner, String name) {
        // The adapter check sits in the loop condition, so a spinner with no adapter yields -1
        // instead of throwing.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private RegisterActivity fillRegistration(String email) {
        // The texts are awaited before the screen opens so the form's labels and errors exist when
        // it is built.
        waitForTexts();
        RegisterActivity activity = show(RegisterActivity.class, null);
        type(activity, R.id.username, "Kasia");
        type(activity, R.id.email, email);
        type(activity, R.id.password, "secret3");
        pickBirthday(activity, 1990, 2, 7);
        return activity;
    }

    /** Signs in once the app's own start (its guest token) is done, so that the guest token can't come last. */
    private void signInAsAnna() {
        waitForInit();
        signIn("anna@example.com", "secret1");
    }

    @Test
    public void registeringSignsInAndOpensMyProfile() {
        RegisterActivity activity = fillRegistration("kasia@example.com");
        // The picked date shows on screen as abbreviated month, day, then a comma with no space
        // before the year.
        assertEquals("Mar 07,1990", ((EditText) activity.findViewById(R.id.birth_day)).getText().toString());
        RadioGroup types = (RadioGroup) activity.findViewById(R.id.user_type);
        // The user type radio button is found by its tag, not by id.
        types.findViewWithTag("female").performClick();
        pick(activity, R.id.spCountry, "Poland");
        pick(activity, R.id.spRegion, "Małopolskie");
        pick(activity, R.id.spCity, "Kraków");

        activity.findViewById(R.id.sign_up_button).performClick();
        waitForStart(MY_PROFILE);

        Account account = server().store().byEmail("kasia@example.com");
        assertEquals("secret3", account.password);
        assertEquals("Kasia", account.nickname);
        assertEquals("female", account.userType);
        assertEquals("1990-03-07", account.birthDate);
        // The location is stored as city, region and country joined with ", ", in the reverse of
        // the order they were picked.
        assertEquals("Kraków, Małopolskie, Poland", account.location);
        assertTrue(Settings.isUserLogin());
        assertEquals("kasia@example.com", Settings.getInstance().getUserData().get("email"));
        // The welcome text is expected as the only queued message.
        assertArrayEquals(new String[]{"Welcome! Your account has been created"}, Messages.getInstance().get());
    }

    @Test
    public void birthdayPickerKeepsToTheSitesAges() {
        waitForTexts();
        RegisterActivity activity = show(RegisterActivity.class, null);
        activity.findViewById(R.id.ibBirthDay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        Calendar youngest = Calendar.getInstance();
        // The maximum date is the youngest allowed birthday and the minimum the oldest. With the
        // current year as Y, they must fall in Y−18 and Y−80.
        youngest.setTimeInMillis(dialog.getDatePicker().getMaxDate());
        Calendar oldest = Calendar.getInstance();
        oldest.setTimeInMillis(dialog.getDatePicker().getMinDate());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year - 18, youngest.get(Calendar.YEAR));
        assertEquals(year - 80, oldest.get(Calendar.YEAR));
    }

    @Test
    public void registerShowsTheFormsAndTheServersErrors() {
        waitForTexts();
        RegisterActivity activity = show(RegisterActivity.class, null);
        // Username and birthday are left empty and the e-mail has no @. The one click is expected
        // to show three field errors at once, checked without any wait.
        type(activity, R.id.email, "kasia.example.com");
        activity.findViewById(R.id.sign_up_button).performClick();
        assertEquals("This field is required", error(activity, R.id.username));
        assertEquals("This e-mail address is invalid", error(activity, R.id.email));
        assertEquals("This field is required", error(activity, R.id.birth_day));

        activity = fillRegistration("anna@example.com");
        activity.findViewById(R.id.sign_up_button).performClick();
        waitForText(activity, "This e-mail address is already registered");
        assertFalse(Settings.isUserLogin());
    }

    @Test
    public void aClosedRegisterScreenNoLongerWatchesTheUserTypes() {
        waitForTexts();
        // The count is taken after the texts have loaded, so the +1 after setup is the register
        // screen's own observer.
        int watching = UserTypes.getInstance().countObservers();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        assertEquals(watching + 1, UserTypes.getInstance().countObservers());
        // Pause and stop come before destroy, the order in which a screen normally closes.
        register.pause().stop().destroy();
        assertEquals(watching, UserTypes.getInstance().countObservers());
    }

    @Test
    public void aConfirmedRegistrationSignsInAndLeadsHome() {
        // The flag makes the stub's users module require a confirmation code. Until the code is
        // confirmed, the account is absent from the store, as the assertNull checks.
        server().module(UsersEndpoints.class).confirmRegistration = true;
        fillRegistration("kasia@example.com").findViewById(R.id.sign_up_button).performClick();
        ConfirmActivity confirm = started(ConfirmActivity.class);
        assertNull(server().store().byEmail("kasia@example.com"));

        confirm.findViewById(R.id.confirm_button).performClick();
        // An empty code is rejected on the field itself, before any request.
        assertEquals("Enter the confirmation code", error(confirm, R.id.code));
        type(confirm, R.id.code, "wrong");
        // A snackbar that waits behind another is held weakly by the support library; a garbage
        // collection meanwhile drops it, so the one shown before is forgotten first.
        Screens.clearSnackbars();
        confirm.findViewById(R.id.confirm_button).performClick();
        waitForText(confirm, "The confirmation code is wrong");

        // codeFor gives the code the stub expects for this address.
        type(confirm, R.id.code, server().module(UsersEndpoints.class).codeFor("kasia@example.com"));
        confirm.findViewById(R.id.confirm_button).performClick();
        started(MainActivity.class);
        assertTrue(Settings.isUserLogin());
        // Only after confirmation does the store hold the account, with the password typed on the
        // form.
        assertEquals("secret3", server().store().byEmail("kasia@example.com").password);
        // A new account is not active yet: home sends it to its profile.
        waitForStart(MY_PROFILE);
    }

    @Test
    public void signingInOpensHome() {
        waitForTexts();
        LoginActivity activity = show(LoginActivity.class, null);
        type(activity, R.id.email, "anna@example.com");
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.email_sign_in_button).performClick();

        started(MainActivity.class);
        assertTrue(Settings.isUserLogin());
        assertEquals("anna@example.com", Settings.getInstance().getUserData().get("email"));
    }

    @Test
    public void wrongSignInShowsItsErrors() {
        waitForTexts();
        LoginActivity activity = show(LoginActivity.class, null);
        type(activity, R.id.email, "anna");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("This e-mail address is invalid", error(activity, R.id.email));

        type(activity, R.id.email, "anna@example.com");
        type(activity, R.id.password, "abc");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("This password is too short", error(activity, R.id.password));

        type(activity, R.id.password, "secret2");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        waitForText(activity, "Wrong e-mail or password");
        assertFalse(Settings.isUserLogin());
    }

    @Test
    public void thePushTokenReachesTheSiteAtSignInAndLoggingOutDropsIt() {
        // Firebase hands the app the device's token.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        // The token is read after the refresh, so the wait below compares the store with the value
        // the app was handed.
        final String token = FirebaseInstanceId.getInstance().getToken();
        signInAsAnna();
        // The token arrives at the server some time after sign-in, so account 1 (anna) is polled
        // for it.
        waitFor("the push token", () -> token.equals(server().store().byId(1).fcmToken));

        show(LogoutActivity.class, null);
        started(LoginActivity.class);
        assertFalse(Settings.isUserLogin());
        // The condition calls isEmpty on the stored token, so it expects the site to keep an empty
        // string rather than null.
        waitFor("push token dropped", () -> server().store().byId(1).fcmToken.isEmpty());
    }

    @Test
    public void changingTheEmailSavesIt() {
        signInAsAnna();
        ChangeEmailActivity activity = show(ChangeEmailActivity.class, null);
        assertEquals("anna@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());

        // A malformed address is rejected on the field, with no request.
        type(activity, R.id.email, "anna.example.com");
        activity.findViewById(R.id.change_email_button).performClick();
        assertEquals("This e-mail address is invalid", error(activity, R.id.email));

        type(activity, R.id.email, "tom@example.com");
        activity.findViewById(R.id.change_email_button).performClick();
        waitForText(activity, "This e-mail address is already registered");

        type(activity, R.id.email, "anna.k@example.com");
        // Clearing the earlier snackbar keeps the success message from waiting behind the
        // duplicate-address one.
        Screens.clearSnackbars();
        activity.findViewById(R.id.change_email_button).performClick();
        waitForText(activity, "Your e-mail address has been saved");
        assertEquals("anna.k@example.com", server().store().byId(1).email);
        // The new address must be saved both on the server and in the local user data.
        assertEquals("anna.k@example.com", Settings.getInstance().getUserData().get("email"));
    }

    @Test
    public void changingThePasswordSavesIt() {
        signInAsAnna();
        ChangePasswordActivity activity = show(ChangePasswordActivity.class, null);

        // "abc" is rejected for length even though rePassword is still empty.
        type(activity, R.id.password, "abc");
        activity.findViewById(R.id.change_password_button).performClick();
        assertEquals("This password is too short", error(activity, R.id.password));

        type(activity, R.id.password, "secret9");
        type(activity, R.id.rePassword, "secret8");
        activity.findViewById(R.id.change_password_button).performClick();
        // The mismatch error is shown on the password field, not on rePassword.
        assertEquals("The passwords do not match", error(activity, R.id.password));

        type(activity, R.id.rePassword, "secret9");
        activity.findViewById(R.id.change_password_button).performClick();
        waitForText(activity, "Your password has been saved");
        // Account 1's password in the store must now be the new one.
        assertEquals("secret9", server().store().byId(1).password);
    }
}
