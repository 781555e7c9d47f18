/*
 * Runs a game session on a 176x208 screen, one paint call per frame. paint advances the shared
 * frameCounter and dispatches on the static gameState: 4 shows a loading bar, 1 starts a level, 2
 * plays, 5 shows a stage summary, 7 edits high-score initials, 6 shows help and 3 an error. In
 * play, the tile map that loadLevelMap drew once into backBuffer is copied to the screen.
 * updateStage then builds scenery and spawns enemies on frameCounter timers, drawSprites moves,
 * hits and draws the sprites, and drawPlayer and drawBombEffect handle input before the HUD is
 * drawn. Sprites live in 16 layers of 8 slots, and addSprite and removeSprite keep layerCounts
 * equal to the filled slots so the loops can stop early; score changes arrive through popup
 * sprites on layer 15, and the session ends when running is cleared.
 */
package ella;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	// Layers

	public static final byte LAYER_POWERUP = 5;

	public static final byte LAYER_ENEMY = 3;
	public static final byte LAYER_HOSTILE = 6;
	public static final byte LAYER_ATTACK = 7;

	public static final byte LAYER_BUTTON = 1;
	public static final byte LAYER_BULLET = 4;
	public static final byte LAYER_SCENERY = 0;

	public static final byte LAYER_MENU = 2;
	private static final byte LAYER_TURRET = 8;
	private static final byte LAYER_BOMB = 9;
	private static final byte LAYER_DEBRIS = 16;
	private static final byte LAYER_SPARK = 17;
	private static final byte LAYER_SMOKE = 18;
	private static final byte LAYER_GUARD = 10;
	private static final byte LAYER_RUNNER = 11;
	private static final byte LAYER_FLYER = 12;
	private static final byte LAYER_SHOT = 13;
	private static final byte LAYER_GLOW = 19;
	private static final byte LAYER_HUD = 20;

	/**
	 * These numbers overlap the public constants above, so two names can select the same layer
	 * array; LAYER_DOOR and LAYER_BULLET are both 4, and LAYER_POPUP (15) is the one layer the
	 * main update and draw loops in drawSprites skip.
	 */
	private static final byte LAYER_DOOR = 4;
	private static final byte LAYER_PICKUP = 5;
	private static final byte LAYER_POOL = 6;
	private static final byte LAYER_DROP = 7;
	private static final byte LAYER_POPUP = 15;
	private static final byte LAYER_WATER = 0;
	private static final byte LAYER_CRAB = 1;
	private static final byte LAYER_ICON = 2;
	private static final byte LAYER_SIGN = 3;

	private static final byte LAYER_SPLINTER = 14;

	private GameCanvas canvas = null;

	/**
	 * finished ends the current stage on the next play frame in paint. hurtFlash is set by any
	 * enemy that attacks in updateSprite and is consumed in drawSprites, which costs one life
	 * however many enemies attacked in that frame.
	 */
	private boolean finished, hurtFlash;
	public boolean started;
	private boolean hitFound;
	/**
	 * Each flag is cleared when its door closes in handleSpriteEvent. The flags gate the flames
	 * that come out of the doors and, in stages 0, 1 and 3, the boss spawn.
	 */
	private boolean leftOpen = true, rightOpen = true;
	/**
	 * Cleared when the shaking scenery finally breaks in drawSprites; in stage 0 with the boss
	 * active this finishes the stage.
	 */
	private boolean centerOpen = true;
	/**
	 * spawnCount is the denominator of the kill rate on the summary screen and is raised only by
	 * the spawns that increment it, so runners, bombers and flyers are not counted. missCount
	 * counts type-14 sprites that were shot.
	 */
	private short spawnCount, missCount;
	private short killCount;
	/**
	 * Set to 200 by the weapon pickup and lowered by 3 per shot in weaponMode 1; once it drops
	 * below 0 the weapon reverts, so 200 lasts 67 shots (200 - 67 * 3 = -1).
	 */
	private short modeTimer;
	/**
	 * The sprite whose health is shown as the bar at the bottom of the play area; only read while
	 * bossActive is true.
	 */
	private Sprite boss;
	private Sprite player;
	/**
	 * Once true, updateStage stops checking the boss conditions until startLevel clears it again.
	 */
	private boolean bossActive;
	/**
	 * True from a bomb press until the cooldown runs out; pickups ignore hits while it is set and
	 * bosses lose 3 health per hit instead of 1.
	 */
	private boolean bombing;
	/**
	 * Set by fire and read by drawSprites on the following paint, because drawSprites runs before
	 * drawPlayer in the play frame.
	 */
	private boolean firing = false;
	private boolean layoutBuilt = false;

	private byte[][] levelGrid;

	/**
	 * Counts down by one at the top of every paint. A bomb sets it to 20 and a shot runner sets it
	 * to 10, so both features read and write the same counter.
	 */
	private short cooldown;

	/**
	 * Read from the head of the .map file and used only while drawing the tile map.
	 */
	private short mapRows;
	private short mapCols;

	/**
	 * Width of the tile atlas in tiles; tile index n sits at column n % 11, row n / 11.
	 */
	private short tilesPerRow;
	/**
	 * Both are clamped at 0 in drawHud and drawn as two digits, so values above 99 show only their
	 * last two digits.
	 */
	private byte bombCount;
	private byte lives;
	/**
	 * Drives the blink of the selected initial in state 7; reset to 0 before it could overflow the
	 * byte.
	 */
	public byte blinkTick;
	/**
	 * The three initials being edited in state 7; recordScore seeds them from the name stored at
	 * the new rank.
	 */
	public char[] nameChars = new char[3];
	/**
	 * Index into nameChars, 0 to 2 while editing; reaching 3 saves the table and ends the session.
	 */
	public byte nameCursor;

	/**
	 * Both are set to 16 in loadLevelMap before the map is read.
	 */
	private short tileWidth, tileHeight;

	/**
	 * Pairs of x, y positions for stage-0 crabs after the boss appears. The chosen index is also
	 * the bit in spawnFlags that marks the point as used.
	 */
	public static final short[][] spawnPoints = {
			{ 3, 79 },
			{ 38, 79 },
			{ 72, 79 },
			{ 113, 83 },
			{ 145, 83 },
			{ 8, 120 },
			{ 43, 120 },
			{ 75, 120 },
			{ 136, 121 },
	};

	/**
	 * One row per stage and one column per scenery image; a sprite with image 80 + n is drawn from
	 * column n of the loaded row, so 84 is the boss image.
	 */
	public static final String[][] levelImageNames = {
			{
					"house01.png",
					"house02.png",
					"house03.png",
					"tong.png",
					null
			},
			{
					"house04.png",
					"house05.png",
					null,
					"stone.png",
					"boss2.png"
			},
			{
					"house08.png",
					"house09.png",
					"house10.png",
					"stone.png",
					"boss3.png"
			},
			{
					"house06.png",
					"house07.png",
					null,
					"tong.png",
					"boss4.png"
			}
	};

	/**
	 * 0 fires one shot per key press from 6 rounds; 1 fires every frame the key is held and uses 3
	 * of its 12 rounds per shot.
	 */
	private byte weaponMode;
	private byte ammo;
	/**
	 * Changed only by popups in drawSprites, which reset it to 0 if it falls below 0 or passes
	 * 999999, the most the six HUD digits can show.
	 */
	private int score;

	// Attributes for the loaded stage

	private Sprite[][] layers = new Sprite[16][];
	/**
	 * Number of non-null slots in each layer. The update and draw loops stop after visiting that
	 * many sprites, so it must match the slots exactly or sprites are skipped.
	 */
	private byte[] layerCounts = new byte[layers.length];

	/**
	 * When true, hit boxes are outlined in red around the player and every drawn sprite.
	 */
	public static boolean showBounds = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	/**
	 * Holds the level's tile map, drawn once by loadLevelMap and copied to the screen each play
	 * frame.
	 */
	private static Image backBuffer = null;

	/**
	 * Selected pause-menu row; wraps from 5 to 0 and from -1 to 4 after each key is handled.
	 */
	private static int menuIndex = 0;

	private byte stage = 0;

	public static boolean ready = false;

	/**
	 * Raised once per paint; spawn timers test it with modulo, and it is set to -1 when play
	 * starts so the next paint counts from 0.
	 */
	public static int frameCounter = 0;

	/**
	 * While true, updateStage and drawSprites return at once and the play frame shows the pause
	 * menu instead of the player and HUD.
	 */
	public static boolean paused = false;

	/**
	 * Clearing running ends the session; quitRequested is also set when the player picks the last
	 * pause-menu row.
	 */
	public static boolean quitRequested = false;
	public static boolean running = false;

	// Resources

	public static Image[] images = new Image[27];

	/**
	 * Shown as text on the error screen of state 3.
	 */
	private static String errorMessage = null;
	private static byte errorCode = 0;

	/**
	 * The loading bar fills (loadProgress + 1) * 4 pixels.
	 */
	public static byte loadProgress = 0;

	/**
	 * Bitmask of spawn spots that already hold a live enemy. Stage 2 flames use bits 0 and 1
	 * through their life value; stage-0 crabs use the bit of their spawn point. startLevel clears
	 * it.
	 */
	public static int spawnFlags = 0;

	/**
	 * Index of the high-score row the last recordScore filled, or -1 if the score did not place.
	 */
	public static byte newRank = -1;

	/**
	 * Scenery images for the current stage, loaded by startLevel from one row of levelImageNames.
	 */
	public Image[] levelImages = null;

	// State machine
	public static byte gameState = 0;

	// Constructors

	public GameScreen(GameCanvas canvas) {
		// The canvas is kept for playing and loading sounds.
		this.canvas = canvas;

		running = true;

		ready = false;

		GameScreen.paused = false;

		// Matches the 176x208 screen, so the tile map can be copied with a single drawImage at 0,
		// 0.
		backBuffer = Image.createImage(176, 208);

		stage = 0;
	}

	/**
	 * Puts the sprite in the first free slot of the layer. If all slots are taken, the sprite is
	 * silently dropped and layerCounts stays unchanged. The sprite keeps its slot and its layer;
	 * removeSprite needs both, so only sprites added here can be removed.
	 */
	private void addSprite(int layer, Sprite sprite) {
		int i = 0;

		for (; i < this.layers[layer].length && this.layers[layer][i] != null; i++) {
			;
		}

		if (i == this.layers[layer].length) {
			return;
		}

		this.layers[layer][i] = sprite;
		// Slots number at most 8 per layer after startLevel, so the index always fits.
		sprite.slot = (short) i;
		sprite.layer = (byte) layer;

		// The count is raised only after a free slot was filled, which keeps it equal to the
		// number of non-null slots.
		this.layerCounts[sprite.layer]++;
	}

	/**
	 * Called by fire when ammo is 0, so that key press reloads instead of shooting. Weapon mode 1
	 * refills to 12 without a sound; mode 0 refills to 6 and plays sound 1 unless muted.
	 */
	void reloadAmmo() {
		if (this.weaponMode == 1) {
			this.ammo = 12;
		} else {
			this.ammo = 6;

			if (!GameCanvas.soundMuted) {
				this.canvas.playSound(1);
			}
		}
	}

	/**
	 * Inserts the score into the 8-row table kept in GameCanvas and returns the new rank or -1.
	 */
	public int recordScore() {
		int finalScore = this.score;
		int i = 0;
		// Stops at the first row the score beats; a tie goes below the existing entry. With scores
		// 9000, 7000 and a score of 8000, i ends at 1.
		for (i = 0; i < 8 && finalScore <= GameCanvas.scores[i]; i++) {
			;
		}

		// Rows i to 6 move down one place and row 7 falls off the table. When i is 7 the shift
		// loop does not run and row 7 is overwritten.
		if (i < 8) {
			GameScreen.newRank = (byte) i;
			for (int j = 6; j >= i; j--) {
				GameCanvas.highScoreNames[j + 1] = GameCanvas.highScoreNames[j];
				GameCanvas.levels[j + 1] = GameCanvas.levels[j];
				GameCanvas.modes[j + 1] = GameCanvas.modes[j];
				GameCanvas.scores[j + 1] = GameCanvas.scores[j];
			}

			// After the shift row i still holds the displaced entry's name, so the new row starts
			// with a copy of it. The stage number plus one is written to both modes and levels.
			GameCanvas.highScoreNames[i] = new String(GameCanvas.highScoreNames[i]);
			GameCanvas.modes[i] = this.stage + 1;
			GameCanvas.scores[i] = finalScore;
			GameCanvas.levels[i] = this.stage + 1;

			this.nameCursor = 0;

			// The name must have at least three characters, because its first three are copied as
			// the starting initials.
			String name = GameCanvas.highScoreNames[i];
			this.nameChars[0] = name.charAt(0);
			this.nameChars[1] = name.charAt(1);
			this.nameChars[2] = name.charAt(2);
		} else {
			GameScreen.newRank = -1;
		}

		this.blinkTick = 0;

		return GameScreen.newRank;
	}

	/**
	 * Called once per play frame, before drawSprites. It builds the level's fixed scenery on its
	 * first call, then on each started frame checks the boss conditions and spawns enemies when
	 * frameCounter hits each timer's value.
	 */
	private void updateStage() {
		if (paused) {
			return;
		}

		// The fixed scenery is built once per level; startLevel clears layoutBuilt. Doors (images
		// 80/81, type 0) go on layer 4, cover (image 83, type 2) on layer 12.
		if (!this.layoutBuilt) {
			switch (this.stage) {
				case 0:
					this.leftOpen = true;
					this.rightOpen = true;
					this.centerOpen = true;

					Sprite scenery = new Sprite(115, 134, 65, 135);
					scenery.image = 80;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);

					scenery = new Sprite(0, 134, 74, 135);
					scenery.image = 81;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);
					scenery = new Sprite(-5, 111, 186, 88);
					scenery.image = 82;
					scenery.type = 1;
					this.addSprite(LAYER_SCENERY, scenery);

					Sprite cover = new Sprite(3, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);
					cover = new Sprite(35, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);
					cover = new Sprite(143, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);

					// Stage 0 uses three doors and three covers; stages 1 and 2 use one cover.
					break;
				case 1:
					this.leftOpen = true;
					this.rightOpen = true;
					this.centerOpen = false;

					scenery = new Sprite(114, 130, 63, 96);
					scenery.image = 80;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);

					scenery = new Sprite(0, 122, 31, 95);
					scenery.image = 81;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);

					cover = new Sprite(100, 200, 59, 45);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);

					break;
				case 2:
					this.leftOpen = true;
					this.rightOpen = true;
					this.centerOpen = true;

					scenery = new Sprite(0, 170, 64, 140);
					scenery.image = 80;
					scenery.halfHeight = 0;
					scenery.halfWidth = 0;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);
					scenery = new Sprite(136, 170, 40, 80);
					scenery.image = 81;
					scenery.halfHeight = 0;
					scenery.halfWidth = 0;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);
					scenery = new Sprite(0, 208, 176, 47);
					scenery.image = 82;
					scenery.type = 1;
					this.addSprite(6, scenery);

					cover = new Sprite(100, 200, 59, 45);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);

					break;
				case 3:
					this.leftOpen = true;
					this.rightOpen = true;
					this.centerOpen = false;

					scenery = new Sprite(65, 144, 111, 62);
					scenery.image = 80;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);
					scenery = new Sprite(120, 82, 74, 56);
					scenery.image = 81;
					scenery.type = 0;
					this.addSprite(LAYER_DOOR, scenery);

					cover = new Sprite(3, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);
					cover = new Sprite(35, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);
					cover = new Sprite(143, 200, 30, 47);
					cover.image = 83;
					cover.type = 2;
					this.addSprite(12, cover);

					break;
				default:
					break;
			}

			this.layoutBuilt = true;
		}

		// Scenery is drawn before a key is pressed, but nothing spawns until play has started.
		if (!this.started) {
			return;
		}

		// Boss spawn; stages 0 and 1 go on to the check after the switch
		bossCheck: if (!this.bossActive) {
			switch (this.stage) {
				case 0:
					// && binds tighter than ||, so this reads as both doors closed with a score
					// over 5000, or any score over 8000. No boss sprite is made here; every door
					// starts collapsing and the block after the switch may add the type-11 boss.
					if (!this.leftOpen && !this.rightOpen && this.score > 5000 || this.score > 8000) {
						this.bossActive = true;

						// Stops at the first empty slot, so doors after a removed one are not
						// reached.
						for (int i = 0; i < this.layers[LAYER_DOOR].length
								&& this.layers[LAYER_DOOR][i] != null; i++) {
							this.layers[LAYER_DOOR][i].collapsing = true;
						}
					}

					break;
				case 1:
					break;
				case 2:
					// Stage 2 triggers on score alone. Its doors ignore hits in handleSpriteEvent,
					// so both layout doors are still in slots 0 and 1 here.
					if (this.score > 64000) {
						this.leftOpen = false;
						this.rightOpen = false;

						for (int i = 0; i < 2; i++) {
							this.layers[LAYER_DOOR][i].collapsing = true;
						}

						this.boss = new Sprite(40, 30, 80, 31);
						this.boss.image = 84;
						this.boss.type = 12;
						this.boss.countdown = 30;
						this.boss.delay = 80;
						this.boss.health = 45;
						this.boss.speedX = 1;
						this.boss.speedY = 0;
						this.addSprite(3, this.boss);
						this.spawnCount++;

						this.bossActive = true;
					}

					// Leaving the labelled block skips the common boss check below, so it runs for
					// stages 0 and 1 only.
					break bossCheck;
				case 3:
					// The image-15, type-9 sprite is the pickup that switches weaponMode to 1
					// when it is shot.
					if (!this.leftOpen && !this.rightOpen && this.score > 100000) {
						this.bossActive = true;

						Sprite weaponPickup = new Sprite(78, 10, 48, 16);
						weaponPickup.image = 15;
						weaponPickup.type = 9;
						weaponPickup.speedX = 0;
						weaponPickup.speedY = 0;
						weaponPickup.acceleration = 1;
						this.addSprite(13, weaponPickup);
						this.spawnCount++;

						this.boss = new Sprite(0, 125, 31, 29);
						this.boss.image = 84;
						this.boss.type = 10;
						this.boss.countdown = 30;
						this.boss.delay = 30;
						this.boss.health = 60;
						this.boss.speedX = 2;
						this.boss.speedY = 0;
						this.addSprite(3, this.boss);
					}

					break bossCheck;
				default:
					break bossCheck;
			}

			// The type-11 boss needs both doors closed and a score over 30000. It is reached
			// whenever bossActive was false when this block was entered.
			if (!this.leftOpen && !this.rightOpen && this.score > 30000) {
				this.boss = new Sprite(0, 60, 96, 38);
				this.boss.image = 84;
				this.boss.type = 11;
				this.boss.countdown = 25;
				this.boss.delay = 25;
				this.boss.health = 30;
				this.boss.speedX = 1;
				this.boss.speedY = 0;
				this.addSprite(3, this.boss);
				this.spawnCount++;
				this.bossActive = true;
			}
		}

		// Guard

		if ((GameScreen.frameCounter % 100) == 2 && GameCanvas.randomInt(0, 2) > 0) {
			Sprite guard = new Sprite(160, 180, 41, 58);
			guard.image = 7;
			guard.type = 4;
			guard.countdown = 20;
			guard.delay = 20;
			guard.speedX = -1;
			guard.speedY = 0;
			guard.step = 2;

			this.addSprite(LAYER_GUARD, guard);

			this.spawnCount++;
		}

		if ((GameScreen.frameCounter % 150) == 50 && GameCanvas.randomInt(0, 2) > 0) {
			Sprite guard = new Sprite(-10, 175, 41, 58);
			guard.image = 8;
			guard.type = 4;
			guard.countdown = 25;
			guard.delay = 25;
			guard.speedX = 1;
			guard.speedY = 0;
			guard.step = 4;

			this.addSprite(LAYER_GUARD, guard);

			this.spawnCount++;
		}

		// Runner

		if ((GameScreen.frameCounter % 200) == 10 && GameCanvas.randomInt(0, 1) == 0) {
			Sprite runner = new Sprite(0, 205, 32, 21);
			runner.image = 11;
			runner.type = 8;
			runner.speedX = 4;
			runner.speedY = 0;
			runner.step = 2;

			this.addSprite(13, runner);
		}

		// Flames are type 5. life -1 makes a flame drop 5 pixels when it reaches x 72, life -2
		// stops it near x 85, and a positive life ties it to a spawnFlags bit.
		switch (this.stage) {
			case 0:
				if ((GameScreen.frameCounter % 180) == 80 && GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(-10, 150, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.step = 5;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				// Flames from the door spots appear only while that door is still open, so closing
				// doors cuts the enemy supply.
				if (this.leftOpen && (GameScreen.frameCounter % 180) == 30
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(26, 125, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.life = -1;
					flame.step = 6;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				break;
			case 1:
				if ((GameScreen.frameCounter % 180) == 80 && GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(-10, 135, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.step = 5;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				if (this.leftOpen && (GameScreen.frameCounter % 180) == 30
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(25, 95, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.step = 6;
					this.addSprite(3, flame);

					this.spawnCount++;
				}

				if (this.rightOpen && (GameScreen.frameCounter % 180) == 120
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(98, 95, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = -1;
					flame.speedY = 0;
					flame.step = 8;
					this.addSprite(3, flame);

					this.spawnCount++;
				}

				break;
			case 2:
				if ((GameScreen.frameCounter % 180) == 80 && GameCanvas.randomInt(0, 2) > 0
						&& (GameScreen.spawnFlags & 1) == 0) {

					// Bit 0 blocks another flame here until this one, with life 1, is killed and
					// clears the bit.
					GameScreen.spawnFlags |= 1;

					Sprite flame = new Sprite(0, 130, 28, 38);
					flame.life = 1;
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 20;
					flame.delay = 20;
					flame.step = 5;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				// This flame has life 1 but does not set bit 0; killing it still clears that bit.
				if (this.leftOpen && (GameScreen.frameCounter % 180) == 30
						&& GameCanvas.randomInt(0, 2) > 0) {
					Sprite flame = new Sprite(25, 140, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 20;
					flame.delay = 20;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.life = 1;
					flame.step = 6;
					this.addSprite(3, flame);

					this.spawnCount++;
				}

				if (this.rightOpen && (GameScreen.frameCounter % 180) == 120
						&& GameCanvas.randomInt(0, 3) > 0
						&& (GameScreen.spawnFlags & 2) == 0) {

					// Bit 1 matches life 2, so killing this flame reopens its spot.
					GameScreen.spawnFlags |= 2;

					Sprite flame = new Sprite(150, 110, 28, 38);
					flame.life = 2;
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 30;
					flame.delay = 30;
					flame.step = 8;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				if (this.leftOpen && (GameScreen.frameCounter % 180) == 30
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(120, 140, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 20;
					flame.delay = 20;
					flame.speedX = -1;
					flame.speedY = 0;
					flame.life = 1;
					flame.step = 6;
					this.addSprite(3, flame);

					this.spawnCount++;
				}

				break;
			case 3:
				if ((GameScreen.frameCounter % 180) == 80 && GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(-10, 148, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.step = 5;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				if (this.leftOpen && (GameScreen.frameCounter % 180) == 30
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(130, 83, 28, 38);
					flame.image = 9;
					flame.type = 5;
					flame.countdown = 30;
					flame.delay = 30;
					flame.speedX = 1;
					flame.speedY = 0;
					flame.life = 1;
					flame.step = 8;
					this.addSprite(8, flame);

					this.spawnCount++;
				}

				if (this.leftOpen && (GameScreen.frameCounter % 180) == 120
						&& GameCanvas.randomInt(0, 1) == 0) {
					Sprite flame = new Sprite(105, 86, 28, 38);
					flame.image = 9;
					flame.life = -2;
					flame.type = 5;
					flame.countdown = 50;
					flame.delay = 50;
					flame.speedX = -1;
					flame.speedY = 0;
					flame.step = 8;
					this.addSprite(3, flame);

					this.spawnCount++;
				}

				break;
			default:
				break;
		}

		// Bombers are type 3 and are not counted in spawnCount; shooting one has no effect in
		// handleSpriteEvent.
		if (this.stage != 2) {
			// Bomber

			if ((GameScreen.frameCounter % 200) == 50 && GameCanvas.randomInt(0, 1) == 0) {
				Sprite bomber = new Sprite(-45, 190, 48, 48);
				bomber.image = 17;
				bomber.type = 3;
				bomber.speedX = 2;
				bomber.speedY = 0;
				bomber.step = 2;

				this.addSprite(11, bomber);
			}

			if ((GameScreen.frameCounter % 180) == 10 && GameCanvas.randomInt(0, 1) == 0) {
				Sprite bomber = new Sprite(185, 190, 48, 48);
				bomber.image = 17;
				bomber.type = 3;
				bomber.speedX = -2;
				bomber.speedY = 0;
				bomber.step = 2;

				this.addSprite(11, bomber);
			}

		}
		// Flyers are type 14: shooting one counts as a miss and costs 1600 points through its
		// popup.
		if (this.stage != 2) {
			// Flyer

			if ((GameScreen.frameCounter % 200) == 10 && GameCanvas.randomInt(0, 3) > 0) {

				Sprite flyer = new Sprite(-30, 160, 39, 68);
				flyer.image = 12;
				flyer.type = 14;
				flyer.speedX = 2;
				flyer.speedY = 0;
				flyer.step = 2;
				this.addSprite(9, flyer);
			}

		} else if ((GameScreen.frameCounter % 200) == 10 && GameCanvas.randomInt(0, 2) > 0) {

			Sprite flyer = new Sprite(-30, 170, 39, 68);
			flyer.image = 12;
			flyer.type = 14;
			flyer.speedX = 2;
			flyer.speedY = 0;
			flyer.step = 2;
			this.addSprite(9, flyer);
		}

		// Drops are type 6; shooting one leaves a coin that adds a score popup.
		if (this.stage < 2) {
			// Water drop

			if ((GameScreen.frameCounter % 300) == 60 && GameCanvas.randomInt(0, 2) > 0) {
				Sprite drop = new Sprite(-10, 140, 30, 38);
				drop.image = 19;
				drop.type = 6;
				drop.speedX = 4;
				drop.speedY = 0;
				drop.step = 2;

				this.addSprite(LAYER_DROP, drop);

				this.spawnCount++;
			}
		} else if (this.stage == 2) {
			// Water drop

			if ((GameScreen.frameCounter % 300) == 60 && GameCanvas.randomInt(0, 2) > 0) {
				Sprite drop = new Sprite(-10, 130, 30, 38);
				drop.image = 19;
				drop.type = 6;
				drop.speedX = 4;
				drop.speedY = 0;
				drop.step = 2;

				this.addSprite(3, drop);

				this.spawnCount++;
			}
		} else if ((GameScreen.frameCounter % 300) == 60 && GameCanvas.randomInt(0, 2) > 0) {
			Sprite drop = new Sprite(-10, 140, 30, 38);
			drop.image = 19;
			drop.type = 6;
			drop.speedX = 4;
			drop.speedY = 0;
			drop.step = 2;

			this.addSprite(LAYER_DROP, drop);

			this.spawnCount++;
		}

		// Stage specific events

		if (this.stage == 0) {
			// Crab

			if (!this.bossActive) {
				// Before the boss, one crab may appear at a fixed spot every 350 frames.
				if ((GameScreen.frameCounter % 350) == 80 && GameCanvas.randomInt(0, 2) > 0) {
					Sprite crusher = new Sprite(68, 79, 22, 27);
					crusher.image = 10;
					crusher.type = 7;
					crusher.countdown = 50;
					crusher.delay = 50;

					this.addSprite(LAYER_CRAB, crusher);

					this.spawnCount++;
				}

			} else {
				// After the boss, a crab appears at a random spawn point whose bit is still clear.
				// The bit stays set until startLevel or a killed flame with a matching positive
				// life clears it.
				if ((GameScreen.frameCounter % 100) == 20
						&& GameCanvas.randomInt(0, 2) > 0) {

					byte spawnPoint = (byte) GameCanvas.randomInt(0, 4);

					if ((GameScreen.spawnFlags & (1 << spawnPoint)) == 0) {

						GameScreen.spawnFlags |= (1 << spawnPoint);

						Sprite crusher = new Sprite(spawnPoints[spawnPoint][0],
								spawnPoints[spawnPoint][1], 22, 27);
						crusher.image = 10;
						crusher.type = 7;
						crusher.countdown = 25;
						crusher.delay = 35;

						this.addSprite(LAYER_CRAB, crusher);

						this.spawnCount++;
					}
				}

				// The building in slot 0 of layer 0 starts shaking once the score passes 15000.
				// drawSprites shakes it for 30 frames, removes it and clears centerOpen.
				if (this.layers[LAYER_SCENERY][0] != null && this.score > 15000
						&& !this.layers[LAYER_SCENERY][0].shaking) {
					this.layers[LAYER_SCENERY][0].shaking = true;
				}

				// With the building gone, the stage is over.
				if (!this.centerOpen) {
					this.finished = true;
				}
			}
		}
	}

	// Rendering

	private void drawHud(Graphics g) {

		// The HUD strip is the top 37 rows; everything drawn here is clipped to it.
		g.setClip(0, 0, 176, 37);

		g.drawImage(images[0], 0, 0, 0);

		g.drawImage(images[1], 3, 3, 0);

		// Ammo

		for (int amount = 0; amount < this.ammo; amount++) {
			g.drawImage(images[3], (amount + 1) * 3, 18, 0);
		}

		// Lives and bombs are clamped here, before their digits are taken.
		if (this.lives < 0) {
			this.lives = 0;
		}

		if (this.bombCount < 0) {
			this.bombCount = 0;
		}

		// The score is split into six decimal digits; 123456 gives 1, 2, 3, 4, 5, 6.
		int[] digits = new int[6];

		// Score

		digits[0] = this.score / 100000;
		digits[1] = (this.score % 100000) / 10000;
		digits[2] = (this.score % 10000) / 1000;
		digits[3] = (this.score % 1000) / 100;
		digits[4] = (this.score % 100) / 10;
		digits[5] = this.score % 10;

		for (int placeValue = 0; placeValue < digits.length; placeValue++) {
			// Digits are stacked vertically in image 23, so digit d is the 8x8 cell at source y d
			// * 8.
			GameCanvas.drawImageRegion(g, images[23], 66 + placeValue * 8, 7, 0, digits[placeValue] * 8, 8, 8);
		}

		// Lives

		digits[0] = (this.lives % 100) / 10;
		digits[1] = this.lives % 10;

		// Lives are drawn as two digits at the right of the strip.
		for (int placeValue = 0; placeValue < 2; placeValue++) {
			GameCanvas.drawImageRegion(g, images[23], 155 + placeValue * 8, 5, 0, digits[placeValue] * 8, 8, 8);
		}

		// Bombs

		digits[0] = (this.bombCount % 100) / 10;
		digits[1] = this.bombCount % 10;

		// Bombs use the same two digits, 17 pixels lower than lives.
		for (int placeValue = 0; placeValue < 2; placeValue++) {
			GameCanvas.drawImageRegion(g, images[23], 155 + placeValue * 8, 22, 0, digits[placeValue] * 8, 8, 8);
		}
	}

	/**
	 * Draws the pause menu and handles its keys in the same call, once per paint while paused.
	 * Picking a row acts on the key mask read this frame.
	 */
	public static void drawPauseMenu(Graphics g) {

		GameScreen2.drawFrame(g, 0);

		g.setClip(0, 0, 176, 208);

		g.setColor(240, 240, 0);

		String title = "暂停";
		// Subtraction binds before the shift, so this centres the text: (176 - width) / 2.
		short titleX = (short) (176 - g.getFont().stringWidth(title) >> 1);

		g.drawString(title, titleX, 5, 0);

		String buttonText = "";
		short itemX = 0;
		short top = 35;

		for (byte i = 0; i < 5; i++) {
			switch (i) {
				case 0:
					buttonText = "继续";
					itemX = (short) (176 - g.getFont().stringWidth(buttonText) >> 1);
					break;
				case 1:
					buttonText = "音效 ";
					// Centred on the bare label and then moved left 10 pixels, because the on or
					// off word is appended afterwards.
					itemX = (short) ((176 - g.getFont().stringWidth(buttonText) >> 1) - 10);
					break;
				case 2:
					buttonText = "帮助";
					itemX = (short) (176 - g.getFont().stringWidth(buttonText) >> 1);
					break;
				case 3:
					buttonText = "返回菜单";
					itemX = (short) (176 - g.getFont().stringWidth(buttonText) >> 1);
					break;
				case 4:
					buttonText = "退出";
					itemX = (short) (176 - g.getFont().stringWidth(buttonText) >> 1);
					break;
			}

			// The on or off word follows GameCanvas.soundMuted.
			if (i == 1) {
				if (!GameCanvas.soundMuted) {
					buttonText += " 开";
				} else {
					buttonText += " 关";
				}
			}

			if (i == menuIndex) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(80, 80, 80);
			}

			g.drawString(buttonText, itemX, top + i * 20, 0);
		}

		// These keys move the selection down, the next pair moves it up, and 0x100010 selects the
		// highlighted row; the index is wrapped after all keys are handled.
		if ((GameCanvas.keysPressed & 2L) != 0L
				|| (GameCanvas.keysPressed & 0x8000L) != 0L) {
			menuIndex++;
		} else if ((GameCanvas.keysPressed & 1L) != 0L
				|| (GameCanvas.keysPressed & 0x200L) != 0L) {
			menuIndex--;
		} else if ((GameCanvas.keysPressed & 0x100010L) != 0L) {
			if (menuIndex == 0) {

				GameCanvas.saveRecords();
				GameScreen.paused = false;
			} else if (menuIndex == 1) {
				GameCanvas.soundMuted = !GameCanvas.soundMuted;

			} else if (menuIndex == 4) {

				GameCanvas.saveRecords();
				running = false;
				quitRequested = true;

			} else if (menuIndex == 3) {
				System.gc();
				GameCanvas.saveRecords();
				GameScreen.running = false;
			} else if (menuIndex == 2) {
				// 游戏玩法帮助信息

				GameScreen2.helpScroll = 0;

				// 处理换行

				int lineStart = 0;

				// The help text is wrapped into lines up to 162 pixels wide for the help screen of
				// state 6.
				GameScreen2.helpLines = new Vector<String>(30, 2);

				for (int index = 0; index < GameScreen2.helpText.length(); index++) {

					char currentChar = GameScreen2.helpText.charAt(index);

					// A line is cut before the character that makes it reach 162 pixels, and that
					// character starts the next line. A newline ends a line and is dropped; the
					// final character also closes the last line.
					if (g.getFont().stringWidth(GameScreen2.helpText.substring(lineStart, index + 1)) >= 162
							|| index == GameScreen2.helpText.length() - 1
							|| currentChar == '\n') {

						GameScreen2.helpLines.addElement(GameScreen2.helpText.substring(lineStart, index));

						if (currentChar == '\n') {
							lineStart = index + 1;
						} else {
							lineStart = index;
						}
					}
				}

				// State 6 draws the help until its own keys change the state.
				GameScreen.gameState = 6;
			}
		} else if ((GameCanvas.keysPressed & 0x20L) != 0L) {
			// This key resumes as well, saving the records first.
			GameCanvas.saveRecords();
			GameScreen.paused = false;
		}

		// The wrap keeps menuIndex within 0 to 4 for the highlight test on the next frame.
		if (GameScreen.menuIndex >= 5) {
			GameScreen.menuIndex = 0;
		}

		if (GameScreen.menuIndex < 0) {
			GameScreen.menuIndex = 4;
		}
	}

	// End of rendering

	// Logic

	public void loadSounds() {
		// Each sound path is passed with the number at the same position in the second array;
		// index 0 is the single shot, 1 the reload, 2 the automatic shot and 3 the bomb, matching
		// playSound calls below.
		this.canvas.loadSounds(new String[] { "/gun1.wav", "/gunload.wav", "/gun2.wav", "/dynamite.wav" },
					new int[] { 3642, 2548, 6232, 5292 });

		// gameState is 4 while loadImages runs, so paint shows the loading bar in that time.
		GameScreen.gameState = 4;

		GameScreen.loadProgress = 0;

		// After the images are loaded, state 1 makes the next paint start the level.
		this.canvas.loadImages();

		GameScreen.gameState = 1;
	}

	/**
	 * Draws the whole tile map into backBuffer once, so play frames copy one image instead of
	 * drawing each tile.
	 */
	private void loadLevelMap(int level) {

		Graphics g = backBuffer.getGraphics();

		Image atlas = null;

		try {
			// The atlas is chosen by stage while the map file is chosen by the level argument.
			atlas = Image.createImage("/tiles_" + this.stage + ".png");
		} catch (IOException e1) {
		}

		// The file holds the column count and row count as big-endian shorts, then one byte per
		// tile, row by row.
		InputStream inputStream = this.getClass()
				.getResourceAsStream("/" + level + ".map");

		this.tileWidth = 16;
		this.tileHeight = 16;

		try {
			this.mapCols = GameScreen.readShort(inputStream);
			this.mapRows = GameScreen.readShort(inputStream);

			// The atlas is 11 tiles wide.
			this.tilesPerRow = 11;

			byte[] mapData = new byte[this.mapRows * this.mapCols];

			inputStream.read(mapData);

			int mapIndex = 0;

			for (int row = 0; row < this.mapRows; row++) {
				for (int col = 0; col < this.mapCols; col++) {

					// The clip limits the whole atlas to one 16x16 cell, so only the wanted tile
					// shows.
					g.setClip(col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight);

					// Tile bytes are unsigned and start at 1, so value n selects atlas tile n - 1.
					final short tileIndex = (short) ((mapData[mapIndex] & 0xFF) - 1);

					// Byte 13 gives tile 12, at atlas column 1 and row 1, so the source offset is
					// 16, 16.
					final int sx = tileIndex % this.tilesPerRow * this.tileWidth;
					final int sy = tileIndex / this.tilesPerRow * this.tileHeight;

					// The atlas is shifted so that the chosen tile lands on the clipped cell at
					// col * 16, row * 16.
					g.drawImage(atlas, col * this.tileWidth - sx, row * this.tileHeight - sy, 0);

					mapIndex++;
				}
			}

			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * References to the old level are dropped before gc so memory is freed before new images are
	 * loaded. Layers get new 8-slot arrays, counted from 0, only at the end.
	 */
	private void startLevel(int level) {

		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i] = null;
		}

		this.player = null;
		this.levelImages = null;

		System.gc();

		this.killCount = 0;

		this.missCount = 0;

		this.spawnCount = 0;

		this.weaponMode = 0;

		this.ammo = 6;

		// Clears every spawn bit, so crab points and flame spots from the last level are free
		// again.
		GameScreen.spawnFlags = 0;

		this.bossActive = false;

		this.finished = false;

		this.layoutBuilt = false;
		this.started = false;

		// Every row of levelImageNames has five columns, so row 0 sets the size.
		this.levelImages = new Image[levelImageNames[0].length];

		this.loadLevelImages(level);

		// The map file number wraps at 4, so level 5 would read map 1.
		this.loadLevelMap(level % 4);

		this.lives = 10;
		this.bombCount = 3;

		// halfWidth and halfHeight of 2 give the player a 4x4 hit box around its position. Speed
		// grows by 5 per frame up to the cap used in drawPlayer.
		this.player = new Sprite(78, 104, 23, 21);
		this.player.halfWidth = 2;
		this.player.halfHeight = 2;
		this.player.energy = 0;
		this.player.acceleration = 5;
		this.player.maxSpeed = 25;

		// Layers are recreated empty at the end, which drops every sprite from the old level.
		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i] = new Sprite[8];
			this.layerCounts[i] = 0;
		}
	}

	/**
	 * level selects a row of levelImageNames; each column becomes one scenery image.
	 */
	private void loadLevelImages(int level) {

		for (int i = 0; i < this.levelImages.length; i++) {
			this.levelImages[i] = GameScreen
					.loadImage(levelImageNames[level][i]);
		}

		System.gc();
	}

	/**
	 * Called once per frame. It runs one step of the state machine and then checks the pause key.
	 */
	public void paint(Graphics g) {
		GameScreen.frameCounter++;

		// The counter goes back to 0 before it could wrap to a negative value, which would break
		// the modulo timers.
		if (GameScreen.frameCounter == Integer.MAX_VALUE) {
			GameScreen.frameCounter = 0;
		}

		// The cooldown runs down here on every paint, whatever the state.
		if (this.cooldown > 0)
			this.cooldown--;
		switch (GameScreen.gameState) {
			case 1:
				// startLevel resets the level but not the score, so the score carries over into a
				// retried or following stage.
				this.startLevel(this.stage);
				GameScreen.gameState = 2; // Now, we play!
				break;
			case 2: // Play state

				// Stays set until the next startLevel, so this screen is shown every frame until
				// the state changes.
				if (this.finished) {
					GameScreen2.drawFrame(g);
					g.setClip(0, 0, 176, 208);

					// Stage 3 is the last: it shows the win image and blinking text until the key
					// with mask 0x20 records the score.
					if (this.stage == 3) {

						try {
							g.drawImage(Image.createImage("/win.png"), 38, 54, 0);
						} catch (IOException e) {
						}

						if (GameScreen.frameCounter % 2 == 0) {
							g.setColor(255, 255, 255);
							g.drawString("任务完成",
									(176 - g.getFont().stringWidth("任务完成")) >> 1, 100, 0);
						}

						// A placing score moves to name entry in state 7; otherwise the session
						// ends.
						if ((GameCanvas.keysPressed & 0x20L) != 0L) {
							int rank = this.recordScore();
							if (rank != -1) {
								GameScreen.gameState = 7;
							} else {
								running = false;
							}
						}
					} else {
						// The stage steps through 0 and 1 only: 0 becomes 1, and 1 becomes 2 % 2 =
						// 0, which also resets the score.
						this.stage++;
						this.stage %= 2;
						if (this.stage == 0) {
							this.score = 0;
						}
						GameScreen.gameState = 5;
					}
					return;
				}

				// With no lives left the loss screen replaces play until the key with mask 0x20 is
				// pressed.
				if (this.lives <= 0) {
					GameScreen2.drawFrame(g);
					g.setClip(0, 0, 176, 208);

					try {
						g.drawImage(Image.createImage("/lose.png"), 38, 54, 0);
					} catch (IOException e) {
					}

					g.setColor(255, 255, 255);

					if (GameScreen.frameCounter % 2 == 0) {
						g.drawString(
								"任务失败",
								(176 - g.getFont().stringWidth("任务失败")) >> 1,
								100, 0);
					}

					if ((GameCanvas.keysPressed & 0x20L) != 0L) {
						int rank = this.recordScore();

						if (rank != -1) {
							GameScreen.gameState = 7;
						} else {
							// No placing score retries: state 1 restarts the same stage with 10
							// lives and the score kept.
							GameScreen.gameState = 1;
						}
					}

					return;
				}

				// The play area is the screen below the top 23 rows.
				g.setClip(0, 23, 176, 185);

				g.drawImage(backBuffer, 0, 0, 0);

				// Spawns happen before drawSprites, so a new sprite is updated and drawn in the
				// same frame.
				this.updateStage();

				this.drawSprites(g);

				// Any key starts play. frameCounter is set to -1 so the next paint counts from 0
				// and the spawn timers start from their beginning.
				if (!this.started) {
					if (GameCanvas.keysPressed != 0L) {
						this.started = true;
						GameScreen.frameCounter = -1;
					} else {
						GameCanvas.drawText(g, 46, 100, "按任意键开始");
					}
				} else {

					// While paused only the pause menu is drawn over the frozen scene, and
					// returning here also skips the HUD and the pause-key check below.
					if (paused) {
						drawPauseMenu(g);
						return;
					}

					this.drawPlayer(g);
					g.setClip(0, 23, 176, 185);
					this.drawBombEffect(g);
				}

				// HUD

				g.setClip(0, 0, 176, 37);

				this.drawHud(g);

				// With weapon mode 0 out of rounds, a reload warning alternates between two
				// 81-pixel frames of image 26.
				if (this.weaponMode == 0 && this.ammo <= 0) {
					GameCanvas.drawImageRegion(g, GameScreen.images[26], 47, 80, (GameScreen.frameCounter % 2)
							* 81, 0, 81, 45);
				}

				g.setClip(0, 23, 176, 185);

				// The boss bar is never drawn in stage 0.
				if (this.stage != 0) {
					if (this.bossActive) {

						// Health bar

						if (this.boss.health > 30) {
							// Beyond 30 the bar uses a second row 8 px higher. With health 45 there
							// are 30 cells below and 15 above, each 5 px wide starting at x = 10.
							for (int i = 0; i < 30; i++) {
								g.setColor(255, 255, 255);

								g.drawRect(10 + 5 * i, 200, 4, 6);

								g.setColor(255, 0, 0);

								g.fillRect(10 + 5 * i + 1, 200 + 1, 3, 5);
							}

							for (int i = 0; i < this.boss.health - 30; i++) {
								g.setColor(255, 255, 255);

								g.drawRect(10 + 5 * i, 200 - 8, 4, 6);

								g.setColor(255, 0, 0);

								g.fillRect(10 + 5 * i + 1, 200 - 8 + 1, 3, 5);
							}
						} else {
							for (int i = 0; i < this.boss.health; i++) {
								g.setColor(255, 255, 255);

								g.drawRect(10 + 5 * i, 200, 4, 6);

								g.setColor(255, 0, 0);

								g.fillRect(10 + 5 * i + 1, 200 + 1, 3, 5);
							}
						}
					}
				}

				break;

			case 3:
				// Error screen

				g.setClip(0, 0, 176, 208);

				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 176, 208);

				// The error code and message are drawn in black text, since no colour is set after
				// the white fill.
				g.drawString(String.valueOf(GameScreen.errorCode), 5, 20, 0);
				g.drawString(GameScreen.errorMessage, 5, 50, 0);

				if (GameCanvas.keysPressed != 0L) {
					GameScreen.running = false;
				}

				break;
			case 4: // Loading screen
				g.setClip(0, 0, 176, 208);

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);

				g.setColor(240, 240, 240);

				g.drawString("载入中...", (176 - g.getFont().stringWidth("载入中...")) >> 1,
						160, 0);

				g.setColor(255, 255, 255);

				// 27 images give a 108-pixel bar starting at x (176 - 108) / 2 = 34; the fill is
				// complete when loadProgress reaches 26.
				int barWidth = GameScreen.images.length * 4;

				int barX = 176 - barWidth >> 1;

				g.drawRect(barX - 1, 180, barWidth + 1, 9);

				g.setColor(240, 0, 0);

				g.fillRect(barX, 180 + 1, (GameScreen.loadProgress + 1) * 4, 8);
				break;
			case 5:

				GameScreen2.drawFrame(g);

				g.setClip(0, 0, 176, 208);

				// Labels are indented 16 pixels and values are right-aligned 16 pixels from the
				// right edge.
				final short indentSize = 16;
				final short lineHeight = 20;
				short currentX;
				short currentY = 30;

				g.setColor(240, 240, 240);

				g.drawString("任务完成",
						(176 - g.getFont().stringWidth("任务完成")) / 2, currentY, 0);

				currentY += lineHeight + 5;

				g.drawString("杀敌数:", indentSize, currentY, 0);

				String killsText = "" + this.killCount;

				currentX = (short) (176 - 16 - g.getFont()
						.stringWidth(killsText));

				g.drawString(killsText, currentX, currentY, 0);

				currentY += lineHeight;

				g.drawString("误杀数:", indentSize, currentY, 0);

				String missesText = "" + this.missCount;

				currentX = (short) (176 - 16 - g.getFont()
						.stringWidth(missesText));

				g.drawString(missesText, currentX, currentY, 0);

				currentY += lineHeight;

				// The kill rate row appears only when something was counted as spawned.
				if (this.spawnCount > 0) {
					g.drawString("杀伤率:", indentSize, currentY, 0);

					String killRate = this.spawnCount == 0 ? "0%" : ((this.killCount * 100)
							/ this.spawnCount + "%");

					currentX = (short) (176 - 16 - g.getFont()
							.stringWidth(killRate));

					g.drawString(killRate, currentX, currentY, 0);

					currentY += lineHeight;
				}

				g.drawString("总分数:", indentSize, currentY, 0);

				String scoreText = "" + this.score;

				currentX = (short) (176 - 16 - g.getFont()
						.stringWidth(scoreText));

				g.drawString(scoreText, currentX, currentY, 0);

				currentY += lineHeight;

				g.drawString("评  价:", indentSize, currentY, 0);

				byte ratingType = 0;

				// S needs no misses and a kill rate over 98 percent. Otherwise A is over 98, B
				// over 90, C over 80 and D the rest; 45 kills of 50 spawns give 90, which is C.
				if (this.missCount > 0 || (this.killCount * 100) / this.spawnCount <= 98) {
					if ((this.killCount * 100) / this.spawnCount > 98) {
						ratingType = 1;
					} else if ((this.killCount * 100) / this.spawnCount > 90) {
						ratingType = 2;
					} else if ((this.killCount * 100) / this.spawnCount > 80) {
						ratingType = 3;
					} else {
						ratingType = 4;
					}
				}

				final String[] ratings = { "S", "A", "B", "C", "D" };

				String rating = ratings[ratingType];

				g.setColor(240, 240, 0);

				currentX = (short) (176 - 16 - g.getFont().stringWidth(
						rating));

				g.drawString(rating, currentX, currentY, 0);

				// Continuing goes to state 1, which starts the stage that paint chose when the
				// last one finished.
				if ((GameCanvas.keysPressed & 0x100030L) != 0L) {
					GameScreen.gameState = 1;
				}

				break;

			case 6: // Help screen
				GameScreen2.drawFrame(g);

				GameScreen2.drawHelp(g, 1);

				break;

			case 7:
				// nameY is 18 * 5 + 30 + 20 = 140.
				final short marginY = 30;
				final short rowHeight = 18;
				final short nameY = rowHeight * 5 + marginY + 20;

				GameScreen2.drawFrame(g);

				g.setClip(0, 0, 176, 208);
				g.setColor(255, 255, 255);

				g.drawString("恭喜", (176 - g.getFont().stringWidth("恭喜")) / 2, marginY, 0);

				g.drawString("进入排行榜第",
						(176 - g.getFont().stringWidth("进入排行榜第")) / 2, marginY
								+ rowHeight, 0);

				String rankText = "" + (GameScreen.newRank + 1);

				g.drawString(rankText, (176 - g.getFont().stringWidth(rankText)) / 2,
						marginY + rowHeight * 2, 0);

				g.drawString("位 !", (176 - g.getFont().stringWidth("位 !")) / 2, marginY
						+ rowHeight * 3, 0);

				g.drawString("名字缩写:", (176 - g.getFont().stringWidth("名字缩写:")) / 2,
						nameY - 18, 0);

				// The initials are drawn at x 76, 84 and 92, between "*" markers.
				short col = 60;

				g.drawString("* ", col, nameY, 0);
				col += 8;

				g.drawString(" ", col, nameY, 0);
				col += 8;

				String name = new String(this.nameChars, 0, this.nameChars.length);

				for (int j = 0; j < 3; j++) {
					// The initial under the cursor is hidden when blinkTick % 8 is 4 to 7, so it
					// blinks 4 frames on and 4 off.
					if (j != this.nameCursor || this.blinkTick % 8 < 4) {
						g.drawString(name.substring(j, j + 1), col, nameY, 0);
					}

					col += 8;

				}

				g.drawString(" ", col, nameY, 0);
				col += 8;

				g.drawString("*", col, nameY, 0);

				// These masks move the cursor left or right; the next two cycle the letter up or
				// down, wrapping between A and Z.
				if ((GameCanvas.keysPressed & 0x804L) != 0L) {
					if (this.nameCursor > 0) {
						this.nameCursor--;

					}
				} else if ((GameCanvas.keysPressed & 0x2008L) != 0L && this.nameCursor < 3 - 1) {
					this.nameCursor++;
				} else if ((GameCanvas.keysPressed & 0x201L) != 0L) {
					if (this.nameChars[this.nameCursor] == 'Z') {
						this.nameChars[this.nameCursor] = 'A';
					} else {
						this.nameChars[this.nameCursor]++;
					}
				} else if ((GameCanvas.keysPressed & 0x8002L) != 0L) {
					if (this.nameChars[this.nameCursor] == 'A') {
						this.nameChars[this.nameCursor] = 'Z';
					} else {
						this.nameChars[this.nameCursor]--;
					}
				} else if (GameCanvas.keysPressed != 0L) {
					// Any other key accepts the current letter; after the third, the table is
					// saved and the session ends.
					this.nameCursor++;

					if (this.nameCursor == 3) {
						GameCanvas.saveRecords();
						GameScreen2.screen = GameScreen2.SCREEN_SCORES;
						GameScreen2.blinkTick = 0;
						GameScreen.running = false;
					}
				}

				// The table row is rewritten every frame, so it always holds the initials on
				// screen.
				GameCanvas.highScoreNames[GameScreen.newRank] = new String(this.nameChars);

				// blinkTick is a byte; resetting it at 127 keeps the increment from wrapping to
				// -128.
				if (this.blinkTick >= 127) {
					this.blinkTick = 0;
				}

				this.blinkTick++;

				break;
			default:
				break;
		}

		// Checked after every state, so the pause key sets paused even outside play; the pause
		// menu is shown only in the play state.
		if ((GameCanvas.keysPressed & 0x10L) != 0L) // Open the pause menu
		{
			paused = true;
		}
	}

	// Player attack

	void useBomb() {
		// Only plays the bomb sound; drawBombEffect sets the cooldown, lowers bombCount and drives
		// the effect.
		if (this.bombCount > 0) {
			if (!GameCanvas.soundMuted) {
				this.canvas.playSound(3);
			}
		}
	}

	/**
	 * Called from drawPlayer. The hit test runs in drawSprites on the next paint, which sees
	 * firing still true.
	 */
	private void fire() {
		// An empty weapon reloads instead of shooting, so that press has no hit.
		if (this.ammo == 0) {
			this.reloadAmmo();
			return;
		}

		if (!GameCanvas.soundMuted) {
			if (this.weaponMode == 1) {
				this.canvas.playSound(2);
			} else {
				this.canvas.playSound(0);
			}
		}

		// In mode 1 each shot takes 3 rounds and 3 from modeTimer, so 12 rounds give four shots
		// per reload.
		if (this.weaponMode == 1) {
			this.ammo -= 3;
			this.modeTimer -= 3;

			if (this.modeTimer < 0) {
				this.weaponMode = 0;
			}
		} else {
			this.ammo--;
		}

		// Rounds never drop below 0, so the next fire call sees exactly 0 and reloads.
		if (this.ammo < 0) {
			this.ammo = 0;
		}

		// Frame 2 starts the shot animation. In mode 0, drawPlayer steps it to 3 on the next paint
		// and clears firing, so a single shot tests hits for one frame.
		this.player.frame = 2;

		this.firing = true;
	}

	// Sprite management

	private void updateSprite(Sprite sprite) {

		// Sprites that were killed are no longer moved or animated. drawSprites alone counts
		// their age.
		if (sprite.killed) {
			return;
		}

		// Out of bounds removal

		if (sprite.posX < -60 || sprite.posX > 176 + 60 || sprite.posY > 300) {
			// Sprites more than 60 pixels beyond either side or below y 300 leave their slot.
			this.removeSprite(sprite);
		}

		// A sprite acts only on frames that are multiples of its step; step 2 moves it every other
		// frame.
		if ((GameScreen.frameCounter % sprite.step) != 0) {
			return;
		}

		switch (sprite.type) {
			// Bombers cycle three frames while moving.
			case 3:
				sprite.frame = (byte) (++sprite.frame % 3);
				sprite.move(sprite.speedX, sprite.speedY);
				break;
			case 4:

			case 5:

				// Types 4 and 5 count down from delay in countdown while animating. When it reaches
				// 0 they show frame 4 for one tick, then attack as frame 5, which costs a life, and
				// start counting again.
				if (sprite.speedX != 0 || sprite.speedY != 0
						|| sprite.frame == 4) {
					sprite.frame++;
				}

				// A life -1 flame drops 5 pixels when it passes x 72 exactly.
				if (sprite.life == -1 && sprite.posX == 72) {
					sprite.move(0, 5);
				}

				// A life -2 flame stops once it reaches x 85 or less.
				if (sprite.life == -2 && sprite.posX <= 72 + 13) {
					sprite.speedX = 0;
				}

				if (sprite.countdown > 0) {
					sprite.frame %= 4;

					if (sprite.speedX != 0 || sprite.speedY != 0) {
						sprite.move(sprite.speedX, sprite.speedY);
					}

					sprite.countdown--;
				} else {
					if (sprite.frame == 5) {
						sprite.countdown = sprite.delay;

						this.hurtFlash = true;
					} else {
						sprite.frame = 4;
					}
				}

				break;
			case 6:
				// Drops cycle four frames and dip 5 pixels at x 72.
				sprite.frame = (byte) (++sprite.frame % 4);

				if (sprite.posX == 72) {
					sprite.move(0, 5);
				}

				sprite.move(sprite.speedX, sprite.speedY);
				break;

			case 7:
				// With countdown 25 and delay 35, the first attack comes on the 26th tick and then
				// every 36 ticks, each costing a life through hurtFlash.
				if (sprite.countdown > 0) {
					sprite.frame = 0;
					sprite.countdown--;
				} else {
					// Crusher

					sprite.frame = 1;
					sprite.countdown = sprite.delay;

					this.hurtFlash = true;
				}

				break;
			case 8:
				// Runners cycle two frames while moving.
				sprite.frame = (byte) (++sprite.frame % 2);

				sprite.move(sprite.speedX, sprite.speedY);
				break;
			case 9:
				// Timed removal

				if (++sprite.age < 60) {

					// Image 15 keeps its frames in rows, so it animates through frameRow. Other
					// images animate through frame.
					if (sprite.image == 15) {
						sprite.frameRow = (byte) (++sprite.frameRow % 2);
					} else {
						sprite.frame = (byte) (++sprite.frame % 2);
					}

					// Vertical speed grows by acceleration on each tick until it reaches 16, which
					// gives a falling arc. The sprite is removed after 60 ticks.
					if (sprite.speedY < 16) {
						sprite.speedY += sprite.acceleration;
						sprite.move(sprite.speedX, sprite.speedY);
					}
				} else {
					this.removeSprite(sprite);
				}

				break;
			case 10:

				if (sprite.countdown > 0) {
					sprite.frame = 0;

					// The boss turns around when its x leaves 10 to 165.
					if (sprite.posX < 10 || sprite.posX > 165) {
						sprite.speedX = (short) -sprite.speedX;
					}

					sprite.move(sprite.speedX, sprite.speedY);
					sprite.countdown--;
				} else {
					sprite.frame++;

					// After the patrol countdown, one tick shows frame 1 and the next fires.
					// Bullets fired in the right half (x > 88) get negative horizontal speed, so
					// they arc toward the centre. Faster bullets get less gravity (acceleration
					// 4/3/2).
					if (sprite.frame == 2) {
						sprite.countdown = sprite.delay;

						Sprite bullet = new Sprite(sprite.localX, sprite.posY, 12, 16);
						bullet.image = 13;
						bullet.type = 16;

						if (bullet.posX > 88) {
							bullet.speedX = -1;
						} else {
							bullet.speedX = 1;
						}

						bullet.speedY = -20;
						bullet.acceleration = 4;

						this.addSprite(14, bullet);

						Sprite firstBullet = bullet;

						bullet = new Sprite(sprite.localX, sprite.posY, 12, 16);
						bullet.image = 13;
						bullet.type = 16;

						if (firstBullet.posX > 88) {
							bullet.speedX = -2;
						} else {
							bullet.speedX = 2;
						}

						bullet.speedY = -20;
						bullet.acceleration = 3;

						this.addSprite(14, bullet);

						bullet = new Sprite(sprite.localX, sprite.posY, 12, 16);
						bullet.image = 13;
						bullet.type = 16;

						if (firstBullet.posX > 88) {
							bullet.speedX = -3;
						} else {
							bullet.speedX = 3;
						}

						bullet.speedY = -20;
						bullet.acceleration = 2;

						this.addSprite(14, bullet);

					} else {
						sprite.frame = 1;
					}
				}

				break;
			case 11:
				if (sprite.countdown > 0) {
					// Same patrol bounce as type 10, at x 10 and 165.
					if (sprite.posX < 10 || sprite.posX > 165) {
						sprite.speedX = (short) -sprite.speedX;
					}

					sprite.move(sprite.speedX, sprite.speedY);
					sprite.countdown--;
				} else {

					// When the countdown ends, three bullets start with horizontal speed -3, 0 and
					// 3 and no vertical speed, so with acceleration 1 they fall faster each tick.
					sprite.countdown = sprite.delay;
					// Spread shot

					Sprite bullet;
					bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = -3;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);

					bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = 0;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);

					bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = 3;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);

				}

				break;
			case 12:
				// Attack cycle counted by countdown. At 30 the sprite jumps to a random x at y 10.
				// From 29 to 20 it drops faster each tick, from 19 to 8 it slows, and below 8 its
				// speed falls by 2 per tick. From delay down to 31 it keeps its last speed while y
				// is above 0.
				if (sprite.countdown > 0) {
					// Attack stage

					if (sprite.countdown == 30) {
						sprite.setPosition((short) GameCanvas.randomInt(40, 80), (short) 10);

						sprite.speedY = 0;
						sprite.acceleration = 1;
						sprite.frame = 0;
					} else if (sprite.countdown < 8) {
						sprite.acceleration = 2;
						sprite.speedY -= sprite.acceleration;
						sprite.frame = 3;
						sprite.move(1, sprite.speedY);
					} else if (sprite.countdown < 20) {
						sprite.acceleration = 1;
						sprite.speedY -= sprite.acceleration;
						sprite.frame = 2;
						sprite.move(1, sprite.speedY);
					} else if (sprite.countdown < 30) {
						sprite.acceleration = 1;
						sprite.frame = 1;
						sprite.speedY += sprite.acceleration;
						sprite.move(1, sprite.speedY);
					} else if (sprite.countdown <= sprite.delay && sprite.posY > 0) {
						sprite.move(1, sprite.speedY);
					}

					sprite.countdown--;
				} else {
					sprite.countdown = sprite.delay;
					// Spread shot

					Sprite bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = -3;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);

					bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = 0;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);

					bullet = new Sprite(sprite.posX, sprite.posY + sprite.originY, 12, 16);
					bullet.image = 13;
					bullet.type = 16;
					bullet.speedX = 3;
					bullet.speedY = 0;
					bullet.acceleration = 1;
					this.addSprite(14, bullet);
				}

				break;

			case 14:
				sprite.frame = (byte) (++sprite.frame % 4);

				sprite.move(sprite.speedX, sprite.speedY);
				break;
			case 16:
				// Falling bullet

				if (sprite.posY < 208) {
					if (sprite.speedY < 0 || sprite.posY < 20) {
						sprite.frame = 0;
					} else if (sprite.posY < 80) {
						sprite.frame = 1;
					} else {
						sprite.frame = 2;
					}

					// speedY starts at -20 and grows by acceleration per tick, so the bullet first
					// rises and then falls. With acceleration 4 it stops rising after 5 ticks.
					sprite.speedY += sprite.acceleration;
					sprite.move(sprite.speedX, sprite.speedY);
				} else {

					// A bullet that reaches the bottom explodes on the ground at y 200 and costs
					// one life.
					Sprite explosion = new Sprite(sprite.posX - 3, 200, 32, 50);
					explosion.image = 24;
					explosion.type = 19;

					this.addSprite(14, explosion);

					this.removeSprite(sprite);

					this.lives--;
				}
				break;
			case 19:
				// frame is compared before it is incremented, so the explosion is removed on its
				// 4th tick; type 20 is removed on its 5th.
				if (sprite.frame++ > 2) {
					this.removeSprite(sprite);
				}

				break;
			case 20:
				if (sprite.frame++ > 3) {
					this.removeSprite(sprite);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Handles movement and fire input and draws the player; called only while play runs and the
	 * game is not paused.
	 */
	private void drawPlayer(Graphics g) {
		if (!this.started) {
			return;
		}

		// Accelerate horizontally

		if ((GameCanvas.keyState & 0x4904) != 0) {
			// Speed grows by acceleration (5) per frame while it is still 25 or less, so it tops
			// out at 30. It drops to 0 when the key is released or the edge is reached.
			if (this.player.speedX <= this.player.maxSpeed) {
				this.player.speedX += this.player.acceleration;
			}

			// The player stops at the left edge by dropping its speed to 0 instead of moving.
			if (this.player.posX - this.player.speedX > 0) {
				this.player.move(-this.player.speedX, 0);
			} else {
				this.player.speedX = 0;
			}
		} else if ((GameCanvas.keyState & 0x12408) != 0) {
			if (this.player.speedX <= this.player.maxSpeed) {
				this.player.speedX += this.player.acceleration;
			}

			if (this.player.posX + this.player.speedX < 176) {
				this.player.move(this.player.speedX, 0);
			} else {
				this.player.speedX = 0;
			}
		} else {
			this.player.speedX = 0;
		}

		// Accelerate vertically

		if ((GameCanvas.keyState & 0x701) != 0) {
			if (this.player.speedY <= this.player.maxSpeed) {
				this.player.speedY += this.player.acceleration;
			}

			// The player cannot rise above y 37, the 23-pixel top edge plus 14.
			if (this.player.posY - this.player.speedY >= 23 + 14) {
				this.player.move(0, -this.player.speedY);
			} else {
				this.player.speedY = 0;
			}
		} else if ((GameCanvas.keyState & 0x1c002) != 0) {
			if (this.player.speedY <= this.player.maxSpeed) {
				this.player.speedY += this.player.acceleration;
			}

			if (this.player.posY + this.player.speedY < 208) {
				this.player.move(0, this.player.speedY);
			} else {
				this.player.speedY = 0;
			}
		} else {
			this.player.speedY = 0;
		}

		// Attack

		if (this.firing) {
			// While firing the frame alternates between 2 and 3.
			this.player.frame = (byte) (2 + (++this.player.frame % 2));

			if (this.weaponMode == 0 && this.player.frame == 3) {
				this.firing = false;
			}

		} else {
			this.player.frame = (byte) (++this.player.frame % 2);
		}

		// In mode 1, holding the key fires every frame; in mode 0, a new press fires only after
		// the last shot's firing flag was cleared.
		if (this.weaponMode > 0) {
			if ((GameCanvas.keyState & 0x101000) != 0) {
				this.fire();
			} else {
				this.firing = false;
			}
		} else {
			if ((GameCanvas.keysPressed & 0x101000L) != 0L && !this.firing) {
				this.fire();
			}
		}

		// Mode 0 frames are 23x21 in image 5; mode 1 frames are 24x24 in image 6.
		if (this.weaponMode == 0) {
			this.player.sourceX = (short) (this.player.frame * 23);
			GameCanvas.drawImageRegion(g, GameScreen.images[5], this.player.localX, this.player.localY, this.player.sourceX, 0, 23, 21);

		} else if (this.weaponMode == 1) {
			this.player.sourceX = (short) (this.player.frame * 24);
			GameCanvas.drawImageRegion(g, GameScreen.images[6], this.player.localX, this.player.localY, this.player.sourceX, 0, 24, 24);

		}

		if (GameScreen.showBounds) {
			g.setColor(255, 0, 0);

			// The outline is the 4x4 hit box set up in startLevel.
			g.drawRect(this.player.posX - this.player.halfWidth,
					this.player.posY - this.player.halfHeight,
					2 * this.player.halfWidth, 2 * this.player.halfHeight);
		}
	}

	/**
	 * Starts a bomb on key press and draws three random explosions per frame while the cooldown
	 * runs. The bomb's hit happens in drawSprites when cooldown is 18, two paints after the press.
	 */
	private void drawBombEffect(Graphics g) {

		// A press with no bombs left does nothing.
		if ((GameCanvas.keysPressed & 0x20000L) != 0L && this.bombCount > 0) {
			this.bombing = true;
			this.cooldown = 20;
			this.useBomb();
			this.bombCount--;
		}

		// bombing is cleared on the first frame the cooldown reaches 0.
		if (this.bombing) {
			if (this.cooldown > 0) {
				for (int i = 0; i < 3; i++) {
					GameCanvas.drawImageRegion(g, GameScreen.images[14],
							GameCanvas.randomInt(0, 126), GameCanvas.randomInt(40, 168),
							48 * GameCanvas.randomInt(0, 2), 0, 48, 46);
				}
				return;
			}
			this.bombing = false;
		}
	}

	/**
	 * Applies one hit to a sprite, from a shot or a bomb; called only from drawSprites. Killed
	 * sprites ignore hits, so each kill is counted once.
	 */
	private void handleSpriteEvent(Sprite sprite) {

		if (sprite.killed) {
			return;
		}

		switch (sprite.type) {
			// Doors

			case 0:
				// hits counts the hits on a door. When the door finally closes, one of
				// leftOpen/rightOpen is cleared (image 81 is the left one) and it starts to
				// collapse.
				sprite.hits++;

				switch (this.stage) {
					case 1:
						// In stage 1 the image-81 door closes on its 4th hit. The other door uses
						// the default rule below.
						if (sprite.image == 81) {
							if (sprite.hits > 3) {
								sprite.collapsing = true;

								this.leftOpen = false;
							}

							return;
						}

						break;
					case 2:
						return;
					case 3:
						// In stage 3 the image-80 door ignores hits while the left door is open.
						// After that it needs 3 hits to change frame and 7 in total to close.
						if (sprite.image == 80 && this.leftOpen) {
							sprite.hits--;

							return;
						}

						if (sprite.frame < 1) {
							if (sprite.hits > 2) {
								sprite.frame++;
							}
						} else {
							if (sprite.hits > 6) {
								if (sprite.image == 81) {
									this.leftOpen = false;
								} else {
									this.rightOpen = false;
								}

								sprite.collapsing = true;
							}
						}

						return;
					default:
						break;
				}

				// Default rule: frame moves on when hits passes frame * 3. Hit 1 gives frame 1, hit
				// 4 gives frame 2, and hit 5 closes the door.
				if (sprite.frame < 2) {
					if (sprite.hits > sprite.frame * 3) {
						sprite.frame++;
					}
				} else {
					if (sprite.image == 81) {
						this.leftOpen = false;
					} else {
						this.rightOpen = false;
					}

					sprite.collapsing = true;
				}

				break;
			case 2:
				// Each hit lowers the cover's hit box to height / 6 * (3 - frame), measured up
				// from the bottom edge: height 47 gives 14 after the first hit and 7 after the
				// second, and the third hit removes it.
				if (sprite.frame < 2) {
					sprite.frame++;

					sprite.posY = (short) (sprite.localY + sprite.height - (sprite.height
							/ 6 * (3 - sprite.frame)));

					sprite.halfHeight = (short) (sprite.localY + sprite.height - sprite.posY);
				} else {
					this.removeSprite(sprite);
				}

				break;
			case 5:
				if (sprite.life > 0) {
					// life n owns bit n - 1 of spawnFlags. Some flames carry a life without having
					// set the bit, so the bit is cleared, not subtracted. Falling through to case 4
					// counts the kill.
					GameScreen.spawnFlags &= ~(1 << sprite.life - 1);
				}
			case 4:
				if (!sprite.killed) {
					sprite.frame = 6;
					sprite.killed = true;
					this.killCount++;
				}

				break;
			case 6:
				if (!sprite.killed) {
					sprite.frame = 4;
					sprite.killed = true;
					this.killCount++;
				}

				// The coin is a type-9 pickup with image 21; shooting it gives a score popup.
				Sprite coin = new Sprite(sprite.localX, 130, 14, 15);
				coin.image = 21;
				coin.type = 9;

				this.addSprite(LAYER_DROP, coin);

				break;
			case 7:
				if (!sprite.killed) {
					sprite.frame = 2;
					sprite.killed = true;
					this.killCount++;
				}

				break;
			case 8:
				// Drops an item

				if (this.cooldown <= 0) {
					// The runner speeds up by 5 away, and the cooldown limits drops to one per 10
					// frames.
					this.cooldown = 10;

					if (sprite.speedX > 0) {
						sprite.speedX += 5;
					} else {
						sprite.speedX -= 5;
					}

					// Values above 7 drop the weapon pickup (image 15), above 3 an extra life
					// (25), otherwise a bomb (16). The images must match the checks in case 9.
					byte roll = (byte) GameCanvas.randomInt(0, 10);

					if (roll > 7) {
						Sprite pickup = new Sprite(sprite.localX, 200, 48, 16);
						pickup.image = 15;
						pickup.type = 9;
						pickup.speedX = -2;
						pickup.speedY = -20;
						pickup.acceleration = 4;
						this.addSprite(13, pickup);
					} else if (roll > 3) {
						Sprite pickup = new Sprite(sprite.localX, 200, 16, 16);
						pickup.image = 25;
						pickup.type = 9;
						pickup.speedX = -2;
						pickup.speedY = -20;
						pickup.acceleration = 4;
						this.addSprite(13, pickup);
					} else {
						Sprite pickup = new Sprite(sprite.localX, 200, 16, 16);
						pickup.image = 16;
						pickup.type = 9;
						pickup.speedX = -2;
						pickup.speedY = -20;
						pickup.acceleration = 4;
						this.addSprite(13, pickup);
					}
				}

				break;
			case 9:
				// Pickups

				if (this.bombing) {
					// Pickups ignore every hit while a bomb is active.
					break;
				}

				if (sprite.image == 15) {
					this.weaponMode = 1;
					this.modeTimer = 200;
				} else if (sprite.image == 16) {
					this.bombCount++;
				} else if (sprite.image == 25) {
					this.lives++;
				}

				// Image 21 is not removed; it is marked killed so drawSprites gives it a score
				// popup.
				if (sprite.image == 21) {
					sprite.killed = true;
					sprite.age = 0;
				} else {
					this.removeSprite(sprite);
				}

				break;
			case 10:
			case 11:
			case 12:
				// Boss damage

				if (sprite.health > 0) {
					// Each shot removes 1 health and a bomb removes 3. The stage ends on the first
					// hit after health has reached 0, so a health of 60 needs 61 shots.
					if (this.bombing) {
						// bombing stays true for all 20 cooldown frames, so a normal shot during a
						// bomb also removes 3.
						sprite.health -= 3;
					} else {
						sprite.health--;
					}
				} else {
					this.finished = true;

					if (!sprite.killed) {
						sprite.killed = true;
						this.killCount++;
					}
				}

				break;
			case 14:
				if (!sprite.killed) {
					sprite.frame = 4;
					sprite.killed = true;
					// Type 14 sprites count as misses, not kills, and lower the rating in the
					// summary.
					this.missCount++;
				}
				break;
			case 16:
				// Bullet

				Sprite explosion = new Sprite(sprite.localX, sprite.posY, 48, 46);
				explosion.image = 14;
				explosion.type = 19;

				// Shooting a bullet turns it into an explosion with no loss of a life.
				this.addSprite(14, explosion);

				this.removeSprite(sprite);

				break;
			default:
				break;
		}
	}

	/**
	 * First updates every sprite from layer 14 down to 0 and applies hits, then draws layers 0 to
	 * 14 bottom up with their effects, and last handles the score popups on layer 15.
	 */
	private void drawSprites(Graphics g) {

		if (paused) {
			return;
		}

		if (this.started) {
			// Cleared each frame so a shot can hit again.
			this.hitFound = false;

			// Update from the top layer down, resolving hits

			for (int layer = this.layers.length - 2; layer >= 0; layer--) {
				// Walking from the top layer down means a shot hits the overlapping sprite on the
				// highest layer first.
				final byte spriteCount = this.layerCounts[layer];

				int spritesPassed = 0;

				for (int spriteIndex = 0; spriteIndex < this.layers[layer].length
						&& spritesPassed < spriteCount; spriteIndex++) {
					if (this.layers[layer][spriteIndex] != null) {
						spritesPassed++;

						Sprite sprite = this.layers[layer][spriteIndex];

						// A bomb hits everything once; a shot hits the first overlapping sprite

						if (this.bombing && this.cooldown == 18) {
							// At cooldown 18 the bomb hits every sprite on layers 0 to 14 once.
							this.handleSpriteEvent(sprite);
						} else if (this.firing && !this.hitFound
								&& this.player.overlaps(sprite)) {
							this.handleSpriteEvent(sprite);

							this.hitFound = true;
						}

						// The source offset is computed after the update, so the drawn frame
						// matches this frame's state.
						this.updateSprite(sprite);

						// sourceX and sourceY are the source offset of the current frame in the
						// sprite sheet. Columns are chosen by frame and rows by frameRow.
						sprite.sourceX = (short) (sprite.frame * sprite.width);
						sprite.sourceY = (short) (sprite.frameRow * sprite.height);
					}
				}
			}
		}

		// Layer 15 is skipped here and drawn by the popup loop below.
		for (int layer = 0; layer < this.layers.length - 1; layer++) {
			final byte spriteCount = this.layerCounts[layer];

			int spritesPassed = 0;

			for (int spriteIndex = 0; spriteIndex < this.layers[layer].length
					&& spritesPassed < spriteCount; spriteIndex++) {
				if (this.layers[layer][spriteIndex] != null) {
					spritesPassed++;

					Sprite sprite = this.layers[layer][spriteIndex];
					Image atlas = null;

					// An image of 80 or more selects levelImages[image - 80]; for example, 84 gives
					// column 4. Lower images index the shared images array.
					if (sprite.image >= 80) {
						atlas = this.levelImages[sprite.image - 80];
					} else {
						atlas = GameScreen.images[sprite.image];
					}

					GameCanvas.drawImageRegion(g, atlas, sprite.localX, sprite.localY, sprite.sourceX, sprite.sourceY,
							sprite.width, sprite.height);

					if (GameScreen.showBounds) {
						g.setColor(255, 0, 0);

						g.drawRect(sprite.posX - sprite.halfWidth,
								sprite.posY - sprite.halfHeight, 2 * sprite.halfWidth - 1,
								2 * sprite.halfHeight - 1);
					}

					// Collapsing building

					if (sprite.collapsing) {

						// A collapsing sprite loses one row of height and moves down one pixel per
						// frame, so it sinks in place while rubble from image 4 is drawn along its
						// bottom edge.
						if (sprite.height > 0) {
							sprite.height--;

							sprite.move(0, 1);

							for (int i = 0; i < (sprite.width / 8) + 1; i++) {
								GameCanvas.drawImageRegion(g, GameScreen.images[4],
															sprite.localX + 8
																	* i
																	+ GameCanvas.randomInt(
																			0,
																			8)
																	- 10,
															sprite.localY
																	+ sprite.height
																	- GameCanvas.randomInt(
																			15,
																			16),
															30 * GameCanvas
																	.randomInt(
																			0,
																			3), 0,
															30, 30);
							}
						} else {
							// Once its height reaches 0, a smoke sprite goes on the popup layer
							// and the sprite is removed; the popup loop moves it and removes it
							// after 20 frames with no score.
							Sprite smoke = new Sprite();
							smoke.image = 22;
							smoke.type = 3;
							smoke.originX = 12;
							smoke.originY = 7;
							smoke.setPosition(sprite.localX, sprite.localY);
							smoke.speedY = -3;

							this.addSprite(LAYER_POPUP, smoke);

							this.removeSprite(sprite);
						}

					}

					// Shaking before it breaks

					if (sprite.shaking) {
						// For 30 frames the sprite moves 2 pixels left and right in turn with
						// random explosions over it.
						if (sprite.age < 30) {
							sprite.age++;

							if (sprite.age % 2 == 0) {
								sprite.move(-2, 0);
							} else {
								sprite.move(2, 0);
							}

							for (int i = 0; i < 3; i++) {
								GameCanvas.drawImageRegion(g, GameScreen.images[14], GameCanvas
										.randomInt(sprite.localX + 20, sprite.localX
												+ sprite.width - 20), GameCanvas
										.randomInt(sprite.localY + 20, sprite.localY
												+ sprite.height - 30), 48 * GameCanvas
										.randomInt(0, 2), 0, 48, 46);
							}
						} else {
							Sprite smoke = new Sprite();
							smoke.image = 22;
							smoke.type = 3;
							smoke.originX = 12;
							smoke.originY = 7;
							smoke.setPosition(sprite.posX, sprite.posY);
							smoke.speedY = -3;

							this.addSprite(LAYER_POPUP, smoke);

							this.removeSprite(sprite);

							// Losing the building ends stage 0 on the next updateStage.
							this.centerOpen = false;
						}

					}

					// hurtFlash is handled inside the sprite loop, so it waits until the draw pass
					// reaches a sprite. Clearing it means several attacks in one frame cost one
					// life.
					if (this.hurtFlash) {
						g.setClip(0, 0, 176, 208);
						g.drawImage(GameScreen.images[2], 50, 70, 0);

						if (this.lives > 0) {
							this.lives--;

						}

						this.hurtFlash = false;
					}

					// Killed sprites age one step per drawn frame.
					if (sprite.killed) {
						sprite.age++;

						// Score popup

						if (sprite.age == 1) {
							// On the first frame after a kill, a popup is spawned whose type picks
							// the bonus: 0 is 400, 1 is 800 and 2 is 1600.
							Sprite popup = new Sprite();
							popup.image = 22;

							switch (sprite.type) {
								case 5:
								case 7:
									popup.type = 1;
									popup.speedY = -3;
									break;
								case 9:
								case 15:
									popup.type = 2;
									popup.speedY = -3;
									break;
								case 14:
									popup.type = 2;
									popup.speedY = 3;
									break;
								default:
									popup.type = 0;
									popup.speedY = -3;
									break;
							}

							popup.originX = 12;
							popup.originY = 7;
							popup.setPosition(sprite.posX, sprite.posY);

							this.addSprite(LAYER_POPUP, popup);
						}

						// Delete sprite
						else if (sprite.type != 7 && sprite.age > 3 || sprite.age > 40) {
							// A killed sprite normally disappears after 3 frames. Type 7 sprites
							// stay until age passes 40.
							this.removeSprite(sprite);
						}
					}
				}
			}
		}

		// Draw score bonus

		final byte spriteCount = this.layerCounts[LAYER_POPUP];

		// Each popup drifts by (speedX, speedY) for 19 frames. On the 20th frame its score is
		// applied and it is removed, but it is still drawn in that frame.
		int spritesPassed = 0;

		// Popups are handled after the other layers, so they draw on top.
		for (int spriteIndex = 0; spriteIndex < this.layers[LAYER_POPUP].length
				&& spritesPassed < spriteCount; spriteIndex++) {
			if (this.layers[LAYER_POPUP][spriteIndex] != null) {
				spritesPassed++;

				Sprite popup = this.layers[LAYER_POPUP][spriteIndex];

				if (++popup.age < 20) {
					popup.move(popup.speedX, popup.speedY);
				} else {
					switch (popup.type) {
						case 0:
							this.score += 400;
							break;
						case 1:
							this.score += 800;
							break;
						case 2:
							// A popup with positive speedY sinks instead of rising and takes
							// points away. Type 14 sprites get this popup, so shooting them costs
							// 1600.
							if (popup.speedY < 0) {
								this.score += 1600;
							} else {
								this.score -= 1600;
							}

							break;
						default:
							break;
					}

					this.removeSprite(popup);
				}

				switch (popup.type) {
					case 0:
						GameCanvas.drawImageRegion(g, GameScreen.images[popup.image], popup.localX, popup.localY, 0, 0,
								23, 14);
						break;
					case 1:
						GameCanvas.drawImageRegion(g, GameScreen.images[popup.image], popup.localX, popup.localY, 23, 0,
								23, 14);
						break;
					case 2:
						GameCanvas.drawImageRegion(g, GameScreen.images[popup.image], popup.localX, popup.localY, 46, 0,
								29, 14);
						break;
					default:
						break;
				}

				// A score pushed below 0 or past 999999 is reset to 0.
				if (this.score < 0 || this.score > 999999) {
					this.score = 0;
				}
			}
		}
	}

	/**
	 * Returns the signed byte widened to a short; a byte 0xFF gives -1.
	 */
	public static short readByte(InputStream i) throws IOException {
		byte[] buffer = new byte[1];

		i.read(buffer);

		return buffer[0];
	}

	/**
	 * Paths are looked up from the resource root; a failed load gives null.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage("/" + path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads two bytes as a big-endian signed short.
	 */
	public static short readShort(InputStream i) throws IOException {
		byte[] buffer = new byte[2];

		i.read(buffer);

		// The bytes 0x01 and 0x2C give 0x012C, which is 300.
		return (short) ((buffer[1] & 0xFF) | (buffer[0] << 8));
	}

	/**
	 * Relies on the slot and layer recorded by addSprite, so the sprite must still be in that
	 * slot; the count goes down with the slot cleared.
	 */
	private void removeSprite(Sprite sprite) {
		this.layerCounts[sprite.layer]--;
		this.layers[sprite.layer][sprite.slot] = null;
	}
}
