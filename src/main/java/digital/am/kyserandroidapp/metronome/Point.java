/*
 * An immutable 2D point used for touch geometry around views: distances, angles, and mapping from
 * a view's own coordinates to its parent's. Every operation returns a new Point.
 */
package digital.am.kyserandroidapp.metronome;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

final class Point {
    private final float x;
    private final float y;

    Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * MotionEvent.getX/getY give the first pointer's position relative to the view that received
     * the event.
     */
    Point(MotionEvent event) {
        this.x = event.getX();
        this.y = event.getY();
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    float distanceTo(Point other) {
        double deltaX = x - other.x;
        double deltaY = y - other.y;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return (float) distance;
    }

    /**
     * Gives the angle in degrees, from -180 to 180, of the vector from other to this, with y
     * growing downward; for example, this at (0, 1) and other at (0, 0) gives 90.
     */
    float angleTo(Point other) {
        double deltaY = y - other.y;
        double deltaX = x - other.x;
        double angleInDegrees = Math.toDegrees(Math.atan2(deltaY, deltaX));
        return (float) angleInDegrees;
    }

    /**
     * The width and height are ints, so halving them truncates: a width of 101 adds 50.
     */
    static Point getCenterRelativeToParent(View view) {
        return new Point(
                view.getX() + (view.getWidth() / 2),
                view.getY() + (view.getHeight() / 2)
        );
    }

    Point add(float x, float y) {
        return new Point(this.x + x, this.y + y);
    }

    private Point applyMatrix(Matrix m) {
        float[] pts = new float[]{x, y};
        m.mapPoints(pts);
        return new Point(pts[0], pts[1]);
    }

    /**
     * Rotates about the view's pivot using the view's rotation and then offsets by the view
     * position, as the view's own transform does.
     */
    Point translateToParentViewFrom(View view) {
        Matrix m = new Matrix();
        m.setRotate(view.getRotation(), view.getPivotX(), view.getPivotY());

        // View.getX/getY include translation, so the point lands where the view is drawn in its
        // parent.
        return applyMatrix(m).add(view.getX(), view.getY());
    }

    // Handy for debugging.
    public String toString() {
        return String.format("(%f, %f)", x, y);
    }
}
