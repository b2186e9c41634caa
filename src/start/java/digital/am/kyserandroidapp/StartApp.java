/*
 * Starts the app in Robolectric the way a launcher would, then reports the first screen. The
 * launch intent's component picks the activity class by reflection, so whichever activity the
 * manifest marks as launcher is built and set up. The main looper is then drained so posted work
 * lands before anything is read. A recursive walk prints the visible views, and the decor view is
 * drawn into a bitmap at its laid-out size.
 */
package digital.am.kyserandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the app in Robolectric from the manifest's launcher intent, with
 * the real Application class, prints what the first screen shows and saves it as
 * target/start.png. It asserts nothing. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's launcher entry; if none is declared it
        // returns null and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String activityName = launch.getComponent().getClassName();
        // asSubclass throws ClassCastException at once if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible, so its window is
        // attached and laid out before it is drawn.
        Activity app = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Runs tasks posted during setup, such as fragment transactions, so their views appear in
        // the dump and the image.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + activityName + " (" + RuntimeEnvironment.getApplication().getClass().getName() + ")");
        View root = app.getWindow().getDecorView();
        print(root);

        // The qualifiers set a 360x640dp xhdpi screen, that is 720x1280 pixels; the bitmap takes
        // the decor view's measured size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // Returns before recursing, so a hidden or fully off-screen group drops its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // A view with text prints its text; a leaf with an id prints its id and selection; a group
        // without text only recurses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + (view.isSelected() ? " (selected)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
