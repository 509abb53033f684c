/*
 * Plays one numbered sound at a time: play, signal and a nonzero setState all go to playSound,
 * which closes any current Player, then opens /soundN.wav from the MIDlet's resources and starts
 * it. The owner, enabled flag and player are static and shared by every call, so nothing plays
 * until init has run and sound is on, and turning sound off closes the playing sound at once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's numbered sound effects, played from /soundN.wav through javax.microedition.media,
 * and silent while the sound setting is off.
 */
public class AppInitializer {

    private static GameMIDlet midlet;
    private static boolean soundEnabled;
    private static Player player;

    public static void init(GameMIDlet owner) {
        midlet = owner;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public static void playSound(int id) {
        if (!soundEnabled || midlet == null) {
            return;
        }
        stop();
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/sound" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // A sound that cannot be loaded or played leaves player null.
            player = null;
        }
    }

    public static void play(int id) {
        playSound(id);
    }

    public static void signal(int id) {
        playSound(id);
    }

    /** State 0 is silence; any other state plays its sound. */
    public static void setState(int state) {
        if (state == 0) {
            stop();
        } else {
            playSound(state);
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
