/*
 * Holds one finger placement read from fingerings.json: the finger, its fret, and the span from
 * startString to endString.
 */
package digital.am.kyserandroidapp.support;

class FingerPosition {
    public int finger;
    public int fret;
    public int startString;
    public int endString;

    FingerPosition(int finger, int fret, int startString, int endString) {
        this.finger = finger;
        this.fret = fret;
        this.startString = startString;
        this.endString = endString;
    }
}
