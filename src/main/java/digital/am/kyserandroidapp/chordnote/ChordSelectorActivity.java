/*
 * Shows every factory chord in a grid and returns the tapped cell's position to the caller. A tap
 * sends it in the result Intent under SELECTED_CHORD with RESULT_OK, while closeScreen returns
 * RESULT_CANCELED with no data.
 */
package digital.am.kyserandroidapp.chordnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.support.ChordFactory;

public class ChordSelectorActivity extends Activity {

    public static final String SELECTED_CHORD = "digital.am.kyserandroidapp.chordchart.SELECTED_CHORD";

    GridView chordGrid;
    ChordFactory chordFactory = ChordFactory.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chord_selector);

        chordGrid = findViewById(R.id.chordGrid);

        // Setup the GridView and Adapter
        ChordAdapter adapter = new ChordAdapter(this, chordFactory.getChords());
        chordGrid.setAdapter(adapter);
        chordGrid.setOnItemClickListener( (adapterView, view, index, l) -> {
            Intent result = new Intent();
            // The index is valid for chordFactory.getChords() because the adapter was built from
            // that same list, and ChordNoteFragment reads it as an index into that list.
            result.putExtra(SELECTED_CHORD, index);
            setResult(Activity.RESULT_OK, result);
            finish();
        });

    }

    public void closeScreen(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
