import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;

/** GameMIDlet started in MicroEmulator for each test, with what a player does in it. */
abstract class Play {

    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = -5;

    GameMIDlet midlet;
    MenuScreen menu;
    GameScreen game;

    @Before
    public void startApp() {
        use(Emu.start());
    }

    void use(GameMIDlet started) {
        midlet = started;
        menu = (MenuScreen) Emu.get(midlet, "menuScreen");
        game = (GameScreen) Emu.get(midlet, "gameScreen");
    }

    /** Play from the menu; the action key skips the level's intro. */
    void newGame() {
        Emu.choose(menu, GameScreen2.playCommand);
        assertTrue(waitMode(9));
        Emu.key(FIRE);
        assertTrue(waitMode(1));
    }

    /** Enters a room of the level as a room change does, at its start cell, with no companion. */
    void enter(int room) {
        synchronized (game) {
            Emu.set(game, "companionInRoom", false);
            Emu.set(game, "companionFollowing", false);
            Emu.set(game, "savedEntryKind", -1);
            Emu.set(game, "entryKind", 0);
            Emu.call(game, "changeState", room, 1);
        }
        assertTrue(waitMode(1));
    }

    /** Goes on to a level (0 is the first) as a cleared level does. */
    void goToLevel(int level) {
        synchronized (game) {
            Emu.call(game, "prepareLevel", level);
            Emu.call(game, "startIntro");
        }
        assertTrue(waitMode(1));
    }

    /** Goes on to the last level and walks off its exit. */
    void clearTheLastLevel() {
        goToLevel(5);
        Emu.hold(RIGHT, 3500);
        assertTrue(waitMode(13));
    }

    /** Puts the player's footprint at a pixel position of the room. */
    void place(int x, int y) {
        synchronized (game) {
            Emu.set(game, "playerX", x << 4);
            Emu.set(game, "playerY", y << 4);
        }
    }

    int x() {
        return Emu.num(game, "playerX") >> 4;
    }

    int y() {
        return Emu.num(game, "playerY") >> 4;
    }

    int mode() {
        return Emu.num(game, "mode");
    }

    int room() {
        return Emu.num(game, "stageIndex");
    }

    boolean waitMode(int mode) {
        return Emu.waitFor(() -> mode() == mode, 10000);
    }

    boolean waitRoom(int room) {
        return Emu.waitFor(() -> room() == room && mode() == 1, 10000);
    }

    /** Whether the condition holds within a few game steps. */
    static boolean soon(Emu.Condition condition) {
        return Emu.waitFor(condition, 3000);
    }

    /** The next frame of the game screen, drawn into an image. */
    Image frame() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        synchronized (game) {
            Emu.set(game, "frameUpdated", true);
            game.drawContent(g);
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
