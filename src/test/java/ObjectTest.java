/*
 * Checks the level's objects in the emulator: items taken and drawn in the item bar, the switch
 * track and its door, stairs between rooms, a laser, the camera terminal that powers it down, the
 * hint icon and the goals dialog. Game arrays are read by reference, so assertions see their live
 * contents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectTest extends Play {

    boolean[] held() {
        return (boolean[]) Emu.get(game, "itemsHeld");
    }

    @Test
    public void itemsAreTakenAndShownInTheItemBar() {
        newGame();
        // The item bar's slot colour at (14, 190) is absent before item 0 is taken; slot 1 is
        // drawn 20 pixels to its right.
        assertTrue(pixel(frame(), 14, 190) != 0x1EBEF0);
        place(50, 40);
        Emu.hold(RIGHT, 1200);
        assertTrue(held()[0]);
        assertTrue(held()[1]);
        assertFalse(held()[2]);
        assertEquals(0x1EBEF0, pixel(frame(), 14, 190));
        assertEquals(0x1EBEF0, pixel(frame(), 34, 190));
    }

    @Test
    public void theSwitchTrackIsDrivenAndToggledAtItsEndsAndItsDoorOpens() {
        newGame();
        enter(2);
        byte[] triggers = (byte[]) Emu.get(game, "triggerData");
        byte[] objects = (byte[]) Emu.get(game, "commandBuffer");
        byte[] walls = (byte[]) Emu.get(game, "blocked");
        place(21, 99);
        Emu.key(FIRE);
        assertTrue(waitMode(5));
        Emu.key(FIRE);
        Emu.hold(RIGHT, 3500);
        // Driving right stops at 12 * 11 - 1 = 131, one pixel short of column 12.
        assertEquals(12 * 11 - 1, x());
        assertEquals(0x01, triggers[23]);
        Emu.key(FIRE);
        assertTrue(soon(() -> triggers[23] == 0x11));
        assertEquals(0x11, triggers[31]);
        // The door's wall cells, row 11 columns 7 and 8, are cleared once the track is toggled.
        assertEquals(0, walls[11 * 16 + 7]);
        assertEquals(0, walls[11 * 16 + 8]);
        assertTrue(soon(() -> objects[9] == 43));
        Emu.hold(LEFT, 300);
        Emu.key(FIRE);
        assertTrue(waitMode(1));
    }

    @Test
    public void stairsCarryThePlayerToTheOtherRoomAndBack() {
        newGame();
        enter(2);
        place(22, 30);
        Emu.hold(DOWN, 500);
        assertTrue(waitRoom(1));
        assertEquals(21, x());
        assertEquals(165, y());
        Emu.hold(UP, 500);
        assertTrue(waitRoom(2));
        // Going back up lands at (26, 38), not where the way down began.
        assertEquals(26, x());
        assertEquals(38, y());
    }

    @Test
    public void touchingALaserCatchesThePlayer() {
        newGame();
        enter(2);
        place(121, 60);
        Emu.hold(DOWN, 1000);
        assertTrue(waitMode(4));
        assertEquals(1, Emu.num(game, "detectedCount"));
    }

    @Test
    public void theCameraTerminalOpensAViewWhosePowerTheLaserFollows() {
        newGame();
        enter(2);
        place(151, 36);
        Emu.key(FIRE);
        assertTrue(waitMode(6));
        int pan = Emu.num(game, "panX");
        assertTrue(soon(() -> Emu.num(game, "panX") != pan));
        Emu.key(FIRE);
        assertTrue(soon(() -> !((boolean[]) Emu.get(game, "cameraPower"))[2]));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(waitMode(1));
        assertEquals(2, room());
        // Leaving the terminal puts the player back where it was used.
        assertEquals(151, x());
        assertEquals(36, y());
        place(121, 60);
        Emu.hold(DOWN, 1000);
        assertEquals(1, mode());
        // With camera 2 unpowered, the same walk past the laser no longer catches the player.
        assertTrue(y() > 90);
    }

    @Test
    public void nearASwitchTrackTheHintIconBlinksAndTheActionOpensItsDialog() {
        newGame();
        enter(2);
        place(35, 99);
        assertTrue(soon(() -> Emu.num(game, "blinkTimer") > 0));
        assertEquals(72, Emu.num(game, "iconId"));
        Emu.key(FIRE);
        assertTrue(waitMode(4));
        // The blinking hint at a switch track uses icon 72, and the action key opens dialog row 2.
        assertEquals(2, Emu.num(game, "dialogRow"));
    }

    @Test
    public void theGoalsDialogEndsTheLevel() {
        newGame();
        enter(2);
        place(73, 152);
        assertTrue(waitMode(4));
        assertEquals(24, Emu.num(game, "dialogRow"));
        // At most ten presses page through the goals dialog; mode 13 ends the level.
        for (int page = 0; page < 10 && mode() == 4; page++) {
            Emu.key(FIRE);
        }
        assertTrue(waitMode(13));
    }
}
