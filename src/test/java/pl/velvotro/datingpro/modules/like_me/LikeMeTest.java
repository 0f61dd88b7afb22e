/*
 * Robolectric tests for the like-me screen and matches: liking back someone who liked you, swipe
 * and skip on the single card, reload, the info button, the matches list with its More button, the
 * handling of an inactive account, and how often an empty match result is reported. Seed data has
 * Tom liking Anna, so signing in as Anna shows Tom's card; other likes and accounts are added
 * through the stub server's store and like-me module.
 */
package pl.velvotro.datingpro.modules.like_me;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.modules.users.MyProfileActivity;
import pl.velvotro.datingpro.modules.users.ProfileActivity;
import pl.velvotro.datingpro.modules.im.ChatActivity;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.like_me.api.LikeMeApiClient;
import pl.velvotro.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import pl.velvotro.datingpro.modules.users.models.User;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.LikeMeEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LikeMeTest extends AppTest {

    /** Signs in as Anna (Tom liked her in the seed) and waits for Tom's card with its photo. */
    private LikeMeActivity cardOfTom() {
        signIn("anna@example.com", "secret1");
        final LikeMeActivity activity = show(LikeMeActivity.class, null);
        waitFor("Tom's card and photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewFlipper card = (ViewFlipper) activity.findViewById(pl.velvotro.datingpro.R.id.card);
                // Ready once the flipper holds one card and that card's photo has been loaded into
                // its ImageView.
                return card.getChildCount() == 1 && ((ImageView) card.findViewById(R.id.photo)).getDrawable() != null;
            }
        });
        // The card's label is the name, a comma and the age held by the server for user 2.
        assertTrue(texts(activity).toString(), texts(activity).contains("TomB, " + server().store().byId(2).age()));
        return activity;
    }

    @Test
    public void likingSomeoneWhoLikedYouOpensTheMatch() {
        LikeMeActivity likeMe = cardOfTom();
        likeMe.findViewById(pl.velvotro.datingpro.R.id.like).performClick();

        // Liking Tom back makes a match, so MatchActivity must start.
        MatchActivity match = started(MatchActivity.class);
        assertTrue(texts(match).toString(), texts(match).containsAll(Arrays.asList(
                "You and TomB like each other", "Start conversation", "Keep surfing")));

        match.findViewById(pl.velvotro.datingpro.R.id.btnConversation).performClick();
        Intent chat = startedIntent(ChatActivity.class);
        // "Start conversation" must open the chat with contact_id 2.
        assertEquals(2, chat.getIntExtra("contact_id", 0));

        match.findViewById(pl.velvotro.datingpro.R.id.btnSurf).performClick();
        final LikeMeActivity again = started(LikeMeActivity.class);
        waitFor("no more cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(again).contains("There are no more users to like");
            }
        });
    }

    @Test
    public void aSwipeLeftLikesAndASkipBeforeTheReplyLeavesTheCardsAlone() {
        LikeMeActivity likeMe = cardOfTom();
        ViewFlipper card = (ViewFlipper) likeMe.findViewById(pl.velvotro.datingpro.R.id.card);
        // Every event of the gesture shares one down time, t; each later event comes 20 ms after
        // the one before.
        long t = SystemClock.uptimeMillis();
        float[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last is UP and those between are MOVE, giving a drag
            // from x 400 to 100, 300 pixels to the left, at y 300.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 300, 0));
        }
        // Tom's card goes by a skip before the like's reply; the reply finds no card of Tom's to remove.
        likeMe.findViewById(pl.velvotro.datingpro.R.id.skip).performClick();

        Intent match = startedIntent(MatchActivity.class);
        // The like from the swipe still leads to the match with user 2, and the skip has already
        // emptied the cards.
        assertEquals(2, match.getIntExtra("user_id", 0));
        assertTrue(texts(likeMe).toString(), texts(likeMe).contains("There are no more users to like"));
    }

    @Test
    public void noMatchesAreReportedOnce() {
        signIn("anna@example.com", "secret1");
        // A one-element array counts the handler's calls, since the anonymous class cannot change
        // a local int.
        final int[] calls = new int[1];
        LikeMeApiClient.getInstance().getMatches(1, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(User[] users, int count) {
                calls[0]++;
            }
        });
        waitFor("the matches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls[0] > 0;
            }
        });
        // Anna has no matches, and the empty result must reach the handler exactly once.
        assertEquals(1, calls[0]);
    }

    @Test
    public void aMatchWhosePhotoFailedToLoadOpensToo() {
        // The server holds no file for Tom's photo, so its download fails.
        server().store().byId(2).logo = "photo.webp";
        signIn("anna@example.com", "secret1");
        final LikeMeActivity likeMe = show(LikeMeActivity.class, null);
        waitFor("Tom's card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the card is awaited here, not its photo, since the photo's download fails.
                return ((ViewFlipper) likeMe.findViewById(pl.velvotro.datingpro.R.id.card)).getChildCount() == 1;
            }
        });
        likeMe.findViewById(pl.velvotro.datingpro.R.id.like).performClick();

        MatchActivity match = started(MatchActivity.class);
        assertTrue(texts(match).toString(), texts(match).contains("You and TomB like each other"));
    }

    @Test
    public void infoSkipReloadAndMyMatches() {
        final LikeMeActivity likeMe = cardOfTom();
        final ViewFlipper card = (ViewFlipper) likeMe.findViewById(pl.velvotro.datingpro.R.id.card);

        likeMe.findViewById(pl.velvotro.datingpro.R.id.btnInfo).performClick();
        Intent profile = startedIntent(ProfileActivity.class);
        assertEquals(2, profile.getIntExtra("id", 0));

        likeMe.findViewById(pl.velvotro.datingpro.R.id.skip).performClick();
        // The skip removes the only card, leaving none.
        assertEquals(0, card.getChildCount());
        assertTrue(texts(likeMe).toString(), texts(likeMe).contains("There are no more users to like"));

        likeMe.findViewById(pl.velvotro.datingpro.R.id.reloadBtn).performClick();
        waitFor("Tom's card again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reload must fetch Tom's card again and show the like-me layout.
                return card.getChildCount() == 1 && likeMe.findViewById(pl.velvotro.datingpro.R.id.like_me_layout).getVisibility() == View.VISIBLE;
            }
        });

        shadowOf(likeMe).clickMenuItem(pl.velvotro.datingpro.R.id.action_like_me_my_matches);
        final MatchesActivity matches = started(MatchesActivity.class);
        waitFor("no matches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(matches).contains("You have no matches yet");
            }
        });
    }

    @Test
    public void anAccountNotActiveIsSentToItsProfile() {
        // User 1, Anna, is marked inactive before she signs in.
        server().store().byId(1).active = false;
        signIn("anna@example.com", "secret1");

        // Creating the activity is enough for the check to run.
        Robolectric.buildActivity(LikeMeActivity.class).create();

        assertEquals(Arrays.asList("Your profile is not active yet. Complete it and activate it to appear in search."),
                Arrays.asList(Messages.getInstance().get()));
        // It also starts her own profile screen.
        startedIntent(MyProfileActivity.class);
    }

    @Test
    public void matchesComePageByPage() {
        LikeMeEndpoints likes = server().module(LikeMeEndpoints.class);
        int first = 0;
        for (int i = 1; i <= 11; i++) {
            // Eleven new accounts each like Anna and are liked back, so Anna has eleven matches.
            Account a = server().store().register("match" + i + "@example.com", "secret", "Match" + i, "male", "1990-01-01");
            likes.like(1, a.id);
            likes.like(a.id, 1);
            // Keeps the id of the first registered account; the test relies on ids never being 0.
            first = first == 0 ? a.id : first;
        }
        signIn("anna@example.com", "secret1");
        MatchesActivity matches = show(MatchesActivity.class, null);
        final RecyclerView list = (RecyclerView) matches.findViewById(R.id.matches);
        waitFor("first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first page is expected to hold 11 items.
                return list.getAdapter().getItemCount() == 11;
            }
        });
        // Measuring with 0 specs leaves the size unspecified; the tall 2000 pixel layout then
        // binds every row, so rows at positions 10 and 11 exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View more = list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.btMore);
        // Position 10, the last of the 11 items, carries the visible More button.
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(texts(list).toString(), texts(list).contains("Match1"));

        more.performClick();
        waitFor("second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One more item appears after the click, and at position 11 the More button is
                // gone.
                return list.getAdapter().getItemCount() == 12;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertTrue(texts(list).toString(), texts(list).contains("Match11"));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.btMore).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user).performClick();
        Intent profile = startedIntent(ProfileActivity.class);
        // Position 0 must open the profile of the first registered match.
        assertEquals(first, profile.getIntExtra("id", 0));
    }
}
