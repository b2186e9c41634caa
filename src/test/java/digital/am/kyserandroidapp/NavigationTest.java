/*
 * Checks the navigation activity's top-level behaviour: the home slide pager with its tab strip
 * and link buttons, and the four tab buttons that swap screens in the main view. It also covers
 * the metronome observer across the activity's lifecycle, the about links, and video recording
 * through to sharing. Most tests start from TestApp.launch, which empties the queue of started
 * activities first. Recording relies on the shadow package manager: the test adds a camera feature
 * and then a capture activity, one step at a time, to show the record button needs both. The
 * nested provider supplies the recorded video's MIME type for the share intent.
 */
package digital.am.kyserandroidapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import digital.am.kyserandroidapp.home.HomeSlidePageFragment;
import digital.am.kyserandroidapp.metronome.MetronomeControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static digital.am.kyserandroidapp.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void homeSlidesShowTheirPicturesTextsAndLinksWithTabsFollowingThePager() {
        NavigationActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        TabLayout tabs = activity.findViewById(R.id.pager_tab_layout);
        assertEquals(3, tabs.getTabCount());
        String[][] slides = {
                {"NEW LOW-TENSION CAPO", "http://www.capo-store.example/store/low-tension-capo/"},
                {"MAPLE AND ROSEWOOD", "http://www.capo-store.example/store/acoustic-guitars/"},
                {"INDIVIDUAL CLEANING WIPES", "http://www.capo-store.example/store/care-products/"}};
        int[] images = {R.drawable.home_screen_low_tension_capo, R.drawable.home_maple_rosewood, R.drawable.home_cleaning_wipes};
        for (int i = 0; i < 3; i++) {
            // Jumps without smooth scrolling; the tab strip must follow the pager's page.
            pager.setCurrentItem(i, false);
            idle();
            assertEquals(i, tabs.getSelectedTabPosition());
            // Fetches from the adapter the fragment the pager holds for page i.
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            View slide = shown.getView();
            assertEquals(slides[i][0], text(slide, R.id.slideText1));
            // getCreatedFromResId tells which drawable resource the image was loaded from.
            assertEquals(images[i], shadowOf(((ImageView) slide.findViewById(R.id.slideImage)).getDrawable()).getCreatedFromResId());
            slide.findViewById(R.id.slideBtn).performClick();
            // Each slide button starts a VIEW intent whose data is the slide's address.
            Intent link = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(slides[i][1], link.getDataString());

            // The system rebuilds a slide from its class name and arguments after process death.
            Fragment rebuilt = Fragment.instantiate(activity, HomeSlidePageFragment.class.getName(), shown.getArguments());
            // Added with no container, so the view is created but not attached anywhere.
            activity.getSupportFragmentManager().beginTransaction().add(rebuilt, null).commitNow();
            assertEquals(slides[i][0], text(rebuilt.getView(), R.id.slideText1));
            rebuilt.getView().findViewById(R.id.slideBtn).performClick();
            assertEquals(slides[i][1], nextStartedActivity().getDataString());
        }
        // The other direction: selecting a tab moves the pager.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tabButtonsShowTheirScreensAndAreTheOnlyOneSelected() {
        NavigationActivity activity = launch();
        // Parallel arrays: each tab button, a view that only its screen holds, and the visibility
        // the instructions button must have there.
        int[] buttons = {R.id.metronomeBtn, R.id.tunerBtn, R.id.fingeringBtn, R.id.chordBtn};
        int[] screens = {R.id.tempoValue, R.id.frequencyLabel, R.id.notePicker, R.id.changeFingeringBtn};
        int[] help = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertNotNull(activity.findViewById(screens[i]));
            for (int other : buttons) {
                // Exactly one tab button is selected, the one just clicked.
                assertEquals(other == buttons[i], activity.findViewById(other).isSelected());
            }
            assertEquals(help[i], activity.findViewById(R.id.instructionsBtn).getVisibility());
        }

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainView);
        click(activity, R.id.chordBtn);
        // Clicking the tab already shown keeps the same fragment instance.
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.mainView));

        // Home and About are found by their text, as they carry only click handlers.
        clickText(activity, "Home");
        assertNotNull(activity.findViewById(R.id.pager));
        for (int button : buttons) {
            assertFalse(activity.findViewById(button).isSelected());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.instructionsBtn).getVisibility());

        skipStartedActivities();
        clickText(activity, "About");
        assertEquals(AboutActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDestroyedActivityNoLongerListensForTheMetronome() {
        // setup() takes the activity to resumed, where it is observing the metronome's ready
        // state.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, launchIntent()).setup();
        assertTrue(MetronomeControl.getInstance().ready().hasObservers());
        // Full teardown; the singleton MetronomeControl must then have no observers.
        controller.pause().stop().destroy();
        assertFalse(MetronomeControl.getInstance().ready().hasObservers());
    }

    @Test
    public void aboutLinksOpenTheirAddressesAndCloseFinishes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String[][] links = {
                {"Learn more", "http://www.vendor.example/app-learn-more-link/"},
                {"Privacy policy", "http://www.vendor.example/app-privacy-policy-link/"},
                {"Terms of use", "http://www.vendor.example/app-terms-of-use-link/"},
                {"Support", "http://www.vendor.example/app-support-link/"}};
        for (String[] link : links) {
            clickText(about, link[0]);
            Intent opened = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
        // The about screen shows no metronome status bar while the metronome has never played.
        assertNull(about.findViewById(R.id.statusLabel));
        clickText(about, "Close");
        assertTrue(about.isFinishing());
    }

    @Test
    public void recordingNeedsACameraThenOpensTheVideoToPlayAndShare() {
        NavigationActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // The activity's own for-result queue still holds the microphone permission request, since
        // launch drains only the application's queue.
        assertEquals(NavigationActivity.PERMISSIONS_REQUEST_RECORD_AUDIO, shadow.getNextStartedActivityForResult().requestCode);
        clickText(activity, "Record");
        // With no camera feature, Record starts nothing.
        assertNull(shadow.getNextStartedActivityForResult());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        clickText(activity, "Record");
        // The feature alone is not enough; nothing yet handles the capture intent.
        assertNull(shadow.getNextStartedActivityForResult());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        // Implicit activity intents resolve only to filters with the DEFAULT category, so the
        // filter needs it to match.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        clickText(activity, "Record");
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());

        Uri video = Uri.parse("content://com.example.camera.videos/7");
        // An OK result carrying the video's URI makes the activity open the sharing screen.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent sharing = nextStartedActivity();
        assertEquals(VideoSharingActivity.class.getName(), sharing.getComponent().getClassName());

        // Registered under the URI's authority so the video's type can be resolved from this
        // provider.
        Robolectric.setupContentProvider(Videos.class, "com.example.camera.videos");
        VideoSharingActivity share = Robolectric.buildActivity(VideoSharingActivity.class, sharing).setup().get();
        assertEquals(video.toString(), shadowOf((VideoView) share.findViewById(R.id.videoPlayer)).getVideoURIString());
        clickText(share, "Share");
        // Sharing wraps the SEND intent in a chooser; its type comes from the provider's getType.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
        clickText(share, "Cancel");
        assertTrue(share.isFinishing());
    }

    /** The capture app's provider of the recorded video: it knows the video's type. */
    public static class Videos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the same type, whatever its path.
            return "video/mp4";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
