import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int    frameCounter;
    private static Object[] resourceCache;
	private static DataInputStream  dataStream = null;
	private AudioClip[]   sounds         = new AudioClip[14];

    private byte                 phase;
    private static Image[]       images              = { null, null };
	private static byte           buttonC;
    public static int             clipFlags;
    public static int             keyState;
    public static int             frameCounter2;
    public static boolean         dirty2;
    public static boolean         hasAdUrl;
    public static Actor       currentScreen  = null;
    public static MenuItem         currentFrame;
    public static Actor           currentObject;
    public static Actor           focusMenu      = null;
    public static int             lives;
    public static int             lives2;
    public static int             ammo;
    public static int             flags;
    public static int             coinCount;
    public static int             bonusPoints2;
    public static boolean         dirty3;
    public static int[]           keyStates           = new int[8];
    public static int[]           repeatCounts       = new int[2];
    public static int cursorX;
    public static int cursorY;
    public static boolean         hasDeviation;
    public static boolean         alternate;
    public static int activeStart;
    public static int activeFrom;
    public static int activeTo;
    public static boolean         forceAll;
	public static int bossHealth;
    private static byte[]         compressedData2;
    private static Random         random2;
    public static boolean         showTitle               = true;
    public static boolean         hintsEnabled                 = true;
    public static boolean         compactLayout;
    public  boolean         dialogOpen;
    public static byte             controlScheme;
    public static int             lastTouched         = -1;
    public static int             actionDelay;
    public static int             leftPanelX      = 40;
    public static int             bottomBound    = -128;
    public static byte[]          gameData;
    public static int             difficultyLevel;
    public static int             animSpeed;
    public static int             activeSlot;
    public static String[]        highScoreNames;
    public static int[][]         highScores;
    public static boolean         hasBonus;
    public static byte             hudMode;
    public static boolean         dirty;
    public static int[]           aimVector      = makeVector(0, 0);
    public static int             cameraAngle;
    public static int             cameraAngle2;
    public static boolean         cameraReset     = true;
    public static int[]           backupTimers = makeVector(0, 0);
    public static int      cameraScale = 0x24000;
    public static Actor           cameraActor;
    public static MenuItem[]       enemyPanels        = new MenuItem[9];
    public static MenuItem[]       footerButtons;
    public static MenuItem[]       cursorScreens           = new MenuItem[2];
    public static int             cameraMode;
    public static int             levelSlot;
    public static int             countRule;
    public static int             nearestIndex;
    public static boolean         hasTarget2;
    public static boolean         isHardMode;
    public static boolean         dataLoaded;
    public static int          bitMaskA             = 1;
    public static int          bitMaskB             = 7;
    public static int          bitMaskC   = 63;
    public static int             altIndex;
    public static int             activePlayer;
	public static boolean         cameraLocked;
    public static boolean         actionReady;
    public static int            bonusCount;
    public static int[][]         matrixCache  = new int[2][4];
    public static int[][]         costTable;
    public static int[]           activeSet    = new int[2];
    public static Actor[]     ballSprites    = new Actor[16];
    public static int[][]         keyRepeat      = new int[15][2];
    public static int             keyRepeatDelay;
    public static int             keyRepeatRate;
    public static boolean         canRetry;
    public static MenuItem         frameBar;
    public static long            elapsedMillis;
    public static int[]           slotValues      = new int[2];
    public static boolean[]       panelVisible      = new boolean[2];
    public static int[][]         levelTable         = new int[3][7];
    public static StringBuffer[][] inputBuffers    = new StringBuffer[3][1];
    public static long            currentTime;
    public static int             blinkPhase;
    public static Random          random;

	public static final void clearSprite(int index) {
        enemyPanels[index] = null;
        // The resource is released and pending loads are flushed at once.
        releaseResource(readInt32(gameData, 9 * (46 + index) + 4));
        loadPendingResources(-1);
	}

	public static final void unloadSprites() {
        for (int i = 0; i < 9; i++) {
            enemyPanels[i] = null;
            releaseResource(readInt32(gameData, 9 * (46 + i) + 4));
        }
        loadPendingResources(-1);
        System.gc();
	}

	/**
	 * The loop repeats until the slot is filled. Sprite entries are 9 bytes each from entry 46:
	 * frame id int, resource int, mode byte.
	 */
	public static final void loadSprite(int index) {
        while (enemyPanels[index] == null) {
            // each sprite entry in the game data is 9 bytes long
            int offset = 9 * (46 + index);
            int resource = readInt32(gameData, offset + 4);
            int frameId = readInt32(gameData, offset + 0);
            byte mode = gameData[offset + 8];
            if (resourceCache[resource] == null) {
                requestResource(resource);
            }
            enemyPanels[index] = new MenuItem(frameId, resource, -1, 0, false, mode);
            enemyPanels[index].configure(46, 0, 0, -99, -99, -99, 1, 1, true);
        }
	}

	/**
	 * Anchor 6 is VCENTER|LEFT and 10 is VCENTER|RIGHT, so each image sits centred in its 60 px
	 * clip from y 130 to 190.
	 */
	public final void drawSideButtons(Graphics graphics) {
        graphics.setClip(leftPanelX, 130, 60, 60);
        graphics.drawImage(loadImage(97), leftPanelX, 
            160, 6);
        graphics.setClip(bottomBound - 60, 130, 60, 60);
        graphics.drawImage(loadImage(140), bottomBound, 
            160, 10);
    }

	/**
	 * Writes little-endian, low byte first. Every reader in this class reassembles ints in that
	 * order, so the byte order must not change.
	 */
	private static final void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
        out.write(value >> 16 & 0xFF);
        out.write(value >> 24 & 0xFF);
    }

	/**
	 * A slot record is written as seven 4-byte ints (28 bytes), then for each name one length byte
	 * followed by one byte per character. out.write keeps only the low 8 bits of each char. Slot
	 * 0..2 goes to record 1..3, and loadSlot reads the same layout back.
	 */
	private final void saveSlot(int slot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 7; i++) {
            writeInt(out, levelTable[slot][i]);
        }
        for (int i = 0; i < 1; i++) {
            char[] chars = new char[(byte)inputBuffers[slot][i].length()];
            inputBuffers[slot][i].getChars(0, 
              (byte)chars.length, chars, 0);
            out.write((byte)chars.length);
            for (int j = 0; j < (byte)chars.length; j++) {
                out.write(chars[j]);
            }
        }
        byte[] record = out.toByteArray();
        saveRecord(1 + slot, record, record.length);
    }
	
	public static final void clearSlotName(int slot, int index) {
        inputBuffers[slot][index].delete(0, 
          inputBuffers[slot][index].length());
    }

	public static final boolean isSlotEmpty(int slot) {
        return levelTable[slot][0] == 0;
    }

	public static final boolean isSlotLocked(int slot) {
        return levelTable[slot][0] == 3;
    }

	public static final boolean isSlotDisabled(int slot) {
        return levelTable[slot][0] == 4;
    }

	public final boolean loadSlot(int slot) {
        if(!hasSavedRecord(1 + slot))
            return false;
        byte record[] = loadRecord(1 + slot);
        int i = 0;
        for(int k = 0; k < 7; k++)
        {
            levelTable[slot][k] = (record[i] & 0xff) + ((record[i + 1] & 0xff) << 8) + ((record[i + 2] & 0xff) << 16) + ((record[i + 3] & 0xff) << 24);
            i += 4;
        }

        for(int k = 0; k < 1; k++)
        {
            int l = record[i++];
            clearSlotName(slot, k);
            for(int l1 = 0; l1 < l; l1++)
                inputBuffers[slot][k].append((char)record[i++]);

        }

        return true;
    }

	public static final void selectSlot(int slot) {
        activeSlot = slot;
        setSpriteIndex(levelTable[slot][1]);
        // animSpeed and actionDelay both come from the same field [2].
        animSpeed = levelTable[slot][2];
        actionDelay = levelTable[slot][2];
        setLabel(footerButtons[activePlayer], 
          inputBuffers[activeSlot][0].toString());
    }

	/**
	 * Entries [1] and [2] are left as they are. [3] is the value addHighScore later compares
	 * against the table.
	 */
	public final void resetSlot(int slot) {
        levelTable[slot][0] = 0;
        levelTable[slot][3] = 150;
        levelTable[slot][4] = 0;
        levelTable[slot][5] = 3;
        levelTable[slot][6] = 0;
        for (int i = 0; i < 1; i++) {
            clearSlotName(slot, i);
        }
    }

	/**
	 * Kind 1 adds the pending bonusCount and clears it so it is counted only once. It then adds
	 * the level's costTable column 2 and all four values of matrixCache[1].
	 */
	public static final void applyUpgrade(int slot, int kind) {
        int i;
        switch (kind) {
        case 1:
            i = levelTable[slot][4] >> 1;
            levelTable[slot][3] += bonusCount;
            bonusCount = 0;
            levelTable[slot][3] += costTable[i][2];
            for (int j = 0; j < 4; j++) {
                levelTable[slot][3] += matrixCache[1][j];
            }
            break;
        case 4: 
            if (difficultyLevel == 1)
            {
                int k = levelTable[slot][4] >> 1;
                levelTable[slot][3] += getUpgradeBonus(altIndex);
                // Setting this level's bit in [6] also raises the completion percentage that
                // addHighScore and drawSlot compute.
                levelTable[slot][6] |= 1 << k;
            }
            break;
        }
    }

	/**
	 * Grade 2 gives the full column-3 value, grade 1 half and any other grade a fifth, using
	 * integer division. For example, 100 gives 100, 50 or 20.
	 */
	public static final int getUpgradeBonus(int grade) {
        int i = levelTable[activeSlot][4] >> 1;
        int j = costTable[i][3];
        if (grade == 2)
            return j;
        if (grade == 1) {
            return j / 2;
        }
        return j / 5;
    }

	/**
	 * Each entry is written as: the int at index 1, the int at index 2, one byte for index 0, a
	 * length byte, then the name bytes. loadHighScores must read in exactly this order.
	 */
	private final void saveHighScores() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++)
        {
            writeInt(out, highScores[i][1]);
            writeInt(out, highScores[i][2]);
            out.write(highScores[i][0]);
            byte nameBytes[] = highScoreNames[i].getBytes();
            out.write((byte)nameBytes.length);
            for (int j = 0; j < nameBytes.length; j++)
            {
                out.write(nameBytes[j]);
            }

        }

        byte[] record = out.toByteArray();
        saveRecord(4, record, record.length);
    }

	/**
	 * Runs only once. After highScores is allocated, later calls keep the table in memory and
	 * never reread the record.
	 */
	private final void loadHighScores() {
        if(highScores == null)
        {
            highScoreNames = new String[5];
            highScores = new int[5][3];
            if(!hasSavedRecord(4))
            {
                loadDefaultHighScores();
                return;
            }
            int i = 0;
            byte record[] = loadRecord(4);
            for(int j = 0; j < 5; j++)
            {
                highScores[j][1] = (record[i] & 0xff) + ((record[i + 1] & 0xff) << 8) + ((record[i + 2] & 0xff) << 16) + ((record[i + 3] & 0xff) << 24);
                i += 4;
                highScores[j][2] = (record[i] & 0xff) + ((record[i + 1] & 0xff) << 8) + ((record[i + 2] & 0xff) << 16) + ((record[i + 3] & 0xff) << 24);
                i += 4;
                highScores[j][0] = record[i++];
                int k = record[i++];
                highScoreNames[j] = "";
                for(int i1 = 0; i1 < k; i1++)
                    highScoreNames[j] = (new StringBuffer()).append(highScoreNames[j]).append((char)record[i++]).toString();

            }

        }
    }

	/**
	 * Resource 31 uses a different 10-byte layout per entry: a string id int, the int for index 1,
	 * then single bytes for index 0 and index 2. The resource is requested and flushed before
	 * loadBytes so that its data is present.
	 */
	public final void loadDefaultHighScores() {
        requestResource(31);
        loadPendingResources(-1);
        byte[] defaults = loadBytes(31);
        int j = 0;
        for (int i = 0; i < 5; i++)
        {
            int k = readInt32(defaults, j); j += 4;
            highScoreNames[i] = loadString(k);
            highScores[i][1] = readInt32(defaults, j); j += 4;
            highScores[i][0] = defaults[j++];
            highScores[i][2] = defaults[j++];
        }

    }

	public final boolean addHighScore() {
        loadHighScores();
        int i;
        // The table is kept in descending order of index 1. The new score goes above the first
        // entry it equals or beats, and nothing is inserted when it beats none of the five.
        for(i = 0; ((i < 5) && (levelTable[activeSlot][3] < highScores[i][1])); i++);
        if(i >= 5)
        {
            lastTouched = -1;
            return false;
        }
        // Shifting from the bottom up drops the fifth entry and frees position i without
        // overwriting unread rows.
        for(int j = 4; j > i; j--)
        {
            highScoreNames[j] = highScoreNames[j - 1];
            highScores[j][1] = highScores[j - 1][1];
            highScores[j][0] = highScores[j - 1][0];
            highScores[j][2] = highScores[j - 1][2];
        }

        // Completion is level plus bonus bits out of 16. For example, a level of 5 with 3 bits set
        // in [6] gives 8 * 100 / 16 = 50.
        int k = (levelTable[activeSlot][4] >> 1) + countBits(levelTable[activeSlot][6]);
        int l = k * 100 / 16;
        highScoreNames[i] = inputBuffers[activeSlot][0].toString();
        highScores[i][1] = levelTable[activeSlot][3];
        highScores[i][0] = (activeSet[0]);
        highScores[i][2] = l;
        saveHighScores();
        // This is the index of the new entry, or -1 when the score did not place.
        lastTouched = i;
        return true;
    }

	/**
	 * The record is 25 bytes: one flag byte, then six little-endian ints in the order loadOptions
	 * reads them at offsets 1, 5, 9, 13, 17 and 21.
	 */
	public final void saveOptions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        if (canRetry) {
            i = 1;
        }
        if (isHardMode) {
            i |= 2;
        }
        // This bit is stored inverted: it is set when the title is hidden, so a cleared bit means
        // showTitle stays true.
        if (!showTitle) {
            i |= 4;
        }
        out.write((byte)i);
        writeInt(out, bitMaskA);
        writeInt(out, 0);
        writeInt(out, bitMaskB);
        writeInt(out, bitMaskC);
        writeInt(out, slotValues[0]);
        writeInt(out, 0);
        byte[] record = out.toByteArray();
        saveRecord(6, record, record.length);
    }

	/**
	 * Bytes 5..8 are skipped because saveOptions writes a 0 placeholder there, and the trailing 0
	 * at 21..24 is never read. With no record, only canRetry and isHardMode are set, and the masks
	 * keep their field initializers.
	 */
	private final void loadOptions() {
        if (!hasSavedRecord(6)) {
            canRetry = true;
            isHardMode = true;
            return;
        }
        dataLoaded = false;
        byte[] record = loadRecord(6);
        byte b = record[0];
        canRetry = ((b & 0x1) != 0);
        isHardMode = ((b & 0x2) != 0);
        showTitle = ((b & 0x4) == 0);
        bitMaskA = (record[1] & 0xFF) +
          ((record[2] & 0xFF) << 8) +
          ((record[3] & 0xFF) << 16) +
          ((record[4] & 0xFF) << 24);
        bitMaskB = (record[9] & 0xFF) +
          ((record[10] & 0xFF) << 8) +
          ((record[11] & 0xFF) << 16) +
          ((record[12] & 0xFF) << 24);
        bitMaskC = (record[13] & 0xFF) +
          ((record[14] & 0xFF) << 8) +
          ((record[15] & 0xFF) << 16) +
          ((record[16] & 0xFF) << 24);
        slotValues[0] = (record[17] & 0xFF) +
          ((record[18] & 0xFF) << 8) +
          ((record[19] & 0xFF) << 16) +
          ((record[20] & 0xFF) << 24);
    }

	public static final void scatterUnits() {
        for(Actor o = cameraActor; o != null && o.renderer <= 15; o = o.next)
        {
            // random & 0x28 gives 0, 8, 32 or 40, so each axis moves by 0, 1304, 5216 or 6520,
            // never negatively.
            o.moveBy(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
            o.moveBy((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }

    }

	public static final void animateUnits() {
        // Renderers up to 8 always use animation 2, and the others pick one of 2 to 5.
        for(Actor actor = cameraActor; actor != null && actor.renderer <= 15; actor = actor.next)
            actor.pageItems.setAnimation(actor.renderer <= 8 ? 2 : 2 + (random.nextInt() & 3));

    }

	public static final void placeUnit(Actor o, boolean flag) {
        // 16384 is 1.0 in 14-bit fixed point, so flag forces full power. Speed is j * 300, which
        // is 300 at full power.
        int j = flag ? 16384 : cameraAngle;
        int aim[] = aimVector;
        normalize(backupTimers);
        copyVectorInto(o.offset, backupTimers);
        o.speed = (int)(j * 4915200L >> 14);
        if(dirty && vectorMagnitude(aim) <= 262144 && j >= 12288)
        {
            // At full power the charge is 1500 * 4096 >> 14 = 375, giving a cooldown of 125. At j
            // = 12288 it is 0.
            int charge = 1500 * ((j - 12288) * 1) >> 14;
            o.boostTime = charge;
            o.boostCooldown = charge / 3;
            hasBonus = true;
        } else
        {
            // Because moveCamera caps the aim length at 180224, k1 and l1 fall in -16384..16384.
            // The shift to 28 bits is done in long to avoid int overflow.
            int k1 = (int)(((long)-aim[1] << 28) / 180224L >> 14);
            int l1 = (int)(((long)aim[0] << 28) / 180224L >> 14);
            copyVectorInto(o.direction, backupTimers);
            scaleVector(o.direction, (int)(k1 * 3407872L >> 14));
            if(dirty)
            {
                int side[] = new int[2];
                copyVectorInto(side, backupTimers);
                rotate90(side);
                scaleVector(side, (int)(l1 * 3407872L >> 14));
                subtractVector(o.direction, side);
            } else
            {
                scaleVector(o.direction, j);
                o.turnRate = (int)(((long)j * (long)l1) >> 14);
            }
        }
    }

	/**
	 * Resetting keyRepeatRate to -1 makes the next cycleTarget find its start from the current aim
	 * angle again.
	 */
	public static final void rotateCamera(int j) {
        rotateVector(backupTimers, j);
        keyRepeatRate = -1;
        updateTargetAim();
    }

	public static final void updateTargetAim() {
        if(nearestIndex > 0)
        {
            Actor o = ballSprites[nearestIndex];
            placeUnit(cameraActor.parent, true);
            // A path length below Integer.MAX_VALUE means a path was found within the limit.
            hasTarget2 = Actor.pathLength(
              (1 << 31) - 1, ballSprites[0].parent, o) < (1 << 31) - 1;
            if(hasTarget2)
            {
                Actor o1 = levelSlot == 2 ? ballSprites[3] : o;
                setVector(backupTimers, o1.x - cameraActor.x, o1.y - cameraActor.y);
            }
        }
    }

	/**
	 * keyRepeat is sorted by angle. A negative rate locates the first target at or past the
	 * current aim. For forward steps that target already counts as one, hence j - 1.
	 */
	public static final void cycleTarget(int j) {
        if(keyRepeatDelay > 0)
        {
            if(keyRepeatRate < 0)
            {
                int k = atan2Fixed(backupTimers[1], backupTimers[0]);
                for(keyRepeatRate = -1; k > keyRepeat[++keyRepeatRate][0] && keyRepeatRate < keyRepeatDelay; ) { }
                if(j > 0)
                    keyRepeatRate += j - 1;
                else
                    keyRepeatRate += j;
            } else
            {
                keyRepeatRate += j;
            }
            // Adding keyRepeatDelay before the modulo wraps negative positions to the end, as long
            // as j is not below -keyRepeatDelay.
            keyRepeatRate = (keyRepeatRate + keyRepeatDelay) % keyRepeatDelay;
            Actor o = ballSprites[keyRepeat[keyRepeatRate][1]];
            setVector(backupTimers, o.x - cameraActor.x, o.y - cameraActor.y);
            if(nearestIndex > 0)
                hasTarget2 = ballSprites[
                  levelSlot == 2 ? 3 : nearestIndex].renderer ==
                  keyRepeat[keyRepeatRate][1];
        }
    }

	/**
	 * Collects the active player's selectable units (mask word 1 of that player's four in
	 * keyStates), then selection-sorts them by angle in ascending order for cycleTarget.
	 */
	public static final void collectNearbyUnits() {
        keyRepeatDelay = 0;
        keyRepeatRate = -1;
        for(int i = 0; i < 16; i++)
        {
            Actor actor;
            if(!(actor = ballSprites[i]).disabled && actor != cameraActor && (keyStates[1 + (activePlayer << 2)] & 1 << actor.renderer) != 0)
            {
                int j = atan2Fixed(actor.y - cameraActor.y, actor.x - cameraActor.x);
                keyRepeat[keyRepeatDelay][1] = i;
                keyRepeat[keyRepeatDelay][0] = j;
                keyRepeatDelay++;
            }
        }

        // sort the collected units by angle
        for(int i = 0; i < keyRepeatDelay; i++)
        {
            int i1 = i;
            for(int i2 = i + 1; i2 < keyRepeatDelay; i2++)
                if(keyRepeat[i2][0] < keyRepeat[i1][0])
                    i1 = i2;

            int swap[] = keyRepeat[i];
            keyRepeat[i] = keyRepeat[i1];
            keyRepeat[i1] = swap;
        }

    }

	/**
	 * After adding, the aim vector's length is capped at 180224 (11.0 in the 14-bit fixed point
	 * used here). Scaling before dividing keeps integer precision.
	 */
	public static final void moveCamera(int j, int k) {
        aimVector[0] += j;
        aimVector[1] += k;
        int l;
        if((l = vectorLength(aimVector)) > 180224)
        {
            scaleVector(aimVector, 180224);
            divideVector(aimVector, l);
        }
        frameBar.changed = true;
    }

	public static final void resetCamera() {
        cameraMode = 0;
        cameraScale = 147456;
        if(!cameraLocked)
            setVector(backupTimers, 0, 16384);
        rotateCamera(0);
        setVector(aimVector, 0, 0);
        dirty = false;
        cameraAngle = 0;
        cameraAngle2 = 0;
        cameraReset = true;
        byte count = 0;
        byte lastIndex = 0;
        // When exactly one unit qualifies, hudMode becomes its index, otherwise 0. The loop stops
        // as soon as a second unit is found.
        if(actionReady && (animSpeed == 0 || animSpeed == 1))
        {
            for(int i = 1; i < 16 && count <= 1; i++)
                if(!ballSprites[i].disabled && (keyStates[0 + (activePlayer << 2)] & 1 << ballSprites[i].renderer) != 0)
                {
                    count++;
                    lastIndex = (byte)i;
                }
            if(count == 1)
                hudMode = lastIndex;
            else
                hudMode = 0;
        }
    }

	/**
	 * Bits set in keyState but not in clipFlags count at once. Any other held bit counts only once
	 * 600 ms have passed since elapsedMillis.
	 */
	public static final boolean isKeyPressed(int mask) {
        return ((keyState & ~clipFlags & mask) != 0) ||
          ((keyState & mask) != 0 &&
          (elapsedMillis + 600L < currentTime));
    }

	public static final boolean isPanelVisible(int index) {
        return panelVisible[index];
    }

	public final void setPanelSprites(int rightText, int leftText) {
        if (leftText != -1) {
            panelVisible[0] = true;
            setLabel(cursorScreens[0], loadString(leftText));
            cursorScreens[0].x = 2;
            cursorScreens[0].y = 310;
            cursorScreens[0].fade = 0;
            cursorScreens[0].show();
        } else {
            hidePanel(0);
        }
        if (rightText != -1) {
            panelVisible[1] = true;
            setLabel(cursorScreens[1], 
              loadString(rightText));
            // The right label is right-aligned to x 238, ending 2 px from that edge.
            cursorScreens[1].x = (238 - 
              measureText(loadString(rightText)) - 2);
            cursorScreens[1].y = 310;
            cursorScreens[1].fade = 0;
            cursorScreens[1].show();
        } else {
            hidePanel(1);
        }
    }

	public final void hidePanel(int index) {
        // Hiding only when visible keeps the flag and the panel in step.
        if (isPanelVisible(index)) {
            cursorScreens[index].hide();
            panelVisible[index] = false;
        }
    }

	public static final void drawSlots(Graphics graphics) {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if ((levelTable[j][0] == 0) || 
              (levelTable[j][0] == 1)) {
                i++;
            }
        }
        // The layout is compact only when all three slots are in state 0 or 1, which shifts every
        // row 6 px to the right.
        compactLayout = (i == 3);
        for (int j = 0; j < 3; j++)
            drawSlot(graphics, j);
    }

    public static final void drawSlotFrame(Graphics graphics, int slot, boolean sideButton, boolean blinking) {
        graphics.setColor(0);
        // The red factor runs from 255 at phase 0 down to 15 at phase 15, repeating every 16
        // phases.
        if (blinking) {
            graphics.setColor(scaleColor(16711680, 
              255 - (blinkPhase & 0xF) * 16));
        }
        int i = 10 + (compactLayout ? 6 : 0);

        // The clip is reset to the full screen because drawSlot leaves it narrowed to the portrait
        // box.
        graphics.setClip(0, 0, 240, 320);
        if (!sideButton) {
            graphics.drawRoundRect(i, 35 + slot * 85, 197, 75, 17, 17);
            graphics.drawRoundRect(i + 1, 35 + slot * 85 + 1, 195, 73, 14, 14);
        } else {
            graphics.drawRoundRect(i + 202, 35 + slot * 85, 16, 75, 17, 17);
            graphics.drawRoundRect(i + 202 + 1, 35 + slot * 85 + 1, 14, 73, 14, 14);
        }
    }

	public static final void drawSlot(Graphics graphics, int slot) {
        int j = 35 + slot * 85;
        int k = 10 + (compactLayout ? 6 : 0);
        // The low bit of [4] is a flag and the remaining bits hold the level index. For example,
        // 11 gives flag 1 and level 5.
        int m = (levelTable[slot][4] & 0x1) != 0 ? 1 : 0;
        int i = levelTable[slot][4] >> 1;
        int i3 = (i + countBits(levelTable[slot][6])) * 100 / 16;

        // Indices at or above levelTable[slot][1] shift up by one, so that entry's string is never
        // shown. For example, with [1] = 2 and level 2, string 131126 + 3 is used.
        int i4 = i;
        if (i >= levelTable[slot][1]) {
            i4++;
        }
        // States 0 and 1 return early and draw no portrait, name or score. Only states 2 to 4 fall
        // through to the detail drawing below.
        switch (levelTable[slot][0]) {
        case 0: 
            drawRoundPanel(graphics, k, j, 199, 
              77, 0, 16777215);
            drawCentered(graphics, 
              formatInt(loadString(63), slot + 1), k + 99, j + 33, 0);

            return;
        case 1: 
            drawRoundPanel(graphics, k, j, 199, 
              77, 0, 16777215);
            graphics.setColor(3355545);
            graphics.setClip(k + 10, j + 2, 50, 72);
            graphics.drawRect(k + 10, j + 2, 49, 71);
            return;
        case 2: 
            drawRoundPanel(graphics, k, j, 199, 
              77, 0, 16777215);
            if (m != 0) {
                drawStyledText(graphics, 
                  new StringBuffer().append(loadString(131126 + 
                  i4)).append(loadString(61)).
                  toString(), k + 70, j + 31, 0);
            } else {
                drawStyledText(graphics, 
                  new StringBuffer().append(loadString(60)).
                  append(i + 1).append(": ").
                  append(loadString(131126 + 
                  i4)).toString(), k + 70, j + 31, 0);
            }
            break;
        case 3: 
            drawRoundPanel(graphics, k, j, 199, 
              77, 0, 8355711);
            drawStyledText(graphics, loadString(64), k + 70, j + 31, 0);
            break;
        case 4: 
            drawRoundPanel(graphics, k, j, 199, 
              77, 0, 8355711);
            drawStyledText(graphics, loadString(65), k + 70, j + 31, 0);
            break;
        default: 
            break;
        }


        enemyPanels[levelTable[slot][1]].setState(false, (byte)1);
        enemyPanels[levelTable[slot][1]].draw(0, k + 10, 
          j + 2 + 72, graphics);

        graphics.setColor(3355545);
        graphics.setClip(k + 10, j + 2, 50, 72);
        graphics.drawRect(k + 10, j + 2, 49, 71);

        drawStyledText(graphics, inputBuffers[slot][0].
          toString(), k + 70, j + 5, 0);
        drawStyledText(graphics, 
          loadString(16 + levelTable[slot][2]), k + 70, 
          j + 18, 0);
        drawStyledText(graphics, 
          formatInt(loadString(131136), levelTable[slot][3]), 
          k + 70, j + 44, 0);
        drawStyledText(graphics, new StringBuffer().append(i3).append("%").toString(), k + 146, j + 44, 0);

        drawRoundPanel(graphics, k + 202, j + 0, 18, 
          77, 0, 16777215);
        drawPlainText(graphics, loadString(62), k + 206, j + 12, 0);
    }
}
