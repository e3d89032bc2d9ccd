/*
 * Runs a catch-the-falling-parachutist game on a 320x240 logical area centred on the device
 * canvas. The worker thread in run advances all state about every 30 ms and then requests a
 * repaint. Each frame it moves the boat with decaying velocity, animates walkers and ripples, and
 * resolves catches and drops into the water. It also handles bonus symbols that change boat size
 * and capacity, spawns from a per-level pattern, and unloads cargo at the left shore. paint, key
 * and pointer handlers read and write the same fields without locking. reset must run before play
 * and creates the thread only once.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen implements GameEventListener, Runnable {
	public MPMidlet midlet;
	public Thread thread;

	private Random random;
	private Image background;
	private Image[] numberImages;
	/**
	 * Centring offsets applied by paint's translate. They are negative when the device is smaller
	 * than 320x240.
	 */
	private int offsetX, offsetY;
	public int logicalWidth, logicalHeight;
	private int deviceWidth;
	private int deviceHeight;

	private long frameStart = 0, frameTime = 0;
	public boolean paused = false;
	private int score = 0;
	public int menuSelection = 0;
	private boolean levelCleared = false;
	int elapsedSeconds;
	private long startTime;
	int startSeconds;
	private boolean gameOver = false;
	boolean dragging = false;
	int touchOffset;

	private int level;

	private int spawnCounter, nextSpawn;

	boolean pressed = false;
	boolean ended = false;

	private Image msgBoxImage;
	private Image[] menuImages;
	private Image[] rippleImages;
	private Image[] boatImages;
	private int rippleFrame, rippleCount;

	private Image[][] walkImages;
	private int walkFrames;
	private PlayerState[] walkers;
	int playerX;
	private int laneY;
	private int lives;

	/**
	 * bannerTimer times both the level-complete banner and the delay before the game-over menu
	 * accepts input.
	 */
	private byte bannerTimer, celebrateTimer;
	private Image[][] parachuteImages;
	private Sprite[] parachutists;
	private boolean unloading = false;
	private boolean levelUp;
	/**
	 * Boat speed in pixels per frame, positive to the right. run decays it toward zero every
	 * frame.
	 */
	int velocity;
	private int tick;
	private int pieceCount;
	private int stackCount;
	/**
	 * Cargo kinds in load order. 0 and 1 are passengers, drawn seated and unloaded as walkers of
	 * that mode. 2 is a wood box.
	 */
	private byte[] stackTypes;
	/**
	 * Boat capacity. It is 3 for the normal boat, 1 after bonus symbol 1 and 5 after bonus symbol
	 * 0.
	 */
	private byte stackCap;
	private Image[] symbolImages;
	private Image[] sittingImages;
	private byte bonusType;
	private int bonusX, bonusY;
	private GameCanvas canvas;
	private Image landImage;
	private Image woodboxImage;
	private Image[] manRippleImages;
	/**
	 * boatOffsets and boatWidths are indexed by boatType. They place the cargo, the catch boxes
	 * and the right-hand clamp.
	 */
	private int[] boatOffsets = { 35, 20, 18 };
	private int[] boatWidths = { 23, 48, 51 };
	private byte boatType;
	/**
	 * Rows of spawn stages. The row is chosen by level % 10, and patternIndex cycles through its
	 * seven entries. Stages 0 to 3 are parachutists, and stage 4 falls as a box.
	 */
	private byte[][] pattern = {
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 1, 0, 0, 0, 1 },
			{ 0, 0, 1, 0, 4, 0, 1 },
			{ 0, 1, 0, 4, 2, 1, 1 },
			{ 0, 3, 1, 0, 2, 0, 3 },
			{ 0, 3, 1, 4, 2, 2, 3 },
			{ 1, 3, 1, 0, 2, 2, 3 },
			{ 3, 3, 1, 4, 2, 0, 4 },
			{ 2, 1, 3, 1, 3, 2, 4 },
			{ 2, 0, 3, 1, 3, 2, 4 },
			{ 2, 3, 1, 2, 3, 2, 4 },
	};

	private int patternIndex;
	private int spawnPeriod;

	private int rescuedCount;
	private int levelTarget;
	private Image scoreImage;
	private Player[] players;
	public int moveDirection;

	/**
	 * Loads every image and creates the sound players. A load failure is printed and skips the
	 * loads after it, but the centring offsets are still computed.
	 */
	public GameScreen(MPMidlet midlet, GameCanvas canvas) {
		velocity = 0;
		this.midlet = midlet;

		this.canvas = canvas;

		try {
			this.random = new Random();
			background = Image.createImage("/background.jpg");
			landImage = Image.createImage("/land.png");

			numberImages = new Image[2];
			numberImages[0] = Image.createImage("/number1.png");
			numberImages[1] = Image.createImage("/number2.png");
			menuImages = new Image[2];
			msgBoxImage = Image.createImage("/msgbox.png");
			menuImages[0] = Image.createImage("/menu1_n.png");
			menuImages[1] = Image.createImage("/menu1_h.png");
			rippleCount = 7;
			rippleImages = new Image[rippleCount];
			for (int i = 0; i < rippleCount; i++) {
				rippleImages[i] = Image.createImage("/ripple" + i + ".png");
			}
			boatImages = new Image[3];
			boatImages[0] = Image.createImage("/boat1.png");
			boatImages[1] = Image.createImage("/boat2.png");
			boatImages[2] = Image.createImage("/boat3.png");

			walkFrames = 4;
			walkImages = new Image[2][walkFrames];
			for (int i = 0; i < walkFrames; i++) {
				walkImages[0][i] = Image.createImage("/02/walk1" + (i + 1)
						+ ".png");
				walkImages[1][i] = Image.createImage("/02/walk2" + (i + 1)
						+ ".png");
			}
			walkers = new PlayerState[10];
			for (int i = 0; i < walkers.length; i++) {
				walkers[i] = new PlayerState(this);
			}
			parachutists = new Sprite[15];
			for (int i = 0; i < parachutists.length; i++) {
				parachutists[i] = new Sprite(this);
			}
			parachuteImages = new Image[4][15];
			for (int i = 0; i < 5; i++) {
				parachuteImages[0][i] = Image.createImage("/02/paraman1" + i
						+ ".png");
				parachuteImages[1][i] = Image.createImage("/02/paraman2" + i
						+ ".png");
			}
			// Frames 5 to 7 reuse 3, 2 and 1, so the first two parachute rows animate out and
			// back. Rows 2 and 3 load only frames 0 to 4.
			parachuteImages[0][5] = parachuteImages[0][3];
			parachuteImages[0][6] = parachuteImages[0][2];
			parachuteImages[0][7] = parachuteImages[0][1];

			parachuteImages[1][5] = parachuteImages[1][3];
			parachuteImages[1][6] = parachuteImages[1][2];
			parachuteImages[1][7] = parachuteImages[1][1];

			for (int i = 0; i < 5; i++) {
				parachuteImages[2][i] = Image.createImage("/02/paraman3" + i
						+ ".png");
				parachuteImages[3][i] = Image.createImage("/02/paraman4" + i
						+ ".png");
			}
			woodboxImage = Image.createImage("/woodbox.png");
			this.sittingImages = new Image[3];
			sittingImages[0] = Image.createImage("/sitting1.png");
			sittingImages[1] = Image.createImage("/sitting2.png");
			sittingImages[2] = woodboxImage;
			symbolImages = new Image[2];
			symbolImages[0] = Image.createImage("/sym_02.png");
			symbolImages[1] = Image.createImage("/sym_01.png");
			manRippleImages = new Image[7];
			for (int i = 0; i < manRippleImages.length; i++) {
				manRippleImages[i] = Image.createImage("/02/manripple" + i
						+ ".png");
			}

			scoreImage = Image.createImage("/scoretxt.png");

			playSound(0);
			playSound(1);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("image error :" + e);
		}

		logicalWidth = 320;
		logicalHeight = 240;
		deviceWidth = canvas.getWidth();
		deviceHeight = canvas.getHeight();
		// For a 360x640 canvas, offsetX = 20 and offsetY = 200.
		offsetX = (deviceWidth - logicalWidth) >> 1;
		offsetY = (deviceHeight - logicalHeight) >> 1;
	}

	/**
	 * Starts a new game: 50 lives, score 0, a normal boat at x 200 with capacity 3, no sprites or
	 * cargo, and level 0.
	 */
	public final void reset() {
		ended = false;
		this.levelUp = false;
		this.celebrateTimer = 0;
		gameOver = false;
		elapsedSeconds = 1;
		startSeconds = 1;

		score = 0;

		playerX = 200;
		laneY = logicalHeight - 25;
		lives = 50;

		this.unloading = false;
		// Since tick is incremented before the spawn test, level 0's period of 80 produces the
		// first spawn after 31 frames.
		this.tick = 49;

		this.stackCount = 0;
		this.stackTypes = new byte[5];
		for (int i = 0; i < stackTypes.length; i++) {
			stackTypes[i] = -1;
		}
		for (int i = 0; i < parachutists.length; i++) {
			parachutists[i].alive = false;
		}

		for (int i = 0; i < walkers.length; i++) {
			walkers[i].active = false;
		}
		spawnCounter = 1;
		bonusType = -1;
		// The first bonus symbol appears 700 to 949 frames later, counted by spawnCounter.
		nextSpawn = 700 + Math.abs(random.nextInt()) % 250;
		bannerTimer = 0;
		stackCap = 3;
		boatType = 1;
		patternIndex = 0;

		level = 0;
		setupLevel();

		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}

		paused = false;
		startTime = System.currentTimeMillis();
		rippleFrame = 0;

		// Levels end when rescuedCount exceeds levelTarget, so starting at 1 means level 0 needs
		// 15 rescues.
		rescuedCount = 1;

	}

	/**
	 * Players are created lazily per index, and nothing happens unless settings[0] is 1. The first
	 * call for an index only creates and realizes the player; later calls start it unless it is
	 * already playing. Index 3 would loop forever. Errors are only printed.
	 */
	private void playSound(int i) {
		System.out.println("music ------------------ " + i);
		if (players == null) {
			players = new Player[4];
		}
		try {
			if (midlet.settings[0] == 1) {

				if (players[i] != null) {
					if (players[i].getState() != Player.STARTED) {
						players[i].setLoopCount(i == 3 ? -1 : 1);
						players[i].start();
					}

				} else {
					InputStream is = null;

					if (i == 1) {
						is = getClass().getResourceAsStream("/water.wav");
					} else if (i == 0) {
						is = getClass().getResourceAsStream("/plop.wav");

					}
					players[i] = Manager.createPlayer(is, "audio/x-wav");
					if (players[i].getState() != Player.STARTED) {
						players[i].realize();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception at playMusic");
		}
	}

	/**
	 * Vibrates for 1000 ms at level 50, only when settings[1] is 1. Errors are ignored.
	 */
	private void vibrate() {
		try {
			if (midlet.settings[1] == 1) {
				DeviceControl.startVibra(50, 1000);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the whole screen, then draws in logical coordinates through the translate. Before
	 * game over it shows the HUD, boat, cargo, sprites and banner; after game over it shows the
	 * result box with its two choices.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, deviceWidth, deviceHeight);
		g.translate(offsetX, offsetY);
		g.setClip(0, 0, logicalWidth, logicalHeight);

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int sval = score;
		int slen = 0;
		// The do-while counts 0 as one digit, giving 9 px per digit. drawNumber takes the right
		// edge, so score 150 gives slen 27 and a right edge at 62 + 27 + 22 = 111, centred in a
		// 72-pixel field.
		do {
			sval /= 10;
			slen += 9;
		} while (sval != 0);
		drawNumber(numberImages[0], score, g, 62 + slen + (72 - slen) / 2, 6,
				9);
		int slen2 = 0;
		int temp = lives;
		do {
			temp /= 10;
			slen2 += 9;
		} while (temp != 0);

		// Adding the digit width to 290 makes the lives count start at x 290.
		drawNumber(numberImages[0], lives, g, 290 + slen2, 6, 9);

		if (!gameOver && !ended) {
			g.drawImage(rippleImages[rippleFrame], playerX, laneY,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(landImage, 0, logicalHeight, Graphics.BOTTOM
					| Graphics.LEFT);
			for (int i = 0; i < walkers.length; i++) {
				if (walkers[i].active) {
					g.drawImage(walkImages[walkers[i].mode][walkers[i].count],
							walkers[i].posX, walkers[i].posY, Graphics.BOTTOM
									| Graphics.LEFT);
				}
			}
			g.drawImage(boatImages[boatType], playerX + 16, laneY,
					Graphics.TOP | Graphics.LEFT);

			// Cargo is spaced 10 px apart from the boat offset. Passengers are clipped to an
			// 11-pixel band above the lane so they appear seated, while boxes are drawn 2 px lower
			// without a clip.
			for (int i = 0; i < stackCount; i++) {
				int skip = (boatType == 1) ? 9 : 4;
				if (stackTypes[i] < 2) {
					g.setClip(0, laneY - 9, deviceWidth, 11);
					g.drawImage(sittingImages[stackTypes[i]], playerX + skip
							+ boatOffsets[boatType] + (i * 10), laneY - 9, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, deviceWidth, deviceHeight);
				} else {
					g.drawImage(woodboxImage, playerX + skip
							+ boatOffsets[boatType] + (i * 10), laneY - 7, Graphics.TOP | Graphics.LEFT);
				}
			}

			for (int i = 0; i < parachutists.length; i++) {
				if (parachutists[i].alive) {
					// Stage 4 sprites are boxes. They get a water ripple once below height - 42,
					// and the box itself is hidden while waiting.
					if (parachutists[i].stage == 4) {

						if (parachutists[i].posY > logicalHeight - 42) {
							g.drawImage(manRippleImages[parachutists[i].frame
									% manRippleImages.length], parachutists[i].posX + 3,
									logicalHeight - 15, Graphics.BOTTOM
											| Graphics.LEFT);
						}
						if (!parachutists[i].waiting)
						{
							// The clip from y 23 keeps falling sprites out of the top strip where
							// the score and lives are drawn.
							g.setClip(0, 23, deviceWidth, deviceHeight - 42);
							g.drawImage(sittingImages[2],
									parachutists[i].posX + 23, parachutists[i].posY,
									Graphics.BOTTOM | Graphics.LEFT);
							g.setClip(0, 0, deviceWidth, deviceHeight);
						}
					} else {
						if (!parachutists[i].waiting) {
							// Only frames 0 to 7 have parachute images. The ripple is shifted 20
							// px left for stages 2 and 3 and 5 px for stages 0 and 1.
							if (parachutists[i].frame < 8) {
								if (parachutists[i].posY > logicalHeight - 38) {
									g.drawImage(
											manRippleImages[parachutists[i].frame
													% manRippleImages.length],
											parachutists[i].posX
													+ (parachutists[i].stage > 1 ? -20
															: -5),
											logicalHeight - 15, Graphics.BOTTOM
													| Graphics.LEFT);
								}
								g.setClip(0, 23, deviceWidth, deviceHeight - 42);
								g.drawImage(parachuteImages[parachutists[i].stage][parachutists[i].frame],
										parachutists[i].posX, parachutists[i].posY,
										Graphics.BOTTOM | Graphics.LEFT );
								g.setClip(0, 0, deviceWidth, deviceHeight);
							}
						}
					}
				}
			}
			// The worker thread may clear bonusType while this paints, so it is read once.
			byte bonus = bonusType;
			if (bonus != -1) {
				g.setClip(0, 23, deviceWidth, deviceHeight - 23);
				g.drawImage(symbolImages[bonus], bonusX, bonusY,
						Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(0, 0, deviceWidth, deviceHeight);
			}
			if (levelCleared) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_LARGE));
				// Over the 50 banner frames, the text colour blends between the two shades and the
				// text moves down 1 px per frame.
				g.setColor(interpolateColor(0x0490cb, 0xc9eefe, bannerTimer,
						50));
				g.drawString("LEVEL " + level + " COMPLETED", logicalWidth / 2,
						logicalHeight / 2 - 60 + bannerTimer, Graphics.HCENTER
								| Graphics.TOP);
			}
		}
		// The game-over view covers the play field with the menu background and a message box.
		if (gameOver) {
			g.drawImage(canvas.menu.backgroundImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(msgBoxImage, 100, 25, Graphics.TOP | Graphics.LEFT);

			g.drawImage(scoreImage, 202, 31, Graphics.HCENTER
					| Graphics.TOP);
			int slen3 = 0;
			int sval2 = score;

			do {
				// Widths match drawNumber with wid 23, where a 1 is 11 px. Score 105 measures 23 +
				// 23 + 11 = 57, so it starts at 100 + 73 = 173 and ends at 230.
				slen3 += (sval2 % 10) == 1 ? 11 : 23;
				sval2 /= 10;
			} while (sval2 != 0);
			int left = 100 + (203 - slen3) / 2;
			drawNumber(numberImages[1], score, g, left + slen3, 83, 23);

			// The selected entry uses font image 1 and the other uses image 0.
			BitmapFont.drawText("PLAY   AGAIN",
					canvas.menu.menuFontImages[menuSelection == 0 ? 1 : 0], g,
					202, 130, Graphics.HCENTER);

			BitmapFont.drawText("MENU",
					canvas.menu.menuFontImages[menuSelection == 1 ? 1 : 0], g,
					202, 165, Graphics.HCENTER);

		} else {
			g.drawImage(menuImages[pressed ? 0 : 1],
							logicalWidth - 10, logicalHeight - 5, Graphics.RIGHT
									| Graphics.BOTTOM);
		}
	}

	// Blends each RGB component linearly from 'from' to 'to' by step/steps.
	private static int interpolateColor(int from, int to, int step, int steps) {
		// Example: from red 4 to red 201 at step 25 of 50 gives (25*201 + 4*25)/50 = 102. Step 0
		// returns from, and step equal to steps returns to; steps must not be zero.
		int red = (step * ((to >> 16) & 0xff) + ((from >> 16) & 0xff)
				* (steps - step)) / steps;
		int green = (step * ((to >> 8) & 0xff) + ((from >> 8) & 0xff)
				* (steps - step)) / steps;
		int blue = (step * (to & 0xff) + (from & 0xff) * (steps - step))
				/ steps;
		return red << 16 | green << 8 | blue;
	}

	/**
	 * Clears pause and restarts the time base, so elapsedSeconds counts again from startSeconds.
	 */
	public final void resume() {
		paused = false;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Raw negative key codes are handled alongside Canvas constants. Up and down only toggle the
	 * choice on the end screen, and fire acts on it. -7 opens the menu during play. Left and right
	 * set moveDirection, which is not cleared here, so run keeps pushing the boat every frame.
	 */
	protected final void handleKey(int key) {
		switch (key) {

		case -1:
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			if (ended) {
				menuSelection = 1 - menuSelection;
			}
			break;
		case -2:
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if (ended) {
				menuSelection = 1 - menuSelection;
			}
			break;
		case -5:
		case Canvas.KEY_NUM5:
			if (ended) {

				if (menuSelection == 1) {
					midlet.endGame(score);
				} else if (menuSelection == 0) {

					reset();
				}
			}
			canvas.repaint();
			break;
		case -7:
			if (!ended)
				midlet.showMenu(true);

			break;
		case -6:
			break;
		case -3:
		case Canvas.KEY_NUM4:
			moveDirection = -3;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			moveDirection = -4;
			break;

		}
	}

	/**
	 * The loop runs while the thread field still refers to this thread. When not paused, each pass
	 * moves the boat, animates, resolves catches and drops, handles bonuses, spawning and
	 * unloading, then checks for game over or level up and sleeps to fill 30 ms.
	 */
	public final void run() {
		Thread t = Thread.currentThread();
		startTime = System.currentTimeMillis();

		while (thread == t) {

			if (levelUp) {
				celebrateTimer++;
			}
			frameStart = System.currentTimeMillis();

			if (!paused) {
				tick++;
				 // Each frame the boat moves by 1 + velocity/5 and loses the same amount. Velocity
				 // 20 moves 5, 4, 3, 2, 2, 1, 1, 1, 1 px and then stops; negative values mirror
				 // this.
				 if (velocity > 0) 
				{
					playerX += 1 + velocity / 5;
					velocity -= 1 + velocity / 5;
					// The right limit for boat type 1 is 320 - 48 - 20 = 252; the left limit is
					// 25.
					if (playerX > logicalWidth - boatWidths[boatType]
							- boatOffsets[boatType]) {
						playerX = logicalWidth - boatWidths[boatType]
								- boatOffsets[boatType];
						velocity = 0;
					}
				} else if (velocity < 0) {
					playerX += -1 + velocity / 5;
					velocity -= -1 + velocity / 5;
					if (playerX < 25) {
						playerX = 25;
						velocity = 0;
					}
				}
				// Pushing against the current motion first zeroes the velocity, then adds 5 +
				// velocity/3. From rest the velocity becomes 5; the next frame decays it to 3 and
				// then raises it to 9.
				if (moveDirection == -4) {

					if (velocity < 0)
						velocity = 0;
					velocity +=  5+ velocity / 3;
				} else if (moveDirection == -3) {
					if (velocity > 0)
						velocity = 0;
					velocity -=  5- velocity / 3;
				}

				
				elapsedSeconds = startSeconds
						+ (int) (System.currentTimeMillis() - startTime) / 1000;
				// The water ripple changes frame every third tick.
				if (tick % 3 == 0) {
					rippleFrame = (rippleFrame + 1) % rippleCount;
				}

				// Walkers move left 3 or 4 px per frame, depending on clock parity, and are freed
				// once past x -50.
				for (int i = 0; i < walkers.length; i++) {
					if (walkers[i].active) {
						walkers[i].count = (walkers[i].count + 1)
								% walkFrames;
						walkers[i].posX -= (3 + System.currentTimeMillis()
								% 2);
						if (walkers[i].posX < -50) {
							walkers[i].active = false;
						}
					}
				}

				for (int i = 0; i < parachutists.length; i++) {
					if (parachutists[i].alive) {
						// A box is caught only inside a box shifted 10 px further left and 10 px
						// narrower than a parachutist's catch box, and only while the boat has
						// room. A catch calls wake(9, tick) instead of advance.
						if (parachutists[i].stage == 4) {
							if (stackCount < stackCap
									&& parachutists[i].hitTest(
											playerX + boatOffsets[boatType]
													- 10 - 10, laneY, boatWidths[boatType]-10, 20)) {
								playSound(0);
								parachutists[i].wake(9, tick);
							} else {
								parachutists[i].advance(tick);
							}
						} else if (parachutists[i].targetable
								&& parachutists[i].stage != 4
								&& parachutists[i].posY > laneY + 10) {
							parachutists[i].targetable = false;
							lives--;
							vibrate();
							playSound(1);
						} else if (stackCount < stackCap
								&& parachutists[i]
										.hitTest(playerX
												+ boatOffsets[boatType] - 10,
												laneY, boatWidths[boatType], 20)) {
							playSound(0);
							parachutists[i].wake(9, tick);
						} else {
							parachutists[i].advance(tick);
						}
					}
				}

				spawnCounter++;

				// Symbol 0 falls 3 px per frame and symbol 1 falls 5. It is tested once, on the
				// frame it passes laneY, against the boat box widened by 20, and is removed
				// whether caught or not.
				if (bonusType != -1) {
					bonusY += 3 + (bonusType << 1);
					if (bonusY > laneY) {
						if (hitTest(bonusX, bonusY,
											playerX+boatOffsets[boatType]-10,laneY,
											boatWidths[boatType] + 20				,20)) {
							vibrate();
							stackCap = (byte) (bonusType == 1 ? 1 : 5);
							boatType = (byte) (bonusType == 1 ? 0 : 2);
							// Cargo over the new capacity is dropped at one life each. Three items
							// with symbol 1 leave one and cost 2 lives.
							if (stackCount > stackCap) {
								lives -= (stackCount - stackCap);
								stackCount = stackCap;
							}
						}
						bonusType = -1;
					}
				} else if (spawnCounter == nextSpawn) {
					spawnCounter = 0;
					bonusType = (byte) (Math.abs(random.nextInt()) % 2);
					nextSpawn = 700 + Math.abs(random.nextInt()) % 250;
					bonusX = 100 + (Math.abs(random.nextInt()) % 10) * 20;
					bonusY = 0;
				}

				// tick is masked to 0..1023 at the end of the frame, so the gap across a wrap can
				// exceed spawnPeriod. Each spawn uses one free slot at a random x of 100 to 280 in
				// 20-pixel steps. If all 15 slots are busy nothing spawns, but patternIndex still
				// advances.
				if (tick % spawnPeriod == 0) {
					int spawned = 0;
					int bx = 100 + (Math.abs(random.nextInt()) % 10) * 20;
					byte type;

					type = pattern[level % 10][patternIndex];
					patternIndex = (patternIndex + 1)
							% (pattern[level % 10].length);
					for (int i = 0; i < parachutists.length; i++) {
						if (!parachutists[i].alive) {
							parachutists[i].frame = 0;
							parachutists[i].alive = true;
							parachutists[i].posX = bx;
							parachutists[i].posY = -10;
							parachutists[i].waiting = false;
							parachutists[i].targetable = true;
							parachutists[i].stage = type;

							// Speed is 5 for stages 2 and above and 3 for the others. From level 3
							// on, it adds 0 or 1 from clock parity.
							if (level < 3) {
								parachutists[i].speed = (byte) (type > 1 ? 5
										: 3);
							} else {
								parachutists[i].speed = (byte) ((type > 1 ? 5
										: 3) + System.currentTimeMillis() % 2);
							}
							spawned++;
						}
						if (spawned == 1) {
							break;
						}

					}
				}

				// Reaching x 25 always restores the normal boat. With cargo, each passenger
				// becomes a walker starting 10 px apart from x 40 and scores 30 for kind 0 or 60
				// for kind 1, while boxes are skipped. Cargo [0, 2, 1] gives walkers at 40 and 60
				// and 90 points.
				if (!unloading) {
					if (playerX <= 25 && stackCount > 0) {
						stackCap = 3;
						boatType = 1;
						pieceCount = stackCount;
						unloading = true;
						int unloadCount = stackCount;
						stackCount = 0;
						int unloaded = 0;
						for (int i = 0; i < walkers.length; i++) {
							if (!walkers[i].active
									&& (stackTypes[unloaded] < 2)) {
								walkers[i].count = 0;
								walkers[i].active = true;
								walkers[i].posX = 40 + unloaded * 10;
								walkers[i].posY = laneY + 5;
								walkers[i].mode = stackTypes[unloaded];
								score += stackTypes[unloaded] == 0 ? 30 : 60;
								unloaded++;
								rescuedCount++;
								// Every fifth rescue shortens spawnPeriod by one frame until the
								// next setupLevel call.
								if (rescuedCount % 5 == 0) {
									spawnPeriod--;
								}
							} else if (stackTypes[unloaded] == 2) {
								unloaded++;
							}
							// unloadCount is at least 1 here, so the loop ends once every stacked item
							// is handled or the walker slots run out.
							if (unloaded == unloadCount) {
								break;
							}
						}
					} else if (playerX <= 25) {
						stackCap = 3;
						boatType = 1;
					}
				} else {
					// pieceCount holds off the next unload for as many frames as items were
					// unloaded.
					pieceCount--;
					if (pieceCount <= 0) {
						pieceCount = 0;
						unloading = false;
					}
				}
				tick = tick & 1023;
			}
			// Game over pauses play. The end menu accepts input only after bannerTimer passes 30
			// frames.
			if (lives <= 0) {
				gameOver = true;
				this.paused = true;
				bannerTimer++;
				if (bannerTimer > 30) {
					ended = true;
				}
			} else if (levelCleared) {
				bannerTimer++;
				if (bannerTimer > 50) {
					levelCleared = false;
				}
			} else if (rescuedCount > levelTarget) {
				this.celebrateTimer = 0;
				levelUp = true;
				rescuedCount = 0;
				level++;
				setupLevel();
				levelCleared = true;
				bannerTimer = 0;
			}

			canvas.repaint();
			frameTime = System.currentTimeMillis() - frameStart;
			// Frames that finish early sleep, holding each frame to at least 30 ms.
			if (frameTime < 30) {
				try {
					Thread.sleep(30 - frameTime);
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Appends the given sprite's kind to the cargo when both the five-slot array and stackCap
	 * allow it. Stages 0 and 2 map to 0, stages 1 and 3 map to 1, and any other stage maps to 2
	 * (box).
	 */
	public final void onEvent(Sprite sprite) {
		{
			if (stackCount < 5) {
				if (stackCount < stackCap) {
					if (sprite.stage == 0 || sprite.stage == 2) {
						stackTypes[stackCount] = 0;
					} else if (sprite.stage == 1 || sprite.stage == 3) {
						stackTypes[stackCount] = 1;
					} else {
						stackTypes[stackCount] = 2;
					}
					stackCount++;
				}
			}
		}

	}

	/**
	 * Draws val right to left ending at x. Each digit d is the cell at d*wid in img, shown through
	 * a one-cell clip. For val 42, wid 9 and x 100: '2' is clipped at 91 with the strip at 73, and
	 * '4' at 82 with the strip at 46. With wid 23, a 1 takes 11 px.
	 */
	private void drawNumber(Image img, int val, Graphics g, int x, int y,
			int wid) {
		int rem;
		int bx = x;
		do {
			rem = val % 10;
			if (wid == 23 && rem == 1) {
				bx = bx - 11;
			} else {
				bx = bx - wid;

			}
			g.setClip(bx, 0, wid, logicalHeight);

			g.drawImage(img, bx - rem * wid, y, Graphics.LEFT | Graphics.TOP);
			val /= 10;
		} while (val != 0);

		g.setClip(0, 0, deviceWidth, deviceHeight);
	}

	/**
	 * On the end screen, one of two 60-pixel-tall bands selects Play again (0) or Menu (1) and
	 * acts at once. During play, a release in the bottom-right 130x40 corner acts like key -7.
	 */
	protected final void pointerReleased(int x, int y) {
		dragging = false;
		pressed = false;
		if (ended) {
			for (int i = 0; i < 2; i++) {
				if (hitTest(x, y, 255, 230 + i * 60, 275, 60)) {
					menuSelection = i;

					if (menuSelection == 1) {
						midlet.endGame(score);
					} else if (menuSelection == 0) {
						this.reset();
					}

					break;
				}

			}

		} else {
			if (hitTest(x, y, logicalWidth - 130, logicalHeight - 40, 130, 40)) {
				handleKey(-7);
			}
		}
	}

	/**
	 * On the end screen a drag only moves the highlight. During play, while dragging is set, the
	 * boat follows x - 95 within 70 to 500.
	 */
	protected final void dragTo(int x, int y) {

		if (ended) {
			for (int i = 0; i < 2; i++) {
				if (hitTest(x, y, 255, 230 + i * 60, 275, 60)) {
					menuSelection = i;
				}
			}
		} else {

			if (dragging) {
				playerX = x - 95;

				if (playerX < 70) {
					playerX = 70;
				} else if (playerX > 500) {
					playerX = 500;
				}
			}
		}

	}

	/**
	 * Edges are excluded: for a box at x 10 with width 20, only x 11 to 29 hit.
	 */
	public static boolean hitTest(int x, int y, int bx, int by, int bwid,
			int bht) {

		if (bx < x && (bx + bwid) > x && by < y && (by + bht) > y) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The target is 15 + 5 per level. The period comes from the table plus 15, so level 0 spawns
	 * every 80 frames and level 9 and above every 39. At 30 ms per frame, 80 ticks is about 2.4 s.
	 */
	private void setupLevel() {
		levelTarget = 15 + level * 5;
		switch (level) {

		case 0:
			spawnPeriod = 65;
			break;
		case 1:
			spawnPeriod = 60;
			break;
		case 2:
			spawnPeriod = 55;
			break;
		case 3:
			spawnPeriod = 50;
			break;
		case 4:
			spawnPeriod = 45;
			break;
		case 5:
			spawnPeriod = 40;
			break;
		case 6:
			spawnPeriod = 35;
			break;
		case 7:
			spawnPeriod = 32;
			break;
		case 8:
			spawnPeriod = 28;
			break;
		default:
			spawnPeriod = 24;
			break;

		}
		spawnPeriod += 15;
	}
}
