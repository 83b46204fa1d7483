import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import static org.junit.Assert.fail;

/**
 * Starts the game in the headless emulator, as the phone starts it, and waits on painted frames:
 * each test class runs in a JVM of its own, so this starts once per class.
 */
public class Phone {

	static final Object lock = new Object();
	static int frames = 0;

	static GameCanvas start() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
			}
		}).start();
		long end = System.currentTimeMillis() + 60000;
		while(GameMIDlet.canvas == null || DeviceFactory.getDevice() == null){
			if(System.currentTimeMillis() > end) fail("the MIDlet did not start");
			Thread.sleep(20);
		}
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		Field context = display.getClass().getDeclaredField("context");
		context.setAccessible(true);
		((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				synchronized(lock){
					frames++;
					lock.notifyAll();
				}
			}
		});
		return GameMIDlet.canvas;
	}

	/**
	 * Waits until n more frames have been painted.
	 */
	static void frames(int n) throws InterruptedException {
		synchronized(lock){
			int target = frames + n;
			while(frames < target){
				int before = frames;
				lock.wait(10000);
				if(frames == before) fail("no frame painted for 10 s");
			}
		}
	}

	interface Condition { boolean holds(); }

	/**
	 * Waits, frame by frame, until the condition holds; fails after the given number of frames.
	 */
	static void waitFor(String what, int maxFrames, Condition c) throws InterruptedException {
		for(int i = 0; i < maxFrames; i++){
			if(c.holds()) return;
			frames(1);
		}
		if(!c.holds()) fail("not reached in " + maxFrames + " frames: " + what);
	}

	static void waitForState(final int state, int maxFrames) throws InterruptedException {
		waitFor("state " + state + " (now " + GameCanvas.currentState + ")", maxFrames, new Condition() {
			public boolean holds() { return GameCanvas.currentState == state; }
		});
	}

	/**
	 * A press held over two painted frames, then released.
	 */
	static void press(int key) throws InterruptedException {
		GameMIDlet.canvas.keyPressed(key);
		frames(2);
		GameMIDlet.canvas.keyReleased(key);
		frames(1);
	}

	/**
	 * Starts the game and opens the main menu from the title.
	 */
	static GameCanvas startToMenu() throws Exception {
		GameCanvas game = start();
		waitForState(GameCanvas.STATE_TITLE, 200);
		press('1');
		waitForState(GameCanvas.STATE_MENU, 10);
		return game;
	}

	/**
	 * From the menu, a new game: its story, skipped with a key, leads to plane select.
	 */
	static void newGame() throws InterruptedException {
		open(0);
		waitForState(GameCanvas.STATE_STORY, 10);
		press('7');
		waitForState(GameCanvas.STATE_PLANE_SELECT, 10);
	}

	/**
	 * Moves the menu cursor down to the item and selects it.
	 */
	static void open(int item) throws InterruptedException {
		while(GameCanvas.menuIndex != item) press(GameCanvas.KEY_DOWN_ARROW);
		press(GameCanvas.KEY_FIRE);
	}

	/**
	 * From the briefing: waits for its text, starts play, and plays with strong shots until the
	 * mission-clear screen.
	 */
	static void playToClear() throws InterruptedException {
		startPlay();
		SpriteSheet.power = 900;
		waitForState(GameCanvas.STATE_MISSION_CLEAR, 1500);
	}

	static void startPlay() throws InterruptedException {
		waitFor("the briefing's text", 300, new Condition() {
			public boolean holds() { return GameMIDlet.canvas.holdTimer >= 20; }
		});
		press(GameCanvas.KEY_FIRE);
		waitForState(GameCanvas.STATE_PLAY, 100);
	}

	/**
	 * From play, through the pause menu's last item, to the main menu.
	 */
	static void leaveToMenu() throws InterruptedException {
		press(GameCanvas.KEY_SOFTKEY1);
		waitForState(GameCanvas.STATE_PAUSE, 10);
		while(GameCanvas.menuIndex != 3) press(GameCanvas.KEY_DOWN_ARROW);
		press(GameCanvas.KEY_FIRE);
		waitForState(GameCanvas.STATE_MENU, 10);
	}
}
