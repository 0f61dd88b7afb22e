/*
 * An Android screen that, after a login check, loads one profile by the int "id" in its launch
 * extras and lists that user's sections through ProfileAdapter in a single-column RecyclerView.
 * Two requests start together: the user request stores mUser, the two block flags, the title and
 * the list data, and the friend-status request, made through reflection and only when a
 * "friendlist" module is active, fills the five friend flags. onPrepareOptionsMenu hides every
 * item and then shows each one according to those flags. onOptionsItemSelected ignores all
 * selections until mUser is set, then opens other modules by name, calls adapter friend actions,
 * posts blacklist changes that restart the screen, or opens a file dialog whose picker result
 * comes back through onActivityResult into sendFile.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.fieldeditor.Section;
import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.users.adapters.ProfileAdapter;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.OnSectionClickListener;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Shows one user's profile as a list of sections and builds the options menu from that user's
 * friend status and block flags. Each instance keeps its own flags; userId is static, so every
 * instance shares it and the last one to write wins.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Both counts are 1, so the grid has one column in either orientation.
     */
    private static final int COLUMN_OF_PORTRATE = 1;
    private static final int COLUMN_OF_LANDSCAPE = 1;

    /**
     * Null until the send-file item creates it. onActivityResult and sendFile both read it, so a
     * picker result handled by an instance that never built the dialog uploads nothing.
     */
    private OpenFileDialog fileDialog;

    /**
     * Null until getUser succeeds, and null again after onDestroy; onOptionsItemSelected returns
     * false while it is null.
     */
    private User mUser;
    /**
     * Each of the five friend flags is filled from one index of the status array returned by the
     * friendlist callback and read only by onPrepareOptionsMenu. A changed flag shows up only the
     * next time the menu is prepared.
     */
    public boolean canFriendRequest = false;
    public boolean canFriendAccept = false;
    public boolean canFriendDecline = false;
    public boolean canFriendDelete = false;
    public boolean canRequestDelete = false;
    /**
     * youBlocked and isBlocked are not reset in onCreate. They stay false until getUser succeeds.
     */
    public boolean youBlocked = false;
    /**
     * Chooses which blacklist item is shown: remove when true, add when false.
     */
    public boolean isBlocked = false;

    /**
     * The menu most recently passed to onPrepareOptionsMenu; showMenuItems reads it, so it cannot
     * run before that method has stored it.
     */
    private Menu mMenu;
    /**
     * Created with the activity at field initialisation; onCreate adds the click listener, and the
     * user callback supplies the data later.
     */
    ProfileAdapter adapter = new ProfileAdapter(this);

    private RecyclerView mRecyclerView;
    /**
     * Offset added to a user id to form its profile notification id, e.g. user 42 gives 100000042.
     */
    private static final int notifyStartIdsForProfile = 100000000;
    /**
     * Keyed by notification id; onCreate reads only its keys and checks for null first.
     */
    public static HashMap<Integer, Long> profileIdsForNotify;
    /**
     * True between onResume and onPause. It is static, so every instance writes the same flag.
     */
    public static boolean active = false;
    public static int userId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check returns false, none of the setup below runs: there is no listener,
        // no layout manager and no request, and mRecyclerView stays null.
        if(checkUserLogin(true)) {

            // Started before either profile request is issued.
            BackendManager.getInstance().start();

            // Reset on every creation so no friend action is offered until the status callback
            // sets these flags.
            canFriendRequest = false;
            canFriendAccept = false;
            canFriendDecline = false;
            canFriendDelete = false;
            canRequestDelete = false;

            // Both overloads open the users EditActivity. A tap on a section header also passes
            // that section's gid and name, and a tap on empty data passes no extras.
            adapter.setOnSectionClickListener(new OnSectionClickListener() {
                @Override
                /* if click on empty data or Button "Add data" */
                public void onClick() {
                    Base.getInstance().startModuleActivity("users", "EditActivity");
                }

                @Override
                /* if click on Section header */
                public void onClick(Section section) {
                    Bundle extras = new Bundle();
                    extras.putString("sectionCode", section.getGid());
                    extras.putString("sectionName", section.getName());
                    Base.getInstance().startModuleActivity("users", "EditActivity", extras);
                }
            });

            // rvProfile must be found before setRecyclerViewLayout, which sets the layout manager
            // on this field.
            mRecyclerView = (RecyclerView) findViewById(R.id.rvProfile);
            // Tells RecyclerView that adapter changes do not alter its own size.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(adapter);
            setRecyclerViewLayout();

            // Gives 0 when the intent carries no "id" extra. The value is written to the shared
            // static field before it is used below.
            userId = getProfileUserId();

            // With the offset, user 42 maps to notification 100000042; it is cancelled only when
            // the map holds that key.
            int notifyId = userId + notifyStartIdsForProfile;
            if (profileIdsForNotify != null && profileIdsForNotify.containsKey(notifyId)) {
                NotificationManager manager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            // Runs after the notification is cancelled, and starts both network requests for this
            // id.
            populateData(userId);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_profile;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Protected, so a subclass can take the profile id from elsewhere. A missing bundle or a
     * missing key both give 0.
     */
    protected int getProfileUserId() {
        Bundle extras = getIntent().getExtras();
        return extras != null ? extras.getInt("id", 0) : 0;
    }

    /**
     * The two requests run independently, so their callbacks can arrive in either order. Only the
     * user callback touches mUser, the title and the adapter, and no failure handler is overridden
     * for the user request.
     */
    protected void populateData(int userId) {
        UsersApiClient.getInstance().getUser(userId, new UsersResponseHandler() {
            @Override
            public void onSuccess(User user, Section[] sections) {
                mUser = user;
                // The block flags change here, but the menu is not rebuilt from this callback.
                isBlocked = user.getBlocked();
                youBlocked = user.getYouBlocked();
                setProfileTitle(user.getName());
                // Copying into a list and back gives the adapter a new array with the same
                // sections in the same order, not the handler's own array.
                ArrayList<Section> sectionArrayList = new ArrayList<Section>();
                Collections.addAll(sectionArrayList, sections);
                adapter.setData(user, sectionArrayList.toArray(new Section[0]));
            }
        });

        getFriendlistStatus(userId);
    }

    /**
     * Uses the action bar title to show the loaded user's name.
     */
    public void setProfileTitle(String userName) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(userName);
    }

    /**
     * Looks up the friend list class by name at run time, so this class has no compile-time
     * reference to it. Any of the four reflection failures is only logged, which leaves the five
     * flags false.
     */
    private void getFriendlistStatus(int userId) {
        List<String> moduleList = Arrays.asList(Base.getActiveModules());
        if (moduleList.contains("friendlist")) {
            try {
                Class<?> cls = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist");
                Method method = cls.getDeclaredMethod("getStatus", int.class, GeneralResponseHandler.class);
                // A null target means getStatus is invoked as a static method, with the profile id
                // and this handler as its arguments.
                method.invoke(null, userId, new GeneralResponseHandler() {
                    @Override
                    public void onSuccess(boolean[] status) {
                        // Indices map in order: 0 request, 1 accept, 2 decline, 3 delete friend, 4
                        // delete request.
                        canFriendRequest = status[0];
                        canFriendAccept = status[1];
                        canFriendDecline = status[2];
                        canFriendDelete = status[3];
                        canRequestDelete = status[4];
                    }

                    // On failure the flags keep the false values set in onCreate.
                    @Override
                    public void onFailure(String[] messages) {
                        // DO NOTHING
                    }
                });
            } catch (ClassNotFoundException cnfe) {
                Log.e("APP", "No friendlist class");
            } catch (NoSuchMethodException nfme) {
                Log.e("APP", "No friendlist getStatus");
            } catch (IllegalAccessException iae) {
                Log.e("APP", "No friendlist class access");
            } catch (InvocationTargetException ite) {
                Log.e("APP", "No friendlist class target");
            }
        }
    }

    private void setRecyclerViewLayout() {
        // The orientation is read once, at setup; both branches give the same column count.
        int orientation = getResources().getConfiguration().orientation;
        int column;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            column = COLUMN_OF_LANDSCAPE;
        } else {
            column = COLUMN_OF_PORTRATE;
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(this,
                column//number of column
                , GridLayoutManager.VERTICAL//orientation
                , false//reverseLayout
        );
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected LanguagePages setLangs(boolean update) {
        LanguagePages pages = super.setLangs(update);
        return pages;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same Menu; onPrepareOptionsMenu then decides
        // what is visible.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        getMenuInflater().inflate(R.menu.spam_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Toggles the six contact and friend-request items together; spam, blacklist and the other
     * friend items are not affected.
     */
    private void showMenuItems(Boolean visible) {
        mMenu.findItem(R.id.action_im_chat).setVisible(visible);
        mMenu.findItem(R.id.action_video_chat).setVisible(visible);
        mMenu.findItem(R.id.action_send_kiss).setVisible(visible);
        mMenu.findItem(R.id.action_send_gift).setVisible(visible);
        mMenu.findItem(R.id.action_send_file).setVisible(visible);
        mMenu.findItem(R.id.action_friend_request).setVisible(visible);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Stored so that showMenuItems can reach the same menu.
        mMenu = menu;
        // Everything is hidden first, so an item from either resource that is not named below
        // stays invisible.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        LanguagePages lang = LanguagePages.getInstance();
        // Each title comes from LanguagePages, falling back to the bundled string resource.
        menu.findItem(R.id.action_im_chat).setVisible(true)
                .setTitle(lang.get("action_im_chat", getString(R.string.action_im_chat)));
        menu.findItem(R.id.action_video_chat).setVisible(true)
                .setTitle(lang.get("action_video_chat", getString(R.string.action_video_chat)));
        menu.findItem(R.id.action_send_kiss).setVisible(true)
                .setTitle(lang.get("action_send_kiss", getString(R.string.action_send_kiss)));
        menu.findItem(R.id.action_send_gift).setVisible(true)
                .setTitle(lang.get("action_send_gift", getString(R.string.action_send_gift)));
        menu.findItem(R.id.action_send_file).setVisible(true)
                .setTitle(lang.get("action_send_file", getString(R.string.action_send_file)));

        // These five items follow the friend flags, so before status arrives only request-free
        // items show.
        menu.findItem(R.id.action_friend_request).setVisible(this.canFriendRequest)
                .setTitle(lang.get("action_friend_request", getString(R.string.action_friend_request)));
        menu.findItem(R.id.action_friend_accept).setVisible(this.canFriendAccept)
                .setTitle(lang.get("action_friend_accept", getString(R.string.action_friend_accept)));
        menu.findItem(R.id.action_friend_decline).setVisible(this.canFriendDecline)
                .setTitle(lang.get("action_friend_decline", getString(R.string.action_friend_decline)));
        menu.findItem(R.id.action_friend_delete).setVisible(this.canFriendDelete)
                .setTitle(lang.get("action_friend_delete", getString(R.string.action_friend_delete)));
        menu.findItem(R.id.action_request_delete).setVisible(this.canRequestDelete)
                .setTitle(lang.get("action_request_delete", getString(R.string.action_request_delete)));

        menu.findItem(R.id.action_spam_mark).setVisible(true)
                .setTitle(lang.get("action_spam_mark", getString(R.string.action_spam_mark)));

        // Applied after the always-visible items so it overrides them. If this block ran earlier,
        // the lines above would show chat, video, kiss, gift, file and friend request again.
        if (youBlocked) {
            showMenuItems(false);
        }
        // Exactly one of the two blacklist items is visible, depending on isBlocked.
        if (isBlocked) {
            menu.findItem(R.id.action_remove_from_blacklist).setVisible(true)
                    .setTitle(lang.get("action_blacklist_remove", getString(R.string.action_remove_from_blacklist)));
            menu.findItem(R.id.action_add_to_blacklist).setVisible(false)
                    .setTitle(lang.get("action_blacklist_add", getString(R.string.action_add_to_blacklist)));
        } else {
            menu.findItem(R.id.action_remove_from_blacklist).setVisible(false)
                    .setTitle(lang.get("action_blacklist_remove", getString(R.string.action_remove_from_blacklist)));
            menu.findItem(R.id.action_add_to_blacklist).setVisible(true)
                    .setTitle(lang.get("action_blacklist_add", getString(R.string.action_add_to_blacklist)));
        }
        // Returning true lets the prepared menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the profile is loading, no selection is handled, including ones that would
        // otherwise fall through to the superclass.
        if (mUser == null) {
            return false;
        }
        //open modules
        int id = item.getItemId();

        LanguagePages lang = LanguagePages.getInstance();
        // Module screens are started by module and activity name. Afterwards invalidateOptionsMenu
        // re-runs onPrepareOptionsMenu, which picks up any flags set since the last preparation.
        if (id == R.id.action_im_chat) {
            Bundle extras = new Bundle();

            extras.putInt("contact_id", this.mUser.getId());
            extras.putString("contact_name", this.mUser.getName());
            // The chat screen receives the small variant of the user's icon path.
            extras.putString("contact_logo", this.mUser.getIcon().getImagePath("small"));
            Base.getInstance().startModuleActivity("im", "ChatActivity", extras);

            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_video_chat) {
            // From API 23, camera and microphone are runtime permissions. Only the missing ones
            // are requested: with camera granted and audio not, the list holds just RECORD_AUDIO.
            // That selection does not start the call.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> p = new ArrayList<String>();
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        p.add(android.Manifest.permission.CAMERA);
                    }
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        p.add(android.Manifest.permission.RECORD_AUDIO);
                    }
                    getPermissions(p);
                    return true;
                } else {
                    Bundle extras = new Bundle();
                    extras.putBoolean("initiator", true);
                    extras.putInt("user_id", this.mUser.getId());
                    Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", extras);

                    invalidateOptionsMenu();
                    return true;
                }
            } else {
                // Below API 23, permissions are granted at install time, so the call starts at
                // once.
                Bundle extras = new Bundle();
                extras.putBoolean("initiator", true);
                extras.putInt("user_id", this.mUser.getId());
                Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", extras);

                invalidateOptionsMenu();
                return true;
            }
        } else if (id == R.id.action_send_kiss) {
            Bundle extras = new Bundle();
            extras.putInt("user_id", this.mUser.getId());
            Base.getInstance().startModuleActivity("kisses", "SendKissActivity", extras);

            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_send_gift) {
            Bundle extras = new Bundle();
            extras.putInt("user_id", this.mUser.getId());
            Base.getInstance().startModuleActivity("virtual_gifts", "GetGiftsActivity", extras);

            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_send_file) {
            // Same pattern for storage: without read permission only the request is made and no
            // dialog opens.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> p = new ArrayList<String>();
                    p.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    getPermissions(p);
                    return true;
                } else {
                    // Keeping the dialog in this field is what lets onActivityResult and sendFile
                    // reach it later.
                    this.fileDialog = new OpenFileDialog(this, this, this.mUser.getId());
                    invalidateOptionsMenu();
                    return true;
                }
            } else {
                this.fileDialog = new OpenFileDialog(this, this, this.mUser.getId());
                invalidateOptionsMenu();
                return true;
            }
        } else if (id == R.id.action_friend_request) {
            Bundle extras = new Bundle();
            extras.putInt("user_id", this.mUser.getId());
            extras.putString("user_name", this.mUser.getName());
            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", extras);

            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_friend_delete) {
            // The four friend actions are delegated to the adapter and do not invalidate the menu
            // here.
            adapter.deleteFriend();
            return true;
        } else if (id == R.id.action_request_delete) {
            adapter.deleteRequest();
            return true;
        } else if (id == R.id.action_friend_accept) {
            adapter.acceptFriend();
            return true;
        } else if (id == R.id.action_friend_decline) {
            adapter.declineFriend();
            return true;
        } else if (id == R.id.action_spam_mark) {
            Bundle extras = new Bundle();
            // The spam screen receives the object type "users_object" and this user's id as the
            // object id.
            extras.putString("type_gid", "users_object");
            extras.putInt("object_id", this.mUser.getId());
            Base.getInstance().startModuleActivity("spam", "SpamActivity", extras);

            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_add_to_blacklist) {
            // Posts with empty params and the user id in the path. On success the reply's
            // "messages" value is queued in Messages, and the screen is finished and relaunched
            // with the same intent, so the profile and block state load again. A non-string value
            // falls back to "Api error".
            RequestParams params = new RequestParams();
            ApiClient.getInstance().post("blacklist/add/" + this.mUser.getId(), params, new ApiResponseHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Map<String, Object> response) {
                    String message = "Api error";
                    try {
                        message = (String) response.get("messages");
                    } catch (Exception ignored) {
                    }
                    Messages.getInstance().add(message);

                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onFailure(Map<String, Object> response) {
                }
            });
            return true;
        } else if (id == R.id.action_remove_from_blacklist) {
            // Mirrors the add request with the remove path, and restarts the screen the same way
            // on success.
            RequestParams params = new RequestParams();
            ApiClient.getInstance().post("blacklist/remove/" + this.mUser.getId(), params, new ApiResponseHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Map<String, Object> response) {
                    String message = "Api error";
                    try {
                        message = (String) response.get("messages");
                    } catch (Exception ignored) {
                    }
                    Messages.getInstance().add(message);

                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onFailure(Map<String, Object> response) {
                }
            });
            return true;
        }
        // Any id not matched above, such as the back arrow, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    //get image for send file
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            // Only request code 1 is handled. Other codes and non-OK results do nothing, and so
            // does a result reaching an instance without the dialog (one recreated while the
            // picker was open).
            case 1:
                if (resultCode == Activity.RESULT_OK && this.fileDialog != null) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The MediaStore DATA column holds a file path, which is turned into a File
                    // for upload. A picker that gives no cursor, no row or no path sends nothing.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    if (c == null) {
                        break;
                    }
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                    // The cursor is closed before the upload starts; only the path string is kept.
                    c.close();
                    if (picturePath != null) {
                        File f = new File(picturePath);
                        sendFile(f);
                    }
                }
        }
    }

    /**
     * The extension from the file name must be in the dialog's allowedExtensions. A null list or a
     * missing extension shows the not-allowed toast and posts nothing. Otherwise user_id and the
     * file with its MIME type are posted to file_uploads/upload.
     */
    private void sendFile(File f) {
        LanguagePages lang = LanguagePages.getInstance();
        String errorMessage = lang.get("error_not_allowed_format", getString(R.string.error_not_allowed_format));
        String fileExtension = UploadsAdapter.getFileExtension(f.getName());
        Log.d("App", "fileExtension = " + fileExtension);
        if (this.fileDialog.allowedExtensions == null) {
            Notifications.getInstance().toast(errorMessage);
        } else if (!this.fileDialog.allowedExtensions.contains(fileExtension)) {
            Notifications.getInstance().toast(errorMessage);
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("user_id", this.mUser.getId());
            // If the file cannot be opened, the trace is printed and the request is still posted
            // without a file part.
            try {
                String fileName = f.getName();
                String mimeType = UploadsAdapter.getMimeType(fileName);
                requestParams.put("file", f, mimeType);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Progress is shown before the post, and both callbacks turn it off and dismiss the
            // dialog.
            this.fileDialog.showProgress(true);
            ApiClient.getInstance().post("file_uploads/upload", requestParams, new ApiResponseHandler() {
                @Override
                @SuppressWarnings({"unchecked,return", "unused"})
                public void onSuccess(Map<String, Object> response) {
                    // Both callbacks do the same: dismiss, stop progress, and toast the
                    // data.message field.
                    ProfileActivity.this.fileDialog.dialog.dismiss();
                    ProfileActivity.this.fileDialog.showProgress(false);
                    String message = "";
                    try {
                        // An empty string is toasted when "data" is missing or is not a map,
                        // because the exception is swallowed.
                        Map<String, Object> dataResponse = (Map<String, Object>) response.get("data");
                        message = (String) dataResponse.get("message");
                    } catch (Exception ignored) {
                    }
                    Notifications.getInstance().toast(message);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onFailure(Map<String, Object> response) {
                    ProfileActivity.this.fileDialog.dialog.dismiss();
                    ProfileActivity.this.fileDialog.showProgress(false);
                    String message = "";
                    try {
                        Map<String, Object> dataResponse = (Map<String, Object>) response.get("data");
                        message = (String) dataResponse.get("message");
                    } catch (Exception ignored) {
                    }
                    Notifications.getInstance().toast(message);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the user and the adapter's data before the superclass tears down, then the compat
        // delegate's onDestroy runs last.
        mUser = null;
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Set after the superclass resumes, and cleared in onPause, so the static flag is true
        // only while an instance is in the foreground.
        active = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        active = false;
    }
}
