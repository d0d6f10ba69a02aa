/*
 * Holds one menu entry whose text is a fixed string, the array entry picked by selected, or a
 * string-bank entry. Kinds 0, 8 and 9 take focus unless disabled, and an item with an id takes two
 * lines, as the continue item does with its two-line save summary.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	public int kind;
	public Object value;
	public int[] indices;
	public int id = -1;
	public int selected;
	public boolean disabled;
	public int spacing = 2;
	public int style = 1;
	public Menu menu;
	
	public MenuItem(int kind, int[] indices, Object value)
	{
		this.kind = kind;
		this.indices = indices;
		this.value = value;
	}
	
	public MenuItem(int kind, int textId, Object value)
	{
		this(kind, new int[] { textId }, value);
	}
	
	public final boolean isSelectable()
	{
		return (kind == 0 || kind == 8 || kind == 9) && !disabled;
	}
	
	public final int height()
	{
		return GMIDlet.fontHeight(3) * (id != -1 ? 2 : 1);
	}
	
	public final void draw(Graphics g, int anchor)
	{
		// Style 2 draws in font 2, a disabled item in font 1, and every other item in font 3.
		int font = style == 2 ? 2 : disabled ? 1 : 3;
		// an item with an id shows two entries of its value
		for (int line = 0; line < (id != -1 ? 2 : 1); line++)
			GMIDlet.drawText(font, value instanceof String ? (String) value : value instanceof Object[] ? (String) ((Object[]) value)[selected + line] : RandomUtil.strings[indices[selected]], 0, spacing + line * GMIDlet.fontHeight(3), anchor);
	}
}
