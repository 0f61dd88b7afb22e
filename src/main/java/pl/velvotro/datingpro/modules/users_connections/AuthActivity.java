/*
 * A sign-up screen that registers a new account with data from a social sign-in. If a user is
 * already logged in, it jumps straight to the main activity. Otherwise it builds a form with
 * user-type radio buttons (rebuilt from the observed UserTypes singleton), nickname, email, a
 * picker-only birthday field and a country selector fragment, and prefills it from intent extras.
 * Sign-up validates the form, then sends the fields and the stored token data to the registration
 * client. Success stores social auth settings and reinitialises the app. Failure resets them to
 * email auth. Going back signs out and clears session state.
 */
package pl.velvotro.datingpro.modules.users_connections;

import android.app.DatePickerDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.auth.api.Auth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.database.SettingsDatabaseAdapter;
import pl.velvotro.application.dialog.DatePickerFragment;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.countries.SelectCountryFragment;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import pl.velvotro.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import pl.velvotro.datingpro.modules.users_connections.models.Service;

public class AuthActivity extends BaseActivity {

    /**
     * Constant returned by isBackNavigation(), so the base activity always treats this screen as
     * one with back navigation.
     */
    private final boolean isBackNavigation = true;
    private RadioGroup mLookingForView;
    /**
     * Kept as a field so onDestroy can remove the same observer instance from UserTypes.
     */
    private RegisterUserTypes registerUserTypes;
    private AutoCompleteTextView mEmailView;
    private EditText mUsernameView;
    private EditText mBirthDayView;
    private ImageButton mCalendarButton;
    private Button mSignUpButton;

    /**
     * Holds the social token data from the intent extras. The same object is sent with the
     * registration request and, on success, its gid and user id are written by saveAuth.
     */
    private Service service = new Service();
    private String userType = "";
    /**
     * Country, region and city start empty or zero, are passed to the selector fragment in
     * onCreate, and are overwritten from that fragment on each sign-up attempt.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    /**
     * Birthday as yyyy-MM-dd, set only by the date picker. It stays empty until a date is picked,
     * and attemptRegister treats empty as a missing field.
     */
    private String birthday = "";
    private String firstName = "";
    private String secondName = "";
    /**
     * Age bounds handed to the date picker; both stay 0 when the settings have no "age" entry.
     */
    private int minAge = 0;
    private int maxAge = 0;
    private static final String SELECT_COUNTRY_BOX = "select_country_box";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(false) is true, the form below is never set up and its view fields
        // stay null.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
            registerUserTypes = new RegisterUserTypes(mLookingForView);

            // Set up the registration form.
            mUsernameView = (EditText) findViewById(R.id.username);
            mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

            Map<String, Object> settings = Settings.getInstance().getProperties();
            if(settings.containsKey("age")) {
                Map<String, Object> ageSettings = (Map<String, Object>)settings.get("age");
                // The value's text form must be a plain integer, e.g. 18 or "18"; anything else
                // makes parseInt throw during onCreate.
                minAge = Integer.parseInt(String.valueOf(ageSettings.get("min")));
                maxAge =Integer.parseInt(String.valueOf(ageSettings.get("max")));
            }

            mCalendarButton = (ImageButton) findViewById(R.id.ibBirthDay);
            mCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // Starts from the current time and replaces only the date part. The
                            // month from the picker is zero-based, as Calendar expects. For
                            // example, 1990, 0, 5 stores "1990-01-05" and shows a locale month
                            // name such as "Jan 05,1990".
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, month);
                            c.set(Calendar.DAY_OF_MONTH, day);
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            birthday = df.format(c.getTime());
                            df = new SimpleDateFormat("MMM dd,yyyy");
                            mBirthDayView.setText(df.format(c.getTime()));
                        }
                    }).show(getFragmentManager(), "datePicker");
                }
            });
            mBirthDayView = (EditText) findViewById(R.id.birth_day);
            // Removing the key listener stops typing, so the text only ever comes from the picker
            // and stays in step with the birthday field.
            mBirthDayView.setKeyListener(null);
            mBirthDayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCalendarButton.performClick();
                }
            });
            // Gaining focus, for example by moving from the previous field, also opens the picker,
            // not only a tap.
            mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b) {
                        mCalendarButton.performClick();
                    }
                }
            });

            // At this point the three values are still their defaults, so the selector starts with
            // no country, region or city chosen.
            Bundle bundle = new Bundle();
            bundle.putString("country_code", countryCode);
            bundle.putInt("region_id", regionId);
            bundle.putInt("city_id", cityId);
            SelectCountryFragment fragment = new SelectCountryFragment();
            fragment.setArguments(bundle);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The fragment is added only if none with this tag exists, e.g. one restored after
            // recreation is kept. The transaction is still added to the back stack and committed
            // even when it adds nothing.
            if (fm.findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
                ft.add(R.id.select_country_box, fragment, SELECT_COUNTRY_BOX);
            }
            ft.addToBackStack(null);
            ft.commit();

            mSignUpButton = (Button) findViewById(R.id.sign_up_button);
            mSignUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptRegister();
                }
            });

            // Default expiry of now, used when the intent carries no extras.
            service.setDateExpired(new Date());
            Bundle extras = getIntent().getExtras();

            // prefill from the social service data passed with the intent
            if (extras != null) {
                Date dateExpired = new Date();
                // A missing expiry key gives -1, i.e. one millisecond before the epoch.
                dateExpired.setTime(extras.getLong("service_token_expires", -1));
                service.setGID(extras.getString("service_gid"));
                service.setToken(extras.getString("service_token"));
                service.setTokenSecret(extras.getString("service_token_secret"));
                service.setDateExpired(dateExpired);
                service.setUserId(extras.getString("service_user_id"));

                mEmailView.setText(extras.getString("email"));
                // Bundle.getString returns null for a missing key, so these names can be null when
                // sent as fname and sname.
                firstName = extras.getString("first_name");
                secondName = extras.getString("second_name");
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_auth;
    }

    @Override
    public boolean isBackNavigation() {
        return this.isBackNavigation;
    }

    /**
     * Applies translated texts for the title, the three field hints and the button, passing the
     * built-in resource string with each key. The casts require each field's direct parent to be a
     * TextInputLayout.
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();

        getSupportActionBar().setTitle(lang.get("sign_up_now", getTitle().toString()));
        ((TextInputLayout)mUsernameView.getParent()).setHint(lang.get("field_nickname", getString(R.string.prompt_username)));
        ((TextInputLayout)mEmailView.getParent()).setHint(lang.get("field_email", getString(R.string.prompt_email)));
        ((TextInputLayout)mBirthDayView.getParent()).setHint(lang.get("field_bd", getString(R.string.prompt_birth_date)));

        mSignUpButton.setText(lang.get("btn_register", getString(R.string.action_sign_up)));

        return lang;
    }

    /**
     * Attempts to register the account specified by the registration form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual registration attempt is made.
     */
    private void attemptRegister() {
        // Reset errors.
        mUsernameView.setError(null);
        mEmailView.setError(null);
        mBirthDayView.setError(null);

        // hide keyboard
        hideInput();

        // Store values at the time of the registration attempt.
        String username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();

        // With no type checked (the list is still empty) an empty type is sent, and the server
        // answers with its error.
        View rb = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
        // The tag is the user-type key set on each radio button in addLookingFor.
        String typeId = rb != null ? String.valueOf(rb.getTag()) : "";

        SelectCountryFragment fragment = (SelectCountryFragment)getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        // Without the fragment, the values from the previous attempt, or the defaults, are sent.
        if(fragment != null) {
            countryCode = fragment.getCountryCode();
            regionId = fragment.getRegionId();
            cityId = fragment.getCityId();
        }

        boolean cancel = false;
        // Each failing check overwrites focusView, so the last failing field wins: birthday, then
        // email, then nickname.
        View focusView = null;

        // Check for a username.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid birth date.
        if (TextUtils.isEmpty(birthday)) {
            mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mBirthDayView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the registration request.
            showProgress(true);
            // All values are sent as strings, so region and city ids are converted with
            // String.valueOf. The age range comes from the Settings getters, not from minAge and
            // maxAge above.
            HashMap<String, String> auth = new HashMap<>();
            auth.put("user_type", typeId);
            auth.put("nickname", username);
            auth.put("email", email);
            auth.put("birth_date", birthday);
            auth.put("country_code", countryCode);
            auth.put("region_id", String.valueOf(regionId));
            auth.put("city_id", String.valueOf(cityId));
            auth.put("confirmation", "true");
            auth.put("age_min", String.valueOf(Settings.getInstance().getAgeMin()));
            auth.put("age_max", String.valueOf(Settings.getInstance().getAgeMax()));
            auth.put("fname", firstName);
            auth.put("sname", secondName);

            UsersConnectionsApiClient.getInstance().register(service, auth, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    // Auth settings are saved before the app is reinitialised. Both init outcomes
                    // hide the progress spinner, then open either the profile edit screen or the
                    // login screen.
                    saveAuth(service);
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            Base.getInstance().startModuleActivity("users", "EditActivity");
                        }

                        @Override
                        public void onFailure(String[] error) {
                            showProgress(false);
                            Base.getInstance().startModuleActivity("users", "LoginActivity");
                        }
                    });
                }

                @Override
                public void onFailure(String[] error) {
                    // A failed registration sets auth back to email with empty credentials before
                    // the server's messages are shown.
                    resetAuth();
                    showProgress(false);
                    showMessages(error);
                }
            });


        }
    }

    /**
     * For each of the three keys, updates the row when getByGid finds one and inserts it
     * otherwise. It marks auth as social and stores the service gid and user id.
     */
    private void saveAuth(Service service) {
        SettingsDatabaseAdapter dbSettings = new SettingsDatabaseAdapter();
        if (!dbSettings.getByGid("auth_type").isEmpty()) {
            dbSettings.update("auth_type", "social");
        } else {
            dbSettings.insert("auth_type", "social");
        }

        if (!dbSettings.getByGid("social_service_gid").isEmpty()) {
            dbSettings.update("social_service_gid", service.getGID());
        } else {
            dbSettings.insert("social_service_gid", service.getGID());
        }

        if (!dbSettings.getByGid("social_user_id").isEmpty()) {
            dbSettings.update("social_user_id", service.getUserId());
        } else {
            dbSettings.insert("social_user_id", service.getUserId());
        }
    }

    /**
     * Uses the same update-or-insert pattern as saveAuth to set auth to email and blank out the
     * stored email and password.
     */
    private void resetAuth() {
        SettingsDatabaseAdapter dbSettings = new SettingsDatabaseAdapter();
        if (!dbSettings.getByGid("auth_type").isEmpty()) {
            dbSettings.update("auth_type", "email");
        } else {
            dbSettings.insert("auth_type", "email");
        }

        if (!dbSettings.getByGid("email").isEmpty()) {
            dbSettings.update("email", "");
        } else {
            dbSettings.insert("email", "");
        }

        if (!dbSettings.getByGid("password").isEmpty()) {
            dbSettings.update("password", "");
        } else {
            dbSettings.insert("password", "");
        }
    }

    private boolean isEmailValid(String email) {
        // matches() requires the whole string to fit the pattern, so surrounding spaces make the
        // address invalid.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        // Without this the UserTypes singleton would keep notifying the observer and rebuilding
        // this destroyed activity's radio group.
        UserTypes.getInstance().deleteObserver(registerUserTypes);
    }

    @Override
    public void onBackPressed()
    {
        try {
            // Any exception during sign-out, including one from an unset client, is printed and
            // ignored, so the session cleanup below still runs.
            if(client.isConnected()) {
                Auth.GoogleSignInApi.signOut(client);
                Log.d("Logout", "social logout");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BackendManager.getInstance().stop();
        Settings.getInstance().clearUserData();
        AuthUser.getInstance().clear();
        super.onBackPressed();
    }

    /**
     * Observer that fills the radio group with one button per user type and rebuilds it each time
     * UserTypes notifies a change.
     */
    private class RegisterUserTypes implements Observer {
        private RadioGroup mRadioGroupView;

        public RegisterUserTypes(RadioGroup radioGroupView) {
            mRadioGroupView = radioGroupView;
            // The group is filled right away with the first type checked, before registering for
            // later updates.
            addLookingFor(0);
            UserTypes userTypes = UserTypes.getInstance();
            userTypes.addObserver(this);
        }

        @Override
        public void update(Observable observable, Object o) {
            // Records the checked button's position, not its type. With nothing checked, the id is
            // -1, the lookup gives null and the index is -1. If the type order changes, the same
            // position can then select a different type.
            int checkedIndex = mRadioGroupView.indexOfChild(mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId()));
            mRadioGroupView.removeAllViews();
            addLookingFor(checkedIndex);
        }

        private void addLookingFor(int checkedIndex) {
            UserTypes userTypes = UserTypes.getInstance();

            // One params object is shared by every button. Width 0 with equal weight lets a
            // horizontal group split its width evenly.
            LinearLayout.LayoutParams rbParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
            rbParams.leftMargin = 3;
            rbParams.rightMargin = 3;
            rbParams.topMargin = 3;
            rbParams.bottomMargin = 3;
            rbParams.weight = 3;
            int redColor = ContextCompat.getColor(AuthActivity.this, R.color.main_color_red);
            // Buttons follow the iteration order of the map returned by getUserTypes.
            for(Map.Entry<String, String> user_type : userTypes.getUserTypes().entrySet()) {
                RadioButton rb = new RadioButton(AuthActivity.this);
                rb.setBackground(ContextCompat.getDrawable(AuthActivity.this, R.drawable.imate_button));
                rb.setLayoutParams(rbParams);
                rb.setGravity(Gravity.CENTER);
                rb.setTextColor(redColor);
                rb.setTag(user_type.getKey());
                rb.setText(String.valueOf(user_type.getValue()));
                // hide the default radio indicator
                rb.setButtonDrawable(new StateListDrawable());
                // Checked buttons get the background colour text and the second drawable,
                // unchecked ones red text and the first. Because the listener is attached before
                // setChecked below, the preselected button is styled too.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        button.setTextColor(ContextCompat.getColor(AuthActivity.this, isChecked ? R.color.background : R.color.main_color_red));
                        button.setBackground(ContextCompat.getDrawable(AuthActivity.this, isChecked ? R.drawable.imate_button2 : R.drawable.imate_button));
                    }
                });
                mRadioGroupView.addView(rb);
            }

            int numItems = mRadioGroupView.getChildCount();
            if(numItems > 0) {
                // If the position is past the new end, or none was checked (the list was empty),
                // the first type is selected instead. For example, index 2 with only two types now
                // listed selects index 0. On first build the index passed is 0, so the first type
                // starts checked.
                checkedIndex = (checkedIndex < 0 || checkedIndex >= numItems) ? 0: checkedIndex;
                ((RadioButton)mRadioGroupView.getChildAt(checkedIndex)).setChecked(true);
            }
        }
    }
}
