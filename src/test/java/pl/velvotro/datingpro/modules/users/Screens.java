package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Helpers of the users' screens tests: lists laid out in full, and snackbars that a previous
 * test left queued (the design library keeps them in a static manager whose timeouts never run
 * in a test's looper).
 */
final class Screens {
    private Screens() {
    }

    /** The RecyclerView with this id, laid out tall enough for every row. */
    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list;
    }

    /** Forgets the snackbars shown before, so the next one shows at once. */
    static void clearSnackbars() {
        try {
            Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
