/*
 * Holds a count that observers watch: setCount stores it, marks the object changed and notifies
 * them, and the constructor ignores its view.
 */
package pl.velvotro.application.models;

import android.view.View;

import java.util.Observable;

abstract public class Slider extends Observable {
    private int count = 0;

    public Slider(View view) {

    }

    public int getCount() {
        return count;
    }

    public Slider setCount(int count) {
        this.count = count;
        setChanged();
        notifyObservers();
        return this;
    }
}
