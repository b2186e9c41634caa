/*
 * Shows a static instructions page. onCreate reads the note-instructions.html asset into a string
 * and loads it into a WebView with an almost transparent background and drag scrolling turned off.
 * closeScreen, which takes a View as click handlers do, finishes the activity.
 */
package digital.am.kyserandroidapp.chordnote;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import digital.am.kyserandroidapp.R;

import java.io.IOException;
import java.io.InputStream;

public class NoteInstructionActivity extends Activity {

    WebView instructions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chord_instruction);

        instructions = findViewById(R.id.instructionContent);
        // An alpha of 1 out of 255 makes the page background almost fully transparent, so the
        // activity layout shows through.
        instructions.setBackgroundColor(Color.argb(1, 0, 0, 0));
        instructions.loadDataWithBaseURL(null, getHtmlContent(), "text/html", "utf-8", null);

        // Disable on touch scrolling for this WebView
        instructions.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);
        // The touch listener returns true only for ACTION_MOVE. That consumes drags so the page
        // never scrolls, while taps and other events still reach the WebView.
        instructions.setVerticalScrollBarEnabled(false);
    }

    private String getHtmlContent() {
        String ret = "";
        try {
            InputStream stream = getAssets().open("note-instructions.html");
            // The buffer is sized from available() and filled by a single read. On any IOException
            // the trace is printed and the empty string is returned, so the WebView loads an empty
            // page.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            ret = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void closeScreen(View view) {
        finish();
    }
}
