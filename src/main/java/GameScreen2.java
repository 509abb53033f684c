import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends Canvas implements CommandListener {

	/** The name of the record store that contains game settings. */
	private static final String RECORD_STORE_NAME = "AppData";

	public static final int SOFT_KEY_LEFT = -6;
	public static final int SOFT_KEY_RIGHT = -7;

	protected boolean softKeysLocked;

	private Command backCommand;

	private Vector commands;

	private CommandListener commandListener;
	private int elapsedTime;
	private int[] frameTimes;

	/** The MIDlet that uses this GameScreen. */
	protected GameMIDlet midlet;

	private long lastUpdateTime;

	protected List menuList;
	private Command listCommand;

	private boolean paused = true;

	private int resetValue;
	private int maxDelta;
	private int frameCount;

	// ---Options
	/** The index of the sound setting. */
	protected static final int SETTINGS_SOUND = 1;
	/** The "on" value of the on/off settings. */
	protected static final byte SETTINGS_ON = 1;

	static Command playCommand, exitCommand, okCommand, helpCommand,
	// sound setting commands
			soundOffCommand, soundOnCommand,
			optionsCommand, returnCommand,
			newGameCommand, saveCommand, continueCommand, pauseCommand;

	/** The on/off settings. */
	static byte[] settings = { SETTINGS_ON, SETTINGS_ON, SETTINGS_ON };

	/** The sound setting the menu's sound toggle was last chosen for. */
	byte lastSetting;

	private int sampleIndex;
	boolean started;
	private int smoothedDelta;

	public GameScreen2() {
		started = false;
		frameCount = 0;

		setFullScreenMode(true);

		// The window is 5 samples, the starting delta is 20 ms and the cap is 500 ms.
		frameTimes = new int[5];
		smoothedDelta = 20;
		maxDelta = 500;
		resetValue = 20;
	}

	/**
	 * Keeps commands sorted by ascending priority value. Equal priorities go after the existing
	 * ones because the test is strictly greater, and a command already present is ignored.
	 * commands is created in initialize, so that must run first.
	 */
	public void addCommand(Command command) {
		if (!commands.contains(command)) {
			int insertLocation = -1;
			for (int i = 0; i < commands.size(); ++i) {
				Command thisCommand = (Command) commands.elementAt(i);
				if (thisCommand.getPriority() > command.getPriority()) {
					insertLocation = i;
					break;
				}
			}
			// If we didn't find another entry that appears after this one,
			// just stick it at the end.
			if (insertLocation == -1) {
				commands.addElement(command);
			} else {
				commands.insertElementAt(command, insertLocation);
			}
		}
	}

	/**
	 * Called when the back command is selected on the menu list.
	 */
	public void onBack() {
		// Do nothing here
	}

	public void commandAction(Command command, Displayable displayable) {
		// Setting both flags makes the next tick pause and then show the menu.
		if (pauseCommand == command) {
			pausePending = true;
			menuRequested = true;
		}
		if ((displayable == menuList && command == List.SELECT_COMMAND)
				|| command == backCommand || command == listCommand) {
			if (command == backCommand) {
				onBack();
				Display.getDisplay(midlet).setCurrent(this);

				// Clear the menu list
				while (menuList.size() > 0)
					menuList.delete(0);
				return;
			}
			// The selected index maps straight into commands, which only works while menuList
			// holds exactly one entry per command in the same order, as showMenu builds it.
			commandListener.commandAction((Command) commands.elementAt(menuList
					.getSelectedIndex()), this);
		}
	}

	public void onExit() {

	}

	/**
	 * Draws the content of the Canvas.
	 * 
	 * @param g
	 *            the Graphics to use during drawing.
	 */
	public void drawContent(Graphics g) {
		// do nothing here
	}

	public void stop() {
		started = false;
		paused = true;
	}

	public void tick() {
		try {
			if (!isPaused()) {
				long time = System.currentTimeMillis();
				int delta = (int) (time - lastUpdateTime);
				recordFrameTime(delta);
				lastUpdateTime = time;
				// Subclasses receive the smoothed delta, not the raw one measured above.
				update(smoothedDelta, elapsedTime);
				// Repaints only while this canvas is on screen; otherwise it sleeps instead of
				// looping at full speed.
				if (Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				} else {
					Thread.sleep(50);
				}
			} else {
				Thread.sleep(50);
			}

			++frameCount;
			// Every 251st tick sleeps 50 ms instead of 1 ms, giving other threads a longer share
			// of the CPU.
			if (frameCount > 250) {
				Thread.sleep(50);
				frameCount = 0;
			} else {
				Thread.sleep(1);
			}

			// These flags are set from event callbacks and acted on here, on the ticking thread.
			// They are static, so every instance sees them.
			if (pausePending) {
				if (!isPaused()) {
					pause();
				}
				pausePending = false;
			}

			// Need to be able to display the menu off the timer
			if (menuRequested) {
				if (!isPaused()) {
					pause();
				}
				showMenu();

				menuRequested = false;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Maps a touch position to the key code of the on-screen keypad button
	 * under it, or -100 if there is none.
	 */
	protected int getButtonAt(int xPixel, int yPixel) {
		// -100 means no button. The first matching rectangle wins.
		int number = -100;
		int y = 205;
		if (isInside(xPixel, yPixel, 65, 11 + y, 32, 21)) {
			number = KEY_NUM1;
		} else if (isInside(xPixel, yPixel, 99, 11 + y, 42, 16)) {
			number = KEY_NUM2;
		} else if (isInside(xPixel, yPixel, 143, 11 + y, 32, 22)) {
			number = KEY_NUM3;
		} else if (isInside(xPixel, yPixel, 65, 34 + y, 23, 23)) {
			number = KEY_NUM4;
		} else if (isInside(xPixel, yPixel, 92, 31 + y, 57, 29)) {
			number = KEY_NUM5;
		} else if (isInside(xPixel, yPixel, 152, 34 + y, 23, 23)) {
			number = KEY_NUM6;
		} else if (isInside(xPixel, yPixel, 65, 59 + y, 32, 21)) {
			number = KEY_NUM7;
		} else if (isInside(xPixel, yPixel, 99, 64 + y, 42, 16)) {
			number = KEY_NUM8;
		} else if (isInside(xPixel, yPixel, 143, 58 + y, 32, 31)) {
			number = KEY_NUM9;
		} else if (isInside(xPixel, yPixel, 20, 10 + y, 31, 24)) {
			number = GameScreen2.SOFT_KEY_LEFT;
		} else if (isInside(xPixel, yPixel, 190, 10 + y, 30, 22)) {
			number = GameScreen2.SOFT_KEY_RIGHT;
		}
		return number;
	}

	/**
	 * When we're no longer visible while running, the menu is requested.
	 */
	public void hideNotify() {
		if (started && !isPaused()) {
			// Sets a flag for tick to act on rather than changing screens from inside this
			// callback.
			menuRequested = true;
		}
	}

	protected boolean isInside(int x, int y, int x1, int y1, int width,
			int height) {
		// Edges are excluded: with x1 = 65 and width = 32, only x from 66 to 96 matches.
		if (x > x1 && x < (x1 + width) && y > y1 && y < (y1 + height)) {
			return true;
		}

		return false;
	}

	/**
	 * @return True if paused, false if not.
	 */
	public boolean isPaused() {
		return paused;
	}

	protected void keyPressed(int keyCode) {
		onKeyDown(keyCode, this.getGameAction(keyCode));
	}

	/**
	 * Called when a key is pressed meant to be overriden by derived.
	 */
	public void onKeyDown(int keyCode, int gameAction) {
	}

	protected void keyReleased(int keyCode) {
		onKeyUp(keyCode, this.getGameAction(keyCode));
	}

	public void onKeyUp(int keyCode, int gameAction) {
	}

	protected void keyRepeated(int keyCode) {
		onKeyRepeat(keyCode, this.getGameAction(keyCode));
	}

	public void onKeyRepeat(int keyCode, int gameAction) {
	}

	/**
	 * @return True when this screen is done and the MIDlet should switch to the other one.
	 */
	public boolean isEnabled() {
		return true;
	}

	public void showMenu() {
		Display d = Display.getDisplay(midlet);

		// Returns early so an already visible menu is not rebuilt.
		if (d.getCurrent() == menuList) {
			return;
		}

		updateMenu();

		// Clearing the list first keeps it an exact mirror of commands.
		if (menuList.size() > 0)
			while (menuList.size() > 0)
				menuList.delete(0);

		for (int i = 0; i < commands.size(); ++i) {
			Command command = (Command) commands.elementAt(i);
			menuList.append(command.getLabel(), null);
		}

		d.setCurrent(menuList);
	}

	public void paint(Graphics g) {
		if (started) {
			drawContent(g);
		} else {
			g.setColor(0x000000);
		}
	}

	public void pause() {
		if (!paused) {
			paused = true;
		}
	}

	protected void pointerPressed(int xPixel, int yPixel) {
		int button = getButtonAt(xPixel, yPixel);

		if (button > -100) {
			keyPressed(button);
		} else {
			// A touch outside every button is treated as KEY_NUM5.
			keyPressed(KEY_NUM5);
		}
	}

	protected void pointerReleased(int xPixel, int yPixel) {
		int button = getButtonAt(xPixel, yPixel);

		if (button > -100) {
			keyReleased(button);
		} else {
			keyReleased(KEY_NUM5);
		}
	}

	public void removeCommand(Command command) {
		commands.removeElement(command);
	}

	public void replaceCommand(Command oldCommand, Command newCommand) {
		int index = -1;

		for (int i = 0; i < commands.size(); ++i) {
			// Compares by identity, and the new command keeps the old one's position whatever its
			// priority.
			if (commands.elementAt(i) == oldCommand) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			commands.setElementAt(newCommand, index);

			// set would fail on an index that does not exist, so the visible list is only touched
			// once it has been filled.
			if (menuList.size() > 0) {
				menuList.set(index, newCommand.getLabel(), null);
			}
		}
	}

	private void resetTiming() {
		elapsedTime = 0;
		sampleIndex = 0;
		for (int i = 0; i < frameTimes.length; ++i) {
			frameTimes[i] = 0;
		}
		for (int i = frameTimes.length - 1; i >= 0; --i) {
			for (int j = i; j >= 0; --j) {
				frameTimes[j] += resetValue;
			}
		}
		smoothedDelta = resetValue;
	}

	/**
	 * Starts the game screen: unpauses, updates the menu and resets the
	 * update time.
	 */
	public void start() {
		paused = false;
		started = true;

		updateMenu();
		lastUpdateTime = System.currentTimeMillis();
	}

	/** True to display the menu on the next tick. */
	static boolean menuRequested = false;

	/** True to pause on the next tick. */
	static boolean pausePending = false;

	static boolean continueEnabled = false;

	/**
	 * Shows or hides the continue command on the menu.
	 * 
	 * @param available
	 *            Set true when there is a game to continue.
	 */
	public static void setContinueEnabled(boolean available) {
		continueEnabled = available;
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void initialize(Object data) throws Exception {
		backCommand = new Command(midlet.getString(5), Command.BACK, 2);
		listCommand = new Command(midlet.getString(19), Command.OK, 1);

		menuList = new List("越狱", List.IMPLICIT);
		menuList.addCommand(listCommand);
		menuList.setCommandListener(this);

		commands = new Vector();

		// The commands are static, so they are built once and shared by later instances.
		if (playCommand == null) {
			try {
				// The record store that hold data for the app
				RecordStore recStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				// The settings have never before been saved, create the
				// RMS.
				if (recStore.getNumRecords() == 0) {
					recStore.addRecord(settings, 0, settings.length);
				}
				// Load the saved settings.
				else {
					// RMS record ids start at 1, so the single settings record is id 1. If the
					// store cannot be read, the default settings stay in use.
					settings = recStore.getRecord(1);
				}
				// Save and close the records.
				recStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppInitializer.setSoundEnabled(
					settings[SETTINGS_SOUND] == SETTINGS_ON);
			lastSetting = settings[SETTINGS_SOUND];

			/*
			 * Command class constants: TYPE: not specified, SCREEN, BACK,
			 * CANCEL, OK, HELP, STOP, EXIT, ITEM PRIORITY: the lower the higher
			 * priority
			 */
			returnCommand = new Command(midlet.getString(5), Command.BACK, 2);

			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			playCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			optionsCommand = new Command(midlet.getString(2), Command.SCREEN, 2);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
			soundOffCommand = new Command(midlet.getString(14)
					+ midlet.getString(12), Command.SCREEN, 3);
			soundOnCommand = new Command(midlet.getString(14)
					+ midlet.getString(13), Command.SCREEN, 3);
			saveCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			exitCommand = new Command(midlet.getString(3), Command.EXIT, 9);

			pauseCommand = new Command(midlet.getString(18), Command.SCREEN, 1);

			okCommand = new Command("确定", Command.OK, 0);
		}
		addCommand(playCommand);
		addCommand(helpCommand);
		// Add the sound toggle matching the current setting
		if (settings[SETTINGS_SOUND] == SETTINGS_ON)
			addCommand(soundOffCommand);
		else
			addCommand(soundOnCommand);

		lastSetting = settings[SETTINGS_SOUND];

		if (saveCommand != null)
			addCommand(saveCommand);
		addCommand(exitCommand);
	}

	public void showNotify() {
		if (started && isPaused()) {
			start();
		}
	}

	/**
	 * Restarts the game.
	 */
	public void newGame() {
		updateMenu();
		started = true;
		paused = false;
		resetTiming();
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Must be called when changing settings to save the changes.
	 */
	public void saveSettings() {
		try {
			// Passing false means this fails, and is only printed, if initialize never created the
			// store.
			RecordStore recStore = RecordStore.openRecordStore(
					RECORD_STORE_NAME, false);
			recStore.setRecord(1, settings, 0, settings.length);
			recStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update(int delta, int elapsedTime) {
	}

	/**
	 * Brings the menu commands in line with the current settings.
	 */
	void updateMenu() {
		// Update sound option
		if (lastSetting != settings[SETTINGS_SOUND]) {
			// lastSetting records which sound toggle is currently in commands, so the toggle is
			// swapped only when the setting differs from it.
			if (lastSetting == SETTINGS_ON) {
				replaceCommand(soundOffCommand, soundOnCommand);
			} else {
				replaceCommand(soundOnCommand, soundOffCommand);
			}
			lastSetting = settings[SETTINGS_SOUND];
		}

		// Removing first ensures the continue command is absent while no game can be continued.
		removeCommand(continueCommand);
		if (continueEnabled)
			addCommand(continueCommand);
	}

	private void recordFrameTime(int delta) {
		// lastUpdateTime does not advance while paused, so the first delta after a pause can be
		// large. Capping it at maxDelta (500 ms) limits both the average and elapsedTime.
		if (delta > maxDelta) {
			delta = maxDelta;
		}

		elapsedTime += delta;

		for (int i = 0; i < frameTimes.length; ++i) {
			frameTimes[i] += delta;
		}

		// Each slot holds the sum of every delta added since it was last cleared, so the slot at
		// sampleIndex holds the last five deltas, and dividing gives their moving average. For
		// example, deltas 20, 30, 40, 50 and 60 give 200 / 5 = 40. Integer division truncates, and
		// the first few results are low while slots still start from zero.
		smoothedDelta = frameTimes[sampleIndex] / frameTimes.length;
		frameTimes[sampleIndex] = 0;
		sampleIndex = (++sampleIndex % frameTimes.length);
	}
}
