/*
 * Checks the menus through Phone key presses: the first-run sound prompt, moving and wrapping
 * through items, settings kept across a restart, high scores, help scrolling and pausing, the
 * about screen, exit, and starting play. Menu items are read as string ids, so each assertion
 * names the string the menu shows, and screens are checked through the host canvas's state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	private static final String MAIN = "common.GameMain";

	@Test
	public void soundOnLoadsTheClipsAndGoesToTheSplash() throws Exception {
		// startFresh leaves sound unanswered, so state 0x46 is the prompt.
		Phone.startFresh();
		Phone.waitState(0x46);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(0x40);
		assertTrue((Boolean) Phone.get(MAIN, "soundOn"));
		Object[] sounds = (Object[]) Phone.get(MAIN, "sounds");
		// Clips 0 and 1 are loaded once sound is chosen; World loads 2 to 10 for each level.
		assertTrue(sounds[0] != null && sounds[1] != null);
	}

	@Test
	public void arrowsMoveSelectOpensAndBackReturns() throws Exception {
		Phone.toMenu();
		assertEquals(23, Phone.item());
		Phone.menu(Phone.RIGHT);
		assertEquals(24, Phone.item());
		// Two LEFT presses from 24 pass 23 and wrap round to 26.
		Phone.menu(Phone.LEFT, Phone.LEFT);
		assertEquals(26, Phone.item());
		Phone.menu(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		// From 26, RIGHT wraps to 23 and then moves to 24; FIRE opens 24's group, and soft right
		// goes back to 24.
		assertEquals(45, Phone.item());
		Phone.menu(Phone.SOFT_RIGHT);
		assertEquals(24, Phone.item());
	}

	@Test
	public void soundAndLanguageAreKeptAtTheNextStart() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.RIGHT, Phone.SOFT_LEFT, Phone.RIGHT);
		assertEquals(30, Phone.item());
		Phone.menu(Phone.SOFT_LEFT);
		assertTrue((Boolean) Phone.get(MAIN, "soundOn"));
		Phone.menu(Phone.LEFT, Phone.SOFT_LEFT, Phone.RIGHT, Phone.SOFT_LEFT);
		// getString reads the current language's table, so after the switch item 24 reads in
		// Spanish.
		assertEquals("Opciones", Phone.call(MAIN, "getString", 24));
		// Phone.start restarts without deleting records, so sound and language come from the saved
		// settings.
		Phone.start();
		assertTrue((Boolean) Phone.get(MAIN, "soundOn"));
		assertEquals("Jugar", Phone.call(MAIN, "getString", 23));
	}

	@Test
	public void highScoresShowTheDefaultTable() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
		Phone.waitState(0x44);
		String[][] table = (String[][]) Phone.get(MAIN, "scoreTable");
		assertEquals("Checho", table[0][0]);
		assertEquals("21000", table[0][1]);
		assertEquals("Rikus", table[4][0]);
		assertEquals("5000", table[4][1]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(0x20);
	}

	@Test
	public void helpScrollsPausesAndSkipsBackToTheMenu() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
		Phone.waitState(0x41);
		Object host = Phone.canvas();
		int start = (Integer) Phone.get(host, "scrollAmount");
		Thread.sleep(500);
		int slow = (Integer) Phone.get(host, "scrollAmount") - start;
		Phone.hold(Phone.DOWN, true);
		Thread.sleep(500);
		Phone.hold(Phone.DOWN, false);
		int fast = (Integer) Phone.get(host, "scrollAmount") - start - slow;
		// Holding DOWN has to scroll more than twice as far in the same 500 ms.
		assertTrue(slow + " then " + fast, fast > 2 * slow);
		Phone.press(Phone.SOFT_LEFT);
		// Soft left pauses: scrolling stops, the label changes, and the scroll amount stays put
		// for 300 ms.
		assertFalse((Boolean) Phone.get(host, "scrolling"));
		assertEquals("Resume", Phone.get(host, "leftLabel"));
		int paused = (Integer) Phone.get(host, "scrollAmount");
		Thread.sleep(300);
		assertEquals(paused, Phone.get(host, "scrollAmount"));
		// Soft left resumes, then soft right skips back to the menu.
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		Phone.waitState(0x20);
	}

	@Test
	public void aboutShowsTheCreditsWithTheManifestVersion() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.LEFT, Phone.SOFT_LEFT);
		Phone.waitState(0x42);
		// The credits text has to hold the version from the jar's manifest on its own line.
		assertTrue(((String) Phone.get(Phone.canvas(), "scrollText")).contains("\nv1.0.0\n"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(0x20);
	}

	@Test
	public void exitAsksAndYesEndsTheProgram() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.SOFT_RIGHT);
		// Soft right shows item 38, and soft left there cancels back to Play (23); the same path
		// followed by RIGHT reaches 37.
		assertEquals(38, Phone.item());
		Phone.menu(Phone.SOFT_LEFT);
		assertEquals(23, Phone.item());
		Phone.menu(Phone.SOFT_RIGHT, Phone.RIGHT);
		assertEquals(37, Phone.item());
		Object host = Phone.canvas();
		Phone.press(Phone.SOFT_LEFT);
		// Waits for the host's stopped flag, which MainMIDlet.destroyApp sets, and for the host
		// canvas to leave the display.
		Phone.waitFor(() -> (Boolean) Phone.get(host, "stopped") && Phone.canvas() == null);
	}

	@Test
	public void playNewGameAndADifficultyLeaveTheMenuForPlay() throws Exception {
		Phone.toMenu();
		Phone.menu(Phone.SOFT_LEFT);
		// Play opens the difficulty choice, string 11, and selecting a difficulty enters play at
		// state 0x10.
		assertEquals(11, Phone.item());
		Phone.menu(Phone.SOFT_LEFT);
		Phone.waitState(0x10);
	}
}
