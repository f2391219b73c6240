import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. Nearly all of its state is static, so every instance and
 * every case of handleEvent read and write one shared copy.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter2;
    /**
     * Head of the actor list that state 13 walks through next.
     */
    public static Actor currentScreen = null;
    public static int hits;
    /**
     * Bit set built up across the handleEvent cases. Most cases only OR bits in; a few action 0
     * paths (states 0, 13, 19 and 21) overwrite the whole value.
     */
    public static int flags;
    public static int coinCount;
    /**
     * Bit mask of activeFrom values recorded in states 23 to 25. Bit 9 is tested apart from the
     * rest.
     */
    public static int bonusPoints2;
    public static boolean dirty3;
    /**
     * Read per player at index activePlayer << 2 and the word after it. With eight entries, only
     * activePlayer 0 or 1 stays in range.
     */
    public static int[] slotFlags = new int[8];
    /**
     * Bit mask of activeFrom values seen. When animSpeed is 1, each hit instead shifts in another
     * 1, so the value becomes a run of ones; three hits give 0b111.
     */
    public static int cursorX;
    public static int cursorY;
    public static boolean hasDeviation;
    public static boolean alternate;
    public static Actor[] activeSlots;
    public static int activeStart;
    public static int activeFrom;
    public static int activeTo;
    public int[] scratchVector = new int[8];
    public static int slot = 1;
    public static boolean[] doneFlags;
    public static byte menuState;
    public static int animSpeed;
    public static byte actionTimer;
    public static boolean hasBonus;
    public static byte hudMode;
    public static boolean bonusReady;
    public static Actor cameraActor;
    public static Actor enemyObject;
    public static int bankCount;
    public static int aimLength;
    public static int optionSelected;
    public static int levelSlot;
    public static int countRule;
    public static int collisionMask;
    public static int collisionMask2;
    public static int cursorRow;
    public static int bonusScore;
    public static boolean isFrameReady;
    public static int activePlayer;
    public static boolean cameraLocked;
    public static boolean doubleFlag;
    public static boolean isBacklight;
    public static boolean isChatOpen;
    public static boolean autoPlay;
    public static int chosenSuit;
    /**
     * Entries 0 to 2 are compared against activeSlots[0].bodyKind in state 18.
     */
    public static Actor[] bonusObjects = new Actor[6];
    /**
     * Scanned from index 1 to 15 in state 18. Any index whose collisionMask bit is set must hold
     * an actor.
     */
    public static Actor[] allLayers = new Actor[16];

    /**
     * Per-state handler. state selects the case. action 1 advances with nextSlot and then reacts
     * to activeSlots, activeStart, activeFrom and activeTo; action 0 sets up fields for that
     * state. States without a case, and other action values, change nothing.
     */
    public final void handleEvent(int state, int action, boolean repeat) {
        switch(state) {
            case 0: {
                if(action == 1) {
                    // Only menuState 5, or menuState 4 with animSpeed outside 0 to 2, leaves this
                    // switch by break and reaches the cursorRow test. Every other value returns
                    // inside it.
                    switch(GameCanvas.menuState) {
                        case 3: {
                            this.setSlot(22);
                            return;
                        }
                        case 4: {
                            // animSpeed 0 and 1 take identical paths.
                            switch(GameCanvas.animSpeed) {
                                case 0: {
                                    if(!GameCanvas.cameraLocked) {
                                        this.setSlot(1);
                                        return;
                                    }
                                    if(GameCanvas.dirty3) {
                                        this.setSlot(6);
                                        return;
                                    }
                                    this.setSlot(11);
                                    return;
                                }
                                case 1: {
                                    if(!GameCanvas.cameraLocked) {
                                        this.setSlot(1);
                                        return;
                                    }
                                    if(GameCanvas.dirty3) {
                                        this.setSlot(6);
                                        return;
                                    }
                                    this.setSlot(11);
                                    return;
                                }
                                case 2: {
                                    this.setSlot(23);
                                    return;
                                }
                            }
                            break;
                        }
                        case 5: {
                            break;
                        }
                        // No break: after setSlot(21) control falls into default and returns, so
                        // menuState 56 never reaches the cursorRow test.
                        case 56: {
                            this.setSlot(21);
                        }
                        default: {
                            return;
                        }
                    }
                    // cursorRow 12 picks slot 19; any other row picks slot 18.
                    if(GameCanvas.cursorRow == 12) {
                        this.setSlot(19);
                        return;
                    }
                    this.setSlot(18);
                    return;
                }
                // Assigns flags outright, dropping every bit set so far.
                if(action == 0) {
                    GameCanvas.optionSelected = 0;
                    GameCanvas.flags = 0;
                }
                return;
            }
            case 1: {
                if(action == 1) {
                    this.nextSlot();
                    // This bonus path sets flags 0x50602 together with both bankCount and
                    // aimLength, whether or not activeSlots turns out null below.
                    if(GameCanvas.animSpeed == 1 && GameCanvas.hasBonus) {
                        if(GameCanvas.actionTimer == 2) {
                            // Every decrement of actionTimer in this handler is guarded by == 2,
                            // so these steps take it from 2 to 1 and never lower.
                            GameCanvas.actionTimer--;
                        }
                        GameCanvas.flags |= 0x50602;
                        GameCanvas.bankCount = 0x10030;
                        GameCanvas.aimLength = 0x10034;
                    }
                    // A null activeSlots after nextSlot ends the state: end bits are set and
                    // setSlot(-1) is called.
                    if(GameCanvas.activeSlots == null) {
                        // Fewer than 2 cells with animSpeed 1, or fewer than 4 otherwise, adds the
                        // bankCount and aimLength bits. Bit 0x2 is set in every case.
                        int activeCells = this.countActiveCells();
                        if(GameCanvas.animSpeed == 1) {
                            if(activeCells < 2) {
                                // isBacklight picks bit 0x1; otherwise bit 0x8000 is set.
                                if(GameCanvas.isBacklight) {
                                    GameCanvas.flags |= 0x00001;
                                }
                                else {
                                    GameCanvas.flags |= 0x08000;
                                }
                                GameCanvas.flags |= 0x40600;
                                GameCanvas.bankCount = 0x1002E;
                                GameCanvas.aimLength = 0x10034;
                                if(GameCanvas.actionTimer == 2) {
                                    GameCanvas.actionTimer--;
                                }
                            }
                        }
                        else if(activeCells < 4) {
                            if(GameCanvas.isBacklight) {
                                GameCanvas.flags |= 0x00001;
                            }
                            else {
                                GameCanvas.flags |= 0x08000;
                            }
                            GameCanvas.flags |= 0x00600;
                            GameCanvas.bankCount = 0x1002E;
                            GameCanvas.aimLength = 0x10034;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.setSlot(-1);
                        return;
                    }
                    // Mask 0x78 covers bits 3 to 6, so this runs for activeStart 8, 16, 32 or 64,
                    // or a mix of them.
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        if(GameCanvas.animSpeed == 1) {
                            GameCanvas.cursorX <<= 1;
                            GameCanvas.cursorX |= 1;
                        }
                        else {
                            // Java uses only the low five bits of a shift count, so activeFrom 32
                            // would set the same bit as activeFrom 0.
                            GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                        }
                    }
                    // activeFrom 0 goes to slot 3. activeFrom 8 pauses only when animSpeed is not
                    // 2. Anything else fills cursorX and goes to slot 2.
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(3);
                            return;
                        }
                        if(GameCanvas.animSpeed == 2 || GameCanvas.activeFrom != 8) {
                            // 1048575 is 0xFFFFF, the low 20 bits. The bit count in state 24 reads
                            // bits 0 to 16, so it then sees 17.
                            GameCanvas.cursorX |= 1048575;
                            this.setSlot(2);
                            return;
                        }
                        this.pauseGame();
                        return;
                    }
                    if(GameCanvas.activeStart == 128) {
                        if(GameCanvas.actionTimer == 2) {
                            GameCanvas.actionTimer--;
                        }
                        this.setSlot(4);
                        return;
                    }
                    // While isBacklight is false, only the first activeStart 1 counts. Action 0
                    // clears isBacklight again.
                    if(GameCanvas.activeStart == 1) {
                        if(GameCanvas.animSpeed == 2) {
                            if(!GameCanvas.isBacklight) {
                                GameCanvas.isBacklight = true;
                                // chosenSuit takes activeFrom, or activeTo when activeFrom is 0.
                                GameCanvas.chosenSuit = GameCanvas.activeFrom;
                                if(GameCanvas.chosenSuit == 0) {
                                    GameCanvas.chosenSuit = GameCanvas.activeTo;
                                }
                                // hudMode is a byte and is widened to int for this compare.
                                GameCanvas.doubleFlag = (GameCanvas.chosenSuit == GameCanvas.hudMode);
                            }
                        }
                        else {
                            GameCanvas.isBacklight = true;
                        }
                    }
                    return;
                }
                if(action == 0) {
                    GameCanvas.flags |= 0x02000;
                    GameCanvas.isBacklight = false;
                    GameCanvas.cursorX = 0;
                }
                return;
            }
            case 2: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // Unlike states 1 and 3, the cell test is skipped when animSpeed is 1.
                        // animSpeed 2 with 4 or more cells sets 0x20000 instead.
                        if(this.countActiveCells() < 4 && GameCanvas.animSpeed != 1) {
                            GameCanvas.flags |= 0x00603;
                            GameCanvas.bankCount = 0x1002E;
                            GameCanvas.aimLength = 0x10034;
                        }
                        else if(GameCanvas.animSpeed == 2) {
                            GameCanvas.flags |= 0x20000;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        if(GameCanvas.animSpeed == 1) {
                            GameCanvas.cursorX <<= 1;
                            GameCanvas.cursorX |= 1;
                        }
                        else {
                            GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                        }
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(3);
                            return;
                        }
                        // Same test as state 1, but the state stays where it is instead of moving
                        // to slot 2.
                        if(GameCanvas.animSpeed == 2 || GameCanvas.activeFrom != 8) {
                            GameCanvas.cursorX |= 1048575;
                            return;
                        }
                        // Bit 0x200 goes with a bankCount value and 0x400 with an aimLength value.
                        // With animSpeed 1, only the first pair is set.
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.bankCount = 0x1002F;
                        if(GameCanvas.animSpeed != 1) {
                            GameCanvas.flags |= 0x00400;
                            GameCanvas.aimLength = 0x10036;
                        }
                        this.pauseGame();
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        int activeCells = this.countActiveCells();
                        // Every end of state 3 sets bits 0x2 and 0x40. Only the low-cell branches
                        // add 0x600 and 0x1 with bankCount and aimLength.
                        if(GameCanvas.animSpeed == 1) {
                            if(activeCells < 2) {
                                GameCanvas.flags |= 0x40643;
                                GameCanvas.bankCount = 0x1002E;
                                GameCanvas.aimLength = 0x10034;
                            }
                            else {
                                GameCanvas.flags |= 0x00042;
                            }
                        }
                        else if(activeCells < 4) {
                            GameCanvas.bankCount = 0x1002E;
                            GameCanvas.aimLength = 0x10034;
                            GameCanvas.flags |= 0x00643;
                        }
                        else {
                            GameCanvas.flags |= 0x00042;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        if(GameCanvas.animSpeed == 1) {
                            GameCanvas.cursorX <<= 1;
                            GameCanvas.cursorX |= 1;
                        }
                        else {
                            GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                        }
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 8) {
                            GameCanvas.flags |= 0x00600;
                            GameCanvas.bankCount = 0x1002F;
                            GameCanvas.aimLength = 0x10036;
                            this.pauseGame();
                            return;
                        }
                        // activeFrom 0 leaves everything unchanged here, unlike states 1 and 2.
                        if(GameCanvas.activeFrom != 0) {
                            GameCanvas.cursorX |= 1048575;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // State 4 has a single result for a null activeSlots: 0x1643 with
                        // bankCount and aimLength.
                        GameCanvas.flags |= 0x01643;
                        GameCanvas.bankCount = 0x1002D;
                        GameCanvas.aimLength = 0x10033;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 8) {
                        GameCanvas.flags |= 0x00600;
                        GameCanvas.bankCount = 0x1002F;
                        GameCanvas.aimLength = 0x10036;
                        this.pauseGame();
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                if(action == 1) {
                    this.nextSlot();
                    // In states 6, 7, 11 and 12, resetRound runs on every step before activeSlots
                    // is checked.
                    this.resetRound();
                    if(GameCanvas.activeSlots == null) {
                        // With animSpeed 1, an earlier 0x40000 also brings 0x4000.
                        if(GameCanvas.animSpeed == 1 && (GameCanvas.flags & 0x40000) != 0) {
                            GameCanvas.flags |= 0x44000;
                        }
                        // Needs no cursorX bits recorded and actionTimer already down to 1.
                        if(GameCanvas.cursorX == 0 && GameCanvas.actionTimer == 1) {
                            GameCanvas.flags |= 0x44200;
                            GameCanvas.bankCount = 0x10030;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(8);
                            return;
                        }
                        if(GameCanvas.activeFrom == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        if(GameCanvas.animSpeed == 0) {
                            // Both branches test the same mask 0xFE00 (bits 9 to 15): activeFrom
                            // 10 sets 0x100, activeFrom 3 does not. Bit 0x80 is set either way
                            // before moving to slot 7.
                            if(((1 << GameCanvas.activeFrom) & 0x0000FE00) != 0) {
                                GameCanvas.flags |= 0x00100;
                            }
                        }
                        else if(((1 << GameCanvas.activeFrom) & 0x0000FE00) != 0) {
                            GameCanvas.flags |= 0x00100;
                        }
                        GameCanvas.flags |= 0x00080;
                        this.setSlot(7);
                        return;
                    }
                    if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                        if(GameCanvas.actionTimer == 2) {
                            GameCanvas.actionTimer--;
                        }
                        this.setSlot(9);
                        return;
                    }
                    if(GameCanvas.activeStart == 1) {
                        // activeFrom and activeTo must be 0 and 8, in either order.
                        if((GameCanvas.activeFrom == 0 && GameCanvas.activeTo == 8) || (GameCanvas.activeFrom == 8 && GameCanvas.activeTo == 0)) {
                            if(!GameCanvas.isBacklight) {
                                GameCanvas.isBacklight = true;
                                // With animSpeed 2, this only sets isBacklight and stays in state
                                // 6 without choosing chosenSuit.
                                if(GameCanvas.animSpeed == 0 || GameCanvas.animSpeed == 1) {
                                    GameCanvas.doubleFlag = true;
                                    GameCanvas.flags |= 0x04000;
                                    this.setSlot(7);
                                    return;
                                }
                            }
                        }
                        else if(!GameCanvas.isBacklight) {
                            GameCanvas.cursorX = 0;
                            GameCanvas.isBacklight = true;
                            GameCanvas.chosenSuit = GameCanvas.activeFrom;
                            if(GameCanvas.chosenSuit == 0) {
                                GameCanvas.chosenSuit = GameCanvas.activeTo;
                            }
                        }
                    }
                    return;
                }
                if(action == 0) {
                    GameCanvas.cursorX = 0;
                    GameCanvas.flags |= 0x02000;
                    GameCanvas.isBacklight = false;
                    // 65278 is 0xFEFE: bits 1 to 15 except 8 are set, bits 0 and 8 are clear.
                    // While the word holds this value, tests of 1 << activeFrom against it miss
                    // activeFrom 0 and 8.
                    GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] = 65278;
                }
                return;
            }
            case 7: {
                if(action == 1) {
                    this.nextSlot();
                    this.resetRound();
                    if(GameCanvas.activeSlots == null) {
                        if(GameCanvas.doubleFlag && GameCanvas.actionTimer == 1) {
                            // Clears bit 0x80, which state 6 set when moving here.
                            GameCanvas.flags &= 0xFFFFFF7F;
                            GameCanvas.flags |= 0x44202;
                            GameCanvas.bankCount = 0x10030;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            // Bit 0x80 is dropped here too before moving on to slot 8.
                            GameCanvas.flags &= 0xFFFFFF7F;
                            GameCanvas.flags |= 0x00002;
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(8);
                            return;
                        }
                        if(GameCanvas.activeFrom == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x40042;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 9: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x41642;
                        GameCanvas.bankCount = 0x1002D;
                        GameCanvas.aimLength = 0x10033;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 11: {
                if(action == 1) {
                    this.nextSlot();
                    this.resetRound();
                    if(GameCanvas.activeSlots == null) {
                        if(GameCanvas.animSpeed == 1 && (GameCanvas.flags & 0x40000) != 0) {
                            GameCanvas.flags |= 0x44000;
                        }
                        // Adds the extra result when actionTimer is 1 and either no activeStart 1
                        // was seen or no cursorX or cursorY bits were recorded.
                        if(GameCanvas.actionTimer == 1 && (!GameCanvas.isBacklight || (GameCanvas.cursorX == 0 && GameCanvas.cursorY == 0))) {
                            GameCanvas.flags |= 0x44200;
                            GameCanvas.bankCount = 0x10030;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                    }
                    if(GameCanvas.activeStart == 2) {
                        // cursorY records only activeStart 2 values; cursorX records the 0x78
                        // ones.
                        GameCanvas.cursorY |= 1 << GameCanvas.activeFrom;
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(14);
                            return;
                        }
                        if(GameCanvas.activeFrom == 8) {
                            this.setSlot(13);
                            return;
                        }
                        // Looks up activeFrom in the player's first slotFlags word. Values 0 and 8
                        // are handled above, so only other values reach this test.
                        if((GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << GameCanvas.activeFrom)) != 0) {
                            GameCanvas.flags |= 0x02000;
                            this.setSlot(12);
                            return;
                        }
                        this.setSlot(17);
                        return;
                    }
                    else if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                        if(GameCanvas.actionTimer == 2) {
                            GameCanvas.actionTimer--;
                        }
                        this.setSlot(15);
                        return;
                    }
                    else if(GameCanvas.activeStart == 1) {
                        if(!GameCanvas.isBacklight) {
                            GameCanvas.cursorX = 0;
                            GameCanvas.isBacklight = true;
                            GameCanvas.chosenSuit = GameCanvas.activeFrom;
                            if(GameCanvas.chosenSuit == 0) {
                                GameCanvas.chosenSuit = GameCanvas.activeTo;
                            }
                            // doubleFlag is true when chosenSuit's bit is clear in the player's
                            // second slotFlags word.
                            GameCanvas.doubleFlag = (GameCanvas.slotFlags[(GameCanvas.activePlayer << 2) + 1] & (1 << GameCanvas.chosenSuit)) == 0;
                            if(GameCanvas.doubleFlag) {
                                // With animSpeed 0, the result is set even before actionTimer
                                // reaches 1.
                                if(GameCanvas.actionTimer == 1 || GameCanvas.animSpeed == 0) {
                                    GameCanvas.flags |= 0x44200;
                                    GameCanvas.bankCount = 0x10030;
                                    GameCanvas.flags |= 0x00002;
                                }
                            }
                        }
                        return;
                    }
                    else {
                        return;
                    }
                }
                else if(action == 0) {
                    GameCanvas.cursorX = 0;
                    GameCanvas.cursorY = 0;
                    GameCanvas.isBacklight = false;
                }
                return;
            }
            case 12: {
                if(action == 1) {
                    this.nextSlot();
                    this.resetRound();
                    if(GameCanvas.activeSlots == null) {
                        if(GameCanvas.doubleFlag) {
                            if(GameCanvas.actionTimer == 1) {
                                GameCanvas.flags |= 0x44200;
                                GameCanvas.bankCount = 0x10030;
                            }
                            GameCanvas.flags |= 0x00002;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                    }
                    if(GameCanvas.activeStart == 2) {
                        GameCanvas.cursorY |= 1 << GameCanvas.activeFrom;
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(14);
                            return;
                        }
                        if(GameCanvas.activeFrom == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 13: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // Walks the actor list from currentScreen. The first hostile actor other
                        // than enemyObject that is flagged for the player, or any such actor when
                        // doubleFlag is set, ends with 0x10. If none is found, the state ends with
                        // 0x8. 0x8 and 0x10 are the two alternative end bits used across this
                        // handler.
                        for(Actor actor = GameCanvas.currentScreen; actor != null; actor = actor.next) {
                            if(this.isHostile(actor) && actor != GameCanvas.enemyObject && ((GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << actor.index)) != 0 || GameCanvas.doubleFlag)) {
                                GameCanvas.flags |= 0x00010;
                                this.setSlot(-1);
                                return;
                            }
                        }
                        GameCanvas.flags |= 0x00008;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    return;
                }
                else if(action == 0) {
                    // Assignment, not OR: every other bit is dropped.
                    GameCanvas.flags = 0x02000;
                }
                return;
            }
            case 14: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x40042;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        // Only sets 0x2000; the state does not change.
                        if((GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << GameCanvas.activeFrom)) != 0) {
                            GameCanvas.flags |= 0x02000;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 15: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x41642;
                        GameCanvas.bankCount = 0x1002D;
                        GameCanvas.aimLength = 0x10033;
                        this.setSlot(-1);
                        return;
                    }
                    // This test runs before the activeFrom 8 test, so a flagged activeFrom 8 would
                    // only set 0x2000.
                    if(GameCanvas.activeStart == 2 && (GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << GameCanvas.activeFrom)) != 0) {
                        GameCanvas.flags |= 0x02000;
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 17: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x00002;
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            if(GameCanvas.actionTimer == 2) {
                                GameCanvas.actionTimer--;
                            }
                            this.setSlot(14);
                            return;
                        }
                        if(GameCanvas.activeFrom == 8) {
                            // Result 0x8 needs bit 8 in the player's first slotFlags word. The
                            // 0xFEFE value stored in state 6 has that bit clear.
                            if((GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << GameCanvas.activeFrom)) != 0) {
                                GameCanvas.flags |= 0x00008;
                            }
                            else {
                                GameCanvas.flags |= 0x00010;
                            }
                            this.setSlot(-1);
                            return;
                        }
                        GameCanvas.flags |= 0x02000;
                        // Only animSpeed 1 moves to slot 12 on a flagged activeFrom. 0x2000 is set
                        // either way.
                        if((GameCanvas.slotFlags[(GameCanvas.activePlayer << 2)] & (1 << GameCanvas.activeFrom)) != 0 && GameCanvas.animSpeed == 1) {
                            this.setSlot(12);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 18: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // bonusScore drops once per end of state 18, before the test for 0 below.
                        --GameCanvas.bonusScore;
                        int layer = 1;
                        // Finds the first layer from 1 to 15 whose collisionMask bit is set and
                        // which is not done. The || skips reading done for layers outside the
                        // mask. Bit 0 is never checked.
                        while(layer < 16 && ((GameCanvas.collisionMask & (1 << layer)) == 0 || GameCanvas.allLayers[layer].done)) {
                            ++layer;
                        }
                        // 16 means no masked layer is left undone, including when the mask is
                        // empty.
                        if(layer == 16) {
                            // Rows 14 and 2 end with 0x10 unless a deviation was seen without an
                            // alternate hit. All other rows end with 0x8.
                            if((GameCanvas.cursorRow == 14 || GameCanvas.cursorRow == 2) && (!GameCanvas.hasDeviation || GameCanvas.alternate)) {
                                GameCanvas.flags |= 0x00200;
                                GameCanvas.bankCount = 0x10029;
                                GameCanvas.flags |= 0x00010;
                            }
                            else {
                                GameCanvas.flags |= 0x00008;
                            }
                        }
                        else if(GameCanvas.bonusScore == 0) {
                            GameCanvas.flags |= 0x00200;
                            switch(GameCanvas.cursorRow) {
                                case 14: {
                                    GameCanvas.bankCount = 0x10028;
                                    break;
                                }
                                case 13: {
                                    GameCanvas.bankCount = 0x10027;
                                    break;
                                }
                                case 11: {
                                    GameCanvas.bankCount = 0x10026;
                                    break;
                                }
                                case 10: {
                                    GameCanvas.bankCount = 0x10025;
                                    break;
                                }
                                case 0: {
                                    GameCanvas.bankCount = 0x10024;
                                    break;
                                }
                                default: {
                                    GameCanvas.bankCount = 0x10021;
                                    break;
                                }
                            }
                            GameCanvas.flags |= 0x00010;
                        }
                        else {
                            // Only row 2 gets a result here. isFrameReady is set whether or not it
                            // did.
                            if(GameCanvas.cursorRow == 2 && (!GameCanvas.hasDeviation || GameCanvas.alternate)) {
                                GameCanvas.flags |= 0x00200;
                                if(GameCanvas.alternate) {
                                    GameCanvas.bankCount = 0x10029;
                                }
                                else {
                                    GameCanvas.bankCount = 0x10023;
                                }
                                GameCanvas.flags |= 0x00010;
                            }
                            GameCanvas.isFrameReady = true;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && (GameCanvas.collisionMask & (1 << GameCanvas.activeFrom)) != 0) {
                        // && binds tighter than ||. Row 14 with bonusObjects[2], or row 2 with
                        // anything other than bonusObjects[0] or [1], counts as a deviation; every
                        // other masked hit counts as alternate. activeSlots[0] must be non-null
                        // here.
                        if(GameCanvas.cursorRow == 14 && GameCanvas.activeSlots[0].bodyKind == GameCanvas.bonusObjects[2] || GameCanvas.cursorRow == 2 && (GameCanvas.activeSlots[0].bodyKind != GameCanvas.bonusObjects[0] && GameCanvas.activeSlots[0].bodyKind != GameCanvas.bonusObjects[1])) {
                            GameCanvas.hasDeviation = true;
                        }
                        else {
                            GameCanvas.alternate = true;
                        }
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.bankCount = 0x1002C;
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.bankCount = 0x10020;
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 1) {
                        // collisionMask2 equal to 15 accepts any pair. Otherwise both activeFrom
                        // and activeTo must have their bits set in it.
                        if(GameCanvas.collisionMask2 != 15 && (((GameCanvas.collisionMask2 & (1 << GameCanvas.activeFrom)) == 0 || (GameCanvas.collisionMask2 & (1 << GameCanvas.activeTo)) == 0))) {
                            GameCanvas.flags |= 0x00200;
                            GameCanvas.bankCount = 0x1002B;
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        return;
                    }
                    else {
                        return;
                    }
                }
                else if(action == 0) {
                    // Within this handler, these two markers are cleared only here.
                    GameCanvas.hasDeviation = false;
                    GameCanvas.alternate = false;
                }
                return;
            }
            case 19: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.bankCount = 0x10023;
                        this.setSlot(-1);
                        return;
                    }
                    // In state 19, any 0x78 activeStart ends the state at once with bankCount and
                    // 0x10.
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.bankCount = 0x1002A;
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2) {
                        if(GameCanvas.activeFrom == 0) {
                            GameCanvas.flags |= 0x00010;
                            this.setSlot(-1);
                            return;
                        }
                        this.setSlot(20);
                        return;
                    }
                    else if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.bankCount = 0x10020;
                        this.setSlot(-1);
                        return;
                    }
                    else {
                        return;
                    }
                }
                else if(action == 0) {
                    // Net effect is flags equal to 0x2000.
                    GameCanvas.flags = 0;
                    GameCanvas.flags |= 0x02000;
                }
                return;
            }
            case 20: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // All seven listed layers must be done to add 0x8. Otherwise the state
                        // ends with no end bit.
                        if(GameCanvas.allLayers[2].done && GameCanvas.allLayers[3].done && GameCanvas.allLayers[4].done && GameCanvas.allLayers[6].done && GameCanvas.allLayers[9].done && GameCanvas.allLayers[10].done && GameCanvas.allLayers[11].done) {
                            GameCanvas.flags |= 0x00008;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if((GameCanvas.activeStart & 0x78) != 0) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.bankCount = 0x1002A;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 21: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // Layer 3 must be done. levelSlot 1 also needs layer 1, and levelSlot 4
                        // needs countRule 2.
                        if(GameCanvas.allLayers[3].done && (GameCanvas.levelSlot != 1 || GameCanvas.allLayers[1].done) && (GameCanvas.levelSlot != 4 || GameCanvas.countRule == 2)) {
                            GameCanvas.flags |= 0x00008;
                        }
                        else {
                            GameCanvas.flags |= 0x00010;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    // activeStart 256 ends the state with 0x10, except on levelSlot 2.
                    if(GameCanvas.levelSlot != 2 && GameCanvas.activeStart == 256) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    // On levelSlot 1 (with activeFrom other than 1), or on any levelSlot other
                    // than 1 and 2, an activeStart 1 before isBacklight is set ends the state,
                    // unless activeFrom is 3.
                    if(((GameCanvas.levelSlot == 1 && GameCanvas.activeFrom != 1) || (GameCanvas.levelSlot != 2 && GameCanvas.levelSlot != 1)) && GameCanvas.activeStart == 1 && GameCanvas.activeFrom != 3 && !GameCanvas.isBacklight) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    // On levelSlot 2 without hasBonus, any step with activeSlots present ends the
                    // state with 0x10.
                    if(GameCanvas.levelSlot == 2 && !GameCanvas.hasBonus) {
                        GameCanvas.hasBonus = false;
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 1) {
                        GameCanvas.isBacklight = true;
                    }
                    return;
                }
                else if(action == 0) {
                    GameCanvas.doubleFlag = false;
                    GameCanvas.isBacklight = false;
                    GameCanvas.flags = 0;
                    GameCanvas.flags |= 0x02000;
                }
                return;
            }
            case 22: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        // coinCount 1 to 3 takes this branch. 0, or 4 and more, gets the fixed
                        // result below.
                        if(GameCanvas.coinCount >= 1 && GameCanvas.coinCount < 4) {
                            if(GameCanvas.isChatOpen) {
                                // 0x800 is cleared first; the equal-x case sets it again through
                                // 0xE22.
                                GameCanvas.flags &= 0xFFFFF7FF;
                                // Compares the x of enemyObject's and cameraActor's bodies, so
                                // both must be non-null.
                                if(GameCanvas.enemyObject.body.x > GameCanvas.cameraActor.body.x) {
                                    GameCanvas.flags |= 0x0060A;
                                    GameCanvas.bankCount = 0x10039;
                                    GameCanvas.aimLength = 0x1003E;
                                }
                                else if(GameCanvas.enemyObject.body.x < GameCanvas.cameraActor.body.x) {
                                    GameCanvas.flags |= 0x00608;
                                    GameCanvas.bankCount = 0x10039;
                                    GameCanvas.aimLength = 0x1003E;
                                }
                                else {
                                    GameCanvas.flags |= 0x00E22;
                                    GameCanvas.bankCount = 0x1003B;
                                    GameCanvas.aimLength = 0x10040;
                                }
                            }
                            else {
                                GameCanvas.flags |= 0x00802;
                            }
                            this.setSlot(-1);
                            return;
                        }
                        GameCanvas.flags |= 0x0060A;
                        GameCanvas.bankCount = 0x1003C;
                        GameCanvas.aimLength = 0x10041;
                        GameCanvas.flags &= 0xFFFFF7FF;
                        this.setSlot(-1);
                        return;
                    }
                    // Counts only 0x78 steps with activeFrom 0.
                    if((GameCanvas.activeStart & 0x78) != 0 && GameCanvas.activeFrom == 0) {
                        ++GameCanvas.coinCount;
                        return;
                    }
                    return;
                }
                else if(action == 0) {
                    GameCanvas.coinCount = 0;
                    GameCanvas.flags |= 0x02000;
                }
                return;
            }
            case 23: {
                if(action == 1) {
                    this.nextSlot();
                    // cameraLocked picks which checks run. An activeStart 1 step reaches the
                    // shared chosenSuit code from either branch.
                    if(GameCanvas.cameraLocked) {
                        if(GameCanvas.activeSlots == null) {
                            if(!GameCanvas.autoPlay) {
                                GameCanvas.flags |= 0x04200;
                                GameCanvas.bankCount = 0x10030;
                            }
                            GameCanvas.flags |= 0x00002;
                            this.setSlot(-1);
                            return;
                        }
                        if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                            GameCanvas.flags |= 0x00040;
                            this.setSlot(25);
                            return;
                        }
                        if(GameCanvas.activeStart == 128 && GameCanvas.activeFrom == 0) {
                            GameCanvas.bankCount = 0x1002D;
                            GameCanvas.flags |= 0x00200;
                            this.setSlot(25);
                            return;
                        }
                    }
                    else {
                        if(GameCanvas.activeSlots == null) {
                            GameCanvas.flags |= 0x0C202;
                            GameCanvas.bankCount = 0x10030;
                            this.setSlot(-1);
                            return;
                        }
                        if(GameCanvas.activeFrom == 0 && (GameCanvas.activeStart == 2 || GameCanvas.activeStart == 128)) {
                            GameCanvas.bankCount = 0x1002E;
                            GameCanvas.flags |= 0x00442;
                            this.setSlot(-1);
                            return;
                        }
                    }
                    if(GameCanvas.activeStart == 1) {
                        // activeTo stands in for activeFrom when activeFrom is 0.
                        GameCanvas.chosenSuit = ((GameCanvas.activeFrom == 0) ? GameCanvas.activeTo : GameCanvas.activeFrom);
                        if(GameCanvas.autoPlay || GameCanvas.chosenSuit == GameCanvas.hudMode) {
                            this.setSlot(24);
                            return;
                        }
                        this.setSlot(25);
                        return;
                    }
                    else {
                        // Bit 9 is recorded only under autoPlay. States 24 and 25 test it apart
                        // from the hudMode bit.
                        if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 9 && GameCanvas.autoPlay) {
                            GameCanvas.bonusPoints2 |= 1 << GameCanvas.activeFrom;
                            GameCanvas.bonusReady = true;
                        }
                        return;
                    }
                }
                else if(action == 0) {
                    GameCanvas.bonusPoints2 = 0;
                }
                return;
            }
            case 24: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        if(GameCanvas.bonusPoints2 == 0) {
                            if(!GameCanvas.cameraLocked) {
                                int bitCount = 0;
                                // Counts bits 0 to 16 of cursorX, 17 bits in total. With animSpeed
                                // 1 this equals the number of hits: 0b111 gives 3, which is under
                                // 4.
                                for(int bit = 0; bit <= 16; ++bit) {
                                    bitCount += GameCanvas.cursorX >> bit & 0x1;
                                }
                                if(bitCount < 4) {
                                    GameCanvas.flags |= 0x04202;
                                    GameCanvas.bankCount = 0x10030;
                                    this.setSlot(-1);
                                    return;
                                }
                                // 0xFFFFB9FF clears bits 0x4000, 0x400 and 0x200, undoing what
                                // action 0 of this state preset. bankCount keeps its value.
                                GameCanvas.flags &= 0xFFFFB9FF;
                                GameCanvas.flags |= 0x00002;
                                this.setSlot(-1);
                                return;
                            }
                            else {
                                if(GameCanvas.cursorX == 0 && !GameCanvas.autoPlay) {
                                    GameCanvas.flags |= 0x04200;
                                    GameCanvas.bankCount = 0x10030;
                                }
                                else {
                                    GameCanvas.flags &= 0xFFFFB9FF;
                                }
                                GameCanvas.flags |= 0x00002;
                                this.setSlot(-1);
                                return;
                            }
                        }
                        else {
                            if((GameCanvas.bonusPoints2 >> 9 & 0x1) != 0) {
                                if(!GameCanvas.autoPlay) {
                                    GameCanvas.flags |= 0x00008;
                                    // 0xFFFFFFFD clears bit 0x2.
                                    GameCanvas.flags &= 0xFFFFFFFD;
                                }
                                else {
                                    GameCanvas.bonusReady = true;
                                }
                            }
                            else {
                                // hudMode selects the bit; a recorded match adds 0x20000.
                                if((GameCanvas.bonusPoints2 >> GameCanvas.hudMode & 0x1) != 0) {
                                    GameCanvas.flags |= 0x20000;
                                }
                                GameCanvas.bonusPoints2 = 0;
                                if(!GameCanvas.autoPlay) {
                                    GameCanvas.flags &= 0xFFFFFFFD;
                                }
                            }
                            GameCanvas.flags &= 0xFFFFB9FF;
                            this.setSlot(-1);
                            return;
                        }
                    }
                    else {
                        if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom == 0) {
                            GameCanvas.flags |= 0x00040;
                            this.setSlot(25);
                            return;
                        }
                        if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom != 0) {
                            GameCanvas.bonusPoints2 |= 1 << GameCanvas.activeFrom;
                            return;
                        }
                        if((GameCanvas.activeStart & 0x78) != 0) {
                            GameCanvas.cursorX |= 1 << GameCanvas.activeFrom;
                            GameCanvas.flags &= 0xFFFFB9FF;
                        }
                        return;
                    }
                }
                else if(action == 0) {
                    // Presets the 0x4202 result with bankCount. Ending paths that clear these bits
                    // with 0xFFFFB9FF cancel it.
                    GameCanvas.cursorX = 0;
                    GameCanvas.bankCount = 0x10030;
                    GameCanvas.flags |= 0x04202;
                }
                return;
            }
            case 25: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.activeSlots == null) {
                        if(GameCanvas.bonusPoints2 == 0) {
                            GameCanvas.flags |= 0x00002;
                        }
                        else if((GameCanvas.bonusPoints2 >> 9 & 0x1) != 0) {
                            GameCanvas.bonusReady = true;
                            GameCanvas.flags |= 0x00002;
                            // 0xFFFFFBFF clears only 0x400.
                            GameCanvas.flags &= 0xFFFFFBFF;
                        }
                        else {
                            // Without cameraLocked, 0x20000 is set whatever bits were recorded.
                            if((GameCanvas.bonusPoints2 >> GameCanvas.hudMode & 0x1) != 0 || !GameCanvas.cameraLocked) {
                                GameCanvas.flags |= 0x20000;
                            }
                            GameCanvas.bonusPoints2 = 0;
                            GameCanvas.flags |= 0x00002;
                        }
                        this.setSlot(-1);
                        return;
                    }
                    if(GameCanvas.activeStart == 2 && GameCanvas.activeFrom != 0) {
                        GameCanvas.bonusPoints2 |= 1 << GameCanvas.activeFrom;
                        return;
                    }
                    return;
                }
                else if(action == 0) {
                    GameCanvas.flags |= 0x04000;
                    return;
                }
                return;
            }
            default: {
            }
        }
    }
}
