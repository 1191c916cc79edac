package common;

import game.sprite.GameHost;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单页面
 */
public final class MenuScreen
{

	/**
	 * 当前菜单组索引
	 */
	private int							group;

	/**
	 * 当前选项索引
	 */
	private int							index;

	/**
	 * 菜单项列表，由玩家选择
	 */
	private int[][]						items;

	private int[]						prevGroups		= new int[9];

	private int[]						prevIndices		= new int[9];

	private int[]						titleIds		= { 22, 23, 24, 45, 21, 8, 28, 0, 0 };

	private boolean						resetting;

	private int							scrollY, scrollX, scrollDir, slideDir, targetY;

	/**
	 * 当前/之前选项索引
	 */
	private int							savedGroup, savedIndex, pendingIndex;

	private GameHost					host;
	public Image						backImage;
	/**
	 * 显示或停用
	 */
	public boolean						active			= false;

	public MenuScreen(GameHost host)
	{
		this.host = host;
		targetY = GameMain.screenHeight - host.totalHeight + host.offsetY + (host.panelHeight >> 1) - (GameMain.charHeight >> 1);
		prevGroups[0] = 4;
		scrollX = GameMain.centerX;
		backImage = GameMain.loadImage("BACK");
		buildMenu();
	}

	/**
	 * 处理按键
	 */
	public final void handleKey(int key)
	{
		if (scrollDir == 0 && slideDir == 0)
		{
			if (key == Canvas.LEFT && items[group].length > 1)// 左键
			{
				scrollDir = -1;
				index = index > 0 ? index - 1 : items[group].length - 1;
			}
			else if (key == Canvas.RIGHT && items[group].length > 1)// 右键
			{
				scrollDir = 1;
				index = index == items[group].length - 1 ? 0 : index + 1;
			}
			else if (key == Canvas.FIRE || key == -50)// 选中
			{
				int item = items[group][index];
				int lastGroup = group, lastIndex = index;

				if (item != 27 && (GameMain.unlockedLevels > 1 || item != 23))
				{
					if (item == 94 || resetting)// reset progress and start with the chosen mode
					{
						resetting = false;
						GameMain.arcadeMode = false;
						GameMain.money = 0;
						GameMain.healthUpgrades = 0;
						GameMain.difficulty = pendingIndex;
						GameMain.savedLives = (byte) (3 - GameMain.difficulty);
						GameMain.currentLevel = 1;
						GameMain.tutorialDone = false;
						GameMain.unlockedLevels = 1;
						host.setState(128);
						GameMain.saveConfig(false);// save config right away
					}
					else if (item == 23)
					{
						group = 1;
					}
					else if (item == 24)
					{
						group = 2;
					}
					else if (item == 45)
					{
						group = 3;// switch to language group
					}
					else if (item == 29 || item == 30)
					{
						GameMain.soundOn = !GameMain.soundOn;
						GameMain.saveConfig(false);// save config right away
						if (GameMain.soundOn)
						{
							GameMain.loadSound(1, 0, 0);
							GameMain.queueSound(1, true);
						}
						else
						{
							GameMain.stopSound(1);
						}
					}
					else if (item == 31 || item == 32)
					{
						GameMain.musicOn = !GameMain.musicOn;
						GameMain.saveConfig(false);// save config right away
					}
					else if (item == 96)// cycle through the three display modes
					{
						switch (GameMain.displayMode)
						{
							case 0:
								GameMain.displayMode = 1;
								break;
							case 1:
								GameMain.displayMode = 2;
								break;
							case 2:
								GameMain.displayMode = 0;
								break;
							default:
								break;
						}
						GameMain.saveConfig(false);// save config right away
					}
					else if (group == 5)
					{
						pendingIndex = index;// remember the chosen mode
						if (GameMain.unlockedLevels <= 1)
						{
							resetting = true;
							index = 0;
							savedIndex = 0;
							handleKey(-50);// select
							return;
						}
						else
						{
							group = 7;// switch to confirm group
						}
					}
					else if (item == 37)
					{
						GameMain.releaseAllSounds();
						GameMain.saveConfig(false);
						host.stopped = true;
						host.midlet.destroyApp(false);
					}
					else if (item == 38 || item == 54)
					{
						group = 0;
						lastGroup = 0;// don't save this screen for return operation
						lastIndex = 4;
					}
					else if (item == 51)
					{
						host.setState(68);
					}
					else if (item == 26)
					{
						host.setState(66);
					}
					else if (item == 25)
					{
						host.setState(65);
					}
					else if (item >= 33 && item < 33 + GameMain.languageCount)// choose language
					{
						GameMain.loadLanguage(item - 33);// update language
						System.gc();
						GameMain.saveConfig(false);// save config right away
						handleKey(-51);// back to parent group
						return;
					}
					else if (item == 49)
					{
						GameMain.saveConfig(false);// save config right away
						GameMain.arcadeMode = false;
						GameMain.currentLevel = GameMain.unlockedLevels;
						GameMain.loadConfig();
						host.setState(128);
					}
					else if (group == 6)// if the group "level" is chosen
					{
						GameMain.arcadeMode = true;
						GameMain.currentLevel = savedIndex + 1;
						host.setState(128);
					}
					else if (item == 28)// enter "level" group
					{
						group = 6;
					}
				}
				else
				{
					group = 5;
				}

				// save current group and options if needed
				if (lastGroup != group)
				{
					index = 0;
					prevGroups[group] = lastGroup;
					prevIndices[group] = lastIndex;
				}

				slideDir = -1;// slide down the menu for switching
			}
			else if (key == -51)// back to parent group
			{
				index = prevIndices[group];
				group = prevGroups[group];
				slideDir = -1;// slide down the menu for switching
			}
		}
	}

	public final void paint(Graphics g)
	{
		// draw backgrounds
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.drawImage(backImage, 0, 0, 0);

		// draw menu items
		if (active)
		{
			if (slideDir != 0)// slide menu up and down
			{
				scrollY += slideDir > 0 ? -((scrollY - targetY) * host.frameTime >> 7) - 1 : ((GameMain.screenHeight - scrollY) * host.frameTime >> 7) + 1;

				if (slideDir > 0 && scrollY < targetY)
				{
					scrollY = targetY;
					slideDir = 0;
				}
				if (slideDir < 0 && scrollY > GameMain.screenHeight)
				{
					slideDir = 1;
					// rebuild menu when sliding is done
					buildMenu();
					savedGroup = group;
					savedIndex = index;
				}
			}
			if (scrollDir > 0) // slide items right handling
			{

				if (scrollX <= GameMain.centerX) // drawing the first text
				{
					int s=((GameMain.centerX - scrollX) * host.frameTime >> 7) + 1;
					scrollX -= s <= 0 ? 1 : s;
					if (scrollX < -GameMain.centerX)
					{
						savedIndex = index;
						scrollX = GameMain.centerX * 3;
					}
				}
				else
				// drawing the next text
				{
					int s=((scrollX - GameMain.centerX) * host.frameTime >> 7) + 1;
					scrollX -= s <= 0 ? 1 : s;
					if (scrollX <= GameMain.centerX)
					{
						scrollX = GameMain.centerX;
						scrollDir = 0;
					}
				}
			}
			else if (scrollDir < 0) // slide items left handling
			{

				if (scrollX >= GameMain.centerX) // drawing the first text
				{
					int s=((GameMain.centerX - (GameMain.screenWidth - scrollX)) * host.frameTime >> 7) + 1;
					scrollX += s <= 0 ? 1 : s;
					if (scrollX > GameMain.screenWidth)
					{
						savedIndex = index;
						scrollX = -GameMain.centerX;
					}
				}
				else
				// draw the next text
				{
					int s=((GameMain.centerX - scrollX) * host.frameTime >> 7) + 1;
					scrollX += s <= 0 ? 1 : s;
					if (scrollX >= GameMain.centerX)
					{
						scrollX = GameMain.centerX;
						scrollDir = 0;
					}
				}
			}
		}

		// draw the soft keys and selected item name
		host.paintOverlay(g, 3);

		if (active)
		{
			GameMain.drawText(g, GameMain.getString(titleIds[savedGroup]), GameMain.centerX, GameMain.screenHeight - host.totalHeight - GameMain.charHeight, 1);
			GameMain.drawText(g, GameMain.getString(items[savedGroup][savedIndex]), scrollX, scrollY, 1);
			if (scrollDir == 0 && slideDir == 0)
			{
				if (items[group].length > 1)
				{
					int s=(GameMain.getString((items[savedGroup][savedIndex])).length() * GameMain.advanceX >> 1) + (GameMain.charWidth << 1);
					GameMain.drawText(g, "< ", Math.max(0, scrollX - s), scrollY, 0);
					GameMain.drawText(g, " >", Math.min(GameMain.screenWidth, scrollX + s), scrollY, 2);
				}
			}
		}
	}

	/**
	 * 构建菜单
	 */
	public final void buildMenu()
	{
		// menu groups
		int[][] grp =			// text indexes of menu groups
		{ { 23, 24, 51, 25, 26 }, new int[0],// filled below

		new int[0],// filled below
				new int[0],// filled below
				{ 38, 37 }, { 11, 12, 13 },
				new int[0],// filled below
				{ 94 }, new int[0] };

		if (GameMain.languageCount > 1)
		{
			grp[2] = new int[] { 45, 29 + (GameMain.soundOn ? 0 : 1) };
		}
		else
		{
			grp[2] = new int[] { 29 + (GameMain.soundOn ? 0 : 1) };
		}

		if (GameMain.unlockedLevels > 1)
		{
			if (GameMain.unlockedLevels <= 13)
			{
				grp[1] = new int[] { 49, 27, 28 };
			}
			else
			{
				grp[1] = new int[] { 27, 28 };
			}
		}
		else
		{
			grp[1] = new int[] { 27 };
		}

		grp[3] = new int[GameMain.languageCount];// number of languages
		for (int i = 0; i < GameMain.languageCount; i++)
		{
			grp[3][i] = 33 + i;
		}

		int i = GameMain.unlockedLevels > 13 ? 13 : GameMain.unlockedLevels;
		grp[6] = new int[i];// selectable levels
		for (int j = 0; j < i; j++)
		{
			grp[6][j] = 65 + j;
		}

		// assign items array and init display variables
		items = grp;
		slideDir = 1;
		scrollY = GameMain.screenHeight;
		// update soft key texts
		if (group == 0)
		{
			host.rightLabel = GameMain.getString(20);
		}
		else
		{
			host.rightLabel = GameMain.getString(41);
		}
		if (group == 2)
		{
			host.leftLabel = GameMain.getString(80);
		}
		else if (group == 3)// language
		{
			host.leftLabel = GameMain.getString(79);
		}
		else
		{
			host.leftLabel = GameMain.getString(78);
		}
	}
}
