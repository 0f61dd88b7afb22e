/*
 * Holds one shared Observable for the app; setChanges marks it changed and notifies every
 * registered observer in one call.
 */
package pl.velvotro.application.models;

import java.util.Observable;

public class DefaultObservable extends Observable {

    private static DefaultObservable instance;

    public static synchronized DefaultObservable getInstance() {
        if (instance == null) {
            instance = new DefaultObservable();
        }
        return instance;
    }

    public void setChanges() {
        setChanged();
        notifyObservers();
    }

}
