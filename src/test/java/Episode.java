import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an episode's files (laid out as ../shared/episode-format.md says) from readable arrays into
 * the test class path, where the player's Dat reads them. write() sets the count flags.
 */
class Episode {

    final String name;
    final int[] flags = new int[256];
    String[] strings = {};
    int[][] colors = {{0, 0, 0}, {255, 255, 255}, {255, 0, 0}, {0, 0, 255}};
    int[][] fonts = {{0, 0, 12, 0}};
    int[][] locs = {};          // per text location: string indexes
    int[][] cast = {};          // per member: type, param, x, y, w, h
    int[][] frames = {};        // per frame: cast member indexes, or -1 alone
    int[][] scripts = {};       // id, opcode, n1, n2, n3, n4
    int[] frameScripts;         // per frame: 0 or the 1-based script row
    int[][] buttons = {};       // id, im0, x, y, w, h, -, state, action, n1, n2, n3, n4, type
    int[][] buttonFrames = {};  // frame, button indexes
    int[][] states = {};        // state rows; column 26 is the scene

    Episode(String name) {
        this.name = name;
        flags[4] = 10;   // fps
        flags[16] = 1;   // fonts and text
        flags[38] = 5;   // play
        flags[40] = 1;   // white canvas
        flags[91] = 4;   // states
        flags[93] = 27;  // state columns
        flags[132] = 4;  // tokens
    }

    Episode write() throws IOException {
        flags[2] = frames.length;
        flags[3] = scripts.length > 0 ? 1 : 0;
        flags[10] = buttons.length;
        flags[11] = buttons.length > 0 ? 1 : 0;
        flags[22] = locs.length;
        flags[26] = colors.length;
        flags[30] = fonts.length;
        flags[31] = strings.length;
        flags[36] = cast.length;
        flags[56] = scripts.length;
        flags[92] = states.length;
        flags[149] = buttonFrames.length;
        if (frameScripts == null) frameScripts = new int[frames.length];
        StringBuilder text = new StringBuilder();
        for (String s : strings) text.append(s).append('|');
        File dir = new File(Episode.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + "data.prm"))) {
            out.write(text.toString().getBytes("ISO-8859-1"));
        }
        values(dir, "data_008.prm", flags);
        rows(dir, "data_010.prm", colors);
        rows(dir, "data_009.prm", fonts);
        rows(dir, "data_007.prm", locs);
        rows(dir, "data_013.prm", states);
        rows(dir, "data_002.prm", frames);
        rows(dir, "data_006.prm", scripts);
        values(dir, "data_004.prm", frameScripts);
        values(dir, "data_011.prm", new int[0]);
        rows(dir, "data_005.prm", buttons);
        rows(dir, "data_003.prm", buttonFrames);
        for (int c = 0; c < 6; c++) {
            int[] column = new int[cast.length];
            for (int i = 0; i < cast.length; i++) column[i] = cast[i][c];
            values(dir, "data_001_" + c + ".prm", column);
        }
        return this;
    }

    private void values(File dir, String file, int[] values) throws IOException {
        rows(dir, file, new int[][] {values}, -3000, null);
    }

    private void rows(File dir, String file, int[][] rows) throws IOException {
        rows(dir, file, rows, -3000, -5000);
    }

    private void rows(File dir, String file, int[][] rows, int rowEnd, Integer end) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + file)))) {
            for (int[] row : rows) {
                for (int v : row) out.writeShort(v);
                out.writeShort(rowEnd);
            }
            if (end != null) out.writeShort(end);
        }
    }
}
