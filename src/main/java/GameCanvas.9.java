import com.samsung.util.AudioClip;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int frameCounter;
    private static Object[] resourceCache;
    private static byte[] compressedData;
    private static DataInputStream dataStream = null;
    private AudioClip[] sounds = new AudioClip[14];
    private byte phase;
    private static Image[] images = {null, null};
    private static byte buttonD;
    public static int clipFlags;
    public static int keyState;
    public static int counter;
    public static int[] levelOrder;
    public static boolean cameraLocked;
    public static int tickCounter = 0;
    public static boolean isActive;
    public static int[] keyStates = new int[8];
    public static int armorIndex;
    public static int accessoryIndex;
    public static int lastRow;
    public static int actionDelay;
    public static int[] itemSlots = new int[24];
    public static byte itemType;
    public int partyCount;
    private static byte[] compressedData2;
    public Image backBuffer;
    public static int menuCounter = 0;
    public static int blinkCounter = 0;
    public static boolean cursorVisible = false;
    public static boolean showTitle = true;
    public static boolean introPlayed;
    public static boolean hasNextLevel;
    public static int viewX;
    public static int viewY;
    public static int viewDepth;
    public static int selectedDifficulty;
    public static int cursorX;
    public static int cursorY;
    public static int actionPhase;
    public static int actionOffset;
    public static int alpha;
    public static int blendMode;
    public static int currentItemTotal;
    public static int bonusCount;
    public static int leftPanelX = 40;
    public static int bottomBound = -128;
    public static boolean exitRequested;
    public static byte menuState;
    public static int difficulty2;
    public static int difficulty;
    public static int difficultyLevel;
    public static int animTime;
    public static int activeSlot;
    public static int[] colorTable2 = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static byte actionTimer;
    public static boolean screenDirty;
    public static byte hudMode;
    public static boolean hasSave;
    public static int cameraAngle2;
    public static boolean cameraReset = true;
    public static String[] labels = new String[25];
    public static MenuItem[] buttonSprites;
    public static MenuItem[] enemyPanels = new MenuItem[9];
    public static MenuItem helpScreen;
    public static MenuItem[] effectScreens;
    public static MenuItem[] ballSprites = new MenuItem[4];
    public static MenuItem bgSprite;
    public static MenuItem[] menuItems2 = new MenuItem[12];
    public static int menuLength;
    public static int endX;
    public static int focusIndex;
    public static MenuItem cursor2;
    public static MenuItem detailScreen;
    public static MenuItem compareScreen;
    public static boolean isDetailOpen;
    public static boolean clipped;
    public static int[] buttonCoords = new int[4];
    public static int animState;
    public static int animOffset;
    public static int bestScore;
    public static int lastScore;
    public static int highlightBaseY;
    public static MenuItem leftArrowSprite;
    public static MenuItem gridScreen;
    public static int fadeColor;
    public static int ballLimit;
    public static int cellPadding;
    public static int[][] colorTable;
    public static int maxSteps;
    public static int speedStep;
    public static int prevStepIndex;
    public static int[] speedTable;
    public static byte[] paletteData;
    public static int[] chosenIndex = new int[2];
    public static String[] optionLabels = new String[2];
    public static int activePlayer;
    public static boolean isMenuReady;
    public static int[][] costTable;
    public static int[] activeSet = new int[2];
    public static short[] cursorPathX = new short[32];
    public static Actor[] allLayers = new Actor[16];
    public static MenuItem activeBox;
    public static int backgroundColor;
    public static boolean isTimerDone;
    public static int activeIndex;
    /**
     * This is evaluated during static initialization, while activePlayer still has its default of
     * 0, so barX starts at 92.
     */
    public static int barX = 92 - activePlayer * 92;
    public static String[] itemLabels;
    // 动态标题/字符串资源（由其它界面填充）
    public static String labelSource;
    public static int creditsX;
    public static int creditsY;
    public static int creditsSpeed;
    public static boolean isCreditsRunning;
    public static boolean isKeyActive = true;
    public static long lastInputTime = 0L;
    public static int[] keyCodes = new int[32];
    public static int[][] levelTable = new int[3][7];
    public static Graphics graphics;
    public static int cursor;

    public static final void initLookupTables() {
        colorTable = new int[5][];
        colorTable[0] = loadIntArray(colorTable[0], 34);
        colorTable[1] = loadIntArray(colorTable[1], 32);
        colorTable[2] = loadIntArray(colorTable[2], 28);
        colorTable[3] = loadIntArray(colorTable[3], 33);
        colorTable[4] = loadIntArray(colorTable[4], 29);
        backgroundColor = 0xc00000;
        speedTable = loadIntArray(speedTable, 35);
        if (paletteData == null) {
            paletteData = new byte[speedTable.length];
        }
        if (costTable == null) {
            requestResource(23);
            loadPendingResources(-1);
            // The resource is requested and pending loads are processed before its bytes are read.
            // It is released again afterwards, and the table is built only once.
            byte[] abyte0 = loadBytes(23);
            costTable = new int[8][4];
            // The table needs 8 x 4 ints of 4 bytes each, so the resource must hold at least 128
            // bytes, read in row order.
            for (int i = 0, j = 0; i < 8; ++i) {
                for (int k = 0; k < 4; ++k, j += 4) {
                    costTable[i][k] = readInt32(abyte0, j);
                }
            }
            releaseResource(23);
            loadPendingResources(-1);
        }
    }

    public final void scrollMenu() {
        prevStepIndex = speedStep;
        // focusIndex is the visible row (0..5) and speedStep is the absolute entry (0..maxSteps -
        // 1). The list only shifts when the focus would leave the six visible rows.
        if (isKeyPressed(keyCodes[3] | keyCodes[5])) {
            ++focusIndex;
            ++speedStep;
            if (speedStep != prevStepIndex) {
                if (focusIndex > 5) {
                    if (speedStep >= 6 && speedStep < maxSteps) {
                        shiftMenuUp(75 + paletteData[speedStep]);
                        setMenuOpen(true);
                    }
                }
            }

            if (focusIndex >= 6) {
                --focusIndex;
            }
            if (speedStep >= maxSteps) {
                --speedStep;
            }
            // The upper indicator appears once the first six entries are no longer all on screen.
            // The lower one hides at the last entry.
            if (speedStep >= 6 && !gridScreen.isShown()) {
                gridScreen.show();
            }
            if (speedStep >= maxSteps - 1 && leftArrowSprite.isShown()) {
                leftArrowSprite.hide();
            }
            // The cursor sits 10 px left of the focused item, an 8 px glyph plus a 2 px gap.
            cursor2.x = menuItems2[focusIndex].x - 8 - 2;
            cursor2.y = menuItems2[focusIndex].y + 1;
            isTimerDone = true;
        } else if (isKeyPressed(keyCodes[2] | keyCodes[4])) {
            --focusIndex;
            --speedStep;
            if (speedStep != prevStepIndex) {
                if (focusIndex < 0) {
                    if (speedStep >= 0) {
                        shiftMenuDown(75 + paletteData[speedStep]);
                        setMenuOpen(true);
                    }
                }
            }

            if (focusIndex < 0) {
                ++focusIndex;
            }
            if (speedStep < 0) {
                ++speedStep;
            }
            if (speedStep <= 0 && gridScreen.isShown()) {
                gridScreen.hide();
            }
            if (speedStep < maxSteps - 6 && !leftArrowSprite.isShown()) {
                leftArrowSprite.show();
            }
            cursor2.x = menuItems2[focusIndex].x - 8 - 2;
            cursor2.y = menuItems2[focusIndex].y + 1;

            isTimerDone = true;
        }
    }

    public final void renderMenuScreen() {
        if (isDetailOpen || exitRequested) {
            showMenu(6);
            if (!cameraLocked && difficulty >= 5) {
                --difficulty;
            }
            focusIndex = difficulty;
            menuItems2[0].hide();
            // In Java, subtraction binds tighter than >>, so this is 230 + ((39 - byte) >> 1). For
            // example, a byte of 19 gives 230 + 10 = 240, which is the centre row.
            bestScore = 230 + (39 - (DataBank.entries[35].data[2] & 255) >> 1);
            int rowY = bestScore;
            int maxWidth = 0;
            int index = 0;
            int slot = focusIndex;
            int width;
            // Rows are laid out 12 px apart starting at the focused entry. After half the list
            // they wrap to above the centre, so the focused entry stays at bestScore. When
            // cameraLocked is set, the wrap happens one row later.
            while (index < menuLength) {
                if (slot >= menuLength) {
                    slot = 0;
                }
                menuItems2[slot].y = rowY;
                menuItems2[slot].redraw = true;
                if (cameraLocked) {
                    if (index == (menuLength >> 1) + 1) {
                        rowY = bestScore - (menuLength >> 1) * 12 + 12;
                    } else {
                        rowY += 12;
                    }
                } else if (index == menuLength >> 1) {
                    rowY = bestScore - (menuLength >> 1) * 12 + 12;
                } else {
                    rowY += 12;
                }
                width = maxLineWidth(labels[menuItems2[index].param]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
                ++index;
                ++slot;
            }

            if (isDetailOpen) {
                if (introPlayed) {
                    tryPlaySound(0);
                }
                introPlayed = false;
            }
            detailScreen.x = 120 - (maxWidth >> 1) - 15;
            detailScreen.y = 249;
            highlightBaseY = detailScreen.x;
        }

        int width = -1;
        // This finds the y of entry 5 when it is the focused row or one of its two neighbours. It
        // stays -1 when that entry is not near the centre.
        if (focusIndex == 5) {
            width = bestScore;
        } else if ((focusIndex + 1 + endX) % endX == 5) {
            width = bestScore + 11;
        } else if ((focusIndex - 1 + endX) % endX == 5) {
            width = bestScore - 11;
        }
        if (width > -1 && cameraLocked) {
            int width1 = maxLineWidth(labels[menuItems2[5].param]);
            graphics.setClip((240 + width1) / 2 + 4, width + 1, loadImage(129).getWidth(),
                    loadImage(129).getHeight());
            if (blinkCounter < 0) {
                blinkCounter = 0;
            }
            ++blinkCounter;
            // The marker blinks on an 8-frame cycle, shown for 4 frames and erased for 4.
            if (blinkCounter % 8 < 4) {
                cursorVisible = true;
                if (showTitle) {
                    graphics.drawImage(loadImage(129), (240 + width1) / 2 + 4, width + 1, 20);
                }
            } else {
                if (cursorVisible) {
                    graphics.drawImage(loadImage(65), 0, 0, 20);
                }

                cursorVisible = false;
            }
        }

        menuItems2[(focusIndex + 1 + endX) % endX].show();
        menuItems2[focusIndex].show();
        menuItems2[(focusIndex - 1 + endX) % endX].show();
        int moveAmount;
        if (isDetailOpen) {
            animState = 0;
            MenuItem.resetState(0);
            buttonCoords[0] = 30;
            buttonCoords[1] = 230;
            buttonCoords[2] = 210;
            buttonCoords[3] = 39;
            isDetailOpen = false;
            animOffset = 0;
            detailScreen.show();
            gridScreen.moveTo(120, buttonCoords[1] - 4);
            gridScreen.show();
            leftArrowSprite.moveTo(120, buttonCoords[1] + buttonCoords[3] + 2);
            leftArrowSprite.show();
            setPanelSprites(-1, 131072 | 16 | 1);
        } else {
            clipped = true;
        }

        moveAmount = 0;
        boolean pressed = false;
        if ((keyState & ~clipFlags & keyCodes[6]) != 0) {
            System.out.println("111111111111111111111");
            playSound(5);
            pressed = true;
            showTitle = false;
        }

        if (lastScore == 0 && animState < 2 && !pressed) {
            compareScreen.changed = true;
            menuItems2[(focusIndex + 2 + endX) % endX].hide();
            menuItems2[(focusIndex - 2 + endX) % endX].hide();
            moveMenuSelection(true, false);
        } else if (lastScore < 0 && animState < 2) {
            moveAmount = 6;
        } else if (lastScore > 0 && animState < 2) {
            moveAmount = -6;
        }
        // lastScore is stepped toward 0 by 6 px per frame, so one 12 px row takes two frames.
        // animState only settles back to 0 when lastScore is exactly 0, so it must start as a
        // multiple of 6.
        lastScore += moveAmount;
        if (moveAmount != 0) {
            animState = 1;
            compareScreen.changed = true;
            // This is the wrap band for the wheel, exactly menuLength rows of 12 px. For example,
            // with menuLength 7 and bestScore 240, top is 192 and bottom is 276, a span of 84. Any
            // row pushed past one edge re-enters at the other.
            int top = bestScore - (menuLength + 1 >> 1) * 12;
            int bottom = bestScore + (menuLength >> 1) * 12;

            int i = 0;
            while (i < menuLength) {
                menuItems2[i].y += moveAmount;
                if (menuItems2[i].y >= bottom) {
                    menuItems2[i].y -= bottom - top;
                } else if (menuItems2[i].y < top) {
                    menuItems2[i].y += bottom - top;
                }
                menuItems2[i].changed = true;
                ++i;
            }
            setMenuOpen(true);
        }
        if (lastScore == 0 && animState == 1) {
            animState = 0;
        }
        // Confirming needs the wheel to be at rest and, while isKeyActive is set, at least 100 ms
        // since lastInputTime. Entry 0 also blocks the calling thread for about 300 ms around the
        // sound.
        if (lastScore == 0 && animState == 0 && (keyState & ~clipFlags & keyCodes[6]) != 0 && (!isKeyActive || System.currentTimeMillis() - lastInputTime >= 100)) {
            if (focusIndex == 0) {
                stopAllSounds();
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                playSound(5);
                try {
                    Thread.sleep(250);
                } catch (Exception ex) {
                }
            }
            animState = 3;
        }

        if (animState != 0 && animState != 1) {
            if (animState == 2) {
                animOffset += 24;
                if (animOffset >= 184 && animOffset <= 200) {
                    animState = 3;
                    animOffset = detailScreen.x;
                }
                detailScreen.changed = true;
            } else if (animState == 3) {
                detailScreen.x += 24;
                if (detailScreen.x >= menuItems2[focusIndex].x - (maxLineWidth(labels[menuItems2[focusIndex].param]) >> 1)) {
                    detailScreen.x = menuItems2[focusIndex].x - (maxLineWidth(labels[menuItems2[focusIndex].param]) >> 1);
                    animState = 4;
                }
                menuItems2[(focusIndex + 1 + endX) % endX].changed = true;
                menuItems2[focusIndex].changed = true;
                menuItems2[(focusIndex - 1 + endX) % endX].changed = true;
                setMenuOpen(true);
            } else if (animState == 4) {
                // The chosen entry slides right 40 px per frame. The phase ends once x exceeds
                // 360, which puts the text past the 240 px screen if x is its centre.
                menuItems2[focusIndex].x += 40;
                if (menuItems2[focusIndex].x - 120 > 240) {
                    animState = 5;
                }
                menuItems2[(focusIndex + 1 + endX) % endX].changed = true;
                menuItems2[focusIndex].changed = true;
                menuItems2[(focusIndex - 1 + endX) % endX].changed = true;
                cursor2.x += 40;
                setMenuOpen(true);
            }
        } else {
            animOffset += 6;
        }

        if (animState <= 2) {
            if (animOffset > 256) {
                animOffset -= 256;
            }
            // The >> 14 treats the lookup as 14-bit fixed point, so a value of 16384 shifts the
            // highlight by 10 px. animOffset is kept within 0..256.
            int offsetY = sinLookup(animOffset) * 10 >> 14;
            detailScreen.x = highlightBaseY + offsetY;
        }
    }

    public final void startGameTransition() {
        difficultyLevel = selectedDifficulty;
        menuState = 4;
        if (difficultyLevel == 0) {
            updateFadePhaseHelper();
            updateObjects(38);
        } else if (difficultyLevel == 1) {
            updateFadePhaseHelper();
            updateObjects(38);
            prepareScene();
        } else if(difficultyLevel == 2) {
            updateFadePhaseHelper();
            updateObjects(45);
        }
        scatterUnits();
        isMenuReady = false;
        hasSave = false;
        resetHud();
        if (difficulty == 1) {
            if (levelTable[activeSlot][5] > 0) {
                --levelTable[activeSlot][5];
            } else {
                levelTable[activeSlot][5] = 0;
            }
        }
        if (difficultyLevel == 2) {
            isCreditsRunning = true;
            isActive = false;
            hudMode = 1;
            // keyStates holds 4 entries per player. Entry 1 of both players gets the bit for
            // hudMode, which is 2 here.
            keyStates[((activePlayer << 2) + 1)] = 1 << hudMode;
            keyStates[(1 - activePlayer << 2) + 1] = 1 << hudMode;
            buttonSprites[0].value = hudMode;
            buttonSprites[1].value = hudMode;
            queueMessageId(65566, 0);
        } else {
            hudMode = 0;
        }
        resetInput();
        screenDirty = true;
        setMenuOpen(true);
        startGame();
        if (difficulty == 0) {
            queueMessageId(851968 + colorTable2[activeSet[1]], 1);
            stopAllSounds();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }

            playMusic(4, true, 1);
        }
    }

    public final void loadMenuItems() {
        if (itemLabels == null) {
            String text;
            creditsX = countLines(text = wrapText(labelSource, 220));
            itemLabels = new String[creditsX];
            int start = 0;
            for (int i = 0; i < creditsX; ++i) {
                // 按 '|' 或 0x7f 拆分文本
                final char separator = '|', altSeparator = '\u007f';
                int bar = text.indexOf(separator, start), altBar = text.indexOf(altSeparator, start);
                int n;
                // Both separators count as line breaks and the earlier one wins. If only one is
                // found, max picks it, because the other is -1. If neither is found, the rest of
                // the text becomes the last label.
                if (bar != -1 && altBar != -1) {
                    n = Math.min(bar, altBar);
                } else {
                    n = Math.max(bar, altBar);
                }
                if (n == -1) {
                    n = text.length();
                }
                itemLabels[i] = text.substring(start, n);
                start = n + 1;
            }
        }
        // At most 8 label rows exist at once, 20 px apart from y = 227. The remaining lines are
        // fed in by updateItemScroll.
        creditsSpeed = Math.min(creditsX, 8);
        creditsY = 0;
        int y = 227;
        for (int i = 0; i < creditsSpeed; ++i) {
            menuItems2[i] = allocLabel(itemLabels[creditsY]);
            menuItems2[i].configure(39, 120, y, -99, -99, 1, 8, 1, false);
            menuItems2[i].show();
            y += 20;
            ++creditsY;
        }
    }

    public final int updateItemScroll() {
        int step;
        // The multiply by 341 and the shifts give roughly cursor / 48. For example, cursor 96
        // gives 96 * 341 = 32736, and 32736 >> 14 = 1. A result of 0 is raised to 1, so the labels
        // always move by at least one pixel per call.
        if ((step = (int) ((cursor << 14) * 341L >> 14) >> 14) <= 0) {
            step = 1;
        }
        int count = creditsSpeed;
        for (int i = 0; i < creditsSpeed; ++i) {
            menuItems2[i].y -= step;
            // A row that passes above y = 72 is reused for the next text line and moved down 160
            // px, which is 8 rows of 20. When no text is left, the row is freed instead.
            if (menuItems2[i].y < 72) {
                if (creditsY < creditsX) {
                    setLabelText(menuItems2[i], itemLabels[creditsY++]);
                    menuItems2[i].y += 160;
                } else {
                    freeLabel(menuItems2[i]);
                    count--;
                }
            }
        }
        // This is the number of rows still alive. Zero means every line has scrolled off.
        return count;

    }

    // 在 0 与 16384 之间往返变化
    public final void updateFadePhase() {
        // The step grows with the angle, so the phase moves faster near the top. It is 491 at 0,
        // 1228 at 8192 (737 + 491) and 1965 at 16384.
        int step = (int) (cameraAngle2 * 1474L >> 14) + 491;
        if (cameraReset) {
            cameraAngle2 += step;
            // On overshoot the value is clamped to exactly 16384 and the direction flips. Only the
            // rising branch returns early.
            if (cameraAngle2 > 16384) {
                cameraAngle2 = '\u4000';
                cameraReset = false;
                return;
            }
        } else {
            cameraAngle2 -= step;
            if (cameraAngle2 < 0) {
                cameraAngle2 = 0;
                cameraReset = true;
            }
        }
    }

    public static final void drawPulseMarker(Graphics graphics, int index) {
        // Once the colours meet, the target alternates between white and backgroundColor, so the
        // marker keeps pulsing.
        if (fadeColor == ballLimit) {
            fadeColor = (fadeColor == backgroundColor) ? 0xffffff : backgroundColor;
        } else {
            // Each channel of ballLimit moves toward fadeColor by half the gap plus one. For
            // example, a gap of 255 closes as 128, 64, 32 and so on. Because the step is at most
            // the gap, the channel lands exactly on the target and never overshoots.
            int[] from = {(fadeColor & 0xff0000) >> 16, (fadeColor & 0xff00) >> 8, fadeColor & 0xff};
            int[] to = {(ballLimit & 0xff0000) >> 16, (ballLimit & 0xff00) >> 8, ballLimit & 0xff};
            for (int i = 0; i < 3; ++i) {
                if (to[i] < from[i]) {
                    to[i] += (from[i] - to[i] >> 1) + 1;
                } else if (to[i] > from[i]) {
                    to[i] -= (to[i] - from[i] >> 1) + 1;
                }
            }
            ballLimit = to[0] << 16 | to[1] << 8 | to[2];
        }
        graphics.setColor(ballLimit);
        graphics.setClip(0, 0, 240, 320);
        // Markers with index up to 8 are raised one pixel more than the rest. The 10x10 arc is
        // centred about 5 px around the actor position.
        int dy = (index <= 8) ? 2 : 1;
        graphics.drawArc(allLayers[index].position.x - 4 - 1, allLayers[index].position.y - 4 - dy, 10, 10, 0, 360);
    }

    public final void layoutOptionButtons() {
        if (chosenIndex[1] != -1) {
            activeIndex = 1;
            activePlayer = 0;
            barX = 0;
        } else {
            activeIndex = 0;
            activePlayer = 0;
            barX = 92;
        }
        effectScreens[0].configure(39, 10, 194, -99, -99, -99, -99, 2, false);
        effectScreens[0].show();
        // The right-hand labels are right-aligned, ending at x = 232.
        effectScreens[1].configure(39, 232 - measureText(optionLabels[1]), 194, -99, -99, -99, -99, 2, false);
        effectScreens[1].show();
        String title = loadString(131117);
        menuItems2[0] = allocLabel(title);
        menuItems2[0].configure(39, 10, 104, -99, -99, -99, -99, 2, false);
        menuItems2[0].show();
        String subtitle = loadString((chosenIndex[1] == -1) ? 131118 : 131119);
        menuItems2[1] = allocLabel(subtitle);
        menuItems2[1].configure(39, 232 - measureText(subtitle), 104, -99, -99, -99, -99, 2, false);
        menuItems2[1].show();
        helpScreen.value = 0;
        helpScreen.subIndex = 0;
        helpScreen.show();
        int first = activeSet[0];
        enemyPanels[first].configure(enemyPanels[first].style, 0, 190, -99, 0, -99, -99, 2, false);
        enemyPanels[first].setState(false, (byte) 1);
        enemyPanels[first].show();
        int second = activeSet[1];
        // The second panel is placed at the right edge (x = 240) and mirrored, while the first
        // sits at x = 0.
        enemyPanels[second].configure(enemyPanels[second].style, 240, 190, -99, 0, -99, -99, 2, false);
        enemyPanels[second].setState(true, (byte) 1);
        enemyPanels[second].show();
    }

    public static final void createCursorSelector() {
        compareScreen = new MenuItem();
        compareScreen.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        buttonCoords[0] = 30;
        buttonCoords[1] = 230;
        buttonCoords[2] = 210;
        buttonCoords[3] = 39;
        compareScreen.show();
    }

    public static final void createHighlight() {
        detailScreen = new MenuItem();
        detailScreen.configure(24, 50, 249, -99, -99, 0, 0, 2, false);
    }

    public final void layoutSubmenu() {
        endX = 2;
        focusIndex = 1;
        if (animTime == 25 || animTime == 29) {
            if (difficulty == 0 || difficulty == 10 || difficulty == 3 || difficulty == 1 || difficulty2 == 4 || difficulty2 == 5
                    || menuState == 3) {
                focusIndex = 0;
            }
        } else if (animTime == 23) {
            focusIndex = 0;
        }
        int firstId;
        int secondId;
        if (animTime == 42) {
            firstId = 131098;
            secondId = 131099;
        } else if (animTime == 44) {
            if (enemyPanels[activeSet[1]] != null) {
                enemyPanels[activeSet[1]].redraw = true;
            }
            if (enemyPanels[activeSet[0]] != null) {
                enemyPanels[activeSet[0]].redraw = true;
            }
            firstId = 131100;
            secondId = 131101;
        } else {
            firstId = 131091;
            secondId = 131090;
        }

        int extraShift = 0;
        if (animTime == 31 || animTime == 32 || animTime == 42 || animTime == 43) {
            endX = 3;
            setLabelText(ballSprites[2], loadString(45));
            // The choices stack upward from the bottom of activeBox, 11 px apart. Adding the third
            // choice pushes the other two up by 11 px.
            ballSprites[2].configure(39, 115, activeBox.y + activeBox.param - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            ballSprites[2].show();
            extraShift = 11;

        }
        setLabelText(ballSprites[1], loadString(firstId));
        ballSprites[1].configure(39, 115, activeBox.y + activeBox.param - 11 - 3 - extraShift + 0, -99, -99, 1, 8, 2, true);
        ballSprites[1].show();
        setLabelText(ballSprites[0], loadString(secondId));
        ballSprites[0].configure(39, 115, activeBox.y + activeBox.param - 22 - 3 - extraShift + 0 + 0, -99, -99, 1, 8, 2, true);
        ballSprites[0].show();
        cursor2.y = ballSprites[focusIndex].y + 1;
        cursor2.redraw = true;
        cursor2.show();
    }

    public final void handleSubmenuInput() {
        int move = 0;
        if ((keyState & ~clipFlags & (keyCodes[5] | keyCodes[3])) != 0) {
            move = 1;
        } else if ((keyState & ~clipFlags & (keyCodes[4] | keyCodes[2])) != 0) {
            move = -1;
        }

        if (move != 0) {
            cursor2.drawBackground(graphics, 0, 0);
            ballSprites[focusIndex].changed = true;
            // Adding endX before the modulo keeps the index non-negative. For example, with endX
            // 3, focus 0 and move -1, the result is 2.
            focusIndex = (focusIndex + move + endX) % endX;
            cursor2.y = ballSprites[focusIndex].y + 1;
            cursor2.changed = true;
            ballSprites[focusIndex].changed = true;
        }
    }

    public static final void resetParticles() {
        // Only the array is checked for null. All 16 entries must be non-null.
        if (allLayers != null) {
            for (int i = 0; i < 16; ++i) {
                allLayers[i].state = 0;
                moveSelectionHelper(allLayers[i].frameA, 0, 0);
                moveSelectionHelper(allLayers[i].frameB, 0, 0);
                allLayers[i].dx = 0;
                allLayers[i].dy = 0;
                allLayers[i].speed = 0;
            }
        }
    }

    public static final void setupLevelSelect() {
        endX = 9;
        focusIndex = 0;
        // Focus starts on the first enabled entry.
        while (!isEnabled(focusIndex) && focusIndex < 9) {
            ++focusIndex;
        }
        bgSprite.moveTo(20, 93);
        bgSprite.show();
        for (int i = 8; i >= 0; i--) {
            enemyPanels[i].moveTo(165, 175);
            // Disabled entries show frame 4.
            enemyPanels[i].setFrame(isEnabled(i) ? 0 : 4);
            enemyPanels[i].setState(false, (byte) 1);
        }
        enemyPanels[focusIndex].show();
        if (chosenIndex[activePlayer] == -1) {
            if (difficulty2 == 2) {
                // The '|' makes this a two-line label, so it is placed 10 px higher than the
                // single-line case.
                menuItems2[1] = allocLabel(loadString(activePlayer == 0
                        ? 131117 : 131118) + "|"
                        + loadString(54));
                menuItems2[1].moveTo(120, 10);
            } else {
                menuItems2[1] = allocLabel(loadString(54));
                menuItems2[1].moveTo(120, 20);
            }
        } else {
            menuItems2[1] = allocLabel(loadString(55));
            menuItems2[1].moveTo(120, 20);
        }
        menuItems2[1].level = 1;
        menuItems2[0] = allocLabel(loadString(327680 + focusIndex));
        menuItems2[0].moveTo(31, 168);
        menuItems2[2] = allocLabel(loadString(56));
        menuItems2[2].moveTo(23, 79);
        menuItems2[3] = allocLabel(loadString(57));
        menuItems2[3].moveTo(23, 230);
        String first = loadString(327690);
        String second = loadString(327691 + focusIndex);
        menuItems2[4] = allocLabel(first);
        menuItems2[4].moveTo(210 - measureText(first), 178);
        menuItems2[5] = allocLabel(second);
        // The second value line sits buttonD pixels below the first, and both are right-aligned at
        // x = 210.
        menuItems2[5].moveTo(210 - measureText(second), 178 + buttonD);
        for (int i = 0; i < 6; ++i) {
            menuItems2[i].style = 39;
            menuItems2[i].redraw = true;
            menuItems2[i].show();
        }
    }
}
