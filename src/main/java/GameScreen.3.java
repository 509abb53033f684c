import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//代表一个游戏场景类
public class GameScreen extends SaveScreen {

	private boolean jumpLatched;
	private int tickCount;
	private int mapWidth;
	private int altFrame;
	private int altDirection;
	private boolean cameraLocked2;
	private int altTimer;
	private int targetX;
	private int targetY;
	private short[] spriteData;
	private Image spriteSheet;
	private int bonus;
	private int stageIndex;
	private Font font;
	private int mode;
	private boolean active2 = false;
	private int endIndex;
	private int startIndex;
	private int[][] cellTable;
	private int nextStep;
	private boolean[] buttonsHeld;
	private int hoverIndex;
	private boolean[] savedFlagsB;
	private String firstLine;
	private String infoText;
	private byte[] recordBytes;
	private int introTimer;
	private byte[] tileData;
	private int pauseTimer;
	private int cooldownFrames;
	private int animOffset;
	private int actionType;
	private int playerX;
	private int playerY;
	private int cursorX;
	private int[] animTable;
	private boolean debugMode;
	private byte[] colorIndex;
	private int animFrame3;
	private byte[] commandBuffer;
	private int subFlag;
	private int animIndex;
	private static int[] bobOffsets = {0, 1, 0, 1};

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
			frameBase = altFrame;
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

	private void drawMessage(Graphics graphics) {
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
				int space = infoText.lastIndexOf(' ', last);
				if (space == -1) {
					break;
				}
				last = space - 1;
			}
			int offset;
			if (last != end2) {
				offset = last + 1;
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
				AppSettings settings = super.settings;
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
		switch (actionType) {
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
		if (actionType == 4 || actionType == 3 || actionType == 6 || actionType == 7 || mode == 5) {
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
					drawTile(graphics, xx, xt, tb);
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
		if (actionType == 7 || actionType == 6) {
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


}
