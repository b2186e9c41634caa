/*
 * Hosts the app's main tabs, swapping one fragment at a time into the main view for home,
 * metronome, tuner, fingering or note, and keeps the tab buttons' selected state in step. The
 * starting screen comes from the launch intent. Whenever the screen changes or the metronome
 * signals ready, it shows a docked GlobalMetronomeFragment on every screen except the metronome's
 * own, if the metronome is playing or was left playing, and moves the main view's bottom guideline
 * to fit it. It also starts the instructions and About activities, records video with the camera
 * app and passes the result to VideoSharingActivity, and asks for microphone permission on create.
 */
package digital.am.kyserandroidapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import digital.am.kyserandroidapp.chordfingering.ChordFingeringFragment;
import digital.am.kyserandroidapp.chordnote.ChordNoteFragment;
import digital.am.kyserandroidapp.home.HomeFragment;
import digital.am.kyserandroidapp.metronome.GlobalMetronomeFragment;
import digital.am.kyserandroidapp.metronome.MetronomeControl;
import digital.am.kyserandroidapp.metronome.MetronomeFragment;
import digital.am.kyserandroidapp.metronome.MetronomeState;
import digital.am.kyserandroidapp.tuner.TunerFragment;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class NavigationActivity extends FragmentActivity {

    /**
     * Extra key holding a Screen value that picks the first tab when the activity is started other
     * than from the launcher.
     */
    public static final String ACTIVE_TAB = "digital.am.kyserandroidapp.ACTIVE_TAB";
    /**
     * Extra key under which the recorded video's Uri goes to VideoSharingActivity, which reads it
     * back with this same constant.
     */
    public static final String VIDEO_URI = "digital.am.kyserandroidapp.VIDEO_URI";
    /**
     * SharedPreferences file that remembers, per instructions activity, whether it has already
     * been shown.
     */
    public static final String PREFS_NAME = "LocalAppPrefs";

    /**
     * Request code matched in onActivityResult to pick out the camera's result from others
     * arriving there.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2;

    /**
     * Fret number kept on the activity, so it outlives the fragments that showMainView replaces.
     */
    int capoPosition = 0;

    GlobalMetronomeFragment globalMet;
    MetronomeFragment metronomeFragment = new MetronomeFragment();
    TunerFragment tunerFragment = new TunerFragment();
    ChordFingeringFragment fingeringFragment = new ChordFingeringFragment();
    ChordNoteFragment noteFragment = new ChordNoteFragment();
    /**
     * Activity opened by the instructions button; null hides the button, as set in
     * setInstructionsActivity.
     */
    Class<?> instructionsActivity;

    FrameLayout globalMetFrame;
    Guideline mainViewBottom;
    ArrayList<ImageButton> tabButtons;
    ImageButton instructionsBtn;

    MetronomeControl metronome;
    Disposable metReadySubscription;
    /**
     * Starts null, so the first showScreen call with a real Screen never matches it and always
     * builds a screen.
     */
    Screen currentScreen;

    /**
     * Guideline fractions of the layout height: 0.86 stops the main view at 86% while the docked
     * metronome is shown, and 1.0 lets it reach the bottom.
     */
    float mainViewBottomWithMet = 0.86f;
    float mainViewBottomWithoutMet = 1.0f;

    public enum Screen {
        HOME,
        METRONOME,
        TUNER,
        FINGERING,
        NOTE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        metronome = MetronomeControl.getInstance();

        // Disposed in onDestroy, so the callback never fires after the activity has been destroyed.
        metReadySubscription = metronome.ready().subscribe(this::onMetronomeConnected);

        globalMet = new GlobalMetronomeFragment();

        globalMetFrame = findViewById(R.id.globalMetView);
        mainViewBottom = findViewById(R.id.mainViewBottomGuideline);
        instructionsBtn = findViewById(R.id.instructionsBtn);

        tabButtons = new ArrayList<ImageButton>();
        // The order of this list fixes the indexes highlightTabButton takes: 0 metronome, 1 tuner,
        // 2 fingering, 3 chord, as showScreen passes them.
        tabButtons.add(findViewById(R.id.metronomeBtn));
        tabButtons.add(findViewById(R.id.tunerBtn));
        tabButtons.add(findViewById(R.id.fingeringBtn));
        tabButtons.add(findViewById(R.id.chordBtn));

        Intent intent = getIntent();
        // A launcher start opens HOME; any other start, with or without an action (the
        // notification's has none), must carry a Screen in ACTIVE_TAB.
        boolean isMainIntent = Intent.ACTION_MAIN.equals(intent.getAction());
        Screen activeTab = isMainIntent ? Screen.HOME : (Screen)intent.getSerializableExtra(ACTIVE_TAB);
        showScreen(activeTab);

        // Permission is asked for only when it is not yet granted; the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public void showHome(View view) {
        showScreen(Screen.HOME);
    }

    public void showMetronome(View view) {
        showScreen(Screen.METRONOME);
    }

    public void showTuner(View view) {
        showScreen(Screen.TUNER);
    }

    public void showFingering(View view) {
        showScreen(Screen.FINGERING);
    }

    public void showNote(View view) {
        showScreen(Screen.NOTE);
    }

    public void showInstructions(View view) {
        Intent instructions = new Intent(this, instructionsActivity);
        startActivity(instructions);
    }

    public void showAbout(View v) {
        Intent about = new Intent(this, AboutActivity.class);
        startActivity(about);
    }

    public void showRecorder(View view) {
        PackageManager pm = getPackageManager();

        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (!hasCamera) {
            Log.d("VIDEO RECORDER", "no camera available");
        } else {
            Intent videoRecorder = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // These three extras ask the camera app to open the front camera; the keys are passed
            // as plain strings.
            videoRecorder.putExtra("android.intent.extras.CAMERA_FACING", 1);
            videoRecorder.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            videoRecorder.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            // resolveActivity returns null when no installed app handles video capture; starting
            // anyway would throw ActivityNotFoundException, so in that case the tap does nothing.
            if (videoRecorder.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(videoRecorder, REQUEST_VIDEO_CAPTURE);
            }
        }
    }

    public void setCapoPosition(int fret) {
        capoPosition = fret;
    }

    public int getCapoPosition() {
        return capoPosition;
    }

    /**
     * Null hides the button with INVISIBLE, so it keeps its layout space. A non-null class shows
     * the button and, the first time that class is set on this device, opens it at once.
     */
    public void setInstructionsActivity(Class<?> activity) {
        instructionsActivity = activity;

        boolean currentlyVisible = instructionsActivity != null;

        int visibility = currentlyVisible ? View.VISIBLE : View.INVISIBLE;
        instructionsBtn.setVisibility(visibility);

        if (currentlyVisible) {
            // The key is per class: a class named Foo gets "seenInstructionsFoo", so each class's
            // instructions open automatically only once.
            String prefName = "seenInstructions" + instructionsActivity.getSimpleName();
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            boolean seen = settings.getBoolean(prefName, false);

            if (!seen) {
                // showInstructions ignores its view argument, so null is passed. The seen flag is
                // written after the start, and apply saves it in the background.
                showInstructions(null);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(prefName, true);
                editor.apply();
            }
        }
    }

    // Metronome

    protected void onMetronomeConnected(MetronomeState metState) {
        showMetronomeIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        metReadySubscription.dispose();
    }

    private void showScreen(Screen screen) {
        // A repeated tap on the current tab skips re-creating the fragment and committing another
        // transaction.
        if (currentScreen == screen){
            return;
        }

        currentScreen = screen;

        if (currentScreen == Screen.METRONOME) {
            showMainView(metronomeFragment);
            highlightTabButton(0);
            showMetronomeIfNeeded();
        } else if (currentScreen == Screen.TUNER) {
            showMainView(tunerFragment);
            highlightTabButton(1);
            showMetronomeIfNeeded();
        } else if (currentScreen == Screen.FINGERING) {
            showMainView(fingeringFragment);
            highlightTabButton(2);
            showMetronomeIfNeeded();
        } else if (currentScreen == Screen.NOTE) {
            showMainView(noteFragment);
            highlightTabButton(3);
            showMetronomeIfNeeded();
        } else {
            // Unlike the other tabs, home gets a new HomeFragment each time instead of a kept
            // instance; index -1 clears all tab highlights.
            showMainView(new HomeFragment());
            highlightTabButton(-1);
            showMetronomeIfNeeded();
        }
    }

    private void showMainView(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // replace removes whatever fragment is in mainView before adding this one, so only one tab
        // shows at a time; commit applies the change asynchronously.
        transaction.replace(R.id.mainView, fragment);
        transaction.commit();
    }

    private void highlightTabButton(int index) {
        for (ImageButton button : tabButtons) {
            button.setSelected(false);
        }

        if (index >= 0) {
            tabButtons.get(index).setSelected(true);
        }
    }

    private void showMetronomeIfNeeded() {
        // Example: on TUNER with the metronome playing, shouldShowMetronome and notOnMetScreen are
        // both true, so the bar shows; on METRONOME the result is false whatever the state.
        boolean notOnMetScreen = currentScreen != Screen.METRONOME;

        MetronomeState state = metronome.getState();

        boolean shouldShowMetronome = state.isLeftPlayingFromMetronomeScreen() || state.isPlaying();

        toggleGlobalMetronome(shouldShowMetronome ? notOnMetScreen : false);
    }

    private void toggleGlobalMetronome(boolean visible) {
        // The ready subscription in onCreate is made before globalMet is created, so a callback
        // that runs that early finds null here and returns.
        if (globalMet == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The isAdded checks keep the single instance from being added twice or removed when
        // absent.
        if (visible) {
            if (!globalMet.isAdded()) {
                transaction.add(R.id.globalMetView, globalMet);
            }

            moveBottomViewGuideline(mainViewBottomWithMet);
        } else {
            if (globalMet.isAdded()) {
                transaction.remove(globalMet);
            }

            moveBottomViewGuideline(mainViewBottomWithoutMet);
        }

        transaction.commit();
    }

    /**
     * guidePercent places the guideline at a fraction of the parent's height; setting the params
     * back makes the layout run again.
     */
    private void moveBottomViewGuideline(float percent) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mainViewBottom.getLayoutParams();
        params.guidePercent = percent;

        mainViewBottom.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands results of requests made by a fragment (the chord selector) on to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // On success, data carries the recorded file's Uri; cancelled or failed captures fall
        // through without action.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Uri videoUri = data.getData();

            Log.d("VIDEO RECORDER", videoUri.toString());

            Intent intent = new Intent(this, VideoSharingActivity.class);

            // Uri is Parcelable, so it travels as a parcelable extra, and VideoSharingActivity
            // reads it back with getParcelableExtra.
            intent.putExtra(VIDEO_URI, videoUri);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
