import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends SaveScreen {
  private byte phase;
  private boolean changed;
  private int levelTicks22;
  private int facingAngle;
  private int mapHeight;
  private byte Goby;
  private byte roomAbove;
  private byte Krampus;
  private byte Aiko;
  private byte colShift2;
  private byte hoverY;
  private int mapWidth;
  private int altHoverTicks;
  private int hoverAngle;
  private boolean cameraLocked2;
  private boolean goalCheck;
  private int altSpeed;
  private int altRange;
  private int altLength;
  private int targetXWorld;
  private int targetYWorld;
  private boolean dirty;
  private byte[] blocked;
  private int stageIndex;
  public static int gameMode;
  private int levelEndStartWidth;
  private int slideDataIndex;
  private boolean finished;
  private int deathCount;
  private int bossHp;
  private int delay;
  private boolean optionFlag;
  private Font font;
  private int actCounter;
  private boolean fullScreen;
  private int currentState;
  private int dropTimer;
  String overlayImage;
  private int endCellIdx;
  private int[][] clearedCells;
  private int startCellIdx;
  private int baseRange;
  private int baseLength;
  // per piece: [0] x, [1] y, [2] packed point count / previous point / direction / mode, [5 + n] path points
  private int[][] cellTable;
  private int hoverTicks;
  private int hoverAmplitude;
  private int speed;
  private int currentRow;
  private int hoverIndex;
  private boolean keyDown;
  private boolean hoverRight;
  private boolean hasKey;
  private boolean needKey;
  private int facingSpeed;
  private String infoText;
  private byte[] recordBytes;
  private boolean ready;
  private int cameraX;
  private int cameraY;
  private boolean Bison;
  private int blinkTimer;
  private int pendingValue;
  private int jitterCooldown;
  private int animOffset;
  private int motionState;
  private int playerX2;
  private int playerY;
  private int nextStep;
  private int jumpCount;
  private int healthPoints;
  private boolean[] blocked3;
  private int savedStage;
  private boolean controlEnabled;
  private int damage;
  private int healing;
  private boolean possibleTileIndexs;
  private int currentHero;
  private int dialogRow;
  private char[][] keyChars;
  private short[] pixelBuf;
  private Image spriteSheet2;
  private boolean exiting;
  private int animSubCount;
  private byte[] slideData;
  private int bobFrame;

  private static int bobOffsets[] = new int[] { 0, 1, 0, 1};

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
        int spaceIndex = infoText.lastIndexOf(' ', numChars);
        if(spaceIndex == -1) {
          break;
        }
        numChars = spaceIndex - 1;
      }

      if(numChars != infoText.length()) {
        graphics.drawSubstring(infoText, 0, numChars + 1, 88, y, 17);
        y += font.getHeight();

        // numChars + 2 skips the space that ended the first line; for "ab cd" numChars is 1, so
        // the lines are "ab" and "cd".
        graphics.drawString(infoText.substring(numChars + 2) + " " + GameMIDlet.getSecondaryString(92), 88, y, 17);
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
        nextStep = 1;
        if(timeMinutes < 60) ++nextStep;
        if(timeMinutes < 25) ++nextStep;
        // nextStep starts at 1 and gains one per condition met, so it never exceeds the five star
        // slots drawn below.
        if(deathCount < 40) ++nextStep;
        if(deathCount < 15) ++nextStep;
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
      for(int i = 0; i < nextStep; i++) {
        // Stars are right-anchored (24 = TOP|RIGHT), so slot 4 ends at x 168 and each lower slot
        // sits one star width further left.
        graphics.drawString("*", 168 - font.stringWidth("*") * (4 - i), y, 24);
      }
      graphics.setColor(63, 63, 63);
      for(int i = nextStep; i < 5; i++) {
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
    drawRegion(graphics, spriteSheet2, pixelBuf, 0, x, y, 20);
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
    currentHero = 0;
    ready = true;
    AppInitializer.play(11);
    layoutText(keyChars[dialogRow][currentHero]);
  }

  private void updateSlide(int frame) {
    updateTileFlags();
    updateEntities();
    updateObjects();
    switch(motionState) {
      case 2: {
        animOffset -= 16;
        animSubCount++;
        int offset = slideDataIndex;
        byte header = slideData[offset];
        // After 70 frames, the six bytes at slideDataIndex are read as header, source cell, target
        // room, target cell. Room numbers are stored 1-based, hence the - 1.
        if(animSubCount > 69) {
          byte sourceX = slideData[++offset];
          byte sourceY = slideData[++offset];
          byte targetRoom = slideData[++offset];
          byte targetX = slideData[++offset];
          byte targetY = slideData[++offset];
          placeAtCell(targetX, targetY, 2, 2);
          facingAngle = 5;
          facingSpeed = -1;
          Bison = true;
          changeState(targetRoom - 1, 2);
          // 656 is 41 steps of 16, the step size the slide cases add or subtract each frame.
          animOffset = 656;
          animSubCount = 0;
          currentRow = targetY + 1;
        }
        break;
      }
      case 3:
        animOffset -= 16;
        animSubCount++;
        if(animSubCount > 41) {
          currentState = 1;
        }
        break;
      case 4: {
        animOffset += 16;
        animSubCount++;
        int offset = slideDataIndex;
        byte header = slideData[offset];
        if(animSubCount > 41) {
          byte sourceX = slideData[++offset];
          byte sourceY = slideData[++offset];
          byte targetRoom = slideData[++offset];
          setCellPosition(slideData[++offset], slideData[++offset]);
          facingAngle = 6;
          facingSpeed = -1;
          Bison = true;
          changeState(targetRoom - 1, 2);
          animOffset = -1104;
          animSubCount = 0;
        }
        break;
      }
      case 5:
        animOffset += 16;
        animSubCount++;
        if(animSubCount > 69) {
          currentState = 1;
        }
        break;
      case 6:
        animOffset += 27;
        animSubCount++;
        if(animSubCount > 14) {
          currentState = 5;
          motionState = 8;
        }
        break;
      case 7:
        animOffset -= 27;
        animSubCount++;
        if(animSubCount > 14) {
          currentState = 1;
          int cellX = (playerX2 >> 4) / 11;
          int cellY = (playerY >> 4) / 11;
          // If the cell the slide ended in is blocked, the player is pushed to the left edge of
          // the next cell; cellX 3 gives 4 * 11 << 4 = 704.
          if(blocked[cellY * mapWidth + cellX] > 0) {
            playerX2 = (cellX + 1) * 11 << 4;
          }
        }
        break;
      case 13:
        // leave the room over the edge given by jitterCooldown
        if(jitterCooldown == 0) {
          playerY -= 1 * 27;
          if((playerY < -368) && (!cameraLocked2 || targetYWorld <= 0)) {
            playerX2 += colShift2 * 11 << 4;
            facingAngle = 4;
            facingSpeed = -1;
            Bison = true;
            changeState(roomAbove - 1, 1);
          }
        } else if(jitterCooldown == 1) {
          playerX2 -= 1 * 27;
          if(playerX2 < -224 && (!cameraLocked2 || targetXWorld <= 0)) {
            playerY += hoverY * 11 << 4;
            facingAngle = 3;
            facingSpeed = -1;
            Bison = true;
            changeState(Aiko - 1, 1);
          }
        } else if(jitterCooldown == 2) {
          playerX2 += 1 * 27;
          if((playerX2 >= mapWidth * 11 << 4) && (!cameraLocked2 || targetXWorld >= (mapWidth - 1) * 11 << 4)) {
            playerY += hoverY * 11 << 4;
            facingAngle = 2;
            facingSpeed = -1;
            Bison = true;
            changeState(Goby - 1, 1);
          }
        } else if(jitterCooldown == 3) {
          playerY += 1 * 27;
          if((playerY >= mapWidth * 11 + 18 << 4) && (!cameraLocked2 || targetYWorld >= (mapHeight - 1) * 11 << 4)) {
            playerX2 += colShift2 * 11 << 4;
            facingAngle = 1;
            facingSpeed = -1;
            Bison = true;
            changeState(Krampus - 1, 1);
          }
        }
        bobFrame++;
        // bobFrame wraps at 16, four frames per entry of bobOffsets.
        if(bobFrame == 4 * bobOffsets.length) bobFrame = 0;
        break;
      default:
        break;
    }
  }

  private void updateTurn(int frame) {
    if(consumeAction() || checkGameOver()) {
      if(finished) {
        if(exiting) {
          startLevelInit(4);
        } else {
          Bison = false;
        }
        restartLevel();
        ((BaseCanvas) this).keyLatched = false;
      } else {
        bossHp++;
        // A dialog line advances once bossHp * 4 reaches delay; delay 40 needs 10 counts. A stop
        // request first takes counts back, then steps to the previous line.
        if(bossHp * 4 >= delay) {
          if(fullScreen) {
            this.currentState = 13;
          } else if(currentHero == -1) {
            currentState = 1;
            resetFlags();
          } else {
            currentHero++;
            if(currentHero >= keyChars[dialogRow].length) {
              this.currentState = 1;
              // ready is set only by beginLevel, so the room change at the end of that dialog
              // happens once.
              if(ready) {
                ready = false;
                Bison = true;
                changeState(-1, 1);
              }
            } else {
              layoutText(keyChars[dialogRow][currentHero]);
            }
          }
        }
      }
    }
    if(consumeStopRequest()) {
      if(bossHp > 0) {
        bossHp--;
      } else if(currentHero > 0) {
        currentHero--;
        layoutText(keyChars[dialogRow][currentHero]);
      }
    }
  }

  private void updateAfterMove(int frame) {
    actCounter++;
    if(possibleTileIndexs) {
      dialogRow = 0;
      currentHero = 0;
      layoutText(keyChars[dialogRow][currentHero]);
      possibleTileIndexs = false;
    }
    // speed is forced negative here, so the hover block at the end runs only if a call in between
    // sets it back to zero or more.
    if(speed <= 0) {
      speed = -2;
    } else {
      speed = -1;
    }
    hoverIndex = -1;
    updateTileFlags();
    moveCharacter();
    updateEntities();
    if(goalCheck) checkGoal();
    updateObjects();
    if(blinkTimer > 0) {
      blinkTimer--;
      // While blinkTimer runs and nothing has changed, an action opens dialog row pendingValue
      // instead.
      if(!changed) {
        if(consumeAction()) {
          dialogRow = pendingValue;
          currentHero = 0;
          layoutText(keyChars[dialogRow][currentHero]);
          blinkTimer = 0;
        }
      }
    }
    dirty = true;
    levelTicks22++;

    if(speed >= 0) {
      // Adding 3 flips the parity of hoverTicks every frame, so hoverAmplitude drops by 3 every
      // second frame and stops at 12 or below; 30 goes 27, 24 ... 12.
      hoverTicks += 3;
      if(hoverAmplitude > 12) {
        if(hoverTicks % 2 == 0) {
          hoverAmplitude -= 3;
        }
      }
    }
  }

  private void updateCamera(int frame) {
    actCounter++;

    if(needKey) {
      // jumpCount is a two-entry menu cursor kept in 0..1; needKey moves up and keyDown moves
      // down.
      if(jumpCount > 0) {
        jumpCount--;
        controlEnabled = true;
      }
    }
    if(keyDown) {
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
        facingAngle = 8;
        Bison = true;
        changeState(savedStage, 1);
        dirty = true;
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

    for(int i = startCellIdx; i < endCellIdx; i++) {
      updateEntity(i);
    }
    levelTicks22++;
  }

  private void updateDrag(int frame) {
    updateTileFlags();
    int ptr = levelEndStartWidth;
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
    int oldX = playerX2;
    int oldY = playerY;

    // setCellPosition writes playerX2/playerY, so it is used to convert the end cells to world
    // units and the position is restored right after.
    setCellPosition(minX, minY);
    int actualMinX = playerX2;
    int actualMinY = playerY;
    setCellPosition(maxX, maxY);
    int actualMaxX = playerX2;
    int actualMaxY = playerY;
    this.playerX2 = oldX;
    this.playerY = oldY;

    // The two end cells may be stored in either order, so bounds are sorted before clamping.
    int maxX2 = Math.max(actualMinX, actualMaxX);
    int minX2 = Math.min(actualMinX, actualMaxX);
    int maxY2 = Math.max(actualMinY, actualMaxY);
    int minY2 = Math.min(actualMinY, actualMaxY);
    int prevY = playerY;

    switch(motionState) {
      case 9:
        this.playerX2 -= 1 * 27;
        if(this.playerX2 <= minX2) {
          this.playerX2 = minX2;
          motionState = 8;
        }
        break;
      case 10:
        this.playerX2 += 1 * 27;
        if(this.playerX2 >= maxX2) {
          this.playerX2 = maxX2;
          motionState = 8;
        }
        break;
      case 11:
        this.playerY -= 1 * 27;
        if(this.playerY <= minY2) {
          this.playerY = minY2;
          motionState = 8;
        }
        break;
      case 12:
        this.playerY += 1 * 27;
        if(this.playerY >= maxY2) {
          this.playerY = maxY2;
          motionState = 8;
        }
        break;
      default:
        break;
    }

    if(((this.playerY >> 4) / 11) < ((prevY >> 4) / 11)) {
      currentRow--;
    }
    if(((this.playerY >> 4) / 11) > ((prevY >> 4) / 11)) {
      currentRow++;
    }

    centerCamera((this.playerX2 >> 4) + 7, this.playerY >> 4, 176, 208);

    // Input only chooses the motion for the next frame. When several keys are held, the later
    // assignment wins.
    if(hasKey) motionState = 10;
    if(hoverRight) motionState = 9;
    if(needKey) motionState = 11;
    if(keyDown) motionState = 12;

    //if player is at either max or min
    if(consumeAction()) {
      // The switch can only be toggled at a corner of the track. Reaching the first end cell sets
      // the x flag and the second sets the y flag. The sound plays only if a flag actually
      // changed.
      if((playerX2 == minX2 || playerX2 == maxX2) && (playerY == minY2 || playerY == maxY2)) {
        int xF = xFlags;
        int yF = yFlags;
        if(playerX2 == actualMinX && playerY == actualMinY && xFlags == 0) {
          xFlags = 1;
        }
        if(playerX2 == actualMaxX && playerY == actualMaxY && yFlags == 0) {
          yFlags = 1;
        }
        if(xFlags != xF || yFlags != yF) {
          AppInitializer.play(8);
        }

        recordBytes[levelEndStartWidth + 6] = (byte) (xFlags + (yFlags << 4));
        applySwitch(levelEndStartWidth, -1);

        changed = true;
      }
    }

    updateEntities();
    updateObjects();

    if(speed >= 0) {
      hoverTicks += 3;
      if(hoverAmplitude > 12) {
        if(hoverTicks % 2 == 0) {
          hoverAmplitude -= 3;
        }
      }
    }
    dirty = true;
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
    if(this.currentState == 5) {
      return 0;
    }
    int centerX = playerX2;
    int centerY = playerY;
    if(useTarget) {
      centerX = targetXWorld;
      centerY = targetYWorld;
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
      pieceX = targetXWorld;
      pieceY = targetYWorld;
      direction = hoverAngle;
      int speedValue = altSpeed;
      int ticksValue = altHoverTicks;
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
    int dx = playerX2 - pieceX;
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
}
