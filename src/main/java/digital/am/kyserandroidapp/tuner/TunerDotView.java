/*
 * Draws one round tuner dot whose look depends on a DotState. An INACTIVE dot is drawn as an
 * outline, and every other state as a filled circle. setState sets the paint's style and colour
 * from colour resources and asks the view to redraw.
 */
package digital.am.kyserandroidapp.tuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import digital.am.kyserandroidapp.R;

public class TunerDotView extends View {

    /**
     * INACTIVE is the starting state. The other four are chosen from the size of the cent offset,
     * and each picks its own colour resource.
     */
    public enum DotState {
        INACTIVE, SEVERE, MAJOR, MINOR, GOOD
    }

    private static final float strokeWidth = 1.5f;

    private Paint circlePaint;
    private DotState state;

    public TunerDotView(Context context) {
        super(context);
        init(null, 0);
    }

    public TunerDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TunerDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The state is set before resetPainting, which reads it to choose the style and colour.
        state = DotState.INACTIVE;
        setBackgroundColor(0xff0000);
        // Set up the anti-aliased circle paint
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        resetPainting();
    }

    private void resetPainting() {
        circlePaint.setStyle(determinePaintStyle());
        circlePaint.setColor(determinePaintColor());
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the width less half the stroke, so the outline stays inside the view.
        // The height is only used to centre the circle.
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.getWidth() / 2 - strokeWidth / 2, circlePaint);
    }

    private Paint.Style determinePaintStyle() {
        if (this.state == DotState.INACTIVE) {
            return Paint.Style.STROKE;
        } else {
            return Paint.Style.FILL;
        }
    }

    private int determinePaintColor() {
        // INACTIVE matches no case and keeps the inactive colour set here.
        int resourceID = R.color.colorTunerDotInactive;

        switch (this.state) {
            case SEVERE:
                resourceID = R.color.colorTunerDotSevere;
                break;
            case MAJOR:
                resourceID = R.color.colorTunerDotMajor;
                break;
            case MINOR:
                resourceID = R.color.colorTunerDotMinor;
                break;
            case GOOD:
                resourceID = R.color.colorTunerDotGood;
                break;
        }

        return this.getResources().getColor(resourceID);
    }

    public void setState(DotState state) {
        this.state = state;
        this.resetPainting();
    }
}
