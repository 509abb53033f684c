/*
 * Builds a menu screen and a game screen, then runs one background thread that ticks whichever
 * screen is current and switches between them. A switch goes through pendingTransition, which
 * requestTransition sets, or the loop sets after a tick when the current screen reports itself
 * enabled; processTransition then consumes it. startApp must run first to show the menu and start
 * the thread. requestExit or destroyApp sets exitRequested, and the loop then stops the current
 * screen, calls onExit on both screens and ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public static final String emptyTextA = "";
    public static final String emptyTextB = "";

    protected boolean ready = false;
    String statusText = emptyTextB;
    /**
     * Holds -1 until startApp runs, 0 while the menu is shown and 1 while the game is shown.
     */
    private int currentScreen = -1;
    private boolean firstStart = true;
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    private Display display;
    private Thread gameThread;
    private boolean newGameRequested;
    /**
     * Holds -1 when no switch is pending, 0 for the menu and 1 for the game. Other threads write
     * it through requestTransition, and the loop thread reads and clears it.
     */
    private volatile int pendingTransition = -1;
    private boolean stopRequested;
    private volatile boolean exitRequested;
    private volatile boolean destroyPending;
    public static boolean loggingEnabled;
    private boolean pauseRequested;

    // The first 20 entries are general texts; the rest form the secondary list.
    private static String[] stringTable = new String[]{
        "", "", "",
        "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "",
        ""
    };

    /**
     * Secondary entries begin after the first 20 general entries, so index 0 reads
     * stringTable[20]. Valid indices run from 0 to getSecondaryCount() - 1.
     */
    public static String getSecondaryString(int index) {
        return stringTable[20 * 1 + index];
    }

    public static int getSecondaryCount() {
        return stringTable.length - (20 * 1);
    }

    /**
     * The game screen also uses menuScreen as its command listener. loadGameData runs before the
     * continue flag is set, so the flag reflects whether saved data loaded. Any exception prints
     * its stack trace and ends the MIDlet at once.
     */
    public GameMIDlet() {

        try {
            AppSettings.levelCount = getAppProperty("num");

            AppSettings.appName = getAppProperty("");
            display = Display.getDisplay(this);
            menuScreen = new MenuScreen();
            menuScreen.setMidlet(this);
            menuScreen.setStatus(statusText);
            menuScreen.initialize(null);
            menuScreen.setCommandListener(menuScreen);

            gameScreen = new GameScreen();
            gameScreen.setMidlet(this);
            gameScreen.initialize(null);
            gameScreen.setCommandListener(menuScreen);

            AppInitializer.init(this);
            menuScreen.setGameScreen(gameScreen);
            gameScreen.loadGameData();


            GameScreen.setContinueEnabled(gameScreen.isLoaded());

        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    /**
     * For a new game, a screen that is not enabled is stopped before newGame, except on the first
     * start. For a resume, an enabled screen gets newGame and any other screen gets start.
     * Clearing firstStart afterwards makes later new games stop the old session first.
     */
    private void showGameScreen() {
        GameScreen.setContinueEnabled(true);
        menuScreen.stop();
        currentScreen = 1;
        if (newGameRequested == true) {
            if (gameScreen.isEnabled() == true || firstStart == true) {
            } else {
                gameScreen.stop();
            }
            gameScreen.repaint();
            gameScreen.newGame();
            display.setCurrent(gameScreen);
        } else {
            if (gameScreen.isEnabled() == true) {
                gameScreen.newGame();
            } else {
                gameScreen.start();
            }
            display.setCurrent(gameScreen);
        }
        firstStart = false;
    }

    /**
     * Returns early when the menu is already current, so a repeated request does not pause the
     * game twice. A game that is enabled but not loaded is stopped; an unpaused one is paused.
     * Every branch refreshes the continue flag.
     */
    private void showMenuScreen() {
        if (currentScreen == 0) {
            return;
        }
        currentScreen = 0;
        if (gameScreen.isEnabled() == true && gameScreen.isLoaded() == false) {
            gameScreen.stop();
            GameScreen.setContinueEnabled(gameScreen.isLoaded());
        } else if (gameScreen.isPaused() == false) {
            gameScreen.pause();
            GameScreen.setContinueEnabled(gameScreen.isLoaded());
        } else {
            GameScreen.setContinueEnabled(gameScreen.isLoaded());
        }
        menuScreen.start();
        menuScreen.ready();
        display.setCurrent(menuScreen);
    }

    /**
     * Resets the pending value to -1 before dispatching, so each request is acted on once. Values
     * other than 0 and 1 are dropped.
     */
    private void processTransition() {
        int transition = pendingTransition;
        pendingTransition = -1;
        switch (transition) {
            case 0:
                showMenuScreen();
                break;
            case 1:
                showGameScreen();
                break;
        }
    }

    /**
     * Setting destroyPending stops run from calling notifyDestroyed itself. join blocks until the
     * loop thread has finished its shutdown. Exceptions from join are ignored.
     */
    public void destroyApp(boolean b) {
        destroyPending = true;
        exitRequested = true;
        try {
            if (gameThread != null) {
                gameThread.join();
            }
        } catch (Exception ex) {
        }
    }

    public String getString(int index) {
        return stringTable[index];
    }

    public void pauseApp() {
    }

    public void requestExit() {
        exitRequested = true;
    }

    /**
     * The flag is written before the volatile transition, so the loop sees it when it acts on the
     * transition.
     */
    public void requestTransition(boolean isNewGame) {
        newGameRequested = isNewGame;
        pendingTransition = 1;
    }

    public void run() {
        // Caches the load state, so the continue flag is pushed only when that state changes, for
        // example once when it goes from false to true.
        boolean gameLoaded = gameScreen.isLoaded();
        for (; stopRequested != true && pauseRequested != true;) {
            boolean screenDone = false;

            if (currentScreen == 0) {
                menuScreen.tick();
                screenDone = menuScreen.isEnabled();
                if (screenDone == true && pendingTransition == -1) {
                    pendingTransition = 1;
                }
            } else if (currentScreen == 1) {
                gameScreen.tick();
                screenDone = gameScreen.isEnabled();
                if (screenDone == true && pendingTransition == -1) {
                    pendingTransition = 0;
                }
            }

            if (screenDone == false && pendingTransition == -1) {
                if (gameLoaded != gameScreen.isLoaded()) {
                    gameLoaded = gameScreen.isLoaded();
                    GameScreen.setContinueEnabled(gameLoaded);
                }
            } else {
                processTransition();
            }

            // Exit is checked after every tick, and only the current screen is stopped.
            if (exitRequested == true) {
                if (currentScreen == 0) {
                    menuScreen.stop();
                } else {
                    gameScreen.stop();
                }
                stopRequested = true;
            }
        }

        if (stopRequested == true) {
            gameScreen.onExit();
            menuScreen.onExit();
            // Skipped when destroyApp started the exit, because the platform is already destroying
            // the MIDlet.
            if (destroyPending != true) {
                notifyDestroyed();
            }
        }
        if (pauseRequested == true) {
            if (currentScreen == 0) {
                menuScreen.pause();
            } else {
                gameScreen.pause();
            }

        }
    }

    /**
     * The flags reset on every call. The thread is created only once because of the null check,
     * even though firstStart stays true until the game screen is first shown.
     */
    public void startApp() {
        try {
            destroyPending = false;
            pauseRequested = false;
            stopRequested = false;
            if (firstStart == true) {
                menuScreen.start();
                display.setCurrent(menuScreen);
                pendingTransition = -1;
                currentScreen = 0;
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }
}
