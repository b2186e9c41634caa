/*
 * Lets the user pick a root note and a chord type from two carousel pickers and a capo position
 * from a popup, then draws the matching chord on a large fretboard. Each picker's page listener
 * stores the chosen value in note or modulation and calls updateUi, which asks the ChordFactory
 * singleton for the chord and redraws. The capo position is not held here: it is read from and
 * written to the hosting NavigationActivity, so any other fragment using the same accessors sees
 * it. updateUi needs capoBtn and fretboard to be bound, so onViewCreated calls it only after both
 * are found.
 */
package digital.am.kyserandroidapp.chordfingering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.support.BigFretboardView;
import digital.am.kyserandroidapp.support.Chord;
import digital.am.kyserandroidapp.support.ChordFactory;
import digital.am.kyserandroidapp.support.Note;
import digital.am.kyserandroidapp.support.carousel.CarouselPicker;

import java.util.ArrayList;
import java.util.List;

public class ChordFingeringFragment extends Fragment implements View.OnClickListener {

    CarouselPicker notePicker;
    CarouselPicker modulationPicker;
    Button capoBtn;
    BigFretboardView fretboard;

    ChordFactory chordFactory = ChordFactory.getInstance();

    /**
     * These are the starting values. Only the picker listeners change them, by mapping the
     * selected page index back into the same factory lists used to build the pickers, so item
     * order and index must match.
     */
    String note = "C";
    String modulation = "major";

    private ViewPager.OnPageChangeListener noteChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The note is stored in flat spelling, the same form the picker labels show, and
            // getChordFor receives it in that form.
            note = chordFactory.getNotes().get(position).asFlat();
            updateUi();

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private ViewPager.OnPageChangeListener modulationChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            modulation = chordFactory.getModulations().get(position);
            updateUi();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    public ChordFingeringFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chord_fingering, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        notePicker = view.findViewById(R.id.notePicker);
        notePicker.addOnPageChangeListener(noteChangeListener);

        final float scale = getResources().getDisplayMetrics().density;

        // Create text items for all of the available notes
        List<CarouselPicker.PickerItem> textItems = new ArrayList<>();
        for (Note n : chordFactory.getNotes()) {
            // The integer size is divided by the float density and then rounded. At density 2.0
            // the note labels get 36 / 2 = 18 and the type labels 18 / 2 = 9.
            CarouselPicker.TextItem textItem = new CarouselPicker.TextItem(n.asFlat(), Math.round(36 / scale));
            textItem.setTextBold(true);
            textItems.add(textItem);
        }

        CarouselPicker.CarouselViewAdapter notePickerAdapter = new CarouselPicker.CarouselViewAdapter(this.getActivity(), textItems, 0);
        notePickerAdapter.setParent(notePicker);
        notePicker.setAdapter(notePickerAdapter);


        modulationPicker = view.findViewById(R.id.modulationPicker);
        modulationPicker.addOnPageChangeListener(modulationChangeListener);

        // Create text items for the modulations of the available notes
        textItems = new ArrayList<>();
        for (String m : chordFactory.getModulations()) {
            CarouselPicker.TextItem textItem = new CarouselPicker.TextItem(m, Math.round(18 / scale));
            textItems.add(textItem);
        }

        CarouselPicker.CarouselViewAdapter modulationPickerAdapter = new CarouselPicker.CarouselViewAdapter(this.getActivity(), textItems, 0);
        modulationPickerAdapter.setParent(modulationPicker);
        modulationPicker.setAdapter(modulationPickerAdapter);

        // Setup the capo selection button
        capoBtn = view.findViewById(R.id.capoSelectBtn);
        capoBtn.setOnClickListener(this);

        // Link up the fretboard
        fretboard = view.findViewById(R.id.fretboard);

        // Initialize the UI
        updateUi();
    }

    @Override
    public void onResume() {
        // This runs on every resume, so the host's instructions target follows whichever mode
        // fragment is showing. The cast requires the host activity to be a NavigationActivity.
        super.onResume();

        // Let the parent activity know about this intent
        ((NavigationActivity) getActivity()).setInstructionsActivity(FingeringInstructionActivity.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.capoSelectBtn:
                showCapoSelectionPopup(view);
                break;
        }
    }

    /**
     * Displays the capo option selection menu.
     * @param anchor The view to anchor the popup to.
     */
    private void showCapoSelectionPopup(View anchor) {
        PopupMenu popup = new PopupMenu(this.getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.capo_selection_options, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            // Set the new capo position
            int[] capoIds = new int[] {R.id.capoSelectionNone, R.id.capoSelection1, R.id.capoSelection2, R.id.capoSelection3,
                                       R.id.capoSelection4, R.id.capoSelection5, R.id.capoSelection6, R.id.capoSelection7,
                                       R.id.capoSelection8, R.id.capoSelection9, R.id.capoSelection10 };
            int capoSelection;
            // A position in capoIds is the capo fret: the none entry gives 0, capoSelection1 gives
            // 1, and so on up to 10. If the clicked id matches none of the 11 entries, the loop
            // ends with capoSelection at 11.
            for (capoSelection = 0; capoSelection < 11; capoSelection++) {
                if (capoIds[capoSelection] == item.getItemId() ) {
                    break;
                }
            }

            // Update our UI
            setCapoPosition(capoSelection);
            // The redraw comes after the store, so the label and the chord lookup both read the
            // new position from the host.
            updateUi();

            return true;
        });
        popup.show();
    }


    /*
     * Helper methods
     */

    private void setCapoPosition(int capoPosition) { ((NavigationActivity)getActivity()).setCapoPosition(capoPosition); }

    /**
     * Both capo accessors cast getActivity() to NavigationActivity and keep no copy in this
     * fragment.
     */
    private int getCapoPosition() { return ((NavigationActivity)getActivity()).getCapoPosition(); }

    /*
     * UI Methods
     */

    /**
     * Update the UI of this component.
     */
    private void updateUi() {
        // Update the capo display
        capoBtn.setText(ChordFactory.getCapoPositionLabel(getCapoPosition()).toUpperCase());

        // Update the chord display
        Chord chord = chordFactory.getChordFor(note, modulation, getCapoPosition());
        // When the factory has no chord for this note, type and capo, the fretboard keeps its
        // previous drawing, although the capo label above has already been updated.
        if (chord == null) return;
        fretboard.setState(chord, getCapoPosition());
    }
}
