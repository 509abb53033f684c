/*
 * Drives the game in the emulator to check guards in room 1: patrolling and turning, sight and
 * chase, capture and the room's restart, knock-out and waking, and the companion who must follow
 * the player out of room 0. Guard data is read by reflection from the live guards array, whose
 * entries hold x and y in sixteenths of a pixel and a packed state word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardTest extends Play {

    /** Room 2's guards: 0 walks along row 2, 1 turns in place at cell (13, 14). */
    int[] guard(int index) {
        return ((int[][]) Emu.get(game, "guards"))[index];
    }

    int state(int index) {
        // Bits 0 to 4 are the state and bits 5 to 7 the facing: for a word of 75, state is 75 & 31
        // = 11 and facing is (75 >> 5) & 7 = 2.
        return guard(index)[2] & 31;
    }

    int facing(int index) {
        return (guard(index)[2] >> 5) & 7;
    }

    boolean waitState(int index, int state, long millis) {
        return Emu.waitFor(() -> state(index) == state, millis);
    }

    @Test
    public void guardsWalkTheirRouteOrTurnInPlace() {
        newGame();
        enter(1);
        place(77, 88);
        int x = guard(0)[0];
        assertEquals(1, facing(1));
        Emu.sleep(1500);
        assertTrue(guard(0)[0] > x);
        // The walker keeps its row: 22 << 4 = 352 sixteenths is pixel row 22.
        assertEquals(22 << 4, guard(0)[1]);
        assertTrue(Emu.waitFor(() -> facing(1) == 2, 5000));
        assertEquals(143 << 4, guard(1)[0]);
    }

    @Test
    public void steppingIntoAGuardsSightStartsAChase() {
        newGame();
        enter(1);
        place(110, 66);
        assertTrue(waitState(0, 11, 3000));
        place(110, 88);
        assertTrue(waitState(0, 13, 5000));
    }

    @Test
    public void aCaughtPlayerSeesTheDialogAndTheRoomRestarts() {
        newGame();
        enter(1);
        place(77, 88);
        int caught = Emu.num(game, "detectedCount");
        // Thirty pixels right of guard 0 and on its row 22, so the player stands in the guard's
        // line.
        place((guard(0)[0] >> 4) + 30, 22);
        assertTrue(waitMode(4));
        assertEquals(caught + 1, Emu.num(game, "detectedCount"));
        assertEquals(1, Emu.num(game, "caughtCount"));
        Emu.key(FIRE);
        assertTrue(waitRoom(1));
        // After the capture the room starts again with the player back at its start cell, (22,
        // 88).
        assertEquals(22, x());
        assertEquals(88, y());
    }

    @Test
    public void aGuardKnockedOutStaysDownThenWakes() {
        newGame();
        enter(1);
        ((boolean[]) Emu.get(game, "itemsHeld"))[0] = true;
        place(143, 136);
        Emu.key(FIRE);
        assertTrue(soon(() -> state(1) == 12));
        place(22, 88);
        Emu.sleep(4000);
        assertEquals(12, state(1));
        assertTrue(Emu.waitFor(() -> state(1) != 12, 6000));
    }

    @Test
    public void theCompanionJoinsWhenMetAndFollowsIntoTheNextRoom() {
        newGame();
        place(66, 143);
        Emu.hold(RIGHT, 600);
        assertTrue(waitMode(4));
        assertTrue(((Boolean) Emu.get(game, "companionFollowing")).booleanValue());
        // At most ten presses page through the meeting dialog, stopping once it closes.
        for (int page = 0; page < 10 && mode() == 4; page++) {
            Emu.key(FIRE);
        }
        Emu.hold(LEFT, 1500);
        Emu.hold(UP, 1000);
        Emu.hold(LEFT, 1500);
        assertTrue(waitRoom(1));
        assertTrue(((Boolean) Emu.get(game, "companionInRoom")).booleanValue());
        assertTrue(((Boolean) Emu.get(game, "companionFollowing")).booleanValue());
        assertTrue(Emu.num(game, "companionX") >> 4 > 140);
    }

    @Test
    public void leavingByTheLeftEdgeWithoutTheCompanionIsRefused() {
        newGame();
        place(22, 88);
        Emu.hold(LEFT, 800);
        assertTrue(waitMode(4));
        assertEquals(-1, Emu.num(game, "dialogPart"));
        assertFalse(((Boolean) Emu.get(game, "companionFollowing")).booleanValue());
        Emu.key(FIRE);
        assertTrue(waitMode(1));
        assertEquals(0, room());
    }
}
