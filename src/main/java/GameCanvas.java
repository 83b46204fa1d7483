/*
 * Runs the whole game on one full-screen canvas as a state machine keyed by the byte in
 * currentState. Each paint call draws the screen for the current state and then polls the last key
 * through handleInput, so drawing and input both advance once per frame. setState performs the
 * entry work for a state (loading images, choosing music, resetting counters, saving) before it
 * assigns currentState, while some transitions assign currentState directly and skip that work.
 * Progress, best scores, the unlocked chapter and unlocked weapons live in four record stores,
 * which loadGame reads and saveGame writes. Much of the state is static and shared with Battle,
 * SpriteSheet and ParallaxBackground.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Key events only record a code in pressedKey. Nothing is acted on until the next paint reaches
 * handleInput, so each key is handled in step with drawing.
 */
public class GameCanvas extends FullCanvas implements CommandListener {

	/**
	 * State codes are distinct bytes with no ordering meaning: STATE_EVALUATION is 118 although it
	 * is listed between 111 and 112. Only equality against currentState is ever tested.
	 */
	public static final byte STATE_CREDITS = 99;
	public static final byte STATE_TITLE = 100;
	public static final byte STATE_PLANE_SELECT = 101;
	public static final byte STATE_MENU = 102;
	public static final byte STATE_PLAY = 103;
	public static final byte STATE_PAUSE = 104;
	public static final byte STATE_DESCRIPTION = 105;
	public static final byte STATE_SOUND_MENU = 106;
	public static final byte STATE_WORLD = 107;
	public static final byte STATE_SCORE = 108;
	public static final byte STATE_PAUSED = 109;
	public static final byte STATE_MISSION_FAIL = 110;
	public static final byte STATE_MISSION_CLEAR = 111;
	public static final byte STATE_EVALUATION = 118;
	public static final byte STATE_ENDING = 112;
	public static final byte STATE_IDLE = 113;
	public static final byte STATE_STORY = 114;
	public static final byte STATE_SPLASH = 115;
	public static final byte STATE_LOADOUT = 116;
	public static final byte STATE_STAGE_START = 117;
	public static final byte STATE_ARMORY = 119;
	public static final byte STATE_DIFFICULTY = 120;
	/**
	 * currentState starts at TITLE, but the constructor immediately calls setState(STATE_SPLASH).
	 * The value 98 in returnState matches no state, so the help, sound and score screens rely on
	 * the caller setting returnState before they are entered; paint draws only a black screen for
	 * an unmatched state.
	 */
	public static byte currentState = STATE_TITLE;
	public static byte returnState = 98;

	/**
	 * The negative values are the device codes that keyPressed receives for the arrows, fire and
	 * the soft keys. The positive values are the character codes of the digit keys, as MIDP
	 * reports them: 50 is '2' and 57 is '9'.
	 */
	public static final byte KEY_UP_ARROW = -1;
	public static final byte KEY_DOWN_ARROW = -2;
	public static final byte KEY_LEFT_ARROW = -3;
	public static final byte KEY_RIGHT_ARROW = -4;
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_SOFTKEY1 = -6;
	public static final byte KEY_SOFTKEY2 = -7;
	/**
	 * Holds one key code from the last event, and 0 means no key. handleInput returns at once on
	 * 0. Most branches clear the code once they have used it, so a held key acts once. In PLAY the
	 * movement branches leave it set and keyRepeated refreshes it, so the ship keeps moving every
	 * frame until keyReleased clears it.
	 */
	private static int pressedKey = 0;
	public static int menuIndex = 0;
	public static int counter = 0;
	public static int soundIndex = 0;
	public static int difficultyIndex = 0;
	public static int creditIndex = 0;
	public static int descScroll = 0;
	public static int weaponIndex = 0;
	public static int endingLine = 0;
	public static byte introFrame = 0;
	public static byte planeIndex = 0;
	public static byte titleFrame = 0;
	/**
	 * Slot 0 of Battle.weapons always holds the plane's own weapon, written on plane select. The
	 * loadout cursor therefore runs only over slots 1 to 3.
	 */
	public static byte selectedSlot = 1;
	/**
	 * Is 0 or 1. It is used directly as the index into removeConfirmItems, so it selects which of
	 * the two texts the loadout screen shows.
	 */
	public static byte weaponMenuOpen = 0;
	private GameMIDlet midlet;

	/**
	 * Stamped when TITLE is entered. The CREDITS state exits the MIDlet once 1500 ms have passed
	 * since this stamp.
	 */
	public static long splashTime = 0L;
	private long frameTime = 0L;

	Image bgImage = null;
	Image logoImage1 = null;
	Image logoImage2 = null;
	Image titleImage = null;
	Image menuFrameImage = null;
	Image gameOverImage = null;
	static Image uiImage = null;
	static Image uiImage2 = null;
	static Image[] planeImages = new Image[5];
	byte[] cycleOrder = {1,3,2,0};
	static byte missionIndex = 0;
	static byte maxMission = 0;
	public static byte savedPlaneIndex = 0;
	int savedPower = 0;
	/**
	 * Ship position in screen pixels. handleInput clamps it during play, and the briefing screen
	 * sets it to where its fly-in animation stops.
	 */
	static int shipX = 10;
	static int shipY = 100;
	/**
	 * 0 means right or idle, 1 left, 2 up and 3 down, as set by the PLAY key branches. It is
	 * passed to battle.update every frame, and keyReleased resets it to 0.
	 */
	byte moveDir = 0;
	/**
	 * Score of the current run. The HUD draws it, record store 0 saves it, and it is compared with
	 * the best-score table when a run ends.
	 */
	static int pendingScore = 0;
	static int savedScore = 0;
	int[] savedWeapons = {0,0,0,0};
	Font font;
	/**
	 * Layout is computed from these fixed 176×208 sizes rather than from getWidth and getHeight.
	 * Only the full-screen clear in paint uses the real canvas size.
	 */
	static int screenWidth = 176;
	static int screenHeight = 208;
	/**
	 * Written by the help, armory and credits drawing code each frame and read by handleInput. A
	 * scroll key is therefore honoured according to what the last drawn frame showed.
	 */
	boolean canScrollDown = false;
	boolean canScrollUp = false;
	/**
	 * While this is true during PLAY, paint counts fadeTimer up to 40 and then runs drawWipe into
	 * MISSION_CLEAR. It also stops the left soft key from opening the pause menu. Entering
	 * MISSION_CLEAR sets it back to false.
	 */
	static boolean transitionOn = false;
	/**
	 * Raised by a key press in STAGE_START or MISSION_CLEAR once holdTimer has reached 20. The
	 * screen's drawing code then plays its closing animation and clears the flag before it changes
	 * state.
	 */
	boolean stageComplete = false;
	static boolean soundEnabled = true;
	static boolean pausedByHide = false;
	ParallaxBackground levelMap = null;
	SpriteSheet sprites = null;
	Battle battle = null;
	/**
	 * setState(STATE_MENU) replaces this array with seven items when hasSaveGame is 0 and eight
	 * items otherwise. handleInput maps each index to a target state by checking hasSaveGame
	 * again.
	 */
	public static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6b66\u88c5\u5217\u8868",
			"\u673a\u5e08\u6218\u7ee9", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u8bf4\u660e",
			"\u5e7b\u60f3\u5927\u9646", "\u79bb\u5f00\u6218\u573a"};
	String pausedText = "\u6e38\u620f\u5df2\u6682\u505c";
	public static final String[] pauseMenuItems = {"\u6b66\u5668\u53d8\u66f4", "\u64cd\u4f5c\u8bf4\u660e",
			"\u8fd4\u56de\u6e38\u620f", "\u79bb\u5f00\u6218\u573a"};
	public static final String[] removeConfirmItems = {"\u6d88\u9664\u6b66\u5668", "\u662f\u5426\u6d88\u9664"};
	/**
	 * Indexes 0 to 33 are the weapon ids that Battle.weaponFor returns and that unlockedWeapons
	 * stores. The trailing comments number them in groups of four.
	 */
	public static final String[] weaponNames = {
		"\u7535\u78c1\u673a\u70ae", "\u7535\u78c1\u673a\u70ae2", "\u7535\u78c1\u673a\u70ae3", "\u96f7\u5c04\u673a\u70ae4", //0,1,2,3
		"\u5149\u5b50\u70ae", "\u5149\u5b50\u70ae2", "\u5149\u5b50\u70ae3", "\u4e2d\u5b50\u70ae", //4,5,6,7
		"\u96f7\u51fb\u70ae", "\u96f7\u51fb\u70ae2", "\u96f7\u51fb\u70ae3", "\u96f7\u795e\u70ae", //8,9,10,11
		"\u6d41\u661f\u5f39", "\u6d41\u661f\u5f392", "\u6d41\u661f\u5f393", "\u6563\u5c04\u6d41\u661f\u70ae", //12,13,14,15
		"\u822a\u7a7a\u70b8\u5f39", "\u822a\u7a7a\u70b8\u5f39\u6539", "\u8ddf\u8e2a\u7206\u5f39", "\u8bf1\u5bfc\u7206\u5f39", //16,17,18,19
		"\u8bf1\u5bfc\u7206\u5f39\u6539", "\u7535\u5b50\u76fe", "\u7535\u5b50\u76fe\u6539", "\u592a\u9633\u5251", //20,21,22,23
		"\u5de1\u822a\u5bfc\u5f39", "\u5de1\u822a\u5bfc\u5f39\u6539", "\u673a\u5173\u67aa", "\u673a\u5173\u67aa\u6539", //24,25,26,27
		"\u673a\u5173\u70ae", "\u6d6e\u6e38\u673a\u96f7", "\u6d6e\u6e38\u673a\u96f7\u6539", "\u51b2\u51fb\u6ce2", //28,29,30,31
		"\u51b2\u51fb\u6ce2\u6539", "\u8d85\u51b2\u51fb\u6ce2" //32,33
	};
	/**
	 * Unlocked weapon ids packed at the front of the array, with -1 filling the rest;
	 * unlockedCount is the number of filled entries. loadGame(3) in the constructor fills the
	 * array, and recordUnlock appends to it.
	 */
	public static int[] unlockedWeapons = new int[34];
	/**
	 * One row for each of ranks 0, 1 and 2. The evaluation screen unlocks
	 * stageSlots[rank][randomPick]; ranks 3 and 4 have no row and unlock nothing.
	 */
	public final int[][] stageSlots = {
		{33,28,23,18,22,24,17,20},
		{22,32,27,20,24,29,16},
		{3,7,11,15,31,26,19}
	};
	/**
	 * For each weapon id, four slot values from 1 to 4, with 0 meaning empty. Drawing code turns
	 * each value v into the 15-pixel icon at x = 18 + (v-1)*15 in uiImage. Ids 0 to 15 are a
	 * single kind repeated one to four times.
	 */
	public final int[][] weaponSlots = {
		{1,0,0,0},{1,1,0,0},{1,1,1,0},{1,1,1,1},
		{2,0,0,0},{2,2,0,0},{2,2,2,0},{2,2,2,2},
		{3,0,0,0},{3,3,0,0},{3,3,3,0},{3,3,3,3},
		{4,0,0,0},{4,4,0,0},{4,4,4,0},{4,4,4,4},
		{1,2,0,0},{1,2,3,0},{1,3,2,4},{1,3,0,0},
		{1,3,2,0},{2,3,0,0},{2,3,4,0},{2,1,3,4},
		{2,4,0,0},{2,4,3,0},{3,2,0,0},{3,2,1,0},
		{3,2,1,4},{3,4,0,0},{3,4,1,0},{4,2,0,0},
		{4,2,3,0},{4,2,3,1}
	};
	/**
	 * Four rows of {plane index, score}, kept in descending score order by sortScores. Updates
	 * only change the score in the row that already holds that plane, and swaps move whole rows.
	 * The set of plane values therefore stays what loadGame gave, which is one row per plane when
	 * no store exists.
	 */
	int[][] bestScores = new int[4][2];
	public static final String[] soundOptions = {"\u58f0\u97f3  \u5f00", "\u58f0\u97f3  \u5173"};
	String[] stageNames = {"\u7b2c \u4e00 \u5173", "\u7b2c \u4e8c \u5173", "\u7b2c \u4e09 \u5173", "\u7b2c \u56db \u5173",
			"\u7b2c \u4e94 \u5173", "\u7b2c \u516d \u5173", "\u7b2c \u4e03 \u5173"};
	String[] creditLines = {"-\u5236\u4f5c\u6210\u5458-", "\u6765\u81ea\u5f20\u8fdc\u5e7b\u60f3\u5927\u9646",
			"\u7684\u82cd\u7a7a\u98de\u7ffcZERO\u7531", "\u4e0b\u5217\u5f00\u53d1\u4eba\u5458\u503e\u60c5",
			"\u5949\u732e\u3002", "\u6e38\u620f\u7b56\u5212\uff1a\u5f20\u8fdc",
			"\u7f8e\u672f\u8bbe\u8ba1\uff1a\u5f20\u8fdc", "\u7a0b\u5f0f\u8bbe\u8ba1\uff1a\u738b\u6d9b",
			"\u97f3\u4e50\u97f3\u6548\uff1a\u9648\u5e73", "\u6e38\u620f\u6d4b\u8bd5\uff1a\u8d75\u5b81"};
	String[] endingLines = {"\u4f34\u968f\u7740\u6eda\u6eda\u7684\u6d53\u70df",
			"\u548c\u6fc0\u70c8\u7684\u7206\u70b8\uff0c\u8d85", "\u4eba\u578b\u673a\u52a8\u5175\u5668\u96f7\u683c",
			"\u8428\u65af\u88ab\u6467\u6bc1\u4e86\u2026\u2026", "\u6218\u4e89\u53ef\u80fd\u56e0\u6b64\u800c\u7ec8",
			"\u7ed3\uff0c\u4e5f\u53ef\u80fd\u4f1a\u7ee7\u7eed", "\u76f8\u6301\u4e0b\u53bb\uff0c\u4e0d\u8fc7\u4e0d",
			"\u7ba1\u672a\u6765\u5982\u4f55\u8fd9\u573a\u60ca", "\u5fc3\u52a8\u9b44\u6218\u6597\u90fd\u5c06\u4f1a",
			"\u88ab\u4eba\u4eec\u6240\u7262\u8bb0\u2014\u8d85", "\u5175\u5668\u96f7\u683c\u8428\u65af\u548c\u8054",
			"\u90a6\u65b0\u578b\u6218\u673a\u7684\u51b3\u6218", "\u3002\u4f46\u662f\u968f\u7740\u65f6\u95f4\u7684",
			"\u6d41\u901d\u50cf\u7f57\u683c\u8fd9\u6837\u4e00", "\u7fa4\u4f18\u79c0\u673a\u5e08\u5c06\u6084\u6084",
			"\u7684\u6d88\u5931\u5728\u4eba\u4eec\u7684\u8bb0", "\u5fc6\u4e2d\uff0c\u6162\u6162\u7684\u2026\u2026",
			"\u57cb\u6ca1\u4e8e\u2026\u2026\u5386\u53f2\u7684", "\u957f\u6cb3\u4e2d\u2026\u2026           "};
	String[] missionTitles = {"\u4efb\u52a11", "\u4efb\u52a12", "\u4efb\u52a13", "\u4efb\u52a14", "\u4efb\u52a15", "\u4efb\u52a16",
			"\u4efb\u52a17", "\u4efb\u52a18", "\u4efb\u52a19"};
	String[] missionIntros = {
	" \u57fa\u5730\u4e0a\u7a7a\u9884\u8b66\u3002\u654c\u5927\u578b\u822a\u7a7a\u7f16\u961f\u63a5\u8fd1\u4e2d\uff0c\u6211\u65b0\u578b\u6218\u673a\u7acb\u5373\u51fa\u52a8\u62e6\u622a\u3002",
	" \u585e\u62c9\u5a1c\u8352\u539f\u7a7a\u6218\u3002\u5e1d\u56fd\u65b0\u6b66\u5668LX-101\u6e38\u96bc\u6781\u5176\u62a4\u822a\u7f16\u961f\u63a5\u8fd1\u4e2d\uff0c\u6218\u6597\u90e8\u961f\u7acb\u5373\u51fa\u51fb\u3002",
	" \u57ce\u5e02\u9632\u536b\u6218\u3002\u897f\u90e8\u5546\u4e1a\u90fd\u5e02\u51fa\u73b0\u654c\u4eba\u822a\u7a7a\u5927\u961f\u53ca\u91cd\u578b\u673aT-01\u3002\u57ce\u5e02\u9632\u536b\u6218\u6597\u5f00\u59cb\u3002",
	" \u8d85\u5175\u5668\u786e\u8ba4\u3002\u654c\u4eba\u6b63\u5728\u5317\u8428\u4f26\u65af\u6c99\u6f20\u8bd5\u9a8c\u65b0\u578b\u8d85\u673a\u52a8\u5175\u5668\u5df2\u7ecf\u786e\u8ba4\uff0c\u7a81\u88ad\u5f00\u59cb\u3002",
	" \u56de\u6536\u90e8\u961f\u62e6\u622a\u3002\u672c\u6b21\u4f5c\u6218\u76ee\u7684\u662f\u963b\u6b62\u654c\u5e1d\u56fd\u524d\u5f80\u5317\u8428\u4f26\u65af\u56de\u6536\u96f7\u683c\u8428\u65af\u6b8b\u9ab8\u7684\u90e8\u961f\u3002",
	" \u6fc0\u6218\u8054\u90a6\u9996\u90fd\u3002\u5e1d\u56fd\u607c\u7f9e\u6210\u6012\u5728\u6211\u9996\u90fd\u9644\u8fd1\u96c6\u7ed3\u4e86\u5927\u6279\u90e8\u961f\uff0c\u7edd\u4e0d\u80fd\u8ba9\u654c\u4eba\u5f97\u901e\u3002",
	" \u5e1d\u56fd\u9632\u536b\u7ebf\u7a81\u7834\u3002\u5730\u9762\u4e0a\u7684\u6210\u529f\u4f5c\u6218\u4f7f\u6211\u4eec\u8d62\u5f97\u4e86\u53cd\u51fb\u7684\u8d44\u672c\uff0c\u4e0b\u4e2a\u76ee\u6807\u662f\u5b87\u5b99\u3002",
	" \u6050\u6016\u7684\u5a01\u80c1\u3002\u6211\u4eec\u7684\u77db\u5934\u5df2\u7ecf\u76f4\u6307\u654c\u4eba\u7684\u5fc3\u810f\uff0c\u4f46\u662f\u5e1d\u56fd\u7684\u6001\u5ea6\u4e3a\u4f55\u8fd8\u5982\u6b64\u51b7\u9759\u2026\u2026",
	" \u51b3\u6218\u5e1d\u56fd\u4e3b\u529b\u3002\u5e1d\u56fd\u822a\u7a7a\u90e8\u961f\u4e3b\u529b\u51fa\u73b0\u8feb\u8fd1\u4e2d\uff0c\u6218\u6597\u90e8\u961f\u5168\u4f53\u51fa\u51fb\u8fce\u63a5\u6700\u7ec8\u51b3\u6218\u3002"
	};
	String[] missionResults = {
	" \u654c\u822a\u7a7a\u7f16\u961f\u5168\u6b7c\uff0c\u5927\u578b\u673aBX-502\u7a7a\u4e2d\u9738\u738b\u51fb\u7834\u3002",
	" \u654c\u822a\u7a7a\u7f16\u961f\u51fb\u7834\uff0c\u5e1d\u56fd\u65b0\u6b66\u5668LX-101\u6e38\u96bc\u51fb\u843d\u6210\u529f\u3002",
	" \u654c\u822a\u7a7a\u7f16\u961f\u51fb\u7834\uff0c\u897f\u90e8\u5546\u4e1a\u90fd\u5e02\u9632\u536b\u6210\u529f\u3002",
	" \u8d85\u5175\u5668\u96f7\u683c\u8428\u65af\u8bd5\u9a8c\u578b\u786e\u8ba4\u5e76\u6210\u529f\u51fb\u843d\u3002\u5e1d\u56fd\u7684\u8ba1\u5212\u4e5f\u5c06\u968f\u4e4b\u8986\u706d\u3002",
	" \u654c\u56de\u6536\u90e8\u961f\u6210\u529f\u963b\u622a\uff0c\u96f7\u683c\u8428\u65af\u7684\u4e00\u4e2a\u788e\u7247\u4ed6\u4eec\u4e5f\u6ca1\u80fd\u5e26\u8d70\u3002",
	" \u8fdb\u653b\u6211\u4eec\u9996\u90fd\u5f97\u654c\u4eba\u5df2\u64a4\u9000\uff0c\u9996\u90fd\u635f\u5931\u8f7b\u5fae\uff0c\u8fd9\u6b21\u9632\u536b\u5f88\u6210\u529f\u3002",
	" \u5e1d\u56fd\u5b87\u5b99\u9632\u536b\u7ebf\u5df2\u7ecf\u7a81\u7834\uff0c\u4ed6\u4eec\u7684\u5927\u672c\u8425\u6b96\u6c11\u536b\u661f\u67e5\u96c5\u5c31\u5728\u773c\u524d\u4e86\u3002",
	" \u96f7\u683c\u8428\u65af\u5b8c\u6210\u578b\u51fb\u6bc1\uff0c\u5e1d\u56fd\u7684\u91ce\u5fc3\u88ab\u518d\u6b21\u963b\u6b62\u3002",
	" \u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u2026\u2026\u2026\u2026\u8fd9\u6b21\u6700\u7ec8\u6218\u5f79\u7684\u80dc\u5229\u5c06\u4e3a\u8fd9\u573a\u6218\u4e89\u753b\u4e0a\u53e5\u53f7\u2026\u2026\u2026\u2026"
	};
	String[] debriefFailed = {" \u4f60\u4eec\u8f9b\u82e6\u4e86\uff0c\u5e94\u8be5\u5728\u8bd5\u4f5c\u9636\u6bb5\u5c31\u88ab\u6467\u6bc1\u7684\u96f7\u683c\u8428\u65af\u7adf\u7136\u51fa\u73b0\u4e86\u5b8c\u6210\u578b\u3002\u7684\u786e\u4ee4\u6211\u4eec\u59cb\u6599\u672a\u53ca\u3002",
	" \u867d\u7136\u6210\u529f\u7684\u51fb\u6bc1\u4e86\u96f7\u683c\u8428\u65af\uff0c\u4f46\u4ed6\u7684\u5a01\u529b\u8fd8\u662f\u8ba9\u5f88\u591a\u540c\u4f34\u5931\u53bb\u4e86\u751f\u547d\u3002",
	" \u5bf9\u4e0d\u8d77\uff0c\u5e0c\u534e\uff0c\u8fd9\u662f\u6211\u4eec\u5bf9\u654c\u4eba\u7684\u60c5\u62a5\u4e0d\u8db3\u5bfc\u81f4\u7684\u3002",
	" \u4e0d\uff0c\u8fd9\u4e0d\u662f\u8c01\u7684\u9519\uff0c\u4e3a\u4e86\u8ba9\u6218\u4e89\u5c31\u6b64\u7ed3\u675f\u4ed6\u4eec\u5bf9\u81ea\u5df1\u7684\u727a\u7272\u662f\u4e0d\u4f1a\u6709\u6028\u8a00\u7684\u3002",
	" \u5e0c\u534e\u2026\u2026\u2026\u2026",
	" \u4e2d\u6821\uff0c\u6211\u53bb\u68c0\u4fee\u6211\u7684\u95ea\u7535\u5148\u544a\u8f9e\u4e86\u3002"};
	String[] debriefSuccess = {" \u4e00\u5207\u8fd8\u987a\u5229\u5427\u3002\u6ca1\u60f3\u5230\u5728\u8bd5\u4f5c\u9636\u6bb5\u88ab\u6467\u6bc1\u7684\u96f7\u683c\u8428\u65af\u7adf\u7136\u51fa\u73b0\u4e86\u5b8c\u6210\u578b\u3002\u5b9e\u5728\u662f\u4ee4\u6211\u4eec\u9519\u624b\u4e0d\u6025\u3002",
	" \u96f7\u683c\u8428\u65af\u7684\u5a01\u529b\u7684\u786e\u5f3a\u5927\uff0c\u4f46\u6709\u6211\u7684T-009\u7ea2\u83b2\u5728\u5b8c\u5168\u6ca1\u95ee\u9898\u3002",
	" \u55ef\uff0c\u6b63\u662f\u56e0\u4e3a\u6709\u4f60\u8fd9\u6837\u4f18\u79c0\u7684\u673a\u5e08\u5728\u6211\u4eec\u624d\u80fd\u591f\u5e94\u4ed8\u8fd9\u79cd\u7a81\u53d1\u60c5\u51b5\u3002",
	" \u653e\u5fc3\u5427\uff0c\u80dc\u5229\u5973\u795e\u6c38\u8fdc\u662f\u7ad9\u5728\u6211\u4eec\u8fd9\u8fb9\u7684\u3002",
	" \u6211\u4e00\u76f4\u575a\u4fe1\u8fd9\u4e00\u70b9\u3002\u5bf9\u4e86\uff0c\u771f\u7684\u4e0d\u7528\u62c5\u67b6\u5417\u3002",
	" \u5443\uff0c\u6211\u81ea\u5df1\u8d70\u53bb\u533b\u9662\u5c31\u53ef\u4ee5\u4e86\u2026\u2026"
	};
	String[] debriefFinal = {" \u4f60\u4eec\u90fd\u6ca1\u4e8b\u5427\uff0c\u96f7\u683c\u8428\u65af\u7684\u5a01\u529b\u4ee4\u6211\u4eec\u7684\u635f\u5931\u5f88\u5927\u3002",
	" \u8fd8\u597d\u5566\uff0c\u5927\u5bb6\u9f50\u5fc3\u5408\u529b\u7684\u8bdd\u4e00\u5207\u90fd\u53ef\u4ee5\u89e3\u51b3\u7684\u3002",
	" \u5475\u5475\uff0c\u4f60\u8fd8\u548c\u4ee5\u524d\u4e00\u6837\u4e50\u89c2\u5462\u3002",
	" \u771f\u5e0c\u671b\u6709\u4e00\u5929\u80fd\u548c\u6cd5\u9732\u827e\u96f7\u4e2d\u6821\u7684\u98de\u7ffcZERO\u4e00\u8d77\u5e76\u80a9\u4f5c\u6218\u5462\u3002",
	" \u5047\u5982\u5f62\u5f0f\u5141\u8bb8\u7684\u8bdd\u6211\u4e5f\u5f88\u60f3\u548c\u4f60\u4eec\u4e00\u8d77\u91cd\u4e0a\u84dd\u5929\u3002",
	" \u771f\u7684\u5f88\u671f\u5f85\u5462\u3002"
	};
	String[] debriefRetreat = {" \u4f60\u6ca1\u4e8b\u5427\uff0c\u6ca1\u60f3\u5e1d\u56fd\u62e5\u6709\u96f7\u683c\u8428\u65af\u7684\u5b8c\u6210\u578b\uff0c\u96be\u602a\u4ed6\u4eec\u5b8c\u5168\u4e0d\u7406\u4f1a\u548c\u8c08\u7684\u8981\u6c42\u3002",
	" \u55ef\uff0c\u4e0d\u8fc7\u6211\u4eec\u7684\u65b0\u578b\u673a\u5a01\u529b\u4e5f\u4e0d\u8f93\u7ed9\u4ed6\u4eec\uff0c\u518d\u52a0\u4e0a\u90a3\u822c\u4f18\u79c0\u7684\u673a\u5e08\u3002",
	" \u8ba9\u4f60\u4eb2\u81ea\u4e0a\u6218\u573a\u8eab\u5904\u9669\u5883\u53bb\u5e26\u9886\u4ed6\u4eec\uff0c\u6211\u771f\u662f\u60ed\u6127\u3002",
	" \u4f60\u53bb\u4e86\u4e0d\u662f\u66f4\u5371\u9669\u5417\uff0c\u518d\u8bf4\u8fd9\u4e5f\u662f\u6ca1\u6709\u529e\u6cd5\u7684\u4e8b\u3002",
	" \u771f\u7684\u8f9b\u82e6\u4f60\u4e86\uff0c\u96f7\u6069\u3002",
	" \u5475\u5475\uff0c\u521a\u521a\u5728\u673a\u5e93\u770b\u5230\u4f60\u7684\u98de\u7ffcZERO\u5feb\u751f\u9508\u4e86\u54e6\u3002"
	};
	/**
	 * Indexed by planeIndex. Each entry holds six lines that the chapter ending types out one
	 * after another.
	 */
	String[][] debriefs = {debriefFailed,debriefSuccess,debriefFinal,debriefRetreat};
	String failText = "\u963f\u62c9\u65af\u52a0\u7a7a\u57df\u7a81\u88ad\u5931\u8d25\uff0c\u7a81\u88ad\u90e8\u961f\u5168\u706d\uff0c\u673a\u5e08\u751f\u6b7b\u4e0d\u660e.";
	String[] helpLines = {"-\u6e38\u620f\u7b80\u4ecb-",
	"   \u6e38\u620f\u4e2d\u65b9\u5411\u952e\u63a7",
	"\u5236\u6218\u673a\u79fb\u52a8\u548c\u5404\u9009",
	"\u9879\u7684\u9009\u62e9\uff0c\u5de6\u952e\u786e",
	"\u5b9a\uff0c\u53f3\u952e\u53d6\u6d88\u3002\u5f00",
	"\u59cb\u6e38\u620f\u540e\u8fdb\u5165\u4eba\u7269",
	"\u9009\u62e9\u753b\u9762\uff0c\u901f\u5ea6\u662f",
	"\u6218\u673a\u5728\u6e38\u620f\u4e2d\u7684\u79fb",
	"\u52a8\u901f\u5ea6\uff0c\u8010\u4e45\u51b3\u5b9a",
	"\u6218\u673a\u80fd\u627f\u53d7\u653b\u51fb\u7684",
	"\u6b21\u6570\u3002POWER\u662f\u5404",
	"\u67b6\u6218\u673a\u7684\u88c5\u5907\u7684\u56fa",
	"\u5b9a\u6b66\u5668\uff08\u6e38\u620f\u4e2d\u662f",
	"\u80fd\u53d8\u66f4\u7684\uff09\u3002\u9009\u62e9",
	"\u597d\u673a\u4f53\u70b9\u51fb\u786e\u5b9a\u8fdb",
	"\u5165\u6e38\u620f\uff0c\u6e38\u620f\u4ee5\u4f20",
	"\u7edf\u7684\u6a2a\u7248\u5c04\u51fb\u65b9\u5f0f",
	"\u8fdb\u884c\uff0c\u88ab\u654c\u4eba\u51fb\u4e2d",
	"\u6216\u76f4\u63a5\u63a5\u89e6\u654c\u673a\u90fd",
	"\u4f1a\u964d\u4f4e\u81ea\u673a\u8010\u4e45\uff0c",
	"\u8010\u4e45\u51cf\u52300\u6e38\u620f\u7ed3",
	"\u675f\u3002\u8fdb\u5165\u6218\u6597\u540e\u6570",
	"\u5b575\u952e\u6301\u7eed\u5c04\u51fb\u548c",
	"\u505c\u6b62\u653b\u51fb\uff0c\u6e38\u620f\u4e2d",
	"\u7279\u6b8a\u6b66\u5668\u51b2\u51fb\u6ce2\u7528",
	"3\u952e\u865a\u529b\uff0c\u518d\u6b21\u70b9",
	"\u51fb3\u53d1\u5c04\u3002\u5de6\u8f6f\u952e",
	"\u5f39\u51fa\u83dc\u5355\uff0c\u53f3\u8f6f\u952e",
	"\u6682\u505c\u6e38\u620f\u3002\u6e38\u620f\u4e2d",
	"\u53ef\u62fe\u53d6\u7684\u9053\u5177\u5305\u62ec",
	"\u7ea2\u8272\u7684\u8010\u4e45\u6062\u590d\uff0c",
	"\u9ec4\u8272\u7684\u52a0\u5206\u7269\u54c1\u5df2",
	"\u53ca\u7f16\u53f7\u4e3aABCD\u7684",
	"\u56db\u79cd\u6b66\u5668\u3002\u901a\u8fc7",
	"\u8fd9\u56db\u79cd\u6b66\u5668\u7684\u4e0d\u540c",
	"\u65b9\u5f0f\u6392\u5217\u5c06\u7ec4\u5408\u4ea7",
	"\u751f\u51fa\u5404\u7c7b\u5a01\u529b\u5f3a\u52b2",
	"\u7684\u653b\u51fb\u65b9\u5f0f\u3002\u6e38\u620f",
	"\u4e2d\u6309\u5de6\u952e\u53ef\u4ee5\u6682\u505c",
	"\u6e38\u620f\u5f39\u51fa\u6b66\u5668\u786e\u8ba4",
	"\u53ca\u6b66\u5668\u6d88\u9664\u83dc\u5355\uff0c",
	"\u53ef\u4ee5\u9009\u62e9\u6d88\u9664\u4ee5\u88c5",
	"\u5907\u7684\u6b66\u5668\u3002\u91cd\u800c\u4f53",
	"\u9a8c\u65b0\u7684\u7ec4\u5408\u65b9\u5f0f\u3002",
	"\u53e6\u5916\u6e38\u620f\u5404\u5173\u7684\u4efb",
	"\u52a1\u4e2d\u62fe\u53d6\u5168\u90e8\u7684\u9053",
	"\u5177\u548c\u5c3d\u91cf\u4e0d\u88ab\u654c\u4eba",
	"\u51fb\u4e2d\u5e76\u6d88\u706d\u5168\u90e8\u654c",
	"\u4eba\u5c06\u83b7\u5f97\u5f88\u9ad8\u8bc4\u4ef7",
	"\uff0c\u540c\u65f6\u5c06\u63ed\u793a\u5404\u79cd",
	"\u6e38\u620f\u79d8\u5bc6\u3002\u6e38\u620f\u5168",
	"\u90e8\u5171\u516b\u5173\uff0c\u6bcf\u901a\u5173",
	"\u4e00\u6b21\u5c06\u51fa\u73b0\u65b0\u7684\u96be",
	"\u5ea6\uff0c\u6700\u9ad8\u7ea7\u96be\u5ea6\u901a",
	"\u5173\u5c06\u8fdb\u5165\u6700\u7ec8\u9690\u85cf",
	"\u6218\u573a\u3002",
	""
	};
	String[][] introPages = {
	{"\u6709\u4eba\u7c7b\u7684\u5730\u65b9\u5c31\u6709\u6218\u4e89", "\u4eba\u7c7b\u7684\u5386\u53f2\u603b\u662f\u91cd\u590d\u7740", "\u6218\u4e89\u4e0e\u548c\u5e73\u3002             "},
	{"20XX\u5e74\u5730\u7403\u8054\u90a6\u548c\u65b0\u5b87", "\u5b99\u6b96\u6c11\u5730\u4e4b\u95f4\u7684\u6218\u4e89\u6108 ", "\u6f14\u6108\u70c8\uff0c                   "},
	{"\u53cc\u65b9\u90fd\u6295\u5165\u5de8\u8d44\u5f00\u53d1\u5f3a", "\u529b\u7684\u4f5c\u6218\u5175\u5668\uff0c\u8bad\u7ec3\u4f18", "\u79c0\u7684\u64cd\u4f5c\u673a\u5e08\uff0c         "},
	{"\u5c31\u5728\u8fd9\u6837\u7684\u6218\u4e89\u4e2d\u65b0\u7684", "\u6218\u673a\u548c\u4ed6\u4eec\u673a\u5e08\u7684\u6545\u4e8b", "\u4e00\u4e2a\u53c8\u4e00\u4e2a\u7684\u8bde\u751f\u5e76\u6d41", "\u4f20\u4e0b\u53bb\u3002                   "}
	};
	String[] creditRoll = new String[0];
	String[] planeNames = {"AX-16\u95ea\u7535", "TG-009\u7ea2\u83b2", "VB-610\u96f7\u7259", "RX-78\u9707\u7fc5"};
	String[] pilotNames = {"\u8679\u5e0c\u534e", "\u4e03\u5c3e\u7fd4", "\u963f\u8fea\u7a00\u5a1c", "\u96f7\u6069\u8d39\u6797"};
	/**
	 * Stays null until setState(STATE_MENU) fills it for unlockedChapter 1 or 2. DIFFICULTY is
	 * reached only when unlockedChapter is nonzero, and the writes shown here keep it at 1 or 2.
	 */
	String[] difficultyNames = null;
	/**
	 * Both arrays are indexed by planeIndex. Speed gives the number of pips and 2*speed pixels of
	 * movement per frame. Health/10*8 gives the width of the health bar: plane 0 has health 40, so
	 * its bar is 32 px, and speed 3, so it moves 6 px per frame.
	 */
	int[] planeHealth = {40,50,60,30};
	int[] planeSpeed = {3,2,1,4};
	String pressAnyKeyText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
	int endingCounterA = 0;
	int endingCounterB = 0;
	int endingCounterC = 0;
	/**
	 * enemyKills and bonusCount are shown on the evaluation screen. fireCooldown must reach 20
	 * before a charged shot is released from the NUM3 branch, which then sets it back to 0.
	 */
	static int enemyKills = 0;
	static int bonusCount = 0;
	static int fireCooldown = 0;
	/**
	 * Counted up once per PLAY frame and reset on entry to PLAY. The evaluation rank and the
	 * hh:mm:ss timer are both derived from it.
	 */
	int elapsedTicks = 0;
	/**
	 * One threshold for each mission index, 0 to 8. The rank is measured by how far elapsedTicks
	 * goes past the threshold.
	 */
	int[] stageThresholds = {6000,7000,8000,9000,10000,11000,12000,13000,14000};
	/**
	 * Counts PLAY frames after transitionOn is set. The wipe starts when it reaches 40, and
	 * drawWipe resets it.
	 */
	int fadeTimer = 0;
	int hasSaveGame = 0;
	/**
	 * Chapter 1 to 3 is the chosen difficulty plus one. In chapter 3, mission 8 is the last
	 * mission and the ending shows the scrolling epilogue.
	 */
	static int chapter = 1;
	int unlockedChapter = 0;
	int animFrame = 0;
	/**
	 * The story fade steps fadeValue by 17 between 0 and 255 and holds for 20 frames at full
	 * brightness. logoStep is shared: it counts frames of the splash animation and indexes the
	 * story page.
	 */
	int fadeValue = 0;
	int logoStep = 0;
	int fadeHold = 0;
	boolean fadingIn = true;
	/**
	 * musicTrack is the track that should play. playingTrack is the track actually playing, or -1
	 * when none is playing, so playMusic can skip restarting the same track.
	 */
	static int musicTrack = 1;
	private static Player musicPlayer;
	private static int playingTrack = -1;
	/**
	 * Counters shared by the cut-scene screens. setState resets them on entry to each such state,
	 * and drawScreen advances them every frame to drive the animations.
	 */
	int textStep = 0;
	int textCounter = 0;
	int scrollOffset = 0;
	int slideOffset = 0;
	int holdTimer = 0;
	/**
	 * rank runs from 0 to 4 and is shown as A to E. randomPick is the chosen column of
	 * stageSlots[rank].
	 */
	int rank = 0;
	int randomPick = 0;
	int blinkFrame1 = 0;
	int blinkFrame2 = 0;
	int typedChars = 0;
	int charLine = 0;
	int charColumn = 0;
	/**
	 * Current half-width and half-height of the black wipe circle in drawWipe. They grow together,
	 * so the wipe is a circle.
	 */
	int circleRadiusX = 0;
	int circleRadiusY = 0;
	public RecordStore recordStore = null;
	/**
	 * The index into this array is the i of loadGame and saveGame: 0 is progress, 1 is best
	 * scores, 2 is the unlocked chapter and 3 is unlocked weapons. Each store keeps its data in
	 * record id 1.
	 */
	String[] recordNames = { "data1", "data2", "data3", "data4"};
	static int unlockedCount = 0;

	/**
	 * Loads the unlocked-weapons store first, so the armory and recordUnlock start from saved
	 * data. It then loads only the splash logos; other images are loaded when their states are
	 * entered.
	 */
	public GameCanvas(GameMIDlet midlet) {
		loadGame(3);
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		logoImage1 = loadImage("logo1.png");
		logoImage2 = loadImage("logo2.png");
		setState(STATE_SPLASH);
	}

	/**
	 * Flags that the canvas was hidden in the middle of play. Other states are not marked.
	 */
	public void hideNotify() {
		if(currentState == STATE_PLAY) pausedByHide = true;
	}

	/**
	 * SPLASH skips the black clear; its step 0 paints white itself and later steps add shapes on
	 * top. Most states draw first and then call handleInput, so a key takes effect after the frame
	 * it arrived in has been drawn.
	 */
	public void paint (Graphics g){
		if(currentState!=STATE_SPLASH) {
			g.setColor(0x000000);
			g.fillRect(0,0,getWidth(),getHeight());
		}

		switch(currentState){
		case STATE_CREDITS: {
			frameTime = System.currentTimeMillis();
			// Centres the block of credit lines vertically, with a row pitch of font height + 8.
			int totalHeight = (font.getHeight() + 8) * creditRoll.length;
			for (int i = 0; i < creditRoll.length; i++) {
				g.setColor(0xFFFFFF);
				g.drawString(creditRoll[i], screenWidth / 2, screenHeight / 2 - totalHeight / 2 + (font.getHeight() + 8) * i, Graphics.TOP | Graphics.HCENTER);
			}
			if(frameTime-splashTime >= 1500L) midlet.exitGame();
		}
		break;
		// titleFrame counts 0 to 3 with the overlay drawn and is hidden at 4, where it resets.
		// After the first pass, the overlay is therefore on for three frames and off for one.
		case STATE_TITLE:
			drawImage(g, titleImage, 0, 0);
			if(titleFrame < 4){
				drawClipped(g, 35 , 106, titleImage, 39, 208, 107, 12);
			}else titleFrame=0;
			titleFrame++;
			handleInput();
		break;
		case STATE_PLANE_SELECT: {
			// Every element is placed relative to the portrait of the selected plane, so its
			// height and width move the rows. sprites and the portraits must already have been
			// loaded by setState(STATE_PLANE_SELECT).
			drawClipped(g, 0, 32+planeImages[planeIndex].getHeight(), uiImage, 0, 23, screenWidth, 7);
			drawClipped(g, 0, 56+planeImages[planeIndex].getHeight(), uiImage, 0, 23, screenWidth, 7);
			drawClipped(g, 21+planeIndex*34, 39+planeImages[planeIndex].getHeight(), uiImage, 0, 40, 18, 17);
			drawClipped(g, 39+planeIndex*34, 39+planeImages[planeIndex].getHeight(), uiImage, 0, 40, 14, 17);
			g.setColor(0x000000);
			g.fillRect(0,0,screenWidth,9);
			g.fillRect(0, screenHeight-9, screenWidth,9);
			drawImage(g, planeImages[planeIndex], 17, 32);
			g.setColor(0xFFFFFF);
			drawText(g, planeNames[planeIndex], 21+planeImages[planeIndex].getWidth(), 32);
			drawClipped(g, 17 + planeImages[planeIndex].getWidth(), 51, uiImage2, 0, 61, 78, 20);
			drawClipped(g, 23 + planeImages[planeIndex].getWidth(), 72, uiImage2, 0, 61, 78, 20);
			drawClipped(g, 23 + planeImages[planeIndex].getWidth(), 55, uiImage2, 18, 0, 17, 8);
			drawClipped(g, 29 + planeImages[planeIndex].getWidth(), 76, uiImage2, 36, 0, 17, 8);
			// Draws one 9-pixel pip for each point of speed.
			for(int i = 0; i < planeSpeed[planeIndex]; i++){
				drawClipped(g, 43 + planeImages[planeIndex].getWidth() + (i*9), 58, uiImage2, 17, 8, 9, 4);
			}
			drawClipped(g, 49 + planeImages[planeIndex].getWidth(), 79, uiImage2, 11, 28, (planeHealth[planeIndex]/10)*8,4);
			drawClipped(g, 17 + planeImages[planeIndex].getWidth(), 94, uiImage2, 11, 36, 55, 15);
			g.setColor(0x0000FF);
			// Five thin dividers 34 px apart separate the four plane slots of the strip; the
			// cursor under it moves by 34 px per planeIndex.
			for(int i = 0; i < 5; i++) g.fillRect(19+(34*i), 39 + planeImages[planeIndex].getHeight(), 2, 17);
			drawClipped(g, 33+(34*planeIndex), 63+planeImages[planeIndex].getHeight(), uiImage2, 18, 12, 7,4);
			drawClipped(g, 25, 39 + planeImages[planeIndex].getHeight() + 2, sprites.image, 0,32, 23, 12);
			drawClipped(g, 57, 39 + planeImages[planeIndex].getHeight() + 4, sprites.image, 0, 23, 27, 9);
			drawClipped(g, 94, 39 + planeImages[planeIndex].getHeight() + 3, sprites.image, 8,0, 7, 10);
			drawClipped(g, 101,  39 + planeImages[planeIndex].getHeight() + 3, sprites.image, 16,0, 15, 10);
			drawClipped(g, 128, 39 + planeImages[planeIndex].getHeight() + 3, sprites.image, 0,59, 22, 10);
			// Preview of the selected plane firing. animFrame rises by one each frame, and the
			// shot is drawn at baseX + 22 + animFrame*12, so it moves 12 px per frame until
			// animFrame reaches 9 and resets, giving offsets 0 to 96.
			int baseX = 70;
			int baseY = 119;
			switch(planeIndex){
			case 0: {
				//AX
				drawClipped(g,baseX,baseY,sprites.image,0,32,23,12);
				// The parity of animFrame switches between two engine flame frames each frame.
				if(Math.abs(animFrame%2)==0) {
					drawClipped(g, baseX, baseY+2, sprites.image,36,19,7,8);
				}else {
					drawClipped(g,baseX+1, baseY+3, sprites.image,30,20, 6, 6);
				}
				if(Math.abs(animFrame%2)==0) {
					drawClipped(g, baseX + 22+(animFrame*12),baseY+3, Battle.attackImage,0,79, 24, 5);
				}else{
					drawClipped(g, baseX + 22+(animFrame*12),baseY+3, Battle.attackImage, 0,83,24,5);
				}
				animFrame+=1;
				break;
			}
			case 1: {
				//TG
				drawClipped(g,baseX,baseY,sprites.image,0,23,27,9);
				if(Math.abs(animFrame%2)==0) {
					drawClipped(g, baseX -9, baseY+1, sprites.image,31,27,10,6);
				}else {
					drawClipped(g,baseX -7, baseY-1, sprites.image,31,0, 12, 11);
				}
				drawClipped(g, baseX + 22+(animFrame*12),baseY+3, Battle.attackImage, 0,58,32,3);
				animFrame+=1;
				break;
			}
			case 2:{
				//VB
				drawClipped(g,baseX +7,baseY,sprites.image,16,0,15,10);
				if(Math.abs(animFrame%2)==0) {
					drawClipped(g, baseX, baseY, sprites.image,8,0,7,10);
					drawClipped(g, baseX-6, baseY+1, sprites.image,36,19,7,8);
				}else {
					drawClipped(g,baseX, baseY, sprites.image,0,0, 7, 10);
					drawClipped(g,baseX-5, baseY-1, sprites.image,30,20, 6, 6);
					drawClipped(g,baseX-5, baseY+5, sprites.image,30,20, 6, 6);
				}
				// Four shot frames in rotation: frame 3 is a mirrored copy of frame 1.
				if(Math.abs(animFrame%4)==0) {
					drawClipped(g, baseX + 22+(animFrame*12),baseY, Battle.attackImage,29,49, 12, 9);
				}else if(Math.abs(animFrame%4)==1){
					drawClipped(g,baseX + 22+(animFrame*12), baseY, Battle.attackImage,45,37, 10, 10);
				}else if(Math.abs(animFrame%4)==2){
					drawClipped(g,baseX + 22+(animFrame*12), baseY, Battle.attackImage,46,47, 9, 12);
				}else if(Math.abs(animFrame%4)==3){
					drawMirroredHorizontally(g,baseX + 22+(animFrame*12), baseY, Battle.attackImage,45,37, 10, 10);
				}
				animFrame+=1;
				break;
			}
			case 3:{
				//RX
				drawClipped(g,baseX,baseY,sprites.image,0,59,22,10);
				if(Math.abs(animFrame%2)==1){
					drawClipped(g,baseX-11, baseY +3, sprites.image,24,63,15,6);
				}else{
					drawClipped(g,baseX-11, baseY +3, sprites.image,24,56,15,6);
				}
				drawClipped(g, baseX +22+(animFrame*12) ,baseY+1, Battle.attackImage,55,50,13,9);
				animFrame+=1;
				break;
			}
			}
			// Written every frame, so slot 0 of the loadout always holds the kind, 1 to 4, of the
			// plane shown when the player confirms.
			Battle.weapons[0] = planeIndex+1;
			drawClipped(g, 68 + planeImages[planeIndex].getWidth(), 96, uiImage, 18 + (planeIndex * 15), 40, 15, 12);
			// animFrame % 4 flickers the two small marks beside the weapon icon.
			if(Math.abs(animFrame%4)==1) {
				drawClipped(g, 68 + planeImages[planeIndex].getWidth()+15, 96, uiImage, 173, 40, 3, 12);
				drawClipped(g, 68 + planeImages[planeIndex].getWidth()+5, 99, uiImage, 163, 43, 6, 6);
			}else if(Math.abs(animFrame%4)==2){
				drawClipped(g, 68 + planeImages[planeIndex].getWidth()+5, 99, uiImage, 156, 43, 6, 6);
			}else if(Math.abs(animFrame%4)==3){
				drawClipped(g, 68 + planeImages[planeIndex].getWidth()+15, 96, uiImage, 173, 40, 3, 12);
			}

			// Three 61-pixel repeats of the side frame. The right side reuses the left-hand art
			// through the mirror helper.
			for(int i = 0; i < 3; i++){
				drawClipped(g, 0, 29 + (i*61), uiImage2, 0,0,17,28);
				drawClipped(g, 0, 57 + (i*61), uiImage2, 0, 28,11,33);
				drawMirroredHorizontally(g, screenWidth - 17, 29 + (i*61),uiImage2,0,0,17,28);
				drawMirroredHorizontally(g, screenWidth - 11, 57 + (i*61),uiImage2,0,28,11,33);
			}

			// 22 tiles of 8 px make 176, the full screenWidth.
			for(int i = 0; i < 22; i++) {
				drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
				drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
			}
			drawOutlinedText(g,"\u6218\u6597\u673a\u5e08\uff1a", 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
			drawOutlinedText(g, pilotNames[planeIndex], screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
			g.setColor(0x000000);
			g.fillRect(0, screenHeight-9, screenWidth, 9);
			// Restarts the preview shot after it has advanced nine frames.
			if(animFrame == 9) animFrame = 0;
			handleInput();
		}
		break;
		case STATE_MENU:
			drawImage(g, titleImage, 0, 0);
			// Rows have a pitch of font height + 8, and the block is centred on screenHeight/2.
			// With a 12-px font and eight items the pitch is 20, the block is 160 tall and starts
			// at 24, so for menuIndex 2 the highlight frame is drawn at y = 24 + 40 - 3 = 61.
			drawImage(g, menuFrameImage, screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*mainMenuItems.length/2+menuIndex*(font.getHeight()+8) - 3);
			g.setColor(0xFFFFFF);
			for(byte i = 0; i < mainMenuItems.length; i++){
				drawOutlinedText(g, mainMenuItems[i], screenWidth /2, screenHeight/2-(font.getHeight()+8)*mainMenuItems.length / 2 + i*(font.getHeight()+8), 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.HCENTER);
			}
			// Three nested rounded rectangles, each 1 px apart, form a border in three colours
			// around the menu.
			g.setColor(0x810000);
			g.drawRoundRect(screenWidth/2-37, screenHeight/2-(font.getHeight()+8)*mainMenuItems.length/2-10, 74, (font.getHeight()+8)*mainMenuItems.length+12, 20, 20);
			g.setColor(0xD0D0D0);
			g.drawRoundRect(screenWidth/2-36, screenHeight/2-(font.getHeight()+8)*mainMenuItems.length/2-9, 72, (font.getHeight()+8)*mainMenuItems.length+10, 20, 20);
			g.setColor(0xFF0000);
			g.drawRoundRect(screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*mainMenuItems.length/2-8, 70, (font.getHeight()+8)*mainMenuItems.length+8, 20, 20);
			handleInput();
		break;
		// Input is read first so movement applies in this frame. playMusic returns at once while
		// the same track is playing, so calling it every frame is cheap. The wipe counter runs
		// only while SpriteSheet.state is not 8.
		case STATE_PLAY:
			handleInput();
			playMusic(musicTrack);
			levelMap.paint(g);
			battle.update(shipX,shipY,planeIndex, moveDir, sprites);
			battle.paint(g);
			drawScreen(g,0);
			if(SpriteSheet.state != 8 && transitionOn){
				if(fadeTimer == 40) drawWipe(g,STATE_MISSION_CLEAR);
				else fadeTimer++;
			}
			elapsedTicks++;
		break;
		// The battle is drawn but not updated, so the action stays frozen behind the pause menu.
		case STATE_PAUSE:
			levelMap.paint(g);
			battle.paint(g);
			drawScreen(g,0);
			drawScreen(g,1);
			handleInput();
		break;
		case STATE_DESCRIPTION:
			drawScreen(g, 7);
			handleInput();
		break;
		case STATE_SOUND_MENU:
			drawImage(g, titleImage, 0, 0);
			drawImage(g, menuFrameImage, screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*soundOptions.length/2+soundIndex * (font.getHeight()+8) - 3);
			for(byte i = 0; i < soundOptions.length; i++){
				drawOutlinedText(g, soundOptions[i], screenWidth /2, screenHeight/2-(font.getHeight()+8)*soundOptions.length / 2 + i*(font.getHeight()+8), 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.HCENTER);
			}
			g.setColor(0x810000);
			g.drawRoundRect(screenWidth/2-37, screenHeight/2-(font.getHeight()+8)*soundOptions.length/2-10, 74, (font.getHeight()+8)*soundOptions.length+12, 20, 20);
			g.setColor(0xD0D0D0);
			g.drawRoundRect(screenWidth/2-36, screenHeight/2-(font.getHeight()+8)*soundOptions.length/2-9, 72, (font.getHeight()+8)*soundOptions.length+10, 20, 20);
			g.setColor(0xFF0000);
			g.drawRoundRect(screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*soundOptions.length/2-8, 70, (font.getHeight()+8)*soundOptions.length+8, 20, 20);
			handleInput();
		break;
		case STATE_WORLD:
			drawScreen(g, 10);
			handleInput();
		break;
		case STATE_SCORE:
			drawScreen(g, 9);
			handleInput();
		break;
		// Also frozen, but only the right soft key, handled in handleInput, resumes play.
		case STATE_PAUSED:
			levelMap.paint(g);
			battle.paint(g);
			drawScreen(g,0);
			drawOutlinedText(g, pausedText, screenWidth / 2, screenHeight / 2, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
			handleInput();
		break;
		case STATE_MISSION_FAIL:
			drawScreen(g,6);
			handleInput();
		break;
		case STATE_MISSION_CLEAR:
			drawScreen(g,4);
			handleInput();
		break;
		case STATE_ENDING:
			drawScreen(g,11);
			handleInput();
		break;
		case STATE_IDLE:
			handleInput();
		break;
		// Each page fades in over 15 frames (17 × 15 = 255), holds for 20 frames, then fades out
		// over 15. The exact checks against 0 and 255 depend on 17 dividing 255 evenly. The first
		// frame reaches 17 before the check below, so page 0 is not skipped.
		case STATE_STORY:
			if(fadeValue == 0) fadingIn = true;
			else if(fadeValue == 255) fadingIn = false;

			if(fadingIn){
				fadeHold = 0;
				fadeValue += 17;
			}else{
				if(fadeHold == 20) fadeValue -= 17;
				else fadeHold++;
			}

			g.setColor(fadeValue, fadeValue, fadeValue);
			// Lines are spaced font height + 2 apart, centred vertically as a block and
			// left-aligned at x = 28.
			for(int i = 0; i < introPages[logoStep].length; i++) g.drawString(introPages[logoStep][i], 28, screenHeight / 2 - ((font.getHeight()+2) * introPages[logoStep].length) / 2 + (i * (font.getHeight()+2)), Graphics.LEFT | Graphics.TOP);
			// The next page starts once the fade-out reaches 0. After the last page the fade
			// fields are reset for a later visit and plane select starts.
			if(fadeValue == 0){
				if(logoStep < introPages.length -1) logoStep++;
				else{
					logoStep = 0;
					fadingIn = true;
					fadeValue = 0;
					setState(STATE_PLANE_SELECT);
				}
			}
			handleInput();
		break;
		// The splash runs on logoStep frames. Steps 0 to 5 grow a bar by 13 px each
		// ((176/2-10)/6), step 6 draws a slanted joint, steps 7 to 12 grow a second bar, and steps
		// 13 to 18 draw circles of radius 5 to 30 in alternating colours. Steps 19 to 38 show the
		// logos for 20 frames, and step 39 frees them and enters TITLE.
		case STATE_SPLASH:
			if(logoStep == 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,getWidth(),getHeight());
			}
			if(logoStep<6) {
				g.setColor(0x000000);
				g.fillRect(0,screenHeight/2-6,(screenWidth/2-10)/6*(logoStep+1) + 7, screenHeight / 2+6);
				g.setColor(0xFFA200);
				g.fillRect(0,screenHeight/2-10,(screenWidth/2-10)/6*(logoStep+1), 4);
				logoStep++;
			}else if(logoStep<7) {
				g.setColor(0x000000);
				for(int i=0; i<20; i++){
					g.fillRect(screenWidth / 2 -10+i,screenHeight/2-6+i/2,1, screenHeight / 2+6-i/2);
				}
				g.setColor(0xFFA200);
				g.fillRect(0,screenHeight/2-10,screenWidth/2-10, 4);
				for(int i=0; i<4; i++)g.drawLine(screenWidth/2-10, screenHeight/2-10+i, screenWidth/2+10, screenHeight/2+4+i);
				logoStep++;
			}else if(logoStep<13) {
				g.setColor(0x000000);
				g.fillRect(screenWidth/2+10,screenHeight/2+8,(screenWidth/2-10)/6*(logoStep-7+1) + 7, screenHeight / 2-8);
				g.setColor(0xFFA200);
				g.fillRect(screenWidth / 2 + 10,screenHeight / 2 + 4,(screenWidth / 2 - 10) / 6 * (logoStep - 7 + 1), 4);
				logoStep++;
			}else if(logoStep<19) {
				if((logoStep-13)%2==0) g.setColor(0xFFFFFF); else g.setColor(0xEE2024);
				g.fillArc(screenWidth/2-(logoStep-12)*5,screenHeight/2-(logoStep-12)*5,(logoStep-12)*10,(logoStep-12)*10,0,360);
				logoStep++;
			}else if(logoStep<39) {
				g.drawImage(logoImage1,screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.VCENTER);
				g.drawImage(logoImage2,screenWidth/2,screenHeight - logoImage2.getHeight() - 10, Graphics.HCENTER|Graphics.TOP);
				logoStep++;
			}else{
				logoImage1 = null;
				logoImage2 = null;
				logoStep = 0;
				setState(STATE_TITLE);
			}
		break;
		case STATE_LOADOUT:
			levelMap.paint(g);
			battle.paint(g);
			drawScreen(g, 0);
			drawScreen(g, 2);
			handleInput();
		break;
		case STATE_STAGE_START:
			levelMap.paint(g);
			drawScreen(g, 0);
			drawScreen(g, 3);
			handleInput();
		break;
		case STATE_EVALUATION:
			drawScreen(g,5);
			handleInput();
		break;
		case STATE_ARMORY:
			drawScreen(g, 8);
			handleInput();
		break;
		case STATE_DIFFICULTY:
			drawImage(g, titleImage, 0, 0);
			// Needs difficultyNames to be set, which setState(STATE_MENU) does before this state
			// can be chosen.
			drawImage(g, menuFrameImage, screenWidth/2-35,screenHeight/2-(font.getHeight()+8)*difficultyNames.length/2+difficultyIndex * (font.getHeight()+8) - 3);
			for(byte i = 0; i < difficultyNames.length; i++){
				drawOutlinedText(g, difficultyNames[i], screenWidth /2, screenHeight/2-(font.getHeight()+8)*difficultyNames.length / 2 + i*(font.getHeight()+8), 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.HCENTER);
			}
			g.setColor(0x810000);
			g.drawRoundRect(screenWidth/2-37, screenHeight/2-(font.getHeight()+8)*difficultyNames.length/2-10, 74, (font.getHeight()+8)*difficultyNames.length+12, 20, 20);
			g.setColor(0xD0D0D0);
			g.drawRoundRect(screenWidth/2-36, screenHeight/2-(font.getHeight()+8)*difficultyNames.length/2-9, 72, (font.getHeight()+8)*difficultyNames.length+10, 20, 20);
			g.setColor(0xFF0000);
			g.drawRoundRect(screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*difficultyNames.length/2-8, 70, (font.getHeight()+8)*difficultyNames.length+8, 20, 20);
			handleInput();
		break;
		}
	}

	/**
	 * Only records the code; handleInput acts on it during the next paint.
	 */
	public void keyPressed(int key) {
		pressedKey = key;
	}

	/**
	 * In MISSION_FAIL the key is kept after release because the fail screen reads pressedKey over
	 * several frames to play its closing animation.
	 */
	public void keyReleased(int key) {
		if(currentState != STATE_MISSION_FAIL) pressedKey = 0;
		if(currentState==STATE_PLAY) moveDir=0;
	}

	/**
	 * Repeats are recorded only during play, where they keep a held direction moving.
	 */
	public void keyRepeated(int key) {
		if(currentState==STATE_PLAY) pressedKey = key;
	}

	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * Resources are read from /images/. Any failure returns null rather than an exception, and the
	 * result is stored as it is.
	 */
	public static Image loadImage(String fileName) {
		try {
			return Image.createImage("/images/" + fileName);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws a clipW×clipH region of a sprite sheet at (x, y). It clips to the target rectangle and
	 * offsets the whole image so that (clipX, clipY) lands on (x, y), then restores the
	 * full-screen clip. For example, drawClipped(g, 10, 20, img, 30, 40, 5, 5) draws img at (-20,
	 * -20) inside a 5×5 clip.
	 */
	public static void drawClipped(Graphics g, int x, int y, Image img, int clipX, int clipY, int clipW, int clipH){
		g.setClip(x, y, clipW, clipH);
		g.drawImage(img, x-clipX, y-clipY, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws the region mirrored left to right, one column at a time
	public static void drawMirroredHorizontally(Graphics g, int x,int y,Image img, int clipX, int clipY, int clipW, int clipH) {
		try {
			int width=clipW-1;

			// For each column i, the one-pixel clip at x+i and the image offset of -width + 2i
			// make the destination column x+i show source column clipX + clipW - 1 - i.
			for (int i=0; i<width; i++) {
				g.setClip(x+i,y,1,clipH);
				g.drawImage(img,-width+i*2+x-clipX,y-clipY,0);
				g.setClip(x,y,width,clipH);
			}

			g.setClip(0,0,screenWidth,screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// draws the region mirrored top to bottom, one row at a time
	public static void drawMirroredVertically(Graphics g, int x,int y,Image img, int clipX, int clipY, int clipW, int clipH) {
		try {
			int height=clipH-1;

			// For each row i, the one-pixel clip at y+i and the image offset of -height + 2i make
			// the destination row y+i show source row clipY + clipH - 1 - i.
			for (int i=0; i<height; i++) {
				g.setClip(x,y+i,clipW,1);
				g.drawImage(img,x-clipX,-height+i*2+y-clipY,0);
				g.setClip(x,y,clipW,height);
			}

			g.setClip(0,0,screenWidth,screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void drawImage(Graphics g, Image img, int x, int y) { g.drawImage(img, x, y, 0); }
	static void drawText(Graphics g, String t, int x, int y) { g.drawString(t, x, y, 0); }

	/**
	 * Draws the text four times, shifted by one pixel in each direction, in outColor, then once in
	 * inColor on top. The same anchor is used for all five, so alignment is unchanged.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int outColor, int inColor, int anchor){
		g.setColor(outColor);
		g.drawString(text,x+1,y,anchor);
		g.drawString(text,x-1,y,anchor);
		g.drawString(text,x,y+1,anchor);
		g.drawString(text,x,y-1,anchor);

		g.setColor(inColor);
		g.drawString(text,x,y,anchor);
	}

	/**
	 * Entry work for the target state runs first and currentState is assigned last. Code inside
	 * the cases therefore still sees the old state. Transitions that assign currentState directly
	 * skip this work; resuming PLAY from pause that way keeps elapsedTicks instead of zeroing it.
	 */
	public void setState(byte state){
		switch(state){
		// Loads the title art only once, so later returns to TITLE reuse it.
		case STATE_TITLE:
			musicTrack = 1;
			playMusic(musicTrack);
			splashTime = System.currentTimeMillis();
			if(titleImage == null) {
				titleImage = loadImage("Game-Star.png");
				menuFrameImage = loadImage("Game-Star-1.png");
			}
			menuIndex = 0;
			break;
		// Frees the title art, loads the attack sheet and the four plane portraits. Slot 4 of
		// planeImages is left for the ending screen.
		case STATE_PLANE_SELECT:
			titleImage = null;
			Battle.attackImage = loadImage("atk04.png");
			if(sprites == null) sprites = new SpriteSheet();
			if(planeImages[0] ==null) planeImages[0] = loadImage("PLAY1.png");
			if(planeImages[1] ==null) planeImages[1] = loadImage("PLAY2.png");
			if(planeImages[2] ==null) planeImages[2] = loadImage("PLAY3.png");
			if(planeImages[3] ==null) planeImages[3] = loadImage("PLAY4.png");
			break;
		// Each visit rereads progress and best scores and writes the unlocked-weapons list back to
		// store 3. The chapter store is read only while no chapter is known. The menu items and
		// difficulty names are then rebuilt from what was loaded.
		case STATE_MENU:
			musicTrack = 1;
			playMusic(musicTrack);
			loadGame(0);
			loadGame(1);
			saveGame(3);
			if(unlockedChapter == 0) loadGame(2);
			if(hasSaveGame==0) mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6b66\u88c5\u5217\u8868", "\u673a\u5e08\u6218\u7ee9",
					"\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5e7b\u60f3\u5927\u9646", "\u79bb\u5f00\u6218\u573a"};
			else mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6b66\u88c5\u5217\u8868",
					"\u673a\u5e08\u6218\u7ee9", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5e7b\u60f3\u5927\u9646", "\u79bb\u5f00\u6218\u573a"};

			if(unlockedChapter == 1) difficultyNames = new String[]{"\u521d\u7ea7","\u4e2d\u7ea7"};
			else if(unlockedChapter == 2) difficultyNames = new String[]{"\u521d\u7ea7","\u4e2d\u7ea7","\u9ad8\u7ea7"};

			if(titleImage == null) titleImage = loadImage("Game-Star.png");
			if(uiImage2 == null) uiImage2 = loadImage("ui2.png");
			if(uiImage ==  null) uiImage = loadImage("ui.png");

			// Clears per-run state so a new game starts at the first mission without weapons, score
			// or charge; Continue sets missionIndex from the save afterwards.
			missionIndex = 0;
			SpriteSheet.level = 9;
			SpriteSheet.counter = 0;
			SpriteSheet.waveFired = false;
			Battle.charging = false;
			Battle.weapons = new int[]{0, 0, 0, 0};
			pendingScore = 0;
			sprites = null;
			battle = null;
			menuIndex = 0;
		break;
		// Creates only the objects that are missing, so a battle set up by the briefing is kept.
		// elapsedTicks restarts here, and the evaluation rank is measured from this point.
		case STATE_PLAY:
			if(sprites == null) sprites = new SpriteSheet();
			if(levelMap == null) levelMap = new ParallaxBackground(missionIndex);
			if(battle == null) battle = new Battle();
			elapsedTicks = 0;
			break;
		case STATE_SCORE:
			if(sprites == null) sprites = new SpriteSheet();
		break;
		// If this run beat the stored score for the current plane, that row is updated and bubbled
		// up. For example, rows [(2,900),(0,500),(1,300),(3,0)] with plane 1 scoring 600 become
		// [(2,900),(1,600),(0,500),(3,0)], and store 1 is rewritten only in that case.
		case STATE_MISSION_FAIL: {
			musicTrack = 4;
			playMusic(musicTrack);
			stageComplete = false;
			int recorded = 0;
			for(int i = 0; i < bestScores.length; i++){
				if(bestScores[i][0] == planeIndex && pendingScore > bestScores[i][1]){
					recorded = 1;
					bestScores[i][1] = pendingScore;
					sortScores(i);
					break;
				}
			}
			if(recorded == 1) saveGame(1);
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
			gameOverImage = loadImage("Game-over.png");
		}
		break;
		// Drops the battle so the next briefing builds a new one. It reloads the current plane's
		// portrait because STAGE_START freed all the portraits.
		case STATE_MISSION_CLEAR:
			stageComplete = false;
			battle = null;
			transitionOn = false;
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
			planeImages[planeIndex] = loadImage("PLAY"+(planeIndex+1)+".png");
		break;
		// Loads slot 4 of planeImages, which the ending dialogue shows on alternate lines next to
		// the pilot's portrait.
		case STATE_ENDING:
			musicTrack = 5;
			playMusic(musicTrack);
			stageComplete = false;
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
			planeImages[planeIndex] = loadImage("PLAY"+(planeIndex+1)+".png");
			planeImages[4] = loadImage("PLAY5.png");
			break;
		// Music depends on the mission: missions 0, 4 and 6 use track 0, missions 2 and 3 track 2,
		// missions 1 and 5 track 3, mission 7 track 1, and missions 8 and 9 track 5. The portraits
		// are freed and a new background is built for missionIndex, while an existing battle is
		// kept.
		case STATE_STAGE_START:
			if(missionIndex == 0 || missionIndex==4 || missionIndex==6) musicTrack = 0;
			else if(missionIndex==2 || missionIndex==3) musicTrack = 2;
			else if(missionIndex==1 || missionIndex==5) musicTrack = 3;
			else if(missionIndex==7) musicTrack = 1;
			else if(missionIndex==8 || missionIndex==9) musicTrack = 5;
			playMusic(musicTrack);
			planeImages[0] = null;
			planeImages[1] = null;
			planeImages[2] = null;
			planeImages[3] = null;
			planeImages[4] = null;
			levelMap = new ParallaxBackground(missionIndex);
			if(battle == null) battle = new Battle();
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
			stageComplete = false;
		break;
		case STATE_EVALUATION:
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
			// Rank comes from ticks over the mission's threshold, one grade per 1000 ticks:
			// mission 0 finished in 7500 ticks is 1500 over, rank 2, shown as C. At 3000 or more
			// over the rank is 4, shown as E.
			if((elapsedTicks - stageThresholds[missionIndex]) < 0) rank = 0;
			else if((elapsedTicks - stageThresholds[missionIndex]) < 1000) rank = 1;
			else if((elapsedTicks - stageThresholds[missionIndex]) < 2000) rank = 2;
			else if((elapsedTicks - stageThresholds[missionIndex]) < 3000) rank = 3;
			else rank = 4;
			// Math.abs of nextInt % length always falls between 0 and length-1. Ranks 3 and 4 have
			// no stageSlots row, so no pick is made for them.
			if(rank < 3) randomPick = Math.abs(new Random().nextInt()%stageSlots[rank].length);
			if(Battle.itemImage == null) Battle.itemImage = loadImage("itme.png");
			if(Battle.newImage == null) Battle.newImage = loadImage("NEW01.png");
		break;
		case STATE_ARMORY:
			textStep = 0;
			textCounter = 0;
			scrollOffset = 0;
			slideOffset = 0;
			typedChars = 0;
			holdTimer = 0;
		break;
		}

		currentState = state;
	}

	/**
	 * Dispatches the pending key by state. With no key it returns at once, so states that advance
	 * on any key wait here.
	 */
	public void handleInput(){
		if(pressedKey == 0) return;

		switch(currentState){
			case STATE_TITLE:
				setState(STATE_MENU);
				pressedKey = 0;
			break;
			case STATE_PLANE_SELECT:
				if(pressedKey == KEY_LEFT_ARROW || pressedKey == KEY_NUM4) {
					// Both directions wrap: left from plane 0 goes to 3, and right from 3 goes to
					// 0.
					planeIndex = (planeIndex > 0) ? --planeIndex : (byte)(pilotNames.length-1);
				}
				else if(pressedKey == KEY_RIGHT_ARROW || pressedKey == KEY_NUM6){
					planeIndex = (planeIndex < pilotNames.length-1) ? ++planeIndex : 0;
				}
				else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_NUM5 || pressedKey == KEY_FIRE) {
					setState(STATE_STAGE_START);
				}
				// Any key restarts the preview animation so the shot begins again from the plane.
				animFrame = 0;
				pressedKey = 0;
			break;
			case STATE_MENU:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					menuIndex = (menuIndex < mainMenuItems.length - 1) ? ++menuIndex : 0;
					pressedKey = 0;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					menuIndex = (menuIndex > 0) ? --menuIndex : mainMenuItems.length - 1;
					pressedKey = 0;
				} else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_FIRE) {
					// Without a save the seven indices lead to new game, ARMORY, SCORE,
					// SOUND_MENU, DESCRIPTION, WORLD and CREDITS. With a save an extra index 1
					// continues the game and every later target moves down one index.
					if(menuIndex == 0){
						// Before any chapter is unlocked a new game plays the story first. After
						// that the difficulty choice comes first.
						if(unlockedChapter == 0) setState(STATE_STORY);
						else setState(STATE_DIFFICULTY);
						menuIndex=0;
					}else if(menuIndex == 1){
						// Restores the saved plane, mission, power, score and weapon slots from
						// the values loadGame(0) read, then goes straight to the briefing.
						if(hasSaveGame != 0) {
							planeIndex = savedPlaneIndex;
							missionIndex = maxMission;
							SpriteSheet.power = savedPower;
							pendingScore = savedScore;
							for (int i=0; i<savedWeapons.length; i++) {
								Battle.weapons[i] = savedWeapons[i];
							}
							if(sprites == null) sprites = new SpriteSheet();
							setState(STATE_STAGE_START);
							menuIndex=0;
						}else {
							setState(STATE_ARMORY);
						}
					}
					else if(menuIndex == 2){
						if(hasSaveGame == 0){
							returnState = STATE_MENU;
							setState(STATE_SCORE);
						}
						else {setState(STATE_ARMORY); }
					}else if(menuIndex == 3){
						if(hasSaveGame == 1) {
							returnState = STATE_MENU;
							setState(STATE_SCORE);
						}
						else {
							setState(STATE_SOUND_MENU);
							returnState = STATE_MENU;
						}
					}else if(menuIndex == 4){
						if(hasSaveGame == 0) {
							returnState = STATE_MENU;
							setState(STATE_DESCRIPTION);
						}else{
							setState(STATE_SOUND_MENU);
							returnState = STATE_MENU;
						}
					} else if(menuIndex == 5) {
						if(hasSaveGame == 0) setState(STATE_WORLD);
						else {
							returnState = STATE_MENU;
							setState(STATE_DESCRIPTION);
						}
					} else if(menuIndex == 6){
						if(hasSaveGame == 0) {
							// Assigned directly, so splashTime keeps the stamp from TITLE and the
							// CREDITS state measures its 1500 ms from that stamp.
							currentState = STATE_CREDITS;
							introFrame = 0;
							pressedKey = 0;
						}
						else setState(STATE_WORLD);
					}else if(menuIndex == 7){
						currentState = STATE_CREDITS;
						introFrame = 0;
						pressedKey = 0;
					}

					pressedKey = 0;
				}
			break;
			// Movement keys are not cleared, so the ship moves every frame while a key is held.
			// Each bound is checked before the step is taken, so the ship can end up to 2*speed
			// pixels past it; speed 4 gives 8 px.
			case STATE_PLAY:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					if(shipY < screenHeight - 29) {
						moveDir=3;
						shipY += 2 * planeSpeed[planeIndex];
					}
				}else if(pressedKey == KEY_UP_ARROW  || pressedKey == KEY_NUM2) {
					if(shipY > 27) {
						moveDir=2;
						shipY -= 2 * planeSpeed[planeIndex];
					}
				}else if(pressedKey == KEY_LEFT_ARROW || pressedKey == KEY_NUM4){
					if(shipX > 4){
						moveDir=1;
						shipX -= 2 * planeSpeed[planeIndex];
					}
				}else if(pressedKey == KEY_RIGHT_ARROW || pressedKey == KEY_NUM6) {
					if(shipX < screenWidth - 35) {
						moveDir=0;
						shipX += 2 * planeSpeed[planeIndex];
					}
				}else if(pressedKey == KEY_NUM3){
					if(SpriteSheet.state < 7){
						if(Battle.charging){
							if(fireCooldown < 20) return;
							fireCooldown = 0;
							SpriteSheet.waveFired = true;
						}
						Battle.charging = !Battle.charging;
					}
					pressedKey = 0;
				}else if(pressedKey == KEY_NUM5) {
					Battle.autoFire = !Battle.autoFire;
					pressedKey = 0;
				}else if(pressedKey == KEY_SOFTKEY2){
					// While SpriteSheet.state is 8 the right soft key returns without clearing the
					// key, so pausing is refused.
					if(SpriteSheet.state == 8) return;
					currentState = STATE_PAUSED;
					pressedKey = 0;
				}else if(pressedKey==KEY_SOFTKEY1){
					if(SpriteSheet.state != 8){
						if(!transitionOn) currentState = STATE_PAUSE;
						pressedKey = 0;
					}
				}
			break;
			// The four pause entries lead to LOADOUT, help (returning to PAUSE), resuming PLAY and
			// the main menu. The right soft key also resumes.
			case STATE_PAUSE:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					menuIndex = (menuIndex < pauseMenuItems.length - 1) ? ++menuIndex : 0;
					pressedKey = 0;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					menuIndex = (menuIndex > 0) ? --menuIndex : pauseMenuItems.length - 1;
					pressedKey = 0;
				}else if(pressedKey == KEY_SOFTKEY2){
					currentState = STATE_PLAY;
					menuIndex = 0;
					pressedKey = 0;
				}else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_FIRE) {
					if(menuIndex == 0){
						setState(STATE_LOADOUT);
						menuIndex=0;
					}else if(menuIndex == 1){
						returnState = STATE_PAUSE;
						setState(STATE_DESCRIPTION);
					}else if(menuIndex == 2){
						currentState = STATE_PLAY;
						menuIndex = 0;
					} else if(menuIndex == 3) {
						setState(STATE_MENU);
					}
					pressedKey = 0;
				}
			break;
			// Scroll keys are not cleared here, so a held key scrolls one line per frame until
			// release. The limits come from the flags the last drawn frame set.
			case STATE_DESCRIPTION:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					descScroll = (descScroll < helpLines.length-1 && canScrollDown) ? ++descScroll : descScroll;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					descScroll = (descScroll > 0 && canScrollUp) ? --descScroll : descScroll;
				} else if(pressedKey == KEY_SOFTKEY2){
					descScroll = 0;
					currentState = returnState;
					pressedKey = 0;
				}
			break;
			case STATE_SOUND_MENU:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					soundIndex = (soundIndex < soundOptions.length - 1) ? ++soundIndex : 0;
					pressedKey = 0;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					soundIndex = (soundIndex > 0) ? --soundIndex : soundOptions.length-1;
					pressedKey = 0;
				}else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_FIRE){
					// Turning sound off closes the player and sets playingTrack to -1, so turning
					// it on again makes playMusic start musicTrack afresh. Any exception,
					// including one where no player exists yet, is ignored.
					if(soundIndex == 0){
						soundEnabled = true;
						playMusic(musicTrack);
					}else{
						soundEnabled = false;
						try{
							if(musicPlayer.getState() == Player.STARTED) musicPlayer.stop();
							if(musicPlayer.getState() == Player.PREFETCHED) musicPlayer.deallocate();
							musicPlayer.close();
							playingTrack=-1;
						}catch(Exception e){}
					}
					currentState=returnState;
					pressedKey = 0;
				}else if(pressedKey == KEY_SOFTKEY2){
					currentState = returnState;
					pressedKey = 0;
				}
			break;
			case STATE_WORLD:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					creditIndex = (creditIndex < creditLines.length-1 && canScrollDown) ? ++creditIndex : creditIndex;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					creditIndex = (creditIndex > 0 && canScrollUp) ? --creditIndex : creditIndex;
				} else if(pressedKey == KEY_SOFTKEY2){
					creditIndex = 0;
					currentState = STATE_MENU;
					pressedKey = 0;
				}
			break;
			case STATE_SCORE:
				if(pressedKey == KEY_SOFTKEY2){
					currentState = STATE_MENU;
					pressedKey = 0;
				}
			break;
			case STATE_PAUSED:
				if(pressedKey == KEY_SOFTKEY2){
					currentState = STATE_PLAY;
					pressedKey = 0;
				}
			break;
			// A key counts only after the text has finished and been held for 20 frames. Earlier
			// presses are simply discarded.
			case STATE_MISSION_CLEAR:
			case STATE_STAGE_START:
				if(pressedKey != 0 && holdTimer >= 20) stageComplete = true;
				pressedKey = 0;
			break;
			case STATE_ENDING:
				// A key ends the chapter-3 epilogue early only when endingLine has reached the
				// last line.
				if(chapter == 3 && pressedKey != 0 && endingLine == endingLines.length-1){
					endingCounterA = 0;
					endingCounterB = 0;
					endingCounterC = 0;
					endingLine = 0;
					musicTrack = 1;
					setState(STATE_MENU);
					pressedKey = 0;
				}
			break;
			// Any key skips the rest of the story and resets the fade fields for a later visit.
			case STATE_STORY:
				logoStep = 0;
				fadingIn = true;
				fadeValue = 0;
				setState(STATE_PLANE_SELECT);
				pressedKey = 0;
			break;
			// Confirming removes the selected slot and shifts later slots left. With weapons
			// {1,2,3,4}, removing slot 1 gives {1,3,4,0}. The confirm prompt opens only when slot
			// 1 is filled, because slot 0 can never be removed.
			case STATE_LOADOUT:
				if(pressedKey == KEY_LEFT_ARROW || pressedKey == KEY_NUM4) {
					if(weaponMenuOpen == 0) selectedSlot=(selectedSlot>1)?--selectedSlot:3;
					pressedKey=0;
				}else if(pressedKey == KEY_RIGHT_ARROW || pressedKey == KEY_NUM6){
					if(weaponMenuOpen == 0) selectedSlot=(selectedSlot<3)?++selectedSlot:1;
					pressedKey=0;
				}else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_FIRE) {
					if(weaponMenuOpen == 0){
						if(Battle.weapons[1] > 0) weaponMenuOpen = 1;
					}else{
						weaponMenuOpen=0;
						if(selectedSlot == 3){
							Battle.weapons[selectedSlot]=0;
						}else if(selectedSlot==2){
							if(Battle.weapons[3]>0){
								Battle.weapons[2]=Battle.weapons[3];
								Battle.weapons[3]=0;
							}else{
								Battle.weapons[2]=0;
							}
						}else if(selectedSlot==1){
							if(Battle.weapons[2]>0){
								Battle.weapons[1]=Battle.weapons[2];
								Battle.weapons[2]=0;
							}else{
								Battle.weapons[1]=0;
							}
							if(Battle.weapons[3]>0){
								Battle.weapons[2]=Battle.weapons[3];
								Battle.weapons[3]=0;
							}else{
								Battle.weapons[2]=0;
							}
						}
					}
					pressedKey=0;
				} else if(pressedKey == KEY_SOFTKEY2 || pressedKey == KEY_FIRE){
					if(weaponMenuOpen == 0){
						currentState = STATE_PLAY;
						weaponMenuOpen = 0;
						selectedSlot = 1;
					}
					else {weaponMenuOpen = 0; }
					pressedKey = 0;
				}
			break;
			// Any key moves from evaluation to the briefing for the mission that missionIndex now
			// holds.
			case STATE_EVALUATION:
				setState(STATE_STAGE_START);
				pressedKey = 0;
			break;
			case STATE_ARMORY:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					weaponIndex = (weaponIndex < weaponNames.length-1 && canScrollDown) ? ++weaponIndex : weaponIndex;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					weaponIndex = (weaponIndex > 0 && canScrollUp) ? --weaponIndex : weaponIndex;
				} else if(pressedKey == KEY_SOFTKEY2){
					weaponIndex = 0;
					currentState = STATE_MENU;
					pressedKey = 0;
				}
			break;
			case STATE_DIFFICULTY:
				if(pressedKey == KEY_DOWN_ARROW || pressedKey == KEY_NUM8) {
					difficultyIndex = (difficultyIndex < difficultyNames.length-1) ? ++difficultyIndex : 0;
					pressedKey = 0;
				}else if(pressedKey == KEY_UP_ARROW || pressedKey == KEY_NUM2) {
					difficultyIndex = (difficultyIndex > 0) ? --difficultyIndex : difficultyNames.length-1;
					pressedKey = 0;
				} else if(pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_FIRE) {
					// Sets chapter to the chosen difficulty index + 1. Chapter 1 replays the story
					// first; other chapters go straight to plane select.
					chapter = difficultyIndex+1;
					if(chapter == 1) setState(STATE_STORY);
					else setState(STATE_PLANE_SELECT);
					pressedKey = 0;
				}
			break;
		}
	}

	public static void onLoad(){
	}

	public void onPause(){
	}

	public void update(){
	}

	private void playMusic(int trackNumber) {
		// The same track keeps playing. The previous player is stopped and closed before a new
		// one starts; a loop count of -1 repeats forever; on failure playingTrack becomes -1 so
		// the next call tries again. With sound off nothing plays, but musicTrack keeps the wanted
		// track for when it is turned on.
		if(playingTrack == trackNumber) return;
		if(soundEnabled){
			try{
				if(playingTrack!=-1){
					if(musicPlayer.getState() == Player.STARTED) musicPlayer.stop();
					if(musicPlayer.getState() == Player.PREFETCHED) musicPlayer.deallocate();
					musicPlayer.close();
				}
				switch(trackNumber){
					case 0: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/bgm01.mid"), "audio/midi"); break;
					case 1: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/star.mid"), "audio/midi"); break;
					case 2: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/bgm02.mid"), "audio/midi"); break;
					case 3: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/bgm03.mid"), "audio/midi"); break;
					case 4: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/gameover.mid"), "audio/midi"); break;
					case 5: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/WIN.mid"), "audio/midi"); break;
					case 6: musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Sound/boss.mid"), "audio/midi"); break;
					default: break;
				}
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
				playingTrack = trackNumber;
			} catch (Exception e) {
				e.printStackTrace();
				playingTrack = -1;
			}
		}
	}

	void onShow(){
	}

	/**
	 * Draws the screen numbered scrID and also advances its animation counters. Screens 3, 4, 6
	 * and 11 call setState themselves when their sequences end, so drawing drives their state
	 * changes.
	 */
	void drawScreen(Graphics g, int scrID) {
		switch (scrID) {
			case 0: { // in-game status bars
				g.setColor(0x000000);
				g.fillRect(0, screenHeight-17, screenWidth, 17);
				drawClipped(g, 0, 0, uiImage, 0, 0, uiImage.getWidth(), 23);
				// The final row of the mission's wave table holds the boss total in column 4. The
				// black part covers screenWidth*(total-progress)/total pixels from the right, so
				// the orange bar grows from empty at progress 0 to full when progress reaches the
				// total.
				if(battle.bossActive){
					g.setColor(0xFFB400);
					g.fillRect(2, screenHeight-10, screenWidth, 4);
					g.setColor(0x000000);
					int barWidth = (screenWidth*(battle.waves[missionIndex][battle.waves[missionIndex].length - 1][4] - battle.progress))/battle.waves[missionIndex][battle.waves[missionIndex].length-1][4];
					g.fillRect(screenWidth-barWidth, screenHeight-10, barWidth, 4);
				}
				// textCounter cycles 0 to 3, and the warning is drawn on three frames and hidden
				// on the fourth.
				if(battle.warning){
					if(textCounter < 3){
						drawClipped(g, 142, screenHeight-10 , uiImage, 18, 52, 30, 5);
						textCounter++;
					}else textCounter = 0;
				}
				// level is power/100 rounded up, and the pips show the remainder in tens. Power
				// 250 gives level 3 and (250-200)/10 = 5 pips, power 300 gives level 3 and 10
				// pips, and power 0 gives level 1.
				if(SpriteSheet.power > 0) {
					if(SpriteSheet.power % 100 == 0) SpriteSheet.level = SpriteSheet.power / 100;
					else SpriteSheet.level = SpriteSheet.power / 100 + 1;

					for(int i = 0; i < (SpriteSheet.power-(SpriteSheet.level - 1)*100)/10; i++){
						drawClipped(g, 2 + i*4, 0, uiImage, 0, 40, 4, 17);
					}
				} else {SpriteSheet.level = 1; }
				drawClipped(g, 0, screenHeight-17, uiImage, 0, 23, uiImage.getWidth(), 17);
				switch(planeIndex){
					case 0: drawClipped(g,1,2,sprites.image,0,32,23,12);
						break;
					case 1: drawClipped(g,1, 4, sprites.image,0, 23, 27, 9);
						break;
					case 2: drawClipped(g,1, 3, sprites.image,8,0,7,10);
						drawClipped(g,8, 3, sprites.image,16,0,15,10);
						break;
					case 3: drawClipped(g,1, 3, sprites.image,0,59,22,10);
						break;
				}
				drawClipped(g, 27,5,uiImage,79,41,6,6);
				// Each digit d is cut from the 6-pixel digit strip at x = 85 + 6d. The level shown
				// is level - 1, and the score is drawn right to left so it stays right-aligned at
				// x = 175.
				char[] levelChars = String.valueOf(SpriteSheet.level-1).toCharArray();
				for(int i = 0; i < levelChars.length; i++){
					int levelDigit = Integer.parseInt(String.valueOf(levelChars[i]));
					drawClipped(g, 33 + i*6, 5, uiImage, (levelDigit * 6) + 85, 41, 6, 6);
				}
				char[] scoreChars = String.valueOf(pendingScore).toCharArray();
				for(int i = scoreChars.length - 1; i >= 0; i--){
					int scoreDigit = Integer.parseInt(String.valueOf(scoreChars[i]));
					drawClipped(g, 175 - (scoreChars.length - i)*6, 8, uiImage, (scoreDigit * 6) + 85, 41, 6, 6);
				}
				for(int i = 0; i < Battle.weapons.length; i++) {
					if(Battle.weapons[i]>0) drawClipped(g, 46 + (i*15), 0, uiImage, 18 + ((Battle.weapons[i] - 1) * 15), 40, 15, 12);
				}
			}
			break;
			case 1: // pause menu
				drawImage(g, menuFrameImage, screenWidth/2-35,screenHeight/2-(font.getHeight()+8)*pauseMenuItems.length/2+menuIndex*(font.getHeight()+8) - 3);
				for(byte i = 0; i < pauseMenuItems.length; i++){
					drawOutlinedText(g, pauseMenuItems[i], screenWidth /2, screenHeight/2-(font.getHeight()+8)*pauseMenuItems.length / 2 + i*(font.getHeight()+8), 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.HCENTER);
				}
				g.setColor(0x810000);
				g.drawRoundRect(screenWidth/2-37, screenHeight/2-(font.getHeight()+8)*pauseMenuItems.length/2-10, 74, (font.getHeight()+8)*pauseMenuItems.length+12, 20, 20);
				g.setColor(0xD0D0D0);
				g.drawRoundRect(screenWidth/2-36, screenHeight/2-(font.getHeight()+8)*pauseMenuItems.length/2-9, 72, (font.getHeight()+8)*pauseMenuItems.length+10, 20, 20);
				g.setColor(0xFF0000);
				g.drawRoundRect(screenWidth/2-35, screenHeight/2-(font.getHeight()+8)*pauseMenuItems.length/2-8, 70, (font.getHeight()+8)*pauseMenuItems.length+8, 20, 20);
				drawOutlinedText(g, pausedText, screenWidth / 2, screenHeight / 2+(font.getHeight()+8)*pauseMenuItems.length / 2 + 9, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2: { // weapon loadout: finds the best combination of the equipped weapons
				// The base weapon uses slot 0's kind plus every later slot holding the same kind,
				// packed from the front. With {2,1,2,0}, w becomes {2,2,0,0}.
				int[] w = {Battle.weapons[0],0,0,0};
				int n = 1;
				for(int i = 1; i < Battle.weapons.length; i++){
					if(Battle.weapons[0]==Battle.weapons[i]){
						w[n] = Battle.weapons[0];
						n++;
					}
				}
				battle.baseWeapon = battle.weaponFor(w);
				battle.comboWeapon = 0;
				// Candidate combinations are tried in a fixed order: all four slots, the first
				// three, the last three, the first two, the middle two, then the last two. The
				// first id above 15 (past the single-kind ids) becomes comboWeapon, and its slots
				// are copied into comboSlots.
				byte result = battle.weaponFor(Battle.weapons);
				if(result > 15) {
					battle.comboWeapon = result;
					for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = Battle.weapons[i];
				}else{
					int[] combo = {Battle.weapons[0],Battle.weapons[1],Battle.weapons[2],Battle.weapons[3]};
					result = battle.weaponFor(combo);
					if(result > 15) {
						battle.comboWeapon = result;
						for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
					}else{
						combo = new int[]{Battle.weapons[0],Battle.weapons[1],Battle.weapons[2],0};
						result = battle.weaponFor(combo);
						if(result > 15) {
							battle.comboWeapon = result;
							for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
						} else {
							combo = new int[]{Battle.weapons[1],Battle.weapons[2],Battle.weapons[3],0};
							result = battle.weaponFor(combo);
							if(result > 15) {
								battle.comboWeapon = result;
								for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
							} else {
								combo = new int[]{Battle.weapons[0],Battle.weapons[1],0,0};
								result = battle.weaponFor(combo);
								if(result > 15) {
									battle.comboWeapon = result;
									for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
								} else {
									combo = new int[]{Battle.weapons[1],Battle.weapons[2],0,0};
									result = battle.weaponFor(combo);
									if(result > 15) {
										battle.comboWeapon = result;
										for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
									} else {
										combo = new int[]{Battle.weapons[2],Battle.weapons[3],0,0};
										result = battle.weaponFor(combo);
										if(result > 15) {
											battle.comboWeapon = result;
											for(int i = 0; i < Battle.weapons.length; i++) Battle.comboSlots[i] = combo[i];
										}
									}
								}
							}
						}
					}
				}
				for(int i = 0; i < Battle.weapons.length; i++) {
					if(Battle.weapons[i] > 0) drawClipped(g, 30 + (i*15), 66, uiImage, 18 + ((Battle.weapons[i] - 1) * 15), 40, 15, 12);
					// Ids 26 to 28 are shown on the upper line in place of the base weapon, using
					// their combo slots. Any other combo appears on a second line below the base
					// weapon.
					if(battle.comboWeapon == 26 || battle.comboWeapon == 27 || battle.comboWeapon == 28) {
						if(Battle.comboSlots[i] > 0) drawClipped(g, 96 + (i*15), 94, uiImage, 18 + ((Battle.comboSlots[i] - 1) * 15), 40, 15, 12);
					}else if(w[i] > 0) drawClipped(g, 96 + (i*15), 94, uiImage, 18 + ((w[i] - 1) * 15), 40, 15, 12);
					if(Battle.comboSlots[i] > 0 && battle.comboWeapon != 26 && battle.comboWeapon != 27 && battle.comboWeapon != 28) drawClipped(g, 96 + (i*15), 118, uiImage, 18 + ((Battle.comboSlots[i] - 1) * 15), 40, 15, 12);
				}
				// After a removal empties the selected slot, the cursor steps back so it stays on
				// a filled slot, but not below 1.
				if(Battle.weapons[selectedSlot] == 0 && selectedSlot > 1) selectedSlot--;
				if(Battle.weapons[1] > 0) drawClipped(g, 49+(15*(selectedSlot-1)), 79, uiImage2, 18, 12, 7,4);
				drawClipped(g, 122, 134, uiImage2, 25, 19, 29, 9);
				if(battle.comboWeapon == 26 || battle.comboWeapon == 27 || battle.comboWeapon == 28) drawOutlinedText(g, weaponNames[battle.comboWeapon], 30, 92, 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.LEFT);
				else drawOutlinedText(g, weaponNames[battle.baseWeapon], 30, 92, 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.LEFT);
				if(battle.comboWeapon>0 && battle.comboWeapon != 26 && battle.comboWeapon != 27 && battle.comboWeapon != 28) drawOutlinedText(g, weaponNames[battle.comboWeapon], 30, 116, 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.LEFT);
				g.setColor(0xFF0000);
				// While the prompt is open, textStep 0 to 3 draws the text and 4 hides it and
				// restarts, a 4-on, 1-off blink.
				if(weaponMenuOpen == 1){
					if(textStep<4){
						drawText(g, removeConfirmItems[weaponMenuOpen], 100, 66);
						textStep++;
					}else if(textStep == 4){
						textStep=0;
					}else{
						textStep++;
					}
				}else drawText(g, removeConfirmItems[weaponMenuOpen], 100, 66);
				g.setColor(0x810000);
				g.drawRoundRect(screenWidth/2-68, 58, 136, 88, 20, 20);
				g.setColor(0xD0D0D0);
				g.drawRoundRect(screenWidth/2-67, 59, 134, 86, 20, 20);
				g.setColor(0xFF0000);
				g.drawRoundRect(screenWidth/2-66, 60, 132, 84, 20, 20);
			}
			break;
			case 3: { // mission briefing
				// textStep is the opening step. At each step the two strips sit 5 px further from
				// the line at two thirds of the screen height. Borders appear at step 7, and names
				// and text at step 9.
				if(textStep > 0){
					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawClipped(g, 0, ((screenHeight/3)*2 - 10) + 5*textStep, uiImage, 0, 23, uiImage.getWidth(), 7);
					drawClipped(g, 0, ((screenHeight/3)*2 - 10) - 5*textStep, uiImage, 0, 34, uiImage.getWidth(), 6);
				}else{
					g.setColor(0x000000);
					g.fillRect(0 - slideOffset, 0, screenWidth, screenHeight);
					// When the bars have closed back to step 0 with the intro fully typed, the
					// black cover slides left by 10 px per frame.
					if(typedChars == missionIntros[missionIndex].toCharArray().length) slideOffset+=10;
				}
				String pilotLabel = "\u6218\u6597\u673a\u5e08\uff1a";
				if(textStep >= 7){
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
						drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
					}
				}
				if(textStep>= 9){
					drawOutlinedText(g,pilotLabel, 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g, pilotNames[planeIndex], screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
					g.setColor(0x000000);
					g.fillRect(0, screenHeight-9, screenWidth, 9);
					// The plane name blinks for four frames, then stays while the mission title
					// and intro text are typed.
					if(textCounter < 4){
						if(Math.abs(textCounter % 2) == 0) {
							g.setColor(0xFFFFFF);
							drawText(g, planeNames[planeIndex], screenWidth /2 - 10, 50);
						}
						textCounter++;
					}else{
						g.setColor(0xFFFFFF);
						drawText(g, planeNames[planeIndex], screenWidth /2 - 10, 50);
						g.setColor(0xFF0000);
						drawText(g, missionTitles[missionIndex], 12, 93);
						typeText(g, missionIntros[missionIndex], 12, 97 + font.getHeight(), 0xFFFFFF, 0x000000);
					}
				}

				int baseX = 30;
				int baseY = 50;
				switch(planeIndex){
					case 0: drawClipped(g,baseX,baseY+scrollOffset,sprites.image,0,32,23,12);
							if(Math.abs(animFrame%2)==0) {
								drawClipped(g, baseX, baseY+2+scrollOffset, sprites.image,36,19,7,8);
							}else {
								drawClipped(g,baseX+1, baseY+3+scrollOffset, sprites.image,30,20, 6, 6);
							}
							animFrame+=1;
						break;
					case 1: drawClipped(g,baseX,baseY+scrollOffset,sprites.image,0,23,27,9);
							if(Math.abs(animFrame%2)==0) {
								drawClipped(g, baseX -9, baseY+1+scrollOffset, sprites.image,31,27,10,6);
							}else {
								drawClipped(g,baseX -7, baseY-1+scrollOffset, sprites.image,31,0, 12, 11);
							}
							animFrame+=1;
						break;
					case 2: drawClipped(g,baseX +7,baseY+scrollOffset,sprites.image,16,0,15,10);
							if(Math.abs(animFrame%2)==0) {
								drawClipped(g, baseX, baseY+scrollOffset, sprites.image,8,0,7,10);
								drawClipped(g, baseX-6, baseY+1+scrollOffset, sprites.image,36,19,7,8);
							}else {
								drawClipped(g,baseX, baseY+scrollOffset, sprites.image,0,0, 7, 10);
								drawClipped(g,baseX-5, baseY-1+scrollOffset, sprites.image,30,20, 6, 6);
								drawClipped(g,baseX-5, baseY+5+scrollOffset, sprites.image,30,20, 6, 6);
							}
							animFrame+=1;
						break;
					case 3: drawClipped(g,baseX,baseY+scrollOffset,sprites.image,0,59,22,10);
							if(Math.abs(animFrame%2)==1){
								drawClipped(g,baseX-11, baseY +3+scrollOffset, sprites.image,24,63,15,6);
							}else{
								drawClipped(g,baseX-11, baseY +3+scrollOffset, sprites.image,24,56,15,6);
							}
							animFrame+=1;
						break;
				}
				// after a key press the plane flies to mid-screen before play starts
				if(typedChars >= missionIntros[missionIndex].toCharArray().length && holdTimer >= 20 && stageComplete){
					// The plane moves down 2 px per frame from y = 50 until it reaches
					// screenHeight/2. That happens at scrollOffset 54, so play starts with the
					// ship at (30, 104).
					if(baseY + scrollOffset < screenHeight/2){
						scrollOffset+=2;
					}else{
						stageComplete = false;
						setState(STATE_PLAY);
						shipX = baseX;
						shipY = baseY+scrollOffset;
					}
				}
				// During the opening, textStep climbs to 9 and the frame ends here before any hold
				// timing.
				if(textStep < 9 && typedChars < missionIntros[missionIndex].toCharArray().length) {
					textStep++;
					break;
				}
				// Once the text is complete, holdTimer counts 20 frames. After that, if the player
				// has pressed a key, the bars close one step per frame while the fly-in runs.
				if(typedChars == missionIntros[missionIndex].toCharArray().length){
					if(holdTimer >= 20){
						if(textStep > 0 && stageComplete) textStep--;
						break;
					}
					holdTimer++;
				}
			}
			break;
			case 4: { // mission complete
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) + 5*textStep, uiImage, 0, 23, uiImage.getWidth(), 7);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) - 5*textStep, uiImage, 0, 34, uiImage.getWidth(), 6);

				String pilotLabel = "\u6218\u6597\u673a\u5e08\uff1a";
				String missionClearText = "\u4efb\u52a1\u5b8c\u6210";
				if(textStep >= 7){
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
						drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
					}
				}
				if(textStep >= 9){
					drawOutlinedText(g,pilotLabel, 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g, pilotNames[planeIndex], screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
					g.setColor(0x000000);
					g.fillRect(0, screenHeight-9, screenWidth, 9);
					drawImage(g, planeImages[planeIndex], 6, 33);
					g.setColor(0xF74B08);
					drawText(g, missionClearText, screenWidth/2 + 10, 93);
					typeText(g, missionResults[missionIndex], 44, 99 + font.getHeight(), 0xFFFFFF, 0x000001);
				}
				if(textStep < 9 && typedChars < missionResults[missionIndex].toCharArray().length) {
					textStep++;
					break;
				}
				// After the hold and a key press, the bars close first. A non-final mission then
				// goes to evaluation, and the last mission (7, or 8 in chapter 3) records the best
				// score and goes to the ending.
				if(typedChars == missionResults[missionIndex].toCharArray().length){
					if(holdTimer >= 20 && stageComplete){
						if(textStep > 0){
							textStep--;
							break;
						}
						int lastMission = 7;
						if(chapter == 3) lastMission = 8;
						if(missionIndex < lastMission){
							// The rank is taken from the cleared mission, before missionIndex moves on.
							setState(STATE_EVALUATION);
							missionIndex++;
							// Progress and unlocks are saved only when the next mission is beyond
							// the furthest mission saved so far.
							if(missionIndex > maxMission){
								saveGame(0);
								saveGame(3);
							}
							stageComplete = false;
							break;
						}
						int recorded = 0;
						for(int i = 0; i < bestScores.length; i++){
							if(bestScores[i][0] == planeIndex && pendingScore > bestScores[i][1]){
								recorded = 1;
								bestScores[i][1] = pendingScore;
								sortScores(i);
								break;
							}
						}
						if(recorded == 1) saveGame(1);
						stageComplete = false;
						setState(STATE_ENDING);
						break;
					}
					holdTimer++;
				}
			}
			break;
			case 5: { // stage evaluation
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) + 5*textStep, uiImage, 0, 23, uiImage.getWidth(), 7);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) - 5*textStep, uiImage, 0, 34, uiImage.getWidth(), 6);
				String rankLabel = "\u603b\u4f53\u8bc4\u4ef7\uff1a";
				String newWeaponLabel = "\u65b0\u5175\u5668\u62a5\u544a\uff1a";
				String nextStageText = "\u6309\u4efb\u610f\u952e\u8fdb\u5165\u4e0b\u4e00\u5173";
				if(textStep >= 5){
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
						drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
					}
				}
				if(textStep >= 7){
					g.setColor(0x000000);
					g.fillRect(0, screenHeight-9, screenWidth, 9);
					g.setColor(0xFBA324);
					g.fillRect(0, 90, screenWidth, 2);
					g.setColor(0xE4FA2C);
					g.fillRect(0, 92, screenWidth, font.getHeight() + 3);
					g.setColor(0xFBA324);
					g.fillRect(0, 95+font.getHeight(), screenWidth, 2);
					drawImage(g, planeImages[planeIndex], 6, 33);
					int sx = screenWidth / 2;
					int sy = 33;
					// Two small animations run on their own counters: blinkFrame1 loops through
					// four frames (the first shows only the base icon), and blinkFrame2 loops
					// through three.
					drawClipped(g, sx, sy, Battle.itemImage, 0, 0, 17, 17);
					if(blinkFrame1  == 0) blinkFrame1++;
					else if(blinkFrame1 == 1) {
						drawClipped(g, sx+2, sy+9, Battle.itemImage, 17, 0, 7, 8);
						blinkFrame1++;
					}else if(blinkFrame1 == 2) {
						drawClipped(g, sx+1, sy+5, Battle.itemImage, 24, 0, 5, 8);
						blinkFrame1++;
					}else if(blinkFrame1 == 3){
						drawClipped(g, sx+1, sy+1, Battle.itemImage, 17, 8, 7, 8);
						blinkFrame1 = 0;
					}
					String p = "=";
					drawText(g, p, sx + 22, sy+(8-font.getHeight()/2));
					drawText(g, String.valueOf(enemyKills), sx + 22 + font.stringWidth(p) + 5, sy+(8-font.getHeight()/2));
					int ix = (screenWidth / 2) + 3;
					int iy = sy + 20;
					if(blinkFrame2 == 0) {
						drawClipped(g, ix, iy, Battle.itemImage, 0, 16, 11, 11);
						blinkFrame2++;
					}else if(blinkFrame2 == 1){
						drawClipped(g, ix, iy, Battle.itemImage, 11, 16, 11, 11);
						blinkFrame2++;
					}else if(blinkFrame2 == 2){
						drawClipped(g, ix, iy, Battle.itemImage, 22, 16, 11, 11);
						blinkFrame2 = 0;
					}
					drawText(g, p, sx + 22, iy+(5-font.getHeight()/2));
					drawText(g, String.valueOf(bonusCount), sx + 22 + font.stringWidth(p) + 5, iy+(5-font.getHeight()/2));
					drawImage(g, Battle.newImage, ix, iy + 16);
					drawText(g, p, sx + 22, iy+16+(5-font.getHeight()/2));
					// The time shown is the elapsedTicks of the mission that has just been
					// cleared, since setState(STATE_EVALUATION) ran before missionIndex moved on.
					drawTimer(g, elapsedTicks, sx + 22 + font.stringWidth(p) + 5, iy+16+(5-font.getHeight()/2));

					g.setColor(0x000000);
					drawText(g, rankLabel, screenWidth / 2, 93);
					String[] grades = {"A","B","C","D","E"};
					g.setColor(0xFF0000);
					drawText(g, grades[rank], (screenWidth/2)+font.stringWidth(rankLabel)+10, 94);
					g.setColor(0x00FF00);
					drawText(g, newWeaponLabel, 48, 109+font.getHeight());
					if(rank < 3){
						// Called every frame, but recordUnlock ignores ids already in the list, so
						// each weapon is unlocked only once.
						recordUnlock(stageSlots[rank][randomPick]);
						drawOutlinedText(g, weaponNames[stageSlots[rank][randomPick]], 24, 40 +  planeImages[planeIndex].getHeight(),0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.LEFT);
						for(int i = 0; i < weaponSlots[stageSlots[rank][randomPick]].length; i++){
							if(weaponSlots[stageSlots[rank][randomPick]][i]>0) drawClipped(g, (screenWidth/2) + 8 + (i*15), 40 + planeImages[planeIndex].getHeight(), uiImage, 18 + (((weaponSlots[stageSlots[rank][randomPick]][i]) - 1) * 15), 40, 15, 12);
						}
					}
					// textCounter cycles 0 to 4, so the next-stage prompt is visible for two
					// frames in five.
					if(textCounter < 2){
						g.setColor(0xFFFFFF);
						g.drawString(nextStageText, screenWidth/2, screenHeight - 4 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
					if(textCounter <4) textCounter++;
					else textCounter = 0;
				}
				if(textStep < 9)
				{
					textStep++;
				}
			}
			break;
			case 6: { // mission failed
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) + 5*textStep, uiImage, 0, 23, uiImage.getWidth(), 7);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) - 5*textStep, uiImage, 0, 34, uiImage.getWidth(), 6);
				String pilotLabel = "\u6218\u6597\u673a\u5e08\uff1a";
				String missionFailText = "\u4efb\u52a1\u5931\u8d25";
				if(textStep >= 7){
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
						drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
					}
				}
				if(textStep>= 9){
					drawOutlinedText(g,pilotLabel, 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g, pilotNames[planeIndex], screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
					g.setColor(0x000000);
					g.fillRect(0, screenHeight-9, screenWidth, 9);
					// Centres the game-over image in the space between the top bar and the upper
					// strip.
					drawImage(g, gameOverImage,  screenWidth / 2 - gameOverImage.getWidth() / 2 , ((screenHeight/3)*2 - 10 - 5*textStep - 29) / 2 - gameOverImage.getHeight() / 2 + 29);
					g.setColor(0xF74B08);
					g.drawString(missionFailText, screenWidth / 2, 93, Graphics.TOP | Graphics.HCENTER);
					typeText(g, failText, 12, 99 + font.getHeight(), 0xFFFFFF, 0x000000);
				}
				if(textStep < 9 && typedChars < failText.toCharArray().length) {
					textStep++;
					break;
				}
				if(typedChars == failText.toCharArray().length){
					if(textStep == 9){
						drawOutlinedText(g, "\u7ee7\u7eed", 2, screenHeight-25, 0x000000, 0xFFFFFF, Graphics.BOTTOM|Graphics.LEFT);
						drawOutlinedText(g, "\u79bb\u5f00", screenWidth-2, screenHeight-25, 0x000000, 0xFFFFFF, Graphics.BOTTOM|Graphics.RIGHT);
					}
					// Because keyReleased keeps the key in this state, one press of a soft key
					// closes the bars one step per frame. At step 0 the left key restarts the
					// mission with new sprites and the right key drops everything and returns to
					// the menu.
					if(pressedKey == KEY_SOFTKEY1){
						if(textStep > 0){
							textStep--;
							break;
						}
						sprites = new SpriteSheet();
						battle = null;
						pressedKey = 0;
						setState(STATE_STAGE_START);
						break;
					}
					if(pressedKey == KEY_SOFTKEY2) {
						if(textStep > 0){
							textStep--;
							break;
						}
						levelMap = null;
						battle = null;
						sprites = null;
						stageComplete = false;
						pressedKey = 0;
						setState(STATE_MENU);
					}
				}
			}
			break;
			case 7: { // game help
				String title = "\u6e38\u620f\u8bf4\u660e";
				drawClipped(g, 0,0,uiImage,0,23,uiImage.getWidth(),7);
				drawClipped(g, 0,33,uiImage,0,34,uiImage.getWidth(),6);
				for(int i = 0; i < 22; i++) {
					drawClipped(g, i * 8, 7, uiImage2, 70,10,8,26);
					drawClipped(g, i * 8, screenHeight-8, uiImage2, 35,9,8,8);
				}
				drawOutlinedText(g, title, screenWidth / 2, 7 + (13 - font.getHeight() / 2), 0, 0xEAFB28, Graphics.TOP|Graphics.HCENTER);
				for(int i = 0; i < 4; i++){
					drawClipped(g, 0, i*61, uiImage2, 0, 0,17,28);
					drawClipped(g, 0, 28+i*61, uiImage2, 0, 28, 11, 33);
					drawMirroredHorizontally(g, screenWidth - 17, i*61, uiImage2, 0, 0,17,28);
					drawMirroredHorizontally(g, screenWidth - 11, 28+i*61, uiImage2, 0, 28, 11, 33);
				}
				drawClipped(g, screenWidth - 50,screenHeight-15,uiImage2,25,19,29,9);
				g.setColor(0xFFFFFF);
				int lastRender = 0;
				for(int i = descScroll; i < helpLines.length; i++){
					// Rows start at y = 49 with a pitch of font height + 4 and stop before
					// screenHeight - 18 - font height. With a 12-px font, rows at 49 to 177 are
					// below the limit of 178, so nine lines fit.
					if(49 + (font.getHeight() + 4) * (i - descScroll) < screenHeight - 18 - font.getHeight()) {
						g.drawString(helpLines[i], screenWidth / 2, 49 + (font.getHeight() + 4) * (i - descScroll), Graphics.TOP | Graphics.HCENTER);
						lastRender = i;
					}
				}
				if(descScroll > 0){
					canScrollUp = true;
					drawClipped(g,screenWidth/2-3,42,uiImage2,18,12,7,4);
				}
				else canScrollUp = false;

				// lastRender is the last line that fitted, so the down arrow and canScrollDown
				// appear only while later lines remain hidden.
				if(lastRender < helpLines.length -1){
					canScrollDown = true;
					drawClipped(g,screenWidth/2-3,screenHeight-15,uiImage2,18,17,7,4);
				}
				else {canScrollDown = false; }
			}
			break;
			case 8: { // armory
				String title = "\u6b66\u5668\u5e93";
				drawClipped(g, 0,0,uiImage,0,23,uiImage.getWidth(),7);
				drawClipped(g, 0,33,uiImage,0,34,uiImage.getWidth(),6);
				for(int i = 0; i < 22; i++) {
					drawClipped(g, i * 8, 7, uiImage2, 62,10,8,26);
					drawClipped(g, i * 8, screenHeight-8, uiImage2, 27,9,8,8);
				}
				drawOutlinedText(g, title, screenWidth / 2, 7 + (13 - font.getHeight() / 2), 0xFF0000, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
				for(int i = 0; i < 4; i++){
					drawClipped(g, 0, i*61, uiImage2, 0, 0,17,28);
					drawClipped(g, 0, 28+i*61, uiImage2, 0, 28, 11, 33);
					drawMirroredHorizontally(g, screenWidth - 17, i*61, uiImage2, 0, 0,17,28);
					drawMirroredHorizontally(g, screenWidth - 11, 28+i*61, uiImage2, 0, 28, 11, 33);
				}
				drawClipped(g, screenWidth - 50,screenHeight-15,uiImage2,25,19,29,9);
				// Every one of the 34 entries from weaponIndex onward takes a row and a divider.
				// Only entries that are not -1 get a name and icons, and textStep records the last
				// such entry drawn.
				for(int i = weaponIndex; i < unlockedWeapons.length; i++){
					if(49 + (font.getHeight() + 6) * (i - weaponIndex) < screenHeight - 18 - font.getHeight()) {
						if(unlockedWeapons[i] >= 0){
							drawOutlinedText(g, weaponNames[unlockedWeapons[i]], 24, 49 + (font.getHeight() + 6) * (i - weaponIndex), 0xFFFFFF, 0x0000FF, Graphics.TOP|Graphics.LEFT);
							textStep = i;
							for(int j = 0; j < weaponSlots[unlockedWeapons[i]].length; j++){
								if(weaponSlots[unlockedWeapons[i]][j] > 0) drawClipped(g, (screenWidth/2) + 8 + (j*15), 49 + (font.getHeight() + 6) * (i - weaponIndex), uiImage, 18 + (((weaponSlots[unlockedWeapons[i]][j]) - 1) * 15), 40, 15, 12);
							}
						}
						drawClipped(g, screenWidth / 2 + 12, 49 + (font.getHeight() + 6) * (i - weaponIndex) + font.getHeight(), uiImage2, 11,46,54,4);
					}
				}
				if(weaponIndex > 0){
					canScrollUp = true;
					drawClipped(g,screenWidth/2-3,42,uiImage2,18,12,7,4);
				}
				else canScrollUp = false;

				// Unlocked ids are packed at the front, so a last-drawn index below unlockedCount
				// - 1 means more unlocked weapons are below the view.
				if(textStep < unlockedCount - 1){
					canScrollDown = true;
					drawClipped(g,screenWidth/2-3,screenHeight-15,uiImage2,18,17,7,4);
				}
				else {canScrollDown = false; }
			}
			break;
			case 9: { // best scores
				String title = "\u6218\u7ee9\u8868";
				drawClipped(g, 0,0,uiImage,0,23,uiImage.getWidth(),7);
				drawClipped(g, 0,33,uiImage,0,34,uiImage.getWidth(),6);
				for(int i = 0; i < 22; i++) {
					drawClipped(g, i * 8, 7, uiImage2, 62,10,8,26);
					drawClipped(g, i * 8, screenHeight-8, uiImage2, 27,9,8,8);
				}
				drawOutlinedText(g, title, screenWidth / 2, 7 + (13 - font.getHeight() / 2), 0xFF0000, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
				for(int i = 0; i < 4; i++){
					drawClipped(g, 0, i*61, uiImage2, 0, 0,17,28);
					drawClipped(g, 0, 28+i*61, uiImage2, 0, 28, 11, 33);
					drawMirroredHorizontally(g, screenWidth - 17, i*61, uiImage2, 0, 0,17,28);
					drawMirroredHorizontally(g, screenWidth - 11, 28+i*61, uiImage2, 0, 28, 11, 33);
				}
				drawClipped(g, screenWidth - 50,screenHeight-15,uiImage2,25,19,29,9);
				// Five frame slots are drawn and the first four hold the table rows. Row 0, the
				// highest score, is drawn in red.
				for(int i = 0; i < 5; i++){
					drawClipped(g, 20, 46+i*28, uiImage2,0,61,uiImage2.getWidth(),20);
					drawClipped(g, screenWidth / 2 + 12, 62+i*28, uiImage2, 11,46,54,4);
					if(i < 4){
						if(i==0) g.setColor(0xFF0000); else g.setColor(0xFFFFFF);
						drawText(g, String.valueOf(bestScores[i][1]), screenWidth / 2 + 18, 60 + (i*28) - font.getHeight());
						drawClipped(g, 56, 53+(i*28), uiImage, 145, 41, 6,7);
						drawClipped(g, 62, 53+(i*28), uiImage, 85, 41, 6,7);
						// The third small glyph comes from the HUD digit strip at 85 +
						// 6*(plane+1), showing plane index + 1 beside that plane's sprite.
						switch(bestScores[i][0]){
							case 0: drawClipped(g,24,48+i*28,sprites.image,0,32,23,12);
									drawClipped(g, 68, 53+(i*28), uiImage, 91, 41, 6,7);
								break;
							case 1: drawClipped(g,24,50+i*28,sprites.image,0,23,27,9);
									drawClipped(g, 68, 53+(i*28), uiImage, 97, 41, 6,7);
								break;
							case 2: drawClipped(g,24,49+i*28,sprites.image,8,0,7,10);
									drawClipped(g,31,49+i*28,sprites.image,16,0,15,10);
									drawClipped(g, 68, 53+(i*28), uiImage, 103, 41, 6,7);
								break;
							case 3: drawClipped(g,24,49+i*28,sprites.image,0,59,22,10);
									drawClipped(g, 68, 53+(i*28), uiImage, 109, 41, 6,7);
								break;
						}
					}
				}
			}
			break;
			case 10: { // credits
				String title = "\u5e7b\u60f3\u5927\u9646";
				drawClipped(g, 0,0,uiImage,0,23,uiImage.getWidth(),7);
				drawClipped(g, 0,33,uiImage,0,34,uiImage.getWidth(),6);
				for(int i = 0; i < 22; i++) {
					drawClipped(g, i * 8, 7, uiImage2, 70,10,8,26);
					drawClipped(g, i * 8, screenHeight-8, uiImage2, 35,9,8,8);
				}
				drawOutlinedText(g, title, screenWidth / 2, 7 + (13 - font.getHeight() / 2), 0, 0xEAFB28, Graphics.TOP|Graphics.HCENTER);
				for(int i = 0; i < 4; i++){
					drawClipped(g, 0, i*61, uiImage2, 0, 0,17,28);
					drawClipped(g, 0, 28+i*61, uiImage2, 0, 28, 11, 33);
					drawMirroredHorizontally(g, screenWidth - 17, i*61, uiImage2, 0, 0,17,28);
					drawMirroredHorizontally(g, screenWidth - 11, 28+i*61, uiImage2, 0, 28, 11, 33);
				}
				drawClipped(g, screenWidth - 50,screenHeight-15,uiImage2,25,19,29,9);
				g.setColor(0xFFFFFF);
				int lastRender = 0;
				for(int i = creditIndex; i < creditLines.length; i++){
					if(49 + (font.getHeight() + 4) * (i - creditIndex) < screenHeight - 18 - font.getHeight()) {
						g.drawString(creditLines[i], screenWidth / 2, 49 + (font.getHeight() + 4) * (i - creditIndex), Graphics.TOP | Graphics.HCENTER);
						lastRender = i;
					}
				}
				if(creditIndex > 0){
					canScrollUp = true;
					drawClipped(g,screenWidth/2-3,42,uiImage2,18,12,7,4);
				}
				else canScrollUp = false;

				if(lastRender < creditLines.length -1){
					canScrollDown = true;
					drawClipped(g,screenWidth/2-3,screenHeight-15,uiImage2,18,17,7,4);
				}
				else {canScrollDown = false; }
			}
			break;
			case 11: { // chapter ending; chapter 3 shows the scrolling epilogue
				// In chapter 3 the epilogue scrolls up one line every five frames until the last
				// line is visible. It then waits 15 more frames, resets chapter and mission, and
				// returns to the menu.
				if(chapter==3){
					levelMap.paint(g);
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 7, uiImage2, 62,10,8,26);
						drawClipped(g, i * 8, screenHeight-8, uiImage2, 27,9,8,8);
					}
					for(int i = 0; i < 4; i++){
						drawClipped(g, 0, i*61, uiImage2, 0, 0, 17, 28);
						drawClipped(g, 0, 28+i*61, uiImage2, 0, 28, 11, 33);
						drawMirroredHorizontally(g, screenWidth - 17, i*61, uiImage2, 0, 0, 17, 28);
						drawMirroredHorizontally(g, screenWidth - 11, 28+i*61, uiImage2, 0, 28, 11, 33);
					}
					g.setColor(0xFE33D5);
					int lastRender=0;
					for(int i = endingLine; i < endingLines.length; i++){
						if(40 + (font.getHeight() + 4) * (i - endingLine) < screenHeight - 18 - font.getHeight()) {
							g.drawString(endingLines[i], screenWidth / 2, 40 + (font.getHeight() + 4) * (i - endingLine), Graphics.TOP | Graphics.HCENTER);
							lastRender = i;
						}
					}
					if(lastRender < endingLines.length-1){
						if(textCounter == 4){
							textCounter = 0;
							endingLine++;
						}else textCounter++;
					}
					if(lastRender == endingLines.length-1){
						if(textCounter == 15){
							textCounter=0;
							endingLine=0;
							chapter=1;
							missionIndex=0;
							setState(STATE_MENU);
							break;
						}
						textCounter++;
					}
					break;
				}
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) + 5*textStep, uiImage, 0, 23, uiImage.getWidth(), 7);
				drawClipped(g, 0, ((screenHeight/3)*2 - 10) - 5*textStep, uiImage, 0, 34, uiImage.getWidth(), 6);

				String pilotLabel = "\u6218\u6597\u673a\u5e08\uff1a";
				String officerLabel = "\u7a7a\u519b\u4e2d\u6821\uff1a";
				if(textStep >= 7){
					for(int i = 0; i < 22; i++) {
						drawClipped(g, i * 8, 9, uiImage2, 66,36,8,20);
						drawClipped(g, i * 8, 179, uiImage2, 54,8,8,20);
					}
				}
				if(textStep >= 9){
					// The parity of textCounter switches the speaker each line: even lines show
					// the officer with slot 4's portrait, odd lines show the pilot.
					if(textCounter % 2 == 0){
						drawOutlinedText(g,officerLabel, 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
						drawOutlinedText(g, "\u6cd5\u9732\u827e\u96f7", screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
						drawImage(g, planeImages[4], 6, 33);
					}else{
						drawOutlinedText(g,pilotLabel, 12, 9, 0xFF0000,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
						drawOutlinedText(g, pilotNames[planeIndex], screenWidth - 12, 186, 0xFF0000,0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
						drawImage(g, planeImages[planeIndex], 6, 33);
					}
					g.setColor(0x000000);
					g.fillRect(0, screenHeight-9, screenWidth, 9);
					typeText(g, debriefs[planeIndex][textCounter], 44, 99 + font.getHeight(), 0xFFFFFF, 0x000001);
				}
				if(textStep < 9 && typedChars < debriefs[planeIndex][textCounter].toCharArray().length) {
					textStep++;
					break;
				}
				// Each of the six lines is held for 20 frames after typing, then typedChars
				// restarts for the next line. After the last line, the bars close only if
				// stageComplete is set; otherwise the chapter advances at once.
				if(typedChars == debriefs[planeIndex][textCounter].toCharArray().length){
					if(textCounter < debriefs[planeIndex].length-1){
						if(holdTimer >= 20){
							holdTimer = 0;
							textCounter++;
							typedChars = 0;
							break;
						}
						holdTimer++;
						break;
					}
					if(holdTimer >= 20){
						if(textStep > 0 && stageComplete) {
							textStep--;
							break;
						}
						// Moving on raises the unlocked chapter and saves it. Finishing chapter 1
						// sets unlockedChapter to 1, so the difficulty menu then offers two
						// entries.
						chapter++;
						missionIndex = 0;
						if(unlockedChapter < chapter-1){
							unlockedChapter = chapter-1;
							saveGame(2);
						}
						stageComplete = false;
						setState(STATE_STAGE_START);
						break;
					}
					holdTimer++;
				}
			}
			break;
		}
	}

	// draws typedChars characters of the text in 14-pixel cells and reveals one more per call
	void typeText(Graphics g, String text, int x, int y, int rgb, int rgbOut){
		char[] c = text.toCharArray();
		for(int i = 0; i < typedChars; i++){
			// Each line holds (screenWidth - x)/14 cells. At x = 12 that is 164/14 = 11 cells, so
			// character 11 starts the second line at column 0. Lines are spaced font height + 2
			// apart.
			charLine = i/((screenWidth - x) / 14);
			charColumn = i - (((screenWidth - x) / 14)*charLine);
			int pX = x + (charColumn*14);
			int pY = y + (charLine*(font.getHeight()+2));
			g.setColor(rgb);
			g.drawChar(c[i],pX,pY,Graphics.LEFT|Graphics.TOP);
		}
		if(typedChars < c.length) typedChars++;
	}

	// ticks run at ten per second, shown as hh : mm : ss
	void drawTimer(Graphics g, int time, int x, int y){
		// At ten ticks per second, 7500 ticks give h = 0, m = 7500/600 = 12 and s = 300/10 = 30,
		// drawn as 00 : 12 : 30.
		int h = time / (60*10*60);
		int m = (time - (h*(60*10*60))) / (60*10);
		int s = (time - (h*(60*10*60)) - (m*(60*10))) / 10;
		String hour;
		String min;
		String sec;
		if(h < 10) hour = "0" + String.valueOf(h);
		else hour = String.valueOf(h);
		if(m < 10) min = "0" + String.valueOf(m);
		else min = String.valueOf(m);
		if(s < 10) sec = "0" + String.valueOf(s);
		else sec = String.valueOf(s);
		drawText(g, hour + " : " + min + " : " + sec, x, y);
	}

	// grows a black circle over the screen, then switches to the next state
	void drawWipe(Graphics g, byte nextState){
		g.setColor(0x000000);
		g.fillArc(screenWidth / 2 - circleRadiusX, screenHeight / 2 - circleRadiusY, circleRadiusX*2, circleRadiusY*2,0,360);
		// The radii grow by 4 per frame until the vertical radius reaches screenHeight/2 + 30 =
		// 134, which takes about 34 frames. The wipe then resets its own counters, fadeTimer and
		// the key before calling setState.
		if(circleRadiusY < (screenHeight / 2) + 30) {
			circleRadiusX+=4;
			circleRadiusY+=4;
		}else{
			circleRadiusX = 0;
			circleRadiusY = 0;
			pressedKey = 0;
			fadeTimer = 0;
			setState(nextState);
		}
	}

	private void openRecord(int i){
		try{
			// Opens only an existing store. On failure recordStore is left unchanged, and callers
			// take null to mean the store does not exist.
			recordStore = RecordStore.openRecordStore(recordNames[i], false);
		}catch(Exception e){ }
	}

	private void closeRecord(){
		// Sets recordStore back to null after closing, so the next openRecord starts clean.
		if(recordStore == null) return;
		try{
			recordStore.closeRecordStore();
			recordStore=null;
		}catch(Exception e){
			System.out.println("close_catch"); }
	}

	private void loadGame(int i){
		openRecord(i);
		DataInputStream dataIn = null;
		// A missing store gives defaults: store 0 marks no saved game, store 1 gives one
		// zero-score row per plane, and store 3 fills the weapons list with -1 and zeroes the
		// count.
		if(recordStore == null){
			if(i == 0) hasSaveGame = 0;
			else if(i == 1){
				for(int a = 0; a < bestScores.length; a++){
					bestScores[a][0] = a;
					bestScores[a][1] = 0;
				}
			}else if(i == 3){
				for(int a = 0; a < unlockedWeapons.length; a++) unlockedWeapons[a] = -1;
				unlockedCount = 0;
			}
			return;}
		try{
			// Record 1 layouts match saveGame. Store 0 holds mission and plane as bytes, then
			// power, score and four weapon slots as ints (26 bytes). Store 1 holds four
			// byte-and-int rows, store 2 one byte, and store 3 holds 34 ints.
			if(i == 0){
				hasSaveGame = 1;
				byte[] buffer = recordStore.getRecord(1);
				ByteArrayInputStream bai = new ByteArrayInputStream(buffer);
				dataIn = new DataInputStream(bai);
				maxMission = dataIn.readByte();
				savedPlaneIndex = dataIn.readByte();
				savedPower = dataIn.readInt();
				savedScore = dataIn.readInt();
				for(int a=0; a<Battle.weapons.length; a++){
					savedWeapons[a] = dataIn.readInt();
				}
				bai.close(); dataIn.close();
			}else if(i == 1){
				byte[] buffer = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				dataIn = new DataInputStream(bais);
				for(int a = 0; a < bestScores.length; a++){
					bestScores[a][0] = dataIn.readByte();
					bestScores[a][1] = dataIn.readInt();
				}
				bais.close(); dataIn.close();
			}else if(i == 2){
				unlockedChapter = recordStore.getRecord(1)[0];
			}else if(i == 3){
				byte[] buffer = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				dataIn = new DataInputStream(bais);
				for(int a = 0; a < unlockedWeapons.length; a++){
					unlockedWeapons[a] = dataIn.readInt();
					// Adds to the current unlockedCount, which is 0 at the constructor, the only
					// caller that passes 3.
					if(unlockedWeapons[a] >= 0) unlockedCount++;
				}
			}
			closeRecord();
		}catch(Exception e){
			System.out.println("read_catch");
			e.printStackTrace();
		}
	}

	private void saveGame(int i){
		openRecord(i);
		DataOutputStream dataOut = null;
		try{
			// A new store gets a one-byte placeholder record, which becomes record id 1 in a new
			// store, so the setRecord(1, ...) calls below always have a record to overwrite.
			if(recordStore==null){
				recordStore = RecordStore.openRecordStore(recordNames[i], true);
				byte[] bBuff = new byte[1];
				bBuff[0] = 0;
				recordStore.addRecord(bBuff, 0, bBuff.length);
			}
			// Saves the current mission, plane, power, score and slots. Continue later restores
			// these through loadGame(0), and the saved mission is read back as maxMission.
			if(i == 0){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(bos);
				dataOut.writeByte(missionIndex);
				dataOut.writeByte(planeIndex);
				dataOut.writeInt(SpriteSheet.power);
				dataOut.writeInt(pendingScore);
				for(int a=0; a<Battle.weapons.length; a++){
					dataOut.writeInt(Battle.weapons[a]);
				}
				dataOut.close();
				recordStore.setRecord(1,bos.toByteArray(),0,bos.toByteArray().length);
				hasSaveGame = 1;
			}else if(i == 1){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(bos);
				for(int a = 0; a < bestScores.length; a++){
					dataOut.writeByte(bestScores[a][0]);
					dataOut.writeInt(bestScores[a][1]);
				}
				dataOut.close();
				byte[] data = bos.toByteArray();
				recordStore.setRecord(1,data,0,data.length);
			}else if(i == 2){
				byte[] data = new byte[1];
				data[0] = (byte)unlockedChapter;
				recordStore.setRecord(1,data,0,data.length);
			}else if(i == 3){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(bos);
				for(int a = 0; a < unlockedWeapons.length; a++){
					dataOut.writeInt(unlockedWeapons[a]);
				}
				dataOut.close();
				byte[] data = bos.toByteArray();
				recordStore.setRecord(1,data,0,data.length);
			}
			closeRecord();
		}catch(Exception e){
			System.out.println("write_catch");
			e.printStackTrace();
		}
	}

	// moves the entry at i up while its score beats the one above it
	void sortScores(int i){
		// Equal scores are not swapped, so the earlier row keeps a tie. With four rows the
		// recursion is at most three levels deep.
		if(i > 0){
			if(bestScores[i][1] > bestScores[i-1][1]){
				int typeOld = bestScores[i-1][0];
				int valOld = bestScores[i-1][1];
				bestScores[i-1][0] = bestScores[i][0];
				bestScores[i-1][1] = bestScores[i][1];
				bestScores[i][0] = typeOld;
				bestScores[i][1] = valOld;
				sortScores(i-1);
			}
		}
	}

	/**
	 * Returns at the first entry equal to val, so duplicates are ignored. Otherwise it writes at
	 * unlockedCount when it reaches the first -1, which is the same index while entries stay
	 * packed. With [5, 12, -1, ...] and a count of 2, adding 7 fills index 2 and sets the count to
	 * 3. A full list with no match is left unchanged, and the change reaches storage only through
	 * a later saveGame(3).
	 */
	static void recordUnlock(int val){
		for(int i = 0; i < unlockedWeapons.length; i++){
			if(unlockedWeapons[i] == val) return;
			if(unlockedWeapons[i] == -1){
				unlockedWeapons[unlockedCount] = val;
				unlockedCount++;
				return;
			}
		}
	}
}
