/*
 * Draws a horizontally wrapping map of 12-pixel tiles, read by load, from a shared tile sheet. In
 * cached mode it keeps an offscreen ring buffer of viewCols by viewRows tiles: updateScroll moves
 * the ring offsets and redraws only the row or column that came into view, or the whole buffer
 * after a jump, and paint copies the buffer to the screen in up to four pieces to undo the wrap.
 * Uncached, paint draws the visible tiles straight to the screen each frame. tileSheet and
 * tilesPerRow must be set before load, and load and setRegion must run before scrolling or
 * painting.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public boolean cached = true;
	public int wrapWidth;
	private byte[] cells;
	public int mapCols;
	public int mapRows;
	private byte[] frameTableA;
	private byte[] frameTableB;
	/**
	 * Pixel offset added to the horizontal position before it is wrapped to the map width.
	 */
	public int scrollOffset;
	private int minCol;
	private int minRow;
	private int maxCol;
	private int maxRow;
	private int[] extraFrames;
	public static Image tileSheet;
	private Image buffer;
	private Graphics target;
	public static int tilesPerRow;
	private int blankTile;
	private int viewWidth;
	private int viewHeight;
	private int originCol;
	private int originRow;
	private int offsetX;
	private int offsetY;
	private int viewCols;
	private int viewRows;
	public short y;
	public boolean foreground;
	public byte parallax;
	public int screenOffset;
	/**
	 * When non-zero, the caller's horizontal position is ignored and only scrollOffset places the
	 * map.
	 */
	public int drift;
	
	
	
	/**
	 * Rounds each side up to whole tiles plus a spare; a 176-pixel width gives 12 * (1 + 183 / 12)
	 * = 192, i.e. 16 columns, matching viewCols from setRegion.
	 */
	public final void createBuffer(int width, int height)
	{
		if (cached)
		{
			this.buffer = Image.createImage(12 * (1 + (((width + 6) + 1) / 12)), 12 * (1 + (((height + 6) + 1) / 12)));
			this.target = this.buffer.getGraphics();
		}
	}
	
	/**
	 * Maps any value into 0..modulus-1 for a positive modulus, e.g. wrap(-1, 16) = 15 and wrap(17,
	 * 16) = 1.
	 */
	public static final int wrap(int value, int modulus)
	{
		while (value < 0)
			value += modulus;
		if (value >= modulus)
			return value % modulus;
		return value;
	}
	
	public TileMap(int viewWidth, int viewHeight, short y, boolean cached, boolean foreground, byte parallax)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.cached = cached;
		this.y = y;
		this.foreground = foreground;
		this.parallax = parallax;
	}
	
	/**
	 * Returns whether the buffer was redrawn; the origin is clamped to the region set by
	 * setRegion.
	 */
	public final boolean updateScroll(int axisA, int axisB)
	{
		if (!cached) return false;
		if (drift != 0)
			axisA = 0;
		axisA += scrollOffset;
		axisA %= wrapWidth;
		int firstCol = originCol, firstRow = originRow;
		originCol = axisA / 12;
		originRow = axisB / 12;
		if (originCol < minCol)
			originCol = minCol;
		if (originRow < minRow)
			originRow = minRow;
		if (originCol > maxCol)
			originCol = maxCol;
		if (originRow > maxRow)
			originRow = maxRow;
		int deltaCol = originCol - firstCol, deltaRow = originRow - firstRow;
		if (deltaCol == 0 && deltaRow == 0)
			return false;
		int endCol = originCol + viewCols, endRow = originRow + viewRows;
		// A move of two or more tiles redraws every cell and resets the ring offsets, which also
		// covers the first call after setRegion.
		if (Math.abs(deltaCol) >= 2 || Math.abs(deltaRow) >= 2)
		{
			offsetX = 0;
			offsetY = 0;
			for (int x = originCol; x < endCol; x++)
				for (int y = originRow; y < endRow; y++)
					drawTile(x, y);
			return true;
		}
		// A one-tile move only rotates the ring, so the cell that held the row or column just left
		// now receives the one just entered.
		int tmpX = offsetX + deltaCol;
		offsetX = wrap(tmpX, viewCols);
		int tmpY = offsetY + deltaRow;
		offsetY = wrap(tmpY, viewRows);
		if (deltaRow > 0)
			for (int x = originCol; x < endCol; x++)
				drawTile(x, endRow - 1);
		if (deltaRow < 0)
			for (int x = originCol; x < endCol; x++)
				drawTile(x, originRow);
		if (deltaCol > 0)
			for (int y = originRow; y < endRow; y++)
				drawTile(endCol - 1, y);
		if (deltaCol < 0)
			for (int y = originRow; y < endRow; y++)
				drawTile(originCol, y);
		return true;
	}
	
	public final void paint(int axisA, int axisB)
	{
		if (drift != 0)
			axisA = 0;
		axisA += scrollOffset;
		axisA %= wrapWidth;
		screenOffset = axisA;
		if (cached)
		{
			// Sub-tile pixel offset of the view inside the origin tile; the first piece spans from
			// the ring offset to the buffer's right or bottom edge and the rest wraps to its left
			// or top. E.g. 16 columns, offsetX 10, pixelX 5 give a first width of 12 * 6 - 5 = 67.
			int pixelX = axisA - 12 * originCol;
			int pixelY = axisB - 12 * originRow;
			int firstWidth = Math.min(viewWidth, 12 * (viewCols - offsetX) - pixelX);
			int firstHeight = Math.min(viewHeight, 12 * (viewRows - offsetY) - pixelY);
			int restWidth = viewWidth - firstWidth;
			int restHeight = viewHeight - firstHeight;
			int clipY = 0;
			if (firstWidth > 0 && firstHeight > 0)
			{
				GMIDlet.graphics.setClip(0, 0, firstWidth, firstHeight);
				GMIDlet.graphics.drawImage(this.buffer, -(12 * offsetX + pixelX), -(12 * offsetY + pixelY), 20);
			}
			if (firstWidth > 0 && restHeight > 0)
			{
				GMIDlet.graphics.setClip(0, firstHeight, firstWidth, restHeight);
				GMIDlet.graphics.drawImage(this.buffer, -(12 * offsetX + pixelX), firstHeight, 20);
			}
			if (restWidth > 0 && restHeight > 0)
			{
				GMIDlet.graphics.setClip(firstWidth, firstHeight, restWidth, restHeight);
				GMIDlet.graphics.drawImage(this.buffer, firstWidth, firstHeight, 20);
			}
			// the ring buffer wraps horizontally, so the remainder is drawn from its left edge
			if (restWidth > 0 && firstHeight > 0)
			{
				GMIDlet.graphics.setClip(firstWidth, clipY, restWidth, firstHeight);
				GMIDlet.graphics.drawImage(this.buffer, firstWidth, -(12 * offsetY + pixelY), 20);
				return;
			}
		}
		else
		{
			originCol = axisA / 12;
			originRow = axisB / 12;
			if (originCol < minCol)
				originCol = minCol;
			if (originRow < minRow)
				originRow = minRow;
			if (originCol > maxCol)
				originCol = maxCol;
			if (originRow > maxRow)
				originRow = maxRow;
			int endCol = originCol + viewCols, endRow = originRow + viewRows;
			// Tiles are drawn straight to the screen, so the ring offsets stay at zero and blank
			// cells are skipped.
			target = GMIDlet.graphics;
			offsetX = 0;
			offsetY = 0;
			int pixelX = axisA - 12 * originCol;
			int pixelY = axisB - 12 * originRow;
			GMIDlet.graphics.translate(-pixelX, -pixelY);
			for (int col = originCol; col < endCol; col++)
				for (int row = originRow; row < endRow; row++)
					drawTile(col, row);
			GMIDlet.graphics.translate(pixelX, pixelY);
		}
	}
	
	private void drawTile(int col, int row)
	{
		// Cells repeat in both directions, and the buffer position is the tile's distance from the
		// origin plus the ring offset, wrapped to the buffer size.
		int value = Sprite.unsignedByte(cells[wrap(col, mapCols) + wrap(row, mapRows) * mapCols]);
		if (cached || value != 0)
		{
			int tmpCol = col - originCol;
			int offsetCol = tmpCol + offsetX;
			int wrappedCol = wrap(offsetCol, viewCols);
			int screenX = 12 * wrappedCol;
			int tmpRow = row - originRow;
			int offsetRow = tmpRow + offsetY;
			int wrappedRow = wrap(offsetRow, viewRows);
			int screenY = 12 * wrappedRow;
			// 0 is the blank tile, values above 2 are remapped through extraFrames
			int frame = value - 1;
			if (value == 0)
				frame = blankTile;
			else if (value > 2)
				frame = extraFrames[value - 3] + 2;
			target.setClip(screenX, screenY, 12, 12);
			// Shifts the sheet so the frame's cell falls on the clipped target cell; with 5 tiles
			// per row, frame 7 comes from column 2, row 1.
			int tilesPerImageRow = (12 * tilesPerRow);
			int framesIntoImage = (frame * 12);
			target.drawImage(tileSheet, screenX - (framesIntoImage % tilesPerImageRow), screenY - (frame / tilesPerRow) * 12, 20);
		}
	}
	
	/**
	 * Reads a short column count, a short row count and one byte per cell, then a pair count and a
	 * table size, each pair being a frame number and the cell value (3 or more) it maps to. A
	 * default byte then fills frameTableA except its first three entries, and two counted lists of
	 * index and value bytes override entries of frameTableA and frameTableB.
	 */
	public final void load(DataInputStream in) throws IOException
	{
		mapCols = in.readShort();
		mapRows = in.readShort();
		cells = new byte[mapCols * mapRows];
		in.readFully(cells);
		int inc = Sprite.unsignedByte(in.readByte());
		int length = Sprite.unsignedByte(in.readByte()) + 1;
		// The sheet's area divided by one 12 by 12 tile.
		blankTile = tileSheet.getWidth() * tileSheet.getHeight() / 144;
		extraFrames = new int[length];
		while (inc-- > 0)
		{
			int idx = in.readShort();
			idx -= 3;
			int off = Sprite.unsignedByte(in.readByte()) - 3;
			extraFrames[off] = idx;
		}
		byte editor = in.readByte();
		frameTableA = new byte[length + 3];
		frameTableB = new byte[length + 3];
		for (int f = frameTableA.length - 1; f >= 0; f--)
			frameTableA[f] = editor;
		frameTableA[0] = 0;
		frameTableA[1] = 0;
		frameTableA[2] = 0;
		int cIdx = in.readShort();
		while (cIdx-- > 0)
			frameTableA[Sprite.unsignedByte(in.readByte())] = in.readByte();
		cIdx = in.readShort();
		while (cIdx-- > 0)
			frameTableB[Sprite.unsignedByte(in.readByte())] = in.readByte();
	}
	
	/**
	 * Region bounds count whole map repeats, so left 0 and right 1 with 40 map columns allow
	 * origin columns 0 to 24 for a 16-column view; the view is clamped to the region's size.
	 */
	public final void setRegion(int left, int top, int right, int bottom)
	{
		int screenCols = (right - left) * this.mapCols;
		int screenRows = (bottom - top) * this.mapRows;
		int mapPixelSize = 12;
		this.wrapWidth = this.mapCols * mapPixelSize;
		this.viewCols = (this.viewWidth + (12 / 2) + 1) / 12 + 1;
		this.viewRows = (this.viewHeight + (12 / 2) + 1) / 12 + 1;
		if (this.viewCols > screenCols)
			this.viewCols = screenCols;
		if (this.viewRows > screenRows)
			this.viewRows = screenRows;
		this.minCol = left * this.mapCols;
		this.minRow = top * this.mapRows;
		this.maxCol = right * this.mapCols - this.viewCols;
		this.maxRow = bottom * this.mapRows - this.viewRows;
		// far-off origin so the next scroll update redraws the whole buffer
		this.originCol = -1073741824;
	}
}
