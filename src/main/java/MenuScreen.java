import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screen, and the command listener of both screens: their command lists (the left soft
 * key) hand the chosen command on to commandAction.
 */
public class MenuScreen extends GameScreen2 {

    private GameScreen gameScreen;
    private String status;
    /** True once play or continue is chosen: the MIDlet goes to the game. */
    private boolean selected;
    private Form helpForm;
    private Displayable helpReturn;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setGameScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    public boolean isEnabled() {
        return selected;
    }

    /** Called when the menu is shown again. */
    public void ready() {
        selected = false;
    }

    public void onKeyDown(int keyCode, int gameAction) {
        if (keyCode == SOFT_KEY_LEFT) {
            menuRequested = true;
        }
    }

    public void drawContent(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(status, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == menuList) {
            super.commandAction(command, displayable);
            return;
        }
        Display display = Display.getDisplay(midlet);
        if (command == playCommand || (command == continueCommand && displayable == this)) {
            // Play starts a new game; continue goes back to the one in progress.
            selected = true;
            midlet.requestTransition(command == playCommand);
        } else if (command == helpCommand) {
            if (helpForm == null) {
                helpForm = new Form(helpCommand.getLabel());
                helpForm.addCommand(returnCommand);
                helpForm.setCommandListener(this);
            }
            helpReturn = displayable;
            display.setCurrent(helpForm);
        } else if (command == returnCommand) {
            display.setCurrent(helpReturn);
        } else if (command == exitCommand) {
            midlet.requestExit();
        } else {
            if (command == soundOffCommand || command == soundOnCommand) {
                settings[SETTINGS_SOUND] = command == soundOnCommand ? SETTINGS_ON : 0;
            }
            // Sound and save store the settings; these and continue return to the screen.
            saveSettings();
            AppInitializer.setSoundEnabled(settings[SETTINGS_SOUND] == SETTINGS_ON);
            display.setCurrent(displayable);
        }
    }
}
