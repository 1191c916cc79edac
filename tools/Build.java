import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources in src/main/resources from the text in tools/: /LANG from
 * lang.txt, /FONT rendered from the Monospaced font (DejaVu Sans Mono here), the level files
 * /L1 to /L13 from levels/N.txt, and the blank one-colour sheets. Run from the project root:
 * java tools/Build.java
 */
public class Build {

	static final Path OUT = Paths.get("src/main/resources");

	public static void main(String[] args) throws IOException {
		lang();
		font();
		sheets();
		for (int n = 1; n <= 13; n++) {
			level(n);
		}
	}

	/**
	 * The form GameMain.loadLanguage and getString read: a header, then per language its short
	 * strings (one length byte each) and the file offsets of its long strings, then all long
	 * strings (a length short each).
	 */
	static void lang() throws IOException {
		int shortCount = 97;
		int total = 131;
		String[][] text = new String[2][total];
		for (String line : Files.readAllLines(Paths.get("tools/lang.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			String[] p = line.split("\\|", -1);
			for (int l = 0; l < 2; l++) {
				text[l][Integer.parseInt(p[0])] = p[l + 1].replace("\\n", "\n");
			}
		}
		byte[][][] bytes = new byte[2][total][];
		int[] blockStart = new int[2];
		int position = 2 * 2 + 4;
		for (int l = 0; l < 2; l++) {
			blockStart[l] = position;
			for (int i = 0; i < total; i++) {
				bytes[l][i] = (text[l][i] == null ? "" : text[l][i]).getBytes(StandardCharsets.ISO_8859_1);
				if (i < shortCount) {
					position += 1 + bytes[l][i].length;
				}
			}
			position += 2 * (total - shortCount);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeByte(2);
		out.writeShort(blockStart[0]);
		out.writeShort(blockStart[1]);
		out.writeByte(shortCount);
		out.writeByte(1);
		out.writeByte(total - shortCount + 1);
		for (int l = 0; l < 2; l++) {
			for (int i = 0; i < shortCount; i++) {
				out.writeByte(bytes[l][i].length);
				out.write(bytes[l][i]);
			}
			for (int i = shortCount; i < total; i++) {
				out.writeShort(position);
				position += 2 + bytes[l][i].length;
			}
		}
		for (int l = 0; l < 2; l++) {
			for (int i = shortCount; i < total; i++) {
				out.writeShort(bytes[l][i].length);
				out.write(bytes[l][i]);
			}
		}
		Files.write(OUT.resolve("LANG"), buffer.toByteArray());
	}

	/**
	 * 28 columns x 5 rows of 7 x 14 cells, in GameMain.drawText's character order.
	 */
	static void font() throws IOException {
		StringBuilder first = new StringBuilder();
		for (char c = '!'; c <= 'X'; c++) {
			first.append(c);
		}
		String[] rows = { first.substring(0, 28), first.substring(28),
				"YZ_abcdefghijklmnopqrstuvwxy", "z¡¿ÀÁÂÃÄÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜß", "àáâãäçèéêëìíîïñòóôõöùúûü" };
		BufferedImage image = new BufferedImage(28 * 7, 5 * 14, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		g.setColor(Color.WHITE);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				String s = rows[r].substring(c, c + 1);
				int x = c * 7 + (7 - g.getFontMetrics().stringWidth(s)) / 2;
				g.drawString(s, x, r * 14 + 11);
			}
		}
		ImageIO.write(image, "png", OUT.resolve("FONT").toFile());
	}

	/**
	 * Blank placeholders: each sheet holds 47 frames of one size side by side, in one colour.
	 */
	static void sheets() throws IOException {
		int[] sizes = { 24, 40, 24, 40, 24, 40, 24, 40, 36, 56, 24, 30, 30, 30, 30, 40, 30, 40, 30, 40, 30, 40 };
		int[] colours = { 0x2255DD, 0xAA2222, 0xDD6622, 0x882266, 0x5511AA, 0x664422, 0xC8A060, 0x333333,
				0x227733, 0x339944, 0x44AA55 };
		for (int t = 0; t < 11; t++) {
			plain("SPRITE" + t, 47 * sizes[t * 2], sizes[t * 2 + 1], colours[t]);
		}
		plain("TILES", 47 * 36, 36, 0x4A2E14);
		plain("ITEMS", 47 * 12, 12, 0xFFDD33);
		plain("LOGO", 128, 64, 0xAD2622);
		plain("BACK", 176, 220, 0x3A2A1A);
	}

	static void plain(String name, int w, int h, int colour) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		ImageIO.write(image, "png", OUT.resolve(name).toFile());
	}

	/**
	 * A level file from its map text: '#' wall (tile 2), '~' fence (tile 3, stops walking, not
	 * shots), other cells open floor; "sprite C type speed" places a sprite at each C (records in
	 * legend order, then reading order; the player's legend comes first); "object x y w h rows"
	 * places a map object whose digits are block-mask ids (1 blocks all, 2 stops walking);
	 * "event x y w h type param flagMode"; "bounds minX maxX minY maxY" in tiles (the whole map
	 * when left out).
	 */
	static void level(int n) throws IOException {
		Map<Character, int[]> legend = new LinkedHashMap<>();
		List<String> map = new ArrayList<>();
		List<String[]> objects = new ArrayList<>();
		List<String[]> events = new ArrayList<>();
		String[] bounds = null;
		boolean inMap = false;
		for (String line : Files.readAllLines(Paths.get("tools/levels/" + n + ".txt"), StandardCharsets.UTF_8)) {
			String[] p = line.trim().split("\\s+");
			if (inMap) {
				if (line.equals("end")) {
					inMap = false;
				} else {
					map.add(line);
				}
			} else if (p[0].equals("map")) {
				inMap = true;
			} else if (p[0].equals("sprite")) {
				legend.put(p[1].charAt(0), new int[] { Integer.parseInt(p[2]), Integer.parseInt(p[3]) });
			} else if (p[0].equals("object")) {
				objects.add(p);
			} else if (p[0].equals("event")) {
				events.add(p);
			} else if (p[0].equals("bounds")) {
				bounds = p;
			}
		}
		int h = map.size();
		int w = map.get(0).length();
		if (bounds == null) {
			bounds = new String[] { "bounds", "0", "" + w, "0", "" + h };
		}
		byte[][] tiles = new byte[h][w];
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				char ch = map.get(r).charAt(c);
				tiles[r][c] = (byte) (ch == '#' ? 2 : ch == '~' ? 3 : 0);
			}
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeByte(h);
		out.writeByte(w);
		for (int r = 0; r < h; r++) {
			int o = objects.size();
			for (int i = 0; i < o; i++) {
				String[] p = objects.get(i);
				int ox = Integer.parseInt(p[1]);
				int oy = Integer.parseInt(p[2]);
				if (r >= oy && r < oy + Integer.parseInt(p[4])) {
					for (int c = ox; c < ox + Integer.parseInt(p[3]); c++) {
						tiles[r][c] = (byte) -(i + 1);
					}
				}
			}
			out.write(tiles[r]);
		}
		for (int k = 1; k <= 4; k++) {
			out.writeByte(Integer.parseInt(bounds[k]));
		}
		out.write(new byte[] { 4, 0, 0, -1, 0x55 });
		out.write(new byte[] { 3, 0, -1, 0x55 });
		out.writeByte(objects.size());
		for (String[] p : objects) {
			for (int k = 1; k <= 4; k++) {
				out.writeByte(Integer.parseInt(p[k]));
			}
			for (int layer = 0; layer < 2; layer++) {
				for (int r = 0; r < Integer.parseInt(p[4]); r++) {
					for (char ch : p[5 + r].toCharArray()) {
						out.writeByte(ch == '0' ? 0 : layer == 0 ? 4 : ch - '0');
					}
				}
			}
		}
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		int count = 0;
		for (Map.Entry<Character, int[]> e : legend.entrySet()) {
			for (int r = 0; r < h; r++) {
				for (int c = 0; c < w; c++) {
					if (map.get(r).charAt(c) == e.getKey()) {
						records.write(new byte[] { (byte) e.getValue()[0], (byte) (e.getValue()[1] + 1), (byte) c, (byte) r });
						count++;
					}
				}
			}
		}
		out.writeByte(count);
		out.write(records.toByteArray());
		out.writeByte(events.size());
		for (String[] p : events) {
			for (int k = 1; k <= 7; k++) {
				out.writeByte(Integer.parseInt(p[k]));
			}
		}
		Files.write(OUT.resolve("L" + n), buffer.toByteArray());
	}
}
