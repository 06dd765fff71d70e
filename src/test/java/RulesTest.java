/*
 * Every test shares one player, started on the default episode and resting in its menu, plus one
 * Dat built on it, and calls their parsers and helpers directly. Tests that set player fields,
 * such as the state table or the font data, change that shared player. So a field that another
 * test needs unchanged must be restored, as the font test does with flags[63].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: Dat's readers and parsers, and the player's helpers. */
public class RulesTest {

    static Host host;
    static Kallisto p;
    static Dat dat;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start("internal");
        p = host.player;
        host.waitFor("the menu", () -> p.mode == 4);
        dat = new Dat(p);
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * Encodes the values as big-endian 16-bit shorts, the same form the episode helper writes, so
     * the parsers get bytes laid out as on disk.
     */
    static byte[] shorts(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) out.writeShort(v);
        return bytes.toByteArray();
    }

    @Test
    public void shortDataEndsRowsAtMarkersAndStopsAtTheDataEnd() throws Exception {
        // Three rows of two: -3000 ends row 0, and row 1 gets 3 while the -3001 is not stored.
        // Then -5000 ends the data, so the 9s are never read and row 2 stays zero.
        int[][] rows = dat.fetchShortData(3, null, 2, shorts(1, 2, -3000, 3, -3001, -5000, 9, 9));
        assertArrayEquals(new int[][] {{1, 2}, {3, 0}, {0, 0}}, rows);
    }

    @Test
    public void intDataStopsAtTheRowMarkerOnlyAndLeavesTheRestZero() throws Exception {
        // Here -5000 is kept as a value and only -3000 stops the read; the 7 after it is never
        // read, so slot 2 stays 0.
        assertArrayEquals(new int[] {5, -5000, 0}, dat.fetchIntData(3, null, shorts(5, -5000, -3000, 7)));
    }

    @Test
    public void frameDataMakesAFrameOfEachRowAndDropsAnUnendedOne() throws Exception {
        // The 7 is not followed by -3000, so no third Frameo is made and that slot stays null.
        Frameo[] f = dat.fetchFrameoData(3, null, shorts(1, 2, -3000, -1, -3000, 7, -5000));
        assertArrayEquals(new int[] {1, 2}, f[0].data);
        assertEquals(1, f[1].castNum);
        assertNull(f[2]);
    }

    @Test
    public void stringDataSplitsAtBarsAndKeepsEmptyStrings() {
        // The empty string between the two bars is kept, while "d" has no closing bar, so slot 3
        // stays null.
        assertArrayEquals(new String[] {"ab", "", "c", null}, dat.fetchStringData(null, "ab||c|d".getBytes(), 4));
    }

    @Test
    public void listsSplitIntoNumbersAndStrings() {
        assertArrayEquals(new int[] {3, 10, 7}, dat.intby1("3,10,7", ",", "3"));
        // getOffset sums the entries before the index: 100 + 250 = 350.
        assertEquals(350, dat.getOffset(new int[] {100, 250, 80}, 2));
        // The empty piece after the comma is kept, and slot 2 stays null.
        assertArrayEquals(new String[] {"a", "", null}, p.stringby1("a,", ",", 3));
        assertEquals("b", dat.getTagValue("<a>b</a>", "a"));
        // Without a closing tag the value is null.
        assertNull(dat.getTagValue("<a>b", "a"));
    }

    @Test
    public void checkStateTakesTheFirstMatchingRowOrNone() {
        int[] first = new int[27], second = new int[27];
        // Row 0 of the table is zeros, and rows 1 and 2 both match state {1, 1}. The first match
        // wins, giving scene 8 and leaving its row index 1 in set[2]. State {0, 1} matches no row
        // and gives -1.
        first[0] = first[1] = second[0] = second[1] = 1;
        first[26] = 8;
        second[26] = 9;
        p.stateList = new int[][] {new int[27], first, second};
        p.flags[91] = 2;
        p.flags[92] = 3;
        p.state = new int[] {1, 1};
        assertEquals(8, p.checkState());
        assertEquals(1, p.set[2]);
        p.state = new int[] {0, 1};
        assertEquals(-1, p.checkState());
    }

    @Test
    public void pauseTimeOwesEachFrameItsSliceSinceTheLastJump() {
        // At 10 fps the test expects frame 13 to be owed a wait of more than 300 and at most 600
        // ms, and frame 8 to be owed none.
        p.resetFramerate(10);
        int owed = p.getPauseTime(13);
        assertTrue("owed " + owed, owed > 300 && owed <= 600);
        assertEquals(0, p.getPauseTime(8));
    }

    @Test
    public void buttonAreaCountsBothEdges() {
        // Points at 10 and 30 on either axis count as inside, while 9 and 31 are outside, so both
        // ends of the 10-to-30 span belong to the area.
        Pushbtn b = new Pushbtn(0, 10, 10, 0, 20, 20, 0, 0, 0, 0, 0, 0);
        assertTrue(b.contains(10, 30));
        assertTrue(b.contains(30, 10));
        assertFalse(b.contains(9, 20));
        assertFalse(b.contains(20, 31));
    }

    @Test
    public void textFontMapsStyleAndSize() {
        // As the assertions expect, column 1 picks the style (1 bold, 2 italic, 7 plain) and
        // column 2 the size (10 small, 13 medium, 14 large). With flags[63] at 1, even size 14
        // comes out small.
        p.fontData = new int[][] {{0, 1, 10, 0}, {1, 2, 13, 0}, {2, 7, 14, 0}};
        Font small = p.getTextFont(0), medium = p.getTextFont(1), large = p.getTextFont(2);
        assertEquals(Font.STYLE_BOLD, small.getStyle());
        assertEquals(Font.SIZE_SMALL, small.getSize());
        assertEquals(Font.STYLE_ITALIC, medium.getStyle());
        assertEquals(Font.SIZE_MEDIUM, medium.getSize());
        assertEquals(Font.STYLE_PLAIN, large.getStyle());
        assertEquals(Font.SIZE_LARGE, large.getSize());
        p.flags[63] = 1;
        assertEquals(Font.SIZE_SMALL, p.getTextFont(2).getSize());
        p.flags[63] = 0;
    }
}
