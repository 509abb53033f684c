import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public static final String emptyTextA = "";
    public static final String emptyTextB = "";

    protected boolean ready = false;
    String statusText = emptyTextB;
    private int currentScreen = -1;
    private boolean firstStart = true;
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    private Display display;
    private Thread gameThread;
    private boolean forwardTransition;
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

    public static String getSecondaryString(int index) {
        return stringTable[20 * 1 + index];
    }

    public static int getSecondaryCount() {
        return stringTable.length - (20 * 1);
    }

    public GameMIDlet() {

        try {
            AppSettings.levelCount = getAppProperty("num");

            AppSettings.appName = getAppProperty("");
            display = Display.getDisplay(this);
            menuScreen = new MenuScreen();
            ((MenuScreen) menuScreen).setMidlet(this);
            ((MenuScreen) menuScreen).setStatus(statusText);
            ((MenuScreen) menuScreen).initialize(null);
            ((MenuScreen) menuScreen).setCommandListener((MenuScreen) menuScreen);

            gameScreen = new GameScreen();
            ((GameScreen) gameScreen).setMidlet(this);
            ((GameScreen) gameScreen).initialize(null);
            ((GameScreen) gameScreen).setCommandListener((MenuScreen) menuScreen);

            AppInitializer.init(this);
            ((MenuScreen) menuScreen).setGameScreen((GameScreen) gameScreen);
            ((GameScreen) gameScreen).loadGameData();


            GameScreen.setSound(gameScreen.isLoaded());

        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    private void showGameScreen() {
        GameScreen.setSound(true);
        menuScreen.stop();
        currentScreen = 1;
        if (forwardTransition == true) {
            if (gameScreen.isEnabled() == true || firstStart == true) {
            } else {
                gameScreen.stop();
            }
            gameScreen.repaint();
            ((GameScreen) gameScreen).newGame();
            display.setCurrent(gameScreen);
        } else {
            if (gameScreen.isEnabled() == true) {
                ((GameScreen) gameScreen).newGame();
            } else {
                ((GameScreen) gameScreen).start();
            }
            display.setCurrent(gameScreen);
        }
        firstStart = false;
    }

    private void showMenuScreen() {
        if (currentScreen == 0) {
            return;
        }
        currentScreen = 0;
        int i = 0;
        if (gameScreen.isEnabled() == true && gameScreen.isLoaded() == false) {
            gameScreen.stop();
            GameScreen.setSound(gameScreen.isLoaded());
        } else if (((GameScreen) gameScreen).isPaused() == false) {
            gameScreen.resume();
            GameScreen.setSound(gameScreen.isLoaded());
        } else {
            GameScreen.setSound(gameScreen.isLoaded());
        }
        ((MenuScreen) menuScreen).start();
        ((MenuScreen) menuScreen).ready();
        display.setCurrent(menuScreen);
    }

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

    public void requestTransition(boolean isForward) {
        forwardTransition = isForward;
        pendingTransition = 1;
    }

    public void run() {
        boolean screenReady = gameScreen.isLoaded();
        for (; stopRequested != true && pauseRequested != true;) {
            boolean transition2 = false;

            if (currentScreen == 0) {
                ((MenuScreen) menuScreen).tick();
                transition2 = menuScreen.isEnabled();
                if (transition2 == true && pendingTransition == -1) {
                    pendingTransition = 1;
                }
            } else if (currentScreen == 1) {
                ((GameScreen) gameScreen).tick();
                transition2 = gameScreen.isEnabled();
                if (transition2 == true && pendingTransition == -1) {
                    pendingTransition = 0;
                }
            }

            if (transition2 == false && pendingTransition == -1) {
                if (screenReady != gameScreen.isLoaded()) {
                    screenReady = gameScreen.isLoaded();
                    GameScreen.setSound(screenReady);
                }
            } else {
                processTransition();
            }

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
            ((GameScreen) gameScreen).onStart();
            ((MenuScreen) menuScreen).onStart();
            if (destroyPending != true) {
                notifyDestroyed();
            }
        }
        if (pauseRequested == true) {
            if (currentScreen == 0) {
                ((MenuScreen) menuScreen).resume();
            } else {
                gameScreen.resume();
            }

        }
    }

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
