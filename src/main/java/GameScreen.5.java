import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends SaveScreen {
    private boolean jumpLatched;
    private byte phase;
    private boolean flashing;
    private boolean dying;
    private int tickCount;
    private int mapHeight;
    private int exitRow;
    private int mapWidth;
    private int animFrame;
    private int animFrame4;
    private int altDirection;
    private int hintCount;
    private int altTimer;
    private int targetX;
    private int targetY;
    private boolean ready;
    private byte[] blocked;
    private int clampX;
    private int clampY;
    private short[] spriteData;
    private Image spriteSheet;
    private int bonus;
    private int stageIndex;
    public static int level;
    private int deathCount;
    private boolean busy;
    private boolean exitRequested;
    private boolean fullScreen;
    private int mode;
    private int dropTimer;
    private int[][] clearedCells;
    private int[][] cellTable;
    private boolean cameraLocked;
    private boolean clampXEnabled;
    private boolean[] buttonsHeld;
    private boolean spareFlag;
    private boolean facingRight;
    private boolean blockedLeft;
    private boolean blockedDown;
    private boolean blockedUp;
    private boolean blockedRight;
    private boolean hasKey;
    private boolean blocked2;
    private boolean goalReached;
    private int currentAnim;
    private int maxPoints;
    private int endX;
    private byte jumpSpeedIdx;
    private byte gravityIdx;
    private String levelPath;
    private String levelName;
    private String levelInfo;
    private boolean initialized;
    private int introTimer;
    private boolean transitionDone;
    private int[] levelInfoIds;
    private boolean introDone;
    private int hitCount;
    private int pauseTimer;
    private boolean musicOn;
    private boolean ended;
    private int ammo;
    private int maxAmmo;
    private boolean[] flagsA;
    private boolean[] bonusUnlocked;
    private byte[] keyMap;
    private boolean[] flagsC;
    private int cooldownFrames;
    private int animOffset;
    private int subState;
    private int playerX;
    private int playerY;
    private boolean flying;
    private PathFinder camera;
    private boolean controlEnabled;
    private int[] levelNameIds;
    private int exitTimer;
    private boolean key2Pressed;
    private boolean gameOver;
    private boolean clampYEnabled;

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
            this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (0 << 8) + (type << 5) + 16;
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
                        this.cellTable[step][2] = (primaryIdx << 24) + (secondaryIdx << 16) + (state << 8) + (type << 5) + 2;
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
        GameScreen.level = levelIndex;
        // Level index 0 reads /level1.bin. levelNameIds and levelInfoIds must have an entry for
        // the index or the lookup throws.
        this.levelPath = new StringBuffer().append("/level").append(levelIndex + 1).append(".bin").toString();
        this.levelName = GameMIDlet.getSecondaryString(this.levelNameIds[GameScreen.level]);
        this.levelInfo = GameMIDlet.getSecondaryString(this.levelInfoIds[GameScreen.level]);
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
            BaseCanvas.resumeRequested = true;
            BaseCanvas.menuRequested = true;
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
            super.progressScore = ds[28] + (ds[29] << 7) + (ds[30] << 14) + (ds[31] << 21);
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
}
