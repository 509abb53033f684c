/*
 * Checks the saved game across emulator restarts: continuing in the saved room with its items,
 * restarting a room after a capture, deleting the save when the game ends, and the side panel's
 * record display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Play {

    boolean[] held() {
        return (boolean[]) Emu.get(game, "itemsHeld");
    }

    @Test
    public void aRestartedAppContinuesInTheSavedRoomWithItsItems() {
        newGame();
        place(50, 40);
        Emu.hold(RIGHT, 500);
        assertTrue(held()[0]);
        // The room change saves the game with item 0 held, and restart keeps the record stores.
        enter(1);
        use(Emu.restart());
        Emu.choose(menu, GameScreen2.continueCommand);
        assertTrue(waitRoom(1));
        assertEquals(1, room());
        assertEquals(22, x());
        assertEquals(88, y());
        assertTrue(held()[0]);
    }

    @Test
    public void aSaveMadeInALaterLevelContinuesAtItsStart() {
        newGame();
        goToLevel(1);
        use(Emu.restart());
        Emu.choose(menu, GameScreen2.continueCommand);
        assertTrue(waitRoom(0));
        assertEquals(22, x());
        assertEquals(88, y());
        Emu.hold(RIGHT, 3500);
        assertTrue(waitMode(13));
    }

    @Test
    public void aCaptureRestartsTheRoomAsItWasEntered() {
        newGame();
        enter(2);
        Emu.hold(RIGHT, 1500);
        assertTrue(held()[2]);
        place(121, 60);
        Emu.hold(DOWN, 1500);
        assertTrue(waitMode(4));
        Emu.key(FIRE);
        assertTrue(waitRoom(2));
        assertFalse(held()[2]);
        // The item taken in room 2 is lost, and the player returns to (33, 55), where the room was
        // entered.
        assertEquals(33, x());
        assertEquals(55, y());
    }

    @Test
    public void finishingTheGameDeletesTheSave() throws Exception {
        newGame();
        // While a save exists there are two record stores; the finished game leaves one.
        assertEquals(2, RecordStore.listRecordStores().length);
        clearTheLastLevel();
        Emu.key(FIRE);
        assertTrue(waitMode(4));
        assertEquals(1, RecordStore.listRecordStores().length);
    }

    @Test
    public void theSidePanelShowsTheRecordOrItsAbsence() {
        // Before play the panel has light text between heights 80 and 120 and none between 25 and
        // 60.
        assertTrue(whiteIn(80, 120) && !whiteIn(25, 60));
        newGame();
        Emu.sleep(500);
        assertTrue(whiteIn(25, 60));
    }

    /** Whether the side panel has light text between the two heights. */
    boolean whiteIn(int top, int bottom) {
        javax.microedition.lcdui.Image frame = frame();
        for (int y = top; y < bottom; y++) {
            for (int x = 177; x < 240; x++) {
                // A blue channel above 0x80 counts as light text in columns 177 to 239.
                if ((pixel(frame, x, y) & 0xFF) > 0x80) {
                    return true;
                }
            }
        }
        return false;
    }
}
