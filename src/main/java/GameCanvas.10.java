import com.samsung.util.AudioClip;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game state lives in static fields shared by every instance. The methods below change it directly
 * and dereference player, ball, referee and the sprite arrays without null checks.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int resourceCount;
    private static Object[] resourceTable;
    private static byte[] packData;
    private static DataInputStream packStream = null;
    private AudioClip[] audioClips = new AudioClip[14];
    private byte soundState;
    public static byte[] sharedBuffer;
    private static Image[] cachedImages = {null, null};
    public static int previousKeys;
    public static int currentKeys;
    public static int lastKeyCode;
    public static int[] dataOffsets;
    public static int[] dataLengths;
    public static Entity focusEntity = null;
    public static int tickCount = 0;
    public static int screenState;
    public static int stateFlags;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean debugMode;
    public static int stageTimer;
    public int animFrame;
    public static int viewY;
    public static int viewX;
    public static int raceTimer;
    public static byte languageIndex;
    public int menuIndex;
    private static byte[] saveData;
    public static int bonusPoints = 0;
    public static int comboCount = 0;
    public static int penaltyCount = 0;
    public static int hitCount = 0;
    public static boolean paused = false;
    public byte menuStep;
    public static byte shakeTimer;
    public static int pendingEvent = -1;
    public static int selectedCourse;
    public static boolean inputLocked;
    public static boolean serving;
    public static boolean replayMode;
    public static int matchIndex;
    public static int roundIndex;
    public static boolean normalStage;
    public static int loadStep;
    public static int[][][] loadTable;
    public static boolean[] levelLoaded;
    public static int loadLevel;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadSection;
    public static int loadedEntries;
    public static int loadIndex;
    public static int loadPhase;
    public static byte[] courseData;
    public static byte gameState;
    public static int stageType;
    public static int gameMode;
    public static int opponentLevel;
    public static int roundLimit;
    public static int hintLevel;
    public static boolean rowToggle;
    public static int playerSlot;
    public static int[] textIdOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static boolean serveReady;
    public static boolean rematchPending;
    public static boolean finalStage;
    public static boolean demoMode;
    public static int[] origin = makePoint(0, 0);
    public static int cameraX;
    public static int cameraY;
    public static int ballSpeed = 147456;
    public static Entity player;
    public static Entity ball;
    public static Entity target;
    public static Sprite[] hudSprites = new Sprite[25];
    public static Sprite background;
    public static Sprite[] courtSprites;
    public static Sprite[] itemSprites;
    public static Sprite[] characterSprites = new Sprite[9];
    public static Sprite resultSprite;
    public static boolean winPending;
    public static boolean lossPending;
    public static Sprite[] menuSprites = new Sprite[12];
    public static int matchPoints;
    public static int opponentPoints;
    public static int rallyCount;
    public static int menuRow;
    public static int menuScroll;
    public static int menuTop;
    public static int menuBottom;
    public static int listOffset;
    public static int listSize;
    public static int listCursor;
    public static int outlineColor;
    public static int textColor;
    public static int hitTimer;
    public static int tournamentIndex;
    public static boolean quickStart;
    public static boolean showIntroHint;
    public static int[][] tournamentData;
    public static int unlockedCourses = 1;
    public static int unlockedModes = 7;
    public static int unlockedItems = 63;
    public static int menuTimer;
    public static int bonusStage;
    public static int bonusItem;
    public static boolean keepState;
    public static int[] bonusArenas;
    public static int attemptsLeft;
    public static int[] opponentIds = new int[2];
    public static int currentPlayer;
    public static int courtIndex;
    public static boolean practiceActive;
    public static boolean autoPlay;
    public static boolean trainingStarted;
    public static boolean firstLaunch;
    public static int[] selectedCharacters = new int[2];
    public static int rallyScore;
    public static Entity referee;
    public static Entity[] crowd = new Entity[16];
    public static boolean bonusMatch;
    public static int ballHeight;
    public static Sprite eventSprite;
    public static boolean eventActive;
    public static boolean eventVisible;
    public static boolean roundStarted;
    public static int[] bonusSettings = new int[2];
    public static int defaultOutlineColor;
    /**
     * Evaluated during class initialisation while currentPlayer is still 0, so it starts at 92.
     * updateShake recomputes it.
     */
    public static int scoreBarX = 92 - currentPlayer * 92;
    public static Sprite[] effectSprites = new Sprite[6];
    public static Sprite activeEffect;
    public static int effectType;
    public static int effectAnimation;
    public static int effectDuration;
    public static boolean effectHighlighted;
    public static String[] menuTexts = new String[5];
    public static int nextGameState;
    public static String infoText;
    public static boolean[] itemAnnounced = new boolean[2];
    public static int[] keyMap = new int[32];
    public static int[][] profileStats = new int[3][7];
    public int[] soundQueue = new int[8];
    public int soundQueueSize;
    public static int shakeOffset;
    public static Graphics graphics;

    public final void resetRally() {
        serving = false;
        referee.sprite.start();
        referee.sprite.visible = false;
        setSoftKeys(-1, 131093);
        player.sprite.state = 0;
        ball.airborne = false;
        ball.linked = null;
        ball.active = false;
        ball.speedX = 0;
        ball.speedY = 0;
        ball.sprite.setAnimation(2);
        ball.sprite.setFrame(2);
        ball.sprite.start();
        ball.mode = 3;
        // A pending rematch outside practice freezes the player and leaves the ball where it is.
        // Otherwise, except in replay mode, the ball returns to a fixed serve position.
        if (rematchPending && !practiceActive) {
            player.sprite.stop();
            serveReady = true;
            setFullRedraw(true);
        } else if (!replayMode) {
            ball.x = 1196032;
            ball.y = -3112960;
        }
        outlineColor = defaultOutlineColor;
        textColor = 16777215;
    }

    public final void createMenuTexts() {
        for (int i = 0; i < menuTexts.length; i++) {
            if (menuTexts[i] != null) {
                menuSprites[i] = createTextSprite(menuTexts[i]);
                // Rows stack 20 pixels apart from y 187, e.g. index 2 at 227. Null texts leave
                // their sprite slot unchanged.
                menuSprites[i].anchor = 39;
                menuSprites[i].setPosition(120, 187 + i * 20);
                menuSprites[i].number = 1;
                menuSprites[i].visible = true;
                menuSprites[i].start();
            }
        }
    }

    public final void triggerEffect() {
        setFullRedraw(true);
        // effectType -1 skips the effect sprite but still sets the duration, rebuilds the menu
        // texts and hides the current character.
        if (effectType != -1) {
            activeEffect = effectSprites[effectType];
            activeEffect.setAnimation(effectAnimation);
            activeEffect.highlighted = effectHighlighted;
            activeEffect.start();
        }
        effectDuration = 1500;
        createMenuTexts();
        // Types 0 to 4 put the current player's character in state 2. Type 5 instead puts the
        // opponent's in state 1 and hides it, so both characters end up hidden.
        switch (effectType) {
            case 0:
            case 1:
                characterSprites[selectedCharacters[currentPlayer]].state = 2;
                playSound(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                playSound(11, true, 1);
                characterSprites[selectedCharacters[currentPlayer]].state = 2;
                break;
            case 5:
                System.out.println("spark soundddddd");
                playSound(13, true, 1);
                characterSprites[selectedCharacters[1 - currentPlayer]].state = 1;
                characterSprites[selectedCharacters[1 - currentPlayer]].visible = false;
                break;
            default:
                break;
        }
        // Runs for every effect type, including -1.
        characterSprites[selectedCharacters[currentPlayer]].visible = false;
    }

    public static final void beginEvent() {
        scrollTo(0, 0);
        eventSprite.start();
        player.sprite.visible = true;
        eventActive = true;
        eventVisible = true;
        // The message is queued only in state 56 outside demo mode. Its variant is 2 if the event
        // sprite is still running right after start, otherwise 1.
        if (gameState == 56 && !demoMode) {
            if (tournamentIndex == 1) {
                queueMessage(65547, eventSprite.isRunning() ? 2 : 1);
                return;
            }
            if (tournamentIndex == 2) {
                queueMessage(65552, eventSprite.isRunning() ? 2 : 1);
            }
        }
    }

    public final void startRound() {
        setSoftKeys(-1, 131093);
        inputLocked = false;
        if (bonusMatch) {
            setupBonusMatch();
        } else {
            setupRegularMatch();
        }
        roundStarted = true;
        player.sprite.state = 9;
        // E.g. cameraX 10 gives 10 * 205 + 49152 = 51202.
        ballHeight = cameraX * 205 + 49152;
        Entity.resetAll();
        hitTimer = 0;
        setServer(ball.side, false);
        // Practice skips the countdown and keeps rallyScore.
        if (!practiceActive) {
            startCountdown();
            rallyScore = 0;
        }
    }

    public final void showWin() {
        recordWin(playerSlot, stageType);
        resetEffects();
        resetCamera();
        player.sprite.stop();
        winPending = false;
        delayInput(3000L);
        resultSprite.start();
        resultSprite.state = 2;
    }

    public final void showLoss() {
        resetEffects();
        resetCamera();
        player.sprite.stop();
        lossPending = false;
        delayInput(3000L);
        // stageType 4 is the value startBonusStage sets. A loss there shows no result sprite.
        if (stageType != 4) {
            resultSprite.start();
            resultSprite.state = 0;
        }
    }

    public final void enterPractice() {
        trainingStarted = true;
        background.stop();
        courtSprites[courtIndex].stop();
        gameState = 3;
        loadArena(60);
        resetMatchClock();
        resetEffects();
        setPoint(origin, 0, 0);
        demoMode = false;
        autoPlay = false;
        practiceActive = true;
        target.setPosition(0, 0);
        setFullRedraw(true);
        player.sprite.start();
        player.sprite.state = 1;
        player.reset();
        hitTimer = 0;
        setSoftKeys(-1, 131093);
        cameraX = 0;
        cameraY = 0;
        characterSprites[selectedCharacters[currentPlayer]].setAnimation(0);
        // An opponentIds[1] of -1 suppresses the message. selectedCharacters[1] must be 0 to 8 to
        // index textIdOffsets.
        if (opponentIds[1] != -1) {
            queueMessage(851968 + textIdOffsets[selectedCharacters[1]], 1);
        }
    }

    public final void startTournamentMatch() {
        // currentPlayer is set before each loadCharacter call and is left at 1 afterward. Slot 0
        // falls back to character 0 in mode 10 or when character 4 is chosen. Slot 1 always loads
        // character 4.
        currentPlayer = 0;
        if (gameMode != 10 && selectedCharacters[0] != 4) {
            loadCharacter(selectedCharacters[0]);
        } else {
            loadCharacter(0);
        }
        currentPlayer = 1;
        loadCharacter(4);
        resetArena();
        loadArena(tournamentData[tournamentIndex][0]);
        resetOpponent();
        resetMatchClock();
        resetEffects();
        setFullRedraw(true);
        queueMessage(69 + tournamentIndex, 0);
        if (gameMode == 10) {
            setSoftKeys(131088, 131093);
        } else {
            setSoftKeys(-1, 131093);
            // Only the first tournament outside mode 10 adds this extra message.
            if (tournamentIndex == 0) {
                queueMessage(65539, 1);
            }
        }
        queueMessage(tournamentData[tournamentIndex][1], 1);
    }

    public final void startBonusStage() {
        opponentLevel = 3;
        stageType = 4;
        gameState = 5;
        currentPlayer = 0;
        courtIndex = 1;
        resetArena();
        loadArena(bonusArenas[bonusStage]);
        resetMatchClock();
        // attemptsLeft drops before any check below, so the messages see the count after this
        // attempt. In mode 1 the count is also stored in profileStats slot 5.
        attemptsLeft--;
        if (gameMode == 1) {
            profileStats[playerSlot][5] = attemptsLeft;
        }
        resetPlayers();
        resetEffects();
        practiceActive = true;
        if (bonusStage == 9) {
            finalStage = true;
            normalStage = false;
        } else {
            normalStage = true;
            finalStage = false;
        }
        Sprite.setTimeScale(bonusSettings[0]);
        setFullRedraw(true);
        // keepState preserves stateFlags for one call only. It is cleared right after, so the next
        // bonus stage resets the flags to just 0x2000 unless it is set again.
        if (!keepState) {
            clearState();
            stateFlags = 0;
            stateFlags |= 0x2000;
        }
        keepState = false;
        if (isBonusActive() && !itemSprites[0].isRunning()) {
            itemSprites[0].highlighted = true;
            itemSprites[0].variant = (short) bonusItem;
            itemSprites[0].start();
        }
        if (showIntroHint && hintLevel != 3) {
            showIntroHint = false;
            queueMessage(121, 0);
        }
        // With two attempts left, stage 3 queues 78 (mode 3 only) and 94. For stages above 14
        // nothing is queued, and the multiple-of-3 check is skipped.
        if (attemptsLeft == 2) {
            if (bonusStage <= 14) {
                if (gameMode == 3) {
                    queueMessage(75 + bonusStage, 0);
                }
                queueMessage(91 + bonusStage, 1);
                return;
            }
        } else if (attemptsLeft % 3 == 0) {
            queueMessage(106 + bonusStage, 1);
        }
    }

    public final void updateLoading() {
        switch (loadPhase) {
            case 0:
                loadProgress += readNextChunk(-1);
                if (loadProgress == -1) {
                    loadPhase++;
                }
                break;
            case 1:
                beginLoading();
                loadPhase++;
                break;
            case 2:
                openLevel(loadLevel);
                loadPhase++;
                break;
            case 3:
                {
                    int chunk;
                    // Reads one chunk per call until readNextChunk returns -1. chunkRemainder is
                    // then added, and entry loading starts at section 3, index 0.
                    if ((chunk = readNextChunk(-1)) == -1) {
                        loadProgress += chunkRemainder();
                        loadSection = 3;
                        loadIndex = 0;
                        loadPhase++;
                        break;
                    }
                    loadProgress += chunk;
                    break;
                }
            case 4:
                // One entry is loaded per call. Section 3 goes to loadImageEntry and section 4 to
                // loadSoundEntry. A sound section can be empty, so its index is checked before
                // use. If the level is already marked loaded, this phase does nothing and
                // loadPhase is not advanced.
                if (!isLevelLoaded(loadLevel)) {
                    switch (loadSection) {
                        case 3:
                            loadImageEntry(loadSection, loadLevel, loadIndex);
                            break;
                        case 4:
                            if (hasLoadEntry(loadSection, loadLevel, loadIndex)) {
                                loadSoundEntry(loadTable[loadSection][loadLevel][loadIndex]);
                            }
                            break;
                        default:
                            loadDataEntry(loadSection, loadLevel, loadIndex);
                            break;
                    }
                    loadIndex++;
                    loadProgress++;
                    if (!hasLoadEntry(loadSection, loadLevel, loadIndex)) {
                        loadSection++;
                        // loadedEntries grows by one less than the entries just read, e.g.
                        // finishing a section of 5 adds 4.
                        loadedEntries += loadIndex - 1;
                        loadIndex = 0;
                    }
                    if (!isLevelLoaded(loadLevel)) {
                        // Running past the last entry of section 4 makes the section 5, which
                        // marks the level loaded and ends this phase.
                        if (loadSection == 5) {
                            loadPhase++;
                            levelLoaded[loadLevel] = true;
                        }
                        break;
                    }
                    loadPhase++;
                }
                break;
            default:
                break;
        }
        // Progress bar
        if (loadPhase >= 3) {
            // Bar width scales progress to at most 78 pixels inside the 80-pixel outline, e.g.
            // loadProgress 39 of loadTotal 100 gives 30. loadTotal must be nonzero once loadPhase
            // reaches 3.
            int i = 78 * loadProgress / loadTotal;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16724787);
            graphics.drawRect(80, 270, 80, 14);
            graphics.setColor(16777215);
            graphics.fillRect(81, 271, i, 13);
        }
    }

    public final void updateOptionMenu() {
        int previousRow = menuRow;
        boolean previousToggle = rowToggle;
        if (isKeyPressed(keyMap[2])) {
            // Up and down wrap across rows 0 to 2, so up on row 0 selects row 2.
            if (--menuRow < 0) {
                menuRow = 2;
            }
            rowToggle = false;
        } else if (isKeyPressed(keyMap[3])) {
            if (++menuRow > 2) {
                menuRow = 0;
            }
            rowToggle = false;
        } else if ((currentKeys & ~previousKeys & keyMap[4]) != 0 && rowToggle) {
            rowToggle = false;
        } else if ((currentKeys & ~previousKeys & keyMap[5]) != 0 && !isRowDisabled(menuRow) && !rowToggle) {
            rowToggle = true;
        }
        // Forced states run after input. Always-on and mandatory rows are switched on first, then
        // disabled rows are switched off, so disabled wins when both apply.
        if ((isRowAlwaysOn(menuRow) || isRowMandatory(menuRow)) && !rowToggle) {
            rowToggle = true;
        }
        if (rowToggle && isRowDisabled(menuRow)) {
            rowToggle = false;
        }
        // Only the previous row is erased, and only when the row or toggle changed. The current
        // row is redrawn on every call.
        if (menuRow != previousRow || rowToggle != previousToggle) {
            clearOptionRow(graphics, previousRow);
        }
        drawOptionRow(graphics, menuRow, rowToggle, true);
    }

    public final void refreshCourseMenu() {
        // Each course record is 24 bytes in courseData, so course 2 starts at byte 48. With
        // unlockedCourses at its initial 1, only course 0 is unlocked and every other course shows
        // highlighted.
        int i = selectedCourse * 24;
        int value = readWord(courseData, i);
        menuSprites[5].variant = 0;
        menuSprites[3].highlighted = false;
        menuSprites[4].highlighted = false;
        if (menuRow == 0) {
            menuSprites[3].highlighted = true;
        } else if (menuRow == 1) {
            menuSprites[4].highlighted = true;
        } else if (menuRow == 2) {
            menuSprites[5].variant = 1;
        }
        menuSprites[5].dirty = true;
        menuSprites[4].dirty = true;
        menuSprites[3].dirty = true;
        menuSprites[5].number = value;
        // Locked courses are highlighted
        menuSprites[5].highlighted = (1 << selectedCourse & unlockedCourses) == 0;
    }

    public final void announceItem() {
        // The flag is cleared before announcing, so each setting announces once. Player 1's flag
        // is honoured only when stageType is 2.
        if (stageType == 2 && itemAnnounced[currentPlayer] || currentPlayer == 0 && itemAnnounced[0]) {
            itemAnnounced[currentPlayer] = false;
            switch (itemSprites[currentPlayer].variant) {
                case 1:
                    queueMessage(65603, 0);
                    return;
                case 3:
                    queueMessage(opponentLevel == 1 ? 65602 : 65605, 0);
                    return;
                case 11:
                    queueMessage(65604, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry is a bit mask tested against currentKeys, so one action can match several keys.
     * Entries 2 to 5 reappear at 8 to 11 and 19 to 22.
     */
    public final void initKeyMap() {
        keyMap[0] = 2097184;
        keyMap[1] = 16384;
        keyMap[2] = 131076;
        keyMap[3] = 1048832;
        keyMap[4] = 262160;
        keyMap[5] = 524352;
        keyMap[6] = 2113568;
        keyMap[7] = 32768;
        keyMap[8] = 131076;
        keyMap[9] = 1048832;
        keyMap[10] = 262160;
        keyMap[11] = 524352;
        keyMap[12] = 1310992;
        keyMap[13] = 655428;
        keyMap[14] = 1024;
        keyMap[15] = 2;
        keyMap[16] = 8;
        keyMap[17] = 1;
        keyMap[18] = 512;
        keyMap[19] = 131076;
        keyMap[20] = 1048832;
        keyMap[21] = 262160;
        keyMap[22] = 524352;
        keyMap[23] = 2048;
        keyMap[24] = 2;
        keyMap[25] = 512;
        keyMap[26] = 128;
        keyMap[27] = 8;
        keyMap[28] = 2;
        keyMap[29] = 512;
        keyMap[30] = 128;
        keyMap[31] = 8;
    }

    private final void handleStartMenu() {
        switch (menuStep) {
            case 0:
                showIntroHint = true;
                firstLaunch = true;
                loadCharacter(selectedCharacters[0]);
                resetProgress();
                // Quick start goes straight to tournament 0 through state 56, otherwise the next
                // state is 60. Both pass through state 2 with loadLevel 1.
                if (quickStart) {
                    tournamentIndex = 0;
                    nextGameState = 56;
                } else {
                    nextGameState = 60;
                }
                loadLevel = 1;
                changeState(2);
                return;
            case 1:
                // With a saved game, message 65609 is queued before state 68. Otherwise the menu
                // goes to state 52.
                if (hasSavedGame()) {
                    queueMessage(65609, 0);
                    changeState(68);
                    return;
                }
                changeState(52);
                return;
            default:
                handleMenuDefault();
                return;
        }
    }

    private final void prepareInfoText() {
        switch (menuStep) {
            case 0:
                infoText = wrapText(getText(65536), 5000);
                return;
            case 1:
                infoText = wrapText(getText(65537), 5000);
                stopAllSounds();
                System.out.println("game endded");
                playMusic(1, true, 1);
                return;
            case 2:
                {
                    // Pack 4 is opened and read before the text is fetched. The version shown is
                    // the MIDlet-Version application property, substituted for "%s".
                    openPack(4);
                    readNextChunk(-1);
                    infoText = replaceToken(getText(262144), "%s", ((MIDlet) GloftCHPO.instance).getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    // Returns one "%t" for each occurrence found after the last '|' in the text
    public static final String collectTabMarkers(String s1) {
        // Null yields an empty string rather than an exception.
        if (s1 == null) {
            return "";
        }
        String s2 = new StringBuffer().append('%').append('t').toString();
        String s3 = "";
        int length = s1.length();
        // With no '|' in the text, lastIndexOf returns -1 and indexOf treats that as 0, so the
        // whole string is searched. E.g. "a%t|b%t%t" gives "%t%t".
        for (int indexOf = s1.indexOf(s2, s1.lastIndexOf(124, length)); indexOf != -1 && indexOf <= length; indexOf = s1.indexOf(s2,
                indexOf + 1)) {
            s3 = new StringBuffer().append(s3).append(s2).toString();
        }
        return s3;
    }

    public static final void setCrowdFlags(boolean visible, boolean includeFirst, boolean dirty, boolean stop) {
        // All 16 crowd entries must be non-null. With includeFirst false, crowd[0] is left
        // untouched.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            crowd[i].sprite.visible = visible;
            crowd[i].sprite.dirty = dirty;
            if (stop) {
                crowd[i].sprite.stop();
            }
        }
    }

    public final void playSoundChecked(int i) {
        // An empty queue always plays. Otherwise the sound is dropped while the last queued entry
        // is 26.
        if (soundQueueSize < 1 || soundQueue[soundQueueSize - 1] != 26) {
            playSound(i, true, 1);
        }
    }

    public final void playMusicIfEnabled(int i) {
        // Sound mode 0 suppresses music.
        if (getSoundMode() != 0) {
            playMusic(i, true, 1);
        }
    }

    // Screen shake: moves the offset back toward zero while the timer runs
    public final void updateShake() {
        int offset = shakeOffset;
        if (shakeTimer > 0) {
            if (currentPlayer == 0) {
                int i = offset;
                // For player 0 the offset steps 2 toward zero, then alternates between 0 and -2.
                // For player 1 it alternates between 0 and +2. E.g. player 0 from 6 goes 4, 2, 0,
                // -2, 0, -2.
                offset = i + (i >= 0 ? -2 : 2);
            } else {
                int i = offset;
                offset = i + (i <= 0 ? 2 : -2);
            }
            shakeTimer--;
        } else if (shakeTimer == 0) {
            shakeTimer--;
            offset = 0;
        }
        // This is 92 for player 0 and 0 for player 1.
        scoreBarX = 92 - currentPlayer * 92;
        shakeOffset = offset;
    }
}
