/*
 * Settings screen with two switches that turn chat-message and profile-view push notifications on
 * or off. onCreate reads the stored values from Settings, treating only the string "false" as off,
 * and fills a ListView with the two translated labels. The inner adapter sets each switch from
 * those flags and writes "true" or "false" back to Settings when a switch is toggled.
 * MessagingService checks these same settings before posting a notification.
 */
package pl.velvotro.datingpro.application;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;

public class PushNotificationsActivity extends BaseActivity {

    /**
     * Row positions; the order of notificationNames in onCreate must match them, because the
     * adapter maps each position to a setting.
     */
    private static final int MESSAGES_POSITION = 0;
    private static final int PROFILE_POSITION = 1;

    private String[] notificationNames;
    /**
     * True only when the stored value is exactly "false"; null or any other value counts as
     * enabled. They are read once in onCreate, so toggling a switch does not update these fields.
     */
    private Boolean messagesNotChecked;
    private Boolean profileNotChecked;

    private ListView notificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationList = (ListView) findViewById(R.id.lvNotificationList);

        messagesNotChecked = Settings.getInstance().getPushMessages() != null
                && Settings.getInstance().getPushMessages().equals("false");
        profileNotChecked = Settings.getInstance().getPushViewProfile() != null
                && Settings.getInstance().getPushViewProfile().equals("false");

        LanguagePages languagePages = LanguagePages.getInstance();
        notificationNames = new String[]{
                languagePages.get("text_im_messages", getString(R.string.text_im_messages)),
                languagePages.get("text_viewed_profile", getString(R.string.text_viewed_profile))
        };
        NotificationsListAdapter adapter =
                new NotificationsListAdapter(this, notificationNames);
        notificationList.setAdapter(adapter);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.push_settings;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // The title falls back to the activity's current title when the key has no translation.
        getSupportActionBar().setTitle(languagePages.get("text_push_notifications",
                getTitle().toString()));
        return languagePages;
    }

    /**
     * An inner class, so that it can read the enclosing activity's two flags when it sets up each
     * switch.
     */
    public class NotificationsListAdapter extends ArrayAdapter<String> {
        private Activity activity;
        private String[] items;

        public NotificationsListAdapter(Activity activity, String[] objects) {
            super(activity, R.layout.notification_list_item, objects);
            this.activity = activity;
            this.items = objects;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View rowView = convertView;
            final ViewHolder holder;

            // Switch state and listener are set only when a row is first inflated. A recycled row
            // keeps the switch and listener from its creation, and only its text is rebound below.
            if (rowView == null) {

                LayoutInflater layoutInflater = activity.getLayoutInflater();
                // Inflated with no parent, so the third argument has no effect.
                rowView = layoutInflater.inflate(R.layout.notification_list_item, null, true);

                // Initialize holder
                holder = new ViewHolder();
                holder.itemText = (TextView) rowView.findViewById(R.id.itemText);
                holder.itemSwitch = (SwitchCompat) rowView.findViewById(R.id.itemSwitch);

                rowView.setTag(holder);

                // Any position beyond the two known ones starts unchecked, and the listener
                // ignores its toggles.
                switch (position) {
                    case MESSAGES_POSITION:
                        holder.itemSwitch.setChecked(!messagesNotChecked);
                        break;
                    case PROFILE_POSITION:
                        holder.itemSwitch.setChecked(!profileNotChecked);
                        break;
                    default:
                        holder.itemSwitch.setChecked(false);
                        break;
                }

                holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (position) {
                        case MESSAGES_POSITION:
                            if (isChecked) {
                                Settings.getInstance().setPushMessages("true");
                            } else {
                                Settings.getInstance().setPushMessages("false");
                            }
                            break;
                        case PROFILE_POSITION:
                            if (isChecked) {
                                Settings.getInstance().setPushViewProfile("true");
                            } else {
                                Settings.getInstance().setPushViewProfile("false");
                            }
                            break;
                        default:
                            break;
                    }
                    }
                });

            } else {
                // Get holders
                holder = (ViewHolder) rowView.getTag();
            }

            // Runs for new and recycled rows alike, so the label always matches the current
            // position.
            holder.itemText.setText(items[position]);

            return rowView;
        }

        /**
         * Cached on the row with setTag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            public TextView itemText;
            public SwitchCompat itemSwitch;
        }

    }

}
