/*
 * Holds every actor of a level (player, shooters, boss, explosive and breakable objects, row
 * runners, projectiles, pickups and effects) and simulates them through static state that all
 * instances share. initWorld builds the projectile, pickup and effect pools for a world. Sprites
 * read their spawn data with loadState, and resetLevel puts them back at their spawn tiles and
 * restores the boss. updateAll runs once per frame with the elapsed milliseconds: it moves
 * projectiles, steers the player from World.keys, runs enemy and boss behaviour, fills four
 * direction slots used for auto-aim and eases the camera target. Damage goes through takeDamage,
 * which drops pickups, rewrites the HUD strings and records kills in a 16-entry ring.
 */
package game.sprite;

import common.GameMain;

import java.io.DataInputStream;

public final class Sprite
{
	/**
	 * Set by initWorld and cleared by dispose; nearly every method reads its tiles, bounds and
	 * animations, so initWorld must run before loadState, resetLevel or updateAll.
	 */
	private static World world;
	/**
	 * Milliseconds left after the boss dies before updateAll switches the world to state 6; only
	 * counted down while exiting is true.
	 */
	private static int exitTimer;
	private static boolean exiting;
	/**
	 * tryStep overwrites any state below this value with 2, so the circling states 3 and 4 of type
	 * 3 survive a step.
	 */
	private static final byte pursue = 3;
	private static int enemyRate;
	private static int playerRate;
	private static int riderRate;
	/**
	 * Direction vectors scaled by 1000, indexed by the codes directionTo returns: 0 up, 1 right, 2
	 * down, 3 left, 4 up-right, 5 down-right, 6 down-left, 7 up-left; 707 is 1000/√2 and index 8
	 * is no motion.
	 */
	public static final int dxTable[] = { 0, 1000, 0, -1000, 707, 707, -707, -707, 0 };
	public static final int dyTable[] = { -1000, 0, 1000, 0, -707, 707, 707, -707, 0 };
	/**
	 * Direction codes matching dxTable; up is 0, so it needs no constant.
	 */
	private static final byte right = 1;
	private static final byte down = 2;
	private static final byte left = 3;
	/**
	 * Per-direction offset from the player's feet to the muzzle point, filled by initWorld; shot
	 * origins, enemy distances and the camera target are measured from it.
	 */
	private static int offsetX[];
	private static int offsetY[];
	/**
	 * Indexed [difficulty & 3][type - 1]; resetLevel uses it as the starting health of types 1–3.
	 */
	private static short damageTable[][];
	/**
	 * Milliseconds of player invulnerability; while positive, hits on the player are ignored and
	 * updateAll blinks the player.
	 */
	private static int invulnerableTimer;
	/**
	 * The blocker scans in tryStep and updateAll stop before index 0 and resetLevel skips it, so
	 * slot 0 is treated as the player's.
	 */
	public static Sprite sprites[];
	public static Sprite player;
	public static Sprite boss;
	/**
	 * Snapshot that resetLevel copies onto boss before configureLevel runs.
	 */
	public static Sprite bossCopy;
	public static Sprite followers[];
	/**
	 * Pool of 32 reused round-robin through projectileCursor; firing when all are live overwrites
	 * the oldest.
	 */
	public static Sprite projectiles[];
	private static int projectileCursor;
	public static short enemyCount;
	/**
	 * Indexed by positive tile value (tiles) or object cell byte (objects); each holds two bits
	 * per tile quadrant, read by isBlocked.
	 */
	public static byte tileBlockMasks[];
	public static byte objectBlockMasks[];
	/**
	 * Half of the 36-pixel tile; isBlocked splits a tile into quadrants at this offset.
	 */
	private static int halfTileX;
	private static int halfTileY;
	/**
	 * Half-width and height of the player's collision box around and above the feet.
	 */
	private static int hitboxX;
	private static int hitboxY;
	/**
	 * Eight short-lived effects; frame holds the effect image and frameTime the milliseconds left
	 * to show it.
	 */
	public static Sprite effects[];
	private static int effectCursor;
	/**
	 * Magazine size for each of the player's weapons 0–2.
	 */
	public static final int maxAmmo[] = { 6, 4, 5 };
	/**
	 * Per weapon: [0] damage, [1] range squared, [2] flight time in milliseconds, [3] range in
	 * pixels; rebuilt by each constructor call.
	 */
	private static int weaponStats[][];
	/**
	 * Milliseconds between shots per weapon; the player waits only half of it.
	 */
	private static final int cooldowns[] = { 700, 1100, 1500, 1500 };
	/**
	 * Rounds held for each player weapon; weapons 1 and 2 hold whole magazines that updateHud
	 * counts.
	 */
	public static int ammo[];
	/**
	 * While boosted, each hit on the player uses up one pendingRage instead of health.
	 */
	public static boolean boosted = false;
	public static boolean reloading = false;
	public static byte lives;
	public static short maxHealth;
	/**
	 * Player respawn point taken from the type-0 sprite in loadState.
	 */
	public static int spawnX;
	public static int spawnY;
	/**
	 * Point the player's shots are aimed at; updateAll eases it toward the aim point each frame.
	 */
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Current auto-aim target; cleared when it dies and never kept on level 9.
	 */
	public static Sprite target;
	/**
	 * Four slots by direction from the player (0 up, 1 right, 2 down, 3 left), cleared and
	 * refilled on every updateAll; resetLevel creates the array.
	 */
	private static Sprite occupants[];
	public int x;
	public int y;
	// position in fixed point with 10 fraction bits
	public int xFixed;
	public int yFixed;
	/**
	 * Per-frame displacement, added straight onto xFixed/yFixed.
	 */
	public int velX;
	public int velY;
	/**
	 * Milliseconds until the next shot; counts below zero, and the level 9 and 2 bosses use
	 * negative values to space their bursts.
	 */
	private int cooldown;
	/**
	 * Direction of the last aim; fireProjectile picks the shooting frame from it.
	 */
	private byte lastDir;
	public byte weapon;
	/**
	 * Shots left in the current burst for enemies and bosses, and the player's magazine count
	 * while firing.
	 */
	private byte shots;
	public int tileX;
	public int tileY;
	public int spawnTileX;
	public int spawnTileY;
	/**
	 * For actors, squared distance from the sprite's centre to the player's muzzle point; for
	 * projectiles, flight time in milliseconds.
	 */
	private int distSq;
	/**
	 * By behaviour: 0 is the player, 1–3 shoot, 4 is the boss, 5 explodes when destroyed, 6 drops
	 * its stored pickup, 7 runs along a row, and 8 or more are never updated.
	 */
	public byte type;
	public byte dir;
	private byte prevDir;
	/**
	 * 0 idle, 1 shooting pose, 2 moving, 3 and 4 circling (type 3), 34 the player's death pose.
	 */
	public byte state;
	public boolean visible;
	/**
	 * Set when a type-5 sprite is destroyed; its explosion then plays in updateAll.
	 */
	private boolean launched;
	public int frame;
	private int frameBase;
	public int frameTime;
	private int animBase;
	public boolean active;
	/**
	 * For pickups, the pickup kind applied on collection; for effects, reset to 0.
	 */
	private short kind;
	public short health;
	public short maxHealthInst;
	public boolean alive;
	/**
	 * Loaded as the spawn byte minus 1; speed - 11 is the pickup kind dropped by types 1–3, 5 and
	 * 6 (negative means none), the player's starting direction on reset, and the boss's velocity.
	 */
	public int speed;
	/**
	 * Destination for tryStep; for projectiles, the whole flight offset from homeX/homeY.
	 */
	public int targetPosX;
	public int targetPosY;
	/**
	 * Launch point for projectiles; the level 12 boss keeps its patrol position in homeY.
	 */
	public int homeX;
	public int homeY;
	private static int followOffsetX[];
	private static int followOffsetY[];
	/**
	 * Pool of 32 pickups reused round-robin by spawnPickup.
	 */
	public static Sprite pickups[];
	private static int pickupCursor = 0;
	/**
	 * Hits the boost still absorbs; pickup kind 2 sets it to half the player's maximum health.
	 */
	public static int pendingRage;
	/**
	 * Ring of the 16 most recent kills of types below 5; recentCount stops at 16.
	 */
	public static Sprite recent[];
	private static int recentSize = 16;
	private static int recentHead;
	public static int recentCount;

	private static void offerOccupant(Sprite s, int slot)
	{
		// Keeps the preferred candidate per slot: among types up to 4 the one with smaller distSq
		// wins, anything but type 6 replaces a type 6, and type 5 replaces types up to 4. Example:
		// an enemy at distSq 900 is replaced by one at 400; otherwise the first sprite offered
		// stays.
		if(occupants[slot] != null)
		{
			Sprite cur = occupants[slot];
			if(cur.type <= 4 && s.type <= 4 ? s.distSq < cur.distSq : cur.type == 6 && s.type != 6 || s.type == 5 && cur.type <= 4)
			{
				occupants[slot] = s;
			}
		} else
		{
			occupants[slot] = s;
		}
	}

	public static final Sprite findNearestOccupant(int dir)
	{
		// No auto-aim on level 9.
		if(world.level == 9)
		{
			return null;
		}
		if(occupants == null)
		{
			return null;
		}
		// Diagonals fold onto the four slots (4→0, 5→1, 6→2, 7→3); if that slot is empty, the
		// first filled slot in order 0 to 3 is returned.
		int slot = dir & 0x3;
		if(occupants[slot] == null)
		{
			for(int k = 0; k < 4; k++)
			{
				if(occupants[k] != null)
				{
					return occupants[k];
				}
			}

			return null;
		} else
		{
			return occupants[slot];
		}
	}

	public static final void initWorld(World world)
	{
		Sprite.world = world;
		boosted = false;
		// Two points of maximum health per upgrade, e.g. 2 upgrades give 10.
		maxHealth = (short)(6 + (GameMain.healthUpgrades << 1));
		lives = GameMain.arcadeMode ? 3 : GameMain.savedLives;
		// Only weapon 0 starts loaded; the other weapons fill from pickups.
		ammo = new int[3];
		ammo[0] = maxAmmo[0];
		halfTileX = 18;
		halfTileY = 18;
		hitboxX = 9;
		hitboxY = 9;
		offsetX = new int[8];
		offsetY = new int[8];
		// Up and down sit centred; sideways the muzzle is half a tile out, lower for
		// down-diagonals (-9) and higher for up-diagonals (-36).
		offsetX[0] = 0;
		offsetY[0] = -38;
		offsetX[2] = 0;
		offsetY[2] = -2;
		offsetX[1] = halfTileX;
		offsetY[1] = -27;
		offsetX[3] = -halfTileX;
		offsetY[3] = -27;
		offsetX[5] = halfTileX;
		offsetY[5] = -9;
		offsetX[6] = -halfTileX;
		offsetY[6] = -9;
		offsetX[4] = halfTileX;
		offsetY[4] = -36;
		offsetX[7] = -halfTileX;
		offsetY[7] = -36;
		pickups = new Sprite[32];
		int length = pickups.length;
		while(--length >= 0) 
		{
			// Pickups are built as type 11 and stay dead until spawnPickup wakes one.
			pickups[length] = new Sprite((short)0, (short)0, (byte)11, (byte)0);
		}
		pendingRage = 0;
		effectCursor = 0;
		effects = new Sprite[8];
		for(short s = 0; s < effects.length; s++)
		{
			// The index only goes to the constructor; kind is cleared again below.
			effects[s] = new Sprite(s, (short)0, (byte)0, (byte)0);
			effects[s].alive = false;
			effects[s].kind = 0;
		}

		projectiles = new Sprite[32];
		for(int idx = 0; idx < projectiles.length; idx++)
		{
			projectiles[idx] = new Sprite((short)idx, (short)0, (byte)1, (byte)0);
			projectiles[idx].alive = false;
			// Frame 20 is the default projectile image; fireProjectile picks the frame again on
			// each shot.
			projectiles[idx].frame = 20;
		}

		projectileCursor = 0;
		recent = new Sprite[recentSize];
		recentCount = 0;
		recentHead = 0;
	}

	public static final void clearRefs()
	{
		// Releases only the level's sprites and tables; the pools built by initWorld stay until
		// dispose.
		player = null;
		bossCopy = null;
		boss = null;
		if(sprites != null)
		{
			for(int idx = 0; idx < sprites.length; idx++)
			{
				sprites[idx] = null;
			}

		}
		sprites = null;
		tileBlockMasks = null;
		objectBlockMasks = null;
		followers = null;
		occupants = null;
	}

	public static final void dispose()
	{
		if(projectiles != null)
		{
			for(int idx = 0; idx < projectiles.length; idx++)
			{
				projectiles[idx] = null;
			}

		}
		projectiles = null;
		if(pickups != null)
		{
			for(int idx = 0; idx < pickups.length; idx++)
			{
				pickups[idx] = null;
			}

		}
		pickups = null;
		if(effects != null)
		{
			for(int idx = 0; idx < effects.length; idx++)
			{
				effects[idx] = null;
			}

		}
		effects = null;
		offsetX = null;
		offsetY = null;
		world = null;
		// clearRefs runs after world is nulled, and it does not read world.
		clearRefs();
		System.gc();
	}

	private static final boolean isBlocked(int mask, int px, int py)
	{
		// Splits the point into a 36-pixel tile and a quadrant; subX (0/2) plus subY (0/4) shifts
		// the two-bit mask to that quadrant. Example: px 50, py 20 is tile (1, 0), x offset 14 <
		// 18 gives 0, y offset 20 gives 4, so the mask is tested at bit 4 and up. Mask 1 is used
		// for walking, mask 2 for shots and sight.
		int tx = px / 36;
		int ty = py / 36;
		int subX = (px - tx * 36 < halfTileX ? 0 : 2);
		int subY = (py - ty * 36 < halfTileY ? 0 : 4);
		// Anything outside the tile grid counts as blocked.
		if(ty >= world.tiles.length || ty < 0)
		{
			return true;
		}
		if(tx >= world.tiles[0].length || tx < 0)
		{
			return true;
		}
		int cellValue = world.tiles[ty][tx];
		int bits = mask << subX + subY;
		if(cellValue > 0)
		{
			if((tileBlockMasks[cellValue] & bits) != 0)
			{
				return true;
			}
		} else
		if(cellValue < 0)
		{
			int objIndex = -cellValue - 1;
			int localX = tx - world.objects[objIndex].originX;
			int localY = ty - world.objects[objIndex].originY;
			byte cell = world.objects[objIndex].layers[1][localY][localX];
			if((objectBlockMasks[cell] & bits) != 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Every call also rebuilds the shared static tables: the ranges, weaponStats and damageTable.
	 * They therefore follow GameMain.screenWidth as it was when the last Sprite was built, and
	 * weaponStats is unset until a first Sprite exists.
	 */
	public Sprite(short kind, short health, byte type, byte dir)
	{
		// These are movement rates per millisecond in 1/1024 px: enemyRate 54 for enemies,
		// playerRate 108 for the player and riderRate 162 for type 7.
		playerRate = 108;
		// Recomputed on every construction from the fixed playerRate.
		enemyRate = 108 - (playerRate >> 1);
		riderRate = playerRate + (playerRate >> 1);
		weaponStats = new int[5][4];
		weaponStats[0][0] = 2;
		weaponStats[1][0] = 2;
		weaponStats[2][0] = 5;
		weaponStats[3][0] = 4;
		weaponStats[4][0] = 6;
		// Ranges in pixels from screen width; at width 240 they are 90, 105, 180, 240 and 60 for
		// weapons 0–4.
		weaponStats[0][3] = (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 3);
		weaponStats[1][3] = (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 4);
		weaponStats[2][3] = GameMain.screenWidth - (GameMain.screenWidth >> 2);
		weaponStats[3][3] = GameMain.screenWidth;
		weaponStats[4][3] = GameMain.screenWidth >> 2;
		int rates[] = { 5, 5, 7, 4, 3 };
		for(int idx = 0; idx < weaponStats.length; idx++)
		{
			weaponStats[idx][1] = weaponStats[idx][3] * weaponStats[idx][3];
			// Flight time is range × 60 / rate, e.g. weapon 2 at width 240: 180 × 60 / 7 = 1542
			// ms.
			weaponStats[idx][2] = (weaponStats[idx][3] * 60) / rates[idx];
		}

		damageTable = new short[3][3];
		damageTable[0][0] = 2;
		damageTable[1][0] = 2;
		damageTable[2][0] = 4;
		damageTable[0][1] = 2;
		damageTable[1][1] = 4;
		damageTable[2][1] = 6;
		damageTable[0][2] = 2;
		damageTable[1][2] = 4;
		damageTable[2][2] = 8;
		// The given health is both current and maximum until loadState or resetLevel override it.
		this.health = maxHealthInst = health;
		this.kind = kind;
		state = 0;
		this.type = type;
		alive = true;
		active = false;
		this.prevDir = this.dir = dir;
		// frameBase is still 0 on a new instance, so the frame stays 0 until loadState sets the
		// base.
		frame = frameBase;
		lastDir = this.dir;
	}

	public final boolean loadState(DataInputStream stream)
	{
		try
		{
			// The random direction is drawn before reading so the starting frame varies; the
			// player's is overridden below.
			dir = (byte)GameMain.nextRandom(8);
			type = stream.readByte();
			// Four bytes per sprite: type, speed + 1, tile x and tile y. Any read failure returns
			// false with the fields read so far already set.
			speed = stream.readUnsignedByte() - 1;
			tileX = stream.readUnsignedByte();
			tileY = stream.readUnsignedByte();
			spawnTileX = tileX;
			spawnTileY = tileY;
			// Feet at the tile's horizontal centre, near its bottom; tile (2, 3) gives x 90, y
			// 139.
			x = tileX * 36 + 19 - 1;
			y = tileY * 36 + 33 - 2;
			xFixed = x << 10;
			yFixed = y << 10;
			homeX = x;
			homeY = y;
			launched = false;
			health = maxHealthInst;
			frameBase = world.frameBases[type];
			animBase = world.animBases[type];
			frame = frameBase + dir;
			if(type == 0)
			{
				maxHealthInst = maxHealth;
				health = maxHealthInst;
				spawnX = x;
				spawnY = y;
				weapon = 0;
				// The player always starts facing right, though its frame was picked from the
				// random direction above.
				dir = 1;
				visible = true;
			} else
			if(type == 5 || type == 6)
			{
				// Breakable and explosive objects die from a single point of damage.
				maxHealthInst = 1;
				health = maxHealthInst;
			} else
			if(type <= 4)
			{
				// enemyCount counts the loaded sprites of types 1–4.
				enemyCount++;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public final void updateVisible()
	{
		// On screen plus half a tile sideways and a full tile vertically, so sprites appear before
		// their feet enter the view.
		visible = x > world.cameraX - halfTileX && x < world.cameraX + GameMain.screenWidth + halfTileX && y > world.cameraY - 36 && y < world.cameraY + GameMain.screenHeight + 36;
	}

	private final boolean tryStep(int speedScale)
	{
		// Moves toward targetPosX/Y for dt = speedScale milliseconds at enemyRate. The step is
		// rejected, and the fixed position restored from x/y with state 0, when the new point is
		// wall (mask 1), outside the world bounds or inside a live visible type 5 or 6 sprite.
		prevDir = dir;
		if(state < pursue)
		{
			state = 2;
		}
		// The scaled vector is shifted down 10 bits before it is added to the fixed-point
		// position.
		int vel[] = GameMain.scaleVector(targetPosX - x, targetPosY - y, speedScale * enemyRate);
		velX = vel[0] >> 10;
		velY = vel[1] >> 10;
		xFixed += velX;
		yFixed += velY;
		int nx = xFixed >> 10;
		int ny = yFixed >> 10;
		// The vertical bound is tested at the sprite's middle, half a tile above the feet.
		if(isBlocked(1, nx, ny) || nx < world.minX || nx > world.maxX || ny - halfTileY < world.minY || ny - halfTileY > world.maxY)
		{
			xFixed = x << 10;
			yFixed = y << 10;
			state = 0;
			velX = velY = 0;
			frameTime = 0;
			return false;
		}
		int rightX = nx + hitboxX;
		int leftX = nx - hitboxX;
		boolean hit = false;
		for(int idx = sprites.length; --idx >= 1;)
		{
			Sprite other = sprites[idx];
			if(!other.visible || !other.alive || other.type != 6 && other.type != 5)
			{
				continue;
			}
			// Obstacles block a box 20 pixels wide reaching 20 pixels above their feet; either
			// edge of the mover's hitbox inside it counts.
			int otherLeft = other.x - 10;
			int otherRight = other.x + 10;
			if(ny < other.y - 20 || ny > other.y)
			{
				continue;
			}
			if(rightX < otherLeft || rightX > otherRight)
			{
				if(leftX < otherLeft || leftX > otherRight)
				{
					continue;
				}
			}
			hit = true;
			break;
		}

		if(!hit)
		{
			x = nx;
			y = ny;
			tileX = x / 36;
			tileY = y / 36;
			// Facing follows the actual step, which may be any of the eight directions.
			dir = directionTo(velX, velY);
			return true;
		}
		xFixed = x << 10;
		yFixed = y << 10;
		state = 0;
		velX = velY = 0;
		frameTime = 0;
		return false;
	}

	private void respawn()
	{
		// Puts a row runner back on its spawn tile, inactive and facing speed & 3, using animation
		// 7; centred in the tile unlike loadState's y.
		tileX = spawnTileX;
		tileY = spawnTileY;
		x = tileX * 36 + 18;
		y = tileY * 36 + 18;
		active = false;
		dir = (byte)(speed & 3);
		frameBase = world.frameBases[7];
		animBase = world.animBases[7];
		frame = frameBase + world.animations[7].frameAt(0, animBase + dir);
	}

	private void hitPlayerIfNear(short s)
	{
		// Box of ±10 pixels sideways and ±16 vertically around the player's feet.
		if(x >= player.x - 10 && x <= player.x + 10 && y >= player.y - 16 && y - 16 <= player.y)
		{
			player.takeDamage(s);
		}
	}

	/**
	 * Sets up the boss for the given level. On level 5, weapon doubles as the
	 * follower count. On level 12, velY and homeY hold the vertical patrol.
	 */
	public static final void configureLevel(int level)
	{
		// Defaults for every level; the level branches below override health.
		boss.cooldown = 500;
		boss.maxHealthInst = 20;
		boss.health = 20;
		if(level == 5)
		{
			boss.maxHealthInst = 30;
			boss.health = 30;
			boss.speed = 6;
			boss.weapon = 8;
			followers = new Sprite[8];
			// Followers trail the boss one half-tile apart horizontally.
			followOffsetX = new int[boss.weapon];
			followOffsetY = new int[boss.weapon];
			boss.frame = world.frameBases[7] + down;
			boss.dir = right;
			boss.state = 2;
			for(int idx = 0; idx < boss.weapon; idx++)
			{
				followers[idx] = new Sprite(boss.kind, (short)2, (byte)7, (byte)3);
				Sprite fl = followers[idx];
				fl.dir = right;
				fl.frame = fl.frameBase + world.bossAnimation.frameAt(0, fl.animBase + 3);
				followOffsetX[idx] = -(idx + 1) * 18;
				// Row offsets by idx & 3 are -34, -17, 34 and 17, so the two upper and two lower
				// followers sit above and below the boss's line. The starting y only uses the
				// sign, as ±halfTileY.
				followOffsetY[idx] = -34 + (idx & 3) * 17 + ((idx & 3) != 2 ? 0 : 34);
				fl.x = followOffsetX[idx] + boss.x;
				fl.y = (followOffsetY[idx] < 0 ? -halfTileY : halfTileY) + boss.y;
				fl.tileX = fl.x / 36;
				fl.tileY = fl.y / 36;
			}

		} else 
			if(level == 12)
			{
				// velY is the patrol speed magnitude; speed starts moving homeY upward.
				boss.velY = 9;
				boss.speed = -9;
				boss.frame = boss.frameBase + 2;
				boss.homeY = 0;
				boss.weapon = 2;
			} else
				if(level == 9)
				{
					boss.speed = -3;
					boss.frame = boss.frameBase + 3;
					boss.lastDir = left;
					boss.shots = 0;
					boss.weapon = 2;
					boss.dir = left;
					boss.maxHealthInst = 40;
					boss.health = 40;
				} else
					if(level == 2)
					{
						boss.speed = -3;
						boss.frame = boss.frameBase + 1;
						boss.lastDir = right;
						boss.weapon = 2;
						boss.shots = 0;
						boss.dir = right;
						boss.maxHealthInst = 40;
						boss.health = 40;
					} else
						if(level == 13)
						{
							boss.speed = -3;
							boss.targetPosY = 0;
							boss.frame = boss.frameBase;
							boss.lastDir = (byte)boss.frame;
							boss.weapon = 4;
						}
		// Every level, configured or not, gets its tile recomputed from the restored position.
		boss.tileX = boss.x / 36;
		boss.tileY = boss.y / 36;
	}

	private void takeDamage(short dmg)
	{
		// Types 1–6 lose health; the player and type 7 follow the else branch; all other types
		// ignore damage.
		if(type > 0 && type < 7)
		{
			health -= dmg;
			if(health <= 0)
			{
				// Frame base + 16 is the death image for these types.
				frame = frameBase + 16;
				frameTime = 0;
				alive = false;
				if(this == target)
				{
					target = null;
				}
				if(type <= 3)
				{
					recordRecent(this);
					updateHud();
					// A stored drop (speed ≥ 0) is spawned as kind speed - 11, which spawnPickup
					// ignores when negative; otherwise a drop is rolled.
					if(speed >= 0)
					{
						spawnPickup((short)(speed - 11), x, y);
					} else
					{
						int kindPick = -1;
						int roll = 0;
						// The roll sums seven 6-bit slices of the clock and keeps 7 bits, giving
						// 0–127. On difficulty 0 a roll below 25 drops kind 3 (one health) and
						// 25–49 kind 5 (money); difficulty 1 swaps them; higher difficulties drop
						// only kind 5, below 40.
						int seed = (int)System.currentTimeMillis();
						for(int bit = 0; bit < 7; bit++)
						{
							roll += (seed | (bit + 1) * 3 << bit) & 0x3f;
						}

						int dropRoll = roll & 0x7f;
						if(GameMain.difficulty <= 1)
						{
							if(dropRoll < 25)
							{
								kindPick = GameMain.difficulty != 0 ? 5 : 3;
							} else
							if(dropRoll < 50)
							{
								kindPick = GameMain.difficulty != 0 ? 3 : 5;
							}
						} else
						{
							kindPick = dropRoll < 40 ? 5 : -1;
						}
						spawnPickup((short)kindPick, x, y);
					}
					if(GameMain.soundOn)
					{
						GameMain.queueSound(9, false);
					}
					return;
				} else
				if(type == 5)
				{
					// alive is set back so updateAll plays the explosion; the area damage here
					// hits at once with radius 45, and other type 5 sprites caught in it explode
					// too.
					alive = true;
					launched = true;
					damageArea(x, y, 45);
					world.shaker.shake(700);
					if(GameMain.soundOn)
					{
						GameMain.queueSound(7, false);
					}
					return;
				} else
				if(type == 6)
				{
					// Breakable objects stay dead and only release their stored drop.
					if(speed != 0)
					{
						spawnPickup((short)(speed - 11), x, y);
					}
					return;
				} else
				if(type == 4)
				{
					// The boss pays 1000 to money and score, then becomes an ordinary type so
					// later hits take the normal paths; on other levels it turns into type 5 and
					// the recursive call, with health already at or below zero, sets off an
					// explosion.
					GameMain.money += 1000;
					World.score += 1000;
					grantExtraLife();
					frame = frameBase + 16;
					exiting = true;
					exitTimer = 1400;
					if(world.level == 5)
					{
						type = 2;
					} else
					if(world.level == 9 || world.level == 2)
					{
						type = 3;
					} else
					{
						type = 5;
						takeDamage((short)2);
					}
					if(type < 4)
					{
						recordRecent(this);
					}
					// Only effect slots below effectCursor are hidden.
					for(int idx = 0; idx < effectCursor; idx++)
					{
						effects[idx].visible = false;
					}

					// nextLevels maps the current level to the next, one-based.
					world.unlockLevel(World.nextLevels[world.level] - 1);
					return;
				}
			}
		} else
		{
			if(type == 0)
			{
				// While invulnerable, hits are ignored; each accepted hit grants 600 ms more.
				if(invulnerableTimer > 0)
				{
					return;
				}
				invulnerableTimer = 600;
				if(boosted)
				{
					// Damage size is ignored while boosted; when pendingRage reaches 0 the boost
					// ends and any negative rest is taken from health.
					if(--pendingRage <= 0)
					{
						boosted = false;
						health += pendingRage;
					}
				} else
				{
					health -= dmg;
				}
				if(health <= 0)
				{
					// health is left at 0 while alive is false, so resetLevel grants the 1800 ms.
					// State 34 and frame base+28 are the death pose.
					health = 0;
					alive = false;
					state = 34;
					frame = frameBase + 28;
					frameTime = 0;
					velY = velX = 0;
					lives--;
					if(GameMain.soundOn)
					{
						GameMain.stopAllSounds();
						GameMain.loadSound(3, 0, 0);
						GameMain.queueSound(3, false);
					}
				}
			} else
			if(type == 7)
			{
				// On level 5 hits on followers go to the active boss; elsewhere an active row
				// runner drops a health pickup on every hit without dying.
				if(world.level == 5)
				{
					if(boss.active)
					{
						boss.takeDamage(dmg);
					}
					return;
				}
				if(active)
				{
					spawnPickup((short)3, x, y);
				}
			}
		}
	}

	private static final void spawnEffect(short kind, int x, int y)
	{
		// The cursor advances before writing, so the oldest effect is overwritten; each shows for
		// 300 ms.
		effectCursor = (effectCursor + 1) % effects.length;
		Sprite e = effects[effectCursor];
		e.alive = true;
		e.visible = true;
		e.x = x;
		e.y = y;
		e.tileY = y / 36;
		e.tileX = x / 36;
		e.frame = kind;
		e.frameTime = 300;
	}

	public static final void updateAll(int dt)
	{
		// Slots are refilled during the sprite pass below, so auto-aim only sees sprites that
		// qualify this frame.
		int occIdx = occupants.length;
		while(--occIdx >= 0) 
		{
			occupants[occIdx] = null;
		}
		int projIdx = projectiles.length;
		label0:
		while(--projIdx >= 0) 
		{
			Sprite proj = projectiles[projIdx];
			if(!proj.alive)
			{
				continue;

			}
			proj.frameTime += dt;
			// Position is computed from the launch point and elapsed time, not accumulated: with
			// an offset of 100 px and distSq 1000 ms, the shot is 25 px along after 250 ms.
			proj.x = proj.homeX + proj.frameTime * proj.targetPosX / proj.distSq;
			proj.y = proj.homeY + proj.frameTime * proj.targetPosY / proj.distSq;
			proj.updateVisible();
			// A shot that leaves the screen margin dies.
			proj.alive = proj.visible;
			if(!proj.visible)
			{
				continue;
			}
			int secIdx = sprites.length;
			do
			{
				Sprite sp;
				do
				{
					if(--secIdx < 0)
					{
						break;
					}
					// A shot hits only living sprites below type 8 of a different type, where shot
					// or sprite is type 0 or less: player shots hit anything else, enemy shots
					// only the player. The box spans half the current frame's width each side and
					// its full height above the feet.
					if((sp = sprites[secIdx]).type < 8 && sp.alive && (proj.type <= 0 || sp.type <= 0) && proj.type != sp.type)
					{
						int half = world.animations[sp.type].widths[sp.frame] >> 1;
						if(proj.y < sp.y && proj.y > sp.y - world.animations[sp.type].heights[sp.frame] && proj.x < sp.x + half && proj.x > sp.x - half)
						{
							sp.takeDamage(proj.health);
							proj.alive = false;
							spawnEffect((short)18, proj.x, proj.y);
							continue label0;
						}
					}
				} while(true);
				break;
			} while(true);
			// Walls that stop shots (mask 2) end the flight with effect 17.
			if(isBlocked(2, proj.x, proj.y))
			{
				spawnEffect((short)17, proj.x, proj.y);
				proj.alive = false;
				continue;
			}
			// Shots live until elapsed time passes the flight time.
			if(proj.distSq >= proj.frameTime)
			{
				continue;
			}
			spawnEffect((short)17, proj.x, proj.y);
			proj.alive = false;
			// On level 13 a spent boss shot fires another type-4 shot along the same offset, which
			// can split again, then turns itself into type 3 with weapon 1 so the second call adds
			// a three-way spread.
			if(proj.type == 4 && world.level == 13)
			{
				proj.fireProjectile(proj.x, proj.y, proj.x + proj.targetPosX, proj.y + proj.targetPosY);
				proj.type = 3;
				proj.weapon = 1;
				proj.fireProjectile(proj.x, proj.y, proj.x + proj.targetPosX, proj.y + proj.targetPosY);
			}
		} 
		for(int idx = 0; idx < sprites.length; idx++)
		{
			Sprite s;
			(s = sprites[idx]).updateVisible();
			if(!s.alive)
			{
				continue;
			}
			if(s.type == 0)
			{
				int stepDt = dt;
				Sprite sp = s;
				// Both fire bits are cleared as soon as they are read, so one press fires at most
				// once.
				if((World.keys & 0x10) != 0 || (World.keys & 0x20) != 0)
				{
					World.keys &= ~0x30;
					Sprite pl = sp;
					if(pl.cooldown <= 0)
					{
						pl.shots = (byte)ammo[player.weapon];
						int maxAmt = maxAmmo[player.weapon];
						// An empty non-default weapon falls back one weapon, or two if the next
						// one down is also empty; weapon 0 is refilled, and switching costs 500
						// ms.
						if(pl.shots <= 0 && player.weapon != 0)
						{
							pl.weapon--;
							reloading = false;
							if(ammo[pl.weapon] <= 0 && pl.weapon != 0)
							{
								pl.weapon--;
							}
							if(pl.weapon == 0)
							{
								ammo[pl.weapon] = maxAmmo[pl.weapon];
							}
							pl.shots = (byte)ammo[pl.weapon];
							pl.cooldown = 500;
							updateHud();
						} else
						if(reloading)
						{
							reloading = false;
							if(player.weapon == 0)
							{
								ammo[player.weapon] = maxAmmo[player.weapon];
							}
						} else
						{
							pl.shots--;
							// When the count reaches a multiple of the magazine size, the next
							// press reloads; with weapon 0 (6 rounds), the sixth shot leaves 0 and
							// flags a reload.
							if(pl.shots % maxAmt == 0)
							{
								reloading = true;
							}
							ammo[player.weapon] = pl.shots;
							updateHud();
							byte aimDir;
							if(target != null)
							{
								aimDir = pl.lastDir = directionTo(target.x - pl.x, target.y - pl.y);
							} else
							{
								aimDir = pl.dir;
							}
							int shotX = pl.x + offsetX[aimDir];
							int shotY = pl.y + offsetY[aimDir];
							pl.fireProjectile(shotX, shotY, cameraTargetX, cameraTargetY);
							// The shooting frame is chosen by aim direction plus 8 frames per
							// weapon.
							pl.frame = pl.frameBase + 4 + aimDir + (player.weapon << 3);
							spawnEffect((short)19, shotX, shotY);
							pl.state = 1;
							// The player waits half the weapon cooldown, e.g. 350 ms for weapon 0.
							pl.cooldown = cooldowns[pl.weapon] >> 1;
							pl.frameTime = 0;
						}
					}
				}
				int mx = 0;
				int my = 0;
				// Up beats down and right beats left; the ±10 only give the direction, and
				// scaleVector sets the length from dt × playerRate.
				if(World.keys != 0)
				{
					if((1 & World.keys) != 0)
					{
						my = -10;
					} else
					if((2 & World.keys) != 0)
					{
						my = 10;
					}
					if((4 & World.keys) != 0)
					{
						mx = 10;
					} else
					if((8 & World.keys) != 0)
					{
						mx = -10;
					}
				}
				int mv[] = GameMain.scaleVector(mx, my, stepDt * playerRate);
				sp.velX = mv[0] >> 10;
				sp.velY = mv[1] >> 10;
				int nextXFixed = sp.xFixed + sp.velX;
				int nextYFixed = sp.yFixed + sp.velY;
				int nextX = nextXFixed >> 10;
				int nextY = nextYFixed >> 10;
				// Facing is always right on level 9, toward the target in four directions when
				// there is one, and otherwise from movement with up-right and down-right shown as
				// right, down-left and up-left as left.
				if(world.level == 9)
				{
					sp.dir = right;
				} else
				if(target != null)
				{
					sp.dir = (byte)(directionTo(target.x - sp.x, target.y - sp.y) & 3);
				} else
				if(sp.velX != 0 || sp.velY != 0)
				{
					byte moveDir = directionTo(sp.velX, sp.velY);
					if(moveDir == 6)
					{
						sp.dir = left;
					} else
					if(moveDir == 4)
					{
						sp.dir = right;
					} else
					{
						sp.dir = (byte)(moveDir & 3);
					}
				}
				// The player cannot move during the 200 ms shooting pose.
				if(sp.state != 1)
				{
					if(sp.velX == 0 && sp.velY == 0)
					{
						sp.state = 0;
					} else
					if(world.canEnter(nextX, nextY))
					{
						int rightX = nextX + hitboxX;
						int leftX = nextX - hitboxX;
						int blocked;
						// Tests the four corners of the hitbox, 9 pixels each side of the feet and
						// 9 above; a wall gives 1, a sprite gives 2.
						if(isBlocked(1, leftX, nextY) || isBlocked(1, rightX, nextY) || isBlocked(1, leftX, nextY - hitboxY) || isBlocked(1, rightX, nextY - hitboxY))
						{
							blocked = 1;
						} else
						{
							boolean hit = false;
							for(int oIdx = sprites.length; --oIdx >= 1;)
							{
								Sprite other = sprites[oIdx];
								if(!other.visible || !other.alive)
								{
									continue;
								}
								int oLeft = other.x - hitboxX;
								int oRight = other.x + hitboxX;
								// Another live visible sprite blocks when the feet are within half
								// a tile of its feet vertically and either hitbox edge lies within
								// its ±9 pixels.
								if(nextY >= other.y - halfTileY && nextY <= other.y + halfTileY)
								{
									if((rightX < oLeft || rightX > oRight) && (leftX < oLeft || leftX > oRight))
									{
										continue;
									}
									hit = true;
									break;
								}
							}

							blocked = !hit ? 0 : 2;
						}
						if(blocked == 0)
						{
							sp.state = 2;
							sp.xFixed = nextXFixed;
							sp.yFixed = nextYFixed;
							for(int pk = pickups.length - 1; pk >= 0; pk--)
							{
								Sprite pickup = pickups[pk];
								pickup.updateVisible();
								if(!pickup.visible || !pickup.alive)
								{
									continue;
								}
								int dxp = pickup.x - nextX;
								int dyp = pickup.y - nextY;
								// A pickup is taken within squared distance 200, about 14 pixels;
								// the break after the switch stops the loop after the first pickup
								// taken.
								if(dxp * dxp + dyp * dyp >= 200)
								{
									continue;
								}
								pickup.alive = false;
								switch(pickup.kind)
								{
								default:
									break;

								case 0:
									reloading = false;
									// Kind 0 selects weapon 2 and adds two magazines of it.
									player.weapon = 2;
									ammo[2] += maxAmmo[2] << 1;
									updateHud();
									world.showMessage(93);
									break;

								case 1:
									// Kind 1 adds two magazines to weapon 1 but selects it only
									// while weapon 2 is empty.
									ammo[1] += maxAmmo[1] << 1;
									if(ammo[2] == 0)
									{
										reloading = false;
										player.weapon = 1;
										updateHud();
									}
									if(player.weapon != 2)
									{
										world.showMessage(92);
									}
									break;

								case 2:
									boosted = true;
									pendingRage = player.maxHealthInst >> 1;
									break;

								case 3:
									if(player.health < player.maxHealthInst)
									{
										player.health++;
									}
									break;

								case 4:
									// This is permanent: maxHealth grows by 2, is kept in
									// GameMain.healthUpgrades outside arcade mode, and health is
									// refilled.
									maxHealth += 2;
									player.maxHealthInst = maxHealth;
									if(!GameMain.arcadeMode)
									{
										GameMain.healthUpgrades++;
									}
									pendingRage++;
									player.health = player.maxHealthInst;
									break;

								case 5:
									World.score += 100;
									if(!GameMain.arcadeMode)
									{
										GameMain.money += 100;
										GameMain.moneyChanged = true;
									}
									updateHud();
									grantExtraLife();
									break;

								case 6:
									lives++;
									updateHud();
									world.showMessage(2);
									break;
								}
								break;
							}

							sp.tileX = nextX / 36;
							sp.tileY = nextY / 36;
							// When a trigger fires, the rest of the player's update, including the
							// x/y refresh and animation, is skipped for this frame.
							if(world.checkTriggers())
							{
								continue;
							}
							int newMinX;
							// On level 9, before the boss is active, the left bound follows half a
							// view behind the player and never moves back.
							if(world.level == 9 && sp.velX > 0 && !boss.active && (newMinX = nextX - (GameMain.viewWidth >> 1)) > world.minX)
							{
								world.minX = newMinX;
							}
						} else
						{
							if(world.level != 9 && blocked == 1)
							{
								// snap against the blocking cell edge
								if(sp.velX > 0)
								{
									// Example moving right from x 100: (109 % 18) is 1, so x
									// becomes 99 + 17 = 116 and the hitbox's right edge, 125, sits
									// just left of the 126 boundary.
									sp.xFixed = ((sp.x - 1) + (halfTileX - (sp.x + hitboxX) % halfTileX)) << 10;
								} else
								if(sp.velX < 0)
								{
									sp.xFixed = (sp.x - (sp.x - hitboxX) % halfTileX) << 10;
								}
								if(sp.velY > 0)
								{
									sp.yFixed = (sp.y + (halfTileY - sp.y % halfTileY - 1)) << 10;
								} else
								if(sp.velY < 0)
								{
									sp.yFixed = (sp.y - (sp.y - hitboxY) % halfTileY) << 10;
								}
							}
							sp.state = 0;
						}
					}
				}
				// x and y are refreshed from the fixed position even when no move was taken.
				sp.x = sp.xFixed >> 10;
				sp.y = sp.yFixed >> 10;
				sp.cooldown -= stepDt;
				sp.frameTime += stepDt;
				// The shooting pose ends after 200 ms; a walking sprite restarts its animation
				// when its direction changes, and an idle one shows the still frame for its
				// direction.
				if(sp.state == 1 && sp.frameTime > 200)
				{
					sp.state = 0;
				} else
				if(sp.state == 2)
				{
					if(sp.dir != sp.prevDir)
					{
						sp.prevDir = sp.dir;
						sp.frameTime = 0;
					}
					sp.frame = sp.frameBase + world.animations[0].frameAt(sp.frameTime, sp.animBase + sp.dir);
				} else
				if(sp.state == 0)
				{
					sp.frameTime = 0;
					if(sp.state != 1)
					{
						sp.frame = sp.frameBase + sp.dir;
					}
				}
				continue;
			}
			// Static types are skipped, and off-screen sprites are skipped unless active.
			if(s.type >= 8 || !s.visible && !s.active)
			{
				continue;
			}
			int stepDt = dt;
			Sprite sp = s;
			s.cooldown -= stepDt;
			// Distance is measured from the sprite's middle (half a tile above its feet) to the
			// player's muzzle point.
			int dxp = player.x + offsetX[player.dir] - sp.x;
			int dyp = player.y + offsetY[player.dir] - (sp.y - halfTileY);
			sp.distSq = dxp * dxp + dyp * dyp;
			boolean inRoom = false;
			int pTileX = player.x / halfTileX;
			int pTileY = player.y / halfTileY;
			int rx = player.x - sp.x;
			int ry = player.y - sp.y;
			// Samples are taken about every 17 pixels along the line; a cell key packs the
			// half-tile column shifted left 15 bits plus the row. Sight holds when the first
			// blocking cell, or the player's cell if none is met, is the player's own half-tile
			// cell; when steps is 0 the player's cell is used at once.
			int steps = GameMain.integerSqrt(sp.distSq);
			int stepI = 1;
			int cellKey;
			// walk the line towards the player until a wall cell is hit
			do
			{
				if(stepI >= steps)
				{
					cellKey = (player.x / halfTileX << 15) + player.y / halfTileY;
					break;
				}
				int cx = sp.x + (rx * stepI) / steps;
				int cy = sp.y + (ry * stepI) / steps;
				if(isBlocked(2, cx, cy))
				{
					cellKey = (cx / halfTileX << 15) + cy / halfTileY;
					break;
				}
				stepI += 17;
			} while(true);
			if(pTileX == cellKey >> 15 && pTileY == (cellKey & 0x7fff))
			{
				// The boss and row runners keep their own facing.
				if(sp.type != 7 && sp.type != 4)
				{
					sp.dir = directionTo(dxp, dyp);
				}
				inRoom = true;
			}
			if(sp.type < 5 && sp.state != 1)
			{
				if(sp.prevDir != sp.dir)
				{
					sp.frameTime = 0;
					sp.prevDir = sp.dir;
				}
				sp.frameTime += stepDt;
				if(sp.state == 0)
				{
					sp.frameTime = 0;
				}
				if(sp.type != 4)
				{
					sp.frame = sp.frameBase + world.animations[sp.type].frameAt(sp.frameTime, sp.animBase + sp.dir);
				}
			}
			// Without sight only row runners keep going.
			if(!inRoom && sp.type != 7)
			{
				continue;
			}
			sp.targetPosX = player.x;
			sp.targetPosY = player.y;
			// An exploding object grows its damage radius from 0 to 45 over 700 ms, e.g. 22 at 350
			// ms, and then disappears.
			if(sp.type == 5 && sp.launched)
			{
				sp.frame = world.animations[sp.type].frameAt(sp.frameTime, 1);
				sp.frameTime += stepDt;
				damageArea(sp.x, sp.y, (sp.frameTime * 45) / 700);
				if(sp.frameTime > 700)
				{
					sp.visible = sp.alive = false;
				}
				continue;
			}
			int rangeLimit = weaponStats[player.weapon][3];
			// Candidates lie within the player's current weapon range on both axes; row runners
			// only count while active.
			if(sp != target && Math.abs(dxp) <= rangeLimit && Math.abs(dyp) <= rangeLimit && (sp.type != 7 || sp.type == 7 && sp.active))
			{
				Sprite sp4 = sp;
				int ddx = sp.x - player.x;
				int ddy = sp4.y - player.y;
				if(ddx == 0)
				{
					int slot;
					if(ddy >= 0)
					{
						slot = 2;
					} else
					{
						slot = 0;
					}
					offerOccupant(sp4, slot);
				} else
				{
					// Slope is dy/dx in 1/128 units, so beyond ±128 the sprite is more above or
					// below than sideways. Example: dx 50, dy -80 gives -204, slot 0 (up).
					int slope = (ddy << 7) / ddx;
					if(slope > 128 || slope < -128)
					{
						int slot;
						if(ddy >= 0)
						{
							slot = 2;
						} else
						{
							slot = 0;
						}
						offerOccupant(sp4, slot);
					} else
					{
						int slot;
						if(ddx >= 0)
						{
							slot = 1;
						} else
						{
							slot = 3;
						}
						offerOccupant(sp4, slot);
					}
				}
			}
			// Explosive and breakable objects do nothing more once offered for aiming.
			if(sp.type == 5 || sp.type == 6)
			{
				continue;
			}
			if(sp.type == 4)
			{
				if(sp.active)
				{
					int stepD = stepDt;
					Sprite sp4 = sp;
					if(world.level == 5)
					{
						// Level 5 boss sweeps horizontally by speed pixels per 60 ms; once 1.5
						// views beyond the bounds it re-enters from a side picked by the clock's
						// lowest bit, level with the player.
						sp4.x += (stepD * sp4.speed) / 60;
						if(sp4.x < world.minX - GameMain.viewWidth - (GameMain.viewWidth >> 1) || sp4.x > world.maxX + GameMain.viewWidth + (GameMain.viewWidth >> 1))
						{
							if((System.currentTimeMillis() & 1L) != 0L)
							{
								sp4.x = world.minX - GameMain.viewWidth;
								sp4.speed = Math.abs(sp4.speed);
							} else
							{
								sp4.x = world.maxX + GameMain.viewWidth;
								sp4.speed = -Math.abs(sp4.speed);
							}
							sp4.y = player.y - 16;
							// Followers shown shrink with health: 8 × health / max, so 15 of 30
							// leaves 4; the rest are no longer moved.
							sp4.weapon = (byte)((8 * sp4.health) / sp4.maxHealthInst);
						}
						sp4.prevDir = sp4.dir;
						sp4.frame = sp4.frameBase + world.bossAnimation.frameAt(sp4.frameTime, sp4.animBase + (sp4.speed > 0 ? 1 : 0));
						sp4.hitPlayerIfNear((short)1);
						int fIdx = sp4.weapon;
						while(--fIdx >= 0) 
						{
							followers[fIdx].x = followOffsetX[fIdx] + boss.x;
							followers[fIdx].y = followOffsetY[fIdx] + boss.y;
							followers[fIdx].hitPlayerIfNear((short)1);
							followers[fIdx].tileX = followers[fIdx].x / 36;
							followers[fIdx].tileY = followers[fIdx].y / 36;
							followers[fIdx].frameTime += stepD;
							// Each follower's animation runs 64 ms behind the previous one.
							followers[fIdx].frame = sp4.frameBase + world.bossAnimation.frameAt(followers[fIdx].frameTime + (fIdx << 6), sp4.animBase + (sp4.speed > 0 ? 3 : 2));
						}
						continue;
					}
					if(world.level == 9 || world.level == 2)
					{
						// Levels 9 and 2 patrol vertically, reversing at the bounds. Once cooldown
						// reaches zero the boss stops and fires a level shot every 200 ms, three
						// in all, then rests 600 ms.
						int vy = (stepD * sp4.speed) / 60;
						if(sp4.cooldown < 450)
						{
							sp4.frame = sp4.frameBase + world.bossAnimation.frameAt(sp4.frameTime, sp4.animBase + sp4.dir);
						}
						if(sp4.cooldown <= 0)
						{
							int shotY = sp4.y - 17 + dyTable[3] / 90;
							int shotDx = dxTable[sp4.dir] / 90;
							if(sp4.cooldown <= -200)
							{
								sp4.shots++;
								sp4.fireProjectile(sp4.x + shotDx, shotY, player.x, shotY);
								if(sp4.shots > 2)
								{
									sp4.cooldown = 600;
									sp4.shots = 0;
									sp4.state = 2;
								} else
								{
									sp4.cooldown = 0;
								}
							}
						} else
						if(sp4.y + vy < world.maxY && sp4.y + vy - halfTileY - hitboxY > world.minY)
						{
							sp4.y += vy;
						} else
						{
							sp4.speed = -sp4.speed;
						}
						sp4.state = 2;
						continue;
					}
					if(world.level == 12)
					{
						// homeY swings between 0 and screen height at velY; every 300 ms a shot
						// goes to the view's centre column at height homeY, so the shots sweep up
						// and down.
						sp4.homeY += (stepD * sp4.speed) / 60;
						if(sp4.homeY > GameMain.screenHeight)
						{
							sp4.speed = -sp4.velY;
						}
						if(sp4.homeY < 0)
						{
							sp4.speed = sp4.velY;
						}
						if(sp4.cooldown <= 0)
						{
							sp4.fireProjectile(sp4.x, sp4.y - (world.bossAnimation.heights[sp4.frame] >> 1), world.cameraX + (GameMain.viewWidth >> 1), world.cameraY + sp4.homeY);
							sp4.cooldown = 300;
						}
						// Frame 0–4 follows homeY; halfway down gives frame 2.
						sp4.frame = sp4.frameBase + (sp4.homeY << 2) / GameMain.screenHeight;
					} else
					if(world.level == 13)
					{
						if(sp4.cooldown <= 0)
						{
							// Fires every second from a muzzle that moves 6 pixels per frame
							// index.
							sp4.fireProjectile(sp4.x - 15, sp4.y - 23 + sp4.frame * 6, player.x, player.y - 16);
							sp4.cooldown = 1000;
						}
						int dyE = player.y - boss.y;
						int dxE = player.x - boss.x;
						if(dxE == 0)
						{
							sp4.frame = sp4.frameBase + (dyE <= 0 ? 0 : 4);
							continue;
						}
						// |dy/dx| in 1/128 units picks the frame: up to 12 is level (2), up to 36
						// slightly above or below (1 or 3), steeper is 0 or 4. Example: dx -100,
						// dy 20 gives 25, frame 3.
						int slope = Math.abs((dyE << 7) / dxE);
						if(slope <= 12)
						{
							sp4.frame = sp4.frameBase + 2;
						} else
						if(slope <= 36)
						{
							sp4.frame = sp4.frameBase + (dyE <= 0 ? 1 : 3);
							continue;
						} else
						{
							sp4.frame = sp4.frameBase + (dyE <= 0 ? 0 : 4);
						}
					}
					continue;
				}
				continue;
			}
			if(sp.type == 7)
			{
				if(!sp.active)
				{
					continue;
				}
				// Directions 0 and 2 run toward smaller x, all others toward larger x, at (dt ×
				// riderRate) >> 10 pixels, e.g. 5 pixels for 32 ms.
				int stepD = sp.dir != 2 && sp.dir != 0 ? 1 : -1;
				sp.x += (stepD * ((stepDt * riderRate) >> 10));
				sp.tileX = sp.x / 36;
				sp.tileY = sp.y / 36;
				sp.frameTime += stepDt;
				sp.frame = sp.frameBase + world.animations[sp.type].frameAt(sp.frameTime, sp.animBase + sp.dir);
				sp.hitPlayerIfNear((short)2);
				// targetPosX was set to the player's x above, so once a runner has passed the
				// player and is off screen it goes back to its spawn.
				if(stepD > 0 && sp.x > sp.targetPosX || stepD < 0 && sp.x < sp.targetPosX)
				{
					sp.updateVisible();
					if(!sp.visible)
					{
						sp.respawn();
					}
				}
				continue;
			}
			// After firing, a shooter stands still until its cooldown drops 400 ms (700 for type
			// 3). Example: weapon 0 resets to 700, so it waits until 300.
			if(sp.cooldown > cooldowns[sp.weapon] - (sp.type != 3 ? 400 : 700))
			{
				continue;
			}
			if(sp.type == 3 && sp.cooldown > 400)
			{
				int stepD = stepDt;
				Sprite sp4 = sp;
				if(sp.state != 3 && sp4.state != 4)
				{
					// The circling sense is picked once from dt's low bits.
					sp4.state = (stepD & 0xf) < 7 ? (byte)4 : (byte)3;
				}
				int ox = sp4.x - player.x;
				int oy = sp4.y - player.y;
				int ofs[] = GameMain.rotateVector(ox, oy);
				// The cross product's sign tells which side the rotated offset turns to; it is
				// flipped so state 3 and state 4 circle the player in opposite senses. On level 9
				// circling is only vertical.
				int cross = ox * ofs[1] - oy * ofs[0];
				if(cross > 0 && sp4.state == 3)
				{
					ofs[1] = -ofs[1];
					ofs[0] = -ofs[0];
				} else
				if(cross < 0 && sp4.state == 4)
				{
					ofs[1] = -ofs[1];
					ofs[0] = -ofs[0];
				}
				if(world.level == 9)
				{
					ofs[0] = 0;
				}
				sp4.targetPosX = sp4.x + ofs[0];
				sp4.targetPosY = sp4.y + ofs[1];
				sp4.tryStep(stepD);
				sp4.prevDir = sp4.dir = directionTo(player.x - sp4.x, player.y - sp4.y);
				sp4.frameTime += stepD;
				sp4.frame = sp4.frameBase + world.animations[sp4.type].frameAt(sp4.frameTime, sp4.animBase + sp4.dir);
				continue;
			}
			sp.state = 0;
			if(sp.distSq <= weaponStats[sp.weapon][1] && sp.cooldown <= 0)
			{
				Sprite sp4 = sp;
				sp.cooldown = cooldowns[sp4.weapon];
				sp4.frameTime = 0;
				sp4.lastDir = sp4.dir = directionTo(player.x - sp4.x, player.y - sp4.y);
				sp4.velY = sp4.velX = 0;
				// A burst fires one shot per cooldown; an empty burst instead reloads 3, 2 or 4
				// shots for types 1, 2 and 3, spending that cooldown without firing.
				if(sp4.shots > 0)
				{
					// The muzzle is about 11 pixels out along the facing and 17 up, aimed 18
					// pixels above the player's feet.
					sp4.fireProjectile(sp4.x + dxTable[sp4.lastDir] / 90, sp4.y - 17 + dyTable[sp4.lastDir] / 90, player.x, player.y - 18);
					sp4.shots--;
				} else
				{
					switch(sp4.type)
					{
					default:
						break;

					case 1:
						sp4.shots = 3;
						break;

					case 2:
						sp4.shots = 2;
						break;

					case 3:
						sp4.shots = 4;
						break;
					}
				}
				continue;
			}
			// Shooters approach only while beyond weapon 0's range, whatever their own weapon.
			if(sp.distSq > weaponStats[0][1])
			{
				if(world.level == 9 && sp.type != 3)
				{
					if(!sp.tryStep(stepDt))
					{
						sp.targetPosX = sp.x;
						// On level 9 a blocked step is retried toward the vertical middle of the
						// play area.
						sp.targetPosY = (world.minY + world.maxY + 36) >> 1;
						sp.tryStep(stepDt);
					}
					continue;
				}
				sp.tryStep(stepDt);
			}
		}

		if(invulnerableTimer > 0)
		{
			// The player is hidden while the low 8 bits of the remaining time are 100 or more, so
			// it blinks about every 256 ms and shows again when time runs out.
			if((invulnerableTimer -= dt) > 0 && (invulnerableTimer & 0xff) >= 100)
			{
				player.visible = false;
			} else
			{
				player.visible = true;
			}
		}
		if(world.level == 9)
		{
			// On level 9 the camera looks ahead by the weapon's range in the facing direction.
			cameraTargetX = player.x + (player.dir == left ? -1 : 1) * weaponStats[player.weapon][3];
			cameraTargetY = player.y + offsetY[player.dir];
		} else
		{
			if(target != null)
			{
				// The candidate is read before the target may be replaced below.
				Sprite alt = findNearestOccupant(player.dir);
				int rangeT = weaponStats[player.weapon][3] + 5;
				// The target is dropped when dead or more than range + 5 from the muzzle on either
				// axis.
				if(!target.alive || Math.abs(player.x + offsetX[player.dir] - target.x) > rangeT || Math.abs(player.y + offsetY[player.dir] - (target.y - halfTileY)) > rangeT)
				{
					target = findNearestOccupant(player.dir);
				}
				// A candidate replaces the target when it is explosive and the target is not, an
				// enemy over a breakable object, or of the same type and closer.
				if(target != null && alt != null && (alt.type == 5 && target.type != 5 || alt.type <= 4 && target.type == 6 || alt.type == target.type && alt.distSq < target.distSq))
				{
					target = alt;
				}
			} else
			{
				target = findNearestOccupant(player.dir);
			}
			if(target != null)
			{
				player.targetPosX = target.x;
				player.targetPosY = target.y - halfTileY;
				player.dir = (byte)(directionTo(player.targetPosX - player.x, player.targetPosY - player.y) & 3);
			} else
			{
				int rangeD = weaponStats[player.weapon][3];
				// Without a target the aim point is the weapon range along the facing, e.g. range
				// 90 facing right gives muzzle x + 90.
				player.targetPosX = player.x + offsetX[player.dir] + (rangeD * dxTable[player.dir]) / 1000;
				player.targetPosY = player.y + offsetY[player.dir] + (rangeD * dyTable[player.dir]) / 1000;
			}
			// Halves the gap each frame, so a 100-pixel gap becomes 50, then 25.
			cameraTargetX += player.targetPosX - cameraTargetX >> 1;
			cameraTargetY += player.targetPosY - cameraTargetY >> 1;
		}
		int eventIdx = world.eventCount;
		while(--eventIdx >= 0) 
		{
			world.updateEvent(dt, eventIdx);
		}
		int effIdx = effects.length;
		while(--effIdx >= 0) 
		{
			effects[effIdx].frameTime -= dt;
			if(effects[effIdx].frameTime <= 0)
			{
				effects[effIdx].alive = false;
			}
		}
		// Level 9 never keeps an auto-aim target between frames.
		if(world.level == 9)
		{
			target = null;
		}
		if(exiting && (exitTimer -= dt) < 0)
		{
			world.setState((byte)6);
			exiting = false;
		}
	}

	public static final byte directionTo(int dx, int dy)
	{
		// Returns 0 (up) when both are zero.
		if(dx == 0)
		{
			if(dy > 0)
			{
				return 2;
			} else
			{
				return 0;
			}
		}
		// Ratio is dy/dx × 1000; 414 and 2414 are tan 22.5° and tan 67.5°, splitting the circle
		// into eight 45° sectors with y growing downward. Example: dx 10, dy 10 gives 1000,
		// direction 5 (down-right).
		int ratio = (dy * 1000) / dx;
		if(dy > 0)
		{
			if(dx > 0)
			{
				if(ratio < 414)
				{
					return 1;
				} else
				if(ratio > 2414)
				{
					return 2;
				} else
				{
					return 5;
				}
			}
			if(ratio > -414)
			{
				return 3;
			} else
			if(ratio < -2414)
			{
				return 2;
			} else
			{
				return 6;
			}
		}
		if(dx > 0)
		{
			if(ratio > -414)
			{
				return 1;
			} else
			if(ratio < -2414)
			{
				return 0;
			} else
			{
				return 4;
			}
		}
		if(ratio < 414)
		{
			return 3;
		} else
		if(ratio > 2414)
		{
			return 0;
		} else
		{
			return 7;
		}
	}

	private final void fireProjectile(int fromX, int fromY, int toX, int toY)
	{
		// The shooter switches to its shooting frame and pose; updateAll sets the player's frame
		// again afterwards.
		frame = frameBase + lastDir + 8;
		state = 1;
		int range = weaponStats[weapon][1];
		// The aim vector is scaled to the weapon's range, since the square root of the squared
		// range is taken.
		int aim[] = GameMain.scaleVector(toX - fromX, toY - fromY, GameMain.integerSqrt(range));
		int vx = aim[0] / 1024;
		int vy = aim[1] / 1024;
		int sideSign = vx >= 0 ? 1 : -1;
		// weapon 1 fires a spread of three shots
		int n = weapon != 1 ? 1 : 3;
		while(--n >= 0) 
		{
			Sprite proj = projectiles[projectileCursor];
			// The pool wraps at 32, so it overwrites the oldest shot.
			projectileCursor = projectileCursor != projectiles.length - 1 ? projectileCursor + 1 : 0;
			if(type == 0)
			{
				proj.frame = 21;
			} else
			if(weapon == 3)
			{
				proj.frame = 25;
			} else
			{
				proj.frame = 20;
			}
			proj.alive = true;
			proj.frameTime = 0;
			proj.type = type;
			proj.weapon = weapon;
			proj.x = fromX;
			proj.homeX = fromX;
			proj.y = fromY;
			proj.homeY = fromY;
			if(type != 0)
			{
				// Enemy shots deal half damage and take 1.5 times the flight time over the same
				// range; the level 13 boss halves that time again.
				proj.health = (short)(weaponStats[weapon][0] >> 1);
				proj.distSq = weaponStats[weapon][2] + (weaponStats[weapon][2] >> 1);
				if(type == 4 && world.level == 13)
				{
					proj.distSq >>= 1;
				}
			} else
			{
				proj.distSq = weaponStats[weapon][2];
				proj.health = (short)weaponStats[weapon][0];
			}
			if(n > 0)
			{
				if(n > 1)
				{
					proj.targetPosX = vx - ((vy * sideSign) >> 2);
					proj.targetPosY = vy + (Math.abs(vx) >> 2);
				} else
				{
					proj.targetPosX = vx + ((vy * sideSign) >> 2);
					proj.targetPosY = vy - (Math.abs(vx) >> 2);
				}
				int spread[] = GameMain.scaleVector(proj.targetPosX, proj.targetPosY, GameMain.integerSqrt(range));
				proj.targetPosX = spread[0] / 1024;
				proj.targetPosY = spread[1] / 1024;
			} else
			{
				proj.targetPosX = vx;
				proj.targetPosY = vy;
			}
		} 
		if(GameMain.soundOn)
		{
			GameMain.queueSound(4, false);
		}
	}

	public static final void resetLevel()
	{
		exiting = false;
		exitTimer = 0;
		pickupCursor = 0;
		for(int idx = 1; idx < sprites.length; idx++)
		{
			Sprite s = sprites[idx];
			if(s.type == 5 || s.type == 6)
			{
				s.maxHealthInst = 1;
				s.health = s.maxHealthInst;
				// Destroyed objects that held kinds 4, 5 or 6 lose their drop, so those kinds are
				// not dropped again after a reset.
				int kindIdx = s.speed - 11;
				if(!s.alive && (kindIdx == 5 || kindIdx == 6 || kindIdx == 4))
				{
					s.speed = 0;
				}
			}
			s.alive = true;
			s.launched = false;
			s.active = false;
			s.dir = (byte)GameMain.nextRandom(8);
			s.frame = s.frameBase + s.dir;
			s.tileX = s.spawnTileX;
			s.tileY = s.spawnTileY;
			s.x = s.tileX * 36 + 18;
			s.y = s.tileY * 36 + 31;
			s.homeX = s.x;
			s.homeY = s.y;
			s.xFixed = s.x << 10;
			s.yFixed = s.y << 10;
			if(s.type > 0 && s.type < 4)
			{
				// Starting health comes from damageTable, e.g. 8 for type 3 on difficulty 2; all
				// other types get 1.
				s.maxHealthInst = damageTable[GameMain.difficulty & 3][s.type - 1];
			} else
			{
				s.maxHealthInst = 1;
			}
			s.health = s.maxHealthInst;
			if(s.type >= 11)
			{
				// For types 11 and up the frame and kind come from the type, type 11 giving
				// frameBase + 0.
				s.frame = s.kind = (short)(s.frameBase + s.type - 11);
			} else
			if(s.type == 6)
			{
				s.frame = s.frameBase + 23;
			} else
			if(s.type == 5)
			{
				s.frame = s.frameBase + 22;
			} else
			if(s.type == 8)
			{
				s.frame = s.frameBase + 16;
			} else
			if(s.type == 9)
			{
				s.frame = s.frameBase + 2;
			} else
			if(s.type == 10)
			{
				s.frame = s.frameBase + 2;
			} else
			if(s.type == 1)
			{
				// Shooters get their burst size and weapon here: type 1 uses weapon 0, type 2
				// weapon 3, type 3 weapon 2.
				s.shots = 3;
				s.weapon = 0;
			} else
			if(s.type == 2)
			{
				s.shots = 4;
				s.weapon = 3;
			} else
			if(s.type == 3)
			{
				s.shots = 5;
				s.weapon = 2;
			} else
			if(s.type == 7)
			{
				s.respawn();
			}
		}

		for(int idx = 0; idx < world.flags.length; idx++)
		{
			// Flags with mode 1 survive a reset.
			if(world.flagModes[idx] != 1)
			{
				world.flags[idx] = false;
			}
		}

		world.scriptRunning = false;
		player.frameTime = 0;
		// The player faces its loaded speed (& 3), or right when it is negative.
		player.dir = (byte)((player.speed >= 0 ? player.speed : 1) & 3);
		player.state = 0;
		player.x = spawnX;
		player.y = spawnY;
		player.tileX = player.x / 36;
		player.tileY = player.y / 36;
		player.xFixed = player.x << 10;
		player.yFixed = player.y << 10;
		if(player.health <= 0)
		{
			invulnerableTimer = 1800;
		}
		player.health = player.maxHealthInst;
		player.weapon = 0;
		player.lastDir = player.dir;
		player.frame = player.frameBase + player.dir;
		player.state = 0;
		player.alive = true;
		// Only weapon 0 keeps rounds; the others are emptied and weapon 0 is refilled below.
		for(int idx = 1; idx < ammo.length; idx++)
		{
			ammo[idx] = 0;
		}

		for(int idx = 0; idx < world.eventCount; idx++)
		{
			if(world.eventTypes[idx] == 7)
			{
				world.eventActive[idx] = false;
			}
		}

		ammo[0] = maxAmmo[0];
		reloading = false;
		boosted = false;
		pendingRage = 0;
		cameraTargetX = player.x;
		cameraTargetY = player.y + offsetY[player.dir];
		world.redraw = true;
		target = null;
		// A fresh slot array is created here, so updateAll needs resetLevel to have run first.
		occupants = new Sprite[4];
		// The boss is restored from bossCopy before configureLevel runs. On level 5 the
		// followers take the last 8 sprite slots, so those slots must be reserved for them.
		if(boss != null && bossCopy != null)
		{
			bossCopy.copyTo(boss);
			configureLevel(world.level);
			if(world.level == 5)
			{
				for(int idx = 0; idx < followers.length; idx++)
				{
					sprites[(sprites.length - followers.length) + idx] = followers[idx];
				}

			}
		}
		world.startLevel(world.level);
		updateHud();
		recentHead = 0;
		recentCount = 0;
		// The kill ring is rebuilt from sprites that are not alive but still visible after
		// world.startLevel.
		for(int idx = 0; idx < sprites.length; idx++)
		{
			if(!sprites[idx].alive && sprites[idx].visible)
			{
				recordRecent(sprites[idx]);
			}
		}

		if(world.level == 1)
		{
			world.introActive = false;
		}
		int length = pickups.length;
		while(--length >= 0) 
		{
			pickups[length].alive = false;
		}

		GameMain.stopAllSounds();
	}

	private static void damageArea(int cx, int cy, int radius)
	{
		// The area is a square of side 2 × radius; each live visible sprite below type 7 in it
		// takes 3 damage, the player included, except exploding objects.
		int length = sprites.length;
		while(--length >= 0) 
		{
			Sprite s = sprites[length];
			if(s.visible && s.alive && s.type < 7 && (s.type != 5 || !s.launched) && Math.abs(s.x - cx) <= radius && Math.abs(s.y - cy) <= radius)
			{
				s.takeDamage((short)3);
			}
		}
	}

	private static void spawnPickup(short kind, int x, int y)
	{
		// A negative kind means no drop; otherwise the oldest pickup slot is overwritten and its
		// frame shows the kind.
		if(kind < 0)
		{
			return;
		}
		pickups[pickupCursor].alive = true;
		pickups[pickupCursor].visible = true;
		pickups[pickupCursor].kind = kind;
		pickups[pickupCursor].x = x;
		pickups[pickupCursor].y = y;
		pickups[pickupCursor].tileX = x / 36;
		pickups[pickupCursor].tileY = y / 36;
		pickups[pickupCursor].frame = kind;
		pickupCursor = (pickupCursor + 1) % pickups.length;
	}

	private static void grantExtraLife()
	{
		if(GameMain.arcadeMode)
		{
			return;
		}
		// Only one life per call, even if money has passed several thresholds; each award raises
		// the threshold by 5000.
		if(GameMain.money >= World.nextLifeScore)
		{
			World.nextLifeScore += 5000;
			world.showMessage(2);
			lives++;
			GameMain.queueSound(8, false);
		}
	}

	private static void updateHud()
	{
		if(world == null)
		{
			return;
		}
		world.textBuffer.delete(0, world.textBuffer.length());
		world.hudText[0] = world.textBuffer.append("x").append(lives).toString();
		world.textBuffer.delete(0, world.textBuffer.length());
		// Slot 1 shows spare magazines after the current one, (ammo - 1) / magazine size: 12
		// rounds with magazine 4 give "x2", and 4 rounds show nothing.
		int rem = ammo[player.weapon] - 1;
		int count;
		int left;
		for(count = 0; (left = rem - maxAmmo[player.weapon]) >= 0; count++)
		{
			rem = left;
		}

		if(left == 0)
		{
			count--;
		}
		if(count > 0)
		{
			world.hudText[1] = world.textBuffer.append("x").append(count).toString();
		} else
		{
			world.hudText[1] = "";
		}
		world.textBuffer.delete(0, world.textBuffer.length());
		// Arcade mode shows the score, otherwise the money.
		world.hudText[2] = world.textBuffer.append("$").append(GameMain.arcadeMode ? World.score : GameMain.money).toString();
	}

	public final void copyTo(Sprite other)
	{
		// Copies the listed fields only; fixed position, cooldown, shots, lastDir, frameBase,
		// animBase, distSq and launched stay as they were on the receiver, and the frame written
		// is this sprite's frameBase plus its frame.
		other.kind = kind;
		other.type = type;
		other.x = x;
		other.y = y;
		other.dir = dir;
		other.state = state;
		other.alive = alive;
		other.active = active;
		other.frameTime = frameTime;
		other.health = health;
		other.maxHealthInst = maxHealthInst;
		other.weapon = weapon;
		other.visible = visible;
		other.homeX = homeX;
		other.homeY = homeY;
		other.targetPosX = targetPosX;
		other.targetPosY = targetPosY;
		other.frame = frameBase + frame;
		other.speed = speed;
		other.prevDir = prevDir;
		other.tileX = tileX;
		other.tileY = tileY;
	}

	private static void recordRecent(Sprite s)
	{
		if(s.type < 5)
		{
			recent[recentHead] = s;
			// The mask wraps the head only because recentSize is a power of two.
			recentHead = (recentHead + 1) & recentSize - 1;
			if(recentCount < recentSize)
			{
				recentCount++;
			}
		}
	}
}
