import com.samsung.util.AudioClip;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int score;
    private static Object[] resourceCache;
    private static byte[] compressedData;
    private static DataInputStream dataStream = null;
    private AudioClip[] sounds = new AudioClip[14];
    private byte phase;
    private static Image[] images = new Image[]{null, null};
    public static int levelIndex;
    public static int keyState;
    public static int frameCounter2;
    public static boolean dirty2;
    public static boolean hasAdUrl;
    public static Actor currentScreen = null;
    public static int cursor = 0;
    public static int health;
    public static int bonusPoints2;
    public static boolean dirty3;
    /**
     * This is 4 ints per player for two players; see setupPlayers.
     */
    public static int[] keyStates = new int[8];
    public int animFrame;
    public static int cursorX2;
    public static int cursorY2;
    public static boolean canFire;
    public static int frameCounter;
    public static int pauseTicks;
    public static byte difficulty;
    private static byte[] compressedData2;
    public static boolean cursorVisible = false;
    public static boolean gameOver;
    public static int digit;
    public static boolean fullscreen;
    public static boolean inMenu;
    public static int shieldTime;
    public static int rewardTimer;
    public static int actionDelay;
    public static int[][][] actionTable;
    public static boolean[] doneFlags;
    public static int actionIndex;
    public static int cropY;
    public static int actionTotal;
    public static int actionCount;
    public static int actionPhase;
    public static int actionOffset;
    public static int remainingSteps;
    public static int currentItem;
    public static int actionStep;
    public static int currentItemTotal;
    public static byte[] gameData;
    public static byte menuState;
    public static int gameMode;
    public static int activeSlot;
    public static String[] highScoreNames;
    public static boolean isFirstRun;
    public static Actor leftPanel;
    public static Actor cameraActor;
    public static String[] labels = new String[25];
    public static MenuItem[] labelSlots = new MenuItem[25];
    public static MenuItem mapScreen;
    public static MenuItem backButton;
    public static MenuItem[] buttonSprites;
    public static MenuItem[] effectScreens;
    public static MenuItem[] cursorScreens = new MenuItem[2];
    public static MenuItem[] ballSprites = new MenuItem[4];
    public static MenuItem[] menuItems2 = new MenuItem[12];
    public static int focusIndex;
    public static MenuItem cursor2;
    public static int cellPadding;
    public static Actor[][] collisionPairs = new Actor[75][2];
    public static int bitMaskA = 1;
    public static int bitMaskB = 7;
    public static int bitMaskC = 63;
    public static int ballsInPlay;
    public static int lastBit = 0;
    public static int altIndex;
    public static int[] chosenIndex = new int[2];
    /**
     * 16384 is 1 << 14, one whole unit in the 14-bit fixed point used for camera positions.
     */
    public static int bufferLimit = 16384;
    public static int bonusCount;
    public static int[][] matrixCache = new int[2][4];
    public static int[][] costTable;
    public static int[] activeSet = new int[2];
    public static short[] cursorPathX = new short[32];
    public static Actor activePanel;
    public static boolean canRetry = true;
    public static int[] levelBonus = new int[2];
    public static int scrollOffset;
    public static int activeIndex;
    public static Image backgroundImage;
    public static boolean allowInput;
    public static boolean[] keyEnabled = new boolean[2];
    public static int[] keyCodes = new int[32];
    public static int[][] levelTable = new int[3][7];
    public static int statIndex;
    public static boolean canContinue;
    public static boolean isMusicEnabled;

    // Entries are 4-byte ints; a value of -1 ends a group.
    public static final int findGroupOffset(byte[] data, int target) {
        int group = 0;
        int total = 0;
        int offset = 0;
        int found = 0;
        // The loop stops on the separator that ends the target group. If the target is the last
        // group with no trailing -1, it stops at the end of the data and the result is still
        // correct.
        for (int pos = 0; pos < data.length - 1 && group <= target; pos += 4) {
            if (GameCanvas.readInt32(data, pos) == -1) {
                group++;
                if (group <= target) {
                    // total is reset at every separator before the target, so at the end it holds
                    // only the target group's own entry count.
                    total = 0;
                    continue;
                }
                found = 1;
                continue;
            }
            if (found != 0) continue;
            total++;
            offset++;
        }
        // (offset - total) counts the entries before the target group, and adding target counts
        // the -1 separators before it; the shift turns 4-byte slots into a byte offset. For [a, b,
        // -1, c, -1] and target 1 this gives (2 + 1) << 2 = 12, the position of c.
        return offset - total + target << 2;
    }

    public static final byte[] loadSpriteTable(int tableIndex, int dataId, int indexId, boolean release) {
        GameCanvas.requestResource(dataId);
        GameCanvas.requestResource(indexId);
        GameCanvas.loadPendingResources(-1);
        byte[] dataBytes = GameCanvas.loadBytes(dataId);
        byte[] indexBytes = GameCanvas.loadBytes(indexId);
        if (actionTable[tableIndex] == null && actionTable[tableIndex] == null) {
            actionTable[tableIndex] = new int[GameCanvas.countGroups(indexBytes)][];
            int group = 0;
            // The first pass only counts the values that are present, so each group's array is
            // sized exactly. A group with no values is left null, and hasEntry treats that as
            // empty.
            while (group < actionTable[tableIndex].length) {
                int entries = 0;
                int groupLength = GameCanvas.groupSize(indexBytes, group);
                int groupStart = GameCanvas.findGroupOffset(indexBytes, group);
                int pos = groupStart;
                while (pos < (groupLength << 2) + groupStart) {
                    // Index entries are record numbers into dataBytes, where each record is 9
                    // bytes. The ints at +4 and +0 are two optional values, and -1 marks one as
                    // absent.
                    int entryOffset = 9 * GameCanvas.readInt32(indexBytes, pos);
                    int hi = GameCanvas.readInt32(dataBytes, entryOffset + 4);
                    int lo = GameCanvas.readInt32(dataBytes, entryOffset + 0);
                    if (hi != -1) {
                        entries++;
                    }
                    if (lo != -1) {
                        entries++;
                    }
                    pos += 4;
                }
                if (actionTable[tableIndex][group] == null && entries > 0) {
                    actionTable[tableIndex][group] = new int[entries];
                }
                ++group;
            }
            group = 0;
            // The second pass repeats the same walk and fills the arrays, hi before lo, so it must
            // visit records in the same order as the counting pass.
            while (group < actionTable[tableIndex].length) {
                int entries = 0;
                int groupLength = GameCanvas.groupSize(indexBytes, group);
                int groupStart = GameCanvas.findGroupOffset(indexBytes, group);
                int pos = groupStart;
                while (pos < (groupLength << 2) + groupStart) {
                    int entryOffset = 9 * GameCanvas.readInt32(indexBytes, pos);
                    int hi = GameCanvas.readInt32(dataBytes, entryOffset + 4);
                    int lo = GameCanvas.readInt32(dataBytes, entryOffset + 0);
                    if (hi != -1) {
                        actionTable[tableIndex][group][entries++] = hi;
                    }
                    if (lo != -1) {
                        actionTable[tableIndex][group][entries++] = lo;
                    }
                    pos += 4;
                }
                ++group;
            }
        }
        // cropY tracks the largest group count across all tables, and initTables sizes doneFlags
        // from it.
        if (cropY < actionTable[tableIndex].length) {
            cropY = actionTable[tableIndex].length;
        }
        // With release set, the resource is freed and null is returned. Otherwise the caller keeps
        // the raw data, as initTables does with gameData.
        if (release) {
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
            dataBytes = null;
        }
        return dataBytes;
    }

    public static final byte[] loadIndexTable(int tableIndex, int dataId, boolean release) {
        GameCanvas.requestResource(dataId);
        GameCanvas.loadPendingResources(-1);
        byte[] bytes = GameCanvas.loadBytes(dataId);
        if (actionTable[tableIndex] == null) {
            int pos;
            if (actionTable[tableIndex] == null) {
                actionTable[tableIndex] = new int[GameCanvas.countGroups(bytes)][];
                // Zero-length groups stay null. The fill loop below never writes into them,
                // because a -1 follows at once.
                for (int group = 0; group < actionTable[tableIndex].length; ++group) {
                    if (GameCanvas.groupSize(bytes, group) == 0) continue;
                    actionTable[tableIndex][group] = new int[GameCanvas.groupSize(bytes, group)];
                }
            }
            int group = 0;
            int entry = 0;
            // Each -1 moves to the next group and restarts the entry index. The bound length - 1
            // skips a trailing partial int.
            for (pos = 0; pos < bytes.length - 1; pos += 4) {
                if (GameCanvas.readInt32(bytes, pos) == -1) {
                    group++;
                    entry = 0;
                    continue;
                }
                actionTable[tableIndex][group][entry] = GameCanvas.readInt32(bytes, pos);
                entry++;
            }
            if (cropY < actionTable[tableIndex].length) {
                cropY = actionTable[tableIndex].length;
            }
        }
        if (release) {
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
            bytes = null;
        }
        return bytes;
    }

    public static final int countFrames(int index) {
        if (actionTable == null) {
            return 0;
        }
        int total = 0;
        // Only tables 3 and up contribute here, each adding its group length minus one. Table 3
        // entries are also loaded at once so their stream byte can be read and added to the total.
        for (int table = 3; table < actionTable.length; ++table) {
            if (actionTable[table] == null || index >= actionTable[table].length || actionTable[table][index] == null) continue;
            total += actionTable[table][index].length - 1;
            if (table != 3) continue;
            for (int k = 0; k < actionTable[table][index].length; ++k) {
                GameCanvas.requestResource(actionTable[table][index][k]);
                GameCanvas.loadPendingResources(-1);
                total += GameCanvas.readStreamByte(actionTable[table][index][k]);
            }
        }
        return total;
    }

    /**
     * This resets all progress counters before a load. The total is computed only while the flag
     * for actionIndex is unset, so a load already marked done reports no progress total.
     */
    public static final void prepareLoad(int index) {
        actionPhase = 0;
        actionOffset = 0;
        actionTotal = 0;
        actionCount = 0;
        actionStep = 0;
        currentItemTotal = 0;
        if (!GameCanvas.isEnabled(actionIndex)) {
            actionTotal = GameCanvas.countFrames(index);
        }
        for (int table = 0; table < 3; ++table) {
            if (!GameCanvas.hasEntry(table, index, 0)) continue;
            for (int k = 0; k < actionTable[table][index].length; ++k) {
                GameCanvas.requestResource(actionTable[table][index][k]);
            }
        }
        if (!GameCanvas.isEnabled(actionIndex)) {
            // Resources just requested for tables 0..2 are still pending, so their count is added
            // to the total.
            actionTotal += GameCanvas.getPendingCount();
        }
    }

    // Processes one step of the current item and moves on once all its steps are done.
    public static final void queueEntry(int table, int index, int entry) {
        if (GameCanvas.hasEntry(table, index, entry)) {
            // A new item is fetched only at step 0. Its step count comes from its stream byte, and
            // a count of 0 finishes after one call.
            if (actionStep == 0) {
                currentItem = actionTable[table][index][entry];
                currentItemTotal = GameCanvas.readStreamByte(currentItem);
            }
            GameCanvas.parseObjects(currentItem, actionStep);
            ++actionStep;
            // When the item finishes, its steps are added to actionOffset and the next call starts
            // a fresh item. remainingSteps drops only on unfinished steps.
            if (actionStep >= currentItemTotal) {
                actionOffset += actionStep;
                actionStep = 0;
            } else {
                remainingSteps--;
            }
        }
    }

    public final void streamEntry(int table, int index, int entry) {
        if (GameCanvas.hasEntry(table, index, entry)) {
            GameCanvas.requestResource(actionTable[table][index][entry]);
            // Pending loads are flushed every actionTotal / 4 entries. A nonzero entry therefore
            // needs actionTotal of at least 4, or the modulo divides by zero.
            if (entry != 0 && entry % (actionTotal / 4) == 0) {
                GameCanvas.loadPendingResources(-1);
            }
        }
    }

    public static final void initTables() {
        // This runs once. doneFlags is sized only after every table has been loaded, because each
        // load can raise cropY.
        if (actionTable == null) {
            actionTable = new int[5][][];
            gameData = GameCanvas.loadSpriteTable(1, 149, 19, false);
            GameCanvas.loadIndexTable(0, 21, true);
            GameCanvas.loadIndexTable(2, 24, true);
            GameCanvas.loadIndexTable(3, 26, true);
            GameCanvas.loadIndexTable(4, 19, true);
            doneFlags = new boolean[cropY];
        }
    }

    public static final boolean hasEntry(int table, int index, int entry) {
        // Every nested index is checked in order, so callers can index
        // actionTable[table][index][entry] whenever this returns true.
        return actionTable != null && table < actionTable.length && actionTable[table] != null && index < actionTable[table].length && actionTable[table][index] != null && entry < actionTable[table][index].length;
    }

    public static final boolean isEnabled(int index) {
        // A missing table, an out-of-range index, or a set flag all count as enabled.
        return doneFlags == null || index >= doneFlags.length || doneFlags[index];
    }

    public static final void loadImages(int i) {
        backgroundImage = GameCanvas.loadImage(72);
        scrollOffset = GameCanvas.scaleColor(i, 100);
    }

    public static final int measureStatsWidth() {
        int widest = 0;
        for (int row = 0; row < 4; ++row) {
            int rowWidth = GameCanvas.measureText(new StringBuffer().append(GameCanvas.loadString(131102 + row)).append(" x").append(matrixCache[0][row]).toString());
            if (rowWidth <= widest) continue;
            widest = rowWidth;
        }
        return widest;
    }

    public static final int measureLabelWidth() {
        int widest = GameCanvas.measureText(GameCanvas.loadString(131106));
        int width2 = GameCanvas.measureText(GameCanvas.loadString(131084));
        if (width2 > widest) {
            widest = width2;
        }
        for (int row = 0; row < 4; ++row) {
            int width3 = GameCanvas.measureText(GameCanvas.loadString(131107 + row));
            if (width3 <= widest) continue;
            widest = width3;
        }
        return widest;
    }

    public static final void drawStatsPanel(Graphics graphics, int index, int mode) {
        int statsWidth = GameCanvas.measureStatsWidth();
        // The stats block is centred on x = 120 using its width plus a 20-pixel gap and 26 for the
        // value column. With statsWidth 80, leftX is 57 and rightX is 157.
        int leftX = 120 - (statsWidth + 20 + 26 >> 1);
        int rightX = leftX + statsWidth + 20;
        int y = 90;
        // The clip and the box both start 15 pixels left of the text, so text wider than the
        // 160-pixel box is cut off.
        graphics.setClip(leftX - 15, 60, 160, 190);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(leftX - 15, 60, 159, 189, 12, 12);
        graphics.setColor(0);
        graphics.drawRoundRect(leftX - 15, 60, 159, 189, 12, 12);
        int totalPoints = 0;
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(51), 120, 70, 0);
        for (int k = 0; k < 4; ++k) {
            GameCanvas.drawStyledText(graphics, new StringBuffer().append(GameCanvas.loadString(131102 + k)).append(" x").append(matrixCache[0][k]).toString(), leftX, y, 0);
            GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), matrixCache[1][k])).toString(), rightX, y, 0);
            totalPoints += matrixCache[1][k];
            y += 10;
        }
        int labelWidth = GameCanvas.measureText(GameCanvas.formatInt(new StringBuffer().append(": ").append(GameCanvas.loadString(131136)).toString(), GameCanvas.levelTable[index][3]));
        int totalWidth = GameCanvas.measureLabelWidth() + 20 + labelWidth;
        int leftX2 = 120 - (totalWidth >> 1);
        int rightX2 = leftX2 + totalWidth - labelWidth;
        // The y += inside the arguments runs before the call, so each line is drawn at the
        // advanced y.
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(131107), 120, y += 20, 0);
        y += 10;
        String text = GameCanvas.loadString(131108);
        GameCanvas.drawStyledText(graphics, text, leftX2, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), statIndex)).toString(), rightX2, y, 0);
        text = GameCanvas.loadString(131109);
        GameCanvas.drawStyledText(graphics, text, leftX2, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), bonusCount)).toString(), rightX2, y, 0);
        text = GameCanvas.loadString(131106);
        GameCanvas.drawStyledText(graphics, text, leftX2, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), totalPoints)).toString(), rightX2, y, 0);
        // In mode 4 the maximum comes from getUpgradeBonus. Otherwise it comes from costTable,
        // column 2, in the row for half of levelTable[index][4].
        int maxBonus = mode == 4 ? GameCanvas.getUpgradeBonus(GameCanvas.altIndex) : GameCanvas.costTable[GameCanvas.levelTable[index][4] >> 1][2];
        text = GameCanvas.loadString(131110);
        GameCanvas.drawStyledText(graphics, text, leftX2, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), maxBonus)).toString(), rightX2, y, 0);
        GameCanvas.drawStyledText(graphics, GameCanvas.loadString(131084), leftX2, y += 20, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), GameCanvas.levelTable[index][3])).toString(), rightX2, y, 0);
    }

    public static final void drawHint(Graphics graphics) {
        // The hint is shown only when the slot's column 4 equals 15.
        if (GameCanvas.levelTable[activeSlot][4] == 15) {
            String text = GameCanvas.wrapText(new StringBuffer().append(GameCanvas.loadString(131111)).append(GameCanvas.formatInt(new StringBuffer().append(GameCanvas.loadString(131136)).append(GameCanvas.loadString(131112)).toString(), 5000)).toString(), 165);
            GameCanvas.drawLines(graphics, text, 120, 138, 0);
        }
    }

    /**
     * When forward is set, indexes at or past activeSet[0] are shifted up by one, so that slot is
     * skipped. The bitMaskB target skips one more when it lands just below it.
     */
    public static final boolean updateSelection(int index, boolean forward) {
        ballsInPlay = 0;
        int next = index < activeSet[0] ? index : index + 1;
        next = forward ? next : index;
        int target = next;
        if (next == activeSet[0] - 1) {
            target = next + 1;
        }
        int oldBitMaskA = bitMaskA;
        // Each mask gains a bit, and ballsInPlay records which ones were new: 1 for bitMaskA, 8
        // for bitMaskC, 4 for bitMaskB. The return is true only if something new was set.
        levelBonus[0] = next + 1;
        bitMaskA |= 1 << next + 1;
        if (bitMaskA != oldBitMaskA) {
            MenuItem.applyStyle(next + 1);
            ballsInPlay |= 1;
        }
        int oldBitMaskC = bitMaskC;
        // lastBit keeps the newest bitMaskC bit, and drawDetails maps it back to a string with
        // trailingZeros.
        lastBit = 1 << 6 + next;
        bitMaskC |= 1 << 6 + next;
        if (bitMaskC != oldBitMaskC) {
            ballsInPlay |= 8;
        }
        int oldBitMaskB = bitMaskB;
        // bitMaskB bits are set only for targets 0..7, that is, bits 1..8.
        if (target < 8) {
            bitMaskB |= 1 << target + 1;
        }
        if (bitMaskB != oldBitMaskB) {
            ballsInPlay |= 4;
        }
        return ballsInPlay != 0;
    }

    /**
     * This returns the index of the lowest set bit, and 0 for 0. It gives up and returns 0 beyond
     * bit 16, so callers need bits at or below 16.
     */
    public static final int trailingZeros(int value) {
        int count = 0;
        while (value != 0) {
            if (count > 16) {
                return 0;
            }
            if ((value & 1) != 0) {
                return count;
            }
            ++count;
            value >>= 1;
        }
        return count;
    }

    /**
     * The sections follow the ballsInPlay flags set by updateSelection. Each shown section
     * advances y by 16.
     */
    public static final void drawDetails(Graphics graphics, int x, int y) {
        y += 4;
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(131120), x + 77, y, 0);
        y += 20;
        if ((ballsInPlay & 8) != 0) {
            int shift = GameCanvas.trailingZeros(lastBit);
            String label = GameCanvas.loadString(131121);
            GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            // The string id is 75 plus the bit position. For next = 2, lastBit is 1 << 8 and the
            // id is 83.
            GameCanvas.drawStyledText(graphics, GameCanvas.loadString(75 + shift), x + 20, y += 11, 0);
            y += 16;
        }
        if ((ballsInPlay & 1) != 0) {
            int slot = activeSet[1] + 1;
            String label = GameCanvas.loadString(131122);
            int labelWidth = GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            GameCanvas.drawIcon(graphics, x + labelWidth + 4, y - 1, MenuItem.styleTable[slot][5]);
            y += 16;
        }
        if ((ballsInPlay & 4) != 0) {
            int flagIndex = GameCanvas.highestBitIndex(bitMaskB);
            String label = GameCanvas.loadString(131124);
            int labelWidth = GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            GameCanvas.drawStyledText(graphics, GameCanvas.loadString(131126 + flagIndex), x + labelWidth + 4, y, 0);
            y += 16;
        }
        y += 16;
        GameCanvas.drawStyledText(graphics, GameCanvas.wrapText(GameCanvas.loadString(131125), 235), x, y, 0);
    }

    public static final void initMenu() {
        // Horizontal spacing is derived from byte 2 of sprite 35's data. Items 1 and 2 sit 2x and
        // 4x that size right of x = 160.
        int sizeValue = SpriteBank.sprites[35].data[2] & 0xFF;
        GameCanvas.menuItems2[0] = GameCanvas.allocLabel(GameCanvas.loadString(131076));
        GameCanvas.menuItems2[0].type = 39;
        GameCanvas.menuItems2[0].y = 120;
        GameCanvas.menuItems2[0].x = 160 - (sizeValue >> 1);
        GameCanvas.menuItems2[1] = GameCanvas.allocLabel(GameCanvas.loadString(131090));
        GameCanvas.menuItems2[1].type = 39;
        GameCanvas.menuItems2[1].y = 120 - 5;
        GameCanvas.menuItems2[1].x = 160 + (sizeValue << 1);
        GameCanvas.menuItems2[2] = GameCanvas.allocLabel(GameCanvas.loadString(131091));
        GameCanvas.menuItems2[2].type = 39;
        GameCanvas.menuItems2[2].y = 120 - 5;
        GameCanvas.menuItems2[2].x = 160 + (sizeValue << 2);
        for (int n = 0; n < 3; ++n) {
            GameCanvas.menuItems2[n].style = 1;
            GameCanvas.menuItems2[n].align = 2;
            GameCanvas.menuItems2[n].size = 6;
            GameCanvas.menuItems2[n].visible = true;
            GameCanvas.menuItems2[n].refresh();
        }
        // The cursor sits above item 2 by half its label's measured width plus 10. cursor2 must
        // already exist.
        GameCanvas.cursor2.y = GameCanvas.menuItems2[2].y - (GameCanvas.measureText(GameCanvas.labels[GameCanvas.menuItems2[2].labelIndex]) >> 1) - 8 - 2;
        GameCanvas.cursor2.x = GameCanvas.menuItems2[2].x + 1;
        GameCanvas.cursor2.refresh();
        GameCanvas.cursor2.visible = true;
    }

    public final void updateMenu() {
        GameCanvas.resumeTasks();
        refreshMenu();
        // While the active panel's control is done, only that control updates. Otherwise the back
        // button and left panel update instead.
        if (GameCanvas.activePanel != null) {
            if (GameCanvas.activePanel.control.isDone()) {
                GameCanvas.activePanel.control.update();
            } else {
                GameCanvas.backButton.update();
                GameCanvas.leftPanel.control.update();
            }
        }
    }

    public final void updateFocus() {
        GameCanvas.updateTasks();
        refreshFocus();
        // The menu path returns early, so the camera visibility below is not synced on it.
        if (GameCanvas.inMenu) {
            GameCanvas.activePanel.control.refresh();
            GameCanvas.backButton.update();
            GameCanvas.leftPanel.control.update();
            return;
        } else if (GameCanvas.chosenIndex[GameCanvas.activeIndex] == -1) {
            GameCanvas.backButton.labelIndex = 0;
            GameCanvas.backButton.refresh();
            GameCanvas.backButton.visible = true;
            GameCanvas.leftPanel.control.refresh();
            GameCanvas.leftPanel.control.visible = true;
        } else {
            GameCanvas.leftPanel.control.refresh();
            GameCanvas.leftPanel.control.visible = true;
        }
        // The camera control is shown exactly when the back button is.
        GameCanvas.cameraActor.control.visible = GameCanvas.backButton.visible;
    }

    // In the first-run mode the camera is kept within a fixed radius of a centre point.
    public static final boolean handleCameraKeys() {
        int[] pos;
        int len;
        boolean moved = false;
        // Only one direction is handled per call, checked in the order keyCodes[11], [10], [8],
        // [9]. The move is applied first and the limit then pulls the camera back, so one step can
        // never leave it outside.
        if (GameCanvas.isKeyPressed(GameCanvas.keyCodes[11])) {
            moved = true;
            GameCanvas.cameraActor.move(GameCanvas.bufferLimit, 0);
            if (GameCanvas.isFirstRun && GameCanvas.gameMode == 1) {
                pos = new int[2];
                // Positions are 14-bit fixed point: 1228800 and 3063808 are 75 << 14 and 187 <<
                // 14, so pos is the offset from the centre (75, -187), and 294912 is a radius of
                // 18 units.
                pos[0] = GameCanvas.cameraActor.posX - 1228800;
                pos[1] = GameCanvas.cameraActor.posY + 3063808;
                if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                    // The factor is the 18-unit radius divided by the current length, as a 14-bit
                    // fraction: 79164837199872 is 294912 << 28, so the expression equals (294912 /
                    // len) << 14. At len 589824 (36 units) it gives 8192, one half.
                    GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                    GameCanvas.cameraActor.posX = pos[0] + 1228800;
                    GameCanvas.cameraActor.posY = pos[1] - 3063808;
                }
            } else if (GameCanvas.cameraActor.posX > 2043904) {
                GameCanvas.cameraActor.posX = 2043904;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyCodes[10])) {
            moved = true;
            GameCanvas.cameraActor.move(-GameCanvas.bufferLimit, 0);
            if (GameCanvas.isFirstRun && GameCanvas.gameMode == 1) {
                pos = new int[2];
                pos[0] = GameCanvas.cameraActor.posX - 1228800;
                pos[1] = GameCanvas.cameraActor.posY + 3063808;
                if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                    GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                    GameCanvas.cameraActor.posX = pos[0] + 1228800;
                    GameCanvas.cameraActor.posY = pos[1] - 3063808;
                }
            } else if (GameCanvas.cameraActor.posX < 364544) {
                GameCanvas.cameraActor.posX = 364544;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyCodes[8])) {
            moved = true;
            GameCanvas.cameraActor.move(0, GameCanvas.bufferLimit);
            // In first-run this direction uses a flat cap at -188 units (-3080192) instead of the
            // circle, and it does not test gameMode.
            if (GameCanvas.isFirstRun) {
                if (GameCanvas.cameraActor.posY > -3080192) {
                    GameCanvas.cameraActor.posY = -3080192;
                }
            } else if (GameCanvas.cameraActor.posY > -331776) {
                GameCanvas.cameraActor.posY = -331776;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyCodes[9])) {
            moved = true;
            GameCanvas.cameraActor.move(0, -GameCanvas.bufferLimit);
            if (GameCanvas.isFirstRun && GameCanvas.gameMode == 1) {
                if (GameCanvas.gameMode == 1) {
                    pos = new int[2];
                    pos[0] = GameCanvas.cameraActor.posX - 1228800;
                    pos[1] = GameCanvas.cameraActor.posY + 3063808;
                    if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                        GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                        GameCanvas.cameraActor.posX = pos[0] + 1228800;
                        GameCanvas.cameraActor.posY = pos[1] - 3063808;
                    }
                }
            } else if (GameCanvas.cameraActor.posY < -3895296) {
                GameCanvas.cameraActor.posY = -3895296;
            }
        }
        return moved;
    }

    public final void handleAction(int slot) {
        switch (GameCanvas.focusIndex) {
            case 0: {
                // Music and canContinue toggle together, and music is stopped only when turned
                // off.
                GameCanvas.canContinue = !GameCanvas.canContinue;
                GameCanvas.isMusicEnabled = !GameCanvas.isMusicEnabled;
                if (!GameCanvas.isMusicEnabled) {
                    this.stopMusic();
                }
                GameCanvas.setLabel(GameCanvas.menuItems2[3], GameCanvas.loadString(GameCanvas.canContinue ? 131074 : 131075));
                GameCanvas.setMenuOpen(true);
                break;
            }
            case 1: {
                GameCanvas.canRetry = !GameCanvas.canRetry;
                // backButton may not exist yet. canRetry is still toggled without it.
                if (GameCanvas.backButton != null) {
                    GameCanvas.backButton.enabled = GameCanvas.canRetry;
                }
                GameCanvas.setLabel(GameCanvas.menuItems2[4], GameCanvas.loadString(GameCanvas.canRetry ? 131074 : 131075));
                GameCanvas.setMenuOpen(true);
                break;
            }
            case 2: {
                // The digit cycles 0..9 with wrap in both directions. levelBonus changes only when
                // that digit's bit is set in bitMaskA; otherwise the digit moves but the choice
                // stays.
                if ((GameCanvas.keyState & GameCanvas.keyCodes[5]) != 0) {
                    digit++;
                    if (digit >= 10) {
                        digit = 0;
                    }
                    if ((1 << digit & GameCanvas.bitMaskA) != 0) {
                        GameCanvas.levelBonus[slot] = digit;
                    }
                } else if ((GameCanvas.keyState & GameCanvas.keyCodes[4]) != 0) {
                    if (--digit < 0) {
                        digit = 9;
                    }
                    if ((1 << digit & GameCanvas.bitMaskA) != 0) {
                        GameCanvas.levelBonus[slot] = digit;
                    }
                }
                GameCanvas.setMenuOpen(true);
                MenuItem.applyStyle(GameCanvas.levelBonus[slot]);
            }
        }
    }

    public final void setupPlayers(int first, int second) {
        GameCanvas.dirty3 = false;
        GameCanvas.allowInput = true;
        GameCanvas.keyEnabled[0] = true;
        GameCanvas.keyEnabled[1] = true;
        // keyStates holds 4 ints per player at player << 2, and only the first two are set here.
        // The second player's mask is the first's shifted left by 8.
        GameCanvas.keyStates[(first << 2) + 0] = 254;
        GameCanvas.keyStates[(second << 2) + 0] = 65024;
        GameCanvas.keyStates[(first << 2) + 1] = 254;
        GameCanvas.keyStates[(second << 2) + 1] = 65024;
        GameCanvas.buttonSprites[first].colorIndex = 3;
        GameCanvas.buttonSprites[second].colorIndex = 11;
        // Mode 1 overrides both colours. Both buttons are then disabled whatever the mode.
        if (GameCanvas.gameMode == 1) {
            GameCanvas.buttonSprites[first].colorIndex = 1;
            GameCanvas.buttonSprites[second].colorIndex = 3;
        }
        GameCanvas.buttonSprites[0].enabled = false;
        GameCanvas.buttonSprites[1].enabled = false;
        GameCanvas.buttonSprites[0].refresh();
        GameCanvas.buttonSprites[1].refresh();
    }

    public final void initButtons() {
        int i = 0;
        // Every label slot starts with type -1.
        while (i < 25) {
            GameCanvas.labelSlots[i] = new MenuItem();
            GameCanvas.labelSlots[i].type = -1;
            ++i;
        }
        if (GameCanvas.effectScreens == null) {
            GameCanvas.effectScreens = new MenuItem[2];
        }
        for (int i2 = 0; i2 < 2; ++i2) {
            GameCanvas.effectScreens[i2] = GameCanvas.allocLabel("");
            GameCanvas.effectScreens[i2].layout(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        i = 0;
        while (i < 2) {
            GameCanvas.cursorScreens[i] = GameCanvas.allocLabel("");
            GameCanvas.cursorScreens[i].layout(39, 0, 309, -99, -99, 0, 8, 2, false);
            GameCanvas.ballSprites[i] = GameCanvas.allocLabel("");
            GameCanvas.ballSprites[i].layout(39, GameCanvas.ballSprites[i].y, 309, -99, -99, 0, 8, 2, GameCanvas.ballSprites[i].visible);
            int n = i++;
            GameCanvas.ballSprites[n] = GameCanvas.allocLabel("");
        }
        GameCanvas.ballSprites[2] = GameCanvas.allocLabel("");
        GameCanvas.ballSprites[2].layout(39, 115, 309, -99, -99, 0, 8, 2, GameCanvas.ballSprites[0].visible);
    }

    public static final void randomizePosition(int[] position) {
        int dx = GameCanvas.randomInt(18);
        int dy = -GameCanvas.randomInt(18 - dx);
        // This places a point within 18 units (sum of |dx| and |dy|) of (75, -187), the same
        // centre the camera circle uses in handleCameraKeys. The shift applies to the whole sum,
        // so x is (±dx + 75) << 14.
        GameCanvas.setVector(position, (GameCanvas.randomInt(2) < 1 ? -dx : dx) + 74 + 1 << 14, dy - 187 << 14);
    }

    public static final int[] loadIntArray(int[] values, int dataId) {
        // The array is loaded only when null, so a cached array is returned untouched. One int is
        // read per 4 bytes, trailing bytes are ignored, and the resource is freed afterwards.
        if (values == null) {
            GameCanvas.requestResource(dataId);
            GameCanvas.loadPendingResources(-1);
            byte[] bytes = GameCanvas.loadBytes(dataId);
            values = new int[bytes.length >> 2];
            int offset = 0;
            for (int k = 0; k < values.length; ++k) {
                values[k] = GameCanvas.readInt32(bytes, offset);
                offset += 4;
            }
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
        }
        return values;
    }
}
