package digital.am.kyserandroidapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and works its views as a user would. */
public final class TestApp {

    /**
     * Settles the main thread, then drops what launch started, so tests see only what they
     * trigger.
     */
    public static NavigationActivity launch() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, launchIntent()).setup().get();
        idle();
        skipStartedActivities();
        return activity;
    }

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Runs posted work after the click, so its result is visible on return.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Waits in real time for work on other threads, running what they post to the main thread. */
    public static void await(java.util.function.BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // Wall-clock time; running out is not an error, so callers check the outcome themselves.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // One last idle runs work posted just before the condition held.
        idle();
    }

    /** Clicks the view that shows this text, as the buttons that carry only an onClick handler. */
    public static void clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively on contained text; the first match is
        // clicked, and no match throws.
        found.get(0).performClick();
        idle();
    }

    /** Forgets the activities started so far, such as the microphone permission request. */
    public static void skipStartedActivities() {
        // Reading an intent removes it from the queue, so this empties it.
        while (nextStartedActivity() != null) {
        }
    }

    public static Intent nextStartedActivity() {
        // Recorded on the application, so this sees activities started from any activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
