package obvaza.aed.midp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import wnserver.LookupServer;

/** Test helper: the MIDlet in MicroEmulator's headless runner, driven through its screens' own handlers. */
final class Phone {
    static volatile AEDWireless midlet;
    /** Every screen shown while the MIDlet started, in order. */
    static final List<Displayable> started = new ArrayList<>();

    /** Starts the MIDlet once per test JVM and waits for its main screen. */
    static synchronized AEDWireless start() {
        if (midlet == null) {
            Thread watcher = new Thread(() -> {
                try {
                    VarHandle instance = MethodHandles.privateLookupIn(AEDWireless.class, MethodHandles.lookup())
                            .findStaticVarHandle(AEDWireless.class, "instance", AEDWireless.class);
                    VarHandle shown = MethodHandles.privateLookupIn(Display.class, MethodHandles.lookup())
                            .findVarHandle(Display.class, "current", Displayable.class);
                    Display display = null;
                    while (started.isEmpty() || !(started.get(started.size() - 1) instanceof SearchCanvas)) {
                        AEDWireless m = (AEDWireless) instance.getVolatile();
                        MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
                        if (display == null && access != null && access.getDisplayAccess() != null)
                            display = access.getDisplayAccess().getDisplay();
                        Displayable d = display == null ? null : (Displayable) shown.getVolatile(display);
                        if (d != null && (started.isEmpty() || started.get(started.size() - 1) != d)) started.add(d);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            watcher.start();
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", AEDWireless.class.getName()});
            midlet = AEDWireless.getInstance();
            waitFor("the main screen", () -> current() == main() && text(main()).contains("register"));
            watchMainScreen();
            try {
                watcher.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return midlet;
    }

    /** Starts the lookup server stand-in, points the JVM's HTTP proxy at it, then starts the MIDlet. */
    static AEDWireless startWithServer() throws Exception {
        System.setProperty("lookup.seed", "4"); // the first random word: "pisang wax", a noun and verbs
        proxy(new LookupServer().start(0).getAddress().getPort());
        return start();
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Every page the main screen showed since the last call, for pages that show only while a lookup runs. */
    static List<String> seen() {
        synchronized (seen) {
            List<String> pages = new ArrayList<>(seen);
            seen.clear();
            return pages;
        }
    }

    private static final List<String> seen = new ArrayList<>();

    private static void watchMainScreen() {
        Thread watcher = new Thread(() -> {
            String last = "";
            while (true) {
                String now = text(main());
                if (!now.equals(last)) synchronized (seen) {
                    seen.add(last = now);
                }
                Thread.onSpinWait();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Presses Menu on the main screen and waits for the menu. */
    static MainMenuScreen openMenu() {
        press(main(), "Menu");
        shows(menu(), "_ABOUT About _EXIT Exit");
        return menu();
    }

    /** Opens Settings, UI Language and picks that language: 0 English, 1 Linguists' English. */
    static void pickLanguage(int language) {
        MainMenuScreen menu = openMenu();
        click(menu, "_SET");
        shows(menu, "_UIL UI Language");
        click(menu, "_UIL");
        shows(menu, "Linguists' English");
        click(menu, "_LANG" + language);
    }

    /** Search, as a new user types it: through the Important note when unregistered. */
    static void search(String text) {
        press(main(), "Search");
        shows(menu(), "Important");
        press(menu(), "Ok");
        type(text);
    }

    static void fuzzySearch(String text) {
        press(main(), "Fuzzy search");
        type(text);
    }

    private static void type(String text) {
        waitFor("the search form", () -> current() instanceof SearchScreen);
        SearchScreen form = (SearchScreen) current();
        ((TextField) form.get(0)).setString(text);
        press(form, "Ok");
    }

    /** Runs that on the phone's event thread, where its key and command events run, and waits till it is done. */
    private static void onEventThread(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static SearchCanvas main() {
        return midlet.getController() == null ? null : midlet.getController().getMainScreen();
    }

    static MainMenuScreen menu() {
        return midlet.getController().getMenuScreen();
    }

    /** The words the canvas drew, page by page, links with their targets; none until every page is laid out. */
    static String text(RichTextCanvas canvas) {
        String[][] pages = (String[][]) field(RichTextCanvas.class, "textStrings", canvas);
        boolean[] laidOut = (boolean[]) field(RichTextCanvas.class, "laidOut", canvas);
        for (int i = 0; laidOut != null && i < laidOut.length; i++) if (!laidOut[i]) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; pages != null && i < pages.length; i++)
            for (int j = 0; pages[i] != null && j < pages[i].length; j++) b.append(pages[i][j]).append(' ');
        return b.toString();
    }

    static Object field(Class<?> type, String name, Object target) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> commands(Displayable d) {
        List<String> labels = new ArrayList<>();
        for (Object c : commandList(d)) labels.add(((Command) c).getLabel());
        return labels;
    }

    private static Vector<?> commandList(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the command of that label that the screen shows. */
    static void press(Displayable d, String label) {
        for (Object c : commandList(d))
            if (((Command) c).getLabel().equals(label)) {
                onEventThread(() -> ((CommandListener) field(Displayable.class, "listener", d)).commandAction((Command) c, d));
                return;
            }
        fail("no command " + label + " on " + d + ": " + commands(d));
    }

    /** Follows the first link with that target, as a click on it hands it on. */
    static void click(RichTextCanvas canvas, String key) {
        click(canvas, -1, key);
    }

    /** Moves the cursor to the link with that target on that page (-1: any page) and presses fire. */
    static void click(RichTextCanvas canvas, int page, String key) {
        TextItem item = link(canvas, page, key);
        assertNotNull("no link " + key + " in: " + text(canvas), item);
        waitFor("the cursor on " + key, () -> {
            if (canvas.getSelected() == item) return true;
            // again while it isn't there: a paint under way on the event thread may drop a pending selection
            canvas.selectItem(item, false, null, false);
            return false;
        });
        key(canvas, Canvas.FIRE);
    }

    static TextItem link(RichTextCanvas canvas, String key) {
        return link(canvas, -1, key);
    }

    static TextItem link(RichTextCanvas canvas, int page, String key) {
        for (int i = 0; canvas.items != null && i < canvas.items.length; i++)
            for (int j = 0; canvas.items[i] != null && j < canvas.items[i].length && (page < 0 || page == i); j++)
                if (canvas.items[i][j] != null && key.equals(canvas.items[i][j].key)) return canvas.items[i][j];
        return null;
    }

    /** The gloss of the first random word that the stand-in picks in the tests: "pisang wax". */
    static final String PISANG_WAX = "a wax obtained from the leaves of a plantain";

    /** Starts all, then searches while unregistered: the result list of a random word. */
    static void randomResult() throws Exception {
        startWithServer();
        search("dog");
        shows(main(), PISANG_WAX);
    }

    /** Presses the key of that game action on the canvas, through the canvas's own keyPressed. */
    static void key(Canvas canvas, int gameAction) {
        try {
            Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            onEventThread(() -> {
                try {
                    keyPressed.invoke(canvas, canvas.getKeyCode(gameAction));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(() -> what, condition);
    }

    static void waitFor(Supplier<String> what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what.get());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the canvas is shown and shows that text. */
    static void shows(RichTextCanvas canvas, String text) {
        waitFor(() -> "\"" + text + "\" on " + canvas.getClass().getSimpleName() + ", shown: "
                + (current() == canvas) + ", text: " + text(canvas), () -> current() == canvas && text(canvas).contains(text));
    }
}
