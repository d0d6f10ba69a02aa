/*
 * Writes the game's binary resources into the directory named by the first argument, or the
 * current directory if none is given. It first writes data, which the canvas constructor reads.
 * Then, for each of two fighters, it writes a fighter file p0 or p1, an image file t0 or t1, and a
 * stage file named 0 or 1. Each write order has to match the reader it feeds: sprite mirrors
 * Sprite.load field for field, and image writes the int length that GMIDlet.loadImage reads first.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Writes the game's binary data beside this file: java MakeData.java src/main/resources
// Art is a flat placeholder: each image cell is one plain colour.
public final class MakeData
{
	static final int[][] FIGHTER_FRAMES = {
		// image cell, hit width, hit height, move, hit x, hit y, ticks
		{0, 0, 0, 0, 0, 0, 2}, {0, 0, 0, 3, 0, 0, 1}, {0, 0, 0, -3, 0, 0, 1}, {0, 18, 10, 0, 8, -30, 2},
		{0, 22, 12, 2, 8, -36, 2}, {0, 16, 8, 0, 8, -40, 2}, {0, 20, 10, 2, 8, -40, 2}, {0, 0, 0, -2, 0, 0, 2},
		{0, 0, 0, -3, 0, 0, 3}, {0, 0, 0, 0, 0, 0, 4}, {0, 0, 0, 0, 0, 0, 4}, {0, 0, 0, 0, 0, 0, 3},
		{0, 18, 12, 0, 8, -50, 2}, {0, 16, 8, 0, 8, -12, 2}, {0, 40, 16, 2, 8, -38, 2}, {0, 0, 0, 0, 0, 0, 2}};
	// the 17 moves of Fighter.moveFlags
	static final int[][] FIGHTER_ANIMS = {
		{0, 0}, {1, 1, 1}, {2, 2, 2}, {15, 3, 15}, {15, 4, 4, 15}, {15, 5, 15}, {15, 6, 6, 15}, {7, 7}, {7},
		{8, 9, 9, 9, 9, 9}, {8, 8, 9}, {10, 10, 10}, {11, 11}, {15, 12, 15}, {13, 13}, {15, 15, 14, 14, 15}, {15, 15, 14, 14, 15}};
	/**
	 * Damage for each of the 17 moves, one row per fighter, written into that fighter's p file.
	 * Fighter 0's move 4 does 14, which FighterTest expects.
	 */
	static final int[][] DAMAGE = {
		{0, 0, 0, 8, 14, 6, 12, 0, 0, 0, 0, 0, 0, 10, 4, 20, 20},
		{0, 0, 0, 9, 12, 7, 13, 0, 0, 0, 0, 0, 0, 9, 5, 22, 18}};
	static final String[] NAMES = {"Kenji", "Mara"};
	static final int[] COLORS = {0xC03030, 0x3050C0};

	public static void main(String[] args) throws IOException
	{
		String dir = args.length > 0 ? args[0] : ".";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Fourteen image records follow, one for each image call below.
		out.writeByte(14);
		image(out, 5, 8, 16, 0xC0C0C0);
		image(out, 8, 176, 10, 0x303030);
		image(out, 11, 9, 18, 0x606060, 0xFFD000);
		image(out, 12, 31, 28, COLORS);
		image(out, 13, 24, 16, 0x404040);
		image(out, 14, 50, 9, 0xFFFFFF);
		image(out, 15, 38, 19, COLORS);
		image(out, 16, 160, 16, 0xB0B0B0);
		image(out, 18, 32, 48, COLORS[0]);
		image(out, 19, 32, 48, COLORS[1]);
		image(out, 20, 24, 12, 0xFFFF00, 0xFF8000);
		image(out, 21, 12, 12, 0x00FFFF);
		image(out, 22, 60, 20, 0xFF0000);
		image(out, 23, 8, 8, 0xFF5900);
		// Five templates, in the order of RandomUtil's indices: 0 key icons, 1 hitSparkTemplate, 2
		// blockSparkTemplate, 3 koEffectTemplate and 4 the menu cursor.
		out.writeByte(5);
		int[][] keyFrames = new int[10][];
		int[][] keyAnims = new int[10][];
		// Ten one-frame animations, one per cell of slot 16, which is 160 wide and cut into
		// 16-pixel cells.
		for (int key = 0; key < 10; key++)
		{
			keyFrames[key] = new int[] {key, 0, 0, 0, 0, 0, 3};
			keyAnims[key] = new int[] {key};
		}
		sprite(out, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, keyFrames, keyAnims);
		sprite(out, 20, 12, 12, 0, 0, 0, 0, 0, 0, 0, new int[][] {{0, 0, 0, 0, 0, 0, 2}, {1, 0, 0, 0, 0, 0, 2}}, new int[][] {{0, 0}, {1, 1, 1}});
		sprite(out, 21, 12, 12, 0, 0, 0, 0, 0, 0, 0, new int[][] {{0, 0, 0, 0, 0, 0, 2}}, new int[][] {{0, 0}});
		sprite(out, 22, 60, 20, 0, 0, 0, 0, 0, 0, 0, new int[][] {{0, 0, 0, 0, 0, 0, 3}}, new int[][] {{0, 0, 0, 0, 0, 0}});
		sprite(out, 23, 8, 8, 0, 0, 0, 0, 0, 0, 0, new int[][] {{0, 0, 0, 0, 0, 0, 3}}, new int[][] {{0, 0}});
		// fighters, stages, then the CPU: low and mid attack chance, reach base, spread, bonus, special damage, weights
		out.write(new byte[] {2, 2, 60, 25, 40, 15, 20, 25, 10, 5, 0});
		save(dir + "/data", bytes);
		for (int n = 0; n < 2; n++)
		{
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			// 17 matches the damage bytes that follow and the moveDamage length that DataTest
			// checks.
			out.writeShort(17);
			for (int move = 0; move < 17; move++)
				out.writeByte(DAMAGE[n][move]);
			out.writeUTF(NAMES[n]);
			out.writeShort(2);
			out.writeByte(1);
			out.writeByte(1);
			out.writeShort(0);
			// The fighter strip uses 32x48 cells and spawns at y 150, with the tables above
			// supplying its frames and 17 animations.
			sprite(out, 18 + n, 32, 48, 0, 150, 0, 0, 0, 0, 0, FIGHTER_FRAMES, FIGHTER_ANIMS);
			save(dir + "/p" + n, bytes);

			bytes = new ByteArrayOutputStream();
			// Slot -1 writes no slot byte, so a t file holds only the length and the image data.
			image(new DataOutputStream(bytes), -1, 24, 12, n == 0 ? 0x70A0E0 : 0x402060, n == 0 ? 0x308030 : 0x806040);
			save(dir + "/t" + n, bytes);

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeShort(n);
			out.writeShort(0);
			out.writeShort(2);
			// a parallax background, on stage 1 drifting by itself over two regions
			layer(out, 0, false, 20, 24, 13);
			out.writeShort(n == 0 ? 0 : 2);
			if (n == 1)
				out.write(new byte[] {0, 2, 1, 1});
			// the foreground floor, drawn over the fighters; its width is the stage's
			layer(out, 150, true, 10, 32, 2);
			out.writeShort(0);
			out.writeShort(1);
			// A looping sprite moving 1 per tick from a spawn at 60, 40, with minX -12 and maxX
			// 300.
			sprite(out, 17, 12, 12, 60, 40, 0, 1, 1, -12, 300, new int[][] {{1, 0, 0, 0, 0, 0, 4}}, new int[][] {{0}});
			save(dir + "/" + n, bytes);
		}
	}

	static void layer(DataOutputStream out, int y, boolean foreground, int parallax, int cols, int rows) throws IOException
	{
		out.writeShort(y);
		out.writeBoolean(false);
		out.writeBoolean(foreground);
		out.writeByte(parallax);
		out.writeShort(0);
		out.writeShort(cols);
		out.writeShort(rows);
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				out.writeByte(foreground || row >= rows - 2 - (col % 6) / 3 ? 2 : 1);
		out.write(new byte[] {0, 0, 0, 0, 0, 0, 0});
	}

	static void sprite(DataOutputStream out, int image, int width, int height, int spawnX, int spawnY, int layer, int looping, int speed,
		int minX, int maxX, int[][] frames, int[][] anims) throws IOException
	{
		out.writeByte(image);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(spawnX);
		out.writeShort(spawnY);
		out.writeByte(layer);
		out.writeByte(looping);
		out.writeByte(speed);
		out.writeShort(minX);
		out.writeShort(maxX);
		out.writeShort(frames.length);
		for (int[] frame : frames)
			for (int value : frame)
				out.writeShort(value);
		out.writeShort(anims.length);
		for (int[] anim : anims)
		{
			out.writeByte(anim.length);
			for (int step : anim)
				out.writeByte(step);
		}
	}

	// one flat colour a cell, side by side where the width divides evenly, else one above the other
	static void image(DataOutputStream out, int slot, int width, int height, int... colors) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, colors[width % colors.length == 0 ? x * colors.length / width : y * colors.length / height]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		if (slot >= 0)
			out.writeByte(slot);
		out.writeInt(png.size());
		png.writeTo(out);
	}

	static void save(String name, ByteArrayOutputStream bytes) throws IOException
	{
		// try-with-resources closes the file even when the write fails.
		try (FileOutputStream file = new FileOutputStream(name))
		{
			bytes.writeTo(file);
		}
	}
}
