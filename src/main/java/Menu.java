/*
 * Keeps a vertical list of menu items, a focused index and a window of the items that fit on
 * screen, and draws them under an optional header image and title with soft-key labels and scroll
 * arrows. Text given to the add methods is split on newlines and word-wrapped into non-selectable
 * rows. handleKey moves the focus, cycles option values or picks an action, then either tells the
 * listener or, for kind 3 items, switches the display to the Menu held in that item's value. While
 * animating is set, paint starts a shared thread that repaints every 100 ms until a later paint
 * clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu implements Runnable
{
	/**
	 * Shared by every Menu; run keeps looping only while this is non-null, so setting it to null
	 * stops the repaint loop.
	 */
	public static Thread repaintThread;
	public RandomUtil listener;
	public static RandomUtil display;
	public static Sprite cursor;
	/**
	 * When set, handleKey ignores up/down and the keypad 5 fallback to parent, and the back key
	 * does nothing.
	 */
	public boolean readOnly;
	/**
	 * Action for the left soft key; its label comes from labelOf when the focused item supplies
	 * none.
	 */
	public MenuItem parent;
	/**
	 * Action for the right soft key, used only while the focused item is not disabled.
	 */
	public MenuItem backItem;
	private String leftLabel;
	private String rightLabel;
	public int anchor;
	public int centerX;
	public int originY;
	public Vector items;
	public MenuItem focusedItem;
	public int focusIndex;
	/**
	 * First item index drawn; together with visibleCount it forms the scroll window.
	 */
	private int firstVisible;
	/**
	 * Number of items from firstVisible that fit; -1 until computeVisible has run.
	 */
	private int visibleCount;
	public int width;
	public int height;
	/**
	 * When positive, replaces height - originY as the space available to items.
	 */
	public int fixedHeight;
	public boolean animating;
	public int headerIcon;
	public int title;
	/**
	 * Bit 0x200 stops focus wrapping, 0x100 hides the cursor, 0x40 draws the cursor left of the
	 * items.
	 */
	public int flags;
	public boolean showPrev;
	public boolean showNext;
	
	
	
	public final void appendItem(MenuItem mi)
	{
		items.addElement(mi);
		mi.menu = this;
	}
	
	/**
	 * Kind 2 with a non-null value is text: a String becomes one kind-1 row per wrapped line, at
	 * most width - 4 pixels in font 3, with zero spacing, an empty String gives one blank row, a
	 * String[] is added element by element, and null is returned; any other call creates, links
	 * and returns one item.
	 */
	public final MenuItem addItem(int kind, Object value)
	{
		MenuItem mi;
		if (kind == 2 && value != null)
		{
			if (value instanceof String)
			{
				String lbl = (String) value;
				if (lbl.length() == 0)
				{
					mi = new MenuItem(1, null, " ");
					mi.spacing = 0;
					items.addElement(mi);
				}
				else
				{
					int lineStart = 0;
					int lineEnd;
					// Each pass takes the text up to the next newline (or the end) and wraps it on
					// its own.
					if ((lineEnd = lbl.indexOf("\n")) < 0)
						lineEnd = lbl.length();
					while (lineStart < lineEnd)
					{
						String[] lines = wrapText(lbl.substring(lineStart, lineEnd), width - 4, 3);
						for (int line = 0; line < lines.length; line++)
						{
							mi = new MenuItem(1, null, lines[line]);
							mi.spacing = 0;
							items.addElement(mi);
						}
						lineStart = lineEnd + 1;
						if ((lineEnd = lbl.indexOf("\n", lineStart)) < 0)
							lineEnd = lbl.length();
					}
				}
			}
			else
			{
				for (int entry = 0; entry < ((String[]) value).length; entry++)
					addItem(2, ((String[]) value)[entry]);
			}
			return null;
		}
		mi = new MenuItem(kind, null, value);
		items.addElement(mi);
		mi.menu = this;
		return mi;
	}
	
	/**
	 * Same text handling as addItem but wrapped to the full width and with default spacing; for
	 * kind 2 the value's text comes first, then the string table entry textId if textId is not
	 * negative, and "Error!" when there is neither.
	 */
	public final MenuItem addItemWithId(int kind, int textId, Object value)
	{
		if (kind == 2)
		{
			if (value != null)
			{
				if (value instanceof String)
				{
					String text = (String) value;
					int lineStart = 0;
					int lineEnd;
					if ((lineEnd = text.indexOf("\n")) < 0)
						lineEnd = text.length();
					while (lineStart < lineEnd)
					{
						String[] lines = wrapText(text.substring(lineStart, lineEnd), width, 3);
						for (int line = 0; line < lines.length; line++)
							items.addElement(new MenuItem(1, null, lines[line]));
						lineStart = lineEnd + 1;
						if ((lineEnd = text.indexOf("\n", lineStart)) < 0)
							lineEnd = text.length();
					}
				}
				else
				{
					for (int entry = 0; entry < ((String[]) value).length; entry++)
						addItemWithId(2, -1, ((String[]) value)[entry]);
				}
			}
			if (textId >= 0)
			{
				String text = RandomUtil.strings[textId];
				int lineStart = 0;
				int lineEnd;
				if ((lineEnd = text.indexOf("\n")) < 0)
					lineEnd = text.length();
				while (lineStart < lineEnd)
				{
					String[] lines = wrapText(text.substring(lineStart, lineEnd), width, 3);
					for (int line = 0; line < lines.length; line++)
						items.addElement(new MenuItem(1, null, lines[line]));
					lineStart = lineEnd + 1;
					if ((lineEnd = text.indexOf("\n", lineStart)) < 0)
						lineEnd = text.length();
				}
			}
			else if (value == null)
			{
				addItemWithId(2, -1, "Error!");
			}
			return null;
		}
		MenuItem created;
		if (textId != -1)
			created = new MenuItem(kind, textId, value);
		else
			created = new MenuItem(kind, null, value);
		items.addElement(created);
		created.menu = this;
		return created;
	}
	
	/**
	 * Scrolls to the top and focuses the first selectable item inside the visible window, or the
	 * last visible item if none is selectable; with no items focusIndex ends at -1 and focusedItem
	 * is left as it was.
	 */
	public final void resetFocus()
	{
		firstVisible = 0;
		focusIndex = -1;
		computeVisible();
		int limit = Math.min(visibleCount, items.size());
		while (++focusIndex < limit && !((MenuItem) items.elementAt(focusIndex)).isSelectable());
		if (focusIndex == limit)
			focusIndex = limit - 1;
		if (focusIndex >= 0)
			focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateLabels();
	}
	
	/**
	 * Counts how many items from firstVisible fit, leaving room for a font-2 line plus 4 pixels;
	 * e.g. 100 pixels available and a 12-pixel font give a limit of 84, so items of 20 pixels each
	 * (spacing plus height) fit four at a time.
	 */
	private void computeVisible()
	{
		int usedHeight = 0;
		int itemIndex = firstVisible;
		int totalItems = items.size();
		int available = height - originY;
		if (fixedHeight > 0)
			available = fixedHeight;
		int limit = available - (GMIDlet.fontHeight(2) - -4);
		for (; itemIndex < totalItems; ++itemIndex)
		{
			MenuItem mi = (MenuItem) items.elementAt(itemIndex);
			usedHeight += (mi.spacing + mi.height());
			if (usedHeight > limit)
				break;
		}
		visibleCount = itemIndex - firstVisible;
	}
	
	/**
	 * Up moves towards firstVisible - 1 and down towards firstVisible + visibleCount, one step
	 * past the window, scrolling it by one item when the focus leaves it. When the focus already
	 * sits on that end and wrapping is allowed, it jumps to the other end of the whole list and
	 * returns without updating labels or playing a sound.
	 */
	private void moveFocus(boolean goUp)
	{
		if (items.isEmpty())
			return;
		MenuItem previousFocused = focusedItem;
		if (goUp)
		{
			int topFirst = Math.max(0, firstVisible - 1);
			// flag 0x200 disables wrapping around the list ends
			if (focusIndex == topFirst && (flags & 0x200) == 0)
			{
				focusIndex = items.size() - 1;
				focusedItem = (MenuItem) items.elementAt(focusIndex);
				// Uses the current visibleCount, so the last window is sized as the old one before
				// computeVisible recounts it.
				firstVisible = items.size() - visibleCount;
				computeVisible();
				return;
			}
			while (focusIndex > topFirst)
			{
				--focusIndex;
				MenuItem scanItem;
				if ((scanItem = (MenuItem) items.elementAt(focusIndex)).isSelectable())
					break;
				// When the item just left is selectable and the new one is not, the step is
				// undone, so upward moves do not land on a non-selectable row.
				if (((MenuItem) items.elementAt(focusIndex + 1)).isSelectable())
				{
					++focusIndex;
					break;
				}
			}
			if (focusIndex < firstVisible)
			{
				--firstVisible;
				computeVisible();
			}
		}
		else
		{
			int bottomLast = Math.min(items.size() - 1, firstVisible + visibleCount);
			if (focusIndex == bottomLast && (flags & 0x200) == 0)
			{
				focusIndex = 0;
				focusedItem = (MenuItem) items.elementAt(focusIndex);
				firstVisible = 0;
				computeVisible();
				return;
			}
			while (focusIndex < bottomLast)
			{
				++focusIndex;
				MenuItem candidate;
				if ((candidate = (MenuItem) items.elementAt(focusIndex)).isSelectable())
					break;
			}
			if (focusIndex >= firstVisible + visibleCount)
			{
				++firstVisible;
				computeVisible();
			}
		}
		focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateLabels();
		// The move sound plays only when focus passes between two different selectable items.
		if (previousFocused != null && previousFocused.isSelectable() && focusedItem != previousFocused && focusedItem.isSelectable())
			GMIDlet.playSound(2);
	}
	
	/**
	 * Kind 0 items show string 16 when they carry an id or have no String, MenuItem or index list
	 * as value, otherwise string 15; kind 8 always shows string 15.
	 */
	public final void updateLabels()
	{
		leftLabel = rightLabel = null;
		if (focusedItem != null)
			if (focusedItem.kind == 0)
			{
				if ((!(focusedItem.value instanceof String) && !(focusedItem.value instanceof MenuItem) && focusedItem.indices == null) || focusedItem.id != -1)
					leftLabel = RandomUtil.strings[16];
				else
					leftLabel = RandomUtil.strings[15];
			}
			else if (focusedItem.kind == 8)
			{
				leftLabel = RandomUtil.strings[15];
			}
		if (leftLabel == null)
			leftLabel = labelOf(parent);
		if (rightLabel == null && (focusedItem == null || !focusedItem.disabled))
			rightLabel = labelOf(backItem);
	}
	
	/**
	 * Kind 0 uses its String value or else the string of its first index; kind 3 uses the first
	 * index; anything else has no label.
	 */
	private static String labelOf(MenuItem mi)
	{
		if (mi != null)
		{
			if (mi.kind == 0)
			{
				if (mi.value instanceof String)
					return (String) mi.value;
				else
					return RandomUtil.strings[mi.indices[0]];
			}
			else if (mi.kind == 3)
			{
				return RandomUtil.strings[mi.indices[0]];
			}
		}
		return null;
	}
	
	/**
	 * Down and up also answer to the keypad 8 and 2 codes. On a kind 0 or 8 item a select-type key
	 * makes it the action; on a kind 0 item with an Object[] value or more than one index,
	 * keyCodes[9] steps selected back and the other keys step it forward, wrapping at both ends.
	 * With no item action, the select keys fall back to parent and keyCodes[12] to backItem.
	 */
	public final void handleKey(int key)
	{
		MenuItem action = null;
		if ((key == GMIDlet.keyCodes[8] || key == 56) && !readOnly)
		{
			moveFocus(false);
			display.repaint();
		}
		else if ((key == GMIDlet.keyCodes[7] || key == 50) && !readOnly)
		{
			moveFocus(true);
			display.repaint();
		}
		else if (focusedItem != null && (focusedItem.kind == 0 || focusedItem.kind == 8))
		{
			if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == 53)
			{
				action = focusedItem;
				if (focusedItem.value instanceof Object[] && focusedItem.kind == 0)
				{
					if (key == GMIDlet.keyCodes[9])
					{
						if (--focusedItem.selected < 0)
							focusedItem.selected = ((Object[]) focusedItem.value).length - 1;
					}
					else if (++focusedItem.selected == ((Object[]) focusedItem.value).length)
					{
						focusedItem.selected = 0;
					}
				}
				else if (focusedItem.indices != null && focusedItem.indices.length > 1 && focusedItem.kind == 0)
				{
					if (key == GMIDlet.keyCodes[9])
					{
						if (--focusedItem.selected < 0)
							focusedItem.selected = focusedItem.indices.length - 1;
					}
					else if (++focusedItem.selected >= focusedItem.indices.length)
					{
						focusedItem.selected = 0;
					}
				}
				else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10])
				{
					// For items with nothing to cycle, the two cycling keys do nothing.
					action = null;
				}
			}
			display.repaint();
		}
		if (action == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || (!readOnly && key == 53)) && parent != null)
			action = parent;
		if (action == null && key == GMIDlet.keyCodes[12] && backItem != null && !readOnly && (focusedItem == null || !focusedItem.disabled))
			action = backItem;
		// Kind 3 is navigation: the listener is told first, then the menu in value is shown, and
		// no select sound plays.
		if (action != null && action.kind == 3)
		{
			if (listener != null)
				listener.onMenuAction(action, this);
			display.setMenu((Menu) action.value);
			action = null;
		}
		if (action != null)
		{
			if (listener != null)
				listener.onMenuAction(action, this);
			GMIDlet.playSound(3);
		}
	}
	
	/**
	 * Header and title shift the drawing origin down by the image height plus 4, the same amounts
	 * the constructor took off height.
	 */
	public final void paint(Graphics g)
	{
		if (animating)
		{
			if (repaintThread == null)
			{
				repaintThread = new Thread(this);
				repaintThread.start();
			}
		}
		else
		{
			repaintThread = null;
		}
		if (cursor != null)
			cursor.nextFrame();
		if (headerIcon >= 0)
		{
			GMIDlet.drawImage(headerIcon, width >> 1, 4, 17);
			g.translate(0, GMIDlet.imageHeight(headerIcon));
		}
		if (title >= 0)
		{
			g.setColor(0xFF5900);
			GMIDlet.drawText(2, RandomUtil.strings[title], width >> 1, RandomUtil.titleY, 17);
		}
		if (headerIcon >= 0 || title >= 0)
			g.translate(0, 4);
		if (leftLabel != null || rightLabel != null)
		{
			// Positions at screen x 1 and width - 1 regardless of the current translation,
			// anchored bottom-left (36) and bottom-right (40) just below height.
			int lx = 1 - g.getTranslateX();
			int ly = 36;
			int raddr = width - 1 + g.getTranslateX();
			int rly = 40;
			// soft keys swapped: exchange sides and anchors
			if (GMIDlet.keyCodes[11] == (GMIDlet.keyCodes[1]))
			{
				int tempAddr = lx;
				lx = raddr;
				raddr = tempAddr;
				ly = 40;
				rly = 36;
			}
			if (leftLabel != null)
				GMIDlet.drawText(2, leftLabel, lx, height - -4, ly);
			if (rightLabel != null)
				GMIDlet.drawText(2, rightLabel, raddr, height - -4, rly);
		}
		// Local half width for the arrows; the field centerX is the x at which items are drawn.
		int centerX = width >> 1;
		boolean arrowDown = canScrollDown();
		boolean arrowUp = canScrollUp();
		if (arrowDown || arrowUp || showPrev || showNext)
		{
			int leftX = GMIDlet.imageWidth(5);
			int arrowY = height - (GMIDlet.imageHeight(5) >> 1) - 2;
			// With both arrows they sit side by side around the centre; a single arrow is centred.
			if (arrowDown)
				GMIDlet.drawImageCell(5, centerX + (arrowUp ? -leftX : -(leftX >> 1)), arrowY, 1, 2, 0, 1);
			if (arrowUp)
				GMIDlet.drawImageCell(5, centerX + (arrowDown ? 0 : -(leftX >> 1)), arrowY, 1, 2, 0, 0);
			int shift = arrowY - (leftX >> 1);
			if (showPrev)
				GMIDlet.drawImageCell(5, centerX - (leftX << 1), shift, 2, 1, 0, 0);
			if (showNext)
				GMIDlet.drawImageCell(5, centerX + leftX + (leftX >> 1), shift, 2, 1, 1, 0);
		}
		g.translate(this.centerX, originY);
		// Counts down from visibleCount; if that is zero or -1 the count never reaches zero and
		// every remaining item is drawn.
		int itemsDrawn = visibleCount;
		int i = firstVisible;
		while (i < items.size())
		{
			MenuItem curItem = (MenuItem) items.elementAt(i);
			boolean focused = false;
			if (focusedItem != null && curItem == focusedItem && (focusedItem.kind == 0 || focusedItem.kind == 8 || focusedItem.kind == 9))
				focused = true;
			// flag 0x100 hides the cursor sprite next to the focused item
			if (cursor != null && focused && (flags & 0x100) == 0)
			{
				int transX = g.getTranslateX();
				int transY = g.getTranslateY();
				// Moves the origin to screen (cursorX, 0); y then adds the item's screen y back,
				// and the last translate restores the item's translation.
				g.translate(RandomUtil.cursorX - transX, -transY);
				int barY = focusedItem.spacing + (focusedItem.height() >> 2);
				if (focusedItem.id != -1)
					barY += GMIDlet.fontHeight(3) >> 1;
				int x = 5;
				int y = transY + barY + 2;
				cursor.prepare();
				if ((flags & 0x40) != 0)
					x = -cursor.getWidth() + 2;
				cursor.draw(x, y);
				g.translate(transX - g.getTranslateX(), transY - g.getTranslateY());
			}
			if (curItem.kind == 0 || curItem.kind == 8 || curItem.kind == 9)
				if (i == focusIndex)
					curItem.style = 2;
				else
					curItem.style = 1;
			// Resets the clip to the whole display before each item, since the cursor and earlier
			// items may have narrowed it.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());
			curItem.draw(g, anchor);
			g.translate(0, curItem.spacing + curItem.height());
			if (--itemsDrawn == 0)
				break;
			++i;
		}
	}
	
	/**
	 * Greedy word wrap in the given font: if the text fits it is returned alone. Otherwise the end
	 * grows space by space until a line no longer fits, and the line breaks at the previous space;
	 * a word too wide alone is cut one character at a time until it fits. E.g. with 1-pixel
	 * characters and width 6, "aa bb cc dd" grows to "aa bb cc" (8), breaks before it as "aa bb",
	 * and the rest "cc dd" fits, giving two lines.
	 */
	public static final String[] wrapText(String str, int width, int fontSize)
	{
		if (GMIDlet.stringWidth(fontSize, str) > width)
		{
			Vector lines = new Vector();
			int wordIndex = 0;
			int wordCount = 1;
			int prevWord = 1;
			while (wordIndex < wordCount)
			{
				if (GMIDlet.stringWidth(fontSize, str.substring(wordIndex, wordCount)) >= width)
				{
					while (GMIDlet.stringWidth(fontSize, str.substring(wordIndex, prevWord)) >= width)
						--prevWord;
					int next;
					if ((next = str.indexOf(' ', prevWord + 1)) == -1)
					{
						int space = prevWord;
						for (; space > wordIndex && str.charAt(--space) != ' '; );
						// With no later space, the line is pulled back to just after the last
						// space it holds, if that space is past its first character.
						if (space > wordIndex + 1)
							prevWord = ++space;
						lines.addElement(str.substring(wordIndex, prevWord));
						wordIndex = prevWord;
					}
					else
					{
						lines.addElement(str.substring(wordIndex, prevWord));
						wordIndex = prevWord + 1;
					}
				}
				else if (wordCount == str.length())
				{
					lines.addElement(str.substring(wordIndex, wordCount));
					break;
				}
				prevWord = wordCount;
				if ((wordCount = str.indexOf(' ', wordCount + 1)) == -1)
					prevWord = wordCount = str.length();
			}
			String[] outArray = new String[lines.size()];
			lines.copyInto(outArray);
			return outArray;
		}
		return new String[] { str };
	}
	
	/**
	 * Anchor 17 is top and horizontal centre; items are laid out from the screen centre, 5 pixels
	 * below the origin.
	 */
	public Menu(int width, int height, int headerId, int titleId)
	{
		anchor = 17;
		centerX = -20;
		originY = 5;
		items = new Vector();
		focusIndex = -1;
		visibleCount = -1;
		fixedHeight = -1;
		headerIcon = -1;
		title = -1;
		this.width = width;
		this.height = height;
		if (headerId >= 0)
		{
			headerIcon = headerId;
			this.height -= GMIDlet.imageHeight(headerId);
		}
		if (titleId >= 0)
			title = titleId;
		if (titleId >= 0 || headerId >= 0)
			this.height -= 4;
		centerX = width >> 1;
	}
	
	public final boolean canScrollUp()
	{
		return firstVisible > 0;
	}
	
	public final boolean canScrollDown()
	{
		return firstVisible + visibleCount < items.size();
	}
	
	/**
	 * Wakes every 100 ms and repaints until paint clears repaintThread; the second check skips a
	 * repaint after the loop was stopped during the sleep.
	 */
	public final void run()
	{
		while (repaintThread != null)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}
			if (repaintThread == null)
				break;
			display.repaint();
		}
	}
	
	
}
