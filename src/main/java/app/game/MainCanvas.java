/*
 * Runs a phone game's main screen as a state machine: a background thread ticks the game and asks
 * for a repaint, and paint() draws whichever screen the current state selects. The state values
 * are 16 for play, 32 for the menu, 128 for a one-second wait before play, and 64 to 70 for the
 * splash, the scrolling text screens, name entry, the high-score table, a text page and the sound
 * prompt; those last all share bit 0x40. setState() builds or drops the PlayScreen and MenuScreen
 * for the new state and switches music and soft-key labels. Key events go to the play screen, the
 * menu or the canvas's own handlers, depending on the state.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import common.GameUtils;
import common.MainMIDlet;
import common.MenuScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends FullCanvas implements Runnable
{
	public Display display;
	public String leftLabel;
	public String rightLabel;
	public final MainMIDlet midlet;
	public boolean stopped;
	public int frameTime;
	public int offsetY;
	public int lineHeight;
	public int panelHeight;
	private PlayScreen playScreen;
	private MenuScreen menuScreen;
	private Image logo;
	/**
	 * Current screen code; only setState() and the end of the text scroll write it, and paint(),
	 * keyPressed() and keyReleased() branch on it.
	 */
	private int state;
	/**
	 * wipeStart and wipeX drive the slide-in animation stepped in drawHud(); a nonzero wipeStart
	 * means the animation is still running.
	 */
	private int wipeStart;
	private int wipeX;
	private boolean overlayPending;
	private boolean dimBackground;
	private long lastFrameTime;
	private boolean paused;
	private long stateStart;
	/**
	 * Hand-off flag between run() and paint(): run() only advances a frame while it is false, and
	 * paint() clears it after drawing, so the game never steps more than once per drawn frame.
	 */
	private boolean frameRequested;
	private String pendingText;
	private Thread thread;
	private static String creditsText;
	/**
	 * Characters for name entry; index 0 is the blank slot, shown as "_" but saved as a space.
	 */
	private char[] charset;
	/**
	 * One charset index per name slot; the name-entry screen draws six slots and saves six
	 * characters.
	 */
	private int[] codeDigits;
	private int selectIndex;
	/**
	 * The game action of the key currently held, or 0 after a release; scrolling speed and the
	 * sound prompt's confirm both read it.
	 */
	private int lastKey;
	/**
	 * Scroll offset of the text screens, which is halved before drawing; -1 stops the text box
	 * being drawn once it has finished.
	 */
	private int scrollPos;
	private boolean scrolling;
	private boolean resetFlag;
	private int cursor;
	private int bannerHeight;
	/**
	 * Reads application properties, sizes the bottom panel from the font, and starts at the sound
	 * prompt (70) if GameUtils.askSound is set, otherwise at the splash (64).
	 */
	public MainCanvas(final MainMIDlet midlet) {
		this.codeDigits = new int[6];
		this.thread = null;
		this.resetFlag = false;

		this.selectIndex = 0;
		this.charset = new char[]{' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!'};

		this.frameTime = 1;
		this.offsetY = 1;
		this.midlet = midlet;
		try {
			// A missing version property leaves GameUtils.version as it was, because the exception
			// is ignored.
			GameUtils.version = ((MIDlet)this.midlet).getAppProperty("MIDlet-Version");
		}
		catch (Exception ex) {}
		MainCanvas.creditsText = new StringBuffer().append("Great Legends:\nBilly the Kid 2\nv").append(GameUtils.version).append("\n").append("contact@studio.example").append("\n").append("studio.example\n\n\n\n").append("PRODUCER \nLena Ortiz\n\n").append("LEAD PROGRAMMER \nMarco Vidal\n\n").append("PROGRAMMER \nSofia Brandt\n\n").append("LEAD DESIGNER \nPaula Serrat\n\n").append("ART DIRECTOR \nHugo Linares\n\n").append("PORTINGS \nMarta Quiroga\n\n").append("COMPOSER \nDaniel Soto\n\n").append("EXECUTIVE\nPRODUCER \nElena Ruiz\n\n").toString();
		try {
			// A missing, non-numeric or negative default-lang property falls back to language 0.
			GameUtils.language = Integer.parseInt(((MIDlet)this.midlet).getAppProperty("default-lang"));
			if (GameUtils.language < 0) {
				GameUtils.language = 0;
			}
		}
		catch (Exception ex2) {
			GameUtils.language = 0;
		}
		GameUtils.init(this);
		// Bar height is 2 - 1/2 - 1/4 of a font height; with fontHeight 16 that is 32 - 8 - 4 =
		// 20, and bannerHeight is 14, so panelHeight is 1 + 20 + 14 = 35.
		this.lineHeight = (GameUtils.fontHeight << 1) - (GameUtils.fontHeight >> 1) - (GameUtils.fontHeight >> 2);
		this.bannerHeight = GameUtils.fontHeight - 2;
		this.panelHeight = this.offsetY + this.lineHeight + this.bannerHeight;
		this.leftLabel = GameUtils.getText(40);
		this.rightLabel = GameUtils.getText(21);
		if (GameUtils.askSound) {
			this.selectIndex = 0;
			this.setState(70);
			return;
		}
		this.setState(64);
	}
	/**
	 * Keeps the view size equal to the full canvas and recomputes both centres as half the new
	 * width and height.
	 */
	protected final void sizeChanged(final int n, final int n2) {
		GameUtils.screenWidth = n;
		GameUtils.screenHeight = n2;
		GameUtils.viewHeight = n2;
		GameUtils.viewWidth = GameUtils.screenWidth;
		GameUtils.viewCenterX = (GameUtils.centerX = GameUtils.screenWidth >> 1);
		GameUtils.viewCenterY = (GameUtils.centerY = GameUtils.screenHeight >> 1);
	}
	/**
	 * Starts the game thread only once, and resets the frame clock so the first frame after
	 * becoming visible does not count the time the screen was hidden.
	 */
	protected final void showNotify() {
		if (!this.paused) {
			if (this.paused = false) {
				return;
			}
			if (this.thread == null) {
				this.thread = new Thread(this);
				this.thread.start();
			}
			this.lastFrameTime = System.currentTimeMillis();
			// On the menu and text screens, the looping music on channel 1 restarts when sound is
			// enabled.
			switch (this.state) {
				case 32:
				case 65:
				case 66: {
					if (GameUtils.soundOn) {
						GameUtils.playSound(1, true);
					}
				}
				default: {
					this.frameRequested = false;
					return;
				}
			}
		}
	}
	/**
	 * Clears the held-key mask so that a key held when the screen was hidden does not stay pressed
	 * in play.
	 */
	protected final void hideNotify() {
		if (!this.paused) {
			this.pause();
		}
		PlayScreen.pressedKeys = 0;
	}
	/**
	 * Setting paused first matters because hideNotify() calls back here only while paused is
	 * false, so the mutual calls stop after one round.
	 */
	public final void pause() {
		this.paused = true;
		if (this.playScreen != null && PlayScreen.state == 0) {
			this.playScreen.setState((byte)1);
		}
		GameUtils.stopAll();
		this.hideNotify();
	}
	/**
	 * Loop that runs until stopped is set: it measures the elapsed time, updates the game only in
	 * state 16, and then draws synchronously through repaint() and serviceRepaints().
	 */
	public final void run() {
		while (!this.stopped) {
			this.frameTime = (int)(System.currentTimeMillis() - this.lastFrameTime);
			this.lastFrameTime = System.currentTimeMillis();
			if (!this.frameRequested) {
				if (!this.paused && this.state == 16 && this.playScreen != null) {
					// Caps a long gap, such as after a slow load, so the play update never
					// advances more than 256 ms at once.
					if (this.frameTime > 256) {
						this.frameTime = 256;
					}
					this.playScreen.update(this.frameTime);
				}
				GameUtils.update();
				this.frameRequested = true;
				this.repaint();
				this.serviceRepaints();
			}
			Thread.yield();
			try {
				// Aims for about 50 ms per loop: with a 20 ms frameTime it sleeps 30 ms; at 0, or
				// at 45 or more, it sleeps only 5 ms.
				if (this.frameTime > 0 && this.frameTime < 45) {
					Thread.sleep(50 - this.frameTime);
				}
				else {
					Thread.sleep(5L);
				}
			}
			catch (InterruptedException ex) {}
		}
	}
	/**
	 * Draws the screen for the current state only when run() has asked for a frame; a pending
	 * overlay is drawn afterwards in any case, and every exception is swallowed so a failed draw
	 * does not end the paint.
	 */
	public final void paint(Graphics g) {
  
		// While paused, only a text box with message 17 is drawn; a key press clears the pause.
		if (this.paused) {
			GameUtils.clearScreen(g, 0);
			GameUtils.drawTextBox(g, GameUtils.getText(17), 5, GameUtils.viewCenterY - 20, GameUtils.viewWidth - 10, 40, 40, 1);
			return;
		}
		try {
			if (this.frameRequested) {
				final int state = this.state;
				final MainCanvas mainCanvas = this;
				final Graphics canvasGraphics;
				final Graphics graphics = canvasGraphics = g;
				// Waiting state: shows message 43 and switches to play once more than 1000 ms have
				// passed since setState(128) recorded stateStart.
				if (state == 128) {
					GameUtils.clearScreen(graphics, 0);
					GameUtils.drawString(graphics, GameUtils.getText(43), GameUtils.centerX, GameUtils.centerY - 5, 1);
					if (System.currentTimeMillis() - mainCanvas.stateStart > 1000L) {
						mainCanvas.setState(16);
					}
				}
				else if (state == 16) {
					try {
						mainCanvas.playScreen.draw(graphics);
					}
					catch (Exception ex) {}
				}
				else if (state == 32) {
					mainCanvas.menuScreen.draw(graphics);
				}
				else if ((state & 0x40) != 0x0) {
					final Graphics menuGraphics = canvasGraphics;
					if (state == 64) {
						GameUtils.clearScreen(menuGraphics, 0);
						// The logo loads on first draw, and its load time starts the 3000 ms
						// splash timer; it is released before the menu opens.
						if (mainCanvas.logo == null) {
							mainCanvas.logo = GameUtils.loadImage("LOGO");
							mainCanvas.stateStart = System.currentTimeMillis();
						}
						menuGraphics.drawImage(mainCanvas.logo, GameUtils.centerX - (mainCanvas.logo.getWidth() >> 1), GameUtils.centerY - (mainCanvas.logo.getHeight() >> 1), 0);
						if (System.currentTimeMillis() - mainCanvas.stateStart > 3000L) {
							mainCanvas.logo = null;
							mainCanvas.wipeStart = GameUtils.screenWidth;
							mainCanvas.wipeX = 0;
							mainCanvas.setState(32);
						}
					}
					else if (mainCanvas.state == 66 || mainCanvas.state == 65) {
						menuGraphics.drawImage(mainCanvas.menuScreen.background, 0, 0, 0);
						// States 65 and 66 scroll pendingText over the menu background; the -51
						// key sets scrollPos to 4096 to jump ahead.
						if (mainCanvas.pendingText != null && mainCanvas.scrollPos >= 0) {
							if (mainCanvas.scrolling) {
								// scrolls faster while down or fire is held
								if (mainCanvas.lastKey != 8 && mainCanvas.lastKey != 6) {
									// With frameTime 64 the text moves by 2 per frame normally and
									// by 8 while down or fire is held; very short frames still
									// move it by 1.
									mainCanvas.scrollPos += ((mainCanvas.frameTime >> 5 > 0) ? (mainCanvas.frameTime >> 5) : 1);
								}
								else {
									mainCanvas.scrollPos += ((mainCanvas.frameTime >> 3 > 0) ? (mainCanvas.frameTime >> 3) : 1);
								}
							}
							// When drawTextBox returns true, the screen goes back to the menu by
							// assigning state directly rather than through setState(), so only
							// menuScreen.reset() runs, and scrollPos -1 stops further drawing.
							if (GameUtils.drawTextBox(menuGraphics, mainCanvas.pendingText, (GameUtils.screenWidth >> 4) - GameUtils.textMargin, (GameUtils.screenHeight >> 2) + 13, GameUtils.screenWidth - (GameUtils.screenWidth >> 3) + (GameUtils.textMargin << 1), GameUtils.screenHeight - ((GameUtils.screenHeight >> 2) + mainCanvas.panelHeight), mainCanvas.scrollPos >> 1, 1)) {
								mainCanvas.drawOverlay(menuGraphics);
								mainCanvas.menuScreen.reset();
								mainCanvas.state = 32;
								mainCanvas.scrollPos = -1;
							}
						}
						mainCanvas.drawHud(menuGraphics, 3);
					}
					else if (mainCanvas.state == 67) {
						final int spacing = GameUtils.charWidth << 1;
						GameUtils.clearScreen(menuGraphics, 0);
						GameUtils.drawString(menuGraphics, GameUtils.getText(9), GameUtils.centerX, GameUtils.screenHeight >> 4, 1);
						GameUtils.drawString(menuGraphics, GameUtils.getText(46), GameUtils.centerX, GameUtils.screenHeight / 3 + GameUtils.fontHeight / 2, 1);
						// Slot i sits at centerX + spacing*(i-2), so slot 2 is centred; with
						// charWidth 6, spacing is 12, slot 0 is at centerX-24 and slot 5 at
						// centerX+36, and the arrows follow selectIndex the same way.
						final int cursorX = GameUtils.centerX - 1 + spacing * (mainCanvas.selectIndex - 2);
						final int rowY = GameUtils.centerY + 3;
						for (int i = 0; i < 6; ++i) {
							String value = String.valueOf(mainCanvas.charset[mainCanvas.codeDigits[i]]);
							if (mainCanvas.codeDigits[i] == 0) {
								value = "_";
							}
							GameUtils.drawString(menuGraphics, value, GameUtils.centerX + spacing * (i - 2), rowY, 1);
						}
						final int downY = rowY + (GameUtils.fontHeight << 1);
						final int arrowWidth = GameUtils.charWidth;
						final Graphics arrowGraphics = menuGraphics;
						arrowGraphics.setColor(14483473);
						arrowGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
						// arrow below the selected character, drawn with a shadow
						final int downWidth = arrowWidth;
						final int downHeight = GameUtils.charWidth;
						final int downBaseY = downY;
						final int downCursorX = cursorX;
						final Graphics downGraphics = arrowGraphics;
						final int shadowColor = 0;
						final int arrowColor = 16724736;
						final int downArrowHeight = downHeight;
						final int downTipX = downCursorX;
						final int downTipY = downBaseY - GameUtils.fontHeight / 2;
						downGraphics.setColor(shadowColor);
						downGraphics.drawLine(downTipX + downWidth / 2 + 1, downTipY - downArrowHeight / 2 + 1, downTipX + 1, downTipY + downArrowHeight / 4 + 1);
						downGraphics.drawLine(downTipX - downWidth / 2 + 1, downTipY - downArrowHeight / 2 + 1, downTipX + 1, downTipY + downArrowHeight / 4 + 1);
						downGraphics.setColor(arrowColor);
						downGraphics.drawLine(downTipX + downWidth / 2, downTipY - downArrowHeight / 2, downTipX, downTipY + downArrowHeight / 4);
						downGraphics.drawLine(downTipX - downWidth / 2, downTipY - downArrowHeight / 2, downTipX, downTipY + downArrowHeight / 4);
						// arrow above the selected character, drawn with a shadow
						final int upArrowWidth = GameUtils.charWidth;
						final Graphics upGraphics = menuGraphics;
						final int upWidth = upArrowWidth;
						final int upHeight = GameUtils.charWidth;
						final int upBaseY = rowY + 2;
						final int upCursorX = cursorX;
						final Graphics upArrowGraphics = upGraphics;
						final int upShadowColor = 0;
						final int upColor = 16724736;
						final int upArrowHeight = upHeight;
						final int upTipX = upCursorX;
						final int upTipY = upBaseY - GameUtils.fontHeight / 2;
						upArrowGraphics.setColor(upShadowColor);
						upArrowGraphics.drawLine(upTipX + 1, upTipY + 1 - upArrowHeight / 4, upTipX + 1 + upWidth / 2, upTipY + 1 + upArrowHeight / 2);
						upArrowGraphics.drawLine(upTipX + 1, upTipY + 1 - upArrowHeight / 4, upTipX + 1 - upWidth / 2, upTipY + 1 + upArrowHeight / 2);
						upArrowGraphics.setColor(upColor);
						upArrowGraphics.drawLine(upTipX, upTipY - upArrowHeight / 4, upTipX + upWidth / 2, upTipY + upArrowHeight / 2);
						upArrowGraphics.drawLine(upTipX, upTipY - upArrowHeight / 4, upTipX - upWidth / 2, upTipY + upArrowHeight / 2);
						GameUtils.drawString(menuGraphics, new StringBuffer().append(GameUtils.getText(58)).append(": ").append(GameUtils.score).toString(), GameUtils.centerX, (GameUtils.screenHeight >> 1) + GameUtils.fontHeight * 3, 1);
						mainCanvas.drawHud(menuGraphics, 1);
					}
					else if (mainCanvas.state == 68) {
						final int lineY = (GameUtils.screenHeight >> 2) + GameUtils.rowHeight;
						GameUtils.clearScreen(menuGraphics, 0);
						menuGraphics.setColor(16777215);
						menuGraphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
						menuGraphics.drawLine(0, lineY, GameUtils.screenWidth, lineY);
						final int headerY = GameUtils.screenHeight >> 2;
						GameUtils.drawString(menuGraphics, GameUtils.getText(51), GameUtils.centerX, GameUtils.screenHeight >> 4, 1);
						GameUtils.drawString(menuGraphics, GameUtils.getText(50), GameUtils.screenWidth >> 5, headerY, 0);
						GameUtils.drawString(menuGraphics, GameUtils.getText(58), GameUtils.screenWidth - (GameUtils.screenWidth >> 5), headerY, 2);
						int entryY = headerY + GameUtils.fontHeight / 2;
						// Shows five rows of GameUtils.highScores, with the name aligned left and
						// the score aligned right.
						for (int j = 0; j < 5; ++j) {
							entryY += GameUtils.rowHeight;
							GameUtils.drawString(menuGraphics, GameUtils.highScores[j][0], GameUtils.screenWidth >> 5, entryY, 0);
							GameUtils.drawString(menuGraphics, GameUtils.highScores[j][1], GameUtils.screenWidth - (GameUtils.screenWidth >> 5), entryY, 2);
						}
						mainCanvas.drawHud(menuGraphics, 2);
					}
					else if (mainCanvas.state == 69) {
						GameUtils.clearScreen(menuGraphics, 0);
						GameUtils.drawTextBox(menuGraphics, GameUtils.getText(130), GameUtils.centerX >> 3, GameUtils.fontHeight, GameUtils.screenWidth - (GameUtils.centerX >> 2), GameUtils.centerY, GameUtils.rowHeight * 3, 1);
						mainCanvas.drawHud(menuGraphics, 2);
					}
					else if (mainCanvas.state == 70) {
						// The answer is taken in paint() rather than in keyPressed(): keyPressed()
						// turns -50 into fire, and its final store leaves lastKey as 8, which this
						// branch reads.
						if (GameUtils.askSound) {
							if (mainCanvas.lastKey == 8) {
								GameUtils.askSound = false;
								// Choosing index 0 turns sound on: the overlay is drawn at once
								// and a GameUtils worker thread is started; index 1 turns sound
								// off and goes straight to the splash.
								if (mainCanvas.selectIndex == 0) {
									mainCanvas.requestOverlay(true);
									mainCanvas.drawOverlay(menuGraphics);
									new Thread(new GameUtils(mainCanvas)).start();
								}
								else {
									GameUtils.soundOn = false;
									mainCanvas.setState(64);
								}
							}
							else if (mainCanvas.lastKey != 8) {
								GameUtils.clearScreen(menuGraphics, 0);
								GameUtils.drawString(menuGraphics, new StringBuffer().append((mainCanvas.selectIndex == 0) ? "<" : "").append(GameUtils.getText(81)).append((mainCanvas.selectIndex == 0) ? ">" : "").toString(), GameUtils.viewCenterX, GameUtils.viewCenterY - 10, 1);
								GameUtils.drawString(menuGraphics, new StringBuffer().append((mainCanvas.selectIndex == 1) ? "<" : "").append(GameUtils.getText(82)).append((mainCanvas.selectIndex == 1) ? ">" : "").toString(), GameUtils.viewCenterX, GameUtils.viewCenterY + 10, 1);
								mainCanvas.drawHud(menuGraphics, 1);
							}
						}
					}
					else {
						mainCanvas.drawHud(menuGraphics, 2);
					}
				}
				mainCanvas.frameRequested = false;
			}
			if (this.overlayPending) {
				this.drawOverlay(g);
			}
		}
		catch (Exception ex2) {}
	}
	/**
	 * Draws message 43 over the current frame, clearing to black first when dimBackground was
	 * requested, and clears overlayPending so paint() draws it only once.
	 */
	public final void drawOverlay(final Graphics graphics) {
		this.overlayPending = false;
		if (this.dimBackground) {
			GameUtils.clearScreen(graphics, 0);
		}
		GameUtils.drawString(graphics, GameUtils.getText(43), GameUtils.centerX, GameUtils.centerY - 5, 1);
	}
	/**
	 * Draws the overlay synchronously; a second request while one is still pending is ignored, and
	 * leaving the high-score screen (68) always dims the background.
	 */
	public final void requestOverlay(boolean dimBackground) {
		if (!this.overlayPending) {
			this.overlayPending = true;
			if (this.state == 68) {
				dimBackground = true;
			}
			this.dimBackground = dimBackground;
			this.repaint();
			this.serviceRepaints();
		}
	}
	/**
	 * Switches screens: it shows the overlay unless the splash is current, releases or creates
	 * PlayScreen and MenuScreen, starts the music and sets the soft-key labels for the target
	 * state, and then resets the key and frame flags.
	 */
	public final void setState(int state) {
		if (this.state != 64) {
			this.requestOverlay(false);
		}
		// Entering play drops the menu and its background image and asks for collection before
		// PlayScreen is built, so the two screens are not held in memory together.
		if (state == 16) {
			GameUtils.stopMusic(1);
			if (this.menuScreen != null) {
				this.menuScreen.background = null;
				System.gc();
				this.menuScreen = null;
			}
			this.playScreen = null;
			System.gc();
			System.gc();
			System.gc();
			this.playScreen = new PlayScreen(this);
			this.playScreen.setState((byte)13);
		}
		else if (state == 32) {
			this.wipeStart = GameUtils.screenWidth;
			this.wipeX = 0;
			GameUtils.prepareMenu();
			this.playScreen = null;
			System.gc();
			try {
				if (this.menuScreen == null) {
					this.menuScreen = new MenuScreen(this);
				}
				else {
					this.menuScreen.reset();
				}
			}
			catch (Exception ex) {}
			if (!GameUtils.isPlaying(1) && GameUtils.soundOn) {
				GameUtils.loadSound(1, 0, 0);
				GameUtils.playSound(1, true);
			}
			this.leftLabel = GameUtils.getText(40);
			this.rightLabel = GameUtils.getText(20);
		}
		else {
			if (state == 67 || state == 68) {
				// name entry only when the score beats the lowest high score
				if (!GameUtils.scorePending || GameUtils.score <= Integer.parseInt(GameUtils.highScores[4][1])) {
					state = 68;
				}
				// PlayScreen.scoreDeduction is taken off the score, flooring at 0, only when the
				// table is reached from somewhere other than the menu; the deduction is then
				// zeroed so it is never applied twice.
				if (state == 68 && this.state != 32) {
					if ((GameUtils.score -= PlayScreen.scoreDeduction) < 0) {
						GameUtils.score = 0;
					}
					PlayScreen.scoreDeduction = 0;
				}
				GameUtils.scorePending = false;
				this.selectIndex = 0;
				if (this.playScreen != null) {
					this.playScreen = null;
					System.gc();
					this.wipeStart = GameUtils.screenWidth;
					this.wipeX = 0;
				}
				if (this.menuScreen == null) {
					this.menuScreen = new MenuScreen(this);
				}
				if (!GameUtils.isPlaying(1) && GameUtils.soundOn) {
					GameUtils.loadSound(1, 0, 0);
					GameUtils.playSound(1, true);
				}
				this.rightLabel = GameUtils.getText(41);
				this.leftLabel = GameUtils.getText(40);
			}
			else if (state == 128) {
				this.stateStart = System.currentTimeMillis();
			}
			else if ((state & 0x40) != 0x0) {
				if (state == 64) {
					this.overlayPending = false;
					if (GameUtils.soundOn) {
						GameUtils.loadSound(0, 0, 0);
						GameUtils.playSound(0, false);
					}
				}
				else {
					// Text screens 65 and 66 load their text (message 97 or the credits) and start
					// scrolling from the top; states 65 to 69 get wipeStart 0 and wipeX equal to
					// the screen width, so no slide runs.
					if (state != 70) {
						if (this.menuScreen == null) {
							this.menuScreen = new MenuScreen(this);
						}
						this.pendingText = ((state == 65) ? GameUtils.getText(97) : ((state == 66) ? MainCanvas.creditsText : null));
						this.leftLabel = GameUtils.getText(48);
						this.rightLabel = GameUtils.getText(41);
						this.scrollPos = 0;
						this.scrolling = true;
					}
					this.wipeStart = 0;
					this.wipeX = GameUtils.screenWidth;
					this.cursor = 0;
					this.scrollPos = 0;
				}
			}
		}
		this.lastFrameTime = (int)System.currentTimeMillis();
		this.state = state;
		this.lastKey = 0;
		this.resetFlag = false;
		this.frameRequested = false;
	}
	/**
	 * labels is a bit mask: 1 draws the left soft-key label, 2 the right one, and 3 both.
	 */
	public final void drawHud(final Graphics graphics, final int labels) {
		if (this.wipeStart != 0) {
			if (this.wipeX < GameUtils.screenWidth) {
				// Each frame, wipeX closes part of the remaining gap plus 3 px: with a width of
				// 176 and frameTime 50, the first step is (176*50 >> 8) + 3 = 37.
				this.wipeX += (GameUtils.screenWidth - this.wipeX) * this.frameTime >> 8;
				this.wipeX += 3;
			}
			else if (this.wipeStart > 0) {
				this.wipeStart -= this.wipeStart * this.frameTime >> 8;
				this.wipeStart -= 3;
			}
			if (this.wipeStart <= 0) {
				if (this.menuScreen != null) {
					this.menuScreen.transitionDone = true;
				}
				this.wipeStart = 0;
			}
		}
		this.drawBackground(graphics);
		if (this.state != 68 && this.state != 67 && this.state != 16 && this.state != 66 && this.state != 65) {
			graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			final int barY = GameUtils.screenHeight - this.panelHeight + this.offsetY;
			graphics.setColor(0);
			// The black bar starts at x = wipeStart, so while wipeStart shrinks it slides in from
			// the right edge.
			graphics.fillRect(this.wipeStart, barY, GameUtils.screenWidth, this.lineHeight);
		}
		if (this.leftLabel != null && (labels & 0x1) != 0x0) {
			GameUtils.drawString(graphics, this.leftLabel, GameUtils.screenWidth >> 5, GameUtils.screenHeight - GameUtils.fontHeight + 1, 0);
		}
		if (this.rightLabel != null && (labels & 0x2) != 0x0) {
			GameUtils.drawString(graphics, this.rightLabel, GameUtils.screenWidth - (GameUtils.screenWidth >> 5), GameUtils.screenHeight - GameUtils.fontHeight + 1, 2);
		}
	}
	public final void drawBackground(final Graphics graphics) {
		graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		// Equal to screenHeight - bannerHeight, so the strip fills the bottom rows; with a height
		// of 208 that is 208 - 35 + 1 + 20 = 194, and the strip runs 14 px to the bottom.
		final int bannerY = GameUtils.screenHeight - this.panelHeight + this.offsetY + this.lineHeight;
		graphics.setColor(11347490);
		graphics.fillRect(0, bannerY, GameUtils.screenWidth, this.bannerHeight);
	}
	/**
	 * While paused, any key only resumes and is not otherwise handled; otherwise the key code is
	 * turned into a game action and sent to the handler for the current state.
	 */
	protected final void keyPressed(final int n) {
		if (this.paused) {
			this.paused = false;
			this.showNotify();
			return;
		}
		if (this.paused) {
			return;
		}
		int gameAction = 0;
		// The -6/-50 and -7/-11/-51 codes are folded into -50 and -51, and number keys 2, 4, 6, 8
		// and 5 become the Canvas UP, LEFT, RIGHT, DOWN and FIRE actions.
		switch (n) {
			case -51:
			case -11:
			case -7: {
				gameAction = -51;
				break;
			}
			case -50:
			case -6: {
				gameAction = -50;
				break;
			}
			case 42: {
				gameAction = 42;
				break;
			}
			case 35: {
				gameAction = 35;
				break;
			}
			case 50: {
				gameAction = 1;
				break;
			}
			case 52: {
				gameAction = 2;
				break;
			}
			case 54: {
				gameAction = 5;
				break;
			}
			case 56: {
				gameAction = 6;
				break;
			}
			case 53: {
				gameAction = 8;
				break;
			}
			default: {
				gameAction = this.getGameAction(n);
				break;
			}
		}
		if (this.playScreen != null && this.state == 16) {
			this.playScreen.handleKeyPress(gameAction);
		}
		else if (this.state == 67) {
			// Left and right move the selected slot with wrap-around; up and down step its
			// character through the charset with wrap-around, so down from '!' gives blank.
			if (gameAction == 2) {
				if (--this.selectIndex < 0) {
					this.selectIndex = this.codeDigits.length - 1;
				}
			}
			else if (gameAction == 5) {
				if (++this.selectIndex >= this.codeDigits.length) {
					this.selectIndex = 0;
				}
			}
			else if (gameAction == 6) {
				if (++this.codeDigits[this.selectIndex] >= this.charset.length) {
					this.codeDigits[this.selectIndex] = 0;
				}
			}
			else if (gameAction == 1) {
				if (--this.codeDigits[this.selectIndex] < 0) {
					this.codeDigits[this.selectIndex] = this.charset.length - 1;
				}
			}
			else if (gameAction == 8 && this.selectIndex < this.codeDigits.length - 1) {
				++this.selectIndex;
			}
			else if (gameAction == -50 || (gameAction == 8 && this.selectIndex >= this.codeDigits.length - 1)) {
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 6; ++i) {
					sb.append(String.valueOf(this.charset[this.codeDigits[i]]));
				}
				final int[] array = { GameUtils.score };
				GameUtils.saveScore(sb.toString(), array, false);
				this.setState(68);
			}
		}
		else if (this.state == 70) {
			if (gameAction == 1) {
				--this.selectIndex;
			}
			else if (gameAction == 6) {
				++this.selectIndex;
			}
			else if (gameAction == -50) {
				gameAction = 8;
			}
			// Keeps the selection at 0 or 1, so moving up from 0 gives -1 & 1 = 1 and it wraps.
			this.selectIndex &= 0x1;
		}
		else if (this.state == 68) {
			if (gameAction == -51) {
				this.setState(32);
				// After a completed game, leaving the table opens the credits instead of stopping
				// at the menu.
				if (GameUtils.gameCompleted) {
					GameUtils.gameCompleted = false;
					this.setState(66);
				}
				this.menuScreen.transitionDone = true;
			}
		}
		else if (this.state == 69) {
			if (gameAction == -51) {
				this.setState(32);
			}
		}
		else if (this.menuScreen != null && this.state == 32) {
			this.menuScreen.handleKey(gameAction);
		}
		else if (this.menuScreen != null && (this.state & 0x40) != 0x0) {
			if (gameAction == 1) {
				this.cursor = -1;
			}
			else if (gameAction == 6) {
				++this.cursor;
			}
			else if (gameAction == -51) {
				this.scrollPos = 4096;
			}
			else if (gameAction == 8) {
				++this.cursor;
			}
			else if (gameAction == -50) {
				// -50 pauses or resumes the text scroll and sets the left label to message 48
				// while scrolling or message 95 while stopped.
				this.scrolling = !this.scrolling;
				this.lastKey = 0;
				this.leftLabel = (this.scrolling ? GameUtils.getText(48) : GameUtils.getText(95));
			}
		}
		this.lastKey = gameAction;
	}
	/**
	 * Numbers are mapped only when getGameAction gives 0; clearing lastKey ends fast scrolling,
	 * and in play the release goes to PlayScreen.
	 */
	protected final void keyReleased(int n) {
		if (this.paused) {
			return;
		}
		int gameAction;
		if ((gameAction = this.getGameAction(n)) == 0) {
			switch (n) {
				case 50: {
					gameAction = 1;
					break;
				}
				case 52: {
					gameAction = 2;
					break;
				}
				case 54: {
					gameAction = 5;
					break;
				}
				case 56: {
					gameAction = 6;
					break;
				}
				case 53: {
					gameAction = 8;
					break;
				}
			}
		}
		this.lastKey = 0;
		if (this.state == 16) {
			PlayScreen.handleKeyRelease(gameAction);
		}
		else if ((this.state & 0x40) != 0x0 && (gameAction == 1 || gameAction == 6 || gameAction == 8)) {
			this.cursor = 0;
		}
	}
}
