/*
 * Checks that a fresh start asks about sound and keeps it off when chosen, and that later starts
 * open at state 0x40.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartAsksForSoundThenLaterStartsGoToTheSplash() throws Exception {
		Phone.startFresh();
		Phone.soundOff();
		Phone.waitState(0x40);
		assertFalse((Boolean) Phone.get("common.GameMain", "soundOn"));
		Phone.waitState(0x20);
		Phone.start();
		assertEquals(0x40, Phone.state());
	}
}
