/*
 * Holds the MIDlet lifecycle plus the static helpers for images, text, tones and vibration that
 * the rest of the game calls. startApp builds the fonts and the canvas once, starts the canvas on
 * its own thread and shows it; pauseApp hands off to the canvas's hideNotify. The helpers address
 * images by slot and fonts by index, and they draw into whatever Graphics the canvas last stored
 * in graphics.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet
{
	public static Graphics graphics;
	public static int[] keyCodes;
	public static Image[] resources = new Image[24];
	private static Display display;
	private static Font[] fonts;
	/**
	 * One colour per font index, so the font argument of drawText also picks the colour.
	 */
	private static final int[] colors = { 0xFFFFFF, 0x808080, 0xFF5900, 0xFFFFFF };
	private RandomUtil canvas;
	
	public final void startApp()
	{
		// startApp runs again after every resume, so the canvas and its thread are made only on
		// the first call.
		if (canvas == null)
		{
			display = Display.getDisplay(this);
			fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
			canvas = new RandomUtil();
			new Thread(canvas).start();
		}
		display.setCurrent(canvas);
	}
	
	public final void pauseApp()
	{
		canvas.hideNotify();
	}
	
	public final void destroyApp(boolean unconditional)
	{
	}
	
	public static final void loadImage(DataInputStream in, int slot) throws IOException
	{
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		resources[slot] = Image.createImage(data, 0, data.length);
	}
	
	public static final void drawImage(int slot, int x, int y, int anchor)
	{
		graphics.drawImage(resources[slot], x, y, anchor);
	}
	
	public static final int imageWidth(int slot)
	{
		return resources[slot].getWidth();
	}
	
	public static final int imageHeight(int slot)
	{
		return resources[slot].getHeight();
	}
	
	public static final void drawImageCell(int slot, int x, int y, int cols, int rows, int col, int row)
	{
		// Splits the sheet into an even grid: a 160-wide sheet with 10 columns gives 16-pixel
		// cells, and col 3 starts at x 48.
		int width = imageWidth(slot) / cols;
		int height = imageHeight(slot) / rows;
		drawRegion(slot, x, y, col * width, row * height, width, height, 0);
	}
	
	public static final void drawRegion(int slot, int x, int y, int srcX, int srcY, int width, int height, int transform)
	{
		graphics.drawRegion(resources[slot], srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}
	
	public static final int stringWidth(int font, String s)
	{
		return fonts[font].stringWidth(s);
	}
	
	public static final void drawText(int font, String s, int x, int y, int anchor)
	{
		graphics.setFont(fonts[font]);
		graphics.setColor(colors[font]);
		// Graphics.drawString takes no VCENTER
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Moves y up by half the line height and turns the VCENTER bit into TOP; with a
			// 14-pixel font, y rises by 7.
			y -= fontHeight(font) >> 1;
			anchor ^= Graphics.VCENTER | Graphics.TOP;
		}
		graphics.drawString(s, x, y, anchor);
	}
	
	public static final void playSound(int n)
	{
		try
		{
			// Plays MIDI note 60 plus two per step, for 80 ms at volume 60, so n 3 plays note 66.
			// Any failure is ignored and no tone plays.
			Manager.playTone(60 + 2 * n, 80, 60);
		}
		catch (Exception e)
		{
		}
	}
	
	public static final void vibrate(int ms)
	{
		display.vibrate(ms);
	}
	
	public static final void flushFrame()
	{
		// serviceRepaints blocks until the queued paint has run, so the calling thread cannot
		// start the next frame before this one is on screen.
		Menu.display.repaint();
		Menu.display.serviceRepaints();
	}
}
