package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the built jar in the emulator without a window, presses the phone's keys, and reads and
 * sets the game's fields (the game's classes live in the emulator's class loader).
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean running;

	private static Object lastCanvas;

	/** Starts the game with no saved records. */
	static void startFresh() throws Exception {
		if (running) {
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		start();
	}

	/** Starts the game (again), keeping the records, and waits for its canvas. */
	static void start() throws Exception {
		Object previous = lastCanvas;
		if (!running) {
			running = true;
			Headless.main(new String[] { "target/shooter.jar" });
		} else {
			Method instance = Common.class.getDeclaredMethod("getInstance");
			instance.setAccessible(true);
			((Common) instance.invoke(null)).initMIDlet(true);
		}
		waitFor(() -> canvas() != null && canvas() != previous);
		lastCanvas = canvas();
	}

	/** Starts with no saved records, answers the sound prompt with sound off, and waits for the menu. */
	static void toMenu() throws Exception {
		startFresh();
		soundOff();
		waitState(0x20);
		menu();
	}

	/**
	 * Answers the first-run sound prompt with sound off. The canvas takes the answer in paint, so
	 * the key is held until the prompt is gone.
	 */
	static void soundOff() throws Exception {
		waitState(0x46);
		press(DOWN);
		hold(SOFT_LEFT, true);
		try {
			waitFor(() -> state() != 0x46);
		} finally {
			hold(SOFT_LEFT, false);
		}
	}

	/** Presses each key once the menu is still, then waits for it to be still again. */
	static void menu(int... keys) throws Exception {
		for (int key : keys) {
			waitMenu();
			press(key);
		}
		waitMenu();
	}

	private static void waitMenu() throws Exception {
		waitFor(() -> {
			Object menu = get(canvas(), "menu");
			return state() != 0x20 || (Boolean) get(menu, "active") && (Integer) get(menu, "scrollDir") == 0
					&& (Integer) get(menu, "slideDir") == 0;
		});
	}

	/** From a new player's menu: Play and the difficulty (0 to 2); waits for play. */
	static void newGame(int difficulty) throws Exception {
		menu(SOFT_LEFT);
		for (int i = 0; i < difficulty; i++) {
			menu(RIGHT);
		}
		press(SOFT_LEFT);
		waitPlay();
	}

	/** Waits for a level to be loaded and played. */
	static Object waitPlay() throws Exception {
		waitFor(() -> state() == 0x10 && get(canvas(), "play") != null && (Byte) get(WORLD, "mode") == 0);
		return get(canvas(), "play");
	}

	static final String WORLD = "game.sprite.World", SPRITE = "game.sprite.Sprite", MAIN = "common.GameMain";

	static Object player() throws Exception {
		return get(SPRITE, "player");
	}

	/** Puts a sprite on a tile, its feet where the level places them. */
	static void put(Object sprite, int tileX, int tileY) throws Exception {
		set(sprite, "xFixed", (tileX * 36 + 18) << 10);
		set(sprite, "yFixed", (tileY * 36 + 31) << 10);
		set(sprite, "x", tileX * 36 + 18);
		set(sprite, "y", tileY * 36 + 31);
		set(sprite, "tileX", tileX);
		set(sprite, "tileY", tileY);
	}

	/** From the menu, starts a level directly in story mode (arcade when the flag is set). */
	static Object playLevel(int level, boolean arcade) throws Exception {
		set(MAIN, "currentLevel", level);
		set(MAIN, "arcadeMode", arcade);
		call(canvas(), "setState", 0x80);
		return waitPlay();
	}

	/** Sets the player on the first tile of the level's first event of a type and steps inside it. */
	static void enterEvent(Object world, int type) throws Exception {
		byte[] types = (byte[]) get(world, "eventTypes");
		int[] areas = (int[]) get(world, "eventAreas");
		int i = 0;
		while (types[i] != type) {
			i++;
		}
		put(player(), areas[i * 4], areas[i * 4 + 1]);
		walk(UP, 150);
	}

	/** Waits for auto-aim to pick the sprite and the aim to settle, then fires. */
	static void shoot(Object sprite) throws Exception {
		waitFor(() -> get(SPRITE, "target") == sprite);
		Thread.sleep(500);
		press(FIRE);
	}

	/** Holds a key for some time. */
	static void walk(int key, int ms) throws Exception {
		hold(key, true);
		Thread.sleep(ms);
		hold(key, false);
		Thread.sleep(60);
	}

	static int integer(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	/** The string id of the menu item shown. */
	static int item() throws Exception {
		Object menu = get(canvas(), "menu");
		return ((int[][]) get(menu, "items"))[(Integer) get(menu, "group")][(Integer) get(menu, "index")];
	}

	static Object canvas() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		Object current = display == null ? null : display.getCurrent();
		return current != null && current.getClass().getName().equals("game.sprite.GameHost") ? current : null;
	}

	static int state() throws Exception {
		return (Integer) get(canvas(), "state");
	}

	/** Waits for the canvas to reach a state. */
	static void waitState(int state) throws Exception {
		waitFor(() -> state() == state);
	}

	/** Presses and releases each key in turn. */
	static void press(int... keys) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int key : keys) {
			display.keyPressed(key);
			Thread.sleep(80);
			display.keyReleased(key);
			Thread.sleep(80);
		}
	}

	static void hold(int key, boolean down) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) {
			display.keyPressed(key);
		} else {
			display.keyReleased(key);
		}
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, canvas().getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class ("common.GameMain") or a field of a game object. */
	static Object get(Object owner, String name) throws Exception {
		if (owner instanceof String) {
			return field(type((String) owner), name).get(null);
		}
		return field(owner.getClass(), name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		if (owner instanceof String) {
			field(type((String) owner), name).set(null, value);
		} else {
			field(owner.getClass(), name).set(owner, value);
		}
	}

	/** Calls a static method of a game class, or a method of a game object. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
