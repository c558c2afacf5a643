/*
 * Drives the running game for tests. game() starts the emulator once and waits for the canvas;
 * press feeds a key and waits until it is consumed; toTitle, newGame, walk and walkIntoBattle
 * build scenes out of those presses. State is read and written by reflection on GameCanvas fields
 * by name, so a renamed field fails at run time as a RuntimeException. All tests share one game in
 * one JVM, so each one steers back to the title instead of restarting.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Starts the MIDlet once per JVM in MicroEmulator headless and plays it through GameCanvas's keys.
public final class GameDriver {
    /**
     * Passed straight to keyPressed. Tests also pass character codes such as 49 and 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private GameDriver() {
    }

    /**
     * started stays true, so Headless.main runs only once. Later calls just wait up to 20 seconds
     * for GameCanvas.instance.
     */
    static GameCanvas game() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "RPGMIDlet"});
        }
        waitFor("the canvas", new Check() {
            public boolean ok() {
                return GameCanvas.instance != null;
            }
        }, 20000);
        return GameCanvas.instance;
    }

    // From any screen back to the title, through the game's own keys.
    static void toTitle() {
        game();
        // At most 40 rounds, each taking one step toward the title: screen 12 is left with FIRE, a
        // battle by fleeing, a running event with FIRE, the bare map by SOFT_LEFT, UP, FIRE on the
        // system menu, and anything else with SOFT_RIGHT.
        for (int i = 0; i < 40 && screen() != 11; i++) {
            if (screen() == 12) {
                press(FIRE);
            } else if (screen() == 2) {
                flee();
            } else if (screen() == 1 && ((Byte) get("menuState")).byteValue() == 0) {
                if (GameCanvas.instance.activeEvent >= 0) {
                    press(FIRE);
                } else {
                    press(SOFT_LEFT);
                    press(UP);
                    press(FIRE);
                }
            } else {
                press(SOFT_RIGHT);
            }
        }
        assertScreen(11);
    }

    // The title with its cursor on entry n.
    static void titleEntry(int n) {
        toTitle();
        // Each RIGHT moves the cursor; after six presses without reaching n it gives up.
        for (int i = 0; i < 6 && ((Byte) get("titleCursor")).byteValue() != n; i++) {
            press(RIGHT);
        }
        if (((Byte) get("titleCursor")).byteValue() != n) {
            throw new AssertionError("no title entry " + n);
        }
    }

    // A new game from the title; the trial limit's payment screen comes 200 ticks in, and is paid
    // with the billing stand-in set to paid by this test's own call.
    static void newGame() {
        titleEntry(0);
        press(FIRE);
        waitFor("the payment screen", new Check() {
            public boolean ok() {
                return screen() == 127;
            }
        }, 120000);
        Verifier.getInstance().setSuccess(true);
        press(SOFT_LEFT);
        assertScreen(1);
        // Finishes the opening event, so tests start with free control of the hero on the map.
        while (GameCanvas.instance.activeEvent >= 0) {
            press(FIRE);
        }
    }

    static void flee() {
        if (screen() == 2) {
            press(RIGHT);
            press(FIRE);
        }
    }

    // Walks steps tiles with key, fleeing random battles; false when the way is blocked.
    static boolean walk(int key, int steps) {
        // i counts only steps that moved the hero. A press that starts a battle is fled and
        // retried; a press that neither moves nor starts a battle means the way is blocked.
        for (int i = 0; i < steps; ) {
            if (screen() == 2) {
                flee();
                continue;
            }
            int x = GameCanvas.instance.playerX;
            int y = GameCanvas.instance.playerY;
            press(key);
            if (x != GameCanvas.instance.playerX || y != GameCanvas.instance.playerY) {
                i++;
            } else if (screen() != 2) {
                return false;
            }
        }
        return true;
    }

    // Steps onto an area with key; while a random battle on that step kept its event from
    // starting, flees, steps off with back and on again.
    static void stepOnto(int key, int back) {
        Object chapter = get("chapter");
        Object stage = get("currentStage");
        walk(key, 1);
        while (true) {
            flee();
            if (screen() != 1 || GameCanvas.instance.activeEvent >= 0 || !stage.equals(get("currentStage")) || !chapter.equals(get("chapter"))) {
                return;
            }
            walk(back, 1);
            walk(key, 1);
        }
    }

    // Walks until a random battle starts.
    static void walkIntoBattle() {
        for (int i = 0; i < 60 && screen() != 2; i++) {
            // Alternates RIGHT and LEFT so the hero paces between two tiles, and fails after 60
            // presses without a battle.
            press(i % 2 == 0 ? RIGHT : LEFT);
        }
        assertScreen(2);
    }

    static void press(int key) {
        pressOnly(key);
        idle();
    }

    // Presses a key once the game has taken the last one, without waiting for this one.
    static void pressOnly(int key) {
        GameCanvas game = game();
        // Waiting first keeps the new key from replacing one the game has not taken yet.
        idle();
        game.keyPressed(key);
        game.keyReleased(key);
    }

    // Waits until the game has taken the last key and finished with it.
    static void idle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        // Idle means 250 ms in a row with pendingKey at -1000 and no map being entered. Any busy
        // sample restarts that window, and a minute without a quiet window fails.
        while (System.currentTimeMillis() - quietSince < 250) {
            if (((Integer) get("pendingKey")).intValue() != -1000 || ((Boolean) get("enteringMap")).booleanValue()) {
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the key to be taken");
            }
            pause(2);
        }
    }

    static int screen() {
        return ((Byte) get("screen")).byteValue();
    }

    static void assertScreen(int expected) {
        if (screen() != expected) {
            throw new AssertionError("screen " + screen() + ", expected " + expected);
        }
    }

    static Stage stage() {
        return ((Stage[]) get("stages"))[((Byte) get("currentStage")).byteValue()];
    }

    /**
     * Field.get ignores the instance for static fields, so static fields work too. Primitive
     * fields come back boxed, hence the Byte and Short casts in the tests.
     */
    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameCanvas.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(GameCanvas.instance, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Class[] types, Object[] args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(GameCanvas.instance, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean storeExists(String name) {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    interface Check {
        boolean ok();
    }

    /**
     * Polls every 2 ms until the check holds, failing once millis have passed.
     */
    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(2);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
