package pl.velvotro.api.models;

import java.util.Map;

/**
 * Turns a decoded response map into a model object of any type.
 */
public interface IApiResponseParser {
    /**
     * Method parses raw data and build object
     * @param response Raw data read from target API server
     * @return Initialized object based on raw data
     */
    public Object fromApiResponse(Map<String, Object> response);
}
