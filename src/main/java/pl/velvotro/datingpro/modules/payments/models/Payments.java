/*
 * Holds payment-module state. This covers error and success flag constants with their message-key
 * maps, the currency list with a lazily chosen default, and the available payment system GUIDs. It
 * also keeps a per-GUID cache of payment system objects, which initSystem creates by reflection
 * and reuses on later calls. Stripe.validateCard returns these error flags.
 */
package pl.velvotro.datingpro.modules.payments.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.datingpro.modules.payments.models.system.Stripe;
import pl.velvotro.datingpro.modules.payments.models.system.iSystem;

public class Payments {
    /**
     * Each error flag is a distinct power of two, from 2 for ERROR up to 2048 for
     * ERROR_PUBLISH_WORD. Math.pow is exact for these values before the int cast.
     */
    public static int ERROR = ((int) Math.pow(2, 1));
    public static int ERROR_AMOUNT_EMPTY = ((int) Math.pow(2, 2));
    public static int ERROR_AMOUNT_ZERO = ((int) Math.pow(2, 3));
    public static int ERROR_CARD_NUMBER_SHORT = ((int) Math.pow(2, 4));
    public static int ERROR_CARD_NUMBER = ((int) Math.pow(2, 5));
    public static int ERROR_CVC = ((int) Math.pow(2, 6));
    public static int ERROR_MONTH = ((int) Math.pow(2, 7));
    public static int ERROR_YEAR = ((int) Math.pow(2, 8));
    public static int ERROR_EXPIRY_DATE = ((int) Math.pow(2, 9));
    public static int ERROR_CARD = ((int) Math.pow(2, 10));
    public static int ERROR_PUBLISH_WORD = ((int) Math.pow(2, 11));
    /**
     * Maps each error flag to its message key; it is filled once by the static block, so a new
     * flag needs a matching put there.
     */
    public static HashMap<Integer, String> error = new HashMap<Integer, String>();

    /**
     * Shares the value 2 with ERROR; the two are told apart only by which map, error or success,
     * they are looked up in.
     */
    public static int SUCCESS_PAYMENT = ((int) Math.pow(2, 1));
    public static HashMap<Integer, String> success = new HashMap<Integer, String>();

    private Currency[] currencies;
    private Currency currency;
    private ArrayList<String> systemGUIDs;
    private Map<String, iSystem> systemObjects = new HashMap<String, iSystem>();


    /** INIT ERRORS */
    static {
        error.put(ERROR, "payments_error");
        error.put(ERROR_AMOUNT_EMPTY, "payments_error_amount_empty");
        error.put(ERROR_AMOUNT_ZERO, "payments_error_amount_zero");
        error.put(ERROR_CARD_NUMBER_SHORT, "payments_error_card_number_short");
        error.put(ERROR_CARD_NUMBER, "payments_error_card_number");
        error.put(ERROR_CVC, "payments_error_cvc");
        error.put(ERROR_MONTH, "payments_error_month");
        error.put(ERROR_YEAR, "payments_error_year");
        error.put(ERROR_EXPIRY_DATE, "payments_error_expiry_date");
        error.put(ERROR_CARD, "payments_error_card");
        error.put(ERROR_PUBLISH_WORD, "payments_error_publish_word");

        success.put(SUCCESS_PAYMENT, "payments_success_payment");
    }

    /**
     * Picks the default currency on the first call and caches it. The loop does not stop early, so
     * when several currencies are flagged default the last wins. When none is flagged, null is
     * returned and the search repeats next call.
     */
    public Currency getCurrency() {
        if (currency == null) {
            for (Currency cur : currencies) {
                if (cur.isDefault()) currency = cur;
            }
        }
        return currency;
    }
    public Currency[] getCurrencies() {
        return this.currencies;
    }

    /**
     * Rebuilds the GUID list whenever it is null or empty; countSystems yields just ["stripe"].
     */
    public ArrayList<String> getSystems() {
        if (this.systemGUIDs == null || this.systemGUIDs.size() == 0) {
            this.systemGUIDs = this.countSystems();
        }
        return this.systemGUIDs;
    }
    private ArrayList<String> countSystems() {
        ArrayList<String> ret = new ArrayList<String>(Arrays.asList(Stripe.GUID));

        return ret;
    }

    public void addMoney() {

    }

    /**
     * Returns the cached system for GUID, creating it on first request. If the class cannot be
     * found, instantiated or accessed, the error is logged, nothing is cached and null is
     * returned.
     */
    public iSystem initSystem(String GUID) {
        iSystem ret = null;
        try {
            if (!this.systemObjects.containsKey(GUID)) {
                // Only the first letter is capitalized to form the class name, so "stripe" becomes
                // "Stripe"; an empty or null GUID throws here.
                String name = GUID.substring(0,1).toUpperCase() + GUID.substring(1);
                Class<?> sysClass = Class.forName("com.pilotgroup.pgpayments.models.system."+name);
                // The loaded class needs a no-argument constructor and must extend iSystem, or the
                // cast throws an exception that is not caught.
                iSystem obj = (iSystem) sysClass.newInstance();
                this.systemObjects.put(GUID, obj);
            }
            ret = this.systemObjects.get(GUID);
        } catch (ClassNotFoundException e) {
            Log.e("Payments1", e.getMessage());
        } catch (InstantiationException e) {
            Log.e("Payments2", e.getMessage());
        } catch (IllegalAccessException e){
            Log.e("Payments3", e.getMessage());
        }

        return ret;
    }

}
