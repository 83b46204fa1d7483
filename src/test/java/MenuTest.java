/*
 * Walks the main menu in name order on one emulator, and each test starts and ends at the menu.
 * Screens are opened by menu index through Phone.open and left with the right soft key. The music
 * player and the loop's flag are private, so they are read by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start, the main menu's screens, sound on and off, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	@Test
	public void a_theSplashLeadsToTheTitleAndAKeyOpensTheMenu() throws Exception {
		assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.currentState);
		Phone.waitForState(GameCanvas.STATE_TITLE, 200);
		// Any key leaves the title; Phone.startToMenu uses '1' and this test uses '9'.
		Phone.press('9');
		Phone.waitForState(GameCanvas.STATE_MENU, 10);
		// Seven items without a saved run; PlayTest expects eight once a run has been saved.
		assertEquals(7, GameCanvas.mainMenuItems.length);
	}

	@Test
	public void b_helpScrollsAndTheRightSoftKeyComesBack() throws Exception {
		Phone.open(4);
		Phone.waitForState(GameCanvas.STATE_DESCRIPTION, 10);
		// Up at the top must keep the scroll at 0.
		Phone.press(GameCanvas.KEY_UP_ARROW);
		assertEquals(0, GameCanvas.descScroll);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		assertTrue(GameCanvas.descScroll >= 2);
		// Leaving help resets the scroll to 0.
		back();
		assertEquals(0, GameCanvas.descScroll);
	}

	@Test
	public void c_worldArmoryAndScoresOpenAndComeBack() throws Exception {
		Phone.open(5);
		Phone.waitForState(GameCanvas.STATE_WORLD, 10);
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		assertTrue(GameCanvas.creditIndex > 0);
		back();
		Phone.open(1);
		Phone.waitForState(GameCanvas.STATE_ARMORY, 10);
		// The test expects the down arrow to leave weaponIndex at 0 in a fresh game.
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		assertEquals(0, GameCanvas.weaponIndex);
		back();
		Phone.open(2);
		Phone.waitForState(GameCanvas.STATE_SCORE, 10);
		back();
	}

	@Test
	public void d_soundOffStopsTheMusicAndOnStartsIt() throws Exception {
		assertEquals(Player.STARTED, music().getState());
		Phone.open(3);
		Phone.waitForState(GameCanvas.STATE_SOUND_MENU, 10);
		// The sound menu's second row turns sound off and its first row turns it on; each choice
		// returns to the menu.
		Phone.press(GameCanvas.KEY_DOWN_ARROW);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_MENU, 10);
		assertFalse(GameCanvas.soundEnabled);
		assertTrue(music().getState() != Player.STARTED);
		Phone.open(3);
		Phone.press(GameCanvas.KEY_UP_ARROW);
		Phone.press(GameCanvas.KEY_FIRE);
		Phone.waitForState(GameCanvas.STATE_MENU, 10);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void e_exitEndsTheMidlet() throws Exception {
		Phone.open(6);
		Phone.waitForState(GameCanvas.STATE_CREDITS, 10);
		// Reads the canvas's private midlet and that MIDlet's running flag, polled in real time
		// every 20 ms for up to 10 s.
		Field midlet = GameCanvas.class.getDeclaredField("midlet");
		midlet.setAccessible(true);
		Field running = GameMIDlet.class.getDeclaredField("running");
		running.setAccessible(true);
		// The loop stops with the MIDlet, so no frame is painted to wait on.
		long end = System.currentTimeMillis() + 10000;
		while(running.getBoolean(midlet.get(game)) && System.currentTimeMillis() < end) Thread.sleep(20);
		assertFalse(running.getBoolean(midlet.get(game)));
	}

	static void back() throws InterruptedException {
		// The right soft key takes each help, world, armory and score screen back to the menu
		// within 10 frames.
		Phone.press(GameCanvas.KEY_SOFTKEY2);
		Phone.waitForState(GameCanvas.STATE_MENU, 10);
	}

	static Player music() throws Exception {
		Field player = GameCanvas.class.getDeclaredField("musicPlayer");
		player.setAccessible(true);
		// musicPlayer is static, so get takes null as its instance.
		return (Player) player.get(null);
	}
}
