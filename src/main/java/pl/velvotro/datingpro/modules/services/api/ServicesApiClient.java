/*
 * Wraps five server endpoints for paid services behind one shared instance. Each public method
 * builds RequestParams, posts them through the ApiClient singleton and, in an anonymous
 * ApiResponseHandler, turns the response map into Service or UserService objects or message
 * strings. It hands the result to one overload of the caller's ServicesResponseHandler. Error
 * messages returned by the server take priority over any data. A transport-level failure always
 * reports the generic Base.getApiError() text. Every callback then calls the matching super method
 * after the handler has run.
 */
package pl.velvotro.datingpro.modules.services.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.services.handlers.ServicesResponseHandler;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.services.models.ServiceFabric;
import pl.velvotro.datingpro.modules.services.models.UserService;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class ServicesApiClient {
	/**
	 * Created lazily by getInstance; because that method is synchronized, concurrent first calls
	 * still produce a single instance.
	 */
	private static ServicesApiClient instance = null;
	/**
	 * Log tag used for every parse problem that is logged and swallowed.
	 */
	private static final String ERROR_API_GID = "SERVICES_API";

	/**
	 * Endpoint paths passed to ApiClient.post, one per public method.
	 */
	private static final String getServiceMethod = "services/get";
	private static final String getServicesMethod = "services/buy_list";
	private static final String getMyServicesMethod = "services/my";
	private static final String activateServiceMethod = "services/user_service_activate";
	private static final String paymentMethod = "services/form";

	public static synchronized ServicesApiClient getInstance(){
		if(instance == null){
			instance = new ServicesApiClient();
		}
		return instance;
	}

	/**
	 * Get service from server
	 * @param serviceGid
	 * @param handler
	 */
	public void getService(String serviceGid, ServicesResponseHandler handler){
		// Requests a single service by gid; success needs a "data" map, which
		// ServiceFabric.loadService parses.
		RequestParams params = new RequestParams();
		params.put("gid", serviceGid);
		ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler(){
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				// Server errors win over data: every message text goes into one String[] for
				// onFailure, so two errors become an array of two.
				if(!error.isEmpty()){
					ArrayList<String> messages = new ArrayList<String>();
					for(ApiMessage message:error){
						messages.add(message.getText());
					}
					handler.onFailure(messages.toArray(new String[messages.size()]));
					messages.clear();
				}else if(!response.containsKey("data")){
					// A reply with neither errors nor "data" is reported with the generic API
					// error.
					handler.onFailure(Base.getApiError());
				}else{
					Map<String, Object> data = null;
					try{
						// A "data" value that is not a Map throws ClassCastException here; it is
						// logged and data stays null.
						data = (Map<String, Object>) response.get("data");
					}catch(Exception e){
						Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
					}
					// Substituting an empty map makes loadService throw "Invalid service data", so
					// the problem still reaches onFailure.
					if(data==null) data = new LinkedTreeMap<String, Object>();
					try{
						handler.onSuccess(ServiceFabric.loadService(data));
					}catch(Exception e){
						// Any parse exception becomes a one-element failure array holding its
						// message, or the first generic error text if the message is null.
						handler.onFailure(new String[]{e.getMessage()!=null?e.getMessage():Base.getApiError()[0]});
					}
				}
				super.onSuccess(response, error, success);
			}
			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				// Transport-level failure: the server's own messages are not forwarded, only the
				// generic error.
				handler.onFailure(Base.getApiError());
				super.onFailure(response, error, success);
			}
		});
	}

	/**
	 * Get buy services from server
	 * @param handler
	 */
	public void getServices(ServicesResponseHandler handler){
		// Fetches the purchasable services; no parameters are sent and "data" is expected to be a
		// list of service maps.
		RequestParams params = new RequestParams();
		ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler(){
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				if(!error.isEmpty()){
					ArrayList<String> messages = new ArrayList<String>();
					for(ApiMessage message:error){
						messages.add(message.getText());
					}
					handler.onFailure(messages.toArray(new String[messages.size()]));
					messages.clear();
				}else if(!response.containsKey("data")){
					// Unlike getService, a missing "data" counts as success with an empty array.
					handler.onSuccess(new Service[]{});
				}else{
					ArrayList<Object> data = null;
					try{
						data = (ArrayList<Object>) response.get("data");
					}catch(Exception e){
						Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
					}
					if(data==null) data = new ArrayList<Object>();
					try{
						// One malformed element makes loadServices throw, so the whole list is
						// reported as a failure.
						handler.onSuccess(ServiceFabric.loadServices(data));
					}catch(Exception e){
						handler.onFailure(new String[]{e.getMessage()!=null?e.getMessage():Base.getApiError()[0]});
					}
					// data is the same list object held in response, so the response's list is
					// already empty when super.onSuccess runs.
					data.clear();
				}
				super.onSuccess(response, error, success);
			}
			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, error, success);
			}
		});
	}

	/**
	 * Get my services
	 * @param handler
	 */
	public void getMyServices(ServicesResponseHandler handler){
		// Fetches the current user's services; "data" is a map whose values are user service maps
		// and whose keys are ignored.
		RequestParams params = new RequestParams();
		ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler(){
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				if(!error.isEmpty()){
					ArrayList<String> messages = new ArrayList<String>();
					for(ApiMessage message:error){
						messages.add(message.getText());
					}
					handler.onFailure(messages.toArray(new String[messages.size()]));
					messages.clear();
				}else if(!response.containsKey("data")){
					handler.onSuccess(new UserService[]{});
				}else{
					Map<String, Object> data = null;
					try{
						data = (Map<String, Object>) response.get("data");
					}catch(Exception e){
						Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
					}
					if(data==null) data = new LinkedTreeMap<String, Object>();
					// An empty or unusable "data" value yields success with an empty array.
					if(data.isEmpty()){
						handler.onSuccess(new UserService[]{});
					}else{
						ArrayList<UserService> userServiceArrayList = new ArrayList<UserService>();
						// Entries are loaded in the map's iteration order; one that throws (not a
						// map, or an unparsable id) is logged and skipped, so the result can be
						// shorter than data.
						for(Map.Entry<String, Object> item: data.entrySet()){
							try{
								userServiceArrayList.add(new UserService().load((Map<String, Object>)item.getValue()));
							}catch(Exception e){
								Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
							}
						}
						handler.onSuccess(userServiceArrayList.toArray(new UserService[userServiceArrayList.size()]));
						userServiceArrayList.clear();
					}
					data.clear();
				}
				super.onSuccess(response, error, success);
			}
			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, error, success);
			}
		});
	}

	/**
	 * Activate user_service
	 * @param userService
	 * @param handler
	 */
	public void activateService(UserService userService, ServicesResponseHandler handler){
		RequestParams params = new RequestParams();
		// The service is identified by its id and gid, sent under "id_user_service" and "get".
		params.put("id_user_service", userService.getId());
		params.put("get", userService.getGid());
		ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler(){
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				if(!error.isEmpty()){
					ArrayList<String> messages = new ArrayList<String>();
					for(ApiMessage message:error){
						messages.add(message.getText());
					}
					handler.onFailure(messages.toArray(new String[messages.size()]));
					messages.clear();
				}else if(!response.containsKey("messages")){
					// Activation counts as successful only when the reply carries a "messages"
					// key.
					handler.onFailure(Base.getApiError());
				}else{
					ArrayList<String> messages = new ArrayList<String>();
					try{
						// String.valueOf flattens the value into one string, so a list arrives as
						// its toString form, for example "[Activated]".
						messages.add(String.valueOf(response.get("messages")));
					}catch(Exception e){
						Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
					}
					if(messages==null) messages = new ArrayList<String>();
					// On this path the handler receives a one-element String[].
					handler.onSuccess(messages.toArray(new String[messages.size()]));
					messages.clear();
				}
				super.onSuccess(response, error, success);
			}
			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, error, success);
			}
		});
	}

	/**
	 * Buys a service; payment_type is fixed to "account" and the immediate flag is sent as
	 * activate_immediately.
	 */
	public void payment(String serviceGid, boolean immediate, ServicesResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("service_gid", serviceGid);
		params.put("activate_immediately", Boolean.valueOf(immediate));
		params.put("payment_type", "account");
		ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler(){
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				if(!error.isEmpty()){
					ArrayList<String> messages = new ArrayList<String>();
					for(ApiMessage message:error){
						messages.add(message.getText());
					}
					handler.onFailure(messages.toArray(new String[messages.size()]));
					messages.clear();
				}else if(!response.containsKey("data")){
					handler.onFailure(Base.getApiError());
				}else{
					Map<String, Object> data = null;
					try{
						data = (Map<String, Object>) response.get("data");
					}catch(Exception e){
						Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
					}
					if(data==null) data = new LinkedTreeMap<String, Object>();
					// A reply without "price" in its data is treated as a failure, and no balance
					// is written off.
					if(!data.containsKey("price")){
						handler.onFailure(Base.getApiError());
					}else{
						Double price = Double.valueOf(0);
						try{
							// The price is parsed from its text form, so "9.99" gives 9.99; if
							// parsing fails, the error is logged and price stays 0.
							price = Double.parseDouble(String.valueOf(data.get("price")));
						}catch(Exception e){
							Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
						}
						// The local balance is reduced before the handler is notified, and only on
						// this success path.
						AuthUser.getInstance().writeOff(price);
						ArrayList<String> messages = null;
						if(response.containsKey("messages")){
							try{
								// If "messages" is not an ArrayList, the ClassCastException is
								// logged and messages stays null; it then becomes an empty array
								// below.
								messages = (ArrayList<String>) response.get("messages");
							}catch(Exception e){
								Log.e(ERROR_API_GID, e.getMessage()!=null?e.getMessage():Base.getApiError()[0]);
							}
						}
						if(messages==null) messages = new ArrayList<String>();
						handler.onSuccess(messages.toArray(new String[messages.size()]));
						messages.clear();
					}
					data.clear();
				}
				super.onSuccess(response, error, success);
			}
			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, error, success);
			}
		});
	}
}
