/*
 * Holds the service path, form parameters and response handler of one API call, so ApiClient can
 * queue the call while a token is fetched and post it again.
 */
package pl.velvotro.api;

import com.loopj.android.http.RequestParams;

import pl.velvotro.api.handlers.ApiResponseHandler;

/**
 * Class for request parameters
 */
class ApiRequest {
    public String url;
    public RequestParams params;
    public ApiResponseHandler handler;

    public ApiRequest(String url, RequestParams params, ApiResponseHandler handler){
        this.url = url;
        this.params = params;
        this.handler = handler;

    }
}
