/*
 * Base callback for the services client, with empty overloads so callers override only the ones
 * they need; ServicesApiClient invokes onSuccess for a Service, Service[], UserService[] or
 * String[], and onFailure.
 */
package pl.velvotro.datingpro.modules.services.handlers;

import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.services.models.UserService;

public class ServicesResponseHandler {
	public void onSuccess(String[] messages){}
	public void onSuccess(Service[] services){}
	public void onSuccess(UserService[] userServices){}
	public void onSuccess(Service service){}
	public void onSuccess(int i){}
	public void onSuccess(){}
	public void onFailure(String[] messages){}
}
