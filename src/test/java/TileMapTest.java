import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
