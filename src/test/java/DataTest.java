/*
 * Starts the game through Phone.start and checks the shipped data. Every stage loads with every
 * fighter, the text banks hold every id the code reads, and the survival table keeps five rows in
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class DataTest
{
	RandomUtil canvas;
	
	@Before
	public void setUp() throws Exception
	{
		canvas = Phone.start();
	}
	
	@Test
	public void everyStageLoadsWithEveryFighter()
	{
		GameScreen.gameMode = 4;
		for (int stage = 0; stage < RandomUtil.stageCount; stage++)
			for (int fighter = 0; fighter < RandomUtil.fighterCount; fighter++)
			{
				RandomUtil.stageIndex = stage;
				GameScreen.playerAIndex = fighter;
				// Mirrors the index, so with two fighters each load pairs two different fighters.
				GameScreen.playerBIndex = RandomUtil.fighterCount - 1 - fighter;
				GameScreen game = new GameScreen(canvas);
				game.loadGame();
				assertEquals(new String[] { "Kenji", "Mara" }[fighter], GameScreen.playerA.name);
				assertEquals(17, GameScreen.playerB.moveDamage.length);
				assertEquals(stage, GameScreen.playerB.palette);
				assertEquals(384, GameScreen.mapWidth);
				assertEquals(1, GameScreen.state);
				game.unload();
			}
	}
	
	@Test
	public void textBanksHoldEveryIdTheGameReads()
	{
		// One id list per bank, in the order strings, labels, texts.
		int[][] ids = { { 6, 15, 16, 22 }, { 2, 11, 12, 13, 14, 15, 16, 29, 36 }, { 13, 17, 22, 23, 24, 28, 35, 38, 42, 43, 44, 54 } };
		String[][] banks = { RandomUtil.strings, RandomUtil.labels, RandomUtil.texts };
		for (int bank = 0; bank < banks.length; bank++)
			for (int id = 0; id < ids[bank].length; id++)
				assertFalse(banks[bank][ids[bank][id]].trim().length() == 0);
	}
	
	@Test
	public void resultTableKeepsTheBestFiveInOrder()
	{
		for (int score = 1; score <= 5; score++)
			canvas.recordScore(1000 * score, "P" + score, false);
		// With 5000 to 1000 stored, 3500 lands at rank 2, and 1 falls below the five kept rows.
		assertEquals(2, canvas.recordScore(3500, "New", false));
		assertEquals(-1, canvas.recordScore(1, "Last", false));
		Menu table = canvas.scoreTable(2, -1, false);
		assertEquals(5, table.items.size());
		MenuItem entry = (MenuItem) table.items.elementAt(2);
		// Row 2 reads as rank 3 and is highlighted, since scoreTable was given rank 2.
		assertEquals("3. New  3500", Phone.label(entry));
		assertEquals(2, entry.style);
	}
}
