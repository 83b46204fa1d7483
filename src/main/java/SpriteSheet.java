import javax.microedition.lcdui.Image;

/**
 * The player's ship: its sprite sheet and its state during play.
 */
public class SpriteSheet {

	/**
	 * 0 flying, 7 just hit (a short blink), 8 destroyed.
	 */
	static int state = 0;
	/**
	 * Shot strength; the HUD sets it from power.
	 */
	static int level = 1;
	static int power = 0;
	/**
	 * Frames the shock wave has swept so far.
	 */
	static int counter = 0;
	static boolean waveFired = false;

	Image image;

	/**
	 * The ship starts whole; power is kept.
	 */
	public SpriteSheet() {
		image = GameCanvas.loadImage("player.png");
		state = 0;
		counter = 0;
		waveFired = false;
	}
}
