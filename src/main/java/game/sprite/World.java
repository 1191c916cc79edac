/*
 * Runs one level: load reads the level stream into the tile grid, map objects, sprites and events;
 * update advances the sprites, the death timer and the level-over timer; render draws tiles,
 * sprites, items and the HUD through a camera that eases toward Sprite's camera target.
 * setState(13) has to run before update or render, since both read the arrays that load fills.
 * checkTriggers and updateEvent share the per-event arrays, which are indexed by event number,
 * with four area entries per event in eventAreas. mode, keys and score are static, so they are
 * read and written through the class rather than through one World.
 */
package game.sprite;

import common.GameMain;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The gameplay scene: loads a level file, runs the sprites, the events and the messages, and
 * draws the view with its HUD. Modes: 0 playing, 1 paused, 6 level over, 13 loading.
 */
public final class World
{
	/**
	 * Held keys: 1 up, 2 down, 4 right, 8 left, 0x10 and 0x20 fire.
	 */
	public static short keys;

	/**
	 * Changed through setState, which also resets modeTime. At level end, update writes 13 here
	 * directly, so the 1500 ms branch runs once and setState's reload is skipped.
	 */
	public static byte mode;

	/**
	 * Money and score earned in this level.
	 */
	public static int score;

	/**
	 * The next multiple of 5000 strictly above the money held at load: 12000 gives 15000, and 9999
	 * gives 10000.
	 */
	public static int nextLifeScore;

	/**
	 * The level after each level, 1-based; 14 means the game is done.
	 */
	public static int[] nextLevels = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

	/**
	 * Frame width and height of each type's sheet: 0 player, 1-3 enemies, 4 boss, 5 barrel,
	 * 6 crate, 7 riders, 8-10 props.
	 */
	private static final int[] sheetSizes = { 24, 40, 24, 40, 24, 40, 24, 40, 36, 56, 24, 30, 30, 30, 30, 40, 30, 40, 30, 40, 30, 40 };

	private GameHost host;

	public int level;

	/**
	 * Rows of cells: > 0 tile id, < 0 object -(i+1), 0 open floor.
	 */
	public byte[][] tiles;

	/**
	 * Indexed by -id - 1 from the negative cells of tiles, so cell -1 is objects[0].
	 */
	public MapObject[] objects;

	public int[] frameBases = new int[11];

	public int[] animBases = new int[11];

	public Animation[] animations = new Animation[11];

	/**
	 * Shares type 4's sheet, so the boss is drawn with the same frames as animations[4].
	 */
	public Animation bossAnimation;

	private Animation tileSheet;

	private Animation items;

	public Shaker shaker = new Shaker();

	/**
	 * Play bounds in pixels; the level stores them in tiles and load multiplies each by 36.
	 */
	public int minX, maxX, minY, maxY;

	/**
	 * Top-left of the view in pixels. Each render eases it toward the target, unless redraw makes
	 * it jump.
	 */
	public int cameraX, cameraY;

	public int eventCount;

	/**
	 * Tile x, y, width and height of each event's area.
	 */
	private int[] eventAreas;

	/**
	 * Type 0 ends the level, 1 shows the message named by eventParams, 2 wakes the boss and 7
	 * starts the riders' timer; any other type only sets its flag.
	 */
	public byte[] eventTypes;

	private int[] eventParams;

	private int[] eventTimers;

	public boolean[] eventActive;

	/**
	 * Set when an event fires; checkTriggers skips an event while its flag is set.
	 */
	public boolean[] flags;

	public byte[] flagModes;

	public boolean scriptRunning;

	/**
	 * When true, the next render puts the camera straight on its target instead of halving the
	 * gap, then clears this.
	 */
	public boolean redraw;

	public boolean introActive;

	public StringBuffer textBuffer = new StringBuffer();

	public String[] hudText = new String[3];

	private String message;

	private int messageTime;

	/**
	 * Reset by setState; in mode 6 it times the 1500 ms wait before leaving the level.
	 */
	private int modeTime;

	/**
	 * How long the player has been dead; once past 2000 ms, update respawns the player or ends the
	 * game.
	 */
	private int deathTime;

	public World(GameHost host)
	{
		this.host = host;
	}

	public final void setState(byte newMode)
	{
		mode = newMode;
		modeTime = 0;
		// Mode 13 reloads the level at once, mode 1 sets the soft-key labels to strings 49 and 20,
		// and mode 6 queues sound 2 when sound is on.
		if (newMode == 13)
		{
			load();
		}
		else if (newMode == 1)
		{
			host.leftLabel = GameMain.getString(49);
			host.rightLabel = GameMain.getString(20);
		}
		else if (newMode == 6 && GameMain.soundOn)
		{
			GameMain.queueSound(2, false);
		}
	}

	/**
	 * Reads level GameMain.currentLevel: the tile grid, the bounds, the block masks, the objects,
	 * the sprites (player first) and the events.
	 */
	private void load()
	{
		level = GameMain.currentLevel;
		try
		{
			// The stream holds the row and column counts, the rows, four bounds, two
			// length-prefixed mask tables, the objects, the sprites and the events. Each count is
			// one unsigned byte, so there are at most 255 of each.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/L" + level));
			// Java evaluates array dimensions left to right, so the first byte is the row count
			// and the second the column count.
			tiles = new byte[in.readUnsignedByte()][in.readUnsignedByte()];
			for (int r = 0; r < tiles.length; r++)
			{
				in.readFully(tiles[r]);
			}
			minX = in.readUnsignedByte() * 36;
			maxX = in.readUnsignedByte() * 36;
			minY = in.readUnsignedByte() * 36;
			maxY = in.readUnsignedByte() * 36;
			in.readFully(Sprite.tileBlockMasks = new byte[in.readUnsignedByte()]);
			in.readFully(Sprite.objectBlockMasks = new byte[in.readUnsignedByte()]);
			objects = new MapObject[in.readUnsignedByte()];
			for (int i = 0; i < objects.length; i++)
			{
				objects[i] = new MapObject(in);
			}
			Sprite.sprites = new Sprite[in.readUnsignedByte()];
			// Called after the sprite array exists and before any sprite in it is built.
			Sprite.initWorld(this);
			for (int i = 0; i < Sprite.sprites.length; i++)
			{
				Sprite s = Sprite.sprites[i] = new Sprite((short) i, (short) 0, (byte) 0, (byte) 0);
				s.loadState(in);
				// A type-4 sprite becomes Sprite.boss, and its state as loaded is copied into
				// bossCopy.
				if (s.type == 4)
				{
					Sprite.boss = s;
					s.copyTo(Sprite.bossCopy = new Sprite((short) i, (short) 0, (byte) 4, (byte) 0));
				}
			}
			// The player has to be the first sprite in the file.
			Sprite.player = Sprite.sprites[0];
			eventCount = in.readUnsignedByte();
			eventAreas = new int[eventCount << 2];
			eventTypes = new byte[eventCount];
			eventParams = new int[eventCount];
			eventTimers = new int[eventCount];
			eventActive = new boolean[eventCount];
			flags = new boolean[eventCount];
			flagModes = new byte[eventCount];
			for (int i = 0; i < eventCount; i++)
			{
				for (int k = 0; k < 4; k++)
				{
					// Area x, y, width and height in tiles, each read as an unsigned byte.
					eventAreas[(i << 2) + k] = in.readUnsignedByte();
				}
				eventTypes[i] = in.readByte();
				eventParams[i] = in.readUnsignedByte();
				flagModes[i] = in.readByte();
			}
			in.close();
		}
		catch (Exception e)
		{
		}
		for (int t = 0; t < animations.length; t++)
		{
			// sheetSizes holds width and height pairs: type 3 reads entries 6 and 7, giving 24 by
			// 40.
			animations[t] = new Animation("SPRITE" + t, sheetSizes[t << 1], sheetSizes[(t << 1) + 1]);
		}
		bossAnimation = animations[4];
		// Tile frames are 36 px square, the same size as one grid cell, so a cell id is a frame
		// number.
		tileSheet = new Animation("TILES", 36, 36);
		items = new Animation("ITEMS", 12, 12);
		if (GameMain.soundOn)
		{
			// Sound slots 2 to 10 are loaded only when sound is on.
			for (int i = 2; i < 11; i++)
			{
				GameMain.loadSound(i, 0, 0);
			}
		}
		score = 0;
		nextLifeScore = (GameMain.money / 5000 + 1) * 5000;
		introActive = level == 1 && !GameMain.tutorialDone;
		Sprite.resetLevel();
	}

	/**
	 * Starts (or restarts) play: shows the level's name, or on level 1 the intro, which holds the
	 * player until a key is pressed.
	 */
	public final void startLevel(int level)
	{
		mode = 0;
		deathTime = 0;
		// Clearing keys keeps bits held before the restart from moving the player.
		keys = 0;
		if (level == 1 && introActive)
		{
			// While a script runs, canEnter refuses every position and render shows string 98; the
			// first key handled ends it.
			scriptRunning = true;
		}
		else
		{
			showMessage(64 + level);
		}
	}

	public final void update(int dt)
	{
		modeTime += dt;
		if (mode == 0)
		{
			Sprite.updateAll(dt);
			if (messageTime > 0)
			{
				messageTime -= dt;
			}
			shaker.update(dt);
			if (Sprite.player.alive)
			{
				deathTime = 0;
			}
			else if ((deathTime += dt) > 2000)
			{
				if (Sprite.lives > 0)
				{
					Sprite.resetLevel();
				}
				else
				{
					Sprite.dispose();
					host.setState(0x43);
				}
			}
		}
		else if (mode == 6 && modeTime > 1500)
		{
			// Writing 13 directly keeps this branch from running again and skips setState's
			// reload.
			mode = 13;
			// nextLevels[level] - 1 is this level's own number. For level 3 that gives
			// unlockLevel(3), which raises unlockedLevels to at least 4.
			unlockLevel(nextLevels[level] - 1);
			Sprite.dispose();
			// Arcade runs return here without saving lives, the level or the config.
			if (GameMain.arcadeMode)
			{
				host.setState(0x45);
				return;
			}
			GameMain.savedLives = Sprite.lives;
			score = 0;
			GameMain.currentLevel = nextLevels[level];
			// Past level 13 the game is won, so the host goes to 0x43 instead of 0x80.
			GameMain.gameOver = GameMain.currentLevel > 13;
			GameMain.saveConfig(false);
			host.setState(GameMain.gameOver ? 0x43 : 0x80);
		}
	}

	/**
	 * Maps a game action to its bit in keys; '*' and '#' arrive as character codes and give the
	 * second fire bit.
	 */
	private static int keyBit(int action)
	{
		switch (action)
		{
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.RIGHT:
				return 4;
			case Canvas.LEFT:
				return 8;
			case Canvas.FIRE:
				return 0x10;
			case '*':
			case '#':
				return 0x20;
			default:
				return 0;
		}
	}

	public final void handleKey(int action)
	{
		// In pause, -50 resumes play and -51 quits to host state 0x20. In play, any key first ends
		// a running script; only after that do -50 and -51 pause and other keys set bits.
		if (mode == 1)
		{
			if (action == -50)
			{
				mode = 0;
			}
			else if (action == -51)
			{
				Sprite.dispose();
				host.setState(0x20);
			}
		}
		else if (mode == 0)
		{
			if (scriptRunning)
			{
				scriptRunning = false;
				GameMain.tutorialDone = true;
				showMessage(64 + level);
			}
			else if (action == -50 || action == -51)
			{
				setState((byte) 1);
			}
			else
			{
				keys |= keyBit(action);
			}
		}
	}

	/**
	 * Clears the direction bit of a released key.
	 */
	public static void releaseKey(int action)
	{
		// The fire bits 0x10 and 0x20 are masked off, so only direction bits are cleared here;
		// startLevel resets every bit.
		keys &= ~(keyBit(action) & 0xf);
	}

	/**
	 * Keeps the player inside the bounds, and still while a script runs.
	 */
	public final boolean canEnter(int x, int y)
	{
		// y is tested 18 px above the feet: with minY 36, a sprite at y 53 is refused and one at y
		// 54 is allowed.
		return !scriptRunning && x >= minX && x <= maxX && y - 18 >= minY && y - 18 <= maxY;
	}

	/**
	 * Fires each event whose area holds the player and whose flag is clear; true when one fired.
	 */
	public final boolean checkTriggers()
	{
		boolean fired = false;
		int x = Sprite.player.tileX;
		int y = Sprite.player.tileY;
		for (int i = 0; i < eventCount; i++)
		{
			// Areas are half-open: x 5 with width 2 covers tiles 5 and 6 but not 7.
			int a = i << 2;
			if (flags[i] || x < eventAreas[a] || x >= eventAreas[a] + eventAreas[a + 2] || y < eventAreas[a + 1] || y >= eventAreas[a + 1] + eventAreas[a + 3])
			{
				continue;
			}
			// The flag is set before the type dispatch, so even an event whose type does nothing
			// here will not fire again while the flag stays set.
			flags[i] = true;
			fired = true;
			if (eventTypes[i] == 0)
			{
				setState((byte) 6);
			}
			else if (eventTypes[i] == 1)
			{
				showMessage(eventParams[i]);
			}
			else if (eventTypes[i] == 2)
			{
				Sprite.boss.active = true;
			}
			else if (eventTypes[i] == 7)
			{
				eventActive[i] = true;
				eventTimers[i] = 0;
			}
		}
		return fired;
	}

	/**
	 * An active riders event sends the next waiting rider every param x 100 ms.
	 */
	public final void updateEvent(int dt, int i)
	{
		// With param 20 a rider is sent every 2000 ms. The timer keeps cycling after every rider
		// is out, and the search then finds none.
		if (eventActive[i] && (eventTimers[i] += dt) >= eventParams[i] * 100)
		{
			eventTimers[i] = 0;
			// Index 0 is the player, so the search starts at 1 and sends the waiting rider with
			// the lowest index.
			for (int k = 1; k < Sprite.sprites.length; k++)
			{
				if (Sprite.sprites[k].type == 7 && !Sprite.sprites[k].active)
				{
					Sprite.sprites[k].active = true;
					break;
				}
			}
		}
	}

	public final void unlockLevel(int n)
	{
		// Only ever raises the count, so replaying an earlier level never locks later ones again.
		if (GameMain.unlockedLevels < n + 1)
		{
			GameMain.unlockedLevels = n + 1;
		}
	}

	public final void showMessage(int stringId)
	{
		message = GameMain.getString(stringId);
		// render shows the message while messageTime, which update counts down, stays positive.
		messageTime = 2500;
	}

	public final void render(Graphics g)
	{
		int w = GameMain.screenWidth;
		int h = GameMain.screenHeight;
		// Centres the view on Sprite's target, clamped to the map: a 720 px map (20 columns) with
		// a 176 px view allows 0 to 544.
		int targetX = Math.max(0, Math.min(Sprite.cameraTargetX - (GameMain.viewWidth >> 1), tiles[0].length * 36 - GameMain.viewWidth));
		int targetY = Math.max(0, Math.min(Sprite.cameraTargetY - (GameMain.viewHeight >> 1), tiles.length * 36 - GameMain.viewHeight));
		if (redraw)
		{
			cameraX = targetX;
			cameraY = targetY;
			redraw = false;
		}
		else
		{
			// Halves the gap each frame: from 100 toward 200 gives 150, then 175. Integer division
			// leaves a gap of 1 in place for good.
			cameraX += (targetX - cameraX) / 2;
			cameraY += (targetY - cameraY) / 2;
		}
		// The shake is added after easing, so it never builds up in cameraX.
		int ox = cameraX + shaker.offsetX;
		int oy = cameraY + shaker.offsetY;
		// Animation.draw leaves the clip on the last frame it drew, so the full-screen clip is
		// restored before filling.
		g.setClip(0, 0, w, h);
		g.setColor(0x9C7A4E);
		g.fillRect(0, 0, w, h);
		// Only cells that touch the screen are visited, clamped to the grid.
		int lastRow = Math.min(tiles.length - 1, (oy + h) / 36);
		int lastCol = Math.min(tiles[0].length - 1, (ox + w) / 36);
		for (int r = Math.max(0, oy / 36); r <= lastRow; r++)
		{
			for (int c = Math.max(0, ox / 36); c <= lastCol; c++)
			{
				int id = tiles[r][c];
				if (id < 0)
				{
					MapObject o = objects[-id - 1];
					// Layer 0 of the object gives the tile at the cell's offset from the object
					// origin; a 0 there leaves the background showing.
					id = o.layers[0][r - o.originY][c - o.originX];
				}
				if (id > 0)
				{
					// Passes the cell's bottom centre, the anchor that Animation.draw expects.
					tileSheet.draw(g, id, c * 36 + 18 - ox, r * 36 + 36 - oy);
				}
			}
		}
		for (int i = 0; i < Sprite.recentCount; i++)
		{
			Sprite s = Sprite.recent[i];
			animations[s.type].draw(g, s.frame, s.x - ox, s.y - oy);
		}
		drawItems(g, Sprite.pickups, ox, oy);
		// On level 5 only as many followers as the boss's weapon count are in play.
		int followerSlot = level == 5 ? Sprite.sprites.length - 8 + Sprite.boss.weapon : Sprite.sprites.length;
		for (int i = 0; i < Sprite.sprites.length; i++)
		{
			Sprite s = Sprite.sprites[i];
			// With 20 sprites and boss weapon 4, followerSlot is 16, so type-7 sprites at indexes
			// 16 to 19 are hidden. The player is drawn even when dead.
			if (s.visible && (s.alive || s == Sprite.player) && (i < followerSlot || s.type != 7))
			{
				animations[s.type].draw(g, s.frame, s.x - ox, s.y - oy);
			}
		}
		drawItems(g, Sprite.projectiles, ox, oy);
		drawItems(g, Sprite.effects, ox, oy);

		GameMain.drawText(g, hudText[0], 2, 2, 0);
		GameMain.drawText(g, hudText[1], GameMain.centerX, 2, 1);
		GameMain.drawText(g, hudText[2], w - 2, 2, 2);
		int barY = GameMain.advanceY + 4;
		drawBar(g, 2, barY, Sprite.player.health, Sprite.player.maxHealthInst, 0xCC2222);
		Sprite boss = Sprite.boss;
		// The boss bar is drawn on the right only while the boss is an active type-4 sprite.
		if (boss != null && boss.active && boss.type == 4)
		{
			drawBar(g, w - 62, barY, boss.health, boss.maxHealthInst, 0x8833CC);
		}
		if (scriptRunning)
		{
			g.setClip(0, 0, w, h);
			g.setColor(0);
			g.fillRect(4, h >> 3, w - 8, h >> 1);
			// The intro text is string 98, wrapped inside the black box.
			GameMain.drawWrappedText(g, GameMain.getString(98), 8, h >> 3, w - 16, h >> 1, h >> 1, 1);
		}
		else if (messageTime > 0 && message != null)
		{
			GameMain.drawText(g, message, GameMain.centerX, h / 3, 1);
		}
		if (mode == 1)
		{
			GameMain.drawText(g, GameMain.getString(17), GameMain.centerX, GameMain.centerY, 1);
			host.paintOverlay(g, 3);
		}
	}

	/**
	 * Draws the live pickups, shots or effects from the items sheet.
	 */
	private void drawItems(Graphics g, Sprite[] pool, int ox, int oy)
	{
		for (int i = 0; i < pool.length; i++)
		{
			if (pool[i].alive)
			{
				// Items are drawn 6 px lower than their y.
				items.draw(g, pool[i].frame, pool[i].x - ox, pool[i].y + 6 - oy);
			}
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color)
	{
		// Restores the full clip that frame drawing narrowed.
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);
		g.fillRect(x, y, 60, 6);
		g.setColor(color);
		// The inner width scales value to 58 px, so 15 of 30 gives 29 px; max is raised to at
		// least 1 so a zero max cannot divide by zero.
		g.fillRect(x + 1, y + 1, value * 58 / Math.max(1, max), 4);
	}
}
