/* Stand-in for the dating site's API server: countries endpoints (countries, their regions and the regions' cities, in memory from countries.json). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class CountriesEndpoints implements Module {
    private static final int CITIES_ON_PAGE = 50;

    private final StubServer server;
    private final List<Object> countries;
    private final List<Object> regions;
    private final List<Object> cities;

    public CountriesEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("countries.json");
        countries = Json.asList(seed.get("countries"));
        regions = Json.asList(seed.get("regions"));
        cities = Json.asList(seed.get("cities"));
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("countries/get_countries", this::getCountries);
        r.on("countries/get_regions", this::getRegions);
        r.on("countries/get_cities", this::getCities);
    }

    private Object getCountries(Request r) {
        return Json.data(Json.map("countries", Json.map("count", countries.size(), "items", countries)));
    }

    /** Regions of country_code. */
    private Object getRegions(Request r) {
        List<Object> items = new ArrayList<>();
        for (Object o : regions) {
            if (Json.str(Json.asMap(o).get("country_code")).equals(Json.str(r.param("country_code")))) {
                items.add(o);
            }
        }
        return Json.data(Json.map("regions", Json.map("count", items.size(), "items", items)));
    }

    /** Cities of region_id, CITIES_ON_PAGE a page (page from 1); count is the total of the region. */
    private Object getCities(Request r) {
        List<Object> all = new ArrayList<>();
        for (Object o : cities) {
            if (Json.toInt(Json.asMap(o).get("id_region"), 0) == Json.toInt(r.param("region_id"), -1)) {
                all.add(o);
            }
        }
        int from = Math.max(0, Json.toInt(r.param("page"), 1) - 1) * CITIES_ON_PAGE;
        List<Object> items = from < all.size() ? all.subList(from, Math.min(all.size(), from + CITIES_ON_PAGE)) : new ArrayList<>();
        return Json.data(Json.map("count", all.size(), "cities", Json.map("items", items)));
    }

    /** Display string "City, Region, Country" of the parts that are set, as accounts show it. */
    public String location(String countryCode, int regionId, int cityId) {
        List<String> parts = new ArrayList<>();
        String city = name(cities, "id", String.valueOf(cityId));
        if (!city.isEmpty()) {
            parts.add(city);
        }
        String region = name(regions, "id", String.valueOf(regionId));
        if (!region.isEmpty()) {
            parts.add(region);
        }
        String country = name(countries, "code", countryCode);
        if (!country.isEmpty()) {
            parts.add(country);
        }
        return String.join(", ", parts);
    }

    /** Name of the city with this id, or "". */
    public String cityName(int cityId) {
        return name(cities, "id", String.valueOf(cityId));
    }

    private static String name(List<Object> items, String key, String value) {
        for (Object o : items) {
            Map<String, Object> m = Json.asMap(o);
            if (Json.str(m.get(key)).equals(value)) {
                return Json.str(m.get("name"));
            }
        }
        return "";
    }
}
