/*
 * Drives the running app through the Phone helper with menu choices and held keys, and waits on
 * the game thread with Phone.await. Each test begins with Phone.start and follows a whole flow:
 * quick match, key-to-move mapping, practice, arcade, survival, tutorial, menu choices and
 * continuing a saved run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MatchTest
{
	RandomUtil canvas;
	
	@Before
	public void setUp() throws Exception
	{
		canvas = Phone.start();
	}
	
	@Test
	public void quickMatchIsWonInTwoRoundsToTheEndScreen() throws Exception
	{
		// strings[8] is mode text id 8, which gives game mode 1.
		Phone.play(RandomUtil.strings[8]);
		int x = GameScreen.playerA.x;
		Phone.hold('6', 300);
		assertTrue(GameScreen.playerA.x > x);
		Phone.knockOut(GameScreen.playerB);
		assertEquals(1, GameScreen.winsA);
		Phone.round();
		Phone.knockOut(GameScreen.playerB);
		Phone.await("the end screen", () -> canvas.menu != null);
		// texts 42 is the end text shown when player A has more wins.
		assertEquals(RandomUtil.texts[42], Phone.label((MenuItem) canvas.menu.items.elementAt(0)));
		Phone.press(Phone.FIRE);
		assertSame(canvas.defaultMenu, canvas.menu);
	}
	
	@Test
	public void movesAndSpecialsFollowTheirKeys() throws Exception
	{
		Phone.play(RandomUtil.strings[11]);
		// Each key list pairs with the move at the same index, and the three-key lists reach the
		// specials 15 and 16.
		int[][] keys = { { '1' }, { '3' }, { '7' }, { '9' }, { '2' }, { '8' }, { '0', '4', '7' }, { '0', '6', '9' } };
		int[] moves = { 6, 5, 4, 3, 13, 14, 15, 16 };
		for (int move = 0; move < moves.length; move++)
		{
			// Waits until the fighter is idle before each input.
			Phone.await("the fighter to stand", () -> GameScreen.playerA.animation <= 0);
			for (int key = 0; key < keys[move].length; key++)
				Phone.hold(keys[move][key], 100);
			assertEquals(moves[move], GameScreen.playerA.currentMove);
		}
	}
	
	@Test
	public void practiceOpponentNeverAttacks() throws Exception
	{
		Phone.play(RandomUtil.strings[11]);
		// Samples the CPU's move every 30 ms, 100 times. A move without bit 2 of moveFlags is not
		// an attack.
		for (int sample = 0; sample < 100; sample++, Thread.sleep(30))
			assertTrue(GameScreen.playerB.currentMove < 0 || (Fighter.moveFlags[GameScreen.playerB.currentMove] & 2) == 0);
	}
	
	@Test
	public void arcadeGoesOnToTheNextOpponentAndEndsOnTheResultTable() throws Exception
	{
		// strings[10] starts mode 3, whose results go to the arcade table, title 13.
		Phone.play(RandomUtil.strings[10]);
		GameScreen first = GameScreen.current;
		int beaten = GameScreen.playerBIndex;
		Phone.knockOut(GameScreen.playerB);
		Phone.round();
		Phone.knockOut(GameScreen.playerB);
		Phone.nextMatch(first);
		// After the first match, nextRound has moved the stage to 1, and the beaten opponent's bit
		// in usedMask makes the next opponent a different one.
		assertEquals(1, RandomUtil.stageIndex);
		assertEquals(1, Fighter.speedFactor);
		assertEquals(1 << beaten, GameScreen.usedMask);
		assertNotEquals(beaten, GameScreen.playerBIndex);
		int score = GameScreen.score;
		Phone.knockOut(GameScreen.playerA);
		Phone.round();
		Phone.knockOut(GameScreen.playerA);
		Phone.await("the result table", () -> canvas.menu != null);
		assertEquals(13, canvas.menu.title);
		boolean entered = false;
		for (int entry = 0; entry < canvas.menu.items.size(); entry++)
		{
			MenuItem line = (MenuItem) canvas.menu.items.elementAt(entry);
			entered |= line.style == 2 && Phone.label(line).endsWith("Kenji 0  " + score);
		}
		assertTrue(entered);
	}
	
	@Test
	public void survivalCarriesHealthOnToTheNextOpponent() throws Exception
	{
		Phone.play(RandomUtil.strings[12]);
		GameScreen first = GameScreen.current;
		GameScreen.playerA.health = 120;
		Phone.knockOut(GameScreen.playerB);
		Phone.nextMatch(first);
		assertTrue(GameScreen.playerA.health <= 120);
		// The health carried into the next match equals Fighter.stamina and is no more than what
		// was left.
		assertEquals(Fighter.stamina, GameScreen.playerA.health);
	}
	
	@Test
	public void tutorialWaitsForThePlayersOwnMove() throws Exception
	{
		Phone.choose(RandomUtil.strings[7]);
		// The tutorial is strings[7], which starts mode 0. The second stage keeps its timer at -1
		// through the 1.5-second wait and moves on only once key 1 is held.
		Phone.await("the first stage", () -> GameScreen.current != null && GameScreen.current.started && GameScreen.current.stage == 0 && !GameScreen.inputBlocked);
		Phone.hold('6', 500);
		Phone.hold('4', 500);
		Phone.await("the second stage's demonstration to end", () -> GameScreen.current.stage == 1 && GameScreen.current.timer == -1 && !GameScreen.inputBlocked);
		Thread.sleep(1500);
		assertEquals(1, GameScreen.current.stage);
		assertEquals(-1, GameScreen.current.timer);
		Phone.hold('1', 300);
		Phone.await("the third stage", () -> GameScreen.current.stage == 2);
	}
	
	@Test
	public void matchHasTheChosenFighterAndDifficulty() throws Exception
	{
		// labels[29] is fighter 0's name and strings[18] is the default middle difficulty, so
		// RIGHT then LEFT pick fighter 1 and difficulty 0.
		Phone.focus(RandomUtil.labels[29]);
		Phone.press(Phone.RIGHT);
		Phone.focus(RandomUtil.strings[18]);
		Phone.press(Phone.LEFT);
		Phone.play(RandomUtil.strings[11]);
		assertEquals("Mara", GameScreen.playerA.name);
		assertEquals(0, GameScreen.difficulty);
		Phone.start();
		// labels[36] is fighter 1's name, and these presses move both choices back.
		Phone.focus(RandomUtil.labels[36]);
		Phone.press(Phone.LEFT);
		Phone.focus(RandomUtil.strings[17]);
		Phone.press(Phone.RIGHT);
	}
	
	@Test
	public void savedArcadeRunContinuesWhereItStood() throws Exception
	{
		Phone.play(RandomUtil.strings[10]);
		GameScreen.score = 1234;
		int opponent = GameScreen.playerBIndex;
		GameScreen saved = GameScreen.current;
		// The pause menu offers saving because mode 3 is one of the two saving modes.
		Phone.press(Phone.SOFT);
		Phone.await("the pause menu", () -> canvas.menu != null);
		Phone.choose(RandomUtil.strings[21]);
		Phone.choose(RandomUtil.strings[22]);
		assertSame(canvas.defaultMenu, canvas.menu);
		// After quitting, the focused item is the continue entry, whose first line comes from the
		// save summary.
		assertEquals(RandomUtil.texts[35] + " - Kenji", ((Object[]) canvas.menu.focusedItem.value)[0]);
		GameScreen.score = 0;
		GameScreen.playerBIndex = -1;
		// The score and opponent are cleared, so the checks below can only pass through the loaded
		// save.
		Phone.press(Phone.FIRE);
		Phone.nextMatch(saved);
		assertEquals(3, GameScreen.gameMode);
		assertEquals(opponent, GameScreen.playerBIndex);
		assertEquals(1234, GameScreen.score);
	}
}
