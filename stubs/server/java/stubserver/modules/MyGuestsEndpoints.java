/* Stand-in for the dating site's API server: my_guests endpoints (the visits that viewing a profile records). */
package stubserver.modules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class MyGuestsEndpoints implements Module {
    private final StubServer server;
    /** Profile visits, oldest first. */
    public final List<Visit> visits = new ArrayList<>();

    /** guestId viewed the profile of userId at date ("yyyy-MM-dd HH:mm:ss"). */
    public static class Visit {
        public final int userId;
        public final int guestId;
        public final String date;

        Visit(int userId, int guestId, String date) {
            this.userId = userId;
            this.guestId = guestId;
            this.date = date;
        }
    }

    public MyGuestsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // my_guests: my_guests/*
    }

    /** Records that guestId viewed the profile of userId now. */
    public void visit(int guestId, int userId) {
        visits.add(new Visit(userId, guestId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }
}
