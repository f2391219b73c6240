import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    private CanvasHelper renderer = new CanvasHelper(this);

    private byte phase;

    private static Image[] images = new Image[2];

    private static byte buttonA;

    private static byte buttonB;

    private static byte buttonD;

    public static int frameCounter2;

    public static int cameraY;

    public static long lastRealtime;

    public static Actor currentScreen;

    public static MenuItem currentFrame;

    public static int[] baseVector;

    public static int flags;

    public static int coinCount;

    public static int[] slotFlags;

    public static Actor[] activeSlots;

    public static int cursorY2;

    public static int bonusCount2;

    public static int[] levelData;

    public static int[][] cursorPath;

    public static boolean canFire;

    public static boolean canRun;

    public static Actor activeMenu;

    public static int frameCounter;

    public static int pauseTicks;

    // Each slot: [0] owner, [1] point, [2] direction, [3] parent slot, [4] cached result
    public static Object[][] adUrlFlags;

    public static int messageCount;

    public static int[] itemSlots;

    public static int goldAmount;

    public static boolean forceAll;

    public static int bossHealth;

    public static int bossPhase;

    public static int dropCount;

    public static int selectedLevel;

    public static byte hudMode;

    public static boolean hasTarget;

    public static boolean dirty;

    public static int[] aimVector;

    public static int pointerX;

    public static int[] randomTable;

    public static Actor cameraActor;

    public static int cameraMode;

    public static int activePlayer;

    public static int[] activeSet;

    public static Random random;

    // 9 rows of 14 entries: fixed-point percentages, fixed-point values and single bytes
    public static final void loadTables() {
        int offset = 0;
        byte[] bytes = loadBytes(17);
        levelData = new int[126];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 14; j++) {
                if (j <= 6) {
                    // Columns 0-6 and 11 are percentages turned into 1/16384 fixed point: 50
                    // becomes 8192 (0.5).
                    levelData[i * 14 + j] = (readInt32(bytes, offset) << 14) / 100;
                    offset += 4;
                } else if (j == 11) {
                    levelData[i * 14 + j] = (readInt32(bytes, offset) << 14) / 100;
                    offset += 4;
                } else if (j <= 10) {
                    // Columns 7-10 are whole numbers moved to fixed point: 3 becomes 49152.
                    levelData[i * 14 + j] = readInt32(bytes, offset) << 14;
                    offset += 4;
                } else {
                    // Columns 12 and 13 are single unsigned bytes. Each row therefore reads twelve
                    // four-byte ints and two bytes, 50 bytes, and all nine rows read 450.
                    levelData[i * 14 + j] = bytes[offset++] & 0xff;
                }
            }
        }
        buildLookup();
    }

    /**
     * Appends a slot at messageCount and returns its index. The point and direction arrays are
     * kept once allocated and refilled on later calls, and null inputs give zero vectors. vec3
     * becomes the cached result and slot the parent. Callers must keep messageCount below 60.
     */
    public static final int addSlot(Actor actor, int[] vec, int[] vec2, int[] vec3, Object[] slot) {
        Object[] o = MainCanvas.adUrlFlags[MainCanvas.messageCount];
        o[0] = actor;
        if (o[1] == null) {
            o[1] = new int[2];
        }
        if (vec != null) {
            copyVectorInto((int[])o[1], vec);
        }
        else {
            setVector((int[])o[1], 0, 0);
        }
        if (o[2] == null) {
            o[2] = new int[2];
        }
        if (vec2 != null) {
            copyVectorInto((int[])o[2], vec2);
        }
        else {
            setVector((int[])o[2], 0, 0);
        }
        o[4] = vec3;
        o[3] = slot;
        return MainCanvas.messageCount++;
    }

    /**
     * itemSlots holds 8 pieces of three ints: slot index, gain and weight. Callers keep goldAmount
     * below 8.
     */
    public static final int addPiece(int n) {
        MainCanvas.itemSlots[MainCanvas.goldAmount * 3 + 0] = n;
        return MainCanvas.goldAmount++;
    }

    public static final int computeGain(Object[] slot) {
        if (slot[4] != null) {
            return ((int[])slot[4])[0];
        }
        int[] result = new int[4];
        slot[4] = result;
        Object[] parent = (Object[])slot[3];
        // The new result is stored in the slot before recursing, so a chain that comes back to
        // this slot reads a gain of 0 instead of recursing without end. Root slots carry a preset
        // result, which ends the recursion.
        result[0] = computeGain(parent);
        if (result[0] == 0) {
            return result[0] = 0;
        }
        final int[] parentVec = (int[])parent[4];
        final int[] vec = copyVector((int[])slot[2]);
        final Actor owner = (Actor)parent[0];
        final int[] vec3 = copyVector((int[])parent[2]);
        result[1] = vectorLength(vec);
        result[2] = parentVec[2];
        normalize(vec);
        normalize(vec3);
        int dot = 16384;
        if (owner.kind == 8) {
            // Kind 8 doubles the parent's spread: ((s << 28) / 8192) >> 14 is s * 16384 / 8192, so
            // 1638 becomes 3276.
            result[2] = (int)(((long)parentVec[2] << 28) / 8192L >> 14);
        }
        else if (owner.kind == 1) {
            if (vec3[0] != 0 || vec3[1] != 0) {
                dot = dotProduct(vec, vec3);
            }
            if (dot <= 0) {
                return result[0] = 0;
            }
            // Both directions are unit length, so dot is the cosine in 1/16384 units. A dot of
            // 8192 doubles the spread and halves the gain, and a dot at or below zero drops the
            // link. If the parent has no direction, dot stays 1.0.
            result[2] = (int)(((long)result[2] << 28) / dot >> 14);
            result[0] = (int)((long)parentVec[0] * dot >> 14);
        }
        // Attenuation uses this link's own length. The parent's accumulated length is added only
        // afterwards, so result[1] ends as the total length up to here.
        result[2] = Actor.attenuate(result[2], result[1]);
        final int[] array = result;
        final int n = 1;
        array[n] += parentVec[1];
        // A spread above 2.0 (32768) zeroes the gain but keeps the cached lengths.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        slot[4] = result;
        return result[0];
    }

    /**
     * Returns gain times weight for piece n and stores both in the piece.
     */
    public final int calculateWeight(final int n) {
        final int n2 = n * 3;
        final Object[] slot = adUrlFlags[itemSlots[n2 + 0]];
        Actor owner = (Actor)((Object[])slot[3])[0];
        itemSlots[n2 + 1] = computeGain(slot);
        if (itemSlots[n2 + 1] == 0) {
            return itemSlots[n2 + 2] = 0;
        }
        // Gains below column 6 of the current player's row are discarded before the chain walk.
        if (itemSlots[n2 + 1] < levelData[activeSet[activePlayer] * 14 + 6]) {
            return itemSlots[n2 + 2] = 0;
        }
        int oa = 0;
        int n3 = -1;
        int n4 = 0;
        // Walk from this slot back to the root. n4 sums link lengths and n3 counts slots minus
        // one. A kind 1 actor becomes the owner passed to registerContact for the next link; other
        // kinds are reported against the current owner without replacing it.
        Object[] array = adUrlFlags[itemSlots[n2 + 0]];
        cameraMode = 0;
        while (array != null) {
            Actor actor = (Actor)array[0];
            n4 += vectorLength((int[])array[2]);
            ++n3;
            if (actor.kind == 8) {
                oa = 1;
            }
            if (owner != null && actor != null) {
                if (actor.kind != 1) {
                    registerContact(owner, actor);
                    actor = owner;
                }
                else {
                    registerContact(actor, owner);
                }
            }
            owner = actor;
            array = (Object[])array[3];
        }
        potionCount();
        itemSlots[n2 + 2] = 16384;
        // Flag 0x8 sets the weight to 4.0 and bypasses every other flag modifier below.
        if ((MainCanvas.flags & 0x8) != 0x0) {
            final int[] array2 = itemSlots;
            final int n5 = n2 + 2;
            array2[n5] <<= 2;
        }
        else {
            if ((MainCanvas.flags & 0x40) != 0x0) {
                final int[] array3 = itemSlots;
                final int n6 = n2 + 2;
                array3[n6] >>= 1;
            }
            if ((MainCanvas.flags & 0x2000) == 0x0 && MainCanvas.selectedLevel != 2) {
                final int[] array4 = itemSlots;
                final int n7 = n2 + 2;
                array4[n7] >>= 1;
            }
            else if ((MainCanvas.flags & 0x2000) == 0x0 && (MainCanvas.flags & 0x20000) == 0x0 && MainCanvas.selectedLevel == 2) {
                final int[] array5 = itemSlots;
                final int n8 = n2 + 2;
                array5[n8] >>= 1;
            }
            if ((MainCanvas.flags & 0x40000) != 0x0 || (MainCanvas.flags & 0x4000) != 0x0) {
                final int[] array6 = itemSlots;
                final int n9 = n2 + 2;
                array6[n9] >>= 1;
            }
            if ((MainCanvas.flags & 0x2) != 0x0) {
                final int[] array7 = itemSlots;
                final int n10 = n2 + 2;
                array7[n10] >>= 1;
            }
            if ((MainCanvas.flags & 0x20) != 0x0) {
                final int[] array8 = itemSlots;
                final int n11 = n2 + 2;
                array8[n11] >>= 2;
            }
            else if ((MainCanvas.flags & 0x10) != 0x0) {
                // Without 0x20, flag 0x10 rules the piece out entirely.
                return itemSlots[n2 + 2] = 0;
            }
        }
        if (oa != 0) {
            final int[] array9 = itemSlots;
            final int n12 = n2 + 1;
            // Any kind 8 actor in the chain halves the gain.
            array9[n12] = (int)(itemSlots[n2 + 1] * 8192L >> 14);
        }
        if (n4 > 0) {
            final int[] array10 = itemSlots;
            final int n13 = n2 + 1;
            // Length penalty: ((n4 << 28) / 41943040) >> 14 is n4 / 2560, so a total length of
            // 256.0 (4194304) leaves 0.9 of the gain (14746).
            array10[n13] = (int)((long)itemSlots[n2 + 1] * (16384 - (int)(((long)n4 << 28) / 41943040L >> 14)) >> 14);
        }
        if (n3 > 1) {
            final int[] array11 = itemSlots;
            final int n14 = n2 + 1;
            // 4398046511104 is 2^42, so the factor is 16384 / (n3 - 1). A direct shot (n3 = 1) or
            // one bank (n3 = 2) keeps full gain, and each further link divides it.
            array11[n14] = (int)((long)itemSlots[n2 + 1] * (int)(4398046511104L / (n3 - 1 << 14) >> 14) >> 14);
        }
        int n15 = itemSlots[n2 + 1];
        // Runs once, so the result is gain times weight.
        for (int i = 2; i < 3; ++i) {
            n15 = (int)((long)n15 * itemSlots[n2 + i] >> 14);
        }
        return n15;
    }

    public static final void prepareSlot(final int n) {
        final Object[] slot = adUrlFlags[itemSlots[n * 3 + 0]];
        final int[] vec = (int[])slot[4];
        if (hasTarget) {
            Object[] array;
            if ((array = (Object[])slot[3]) != null) {
                final Actor actor = (Actor)array[0];
                // With a target, the aim points from cameraActor to the parent slot's actor. A
                // slot with no parent uses its stored direction.
                setVector(randomTable, actor.posX - cameraActor.posX, actor.posY - cameraActor.posY);
            }
            else {
                copyVectorInto(randomTable, (int[])slot[2]);
            }
        }
        else {
            copyVectorInto(randomTable, (int[])slot[2]);
        }
        final int n2 = activeSet[activePlayer];
        final int n3 = MainCanvas.levelData[n2 * 14 + 11];
        if (n3 != 0) {
            // Masking with 0xFFFFFF keeps the random value non-negative, so the remainder is never
            // negative. A column 11 value of 0 leaves the aim unrotated.
            final int n4 = n3 - (random.nextInt() & 0xFFFFFF) % ((n3 << 1) - 1);
            rotateVector(randomTable, n4);
        }
        pointerX = clampRate(vec[2]);
        setVector(aimVector, 0, 0);
        dirty = false;
    }

    public static final boolean canReach(final Actor actor) {
        actor.probe.probing = 1;
        int n;
        // Only the vertical component decides the split. Above 108.0 (1769472) the move is swept
        // in two halves, the second from the midpoint and only if the first passes. The probe then
        // returns to the actor's position and the velocity is doubled again.
        if (Math.abs(actor.probe.velocity[1]) > 1769472) {
            // long moves are checked in two halves
            setVector(actor.probe.velocity, actor.probe.velocity[0] >> 1, actor.probe.velocity[1] >> 1);
            if ((n = Actor.sweep(Actor.collisionSet, 1024, false, true, false)) >= 1016) {
                actor.probe.setPosition(actor.probe.posX + actor.probe.velocity[0], actor.probe.posY + actor.probe.velocity[1]);
                n = Actor.sweep(Actor.collisionSet, 1024, false, true, false);
                actor.probe.setPosition(actor.posX, actor.posY);
            }
            setVector(actor.probe.velocity, actor.probe.velocity[0] << 1, actor.probe.velocity[1] << 1);
        }
        else {
            n = Actor.sweep(Actor.collisionSet, 1024, false, true, false);
        }
        actor.probe.probing = 0;
        // A sweep result of 1016 or more counts as reachable.
        if (n >= 1016) {
            return true;
        }
        return false;
    }

    // Tries a path to the slot's point via each of the four edges of the play area.
    public final void planPath(final Actor actor, final Object[] array) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        final int[] probeVelocity = actor.probe.velocity;
        actor.probe.velocity[1] = 0;
        probeVelocity[0] = 0;
        final int[] vec;
        if ((vec = (int[])array[1])[0] >= 364544 && vec[0] <= 2043904 && vec[1] >= -3895296 && vec[1] <= -331776) {
            final int[] edgePoint = new int[2];
            for (int i = 0; i < 4; ++i) {
                // Each accepted bank adds two slots to a 60-slot table, so work stops at 58.
                if (MainCanvas.messageCount >= 58) {
                    actor.probe.velocity[0] = 0;
                    actor.probe.velocity[1] = 0;
                    return;
                }
                actor.probe.setPosition(actor.posX, actor.posY);
                switch (i) {
                    case 0: {
                        final int n = vec[1] - actor.probe.posY;
                        final int n2 = 364544 - actor.probe.posX;
                        final int n3 = n2 + 364544 - vec[0];
                        edgePoint[0] = 364544;
                        // Each case aims at the target mirrored across one edge. n2/n3 is the
                        // fraction of the way to the mirrored point at which the line crosses the
                        // edge, and that crossing is the bank point. For example, on edge 0 with
                        // probe x and target x both 100000 inside the edge, n2 = -100000 and n3 =
                        // -200000, so the bank point lies halfway between them in y.
                        edgePoint[1] = actor.probe.posY + (int)((long)n * (int)(((long)n2 << 28) / n3 >> 14) >> 14);
                        break;
                    }
                    case 1: {
                        final int n5 = vec[0] - actor.probe.posX;
                        final int n6 = -331776 - actor.probe.posY;
                        final int n7 = n6 - 331776 - vec[1];
                        edgePoint[0] = actor.probe.posX + (int)((long)n5 * (int)(((long)n6 << 28) / n7 >> 14) >> 14);
                        edgePoint[1] = -331776;
                        break;
                    }
                    case 2: {
                        final int n8 = vec[1] - actor.probe.posY;
                        final int n9 = 2043904 - actor.probe.posX;
                        final int n10 = n9 + 2043904 - vec[0];
                        edgePoint[0] = 2043904;
                        edgePoint[1] = actor.probe.posY + (int)((long)n8 * (int)(((long)n9 << 28) / n10 >> 14) >> 14);
                        break;
                    }
                    case 3: {
                        final int n12 = vec[0] - actor.probe.posX;
                        final int n13 = -3895296 - actor.probe.posY;
                        final int n14 = n13 + (-3895296 - vec[1]);
                        edgePoint[0] = actor.probe.posX + (int)((long)n12 * (int)(((long)n13 << 28) / n14 >> 14) >> 14);
                        edgePoint[1] = -3895296;
                        break;
                    }
                }
                // Bank points in these bands of the side edges, or near the ends of the top and
                // bottom edges, are skipped.
                if ((i == 0 || i == 2) && (edgePoint[1] > -475136 || (edgePoint[1] < -1949696 && edgePoint[1] > -2293760) || edgePoint[1] < -3751936)) {
                    setVector(actor.probe.velocity, 0, 0);
                }
                else if ((i == 1 || i == 3) && (edgePoint[0] < 458752 || edgePoint[0] > 1933312)) {
                    setVector(actor.probe.velocity, 0, 0);
                }
                else {
                    if (edgePoint[0] < 364544 || edgePoint[0] > 2043904 || edgePoint[1] < -3895296 || edgePoint[1] > -331776) {
                        setVector(actor.probe.velocity, 0, 0);
                        continue;
                    }
                    setVector(actor.probe.velocity, edgePoint[0] - actor.probe.posX, edgePoint[1] - actor.probe.posY);
                    if (edgePoint[0] <= 294912 || edgePoint[0] >= 2113536 || edgePoint[1] <= -3964928 || edgePoint[1] >= -262144 || !canReach(actor)) {
                        continue;
                    }
                    actor.probe.setPosition(edgePoint[0], edgePoint[1]);
                    setVector(actor.probe.velocity, vec[0] - edgePoint[0], vec[1] - edgePoint[1]);
                    if (!canReach(actor)) {
                        continue;
                    }
                    // canReach may leave the probe at the actor's own position after a split
                    // check, so the bank point and second leg are set again before they are
                    // recorded.
                    actor.probe.setPosition(edgePoint[0], edgePoint[1]);
                    setVector(actor.probe.velocity, vec[0] - edgePoint[0], vec[1] - edgePoint[1]);
                    // The bank slot hangs off the target slot and the actor's slot hangs off the
                    // bank slot, giving a chain that computeGain walks back to the target.
                    final int addSlot = addSlot(Actor.bouncePoint, edgePoint, actor.probe.velocity, null, array);
                    actor.probe.setPosition(actor.posX, actor.posY);
                    setVector(actor.probe.velocity, edgePoint[0] - actor.probe.posX, edgePoint[1] - actor.probe.posY);
                    final int addSlot2 = addSlot(actor, null, actor.probe.velocity, null, (Object[])MainCanvas.adUrlFlags[addSlot]);
                    if (actor != cameraActor || MainCanvas.goldAmount >= 8) {
                        final int[] vec2 = (int[])MainCanvas.adUrlFlags[addSlot2][1];
                        setVector(actor.probe.velocity, edgePoint[0] - actor.probe.posX, edgePoint[1] - actor.probe.posY);
                        actor.probe.posX = actor.posX;
                        actor.probe.posY = actor.posY;
                        copyVectorInto(vec2, actor.probe.velocity);
                        normalize(vec2);
                        // The check point lies 8.5 units (139264) behind the actor, against its
                        // direction of travel. If it falls outside the play area, the slots are
                        // dropped.
                        scaleVector(vec2, -139264);
                        setVector(vec2, actor.probe.posX + vec2[0], actor.probe.posY + vec2[1]);
                        if (vec2[0] < 364544 || vec2[0] > 2043904 || vec2[1] < -3895296 || vec2[1] > -331776) {
                            // These are the last two slots added, so lowering the count removes
                            // them. Nothing may be added between the addSlot calls and this undo.
                            MainCanvas.messageCount -= 2;
                        }
                    }
                    else {
                        final int addPiece = addPiece(addSlot2);
                        final int calculateWeight;
                        // A zero weight drops the piece and its slots. Otherwise the best weight
                        // and its piece index are kept in frameCounter and pauseTicks.
                        if ((calculateWeight = this.calculateWeight(addPiece)) == 0) {
                            --MainCanvas.goldAmount;
                            MainCanvas.messageCount -= 2;
                        }
                        else if (MainCanvas.frameCounter < calculateWeight) {
                            MainCanvas.frameCounter = calculateWeight;
                            MainCanvas.pauseTicks = addPiece;
                        }
                    }
                }
            }
            actor.probe.posX = actor.posX;
            actor.probe.posY = actor.posY;
            setVector(actor.probe.velocity, 0, 0);
        }
    }

    /**
     * Tries a direct shot from the actor to the slot's point and adds one slot on success, under
     * the same drop rules as planPath.
     */
    public final void tryPlace(final Actor actor, final Object[] array) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        final int[] probeVelocity = actor.probe.velocity;
        actor.probe.velocity[1] = 0;
        probeVelocity[0] = 0;
        final int[] vec = (int[])array[1];
        setVector(actor.probe.velocity, vec[0] - actor.probe.posX, vec[1] - actor.probe.posY);
        if (canReach(actor)) {
            final int addSlot = addSlot(actor, null, actor.probe.velocity, null, array);
            if (actor != cameraActor) {
                final int[] vec2;
                (vec2 = (int[])MainCanvas.adUrlFlags[addSlot][1])[0] = actor.probe.velocity[0];
                vec2[1] = actor.probe.velocity[1];
                normalize(vec2);
                scaleVector(vec2, -139264);
                vec2[0] = actor.probe.posX + vec2[0];
                vec2[1] = actor.probe.posY + vec2[1];
                if (vec2[0] < 364544 || vec2[0] > 2043904 || vec2[1] < -3895296 || vec2[1] > -331776) {
                    --MainCanvas.messageCount;
                }
            }
            else {
                final int addPiece = addPiece(addSlot);
                final int calculateWeight;
                if ((calculateWeight = this.calculateWeight(addPiece)) == 0) {
                    --MainCanvas.goldAmount;
                    --MainCanvas.messageCount;
                }
                else if (MainCanvas.frameCounter < calculateWeight) {
                    MainCanvas.frameCounter = calculateWeight;
                    MainCanvas.pauseTicks = addPiece;
                }
            }
        }
        actor.probe.velocity[1] = (actor.probe.velocity[0] = 0);
    }

    public static final int clampRate(final int n) {
        int n2;
        // The rate is n times column 2 plus column 5 times a random fraction from 0 to
        // 16368/16384. Below zero it becomes 819 (0.05), and above 16384 it is capped at 1.0.
        if ((n2 = (int)((long)n * levelData[activeSet[activePlayer] * 14 + 2] >> 14) + (int)((long)levelData[activeSet[activePlayer] * 14 + 5] * ((random.nextInt() & 0x3FF) << 14 >> 10) >> 14)) < 0) {
            n2 = 819;
        }
        else if (n2 > 16384) {
            n2 = 16384;
        }
        return n2;
    }

    public static final void buildLookup() {
        int addSlot = 0;
        final int[] vec = { 16384, 0, 1638, 16384 };
        MainCanvas.messageCount = 0;
        for (Actor target = Actor.firstTarget; target != null; target = target.next) {
            // All root slots share one result array (gain 1.0, length 0, spread 1638), so
            // computeGain stops at them.
            addSlot = addSlot(target, target.anchor, null, vec, null);
        }
        cursorPath[0][0] = 0;
        // If there are no targets, the end of range 0 stays 0.
        cursorPath[0][1] = addSlot;
    }

    // Adds the actor of the given group and four points around it.
    public static final void buildNeighbors(final int n) {
        int addSlot = 0;
        final int[] vec = { 16384, 0, 1638, 16384 };
        MainCanvas.messageCount = 0;
        for (MainCanvas.activeMenu = Actor.firstActor; MainCanvas.activeMenu != null; MainCanvas.activeMenu = MainCanvas.activeMenu.next) {
            if (MainCanvas.activeMenu.group == n) {
                final int[] vec2 = makeVector(MainCanvas.activeMenu.posX, MainCanvas.activeMenu.posY);
                // Only the first actor found in group n is used: its position plus points 4.25
                // units (69632) to each side.
                addSlot(MainCanvas.activeMenu, vec2, null, vec, null);
                vec2[0] = MainCanvas.activeMenu.posX + 69632;
                vec2[1] = MainCanvas.activeMenu.posY;
                addSlot(MainCanvas.activeMenu, vec2, null, vec, null);
                vec2[0] = MainCanvas.activeMenu.posX - 69632;
                vec2[1] = MainCanvas.activeMenu.posY;
                addSlot(MainCanvas.activeMenu, vec2, null, vec, null);
                vec2[0] = MainCanvas.activeMenu.posX;
                vec2[1] = MainCanvas.activeMenu.posY + 69632;
                addSlot(MainCanvas.activeMenu, vec2, null, vec, null);
                vec2[0] = MainCanvas.activeMenu.posX;
                vec2[1] = MainCanvas.activeMenu.posY - 69632;
                addSlot = addSlot(MainCanvas.activeMenu, vec2, null, vec, null);
                break;
            }
        }
        MainCanvas.cursorPath[0][0] = 0;
        MainCanvas.cursorPath[0][1] = addSlot;
    }

    public final void processRange(final int n, final boolean b) {
        // Ranges other than 0 never start at index 0, so a start of 0 means empty.
        if (MainCanvas.cursorPath[n][0] != 0) {
            for (int i = MainCanvas.cursorPath[n][0]; i <= MainCanvas.cursorPath[n][1]; ++i) {
                if (MainCanvas.messageCount >= 60) {
                    break;
                }
                if (MainCanvas.goldAmount >= 8) {
                    break;
                }
                final Object[] array = MainCanvas.adUrlFlags[i];
                final Actor actor;
                if ((actor = (Actor)array[0]).kind == 1) {
                    final int group = actor.group;
                    // Kind 1 actors count only when their group bit is set in the player's second
                    // flag word. Bounce points are only intermediate links and are never aimed at
                    // directly.
                    if ((MainCanvas.slotFlags[(MainCanvas.activePlayer << 2) + 1] & 1 << group) == 0x0) {
                        continue;
                    }
                }
                if ((Actor)array[0] == Actor.bouncePoint) {
                    continue;
                }
                if (b) {
                    this.planPath(MainCanvas.cameraActor, array);
                }
                else {
                    this.tryPlace(MainCanvas.cameraActor, array);
                }
            }
        }
        ++MainCanvas.cursorY2;
        MainCanvas.bonusCount2 = 0;
    }

    public final void advanceRange(final int n, final int n2, final boolean b) {
        if (MainCanvas.bonusCount2 == 0) {
            // On the first call the new range starts at the current end of the table. Each call
            // then handles one source slot, and bonusCount2 is its offset within range n2.
            MainCanvas.cursorPath[n][0] = MainCanvas.messageCount;
        }
        final int n3 = MainCanvas.bonusCount2 + MainCanvas.cursorPath[n2][0];
        // Range 0 starts at index 0, so only other ranges use a start of 0 to mean empty.
        if (MainCanvas.cursorPath[n2][0] != 0 || n2 == 0) {
            final Object[] array = MainCanvas.adUrlFlags[n3];
            int i = 1;
            MainCanvas.activeMenu = Actor.firstActor;
            // Each actor gets its own bit in bossPhase, starting at 2, and a set bit excludes that
            // actor for the rest of this range. forceAll bypasses the checks in this condition but
            // not those in the level switch.
            while (MainCanvas.activeMenu != null) {
                i <<= 1;
                final int group = MainCanvas.activeMenu.group;
                checkActor: {
                    if (!MainCanvas.activeMenu.disabled && (i & MainCanvas.bossPhase) == 0x0 && MainCanvas.activeMenu != (Actor)array[0] && (n2 != 0 || group != 0) || MainCanvas.forceAll) {
                        switch (MainCanvas.selectedLevel) {
                            case 0:
                            case 1: {
                                final Actor actor;
                                boolean neutral;
                                if ((actor = (Actor)array[0]).kind == 1) {
                                    final int slotGroup = actor.group;
                                    if (group == 0) {
                                        neutral = true;
                                    }
                                    else {
                                        neutral = false;
                                    }
                                    if (neutral && (MainCanvas.slotFlags[(MainCanvas.activePlayer << 2) + 1] & 1 << slotGroup) != 0x0) {
                                        // With a kind 1 source, a group 0 candidate is excluded
                                        // for the whole range once the source's group bit is set
                                        // in the player's second flag word.
                                        MainCanvas.bossPhase |= i;
                                        break checkActor;
                                    }
                                }
                                // For sources from range 0, an actor whose group bit is clear in
                                // the player's first flag word is excluded for the whole range.
                                if (n2 == 0 && (MainCanvas.slotFlags[(MainCanvas.activePlayer << 2) + 0] & 1 << group) == 0x0) {
                                    MainCanvas.bossPhase |= i;
                                    break checkActor;
                                }
                                break;
                            }
                            case 2: {
                                final Actor actor2;
                                boolean neutral;
                                if ((actor2 = (Actor)array[0]).kind == 1) {
                                    final int slotGroup = actor2.group;
                                    if (group == 0) {
                                        neutral = true;
                                    }
                                    else {
                                        neutral = false;
                                    }
                                    // On level 2 a group 0 candidate is skipped for this source
                                    // only, unless the source's group equals hudMode.
                                    if (neutral && slotGroup != MainCanvas.hudMode) {
                                        break checkActor;
                                    }
                                }
                                break;
                            }
                        }
                        // These breaks leave the actor loop, not just the switch.
                        if (MainCanvas.messageCount >= 60) {
                            break;
                        }
                        if (MainCanvas.goldAmount >= 8) {
                            break;
                        }
                        if (b) {
                            this.planPath(MainCanvas.activeMenu, array);
                        }
                        else {
                            this.tryPlace(MainCanvas.activeMenu, array);
                        }
                    }
                }
                MainCanvas.activeMenu = MainCanvas.activeMenu.next;
            }
        }
        if (n3 >= MainCanvas.cursorPath[n2][1]) {
            // If this pass added no slots, the range is marked empty with {0, 0}.
            if (MainCanvas.cursorPath[n][0] == MainCanvas.messageCount) {
                MainCanvas.cursorPath[n][1] = (MainCanvas.cursorPath[n][0] = 0);
            }
            else {
                MainCanvas.cursorPath[n][1] = MainCanvas.messageCount - 1;
            }
            ++MainCanvas.cursorY2;
            MainCanvas.bonusCount2 = 0;
            MainCanvas.bossPhase = 0;
        }
        else {
            ++MainCanvas.bonusCount2;
        }
    }

    /**
     * Runs up to n steps of a ten-stage pipeline held in cursorY2. Range 1 is built from range 0
     * by direct shots, then processed directly and with banks. Range 2 is built from range 0 with
     * banks, and ranges 3 and 4 from range 1. Stages that canFire or canRun disallow are skipped
     * without using a step.
     */
    public final void runSteps(final int n) {
        int n2 = 0;
        while (n2 < n) {
            int n3 = 0;
            switch (MainCanvas.cursorY2) {
                case 0: {
                    this.advanceRange(1, 0, false);
                    ++n3;
                    break;
                }
                case 1: {
                    this.processRange(1, false);
                    ++n3;
                    break;
                }
                case 2: {
                    if (MainCanvas.canFire) {
                        this.processRange(1, true);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (MainCanvas.canFire) {
                        this.advanceRange(2, 0, true);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (MainCanvas.canFire) {
                        this.processRange(2, false);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (MainCanvas.canRun) {
                        this.advanceRange(3, 1, false);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (MainCanvas.canRun) {
                        this.processRange(3, false);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (MainCanvas.canRun && MainCanvas.canFire) {
                        this.processRange(3, true);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (MainCanvas.canRun && MainCanvas.canFire) {
                        this.advanceRange(4, 1, true);
                        ++n3;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (MainCanvas.canRun && MainCanvas.canFire) {
                        this.processRange(4, false);
                        ++n3;
                        break;
                    }
                    break;
                }
            }
            n2 += n3;
            // After stage 9 the loop ends at once, and later calls only move cursorY2 further.
            if (MainCanvas.cursorY2 >= 9) {
                n2 = n;
                ++MainCanvas.cursorY2;
            }
            if (n3 == 0) {
                ++MainCanvas.cursorY2;
            }
        }
    }

    public static final void moveStep() {
        int n;
        // bossHealth is the offset into range 1, and -1 means no slot is left.
        if ((n = cursorPath[1][0]) != 0) {
            Object[] array;
            Actor actor;
            int[] vec;
            if (selectedLevel == 2) {
                n += bossHealth;
                actor = (Actor)(array = adUrlFlags[n])[0];
                if (n > cursorPath[1][1]) {
                    bossHealth = -1;
                }
                // On level 2 only slots whose actor is in group hudMode are used.
                if (actor == null || actor.group != hudMode || bossHealth == -1) {
                    return;
                }
            }
            else {
                if ((n += bossHealth) > cursorPath[1][1]) {
                    bossHealth = -1;
                    return;
                }
                actor = (Actor)(array = adUrlFlags[n])[0];
            }
            normalize(vec = copyVector((int[])array[2]));
            // The camera starts on the slot's actor and steps 17 units (278528) at a time against
            // the slot's direction.
            scaleVector(vec, -278528);
            cameraActor.setPosition(actor.posX, actor.posY);
            // step backwards along the direction until the actor no longer overlaps
            while (vec != null && bossHealth != -1) {
                cameraActor.posX += vec[0];
                cameraActor.posY += vec[1];
                if (-cameraActor.posY <= 331776 || -cameraActor.posY >= 3895296 || cameraActor.posX <= 364544 || cameraActor.posX >= 2043904) {
                    ++bossHealth;
                    vec = null;
                    // Leaving the play area moves on to the next slot in range 1.
                    moveStep();
                }
                if (!Actor.isOverlapping(cameraActor)) {
                    break;
                }
            }
        }
        else {
            bossHealth = -1;
        }
    }

    static {
        lastRealtime = -1L;
        slotFlags = new int[8];
        cursorPath = new int[5][2];
        // 60 slots of five entries, 8 pieces of three ints, five ranges of {start, end}, and four
        // flag words for each of two players.
        adUrlFlags = new Object[60][5];
        itemSlots = new int[24];
        bossPhase = 0;
        aimVector = makeVector(0, 0);
        randomTable = makeVector(0, 0);
        activeSet = new int[2];
    }
}
