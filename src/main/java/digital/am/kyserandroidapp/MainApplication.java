package digital.am.kyserandroidapp;

import android.app.Application;

import digital.am.kyserandroidapp.metronome.MetronomeControl;
import digital.am.kyserandroidapp.support.ChordFactory;

/**
 * Sets up the shared chord data and metronome before any activity is built, since screens read
 * both from their field initialisers.
 */
public class MainApplication extends Application {

    /**
     * Runs before any activity is created, so screens that read these in field initialisers find
     * them ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ChordFactory.initialize(this);
        MetronomeControl.initialize(this);
    }
}
