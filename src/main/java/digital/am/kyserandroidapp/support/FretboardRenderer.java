/*
 * Draws a chord diagram onto a canvas: a shaded fretboard, frets, optional fret numbers, strings,
 * optional open-string markers, and finger dots or barres. All geometry is recomputed from the
 * canvas clip bounds and the fractional sizes in FretboardConfig each time a helper is called, so
 * no layout is cached between calls. render paints in a fixed back-to-front order. The board,
 * frets and strings are filled rectangles shaded by LinearGradient shaders built from shared
 * color-stop and position helpers.
 */
package digital.am.kyserandroidapp.support;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Arrays;

public class FretboardRenderer {
  private Canvas canvas;
  private FretboardConfig config;
  private Chord chord;
  private int capo;

  FretboardRenderer(Canvas canvas, FretboardConfig config, Chord chord, int capo) {
    this.canvas = canvas;
    this.config = config;
    this.chord = chord;
    this.capo = capo;
  }

  void render() {
    drawFretboard();
    drawFrets();
    if (config.showFretNumbers) drawFretNumbers();
    drawStrings();
    if (config.showOpenSymbols) drawOpenStringSymbols();

    // Dots are drawn last so they cover the strings and frets beneath them.
    for (FingerPosition finger : chord.fingers) {
      drawFingerPosition(finger);
    }
  }

  private void drawFretboard() {
    int[] colors = {
      config.boardSideColor,
      config.boardMidColor,
      config.boardMidColor,
      config.boardSideColor
    };
    // The mid color fills 18% to 82% of the width, and the side color fades in over the outer 18%
    // on each side.
    float[] positions = {0.0f, 0.18f, 0.82f, 1.0f};
    LinearGradient gradient =
        new LinearGradient(
            getFretRect().left,
            getFretRect().top,
            getFretRect().right,
            getFretRect().top,
            colors,
            positions,
            Shader.TileMode.CLAMP);
    Paint gradientPaint = new Paint();
    gradientPaint.setDither(true);
    gradientPaint.setShader(gradient);
    canvas.drawRect(getFretRect(), gradientPaint);
  }

  private void drawFrets() {
    int[] colors = getStringColors(config.fretBaseColor);
    float[] gradientPos = getStringPositions(getFretHeight(), getFretShadowHeight());
    float fHeight = getStringDrawWidth(getFretHeight(), getFretShadowHeight());
    int startFret = config.showOuterFrets ? 0 : 1;
    int endFret = config.showOuterFrets ? config.numFrets : config.numFrets - 1;

    for (int iFret = startFret; iFret <= endFret; iFret++) {
      // Centers the bar and both shadow bands on the fret line, then rounds to whole pixels.
      float top = getFretTop(iFret) - fHeight / 2;
      Rect r =
          new Rect(
              getFretRect().left,
              Math.round(top),
              getFretRect().right,
              Math.round(top + fHeight));
      LinearGradient gradient =
          new LinearGradient(
              r.left, r.top, r.left, r.bottom, colors, gradientPos, Shader.TileMode.CLAMP);
      Paint gradientPaint = new Paint();
      gradientPaint.setDither(true);
      gradientPaint.setShader(gradient);
      canvas.drawRect(r, gradientPaint);
    }
  }

  private void drawFretNumbers() {
    float fontHeight = getFontRenderedHeight(getFontSize());
    Paint paint = new Paint();
    paint.setTextSize(getFontSize());

    for (int iFret = 0; iFret < config.numFrets; iFret++) {
      // The baseline is the space's top, plus half the slack left after the text height, plus that
      // height, which centers the label between fret lines iFret and iFret + 1.
      float top = getFretTop(iFret) + (getFretSpacing() - fontHeight) / 2 + fontHeight;
      // Example: fretOffset 3, capo 2 and iFret 0 give the label 5.
      String s = String.format("%d", chord.fretOffset + capo + iFret);
      // The first label takes the offset color only when the diagram starts above fret 1.
      boolean antiAlias = iFret == 0 && chord.fretOffset > 1;
      if (antiAlias) paint.setColor(config.fretOffsetNumberColor);
      else paint.setColor(config.fretNumberColor);
      canvas.drawText(s, getRect().left, top, paint);
    }
  }

  private void drawStrings() {
    int[] activeColors = getStringColors(config.stringActiveBaseColor);
    int[] inactiveColors = getStringColors(config.stringInactiveBaseColor);

    for (int iString = 1; iString <= config.numStrings; iString++) {
      // Unplayed strings get the inactive palette, and both palettes are built once before the
      // loop.
      int[] colors =
          Arrays.asList(chord.unplayedStrings).contains(iString) ? inactiveColors : activeColors;
      float width = getStringWidth(iString);
      float shadowWidth = getStringShadowWidth();
      float fWidth = getStringDrawWidth(width, shadowWidth);
      float[] gradientPos = getStringPositions(width, shadowWidth);
      // Centers the string body and both shadow bands on the string's center x.
      float left = getStringCenter(iString) - fWidth / 2;
      Rect r =
          new Rect(
              Math.round(left),
              getFretRect().top,
              Math.round(left + fWidth),
              getFretRect().bottom);
      LinearGradient gradient =
          new LinearGradient(
              r.left, r.top, r.right, r.top, colors, gradientPos, Shader.TileMode.CLAMP);
      Paint gradientPaint = new Paint();
      gradientPaint.setDither(true);
      gradientPaint.setShader(gradient);
      canvas.drawRect(r, gradientPaint);
    }
  }

  private void drawOpenStringSymbols() {
    float fontSize = getOpenIndicatorFontSize();
    // The baseline is one rendered text height below the clip top, inside the top margin, which is
    // 1.5 times that height.
    float top = getFontRenderedHeight(fontSize);

    Paint paint = new Paint();
    paint.setColor(config.openSymbolsColor);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(fontSize);
    for (int iString = 1; iString <= config.numStrings; iString++) {
      if (Arrays.asList(chord.unplayedStrings).contains(iString)) continue;

      // A string counts as fingered when any finger's start to end range covers it, so strings
      // under a barre get no marker.
      boolean isFingered = false;
      for (FingerPosition finger : chord.fingers) {
        if (finger.startString <= iString && finger.endString >= iString) isFingered = true;
      }

      if (!isFingered) {
        canvas.drawText("o", getStringCenter(iString), getRect().top + top, paint);
      }
    }
  }

  private void drawFingerPosition(FingerPosition finger) {
    int stringSpread = finger.endString - finger.startString;
    // A single-string dot is as wide as it is tall, so a corner radius of half its height makes it
    // a circle. A barre adds one string spacing for each extra string. Example: with dot 20,
    // spacing 30 and strings 1 to 6, the width is 20 + 5 * 30 = 170.
    float width = getDotHeight() + stringSpread * getStringSpacing();
    float radius = getDotHeight() / 2;
    float left = getStringCenter(finger.startString) - radius;
    // finger.fret counts from 1, so the dot centers in the space between fret lines fret - 1 and
    // fret.
    float top = getFretTop(finger.fret - 1) + getFretSpacing() / 2 - radius;
    RectF fingerRect = new RectF(left, top, left + width, top + getDotHeight());

    Paint dotPaint = new Paint();
    dotPaint.setColor(config.dotColor);
    canvas.drawRoundRect(fingerRect, radius, radius, dotPaint);

    if (config.showFingerNumbers) {
      Paint fingerPaint = new Paint();
      fingerPaint.setColor(config.fingerTextColor);
      fingerPaint.setTextAlign(Paint.Align.CENTER);
      fingerPaint.setTextSize(getFontSize());
      float height = getFontRenderedHeight(getFontSize());
      // This baseline offset centers the text vertically within the dot.
      float textTop = (getDotHeight() - height) / 2 + height;

      String text;
      if (stringSpread > 0) {
        text = String.format("%d - BAR", finger.finger);
      } else {
        text = String.format("%d", finger.finger);
      }
      canvas.drawText(text, left + width / 2, top + textTop, fingerPaint);
    }
  }

  //
  // Helpers
  //

  private float getFretTop(int iFret) {
    return iFret * getFretSpacing() + getFretTopOffset();
  }

  private float getStringCenter(int iString) {
    return getStringLeftOffset() + getStringSpacing() * (iString - 1);
  }

  private float getStringWidth(int i) {
    // Linear interpolation gives string 1 lowStringWidth and string numStrings highStringWidth.
    // Example with 6 strings, string 4: the factor is 1 - 3/5 = 0.4, so w = high + 0.4 * (low -
    // high). The result is scaled by the fretboard width.
    float w =
        config.highStringWidth
            + (config.lowStringWidth - config.highStringWidth)
                * (1 - (float) (i - 1) / (config.numStrings - 1));
    return getFretRect().width() * w;
  }

  private int[] getStringColors(int baseColor) {
    int edgeColor = config.showShadows ? darken(baseColor, 0.8f) : baseColor;
    // These pair with getStringPositions. The left band shades from outer to inner shadow, the
    // body shades from base to edge, and the right band shades from inner back to outer. Without
    // shadows the edge equals the base, so the body is flat.
    return new int[] {
      config.shadowOuter,
      config.shadowInner,
      baseColor,
      edgeColor,
      config.shadowInner,
      config.shadowOuter
    };
  }

  private float getFontRenderedHeight(float fontSize) {
    // Measure a fixed sample of every character we draw so the height doesn't depend on
    // the actual text being rendered.
    String sampleText = "0123456789-BAR";
    Paint textPaint = new Paint();
    textPaint.setTextSize(fontSize);
    Rect bounds = new Rect();
    textPaint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
    return bounds.bottom - bounds.top;
  }

  private Rect getRect() {
    // All layout is relative to the canvas clip bounds, which are read again on every call.
    return canvas.getClipBounds();
  }

  private int getFretboardSideMargin() {
    // With fret numbers, a fraction of the clip width holds the labels. Otherwise the margin
    // equals the dot radius, which leaves room for a dot centered on an outer string.
    return config.showFretNumbers
        ? Math.round(getRect().width() * config.numberMargin)
        : Math.round(getDotHeight() / 2);
  }

  private int getFretboardTopMargin() {
    // This leaves room for the open-string markers at 1.5 times their rendered height, and is zero
    // when they are hidden.
    return config.showOpenSymbols
        ? Math.round(getFontRenderedHeight(getOpenIndicatorFontSize()) * 1.5f)
        : 0;
  }

  private float getFretSpacing() {
    // With outer frets, the edge bars sit fully inside the board, so one bar thickness is
    // subtracted before dividing. Without them, the hidden edge bars sit half outside, so one
    // thickness is added. Example: height 200, bar 4, 5 frets gives 39.2 or 40.8.
    return config.showOuterFrets
        ? (getFretRect().height() - getFretHeight()) / config.numFrets
        : (getFretRect().height() + getFretHeight()) / config.numFrets;
  }

  private float getFretHeight() {
    return Math.round(getFretRect().width() * config.fretHeight);
  }

  private float getFretTopOffset() {
    return config.showOuterFrets
        ? getFretRect().top + getFretHeight() / 2
        : getFretRect().top + getFretHeight() / -2;
  }

  private float getFretShadowHeight() {
    return config.showShadows ? Math.round(getRect().width() * config.fretShadowHeight) : 0;
  }

  private float getStringSpacing() {
    // Either each string gets an equal column with its center in the middle, or the outer strings'
    // edges touch the board edges and the remaining width is split across numStrings - 1 gaps.
    return config.addOuterStringSpacing
        ? getFretRect().width() / config.numStrings
        : (getFretRect().width() - getStringWidth(1) / 2 - getStringWidth(config.numStrings) / 2)
            / (config.numStrings - 1);
  }

  private float getStringLeftOffset() {
    return config.addOuterStringSpacing
        ? getFretRect().left + getStringSpacing() / 2
        : getFretRect().left + getStringWidth(1) / 2;
  }

  private float getStringShadowWidth() {
    return config.showShadows ? getFretRect().width() * config.stringShadowWidth : 0;
  }

  private float getDotHeight() {
    return getRect().width() * config.fingerDotHeight;
  }

  private int getFontSize() {
    return Math.round(getRect().width() * config.fontSize);
  }

  private int getOpenIndicatorFontSize() {
    return Math.round(getRect().width() * config.openSymbolsFontSize);
  }

  private Rect getFretRect() {
    Rect r = getRect();
    // The rect is inset from the clip by the side margins and the top margin; the bottom has no
    // margin.
    return new Rect(
        r.left + getFretboardSideMargin(),
        r.top + getFretboardTopMargin(),
        r.right - getFretboardSideMargin(),
        r.bottom);
  }

  private static int darken(int c, float darkenValue) {
    int alpha = Color.alpha(c);
    // Scales each channel by the factor and keeps alpha, so with 0.8 a channel of 200 becomes 160.
    // The 255 cap only matters for factors above 1.
    int red = Math.round(Color.red(c) * darkenValue);
    int green = Math.round(Color.green(c) * darkenValue);
    int blue = Math.round(Color.blue(c) * darkenValue);
    return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
  }

  private float getStringDrawWidth(float width, float shadowWidth) {
    return width + 2 * shadowWidth;
  }

  private float[] getStringPositions(float width, float shadowWidth) {
    float fWidth = getStringDrawWidth(width, shadowWidth);
    // pos is the fraction of the total width taken by one shadow band, and repeated stops make
    // hard color changes. Example: width 4 and shadow 2 give a total of 8, pos 0.25 and stops 0,
    // .25, .25, .75, .75, 1. With no shadow, pos is 0 and the body fills the whole width.
    float pos = shadowWidth / fWidth;
    return new float[] {0.0f, pos, pos, 1 - pos, 1 - pos, 1.0f};
  }
}
