/*
 * Animates sprites built from the data. Templates are loaded once with load, and each live sprite
 * copies a template and shares its frame and animation tables. nextFrame advances one tick through
 * the current animation and moves x by each frame's move, mirrored when direction is 3. Hit boxes
 * come from the current frame relative to x and y, and draw cuts the frame's cell from a strip
 * image anchored at the bottom centre.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Sprite
{
	public static Sprite[] templates;
	public int animation;
	public int x;
	public int y;
	public int baseX;
	public int direction;
	public Fighter opponent;
	public boolean visible;
	public boolean enabled;
	// per frame: image cell, hit width, hit height, move, hit x, hit y, ticks
	public int[][] frames;
	public int frameIndex;
	public int frameStep;
	public int frameTime;
	public boolean hasHitBox;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public boolean hitHandled;
	public int damage;
	public boolean lightAttack;
	public int variant;
	public int[] renderFlags;
	public short spawnX;
	public int looping;
	public int animSpeed;
	public int minX;
	public int maxX;
	public int layer;
	public short palette;
	public Sprite owner;
	public Sprite attached;
	private int[][] animations;
	private boolean loop;
	private int image;
	private int width;
	private int height;
	private short spawnY;
	
	public Sprite()
	{
	}
	
	public Sprite(Sprite template)
	{
		// The arrays are shared by reference, so a change to one frame table shows in every sprite
		// made from that template.
		frames = template.frames;
		animations = template.animations;
		image = template.image;
		width = template.width;
		height = template.height;
		spawnX = template.spawnX;
		spawnY = template.spawnY;
		layer = template.layer;
		looping = template.looping;
		animSpeed = template.animSpeed;
		minX = template.minX;
		maxX = template.maxX;
	}
	
	public void load(DataInputStream in) throws IOException
	{
		image = in.readByte();
		width = in.readShort();
		height = in.readShort();
		spawnX = in.readShort();
		spawnY = in.readShort();
		layer = in.readByte();
		looping = in.readByte();
		animSpeed = in.readByte();
		minX = in.readShort();
		maxX = in.readShort();
		// Read order matches MakeData.sprite: seven shorts per frame, then each animation as a
		// byte count followed by byte frame indices.
		frames = new int[in.readShort()][7];
		for (int f = 0; f < frames.length; f++)
			for (int v = 0; v < 7; v++)
				frames[f][v] = in.readShort();
		animations = new int[in.readShort()][];
		for (int a = 0; a < animations.length; a++)
		{
			animations[a] = new int[in.readByte()];
			for (int step = 0; step < animations[a].length; step++)
				animations[a][step] = in.readByte();
		}
	}
	
	public final void setup()
	{
		visible = true;
	}
	
	public final void init()
	{
		animation = -1;
		frameIndex = 0;
		hasHitBox = false;
	}
	
	public final void prepare()
	{
		x = baseX = spawnX;
		y = spawnY;
	}
	
	public final void resetState()
	{
		prepare();
		init();
	}
	
	public final void release()
	{
		visible = false;
		opponent = null;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final void setAnimation(int anim, boolean loop)
	{
		animation = anim;
		this.loop = loop;
		frameStep = 0;
		frameTime = 0;
	}
	
	public final void nextFrame()
	{
		// baseX keeps the position from before this tick's movement.
		baseX = x;
		if (looping != 0)
			x += animSpeed;
		// A new animation has frameTime 0, so it steps at once. Walk frame 1 moves 3 for one tick,
		// so its three-step animation adds 9 to x, or subtracts 9 when facing direction 3.
		if (animation < 0 || --frameTime > 0)
			return;
		if (frameStep == animations[animation].length)
		{
			// Past its last step, a non-looping animation ends with animation -1 and a looping one
			// restarts at step 0.
			if (!loop)
			{
				animation = -1;
				return;
			}
			frameStep = 0;
		}
		frameIndex = animations[animation][frameStep++];
		frameTime = frames[frameIndex][6];
		x += direction == 3 ? -frames[frameIndex][3] : frames[frameIndex][3];
	}
	
	public final int boxLeft()
	{
		// Direction 3 mirrors the box around x. Frame 4, with hit x 8 and width 22, spans 8 to 30
		// facing right and -30 to -8 mirrored.
		return direction == 3 ? -frames[frameIndex][4] - frames[frameIndex][1] : frames[frameIndex][4];
	}
	
	public final int boxTop()
	{
		return frames[frameIndex][5];
	}
	
	public final int boxRight()
	{
		return direction == 3 ? -frames[frameIndex][4] : frames[frameIndex][4] + frames[frameIndex][1];
	}
	
	public final int boxBottom()
	{
		return frames[frameIndex][5] + frames[frameIndex][2];
	}
	
	public final boolean intersects(int left, int top, int right, int bottom)
	{
		// The body is width wide, centred on x, and height tall above y. The strict tests mean
		// touching edges do not count as overlap.
		return left < x + (width >> 1) && right > x - (width >> 1) && top < y && bottom > y - height;
	}
	
	public boolean draw(int x, int y)
	{
		if (!visible)
			return false;
		// Transform 2 is the MIDP mirror transform, applied when facing 3.
		GMIDlet.drawRegion(image, this.x + x - (width >> 1), this.y + y - height, frames[frameIndex][0] * width, 0, width, height, direction == 3 ? 2 : 0);
		return true;
	}
	
	public static final int unsignedByte(byte value)
	{
		// Returns the byte as 0 to 255, so -1 gives 255.
		return value & 0xFF;
	}
}
