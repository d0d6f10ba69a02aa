/*
 * Loads both fighters from the p0 and p1 files and places them 22 pixels apart, facing each other.
 * It then checks walking, reach, damage, blocking, combos, knockouts and CPU choices by calling
 * the fighters directly, with no game thread running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class FighterTest
{
	Fighter a;
	Fighter b;
	Sprite spark;
	Sprite block;
	
	@Before
	public void setUp() throws Exception
	{
		Phone.start();
		a = fighter(0);
		b = fighter(1);
		a.opponent = b;
		b.opponent = a;
		a.x = 100;
		b.x = 122;
		a.direction = 1;
		b.direction = 3;
		// Match state is static, so every test sets it again here.
		GameScreen.state = 2;
		GameScreen.gameMode = 1;
		GameScreen.mapWidth = 384;
		GameScreen.countdownDone = false;
		spark = new Sprite(Sprite.templates[RandomUtil.hitSparkTemplate]);
		block = new Sprite(Sprite.templates[RandomUtil.blockSparkTemplate]);
	}
	
	static Fighter fighter(int n) throws IOException
	{
		Fighter fighter = new Fighter();
		fighter.load(new DataInputStream(FighterTest.class.getResourceAsStream("/p" + n)));
		fighter.setup();
		fighter.init();
		fighter.buildHitBoxes();
		return fighter;
	}
	
	// the attacker's move runs until its hit box is out, then the defender takes it
	int attack(int move, boolean blocked)
	{
		// Blocking means starting move 12 on the defender before the attack lands.
		a.startMove(move);
		if (blocked)
			b.startMove(12);
		do
			a.updateFighter();
		while (!a.hasHitBox);
		return b.resolveAttack(spark, block);
	}
	
	@Test
	public void walkMovesTheFighterTheWayItFaces()
	{
		a.startMove(1);
		b.startMove(1);
		while (a.animation != -1)
		{
			a.nextFrame();
			b.nextFrame();
		}
		// Walking moves 3 per step for three steps, so a ends at 100 + 9 and b, facing 3, at 122 -
		// 9.
		assertEquals(109, a.x);
		assertEquals(113, b.x);
	}
	
	@Test
	public void kickReachesOnlyAnOpponentAtCloseRange()
	{
		assertTrue(a.overlapsOpponent(4));
		assertFalse(a.overlapsOpponent(1));
		// At 78 the defender stands 22 pixels behind the attacker, and the kick still reaches.
		b.x = 78;
		assertTrue(a.overlapsOpponent(4));
		b.x = 250;
		assertFalse(a.overlapsOpponent(4));
	}
	
	@Test
	public void hitTakesTheMovesDamageOnce()
	{
		// 14 is fighter 0's damage for move 4 in MakeData's DAMAGE table. Resolving the same hit
		// again scores 0, so each hit counts only once.
		assertEquals(140, attack(4, false));
		assertEquals(200 - 14, b.health);
		assertEquals(7, b.currentMove);
		assertEquals(1, spark.animation);
		assertEquals(0, b.resolveAttack(spark, block));
	}
	
	@Test
	public void blockStopsAllButASpecialsChip()
	{
		attack(3, true);
		assertEquals(200, b.health);
		assertEquals(0, block.animation);
		attack(15, true);
		// With specialDamage 25, a blocked special still takes 5.
		assertEquals(200 - Fighter.specialDamage * 20 / 100, b.health);
	}
	
	@Test
	public void tutorialHitsTakeNoHealth()
	{
		GameScreen.gameMode = 0;
		attack(5, false);
		assertEquals(200, b.health);
		assertEquals(8, b.currentMove);
	}
	
	@Test
	public void onlyThePlayersComboOnTheCpuScoresAndShows()
	{
		GameScreen.playerA = a;
		GameScreen.playerB = b;
		int score = attack(5, false);
		// A second hit on the CPU scores 200 more and shows the combo text. With the roles
		// swapped, it scores like a single hit and sets no message.
		assertEquals(score + 200, attack(5, false));
		assertEquals(RandomUtil.texts[17], GameScreen.messageLines[0]);
		assertEquals("2x " + RandomUtil.texts[24], GameScreen.titleText);
		GameScreen.playerA = b;
		GameScreen.playerB = a;
		GameScreen.messageLines = null;
		assertEquals(score, attack(5, false));
		assertEquals(null, GameScreen.messageLines);
	}
	
	@Test
	public void thirdQuickLightHitKnocksDown()
	{
		attack(5, false);
		attack(5, false);
		assertEquals(8, b.currentMove);
		attack(5, false);
		assertEquals(10, b.currentMove);
	}
	
	@Test
	public void knockOutEndsInDefeatThenVictory()
	{
		// Move 4 does 14, so health stops at 0 instead of going negative.
		b.health = 5;
		attack(4, false);
		assertEquals(0, b.health);
		assertTrue(GameScreen.inputBlocked);
		b.updateRoundState();
		assertEquals(9, b.currentMove);
		// Runs the defender's animation to its end before the next round check.
		while (b.animation != -1)
			b.nextFrame();
		b.updateRoundState();
		assertEquals(11, a.currentMove);
	}
	
	int cpuAttacks(int difficulty)
	{
		GameScreen.difficulty = difficulty;
		int attacks = 0;
		for (int n = 0; n < 1000; n++)
		{
			b.init();
			b.x = 122;
			b.decideAction();
			// Bit 2 of moveFlags marks an attacking move.
			if ((Fighter.moveFlags[b.currentMove] & 2) != 0)
				attacks++;
		}
		return attacks;
	}
	
	@Test
	public void cpuAttacksMoreOftenWhenHarder()
	{
		int easy = cpuAttacks(0);
		assertTrue(easy > 0);
		// Over 1000 decisions, the hardest level has to attack more than twice as often as the
		// easiest.
		assertTrue(easy * 2 < cpuAttacks(2));
	}
	
	@Test
	public void cpuOutOfReachOnlyWalksOrWaits()
	{
		a.x = -200;
		assertEquals(0, cpuAttacks(2));
		int walks = 0;
		for (int n = 0; n < 100; n++)
		{
			b.init();
			b.decideAction();
			walks += b.currentMove == 1 ? 1 : 0;
		}
		// Out of reach, more than 30 of 100 decisions have to be a walk, which is move 1.
		assertTrue(walks > 30);
	}
}
