/*
 * Wraps the server's user endpoints for the app. Each public method builds a RequestParams set and
 * posts it through the shared ApiClient singleton; login instead asks that client for a token. The
 * response map is then turned into calls on a UsersResponseHandler. Every callback keeps the same
 * order: a non-empty server error list becomes onFailure with the error texts, otherwise the
 * expected keys are read with casts guarded by try/catch that log and fall back to empty values,
 * and finally the base handler's onSuccess or onFailure runs. The class holds no state beyond its
 * lazily created instance.
 */
package pl.velvotro.datingpro.modules.users.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.fieldeditor.FieldFabric;
import pl.velvotro.application.fieldeditor.Section;
import pl.velvotro.application.models.Language;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.User;
import pl.velvotro.datingpro.modules.users.models.UserType;

public class UsersApiClient
{
	/**
	 * Endpoint paths passed to ApiClient.post. saveMethod serves both save and saveSection, and
	 * settingsMethod serves both changeEmail and changePassword, which differ only in the fields
	 * they send.
	 */
	private static final String viewMethod = "users/view",
								getMapMethod = "users/getMap",
								saveMethod = "users/save",
								registerMethod = "users/registration",
								logoutMethod = "users/logout",
								settingsMethod = "users/settings",
								confirmMethod = "users/confirm",
								profileMethod = "users/profile",
								searchMethod = "users/search",
								availableUserActivateInSearchMethod = "users/available_user_activate_in_search",
								activateUserActivateInSearchMethod = "users/activate_user_activate_in_search";
	
	/**
	 * Log tag for every parsing failure caught in the response callbacks. When an exception has no
	 * message, the first entry of Base.getApiError() is logged instead, so some text is still
	 * written.
	 */
	private static final String ERROR_API_GID = "USERS_API";
	
	/**
	 * Paging used by the shorter getUsers overloads: page 1 with 12 users per page, sent as the
	 * page and items_on_page parameters.
	 */
	private static final int pageDefault = 1,
							perPageDefault = 12;
	
	/**
	 * Instance of UsersApiClient
	 */
	private static UsersApiClient instance;
	
	/**
	 * Get instance of UsersApiClient
	 */
	public static synchronized UsersApiClient getInstance()
	{
		// The method is synchronized, so the null check and the creation happen as one step and
		// concurrent first calls share one instance.
		if(instance == null) instance = new UsersApiClient();
		
		return instance;
	}
	
	/**
	 * Get user data by user id
	 */
	public void getUser(int id, final ApiResponseHandler handler)
	{
		// This overload posts to the getMap endpoint with the key user_id and hands the caller's
		// ApiResponseHandler straight to ApiClient, so the raw response arrives with no parsing or
		// error translation.
		RequestParams params = new RequestParams();
		params.put("user_id", id);
		ApiClient.getInstance().post(getMapMethod, params, handler);
	}
	
	/**
	 * Get user data by user id
	 */
	public void getUser(int id, final UsersResponseHandler handler)
	{
		// Unlike the other overload, this one asks the view endpoint with the key id and parses
		// the response into a User and its profile sections before calling the handler.
		RequestParams params = new RequestParams();
		params.put("id", id);
		ApiClient.getInstance().post(viewMethod, params, new ApiResponseHandler()
	        	{
	        		@Override
	        		public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			// Server-reported errors take priority: even when data is present, only
	        			// their texts reach the caller, in the server's order, and nothing is
	        			// parsed. The list is cleared after toArray has copied the texts, so the
	        			// array given to the handler is unaffected.
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else
	        			{
	        				if(data.containsKey("data"))
	        				{
	        					Map<String, Object> responseData = null;
	        					
	        					try
	        					{
	        						// The cast checks only that the value is a Map. A value of
	        						// another type throws ClassCastException, which is logged and
	        						// leaves responseData null; the next step then substitutes an
	        						// empty map so the later key checks fail without throwing.
	        						responseData = (Map<String, Object>) data.get("data");
	        					} catch(Exception exception)
	        					{
	        						Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        					}
	        					
	        					if(responseData == null) responseData = new LinkedTreeMap<String, Object>();
	        					
	        					// A missing user entry, including the empty fallback map, is
	        					// reported as onFailure with an empty array rather than the
	        					// generic API error, so the caller gets no message text.
	        					if(responseData.containsKey("user"))
	        					{
	        						User user = new User();
	        						
	        						try
	        						{
	        							// If load throws part-way, the User keeps whatever it had
	        							// set before the exception; the id check below decides
	        							// whether it is still used.
	        							user.load((Map<String, Object>) responseData.get("user"));
	        						} catch(Exception exception)
	        						{
	        							Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        						}
	        						
	        						// A user whose loaded id is 0 counts as not found and gives
	        						// onFailure with an empty array, so it never reaches
	        						// onSuccess.
	        						if(user.getId() != 0)
	        						{
	        							Map<String, Map<String, Object>> sectionsMap = null;
	        							
	        							try
	        							{
	        								// Sections are optional: a missing or wrongly typed
	        								// sections value yields an empty map, so the user is
	        								// still delivered, with zero sections.
	        								sectionsMap = (Map<String, Map<String, Object>>) responseData.get("sections");
	        							} catch(Exception exception)
	        							{
	        								Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        							}
	        							
	        							if(sectionsMap == null) sectionsMap = new LinkedTreeMap<String, Map<String, Object>>();
	        							
	        							ArrayList<Section> sections = new ArrayList<Section>();
	        							
	        							Iterator<Map.Entry<String, Map<String, Object>>> iterator = sectionsMap.entrySet().iterator();
	        						
	        							while(iterator.hasNext())
	        							{
	        								Map.Entry<String, Map<String, Object>> section = iterator.next();
	        								
	        								// Each section is loaded on its own, so one malformed
	        								// section is logged and skipped while the rest are
	        								// kept. Keys are ignored and the array follows the
	        								// map's iteration order.
	        								try
	        								{
	        									sections.add(new Section().load(section.getValue()));
	        								} catch(Exception exception)
	        								{
	        									Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        								}
	        							}
	        							
	        							// Clearing changes the map held inside the response, so
	        							// super.onSuccess later sees it empty. The sections list
	        							// was already filled, so it keeps its entries.
	        							sectionsMap.clear();
	        							
	        							// Both onSuccess overloads fire, the user-only form first,
	        							// so a handler may override either one.
	        							handler.onSuccess(user);
	        							handler.onSuccess(user, sections.toArray(new Section[sections.size()]));
	        							
	        							sections.clear();
	        						} else handler.onFailure(new String[0]);
	        					} else handler.onFailure(new String[0]);
	        					
	        					// When responseData came from the response, it is the same object
	        					// stored under data's data key, so clearing it empties that entry
	        					// before super.onSuccess receives data.
	        					responseData.clear();
	        				} else handler.onFailure(Base.getApiError());
	        			}
	        			
	        			// super.onSuccess runs after the caller's handler on every branch, so base
	        			// handling sees the response only after it was consumed here.
	        			super.onSuccess(data, errors, messages);
	        		}
	        		
	        		@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			// A transport-level failure discards any server messages and reports the
	        			// generic Base.getApiError() array.
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
			});
	}
	
	/**
	 * Get users. Returns array of users data
	 */
	public void getUsers(final UsersResponseHandler handler)
	{
		// Shortest form: no filters, the first page and 12 users per page.
		getUsers(new HashMap<String, String>(), pageDefault, perPageDefault, handler);
	}
	
	/**
	 * Get required page. Returns array of users data
	 */
	public void getUsers(int page, final UsersResponseHandler handler)
	{
		// Keeps no filters and the default page size while letting the caller choose the page.
		getUsers(new HashMap<String, String>(), page, perPageDefault, handler);
	}
	
	/**
	 * Get required page. Returns array of users data
	 */
	public void getUsers(HashMap<String, String> filters, int page, final UsersResponseHandler handler)
	{
		getUsers(filters, page, perPageDefault, handler);
	}
	
	/**
	 * Get required page. Returns array of users data
	 */
	public void getUsers(HashMap<String, String> filters, int page, int perPage, final UsersResponseHandler handler)
	{
		// Filters are added as string parameters first; page and items_on_page are added after
		// them.
		RequestParams params = new RequestParams();
		
		Iterator<Map.Entry<String, String>> iterator = filters.entrySet().iterator();
		
		while(iterator.hasNext())
		{
			Map.Entry<String, String> filter = iterator.next();
			
			params.put(filter.getKey(), filter.getValue());
		}
		
		params.put("page", page);
		params.put("items_on_page", perPage);
		
		ApiClient.getInstance().post(searchMethod, params, new ApiResponseHandler()
	        	{
	        		@Override
	        		public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else
	        			{
	        				if(data.containsKey("data"))
	        				{
	        					Map<String, Object> responseData = null;
	        					
	        					try
	        					{
	        						responseData = (Map<String, Object>) data.get("data");
	        					} catch(Exception exception)
	        					{
	        						Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        					}
	        					
	        					// A data entry that is null or not a Map becomes an empty map.
	        					// That leads to total 0 and an empty successful result rather than
	        					// onFailure.
	        					if(responseData == null) responseData = new LinkedTreeMap<String, Object>();
	        					
	        					int total = 0;
	        					
	        					try
	        					{
	        						// total_rows is read through String.valueOf and
	        						// Float.parseFloat, so both text and numeric values work: a
	        						// value parsed as 37.0 becomes "37.0", then 37.0f, then 37. A
	        						// missing page_data makes the chained get throw, which is
	        						// logged and leaves total at 0.
	        						total = (int)Float.parseFloat(String.valueOf(((Map<String, Object>) responseData.get("page_data")).get("total_rows")));
	        					} catch(Exception exception)
	        					{
	        						Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        					}
	        					
	        					// A zero total short-circuits: the handler gets empty arrays and
	        					// total 0 without the users list being read, even if the response
	        					// carried one.
	        					if(total == 0)
	        					{
	        						handler.onSuccess(new User[0]);
        							handler.onSuccess(new User[0], 0);
	        					} else
	        					{
	        						ArrayList<Map<String, Object>> usersMap = null;
	        						
		        					try
		        					{
		        						// The cast checks only that the value is an ArrayList. A
		        						// missing list becomes empty, so a non-zero total can
		        						// still arrive with no users.
		        						usersMap = (ArrayList<Map<String, Object>>) responseData.get("users");
		        					} catch(Exception exception)
		        					{
		        						Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        					}
		        				
		        					if(usersMap == null) usersMap = new ArrayList<Map<String, Object>>();
		        					
		        					ArrayList<User> users = new ArrayList<User>();
		        					
		        					for(Map<String, Object> userData : usersMap)
		        					{
		        						User user = new User();
		        						
		        						// A user whose load throws is logged and left out, so the
		        						// array may be shorter than both the page size and the
		        						// users list.
		        						try
		        						{
		        							users.add(user.load(userData));
		        						} catch(Exception exception)
		        						{
		        							Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        						}
		        					}
		        					
		        					usersMap.clear();
		        					
		        					// Each overload receives its own array from a separate toArray
		        					// call. The second also gets total, the server's row count
		        					// rather than this page's size: a total of 37 with 12 per page
		        					// reports 37 on every page.
		        					handler.onSuccess(users.toArray(new User[users.size()]));
		        					handler.onSuccess(users.toArray(new User[users.size()]), total);
		        					
		        					users.clear();
	        					}
	        					
	        					responseData.clear();
	        				} else handler.onFailure(Base.getApiError());
	        			}
	        			
	        			super.onSuccess(data, errors, messages);
	        		}
	        		
	        		@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
			});
	}
	
	/**
	 * Save user data
	 */
	public void save(User user, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		// save always targets the personal section; saveSection posts to the same endpoint with
		// any section name.
		params.put("section", "personal");
		int id = user.getId();
		// Each value is sent only when set. An id of 0 or less, a null or empty nickname or
		// country code, and ages, region or city of 0 or less are left out of the request. fname
		// and sname are sent whenever they are non-null, even if empty.
		if(id > 0) params.put("id", id);
		
		UserType lookingFor = user.getLookingFor();
		// looking_user_type takes the type's code, not the object, and a type with an empty code
		// is skipped.
		if(lookingFor != null && !lookingFor.getCode().isEmpty()) params.put("looking_user_type", lookingFor.getCode());
		
		String nickname = user.getNickname();
		if(nickname != null && !nickname.isEmpty()) params.put("nickname", nickname);
		
		String fname = user.getFirstName();
		if(fname != null) params.put("fname", fname);
		
		String sname = user.getSurname();
		if(sname != null) params.put("sname", sname);
		
		int ageMin = user.getAgeMin();
		if(ageMin > 0) params.put("age_min", ageMin);
		
		int ageMax = user.getAgeMax();
		if(ageMax > 0) params.put("age_max", ageMax);
		
		String countryCode = user.getCountryCode();
		if(countryCode != null && !countryCode.isEmpty()) params.put("id_country", countryCode);
		
		int regionId = user.getRegionId();
		if(regionId > 0) params.put("id_region", regionId);
		
		int cityId = user.getCityId();
		if(cityId > 0) params.put("id_city", cityId);
		
		// iconDelete is a Boolean unboxed in the condition. When it is true, only the delete flag
		// is sent and no icon file.
		Boolean iconDelete = user.getIconDelete();
		if(iconDelete) params.put("user_icon_delete", "1");
		
		Bitmap icon = user.getIcon().getImage();
		// The icon is uploaded as PNG bytes named image.png only when an image exists, deletion is
		// not requested and needSaveUserLogo is set; otherwise no image is sent.
		if(icon != null && !iconDelete && user.needSaveUserLogo) params.put("user_icon", Base.asByteArray(icon, Bitmap.CompressFormat.PNG), "image.png", "image/png");
		
		ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler()
				{
					@Override
					public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			// The save response body is not read. Success is simply the absence of
	        			// server errors, reported through the no-argument onSuccess.
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else handler.onSuccess();
	        			
	        			super.onSuccess(data, errors, messages);
					}
					
					@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
				});
	}
	
	/**
	 * Register user. Return string which represent action code and array of messages (details)
	 */
	public void register(HashMap<String, String> userData, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		// Every entry of userData is sent as given, and repassword is then set from the password
		// entry so the confirmation field carries the same value.
		Iterator<Map.Entry<String, String>> iterator = userData.entrySet().iterator();
		
		while(iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			
			params.put(entry.getKey(), entry.getValue());
		}
		
		params.put("repassword", userData.get("password"));
		
		ApiClient.getInstance().post(registerMethod, params, new ApiResponseHandler()
					{
						@Override
						public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
						{
							if(!errors.isEmpty())
		        			{
		        				ArrayList<String> details = new ArrayList<String>();
		        				
		        				for(ApiMessage error : errors) details.add(error.getText());
		        				
		        				handler.onFailure(details.toArray(new String[details.size()]));
		        				details.clear();
		        			} else
							{
								// A response without a code entry is treated as a failure even
								// when there are no errors.
								if(data.containsKey("code"))
								{
									String code = "";
									
		        					try
		        					{
		        						// A code of another type is logged and leaves code as the
		        						// empty string, which is still passed to onSuccess.
		        						code = (String) data.get("code");
		        					} catch(Exception exception)
		        					{
		        						Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        					}
		        					
		        					ArrayList<String> detail = (ArrayList<String>) data.get("messages");
		        					
		        					// A missing messages list becomes empty, so the handler gets
		        					// an empty array rather than null alongside the code.
		        					if(detail == null) detail = new ArrayList<String>();
		        					
		        					handler.onSuccess(code, detail.toArray(new String[detail.size()]));
		        					
		        					detail.clear();
		        				} else handler.onFailure(Base.getApiError());
							}
							
							super.onSuccess(data, errors, messages);
						}
		        		
		        		@Override
	        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
		        		{
		        			handler.onFailure(Base.getApiError());
		        			
		        			super.onFailure(data, errors, messages);
		        		}
					});
	}
	
	/**
	 * Login user in system
	 */
	public void login(String email, String password, final UsersResponseHandler handler)
	{
		// Login does not post to a users endpoint: ApiClient.requestToken takes the credentials
		// directly, and success is only the absence of server errors.
		ApiClient.getInstance().requestToken(email, password, new ApiResponseHandler()
											{
											@Override
											public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
											{
												if(!errors.isEmpty())
												{
													ArrayList<String> details = new ArrayList<String>();
													
													for(ApiMessage error : errors) details.add(error.getText());
													
													handler.onFailure(details.toArray(new String[details.size()]));
													details.clear();
												} else handler.onSuccess();
												
												super.onSuccess(data, errors, messages);
											}
											
											@Override
											public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
											{
												handler.onFailure(Base.getApiError());
												
												super.onFailure(data, errors, messages);
											}
										});
	}
	
	/**
	 * Logout user from system
	 */
	public void logout(final UsersResponseHandler handler)
	{
		// Logout sends an empty parameter set.
		ApiClient.getInstance().post(logoutMethod, new RequestParams(), new ApiResponseHandler()
										{
										@Override
										public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
										{
											if(!errors.isEmpty())
											{
												ArrayList<String> details = new ArrayList<String>();
												
												for(ApiMessage error : errors) details.add(error.getText());
												
												handler.onFailure(details.toArray(new String[details.size()]));
												details.clear();
											} else
											{
												// ApiClient.resetLogins runs only when the server
												// reports no errors, and before the handler's
												// onSuccess; a logout that fails leaves it uncalled.
												ApiClient.resetLogins();
												handler.onSuccess();
											}
											
											super.onSuccess(data, errors, messages);
										}
										
										@Override
										public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
										{
											handler.onFailure(Base.getApiError());
											
											super.onFailure(data, errors, messages);
										}
									});
	}
	
	/**
	 * Change email of user
	 */
	public void changeEmail(String email, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// changeEmail and changePassword share the settings endpoint. contact_save here and
		// password_save there are the flags that set the two requests apart.
		params.put("email", email);
		params.put("contact_save", true);
		ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler()
						{
							@Override
							public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
							{
								if(!errors.isEmpty())
		        				{
		        					ArrayList<String> details = new ArrayList<String>();
		        				
		        					for(ApiMessage error : errors) details.add(error.getText());
		        				
		        					handler.onFailure(details.toArray(new String[details.size()]));
		        					details.clear();
		        				} else
								{
									// Success requires a messages key. An empty list still counts
									// as success and gives onSuccess an empty array, while a
									// missing key gives the generic error.
									if(data.containsKey("messages"))
									{
										ArrayList<String> details = null;
		        					
		        						try
		        						{
		        							details = (ArrayList<String>) data.get("messages");
		        						} catch(Exception exception)
		        						{
		        							Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        						}
		        						
		        						if(details == null) details = new ArrayList<String>();
		        						
		        						handler.onSuccess(details.toArray(new String[details.size()]));
		        						details.clear();
									} else handler.onFailure(Base.getApiError());
								}
								
								super.onSuccess(data, errors, messages);
							}
							
							@Override
	        				public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        				{
	        					handler.onFailure(Base.getApiError());
	        				
	        					super.onFailure(data, errors, messages);
	        				}
						});
	}
	
	/**
	 * Change password of user
	 */
	public void changePassword(String password, String repassword, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		params.put("password", password);
		// Both password values are sent as given; no equality check is made on the client before
		// sending.
		params.put("repassword", repassword);
		params.put("password_save", true);
		ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler()
						{
							@Override
							public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
							{
								if(!errors.isEmpty())
		        				{
		        					ArrayList<String> details = new ArrayList<String>();
		        				
		        					for(ApiMessage error : errors) details.add(error.getText());
		        				
		        					handler.onFailure(details.toArray(new String[details.size()]));
		        					details.clear();
		        				} else
								{
									if(data.containsKey("messages"))
									{
										ArrayList<String> details = null;
		        					
		        						try
		        						{
		        							details = (ArrayList<String>) data.get("messages");
		        						} catch(Exception exception)
		        						{
		        							Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        						}
		        						
		        						if(details == null) details = new ArrayList<String>();
		        						
		        						handler.onSuccess(details.toArray(new String[details.size()]));
		        						details.clear();
									} else handler.onFailure(Base.getApiError());
								}
								
								super.onSuccess(data, errors, messages);
							}
							
							@Override
	        				public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        				{
	        					handler.onFailure(Base.getApiError());
	        				
	        					super.onFailure(data, errors, messages);
	        				}
						});
	}
	
	/**
	 * Confirm actions by code
	 */
	public void confirm(String code, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// confirm sends only the code. The response is handled like the settings calls, with the
		// messages list as the success payload.
		params.put("code", code);
		ApiClient.getInstance().post(confirmMethod, params, new ApiResponseHandler()
						{
							@Override
							public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
							{
								if(!errors.isEmpty())
		        				{
		        					ArrayList<String> details = new ArrayList<String>();
		        				
		        					for(ApiMessage error : errors) details.add(error.getText());
		        				
		        					handler.onFailure(details.toArray(new String[details.size()]));
		        				} else
								{
									if(data.containsKey("messages"))
									{
										ArrayList<String> details = null;
		        					
		        						try
		        						{
		        							details = (ArrayList<String>) data.get("messages");
		        						} catch(Exception exception)
		        						{
		        							Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
		        						}
		        						
		        						if(details == null) details = new ArrayList<String>();
		        						
		        						handler.onSuccess(details.toArray(new String[details.size()]));
		        						details.clear();
									} else handler.onFailure(Base.getApiError());
								}
								
								super.onSuccess(data, errors, messages);
							}
							
							@Override
	        				public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        				{
	        					handler.onFailure(Base.getApiError());
	        				
	        					super.onFailure(data, errors, messages);
	        				}
						});
	}
	
	/**
	 * Get user section
	 */
	public void getSection(String section, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// The user id is read from Settings through String.valueOf and Double.parseDouble, so a
		// stored 15.0 or "15" both give 15. This runs before the request, so a missing id throws
		// NumberFormatException to the caller.
		params.put("id", (int) Double.parseDouble(String.valueOf(Settings.getInstance().getUserData().get("id"))));
		params.put("section", section);
		// The language id is cast to String before parsing, so it must be stored as text: "2"
		// gives 2, and a numeric value would throw ClassCastException here, in the caller.
		params.put("lang_id", (int) Double.parseDouble((String) Language.getInstance().get().get("id")));
		ApiClient.getInstance().post(profileMethod, params, new ApiResponseHandler()
						{
							@Override
							public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
							{
								if(!errors.isEmpty())
		        				{
		        					ArrayList<String> details = new ArrayList<String>();
		        				
		        					for(ApiMessage error : errors) details.add(error.getText());
		        				
		        					handler.onFailure(details.toArray(new String[details.size()]));
		        					details.clear();
		        				} else
								{
									if(data.containsKey("data"))
	        						{
	        							Map<String, Object> dataMap = null;
	        							
	        							try
	        							{
	        								// fields_data sits inside data. A missing data or
	        								// fields_data entry leads to onFailure with the
	        								// generic error, while a wrongly typed fields_data
	        								// gives an empty field array through onSuccess.
	        								dataMap = (Map<String, Object>) data.get("data");
	        							} catch(Exception exception)
	        							{
	        								Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        							}
	        							
	        							if(dataMap == null) dataMap = new LinkedTreeMap<String, Object>();
	        							
	        							if(dataMap.containsKey("fields_data"))
	        							{
	        								Map<String, Map<String, Object>> sectionFields = null;
	        								
	        								try
	        								{
	        									sectionFields = (Map<String, Map<String, Object>>) dataMap.get("fields_data");
	        								} catch(Exception exception)
	        								{
	        									Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        								}
	        								
	        								if(sectionFields == null) sectionFields = new LinkedTreeMap<String, Map<String, Object>>();
	        								
	        								ArrayList<BaseField> fields = new ArrayList<BaseField>();
	        								
	        								Iterator<Map.Entry<String, Map<String, Object>>> iterator = sectionFields.entrySet().iterator();
	        								
	        								while(iterator.hasNext())
	        								{
	        									Map.Entry<String, Map<String, Object>> sectionField = iterator.next();
	        									
	        									try
	        									{
	        										// FieldFabric.loadField builds each field from its
	        										// map. A field that throws is logged and dropped, so
	        										// the array can be shorter than fields_data; it
	        										// follows the map's iteration order.
	        										fields.add(FieldFabric.loadField(sectionField.getValue()));
	        									} catch(Exception exception)
	        									{
	        										Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        									}
	        								}
	        								
	        								sectionFields.clear();
	        								
	        								handler.onSuccess(fields.toArray(new BaseField[fields.size()]));
	        								fields.clear();
	        							} else handler.onFailure(Base.getApiError());
	        							
	        							dataMap.clear();
	        						} else handler.onFailure(Base.getApiError());
								}
								
								super.onSuccess(data, errors, messages);
							}
							
							@Override
	        				public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        				{
	        					handler.onFailure(Base.getApiError());
	        				
	        					super.onFailure(data, errors, messages);
	        				}
						});
	}
	
	/**
	 * Save user section
	 */
	public void saveSection(int id, String section, BaseField[] fields, final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		params.put("section", section);
		if(id > 0) params.put("id", id);
		
		// Each field adds one parameter, keyed by getField() with getCodeValue() as its value.
		// fields must not be null, and an empty array sends only section and, if positive, id.
		for(BaseField field : fields) params.put(field.getField(), field.getCodeValue());
		
		ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler()
				{
					@Override
					public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			// As in save, only the error list decides success; the response body is
	        			// ignored.
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else handler.onSuccess();
	        			
	        			super.onSuccess(data, errors, messages);
					}
					
					@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
				});
	}
	
	/**
	 * Returns is it possible user activates his availability in search
	 */
	public void availableUserActivateInSearch(final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		// The request carries no parameters.
		ApiClient.getInstance().post(availableUserActivateInSearchMethod, params, new ApiResponseHandler()
				{
					@Override
					public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else
						{
	        				Map<String, Object> dataMap = null;
	        				
	        				try
	        				{
	        					// There is no containsKey check on data here. A missing or wrongly
	        					// typed data value ends as an empty map, and so as onFailure with
	        					// the generic error.
	        					dataMap = (Map<String, Object>) data.get("data");
	        				} catch(Exception exception)
	        				{
	        					Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        				}
	        				
	        				if(dataMap == null) dataMap = new LinkedTreeMap<String, Object>();
	        				
	        				if(dataMap.containsKey("content_buy_block") && dataMap.containsKey("available"))
	        				{
	        					// content_buy_block counts as true only when its text is "true"
	        					// ignoring case, so a numeric 1 parses as false. available is read
	        					// through a double, so 1 and 1.0 both count, while 0 or 2 do not.
	        					// The result is true only when available is 1 and
	        					// content_buy_block is not true: available 1.0 with
	        					// content_buy_block false gives true, and with content_buy_block
	        					// true gives false.
	        					boolean isUserActiveInSearch = Boolean.parseBoolean(String.valueOf(dataMap.get("content_buy_block"))),
	        							isAvailable = ((int) Double.parseDouble(String.valueOf(dataMap.get("available"))) == 1),
	        							available = isAvailable && !isUserActiveInSearch;
	        					
	        					handler.onSuccess(available);
	        				} else handler.onFailure(Base.getApiError());
						}
	        			
	        			super.onSuccess(data, errors, messages);
					}
					
					@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
				});
	}
	
	/**
	 * Activate availability of user in search
	 */
	public void activateUserActivateInSearch(final UsersResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		// The activation request also carries no parameters. Its response is read exactly like
		// availableUserActivateInSearch, so the handler receives the same availability boolean
		// after activation rather than a separate confirmation.
		ApiClient.getInstance().post(activateUserActivateInSearchMethod, params, new ApiResponseHandler()
				{
					@Override
					public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
					{
	        			if(!errors.isEmpty())
	        			{
	        				ArrayList<String> details = new ArrayList<String>();
	        				
	        				for(ApiMessage error : errors) details.add(error.getText());
	        				
	        				handler.onFailure(details.toArray(new String[details.size()]));
	        				details.clear();
	        			} else
						{
	        				Map<String, Object> dataMap = null;
	        				
	        				try
	        				{
	        					dataMap = (Map<String, Object>) data.get("data");
	        				} catch(Exception exception)
	        				{
	        					Log.e(ERROR_API_GID, exception.getMessage() != null ? exception.getMessage() : Base.getApiError()[0]);
	        				}
	        				
	        				if(dataMap == null) dataMap = new LinkedTreeMap<String, Object>();
	        				
	        				if(dataMap.containsKey("content_buy_block") && dataMap.containsKey("available"))
	        				{
	        					// Same rule as the availability check: true only when available is
	        					// 1 and content_buy_block does not read as true.
	        					boolean isUserActiveInSearch = Boolean.parseBoolean(String.valueOf(dataMap.get("content_buy_block"))),
	        							isAvailable = ((int) Double.parseDouble(String.valueOf(dataMap.get("available"))) == 1),
	        							available = isAvailable && !isUserActiveInSearch;
	        					
	        					handler.onSuccess(available);
	        				} else handler.onFailure(Base.getApiError());
						}
	        			
	        			super.onSuccess(data, errors, messages);
					}
					
					@Override
        			public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
	        		{
	        			handler.onFailure(Base.getApiError());
	        			
	        			super.onFailure(data, errors, messages);
	        		}
				});
	}
}
