/*
 * Wraps one device AudioClip loaded from a /name.mmf resource. Load and play errors are swallowed,
 * so a clip that failed to load stays silent.
 */
package common;

import com.samsung.util.AudioClip;

public final class SoundClip {

	private AudioClip clip;

	public final void load(String name) {
		try {
			clip = null;
			clip = new AudioClip(1, "/" + name + ".mmf");
		} catch (Exception e) {
		}
	}

	public final void release() {
		clip = null;
	}

	public final void play(boolean loop) {
		try {
			if (loop) {
				clip.play(0, 4);
			} else {
				clip.play(1, 4);
			}
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (clip != null) {
			clip.stop();
		}
	}
}
