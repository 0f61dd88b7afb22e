/*
 * Holds per-item counter values for the main menu, keyed by gid and stored as integer strings, and
 * keeps their sum in count. Each mutator changes the map only when a value actually differs, then
 * recomputes count and notifies observers, so observers run only on real changes.
 */
package pl.velvotro.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MainMenu extends Observable {

    private static MainMenu instance;

    private HashMap<String, String> indicators = new HashMap<>();
    private int count;

    public static synchronized MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Rebuilds the sum from scratch each time; e.g. {"a":"2","b":"3"} gives 5, and a non-numeric
     * value makes parseInt throw.
     */
    private void recalcCount() {
        count = 0;

        for (Map.Entry<String, String> item : indicators.entrySet()) {
            count += Integer.parseInt(item.getValue());
        }
    }

    public String getIndicator(String gid) {
        // An unknown gid yields an empty string, not null.
        return (indicators.containsKey(gid)) ? indicators.get(gid) : "";
    }

    public void setIndicator(String gid, String value) {
        if (!indicators.containsKey(gid) || !indicators.get(gid).equals(value)) {
            indicators.put(gid, value);

            recalcCount();

            setChanged();
            notifyObservers();
        }
    }

    public void setIndicators(HashMap<String, String> indicators) {
        if (isChanged(indicators)) {
            // The caller's map itself becomes the stored map.
            this.indicators = indicators;

            recalcCount();

            setChanged();
            notifyObservers();
        }
    }

    public void clearIndicator(String gid) {
        if (indicators.containsKey(gid)) {
            indicators.remove(gid);

            recalcCount();

            setChanged();
            notifyObservers();
        }
    }

    public void clearIndicators() {
        if (indicators.size() != 0) {
            indicators.clear();

            recalcCount();

            setChanged();
            notifyObservers();
        }
    }

    public int getCount() {
        return count;
    }

    private boolean isChanged(HashMap<String, String> indicators) {
        // Equal sizes plus every incoming gid present with an equal value means the maps match;
        // any size difference counts as a change.
        if (this.indicators.size() == indicators.size()) {
            String gid;

            for (Map.Entry<String, String> entry : indicators.entrySet()) {
                gid = entry.getKey();
                if (
                        !this.indicators.containsKey(gid) ||
                                !this.indicators.get(gid).equals(entry.getValue())
                        ) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

}
