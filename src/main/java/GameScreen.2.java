import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends SaveScreen {
    private int blinkCounter;
    private int drawCount;
    private boolean active;
    private boolean gameLoaded;
    private short[] spriteData;
    private Image spriteSheet;
    private Image timerImage;
    private int lastSeconds;
    private int countdown;
    private int stageIndex;
    public static int level;
    private boolean closeIconHidden;
    private int dialogPage;
    private int lineCount;
    private String[] lines;
    private char alignment;
    private int messageType;
    private short[] bgFrameData;
    private Font font;
    private boolean repaintPending;
    private int mode;
    private int tickCount;
    private int markerSize;
    private int markerX;
    private int markerY;
    private Image bottomImage;
    private boolean drawn;
    private TileMap renderer;
    private int cameraX;
    private int cameraY;
    private String digitChars;
    private int blinkTimer;
    private int iconId;
    private boolean showLoading;
    private int menuIndex;
    private boolean[] stageFlags;
    private boolean frameDirty;
    private int targetX;
    private int targetY;
    private int messagePart;
    private int messageIndex;
    private char[][] messageChars;
    private int objectState;
    private Image spriteSheet2;
    private int zoomStep;
    private byte[] commandBuffer;

    private void drawMessage(Graphics g) {
        if (messageType == 10) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0, 0, 0);
        int margin = 10;
        int x = 10;
        int y = 10;
        int w = 156;
        int h = 120;
        if (messageType == 6 || messageType == 9 || messageType == 10) {
            h -= getFrameHeight(spriteData, 66) + 1;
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
            titleHeight = getFrameHeight(spriteData, titleIcon) + 1;
            int dividerX = x + getFrameWidth(spriteData, titleIcon);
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
            int iconW = getFrameWidth(spriteData, 66);
            int iconH = getFrameHeight(spriteData, 66);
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
        if ((messagePart == messageChars[messageIndex].length - 1 || messagePart == -1) && dialogPage == (lineCount - 1) / 4) {
            hasMore = 0;
        }
        int hasPrevious = 1;
        if (messagePart <= 0 && dialogPage <= 0) {
            hasPrevious = 0;
        }
        if (hasMore == 0) {
            // close mark
            if (!closeIconHidden) {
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
                    drawSprite(g, spriteSheet2, bgFrameData, 0, left - shift, top, 20);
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
                    if (objectState == 2) {
                        drawTileIcon(g, col, row - 3, 66);
                        drawTileIcon(g, col + 1, row - 3, 66);
                        break;
                    }
                    drawTileIcon(g, col, row - 3, 87);
                    drawTileIcon(g, col + 1, row - 3, 87);
                    break;
                }
            default:
                break;
        }
    }

    public synchronized void render(Graphics g) {
        g.setFont(font);
        if (showLoading) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u8bf7\u7b49\u5019...", 50, 90, 0x10 | 4);
            showLoading = false;
        }
        g.drawImage(bottomImage, 0, 208, 20);
        if (super.totalTime > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(176, 0, 64, 208);
            g.setColor(255, 255, 255);
            int levelNumber = level + 1;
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
        drawn = true;
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        if (mode != 0) {
            if (mode == 9) {
                drawResultScreen(g);
            } else if (mode == 13) {
                drawEnding(g);
            } else {
                drawGame(g);
            }
        }
    }

    private void drawGame(Graphics g) {
        if (!gameLoaded) {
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
            centerCamera(targetX >> 4, targetY >> 4, viewW, viewH);
        }
        if (level == 1 && stageIndex == 5) {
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
            if (markerSize > 12 || tickCount % 20 < 10) {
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
        if (mode == 6 && !stageFlags[stageIndex] || mode == 7 || mode == 8) {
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
            if (mode == 6 && (stageFlags[stageIndex] && blinkCounter % 30 < 20)) {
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
                if (menuIndex == 0) {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (2 + menuIndex), viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + menuIndex), viewW, font.getHeight());
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * menuIndex, viewW, font.getHeight());
                    g.setColor(91, 169, 91);
                    g.fillRect(viewX, viewY + viewH + 10 + font.getHeight() * (1 + menuIndex), viewW, font.getHeight());
                }
                if (menuIndex == 0) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                if (stageFlags[stageIndex]) {
                    g.drawString(GameMIDlet.getSecondaryString(6), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                } else {
                    g.drawString(GameMIDlet.getSecondaryString(5), viewX + textOffsetX, viewY + viewH + 9 + font.getHeight() * 1 + textOffsetY, 20);
                }
                if (menuIndex == 1) {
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
            int slot = 0;
            int icon;
            if (iconId == 72) {
                icon = 87;
            } else {
                icon = 66;
            }
            drawSprite(g, spriteSheet, spriteData, icon, 171, 5, 24);
            if (level == 0) {
                g.setColor(255, 255, 255);
                g.drawString(GameMIDlet.getSecondaryString(97), 88, 203, 33);
            }
        }
        if (countdown > 0) {
            // countdown in frames, shown as m:ss; the box is cached and redrawn once a second
            int hundredths = countdown * 100 / 25;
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
}
