/*
 * Email and password login screen. If a user is already logged in, onCreate jumps straight to the
 * main activity and does not build the form. Otherwise the password field's IME action and the
 * sign-in button both lead to attemptLogin. When the users_connections module is active and a
 * Facebook or Google app id is set, a social login fragment is loaded by class name into the
 * social box, and setLangs forwards the loaded languages to that fragment through reflection. A
 * successful login reinitialises Base and always ends on the main activity.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The fragment tag lets onCreate avoid adding the social fragment twice and lets setLangs find
     * it again.
     */
    private static final String SOCIAL_BOX = "social_login_box";

    private static final boolean isBackNavigation = true;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;
    /**
     * Only non-empty passwords are checked against this length; "abcd" (4) fails and "abcde" (5)
     * passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When this reports an existing login, none of the views below are wired up.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            // Set up the login form.
            mEmailView = (EditText) findViewById(R.id.email);
            mPasswordView = (EditText) findViewById(R.id.password);
            mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Fires on the layout's custom login action, or on IME_NULL, which some
                    // keyboards send when Enter is pressed.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
            mEmailSignInButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            View socialBox = findViewById(R.id.social_box);
            // Hidden by default and shown only after the fragment transaction has been committed.
            socialBox.setVisibility(View.GONE);

            // The fragment is wanted only when the module is active and at least one provider app
            // id is non-empty.
            List<String> activeModules = Arrays.asList(Base.getActiveModules());
            if (activeModules.contains("users_connections") &&
                    (!Base.getInstance().getFacebookAppId().isEmpty() ||
                            !Base.getInstance().getGoogleAppId().isEmpty())) {
                try {
                    // Loading the class by name keeps this module free of a compile-time
                    // reference. If the class is absent, a log line is written and the box stays
                    // hidden.
                    Class<?> loginFragment = Class.forName("pl.velvotro.datingpro.modules.users_connections.SocialLoginFragment");


                    Fragment newFragment = null;
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // On recreation the fragment manager may already hold the tagged fragment;
                    // then nothing is added, but the transaction is still committed.
                    if (getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {

                        newFragment = (Fragment) loginFragment.newInstance();
                        ft.add(R.id.social_box, newFragment, SOCIAL_BOX);
                    }

                    // The transaction is placed on the back stack whether or not a fragment was
                    // added.
                    ft.addToBackStack(null);
                    ft.commit();

                    socialBox.setVisibility(View.VISIBLE);

                } catch (ClassNotFoundException e) {
                    Log.e("APP", "No social login fragment");
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_login;
    }

    @Override
    public boolean isBackNavigation() {
        return LoginActivity.isBackNavigation;
    }

    @Override
    protected LanguagePages setLangs() {
        // The base class loads the languages; this override applies them to the title, hints, IME
        // label and button.
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("login", getTitle().toString()));
        mEmailView.setHint(langs.get("field_email", getString(R.string.prompt_email)));
        mPasswordView.setHint(langs.get("field_password", getString(R.string.prompt_password)));
        mPasswordView.setImeActionLabel(langs.get("btn_login", getString(R.string.action_sign_in_short)),
                mPasswordView.getImeActionId());
        mEmailSignInButton.setText(langs.get("btn_login", getString(R.string.action_sign_in)));

        List<String> activeModules = Arrays.asList(Base.getActiveModules());
        if (activeModules.contains("users_connections") &&
                (!Base.getInstance().getFacebookAppId().isEmpty() ||
                         !Base.getInstance().getGoogleAppId().isEmpty())) {
            try {
                Class<?> loginFragment = Class.forName("pl.velvotro.datingpro.modules.users_connections.SocialLoginFragment");

                // The method is looked up on the fragment class and called on the instance found
                // by tag. Every reflection exception caught here is ignored, leaving the
                // fragment's texts unchanged.
                Method setLangs = loginFragment.getDeclaredMethod("setLangs", LanguagePages.class);

                Object object = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);
                setLangs.invoke(object, langs);

            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return langs;
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        hideInput();

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // An entirely empty form is taken as a request to register and opens the registration
        // screen instead of showing errors.
        if (email.isEmpty() && password.isEmpty()) {
            Base.getInstance().startModuleActivity("users", "RegisterActivity");
        } else {
            boolean cancel = false;
            View focusView = null;

            // Check for a valid password, if the user entered one.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                // Checked before the email, so if both are wrong the email field ends up with
                // focus.
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                // An empty email is reported as required; a non-empty one must match the full
                // email pattern.
                mEmailView.setError(LanguagePages.getInstance().get(
                        "error_field_required",
                        getString(R.string.error_field_required)));
                focusView = mEmailView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                mEmailView.setError(LanguagePages.getInstance().get(
                        "error_invalid_email",
                        getString(R.string.error_invalid_email)));
                focusView = mEmailView;
                cancel = true;
            }

            // focusView is always non-null here, because cancel is set only in branches that also
            // set focusView.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.

                showProgress(true);

                UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // After login succeeds Base is reinitialised. The main activity starts
                        // whether that succeeds or fails, and its errors are not shown.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");
                            }
                            @Override
                            public void onFailure(String[] errors) {
                                showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");

                            }
                        });

                    }
                    @Override
                    public void onFailure(String[] errors) {
                        showProgress(false);
                        // Login errors from the server are shown after the progress indicator is
                        // hidden.
                        showMessages(errors);
                    }
                });
            }

        }
    }

    private boolean isEmailValid(String email) {

        // matcher(...).matches() requires the whole string to fit the pattern, so surrounding
        // spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= LoginActivity.PASSWORD_MIN_LENGTH;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
