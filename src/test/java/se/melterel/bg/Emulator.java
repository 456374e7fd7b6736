package se.melterel.bg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher and drives it as a user does: keys, taps
 * and soft-key commands through the emulator's DisplayAccess. The game's classes live in the
 * emulator's MIDlet class loader, so its state is read by reflection.
 */
final class Emulator {
    /** Starts the MIDlet in a new emulator, with empty record stores. */
    static void start() {
        // The previous MIDlet is kept so the wait below needs a new one, not the one an earlier
        // test left behind.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclasspath", "target/classes", "se.melterel.bg.Backgammon"});
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        awaitMenu();
    }

    /** Starts the MIDlet again in the same emulator, so it reads the record stores left behind. */
    static void restart() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Common's private static instance is the running emulator. Launching again through it
        // keeps the record stores, unlike start.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        awaitMenu();
    }

    private static void awaitMenu() {
        // Backgammon.instance is also awaited, so later reflective reads of the game's statics do
        // not see null.
        await(() -> MIDletBridge.getCurrentMIDlet() != null && display() != null && display().getCurrent() != null
                && get("se.melterel.bg.Backgammon", "instance") != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            settle();
        }
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        settle();
    }

    /** Chooses a soft-key command of HumanPlayer, named by its field. */
    static void command(String name) {
        display().commandAction((Command) get("unnamed.HumanPlayer", name), current());
        settle();
    }

    /** Waits until the emulator's event thread has handled every event sent so far. */
    static void settle() {
        // An empty action is enough: callSerially queues it behind every event sent before it.
        onEventThread(() -> {});
    }

    /** Runs an action on the emulator's event thread, between its paints and key events. */
    static void onEventThread(Action action) {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the lambda hand its exception back to the test thread.
        Exception[] failure = new Exception[1];
        display().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        try {
            if (!done.await(60, TimeUnit.SECONDS))
                throw new AssertionError("timed out");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // The failure from the event thread is rethrown here, so the test fails on its own thread.
        if (failure[0] != null)
            throw new IllegalStateException(failure[0]);
    }

    static Class<?> type(String name) {
        try {
            // Classes are loaded through the current MIDlet's loader. The test's own loader would
            // give a separate Class whose statics are not the game's, and after a restart this
            // resolves the new instance's classes.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of a game class. */
    static Object get(String className, String field) {
        return read(type(className), null, field);
    }

    /** A field of a game object. */
    static Object get(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    private static Object read(Class<?> type, Object target, String name) {
        // getDeclaredField sees only one class's own fields, so the walk goes up the chain. The
        // first match wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    static Object game() {
        return get("unnamed.GameState", "current");
    }

    static byte[] points() {
        return (byte[]) get(get(game(), "board"), "points");
    }

    static Object player(int index) {
        return ((Object[]) get(game(), "players"))[index];
    }

    static Object menuItem(int index) {
        return ((Object[]) get("se.melterel.bg.Backgammon", "menuItems"))[index];
    }

    static Object content(Object item) {
        return get(item, "content");
    }

    static boolean visible(Object item) {
        return (Boolean) get(item, "visible");
    }

    /** Taps the top left corner of a menu entry. */
    static void tapOn(Object item) {
        // The +1 puts the tap just inside the entry rather than on its edge.
        tap((Integer) get(item, "x") + 1, (Integer) get(item, "y") + 1);
    }

    static String message() {
        return (String) get("unnamed.BoardCanvas", "message");
    }

    /** Whether the board shows a command of HumanPlayer, named by its field. */
    static boolean shows(String name) throws Exception {
        return ((Vector<?>) call(get("unnamed.BoardCanvas", "instance"), "getCommands")).contains(get("unnamed.HumanPlayer", name));
    }

    /** Chooses a command that hands the turn over, so that awaitHuman waits for the next turn. */
    static void handOver(String name) throws Exception {
        // awaitHuman waits for a non-null listener. Clearing it first stops that wait from
        // returning on the turn being handed over.
        call(type("unnamed.BoardCanvas"), "setMoveListener", (Object) null);
        command(name);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Whether the condition holds at some moment while the action runs. */
    static boolean seenDuring(BooleanSupplier condition, Action action) throws Exception {
        AtomicBoolean seen = new AtomicBoolean();
        // The watcher polls without sleeping, so a short-lived state such as one animation frame
        // is not missed.
        Thread watcher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted())
                if (condition.getAsBoolean())
                    seen.set(true);
        });
        watcher.start();
        action.run();
        // The interrupt ends the loop, and the join makes sure no check is still running when the
        // result is read.
        watcher.interrupt();
        watcher.join();
        return seen.get();
    }

    /** Waits until HumanPlayer.applyResult, which holds the player's lock, has set up a turn. */
    static void awaitHuman() {
        await(() -> get("unnamed.BoardCanvas", "moveListener") != null);
        // Entering the listener's lock blocks until applyResult has released it, so the turn is
        // fully set up on return.
        synchronized (get("unnamed.BoardCanvas", "moveListener")) {
            return;
        }
    }

    /** Waits for a human's turn and plays it: rolls, picks checkers and targets with 5, then OK. */
    static void playHumanTurn() throws Exception {
        awaitHuman();
        if (shows("rollCommand"))
            command("rollCommand");
        else if (get(get("unnamed.BoardCanvas", "moveListener"), "lastMoveBoard") != null)
            command("okCommand");
        // Each press of 5 picks the highlighted checker or target, until the move is complete and
        // OK is offered.
        while (!shows("okCommand"))
            keys(53);
        command("okCommand");
    }

    /** Writes a record store of one record, as the game would. */
    static void store(String name, byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Record IDs start at 1, so setRecord(1) replaces the single record instead of adding a
        // second.
        if (rs.getNumRecords() > 0)
            rs.setRecord(1, record, 0, record.length);
        else
            rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
    }

    /**
     * Saves a game in GameState.saveGame's layout (a match of the given length at 0:0, stake 1,
     * side A holding no cube) and resumes it from the menu with Continue.
     */
    static void resume(byte[] points, int length, int die1, int die2, int turn, int humans) throws Exception {
        // 26 point counts followed by 11 bytes of match state.
        byte[] record = new byte[37];
        System.arraycopy(points, 0, record, 0, 26);
        // A one-point match stores 0 points left. Longer matches store the full length for both
        // sides, e.g. length 3 gives 3 and 3.
        byte left = (byte) (length == 1 ? 0 : length);
        // resume(START, 3, 3, 1, 1, 1) writes 3, 3, 3, 1, 0, 0, 3, 1, 1, 1, 0 after the points.
        byte[] rest = {(byte) length, left, left, 1, 0, 0, (byte) die1, (byte) die2, (byte) turn, (byte) humans, 0};
        System.arraycopy(rest, 0, record, 26, rest.length);
        store("BgResume", record);
        restart();
        // The press of 5 takes the highlighted entry, which is Continue once a saved game exists.
        keys(53);
    }

    /** Sets a static field of a game class. */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call on that class, not a call of Class's own methods.
        boolean isStatic = target instanceof Class;
        // Methods are matched by name and argument count only, so with overloads the first one of
        // that count found is invoked.
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isStatic ? null : target, args);
                }
        throw new IllegalArgumentException(name);
    }

    static void await(BooleanSupplier condition) {
        // A 60-second deadline, polled every 20 ms. An AssertionError makes JUnit report a timeout
        // as a test failure.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Emulator() {}
}
