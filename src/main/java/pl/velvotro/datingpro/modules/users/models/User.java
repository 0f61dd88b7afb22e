/*
 * Holds one user's profile and credit balance, filled from a loosely typed map through load, and
 * notifies java.util.Observable observers when the balance or the icon changes. load applies each
 * known key only when present, converting numbers through their text so that map values like 42.0
 * become ints. When the loaded id matches the signed-in AuthUser, load also writes the map back to
 * Settings. The icon Upload has this object registered as its observer, so update forwards icon
 * changes to this user's own observers. save sends the object through UsersApiClient and relays
 * success or failure to the caller's handler.
 */
package pl.velvotro.datingpro.modules.users.models;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.Upload;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;

public class User extends Observable implements Observer {
    public static final String SECTION_PERSONAL = "personal";
    public static final String SECTION_SUBSCRIPTIONS = "subscriptions";
    public static final String SECTION_VIEW = "view";
    public static final String SECTION_WALL = "wall";

    /**
     * Defaults match what clear restores: zero, empty text or a fresh UserType. birthDate, the
     * coordinates and userLogoUrl start as null.
     */
    private int id = 0;
    private String nickname = "";
    private String email = "";
    private String firstName = "";
    private String surname = "";
    private String name = "";
    private String age = "";
    private int ageMin = 0;
    private int ageMax = 0;
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private String cityName = "";
    private String location = "";
    private UserType userType = new UserType();
    private UserType lookingUserType = new UserType();
    private Date birthDate = null;
    private Boolean iconDelete = false;
    private Boolean isLogo = false;
    private boolean isLogoOnModeration;
    private Boolean you_blocked = false;
    private Boolean isBlocked = false;
    /**
     * Public, starts true, and neither clear nor load touches it.
     */
    public Boolean needSaveUserLogo = true;
    private String onlineStatusCode = "";
    private String onlineStatusName = "";
    private boolean activity = false;
    private boolean highlightInSearch = false;
    private String userLogoUrl;
    /**
     * Static, so one balance is shared by every User and AuthUser instance; setting it on any
     * user, or calling clear, changes what all of them report.
     */
    private static double account = 0;
    private Double latitude;
    private Double longitude;
    public Double getLatitude(){
        return latitude;
    }
    public User setLatitude(Double lat){
        latitude = lat;
        return this;
    }
    public Double getLongitude(){
        return longitude;
    }
    public User setLongitude(Double lon){
        longitude = lon;
        return this;
    }


    public int getId() {
        return this.id;
    }

    public User setId(int userId) {
        this.id = userId;
        return this;
    }

    /**
     * Restores the declared defaults, replacing userType, lookingUserType and icon with new
     * objects. Because account is static, this zeroes the shared balance without notifying
     * observers. isLogo, isLogoOnModeration and needSaveUserLogo keep their values.
     */
    public void clear() {
        this.id = 0;
        this.nickname = "";
        this.email = "";
        this.firstName = "";
        this.surname = "";
        this.name = "";
        this.age = "";
        this.ageMin = 0;
        this.ageMax = 0;
        this.countryCode = "";
        this.regionId = 0;
        this.cityId = 0;
        this.cityName = "";
        this.location = "";
        this.userType = new UserType();
        this.lookingUserType = new UserType();
        this.birthDate = null;
        this.latitude = null;
        this.longitude = null;
        this.onlineStatusCode = "";
        this.onlineStatusName = "";
        this.activity = false;
        this.highlightInSearch = false;
        this.account = 0;
        this.you_blocked = false;
        this.isBlocked =false;
        this.data = null;
        // The new Upload has no observer until setIcon runs, so its changes do not reach update
        // before then.
        this.icon = new Upload();
        this.iconDelete = false;
        this.userLogoUrl = null;
    }

    public boolean getActivity() {
        return this.activity;
    }

    public User setActivity(boolean userActivity) {
        this.activity = userActivity;
        return this;
    }

    public boolean getIsLogo() {
        return this.isLogo;
    }
    public User setIsLogo(boolean isLogo){
        this.isLogo  = isLogo;
        return this;
    }

    public String getUserLogoUrl() {
        return userLogoUrl;
    }

    public User setUserLogoUrl(String userLogoUrl) {
        this.userLogoUrl = userLogoUrl;
        return  this;
    }

    public boolean getIsLogoOnModeration(){
        return this.isLogoOnModeration;
    }

    public User setIsLogoOnModeration(boolean isLogoOnModeration){
        this.isLogoOnModeration = isLogoOnModeration;
        return this;
    }

    public boolean getIconDelete() {
        return this.iconDelete;
    }

    public User setIconDelete(Boolean iconDelete) {
        this.iconDelete = iconDelete;
        return this;
    }

    public User setHighlightInSearch(boolean isHighlight) {
        this.highlightInSearch = isHighlight;
        return this;
    }

    public boolean getHighlightInSearch() {
        return this.highlightInSearch;
    }

    public String getNickname() {
        return this.nickname;
    }

    public User setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public User setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getSurname() {
        return this.surname;
    }

    public User setSurname(String surName) {
        this.surname = surName;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public String getAge() {
        return this.age;
    }

    public User setAge(String age) {
        this.age = age;
        return this;
    }

    public Integer getAgeMin() {
        return this.ageMin;
    }

    public User setAgeMin(int age) {
        this.ageMin = age;
        return this;
    }

    public Integer getAgeMax() {
        return this.ageMax;
    }

    public User setAgeMax(int age) {
        this.ageMax = age;
        return this;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public User setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public Integer getRegionId() {
        return this.regionId;
    }

    public User setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    public Integer getCityId() {
        return this.cityId;
    }

    public User setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }

    public String getCityName() {
        return this.cityName;
    }

    public User setCityName(String cityName) {
        this.cityName = cityName;
        return this;
    }

    public String getLocation() {
        return this.location;
    }

    public String getOnlineStatusCode() {
        return this.onlineStatusCode;
    }

    public User setOnlineStatusCode(String onlineStatusCode) {
        this.onlineStatusCode = onlineStatusCode;
        return this;
    }

    public String getOnlineStatusName() {
        return this.onlineStatusName;
    }

    public User setOnlineStatusName(String onlineStatusName) {
        this.onlineStatusName = onlineStatusName;
        return this;
    }

    public User setLocation(String userLocation) {
        this.location = userLocation;
        return this;
    }

    public String getEmail() {
        return this.email;
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Builds a SimpleDateFormat from format in the default locale, e.g. "1990-05-01" with
     * "yyyy-MM-dd". On a ParseException the error is logged and birthDate becomes null, replacing
     * any earlier date.
     */
    public User setBirthDate(String birthDate, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        Date time = null;
        try {
            time = dateFormat.parse(birthDate);
        } catch (ParseException e) {
            Log.e("User setBirthDate", e.getMessage());
        }
        return setBirthDate(time);
    }

    public Date getBirthDate() {
        return this.birthDate;
    }

    public User setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public UserType getUserType() {
        return this.userType;
    }

    /**
     * The code doubles as the display name, e.g. "male" gives UserType("male", "male").
     */
    public User setUserType(String code) {
        return setUserType(new UserType(code, code));
    }

    public User setUserType(UserType userType) {
        this.userType = userType;
        return this;
    }

    public UserType getLookingFor() {
        return this.lookingUserType;
    }

    /**
     * As with setUserType(String), the code is also used as the name.
     */
    public User setLookingFor(String code) {
        return setLookingFor(new UserType(code, code));
    }

    public User setLookingFor(UserType lookingUserType) {
        this.lookingUserType = lookingUserType;
        return this;
    }

    public User setYouBlocked(Boolean youBlocked){
        Log.d("You blocked!", "You blocked! = " + youBlocked);
        this.you_blocked = youBlocked;
        return this;
    }

    public Boolean getYouBlocked(){
        return this.you_blocked;
    }

    public User setBlocked(Boolean blocked){
        Log.d("Is blocked!", "You blocked! = " + blocked);
        this.isBlocked = blocked;
        return this;
    }

    public Boolean getBlocked(){
        return this.isBlocked;
    }

    /**
     * Uses a handler whose callbacks do nothing, so the outcome is ignored.
     */
    public void save() {
        this.save(new UsersResponseHandler());
    }

    /**
     * Wraps handler in a subclass that forwards only onSuccess() and onFailure(String[]). Any
     * other onSuccess overload the client calls falls to the base no-op. handler must be non-null
     * because it is dereferenced when a callback fires.
     */
    public void save(UsersResponseHandler handler) {
        UsersApiClient.getInstance().save(this, new UsersResponseHandler() {
            public void onSuccess() {
                handler.onSuccess();
            }

            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    /**
     * Holds the map last passed to load or setData, kept by reference; clear sets it to null.
     */
    private Map<String, Object> data = null;
    private Upload icon = new Upload();

    public Upload getIcon() {
        return this.icon;
    }

    /**
     * Stores url under sizeCode and registers this user on the Upload. Observable.addObserver
     * skips an observer already present, so repeated calls register it only once.
     */
    public User setIcon(String sizeCode, String url) {
        this.icon.set(sizeCode, url);
        this.icon.addObserver(this);
        return this;
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public User setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    public double getAccount() {
        return this.account;
    }

    /**
     * Replaces the shared balance and notifies observers. Unlike addAccount and writeOff, it does
     * not write to Settings.
     */
    public User setAccount(double newAccount) {
        Log.d("DATINGDEBUG", "setAccount: " + Double.toString(newAccount));
        this.account = newAccount;
        this.setChanged();
        this.notifyObservers();
        return this;
    }

    /**
     * Adds to the shared balance and notifies observers. The stored user data is updated only when
     * that map already has an "account" key. For example, a balance of 10 after addAccount(5) is
     * 15, stored as 15.0.
     */
    public User addAccount(double amount) {
        this.account += amount;
        Map<String, Object> in_userData = Settings.getInstance().getUserData();
        if (in_userData != null) {
            if (in_userData.containsKey("account")) {
                in_userData.put("account", this.account);
                Settings.getInstance().saveUserData(in_userData);
            }
        }
        this.setChanged();
        this.notifyObservers();
        return this;
    }

    /**
     * Works like addAccount but subtracts, with no balance check, so a balance of 3 after
     * writeOff(5) is -2.
     */
    public User writeOff(double amount) {
        this.account -= amount;
        Map<String, Object> in_userData = Settings.getInstance().getUserData();
        if (in_userData != null) {
            if (in_userData.containsKey("account")) {
                in_userData.put("account", this.account);
                Settings.getInstance().saveUserData(in_userData);
            }
        }
        this.setChanged();
        this.notifyObservers();
        return this;
    }

    /**
     * With stored data present, loads it into this object and returns this. Without it, this is
     * left unchanged and a separate empty User is returned, so callers should not rely on the
     * return value being this.
     */
    public User load() {
        Map<String, Object> value = Settings.getInstance().getUserData();
        if (value != null) {
            return this.load(value);
        }
        return new User();
    }

    /**
     * value must be non-null, and a key that is absent leaves the current value in place. Numeric
     * fields go through String.valueOf and Double.parseDouble before being cut to int, so both 42
     * and 42.0 give 42, while non-numeric text throws NumberFormatException. String.valueOf turns
     * a null entry into the text "null".
     */
    public User load(Map<String, Object> value) {
        if (value.containsKey("id")) {
            this.setId(Double.valueOf(Double.parseDouble(String.valueOf(value.get("id")))).intValue());
        }

        // Without user_type_str, the id is also used as the name.
        if (value.containsKey("user_type")) {
            String user_type_id = String.valueOf(value.get("user_type"));
            if (value.containsKey("user_type_str")) {
                this.setUserType(new UserType(user_type_id, String.valueOf(value.get("user_type_str"))));
            } else {
                this.setUserType(new UserType(user_type_id, user_type_id));
            }
        }

        if (value.containsKey("looking_user_type")) {
            String looking_user_type_id = String.valueOf(value.get("looking_user_type"));
            if (value.containsKey("looking_user_type_str")) {
                this.setLookingFor(new UserType(looking_user_type_id, String.valueOf(value.get("looking_user_type_str"))));
            } else {
                this.setLookingFor(new UserType(looking_user_type_id, looking_user_type_id));
            }
        }

        // Both keys must be present for either flag to change. isLogo is set when either value is
        // non-empty, so an approved or a pending logo counts, and isLogoOnModeration is set
        // whenever the moderation value is non-empty. A null entry becomes "null", which counts as
        // non-empty.
        if (value.containsKey("user_logo_moderation") && value.containsKey("user_logo")){
            String userLogo = String.valueOf(value.get("user_logo"));
            String userLogoMod = String.valueOf(value.get("user_logo_moderation"));

            if (!userLogo.equals("") || !userLogoMod.equals("")) {
                this.setIsLogo(true);
            } else {
                this.setIsLogo(false);
            }
            if (userLogoMod.equals("") && userLogoMod.isEmpty()) {
                this.setIsLogoOnModeration(false);
            } else {
                this.setIsLogoOnModeration(true);
            }
        }

        // These flags are true only when the number truncates to 1: 1.0 or "1" gives true, while 0
        // or 2 gives false.
        if (value.containsKey("activity")) {
            this.setActivity((int)Double.parseDouble(String.valueOf(value.get("activity"))) == 1);
            Log.d("Activity", "Activity value = " + String.valueOf(this.getActivity()));
        }
        if (value.containsKey("is_highlight_in_search")) {
            this.setHighlightInSearch((int)Double.parseDouble(String.valueOf(value.get("is_highlight_in_search"))) == 1);
        }
        // Goes through setAccount, so loading any user with an account key overwrites the shared
        // static balance and notifies this user's observers.
        if (value.containsKey("account")) {
            this.setAccount(Double.parseDouble(String.valueOf(value.get("account"))));
        }
        if (value.containsKey("nickname")) {
            this.setNickname(String.valueOf(value.get("nickname")));
        }
        if (value.containsKey("email")) {
            this.setEmail(String.valueOf(value.get("email")));
        }
        if (value.containsKey("fname")) {
            this.setFirstName(String.valueOf(value.get("fname")));
        }
        if (value.containsKey("sname")) {
            this.setSurname(String.valueOf(value.get("sname")));
        }
        if (value.containsKey("output_name")) {
            this.setName(String.valueOf(value.get("output_name")));
        }
        if (value.containsKey("age")) {
            this.setAge(String.valueOf(value.get("age")));
        }
        if (value.containsKey("age_min")) {
            this.setAgeMin(Double.valueOf(Double.parseDouble(String.valueOf(value.get("age_min")))).intValue());
        }
        if (value.containsKey("age_max")) {
            this.setAgeMax(Double.valueOf(Double.parseDouble(String.valueOf(value.get("age_max")))).intValue());
        }
        if (value.containsKey("location")) {
            this.setLocation(String.valueOf(value.get("location")));
        }
        if (value.containsKey("id_country")) {
            this.setCountryCode(String.valueOf(value.get("id_country")));
        }
        if (value.containsKey("id_region")) {
            this.setRegionId(Double.valueOf(Double.parseDouble(String.valueOf(value.get("id_region")))).intValue());
        }
        if (value.containsKey("id_city")) {
            this.setCityId(Double.valueOf(Double.parseDouble(String.valueOf(value.get("id_city")))).intValue());
        }
        if (value.containsKey("city")) {
            this.setCityName(String.valueOf(value.get("city")));
        }

        if (value.containsKey("online-status-code")) {
            this.setOnlineStatusCode(String.valueOf(value.get("online-status-code")));
        }
        if (value.containsKey("online-status-name")) {
            this.setOnlineStatusName(String.valueOf(value.get("online-status-name")));
        }

        // Unlike the numeric flags, these compare the text exactly with "1.0", which matches a
        // Double 1.0 but not the string "1" or an Integer 1.
        if (value.containsKey("you_in_blacklist")) {
            this.setYouBlocked(String.valueOf(value.get("you_in_blacklist")).equals("1.0"));
        }

        if (value.containsKey("is_blocked")) {
            this.setBlocked(String.valueOf(value.get("is_blocked")).equals("1.0"));
        }

        // media must map to a Map. An approved user_logo wins over user_logo_moderation, and only
        // the approved one sets userLogoUrl. A size missing from thumbs is stored as the text
        // "null", and a logo entry without thumbs leaves the icon unchanged.
        if (value.containsKey("media")) {
            Map<String, Object> thumbnails = null;
            Map<String, Object> infoMedia = (Map)value.get("media");

            if (infoMedia.containsKey("user_logo")) {
                thumbnails = (Map) ((Map)infoMedia.get("user_logo")).get("thumbs");
                String userLogoUrl = (String)((Map)infoMedia.get("user_logo")).get("file_url");
                this.setUserLogoUrl(userLogoUrl);
            } else if (infoMedia.containsKey("user_logo_moderation")){
                thumbnails = (Map)((Map)infoMedia.get("user_logo_moderation")).get("thumbs");
            }

            if (thumbnails != null) {
                this.setIcon("small", String.valueOf(thumbnails.get("small")));
                this.setIcon("middle", String.valueOf(thumbnails.get("middle")));
                this.setIcon("big", String.valueOf(thumbnails.get("big")));
                this.setIcon("great", String.valueOf(thumbnails.get("great")));
                this.setIcon("grand", String.valueOf(thumbnails.get("grand")));
            }
        }

        // Runs after media, so these sizes overwrite any taken from media.
        if (value.containsKey("thumbs")) {
            Map<String, Object> thumbnails = (Map)value.get("thumbs");
            this.setIcon("small", String.valueOf(thumbnails.get("small")));
            this.setIcon("middle", String.valueOf(thumbnails.get("middle")));
            this.setIcon("big", String.valueOf(thumbnails.get("big")));
            this.setIcon("great", String.valueOf(thumbnails.get("great")));
            this.setIcon("grand", String.valueOf(thumbnails.get("grand")));
        }

        // On first use, getInstance builds and loads the signed-in user. When the ids match,
        // including both being 0 because neither map had an id, this map becomes the stored user
        // data.
        if (AuthUser.getInstance().getId() == this.getId()) {
            Settings.getInstance().saveUserData(value);
        }

        // Set after the write-back, so getData returns the same map that was loaded.
        this.setData(value);
        return this;
    }

    /**
     * Called by the icon Upload after setIcon registered this user. It passes the change on to
     * this user's own observers and ignores the arguments.
     */
    public void update(Observable upload, Object arguments) {
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
