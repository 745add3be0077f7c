import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GTSMIDlet in MicroEmulator with no window, presses the phone's keys and reads the game's
 * static fields. Each start ends the game before it, so every test begins on a new MIDlet; the
 * emulator's record store stays across starts unless the start clears it.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the game with an empty record store. */
    static void start() throws Exception {
        start(true);
    }

    static void start(boolean clearStore) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"GTSMIDlet"});
        } else {
            stop();
            if (clearStore) {
                try {
                    MIDletBridge.getRecordStoreManager().deleteRecordStore("GTS1");
                } catch (Exception notThere) {
                }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Ends the game's loop as its Exit does, and waits for the MIDlet to be gone. */
    static void stop() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet.getClass().getName().equals("GTSMIDlet")) {
            set("running", Boolean.FALSE);
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, "the MIDlet to end");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key once the game takes keys again. */
    static void press(int key) throws Exception {
        waitUntil(() -> num("delay") == 0, "the game to take keys");
        display().keyPressed(key);
        Thread.sleep(200);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** From the start to the main menu, with the sound on. */
    static void toMainMenu() throws Exception {
        waitFor("screen", 2);
        press(SELECT);
        waitFor("screen", 3);
        press(SELECT);
        waitFor("screen", 5);
    }

    /** From the main menu: new game, the first free hero, its intro, the loading and the banner. */
    static void newGame() throws Exception {
        press(SELECT);
        waitFor("screen", 20);
        press(SELECT);
        waitFor("screen", 22);
        press(SELECT);
        waitFor("screen", 34);
        waitFor("screen", 37);
        assertEquals("stage 1's tip", 0, num("tipIndex"));
        while (num("screen") == 37) {
            press(SELECT);
        }
        waitFor("screen", 25);
    }

    /** Saves progress as the game does, record 1 of GTS1: byte 0 the highest stage to play. */
    static void saveProgress(int stage) throws Exception {
        byte[] data = new byte[40];
        data[0] = (byte) stage;
        RecordStore store = RecordStore.openRecordStore("GTS1", true);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    /** From the main menu: continue, a stage, a hero, its intro, the loading, the banner and tips. */
    static void continueAt(int stage, int hero) throws Exception {
        press(RIGHT);
        press(SELECT);
        waitFor("screen", 23);
        for (int i = 1; i < stage; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("screen", 20);
        while (num("focusedElement") != hero) {
            press(RIGHT);
        }
        press(SELECT);
        waitFor("screen", 22);
        press(SELECT);
        waitFor("screen", 34);
        waitUntil(() -> num("screen") == 25 || num("screen") == 37, "play");
        while (num("screen") == 37) {
            press(SELECT);
        }
        waitFor("screen", 25);
    }

    /** A field of one of the game's objects, such as a Sprite. */
    static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of the game's class, GameScreen unless named as Class.field. */
    static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        return dot < 0 ? field("GameScreen", name).get(null)
                : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
    }

    static int num(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field("GameScreen", name).set(null, value);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(Check check, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitFor(String name, int value) throws Exception {
        waitUntil(() -> num(name) == value, name + " == " + value + " (it is " + get(name) + ")");
    }
}
