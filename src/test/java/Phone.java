import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the real GameMIDlet inside MicroEmulator with no window, the way MicroEmulator's Common does.
 * The canvas loop is paused once it has started; the test then paints each frame itself (frames()),
 * so a run is the same every time. Keys go in through the display, as the phone's keypad sends them.
 * The game keeps its state in static fields, so each test class runs in a JVM of its own (pom: reuseForks).
 */
final class Phone {
    /**
     * Key codes as the keypad sends them: negative for the game and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Static: the emulator is set up only once per JVM, and later phones reuse it.
     */
    private static Common common;
    final GameMIDlet midlet;
    final GameCanvas canvas;
    final GameScreen game;
    final Image screen;
    private final Graphics g;

    Phone() throws Exception {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent displayComponent = new NoUiDisplayComponent();
                final InputMethod inputMethod = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // Resources come from the test classpath.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Every platform request is refused.
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            // A 176 x 208 screen, the same size as the image frames() paints into.
            common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "176", "208")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // A fresh in-memory record store for each Phone, so saves from one instance never reach
        // another.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        MIDletContext context = new MIDletContext();
        // The MIDlet's context is set on this thread before the MIDlet is built, as the emulator
        // sets it.
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new GameMIDlet();
        canvas = midlet.canvas;
        game = canvas.engine;
        context.getMIDletAccess().startApp();
        // Lets the display handle what startApp queued before the loop is parked.
        flush();
        parkCanvasThread();
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
    }

    /** Pauses the canvas loop and waits until it sleeps in its pause, between two frames. */
    void parkCanvasThread() throws InterruptedException {
        // The flag is set first. Then the thread is polled: WAITING on the GameCanvas monitor
        // means it sits in its pause, not mid-frame.
        canvas.paused = true;
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // 5000 polls of about 1 ms each: roughly 5 s before giving up.
        for (int i = 0; i < 5000; i++) {
            ThreadInfo info = threads.getThreadInfo(canvas.thread.getId());
            if (info.getThreadState() == Thread.State.WAITING && info.getLockInfo() != null
                    && info.getLockInfo().getClassName().equals("GameCanvas")) {
                return;
            }
            Thread.sleep(1);
        }
        throw new IllegalStateException("the canvas loop did not pause");
    }

    /** Waits until the display has handled everything queued so far (setCurrent, keys). */
    void flush() throws InterruptedException {
        // Two rounds: a call queued while the first round's work ran is also done by the time the
        // second returns.
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            final boolean[] ran = new boolean[1];
            // The lock is taken before the call is queued, so its notify cannot come before the
            // wait starts.
            synchronized (done) {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                });
                while (!ran[0]) {
                    // Waits in 5 s slices and rechecks ran[0], so a wakeup before the call ran
                    // does not end the wait.
                    done.wait(5000);
                }
            }
        }
    }

    /** Paints n frames of the game, as the canvas thread does. */
    Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            // A full-screen clip every time, so a clip left by the last paint does not cut off the
            // next one.
            g.setClip(0, 0, 176, 208);
            canvas.paint(g);
        }
        return this;
    }

    Phone press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        flush();
        return this;
    }

    Phone release(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        flush();
        return this;
    }

    /** A key pressed, held for one frame and released. */
    Phone tap(int key) throws InterruptedException {
        press(key);
        frames(1);
        return release(key);
    }

    /** From the launch to the first frame of the game: splash, sound prompt (NO), intro (FIRE). */
    Phone toGame() throws InterruptedException {
        frames(30);
        tap(SOFT_RIGHT);
        for (int i = 0; i < 400 && GameScreen.scriptState != -1; i++) {
            frames(1);
        }
        // The tap's own frame plus two more, so the game's first frames have run.
        return tap(FIRE).frames(2);
    }

    /** Right soft key, held until the game takes it (not while the phase banner scrolls). */
    Phone openMenu() throws InterruptedException {
        press(SOFT_RIGHT);
        // Held, not tapped: the game takes the key only when it is free to, within 200 frames.
        for (int i = 0; i < 200 && !GameScreen.menuOpen; i++) {
            frames(1);
        }
        return release(SOFT_RIGHT);
    }

    /** Moves the menu cursor down to an entry and takes it with FIRE. */
    Phone choose(int entry) throws InterruptedException {
        // At most 7 taps: one full round of the menu.
        for (int i = 0; i < 7 && GameScreen.menuIndex != entry; i++) {
            tap(DOWN);
        }
        return tap(FIRE);
    }

    /** n 8-pixel text cells from (x, y): '#' where a letter is drawn (the placeholder font's white block), ' ' where none is. */
    String cells(int x, int y, int n) {
        return cells(x, y, n, 0xFFFFFF);
    }

    /** The same for a font whose block is of the colour ink (the parchment's font). */
    String cells(int x, int y, int n, int ink) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Samples (3, 3) inside each 8-pixel cell; that one pixel stands for the whole letter.
            cells.append(pixel(x + 8 * i + 3, y + 3) == ink ? '#' : ' ');
        }
        return cells.toString();
    }

    /** The text's look in the placeholder font, where every letter is the same block and a blank is none. */
    static String shape(String text) {
        // Every non-blank becomes '#': "DIA 1" gives "### #".
        return text.replaceAll("[^ ]", "#");
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
