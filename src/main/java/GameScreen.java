import java.io.DataInputStream;
import java.io.IOException;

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

	private static int[] bobOffsets = {0, 1, 0, 1};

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


    private void drawMessage(Graphics g) {
        if (menuIndex == 10) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0, 0, 0);
        int margin = 10;
        int x = 10;
        int y = 10;
        int w = 156;
        int h = 120;
        if (menuIndex == 6 || menuIndex == 9 || menuIndex == 10) {
            h -= getSpriteHeight(spriteData, 66) + 1;
        }
        if (menuIndex != 6) {
            g.drawRect(x, y, w, h);
        }
        x++;
        y++;
        w -= 2;
        h -= 2;
        g.setColor(30, 190, 240);
        if (menuIndex == 9) {
            g.setColor(255, 0, 0);
        }
        for (int k = 0; k < 2; k++) {
            g.drawRect(x, y, w, h);
            x++;
            w -= 2;
            y++;
            h -= 2;
        }
        g.setColor(63, 63, 63);
        if (menuIndex == 6) {
            g.setColor(255, 255, 255);
        }
        if (menuIndex == 9) {
            g.setColor(0, 0, 0);
        }
        g.fillRect(x, y, w + 1, h + 1);
        int titleHeight = 0;
        int titleIcon = 0;
        String title = null;
        switch (menuIndex) {
            case 2:
                titleIcon = 66;
                title = GameMIDlet.getSecondaryString(0);
                break;
            case 4:
                titleIcon = 67;
                title = GameMIDlet.getSecondaryString(2);
                break;
            case 7:
                titleIcon = 69;
                title = GameMIDlet.getSecondaryString(1);
                break;
            case 8:
                titleIcon = 69;
                title = GameMIDlet.getSecondaryString(11);
                break;
            default:
                break;
        }
        if (title != null) {
            // title bar: icon, divider lines and caption
            drawSprite(g, spriteSheet, spriteData, titleIcon, x, y, 20);
            titleHeight = getSpriteHeight(spriteData, titleIcon) + 1;
            int dividerX = x + getSpriteWidth(spriteData, titleIcon);
            g.setColor(30, 190, 240);
            g.drawLine(x, y + titleHeight - 1, x + w, y + titleHeight - 1);
            g.drawLine(dividerX, y, dividerX, y + titleHeight - 1);
            g.drawString(title, dividerX + 3, y + titleHeight - 3, 36);
            y += titleHeight;
            h -= titleHeight;
            g.setColor(255, 255, 255);
        }
        if (menuIndex == 6) {
            drawSprite(g, spriteSheet, spriteData, 72, x + 15, y + h + 1, 20);
            drawSprite(g, spriteSheet, spriteData, 66, x - 5, y + h + 9, 20);
            int iconW = getSpriteWidth(spriteData, 66);
            int iconH = getSpriteHeight(spriteData, 66);
            g.setColor(0, 0, 0);
            g.drawRect(x - 7, y + h + 7, iconW + 3, iconH + 3);
            g.setColor(30, 190, 240);
            g.drawRect(x - 6, y + h + 8, iconW + 1, iconH + 1);
            g.setColor(0, 0, 0);
        }
        if (menuIndex == 9) {
            g.setColor(255, 0, 0);
        }
        if (menuIndex == 10) {
            g.setColor(30, 190, 240);
        }
        // four lines per page
        int first = 4 * bossHp;
        int count = Math.min(4, delay - first);
        for (int row = 0; row < count && first + row < lines.length; row++) {
            String line = lines[first + row];
            if (alignment == '\u0001') {
                g.drawString(line, 22, 18 + titleHeight + font.getHeight() * row, 20);
            }
            if (alignment == '\u0002') {
                g.drawString(line, 88, 18 + titleHeight + font.getHeight() * row, 17);
            }
        }
        int centerX = x + w / 2;
        int arrowY = y + h - 5;
        int hasMore = 1;
        if ((battleResult == keyChars[dialogRow].length - 1 || battleResult == -1) && bossHp == (delay - 1) / 4) {
            hasMore = 0;
        }
        int hasPrevious = 1;
        if (battleResult <= 0 && bossHp <= 0) {
            hasPrevious = 0;
        }
        if (hasMore == 0) {
            // close mark
            if (!finished) {
                g.setColor(0, 0, 0);
                g.drawRect(centerX - 5, arrowY - 3, 9, 9);
                g.setColor(30, 190, 240);
                g.fillRect(centerX - 4, arrowY - 2, 8, 8);
                g.setColor(255, 255, 255);
                g.drawLine(centerX - 3, arrowY - 1, centerX + 2, arrowY + 4);
                g.drawLine(centerX + 2, arrowY - 1, centerX - 3, arrowY + 4);
            }
        } else {
            // down arrow
            arrowY += 4;
            g.setColor(0, 0, 0);
            g.drawLine(centerX - 5, arrowY - 3, centerX + 4, arrowY - 3);
            g.drawLine(centerX - 5, arrowY - 2, centerX - 1, arrowY + 2);
            g.drawLine(centerX + 4, arrowY - 2, centerX - 0, arrowY + 2);
            g.setColor(30, 190, 240);
            g.drawLine(centerX - 4, arrowY - 2, centerX + 3, arrowY - 2);
            g.drawLine(centerX - 3, arrowY - 1, centerX + 2, arrowY - 1);
            g.drawLine(centerX - 2, arrowY - 0, centerX + 1, arrowY - 0);
            g.drawLine(centerX - 1, arrowY + 1, centerX + 0, arrowY + 1);
        }
        if (hasPrevious != 0) {
            // up arrow
            int upY = y + 1;
            g.setColor(0, 0, 0);
            g.drawLine(centerX - 5, upY + 3, centerX + 4, upY + 3);
            g.drawLine(centerX - 5, upY + 2, centerX - 1, upY - 2);
            g.drawLine(centerX + 4, upY + 2, centerX - 0, upY - 2);
            g.setColor(30, 190, 240);
            g.drawLine(centerX - 4, upY + 2, centerX + 3, upY + 2);
            g.drawLine(centerX - 3, upY + 1, centerX + 2, upY + 1);
            g.drawLine(centerX - 2, upY + 0, centerX + 1, upY + 0);
            g.drawLine(centerX - 1, upY - 1, centerX + 0, upY - 1);
        }
        if (menuIndex == 2 || menuIndex == 4) {
            drawSprite(g, spriteSheet, spriteData, 87, 171, 5, 24);
        }
    }

    private void drawObject(Graphics g, int offsetX, int offsetY, int pos) {
        byte type = commandBuffer[pos];
        switch (type) {
            case 3:
                {
                    byte col = commandBuffer[++pos];
                    byte row = commandBuffer[++pos];
                    byte progress = commandBuffer[++pos];
                    int left = col * 11 - offsetX;
                    int top = (row - 2) * 11 - offsetY;
                    int shift = progress * 22 / 43;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int clipLeft = Math.max(clipX, left);
                    int clipRight = Math.min(clipX + clipWidth, left + 22);
                    g.setClip(clipLeft, g.getClipY(), clipRight - clipLeft, g.getClipHeight());
                    drawSprite(g, spriteSheet2, shortBuffer, 0, left - shift, top, 20);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
            case 6:
            case 8:
                {
                    byte col = commandBuffer[++pos];
                    byte row = commandBuffer[++pos];
                    byte progress = commandBuffer[++pos];
                    int left = col * 11 - offsetX;
                    int bottom = (row + 1) * 11 - offsetY;
                    drawSprite(g, spriteSheet, spriteData, 52, left + 3, bottom - 33, 20);
                    drawSprite(g, spriteSheet, spriteData, 88, left, bottom, 36);
                    drawSprite(g, spriteSheet, spriteData, 89, left + 22, bottom, 40);
                    int shift = progress * 18 / 43;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int clipLeft = Math.max(clipX, left + 3);
                    int clipTop = Math.max(clipY, bottom - 33);
                    g.setClip(clipLeft, clipTop, Math.min(clipX + clipWidth, left + 22 - 3) - clipLeft,
                            Math.min(clipY + clipHeight, bottom) - clipTop);
                    // the two halves slide apart by the progress value
                    drawSprite(g, spriteSheet, spriteData, 51, left + 3 - shift, bottom, 36);
                    drawSprite(g, spriteSheet, spriteData, 61, left + 22 - 3 + shift, bottom, 40);
                    int lampFrame;
                    if (type == 6) {
                        lampFrame = 83;
                    } else {
                        lampFrame = 84;
                    }
                    drawSprite(g, spriteSheet, spriteData, lampFrame, left + 22 - 2 + shift, bottom - 13, 40);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    if (blockCount == 2) {
                        drawSprite(g, col, row - 3, 66);
                        drawSprite(g, col + 1, row - 3, 66);
                        break;
                    }
                    drawSprite(g, col, row - 3, 87);
                    drawSprite(g, col + 1, row - 3, 87);
                    break;
                }
            default:
                break;
        }
    }

    public synchronized void drawContent(Graphics g) {
        g.setFont(font);
        if (flying) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u8bf7\u7b49\u5019...", 50, 90, 0x10 | 4);
            flying = false;
        }
        if (hudImage != null) g.drawImage(hudImage, 0, 208, 20);
        if (super.extraProgress > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(176, 0, 64, 208);
            g.setColor(255, 255, 255);
            int levelNumber = gameMode + 1;
            g.drawString("\u7ea7\u522b:", 180, 30, 20);
            g.drawString(new StringBuffer().append(Integer.toString(levelNumber)).append("\u7ea7").toString(), 180, 45, 20);
            g.drawString("\u88ab\u63a2\u6d4b", 180, 70, 20);
            g.drawString("\u603b\u6b21\u6570:", 180, 85, 20);
            g.drawString(new StringBuffer().append(super.bestProgress).append("\u6b21").toString(), 180, 100, 20);
            // total time is counted in frames, 25 per second
            int totalSeconds = super.extraProgress / 25;
            int totalMinutes = totalSeconds / 60;
            int hours = totalMinutes / 60;
            int seconds = totalSeconds % 60;
            int minutes = totalMinutes % 60;
            int secondsTens = seconds / 10;
            int secondsOnes = seconds % 10;
            int minutesTens = minutes / 10;
            int minutesOnes = minutes % 10;
            g.drawString("\u603b\u65f6\u95f4:", 180, 125, 20);
            g.drawString(new StringBuffer().append(hours).append(":").append(minutesTens).append(minutesOnes).append(":").append(secondsTens)
                    .append(secondsOnes).toString(), 180, 140, 20);
            g.drawString("\u79d2", 180, 155, 20);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(176, 0, 64, 208);
            g.setColor(255, 255, 255);
            g.drawString("\u6ca1\u8bb0\u5f55", 177, 90, 20);
            g.drawString("\u4fdd\u5b58", 177, 105, 20);
        }
        transitionDone = true;
        if (!drawn) {
            return;
        }
        drawn = false;
        if (mode != 0) {
            if (mode == 9) {
                drawIntro(g);
            } else if (mode == 13) {
                drawResultScreen(g);
            } else {
                drawGame(g);
            }
        }
    }

    private void drawGame(Graphics g) {
        if (!loaded) {
            return;
        }
        int viewX = 0;
        int viewY = 0;
        int shiftX = 0;
        int shiftY = 0;
        int viewW = 176;
        int viewH = 208;
        if (mode == 6 || mode == 7 || mode == 8) {
            if (controlEnabled) {
                // frame around the scope view
                g.setColor(26, 77, 65);
                g.fillRect(0, 0, 176, 7);
                g.fillRect(0, 146, 176, 62);
                int sideHeight = 139;
                g.fillRect(0, 7, 7, sideHeight);
                g.fillRect(169, 7, 7, sideHeight);
            }
            g.translate(8, 8);
            viewW -= 16;
            viewH -= 71;
            g.setColor(131, 221, 118);
            g.drawRect(viewX - 1, viewY - 1, viewW + 1, viewH + 1);
            centerCamera(damage >> 4, healing >> 4, viewW, viewH);
        }
        if (gameMode == 1 && stageIndex == 5) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 60);
            g.fillRect(0, 148, 176, 60);
            int sideHeight = 88;
            g.fillRect(0, 60, 44, sideHeight);
            g.fillRect(132, 60, 44, sideHeight);
            shiftX = 44;
            shiftY = 60;
            viewW -= 88;
            viewH -= 120;
        }
        g.translate(shiftX, shiftY);
        g.setClip(viewX, viewY, viewW, viewH);
        if (mode == 11 || mode == 12) {
            // view opens from the center as zoomStep grows
            int halfW = exitTimer * 176 / 2 / 30;
            int halfH = exitTimer * 208 / 2 / 30;
            int borderX = 88 - halfW;
            int borderY = 104 - halfH;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, borderY);
            g.fillRect(0, borderY, borderX, 208 - 2 * borderY);
            g.fillRect(176 - borderX, borderY, borderX, 208 - 2 * borderY);
            g.fillRect(0, 208 - borderY, 176, borderY);
            g.setClip(borderX, borderY, halfW * 2, halfH * 2);
        }
        renderer.draw(g, viewX, viewY, viewW, viewH, cameraX, cameraY);
        drawScene(g, cameraX, cameraY);
        if (cameraX2 >= 0) {
            // corner brackets around the marker
            g.setColor(255, 255, 255);
            int centerX = cameraX2 - cameraX;
            int centerY = cameraY2 - cameraY;
            int half = markerSize / 2;
            if (markerSize > 12 || animFrame2 % 20 < 10) {
                g.drawLine(centerX - markerSize, centerY - markerSize, centerX - half, centerY - markerSize);
                g.drawLine(centerX - markerSize, centerY - markerSize, centerX - markerSize, centerY - half);
                g.drawLine(centerX + markerSize, centerY - markerSize, centerX + half, centerY - markerSize);
                g.drawLine(centerX + markerSize, centerY - markerSize, centerX + markerSize, centerY - half);
                g.drawLine(centerX - markerSize, centerY + markerSize, centerX - half, centerY + markerSize);
                g.drawLine(centerX - markerSize, centerY + markerSize, centerX - markerSize, centerY + half);
                g.drawLine(centerX + markerSize, centerY + markerSize, centerX + half, centerY + markerSize);
                g.drawLine(centerX + markerSize, centerY + markerSize, centerX + markerSize, centerY + half);
            }
        }
        g.translate(-shiftX, -shiftY);
        if (mode == 6 && !blocked3[stageIndex] || mode == 7 || mode == 8) {
            g.setColor(0, 0, 0);
            g.fillRect(viewX, viewY, viewW, viewH);
        }
        if (mode == 6 || mode == 7 || mode == 8) {
            // scope corners and crosshair
            g.setColor(131, 221, 118);
            int left = viewX + 4;
            int top = viewY + 4;
            int right = viewX + viewW - 4 - 1;
            int bottom = viewY + viewH - 4 - 1;
            g.drawLine(left, top, left + 32, top);
            g.drawLine(left, top, left, top + 26);
            g.drawLine(right, top, right - 32, top);
            g.drawLine(right, top, right, top + 26);
            g.drawLine(left, bottom, left + 32, bottom);
            g.drawLine(left, bottom, left, bottom - 26);
            g.drawLine(right, bottom, right - 32, bottom);
            g.drawLine(right, bottom, right, bottom - 26);
            int circleX = viewX + (viewW - 43) / 2;
            g.drawArc(circleX, viewY + (viewH - 43) / 2, 43, 43, 0, 360);
            g.drawLine(circleX, viewY + viewH / 2, circleX + 43, viewY + viewH / 2);
            if (mode == 6 && (blocked3[stageIndex] && tickCount % 30 < 20)) {
                g.setColor(255, 35, 55);
                g.drawString(GameMIDlet.getSecondaryString(3), left + 4, left + 4, 20);
            }
        }
        int textOffsetX = 0;
        int textOffsetY = 0;
        textOffsetX++;
        textOffsetY++;
        g.setClip(0, 0, 176, 208);
        if (controlEnabled) {
            if (mode == 6) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 140, 170, 15);
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getSecondaryString(4), 5, 140, 20);
                if (jumpCount == 0) {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (2 + jumpCount), viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + jumpCount), viewW, font.getHeight());
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * jumpCount, viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + jumpCount), viewW, font.getHeight());
                }
                if (jumpCount == 0) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                if (blocked3[stageIndex]) {
                    g.drawString(GameMIDlet.getSecondaryString(6), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                } else {
                    g.drawString(GameMIDlet.getSecondaryString(5), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                }
                if (jumpCount == 1) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                g.drawString(GameMIDlet.getSecondaryString(7), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 2 + textOffsetY, 20);
            }
            if (mode == 7) {
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getSecondaryString(8), viewX + textOffsetX, viewY + viewH + 14 + textOffsetY, 20);
            }
            if (mode == 8) {}
        }
        controlEnabled = false;
        cooldown++;
        if (mode != 6 && mode != 8 && mode != 7) {
            drawItemSlots(g);
        }
        if (mode == 1 && (blinkTimer > 0 && (blinkTimer / 10 & 1) == 1)) {
            int slot = 0;
            int icon;
            if (iconId == 72) {
                icon = 87;
            } else {
                icon = 66;
            }
            drawSprite(g, spriteSheet, spriteData, icon, 171, 5, 24);
            if (gameMode == 0) {
                g.setColor(255, 255, 255);
                g.drawString(GameMIDlet.getSecondaryString(97), 88, 203, 33);
            }
        }
        if (bonus > 0) {
            // countdown in frames, shown as m:ss; the box is cached and redrawn once a second
            int hundredths = bonus * 100 / 25;
            int seconds = hundredths / 100;
            int minutes = seconds / 60;
            int digitWidth = font.substringWidth(digitChars, 0, 1);
            int boxW = digitWidth * 4 + 4 + 2;
            int boxH = font.getHeight() + 4;
            int boxX = (176 - boxW) / 2;
            int boxY = 3;
            int imageW = boxW;
            int imageH = boxH;
            if (seconds != lastSeconds) {
                int drawX = boxX;
                int drawY = boxY;
                lastSeconds = seconds;
                int fraction = hundredths % 100;
                int secondsInMinute = seconds % 60;
                int tens = secondsInMinute / 10;
                int ones = secondsInMinute % 10;
                if (fontImage == null) {
                    fontImage = Image.createImage((imageW + 1 + 7) / 8 * 8, imageH + 1);
                }
                Graphics imageGraphics = fontImage.getGraphics();
                imageGraphics.setFont(font);
                imageGraphics.translate(-drawX, -drawY);
                imageGraphics.setColor(0, 0, 0);
                imageGraphics.drawRect(drawX, drawY, boxW, boxH);
                drawX++;
                drawY++;
                boxW -= 2;
                boxH -= 2;
                imageGraphics.setColor(30, 208, 240);
                imageGraphics.drawRect(drawX, drawY, boxW, boxH);
                drawX++;
                drawY++;
                boxW--;
                boxH--;
                imageGraphics.setColor(63, 63, 63);
                imageGraphics.fillRect(drawX, drawY, boxW, boxH);
                drawX++;
                drawY++;
                imageGraphics.setColor(30, 190, 240);
                imageGraphics.drawSubstring(digitChars, minutes, 1, drawX + 1 + digitWidth * 0, drawY + 1, 20);
                imageGraphics.drawSubstring(digitChars, 10, 1, drawX + 1 + digitWidth * 1 + 1, drawY + 1, 20);
                imageGraphics.drawSubstring(digitChars, tens, 1, drawX + 1 + digitWidth * 2, drawY + 1, 20);
                imageGraphics.drawSubstring(digitChars, ones, 1, drawX + 1 + digitWidth * 3, drawY + 1, 20);
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(boxX, boxY, imageW + 1, imageH + 1);
            g.drawImage(fontImage, boxX, boxY, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (mode == 4) {
            drawMessage(g);
        }
        if (mode == 6 || mode == 7 || mode == 8) {
            g.translate(-8, -8);
        }
        if (mode == 14) {
            drawOverlay(g, (byte) 2);
        }
    }




	private void drawEntity(Graphics graphics, int cameraX, int cameraY, int index) {
		int virtual = 0;
		if (index == -1) {
			virtual = 1;
			index = 0;
		}

		// The packed word holds the action in bits 0-4, the direction in bits 5-7, the frame
		// counter in bits 8-15, and more fields above. Index -1 still reads cell 0's word but
		// replaces position, direction, action and frame with the target fields.
		int packed = cellTable[index][2];
		int kind = packed >> 24;
		int skin = (packed >> 16) & 0xFF;
		int frameBase = (packed >> 8) & 0xFF;
		int action = packed & 0x1F;
		int dir = (packed >> 5) & 0x07;
		int entityX = cellTable[index][0];
		int entityY = cellTable[index][1];

		if (virtual != 0) {
			entityX = targetX;
			entityY = targetY;
			dir = altDirection;
			action = altTimer;
			frameBase = animFrame;
		}

		// Positions are in 1/16 pixel. The checks cull against a 176x208 screen with the sprite's
		// margin.
		int xPos = (entityX >> 4) - cameraX + 8;
		int yPos = (entityY >> 4) - cameraY - 15;
		int yDraw = ((entityY >> 4) - cameraY - 15) + 26 - 12;

		if (xPos < -8) {
			return;
		}
		if (xPos >= 176 + 8) {
			return;
		}
		if (yPos < (-26)) {
			return;
		}
		if (yPos >= 208 + 26) {
			return;
		}

		int bottomFrame = 0;
		int upperFrame = 0;

		graphics.setColor(255, 255, 255);

		boolean advanced = (virtual == 0) && ((action == 11) || (action == 13) || (action == 14));

		switch (dir) {
			case 3:
				bottomFrame = 36;
				upperFrame = 45;
				if (advanced) {
					bottomFrame = 55;
				}
				break;
			case 0:
				bottomFrame = 35;
				upperFrame = 45;
				if (advanced) {
					bottomFrame = 53;
				}
				break;
			case 2:
			case 7:
			case 5:
				bottomFrame = 34;
				upperFrame = 38;
				if (advanced) {
					bottomFrame = 54;
				}
				if ((action == 1) || (action == 17)) {
					upperFrame = 43;
				}
				break;
			case 1:
			case 6:
			case 4:
				bottomFrame = 37;
				upperFrame = 48;
				if (advanced) {
					bottomFrame = 56;
				}
				if ((action == 1) || (action == 17)) {
					upperFrame = 41;
				}
		}

		if (virtual != 0) {
			// The target copy uses frames 30 lower, so 36 becomes 6.
			bottomFrame = bottomFrame - 30;
		}

		int idx;
		switch (action) {
			case 13:
			case 2:
				// One pose lasts 5 frame-counter steps. For example, a frameBase of 12 gives
				// (12/5)%4 = 2, which adds a bob of 0.
				idx = (frameBase / 5) % (bobOffsets.length);
				upperFrame = upperFrame + bobOffsets[idx];
				break;
			case 6:
				upperFrame = 43;
				if (frameBase >= 5) {
					upperFrame = upperFrame + 1;
				}
				if (frameBase < 5) {
					bottomFrame = 34;
				}
				break;
			case 3:
				upperFrame = 41;
				if (frameBase < 5) {
					upperFrame = upperFrame + 1;
				}
				if (frameBase < 5) {
					if (dir == 3)
						bottomFrame = 36;
					if (dir == 0)
						bottomFrame = 35;
				}
				break;
			case 7:
				switch (frameBase / 5) {
					case 0:
						bottomFrame = 35;
						upperFrame = 44;
						break;

					case 1:
						bottomFrame = 34;
						upperFrame = 43;
						break;

					case 2:
						bottomFrame = 36;
						upperFrame = 44;
						break;
				}
				break;
			case 4:
				upperFrame = 41;
				if (frameBase >= 5) {
					upperFrame = upperFrame + 1;
				}
				if (frameBase < 5) {
					bottomFrame = 37;
				}
				break;
			case 5:
				upperFrame = 43;
				if (frameBase < 5) {
					upperFrame = upperFrame + 1;
				}
				if (frameBase < 5) {
					if (dir == 3)
						bottomFrame = 36;
					if (dir == 0)
						bottomFrame = 35;
				}
				break;
			case 8:
				switch (frameBase / 5) {
					case 0:
						bottomFrame = 34;
						upperFrame = 43;
						break;

					case 1:
						bottomFrame = 36;
						upperFrame = 44;
						break;

					case 2:
						bottomFrame = 36;
						upperFrame = 42;
						break;

					case 3:
						bottomFrame = 37;
						upperFrame = 41;
						break;
				}
				break;
			case 9:
				switch (frameBase / 5) {
					case 0:
						bottomFrame = 36;
						upperFrame = 42;
						break;

					case 1:
						bottomFrame = 37;
						upperFrame = 41;
						break;

					case 2:
						bottomFrame = 35;
						upperFrame = 42;
						break;
				}
				break;
			case 10:
				switch (frameBase / 5) {
					case 0:
						bottomFrame = 37;
						upperFrame = 41;
						break;

					case 1:
						bottomFrame = 35;
						upperFrame = 42;
						break;

					case 2:
						bottomFrame = 35;
						upperFrame = 44;
						break;

					case 3:
						bottomFrame = 34;
						upperFrame = 43;
						break;
				}
				break;
			default:
				break;
		}

		if (action == 12) {
			drawSprite(graphics, spriteSheet, spriteData, 60, xPos, yDraw, 17);
		} else {
			drawSprite(graphics, spriteSheet, spriteData, upperFrame, xPos, yDraw, 17);
			drawSprite(graphics, spriteSheet, spriteData, bottomFrame, xPos, yPos, 17);
		}

		int tileTopCol = entityX >> 4;
		int tileMidRow = entityY >> 4;
		int tileTopRow = tileMidRow - 15;
		int tileBottomRow = tileTopRow + 26;
		int tileLeftCol = tileTopCol;
		int tileRightCol = tileLeftCol + 17;

		if (action == 12) {
			tileLeftCol = tileTopCol + (17 - getSpriteWidth(spriteData, 60)) / 2;
			tileRightCol = tileLeftCol + getSpriteWidth(spriteData, 60);
		}

		boolean bl = drawVisibleTiles(graphics, tileLeftCol, tileTopRow, tileRightCol, tileBottomRow, tileMidRow);
		if (bl) {
			// The expression x % 1 is always 0, so this frame is always 2.
			int icon = 2 + tickCount / 10 % 1;
			drawSprite(graphics, spriteSheet, spriteData, icon, xPos, yPos - 5, 33);
		}

		if (action == 11) {
			// Frames 57-59 cover frameBase 0-29. Later values draw nothing.
			int ico = frameBase / 10;
			if (ico <= 2)
				drawSprite(graphics, spriteSheet, spriteData, 57 + ico, xPos, yPos, 33);
		}
	}

	private void drawItemSlots(Graphics graphics) {
		int im = 0;
		for (int p = 0; p < buttonsHeld.length; p++) {
			if (buttonsHeld[p]) {
				// The hovered slot blinks, hidden for 5 of every 10 ticks.
				if (hoverIndex == p && tickCount % 10 < 5)
					continue;
				if (p == 0)
					im = 63;
				if (p == 1)
					im = 62;
				if (p == 2)
					im = 81;
				// The slots sit 20 px apart at x 13, 33 and 53.
				int x = 13 + 20 * p;
				int y = 189;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(x, y, 18, 17);
				graphics.setColor(30, 190, 240);
				graphics.drawRect(x + 1, y + 1, 15, 14);
				drawSprite(graphics, spriteSheet, spriteData, im, x + 1 + 8, y + 8, 3);
			}
		}
	}

	private void drawPath(Graphics graphics, int camX, int camY, int pos) {
		int x1 = commandBuffer[++pos];
		int y1 = commandBuffer[++pos];
		int x2 = commandBuffer[++pos];
		int y2 = commandBuffer[++pos];
		int step = commandBuffer[++pos];
		int type = commandBuffer[++pos];
		int flag = commandBuffer[++pos];
		// When bit 0 of the type is set, the path is hidden once the current stage's flag is set.
		if (((type & 1) != 0) && savedFlagsB[stageIndex])
			return;

		if (x2 != x1) {
			// A horizontal path spans the cells between x1 and x2 in 11-px units. For x1=2 and
			// x2=5 it covers 33 to 54 px, with red and grey lines 10 px apart.
			int dx1 = ((x1 + 1) * 11 - camX);
			int dx2 = (x2 * 11 - 1 - camX);
			int dy1 = (y1 * 11 - 5 - camY);
			int dy2 = (y1 * 11 + 5 - camY);
			graphics.setColor(127, 127, 127);
			graphics.drawLine(dx1, dy2, dx2, dy2);
			graphics.setColor(255, 0, 0);
			graphics.drawLine(dx1, dy1, dx2, dy1);
		} else {
			int dx = (x1 * 11 + 5 - camX);
			int dy1 = (y1 * 11 - 5 - camY);
			int dy2 = (y2 - 2) * 11 - camY - 1;
			graphics.setColor(255, 0, 0);
			graphics.drawLine(dx, dy1, dx, dy2);
		}
	}

	private void drawIntro(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 208);
		int y = 208 - font.getHeight() * 3 - 10;
		graphics.setColor(255, 255, 255);
		// Integer division truncates toward zero, so the first character appears at introTimer 19:
		// (19-20)/2+1 = 1. After that, one character appears every 2 ticks.
		int beg = (introTimer - 20) / 2 + 1;
		int beg2 = (introTimer - 40) / 2 + 1;
		int end = Math.min(beg, firstLine.length());
		// The second text starts counting only after firstLine's characters, so it begins once the
		// first line is complete.
		int end2 = Math.min(Math.max(0, beg2 - (firstLine.length())), infoText.length());
		if (end > 0) {
			graphics.drawSubstring(firstLine, 0, end, 10, y, 20);
		}
		y = y + font.getHeight();

		if (end2 > 0) {
			int min = 156;
			int last = end2;
			// This backs up to earlier spaces until the text fits in 156 px, the 176-px width less
			// the two 10-px margins. A word with no space before it stops the search and is drawn
			// unbroken.
			while (font.substringWidth(infoText, 0, last) >= min) {
				int space = infoText.lastIndexOf(' ', last - 1);
				if (space == -1) {
					break;
				}
				last = space;
			}
			int offset;
			if (last != end2) {
				offset = last;
				graphics.drawSubstring(infoText, 0, offset, 10, y, 20);
				y += font.getHeight();
				// This skips the space at the wrap point.
				offset++;
			} else {
				offset = 0;
			}

			// While the second line is still typing and too wide, its start moves one character
			// per frame through pauseTimer.
			if (font.substringWidth(infoText, offset + pauseTimer, end2 - offset - pauseTimer) >= min &&
					end2 < infoText.length()) {
				pauseTimer++;
			}
			graphics.drawSubstring(infoText, offset + pauseTimer, end2 - offset - pauseTimer, 10, y, 20);
		}
	}

	private void drawEventIcon(Graphics graphics, int camX, int camY, int pos) {
		byte tp = recordBytes[pos];
		if (recordBytes[++pos] != stageIndex) {
			return;
		}
		int x = recordBytes[++pos];
		int y = recordBytes[++pos];
		int midX = x * 11 - camX;
		int midY = y * 11 - camY;
		// Each icon shows only until its item is held. 0x42 maps to slot 1, 0x46 to slot 2 and
		// 0x43 to slot 0, using the same frames as the item bar.
		if (tp == 0x42) {
			if (!buttonsHeld[1])
				drawSprite(graphics, spriteSheet, spriteData, 62, midX, midY, 20);
		}
		if (tp == 0x46) {
			if (!buttonsHeld[2])
				drawSprite(graphics, spriteSheet, spriteData, 81, midX, midY, 20);
		}
		if (tp == 0x43) {
			if (!buttonsHeld[0])
				drawSprite(graphics, spriteSheet, spriteData, 63, midX, midY, 20);
		}
	}

	/**
	 * The sprite table holds four shorts per frame: sheet x, sheet y, width and height. The whole
	 * sheet is drawn shifted, and a clip limited to the frame rectangle shows just that frame.
	 */
	private void drawSprite(Graphics graphics, Image image, short[] sprite, int index, int x, int y, int anchor) {
		int src = 4 * index;
		short srcX = sprite[src];
		short srcY = sprite[src + 1];
		short width = sprite[src + 2];
		short height = sprite[src + 3];
		// The bits match Graphics anchors: 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER. So 17 is
		// top-centre, 33 is bottom-centre, 3 is the centre and 20 is top-left.
		if ((anchor & 0x8) > 0) {
			x = x - width;
		}
		if ((anchor & 0x20) > 0) {
			y = y - height;
		}
		if ((anchor & 0x1) > 0) {
			x = x - width / 2;
		}
		if ((anchor & 0x2) > 0) {
			y = y - height / 2;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int ipx = Math.max(x, clipX);
		int ipy = Math.max(y, clipY);
		int tx = Math.min(x + width, clipX + clipWidth);
		int ty = Math.min(y + height, clipY + clipHeight);
		// When the frame lies wholly outside the current clip, nothing is drawn and the clip stays
		// untouched. Otherwise the caller's clip is restored afterwards.
		if (tx - ipx > 0 && ty - ipy > 0) {
			graphics.setClip(ipx, ipy, tx - ipx, ty - ipy);
			graphics.drawImage(image, x - srcX, y - srcY, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private void drawOverlay(Graphics graphics, byte action) {
		int x = 0;
		int y = 0;
		int width = 176;
		int height = 204;
		switch (action) {
			case 1:
				graphics.setColor(255, 0, 0);
				for (int i = 0; i < 2; i++) {
					graphics.drawRect(x, y, width, height);
					x++;
					width = width - 2;
					y++;
					height = height - 2;
				}
				break;
			case 2:
				y = 0;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(x, y, width, height);
				graphics.setColor(255, 0, 0);
				for (int i = 0; i < 2; i++) {
					graphics.drawRect(x, y, width, height);
					x++;
					width = width - 2;
					y++;
					height = height - 2;
				}
				AppSettings settings = super.helper;
				if (AppSettings.billingState != 0) {
					graphics.drawString("立刻过关", 88, y + font.getHeight(), 17);
					graphics.drawString("需支付" + 2 + "元信息费", 88, y + font.getHeight() * 2 + 5, 17);
					graphics.drawString("1元/次(不含通信费)", 88, y + font.getHeight() * 3 + 5, 17);
					graphics.drawString("/", 88, y + font.getHeight() * 5, 17);
					graphics.setColor(255, 255, 255);
					// The chosen option is drawn white and the other red, either side of the "/".
					if (jumpLatched) {
						graphics.drawString("付费", 88 - (font.getSize() * 2), y + font.getHeight() * 5, 24);
					} else {
						graphics.drawString("返回", 88 + (font.getSize() * 2), y + font.getHeight() * 5, 20);
					}
					graphics.setColor(255, 0, 0);
					if (jumpLatched) {
						graphics.drawString("返回",
								88 + (font.getSize() * 2), y + font.getHeight() * 5, 20);
					} else {
						graphics.drawString("付费", 88 - (font.getSize() * 2), y + font.getHeight() * 5, 24);
					}
				} else {
					graphics.drawString("付费成功,恭喜过关", 88, y + font.getHeight() * 2 + 5, 17);
				}
				break;
			default:
				break;
		}
	}

	private void drawPlayer(Graphics graphics, int camX, int camY) {
		int drawX = (playerX >> 4) - camX;
		int drawX2 = drawX + 7;
		int drawY = ((playerY >> 4) - camY - 18);
		int drawY2 = drawY + (animOffset >> 4) + 14;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		int index = 0;
		int action = 1;
		switch (subState) {
			case 13:
			case 1: {
				switch (cooldownFrames) {
					case 0:
						index = 17;
						break;
					case 1:
						index = 31;
						break;
					case 2:
						index = 8;
						break;
					case 3:
						index = 26;
						break;
					case 4:
						index = 14;
						break;
					case 5:
						index = 11;
						break;
					case 6:
						index = 23;
						break;
					case 7:
						index = 20;
						break;
				}
				// animIndex must stay below 16, since animIndex/4 indexes the 4-entry bob table
				// directly.
				int idx = animIndex / 4;
				index = index + bobOffsets[idx];
				break;
			}
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 2:
			case 3:
			case 4:
			case 5:
			case 12: {
				action = 17;
				int idx = (animFrame3 / 4) % (bobOffsets.length);
				index = action + bobOffsets[idx];
				int clipTop = ((playerY >> 4) - camY - 33);
				if (mode == 5) {
					if (subFlag == 0) {
						graphics.setClip(drawX, this.nextStep * 11 - camY, 14, 11);
					} else {
						graphics.setClip(drawX, this.nextStep * 11 - camY, 14, 22);
					}
				} else {
					// clipTop lies 15 px above drawY, so the height is 29+15+11 = 55 px. Parts of
					// the 14-px-wide column outside that range are hidden.
					graphics.setClip(drawX, clipTop, 14, (29 + (drawY - clipTop) + 11));
				}
				break;
			}
			case 0: {
				switch (cooldownFrames) {
					case 2:
					case 3:
					case 5:
					case 7:
						index = 30;
						break;

					case 0:
					case 1:
					case 4:
					case 6:
						index = 29;
						break;
				}
				break;
			}
			default: {
			}
		}
		boolean bl = false;
		drawSprite(graphics, spriteSheet, spriteData, index, drawX2, drawY2, 3);
		// The clip is restored before tiles are redrawn over the player, so the covering tiles are
		// not cut to the sprite column.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		int tileColLeft = playerX >> 4;
		int tileRowMid = playerY >> 4;
		int tileRowTop = tileRowMid - 18;
		int tileRowBottom = tileRowTop + 29;
		int tileColRight = tileColLeft + 14;
		if (subState == 4 || subState == 3 || subState == 6 || subState == 7 || mode == 5) {
			// The two tile rows from nextStep are repainted over the player, indexed row-major by
			// mapWidth. In mode 5 only the column right of the first one is drawn.
			for (int xt = nextStep; xt < nextStep + 2; xt++) {
				for (int xx = tileColLeft / 11; xx * 11 < tileColRight; xx++) {
					if (mode == 5) {
						xx++;
					}
					byte tile = tileData[xt * mapWidth + xx];
					byte tb = colorIndex[tile];
					// A colorIndex value of 127 means the tile is drawn as itself.
					if (tb == 127) {
						tb = tile;
					}
					drawSprite(graphics, xx, xt, tb);
					if (mode == 5) {
						break;
					}
				}
			}

			bl = true;
		}

		if (bl == false) {
			bl = drawVisibleTiles(graphics, tileColLeft, tileRowTop, tileColRight, tileRowBottom, tileRowMid);
		}
		if (mode == 5) {
			bl = true;
		}
		if (subState == 7 || subState == 6) {
			bl = true;
		}
		if (bl) {
			// Modulo 1 gives 0 every time, so frame 0 is drawn.
			int icon = (0 + tickCount / 10) % (1 - 0);
			drawSprite(graphics, spriteSheet, spriteData, icon, drawX2, (drawY2 - 5 - 14), 33);
		}
	}

	/**
	 * Each draw-list entry packs a sort key (y) in the high 16 bits, a kind in bits 8-15 (0
	 * player, 1 cell entity, 2 object, 3 path, 4 target copy) and an index in the low byte. The
	 * index must stay below 256, and the key below 32768, or it spills into the kind bits or flips
	 * the sign and breaks the ordering.
	 */
	private void drawScene(Graphics graphics, int camX, int camY) {
		// Draw list entries: sort key (y) in the high 16 bits, kind in bits 8-15, index in the low byte.
		int pos = 0;
		// The list is built only once. Later frames skip the scans and refresh only the keys of
		// moving kinds 0, 4 and 1, reusing cursorX as the entry count, so object and path entries
		// keep their first keys.
		if (!debugMode) {
			if (mode != 6 && mode != 7 && mode != 8) {
				int adder;
				adder = playerY;
				adder = adder << 16;
				adder = adder + 0;
				adder = adder + 0;
				animTable[pos++] = adder;
				if (cameraLocked2) {
					adder = targetY;
					adder = adder << 16;
					adder = adder + 1024;
					adder = adder + 0;
					animTable[pos++] = adder;
				}
			}
			for (int i = this.startIndex; i < endIndex; i++) {
				int hw;
				hw = cellTable[i][1];
				hw = hw << 16;
				hw = hw + 256;
				hw = hw + i;
				animTable[pos++] = hw;
			}
			// Record lengths must match the reader. Types 1 and 2 take 6 bytes, 3, 6 and 8 take 5,
			// 5 takes 8, 10 and 12 take 3, 11 takes 5 and 69 takes 4, counting the loop's own
			// step. An unknown type advances one byte.
			for (int xt = 0; xt < commandBuffer.length; xt++) {
				int type = commandBuffer[xt];
				int npos = xt;
				switch (type) {
					case 1:
					case 2: {
						xt += 5;
						break;
					}
					case 3:
					case 6:
					case 8: {
						byte evt = commandBuffer[++xt];
						int x = commandBuffer[++xt];
						// Multiplication binds before the shift, so 5 becomes (5*11)<<4 = 880.
						// That is the cell in 11-pixel units, scaled to the same 1/16-pixel units
						// as the y values.
						x = x * 11 << 4;
						byte kind = commandBuffer[++xt];
						byte engine = commandBuffer[++xt];
						int adder = x;
						adder = adder << 16;
						adder = adder + 512;
						adder = adder + npos;
						animTable[pos++] = adder;
						break;
					}
					case 5: {
						byte evt = commandBuffer[++xt];
						int y = commandBuffer[++xt];
						y = y * 11 << 4;
						byte kind = commandBuffer[++xt];
						byte engine = commandBuffer[++xt];
						xt += 3;
						int adder = y;
						adder = adder << 16;
						adder = adder + 768;
						adder = adder + npos;
						animTable[pos++] = adder;
						break;
					}
					case 10:
					case 12:
						xt += 2;
						break;
					case 11:
						xt += 4;
						break;
					case 69:
						xt += 3;
						break;
				}
			}
			cursorX = pos;
		} else {
			for (int i = 0; i < cursorX; i++) {
				int tp = (animTable[i] >> 8) & 0xFF;
				int indx = animTable[i] & 0xFF;
				switch (tp) {
					case 0: {
						int adder = playerY;
						adder = adder << 16;
						adder = adder + 0;
						adder = adder + 0;
						animTable[i] = adder;
						break;
					}
					case 4: {
						int adder = targetY;
						adder = adder << 16;
						adder = adder + 1024;
						adder = adder + 0;
						animTable[i] = adder;
						break;
					}
					case 1: {
						int adder;
						adder = cellTable[indx][1];
						adder = adder << 16;
						adder = adder + 256;
						adder = adder + indx;
						animTable[i] = adder;
						break;
					}
				}
			}
		}
		// Types 66, 67 and 70 are 4-byte records (type, stage, x, y) whose icon is drawn at once,
		// outside the sorted list. Type 68 spans 7 bytes, 72 and 74 span 8, and 73 spans 4.
		for (int xt = 0; xt < recordBytes.length; xt++) {
			byte type = recordBytes[xt];
			int npos = xt;
			switch (type) {
				case 66:
				case 67:
				case 70: {
					drawEventIcon(graphics, camX, camY, xt);
					xt += 3;
					break;
				}
				case 68: {
					xt += 6;
					break;
				}
				case 72:
				case 74: {
					xt += 7;
					break;
				}
				case 73: {
					xt += 3;
					break;
				}
			}
		}
		debugMode = true;
		// This is an insertion sort on the key alone. The list stays in last frame's order, so
		// most passes stop at the first pair already in order, where setting j to 0 ends the inner
		// loop.
		for (int i = 0; i < cursorX - 1; i++) {
			for (int j = i; j >= 0; j--) {
				if ((animTable[j] >> 16) > (animTable[j + 1] >> 16)) {
					int tmp = animTable[j];
					animTable[j] = animTable[j + 1];
					animTable[j + 1] = tmp;
				} else {
					j = 0;
				}
			}
		}
		for (int i = 0; i < cursorX; i++) {
			int tp = (animTable[i] >> 8) & 0xFF;
			int indx = animTable[i] & 0xFF;
			switch (tp) {
				case 0: {
					drawPlayer(graphics, camX, camY);
					break;
				}
				case 4: {
					drawEntity(graphics, camX, camY, -1);
					break;
				}
				case 1: {
					drawEntity(graphics, camX, camY, indx);
					break;
				}
				case 2: {
					drawObject(graphics, camX, camY, indx);
					break;
				}
				case 3: {
					drawPath(graphics, camX, camY, indx);
					break;
				}
			}
		}
	}






  private void drawResultScreen(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(30, 190, 240);
    graphics.drawRect(1, 1, 173, 205);
    graphics.setColor(30, 190, 240);

    int y = 8;
    if(!this.fullScreen) {
      int maxWidth = 160;
      int numChars = infoText.length();
      // shorten the first line at a space until it fits
      while(font.substringWidth(infoText, 0, numChars) >= maxWidth) {
        int spaceIndex = infoText.lastIndexOf(' ', numChars - 1);
        if(spaceIndex == -1) {
          break;
        }
        numChars = spaceIndex;
      }

      if(numChars != infoText.length()) {
        graphics.drawSubstring(infoText, 0, numChars, 88, y, 17);
        y += font.getHeight();

        // numChars + 1 skips the space that ended the first line; for "ab cd" numChars is 2, so
        // the lines are "ab" and "cd".
        graphics.drawString(infoText.substring(numChars + 1) + " " + GameMIDlet.getSecondaryString(92), 88, y, 17);
      } else {
        graphics.drawString(infoText, 88, y, 17);
        y += font.getHeight();
        graphics.drawString(GameMIDlet.getSecondaryString(92), 88, y, 17);

      }
    } else {
      graphics.drawString(GameMIDlet.getSecondaryString(90), 88, y, 17);
      y += font.getHeight();
      graphics.drawString(GameMIDlet.getSecondaryString(91), 88, y, 17);
    }

    if(overlayImage == null) {
      // dropTimer / 25 is taken as whole seconds and split into h:mm:ss; for example 9000 gives
      // 360 s, shown as "0:06:00". The text is built once and cached in overlayImage, so the star
      // count below is also fixed on the first draw.
      int timeInSeconds = dropTimer / 25;
      int timeInMinutes = timeInSeconds / 60;
      int timeInHours = timeInMinutes / 60;
      int timeSeconds = timeInSeconds % 60;
      int timeMinutes = timeInMinutes % 60;
      int secOnes = timeSeconds / 10;
      int timeModulo = timeSeconds % 10;
      int minOnes = timeMinutes / 10;
      timeInMinutes = timeMinutes % 10;
      overlayImage = timeInHours + ":" + minOnes + timeInMinutes + ":" + secOnes + timeModulo;
      if(fullScreen) {
        attackCooldown = 1;
        if(timeInSeconds / 60 < 60) ++attackCooldown;
        if(timeInSeconds / 60 < 25) ++attackCooldown;
        // nextStep starts at 1 and gains one per condition met, so it never exceeds the five star
        // slots drawn below.
        if(deathCount < 40) ++attackCooldown;
        if(deathCount < 15) ++attackCooldown;
      }
    }

    y += font.getHeight() + font.getHeight();
    graphics.drawString(GameMIDlet.getSecondaryString(93), 8, y, 20);
    graphics.drawString(overlayImage, 168, y, 24);
    y += font.getHeight();
    if(gameMode != 0) {
      graphics.drawString(GameMIDlet.getSecondaryString(94), 8, y, 20);
      graphics.drawString("" + deathCount, 168, y, 24);
    }
    if(fullScreen) {
      y += font.getHeight() * 2;
      graphics.drawString(GameMIDlet.getSecondaryString(89), 8, y, 20);
      graphics.setColor(255, 255, 0);
      for(int i = 0; i < attackCooldown; i++) {
        // Stars are right-anchored (24 = TOP|RIGHT), so slot 4 ends at x 168 and each lower slot
        // sits one star width further left.
        graphics.drawString("*", 168 - font.stringWidth("*") * (4 - i), y, 24);
      }
      graphics.setColor(63, 63, 63);
      for(int i = attackCooldown; i < 5; i++) {
        graphics.drawString("*", 168 - font.stringWidth("*") * (4 - i), y, 24);
      }
    } else if(gameMode != 1 && gameMode != 3) {
      graphics.drawString(GameMIDlet.getSecondaryString(95), 120, 312, 33);
    } else if((phase < 1) || (phase == 1 && gameMode == 3)) {
      drawOverlay(graphics, (byte) 1);
    } else {
      graphics.drawString(GameMIDlet.getSecondaryString(95), 120, 312, 33);
    }
  }

  private void drawSprite(Graphics graphics, int centerX, int centerY, int index) {
    // Cells are 11 pixels wide; the arguments are cell indices, while the camera is in pixels.
    int x = centerX * 11 - cameraX;
    int y = centerY * 11 - cameraY;
    // Sprites are 11x11 tiles packed row by row. With a 110-pixel sheet, index 13 gives source
    // (33, 11).
    int imgX = index * 11 % spriteSheet2.getWidth();
    int imgY = index * 11 / spriteSheet2.getWidth() * 11;
    pixelBuf[0] = (short) imgX;
    pixelBuf[1] = (short) imgY;
    pixelBuf[2] = (short) 11;
    pixelBuf[3] = (short) 11;
    drawSprite(graphics, spriteSheet2, pixelBuf, 0, x, y, 20);
  }

  public void stop() {
    super.stop();
    try {
      // Failures from AppInitializer.stop are swallowed so stop always completes after super.stop.
      AppInitializer.stop();
    } catch(Exception e) {
    }
  }

  private void beginLevel() {
    dialogRow = 24;
    battleResult = 0;
    animating = true;
    AppInitializer.play(11);
    layoutText(keyChars[dialogRow][battleResult]);
  }

  private void updateSlide(int frame) {
    updateTileFlags();
    updateEntities();
    updateObjects();
    switch(subState) {
      case 2: {
        animOffset -= 16;
        animFrame3++;
        int offset = recordPos;
        byte header = commandBuffer[offset];
        // After 70 frames, the six bytes at slideDataIndex are read as header, source cell, target
        // room, target cell. Room numbers are stored 1-based, hence the - 1.
        if(animFrame3 > 69) {
          byte sourceX = commandBuffer[++offset];
          byte sourceY = commandBuffer[++offset];
          byte targetRoom = commandBuffer[++offset];
          byte targetX = commandBuffer[++offset];
          byte targetY = commandBuffer[++offset];
          centerInCell(targetX, targetY, 2, 2);
          moveSpeed = 5;
          currentAnim = -1;
          introDone = true;
          changeState(targetRoom - 1, 2);
          // 656 is 41 steps of 16, the step size the slide cases add or subtract each frame.
          animOffset = 656;
          animFrame3 = 0;
          nextStep = targetY + 1;
        }
        break;
      }
      case 3:
        animOffset -= 16;
        animFrame3++;
        if(animFrame3 > 41) {
          mode = 1;
        }
        break;
      case 4: {
        animOffset += 16;
        animFrame3++;
        int offset = recordPos;
        byte header = commandBuffer[offset];
        if(animFrame3 > 41) {
          byte sourceX = commandBuffer[++offset];
          byte sourceY = commandBuffer[++offset];
          byte targetRoom = commandBuffer[++offset];
          setCellPosition(commandBuffer[++offset], commandBuffer[++offset]);
          moveSpeed = 6;
          currentAnim = -1;
          introDone = true;
          changeState(targetRoom - 1, 2);
          animOffset = -1104;
          animFrame3 = 0;
        }
        break;
      }
      case 5:
        animOffset += 16;
        animFrame3++;
        if(animFrame3 > 69) {
          mode = 1;
        }
        break;
      case 6:
        animOffset += 27;
        animFrame3++;
        if(animFrame3 > 14) {
          mode = 5;
          subState = 8;
        }
        break;
      case 7:
        animOffset -= 27;
        animFrame3++;
        if(animFrame3 > 14) {
          mode = 1;
          int cellX = (playerX >> 4) / 11;
          int cellY = (playerY >> 4) / 11;
          // If the cell the slide ended in is blocked, the player is pushed to the left edge of
          // the next cell; cellX 3 gives 4 * 11 << 4 = 704.
          if(blocked[cellY * mapWidth + cellX] > 0) {
            playerX = (cellX + 1) * 11 << 4;
          }
        }
        break;
      case 13:
        // leave the room over the edge given by jitterCooldown
        if(cooldownFrames == 0) {
          playerY -= 1 * 27;
          if((playerY < -368) && (!alarmOn || targetY <= 0)) {
            playerX += colShift * 11 << 4;
            moveSpeed = 4;
            currentAnim = -1;
            introDone = true;
            changeState(directionB - 1, 1);
          }
        } else if(cooldownFrames == 1) {
          playerX -= 1 * 27;
          if(playerX < -224 && (!alarmOn || targetX <= 0)) {
            playerY += directionF * 11 << 4;
            moveSpeed = 3;
            currentAnim = -1;
            introDone = true;
            changeState(directionD - 1, 1);
          }
        } else if(cooldownFrames == 2) {
          playerX += 1 * 27;
          if((playerX >= mapWidth * 11 << 4) && (!alarmOn || targetX >= (mapWidth - 1) * 11 << 4)) {
            playerY += directionF * 11 << 4;
            moveSpeed = 2;
            currentAnim = -1;
            introDone = true;
            changeState(directionA - 1, 1);
          }
        } else if(cooldownFrames == 3) {
          playerY += 1 * 27;
          if((playerY >= mapHeight * 11 + 18 << 4) && (!alarmOn || targetY >= (mapHeight - 1) * 11 << 4)) {
            playerX += colShift * 11 << 4;
            moveSpeed = 1;
            currentAnim = -1;
            introDone = true;
            changeState(directionC - 1, 1);
          }
        }
        animIndex++;
        // bobFrame wraps at 16, four frames per entry of bobOffsets.
        if(animIndex == 4 * bobOffsets.length) animIndex = 0;
        break;
      default:
        break;
    }
  }

  private void updateTurn(int frame) {
    if(consumeAction() || checkGameOver()) {
      if(finished) {
        if(exiting) {
          loadLevel2(4);
        } else {
          introDone = false;
        }
        restartLevel();
        ((GameScreen2) this).active = false;
      } else {
        bossHp++;
        // A dialog line advances once bossHp * 4 reaches delay; delay 40 needs 10 counts. A stop
        // request first takes counts back, then steps to the previous line.
        if(bossHp * 4 >= delay) {
          if(fullScreen) {
            this.mode = 13;
          } else if(battleResult == -1) {
            mode = 1;
            resetFlags();
          } else {
            battleResult++;
            if(battleResult >= keyChars[dialogRow].length) {
              this.mode = 1;
              // ready is set only by beginLevel, so the room change at the end of that dialog
              // happens once.
              if(animating) {
                animating = false;
                introDone = true;
                changeState(-1, 1);
              }
            } else {
              layoutText(keyChars[dialogRow][battleResult]);
            }
          }
        }
      }
    }
    if(consumeStopRequest()) {
      if(bossHp > 0) {
        bossHp--;
      } else if(battleResult > 0) {
        battleResult--;
        layoutText(keyChars[dialogRow][battleResult]);
      }
    }
  }

  private void updateAfterMove(int frame) {
    actCounter++;
    if(inBattle) {
      dialogRow = 0;
      battleResult = 0;
      layoutText(keyChars[dialogRow][battleResult]);
      inBattle = false;
    }
    // speed is forced negative here, so the hover block at the end runs only if a call in between
    // sets it back to zero or more.
    if(cameraX2 <= 0) {
      cameraX2 = -2;
    } else {
      cameraX2 = -1;
    }
    hoverIndex = -1;
    updateTileFlags();
    moveCharacter();
    updateEntities();
    if(cameraLocked2) checkGoal();
    updateObjects();
    if(blinkTimer > 0) {
      blinkTimer--;
      // While blinkTimer runs and nothing has changed, an action opens dialog row pendingValue
      // instead.
      if(!changed) {
        if(consumeAction()) {
          dialogRow = pendingValue;
          battleResult = 0;
          layoutText(keyChars[dialogRow][battleResult]);
          blinkTimer = 0;
        }
      }
    }
    ready = true;
    tickCount++;

    if(cameraX2 >= 0) {
      // Adding 3 flips the parity of hoverTicks every frame, so hoverAmplitude drops by 3 every
      // second frame and stops at 12 or below; 30 goes 27, 24 ... 12.
      animFrame2 += 3;
      if(markerSize > 12) {
        if(animFrame2 % 2 == 0) {
          markerSize -= 3;
        }
      }
    }
  }

  private void updateCamera(int frame) {
    actCounter++;

    if(hasKey) {
      // jumpCount is a two-entry menu cursor kept in 0..1; needKey moves up and keyDown moves
      // down.
      if(jumpCount > 0) {
        jumpCount--;
        controlEnabled = true;
      }
    }
    if(facingRight) {
      if(jumpCount < 1) {
        jumpCount++;
        controlEnabled = true;
      }
    }

    if(consumeAction()) {
      if(jumpCount == 0) {
        blocked3[stageIndex] = !blocked3[stageIndex];
      }
      if(jumpCount == 1) {
        moveSpeed = 8;
        introDone = true;
        changeState(savedStage, 1);
        ready = true;
      }
      controlEnabled = true;
    }

    // The pan tours the map border at 28 sub-units per frame: up, then right, then down, then
    // left, then up again. damage is the x position and healing the y position.
    switch(healthPoints) {
      case 0:
        //up
        healing -= 28;
        if(healing < 0) {
          healthPoints = 2;
        }
        break;
      case 1:
        //left
        damage -= 28;
        if(damage < 0) {
          healthPoints = 0;
        }
        break;
      case 2:
        //right
        damage += 28;
        if(damage >= mapWidth * 11 << 4) {
          healthPoints = 3;
        }
        break;
      case 3:
        //down
        healing += 28;
        if(healing >= mapHeight * 11 << 4) {
          healthPoints = 1;
        }
        break;
      default:
        break;
    }

    for(int i = startIndex; i < endIndex; i++) {
      updateEntity(i);
    }
    tickCount++;
  }

  private void updateDrag(int frame) {
    updateTileFlags();
    int ptr = recordOffset;
    // Seven bytes per record: switch cell, two end cells, then a flag byte. The low nibble holds
    // the x flag and the high nibble the y flag. b is signed, so b >> 4 can be negative.
    byte switchX = recordBytes[ptr];
    byte switchY = recordBytes[++ptr];
    byte minX = recordBytes[++ptr];
    byte minY = recordBytes[++ptr];
    byte maxX = recordBytes[++ptr];
    byte maxY = recordBytes[++ptr];
    byte b = recordBytes[++ptr];
    int xFlags = b & 0x0f;
    int yFlags = b >> 4;
    int oldX = playerX;
    int oldY = playerY;

    // setCellPosition writes playerX2/playerY, so it is used to convert the end cells to world
    // units and the position is restored right after.
    setCellPosition(minX, minY);
    int actualMinX = playerX;
    int actualMinY = playerY;
    setCellPosition(maxX, maxY);
    int actualMaxX = playerX;
    int actualMaxY = playerY;
    this.playerX = oldX;
    this.playerY = oldY;

    // The two end cells may be stored in either order, so bounds are sorted before clamping.
    int maxX2 = Math.max(actualMinX, actualMaxX);
    int minX2 = Math.min(actualMinX, actualMaxX);
    int maxY2 = Math.max(actualMinY, actualMaxY);
    int minY2 = Math.min(actualMinY, actualMaxY);
    int prevY = playerY;

    switch(subState) {
      case 9:
        this.playerX -= 1 * 27;
        if(this.playerX <= minX2) {
          this.playerX = minX2;
          subState = 8;
        }
        break;
      case 10:
        this.playerX += 1 * 27;
        if(this.playerX >= maxX2) {
          this.playerX = maxX2;
          subState = 8;
        }
        break;
      case 11:
        this.playerY -= 1 * 27;
        if(this.playerY <= minY2) {
          this.playerY = minY2;
          subState = 8;
        }
        break;
      case 12:
        this.playerY += 1 * 27;
        if(this.playerY >= maxY2) {
          this.playerY = maxY2;
          subState = 8;
        }
        break;
      default:
        break;
    }

    if(((this.playerY >> 4) / 11) < ((prevY >> 4) / 11)) {
      nextStep--;
    }
    if(((this.playerY >> 4) / 11) > ((prevY >> 4) / 11)) {
      nextStep++;
    }

    centerCamera((this.playerX >> 4) + 7, this.playerY >> 4, 176, 208);

    // Input only chooses the motion for the next frame. When several keys are held, the later
    // assignment wins.
    if(blockedRight) subState = 10;
    if(blockedUp) subState = 9;
    if(hasKey) subState = 11;
    if(facingRight) subState = 12;

    //if player is at either max or min
    if(consumeAction()) {
      // The switch can only be toggled at a corner of the track. Reaching the first end cell sets
      // the x flag and the second sets the y flag. The sound plays only if a flag actually
      // changed.
      if((playerX == minX2 || playerX == maxX2) && (playerY == minY2 || playerY == maxY2)) {
        int xF = xFlags;
        int yF = yFlags;
        if(playerX == actualMinX && playerY == actualMinY && xFlags == 0) {
          xFlags = 1;
        }
        if(playerX == actualMaxX && playerY == actualMaxY && yFlags == 0) {
          yFlags = 1;
        }
        if(xFlags != xF || yFlags != yF) {
          AppInitializer.play(8);
        }

        recordBytes[recordOffset + 6] = (byte) (xFlags + (yFlags << 4));
        applySwitch(recordOffset, -1);

        changed = true;
      }
    }

    updateEntities();
    updateObjects();

    if(cameraX2 >= 0) {
      animFrame2 += 3;
      if(markerSize > 12) {
        if(animFrame2 % 2 == 0) {
          markerSize -= 3;
        }
      }
    }
    ready = true;
  }

  private int getSpriteHeight(short[] sprites, int index) {
    // Sprite tables hold four shorts per entry: x, y, width, height.
    return sprites[index * 4 + 3];
  }

  private int getSpriteWidth(short[] sprites, int index) {
    return sprites[index * 4 + 2];
  }

  private int getSpriteX(short[] sprites, int index) {
    return sprites[index * 4];
  }

  private int getSpriteY(short[] sprites, int index) {
    return sprites[index * 4 + 1];
  }

  int updatePieceDirection(int index, int pointIndex) {
    // Packed layout: point count in bits 24 and up, previous point in bits 16-23, turn state in
    // bits 8-15, direction in bits 5-7, mode in bits 0-4. Path points hold x in the upper bits and
    // y in the low byte; 0x0305 is cell (3, 5).
    int packed = cellTable[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    if(previousPoint == pointIndex) {
      // If the previous point equals the new one, the following point is used as previous instead.
      previousPoint = (previousPoint + 1 + pointCount) % pointCount;
    }
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int pointX = cellTable[index][5 + pointIndex] >> 8;
    int pointY = cellTable[index][5 + pointIndex] & 0xff;
    int toDir = -1;
    int fromDir = -1;
    // In mode 1 the point's x field holds the new direction itself rather than a coordinate.
    if(mode == 1) {
      toDir = pointX;
      fromDir = direction;
    } else {
      int nextPoint = (pointIndex + 1) % pointCount;
      int prevX = cellTable[index][5 + previousPoint] >> 8;
      int prevY = cellTable[index][5 + previousPoint] & 0xff;
      int curX = pointX;
      int curY = pointY;
      int nextX = cellTable[index][5 + nextPoint] >> 8;
      int nextY = cellTable[index][5 + nextPoint] & 0xff;
      if(nextX < curX) {
        toDir = 1;
      }
      if(nextX > curX) {
        toDir = 2;
      }
      // Vertical checks come after horizontal ones, so a diagonal step counts as up or down.
      if(nextY < curY) {
        toDir = 0;
      }
      if(nextY > curY) {
        toDir = 3;
      }
      if(curX < prevX) {
        fromDir = 1;
      }
      if(curX > prevX) {
        fromDir = 2;
      }
      if(curY < prevY) {
        fromDir = 0;
      }
      if(curY > prevY) {
        fromDir = 3;
      }
    }
    int turnCode = lookupTurnCode(fromDir, toDir);
    cellTable[index][0] = pointX * 11 << 4;
    cellTable[index][1] = pointY * 11 << 4;
    // The piece snaps to the reached point, and the turn state bits are written as 0.
    cellTable[index][2] = (pointCount << 24) + (pointIndex << 16) + 0 + (direction << 5) + turnCode;
    return turnCode;
  }

  int checkCollision(int index, boolean useTarget) {
    // Returns 0 for no contact, 1 when the player touches the target (index -1), 2 inside the far
    // circle, 3 inside the near circle. 2 and 3 also need a clear path. State 5 disables all
    // checks.
    if(this.mode == 5) {
      return 0;
    }
    int centerX = playerX;
    int centerY = playerY;
    if(useTarget) {
      centerX = targetX;
      centerY = targetY;
    }
    boolean checkPlayer = false;
    if(index == -1) {
      checkPlayer = true;
      index = 0;
    }

    int packed = cellTable[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int turnState = packed >> 8 & 0xff;
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int pieceX = cellTable[index][0];
    int pieceY = cellTable[index][1];
    int range = baseRange;
    int length = baseLength;
    if(checkPlayer) {
      pieceX = targetX;
      pieceY = targetY;
      direction = altDirection;
      int speedValue = altTimer;
      int ticksValue = animFrame;
      range = altRange;
      length = altLength;
      // Touching means within 14 pixels horizontally and 11 vertically. The shift applies after
      // the subtraction.
      if(Math.abs(centerX - pieceX >> 4) <= 11 + 3 && Math.abs(centerY - pieceY >> 4) <= 11) {
        return 1;
      }
    }
    int nearRadius = 0;
    int farRadius = 0;
    int nearX = pieceX;
    int nearY = pieceY;
    int farX = pieceX;
    int farY = pieceY;
    // Directions 4 and 6 act as left, 5 and 7 as right. The near circle is centred 2 cells (352
    // sub-units) ahead with a 2-cell radius; the far circle is length cells ahead with a
    // range-cell radius.
    switch(direction) {
      case 1:
      case 4:
      case 6:
        nearX -= 32 * 11;
        farX -= length * 11 << 4;
        break;

      case 2:
      case 5:
      case 7:
        nearX += 32 * 11;
        farX += length * 11 << 4;
        break;

      case 0:
        nearY -= 32 * 11;
        farY -= length * 11 << 4;
        break;

      case 3:
        nearY += 32 * 11;
        farY += length * 11 << 4;
        break;
    }
    int nearDx = centerX - nearX;
    int nearDy = centerY - nearY;
    int farDx = centerX - farX;
    int farDy = centerY - farY;
    nearRadius = 2;
    farRadius = range;
    nearRadius <<= 4;
    farRadius <<= 4;
    // Squared distances are ints, so the offsets must stay below about 46340 sub-units to avoid
    // overflow.
    if(nearDx * nearDx + nearDy * nearDy < nearRadius * nearRadius * 11 * 11) {
      if(isPathClear(centerX, centerY, pieceX, pieceY)) {
        return 3;
      }
    } else if(farDx * farDx + farDy * farDy < farRadius * farRadius * 11 * 11) {
      if(isPathClear(centerX, centerY, pieceX, pieceY)) {
        return 2;
      }
    }
    return 0;
  }

  void clearPiece(int index, int slot, int column) {
    int pieceX = cellTable[index][0];
    int pieceY = cellTable[index][1];
    int packed = cellTable[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int oldMode = mode;
    int newMode = 13;
    int zero = 0;
    int cellX = pieceX / 11 >> 4;
    int cellY = pieceY / 11 >> 4;
    cellTable[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (direction << 5) + newMode;
    int savedX = cellX;
    int savedY = cellY;
    // A piece already in mode 13 or 14 keeps its first saved cell, so repeated clears do not
    // overwrite its home position.
    if(oldMode == 14 || oldMode == 13) {
      savedX = cellTable[index][3] >> 16 & 0xff;
      savedY = cellTable[index][3] >> 24 & 0xff;
    }
    cellTable[index][3] = slot + (zero << 8) + (savedX << 16) + (savedY << 24);
    clearedCells[slot][column] = -1;
  }

  void setPieceSpeed(int index) {
    int packed = cellTable[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int direction = packed >> 5 & 7;
    int newMode = 2;
    // Paths longer than 64 points use mode 1; all others use mode 2.
    if(pointCount > 64) {
      newMode = 1;
    }
    cellTable[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (direction << 5) + newMode;
  }

  void turnPieceTowardPlayer(int index) {
    int packed = cellTable[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int newMode = 14;
    int pieceX = cellTable[index][0];
    int pieceY = cellTable[index][1];
    int dx = playerX - pieceX;
    int dy = playerY - pieceY;
    int newDirection = 0;
    // Ties between |dx| and |dy| turn the piece vertically.
    if(Math.abs(dx) > Math.abs(dy)) {
      newDirection = dx < 0 ? 1 : 2;
    } else {
      newDirection = dy < 0 ? 0 : 3;
    }
    cellTable[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (newDirection << 5) + newMode;
    clearedCells[index][0] = -1;
  }

  int lookupTurnCode(int from, int to) {
    int code = 0;
    // Directions 4 and 5 share codes with up, 6 and 7 with down. A straight move, or -1 on either
    // side, yields 0.
    if(from == 0 || from == 4 || from == 5) {
      if(to == 2) {
        code = 5;
      }
      if(to == 3) {
        code = 7;
      }
      if(to == 1) {
        code = 3;
      }
    }
    if(from == 2) {
      if(to == 3) {
        code = 6;
      }
      if(to == 1) {
        code = 8;
      }
      if(to == 0) {
        code = 6;
      }
    }
    if(from == 3 || from == 6 || from == 7) {
      if(to == 1) {
        code = 3;
      }
      if(to == 0) {
        code = 9;
      }
      if(to == 2) {
        code = 5;
      }
    }
    if(from == 1) {
      if(to == 0) {
        code = 4;
      }
      if(to == 2) {
        code = 10;
      }
      if(to == 3) {
        code = 4;
      }
    }
    return code;
  }



    void updateEntity(int step) {
        boolean isPlayer = false;
        // step -1 selects the player. Its position, heading, action and frame come from fields
        // instead of cellTable, but row 0 still supplies the count and segment bits, and its path
        // is the last row of clearedCells.
        if (step == -1) {
            isPlayer = true;
            step = 0;
        }
        // packed word: count in bits 24+, segment 16-23, frame 8-15, heading 5-7, action 0-4
        int bitmask = this.cellTable[step][2];
        int primaryIdx = bitmask >> 24;
        int secondaryIdx = bitmask >> 16 & 0xff;
        // This is the segment after the current one, wrapping to 0, so with a count of 4, segment
        // 3 gives 0. The low six bits of the count must be nonzero or the modulo throws.
        int spriteIdx = (secondaryIdx + 1) % (primaryIdx & 0x3f);
        int state = bitmask >> 8 & 0xff;
        int direction = bitmask & 0x1f;
        int type = bitmask >> 5 & 7;
        int targetX = this.cellTable[step][0];
        int targetY = this.cellTable[step][1];
        int anim = step;
        if (isPlayer) {
            targetX = this.targetX;
            targetY = this.targetY;
            type = this.altDirection;
            direction = this.altTimer;
            state = this.animFrame;
            anim = this.clearedCells.length - 1;
        }
        // While the camera is locked, a walking piece is parked as action 16 with its frame reset
        // to 0. Case 16 turns it back into action 2 once the camera is unlocked.
        if (direction == 2 && this.cameraLocked) {
            if (isPlayer) {
                this.animFrame = 0;
                this.altTimer = 16;
            } else {
                this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (0 << 8) + (type << 5) + 16;
            }
        } else {
            switch (direction) {
                case 1: {
                    int nextState = state + 1 & 0xff;
                    // The low byte of the entry at column 6 + segment is the number of ticks to
                    // wait. Its upper bits are the heading code passed to lookupTurnCode, together
                    // with the next segment's heading.
                    if (nextState >= (this.cellTable[step][6 + secondaryIdx] & 0xff)) {
                        // This wrap uses count - 1, so the low six bits of the count must be at
                        // least 2 here.
                        int nextSpriteIdx = (secondaryIdx + 1) % ((primaryIdx & 0x3f) - 1);
                        nextState = 0;
                        int fromCode = this.cellTable[step][6 + secondaryIdx] >> 8;
                        type = this.cellTable[step][6 + nextSpriteIdx] >> 8;
                        secondaryIdx = nextSpriteIdx;
                        direction = this.lookupTurnCode(fromCode, type);
                    }
                    this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (nextState << 8) + (type << 5) + direction;
                    break;
                }
                case 2:
                case 13: {
                    int dx = 0;
                    int dy = 0;
                    boolean arrived = false;
                    if (direction == 2) {
                        // Waypoint entries at column 5 + segment hold the column above bit 8 and
                        // the row in the low byte. Only an axis that differs sets a step, so
                        // arrival is decided by the moving axis.
                        int fromX = this.cellTable[step][5 + secondaryIdx] >> 8;
                        int fromY = this.cellTable[step][5 + secondaryIdx] & 0xff;
                        int toX = this.cellTable[step][5 + spriteIdx] >> 8;
                        int toY = this.cellTable[step][5 + spriteIdx] & 0xff;
                        if (toX < fromX) {
                            dx = -14;
                            type = 1;
                            // Tile coordinates become fixed-point as tile * 11 << 4: tiles are 11
                            // units wide with four fraction bits, so tile 3 is 528. Multiplication
                            // binds tighter than the shift, and the shift binds tighter than the
                            // comparison.
                            if (targetX <= toX * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toX > fromX) {
                            dx = 14;
                            type = 2;
                            if (targetX >= toX * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toY < fromY) {
                            dy = -14;
                            type = 0;
                            if (targetY <= toY * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toY > fromY) {
                            dy = 14;
                            type = 3;
                            if (targetY >= toY * 11 << 4) {
                                arrived = true;
                            }
                        }
                    } else if (direction == 13) {
                        // Bits 8-15 of column 3 hold the index of the next path node; the player
                        // keeps this index in animFrame4 instead.
                        int currentMaskIdx = this.cellTable[step][3] >> 8 & 0xff;
                        if (isPlayer) {
                            currentMaskIdx = this.animFrame4;
                        }
                        // Path nodes pack the column in the low byte and the row in bits 8-15. A
                        // value of -1 ends the path.
                        int nodeCol = this.clearedCells[anim][currentMaskIdx] & 0xff;
                        int nodeRow = this.clearedCells[anim][currentMaskIdx] >> 8 & 0xff;
                        int tx = nodeCol * 11 << 4;
                        int ty = nodeRow * 11 << 4;
                        if (ty < targetY) {
                            if (tx < targetX) {
                                type = 4;
                            } else if (tx > targetX) {
                                type = 5;
                            } else {
                                type = 0;
                            }
                        } else if (ty > targetY) {
                            if (tx < targetX) {
                                type = 6;
                            } else if (tx > targetX) {
                                type = 7;
                            } else {
                                type = 3;
                            }
                        } else if (tx < targetX) {
                            type = 1;
                        } else if (tx > targetX) {
                            type = 2;
                        }
                        // Heading codes are 0 up, 1 left, 2 right, 3 down, and 4-7 for the
                        // diagonals. A diagonal step is 9 per axis, so its length (about 12.7)
                        // stays near the straight step of 14.
                        switch (type) {
                            case 0:
                                dx = 0;
                                dy = -14;
                                break;
                            case 1:
                                dx = -14;
                                dy = 0;
                                break;
                            case 2:
                                dx = 14;
                                dy = 0;
                                break;
                            case 3:
                                dx = 0;
                                dy = 14;
                                break;
                            case 4:
                                dx = -9;
                                dy = -9;
                                break;
                            case 5:
                                dx = 9;
                                dy = -9;
                                break;
                            case 6:
                                dx = -9;
                                dy = 9;
                                break;
                            case 7:
                                dx = 9;
                                dy = 9;
                                break;
                            default:
                                break;
                        }
                        int offX = targetX - tx;
                        int offY = targetY - ty;
                        int nextOffX = offX + dx;
                        int nextOffY = offY + dy;
                        // A negative product means the offset would change sign this tick, so the
                        // step would overshoot the node. Example: offset -5 with dx 14 gives a
                        // next offset of 9 and a product of -45, so x snaps to the node. A zero
                        // offset gives 0 and never snaps.
                        int crossX = offX * nextOffX;
                        int crossY = offY * nextOffY;
                        // snap onto the node once the step would pass it
                        if (crossX < 0) {
                            targetX = tx;
                            dx = 0;
                        }
                        if (crossY < 0) {
                            targetY = ty;
                            dy = 0;
                        }
                        // On reaching a node the index advances, the position is pinned to the
                        // node, and this tick makes no further move.
                        if (targetX == tx && targetY == ty) {
                            currentMaskIdx++;
                            boolean repathed = false;
                            if (isPlayer) {
                                // A result of 2 or more from checkCollision starts a new search
                                // from the current tile to the player's tile, written over the
                                // same path row. The positive return from findPath is the slot
                                // that gets the -1 terminator. Any exception keeps the old path.
                                if (this.checkCollision(-1, false) >= 2) {
                                    int fromCol = (targetX >> 4) / 11;
                                    int fromRow = (targetY >> 4) / 11;
                                    int toCol = (this.playerX >> 4) / 11;
                                    int toRow = (this.playerY >> 4) / 11;
                                    // No search is run while both are on the same tile.
                                    if (fromCol != toCol || fromRow != toRow) {
                                        try {
                                            int found = this.camera.findPath(this.blocked, fromCol, fromRow, toCol, toRow, 1000, this.clearedCells[anim]);
                                            if (found > 0) {
                                                this.altTimer = 13;
                                                this.animFrame4 = 0;
                                                this.clearedCells[anim][found] = -1;
                                                repathed = true;
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                if (!repathed) {
                                    if (this.clearedCells[anim][currentMaskIdx] == -1) {
                                        this.targetX = targetX;
                                        this.targetY = targetY;
                                        direction = 17;
                                    } else {
                                        this.animFrame4 = currentMaskIdx;
                                        targetX = tx;
                                        targetY = ty;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            } else {
                                if (this.checkCollision(step, false) >= 2) {
                                    int fromCol = (targetX >> 4) / 11;
                                    int fromRow = (targetY >> 4) / 11;
                                    int toCol = (this.playerX >> 4) / 11;
                                    int toRow = (this.playerY >> 4) / 11;
                                    try {
                                        int found = this.camera.findPath(this.blocked, fromCol, fromRow, toCol, toRow, 1000, this.clearedCells[step]);
                                        if (found > 0) {
                                            this.clearPiece(step, step, found);
                                            direction = this.cellTable[step][2] & 0x1f;
                                            repathed = true;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                if (!repathed) {
                                    // At the end of the path, the piece is turned toward the
                                    // player and its new action and heading are re-read, so the
                                    // packed word written below keeps them.
                                    if (this.clearedCells[anim][currentMaskIdx] == -1) {
                                        this.cellTable[step][0] = targetX;
                                        this.cellTable[step][1] = targetY;
                                        this.turnPieceTowardPlayer(step);
                                        direction = this.cellTable[step][2] & 0x1f;
                                        type = this.cellTable[step][2] >> 5 & 7;
                                    } else {
                                        // This keeps bits 16 and above of column 3, puts the new
                                        // node index in bits 8-15 and puts this row's index in the
                                        // low byte.
                                        this.cellTable[step][3] = anim + (currentMaskIdx << 8) + (this.cellTable[step][3] >> 16 << 16);
                                        targetX = tx;
                                        targetY = ty;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            }
                        }
                    }
                    // The frame counter advances and is stored before the move is checked, so it
                    // also counts stalled ticks. It wraps at 256.
                    int nextState = state + 1 & 0xff;
                    if (isPlayer) {
                        this.animFrame = nextState;
                        this.altDirection = type;
                        this.altTimer = direction;
                    } else {
                        this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (nextState << 8) + (type << 5) + direction;
                    }
                    int animState = 176;
                    boolean usePlayerPhase = false;
                    if (isPlayer) {
                        usePlayerPhase = this.canMoveTo(4, targetX, targetY, 272, animState, dx, dy);
                        if (usePlayerPhase) {
                            if (this.clampXEnabled) {
                                dx = this.clampX;
                            }
                            if (this.clampYEnabled) {
                                dy = this.clampY;
                            }
                            this.altTimer = 17;
                        }
                    }
                    // When the kind-1 check is true, clampX and clampY replace the step on each
                    // axis whose enable flag is set.
                    if (this.canMoveTo(1, targetX, targetY, 272, animState, dx, dy)) {
                        if (this.clampXEnabled) {
                            dx = this.clampX;
                        }
                        if (this.clampYEnabled) {
                            dy = this.clampY;
                        }
                    }
                    int nx = targetX + dx;
                    int ny = targetY + dy;
                    if (isPlayer && !usePlayerPhase) {
                        // Ten consecutive ticks with no movement, away from a waypoint, reverse
                        // the heading and set action 17 with the frame reset. Headings 0 and 3
                        // swap, 1 and 2 swap, and diagonals become 3. A stalled tick returns
                        // before the position is written, and any move resets the count.
                        if (!arrived && dx == 0 && dy == 0) {
                            this.hintCount++;
                            if (this.hintCount >= 10) {
                                int newDirection = 3;
                                if (type == 0) {
                                    newDirection = 3;
                                }
                                if (type == 3) {
                                    newDirection = 0;
                                }
                                if (type == 1) {
                                    newDirection = 2;
                                }
                                if (type == 2) {
                                    newDirection = 1;
                                }
                                this.animFrame = 0;
                                this.altDirection = newDirection;
                                this.altTimer = 17;
                            }
                            return;
                        }
                        this.hintCount = 0;
                    } else {
                        // Pieces follow the same stall rule, counted in column 4 of their row.
                        if (!arrived && dx == 0 && dy == 0) {
                            this.cellTable[step][4]++;
                            if (this.cellTable[step][4] >= 10) {
                                int newDirection = 3;
                                if (type == 0) {
                                    newDirection = 3;
                                }
                                if (type == 3) {
                                    newDirection = 0;
                                }
                                if (type == 1) {
                                    newDirection = 2;
                                }
                                if (type == 2) {
                                    newDirection = 1;
                                }
                                this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + 0 + (newDirection << 5) + 17;
                            }
                            return;
                        }
                        this.cellTable[step][4] = 0;
                    }
                    if (isPlayer) {
                        this.targetX = nx;
                        this.targetY = ny;
                    } else {
                        this.cellTable[step][0] = nx;
                        this.cellTable[step][1] = ny;
                    }
                    // updatePieceDirection runs only after the new position is stored.
                    if (arrived) {
                        this.updatePieceDirection(step, spriteIdx);
                    }
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    int state2 = state + 1 & 0xff;
                    this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state2 << 8) + (type << 5) + direction;
                    // The frame byte counts ticks up to a threshold (10 here, 15 and 20 below),
                    // then setPieceSpeed picks the next action. Every threshold stays below the
                    // 256 wrap.
                    if (state2 >= 10) {
                        this.setPieceSpeed(step);
                    }
                    break;
                }
                case 7:
                case 9: {
                    int state2 = state + 1 & 0xff;
                    this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state2 << 8) + (type << 5) + direction;
                    if (state2 >= 15) {
                        this.setPieceSpeed(step);
                    }
                    break;
                }
                case 8:
                case 10: {
                    int state2 = state + 1 & 0xff;
                    this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state2 << 8) + (type << 5) + direction;
                    if (state2 >= 20) {
                        this.setPieceSpeed(step);
                    }
                    break;
                }
                case 12: {
                    int state2 = state + 1 & 0xff;
                    this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state2 << 8) + (type << 5) + direction;
                    // Action 12 waits 175 ticks before turning toward the player.
                    if (state2 >= 175) {
                        this.turnPieceTowardPlayer(step);
                    }
                    break;
                }
                case 16:
                    if (!this.cameraLocked) {
                        if (isPlayer) {
                            this.altTimer = 2;
                        } else {
                            this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state << 8) + (type << 5) + 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void hideNotify() {
        // This is read before the superclass call, so the decision reflects the state at the
        // moment the screen was hidden. Modes 4 and 14 never open the menu.
        boolean usePad = started && !isPaused();
        super.hideNotify();
        if (usePad && this.mode != 4 && this.mode != 14) {
            showMenu();
        }
    }

    public void loadLevel2(int levelIndex) {
        this.buttonsHeld = new boolean[3];
        this.flagsA = new boolean[3];
        this.initialized = false;
        this.currentAnim = -1;
        this.stageIndex = 0;
        this.introDone = true;
        this.flying = true;
        // level is static, so every GameScreen shares it.
        GameScreen.gameMode = levelIndex;
        // Level index 0 reads /level1.bin. levelNameIds and levelInfoIds must have an entry for
        // the index or the lookup throws.
        this.levelFilePath = new StringBuffer().append("/level").append(levelIndex + 1).append(".bin").toString();
        this.firstLine = GameMIDlet.getSecondaryString(this.levelSteps[GameScreen.gameMode]);
        this.infoText = GameMIDlet.getSecondaryString(this.bonusSteps[GameScreen.gameMode]);
        this.deathCount = 0;
        this.dropTimer = 0;
        this.fullScreen = false;
    }

    private void loadAssets() {
        try {
            // Assets load once, and the check is on spriteSheet alone. If the image loads but
            // spriteData comes back null, it is not retried. An exception from createImage leaves
            // both for the next call.
            if (this.spriteSheet == null) {
                this.spriteSheet = Image.createImage("/common.png");
                this.spriteData = loadSpriteData("/common.bin");
            }
        } catch (Exception ex) {
        }
        this.hasKey = false;
        this.facingRight = false;
        this.blockedUp = false;
        this.blockedRight = false;
        this.blocked2 = false;
        this.goalReached = false;
        this.blockedLeft = false;
        this.blockedDown = false;
        this.flying = true;
    }

    public void onKeyDown(int code, int key) {
        // Code -6 while not active only raises the resume and menu requests and skips all other
        // key handling.
        if (code == -6 && !super.active) {
            GameScreen2.resumeRequested = true;
            GameScreen2.menuRequested = true;
            return;
        }
        // Code -7 while not active clears AppSettings.selectedIndex and enters mode 14, then falls
        // through to the checks below.
        if (code == -7 && !super.active) {
            this.jumpLatched = true;
            AppSettings aSettings = super.helper;
            AppSettings.selectedIndex = -1;
            this.mode = 14;
        }
        // Codes 48-57 are the MIDP number keys '0'-'9'. key holds the game action (1 up, 6 down, 2
        // left, 5 right, 8 fire), so each of those inputs has two triggers.
        if (code == 50 || key == 1) {
            this.hasKey = true;
        }
        if (code == 56 || key == 6) {
            this.facingRight = true;
        }
        if (code == 52 || key == 2) {
            this.blockedUp = true;
        }
        if (code == 54 || key == 5) {
            this.blockedRight = true;
        }
        if (code == 49) {
            this.blocked2 = true;
        }
        if (code == 51) {
            this.goalReached = true;
        }
        if (code == 55) {
            this.blockedLeft = true;
        }
        if (code == 57) {
            this.blockedDown = true;
        }
        if (code == 53 || key == 8) {
            this.flashing = true;
            this.dying = false;
        }
        // These are set alongside hasKey and facingRight above. onKeyUp never clears flashing,
        // key2Pressed or busy.
        if (code == 50 || key == 1) {
            this.key2Pressed = true;
            this.gameOver = false;
        }
        if (code == 56 || key == 6) {
            this.busy = true;
            this.exitRequested = false;
        }
    }

    public void onKeyUp(int keyCode, int key) {
        if (keyCode == 50 || key == 1) {
            this.hasKey = false;
        }
        if (keyCode == 56 || key == 6) {
            this.facingRight = false;
        }

        if (keyCode == 52 || key == 2) {
            this.blockedUp = false;
        }
        if (keyCode == 54 || key == 5) {
            this.blockedRight = false;
        }
        if (keyCode == 49) {
            this.blocked2 = false;
        }
        if (keyCode == 51) {
            this.goalReached = false;
        }
        if (keyCode == 55) {
            this.blockedLeft = false;
        }
        if (keyCode == 57) {
            this.blockedDown = false;
        }

        // After the per-key clears every direction flag is cleared anyway, so releasing any key
        // drops all held directions.
        this.hasKey = false;
        this.facingRight = false;
        this.blockedUp = false;
        this.blockedRight = false;
        this.blocked2 = false;
        this.goalReached = false;
        this.blockedLeft = false;
        this.blockedDown = false;
    }

    private void enterStage(int timer) {
        this.mode = 2;
        this.subState = 13;
        this.cooldownFrames = timer;
    }

    private void enterDeathState() {
        this.mode = 9;
        this.tickCount = 0;
        this.introTimer = 0;
        this.exitTimer = 0;
        this.pauseTimer = 0;
    }

    private boolean isPathClear(int x1, int y1, int x2, int y2) {
        // Positions are fixed-point with four fraction bits, and adding 5 (about half of 11)
        // rounds to the nearest tile. Example: 1000 >> 4 = 62, + 5 = 67, / 11 = tile 6.
        int tx1 = ((x1 >> 4) + 5) / 11;
        int ty1 = ((y1 >> 4) + 5) / 11;
        int tx2 = ((x2 >> 4) + 5) / 11;
        int ty2 = ((y2 >> 4) + 5) / 11;
        int dx = tx2 - tx1;
        int dy = ty2 - ty1;

        // An endpoint off the map counts as blocked.
        if (tx1 < 0 || tx1 >= this.mapWidth || ty1 < 0 || ty1 >= this.mapHeight ||
            tx2 < 0 || tx2 >= this.mapWidth || ty2 < 0 || ty2 >= this.mapHeight) {
            return false;
        }

        // This walks the tiles along the longer axis. The endpoints are swapped so the loop counts
        // upward, which can leave the minor delta negative, hence the error < 0 branch. Both
        // endpoint tiles are tested, and any cell with a positive blocked value ends the walk with
        // false.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (tx2 < tx1) {
                int temp = tx1; tx1 = tx2; tx2 = temp;
                temp = ty1; ty1 = ty2; ty2 = temp;
            }
            int adx = Math.abs(dx);
            int ady = ty2 - ty1;
            int y = ty1, error = adx / 2;
            for (int x = tx1; x <= tx2; x++) {
                if (this.blocked[y * this.mapWidth + x] > 0) {
                    return false;
                }
                error += ady;
                if (error >= adx) {
                    error -= adx;
                    y++;
                }
                if (error < 0) {
                    error += adx;
                    y--;
                }
            }
        } else {
            if (ty2 < ty1) {
                int temp = tx1; tx1 = tx2; tx2 = temp;
                temp = ty1; ty1 = ty2; ty2 = temp;
            }
            int dx2 = tx2 - tx1;
            int ady = Math.abs(dy);
            int x = tx1, error = ady / 2;
            for (int y = ty1; y <= ty2; y++) {
                if (this.blocked[y * this.mapWidth + x] > 0) {
                    return false;
                }
                error += dx2;
                if (error >= ady) {
                    error -= ady;
                    x++;
                }
                if (error < 0) {
                    error += ady;
                    x--;
                }
            }
        }
        return true;
    }

    private void loadSaveData() {
        RecordStore rs = null;
        try {
            // With false a missing store is not created, so the exception skips loading and
            // current values stay.
            rs = RecordStore.openRecordStore("gamedata", false);
            rs.getNumRecords();

            byte[] ds = rs.getRecord(1);
            byte[] k = rs.getRecord(2);
            byte[] m = rs.getRecord(3);
            byte[] b = rs.getRecord(4);
            byte[] p = rs.getRecord(5);

            // The store is closed before parsing. If a record is shorter than expected, the catch
            // closes it again and swallows that error, and fields assigned before the failing
            // index keep their new values.
            rs.closeRecordStore();

            // integers are stored as four 7-bit groups, lowest group first
            this.currentAnim = ds[2];
            this.jumpSpeedIdx = ds[3];
            this.gravityIdx = ds[4];
            // Each byte must be 0-127, because Java bytes are signed and a larger one would
            // subtract. Example: bytes 5, 1, 0, 0 give 5 + 128 = 133.
            this.maxPoints = ds[5] + (ds[6] << 7) + (ds[7] << 14) + (ds[8] << 21);
            this.endX = ds[9] + (ds[10] << 7) + (ds[11] << 14) + (ds[12] << 21);
            this.ammo = ds[13] + (ds[14] << 7) + (ds[15] << 14) + (ds[16] << 21);
            this.maxAmmo = ds[17] + (ds[18] << 7) + (ds[19] << 14) + (ds[20] << 21);
            this.ended = (ds[21] == 1);
            // deathCount and bestProgress keep the larger of the saved and current values, so
            // loading never lowers them.
            this.deathCount = Math.max(this.deathCount, ds[22]);
            this.dropTimer = ds[23] + (ds[24] << 7) + (ds[25] << 14) + (ds[26] << 21);
            super.bestProgress = Math.max(super.bestProgress, ds[27]);
            super.extraProgress = ds[28] + (ds[29] << 7) + (ds[30] << 14) + (ds[31] << 21);
            this.musicOn = (ds[32] == 1);
            this.bonus = ds[33] + (ds[34] << 7) + (ds[35] << 14) + (ds[36] << 21);
            this.phase = ds[ds.length - 1];

            // Flag records hold one byte per flag and only 1 counts as true. Array lengths follow
            // the record lengths.
            this.flagsA = new boolean[k.length];
            for (int i = 0; i < k.length; i++) {
                this.flagsA[i] = (k[i] == 1);
            }

            this.flagsC = new boolean[m.length];
            for (int i = 0; i < m.length; i++) {
                this.flagsC[i] = (m[i] == 1);
            }

            this.keyMap = b;

            this.bonusUnlocked = new boolean[p.length];
            for (int i = 0; i < p.length; i++) {
                this.bonusUnlocked[i] = (p[i] == 1);
            }

        } catch (Exception e) {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e2) {}
            }
        }
    }

    private short[] loadSpriteData(String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            short count = dis.readShort();
            // There are four entries per sprite; a read failure returns null.
            short[] data = new short[count * 4];
            for (int i = 0; i < count * 4; i++) {
                data[i] = (short) dis.readByte();
                // a negative byte carries the low 7 bits; the next byte holds the higher bits
                if (data[i] < 0) {
                    data[i] &= 0x7f + ((short) dis.readByte() << 7);
                }
            }
            dis.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private void changeState(int targetMode, int transitionId) {
        // For targetMode -1, saveGame runs with stageIndex set to -1 and the in-memory value is
        // restored afterward, so the save records -1 while play keeps the current stage.
        if (targetMode == -1) {
            AppInitializer.setState(0);
            this.exitTimer = 30;
            this.mode = 12;
            int i = this.stageIndex;
            this.stageIndex = targetMode;
            this.saveGame();
            this.stageIndex = i;
            this.animOffset = 0;
        } else {
            // transitionId 6 gives mode 7. Otherwise mode 6 becomes 8 and any other mode becomes
            // 0. targetMode is kept in exitRow and transitionId in hitCount.
            if (transitionId == 6) {
                this.mode = 7;
            } else if (this.mode == 6) {
                this.mode = 8;
            } else {
                this.mode = 0;
            }
            this.hitCount = transitionId;
            this.exitRow = targetMode;
            this.ready = false;
            this.transitionDone = false;
            this.controlEnabled = true;
        }
    }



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
		blocked = null;
		tileData = null;
		DataInputStream rec = null;
		System.gc();
		try {
			rec = new DataInputStream(getClass().getResourceAsStream(levelFilePath));
			entityCount = rec.readByte();
			byte weight0 = rec.readByte();
			if (!initialized) {
				colorIndex = new byte[weight0];
				for (int i = 0; i < weight0; i++) {
					colorIndex[i] = rec.readByte();
				}
				blocked3 = new boolean[entityCount];
				flagsC = new boolean[entityCount];
				savedFlagsB = new boolean[entityCount];
				animStart = new byte[entityCount];
				animEnd = new byte[entityCount];
				for (int i = 0; i < entityCount; i++) {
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
			if (!initialized) {
				cameraLocked2 = false;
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
			for (int p = 0; p < entityCount; p++) {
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
						setPieceSpeed(weight5);
						weight5++;
					}
				} else {
					weight7 = weight6;
					rec.skip(weight7);
					weight5 += roomCount;
				}
			}
			cameraLocked = false;
			altTimer = 17;
			animFrame = 0;
			animFrame4 = 0;
			byte frameSetCount = rec.readByte();
			if (!initialized) {
				animFrames = new byte[frameSetCount][];
			}
			for (int i = 0; i < frameSetCount; i++) {
				byte frameLength = rec.readByte();
				if (!initialized) {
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
			if (!initialized) {
				recordBytes = new byte[triggerLength];
				scriptPos = 0;
				// Stored payload sizes must match the second pass below: 3 for types 66, 67, 70
				// and 73; 6 for 68; 7 for 72 and 74. Type 65 stores only its type byte.
				for (int i = 0; i < triggerLength; i++) {
					recordBytes[i] = rec.readByte();
					switch (recordBytes[i]) {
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
								recordBytes[++i] = rec.readByte();
							}
							break;
						case 68:
							for (int j = 0; j < 6; j++) {
								recordBytes[++i] = rec.readByte();
							}
							break;
						case 72:
						case 74:
							for (int j = 0; j < 7; j++) {
								recordBytes[++i] = rec.readByte();
							}
							break;
						case 73: {
							byte room = rec.readByte();
							byte tx = rec.readByte();
							byte ty = rec.readByte();
							recordBytes[++i] = room;
							recordBytes[++i] = tx;
							recordBytes[++i] = ty;
							targetX = tx * 11 << 4;
							targetY = ty * 11 << 4;
							// When the trigger's room is this stage, exiting is set and stays set.
							// Otherwise it is cleared unless alarmOn is set.
							if (room == stage) {
								cameraLocked2 = true;
								altTimer = 17;
								animFrame = 0;
								altDirection = 0;
								break;
							}
							if (!alarmOn) {
								cameraLocked2 = false;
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
			for (int i = 0; i < entityCount; i++) {
				byte flag = rec.readByte();
				if (!initialized) {
					blocked3[i] = flag == 1;
					flagsC[i] = blocked3[i];
				}
			}
			if (stage != 0) {
				// Steps through a table of shorts to this stage's slot. The short read there is
				// the byte count to skip to reach the map.
				rec.skip((stage - 1) * 2);
				rec.skip(rec.readShort());
			} else {
				rec.skip((entityCount - 1) * 2);
			}
			// The map must be loaded before the type 68 tiles are overwritten and before
			// collisionMap is sized from its dimensions.
			renderer.setTileset(spriteSheet2, 11, 11, 17, 20);
			renderer.load(rec);
			tileData = renderer.getTileMap();
			mapWidth = renderer.getMapWidth();
			mapHeight = renderer.getMapHeight();
			for (int i = 0; i < recordBytes.length; i++) {
				byte type = recordBytes[i];
				int start = i;
				switch (type) {
					case 66:
					case 67:
					case 70:
						i += 3;
						break;
					case 68: {
						// door: two tiles set according to the door state
						byte room = recordBytes[++i];
						byte x1 = recordBytes[++i];
						byte y1 = recordBytes[++i];
						byte x2 = recordBytes[++i];
						byte y2 = recordBytes[++i];
						byte packed = recordBytes[++i];
						int low = packed & 0xf;
						int high = packed >> 4;
						if (room == stage) {
							if (blockCount == 2) {
								renderer.setTile(x1, y1, (byte) 56);
								renderer.setTile(x2, y2, (byte) 56);
							}
							if (blockCount == 1) {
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
			blocked = new byte[mapWidth * mapHeight];
			int bbIndex = 0;
			try {
				// A short read leaves the remaining cells at 0 and parsing goes on.
				while (bbIndex < (mapWidth * mapHeight)) {
					blocked[bbIndex++] = rec.readByte();
				}
			} catch (Exception e) {
			}
			dirty = rec.readByte() == 1;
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
				if (currentAnim != -1) {
					if (enraged) {
						loadSaveData();
					}
					enraged = false;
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
				playerX = savedX;
				playerY = savedY;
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
						blocked[e_y * mapWidth + e_x] = 1;
						blocked[e_y * mapWidth + e_x + 1] = 1;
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
			activeCamera.setCollisionData(blocked, 1);
			activeCamera.setTileShift(4);
			// Adds 7 to x, half the 14-pixel width used by centerInCell, to centre on the player.
			centerCamera((playerX >> 4) + 7, playerY >> 4, 176, 208);
			camera.setMapSize(mapWidth, mapHeight);
			healthPoints = 2;
			damage = 0;
			healing = 0;
			jumpCount = 0;
			cameraX2 = -2;
			blinkTimer = 0;
			// Reads as (stage 0 and moveSpeed 0) or gameMode not 4. In gameMode 4, bonus carries
			// across stages except on a fresh start of stage 0.
			if (stage == 0 && moveSpeed == 0 || gameMode != 4) {
				bonus = 0;
			}
			exiting = false;
			if ((gameMode != 1) && ((gameMode != 5) || (stage < 1))) {
				baseRange = 5;
				baseLength = 3;
			} else {
				baseRange = 4;
				baseLength = 2;
			}
			altRange = 5;
			altLength = 3;
			flashing = false;
			key2Pressed = false;
			busy = false;
			dying = false;
			gameOver = false;
			exitRequested = false;
			loaded = true;
			initialized = true;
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
		facingRight = false;
		blockedUp = false;
		blockedRight = false;
		blocked2 = false;
		goalReached = false;
		blockedLeft = false;
		blockedDown = false;
		flashing = false;
		key2Pressed = false;
		busy = false;
		dying = false;
		gameOver = false;
		exitRequested = false;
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




	/**
	 * This copies the saved position into the live fields and the live flag arrays into snapshot
	 * arrays. Those arrays are allocated once, on first use, and sized from the arrays at that
	 * time.
	 */
	private void backupState() {
		moveSpeed = currentAnim;
		directionG = jumpSpeedIdx;
		directionH = gravityIdx;
		playerX = maxPoints;
		playerY = endX;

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
		currentAnim = moveSpeed;
		jumpSpeedIdx = directionG;
		gravityIdx = directionH;
		maxPoints = playerX;
		endX = playerY;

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
		RecordStore rs = null;
		try {
			// Open record store "gamedata"
			rs = RecordStore.openRecordStore("gamedata", true);
			// Each int keeps only its low 28 bits, as four 7-bit groups with the low group first,
			// so every byte stays in 0..127 and reads back without sign extension. For example,
			// 300 is stored as 44, 2, 0, 0. Negative values and values of 2^28 or more do not come
			// back unchanged.
			byte[] arrayOfBytes;

			// Ints are stored as four 7-bit groups
			arrayOfBytes = new byte[] { (byte) gameMode, (byte) stageIndex,
					(byte) currentAnim, jumpSpeedIdx, gravityIdx,
					(byte) (maxPoints & 127), (byte) (maxPoints >> 7 & 127),
					(byte) (maxPoints >> 14 & 127),
					(byte) (maxPoints >> 21 & 127), (byte) (endX & 127),
					(byte) (endX >> 7 & 127), (byte) (endX >> 14 & 127),
					(byte) (endX >> 21 & 127), (byte) (ammo & 127),
					(byte) (ammo >> 7 & 127), (byte) (ammo >> 14 & 127),
					(byte) (ammo >> 21 & 127), (byte) (maxAmmo & 127),
					(byte) (maxAmmo >> 7 & 127), (byte) (maxAmmo >> 14 & 127),
					(byte) (maxAmmo >> 21 & 127), (byte) (ended ? 1 : 0),
					(byte) deathCount, (byte) (dropTimer & 127),
					(byte) (dropTimer >> 7 & 127),
					(byte) (dropTimer >> 14 & 127),
					(byte) (dropTimer >> 21 & 127), (byte) super.bestProgress,
					(byte) (super.extraProgress & 127), (byte) (super.extraProgress >> 7 & 127),
					(byte) (super.extraProgress >> 14 & 127), (byte) (super.extraProgress >> 21 & 127),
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
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ignore) {
				}
			}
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
		// The vertical limit is taken from the map height.
		int maxY = renderer.getMapHeight() * 11 - viewH;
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
					this.currentAnim = record[2];
					this.jumpSpeedIdx = record[3];
					this.gravityIdx = record[4];
					// This reverses the 7-bit packing from saveGame: bytes 5 to 8 hold X and bytes
					// 9 to 12 hold Y, each with the low group first.
					this.maxPoints = record[5]
							+ (record[6] << 7) + (record[7] << 14)
							+ (record[8] << 21);
					this.endX = record[9] + (record[10] << 7)
							+ (record[11] << 14)
							+ (record[12] << 21);
					changeState(savedStage, 1);
					this.loaded = true;
					this.enraged = true;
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
		this.menuIndex = currentStr.length() > 0 ? currentStr.charAt(0) : 0;
		// '\001' is the char value 1, so this reads the second control character.
		this.alignment = currentStr.length() > 1 ? currentStr.charAt('\001') : 0;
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
		this.bossHp = 0;

		// Mode 4 shows the laid-out text; update drives it through updateTurn.
		mode = 4;

	}

	public void newGame() {
		this.active2 = false;
		this.menuPos = 0;
		this.loaded = true;
		loadLevel2(0);
		enterDeathState();
		this.controlEnabled = true;
		super.newGame();
		super.bestProgress = 0;
		super.extraProgress = 0;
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
			gameOver = true;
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

			accumulatedTime += hudXInterval;

			// One 40 ms step per pass while time is owed.
			while (accumulatedTime >= 0) {
				changed = false;

				switch (mode) {
				case 0:
				case 7:
				case 8:
					frameCounter++;
					if (frameCounter > 1) {
						if (exitRow >= 0) {
							this.spriteSheet2 = null;
							if (this.gameMode == 2) {
								this.spriteSheet2 = Image
										.createImage("/outdoors.png");
								this.blockCount = 2;

								this.shortBuffer[0] = 88;
								this.shortBuffer[1] = 0;
								this.shortBuffer[2] = 22;
								this.shortBuffer[3] = 30;
							} else {
								this.spriteSheet2 = Image
										.createImage("/indoors.png");
								this.blockCount = 1;

								this.shortBuffer[0] = 22;
								this.shortBuffer[1] = 55;
								this.shortBuffer[2] = 22;
								this.shortBuffer[3] = 30;
							}
							if (this.transitionDone) {
								loadLevel(exitRow);
								loadAssets();

							} else {

								break;
							}
						}
						mode = hitCount;

					}
					// Setting 40 leaves 0 after this step's deduction, so the loop runs another
					// step at once. When transitionDone is false, the break above skips both this
					// and the mode change, and time is used up normally.
					accumulatedTime = 0x28;
					break;
				case 1:
					// Only play modes 1, 5 and 6 count dropTimer and frames, and saveGame stores
					// both values.
					updateAfterMove(hudXDelta);
					this.dropTimer++;
					super.extraProgress++;

					break;
				case 2:
					updateSlide(hudXDelta);
					break;

				case 3:
					this.tickCount++;

					if (this.tickCount >= 15) {
						this.finished = true;
						this.battleResult = -1;

						((GameScreen2) this).active = true;
						this.jumpLatched = true;
						AppSettings settingsRef = super.helper;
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
					super.extraProgress++;
					break;
				case 6:
					updateCamera(hudXDelta);
					this.dropTimer++;
					super.extraProgress++;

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
						accumulatedTime = -1;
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
					((GameScreen2) this).active = true;
					// exitTimer must be above 0 on entering mode 12. Starting at 0, it goes
					// negative and never meets the exit test.
					this.exitTimer--;
					if (this.exitTimer == 0) {
						this.overlayImage = null;
						this.jumpLatched = true;
						AppSettings settingsRef = super.helper;
						AppSettings.musicState = -1;

						((GameScreen2) this).active = false;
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
								super.extraProgress = 0;

							} else {
								if (this.gameMode == 5) {
									// Final stage finished.
									this.dropTimer = super.extraProgress;
									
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
						AppSettings settingsRef = super.helper;
						if (AppSettings.musicState == 0) {
							changeState(-1, 1);
						} else if (this.jumpLatched) {
							AppSettings settingsRef2 = super.helper;
							AppSettings.musicRequest = 1;
							super.helper.run();

							super.helper.run();
						} else {
							mode = 1;
						}
					}
					break;
				}
				accumulatedTime -= 40;
				if (this.dying) {
					this.flashing = false;
				}
				consumeAction();
				// A key2 press sets exitRequested through consumeStopRequest and is cleared on the
				// following step, so it stays visible for one step.
				if (gameOver) {
					key2Pressed = false;
				}
				consumeStopRequest();
				if (exitRequested) {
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
		this.autoPlay = false;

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
				this.autoPlay = true;

			}
			// Index -1 updates the extra entity, which is only updated while cameraLocked2 is set.
			updateEntity(-1);
		}

	}

	private void moveCharacter() {
		int xMove = 0;
		int yMove = 0;
		int moveFlag = 0;
		this.animOffset = 0;

		// Diagonals first, then the four straight directions.
		if ((this.blocked2) || (this.hasKey && this.blockedUp)) {
			// Diagonal steps move 20 on each axis against 27 for a straight step. This is close to
			// 27/√2, so diagonal speed roughly matches straight speed.
			xMove = -20;
			yMove = -20;
			cooldownFrames = 4;
			moveFlag =1;

		} else if ((this.goalReached) || (this.hasKey && this.blockedRight)) {
			xMove = 20;
			yMove = -20;
			cooldownFrames = 5;
			moveFlag =1;
		} else if ((this.blockedLeft) || (this.facingRight && this.blockedUp)) {
			xMove = -20;
			yMove = 20;
			cooldownFrames = 6;
			moveFlag = 1;

		} else if ((this.blockedDown) || (this.facingRight && this.blockedRight)) {
			xMove = 20;
			yMove = 20;
			cooldownFrames = 7;
			moveFlag = 1;

		} else {
			// moveDirection 0 to 3 means up, left, right and down, the same numbering that
			// enterStage and altDirection use.
			if (this.hasKey) {
				xMove = 0;
				yMove = -27;
				cooldownFrames = 0;
				moveFlag=1;
			} else if (this.blockedUp) {
				xMove = -27;
				yMove = 0;
				cooldownFrames = 1;
				moveFlag =1;
			} else if (this.blockedRight) {
				xMove = 27;
				yMove = 0;
				cooldownFrames = 2;
				moveFlag =1;
			} else if (this.facingRight) {
				xMove = 0;
				yMove = 27;
				cooldownFrames = 3;
				moveFlag =1;
			}
		}
		if(moveFlag != 0)
		{
			this.animIndex++;
			// animIndex cycles through 0..15, which is 4 times the 4 entries.
			if (this.animIndex == 4 * bobOffsets.length) {
				this.animIndex = 0;
			}
			
			this.subState = 1;
			this.bulletSpeed = 0;
		}
		else
		{
		
		this.bulletSpeed++;
		this.subState = 0;
		}
		// Map bounds in 4-bit fixed point.
		int maxLeft = this.renderer.getMapWidth() * 11 - 14 << 4;
		int maxTop = this.renderer.getMapHeight() * 11 - 11 << 4;
		
		int tileX = (this.targetX >> 4) / 11;
		int tileY = (this.targetY >> 4) / 11;

		int last = clearedCells.length - 1;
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
								tx, ty, 1000, clearedCells[last]);
						// A result above 0 starts the alternate route and marks that pathCosts
						// entry with -1. A result of 0 places the target on the edge. A negative
						// result or an exception blocks the move.
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.animFrame4 = 0;

								clearedCells[last][found] = -1;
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
								tx, ty, 1000, clearedCells[last]);
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.animFrame4 = 0;

								clearedCells[last][found] = -1;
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
							tx, ty, 1000, clearedCells[last]);
					if (found >= 0) {
						if (found > 0) {
							this.altTimer = 13;
							this.animFrame4 = 0;

							clearedCells[last][found] = -1;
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
								tx, ty, 1000, clearedCells[last]);
						if (found >= 0) {
							if (found > 0) {
								this.altTimer = 13;
								this.animFrame4 = 0;

								clearedCells[last][found] = -1;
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
	/**
	 * Starts what the player meets: the level's triggers (items 66, 67 and 70, doors 68, switch
	 * tracks 72 and 74) and the room's objects (stairs 1 and 2, doors 3, 6 and 8, lasers 5, the
	 * camera terminal 10 and the level's goal 12). Types 11 and 69 stay inert.
	 */
	private void updateObjects() {
		int col = ((playerX >> 4) + 7) / 11;
		int row = ((playerY >> 4) + 5) / 11;
		for (int i = 0; i < recordBytes.length; i++) {
			int pos = i;
			byte type = recordBytes[i];
			switch (type) {
				case 66:
				case 67:
				case 70: {
					i += 3;
					int slot = type == 67 ? 0 : (type == 66 ? 1 : 2);
					if (mode == 1 && recordBytes[pos + 1] == stageIndex && recordBytes[pos + 2] == col && recordBytes[pos + 3] == row) {
						buttonsHeld[slot] = true;
					}
					break;
				}
				case 68:
					i += 6;
					// Both ends of its track switched (0x11): the door's two cells open.
					if (recordBytes[pos + 1] == stageIndex && recordBytes[pos + 6] == 0x11) {
						blocked[recordBytes[pos + 3] * mapWidth + recordBytes[pos + 2]] = 0;
						blocked[recordBytes[pos + 5] * mapWidth + recordBytes[pos + 4]] = 0;
					}
					break;
				case 72:
				case 74:
					i += 7;
					if (recordBytes[pos + 1] != stageIndex) {
						break;
					}
					for (int end = 0; mode == 1 && end < 2; end++) {
						int endCol = recordBytes[pos + 2 + 2 * end];
						int endRow = recordBytes[pos + 3 + 2 * end];
						if (Math.abs(col - endCol) <= 2 && Math.abs(row - endRow) <= 2) {
							// Near an end the hint icon blinks; on the end the action enters the track.
							blinkTimer = 20;
							iconId = type;
							pendingValue = recordBytes[pos + 7];
							if (col == endCol && row == endRow && consumeAction()) {
								changed = true;
								loadByteRecord(pos, end);
								return;
							}
						}
					}
					// On the track, an action that switched nothing climbs out.
					if (mode == 5 && pos == recordOffset && !changed && consumeAction()) {
						loadByteRecord(pos, Math.abs(row - recordBytes[pos + 3]) <= Math.abs(row - recordBytes[pos + 5]) ? 0 : 1);
						return;
					}
					break;
				case 73:
					i += 3;
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < commandBuffer.length; i++) {
			int pos = i;
			byte type = commandBuffer[i];
			switch (type) {
				case 1:
				case 2:
					i += 5;
					// Stairs up are taken walking up, stairs down walking down.
					if (mode == 1 && subState == 1 && cooldownFrames == (type == 1 ? 0 : 3)
							&& isInsideRect((playerX >> 4) + 7, (playerY >> 4) + 5, commandBuffer[pos + 1] * 11, commandBuffer[pos + 2] * 11, 22, 22)) {
						loadRecord(pos);
						return;
					}
					break;
				case 3:
				case 6:
				case 8:
					i += 4;
					// A door slides open once its cell is no longer blocked.
					if (commandBuffer[pos + 3] < 43 && blocked[commandBuffer[pos + 2] * mapWidth + commandBuffer[pos + 1]] == 0) {
						commandBuffer[pos + 3]++;
					}
					break;
				case 5: {
					i += 7;
					int x1 = commandBuffer[pos + 1];
					int y1 = commandBuffer[pos + 2];
					int x2 = commandBuffer[pos + 3];
					int y2 = commandBuffer[pos + 4];
					boolean powered = (commandBuffer[pos + 6] & 1) != 0;
					// A powered laser follows the room's camera power.
					if (powered) {
						savedFlagsB[stageIndex] = !blocked3[stageIndex];
					}
					// The beam as drawPath draws it; touching it catches the player.
					int left = x2 != x1 ? (x1 + 1) * 11 : x1 * 11 + 5;
					int right = x2 != x1 ? x2 * 11 - 1 : left;
					int top = y1 * 11 - 5;
					int bottom = x2 != x1 ? y1 * 11 + 5 : (y2 - 2) * 11 - 1;
					if (mode == 1 && !(powered && savedFlagsB[stageIndex])
							&& isInsideOffsetRect(playerX >> 4, playerY >> 4, 14, 11, left, top, right - left + 1, bottom - top + 1)) {
						resetLevel();
						return;
					}
					break;
				}
				case 10:
					i += 2;
					// The terminal shows its marker nearby; the action opens the camera view.
					if (mode == 1) {
						checkAreaHit(commandBuffer[pos + 1], commandBuffer[pos + 2], commandBuffer[pos + 1], commandBuffer[pos + 2]);
						if (cameraX2 >= 0 && consumeAction()) {
							changed = true;
							savedStage = stageIndex;
							savedX = playerX;
							savedY = playerY;
							moveSpeed = 7;
							changeState(stageIndex, 6);
							return;
						}
					}
					break;
				case 12:
					i += 2;
					if (mode == 1 && !animating && col == commandBuffer[pos + 1] && row == commandBuffer[pos + 2]) {
						beginLevel();
						return;
					}
					break;
				case 11:
					i += 4;
					break;
				case 69:
					i += 3;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Hands a switch track's two flags, as updateDrag writes them, on to the doors (68) of its
	 * room. The variant is loadByteRecord's end; updateDrag passes -1.
	 */
	private void applySwitch(int offset, int variant) {
		for (int i = 0; i < recordBytes.length; i++) {
			switch (recordBytes[i]) {
				case 66:
				case 67:
				case 70:
				case 73:
					i += 3;
					break;
				case 68:
					if (recordBytes[i + 1] == recordBytes[offset + 1]) {
						recordBytes[i + 6] = recordBytes[offset + 6];
					}
					i += 6;
					break;
				case 72:
				case 74:
					i += 7;
					break;
				default:
					break;
			}
		}
	}
}
