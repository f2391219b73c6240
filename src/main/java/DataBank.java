import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite definition: the frames of an image and the animations over them. A definition is
 * resource N (/N.bin):
 *   u8 frame count, then 3 bytes a frame: source y, width, height (frames with the same source y
 *   lie left to right in the image, in order);
 *   u8 animation count, then for each: u8 length, then [0] ticks a frame (0: it stands still) and
 *   [1..] frame indices;
 *   optionally then s8 dx, s8 dy a frame: where the frame is drawn from the place its item's anchor
 *   gives (the cursor and the down scroll arrow hang below their point, the up arrow above it).
 * Loaded definitions are kept by descriptor id in entries (entry 35 is the font: its frames are the
 * glyphs, so data holds three bytes a glyph with the width at 1 and the height at 2).
 */
public final class DataBank {
    public static DataBank[] entries = new DataBank[256];
    // Definitions already read, by resource id.
    private static DataBank[] loaded = new DataBank[256];

    public byte[] data;
    public byte[][] sequences;
    // Offsets of the frames (dx, dy), null for none.
    public byte[] offsets;
    private short[] sourceX;

    private DataBank(byte[] file) {
        int count = file[0] & 0xff;
        data = new byte[count * 3];
        System.arraycopy(file, 1, data, 0, count * 3);
        sourceX = new short[count];
        // A frame's source x is the sum of the widths of earlier frames with the same source y:
        // frames 10 and 12 wide in one row start at 0 and 10.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < i; j++) {
                if (data[j * 3] == data[i * 3]) sourceX[i] += data[j * 3 + 1] & 0xff;
            }
        }
        int pos = 1 + count * 3;
        // pos now points at the animation count, just after the frame table.
        sequences = new byte[file[pos++] & 0xff][];
        for (int a = 0; a < sequences.length; a++) {
            sequences[a] = new byte[file[pos++] & 0xff];
            System.arraycopy(file, pos, sequences[a], 0, sequences[a].length);
            pos += sequences[a].length;
        }
        // Offsets are read only when bytes remain after the animations.
        if (pos < file.length) {
            offsets = new byte[count * 2];
            System.arraycopy(file, pos, offsets, 0, count * 2);
        }
    }

    /**
     * Returns definition resource id, reading it on first use, and enters it under every
     * descriptor of table 149 that names it.
     */
    public static DataBank load(int id) {
        if (loaded[id] == null) {
            loaded[id] = new DataBank(GameCanvas.loadBytes(id));
            byte[] table = GameCanvas.loadBytes(149);
            // Table 149 holds 9-byte records, the definition id first; several descriptors may
            // share one definition.
            for (int d = 0; d < table.length / 9; d++) {
                if (GameCanvas.readInt32(table, d * 9) == id) entries[d] = loaded[id];
            }
        }
        return loaded[id];
    }

    /**
     * Draws frame f of item's image at (x, y); anchor is a Graphics anchor, 0 meaning top left.
     */
    public void drawSprite(MenuItem item, int f, int x, int y, int anchor, Graphics g) {
        if (item.image == null) return;
        // A frame draws through a clip of its own rectangle, whatever clip the caller left (the
        // name letters and slot texts are drawn outside the clip their callers set last).
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, data[f * 3 + 1] & 0xff, data[f * 3 + 2] & 0xff);
        g.drawRegion(item.image, sourceX[f], data[f * 3] & 0xff, data[f * 3 + 1] & 0xff, data[f * 3 + 2] & 0xff,
                item.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        // The caller's clip is put back.
        g.setClip(cx, cy, cw, ch);
    }
}
