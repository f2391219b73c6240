import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private CanvasHelper renderer = new CanvasHelper(this);
    public static int score;
    private static Object[] pageItems;
    private static DataInputStream dataStream = null;
    private AudioClip[] sounds = new AudioClip[14];
    private byte phase;
    public static byte[] bitmapData;
    private static Image[] images = {null, null};
    private static byte buttonA;
    private static byte buttonB;
    private static byte buttonC;
    private static byte buttonD;
    public static int clipFlags;
    public static int keyState;
    public static int frameCounter2;
    public static int cameraY;
    public static boolean dirty2;
    public static long lastTick = -1L;
    public static int[] pathBuffer;
    public static boolean hasAdUrl;
    public static MenuItem currentFrame;
    public static int starCount;
    public static int currentAction;
    public static int[] baseVector = null;
    public static int lives2;
    public static int coinCount;
    /**
     * Each player has four flag words, indexed by (activePlayer << 2) + n. The eight entries cover
     * players 0 and 1.
     */
    public static int[] slotFlags = new int[8];
    public static int cursorX2;
    public static int cursorY2;
    public static int bonusCount2;
    public static int[] levelData;
    public static int[][] cursorPath = new int[5][2];
    public static boolean canFire;
    public static boolean canRun;
    public static Actor activeMenu;
    public static int bestScore2;
    public static int selectedIndex;
    public static Object[][] adUrlFlags = new Object[60][5];
    public static int messageCount;
    public static int goldAmount;
    public static int itemCount;
    public static byte difficulty;
    public static boolean forceAll;
    public static int bossHealth;
    public int partyIds[] = new int[8];
    public int partyCount;
    private static int[] charWidths;
    private static int[] charHeights;
    private static int[] charOffsets;
    private static byte[] compressedData2;
    private static Random random2;
    private static boolean gameOverFlag = false;
    public static int currentAd = 0;
    public static boolean adShown;
    public static int adDirection = 1;
    public static int adCountMid = 0;
    public static int adCountFirst = 0;
    public static boolean isVictory;
    public static boolean endingFlag;
    public static boolean bonusCollected;
    public static int actionPhase;
    public static byte[] gameData;
    public static int animSpeed;
    public static byte hudMode;
    public static boolean hasTarget;
    public static int cameraAngle;
    public static int[] backupTimers = makeVector(0, 0);
    public static Actor leftPanel;
    public static Actor cameraActor;
    public static MenuItem activeSprite;
    public static MenuItem backButton;
    public static MenuItem[] dialogScreens;
    public static MenuItem[] buttonSprites;
    public static MenuItem helpScreen;
    public static MenuItem helpSprite;
    public static MenuItem cueSprite;
    public static MenuItem creditsScreen;
    public static MenuItem bgSprite;
    public static MenuItem cursor2;
    public static MenuItem leftArrowSprite;
    public static MenuItem gridScreen;
    public static int backColor;
    public static int cameraMode;
    public static int levelSlot;
    public static int waveCount;
    public static int activePlayer;
    public static boolean cameraLocked;
    public static boolean actionReady;
    public static boolean exitRequested2;
    public static boolean isRankOpen;
    public static int activeSet[] = new int[2];
    public static Actor activePanel;
    public static MenuItem confirmPanel;
    public static MenuItem backButton2;
    public static MenuItem activeBox;
    /**
     * This runs once at class load, while activePlayer still holds its default 0, so barX starts
     * at 92.
     */
    public static int barX = 92 - activePlayer * 92;
    public static MenuItem bottomPanels[] = new MenuItem[6];
    public static MenuItem titleSprite;
    public static MenuItem pauseSprite;
    public static int keyCodes[] = new int[32];
    public static boolean isMenuActive;
    public boolean exitRequested3;

    /**
     * Drives a small state machine whose current state is kept in partyIds[partyCount]. Edge 0
     * runs on entering a state, edge 1 on each update with select saying whether to act, and edge
     * 2 on leaving. No case here handles edge 2, and -1 falls to default, so those calls do
     * nothing in this method. A transition writes the new state into partyIds[partyCount] and then
     * sends it edge 0.
     */
    public final void handleStateEvent(int state, int edge, boolean select) {
        switch (state) {
            case 0:
                if (edge == 1) {
                    if (select) {
                        if (!actionReady || !cameraLocked) {
                            handleStateEvent(partyIds[partyCount], 2, false);
                            partyIds[partyCount] = -1;
                            handleStateEvent(-1, 0, false);
                            return;
                        }
                        handleStateEvent(partyIds[partyCount], 2, false);
                        partyIds[partyCount] = 1;
                        handleStateEvent(1, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    if (!actionReady) {
                        setVector(backupTimers, 0, 16384);
                        // levelData holds 14 ints per entry of activeSet. Fields 3 and 4 are fixed
                        // point with 16384 as 1.0. Both are turned into whole percentages, a
                        // random amount from their span is added to the low end, and the sum is
                        // scaled back. With 8192 and 16384 the range is 50 to 100, and a result of
                        // 75 gives 16384 * 75 / 100 = 12288.
                        cameraAngle = 16384 * (randomInt((levelData[activeSet[activePlayer] * 14 + 4] * 100 >> 14) - (levelData[activeSet[activePlayer] * 14 + 3] * 100 >> 14))
                                + (levelData[activeSet[activePlayer] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!cameraLocked) {
                        if (animSpeed == 1) {
                            int[] start;
                            computeStartPosition(start = makeVector(0, 0));
                            cameraActor.setPosition(start[0], start[1]);
                        } else {
                            cameraActor.posX = levelData[activeSet[activePlayer] * 14 + 9];
                            cameraActor.posY = levelData[activeSet[activePlayer] * 14 + 10];
                        }
                        // The offset is measured to a fixed point, not to another actor.
                        int[] offset = makeVector(1204224 - cameraActor.posX, -1146880 - cameraActor.posY);
                        setVector(backupTimers, offset[0], offset[1]);
                        cameraAngle = clampRate(levelData[activeSet[activePlayer] * 14 + 1]);
                    } else if (cameraLocked && hasTarget && animSpeed == 1 && bonusCollected) {
                        int[] start;
                        computeStartPosition(start = makeVector(0, 0));
                        cameraActor.setPosition(start[0], start[1]);
                    }
                    buildLookup();
                    // Entering state 0 zeroes difficulty, which state 5 raises by one per pass up
                    // to 3.
                    difficulty = 0;
                    forceAll = false;
                    bossHealth = 0;
                    isRankOpen = false;
                }
                return;
            case 1:
                if (edge == 1) {
                    updateFrame(2);
                    if (isVictory) {
                        isVictory = false;
                        creditsScreen.hidden = false;
                        endingFlag = false;
                    }
                    if (select) {
                        // This is true only for bits of keyCodes[1] that are set in keyState and
                        // clear in clipFlags. Clearing exitRequested3 first keeps one request from
                        // firing again on the next update.
                        if ((keyState & ~clipFlags & keyCodes[1]) != 0 || exitRequested3) {
                            exitRequested3 = false;
                            isVictory = true;
                            creditsScreen.hidden = true;
                            creditsScreen.restartAnimation();
                            endingFlag = true;
                            triggerEvent(26);
                            return;
                        }
                        if (animSpeed != 1 && hasTarget) {
                            // Any one of these limits ends the turn. The branch below applies the
                            // same checks, but with 9 instead of 2 for cursorY2.
                            if (cursorY2 >= 2 || bestScore2 >= 8192 || messageCount >= 60 || goldAmount >= 8) {
                                // && binds tighter than ||, so this reads (bossHealth != -1 &&
                                // bestScore2 < 8192) || bossHealth == 0. A bossHealth of -1
                                // therefore always takes the else branch.
                                if (bossHealth != -1 && bestScore2 < 8192 || bossHealth == 0) {
                                    stepTurn();
                                    if (bossHealth != -1) {
                                        bossHealth++;
                                        processRange(1, false);
                                        return;
                                    }
                                } else {
                                    isMenuActive = false;
                                    partyIds[partyCount] = 5;
                                    handleStateEvent(5, 0, false);
                                }
                            }
                        } else if (cursorY2 >= 9 || bestScore2 >= 8192 || messageCount >= 60 || goldAmount >= 8) {
                            isMenuActive = false;
                            partyIds[partyCount] = 5;
                            handleStateEvent(5, 0, false);
                            return;
                        }
                    }
                    return;
                }
                if (edge == 0) {
                    isMenuActive = true;
                    cursorX2 = 0;
                    // Difficulty 1 forces canRun on and difficulty 2 forces canFire on. Any other
                    // value takes both from fields 12 and 13 of the level row.
                    if (difficulty == 1) {
                        canFire = levelData[activeSet[activePlayer] * 14 + 12] != 0;
                        canRun = true;
                    } else if (difficulty == 2) {
                        canFire = true;
                        canRun = levelData[activeSet[activePlayer] * 14 + 13] != 0;
                    } else {
                        canFire = levelData[activeSet[activePlayer] * 14 + 12] != 0;
                        canRun = levelData[activeSet[activePlayer] * 14 + 13] != 0;
                    }
                    goldAmount = 0;
                    // messageCount restarts one past cursorPath[0][1]. Rows 1 to 4 of cursorPath
                    // are cleared below, while row 0 is kept.
                    messageCount = cursorPath[0][1] + 1;
                    cursorY2 = 0;
                    bonusCount2 = 0;
                    selectedIndex = -1;
                    bestScore2 = 0;
                    for (int i = 1; i < 5; i++) {
                        cursorPath[i][0] = 0;
                        cursorPath[i][1] = 0;
                    }
                    Actor.reset();
                    activeMenu = Actor.head;
                }
                return;
            case 3:
                if (edge == 1) {
                    processRange(1, false);
                    if (select) {
                        partyIds[partyCount] = 5;
                        handleStateEvent(5, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    cursorX2 = 1;
                    goldAmount = 0;
                    messageCount = cursorPath[0][1] + 1;
                    cursorPath[1][0] = messageCount;
                    Actor.reset();
                    activeMenu = Actor.head;
                    if (hasTarget) {
                        cameraActor.posX = 1196032;
                        cameraActor.posY = -3112960;
                    }
                    while (activeMenu != null) {
                        if (!activeMenu.hidden) {
                            int slot = activeMenu.slot;
                            // The player's flag word is picked by activePlayer << 2. Java masks
                            // the shift count, so the bit test only means one slot for slot values
                            // 0 to 31.
                            if ((slotFlags[(activePlayer << 2) + 0] & 1 << slot) != 0) {
                                int[] offset;
                                // The camera-to-actor vector is normalized and then scaled by a
                                // negative amount. This puts the point given to addSlot on the
                                // camera's side of the actor.
                                normalize(offset = makeVector(activeMenu.posX - cameraActor.posX, activeMenu.posY - cameraActor.posY));
                                scaleVector(offset, -139264);
                                offset[0] = activeMenu.posX + offset[0];
                                offset[1] = activeMenu.posY + offset[1];
                                int[] weights = {16384, 0, 3276, 16384};
                                addSlot(activeMenu, offset, null, weights, null);
                            }
                        }
                        activeMenu = activeMenu.next;
                    }
                    // If the loop left cursorPath[1][0] at the messageCount set above, row 1 is
                    // cleared. Otherwise its second entry becomes messageCount - 1.
                    if (cursorPath[1][0] == messageCount) {
                        cursorPath[1][0] = 0;
                        cursorPath[1][1] = 0;
                    } else {
                        cursorPath[1][1] = messageCount - 1;
                    }
                    bestScore2 = 0;
                }
                return;
            case 5:
                if (edge == 1) {
                    // itemCount stays negative while selectedIndex is still the -1 set on entering
                    // state 1.
                    itemCount = selectedIndex;
                    if (select) {
                        // difficulty < 3 limits these loops back to state 1 to three. After that,
                        // a negative itemCount with cursorX2 at 1 goes on to the checks below.
                        if (itemCount < 0 && difficulty < 3 && cursorX2 == 1) {
                            if (animSpeed == 2) {
                                buildNeighbors(hudMode);
                                forceAll = hudMode != 9;
                            }
                            difficulty++;
                            handleStateEvent(partyIds[partyCount], 2, false);
                            partyIds[partyCount] = 1;
                            handleStateEvent(1, 0, false);
                            return;
                        }
                        if (itemCount < 0 && cursorX2 != 1) {
                            // bonusCollected is set before the restart, so this branch runs only
                            // once while it stays true.
                            if (animSpeed == 1 && !bonusCollected && cameraLocked && hasTarget && animSpeed == 1) {
                                bonusCollected = true;
                                int[] start;
                                computeStartPosition(start = makeVector(0, 0));
                                cameraActor.setPosition(start[0], start[1]);
                                buildLookup();
                                handleStateEvent(partyIds[partyCount], 2, false);
                                partyIds[partyCount] = 1;
                                handleStateEvent(1, 0, false);
                                return;
                            }
                            forceAll = false;
                            partyIds[partyCount] = 3;
                            handleStateEvent(3, 0, false);
                            return;
                        }
                        if (exitRequested2 && itemCount < 0) {
                            isRankOpen = true;
                            handleStateEvent(partyIds[partyCount], 2, false);
                            partyIds[partyCount] = -1;
                            handleStateEvent(-1, 0, false);
                            return;
                        }
                        partyIds[partyCount] = 6;
                        handleStateEvent(6, 0, false);
                    }
                }
                return;
            case 6:
                if (edge == 1) {
                    if (select) {
                        handleStateEvent(partyIds[partyCount], 2, false);
                        partyIds[partyCount] = -1;
                        handleStateEvent(-1, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    if (itemCount < 0) {
                        activeMenu = Actor.head;
                        while (activeMenu != null) {
                            if (!activeMenu.hidden) {
                                int slot = activeMenu.slot;
                                // In animSpeed 2 the player's second flag word is tested,
                                // otherwise the first. Only the first visible actor that matches
                                // sets backupTimers.
                                if (animSpeed == 2 ? (slotFlags[(activePlayer << 2) + 1] & 1 << slot) != 0
                                        : (slotFlags[(activePlayer << 2) + 0] & 1 << slot) != 0) {
                                    int[] offset = makeVector(activeMenu.posX - cameraActor.posX, activeMenu.posY - cameraActor.posY);
                                    setVector(backupTimers, offset[0], offset[1]);
                                    break;
                                }
                            }
                            activeMenu = activeMenu.next;
                        }
                        // 12288 is three quarters of 16384.
                        cameraAngle = 12288;
                        return;
                    }
                    prepareSlot(itemCount);
                }
                break;
            default:
                break;
        }
    }

    // Scatters 50 stars with random positions, fall speeds and sizes.
    private static final void initStars() {
        int colorindex = 50;
        charWidths = new int[colorindex];
        charHeights = new int[colorindex];
        charOffsets = new int[colorindex];
        compressedData2 = new byte[colorindex];
        random2 = new Random();
        for (int i = 0; i < colorindex; i++) {
            // nextInt() % 100 can be negative, so x starts between -237 and 237 and y between -316
            // and 316. drawStars wraps them onto the screen on its first pass.
            charWidths[i] = (random2.nextInt() % 100) * 240 / 100;
            charHeights[i] = (random2.nextInt() % 100) * 320 / 100;
            // Each star falls 4 to 8 pixels per frame.
            charOffsets[i] = 8 - Math.abs(random2.nextInt() % 5);
            // The byte is nonzero for odd random values, so about half the stars are drawn 3x3 and
            // the rest 2x2.
            compressedData2[i] = (byte) (random2.nextInt() % 2);
        }
    }

    // Moves and draws the star field, wrapping stars around the 240x320 screen.
    private static final void drawStars(Graphics graphics) {
        // Nothing is drawn until gameOverFlag is set. The star arrays are built on first use.
        if (gameOverFlag) {
            if (charWidths == null) {
                initStars();
            }

            graphics.setClip(0, 0, 240, 320);
            int i = 1;
            int n = 50;

            for (int i1 = 0; i1 < n; i1++) {
                // i flips sign every star, so even-indexed stars drift one pixel right each frame
                // and odd-indexed ones one pixel left.
                charWidths[i1] += i * 1;
                i = -i;
                int x2 = charWidths[i1];
                charHeights[i1] += charOffsets[i1];
                int y2 = charHeights[i1];
                while (x2 < 0) x2 += 240;
                while (x2 >= 240) x2 -= 240;
                while (y2 < 0) y2 += 320;
                while (y2 >= 320) y2 -= 320;
                // Wrapped values are stored back, so the coordinates never grow past one screen.
                charWidths[i1] = x2;
                charHeights[i1] = y2;
                graphics.setColor(0xffffff);
                if (compressedData2[i1] != 0) {
                    graphics.fillRect(x2, y2, 3, 3);
                } else {
                    graphics.fillRect(x2, y2, 2, 2);
                }
            }
        }
    }

    /**
     * hasAdUrl is true if any index 0 to 6 is enabled. The two counts split the indices into the
     * first three and the last four.
     */
    public static final void initAdCounts() {
        hasAdUrl = false;
        int k = 0;
        for (k = 0; k < 7; k++) {
            if (!isUrlEnabled(k)) continue;
            hasAdUrl = true;
            break;
        }
        for (k = 0; k < 3; k++) {
            if (!isUrlEnabled(k)) continue;
            adCountFirst++;
        }
        adCountMid = 0;
        for (k = 3; k < 7; k++) {
            if (!isUrlEnabled(k)) continue;
            adCountMid++;
        }
    }

    public static final void chooseAd(int i) {
        int k1 = 0;
        // The search steps at most seven times in adDirection, so it ends even when no index is
        // enabled and leaves the last index tried in currentAd. Going forward with adCountMid 0,
        // index 3 wraps to 0, so only 0 to 2 are visited. With middle entries, forward past 6
        // wraps to 3, and going back from 0 lands on 3.
        while (!isUrlEnabled(i) && k1 < 7) {
            k1++;
            if (adDirection == 1) {
                i++;

                if (i > 2) {
                    if (adCountMid > 0) {
                        if (i > 6) i = 3;
                    } else i = 0;
                }
            } else {
                i--;
                if (i + 1 > 2) {
                    if (adCountMid > 0) {
                        if (i < 3) i = 6;
                    } else i = 2;
                } else if (i < 0) i = 3;
            }
        }
        currentAd = i;
        System.out.println("m_iCurrentAd   : " + currentAd);
        adShown = isAdVisible(i);
    }

    public static final void openUrl(int i) {
        String key = null;
        switch (i) {
            case 0:
                key = "URL-LMNS";
                break;
            case 1:
                key = "URL-MMN";
                break;
            case 2:
                key = "URL-SCDA";
                break;
            case 3:
                key = "URL-WH";
                break;
            case 4:
                key = "URL-BS";
                break;
            case 5:
                key = "URL-ARCADE";
                break;
            case 6:
                key = "URL-OPERATOR";
                break;
        }
        String value;
        // Missing, blank, "no" and "del" values open nothing. Any other value goes to
        // platformRequest, and a failure is only logged.
        if ((value = ((MIDlet) GloftCHPO.midlet).getAppProperty(key)) != null) if ("".equals(value.trim())) ;
        else if ("no".equals(value.trim().toLowerCase())) ;
        else if ("del".equals(value.trim().toLowerCase())) ;
        else try {
            ((MIDlet) GloftCHPO.midlet).platformRequest(value);
            return;
        } catch (Exception exception) {
            System.out.println("Exception browser");
        }
    }

    /**
     * For indices 0 to 2, a missing value or "no" still counts as enabled, and only "del"
     * disables. Indices 3 to 6 need a value that is neither "no" nor "del". Comparisons ignore
     * case and surrounding spaces.
     */
    public static final boolean isUrlEnabled(int i) {
        String key = null;
        switch (i) {
            case 0:
                key = "URL-LMNS";
                break;
            case 1:
                key = "URL-MMN";
                break;
            case 2:
                key = "URL-SCDA";
                break;
            case 3:
                key = "URL-WH";
                break;
            case 4:
                key = "URL-BS";
                break;
            case 5:
                key = "URL-ARCADE";
                break;
            case 6:
                key = "URL-OPERATOR";
                break;
        }
        // An index outside 0 to 6 leaves key null. getAppProperty then throws, and the catch
        // returns false.
        try {
            String value = ((MIDlet) GloftCHPO.midlet).getAppProperty(key);
            if (i < 3) {
                System.out.println("" + value + "  " + i);
                if (value == null) return true;
                if (value.trim().toLowerCase().equals("no")) return true; else if (value.trim().toLowerCase().equals("del")) return false;
                return true;
            }
            if (value == null) return false; else if (value.trim().toLowerCase().equals("no")) return false; else if (value.trim().toLowerCase().equals("del")) return false;
            return true;
        } catch (Exception exception) {
            System.out.println("" + exception + "     " + i);
            return false;
        }
    }

    /**
     * Unlike isUrlEnabled, indices 0 to 2 are hidden when the value is missing or "no" but shown
     * for "del". Indices 3 to 6 follow the same rule as in isUrlEnabled.
     */
    public static final boolean isAdVisible(int i) {
        String key = null;
        switch (i) {
            case 0:
                key = "URL-LMNS";
                break;
            case 1:
                key = "URL-MMN";
                break;
            case 2:
                key = "URL-SCDA";
                break;
            case 3:
                key = "URL-WH";
                break;
            case 4:
                key = "URL-BS";
                break;
            case 5:
                key = "URL-ARCADE";
                break;
            case 6:
                key = "URL-OPERATOR";
                break;
            default:
                break;
        }

        try {
            String value = ((MIDlet) GloftCHPO.midlet).getAppProperty(key);
            if (i < 3) {
                if (value == null) return false;
                if (value.trim().toLowerCase().equals("no")) return false;
                return true;
            }
            if (value == null) {
                return false;
            } else if (value.trim().toLowerCase().equals("no")) {
                return false;
            } else if (value.trim().toLowerCase().equals("del")) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            System.out.println("" + exception + "     " + i);
            return false;
        }
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Builds or reconfigures the sprite for one id. Most ids reuse an existing object and only
     * reset its settings. Ids 16, 27, 61, 77 and 83 allocate fresh objects on every call.
     */
    public final void createSprites(int state) {
        switch (state) {
            case 16:
                bgSprite = new MenuItem();
                bgSprite.kind = 16;
                bgSprite.state = 1;
                bgSprite.hidden = true;
                return;
            case 24:
                if (leftPanel == null) {
                    leftPanel = new Actor(512, new MenuItem());
                }
                leftPanel.slot = 24;
                leftPanel.sprite.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
                return;
            case 27:
                dialogScreens = new MenuItem[2];
                for (int i1 = 0; i1 < 2; i1++) {
                    dialogScreens[i1] = new MenuItem();
                    dialogScreens[i1].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
                }
                break;
            case 35:
                initMenuScreen();
                openMenu(-1, 4, 20, 11);
                return;
            case 41:
                if (cursor2 == null) {
                    cursor2 = new MenuItem();
                }
                cursor2.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
                return;
            case 43:
                if (confirmPanel == null) {
                    confirmPanel = new MenuItem();
                }
                confirmPanel.configure(43, 25, 115, 0, -99, -99, -99, 2, true);
                return;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                loadSprite(state - 46);
                return;
            case 55:
                if (backButton2 == null) {
                    backButton2 = new MenuItem();
                }
                backButton2.visible = false;
                backButton2.configure(55, 14, 110, 0, -99, -99, 0, 2, false);
                return;
            case 58:
                {
                    // These fixed offsets follow the 9 * id layout used for ids 67 to 72. Here 522
                    // is 9 * 58, the second int is at +4 and the flag byte at +8.
                    int spriteData = readInt32(gameData, 526);
                    int spriteIndex = readInt32(gameData, 522);
                    byte spriteFlags = gameData[530];
                    if (gridScreen == null) {
                        gridScreen = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    // Both sprites share the id 58 descriptor and differ only in the frame
                    // selected.
                    gridScreen.selectFrame(0);
                    gridScreen.state = 2;
                    gridScreen.layer = 2;
                    if (leftArrowSprite == null) {
                        leftArrowSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    leftArrowSprite.selectFrame(1);
                    leftArrowSprite.state = 2;
                    leftArrowSprite.layer = 2;
                    return;
                }
            case 59:
                {
                    int spriteData = readInt32(gameData, 535);
                    int spriteIndex = readInt32(gameData, 531);
                    byte spriteFlags = gameData[539];
                    if (activeSprite == null) {
                        activeSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    // Passing activeSprite.hidden keeps its current hidden state across
                    // reconfiguration.
                    activeSprite.configure(59, 95, 60, 0, -99, -99, -99, 2, activeSprite.hidden);
                    return;
                }
            case 60:
                if (activeBox == null) {
                    activeBox = new MenuItem();
                }
                activeBox.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
                return;
            case 61:
                buttonSprites = new MenuItem[2];
                for (int i1 = 0; i1 < 2; i1++) {
                    buttonSprites[i1] = new MenuItem();
                    buttonSprites[i1].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // With barX at 92, the two buttons land at x 10 and 302.
                buttonSprites[0].setPosition(barX - 92 + 10, 258);
                buttonSprites[1].setPosition(barX + 210, 257);
                return;
            case 63:
                {
                    int spriteData = readInt32(gameData, 571);
                    int spriteIndex = readInt32(gameData, 567);
                    byte spriteFlags = gameData[575];
                    if (titleSprite == null) {
                        titleSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    titleSprite.frameIndex = 0;
                    titleSprite.selectFrame(0);
                    titleSprite.setPosition(105, 185);
                    titleSprite.state = 2;
                    titleSprite.visible = false;
                    return;
                }
            case 64:
                {
                    int spriteData = readInt32(gameData, 580);
                    int spriteIndex = readInt32(gameData, 576);
                    byte spriteFlags = gameData[584];
                    if (pauseSprite == null) {
                        pauseSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    pauseSprite.frameIndex = 0;
                    pauseSprite.selectFrame(0);
                    pauseSprite.setPosition(120, 135);
                    pauseSprite.state = 2;
                    pauseSprite.visible = false;
                    return;
                }
            case 66:
                {
                    int spriteData = readInt32(gameData, 598);
                    int spriteIndex = readInt32(gameData, 594);
                    byte spriteFlags = gameData[602];
                    if (activePanel == null) {
                        activePanel = new Actor(512, new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags));
                    }
                    activePanel.slot = 66;
                    activePanel.sprite.state = 1;
                    activePanel.sprite.kind = 66;
                    activePanel.sprite.setPosition(73, 190);
                    return;
                }
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                {
                    // Each sprite's descriptor is 9 bytes in gameData, indexed by id
                    int base = 9 * state;
                    int spriteData = readInt32(gameData, base + 4);
                    int spriteIndex = readInt32(gameData, base + 0);
                    byte spriteFlags = gameData[base + 8];
                    // panel runs from 0 to 5, matching the six slots of bottomPanels.
                    int panel = state - 67;
                    if (bottomPanels[panel] == null) {
                        bottomPanels[panel] = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    bottomPanels[panel].configure(state, 120, 140, 0, 0, -99, -99, 2, false);
                    return;
                }
            case 73:
                if (helpScreen == null) {
                    helpScreen = new MenuItem(152, 147);
                }
                helpScreen.setPosition(110, 190);
                helpScreen.state = 1;
                helpScreen.visible = false;
                return;
            case 76:
                if (helpSprite == null) {
                    helpSprite = new MenuItem(175, 69);
                }
                helpSprite.setPosition(120, 160);
                helpSprite.state = 1;
                helpSprite.visible = false;
                return;
            case 77:
                creditsScreen = new MenuItem();
                creditsScreen.kind = 77;
                creditsScreen.state = 1;
                creditsScreen.layer = 2;
                creditsScreen.hidden = false;
                return;
            case 83:
                backButton = new MenuItem();
                backButton.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
                backButton.visible = true;
                return;
            case 85:
                resetLoadState();
                preloadSounds();
                return;
            case 86:
                {
                    // The tables are read only while resource 17 is requested. The second
                    // loadPendingResources call comes after the release.
                    requestResource(17);
                    loadPendingResources(-1);
                    loadTables();
                    releaseResource(17);
                    loadPendingResources(-1);
                    return;
                }
            case 87:
                initTables2();
                return;
            case 88:
                initLookupTables();
                break;
            case 91:
                if (cueSprite == null) {
                    cueSprite = new MenuItem(166, 135);
                }
                cueSprite.setPosition(120, 160);
                cueSprite.state = 1;
                cueSprite.visible = false;
                return;
            default:
                break;
        }
    }
}
