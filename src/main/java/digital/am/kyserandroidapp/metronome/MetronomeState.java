/*
 * Holds the metronome settings that are handed to the service's binder: the play flag, a tempo
 * clamped to 30–240, the mute flag, and a flag for leaving the screen while playing. The setters
 * are package-private and the getters public, so only this package can change a state.
 */
package digital.am.kyserandroidapp.metronome;

public class MetronomeState {
    private static final int TEMPO_MIN = 30;
    private static final int TEMPO_MAX = 240;

    private boolean isPlaying = false;
    private int tempo = 135;
    private boolean isMuted = false;
    private boolean leftPlayingFromMetronomeScreen = false;

    MetronomeState() { }

    void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    void setTempo(int tempo) {
        // Values outside the range are pinned to it: 300 becomes 240 and 10 becomes 30.
        this.tempo = Math.min(Math.max(tempo, TEMPO_MIN), TEMPO_MAX);
    }

    public int getTempo() {
        return tempo;
    }

    void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    void setLeftPlayingFromMetronomeScreen(boolean flag) {
        leftPlayingFromMetronomeScreen = flag;
    }

    public boolean isLeftPlayingFromMetronomeScreen() {
        return leftPlayingFromMetronomeScreen;
    }
}
