import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        exit();
        freshStatics();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/game.jad", "GameMIDlet"});
        sync();
        return (GameMIDlet) midlet();
    }

    /** Ends the MIDlet and starts it again in the same emulator: the record stores stay. */
    static GameMIDlet restart() {
        exit();
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        sync();
        return (GameMIDlet) midlet();
    }

    /** Ends a running GameMIDlet through its own exit, and waits for its thread to end. */
    private static void exit() {
        if (midlet() instanceof GameMIDlet) {
            Thread thread = (Thread) get(midlet(), "gameThread");
            ((GameMIDlet) midlet()).requestExit();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What a new process of the app starts with. */
    private static void freshStatics() {
        GameScreen2.playCommand = null;
        GameScreen2.settings = new byte[] {1, 1, 1};
        GameScreen2.menuRequested = false;
        GameScreen2.pausePending = false;
        GameScreen2.continueEnabled = false;
        GameScreen.currentLevel = 0;
        AppSettings.billingState = 1;
        AppSettings.selectedIndex = -1;
        AppSettings.purchaseResult = -1;
        AppSettings.purchaseRequest = 0;
        BillingService.paid = false;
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
        touch(x, y, 60);
    }

    /** Presses the screen at a point, holds it for the given time and lets it go. */
    static void touch(int x, int y, long millis) {
        InputMethodImpl input = (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
        input.pointerPressed(x, y);
        sleep(millis);
        input.pointerReleased(x, y);
        sleep(100);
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

    /** A field of the owner's, or a static field when the owner is a class. */
    static Object get(Object owner, String name) {
        try {
            if (owner instanceof Class) {
                return field((Class) owner, name).get(null);
            }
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

    /** Calls a method of the game's own, holding its lock as its update does. */
    static Object call(Object owner, String name, Object... args) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    synchronized (owner) {
                        try {
                            return m.invoke(owner, args);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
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
