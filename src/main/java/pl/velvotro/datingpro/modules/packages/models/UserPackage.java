/*
 * Model of a package the user owns, filled in place by load from one entry of the my-packages
 * reply. Every key is optional, and the setters chain.
 */
package pl.velvotro.datingpro.modules.packages.models;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import pl.velvotro.datingpro.modules.services.models.UserService;

public class UserPackage {
    private int id;
    private String gid;
    private Date dateExpired;
    private String name;
    private boolean active;
    private float price;
    private UserService[] userServices;
    /**
     * Pattern year-month-day hour:minute:second, used only to parse "till_date"; each instance has
     * its own formatter.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserPackage setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserPackage setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public UserPackage setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserPackage setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserPackage setActive(boolean active) {
        this.active = active;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public UserPackage setPrice(float price) {
        this.price = price;
        return this;
    }

    public UserService[] getUserServices() {
        return userServices;
    }

    public UserPackage setUserServices(UserService[] userServices) {
        this.userServices = userServices;
        return this;
    }

    public UserPackage load(Map<String, Object> data) throws Exception{
        // Parsed through a double and truncated, so "12" and "12.0" both give 12.
        if (data.containsKey("id")) setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
        // An unparsable date is reported to FirebaseCrash and leaves dateExpired null, while
        // loading continues.
        if (data.containsKey("till_date")) try { setDateExpired(dateFormat.parse(String.valueOf(data.get("till_date")))); } catch (Exception e) {FirebaseCrash.report(e);}
        // Boolean.parseBoolean is true only for the text "true" in any case, so 1 or "1" gives
        // false.
        if (data.containsKey("is_active")) setActive(Boolean.parseBoolean(String.valueOf(data.get("is_active"))));
        if (data.containsKey("package_info")) {
            // A missing or unparsable price in the nested map throws out of load, and
            // getMyPackages then logs and skips this package.
            Map<String, Object> packageInfo = (Map<String, Object>) data.get("package_info");
            setGid(String.valueOf(packageInfo.get("gid")));
            setName(String.valueOf(packageInfo.get("name")));
            setPrice(Float.parseFloat(String.valueOf(packageInfo.get("price"))));
        }
        if (data.containsKey("user_services")) {
            Map<String, Object> servicesData = (Map<String, Object>) data.get("user_services");
            ArrayList<UserService> userServices = new ArrayList<>();
            // Service map keys are ignored; a service that fails to load is logged, reported and
            // left out.
            for (Map.Entry<String, Object> serviceEntry: servicesData.entrySet()) {
                try {
                    userServices.add(new UserService().load((Map<String, Object>) serviceEntry.getValue()));
                } catch (Exception e) {
                    Log.e("DATINGAPI", String.valueOf(e.getMessage()));
                    FirebaseCrash.report(e);
                }
            }
            // Set only when "user_services" is present; otherwise userServices stays null.
            setUserServices(userServices.toArray(new UserService[]{}));
        }
        return this;
    }
}
