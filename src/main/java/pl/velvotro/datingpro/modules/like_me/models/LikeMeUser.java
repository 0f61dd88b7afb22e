/*
 * Builds one page of a ViewFlipper for a user. It inflates the item layout through a ViewStub
 * placed in a new LinearLayout, then writes the name with the separator and age tinted. It shows
 * the user's "big" icon scaled to a square. When that icon is not there yet, the inner UserLogo
 * observes the User and fills the image on a later notification.
 */
package pl.velvotro.datingpro.modules.like_me.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Observable;
import java.util.Observer;

import pl.velvotro.datingpro.modules.like_me.R;
import pl.velvotro.datingpro.modules.users.models.User;

public class LikeMeUser {

    private TextView nameView;
    private User mUser;
    private ViewStub stub;
    private View itemView;

    /**
     * imageSize is the side in pixels of the square photo; the layout is added to the flipper
     * before inflation, so each instance adds one more child page.
     */
    public LikeMeUser(ViewFlipper view, User user, int imageSize) {
        Context context = view.getContext();
        mUser = user;
        LinearLayout layout = new LinearLayout(context);
        stub = new ViewStub(context);
        view.addView(layout);
        stub.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        stub.setLayoutResource(R.layout.like_me_item);
        layout.addView(stub);

        itemView = stub.inflate();
        ImageView imageView = (ImageView) itemView.findViewById(R.id.photo);
        String name = user.getName();

        SpannableStringBuilder text = new SpannableStringBuilder(name + context.getString(R.string.separator) + " " + user.getAge());
        ForegroundColorSpan style = new ForegroundColorSpan( ContextCompat.getColor(context, R.color.text_main_color) );
        // The span starts at name.length(), so only the separator and age take the main text
        // colour; for the name "Ann" it covers index 3 to the end.
        text.setSpan(style, name.length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        nameView = (TextView) itemView.findViewById(R.id.name);
        nameView.setText(text);

        Bitmap bm = user.getIcon().get("big");

        if(bm != null) {
            // Both sides are scaled to imageSize, so a non-square icon is stretched rather than
            // cropped.
            imageView.setImageBitmap( Bitmap.createScaledBitmap(bm, imageSize, imageSize, true) );
        } else {
            // Loads the photo once the user's icon becomes available
            new UserLogo(user, imageView, imageSize);
        }
    }

    public View getView() {
        return itemView;
    }

    public User getUser() {
        return mUser;
    }

    class UserLogo implements Observer {

        private ImageView mImageView;
        private int mSize;

        public UserLogo(User user, ImageView imageView, int size) {
            mImageView = imageView;
            mSize = size;
            user.addObserver(this);
        }

        /**
         * Runs on each User notification; while the big icon is still null the view is left
         * unchanged until a later call.
         */
        @Override
        public void update(Observable observable, Object data) {
            User user = (User) observable;
            Bitmap bm = user.getIcon().get("big");

            if(bm != null) {
                mImageView.setImageBitmap( Bitmap.createScaledBitmap(bm, mSize, mSize, true) );
            }
        }

        @Override
        protected void finalize() throws Throwable {
            mImageView.setImageDrawable(null);
            super.finalize();
        }
    }
}
