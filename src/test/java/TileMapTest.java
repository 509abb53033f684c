import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {

    /** 8 by 5 cells; a wall down column 4 with a gap two cells wide in rows 3 and 4. */
    static byte[] walls(boolean gap) {
        byte[] cells = new byte[8 * 5];
        for (int row = 0; row < 5; row++) {
            cells[row * 8 + 4] = (byte) (gap && row >= 3 ? 0 : 1);
        }
        if (gap) {
            cells[3 * 8 + 5] = 0;
        }
        return cells;
    }

    @Test
    public void findPathGoesAroundAWallThroughItsGap() {
        TileMap map = new TileMap();
        map.setMapSize(8, 5);
        int[] path = new int[100];
        byte[] cells = walls(true);
        int steps = map.findPath(cells, 7, 0, 0, 0, 1000, path);
        assertTrue(steps > 0);
        // Stored from the goal back: the last step is the start, and each is a free cell next
        // to the one before it.
        assertEquals(0, path[steps - 1]);
        int x = 7;
        int y = 0;
        for (int i = 0; i < steps; i++) {
            int stepX = path[i] & 0xFF;
            int stepY = path[i] >> 8;
            assertEquals(0, cells[stepY * 8 + stepX]);
            assertTrue(Math.abs(stepX - x) <= 1 && Math.abs(stepY - y) <= 1);
            x = stepX;
            y = stepY;
        }
    }

    @Test
    public void findPathFindsNothingBehindAClosedWall() {
        TileMap map = new TileMap();
        map.setMapSize(8, 5);
        assertEquals(0, map.findPath(walls(false), 7, 0, 0, 0, 1000, new int[100]));
    }

    /** A map of 11-pixel tiles, all tile 0 (black) but those given, which are tile 1 (white). */
    static TileMap map(int width, int height, int... whiteCells) throws Exception {
        Emu.start();
        Image tiles = Image.createImage(22, 11);
        Graphics g = tiles.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 11, 11);
        TileMap map = new TileMap();
        map.setTileset(tiles, 11, 11, 17, 20);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(width);
        out.writeShort(height);
        byte[] cells = new byte[width * height];
        for (int cell : whiteCells) {
            cells[cell] = 1;
        }
        out.write(cells);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return map;
    }

    @Test
    public void aBoxMovedPastAnEdgeOfTheMapMeetsTheTilesOfTheOppositeEdge() throws Exception {
        TileMap map = map(8, 5);
        byte[] walls = new byte[8 * 5];
        walls[0] = 1;
        walls[4 * 8] = 1;
        map.setCollisionData(walls, 0x7F);
        // Right from the bottom row's last column to its first.
        assertTrue(map.collideMove(77, 44, 10, 10, 5, 0));
        assertTrue(map.isCollidedX());
        // Down from the bottom row to the top row, and up from the top row to the bottom row.
        assertTrue(map.collideMove(0, 44, 10, 10, 0, 5));
        assertTrue(map.isCollidedY());
        assertTrue(map.collideMove(0, 0, 10, 10, 0, -11));
        assertTrue(map.isCollidedY());
    }

    @Test
    public void aMapThatWrapsIsDrawnWholeAndAcrossItsEdges() throws Exception {
        TileMap map = map(20, 30, 0);
        map.setBoundedX(false);
        map.setBoundedY(false);
        Image screen = Image.createImage(176, 208);
        map.draw(screen.getGraphics(), 0, 0, 176, 208, 0, 0);
        assertEquals(0xFFFFFF, Play.pixel(screen, 5, 5));
        assertEquals(0, Play.pixel(screen, 50, 50));
        // The view near the right and bottom edges shows cell (0, 0) again past them.
        map.draw(screen.getGraphics(), 0, 0, 176, 208, 20 * 11 - 88, 30 * 11 - 104);
        assertEquals(0xFFFFFF, Play.pixel(screen, 93, 109));
        assertEquals(0, Play.pixel(screen, 104, 109));
        assertEquals(0, Play.pixel(screen, 93, 120));
    }
}
