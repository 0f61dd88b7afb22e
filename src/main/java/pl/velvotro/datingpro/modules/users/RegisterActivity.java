/*
 * Runs the sign-up screen. When a user is already logged in, onCreate sends them to MainActivity
 * and builds nothing. Otherwise it builds a form with a user-type radio group fed by the
 * observable UserTypes, a birthday picker limited by the age settings, and a country/region/city
 * fragment. On sign-up, attemptRegister checks the fields, copies the location out of the fragment
 * and sends a map to UsersApiClient.register. The reply then leads to ConfirmActivity, or to a
 * follow-up login that opens MyProfileActivity or LoginActivity. The birthday string is written by
 * the picker callback and read at submit time, and onDestroy unregisters the UserTypes observer.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.dialog.DatePickerFragment;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.application.widgets.GroupButton;
import pl.velvotro.datingpro.modules.countries.SelectCountryFragment;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;

public class RegisterActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * isPasswordValid needs at least this many characters, so a 4-character password fails and a
	 * 5-character one passes.
	 */
	private static final int PASSWORD_MIN_LENGTH = 5;

	/**
	 * isBackNavigation returns this value.
	 */
	private static final boolean isBackNavigation = true;
	private String userType = "";
	/**
	 * The three location fields start empty or zero and go to the country fragment as its starting
	 * arguments; attemptRegister overwrites them from the fragment before sending.
	 */
	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;
	/**
	 * Holds the date as yyyy-MM-dd and is set only by the date picker callback; while it is empty,
	 * attemptRegister reports a required-field error.
	 */
	private String birthday = "";

	// UI references.
	private EditText mUsernameView;
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private EditText mBirthDayView;
	private Button mSignUpButton;
	private RadioGroup mUserTypeView;
	private ImageButton mCalendarButton;
	/**
	 * Kept so that onDestroy can remove this same observer from UserTypes.
	 */
	private RegisterUserTypes registerUserTypes;

	/**
	 * This tag is used both to add the country fragment and to find it again in attemptRegister.
	 */
	private static final String SELECT_COUNTRY_BOX = "select_country_box";
	/**
	 * Both bounds are filled in onCreate, from the settings or from defaults, and are passed to
	 * DatePickerFragment.
	 */
	private int minAge = 0;
	private int maxAge = 0;

	/**
	 * Fills a GroupButton from the UserTypes map and fills it again each time UserTypes notifies
	 * its observers.
	 */
	private class RegisterUserTypes implements Observer {
		private GroupButton mGroupButton;

		public RegisterUserTypes(RadioGroup radioGroupView) {
			mGroupButton = new GroupButton(radioGroupView);
			mGroupButton.setOptions(getUserTypes());
			// The first option is preselected, so the form starts with a type checked.
			mGroupButton.setSelectedIndex(0);

			UserTypes userTypes = UserTypes.getInstance();
			// This observer rebuilds the options whenever UserTypes notifies a change, until onDestroy
			// removes it.
			userTypes.addObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			mGroupButton.setOptions(getUserTypes());
		}

		/**
		 * Copies the map into a LinkedHashMap, keeping the source's iteration order as the order
		 * of the options.
		 */
		private LinkedHashMap<String, String> getUserTypes() {
			Map<String, String> userTypes = UserTypes.getInstance().getUserTypes();

			LinkedHashMap<String, String> options =
					new LinkedHashMap<>();

			for (Map.Entry<String, String> entry : userTypes.entrySet()) {
				options.put(entry.getKey(), String.valueOf(entry.getValue()));
			}

			return options;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// For a logged-in user every view field stays unassigned, because the form setup below is
		// skipped.
		if(this.checkUserLogin(false))
		{
			Base.getInstance().startApplicationActivity("MainActivity");
		}
		else
		{
			// Set up the register form.
			mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
			registerUserTypes = new RegisterUserTypes(mUserTypeView);

			mUsernameView = (EditText) findViewById(R.id.username);
			mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
			mPasswordView = (EditText) findViewById(R.id.password);

			Map<String,Object> properties = Settings.getInstance().getProperties();
			// Age limits come from the "age" map's "min" and "max" entries; String.valueOf lets
			// both a number like 18 and a string "18" parse.
			if(properties != null && properties.containsKey("age"))
			{
				Map<String,Object> ageSettings = (Map<String,Object>)properties.get("age");
				minAge = Integer.parseInt(String.valueOf(ageSettings.get("min")));
				maxAge = Integer.parseInt(String.valueOf(ageSettings.get("max")));
			}
			else
			{
				// Without age settings the picker range is 18 to 80.
				minAge =  18;
				maxAge = 80;
			}

			mCalendarButton = (ImageButton) findViewById(R.id.ibBirthDay);
			mCalendarButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DatePickerFragment.newInstance(minAge,maxAge, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
											  int monthOfYear, int dayOfMonth) {
							// Calendar.MONTH counts from zero, as the picker's monthOfYear does,
							// so the value goes in unchanged. For example 1990, 4, 9 stores
							// "1990-05-09" and shows "May 09,1990" in an English locale.
							final Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DATE, dayOfMonth);

							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							birthday = df.format(c.getTime());

							df = new SimpleDateFormat("MMM dd,yyyy");
							mBirthDayView.setText(df.format(c.getTime()));
						}
					}).show(getFragmentManager(), "datePicker");
				}
			});

			// mBirthDayView is assigned here, after the calendar listener is set up; the callback
			// only uses it later, when a date is chosen.
			mBirthDayView = (EditText) findViewById(R.id.birth_day);
			// Without a key listener the field can't be typed into, so clicking or focusing it
			// opens the picker through the calendar button.
			mBirthDayView.setKeyListener(null);
			mBirthDayView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mCalendarButton.performClick();
				}
			});
			mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View view, boolean b) {
					if(b) mCalendarButton.performClick();
				}
			});


			// On first creation these arguments are the empty code and zero ids.
			Bundle bundle = new Bundle();

			bundle.putString("country_code", countryCode);
			bundle.putInt("region_id", regionId);
			bundle.putInt("city_id", cityId);

			SelectCountryFragment fragmentToShow = new SelectCountryFragment();
			fragmentToShow.setArguments(bundle);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// A fragment already restored under this tag is not added a second time, so the
			// container never holds two country boxes.
			if(getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null){
				transaction.add(R.id.select_country_box,fragmentToShow, SELECT_COUNTRY_BOX);
			}

			// The transaction goes onto the back stack and is committed even when nothing was
			// added to it.
			transaction.addToBackStack(null);
			transaction.commit();

			mSignUpButton = (Button) findViewById(R.id.sign_up_button);
			mSignUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					attemptRegister();
				}
			});
		}
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_register;
	}

	@Override
	public boolean isBackNavigation() {
		return RegisterActivity.isBackNavigation;
	}

	/**
	 * Replaces titles and hints with localized text, falling back to string resources. Each input
	 * field's parent is cast to TextInputLayout, so the layout has to wrap every field in one.
	 */
	protected LanguagePages setLangs()
	{
		LanguagePages languagePages = super.setLangs();

		getSupportActionBar().setTitle(languagePages.get("sign_up_now",this.getTitle().toString()));
		((TextView)findViewById(R.id.tvUserType)).setText(languagePages.get("field_im",this.getString(R.string.field_user_type)));
		((TextView)findViewById(R.id.tvLocation)).setText(languagePages.get("field_location_register",this.getString(R.string.field_location_register)));
		((TextInputLayout)mUsernameView.getParent()).setHint(languagePages.get("field_nickname",this.getString(R.string.prompt_username)));
		((TextInputLayout) mEmailView.getParent()).setHint(languagePages.get("field_email",this.getString(R.string.prompt_email)));
		((TextInputLayout) mPasswordView.getParent()).setHint(languagePages.get("field_password",this.getString(R.string.prompt_password)));
		((TextInputLayout) mBirthDayView.getParent()).setHint(languagePages.get("field_bd",this.getString(R.string.prompt_birth_date)));
		mSignUpButton.setText(languagePages.get("btn_register",this.getString(R.string.action_sign_up)));

		return languagePages;
	}

	/**
	 * Attempts to register the account specified by the register form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual register attempt is made.
	 */
	private void attemptRegister() {
		// Reset errors.
		mUsernameView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mBirthDayView.setError(null);

		// Hide soft keyboard
		hideInput();

		// The location is read at submit time; if the fragment is not found, the values from the
		// last attempt, or the initial empty ones, are sent.
		SelectCountryFragment countryFragment = (SelectCountryFragment)getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);

		if(countryFragment != null){

			countryCode = countryFragment.getCountryCode();
			regionId = countryFragment.getRegionId();
			cityId = countryFragment.getCityId();
		}

		// Store values at the time of the register attempt.
		String username = mUsernameView.getText().toString();
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		// Falls back to "male" when no radio button is checked: the id is then -1, findViewById
		// returns null, and the exception from getTag is swallowed.
		String userType = "male";
		try {
			userType = String.valueOf(mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId()).getTag());
		} catch (Exception ignored) {
		}

		// Fields are checked from the bottom of the form upward, so focusView ends at the topmost
		// invalid field. For example, with an empty username and an invalid email, the username
		// gets focus.
		boolean cancel = false;
		View focusView = null;

		if(TextUtils.isEmpty(birthday)){
			mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required",getString(R.string.error_field_required)));
			focusView = mBirthDayView;
			cancel = true;
		}

		// An empty password passes here; the length rule applies only once something has been
		// typed.
		if(!TextUtils.isEmpty(password) && !isPasswordValid(password)){
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		if(TextUtils.isEmpty(email)){
			mEmailView.setError(LanguagePages.getInstance().get("error_field_required",getString(R.string.error_field_required)));
			focusView = mEmailView;
			cancel = true;
		}else{
			if(!isEmailValid(email)){
				mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email",getString(R.string.error_invalid_email)));
				focusView = mEmailView;
				cancel = true;
			}
		}

		if(TextUtils.isEmpty(username)){
			mUsernameView.setError(LanguagePages.getInstance().get("error_field_required",getString(R.string.error_field_required)));
			focusView = mUsernameView;
			cancel = true;
		}

		if(cancel){
			focusView.requestFocus();
		}else{
			showProgress(true);

			// looking_user_type repeats user_type. The age bounds sent come from Settings getters,
			// not from the picker's minAge and maxAge.
			HashMap<String, String> data = new HashMap<>();
			data.put("user_type", userType);
			data.put("looking_user_type", userType);
			data.put("nickname", username);
			data.put("email", email);
			data.put("password", password);
			data.put("birth_date", birthday);
			data.put("id_country", countryCode);
			data.put("id_region", String.valueOf(regionId));
			data.put("id_city", String.valueOf(cityId));
			data.put("confirmation", "true");
			data.put("age_min", String.valueOf(Settings.getInstance().getAgeMin()));
			data.put("age_max", String.valueOf(Settings.getInstance().getAgeMax()));

			UsersApiClient.getInstance().register(data, new UsersResponseHandler() {
				@Override
				public void onSuccess(String userId, String[] successMessages) {
					Messages.getInstance().set(successMessages);

					// An empty userId leads to a login with the same credentials and then Base
					// init. A non-empty userId opens ConfirmActivity. Each branch hides the
					// progress indicator before it navigates.
					if(userId.isEmpty()){
						UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
							@Override
							public void onSuccess() {
								// After login, Base init decides where to go: success opens
								// MyProfileActivity, failure opens LoginActivity.
								Base.getInstance().init(new MobileResponseHandler() {
									@Override
									public void onSuccess() {
										try {
											// Tracker errors are caught and printed, so a failing
											// analytics call can't stop the navigation that
											// follows.
											mTracker.send(new HitBuilders.EventBuilder()
															.setCategory("Event")
															.setAction("Email registration")
															.build()
											);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										showProgress(false);
										Base.getInstance().startModuleActivity("users", "MyProfileActivity");
									}

									@Override
									public void onFailure(String[] errorMessages) {
										try {
											mTracker.send(new HitBuilders.EventBuilder()
															.setCategory("Event")
															.setAction("Failure init during login after registration")
															.build()
											);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										showProgress(false);
										Base.getInstance().startModuleActivity("users", "LoginActivity");
									}
								});
							}

							@Override
							public void onFailure(String[] errorMessages) {
								try {
									mTracker.send(new HitBuilders.EventBuilder()
													.setCategory("Event")
													.setAction("Failure login after registration")
													.build()
									);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								showProgress(false);
								Base.getInstance().startModuleActivity("users", "LoginActivity");
							}
						});
					}else{
						showProgress(false);
						Base.getInstance().startModuleActivity("users", "ConfirmActivity");
					}
				}

				@Override
				public void onFailure(String[] errorMessages) {
					try {
						mTracker.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("Failure registration")
										.build()
						);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// When registration fails, the user stays on the form and sees the server's
					// messages.
					showProgress(false);
					showMessages(errorMessages);
				}
			});
		}
	}

	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private boolean isPasswordValid(String password) {
		return password.length() >= PASSWORD_MIN_LENGTH;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the delegate is destroyed, the observer is removed so that the UserTypes singleton
		// no longer holds this activity's GroupButton.
		getDelegate().onDestroy();
		UserTypes.getInstance().deleteObserver(registerUserTypes);
	}

	@Override
	public void onBackPressed() {
		// A connected Google client is signed out before the normal back handling, and any error
		// is printed, so going back always continues.
		try {
			if(client.isConnected()) {
				Auth.GoogleSignInApi.signOut(client);
				Log.d("Logout","social logout");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onBackPressed();
	}
}
