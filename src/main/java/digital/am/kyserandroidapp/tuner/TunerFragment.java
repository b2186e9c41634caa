/*
 * Runs a tuner screen. On resume it mutes the metronome, registers itself as the shared engine's
 * tuning handler and starts the engine; on pause it unmutes the metronome and stops the engine.
 * Each engine callback is posted with runOnUiThread before it touches the note label, the dial
 * pointer or the dot meter. A present tuning shows the note and the cent offset; an absent one
 * clears the display. Lock callbacks switch the meter's locked state, and gaining a lock also
 * plays a short sound.
 */
package digital.am.kyserandroidapp.tuner;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.metronome.MetronomeControl;

import java8.util.Optional;

public class TunerFragment extends Fragment implements TunerEngine.HandleTuningUpdate {

    TextView noteLabel;
    ImageView dialPointer;
    TunerDotMeterFragment dotMeterFragment;
    /**
     * Assigned in onResume, which the lifecycle always runs before onPause, so engine is set by
     * the time onPause calls stop.
     */
    private TunerEngine engine;

    public void onResume() {
        super.onResume();
        ((NavigationActivity) getActivity()).setInstructionsActivity(null);
        MetronomeControl.getInstance().setMuted(true);
        engine = TunerEngine.getEngine();
        engine.setTuningHandler(this);
        engine.start();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that the field is already set when the engine starts delivering
        // callbacks after onResume.
        dotMeterFragment = new TunerDotMeterFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.tunerDotMeter, dotMeterFragment);
        transaction.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        MetronomeControl.getInstance().setMuted(false);
        engine.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tuner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        noteLabel = view.findViewById(R.id.frequencyLabel);
        dialPointer = view.findViewById(R.id.dialPointer);
    }

    /**
     * Clamps cents to ±40 and scales them linearly to ±102 degrees. For example, 20 cents gives 20
     * × (102 / 40) = 51 degrees, and 60 cents clamps to 40, giving 102 degrees.
     */
    private float calculateDialRotationFromCents(double cents) {
        final double dialMax = 40.0;
        final double dialMin = -40.0;
        final double maxDegrees = 102;
        double constrainedCents = Math.max(Math.min(cents, dialMax), dialMin);
        return (float) (constrainedCents * (maxDegrees / dialMax));
    }

    @Override
    public void handleTuningUpdate(Optional<TunerEngine.NoteTuning> noteTuning) {
        // A fragment that is not added has no activity to post to, so the update is dropped.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            // The views stay null until onViewCreated runs, so updates arriving before then are
            // ignored.
            if (noteLabel == null || dotMeterFragment == null || dialPointer == null) {
                return;
            }
            if (noteTuning.isPresent()) {
                TunerEngine.NoteTuning tuning = noteTuning.get();
                noteLabel.setText(tuning.note);
                dotMeterFragment.setStatus(true, tuning.centOffset);
                dialPointer.setVisibility(View.VISIBLE);
                dialPointer.setRotation(calculateDialRotationFromCents(tuning.centOffset));
            } else {
                noteLabel.setText("");
                dotMeterFragment.setStatus(false, 0.0);
                // INVISIBLE rather than GONE keeps the pointer's layout space.
                dialPointer.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void tunerEngineLockAcquired() {
        getActivity().runOnUiThread(() -> {
            dotMeterFragment.setLocked(true);
            MediaPlayer ding = MediaPlayer.create(getActivity(), R.raw.correct_ding_short);
            // Released once it has played, so each lock's player frees its resources.
            ding.setOnCompletionListener(MediaPlayer::release);
            ding.start();
        });
    }

    @Override
    public void tunerEngineLockLost() {
        getActivity().runOnUiThread(() -> {
            Log.d("KYSERTUNER", "lock lost!");
            dotMeterFragment.setLocked(false);
        });
    }
}
