package game.sprite;

import common.GameMain;

/**
 * Shakes the view: while its time runs, each update picks a new offset of up to 3 px.
 */
public final class Shaker
{
	private int time;

	public int offsetX;

	public int offsetY;

	public final void shake(int ms)
	{
		time = ms;
	}

	public final void update(int dt)
	{
		if (time > 0)
		{
			time -= dt;
			offsetX = GameMain.nextRandom(6) - 3;
			offsetY = GameMain.nextRandom(6) - 3;
		}
		else
		{
			offsetX = offsetY = 0;
		}
	}
}
