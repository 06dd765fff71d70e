/*
 * Each test builds a small episode with the episode helper, writes its files into the class path
 * and starts the host on it. It then waits on the player's public fields and presses keys through
 * the host where the test acts as a user. Every check first waits for a condition on the player,
 * because the frame thread runs apart from the test thread and could still be setting a field when
 * the test reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Jobs 3, 6, 11, 12 and 13: frame scripts, text input, saved tokens, pause and resume, test mode. */
public class JobsTest {

    Host host;

    @After
    public void stop() {
        // Each test starts its own player, so each must end that player's frame thread here before
        // the next test starts another.
        host.stop();
    }

    /** Frames of no cast, with the given 1-based script rows, ending in a rest. */
    static Episode episode(String name, int[] frameScripts, int[]... scripts) {
        Episode e = new Episode(name);
        e.frames = new int[frameScripts.length][];
        // A lone -1 marks a frame with no cast member. frameScripts is used as given, so its
        // length sets the frame count, and entry i names the 1-based script row that frame i runs:
        // {0, 1, 2} runs scripts[0] on frame 1 and scripts[1] on frame 2.
        for (int i = 0; i < frameScripts.length; i++) e.frames[i] = new int[] {-1};
        e.frameScripts = frameScripts;
        e.scripts = scripts;
        return e;
    }

    /**
     * A script row with id 9 and opcode 4; the tests that end in it wait for the player's mode to
     * become 4 before they assert.
     */
    static final int[] REST = {9, 4, 0, 0, 0, 0};

    @Test
    public void getframeFollowsTheStateTableAndTestScoreBranchesOnTheTokens() throws Exception {
        // Frames 1, 2, 3, 5, 6 and 7 run rows 1 to 6, and only frames 10 and 12 run the rest row.
        // So the final check that k is 10 means the branch on the tokens led to frame 10 and play
        // rested there rather than at 12.
        Episode e = episode("scripts", new int[] {0, 1, 2, 3, 0, 4, 5, 6, 0, 0, 7, 0, 7},
            new int[] {0, 13, 0, 0, 0, 0}, new int[] {1, 12, 3, 0, 0, 0}, new int[] {2, 24, 3, 0, 0, 0},
            new int[] {3, 24, 1, 0, 0, 0}, new int[] {4, 24, 2, 1, 0, 0}, new int[] {5, 25, 2, 9, 11, 2}, REST);
        // Two state rows of 27 columns, with column 26 holding the scene. Row 0 is zero except for
        // scene 3, and row 1 has column 0 set and scene 5. The test expects set[2] to end as 1,
        // the index of row 1.
        e.states = new int[2][27];
        e.states[0][26] = 3;
        e.states[1][0] = 1;
        e.states[1][26] = 5;
        // flags[4] is the frame rate, raised from 10 to 20 so the thirteen frames pass sooner.
        e.flags[4] = 20;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("a rest", () -> p.mode == 4);
        assertEquals("set state, then the second row's scene", 1, p.set[2]);
        assertArrayEquals(new int[] {0, 1, 1, 0}, p.tokens);
        assertEquals("score 2 is equal to 2", 10, p.k);
    }

    @Test
    public void textInputPutsTheTypedTextIntoTheStringsAndGoesOn() throws Exception {
        // Frames 1 and 4 rest, and button 0 shows on frame 1 with action 33 and n1 1. String 1 is
        // "old", which the test expects the typed text to replace.
        Episode e = episode("input", new int[] {0, 1, 0, 0, 1}, REST);
        e.strings = new String[] {"Name?", "old"};
        e.buttons = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 33, 1, 0, 20, 0, 0}};
        e.buttonFrames = new int[][] {{1, 0}};
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the menu", () -> p.mode == 4);
        // DOWN first focuses the button, setting aBtn to 0, and only then does FIRE open the form.
        host.press(Host.DOWN, "the button", () -> p.aBtn == 0);
        host.press(Host.FIRE, "the form", () -> host.midlet.display.getCurrent() instanceof Form);
        Form form = (Form) host.midlet.display.getCurrent();
        assertEquals("Name?", host.midlet.entry.getLabel());
        host.midlet.entry.setString("Ann");
        // The command goes in through the host's display access, the way the host delivers a soft
        // key, using a new Command labelled Done.
        MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess().commandAction(new Command("Done", Command.SCREEN, 1), form);
        // Resting again at k 4 shows that play went on past the button's frame to the next rest.
        host.waitFor("the movie goes on", () -> p.k == 4 && p.mode == 4);
        assertEquals("Ann", p.allStrings[1]);
    }

    @Test
    public void tokensSavedInOneStartComeBackInTheNext() throws Exception {
        // Frame 1 runs opcode 33 and frame 2 rests, showing the button with action 44 and n1 2,
        // which the test expects to set token 2.
        Episode e = episode("saved", new int[] {0, 1, 2}, new int[] {0, 33, 0, 0, 0, 0}, REST);
        e.buttons = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 44, 2, 1, 0, 0, 0}};
        e.buttonFrames = new int[][] {{2, 0}};
        e.flags[123] = 1;
        e.flags[130] = 4;
        // The files are written first and the episode is started by name, since the second start
        // loads "saved" again and needs the same files.
        e.write();
        host = Host.start("saved");
        Kallisto p = host.player;
        host.waitFor("the menu", () -> p.mode == 4);
        host.press(Host.DOWN, "the checkbox", () -> p.aBtn == 0);
        host.press(Host.FIRE, "token 2 set", () -> p.tokens[2] == 1);
        // This start's record store manager is kept and later set on the next start's emulator
        // before the episode loads. That way the tokens saved here are the ones that start reads.
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        host.stop();

        // The second start opens the default episode, the manager is set on the emulator it made,
        // and only then does load read the tokens as a fresh start.
        host = Host.start("internal");
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        host.load("saved");
        host.waitFor("the menu", () -> host.player.mode == 4);
        assertArrayEquals(new int[] {0, 0, 1, 0}, host.player.tokens);
    }

    @Test
    public void storingTokensWithNoStoreReportsItAndGoesOn() throws Exception {
        // The store is deleted first so that none exists; deleting an absent store throws, and
        // that exception is ignored.
        try {
            RecordStore.deleteRecordStore("sets");
        } catch (Exception none) {
        }
        host = Host.start(episode("nosets", new int[] {0, 1, 2}, new int[] {0, 32, 0, 0, 0, 0}, REST).write().name);
        Kallisto p = host.player;
        host.waitFor("the rest", () -> p.mode == 4);
        // 403 is the error the test expects Dat to hold after frame 1's script finds no store,
        // with play still reaching the rest.
        assertEquals(403, p.dat.error);
    }

    @Test
    public void timerStartsAtTheCurrentTimeWithFrameTimingOff() throws Exception {
        // Frame 1 runs opcode 2 with n1 1000, frame 2 runs opcode 6 and frame 3 rests; flags[122]
        // is set only in this test.
        Episode e = episode("timer", new int[] {0, 1, 2, 3}, new int[] {0, 2, 1000, 0, 0, 0}, new int[] {1, 6, 0, 0, 0, 0}, REST);
        e.flags[122] = 1;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the rest", () -> p.mode == 4);
        // The clock is cut to int the same way set[4] is compared, so the difference stays correct
        // even when the millisecond count no longer fits an int. A result under 700 ms means the
        // timer took the clock when it started.
        int late = (int) System.currentTimeMillis() - p.set[4];
        assertTrue("started " + late + " ms ago", late < 700);
    }

    @Test
    public void hiddenLoopHoldsShownGoesOnAndExitSavesTheTokens() throws Exception {
        // No frame here rests, so play keeps going. Frame 1 runs opcode 24 and frame 5 opcode 14
        // with n1 3, and the test waits for k to reach 3 before hiding the canvas.
        Episode e = episode("loop", new int[] {0, 1, 0, 0, 0, 2}, new int[] {0, 24, 1, 0, 0, 0}, new int[] {1, 14, 3, 0, 0, 0});
        e.flags[79] = 1;
        e.flags[123] = 1;
        e.flags[130] = 4;
        e.flags[133] = 1;
        host = Host.start(e.write().name);
        Kallisto p = host.player;
        host.waitFor("the loop", () -> p.k >= 3);
        // Showing another screen hides the canvas; the test expects ready to become 2 and k to
        // stay unchanged for 400 ms.
        host.midlet.display.setCurrent(new Form("away"));
        host.waitFor("hidden", () -> p.ready == 2);
        int k = p.k;
        Thread.sleep(400);
        assertEquals("held", k, p.k);
        host.midlet.display.setCurrent(p);
        host.waitFor("goes on", () -> p.k != k);
        // After the MIDlet is destroyed, the test expects byte 1 of record 1 in "sets" to be 1,
        // the saved token.
        MIDletBridge.getMIDletAccess(host.midlet).destroyApp(true);
        RecordStore sets = RecordStore.openRecordStore("sets", false);
        assertEquals(1, sets.getRecord(1)[1]);
        sets.closeRecordStore();
    }

    @Test
    public void testModeKeysStepFramesWithinTheCount() throws Exception {
        // There are fifteen frames and only frame 1 rests, so the key steps have room. From frame
        // 1, '3' goes to frame 2 and '6' to 12, and the second '6' stops at 14, the last frame,
        // instead of 22; the pause checks that it stays there.
        int[] scripts = new int[15];
        scripts[1] = 1;
        host = Host.start(episode("testmode", scripts, REST).write().name, "Test-Mode: true");
        Kallisto p = host.player;
        host.waitFor("the rest", () -> p.mode == 4);
        host.press('3', "next frame", () -> p.k == 2);
        host.press('6', "ten on", () -> p.k == 12);
        host.press('6', "the last frame", () -> p.k == 14);
        Thread.sleep(100);
        assertEquals(14, p.k);
    }
}
