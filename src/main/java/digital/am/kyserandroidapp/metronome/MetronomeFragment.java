/*
 * Full metronome screen where a draggable knob on a ring, step buttons, tap tempo and play/pause
 * all set the shared MetronomeControl's state. Tempo and dial angle are linked by one straight
 * line. Placing the knob needs the ring's center, which is measured once after the first layout.
 * Subscriptions live between onResume and onPause; each setting change redraws the digits, knob
 * and play image, and each beat tints the ring for 80 ms.
 */
package digital.am.kyserandroidapp.metronome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;

import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

public class MetronomeFragment extends Fragment implements View.OnClickListener {

    private MetronomeControl metronome;
    /**
     * Dial mapping: 30 BPM sits at 18° and 240 BPM at 342°, a slope of 210/324 ≈ 0.648 BPM per
     * degree.
     */
    private static float bpmMinTempo = 30f, bpmMaxTempo = 240f,
                         bpmMinDegree = 18f, bpmMaxDegree = 342f;

    private TextView tempoLabel;
    private ImageView flashRing, dragKnob;
    private ImageButton playPauseBtn;
    private Button stepUpBtn, stepDownBtn, tapBtn;

    Handler beatFlashResetter = new Handler();

    //Model for Tap tempo
    // Keep track of taps; old taps expire
    List<Long> taps = new LinkedList<Long>();
    /**
     * Clears the tap list when no tap follows within 2.4 s; see the tap case in onClick.
     */
    Handler tapExpirationTimer = new Handler();

    Disposable beatSubscription, settingChangeSubscription, readySubscription;

    int colorBeatActive, colorBeatInactive;

    /**
     * Rx subscriptions made in onResume()
     #1: Beats
     #2: Setting changed (drag knob, etc)
     #3: Ready (service initially connected, getting current settings)
     */


    //Beat flash: when the beat happens the ring flashes
    private static float
            ringWidth = 34f,
            beatFlashLength = 0.08f;
    /**
     * Null until the first global layout; updateUI skips the knob while it is null.
     */
    private Point flashRingCenter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_metronome, container, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the center is measured only after the first layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Measured relative to the parent, the same frame the drag handler translates
                // touches into.
                flashRingCenter = Point.getCenterRelativeToParent(flashRing);

                //NOW we can start saying where the Drag knob is (this requires that the
                // center has already been calculated)
                updateUI(metronome.getState());
            }
        });
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        metronome = MetronomeControl.getInstance();
        playPauseBtn = view.findViewById(R.id.playPauseBtn);
        playPauseBtn.setOnClickListener(this);
        stepUpBtn = view.findViewById(R.id.stepUpBtn);
        stepUpBtn.setOnClickListener(this);
        stepDownBtn = view.findViewById(R.id.stepDownBtn);
        stepDownBtn.setOnClickListener(this);
        tapBtn = view.findViewById(R.id.tapBtn);
        tapBtn.setOnClickListener(this);
        tempoLabel = view.findViewById(R.id.tempoValue);

        flashRing = view.findViewById(R.id.flashCircle);
        flashRing.setOnTouchListener(onRingTouch);

        dragKnob = view.findViewById(R.id.draggableKnob);
        dragKnob.setOnTouchListener(onDragKnobDrag);

        //Ring colors used for the beat flash
        colorBeatActive = getResources().getColor(R.color.colorMetronomeRingActive);
        colorBeatInactive = getResources().getColor(R.color.colorMetronomeRingInactive);
    }

    public void onResume() {
        super.onResume();
        NavigationActivity navigationActivity = (NavigationActivity)getActivity();
        navigationActivity.setInstructionsActivity(null);

        //If playback isn't running when coming back to this screen,
        // clear the left-playing flag
        MetronomeState currentState = metronome.getState();
        // Whenever this screen returns while playback is stopped, the left-playing flag is
        // cleared.
        if (currentState.isPlaying() == false) {
            metronome.setLeftPlayingFromMetronomeScreen(false);
        }

        beatSubscription = metronome.beat().subscribe(o -> handleBeat());
        settingChangeSubscription = metronome.settingChange().subscribe(state -> updateUI(state));
        // ready and settingChange replay their latest state, so the screen redraws at once; beats
        // emitted while paused are missed.
        readySubscription = metronome.ready().subscribe(state -> updateUI(state));
    }

    public void onPause() {
        super.onPause();
        beatSubscription.dispose();
        settingChangeSubscription.dispose();
        readySubscription.dispose();
    }

    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.playPauseBtn:
                MetronomeState currentState = metronome.getState();
                boolean isPlaying = !currentState.isPlaying();
                // The playing value is set before the flag, so observers see two setting changes
                // in a row.
                metronome.setPlaying(isPlaying);

                //Remember whether playback was left running from this screen
                metronome.setLeftPlayingFromMetronomeScreen(isPlaying);

                break;

            case R.id.stepUpBtn:
                currentState = metronome.getState();
                // Moves the tempo one BPM from the controller's current value; no range check
                // happens here.
                int incTempo = currentState.getTempo() + 1;
                metronome.setTempo(incTempo);
                break;

            case R.id.stepDownBtn:
                currentState = metronome.getState();
                int decTempo = currentState.getTempo() - 1;
                metronome.setTempo(decTempo);
                break;

            case R.id.tapBtn:
                long now = System.nanoTime();
                taps.add(now);

                //We got a tap!  reset that timer if there's no tap while it's running,
                // we dump the taps and start over
                tapExpirationTimer.removeCallbacksAndMessages(null);
                // One beat at the 30 BPM minimum lasts 60/30 × 1000 = 2000 ms; with the 1.2
                // factor, the taps reset after 2400 ms without a tap.
                float msToBeatAtMinimumTempo = (60f / bpmMinTempo) * 1000;
                float safetyFactor = 1.2f;
                long msToReset = (long)(msToBeatAtMinimumTempo * safetyFactor);
                tapExpirationTimer.postDelayed(() -> taps.clear(), msToReset);

                //Keep only the most recent taps
                final int maxTaps = 4;
                if (taps.size() > maxTaps) {
                    // With an int argument this is remove(int index), which drops the oldest tap,
                    // so at most four taps and three intervals are kept.
                    taps.remove(0);
                }
                // A single tap has no interval to measure.
                if (taps.size() == 1) {
                    break;
                }

                //Calculate and Update tempo
                long first = taps.get(0);
                long last = taps.get(taps.size() - 1);
                // Mean interval over all kept taps: taps at 0, 0.5 and 1.0 s give (1.0 − 0) / 2 =
                // 0.5 s.
                long average = (last - first) / (taps.size() - 1);

                float nanosecondsPerSecond = 1000000000f;
                float tapsPerSecond = 1.0f / (average / nanosecondsPerSecond);
                // 0.5 s per tap is 2 taps per second, × 60 = 120 BPM; the cast truncates toward
                // zero.
                int finalTapTempo = (int)(tapsPerSecond * 60.0f);
                metronome.setTempo(finalTapTempo);

                break;
            default:
                break;
        }
    }

    private void handleBeat( ) {

        //Fragment may no longer be attached
        if (!isAdded()) {
            return;
        }
        // The flash is posted to the main thread because only that thread may touch the views.
        getActivity().runOnUiThread(() -> {
            setFlashRingColor(colorBeatActive);
            // Restores the inactive color 80 ms later; each beat schedules its own reset.
            beatFlashResetter.postDelayed(() -> setFlashRingColor(colorBeatInactive),
                    (long)(beatFlashLength * 1000));
        });
    }

    private void setFlashRingColor(int color) {
        Drawable bg = flashRing.getBackground();
        // MULTIPLY tints the ring's background drawable with the given color.
        bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void updateUI(MetronomeState state)
    {
        //Change text field's value
        {
            //Drag knob: rotation and position
            if (flashRingCenter != null) {
                // For 120 BPM: b = 30 − 18 × 0.648 ≈ 18.33, so (120 − 18.33) / 0.648 ≈ 156.9°.
                float degrees = tempoToDialAngle(state.getTempo());

                //(artwork starts pointing down)
                float inputAngle = degrees - 180;
                dragKnob.setRotation(inputAngle);

                //Position drag knob
                Point draggableKnobOrigin = dialAngleToFragmentPoint(degrees);
                dragKnob.setX(draggableKnobOrigin.getX());
                dragKnob.setY(draggableKnobOrigin.getY());
            }

            //Tempo digits
            {
                tempoLabel.setText(String.format("%d", state.getTempo()));
            }
        }

        //Change play button image
        {
            int resource = state.isPlaying() ? R.drawable.metronome_pause : R.drawable.metronome_play;
            Drawable image = getResources().getDrawable(resource);
            playPauseBtn.setImageDrawable(image);
        }
    }


    //Convert dimensions from DP (density-independent pixels) to actual pixels
    private float pxFromDp(float dp) {
        // Multiplies by the screen density; on a density-2 screen the 34 dp ring width becomes 68
        // px.
        return dp * getActivity().getResources().getDisplayMetrics().density;
    }


    //Touches on the ring
    private View.OnTouchListener onRingTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            int action = motionEvent.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {

                //Consume touches that begin outside the ring's inner radius
                float ringWidthPx = pxFromDp(ringWidth);
                // Half the ring view's width minus the band's thickness gives the radius of the
                // hole.
                float innerRadius = flashRing.getWidth() / 2.0f - ringWidthPx;
                // Coordinates are in the ring view's own frame, and the view is treated as square,
                // so the center's y equals its x.
                float midX =  (flashRing.getWidth() / 2);
                float midY = midX;
                Point ringCenter = new Point(midX, midY);

                Point touchOrigin = new Point(motionEvent);
                float distance = touchOrigin.distanceTo(ringCenter);
                boolean touchBegunInHole = distance < innerRadius;
                // Touches that start on the band or outside it are consumed; touches in the hole
                // return false and are left to the view's own handling.
                return !touchBegunInHole;
            } else {
                return false;
            }
        }
    };
    private View.OnTouchListener onDragKnobDrag = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            int action = motionEvent.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on DOWN makes the view keep sending this gesture's MOVE
                    // events here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    //recalc angle each time
                    Point touchPoint = new Point(motionEvent);
                    // The touch is moved into the parent's frame so it can be compared with
                    // flashRingCenter.
                    touchPoint = touchPoint.translateToParentViewFrom(v);
                    float degrees = flashRingCenter.angleTo(touchPoint);
                    // Each move sets a new tempo; the resulting setting change redraws the knob at
                    // the matching angle.
                    metronome.setTempo(dialAngleToTempo(degrees));
                    return true;
                default: return false;
            }
        }
    };


    /**
     * Maps an angle to a tempo along the dial line after normalizing it; a normalized 180° gives
     * 0.648 × 180 + 18.33 = 135 BPM. Normalized angles below 18° or above 342° give tempos outside
     * 30 to 240; for example, 0° gives 18.
     */
    private static int dialAngleToTempo(float angle) {
        float normalizedAngle = normalizeAngle(angle);

        //Convert angle degrees to one of my tempo values
        float slope = (bpmMaxTempo - bpmMinTempo) / (bpmMaxDegree - bpmMinDegree);
        float b = bpmMinTempo - (bpmMinDegree * slope);
        float y = (slope * normalizedAngle) + b;

        return Math.round(y);
    }
    private static float tempoToDialAngle(int desiredTempo) {
        float slope = (bpmMaxTempo - bpmMinTempo) / (bpmMaxDegree - bpmMinDegree);
        float b = bpmMinTempo - (bpmMinDegree * slope);
        float x = (desiredTempo - b) / slope;
        return x;
    }

    private Point dialAngleToFragmentPoint(float degrees) {
        //Calculate knob location based on equivalent angle
        float radians = (float)Math.toRadians(degrees);
        // The knob center sits half the ring width plus half the knob height from the ring center,
        // pulled in by the band thickness; both halves use integer division.
        float halfDiameter = dragKnob.getHeight() / 2 + flashRing.getWidth() / 2;
        float adjustment = -pxFromDp(ringWidth);
        float knobDistance = halfDiameter + adjustment;
        // At 0° the knob sits straight below the center, since y grows downward; at 90°, sin gives
        // a full negative x, so the knob sits to the left.
        float xDiff = (float)Math.sin(radians) * -knobDistance;
        float yDiff = (float)Math.cos(radians) * knobDistance;
        Point knobCenter = flashRingCenter.add(xDiff, yDiff);

        // Shifts from the knob's center to its top-left corner, which setX and setY expect.
        Point draggableKnobOrigin = knobCenter.add(dragKnob.getWidth() / -2, dragKnob.getHeight() / -2);
        return draggableKnobOrigin;
    }

    private static float normalizeAngle(float angle) {
        // Adding 450 = 360 + 90 rotates by 90° and keeps the Java % result non-negative for inputs
        // above −450; −90 becomes 0 and 0 becomes 90.
        angle += 450;
        return angle % 360;
    }


}
