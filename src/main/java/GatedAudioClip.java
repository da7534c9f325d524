import java.applet.AudioClip;

/**
 * A sound effect that plays only if its {@link Checkable} is checked when the effect is due.
 */
public class GatedAudioClip extends SoundEffect {

    private final Checkable gate;

    public GatedAudioClip(AudioClip clip, long playTime, String id, Checkable gate) {
        super(clip, playTime, id);
        this.gate = gate;
    }

    public void play() {
        if (gate.isChecked())
            super.play();
    }
}
