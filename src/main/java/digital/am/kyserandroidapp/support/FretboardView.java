/*
 * A custom view that redraws a chord diagram when setState changes its chord or capo. All painting
 * goes to a new FretboardRenderer on each draw pass, using the config from getConfig, which
 * subclasses override.
 */
package digital.am.kyserandroidapp.support;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class FretboardView extends View {

  private Chord chord;
  private int capo = 0;

  public FretboardView(Context context) {
    super(context);
  }

  public FretboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FretboardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setState(Chord chord, int capo) {
    this.chord = chord;
    this.capo = capo;
    // Schedules onDraw rather than painting right away.
    this.invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn until setState has supplied a chord.
    if (this.chord == null) return;

    FretboardRenderer renderer = new FretboardRenderer(canvas, getConfig(), chord, capo);
    renderer.render();
  }

  protected FretboardConfig getConfig() {
    return null;
  }
}
