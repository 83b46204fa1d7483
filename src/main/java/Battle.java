import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything on screen during play: the ship, its shots, the enemies and their shots, the items,
 * the shock wave and the boss. GameCanvas makes one per stage, calls update once per play frame
 * and paint on every screen that shows the stage; paint only draws.
 */
public class Battle {

	static Image attackImage = null;
	static Image itemImage = null;
	static Image newImage = null;
	static Image enemyImage = null;
	static Image bossImage = null;
	/**
	 * Slot types 1 to 4 carried, 0 for empty; slot 0 is the plane's own type.
	 */
	static int[] weapons = {0,0,0,0};
	static int[] comboSlots = {0,0,0,0};
	static boolean charging = false;
	static boolean autoFire = true;

	boolean bossActive = false;
	boolean warning = false;
	/**
	 * Damage the boss has taken.
	 */
	int progress = 0;
	byte baseWeapon = 0;
	byte comboWeapon = 0;

	/**
	 * One script per mission index, rows of {frame, enemy type, y, count, hit points, item}. The
	 * last row is the boss: it enters once the earlier waves are gone, and its element 4 is its
	 * total hit points. A wave's last enemy leaves its item when shot down: 0 none, 1 red, 2
	 * yellow, 3 to 6 weapon A to D.
	 */
	int[][][] waves = {
		{{10,0,50,4,1,2},{35,0,140,4,1,3},{60,1,90,4,1,1},{85,2,70,2,4,2},{0,3,70,1,60,0}},
		{{10,1,60,4,1,2},{35,0,130,5,1,4},{60,2,100,2,4,1},{85,0,50,5,1,5},{0,3,80,1,70,0}},
		{{10,0,120,5,2,5},{35,1,60,4,2,2},{60,2,140,3,4,1},{85,1,100,4,2,6},{0,3,70,1,80,0}},
		{{10,1,50,5,2,3},{35,2,120,3,5,2},{60,0,80,6,2,1},{85,1,140,5,2,4},{0,3,60,1,90,0}},
		{{10,2,60,3,5,6},{35,0,140,6,2,2},{60,1,90,5,2,1},{85,2,120,3,5,5},{0,3,80,1,100,0}},
		{{10,0,40,6,3,4},{30,1,130,5,3,2},{55,2,80,3,6,1},{80,0,150,6,3,3},{0,3,70,1,110,0}},
		{{10,1,90,6,3,5},{30,2,50,4,6,2},{55,0,140,6,3,1},{80,1,70,6,3,6},{0,3,80,1,120,0}},
		{{10,2,130,4,6,3},{30,0,60,7,3,2},{55,1,100,6,3,1},{80,2,40,4,6,4},{0,3,70,1,130,0}},
		{{10,0,70,7,4,5},{30,1,120,6,4,2},{50,2,50,5,7,1},{70,1,150,6,4,6},{0,3,80,1,150,0}}
	};

	/**
	 * Sprite regions in attackImage for each slot type, in animation order.
	 */
	static final int[][][] SHOT_FRAMES = {
		{{0,79,24,5},{0,83,24,5}},
		{{0,58,32,3}},
		{{29,49,12,9},{45,37,10,10},{46,47,9,12}},
		{{55,50,13,9}}
	};
	/**
	 * Each plane's body in its sprite sheet, as {x offset, region x, region y, width, height}.
	 */
	static final int[][][] SHIP_PARTS = {
		{{0,0,32,23,12}},
		{{0,0,23,27,9}},
		{{7,16,0,15,10},{0,8,0,7,10}},
		{{0,0,59,22,10}}
	};
	static final int SHIP_W = 22;
	static final int SHIP_H = 10;
	static final int ENEMY_SIZE = 16;
	static final int BOSS_SIZE = 48;
	static final int ITEM_SIZE = 12;
	static final int TOP = 23;
	static final int BOTTOM = 191;

	// enemies: {on, x, y, type, hit points, item, frames alive, start y, 1 once hit by this wave}
	int[][] enemies = new int[16][9];
	// ship shots: {on, x, y, slot type, dy}
	int[][] shots = new int[32][5];
	// enemy and boss shots: {on, x, y, dy}
	int[][] bullets = new int[32][4];
	// items: {on, x, y, kind}
	int[][] items = new int[6][4];

	int frame = 0;
	int nextRow = 0;
	int warningTimer = 0;
	boolean bossDone = false;
	int bossX = 0;
	int bossY = 0;
	int bossDir = 2;
	int durability = 0;
	int blinkTimer = 0;
	int explodeTimer = 0;
	int waveX = 0;
	int waveStart = 0;
	boolean bossWaveHit = false;
	int shipX = 0;
	int shipY = 0;
	int plane = 0;
	Image shipImage = null;

	public Battle() {
		GameCanvas.enemyKills = 0;
		GameCanvas.bonusCount = 0;
		SpriteSheet.state = 0;
		durability = GameMIDlet.canvas.planeHealth[GameCanvas.planeIndex];
		// Continue after a restart reaches play without plane select, which loads attackImage.
		if(attackImage == null) attackImage = GameCanvas.loadImage("atk04.png");
		if(itemImage == null) itemImage = GameCanvas.loadImage("itme.png");
		if(enemyImage == null) enemyImage = GameCanvas.loadImage("enemy.png");
		if(bossImage == null) bossImage = GameCanvas.loadImage("boss.png");
		// The base weapon stacks the plane's own type once for each slot that carries it, as the
		// loadout picks it.
		int[] w = {weapons[0],0,0,0};
		int n = 1;
		for(int i = 1; i < weapons.length; i++){
			if(weapons[i] == weapons[0]) w[n++] = weapons[0];
		}
		baseWeapon = weaponFor(w);
	}

	/**
	 * The weapon id whose row of weaponSlots holds these four slot types; 0 when none does, which
	 * the loadout reads as no combination.
	 */
	byte weaponFor(int[] slots){
		int[][] table = GameMIDlet.canvas.weaponSlots;
		for(int i = 0; i < table.length; i++){
			int j = 0;
			while(j < slots.length && table[i][j] == slots[j]) j++;
			if(j == slots.length) return (byte)i;
		}
		return 0;
	}

	public void update(int shipX, int shipY, byte planeIndex, byte moveDir, SpriteSheet sprites){
		this.shipX = shipX;
		this.shipY = shipY;
		plane = planeIndex;
		shipImage = sprites.image;
		frame++;
		if(charging) GameCanvas.fireCooldown++;
		if(SpriteSheet.state == 8){
			explodeTimer++;
		}else{
			if(SpriteSheet.state == 7 && --blinkTimer <= 0) SpriteSheet.state = 0;
			if(autoFire && frame % 2 == 0){
				fire(baseWeapon);
				if(comboWeapon > 15) fire(comboWeapon);
			}
		}
		spawn();
		moveShots();
		moveEnemies();
		if(bossActive) moveBoss();
		moveBullets();
		moveItems();
		if(SpriteSheet.waveFired) sweepWave();
	}

	/**
	 * Brings in the script's waves as their frames come; after the last one has left the screen
	 * the warning shows for 30 frames and the boss enters.
	 */
	void spawn(){
		int[][] script = waves[GameCanvas.missionIndex];
		while(nextRow < script.length - 1 && script[nextRow][0] <= frame){
			int[] row = script[nextRow++];
			for(int i = 0; i < row[3]; i++){
				addEnemy(row[1], GameCanvas.screenWidth + i * 24, row[2], row[4] * GameCanvas.chapter, (i == row[3] - 1) ? row[5] : 0);
			}
		}
		if(nextRow < script.length - 1 || bossActive || bossDone || enemyCount() > 0) return;
		if(warningTimer < 30){
			warning = true;
			warningTimer++;
			return;
		}
		warning = false;
		bossActive = true;
		GameCanvas.musicTrack = 6;
		progress = 0;
		bossX = GameCanvas.screenWidth;
		bossY = script[script.length - 1][2];
	}

	void addEnemy(int type, int x, int y, int hp, int item){
		for(int i = 0; i < enemies.length; i++){
			if(enemies[i][0] == 0){
				int[] e = enemies[i];
				e[0] = 1; e[1] = x; e[2] = y; e[3] = type; e[4] = hp; e[5] = item; e[6] = 0; e[7] = y; e[8] = 0;
				return;
			}
		}
	}

	int enemyCount(){
		int n = 0;
		for(int i = 0; i < enemies.length; i++) n += enemies[i][0];
		return n;
	}

	/**
	 * One shot for each filled slot of the weapon's row; types 3 and 4 spread, 1 and 2 fly
	 * straight.
	 */
	void fire(int id){
		int[] row = GameMIDlet.canvas.weaponSlots[id];
		int n = 0;
		while(n < row.length && row[n] > 0) n++;
		for(int k = 0; k < n; k++){
			int spread = 2 * k - (n - 1);
			for(int i = 0; i < shots.length; i++){
				if(shots[i][0] == 0){
					int[] s = shots[i];
					s[0] = 1; s[1] = shipX + SHIP_W; s[2] = shipY + 3 + spread * 3; s[3] = row[k];
					s[4] = (row[k] > 2) ? spread : 0;
					break;
				}
			}
		}
	}

	void moveShots(){
		for(int i = 0; i < shots.length; i++){
			int[] s = shots[i];
			if(s[0] == 0) continue;
			s[1] += 12;
			s[2] += s[4];
			int[] r = SHOT_FRAMES[s[3] - 1][0];
			if(s[1] > GameCanvas.screenWidth || s[2] < TOP - r[3] || s[2] > BOTTOM){
				s[0] = 0;
				continue;
			}
			for(int j = 0; j < enemies.length; j++){
				int[] e = enemies[j];
				if(e[0] == 1 && overlap(s[1], s[2], r[2], r[3], e[1], e[2], ENEMY_SIZE, ENEMY_SIZE)){
					s[0] = 0;
					damageEnemy(e, SpriteSheet.level);
					break;
				}
			}
			if(s[0] == 1 && bossActive && overlap(s[1], s[2], r[2], r[3], bossX, bossY, BOSS_SIZE, BOSS_SIZE)){
				s[0] = 0;
				damageBoss(SpriteSheet.level);
			}
		}
	}

	void damageEnemy(int[] e, int damage){
		e[4] -= damage;
		if(e[4] > 0) return;
		e[0] = 0;
		GameCanvas.enemyKills++;
		GameCanvas.pendingScore += 10 * (e[3] + 1);
		SpriteSheet.power += 5;
		if(e[5] > 0){
			for(int i = 0; i < items.length; i++){
				if(items[i][0] == 0){
					items[i][0] = 1; items[i][1] = e[1]; items[i][2] = e[2]; items[i][3] = e[5];
					break;
				}
			}
		}
	}

	/**
	 * When the damage reaches the boss's total it is destroyed, its shots vanish and GameCanvas
	 * wipes to the mission-clear screen.
	 */
	void damageBoss(int damage){
		int[][] script = waves[GameCanvas.missionIndex];
		int total = script[script.length - 1][4];
		progress = Math.min(total, progress + damage);
		if(progress < total) return;
		bossActive = false;
		bossDone = true;
		GameCanvas.enemyKills++;
		GameCanvas.pendingScore += 1000;
		for(int i = 0; i < bullets.length; i++) bullets[i][0] = 0;
		GameCanvas.transitionOn = true;
	}

	void moveEnemies(){
		// Tougher chapters fire more often.
		int interval = 36 - 6 * GameCanvas.chapter;
		for(int i = 0; i < enemies.length; i++){
			int[] e = enemies[i];
			if(e[0] == 0) continue;
			e[6]++;
			e[1] -= (e[3] == 0) ? 3 : 2;
			if(e[3] == 1){
				int t = e[6] % 40;
				e[2] = e[7] + ((t < 20) ? t : 40 - t) - 10;
			}
			if(e[1] < -ENEMY_SIZE){
				e[0] = 0;
				continue;
			}
			if(e[1] < GameCanvas.screenWidth - ENEMY_SIZE && e[6] % (e[3] == 2 ? interval / 2 : interval) == 0){
				addBullet(e[1], e[2] + ENEMY_SIZE / 2, (shipY > e[2]) ? 1 : -1);
			}
			if(SpriteSheet.state != 8 && overlap(e[1], e[2], ENEMY_SIZE, ENEMY_SIZE, shipX, shipY, SHIP_W, SHIP_H)){
				e[0] = 0;
				hitShip();
			}
		}
	}

	void moveBoss(){
		if(bossX > GameCanvas.screenWidth - BOSS_SIZE - 10) bossX -= 2;
		else{
			bossY += bossDir;
			if(bossY < TOP + 4 || bossY > BOTTOM - BOSS_SIZE) bossDir = -bossDir;
		}
		if(frame % (30 - 6 * GameCanvas.chapter) == 0){
			for(int dy = -2; dy <= 2; dy += 2) addBullet(bossX, bossY + BOSS_SIZE / 2, dy);
		}
	}

	void addBullet(int x, int y, int dy){
		for(int i = 0; i < bullets.length; i++){
			if(bullets[i][0] == 0){
				bullets[i][0] = 1; bullets[i][1] = x; bullets[i][2] = y; bullets[i][3] = dy;
				return;
			}
		}
	}

	void moveBullets(){
		for(int i = 0; i < bullets.length; i++){
			int[] b = bullets[i];
			if(b[0] == 0) continue;
			b[1] -= 4;
			b[2] += b[3];
			if(b[1] < -4 || b[2] < TOP || b[2] > BOTTOM) b[0] = 0;
			else if(SpriteSheet.state != 8 && overlap(b[1], b[2], 4, 4, shipX, shipY, SHIP_W, SHIP_H)){
				b[0] = 0;
				hitShip();
			}
		}
	}

	/**
	 * A hit costs one point of durability and makes the ship blink; no hit lands while it blinks.
	 * At 0 the ship explodes.
	 */
	void hitShip(){
		if(SpriteSheet.state >= 7) return;
		durability--;
		if(durability > 0){
			SpriteSheet.state = 7;
			blinkTimer = 8;
		}else{
			SpriteSheet.state = 8;
			charging = false;
		}
	}

	void moveItems(){
		for(int i = 0; i < items.length; i++){
			int[] it = items[i];
			if(it[0] == 0) continue;
			it[1] -= 1;
			if(it[1] < -ITEM_SIZE) it[0] = 0;
			else if(SpriteSheet.state != 8 && overlap(it[1], it[2], ITEM_SIZE, ITEM_SIZE, shipX, shipY, SHIP_W, SHIP_H)){
				it[0] = 0;
				pickUp(it[3]);
			}
		}
	}

	/**
	 * Red restores durability up to the plane's own; yellow is a bonus; A to D put weapon type 1
	 * to 4 into the first empty slot after slot 0.
	 */
	void pickUp(int kind){
		if(kind == 1){
			durability = Math.min(durability + 10, GameMIDlet.canvas.planeHealth[plane]);
		}else if(kind == 2){
			GameCanvas.pendingScore += 100;
			GameCanvas.bonusCount++;
		}else{
			for(int i = 1; i < weapons.length; i++){
				if(weapons[i] == 0){
					weapons[i] = kind - 2;
					break;
				}
			}
		}
	}

	/**
	 * The wave's front moves 16 px a frame from the ship's nose and hurts each enemy and the boss
	 * once when it has reached them.
	 */
	void sweepWave(){
		if(SpriteSheet.counter == 0){
			waveStart = shipX + SHIP_W;
			waveX = waveStart;
			for(int i = 0; i < enemies.length; i++) enemies[i][8] = 0;
			bossWaveHit = false;
		}
		SpriteSheet.counter++;
		waveX += 16;
		int damage = 10 * SpriteSheet.level;
		for(int i = 0; i < enemies.length; i++){
			int[] e = enemies[i];
			if(e[0] == 1 && e[8] == 0 && e[1] < waveX && e[1] + ENEMY_SIZE > waveStart){
				e[8] = 1;
				damageEnemy(e, damage);
			}
		}
		if(bossActive && !bossWaveHit && bossX < waveX){
			bossWaveHit = true;
			damageBoss(damage);
		}
		if(waveX > GameCanvas.screenWidth){
			SpriteSheet.waveFired = false;
			SpriteSheet.counter = 0;
		}
	}

	static boolean overlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2){
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public void paint(Graphics g){
		for(int i = 0; i < items.length; i++){
			int[] it = items[i];
			if(it[0] == 0) continue;
			if(it[3] == 1){
				g.setColor(0xFF0000);
				g.fillArc(it[1], it[2], ITEM_SIZE, ITEM_SIZE, 0, 360);
			}else if(it[3] == 2) GameCanvas.drawClipped(g, it[1], it[2], itemImage, (frame % 3) * 11, 16, 11, 11);
			else GameCanvas.drawClipped(g, it[1], it[2], GameCanvas.uiImage, 18 + (it[3] - 3) * 15, 40, 15, 12);
		}
		for(int i = 0; i < enemies.length; i++){
			int[] e = enemies[i];
			if(e[0] == 1) GameCanvas.drawClipped(g, e[1], e[2], enemyImage, e[3] * ENEMY_SIZE, 0, ENEMY_SIZE, ENEMY_SIZE);
		}
		if(bossActive) GameCanvas.drawImage(g, bossImage, bossX, bossY);
		for(int i = 0; i < shots.length; i++){
			int[] s = shots[i];
			if(s[0] == 0) continue;
			int[][] frames = SHOT_FRAMES[s[3] - 1];
			int[] r = frames[frame % frames.length];
			GameCanvas.drawClipped(g, s[1], s[2], attackImage, r[0], r[1], r[2], r[3]);
		}
		g.setColor(0xFF6000);
		for(int i = 0; i < bullets.length; i++){
			if(bullets[i][0] == 1) g.fillRect(bullets[i][1], bullets[i][2], 4, 4);
		}
		if(SpriteSheet.state == 8){
			g.setColor(0xFFA200);
			g.fillArc(shipX + SHIP_W / 2 - explodeTimer, shipY + SHIP_H / 2 - explodeTimer, explodeTimer * 2, explodeTimer * 2, 0, 360);
			// When the explosion is over, play ends in the mission-failed screen.
			if(explodeTimer >= 20) GameMIDlet.canvas.drawWipe(g, GameCanvas.STATE_MISSION_FAIL);
			return;
		}
		if(shipImage != null && (SpriteSheet.state != 7 || frame % 2 == 0)){
			int[][] parts = SHIP_PARTS[plane];
			for(int i = 0; i < parts.length; i++){
				GameCanvas.drawClipped(g, shipX + parts[i][0], shipY, shipImage, parts[i][1], parts[i][2], parts[i][3], parts[i][4]);
			}
		}
		g.setColor(0x80FFFF);
		if(charging){
			int r = Math.min(GameCanvas.fireCooldown, 20) / 2;
			g.drawArc(shipX + SHIP_W - r, shipY + SHIP_H / 2 - r, r * 2, r * 2, 0, 360);
		}
		if(SpriteSheet.waveFired && SpriteSheet.counter > 0) g.fillRect(waveX - 4, TOP, 4, BOTTOM - TOP);
	}
}
