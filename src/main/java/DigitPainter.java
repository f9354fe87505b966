import javax.microedition.lcdui.Graphics;

/**
 * Draws numbers and note names in a 3x5 pixel font for the editor's bottom bar, right-aligned at
 * x with the bottom row at y.
 */
final class DigitPainter {
    /**
     * Each character's glyph sits at the same index in GLYPHS. A character missing here makes
     * indexOf return -1, and the glyph lookup then throws.
     */
    private static final String CHARS = "0123456789.-#CDEFGAB";
    /** One octal digit per row, top row first; the high bit of a row is its left pixel. */
    private static final int[] GLYPHS = {075557, 026227, 071747, 071717, 055711, 074717, 074757,
            071222, 075757, 075717, 000002, 000700, 057575, 074447, 065556, 074647, 074644, 074557,
            025755, 065656};
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Draws value with the given count of decimals, so 125 with 2 decimals reads 1.25. */
    static void draw(Graphics g, int value, int decimals, int x, int y, int highlight) {
        String text = "" + Math.abs(value);
        if (decimals > 0) {
            while (text.length() <= decimals) text = "0" + text;
            text = text.substring(0, text.length() - decimals) + "." + text.substring(text.length() - decimals);
        }
        drawText(g, value < 0 ? "-" + text : text, x, y, highlight);
    }

    /** Draws the name of a note within the octave, 0 being C. */
    static void drawNote(Graphics g, int note, int x, int y, int highlight) {
        // The second modulo keeps negative notes in 0 to 11, so -1 names B.
        drawText(g, NOTES[(note % 12 + 12) % 12], x, y, highlight);
    }

    private static void drawText(Graphics g, String text, int x, int y, int highlight) {
        g.setColor(highlight != 0 ? 0x800000 : 0);
        // Each character takes 4 columns, 3 lit and a gap. Two characters start at x-7, and the
        // second lights x-3 to x-1.
        int left = x - 4 * text.length() + 1;
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS[CHARS.indexOf(text.charAt(i))];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((glyph >> ((4 - row) * 3 + 2 - col) & 1) != 0)
                        g.fillRect(left + 4 * i + col, y - 4 + row, 1, 1);
        }
    }
}
