/*
 * A compact fretboard view whose config drops fret numbers, finger labels and shadows. It keeps
 * open-string markers and red finger dots on a flat dark board with uniform gray frets and
 * strings.
 */
package digital.am.kyserandroidapp.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class MiniFretboardView extends FretboardView {
  public MiniFretboardView(Context context) {
    super(context);
  }

  public MiniFretboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MiniFretboardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected FretboardConfig getConfig() {
    // A new config is built on every draw pass.
    FretboardConfig miniConfig = new FretboardConfig();
    miniConfig.showFretNumbers = false;
    miniConfig.showFingerNumbers = false;
    miniConfig.showShadows = false;
    miniConfig.showOpenSymbols = true;

    miniConfig.showOuterFrets = true;
    // The outer strings sit against the board edges instead of being centered in equal columns.
    miniConfig.addOuterStringSpacing = false;

    miniConfig.fingerDotHeight = 0.11f;

    miniConfig.fretHeight = 0.01f;
    miniConfig.lowStringWidth = 0.01f;
    // Equal low and high widths make every string the same thickness, 1% of the board width.
    miniConfig.highStringWidth = 0.01f;

    miniConfig.dotColor = Color.parseColor("#ee3124");
    miniConfig.fretBaseColor = Color.parseColor("#6e6e6e");
    miniConfig.stringActiveBaseColor = Color.parseColor("#6e6e6e");
    // Active and inactive strings share a color, so an unplayed string differs only by lacking an
    // open marker.
    miniConfig.stringInactiveBaseColor = Color.parseColor("#6e6e6e");

    miniConfig.boardMidColor = Color.parseColor("#0e0e0e");
    // Identical side and mid colors turn the board gradient into a flat fill.
    miniConfig.boardSideColor = Color.parseColor("#0e0e0e");
    return miniConfig;
  }
}
