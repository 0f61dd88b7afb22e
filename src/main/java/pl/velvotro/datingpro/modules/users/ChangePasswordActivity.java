/*
 * Lets a logged-in user set a new password. changePassword checks the length and that both fields
 * match, then sends both values through UsersApiClient and shows the server's messages or errors
 * in place. Unlike the email screen, nothing is re-initialised after success, and the screen stays
 * open. The title, field hints and button text are localised from LanguagePages in setLangs.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * A screen for changing the user's password.
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Inclusive minimum: "abcd" (4 chars) is rejected, while "abcde" (5) is accepted.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    private final boolean isBackNavigation = true;

    // UI references.
    private EditText mPasswordView, mRepasswordView;

    /**
     * Form container whose window token is used to hide the keyboard.
     */
    private LinearLayout mPasswordForm;
    private Button mChangePasswordButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, onCreate returns before any view is looked up or the button is
        // wired.
        if (!checkUserLogin(true)) {
            return;
        }

        // Set up the password form.
        mPasswordForm = (LinearLayout) findViewById(R.id.password_form);

        mPasswordView = (EditText) findViewById(R.id.password);
        mRepasswordView = (EditText) findViewById(R.id.rePassword);

        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_change_password;
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    private void changePassword() {
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the change attempt.
        String password = mPasswordView.getText().toString();
        // The repeat is only compared, never length-checked, and String.equals makes the match
        // exact and case-sensitive.
        String rePassword = mRepasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password and a matching repeat.
        if (!isPasswordValid(password)) {
            // Length is checked first, so a short password is reported even when the repeat
            // differs.
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!password.equals(rePassword)) {
            // The mismatch error is placed on the first password field too, so focus returns
            // there.
            mPasswordView.setError(getString(R.string.error_passwords_not_match));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // hide kyb
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordForm.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress spinner and send the password change request.
            showProgress(true);

            // Both values are sent, so the server receives the repeat as well.
            UsersApiClient.getInstance().changePassword(password, rePassword, new UsersResponseHandler() {

                @Override
                public void onSuccess(final String[] messages) {
                    // Success only hides progress and shows the messages; the fields keep what was
                    // typed.
                    showProgress(false);
                    showMessages(messages);
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    showMessages(errors);
                }

            });
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // The title falls back to the activity title. Both hints below are set on each field's
        // parent, which must be a TextInputLayout.
        getSupportActionBar().setTitle(languagePages.get("page_settings_change_password", getTitle().toString()));

        ((TextInputLayout) mPasswordView.getParent()).setHint(languagePages.get("field_password", getString(R.string.prompt_password)));
        ((TextInputLayout) mRepasswordView.getParent()).setHint(languagePages.get("field_repassword", getString(R.string.prompt_repassword)));

        mChangePasswordButton.setText(languagePages.get("btn_save", getString(R.string.btn_save)));

        return languagePages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // After the base teardown, the delegate returned by getDelegate is also notified.
        super.onDestroy();

        getDelegate().onDestroy();
    }

}
