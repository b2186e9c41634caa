/*
 * Shows how far a tuned note is from pitch as a row of seven dots and a check mark for lock. The
 * cent offset given through newInstance, or later through setStatus, lights the centre dot and one
 * to three dots on the flat or sharp side. All lit dots share a colour state chosen by the size of
 * the offset. onViewCreated must run before setStatus or setLocked, because it finds the dots, the
 * check mark and the animation they use.
 */
package digital.am.kyserandroidapp.tuner;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import digital.am.kyserandroidapp.R;

import java.util.ArrayList;

public class TunerDotMeterFragment extends Fragment {
    private static final String ARG_CENTS = "cents";
    private boolean isActive = false;
    private double centOffset = 0;
    /**
     * Filled in onViewCreated, which must run before setStatus reads the seven entries.
     */
    private ArrayList<TunerDotView> dots = new ArrayList<>(7);
    private ValueAnimator checkAnimation;
    private ImageView checkMark;

    public static TunerDotMeterFragment newInstance(double cents) {
        TunerDotMeterFragment fragment = new TunerDotMeterFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_CENTS, cents);
        fragment.setArguments(args);
        return fragment;
    }

    public TunerDotMeterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dots do not exist yet: the status is kept and shown once the view is created.
        if (getArguments() != null) {
            // Any arguments, which newInstance always supplies, start the meter in the active
            // state.
            isActive = true;
            centOffset = getArguments().getDouble(ARG_CENTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuner_dot_meter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // List order must match the indices used in isActive. Index 0 is the most flat dot and
        // index 6 the most sharp. A view made again replaces the dots of the one before.
        dots.clear();
        dots.add(view.findViewById(R.id.tunerDot0));
        dots.add(view.findViewById(R.id.tunerDot1));
        dots.add(view.findViewById(R.id.tunerDot2));
        dots.add(view.findViewById(R.id.tunerDot3));
        dots.add(view.findViewById(R.id.tunerDot4));
        dots.add(view.findViewById(R.id.tunerDot5));
        dots.add(view.findViewById(R.id.tunerDot6));

        checkMark = view.findViewById(R.id.checkMark);
        // Moves the check mark from 100 pixels below its place up to its place over 200 ms.
        checkAnimation = ValueAnimator.ofFloat(100, 0f);
        checkAnimation.setDuration(200);
        checkAnimation.addUpdateListener(animation -> {
            float translationValue = (float) animation.getAnimatedValue();
            checkMark.setTranslationY(translationValue);
        });

        // A new view always starts unlocked, with the check mark hidden.
        setLocked(false);
        setStatus(isActive, centOffset);
    }

    /**
     * For example, an active offset of -25 cents lights dots 1, 2 and 3, all MAJOR because 25 >
     * 20. An offset of +5 lights only dot 3, as GOOD. When inactive, all seven dots are INACTIVE.
     */
    public void setStatus(boolean isActive, double centOffset) {
        this.isActive = isActive;
        this.centOffset = centOffset;
        for (int i=0; i<7; i++) {
            TunerDotView dot = dots.get(i);

            if (isActive(i)) {
                dot.setState(dotActiveState());
            } else {
                dot.setState(TunerDotView.DotState.INACTIVE);
            }
        }
    }

    public void setLocked(boolean locked) {
        if (locked) {
            checkMark.setVisibility(View.VISIBLE);
            // Rewinding before start lets a second lock replay the slide from the bottom.
            checkAnimation.setCurrentPlayTime(0);
            checkAnimation.start();
        } else {
            checkMark.setVisibility(View.INVISIBLE);
            if (checkAnimation.isRunning()) {
                checkAnimation.cancel();
            }
            // Rewinds the animation so the next lock starts it from the beginning.
            checkAnimation.setCurrentPlayTime(0);
        }

    }

    private TunerDotView.DotState dotActiveState() {
        // Bounds are strict, so exactly 30 cents is MAJOR and exactly 10 cents is GOOD.
        double offset = Math.abs(centOffset);

        if (offset > 30) {
            return TunerDotView.DotState.SEVERE;
        }

        if (offset > 20) {
            return TunerDotView.DotState.MAJOR;
        }

        if (offset > 10) {
            return TunerDotView.DotState.MINOR;
        }

        return TunerDotView.DotState.GOOD;
    }

    private boolean isActive(int num) {
        if (!isActive) {
            return false;
        }

        // The centre dot is lit whenever the meter is active. Each side dot is lit once the offset
        // passes its own threshold of 10, 20 or 30 cents, so the lit dots always run from the
        // centre outwards.
        switch (num) {
            case 0:
                return centOffset < -30;
            case 1:
                return centOffset < -20;
            case 2:
                return centOffset < -10;
            case 3:
                return true;
            case 4:
                return centOffset > 10;
            case 5:
                return centOffset > 20;
            case 6:
                return centOffset > 30;
        }

        return true;
    }
}
