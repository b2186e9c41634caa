/*
 * Feeds a GridView with one mini chord cell per Chord in the supplied list. A cell is inflated
 * from gridview_mini_chord_view only when no recycled view is passed in, and the name and
 * fretboard are rebound on every call.
 */
package digital.am.kyserandroidapp.chordnote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.support.Chord;
import digital.am.kyserandroidapp.support.MiniFretboardView;

import java.util.List;

public class ChordAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Chord> chords;

    public ChordAdapter(Context context, List<Chord> chords) {
        mContext = context;
        this.chords = chords;
    }

    @Override
    public int getCount() {
        return chords.size();
    }

    /**
     * getItem and getItemId return null and 0 for every position. ChordSelectorActivity's click
     * handler uses the cell position instead, which indexes the same list.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    // Create or reuse a mini chord view for each chord referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // The position comes from the grid and stays below getCount, which is the list size.
        Chord currentChord = chords.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.gridview_mini_chord_view, null);
        } else {
            view = convertView;
        }

        TextView noteName = view.findViewById(R.id.noteName);
        MiniFretboardView fretboard = view.findViewById(R.id.fretboard);

        // Bind the chord information to the mini fretboard view
        noteName.setText(currentChord.shortName(true));
        // Passing capo 0 shows each chord as listed, without the current capo shift.
        fretboard.setState(currentChord, 0);

        return view;
    }
}
