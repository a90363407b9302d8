import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Boots RotateItApp once per test JVM in MicroEmulator's Swing host, the way org.microemu.app.Main
 * starts a MIDlet, and presses keys on its GameCanvas as the host does.
 */
public class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7, KEY0 = 48;

    public static RotateItApp app;
    public static GameCanvas canvas;

    /** The host keeps its record stores under a new home, so each test JVM begins as a first run. */
    public static synchronized void boot() throws Exception {
        if (app == null) {
            System.setProperty("user.home", Files.createTempDirectory("rotateit").toString());
            List params = new ArrayList();
            Common.initParams(params);
            new Host().start(params);
            app = (RotateItApp) MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) Display.getDisplay(app).getCurrent();
            waitFor(() -> app.state == -1, "main menu");
            // After the splash the game sleeps 5 s before its menu loop reads keys.
            Thread.sleep(5500);
        }
    }

    static class Host extends Main {
        void start(List params) {
            common.initDevice(params, selectDevicePanel.getSelectedDeviceEntry());
            updateDevice();
            validate();
            setVisible(true);
            common.startMidlet(RotateItApp.class, null);
        }
    }

    /** Every test begins on the main menu. */
    @Before
    public void onMainMenu() throws Exception {
        boot();
        settle();
        assertEquals(-1, app.state);
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + app.state);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the canvas has painted the current state, and a pane has stopped eating keys. */
    public static void settle() throws InterruptedException {
        waitFor(() -> canvas.lastAppState == app.state
                && (GameCanvas.animFrame >= 65 || (app.state != 31 && (app.state < 41 || app.state > 77))), "a settled screen");
    }

    /**
     * Presses and holds a key until the game shows the expected outcome; a press that the game
     * cleared before reading it is pressed again.
     */
    public static void press(int key, BooleanSupplier outcome) throws InterruptedException {
        settle();
        for (int tries = 0; tries < 5; tries++) {
            canvas.keyPressed(key);
            long end = System.currentTimeMillis() + 400;
            while (!outcome.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            canvas.keyReleased(key);
            if (outcome.getAsBoolean()) {
                settle();
                return;
            }
        }
        throw new AssertionError("key " + key + " had no effect in state " + app.state);
    }

    public static void press(int key, int nextState) throws InterruptedException {
        press(key, () -> app.state == nextState);
    }

    /** Presses a key whose right outcome is that nothing changes. */
    public static void pressIgnored(int key) throws InterruptedException {
        settle();
        canvas.keyPressed(key);
        Thread.sleep(300);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    public static void moveMenu(int key, int cursor) throws InterruptedException {
        press(key, () -> app.menuCursor == cursor);
    }

    /**
     * From the main menu to the level 1 notice (42): Play, past saved progress, the difficulty
     * (menu cursor 0 to 2) and the shape (0 triangles, 1 squares, 2 hexagons).
     */
    public static void newGame(int difficultyCursor, int shapeCursor) throws InterruptedException {
        press(F1, () -> app.state == -9 || app.state == -15);
        if (app.state == -15) {
            moveMenu(DOWN, 1);
            press(F1, -9);
        }
        for (int i = 1; i <= difficultyCursor; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, () -> app.state == -10 || app.state == -16);
        if (app.state == -16) {
            press(F1, -10);
        }
        for (int i = 1; i <= shapeCursor; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, 42);
    }

    /** A new game on difficulty 1 with squares, in play. */
    public static void play() throws InterruptedException {
        newGame(0, 1);
        press(F1, 29);
    }

    /** Confirms a one-off notice or tip that play brought up (not the level and bonus notices). */
    public static void confirmNotice() {
        int s = app.state;
        if (s >= 41 && s != 42 && s != 44 && s <= 61) {
            try {
                press(F1, () -> app.state != s);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Plays on past one-off notices until the game reaches a state. */
    public static void playUntil(int target) throws InterruptedException {
        waitFor(() -> {
            if (app.state != target) {
                confirmNotice();
            }
            return app.state == target;
        }, "state " + target);
    }

    /** Fills the meter (a field: clearing a level by hand takes long) and goes on to the next level. */
    public static void nextLevel() throws InterruptedException {
        int next = RotateItApp.level + 1;
        waitFor(() -> {
            RotateItApp.meter = 100;
            confirmNotice();
            return app.state == 32;
        }, "level done");
        press(F1, () -> RotateItApp.level == next && app.state != 32);
    }

    /** From play, pauses and quits (the pane's third item), then leaves game over for the menu. */
    public static void quit() throws InterruptedException {
        pause();
        moveMenu(UP, 2);
        press(F1, 36);
        press(F1, 33);
        press(F1, () -> app.state == -1 || app.state == -13);
        if (app.state == -13) {
            press(F1, () -> RotateItApp.scoreIndex == -1);
            press(F2, -1);
        }
    }

    public static void pause() throws InterruptedException {
        playUntil(29);
        press(F2, 31);
    }

    /** A private static field of the game. */
    public static Object get(String name) {
        try {
            Field field = RotateItApp.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tileState index of one side of a cell, on a board whose cells start at cell * polygonSides (squares). */
    public static int tileOf(int cell, int side) {
        return ((int[]) get("cellTiles"))[cell * RotateItApp.polygonSides + side];
    }

    public static void colour(int cell, int side, int frame) {
        ((int[]) get("tileState"))[tileOf(cell, side)] = frame;
    }

    /**
     * Paints a square board in stripes, left and right sides colour 2, top and bottom colour 3, so
     * that no cell is complete and no single tile can complete one.
     */
    public static void stripes() {
        for (int cell = 0; cell < RotateItApp.cellCount; cell++) {
            for (int side = 0; side < 4; side++) {
                colour(cell, side, 2 + (side & 1));
            }
        }
    }

    /** The game's saved record, opened as the host keeps it. */
    public static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rotateit", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
