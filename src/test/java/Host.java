import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Present in MicroEmulator (headless) as the host does, and drives it through the
 * host: keys go in by the display's key events, results are read back from the player.
 */
class Host {

    interface Check { boolean holds(); }

    /** The emulated phone's key codes for its arrow keys and middle key. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    Present midlet;
    Kallisto player;

    /**
     * Starts the MIDlet with the JAD's properties plus extra "Name: value" lines and waits until the
     * default episode has loaded; then loads the given episode if it is another one.
     */
    static Host start(String episode, String... properties) throws Exception {
        File jad = File.createTempFile("present", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write(new String(Files.readAllBytes(Paths.get("src/main/jad/Present.jad")), "UTF-8"));
            for (String p : properties) w.write(p + "\n");
        }
        Host h = new Host();
        // The host's event thread dies (NullPointerException in Display.serviceRepaints) when the
        // canvas's first showNotify comes after the episode has loaded; such a start is made again.
        for (int tries = 1; ; tries++) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Present"});
            h.midlet = (Present) MIDletBridge.getCurrentMIDlet();
            Field canvas = Present.class.getDeclaredField("canvas");
            canvas.setAccessible(true);
            h.player = (Kallisto) canvas.get(h.midlet);
            if (h.within(5000, () -> h.midlet.display.getCurrent() == h.player)) break;
            h.stop();
            if (tries == 3) throw new AssertionError("the canvas is not shown");
        }
        h.waitFor("the default episode loads", () -> h.player.ready == 1 && !h.player.startUp);
        if (!episode.equals("internal")) h.load(episode);
        return h;
    }

    /**
     * Has the player load an episode as a fresh start: what Open episode does, with the start-up
     * settings read again.
     */
    void load(String episode) {
        player.internal = episode;
        player.startUp = true;
        player.ready = -20;
        player.r = new Kallisto.Reset(player, player);
        player.r.start();
        waitFor("episode " + episode + " loads", () -> player.ready == 1 && !player.startUp);
    }

    /**
     * Sends a key as a user would: not while the frame thread is halfway through a frame script
     * (a menu script resets the focus after it has set mode 4), only when it rests or sleeps.
     */
    void key(int code) {
        waitFor("the frame thread rests", () -> {
            Thread t = player.runner;
            StackTraceElement[] s = t == null ? new StackTraceElement[0] : t.getStackTrace();
            return s.length == 0 || s[0].getMethodName().startsWith("sleep")
                    || !Arrays.toString(s).contains("doFrameScript");
        });
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    /** Presses a key and waits until the player has handled it. */
    void press(int code, String what, Check done) {
        key(code);
        waitFor(what, done);
    }

    void waitFor(String what, Check c) {
        if (!within(20000, c)) throw new AssertionError("timed out waiting: " + what);
    }

    boolean within(long ms, Check c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return true;
    }

    /**
     * Paints the player's frame into an image of the canvas's size on the host's event thread,
     * where the host's own paints run, and returns its pixels.
     */
    int[] paint() throws InterruptedException {
        Image img = Image.createImage(player.canvasW, player.canvasH);
        CountDownLatch painted = new CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        midlet.display.callSerially(() -> {
            try {
                player.paint(img.getGraphics());
            } catch (Throwable t) {
                failed[0] = t;
            }
            painted.countDown();
        });
        if (!painted.await(20, TimeUnit.SECONDS)) throw new AssertionError("the host did not paint");
        if (failed[0] != null) throw new AssertionError("paint failed", failed[0]);
        int[] px = new int[player.canvasW * player.canvasH];
        img.getRGB(px, 0, player.canvasW, 0, 0, player.canvasW, player.canvasH);
        return px;
    }

    /** The box {left, top, right, bottom} of the pixels of one colour, or null if there are none. */
    int[] box(int[] px, int rgb) {
        int[] b = null;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != rgb) continue;
            int x = i % player.canvasW, y = i / player.canvasW;
            if (b == null) b = new int[] {x, y, x, y};
            b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
        }
        return b;
    }

    /**
     * Ends the player's frame thread, which otherwise runs on for the life of the JVM, and turns its
     * paints and show events off as an episode switch does, since the host's next MIDlet start
     * still sends this one events.
     */
    void stop() {
        player.runner = null;
        player.ready = -20;
    }
}
