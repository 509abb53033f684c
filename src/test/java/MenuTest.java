/*
 * Checks the menu and command lists in the emulator: play and continue, pausing when the game is
 * hidden, help, the stored sound and save settings, exit, and touch input standing in for keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends Play {

    @Test
    public void theAppStartsOnTheMenuScreen() {
        assertSame(menu, Emu.current());
    }

    @Test
    public void playStartsANewGameFromTheFirstLevel() {
        Emu.choose(menu, GameScreen2.playCommand);
        assertSame(game, Emu.current());
        assertTrue(waitMode(9));
        assertTrue(waitMode(1));
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, room());
    }

    @Test
    public void resumeReturnsToTheGameAsItWas() {
        newGame();
        Emu.hold(RIGHT, 300);
        int x = x();
        Emu.key(GameScreen2.SOFT_KEY_LEFT);
        // The left soft key shows the game's command list and pauses the game; continue then
        // resumes it in mode 1 with the player where it was.
        assertSame(Emu.get(game, "menuList"), Emu.current());
        assertTrue(game.isPaused());
        Emu.choose(game, GameScreen2.continueCommand);
        assertSame(game, Emu.current());
        assertFalse(game.isPaused());
        assertEquals(1, mode());
        assertEquals(x, x());
    }

    @Test
    public void hidingTheGameOpensItsCommandList() {
        newGame();
        // Showing another screen over the game hides it, which brings up its command list with the
        // game paused.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        Emu.sync();
        Emu.sleep(200);
        assertSame(Emu.get(game, "menuList"), Emu.current());
        assertTrue(game.isPaused());
    }

    @Test
    public void helpOpensAndReturns() {
        Emu.choose(menu, GameScreen2.helpCommand);
        assertTrue(Emu.current() instanceof Form);
        Emu.key(GameScreen2.SOFT_KEY_RIGHT);
        // The help form's only command is returnCommand, which MenuScreen answers by showing the
        // screen help was opened from.
        Emu.key(GameScreen2.SOFT_KEY_LEFT);
        assertSame(menu, Emu.current());
    }

    @Test
    public void theSoundSettingIsStoredAndKeptAfterARestart() throws Exception {
        Emu.choose(menu, GameScreen2.soundOffCommand);
        assertEquals(0, GameScreen2.settings[1]);
        assertTrue(((Vector) Emu.get(menu, "commands")).contains(GameScreen2.soundOnCommand));
        assertFalse(((Boolean) Emu.get(AppInitializer.class, "soundEnabled")).booleanValue());
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        // Record 1 of the AppData store holds the settings bytes, and its byte 1 matches
        // settings[1].
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();

        // restart keeps the record stores but resets settings to {1, 1, 1}, so the 0 here comes
        // from the store.
        use(Emu.restart());
        assertEquals(0, GameScreen2.settings[1]);
        assertTrue(((Vector) Emu.get(menu, "commands")).contains(GameScreen2.soundOnCommand));
        assertFalse(((Boolean) Emu.get(AppInitializer.class, "soundEnabled")).booleanValue());
    }

    @Test
    public void saveStoresTheSettingsAndReturnsToTheGame() throws Exception {
        newGame();
        GameScreen2.settings[2] = 0;
        Emu.choose(game, GameScreen2.saveCommand);
        assertSame(game, Emu.current());
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        // Save writes the changed third byte to the store and returns to the game.
        assertEquals(0, store.getRecord(1)[2]);
        store.closeRecordStore();
    }

    @Test
    public void exitEndsTheMidlet() {
        Emu.choose(menu, GameScreen2.exitCommand);
        assertTrue(Emu.waitFor(() -> !(Emu.midlet() instanceof GameMIDlet), 5000));
    }

    @Test
    public void aTouchOnTheKeypadActsAsItsKeyAndElsewhereAsTheActionKey() {
        Emu.choose(menu, GameScreen2.playCommand);
        assertTrue(waitMode(9));
        // A touch away from the keypad skips the intro as the action key does.
        Emu.tap(20, 20);
        assertTrue(waitMode(1));
        int x = x();
        // At (163, 250) on the 240 by 320 screen the touch, held 400 ms, acts as a keypad key that
        // moves the player right.
        Emu.touch(163, 250, 400);
        assertTrue(x() > x);
    }
}
