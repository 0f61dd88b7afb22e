/*
 * Shows Android status-bar notifications and toasts, each tagged with a type string and an
 * increasing id. The last shown id is remembered per type, and a new one is shown only when its id
 * is greater. The method returns the id now remembered for that type, so repeated or stale ids are
 * dropped. The static show helpers go through the shared instance and, for error codes, look up
 * the text in LanguagePages first.
 */
package pl.velvotro.application.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashMap;

import pl.velvotro.application.Base;

public class Notifications {

    private static Notifications instance;

    /**
     * Last shown id per type, kept separately for pushes and toasts; an unknown type counts as id
     * 0.
     */
    private HashMap<String, Integer> lastPushIds = new HashMap<>();
    private HashMap<String, Integer> lastToastIds = new HashMap<>();

    private NotificationManager manager;

    private static final String DEFAULT_TYPE = "default";

    public static synchronized Notifications getInstance() {
        if (instance == null) {
            instance = new Notifications();
        }

        return instance;
    }

    private Notifications() {
        // The NotificationManager is looked up once from the application context when the instance
        // is first created.
        manager = (NotificationManager) Base.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void show(String text) {
        Notifications.getInstance().toast(text);
    }

    public static void show(String text, Position position) {
        Notifications.getInstance().toast(text, position);
    }

    public static void show(int errorCode, HashMap<Integer, String> errors) {
        if (errors.containsKey(errorCode)) {
            // The map yields a text key, not the text itself; showLang turns it into the displayed
            // string.
            showLang(errors.get(errorCode));
        } else {
            Log.e(Notifications.class.getName(), "Wrong show code (" + String.valueOf(errorCode) + ")");
        }
    }

    public static void showLang(String gid) {
        // LanguagePages.get(key) falls back to the key itself, so a missing translation shows the
        // gid rather than nothing.
        String text = LanguagePages.getInstance().get(gid);

        if (text.isEmpty()) {
            Log.e(Notifications.class.getName(), "Wrong lang (" + gid + ")");
        }

        Notifications.getInstance().toast(text);
    }

    public int push(String message, String type, int newId) {
        int oldId = getOldId(lastPushIds, type);

        // Example: after id 4 was pushed for type "chat", push(msg, "chat", 4) shows nothing and
        // returns 4, while id 5 is shown and returns 5.
        if (oldId < newId) {
            Intent notificationIntent = new Intent();
            Context context = Base.getInstance().getApplicationContext();
            Notification notification = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 7, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker(message)
                    .setContentText(message)
                    .setContentTitle(Base.getInstance().getApplicationName())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // NotificationManager keys notifications by id, so a push of another type with the
            // same id replaces this one in the status bar.
            manager.notify(newId, notification);

            oldId = newId;

            lastPushIds.put(type, newId);
        }

        return oldId;
    }

    public int toast(String message) {
        return toast(message, Notifications.DEFAULT_TYPE);
    }

    public int toast(String message, Notifications.Position position) {
        return toast(message, Notifications.DEFAULT_TYPE, position);
    }

    public int toast(String message, String type) {
        // getLastId gives the remembered id plus one (1 for a new type), so toasts without an
        // explicit id always pass the oldId < newId check.
        return toast(message, type, getLastId(lastToastIds, type), Position.DEFAULT);
    }

    public int toast(String message, String type, Notifications.Position position) {
        return toast(message, type, getLastId(lastToastIds, type), position);
    }

    public int toast(String message, String type, int newId) {
        return toast(message, type, newId, Position.DEFAULT);
    }

    public int toast(String message, String type, int newId, Notifications.Position position) {
        int oldId = getOldId(lastToastIds, type);

        if (oldId < newId) {
            Toast toast = Toast.makeText(Base.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG);

            if (position.equals(Position.CENTER)) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }

            toast.show();

            oldId = newId;

            lastToastIds.put(type, newId);
        }

        return oldId;
    }

    private int getLastId(HashMap<String, Integer> list, String type) {
        int lastId;
        if (list.containsKey(type)) {
            lastId = list.get(type) + 1;
        } else {
            lastId = 1;
        }
        return lastId;
    }

    private int getOldId(HashMap<String, Integer> list, String type) {
        return (list.containsKey(type)) ? list.get(type) : 0;
    }

    public enum Position {
        DEFAULT,
        CENTER
    }

}
