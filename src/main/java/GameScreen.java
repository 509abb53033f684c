import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends SaveScreen {
    private boolean jumpLatched;
	private static final int LINE_LIMIT = 40;
	private int stage;
	private byte phase;
	private boolean flashing;
	private boolean changed;
	private boolean dying;
	private int tickCount;
	private int cooldown;
	private int moveSpeed;
	private boolean dirty;
	private int mapHeight;  //level height
	private byte directionA;
	private byte directionB;
	private byte directionC;
	private byte directionD;
	private byte colShift;
	private byte directionF;
	private byte directionG;
	private byte directionH;
	private int exitRow;
	private int mapWidth;   //level width
	private int animFrame;
	private int animFrame4;
	private int altDirection;
	private boolean alarmOn;
	private int hintCount;
	private boolean autoPlay;
	private boolean cameraLocked2;
	private int altTimer;
	private int altRange;
	private int altLength;
	private int targetX;
	private int targetY;
	private boolean loaded;
	private boolean ready;
	private boolean collided;
	private byte[] blocked;
	private int clampX;
	private int clampY;
	private short[] spriteData;
	private Image spriteSheet;
	private Image fontImage;
	private int lastSeconds;
	private int bonus;
	private int stageIndex;
	public static int gameMode;
	private int recordOffset;
	private int recordPos;
	private boolean finished;
	private int deathCount;
	private int bossHp;
	private int delay;
	private String[] lines;
	private char alignment;
	private int menuIndex;
	private int enemyCount;
	private short[] shortBuffer;
	private boolean busy;
	private boolean exitRequested;
	private Font font;
	private int actCounter;
	private boolean drawn;
	private boolean fullScreen;
	private int mode;
	private int dropTimer;
	String overlayImage;
	private boolean active2 = false;
	private int endIndex;
	private boolean flashing2;
	private int[][] clearedCells;
	private int startIndex;
	private int baseRange;
	private int baseLength;
	private int[][] cellTable;
	private boolean cameraLocked;
	private int animFrame2;
	private int markerSize;
	private int cameraX2;
	private int cameraY2;
	private int nextStep;
	private boolean clampXEnabled;
	private boolean[] buttonsHeld;
	private int hoverIndex;
	private Image hudImage;
	private int scriptPos;
	private boolean hasSave;
	private boolean facingRight;
	private boolean blockedLeft;
	private boolean blockedDown;
	private boolean blockedUp;
	private boolean pressDown;
	private boolean blockedRight;
	private boolean hasKey;
	private boolean blocked2;
	private boolean goalReached;
	private int coinCount;
	private boolean[] savedFlagsB;
	private byte[] animStart;
	private byte[] animEnd;
	private byte[][] animFrames;
	private int currentAnim;
	private int maxPoints;
	private int endX;
	private int menuPos = 0;
	private byte jumpSpeedIdx;
	private byte gravityIdx;
	private String levelFilePath;
	private String firstLine;
	private String infoText;
	private boolean initialized;
	private byte[] recordBytes;
	private boolean enraged;
	private boolean animating;
	private int introTimer;
	private boolean transitionDone;
	private int frameCounter;
	private int[] bonusSteps;
	private TileMap renderer;
	private byte[] tileData;
	private int cameraX;
	private int cameraY;
	private boolean introDone;
	private int hitCount;
	private String digitChars;
	private int pauseTimer;
	private boolean musicOn;
	private boolean ended;
	private int ammo;
	private int maxAmmo;
	private boolean[] flagsA;
	private boolean[] bonusUnlocked;
	private byte[] keyMap;
	private boolean[] flagsC;
	private int hudX;
	private int blinkTimer;
	private int iconId;
	private int pendingValue;
	private int cooldownFrames;
	private int animOffset;
	private int bulletSpeed;
	private int subState;
	private int playerX;
	private int playerY;
	private int attackCooldown;
	private boolean flying;
	private TileMap camera;
	private int jumpCount;
	private int healthPoints;
	private boolean[] blocked3;
	private int savedStage;
	private int savedX;
	private int savedY;
	private boolean controlEnabled;
	private int damage;
	private int healing;
	private boolean inBattle;
	private int cursorX;
	private int[] animTable;
	private boolean debugMode;
	private int battleResult;
	private int dialogRow;
	private char[][] keyChars;
	private short[] pixelBuf;
	private TileMap activeCamera;
	private byte[] colorIndex;
	private int blockCount;
	private Image spriteSheet2;
	private long startTime;
	private int[] levelSteps;
	private boolean exiting;
	private int entityCount;
	private int exitTimer;
	private int animFrame3;
	private byte[] commandBuffer;
	private boolean key2Pressed;
	private boolean gameOver;
	private int subFlag;
	private boolean clampYEnabled;
	private int animIndex;
	private int accumulatedTime;

	private static int[] bobOffsets = {};

	public GameScreen() {
		this.spriteSheet = null;
		this.spriteData = null;
		this.shortBuffer = new short[4];
		this.font = Font.getFont(0,0,8);
		this.inBattle = false;
		this.animating = false;
		this.introDone = true;
		this.keyChars = new char[][]{ new char[0], new char[0], {0x24, 0x25, 0x26}, {0x27, 0x28, 0x29}, {0x2A, 0x2B}, {0x2C}, {0x2D}, {0x2E, 0x2F, 0x30, 0x31}, {0x32}, {0x33}, {0x34, 0x45}, {0x35, 0x36, 0x37, 0x38, 0x39}, {0x3A, 0x3B, 0x3C, 0x3D}, {0x3E, 0x3F, 0x40}, {0x41}, {0x42, 0x43, 0x44}, {0x45}, {0x46}, {0x47, 0x48, 0x49}, {0x4A}, {0x4B}, {0x4C}, {0x4D, 0x4E, 0x4F, 0x50, 0x51}, {0x52}, {0x53, 0x54, 0x55, 0x56, 0x57, 0x58} };
		this.lines = new String[LINE_LIMIT];
		this.levelSteps = new int[]{12, 14, 16, 18, 20, 22};
		this.bonusSteps = new int[]{13, 15, 17, 19, 21, 23};
		this.fontImage = null;
		this.hudImage = null;
		this.fullScreen = false;
		this.stage = 0;
		this.dying = false;
		this.gameOver = false;
		this.exitRequested = false;
		this.startTime = 0L;
		this.animTable = null;
		this.debugMode = false;
		this.pixelBuf = new short[4];
		this.digitChars = "0123456789:";
		this.phase = 0;
		try {
			this.hudImage = Image.createImage("");
		} catch (Exception e) {
		}
		((Canvas) this).setFullScreenMode(true);
	}
	private boolean consumeAction() {
		if (this.mode == 4 || this.mode == 13 || this.mode==14) {
			if (this.blockedUp && !this.jumpLatched) {
				this.jumpLatched = true;
			}
			if (this.blockedRight && this.jumpLatched) {
				this.jumpLatched = false;
			}
		}
		if (this.flashing) {
			this.dying = true;
			return true;
		}
		return false;
	}
	private void resetLevel() {
		this.deathCount++;
		super.bestProgress++;
		this.mode = 3;
		this.tickCount = 0;
		this.jumpLatched = true;
		AppInitializer.playSound(5);
	}
	public boolean isLoaded() {
		return this.loaded;
	}
	private void checkGoal() {
		int collision = this.checkCollision(-1, false);
		if ((collision == 2 || collision == 3) && this.altTimer == 17) {
			int targetCol = (this.targetX >> 4) / 11;
			int targetRow = (this.targetY >> 4) / 11;
			int playerCol = (this.playerX >> 4) / 11;
			int playerRow = (this.playerY >> 4) / 11;
			if (targetCol == playerCol && targetRow == playerRow) {
				return;
			}
			int lastIndex = this.clearedCells.length - 1;
			try {
				int pathLength = this.camera.findPath(this.blocked, targetCol, targetRow, playerCol, playerRow, 1000, this.clearedCells[lastIndex]);
				if (pathLength > 0) {
					this.altTimer = 13;
					this.animFrame4 = 0;
					this.clearedCells[lastIndex][pathLength] = -1;
					if (!this.alarmOn) {
						this.dialogRow = 22;
						this.battleResult = 0;
						AppInitializer.playSound(11);
						this.layoutText(this.keyChars[this.dialogRow][this.battleResult]);
						this.alarmOn = true;
					}
				}
			} catch (Exception error) {
			}
		}
	}
	private boolean canMoveTo(int flags, int x, int y, int w, int h, int offsetX, int offsetY) {
		this.collided = false;
		this.clampX = offsetX;
		this.clampY = offsetY;
		int tileX = ((x + offsetX) / 11) >> 4;
		int tileY = ((y + offsetY) / 11) >> 4;
		if ((flags & 1) != 0 && (x + offsetX) >= 0 && (x + w + offsetX) < (this.mapWidth << 4) * 11 && (y + offsetY) >= 0 && (y + h + offsetY) < (this.mapHeight << 4) * 11) {
			this.collided = this.activeCamera.collideMove(x, y, w, h, offsetX, offsetY);
			if (this.collided) {
				this.clampXEnabled = this.activeCamera.isCollidedX();
				this.clampYEnabled = this.activeCamera.isCollidedY();
				if (this.clampXEnabled) {
					this.clampX = this.activeCamera.getOffsetX();
					// try sliding along the other axis when only one half is blocked
					if (!this.clampYEnabled && this.clampY == 0) {
						try {
							if (!this.activeCamera.collideMove(x, y + 176, w, h / 2, offsetX, offsetY)) {
								this.clampY = 12;
							} else if (!this.activeCamera.collideMove(x, (y - 176) + h / 2, w, h / 2, offsetX, offsetY)) {
								this.clampY = -12;
							}
						} catch (Exception e) {
						}
					}
				}
				if (this.clampYEnabled) {
					this.clampY = this.activeCamera.getOffsetY();
					if (!this.clampXEnabled && this.clampX == 0) {
						try {
							if (!this.activeCamera.collideMove(x + 176, y, w / 2, h, offsetX, offsetY)) {
								this.clampX = 12;
							} else if (!this.activeCamera.collideMove((x - 176) + w / 2, y, w / 2, h, offsetX, offsetY)) {
								this.clampX = -12;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
		if ((flags & 2) != 0) {
			for (int index = this.startIndex; index < this.endIndex; ++index) {
				if ((this.cellTable[index][2] & 0x1f) != 12) {
					int otherX = this.cellTable[index][0];
					int otherY = this.cellTable[index][1];
					if ((otherX != x || otherY != y) && isInsideOffsetRect(x + offsetX, y + offsetY, w, h, otherX + 48, otherY + 48, 176, 80)) {
						this.collided = true;
						this.clampXEnabled = true;
						this.clampYEnabled = true;
						this.clampX = Math.min(0, this.clampX);
						this.clampY = Math.min(0, this.clampY);
					}
				}
			}
		}
		if ((flags & 4) != 0) {
			if (this.mode == 1 && isInsideOffsetRect(x + offsetX, y + offsetY, w, h, this.playerX + 48, this.playerY + 48, 128, 80)) {
				this.collided = true;
				this.clampXEnabled = true;
				this.clampYEnabled = true;
				this.clampX = Math.min(0, this.clampX);
				this.clampY = Math.min(0, this.clampY);
			}
		}
		return this.collided;
	}
	private void updateEntities() {
		int count = 0;
		for (int index = this.startIndex; index < this.endIndex; ++index) {
			int cell = this.cellTable[index][2];
			int extra = cell >> 24;
			int param = (cell >> 16) & 255;
			int counter = (cell >> 8) & 255;
			int state = cell & 31;
			int facing = (cell >> 5) & 7;
			if (state == 12) {
				continue;
			}
			if (state == 11) {
				cell = (extra << 24) + (param << 16) + ((++counter) << 8) + (facing << 5) + state;
				this.cellTable[index][2] = cell;
			}
			int px = this.cellTable[index][0];
			int py = this.cellTable[index][1];
			int moveResult = this.checkCollision(index, false);
			int hitResult = 0;
			if (this.cameraLocked2) {
				hitResult = this.checkCollision(index, true);
			}
			boolean write = true;
			boolean forced = false;
			if (this.mode != 5) {
				if (this.mode == 1 && this.buttonsHeld[0]) {
					int left = (px >> 4) - 16;
					int top = (py >> 4) - 16;
					int right = (px >> 4) + 33;
					int bottom = (py >> 4) + 33;
					switch (facing) {
						case 0:
							top += 5;
							break;
						case 1:
							left += 5;
							break;
						case 2:
							right -= 5;
							break;
						case 3:
							bottom -= 5;
							break;
					}
					if (isInsideRect((this.playerX >> 4) + 7, (this.playerY >> 4) + 5, left, top, right - left, bottom - top)) {
						this.hoverIndex = 0;
						if (this.consumeAction()) {
							forced = true;
							this.changed = true;
						}
					}
				}
			}
			int prevState = state;
			if (moveResult == 2 && (state != 13 && state != 11)) {
				counter = 0;
				state = 11;
			}
			if (moveResult == 3 || hitResult == 3) {
				this.resetLevel();
				return;
			}
			if (state == 11 && (counter >= 40 || prevState == 14)) {
				int fromX = (px >> 4) / 11;
				int fromY = (py >> 4) / 11;
				int toX = (this.playerX >> 4) / 11;
				int toY = (this.playerY >> 4) / 11;
				if (Math.abs(fromX - toX) <= 1 && Math.abs(fromY - toY) <= 1) {
					this.resetLevel();
					return;
				}
				if (this.mode == 5) {
					state = 2;
					if (extra > 64) {
						state = 1;
					}
				} else {
					try {
						int pathLength = this.camera.findPath(this.blocked, fromX, fromY, toX, toY, 1000, this.clearedCells[index]);
						if (pathLength > 0) {
							this.clearPiece(index, index, pathLength);
							state = this.cellTable[index][2] & 31;
						} else {
							state = 2;
							if (extra > 64) {
								state = 1;
							}
						}
					} catch (Exception e) {
						state = 2;
						if (extra > 64) {
							state = 1;
						}
					}
				}
			}
			if (state == 14) {
				int fromX = (px >> 4) / 11;
				int fromY = (py >> 4) / 11;
				int destX = (this.cellTable[index][3] >> 16) & 255;
				int destY = (this.cellTable[index][3] >> 24) & 255;
				try {
					int pathLength = this.camera.findPath(this.blocked, fromX, fromY, destX, destY, 1000, this.clearedCells[index]);
					if (pathLength > 0) {
						this.clearPiece(index, index, pathLength);
						state = this.cellTable[index][2] & 31;
					} else {
						this.updatePieceDirection(index, param);
						write = false;
						this.cellTable[index][0] = px;
						this.cellTable[index][1] = py;
					}
				} catch (Exception e) {
					state = 2;
					if (extra > 64) {
						state = 1;
					}
				}
			}
			if (forced) {
				state = 12;
				counter = 0;
			}
			if (write) {
				cell = (extra << 24) + (param << 16) + (counter << 8) + (facing << 5) + state;
				this.cellTable[index][2] = cell;
			}
		}
	}
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore("gamedata");
		} catch (RecordStoreException error) {
		}
	}
	private void loadRecord(int pos) {
		int index = pos;
		byte recordKind = this.commandBuffer[index];
		byte arg1 = this.commandBuffer[++index];
		byte arg2 = this.commandBuffer[++index];
		byte extra1 = this.commandBuffer[++index];
		byte extra2 = this.commandBuffer[++index];
		byte extra3 = this.commandBuffer[++index];
		this.animFrame3 = 0;
		this.recordPos = pos;
		if (recordKind == 1) {
			int spanX = 1;
			int spanY = 1;
			this.setCellPosition(arg1, arg2);
			this.mode = 2;
			this.subState = 2;
			this.animOffset = 0;
		}
		if (recordKind == 2) {
			this.centerInCell(arg1, arg2, 2, 2);
			this.mode = 2;
			this.subState = 4;
			this.animOffset = 0;
			this.nextStep = arg2 + 1;
		}
	}
	private void loadByteRecord(int offset, int variant) {
		int index = offset;
		byte recordKind = this.recordBytes[index];
		byte dataX = this.recordBytes[++index];
		byte posA = this.recordBytes[++index];
		byte posB = this.recordBytes[++index];
		byte posC = this.recordBytes[++index];
		byte posD = this.recordBytes[++index];
		if (posB == posD) {
			this.subFlag = 0;
		} else {
			this.subFlag = 1;
		}
		this.animFrame3 = 0;
		this.recordOffset = offset;
		if (this.mode == 1) {
			int spanX = 1;
			int spanY = 1;
			if (variant == 0) {
				this.setCellPosition(posA, posB);
			}
			if (variant == 1) {
				this.setCellPosition(posC, posD);
			}
			this.subState = 6;
			this.animOffset = 0;
		}
		if (this.mode == 5) {
			this.subState = 7;
		}
		this.mode = 2;
		if (variant == 0) {
			this.nextStep = posB;
		}
		if (variant == 1) {
			this.nextStep = posD;
		}
	}
	private void stepPhysics() {
		this.renderer.release();
	}
	private boolean checkGameOver() {
		if (this.busy) {
			this.exitRequested = true;
			return true;
		}
		return false;
	}
	private boolean drawVisibleTiles(Graphics graphics, int left, int top, int right, int bottom, int minY) {
		boolean visible = false;
		int pass = 0;
		int row = top / 11;
		int rowIndex = 0;
		while ((row * 11) < bottom) {
			int col = left / 11;
			int colIndex = 0;
			while ((col * 11) < right) {
				if (rowIndex == 0) {
					++pass;
				}
				int tileCol = col;
				int tileRow = row;
				int found = 0;
				// look for a tile below whose height reaches up to this row
				for (int r = minY / 11; r <= tileRow + 3; ++r) {
					if (r < 0) {
						continue;
					}
					if (r >= this.mapHeight) {
						break;
					}
					byte flags = this.blocked[r * this.mapWidth + tileCol];
					int solid = (flags & 1) == 1 ? 1 : 0;
					int reach = (flags >> 1) & 3;
					if (reach >= r - tileRow && reach >= 1) {
						found = 1;
					}
				}
				if (found != 0) {
					if (rowIndex == 1 && (pass == 3 && colIndex == 1 || pass != 3)) {
						visible = true;
					}
					byte tileIndex = this.tileData[tileRow * this.mapWidth + tileCol];
					byte paint = this.colorIndex[tileIndex];
					if (paint != 127) {
						this.drawSprite(graphics, tileCol, tileRow, paint);
					}
				}
				++col;
				++colIndex;
			}
			++row;
			++rowIndex;
		}
		return visible;
	}
}
