/*
 * Drives the running game through Phone's helpers (key presses, reflective field reads and writes,
 * direct method calls and polling waits) to check the rules of play. The rules covered are lives
 * and enemy health by difficulty, walls, shooting, auto-aim order, reloading, pickups, pausing,
 * death, game over, level exits and the level 2 boss. Every test begins with Phone.toMenu,
 * directly or through startLevel1. The world comes from the canvas's "play" field. Sprites come by
 * fixed slot from the SPRITE holder's "sprites" array: slots 1 to 3 are used as enemies, 4 and 5
 * as crates and 6 as a barrel.
 */
package game;

import static game.Phone.MAIN;
import static game.Phone.SPRITE;
import static game.Phone.WORLD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on levels 1 and 2, through the real MIDlet, with the player set on tiles by the test. */
public class PlayTest {

	/**
	 * Difficulty runs 0 to 2. The FIRE press comes after the new game is set up and before the
	 * world is read back.
	 */
	private static Object startLevel1(int difficulty) throws Exception {
		Phone.toMenu();
		Phone.newGame(difficulty);
		Phone.press(Phone.FIRE);
		return Phone.get(Phone.canvas(), "play");
	}

	@Test
	public void newGameStartsLevel1WithLivesByDifficulty() throws Exception {
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			Phone.toMenu();
			Phone.newGame(difficulty);
			Object world = Phone.get(Phone.canvas(), "play");
			assertEquals(1, Phone.get(world, "level"));
			// Lives are 3 minus difficulty, so 3, 2 and 1. The byte cast is needed because
			// assertEquals compares boxed values, and an Integer never equals a Byte.
			assertEquals((byte) (3 - difficulty), Phone.get(SPRITE, "lives"));
			Object[] sprites = (Object[]) Phone.get(SPRITE, "sprites");
			// Row is difficulty, column is sprite slot minus one: at difficulty 1, slot 1 starts
			// with 2 and slots 2 and 3 with 4.
			int[][] health = { { 2, 2, 2 }, { 2, 4, 4 }, { 4, 6, 8 } };
			for (int type = 1; type <= 3; type++) {
				assertEquals(health[difficulty][type - 1], Phone.integer(sprites[type], "maxHealthInst"));
			}
		}
		// Enemies start facing a random one of the eight directions.
		// (Twelve draws: past fifteen reflective calls the JVM makes an accessor the emulator's
		// class loader cannot load.)
		int most = 0;
		for (int i = 0; i < 12; i++) {
			int dir = (Integer) Phone.call(MAIN, "nextRandom", 8);
			assertTrue(dir >= 0 && dir < 8);
			most = Math.max(most, dir);
		}
		// If draws are uniform, the highest of twelve stays below 5 only when all twelve fall in 0
		// to 4, about (5/8)^12 or 0.36%, so the upper range is checked without a flaky test.
		assertTrue(most >= 5);
	}

	@Test
	public void introHoldsThePlayerThenArrowsMoveAndWallsStop() throws Exception {
		Phone.toMenu();
		Phone.newGame(0);
		Object world = Phone.get(Phone.canvas(), "play");
		Object player = Phone.player();
		// A new game opens with the script running, before startLevel1's FIRE press.
		assertTrue((Boolean) Phone.get(world, "scriptRunning"));
		int x = Phone.integer(player, "x");
		Thread.sleep(300);
		Phone.walk(Phone.RIGHT, 300);
		// x is unchanged after 300 ms of RIGHT, so arrows don't move the player while the script
		// runs; by then the script has ended.
		assertEquals(x, Phone.get(player, "x"));
		assertFalse((Boolean) Phone.get(world, "scriptRunning"));
		// The end of the intro also marks the tutorial done and shows the level name.
		assertTrue((Boolean) Phone.get(MAIN, "tutorialDone"));
		assertEquals("The Saloon", Phone.get(world, "message"));
		Phone.walk(Phone.RIGHT, 400);
		assertTrue(Phone.integer(player, "x") > x + 20);
		Phone.walk(Phone.LEFT, 1500);
		// However long the walk left, the player stops at x 45, so a wall and not the walk time
		// sets the stop.
		assertEquals(36 + 9, Phone.integer(player, "x"));
	}

	@Test
	public void fireShootsTheAutoAimTargetAndEnemiesShootBack() throws Exception {
		Object world = startLevel1(2);
		Object player = Phone.player();
		Object enemy = ((Object[]) Phone.get(SPRITE, "sprites"))[1];
		Phone.put(player, 9, 3);
		Phone.shoot(enemy);
		// The waits pass in order: the shot hurts the enemy, return fire hurts the player, and at
		// last the player's visible flag clears.
		Phone.waitFor(() -> Phone.integer(enemy, "health") < Phone.integer(enemy, "maxHealthInst"));
		Phone.waitFor(() -> Phone.integer(player, "health") < Phone.integer(player, "maxHealthInst"));
		Phone.waitFor(() -> !(Boolean) Phone.get(player, "visible"));
	}

	@Test
	public void enemyInSightApproachesShootsAndStrafes() throws Exception {
		startLevel1(0);
		Object enemy = ((Object[]) Phone.get(SPRITE, "sprites"))[3];
		// A very large invulnerability timer keeps the player alive while the enemy's approach and
		// fire are watched.
		Phone.set(SPRITE, "invulnerableTimer", 100000);
		Phone.put(Phone.player(), 5, 9);
		int x = Phone.integer(enemy, "x");
		// Approach shows as the enemy's x falling by more than 10, so it starts to the right of
		// the player.
		Phone.waitFor(() -> Phone.integer(enemy, "x") < x - 10);
		// Firing shows as the byte shots dropping below 5; state 3 or above is taken as strafing.
		Phone.waitFor(() -> (Byte) Phone.get(enemy, "shots") < 5);
		Phone.waitFor(() -> (Byte) Phone.get(enemy, "state") >= 3);
	}

	@Test
	public void autoAimPrefersBarrelsThenTheNearerEnemyThenCrates() throws Exception {
		startLevel1(0);
		// SOFT_RIGHT sets mode 1, as the soft-key test shows, before the occupants are offered by
		// hand.
		Phone.press(Phone.SOFT_RIGHT);
		Object[] sprites = (Object[]) Phone.get(SPRITE, "sprites");
		Object far = sprites[1], near = sprites[2], crate = sprites[4], barrel = sprites[6];
		Phone.set(far, "distSq", 900);
		Phone.set(near, "distSq", 400);
		Object[] occupants = (Object[]) Phone.get(SPRITE, "occupants");
		// Slot 1 takes the crate, then the far enemy replaces it, so an enemy outranks a crate.
		Phone.call(SPRITE, "offerOccupant", crate, 1);
		Phone.call(SPRITE, "offerOccupant", far, 1);
		assertEquals(far, occupants[1]);
		// Near (distSq 400) beats far (900), and neither far nor the crate offered again takes the
		// slot back.
		Phone.call(SPRITE, "offerOccupant", near, 1);
		Phone.call(SPRITE, "offerOccupant", far, 1);
		Phone.call(SPRITE, "offerOccupant", crate, 1);
		assertEquals(near, occupants[1]);
		Phone.call(SPRITE, "offerOccupant", barrel, 1);
		// The barrel wins over the near enemy, as the test name sets barrels first.
		assertEquals(barrel, Phone.call(SPRITE, "findNearestOccupant", 3));
	}

	@Test
	public void clipRunsOutAndTheNextPressReloads() throws Exception {
		startLevel1(0);
		int[] ammo = (int[]) Phone.get(SPRITE, "ammo");
		// Six presses 400 ms apart empty a six-round clip in ammo[0]. The array is read once, so
		// its slots show later changes.
		for (int shot = 0; shot < 6; shot++) {
			Phone.press(Phone.FIRE);
			Thread.sleep(400);
		}
		assertEquals(0, ammo[0]);
		assertTrue((Boolean) Phone.get(SPRITE, "reloading"));
		// With the clip empty and reloading set, one more FIRE press is followed by reloading
		// clearing and a full clip of 6.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(Boolean) Phone.get(SPRITE, "reloading"));
		assertEquals(6, ammo[0]);
	}

	@Test
	public void crateDropsTheShotgunAndBarrelExplodesAndShakes() throws Exception {
		Object world = startLevel1(0);
		Object player = Phone.player();
		Object[] sprites = (Object[]) Phone.get(SPRITE, "sprites");
		Object crate = sprites[4];
		Object barrel = sprites[6];
		assertEquals((byte) 6, Phone.get(crate, "type"));
		Phone.put(player, 1, 3);
		Phone.shoot(crate);
		Phone.waitFor(() -> !(Boolean) Phone.get(crate, "alive"));
		// Walking right over the broken crate picks up its drop; weapon 1 is the shotgun, as the
		// message names it.
		Phone.walk(Phone.RIGHT, 700);
		Phone.waitFor(() -> (Byte) Phone.get(player, "weapon") == 1);
		assertEquals("Shotgun found!", Phone.get(world, "message"));
		Phone.put(player, 1, 5);
		Phone.shoot(barrel);
		Phone.waitFor(() -> (Boolean) Phone.get(barrel, "launched"));
		// The barrel's launched flag marks the explosion, and a shaker time above zero marks the
		// shake.
		assertTrue(Phone.integer(Phone.get(world, "shaker"), "time") > 0);
	}

	@Test
	public void moneyPickupRaisesTheMoneyShown() throws Exception {
		Object world = startLevel1(0);
		Object player = Phone.player();
		Object crate = ((Object[]) Phone.get(SPRITE, "sprites"))[5];
		Phone.put(player, 1, 9);
		Phone.shoot(crate);
		Phone.waitFor(() -> !(Boolean) Phone.get(crate, "alive"));
		Phone.walk(Phone.RIGHT, 700);
		// The pickup brings money to exactly 100, and the third HUD text shows it as "$100".
		Phone.waitFor(() -> Phone.integer(MAIN, "money") == 100);
		assertEquals("$100", ((String[]) Phone.get(world, "hudText"))[2]);
		assertTrue((Boolean) Phone.get(MAIN, "moneyChanged"));
	}

	@Test
	public void softKeysPauseResumeAndLeaveAndHidingPauses() throws Exception {
		startLevel1(0);
		Object host = Phone.canvas();
		Phone.press(Phone.SOFT_RIGHT);
		// Mode 1 is paused, and the soft keys then read Continue and Exit.
		assertEquals((byte) 1, Phone.get(WORLD, "mode"));
		assertEquals("Continue", Phone.get(host, "leftLabel"));
		assertEquals("Exit", Phone.get(host, "rightLabel"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals((byte) 0, Phone.get(WORLD, "mode"));
		// hideNotify, which MIDP calls when a canvas is hidden, pauses play again.
		Phone.call(host, "hideNotify");
		assertEquals((byte) 1, Phone.get(WORLD, "mode"));
		Phone.call(host, "showNotify");
		Phone.press(Phone.SOFT_RIGHT);
		// From pause, SOFT_RIGHT (Exit) leaves play for state 0x20, the state the menu tests wait
		// for after a start.
		Phone.waitState(0x20);
	}

	@Test
	public void deathShowsThePoseThenRetriesWithALifeLessAndInvulnerable() throws Exception {
		startLevel1(0);
		Object player = Phone.player();
		Phone.call(player, "takeDamage", (short) 99);
		assertFalse((Boolean) Phone.get(player, "alive"));
		// The death pose is frame 28, and a life goes at once: 3 at difficulty 0 becomes 2.
		assertEquals(28, Phone.get(player, "frame"));
		assertEquals((byte) 2, Phone.get(SPRITE, "lives"));
		Phone.waitFor(() -> (Boolean) Phone.get(player, "alive"));
		// The retry brings the player back with a timer above 1000 and full health.
		assertTrue(Phone.integer(SPRITE, "invulnerableTimer") > 1000);
		assertEquals(Phone.get(player, "maxHealthInst"), Phone.get(player, "health"));
	}

	@Test
	public void gameOverGoesToTheTableLessTheLevelsMoney() throws Exception {
		startLevel1(2);
		Phone.set(MAIN, "money", 3000);
		Phone.set(WORLD, "score", 1000);
		Phone.call(Phone.player(), "takeDamage", (short) 99);
		Phone.waitState(0x44);
		// Losing the only life at difficulty 2 leads to the table (0x44), and money 3000 less the
		// level's score of 1000 leaves 2000.
		assertEquals(2000, Phone.get(MAIN, "money"));
	}

	@Test
	public void gameOverWithABestScoreAsksTheNameAndKeepsIt() throws Exception {
		startLevel1(2);
		Phone.set(MAIN, "money", 30000);
		Phone.set(MAIN, "moneyChanged", true);
		Phone.call(Phone.player(), "takeDamage", (short) 99);
		// A score that makes the table opens name entry at state 0x43 first.
		Phone.waitState(0x43);
		// The keys enter a name kept as "B!" padded to six characters, and SOFT_LEFT confirms it.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.SOFT_LEFT);
		Phone.waitState(0x44);
		String[][] table = (String[][]) Phone.get(MAIN, "scoreTable");
		assertEquals("B!    ", table[0][0]);
		assertEquals("30000", table[0][1]);
		// After Phone.start the name is still first, so the table outlives a restart.
		Phone.start();
		assertEquals("B!    ", ((String[][]) Phone.get(MAIN, "scoreTable"))[0][0]);
	}

	@Test
	public void level1ExitStartsLevel2AndContinueResumesThere() throws Exception {
		startLevel1(1);
		Phone.set(MAIN, "money", 700);
		Phone.put(Phone.player(), 10, 10);
		// Walking down from tile (10, 10) reaches the level 1 exit.
		Phone.walk(Phone.DOWN, 600);
		Object world = Phone.waitPlay();
		assertEquals(2, Phone.get(world, "level"));
		assertEquals(2, Phone.get(MAIN, "unlockedLevels"));
		Phone.start();
		Phone.waitState(0x20);
		// After a restart, the first SOFT_LEFT leads to item 49. The second resumes level 2 with
		// the money and the two lives of difficulty 1.
		Phone.menu(Phone.SOFT_LEFT);
		assertEquals(49, Phone.item());
		Phone.menu(Phone.SOFT_LEFT);
		world = Phone.waitPlay();
		assertEquals(2, Phone.get(world, "level"));
		assertEquals(700, Phone.get(MAIN, "money"));
		assertEquals((byte) 2, Phone.get(SPRITE, "lives"));
	}

	@Test
	public void level2BossWakesAtItsEventFightsAndItsDeathEndsTheLevel() throws Exception {
		Phone.toMenu();
		Phone.set(MAIN, "currentLevel", 2);
		// Setting currentLevel and then state 0x80 loads level 2 without the menu.
		Phone.call(Phone.canvas(), "setState", 0x80);
		Object world = Phone.waitPlay();
		Object boss = Phone.get(SPRITE, "boss");
		assertFalse((Boolean) Phone.get(boss, "active"));
		Phone.put(Phone.player(), 13, 3);
		// A short walk right from tile (13, 3) reaches the event that wakes the boss.
		Phone.walk(Phone.RIGHT, 300);
		assertTrue((Boolean) Phone.get(boss, "active"));
		int y = Phone.integer(boss, "y");
		Phone.waitFor(() -> Phone.integer(boss, "y") != y);
		// A live projectile of type 4 shows the boss firing, after its y has changed.
		Phone.waitFor(() -> {
			for (Object shot : (Object[]) Phone.get(SPRITE, "projectiles")) {
				if ((Boolean) Phone.get(shot, "alive") && (Byte) Phone.get(shot, "type") == 4) {
					return true;
				}
			}
			return false;
		});
		Phone.call(boss, "takeDamage", (short) 99);
		// The boss's death unlocks level 3 at once; then the play object is replaced by a level 3
		// world.
		assertEquals(3, Phone.get(MAIN, "unlockedLevels"));
		Phone.waitFor(() -> Phone.get(Phone.canvas(), "play") != world);
		assertEquals(3, Phone.get(Phone.waitPlay(), "level"));
	}

	@Test
	public void selectedLevelIsPlayedWithThreeLivesAndEndsOnTheMessageScreen() throws Exception {
		Phone.toMenu();
		Phone.set(MAIN, "unlockedLevels", 2);
		Phone.menu(Phone.SOFT_LEFT, Phone.LEFT, Phone.SOFT_LEFT);
		// With two levels unlocked, these keys lead to item 65.
		assertEquals(65, Phone.item());
		Phone.menu(Phone.SOFT_LEFT);
		Object world = Phone.waitPlay();
		assertTrue((Boolean) Phone.get(MAIN, "arcadeMode"));
		// A level chosen this way runs in arcade mode with 3 lives.
		assertEquals((byte) 3, Phone.get(SPRITE, "lives"));
		Phone.press(Phone.FIRE);
		Phone.put(Phone.player(), 10, 10);
		Phone.walk(Phone.DOWN, 600);
		// The exit ends on state 0x45, the message screen, and SOFT_RIGHT returns to 0x20.
		Phone.waitState(0x45);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(0x20);
	}
}
