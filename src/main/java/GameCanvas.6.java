import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static int gameMode;
  private static Object[] resourceCache;
  private static byte[] resourceData;
  private byte paintPhase;
  public static byte[] dataBuffer;
  private static Image[] images = {null, null};
  public static int loadStep;
  public static int frameDelay;
  public static int frameCount;
  public static boolean paused;
  public static long lastTick = -1L;
  public static int[] tempValues;
  public static boolean hasAdUrl;
  public static MenuItem titleItem;
  public static Actor selectedActor = null;
  public static int gameTicks = 0;
  public static int levelIndex;
  public static int roundCount;
  public static Actor[] activePair;
  public static int activeStartX;
  public static int activeStartY;
  public static int activeEndY;
  public static byte screenState;
  public static int scrollOffset = 0;
  public int repaintCount;
  private static byte[] keyStateData;
  public static int soundState = 0;
  public static int soundDefault = 1;
  public static int vibrationState = 0;
  public static int vibrationDefault = 1;
  public Image backBuffer;
  public static boolean introShown;
  public static boolean introActive;
  public static byte menuPhase;
  public static boolean exitRequested;
  public static boolean isEncounter;
  public static byte difficulty3;
  public static int difficulty2;
  public static int difficultyLevel;
  public static int activeSlot;
  public static int statsRow;
  public static boolean dirty;
  public static int[] aimVector = makeVector(0, 0);
  public static int cameraAngle;
  public static int[] backupTimers = makeVector(0, 0);
  public static Actor leftPanel;
  public static String[] labels = new String[25];
  public static MenuItem backButton;
  /**
   * A menu holds at most 12 items.
   */
  public static MenuItem[] menuItems2 = new MenuItem[12];
  public static int charCount;
  public static int menuLength;
  public static int endX;
  public static boolean isSlotUsed;
  public static int focusIndex;
  public static MenuItem cursor2;
  public static int lastScore;
  public static Actor[][] slots = new Actor[75][2];
  public static int slotCount;
  public static int optionSelected;
  public static int altIndex;
  public static int activePlayer;
  public static int currentPanelIndex;
  public static Actor[] allLayers = new Actor[16];
  public static boolean isKeyRepeat;

  // copies of the layers' state, filled by saveState and read back by restoreState
  public static boolean[] keyPressed = new boolean[16];
  public static int[] keyTimers = new int[16];
  public static int[] keyHoldTime = new int[16];
  public static Actor[] keyMenus = new Actor[16];
  public static int[] axisValues = new int[2];
  public static int[] axisDeltas = new int[2];
  public static int axisIndex;
  public static boolean isAxisInverted;

  public static boolean canRetry = true;
  public static MenuItem activeBox;
  /**
   * Entries 2 to 5 hold the navigation keys read by moveSelection.
   */
  public static int[] keyCodes = new int[32];
  public static int[][] statsTable = new int[3][7];
  public static boolean canContinue;
  public static Graphics graphics;


  /**
   * Lays out i_init rows, 14 pixels apart, from consecutive strings starting at i_start; i_init
   * must be 1 to 12 to fit menuItems2. With i_int the list drops 20 pixels and the last row
   * becomes a title. An i_newY of -1 means activeBox.y, and with i_aniCounter3 false the labels
   * are left empty. Sets isSlotUsed so moveSelection drives cursor2.
   */
  public static final void layoutMenu(int i_init, int i_start, boolean i_int, boolean i_aniCounter3, int i_newY) {
    // the widest line among the items decides the left edge of the column
    int i_max = 0;
    // The last string is never measured, whether or not it becomes the title.
    for (int i_i = 0; i_i < i_init - 1; i_i++) {
      int i_tr = maxLineWidth(loadString(i_start + i_i));
      if (i_tr > i_max) {
        i_max = i_tr;
      }
    }

    // Centres the column on x = 120, half the 240-pixel screen, relative to activeBox. A widest
    // line of 100 with activeBox.x at 10 gives 120 - 10 - 50 = 60.
    int i_x = 120 - activeBox.x - (i_max >> 1);
    int i_y;
    if (i_newY == -1) {
      if (i_int) {
        i_y = activeBox.y + 12 + 20;
      } else {
        i_y = activeBox.y + 12;
      }
    } else {
      if (i_int) {
        i_y = i_newY + 12 + 20;
      } else {
        i_y = i_newY + 12;
      }
    }

    for (int i_i = 0; i_i < i_init; i_i++) {
      if (i_aniCounter3) {
        menuItems2[i_i] = allocLabel(wrapText(loadString(i_start + i_i), 175));
      } else {
        menuItems2[i_i] = allocLabel(null);
      }
      menuItems2[i_i].setup(39, i_x, i_y + i_i * 14, -99, -99, 0, 6, 2, true);
      menuItems2[i_i].activate();
    }

    // the last item becomes a centred title above the list
    if (i_int) {
      menuItems2[i_init - 1].x = 120;
      menuItems2[i_init - 1].y = activeBox.y + 12;
      menuItems2[i_init - 1].flags |= 1;
    }

    menuLength = i_init;

    // For string 25 the cursor is neither positioned nor activated, though it is still marked
    // visible.
    if (i_start != 25) {
      cursor2.x = menuItems2[0].x - 8 - 2;
      cursor2.y = menuItems2[0].y + 1;
      cursor2.activate();
    }
    cursor2.visible = true;
    isSlotUsed = true;
  }


  /**
   * Creates i_spellings labels at (120, 240) and activates only the first. It clears isSlotUsed,
   * so moveSelection switches items on and off instead of moving cursor2.
   */
  public static final void fillMenu(int i_spellings, int i_band, boolean i_bands) {
    for (int i_i = 0; i_i < i_spellings; i_i++) {
      // without hasAdUrl the entries from the sixth on skip one string
      if (!hasAdUrl && i_i == 5) {
        // The increment persists, so with i_band at 5, entry 5 loads string 11, entry 6 loads
        // string 12 and so on.
        i_band++;
      }
      if (i_bands) {
        menuItems2[i_i] = allocLabel(loadString(i_band + i_i));
      } else {
        menuItems2[i_i] = allocLabel(null);
      }

      menuItems2[i_i].setup(39, 120, 240, -99, -99, 1, 6, 2, false);
    }

    menuItems2[0].activate();
    menuLength = i_spellings;
    System.out.println(" m_nCurrentMenuLength  : " + menuLength);
    isSlotUsed = false;
  }


  /**
   * Opens menu i_ahMenu and records it in charCount for updateMenus. endX is set to the number of
   * rows the selection cycles through.
   */
  public final void showMenu(int i_ahMenu) {
    focusIndex = 0;
    charCount = i_ahMenu;
    activeBox.visible = true;

    switch (i_ahMenu) {
      case 0: {
        int i_tr = 1;
        switch (activeSlot) {
          case 23: {
            String s_ah = formatInt(loadString(23),
                                     getUpgradeBonus(altIndex));
            layoutButton(graphics, 1, 23, true, false, true);
            layoutMenu(1, 23, false, false, -1);
            endX = 0;
            setLabel(menuItems2[0], wrapText(s_ah, 175));
            activeBox.index += 15;
            break;
          }

          case 25: {
            layoutButton(graphics, 1, 25, true, false, true);
            layoutMenu(1, 25, false, false, -1);
            endX = 0;

            if (difficultyLevel == 1 && difficulty3 != 3
                && difficulty2 != 4 && difficulty2 != 5) {
              i_tr = 3;
              layoutButton(graphics, 3, 25, false, false, true);
              layoutMenu(3, 25, false, false, -1);
              setLabel(menuItems2[0], wrapText(loadString(25), 175));
              setLabel(menuItems2[2],
                       Integer.toString(statsTable[statsRow][5]) + loadString(26));
            } else if (difficulty2 == 4 && difficultyLevel == 1) {
              String s_ah = wrapText(formatInt(loadString(24),
                                               getUpgradeBonus(altIndex - 1)),
                                     175);
              int i_level = countLines(s_ah);
              // long texts get extra rows
              if (i_level > 3) {
                // Five wrapped lines, for example, give 1 + (5 - 3) = 3 rows.
                i_tr = 1 + (i_level - 3);
                layoutButton(graphics, i_tr, 25, true, false, true);
                layoutMenu(i_tr, 25, false, false, -1);
                endX = 0;
              }
              setLabel(menuItems2[0], s_ah);
            } else {
              setLabel(menuItems2[0], wrapText(loadString(25), 175));
            }
            activeBox.index += 15;
            break;
          }

          default: {
            layoutButton(graphics, 1, activeSlot, true, false, true);
            layoutMenu(1, activeSlot, false, false, -1);
            endX = 0;
            setLabel(menuItems2[0], wrapText(loadString(activeSlot), 175));
          }
        }

        for (int i_i = 0; i_i < i_tr; i_i++) {
          menuItems2[i_i].flags = 1;
          menuItems2[i_i].x = 120;
          menuItems2[i_i].visible = true;
        }
        activeBox.enabled = true;
        break;
      }

      case 1: {
        System.out.println("Inside IGM");
        layoutButton(graphics, 7, 2, true, true, true);
        layoutMenu(7, 34, true, true, -1);
        endX = 6;
        isEncounter = false;
        for (int i_i = 0; i_i < 8; i_i++) {
          menuItems2[i_i].visible = true;
        }
        break;
      }

      case 3: {
        layoutButton(graphics, 4, 0, true, false, true);
        layoutMenu(8, 0, true, false, -1);
        endX = 3;
        for (int i_i = 0; i_i < 8; i_i++) {
          if (i_i < 3) {
            setLabel(menuItems2[i_i], loadString(0 + i_i));
          }
          menuItems2[i_i].visible = true;
        }
        if (backButton != null && !backButton.enabled) {
          canRetry = false;
        }
        setLabel(menuItems2[3], loadString(canContinue ? 131074
                                           : 131075));
        setLabel(menuItems2[4], loadString(canRetry ? 131074
                                           : 131075));
        // the two value labels sit beside the first rows
        for (int i_emID = 0; i_emID < 3; i_emID++) {
          menuItems2[3 + i_emID].x = 165;
          menuItems2[3 + i_emID].y = menuItems2[i_emID].y;
        }
        menuItems2[3].width = 90;
        menuItems2[4].width = 90;
        menuItems2[3].x = 172;
        menuItems2[4].x = 172;
        menuItems2[3].flags |= 1;
        menuItems2[4].flags |= 1;
        menuItems2[5].width = 81;
        setLabel(menuItems2[7], loadString(4));
        activeBox.x = 0;
        activeBox.needsRepaint = true;
        menuItems2[4].enabled = false;
        break;
      }

      case 4: {
        layoutButton(graphics, 4, 49, true, true, true);
        layoutMenu(4, 49, true, true, -1);
        endX = 3;
        activeBox.needsRepaint = true;
        break;
      }

      case 6: {
        if (hasAdUrl) {
          // The extra entry when hasAdUrl is set matches the string that fillMenu skips otherwise.
          fillMenu(11, 5, true);
          endX = 11;
        } else {
          fillMenu(10, 5, true);
          endX = 10;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(65), 0, 0, 20);
        exitRequested = false;
        break;
      }

      case 7: {
        layoutButton(graphics, 4, 16, true, true, true);
        layoutMenu(4, 16, true, true, -1);
        endX = 3;
        break;
      }

      case 8: {
        layoutButton(graphics, 6, 69, true, true, true);
        layoutMenu(6, 69, true, true, -1);
        for (int i_i = 0; i_i < 7; i_i++) {
          menuItems2[i_i].visible = true;
        }
        endX = 5;
        break;
      }

      case 9: {
        layoutButton(graphics, 3, 20, true, true, true);
        layoutMenu(3, 20, true, true, -1);
        endX = 2;
        break;
      }

      case 10: {
        layoutButton(graphics, 7, 75, true, true, true);
        layoutMenu(7, 75, true, false, -1);
        // The box, each row and then the cursor all move left by 6, keeping the cursor 10 pixels
        // before the first row.
        activeBox.x -= 6;
        activeBox.height += 12;
        for (int i_i = 0; i_i < 7; i_i++) {
          menuItems2[i_i].visible = true;
          if (i_i < 6) {
            setLabel(menuItems2[i_i], loadString(75 + i_i));
          }
          menuItems2[i_i].x -= 6;
        }

        cursor2.x = menuItems2[0].x - 8 - 2;
        setLabel(menuItems2[6], loadString(90));
        endX = 6;

        break;
      }

      case 11: {
        layoutButton(graphics, 3, 46, true, true, true);
        layoutMenu(3, 46, true, true, -1);
        endX = 2;
        activeBox.needsRepaint = true;
        break;
      }

      default:
        break;
    }

  }


  /**
   * Undoes showMenu. Menus 1 and 6 restore the flags that opening them cleared, and the first
   * menuLength labels are freed, so menuLength must still match the last layoutMenu or fillMenu.
   * activeBox is deactivated only for layoutMenu menus, and cursor2 stays up for menu 0.
   */
  public static final void updateMenus() {
    if (charCount == 1) {
      isEncounter = true;
    } else if (charCount == 6) {
      exitRequested = true;
    }

    for (int i_i = 0; i_i < menuLength; i_i++) {
      menuItems2[i_i].visible = false;
      freeLabel(menuItems2[i_i]);
    }

    if (isSlotUsed) {
      activeBox.deactivate();
    }

    if (charCount != 0) {
      cursor2.deactivate();
    }

  }


  /**
   * Returns -1, 0 or 1 from keyCodes[2] and [3], plus another -1 to 1 from keyCodes[4] and [5]
   * unless i_halt is set, so one call can move up to two rows. With isSlotUsed the cursor moves
   * over fixed rows. Otherwise, with i_offset the list scrolls, and without it the active item
   * changes.
   */
  public final int moveSelection(boolean i_offset, boolean i_halt) {

    int i_ch = 0;
    i_ch += compareKeyStates(keyCodes[2],
                             keyCodes[3]);
    if (!i_halt) {
      i_ch += compareKeyStates(keyCodes[4],
                               keyCodes[5]);
    }

    if (i_ch != 0) {
      if (isSlotUsed) {
        System.out.println("dddddddddddd");
        cursor2.draw(graphics, 0, 0);
        menuItems2[focusIndex].needsRepaint = true;
        // Adding endX keeps the index non-negative, because Java's % takes the sign of the
        // dividend. From row 0 with i_ch = -1 and endX = 4 this gives 3. endX must not be 0 here.
        focusIndex = (focusIndex + i_ch + endX) % endX;
        cursor2.x = menuItems2[focusIndex].x - 8 - 2;
        cursor2.y = menuItems2[focusIndex].y + 1;
        cursor2.needsRepaint = true;
        menuItems2[focusIndex].needsRepaint = true;
      } else if (!i_offset) {
        menuItems2[focusIndex].deactivate();
        focusIndex = (focusIndex + i_ch + endX) % endX;
        menuItems2[focusIndex].activate();
      } else {
        // scrolling list: bring the item two steps away into view
        System.out.println("aaaaaaaaaaaaaaaaa");
        if (i_ch < 0) {
          lastScore = -12;
          menuItems2[(focusIndex - 2 + endX) % endX]
              .activate();
          focusIndex = (focusIndex - 1 + endX) % endX;
        } else {
          lastScore = 12;
          menuItems2[(focusIndex + 2 + endX) % endX]
              .activate();
          focusIndex = (focusIndex + 1 + endX) % endX;
        }
      }
    }
    return i_ch;
  }


  /**
   * Ascending order reads the string of item i + 1 before that item is itself relabelled. The new
   * string i_lastState enters at the bottom, and only the first endX items take part.
   */
  public static final void shiftMenuUp(int i_lastState) {
    for (int i_i = 0; i_i < endX - 1; i_i++) {
      setLabel(menuItems2[i_i],
               labels[menuItems2[i_i + 1].index]);
    }
    setLabel(menuItems2[endX - 1], loadString(i_lastState));
  }


  /**
   * Mirror of shiftMenuUp: descending order, with the new string entering at the top.
   */
  public static final void shiftMenuDown(int i_lastState) {
    for (int i_i = endX - 1; i_i > 0; i_i--) {
      setLabel(menuItems2[i_i],
               labels[menuItems2[i_i - 1].index]);

    }
    setLabel(menuItems2[0], loadString(i_lastState));
  }


  /**
   * If both keys are held, the first one wins and -1 is returned.
   */
  public final int compareKeyStates(int i_i1, int i_i2) {
    if (isKeyPressed(i_i1)) {
      return -1;
    }
    if (isKeyPressed(i_i2)) {
      return 1;
    }
    return 0;
  }


  /**
   * keyMenus must already hold 16 Actor objects, since copyFrom writes into them. active, timer
   * and counter are copied by hand as well.
   */
  public final void saveState() {
    for (int i_i = 0; i_i < 16; i_i++) {
      keyMenus[i_i].copyFrom(allLayers[i_i]);

      keyPressed[i_i] = allLayers[i_i].active;
      keyTimers[i_i] = allLayers[i_i].timer;
      keyHoldTime[i_i] = allLayers[i_i].counter;
    }

    axisIndex = cameraAngle;
    copyVectorInto(axisValues, aimVector);
    isAxisInverted = dirty;
    copyVectorInto(axisDeltas, backupTimers);

    if (isKeyRepeat) {
      isKeyRepeat = false;
    }
  }


  public static final void restoreState() {
    for (int i_i = 0; i_i < 16; i_i++) {
      // This test must run before copyFrom, which would make both visibility flags equal. A layer
      // that is shown now but hidden in the snapshot gets its marker set to 2 and activated.
      if (allLayers[i_i].visible && !keyMenus[i_i].visible) {
        allLayers[i_i].marker.index = 2;
        allLayers[i_i].marker.activate();
      }
      allLayers[i_i].copyFrom(keyMenus[i_i]);

      allLayers[i_i].active = keyPressed[i_i];
      allLayers[i_i].timer = keyTimers[i_i];
      allLayers[i_i].counter = keyHoldTime[i_i];
      allLayers[i_i].update();
    }

    copyVectorInto(aimVector, axisValues);
    cameraAngle = axisIndex;
    dirty = isAxisInverted;
    copyVectorInto(backupTimers, axisDeltas);
    leftPanel.update();
  }


  /**
   * Draws a one-pixel line in coloured segments. array holds pairs of length and colour, and it
   * needs at least two entries because its first colour is read before any length check.
   */
  public static final void drawStripedLine(Graphics g, int x0, int y0, int x1,
                                           int y1, int[] array, boolean bUseMultiplier) {

    int ldx = x1 - x0;
    int ldy = y1 - y0;

    // ldx << 14 and ldy << 14 stay within int only while each difference is below 131072 in size;
    // 16384 stands for 1.0 in this vector format.
    int vec[] = makeVector(ldx << 14, ldy << 14);

    vec = copyVector(vec);
    normalize(vec);

    // step along the longer axis; the other coordinate is kept in 8.8 fixed point
    boolean swap = false;
    int i = 0, j = 0;

    i = y1 - y0;
    j = x1 - x0;
    // After the swap j is the difference along the stepping axis and i the one along the other
    // axis, so endy = y0 + j below is y1.
    if (Math.abs(i) > Math.abs(j)) {
      int nt = i;
      i = j;
      j = nt;
      swap = true;
    }

    int ld1 = 0;
    if (j != 0) {
      // ld1 is the minor-axis step per major-axis pixel in 8.8 fixed point. For dx = 10 and dy = 4
      // it is (4 << 8) / 10 = 102, about 0.4 pixel. Since j is the longer axis, |ld1| never
      // exceeds 256; when j is 0 it stays 0 and a single pixel is drawn.
      ld1 = (i << 8) / j;
    }

    int li2 = ld1 >> 8;
    // li tops up the counter when ld1 >> 8 is 0. Negative ld1 shifts to -1, so for any ld1 from
    // -256 to 256 ld grows by exactly one per drawn pixel.
    int li = 0;
    if (li2 == 0) {
      li = 1;
    }

    int ld = 0;
    int lt = 0;

    // array holds pairs of (segment length, colour); a length of 0 means the whole line
    g.setColor(array[1]);

    int vec2[] = copyVector(vec);

    if (swap) {
      if (j > 0) {
        int endy = y0 + j;
        int lenc = 0;
        if (array[lt + 0] == 0) {
          lenc = Math.abs(endy);
        } else {
          lenc = array[lt + 0];
        }

        scaleVector(vec2, lenc << 14);
        // A component that does not point along the stepping direction is forced to one unit
        // (16384), so a segment always lasts at least one step.
        if (vec2[1] >> 14 <= 0) {
          vec2[0] = 0;
          vec2[1] = 16384;
        }

        // The +128 starts the minor coordinate half a pixel in, so >> 8 rounds to the nearest
        // pixel instead of truncating.
        int locArc = (x0 << 8) + 128;
        for (; y0 <= endy; y0++) {

          if (bUseMultiplier) {
            // In multiplier mode the step count is the major-axis component of the scaled
            // direction, and drawing stops once the pattern runs out.
            if (ld >= vec2[1] >> 14) {
              ld = 0;
              lt += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (lt + 2 > array.length) {
                return;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endy);
              } else {
                lenc = array[lt + 0];
              }

              scaleVector(vec2, lenc << 14);
              if (vec2[1] >> 14 <= 0) {
                vec2[0] = 0;
                vec2[1] = 16384;
              }

              g.setColor(array[1 + lt + 0]);
            }
          } else {
            // Without the multiplier lenc counts major-axis steps directly, and the pattern wraps
            // back to its first pair.
            if (ld >= lenc) {
              ld = 0;
              lt += 2;
              if (lt + 2 > array.length) {
                lt = 0;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endy);
              } else {
                lenc = array[lt + 0];
              }

              g.setColor(array[1 + lt + 0]);
            }
          }

          g.drawLine(locArc >> 8, y0, locArc >> 8, y0);

          locArc = locArc + ld1;
          ld = ld + Math.abs(ld1 >> 8) + li;
        }
      } else {
        int locArc = (x0 << 8) + 128;
        int endy = y0 + j;

        int lenc = 0;
        if (array[lt + 0] == 0) {
          lenc = Math.abs(endy);
        } else {
          lenc = array[lt + 0];
        }

        scaleVector(vec2, lenc << 14);
        // This branch steps downward, so the expected sign is negative and the per-step offset is
        // subtracted.
        if (vec2[1] >> 14 >= 0) {
          vec2[0] = 0;
          vec2[1] = -16384;
        }

        for (; y0 >= endy; y0--) {

          if (bUseMultiplier) {
            if (ld >= Math.abs(vec2[1] >> 14)) {
              ld = 0;
              lt += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (lt + 2 > array.length) {
                return;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endy);
              } else {
                lenc = array[lt + 0];
              }

              scaleVector(vec2, lenc << 14);
              if (vec2[1] >> 14 >= 0) {
                vec2[0] = 0;
                vec2[1] = -16384;
              }

              g.setColor(array[1 + lt + 0]);
            }
          } else {
            if (ld >= lenc) {
              ld = 0;
              lt += 2;

              if (lt + 2 > array.length) {
                lt = 0;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endy);
              } else {
                lenc = array[lt + 0];
              }
              g.setColor(array[1 + lt + 0]);
            }
          }

          g.drawLine(locArc >> 8, y0, locArc >> 8, y0);

          locArc = locArc - ld1;
          ld = ld + Math.abs(ld1 >> 8) + li;
        }
      }
    } else {
      if (ldx > 0) {
        int locArc = (y0 << 8) + 128;
        int endx = x0 + ldx;

        int lenc = 0;
        if (array[lt + 0] == 0) {
          lenc = Math.abs(endx);
        } else {
          lenc = array[lt + 0];
        }

        scaleVector(vec2, lenc << 14);
        if (vec2[0] >> 14 <= 0) {
          vec2[0] = 16384;
          vec2[1] = 0;
        }

        for (; x0 <= endx; x0++) {

          if (bUseMultiplier) {
            if (ld >= vec2[0] >> 14) {
              ld = 0;
              lt += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (lt + 2 > array.length) {
                return;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endx);
              } else {
                lenc = array[lt + 0];
              }

              scaleVector(vec2, lenc << 14);
              if (vec2[0] >> 14 <= 0) {
                vec2[0] = 16384;
                vec2[1] = 0;
              }

              g.setColor(array[1 + lt + 0]);
            }
          } else {
            if (ld >= lenc) {
              ld = 0;
              lt += 2;
              if (lt + 2 > array.length) {
                lt = 0;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endx);
              } else {
                lenc = array[lt + 0];
              }

              g.setColor(array[1 + lt + 0]);
            }
          }

          g.drawLine(x0, locArc >> 8, x0, locArc >> 8);

          locArc = locArc + ld1;
          ld = ld + Math.abs(ld1 >> 8) + li;
        }
      } else {
        int locArc = (y0 << 8) + 128;
        int endx = x0 + ldx;


        int lenc = 0;
        if (array[lt + 0] == 0) {
          lenc = Math.abs(endx);
        } else {
          lenc = array[lt + 0];
        }

        scaleVector(vec2, lenc << 14);
        if (vec2[0] >> 14 >= 0) {
          vec2[0] = -16384;
          vec2[1] = 0;
        }

        for (; x0 >= endx; x0--) {

          if (bUseMultiplier) {
            if (ld >= Math.abs(vec2[0] >> 14)) {
              ld = 0;
              lt += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (lt + 2 > array.length) {
                // Leaving the loop here ends the method, the same as the return in the other
                // branches.
                break;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endx);
              } else {
                lenc = array[lt + 0];
              }

              scaleVector(vec2, lenc << 14);
              if (vec2[0] >> 14 >= 0) {
                vec2[0] = -16384;
                vec2[1] = 0;
              }

              g.setColor(array[1 + lt + 0]);
            }
          } else {
            if (ld >= lenc) {
              ld = 0;
              lt += 2;

              if (lt + 2 > array.length) {
                lt = 0;
              }

              if (array[lt + 0] == 0) {
                lenc = Math.abs(endx);
              } else {
                lenc = array[lt + 0];
              }

              g.setColor(array[1 + lt + 0]);

            }

          }

          g.drawLine(x0, locArc >> 8, x0, locArc >> 8);

          locArc = locArc - ld1;
          ld = ld + Math.abs(ld1 >> 8) + li;
        }
      }
    }
  }


  /**
   * Takes the next of slotCount pairs from slots, at most 75; optionSelected advances only on
   * success. Once the pairs are exhausted, activePair is null and the Y values are -1.
   */
  public static final void nextSlot() {
    if (optionSelected >= slotCount) {
      activeEndY = -1;
      activeStartY = activeStartX = -1;

      activeStartX = 0;
      activePair = null;
    } else {
      activeStartX = slots[optionSelected][1].x;
      activeStartY = slots[optionSelected][0].id;
      activeEndY = slots[optionSelected][1].id;
      activePair = slots[optionSelected++];
    }
  }


  // toggles between the two entries 0 and 1, remembering the previous one
  public static final void advanceBuffer() {
    currentPanelIndex = activePlayer;
    if (++activePlayer > 1) {
      activePlayer = 0;
    }
  }


  /**
   * With only two entries this gives the same result as advanceBuffer.
   */
  public static final void retreatBuffer() {
    currentPanelIndex = activePlayer;
    if (--activePlayer < 0) {
      activePlayer = 1;
    }
  }
}
