import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private CanvasHelper renderer = new CanvasHelper(this);
    public static int score;
    private static Object[] pageItems;
    private byte phase;
    private static Image[] images = {null, null};
    public static int levelIndex;
    public static int frameCounter2;
    public static Actor firstSprite = null;
    public static boolean needsColorReset;
    public static int[] slotFlags = new int[8];
    public static int[] slotCounters = new int[2];
    public static int stageIndex;
    public static int collisionMask;
    public int[] stackNodes = new int[8];
    public int stackTop;
    public static int frameCounter;
    public static int pauseTicks;
    public static int[] optionBits = new int[24];
    public static int lastSelection;
    public int[] sliderValues = new int[8];
    public static int maxLives = 3;
    public static int bonusCount = 0;
    public static int comboCount = 0;
    public static int sessionCount = 0;
    public static boolean musicEnabled = true;
    public byte soundState;
    public static boolean[] toggleFlags = new boolean[2];
    public static int playerScore;
    public static int lastAction = -1;
    public static int spriteIndex;
    public static int activeSlot;
    public static int hitCount;
    public static int missCount;
    public static int dropCount;
    public static int movesLeft;
    public static int shieldTime;
    public static Actor pendingMenu;
    public static int rewardTimer;
    public static int chainTime;
    public static int bonusTimer;
    public static int pendingTotal;
    public static int extraTimer;
    public static int[][][] levelGrid;
    public static byte[] spriteData;
    public static byte menuState;
    public static int animStep;
    public static int difficulty;
    public static int selectedLevel;
    public static int currentPage;
    public static boolean pendingPause;
    public static byte fadeState;
    public static boolean overlayVisible;
    public static boolean showHints;
    public static boolean showTimer;
    public static int pointerX;
    public static int pointerY;
    public static boolean soundPlaying;
    public static int[] randomTable = newVector(0, 0);
    public static int gameSpeed = 147456;
    public static Actor leftPanel;
    public static Actor spriteHead;
    public static String[] textLines = new String[25];
    public static MenuItem titleBar;
    public static MenuItem[] tabButtons;
    public static MenuItem[] sidePanels;
    public static MenuItem[] cardSlots = new MenuItem[9];
    public static MenuItem[] footerButtons;
    public static MenuItem progressBar;
    public static int maxBarWidth;
    public static MenuItem barEndCap;
    public static MenuItem barStartCap;
    /**
     * Holds 75 actor and other pairs; addCollisionPair fills it from index 0.
     */
    public static Actor[][] collisionPairs = new Actor[75][2];
    public static int collisionCount;
    public static int startIndex;
    public static int waveCount;
    public static int spawnCount;
    public static int spawnInterval;
    public static boolean allowSpawn;
    public static boolean hasWon;
    public static boolean isPaused;
    public static int unlockMask = 7;
    public static int cursorRow;
    public static boolean ignoreInput;
    public static int[] selectedPair = new int[2];
    public static String[] selectedLabels = new String[2];
    public static int activeIndex;
    public static int directionSign;
    public static boolean inGame;
    public static boolean autoAdvance;
    public static boolean skipNextReset;
    public static boolean rightPressed;
    public static boolean leftPressed;
    public static boolean firePressed;
    public static boolean confirmPending;
    public static int[][] matrixCache = new int[2][4];
    public static int touchCount;
    public static boolean hitFlag;
    public static boolean missFlag;
    public static int hitMask;
    public static int touchMask;
    public static int waveTimer;
    public static int overlapCount;
    public static int[] cardIndices = new int[2];
    /**
     * 32 entries are 16 balls times an x,y pair.
     */
    public static short[] snapX = new short[32];
    public static short[] snapY = new short[32];
    /**
     * 160 bytes is five frames of 32 delta bytes.
     */
    public static byte[] deltaData = new byte[160];
    public static int cycleCount;
    public static int frameIndex;
    public static int replayIndex;
    public static int randomValue;
    public static Actor[] ballSprites = new Actor[16];
    public static boolean levelReady;
    public static MenuItem frameBar;
    public static MenuItem headerBar;
    public static boolean reloadFrames;
    public static int[] slotValues = new int[2];
    public static int spawnPhase;
    /**
     * Static access through a null reference does not throw in Java. activeIndex is still 0 during
     * class initialization, so offsetX starts at 92.
     */
    public static int offsetX = 92 - ((GameCanvas) null).activeIndex * 92;
    public static int offsetY = 30;
    public static int delayTicks;
    public static boolean allowInput;
    public static boolean[] clickState = new boolean[2];
    public static int[][] levelTable = new int[3][7];
    public static StringBuffer[][] textBuffers = new StringBuffer[3][1];
    public static int tipIndex;
    public static int[] tipOrder;
    public static long deadline;
    public static long clockNow;
    public Font defaultFont = Font.getFont(32, 0, 8);
    public static Random random;

    /**
     * The pair is recorded before the physics check, so actors without physics still appear in the
     * collision list but change no masks and play no sound.
     */
    public static final void handleCollision(Actor actor, Actor other) {
        addCollisionPair(actor, other);
        if (actor.physics == null) {
            return;
        }

        int number;
        int otherNumber;
        int bit;
        switch(other.kind) {
            case 1:
                number = actor.number;
                otherNumber = other.number;
                // Touch spreads one way per contact: if either actor already has its bit, the
                // other gets it too. Bits are never cleared here.
                if ((bit = touchMask >> number & 1) != 0) {
                    touchMask |= bit << otherNumber;
                } else if ((bit = touchMask >> otherNumber & 1) != 0) {
                    touchMask |= bit << number;
                }

                // Contacts involving number 0 never enter hitMask.
                if (number != 0 && otherNumber != 0) {
                    hitMask |= 1 << otherNumber;
                    hitMask |= 1 << number;
                }
                break;
            case 2:
                number = actor.number;
                // Unless selectedLevel is 2, the contact counts only when the actor's bit is set
                // in slotFlags for the active side, word 0 or word 4.
                if (selectedLevel != 2 && (slotFlags[(activeIndex << 2) + 0] & 1 << number) == 0) {
                    break;
                }

                overlapCount++;
                if (number != 0 && (touchMask & 1 << number) != 0) {
                    hitFlag = true;
                }

                if (number != 0 && (hitMask & 1 << number) != 0) {
                    missFlag = true;
                }
                break;
            case 8:
            case 16:
            case 32:
            case 64:
                number = actor.number;
                touchMask |= 1 << number;
                break;
            default:
                break;
        }

        if (soundPlaying) {
            switch(other.kind) {
                case 1:
                    GloftCHPO.canvas.playSound(9, false, 1);
                    break;
                case 2:
                    GloftCHPO.canvas.playSound(6, true, 1);
                    return;
                case 8:
                case 16:
                case 32:
                case 64:
                    break;
                case 128:
                    GloftCHPO.canvas.playSound(8, true, 1);
                    return;
                case 256:
                    GloftCHPO.canvas.playSound(8, true, 1);
                    return;
                default:
                    return;
            }
        }
    }

    public static final void addCollisionPair(Actor actor, Actor other) {
        // Capacity is 75, matching collisionPairs. Once it is full, further pairs are dropped
        // until collisionCount is reset.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
        } else {
            // Skip a pair identical to the last one recorded
            if (collisionCount > 0 && actor == collisionPairs[collisionCount - 1][0] && other == collisionPairs[collisionCount - 1][1]) {
                // Only the immediately preceding pair is compared, so a repeat of an earlier pair
                // is stored again.
                return;
            }

            collisionPairs[collisionCount][0] = actor;
            collisionPairs[collisionCount][1] = other;
            ++collisionCount;
        }
    }

    public static final void resetCollisionFlags() {
        touchCount = 0;
        hitFlag = false;
        missFlag = false;
        hitMask = 0;
        touchMask = 0;
        overlapCount = 0;
    }

    public static final void resetLevelState() {
        int i;
        // skipNextReset skips the actor reset exactly once and is cleared here. The rest of the
        // reset always runs.
        if (!skipNextReset) {
            spawnPhase = 1;
            activeIndex = 0;
            offsetX = 0;

            for(Actor actor = firstSprite; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            skipNextReset = false;
        }

        clearQueue();
        clickState[0] = false;
        clickState[0] = false;
        allowInput = false;
        slotCounters[0] = 0;
        slotCounters[1] = 0;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        // menuState 56 is what setupStage sets, so a reset during a stage keeps its spawn and
        // timer settings.
        if (menuState != 56) {
            showHints = false;
            showTimer = false;
            allowSpawn = false;
            spawnInterval = 0;
            waveTimer = 0;
        }

        for(i = 0; i < 4; ++i) {
            matrixCache[0][i] = 0;
            matrixCache[1][i] = 0;
        }

        animateUnits();
        cardSlots[cardIndices[0]].setAnimation(0);
        cardSlots[cardIndices[1]].setAnimation(0);
        gameSpeed = 147456;
        setVector(randomTable, 0, 16384);
        rotateCamera(0);
        updateTasks();
        fadeState = 0;
        resetCollisionFlags();
        levelReady = true;
        sidePanels[0].setPosition(offsetX - 92 + 10, 288);
        sidePanels[1].setPosition(offsetX + 210, 287);
        tabButtons[0].setPosition(76, 42);
        tabButtons[1].setPosition(155, 41);
        sidePanels[0].frame = 0;
        sidePanels[1].frame = 0;
        cardSlots[cardIndices[0]].enabled = true;
        cardSlots[cardIndices[1]].enabled = true;
        pendingPause = false;
        ignoreInput = false;
        pointerX = 0;
        pointerY = 0;
        resetView(true, true, true, false);
    }

    public static final void setupStage() {
        clearQueue();
        // showHints is on only for startIndex 0 or below, and showTimer only for 1 or below.
        showHints = startIndex < 1;
        showTimer = startIndex < 2;
        // A startIndex outside 0 to 4 leaves spawnInterval unchanged.
        switch(startIndex) {
            case 0:
            case 1:
                spawnInterval = 3;
                break;
            case 2:
            case 3:
                spawnInterval = 9;
                break;
            case 4:
                spawnInterval = 2;
        }

        waveCount = 0;
        spawnCount = 0;
        inGame = true;
        selectedLevel = 21;
        animStep = 5;
        menuState = 56;
        selectedPair[0] = -1;
        selectedPair[1] = 0;
        activeIndex = 0;
        directionSign = 1;
        hasWon = false;
        isPaused = false;
        pendingPause = false;
        pointerX = 0;
        pointerY = 0;
    }

    public static final void startMenuSelection(boolean pickOpponent) {
        clearQueue();
        animStep = 0;
        selectedLevel = 0;
        if (difficulty != 2) {
            extraTimer = 0;
        }

        autoAdvance = true;
        activeIndex = 1;
        int count;
        // With the default unlockMask of 7, count is 3 and the first side gets index 2. The pick
        // is random only when nine options are unlocked.
        int choice = (count = countBits(unlockMask)) - 1;
        if (count == 9) {
            choice = randomInt(count);
        }

        selectedPair[1] = 0;
        setSelection(choice);
        if (pickOpponent) {
            activeIndex = 0;
            // If randomInt(n) yields 0..n-1, the offset is 1..count-1, so other never equals
            // choice. For count 3 and choice 2, offsets 1 and 2 give 0 and 1.
            int other = (choice + randomInt(count - 1) + 1) % count;
            if (count == 9) {
                // With nine options the pick is redrawn until it differs from cardIndices[1],
                // which setSelection(choice) has just set.
                do {
                    other = randomInt(count);
                } while(other == cardIndices[1]);
            }

            selectedPair[0] = -1;
            setSelection(other);
        }

        activeIndex = 0;
        directionSign = 1;
        delayTicks = 4;
        pendingPause = false;
        pointerX = 0;
        pointerY = 0;
    }

    public static final void setupSubmenu() {
        int direct;
        int opponent;
        if (!skipNextReset) {
            spawnPhase = 1;
            activeIndex = 0;
            offsetX = 0;

            for(Actor actor = firstSprite; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            skipNextReset = false;
        }

        clearQueue();
        // Bit 0 of entry 4 selects the direct path and the remaining bits give the opponent. A
        // value of 5 means direct, opponent 2.
        direct = (levelTable[currentPage][4] & 1) != 0 ? 1 : 0;
        opponent = levelTable[currentPage][4] >> 1;
        // The previous opponent card is stopped here because, once cardIndices[1] is overwritten,
        // it can no longer be reached through cardIndices.
        if (cardSlots[cardIndices[1]] != null) {
            cardSlots[cardIndices[1]].stop();
        }

        // The opponent index skips over the player's own card
        cardIndices[1] = opponent;
        // With cardIndices[0] = 1, opponent 0 stays 0 while opponents 1 and 2 become 2 and 3.
        if (opponent >= cardIndices[0]) {
            ++cardIndices[1];
        }

        activeIndex = 1;
        directionSign = 0;
        setSelection(cardIndices[1]);
        if (direct != 0) {
            activeIndex = 0;
            directionSign = 1;
            cursorRow = 6 + cardIndices[1];
            selectedLevel = 3;
            confirmPending = true;
            delayTicks = 63;
        } else {
            animStep = 1;
            selectedLevel = levelTable[currentPage][2];
            slotCounters[0] = 0;
            slotCounters[1] = 0;
            delayTicks = 60;
        }

        pendingPause = false;
        pointerX = 0;
        pointerY = 0;
    }

    public static final void disposeResources() {
        GloftCHPO.canvas.stopSounds();
        // Each member is null-checked so this can run before the panels exist.
        if (sidePanels != null) {
            if (sidePanels[0] != null) {
                sidePanels[0].stop();
            }

            if (sidePanels[1] != null) {
                sidePanels[1].stop();
            }
        }

        if (leftPanel != null && leftPanel.sprite != null) {
            leftPanel.sprite.stop();
            if (reloadFrames) {
                leftPanel.sprite.enabled = false;
            }
        }

        if (titleBar != null) {
            titleBar.stop();
            if (reloadFrames) {
                titleBar.enabled = false;
            }
        }

        resumeTasks();
        if (footerButtons != null) {
            if (footerButtons[0] != null) {
                footerButtons[0].stop();
            }

            if (footerButtons[1] != null) {
                footerButtons[1].stop();
            }
        }

        if (cardSlots != null) {
            for(int i = 0; i < cardSlots.length; ++i) {
                if (cardSlots[i] != null) {
                    cardSlots[i].stop();
                }
            }
        }

        // reloadFrames is consumed here. While it is set, the leftPanel sprite and titleBar
        // stopped above are also disabled.
        if (reloadFrames) {
            if (frameBar != null) {
                frameBar.stop();
            }

            reloadFrames = false;
        }

        resetParticles();
        gameSpeed = 147456;
        overlayVisible = false;
        pointerX = 0;
        pointerY = 0;
    }

    // Runs the simulation until the first contact; cycleCount is -1 if it was not with a ball
    public static final void probeSprite() {
        // A negative result restarts the search from 50 and counts one cycle. The loop also ends
        // when a physics step returns false.
        cycleCount = 0;
        randomValue = 50;

        do {
            randomValue = Actor.findContact(Actor.bodies, randomValue, false);
            if (randomValue < 0) {
                randomValue = 50;
                ++cycleCount;
            } else if (Actor.lastContact != null && Actor.lastContact.kind == 1) {
                break;
            }
        } while(spriteHead.physics.step());

        // If no contact happened at all, cycleCount keeps the number of empty cycles.
        if (Actor.lastContact != null && Actor.lastContact.kind != 1) {
            cycleCount = -1;
        }
    }

    public static final void drawSpriteIds(Graphics graphics) {
        Actor actor = spriteHead.next;

        // The walk stops at the first actor numbered above 15, so balls must come before other
        // actors in the list.
        while(actor != null && actor.number <= 15) {
            if (!actor.hidden) {
                drawCentered(graphics, Integer.toString(actor.number), actor.sprite.x, actor.sprite.y - 4, 0);
            }

            actor = actor.next;
        }

    }

    public static final void drawMarkerBox(Graphics graphics, int x, int y, int color) {
        // drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel larger than the
        // filled 14 by 10 area.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    // Records the per-frame position deltas of every ball
    public static final void stepSprites() {
        // Each frame takes 32 bytes, one signed x and one signed y delta for each of 16 balls.
        // deltaData holds 160 bytes, so only frames 0 to 4 fit before indexing fails.
        int offset = frameIndex++ << 5;
        int slot = 0;
        byte count = 16;

        short posX;
        Actor actor;
        for(int i = 0; i < count; ++i) {
            // Physics positions carry 14 fraction bits; the shift gives whole pixels, and y is
            // negated for screen placement.
            posX = (short)((actor = ballSprites[i]).physics.posX >> 14);
            short posY = (short)(-(actor.physics.posY >> 14));
            // snapY holds interleaved x,y pairs for the 16 balls. Each delta must stay within
            // -128..127 per frame, or the byte cast wraps and the replayed position no longer
            // matches.
            deltaData[offset++] = (byte)(posX - snapY[slot]);
            deltaData[offset++] = (byte)(posY - snapY[slot + 1]);
            snapY[slot++] = posX;
            snapY[slot++] = posY;
        }

    }

    // Replays the recorded position deltas
    public static final void animateSprites() {
        // Positions are rebuilt only by summing deltas onto snapY, so replay must start from the
        // same snapY contents the recording started from.
        int offset = replayIndex++ << 5;
        int slot = 0;
        byte count = 16;

        for(int i = 0; i < count; ++i) {
            Actor actor = ballSprites[i];
            byte deltaX = deltaData[offset++];
            byte deltaY = deltaData[offset++];
            short[] positions = snapY;
            int index = slot++;
            short posX = (positions[index] += deltaX);
            positions = snapY;
            index = slot++;
            short posY = (positions[index] += deltaY);
            actor.sprite.setPosition(posX + offsetX, posY + offsetY);
            // A ball that did not move this frame, or whose sprite has zero height, goes back to
            // its physics body once the replayed pixel position equals the live one.
            if (deltaX == 0 && deltaY == 0 || actor.sprite.height == 0) {
                if (posX == actor.physics.posX >> 14 && posY == -(actor.physics.posY >> 14)) {
                    if (actor.physics.active && !actor.physics.hidden) {
                        if (!actor.active) {
                            actor.copyFrom(actor.physics);
                        }

                        actor.sync();
                    } else if (actor.sprite.height == 0) {
                        // Balls numbered above 8 pick animation 2 to 5 from the low two random
                        // bits; the rest always use 2.
                        actor.sprite.setAnimation(actor.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                actor.sprite.setAnimation(0);
            }
        }

    }

    public static final void saveSpritePositions() {
        int slot = 0;
        byte count = 16;

        for(int i = 0; i < count; ++i) {
            Actor body;
            short posX = (short)((body = ballSprites[i].physics).posX >> 14);
            short posY = (short)(-(body.posY >> 14));
            // Fills both the kept baseline in snapX and the working copy in snapY that stepSprites
            // and animateSprites advance.
            snapX[slot] = snapY[slot++] = posX;
            snapX[slot] = snapY[slot++] = posY;
        }

    }

    /**
     * This uses the same walk as drawSpriteIds, but it starts from the given actor.
     */
    public static final void updateSprites(Actor first) {
        Actor actor = first;

        while(actor != null && actor.number <= 15) {
            if (!actor.hidden) {
                actor.sprite.stop();
            }

            actor = actor.next;
        }

    }

    public static final void refreshSprites(Actor first) {
        Actor actor = first;

        while(actor != null && actor.number <= 15) {
            if (!actor.hidden) {
                actor.sprite.start();
            }

            actor = actor.next;
        }

    }

    public static final void initSpriteColors() {
        Actor actor = spriteHead.next;

        while(actor != null && actor.number <= 15) {
            // Ball 8 keeps its image. Balls 1 to 7 share one image, and all others share another.
            if (actor.number != 8) {
                if (actor.number >= 1 && actor.number < 8) {
                    actor.sprite.image = loadImage(134);
                } else {
                    actor.sprite.image = loadImage(132);
                }
            }

            actor = actor.next;
        }

        // 65278 is 0xFEFE, with bits 1 to 7 and 9 to 15 set. Numbers 0 and 8 therefore fail the
        // slotFlags test in handleCollision.
        slotFlags[1] = 65278;
        slotFlags[5] = 65278;
        slotFlags[0] = 65278;
        slotFlags[4] = 65278;
        needsColorReset = true;
    }

    public static final void loadSpriteColors() {
        int index = 1;
        Actor actor = spriteHead.next;

        while(actor != null && actor.number <= 15) {
            // Records are 9 bytes long, with the image id at byte 4, counted from record 1. The
            // first ball reads offset 13.
            actor.sprite.image = loadImage(readInt32(spriteData, 9 * (0 + index) + 4));
            ++index;
            actor = actor.next;
        }

        slotFlags[1] = 65278;
        slotFlags[5] = 65278;
        slotFlags[0] = 65278;
        slotFlags[4] = 65278;
        needsColorReset = true;
    }

    public final void processQueue() {
        boolean first = false;
        this.stackTop = 0;
        this.stackNodes[0] = 0;
        handleEvent(0, 0, first);

        // The loop runs until handleEvent leaves -1 on top of stackNodes.
        while(this.stackNodes[this.stackTop] != -1) {
            handleEvent(this.stackNodes[this.stackTop], 1, true);
        }

    }

    public static final byte lowestSpriteIndex() {
        // Returns 15 when no visible ball numbered 15 or lower exists.
        byte lowest = 15;
        Actor actor = spriteHead.next;

        while(actor != null && actor.number <= 15) {
            if (actor.number <= lowest && !actor.hidden) {
                lowest = (byte)actor.number;
            }

            actor = actor.next;
        }

        return lowest;
    }

    public static final void drawCross(Graphics graphics, int x, int y) {
        graphics.setColor(16711680);
        graphics.drawLine(x - 2, y, x + 2, y);
        graphics.drawLine(x, y - 2, x, y + 2);
        graphics.drawLine(x - 2, y - 8, x + 2, y - 8);
        graphics.drawLine(x, y - 8, x, y - 8 + 2);
        graphics.drawLine(x - 2, y + 8, x + 2, y + 8);
        graphics.drawLine(x, y + 8, x, y + 8 - 2);
        graphics.drawLine(x - 8, y, x - 8 + 2, y);
        graphics.drawLine(x - 8, y - 2, x - 8, y + 2);
        graphics.drawLine(x + 8, y, x + 8 - 2, y);
        graphics.drawLine(x + 8, y - 2, x + 8, y + 2);
    }

    public static final void layoutPanels() {
        // The first side sits 92 pixels left of offsetX and is mirrored opposite to the second.
        cardSlots[cardIndices[0]].setPosition(offsetX + 8 - 92, 238);
        cardSlots[cardIndices[1]].setPosition(offsetX + 231, 238);
        cardSlots[cardIndices[0]].setMirror(false, (byte)1);
        cardSlots[cardIndices[1]].setMirror(true, (byte)1);
        tabButtons[0].setPosition(76, 42);
        tabButtons[1].setPosition(155, 41);
        sidePanels[0].setPosition(offsetX - 92 + 10, 258);
        sidePanels[1].setPosition(offsetX + 210, 257);
        footerButtons[0].setPosition(offsetX + 10 - 92, 244);
        footerButtons[1].setPosition(offsetX + 173, 244);
        leftPanel.reset();
    }

    public static final void drawPanels() {
        cardSlots[cardIndices[0]].start();
        cardSlots[cardIndices[1]].start();
        // The active side's tab starts only while state 17 is on top of the state stack.
        if (GloftCHPO.canvas.stateStack[GloftCHPO.canvas.stateDepth] == 17) {
            tabButtons[activeIndex].start();
        }

        if (!needsColorReset && allowInput) {
            sidePanels[0].looping = false;
            sidePanels[1].looping = false;
            sidePanels[0].start();
            sidePanels[1].start();
        } else {
            // sidePanels[0] keeps running while animStep is 4.
            if (animStep != 4) {
                sidePanels[0].stop();
            }

            sidePanels[1].stop();
        }

        footerButtons[0].start();
        footerButtons[1].start();
        layoutPanels();
    }

    public final void drawAllPanels() {
        cardSlots[cardIndices[0]].stop();
        cardSlots[cardIndices[1]].stop();
        if (tabButtons != null) {
            tabButtons[0].stop();
            tabButtons[1].stop();
        }

        if (sidePanels != null) {
            if (animStep != 4 && !isSpecialMode()) {
                sidePanels[0].stop();
            }

            sidePanels[1].stop();
        }

        if (footerButtons != null) {
            footerButtons[0].stop();
            footerButtons[1].stop();
        }

    }

    public static final void layoutBar() {
        if (tipIndex >= 0) {
            // At most four segments are shown, separated by 4-pixel gaps
            int segments;
            // There are four segments unless fewer than four remain. For example, maxBarWidth 10
            // and progress 8 give 2 segments and one 4-pixel gap. The & 0xff reads the frame width
            // as unsigned.
            int barWidth = (segments = progressBar.progress <= maxBarWidth - 4 ? 4 : maxBarWidth - progressBar.progress) * (DataBank.sprites[35].frameWidths[2] & 0xff);
            int gaps = segments - 1 << 2;
            switch(tipOrder[tipIndex]) {
                case 0:
                    headerBar.setPosition(42, 160 - (headerBar.height >> 1));
                    // Centres the segments and their gaps vertically within headerBar.
                    progressBar.setPosition(120, headerBar.y + (headerBar.height - (barWidth + gaps) >> 1));
                    barStartCap.setPosition(120, headerBar.y - 1);
                    barEndCap.setPosition(120, headerBar.y + headerBar.height - 1);
                    return;
                case 1:
                    headerBar.setPosition(14 + offsetX, 110 + offsetY);
                    progressBar.setPosition(90 + offsetX, headerBar.y + (headerBar.height - (barWidth + gaps) >> 1));
                    barStartCap.setPosition(90 + offsetX, headerBar.y - 1);
                    barEndCap.setPosition(90 + offsetX, headerBar.y + 61 - 1);
                    break;
                case 2:
                    headerBar.setPosition(-12 + offsetX, 110 + offsetY);
                    progressBar.setPosition(65 + offsetX, headerBar.y + (headerBar.height - (barWidth + gaps) >> 1));
                    barStartCap.setPosition(65 + offsetX, headerBar.y - 1);
                    barEndCap.setPosition(65 + offsetX, headerBar.y + 61 - 1);
                    return;
                default:
                    break;
            }
        }

    }

    public static final void setSelection(int index) {
        cardIndices[activeIndex] = index;
        if (difficulty != 10 && difficulty != 3) {
            // The palette value is index + 1, or index itself for difficulty 10 or 3. A -1 in
            // selectedPair copies the first side's value instead.
            slotValues[activeIndex] = selectedPair[activeIndex] == -1 ? slotValues[0] : index + 1;
        } else {
            slotValues[activeIndex] = selectedPair[activeIndex] == -1 ? slotValues[0] : index;
        }

        MenuItem.setPalette(slotValues[activeIndex]);
        selectedLabels[activeIndex] = loadString(131126 + index);
        // For difficulty 1 the first side's footer shows the current page's text instead of the
        // card label.
        if (difficulty == 1 && activeIndex == 0) {
            setLabel(footerButtons[activeIndex], textBuffers[currentPage][0].toString());
            return;
        }

        setLabel(footerButtons[activeIndex], selectedLabels[activeIndex]);
    }

    /**
     * Returns true when the option bit is set. For the second side, the index must also differ
     * from the first side's card.
     */
    public static final boolean isSlotLocked(int index) {
        if (activeIndex == 0) {
            return hasOption(index);
        } else {
            return hasOption(index) && index != cardIndices[0];
        }
    }

    public static final boolean hasOption(int index) {
        return (unlockMask & 1 << index) != 0;
    }

    public static final void setDeadline(long delay) {
        deadline = clockNow + delay;
    }

    public static final boolean isDeadlinePassed() {
        // The comparison is strict, so a deadline equal to clockNow has not yet passed. After
        // clearDeadline, it passes for any positive clockNow.
        return deadline < clockNow;
    }

    public static final void clearDeadline() {
        deadline = 0L;
    }

    // Counts the 4-byte entries whose value is -1
    public static final int countFlagged(byte[] data) {
        int count = 0;

        for(int offset = 0; offset < data.length - 1; offset += 4) {
            if (readInt32(data, offset) == -1) {
                ++count;
            }
        }

        return count;
    }

    // Counts the entries following the given number of -1 markers
    public static final int countLeadingFlags(byte[] data, int marker) {
        int markers = 0;
        int count = 0;

        // Entries A, -1, B, C, -1, D give 2 with marker 1. With marker 0 they give 1, since the
        // first -1 ends the scan.
        for(int offset = 0; offset < data.length - 1 && markers <= marker; offset += 4) {
            if (readInt32(data, offset) == -1) {
                if (++markers <= marker) {
                    count = 0;
                }
            } else {
                ++count;
            }
        }

        return count;
    }
}
