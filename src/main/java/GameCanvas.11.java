import com.samsung.util.AudioClip;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This canvas runs the whole game as a stack of numbered states driven by handleStateEvent. Almost
 * all state lives in static fields shared between states. Each state's enter and leave events must
 * set and undo the flags, sprite suspensions and soft keys they touch.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * True only between the main menu's enter and leave events.
   */
  private static boolean inMainMenu = false;
  public static int appState;
  private static Object[] resources;
  private static byte[] resourceData;
  private static int[] resourceOffsets;
  private static DataInputStream resourceStream = null;
  private AudioClip[] sounds = new AudioClip[14];
  private byte currentSound;
  public static byte[] saveData;
  private static MenuItem activeItem;
  private static Image[] bufferImages = { null, null };
  private static byte textMode;
  private static byte textAlign;
  private static byte lineOffset;
  public static int previousKeys;
  public static int keyState;
  public static int lastInputTime;
  public static int inputTime;
  public static int heldKeys;
  public static boolean redrawAll;
  public static long lastTick = -1L;
  public static int[] pathBuffer;
  public static int[] pointBuffer;
  public static boolean hasAdUrl;
  public static Actor actorList = null;
  public static Actor focusActor = null;
  public static int cursor = 0;
  public static int[] baseVector = null;
  public static int lives;
  public static int bonusCount;
  public static int ammo;
  public static int shotCount;
  public static int parkedBalls;
  /**
   * Each player has four ints here, starting at index p << 2, so player 1's first flag word is
   * index 4.
   */
  public static int[] playerFlags = new int[8];
  public static int[] repeatCounts = new int[2];
  public static int currentTime;
  public static int currentSlot;
  public static boolean hasDeviation;
  public static boolean alternate;
  public static int speedStep;
  public static int spriteOffsetValue;
  public static int scrollX;
  public static int scrollY;
  public static int scrollStepX;
  public static int scrollStepY;
  public static int[] levelData;
  public static boolean forceAll;
  public static boolean canRun;
  public static Actor activeActor;
  public static int charCount;
  public static int endX;
  public static int[] slotValuesBuffer = new int[24];
  public static byte menuDepth;
  public static boolean isFlashEnabled;
  public static int bossHealth;
  public static int bossPhase = 0;
  /**
   * Script step ids for runScript in states 43 and 44. stepIndex selects the current entry, and -1
   * there means the script has ended.
   */
  public int[] stepQueue = new int[8];
  public int stepIndex;
  private static byte[] packedData;
  private static boolean menuConfirmed = false;
  public static int shopSelection = 0;
  public static boolean canBuy;
  /**
   * True means the shop's arrow, banner and pack icon images must be loaded on the next shop
   * frame. Every path that releases them sets it back to true.
   */
  public static boolean shopImagesPending = true;
  public static int shopDirection = 1;
  /**
   * arrowOffset bounces between 0 and 3, with arrowStep flipping sign at each end, so the shop
   * arrows move 0, 1, 2, 3, 2, 1, 0 px in from the screen edges.
   */
  public static int arrowOffset = 0;
  public static int arrowStep = 1;
  /**
   * Counts down each shop frame and restarts at 10 after passing below 0, giving an 11-frame
   * cycle.
   */
  public static int blinkTimer = 3;
  public Image[] shopIcons;
  public Image shopBanner;
  public static int extraPacks = 0;
  public static int shopPages = 0;
  public static int shopOffset = 0;
  public static boolean shopOpened = false;
  public static boolean shopFirstVisit = true;
  public boolean inGame = false;
  public static boolean refreshScores = true;
  public static boolean compactLayout;
  public boolean dialogOpen;
  public byte textScreenType;
  public static byte scoreBonus;
  public static boolean[] buttonHeld = new boolean[2];
  public static boolean pendingBadge;
  public static int scorePage;
  public static int scoreHighlight = -1;
  public static int selectedTheme;
  public static boolean powerShot;
  public static boolean needsRefresh;
  public static boolean pausedInRoll;
  public static boolean pausedInCueSetup;
  public static boolean pausedInPower;
  public static boolean pausedInStrike;
  public static boolean pausedInTurnMsg;
  public static boolean pausedInPlacing;
  public static boolean pausedInBreak;
  public static boolean pausedInAim;
  public static boolean pausedInReplay;
  public static boolean hintWasVisible;
  public static boolean pauseLocked;
  public static boolean viewWasOpen;
  public static boolean aimChanged = true;
  public static int matchScore;
  public static int matchTime;
  public static int winCount;
  public static int lossCount;
  public static Actor spareActor;
  public static byte tossChoice;
  public static int hintTicks;
  /**
   * This is the cue ball position captured on entering state 43. Once the script has found a free
   * spot, the ball is put back here and the spot becomes its restPos before state 58 runs.
   */
  public static int[] savedCuePos = makePoint(0, 0);
  public static boolean ballPlaced;
  public static boolean foulShown;
  /**
   * Paging state for the text screen (69). While pages are being built, pageCount includes 15
   * spare slots; afterwards it is the number of pages actually filled.
   */
  public static int linesPerPage;
  public static int pageCount;
  public static int pageIndex;
  public static int ruleSet;
  public static int loadMode;
  public static int rowHeight;
  public static int columnWidth;
  public static int marginX;
  public static int marginY;
  public static int listTop;
  public static int listBottom;
  public static int listHeight;
  public static int listWidth;
  public static int loadProgress;
  public static boolean logoVisible;
  public static int introFrame;
  /**
   * State 0 adds 14 to introOffset on each of the first 12 frames, so it peaks at -128 + 12 * 14 =
   * 40, and then takes away 3 per frame.
   */
  public static int introGrow = 40;
  public static int introOffset = -128;
  public static boolean keepMenuText;
  public static boolean pauseRedraw;
  public static byte[] levelBytes;
  public static byte[] rackBytes;
  public static byte tableMode;
  public static int matchType;
  public static int menuChoice;
  public static int ruleLevel;
  public static int dialogId;
  public static int menuPage;
  public static boolean deleteMode;
  public static int profileSlot;
  /**
   * Added to a per-event message id to choose the line for the opponent's character, indexed by
   * character number 0 to 8 like portraits. For character 1: 851970 + (-196608) = 655362.
   */
  public static int[] characterTextOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
  public static byte menuFlag;
  public static boolean assistOn;
  public static boolean shotAssist;
  public static boolean cueBallReset;
  public static byte aimIconFrame;
  public static byte turnOutcome;
  public static boolean ballInHand;
  public static boolean respotPending;
  public static boolean shotTaken;
  public static boolean showGuide;
  public static boolean viewLocked;
  public static boolean guideLocked;
  public static int lastPower;
  public static int power;
  public static boolean aimReset = true;
  public static boolean canSkip;
  public static long skipTime;
  public static int[] scrollVector = makePoint(0, 0);
  /**
   * This is the starting cue distance. State 22's leave event and dialogs 25, 29 and 33 reset it
   * to this value, and state 19 strikes once it is 69632 or less.
   */
  public static int cueDistance = 147456;
  public static Actor cueActor;
  public static Actor cueBall;
  public static Actor ghostBall;
  public static Actor focusBall;
  public static String[] texts = new String[25];
  public static MenuItem titleLabel;
  public static MenuItem placeHint;
  public static MenuItem wagerLabel;
  public static MenuItem aimGuide;
  public static MenuItem[] powerBars;
  public static MenuItem[] playerPanels;
  /**
   * One portrait per character number. State 4 may make several slots point at the same item.
   */
  public static MenuItem[] portraits = new MenuItem[9];
  public static MenuItem versusBanner;
  public static MenuItem breakBanner;
  public static MenuItem[] nameTags;
  /**
   * Holds four arrows. Every loop that hides them runs up to optionCount, so optionCount must not
   * exceed 4 when those loops run.
   */
  public static MenuItem[] menuArrows = new MenuItem[4];
  public static MenuItem resultBanner;
  public static MenuItem textFrame;
  public static MenuItem hintSprite;
  public static MenuItem selectFrame;
  public static MenuItem aimIcon;
  public static boolean cupShown;
  public static boolean resultSkipped;
  /**
   * The credits screen disposes menuItems[0] up to creditLineCount - 1, so creditLineCount must
   * stay at 12 or below.
   */
  public static MenuItem[] menuItems = new MenuItem[12];
  public static int menuTop;
  public static int menuItemCount;
  public static int optionCount;
  public static int selection;
  public static MenuItem menuCursor;
  public static MenuItem menuLogo;

  /** Event 0 enters a state, 1 updates it, 2 leaves it. */
  public final void handleStateEvent(int state, int event, boolean acceptInput) {
      // Each case is one state of a stack-based screen machine, and stateStack[stackTop] is the
      // running state. When acceptInput is false, the caller wants only the state's per-frame
      // work. Overlay states call the state beneath them this way, so the table keeps animating
      // while only the top state reacts to keys and changes the stack. keyState & ~previousKeys
      // keeps only keys that went down since the previous frame, so a test written that way fires
      // once per press. keyState & mask on its own is true for every frame the key is held. Update
      // branches return straight after pushState, replaceState, popState or resetStack, because
      // the rest of the branch was written for the old top state. Nothing follows the switch, so
      // break and break stateSwitch end the call just as a return does.
      stateSwitch: switch (state) {
          case 0:
              if (event == 1) {
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  // The second logo appears at frame 13 and is revealed through a clip that widens
                  // 14 px per frame. At frame 13 the width is 40 + (13 - 12) * 14 + 30 = 84 px; by
                  // frame 28 it is 294 px, wider than the screen.
                  if (introFrame == 13) {
                      logoVisible = true;
                  }
                  if (logoVisible) {
                      introGrow += 15;
                      graphics.setClip(0, 160 - getImage(89).getHeight(), 40 + (introFrame - 12) * 14 + 30, 160 + getImage(89).getHeight());
                      graphics.drawImage(getImage(89), 120, 160, 3);
                  }
                  drawIntroLogo(graphics);
                  // introOffset rises 14 per frame for frames 0 to 11 and then falls 3 per frame.
                  if (introFrame < 12) {
                      introOffset += 14;
                  } else {
                      introOffset -= 3;
                  }
                  introFrame++;
                  // Input is ignored until frame 29, so the intro always plays for at least 29
                  // frames. loadMode 0 with nextState 1 sends the first load to the sound options.
                  if (acceptInput && introFrame >= 29) {
                      loadMode = 0;
                      nextState = 1;
                      replaceState(2);
                  }
                  return;
              }
              if (event == 0) {
                  // Resources 97 and 89 are released on leave; 140 is not released there.
                  loadingIcon = 9;
                  introSprite = reloadSprite(introSprite, 27);
                  loadResource(97);
                  loadResource(140);
                  introBackground = reloadSprite(introBackground, 30);
                  loadResource(89);
                  playSound(-1);
                  return;
              }
              if (event == 2) {
                  updateScreenState();
                  initKeyMasks();
                  initButtons();
                  releaseResource(97);
                  releaseResource(89);
                  loadResource(19);
                  loadResource(21);
                  loadResource(26);
                  loadResource(24);
                  loadResource(149);
                  // loadProgress -1 marks the first load, which then starts at step 0.
                  loadProgress = -1;
              }
              return;
          case 1:
              if (event == 1) {
                  // optionsRedraw marks the first frame after the options are built. It sets the
                  // choice to false and puts the cursor on menuItems[2].
                  if (optionsRedraw) {
                      soundChoice = false;
                      optionsRedraw = false;
                      menuCursor.clearBehind(graphics, 0, 0);
                      menuCursor.y = menuItems[2].y + 1;
                      menuCursor.dirty = true;
                      menuItems[1].dirty = true;
                      menuItems[2].dirty = true;
                  }
                  // Any of the four direction keys toggles between the two choices. The cursor
                  // sits 1 px below the chosen item's y.
                  if ((keyState & ~previousKeys & (keyMasks[3] | keyMasks[5] | keyMasks[2] | keyMasks[4])) != 0) {
                      soundChoice = !soundChoice;
                      menuCursor.clearBehind(graphics, 0, 0);
                      if (!soundChoice) {
                          menuCursor.y = menuItems[2].y + 1;
                      } else {
                          menuCursor.y = menuItems[1].y + 1;
                      }
                      menuCursor.dirty = true;
                      menuItems[1].dirty = true;
                      menuItems[2].dirty = true;
                  }
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      replaceState(74);
                  }
                  return;
              }
              if (event == 0) {
                  MenuItem.applyTheme(playerThemes[currentPlayer]);
                  initOptionsMenu();
                  buildOptionsItems();
                  graphics.setColor(0);
                  graphics.setClip(0, 0, 240, 320);
                  graphics.fillRect(0, 0, 240, 320);
                  setSoftKeys(-1, 131089);
                  redrawAll = true;
                  return;
              }
              if (event == 2) {
                  // The choice is copied to soundEnabled on leave and saved straight away, so
                  // replacing this state with 74 keeps it.
                  soundEnabled = soundChoice;
                  saveSettings(1);
                  menuCursor.hide();
                  disposeItem(menuItems[0]);
                  disposeItem(menuItems[1]);
                  disposeItem(menuItems[2]);
              }
              return;
          case 2:
              if (event == 1) {
                  // loadStep advances loadProgress, and the target state replaces this one once it
                  // reaches 5.
                  loadStep();
                  if (acceptInput && loadProgress >= 5) {
                      replaceState(nextState);
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, -1);
                  // loadMode 1 loads into a match, so audio stops and the game is marked as
                  // running before loading starts.
                  if (loadMode == 1) {
                      stopAudio();
                      inGame = true;
                      needsRefresh = true;
                  }
                  // When a non-zero mode is already loaded, the target state replaces this one at
                  // once. Mode 0 always loads step by step.
                  if (isLoadFinished(loadMode) && loadMode != 0) {
                      replaceState(nextState);
                      return;
                  }
                  // -1 is set only by the intro's leave event, so only that load starts at step 0;
                  // every later load starts at step 2.
                  if (loadProgress == -1) {
                      loadProgress = 0;
                  } else {
                      loadProgress = 2;
                  }
                  loadingActive = true;
                  return;
              }
              if (event == 2) {
                  loadingActive = false;
              }
              return;
          case 3:
              if (event == 1) {
                  // pausedInBreak is set before every overlay this state pushes. The first frame
                  // back clears it and restores the soft keys.
                  if (pausedInBreak) {
                      pausedInBreak = false;
                      setSoftKeys(-1, 131093);
                  }
                  updateScene();
                  cueActor.update();
                  // Checks run in a fixed order, one per frame: queued messages, then scrolling
                  // the view to the current player, then the shot. Each check pushes an overlay
                  // and returns, and the next one is tried after that overlay pops.
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      if (viewedPlayer != currentPlayer) {
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      if (!shotTaken) {
                          prepareShot();
                          // A cpuLevels entry of -1 takes the player-controlled path through power
                          // state 16. Any other value uses the scripted shot in state 44. Once the
                          // shot is taken, the strike state 19 follows.
                          if (cpuLevels[currentPlayer] == -1) {
                              pausedInBreak = true;
                              pushState(16);
                              return;
                          }
                          pausedInBreak = true;
                          pushState(44);
                          return;
                      }
                      pausedInBreak = true;
                      pushState(19);
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  viewMode = false;
                  pausedInBreak = false;
                  setupBreakState();
                  // When menuChoice is 2, the match type is 3 if cpuLevels[1] is set and 2 if it
                  // is -1.
                  if (menuChoice == 2) {
                      matchType = cpuLevels[1] != -1 ? 3 : 2;
                  }
                  return;
              }
              if (event == 2) {
                  cueActor.sprite.hide();
                  aimGuide.hide();
              }
              return;
          case 4:
              if (event == 1) {
                  updateScene();
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      if (viewedPlayer != currentPlayer) {
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      // Parked balls go back on the table one per update, highest slot first, from
                      // 15 down to 1. Slot 0 is never respotted here. Each ball clears its bit and
                      // runs state 58, so the update after that state pops moves on to the next
                      // set bit. respotPending is cleared only by a pass that finds no set bit.
                      if (respotPending) {
                          int[] oldPos = new int[2];
                          int step = 139264;
                          for (int slot = 15; slot > 0; slot--) {
                              if ((parkedBalls >> slot & 1) != 0) {
                                  Actor ball = balls[slot];
                                  int startY = -1146880;
                                  storePoint(oldPos, ball.x, ball.y);
                                  ball.x = 1204224;
                                  ball.y = startY;
                                  // This searches for a free spot on the line x = 1204224. It
                                  // starts at y = -1146880 and steps by 139264 while the ball
                                  // overlaps another. Reaching -331776 or more jumps back to
                                  // -1286144 and reverses the step: -1146880, -1007616, ...,
                                  // -450560, then -311296 trips the limit. After the reversal y
                                  // only decreases, and only the overlap test ends the search.
                                  while (Actor.overlapsAny(ball)) {
                                      ball.y += step;
                                      if (ball.y >= -331776) {
                                          ball.y = -1286144;
                                          step = -step;
                                      }
                                  }
                                  ball.offTable = false;
                                  ball.pocketed = false;
                                  ball.target = null;
                                  ball.state = 3;
                                  ball.sprite.setAnimation(2);
                                  // The free spot is kept only in restPos, and the ball is put
                                  // back at its old position, so state 58 starts from where the
                                  // ball was. nextState -1 makes state 58 pop straight back here
                                  // instead of pushing a follow-up state.
                                  storePoint(ball.restPos, ball.x, ball.y);
                                  ball.placeAt(oldPos[0], oldPos[1]);
                                  focusBall = ball;
                                  nextState = -1;
                                  parkedBalls &= ~(1 << slot);
                                  pushState(58);
                                  return;
                              }
                          }
                          respotPending = false;
                      }
                      // A reset cue ball outside the break becomes ball in hand. nextState picks
                      // placement by hand (8) or by script (43) from the current player's
                      // cpuLevels entry.
                      if (cueBallReset && !breakShot) {
                          focusBall = cueBall;
                          nextState = cpuLevels[currentPlayer] == -1 ? 8 : 43;
                          ballInHand = true;
                      }
                      if (ballInHand && !ballPlaced) {
                          prepareShot();
                          focusBall = cueBall;
                          nextState = cpuLevels[currentPlayer] == -1 ? 8 : 43;
                          // The scripted placement is pushed directly and only its enter event
                          // runs here. State 43 then takes the ball through state 58 itself.
                          if (nextState == 43) {
                              stackTop++;
                              stateStack[stackTop] = 43;
                              handleStateEvent(43, 0, false);
                              return;
                          }
                          // Manual placement starts from this fixed cue ball spot. State 58 runs
                          // first and pushes state 8 from nextState when it finishes.
                          storePoint(cueBall.restPos, 1196032, -3112960);
                          pushState(58);
                          return;
                      }
                      // canClear is reset for the new shot; state 21 allows skipping again 300 ms
                      // after skipTime.
                      if (!shotTaken) {
                          canSkip = false;
                          prepareShot();
                          if (cpuLevels[currentPlayer] == -1) {
                              pushState(9);
                              return;
                          }
                          pushState(44);
                          return;
                      }
                      pushState(18);
                  }
                  return;
              }
              if (event == 0) {
                  respotPending = false;
                  // Characters not in this match, up to the higher of the two players' numbers,
                  // share player 0's portrait item instead of loading their own. With players on
                  // characters 2 and 5, slots 2 and 5 are loaded and slots 0, 1, 3 and 4 point at
                  // portrait 2. Player 0's portrait is loaded first so it exists to be shared.
                  clearCaches();
                  loadPortrait(playerCharacters[0]);
                  int last = playerCharacters[0] > playerCharacters[1] ? playerCharacters[0] : playerCharacters[1];
                  for (int slot = 0; slot <= last; slot++) {
                      if (playerCharacters[0] != slot && playerCharacters[1] != slot) {
                          if (portraits[playerCharacters[0]] != null) {
                              portraits[slot] = portraits[playerCharacters[0]];
                          }
                      } else {
                          loadPortrait(slot);
                      }
                  }
                  ballPlaced = false;
                  initRackState();
                  return;
              }
              if (event == 2) {
                  clearOverlays();
                  restorePanels();
              }
              return;
          case 5:
              if (event == 1) {
                  updateScene();
                  if (acceptInput) {
                      // A pause request is held back while the opening dialog (id 23) is up.
                      if (pauseRequested && dialogId != 23) {
                          pauseRequested = false;
                          pushState(26);
                          return;
                      }
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      // The opening dialog shows once, since its flag is cleared before pushing
                      // it.
                      if (openingDialogPending) {
                          openingDialogPending = false;
                          dialogId = 23;
                          pushState(28);
                          return;
                      }
                      if (viewedPlayer != currentPlayer) {
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      // This is the same respot search as in state 4: one parked ball per update,
                      // from slot 15 down, each shown through state 58.
                      if (respotPending) {
                          int[] oldPos = new int[2];
                          int step = 139264;
                          for (int slot = 15; slot > 0; slot--) {
                              if ((parkedBalls >> slot & 1) != 0) {
                                  Actor ball = balls[slot];
                                  int startY = -1146880;
                                  storePoint(oldPos, ball.x, ball.y);
                                  ball.x = 1204224;
                                  ball.y = startY;
                                  while (Actor.overlapsAny(ball)) {
                                      ball.y += step;
                                      if (ball.y >= -331776) {
                                          ball.y = -1286144;
                                          step = -step;
                                      }
                                  }
                                  ball.offTable = false;
                                  ball.pocketed = false;
                                  ball.target = null;
                                  ball.state = 3;
                                  ball.sprite.setAnimation(2);
                                  storePoint(ball.restPos, ball.x, ball.y);
                                  ball.placeAt(oldPos[0], oldPos[1]);
                                  focusBall = ball;
                                  nextState = -1;
                                  parkedBalls &= ~(1 << slot);
                                  pushState(58);
                                  return;
                              }
                          }
                          respotPending = false;
                      }
                      // In this mode ball in hand always uses manual placement (state 8), after
                      // state 58.
                      if (ballInHand && !ballPlaced) {
                          focusBall = cueBall;
                          nextState = 8;
                          pushState(58);
                          return;
                      }
                      // Only a shot already taken can be skipped during its roll.
                      canSkip = shotTaken;
                      if (!shotTaken) {
                          prepareShot();
                          pushState(9);
                          return;
                      }
                      pushState(18);
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  initRound();
                  return;
              }
              if (event == 2) {
                  clearOverlays();
                  if (playerPanels[0].isVisible()) {
                      playerPanels[0].hide();
                  }
              }
              return;
          case 6:
              if (event == 1) {
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      // tableMode 3 is set by the coin toss in state 72. Outcome 2 restarts the
                      // table at state 4; any other outcome ends with dialog 25.
                      if (tableMode == 3) {
                          hudDirty = true;
                          if (turnOutcome == 2) {
                              resetStack(4);
                              return;
                          }
                          stopAudio();
                          playMusic(3, true, 1);
                          dialogId = 25;
                          pushState(28);
                          return;
                      }
                      if (tableMode == 56) {
                          popState();
                          return;
                      }
                      // These branches remove two states. The top state's leave event runs, its
                      // slot is set to -1 and stackTop drops. Then the leave event of the state
                      // beneath runs, its slot is overwritten, and the new state's enter event
                      // runs. At least two states must be on the stack. Outside matchType 2 a win
                      // by player 0 goes to the win screen 7. In matchType 2 a win by the viewed
                      // player does. Every other result goes to the lose screen 61.
                      if (matchType != 1) {
                          if (winner == 0 && matchType != 2) {
                              handleStateEvent(stateStack[stackTop], 2, false);
                              stateStack[stackTop--] = -1;
                              handleStateEvent(stateStack[stackTop], 2, false);
                              stateStack[stackTop] = 7;
                              handleStateEvent(7, 0, false);
                              return;
                          }
                          if (winner == viewedPlayer && matchType == 2) {
                              handleStateEvent(stateStack[stackTop], 2, false);
                              stateStack[stackTop--] = -1;
                              handleStateEvent(stateStack[stackTop], 2, false);
                              stateStack[stackTop] = 7;
                              handleStateEvent(7, 0, false);
                              return;
                          }
                          handleStateEvent(stateStack[stackTop], 2, false);
                          stateStack[stackTop--] = -1;
                          handleStateEvent(stateStack[stackTop], 2, false);
                          stateStack[stackTop] = 61;
                          handleStateEvent(61, 0, false);
                          return;
                      }
                      // In matchType 1 the referee state 57 runs first. It sets refereeDone when
                      // it finishes, so this branch goes on to the result afterwards.
                      if (!refereeDone) {
                          pushState(57);
                          return;
                      }
                      if (winner == 0) {
                          replaceState(7);
                          return;
                      }
                      handleStateEvent(stateStack[stackTop], 2, false);
                      stateStack[stackTop--] = -1;
                      handleStateEvent(stateStack[stackTop], 2, false);
                      stateStack[stackTop] = 61;
                      handleStateEvent(61, 0, false);
                  }
                  return;
              }
              if (event == 0) {
                  cueActor.sprite.animation = 1;
                  // Outcome 2 counts for the current player and 3 against them. So player 0 wins
                  // when they are current with outcome 2, or when player 1 is current with outcome
                  // 3.
                  if (currentPlayer == 0 && turnOutcome == 2 || currentPlayer == 1 && turnOutcome == 3) {
                      winner = 0;
                  } else {
                      winner = 1;
                  }
                  // Opponent lines choose their id by match result and by the opponent's
                  // character; see characterTextOffsets.
                  if (tableMode != 3 && (matchType == 1 || matchType == 0)) {
                      if (winner == 0) {
                          queueMessage(851970 + characterTextOffsets[playerCharacters[1]], 1);
                      } else {
                          queueMessage(851969 + characterTextOffsets[playerCharacters[1]], 1);
                      }
                  }
                  if (tableMode != 3 && matchType == 4) {
                      if (winner == 0) {
                          queueMessage(851971 + characterTextOffsets[playerCharacters[1]], 1);
                          return;
                      }
                      queueMessage(851972 + characterTextOffsets[playerCharacters[1]], 1);
                  }
                  return;
              }
              if (event == 2) {
                  portraits[playerCharacters[1]].setAnimation(0);
                  portraits[playerCharacters[0]].setAnimation(0);
                  cueActor.sprite.hide();
                  resetTurnInfo();
                  // matchType 5 does not restore the panels.
                  if (matchType != 5) {
                      restorePanels();
                  }
              }
              return;
          case 7:
              if (event == 1) {
                  // Any new key press or the timer ends the win screen.
                  if (acceptInput && ((keyState & ~previousKeys) != 0 || isTimerDone())) {
                      switch (matchType) {
                          case 0:
                              {
                                  resultBanner.hide();
                                  if (unlockCharacter(playerCharacters[1], false)) {
                                      saveProgress();
                                      replaceState(64);
                                      return;
                                  }
                                  dialogId = 29;
                                  pushState(28);
                                  return;
                              }
                          case 1:
                              {
                                  resultBanner.hide();
                                  // ++ runs before the shift, so the career counter in entry 4 is
                                  // raised first. The career completes once counter >> 1 exceeds
                                  // 7, that is when the counter reaches 16. careerCompleted keeps
                                  // this from firing a second time.
                                  if (++profiles[profileSlot][4] >> 1 > 7 && !careerCompleted) {
                                      clearOverlays();
                                      profiles[profileSlot][0] = 4;
                                      careerCompleted = true;
                                      textScreenType = 1;
                                      confirmWithSelect = true;
                                      saveProfile(profileSlot);
                                      saveProgress();
                                      resetStack(66);
                                      return;
                                  }
                                  matchResult = 3;
                                  profiles[profileSlot][5] = matchResult;
                                  prepareCareerMatch();
                                  // The cup screen (67) shows only once. On later wins the shared
                                  // code after the switch runs.
                                  if (!cupShown) {
                                      cupShown = true;
                                      replaceState(67);
                                      return;
                                  }
                                  break;
                              }
                          case 2:
                          case 3:
                              {
                                  resultBanner.hide();
                                  dialogId = 29;
                                  pushState(28);
                                  return;
                              }
                          // matchType 4 and a repeat win in matchType 1 both continue to the
                          // shared code after the switch.
                          case 4:
                              break;
                          case 5:
                              {
                                  resultBanner.hide();
                                  resetStack(37);
                                  return;
                              }
                          default:
                              return;
                      }
                      matchResult = 3;
                      resultBanner.hide();
                      // A career (menuChoice 1) loads the next career match; otherwise the next
                      // opponent in the list is tried.
                      if (menuChoice == 1) {
                          if (++profiles[profileSlot][4] >> 1 > 7 && !careerCompleted) {
                              clearOverlays();
                              profiles[profileSlot][0] = 4;
                              careerCompleted = true;
                              textScreenType = 1;
                              confirmWithSelect = true;
                              saveProfile(profileSlot);
                              saveProgress();
                              resetStack(66);
                              return;
                          }
                          profiles[profileSlot][5] = 3;
                          prepareCareerMatch();
                          loadMode = 1;
                          resetStack(2);
                          return;
                      }
                      // The pre-increment picks the next opponent. If that opponent's bit in
                      // unlockedMask is clear, the index is put back and the opponent list opens
                      // instead. With opponentIndex 2 and bit 3 clear, the list opens with
                      // opponentIndex still 2.
                      if ((unlockedMask & 1 << ++opponentIndex) == 0) {
                          opponentIndex--;
                          menuPage = 3;
                          resetStack(38);
                          return;
                      }
                      ruleLevel = 3;
                      nextState = 5;
                      loadMode = 1;
                      // From opponent index 6 on, player 1 takes character opponentIndex - 6.
                      // Player 0 takes character 4 at index 6 and character 0 otherwise.
                      if (opponentIndex >= 6) {
                          currentPlayer = 1;
                          portraits[playerCharacters[currentPlayer]].hide();
                          selectCharacter(0 + (opponentIndex - 6));
                      }
                      currentPlayer = 0;
                      otherPlayer = 1;
                      portraits[playerCharacters[currentPlayer]].hide();
                      selectCharacter(opponentIndex == 6 ? 4 : 0);
                      resetStack(2);
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  setSoftKeys(-1, 131092);
                  stopAudio();
                  playMusic(2, true, 1);
                  showWinScreen();
                  if (portraits[playerCharacters[1]] != null) {
                      portraits[playerCharacters[1]].suspended = true;
                  }
                  return;
              }
              if (event == 2) {
                  // Career progress is saved whenever this screen is left during a career.
                  if (menuChoice == 1) {
                      saveProfile(profileSlot);
                      saveProgress();
                  }
                  clearOverlays();
                  clearTimer();
              }
              return;
          case 8:
              if (event == 1) {
                  // The hint blinks with bit 3 of frameCount: 8 frames shown, 8 hidden.
                  if ((frameCount & 8) != 0) {
                      placeHint.show();
                  } else {
                      placeHint.hide();
                  }
                  if (pausedInPlacing) {
                      pausedInPlacing = false;
                      cueBall.sprite.suspended = false;
                      placeMarker.sprite.suspended = false;
                  }
                  if (!isQueueEmpty()) {
                      placeHint.hide();
                      pushState(40);
                      return;
                  }
                  updateScene();
                  updateGuide();
                  // Placement speed starts at 16384 and gains 4096 each frame a move key is held,
                  // reaching the 65536 cap after 12 frames. Releasing the key resets it.
                  if (isMoveKeyHeld()) {
                      placeSpeed = Math.min(placeSpeed + 4096, 65536);
                  } else {
                      placeSpeed = 16384;
                  }
                  cueBall.update();
                  placeMarker.update();
                  if (acceptInput) {
                      // Pausing freezes the ball and marker, and pausedInPlacing lets the first
                      // frame back undo that.
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInPlacing = true;
                          cueBall.sprite.suspended = true;
                          placeMarker.sprite.suspended = true;
                          placeHint.hide();
                          pushState(26);
                          return;
                      }
                      // The ball can only be set down where it does not overlap another ball.
                      if ((keyState & ~previousKeys & keyMasks[0]) != 0 && !Actor.overlapsAny(cueBall)) {
                          placeMarker.sprite.setAnimation(0);
                          playEffect(8, false, 1);
                          ballPlaced = true;
                          aimChanged = true;
                          popState();
                          return;
                      }
                      // Except at ruleLevel 1, holding keyMasks[18] opens state 42. There is no
                      // edge test here, so it fires while the key is held.
                      if (ruleLevel != 1 && (keyState & keyMasks[18]) != 0) {
                          placeHint.hide();
                          pushState(42);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  setupPlacement();
                  placeHint = createLabel(wrapText(getText(131073), 148));
                  placeHint.init(39, 73 + viewX - 1, 230 + viewY, -99, -99, 1, 8, 2, false);
                  return;
              }
              if (event == 2) {
                  disposeItem(placeHint);
                  cueBall.sprite.setSpeed(1);
                  cueActor.update();
                  if (cueBallReset) {
                      cueBallReset = false;
                      redraw(true);
                      cueActor.sprite.show();
                  }
                  // placeMarker.pocketed also acts as the finished flag for state 58, which pops
                  // as soon as it is set.
                  placeMarker.pocketed = true;
                  ballPlaced = true;
              }
              return;
          case 9:
              if (event == 1) {
                  // The state beneath keeps running its frame work with acceptInput false, so it
                  // never changes the stack from here.
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  if (acceptInput) {
                      // pausedInAim is set before every overlay this state pushes. The first frame
                      // back clears it and unfreezes the cue.
                      if (pausedInAim) {
                          aimChanged = true;
                          pausedInAim = false;
                          cueActor.sprite.suspended = false;
                      }
                      if (!isQueueEmpty()) {
                          pausedInAim = true;
                          cueBall.sprite.suspended = true;
                          pushState(40);
                          return;
                      }
                      if (viewedPlayer != currentPlayer) {
                          pausedInAim = true;
                          cueBall.sprite.suspended = true;
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      // A reset cue ball while in hand records its current position as the target,
                      // and state 58 runs before aiming continues.
                      if (cueBallReset && ballInHand) {
                          cueBall.restPos[0] = cueBall.x;
                          cueBall.restPos[1] = cueBall.y;
                          focusBall = cueBall;
                          pausedInAim = true;
                          pushState(58);
                          return;
                      }
                      // At tutorialIndex 4 the counter alternates between 3 and 0 at each finished
                      // step; elsewhere it drops to 0. The next message is entry 1 + tutorialStep
                      // after the increment, so the first finished step shows entry 2.
                      if (tutorialStepDone && tutorialCounter > 0) {
                          if (tutorialIndex == 4) {
                              if (tutorialCounter != 3) {
                                  tutorialCounter = 3;
                              } else {
                                  tutorialCounter = 0;
                              }
                          } else {
                              tutorialCounter = 0;
                          }
                          tutorialStepDone = false;
                          tutorialStep++;
                          pausedInAim = true;
                          cueBall.sprite.suspended = true;
                          queueMessage(tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                          pushState(40);
                          return;
                      }
                      // These shortcuts read raw keyState bits (0x800, 8, 2, 4, 0x10, 0x20)
                      // instead of keyMasks entries. They run only after cheatCodeEntered or
                      // debugUnlocked has been set.
                      if (cheatCodeEntered && (keyState & ~previousKeys & 0x800) != 0) {
                          cheatMenuOpen = !cheatMenuOpen;
                      }
                      if (cheatMenuOpen && (keyState & ~previousKeys & 8) != 0) {
                          hudDirty = true;
                          cheatMenuOpen = false;
                          // Outcome 2 through state 6 ends the match as a win for the current
                          // player, and outcome 3 as a loss.
                          turnOutcome = 2;
                          replaceState(6);
                          return;
                      }
                      if (debugUnlocked && (keyState & ~previousKeys & 0x800) != 0) {
                          debugMenuOpen = !debugMenuOpen;
                      }
                      if (debugMenuOpen) {
                          if ((keyState & ~previousKeys & 2) != 0) {
                              redraw(true);
                              debugMenuOpen = false;
                              ballInHand = true;
                              ballPlaced = false;
                              cueBallReset = true;
                              placeMarker.x = cueBall.x;
                              placeMarker.y = cueBall.y;
                              placeMarker.restPos[0] = cueBall.restPos[0];
                              placeMarker.restPos[1] = cueBall.restPos[1];
                              replaceState(58);
                              return;
                          }
                          if ((keyState & ~previousKeys & 8) != 0) {
                              hudDirty = true;
                              debugMenuOpen = false;
                              turnOutcome = 2;
                              replaceState(6);
                              return;
                          }
                          if ((keyState & ~previousKeys & 0x10) != 0) {
                              hudDirty = true;
                              debugMenuOpen = false;
                              turnOutcome = 3;
                              replaceState(6);
                              return;
                          }
                          if ((keyState & ~previousKeys & 4) != 0) {
                              hudDirty = true;
                              debugMenuOpen = false;
                              if (!forcedShot) {
                                  forcedShot = false;
                                  shotTaken = true;
                                  skipSwitch = true;
                              }
                              popState();
                              return;
                          }
                          if ((keyState & ~previousKeys & 0x20) != 0) {
                              hudDirty = true;
                              debugMenuOpen = false;
                              for (int slot = 0; slot < 9; slot++) {
                                  unlockCharacter(slot, false);
                              }
                              saveProgress();
                              playEffect(11, true, 1);
                          }
                      } else {
                          // Fire goes to power setup (17). keyMasks[17] opens the overview (10)
                          // unless viewLocked is set.
                          if ((keyState & ~previousKeys & keyMasks[0]) != 0) {
                              replaceState(17);
                              return;
                          }
                          if ((keyState & ~previousKeys & keyMasks[17]) != 0 && !viewLocked) {
                              replaceState(10);
                              return;
                          }
                          if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                              if (aimIcon != null) {
                                  aimIcon.hide();
                              }
                              pausedInAim = true;
                              cueBall.sprite.suspended = true;
                              pushState(26);
                              return;
                          }
                          // In matchType 5 without tutorialActive, back goes to the tutorial list.
                          // Elsewhere back only turns ball in hand into a cue ball reset.
                          if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                              if (matchType == 5 && !tutorialActive) {
                                  menuPage = 10;
                                  resetStack(38);
                                  return;
                              }
                              if (ballInHand) {
                                  cueBallReset = true;
                              }
                          }
                          if (ruleLevel != 1 && (keyState & keyMasks[18]) != 0) {
                              pausedInAim = true;
                              pushState(42);
                              return;
                          }
                      }
                  }
                  // The soft keys are checked every frame, because ball in hand can be granted
                  // while this state runs.
                  if (ballInHand && !hasSoftKey(0)) {
                      setSoftKeys(131094, 131093);
                  }
                  if (!debugMenuOpen) {
                      // The aim sound plays on the frame after a frame in which the aim moved.
                      // aimMoved is then cleared for this frame's keys.
                      if (aimMoved) {
                          playAimSound();
                      }
                      aimMoved = false;
                      // Held rotation speeds up: aimSpeed starts at 4096 and gains 4096 per moving
                      // frame, capped at 65536 after 15 frames. A frame without movement resets
                      // it. keyMasks[14] turns by the fixed amount 2097152 once per press, and
                      // keyMasks[15] and [16] nudge by one step.
                      if (isKeyDown(keyMasks[12])) {
                          aimMoved = true;
                          rotateAim(aimSpeed);
                      } else if (isKeyDown(keyMasks[13])) {
                          aimMoved = true;
                          rotateAim(-aimSpeed);
                      } else if ((keyState & ~previousKeys & keyMasks[14]) != 0) {
                          aimMoved = true;
                          rotateAim(2097152);
                      } else if ((keyState & ~previousKeys & keyMasks[15]) != 0) {
                          aimMoved = true;
                          nudgeAim(1);
                      } else if ((keyState & ~previousKeys & keyMasks[16]) != 0) {
                          aimMoved = true;
                          nudgeAim(-1);
                      }
                      if (aimMoved) {
                          aimGuide.animation = 0;
                          aimChanged = true;
                          aimSpeed = Math.min(aimSpeed + 4096, 65536);
                          cueActor.update();
                      } else {
                          aimSpeed = 4096;
                      }
                  }
                  // Precedence reads as ((breakShot and ruleLevel 0 or 1) or ruleLevel 2) and
                  // aimIconFrame non-zero. The icon is created on first use. On a
                  // player-controlled turn it blinks every other frame.
                  if ((breakShot && (ruleLevel == 0 || ruleLevel == 1) || ruleLevel == 2) && aimIconFrame != 0) {
                      if (aimIcon == null) {
                          aimIcon = new MenuItem();
                          aimIcon.init(89, 0, 0, -99, -99, -99, 1, 0, true);
                      }
                      aimIcon.value = (short) aimIconFrame;
                      if (cpuLevels[currentPlayer] == -1) {
                          if ((frameCount & 1) == 0) {
                              aimIcon.show();
                          } else {
                              aimIcon.hide();
                          }
                      }
                      aimIcon.dirty = true;
                  }
                  return;
              }
              if (event == 0) {
                  aimChanged = true;
                  pausedInAim = false;
                  if (!ballInHand && matchType != 5) {
                      setSoftKeys(-1, 131093);
                  } else if (matchType != 5) {
                      setSoftKeys(131094, 131093);
                  } else if (ballInHand) {
                      setSoftKeys(131088, 131093);
                  } else {
                      setSoftKeys(-1, 131093);
                  }
                  shotAssist = false;
                  skipSwitch = false;
                  prepareShot();
                  setHudVisible(true, true, true, false);
                  powerBars[0].hide();
                  powerBars[1].hide();
                  cueActor.sprite.show();
                  cueActor.update();
                  aimGuide.animation = 0;
                  aimGuide.show();
                  cueBall.sprite.suspended = false;
                  viewMode = false;
                  resetAim();
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  pausedInAim = false;
                  if (aimIcon != null && aimIcon.isVisible()) {
                      aimIcon.hide();
                  }
                  aimGuide.hide();
                  cueBall.sprite.suspended = true;
                  cueActor.sprite.animation = 1;
                  redraw(true);
              }
              return;
          case 10:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  if (!hasSoftKey(0)) {
                      setSoftKeys(131097, 131093);
                  }
                  // Only one direction moves per frame, in the priority right, left, up, down, at
                  // 16384 per frame.
                  if (isKeyDown(keyMasks[22])) {
                      moveView(16384, 0);
                  } else if (isKeyDown(keyMasks[21])) {
                      moveView(-16384, 0);
                  } else if (isKeyDown(keyMasks[19])) {
                      moveView(0, -16384);
                  } else if (isKeyDown(keyMasks[20])) {
                      moveView(0, 16384);
                  }
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      if (viewedPlayer != currentPlayer) {
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pushState(26);
                          return;
                      }
                      // Both back and the overview key return to aiming and unfreeze what the
                      // overview suspended.
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0 || (keyState & ~previousKeys & keyMasks[17]) != 0) {
                          overviewMap.hide();
                          cueActor.sprite.suspended = false;
                          aimGuide.suspended = false;
                          cueBall.sprite.suspended = false;
                          overviewOpen = false;
                          viewMode = false;
                          hudDirty = true;
                          replaceState(9);
                          return;
                      }
                      // In tutorial 3 on tableMode 56, turning the guide on queues its
                      // explanation.
                      if ((keyState & ~previousKeys & keyMasks[23]) != 0 && !guideLocked) {
                          showGuide = !showGuide;
                          if (tableMode == 56 && tutorialIndex == 3 && showGuide) {
                              queueMessage(65557, overviewMap.isVisible() ? 2 : 1);
                          }
                          overviewMap.dirty = true;
                      }
                      if ((keyState & ~previousKeys & keyMasks[0]) != 0) {
                          overviewMap.hide();
                          overviewOpen = false;
                          replaceState(17);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  setSoftKeys(131097, 131093);
                  openOverview();
              }
              return;
          case 16:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  cueActor.update();
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[0]) != 0) {
                          replaceState(17);
                          return;
                      }
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pushState(26);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  power = 0;
                  cueBall.sprite.dirty = true;
                  redraw(true);
                  redrawAll = false;
              }
              return;
          case 17:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  // The first frame back from a pause restores the soft keys, shows the power bar
                  // and unfreezes the cue.
                  if (pausedInCueSetup) {
                      setSoftKeys(131097, 131093);
                      pausedInCueSetup = false;
                      powerBars[currentPlayer].show();
                      cueActor.sprite.suspended = false;
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInCueSetup = true;
                          powerBars[currentPlayer].hide();
                          cueActor.sprite.suspended = true;
                          pushState(26);
                          return;
                      }
                      // Fire commits the shot. shotTaken makes the turn state beneath push the
                      // next step of the shot.
                      if ((keyState & ~previousKeys & keyMasks[0]) != 0) {
                          shotTaken = true;
                          popState();
                          return;
                      }
                      // Back cancels the power and returns to the overview if aiming came from
                      // there (viewMode); otherwise it pops. In matchType 5 the tutorial phase
                      // returns to 0 so aiming starts over.
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          power = 0;
                          cueActor.update();
                          hudDirty = true;
                          if (viewMode) {
                              replaceState(10);
                              return;
                          }
                          if (matchType == 5) {
                              tutorialPhase = 0;
                          }
                          popState();
                          return;
                      }
                  }
                  cueActor.update();
                  updateCueOffset();
                  // lastPower keeps this frame's power for state 19.
                  lastPower = power;
                  redrawAll = false;
                  return;
              }
              if (event == 0) {
                  pausedInCueSetup = false;
                  setSoftKeys(131097, 131093);
                  powerBars[currentPlayer].suspended = false;
                  powerBars[currentPlayer].show();
                  cueActor.sprite.animation = 5;
                  aimReset = true;
                  power = 0;
                  cueActor.update();
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  cueActor.sprite.animation = 1;
                  redrawAll = true;
              }
              return;
          case 18:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  if (pausedInPower) {
                      pausedInPower = false;
                      powerBars[currentPlayer].suspended = false;
                  }
                  cueActor.update();
                  // A cueDistance of exactly 69632 shows cue animation 9; a distance beyond
                  // maxDistance shows animation 8.
                  if (cueDistance == 69632) {
                      cueActor.sprite.animation = 9;
                  } else if (cueDistance > maxDistance) {
                      cueActor.sprite.animation = 8;
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInPower = true;
                          powerBars[currentPlayer].suspended = true;
                          pushState(26);
                          return;
                      }
                      // This branch covers a computer turn (aiDelay not -1) outside the break
                      // while aiStage is not 3. Each time aiTimer runs out, stage 0 plans the
                      // shot, every stage below 3 refines it, and the timer restarts at 50.
                      // Otherwise (a player turn, the break, or aiStage 3) the strike follows as
                      // soon as cueDistance exceeds maxDistance.
                      if (aiDelay != -1 && !breakShot && aiStage != 3) {
                          if (aiTimer <= 0) {
                              if (aiStage < 3) {
                                  if (aiStage == 0) {
                                      aiPlanShot();
                                  }
                                  aiRefine();
                              }
                              aiTimer = 50;
                              return;
                          }
                          // aiTimer is stepped twice per frame. Once it drops below 0, break
                          // stateSwitch leaves the switch, which ends the call.
                          for (int pass = 0; pass < 2; pass++) {
                              aiTimer = Actor.step(Actor.stepTable, aiTimer, true);
                              if (aiTimer < 0) {
                                  break stateSwitch;
                              }
                          }
                      } else if (cueDistance > maxDistance) {
                          // The score is saved here so state 20 can restore it after its trial
                          // run.
                          savedShotScore = shotScore;
                          replaceState(19);
                          return;
                      }
                  }
                  return;
              }
              if (event == 0) {
                  startPowerBar();
                  return;
              }
              // Leaving this state does nothing: break leaves the switch and the call ends.
              if (event != 2) {
                  return;
              }
              break;
          case 19:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  if (pausedInStrike) {
                      cueActor.sprite.animation = 4;
                      powerBars[currentPlayer].suspended = false;
                      pausedInStrike = false;
                  }
                  cueActor.update();
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInStrike = true;
                          cueActor.sprite.animation = 0;
                          powerBars[currentPlayer].suspended = true;
                          pushState(26);
                          return;
                      }
                      // The strike happens once cueDistance is 69632 or less. Power above 15485 on
                      // a player's break without shot assist earns scoreBonus 8. Power of 8192 or
                      // less clears scoreBonus. Both paths play the same effect.
                      if (cueDistance <= 69632) {
                          if (power > 8192) {
                              if (cpuLevels[currentPlayer] == -1 && breakShot && power > 15485 && !shotAssist) {
                                  scoreBonus = 8;
                              }
                              playEffect(10, true, 1);
                          } else {
                              scoreBonus = 0;
                              playEffect(10, true, 1);
                          }
                          // Normal shots go through the trial run (20) first; the break goes
                          // straight to rolling (21).
                          if (!breakShot) {
                              replaceState(20);
                              return;
                          }
                          replaceState(21);
                      }
                  }
                  return;
              }
              // lastPower is the power from the final frame of state 17. A value of 13108 or more
              // marks a power shot until this state is left.
              if (event == 0) {
                  powerBars[currentPlayer].suspended = false;
                  if (lastPower >= 13108) {
                      powerShot = true;
                  }
                  pausedInStrike = false;
                  cueActor.sprite.animation = 4;
                  setSoftKeys(-1, 131093);
                  return;
              }
              // Leaving the strike resets power, restarts shotTimeout at 750, and freezes the name
              // tags and player 1's panel while the balls roll.
              if (event == 2) {
                  power = 0;
                  cueActor.sprite.animation = 10;
                  aimGuide.hide();
                  aimGuide.suspended = false;
                  shotTimeout = 750;
                  hudDirty = true;
                  nameTags[0].suspended = true;
                  nameTags[0].dirty = true;
                  playerPanels[0].dirty = true;
                  playerPanels[1].suspended = true;
                  nameTags[1].suspended = true;
                  nameTags[1].dirty = true;
                  playerPanels[1].dirty = true;
                  powerShot = false;
              }
              return;
          case 20:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  updateBallTrails();
                  if (acceptInput) {
                      // Player turns and the break have no trial run and go straight to rolling.
                      if (aiDelay == -1 || breakShot) {
                          replaceState(21);
                          return;
                      }
                      // While aiDelay is positive, the balls are simulated 50 units per frame and
                      // the counter drops by one.
                      if (aiDelay > 0) {
                          Actor.simulate(50);
                          cueActor.update();
                          aiDelay--;
                          return;
                      }
                      // Before the first of the aiStage executed steps, the 32 ball state values
                      // are copied aside. A cue ball speed of 9780 or more at that moment earns
                      // scoreBonus 8.
                      if (aiStep < aiStage) {
                          if (aiStep == 0) {
                              System.arraycopy(ballStates, 0, savedBallStates, 0, 32);
                              if (cueBall.speed >= 9780) {
                                  scoreBonus = 8;
                              }
                          }
                          if (shotScore > 0) {
                              playEffect(5, true, 1);
                              skipTime = nowMillis;
                              canSkip = false;
                          }
                          aiExecute();
                          return;
                      }
                      // The trial run is undone before the real roll. Every moving actor goes back
                      // to its savedState, every actor still on the table is refreshed, and
                      // shotScore returns to the value state 18 saved before the strike.
                      for (Actor moving = Actor.movingHead; moving != null; moving = moving.nextMoving) {
                          moving.restore(moving.savedState);
                      }
                      for (Actor actor = actorList; actor != null; actor = actor.next) {
                          if (!actor.pocketed) {
                              actor.update();
                          }
                      }
                      shotScore = savedShotScore;
                      replaceState(21);
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, 131093);
                  simulating = true;
                  trailsOn = true;
                  canSkip = true;
                  resetActor(cueBall, false);
                  aiStep = 0;
                  setHudVisible(false, true, false, false);
                  return;
              }
              if (event == 2) {
                  simulating = false;
                  trailsOn = false;
              }
              return;
          case 21:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  updateBallTrails();
                  // This is the first frame after a pause: every ball still on the table is
                  // unfrozen and the power bar returns. The pause's enter event sets scoreBonus to
                  // -1, so the foul hint is allowed again after a pause unless scoreBonus has
                  // changed since.
                  if (pausedInRoll) {
                      pausedInRoll = false;
                      for (int slot = 0; slot < 16; slot++) {
                          if (!balls[slot].pocketed) {
                              balls[slot].sprite.suspended = false;
                          }
                      }
                      powerBars[currentPlayer].show();
                      redraw(true);
                      if (scoreBonus <= 0) {
                          showFoulHint = true;
                      }
                  }
                  // Cue animation 11 is reset and the cue hidden once. Any other non-zero
                  // animation keeps updating.
                  if (cueActor.sprite.animation == 11) {
                      cueActor.sprite.animation = 0;
                      cueActor.sprite.hide();
                  } else if (cueActor.sprite.animation != 0) {
                      cueActor.update();
                  }
                  // The roll becomes skippable 300 ms after skipTime.
                  if (!canSkip && skipTime + 300L <= nowMillis) {
                      canSkip = true;
                  }
                  // movingCount is zeroed before Actor.simulate runs, and a zero after it is taken
                  // to mean every ball has stopped.
                  Actor.movingCount = 0;
                  Actor.simulate(50);
                  // Only one ball is tested per frame, picked by the low 4 bits of frameCount, so
                  // each of the 16 balls is checked every 16 frames. y is stored negated, so the
                  // bounds work on -y, with a 69632 margin on every side. A ball at x = -70000
                  // gives -70000 + 69632 = -368 < 0 and is hidden. offTable stops the same ball
                  // from being hidden twice.
                  int checked = frameCount & 0xf;
                  Actor ball;
                  // hide a ball that has left the table area
                  if (((ball = balls[checked]).x + 69632 < 0 || ball.x - 69632 > 2408448 || -ball.y + 69632 < -32768
                          || -ball.y - 69632 > 4259840) && !ball.offTable) {
                      ball.offTable = true;
                      ball.sprite.hide();
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInRoll = true;
                          setHudVisible(true, true, false, false);
                          powerBars[currentPlayer].hide();
                          showFoulHint = false;
                          pushState(26);
                          return;
                      }
                      // When every ball has stopped, the HUD comes back and the shot is judged
                      // before the turn result state.
                      if (Actor.movingCount == 0) {
                          setHudVisible(true, true, true, false);
                          evaluateShot();
                          replaceState(22);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  collisionCount = 0;
                  pausedInRoll = false;
                  setSoftKeys(-1, 131093);
                  simulating = true;
                  trailsOn = true;
                  // On the break the roll is skippable at once, and shot score and shot count
                  // start from 0.
                  if (breakShot) {
                      canSkip = true;
                  }
                  Actor.resetCollisions();
                  firstContact = false;
                  if (breakShot) {
                      hudDirty = true;
                      showFoulHint = false;
                      shotScore = 0;
                      shotCount = 0;
                      resetActor(cueBall, false);
                      setHudVisible(false, true, false, false);
                  }
                  foulShown = false;
                  ballInHand = false;
                  return;
              }
              if (event == 2) {
                  collisionCount = 0;
                  simulating = false;
                  trailsOn = false;
                  showFoulHint = false;
                  cueActor.sprite.animation = 0;
                  cueActor.sprite.hide();
                  scoreBonus = 0;
              }
              return;
          case 22:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  if (acceptInput) {
                      // dialogOpen means the player left a dialog to look at the table (third
                      // option in state 28). The back key reopens that dialog.
                      if (!dialogOpen) {
                          // Prompts are handled one per frame in this order. Each pushes its state
                          // and returns, and the next is checked after it pops. The replay comes
                          // first, and only after the break and outside matchTypes 4 and 5.
                          if (showReplay && matchType != 4 && breakDone && matchType != 5) {
                              pushState(55);
                              return;
                          }
                          // At ruleLevel 1, a player-controlled viewed player picks who goes next
                          // through dialog 42. For a computer player the choice is random(2) with
                          // the matching message.
                          if (choosePending && cpuLevels[viewedPlayer] == -1 && ruleLevel == 1 && turnOutcome == 0) {
                              choosePending = false;
                              dialogId = 42;
                              pushState(28);
                              return;
                          }
                          if (choosePending && cpuLevels[viewedPlayer] != -1 && ruleLevel == 1 && turnOutcome == 0) {
                              choosePending = false;
                              int first = random(2);
                              assignTurn(first, 1 - first);
                              queueMessage(first == 1 ? 65607 : 65606, 1);
                          }
                          if (!isQueueEmpty()) {
                              pushState(40);
                              return;
                          }
                          if (viewedPlayer != currentPlayer) {
                              viewedPlayer = currentPlayer;
                              pushState(65);
                              return;
                          }
                          // A held button of the current player is released once bit 0x100 is set
                          // in that player's first flag word.
                          if (buttonHeld[currentPlayer] && (playerFlags[(currentPlayer << 2) + 0] & 0x100) != 0) {
                              buttonHeld[currentPlayer] = false;
                              queueMessage(65589, 0);
                          }
                          // The foul prompt (43) is offered at most once per turn: this state's
                          // enter event sets foulPromptPending, and both branches clear it.
                          if (foulPromptPending && ballInHand && cpuLevels[currentPlayer] == -1 && ruleLevel == 1 && !foulShown && breakShot) {
                              foulPromptPending = false;
                              dialogId = 43;
                              pushState(28);
                              return;
                          }
                          if (foulPromptPending && ballInHand && cpuLevels[currentPlayer] != -1 && ruleLevel == 1) {
                              foulPromptPending = false;
                          }
                          // Push-out and safety offers open dialogs 31 and 32 on player-controlled
                          // turns and are withdrawn on computer turns. Only turns without an
                          // outcome are affected.
                          if (pushOutOffered && cpuLevels[currentPlayer] == -1 && turnOutcome == 0) {
                              dialogId = 31;
                              pushState(28);
                              return;
                          }
                          if (pushOutOffered && cpuLevels[currentPlayer] != -1 && turnOutcome == 0) {
                              pushOutOffered = false;
                              pushOutActive = false;
                          }
                          if (safetyOffered && cpuLevels[currentPlayer] == -1 && !safetyActive && turnOutcome == 0) {
                              dialogId = 32;
                              pushState(28);
                              return;
                          }
                          // A computer's active safety is cancelled. The rack badge is updated
                          // only when no safety was cancelled on this frame.
                          if (safetyActive && cpuLevels[currentPlayer] != -1 && turnOutcome == 0) {
                              safetyOffered = false;
                              safetyActive = false;
                              powerBars[currentPlayer].hide();
                              clearSafety();
                          } else if (matchType == 4 && pendingBadge && rackNumber > 0) {
                              playerPanels[0].value = (short) rackNumber;
                              playerPanels[0].dirty = true;
                              pendingBadge = false;
                              redraw(true);
                          }
                          // During the toss setup (tableMode 3), the first pass places the ghost
                          // ball 155648 right of the cue ball (139264 + 16384), starts the break
                          // animation and returns to the state beneath.
                          if (tableMode == 3) {
                              turnStarted = true;
                              if (!breakDone && !breakPlaced) {
                                  breakPlaced = true;
                                  ghostBall.placeAt(cueBall.x + 139264 + 16384, cueBall.y);
                                  placeGhost(60);
                                  ghostBall.update();
                                  ghostBall.pocketed = false;
                                  ghostBall.offTable = false;
                                  ghostBall.sprite.show();
                                  startBreakAnim();
                                  cueActor.sprite.show();
                                  popState();
                                  return;
                              }
                          }
                          // The tutorial result uses the second-to-last message after outcome 2
                          // and the last one otherwise. With 6 entries that is index 4 or 5.
                          if (matchType == 5) {
                              int count = tutorialMessages[tutorialIndex].length;
                              int fromEnd = turnOutcome == 2 ? 2 : 1;
                              queueMessage(tutorialMessages[tutorialIndex][count - fromEnd], 1);
                          }
                          // Any outcome ends the match through state 6.
                          if (turnOutcome != 0) {
                              replaceState(6);
                              return;
                          }
                          // While queued messages are pending this state stays, and the next frame
                          // pushes state 40 for them.
                          if (isQueueEmpty()) {
                              popState();
                              return;
                          }
                      } else {
                          if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                              dialogOpen = false;
                              pushState(28);
                              return;
                          }
                          if (ruleLevel != 1 && (keyState & keyMasks[18]) != 0) {
                              pushState(42);
                          }
                      }
                  }
                  return;
              }
              if (event == 0) {
                  // evaluateTurn is skipped for a forced skip and for an active safety.
                  if (!skipSwitch && !safetyActive) {
                      evaluateTurn();
                  }
                  // Outside the toss setup, at ruleLevel 0 or 1, a first flag word of exactly 256
                  // sets the current player's panel value to 8.
                  if (tableMode != 3 && (ruleLevel == 0 || ruleLevel == 1) && playerFlags[(currentPlayer << 2) + 0] == 256 && playerPanels[currentPlayer].value != 8) {
                      playerPanels[currentPlayer].value = 8;
                  }
                  foulPromptPending = true;
                  pendingBadge = hasRackBadge();
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  // This resets for the next shot: cueDistance returns to its start value and no
                  // shot is taken.
                  cueDistance = 147456;
                  shotTaken = false;
                  endShot();
                  pendingBadge = false;
              }
              return;
          case 26:
              if (event == 1) {
                  if (pauseRedraw) {
                      buildMenu(1);
                      setSoftKeys(131088, 131089);
                      redraw(true);
                      menuRedraw = true;
                  }
                  updateMenu(false, false);
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          popState();
                          return;
                      }
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          // resetAudio(5) runs for every confirmed choice, before the choice is
                          // acted on.
                          resetAudio(5);
                          if (selection == 0) {
                              popState();
                              return;
                          }
                          if (selection == 1) {
                              clearMenu();
                              selection = 6;
                              menuPage = 6;
                              pushState(38);
                              return;
                          }
                          if (selection == 2) {
                              clearMenu();
                              menuPage = 7;
                              pushState(29);
                              return;
                          }
                          if (selection == 3) {
                              // Dialogs 33 and 27 clear the hint memory so the hint sprite does
                              // not come back when the pause is left.
                              hintWasVisible = false;
                              clearMenu();
                              dialogId = 33;
                              pushState(28);
                              return;
                          }
                          if (selection == 4) {
                              hintWasVisible = false;
                              clearMenu();
                              dialogId = 27;
                              pushState(28);
                              return;
                          }
                          if (selection == 5) {
                              clearMenu();
                              dialogId = 30;
                              pushState(28);
                          }
                      }
                  }
                  return;
              }
              if (event == 0) {
                  // Entering the pause freezes the cue, guide and cue ball and records whether the
                  // overview and hint were open. The leave event undoes exactly these steps.
                  inGame = false;
                  scoreBonus = -1;
                  collisionCount = 0;
                  viewWasOpen = false;
                  if (overviewMap != null && overviewMap.isVisible()) {
                      overviewOpen = false;
                      viewWasOpen = true;
                      overviewMap.suspended = true;
                      overviewMap.hide();
                  }
                  cueActor.sprite.suspended = true;
                  aimGuide.suspended = true;
                  cueBall.sprite.suspended = true;
                  if (hintSprite != null && hintSprite.isVisible()) {
                      hintWasVisible = true;
                      hintSprite.hide();
                  }
                  updateScene();
                  menuRedraw = true;
                  buildMenu(1);
                  setSoftKeys(131088, 131089);
                  return;
              }
              if (event == 2) {
                  if (viewWasOpen) {
                      overviewOpen = true;
                      overviewMap.show();
                      viewWasOpen = false;
                      aimGuide.hide();
                  }
                  cueActor.sprite.suspended = false;
                  aimGuide.suspended = false;
                  cueBall.sprite.suspended = false;
                  if (hintWasVisible) {
                      // A hint that was open shows again and keeps the ball and cue frozen.
                      cueBall.sprite.suspended = true;
                      cueActor.sprite.suspended = true;
                      hintWasVisible = false;
                      hintSprite.show();
                  }
                  setSoftKeys(-1, 131093);
                  if (!pauseRedraw) {
                      clearMenu();
                  }
                  hudDirty = true;
                  if (pausedInPlacing) {
                      cueBall.sprite.suspended = false;
                      placeMarker.sprite.suspended = false;
                  }
                  // stateStack[stackTop - 1] is the state the pause sits on, because the leave
                  // event runs before the pause is removed. Over a roll (21) the cue and guide
                  // stay hidden; over the replay (55) the replay resumes.
                  if (stateStack[stackTop - 1] == 21) {
                      aimGuide.hide();
                      cueActor.sprite.hide();
                      setHudVisible(false, true, false, false);
                  }
                  if (pausedInReplay) {
                      cueActor.sprite.hide();
                      aimGuide.hide();
                      if (focusBall != null) {
                          focusBall.sprite.hide();
                      }
                  }
                  if (overviewMap.isVisible()) {
                      cueBall.sprite.suspended = true;
                      cueActor.sprite.suspended = true;
                      overviewMap.dirty = true;
                  }
                  if (stateStack[stackTop - 1] == 55) {
                      replaySprite.suspended = false;
                      portraits[playerCharacters[viewedPlayer]].suspended = false;
                      resumeReplay();
                  }
                  redraw(true);
                  // A pending pause request is cleared here so the state beneath does not push the
                  // pause again at once.
                  pauseRequested = false;
                  inGame = true;
                  needsRefresh = true;
              }
              return;
          case 28:
              if (event == 1) {
                  updateDialog();
                  if (acceptInput) {
                      // selection 0 is the first dialog option and 1 the second. Option 2 closes
                      // the dialog to view the table, and state 22 reopens it.
                      if (selection == 0 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                          dialogSwitch: switch (dialogId) {
                              case 23:
                                  popState();
                                  return;
                              case 25:
                              // Dialogs 25, 29 and 33 restart the match. Shot state and power bars
                              // reset, then the stack is rebuilt at the first state for the match
                              // type. Every inner case returns, so control never reaches case 27.
                              case 29:
                              case 33:
                                  {
                                      setHudVisible(true, true, false, false);
                                      power = 0;
                                      lastPower = 0;
                                      resetMatchState();
                                      cueDistance = 147456;
                                      shotTaken = false;
                                      loadingActive = false;
                                      pausedInStrike = false;
                                      placeMarker.sprite.suspended = false;
                                      powerBars[0].suspended = false;
                                      powerBars[1].suspended = false;
                                      powerBars[0].hide();
                                      powerBars[1].hide();
                                      switch (matchType) {
                                          case 0:
                                              currentPlayer = 0;
                                              otherPlayer = 1;
                                              resetStack(4);
                                              return;
                                          case 1:
                                              rememberActor(cueBall);
                                              breakPlaced = false;
                                              currentPlayer = 1;
                                              otherPlayer = 0;
                                              resetStack(35);
                                              return;
                                          case 2:
                                          case 3:
                                              breakPlaced = false;
                                              // With a computer second player, that player starts.
                                              // Otherwise player 0 starts, the view jumps to x 92,
                                              // and all actors are refreshed for the new view.
                                              if (cpuLevels[1] != -1) {
                                                  currentPlayer = 1;
                                                  otherPlayer = 0;
                                              } else {
                                                  viewedPlayer = 0;
                                                  currentPlayer = 0;
                                                  viewX = 92;
                                                  for (Actor actor = actorList; actor != null; actor = actor.next) {
                                                      actor.update();
                                                  }
                                              }
                                              turnStarted = true;
                                              // ruleSet 1 starts with the coin toss (72); the
                                              // other rule sets start with the break (3).
                                              resetStack(ruleSet == 1 ? 72 : 3);
                                              return;
                                          case 4:
                                              currentPlayer = 0;
                                              otherPlayer = 1;
                                              resetStack(5);
                                              return;
                                          case 5:
                                              resetStack(56);
                                              return;
                                          default:
                                              break dialogSwitch;
                                      }
                                  }
                              case 27:
                                  {
                                      if (overviewOpen) {
                                          overviewMap.hide();
                                          cueActor.sprite.suspended = false;
                                          aimGuide.suspended = false;
                                          overviewOpen = false;
                                      }
                                      currentPlayer = 0;
                                      otherPlayer = 1;
                                      assistOn = false;
                                      // Leaving while the tutorial runs first shows the closing
                                      // message (65540). Because tutorialReturn is set, state 40
                                      // then rebuilds the stack at nextState 37.
                                      if (matchType == 5 && tutorialActive) {
                                          tutorialReturn = true;
                                          tutorialIntroShown = true;
                                          queueMessage(65540, 0);
                                          for (int arrow = 0; arrow < optionCount; arrow++) {
                                              menuArrows[arrow].hide();
                                          }
                                          if (menuItems[0] != null) {
                                              clearMenu();
                                              menuCursor.hide();
                                          }
                                          setSoftKeys(-1, 131092);
                                          nextState = 37;
                                          redraw(true);
                                          pushState(40);
                                          return;
                                      }
                                      loadingActive = false;
                                      placeMarker.sprite.suspended = false;
                                      powerBars[0].hide();
                                      powerBars[1].hide();
                                      clearOverlays();
                                      resetStack(37);
                                      return;
                                  }
                              // Dialog 28's first option wipes and saves the chosen profile, then
                              // reloads the profile list through the loading state with loadMode
                              // 2.
                              case 28:
                                  deleteMode = false;
                                  setLabelText(titleLabel, getText(58));
                                  resetProfile(profileSlot);
                                  saveProfile(profileSlot);
                                  nextState = 53;
                                  loadMode = 2;
                                  resetStack(2);
                                  return;
                              case 30:
                                  clearOverlays();
                                  resetStack(41);
                                  return;
                              case 31:
                                  redraw(true);
                                  pushOutActive = true;
                                  pushOutOffered = false;
                                  popState();
                                  return;
                              case 32:
                                  redraw(true);
                                  safetyOffered = false;
                                  popState();
                                  return;
                              case 42:
                                  redraw(true);
                                  assignTurn(viewedPlayer, 1 - viewedPlayer);
                                  popState();
                                  return;
                              case 43:
                                  redraw(true);
                                  popState();
                                  return;
                              case 44:
                                  coinSprite.blinking = false;
                                  coinSprite.show();
                                  tossChoice = 0;
                                  redraw(true);
                                  popState();
                                  return;
                              default:
                                  break;
                          }
                      }
                      if (selection == 1 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                          switch (dialogId) {
                              case 23:
                              case 25:
                                  clearOverlays();
                                  switch (matchType) {
                                      case 1:
                                          currentPlayer = 0;
                                          otherPlayer = 1;
                                          resetStack(37);
                                          return;
                                      case 4:
                                          // A career match of type 4 does the same career counter
                                          // check as the win screen. Otherwise the next career
                                          // match loads as matchType 1 at the profile's rule
                                          // level.
                                          if (menuChoice == 1) {
                                              if (++profiles[profileSlot][4] >> 1 > 7 && !careerCompleted) {
                                                  profiles[profileSlot][0] = 4;
                                                  careerCompleted = true;
                                                  textScreenType = 1;
                                                  saveProfile(profileSlot);
                                                  saveProgress();
                                                  confirmWithSelect = true;
                                                  resetStack(66);
                                                  return;
                                              }
                                              matchType = 1;
                                              profiles[profileSlot][5] = 3;
                                              ruleLevel = profiles[profileSlot][2];
                                              prepareCareerMatch();
                                              loadMode = 1;
                                              resetStack(2);
                                              return;
                                          }
                                          currentPlayer = 0;
                                          otherPlayer = 1;
                                          menuPage = 3;
                                          saveProfile(profileSlot);
                                          saveProgress();
                                          resetStack(38);
                                          return;
                                      case 5:
                                          // In the tutorial, tutorial 0 leads to tutorial 1. After
                                          // that the match picked from the menu is set up and
                                          // loaded, with the closing message shown first if it has
                                          // not been shown yet.
                                          if (menuChoice != 10) {
                                              if (tutorialIndex == 0) {
                                                  tutorialPhase = 0;
                                                  tutorialIndex = 1;
                                                  replaceState(56);
                                                  return;
                                              }
                                              tutorialActive = false;
                                              saveProgress();
                                              if (menuChoice == 1) {
                                                  selectCharacter(playerCharacters[0]);
                                                  prepareCareerMatch();
                                              } else if (menuChoice == 0) {
                                                  setupQuickMatch(false);
                                                  nextState = 4;
                                              } else if (menuChoice == 2) {
                                                  currentPlayer = 1;
                                                  selectCharacter(savedCharacter);
                                                  cpuLevels[1] = savedCpuLevel;
                                                  nextState = 60;
                                              } else if (menuChoice == 3) {
                                                  nextState = 5;
                                              }
                                              loadMode = 1;
                                              if (!tutorialIntroShown) {
                                                  tutorialReturn = true;
                                                  tutorialIntroShown = true;
                                                  queueMessage(65540, 0);
                                                  setSoftKeys(-1, 131092);
                                                  for (int arrow = 0; arrow < optionCount; arrow++) {
                                                      menuArrows[arrow].hide();
                                                  }
                                                  if (menuItems[0] != null) {
                                                      clearMenu();
                                                      menuCursor.hide();
                                                  }
                                                  redraw(true);
                                                  pushState(40);
                                                  return;
                                              }
                                              resetStack(2);
                                              return;
                                          }
                                          menuPage = 10;
                                          replaceState(38);
                                          return;
                                      default:
                                          restorePanels();
                                          redraw(true);
                                          resetStack(37);
                                          return;
                                  }
                              case 27:
                              case 33:
                                  popState();
                                  return;
                              case 28:
                                  deleteMode = !deleteMode;
                                  setLabelText(titleLabel, getText(58));
                                  nextState = 53;
                                  loadMode = 2;
                                  resetStack(2);
                                  return;
                              case 29:
                                  clearOverlays();
                                  resetStack(37);
                                  return;
                              case 30:
                                  popState();
                                  return;
                              case 31:
                                  redraw(true);
                                  pushOutActive = false;
                                  pushOutOffered = false;
                                  popState();
                                  return;
                              case 32:
                                  {
                                      redraw(true);
                                      safetyOffered = false;
                                      powerBars[currentPlayer].hide();
                                      clearSafety();
                                      popState();
                                      return;
                                  }
                              case 42:
                                  redraw(true);
                                  assignTurn(1 - viewedPlayer, viewedPlayer);
                                  popState();
                                  return;
                              case 43:
                                  redraw(true);
                                  ballInHand = false;
                                  popState();
                                  return;
                              case 44:
                                  coinSprite.blinking = false;
                                  coinSprite.show();
                                  tossChoice = 1;
                                  redraw(true);
                                  popState();
                                  return;
                              default:
                                  break;
                          }
                      }
                      // The third option closes the dialog and leaves dialogOpen set for state 22.
                      if (selection == 2 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                          setSoftKeys(131088, -1);
                          dialogOpen = true;
                          redraw(true);
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  inGame = true;
                  buildMenu(0);
                  screenFrame.dirty = true;
                  System.out.println("haiiiiii");
                  openDialog();
                  setSoftKeys(-1, 131089);
                  if (cueBall.sprite.isVisible()) {
                      // The cue ball is hidden under the dialog and shown again on leave only if
                      // it was visible before.
                      cueBallWasVisible = true;
                      cueBall.sprite.hide();
                  }
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  if (cueBallWasVisible) {
                      cueBall.sprite.show();
                      cueBallWasVisible = false;
                  }
                  for (int arrow = 0; arrow < optionCount; arrow++) {
                      menuArrows[arrow].hide();
                  }
                  if (menuItems[0] != null) {
                      clearMenu();
                      menuCursor.hide();
                  }
                  if (pauseRequested) {
                      pauseRequested = false;
                  }
              }
              return;
          case 29:
              if (event == 1) {
                  updateMenu(false, false);
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          replaceState(70);
                          return;
                      }
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  buildMenu(4);
                  setSoftKeys(131088, 131089);
                  menuCursor.show();
                  return;
              }
              if (event == 2) {
                  clearMenu();
                  menuCursor.hide();
              }
              return;
          case 32:
              if (event == 1) {
                  int dir = 0;
                  if ((keyState & ~previousKeys & (keyMasks[2] | keyMasks[4])) != 0) {
                      dir = -1;
                  }
                  if ((keyState & ~previousKeys & (keyMasks[3] | keyMasks[5])) != 0) {
                      dir = 1;
                  }
                  if (dir != 0) {
                      portraits[selection].hide();
                      // Selection wraps, so with nine characters (0 - 1 + 9) % 9 = 8. Player 0's
                      // character is skipped when player 2 picks in matchType 2 and when picking
                      // for a computer player. Each skip moves one more step in the same
                      // direction.
                      selection = (selection + dir + optionCount) % optionCount;
                      if (matchType == 2 && playerCharacters[0] == selection && currentPlayer == 1) {
                          selection = (selection + dir + optionCount) % optionCount;
                      }
                      if (cpuLevels[currentPlayer] != -1 && selection == playerCharacters[0]) {
                          selection = (selection + dir + optionCount) % optionCount;
                      }
                      portraits[selection].show();
                      selectFrame.dirty = true;
                      // A locked character shows text 327689 and hides the details and the select
                      // key. An unlocked one shows its own texts, with the detail line
                      // right-aligned to x 210.
                      setLabelText(menuItems[0], isCharacterUnlocked(selection) ? getText(327680 + selection) : getText(327689));
                      if (isCharacterUnlocked(selection)) {
                          if (!hasSoftKey(0)) {
                              setSoftKeys(131088, 131089);
                          }
                          setLabelText(menuItems[4], getText(327690));
                          menuItems[4].show();
                          setLabelText(menuItems[5], getText(327691 + selection));
                          menuItems[5].setPosition(210 - textWidth(getText(327691 + selection)), 178 + lineOffset);
                          menuItems[5].show();
                      } else {
                          if (hasSoftKey(0)) {
                              setSoftKeys(131088, -1);
                          }
                          menuItems[4].hide();
                          menuItems[5].hide();
                      }
                      menuItems[0].dirty = true;
                      menuItems[4].dirty = true;
                      menuItems[5].dirty = true;
                  }
                  if (acceptInput) {
                      // Only an unlocked character can be chosen.
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0 && isCharacterUnlocked(selection)) {
                          System.out.println("2222222222222222222222222222");
                          selectCharacter(selection);
                          replaceState(33);
                          return;
                      }
                      // Back from a career goes to name entry (34), and back from player 0 goes to
                      // the menu page. Otherwise the choice restarts after resetSelection.
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          selectFrame.hide();
                          portraits[selection].hide();
                          if (matchType == 1) {
                              replaceState(34);
                              return;
                          }
                          if (currentPlayer == 0) {
                              replaceState(38);
                              return;
                          }
                          resetSelection();
                          replaceState(32);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  freeMenuGraphics();
                  redraw(true);
                  for (int slot = 0; slot < 9; slot++) {
                      loadPortrait(slot);
                  }
                  buildCharacterSelect();
                  setSoftKeys(131088, 131089);
                  return;
              }
              if (event == 2) {
                  disposeItem(menuItems[0]);
                  disposeItem(menuItems[1]);
                  disposeItem(menuItems[2]);
                  disposeItem(menuItems[3]);
                  disposeItem(menuItems[4]);
                  disposeItem(menuItems[5]);
              }
              return;
          case 33:
              if (event == 1) {
                  // The frame colour is 3355545 on every fourth frame and 16711680 on the other
                  // three.
                  graphics.setColor((frameCount & 3) == 0 ? 3355545 : 16711680);
                  graphics.setClip(165, 102, 49, 73);
                  graphics.drawRect(165, 102, 48, 72);
                  graphics.drawRect(166, 103, 46, 70);
                  // After the 1 s timer, a career goes to the rule choice (36) for player 0, or
                  // loads the versus screen (60) for the opponent. Other modes go on to the second
                  // player's choice (32) or the rule choice (36).
                  if (acceptInput && isTimerDone()) {
                      if (matchType == 1) {
                          if (currentPlayer == 0) {
                              replaceState(36);
                              return;
                          }
                          nextState = 60;
                          loadMode = 1;
                          replaceState(2);
                          return;
                      }
                      if (currentPlayer == 0) {
                          replaceState(32);
                          return;
                      }
                      replaceState(36);
                  }
                  return;
              }
              if (event == 0) {
                  startTimer(1000L);
                  return;
              }
              if (event == 2) {
                  clearTimer();
                  clearSafety();
                  selectFrame.hide();
                  portraits[selection].hide();
                  redraw(true);
                  clearCaches();
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  loadMenuGraphics();
              }
              return;
          case 34:
              if (event == 1) {
                  int done = 0;
                  // Name entry edits up to 5 characters, with the cursor at 0 to 4. Moving right
                  // onto the end appends 'a', so the cursor always stays inside the buffer and
                  // charAt below is in range. Right or fire on position 4 sets done.
                  if ((keyState & ~previousKeys & keyMasks[4]) != 0 && selection > 0) {
                      selection--;
                  }
                  if ((keyState & ~previousKeys & (keyMasks[0] | keyMasks[5])) != 0) {
                      if (selection < 4) {
                          selection++;
                          if (selection == profileNames[profileSlot][0].length()) {
                              profileNames[profileSlot][0].append('a');
                          }
                      } else {
                          done = 1;
                      }
                  }
                  char current = profileNames[profileSlot][0].charAt(selection);
                  // Letters cycle through a to z. After the first position a space sits between z
                  // and a: 'a' down gives ' ' and ' ' down gives 'z'. The first position wraps
                  // between z and a directly, so it never becomes a space this way.
                  if ((keyState & ~previousKeys & keyMasks[2]) != 0) {
                      char next;
                      if (current == 'a') {
                          if (selection == 0) {
                              next = 'z';
                          } else {
                              next = ' ';
                          }
                      } else if (current == ' ') {
                          next = 'z';
                      } else {
                          next = (char) (current - 1);
                      }
                      profileNames[profileSlot][0].setCharAt(selection, next);
                  } else if ((keyState & ~previousKeys & keyMasks[3]) != 0) {
                      char next;
                      if (current == 'z') {
                          if (selection == 0) {
                              next = 'a';
                          } else {
                              next = ' ';
                          }
                      } else if (current == ' ') {
                          next = 'a';
                      } else {
                          next = (char) (current + 1);
                      }
                      profileNames[profileSlot][0].setCharAt(selection, next);
                  }
                  drawProfileName(graphics, profileSlot);
                  drawProfileBox(graphics, profileSlot);
                  drawNameCursor(graphics, profileSlot, selection);
                  if (acceptInput) {
                      String name;
                      // The name is trimmed and only a non-empty result is accepted. The trimmed
                      // copy replaces the buffer before the character choice (32) opens. An
                      // all-blank name keeps the player on this screen.
                      if ((done != 0 || (keyState & ~previousKeys & keyMasks[1]) != 0)
                              && (name = profileNames[profileSlot][0].toString().trim()).length() != 0) {
                          profileNames[profileSlot][0] = new StringBuffer(name);
                          replaceState(32);
                          return;
                      }
                      // Back sets the profile slot's status to 0 and returns to the profile list
                      // through the loading state.
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          profiles[profileSlot][0] = 0;
                          nextState = 53;
                          loadMode = 2;
                          resetStack(2);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  selection = 0;
                  setSoftKeys(131088, 68);
                  // Status 1 marks a profile being created. Back on the rule screen turns status 1
                  // back to 0.
                  profiles[profileSlot][0] = 1;
                  if (profileNames[profileSlot][0].length() == 0) {
                      profileNames[profileSlot][0].append('a');
                  }
                  drawMenuBackground(graphics);
                  drawProfileBox(graphics, profileSlot);
                  drawTitle(graphics, getText(67), 120, 5, 0);
                  return;
              }
              if (event == 2) {
                  redraw(true);
                  clearCaches();
              }
              return;
          case 35:
              if (event == 1) {
                  if (!isQueueEmpty()) {
                      pushState(40);
                      return;
                  }
                  if (wagerIntro) {
                      setSoftKeys(-1, 131089);
                      drawWagerBackground(graphics);
                      wagerLabel.show();
                      wagerIntro = false;
                  }
                  // The wager can only change when entry 3 of the profile covers minWager. After
                  // each change it is clamped to minWager..maxWager.
                  if (profiles[profileSlot][3] >= minWager && isKeyDown(keyMasks[2] | keyMasks[5])) {
                      changeWager(1);
                      if (wager > maxWager) {
                          wager = maxWager;
                      }
                      setLabelText(wagerLabel, new StringBuffer().append("^l ").append(formatText(getText(131136), wager)).append(" ^r").toString());
                  } else if (profiles[profileSlot][3] >= minWager && isKeyDown(keyMasks[3] | keyMasks[4])) {
                      changeWager(-1);
                      if (wager < minWager) {
                          wager = minWager;
                      }
                      setLabelText(wagerLabel, new StringBuffer().append("^l ").append(formatText(getText(131136), wager)).append(" ^r").toString());
                  }
                  // Fire accepts the wager and starts the match: the coin toss (72) for ruleSet 1,
                  // the break (3) otherwise. The wager is deducted later, in state 61.
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      breakPlaced = false;
                      turnStarted = true;
                      replaceState(ruleSet == 1 ? 72 : 3);
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  if (cueBall.sprite.isVisible()) {
                      cueBallWasVisible = true;
                      cueBall.sprite.hide();
                  }
                  redraw(true);
                  // The limits come from the wagerLimits row entry 4 >> 1, and the upper limit is
                  // also capped by entry 3. Row limits 50..500 with 300 in entry 3 give 50..300.
                  int level = profiles[profileSlot][4] >> 1;
                  wager = 0;
                  lastBalance = 0;
                  minWager = wagerLimits[level][0];
                  maxWager = Math.min(wagerLimits[level][1], profiles[profileSlot][3]);
                  wager = minWager;
                  wagerLabel = profiles[profileSlot][3] >= minWager
                          ? createLabel(new StringBuffer().append("^l ").append(formatText(getText(131136), wager)).append(" ^r")
                          .toString()) : createLabel(wrapText(getText(131083), 165));
                  // When no wager can be placed, the label sits 12 px lower and shows text 131083
                  // wrapped to 165 px.
                  int labelY = profiles[profileSlot][3] >= minWager ? 115 : 127;
                  wagerLabel.init(39, 120, labelY + 21, -99, -99, 1, -99, 2, false);
                  // wagerIntro is true whenever this enter event ends. So the first update after
                  // any queued message draws the background and shows the label.
                  if (wagerIntro) {
                      setSoftKeys(-1, 131092);
                      queueMessage(65538, 0);
                      return;
                  }
                  setSoftKeys(131088, 131089);
                  wagerIntro = true;
                  return;
              }
              if (event == 2) {
                  if (cueBallWasVisible) {
                      cueBall.sprite.show();
                      cueBallWasVisible = false;
                  }
                  redraw(true);
                  disposeItem(wagerLabel);
                  wagerLabel = null;
                  // lastBalance records entry 3 on exit. A balance below minWager leaves no wager
                  // standing.
                  lastBalance = profiles[profileSlot][3];
                  if (lastBalance < minWager) {
                      wager = 0;
                  }
                  wagerIntro = false;
              }
              return;
          case 36:
              if (event == 1) {
                  updateMenu(false, false);
                  // menuRebuild is set when returning from the rule text (69), so the menu is
                  // rebuilt on the first frame back.
                  if (menuRebuild) {
                      menuRebuild = false;
                      if (menuChoice == 10) {
                          resumeGame();
                      }
                      redraw(true);
                      setSoftKeys(131088, 131089);
                      buildMenu(7);
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          System.out.println("kkkkkkkkkkkkkkk");
                          if (menuChoice == 10) {
                              suspendGame();
                          }
                          menuFlag = 1;
                          // The career and two-player paths stop the audio and sleep 50 ms and
                          // then 250 ms around resetAudio(5). The thread running this method is
                          // blocked for 300 ms.
                          if (menuChoice == 1 || menuChoice == 2) {
                              stopAudio();
                              try {
                                  Thread.sleep(50L);
                              } catch (Exception ex) {}
                              resetAudio(5);
                              try {
                                  Thread.sleep(250L);
                              } catch (Exception ex) {}
                          }
                          // Selection 0, 1 or 2 sets ruleSet and ruleLevel to that number.
                          // assistOn is turned on for 1, off for 0, and left as it is for 2.
                          switch (selection) {
                              case 0:
                                  ruleSet = 0;
                                  ruleLevel = 0;
                                  assistOn = false;
                                  break;
                              case 1:
                                  ruleSet = 1;
                                  ruleLevel = 1;
                                  assistOn = true;
                                  break;
                              case 2:
                                  ruleSet = 2;
                                  ruleLevel = 2;
                                  break;
                              default:
                                  break;
                          }
                          // From the help pages (menuChoice 7 or 10), the choice only opens that
                          // rule's text. The title id is 196608 + 2 * ruleSet and the body id is
                          // one above it, so ruleSet 2 gives 196612 and 196613.
                          if (menuChoice == 7 || menuChoice == 10) {
                              menuRebuild = true;
                              clearMenu();
                              pageTitle = getText(196608 + (ruleSet << 1));
                              pageText = getText(196608 + (ruleSet << 1) + 1);
                              confirmWithSelect = false;
                              textScreenType = 3;
                              pushState(69);
                              return;
                          }
                          switch (matchType) {
                              case 1:
                                  // A career stores character, rule level and status 2 in the
                                  // profile, then loads the intro text screen (66).
                                  profiles[profileSlot][1] = playerCharacters[0];
                                  profiles[profileSlot][2] = ruleLevel;
                                  profiles[profileSlot][0] = 2;
                                  saveProfile(profileSlot);
                                  textScreenType = 0;
                                  confirmWithSelect = true;
                                  nextState = 66;
                                  loadMode = 1;
                                  replaceState(2);
                                  return;
                              case 2:
                              case 3:
                                  // A tutorial-mode match against a computer saves the opponent
                                  // and runs tutorial 0 first. State 56 or dialog 25 puts the
                                  // saved opponent back afterwards.
                                  if (matchType == 3 && tutorialActive) {
                                      savedCharacter = playerCharacters[1];
                                      savedCpuLevel = cpuLevels[1];
                                      tutorialIndex = 0;
                                      nextState = 56;
                                  } else {
                                      nextState = 60;
                                  }
                                  breakPlaced = false;
                                  loadMode = 1;
                                  replaceState(2);
                                  return;
                              default:
                                  break;
                          }
                      }
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          if (menuChoice == 1) {
                              if (profiles[profileSlot][0] == 1) {
                                  profiles[profileSlot][0] = 0;
                              }
                              replaceState(53);
                              return;
                          }
                          if (menuChoice == 7 || menuChoice == 10) {
                              if (menuChoice == 7) {
                                  popState();
                                  return;
                              }
                              replaceState(29);
                              return;
                          }
                          resetSelection();
                          replaceState(32);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  menuRebuild = false;
                  setSoftKeys(131088, 131089);
                  buildMenu(7);
                  screenFrame.dirty = true;
                  return;
              }
              if (event == 2) {
                  menuRebuild = false;
                  clearMenu();
                  pageText = null;
                  redraw(true);
              }
              return;
          case 37:
              if (event == 1) {
                  updateMainMenu();
                  // cheatCodeEntered is set when keyMasks[24 + cheatProgress] is newly pressed.
                  // Any other new key resets cheatProgress to 0.
                  if (!cheatCodeEntered && (keyState & ~previousKeys & keyMasks[24 + cheatProgress]) != 0) {
                      cheatCodeEntered = true;
                  } else if ((keyState & ~previousKeys) != 0) {
                      cheatProgress = 0;
                  }
                  setSoftKeys(-1, 131089);
                  if (acceptInput) {
                      firstMenuVisit = false;
                      menuConfirmed = true;
                      // A menu choice is acted on only once the menu animation step is 5.
                      if (menuAnimStep == 5) {
                          menuRebuild = true;
                          menuReady = false;
                          for (int item = 0; item < menuItemCount; item++) {
                              menuItems[item].hide();
                          }
                          menuLogo.hide();
                          arrowUp.hide();
                          arrowDown.hide();
                          clipRect[0] = 0;
                          clipRect[1] = 0;
                          clipRect[2] = 240;
                          clipRect[3] = 320;
                          int choice = selection;
                          // When hasAdUrl is false, selections from 5 up map to the next choice:
                          // selection 5 gives choice 6, so choice 5 (state 77) cannot be reached.
                          if (!hasAdUrl && selection >= 5) {
                              choice++;
                          }
                          menuChoice = choice;
                          menuPage = menuChoice;
                          menuConfirmed = false;
                          switch (choice) {
                              case 0:
                                  setupQuickMatch(true);
                                  needsRefresh = true;
                                  loadMode = 1;
                                  replaceState(2);
                                  return;
                              case 1:
                                  matchType = 1;
                                  breakDone = false;
                                  currentPlayer = 0;
                                  playerNames[0] = "";
                                  playerNames[1] = "";
                                  cpuLevels[0] = -1;
                                  cpuLevels[1] = 0;
                                  nextState = 53;
                                  loadMode = 2;
                                  replaceState(2);
                                  return;
                              case 2:
                              case 3:
                              case 10:
                                  clearMenu();
                                  pushState(38);
                                  return;
                              case 4:
                                  replaceState(52);
                                  return;
                              case 5:
                                  playEffect(0, true, 1);
                                  shopSelection = 0;
                                  replaceState(77);
                                  return;
                              case 6:
                                  clearMenu();
                                  pushState(38);
                                  return;
                              case 7:
                                  clearMenu();
                                  pushState(29);
                                  return;
                              case 8:
                                  clearMenu();
                                  textScreenType = 2;
                                  confirmWithSelect = false;
                                  pushState(66);
                                  return;
                              case 9:
                                  clearMenu();
                                  dialogId = 30;
                                  pushState(28);
                                  break;
                              default:
                                  break;
                          }
                      }
                  }
                  return;
              }
              if (event == 0) {
                  if (firstMenuVisit) {
                      menuStartTime = System.currentTimeMillis();
                  }
                  inMainMenu = true;
                  clearCaches();
                  if (!graphicsLoaded) {
                      loadMenuGraphics();
                  }
                  inGame = false;
                  menuFlag = 1;
                  setSoftKeys(-1, 131089);
                  lastTick = -1L;
                  lastInputTime = inputTime;
                  // All key tracking is cleared so a key still down from the previous screen does
                  // not count as a new press on the menu.
                  keyState = 0;
                  previousKeys = 0;
                  heldKeys = 0;
                  keyState ^= keyState;
                  keyState &= ~keyMasks[6];
                  currentPlayer = 0;
                  MenuItem.applyTheme(playerThemes[currentPlayer]);
                  menuRebuild = true;
                  buildMainMenu();
                  layoutMainMenu();
                  menuLogo.show();
                  // The scroll arrows sit just above and just below the menu's clip rectangle.
                  arrowUp.setPosition(120, clipRect[1] - 4);
                  arrowUp.show();
                  arrowDown.setPosition(120, clipRect[1] + clipRect[3]);
                  arrowDown.show();
                  storePoint(scrollVector, 16384, 0);
                  if (cueBall != null) {
                      cueBall.sprite.hide();
                  }
                  pausedInPlacing = false;
                  ballInHand = false;
                  startMusic(menuTrack);
                  loadResource(129);
                  playSound(-1);
                  inMainMenuScreen = true;
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  menuLogo.hide();
                  menuLogo = null;
                  menuGlow.hide();
                  menuGlow = null;
                  // keepMenuText lets the next screen keep the menu items built here.
                  if (!keepMenuText) {
                      clearMenu();
                  }
                  inMainMenuScreen = false;
                  saveSettings(1);
                  menuRebuild = false;
                  arrowUp.hide();
                  arrowDown.hide();
                  redraw(true);
                  inMainMenu = false;
                  releaseResource(129);
                  playSound(-1);
              }
              return;
          case 38:
              if (event == 1) {
                  switch (menuPage) {
                      case 3:
                          updateOpponentList();
                          break;
                      case 6:
                          {
                              updateMenu(false, true);
                              // Themes are edited for the current player when that player is
                              // player-controlled, and for player 0 otherwise.
                              int player = 0;
                              if (cpuLevels[currentPlayer] == -1) {
                                  player = currentPlayer;
                              }
                              // Fire or left/right cycles the theme. A locked theme can be
                              // previewed but is stored on leave only if it is unlocked.
                              if (selection < optionCount && (keyState & ~previousKeys & (keyMasks[6] | keyMasks[4] | keyMasks[5])) != 0) {
                                  cycleTheme(player);
                                  if (soundChoice) {
                                      playEffect(5, true, 1);
                                  }
                              }
                              drawThemePreview();
                              break;
                          }
                      default:
                          {
                              updateMenu(false, false);
                              break;
                          }
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          pageSwitch: switch (menuPage) {
                              case 2:
                                  switch (selection) {
                                      case 0:
                                          matchType = 3;
                                          breakDone = false;
                                          currentPlayer = 0;
                                          playerNames[0] = "";
                                          playerNames[1] = "";
                                          cpuLevels[0] = -1;
                                          cpuLevels[1] = 0;
                                          resetStack(32);
                                          return;
                                      case 1:
                                          matchType = 2;
                                          breakDone = false;
                                          currentPlayer = 0;
                                          playerNames[0] = getText(131117);
                                          playerNames[1] = getText(131118);
                                          cpuLevels[0] = -1;
                                          cpuLevels[1] = -1;
                                          resetStack(32);
                                          return;
                                      default:
                                          break pageSwitch;
                                  }
                              case 3:
                                  currentPlayer = 1;
                                  selectCharacter(4);
                                  // opponentList holds only unlocked opponent indices, in order,
                                  // so opponentCursor chooses among unlocked opponents. Player 1
                                  // is first set to character 4 and replaced from index 6 on.
                                  opponentIndex = opponentList[opponentCursor];
                                  if (opponentIndex >= 6) {
                                      selectCharacter(0 + (opponentIndex - 6));
                                  }
                                  currentPlayer = 0;
                                  otherPlayer = 1;
                                  selectCharacter(opponentIndex == 6 ? 4 : 0);
                                  if (tutorialActive) {
                                      tutorialIndex = 0;
                                      nextState = 56;
                                  } else {
                                      nextState = 5;
                                  }
                                  loadMode = 1;
                                  stopAudio();
                                  try {
                                      Thread.sleep(50L);
                                  } catch (Exception ex) {}
                                  resetAudio(5);
                                  try {
                                      Thread.sleep(250L);
                                  } catch (Exception ex) {}
                                  resetStack(2);
                                  return;
                              case 10:
                                  tutorialActive = false;
                                  tutorialIntroShown = true;
                                  tutorialReturn = false;
                                  tutorialIndex = selection;
                                  currentPlayer = 0;
                                  selectCharacter(0);
                                  nextState = 56;
                                  loadMode = 1;
                                  stopAudio();
                                  try {
                                      Thread.sleep(50L);
                                  } catch (Exception ex) {}
                                  resetAudio(5);
                                  try {
                                      Thread.sleep(250L);
                                  } catch (Exception ex) {}
                                  resetStack(2);
                                  return;
                              default:
                                  break;
                          }
                      }
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          if (menuPage == 6) {
                              saveProgress();
                              popState();
                              return;
                          }
                          // Back from pages 3, 10 and 2 rebuilds the stack at the main menu. Page
                          // 6 saves and pops back to whichever state opened it. Other pages
                          // replace this state with the main menu.
                          if (menuPage == 3 || menuPage == 10 || menuPage == 2) {
                              resetStack(37);
                              return;
                          }
                          replaceState(37);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  switch (menuPage) {
                      case 2:
                          buildMenu(9);
                          menuCursor.show();
                          break;
                      case 3:
                          opponentIndex = 0;
                          opponentCursor = 0;
                          opponentCount = 0;
                          buildMenu(10);
                          // Bit n of unlockedMask lists opponent n, so mask 0b1011 lists 0, 1 and
                          // 3. The down arrow shows only when more than 6 are listed.
                          for (int opponent = 0; opponent < opponentNames.length; opponent++) {
                              if ((unlockedMask & 1 << opponent) != 0) {
                                  opponentList[opponentCount++] = (byte) opponent;
                              }
                          }
                          arrowDown.setPosition(120, menuItems[5].y + (ImageBank.banks[35].bounds[2] & 0xff) + 2);
                          arrowUp.setPosition(120, menuItems[0].y - 3);
                          arrowUp.anchor = 7;
                          arrowDown.anchor = 7;
                          if (opponentCount > 6) {
                              arrowDown.show();
                          }
                          break;
                      case 6:
                          {
                              buildMenu(3);
                              int player = 0;
                              if (cpuLevels[currentPlayer] == -1) {
                                  player = currentPlayer;
                                  MenuItem.applyTheme(playerThemes[player]);
                              } else {
                                  MenuItem.applyTheme(playerThemes[0]);
                              }
                              selectedTheme = playerThemes[player];
                              int themeOffset = MenuItem.themeData[selectedTheme][5];
                              menuItems[5].offset = themeOffset;
                              // A locked theme's sample blinks.
                              menuItems[5].blinking = (1 << selectedTheme & unlockedThemes) == 0;
                              break;
                          }
                      case 10:
                          buildMenu(8);
                          break;
                      default:
                          break;
                  }
                  redraw(true);
                  if (menuPage != 6) {
                      setSoftKeys(131088, 131089);
                      return;
                  }
                  setSoftKeys(131088, -1);
                  return;
              }
              if (event == 2) {
                  switch (menuPage) {
                      case 2:
                          {
                              menuCursor.hide();
                              break;
                          }
                      case 3:
                          {
                              matchResult = 3;
                              arrowUp.anchor = 7;
                              arrowDown.anchor = 7;
                              arrowUp.hide();
                              arrowDown.hide();
                              break;
                          }
                      case 6:
                          {
                              int player = 0;
                              if (cpuLevels[currentPlayer] == -1) {
                                  player = currentPlayer;
                              }
                              // Only an unlocked theme is stored for the player, but the stored
                              // theme is applied either way.
                              if ((1 << selectedTheme & unlockedThemes) != 0) {
                                  playerThemes[player] = selectedTheme;
                              }
                              MenuItem.applyTheme(playerThemes[player]);
                              break;
                          }
                      default:
                          break;
                  }
                  clearMenu();
              }
              return;
          case 40:
              if (event == 1) {
                  if (acceptInput) {
                      // A message for side 1 first scrolls the view to player 1; side 2 scrolls it
                      // to player 0.
                      if (messageSides[messageIndex] == 1 && viewedPlayer != 1) {
                          viewedPlayer = 1;
                          pushState(65);
                          return;
                      }
                      if (messageSides[messageIndex] == 2 && viewedPlayer != 0) {
                          viewedPlayer = 0;
                          pushState(65);
                          return;
                      }
                      // The box opens on the first update rather than on enter, after any view
                      // scroll above has finished.
                      if (messageIntro) {
                          messageIntro = false;
                          openMessage(messageTexts[messageIndex], messageSides[messageIndex]);
                          layoutMessage();
                      }
                      // keyMasks[2] pages back and is tested first, so it never counts as the
                      // any-key press below.
                      if ((keyState & ~previousKeys & keyMasks[2]) != 0) {
                          pageMessageBack();
                          messageBox.dirty = true;
                          messageArrow.dirty = true;
                          return;
                      }
                      if ((keyState & ~previousKeys) != 0) {
                          messageBox.dirty = true;
                          messageArrow.dirty = true;
                          // Any other new key pages forward. The message is done when the box
                          // offset + 4 reaches messageEnd. After the tutorial's closing message,
                          // the whole stack is rebuilt at nextState.
                          if (messageBox.offset + 4 >= messageEnd) {
                              redraw(true);
                              if (tutorialReturn) {
                                  tutorialReturn = false;
                                  tutorialActive = false;
                                  clearOverlays();
                                  resetStack(nextState);
                                  return;
                              }
                              popState();
                              return;
                          }
                          pageMessageForward();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  messageIntro = true;
                  // The cue ball is hidden only when -3112960 < y < -1372160, and is shown again
                  // on leave.
                  if (cueBall.sprite.isVisible() && cueBall.y > -3112960 && cueBall.y < -1372160) {
                      cueBallWasVisible = true;
                      cueBall.sprite.hide();
                  }
                  messageIndex = nextMessage();
                  if (cueActor.sprite.isVisible()) {
                      cueActor.sprite.suspended = true;
                      aimGuide.suspended = true;
                      if (!overviewMap.isVisible()) {
                          cueActor.sprite.dirty = true;
                          aimGuide.dirty = true;
                      }
                  }
                  setSoftKeys(-1, 131092);
                  return;
              }
              if (event == 2) {
                  messageIndex = -1;
                  if (cueBallWasVisible) {
                      cueBall.sprite.show();
                      cueBallWasVisible = false;
                  }
                  closeMessage();
                  if (cueActor != null && !overviewMap.isVisible()) {
                      cueActor.sprite.suspended = false;
                      aimGuide.suspended = false;
                  }
                  pauseRequested = false;
              }
              return;
          case 41:
              if (event == 1) {
                  if (acceptInput) {
                      // The top state's leave event runs, then its slot is set to -1 and the enter
                      // event for -1 runs. stackTop does not change.
                      handleStateEvent(stateStack[stackTop], 2, false);
                      stateStack[stackTop] = -1;
                      handleStateEvent(-1, 0, false);
                  }
                  return;
              }
              if (event != 0) {
                  if (event == 2) {
                      exitRequested = false;
                  }
                  return;
              }
              break;
          case 42:
              if (event == 1) {
                  updateScene();
                  if (acceptInput) {
                      // Holding keyMasks[18] keeps moving the end to 1000 ms from now. The state
                      // pops once the 1000 ms timer has run out and the key is released.
                      if ((keyState & keyMasks[18]) != 0) {
                          holdUntil = nowMillis + 1000L;
                          holdActive = true;
                          return;
                      }
                      if (!isTimerDone()) {
                          holdActive = true;
                          return;
                      }
                      updateScene();
                      popState();
                  }
                  return;
              }
              if (event == 0) {
                  startTimer(1000L);
                  // The actor after the cue ball is remembered here and restored on leave.
                  rememberActor(cueBall.next);
                  return;
              }
              if (event == 2) {
                  clearTimer();
                  redraw(true);
                  restoreActor(cueBall.next);
              }
              return;
          case 43:
              if (event == 1) {
                  // The placement script runs one step per frame. A stepQueue entry of -1 at
                  // stepIndex means the script has ended.
                  runScript(stepQueue[stepIndex], 1, true);
                  cueActor.update();
                  // When the script ends, the hint switches to animation 2 and a 500 ms timer
                  // starts. Before that, the hint starts blinking after more than 3 hint ticks.
                  if (stepQueue[stepIndex] == -1 && hintSprite.animation != 2) {
                      hintSprite.setAnimation(2);
                      startTimer(500L);
                  } else if (hintTicks > 3 && hintSprite.animation == 0) {
                      hintSprite.setAnimation(1);
                      hintSprite.blinking = true;
                  }
                  updateScene();
                  if (acceptInput && stepQueue[stepIndex] == -1 && isTimerDone()) {
                      // An overlapping cue ball is pushed 65536 along x each frame until it is
                      // free.
                      if (!Actor.overlapsAny(cueBall)) {
                          // On the first pass the found spot becomes restPos, the ball goes back
                          // to savedCuePos, and state 58 shows the move with nextState -1. When
                          // state 58 pops, ballPlaced is set and the second pass commits the shot
                          // at the last power.
                          if (!ballPlaced) {
                              ballPlaced = true;
                              nextState = -1;
                              storePoint(cueBall.restPos, cueBall.x, cueBall.y);
                              cueBall.placeAt(savedCuePos[0], savedCuePos[1]);
                              pushState(58);
                              return;
                          }
                          placeMarker.sprite.setAnimation(0);
                          playEffect(8, false, 1);
                          shotTaken = true;
                          power = lastPower;
                          popState();
                          return;
                      }
                      cueBall.push(65536, 0);
                  }
                  return;
              }
              if (event == 0) {
                  cueActor.sprite.animation = 0;
                  setSoftKeys(-1, 131093);
                  cueBall.pocketed = false;
                  cueBall.offTable = false;
                  cueBall.spinX = 0;
                  cueBall.spinY = 0;
                  cueBall.sprite.setAnimation(2);
                  cueBall.state = 3;
                  storePoint(savedCuePos, cueBall.x, cueBall.y);
                  // On the break the script starts from a fixed spot; otherwise it starts from the
                  // opponent character's spot. levelData holds 14 ints per character, with entries
                  // 9 and 10 as x and y, so character 2 uses indices 37 and 38.
                  if (breakShot) {
                      cueBall.x = 1196032;
                      cueBall.y = -3112960;
                  } else {
                      cueBall.x = levelData[playerCharacters[1] * 14 + 9];
                      cueBall.y = levelData[playerCharacters[1] * 14 + 10];
                  }
                  hudDirty = true;
                  stepIndex = 0;
                  stepQueue[0] = 0;
                  runScript(0, 0, false);
                  hintSprite.setPosition(viewX + 160, viewY + 136);
                  hintSprite.setAnimation(0);
                  hintSprite.blinking = false;
                  hintSprite.show();
                  return;
              }
              if (event == 2) {
                  cueActor.update();
                  if (cueBallReset) {
                      cueBallReset = false;
                      redraw(true);
                  }
                  cueActor.sprite.show();
                  placeMarker.pocketed = true;
                  hintSprite.hide();
                  hintTicks = 0;
                  clearTimer();
                  ballPlaced = true;
              }
              return;
          case 44:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  runScript(stepQueue[stepIndex], 1, true);
                  if (pausedInTurnMsg) {
                      pausedInTurnMsg = false;
                      hintSprite.show();
                      cueActor.sprite.show();
                  }
                  cueActor.update();
                  if (stepQueue[stepIndex] == -1 && hintSprite.animation != 2) {
                      hintSprite.setAnimation(2);
                      startTimer(500L);
                  } else if (hintTicks >= 3 && hintSprite.animation == 0) {
                      hintSprite.setAnimation(1);
                      hintSprite.blinking = true;
                  }
                  if (acceptInput) {
                      // Precedence means a pause request always pauses, while the pause key pauses
                      // only when pauseLocked is false.
                      if (!pauseLocked && (keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInTurnMsg = true;
                          hintSprite.hide();
                          hintTicks = 0;
                          cueActor.sprite.hide();
                          pushState(26);
                          return;
                      }
                      if (stepQueue[stepIndex] == -1 && isTimerDone()) {
                          // An active safety ends the turn here with message 65608 and goes
                          // straight to the turn result (22).
                          if (safetyActive) {
                              queueMessage(65608, 1);
                              replaceState(22);
                              return;
                          }
                          safetyOffered = false;
                          powerBars[currentPlayer].show();
                          shotTaken = true;
                          power = lastPower;
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  pauseLocked = false;
                  setSoftKeys(-1, 131093);
                  pausedInTurnMsg = false;
                  stepIndex = 0;
                  stepQueue[0] = 0;
                  runScript(0, 0, false);
                  cueActor.update();
                  cueActor.sprite.show();
                  aimGuide.hide();
                  hintSprite.setPosition(viewX + 160, viewY + 136);
                  hintSprite.setAnimation(0);
                  hintSprite.blinking = false;
                  hintSprite.show();
                  cueActor.sprite.suspended = true;
                  cueActor.sprite.dirty = true;
                  return;
              }
              if (event == 2) {
                  hintSprite.hide();
                  cueActor.sprite.suspended = false;
                  redraw(true);
                  hintTicks = 0;
                  clearTimer();
              }
              return;
          case 52:
              if (event == 1) {
                  drawScores(true, refreshScores);
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[7]) != 0) {
                      replaceState(37);
                  }
                  return;
              }
              if (event == 0) {
                  freeMenuGraphics();
                  clearCaches();
                  System.gc();
                  // All nine portraits are loaded for the score table. The leave event clears the
                  // caches and reloads the menu graphics.
                  for (int slot = 0; slot < 9; slot++) {
                      loadPortrait(slot);
                  }
                  portraits[playerCharacters[0]].configure(false, (byte) 1);
                  redraw(true);
                  loadScores();
                  setSoftKeys(131088, -1);
                  saveSettings(1);
                  scorePage = 0;
                  refreshScores = true;
                  drawScores(true, true);
                  startTimer(500L);
                  return;
              }
              if (event == 2) {
                  scoreHighlight = -1;
                  clearTimer();
                  redraw(true);
                  clearCaches();
                  loadMenuGraphics();
              }
              return;
          case 53:
              if (event == 1) {
                  if (titleLabel == null) {
                      titleLabel = createLabel(getText(58));
                      titleLabel.init(39, 120, 15, -99, -99, 1, -99, 2, true);
                  }
                  titleLabel.show();
                  updateProfileMenu();
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          // In delete mode the title label is disposed before dialog 28 asks for
                          // confirmation.
                          profileSlot = selection;
                          if (deleteMode) {
                              if (titleLabel != null) {
                                  disposeItem(titleLabel);
                                  titleLabel = null;
                              }
                              dialogId = 28;
                              pushState(28);
                              return;
                          }
                          // A filled slot loads and goes straight to the next career match. An
                          // empty slot is reset and goes to name entry.
                          if (!isProfileEmpty(selection)) {
                              stopAudio();
                              try {
                                  Thread.sleep(50L);
                              } catch (Exception ex) {}
                              resetAudio(5);
                              try {
                                  Thread.sleep(250L);
                              } catch (Exception ex) {}
                              loadProfile(selection);
                              prepareCareerMatch();
                              loadMode = 1;
                              resetStack(2);
                              return;
                          }
                          resetProfile(selection);
                          replaceState(34);
                          return;
                      }
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          replaceState(37);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  selection = 0;
                  deleteMode = false;
                  currentPlayer = 0;
                  // Entry 3 of the last used profile slot is set to 150 each time the list opens.
                  profiles[profileSlot][3] = 150;
                  for (int slot = 0; slot < 3; slot++) {
                      checkProfile(slot);
                      loadPortrait(profiles[slot][1]);
                  }
                  drawMenuBackground(graphics);
                  setSoftKeys(131088, 131089);
                  if (titleLabel == null) {
                      titleLabel = createLabel(getText(58));
                      titleLabel.init(39, 120, 15, -99, -99, 1, -99, 2, true);
                  }
                  titleLabel.show();
                  careerCompleted = false;
                  return;
              }
              if (event == 2) {
                  if (titleLabel != null) {
                      disposeItem(titleLabel);
                      titleLabel = null;
                  }
                  redraw(true);
              }
              return;
          case 55:
              if (event == 1) {
                  if (pauseRequested) {
                      replaySprite.suspended = true;
                      portraits[playerCharacters[viewedPlayer]].suspended = true;
                      // replayItems and menuItems share indices: a non-null replayItems entry
                      // means the menuItems entry at that index belongs to the replay.
                      for (int item = 0; item < replayItems.length; item++) {
                          if (replayItems[item] != null) {
                              disposeItem(menuItems[item]);
                          }
                      }
                      updateScene();
                      pushState(26);
                      return;
                  }
                  // With a replay sprite, the timer only runs once its animation is done. When the
                  // timer runs out the sprite switches to animation 1, and the state pops once the
                  // timer is out and that animation is done. Without a sprite, only the timer
                  // counts.
                  if (replaySprite != null) {
                      if (replaySprite.isAnimationDone() && replayTimer > 0) {
                          replayTimer -= frameDelta;
                          if (replayTimer <= 0) {
                              replaySprite.setAnimation(1);
                              replaySprite.blinking = false;
                          }
                      }
                  } else {
                      replayTimer -= frameDelta;
                  }
                  if (acceptInput) {
                      if (replaySprite != null) {
                          if (replayTimer <= 0 && replaySprite.isAnimationDone()) {
                              popState();
                              return;
                          }
                      } else if (replayTimer <= 0) {
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  startReplay();
                  return;
              }
              if (event == 2) {
                  if (replaySprite != null) {
                      replaySprite.hide();
                      replaySprite = null;
                  }
                  showReplay = false;
                  portraits[playerCharacters[currentPlayer]].animation = 0;
                  portraits[playerCharacters[currentPlayer]].suspended = true;
                  // With replayMode 5 the other player's portrait is reset as well.
                  if (replayMode == 5) {
                      portraits[playerCharacters[1 - currentPlayer]].animation = 0;
                      portraits[playerCharacters[1 - currentPlayer]].suspended = true;
                  }
                  for (int item = 0; item < replayItems.length; item++) {
                      if (replayItems[item] != null) {
                          menuItems[item].hide();
                          disposeItem(menuItems[item]);
                          replayItems[item] = null;
                      }
                  }
                  redraw(true);
              }
              return;
          case 56:
              if (event == 1) {
                  if (!hasSoftKey(1)) {
                      setSoftKeys(-1, 131093);
                  }
                  if (!hasSoftKey(0) && !tutorialActive) {
                      if (!guideSuppressed) {
                          guideSuppressed = true;
                          aimGuide.blinking = false;
                      }
                      if (menuChoice == 10) {
                          setSoftKeys(131088, 131093);
                      } else {
                          setSoftKeys(-1, 131093);
                      }
                  }
                  updateScene();
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      // During the result phase (3) the view is not scrolled back to the current
                      // player.
                      if (viewedPlayer != currentPlayer && tutorialPhase != 3) {
                          viewedPlayer = currentPlayer;
                          pushState(65);
                          return;
                      }
                      // Tutorial phases: 0 aims (9), 1 shoots (18), 3 handles the result. Any
                      // other value does nothing.
                      switch (tutorialPhase) {
                          case 0:
                              canSkip = false;
                              tutorialPhase = 1;
                              pushState(9);
                              return;
                          case 1:
                              tutorialPhase = 3;
                              pushState(18);
                              return;
                          case 3:
                              if (turnOutcome == 3) {
                                  dialogId = 25;
                                  pushState(28);
                                  return;
                              }
                              // tutorialActive marks the tutorial run that comes before a chosen
                              // match. Tutorial 0 leads to tutorial 1, then the match from
                              // menuChoice is set up. Outside that run the tutorial list (page 10)
                              // opens.
                              if (tutorialActive) {
                                  if (tutorialIndex == 0) {
                                      tutorialPhase = 0;
                                      tutorialIndex = 1;
                                      replaceState(56);
                                      return;
                                  }
                                  saveProgress();
                                  if (!tutorialIntroShown) {
                                      tutorialIntroShown = true;
                                      queueMessage(65540, 0);
                                      setSoftKeys(-1, 131092);
                                      pushState(40);
                                      return;
                                  }
                                  tutorialActive = false;
                                  if (menuChoice == 1) {
                                      selectCharacter(playerCharacters[0]);
                                      prepareCareerMatch();
                                  } else if (menuChoice == 0) {
                                      setupQuickMatch(false);
                                      nextState = 4;
                                  } else if (menuChoice == 2) {
                                      setupQuickMatch(false);
                                      currentPlayer = 1;
                                      selectCharacter(savedCharacter);
                                      cpuLevels[1] = savedCpuLevel;
                                      nextState = 60;
                                  } else if (menuChoice == 3) {
                                      nextState = 5;
                                  }
                                  loadMode = 1;
                                  resetStack(2);
                                  return;
                              }
                              menuPage = 10;
                              replaceState(38);
                              break;
                          default:
                              break;
                      }
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[currentPlayer]);
                  loadPortrait(4);
                  // guideSuppressed turns off aim guide blinking for the tutorial. The leave event
                  // turns blinking back on only if it is off.
                  if (!guideSuppressed) {
                      guideSuppressed = true;
                      aimGuide.blinking = false;
                  }
                  setupTutorial();
                  return;
              }
              if (event == 2) {
                  if (!aimGuide.blinking) {
                      guideSuppressed = false;
                      aimGuide.blinking = true;
                  }
                  clearOverlays();
              }
              return;
          case 57:
              if (event == 1) {
                  if (acceptInput) {
                      // The referee timer of 1500 counts down by frameDelta once the sprite
                      // animation ends.
                      if (refereeSprite.isAnimationDone() && refereeTimer > 0) {
                          refereeTimer -= frameDelta;
                          if (refereeTimer <= 0) {
                              refereeDone = true;
                          }
                      }
                      // The referee then slides 30 px sideways and 80 px vertically per frame,
                      // up-left for winner 0 and down-right otherwise. The state pops when both
                      // coordinates are off screen. From (155, 200) that takes 6 frames, since x =
                      // 155 - 6 * 30 = -25.
                      if (refereeDone) {
                          refereeSprite.setPosition(refereeSprite.x + (winner == 0 ? -30 : 30), refereeSprite.y + (winner == 0 ? -80 : 80));
                      }
                      if (refereeDone && (winner == 0 ? refereeSprite.x < 0 : refereeSprite.x > 240) && (winner == 0 ? refereeSprite.y < 0 : refereeSprite.y > 320)) {
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  refereeSprite.setPosition(winner == 0 ? 155 : 85, winner == 0 ? 200 : 0);
                  refereeSprite.setAnimation(winner == 0 ? 0 : 1);
                  portraits[playerCharacters[currentPlayer]].animation = 2;
                  portraits[playerCharacters[currentPlayer]].suspended = false;
                  refereeTimer = 1500;
                  refereeSprite.blinking = false;
                  refereeSprite.show();
                  playEffect(7, true, 1);
                  return;
              }
              if (event == 2) {
                  refereeSprite.setAnimation(0);
                  refereeSprite.hide();
                  portraits[playerCharacters[currentPlayer]].animation = 0;
                  // refereeDone is also set on leave, so state 6 does not push the referee again.
                  refereeDone = true;
              }
              return;
          case 58:
              if (event == 1) {
                  if (pausedInReplay) {
                      pausedInReplay = false;
                      cueBall.sprite.suspended = false;
                      placeMarker.sprite.suspended = false;
                      placeMarker.sprite.show();
                      if (hintWasVisible) {
                          hintWasVisible = false;
                          hintSprite.show();
                      }
                  }
                  updateScene();
                  placeMarker.update();
                  focusBall.update();
                  // Outside the break, ball in hand turns the assist on and updates the guide.
                  if (ballInHand && !breakShot) {
                      assistOn = true;
                      updateGuide();
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInReplay = true;
                          cueBall.sprite.suspended = true;
                          placeMarker.sprite.suspended = true;
                          if (hintSprite.isVisible()) {
                              hintWasVisible = true;
                          }
                          hintSprite.hide();
                          placeMarker.sprite.hide();
                          pauseRequested = false;
                          pushState(26);
                          return;
                      }
                      // States 8 and 43 set placeMarker.pocketed when they leave, so when they pop
                      // back here this state pops as well.
                      if (placeMarker.pocketed) {
                          popState();
                          return;
                      }
                      // When the move is done and the marker shows animation 1, nextState is
                      // pushed on top of this state. nextState -1 returns to the caller instead.
                      if (replayDone && placeMarker.sprite.animation == 1) {
                          if (nextState != -1) {
                              pushState(nextState);
                              return;
                          }
                          popState();
                          return;
                      }
                      if (placeMarker.sprite.animation == 1) {
                          focusBall.sprite.show();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  replayDone = false;
                  placeMarker.sprite.setAnimation(0);
                  placeMarker.pocketed = false;
                  placeMarker.sprite.show();
                  placeMarker.sprite.suspended = false;
                  cueBall.sprite.suspended = false;
                  cueBall.sprite.dirty = true;
                  cueActor.sprite.hide();
                  aimGuide.hide();
                  hudDirty = true;
                  return;
              }
              if (event == 2) {
                  focusBall.sprite.show();
                  focusBall.update();
                  focusBall.sprite.suspended = true;
                  focusBall.sprite.dirty = true;
                  placeMarker.sprite.hide();
                  cueBall.sprite.suspended = true;
                  cueBall.sprite.dirty = true;
                  if (!ballInHand) {
                      setSoftKeys(131094, -1);
                  }
                  // Returning to aiming (state 9 beneath) outside the tutorial shows the guide and
                  // the cue again.
                  if (stateStack[stackTop - 1] == 9 && matchType != 5) {
                      aimGuide.animation = 0;
                      aimGuide.show();
                      cueActor.sprite.show();
                      cueBall.sprite.suspended = false;
                  }
                  redraw(true);
              }
              return;
          case 60:
              if (event == 1) {
                  // Portraits, name tags and labels slide 4 px per frame until portrait 0 reaches
                  // x 0.
                  if (portraits[playerCharacters[0]].x < 0) {
                      portraits[playerCharacters[0]].x += 4;
                      portraits[playerCharacters[1]].x -= 4;
                      nameTags[0].x -= 4;
                      nameTags[1].x += 4;
                      menuItems[0].x -= 4;
                      menuItems[1].x += 4;
                  }
                  // Fire or the 8 s timer ends the screen. A career loads the wager screen (35)
                  // with player 1 current. Other modes start with player 1 if that player is
                  // computer-controlled, and go to the toss (72) for ruleSet 1 or the break (3)
                  // otherwise.
                  if (acceptInput && ((keyState & ~previousKeys & keyMasks[6]) != 0 || isTimerDone())) {
                      if (matchType == 1) {
                          currentPlayer = 1;
                          otherPlayer = 0;
                          nextState = 35;
                          loadMode = 1;
                          replaceState(2);
                          return;
                      }
                      if (cpuLevels[1] != -1) {
                          currentPlayer = 1;
                          otherPlayer = 0;
                      } else {
                          currentPlayer = 0;
                          otherPlayer = 1;
                      }
                      turnStarted = true;
                      nextState = ruleSet == 1 ? 72 : 3;
                      loadMode = 1;
                      replaceState(2);
                  }
                  return;
              }
              if (event == 0) {
                  clearCaches();
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  setSoftKeys(-1, 131092);
                  showVersusScreen();
                  redraw(true);
                  stopAudio();
                  playMusic(4, true, 1);
                  startTimer(8000L);
                  return;
              }
              if (event == 2) {
                  portraits[playerCharacters[0]].layer = 1;
                  portraits[playerCharacters[1]].layer = 1;
                  nameTags[0].layer = 1;
                  nameTags[1].layer = 1;
                  disposeItem(menuItems[0]);
                  disposeItem(menuItems[1]);
                  nameTags[0].suspended = true;
                  nameTags[1].suspended = true;
                  nameTags[0].hide();
                  nameTags[1].hide();
                  versusBanner.hide();
                  portraits[playerCharacters[0]].hide();
                  portraits[playerCharacters[1]].hide();
                  clearTimer();
                  redraw(true);
                  if (menuChoice == 1) {
                      saveProfile(profileSlot);
                      saveProgress();
                  }
              }
              return;
          case 61:
              if (event == 1) {
                  // For matchType 4, resultSkipped is set at once and the banner stays visible.
                  if (isTimerDone() || (keyState & ~previousKeys) != 0 || matchType == 4) {
                      resultSkipped = true;
                      if (matchType != 4) {
                          resultBanner.hide();
                      }
                  }
                  if (acceptInput && ((keyState & ~previousKeys) != 0 || resultSkipped)) {
                      // The wager is deducted from entry 3 when this screen is confirmed, then
                      // zeroed so a second pass deducts nothing.
                      profiles[profileSlot][3] -= wager;
                      wager = 0;
                      // This branch covers a career loss outside matchType 4 with entry 5 at 0.
                      // matchType 1 sets status 3 and goes to the trophy message (68) when
                      // allTrophiesWon is true, or to the scores otherwise. Other types raise the
                      // career counter as the win screen does.
                      if (menuChoice == 1 && matchType != 4 && profiles[profileSlot][5] == 0) {
                          if (matchType == 1) {
                              profiles[profileSlot][0] = 3;
                              if (allTrophiesWon()) {
                                  queueMessage(65609, 0);
                                  replaceState(68);
                                  return;
                              }
                              replaceState(52);
                              return;
                          }
                          if (++profiles[profileSlot][4] >> 1 > 7 && !careerCompleted) {
                              clearOverlays();
                              profiles[profileSlot][0] = 4;
                              careerCompleted = true;
                              textScreenType = 1;
                              confirmWithSelect = true;
                              saveProfile(profileSlot);
                              saveProgress();
                              resetStack(66);
                              return;
                          }
                          prepareCareerMatch();
                          matchType = 1;
                          profiles[profileSlot][5] = 3;
                          ruleLevel = profiles[profileSlot][2];
                          loadMode = 1;
                          resetStack(2);
                          return;
                      }
                      dialogId = 25;
                      pushState(28);
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  setSoftKeys(-1, 131092);
                  stopAudio();
                  try {
                      Thread.sleep(50L);
                  } catch (Exception ex) {}
                  playMusic(3, true, 1);
                  redraw(true);
                  showLoseScreen();
                  if (portraits[playerCharacters[1]] != null) {
                      portraits[playerCharacters[1]].suspended = true;
                  }
                  return;
              }
              if (event == 2) {
                  if (menuChoice == 1) {
                      saveProfile(profileSlot);
                      saveProgress();
                  }
                  clearOverlays();
                  clearTimer();
              }
              return;
          case 63:
              if (event == 1) {
                  if (isTimerDone() && breakBanner.animation != 1) {
                      breakBanner.setAnimation(1);
                      breakBanner.blinking = false;
                  }
                  if (acceptInput && breakBanner.isAnimationDone() && breakBanner.animation == 1) {
                      replaceState(5);
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  startTimer(2000L);
                  breakBanner.setAnimation(0);
                  breakBanner.blinking = false;
                  breakBanner.show();
                  return;
              }
              if (event == 2) {
                  breakBanner.hide();
                  redraw(true);
                  clearTimer();
              }
              return;
          case 64:
              if (event == 1) {
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      if (matchType == 0) {
                          if (playerCharacters[1] == 8) {
                              pushState(37);
                              return;
                          }
                          dialogId = 29;
                          pushState(28);
                          return;
                      }
                      resetStack(63);
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, 131092);
                  redraw(true);
                  drawUnlockScreen(graphics, 43, 90);
                  saveProgress();
                  return;
              }
              if (event == 2) {
                  pauseRequested = false;
                  redraw(true);
              }
              return;
          case 65:
              // cueActor is updated for every event, including enter and leave.
              cueActor.update();
              if (event == 1) {
                  int arrived = 0;
                  // viewX moves 24 px per frame and is clamped to 0 or 92. Going from 0 to 92
                  // takes 4 frames: 24, 48, 72, then 96 clamped to 92.
                  if (viewedPlayer == 0) {
                      viewX += 24;
                      if (viewX >= 92) {
                          viewX = 92;
                          arrived = 1;
                      }
                  } else {
                      viewX -= 24;
                      if (viewX <= 0) {
                          viewX = 0;
                          arrived = 1;
                      }
                  }
                  // Every actor still on the table is refreshed, because the view offset has
                  // changed.
                  for (Actor actor = actorList; actor != null; actor = actor.next) {
                      if (!actor.pocketed) {
                          actor.update();
                      }
                  }
                  updateViewScroll();
                  redraw(true);
                  if (acceptInput && arrived != 0) {
                      popState();
                  }
              }
              return;
          case 66:
              if (event == 1) {
                  int remaining = scrollCredits();
                  if (acceptInput) {
                      // Precedence reads as (confirmWithSelect and fire) or nothing left.
                      // remaining 0 closes the screen without any key.
                      if (confirmWithSelect && (keyState & ~previousKeys & keyMasks[6]) != 0 || remaining == 0) {
                          closeTextScreen();
                          return;
                      }
                      if (!confirmWithSelect && (keyState & ~previousKeys & keyMasks[7]) != 0 || remaining == 0) {
                          closeTextScreen();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  prepareTextScreen();
                  if (confirmWithSelect) {
                      setSoftKeys(-1, 131092);
                  } else {
                      setSoftKeys(131088, -1);
                  }
                  graphics.setClip(0, 0, 240, 320);
                  drawCredits(graphics);
                  layoutCredits();
                  if (textFrame == null) {
                      textFrame = new MenuItem();
                      textFrame.spriteId = 78;
                      textFrame.layer = 2;
                      textFrame.suspended = false;
                  }
                  textFrame.show();
                  return;
              }
              if (event == 2) {
                  // menuItems holds one item per credit line and those items are disposed here.
                  // pageLines is dropped after its entries.
                  for (int line = 0; line < creditLineCount; line++) {
                      disposeItem(menuItems[line]);
                  }
                  for (int line = 0; line < lineCount; line++) {
                      pageLines[line] = null;
                  }
                  pageLines = null;
                  pageText = null;
                  if (confirmWithSelect) {
                      saveSettings(1);
                  } else {
                      saveSettings(0);
                  }
                  saveSettings(1);
                  textFrame.hide();
              }
              return;
          case 67:
              if (event == 1) {
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      // An entry 4 of 14 or more shows the bonus screen (73) first, which adds
                      // 5000 to entry 3 before its own unlock check. Otherwise the character entry
                      // 4 >> 1 is unlocked, so 10 unlocks character 5.
                      if (profiles[profileSlot][4] >= 14) {
                          replaceState(73);
                          return;
                      }
                      if (unlockCharacter(profiles[profileSlot][4] >> 1, true)) {
                          saveProgress();
                          replaceState(64);
                          return;
                      }
                      resetStack(63);
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, 131092);
                  redraw(true);
                  drawTrophy(graphics, profileSlot, matchType);
                  return;
              }
              if (event == 2) {
                  redraw(true);
              }
              return;
          case 68:
              if (event == 1) {
                  if (acceptInput && ((keyState & ~previousKeys) != 0 || isTimerDone())) {
                      replaceState(52);
                  }
                  return;
              }
              if (event == 0) {
                  startTimer(3000L);
                  redraw(true);
                  setSoftKeys(-1, 131092);
                  messageIndex = nextMessage();
                  openMessage(messageTexts[messageIndex], messageSides[messageIndex]);
                  layoutMessage();
                  return;
              }
              if (event == 2) {
                  clearTimer();
                  closeMessage();
                  messageIndex = -1;
                  redraw(true);
              }
              return;
          case 69:
              if (event == 1) {
                  // The down arrow hides on the last page and the up arrow on the first. The page
                  // keys show them again when moving off those pages.
                  if (pageCount > 1) {
                      if (pageIndex == pageCount - 1) {
                          arrowDown.hide();
                      }
                      if (pageIndex == 0) {
                          arrowUp.hide();
                      }
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[3]) != 0 && pageIndex < pageCount - 1) {
                          pageIndex++;
                          redraw(true);
                          drawTitle(graphics, pageTitle, 120, 15, 0);
                          if (textScreenType == 2) {
                              drawTextCentered(graphics, pageLines[pageIndex], 120, 40, 0);
                          } else {
                              drawTextLeft(graphics, pageLines[pageIndex], 10, 40, 0);
                          }
                          // Reaching page 1 brings the up arrow back.
                          if (pageCount > 1 && pageIndex == 1) {
                              arrowUp.show();
                          }
                      }
                      if ((keyState & ~previousKeys & keyMasks[2]) != 0 && pageIndex > 0) {
                          pageIndex--;
                          redraw(true);
                          drawTitle(graphics, pageTitle, 120, 15, 0);
                          if (textScreenType == 2) {
                              drawTextCentered(graphics, pageLines[pageIndex], 120, 40, 0);
                          } else {
                              drawTextLeft(graphics, pageLines[pageIndex], 10, 40, 0);
                          }
                          // Reaching the second-to-last page brings the down arrow back.
                          if (pageCount > 1 && pageIndex == pageCount - 2) {
                              arrowDown.show();
                          }
                      }
                      if (confirmWithSelect && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                          closeTextScreen();
                          return;
                      }
                      if (!confirmWithSelect && (keyState & ~previousKeys & keyMasks[7]) != 0) {
                          closeTextScreen();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  prepareTextScreen();
                  redraw(true);
                  if (confirmWithSelect) {
                      setSoftKeys(-1, 131092);
                  } else {
                      setSoftKeys(131088, -1);
                  }
                  linesPerPage = 24;
                  // Pages are built only when pageLines is null. The leave event resets it, so
                  // every visit rebuilds them.
                  if (pageLines == null) {
                      // split the wrapped text into pages at '|' and 0x7f markers
                      String text;
                      lineCount = countLines(text = wrapText(pageText, 210));
                      // pageCount is the ceiling of lineCount / linesPerPage, so 50 lines at 24
                      // per page give 3. The array gets 15 spare slots beyond that estimate,
                      // because backtracking below can push lines onto extra pages. The real
                      // number of pages is pageIndex once the loop ends.
                      if (lineCount % linesPerPage == 0) {
                          pageCount = lineCount / linesPerPage;
                      } else {
                          pageCount = lineCount / linesPerPage + 1;
                      }
                      pageLines = new String[pageCount += 15];
                      int pageStart = 0;
                      int breakPos = -1;
                      int linesOnPage = 0;
                      pageIndex = 0;
                      int prevBreak = 0;
                      String prefix = "";
                      int backtrack = 0;
                      int backtrackLines = 0;
                      int lastBar = 0;
                      for (int line = 0; line < lineCount; line++) {
                          // The next break is whichever of the next '|' and the next 0x7f comes
                          // first. When only one exists, Math.max picks it because indexOf returns
                          // -1 for the other: a bar at 40 and no 0x7f gives max(40, -1) = 40. When
                          // neither exists, breakPos becomes the end of the text and linesOnPage
                          // is forced to linesPerPage, so the rest of the text closes the last
                          // page.
                          int barPos = text.indexOf(124, breakPos + 1);
                          int delPos = text.indexOf(127, breakPos + 1);
                          if (barPos != -1 && delPos != -1) {
                              breakPos = Math.min(barPos, delPos);
                          } else {
                              breakPos = Math.max(barPos, delPos);
                          }
                          linesOnPage++;
                          if (breakPos == -1) {
                              breakPos = text.length();
                              linesOnPage = linesPerPage;
                          } else if (breakPos - lastBar == 1 && linesOnPage == 1) {
                              linesOnPage = 0;
                              continue;
                          }
                          // A line whose next '|' lies further on, and not directly after the
                          // previous one, adds its length to backtrack and counts in
                          // backtrackLines. Any other line resets both to 0. When a page fills,
                          // its end moves back by backtrack characters and line moves back by
                          // backtrackLines, so those lines are read again and open the next page.
                          if (lastBar < barPos && barPos - lastBar != 1) {
                              backtrack += breakPos - prevBreak;
                              backtrackLines++;
                          } else {
                              backtrack = 0;
                              backtrackLines = 0;
                          }
                          lastBar = barPos;
                          prevBreak = breakPos;
                          if (linesOnPage >= linesPerPage) {
                              line -= backtrackLines;
                              if ((breakPos -= backtrack) >= pageStart) {
                                  // Each page is the carried prefix followed by the text from
                                  // pageStart to the break. If the finished page contains '|',
                                  // trailingFormat of its text becomes the prefix of the following
                                  // pages. A break that lands before pageStart after backtracking
                                  // produces no page.
                                  pageLines[pageIndex++] = new StringBuffer().append(prefix).append(text.substring(pageStart, breakPos)).toString();
                                  if (pageLines[pageIndex - 1].indexOf(124, 0) != -1) {
                                      prefix = trailingFormat(text.substring(pageStart, breakPos));
                                  }
                              }
                              pageStart = breakPos + 1;
                              linesOnPage = 0;
                          }
                      }
                  }
                  // pageCount still includes the 15 spare slots here, so this tests whether the
                  // estimate was more than one page.
                  if (pageCount - 15 > 1) {
                      arrowDown.setPosition(120, 310);
                      arrowUp.setPosition(120, 8);
                      arrowUp.anchor = 7;
                      arrowDown.anchor = 7;
                      arrowDown.show();
                  }
                  // From here on, pageCount is the number of pages actually filled, and paging
                  // starts at the first one.
                  pageCount = pageIndex;
                  pageIndex = 0;
                  drawTitle(graphics, pageTitle, 120, 15, 0);
                  if (textScreenType == 2) {
                      drawTextCentered(graphics, pageLines[pageIndex], 120, 40, 0);
                      return;
                  }
                  drawTextLeft(graphics, pageLines[pageIndex], 10, 40, 0);
                  return;
              }
              if (event == 2) {
                  redraw(true);
                  pageLines = null;
                  pageTitle = null;
                  pageText = null;
                  saveSettings(0);
                  arrowUp.hide();
                  arrowDown.hide();
              }
              return;
          case 70:
              if (event == 1) {
                  if (acceptInput) {
                      if (pageText != null) {
                          if (selection == 1 && (menuChoice == 7 || menuChoice == 10)) {
                              replaceState(36);
                              return;
                          }
                          confirmWithSelect = false;
                          textScreenType = 3;
                          pushState(69);
                          return;
                      }
                      replaceState(29);
                  }
                  return;
              }
              if (event == 0) {
                  // Only while the main menu is up are both portraits reloaded here and refreshed
                  // on leave.
                  if (inMainMenu) {
                      loadPortrait(playerCharacters[0]);
                      loadPortrait(playerCharacters[1]);
                  }
                  pageText = null;
                  if (overviewOpen) {
                      overviewMap.hide();
                  }
                  if (menuChoice != 7 && menuChoice != 10) {
                      suspendGame();
                      if (playerPanels[currentPlayer].isVisible()) {
                          playerPanels[currentPlayer].hide();
                      }
                  }
                  // Selection 0, 1 or 2 picks the text. Choice 1 in matchType 4 uses the current
                  // opponent (titles 75 + index, bodies 91 + index); otherwise it uses the rule
                  // set.
                  switch (selection) {
                      case 0:
                          pageTitle = getText(49);
                          pageText = getText(53);
                          suspendGame();
                          return;
                      case 1:
                          if (menuChoice != 7 && menuChoice != 10) {
                              suspendGame();
                              if (matchType == 4) {
                                  pageTitle = getText(75 + opponentIndex);
                                  pageText = getText(91 + opponentIndex);
                                  return;
                              }
                              pageTitle = getText(196608 + (ruleSet << 1));
                              pageText = getText(196608 + (ruleSet << 1) + 1);
                              return;
                          }
                          pageTitle = getText(196608 + (ruleSet << 1));
                          pageText = getText(196608);
                          return;
                      case 2:
                          suspendGame();
                          pageTitle = getText(122);
                          pageText = getText(123);
                          break;
                      default:
                          break;
                  }
                  return;
              }
              if (event == 2) {
                  // The game resumes on leave only when the main menu screen is not showing.
                  if (!inMainMenuScreen) {
                      resumeGame();
                  }
                  if (menuChoice != 7 && menuChoice != 10) {
                      if (tableMode == 3 || pausedInPower || pausedInStrike || pausedInPower || pausedInRoll || overviewOpen || pausedInPlacing || pausedInCueSetup) {
                          aimGuide.hide();
                          if (pausedInCueSetup) {
                              cueActor.sprite.suspended = true;
                          }
                      }
                      if (powerBars[currentPlayer].isVisible()) {
                          powerBars[currentPlayer].hide();
                      }
                      if (pausedInRoll || pausedInPlacing) {
                          cueActor.sprite.hide();
                      }
                      if (hasRackBadge() && matchType == 4) {
                          playerPanels[currentPlayer].show();
                      }
                  }
                  if (overviewOpen) {
                      overviewMap.show();
                  }
                  pageText = null;
                  if (inMainMenu) {
                      refreshPortrait(playerCharacters[0]);
                      refreshPortrait(playerCharacters[1]);
                  }
              }
              return;
          case 72:
              if (event == 1) {
                  updateScene();
                  if (acceptInput) {
                      if (!isQueueEmpty()) {
                          pushState(40);
                          return;
                      }
                      // tossChoice -1 means no guess yet. Dialog 44 sets it to 0 or 1.
                      if (tossChoice == -1) {
                          dialogId = 44;
                          pushState(28);
                          return;
                      }
                      // coinTimer still at 4000 marks the first frame after the guess, so the toss
                      // sound plays once.
                      if (tossChoice != -1 && coinTimer == 4000) {
                          playEffect(12, true, 1);
                      }
                      // The toss runs until the coin animation ends or coinTimer (4000, less
                      // frameDelta per frame) runs out. A guess equal to random(2) gives player 0
                      // the first turn. The coin shows animation 3 for toss 0 and animation 1 for
                      // toss 1, and a 3 s timer starts.
                      if (coinTimer > 0) {
                          coinTimer -= frameDelta;
                          if (coinSprite.isAnimationDone() || coinTimer <= 0) {
                              coinTimer = 0;
                              int toss;
                              if ((toss = random(2)) == tossChoice) {
                                  currentPlayer = 0;
                              } else {
                                  currentPlayer = 1;
                              }
                              coinSprite.blinking = false;
                              coinSprite.setAnimation(toss == 0 ? 3 : 1);
                              startTimer(3000L);
                              return;
                          }
                      } else {
                          // When that animation ends, the coin steps to the next one (4 or 2), and
                          // the caption follows from it: 131100 for animation 2, 131101 otherwise.
                          if (coinSprite.isAnimationDone() && !coinResultShown) {
                              coinResultShown = true;
                              coinSprite.blinking = false;
                              coinSprite.setAnimation(coinSprite.animation + 1);
                              drawTitle(graphics, getText(coinSprite.animation == 2 ? 131100 : 131101), 120, 187, 0);
                              return;
                          }
                          // The timer or any key ends the toss through state 6 with outcome 2.
                          // With tableMode 3, state 6 then resets the stack to state 4.
                          if (isTimerDone() || (keyState & ~previousKeys) != 0) {
                              coinSprite.hide();
                              clearTimer();
                              turnOutcome = 2;
                              pushState(6);
                          }
                      }
                  }
                  return;
              }
              if (event == 0) {
                  loadPortrait(playerCharacters[0]);
                  loadPortrait(playerCharacters[1]);
                  coinSprite.blinking = false;
                  coinSprite.setAnimation(0);
                  coinTimer = 4000;
                  coinResultShown = false;
                  tossChoice = -1;
                  aimGuide.hide();
                  powerBars[otherPlayer].hide();
                  // tableMode 3 marks the toss setup for states 6 and 22; leave sets it to 4.
                  tableMode = 3;
                  breakFoul = false;
                  setupCoinToss();
                  breakDone = false;
                  breakShot = true;
                  redraw(true);
                  setSoftKeys(-1, 131093);
                  portraits[playerCharacters[currentPlayer]].setAnimation(0);
                  // A computer opponent announces itself.
                  if (cpuLevels[1] != -1) {
                      queueMessage(851968 + characterTextOffsets[playerCharacters[1]], 1);
                  }
                  return;
              }
              if (event == 2) {
                  cueActor.sprite.hide();
                  aimGuide.hide();
                  breakDone = true;
                  tableMode = 4;
                  ruleLevel = 1;
                  // Leaving sets the table up for play at ruleLevel 1 and chooses the match type
                  // the same way state 3 does.
                  if (menuChoice == 2) {
                      matchType = cpuLevels[1] != -1 ? 3 : 2;
                      return;
                  }
                  matchType = 1;
              }
              return;
          case 73:
              if (event == 1) {
                  if (acceptInput && ((keyState & ~previousKeys & keyMasks[6]) != 0 || isTimerDone())) {
                      if (unlockCharacter(profiles[profileSlot][4] >> 1, true)) {
                          saveProgress();
                          replaceState(64);
                          return;
                      }
                      resetStack(63);
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, 131092);
                  startTimer(10000L);
                  redraw(true);
                  // The 5000 bonus is added to entry 3 and saved as soon as this screen opens,
                  // before any key is pressed.
                  profiles[profileSlot][3] += 5000;
                  drawBonusScreen(graphics);
                  saveProfile(profileSlot);
                  return;
              }
              if (event == 2) {
                  redraw(true);
                  clearTimer();
              }
              return;
          case 74:
              if (event == 1) {
                  // The label blinks on a 16-frame cycle. Visibility changes only on frames
                  // divisible by 8 and is shown while bit 3 of frameCount is clear.
                  if ((frameCount & 7) == 0) {
                      if ((frameCount & 8) == 0) {
                          menuItems[0].show();
                      } else {
                          menuItems[0].hide();
                      }
                  }
                  if (acceptInput && (keyState & ~previousKeys) != 0) {
                      replaceState(37);
                  }
                  return;
              }
              if (event == 0) {
                  menuReady = false;
                  hudDirty = true;
                  updateScene();
                  menuItems[0] = createLabel(getText(131072));
                  menuItems[0].init(39, 120, 240, -99, -99, 1, -99, -99, false);
                  inGame = false;
                  stopGame(0);
                  needsRefresh = false;
                  return;
              }
              if (event == 2) {
                  hudDirty = true;
                  updateScene();
                  menuItems[0].hide();
                  disposeItem(menuItems[0]);
              }
              return;
          case 75:
              if (event == 1) {
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      popState();
                  }
                  return;
              }
              if (event == 0) {
                  setSoftKeys(-1, 131092);
                  // The error label is created once and kept until leave.
                  if (errorLabel == null) {
                      errorLabel = createLabel(getText(983041));
                      errorLabel.init(39, 120, 160, -99, -99, 1, 8, 2, false);
                      errorLabel.show();
                  }
                  errorBox.show();
                  return;
              }
              if (event == 2) {
                  errorBox.hide();
                  pauseRequested = false;
                  if (errorLabel != null) {
                      disposeItem(errorLabel);
                  }
                  errorLabel = null;
                  // A redraw follows only in game, and not when the credits screen (66) is
                  // beneath.
                  if (inGame && stateStack[stackTop - 1] != 66) {
                      redraw(true);
                  }
              }
              return;
          case 76:
              if (event == 1) {
                  updateMenu(false, false);
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      switch (selection) {
                          case 0:
                              popState();
                              break;
                          case 1:
                              // Option 1 frees the shop's arrow and banner resources and marks
                              // them for reload before returning to the main menu.
                              releaseResource(106);
                              releaseResource(83);
                              releaseResource(87);
                              shopImagesPending = true;
                              resetStack(37);
                              return;
                          default:
                              break;
                      }
                  }
                  return;
              }
              if (event == 0) {
                  redraw(true);
                  buildMenu(11);
                  setSoftKeys(-1, 131089);
                  menuCursor.show();
                  return;
              }
              if (event == 2) {
                  clearMenu();
                  menuCursor.hide();
              }
              return;
          case 77:
              if (event == 1) {
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(68);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  // The background is an 80-step vertical gradient. Row r uses (17, 13, 203) * (80
                  // - r) / 80 and fills two 2 px bands at 161 - 2r and 160 + 2r, so it is
                  // brightest in the middle. Row 40 gives (8, 6, 101); row 79 reaches y 3 and 318.
                  for (int row = 0; row < 80; row++) {
                      int red = 17 * (80 - row) / 80;
                      int green = 13 * (80 - row) / 80;
                      int blue = 203 * (80 - row) / 80;
                      graphics.setColor(red, green, blue);
                      graphics.fillRect(0, 161 - (row << 1), 240, 2);
                      graphics.fillRect(0, 160 + (row << 1), 240, 2);
                  }
                  try {
                      // Shop images load once per visit. An image that fails to load is printed
                      // and leaves its slot null, and the pack list skips null icons.
                      if (shopImagesPending) {
                          loadResource(106);
                          loadResource(83);
                          loadResource(87);
                          try {
                              shopIcons = new Image[4];
                              this.shopBanner = Image.createImage("/gl.png");
                              shopIcons[0] = Image.createImage("/3.png");
                              shopIcons[1] = Image.createImage("/4.png");
                              shopIcons[2] = Image.createImage("/5.png");
                              shopIcons[3] = Image.createImage("/6.png");
                          } catch (Exception ex) {
                              System.out.println(new StringBuffer().append("ERROR   : ").append(ex).toString());
                          }
                          shopImagesPending = false;
                      }
                      // Only the preview for the current selection stays loaded, and the other
                      // previews are released before it loads. The pack page (3) releases 61, 66
                      // and 67 and loads none.
                      switch (shopSelection) {
                          case 0:
                              if (getImage(66) != null) {
                                  releaseResource(66);
                              }
                              if (getImage(67) != null) {
                                  releaseResource(67);
                              }
                              if (getImage(75) != null) {
                                  releaseResource(75);
                              }
                              if (getImage(61) == null) {
                                  loadResource(61);
                              }
                              break;
                          case 1:
                              if (getImage(61) != null) {
                                  releaseResource(61);
                              }
                              if (getImage(67) != null) {
                                  releaseResource(67);
                              }
                              if (getImage(75) != null) {
                                  releaseResource(75);
                              }
                              if (getImage(66) == null) {
                                  loadResource(66);
                              }
                              break;
                          case 2:
                              if (getImage(61) != null) {
                                  releaseResource(61);
                              }
                              if (getImage(66) != null) {
                                  releaseResource(66);
                              }
                              if (getImage(75) != null) {
                                  releaseResource(75);
                              }
                              if (getImage(67) == null) {
                                  loadResource(67);
                              }
                              break;
                          case 3:
                              if (getImage(61) != null) {
                                  releaseResource(61);
                              }
                              if (getImage(66) != null) {
                                  releaseResource(66);
                              }
                              if (getImage(67) != null) {
                                  releaseResource(67);
                              }
                              break;
                          default:
                              break;
                      }
                      playSound(-1);
                  } catch (Exception ex) {}
                  // Graphics.drawImage throws on a null image. Drawing sits in a try block, so a
                  // preview that is not loaded only skips the rest of this block.
                  try {
                      switch (shopSelection) {
                          case 0:
                              graphics.drawImage(getImage(61), 120, 160, 3);
                              break;
                          case 1:
                              graphics.drawImage(getImage(66), 120, 160, 3);
                              break;
                          case 2:
                              graphics.drawImage(getImage(67), 120, 160, 3);
                              break;
                          default:
                              break;
                      }
                      // Precedence reads as (shopPages > 0 and extraPacks > 0) or shopPages > 1.
                      if (shopPages > 0 && extraPacks > 0 || shopPages > 1) {
                          graphics.drawImage(getImage(106), arrowOffset, 160, 6);
                          graphics.drawImage(getImage(83), 240 - arrowOffset, 160, 10);
                          arrowOffset += arrowStep;
                          if (arrowOffset == 3 || arrowOffset == 0) {
                              arrowStep = -arrowStep;
                          }
                      }
                  } catch (Exception ex) {}
                  String caption = null;
                  switch (shopSelection) {
                      case 0:
                          caption = getText(131145);
                          break;
                      case 1:
                          caption = getText(131146);
                          break;
                      case 2:
                          caption = getText(131147);
                          break;
                      case 3:
                      case 4:
                      case 5:
                      case 6:
                          caption = getText(131147);
                          graphics.drawImage(this.shopBanner, 120, 40, 17);
                          graphics.setColor(267386880);
                          graphics.drawString(wrapText(getText(131149), 240), 120, 70, 17);
                          break;
                      default:
                          break;
                  }
                  int[] packTextIds = {131141, 131142, 131143, 131144};
                  // Pages 3 to 6 list the packs. Only available packs take a row, rows are 34 px
                  // apart starting at y 110, and the current pack gets a frame 2 px above its
                  // text.
                  if (shopSelection > 2 && shopSelection < 7) {
                      int textY = 110;
                      int row = 0;
                      for (int pack = 3; pack < 7; pack++) {
                          graphics.setClip(0, 0, 240, 320);
                          if (isPackAvailable(pack)) {
                              if (pack == shopSelection) {
                                  graphics.setColor(-1);
                                  graphics.drawRect(40, 108 + row * 34, 160, 28);
                              }
                              drawTextLeft(graphics, wrapText(getText(packTextIds[pack - 3]), 240), 60, textY, 0);
                              try {
                                  graphics.setClip(0, 0, 240, 320);
                                  if (shopIcons[pack - 3] != null) {
                                      graphics.drawImage(shopIcons[pack - 3], 42, textY, 20);
                                  }
                              } catch (Exception ex) {
                                  System.out.println(new StringBuffer().append("ERROR   : ").append(ex).toString());
                              }
                              textY += 34;
                              row++;
                          }
                      }
                  } else if (shopSelection < 6) {
                      drawTextCentered(graphics, wrapText(caption, 240), 120, 280, 0);
                  }
                  // The buy button appears only on the three preview pages.
                  if (canBuy && shopSelection < 3) {
                      String label;
                      textWidth(label = getText(131140));
                      graphics.setClip(88, 143, 64, 34);
                      graphics.setColor(-65536);
                      graphics.fillRect(88, 143, 64, 34);
                      drawTextCentered(graphics, label, 120, 149, 0);
                  }
                  blinkTimer--;
                  if (blinkTimer < 0) {
                      blinkTimer = 10;
                  }
                  if (canBuy) {
                      setSoftKeys(131088, 131090);
                  } else {
                      setSoftKeys(131088, -1);
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0 && canBuy) {
                          System.out.println("buy");
                          purchase(shopSelection);
                      }
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          resetStack(37);
                      }
                      int moved = 0;
                      // Left and right walk through 0, 1 and 2, plus the pack page as a single
                      // stop (3) when extraPacks is set. With extraPacks, right from 2 gives 3,
                      // right from any pack gives 0, left from a pack beyond 3 gives 2, and left
                      // from 0 gives 3. Without extraPacks the walk wraps from 2 to 0 and from 0
                      // to 2.
                      if ((keyState & ~previousKeys & keyMasks[4]) != 0 && shopPages > 0) {
                          if (shopSelection > 3 && extraPacks > 0) {
                              shopSelection = 2;
                          } else {
                              shopSelection--;
                          }
                          shopDirection = 0;
                          if (shopSelection < 0) {
                              if (extraPacks > 0) {
                                  shopSelection = 3;
                              } else {
                                  shopSelection = 2;
                              }
                          }
                          moved = 1;
                      }
                      if ((keyState & ~previousKeys & keyMasks[5]) != 0 && shopPages > 0) {
                          if (shopSelection >= 3 && extraPacks > 0) {
                              shopSelection = 0;
                          } else {
                              shopSelection++;
                          }
                          shopDirection = 1;
                          if (shopSelection > 2) {
                              if (extraPacks > 0) {
                                  shopSelection = 3;
                              } else {
                                  shopSelection = 0;
                              }
                          }
                          moved = 1;
                      }
                      // Up and down cycle the packs 3 to 6 and wrap: up from 3 gives 6 and down
                      // from 6 gives 3. This only works on the pack page and only with extraPacks.
                      if ((keyState & ~previousKeys & keyMasks[2]) != 0 && extraPacks > 0 && shopSelection >= 3) {
                          shopSelection--;
                          shopDirection = 0;
                          if (shopSelection < 3) {
                              shopSelection = 6;
                          }
                          moved = 1;
                      }
                      if ((keyState & ~previousKeys & keyMasks[3]) != 0 && extraPacks > 0 && shopSelection >= 3) {
                          shopSelection++;
                          shopDirection = 1;
                          if (shopSelection == 7) {
                              shopSelection = 3;
                          }
                          moved = 1;
                      }
                      // selectPack runs only on frames where the selection moved.
                      if (moved != 0) {
                          selectPack(shopSelection);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  shopFirstVisit = false;
                  System.out.println("defaultttt:::");
                  // Entering the shop selects the current pack and saves progress. A failure while
                  // saving is ignored.
                  selectPack(shopSelection);
                  try {
                      saveProgress();
                      return;
                  } catch (Exception ex) {
                      return;
                  }
              }
              if (event == 2) {
                  // Leaving frees every shop resource and sets shopImagesPending so the next visit
                  // loads them again.
                  releaseResource(106);
                  releaseResource(83);
                  if (getImage(61) != null) {
                      releaseResource(61);
                  }
                  if (getImage(66) != null) {
                      releaseResource(66);
                  }
                  if (getImage(67) != null) {
                      releaseResource(67);
                  }
                  if (getImage(75) != null) {
                      releaseResource(75);
                  }
                  releaseResource(87);
                  playSound(-1);
                  shopImagesPending = true;
                  returnToMenu();
              }
              break;
          default:
              break;
      }
  }
}
