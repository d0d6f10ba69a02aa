import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Runs the game once in MicroEmulator's headless device for all tests, and presses its keys
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
	static RandomUtil canvas;
	
	static synchronized RandomUtil start() throws InterruptedException
	{
		if (canvas == null)
		{
			// Keeps the game's classes in the tests' class loader, so the statics read here are
			// the game's own.
			Headless.main(new String[] { "--usesystemclassloader", "GMIDlet" });
			canvas = RandomUtil.loader;
		}
		// A match left by an earlier test is disposed, and awaited, before the menu is reset.
		if (GameScreen.current != null)
			GameScreen.current.dispose();
		await("the match to unload", () -> GameScreen.current == null);
		canvas.setMenu(canvas.defaultMenu);
		return canvas;
	}
	
	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}
	
	// a key held over a few of the match's 70 ms ticks
	static void hold(int key, int ms) throws InterruptedException
	{
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		// The pause after release spans two 70 ms ticks, so the match sees the key go up before
		// the next step.
		Thread.sleep(150);
	}
	
	static String label(MenuItem item)
	{
		// The label comes from an options array, a plain string, or the strings table by index.
		return item.value instanceof Object[] ? (String) ((Object[]) item.value)[item.selected] : item.value instanceof String ? (String) item.value : RandomUtil.strings[item.indices[item.selected]];
	}
	
	static void focus(String text)
	{
		// Up to 21 DOWN presses; beyond that, the label is taken to be missing.
		for (int n = 0; !label(canvas.menu.focusedItem).equals(text); n++)
		{
			if (n > 20)
				fail("no menu item " + text);
			press(DOWN);
		}
	}
	
	static void choose(String text)
	{
		focus(text);
		press(FIRE);
	}
	
	static void await(String what, BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms and fails after 40 seconds.
		for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}
	
	// from the main menu into a match, until the countdown is over
	static void play(String mode) throws InterruptedException
	{
		choose(mode);
		round();
	}
	
	static void round() throws InterruptedException
	{
		await("the round to start", () -> GameScreen.current != null && GameScreen.current.started && GameScreen.state == 2 && !GameScreen.inputBlocked && canvas.menu == null);
	}
	
	static void nextMatch(GameScreen previous) throws InterruptedException
	{
		// Waits for a different GameScreen, so a match that is still ending is not taken for the
		// next one.
		await("the next match", () -> GameScreen.current != previous && GameScreen.current != null);
		round();
	}
	
	// the loser falls and the round or match ends, with the tick that ends it done
	static void knockOut(Fighter loser) throws InterruptedException
	{
		loser.health = 0;
		await("the round to end", () -> GameScreen.state == 4 && GameScreen.current.timer < 50);
	}
}
