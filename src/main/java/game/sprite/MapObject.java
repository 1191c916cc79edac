package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map object: a block of cells at a tile origin. Layer 0 holds the tile ids drawn, layer 1 the
 * block-mask ids (indexes into Sprite.objectBlockMasks).
 */
public final class MapObject
{
	public int originX;

	public int originY;

	public byte[][][] layers;

	public MapObject(DataInputStream in) throws IOException
	{
		originX = in.readUnsignedByte();
		originY = in.readUnsignedByte();
		int w = in.readUnsignedByte();
		int h = in.readUnsignedByte();
		layers = new byte[2][h][w];
		for (int l = 0; l < 2; l++)
		{
			for (int r = 0; r < h; r++)
			{
				in.readFully(layers[l][r]);
			}
		}
	}
}
