/*
 * Lets a logged-in user change their email address. The field is pre-filled from AuthUser, and the
 * save button runs changeEmail, which checks the input locally before calling UsersApiClient. Once
 * the server accepts the change, Base is re-initialised, and the server's messages are shown
 * whether or not that refresh succeeds. A rejected change shows the server errors instead. Labels
 * come from LanguagePages, with string resources as fallback.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

/**
 * A screen for changing the user's email address.
 */
public class ChangeEmailActivity extends BaseActivity {

    /**
     * Constant true returned by isBackNavigation.
     */
    private static final boolean isBackNavigation = true;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private Button mChangeEmailButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, onCreate stops here, leaving the views unset and no listener
        // attached.
        if (!checkUserLogin(true)) {
            return;
        }

        // Set up the email form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mChangeEmailButton = (Button) findViewById(R.id.change_email_button);
        mChangeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEmail();
            }
        });

        // Pre-fills the field from AuthUser, so the form opens with the currently stored address.
        mEmailView.setText(AuthUser.getInstance().load().getEmail());
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_change_email;
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    private void changeEmail() {
        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the change attempt.
        String email = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // Error texts come from LanguagePages with the bundled string as fallback, unlike
            // ChangePasswordActivity, which uses resources only.
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // hide kyb
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS closes the keyboard unless the user opened it explicitly.
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress spinner and send the email change request.
            showProgress(true);

            UsersApiClient.getInstance().changeEmail(email, new UsersResponseHandler() {

                @Override
                public void onSuccess(final String[] messages) {
                    // Base.init runs again once the server accepts the change. Both outcomes end
                    // the progress and show the change messages, never the init errors.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            showMessages(messages);
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            showProgress(false);
                            showMessages(messages);
                        }
                    });
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    showMessages(errors);
                }

            });
        }
    }

    /**
     * The only format check is a single @: "a@b" and even "@" pass, while "name.example" is
     * rejected.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // The title falls back to the activity's own title. Below it, the hint is set on the email
        // field's parent, which must be a TextInputLayout for the cast to succeed.
        getSupportActionBar().setTitle(languagePages.get("page_settings_change_email", getTitle().toString()));

        ((TextInputLayout) mEmailView.getParent()).setHint(languagePages.get("field_email", getString(R.string.prompt_email)));

        mChangeEmailButton.setText(languagePages.get("btn_save", getString(R.string.btn_save)));

        return languagePages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item, so this screen shows no options menu.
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
