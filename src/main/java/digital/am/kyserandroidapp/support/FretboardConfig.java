package digital.am.kyserandroidapp.support;

import android.graphics.Color;

/**
 * Set of properties used to modify how the fretboard should be painted
 * onto the canvas given the currently selected view size. These values
 * are set up so that the user works with percentages when they want to
 * change parameters.
 */
class FretboardConfig {
    // Simple flags
    int numFrets = 4;
    int numStrings = 6;
    boolean showFretNumbers = true;
    boolean showFingerNumbers = true;
    boolean showShadows = true;
    boolean showOpenSymbols = false;
    boolean showOuterFrets = false;
    boolean addOuterStringSpacing = true;

    // Drawing parameter constants -- used in percentage form
    // relative to view size in pixels.
    float numberMargin = .12f;

    float fretHeight = .03f;
    float fretShadowHeight = .03f;
    float fontSize = .06f;
    float openSymbolsFontSize = .15f;

    float lowStringWidth = .015f;
    float highStringWidth = .008f;
    float stringShadowWidth = .03f;

    float fingerDotHeight = .09f;

    // Colors
    int shadowOuter = Color.argb(0, 0, 0, 0);
    int shadowInner = Color.argb(64, 0, 0, 0);
    int boardSideColor = Color.parseColor("#291e15");
    int boardMidColor = Color.parseColor("#3e2e20");

    int fretBaseColor = Color.parseColor("#a4a4a4");

    int stringActiveBaseColor = Color.parseColor("#9c9c9c");
    int stringInactiveBaseColor = Color.parseColor("#ee3124");

    int fretNumberColor = Color.parseColor("#6e6e6e");
    int fretOffsetNumberColor = Color.parseColor("#ee3124");

    int fingerTextColor = Color.parseColor("#2e2e2e");

    int openSymbolsColor = Color.WHITE;
    int dotColor = Color.WHITE;
}
