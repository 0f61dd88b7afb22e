/*
 * Lets the user pick a country, then a region of that country, then a city of that region, from
 * three spinners filled with data from CountriesApiClient. The starting choice comes from the
 * fragment arguments and is kept in countryCode, regionId and cityId, which the getters expose.
 * Loading runs as a chain: populateData fetches countries, the country listener fetches regions
 * for the chosen code, and the region listener fetches cities for the chosen region. Each list
 * begins with a "please select" entry, so spinner position p maps to array index p - 1. Choosing
 * that entry clears the selection at that level and every level below it.
 */
package pl.velvotro.datingpro.modules.countries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.countries.api.CountriesApiClient;
import pl.velvotro.datingpro.modules.countries.handlers.CountriesResponseHandler;
import pl.velvotro.datingpro.modules.countries.models.City;
import pl.velvotro.datingpro.modules.countries.models.Country;
import pl.velvotro.datingpro.modules.countries.models.Region;

public class SelectCountryFragment extends Fragment {

    /**
     * Argument keys read in onCreateView to preselect a country code, a region id and a city id.
     */
    public static final String COUNTRY_CODE_KEY = "country_code";
    public static final String REGION_ID_KEY = "region_id";
    public static final String CITY_ID_KEY = "city_id";

    /**
     * Current selection shared by all three spinner listeners, where an empty code or an id of 0
     * means nothing is chosen at that level.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;

    private Spinner spCountry;
    private Spinner spRegion;
    private Spinner spCity;

    LanguagePages languagePages = LanguagePages.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.select_country, container, false);

        // The fragment must be created with arguments, because getArguments() is used without a
        // null check. getString gives null when the key is absent; setCountries then finds no
        // match and sets the code to "". getInt falls back to 0, meaning no region or city.
        countryCode = getArguments().getString(COUNTRY_CODE_KEY);
        regionId = getArguments().getInt(REGION_ID_KEY, 0);
        cityId = getArguments().getInt(CITY_ID_KEY, 0);

        spCountry = (Spinner) mainView.findViewById(R.id.spCountry);
        spRegion = (Spinner) mainView.findViewById(R.id.spRegion);
        spCity = (Spinner) mainView.findViewById(R.id.spCity);

        // The spinners are bound before this call because the asynchronous callbacks started here
        // write to them.
        populateData();

        return mainView;
    }

    /**
     * Before the lists arrive these return the argument values unchanged, even a code or id that
     * later turns out not to be in the loaded list.
     */
    public String getCountryCode() {
        return countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getCityId() {
        return cityId;
    }

    public void populateData() {
        CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {
            @Override
            public void onSuccess(int count, Country[] countries) {
                // The result is applied only while the fragment is attached, because setCountries
                // needs getActivity() for the adapter and getString for the placeholder.
                if (getActivity() != null) {
                    setCountries(countries);
                }
            }
        });
    }

    public void setCountries(final Country[] countries) {
        ArrayList<String> itemList = new ArrayList<>();
        // The placeholder sits at index 0 and shifts every country one position down. The string
        // resource is passed to languagePages as the second argument.
        itemList.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int defaultIndex = -1;
        ListIterator<Country> countryListIterator = Arrays.asList(countries).listIterator();

        while(countryListIterator.hasNext()) {
            Country country = countryListIterator.next();
            itemList.add(country.getName());

            if(country.getCode().equals(countryCode)) {
                // previousIndex() after next() is the array index of the element just read. For
                // example, if countryCode matches countries[4], defaultIndex becomes 4, and after
                // the shift the spinner selects position 5.
                defaultIndex = countryListIterator.previousIndex();
            }
        }

        // With no match the stored code is cleared, and the shift below turns -1 into 0, which is
        // the placeholder.
        if(defaultIndex == -1) {
            countryCode = "";
        }
        // shift past the "please select" entry
        defaultIndex += 1;

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spCountry.setAdapter(spinnerArrayAdapter);
        spCountry.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position p maps to countries[p - 1], so position 3 is countries[2]. The region
                // and city ids are cleared only when the code actually changes, so the
                // preselection from the arguments survives the initial selection of the same
                // country.
                if(position > 0) {
                    if(!countryCode.equals(countries[position  - 1].getCode())) {
                        regionId = 0;
                        cityId = 0;
                    }

                    countryCode = countries[position  - 1].getCode();
                    // Both lower spinners stay hidden until the new region list arrives, so
                    // options of the previous country are not shown in the meantime; setRegions
                    // shows the region spinner again.
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);

                    CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, Region[] regions) {
                            if (getActivity() != null) {
                                setRegions(regions);
                            }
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
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The default is selected after the listener is installed, so a preselected country goes
        // through the same path and starts the region request.
        spCountry.setSelection(defaultIndex);
    }

    public void setRegions(final Region[] regions) {
        ArrayList<String> itemList = new ArrayList<>();
        itemList.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int defaultIndex = -1;
        ListIterator<Region> regionListIterator = Arrays.asList(regions).listIterator();

        while(regionListIterator.hasNext()) {
            Region region = regionListIterator.next();
            itemList.add(region.getName());

            // A region kept from the arguments or from an earlier pick is matched by id. For
            // example, regionId 7 found at regions[2] gives spinner position 3.
            if(region.getId() == regionId) {
                defaultIndex = regionListIterator.previousIndex();
            }
        }

        // An unknown region is reset to 0. cityId is left as it is here; setCities clears it later
        // if no city matches.
        if(defaultIndex == -1) {
            regionId = 0;
        }
        defaultIndex += 1;

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spRegion.setAdapter(spinnerArrayAdapter);
        spRegion.setVisibility(View.VISIBLE);
        spRegion.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // Choosing a different region drops the city, while choosing the same region
                    // again keeps it, so a city preselection still applies when the cities load.
                    if(regionId != regions[position - 1].getId()) {
                        cityId = 0;
                    }

                    regionId = regions[position - 1].getId();
                    spCity.setVisibility(View.GONE);

                    CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, City[] cities) {
                            if (getActivity() != null) {
                                setCities(cities);
                            }
                        }
                    });
                } else {
                    regionId = 0;
                    cityId = 0;

                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Selecting the stored region lets its listener load the cities for it.
        spRegion.setSelection(defaultIndex);
    }

    public void setCities(final City[] cities) {
        ArrayList<String> itemList = new ArrayList<>();
        itemList.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int defaultIndex = -1;
        ListIterator<City> cityListIterator = Arrays.asList(cities).listIterator();

        while(cityListIterator.hasNext()) {
            City city = cityListIterator.next();
            itemList.add(city.getName());

            if (city.getId() == cityId) {
                defaultIndex = cityListIterator.previousIndex();
            }
        }

        // A city id that is not in the loaded list is cleared, so after this the stored id is
        // either 0 or one from the current region's list.
        if(defaultIndex == -1) {
            cityId = 0;
        }
        defaultIndex += 1;

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spCity.setAdapter(spinnerArrayAdapter);
        spCity.setVisibility(View.VISIBLE);
        spCity.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // The city is the last level, so choosing one only records the id and starts
                    // no further request.
                    cityId = cities[position - 1].getId();
                } else {
                    cityId = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spCity.setSelection(defaultIndex);
    }
}
