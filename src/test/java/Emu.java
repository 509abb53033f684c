import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs GameMIDlet in MicroEmulator headless, in this JVM, and plays it as a user does. */
final class Emu {

    private Emu() {
    }

    /** A new emulator, with an empty memory record store. */
    static GameMIDlet start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/game.jad", "GameMIDlet"});
        sync();
        return (GameMIDlet) midlet();
    }

    /** Ends the MIDlet and starts it again in the same emulator: the record stores stay. */
    static GameMIDlet restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        sync();
        return (GameMIDlet) midlet();
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits until the event thread has run what is queued, and what that queued in turn. */
    static void sync() {
        final Display display = Display.getDisplay(midlet());
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            int hops = 3;

            public void run() {
                if (--hops > 0) {
                    display.callSerially(this);
                } else {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread stuck");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key, holds it for the given time and lets it go. */
    static void hold(int keyCode, long millis) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                button = (J2SEButton) o;
            }
        }
        input.buttonPressed(button, '\0');
        sleep(millis);
        input.buttonReleased(button, '\0');
        sleep(100);
        sync();
    }

    static void key(int keyCode) {
        hold(keyCode, 60);
    }

    static void tap(int x, int y) {
        InputMethodImpl input = (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
        input.pointerPressed(x, y);
        input.pointerReleased(x, y);
        sync();
    }

    /** Opens the screen's command list with the left soft key and chooses the command there. */
    static void choose(GameScreen2 screen, Command command) {
        key(GameScreen2.SOFT_KEY_LEFT);
        final List list = (List) current();
        final int index = ((Vector) get(screen, "commands")).indexOf(command);
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                list.setSelectedIndex(index, true);
            }
        });
        key(-5);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits until the condition holds, at most the given time. */
    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    interface Condition {
        boolean holds();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
