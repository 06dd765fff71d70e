import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

/** Job 7: the episode's sounds load, a frame script plays one, and # or a jump stops it. */
public class SoundTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** Frame 1 plays sound 0 looping; frame 2 rests in a menu, frame 3 too. */
    static Episode sounds(String name, String list) {
        Episode e = new Episode(name);
        e.strings = new String[] {list};
        e.frames = new int[][] {{-1}, {-1}, {-1}, {-1}};
        e.scripts = new int[][] {{0, 3, 0, 1, -1, 0}, {1, 4, 0, 0, 0, 0}};
        e.frameScripts = new int[] {0, 1, 2, 2};
        e.flags[7] = 1;
        e.flags[8] = 1;
        e.flags[104] = 1;
        return e;
    }

    /** The host's Player answers CLOSED to getState, so this asks the line under it. */
    static boolean playing(Player player) throws Exception {
        Field f = player.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        Clip clip = (Clip) f.get(player);
        return clip != null && clip.isRunning();
    }

    @Test
    public void scriptPlaysTheSoundAndPoundStopsIt() throws Exception {
        host = Host.start(sounds("sound", "beep.wav").write().name);
        Kallisto p = host.player;
        host.waitFor("the menu", () -> p.mode == 4);
        assertEquals(2, p.k);
        assertEquals(0, p.set[9]);
        assertTrue("playing", playing(p.sound.players[0]));
        host.press(Canvas.KEY_POUND, "sound off", () -> p.set[11] == 1);
        assertFalse("playing", playing(p.sound.players[0]));
    }

    @Test
    public void aMissingSoundFailsToLoadAndItsFrameMovesOn() throws Exception {
        host = Host.start(sounds("nosound", "missing.wav").write().name);
        Kallisto p = host.player;
        assertFalse(p.sound.initSound(p.sounds, "sound_dir/"));
        host.waitFor("the menu", () -> p.mode == 4);
        assertEquals(3, p.k);
    }
}
