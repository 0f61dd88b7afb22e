package pl.velvotro.datingpro.modules.countries.handlers;

import pl.velvotro.datingpro.modules.countries.models.City;
import pl.velvotro.datingpro.modules.countries.models.Country;
import pl.velvotro.datingpro.modules.countries.models.Region;

/**
 * Handle responses from API of countries module.
 */
public class CountriesResponseHandler {
    /**
     * Call when request finish successful.
     */
    public void onSuccess(){};

    /**
     * @param  count    {Integer} Count of countries.
     * @param  items    {Country[]}   Array of Countries.
     */
    public void onSuccess(int count,Country[] items){};

    /**
     * @param  count    {Integer} Count of regions.
     * @param  items    {Region[]}   Array of Regions.
     */
    public void onSuccess(int count,Region[] items){};

    /**
     * @param  count    {Integer} Count of cities.
     * @param  items    {City[]}   Array of Cities.
     */
    public void onSuccess(int count,City[] items){};

    /**
     * Call when request finish with error.
     *
     * @param  messages {String[]}  Array of error messages.
     */
    public void onFailure(String[] messages){}
}
