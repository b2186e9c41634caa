/*
 * Checks a cold start through the manifest's launcher intent, without the TestApp helpers. The
 * launcher entry must be NavigationActivity, which opens on the home pager with three slides and
 * the first slide's title. No tab button is selected, and the last permission request asks for the
 * microphone alone.
 */
package digital.am.kyserandroidapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensHomeWithThreeSlidesAndAsksForTheMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NavigationActivity.class.getName(), launch.getComponent().getClassName());

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        // Drains the main looper so the pager's fragments have created their views before they are
        // looked up.
        shadowOf(getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("NEW LOW-TENSION CAPO", ((TextView) activity.findViewById(R.id.slideText1)).getText().toString());
        // A fresh start is on home, so none of the four tab buttons is selected.
        for (int id : new int[] {R.id.metronomeBtn, R.id.tunerBtn, R.id.fingeringBtn, R.id.chordBtn}) {
            assertFalse(activity.findViewById(id).isSelected());
        }
        // assertArrayEquals also fails if any other permission is requested alongside the
        // microphone.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
