import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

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
        toPlay();
    }

    /** Presses the key, a turn, as soon as the car reaches that row or column of tiles. */
    static void turnAt(String cell, int value, int key) throws Exception {
        waitFor(cell, value);
        press(key);
    }

    /** Waits out the loading and the banner, then pages through the stage's tip until play. */
    static void toPlay() throws Exception {
        waitFor("screen", 34);
        waitUntil(() -> num("screen") != 34, "the banner to end");
        Thread.sleep(300);
        while (num("screen") == 37) {
            press(SELECT);
        }
        waitFor("screen", 25);
    }

    /**
     * The game's record, record 1 of GTS1: 40 bytes, the highest stage to play, seven tip flags (1
     * shown), then four base-100 digits of each stage's best score.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GTS1", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void saveRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("GTS1", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Saves progress up to the stage, with every tip still to show and no scores. */
    static void saveProgress(int stage) throws Exception {
        byte[] data = new byte[40];
        data[0] = (byte) stage;
        saveRecord(data);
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
        toPlay();
    }

    /** Whether the screen's pixel at x, y shows the colour, as near as the display's depth allows. */
    static boolean shows(int x, int y, int rgb) {
        int[] pixel = new int[1];
        ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(pixel, 0, 1, x, y, 1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel[0] >> shift & 255) - (rgb >> shift & 255)) > 8) {
                return false;
            }
        }
        return true;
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
