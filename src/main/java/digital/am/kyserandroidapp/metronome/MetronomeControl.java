/*
 * Process-wide singleton that owns the metronome's MetronomeState, starts and binds
 * MetronomeService, and relays between the service and the screens. Each setter updates the state,
 * pushes it to the service when bound, then emits it on settingChange; beats from the service are
 * republished on beat(). initialize must run before getInstance.
 */
package digital.am.kyserandroidapp.metronome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class MetronomeControl implements ServiceConnection {

    private MetronomeService.MetronomeBinder metServiceBinder;
    /**
     * A PublishSubject sends each beat only to the subscribers present at that moment.
     */
    private PublishSubject<Integer> beatObservable = PublishSubject.create();
    /**
     * BehaviorSubjects hand their latest state to each new subscriber, so screens that subscribe
     * late still get the current settings.
     */
    private BehaviorSubject<MetronomeState> settingChangeObservable = BehaviorSubject.create();
    private BehaviorSubject<MetronomeState> readyObservable = BehaviorSubject.create();
    private boolean metServiceIsBound = false;
    private static MetronomeControl instance = null;

    private MetronomeState state;

    private MetronomeControl(Context context) {
        state = new MetronomeState();
        Intent intent = new Intent(context, MetronomeService.class);
        // Started as well as bound, so onStartCommand promotes it to the foreground.
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
        // onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Call this before calling MetronomeControl.getInstance()
     */
    public static void initialize(Context ctx) {
        // Each call builds a new instance, starting and binding the service again and replacing
        // the one getInstance returns.
        instance = new MetronomeControl(ctx);
    }

    public static MetronomeControl getInstance() {
        if (instance != null) {
            return instance;
        } else {
            return null;
        }
    }

    //Setters; getter
    public MetronomeState getState() {
        // Returns the live state object; changing it directly skips both the service sync and the
        // change notification.
        return state;
    }
    public void setPlaying(boolean value) {
        state.setPlaying(value);
        syncSettingsToService();
        notifyChangeObservers();
    }
    public void setTempo(int val) {

        state.setTempo(val);
        syncSettingsToService();
        notifyChangeObservers();

    }
    public void setMuted(boolean val) {
        state.setMuted(val);
        syncSettingsToService();
        notifyChangeObservers();
    }

    /**
     * Used to track playing status across metronome screens.
     */
    public void setLeftPlayingFromMetronomeScreen(boolean val) {

        // There is no syncSettingsToService here, so only observers hear of this flag.
        state.setLeftPlayingFromMetronomeScreen(val);
        notifyChangeObservers();
    }

    //Observe beats
    public PublishSubject<Integer> beat() {
        return beatObservable;
    }

    //Observe changes to tempo, play/paused, etc
    public BehaviorSubject<MetronomeState> settingChange() {
        return settingChangeObservable;
    }

    //Status of the metronome service
    public BehaviorSubject<MetronomeState> ready() {
        return readyObservable;
    }

    //Helpers
    private void syncSettingsToService() {
        // Before binding, changes stay in the local state; onServiceConnected pushes them once
        // connected.
        if (metServiceIsBound) {
            metServiceBinder.setState(state);
        }

    }
    private void notifyChangeObservers() {
        settingChangeObservable.onNext(state);
    }



    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        metServiceBinder = (MetronomeService.MetronomeBinder) service;
        metServiceIsBound = true;
        metServiceBinder.registerBeatHandler(() -> {
            // The value 1 carries nothing; observers only react to the event.
            beatObservable.onNext(1);
        });
        syncSettingsToService();
        // ready fires once per connection, after the state has been sent to the service.
        readyObservable.onNext(state);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, setters only update the local state and notify observers until the service
        // connects again.
        metServiceIsBound = false;
    }

}
