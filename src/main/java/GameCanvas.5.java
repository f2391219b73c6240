import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter;
    private static Object[] pageItems;
    private static byte[] compressedData;
    private static int[] resourceSizes;
    private byte canvasState;
    public static byte[] bitmapData;
    private static MenuItem cursorItem;
    private static Image[] bufferImages = {null, null};
    private static byte soundFlag;
    public static int levelIndex;
    public static int keyState;
    public static int pauseTicks;
    public static boolean compactLayout;
    public static int[] valueTable;
    public static Actor firstSprite = null;
    public static int startMillis;
    public int animFrame;
    public static int chainTime;
    public static int cardIndex;
    public static int curRun;
    public static Actor lastActor;
    public static int musicFrame;
    public static int dstOffset;
    public static int focusIndex;
    public static byte buttonB;
    public static int numPageItems;
    private static boolean gameActive = false;
    public Image[] images;
    public static boolean musicEnabled = true;
    public static boolean indentSlots;
    public static int animTime;
    public static int animIndex = -1;
    public static int pageIndex;
    public static byte[] musicData;
    public static int difficulty;
    public static int selectedLevel;
    public static int screenId;
    public static int subMode;
    public static int currentPage;
    public static String[] highScoreNames;
    public static int[][] highScores;
    public static boolean isFirstRun;
    public static boolean dirty;
    public static int[] aimVector = createVector(0, 0);
    public static long lastTime;
    public static String[] labelTexts = new String[25];
    public static MenuItem[] labelSlots = new MenuItem[25];
    public static MenuItem activeSprite;
    public static MenuItem[] unitSprites = new MenuItem[9];
    public static int boxMode;
    public static int drawX;
    public static boolean spriteOverlay;
    public static boolean drawingSprite;
    public static int[] menuCells = new int[4];
    public static MenuItem confirmButton;
    public static int charCount;
    public static MenuItem leftArrowSprite;
    public static MenuItem gridScreen;
    public static String[] promptTokens = {"%a", "%p"};
    public static int fadeColor;
    public static int ballLimit;
    public static int backColor;
    public static int cellPadding;
    public static String[] optionLabels = new String[2];
    public static int activePlayer;
    public static int bonusCount;
    public static int bonusThreshold;
    public static int[][] costTable;
    public static MenuItem backButton2;
    public static MenuItem activeBox;
    public static boolean isActive;
    public static boolean inGame;
    public static int[] imageIds;
    public static boolean isTimerDone;
    /**
     * Static initializers run once at class load while activePlayer is still 0, so this is 92;
     * later changes to activePlayer do not move barX.
     */
    public static int barX = 92 - activePlayer * 92;
    public static int boardY = 30;
    public static Image backgroundImage;
    public static int[][] statsTable = new int[3][7];
    public static StringBuffer[][] inputBuffers = new StringBuffer[3][1];
    public static int queueHead;
    public static int queueTail;
    public static int pendingOption;
    public static String[] adviceText;
    public static int[] queueCat;
    public int[] history = new int[8];
    public int stackTop;
    public static Graphics graphics;
    public static int blinkPhase;

    private static final int MAX_LABEL_ITEMS = 25;
    private static final int MAX_QUEUE_SIZE = 4;
    private final static int MAX_LINES_PER_VIEW = 4;

    public static final void drawSlotLetters(Graphics g, int slot) {
        int xleft, xright;
        xleft = 35 + slot * 85;
        xright = 10 + (indentSlots ? 6 : 0);
        g.setColor(0x333399);
        xright += 70;
        for (int i = 0; i < 5; i++) {
            g.setClip(xright, xleft + 35, 9, 1);
            g.drawLine(xright, xleft + 35, xright + 9 - 1, xleft + 35);
            if (i < inputBuffers[slot][0].length()) {
                // the letter under the cursor blinks
                if (i != drawX || (blinkPhase & 7) != 0) {
                    drawCentered(g, "" + inputBuffers[slot][0].charAt(i), xright + 4, xleft + 25, 0);
                }
            }
            xright += 10;
        }
    }

    public static final void drawSlotMarker(Graphics g, int slot, int x) {
        // 84 + 10x is the center of letter x, which starts at 80. Ticks are drawn 2 pixels below
        // the underline and 14 pixels above it.
        int xx = 84 + 10 * x, yy = 35 + slot * 85, t1 = yy + 35 + 2;
        xx += indentSlots ? 6 : 0;
        g.setClip(0, 0, 240, 320);
        g.setColor((blinkPhase & 5) == 0 ? 0x333399 : 0xff0000);
        g.drawLine(xx - 1, t1, xx + 1, t1);
        g.drawLine(xx, t1, xx, t1 + 1);
        g.drawLine(xx - 1, (t1 = t1 - 14), xx + 1, t1);
        g.drawLine(xx, t1, xx, t1 - 1);
    }

    public final void updateScrollMenu(boolean g, boolean b) {
        boolean changed = false;
        setPanelSprites(0x20010, -1);
        int depth, yy;
        // scroll the card list while it has not reached its end
        if (((depth = -85 + animTime - 296) <= 5 && b) || depth > -70 && !b) {
            if (g) {
                if (b) {
                    animTime += 10;
                } else {
                    animTime -= 10;
                }
            }
            graphics.setClip(0, 0, 240, 304);
            setMenuOpen(true);
            int i;
            for (i = 4; i >= 0; i--) {
                // Cards are 71 pixels tall on a 74 pixel pitch. Only those overlapping the 304
                // pixel list area are drawn.
                if (((yy = -85 + animTime - (4 - i) * 74) > 0 || yy + 71 > 0) && (yy < 304 || yy + 71 < 304)) {
                    drawUnitCard(graphics, 0, yy, 240, 71, i);
                }
            }
            changed = true;
        }
        // highlight the selected card
        if (animIndex != -1) {
            if (((yy = -85 + animTime - (4 - animIndex) * 74) > 0 || yy + 71 > 0) && (yy < 304 || yy + 71 < 304)) {
                // The factor cycles from 255 down to 15 over sixteen phases, giving a pulsing red
                // outline.
                int alpha = scaleColor(0xff0000, 255 - (blinkPhase & 0x0f) * 16);
                graphics.setColor(alpha);
                graphics.setClip(1, yy - 6, 240, 71 + 5);
                graphics.drawRect(1, yy - 5, 237, 71 + 3);
                changed = true;
            }
        }
        if (changed) {
            // drawingSprite and menuCells must be set before setMenuOpen, because
            // updateScreenState reads them to clip the redraw to the bottom 16 pixel strip.
            drawingSprite = true;
            menuCells[0] = 0;
            menuCells[1] = 304;
            menuCells[2] = 240;
            menuCells[3] = 16;
            setMenuOpen(true);
            drawingSprite = false;
            return;
        }
        if (b) {
            leftArrowSprite.setPosition(120, 297);
            leftArrowSprite.show();
        } else {
            gridScreen.setPosition(120, 10);
            gridScreen.show();
        }
        // Only bits set in keyState but clear in levelIndex count. Each mask acts once, because
        // musicEnabled is flipped as the arrow is hidden.
        if ((keyState & ~levelIndex & 0x20004) != 0 && !musicEnabled) {
            gridScreen.hide();
            musicEnabled = true;
        }
        if ((keyState & ~levelIndex & 0x100100) != 0 && musicEnabled) {
            leftArrowSprite.hide();
            musicEnabled = false;
        }
    }

    public final void drawUnitCard(Graphics g, int x, int y, int w, int h, int pos) {
        int yy = y + (h - 5);
        // Four text lines are stacked upward from the bottom. With h = 71 they are 16 pixels
        // apart.
        int yStart = (h - 5) / 4;
        // The low 16 bits of the first column index unitSprites, so they must be 0 to 8.
        unitSprites[highScores[pos][0] & 0xffff].setFocus(false, (byte) 1);
        MenuItem card = unitSprites[highScores[pos][0] & 0xffff];
        x += 10;
        card.draw(0, x, yy - 0, g);
        String str = " ";
        str = replaceFirst(loadString(126).trim() + str, highScores[pos][2]);
        x += 70;

        yy -= DataBank.entries[35].metrics[2] & 0xff;
        drawStyledText(g, str, x, yy, 0);
        str = loadString(124).trim() +
                " "
                + replaceFirst(loadString(131136),
                highScores[pos][1]);
        drawStyledText(g, str, x, (yy -= yStart), 0);
        str = loadString(59).trim() + " " + highScoreNames[pos];
        drawStyledText(g, str, x, (yy -= yStart), 0);
        // pos selects string 127 + pos, so pos is expected to run from 0 to 4.
        str = loadString(125).trim() + " " + loadString(127 + pos);
        drawStyledText(g, str, x, (yy -= yStart), 0);
    }

    public static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7893f3);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xfff9ff);
        g.drawRect(x, y, w, h);
    }

    public static final void drawFilledPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(0xffffff);
        // The outline's right edge at x + w lies outside the clip, and the fill covers the left
        // edge. Only the white top and bottom lines remain visible.
        g.drawRect(x, y, w, h - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static final void drawRoundPanel(Graphics g, int x, int y, int w, int h, int c, int arrow) {
        // MIDP outlines cover w + 1 by h + 1 pixels, so the clip is one pixel larger than the
        // size.
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(c);
        g.fillRoundRect(x, y, w - 2, h - 2, 17, 17);
        g.setColor(arrow);
        g.drawRoundRect(x, y, w - 2, h - 2, 17, 17);
    }

    public static final void drawStats(Graphics g) {
        int yt = 115;
        int h = 90;
        // Below bonusThreshold the panel is 20 pixels shorter and starts 12 pixels lower.
        if (statsTable[currentPage][3] < bonusThreshold) {
            yt += 12;
            h -= 20;
        }
        drawFilledPanel(g, 0, yt, 240, h, 0);
        drawLabel(g, loadString(131079), 120, yt + 5, 0);
        // The halved value in column 4 indexes costTable, and the cost lines appear only once
        // column 3 reaches that cost.
        int nb = statsTable[currentPage][4] >> 1;
        if (statsTable[currentPage][3] >= costTable[nb][0]) {
            String str = loadString(131080) + replaceFirst(loadString(131136), costTable[nb][0]);
            drawLabel(g, str, 120, yt + 38, 0);
            str = loadString(131081) + replaceFirst(loadString(131136), costTable[nb][1]);
            drawLabel(g, str, 120, yt + 50, 0);
            str = loadString(131082) + replaceFirst(loadString(131136), statsTable[currentPage][3]);
            drawLabel(g, str, 120, yt + 74, 0);
        }
    }

    public static final void addCoins(int n) {
        // The tier is chosen from the total before adding, so one call can cross a boundary. For
        // example, 90 with n = 3 becomes 120, and the next 3 then add 75.
        if (bonusCount < 100) bonusCount += n * 10;
        else if (bonusCount < 500) bonusCount += n * 25;
        else if (bonusCount < 1000) bonusCount += n * 50;
        else bonusCount += n * 100;
    }

    public final void drawCursorFrame() {

        if (selectedLevel == 1) {
            if (isFirstRun) {
                graphics.setClip(18 + barX, 217, 111, 26);
                graphics.drawLine(56 + barX, 217, 92 + barX, 217);
                graphics.drawArc(56 + barX, 204, 36, 36, 180, 360);
                return;
            } else {
                // drawRect spans width + 1 pixels, hence the 111 wide clip for a 110 wide
                // rectangle.
                graphics.setClip(18 + barX, 46, 111, 197);
                graphics.drawRect(18 + barX, 46, 110, 196);
                return;
            }
        }
        int yt;
        if (isFirstRun) yt = 186;
        else yt = 16;
        graphics.setClip(18 + barX, yt + 30, 111, 242 - yt + 1);
        graphics.drawRect(18 + barX, yt + 30, 110, 242 - yt);
    }

    public final void updateFade() {
        // Once ballLimit has reached the target fadeColor, the target flips between backColor and
        // cellPadding, so the frame keeps pulsing between the two.
        if (fadeColor == ballLimit) {
            fadeColor = (fadeColor == backColor) ? cellPadding : backColor;
        } else {
            // frm holds the target fadeColor and to holds the current ballLimit, which is the
            // value being stepped.
            int[] frm = {(fadeColor & 0xff0000) >> 16, (fadeColor & 0xff00) >> 8,
                    fadeColor & 0xff};
            int[] to = {(ballLimit & 0xff0000) >> 16, (ballLimit & 0xff00) >> 8,
                    ballLimit & 0xff};
            // move each channel halfway towards the target color
            for (int i = 0; i < 3; i++) {
                // The extra +1 keeps the step from reaching zero and never overshoots, since half
                // the gap plus one is at most the gap. For example, 0 heading to 200 goes 101,
                // 151, 176, 189, 195, 198, 200.
                if (to[i] < frm[i]) to[i] += ((frm[i] - to[i]) >> 1) + 1;
                else if (to[i] > frm[i]) to[i] -= ((to[i] - frm[i]) >> 1) + 1;
            }
            ballLimit = (to[0] << 16) | (to[1] << 8) | to[2];
        }
        graphics.setColor(ballLimit);
        // Draws in whatever color was set just before it.
        drawCursorFrame();
    }

    public static final void drawArrow(Graphics g, int x, int y) {
        g.setColor(0xbd7373);
        g.drawLine(x, y, x, y + 8);
        g.drawLine(x - 1, y + 2, x - 1, y + 6);
        g.drawLine(x - 2, y + 4, x - 2, y + 4);
        g.drawLine(x + 1, y + 2, x + 1, y + 6);
        g.drawLine(x + 2, y + 4, x + 2, y + 4);
    }

    public static final void drawLineAndArc(Graphics g, int x1, int y1, int x2, int y2, int a, int b, int c) {
        g.setColor(c);
        g.drawLine(x1, y1, x2, y2);
        g.drawArc(a, b, 36, 36, 180, 360);
    }

    public static final void drawBackdrop(Graphics g, Image imgButtons) {
        // 74 is half of the 148 pixel panel. The button image is mirrored or rotated into each
        // quadrant.
        int xc = 74;
        g.setClip(barX, 0, 148 + barX, 320);
        // top left corner
        g.setColor(0x1c328c);
        g.fillRect(barX, 30, 6, 6);
        // top right corner
        g.setColor(0x1c328c);
        g.fillRect(barX + 148 - 4, 30, 6, 6);
        // bottom left corner
        g.setColor(0x1c328c);
        g.fillRect(barX, 286, 6, 6);
        // bottom right corner
        g.setColor(0x1c328c);
        g.fillRect(barX + 148 - 4, 286, 6, 6);
        g.drawImage(imgButtons, barX, 30, 20);
        g.drawRegion(imgButtons, 0, 0, imgButtons.getWidth(), imgButtons.getHeight(), Sprite.TRANS_MIRROR, barX + xc, 30, 20);
        g.drawRegion(imgButtons, 0, 0, imgButtons.getWidth(), imgButtons.getHeight(), Sprite.TRANS_MIRROR_ROT180, barX, 160, 20);
        g.drawRegion(imgButtons, 0, 0, imgButtons.getWidth(), imgButtons.getHeight(), Sprite.TRANS_ROT180, barX + xc, 160, 20);

        g.drawImage(loadImage(142), barX + 40 - 8, 50, 20);

        g.setColor(0x2746a4);
        g.fillRect(barX, 0, 148, 30);

        g.setColor(0x0c2264);
        g.fillRect(barX, 290, 148, 30);
        // With boardY at 30 this gives 217, the same line and arc position used by
        // drawCursorFrame.
        int yy = 187 + boardY;
        g.setClip(18 + barX, yy, 111, 242 - yy + 1);
        int xa = 56;
        drawLineAndArc(g, 18 + barX, yy, 129 + barX, yy, xa + barX, yy - 13, 0xbceecc);
        g.setClip(barX, 30, 129 + barX + 18, 350);
        drawArrow(g, 75 + barX, boardY + 124 - 20);
        drawArrow(g, 75 + barX, boardY + 124 + 20);
    }

    public final void showBackdrop() {
        MenuItem.reset();
        drawBackdrop(graphics, backgroundImage);
    }

    public final void drawGrid(Graphics g) {
        g.drawImage(loadImage(65), 0, 0, 20);
        g.setColor(0x426384);
        // Every second row is overdrawn with a line, giving a scanline look.
        for (int y = 0; y < 320; y += 2) g.drawLine(0, y, 240, y);
    }

    public final void setMenuOpen(boolean open) {
        isActive = open;
        updateScreenState();
    }

    public final void updateScreenState() {
        isTimerDone = false;
        switch (history[stackTop]) {
            case 70:
            case 29:
            case 28:
            case 38:
            case 36:
            case 76:
                // Screen 38 gets the grid unless difficulty or subMode is 6. Other screens get the
                // backdrop only when stacked over something other than 53 outside a game.
                if (difficulty != 6 && history[stackTop] == 38 && subMode != 6) {
                    isTimerDone = true;
                    isActive = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawGrid(graphics);
                    break;
                } else if (stackTop != 0 && !inGame && history[stackTop - 1] != 53) {
                    isTimerDone = true;
                    isActive = false;
                    showBackdrop();
                } else {
                    isTimerDone = true;
                    isActive = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawGrid(graphics);
                }
                break;
            case 73:
            case 69:
            case 68:
            case 67:
            case 66:
            case 64:
            case 53:
            case 52:
            case 34:
            case 33:
            case 32:
                // Unlike the first group, these screens redraw only when isActive was set. With
                // drawingSprite the redraw is limited to the menuCells rectangle.
                if (isActive) {
                    isTimerDone = true;
                    isActive = false;
                    if (drawingSprite) {
                        graphics.setClip(menuCells[0], menuCells[1],
                                menuCells[2],
                                menuCells[3]);
                    } else {
                        graphics.setClip(0, 0, 240,
                                320);
                    }
                    drawGrid(graphics);
                }
                break;
            case 74:
                // Falls through into case 37, so screen 74 also gets the plain image redraw, and
                // like 37 it leaves isTimerDone false.
                gameActive = true;
            case 37:
                isActive = false;
                if (drawingSprite) {
                    graphics.setClip(menuCells[0], menuCells[1], menuCells[2], menuCells[3]);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                graphics.drawImage(loadImage(65), 0, 0,
                        20);
                break;
            default:
                if (isActive) {
                    isTimerDone = true;
                    isActive = false;
                    showBackdrop();
                }
        }
    }

    public static final void drawResultPanel(Graphics g, int x, int y) {
        g.setClip(x, y, 190, 90);
        drawFrame(g, x, y, 189, 89);
        g.setColor(0x000000);
        g.setClip(x + 2, y + 2, 186, 86);
        g.fillRect(x + 2, y + 2, 189, 89);
        g.drawImage(loadImage(imageIds[0]), 95 + x, 45 + y, 3);
        drawMarker(g, 95 + x, 45 + y);
        // aimVector holds fixed-point values with 14 fractional bits, so 81920 becomes a 5 pixel
        // offset.
        int dx = aimVector[0] >> 14;
        int dy = aimVector[1] >> 14;
        g.setColor(0x007c8e);
        // A 7 by 7 circle offset by 3 is centered on the aim point.
        g.fillArc(95 + x - 3 + dx, 45 + y - 3 + dy, 7, 7, 0, 360);
        activeSprite.setFrame((dirty) ? 1 : 0);
        spriteOverlay = true;
        int t = DataBank.entries[activeSprite.state].frames[activeSprite.index][1 + activeSprite.x] & 0xff;
        activeSprite.draw(t, 95 + x + dx, 45 + y + dy, g);
        spriteOverlay = false;
        drawStyledText(g, loadString(131113), 25 + x, 10 + y, 0);
        drawStyledText(g, loadString((dirty) ? 131115 : 131114), 130 + x, 10 + y, 0);
        drawCentered(g, loadString(131116), 120, 77 + y, 0);
    }

    public static final void updateTasks() {
        // Actors form a linked list through next. Those marked done are skipped, and a state of 0
        // forces layer 1 before showing.
        for (Actor t = firstSprite; t != null; t = t.next) {
            if (!t.done) {
                if (t.item.state == 0) t.item.layer = 1;
                t.item.show();
            }
        }
    }

    public static final void resumeTasks() {
        for (Actor t = firstSprite; t != null; t = t.next) t.item.hide();
    }

    public static final MenuItem allocLabel(String text) {
        for (int i = 0; i < MAX_LABEL_ITEMS; i++) {
            // A state of -1 marks a free slot, and -2 marks one just handed out. freeLabel sets it
            // back to -1 for reuse.
            if (labelSlots[i].state == -1) {
                labelTexts[i] = text;
                labelSlots[i].state = -2;
                labelSlots[i].index = i;
                labelSlots[i].scroll = 0;
                return labelSlots[i];
            }
        }
        return labelSlots[MAX_LABEL_ITEMS];
    }

    public static final void setLabel(MenuItem sensor, String text) {
        // A null label is ignored.
        if (sensor != null) {
            labelTexts[sensor.index] = text;
        }
    }

    public static final void freeLabel(MenuItem sensor) {
        sensor.hide();
        labelTexts[sensor.index] = null;
        sensor.state = -1;
        sensor.scroll = 0;
        sensor.x = 0;
    }

    public static final void releaseButtons() {
        gridScreen.hide();
        leftArrowSprite.hide();
        freeLabel(confirmButton);
        backButton2.hide();
    }

    public final void buildOptions(String msg, int button) {
        String[] rel = new String[2];
        if (activePlayer == 0) {
            // With difficulty 1, the typed name from inputBuffers replaces the label on the side
            // that player 0 or player 1 occupies.
            rel[0] = (difficulty == 1 ? inputBuffers[currentPage][0].toString() : optionLabels[activePlayer]);
            rel[1] = optionLabels[1 - activePlayer];
        } else {
            rel[0] = optionLabels[activePlayer];
            rel[1] = (difficulty == 1 ? inputBuffers[currentPage][0].toString() : optionLabels[1 - activePlayer]);
        }
        msg = wrapText(replaceAll(msg, promptTokens, rel), 145);
        confirmButton = allocLabel(msg);
        confirmButton.state = 79;
        confirmButton.scroll = 0;
        confirmButton.align = 2;
        confirmButton.layer = 1;
        confirmButton.enabled = true;
        charCount = countLines(msg); //charCount is the num lines here
        confirmButton.show();
        backButton2.x = 155;
        backButton2.index = 61;
        backButton2.wrap = false;
        backButton2.enabled = true;
        backButton2.show();
        // More than four wrapped lines shows the down arrow for paging.
        if (charCount > 4) {
            leftArrowSprite.show();
        }
        // A negative pendingOption means no queued category applies, so the default layout stays.
        if (pendingOption < 0) return;
        switch (queueCat[pendingOption]) {
            default:
                confirmButton.x = 1;
                break;
            case 0:
                confirmButton.x = 0;
                backButton2.wrap = true;
                // The back button height follows the visible lines, capped at four. With a 12
                // pixel font and 3 lines it is 3 * 20 + 6 = 66.
                backButton2.index = ((charCount < 4) ? charCount : 4) *
                        ((DataBank.entries[35].metrics[2] & 0xff) + 8) + 6;
                break;
        }
    }

    public static final void queueMessageId(int id, int category) {
        queueMessage(loadString(id), category);
    }

    // messages are kept in a ring buffer of MAX_QUEUE_SIZE entries
    public static final void queueMessage(String text, int category) {
        adviceText[queueHead] = text;
        queueCat[queueHead] = category;
        // Empty is head equal to tail, so at most three unread entries fit. A fourth queued before
        // any dequeue makes head meet tail, and the queue then reads as empty.
        if (++queueHead >= MAX_QUEUE_SIZE) queueHead = 0;
    }

    public static final int dequeueMessage() {
        // Returns the slot index into adviceText and queueCat rather than the text, or -1 when
        // nothing is pending.
        if (isQueueEmpty()) return -1;
        int lower = queueTail;
        if (++queueTail >= MAX_QUEUE_SIZE) queueTail = 0;
        return lower;
    }

    public static final boolean isQueueEmpty() {
        if (queueHead == queueTail) return true;
        return false;
    }

    public static final void clearQueue() {
        // Drops every pending entry without touching the stored texts.
        queueHead = queueTail;
    }

    public static final void scrollOptionsDown() {
        if (confirmButton.scroll < charCount - 1) {
            // Scrolling moves a whole page of four lines. The up arrow appears when leaving the
            // first page, and the down arrow hides once the last page starts.
            confirmButton.scroll += MAX_LINES_PER_VIEW;
            if (confirmButton.scroll == MAX_LINES_PER_VIEW) gridScreen.show();
            if (confirmButton.scroll >= charCount - MAX_LINES_PER_VIEW)
                leftArrowSprite.hide();
        }
        updateScrollBar();
    }

    public static final void scrollOptionsUp() {
        if (confirmButton.scroll > 0) {
            confirmButton.scroll -= MAX_LINES_PER_VIEW;
            if (confirmButton.scroll == 0) gridScreen.hide();
            if (confirmButton.scroll <= charCount - MAX_LINES_PER_VIEW)
                leftArrowSprite.show();
        }
        updateScrollBar();
    }

    public static final void layoutButton(Graphics g, int wBtn, int start, boolean sym, boolean resize, boolean center) {
        // For example, wBtn 3 gives 66. The sym option adds 6 per wrapped line plus one of the
        // last string.
        int len = 12 + wBtn * 14 + 12;
        if (sym)
            len += (countLines(wrapText(loadString(start + wBtn - 1), 175)) + 1) *
                    6;
        activeBox.offset = 0;
        if (boxMode == 3) activeBox.offset = 25;
        else if (boxMode == 0) {
            len += 14;
            // These four screens get a further 14 pixels when boxMode is 0.
            if (screenId == 31 || screenId == 32 || screenId == 42 || screenId == 43) len += 14;
        }
        if (!center) activeBox.extent = 75;
        else activeBox.extent = 155 - (len >> 1);
        activeBox.x = 240;
        activeBox.index = len;
        activeBox.wrap = false;
        activeBox.align = 2;
        activeBox.show();
    }
}
