import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen extends SaveScreen {
	private boolean buttonClicked;
	private boolean key2Pressed;
	private int tickCount;
	private int moveSpeed;
	private boolean layerChanged;
	private int mapHeight;
	private byte directionA;
	private byte directionB;
	private byte directionC;
	private byte directionD;
	private byte colShift;
	private byte directionF;
	private byte directionG;
	private byte directionH;
	private int mapWidth;
	private int velocityY;
	private int velocityX;
	private int frameCounter;
	private boolean alarmOn;
	private boolean exiting;
	private int fallSpeed;
	private int animFrame4;
	private int altDirection;
	private int targetX;
	private int targetY;
	private boolean pieceActive;
	private byte[] collisionMap;
	private int bonus;
	private int stageIndex;
	public static int gameMode;
	private boolean finished;
	private int enemyCount;
	private boolean flashing;
	private boolean dying;
	private Font font;
	private int scrollOffset;
	private int mode;
	private boolean active2 = false;
	private int endIndex;
	private int[][] clearedCells;
	private int startIndex;
	private int midBubbleRadius;
	private int bubbleRadius;
	private int[][] cellTable;
	private boolean jumping;
	private int camX;
	private int camY;
	private boolean[] buttonsHeld;
	private int triggerIndex;
	private boolean blocked;
	private boolean goalReached;
	private boolean blockedLeft;
	private boolean facingRight;
	private boolean blockedUp;
	private boolean hasKey;
	private boolean blockedRight;
	private boolean blocked2;
	private int coinCount;
	private boolean[] savedFlagsB;
	private byte[] animStart;
	private byte[] animEnd;
	private byte[][] animFrames;
	private int iwIndex;
	private String filePrefix;
	private boolean startup;
	private byte[] triggerData;
	private boolean sessionFinished;
	private TileMap renderer;
	private byte[] tileData;
	private boolean[] initialRoomFlags;
	private int blinkTimer;
	private int cooldownFrames;
	private int subState;
	private int playerX;
	private int playerY;
	private boolean flying;
	private TileMap activeCamera;
	private int hurtTimer;
	private int healthPoints;
	private boolean[] flagsC;
	private int cameraX2;
	private int cameraY2;
	private boolean controlEnabled;
	private int poisonus;
	private int poisonTimer;
	private int[] animTable;
	private boolean debugMode;
	private TileMap camera;
	private byte[] roomHeader;
	private int doorState;
	private Image spriteSheet2;
	private long startTime;
	private boolean gridSnap;
	private int spawnCount;
	private byte[] commandBuffer;
	private boolean blockedDown;
	private boolean busy;

	/**
	 * Rereads the whole level file for one stage. Fields must be read in exactly this order. On
	 * the first call (startup false) the per-file tables are built; later calls skip the same
	 * bytes. Coordinates are tile * 11, shifted left 4 for fixed point: tile 3 gives 33 << 4 =
	 * 528.
	 */
	private void loadLevel(int stage) {
		// Frees the old map and arrays before the collection so the new level's buffers have
		// memory to allocate into.
		renderer.release();
		collisionMap = null;
		tileData = null;
		DataInputStream rec = null;
		System.gc();
		try {
			rec = new DataInputStream(getClass().getResourceAsStream(filePrefix));
			spawnCount = rec.readByte();
			byte weight0 = rec.readByte();
			if (!startup) {
				roomHeader = new byte[weight0];
				for (int i = 0; i < weight0; i++) {
					roomHeader[i] = rec.readByte();
				}
				flagsC = new boolean[spawnCount];
				initialRoomFlags = new boolean[spawnCount];
				savedFlagsB = new boolean[spawnCount];
				animStart = new byte[spawnCount];
				animEnd = new byte[spawnCount];
				for (int i = 0; i < spawnCount; i++) {
					savedFlagsB[i] = true;
					// The cast gives -1, which marks a room with no animation range until a type
					// 65 trigger sets one.
					animStart[i] = (byte) 255;
					animEnd[i] = (byte) 255;
				}
			} else {
				for (int i = 0; i < weight0; i++) {
					rec.readByte();
				}
			}
			byte weight = 0;
			rec.readShort();
			short weight4 = rec.readShort();
			if (!startup) {
				exiting = false;
				alarmOn = false;
				cellTable = new int[weight4][];
				// One more row than there are cells, each with 100 slots.
				clearedCells = new int[weight4 + 1][100];
				if (weight4 > 0) {
					cellTable[0] = new int[6];
					cellTable[0][2] = 16777313;
				}
			}
			int weight5 = 0;
			byte weight1 = 0;
			for (int p = 0; p < spawnCount; p++) {
				byte roomCount = rec.readByte();
				if (p == stage) {
					weight = roomCount;
					if (weight > weight1) {
						weight1 = weight;
					}
					startIndex = weight5;
					endIndex = weight5 + weight;
				}
				short weight6 = rec.readShort();
				int weight7 = 0;
				// Cell rows are built only for the requested stage, and not at all when moveSpeed
				// is 8; other stages are skipped by their byte length.
				if ((p == stage) && (moveSpeed != 8)) {
					for (int j = 0; j < roomCount; j++) {
						int weight9 = rec.readByte();
						// The loop runs over the low 6 bits of the count only. A count above 64
						// makes the second pair's first byte go into field 2.
						cellTable[weight5] = new int[5 + weight9];
						for (int jj = 0; jj < (weight9 & 0x3F); jj++) {
							int weight8 = rec.readByte();
							int weight10 = rec.readByte();
							cellTable[weight5][5 + jj] = (weight8 << 8) + weight10;
							if (jj == 0) {
								// The multiply binds before the shift: (x * 11) << 4.
								cellTable[weight5][0] = weight8 * 11 << 4;
								cellTable[weight5][1] = weight10 * 11 << 4;
								cellTable[weight5][2] = (weight9 << 24) + 0 + 0 + 6 * 16 + 1;
								cellTable[weight5][4] = 0;
							}
							if ((jj == 1) && (weight9 > 64)) {
								cellTable[weight5][2] = (weight9 << 24) + 0 + 0 + (weight8 << 5) + 1;
								cellTable[weight5][4] = 0;
							}
						}
						createCol_special3(weight5);
						weight5++;
					}
				} else {
					weight7 = weight6;
					rec.skip(weight7);
					weight5 += roomCount;
				}
			}
			jumping = false;
			fallSpeed = 17;
			velocityY = 0;
			velocityX = 0;
			byte frameSetCount = rec.readByte();
			if (!startup) {
				animFrames = new byte[frameSetCount][];
			}
			for (int i = 0; i < frameSetCount; i++) {
				byte frameLength = rec.readByte();
				if (!startup) {
					animFrames[i] = new byte[frameLength];
					for (int j = 0; j < frameLength; j++) {
						animFrames[i][j] = rec.readByte();
					}
				} else {
					rec.skip(frameLength);
				}
			}
			byte triggerSkip = rec.readByte();
			byte triggerLength = rec.readByte();
			if (!startup) {
				triggerData = new byte[triggerLength];
				triggerIndex = 0;
				// Stored payload sizes must match the second pass below: 3 for types 66, 67, 70
				// and 73; 6 for 68; 7 for 72 and 74. Type 65 stores only its type byte.
				for (int i = 0; i < triggerLength; i++) {
					triggerData[i] = rec.readByte();
					switch (triggerData[i]) {
						case 65: {
							// per-room animation range; not kept in the trigger data
							byte room = rec.readByte();
							byte rangeStart = rec.readByte();
							byte rangeEnd = rec.readByte();
							animStart[room] = rangeStart;
							animEnd[room] = rangeEnd;
							savedFlagsB[room] = false;
							break;
						}
						case 66:
						case 67:
						case 70:
							for (int j = 0; j < 3; j++) {
								// Advancing i here makes the payload count toward triggerLength,
								// so the outer loop does not treat it as a new type byte.
								triggerData[++i] = rec.readByte();
							}
							break;
						case 68:
							for (int j = 0; j < 6; j++) {
								triggerData[++i] = rec.readByte();
							}
							break;
						case 72:
						case 74:
							for (int j = 0; j < 7; j++) {
								triggerData[++i] = rec.readByte();
							}
							break;
						case 73: {
							byte room = rec.readByte();
							byte tx = rec.readByte();
							byte ty = rec.readByte();
							triggerData[++i] = room;
							triggerData[++i] = tx;
							triggerData[++i] = ty;
							targetX = tx * 11 << 4;
							targetY = ty * 11 << 4;
							// When the trigger's room is this stage, exiting is set and stays set.
							// Otherwise it is cleared unless alarmOn is set.
							if (room == stage) {
								exiting = true;
								fallSpeed = 17;
								velocityY = 0;
								frameCounter = 0;
								break;
							}
							if (!alarmOn) {
								exiting = false;
							}
							break;
						}
						default:
							break;
					}
				}
			} else {
				rec.skip(triggerSkip);
			}
			for (int i = 0; i < spawnCount; i++) {
				byte flag = rec.readByte();
				if (!startup) {
					flagsC[i] = flag == 1;
					initialRoomFlags[i] = flagsC[i];
				}
			}
			if (stage != 0) {
				// Steps through a table of shorts to this stage's slot. The short read there is
				// the byte count to skip to reach the map.
				rec.skip((stage - 1) * 2);
				rec.skip(rec.readShort());
			} else {
				rec.skip((spawnCount - 1) * 2);
			}
			// The map must be loaded before the type 68 tiles are overwritten and before
			// collisionMap is sized from its dimensions.
			renderer.setTileset(spriteSheet2, 11, 11, 17, 20);
			renderer.load(rec);
			tileData = renderer.getTileData();
			mapWidth = renderer.getMapWidth();
			mapHeight = renderer.getMapHeight();
			for (int i = 0; i < triggerData.length; i++) {
				byte type = triggerData[i];
				int start = i;
				switch (type) {
					case 66:
					case 67:
					case 70:
						i += 3;
						break;
					case 68: {
						// door: two tiles set according to the door state
						byte room = triggerData[++i];
						byte x1 = triggerData[++i];
						byte y1 = triggerData[++i];
						byte x2 = triggerData[++i];
						byte y2 = triggerData[++i];
						byte packed = triggerData[++i];
						int low = packed & 0xf;
						int high = packed >> 4;
						if (room == stage) {
							if (doorState == 2) {
								renderer.setTile(x1, y1, (byte) 56);
								renderer.setTile(x2, y2, (byte) 56);
							}
							if (doorState == 1) {
								renderer.setTile(x1, y1, (byte) 81);
								renderer.setTile(x2, y2, (byte) 81);
							}
						}
						break;
					}
					case 72:
					case 74:
						i += 7;
						break;
					case 73:
						i += 3;
						break;
					default:
						break;
				}
			}
			collisionMap = new byte[mapWidth * mapHeight];
			int bbIndex = 0;
			try {
				// A short read leaves the remaining cells at 0 and parsing goes on.
				while (bbIndex < (mapWidth * mapHeight)) {
					collisionMap[bbIndex++] = rec.readByte();
				}
			} catch (Exception e) {
			}
			layerChanged = rec.readByte() == 1;
			directionG = rec.readByte();
			directionH = rec.readByte();
			directionB = rec.readByte();
			directionD = rec.readByte();
			directionA = rec.readByte();
			directionC = rec.readByte();
			colShift = rec.readByte();
			directionF = rec.readByte();
			cooldownFrames = 3;
			subState = 0;
			stageIndex = stage;
			if ((moveSpeed != 8) && (moveSpeed != 7)) {
				if (iwIndex != -1) {
					if (sessionFinished) {
						loadSaveData();
					}
					sessionFinished = false;
					saveGame();
					backupState();
				} else {
					restoreState();
					saveGame();
				}
			}
			if (moveSpeed == 0) {
				playerX = directionG * 11 << 4;
				playerY = directionH * 11 << 4;
				cooldownFrames = 3;
			}
			if (moveSpeed == 5) {
				cooldownFrames = 0;
				subState = 3;
			}
			if (moveSpeed == 6) {
				cooldownFrames = 0;
				subState = 5;
			}
			if ((moveSpeed == 1) || (moveSpeed == 4)) {
				// - binds tighter than <<, so this shifts the whole difference. For example,
				// (mapHeight * 11 - 12) << 4 below.
				playerX -= colShift * 11 << 4;
				if (alarmOn) {
					targetX = playerX;
				}
				if (moveSpeed == 1) {
					playerY = 11 * 16;
					if (alarmOn) {
						targetY = 0;
					}
				}
				if (moveSpeed == 4) {
					playerY = mapHeight * 11 - 11 - 1 << 4;
					if (alarmOn) {
						playerY = mapHeight * 11 - 22 - 1 << 4;
						targetY = mapHeight * 11 - 2 - 1 << 4;
					}
				}
			}
			if ((moveSpeed == 2) || (moveSpeed == 3)) {
				playerY -= directionF * 11 << 4;
				if (alarmOn) {
					targetY = playerY;
				}
				if (moveSpeed == 2) {
					playerX = 0;
					if (alarmOn) {
						playerX = 14 * 16;
						targetX = 0;
					}
				}
				if (moveSpeed == 3) {
					playerX = mapWidth * 11 - 14 - 1 << 4;
					if (alarmOn) {
						playerX = mapWidth * 11 - 14 * 2 - 1 << 4;
						targetX = mapWidth * 11 - 17 - 1 << 4;
					}
				}
			}
			if (moveSpeed == 8) {
				playerX = cameraX2;
				playerY = cameraY2;
			}
			controlEnabled = true;
			rec.readByte();
			byte weight11 = rec.readByte();
			commandBuffer = new byte[weight11];
			enemyCount = 0;
			coinCount = 0;
			for (int i = 0; i < weight11; i++) {
				commandBuffer[i] = rec.readByte();
				switch (commandBuffer[i]) {
					case 3:
					case 6:
					case 8:
						enemyCount++;
						int e_x = rec.readByte();
						int e_y = rec.readByte();
						int e_t = rec.readByte();
						// Three bytes come from the stream but four are stored: x, y, a flag set
						// by gameMode, then the type. The command buffer's length must count that
						// extra slot.
						commandBuffer[++i] = (byte) e_x;
						commandBuffer[++i] = (byte) e_y;
						if (gameMode == 4) {
							commandBuffer[++i] = 0;
						} else {
							commandBuffer[++i] = 1;
						}
						commandBuffer[++i] = (byte) e_t;
						// Marks the enemy's cell and the one to its right.
						collisionMap[e_y * mapWidth + e_x] = 1;
						collisionMap[e_y * mapWidth + e_x + 1] = 1;
						break;
					case 1:
						for (int j = 0; j < 5; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						break;
					case 2:
						for (int j = 0; j < 5; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						break;
					case 10:
					case 12:
						for (int j = 0; j < 2; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						break;
					case 5:
						coinCount++;
						for (int j = 0; j < 6; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						// An extra zero slot follows the six coin bytes.
						commandBuffer[++i] = 0;
						break;
					case 11:
						for (int j = 0; j < 4; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						break;
					case 69:
						for (int j = 0; j < 3; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						break;
				}
			}
			// One slot for each room, enemy and coin, plus two more unless mode is 7.
			if (mode == 7) {
				animTable = new int[weight + enemyCount + coinCount];
			} else {
				animTable = new int[1 + weight + enemyCount + coinCount + 1];
			}
			debugMode = false;
			camera.setBoundedX(collisionMap, 1);
			camera.setCollisionData(4);
			// Adds 7 to x, half the 14-pixel width used by centerInCell, to centre on the player.
			centerCamera((playerX >> 4) + 7, playerY >> 4, 176, 208);
			activeCamera.setMapSize(mapWidth, mapHeight);
			healthPoints = 2;
			poisonus = 0;
			poisonTimer = 0;
			hurtTimer = 0;
			camX = -2;
			blinkTimer = 0;
			// Reads as (stage 0 and moveSpeed 0) or gameMode not 4. In gameMode 4, bonus carries
			// across stages except on a fresh start of stage 0.
			if (stage == 0 && moveSpeed == 0 || gameMode != 4) {
				bonus = 0;
			}
			gridSnap = false;
			if ((gameMode != 1) && ((gameMode != 5) || (stage < 1))) {
				midBubbleRadius = 5;
				bubbleRadius = 3;
			} else {
				midBubbleRadius = 4;
				bubbleRadius = 2;
			}
			animFrame4 = 5;
			altDirection = 3;
			buttonClicked = false;
			blockedDown = false;
			flashing = false;
			key2Pressed = false;
			busy = false;
			dying = false;
			pieceActive = true;
			startup = true;
			finished = false;
		} catch (Exception err) {
		} finally {
			try {
				if (rec != null) {
					rec.close();
				}
			} catch (Exception e) {
			}
		}
		startTime = 0L;
	}

	public boolean isEnabled() {
		return active2;
	}

	private void setCellPosition(int col, int row) {
		// The shift applies to col * 11 - 1. For example, col 2 gives 21 << 4 = 336.
		playerX = col * 11 - 1 << 4;
		playerY = row * 11 + 0 << 4;
	}

	private void centerInCell(int col, int row, int cols, int rows) {
		// Centres a 14 by 11 box in a block of cells. For example, 2 columns give 2 * 11 = 22, (22
		// - 14) / 2 = 4 pixels of margin.
		playerX = (col * 11) + (((cols * 11) - 14) / 2) << 4;
		playerY = (row * 11) + (((rows * 11) - 11) / 2) << 4;
	}

	public void resume() {
		super.resume();
	}

	/**
	 * Strict comparisons, so points on the edges are outside.
	 */
	private static boolean isInsideRect(int mx, int my, int x, int y, int w, int h) {
		if ((mx > x) && (mx < (x + w)) && (my > y) && (my < (y + h))) {
			return true;
		}
		return false;
	}

	/**
	 * Like isInsideRect, but the left and top edges are pushed out by startX1 and startY1.
	 */
	private static boolean isInsideOffsetRect(int mx, int my, int startX1, int startY1, int x, int y, int w, int h) {
		if ((mx > (x - startX1)) && (mx < (x + w)) && (my > (y - startY1)) && (my < (y + h))) {
			return true;
		}
		return false;
	}

	private void resetFlags() {
		hasKey = false;
		blocked = false;
		facingRight = false;
		blockedUp = false;
		blockedRight = false;
		blocked2 = false;
		goalReached = false;
		blockedLeft = false;
		buttonClicked = false;
		blockedDown = false;
		flashing = false;
		key2Pressed = false;
		busy = false;
		dying = false;
		startTime = 0L;
		flying = true;
		controlEnabled = true;
	}

	private void restartLevel() {
		// 0 is the moveSpeed for which loadLevel places the player on the level's start cell.
		moveSpeed = 0;
		for (int i = 0; i < 3; i++) {
			buttonsHeld[i] = false;
		}
		int mus = 1;
		if (mode == 9) {
			mus = 11;
		}
		changeState(stageIndex, mus);
	}

}
