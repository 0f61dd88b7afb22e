/*
 * Builds a user search form (looking-for type, age range, a country/region/city chain and two
 * switches), turns the filled-in fields into a JSON string of criteria, and opens the main
 * activity with that string under "filters". The location pickers form a chain. Countries load
 * when the screen is created, choosing a country fetches its regions, and choosing a region
 * fetches its cities. Each choice resets the ids below it and hides the spinners that depend on
 * it. The countryCode, regionId and cityId fields carry the current choice from the spinner
 * listeners to attemptSearch. The looking-for options follow the UserTypes singleton through an
 * observer that is added at creation and removed in onDestroy.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.application.widgets.GroupButton;
import pl.velvotro.datingpro.modules.countries.api.CountriesApiClient;
import pl.velvotro.datingpro.modules.countries.handlers.CountriesResponseHandler;
import pl.velvotro.datingpro.modules.countries.models.City;
import pl.velvotro.datingpro.modules.countries.models.Country;
import pl.velvotro.datingpro.modules.countries.models.Region;

public class SearchActivity extends BaseActivity {

    private static final boolean isBackNavigation = true;
    private RadioGroup mLookingForView;
    private EditText etAgeFrom;
    private EditText etAgeTo;
    private Spinner spCountry;
    private Spinner spRegion;
    private Spinner spCity;
    private Switch swOnlineStatus;
    private Switch swWithPhoto;
    private Button btSearch;
    private SearchUserTypes userTypes;

    /**
     * An empty code means no country is chosen, and attemptSearch then leaves out every location
     * criterion.
     */
    private String countryCode = "";
    /**
     * Region and city ids use 0 for "not chosen", and only values above 0 are sent.
     */
    private int regionId = 0;
    private int cityId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        // Must run after the radio group is looked up, because the constructor fills it with
        // options and registers with UserTypes straight away.
        userTypes = new SearchUserTypes(mLookingForView);

        etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
        etAgeTo = (EditText) findViewById(R.id.etAgeTo);
        spCountry = (Spinner) findViewById(R.id.spCountry);
        spRegion = (Spinner) findViewById(R.id.spRegion);
        spCity = (Spinner) findViewById(R.id.spCity);
        swOnlineStatus = (Switch) findViewById(R.id.swOnlineStatus);
        swWithPhoto = (Switch) findViewById(R.id.swWithPhoto);
        btSearch = (Button) findViewById(R.id.btSearch);

        // Placeholder adapter with one "no countries" entry, shown until the country request
        // succeeds and setCountries replaces it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new String[]{getString(R.string.no_countries)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapter);

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSearch();
            }
        });

        // Starts the asynchronous country request, so the spinner keeps the placeholder until the
        // response arrives.
        populateData();
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_search;
    }

    @Override
    protected LanguagePages setLangs()
    {
        LanguagePages langs = super.setLangs();

        // Each label takes the text stored under its key in the language pages and falls back to
        // the bundled string resource when no such text exists.
        getSupportActionBar().setTitle(langs.get("page_search", getTitle().toString()));
        ((TextView) findViewById(R.id.tvLookingFor)).setText(langs.get("field_looking_for", getString(R.string.field_looking_for)));
        ((TextView) findViewById(R.id.tvAge)).setText(langs.get("field_age_range", getString(R.string.field_age)));
        ((TextView) findViewById(R.id.tvLocation)).setText(langs.get("field_location", getString(R.string.field_location)));
        ((TextView) findViewById(R.id.tvOnlineStatus)).setText(langs.get("online_now", getString(R.string.text_online_now)));
        ((TextView) findViewById(R.id.tvWithPhoto)).setText(langs.get("with_photo", getString(R.string.text_with_photo)));
        btSearch.setText(langs.get("btn_search", getString(R.string.btn_search)));


        return langs;
    }

    /**
     * Keeps the looking-for radio group in step with UserTypes. It registers itself as an observer
     * in its constructor and rebuilds the options on each notification. The activity's onDestroy
     * removes it so the singleton stops holding a reference to this screen.
     */
    private class SearchUserTypes implements Observer {

        private GroupButton mGroupButton;

        public SearchUserTypes(RadioGroup radioGroupView) {
            mGroupButton = new GroupButton(radioGroupView);
            mGroupButton.setOptions(getUserTypes());
            // Index 0 is the "all" entry with an empty key, so by default the search covers every
            // user type.
            mGroupButton.setSelectedIndex(0);

            UserTypes.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            mGroupButton.setOptions(getUserTypes());
        }

        /**
         * Returns a LinkedHashMap with the empty-key "all" entry first, followed by each
         * looking-for type in the map's iteration order, since insertion order is kept. For
         * example, {"male":"Man"} becomes {"":"All","male":"Man"}.
         */
        private LinkedHashMap<String, String> getUserTypes() {
            Map<String, String> availableUserTypes = UserTypes.getInstance().getLookingFor();

            LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
            options.put("", LanguagePages.getInstance().get("user_type_all", getString(R.string.all)));

            for(Map.Entry<String, String> option : availableUserTypes.entrySet()) {
                options.put(option.getKey(), String.valueOf(option.getValue()));
            }

            return options;
        }
    }

    /**
     * Collects only the criteria the user actually filled in as string values, then hands them on
     * as JSON.
     */
    private void attemptSearch() {
        HashMap<String, String> searchCriteria = new HashMap<>();

        // The user type is the tag of the checked button in the group, converted to text. The
        // "all" option gives the empty key, which is still sent.
        String userType = String.valueOf(mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId()).getTag());
        searchCriteria.put("user_type", userType);

        // Age text is sent exactly as typed, with no numeric check, and an empty field is left
        // out.
        String ageMin = etAgeFrom.getText().toString();
        if (!ageMin.isEmpty()) {
            searchCriteria.put("age_min", ageMin);
        }

        String ageMax = etAgeTo.getText().toString();
        if (!ageMax.isEmpty()) {
            searchCriteria.put("age_max", ageMax);
        }

        // Location criteria are nested: a region is sent only together with a country, and a city
        // only together with a region. Example: country "PL", region 5 and city 0 send id_country
        // and id_region but no id_city.
        if (!countryCode.isEmpty()) {
            searchCriteria.put("id_country", countryCode);
            if (regionId > 0) {
                searchCriteria.put("id_region", String.valueOf(regionId));
                if (cityId > 0) {
                    searchCriteria.put("id_city", String.valueOf(cityId));
                }
            }
        }

        // The switches add their flags only when switched on. The online flag is sent as "1" and
        // the photo flag as "true".
        if (swOnlineStatus.isChecked()) {
            searchCriteria.put("online_status", "1");
        }
        if (swWithPhoto.isChecked()) {
            Log.d("DATINGAPP", "with_photo");
            searchCriteria.put("with_photo", "true");
        }

        Bundle bundle = new Bundle();
        // Gson writes the map as a JSON object of strings, for example
        // {"user_type":"","age_min":"18"}. The key order follows HashMap order, not input order.
        bundle.putString("filters", new Gson().toJson(searchCriteria));

        // Open the main activity with the search filters
        Base.getInstance().startApplicationActivity("MainActivity", bundle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item before the base class prepares the menu, so this screen shows no
        // actions.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            mi.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the success callback is overridden here, so a failed request leaves the placeholder
     * country list in place.
     */
    public void populateData() {
        CountriesApiClient api = CountriesApiClient.getInstance();

        api.getCountries(new CountriesResponseHandler() {
            @Override
            public void onSuccess(int totalCount, Country[] countries) {
                setCountries(countries);
            }
        });
    }

    /**
     * Builds the country spinner with a "please select" prompt at position 0, so spinner position
     * i maps to countries[i - 1]. The previous country choice is cleared because the list is being
     * replaced.
     */
    public void setCountries(final Country[] countries) {
        this.countryCode = "";
        ArrayList<String> va = new ArrayList<String>();
        va.add(LanguagePages.getInstance().get("field_please_select", getString(R.string.please_select)));

        for (Country country : countries) {
            va.add(country.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, va);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapter);

        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt: it clears the whole location and hides the region and
                // city spinners. Any other position picks a country and reloads its regions.
                if (i > 0) {
                    // Example: position 3 selects countries[2]. Region and city are reset because
                    // they belonged to the previous country.
                    countryCode = countries[i - 1].getCode();
                    regionId = 0;
                    cityId = 0;

                    // The lower spinners stay hidden until new regions arrive, and setRegions
                    // makes the region spinner visible again.
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);

                    CountriesApiClient api = CountriesApiClient.getInstance();

                    api.getRegions(countryCode, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int totalCount, Region[] regions) {
                            setRegions(regions);
                        }
                    });
                } else {
                    countryCode = "";
                    regionId = 0;
                    cityId = 0;

                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Mirrors setCountries one level down: the prompt sits at 0, position i maps to regions[i -
     * 1], and the spinner is shown once filled. regionId is not reset here because the country
     * listener already set it to 0.
     */
    public void setRegions(final Region[] regions) {

        ArrayList<String> va = new ArrayList<String>();
        va.add(LanguagePages.getInstance().get("field_please_select", getString(R.string.please_select)));

        for (Region region : regions) {
            va.add(region.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, va);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRegion.setAdapter(adapter);

        spRegion.setVisibility(View.VISIBLE);

        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A real region resets the city and fetches that region's cities. The prompt
                // clears region and city and hides the city spinner.
                if (i > 0) {
                    regionId = regions[i - 1].getId();
                    cityId = 0;

                    spCity.setVisibility(View.GONE);

                    CountriesApiClient api = CountriesApiClient.getInstance();

                    api.getCities(regionId, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int totalCount, City[] cities) {
                            setCities(cities);
                        }
                    });
                } else {
                    regionId = 0;
                    cityId = 0;

                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Last step of the chain: the prompt sits at position 0, cities[i - 1] gives the chosen city,
     * and the city spinner becomes visible once filled.
     */
    public void setCities(final City[] cities) {

        ArrayList<String> va = new ArrayList<String>();
        va.add(LanguagePages.getInstance().get("field_please_select", getString(R.string.please_select)));

        for (City city : cities) {
            va.add(city.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, va);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(adapter);

        spCity.setVisibility(View.VISIBLE);

        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the prompt sets cityId back to 0, which leaves the city out of the
                // search.
                if (i > 0) {
                    cityId = cities[i - 1].getId();
                } else {
                    cityId = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the observer first, so later UserTypes notifications do not reach the options of
        // a destroyed screen.
        UserTypes.getInstance().deleteObserver(userTypes);
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
