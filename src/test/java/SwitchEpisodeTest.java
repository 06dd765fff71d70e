/*
 * Each test writes small episodes, starts a Host on one, and checks that the player switches to
 * episode scrollB. In the first test the switch comes from pressing fire on scrollA's text field,
 * and in the second from a hand-built episode's script. waitForB holds the checks both tests
 * share, and the host field lets the @After method stop whichever player a test started.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 10: Open episode and join episode load another episode's strings and frames. */
public class SwitchEpisodeTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Waits until scrollB is the loaded episode, ready is 1 and mode is 4. It then checks
     * scrollB's string and its three frames, and paints before reading scrollLines, which must
     * hold one line whose entry at index 1 is 10.
     */
    static void waitForB(Host host) throws Exception {
        Kallisto p = host.player;
        host.waitFor("episode scrollB", () -> "scrollB".equals(p.internal) && p.ready == 1 && p.mode == 4);
        assertEquals("short text", p.allStrings[0]);
        assertEquals(3, p.frames.length);
        host.paint();
        assertEquals(1, p.scrollLines.size());
        assertEquals(10, ((int[]) p.scrollLines.elementAt(0))[1]);
    }

    @Test
    public void openEpisodeLoadsTheOtherEpisodeAndItsScrollText() throws Exception {
        // scrollB is written before the host starts, so it already exists when fire on scrollA's
        // field asks for it.
        ScrollTextTest.field("scrollB", "short text", 0).write();
        Episode a = ScrollTextTest.field("scrollA", "a longer text\nthat has\nthree lines", 10).write();
        host = Host.start(a.name);
        host.waitFor("the text field", () -> host.player.mode == 4);
        host.paint();
        host.key(Host.FIRE);
        waitForB(host);
    }

    @Test
    public void joinEpisodeScriptLoadsTheOtherEpisode() throws Exception {
        ScrollTextTest.field("scrollB", "short text", 0).write();
        // This episode has no text field, so only its script can bring scrollB in.
        Episode j = new Episode("joiner");
        j.strings = new String[] {"scrollB"};
        j.frames = new int[][] {{-1}, {-1}};
        j.scripts = new int[][] {{0, 31, 0, 0, 0, 0}};
        j.frameScripts = new int[] {0, 1};
        host = Host.start(j.write().name);
        waitForB(host);
    }
}
