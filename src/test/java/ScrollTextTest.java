/*
 * Both tests use one episode builder whose frame 2 shows a scrolling text field and rests. Each
 * test paints once so that the player fills scrollLines before the test reads it. scrollLines
 * holds {start, end} offsets into string 0, and buttons[0].n2 is read as the field's first visible
 * line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 5: a scrolling text field wraps its text, and UP and DOWN scroll it within its lines. */
public class ScrollTextTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * An episode whose frame 2 rests on a scrolling text field (button 0) showing text, with FIRE on
     * button 1 running the given action on the string "scrollB".
     */
    static Episode field(String name, String text, int action) {
        Episode e = new Episode(name);
        e.strings = new String[] {text, "scrollB"};
        e.cast = new int[][] {{25, 0, 10, 30, 0, 0}};
        // Button 0 is the field at x 10, y 30, 150 by 60, with action 25. Button 1 carries the
        // caller's action with n1 1, the index of "scrollB".
        e.buttons = new int[][] {{0, 0, 10, 30, 150, 60, 0, 0, 25, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, action, 1, 1, 0, 0, 0}};
        e.frames = new int[][] {{-1}, {-1}, {0}};
        e.buttonFrames = new int[][] {{2, 0, 1}};
        e.scripts = new int[][] {{0, 27, 1, 0, 0, 0}, {1, 4, 0, 0, 0, 0}};
        e.frameScripts = new int[] {0, 1, 2};
        e.flags[73] = 2;
        return e;
    }

    /**
     * Cuts one wrapped line out of string 0 using its start and end offsets.
     */
    static String line(Kallisto p, int i) {
        int[] l = (int[]) p.scrollLines.elementAt(i);
        return p.allStrings[0].substring(l[0], l[1]);
    }

    @Test
    public void upAndDownScrollTheLinesWithinTheirEnds() throws Exception {
        Episode e = field("scroll", "line one\nline two\nline three\nline four", 0);
        e.flags[152] = 1;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the text field", () -> p.mode == 4);
        // The lines are built during painting, so this paint must come before scrollLines is read.
        host.paint();
        assertEquals(4, p.scrollLines.size());
        assertEquals("line two", line(p, 1));
        // Four DOWNs are pressed on four lines: n2 is expected to stop at 3, the last line, and
        // the pause checks that the extra press did not move it further.
        for (int i = 0; i < 4; i++) host.press(Host.DOWN, "down", () -> true);
        host.waitFor("the last stop", () -> p.buttons[0].n2 == 3);
        Thread.sleep(100);
        assertEquals("first visible line", 3, p.buttons[0].n2);
        host.press(Host.UP, "up", () -> p.buttons[0].n2 == 2);
        for (int i = 0; i < 4; i++) host.press(Host.UP, "up", () -> true);
        host.waitFor("the first line", () -> p.buttons[0].n2 == 0);
        Thread.sleep(100);
        assertEquals(0, p.buttons[0].n2);
    }

    @Test
    public void wordsWiderThanTheFieldBreakWhereTheyStopFitting() throws Exception {
        String wide = "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM";
        host = Host.start(field("scrollwide", wide + " a " + wide, 0).write().name);
        Kallisto p = host.player;
        host.waitFor("the text field", () -> p.mode == 4);
        host.paint();
        StringBuilder text = new StringBuilder();
        // Joining every line must give back the whole text, so the breaks drop and add no
        // characters. The first line must also stop inside the first wide word.
        for (int i = 0; i < p.scrollLines.size(); i++) text.append(line(p, i));
        assertEquals(p.allStrings[0], text.toString());
        assertTrue("a line of " + line(p, 0), line(p, 0).length() > 1 && line(p, 0).length() < wide.length());
    }
}
