/*
 * Configures the app at startup: it sets API and sign-in settings from string resources, starts
 * BackendService, fills lookup tables that map menu ids to translation keys, and runs the API
 * init. A successful init queues two requests with BackendManager. AccountRequest keeps the cached
 * balance current. IndicatorsRequest turns server counts into menu badges, toasts, a launcher icon
 * badge and analytics events. The navigation drawer is built once with buildMainMenu, which gives
 * every item a hidden badge view. refreshMainMenu then re-reads MainMenu's indicators into those
 * views, and the two selection methods turn menu ids into activity launches.
 */
package pl.velvotro.datingpro.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import pl.velvotro.api.ApiClient;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.DefaultObservable;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.MainMenu;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.Slider;
import pl.velvotro.backend.BackendService;
import pl.velvotro.backend.models.ARequest;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.application.api.MobileApiClient;
import pl.velvotro.datingpro.modules.media.models.MediaSlider;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

/**
 * Base keeps the shared instance; getInstance below only casts it to this type.
 */
public class ApplicationDating extends Base {

    public ApplicationDating() {}

    /**
     * These static counters hold the last count that raised a toast, so a toast fires only when a
     * count grows. A count of zero resets its counter. Example: messages reported as 2, then 3,
     * then 3 give two toasts; 2, then 0, then 2 also give two.
     */
    public static int newFriendsCountForNotify = 0;
    public static int newMessagesCountForNotify = 0;
    public static int newChatsCountForNotify = 0;
    public static int newKissesCountForNotify = 0;
    public static int newGiftsCountForNotify = 0;
    public static int newGuestsCountForNotify = 0;
    public static int newFilesCountForNotify = 0;
    /**
     * getDependencies returns this array itself, not a copy, so a caller that writes to it changes
     * it for every later caller.
     */
    protected String dependencies[] = new String[] {"countries", "friendlist", "im", "like_me", "media", "packages",
												                    "payments", "services", "spam", "users", "users_connections",
                                                    "users_payments", "kisses", "virtual_gifts", "my_guests", "videochat", "blacklist"};
	
	/**
	 * Keys are the literal titles passed to addSubMenu in buildMainMenu, so renaming a group there
	 * also needs a change here.
	 */
	private HashMap<String, String> groupMenuOptions = new HashMap<String, String>();
	/**
	 * Each value does two jobs: it is the translation key for the item title and the key passed to
	 * MainMenu.getIndicator. The values for messages, friends, kisses, gifts, guests, uploads and
	 * videochats match the keys IndicatorsRequest writes, and that match is how badges reach the
	 * right item.
	 */
	private HashMap<Integer, String> mainMenuOptions = new HashMap<Integer, String>();
	private HashMap<Integer, String> settingsMenuOptions = new HashMap<Integer, String>();

	
	
	@Override
	public void onCreate() {
		// Base's own setup runs before anything here reads resources or uses the shared instance.
		super.onCreate();
		
		// The API context is set before init() creates its MobileApiClient.
		ApiClient.context = this.getApplicationContext();
		
		setApiUrl(getString(R.string.api_url));
        setFacebookAppId(getString(R.string.facebook_app_id));
        setGoogleAppId(getString(R.string.google_client_id));
        setApplicationName(getString(R.string.application_name));

        // The service is started before init() adds any request to BackendManager.
        startService(new Intent(this, BackendService.class));
		
		// All three maps are filled before any menu is built. A missing entry only means the
		// inflated title is kept and no badge is shown.
		groupMenuOptions.put("Activities", "menu_group_activities");
        groupMenuOptions.put("Account", "menu_group_account");

        mainMenuOptions.put(R.id.nav_home, "find_people");
        mainMenuOptions.put(R.id.nav_search, "search");
        mainMenuOptions.put(R.id.nav_like_me, "menu_like_me");
        mainMenuOptions.put(R.id.nav_kisses, "kisses");
        mainMenuOptions.put(R.id.nav_virtual_gifts, "virtual_gifts");
        mainMenuOptions.put(R.id.nav_profile, "page_my_profile");
        mainMenuOptions.put(R.id.nav_messages, "im");
        mainMenuOptions.put(R.id.nav_friends, "friends");
        mainMenuOptions.put(R.id.nav_account, "page_account");
        mainMenuOptions.put(R.id.nav_services, "services");
        mainMenuOptions.put(R.id.nav_settings, "settings");
        mainMenuOptions.put(R.id.nav_nearest_users, "title_nearest_users");
        mainMenuOptions.put(R.id.nav_my_guests, "my_guests");
        mainMenuOptions.put(R.id.nav_uploads, "uploads");
        mainMenuOptions.put(R.id.nav_videochats, "videochats");
        mainMenuOptions.put(R.id.nav_blacklist, "blacklist");
        mainMenuOptions.put(R.id.nav_tickets, "tickets");

        settingsMenuOptions.put(R.id.action_change_email, "btn_change_email");
        settingsMenuOptions.put(R.id.action_change_password, "btn_change_password");
        settingsMenuOptions.put(R.id.action_select_language, "btn_change_lang");
        settingsMenuOptions.put(R.id.action_logout, "btn_logout");

		// Uses the no-op handler, so nothing waits on this first init.
		init();

        // get(...) further down relies on the trackers being set up here.
        AnalyticsTrackers.initialize(this.getApplicationContext());
	}
	
	public static ApplicationDating getInstance() {
        return (ApplicationDating)mInstance;
    }

	@Override
    public String[] getDependencies() {
        return this.dependencies;
    }
	
	/**
	 * The anonymous handler overrides only the no-argument onSuccess, so on success startup does
	 * nothing further.
	 */
	public void init() {
		init(new MobileResponseHandler() {
			@Override
			public void onSuccess() {}
		});
	}
	
	/**
	 * On success it queues both requests, drops user state if no one is logged in, and only then
	 * calls the caller's handler, so the caller sees the cleaned state.
	 */
	public void init(final MobileResponseHandler handler) {
		MobileApiClient apiClient = new MobileApiClient();
		apiClient.init(new MobileResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				// Both requests are queued on every successful init, before the login check.
				BackendManager.addRequest(new IndicatorsRequest());
				BackendManager.addRequest(new AccountRequest());
				
				// For a logged-out user the backend is stopped and the cached user and stored user
				// data are cleared before the handler runs.
				if (!Settings.isUserLogin()) {
					BackendManager.getInstance().stop();
					AuthUser.getInstance().clear();
					Settings.getInstance().clearUserData();
				}
				
				handler.onSuccess();
            }

			// A failed init reaches the caller's handler too, which stops its spinner or moves on.
			@Override
			public void onFailure(String[] errors) {
				handler.onFailure(errors);
			}
		});
	}
	
	/**
	 * Maps a drawer id to an activity, either one of the app's own screens or one inside a module.
	 * An id with no branch does nothing.
	 */
	public void onNavigationItemSelected(MenuItem item, Activity activity) {
		int id = item.getItemId();

        if (id == R.id.nav_home) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else if (id == R.id.nav_search) {
        	Base.getInstance().startModuleActivity("users", "SearchActivity");
        } else if (id == R.id.nav_nearest_users) {
            Base.getInstance().startModuleActivity("users", "NearestUsersActivity");
        } else if (id == R.id.nav_like_me) {
        	Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
        } else if (id == R.id.nav_kisses) {
            Base.getInstance().startModuleActivity("kisses", "KissesActivity");
        } else if (id == R.id.nav_my_guests) {
            Base.getInstance().startModuleActivity("my_guests", "MyGuestsActivity");
        } else if (id == R.id.nav_uploads) {
            Base.getInstance().startModuleActivity("users", "UploadsActivity");
        } else if (id == R.id.nav_virtual_gifts) {
        	Base.getInstance().startModuleActivity("virtual_gifts", "VirtualGiftsActivity");
        } else if (id == R.id.nav_profile) {
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
        } else if (id == R.id.nav_messages) {
        	Base.getInstance().startModuleActivity("im", "ImActivity");
        } else if (id == R.id.nav_videochats) {
            Base.getInstance().startModuleActivity("videochat", "VideoChatsListActivity");
        } else if (id == R.id.nav_friends) {
        	Base.getInstance().startModuleActivity("friendlist", "FriendsActivity");
        } else if (id == R.id.nav_tickets) {
            Base.getInstance().startModuleActivity("users", "TicketsActivity");
        } else if (id == R.id.nav_account) {
            Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
        } else if (id == R.id.nav_services) {
            Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
        } else if (id == R.id.nav_blacklist) {
            Base.getInstance().startModuleActivity("blacklist", "BlacklistActivity");
        } else if (id == R.id.nav_settings) {
            // Settings is the only destination that clears History before it starts.
            History.getInstance().clear();
            Base.getInstance().startApplicationActivity("SettingsActivity");
        }
	}
	
	public void buildMainMenu(Menu menu, MenuInflater menuInflater) {
		// The menu is cleared first, so calling this again rebuilds it and does not append
		// duplicate items.
		menu.clear();
		SubMenu communicateMenu;
    	SubMenu accountMenu;
    	// Only some items depend on the active module list. Nearest users, guests, blacklist,
    	// kisses, gifts, videochat, uploads, tickets and settings are inflated no matter what it
    	// holds.
    	List<String> modules = Arrays.asList(Base.getActiveModules());
    	
    	menuInflater.inflate(R.menu.main_menu_home, menu);

		if (modules.contains("friendlist")) {
			menuInflater.inflate(R.menu.main_menu_friends, menu);
		}

        menuInflater.inflate(R.menu.nearest_users, menu);
        menuInflater.inflate(R.menu.main_menu_my_guests, menu);
        menuInflater.inflate(R.menu.main_menu_blacklist, menu);
		
		// This literal title is the key looked up in groupMenuOptions for translation.
		communicateMenu = menu.addSubMenu("Activities");
        if (modules.contains("like_me")) {
        	menuInflater.inflate(R.menu.main_menu_like_me, communicateMenu);
        }
        menuInflater.inflate(R.menu.main_menu_kisses, communicateMenu);
        menuInflater.inflate(R.menu.main_menu_virtual_gifts, communicateMenu);
        if (modules.contains("im")) {
        	menuInflater.inflate(R.menu.main_menu_messages, communicateMenu);
        }
        menuInflater.inflate(R.menu.main_menu_videochat, communicateMenu);
        menuInflater.inflate(R.menu.main_menu_uploads, communicateMenu);
		
		accountMenu = menu.addSubMenu("Account");
        menuInflater.inflate(R.menu.main_menu_tickets, accountMenu);
        if (modules.contains("users_payments")) {
        	menuInflater.inflate(R.menu.main_menu_account, accountMenu);
        }
		if (modules.contains("services")) {
			menuInflater.inflate(R.menu.main_menu_services, accountMenu);
		}
		menuInflater.inflate(R.menu.main_menu_settings, accountMenu);

        // One LayoutParams object, centred vertically, is shared by every badge TextView created
        // in this build.
        Context context = Base.getInstance().getApplicationContext();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// Group holders are passed to buildMenuItems as well, so every item, headers included,
		// gets an action view. refreshMainMenuItem casts that view for each item it visits.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			buildMenuItems(menuItem, context, layoutParams);
			buildMainSubmenu(menuItem, context, layoutParams);
		}
		
		// Runs a refresh straight away, so current titles and badges show without waiting for the
		// next indicators response.
		refreshMainMenu(menu);
	}
	
	/**
	 * Walks submenus at any depth. A group title is translated only while it still equals a
	 * groupMenuOptions key; once translated it no longer matches, so later passes leave it alone.
	 */
	public void buildMainSubmenu(MenuItem item, Context context, RelativeLayout.LayoutParams layoutParams) {
		SubMenu subMenu = item.getSubMenu();
		if (null != subMenu) {
			String title = item.getTitle().toString();
			if (this.groupMenuOptions.containsKey(title)) {
				item.setTitle(LanguagePages.getInstance().get(this.groupMenuOptions.get(title), title));
			}
			for (int i = 0; i < subMenu.size(); i++) {
				MenuItem menuItem = subMenu.getItem(i);
				buildMenuItems(menuItem, context, layoutParams);
				buildMainSubmenu(menuItem, context, layoutParams);
			}
		}
	}
	
	/**
	 * Each item becomes checkable and gets a RelativeLayout action view with exactly one child, a
	 * TextView badge. refreshMainMenuItem reads the badge back by child index 0, so that layout
	 * must stay as it is.
	 */
	private void buildMenuItems(MenuItem item, Context context, RelativeLayout.LayoutParams layoutParams) {
		item.setTitle(getMainMenuTitle(item));
		item.setCheckable(true);
		
		RelativeLayout layout = new RelativeLayout(this);
		TextView textView = new TextView(context);
		textView.setLayoutParams(layoutParams);
		textView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(8, 8, 8, 8);
		// INVISIBLE, not GONE, so the badge keeps its place and the row does not shift when a
		// count appears.
		textView.setVisibility(View.INVISIBLE);

        layout.addView(textView);
		MenuItemCompat.setActionView(item, layout);
	}
	
	/**
	 * Needs a menu built by buildMainMenu, because every item visited is expected to carry the
	 * badge layout.
	 */
	public void refreshMainMenu(Menu menu) {
		MainMenu mainMenu = MainMenu.getInstance();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);

			refreshMainMenuItem(mainMenu, menuItem);
			refreshMainSubmenu(menuItem, mainMenu);
		}
	}
	
	public void refreshMainSubmenu(MenuItem item, MainMenu mainMenu) {
		SubMenu subMenu = item.getSubMenu();
		if (null != subMenu) {
			String title = item.getTitle().toString();
			if (this.groupMenuOptions.containsKey(title)) {
				item.setTitle(LanguagePages.getInstance().get(this.groupMenuOptions.get(title), title));
			}
			for (int i = 0; i < subMenu.size(); i++) {
				MenuItem menuItem = subMenu.getItem(i);

				refreshMainMenuItem(mainMenu, menuItem);
				refreshMainSubmenu(menuItem, mainMenu);
			}
		}
	}
	
	/**
	 * Recomputes the title, then casts the action view. An item that never passed through
	 * buildMenuItems has no such view and would fail on the getChildAt call.
	 */
	public void refreshMainMenuItem(MainMenu mainMenu, MenuItem item) {
		item.setTitle(getMainMenuTitle(item));

        Integer id = item.getItemId();
		RelativeLayout layout = (RelativeLayout) MenuItemCompat.getActionView(item);
		TextView textView = (TextView) layout.getChildAt(0);

		if (this.mainMenuOptions.containsKey(id)) {
			// An empty indicator string hides the badge and any other text shows it. Example:
			// after indicators {"im":"4"}, the Messages item shows "4".
			String indicator = mainMenu.getIndicator(this.mainMenuOptions.get(id));
			textView.setText(indicator);

			if (!indicator.isEmpty()) {
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
		} else {
			textView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Settings items only get translated titles; they carry no badge views.
	 */
	public void refreshSettingsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setTitle(getSettingsMenuTitle(menuItem));
		}
	}
	
	/**
	 * Returns false for an id it does not handle, so the calling activity can fall back to its own
	 * handling.
	 */
	public boolean onOptionsItemSelected(int id) {
		boolean isSuccess = true;
		
		if (id == android.R.id.home) {
        	Base.getInstance().startApplicationActivity("MainActivity");
        } else if (id == R.id.action_change_email) {
        	Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
        } else if (id == R.id.action_change_password) {
        	Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
        } else if (id == R.id.action_select_language) {
        	Base.getInstance().startApplicationActivity("LanguageActivity");
        } else if (id == R.id.action_logout) {
        	Base.getInstance().startModuleActivity("users", "LogoutActivity");
        } else {
        	isSuccess = false;
        }

        return isSuccess;
	}
		
	/**
	 * The inflated title serves as the default passed to LanguagePages and is also returned as-is
	 * when the id has no mapping.
	 */
	private String getMainMenuTitle(MenuItem item) {
		Integer id = item.getItemId();
		return this.mainMenuOptions.containsKey(id)
				? LanguagePages.getInstance().get(this.mainMenuOptions.get(id), item.getTitle().toString()) 
				: item.getTitle().toString();
	}
	
	private String getSettingsMenuTitle(MenuItem item) {
		Integer id = item.getItemId();
		return this.settingsMenuOptions.containsKey(id)
				? LanguagePages.getInstance().get(this.settingsMenuOptions.get(id), item.getTitle().toString()) 
				: item.getTitle().toString();
	}
	
	@Override
	public Slider getMediaSlider(int userId, String userName, ViewStub viewStub) {
		// The layout has to be set before inflate(). The stub replaces itself in its parent when
		// inflated, so each stub can serve one call only.
		viewStub.setLayoutResource(R.layout.content_slider);
		return new MediaSlider(userId, userName, viewStub.inflate());
	}
	
	/**
	 * Depends on AnalyticsTrackers.initialize having run in onCreate.
	 */
	public Tracker get(AnalyticsTrackers.Target trackerId) {
        return AnalyticsTrackers.getInstance().get(trackerId);
    }

	@Override
    public String getApplicationPackageName() {
        return getPackageName();
    }
	//Request
	//Account
	public class AccountRequest extends ARequest {
		

		/**
		 * Reads getAccount.account from the response and parses it as a Double. It logs an
		 * analytics event for the direction of change, then updates AuthUser and the stored user
		 * data. Example: cached 10.0 and new 7.5 give a "Write off funds" event.
		 */
		@Override
		public void handler(Map<String, Object> response) {
			// A missing key or a value that cannot be parsed lands in the outer catch, which only
			// logs and leaves the cached balance unchanged.
			try {
				String accountString = ((Map<String, Object>) response.get("getAccount"))
						.get("account").toString();
				Double account = Double.parseDouble(accountString);

				if (AuthUser.getInstance().getAccount() > account){
					// Analytics failures are caught on their own, so the balance update below
					// still runs.
					try {
						// analytics
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Event")
								.setAction("Write off funds from account")
								.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				} else if (AuthUser.getInstance().getAccount() < account){
					try {
						// analytics
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Event")
								.setAction("Added funds on account")
								.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}

				// Both the in-memory balance and the stored user data are written only when the
				// value differs.
				if (AuthUser.getInstance().getAccount() != account) {
					AuthUser.getInstance().setAccount(account);

					Map<String, Object> userData = Settings.getInstance().getUserData();
					// The stored balance is replaced only if the saved data already has an
					// "account" entry; otherwise nothing is saved.
					if (userData != null && userData.containsKey("account")) {
						userData.remove("account");
						userData.put("account", account);

						Settings.getInstance().saveUserData(userData);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public String getName() {
			// A fixed name for this request: "user".
			return "user";
		}

		@Override
		public Map<String,Object> getData() {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("module", "users");
			data.put("model", "users_model");
			data.put("method", "get_account");
			data.put("user", new String[] {"get_account"});
			return data;
		}
	}
	
	//Indicators
	public class IndicatorsRequest extends ARequest {
		
		/**
		 * Each count is read as String.valueOf, then parsed as a Double, then truncated to int.
		 * Nothing here catches a parse error, so a missing or non-numeric key throws out of the
		 * handler, skipping later counts and the menu update.
		 */
		@Override
		@SuppressWarnings(value = {"unchecked"})
		public void handler(final Map<String, Object> response) {
			HashMap<String, String> indicators = new HashMap<String, String>();
			int newMessages;
			int newFriends;
			int newChats;
			int newKisses;
			int newGifts;
			int newGuests;
			int newFiles;
			MainMenu mainMenu = MainMenu.getInstance();
			LanguagePages languagePages = LanguagePages.getInstance();

            // Example: a value of 3 or "3.0" both become 3, while a missing key becomes the string
            // "null" and fails to parse.
            newMessages = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newMessages")))).intValue();

			
			// Messages also set the launcher icon badge. Its counter moves only when the count
			// rises, so a drop from 5 to 3 leaves it at 5 and a later 4 brings no toast.
			if (newMessages > 0) {
				
				indicators.put("im", String.valueOf(newMessages));
				ShortcutBadger.applyCount(getApplicationContext(), newMessages);
				if (newMessages > newMessagesCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_messages", getString(R.string.new_messages)));
					newMessagesCountForNotify = newMessages;
					try {
						// analytics
                        BaseActivity.mTracker
								.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("New message")
										.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
			} else {
				// With no new messages, the icon badge is removed and the next message will toast
				// again.
				newMessagesCountForNotify = 0;
				ShortcutBadger.removeCount(getApplicationContext());
			}

            newFriends = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newFriends")))).intValue();
			
			if (newFriends > 0) {
				indicators.put("friends", String.valueOf(newFriends));
				if (newFriends > newFriendsCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_friends", getString(R.string.new_friends)));
					newFriendsCountForNotify = newFriends;
					try {
						// analytics
                        BaseActivity.mTracker
								.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("New friend")
										.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
			} else {
				newFriendsCountForNotify = 0;
			}

            // Chats differ from the other counts. The badge appears only for a positive count, but
            // the counter follows every change and a toast comes only on an increase.
            newChats = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newChats")))).intValue();
			
			if (newChats > 0) {
				indicators.put("videochats", String.valueOf(newChats));
			}
            // Example: going from 2 to 1 chats gives no toast; the counter becomes 1 and observers
            // are still told of the change.
            if (newChats != newChatsCountForNotify) {
                if (newChats > newChatsCountForNotify) {
                    Notifications.getInstance().toast(languagePages.get("new_chats", getString(R.string.new_chats)));
                    try {
                        // analytics
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New videochat")
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                newChatsCountForNotify = newChats;
                // Chats are the only count that notify DefaultObservable.
                DefaultObservable.getInstance().setChanges();
            }

            newKisses = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newKisses")))).intValue();
			
			if (newKisses > 0) {
				indicators.put("kisses", String.valueOf(newKisses));
				if (newKisses > newKissesCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_kisses", getString(R.string.new_kisses)));
					newKissesCountForNotify = newKisses;
					try {
						// analytics
                        BaseActivity.mTracker
								.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("New kiss")
										.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
			} else {
				newKissesCountForNotify = 0;
			}

            newGifts = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newGifts")))).intValue();
			
			if (newGifts > 0) {
				indicators.put("virtual_gifts", String.valueOf(newGifts));
				if (newGifts > newGiftsCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_gifts", getString(R.string.new_gifts)));
					newGiftsCountForNotify = newGifts;
					try {
						// analytics
                        BaseActivity.mTracker
								.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("New virtual gift")
										.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
			} else {
				newGiftsCountForNotify = 0;
			}

            // For guests and files the counter is set after the toast check on every positive
            // count. A drop from 5 to 3 followed by 4 therefore brings a toast here, unlike for
            // messages.
            newGuests = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newGuests")))).intValue();
			
			
			if (newGuests > 0) {
				indicators.put("my_guests", String.valueOf(newGuests));
				if (newGuests > newGuestsCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_guests", getString(R.string.new_guests)));
					try {
						// analytics
                        BaseActivity.mTracker
								.send(new HitBuilders.EventBuilder()
										.setCategory("Event")
										.setAction("New guest")
										.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
				newGuestsCountForNotify = newGuests;
			} else {
				newGuestsCountForNotify = 0;
			}

            newFiles = Double.valueOf(Double.parseDouble(String.valueOf(response.get("newFiles")))).intValue();
			if (newFiles > 0) {
				indicators.put("uploads", String.valueOf(newFiles));
				if (newFiles > newFilesCountForNotify) {
					Notifications.getInstance().toast(languagePages.get("new_files", getString(R.string.new_files)));
					try {
						// analytics
                        BaseActivity.mTracker	.send(new HitBuilders.EventBuilder()
								.setCategory("Event")
								.setAction("New file received")
								.build());
					}
					catch (Exception e) {
						 e.printStackTrace();
					} 
				}
				newFilesCountForNotify = newFiles;
			} else {
				newFilesCountForNotify = 0;
			}
			// An empty map clears every badge through clearIndicators rather than passing an empty
			// set.
			if (indicators.size() > 0) {
				mainMenu.setIndicators(indicators);
			} else {
				mainMenu.clearIndicators();
			}
		}

		@Override
		public String getName() {
			// A fixed name for this request: "indicators".
			return "indicators";
		}

		@Override
		public Map<String,Object> getData() {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("module", "mobile");
			data.put("model", "mobile_model");
			data.put("method", "get_indicators");
			// The counts are requested under snake_case names, but handler reads the reply under
			// camelCase keys such as "newMessages".
			data.put("indicators", new String[] {"new_messages", "new_friends", "new_kisses", "new_gifts", "new_guests", "new_files", "new_chats"});
			return data;
		}
	}
	
}
