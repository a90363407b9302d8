import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Boots RotateItApp once per test JVM in MicroEmulator's Swing host, the way org.microemu.app.Main
 * starts a MIDlet, and presses keys on its GameCanvas as the host does.
 */
public class Game extends Main {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7, KEY0 = 48;

    public static RotateItApp app;
    public static GameCanvas canvas;

    /** The record store is kept in memory, so each test JVM begins as a first run. */
    public static synchronized RotateItApp boot() throws Exception {
        if (app == null) {
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            Common.initParams(params);
            Game host = new Game();
            host.common.initDevice(params, host.selectDevicePanel.getSelectedDeviceEntry());
            host.updateDevice();
            host.validate();
            host.setVisible(true);
            host.common.startMidlet(RotateItApp.class, null);
            app = (RotateItApp) MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) Display.getDisplay(app).getCurrent();
            waitFor("main menu", -1, 30000);
            // After the splash the game sleeps 5 s before its menu loop reads keys.
            Thread.sleep(5500);
        }
        return app;
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            Thread.sleep(60);
            canvas.keyReleased(key);
            Thread.sleep(60);
        }
    }

    public static void waitFor(String what, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (app.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " (state " + state + "), state is " + app.state);
            }
            Thread.sleep(10);
        }
    }
}
