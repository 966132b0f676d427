/*
 * Base for tests that boot the real MIDlet in MicroEmulator before each test, attach to its
 * ScoreMidlet and GameCanvas, and drive it through the emulator's display access as a player
 * would. The helpers are layered: press, hold, command and choose send input, current and await
 * wait for the event thread or a condition, and toMainMenu, play and newGame chain them to reach a
 * running game. After each test the canvas threads are stopped and the emulator's MIDlet context
 * is cleared, so the next test starts fresh.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless device (a 128 x 128 screen, an empty
 * in-memory record store) and drives it as a player does: keys, list choices and commands.
 */
abstract class GameTestBase {
    /**
     * Key codes sent to the emulated device: the arrow, fire and soft keys use negative codes, and
     * the 0 key uses its character.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int KEY_0 = '0';

    ScoreMidlet midlet;
    GameCanvas canvas;

    @BeforeEach
    void startMidlet() {
        Headless.main(new String[] { "--device", "device128/device.xml", "--appclassloader", "system", "--propertiesjad",
                "target/midlet-game.jad", "ScoreMidlet" });
        // attach fails the test if the launch did not leave a ScoreMidlet running.
        attach();
    }

    /** Leaves the MIDlet without destroying it, so that the next start does not write its settings. */
    @AfterEach
    void leaveMidlet() {
        if (canvas != null) {
            canvas.stopThreads();
        }
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(null);
    }

    /** Takes the MIDlet the emulator is running; MicroEmulator's launcher stands there when startApp threw. */
    void attach() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof ScoreMidlet)) {
            fail("the MIDlet did not start: " + MIDletBridge.getCurrentMIDlet());
        }
        midlet = (ScoreMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameScreen;
    }

    /** Starts the MIDlet again on the same record store, as a phone does after an exit. */
    void restart() {
        try {
            // Reaches MicroEmulator's private static Common instance by reflection to start the
            // MIDlet again; attach then picks up the new MIDlet and canvas.
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        attach();
    }

    DisplayAccess device() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The current screen, once the emulator's event thread has handled what was queued before. */
    Displayable current() {
        Display display = Display.getDisplay(midlet);
        Object done = new Object();
        boolean[] ran = new boolean[1];
        // The lock is taken before callSerially so the callback cannot notify before this thread
        // waits; the ran flag guards against wake-ups that come without the callback.
        synchronized (done) {
            display.callSerially(() -> {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            // After 5 seconds the current screen is returned anyway.
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return display.getCurrent();
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, condition, 15000);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails the test with the description once the time is up; the
        // default wait is 15 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void press(int keyCode) {
        device().keyPressed(keyCode);
        pause(150);
        device().keyReleased(keyCode);
        pause(150);
    }

    /** Holds a key for the given time, as a player walking does. */
    void hold(int keyCode, long millis) {
        device().keyPressed(keyCode);
        pause(millis);
        device().keyReleased(keyCode);
        pause(100);
    }

    void command(Command command, Displayable screen) {
        device().commandAction(command, screen);
    }

    /** Picks an entry of the current list by its text. */
    void choose(String label) {
        await("a list showing " + label, () -> current() instanceof List && indexOf((List) current(), label) >= 0);
        List list = (List) current();
        // Sends SELECT_COMMAND for the chosen entry, as an implicit list does.
        list.setSelectedIndex(indexOf(list, label), true);
        command(List.SELECT_COMMAND, list);
    }

    static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Answers the start-up sound question, waits for loading and leaves the splash with a key. */
    void toMainMenu(boolean sound) {
        // These labels must match the start-up list that showMenu builds from the string table.
        choose(sound ? "Sound on" : "Sound off");
        await("loading", () -> canvas.loaded && current() == canvas);
        press(FIRE);
        await("the main menu", () -> current() == canvas.mainMenu);
    }

    /** From the main menu: an entry, the loading screen, a key, then play with its first message. */
    void play(String entry) {
        choose(entry);
        awaitLoaded();
    }

    void awaitLoaded() {
        await("the loading screen at 100%", () -> canvas.mode == 32 && canvas.loadPercent == 100);
        press(FIRE);
        await("play", () -> canvas.mode == 0 && !canvas.introPending);
    }

    void newGame() {
        toMainMenu(false);
        play("Start");
        dismissMessage();
    }

    /** Enemies stand still so that nothing but the map stops the player. */
    void freezeEnemies() {
        for (int i = 0; i < canvas.enemies.size(); i++) {
            ((Enemy) canvas.enemies.elementAt(i)).state = -1;
        }
    }

    void dismissMessage() {
        await("a message", () -> canvas.message != "");
        press(FIRE);
        await("the message to close", () -> canvas.message == "");
    }
}
