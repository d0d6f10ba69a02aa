/*
 * Checks TileMap scrolling against a map built in memory. setUp starts the shared game, draws a
 * sheet of two tiles, one red and one blue, and writes a map two cells wide and ten high whose
 * rows take the tiles in turn. It then loads that map and creates its buffer. Each test sets a
 * region, calls updateScroll, and checks either the painted pixels or the boolean that
 * updateScroll returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest
{
	static final int[] COLORS = { 0xFF0000, 0x0000FF };
	TileMap map;
	
	// a map two tiles wide and ten high, its rows red and blue in turn, in a view one tile wide and four high
	@Before
	public void setUp() throws Exception
	{
		Phone.start().serviceRepaints();
		TileMap.tileSheet = Image.createImage(24, 12);
		TileMap.tilesPerRow = 2;
		Graphics g = TileMap.tileSheet.getGraphics();
		for (int tile = 0; tile < 2; tile++)
		{
			g.setColor(COLORS[tile]);
			g.fillRect(12 * tile, 0, 12, 12);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeShort(10);
		for (int cell = 0; cell < 20; cell++)
			out.writeByte(1 + (cell >> 1 & 1));
		out.write(new byte[7]);
		map = new TileMap(12, 48, (short) 0, true, false, (byte) 0);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		map.createBuffer(12, 48);
	}
	
	@Test
	public void scrollingDownDrawsEveryRowOfTheView()
	{
		map.setRegion(0, 0, 1, 1);
		// Scrolls in 12-pixel steps, one tile at a time, so that each newly exposed row is drawn
		// into the buffer.
		for (int y = 0; y <= 24; y += 12)
			map.updateScroll(0, y);
		Image view = Image.createImage(12, 48);
		GMIDlet.graphics = view.getGraphics();
		map.paint(0, 24);
		int[] pixels = new int[12 * 48];
		view.getRGB(pixels, 0, 12, 0, 0, 12, 48);
		for (int row = 0; row < 4; row++)
			assertEquals("row " + row, COLORS[row & 1], pixels[12 * (12 * row + 6)] & 0xFFFFFF);
	}
	
	@Test
	public void aRegionBelowTheFirstStopsAtItsTopRow()
	{
		map.setRegion(0, 1, 1, 2);
		assertTrue(map.updateScroll(0, 120));
		// updateScroll answers true at y 120 and false at 108, one tile higher.
		assertFalse(map.updateScroll(0, 108));
	}
}
