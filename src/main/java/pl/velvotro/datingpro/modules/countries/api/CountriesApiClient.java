/*
 * Fetches countries, regions of a country and cities of a region by POSTing through the shared
 * ApiClient. Each response is validated level by level through nested maps, and its items are
 * converted into Country, Region or City objects. The result is reported to a
 * CountriesResponseHandler as onSuccess(count, array) or onFailure(messages). Cities come in
 * pages: the two-argument getCities starts at page 1, the four-argument overload merges pages and
 * asks for the next page, and the three-argument overload performs a single page request. A
 * response rejected by Base.checkPermissions produces no callback at all.
 */
package pl.velvotro.datingpro.modules.countries.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.countries.handlers.CountriesResponseHandler;
import pl.velvotro.datingpro.modules.countries.models.City;
import pl.velvotro.datingpro.modules.countries.models.Country;
import pl.velvotro.datingpro.modules.countries.models.Region;

public class CountriesApiClient {
    /**
     * Method paths handed to ApiClient.post, one for each endpoint.
     */
    private static final String getCountriesMethod = "countries/get_countries";
    private static final String getRegionsMethod = "countries/get_regions";
    private static final String getCitiesMethod = "countries/get_cities";

    private static CountriesApiClient instance;

    /**
     * One shared client is created lazily; synchronized keeps concurrent first calls from building
     * two instances.
     */
    public static synchronized CountriesApiClient getInstance() {
        if (instance == null) {
            instance = new CountriesApiClient();
        }

        return instance;
    }

    public void getCountries(final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        // Countries need no request parameters.
        ApiClient.getInstance().post(getCountriesMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                // When checkPermissions rejects the response, neither the handler nor
                // super.onSuccess is called, so the caller gets no callback.
                if (Base.getInstance().checkPermissions(response)) {
                    // Server-reported errors go to the handler as their texts, and the data part
                    // is then not read at all.
                    if (!errors.isEmpty()) {
                        ArrayList<String> errorsList = new ArrayList<>();

                        for (ApiMessage error : errors) {
                            errorsList.add(error.getText());
                        }

                        handler.onFailure(errorsList.toArray(new String[errorsList.size()]));
                        errorsList.clear();
                    } else if (response.containsKey("data")) {
                        Map<String, Object> data = null;

                        try {
                            // A data value that is not a map throws on the cast; the exception is
                            // swallowed, and the empty map substituted below makes the key check
                            // fail into onFailure.
                            data = (Map) response.get("data");
                        } catch (Exception e) { }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        if (!data.containsKey("countries")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            Map<String, Object> countries = null;

                            try {
                                countries = (Map) data.get("countries");
                            } catch (Exception e) { }

                            if (countries == null) {
                                countries = new LinkedTreeMap<>();
                            }

                            if (!countries.containsKey("count")) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                ArrayList<Country> countriesList = new ArrayList<>();

                                int length = 0;

                                try {
                                    // The count is parsed through its string form, so a JSON
                                    // number that Gson holds as a double, such as 120.0, still
                                    // gives 120. An unparseable count leaves 0.
                                    length = (int) Float.parseFloat(String.valueOf(countries.get("count")));
                                } catch (Exception e) { }

                                // With a count of 0 or less the items are not read, and the
                                // handler gets an empty array.
                                if (length > 0) {
                                    if (!countries.containsKey("items")) {
                                        handler.onFailure(Base.getApiError());
                                    } else {
                                        ArrayList<Map<String, Object>> items = null;

                                        try {
                                            items = (ArrayList) countries.get("items");
                                        } catch (Exception e) { }

                                        if (items == null) {
                                            items = new ArrayList<>();
                                        }

                                        // An item whose load throws is skipped silently. For
                                        // example, with count 10 and one bad item, the handler
                                        // receives count 10 and an array of 9.
                                        for (Map<String, Object> item : items) {
                                            try {
                                                countriesList.add(new Country().load(item));
                                            } catch (Exception e) { }
                                        }

                                        items.clear();
                                    }
                                }

                                // The first argument is the server's count, not the number of
                                // parsed items. Missing items were reported as a failure above.
                                if (length <= 0 || countries.containsKey("items")) {
                                    handler.onSuccess(length, countriesList.toArray(new Country[countriesList.size()]));
                                }
                                countriesList.clear();
                            }

                            countries.clear();
                        }

                        // The nested maps are emptied once they are read; the arrays passed to the
                        // handler are new arrays made by toArray and are not affected.
                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }

                    // The base handler runs after the result has been delivered, and only for
                    // responses that passed the permission check.
                    super.onSuccess(response, errors, successes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // A transport or HTTP failure is reported with the generic API error rather than
                // any details from the response.
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, e, errorResponse);
            }
        });
    }

    public void getRegions(final String countryCode, final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        // The region list is filtered on the server by this code.
        requestParams.put("country_code", countryCode);
        ApiClient.getInstance().post(getRegionsMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                if (Base.getInstance().checkPermissions(response)) {
                    if (!errors.isEmpty()) {
                        ArrayList<String> errorsList = new ArrayList<>();

                        for (ApiMessage error : errors) {
                            errorsList.add(error.getText());
                        }

                        handler.onFailure(errorsList.toArray(new String[errorsList.size()]));
                        errorsList.clear();
                    } else if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;

                        try {
                            data = (Map) response.get("data");
                        } catch (Exception e) { }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        if (!data.containsKey("regions")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            Map<String, Object> regions = null;

                            try {
                                regions = (Map) data.get("regions");
                            } catch (Exception e) { }

                            if (regions == null) {
                                regions = new LinkedTreeMap<>();
                            }

                            if (!regions.containsKey("count")) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                ArrayList<Region> regionsList = new ArrayList<>();

                                int length = 0;

                                try {
                                    length = (int) Float.parseFloat(String.valueOf(regions.get("count")));
                                } catch (Exception e) { }

                                if (length > 0) {
                                    if (!regions.containsKey("items")) {
                                        handler.onFailure(Base.getApiError());
                                    } else {
                                        ArrayList<Map<String, Object>> items = null;

                                        try {
                                            items = (ArrayList) regions.get("items");
                                        } catch (Exception e) { }

                                        if (items == null) {
                                            items = new ArrayList<>();
                                        }

                                        for (Map<String, Object> item : items) {
                                            try {
                                                regionsList.add(new Region().load(item));
                                            } catch (Exception e) { }
                                        }

                                        items.clear();
                                    }
                                }

                                // Together with the failure above, this guard gives each response
                                // at most one callback. For example, a count of 3 without items
                                // produces only onFailure.
                                if (length <= 0 || regions.containsKey("items")) {
                                    handler.onSuccess(length, regionsList.toArray(new Region[regionsList.size()]));
                                }
                                regionsList.clear();
                            }

                            regions.clear();
                        }

                        data.clear();
                    }

                    super.onSuccess(response, errors, successes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, e, errorResponse);
            }
        });
    }

    /**
     * Entry point for a full city list: it starts at page 1 with nothing accumulated.
     */
    public void getCities(final int regionId, final CountriesResponseHandler handler) {
        getCities(regionId, 1, new City[0], handler);
    }

    // Fetches page after page, accumulating results until all cities are loaded
    public void getCities(final int regionId, final int page, final City[] records, final CountriesResponseHandler handler) {
        // Requests one page and wraps the caller's handler, so that each page's rows are appended
        // to the records carried over from earlier pages.
        getCities(regionId, page, new CountriesResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                // A failure on any page is passed straight on, and the cities gathered so far are
                // discarded.
                handler.onFailure(errors);
            }

            @Override
            public void onSuccess(int count, City[] list) {
                ArrayList<City> cities = new ArrayList<>();

                for (City record : records) {
                    cities.add(record);
                }

                for (City row : list) {
                    cities.add(row);
                }

                // Another page is fetched while this page had rows and the server count is not yet
                // reached. For example, with a count of 120 and pages of 50, 50 and 20, the totals
                // are 50 and 100, which both continue, and then 120, which stops. An empty page
                // also stops the paging, so a count that is never reached cannot make it loop
                // forever.
                if (list.length > 0 && count > cities.size()) {
                    getCities(regionId, page + 1, cities.toArray(new City[cities.size()]), handler);
                } else {
                    handler.onSuccess(count, cities.toArray(new City[cities.size()]));
                }

                // Clearing the list does not touch the array already passed on.
                cities.clear();
            }
        });
    }

    /**
     * One page request; the count it reports is the server's total, not the number of rows on this
     * page.
     */
    public void getCities(final int regionId, final int page, final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("region_id", regionId);
        // Pages are numbered from 1, as the two-argument overload shows.
        requestParams.put("page", page);
        ApiClient.getInstance().post(getCitiesMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                if (Base.getInstance().checkPermissions(response)) {
                    if (!errors.isEmpty()) {
                        ArrayList<String> errorsList = new ArrayList<>();

                        for (ApiMessage error : errors) {
                            errorsList.add(error.getText());
                        }

                        handler.onFailure(errorsList.toArray(new String[errorsList.size()]));
                        errorsList.clear();
                    } else if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;

                        try {
                            data = (Map) response.get("data");
                        } catch (Exception e) {
                            // Unlike the other two endpoints, this one logs swallowed exceptions
                            // under the COUNTRIES_API tag before continuing with the empty
                            // fallback.
                            Log.e("COUNTRIES_API", (e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]));
                        }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        // Here count sits directly in data next to cities, instead of inside the
                        // nested map, so both keys are required at this level.
                        if (!data.containsKey("cities") || !data.containsKey("count")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            Map<String, Object> cities = null;

                            try {
                                cities = (Map) data.get("cities");
                            } catch (Exception e) {
                                Log.e("COUNTRIES_API", (e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]));
                            }

                            if (cities == null) {
                                cities = new LinkedTreeMap<>();
                            }

                            ArrayList<City> cityList = new ArrayList<>();

                            int length = 0;

                            try {
                                length = (int) Float.parseFloat(String.valueOf(data.get("count")));
                            } catch (Exception e) {
                                Log.e("COUNTRIES_API", (e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]));
                            }

                            if (length > 0) {
                                // When the count is positive, the items must be present inside the
                                // cities map.
                                if (!cities.containsKey("items")) {
                                    handler.onFailure(Base.getApiError());
                                } else {
                                    ArrayList<Map<String, Object>> items = null;

                                    try {
                                        items = (ArrayList) cities.get("items");
                                    } catch (Exception e) {
                                        Log.e("COUNTRIES_API", (e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]));
                                    }

                                    if (items == null) {
                                        items = new ArrayList<>();
                                    }

                                    for (Map<String, Object> item : items) {
                                        try {
                                            // A city that fails to load is logged and left out, so
                                            // a page can be shorter than the server sent.
                                            cityList.add(new City().load(item));
                                        } catch (Exception e) {
                                            Log.e("COUNTRIES_API", (e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]));
                                        }
                                    }

                                    items.clear();
                                }
                            }

                            // Missing items were reported as a failure above.
                            boolean complete = length <= 0 || cities.containsKey("items");
                            // complete is computed before this clear because containsKey("items")
                            // is always false once the map is emptied, and a non-empty page would
                            // then never reach onSuccess.
                            cities.clear();
                            if (complete) {
                                handler.onSuccess(length, cityList.toArray(new City[cityList.size()]));
                            }
                            cityList.clear();
                        }

                        data.clear();
                    }

                    super.onSuccess(response, errors, successes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // During paging this handler is the wrapper created in the four-argument overload,
                // so the error reaches the caller through it.
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, e, errorResponse);
            }
        });
    }
}
