import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameCanvas, shows it and drives its frames. GameCanvas.paint draws
 * and reads input once per repaint and its timer counts ten ticks a second, so the loop repaints
 * about every 100 ms.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	/**
	 * The one canvas; Battle reaches its tables and state changes through it.
	 */
	static GameCanvas canvas = null;
	private boolean running = false;

	protected void startApp() {
		if(canvas == null) canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		if(!running){
			running = true;
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		while(running){
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	public void exitGame() {
		running = false;
		notifyDestroyed();
	}
}
