/*
 * Plays the end of a chapter on one emulator. The tests run in name order, and each starts where
 * the previous one left off: a ends at chapter 2's first stage start, b at plane select and c at
 * the menu. GameCanvas statics are set directly to jump to a chapter's last missions.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The end of chapter 1 with the next difficulty unlocked, the difficulty menu, chapter 3's
 * epilogue, and the saves read again by a restarted game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {

	static GameCanvas game;
	/**
	 * The weapon unlocked at a's evaluation, kept so that d can expect the restarted game to read
	 * the same value back.
	 */
	static int unlocked;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToMenu();
	}

	@Test
	public void a_theLastMissionEndsTheChapterAndUnlocksTheNextDifficulty() throws Exception {
		GameCanvas.missionIndex = 6;
		Phone.newGame();
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		Phone.playToClear();
		next(GameCanvas.STATE_EVALUATION);
		// Ten painted frames give the evaluation screen time to pick the unlocked weapon before it
		// is read.
		Phone.frames(10);
		unlocked = GameCanvas.unlockedWeapons[0];
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		assertEquals(7, GameCanvas.missionIndex);
		Phone.playToClear();
		// Mission 7's clear leads to the ending, not to an evaluation, so it is this chapter's
		// last mission.
		next(GameCanvas.STATE_ENDING);
		assertEquals(GameCanvas.pendingScore, game.bestScores[0][1]);
		// The ending may run up to 1000 frames before chapter 2 opens at mission 0.
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 1000);
		assertEquals(2, GameCanvas.chapter);
		assertEquals(0, GameCanvas.missionIndex);
		assertEquals(1, game.unlockedChapter);
	}

	@Test
	public void b_theDifficultyMenuSetsTheChapter() throws Exception {
		Phone.startPlay();
		Phone.leaveToMenu();
		// With one chapter unlocked, the menu offers two difficulties, and the down arrow picks
		// the second, chapter 2.
		assertEquals(2, game.difficultyNames.length);
		Phone.open(0);
		Phone.waitForState(GameCanvas.STATE_DIFFICULTY, 10);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_PLANE_SELECT, 10);
		assertEquals(2, GameCanvas.chapter);
	}

	@Test
	public void c_chapter3EndsInTheEpilogueAndTheMenu() throws Exception {
		// Set while b's plane select is showing, so the fire press starts mission 8 of chapter 3.
		GameCanvas.chapter = 3;
		GameCanvas.missionIndex = 8;
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		Phone.playToClear();
		next(GameCanvas.STATE_ENDING);
		Phone.frames(10);
		assertEquals(true, GameCanvas.endingLine > 0);
		Phone.waitForState(GameCanvas.STATE_MENU, 300);
		assertEquals(1, GameCanvas.chapter);
		assertEquals(0, GameCanvas.missionIndex);
	}

	@Test
	public void d_savesSurviveARestart() throws Exception {
		int best = game.bestScores[0][1];
		// These statics are cleared first, so the asserts below can only pass if the new canvas
		// reads them back from the record store that Phone keeps in memory.
		GameCanvas.maxMission = 0;
		GameCanvas.unlockedCount = 0;
		GameCanvas.unlockedWeapons[0] = -1;
		GameCanvas restarted = new GameCanvas(null);
		restarted.setState(GameCanvas.STATE_MENU);
		assertEquals(1, restarted.hasSaveGame);
		assertEquals(7, GameCanvas.maxMission);
		assertEquals(best, restarted.bestScores[0][1]);
		assertEquals(1, restarted.unlockedChapter);
		assertEquals(unlocked, GameCanvas.unlockedWeapons[0]);
		assertEquals(1, GameCanvas.unlockedCount);
	}

	/**
	 * Waits for the clear screen's text, then a key leads on.
	 */
	static void next(int state) throws InterruptedException {
		Phone.waitFor("the clear text", 300, new Phone.Condition() {
			public boolean holds() { return game.holdTimer >= 20; }
		});
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(state, 100);
	}
}
