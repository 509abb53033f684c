/*
 * Plays through levels in the emulator: the intro then the first room, movement against walls,
 * sliding into a neighbouring room, leaving a level by its edges, and the ending's stars before
 * the menu starts a fresh game at level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class LevelTest extends Play {

    @Test
    public void aNewGameShowsTheIntroThenTheFirstRoom() {
        Emu.choose(menu, GameScreen2.playCommand);
        assertTrue(waitMode(9));
        assertTrue(waitMode(1));
        assertEquals(0, room());
        // The start is cell (7, 6) of the 11-pixel grid.
        assertEquals(7 * 11, x());
        assertEquals(6 * 11, y());
    }

    @Test
    public void introTextTypedUpToASpaceAtTheEndOfTheLineIsDrawn() {
        Emu.choose(menu, GameScreen2.playCommand);
        assertTrue(waitMode(9));
        synchronized (game) {
            // Typed up to the last letter that still fits, with a space next.
            String typed = "a ";
            while (((Font) Emu.get(game, "font")).stringWidth(typed) < 156) {
                typed += "m";
            }
            Emu.set(game, "infoText", typed + " mm");
            // No assertion follows: the test passes if drawing this intro text throws nothing.
            Emu.set(game, "introTimer", 2 * (((String) Emu.get(game, "firstLine")).length() + typed.length() - 1) + 40);
            frame();
        }
    }

    @Test
    public void keysMoveThePlayerAndWallsStopIt() {
        newGame();
        Emu.hold(RIGHT, 300);
        assertTrue(x() > 77);
        int x = x();
        int y = y();
        // Key code 51 is the keypad 3, which moves right and up at once.
        Emu.hold(51, 300);
        assertTrue(x() > x && y() < y);
        Emu.hold(LEFT, 3000);
        // Three seconds of left stops at pixel 11, not at the room's edge.
        assertEquals(11, x());
    }

    @Test
    public void walkingOffAnEdgeSlidesIntoTheNeighbourRoom() {
        newGame();
        enter(1);
        place(150, 88);
        Emu.hold(RIGHT, 800);
        assertTrue(waitRoom(0));
        assertEquals(0, x());
        assertEquals(88, y());
    }

    @Test
    public void theBottomEdgeIsLeftPastTheRoomsLastRow() {
        newGame();
        enter(1);
        byte[] walls = (byte[]) Emu.get(game, "blocked");
        // Cells 262 to 265 are columns 6 to 9 of row 16 in the 16-wide grid; clearing them opens
        // the way for a player at x 80, which is column 7.
        for (int cell = 16 * 16 + 6; cell < 16 * 16 + 10; cell++) {
            walls[cell] = 0;
        }
        place(80, 160);
        Emu.hold(DOWN, 1500);
        assertTrue(Emu.waitFor(() -> mode() >= 12, 5000));
        // 17 * 11 + 18 = 205: the player has gone past the room's last row.
        assertTrue(y() >= 17 * 11 + 18);
    }

    @Test
    public void anEdgeWithNoNeighbourEndsTheLevelAndTheActionKeyGoesOn() {
        newGame();
        enter(1);
        place(11, 88);
        Emu.hold(LEFT, 800);
        assertTrue(waitMode(13));
        Emu.key(FIRE);
        assertTrue(waitMode(9));
        assertEquals(1, GameScreen.currentLevel);
        assertTrue(waitMode(1));
    }

    @Test
    public void afterTheLastLevelTheEndingShowsItsStarsThenTheMenu() {
        newGame();
        clearTheLastLevel();
        Emu.key(FIRE);
        assertTrue(waitMode(4));
        Emu.key(FIRE);
        assertTrue(waitMode(13));
        assertTrue(((Boolean) Emu.get(game, "gameCompleted")).booleanValue());
        frame();
        assertEquals(5, Emu.num(game, "starCount"));
        // The same ending after an hour and more loses both time stars.
        synchronized (game) {
            // Set under the game's lock, so the update thread cannot step between setting the time
            // and drawing the frame.
            Emu.set(game, "levelTime", 25 * 60 * 60);
            Emu.set(game, "timeText", null);
            frame();
        }
        assertEquals(3, Emu.num(game, "starCount"));
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));
        // Finishing returns to the menu with the game paused, and play then starts over at level
        // 0.
        assertTrue(game.isPaused());
        Emu.choose(menu, GameScreen2.playCommand);
        assertSame(game, Emu.current());
        assertTrue(waitMode(9));
        assertEquals(0, GameScreen.currentLevel);
    }
}
