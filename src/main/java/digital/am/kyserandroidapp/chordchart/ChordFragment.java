/*
 * Hosts a two-mode chord chart screen whose toggle buttons swap a child fragment into the
 * modeInterface container. Both child fragments are created once with this fragment and reused, so
 * each switch puts an existing instance back into the container. onViewCreated binds the buttons
 * and calls changeMode with the stored mode, which highlights the matching button and shows its
 * fragment. After that, clicks go through onClick either to changeMode or to the instructions
 * screen, and currentMode is the only state these steps share.
 */
package digital.am.kyserandroidapp.chordchart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.chordfingering.ChordFingeringFragment;
import digital.am.kyserandroidapp.chordfingering.FingeringInstructionActivity;
import digital.am.kyserandroidapp.chordnote.ChordNoteFragment;

import java.lang.reflect.Field;

public class ChordFragment extends Fragment implements View.OnClickListener {

    Button fingeringBtn, noteBtn;
    ImageButton instructionsBtn;
    private enum Mode { FINGERING, NOTE };

    Mode currentMode = Mode.FINGERING;
    int capoPosition = 0;

    /**
     * Created along with this fragment and kept for its whole life, so returning to a mode shows
     * the same fragment instance again.
     */
    ChordFingeringFragment fingeringFragment = new ChordFingeringFragment();
    ChordNoteFragment noteFragment = new ChordNoteFragment();

    /**
     * Change the mode of operation of this fragment.
     * @param newMode The desired mode.
     */
    private void changeMode(Mode newMode) {
        // De-highlight the currently active button
        ((currentMode == Mode.FINGERING) ? fingeringBtn : noteBtn).setBackground(null);

        // Highlight the desired button
        ((newMode == Mode.FINGERING) ? fingeringBtn : noteBtn).setBackground(getResources().getDrawable(R.drawable.chord_chart_mode_toggle_active));

        // Change the fragment
        Fragment modalFragment = (newMode == Mode.FINGERING) ? fingeringFragment  : noteFragment;
        // The old highlight is cleared using currentMode before currentMode is overwritten at the
        // end. On the first call from onViewCreated the old and new modes are equal, so the same
        // button is cleared and then highlighted again. The replace goes through the child
        // manager, so the mode fragment is nested in this fragment's view.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.modeInterface, modalFragment);
        transaction.commit();

        // Update our mode state
        currentMode = newMode;
    }

    public ChordFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chord, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Grab the button references for the mode toggle buttons
        fingeringBtn = view.findViewById(R.id.fingeringBtn);
        fingeringBtn.setOnClickListener(this);
        noteBtn = view.findViewById(R.id.noteBtn);
        noteBtn.setOnClickListener(this);
        instructionsBtn = view.findViewById(R.id.instructionsBtn);
        instructionsBtn.setOnClickListener(this);

        // Initialize the right fragment
        changeMode(currentMode);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After the base detach, this sets the private mChildFragmentManager field declared on
            // Fragment to null by reflection. If the field cannot be found or written, the checked
            // exception is rethrown unchecked, so detaching fails with a crash.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fingeringBtn:
                changeMode(Mode.FINGERING);
                break;
            case R.id.noteBtn:
                changeMode(Mode.NOTE);
                break;
            case R.id.instructionsBtn:
                // Starts FingeringInstructionActivity whichever mode is currently active.
                startActivity(new Intent(this.getActivity(), FingeringInstructionActivity.class));
                break;
        }
    }
}
