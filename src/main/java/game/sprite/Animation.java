package game.sprite;

import common.GameMain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames of one size side by side in one image. Frames 0-28 are the poses that
 * Sprite picks by number; sequence s (a walking direction, or a boss's or an explosion's own
 * sequence) alternates frames 29 + 2s and 30 + 2s.
 */
public final class Animation
{
	private static final int frameCount = 47;

	public int[] widths = new int[frameCount];

	public int[] heights = new int[frameCount];

	private Image image;

	public Animation(String name, int width, int height)
	{
		image = GameMain.loadImage(name);
		for (int i = 0; i < frameCount; i++)
		{
			widths[i] = width;
			heights[i] = height;
		}
	}

	/**
	 * The frame of a sequence at the given time; each frame shows for 150 ms.
	 */
	public final int frameAt(int time, int sequence)
	{
		return 29 + (sequence << 1) + (time / 150 & 1);
	}

	/**
	 * Draws a frame anchored at its bottom centre.
	 */
	public final void draw(Graphics g, int frame, int x, int y)
	{
		int w = widths[frame];
		int h = heights[frame];
		g.setClip(x - (w >> 1), y - h, w, h);
		g.drawImage(image, x - (w >> 1) - frame * w, y - h, 0);
	}
}
