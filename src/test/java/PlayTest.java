/*
 * Plays one run in name order, and each test starts where the previous one left the game.
 * Battle.weapons, SpriteSheet.power and the GameCanvas statics carry over between tests. Some are
 * set directly, to shorten play or to prove that a saved value was read back.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A run from a new game: story, plane select, briefing, a stage cleared, the evaluation and the
 * save, a new game, Continue, and a stage lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToMenu();
	}

	@Test
	public void a_newGameGoesThroughStoryAndPlaneSelectToTheBriefing() throws Exception {
		Phone.newGame();
		// One left press gives plane 3 and two right presses from there give 1, so the index wraps
		// between 3 and 0.
		Phone.press(GameCanvas.KEY_LEFT_ARROW);
		assertEquals(3, GameCanvas.planeIndex);
		Phone.press(GameCanvas.KEY_RIGHT_ARROW);
		Phone.press(GameCanvas.KEY_RIGHT_ARROW);
		assertEquals(1, GameCanvas.planeIndex);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		assertEquals(0, GameCanvas.missionIndex);
		// Plane 1 carries slot type 2 and slots 1 to 3 are empty, so Battle builds {2,0,0,0},
		// which weaponFor finds in row 4 of weaponSlots.
		assertEquals(2, Battle.weapons[0]);
		assertEquals(4, game.battle.baseWeapon);
	}

	@Test
	public void b_aStageIsPlayedToTheMissionClearScreen() throws Exception {
		Phone.startPlay();
		// 50 is planeHealth for plane 1, copied by the Battle constructor.
		assertEquals(50, game.battle.durability);
		// High power makes shots strong, so the waves and the boss fall within the wait limits.
		SpriteSheet.power = 900;
		Phone.waitFor("the warning", 600, new Phone.Condition() {
			public boolean holds() { return game.battle.warning; }
		});
		// Kept in a local variable because the canvas drops its battle by the clear screen, as
		// asserted below.
		final Battle battle = game.battle;
		Phone.waitFor("the boss", 100, new Phone.Condition() {
			// transitionOn is accepted too, since the boss may already be destroyed when the
			// condition is checked.
			public boolean holds() { return battle.bossActive || GameCanvas.transitionOn; }
		});
		assertEquals(6, GameCanvas.musicTrack);
		Phone.waitFor("the boss destroyed", 600, new Phone.Condition() {
			public boolean holds() { return GameCanvas.transitionOn; }
		});
		// Mission 0's boss row gives 60 hit points, and damageBoss caps progress with Math.min, so
		// it is exactly 60.
		assertEquals(60, battle.progress);
		Phone.waitForState(GameCanvas.STATE_MISSION_CLEAR, 200);
		assertNull(game.battle);
		assertTrue(GameCanvas.enemyKills > 0);
		assertTrue(GameCanvas.pendingScore >= 1000);
		// The front layer of missions 0 and 4 steps once per pass at its own speed: 2 x -4 a paint.
		ParallaxBackground map = new ParallaxBackground((byte) 0);
		map.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
		assertEquals(-8, map.scrollOffsets[3]);
	}

	@Test
	public void c_theClearLeadsToTheEvaluationAndTheNextBriefingAndSavesTheRun() throws Exception {
		Phone.waitFor("the clear text", 300, new Phone.Condition() {
			public boolean holds() { return game.holdTimer >= 20; }
		});
		// 500 ticks over mission 0's threshold of 6000 (and under mission 1's): rank 1, shown as B.
		game.elapsedTicks = 6500;
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_EVALUATION, 100);
		assertEquals(1, GameCanvas.missionIndex);
		assertEquals(1, game.hasSaveGame);
		assertEquals(1, game.rank);
		Phone.frames(10);
		// The unlocked weapon is expected from mission 1's row of stageSlots, at randomPick.
		assertEquals(game.stageSlots[1][game.randomPick], GameCanvas.unlockedWeapons[0]);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		assertEquals(1, GameCanvas.missionIndex);
	}

	@Test
	public void d_aNewGameAfterALeftRunStartsAtTheFirstMission() throws Exception {
		Phone.startPlay();
		Phone.leaveToMenu();
		// Leaving a run adds an eighth item, and in e item 1 resumes the saved run.
		assertEquals(8, GameCanvas.mainMenuItems.length);
		Phone.newGame();
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		// A new game restarts at mission 0 even though mission 1 is saved.
		assertEquals(0, GameCanvas.missionIndex);
	}

	@Test
	public void e_continueResumesTheSavedRun() throws Exception {
		Phone.startPlay();
		Phone.leaveToMenu();
		// Cleared so that the asserts below pass only if Continue restores power from the save and
		// the Battle constructor reloads the shot sprites.
		SpriteSheet.power = 0;
		// As after a restart, where plane select has not loaded the shot sprites.
		Battle.attackImage = null;
		Phone.open(1);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		assertNotNull(Battle.attackImage);
		// The run saved at c's evaluation comes back, not the new game left in d.
		assertEquals(1, GameCanvas.missionIndex);
		assertEquals(1, GameCanvas.planeIndex);
		assertTrue(SpriteSheet.power >= 900);
		assertEquals(game.savedPower, SpriteSheet.power);
		assertEquals(game.savedScore, GameCanvas.pendingScore);
		assertArrayEquals(new int[]{2, 0, 0, 0}, Battle.weapons);
	}

	@Test
	public void f_aLostStageRecordsTheBestScoreThenRetriesOrLeaves() throws Exception {
		Phone.startPlay();
		lose();
		// The first best-score entry is expected to hold 1 in its first field and the current
		// score in its second.
		assertEquals(1, game.bestScores[0][0]);
		assertEquals(GameCanvas.pendingScore, game.bestScores[0][1]);
		// The left soft key retries the same mission with the ship back in state 0.
		Phone.press(GameCanvas.KEY_SOFTKEY1);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 30);
		assertEquals(0, SpriteSheet.state);
		assertEquals(1, GameCanvas.missionIndex);
		Phone.startPlay();
		assertEquals(50, game.battle.durability);
		lose();
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_MENU, 30);
	}

	/**
	 * Holds fire and puts the ship, with one point of durability left, in the first wave's way.
	 */
	static void lose() throws InterruptedException {
		Phone.press(GameCanvas.KEY_NUM5);
		// With 1 point left, the next hit in hitShip drops durability to 0 and sets state 8.
		game.battle.durability = 1;
		// Mission 1 opens with four type-1 enemies at y 60, which weave between 50 and 70 in
		// moveEnemies, so a 10 px high ship at y 60 is struck.
		GameCanvas.shipY = 60;
		Phone.waitFor("the ship destroyed", 300, new Phone.Condition() {
			public boolean holds() { return SpriteSheet.state == 8; }
		});
		Phone.press(GameCanvas.KEY_NUM5);
		// Battle.paint starts the wipe to this screen once its explodeTimer reaches 20.
		Phone.waitForState(GameCanvas.STATE_MISSION_FAIL, 100);
		Phone.waitFor("the choices", 300, new Phone.Condition() {
			public boolean holds() { return game.typedChars == game.failText.length(); }
		});
	}
}
