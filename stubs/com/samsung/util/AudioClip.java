/*
 * Stand-in for the phone's sound device (com.samsung.util.AudioClip), which only exists on the
 * handset. It reads the clip resource, throws IOException when it is missing, and keeps whether
 * it plays; play and stop make no sound.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

	private boolean playing;

	public AudioClip(int type, String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		while (in.read() >= 0) {
		}
		in.close();
	}

	public void play(int loop, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
