/*
 * Edits the logged-in user's profile in one of two modes, chosen by the launching intent. With no
 * section code it shows the general form: nickname, names, partner age range, the looking-for
 * choice and an embedded country/region/city picker fragment. With a section code it hides that
 * form and lists that section's fields, fetched from the API, in a RecyclerView. Saving copies the
 * form and the picker's location into the User, saves it, reinitialises Base, then opens
 * MainActivity or goes back. LookingForTypes keeps the radio options in step with UserTypes
 * through Observer and is unregistered in onDestroy.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.application.widgets.GroupButton;
import pl.velvotro.datingpro.modules.countries.SelectCountryFragment;
import pl.velvotro.datingpro.modules.users.adapters.EditAdapter;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

public class EditActivity extends BaseActivity implements Observer {
	/**
	 * Both orientations use one column, so setSectionsLayout gives a single-column list either
	 * way.
	 */
	private static final int COLUMN_OF_LANDSCAPE = 1;
	private static final int COLUMN_OF_PORTRATE = 1;
	private static final String SELECT_COUNTRY_BOX = "select_country_box";

	/**
	 * Loaded in onCreate only when the login check passes; otherwise it stays null and attemptSave
	 * does nothing.
	 */
	private User mUser;
	private EditText mUsername;
	private EditText mFirstName;
	private EditText mLastName;
	private RadioGroup mLookingForView;
	private EditText etAgeFrom;
	private EditText etAgeTo;
	private Button btSave;
	private View mGeneral;
	private RecyclerView mSections;
	private EditAdapter adapter = new EditAdapter(this);
	private LookingForTypes lookingForTypes;

	private String sectionCode;
	private String sectionName;
	private String focusOnElement;

	/**
	 * Seeded from the user in onCreate and handed to the picker fragment, then overwritten from
	 * that fragment when saving.
	 */
	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is skipped when checkUserLogin(true) returns false, so the user and every view
		// reference stay null.
		if (checkUserLogin(true)) {
			mUser = AuthUser.getInstance().load();
			countryCode = mUser.getCountryCode();
			regionId = mUser.getRegionId();
			cityId = mUser.getCityId();

			mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
			lookingForTypes = new LookingForTypes(mLookingForView, mUser);

			mUsername = (EditText) findViewById(R.id.username);
			mUsername.setText(mUser.getNickname());

			mFirstName = (EditText) findViewById(R.id.fname);
			mFirstName.setText(mUser.getFirstName());

			mLastName = (EditText) findViewById(R.id.sname);
			mLastName.setText(mUser.getSurname());

			etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
			etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));
			etAgeTo = (EditText) findViewById(R.id.etAgeTo);
			etAgeTo.setText(String.valueOf(mUser.getAgeMax()));

			btSave = (Button) findViewById(R.id.bt_save);
			btSave.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					attemptSave();
				}
			});

			mGeneral = findViewById(R.id.general);
			mSections = (RecyclerView) findViewById(R.id.sections);

			// These extras pick the mode: a section code selects the section list, and focus_on
			// can ask the general form to focus the location box.
			sectionCode = getIntent().getStringExtra("sectionCode");
			sectionName = getIntent().getStringExtra("sectionName");
			focusOnElement = getIntent().getStringExtra("focus_on");

			// A null or empty section code both lead to the general form.
			if (sectionCode == null || sectionCode.isEmpty()) {

				Bundle args = new Bundle();
				args.putString("country_code", countryCode);
				args.putInt("region_id", regionId);
				args.putInt("city_id", cityId);
				SelectCountryFragment selectCountry = new SelectCountryFragment();
				selectCountry.setArguments(args);

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The tag check keeps a second picker from being added when one is already
				// attached, for example after the activity is recreated.
				if (fm.findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
					ft.add(R.id.select_country_box, selectCountry, SELECT_COUNTRY_BOX);
				}
				ft.addToBackStack(null);
				ft.commit();

				// Only the value "location" is handled; the box is made focusable in touch mode
				// first, since a plain LinearLayout would not take focus when touched.
				if (focusOnElement != null) {
					if (focusOnElement.equals("location")) {
						LinearLayout selectCountryBox =
								(LinearLayout) findViewById(R.id.select_country_box);
						selectCountryBox.setFocusableInTouchMode(true);
						selectCountryBox.requestFocus();
					}
				}

				mGeneral.setVisibility(View.VISIBLE);
				mSections.setVisibility(View.GONE);
			} else {
				mGeneral.setVisibility(View.GONE);
				mSections.setVisibility(View.VISIBLE);
				mSections.setAdapter(adapter);

				setTitle(sectionName);
				setSectionsLayout();

				// The section's fields arrive asynchronously; the adapter is filled only in the
				// success callback.
				sectionData();
			}
		}
	}

	@Override public int getActivityLayout() {
		return R.layout.content_edit;
	}

	@Override public boolean isBackNavigation() {
		return true;
	}

	public void sectionData() {
		UsersApiClient.getInstance().getSection(sectionCode, new UsersResponseHandler() {
			@Override public void onSuccess(BaseField[] result) {
				adapter.setData(sectionCode, result);
			}
		});
	}

	private void attemptSave() {
		if (mUser != null) {
			FragmentManager fm = getSupportFragmentManager();
			// The picker exists only in general mode; in section mode the location saved is the
			// one loaded from the user.
			SelectCountryFragment selectCountryFragment = (SelectCountryFragment) fm.findFragmentByTag(SELECT_COUNTRY_BOX);
			if (selectCountryFragment != null) {
				countryCode = selectCountryFragment.getCountryCode();
				regionId = selectCountryFragment.getRegionId();
				cityId = selectCountryFragment.getCityId();
			}

			// A nickname under five characters, such as "anna", shows a snackbar and nothing is
			// saved.
			if (mUsername.getText() == null || mUsername.getText().length() < 5) {
				Snackbar.make(mUsername,
						LanguagePages.getInstance().get("error_username", getString(R.string.error_username)),
						Snackbar.LENGTH_LONG
				).show();
			} else {
				// The tag of the checked radio button holds the looking-for code stored on the
				// user.
				View rb = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
				mUser.setLookingFor(String.valueOf(rb.getTag()));
				mUser.setNickname(mUsername.getText().toString());
				mUser.setFirstName(mFirstName.getText().toString());
				mUser.setSurname(mLastName.getText().toString());
				// An empty or unreadable age keeps the user's current one.
				mUser.setAgeMin(NumberUtils.toInt(etAgeFrom.getText().toString(), mUser.getAgeMin()));
				mUser.setAgeMax(NumberUtils.toInt(etAgeTo.getText().toString(), mUser.getAgeMax()));
				mUser.setCountryCode(countryCode);
				mUser.setRegionId(regionId);
				mUser.setCityId(cityId);
				// The logo is left out of this save; the flag goes back to true only in the
				// success branch of the Base reinit.
				mUser.needSaveUserLogo = false;

				showProgress(true);
				mUser.save(new UsersResponseHandler() {
					@Override public void onSuccess() {
						LanguagePages languagePages = LanguagePages.getInstance();
						showMessage(languagePages.get("text_saved",
								getString(R.string.message_profile_saved)));
						// After a successful save Base is reinitialised; both outcomes hide the
						// progress indicator and navigate the same way.
						Base.getInstance().init(new MobileResponseHandler() {
							@Override public void onSuccess() {
								mUser.needSaveUserLogo = true;
								showProgress(false);
								// When the screen was reached from RegisterActivity, matched by
								// its full class name, the app moves on to MainActivity instead of
								// returning to registration.
								if (History.getInstance().getPreviousActivityName()
										.equals("pl.velvotro.datingpro.modules.users.RegisterActivity")) {
									Base.getInstance().startApplicationActivity("MainActivity");
								} else {
									onBackPressed();
								}
							}

							@Override public void onFailure(String[] messages) {
								showProgress(false);
								if (History.getInstance().getPreviousActivityName()
										.equals("pl.velvotro.datingpro.modules.users.RegisterActivity")) {
									Base.getInstance().startApplicationActivity("MainActivity");
								} else {
									onBackPressed();
								}
							}
						});
					}

					// A failed save keeps the user on this screen and shows the returned messages.
					@Override public void onFailure(String[] messages) {
						showProgress(false);
						showMessages(messages);
					}
				});
			}
		}
	}

	private void setSectionsLayout() {
		// The orientation is read when the method runs, so a recreated activity picks up the new
		// one.
		int ori = getResources().getConfiguration().orientation;
		int numberOfColumns =
				ori == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE
						: COLUMN_OF_PORTRATE;
		GridLayoutManager gridLayoutManager =
				new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);
		mSections.setLayoutManager(gridLayoutManager);
	}

	/**
	 * When notified, refills the text fields from mUser, which replaces any unsaved typing; the
	 * looking-for choice and the location are not refreshed here.
	 */
	@Override public void update(Observable o, Object arg) {
		mUsername.setText(mUser.getNickname());
		mFirstName.setText(mUser.getFirstName());
		mLastName.setText(mUser.getSurname());
		etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));
		etAgeTo.setText(String.valueOf(mUser.getAgeMax()));
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Every menu item is hidden before the base class prepares the menu.
		for (int index = 0; index < menu.size(); index++) {
			MenuItem item = menu.getItem(index);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the looking-for radio options from UserTypes and rebuilds them whenever UserTypes
	 * notifies its observers.
	 */
	private class LookingForTypes implements Observer {
		private GroupButton mGroupButton;

		public LookingForTypes(RadioGroup mGroupView, User user) {
			UserTypes types = UserTypes.getInstance();
			types.addObserver(this);
			// Counts entries until the key equals the user's looking-for code. With options {a, b,
			// c}, code "c" gives 2, while an unknown code "x" runs to 3, which equals the size and
			// falls back to 0.
			int selectedIdx = 0;
			for (Map.Entry<String, String> entry : types.getLookingFor().entrySet()) {
				if (entry.getKey().equals(user.getLookingFor().getCode())) {
					break;
				}
				selectedIdx++;
			}
			if (selectedIdx == types.getLookingFor().size()) {
				selectedIdx = 0;
			}
			mGroupButton = new GroupButton(mGroupView);
			mGroupButton.setOptions(getUserTypes());
			mGroupButton.setSelectedIndex(selectedIdx);
		}

		/**
		 * Only the options are replaced on change; the selected index is not reapplied here.
		 */
		@Override public void update(Observable o, Object arg) {
			mGroupButton.setOptions(getUserTypes());
		}

		/**
		 * Copying into a LinkedHashMap keeps the source's iteration order, so option positions
		 * line up with the index found in the constructor; String.valueOf turns a null label into
		 * "null".
		 */
		private LinkedHashMap<String, String> getUserTypes() {
			Map<String, String> options = UserTypes.getInstance().getLookingFor();
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			for (Map.Entry<String, String> entry : options.entrySet()) {
				result.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			return result;
		}
	}

	@Override protected void onDestroy() {
		// Clears the adapter and detaches the UserTypes observer so that the singleton stops
		// notifying this destroyed activity.
		adapter.clearData();
		UserTypes.getInstance().deleteObserver(lookingForTypes);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	/**
	 * Each title, label and hint is looked up in LanguagePages by key, with the local string
	 * resource as the fallback.
	 */
	@Override protected LanguagePages setLangs() {
		LanguagePages l = super.setLangs();
		getSupportActionBar().setTitle(
				l.get("title_edit_profile", getString(R.string.title_activity_edit)));

		((TextView) findViewById(R.id.tvLookingFor)).setText(
				l.get("field_looking_for", getString(R.string.field_looking_for)));

		((TextInputLayout) findViewById(R.id.tiUsername)).setHint(
				l.get("field_nickname", getString(R.string.prompt_username)));

		((TextInputLayout) findViewById(R.id.tiFname)).setHint(
				l.get("field_fname", getString(R.string.prompt_fname)));

		((TextInputLayout) findViewById(R.id.tiSname)).setHint(
				l.get("field_sname", getString(R.string.prompt_sname)));

		((TextView) findViewById(R.id.tvAge)).setText(
				l.get("field_partner_age", getString(R.string.field_partner_age)));

		((TextView) findViewById(R.id.tvLocation)).setText(
				l.get("field_my_location", getString(R.string.field_my_location)));

		((Button) findViewById(R.id.bt_save)).setText(
				l.get("btn_save", getString(R.string.button_save)));

		return l;
	}
}
