import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends SaveScreen {
	private boolean jumpLatched;
	private byte phase;
	private boolean flashing;
	private boolean changed;
	private boolean dying;
	private int tickCount;
	private int currentAnim;
	private boolean dirty;
	private int mapHeight;
	private byte directionG;
	private byte directionH;
	private int exitRow;
	private int mapWidth;
	private int altFrame;
	private int altDirection;
	private boolean alarmOn;
	private boolean onSpecialGround;
	private boolean cameraLocked2;
	private int altTimer;
	private int targetX;
	private int targetY;
	private boolean loaded;
	private byte[] blocked;
	private int clampX;
	private int clampY;
	private int bonus;
	private int stageIndex;
	public static int gameMode;
	private boolean finished;
	private int deathCount;
	private int textScroll;
	private int delay;
	private String[] lines;
	private char alignment;
	private int menuIndex;
	private short[] bgFrameData;
	private boolean busy;
	private boolean busyConsumed;
	private Font font;
	private boolean drawn;
	private boolean fullScreen;
	private int mode;
	private int dropTimer;
	String overlayImage;
	private boolean active2 = false;
	private int endIndex;
	private boolean flashing2;
	private int[][] pathCosts;
	private int startIndex;
	private int[][] cellTable;
	private boolean cameraLocked;
	private int animFrame2;
	private int markerSize;
	private int cameraX2;
	private int cameraY2;
	private boolean[] buttonsHeld;
	private boolean extraFlag;
	private boolean facingRight;
	private boolean blockedLeft;
	private boolean blockedDown;
	private boolean blockedUp;
	private boolean blockedRight;
	private boolean hasKey;
	private boolean blocked2;
	private boolean goalReached;
	private boolean[] savedFlagsB;
	private int savedMode;
	private int savedPlayerX;
	private int savedPlayerY;
	private int menuPos = 0;
	private byte savedDirG;
	private byte savedDirH;
	private String firstLine;
	private String infoText;
	private byte[] recordBytes;
	private boolean hasSave;
	private int introTimer;
	private boolean transitionDone;
	private int frameCounter;
	private TileMap renderer;
	private int cameraX;
	private int cameraY;
	private boolean introDone;
	private int nextMode;
	private boolean musicOn;
	private boolean ended;
	private int ammo;
	private int maxAmmo;
	private boolean[] flagsA;
	private boolean[] bonusUnlocked;
	private byte[] keyMap;
	private boolean[] flagsC;
	private int hudX;
	private int moveDirection;
	private int animFrame4;
	private int animOffset;
	private int subState;
	private int playerX;
	private int playerY;
	private TileMap camera;
	private boolean[] blocked3;
	private boolean newGameStarted;
	private int battleResult;
	private TileMap activeCamera;
	private int tilesetId;
	private Image tileset;
	private long startTime;
	private int entityCount;
	private int exitTimer;
	private boolean key2Pressed;
	private boolean exitRequested;
	private int animIndex;
	private int internalTime;
	private static int[] doubleBuffer = { 0, 1, 0, 1 };

	/**
	 * This copies the saved position into the live fields and the live flag arrays into snapshot
	 * arrays. Those arrays are allocated once, on first use, and sized from the arrays at that
	 * time.
	 */
	private void backupState() {
		currentAnim = savedMode;
		directionG = savedDirG;
		directionH = savedDirH;
		playerX = savedPlayerX;
		playerY = savedPlayerY;

		if (buttonsHeld == null) {
			buttonsHeld = new boolean[flagsA.length];
		}
		for (int i = 0; i < buttonsHeld.length; i++) {
			buttonsHeld[i] = flagsA[i];
		}

		if (blocked3 == null) {
			blocked3 = new boolean[flagsC.length];
		}
		// Only the first entityCount entries of flagsC are copied.
		for (int i = 0; i < entityCount; i++) {
			blocked3[i] = flagsC[i];
		}

		if (recordBytes == null) {
			recordBytes = new byte[keyMap.length];
		}
		for (int i = 0; i < recordBytes.length; i++) {
			recordBytes[i] = keyMap[i];
		}

		if (savedFlagsB == null) {
			savedFlagsB = new boolean[bonusUnlocked.length];
		}
		for (int i = 0; i < savedFlagsB.length; i++) {
			savedFlagsB[i] = bonusUnlocked[i];
		}

		// cameraLocked2, targetX, targetY and alarmOn also hold ended, ammo, maxAmmo and musicOn,
		// so any other write to them changes what restoreState puts back.
		cameraLocked2 = ended;
		targetX = ammo;
		targetY = maxAmmo;
		alarmOn = musicOn;
	}

	public void start() {
		super.start();
		resetFlags();

	}

	/**
	 * backupState must have run first, because the snapshot arrays are read here without a null
	 * check.
	 */
	private void restoreState() {
		savedMode = currentAnim;
		savedDirG = directionG;
		savedDirH = directionH;
		savedPlayerX = playerX;
		savedPlayerY = playerY;

		for (int i = 0; i < buttonsHeld.length; i++) {
			flagsA[i] = buttonsHeld[i];
		}
		for (int i = 0; i < entityCount; i++) {
			flagsC[i] = blocked3[i];
		}

		// keyMap and bonusUnlocked are replaced with new arrays, so any references taken earlier
		// keep the old contents.
		keyMap = new byte[recordBytes.length];
		for (int i = 0; i < recordBytes.length; i++) {
			keyMap[i] = recordBytes[i];
		}

		bonusUnlocked = new boolean[savedFlagsB.length];
		for (int i = 0; i < savedFlagsB.length; i++) {
			bonusUnlocked[i] = savedFlagsB[i];
		}

		ended = cameraLocked2;
		ammo = targetX;
		maxAmmo = targetY;
		musicOn = alarmOn;
	}

	private void saveGame() {
		boolean error4 = false;
		try {
			// Open record store "gamedata"
			RecordStore rs = RecordStore.openRecordStore("gamedata", true);
			// Each int keeps only its low 28 bits, as four 7-bit groups with the low group first,
			// so every byte stays in 0..127 and reads back without sign extension. For example,
			// 300 is stored as 44, 2, 0, 0. Negative values and values of 2^28 or more do not come
			// back unchanged.
			byte[] arrayOfBytes;

			// Ints are stored as four 7-bit groups
			arrayOfBytes = new byte[] { (byte) gameMode, (byte) stageIndex,
					(byte) savedMode, savedDirG, savedDirH,
					(byte) (savedPlayerX & 127), (byte) (savedPlayerX >> 7 & 127),
					(byte) (savedPlayerX >> 14 & 127),
					(byte) (savedPlayerX >> 21 & 127), (byte) (savedPlayerY & 127),
					(byte) (savedPlayerY >> 7 & 127), (byte) (savedPlayerY >> 14 & 127),
					(byte) (savedPlayerY >> 21 & 127), (byte) (ammo & 127),
					(byte) (ammo >> 7 & 127), (byte) (ammo >> 14 & 127),
					(byte) (ammo >> 21 & 127), (byte) (maxAmmo & 127),
					(byte) (maxAmmo >> 7 & 127), (byte) (maxAmmo >> 14 & 127),
					(byte) (maxAmmo >> 21 & 127), (byte) (ended ? 1 : 0),
					(byte) deathCount, (byte) (dropTimer & 127),
					(byte) (dropTimer >> 7 & 127),
					(byte) (dropTimer >> 14 & 127),
					(byte) (dropTimer >> 21 & 127), (byte) super.bestProgress,
					(byte) (super.frames & 127), (byte) (super.frames >> 7 & 127),
					(byte) (super.frames >> 14 & 127), (byte) (super.frames >> 21 & 127),
					(byte) (musicOn ? 1 : 0), (byte) (bonus & 127),
					(byte) (bonus >> 7 & 127), (byte) (bonus >> 14 & 127),
					(byte) (bonus >> 21 & 127), phase };

			byte[] record2 = new byte[flagsA.length];
			for (int i = 0; i < record2.length; i++) {
				record2[i] = (byte) (flagsA[i] ? 1 : 0);
			}

			byte[] record3 = new byte[flagsC.length];
			for (int i = 0; i < record3.length; i++) {
				record3[i] = (byte) (flagsC[i] ? 1 : 0);
			}

			byte[] record4 = keyMap;

			byte[] record5 = new byte[bonusUnlocked.length];
			for (int i = 0; i < record5.length; i++) {
				record5[i] = (byte) (bonusUnlocked[i] ? 1 : 0);
			}

			// On a new store addRecord hands out ids 1 to 5 in this order. The setRecord calls
			// below and the load in initialize both depend on these five ids.
			if (rs.getNumRecords() == 0 || error4) {
				rs.addRecord(arrayOfBytes, 0, arrayOfBytes.length);
				rs.addRecord(record2, 0, record2.length);
				rs.addRecord(record3, 0, record3.length);
				rs.addRecord(record4, 0, record4.length);
				rs.addRecord(record5, 0, record5.length);
			} else {
				rs.setRecord(1, arrayOfBytes, 0, arrayOfBytes.length);
				rs.setRecord(2, record2, 0, record2.length);
				rs.setRecord(3, record3, 0, record3.length);
				rs.setRecord(4, record4, 0, record4.length);
				rs.setRecord(5, record5, 0, record5.length);

			}
			// Close the record store
			rs.closeRecordStore();
		} catch (RecordStoreException e) {

		}

	}

	private void setPendingEvent(int eventX, int eventY) {
		// -2 means no event is pending. Only the first event after that resets the marker and
		// signals; later events just move the target.
		if (this.cameraX2 == -2) {
			animFrame2 = 0;
			markerSize = 28;
			AppInitializer.signal(1);
		}
		this.cameraX2 = eventX;
		this.cameraY2 = eventY;
	}

	public void centerCamera(int px, int py, int viewW, int viewH) {
		cameraX = px - viewW / 2;
		cameraY = py - viewH / 2;

		int max0 = 0;
		// Tiles are 11 px. A 20-tile map with a 176 px view gives maxX = 220 - 176 = 44. A map
		// smaller than the view clamps the limit to 0, which pins the camera at the origin.
		int maxX = renderer.getMapWidth() * 11 - viewW;

		int max1 = 0;
		// The vertical limit is taken from getViewTilesX.
		int maxY = renderer.getViewTilesX() * 11 - viewH;
		if (maxY < 0) maxY = 0;
		if (maxX < 0) maxX = 0;
		if (cameraX < max0) cameraX = max0;
		if (cameraX > maxX) cameraX = maxX;

		if (cameraY < max1) cameraY = max1;
		if (cameraY > maxY) cameraY = maxY;

	}

	public void initialize(Object arg) throws Exception {
		super.initialize(arg);
		RecordStore loadStore;
		renderer = new TileMap();
		this.renderer.setBoundedX(true);
		this.renderer.setBoundedY(true);
		this.activeCamera = this.renderer;
		this.camera = this.renderer;
		this.loaded = false;
		try {
			loadStore = RecordStore.openRecordStore("gamedata", false);
			// With any other record count no save is loaded. A missing store throws from
			// openRecordStore, which also leaves loaded false.
			if (loadStore.getNumRecords() == 5) {
				byte[] record = loadStore.getRecord(1);
				loadLevel2(record[0]);
				byte savedStage = record[1];
				// A stage byte of -1 loads gameMode + 1 and enters the death state instead of
				// restoring a saved position.
				if (savedStage == -1) {
					this.introDone = true;
					loadLevel2(gameMode + 1);
					enterDeathState();
					this.loaded = true;
				} else {
					this.savedMode = record[2];
					this.savedDirG = record[3];
					this.savedDirH = record[4];
					// This reverses the 7-bit packing from saveGame: bytes 5 to 8 hold X and bytes
					// 9 to 12 hold Y, each with the low group first.
					this.savedPlayerX = record[5]
							+ (record[6] << 7) + (record[7] << 14)
							+ (record[8] << 21);
					this.savedPlayerY = record[9] + (record[10] << 7)
							+ (record[11] << 14)
							+ (record[12] << 21);
					changeState(savedStage, 1);
					this.loaded = true;
					this.hasSave = true;
				}
			}
			loadStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.active2 = false;
		this.menuPos = 0;
	}

	private void layoutText(int stringIndex) {
		// Splits the text into lines no wider than maxTextWidth.
		String currentStr = GameMIDlet.getSecondaryString(stringIndex);
		// The first two characters are control codes; the text follows them.
		this.menuIndex = currentStr.charAt(0);
		// '\001' is the char value 1, so this reads the second control character.
		this.alignment = currentStr.charAt('\001');
		int maxTextWidth = 140;
		this.delay = 0;
		int wordWidth = 0;
		String words = "";
		int startPos = 2, lastPos = currentStr.length();

		while (startPos < lastPos) {
			// The next word runs up to and including the following space.
			int wordEndPos = currentStr.indexOf(' ', startPos) + 1;
			int wordBreakPos = currentStr.indexOf('\n', startPos);

			// A line break inside the word ends the word there.
			if (wordBreakPos != -1 && wordBreakPos + 2 < wordEndPos) {
				// A line break ends the word early only if it lies more than two characters before
				// the word's end. In "ab\ncd " the word becomes "ab\n", but in "ab\n " the break
				// stays in the word and is handled below as a forced return.
				wordEndPos = wordBreakPos + 1;
			}
			// No space left: the rest of the string is one word.
			if (wordEndPos == 0) {
				wordEndPos = lastPos;
			}

			// The word without its trailing space.
			int nonSpacePos = wordEndPos;
			if (currentStr.charAt(nonSpacePos - 1) == ' ') {
				--nonSpacePos;
			}
			boolean forceCarriageReturn = false;

			if (currentStr.charAt(nonSpacePos - 1) == '\n') {
				forceCarriageReturn = true;
			}
			String testStr = currentStr.substring(startPos, wordEndPos);
			String fitStr = currentStr.substring(startPos, nonSpacePos);
			startPos = wordEndPos;

			// A word wider than a whole line is cut to fit; the rest is laid
			// out on the next pass.
			if (this.font.stringWidth(testStr) > maxTextWidth) {
				if (wordWidth > 0) {
					this.lines[this.delay++] = words;
					words = "";
					wordWidth = 0;
				}

				int chopLen = testStr.length();
				while(true) {
					if (chopLen > 0 && this.font.substringWidth(testStr, 0, chopLen) > maxTextWidth) {
						--chopLen;
					} else {
						break;
					}
				}
				// This moves startPos back over the cut-off part so that it becomes the next word.
				// Every single character must fit in 140 px; if none fits, chopLen reaches 0,
				// nothing is consumed and the loop never advances.
				startPos -= testStr.length() - chopLen;

				testStr = testStr.substring(0, chopLen);
				fitStr = testStr.substring(0, chopLen);
			}
			int wordPixLen = this.font.stringWidth(testStr);

			// Wrap when the word does not fit on the current line.
			if (wordWidth + this.font.stringWidth(fitStr) > maxTextWidth) {

				if (words.endsWith(" ")) {
					words = words.substring(0, words.length() - 1);
				}
				// lines has a fixed size, and delay, the count of lines written, must never exceed
				// it.
				this.lines[this.delay++] = words;
				words = "";
				wordWidth = 0;
			}
			words = new StringBuffer().append(words).append(testStr)
					.toString();

			wordWidth += wordPixLen;
			// A word ending in a line break ends the line.
			if (forceCarriageReturn) {
				if (words.endsWith("\n")) {
					words = words.substring(0, words.length() - 1);
				}
				this.lines[this.delay++] = words;
				words = "";
				wordWidth = 0;
			}
		}
		// Add any partial line.
		this.lines[this.delay++] = words;
		// A final line is always stored, even when empty, so text ending in a forced break gets an
		// empty last line.
		this.textScroll = 0;

		// Mode 4 shows the laid-out text; update drives it through updateTurn.
		mode = 4;

	}

	public void newGame() {
		this.active2 = false;
		this.menuPos = 0;
		this.loaded = true;
		loadLevel2(0);
		enterDeathState();
		this.newGameStarted = true;
		super.newGame();
		super.bestProgress = 0;
		super.frames = 0;
		resetFlags();

	}

	private void checkAreaHit(int row, int col, int halfWidth, int halfHeight) {
		checkRectHit(row, col, halfWidth, halfHeight, 2, 2);
	}

	private void checkRectHit(int row, int col, int halfWidth,
			int halfHeight, int paddingX, int paddingY) {
		// Positions are kept in 1/16 px; >>4 gives pixels, and the fixed offsets 7 and 5 are added
		// to get the point tested.
		int playerCenterX = (this.playerX >> 4) + 7;
		int playerCenterY = (this.playerY >> 4) + 5;
		int objectW = (halfWidth - paddingX) * 11;
		int objectH = (halfHeight - paddingY) * 11;
		// With padding 2 the tested box is 5 tiles, or 55 px, in each direction.
		int objectSize = (paddingX * 2 + 1) * 11;
		int objectHeight2 = (paddingY * 2 + 1) * 11;

		if (isInsideRect(playerCenterX, playerCenterY, objectW, objectH,
				objectSize, objectHeight2)
				&& mode == 1) {
			// This only fires in mode 1. The event point is the centre of the tile, at row * 11 +
			// 5.
			setPendingEvent(row * 11 + 5, col * 11 + 5);
		}
	}

	private boolean consumeStopRequest() {
		if (key2Pressed) {
			exitRequested = true;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void update(int sizeX, int sizeY) {
		try {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie3) {
			}

			if (this.startTime == 0L) {
				this.startTime = System.currentTimeMillis();
				this.hudX = 0;
			}
			// Milliseconds since the clock started, offset by one second.
			int hudXDelta = (int) (System.currentTimeMillis() - this.startTime);

			hudXDelta += 1000;

			// Time passed since the previous call.
			int hudXInterval = hudXDelta - hudX;

			hudX = hudXDelta;

			internalTime += hudXInterval;

			// One 40 ms step per pass while time is owed.
			while (internalTime >= 0) {
				changed = false;

				switch (mode) {
				case 0:
				case 7:
				case 8:
					frameCounter++;
					if (frameCounter > 1) {
						if (exitRow >= 0) {
							this.tileset = null;
							if (this.gameMode == 2) {
								this.tileset = Image
										.createImage("/outdoors.png");
								this.tilesetId = 2;

								this.bgFrameData[0] = 88;
								this.bgFrameData[1] = 0;
								this.bgFrameData[2] = 22;
								this.bgFrameData[3] = 30;
							} else {
								this.tileset = Image
										.createImage("/indoors.png");
								this.tilesetId = 1;

								this.bgFrameData[0] = 22;
								this.bgFrameData[1] = 55;
								this.bgFrameData[2] = 22;
								this.bgFrameData[3] = 30;
							}
							if (this.transitionDone) {
								loadLevel(exitRow);
								loadAssets();

							} else {

								break;
							}
						}
						mode = nextMode;

					}
					// Setting 40 leaves 0 after this step's deduction, so the loop runs another
					// step at once. When transitionDone is false, the break above skips both this
					// and the mode change, and time is used up normally.
					internalTime = 0x28;
					break;
				case 1:
					// Only play modes 1, 5 and 6 count dropTimer and frames, and saveGame stores
					// both values.
					updateAfterMove(hudXDelta);
					this.dropTimer++;
					super.frames++;

					break;
				case 2:
					updateSlide(hudXDelta);
					break;

				case 3:
					this.tickCount++;

					if (this.tickCount >= 15) {
						this.finished = true;
						this.battleResult = -1;

						((BaseScreen) this).active = true;
						this.jumpLatched = true;
						AppSettings settingsRef = super.settings;
						AppSettings.musicState = -1;
						layoutText(10);
					}
					
					break;

				case 4:
					updateTurn(hudXDelta);
					
					break;
				case 5:
					updateDrag(hudXDelta);
					this.dropTimer++;
					super.frames++;
					break;
				case 6:
					updateCamera(hudXDelta);
					this.dropTimer++;
					super.frames++;

					break;
				case 9:

					this.introTimer++;
					// The timeout grows with text length: 10 and 20 characters give 30 * 2 + 60 =
					// 120 steps, or 4.8 s.
					int timeout2 = (this.firstLine.length() + this.infoText
							.length()) * 2 + 60;

					if (consumeAction()) {
						this.introTimer = timeout2;
						// This drops below zero after the deduction, so the loop ends for this
						// call right after the skip.
						internalTime = -1;
					} else if (this.introTimer >= timeout2) {
						this.introDone = true;
						restartLevel();

					}
					break;
				case 11:
					this.exitTimer++;

					if (this.exitTimer >= 30) {

						mode = 1;
					}

					break;
				case 12:
					((BaseScreen) this).active = true;
					// exitTimer must be above 0 on entering mode 12. Starting at 0, it goes
					// negative and never meets the exit test.
					this.exitTimer--;
					if (this.exitTimer == 0) {
						this.overlayImage = null;
						this.jumpLatched = true;
						AppSettings settingsRef = super.settings;
						AppSettings.musicState = -1;

						((BaseScreen) this).active = false;
						mode = 13;
					}
					break;
				case 13:

					if (consumeAction()) {

						if (this.gameMode == 1 || this.gameMode == 3) {
							if (this.phase >= 1
									&& (this.phase != 1 || this.gameMode != 3)) {
								introDone = true;
								loadLevel2(gameMode + 1);
								enterDeathState();

							} else {
								if (this.gameMode == 1) {
									this.phase = 1;
								} else if (this.gameMode == 3) {
									this.phase = 2;
								}
								introDone = true;
								loadLevel2(gameMode + 1);
								enterDeathState();

							}
						} else {
							if (this.fullScreen) {
								this.active2 = true;
								this.loaded = false;
								this.gameMode = 0;
								super.bestProgress = 0;
								super.frames = 0;

							} else {
								if (this.gameMode == 5) {
									// Final stage finished.
									this.dropTimer = super.frames;
									
									this.overlayImage = null;

									this.deathCount = super.bestProgress;
									this.fullScreen = true;
									deleteSave();
									AppInitializer.signal(4);
									this.battleResult = -1;
									layoutText(31);
								} else {
									introDone = true;
									loadLevel2(gameMode + 1);
									enterDeathState();
								}

							}
						}
					}

					break;
				case 14:
					if (consumeAction()) {
						AppSettings settingsRef = super.settings;
						if (AppSettings.musicState == 0) {
							changeState(-1, 1);
						} else if (this.jumpLatched) {
							AppSettings settingsRef2 = super.settings;
							AppSettings.musicRequest = 1;
							super.settings.run();

							super.settings.run();
						} else {
							mode = 1;
						}
					}
					break;
				}
				internalTime -= 40;
				if (this.dying) {
					this.flashing = false;
				}
				consumeAction();
				// A key2 press sets exitRequested through consumeStopRequest and is cleared on the
				// following step, so it stays visible for one step.
				if (exitRequested) {
					key2Pressed = false;
				}
				consumeStopRequest();
				if (busyConsumed) {
					busy = false;
				}

				checkGameOver();
				this.drawn = true;
			}
		} catch (Exception exc) {
		}

	}

	private void updateTileFlags() {
		this.cameraLocked = false;
		this.flashing2 = false;
		this.onSpecialGround = false;

		// cameraLocked can only become true while dirty is set.
		if (this.dirty) {
			for (int i7 = startIndex; i7 < endIndex; i7++) {
				// The low 5 bits of column 2 give the cell type, and types 11 to 14 set the flags
				// below.
				int srchNdx = this.cellTable[i7][2] & 31;

				if ((srchNdx == 11) || (srchNdx == 13) || (srchNdx == 14)
						|| (srchNdx == 12)) {

					this.cameraLocked = true;
				}
			}
		}
		for (int i7 = startIndex; i7 < endIndex; i7++) {
			int srchNdx = this.cellTable[i7][2] & 31;

			if ((srchNdx == 11) || (srchNdx == 13) || (srchNdx == 14)
					|| (srchNdx == 12)) {
				this.flashing2 = true;
			}
		}

		for (int i7 = startIndex; i7 < endIndex; i7++) {
			updateEntity(i7);

		}

		if (this.cameraLocked2) {

			if ((this.altTimer == 13) || (this.altTimer == 14)) {
				this.onSpecialGround = true;

			}
			// Index -1 updates the extra entity, which is only updated while cameraLocked2 is set.
			updateEntity(-1);
		}

	}

	private void moveCharacter() {
		int xMove = 0;
		int yMove = 0;
		int moveFlag = 0;
		this.animFrame4 = 0;

		// Diagonals first, then the four straight directions.
		if ((this.blocked2) || (this.hasKey && this.blockedUp)) {
			// Diagonal steps move 20 on each axis against 27 for a straight step. This is close to
			// 27/√2, so diagonal speed roughly matches straight speed.
			xMove = -20;
			yMove = -20;
			moveDirection = 4;
			moveFlag =1;

		} else if ((this.goalReached) || (this.hasKey && this.blockedRight)) {
			xMove = 20;
			yMove = -20;
			moveDirection = 5;
			moveFlag =1;
		} else if ((this.blockedLeft) || (this.facingRight && this.blockedUp)) {
			xMove = -20;
			yMove = 20;
			moveDirection = 6;
			moveFlag = 1;

		} else if ((this.blockedDown) || (this.facingRight && this.blockedRight)) {
			xMove = 20;
			yMove = 20;
			moveDirection = 7;
			moveFlag = 1;

		} else {
			// moveDirection 0 to 3 means up, left, right and down, the same numbering that
			// enterStage and altDirection use.
			if (this.hasKey) {
				xMove = 0;
				yMove = -27;
				moveDirection = 0;
				moveFlag=1;
			} else if (this.blockedUp) {
				xMove = -27;
				yMove = 0;
				moveDirection = 1;
				moveFlag =1;
			} else if (this.blockedRight) {
				xMove = 27;
				yMove = 0;
				moveDirection = 2;
				moveFlag =1;
			} else if (this.facingRight) {
				xMove = 0;
				yMove = 27;
				moveDirection = 3;
				moveFlag =1;
			}
		}
		if(moveFlag != 0)
		{
			this.animIndex++;
			// animIndex cycles through 0..15, which is 4 times the 4 entries.
			if (this.animIndex == 4 * doubleBuffer.length) {
				this.animIndex = 0;
			}
			
			this.subState = 1;
			this.animOffset = 0;
		}
		else
		{
		
		this.animOffset++;
		this.subState = 0;
		}
		// Map bounds in 4-bit fixed point.
		int maxLeft = this.renderer.getMapWidth() * 11 - 14 << 4;
		int maxTop = this.renderer.getViewTilesX() * 11 - 11 << 4;
		
		int tileX = (this.targetX >> 4) / 11;
		int tileY = (this.targetY >> 4) / 11;

		int last = pathCosts.length - 1;
		int playerStatus = -1;
		if (this.alarmOn) {
			playerStatus = checkCollision(-1,false);
		}
	

		// Once set, the flag stays set for the remaining edges.
		int flag = 0;

		// Top edge
		if (this.playerY + yMove < 0) {
			if (playerStatus == 0) {
				flag = 1;
			}
			if (this.alarmOn) {
				if (flag == 0) {
					int tx = (this.playerX >> 4) / 11;
					int ty = 0;

					try {
						int found = this.camera.findPath(blocked, tileX, tileY,
								tx, ty, 1000, pathCosts[last]);
						// A result above 0 starts the alternate route and marks that pathCosts
						// entry with -1. A result of 0 places the target on the edge. A negative
						// result or an exception blocks the move.
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.altFrame = 0;

								pathCosts[last][found] = -1;
							} else {
								altDirection = 0;
								this.targetY = 0;
							}

						} else {
							flag = 1;
						}
					} catch (Exception localException7) {

						flag = 1;
					}
				}
			}

			if (flag!=0) {
				
				yMove = 0;
				
			} else {

				enterStage(0);
				// Crossing an edge zeroes the other axis, so the step into the next stage is
				// straight.
				xMove = 0;
			}

		}
		// Bottom edge
		if (this.playerY + yMove >= maxTop) {
			if (playerStatus == 0) {
				flag = 1;
			}

			if (this.alarmOn) {
				if (flag == 0) {
					int tx = (this.playerX >> 4) / 11;
					int ty = this.mapHeight - 1;

					try {
						int found = this.camera.findPath(blocked, tileX, tileY,
								tx, ty, 1000, pathCosts[last]);
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.altFrame = 0;

								pathCosts[last][found] = -1;
							} else {
								altDirection = 3;
								this.targetY = (this.mapHeight - 1) * 11 << 4;
							}

						} else {
							flag = 1;
						}
					} catch (Exception localException7) {

						flag = 1;
					}
				}
			}

			if (flag!=0) {
				
				yMove = 0;
				
			} else {

				enterStage(3);
				xMove = 0;
			}

		}
		// Left edge
		if (this.playerX + xMove < 0) {
			if (playerStatus == 0) {
				flag = 1;
			} else if (this.alarmOn && flag == 0) {
				int tx = 0;
				int ty = (this.playerY >> 4) / 11;

				try {
					int found = this.camera.findPath(blocked, tileX, tileY,
							tx, ty, 1000, pathCosts[last]);
					if (found >= 0) {
						if (found > 0) {
							this.altTimer = 13;
							this.altFrame = 0;

							pathCosts[last][found] = -1;
						} else {
							altDirection = 1;
							this.targetX = 0;
						}

					} else {
						flag = 1;
					}
				} catch (Exception localException7) {

					flag = 1;
				}

			} else if (this.cameraLocked2) {
				this.battleResult = -1;
				layoutText(30);
				flag = 1;

			}

			if (flag!=0) {
				
				xMove = 0;
				
			} else {

				enterStage(1);
				yMove = 0;

			}
		}

		// Right edge
		if (this.playerX + xMove >= maxLeft) {
			if (playerStatus == 0) {
				flag = 1;
			}
			if (this.alarmOn) {
				if (flag == 0) {
					int tx = this.mapWidth - 1;
					int ty = (this.playerY >> 4) / 11;

					try {
						int found = this.camera.findPath(blocked, tileX, tileY,
								tx, ty, 1000, pathCosts[last]);
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.altFrame = 0;

								pathCosts[last][found] = -1;
							} else {
								altDirection = 2;
								this.targetX = (this.mapWidth - 1) * 11 << 4;
							}

						} else {
							flag = 1;
						}
					} catch (Exception localException7) {

						flag = 1;
					}
				}
			}

			if (flag!=0) {
				
				xMove = 0;
				
			} else {

				enterStage(2);
				yMove = 0;
			}
		
		}
		
		
		if (canMoveTo(3, playerX, playerY, 224,176,
				xMove, yMove)) {
			// When canMoveTo returns true, the move is replaced by its clampX and clampY values.
			xMove = clampX;
			yMove = clampY;

		}
		
		this.playerX += xMove;
		this.playerY += yMove;
		centerCamera((this.playerX >> 4) + 7, this.playerY >> 4, 176, 208);
	}

}
