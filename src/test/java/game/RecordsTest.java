/*
 * Checks the data GameMain loads and saves outside play: strings from the language file in both
 * languages, where a new score falls in the table, and config values kept over a restart. Each
 * test reaches the menu first; the persistence checks call Phone.start to load the saved data
 * again.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the screens outside play rest on: the language file, the score table and the config. */
public class RecordsTest {

	private static final String MAIN = "common.GameMain";

	/**
	 * Returns the string at an index in the language now loaded.
	 */
	private static String text(int index) throws Exception {
		return (String) Phone.call(MAIN, "getString", index);
	}

	@Test
	public void languageFileGivesShortAndLongStringsInBothLanguages() throws Exception {
		Phone.toMenu();
		assertEquals(2, Phone.get(MAIN, "languageCount"));
		assertEquals("Play", text(23));
		assertEquals("Español", text(34));
		// Index 23 is a short string; 97 and later are long strings that can hold newlines, and
		// 120 is empty.
		assertTrue(text(97).startsWith("HOW TO PLAY\n"));
		assertTrue(text(130).startsWith("Level complete!"));
		assertEquals("", text(120));
		// loadLanguage(1) switches to Spanish, and accented characters come through intact.
		Phone.call(MAIN, "loadLanguage", 1);
		assertEquals("Jugar", text(23));
		assertEquals("¿Salir del juego?", text(21));
		assertTrue(text(98).startsWith("Los forajidos"));
		assertTrue(text(97).startsWith("CÓMO JUGAR\n"));
	}

	@Test
	public void scoreGoesInItsPlaceAndIsKept() throws Exception {
		Phone.toMenu();
		// saveScore returns true only when the score gets a place: 15000 does and 5000 does not.
		assertTrue((Boolean) Phone.call(MAIN, "saveScore", "ZED   ", new int[] { 15000 }, false));
		assertFalse((Boolean) Phone.call(MAIN, "saveScore", "LOW   ", new int[] { 5000 }, false));
		Phone.start();
		String[][] table = (String[][]) Phone.get(MAIN, "scoreTable");
		// After a restart, 15000 sits between 17000 and 13000, pushing 13000 and 9000 down one
		// place.
		assertArrayEquals(new String[] { "Javo", "17000" }, table[1]);
		assertArrayEquals(new String[] { "ZED   ", "15000" }, table[2]);
		assertArrayEquals(new String[] { "Matux", "13000" }, table[3]);
		assertArrayEquals(new String[] { "Nacho", "9000" }, table[4]);
	}

	@Test
	public void configIsKeptAtTheNextStart() throws Exception {
		Phone.toMenu();
		Phone.set(MAIN, "unlockedLevels", 7);
		Phone.set(MAIN, "money", 12345);
		Phone.set(MAIN, "savedLives", (byte) 2);
		Phone.set(MAIN, "healthUpgrades", 3);
		Phone.set(MAIN, "tutorialDone", true);
		Phone.set(MAIN, "soundOn", true);
		Phone.set(MAIN, "difficulty", 2);
		Phone.call(MAIN, "loadLanguage", 1);
		// Each field is set and saved by saveConfig(false); after Phone.start every value, the
		// language included, reads back the same.
		Phone.call(MAIN, "saveConfig", false);
		Phone.start();
		assertEquals(7, Phone.get(MAIN, "unlockedLevels"));
		assertEquals(12345, Phone.get(MAIN, "money"));
		assertEquals((byte) 2, Phone.get(MAIN, "savedLives"));
		assertEquals(3, Phone.get(MAIN, "healthUpgrades"));
		assertEquals(true, Phone.get(MAIN, "tutorialDone"));
		assertEquals(true, Phone.get(MAIN, "soundOn"));
		assertEquals(2, Phone.get(MAIN, "difficulty"));
		assertEquals("Jugar", text(23));
	}
}
