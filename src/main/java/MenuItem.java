import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite, text label or panel on screen. What it is comes from its descriptor (type, a record of
 * table 149): a sprite definition with an image; no definition and frame byte -2, a plain panel
 * (frame x animation pixels); otherwise, for the label items GameCanvas.labelSlots hands out, the
 * text GameCanvas.labels[animation] from line scroll on, drawn with the font. Shown items are
 * drawn by render in layer order. An item with backBuffered set, or frozen (suspended), lives in the back
 * buffer: it is painted there only when dirty, moved or on a new frame, and what it covered is kept
 * so that clearBehind can put it back. The others are painted onto the screen every frame.
 */
public final class MenuItem {
    // Colour themes: panel fill, outline, inner outline, rounded panel fill and outline, and the
    // colour of the theme's swatch.
    public static final int[][] themeData = {
        {0x10204a, 0xfff9ff, 0x7893f3, 0x203a7a, 0x8fa8ff, 0x8fa8ff},
        {0x4a1010, 0xfff9ff, 0xf37878, 0x7a2020, 0xff8f8f, 0xff8f8f},
        {0x104a18, 0xfff9ff, 0x78f388, 0x207a2c, 0x8fff9c, 0x8fff9c},
        {0x34104a, 0xfff9ff, 0xc078f3, 0x55207a, 0xd38fff, 0xd38fff},
        {0x4a3010, 0xfff9ff, 0xf3b878, 0x7a5220, 0xffcf8f, 0xffcf8f},
        {0x104a48, 0xfff9ff, 0x78f3ee, 0x207a76, 0x8ffffa, 0x8ffffa},
        {0x303030, 0xfff9ff, 0xb0b0b0, 0x505050, 0xd0d0d0, 0xd0d0d0},
        {0x4a4010, 0xfff9ff, 0xf3e078, 0x7a6a20, 0xfff08f, 0xfff08f},
        {0x4a1038, 0xfff9ff, 0xf378d0, 0x7a205e, 0xff8fe0, 0xff8fe0},
        {0x000000, 0xfff9ff, 0x808080, 0x202020, 0xa0a0a0, 0xa0a0a0}
    };
    /**
     * Index into themeData.
     */
    private static int theme;
    // The aim guide's stripes: pairs of length and colour.
    private static final int[] GUIDE = {4, 0xffffff, 3, 0x909090};
    // Every animation frame lasts its ticks times this.
    private static int timeScale = 1;
    /**
     * The shown items; show doubles the array when full.
     */
    private static MenuItem[] live = new MenuItem[32];
    private static int liveCount;

    public int type = -1;
    public int x;
    public int y;
    // Sprite: the animation. Text label: its slot in GameCanvas.labels. Panel: the height.
    public int animation;
    // Sprite: the frame within the animation. Text label: the font. Panel: the width.
    public int frame;
    // Bit 0: a text label is centred on x.
    public int flags;
    public int layer;
    // Anchor of a sprite's (x, y): 0 top left, 1 centre, 2 bottom centre. A text label's y is the top
    // of its first line, as the callers place their rows.
    public int state;
    public boolean backBuffered;
    public boolean visible = true;
    // Frozen: its animation stands still and it is drawn in the back buffer, under the menus' boxes
    // and texts of higher layers (the balls at rest, the cue, guide and cue ball in a pause).
    public boolean suspended;
    public boolean dirty;
    // The animation loops; otherwise it stops on its last frame. For the aim guide: it is drawn.
    public boolean enabled;
    // Text label: the first line drawn.
    public int scroll;
    // Panel: rounded corners.
    public boolean roundCorners;
    // Text label: width it is clipped to, 0 for none.
    public int width;
    // Panel: its fill colour, 0 for the theme's. Text label without a text but with a width: a
    // sample of this colour, one line high, centred on x (the options THEME sample stands at x 165,
    // 81 wide, under the values centred beside it), that blinks while enabled. (The sprite images
    // here have one palette.)
    public int fillColour;
    public Image image;
    public DataBank renderer;
    // Ticks the current frame has been shown, and the frame last painted (-1 forces a repaint).
    public int tick;
    public int lastFrame = -1;
    boolean mirrored;
    // Descriptor the look was last taken from, and its definition id.
    private int resolved = -1;
    private int definition = -1;
    private boolean listed;
    // Painted into the back buffer and not cleared since.
    private boolean painted;
    private Image saved;
    private int savedX;
    private int savedY;
    // Position it was last painted at in the back buffer; a move is seen and painted.
    private int paintedX;
    private int paintedY;
    // Place, size, frame, text and sample colour it was last painted with in the back buffer.
    // Painting it again unchanged goes over what is there; a change first puts back what it
    // covered.
    private int keptLeft;
    private int keptTop;
    private int keptWidth;
    private int keptHeight;
    private int keptFrame;
    private int keptColour;
    private String keptText;

    public MenuItem() {
    }

    public MenuItem(int definitionId, int imageId) {
        definition = definitionId;
        if (definitionId >= 0) renderer = DataBank.load(definitionId);
        if (imageId >= 0) image = GameCanvas.loadImage(imageId);
    }

    public MenuItem(int definitionId, int imageId, int type, int animation, boolean backBuffered, byte frame) {
        this(definitionId, imageId);
        this.type = type;
        resolved = type;
        this.animation = animation;
        this.backBuffered = backBuffered;
        this.frame = frame;
    }

    /**
     * Sets descriptor, position, animation, frame, flags, layer and anchor; -99 leaves one as it
     * is. A new descriptor also brings its definition, image and first frame, and a label given a
     * new descriptor (as one just handed out) is not centred unless flags says so.
     */
    public void configure(int type, int x, int y, int animation, int frame, int flags, int layer, int state,
            boolean backBuffered) {
        if (type != -99) {
            // A new descriptor clears flags before flags is applied, so a label handed out again
            // starts uncentred.
            if (type != this.type) this.flags = 0;
            this.type = type;
            resolve();
        }
        if (x != -99) this.x = x;
        if (y != -99) this.y = y;
        if (animation != -99) {
            this.animation = animation;
            tick = 0;
        }
        if (frame != -99) this.frame = frame;
        if (flags != -99) this.flags = flags;
        if (layer != -99) this.layer = layer;
        if (state != -99) this.state = state;
        // backBuffered takes no -99: every call sets it.
        this.backBuffered = backBuffered;
        dirty = true;
    }

    // Takes definition, image and first frame from descriptor type when it has changed.
    private void resolve() {
        // Same descriptor: the look, and a frame set by hand, are left alone.
        if (type == resolved || type < 0) return;
        resolved = type;
        byte[] table = GameCanvas.loadBytes(149);
        // A 9-byte record: definition id at 0, image id at 4, frame byte at 8; a negative id means
        // none.
        definition = GameCanvas.readInt32(table, type * 9);
        int imageId = GameCanvas.readInt32(table, type * 9 + 4);
        renderer = definition >= 0 ? DataBank.load(definition) : null;
        image = imageId >= 0 ? GameCanvas.loadImage(imageId) : null;
        // A record without definition whose frame byte is -2 is a panel.
        if (definition < 0 && table[type * 9 + 8] == -2) {
            definition = -2;
        } else {
            // The frame byte is signed, as read.
            frame = table[type * 9 + 8];
        }
        tick = 0;
    }

    public void show() {
        if (!listed) {
            if (liveCount == live.length) {
                MenuItem[] grown = new MenuItem[liveCount * 2];
                System.arraycopy(live, 0, grown, 0, liveCount);
                live = grown;
            }
            live[liveCount++] = this;
            listed = true;
        }
        dirty = true;
    }

    public void hide() {
        if (!listed) return;
        int i = 0;
        while (live[i] != this) i++;
        // Shifting keeps the others in the order they were shown.
        System.arraycopy(live, i + 1, live, i, liveCount - i - 1);
        live[--liveCount] = null;
        listed = false;
        // What it covered in the back buffer is not put back: that is clearBehind's job, or the
        // next background drawn there.
        saved = null;
        painted = false;
    }

    public boolean isVisible() {
        return listed;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        dirty = true;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        restartAnimation();
    }

    public void restartAnimation() {
        frame = 0;
        tick = 0;
        dirty = true;
    }

    public void selectFrame(int frame) {
        this.frame = frame;
        dirty = true;
    }

    public boolean isAnimationDone() {
        // sequence[0] is the ticks, so the last frame index is length - 2.
        return renderer == null || frame >= renderer.sequences[animation].length - 2;
    }

    // Mirrors the item or not, and sets its anchor.
    public void setMirrorAndAnchor(boolean mirrored, byte state) {
        this.mirrored = mirrored;
        this.state = state;
        dirty = true;
    }

    /** Draws frame f of the item's definition at (x, y) with the item's anchor. */
    public void draw(int f, int x, int y, Graphics g) {
        // The anchor offset is applied here, so drawSprite draws from the top left.
        renderer.drawSprite(this, f, x + offsetX(renderer.data[f * 3 + 1] & 0xff),
                y + offsetY(renderer.data[f * 3 + 2] & 0xff), 0, g);
    }

    /** Puts back what the item covered in the back buffer, moved by (dx, dy). */
    public void clearBehind(Graphics g, int dx, int dy) {
        if (saved != null) {
            // The whole 240 x 320 buffer, as callers may have left a narrower clip.
            g.setClip(0, 0, 240, 320);
            g.drawImage(saved, savedX + dx, savedY + dy, Graphics.TOP | Graphics.LEFT);
            saved = null;
        }
        painted = false;
    }

    // Keeps what lies in the back buffer under the w x h area at (left, top), for clearBehind.
    private void keepBehind(int left, int top, int w, int h) {
        // Clamped to the 240 x 320 buffer; an area wholly off it keeps nothing.
        int x0 = Math.max(left, 0);
        int y0 = Math.max(top, 0);
        int x1 = Math.min(left + w, 240);
        int y1 = Math.min(top + h, 320);
        if (x1 > x0 && y1 > y0) {
            saved = Image.createImage(GameCanvas.offscreenImage, x0, y0, x1 - x0, y1 - y0, Sprite.TRANS_NONE);
            savedX = x0;
            savedY = y0;
        }
    }

    // Left and top edge of a w x h picture anchored at (x, y) by state, relative to (x, y).
    private int offsetX(int w) {
        // Anchors 1 and 2 both centre across: a 9-wide frame starts 4 to the left.
        return state == 0 ? 0 : -(w >> 1);
    }

    private int offsetY(int h) {
        return state == 1 ? -(h >> 1) : state == 2 ? -h : 0;
    }

    // Steps the animation by one tick; an animation of 0 ticks a frame stands still.
    private void animate() {
        if (renderer == null) return;
        byte[] sequence = renderer.sequences[animation];
        int count = sequence.length - 1;
        // A frame lasts ticks times timeScale steps: 3 ticks at scale 2 is 6. A non-looping
        // animation stops at count - 1.
        if (sequence[0] != 0 && (enabled || frame < count - 1) && ++tick >= (sequence[0] & 0xff) * timeScale) {
            tick = 0;
            // Only a looping animation wraps back to frame 0.
            frame = frame + 1 < count ? frame + 1 : 0;
        }
    }

    // Frame of the definition shown now, -1 for an item without one.
    private int imageFrame() {
        return renderer == null ? -1 : renderer.sequences[animation][1 + frame] & 0xff;
    }

    // Label text, without the lines before scroll; null for none.
    private String text() {
        String text = GameCanvas.labels[animation];
        for (int line = 0; text != null && line < scroll; line++) {
            int end = text.indexOf('|');
            int soft = text.indexOf(127);
            // A line ends at whichever comes first, '|' or a soft break (127).
            if (end < 0 || soft >= 0 && soft < end) end = soft;
            // Scrolled past the last line: an empty text, still drawn as one line.
            text = end < 0 ? "" : text.substring(end + 1);
        }
        return text;
    }

    // Paints the item; with keep, what it covers in the back buffer is saved first.
    private void paint(Graphics g, boolean keep) {
        resolve();
        // The cue (descriptor 24) and the aim guide (83) are drawn along the aim instead of their
        // pictures, which are placeholders.
        if (type == 24 || type == 83) {
            paintAim(g, keep);
            lastFrame = imageFrame();
            paintedX = x;
            paintedY = y;
            return;
        }
        // The cue ball view (descriptor 43) is the panel GameCanvas.drawCueBallView draws from its
        // top left (x, y), 190 x 90.
        if (type == 43) {
            if (keep) {
                clearBehind(g, 0, 0);
                keepBehind(x, y, 190, 90);
            }
            GameCanvas.drawCueBallView(g, x, y);
            g.setClip(0, 0, 240, 320);
            lastFrame = imageFrame();
            paintedX = x;
            paintedY = y;
            return;
        }
        int lineHeight = 0;
        String text = null;
        int colour = 0;
        int w;
        int h;
        if (renderer != null) {
            int f = imageFrame();
            w = renderer.data[f * 3 + 1] & 0xff;
            h = renderer.data[f * 3 + 2] & 0xff;
        } else if (definition == -2) {
            w = frame;
            h = animation;
        } else {
            // Only the label items (GameCanvas.labelSlots, found by their slot) have a text.
            if (animation < 0 || animation >= GameCanvas.labelSlots.length || GameCanvas.labelSlots[animation] != this
                    || (text = text()) == null && (width <= 0 || fillColour == 0)) {
                if (keep) clearBehind(g, 0, 0);
                return;
            }
            // The height of the font's first glyph is the line height.
            lineHeight = DataBank.entries[35].data[2] & 0xff;
            w = 0;
            h = 0;
            if (text == null) {
                // The sample: shown 8 frames and left out 8 while blinking.
                w = width;
                h = lineHeight;
                // -1 marks the blink's off half: nothing is drawn then.
                colour = enabled && (GameCanvas.blinkPhase & 8) != 0 ? -1 : fillColour;
            }
            // start may equal the length, so an empty text, or one ending in a break, still counts
            // a last line: "A|B" is two lines high.
            for (int start = 0; text != null && start <= text.length(); h += lineHeight) {
                int end = nextBreak(text, start);
                w = Math.max(w, GameCanvas.measureText(text.substring(start, end)));
                start = end + 1;
            }
        }
        // A panel stands at x; a label is centred when flagged or when a sample; a sprite goes by
        // its anchor.
        int left = renderer == null && definition == -2 ? x
                : renderer == null ? ((flags & 1) != 0 || text == null ? x - (w >> 1) : x)
                : x + offsetX(w);
        int top = renderer == null ? y : y + offsetY(h);
        if (renderer != null && renderer.offsets != null) {
            left += renderer.offsets[imageFrame() * 2];
            top += renderer.offsets[imageFrame() * 2 + 1];
        }
        // What it covers is kept again only when place, size, frame, text or colour changed;
        // otherwise it paints over its own pixels.
        if (keep && (saved == null || left != keptLeft || top != keptTop || w != keptWidth || h != keptHeight
                || frame != keptFrame || lastFrame != imageFrame() || text != null && !text.equals(keptText)
                || colour != keptColour)) {
            clearBehind(g, 0, 0);
            keptLeft = left;
            keptTop = top;
            keptWidth = w;
            keptHeight = h;
            keptFrame = frame;
            keptText = text;
            keptColour = colour;
            keepBehind(left, top, w, h);
        }
        g.setClip(0, 0, 240, 320);
        if (renderer != null) {
            renderer.drawSprite(this, imageFrame(), left, top, 0, g);
            // The power bar (descriptor 27) fills from the bottom with the shot's power.
            if (type == 27) {
                // power is a 14-bit fraction of the bar's inner height: 8192 in a 44-high bar
                // fills 20.
                int fill = (int)((long)GameCanvas.power * (h - 4) >> 14);
                g.setColor(0xffffff);
                g.fillRect(left + 2, top + h - 2 - fill, w - 4, fill);
            }
        } else if (definition == -2) {
            int[] colours = themeData[theme];
            if (roundCorners) {
                GameCanvas.drawRoundPanel(g, x, y, w, h, fillColour != 0 ? fillColour : colours[3], colours[4]);
            } else {
                g.setColor(fillColour != 0 ? fillColour : colours[0]);
                g.fillRect(x, y, w, h);
                g.setColor(colours[1]);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(colours[2]);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
            }
        } else if (text == null) {
            if (colour != -1) {
                g.setColor(colour);
                g.fillRect(left, top, w, h);
            }
        } else {
            // The clip is centred on x when the text is.
            if (width > 0) g.setClip((flags & 1) != 0 ? x - (width >> 1) : x, top, width, h);
            for (int start = 0, lineY = top; start <= text.length(); lineY += lineHeight) {
                int end = nextBreak(text, start);
                String line = text.substring(start, end);
                if ((flags & 1) != 0) {
                    GameCanvas.drawCentered(g, line, x, lineY, frame);
                } else {
                    GameCanvas.drawStyledText(g, line, x, lineY, frame);
                }
                start = end + 1;
            }
        }
        g.setClip(0, 0, 240, 320);
        lastFrame = imageFrame();
        paintedX = x;
        paintedY = y;
    }

    // The cue: a line from its tip at (x, y) back along the aim. The guide, while enabled (options
    // row 1): a striped line from the cue ball along the aim to where its centre first meets
    // another ball or the bounds it is kept in (those of the ball in hand). With keep, painted in
    // the back buffer, what the line covers is kept first.
    private void paintAim(Graphics g, boolean keep) {
        int[] aim = GameCanvas.copyVector(GameCanvas.cueAimDirection);
        GameCanvas.normalize(aim);
        if (keep) {
            // On a background drawn anew this frame what the line covered is gone already.
            if (GameCanvas.backdropRedrawn) saved = null;
            clearBehind(g, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        if (type == 24) {
            // A 120-pixel line back from the tip; screen y runs against posY, hence the + for y.
            int x1 = x - (aim[0] * 120 >> 14);
            int y1 = y + (aim[1] * 120 >> 14);
            if (keep) keepBehind(Math.min(x, x1), Math.min(y, y1), Math.abs(x1 - x) + 2, Math.abs(y1 - y) + 2);
            g.setColor(0xe8d0a0);
            g.drawLine(x, y, x1, y1);
            g.drawLine(x + 1, y, x1 + 1, y1);
            g.drawLine(x, y + 1, x1, y1 + 1);
            return;
        }
        Actor ball = GameCanvas.cueBall;
        if (!enabled || ball == null) return;
        // Bounds in fixed point, as posX and posY; the bound the aim heads for first limits the
        // line.
        long best = Math.min(edge(ball.posX, aim[0], 364544, 2043904), edge(ball.posY, aim[1], -3895296, -331776));
        for (Actor b = Actor.head; b != null; b = b.next) {
            if (b == ball || b.done) continue;
            // As in Actor.pathLength: t is in quarter pixels.
            long t = Actor.hitTime(ball.posX - b.posX, ball.posY - b.posY, aim[0] << 8, aim[1] << 8);
            // Quarter pixels to fixed point, as in Actor.pathLength.
            if (t >= 0) best = Math.min(best, t << 12);
        }
        int guideEndX = ball.posX + (int)(aim[0] * best >> 14);
        int guideEndY = ball.posY + (int)(aim[1] * best >> 14);
        int x0 = (ball.posX >> 14) + GameCanvas.barX;
        int y0 = (-ball.posY >> 14) + GameCanvas.boardY;
        int x1 = (guideEndX >> 14) + GameCanvas.barX;
        int y1 = (-guideEndY >> 14) + GameCanvas.boardY;
        if (keep) keepBehind(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + 1, Math.abs(y1 - y0) + 1);
        GameCanvas.drawStripedLine(g, x0, y0, x1, y1, GUIDE, false);
    }

    // Distance from p along the unit step d (14 bits) to the bound lo or hi it heads for.
    private static long edge(int p, int d, int lo, int hi) {
        // Moving parallel to a bound never reaches it.
        if (d == 0) return Long.MAX_VALUE;
        // Already past the bound: length 0.
        return Math.max(0, ((long)((d > 0 ? hi : lo) - p) << 14) / d);
    }

    // End of the line starting at start: the next '|' or soft break, or the end of the text.
    private static int nextBreak(String text, int start) {
        int end = start;
        while (end < text.length() && text.charAt(end) != '|' && text.charAt(end) != 127) end++;
        return end;
    }

    /**
     * Draws the shown items of one kind in layer order: with back those kept in the back buffer
     * (painted only when dirty), otherwise those painted onto the screen. Without a Graphics it
     * steps their animations instead.
     */
    public static void render(Graphics g, boolean back) {
        // Insertion sort keeps items of one layer in the order they were shown.
        for (int i = 1; i < liveCount; i++) {
            MenuItem item = live[i];
            int j = i;
            // Strict > keeps equal layers in their order.
            for (; j > 0 && live[j - 1].layer > item.layer; j--) live[j] = live[j - 1];
            live[j] = item;
        }
        // What a back-buffer item no longer drawn there covered is put back, the last painted
        // first.
        for (int i = liveCount - 1; back && g != null && i >= 0; i--) {
            MenuItem item = live[i];
            if (item.painted && (!item.visible || !item.backBuffered && !item.suspended)) item.clearBehind(g, 0, 0);
        }
        // Lowest layer of a shown screen item met so far.
        int under = Integer.MAX_VALUE;
        for (int i = 0; i < liveCount; i++) {
            MenuItem item = live[i];
            // A frozen item is kept in the back buffer too, under the items of higher layers.
            if ((item.backBuffered || item.suspended) != back) {
                // One there above a screen item painted under it covers that item again; the cue and
                // guide don't, as the table kept around their lines would wipe the texts under them.
                if (!back && g != null && item.layer > under && item.saved != null && item.type != 24 && item.type != 83) {
                    // Copies the back buffer's pixels over the kept area again, at the offset the
                    // screen shows it with.
                    g.setClip(item.savedX + GameCanvas.shakeOffset, item.savedY + GameCanvas.drawY, item.saved.getWidth(),
                            item.saved.getHeight());
                    g.drawImage(GameCanvas.offscreenImage, GameCanvas.shakeOffset, GameCanvas.drawY, Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            if (!back && item.visible) under = Math.min(under, item.layer);
            // Without a Graphics only the animations step; frozen ones stand still.
            if (g == null) {
                if (!item.suspended) item.animate();
                continue;
            }
            if (back) {
                if (!item.visible) continue;
                // GameCanvas.backdropRedrawn: the back buffer's background was drawn anew (or the
                // challenges list moved) this frame, so every item is painted again.
                if (item.painted && !item.dirty && !GameCanvas.backdropRedrawn && item.lastFrame == item.imageFrame()
                        && item.x == item.paintedX && item.y == item.paintedY) continue;
                item.paint(g, true);
                item.painted = true;
            } else if (item.visible) {
                item.paint(g, false);
            }
            // Reached after a paint, or for any screen item; stepping animations leaves dirty set.
            item.dirty = false;
        }
    }

    /**
     * For a back buffer drawn anew: it is cleared, every shown item is painted again, and what the
     * items covered before is forgotten.
     */
    public static void reset() {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0x0c2264);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < liveCount; i++) {
            // The buffer was refilled, so what they covered is gone.
            live[i].saved = null;
            live[i].dirty = true;
        }
    }

    /**
     * Restarts every shown item's running animation at frame; one standing still (as the scroll
     * arrows, told apart by their frame) keeps its frame.
     */
    public static void restartAnimations(int frame) {
        for (int i = 0; i < liveCount; i++) {
            // An animation of 0 ticks a frame keeps its frame.
            if (live[i].renderer != null && live[i].renderer.sequences[live[i].animation][0] == 0) continue;
            live[i].frame = frame;
            live[i].tick = 0;
            live[i].dirty = true;
        }
    }

    /** Makes every animation frame last scale times its ticks. */
    public static void setTimeScale(int scale) {
        timeScale = scale;
    }

    /** Selects the colour theme panels are drawn in, and redraws the shown items. */
    public static void applyTheme(int index) {
        theme = index;
        // Marked dirty so panels repaint in the new colours.
        for (int i = 0; i < liveCount; i++) live[i].dirty = true;
    }
}
