/*
 * Shows an About screen whose buttons open fixed web pages through a view intent, and docks the
 * shared metronome bar at the bottom while the metronome is playing or was left playing from its
 * own screen. Each resume subscribes to the metronome's ready signal, and each pause disposes that
 * subscription. When the signal arrives, the activity reads the current MetronomeState, adds or
 * removes its GlobalMetronomeFragment, and moves a bottom guideline to make room for the bar or
 * take it back.
 */
package digital.am.kyserandroidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import digital.am.kyserandroidapp.metronome.GlobalMetronomeFragment;
import digital.am.kyserandroidapp.metronome.MetronomeControl;
import digital.am.kyserandroidapp.metronome.MetronomeState;

import io.reactivex.disposables.Disposable;

public class AboutActivity extends FragmentActivity {

    MetronomeControl metronome;
    GlobalMetronomeFragment globalMet;

    FrameLayout globalMetFrame;
    Guideline globalMetTopGuideline;

    Disposable metReadySubscription;

    /**
     * Height of the docked bar in dp, converted to pixels before it goes on the guideline.
     */
    private static int metronomeHeight = 58;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        metronome = MetronomeControl.getInstance();
        globalMet = new GlobalMetronomeFragment();

        globalMetFrame = findViewById(R.id.globalMetView);
        globalMetTopGuideline = findViewById(R.id.globalMetTopGuideline);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh subscription is made on every resume, so the bar is checked again each time the
        // screen comes back into view.
        metReadySubscription = metronome.ready().subscribe(this::onMetronomeConnected);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (metReadySubscription != null) {
            metReadySubscription.dispose();
        }
    }

    public void closeScreen(View view) {
        finish();
    }

    public void openLearnMoreLink(View view) {
        openUrl("http://www.vendor.example/app-learn-more-link/");
    }

    public void openPrivacyPolicy(View view) {
        openUrl("http://www.vendor.example/app-privacy-policy-link/");
    }

    public void openTermsOfUse(View view) {
        openUrl("http://www.vendor.example/app-terms-of-use-link/");
    }

    public void openSupportLink(View view) {
        openUrl("http://www.vendor.example/app-support-link/");
    }

    private void openUrl(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        startActivity(browser);
    }

    // Metronome

    protected void onMetronomeConnected(MetronomeState metState) {
        showMetronomeIfNeeded();
    }

    private void showMetronomeIfNeeded() {
        MetronomeState state = metronome.getState();

        // The bar shows when playback is running now, or when the user left the metronome screen
        // while it was playing.
        boolean shouldShowMetronome = state.isLeftPlayingFromMetronomeScreen() || state.isPlaying();

        toggleGlobalMetronome(shouldShowMetronome);
    }

    private void toggleGlobalMetronome(boolean visible) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (visible) {
            // The isAdded checks keep the one fragment instance from being added twice or removed
            // when absent.
            if (!globalMet.isAdded()) {
                transaction.add(R.id.globalMetView, globalMet);
            }

            // Raising the guideline by the bar's pixel height opens room above the bottom edge; 0
            // on hide puts it back on the edge.
            moveGlobalMetTopGuideline(pxFromDp(metronomeHeight));
        } else {
            if (globalMet.isAdded()) {
                transaction.remove(globalMet);
            }

            moveGlobalMetTopGuideline(0);
        }

        transaction.commit();
    }

    /**
     * The value is a pixel distance from the layout's bottom edge (guideEnd).
     */
    private void moveGlobalMetTopGuideline(int distanceFromBottom) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)globalMetTopGuideline.getLayoutParams();
        params.guideEnd = distanceFromBottom;

        globalMetTopGuideline.setLayoutParams(params);
    }

    private int pxFromDp(float dp) {
        // Multiplies by screen density and rounds to the nearest pixel: 58 dp at density 2.625 is
        // 152.25, which becomes 152.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
