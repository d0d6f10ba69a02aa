/*
 * Checks the menu inside the running headless game. Each test gets the shared canvas from
 * Phone.start, builds menus sized to that canvas with the canvas as listener, and installs them
 * with setMenu. Key presses then drive the menu, and the test checks the focused item, the option
 * labels and which menu the canvas shows. The wrapping test calls Menu.wrapText directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
	RandomUtil canvas;
	
	@Before
	public void setUp() throws Exception
	{
		canvas = Phone.start();
	}
	
	Menu menu()
	{
		Menu menu = new Menu(canvas.getWidth(), canvas.getHeight(), -1, -1);
		menu.listener = canvas;
		return menu;
	}
	
	@Test
	public void focusSkipsTextLinesAndWrapsRound()
	{
		Menu menu = menu();
		MenuItem first = menu.addItem(0, "one");
		menu.addItem(2, "a line of text");
		MenuItem last = menu.addItem(0, "two");
		canvas.setMenu(menu);
		// Installing the menu puts focus on its first item.
		assertSame(first, menu.focusedItem);
		Phone.press(Phone.DOWN);
		assertSame(last, menu.focusedItem);
		// Pressing DOWN on the last item wraps back to the first, and UP on the first wraps to the
		// last.
		Phone.press(Phone.DOWN);
		assertSame(first, menu.focusedItem);
		Phone.press(Phone.UP);
		assertSame(last, menu.focusedItem);
	}
	
	@Test
	public void optionCyclesBothWaysAndLinksLeadInAndBack()
	{
		Menu menu = menu();
		MenuItem option = menu.addItem(0, new String[] { "a", "b", "c" });
		canvas.setMenu(menu);
		Phone.press(Phone.RIGHT);
		assertEquals("b", Phone.label(option));
		Phone.press(Phone.LEFT);
		// Starting from "b", two LEFT presses go to "a" and then wrap backwards to "c".
		Phone.press(Phone.LEFT);
		assertEquals("c", Phone.label(option));
		Menu text = menu();
		text.addItem(2, "no items here");
		Menu sub = menu();
		// The text menu has no item that can take focus, yet FIRE is expected to follow its parent
		// link into sub.
		text.parent = new MenuItem(3, 15, sub);
		sub.backItem = new MenuItem(3, 6, text);
		canvas.setMenu(text);
		Phone.press(Phone.FIRE);
		assertSame(sub, canvas.menu);
		// The key at keyCodes[12] follows sub's backItem back to text.
		Phone.press(GMIDlet.keyCodes[12]);
		assertSame(text, canvas.menu);
	}
	
	@Test
	public void wrappedLinesFitTheFontAndKeepEveryWord()
	{
		String text = RandomUtil.labels[12];
		String[] lines = Menu.wrapText(text, 100, 3);
		assertTrue(lines.length > 2);
		for (int line = 0; line < lines.length; line++)
			assertTrue(lines[line], GMIDlet.stringWidth(3, lines[line]) < 100);
		// Joining the lines with spaces gives back the whole text, so wrapping drops no word.
		assertEquals(text, String.join(" ", lines));
		assertArrayEquals(new String[] { "Round" }, Menu.wrapText("Round", 100, 3));
	}
}
