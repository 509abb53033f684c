/*
 * Checks the pay screen, mode 14, opened with the right soft key. BillingService.paid, reset to
 * false before each test, decides whether the purchase succeeds: an unpaid attempt leaves the
 * level and screen as they were, and a paid one clears the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayTest extends Play {

    @Test
    public void payingLeavesTheLevelUnclearedAndTheScreenOpen() {
        newGame();
        Emu.key(GameScreen2.SOFT_KEY_RIGHT);
        assertTrue(waitMode(14));
        Emu.key(FIRE);
        Emu.sleep(300);
        assertEquals(14, mode());
        assertEquals(1, AppSettings.billingState);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void backReturnsToPlay() {
        newGame();
        Emu.key(GameScreen2.SOFT_KEY_RIGHT);
        assertTrue(waitMode(14));
        // Right moves to the back choice.
        Emu.key(RIGHT);
        Emu.key(FIRE);
        assertTrue(waitMode(1));
    }

    @Test
    public void aPaidPurchaseClearsTheLevel() {
        BillingService.paid = true;
        newGame();
        Emu.key(GameScreen2.SOFT_KEY_RIGHT);
        assertTrue(waitMode(14));
        Emu.key(FIRE);
        assertTrue(soon(() -> AppSettings.billingState == 0));
        Emu.key(FIRE);
        assertTrue(waitMode(13));
    }
}
