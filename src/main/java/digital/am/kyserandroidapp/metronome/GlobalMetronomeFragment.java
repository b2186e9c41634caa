/*
 * Drives a compact metronome panel of play/pause button, status text, tempo number and beat
 * flasher from the shared MetronomeControl. The three subscriptions exist only between onResume
 * and onPause. Setting changes and the service's ready event both redraw through updateUI, while
 * beats go to handleBeat for a brief flash. The button toggles playing on the controller, whose
 * change event then updates the panel.
 */
package digital.am.kyserandroidapp.metronome;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import digital.am.kyserandroidapp.R;

import io.reactivex.disposables.Disposable;

public class GlobalMetronomeFragment extends Fragment implements View.OnClickListener {

    MetronomeControl metronome;

    //UI Components
    ImageButton playPauseBtn;
    TextView statusLabel, tempoLabel;
    ImageView beatFlasher;
    Handler beatFlashResetter = new Handler();
    /**
     * Seconds the flasher stays visible; handleBeat converts it to 80 ms.
     */
    private static float beatFlashLength = 0.08f;

    Disposable beatSubscription, settingChangeSubscription, readySubscription;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getInstance returns null unless MetronomeControl.initialize ran first.
        metronome = MetronomeControl.getInstance();
        return inflater.inflate(R.layout.fragment_global_metronome, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        playPauseBtn = view.findViewById(R.id.playPauseBtn);
        playPauseBtn.setOnClickListener(this);
        statusLabel = view.findViewById(R.id.statusLabel);
        beatFlasher = view.findViewById(R.id.beatFlasher);
        tempoLabel = view.findViewById(R.id.tempoLabel);
    }

    public void onResume() {
        super.onResume();
        // beat() does not replay, so beats emitted while paused are never seen here; the other two
        // replay their latest state on subscribe, so the panel redraws at once.
        beatSubscription = metronome.beat().subscribe(o -> handleBeat());
        settingChangeSubscription = metronome.settingChange().subscribe(state -> updateUI(state));
        readySubscription = metronome.ready().subscribe(state -> updateUI(state));
    }

    public void onPause() {
        super.onPause();
        // Disposed on every pause because onResume makes a new set, keeping one set of
        // subscriptions at a time.
        beatSubscription.dispose();
        settingChangeSubscription.dispose();
        readySubscription.dispose();
    }

    private void updateUI(MetronomeState state)
    {
        //Change play/pause image
        {
            int resource = state.isPlaying() ?
                                R.drawable.minimet_pause_btn : R.drawable.minimet_play_btn;
            Drawable image = getResources().getDrawable(resource);
            playPauseBtn.setImageDrawable(image);
        }

        //Change play/pause label
        {
            String statusStr;
            int resource = state.isPlaying() ?
                    R.string.minimet_status_playing : R.string.minimet_status_paused;
            statusStr = getResources().getString(resource);
            statusLabel.setText(statusStr);
        }

        //Tempo label change
        {
            tempoLabel.setText(String.format("%d", state.getTempo()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playPauseBtn:
                // Toggles from the controller's current state, not from the button image; the
                // resulting setting change redraws this panel.
                metronome.setPlaying(!metronome.getState().isPlaying());
                break;
        }
    }

    private void handleBeat() {
        if (!isAdded()) {
            return;
        }
        // Views may only be changed on the main thread, so the flash is posted there.
        getActivity().runOnUiThread(() -> {
            beatFlasher.setVisibility(View.VISIBLE);
            // Each beat schedules its own hide 80 ms later on the same Handler.
            beatFlashResetter.postDelayed(() -> beatFlasher.setVisibility(View.INVISIBLE), (long) (beatFlashLength * 1000));
        });
    }

}
