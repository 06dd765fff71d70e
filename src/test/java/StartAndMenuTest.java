/*
 * Most tests start the default episode, whose menu rests at frame 3 with Start at button 0,
 * reached by DOWN, and Exit at button 1, reached by UP. The other tests build their own episodes,
 * one for a jump from an answer bank and one for a menu that scrolls. Each press waits on the
 * player's fields, so every step is checked only after the player has handled it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 4: the default episode loads and plays, and menus and buttons run their actions. */
public class StartAndMenuTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void defaultEpisodeLoadsPlaysAndStartsFromItsMenu() throws Exception {
        host = Host.start("internal");
        Kallisto p = host.player;
        // publisher and allStrings are read straight after start, which has already waited for the
        // load.
        assertEquals("Acme", p.publisher[0]);
        assertEquals("Hello", p.allStrings[0]);
        host.waitFor("the menu frame", () -> p.mode == 4);
        assertEquals(3, p.k);
        // Focus shows both in aBtn and in the button's state, which becomes 2.
        host.press(Host.DOWN, "Start is focused", () -> p.aBtn == 0 && p.buttons[0].state == 2);
        host.press(Host.FIRE, "the movie goes on", () -> p.k > 3);
        host.waitFor("the menu again", () -> p.mode == 4 && p.k == 3);
    }

    @Test
    public void exitButtonEndsTheMidlet() throws Exception {
        host = Host.start("internal");
        Kallisto p = host.player;
        host.waitFor("the menu frame", () -> p.mode == 4);
        host.press(Host.UP, "Exit is focused", () -> p.aBtn == 1);
        // Exit ends the MIDlet, so the emulator's current MIDlet is no longer this one.
        host.press(Host.FIRE, "the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != host.midlet);
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startAfterTimeInTheMenuKeepsTheFrameRate() throws Exception {
        host = Host.start("internal");
        Kallisto p = host.player;
        host.waitFor("the menu frame", () -> p.mode == 4);
        // The menu is left waiting 1.2 s before Start, which is longer than the 600 ms the three
        // frames take.
        Thread.sleep(1200);
        host.press(Host.DOWN, "Start is focused", () -> p.aBtn == 0);
        // A new entry in screens marks the menu as shown again; the size is taken before FIRE so
        // that the wait counts only later entries.
        int shown = p.screens.size();
        long t0 = System.currentTimeMillis();
        host.press(Host.FIRE, "the menu again", () -> p.screens.size() > shown);
        // Frames 4, 5 and 3 at 5 fps take 600 ms; racing frames take next to none.
        assertTrue(System.currentTimeMillis() - t0 >= 300);
    }

    @Test
    public void answerBankJumpRunsTheTargetScriptOnce() throws Exception {
        Episode e = new Episode("bank");
        // At one frame a second, frame 2 is held long enough for RIGHT to arrive while it shows.
        e.flags[4] = 1;
        e.frames = new int[][] {{-1}, {-1}, {-1}, {-1}, {-1}};
        // Frame 1 runs the answer-bank row, frame 3 runs the row the test expects to set token 0,
        // and frame 4 rests. Token 0 must be exactly 1 after RIGHT.
        e.scripts = new int[][] {{0, 8, 3, 3, 0, 3}, {1, 24, 0, 1, 0, 0}, {2, 4, 0, 0, 0, 0}};
        e.frameScripts = new int[] {0, 1, 0, 2, 3};
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the frame after the answer bank", () -> p.k == 2);
        host.press(Host.RIGHT, "the menu", () -> p.mode == 4);
        assertEquals(1, p.tokens[0]);
    }

    @Test
    public void highlightOfAScrolledMenuFollowsTheScroll() throws Exception {
        Episode e = new Episode("scrollmenu");
        e.strings = new String[] {"i0", "i1", "i2", "i3", "i4", "i5", "i6", "i7"};
        e.locs = new int[8][];
        e.cast = new int[8][];
        e.buttons = new int[8][];
        for (int i = 0; i < 8; i++) {
            e.locs[i] = new int[] {i};
            // Item i is text at y 20 + 20 i, running from 20 to 160, with a button at the same
            // place.
            e.cast[i] = new int[] {8, i, 10, 20 + 20 * i, 0, 0};
            e.buttons[i] = new int[] {i, i, 10, 20 + 20 * i, 0, 0, 0, 0, 14, 0, 0, 0, 0, 5};
        }
        e.frames = new int[][] {{-1}, {0, 1, 2, 3, 4, 5, 6, 7}};
        e.buttonFrames = new int[][] {{1, 0, 1, 2, 3, 4, 5, 6, 7}};
        e.scripts = new int[][] {{0, 4, 1, 0, 1, 20}};
        e.frameScripts = new int[] {0, 1};
        e.flags[99] = e.flags[100] = e.flags[101] = 2;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the menu", () -> p.mode == 4);
        for (int i = 0; i < 7; i++) {
            int n = i;
            // n is a copy because the lambda needs an effectively final value; each DOWN moves
            // cBtn on by one item, from 0 up to 6.
            host.press(Host.DOWN, "item " + n, () -> p.cBtn == n);
        }
        // Item 6 sits at y 140; scrolled by 6 * 20 its text and highlight are near y 20.
        int[] red = host.box(host.paint(), 0xff0000);
        assertTrue("highlight at y " + red[3], red[3] < 40);
        host.press(Host.LEFT, "LEFT steps back", () -> p.cBtn == 5);
    }
}
