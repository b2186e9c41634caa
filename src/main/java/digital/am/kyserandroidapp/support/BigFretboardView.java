/*
 * Supplies a default FretboardConfig to FretboardView; the three constructors forward the standard
 * View overloads, so the view can be built in code or inflated from XML.
 */
package digital.am.kyserandroidapp.support;

import android.content.Context;
import android.util.AttributeSet;

/**
 *
 * FretboardView drawn with the default fretboard configuration.
 *
 */
public class BigFretboardView extends FretboardView {
    public BigFretboardView(Context context) {
        super(context);
    }

    public BigFretboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigFretboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected FretboardConfig getConfig() {
        return new FretboardConfig();
    }
}
