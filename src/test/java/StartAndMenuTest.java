import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 4: the default episode loads and plays, and its menu's buttons run their actions. */
public class StartAndMenuTest {

    static final int UP = -1, DOWN = -2, FIRE = -5;
    Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void defaultEpisodeLoadsPlaysAndStartsFromItsMenu() throws Exception {
        host = Host.start("internal");
        Kallisto p = host.player;
        assertEquals("Acme", p.publisher[0]);
        assertEquals("Hello", p.allStrings[0]);
        host.waitFor("the menu frame", () -> p.mode == 4);
        assertEquals(3, p.k);
        host.press(DOWN, "Start is focused", () -> p.aBtn == 0 && p.buttons[0].state == 2);
        host.press(FIRE, "the movie goes on", () -> p.k > 3);
        host.waitFor("the menu again", () -> p.mode == 4 && p.k == 3);
    }

    @Test
    public void exitButtonEndsTheMidlet() throws Exception {
        host = Host.start("internal");
        Kallisto p = host.player;
        host.waitFor("the menu frame", () -> p.mode == 4);
        host.press(UP, "Exit is focused", () -> p.aBtn == 1);
        host.press(FIRE, "the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != host.midlet);
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
