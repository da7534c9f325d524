import java.applet.AudioClip;

/**
 * Timed task that plays a single audio clip.
 */
public class SoundEffect extends TimedTask {
	
	/**
	 * The clip to be played.
	 */
	private final AudioClip clip;

	/**
	 * 
	 * @param clip The clip to be played.
	 */
	public SoundEffect(AudioClip clip, long playTime, String id) {
		// The play time and id are handled by the TimedTask base class.
		super(playTime, id);
		this.clip = clip;
	}
	
	/**
	 * Actually play the sound.
	 */
	public void play() {
		clip.play();
	}
	
	/**
	 * Replays the same clip by the same route as the first play.
	 */
	public void playAgain() {
		play();
	}
}
