/*
 * Each test writes an episode whose last frame rests, starts the host on it and waits for that
 * rest. It then paints a frame itself and reads the pixels by colour with the host's box helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 2: frames advance at the episode's rate and their cast members are drawn. */
public class PlayMovieTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void framesAdvanceAtTheirRateAndDrawTheirMembers() throws Exception {
        Episode e = new Episode("movie");
        // Colour 4 is added as green, 0x00a000, so the rectangle (cast member 0, param 4) can be
        // found by that colour.
        e.colors = new int[][] {{0, 0, 0}, {255, 255, 255}, {255, 0, 0}, {0, 0, 255}, {0, 160, 0}};
        e.fonts = new int[][] {{0, 0, 12, 0}, {1, 1, 12, 3}};
        e.strings = new String[] {"Title", "MMMMMMMM", "MM", "M"};
        e.locs = new int[][] {{0}, {1, 2, 3}};
        // Member 0 sits at x 20, y 30 and is 50 wide and 20 high, so it covers x 20 to 69 and y 30
        // to 49, the expected box. Member 1 is placed at x 20, y 80, and member 2 at x 88, y 110.
        e.cast = new int[][] {{1, 4, 20, 30, 50, 20}, {8, 0, 20, 80, 0, 0}, {13, 1, 88, 110, 1, -1114}};
        e.frames = new int[12][];
        for (int i = 0; i < 11; i++) e.frames[i] = new int[] {-1};
        e.frames[11] = new int[] {0, 1, 2};
        e.scripts = new int[][] {{0, 4, 0, 0, 0, 0}};
        e.frameScripts = new int[12];
        e.frameScripts[11] = 1;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        // Timing starts at frame 1 rather than 0, which leaves the start-up out. Going from frame
        // 1 to the rest at 11 should take about 1000 ms, and the bounds of 700 and 5000 leave room
        // for timer slack either way.
        host.waitFor("frame 1", () -> p.k >= 1);
        long t0 = System.currentTimeMillis();
        host.waitFor("the last frame", () -> p.mode == 4);
        long took = System.currentTimeMillis() - t0;
        // Ten frames at 10 fps.
        assertTrue("took " + took, took >= 700 && took < 5000);

        int[] px = host.paint();
        assertEquals("rectangle", 20 + "," + 30 + "," + 69 + "," + 49, join(host.box(px, 0x00a000)));
        int[] text = host.box(px, 0x000000);
        assertTrue("text line", text[0] >= 20 && text[1] > 60 && text[3] <= 85);
        // Each line of the multiline text is centred on x 88.
        int[] lines = host.box(px, 0x0000ff);
        assertTrue("lines " + join(lines), Math.abs((lines[0] + lines[2]) / 2 - 88) <= 2);
    }

    @Test
    public void wordHighlightMovesPastAnEmptyLine() throws Exception {
        Episode e = new Episode("words");
        e.strings = new String[] {"one two", "three"};
        e.locs = new int[][] {{0, -1, 1}};
        e.cast = new int[][] {{14, 0, 10, 40, 0, 0}};
        e.frames = new int[][] {{-1}, {0}};
        e.scripts = new int[][] {{0, 4, 0, 0, 0, 0}};
        e.frameScripts = new int[] {0, 1};
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the text frame", () -> p.mode == 4);
        // Paints move the highlight on, so up to six are made, stopping once set[55] reaches 2.
        for (int i = 0; i < 6 && p.set[55] < 2; i++) host.paint();
        assertEquals("the highlight's line", 2, p.set[55]);
    }

    static String join(int[] b) {
        return b[0] + "," + b[1] + "," + b[2] + "," + b[3];
    }
}
