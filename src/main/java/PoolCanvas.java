import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PoolCanvas extends Canvas implements Runnable {
    public static int frameCounter;
    private static byte[] byteData;
    private static int[] intData;
    private static DataInputStream dataStream = null;
    private AudioClip[] sounds = new AudioClip[14];
    private byte phase;
    public static byte[] bitmapData;
    private static SpriteSheet currentForm;
    private static Image[] images = {null, null};
    private static int currentFontIndex = -1;
    private static byte buttonA;
    private static byte buttonB;
    private static byte buttonC;
    private static byte buttonD;
    private static int scrollX = 0;
    private static int nextTokenPos = 0;
    private static int cacheState = -1;
    public static int clipFlags;
    public static int keyState;
    public static int frameCounter2;
    public static int cameraX;
    public static int cameraY;
    public static boolean dirty2;
    public static int[] colorBuffer = new int[16];
    public static long lastTick = -1L;
    public static int[] pathBuffer;
    public static int[] levelOrder;
    public static boolean hasAdUrl;
    public static Actor firstSprite = null;
    public static Actor currentObject;
    public static int cursor = 0;
    public static int drawStars;
    public static int goldAmount;
    public static int optionSelected;
    public static int levelSlot;
    public static long currentTime;
    public static int fpsCount;

    public static final int randomInt(int bound) {
        // For bound > 0 the result is in 0..bound-1, because the remainder's magnitude is below
        // bound.
        int value = new Random().nextInt();
        if (bound > 0) {
            value %= bound;
        }

        if (value < 0) {
            return -value;
        }

        return value;
    }

    public static final int scaleColor(int color, int scale) {
        // Scales the colour so its brightest channel equals scale, keeping the ratios between
        // channels. 0x804020 with scale 255 gives 255, 127 and 63. scale must stay within 0..255
        // or a channel spills into the next one. Black divides by zero and throws
        // ArithmeticException.
        int red = (color & 16711680) >> 16;
        int green = (color & '\uff00') >> 8;
        int blue = (color & 255) >> 0;
        int brightest;
        int max;
        if ((max = red > green ? red : green) > blue) {
            brightest = max;
        } else {
            brightest = blue;
        }

        return (red * scale / brightest << 16) | (green * scale / brightest << 8) | (blue * scale / brightest << 0);
    }

    public static final int countBits(int value) {
        int count = 0;

        // The shift keeps the sign bit, so value must not be negative.
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    public static final int highestBitIndex(int value) {
        // Returns 31 for negative values and -1 for zero. For 0x50 it returns 6.
        int index = 31;

        while (value != 0) {
            if ((value & Integer.MIN_VALUE) != 0) {
                return index;
            }

            value <<= 1;
            --index;
        }

        return -1;
    }

    public static final String replaceAll(String text, String[] from, String[] to) {
        int keep = 0;
        int length = text.length();
        int[] lengths = new int[from.length];
        StringBuffer buffer = new StringBuffer(length);

        for (int k = 0; k < from.length; ++k) {
            lengths[k] = from[k].length();
        }

        int pos = 0;

        while (pos < length) {
            // Patterns are tried in array order, and the first match at a position wins. Matching
            // is case-sensitive, and to must have an entry for every entry of from.
            for (int idx = 0; idx < from.length; ++idx) {
                if (pos + lengths[idx] < length && text.regionMatches(false, pos, from[idx], 0, lengths[idx])) {
                    if (keep < pos) {
                        buffer.append(text.substring(keep, pos));
                    }

                    buffer.append(to[idx]);
                    pos = keep = pos + lengths[idx];
                    break;
                }
            }

            ++pos;
        }

        if (keep < length) {
            buffer.append(text.substring(keep, length));
        }

        return buffer.toString();
    }

    public static final String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) < 0) {
            return text;
        } else {
            StringBuffer buffer;
            (buffer = new StringBuffer(text)).delete(index, index + target.length());
            buffer.insert(index, replacement);
            return buffer.toString();
        }
    }

    public static final String formatInt(String text, int value) {
        // Only the first "%i" is replaced: "%i of %i" with 3 gives "3 of %i".
        return replaceFirst(text, "%i", Integer.toString(value));
    }

    public static final void drawWrappedText(Graphics graphics, String text, int x, int y, int fontIndex, int skipLines, int maxLines) {
        scrollX = 0;

        int skipped;
        for (skipped = 0; skipped < skipLines && nextToken(text) != null; ++skipped) {
            ;
        }

        String part;
        for (int line = 0; line < maxLines && (part = nextToken(text)) != null; ++line) {
            drawCentered(graphics, part, x, y, fontIndex);
            fontIndex = currentFontIndex;
            // Lines are spaced 1.25 line heights apart. With buttonD at 11, (5 * 11) >> 2 = 13.
            y += 5 * buttonD >> 2;
        }

    }

    // Marks the separators where lines have to break so that no line is wider than maxWidth.
    public static final String wrapText(String text, int maxWidth) {
        int extraWidth = 0;
        int wordWidth = 0;
        // Starting at minus one separator width means the first word on a line is not charged for
        // a leading separator.
        int lineWidth = -buttonB;
        int breakIndex = -1;
        if (text.length() == 0) {
            return text;
        } else {
            byte[] bytes = text.getBytes();

            for (int pos = 0; pos < bytes.length; ++pos) {
                // Space, '|', 127 and '-' end a word and are the possible break points.
                if (bytes[pos] != 32 && bytes[pos] != 124 && bytes[pos] != 127 && bytes[pos] != 45) {
                    if (bytes[pos] == 37 && pos + 1 < bytes.length && bytes[pos + 1] == 116) {
                        extraWidth += buttonC;
                    } else if (bytes[pos] != 95) {
                        byte glyph;
                        // bitmapData maps each byte to a glyph index. A negative entry means there
                        // is no glyph, and it is measured as one separator width.
                        if ((glyph = bitmapData[bytes[pos] & 255]) >= 0) {
                            // Assets.entries[35].data holds three bytes per glyph, and byte 1 is
                            // the width, read unsigned. Each glyph also adds buttonA.
                            wordWidth += (Assets.entries[35].data[glyph * 3 + 1] & 255) + buttonA;
                        } else {
                            wordWidth += buttonB;
                        }
                    }
                } else {
                    // If the word would not fit, the previous separator becomes a soft break (127)
                    // and the word starts the new line.
                    if (extraWidth + lineWidth + wordWidth + buttonB > maxWidth) {
                        bytes[breakIndex] = 127;
                        lineWidth = wordWidth;
                    } else {
                        lineWidth += wordWidth + buttonB;
                    }

                    // '|' is a hard break that also clears the tab width. An existing 127 only
                    // starts a new line.
                    if (bytes[pos] == 124) {
                        lineWidth = -buttonB;
                        extraWidth = 0;
                    } else if (bytes[pos] == 127) {
                        lineWidth = -buttonB;
                    }

                    wordWidth = 0;
                    breakIndex = pos;
                }
            }

            // The last word has no separator after it, so it is checked here.
            if (lineWidth + wordWidth + buttonB > maxWidth) {
                bytes[breakIndex] = 127;
            }

            return new String(bytes);
        }
    }

    private static final int countLines(String text) {
        // The count is one more than the number of hard and soft breaks, or 0 for an empty text.
        int lines = 1;
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            if (bytes[pos] == 124 || bytes[pos] == 127) {
                ++lines;
            }
        }

        if (bytes.length == 0) {
            return 0;
        } else {
            return lines;
        }
    }

    // Returns the next line of the text, or null once all lines have been returned.
    private static final String nextToken(String text) {
        String token;
        // The position lives in the statics scrollX and nextTokenPos, so only one text can be
        // walked at a time. Callers set scrollX to 0 to start over. A trailing break yields a
        // final empty line.
        if (scrollX == 0) {
            nextTokenPos = 0;
        }

        if (nextTokenPos == -1) {
            return null;
        } else {
            boolean found = false;
            byte[] bytes = text.getBytes();

            for (scrollX = nextTokenPos; scrollX < bytes.length; ++scrollX) {
                if (bytes[scrollX] == 124 || bytes[scrollX] == 127) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // Consecutive breaks yield an empty line. scrollX is stepped past the break so it
                // cannot stay 0, which the next call would read as a restart.
                if (scrollX - nextTokenPos == 0) {
                    token = "";
                    nextTokenPos = scrollX + 1;
                    ++scrollX;
                } else {
                    token = text.substring(nextTokenPos, scrollX);
                    nextTokenPos = scrollX + 1;
                }
            } else {
                token = text.substring(nextTokenPos, bytes.length);
                nextTokenPos = -1;
            }

            return token;
        }
    }

    private static final int maxLineWidth(String text) {
        if (text.length() == 0) {
            return 0;
        } else {
            int max = 0;
            scrollX = 0;

            String line;
            while ((line = nextToken(text)) != null) {
                int width;
                if ((width = measureText(line)) > max) {
                    max = width;
                }
            }

            return max;
        }
    }

    public static final int drawLines(Graphics graphics, String text, int x, int y, int fontIndex) {
        int lineCount = 0;
        scrollX = 0;

        String line;
        while ((line = nextToken(text)) != null) {
            drawCentered(graphics, line, x, y, fontIndex);
            fontIndex = currentFontIndex;
            y += buttonD;
            ++lineCount;
        }

        return lineCount;
    }

    public static final int drawCentered(Graphics graphics, String text, int x, int y, int fontIndex) {
        int width = measureText(text);
        // x is the centre of the text.
        drawStyledText(graphics, text, x - (width >> 1), y, fontIndex);
        return width;
    }

    private static final void setFontIndex(int fontIndex) {
        // currentFontIndex starts at -1, so the first call always sets the image. Index 0 uses
        // images[0], and every other index uses images[1].
        if (currentFontIndex != fontIndex) {
            currentFontIndex = fontIndex;
            if (currentFontIndex == 0) {
                currentForm.image = images[0];
            } else {
                currentForm.image = images[1];
            }

        }
    }

    public static final void drawStyledText(Graphics graphics, String text, int x, int y, int fontIndex) {
        int cursorX = 0;
        int cursorY = 0;
        int tabX = 0;
        setFontIndex(0);
        byte[] bytes = text.getBytes();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int pos = 0; pos < bytes.length; ++pos) {
            // The clip captured on entry is restored before every glyph, so a clip set while
            // drawing one glyph cannot cut off the next.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // '_' followed by '1' or '2' selects font 1 or 2, and any other byte selects 0. A
            // trailing '_' ends drawing.
            if (bytes[pos] == 95) {
                ++pos;
                if (pos >= bytes.length) {
                    return;
                }

                switch (bytes[pos]) {
                    case 49:
                        setFontIndex(1);
                        break;
                    case 50:
                        setFontIndex(2);
                        break;
                    default:
                        setFontIndex(0);
                        break;
                }
            } else if (bytes[pos] == 37 && pos + 1 < bytes.length && bytes[pos + 1] == 116) {
                // '%t' advances by one tab width, buttonC, and is not drawn.
                ++pos;
                tabX += buttonC;
            } else if (bytes[pos] == 124) {
                cursorX = 0;
                cursorY += buttonD;
                tabX = 0;
            } else if (bytes[pos] == 127) {
                // A soft break keeps the tab offset, so a wrapped line stays aligned under its
                // tab.
                cursorX = 0;
                cursorY += buttonD;
            } else {
                byte glyph = bitmapData[bytes[pos] & 255];
                // '^' followed by d, l, r or u draws glyph 74, 75, 76 or 73. With any other byte
                // after it, that byte is skipped and the '^' glyph is drawn.
                if (bytes[pos] == 94) {
                    ++pos;
                    if (pos >= bytes.length) {
                        return;
                    }

                    switch (bytes[pos]) {
                        case 100:
                            glyph = 74;
                            break;
                        case 108:
                            glyph = 75;
                            break;
                        case 114:
                            glyph = 76;
                            break;
                        case 117:
                            glyph = 73;
                            break;
                        default:
                            break;
                    }
                }

                if (glyph >= 0) {
                    int dy;
                    // Glyphs from 56 up, except 64 and 72, are drawn 3 pixels higher.
                    if (glyph >= 56 && glyph != 64 && glyph != 72) {
                        dy = -3;
                    } else {
                        dy = 0;
                    }

                    currentForm.renderer.drawSprite(currentForm, glyph, x + cursorX + tabX, y + cursorY + dy, 0, graphics);
                    cursorX += (Assets.entries[35].data[glyph * 3 + 1] & 255) + buttonA;
                } else {
                    cursorX += buttonB;
                }
            }
        }

    }

    // Draws the glyphs stacked top to bottom.
    public static final void drawPlainText(Graphics graphics, String text, int x, int y, int fontIndex) {
        int offsetY = 0;
        setFontIndex(fontIndex);
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            if (bytes[pos] == 95) {
                ++pos;
                if (pos >= bytes.length) {
                    return;
                }

                switch (bytes[pos]) {
                    case 49:
                        setFontIndex(1);
                        break;
                    case 50:
                        setFontIndex(2);
                        break;
                    default:
                        setFontIndex(0);
                        break;
                }
            } else {
                byte glyph = bitmapData[bytes[pos] & 255];
                if (bytes[pos] == 94) {
                    ++pos;
                    if (pos >= bytes.length) {
                        return;
                    }

                    switch (bytes[pos]) {
                        case 100:
                            glyph = 74;
                            break;
                        case 108:
                            glyph = 75;
                            break;
                        case 114:
                            glyph = 76;
                            break;
                        case 117:
                            glyph = 73;
                            break;
                        default:
                            break;
                    }
                }

                if (glyph < 0) {
                    offsetY += buttonB;
                } else {
                    currentForm.renderer.drawSprite(currentForm, glyph, x + 0, y + offsetY, 0, graphics);
                    // Byte 2 of the glyph metrics is used as the advance, since the glyphs run
                    // downward.
                    offsetY += (Assets.entries[35].data[glyph * 3 + 2] & 255) + buttonA;
                }
            }
        }

    }

    public static final int measureText(String text) {
        int width = 0;
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            // '_' and its selector byte add no width.
            if (bytes[pos] == 95) {
                ++pos;
            } else {
                byte glyph;
                if ((glyph = bitmapData[bytes[pos] & 255]) >= 0) {
                    width += (Assets.entries[35].data[glyph * 3 + 1] & 255) + buttonA;
                } else {
                    width += buttonB;
                }
            }
        }

        return width;
    }

    private static final void setSpacing(int spacingA, int spacingB, int spacingC, int spacingD) {
        buttonA = (byte) spacingA;
        buttonB = (byte) spacingB;
        buttonC = (byte) spacingC;
        buttonD = (byte) spacingD;
    }

    private static final void resetSpacing() {
        // Defaults are glyph spacing -1, separator width 4, tab width 20 and line height 11.
        buttonA = -1;
        buttonB = 4;
        buttonC = 20;
        buttonD = 11;
    }

    private final void setCacheState(int state) {
        if (cacheState != state) {
            cacheState = state;
            System.gc();
        }
    }

    private final void loadFonts() {
        requestResource(16);
        loadPendingResources(-1);
        bitmapData = loadBytes(16);
        // The font images and the sprite sheet are built only once. Later calls only reload
        // bitmapData.
        if (images[0] == null) {
            requestResource(150);
            requestResource(99);
            loadPendingResources(-1);
            images[0] = loadImage(99);
            currentForm = new SpriteSheet(150, -1);
            currentForm.image = images[0];
            releaseResource(99);
            releaseResource(150);
            requestResource(88);
            loadPendingResources(-1);
            images[1] = loadImage(88);
            loadPendingResources(-1);
            setCacheState(0);
            resetSpacing();
        }
    }

    // Queues a key event in a 16-entry ring buffer; the top bit carries the pressed flag.
    public static final void pushKeyEvent(int keyCode, int pressed) {
        // Any new event restarts the auto-repeat count.
        cameraY = 0;
        int nextTail = cameraX + 1 & 15;
        // When the ring is full, the whole queue is emptied and the key state cleared, instead of
        // only the newest event being dropped.
        if (nextTail == frameCounter2) {
            frameCounter2 = cameraX;
            keyState = 0;
            clipFlags = 0;
            cameraY = 0;
        } else {
            // Codes must be positive and below 2^23 so that bit 31 stays free for the pressed
            // flag. pressed must be 0 or 1.
            if (keyCode > 0 && keyCode < 8388608) {
                colorBuffer[cameraX] = (pressed << 31) | keyCode;
                cameraX = nextTail;
            }

        }
    }

    public static final void pollKeys(boolean ignoreEvents) {
        int held = 0;
        boolean done = false;
        boolean repeat = false;
        // If lastTick is set and more than a second has passed, all queued events and the key
        // state are dropped instead of replayed.
        if (lastTick != -1L && currentTime - lastTick > 1000L) {
            lastTick = -1L;
            frameCounter2 = cameraX;
            keyState = 0;
            clipFlags = 0;
            cameraY = 0;
        } else {
            if (keyState != 0) {
                // While any key is held, the repeat counter grows by at most 127 per poll. At 400
                // or more, and only when dirty2 is set, it fires and restarts at zero.
                cameraY += Math.min(fpsCount, 127);
                if (cameraY >= 400 && dirty2) {
                    cameraY = 0;
                    repeat = true;
                }
            }

            // colorBuffer is a ring of 16 events, read from frameCounter2 up to cameraX. held
            // collects the bits to flip in keyState during this poll.
            while (frameCounter2 != cameraX && !done) {
                int isPress = colorBuffer[frameCounter2] >>> 31;
                int mask = colorBuffer[frameCounter2] & Integer.MAX_VALUE;
                // This branch takes a second event for a key that was already flipped in this
                // poll. A press flips it again only if the key currently reads as released.
                if ((held & mask) != 0 && !ignoreEvents) {
                    if (isPress == 1) {
                        if (((keyState ^ held) & mask) == 0) {
                            held ^= mask;
                        }

                        frameCounter2 = frameCounter2 + 1 & 15;
                    } else {
                        int scan;
                        for (scan = frameCounter2; scan != cameraX && colorBuffer[scan] != colorBuffer[frameCounter2]; scan = scan + 1 & 15) {
                            ;
                        }

                        if (scan == cameraX) {
                            done = true;
                        } else {
                            frameCounter2 = frameCounter2 + 1 & 15;
                        }
                    }
                } else {
                    // The bit is flipped only when the current state differs from the one the
                    // event asks for, so repeated presses or releases change nothing.
                    if (((keyState ^ held) & mask) != (isPress == 1 ? mask : 0)) {
                        held ^= mask;
                    }

                    frameCounter2 = frameCounter2 + 1 & 15;
                }
            }

            // clipFlags keeps the state from before this poll, so keyState & ~clipFlags gives the
            // keys pressed since the last poll.
            clipFlags = keyState;
            keyState ^= held;
            if (repeat) {
                // On auto-repeat, every held key also reads as newly pressed.
                clipFlags = ~keyState;
            }

            // The two soft-key bits get a release queued as soon as they go down, so each press
            // reads as down for a single poll.
            if (((keyState & ~clipFlags) & '\u4000') != 0) {
                pushKeyEvent('\u4000', 0);
            }

            if (((keyState & ~clipFlags) & '\u8000') != 0) {
                pushKeyEvent('\u8000', 0);
            }
        }

    }

    /**
     * Each key maps to its own bit, so held keys combine in one int. -5 and 8 share a bit. Unknown
     * keys give 0, which pushKeyEvent ignores.
     */
    public static final int keyToFlag(int key) {
        switch (key) {
            case -7:
                return '\u8000';
            case -6:
                return '\u4000';
            case -5:
            case 8:
                return 2097152;
            case -4:
                return 524288;
            case -3:
                return 262144;
            case -2:
                return 1048576;
            case -1:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Table-based square root; the result is scaled by 128 and keeps the sign of the input.
    public static final int fastSqrt(int value) {
        int magnitude;
        // Zero returns 1, not 0.
        if ((magnitude = Math.abs(value)) == 0) {
            return 1;
        } else if (magnitude >= 65536) {
            // Every branch treats levelOrder[i], for i up to 255, as 16·sqrt(i). Shifting the
            // input right by 2n shifts its root right by n, so each range picks a shift that
            // brings the index into 64..255 and then shifts the root back. Example: 100000 uses
            // levelOrder[97] << 1 (314 with such a table), and the Newton step turns that into
            // 316, giving 316 << 7.
            int guess;
            if (magnitude >= 16777216) {
                if (magnitude >= 268435456) {
                    if (magnitude >= 1073741824) {
                        if (magnitude >= Integer.MAX_VALUE) {
                            return 1023;
                        }

                        guess = levelOrder[magnitude >> 24] << 8;
                    } else {
                        guess = levelOrder[magnitude >> 22] << 7;
                    }
                } else if (magnitude >= 67108864) {
                    guess = levelOrder[magnitude >> 20] << 6;
                } else {
                    guess = levelOrder[magnitude >> 18] << 5;
                }
            } else if (magnitude >= 1048576) {
                if (magnitude >= 4194304) {
                    guess = levelOrder[magnitude >> 16] << 4;
                } else {
                    guess = levelOrder[magnitude >> 14] << 3;
                }
            } else if (magnitude >= 262144) {
                guess = levelOrder[magnitude >> 12] << 2;
            } else {
                guess = levelOrder[magnitude >> 10] << 1;
            }

            // One Newton step refines the table estimate.
            int refined = (guess + 1 + magnitude / guess) / 2;
            int root = refined;
            if (refined * refined > magnitude) {
                --root;
            }

            int result = root << 7;
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        } else {
            if (magnitude >= 256) {
                int root;
                if (magnitude >= 4096) {
                    if (magnitude >= 16384) {
                        root = (levelOrder[magnitude >> 8] >> 0) + 1;
                    } else {
                        root = (levelOrder[magnitude >> 6] >> 1) + 1;
                    }
                } else if (magnitude >= 1024) {
                    root = (levelOrder[magnitude >> 4] >> 2) + 1;
                } else {
                    root = (levelOrder[magnitude >> 2] >> 3) + 1;
                }

                if (root * root > magnitude) {
                    --root;
                }

                int result = root << 7;
                if (value > 0) {
                    return result;
                } else {
                    return -result;
                }
            } else {
                // Below 256 the table entry is used directly. With 16·sqrt(i) in the table, 100
                // gives 10 << 7 = 1280.
                int result = levelOrder[magnitude] >> 4 << 7;
                if (value > 0) {
                    return result;
                } else {
                    return -result;
                }
            }
        }
    }

    // Angles run from 0 to 255 per turn; the table holds one quarter wave.
    public static final int sinLookup(int angle) {
        int index;
        // pathBuffer needs 65 entries, because the mirrored lookups reach index 64.
        if ((index = angle & 255) < 64) {
            return pathBuffer[index];
        } else if (index < 128) {
            return pathBuffer[128 - index];
        } else if (index < 192) {
            return -pathBuffer[index - 128];
        } else {
            return -pathBuffer[256 - index];
        }
    }

    public static final int cosLookup(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return pathBuffer[64 - index];
        } else if (index < 128) {
            return -pathBuffer[index - 64];
        } else if (index < 192) {
            return -pathBuffer[192 - index];
        } else {
            return pathBuffer[index - 192];
        }
    }

    /**
     * 1048576 is a quarter turn in cosInterp's units, so this returns the interpolated sine.
     */
    public static final int cosInterpMirror(int angle) {
        return cosInterp(1048576 - angle);
    }

    // The angle carries 14 fraction bits, interpolated linearly between table entries.
    public static final int cosInterp(int angle) {
        // A full turn is 256 << 14 = 4194304, and higher bits wrap away. When index + 1 reaches
        // 256, cosLookup wraps it to 0.
        int frac = angle & 16383;
        int index;
        int base = cosLookup(index = angle >> 14 & 255);
        return base + (int) ((long) frac * (cosLookup(index + 1) - base) >> 14);
    }

    public static final void initTables2() {
        byte[] data;
        int count;
        int offset;
        int index;
        if (pathBuffer == null) {
            requestResource(25);
            requestResource(20);
            loadPendingResources(-1);
            // Each table entry is four bytes, and bytes beyond a multiple of four are ignored.
            pathBuffer = new int[(count = (data = loadBytes(25)).length >> 2)];
            offset = 0;

            for (index = 0; index < count; ++offset) {
                pathBuffer[index] = readInt32(data, offset << 2);
                ++index;
            }
        }

        if (levelOrder == null) {
            levelOrder = new int[(count = (data = loadBytes(20)).length >> 2)];
            offset = 0;

            for (index = 0; index < count; ++offset) {
                levelOrder[index] = readInt32(data, offset << 2);
                ++index;
            }

            releaseResource(20);
            releaseResource(25);
        }

    }

    // Polynomial arctangent of a 14-bit fixed-point ratio, as an angle in 256ths of a turn.
    public static final int atanFixed(int value) {
        // 16384 stands for 1.0. Larger ratios use atan(r) = quarter turn - atan(1/r), and 2^42 /
        // value >> 14 is 1/r in the same 14-bit format.
        if (value > 16384) {
            return 64 - atanFixed((int) (4398046511104L / value >> 14));
        } else if (value < -16384) {
            return 192 - atanFixed((int) (4398046511104L / value >> 14));
        } else {
            value <<= 2;
            long squared = ((long) value * value) >> 16;
            // Example: 16384 (ratio 1) gives 32, an eighth of a turn. -16384 comes out as -32,
            // which & 0xff turns into 224.
            return (int) ((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16) - 21646L) * squared >> 16)
                    + 65527L) * value >> 16 << 8) / 411775L & 0xffL);
        }
    }

    /**
     * This works on the ratio x / y, so 0 points along positive y and 64 along positive x. y == 0
     * gives 192 for negative x and 64 otherwise, including x == 0. Negative y works from half a
     * turn, so x == 0 gives 128. The result is always 0..255.
     */
    public static final int atan2Fixed(int x, int y) {
        if (y == 0) {
            if (x < 0) {
                return 192;
            } else {
                return 64;
            }
        } else if (y < 0) {
            return (128 - atanFixed((int) (((long) x << 28) / (-y) >> 14))) & 0xff;
        } else {
            return atanFixed((int) (((long) x << 28) / y >> 14)) & 0xff;
        }
    }

    private final boolean hasSavedRecord(int slot) {
        // Returns true only if the store exists, the slot can be read and the slot's first byte is
        // not -1. Any error counts as no save.
        boolean found = false;

        try {
            String[] names;
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int idx = 0; idx < names.length; ++idx) {
                    byte[] data;
                    if (names[idx].compareTo("GLPool2DSaveBeta") == 0 && (data = loadRecord(slot)) != null && data[0] != -1) {
                        found = true;
                    }
                }
            }
        } catch (Exception ex) {
            ;
        }

        return found;
    }

    private static final boolean saveRecord(int slot, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta", true);

            // Empty records are appended until the store holds at least slot + 1 of them. Record
            // IDs start at 1.
            while (store.getNumRecords() < slot + 1) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(slot, data, 0, length);
            store.closeRecordStore();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static final byte[] loadRecord(int slot) {
        byte[] data = null;

        try {
            RecordStore store;
            int last = (store = RecordStore.openRecordStore("GLPool2DSaveBeta", false)).getNumRecords()
                    - 1;

            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                ;
            }

            // A slot past the last record, a missing store or any other failure gives null.
            if (slot <= last) {
                data = store.getRecord(slot);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ;
        }

        return data;
    }

    public static final int[] makeVector(int x, int y) {
        int[] v;
        (v = new int[2])[0] = x;
        v[1] = y;
        return v;
    }

    public static final int[] copyVector(int[] v) {
        int[] copy;
        (copy = new int[2])[0] = v[0];
        copy[1] = v[1];
        return copy;
    }

    public static final void copyVectorInto(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static final void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final int vectorLength(int[] v) {
        // Axis-aligned vectors skip the square root and are exact.
        if (v[0] == 0) {
            return Math.abs(v[1]);
        } else if (v[1] == 0) {
            return Math.abs(v[0]);
        } else {
            // Components carry 14 fraction bits. The sum of squares stays in that format, and
            // fastSqrt's factor of 128 brings the root back to it. Example: (3·16384, 4·16384)
            // sums to 409600, whose root is 640, and 640 << 7 = 81920 = 5·16384.
            return fastSqrt(
                    (int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14));
        }
    }

    public static final int squaredLength(int[] v) {
        return (int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14);
    }
}
