/*
 * Drives the built game in the emulator through Phone to check levels 3 to 13. Each level is
 * reached from the menu and finished at its exit or by killing its boss; then particular bosses,
 * the riders, map-object blocking and the final level's end are checked by reading and setting
 * game fields. Each test starts fresh at the menu. playLevel and wakeBoss jump straight into a
 * level, and in arcade mode ending it leads to host state 0x45.
 */
package game;

import static game.Phone.MAIN;
import static game.Phone.SPRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Levels 3 to 13, their bosses, the riders, the map objects and the game's end. */
public class LevelsTest {

	/**
	 * Collects the live projectiles of one type from Sprite's shared pool.
	 */
	private static List<Object> shots(int type) throws Exception {
		List<Object> live = new ArrayList<>();
		for (Object shot : (Object[]) Phone.get(SPRITE, "projectiles")) {
			if ((Boolean) Phone.get(shot, "alive") && (Byte) Phone.get(shot, "type") == type) {
				live.add(shot);
			}
		}
		return live;
	}

	/**
	 * Starts a level in arcade mode and steps into its first type-2 event, which makes the boss
	 * active.
	 */
	private static Object wakeBoss(int level) throws Exception {
		Object world = Phone.playLevel(level, true);
		Phone.enterEvent(world, 2);
		Object boss = Phone.get(SPRITE, "boss");
		assertTrue((Boolean) Phone.get(boss, "active"));
		return boss;
	}

	@Test
	public void everyLevelIsListedOnceUnlockedAndEndsAtItsExitOrItsBoss() throws Exception {
		Phone.toMenu();
		Phone.set(MAIN, "unlockedLevels", 14);
		for (int level = 3; level <= 13; level++) {
			// This key path, followed by level - 1 RIGHT presses, lands on the level's name,
			// string 64 + level, the same id World shows at start.
			Phone.menu(Phone.SOFT_LEFT, Phone.RIGHT, Phone.SOFT_LEFT);
			for (int i = 1; i < level; i++) {
				Phone.menu(Phone.RIGHT);
			}
			assertEquals(64 + level, Phone.item());
			Phone.press(Phone.SOFT_LEFT);
			Object world = Phone.waitPlay();
			assertEquals(level, Phone.get(world, "level"));
			Object boss = Phone.get(SPRITE, "boss");
			// Levels without a boss end at their type-0 event; the others need the boss woken and
			// then killed with 99 damage.
			Phone.enterEvent(world, boss == null ? 0 : 2);
			if (boss != null) {
				Phone.call(boss, "takeDamage", (short) 99);
			}
			// 0x45 is the state World.update sets at level end when arcadeMode is on.
			Phone.waitState(0x45);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitState(0x20);
		}
	}

	@Test
	public void level5BossPassesWithFollowersThatShrinkWithItsHealthAndPassOnHits() throws Exception {
		Phone.toMenu();
		Object boss = wakeBoss(5);
		// A long invulnerable time keeps the player alive while the boss walks past.
		Phone.set(SPRITE, "invulnerableTimer", 100000);
		int x = Phone.integer(boss, "x");
		Phone.waitFor(() -> Phone.integer(boss, "x") > x + 20);
		Object[] followers = (Object[]) Phone.get(SPRITE, "followers");
		int health = Phone.integer(boss, "health");
		// A hit on a follower is passed to the boss: 2 damage there lowers the boss's health by 2.
		Phone.call(followers[0], "takeDamage", (short) 2);
		assertEquals(health - 2, Phone.integer(boss, "health"));
		// At health 15 the boss's weapon count must reach 4, and the fourth follower must then
		// trail the boss by 72 px.
		Phone.set(boss, "health", (short) 15);
		Phone.set(boss, "x", 1180);
		Phone.waitFor(() -> (Byte) Phone.get(boss, "weapon") == 4);
		Phone.waitFor(() -> Phone.integer(((Object[]) Phone.get(SPRITE, "followers"))[3], "x") == Phone.integer(boss, "x") - 72);
	}

	@Test
	public void level9ScrollsRightWithNoAutoAimAndItsBossPatrolsAndFiresThree() throws Exception {
		Phone.toMenu();
		Object world = Phone.playLevel(9, true);
		Object player = Phone.player();
		Phone.walk(Phone.RIGHT, 2500);
		assertTrue(Phone.integer(world, "cameraX") > 100);
		// minX has to grow as the view scrolls right.
		assertTrue(Phone.integer(world, "minX") > 0);
		assertEquals((byte) 1, Phone.get(player, "dir"));
		// With no auto-aim, target stays null.
		assertNull(Phone.get(SPRITE, "target"));
		Phone.enterEvent(world, 2);
		Object boss = Phone.get(SPRITE, "boss");
		int minX = Phone.integer(world, "minX");
		Phone.walk(Phone.LEFT, 300);
		Phone.walk(Phone.RIGHT, 300);
		// Once the boss is awake, walking left and right no longer moves the left bound.
		assertEquals(minX, Phone.get(world, "minX"));
		int y = Phone.integer(boss, "y");
		Phone.waitFor(() -> Phone.integer(boss, "y") != y);
		Set<Object> volley = new HashSet<>();
		// Shots are gathered across polls into a set, since a volley need not be live all at once;
		// three distinct type-4 shots plus a cooldown above 400 count as one volley.
		Phone.waitFor(() -> {
			volley.addAll(shots(4));
			return volley.size() == 3 && (Integer) Phone.get(boss, "cooldown") > 400;
		});
	}

	@Test
	public void level12BossSweepsItsFireAcrossTheMiddleOfTheView() throws Exception {
		Phone.toMenu();
		Object boss = wakeBoss(12);
		Object world = Phone.get(Phone.canvas(), "play");
		int home = Phone.integer(boss, "homeY");
		Phone.waitFor(() -> Phone.integer(boss, "homeY") > home + 50);
		Phone.waitFor(() -> !shots(4).isEmpty());
		Object shot = shots(4).get(0);
		// column is the offset from the shot's start to a point 88 px right of the view's left
		// edge. The shot's x speed has to point the same way, or the shot has to start within 8 px
		// of that point.
		int column = Phone.integer(world, "cameraX") + 88 - Phone.integer(shot, "homeX");
		assertTrue(Integer.signum(column) == Integer.signum(Phone.integer(shot, "targetPosX")) || Math.abs(column) < 8);
	}

	@Test
	public void level13BossAimsAtThePlayerAndItsShotsBurst() throws Exception {
		Phone.toMenu();
		Object boss = wakeBoss(13);
		Object player = Phone.player();
		Phone.waitFor(() -> !shots(4).isEmpty());
		Object shot = shots(4).get(0);
		int dx = Phone.integer(player, "x") - Phone.integer(shot, "homeX");
		int dy = Phone.integer(player, "y") - 16 - Phone.integer(shot, "homeY");
		int vx = Phone.integer(shot, "targetPosX");
		int vy = Phone.integer(shot, "targetPosY");
		// |dx·vy − dy·vx| equals |d|·|v| times the sine of the angle between the shot and the
		// player, so the check allows less than about 5.7 degrees.
		assertTrue(Math.abs(dx * vy - dy * vx) < Math.sqrt(dx * dx + dy * dy) * Math.sqrt(vx * vx + vy * vy) / 10);
		Phone.waitFor(() -> {
			// A burst shows up as a type-3 shot with weapon 1.
			for (Object s : shots(3)) {
				if ((Byte) Phone.get(s, "weapon") == 1) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void ridersCrossAtIntervalsHurtOnContactAndReturn() throws Exception {
		Phone.toMenu();
		Object world = Phone.playLevel(6, true);
		Object[] sprites = (Object[]) Phone.get(SPRITE, "sprites");
		// The last two sprites are the riders.
		Object first = sprites[sprites.length - 2];
		Object second = sprites[sprites.length - 1];
		assertEquals((byte) 7, Phone.get(first, "type"));
		int spawn = Phone.integer(first, "x");
		Phone.enterEvent(world, 7);
		Phone.waitFor(() -> (Boolean) Phone.get(first, "active"));
		// Riders leave one per interval, so the second is still waiting when the first has left.
		assertFalse((Boolean) Phone.get(second, "active"));
		Phone.waitFor(() -> (Boolean) Phone.get(second, "active"));
		Object player = Phone.player();
		Phone.waitFor(() -> Phone.integer(player, "health") < Phone.integer(player, "maxHealthInst"));
		// After its crossing, the first rider is inactive again and back at its spawn x.
		Phone.waitFor(() -> !(Boolean) Phone.get(first, "active") && Phone.integer(first, "x") == spawn);
	}

	@Test
	public void mapObjectBlocksMovementAndShotsAsItsMaskSays() throws Exception {
		Phone.toMenu();
		Phone.playLevel(4, true);
		Object player = Phone.player();
		Phone.put(player, 5, 6);
		Phone.walk(Phone.RIGHT, 800);
		// The player stops 10 px before the blocked column 6, at x 206.
		assertEquals(6 * 36 - 10, Phone.get(player, "x"));
		int y = 6 * 36 + 20;
		// The result depends on isBlocked's first argument: column 6 blocks 2, while column 8
		// blocks 1 but not 2.
		assertTrue((Boolean) Phone.call(SPRITE, "isBlocked", 2, 6 * 36 + 5, y));
		assertFalse((Boolean) Phone.call(SPRITE, "isBlocked", 2, 8 * 36 + 5, y));
		assertTrue((Boolean) Phone.call(SPRITE, "isBlocked", 1, 8 * 36 + 5, y));
	}

	@Test
	public void completingLevel13EndsTheGameOnTheTableThenTheCredits() throws Exception {
		Phone.toMenu();
		Phone.set(MAIN, "savedLives", (byte) 2);
		// Story mode, so World.update saves and moves past level 13.
		Phone.playLevel(13, false);
		Phone.enterEvent(Phone.get(Phone.canvas(), "play"), 2);
		Phone.call(Phone.get(SPRITE, "boss"), "takeDamage", (short) 99);
		Phone.waitState(0x44);
		// unlockLevel(13) raises the count to 14.
		assertEquals(14, Phone.get(MAIN, "unlockedLevels"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(0x42);
	}
}
