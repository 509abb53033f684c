import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends SaveScreen {
    private boolean paySelected;
	private static final int LINE_LIMIT = 40;
	private int stage;
	private byte phase;
	private boolean firePressed;
	private boolean actionUsed;
	private boolean fireHandled;
	private int tickCount;
	private int drawCount;
	private int entryKind;
	private boolean haltOnAlert;
	private int mapHeight;  //level height
	private byte roomRight;
	private byte roomAbove;
	private byte roomBelow;
	private byte roomLeft;
	private byte colShift;
	private byte rowShift;
	private byte startCol;
	private byte startRow;
	private int nextStage;
	private int mapWidth;   //level width
	private int companionFrame;
	private int companionPathStep;
	private int companionDir;
	private boolean companionFollowing;
	private int companionStallCount;
	private boolean companionWalking;
	private boolean companionInRoom;
	private int companionAction;
	private int companionRange;
	private int companionLength;
	private int companionX;
	private int companionY;
	private boolean loaded;
	private boolean ready;
	private boolean collided;
	private byte[] blocked;
	private int clampX;
	private int clampY;
	private short[] spriteData;
	private Image spriteSheet;
	private Image timerImage;
	private int lastSeconds;
	private int countdownFrames;
	private int stageIndex;
	public static int currentLevel;
	private int trackOffset;
	private int stairsOffset;
	private boolean wasCaught;
	private int caughtCount;
	private int dialogPage;
	private int lineCount;
	private String[] lines;
	private char alignment;
	private int messageType;
	private int doorCount;
	private short[] doorFrame;
	private boolean downPressed;
	private boolean downHandled;
	private Font font;
	private int actCounter;
	private boolean frameUpdated;
	private boolean gameCompleted;
	private int mode;
	private int levelTime;
	String timeText;
	private boolean returnToMenu = false;
	private int roomGuardEnd;
	private boolean guardAlerted;
	private int[][] guardPaths;
	private int roomGuardStart;
	private int baseRange;
	private int baseLength;
	private int[][] guards;
	private boolean guardsHalted;
	private int markerTicks;
	private int markerSize;
	private int markerX;
	private int markerY;
	private int coverRow;
	private boolean clampXEnabled;
	private boolean[] itemsHeld;
	private int usableSlot;
	private Image hudImage;
	private int scriptPos;
	private boolean hasSave;
	private boolean downHeld;
	private boolean downLeftHeld;
	private boolean downRightHeld;
	private boolean leftHeld;
	private boolean pressDown;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean upLeftHeld;
	private boolean upRightHeld;
	private int laserCount;
	private boolean[] lasersOff;
	private byte[] animStart;
	private byte[] animEnd;
	private byte[][] animFrames;
	private int savedEntryKind;
	private int savedPlayerX;
	private int savedPlayerY;
	private int menuPos = 0;
	private byte savedStartCol;
	private byte savedStartRow;
	private String levelFilePath;
	private String firstLine;
	private String infoText;
	private boolean initialized;
	private byte[] triggerData;
	private boolean restorePending;
	private boolean leavingLevel;
	private int introTimer;
	private boolean painted;
	private int frameCounter;
	private int[] levelInfoIds;
	private TileMap renderer;
	private byte[] tileData;
	private int cameraX;
	private int cameraY;
	private boolean introDone;
	private int nextMode;
	private String digitChars;
	private int introScroll;
	private boolean savedCompanionFollows;
	private boolean savedCompanionInRoom;
	private int savedCompanionX;
	private int savedCompanionY;
	private boolean[] savedItems;
	private boolean[] savedLasersOff;
	private byte[] savedTriggerData;
	private boolean[] savedCameraPower;
	private int lastClockTime;
	private int blinkTimer;
	private int iconId;
	private int hintDialogRow;
	private int moveDirection;
	private int slideOffset;
	private int idleFrames;
	private int subState;
	private int playerX;
	private int playerY;
	private int starCount;
	private boolean showLoading;
	private TileMap pathFinder;
	private int cameraMenuIndex;
	private int panDirection;
	private boolean[] cameraPower;
	private int savedStage;
	private int savedX;
	private int savedY;
	private boolean frameDirty;
	private int panX;
	private int panY;
	private boolean dialogPending;
	private int drawListSize;
	private int[] drawList;
	private boolean drawListBuilt;
	private int dialogPart;
	private int dialogRow;
	private char[][] dialogTextIds;
	private short[] tileFrame;
	private TileMap collider;
	private byte[] overlayTiles;
	private int tilesetId;
	private Image tilesetImage;
	private long startTime;
	private int[] levelNameIds;
	private boolean exiting;
	private int stageCount;
	private int zoomStep;
	private int slideFrame;
	private byte[] commandBuffer;
	private boolean upPressed;
	private boolean upHandled;
	private int trackAxis;
	private boolean clampYEnabled;
	private int animIndex;
	private int accumulatedTime;

	private static int[] bobOffsets = {0, 1, 0, 1};

	public GameScreen() {
		this.spriteSheet = null;
		this.spriteData = null;
		this.doorFrame = new short[4];
		this.font = Font.getFont(0,0,8);
		this.dialogPending = false;
		this.leavingLevel = false;
		this.introDone = true;
		this.dialogTextIds = new char[][]{ new char[0], new char[0], {0x24, 0x25, 0x26}, {0x27, 0x28, 0x29}, {0x2A, 0x2B}, {0x2C}, {0x2D}, {0x2E, 0x2F, 0x30, 0x31}, {0x32}, {0x33}, {0x34, 0x45}, {0x35, 0x36, 0x37, 0x38, 0x39}, {0x3A, 0x3B, 0x3C, 0x3D}, {0x3E, 0x3F, 0x40}, {0x41}, {0x42, 0x43, 0x44}, {0x45}, {0x46}, {0x47, 0x48, 0x49}, {0x4A}, {0x4B}, {0x4C}, {0x4D, 0x4E, 0x4F, 0x50, 0x51}, {0x52}, {0x53, 0x54, 0x55, 0x56, 0x57, 0x58} };
		this.lines = new String[LINE_LIMIT];
		this.levelNameIds = new int[]{12, 14, 16, 18, 20, 22};
		this.levelInfoIds = new int[]{13, 15, 17, 19, 21, 23};
		this.timerImage = null;
		this.hudImage = null;
		this.gameCompleted = false;
		this.stage = 0;
		this.fireHandled = false;
		this.upHandled = false;
		this.downHandled = false;
		this.startTime = 0L;
		this.drawList = null;
		this.drawListBuilt = false;
		this.tileFrame = new short[4];
		this.digitChars = "0123456789:";
		this.phase = 0;
		try {
			this.hudImage = Image.createImage("");
		} catch (Exception e) {
		}
		setFullScreenMode(true);
	}
	private boolean consumeAction() {
		if (this.mode == 4 || this.mode == 13 || this.mode==14) {
			if (this.leftHeld && !this.paySelected) {
				this.paySelected = true;
			}
			if (this.rightHeld && this.paySelected) {
				this.paySelected = false;
			}
		}
		if (this.firePressed) {
			this.fireHandled = true;
			return true;
		}
		return false;
	}
	private void catchPlayer() {
		this.caughtCount++;
		super.detectedCount++;
		this.mode = 3;
		this.tickCount = 0;
		this.paySelected = true;
		AppInitializer.playSound(5);
	}
	public boolean isLoaded() {
		return this.loaded;
	}
	private void checkCompanionFollow() {
		int collision = this.checkCollision(-1, false);
		if ((collision == 2 || collision == 3) && this.companionAction == 17) {
			int targetCol = (this.companionX >> 4) / 11;
			int targetRow = (this.companionY >> 4) / 11;
			int playerCol = (this.playerX >> 4) / 11;
			int playerRow = (this.playerY >> 4) / 11;
			if (targetCol == playerCol && targetRow == playerRow) {
				return;
			}
			int lastIndex = this.guardPaths.length - 1;
			try {
				int pathLength = this.pathFinder.findPath(this.blocked, targetCol, targetRow, playerCol, playerRow, 1000, this.guardPaths[lastIndex]);
				if (pathLength > 0) {
					this.companionAction = 13;
					this.companionPathStep = 0;
					this.guardPaths[lastIndex][pathLength] = -1;
					if (!this.companionFollowing) {
						this.dialogRow = 22;
						this.dialogPart = 0;
						AppInitializer.playSound(11);
						this.layoutText(this.dialogTextIds[this.dialogRow][this.dialogPart]);
						this.companionFollowing = true;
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
			this.collided = this.collider.collideMove(x, y, w, h, offsetX, offsetY);
			if (this.collided) {
				this.clampXEnabled = this.collider.isCollidedX();
				this.clampYEnabled = this.collider.isCollidedY();
				if (this.clampXEnabled) {
					this.clampX = this.collider.getOffsetX();
					// try sliding along the other axis when only one half is blocked
					if (!this.clampYEnabled && this.clampY == 0) {
						try {
							if (!this.collider.collideMove(x, y + 176, w, h / 2, offsetX, offsetY)) {
								this.clampY = 12;
							} else if (!this.collider.collideMove(x, (y - 176) + h / 2, w, h / 2, offsetX, offsetY)) {
								this.clampY = -12;
							}
						} catch (Exception e) {
						}
					}
				}
				if (this.clampYEnabled) {
					this.clampY = this.collider.getOffsetY();
					if (!this.clampXEnabled && this.clampX == 0) {
						try {
							if (!this.collider.collideMove(x + 176, y, w / 2, h, offsetX, offsetY)) {
								this.clampX = 12;
							} else if (!this.collider.collideMove((x - 176) + w / 2, y, w / 2, h, offsetX, offsetY)) {
								this.clampX = -12;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
		if ((flags & 2) != 0) {
			for (int index = this.roomGuardStart; index < this.roomGuardEnd; ++index) {
				if ((this.guards[index][2] & 0x1f) != 12) {
					int otherX = this.guards[index][0];
					int otherY = this.guards[index][1];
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
		for (int index = this.roomGuardStart; index < this.roomGuardEnd; ++index) {
			int cell = this.guards[index][2];
			int pointCount = cell >> 24;
			int segment = (cell >> 16) & 255;
			int counter = (cell >> 8) & 255;
			int state = cell & 31;
			int facing = (cell >> 5) & 7;
			if (state == 12) {
				continue;
			}
			if (state == 11) {
				cell = (pointCount << 24) + (segment << 16) + ((++counter) << 8) + (facing << 5) + state;
				this.guards[index][2] = cell;
			}
			int px = this.guards[index][0];
			int py = this.guards[index][1];
			int playerSighting = this.checkCollision(index, false);
			int companionSighting = 0;
			if (this.companionInRoom) {
				companionSighting = this.checkCollision(index, true);
			}
			boolean write = true;
			boolean forced = false;
			if (this.mode != 5) {
				if (this.mode == 1 && this.itemsHeld[0]) {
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
						this.usableSlot = 0;
						if (this.consumeAction()) {
							forced = true;
							this.actionUsed = true;
						}
					}
				}
			}
			int prevState = state;
			if (playerSighting == 2 && (state != 13 && state != 11)) {
				counter = 0;
				state = 11;
			}
			if (playerSighting == 3 || companionSighting == 3) {
				this.catchPlayer();
				return;
			}
			if (state == 11 && (counter >= 40 || prevState == 14)) {
				int fromX = (px >> 4) / 11;
				int fromY = (py >> 4) / 11;
				int toX = (this.playerX >> 4) / 11;
				int toY = (this.playerY >> 4) / 11;
				if (Math.abs(fromX - toX) <= 1 && Math.abs(fromY - toY) <= 1) {
					this.catchPlayer();
					return;
				}
				if (this.mode == 5) {
					state = 2;
					if (pointCount > 64) {
						state = 1;
					}
				} else {
					try {
						int pathLength = this.pathFinder.findPath(this.blocked, fromX, fromY, toX, toY, 1000, this.guardPaths[index]);
						if (pathLength > 0) {
							this.followPath(index, index, pathLength);
							state = this.guards[index][2] & 31;
						} else {
							state = 2;
							if (pointCount > 64) {
								state = 1;
							}
						}
					} catch (Exception e) {
						state = 2;
						if (pointCount > 64) {
							state = 1;
						}
					}
				}
			}
			if (state == 14) {
				int fromX = (px >> 4) / 11;
				int fromY = (py >> 4) / 11;
				int destX = (this.guards[index][3] >> 16) & 255;
				int destY = (this.guards[index][3] >> 24) & 255;
				try {
					int pathLength = this.pathFinder.findPath(this.blocked, fromX, fromY, destX, destY, 1000, this.guardPaths[index]);
					if (pathLength > 0) {
						this.followPath(index, index, pathLength);
						state = this.guards[index][2] & 31;
					} else {
						this.updatePieceDirection(index, segment);
						write = false;
						this.guards[index][0] = px;
						this.guards[index][1] = py;
					}
				} catch (Exception e) {
					state = 2;
					if (pointCount > 64) {
						state = 1;
					}
				}
			}
			if (forced) {
				state = 12;
				counter = 0;
			}
			if (write) {
				cell = (pointCount << 24) + (segment << 16) + (counter << 8) + (facing << 5) + state;
				this.guards[index][2] = cell;
			}
		}
	}
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore("gamedata");
		} catch (RecordStoreException error) {
		}
	}
	private void takeStairs(int pos) {
		int index = pos;
		byte recordKind = this.commandBuffer[index];
		byte stairsCol = this.commandBuffer[++index];
		byte stairsRow = this.commandBuffer[++index];
		byte targetRoom = this.commandBuffer[++index];
		byte targetCol = this.commandBuffer[++index];
		byte targetRow = this.commandBuffer[++index];
		this.slideFrame = 0;
		this.stairsOffset = pos;
		if (recordKind == 1) {
			this.setCellPosition(stairsCol, stairsRow);
			this.mode = 2;
			this.subState = 2;
			this.slideOffset = 0;
		}
		if (recordKind == 2) {
			this.centerInCell(stairsCol, stairsRow, 2, 2);
			this.mode = 2;
			this.subState = 4;
			this.slideOffset = 0;
			this.coverRow = stairsRow + 1;
		}
	}
	private void useTrack(int offset, int trackEnd) {
		int index = offset;
		byte recordKind = this.triggerData[index];
		byte trackRoom = this.triggerData[++index];
		byte firstEndCol = this.triggerData[++index];
		byte firstEndRow = this.triggerData[++index];
		byte secondEndCol = this.triggerData[++index];
		byte secondEndRow = this.triggerData[++index];
		if (firstEndRow == secondEndRow) {
			this.trackAxis = 0;
		} else {
			this.trackAxis = 1;
		}
		this.slideFrame = 0;
		this.trackOffset = offset;
		if (this.mode == 1) {
			if (trackEnd == 0) {
				this.setCellPosition(firstEndCol, firstEndRow);
			}
			if (trackEnd == 1) {
				this.setCellPosition(secondEndCol, secondEndRow);
			}
			this.subState = 6;
			this.slideOffset = 0;
		}
		if (this.mode == 5) {
			this.subState = 7;
		}
		this.mode = 2;
		if (trackEnd == 0) {
			this.coverRow = firstEndRow;
		}
		if (trackEnd == 1) {
			this.coverRow = secondEndRow;
		}
	}
	private void releaseMap() {
		this.renderer.release();
	}
	private boolean consumeDownPress() {
		if (this.downPressed) {
			this.downHandled = true;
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
					byte paint = this.overlayTiles[tileIndex];
					if (paint != 127) {
						this.drawTile(graphics, tileCol, tileRow, paint);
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
        if (messageType == 10) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0, 0, 0);
        int x = 10;
        int y = 10;
        int w = 156;
        int h = 120;
        if (messageType == 6 || messageType == 9 || messageType == 10) {
            h -= getSpriteHeight(spriteData, 66) + 1;
        }
        if (messageType != 6) {
            g.drawRect(x, y, w, h);
        }
        x++;
        y++;
        w -= 2;
        h -= 2;
        g.setColor(30, 190, 240);
        if (messageType == 9) {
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
        if (messageType == 6) {
            g.setColor(255, 255, 255);
        }
        if (messageType == 9) {
            g.setColor(0, 0, 0);
        }
        g.fillRect(x, y, w + 1, h + 1);
        int titleHeight = 0;
        int titleIcon = 0;
        String title = null;
        switch (messageType) {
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
        if (messageType == 6) {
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
        if (messageType == 9) {
            g.setColor(255, 0, 0);
        }
        if (messageType == 10) {
            g.setColor(30, 190, 240);
        }
        // four lines per page
        int first = 4 * dialogPage;
        int count = Math.min(4, lineCount - first);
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
        if ((dialogPart == dialogTextIds[dialogRow].length - 1 || dialogPart == -1) && dialogPage == (lineCount - 1) / 4) {
            hasMore = 0;
        }
        int hasPrevious = 1;
        if (dialogPart <= 0 && dialogPage <= 0) {
            hasPrevious = 0;
        }
        if (hasMore == 0) {
            // close mark
            if (!wasCaught) {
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
        if (messageType == 2 || messageType == 4) {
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
                    drawSprite(g, tilesetImage, doorFrame, 0, left - shift, top, 20);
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
                    if (tilesetId == 2) {
                        drawTile(g, col, row - 3, 66);
                        drawTile(g, col + 1, row - 3, 66);
                        break;
                    }
                    drawTile(g, col, row - 3, 87);
                    drawTile(g, col + 1, row - 3, 87);
                    break;
                }
            default:
                break;
        }
    }

    public synchronized void drawContent(Graphics g) {
        g.setFont(font);
        if (showLoading) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u8bf7\u7b49\u5019...", 50, 90, 0x10 | 4);
            showLoading = false;
        }
        if (hudImage != null) g.drawImage(hudImage, 0, 208, 20);
        if (super.totalTime > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(176, 0, 64, 208);
            g.setColor(255, 255, 255);
            int levelNumber = currentLevel + 1;
            g.drawString("\u7ea7\u522b:", 180, 30, 20);
            g.drawString(new StringBuffer().append(Integer.toString(levelNumber)).append("\u7ea7").toString(), 180, 45, 20);
            g.drawString("\u88ab\u63a2\u6d4b", 180, 70, 20);
            g.drawString("\u603b\u6b21\u6570:", 180, 85, 20);
            g.drawString(new StringBuffer().append(super.detectedCount).append("\u6b21").toString(), 180, 100, 20);
            // total time is counted in frames, 25 per second
            int totalSeconds = super.totalTime / 25;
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
        painted = true;
        if (!frameUpdated) {
            return;
        }
        frameUpdated = false;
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
            if (frameDirty) {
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
            centerCamera(panX >> 4, panY >> 4, viewW, viewH);
        }
        if (currentLevel == 1 && stageIndex == 5) {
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
            int halfW = zoomStep * 176 / 2 / 30;
            int halfH = zoomStep * 208 / 2 / 30;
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
        if (markerX >= 0) {
            // corner brackets around the marker
            g.setColor(255, 255, 255);
            int centerX = markerX - cameraX;
            int centerY = markerY - cameraY;
            int half = markerSize / 2;
            if (markerSize > 12 || markerTicks % 20 < 10) {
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
        if (mode == 6 && !cameraPower[stageIndex] || mode == 7 || mode == 8) {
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
            if (mode == 6 && (cameraPower[stageIndex] && tickCount % 30 < 20)) {
                g.setColor(255, 35, 55);
                g.drawString(GameMIDlet.getSecondaryString(3), left + 4, left + 4, 20);
            }
        }
        int textOffsetX = 0;
        int textOffsetY = 0;
        textOffsetX++;
        textOffsetY++;
        g.setClip(0, 0, 176, 208);
        if (frameDirty) {
            if (mode == 6) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 140, 170, 15);
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getSecondaryString(4), 5, 140, 20);
                if (cameraMenuIndex == 0) {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (2 + cameraMenuIndex), viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + cameraMenuIndex), viewW, font.getHeight());
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * cameraMenuIndex, viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + cameraMenuIndex), viewW, font.getHeight());
                }
                if (cameraMenuIndex == 0) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                if (cameraPower[stageIndex]) {
                    g.drawString(GameMIDlet.getSecondaryString(6), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                } else {
                    g.drawString(GameMIDlet.getSecondaryString(5), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                }
                if (cameraMenuIndex == 1) {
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
        frameDirty = false;
        drawCount++;
        if (mode != 6 && mode != 8 && mode != 7) {
            drawItemSlots(g);
        }
        if (mode == 1 && (blinkTimer > 0 && (blinkTimer / 10 & 1) == 1)) {
            int icon;
            if (iconId == 72) {
                icon = 87;
            } else {
                icon = 66;
            }
            drawSprite(g, spriteSheet, spriteData, icon, 171, 5, 24);
            if (currentLevel == 0) {
                g.setColor(255, 255, 255);
                g.drawString(GameMIDlet.getSecondaryString(97), 88, 203, 33);
            }
        }
        if (countdownFrames > 0) {
            // countdown in frames, shown as m:ss; the box is cached and redrawn once a second
            int hundredths = countdownFrames * 100 / 25;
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
                if (timerImage == null) {
                    timerImage = Image.createImage((imageW + 1 + 7) / 8 * 8, imageH + 1);
                }
                Graphics imageGraphics = timerImage.getGraphics();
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
            g.drawImage(timerImage, boxX, boxY, 20);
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
		int isCompanion = 0;
		if (index == -1) {
			isCompanion = 1;
			index = 0;
		}

		// The packed word holds the action in bits 0-4, the direction in bits 5-7, the frame
		// counter in bits 8-15, and more fields above. Index -1 still reads cell 0's word but
		// replaces position, direction, action and frame with the target fields.
		int packed = guards[index][2];
		int kind = packed >> 24;
		int skin = (packed >> 16) & 0xFF;
		int frameBase = (packed >> 8) & 0xFF;
		int action = packed & 0x1F;
		int dir = (packed >> 5) & 0x07;
		int entityX = guards[index][0];
		int entityY = guards[index][1];

		if (isCompanion != 0) {
			entityX = companionX;
			entityY = companionY;
			dir = companionDir;
			action = companionAction;
			frameBase = companionFrame;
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

		boolean advanced = (isCompanion == 0) && ((action == 11) || (action == 13) || (action == 14));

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

		if (isCompanion != 0) {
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

		int pixelX = entityX >> 4;
		int pixelY = entityY >> 4;
		int spriteTop = pixelY - 15;
		int spriteBottom = spriteTop + 26;
		int spriteLeft = pixelX;
		int spriteRight = spriteLeft + 17;

		if (action == 12) {
			spriteLeft = pixelX + (17 - getSpriteWidth(spriteData, 60)) / 2;
			spriteRight = spriteLeft + getSpriteWidth(spriteData, 60);
		}

		boolean bl = drawVisibleTiles(graphics, spriteLeft, spriteTop, spriteRight, spriteBottom, pixelY);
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
		int slotIcon = 0;
		for (int p = 0; p < itemsHeld.length; p++) {
			if (itemsHeld[p]) {
				// The usable slot blinks, hidden for 5 of every 10 ticks.
				if (usableSlot == p && tickCount % 10 < 5)
					continue;
				if (p == 0)
					slotIcon = 63;
				if (p == 1)
					slotIcon = 62;
				if (p == 2)
					slotIcon = 81;
				// The slots sit 20 px apart at x 13, 33 and 53.
				int x = 13 + 20 * p;
				int y = 189;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(x, y, 18, 17);
				graphics.setColor(30, 190, 240);
				graphics.drawRect(x + 1, y + 1, 15, 14);
				drawSprite(graphics, spriteSheet, spriteData, slotIcon, x + 1 + 8, y + 8, 3);
			}
		}
	}

	private void drawLaser(Graphics graphics, int camX, int camY, int pos) {
		int x1 = commandBuffer[++pos];
		int y1 = commandBuffer[++pos];
		int x2 = commandBuffer[++pos];
		int y2 = commandBuffer[++pos];
		int step = commandBuffer[++pos];
		int type = commandBuffer[++pos];
		int flag = commandBuffer[++pos];
		// When bit 0 of the type is set, the laser is hidden once the current stage's flag is set.
		if (((type & 1) != 0) && lasersOff[stageIndex])
			return;

		if (x2 != x1) {
			// A horizontal laser spans the cells between x1 and x2 in 11-px units. For x1=2 and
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
			int wrapWidth = 156;
			int last = end2;
			// This backs up to earlier spaces until the text fits in 156 px, the 176-px width less
			// the two 10-px margins. A word with no space before it stops the search and is drawn
			// unbroken.
			while (font.substringWidth(infoText, 0, last) >= wrapWidth) {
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
			// per frame through introScroll.
			if (font.substringWidth(infoText, offset + introScroll, end2 - offset - introScroll) >= wrapWidth &&
					end2 < infoText.length()) {
				introScroll++;
			}
			graphics.drawSubstring(infoText, offset + introScroll, end2 - offset - introScroll, 10, y, 20);
		}
	}

	private void drawEventIcon(Graphics graphics, int camX, int camY, int pos) {
		byte itemType = triggerData[pos];
		if (triggerData[++pos] != stageIndex) {
			return;
		}
		int x = triggerData[++pos];
		int y = triggerData[++pos];
		int midX = x * 11 - camX;
		int midY = y * 11 - camY;
		// Each icon shows only until its item is held. 0x42 maps to slot 1, 0x46 to slot 2 and
		// 0x43 to slot 0, using the same frames as the item bar.
		if (itemType == 0x42) {
			if (!itemsHeld[1])
				drawSprite(graphics, spriteSheet, spriteData, 62, midX, midY, 20);
		}
		if (itemType == 0x46) {
			if (!itemsHeld[2])
				drawSprite(graphics, spriteSheet, spriteData, 81, midX, midY, 20);
		}
		if (itemType == 0x43) {
			if (!itemsHeld[0])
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
		int visibleLeft = Math.max(x, clipX);
		int visibleTop = Math.max(y, clipY);
		int visibleRight = Math.min(x + width, clipX + clipWidth);
		int visibleBottom = Math.min(y + height, clipY + clipHeight);
		// When the frame lies wholly outside the current clip, nothing is drawn and the clip stays
		// untouched. Otherwise the caller's clip is restored afterwards.
		if (visibleRight - visibleLeft > 0 && visibleBottom - visibleTop > 0) {
			graphics.setClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);
			graphics.drawImage(image, x - srcX, y - srcY, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private void drawOverlay(Graphics graphics, byte overlayKind) {
		int x = 0;
		int y = 0;
		int width = 176;
		int height = 204;
		switch (overlayKind) {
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
				if (AppSettings.billingState != 0) {
					graphics.drawString("立刻过关", 88, y + font.getHeight(), 17);
					graphics.drawString("需支付" + 2 + "元信息费", 88, y + font.getHeight() * 2 + 5, 17);
					graphics.drawString("1元/次(不含通信费)", 88, y + font.getHeight() * 3 + 5, 17);
					graphics.drawString("/", 88, y + font.getHeight() * 5, 17);
					graphics.setColor(255, 255, 255);
					// The chosen option is drawn white and the other red, either side of the "/".
					if (paySelected) {
						graphics.drawString("付费", 88 - (font.getSize() * 2), y + font.getHeight() * 5, 24);
					} else {
						graphics.drawString("返回", 88 + (font.getSize() * 2), y + font.getHeight() * 5, 20);
					}
					graphics.setColor(255, 0, 0);
					if (paySelected) {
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
		int drawY2 = drawY + (slideOffset >> 4) + 14;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		int index = 0;
		switch (subState) {
			case 13:
			case 1: {
				switch (moveDirection) {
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
				int idx = (slideFrame / 4) % (bobOffsets.length);
				index = 17 + bobOffsets[idx];
				int clipTop = ((playerY >> 4) - camY - 33);
				if (mode == 5) {
					if (trackAxis == 0) {
						graphics.setClip(drawX, this.coverRow * 11 - camY, 14, 11);
					} else {
						graphics.setClip(drawX, this.coverRow * 11 - camY, 14, 22);
					}
				} else {
					// clipTop lies 15 px above drawY, so the height is 29+15+11 = 55 px. Parts of
					// the 14-px-wide column outside that range are hidden.
					graphics.setClip(drawX, clipTop, 14, (29 + (drawY - clipTop) + 11));
				}
				break;
			}
			case 0: {
				switch (moveDirection) {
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
		boolean playerCovered = false;
		drawSprite(graphics, spriteSheet, spriteData, index, drawX2, drawY2, 3);
		// The clip is restored before tiles are redrawn over the player, so the covering tiles are
		// not cut to the sprite column.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		int spriteLeft = playerX >> 4;
		int pixelY = playerY >> 4;
		int spriteTop = pixelY - 18;
		int spriteBottom = spriteTop + 29;
		int spriteRight = spriteLeft + 14;
		if (subState == 4 || subState == 3 || subState == 6 || subState == 7 || mode == 5) {
			// The two tile rows from coverRow are repainted over the player, indexed row-major by
			// mapWidth. In mode 5 only the column right of the first one is drawn.
			for (int coverTileRow = coverRow; coverTileRow < coverRow + 2; coverTileRow++) {
				for (int coverTileCol = spriteLeft / 11; coverTileCol * 11 < spriteRight; coverTileCol++) {
					if (mode == 5) {
						coverTileCol++;
					}
					byte tile = tileData[coverTileRow * mapWidth + coverTileCol];
					byte coverTile = overlayTiles[tile];
					// An overlayTiles value of 127 means the tile is drawn as itself.
					if (coverTile == 127) {
						coverTile = tile;
					}
					drawTile(graphics, coverTileCol, coverTileRow, coverTile);
					if (mode == 5) {
						break;
					}
				}
			}

			playerCovered = true;
		}

		if (playerCovered == false) {
			playerCovered = drawVisibleTiles(graphics, spriteLeft, spriteTop, spriteRight, spriteBottom, pixelY);
		}
		if (mode == 5) {
			playerCovered = true;
		}
		if (subState == 7 || subState == 6) {
			playerCovered = true;
		}
		if (playerCovered) {
			// Modulo 1 gives 0 every time, so frame 0 is drawn.
			int icon = (0 + tickCount / 10) % (1 - 0);
			drawSprite(graphics, spriteSheet, spriteData, icon, drawX2, (drawY2 - 5 - 14), 33);
		}
	}

	/**
	 * Each draw-list entry packs a sort key (y) in the high 16 bits, a kind in bits 8-15 (0
	 * player, 1 guard, 2 door, 3 laser, 4 companion) and an index in the low byte. The
	 * index must stay below 256, and the key below 32768, or it spills into the kind bits or flips
	 * the sign and breaks the ordering.
	 */
	private void drawScene(Graphics graphics, int camX, int camY) {
		// Draw list entries: sort key (y) in the high 16 bits, kind in bits 8-15, index in the low byte.
		int pos = 0;
		// The list is built only once. Later frames skip the scans and refresh only the keys of
		// moving kinds 0, 4 and 1, reusing drawListSize as the entry count, so door and laser entries
		// keep their first keys.
		if (!drawListBuilt) {
			if (mode != 6 && mode != 7 && mode != 8) {
				int sortEntry;
				sortEntry = playerY;
				sortEntry = sortEntry << 16;
				sortEntry = sortEntry + 0;
				sortEntry = sortEntry + 0;
				drawList[pos++] = sortEntry;
				if (companionInRoom) {
					sortEntry = companionY;
					sortEntry = sortEntry << 16;
					sortEntry = sortEntry + 1024;
					sortEntry = sortEntry + 0;
					drawList[pos++] = sortEntry;
				}
			}
			for (int i = this.roomGuardStart; i < roomGuardEnd; i++) {
				int guardEntry;
				guardEntry = guards[i][1];
				guardEntry = guardEntry << 16;
				guardEntry = guardEntry + 256;
				guardEntry = guardEntry + i;
				drawList[pos++] = guardEntry;
			}
			// Record lengths must match the reader. Types 1 and 2 take 6 bytes, 3, 6 and 8 take 5,
			// 5 takes 8, 10 and 12 take 3, 11 takes 5 and 69 takes 4, counting the loop's own
			// step. An unknown type advances one byte.
			for (int xt = 0; xt < commandBuffer.length; xt++) {
				int type = commandBuffer[xt];
				int recordStart = xt;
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
						int sortEntry = x;
						sortEntry = sortEntry << 16;
						sortEntry = sortEntry + 512;
						sortEntry = sortEntry + recordStart;
						drawList[pos++] = sortEntry;
						break;
					}
					case 5: {
						byte evt = commandBuffer[++xt];
						int y = commandBuffer[++xt];
						y = y * 11 << 4;
						byte kind = commandBuffer[++xt];
						byte engine = commandBuffer[++xt];
						xt += 3;
						int sortEntry = y;
						sortEntry = sortEntry << 16;
						sortEntry = sortEntry + 768;
						sortEntry = sortEntry + recordStart;
						drawList[pos++] = sortEntry;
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
			drawListSize = pos;
		} else {
			for (int i = 0; i < drawListSize; i++) {
				int drawKind = (drawList[i] >> 8) & 0xFF;
				int entryIndex = drawList[i] & 0xFF;
				switch (drawKind) {
					case 0: {
						int sortEntry = playerY;
						sortEntry = sortEntry << 16;
						sortEntry = sortEntry + 0;
						sortEntry = sortEntry + 0;
						drawList[i] = sortEntry;
						break;
					}
					case 4: {
						int sortEntry = companionY;
						sortEntry = sortEntry << 16;
						sortEntry = sortEntry + 1024;
						sortEntry = sortEntry + 0;
						drawList[i] = sortEntry;
						break;
					}
					case 1: {
						int sortEntry;
						sortEntry = guards[entryIndex][1];
						sortEntry = sortEntry << 16;
						sortEntry = sortEntry + 256;
						sortEntry = sortEntry + entryIndex;
						drawList[i] = sortEntry;
						break;
					}
				}
			}
		}
		// Types 66, 67 and 70 are 4-byte records (type, stage, x, y) whose icon is drawn at once,
		// outside the sorted list. Type 68 spans 7 bytes, 72 and 74 span 8, and 73 spans 4.
		for (int xt = 0; xt < triggerData.length; xt++) {
			byte type = triggerData[xt];
			int recordStart = xt;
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
		drawListBuilt = true;
		// This is an insertion sort on the key alone. The list stays in last frame's order, so
		// most passes stop at the first pair already in order, where setting j to 0 ends the inner
		// loop.
		for (int i = 0; i < drawListSize - 1; i++) {
			for (int j = i; j >= 0; j--) {
				if ((drawList[j] >> 16) > (drawList[j + 1] >> 16)) {
					int tmp = drawList[j];
					drawList[j] = drawList[j + 1];
					drawList[j + 1] = tmp;
				} else {
					j = 0;
				}
			}
		}
		for (int i = 0; i < drawListSize; i++) {
			int drawKind = (drawList[i] >> 8) & 0xFF;
			int entryIndex = drawList[i] & 0xFF;
			switch (drawKind) {
				case 0: {
					drawPlayer(graphics, camX, camY);
					break;
				}
				case 4: {
					drawEntity(graphics, camX, camY, -1);
					break;
				}
				case 1: {
					drawEntity(graphics, camX, camY, entryIndex);
					break;
				}
				case 2: {
					drawObject(graphics, camX, camY, entryIndex);
					break;
				}
				case 3: {
					drawLaser(graphics, camX, camY, entryIndex);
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
    if(!this.gameCompleted) {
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

    if(timeText == null) {
      // levelTime / 25 is taken as whole seconds and split into h:mm:ss; for example 9000 gives
      // 360 s, shown as "0:06:00". The text is built once and cached in timeText, so the star
      // count below is also fixed on the first draw.
      int timeInSeconds = levelTime / 25;
      int timeInMinutes = timeInSeconds / 60;
      int timeInHours = timeInMinutes / 60;
      int timeSeconds = timeInSeconds % 60;
      int timeMinutes = timeInMinutes % 60;
      int secondsTens = timeSeconds / 10;
      int secondsOnes = timeSeconds % 10;
      int minutesTens = timeMinutes / 10;
      timeInMinutes = timeMinutes % 10;
      timeText = timeInHours + ":" + minutesTens + timeInMinutes + ":" + secondsTens + secondsOnes;
      if(gameCompleted) {
        starCount = 1;
        if(timeInSeconds / 60 < 60) ++starCount;
        if(timeInSeconds / 60 < 25) ++starCount;
        // starCount starts at 1 and gains one per condition met, so it never exceeds the five star
        // slots drawn below.
        if(caughtCount < 40) ++starCount;
        if(caughtCount < 15) ++starCount;
      }
    }

    y += font.getHeight() + font.getHeight();
    graphics.drawString(GameMIDlet.getSecondaryString(93), 8, y, 20);
    graphics.drawString(timeText, 168, y, 24);
    y += font.getHeight();
    if(currentLevel != 0) {
      graphics.drawString(GameMIDlet.getSecondaryString(94), 8, y, 20);
      graphics.drawString("" + caughtCount, 168, y, 24);
    }
    if(gameCompleted) {
      y += font.getHeight() * 2;
      graphics.drawString(GameMIDlet.getSecondaryString(89), 8, y, 20);
      graphics.setColor(255, 255, 0);
      for(int i = 0; i < starCount; i++) {
        // Stars are right-anchored (24 = TOP|RIGHT), so slot 4 ends at x 168 and each lower slot
        // sits one star width further left.
        graphics.drawString("*", 168 - font.stringWidth("*") * (4 - i), y, 24);
      }
      graphics.setColor(63, 63, 63);
      for(int i = starCount; i < 5; i++) {
        graphics.drawString("*", 168 - font.stringWidth("*") * (4 - i), y, 24);
      }
    } else if(currentLevel != 1 && currentLevel != 3) {
      graphics.drawString(GameMIDlet.getSecondaryString(95), 120, 312, 33);
    } else if((phase < 1) || (phase == 1 && currentLevel == 3)) {
      drawOverlay(graphics, (byte) 1);
    } else {
      graphics.drawString(GameMIDlet.getSecondaryString(95), 120, 312, 33);
    }
  }

  private void drawTile(Graphics graphics, int col, int row, int index) {
    // Cells are 11 pixels wide; the arguments are cell indices, while the camera is in pixels.
    int x = col * 11 - cameraX;
    int y = row * 11 - cameraY;
    // Sprites are 11x11 tiles packed row by row. With a 110-pixel sheet, index 13 gives source
    // (33, 11).
    int imgX = index * 11 % tilesetImage.getWidth();
    int imgY = index * 11 / tilesetImage.getWidth() * 11;
    tileFrame[0] = (short) imgX;
    tileFrame[1] = (short) imgY;
    tileFrame[2] = 11;
    tileFrame[3] = 11;
    drawSprite(graphics, tilesetImage, tileFrame, 0, x, y, 20);
  }

  public void stop() {
    super.stop();
    try {
      // Failures from AppInitializer.stop are swallowed so stop always completes after super.stop.
      AppInitializer.stop();
    } catch(Exception e) {
    }
  }

  private void reachGoal() {
    dialogRow = 24;
    dialogPart = 0;
    leavingLevel = true;
    AppInitializer.play(11);
    layoutText(dialogTextIds[dialogRow][dialogPart]);
  }

  private void updateSlide(int frame) {
    updateGuards();
    updateEntities();
    updateObjects();
    switch(subState) {
      case 2: {
        slideOffset -= 16;
        slideFrame++;
        int offset = stairsOffset;
        byte header = commandBuffer[offset];
        // After 70 frames, the six bytes at stairsOffset are read as header, source cell, target
        // room, target cell. Room numbers are stored 1-based, hence the - 1.
        if(slideFrame > 69) {
          byte sourceX = commandBuffer[++offset];
          byte sourceY = commandBuffer[++offset];
          byte targetRoom = commandBuffer[++offset];
          byte destCol = commandBuffer[++offset];
          byte destRow = commandBuffer[++offset];
          centerInCell(destCol, destRow, 2, 2);
          entryKind = 5;
          savedEntryKind = -1;
          introDone = true;
          changeState(targetRoom - 1, 2);
          // 656 is 41 steps of 16, the step size the slide cases add or subtract each frame.
          slideOffset = 656;
          slideFrame = 0;
          coverRow = destRow + 1;
        }
        break;
      }
      case 3:
        slideOffset -= 16;
        slideFrame++;
        if(slideFrame > 41) {
          mode = 1;
        }
        break;
      case 4: {
        slideOffset += 16;
        slideFrame++;
        int offset = stairsOffset;
        byte header = commandBuffer[offset];
        if(slideFrame > 41) {
          byte sourceX = commandBuffer[++offset];
          byte sourceY = commandBuffer[++offset];
          byte targetRoom = commandBuffer[++offset];
          setCellPosition(commandBuffer[++offset], commandBuffer[++offset]);
          entryKind = 6;
          savedEntryKind = -1;
          introDone = true;
          changeState(targetRoom - 1, 2);
          slideOffset = -1104;
          slideFrame = 0;
        }
        break;
      }
      case 5:
        slideOffset += 16;
        slideFrame++;
        if(slideFrame > 69) {
          mode = 1;
        }
        break;
      case 6:
        slideOffset += 27;
        slideFrame++;
        if(slideFrame > 14) {
          mode = 5;
          subState = 8;
        }
        break;
      case 7:
        slideOffset -= 27;
        slideFrame++;
        if(slideFrame > 14) {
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
        // leave the room over the edge given by moveDirection
        if(moveDirection == 0) {
          playerY -= 1 * 27;
          if((playerY < -368) && (!companionFollowing || companionY <= 0)) {
            playerX += colShift * 11 << 4;
            entryKind = 4;
            savedEntryKind = -1;
            introDone = true;
            changeState(roomAbove - 1, 1);
          }
        } else if(moveDirection == 1) {
          playerX -= 1 * 27;
          if(playerX < -224 && (!companionFollowing || companionX <= 0)) {
            playerY += rowShift * 11 << 4;
            entryKind = 3;
            savedEntryKind = -1;
            introDone = true;
            changeState(roomLeft - 1, 1);
          }
        } else if(moveDirection == 2) {
          playerX += 1 * 27;
          if((playerX >= mapWidth * 11 << 4) && (!companionFollowing || companionX >= (mapWidth - 1) * 11 << 4)) {
            playerY += rowShift * 11 << 4;
            entryKind = 2;
            savedEntryKind = -1;
            introDone = true;
            changeState(roomRight - 1, 1);
          }
        } else if(moveDirection == 3) {
          playerY += 1 * 27;
          if((playerY >= mapHeight * 11 + 18 << 4) && (!companionFollowing || companionY >= (mapHeight - 1) * 11 << 4)) {
            playerX += colShift * 11 << 4;
            entryKind = 1;
            savedEntryKind = -1;
            introDone = true;
            changeState(roomBelow - 1, 1);
          }
        }
        animIndex++;
        // animIndex wraps at 16, four frames per entry of bobOffsets.
        if(animIndex == 4 * bobOffsets.length) animIndex = 0;
        break;
      default:
        break;
    }
  }

  private void updateDialog(int frame) {
    if(consumeAction() || consumeDownPress()) {
      if(wasCaught) {
        if(exiting) {
          prepareLevel(4);
        } else {
          introDone = false;
        }
        restartLevel();
        softKeysLocked = false;
      } else {
        dialogPage++;
        // A dialog line advances once dialogPage * 4 reaches lineCount; lineCount 40 needs 10 counts. An up
        // press first takes counts back, then steps to the previous line.
        if(dialogPage * 4 >= lineCount) {
          if(gameCompleted) {
            this.mode = 13;
          } else if(dialogPart == -1) {
            mode = 1;
            resetFlags();
          } else {
            dialogPart++;
            if(dialogPart >= dialogTextIds[dialogRow].length) {
              this.mode = 1;
              // leavingLevel is set only by reachGoal, so the level end at the end of that dialog
              // happens once.
              if(leavingLevel) {
                leavingLevel = false;
                introDone = true;
                changeState(-1, 1);
              }
            } else {
              layoutText(dialogTextIds[dialogRow][dialogPart]);
            }
          }
        }
      }
    }
    if(consumeUpPress()) {
      if(dialogPage > 0) {
        dialogPage--;
      } else if(dialogPart > 0) {
        dialogPart--;
        layoutText(dialogTextIds[dialogRow][dialogPart]);
      }
    }
  }

  private void updatePlay(int frame) {
    actCounter++;
    if(dialogPending) {
      dialogRow = 0;
      dialogPart = 0;
      layoutText(dialogTextIds[dialogRow][dialogPart]);
      dialogPending = false;
    }
    // markerX is forced negative here, so the marker block at the end runs only if a call in between
    // sets it back to zero or more.
    if(markerX <= 0) {
      markerX = -2;
    } else {
      markerX = -1;
    }
    usableSlot = -1;
    updateGuards();
    moveCharacter();
    updateEntities();
    if(companionInRoom) checkCompanionFollow();
    updateObjects();
    if(blinkTimer > 0) {
      blinkTimer--;
      // While blinkTimer runs and nothing has changed, an action opens dialog row hintDialogRow
      // instead.
      if(!actionUsed) {
        if(consumeAction()) {
          dialogRow = hintDialogRow;
          dialogPart = 0;
          layoutText(dialogTextIds[dialogRow][dialogPart]);
          blinkTimer = 0;
        }
      }
    }
    ready = true;
    tickCount++;

    if(markerX >= 0) {
      // Adding 3 flips the parity of markerTicks every frame, so markerSize drops by 3 every
      // second frame and stops at 12 or below; 30 goes 27, 24 ... 12.
      markerTicks += 3;
      if(markerSize > 12) {
        if(markerTicks % 2 == 0) {
          markerSize -= 3;
        }
      }
    }
  }

  private void updateCamera(int frame) {
    actCounter++;

    if(upHeld) {
      // cameraMenuIndex is a two-entry menu cursor kept in 0..1; upHeld moves up and downHeld moves
      // down.
      if(cameraMenuIndex > 0) {
        cameraMenuIndex--;
        frameDirty = true;
      }
    }
    if(downHeld) {
      if(cameraMenuIndex < 1) {
        cameraMenuIndex++;
        frameDirty = true;
      }
    }

    if(consumeAction()) {
      if(cameraMenuIndex == 0) {
        cameraPower[stageIndex] = !cameraPower[stageIndex];
      }
      if(cameraMenuIndex == 1) {
        entryKind = 8;
        introDone = true;
        changeState(savedStage, 1);
        ready = true;
      }
      frameDirty = true;
    }

    // The pan tours the map border at 28 sub-units per frame: up, then right, then down, then
    // left, then up again. panX is the x position and panY the y position.
    switch(panDirection) {
      case 0:
        //up
        panY -= 28;
        if(panY < 0) {
          panDirection = 2;
        }
        break;
      case 1:
        //left
        panX -= 28;
        if(panX < 0) {
          panDirection = 0;
        }
        break;
      case 2:
        //right
        panX += 28;
        if(panX >= mapWidth * 11 << 4) {
          panDirection = 3;
        }
        break;
      case 3:
        //down
        panY += 28;
        if(panY >= mapHeight * 11 << 4) {
          panDirection = 1;
        }
        break;
      default:
        break;
    }

    for(int i = roomGuardStart; i < roomGuardEnd; i++) {
      updateEntity(i);
    }
    tickCount++;
  }

  private void updateTrack(int frame) {
    updateGuards();
    int ptr = trackOffset;
    // Seven bytes per record: type, room, two end cells, then a flag byte. The low nibble holds
    // the first end's flag and the high nibble the second end's. switchFlags is signed, so
    // switchFlags >> 4 can be negative.
    byte trackType = triggerData[ptr];
    byte trackRoom = triggerData[++ptr];
    byte firstEndCol = triggerData[++ptr];
    byte firstEndRow = triggerData[++ptr];
    byte secondEndCol = triggerData[++ptr];
    byte secondEndRow = triggerData[++ptr];
    byte switchFlags = triggerData[++ptr];
    int firstEndFlag = switchFlags & 0x0f;
    int secondEndFlag = switchFlags >> 4;
    int oldX = playerX;
    int oldY = playerY;

    // setCellPosition writes playerX/playerY, so it is used to convert the end cells to world
    // units and the position is restored right after.
    setCellPosition(firstEndCol, firstEndRow);
    int firstEndX = playerX;
    int firstEndY = playerY;
    setCellPosition(secondEndCol, secondEndRow);
    int secondEndX = playerX;
    int secondEndY = playerY;
    this.playerX = oldX;
    this.playerY = oldY;

    // The two end cells may be stored in either order, so bounds are sorted before clamping.
    int maxX2 = Math.max(firstEndX, secondEndX);
    int minX2 = Math.min(firstEndX, secondEndX);
    int maxY2 = Math.max(firstEndY, secondEndY);
    int minY2 = Math.min(firstEndY, secondEndY);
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
      coverRow--;
    }
    if(((this.playerY >> 4) / 11) > ((prevY >> 4) / 11)) {
      coverRow++;
    }

    centerCamera((this.playerX >> 4) + 7, this.playerY >> 4, 176, 208);

    // Input only chooses the motion for the next frame. When several keys are held, the later
    // assignment wins.
    if(rightHeld) subState = 10;
    if(leftHeld) subState = 9;
    if(upHeld) subState = 11;
    if(downHeld) subState = 12;

    //if player is at either max or min
    if(consumeAction()) {
      // The switch can only be toggled at a corner of the track. Reaching the first end cell sets
      // the x flag and the second sets the y flag. The sound plays only if a flag actually
      // changed.
      if((playerX == minX2 || playerX == maxX2) && (playerY == minY2 || playerY == maxY2)) {
        int oldFirstEndFlag = firstEndFlag;
        int oldSecondEndFlag = secondEndFlag;
        if(playerX == firstEndX && playerY == firstEndY && firstEndFlag == 0) {
          firstEndFlag = 1;
        }
        if(playerX == secondEndX && playerY == secondEndY && secondEndFlag == 0) {
          secondEndFlag = 1;
        }
        if(firstEndFlag != oldFirstEndFlag || secondEndFlag != oldSecondEndFlag) {
          AppInitializer.play(8);
        }

        triggerData[trackOffset + 6] = (byte) (firstEndFlag + (secondEndFlag << 4));
        applySwitch(trackOffset, -1);

        actionUsed = true;
      }
    }

    updateEntities();
    updateObjects();

    if(markerX >= 0) {
      markerTicks += 3;
      if(markerSize > 12) {
        if(markerTicks % 2 == 0) {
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
    int packed = guards[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    if(previousPoint == pointIndex) {
      // If the previous point equals the new one, the following point is used as previous instead.
      previousPoint = (previousPoint + 1 + pointCount) % pointCount;
    }
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int pointX = guards[index][5 + pointIndex] >> 8;
    int pointY = guards[index][5 + pointIndex] & 0xff;
    int toDir = -1;
    int fromDir = -1;
    // In mode 1 the point's x field holds the new direction itself rather than a coordinate.
    if(mode == 1) {
      toDir = pointX;
      fromDir = direction;
    } else {
      int nextPoint = (pointIndex + 1) % pointCount;
      int prevX = guards[index][5 + previousPoint] >> 8;
      int prevY = guards[index][5 + previousPoint] & 0xff;
      int curX = pointX;
      int curY = pointY;
      int nextX = guards[index][5 + nextPoint] >> 8;
      int nextY = guards[index][5 + nextPoint] & 0xff;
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
    guards[index][0] = pointX * 11 << 4;
    guards[index][1] = pointY * 11 << 4;
    // The piece snaps to the reached point, and the turn state bits are written as 0.
    guards[index][2] = (pointCount << 24) + (pointIndex << 16) + 0 + (direction << 5) + turnCode;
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
      centerX = companionX;
      centerY = companionY;
    }
    boolean forCompanion = false;
    if(index == -1) {
      forCompanion = true;
      index = 0;
    }

    int packed = guards[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int turnState = packed >> 8 & 0xff;
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int pieceX = guards[index][0];
    int pieceY = guards[index][1];
    int range = baseRange;
    int length = baseLength;
    if(forCompanion) {
      pieceX = companionX;
      pieceY = companionY;
      direction = companionDir;
      int speedValue = companionAction;
      int ticksValue = companionFrame;
      range = companionRange;
      length = companionLength;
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

  void followPath(int index, int pathSlot, int pathEnd) {
    int pieceX = guards[index][0];
    int pieceY = guards[index][1];
    int packed = guards[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int direction = packed >> 5 & 7;
    int oldMode = packed & 0x1f;
    int newMode = 13;
    int cellX = pieceX / 11 >> 4;
    int cellY = pieceY / 11 >> 4;
    guards[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (direction << 5) + newMode;
    int homeCol = cellX;
    int homeRow = cellY;
    // A piece already in mode 13 or 14 keeps its first saved cell, so repeated clears do not
    // overwrite its home position.
    if(oldMode == 14 || oldMode == 13) {
      homeCol = guards[index][3] >> 16 & 0xff;
      homeRow = guards[index][3] >> 24 & 0xff;
    }
    guards[index][3] = pathSlot + (0 << 8) + (homeCol << 16) + (homeRow << 24);
    guardPaths[pathSlot][pathEnd] = -1;
  }

  void resumePatrol(int index) {
    int packed = guards[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int direction = packed >> 5 & 7;
    int newMode = 2;
    // Paths longer than 64 points use mode 1; all others use mode 2.
    if(pointCount > 64) {
      newMode = 1;
    }
    guards[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (direction << 5) + newMode;
  }

  void turnPieceTowardPlayer(int index) {
    int packed = guards[index][2];
    int pointCount = packed >> 24;
    int previousPoint = packed >> 16 & 0xff;
    int mode = packed & 0x1f;
    int direction = packed >> 5 & 7;
    int newMode = 14;
    int pieceX = guards[index][0];
    int pieceY = guards[index][1];
    int dx = playerX - pieceX;
    int dy = playerY - pieceY;
    int newDirection = 0;
    // Ties between |dx| and |dy| turn the piece vertically.
    if(Math.abs(dx) > Math.abs(dy)) {
      newDirection = dx < 0 ? 1 : 2;
    } else {
      newDirection = dy < 0 ? 0 : 3;
    }
    guards[index][2] = (pointCount << 24) + (previousPoint << 16) + 0 + (newDirection << 5) + newMode;
    guardPaths[index][0] = -1;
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



    void updateEntity(int moverIndex) {
        boolean isCompanion = false;
        // moverIndex -1 selects the companion. Its position, heading, action and frame come from fields
        // instead of guards, but row 0 still supplies the count and segment bits, and its path
        // is the last row of guardPaths.
        if (moverIndex == -1) {
            isCompanion = true;
            moverIndex = 0;
        }
        // packed word: count in bits 24+, segment 16-23, frame 8-15, heading 5-7, action 0-4
        int bitmask = this.guards[moverIndex][2];
        int pointCount = bitmask >> 24;
        int segment = bitmask >> 16 & 0xff;
        // This is the segment after the current one, wrapping to 0, so with a count of 4, segment
        // 3 gives 0. The low six bits of the count must be nonzero or the modulo throws.
        int nextSegment = (segment + 1) % (pointCount & 0x3f);
        int frame = bitmask >> 8 & 0xff;
        int action = bitmask & 0x1f;
        int heading = bitmask >> 5 & 7;
        int moverX = this.guards[moverIndex][0];
        int moverY = this.guards[moverIndex][1];
        int pathRow = moverIndex;
        if (isCompanion) {
            moverX = this.companionX;
            moverY = this.companionY;
            heading = this.companionDir;
            action = this.companionAction;
            frame = this.companionFrame;
            pathRow = this.guardPaths.length - 1;
        }
        // While guardsHalted is set, a walking piece is parked as action 16 with its frame reset
        // to 0. Case 16 turns it back into action 2 once it is cleared.
        if (action == 2 && this.guardsHalted) {
            if (isCompanion) {
                this.companionFrame = 0;
                this.companionAction = 16;
            } else {
                this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (0 << 8) + (heading << 5) + 16;
            }
        } else {
            switch (action) {
                case 1: {
                    int nextFrame = frame + 1 & 0xff;
                    // The low byte of the entry at column 6 + segment is the number of ticks to
                    // wait. Its upper bits are the heading code passed to lookupTurnCode, together
                    // with the next segment's heading.
                    if (nextFrame >= (this.guards[moverIndex][6 + segment] & 0xff)) {
                        // This wrap uses count - 1, so the low six bits of the count must be at
                        // least 2 here.
                        int nextTurnSegment = (segment + 1) % ((pointCount & 0x3f) - 1);
                        nextFrame = 0;
                        int fromCode = this.guards[moverIndex][6 + segment] >> 8;
                        heading = this.guards[moverIndex][6 + nextTurnSegment] >> 8;
                        segment = nextTurnSegment;
                        action = this.lookupTurnCode(fromCode, heading);
                    }
                    this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (nextFrame << 8) + (heading << 5) + action;
                    break;
                }
                case 2:
                case 13: {
                    int dx = 0;
                    int dy = 0;
                    boolean arrived = false;
                    if (action == 2) {
                        // Waypoint entries at column 5 + segment hold the column above bit 8 and
                        // the row in the low byte. Only an axis that differs sets a step, so
                        // arrival is decided by the moving axis.
                        int fromX = this.guards[moverIndex][5 + segment] >> 8;
                        int fromY = this.guards[moverIndex][5 + segment] & 0xff;
                        int toX = this.guards[moverIndex][5 + nextSegment] >> 8;
                        int toY = this.guards[moverIndex][5 + nextSegment] & 0xff;
                        if (toX < fromX) {
                            dx = -14;
                            heading = 1;
                            // Tile coordinates become fixed-point as tile * 11 << 4: tiles are 11
                            // units wide with four fraction bits, so tile 3 is 528. Multiplication
                            // binds tighter than the shift, and the shift binds tighter than the
                            // comparison.
                            if (moverX <= toX * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toX > fromX) {
                            dx = 14;
                            heading = 2;
                            if (moverX >= toX * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toY < fromY) {
                            dy = -14;
                            heading = 0;
                            if (moverY <= toY * 11 << 4) {
                                arrived = true;
                            }
                        }
                        if (toY > fromY) {
                            dy = 14;
                            heading = 3;
                            if (moverY >= toY * 11 << 4) {
                                arrived = true;
                            }
                        }
                    } else if (action == 13) {
                        // Bits 8-15 of column 3 hold the index of the next path node; the companion
                        // keeps this index in companionPathStep instead.
                        int nodeIndex = this.guards[moverIndex][3] >> 8 & 0xff;
                        if (isCompanion) {
                            nodeIndex = this.companionPathStep;
                        }
                        // Path nodes pack the column in the low byte and the row in bits 8-15. A
                        // value of -1 ends the path.
                        int nodeCol = this.guardPaths[pathRow][nodeIndex] & 0xff;
                        int nodeRow = this.guardPaths[pathRow][nodeIndex] >> 8 & 0xff;
                        int nodeX = nodeCol * 11 << 4;
                        int nodeY = nodeRow * 11 << 4;
                        if (nodeY < moverY) {
                            if (nodeX < moverX) {
                                heading = 4;
                            } else if (nodeX > moverX) {
                                heading = 5;
                            } else {
                                heading = 0;
                            }
                        } else if (nodeY > moverY) {
                            if (nodeX < moverX) {
                                heading = 6;
                            } else if (nodeX > moverX) {
                                heading = 7;
                            } else {
                                heading = 3;
                            }
                        } else if (nodeX < moverX) {
                            heading = 1;
                        } else if (nodeX > moverX) {
                            heading = 2;
                        }
                        // Heading codes are 0 up, 1 left, 2 right, 3 down, and 4-7 for the
                        // diagonals. A diagonal step is 9 per axis, so its length (about 12.7)
                        // stays near the straight step of 14.
                        switch (heading) {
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
                        int offX = moverX - nodeX;
                        int offY = moverY - nodeY;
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
                            moverX = nodeX;
                            dx = 0;
                        }
                        if (crossY < 0) {
                            moverY = nodeY;
                            dy = 0;
                        }
                        // On reaching a node the index advances, the position is pinned to the
                        // node, and this tick makes no further move.
                        if (moverX == nodeX && moverY == nodeY) {
                            nodeIndex++;
                            boolean repathed = false;
                            if (isCompanion) {
                                // A result of 2 or more from checkCollision starts a new search
                                // from the current tile to the player's tile, written over the
                                // same path row. The positive return from findPath is the slot
                                // that gets the -1 terminator. Any exception keeps the old path.
                                if (this.checkCollision(-1, false) >= 2) {
                                    int fromCol = (moverX >> 4) / 11;
                                    int fromRow = (moverY >> 4) / 11;
                                    int toCol = (this.playerX >> 4) / 11;
                                    int toRow = (this.playerY >> 4) / 11;
                                    // No search is run while both are on the same tile.
                                    if (fromCol != toCol || fromRow != toRow) {
                                        try {
                                            int found = this.pathFinder.findPath(this.blocked, fromCol, fromRow, toCol, toRow, 1000, this.guardPaths[pathRow]);
                                            if (found > 0) {
                                                this.companionAction = 13;
                                                this.companionPathStep = 0;
                                                this.guardPaths[pathRow][found] = -1;
                                                repathed = true;
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                if (!repathed) {
                                    if (this.guardPaths[pathRow][nodeIndex] == -1) {
                                        this.companionX = moverX;
                                        this.companionY = moverY;
                                        action = 17;
                                    } else {
                                        this.companionPathStep = nodeIndex;
                                        moverX = nodeX;
                                        moverY = nodeY;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            } else {
                                if (this.checkCollision(moverIndex, false) >= 2) {
                                    int fromCol = (moverX >> 4) / 11;
                                    int fromRow = (moverY >> 4) / 11;
                                    int toCol = (this.playerX >> 4) / 11;
                                    int toRow = (this.playerY >> 4) / 11;
                                    try {
                                        int found = this.pathFinder.findPath(this.blocked, fromCol, fromRow, toCol, toRow, 1000, this.guardPaths[moverIndex]);
                                        if (found > 0) {
                                            this.followPath(moverIndex, moverIndex, found);
                                            action = this.guards[moverIndex][2] & 0x1f;
                                            repathed = true;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                if (!repathed) {
                                    // At the end of the path, the piece is turned toward the
                                    // player and its new action and heading are re-read, so the
                                    // packed word written below keeps them.
                                    if (this.guardPaths[pathRow][nodeIndex] == -1) {
                                        this.guards[moverIndex][0] = moverX;
                                        this.guards[moverIndex][1] = moverY;
                                        this.turnPieceTowardPlayer(moverIndex);
                                        action = this.guards[moverIndex][2] & 0x1f;
                                        heading = this.guards[moverIndex][2] >> 5 & 7;
                                    } else {
                                        // This keeps bits 16 and above of column 3, puts the new
                                        // node index in bits 8-15 and puts this row's index in the
                                        // low byte.
                                        this.guards[moverIndex][3] = pathRow + (nodeIndex << 8) + (this.guards[moverIndex][3] >> 16 << 16);
                                        moverX = nodeX;
                                        moverY = nodeY;
                                        dx = 0;
                                        dy = 0;
                                    }
                                }
                            }
                        }
                    }
                    // The frame counter advances and is stored before the move is checked, so it
                    // also counts stalled ticks. It wraps at 256.
                    int nextFrame = frame + 1 & 0xff;
                    if (isCompanion) {
                        this.companionFrame = nextFrame;
                        this.companionDir = heading;
                        this.companionAction = action;
                    } else {
                        this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (nextFrame << 8) + (heading << 5) + action;
                    }
                    int moverHeight = 176;
                    boolean blockedByPlayer = false;
                    if (isCompanion) {
                        blockedByPlayer = this.canMoveTo(4, moverX, moverY, 272, moverHeight, dx, dy);
                        if (blockedByPlayer) {
                            if (this.clampXEnabled) {
                                dx = this.clampX;
                            }
                            if (this.clampYEnabled) {
                                dy = this.clampY;
                            }
                            this.companionAction = 17;
                        }
                    }
                    // When the kind-1 check is true, clampX and clampY replace the step on each
                    // axis whose enable flag is set.
                    if (this.canMoveTo(1, moverX, moverY, 272, moverHeight, dx, dy)) {
                        if (this.clampXEnabled) {
                            dx = this.clampX;
                        }
                        if (this.clampYEnabled) {
                            dy = this.clampY;
                        }
                    }
                    int nx = moverX + dx;
                    int ny = moverY + dy;
                    if (isCompanion && !blockedByPlayer) {
                        // Ten consecutive ticks with no movement, away from a waypoint, reverse
                        // the heading and set action 17 with the frame reset. Headings 0 and 3
                        // swap, 1 and 2 swap, and diagonals become 3. A stalled tick returns
                        // before the position is written, and any move resets the count.
                        if (!arrived && dx == 0 && dy == 0) {
                            this.companionStallCount++;
                            if (this.companionStallCount >= 10) {
                                int newDirection = 3;
                                if (heading == 0) {
                                    newDirection = 3;
                                }
                                if (heading == 3) {
                                    newDirection = 0;
                                }
                                if (heading == 1) {
                                    newDirection = 2;
                                }
                                if (heading == 2) {
                                    newDirection = 1;
                                }
                                this.companionFrame = 0;
                                this.companionDir = newDirection;
                                this.companionAction = 17;
                            }
                            return;
                        }
                        this.companionStallCount = 0;
                    } else {
                        // Pieces follow the same stall rule, counted in column 4 of their row.
                        if (!arrived && dx == 0 && dy == 0) {
                            this.guards[moverIndex][4]++;
                            if (this.guards[moverIndex][4] >= 10) {
                                int newDirection = 3;
                                if (heading == 0) {
                                    newDirection = 3;
                                }
                                if (heading == 3) {
                                    newDirection = 0;
                                }
                                if (heading == 1) {
                                    newDirection = 2;
                                }
                                if (heading == 2) {
                                    newDirection = 1;
                                }
                                this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + 0 + (newDirection << 5) + 17;
                            }
                            return;
                        }
                        this.guards[moverIndex][4] = 0;
                    }
                    if (isCompanion) {
                        this.companionX = nx;
                        this.companionY = ny;
                    } else {
                        this.guards[moverIndex][0] = nx;
                        this.guards[moverIndex][1] = ny;
                    }
                    // updatePieceDirection runs only after the new position is stored.
                    if (arrived) {
                        this.updatePieceDirection(moverIndex, nextSegment);
                    }
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    int waitFrame = frame + 1 & 0xff;
                    this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (waitFrame << 8) + (heading << 5) + action;
                    // The frame byte counts ticks up to a threshold (10 here, 15 and 20 below),
                    // then resumePatrol picks the next action. Every threshold stays below the
                    // 256 wrap.
                    if (waitFrame >= 10) {
                        this.resumePatrol(moverIndex);
                    }
                    break;
                }
                case 7:
                case 9: {
                    int waitFrame = frame + 1 & 0xff;
                    this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (waitFrame << 8) + (heading << 5) + action;
                    if (waitFrame >= 15) {
                        this.resumePatrol(moverIndex);
                    }
                    break;
                }
                case 8:
                case 10: {
                    int waitFrame = frame + 1 & 0xff;
                    this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (waitFrame << 8) + (heading << 5) + action;
                    if (waitFrame >= 20) {
                        this.resumePatrol(moverIndex);
                    }
                    break;
                }
                case 12: {
                    int waitFrame = frame + 1 & 0xff;
                    this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (waitFrame << 8) + (heading << 5) + action;
                    // Action 12 waits 175 ticks before turning toward the player.
                    if (waitFrame >= 175) {
                        this.turnPieceTowardPlayer(moverIndex);
                    }
                    break;
                }
                case 16:
                    if (!this.guardsHalted) {
                        if (isCompanion) {
                            this.companionAction = 2;
                        } else {
                            this.guards[moverIndex][2] = (pointCount << 24) + (segment << 16) + (frame << 8) + (heading << 5) + 2;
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
        boolean wasRunning = started && !isPaused();
        super.hideNotify();
        if (wasRunning && this.mode != 4 && this.mode != 14) {
            showMenu();
        }
    }

    public void prepareLevel(int levelIndex) {
        this.itemsHeld = new boolean[3];
        this.savedItems = new boolean[3];
        this.initialized = false;
        this.savedEntryKind = -1;
        this.stageIndex = 0;
        this.introDone = true;
        this.showLoading = true;
        // currentLevel is static, so every GameScreen shares it.
        GameScreen.currentLevel = levelIndex;
        // Level index 0 reads /level1.bin. levelNameIds and levelInfoIds must have an entry for
        // the index or the lookup throws.
        this.levelFilePath = new StringBuffer().append("/level").append(levelIndex + 1).append(".bin").toString();
        this.firstLine = GameMIDlet.getSecondaryString(this.levelNameIds[GameScreen.currentLevel]);
        this.infoText = GameMIDlet.getSecondaryString(this.levelInfoIds[GameScreen.currentLevel]);
        this.caughtCount = 0;
        this.levelTime = 0;
        this.gameCompleted = false;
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
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.upLeftHeld = false;
        this.upRightHeld = false;
        this.downLeftHeld = false;
        this.downRightHeld = false;
        this.showLoading = true;
    }

    public void onKeyDown(int code, int gameAction) {
        // The left soft key, unless the soft keys are locked, only raises the pause and menu
        // requests and skips all other key handling.
        if (code == SOFT_KEY_LEFT && !super.softKeysLocked) {
            GameScreen2.pausePending = true;
            GameScreen2.menuRequested = true;
            return;
        }
        // The right soft key, unless the soft keys are locked, clears AppSettings.selectedIndex and
        // enters mode 14, then falls through to the checks below.
        if (code == SOFT_KEY_RIGHT && !super.softKeysLocked) {
            this.paySelected = true;
            AppSettings.selectedIndex = -1;
            this.mode = 14;
        }
        // Up, down, left, right and fire each have two triggers: the number key and the game
        // action.
        if (code == KEY_NUM2 || gameAction == UP) {
            this.upHeld = true;
        }
        if (code == KEY_NUM8 || gameAction == DOWN) {
            this.downHeld = true;
        }
        if (code == KEY_NUM4 || gameAction == LEFT) {
            this.leftHeld = true;
        }
        if (code == KEY_NUM6 || gameAction == RIGHT) {
            this.rightHeld = true;
        }
        if (code == KEY_NUM1) {
            this.upLeftHeld = true;
        }
        if (code == KEY_NUM3) {
            this.upRightHeld = true;
        }
        if (code == KEY_NUM7) {
            this.downLeftHeld = true;
        }
        if (code == KEY_NUM9) {
            this.downRightHeld = true;
        }
        if (code == KEY_NUM5 || gameAction == FIRE) {
            this.firePressed = true;
            this.fireHandled = false;
        }
        // These are set alongside upHeld and downHeld above. onKeyUp never clears firePressed,
        // upPressed or downPressed.
        if (code == KEY_NUM2 || gameAction == UP) {
            this.upPressed = true;
            this.upHandled = false;
        }
        if (code == KEY_NUM8 || gameAction == DOWN) {
            this.downPressed = true;
            this.downHandled = false;
        }
    }

    public void onKeyUp(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            this.upHeld = false;
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            this.downHeld = false;
        }

        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            this.leftHeld = false;
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            this.rightHeld = false;
        }
        if (keyCode == KEY_NUM1) {
            this.upLeftHeld = false;
        }
        if (keyCode == KEY_NUM3) {
            this.upRightHeld = false;
        }
        if (keyCode == KEY_NUM7) {
            this.downLeftHeld = false;
        }
        if (keyCode == KEY_NUM9) {
            this.downRightHeld = false;
        }

        // After the per-key clears every direction flag is cleared anyway, so releasing any key
        // drops all held directions.
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.upLeftHeld = false;
        this.upRightHeld = false;
        this.downLeftHeld = false;
        this.downRightHeld = false;
    }

    private void leaveRoom(int exitEdge) {
        this.mode = 2;
        this.subState = 13;
        this.moveDirection = exitEdge;
    }

    private void startIntro() {
        this.mode = 9;
        this.tickCount = 0;
        this.introTimer = 0;
        this.zoomStep = 0;
        this.introScroll = 0;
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

            byte[] stateRecord = rs.getRecord(1);
            byte[] itemsRecord = rs.getRecord(2);
            byte[] cameraPowerRecord = rs.getRecord(3);
            byte[] triggerRecord = rs.getRecord(4);
            byte[] lasersOffRecord = rs.getRecord(5);

            // The store is closed before parsing. If a record is shorter than expected, the catch
            // closes it again and swallows that error, and fields assigned before the failing
            // index keep their new values.
            rs.closeRecordStore();

            // integers are stored as four 7-bit groups, lowest group first
            this.savedEntryKind = stateRecord[2];
            this.savedStartCol = stateRecord[3];
            this.savedStartRow = stateRecord[4];
            // Each byte must be 0-127, because Java bytes are signed and a larger one would
            // subtract. Example: bytes 5, 1, 0, 0 give 5 + 128 = 133.
            this.savedPlayerX = stateRecord[5] + (stateRecord[6] << 7) + (stateRecord[7] << 14) + (stateRecord[8] << 21);
            this.savedPlayerY = stateRecord[9] + (stateRecord[10] << 7) + (stateRecord[11] << 14) + (stateRecord[12] << 21);
            this.savedCompanionX = stateRecord[13] + (stateRecord[14] << 7) + (stateRecord[15] << 14) + (stateRecord[16] << 21);
            this.savedCompanionY = stateRecord[17] + (stateRecord[18] << 7) + (stateRecord[19] << 14) + (stateRecord[20] << 21);
            this.savedCompanionInRoom = (stateRecord[21] == 1);
            // caughtCount and detectedCount keep the larger of the saved and current values, so
            // loading never lowers them.
            this.caughtCount = Math.max(this.caughtCount, stateRecord[22]);
            this.levelTime = stateRecord[23] + (stateRecord[24] << 7) + (stateRecord[25] << 14) + (stateRecord[26] << 21);
            super.detectedCount = Math.max(super.detectedCount, stateRecord[27]);
            super.totalTime = stateRecord[28] + (stateRecord[29] << 7) + (stateRecord[30] << 14) + (stateRecord[31] << 21);
            this.savedCompanionFollows = (stateRecord[32] == 1);
            this.countdownFrames = stateRecord[33] + (stateRecord[34] << 7) + (stateRecord[35] << 14) + (stateRecord[36] << 21);
            this.phase = stateRecord[stateRecord.length - 1];

            // Flag records hold one byte per flag and only 1 counts as true. Array lengths follow
            // the record lengths.
            this.savedItems = new boolean[itemsRecord.length];
            for (int i = 0; i < itemsRecord.length; i++) {
                this.savedItems[i] = (itemsRecord[i] == 1);
            }

            this.savedCameraPower = new boolean[cameraPowerRecord.length];
            for (int i = 0; i < cameraPowerRecord.length; i++) {
                this.savedCameraPower[i] = (cameraPowerRecord[i] == 1);
            }

            this.savedTriggerData = triggerRecord;

            this.savedLasersOff = new boolean[lasersOffRecord.length];
            for (int i = 0; i < lasersOffRecord.length; i++) {
                this.savedLasersOff[i] = (lasersOffRecord[i] == 1);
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
                data[i] = dis.readByte();
                // a negative byte carries the low 7 bits; the next byte holds the higher bits
                if (data[i] < 0) {
                    data[i] &= 0x7f + (dis.readByte() << 7);
                }
            }
            dis.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private void changeState(int nextRoom, int modeAfterLoad) {
        // For nextRoom -1, saveGame runs with stageIndex set to -1 and the in-memory value is
        // restored afterward, so the save records -1 while play keeps the current stage.
        if (nextRoom == -1) {
            AppInitializer.setState(0);
            this.zoomStep = 30;
            this.mode = 12;
            int currentStage = this.stageIndex;
            this.stageIndex = nextRoom;
            this.saveGame();
            this.stageIndex = currentStage;
            this.slideOffset = 0;
        } else {
            // modeAfterLoad 6 gives mode 7. Otherwise mode 6 becomes 8 and any other mode becomes
            // 0. nextRoom is kept in nextStage and modeAfterLoad in nextMode.
            if (modeAfterLoad == 6) {
                this.mode = 7;
            } else if (this.mode == 6) {
                this.mode = 8;
            } else {
                this.mode = 0;
            }
            this.nextMode = modeAfterLoad;
            this.nextStage = nextRoom;
            this.ready = false;
            this.painted = false;
            this.frameDirty = true;
        }
    }



	/**
	 * Rereads the whole level file for one stage. Fields must be read in exactly this order. On
	 * the first call (initialized false) the per-file tables are built; later calls skip the same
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
			stageCount = rec.readByte();
			byte overlayCount = rec.readByte();
			if (!initialized) {
				overlayTiles = new byte[overlayCount];
				for (int i = 0; i < overlayCount; i++) {
					overlayTiles[i] = rec.readByte();
				}
				cameraPower = new boolean[stageCount];
				savedCameraPower = new boolean[stageCount];
				lasersOff = new boolean[stageCount];
				animStart = new byte[stageCount];
				animEnd = new byte[stageCount];
				for (int i = 0; i < stageCount; i++) {
					lasersOff[i] = true;
					// The cast gives -1, which marks a room with no animation range until a type
					// 65 trigger sets one.
					animStart[i] = (byte) 255;
					animEnd[i] = (byte) 255;
				}
			} else {
				for (int i = 0; i < overlayCount; i++) {
					rec.readByte();
				}
			}
			byte stageGuardCount = 0;
			rec.readShort();
			short guardTotal = rec.readShort();
			if (!initialized) {
				companionInRoom = false;
				companionFollowing = false;
				guards = new int[guardTotal][];
				// One more row than there are cells, each with 100 slots.
				guardPaths = new int[guardTotal + 1][100];
				if (guardTotal > 0) {
					guards[0] = new int[6];
					guards[0][2] = 16777313;
				}
			}
			int guardRow = 0;
			byte maxGuardCount = 0;
			for (int p = 0; p < stageCount; p++) {
				byte roomGuardCount = rec.readByte();
				if (p == stage) {
					stageGuardCount = roomGuardCount;
					if (stageGuardCount > maxGuardCount) {
						maxGuardCount = stageGuardCount;
					}
					roomGuardStart = guardRow;
					roomGuardEnd = guardRow + stageGuardCount;
				}
				short roomGuardBytes = rec.readShort();
				// Cell rows are built only for the requested stage, and not at all when entryKind
				// is 8; other stages are skipped by their byte length.
				if ((p == stage) && (entryKind != 8)) {
					for (int j = 0; j < roomGuardCount; j++) {
						int patrolPointCount = rec.readByte();
						// The loop runs over the low 6 bits of the count only. A count above 64
						// makes the second pair's first byte go into field 2.
						guards[guardRow] = new int[5 + patrolPointCount];
						for (int jj = 0; jj < (patrolPointCount & 0x3F); jj++) {
							int pointCol = rec.readByte();
							int pointRow = rec.readByte();
							guards[guardRow][5 + jj] = (pointCol << 8) + pointRow;
							if (jj == 0) {
								// The multiply binds before the shift: (x * 11) << 4.
								guards[guardRow][0] = pointCol * 11 << 4;
								guards[guardRow][1] = pointRow * 11 << 4;
								guards[guardRow][2] = (patrolPointCount << 24) + 0 + 0 + 6 * 16 + 1;
								guards[guardRow][4] = 0;
							}
							if ((jj == 1) && (patrolPointCount > 64)) {
								guards[guardRow][2] = (patrolPointCount << 24) + 0 + 0 + (pointCol << 5) + 1;
								guards[guardRow][4] = 0;
							}
						}
						resumePatrol(guardRow);
						guardRow++;
					}
				} else {
					rec.skip(roomGuardBytes);
					guardRow += roomGuardCount;
				}
			}
			guardsHalted = false;
			companionAction = 17;
			companionFrame = 0;
			companionPathStep = 0;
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
				triggerData = new byte[triggerLength];
				scriptPos = 0;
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
							lasersOff[room] = false;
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
							companionX = tx * 11 << 4;
							companionY = ty * 11 << 4;
							// When the trigger's room is this stage, companionInRoom is set and stays set.
							// Otherwise it is cleared unless companionFollowing is set.
							if (room == stage) {
								companionInRoom = true;
								companionAction = 17;
								companionFrame = 0;
								companionDir = 0;
								break;
							}
							if (!companionFollowing) {
								companionInRoom = false;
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
			for (int i = 0; i < stageCount; i++) {
				byte flag = rec.readByte();
				if (!initialized) {
					cameraPower[i] = flag == 1;
					savedCameraPower[i] = cameraPower[i];
				}
			}
			if (stage != 0) {
				// Steps through a table of shorts to this stage's slot. The short read there is
				// the byte count to skip to reach the map.
				rec.skip((stage - 1) * 2);
				rec.skip(rec.readShort());
			} else {
				rec.skip((stageCount - 1) * 2);
			}
			// The map must be loaded before the type 68 tiles are overwritten and before
			// blocked is sized from its dimensions.
			renderer.setTileset(tilesetImage, 11, 11, 17, 20);
			renderer.load(rec);
			tileData = renderer.getTileMap();
			mapWidth = renderer.getMapWidth();
			mapHeight = renderer.getMapHeight();
			for (int i = 0; i < triggerData.length; i++) {
				byte type = triggerData[i];
				switch (type) {
					case 66:
					case 67:
					case 70:
						i += 3;
						break;
					case 68: {
						// door: its two tiles are set to the tileset's door tile
						byte room = triggerData[++i];
						byte x1 = triggerData[++i];
						byte y1 = triggerData[++i];
						byte x2 = triggerData[++i];
						byte y2 = triggerData[++i];
						byte packed = triggerData[++i];
						int low = packed & 0xf;
						int high = packed >> 4;
						if (room == stage) {
							if (tilesetId == 2) {
								renderer.setTile(x1, y1, (byte) 56);
								renderer.setTile(x2, y2, (byte) 56);
							}
							if (tilesetId == 1) {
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
			haltOnAlert = rec.readByte() == 1;
			startCol = rec.readByte();
			startRow = rec.readByte();
			roomAbove = rec.readByte();
			roomLeft = rec.readByte();
			roomRight = rec.readByte();
			roomBelow = rec.readByte();
			colShift = rec.readByte();
			rowShift = rec.readByte();
			moveDirection = 3;
			subState = 0;
			stageIndex = stage;
			if ((entryKind != 8) && (entryKind != 7)) {
				if (savedEntryKind != -1) {
					if (restorePending) {
						loadSaveData();
					}
					restorePending = false;
					saveGame();
					restoreSnapshot();
				} else {
					takeSnapshot();
					saveGame();
				}
			}
			if (entryKind == 0) {
				playerX = startCol * 11 << 4;
				playerY = startRow * 11 << 4;
				moveDirection = 3;
			}
			if (entryKind == 5) {
				moveDirection = 0;
				subState = 3;
			}
			if (entryKind == 6) {
				moveDirection = 0;
				subState = 5;
			}
			if ((entryKind == 1) || (entryKind == 4)) {
				// - binds tighter than <<, so this shifts the whole difference. For example,
				// (mapHeight * 11 - 12) << 4 below.
				playerX -= colShift * 11 << 4;
				if (companionFollowing) {
					companionX = playerX;
				}
				if (entryKind == 1) {
					playerY = 11 * 16;
					if (companionFollowing) {
						companionY = 0;
					}
				}
				if (entryKind == 4) {
					playerY = mapHeight * 11 - 11 - 1 << 4;
					if (companionFollowing) {
						playerY = mapHeight * 11 - 22 - 1 << 4;
						companionY = mapHeight * 11 - 2 - 1 << 4;
					}
				}
			}
			if ((entryKind == 2) || (entryKind == 3)) {
				playerY -= rowShift * 11 << 4;
				if (companionFollowing) {
					companionY = playerY;
				}
				if (entryKind == 2) {
					playerX = 0;
					if (companionFollowing) {
						playerX = 14 * 16;
						companionX = 0;
					}
				}
				if (entryKind == 3) {
					playerX = mapWidth * 11 - 14 - 1 << 4;
					if (companionFollowing) {
						playerX = mapWidth * 11 - 14 * 2 - 1 << 4;
						companionX = mapWidth * 11 - 17 - 1 << 4;
					}
				}
			}
			if (entryKind == 8) {
				playerX = savedX;
				playerY = savedY;
			}
			frameDirty = true;
			rec.readByte();
			byte objectByteCount = rec.readByte();
			commandBuffer = new byte[objectByteCount];
			doorCount = 0;
			laserCount = 0;
			for (int i = 0; i < objectByteCount; i++) {
				commandBuffer[i] = rec.readByte();
				switch (commandBuffer[i]) {
					case 3:
					case 6:
					case 8:
						doorCount++;
						int doorCol = rec.readByte();
						int doorRow = rec.readByte();
						int e_t = rec.readByte();
						// Three bytes come from the stream but four are stored: x, y, a flag set
						// by currentLevel, then the type. The command buffer's length must count that
						// extra slot.
						commandBuffer[++i] = (byte) doorCol;
						commandBuffer[++i] = (byte) doorRow;
						if (currentLevel == 4) {
							commandBuffer[++i] = 0;
						} else {
							commandBuffer[++i] = 1;
						}
						commandBuffer[++i] = (byte) e_t;
						// Marks the door's cell and the one to its right.
						blocked[doorRow * mapWidth + doorCol] = 1;
						blocked[doorRow * mapWidth + doorCol + 1] = 1;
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
						laserCount++;
						for (int j = 0; j < 6; j++) {
							commandBuffer[++i] = rec.readByte();
						}
						// An extra zero slot follows the six laser bytes.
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
			// One slot for each guard, door and laser, plus two more unless mode is 7.
			if (mode == 7) {
				drawList = new int[stageGuardCount + doorCount + laserCount];
			} else {
				drawList = new int[1 + stageGuardCount + doorCount + laserCount + 1];
			}
			drawListBuilt = false;
			collider.setCollisionData(blocked, 1);
			collider.setTileShift(4);
			// Adds 7 to x, half the 14-pixel width used by centerInCell, to centre on the player.
			centerCamera((playerX >> 4) + 7, playerY >> 4, 176, 208);
			pathFinder.setMapSize(mapWidth, mapHeight);
			panDirection = 2;
			panX = 0;
			panY = 0;
			cameraMenuIndex = 0;
			markerX = -2;
			blinkTimer = 0;
			// Reads as (stage 0 and entryKind 0) or currentLevel not 4. In currentLevel 4, countdownFrames carries
			// across stages except on a fresh start of stage 0.
			if (stage == 0 && entryKind == 0 || currentLevel != 4) {
				countdownFrames = 0;
			}
			exiting = false;
			if ((currentLevel != 1) && ((currentLevel != 5) || (stage < 1))) {
				baseRange = 5;
				baseLength = 3;
			} else {
				baseRange = 4;
				baseLength = 2;
			}
			companionRange = 5;
			companionLength = 3;
			firePressed = false;
			upPressed = false;
			downPressed = false;
			fireHandled = false;
			upHandled = false;
			downHandled = false;
			loaded = true;
			initialized = true;
			wasCaught = false;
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
		return returnToMenu;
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

	public void pause() {
		super.pause();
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
	private static boolean isInsideOffsetRect(int mx, int my, int extendLeft, int extendUp, int x, int y, int w, int h) {
		if ((mx > (x - extendLeft)) && (mx < (x + w)) && (my > (y - extendUp)) && (my < (y + h))) {
			return true;
		}
		return false;
	}

	private void resetFlags() {
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		upLeftHeld = false;
		upRightHeld = false;
		downLeftHeld = false;
		downRightHeld = false;
		firePressed = false;
		upPressed = false;
		downPressed = false;
		fireHandled = false;
		upHandled = false;
		downHandled = false;
		startTime = 0L;
		showLoading = true;
		frameDirty = true;
	}

	private void restartLevel() {
		// 0 is the entryKind for which loadLevel places the player on the level's start cell.
		entryKind = 0;
		for (int i = 0; i < 3; i++) {
			itemsHeld[i] = false;
		}
		int resumeMode = 1;
		if (mode == 9) {
			resumeMode = 11;
		}
		changeState(stageIndex, resumeMode);
	}




	/**
	 * This copies the snapshot back into the live position and flag arrays. A live array that is
	 * still null is allocated first, sized from its snapshot array.
	 */
	private void restoreSnapshot() {
		entryKind = savedEntryKind;
		startCol = savedStartCol;
		startRow = savedStartRow;
		playerX = savedPlayerX;
		playerY = savedPlayerY;

		if (itemsHeld == null) {
			itemsHeld = new boolean[savedItems.length];
		}
		for (int i = 0; i < itemsHeld.length; i++) {
			itemsHeld[i] = savedItems[i];
		}

		if (cameraPower == null) {
			cameraPower = new boolean[savedCameraPower.length];
		}
		// Only the first stageCount entries of savedCameraPower are copied.
		for (int i = 0; i < stageCount; i++) {
			cameraPower[i] = savedCameraPower[i];
		}

		if (triggerData == null) {
			triggerData = new byte[savedTriggerData.length];
		}
		for (int i = 0; i < triggerData.length; i++) {
			triggerData[i] = savedTriggerData[i];
		}

		if (lasersOff == null) {
			lasersOff = new boolean[savedLasersOff.length];
		}
		for (int i = 0; i < lasersOff.length; i++) {
			lasersOff[i] = savedLasersOff[i];
		}

		// The companion's fields are put back from their snapshot too.
		companionInRoom = savedCompanionInRoom;
		companionX = savedCompanionX;
		companionY = savedCompanionY;
		companionFollowing = savedCompanionFollows;
	}

	public void start() {
		super.start();
		resetFlags();

	}

	/**
	 * This copies the live position, flag arrays and companion into the snapshot that saveGame
	 * writes. savedItems and savedCameraPower are written without a null check.
	 */
	private void takeSnapshot() {
		savedEntryKind = entryKind;
		savedStartCol = startCol;
		savedStartRow = startRow;
		savedPlayerX = playerX;
		savedPlayerY = playerY;

		for (int i = 0; i < itemsHeld.length; i++) {
			savedItems[i] = itemsHeld[i];
		}
		for (int i = 0; i < stageCount; i++) {
			savedCameraPower[i] = cameraPower[i];
		}

		// savedTriggerData and savedLasersOff are replaced with new arrays, so any references taken earlier
		// keep the old contents.
		savedTriggerData = new byte[triggerData.length];
		for (int i = 0; i < triggerData.length; i++) {
			savedTriggerData[i] = triggerData[i];
		}

		savedLasersOff = new boolean[lasersOff.length];
		for (int i = 0; i < lasersOff.length; i++) {
			savedLasersOff[i] = lasersOff[i];
		}

		savedCompanionInRoom = companionInRoom;
		savedCompanionX = companionX;
		savedCompanionY = companionY;
		savedCompanionFollows = companionFollowing;
	}

	private void saveGame() {
		RecordStore rs = null;
		try {
			// Open record store "gamedata"
			rs = RecordStore.openRecordStore("gamedata", true);
			// Each int keeps only its low 28 bits, as four 7-bit groups with the low group first,
			// so every byte stays in 0..127 and reads back without sign extension. For example,
			// 300 is stored as 44, 2, 0, 0. Negative values and values of 2^28 or more do not come
			// back unchanged.
			byte[] record1;

			// Ints are stored as four 7-bit groups
			record1 = new byte[] { (byte) currentLevel, (byte) stageIndex,
					(byte) savedEntryKind, savedStartCol, savedStartRow,
					(byte) (savedPlayerX & 127), (byte) (savedPlayerX >> 7 & 127),
					(byte) (savedPlayerX >> 14 & 127),
					(byte) (savedPlayerX >> 21 & 127), (byte) (savedPlayerY & 127),
					(byte) (savedPlayerY >> 7 & 127), (byte) (savedPlayerY >> 14 & 127),
					(byte) (savedPlayerY >> 21 & 127), (byte) (savedCompanionX & 127),
					(byte) (savedCompanionX >> 7 & 127), (byte) (savedCompanionX >> 14 & 127),
					(byte) (savedCompanionX >> 21 & 127), (byte) (savedCompanionY & 127),
					(byte) (savedCompanionY >> 7 & 127), (byte) (savedCompanionY >> 14 & 127),
					(byte) (savedCompanionY >> 21 & 127), (byte) (savedCompanionInRoom ? 1 : 0),
					(byte) caughtCount, (byte) (levelTime & 127),
					(byte) (levelTime >> 7 & 127),
					(byte) (levelTime >> 14 & 127),
					(byte) (levelTime >> 21 & 127), (byte) super.detectedCount,
					(byte) (super.totalTime & 127), (byte) (super.totalTime >> 7 & 127),
					(byte) (super.totalTime >> 14 & 127), (byte) (super.totalTime >> 21 & 127),
					(byte) (savedCompanionFollows ? 1 : 0), (byte) (countdownFrames & 127),
					(byte) (countdownFrames >> 7 & 127), (byte) (countdownFrames >> 14 & 127),
					(byte) (countdownFrames >> 21 & 127), phase };

			byte[] record2 = new byte[savedItems.length];
			for (int i = 0; i < record2.length; i++) {
				record2[i] = (byte) (savedItems[i] ? 1 : 0);
			}

			byte[] record3 = new byte[savedCameraPower.length];
			for (int i = 0; i < record3.length; i++) {
				record3[i] = (byte) (savedCameraPower[i] ? 1 : 0);
			}

			byte[] record4 = savedTriggerData;

			byte[] record5 = new byte[savedLasersOff.length];
			for (int i = 0; i < record5.length; i++) {
				record5[i] = (byte) (savedLasersOff[i] ? 1 : 0);
			}

			// On a new store addRecord hands out ids 1 to 5 in this order. The setRecord calls
			// below and the load in initialize both depend on these five ids.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record1, 0, record1.length);
				rs.addRecord(record2, 0, record2.length);
				rs.addRecord(record3, 0, record3.length);
				rs.addRecord(record4, 0, record4.length);
				rs.addRecord(record5, 0, record5.length);
			} else {
				rs.setRecord(1, record1, 0, record1.length);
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

	private void showMarker(int eventX, int eventY) {
		// -2 means no event is pending. Only the first event after that resets the marker and
		// signals; later events just move the target.
		if (this.markerX == -2) {
			markerTicks = 0;
			markerSize = 28;
			AppInitializer.signal(1);
		}
		this.markerX = eventX;
		this.markerY = eventY;
	}

	public void centerCamera(int px, int py, int viewW, int viewH) {
		cameraX = px - viewW / 2;
		cameraY = py - viewH / 2;

		// Tiles are 11 px. A 20-tile map with a 176 px view gives maxX = 220 - 176 = 44. A map
		// smaller than the view clamps the limit to 0, which pins the camera at the origin.
		int maxX = renderer.getMapWidth() * 11 - viewW;

		// The vertical limit is taken from the map height.
		int maxY = renderer.getMapHeight() * 11 - viewH;
		if (maxY < 0) maxY = 0;
		if (maxX < 0) maxX = 0;
		if (cameraX < 0) cameraX = 0;
		if (cameraX > maxX) cameraX = maxX;

		if (cameraY < 0) cameraY = 0;
		if (cameraY > maxY) cameraY = maxY;

	}

	public void initialize(Object arg) throws Exception {
		super.initialize(arg);
		RecordStore loadStore;
		renderer = new TileMap();
		this.renderer.setBoundedX(true);
		this.renderer.setBoundedY(true);
		this.collider = this.renderer;
		this.pathFinder = this.renderer;
		this.loaded = false;
		try {
			loadStore = RecordStore.openRecordStore("gamedata", false);
			// With any other record count no save is loaded. A missing store throws from
			// openRecordStore, which also leaves loaded false.
			if (loadStore.getNumRecords() == 5) {
				byte[] record = loadStore.getRecord(1);
				prepareLevel(record[0]);
				byte storedStage = record[1];
				// A stage byte of -1 loads currentLevel + 1 and starts its intro instead of
				// restoring a saved position.
				if (storedStage == -1) {
					this.introDone = true;
					prepareLevel(currentLevel + 1);
					startIntro();
					this.loaded = true;
				} else {
					this.savedEntryKind = record[2];
					this.savedStartCol = record[3];
					this.savedStartRow = record[4];
					// This reverses the 7-bit packing from saveGame: bytes 5 to 8 hold X and bytes
					// 9 to 12 hold Y, each with the low group first.
					this.savedPlayerX = record[5]
							+ (record[6] << 7) + (record[7] << 14)
							+ (record[8] << 21);
					this.savedPlayerY = record[9] + (record[10] << 7)
							+ (record[11] << 14)
							+ (record[12] << 21);
					changeState(storedStage, 1);
					this.loaded = true;
					this.restorePending = true;
				}
			}
			loadStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.returnToMenu = false;
		this.menuPos = 0;
	}

	private void layoutText(int stringIndex) {
		// Splits the text into lines no wider than maxTextWidth.
		String currentStr = GameMIDlet.getSecondaryString(stringIndex);
		// The first two characters are control codes; the text follows them.
		this.messageType = currentStr.length() > 0 ? currentStr.charAt(0) : 0;
		this.alignment = currentStr.length() > 1 ? currentStr.charAt(1) : 0;
		int maxTextWidth = 140;
		this.lineCount = 0;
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
					this.lines[this.lineCount++] = words;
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
				// lines has a fixed size, and lineCount, the count of lines written, must never exceed
				// it.
				this.lines[this.lineCount++] = words;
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
				this.lines[this.lineCount++] = words;
				words = "";
				wordWidth = 0;
			}
		}
		// Add any partial line.
		this.lines[this.lineCount++] = words;
		// A final line is always stored, even when empty, so text ending in a forced break gets an
		// empty last line.
		this.dialogPage = 0;

		// Mode 4 shows the laid-out text; update drives it through updateDialog.
		mode = 4;

	}

	public void newGame() {
		this.returnToMenu = false;
		this.menuPos = 0;
		this.loaded = true;
		prepareLevel(0);
		startIntro();
		this.frameDirty = true;
		super.newGame();
		super.detectedCount = 0;
		super.totalTime = 0;
		resetFlags();

	}

	private void checkAreaHit(int markerCol, int markerRow, int areaCol, int areaRow) {
		checkRectHit(markerCol, markerRow, areaCol, areaRow, 2, 2);
	}

	private void checkRectHit(int markerCol, int markerRow, int areaCol,
			int areaRow, int paddingX, int paddingY) {
		// Positions are kept in 1/16 px; >>4 gives pixels, and the fixed offsets 7 and 5 are added
		// to get the point tested.
		int playerCenterX = (this.playerX >> 4) + 7;
		int playerCenterY = (this.playerY >> 4) + 5;
		int areaLeft = (areaCol - paddingX) * 11;
		int areaTop = (areaRow - paddingY) * 11;
		// With padding 2 the tested box is 5 tiles, or 55 px, in each direction.
		int areaWidth = (paddingX * 2 + 1) * 11;
		int areaHeight = (paddingY * 2 + 1) * 11;

		if (isInsideRect(playerCenterX, playerCenterY, areaLeft, areaTop,
				areaWidth, areaHeight)
				&& mode == 1) {
			// This only fires in mode 1. The event point is the centre of the tile, at markerCol * 11 +
			// 5.
			showMarker(markerCol * 11 + 5, markerRow * 11 + 5);
		}
	}

	private boolean consumeUpPress() {
		if (upPressed) {
			upHandled = true;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void update(int delta, int elapsedTime) {
		try {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie3) {
			}

			if (this.startTime == 0L) {
				this.startTime = System.currentTimeMillis();
				this.lastClockTime = 0;
			}
			// Milliseconds since the clock started, offset by one second.
			int clockTime = (int) (System.currentTimeMillis() - this.startTime);

			clockTime += 1000;

			// Time passed since the previous call.
			int passedTime = clockTime - lastClockTime;

			lastClockTime = clockTime;

			accumulatedTime += passedTime;

			// One 40 ms step per pass while time is owed.
			while (accumulatedTime >= 0) {
				actionUsed = false;

				switch (mode) {
				case 0:
				case 7:
				case 8:
					frameCounter++;
					if (frameCounter > 1) {
						if (nextStage >= 0) {
							this.tilesetImage = null;
							if (this.currentLevel == 2) {
								this.tilesetImage = Image
										.createImage("/outdoors.png");
								this.tilesetId = 2;

								this.doorFrame[0] = 88;
								this.doorFrame[1] = 0;
								this.doorFrame[2] = 22;
								this.doorFrame[3] = 30;
							} else {
								this.tilesetImage = Image
										.createImage("/indoors.png");
								this.tilesetId = 1;

								this.doorFrame[0] = 22;
								this.doorFrame[1] = 55;
								this.doorFrame[2] = 22;
								this.doorFrame[3] = 30;
							}
							if (this.painted) {
								loadLevel(nextStage);
								loadAssets();

							} else {

								break;
							}
						}
						mode = nextMode;

					}
					// Setting 40 leaves 0 after this step's deduction, so the loop runs another
					// step at once. When painted is false, the break above skips both this
					// and the mode change, and time is used up normally.
					accumulatedTime = 0x28;
					break;
				case 1:
					// Only play modes 1, 5 and 6 count levelTime and frames, and saveGame stores
					// both values.
					updatePlay(clockTime);
					this.levelTime++;
					super.totalTime++;

					break;
				case 2:
					updateSlide(clockTime);
					break;

				case 3:
					this.tickCount++;

					if (this.tickCount >= 15) {
						this.wasCaught = true;
						this.dialogPart = -1;

						softKeysLocked = true;
						this.paySelected = true;
						AppSettings.purchaseResult = -1;
						layoutText(10);
					}
					
					break;

				case 4:
					updateDialog(clockTime);
					
					break;
				case 5:
					updateTrack(clockTime);
					this.levelTime++;
					super.totalTime++;
					break;
				case 6:
					updateCamera(clockTime);
					this.levelTime++;
					super.totalTime++;

					break;
				case 9:

					this.introTimer++;
					// The timeout grows with text length: 10 and 20 characters give 30 * 2 + 60 =
					// 120 steps, or 4.8 s.
					int introTimeout = (this.firstLine.length() + this.infoText
							.length()) * 2 + 60;

					if (consumeAction()) {
						this.introTimer = introTimeout;
						// This drops below zero after the deduction, so the loop ends for this
						// call right after the skip.
						accumulatedTime = -1;
					} else if (this.introTimer >= introTimeout) {
						this.introDone = true;
						restartLevel();

					}
					break;
				case 11:
					this.zoomStep++;

					if (this.zoomStep >= 30) {

						mode = 1;
					}

					break;
				case 12:
					softKeysLocked = true;
					// zoomStep must be above 0 on entering mode 12. Starting at 0, it goes
					// negative and never meets the exit test.
					this.zoomStep--;
					if (this.zoomStep == 0) {
						this.timeText = null;
						this.paySelected = true;
						AppSettings.purchaseResult = -1;

						softKeysLocked = false;
						mode = 13;
					}
					break;
				case 13:

					if (consumeAction()) {

						if (this.currentLevel == 1 || this.currentLevel == 3) {
							if (this.phase >= 1
									&& (this.phase != 1 || this.currentLevel != 3)) {
								introDone = true;
								prepareLevel(currentLevel + 1);
								startIntro();

							} else {
								if (this.currentLevel == 1) {
									this.phase = 1;
								} else if (this.currentLevel == 3) {
									this.phase = 2;
								}
								introDone = true;
								prepareLevel(currentLevel + 1);
								startIntro();

							}
						} else {
							if (this.gameCompleted) {
								this.returnToMenu = true;
								this.loaded = false;
								this.currentLevel = 0;
								super.detectedCount = 0;
								super.totalTime = 0;

							} else {
								if (this.currentLevel == 5) {
									// Final stage finished.
									this.levelTime = super.totalTime;
									
									this.timeText = null;

									this.caughtCount = super.detectedCount;
									this.gameCompleted = true;
									deleteSave();
									AppInitializer.signal(4);
									this.dialogPart = -1;
									layoutText(31);
								} else {
									introDone = true;
									prepareLevel(currentLevel + 1);
									startIntro();
								}

							}
						}
					}

					break;
				case 14:
					if (consumeAction()) {
						if (AppSettings.purchaseResult == 0) {
							changeState(-1, 1);
						} else if (this.paySelected) {
							AppSettings.purchaseRequest = 1;
							super.appSettings.run();

							super.appSettings.run();
						} else {
							mode = 1;
						}
					}
					break;
				}
				accumulatedTime -= 40;
				if (this.fireHandled) {
					this.firePressed = false;
				}
				consumeAction();
				// An up press sets upHandled through consumeUpPress and is cleared on the
				// following step, so it stays visible for one step.
				if (upHandled) {
					upPressed = false;
				}
				consumeUpPress();
				if (downHandled) {
					downPressed = false;
				}

				consumeDownPress();
				this.frameUpdated = true;
			}
		} catch (Exception exc) {
		}

	}

	private void updateGuards() {
		this.guardsHalted = false;
		this.guardAlerted = false;
		this.companionWalking = false;

		// guardsHalted can only become true while haltOnAlert is set.
		if (this.haltOnAlert) {
			for (int guardNo = roomGuardStart; guardNo < roomGuardEnd; guardNo++) {
				// The low 5 bits of column 2 give the guard's action, and actions 11 to 14 set the
				// flags below.
				int guardState = this.guards[guardNo][2] & 31;

				if ((guardState == 11) || (guardState == 13) || (guardState == 14)
						|| (guardState == 12)) {

					this.guardsHalted = true;
				}
			}
		}
		for (int guardNo = roomGuardStart; guardNo < roomGuardEnd; guardNo++) {
			int guardState = this.guards[guardNo][2] & 31;

			if ((guardState == 11) || (guardState == 13) || (guardState == 14)
					|| (guardState == 12)) {
				this.guardAlerted = true;
			}
		}

		for (int guardNo = roomGuardStart; guardNo < roomGuardEnd; guardNo++) {
			updateEntity(guardNo);

		}

		if (this.companionInRoom) {

			if ((this.companionAction == 13) || (this.companionAction == 14)) {
				this.companionWalking = true;

			}
			// Index -1 updates the companion, which is only updated while companionInRoom is set.
			updateEntity(-1);
		}

	}

	private void moveCharacter() {
		int xMove = 0;
		int yMove = 0;
		int moveFlag = 0;
		this.slideOffset = 0;

		// Diagonals first, then the four straight directions.
		if ((this.upLeftHeld) || (this.upHeld && this.leftHeld)) {
			// Diagonal steps move 20 on each axis against 27 for a straight step. This is close to
			// 27/√2, so diagonal speed roughly matches straight speed.
			xMove = -20;
			yMove = -20;
			moveDirection = 4;
			moveFlag =1;

		} else if ((this.upRightHeld) || (this.upHeld && this.rightHeld)) {
			xMove = 20;
			yMove = -20;
			moveDirection = 5;
			moveFlag =1;
		} else if ((this.downLeftHeld) || (this.downHeld && this.leftHeld)) {
			xMove = -20;
			yMove = 20;
			moveDirection = 6;
			moveFlag = 1;

		} else if ((this.downRightHeld) || (this.downHeld && this.rightHeld)) {
			xMove = 20;
			yMove = 20;
			moveDirection = 7;
			moveFlag = 1;

		} else {
			// moveDirection 0 to 3 means up, left, right and down, the same numbering that
			// leaveRoom and companionDir use.
			if (this.upHeld) {
				xMove = 0;
				yMove = -27;
				moveDirection = 0;
				moveFlag=1;
			} else if (this.leftHeld) {
				xMove = -27;
				yMove = 0;
				moveDirection = 1;
				moveFlag =1;
			} else if (this.rightHeld) {
				xMove = 27;
				yMove = 0;
				moveDirection = 2;
				moveFlag =1;
			} else if (this.downHeld) {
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
			if (this.animIndex == 4 * bobOffsets.length) {
				this.animIndex = 0;
			}
			
			this.subState = 1;
			this.idleFrames = 0;
		}
		else
		{
		
		this.idleFrames++;
		this.subState = 0;
		}
		// Map bounds in 4-bit fixed point.
		int maxPlayerX = this.renderer.getMapWidth() * 11 - 14 << 4;
		int maxPlayerY = this.renderer.getMapHeight() * 11 - 11 << 4;
		
		int tileX = (this.companionX >> 4) / 11;
		int tileY = (this.companionY >> 4) / 11;

		int last = guardPaths.length - 1;
		int companionContact = -1;
		if (this.companionFollowing) {
			companionContact = checkCollision(-1,false);
		}
	

		// Once set, the flag stays set for the remaining edges.
		int edgeBlocked = 0;

		// Top edge
		if (this.playerY + yMove < 0) {
			if (companionContact == 0) {
				edgeBlocked = 1;
			}
			if (this.companionFollowing) {
				if (edgeBlocked == 0) {
					int tx = (this.playerX >> 4) / 11;
					int ty = 0;

					try {
						int found = this.pathFinder.findPath(blocked, tileX, tileY,
								tx, ty, 1000, guardPaths[last]);
						// A result above 0 starts the alternate route and marks that guardPaths
						// entry with -1. A result of 0 places the target on the edge. A negative
						// result or an exception blocks the move.
						if (found >= 0) {
							if (found > 0) {
								this.companionAction = 13;
								this.companionPathStep = 0;

								guardPaths[last][found] = -1;
							} else {
								companionDir = 0;
								this.companionY = 0;
							}

						} else {
							edgeBlocked = 1;
						}
					} catch (Exception e) {

						edgeBlocked = 1;
					}
				}
			}

			if (edgeBlocked!=0) {
				
				yMove = 0;
				
			} else {

				leaveRoom(0);
				// Crossing an edge zeroes the other axis, so the step into the next stage is
				// straight.
				xMove = 0;
			}

		}
		// Bottom edge
		if (this.playerY + yMove >= maxPlayerY) {
			if (companionContact == 0) {
				edgeBlocked = 1;
			}

			if (this.companionFollowing) {
				if (edgeBlocked == 0) {
					int tx = (this.playerX >> 4) / 11;
					int ty = this.mapHeight - 1;

					try {
						int found = this.pathFinder.findPath(blocked, tileX, tileY,
								tx, ty, 1000, guardPaths[last]);
						if (found >= 0) {
							if (found > 0) {
								this.companionAction = 13;
								this.companionPathStep = 0;

								guardPaths[last][found] = -1;
							} else {
								companionDir = 3;
								this.companionY = (this.mapHeight - 1) * 11 << 4;
							}

						} else {
							edgeBlocked = 1;
						}
					} catch (Exception e) {

						edgeBlocked = 1;
					}
				}
			}

			if (edgeBlocked!=0) {
				
				yMove = 0;
				
			} else {

				leaveRoom(3);
				xMove = 0;
			}

		}
		// Left edge
		if (this.playerX + xMove < 0) {
			if (companionContact == 0) {
				edgeBlocked = 1;
			} else if (this.companionFollowing && edgeBlocked == 0) {
				int tx = 0;
				int ty = (this.playerY >> 4) / 11;

				try {
					int found = this.pathFinder.findPath(blocked, tileX, tileY,
							tx, ty, 1000, guardPaths[last]);
					if (found >= 0) {
						if (found > 0) {
							this.companionAction = 13;
							this.companionPathStep = 0;

							guardPaths[last][found] = -1;
						} else {
							companionDir = 1;
							this.companionX = 0;
						}

					} else {
						edgeBlocked = 1;
					}
				} catch (Exception e) {

					edgeBlocked = 1;
				}

			} else if (this.companionInRoom) {
				this.dialogPart = -1;
				layoutText(30);
				edgeBlocked = 1;

			}

			if (edgeBlocked!=0) {
				
				xMove = 0;
				
			} else {

				leaveRoom(1);
				yMove = 0;

			}
		}

		// Right edge
		if (this.playerX + xMove >= maxPlayerX) {
			if (companionContact == 0) {
				edgeBlocked = 1;
			}
			if (this.companionFollowing) {
				if (edgeBlocked == 0) {
					int tx = this.mapWidth - 1;
					int ty = (this.playerY >> 4) / 11;

					try {
						int found = this.pathFinder.findPath(blocked, tileX, tileY,
								tx, ty, 1000, guardPaths[last]);
						if (found >= 0) {
							if (found > 0) {
								this.companionAction = 13;
								this.companionPathStep = 0;

								guardPaths[last][found] = -1;
							} else {
								companionDir = 2;
								this.companionX = (this.mapWidth - 1) * 11 << 4;
							}

						} else {
							edgeBlocked = 1;
						}
					} catch (Exception e) {

						edgeBlocked = 1;
					}
				}
			}

			if (edgeBlocked!=0) {
				
				xMove = 0;
				
			} else {

				leaveRoom(2);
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
		for (int i = 0; i < triggerData.length; i++) {
			int pos = i;
			byte type = triggerData[i];
			switch (type) {
				case 66:
				case 67:
				case 70: {
					i += 3;
					int slot = type == 67 ? 0 : (type == 66 ? 1 : 2);
					if (mode == 1 && triggerData[pos + 1] == stageIndex && triggerData[pos + 2] == col && triggerData[pos + 3] == row) {
						itemsHeld[slot] = true;
					}
					break;
				}
				case 68:
					i += 6;
					// Both ends of its track switched (0x11): the door's two cells open.
					if (triggerData[pos + 1] == stageIndex && triggerData[pos + 6] == 0x11) {
						blocked[triggerData[pos + 3] * mapWidth + triggerData[pos + 2]] = 0;
						blocked[triggerData[pos + 5] * mapWidth + triggerData[pos + 4]] = 0;
					}
					break;
				case 72:
				case 74:
					i += 7;
					if (triggerData[pos + 1] != stageIndex) {
						break;
					}
					for (int end = 0; mode == 1 && end < 2; end++) {
						int endCol = triggerData[pos + 2 + 2 * end];
						int endRow = triggerData[pos + 3 + 2 * end];
						if (Math.abs(col - endCol) <= 2 && Math.abs(row - endRow) <= 2) {
							// Near an end the hint icon blinks; on the end the action enters the track.
							blinkTimer = 20;
							iconId = type;
							hintDialogRow = triggerData[pos + 7];
							if (col == endCol && row == endRow && consumeAction()) {
								actionUsed = true;
								useTrack(pos, end);
								return;
							}
						}
					}
					// On the track, an action that switched nothing climbs out.
					if (mode == 5 && pos == trackOffset && !actionUsed && consumeAction()) {
						useTrack(pos, Math.abs(row - triggerData[pos + 3]) <= Math.abs(row - triggerData[pos + 5]) ? 0 : 1);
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
					if (mode == 1 && subState == 1 && moveDirection == (type == 1 ? 0 : 3)
							&& isInsideRect((playerX >> 4) + 7, (playerY >> 4) + 5, commandBuffer[pos + 1] * 11, commandBuffer[pos + 2] * 11, 22, 22)) {
						takeStairs(pos);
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
						lasersOff[stageIndex] = !cameraPower[stageIndex];
					}
					// The beam as drawLaser draws it; touching it catches the player.
					int left = x2 != x1 ? (x1 + 1) * 11 : x1 * 11 + 5;
					int right = x2 != x1 ? x2 * 11 - 1 : left;
					int top = y1 * 11 - 5;
					int bottom = x2 != x1 ? y1 * 11 + 5 : (y2 - 2) * 11 - 1;
					if (mode == 1 && !(powered && lasersOff[stageIndex])
							&& isInsideOffsetRect(playerX >> 4, playerY >> 4, 14, 11, left, top, right - left + 1, bottom - top + 1)) {
						catchPlayer();
						return;
					}
					break;
				}
				case 10:
					i += 2;
					// The terminal shows its marker nearby; the action opens the camera view.
					if (mode == 1) {
						checkAreaHit(commandBuffer[pos + 1], commandBuffer[pos + 2], commandBuffer[pos + 1], commandBuffer[pos + 2]);
						if (markerX >= 0 && consumeAction()) {
							actionUsed = true;
							savedStage = stageIndex;
							savedX = playerX;
							savedY = playerY;
							entryKind = 7;
							changeState(stageIndex, 6);
							return;
						}
					}
					break;
				case 12:
					i += 2;
					if (mode == 1 && !leavingLevel && col == commandBuffer[pos + 1] && row == commandBuffer[pos + 2]) {
						reachGoal();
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
	 * Hands a switch track's two flags, as updateTrack writes them, on to the doors (68) of its
	 * room. The variant is useTrack's end; updateTrack passes -1.
	 */
	private void applySwitch(int offset, int variant) {
		for (int i = 0; i < triggerData.length; i++) {
			switch (triggerData[i]) {
				case 66:
				case 67:
				case 70:
				case 73:
					i += 3;
					break;
				case 68:
					if (triggerData[i + 1] == triggerData[offset + 1]) {
						triggerData[i + 6] = triggerData[offset + 6];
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
