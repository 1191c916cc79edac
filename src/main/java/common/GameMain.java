/*
 * Static services shared by the game: screen metrics, a bitmap-font text renderer with word wrap
 * and scrolling, localized strings read from /LANG, an image index from /IMGZ, persisted settings
 * and a five-entry score table, queued sound playback over SoundClip, a Mersenne-Twister-style
 * random generator and fixed-point vector helpers. init must run before any text or string call,
 * because it sets the glyph metrics and loads the font sheet, then the scores, then the config,
 * then the language the config names. Sounds only start when playPendingSound runs after
 * queueSound. Run as a Runnable, an instance loads the two opening sounds and hands its host state
 * 64.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.sprite.GameHost;

public final class GameMain
	implements Runnable {

	/**
	 * Language index used when the config store cannot be opened or has no record.
	 */
	public static int defaultLanguage = 0;

	public static int displayMode = 0;



	public static String version = null;

	public static boolean soundOn = true;

	public static boolean firstRun = false;

	public static boolean musicOn = true;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * centerX and midX both start at half the screen width, e.g. 88 on a 176-pixel screen.
	 */
	public static int centerX;

	public static int centerY;

	public static int viewWidth;

	public static int viewHeight;

	public static int midX;

	public static int midY;

	/**
	 * Set to 2 in init only for screens 128 pixels wide or narrower.
	 */
	public static int fontScale;

	public static boolean moneyChanged = false;

	public static boolean arcadeMode = false;

	public static int money = 0;

	public static int healthUpgrades;

	public static byte savedLives;

	/**
	 * Written with writeByte and read with readByte, so only values from -128 to 127 round-trip
	 * through the config.
	 */
	public static int unlockedLevels = 1;

	public static int currentLevel = 1;

	public static boolean tutorialDone = false;

	public static boolean gameOver = false;

	public static int difficulty;

	private static String[] defaultNames = new String[] {
			"Checho", "Javo", "Matux", "Nacho", "Rikus"
			};

	static {
		// Touches the default font so it is ready before first use
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Five rows of {name, score}, with the score kept as a decimal string and the rows in
	 * descending score order.
	 */
	public static String[][] scoreTable;

	public static int imageCount;

	/**
	 * Parallel to imageNames and filled from /IMGZ. Both stay null if that resource cannot be
	 * opened.
	 */
	public static int[] imageOffsets;

	public static String[] imageNames;

	private static Image fontImage;

	public static int languageCount;

	/**
	 * Strings below this index stay in memory, and higher indexes are read from /LANG on demand.
	 */
	private static int stringCount;

	private static int offsetCount;

	/**
	 * Absolute byte position in /LANG where the selected language's data begins.
	 */
	private static int langOffset;

	/**
	 * Positions of on-demand strings, indexed by string index minus stringCount.
	 */
	private static int[] stringOffsets;

	private static String[] strings;

	private static int language;

	/**
	 * The only on-demand string kept is the last one read. loadLanguage resets this to -1 so a
	 * string from another language is never returned.
	 */
	private static int cachedIndex;

	private static String cachedString;

	private static SoundClip[] sounds = new SoundClip[11];

	/**
	 * -1 means nothing is queued.
	 */
	private static int pendingSound = -1;

	private static boolean pendingLoop = false;

	private static int[] mtState = new int[624];

	/**
	 * 625 marks a generator never seeded. 624 means every word has been used and the state must be
	 * regenerated.
	 */
	private static int mtIndex = 625;

	private static int[] mag01 = new int[] {
			0, -1727483681
			};

	/**
	 * init lowers this glyph cell to 6x12 below 176 pixels of width and to 7x14 from 176 to 239.
	 * Screens 240 or wider keep 9x15.
	 */
	public static int charWidth = 9;

	public static int charHeight = 15;

	private static int scaleIndex = 0;

	/**
	 * Per-character step: the cell size plus scaleIndex, e.g. 7 + 1 = 8 and 14 + 1 = 15 on a
	 * 176-pixel screen.
	 */
	public static int advanceX;

	public static int advanceY;

	/**
	 * Pixel offset of each font-sheet column (n * charWidth), and in glyphY of each row (m *
	 * charHeight).
	 */
	private static int[] glyphX = new int[29];

	private static int[] glyphY = new int[5];

	/**
	 * Text that wrappedLines was built from. It is the only cache key, so the same text at another
	 * width reuses the old lines.
	 */
	private static String wrapText;

	private static String[] wrappedLines = new String[64];

	private static int lineCount;

	private static StringBuffer lineBuffer = new StringBuffer();

	private static StringBuffer wordBuffer = new StringBuffer();

	public static int tickCount;

	public static int lastTick;

	/**
	 * Shared result arrays: a caller must copy the values before calling scaleVector or
	 * rotateVector again.
	 */
	private static final int[] scaledVec = new int[2];

	private static int[] rotatedVec = new int[2];

	private GameHost host;

	/**
	 * Fills the state from the sequence seed = 69069 * seed + 1. Each word takes the high 16 bits
	 * of one value and ORs in the next value shifted right 16. mtIndex 624 then forces a
	 * regeneration on the first draw.
	 */
	public static void seedRandom(int seed) {
		for (int i = 0; i < 624; i++) {
			mtState[i] = seed & 0xffff0000;
			seed = 69069 * seed + 1;
			mtState[i] |= seed >> 16;
			seed = 69069 * seed + 1;
		}

		mtIndex = 624;
	}

	// Mersenne Twister step, scaled down to the range [0, range]
	public static int nextRandom(int range) {
		int i;
		int j;
		if (mtIndex >= 624) {
			// Without an explicit seed, a fixed one makes the sequence repeat from run to run.
			if (mtIndex == 625) {
				seedRandom(943573);
			}

			for (i = 0; i < 297; i++) {
				j = mtState[i] & 0x80000000 | mtState[i + 1] & 0x7fffffff;
				mtState[i] = mtState[i + 327] ^ j >> 1 ^ mag01[j & 1];
			}
			for (; i < 623; i++) {
				j = mtState[i] & 0x80000000 | mtState[i + 1] & 0x7fffffff;
				mtState[i] = mtState[i - 297] ^ j >> 1 ^ mag01[j & 1];
			}
			j = mtState[623] & 0x80000000 | mtState[0] & 0x7fffffff;
			mtState[623] = mtState[326] ^ j >> 1 ^ mag01[j & 1];

			mtIndex = 0;
		}

		j = mtState[mtIndex++];
		j ^= j >> 11;
		j ^= j << 7 & 0x9d2c5680;
		j ^= j << 15 & 0xefc60000;
		j ^= j >> 18;

		// Scales by dividing by MAX_VALUE / range. For range 10 the divisor is 214748364, so a
		// tempered word of 1000000000 gives 4.
		return j / (Integer.MAX_VALUE / range);
	}

	public static final void init(Canvas canvas) {
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();

		viewHeight = screenHeight;
		viewWidth = screenWidth;
		midX = centerX = screenWidth >> 1;
		midY = centerY = screenHeight >> 1;

		try {
			// /IMGZ holds a count byte, then a 4-byte name and a signed 16-bit offset for each
			// image. Read errors are ignored.
			DataInputStream in = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
			imageCount = in.readUnsignedByte();
			imageOffsets = new int[imageCount];
			imageNames = new String[imageCount];

			byte[] nameBytes = new byte[4];
			for (int i = 0; i < imageCount; i++) {
				in.readFully(nameBytes);
				imageNames[i] = new String(nameBytes);
				imageOffsets[i] = in.readShort();
			}
			in.close();
		} catch (Throwable e) {
		}
		if (screenWidth < 176) {
			charWidth = 6;
			charHeight = 12;
			scaleIndex = 0;
		} else if ((screenWidth >= 176) && (screenWidth < 240)) {
			charWidth = 7;
			charHeight = 14;
			scaleIndex = 1;
		}
		advanceX = charWidth + scaleIndex;
		advanceY = charHeight + scaleIndex;

		glyphY[0] = 0;
		glyphY[1] = charHeight;
		glyphY[2] = (charHeight << 1);
		glyphY[3] = (charHeight * 3);
		glyphY[4] = (charHeight << 2);

		fontImage = loadImage("FONT");
		// The post-decrement makes the first pass fill glyphX[27], counting down to glyphX[0].
		int i = 28;
		while (i-- > 0) {
			glyphX[i] = (i * charWidth);
		}
		if (screenWidth <= 128) {
			fontScale = 2;
		}

		scoreTable = new String[5][2];
		// An unreadable score store is replaced by the default table, written as a new record.
		if (!loadScores()) {
			saveScore(null, null, true);
		}
		// This must precede loadLanguage because it sets the language index used next.
		loadConfig();

		loadLanguage(language);
	}

	/**
	 * Reads the /LANG header: a language count, one 16-bit start offset per language, then the
	 * string-count, length-width and offset-count bytes. It then skips to the chosen language and
	 * reads its resident strings and the offset table for on-demand strings. Any exception is
	 * swallowed, which leaves whatever had been read so far.
	 */
	public static final void loadLanguage(int index) {
		try {
			DataInputStream in = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/LANG"));
			languageCount = in.readUnsignedByte();

			if (index >= languageCount) {
				index = 0;
			}
			language = index;
			for (int i = 0; i < languageCount; i++) {
				int offset = in.readUnsignedShort();
				if (i == index) {
					langOffset = offset;
				}
			}
			stringCount = in.readUnsignedByte();
			int lengthWidth = in.readUnsignedByte();
			offsetCount = in.readUnsignedByte() - 1;
			stringOffsets = new int[offsetCount + 1];
			strings = new String[stringCount];
			cachedIndex = -1;

			// 1 count byte, 2 bytes per language and 3 header bytes have been read. With 3
			// languages that is 10 bytes, so the skip lands on langOffset.
			int headerSize = (languageCount << 1) + 4;

			in.skipBytes(langOffset - headerSize);
			for (int m = 0; m < stringCount; m++) {
				int length;
				if (lengthWidth == 1) {
					length = in.readUnsignedByte();
				} else {
					length = in.readUnsignedShort();
				}

				byte[] bytes = new byte[length];
				in.readFully(bytes);
				strings[m] = new String(bytes, "ISO-8859-1");
			}
			for (int m = 0; m < offsetCount; m++) {
				stringOffsets[m] = in.readUnsignedShort();
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Indexes below stringCount come from memory. Higher ones reopen /LANG, skip to their stored
	 * offset and read a 16-bit length-prefixed string: with 40 resident strings, index 42 reads at
	 * stringOffsets[2]. A failed read returns null.
	 */
	public static final String getString(int index) {
		if (index >= stringCount) {
			if (cachedIndex == index) {
				return cachedString;
			}
			try {
				DataInputStream in = new DataInputStream(new StringBuffer().getClass()
						.getResourceAsStream("/LANG"));
				in.skipBytes(stringOffsets[(index - stringCount)]);
				byte[] bytes = new byte[in.readUnsignedShort()];
				in.readFully(bytes);
				in.close();
				cachedIndex = index;
				return cachedString = new String(bytes, "ISO-8859-1");
			} catch (Exception e) {
				return null;
			}
		}
		return strings[index];
	}

	public static final void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	// Draws text from the bitmap font; each character maps to a column and row of the font image
	public static final void drawText(Graphics graphics, String text, int x, int y,
			int anchor) {
		// Anchor bits: 0x4 intersects with and then restores the caller's clip instead of
		// replacing it, leaving it as it was. Without 0x4, the clip ends on the last glyph's cell.
		// 0x1 centers the text and 0x2 right-aligns it, using length * advanceX. 0x8 raises the
		// text by charHeight.
		boolean replaceClip = true;
		int length = text.length();
		if (anchor > 0) {
			if ((anchor & 0x4) != 0) {
				replaceClip = false;
			}
			if ((anchor & 0x1) != 0) {
				// For example, 5 characters with advanceX 8 shift x left by 20.
				x -= (length * advanceX >> 1);
			} else if ((anchor & 0x2) != 0) {
				x -= (length * advanceX);
			}
			if ((anchor & 0x8) != 0) {
				y -= charHeight;
			}
		}
		for (int j = 0; j < length; j++) {
			int n;
			int m;
			char c;
			// Picks column n and row m of the font sheet. Row 0 holds '!' to '<' and row 1 holds
			// '=' to 'X', so 'A' is column 4 of row 1. Row 2 holds 'Y', 'Z', '_' and 'a' to 'y'.
			// Row 3 holds 'z', '¡', the upper-case accented letters and 'ß'. Row 4 holds the
			// lower-case accented letters.
			if (((c = text.charAt(j)) < '!') || (c >= '=')) {
				if ((c < '=') || (c >= 'Y')) {
					if ((c < 'Y') || (c > 'Z')) {
						if (c == '_') {
							n = 2;
							m = 2;
						} else if ((c < 'a') || (c >= 'z')) {
							if (c == 'z') {
								n = 0;
								m = 3;
							} else if (c == '¡') {
								n = 1;
								m = 3;
							} else if ((c < '¿') || (c > 'Ä')) {
								if ((c < '¿') || (c > 'Ä')) {
									if ((c < 'Ç') || (c > 'Ï')) {
										if ((c < 'Ñ') || (c > 'Ö')) {
											if ((c < 'Ù') || (c > 'Ü')) {
												if (c == 'ß') {
													n = 27;
													m = 3;
												} else if ((c < 'à') || (c > 'ä')) {
													if ((c < 'ç') || (c > 'ï')) {
														if ((c < 'ñ') || (c > 'ö')) {
															if ((c < 'ù') || (c > 'ü')) {
																// Any other character, space included, draws
																// nothing.
																n = -1;
																m = 0;
															} else {
																n = c - 'ù' + 20;
																m = 4;
															}
														} else {
															n = c - 'ñ' + 14;
															m = 4;
														}
													} else {
														n = c - 'ç' + 5;
														m = 4;
													}
												} else {
													n = c - 'à';
													m = 4;
												}
											} else {
												n = c - 'Ù' + 23;
												m = 3;
											}
										} else {
											n = c - 'Ñ' + 17;
											m = 3;
										}
									} else {
										n = c - 'Ç' + 8;
										m = 3;
									}
								} else {
									n = c - '¿' + 2;
									m = 3;
								}
							} else {
								n = c - '¿' + 2;
								m = 3;
							}
						} else {
							n = c - 'a' + 3;
							m = 2;
						}
					} else {
						n = c - 'Y';
						m = 2;
					}
				} else {
					n = c - '=';
					m = 1;
				}
			} else {
				n = c - '!';
				m = 0;
			}
			if (n >= 0) {
				if (replaceClip) {
					graphics.setClip(x, y, charWidth, charHeight);
					// The sheet is offset so only the wanted cell falls inside the one-character
					// clip.
					graphics.drawImage(fontImage, x - glyphX[n], y - glyphY[m], 0);
				} else {
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();

					graphics.clipRect(x, y, charWidth, charHeight);
					graphics.drawImage(fontImage, x - glyphX[n], y - glyphY[m], 0);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}

			// Blank characters still advance, so they take up a cell's width.
			x += advanceX;
		}
	}

	// Word-wraps the text into the box and draws it scrolled by 'scroll'; returns true when scrolled past the end
	public static final boolean drawWrappedText(Graphics graphics, String text, int x, int y,
			int width, int height, int scroll, int anchor) {
		// A scroll of 2048 or more counts as finished without drawing anything.
		if (scroll >= 2048) {
			return true;
		}
		if (!text.equals(wrapText)) {
			lineBuffer.delete(0, lineBuffer.length());
			wordBuffer.delete(0, wordBuffer.length());

			wrapText = text;
			lineCount = 0;

			int last = text.length() - 1;
			int lineWidth = advanceX;
			for (int idx = 0; idx <= last; idx++) {
				char c;
				// The width increment sits inside the condition, so it runs only for characters
				// that are not newlines.
				if (((c = text.charAt(idx)) != '\n') && ((lineWidth += advanceX) != 0)) {
					wordBuffer.append(c);
				}

				// At a space, punctuation mark or the final character, the pending word joins the
				// line, carrying its trailing mark with it.
				if ((c == ' ') || (c == '\n') || (c == ',') || (c == '.') || (c == ':') || (idx == last)) {
					lineBuffer.append(wordBuffer);
					wordBuffer.delete(0, wordBuffer.length());
				}
				// A line ends at a newline, at the width limit or at the last character. The
				// unfinished word carries over and its width seeds the next line. For example,
				// with advanceX 8 and width 80, lineWidth reaches 80 after 9 characters.
				if ((c == '\n') || (lineWidth >= width) || (idx == last)) {
					lineWidth = advanceX + wordBuffer.length() * advanceX;
					if ((lineBuffer.length() > 0) && (lineBuffer.charAt(0) == ' ')) {
						lineBuffer.deleteCharAt(0);
					}

					// The buffer holds at most 64 lines.
					wrappedLines[lineCount] = lineBuffer.toString();
					lineCount += 1;
					lineBuffer.delete(0, lineBuffer.length());
				}
			}
		}
		graphics.setClip(x, y, width, height);

		int overflow = scroll - height;
		int textHeight = lineCount * advanceY;

		int line = 0;
		int bottom = height + y + advanceY;
		int top = y - advanceY;

		if ((anchor & 0x1) != 0) {
			x += (width >> 1);
		}
		// Forces clip-preserving mode so each glyph stays inside the box clip.
		anchor |= 4;

		// Slots start at the box bottom minus scroll, so scroll 0 puts the first line at the
		// bottom edge and a larger scroll moves the text up. line counts slots whether or not they
		// are drawn.
		for (int lineY = y + height - scroll; lineY < bottom; lineY += advanceY) {
			if ((lineY > Math.max(0, top)) && (line < lineCount)) {
				drawText(graphics, wrappedLines[line], x, lineY, anchor);
			}
			line++;
		}
		// Done once the text has moved a full box height past its own height. With height 100 and
		// 5 lines of 15 pixels, that happens when scroll exceeds 175.
		return overflow > textHeight;
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded.
	 */
	public static final Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage("/" + name);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Reads the first config record in the order saveConfig writes it. A short record keeps the
	 * fields read before the failure and resets difficulty, sound and language. When there is no
	 * record, nextRecord throws a RecordStoreException, so a default record is written and
	 * firstRun is set.
	 */
	public static final void loadConfig() {
		RecordStore store = null;
		RecordEnumeration records = null;
		try {
			store = RecordStore.openRecordStore("config_btk2", true);
			records = store.enumerateRecords(null, null, false);

			byte[] record = records.nextRecord();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			try {
				unlockedLevels = in.readByte();
				money = in.readInt();
				savedLives = in.readByte();
				healthUpgrades = in.readByte();
				tutorialDone = in.readBoolean();

				soundOn = in.readByte() > 0;

				musicOn = in.readByte() > 0;

				difficulty = in.readByte() & 0x3;

				language = in.readByte();
				displayMode = in.readByte();
			} catch (IOException e) {
				difficulty = 1;
				soundOn = false;
				language = 0;
			}
		} catch (RecordStoreException e) {
			difficulty = 1;
			soundOn = false;
			language = defaultLanguage;

			// In a new store the first added record gets ID 1, the ID that later saves overwrite.
			saveConfig(true);
			firstRun = true;
		}
		try {
			if (records != null) {
				records.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes the settings in loadConfig's order. create adds a record, otherwise record 1 is
	 * replaced. Errors are ignored, so a failed save leaves the old record in place.
	 */
	public static final void saveConfig(boolean create) {
		try {
			RecordStore store = RecordStore.openRecordStore("config_btk2", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			try {
				out.writeByte(unlockedLevels);
				out.writeInt(money);
				out.writeByte(savedLives);
				out.writeByte(healthUpgrades);
				out.writeBoolean(tutorialDone);

				int i = 0;
				if (soundOn) {
					i = 1;
				}
				out.writeByte(i);

				i = 0;
				if (musicOn) {
					i = 1;
				}
				out.writeByte(i);

				out.writeByte(difficulty);
				out.writeByte(language);
				out.writeByte(displayMode);
				byte[] data = buffer.toByteArray();
				if (create) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when all five entries (a length byte, the name bytes and an int score)
	 * were read. An empty or short store therefore makes init reset the table.
	 */
	private static boolean loadScores() {
		boolean loaded = false;
		RecordStore store = null;
		RecordEnumeration records = null;
		try {
			store = RecordStore.openRecordStore("score_btk2", true);
			records = store.enumerateRecords(null, null, false);

			ByteArrayInputStream buffer = new ByteArrayInputStream(records.nextRecord());
			DataInputStream in = new DataInputStream(buffer);
			try {
				for (int i = 0; i < 5; i++) {
					byte[] nameBytes = new byte[in.readByte()];
					in.readFully(nameBytes);
					scoreTable[i][0] = new String(nameBytes);
					for (int j = 1; j < 2; j++) {
						scoreTable[i][j] = Integer.toString(in.readInt());
					}
				}
				loaded = true;
			} catch (Exception e) {
			}
		} catch (RecordStoreException e) {
		}
		try {
			if (records != null) {
				records.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return loaded;
	}

	/**
	 * With reset, the table gets defaultNames with scores (5 - i) * 4000 + 1000, from 21000 down
	 * to 5000, and is added as a new record. Otherwise values[0] goes above the first lower score,
	 * later rows shift down, the fifth is dropped and record 1 is overwritten. Returns whether the
	 * score entered the table.
	 */
	public static final boolean saveScore(String name, int[] values, boolean reset) {
		boolean inserted = false;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			RecordStore store;
			if (!reset) {
				int i;
				for (i = 0; i < 5; i++) {
					// A score equal to an entry is placed below it.
					if (values[0] > Integer.parseInt(scoreTable[i][1])) {
						int j;
						for (j = 4; j > i; j--) {
							for (int k = 0; k < 2; k++) {
								scoreTable[j][k] = scoreTable[j - 1][k];
							}
						}
						scoreTable[i][0] = name;
						for (j = 0; j < values.length; j++) {
							scoreTable[i][(j + 1)] = Integer.toString(values[j]);
						}

						inserted = true;

						break;
					}
				}
			} else {
				for (int i = 0; i < 5; i++) {
					scoreTable[i][0] = defaultNames[i];
					for (int j = 1; j < 2; j++) {
						scoreTable[i][j] = Integer.toString((5 - i) * 4000 + 1000);
					}
				}
			}
			for (int i = 0; i < 5; i++) {
				out.writeByte(scoreTable[i][0].length());
				out.write(scoreTable[i][0].getBytes());
				for (int j = 1; j < 2; j++) {
					out.writeInt(Integer.parseInt(scoreTable[i][j]));
				}
			}
			byte[] data = buffer.toByteArray();
			store = RecordStore.openRecordStore("score_btk2", true);

			try {
				if (reset) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return inserted;
	}

	/**
	 * Stops the previously queued sound and queues this one for the next playPendingSound.
	 * stopSound ignores a previous index of -1.
	 */
	public static void queueSound(int index, boolean loop) {
		stopSound(pendingSound);

		pendingSound = index;
		pendingLoop = loop;
	}

	public static boolean isPlaying(int index) {
		return false;
	}

	public static void stopSound(int index) {
		if ((index >= 0) && (index < 11) && (sounds[index] != null)) {
			sounds[index].stop();
		}
	}

	public static void stopAllSounds() {
		// Starting at 1 leaves slot 0 playing.
		for (int i = 1; i < 11; i++) {
			stopSound(i);
		}
	}

	/**
	 * Plays only when sound is on and the slot is loaded, but clears the queue either way. Slots 0
	 * and 1 first stop slots 1 to 10.
	 */
	public static void playPendingSound() {
		if (pendingSound >= 0) {
			if ((pendingSound < 11) && (soundOn) && (sounds[pendingSound] != null)) {
				if (pendingSound <= 1) {
					stopAllSounds();
				}
				sounds[pendingSound].play(pendingLoop);
			}
			pendingSound = -1;
		}
	}

	/**
	 * Returns 0 when a clip was newly created, and 1 for an unknown index or a slot already
	 * filled. The two int arguments are not used.
	 */
	public static int loadSound(int index, int unused1, int unused2) {
		String str;
		switch (index) {
		case 0:
			str = "CompanyLogo";
			break;
		case 1:
			str = "opening_1";
			break;

		case 2:
			str = "win";
			break;
		case 3:
			str = "lose";
			break;
		case 4:
			str = "pistol";
			break;
		case 5:
			str = "rifle";
			break;
		case 6:
			str = "shotgun";
			break;
		case 7:
			str = "explosion";
			break;
		case 8:
			str = "pick_item";
			break;
		case 9:
			str = "death";
			break;
		case 10:
			str = "gun_load";
			break;
		default:
			return 1;
		}
		if (sounds[index] == null) {
			sounds[index] = new SoundClip();

			sounds[index].load(str);

			return 0;
		}
		return 1;
	}

	public static int releaseSound(int index) {
		if (sounds[index] != null) {
			stopSound(index);
			sounds[index].release();
			sounds[index] = null;
		}
		return 0;
	}

	public static int releaseAllSounds() {
		for (int i = 0; i < 11; i++) {
			releaseSound(i);
		}
		return 0;
	}

	// Newton iteration, at most 10 steps
	public static final int integerSqrt(int value) {
		// Starts from value / 3, or from value itself below 3, and stops when an iterate repeats.
		// For 100 the iterates are 33, 18, 11, 10, 10, giving 10. Zero returns 0 without dividing.
		int k = 0;
		int i = value < 3 ? value : value / 3;
		for (int j = 10; (j-- > 0) && (k != i); i = i + value / i >> 1) {
			k = i;
		}
		return i;
	}

	// Scales (x, y) to the given length in 10-bit fixed point
	public static final int[] scaleVector(int x, int y, int length) {
		// Result is the direction times length times 1024. For (3, 4) with length 5, the root is
		// 5, the factor is (5 << 10) / 5 = 1024, and the result is (3072, 4096).
		int i;
		if ((i = integerSqrt(x * x + y * y)) != 0) {
			length = (length << 10) / i;
			scaledVec[0] = (x * length);
			scaledVec[1] = (y * length);
		} else {
			scaledVec[1] = 0;
			scaledVec[0] = 0;
		}
		return scaledVec;
	}

	public static final int[] rotateVector(int x, int y) {
		// A quarter turn that keeps x non-negative: (3, 4) gives (4, -3) and (3, -4) gives (4, 3).
		// A y of 0 counts as negative.
		rotatedVec[0] = Math.abs(y);
		rotatedVec[1] = (-x * (y > 0 ? 1 : -1));
		return rotatedVec;
	}

	public GameMain(GameHost host) {
		this.host = host;
	}

	public final void run() {
		// Forces sound on before loading the logo and opening clips, then clears the host
		// reference after passing it state 64.
		soundOn = true;
		loadSound(0, 0, 0);
		loadSound(1, 0, 0);
		host.setState(64);
		host = null;
	}
}
