/*
 * Builds the scrolling profile screen as a RecyclerView adapter. Rows are the profile card, the
 * photo slider, section headers and field rows, and a trailing send-message row, plus edit and
 * upload buttons when the shown user is the logged-in user. setData flattens the sections into one
 * list and decides edit mode. getItemViewType and onBindViewHolder map adapter positions to the
 * same logical slots, so each holder cast matches the layout that was inflated. Friendship actions
 * reach a friend-list model through reflection and, on success, rewrite the activity's flags and
 * the card views held in mHolder, while the activation button on the card validates the profile
 * and asks the server before activating.
 */
package pl.velvotro.datingpro.modules.users.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.dialog.Dialog;
import pl.velvotro.application.dialog.DialogOption;
import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.fieldeditor.Section;
import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Slider;
import pl.velvotro.datingpro.modules.users.MyProfileActivity;
import pl.velvotro.datingpro.modules.users.ProfileActivity;
import pl.velvotro.datingpro.modules.users.R;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.OnSectionClickListener;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Two kinds of position are in use: the adapter position from RecyclerView, and a logical slot (0
 * card, 1 edit button, 2 media, 3 upload button, 4 to 3 plus n for the n list entries, then the
 * message button). Both getItemViewType and onBindViewHolder convert the first into the second in
 * the same way.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> implements Observer {

    /**
     * View type codes handed from getItemViewType to onCreateViewHolder. TYPE_EDIT serves three
     * kinds of row: the main edit button, the upload button and the per-section edit buttons. All
     * of them use one layout and are told apart only in onBindViewHolder.
     */
    private static final int TYPE_MSG_BUTTON = -1;
    private static final int TYPE_GENERAL = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_FIELD = 2;
    private static final int TYPE_EDIT = 3;
    private static final int TYPE_MEDIA = 4;

    /**
     * Flat list of the rows after the upload slot, built by setData. It holds each Section, then
     * its fields, then in edit mode a one-element Section array that stands for that section's
     * edit button. Elements are typed Object so the three kinds share one list, and the row type
     * is picked with instanceof.
     */
    private ArrayList<Object> mFieldEditor;
    private User mUser;
    /**
     * True when the shown user's id equals the logged-in user's id. It adds the edit and upload
     * rows and the per-section edit buttons, and it switches the card to its own-profile form.
     */
    private boolean mEdit = false;
    /**
     * Starts as a listener whose methods do nothing, so edit buttons clicked before
     * setOnSectionClickListener is called have no effect instead of failing on null.
     */
    private OnSectionClickListener mOnSectionClickListener;
    /**
     * Source of youBlocked and of the friendship flags (canFriendRequest and the rest) that
     * binding reads. The friendship callbacks write those flags back after a server change.
     * Edit-mode paths cast it to MyProfileActivity.
     */
    private ProfileActivity mActivity;
    /**
     * Card holder from the latest bind of slot 0. The friendship callbacks change its buttons
     * directly instead of rebinding the card.
     */
    private UserViewHolder mHolder;

    /**
     * Starts with no user, so getItemCount returns 0 until setData is called.
     */
    public ProfileAdapter(ProfileActivity activity) {
        mFieldEditor = new ArrayList<Object>();
        mActivity = activity;
        mOnSectionClickListener = new OnSectionClickListener() {
            @Override
            public void onClick() {
            }

            @Override
            public void onClick(Section section) {
            }
        };
    }

    /**
     * Inflates the layout for the type chosen by getItemViewType. No type is requested while mUser
     * is null, because getItemCount is then 0, so the media holder can build its slider from
     * mUser.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder holder = null;
        switch (viewType) {
            case TYPE_MSG_BUTTON:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.send_message_btn, parent, false);

                holder = new BottomViewHolder(v);
                break;
            case TYPE_GENERAL:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_card, parent, false);

                holder = new UserViewHolder(v);
                break;
            case TYPE_SECTION:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_section, parent, false);

                holder = new SectionViewHolder(v);
                break;
            case TYPE_FIELD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_field, parent, false);

                holder = new FieldViewHolder(v);
                break;
            case TYPE_MEDIA:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_slider, parent, false);

                // Each media holder gets its own slider, and the adapter subscribes to it so that
                // changes to the slider reach update and rebind the list.
                holder = new MediaViewHolder(mUser, v);
                ((MediaViewHolder) holder).mSlider.addObserver(this);
                break;
            case TYPE_EDIT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_edit, parent, false);

                holder = new EditViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Outside edit mode the edit button (1) and the upload button (3) are skipped
        if (!mEdit && position > 0) {
            position++;
        }
        // Worked trace in view mode: adapter position 1 becomes slot 2, the media row. Adapter
        // position 2 becomes 3 and then 4, the first entry. From there on, every adapter position
        // p maps to slot p plus 2. In edit mode both steps are skipped and the two numbers match.
        if (!mEdit && position > 2) {
            position++;
        }
        // Slot 0, the profile card. The holder is also kept in mHolder for the friendship
        // callbacks.
        if (position == 0) {
            mHolder = (UserViewHolder) holder;

            mHolder.mUserName.setText(mUser.getName());
            // For age 30 the text is "30 " followed by the translated y_o suffix.
            mHolder.mUserAge.setText(mUser.getAge() + " " + LanguagePages.getInstance().get("y_o", mActivity.getString(R.string.y_o)));
            mHolder.lbLookingFor.setText(LanguagePages.getInstance().get("field_looking_for", mActivity.getString(R.string.field_looking_for)) + ": ");
            // For an age range of 25 to 35 this reads as the looking-for name, a comma, the
            // age-range label and then "25-35".
            mHolder.mLookingFor.setText(mUser.getLookingFor().getName() + ", " + LanguagePages.getInstance().get("field_age_range", mActivity.getString(R.string.field_age)) + " " + mUser.getAgeMin() + "-" + mUser.getAgeMax());
            if (!mEdit) {
                // Only the code "online" shows the online badge; any other code shows the offline
                // one.
                if (mUser.getOnlineStatusCode().equals("online")) {
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
                } else {
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
                }
                mHolder.mUserStatus.setVisibility(View.VISIBLE);

                // Viewing another user: the activate button is hidden. Tapping the logo opens the
                // image viewer, but only when a non-empty logo URL exists.
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String logoUrl = mUser.getUserLogoUrl();

                        if (logoUrl != null && !logoUrl.isEmpty()) {
                            Bundle data = new Bundle();
                            data.putString("image_url", logoUrl);
                            data.putString("media_type", "gallery_image");
                            // The viewer gets the URL and the media type gallery_image and is
                            // opened through the media module by activity name.
                            Base.getInstance().startModuleActivity("media", "ViewImageActivity", data);
                        }
                    }
                });
            } else {
                // Own profile: the status badge is hidden, and the activate button is shown only
                // while getActivity is false.
                mHolder.mUserStatus.setVisibility(View.GONE);
                if (mUser.getActivity()) {
                    mHolder.mActivate.setVisibility(View.GONE);
                } else {
                    LanguagePages languagePages = LanguagePages.getInstance();
                    mHolder.mActivate.setText(languagePages.get("btn_activate", mActivity.getString(R.string.btn_activate)));

                    mHolder.mActivate.setVisibility(View.VISIBLE);
                }

                // The moderation notice and its translated text follow getIsLogoOnModeration on
                // every bind, so the notice appears again whenever the flag is set.
                if (mUser.getIsLogoOnModeration()) {
                    String text = LanguagePages.getInstance().get("text_logo_on_moderation", mActivity.getString(R.string.text_logo_on_moderation));

                    mHolder.mTvLogoOnModeration.setText(text);
                    mHolder.mLogoOnModeration.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mLogoOnModeration.setVisibility(View.GONE);
                }
            }
            mHolder.mUserLocation.setText(mUser.getLocation());
            // Makes the logo square. getWidth() is 0 before the first layout pass, which gives
            // height 0, so the card is bound again once that pass is over.
            mHolder.mUserLogo.getLayoutParams().height = mHolder.mUserLogo.getWidth();
            mHolder.mUserLogo.requestLayout();
            if (mHolder.mUserLogo.getWidth() == 0) {
                mHolder.mUserLogo.post(new Runnable() {
                    public void run() {
                        notifyItemChanged(0);
                    }
                });
            }

            // The accept prompt text and its two button labels are set on every bind. Whether the
            // prompt block is shown is decided later by canFriendAccept.
            String acceptMsg = mUser.getFirstName() + " " + mUser.getSurname() + " " +
                    LanguagePages.getInstance().get("text_accept_friend", mActivity.getString(R.string.text_accept_friend));
            mHolder.mAcceptFriendMessage.setText(acceptMsg);

            mHolder.mAcceptFriend.setText(LanguagePages.getInstance().get("friends_btn_accept", mActivity.getString(R.string.friends_btn_accept)));
            mHolder.mDeclineFriend.setText(LanguagePages.getInstance().get("friends_btn_decline", mActivity.getString(R.string.friends_btn_decline)));

            // In own-profile mode the logo starts the avatar change flow instead of the image
            // viewer. A View keeps a single click listener, so this replaces the listener set for
            // viewing.
            if (mEdit) {
                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runtime permissions are checked only on Android 6.0 (API 23) and later.
                        // If camera or storage read access is missing, the avatar dialog does not
                        // open on this tap, and the activity is asked for the missing permissions
                        // instead. mActivity must be a MyProfileActivity on this path, or the cast
                        // throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ArrayList<String> permissions = new ArrayList<>();

                            // Only the permissions that are not yet granted go into the request.
                            // With camera granted and storage not, the list holds just
                            // READ_EXTERNAL_STORAGE.
                            if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(android.Manifest.permission.CAMERA);
                            }
                            if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            mActivity.getPermissions(permissions);
                        } else {
                            ((MyProfileActivity) mActivity).changeAvatarDialog();
                        }
                    }
                });
            } else {
                // When youBlocked is set, both the message button and the add-friend button are
                // hidden. Otherwise messaging is offered and add-friend follows canFriendRequest.
                if (!mActivity.youBlocked) {
                    mHolder.mFabMessage.setVisibility(View.VISIBLE);
                    mHolder.mFabMessage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle data = new Bundle();

                            // The chat screen gets the contact's id, the display name and the path
                            // of the small icon.
                            data.putInt("contact_id", mUser.getId());
                            data.putString("contact_name", mUser.getName());
                            data.putString("contact_logo", mUser.getIcon().getImagePath("small"));

                            Base.getInstance().startModuleActivity("im", "ChatActivity", data);
                        }
                    });

                    if (mActivity.canFriendRequest) {
                        mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                        mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Bundle data = new Bundle();
                                // Friend requests are sent from a separate screen in the
                                // friendlist module, which gets the user's id and name.
                                data.putInt("user_id", mUser.getId());
                                data.putString("user_name", mUser.getName());
                                Base.getInstance().startModuleActivity("friendlist", "RequestActivity", data);

                            }
                        });
                    } else {
                        mHolder.mFabAddFriend.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.mFabMessage.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.GONE);
                }

                // Accept is offered twice, as a floating button and as the Accept button in the
                // prompt block. Both call acceptFriend.
                if (mActivity.canFriendAccept) {
                    mHolder.mAcceptFriendBlock.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                    mHolder.mAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                } else {
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                }

                // Only the listener depends on canFriendDecline; the decline button's visibility
                // is not changed here.
                if (mActivity.canFriendDecline) {
                    mHolder.mDeclineFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            declineFriend();
                        }
                    });
                }

                // Removing a friend asks for confirmation first. OK calls deleteFriend, while
                // Cancel, back or a tap outside only dismisses the dialog.
                if (mActivity.canFriendDelete) {
                    mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
                    mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));
                            String okText = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                            String cancelText = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                            ad.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    deleteFriend();
                                }
                            });

                            ad.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });

                            ad.setCancelable(true);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    });
                } else {
                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                }

                // Withdrawing a pending request uses the same confirmation pattern and calls
                // deleteRequest on OK.
                if (mActivity.canRequestDelete) {
                    mHolder.mFabDeleteRequest.setVisibility(View.VISIBLE);
                    mHolder.mFabDeleteRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_cancel_friendship_request", mActivity.getString(R.string.text_cancel_friendship_request)));
                            String okText = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                            String cancelText = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                            ad.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    deleteRequest();
                                }
                            });

                            ad.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });

                            ad.setCancelable(true);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    });

                } else {
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);
                }
            }

            // Scales the "great" icon to a square as wide as the measured logo, so a 720-pixel
            // wide logo gets a 720 by 720 bitmap with filtering. Nothing is set while the width is
            // 0 or the bitmap is null.
            int realImageWidth = mHolder.mUserLogo.getWidth();
            Bitmap srcBitmap = mUser.getIcon().get("great");
            if (srcBitmap != null && realImageWidth > 0) {
                mHolder.mUserLogo.setImageBitmap(Bitmap.createScaledBitmap(srcBitmap, realImageWidth, realImageWidth, true));
            }
        } else if (position == 1) {
            // Slot 1, own profile only: the main edit button, which calls the section listener's
            // onClick with no section.
            EditViewHolder mHolder = (EditViewHolder) holder;

            mHolder.mEdit.setText(LanguagePages.getInstance().get("btn_edit", mHolder.mEdit.getContext().getString(R.string.btn_edit)));
            mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnSectionClickListener.onClick();
                }
            });
        } else if (position == 2) {
            // Slot 2, the photo slider. Its header is shown in edit mode or when the slider has at
            // least one item, so another user's profile without photos shows no header.
            MediaViewHolder mHolder = (MediaViewHolder) holder;

            if (mEdit || mHolder.mSlider.getCount() > 0) {
                mHolder.mPhotos.setText(LanguagePages.getInstance().get("photos", mHolder.mPhotos.getContext().getString(R.string.header_photos)));
                mHolder.mPhotos.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPhotos.setVisibility(View.GONE);
            }
        } else if (position == 3) {
            // Slot 3, own profile only: the upload button, handled by
            // MyProfileActivity.uploadPhoto.
            EditViewHolder mHolder = (EditViewHolder) holder;

            mHolder.mEdit.setText(LanguagePages.getInstance().get("gallery_btn_upload", mHolder.mEdit.getContext().getString(R.string.btn_upload)));
            mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MyProfileActivity) mActivity).uploadPhoto();
                }
            });
        } else if (position - 4 >= 0 && position - 4 < mFieldEditor.size()) {
            // Slots 4 to 3 plus n map to mFieldEditor index slot minus 4. Any exception while
            // binding an entry, such as a holder that does not match the entry kind, is printed,
            // and the row keeps whatever it showed before.
            try {
                final Object o = mFieldEditor.get(position - 4);
                if (o instanceof Section) {
                    Section section = (Section) o;
                    SectionViewHolder mHolder = (SectionViewHolder) holder;

                    mHolder.mName.setText(section.getName());
                    // A section header with no fields is hidden on another user's profile. In edit
                    // mode it stays visible, because that section's edit button follows it.
                    if (section.getFields().length > 0 || mEdit) {
                        mHolder.mName.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.mName.setVisibility(View.GONE);
                    }
                } else if (o instanceof BaseField) {
                    BaseField field = (BaseField) o;
                    FieldViewHolder mHolder = (FieldViewHolder) holder;

                    mHolder.mName.setText(field.getName());
                    mHolder.mValue.setText(field.getStringValue());
                } else {
                    // Any other entry is the one-element Section array that setData adds in edit
                    // mode. The click passes that section to the listener.
                    EditViewHolder mHolder = (EditViewHolder) holder;

                    mHolder.mEdit.setText(LanguagePages.getInstance().get("btn_edit", mHolder.mEdit.getContext().getString(R.string.btn_edit)));
                    mHolder.mEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Section[] sections = (Section[]) o;
                            mOnSectionClickListener.onClick(sections[0]);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Last slot, one past the entries: the send-message row. It is shown only for another
            // user who is not blocked. In edit mode the row exists but stays hidden.
            BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
            if (!mActivity.youBlocked && !mEdit) {
                bottomViewHolder.mSendMsgBtn.setText(LanguagePages.getInstance().get("action_im_chat", mActivity.getString(R.string.bt_send)));
                bottomViewHolder.mSendMsgBtn.setVisibility(View.VISIBLE);
                bottomViewHolder.mSendMsgBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle data = new Bundle();

                        data.putInt("contact_id", mUser.getId());
                        data.putString("contact_name", mUser.getName());
                        data.putString("contact_logo", mUser.getIcon().getImagePath("small"));

                        Base.getInstance().startModuleActivity("im", "ChatActivity", data);
                    }
                });
            } else {
                bottomViewHolder.mSendMsgBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Accepts a pending request from the shown user. It calls the static accept(int,
     * GeneralResponseHandler) of the friend-list model, which is found by class name at run time,
     * so there is no compile-time reference to it. If the class or method cannot be found or
     * invoked, the exception is printed and nothing else happens.
     */
    public void acceptFriend() {
        try {
            Class clazz = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist");

            Class<?> params[] = new Class[2];
            params[0] = int.class;
            params[1] = GeneralResponseHandler.class;

            Method method = clazz.getDeclaredMethod("accept", params);

            // null is passed as the receiver, which works only because the looked-up method is
            // static. For an instance method invoke would throw, and the catch below would print
            // it.
            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onSuccess() {
                    // The activity's flags are the friendship state that the next bind reads.
                    // Updating them here keeps a later rebind from showing the old buttons.
                    mActivity.canFriendRequest = false;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = true;
                    mActivity.canRequestDelete = false;

                    // The card is changed in place through mHolder. The accept controls go away,
                    // and the delete-friend button appears with the same confirmation dialog that
                    // binding attaches.
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_remove_friend", mActivity.getString(R.string.text_remove_friend)));
                            String okText = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
                            String cancelText = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));
                            ad.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    deleteFriend();
                                }
                            });

                            ad.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });

                            ad.setCancelable(true);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    });

                    // Asks the activity to rebuild its options menu after the flags have changed,
                    // and then shows the translated confirmation.
                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_accepted", mActivity.getString(R.string.friend_request_accepted)));
                }

                @Override
                public void onFailure(String[] messages) {
                    mActivity.showMessages(messages);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declines the shown user's request through the model's static decline method, which is looked
     * up the same way as in acceptFriend. On success the state returns to the one where a new
     * request can be sent: only canFriendRequest is true.
     */
    public void declineFriend() {
        try {
            Class clazz = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist");

            Class<?> params[] = new Class[2];
            params[0] = int.class;
            params[1] = GeneralResponseHandler.class;

            Method method = clazz.getDeclaredMethod("decline", params);

            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onSuccess() {
                    mActivity.canFriendRequest = true;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    // The accept controls are swapped for the add-friend button, which gets the
                    // same RequestActivity listener as in binding.
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle data = new Bundle();
                            data.putInt("user_id", mUser.getId());
                            data.putString("user_name", mUser.getName());
                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", data);
                        }
                    });
                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_declined", mActivity.getString(R.string.action_add_to_blacklist)));
                }

                @Override
                public void onFailure(String[] messages) {
                    mActivity.showMessages(messages);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the friendship through the model's static delete method. On success the flags match the
     * no-relation state, with only canFriendRequest true, and every friendship control on the card
     * except add-friend is hidden.
     */
    public void deleteFriend() {
        try {
            Class clazz = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist");

            Class<?> params[] = new Class[2];
            params[0] = int.class;
            params[1] = GeneralResponseHandler.class;

            Method method = clazz.getDeclaredMethod("delete", params);

            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onSuccess() {
                    mActivity.canFriendRequest = true;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    // All five friendship views are set explicitly, so the card is correct
                    // whichever of them was visible before.
                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);

                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle data = new Bundle();
                            data.putInt("user_id", mUser.getId());
                            data.putString("user_name", mUser.getName());
                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", data);
                        }
                    });

                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_deleted", mActivity.getString(R.string.friend_request_deleted)));
                }

                @Override
                public void onFailure(String[] messages) {
                    mActivity.showMessages(messages);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Withdraws a request the current user sent. It invokes the same static delete method with the
     * shown user's id and leaves the flags and the card in the same state as deleteFriend; only
     * the message shown differs.
     */
    public void deleteRequest() {
        try {
            Class clazz = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist");

            Class<?> params[] = new Class[2];
            params[0] = int.class;
            params[1] = GeneralResponseHandler.class;

            Method method = clazz.getDeclaredMethod("delete", params);

            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onSuccess() {
                    mActivity.canFriendRequest = true;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);

                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle data = new Bundle();
                            data.putInt("user_id", mUser.getId());
                            data.putString("user_name", mUser.getName());
                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", data);
                        }
                    });

                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_canceled", mActivity.getString(R.string.friend_request_canceled)));
                }

                @Override
                public void onFailure(String[] messages) {
                    mActivity.showMessages(messages);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while no user is set. Otherwise it returns the number of entries plus the fixed
     * rows: 5 in edit mode (card, edit, media, upload, message) and 3 otherwise (card, media,
     * message). Sections A with 2 fields and B with none give 6 entries and a count of 11 in edit
     * mode, and 4 entries and a count of 7 otherwise.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (mUser != null) {
            count = mFieldEditor.size();
            count += mEdit ? 5 : 3;
        }

        return count;
    }

    /**
     * Applies the same slot mapping as onBindViewHolder, then picks the type. Slots 0 to 3 have
     * fixed types, slots inside mFieldEditor use instanceof on the entry, and the slot after the
     * last entry is TYPE_MSG_BUTTON. In view mode with 4 entries, adapter position 6 becomes slot
     * 8; index 4 is past the list, so the row is the message button.
     */
    @Override
    public int getItemViewType(int position) {
        int type;

        if (!mEdit && position > 0) {
            position++;
        }
        if (!mEdit && position > 2) {
            position++;
        }
        if (position == 0) {
            type = TYPE_GENERAL;
        } else if (position == 1) {
            type = TYPE_EDIT;
        } else if (position == 2) {
            type = TYPE_MEDIA;
        } else if (position == 3) {
            type = TYPE_EDIT;
        } else if (position - 4 >= 0 && position - 4 < mFieldEditor.size()) {
            Object o = mFieldEditor.get(position - 4);

            if (o instanceof Section) {
                type = TYPE_SECTION;
            } else if (o instanceof BaseField) {
                type = TYPE_FIELD;
            } else {
                type = TYPE_EDIT;
            }
        } else {
            type = TYPE_MSG_BUTTON;
        }
        return type;
    }

    /**
     * Loads a user and their sections and rebuilds every row. The adapter subscribes to the user
     * so that later changes rebind the list. Edit mode is set by comparing the user's id with the
     * id of the stored logged-in user. Each section is followed by its fields and, in edit mode,
     * by a one-element array for its edit button: [A with 2 fields, B with none] gives A, a1, a2,
     * [A], B, [B].
     */
    public void setData(User user, Section[] sections) {
        mUser = user;
        mUser.addObserver(this);

        mEdit = (AuthUser.getInstance().load().getId() == mUser.getId());
        mFieldEditor.clear();

        for (Section s : sections) {
            mFieldEditor.add(s);
            Collections.addAll(mFieldEditor, s.getFields());

            // The section is wrapped in an array so that the instanceof checks in binding and
            // getItemViewType tell this edit row apart from the Section header row.
            if (mEdit) {
                Section[] sectionArr = { s };
                mFieldEditor.add(sectionArr);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the do-nothing listener. The main edit button calls it with no section, and a
     * section's edit button calls it with that section.
     */
    public void setOnSectionClickListener(OnSectionClickListener l) {
        mOnSectionClickListener = l;
    }

    /**
     * Called by the user or by any media slider this adapter observes. Every change rebinds all
     * rows, because the card, the photos header and the entries all read that state.
     */
    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }

    /**
     * Drops the user, so getItemCount returns 0, and empties the entries. It makes no notify call
     * itself.
     */
    public void clearData() {
        mUser = null;
        mFieldEditor.clear();
    }

    /**
     * Non-static so that its listeners can reach the adapter's mUser. The constructor wires the
     * activate button once for each holder, so binding does not reset that listener.
     */
    public class UserViewHolder extends ViewHolder {
        private TextView mUserName;
        private TextView mUserAge;
        private TextView lbLookingFor;
        private TextView mLookingFor;
        private ImageView mUserStatus;
        private TextView mUserLocation;
        private ImageView mUserLogo;
        private LinearLayout mLogoOnModeration;
        private TextView mTvLogoOnModeration;
        private LinearLayout mFabContainer;
        private FloatingActionButton mFabMessage;
        private FloatingActionButton mFabAddFriend;
        private FloatingActionButton mFabAcceptFriend;
        private FloatingActionButton mFabDeleteFriend;
        private FloatingActionButton mFabDeleteRequest;
        private Button mActivate;
        private FrameLayout mAcceptFriendBlock;
        private Button mAcceptFriend;
        private Button mDeclineFriend;
        private TextView mAcceptFriendMessage;

        UserViewHolder(View itemView) {
            super(itemView);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            lbLookingFor = (TextView) itemView.findViewById(R.id.lbLookingFor);
            mLookingFor = (TextView) itemView.findViewById(R.id.looking_for);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);
            mUserLocation = (TextView) itemView.findViewById(R.id.user_location);
            mUserLogo = (ImageView) itemView.findViewById(R.id.user_logo);
            mLogoOnModeration = (LinearLayout) itemView.findViewById(R.id.logo_moderation_container);
            mTvLogoOnModeration = (TextView) itemView.findViewById(R.id.tvLogoOnModeration);
            mFabContainer = (LinearLayout) itemView.findViewById(R.id.fabContainer);
            mFabMessage = (FloatingActionButton) itemView.findViewById(R.id.fabMessage);
            mFabAddFriend = (FloatingActionButton) itemView.findViewById(R.id.fabAddFriend);
            mFabAcceptFriend = (FloatingActionButton) itemView.findViewById(R.id.fabAcceptFriend);
            mFabDeleteFriend = (FloatingActionButton) itemView.findViewById(R.id.fabDeleteFriend);
            mFabDeleteRequest = (FloatingActionButton) itemView.findViewById(R.id.fabDeleteRequest);
            mActivate = (Button) itemView.findViewById(R.id.activate_user);
            mAcceptFriendBlock = (FrameLayout) itemView.findViewById(R.id.acceptFriendDialogContainer);
            mAcceptFriend = (Button) itemView.findViewById(R.id.btnAccept);
            mDeclineFriend = (Button) itemView.findViewById(R.id.btnCancel);
            mAcceptFriendMessage = (TextView) itemView.findViewById(R.id.messageText);

            // Activation only exists on the own-profile card. The view's context may be a wrapper
            // around the activity, so one level of ContextWrapper is unwrapped to reach
            // MyProfileActivity; if one level is not enough, the cast fails.
            mActivate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (!(context instanceof MyProfileActivity)) {
                        context = ((ContextWrapper)context).getBaseContext();
                    }
                    final MyProfileActivity activity = (MyProfileActivity) context;

                    // The checks read the logged-in user, not mUser. Each failed check adds a
                    // translated message and the name of the field to fix. Region and country both
                    // map to "location", which is added only once: with region 0 and an empty
                    // country, errors holds two messages and errorFields only "location".
                    final User authUser = AuthUser.getInstance();

                    ArrayList<String> errors = new ArrayList<String>();
                    ArrayList<String> errorFields = new ArrayList<String>();
                    if (authUser.getRegionId() == 0) {
                        errors.add(LanguagePages.getInstance().get("error_region_empty", activity.getString(R.string.error_region_empty)));
                        errorFields.add("location");
                    }
                    if (authUser.getCountryCode().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_country_empty", activity.getString(R.string.error_country_empty)));
                        if (!errorFields.contains("location")) {
                            errorFields.add("location");
                        }
                    }
                    if (authUser.getNickname().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_nickname_empty", activity.getString(R.string.error_nickname_empty)));
                        errorFields.add("nickname");
                    }
                    if (!authUser.getIsLogo()) {
                        errors.add(LanguagePages.getInstance().get("error_logo_empty", activity.getString(R.string.error_logo_empty)));
                        errorFields.add("logo");
                    }
                    if (authUser.getUserType().getCode().isEmpty()) {
                        errors.add(LanguagePages.getInstance().get("error_usertype_empty", activity.getString(R.string.error_usertype_empty)));
                        errorFields.add("user_type");
                    }

                    // There are three outcomes. With a logo on moderation and nothing missing, the
                    // server decides; with anything missing, the messages and a dialog to fix the
                    // fields are shown; otherwise activation starts at once. errors and
                    // errorFields are filled together, so errors is non-empty exactly when
                    // errorFields is.
                    if (authUser.getIsLogoOnModeration() && errorFields.isEmpty()) {
                        RequestParams params = new RequestParams();

                        ApiClient.getInstance().post("users/checkAvailableUserActivation", params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                // The response's data map must hold "fields" as a list or as a
                                // map. An empty one lets activation go ahead, and a non-empty one
                                // shows the moderation notice.
                                Map<String, Object> order = (Map<String, Object>) response.get("data");

                                if (order.containsKey("fields") && order.get("fields") instanceof ArrayList) {
                                    // An empty "fields" list, like an empty map below, means
                                    // activation is allowed.
                                    ArrayList<Object> fields = (ArrayList<Object>) order.get("fields");

                                    if (fields.isEmpty()) {
                                        activateUser(activity);

                                    } else {
                                        activity.showMessage(LanguagePages.getInstance()
                                                .get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
                                    }
                                } else if (order.containsKey("fields") && order.get("fields") instanceof Map) {

                                    Map<String, Object> fields = (Map<String, Object>) order.get("fields");

                                    if (fields.isEmpty()) {
                                        activateUser(activity);

                                    } else {
                                        activity.showMessage(LanguagePages.getInstance()
                                                .get("text_logo_on_moderation", activity.getString(R.string.text_logo_on_moderation)));
                                    }
                                } else {
                                    // A data map without "fields", or with "fields" of any other
                                    // type, shows a plain "Error" text, as a failed request does.
                                    activity.showMessage("Error");
                                }
                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {

                                activity.showMessage("Error");

                            }
                        });
                    } else if (errors.size() > 0) {
                        // The messages are shown first, then a dialog offers one option for each
                        // field that needs fixing.
                        activity.showMessages(errors.toArray(new String[0]));
                        Dialog dialog = new Dialog(activity);

                        dialog.setTitle(LanguagePages.getInstance().get("text_fill_fields", activity.getString(R.string.text_fill_fields)));
                        for (String field : errorFields) {
                            DialogOption option = null;

                            // The location option passes focus_on set to "location" to the edit
                            // screen; the nickname and user type options open it with no extras.
                            if (field.equals("location")) {
                                option = new DialogOption() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int itemId) {
                                        Bundle data = new Bundle();
                                        data.putString("focus_on", "location");
                                        Base.getInstance().startModuleActivity("users", "EditActivity", data);
                                    }
                                };

                                option.setText(LanguagePages.getInstance().get("field_location", activity.getString(R.string.field_location)));
                            } else if (field.equals("nickname")) {
                                option = new DialogOption() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int itemId) {
                                        Base.getInstance().startModuleActivity("users", "EditActivity");
                                    }
                                };

                                option.setText(LanguagePages.getInstance().get("field_nickname", activity.getString(R.string.field_name)));
                            } else if (field.equals("logo")) {
                                option = new DialogOption() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int itemId) {
                                        // Same permission flow as tapping the logo on the
                                        // own-profile card: the missing permissions are requested,
                                        // or the avatar dialog opens when both are granted.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                                (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                            ArrayList<String> permissions = new ArrayList<>();

                                            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                permissions.add(android.Manifest.permission.CAMERA);
                                            }
                                            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                                            }
                                            activity.getPermissions(permissions);
                                        } else {
                                            activity.changeAvatarDialog();
                                        }
                                    }
                                };

                                option.setText(LanguagePages.getInstance().get("field_logo", activity.getString(R.string.field_logo)));
                            } else if (field.equals("user_type")) {
                                option = new DialogOption() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int itemId) {
                                        Base.getInstance().startModuleActivity("users", "EditActivity");
                                    }
                                };

                                option.setText("User type");
                            }

                            // option stays null only for a field name with no branch above, and
                            // such names add nothing to the dialog.
                            if (option != null) {
                                dialog.addOption(option);
                            }
                        }

                        dialog.show();
                    } else {
                        activateUser(activity);
                    }
                }
            });
        }
        /**
         * Clears the logo's drawable when the holder is finalized, which drops the view's
         * reference to the bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Runs in two server steps. First UsersApiClient reports whether activation in search is
         * available. If it is, users/isActiveService is posted with the user_activate_in_search
         * gid; if not, the payment screen opens for that service. Every path hides the progress
         * indicator, and only a failure of the first step shows the server's messages.
         */
        private void activateUser(final MyProfileActivity activity){
            activity.showProgress(true);
            UsersApiClient.getInstance().availableUserActivateInSearch(new UsersResponseHandler() {
                @Override
                public void onSuccess(boolean success) {
                    // success false means activation is not available yet, so the user is sent to
                    // pay for the service instead.
                    if (success) {

                        RequestParams args = new RequestParams();
                        args.put("gid", "user_activate_in_search");
                        ApiClient.getInstance().post("users/isActiveService", args, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                mActivate.setVisibility(View.GONE);
                                mLogoOnModeration.setVisibility(View.GONE);

                                activity.showProgress(false);
                                // Both the stored logged-in user and the shown user are marked
                                // active, so the next bind of slot 0 keeps the activate button
                                // hidden.
                                AuthUser.getInstance().setActivity(true);
                                mUser.setActivity(true);

                                activity.showMessage(LanguagePages.getInstance().get("text_user_activated", activity.getString(R.string.success_user_activated)));
                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                activity.showProgress(false);
                            }
                        });
                    } else {
                        activity.showProgress(false);
                        // The payment screen is told which service to sell through the service_gid
                        // extra.
                        Bundle data = new Bundle();
                        data.putString("service_gid", "user_activate_in_search");
                        Base.getInstance().startModuleActivity("services", "PaymentActivity", data);
                    }
                }
                @Override
                public void onFailure(String[] messages) {
                    activity.showProgress(false);
                    activity.showMessages(messages);
                }
            });
        }
    }

    /**
     * Static, so it takes the user as an argument instead of reading mUser. The photos header text
     * view sits next to the slider.
     */
    public static class MediaViewHolder extends ViewHolder {
        private Slider mSlider;
        private TextView mPhotos;

        MediaViewHolder(User user, View itemView) {
            super(itemView);

            ViewStub mStub = (ViewStub) itemView.findViewById(R.id.slider_stub);

            // Base builds the slider for the user's id and name and is given the ViewStub that it
            // goes into.
            mSlider = Base.getInstance().getMediaSlider(user.getId(), user.getName(), mStub);
            mPhotos = (TextView) itemView.findViewById(R.id.text_photos);
        }
    }

    /**
     * Row for a section header. onBindViewHolder hides its name for a section with no fields
     * outside edit mode.
     */
    public static class SectionViewHolder extends ViewHolder {
        TextView mName;

        SectionViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.text_section);
        }
    }

    /**
     * Row for one field, showing its name and its value as a string.
     */
    public static class FieldViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;

        FieldViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mValue = (TextView) itemView.findViewById(R.id.tv_value);
        }
    }

    /**
     * Single-button row shared by the main edit button, the upload button and the per-section edit
     * buttons.
     */
    public static class EditViewHolder extends ViewHolder {
        Button mEdit;

        EditViewHolder(View itemView) {
            super(itemView);
            mEdit = (Button) itemView.findViewById(R.id.bt_edit);
        }
    }

    /**
     * Row holding the send-message button at the end of the list.
     */
    public static class BottomViewHolder extends ViewHolder {
        Button mSendMsgBtn;

        BottomViewHolder(View itemView) {
            super(itemView);
            mSendMsgBtn = (Button) itemView.findViewById(R.id.send_msg_btn);
        }
    }

    /**
     * Common base, so the single adapter type parameter covers every row kind. onBindViewHolder
     * casts to the concrete holder according to the slot.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
