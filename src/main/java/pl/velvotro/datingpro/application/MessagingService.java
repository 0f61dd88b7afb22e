/*
 * Turns Firebase data messages into system notifications for the signed-in user. onMessageReceived
 * makes sure the static id collections on ChatActivity and ProfileActivity exist, drops everything
 * when the push setting is "false", and passes non-empty payloads to sendPushNotification. That
 * method keeps only messages whose receiver_id matches the current user and picks the target
 * activity from the module and activity fields. It then applies the per-type setting and the
 * suppression rules for chat and profile-view pushes. Finally showNotification builds and posts
 * the notification under the computed id. Exceptions are logged and end the handling of that
 * message.
 */
package pl.velvotro.datingpro.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringEscapeUtils;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.im.ChatActivity;
import pl.velvotro.datingpro.modules.users.ProfileActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    private static final int notifyStartIdsForMain = 0;
    /**
     * Offset added to a contact id for chat notifications, e.g. contact 42 gives 10000042, so one
     * contact's messages share one id. It is also the argument passed to Base.getRandomInteger for
     * the default id.
     */
    private static final int notifyStartIdsForMessages = 10000000;
    /**
     * Offset added to a viewer id for profile-view notifications, e.g. viewer 42 gives 100000042.
     */
    private static final int notifyStartIdsForProfile = 100000000;
    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000); the same viewer gets no new
     * notification within this window.
     */
    private static final long ALERT_TIME = 1000 * 60 * 5;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Message received!");

        // Creates the static collections shared with ChatActivity and ProfileActivity if needed,
        // since the code below reads them without null checks.
        if (ChatActivity.dialogUserIdsForNotify == null) {
            ChatActivity.dialogUserIdsForNotify = new ArrayList<>();
        }

        if (ProfileActivity.profileIdsForNotify == null) {
            ProfileActivity.profileIdsForNotify = new HashMap<>();
        }

        String notificationsEnabled = Settings.getInstance().getPushNotification();
        // Only the exact string "false" disables pushes; null or any other value leaves them on.
        if (notificationsEnabled == null || !notificationsEnabled.equals("false")) {

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
                // A payload error is logged here and the message is dropped; the exception does
                // not leave onMessageReceived.
                try {
                    Map<String, String> json = remoteMessage.getData();
                    sendPushNotification(json);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
    }

    private void sendPushNotification(Map<String, String> json) {

        Log.e(TAG, "Notification JSON " + json.toString());
        // Stays 0 when receiver_id is missing or not a number, and the notification then goes
        // ahead only if the current user's id is also 0.
        int receiverId = 0;
        try {
            receiverId = Integer.parseInt(json.get("receiver_id"));
        } catch(Exception e) {
            e.printStackTrace();
        }
        // load(): the user may have signed in after AuthUser was made for the guest.
        if (receiverId == AuthUser.getInstance().load().getId()) {

            try {

                String title = json.get("title");
                // The payload text is Java-escaped, and unescapeJava turns sequences such as \n
                // into real characters.
                String message = StringEscapeUtils.unescapeJava(json.get("message"));
                String activity = json.get("activity");
                String module = json.get("module");

                // Normalised to "" so the equals calls below cannot hit null.
                if (activity == null) {
                    activity = "";
                }

                // Default id for pushes that are neither chats nor profile views; those two
                // branches overwrite it with a fixed per-contact or per-viewer id.
                Integer notificationId = Base.getRandomInteger(notifyStartIdsForMessages);

                Class<?> intentClass = null;
                // Resolve the target activity from the module and activity names in the payload
                if (activity.equals("") || module == null || module.equals("")) {
                    intentClass = MainActivity.class;
                } else {
                    // Builds a fully qualified class name: module "users" with activity
                    // "ProfileActivity" gives <package>.modules.users.ProfileActivity. An unknown
                    // name throws ClassNotFoundException, which the outer catch logs, and no
                    // notification appears.
                    String className = this.getPackageName() + ".modules." + module + "." + activity;
                    intentClass = Class.forName(className);
                    Log.d(TAG, "class name = " + className);
                }

                if (intentClass == null) {
                    intentClass = MainActivity.class;
                }
                Intent intent = new Intent(this, intentClass);


                int msgCount = 0;
                if (activity.equals("ChatActivity")){
                    // Chat pushes are dropped only when the messages setting is exactly "false",
                    // the value PushNotificationsActivity stores when its switch is off.
                    Boolean messagesNotChecked = Settings.getInstance().getPushMessages() != null
                            && Settings.getInstance().getPushMessages().equals("false");
                    if (messagesNotChecked) {
                        return;
                    }
                    try {
                        int contactId = Integer.parseInt(json.get("contact_id"));
                        // Replaces the default id, so every message from one contact updates a
                        // single notification.
                        notificationId = contactId + notifyStartIdsForMessages; // Constant + Contact ID
                        String contactName = json.get("contact_name");
                        // The list gets each chat notification id once, because contains is
                        // checked before adding.
                        if (!ChatActivity.dialogUserIdsForNotify.contains(notificationId)) {
                            ChatActivity.dialogUserIdsForNotify.add(notificationId);
                        }

                        msgCount = Integer.parseInt(json.get("msg_count"));

                        int allMsgCount = Integer.parseInt(json.get("all_msg_count"));
                        // Sets the launcher icon badge to the server's total unread count.
                        ShortcutBadger.applyCount(this, allMsgCount);

                        Log.d(TAG, "Contact id = " + contactId);
                        Log.d(TAG, "active = " + ChatActivity.active);
                        Log.d(TAG, "ChatActivity.contactId = " + ChatActivity.contactId);
                        Log.d(TAG, "All count = " + allMsgCount);

                        // A message from the contact whose chat is open gets no notification, but
                        // the badge and the id list above are still updated.
                        if (ChatActivity.active && ChatActivity.contactId == contactId) {
                            // Don't show notifications for current dialog
                            return;
                        }

                        intent.putExtra("contact_id", contactId);
                        intent.putExtra("contact_name", contactName);
                        intent.putExtra("from_notification", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (activity.equals("ProfileActivity")){
                    Boolean profileNotChecked = Settings.getInstance().getPushViewProfile() != null
                            && Settings.getInstance().getPushViewProfile().equals("false");
                    if (profileNotChecked) {
                        return;
                    }
                    try {
                        int viewerId = Integer.parseInt(json.get("viewer_id"));
                        notificationId = viewerId + notifyStartIdsForProfile; // Constant + Viewer ID
                        long currentTime = System.currentTimeMillis();
                        // Suppresses repeat views: if this viewer was notified less than
                        // ALERT_TIME ago, nothing is shown. For example, a stored time of
                        // 1,000,000 ms blocks this viewer until 1,300,000 ms.
                        if (ProfileActivity.profileIdsForNotify.containsKey(notificationId)
                                && currentTime - ALERT_TIME <
                                ProfileActivity.profileIdsForNotify.get(notificationId)
                                ) {
                            return;
                        } else {
                            // Otherwise any stored time is replaced with now, which starts a new
                            // five-minute window.
                            if (ProfileActivity.profileIdsForNotify.containsKey(notificationId)) {
                                ProfileActivity.profileIdsForNotify.remove(notificationId);
                            }
                            if (!ProfileActivity.profileIdsForNotify.containsKey(notificationId)) {
                                ProfileActivity.profileIdsForNotify.put(notificationId, currentTime);
                            }
                        }
                        intent.putExtra("id", viewerId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // msgCount stays 0 except for chat pushes that parsed msg_count, so only those set
                // a number on the notification.
                showNotification(activity, title, message, intent, notificationId, msgCount);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    public void showNotification(String activity, String title, String message,
                                 Intent intent, Integer notificationId, Integer msgCount) {

        // The notification id is also the PendingIntent request code, so notifications with
        // different ids keep distinct intents; FLAG_ONE_SHOT lets each intent be used once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // Auto-cancel removes the notification once it is tapped, and sound is the only default
        // applied.
        mBuilder.setTicker(title).setWhen(0).setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(largeIcon)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND);

        if (msgCount > 0) {
            mBuilder.setNumber(msgCount);
        }

        // Chat and profile-view pushes replace the generic small icon set above.
        if (activity.equals("ChatActivity")){
            mBuilder.setSmallIcon(R.drawable.ic_stat_message);
        } else if (activity.equals("ProfileActivity")){
            mBuilder.setSmallIcon(R.drawable.ic_stat_user);
        }

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Posting with an id that is already shown replaces that notification, which is how
        // per-contact and per-viewer ids collapse repeats.
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Removes a posted notification, given the same id used by showNotification.
     */
    public void closeNotificationById(Integer notificationId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

}
