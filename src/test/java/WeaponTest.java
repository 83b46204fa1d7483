/*
 * Drives one running game through the Phone harness. start() boots to the menu, begins a new game
 * and enters play once, and the tests then run in name order against that same GameCanvas and
 * battle. Each test therefore depends on state left by the ones before: d leaves weapons at
 * {1,3,4,0}, and e expects its item to fill the empty last slot. Tests that set battle fields
 * directly pause first, so no frame runs until they resume.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Play's controls: fire on and off, pause, the loadout, items, the shock wave and the pause menu;
 * and the rules of hits, kills and weapons, checked while play is paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {

	/**
	 * Set once in start() and shared by every test, so state carries from test to test.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToMenu();
		Phone.newGame();
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_STAGE_START, 10);
		Phone.startPlay();
	}

	@Test
	public void a_key5TurnsFireOffAndOn() throws Exception {
		Phone.press(GameCanvas.KEY_NUM5);
		// Key 5 toggles Battle.autoFire; with it off, 16 frames must pass with no type-1 shot in
		// flight.
		assertFalse(Battle.autoFire);
		Phone.frames(16);
		assertEquals(0, shots(1));
		Phone.press(GameCanvas.KEY_NUM5);
		Phone.frames(3);
		assertTrue(shots(1) > 0);
	}

	@Test
	public void b_theRightSoftKeyPausesAndResumes() throws Exception {
		pause();
		// The frame counter must not move while paused and must grow again after resuming.
		int frame = game.battle.frame;
		Phone.frames(5);
		assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.currentState);
		assertEquals(frame, game.battle.frame);
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
		Phone.frames(2);
		assertTrue(game.battle.frame > frame);
	}

	@Test
	public void c_hitsKillsItemsAndWeaponRules() throws Exception {
		pause();
		Battle b = game.battle;
		int durability = b.durability;
		b.hitShip();
		assertEquals(durability - 1, b.durability);
		assertEquals(7, SpriteSheet.state);
		// The first hit cost one durability and set SpriteSheet.state to 7, and a second hit at
		// once must leave durability unchanged; state is reset to 0 so later tests start clear.
		b.hitShip();
		assertEquals(durability - 1, b.durability);
		SpriteSheet.state = 0;

		int kills = GameCanvas.enemyKills;
		int score = GameCanvas.pendingScore;
		b.addEnemy(2, 100, 100, 2, 0);
		int[] enemy = b.enemies[0];
		// addEnemy returns no slot, so the loop scans for a live entry (element 0 nonzero) whose
		// element 3 is 2.
		for(int i = 1; enemy[0] == 0 || enemy[3] != 2; i++) enemy = b.enemies[i];
		b.damageEnemy(enemy, 1);
		// Element 0 drops from 2 to 1 with no kill; the next point brings it to 0, counts one kill
		// and adds 30 to pendingScore.
		assertEquals(1, enemy[0]);
		assertEquals(kills, GameCanvas.enemyKills);
		b.damageEnemy(enemy, 1);
		assertEquals(0, enemy[0]);
		assertEquals(kills + 1, GameCanvas.enemyKills);
		assertEquals(score + 30, GameCanvas.pendingScore);

		b.durability = 35;
		b.pickUp(1);
		assertEquals(40, b.durability);
		int bonus = GameCanvas.bonusCount;
		b.pickUp(2);
		assertEquals(bonus + 1, GameCanvas.bonusCount);

		// weaponFor maps a slot array to a weapon id: {1,2,3,0} must give 17 and {4,1,0,0} at most
		// 15.
		assertEquals(17, b.weaponFor(new int[]{1, 2, 3, 0}));
		assertTrue(b.weaponFor(new int[]{4, 1, 0, 0}) <= 15);
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
	}

	@Test
	public void d_theLoadoutSetsBaseAndCombinationAndRemovesAWeapon() throws Exception {
		// With slots {1,2,0,0}, opening the loadout must show base 0, combination 16 and
		// comboSlots equal to those slots.
		Battle.weapons = new int[]{1, 2, 0, 0};
		Phone.press(GameCanvas.KEY_SOFTKEY1);
		Phone.waitForState(GameCanvas.STATE_PAUSE, 10);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_LOADOUT, 10);
		Phone.frames(2);
		assertEquals(0, game.battle.baseWeapon);
		assertEquals(16, game.battle.comboWeapon);
		assertArrayEquals(new int[]{1, 2, 0, 0}, Battle.comboSlots);

		Battle.weapons = new int[]{1, 2, 3, 4};
		// Two fire presses remove the 2 from {1,2,3,4} and shift the rest left to {1,3,4,0}; the
		// combination then becomes 29.
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.press(GameCanvas.KEY_FIRE);
		assertArrayEquals(new int[]{1, 3, 4, 0}, Battle.weapons);
		Phone.frames(2);
		assertEquals(29, game.battle.comboWeapon);
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
		Phone.frames(4);
		assertTrue(shots(3) > 0 && shots(4) > 0);
	}

	@Test
	public void e_aWeaponItemTouchedFillsTheNextSlot() throws Exception {
		pause();
		// Item slot 0 is placed on the ship with element 3 set to 4; element 0 set to 1 makes it
		// live, and the touch must put weapon 2 in the empty last slot.
		int[] item = game.battle.items[0];
		item[1] = GameCanvas.shipX;
		item[2] = GameCanvas.shipY;
		item[3] = 4;
		item[0] = 1;
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
		Phone.frames(2);
		assertArrayEquals(new int[]{1, 3, 4, 2}, Battle.weapons);
	}

	@Test
	public void f_theChargedShockWaveHurtsAnEnemy() throws Exception {
		pause();
		// The enemy's y is chosen away from the ship, and its 500 in element 4 marks it for the
		// search that follows.
		game.battle.addEnemy(2, 150, GameCanvas.shipY > 100 ? 40 : 150, 500, 0);
		int[] enemy = game.battle.enemies[0];
		for(int i = 1; enemy[4] != 500; i++) enemy = game.battle.enemies[i];
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
		Phone.press(GameCanvas.KEY_NUM3);
		assertTrue(Battle.charging);
		// A second press while charging must keep the charge and fire no wave; only after
		// fireCooldown reaches 20 does a third press release it.
		Phone.press(GameCanvas.KEY_NUM3);
		assertTrue(Battle.charging);
		assertFalse(SpriteSheet.waveFired);
		Phone.waitFor("the charge", 40, new Phone.Condition() {
			public boolean holds() { return GameCanvas.fireCooldown >= 20; }
		});
		Phone.press(GameCanvas.KEY_NUM3);
		assertFalse(Battle.charging);
		Phone.waitFor("the wave's end", 40, new Phone.Condition() {
			public boolean holds() { return !SpriteSheet.waveFired; }
		});
		// Worked example: at level 2 the wave must leave 500 - 20 = 480.
		assertEquals(500 - 10 * SpriteSheet.level, enemy[4]);
	}

	@Test
	public void g_thePauseMenuOpensHelpGoesBackAndLeaves() throws Exception {
		Phone.press(GameCanvas.KEY_SOFTKEY1);
		Phone.waitForState(GameCanvas.STATE_PAUSE, 10);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_DESCRIPTION, 10);
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PAUSE, 10);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_PLAY, 10);
		// Leaving to the menu must drop the battle, so game.battle is null.
		Phone.leaveToMenu();
		assertNull(game.battle);
	}

	static void pause() throws InterruptedException {
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_PAUSED, 10);
	}

	/**
	 * Ship shots in flight of one slot type.
	 */
	static int shots(int type) {
		int n = 0;
		for(int i = 0; i < game.battle.shots.length; i++){
			// Element 0 equal to 1 marks a shot in flight; element 3 holds its slot type.
			if(game.battle.shots[i][0] == 1 && game.battle.shots[i][3] == type) n++;
		}
		return n;
	}
}
