/*
 * Serves as the game's only canvas. Its constructor loads the three text banks and the image,
 * sprite and tuning data, then builds the main and result menus. A second thread runs run(), which
 * sleeps until start() flags a match, then creates, ticks and unloads a GameScreen. Keys and
 * painting go to the open menu if there is one and to the current match otherwise, and menu
 * choices come back through onMenuAction. The save and each of the two score tables live in record
 * 1 of their own record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class RandomUtil extends Canvas implements Runnable
{
	public static String[] strings;
	public static String[] labels;
	public static String[] texts;
	public static RandomUtil loader;
	public static int titleY = 4;
	public static int cursorX = 4;
	public static boolean[] layerHidden = new boolean[4];
	public static boolean hudHidden;
	public static int stageIndex;
	public static int stageCount;
	public static int fighterCount;
	public static int keyIconTemplate;
	public static int hitSparkTemplate = 1;
	public static int blockSparkTemplate = 2;
	public static int koEffectTemplate = 3;
	public static int unlocked;
	public static int bonusLevel;
	public static int nextScreen;
	private static Random random = new Random();
	public Menu defaultMenu;
	public Menu resultMenu;
	public Menu menu;
	private MenuItem fighterItem;
	private MenuItem difficultyItem;
	private MenuItem continueItem = new MenuItem(8, null, null);
	private int progress;
	private boolean starting;
	
	public RandomUtil()
	{
		setFullScreenMode(true);
		loader = Menu.display = this;
		// Indexed by game action: 3 and 4 are both fire, 7 to 10 are up, down, left and right, and
		// during play 11 and 12 pause the match.
		GMIDlet.keyCodes = new int[] { 0, -7, 0, getKeyCode(FIRE), getKeyCode(FIRE), 0, 0, getKeyCode(UP), getKeyCode(DOWN), getKeyCode(LEFT), getKeyCode(RIGHT), -6, -7 };
		strings = readLines("/strings.txt");
		labels = readLines("/labels.txt");
		texts = readLines("/texts.txt");
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data"));
			// Data order: the image count, then a slot byte and an image for each; the template
			// count and each sprite; the fighter and stage counts; then the tuning bytes, ending
			// with one byte per attackWeights element.
			for (int count = in.readByte(); --count >= 0;)
				GMIDlet.loadImage(in, in.readByte());
			Sprite.templates = new Sprite[in.readByte()];
			for (int index = 0; index < Sprite.templates.length; index++)
				(Sprite.templates[index] = new Sprite()).load(in);
			fighterCount = in.readByte();
			stageCount = in.readByte();
			Fighter.lowAttackChance = in.readByte();
			Fighter.midAttackChance = in.readByte();
			Fighter.reachBase = in.readByte();
			Fighter.reachSpread = in.readByte();
			Fighter.reachBonus = in.readByte();
			Fighter.specialDamage = in.readByte();
			for (int level = 0; level < Fighter.attackWeights.length; level++)
				Fighter.attackWeights[level] = in.readByte();
			in.close();
		}
		catch (IOException e)
		{
		}
		// Template 4 is the menu cursor, so the data needs at least five templates before any menu
		// is built.
		Menu.cursor = new Sprite(Sprite.templates[4]);
		Menu.cursor.setup();
		Menu.cursor.setAnimation(0, true);
		continueItem.id = 1;
		defaultMenu = menu(-1, 0);
		// The mode entries use text ids 7 to 12, which onMenuAction maps back to game modes 0 to
		// 5.
		for (int mode = 0; mode < 6; mode++)
			defaultMenu.addItemWithId(0, 7 + mode, null);
		String[] names = new String[fighterCount];
		for (int fighter = 0; fighter < fighterCount; fighter++)
			names[fighter] = labels[29 + 7 * fighter];
		fighterItem = defaultMenu.addItem(0, names);
		difficultyItem = defaultMenu.addItem(0, new String[] { strings[17], strings[18], strings[19] });
		difficultyItem.selected = 1;
		defaultMenu.addItemWithId(0, 13, null);
		defaultMenu.addItemWithId(0, 14, null);
		resultMenu = menu(-1, 3);
		resultMenu.addItem(2, strings[4]);
		resultMenu.parent = new MenuItem(3, 6, defaultMenu);
		setMenu(defaultMenu);
	}
	
	private String[] readLines(String name)
	{
		Vector lines = new Vector();
		try
		{
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
			StringBuffer line = new StringBuffer();
			// Lines end only at '\n'. Text after the last newline is not kept, and a '\r' stays
			// part of its line.
			for (int c; (c = in.read()) != -1;)
				if (c != '\n')
					line.append((char) c);
				else
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
			in.close();
		}
		catch (IOException e)
		{
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}
	
	private Menu menu(int header, int title)
	{
		Menu created = new Menu(getWidth(), getHeight() - 8, header, title);
		created.listener = this;
		created.originY = titleY + GMIDlet.fontHeight(2);
		return created;
	}
	
	public static final int nextInt(int n)
	{
		return random.nextInt(n);
	}
	
	public static final void drawBadge(int x, int y, int fighter)
	{
		// The badges sit side by side in image 15, each 19 pixels square, so fighter 2 reads from
		// x 38.
		GMIDlet.drawRegion(15, x, y, 19 * fighter, 0, 19, 19, 0);
	}
	
	public final void setProgress(int bar, int value)
	{
		progress = value;
	}
	
	public final void setMenu(Menu next)
	{
		if (next == defaultMenu)
		{
			// The item is removed first so the main menu never lists it twice. It goes back at the
			// top only while a save record exists.
			defaultMenu.items.removeElement(continueItem);
			byte[] save = read("save");
			if (save != null)
			{
				String[] lines = new String[2];
				try
				{
					GameScreen.readSaveSummary(new DataInputStream(new ByteArrayInputStream(save)), lines);
				}
				catch (IOException e)
				{
				}
				continueItem.value = lines;
				defaultMenu.items.insertElementAt(continueItem, 0);
			}
		}
		if (next != null)
			next.resetFocus();
		menu = next;
		GameScreen.dirty = GameScreen.needsRedraw = true;
		repaint();
	}
	
	public final void clearMenu()
	{
		menu = null;
	}
	
	public final void onMenuAction(MenuItem item, Menu from)
	{
		// Items built without text ids, such as the continue item and the score rows, give -1
		// here.
		int id = item.indices == null ? -1 : item.indices[0];
		if (item == continueItem)
		{
			try
			{
				GameScreen.loadSave(new DataInputStream(new ByteArrayInputStream(read("save"))));
			}
			catch (IOException e)
			{
			}
			start();
		}
		else if (id >= 7 && id <= 12)
		{
			// Text ids 7 to 12 give modes 0 to 5. A new run clears the score, match count, used
			// opponents and stage, and also the carried speed and stamina.
			GameScreen.gameMode = id - 7;
			GameScreen.playerAIndex = fighterItem.selected;
			GameScreen.score = GameScreen.matchCount = GameScreen.usedMask = stageIndex = 0;
			Fighter.speedFactor = Fighter.stamina = 0;
			GameScreen.pickNextOpponent();
			start();
		}
		else if (id == 13 || id == 14)
		{
			// Id 13 opens the arcade table and 14 the survival table, both with no row
			// highlighted.
			Menu table = scoreTable(-1, -1, id == 13);
			table.parent = new MenuItem(3, 6, defaultMenu);
			setMenu(table);
		}
		else if (id == 20)
		{
			setMenu(null);
			GameScreen.current.resume();
		}
		else if (id == 21)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				GameScreen.saveSave(new DataOutputStream(bytes));
			}
			catch (IOException e)
			{
			}
			write("save", bytes.toByteArray());
			item.value = strings[5];
		}
		else if (id == 22)
		{
			GameScreen.current.dispose();
			setMenu(defaultMenu);
		}
	}
	
	/**
	 * The method is synchronized because notify needs the monitor. The starting flag keeps the
	 * request even if it arrives before run() is waiting. Clearing the menu lets paint show the
	 * loading bar.
	 */
	private synchronized void start()
	{
		GameScreen.difficulty = difficultyItem.selected;
		progress = 0;
		setMenu(null);
		starting = true;
		notify();
	}
	
	public final void nextRound()
	{
		stageIndex++;
		start();
	}
	
	public final void setFinished(boolean end)
	{
		if (end)
			showEnd();
	}
	
	public final void showEnd()
	{
		Menu end = menu(-1, 2);
		// Picks texts 42 when A has more wins, 43 when B has more, and 44 on a tie.
		end.addItem(2, texts[GameScreen.winsA > GameScreen.winsB ? 42 : GameScreen.winsA < GameScreen.winsB ? 43 : 44]);
		end.parent = new MenuItem(3, 6, defaultMenu);
		setMenu(end);
	}
	
	private void showPause()
	{
		Menu pause = menu(-1, 1);
		pause.backItem = pause.addItemWithId(0, 20, null);
		if (GameScreen.gameMode == 3 || GameScreen.gameMode == 5)
			pause.addItemWithId(0, 21, null);
		pause.addItemWithId(0, 22, null);
		setMenu(pause);
	}
	
	public final int recordScore(int score, String label, boolean arcade)
	{
		// Six slots hold up to five stored rows plus the new one, before the list is cut back to
		// five.
		String[] names = new String[6];
		int[] scores = new int[6];
		int count = readTable(arcade, names, scores);
		int rank = count;
		// Inserts into a descending list, so lower scores move down one place. With 5000 to 1000
		// stored, 3500 passes 1000, 2000 and 3000 and lands at rank 2. An equal score goes below
		// the one already stored.
		for (; rank > 0 && scores[rank - 1] < score; rank--)
		{
			names[rank] = names[rank - 1];
			scores[rank] = scores[rank - 1];
		}
		names[rank] = label;
		scores[rank] = score;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(count = Math.min(count + 1, 5));
			for (int entry = 0; entry < count; entry++)
			{
				out.writeUTF(names[entry]);
				out.writeInt(scores[entry]);
			}
		}
		catch (IOException e)
		{
		}
		write(arcade ? "arcade" : "survival", bytes.toByteArray());
		// A score pushed to slot 5 is cut off and returns -1. With five rows, a score of 1 stays
		// at rank 5 and is dropped, while with four rows every score is kept.
		return rank < count ? rank : -1;
	}
	
	public final Menu scoreTable(int rank, int header, boolean arcade)
	{
		Menu table = menu(header, arcade ? 13 : 14);
		String[] names = new String[6];
		int[] scores = new int[6];
		for (int entry = 0, count = readTable(arcade, names, scores); entry < count; entry++)
		{
			MenuItem line = new MenuItem(1, null, (entry + 1) + ". " + names[entry] + "  " + scores[entry]);
			line.style = entry == rank ? 2 : 1;
			table.appendItem(line);
		}
		return table;
	}
	
	private static int readTable(boolean arcade, String[] names, int[] scores)
	{
		int count = 0;
		try
		{
			// A missing store makes read return null, which fails at once and leaves count at 0. A
			// damaged record keeps the rows read before the failure.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(arcade ? "arcade" : "survival")));
			for (int size = in.readByte(); count < size; count++)
			{
				names[count] = in.readUTF();
				scores[count] = in.readInt();
			}
		}
		catch (Exception e)
		{
		}
		return count;
	}
	
	private static byte[] read(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private static void write(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1, and every later write replaces it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	
	public final void run()
	{
		GameScreen.setViewport(getWidth(), getHeight(), 0);
		while (true)
		{
			synchronized (this)
			{
				while (!starting)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				starting = false;
			}
			GameScreen game = new GameScreen(this);
			game.loadGame();
			// Ticks until tick returns true. nextScreen 4 requests the pause menu and is reset, so
			// it opens once per request.
			while (!game.tick())
			{
				if (nextScreen == 4)
				{
					nextScreen = 0;
					showPause();
				}
			}
			game.unload();
		}
	}
	
	protected final void paint(Graphics g)
	{
		GMIDlet.graphics = g;
		// Drops any translation and clip left on the Graphics, so the match and the menus draw in
		// screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		GameScreen match = GameScreen.current;
		if (menu == null && match != null && match.started)
		{
			match.paint();
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (menu != null)
			menu.paint(g);
		else
		{
			g.setColor(0xFF5900);
			// progress runs from 0 to 19. On a 240-wide screen, 10 fills 220 * 10 / 19 = 115
			// pixels.
			g.fillRect(10, getHeight() >> 1, (getWidth() - 20) * progress / 19, 6);
		}
	}
	
	protected final void keyPressed(int key)
	{
		if (menu != null)
			menu.handleKey(key);
		else if (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[12])
			hideNotify();
		else if (GameScreen.current != null)
			GameScreen.current.pressKey(key);
	}
	
	protected final void keyReleased(int key)
	{
		if (menu == null && GameScreen.current != null)
			GameScreen.current.releaseKey(key);
	}
	
	protected final void hideNotify()
	{
		GameScreen match = GameScreen.current;
		// Also runs from pauseApp and whenever the platform hides the canvas. Only a started match
		// with no menu open is paused.
		if (menu == null && match != null && match.started)
		{
			match.pause();
			match.openMenu();
		}
	}
}
