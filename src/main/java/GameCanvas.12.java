import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private InputThread renderer = new InputThread(this);
    public static int selectedIndex;
    private static Object[] resourceCache;
    private static DataInputStream dataStream = null;
    private AudioClip[] soundClips = new AudioClip[14];
    private byte stateFlag;
    private int currentSound;
    public static byte[] dataBuffer;
    private static Image[] images = {null, null};
    private static byte loadStep;
    public static int clipFlags;
    public static int keyState;
    public static int frameCounter2;
    public static int cameraX;
    public static int cameraY;
    public static int[] keyBuffer = new int[16];
    public static long lastTick = -1L;
    public static GameData gameData = null;
    public static int frameIndex = 0;
    public static int menuSelection;
    public static int menuScroll;
    public int[] subStates = new int[8];
    public int subStateIndex;
    public static int currentLevel;
    public static int fadeDirection = 0;
    public int pendingState;
    public static int scrollOffset = 0;
    public static int speedFactor = 1;
    public boolean isGameOver2 = false;
    public static MenuItem[] ballSprites = new MenuItem[4];
    public static MenuItem cueSprite;
    public static int currentTouchIndex;
    public static int focusIndex;
    public static MenuItem cursor2;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int scoreValue;
    public static long elapsedMillis;
    public static boolean isRestarting;
    public static boolean isTimerDone;
    public static int barX = 92 - barShift * 92;
    public static int boardY = 30;
    public static MenuItem[] bottomPanels = new MenuItem[6];
    public static MenuItem currentPanel;
    public static boolean isKeyHandled;
    public static long timerEnd;
    public int[] history = new int[8];
    public int stackTop;
    public static int drawX;
    public static int drawY;
    public static boolean isMenuActive;
    public boolean isMenuVisible = true;
    public boolean isMenuFocused;
    public boolean exitRequested3;
    public static boolean isVibrateEnabled;
    public static boolean isFlashEnabled;
    public static Image backBuffer2;
    public static Graphics graphics;
    public volatile boolean isRunningLoop;
    public static long currentTime;
    public long lastFrameMillis;
    public static int fpsCount;
    public static int blinkPhase;
    public Font defaultFont = Font.getFont(32, 0, 8);
    public boolean isTesting;
    public static Random random;
    public static long tiempo;
    public static int hitCount;
    private static int sleepBudget;
    public static boolean cheatsActive;

    // Leaves the topmost state and drops it from the stack
    private final void popState()
    {
        handleStateEvent(history[stackTop], 2, false);
        history[stackTop--] = -1;
    }

    // Leaves every stacked state and starts the given one as the only state
    private final void resetStack(int i)
    {
        while (stackTop > 0)
        {
            handleStateEvent(history[stackTop], 2, false);
            history[stackTop--] = -1;
        }
        // The base state also gets event 2 before it is replaced, so every state that was on the
        // stack is left once.
        handleStateEvent(history[0], 2, false);
        history[0] = i;
        handleStateEvent(i, 0, false);
    }

    /**
     * Event 0 enters a state, event 1 runs one frame from paint, and event 2 leaves it. history
     * has eight slots, so the stack may hold at most eight states counting the base.
     */
    private final void pushState(int i)
    {
        stackTop++;
        history[stackTop] = i;
        handleStateEvent(i, 0, false);
    }

    // Replaces the topmost state with the given one
    private final void replaceState(int i)
    {
        handleStateEvent(history[stackTop], 2, false);
        history[stackTop] = i;
        handleStateEvent(i, 0, false);
    }

    /**
     * Only the slot at subStateIndex changes, and the new sub-state gets its enter event (0).
     */
    private final void setSubState(int i)
    {
        subStates[subStateIndex] = i;
        handleSubStateEvent(i, 0, false);
    }

    public GameCanvas()
    {
        random = new Random();
        setFullScreenMode(true);
        Display.getDisplay(GloftCHPO.instance).setCurrent(this);
        
        initialize();
        
        (new Thread(this)).start();
        // The delay is set before renderer.start, so its first pass already uses it.
        renderer.frameDelay = 5L;
        renderer.start();
    }

    public final void activate()
    {
        if(GloftCHPO.paused)
            Display.getDisplay(GloftCHPO.instance).setCurrent(this);
        // On first activation only, this builds the 240x320 back buffer that paint copies to the
        // screen. It then enters state 0 as the only stacked state.
        if(backBuffer2 == null)
        {
                backBuffer2 = Image.createImage(240, 320);
                graphics = backBuffer2.getGraphics();
        
            initResourceTables();
            stackTop = 0;
            history[0] = 0;
            handleStateEvent(0, 0, false);
        }

        GloftCHPO.paused = false;
        isMenuFocused = true;
        repaint();
    }

    public final void run()
    {
        while(isMenuVisible && GloftCHPO.instance != null) 
        {
            // paint sets isRunningLoop while a frame is in progress. This pass yields once before
            // asking for another repaint.
            if(isRunningLoop)
                Thread.yield();
            
            GloftCHPO.instance.running = true;
            tiempo = System.currentTimeMillis();
            if(GloftCHPO.instance.running) 
            {
                if(GloftCHPO.paused)
                {
                    try {
                        Thread.sleep(200L);
                        continue;
                    }
                    catch(Exception _ex) {
                        continue;
                    }
                }
                long ms = System.currentTimeMillis();
                hitCount = (int)(ms - tiempo);
                
                // Each pass counts as at least 40 ms, so the 2000 ms budget below runs out after
                // at most 50 passes (2000 / 40). The loop then sleeps 55 ms and refills the
                // budget.
                if(hitCount < 40)
                    hitCount = 40;
                
                tiempo = ms;
                repaint();
                sleepBudget -= hitCount;
                if(sleepBudget <= 0)
                {
                    sleepBudget = 2000;
                    try 
                    {
                        Thread.sleep(55L);
                    }
                    catch(Exception _ex) { }
                }
            }
        }
        if(GloftCHPO.instance != null)
            GloftCHPO.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics)
    {
        // isRunningLoop stops a frame from starting inside another one. It is cleared at the end
        // even if the frame threw.
        if(!isRunningLoop && !GloftCHPO.paused)
        {
            try
            {
                // The first paint after showNotify only clears the flag and draws nothing, so
                // frame timing restarts from the time set there.
                if(GloftCHPO.justResumed)
                {
                    GloftCHPO.justResumed = false;
                    Thread.yield();
                } else
                {
                    isRunningLoop = true;
                    try
                    {
                        waitFrame();
                        pollKeys(true);
                        // Only the topmost state gets event 1 each frame. States below it stay
                        // idle until the ones above are popped.
                        handleStateEvent(history[stackTop], 1, true);
                    }
                    catch(Exception _ex) { }
                    try
                    {
                        MenuItem.render(null, true);
                        MenuItem.render(GameCanvas.graphics, true);
                        // While isKeyHandled is set, only a 127x312 area offset from barX and
                        // boardY is copied from the back buffer.
                        if(isKeyHandled)
                            graphics.setClip(barX + 10, boardY + 8, 127, 312);
                        graphics.drawImage(backBuffer2, drawX, drawY, 20);
                    }
                    catch(Exception _ex) { }
                    try
                    {
                        MenuItem.render(null, false);
                        MenuItem.render(graphics, false);
                    }
                    catch(Exception _ex) { }
                    
                    isTimerDone = false;
                    
                    try
                    {
                        // State 2 shows a "Loading" caption centred at x 120, near the bottom of
                        // the 240x320 screen.
                        if(history[stackTop] == 2)
                        {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0xffffff);
                            graphics.setFont(Font.getFont(0, 0, 8));
                            graphics.drawString("Loading", 120, 290, 0x11);
                        }
                        
                        if(isRestarting)
                        {
                            drawRestart(graphics);
                            isRestarting = false;
                        }
                    }
                    catch(Exception _ex) { }
                    
                    try
                    {
                        drawOverlay(graphics);
                    }
                    catch(Exception _ex) { }
                    
                    GloftCHPO.justResumed = false;
                }
            }
            catch(Exception _ex) { }
            isRunningLoop = false;
        }
    }

    public final void drawOverlay(Graphics graphics)
    {
        if(isTesting)
        {
            graphics.setColor(0);
            graphics.setClip(30, 30, 180, 110);
            graphics.fillRect(30, 30, 180, 110);
            graphics.setColor(0xffff);
            
            graphics.setFont(defaultFont);
            graphics.drawString("Key 1: Move cue ball", 40, 40, 20);
            graphics.drawString("Key 2: Replay shot", 40, 53, 20);
            graphics.drawString("Key 3: Win", 40, 66, 20);
            graphics.drawString("Key 4: Lose", 40, 79, 20);
            graphics.drawString("Key 5: Unlock all", 40, 92, 20);
            graphics.drawString("Key *: Exit cheat", 40, 118, 20);
            
        }
        drawStars(graphics);
    }

    // Yields until at least 33 ms have passed since the previous frame
    public final void waitFrame()
    {
        blinkPhase++;
        lastFrameMillis = currentTime;
        currentTime = System.currentTimeMillis();
        // 33 ms caps the game at about 30 frames per second. The wait is skipped while
        // isMenuActive is set.
        for(fpsCount = (int)(currentTime - lastFrameMillis); fpsCount < 33 && !isMenuActive;)
        {
            Thread.yield();
            currentTime = System.currentTimeMillis();
            fpsCount = (int)(currentTime - lastFrameMillis);
        }
    }

   
    public final void showNotify()
        {
            if (isMenuFocused)
            {
                currentTime = System.currentTimeMillis();
                GloftCHPO.justResumed = true;
                GloftCHPO.paused = false;
                if (isVibrateEnabled)
            	{   
                    resumeSound();
                    isVibrateEnabled = false;
            	}
                // lastTick -1 marks that no key is held, the same as in keyReleased.
                lastTick = -1L;
                frameCounter2 = cameraX;
                keyState = 0;
                clipFlags = 0;
                cameraY = 0;
                keyState ^= keyState;
                if (timerEnd != 0L)
                    timerEnd = timerEnd - currentTime + System.currentTimeMillis();
                isFlashEnabled = true;
            }
        }

    public final void hideNotify()
    {
    	GloftCHPO.paused = true;
        try
        {
            if (isGameOver2 && ((currentPanel == null) || ((currentPanel != null) && (!currentPanel.isActive()))))
                exitRequested3 = true;
        }
        catch (Exception localException)
        {
        }
        // Hiding during state 28 points the cursor at ball index 1 and opens the menu, so the game
        // comes back with it shown.
        if (history[stackTop] == 28)
        {
            currentTouchIndex = 2;
            focusIndex = 1;
            cursor2.draw(graphics, 0, 0);
            ballSprites[focusIndex].visible = true;
            cursor2.frame = (ballSprites[focusIndex].frame + focusIndex);
            cursor2.visible = true;
            setMenuOpen(true);
        }

        // Sound is paused only when the playing id matches currentSound. isVibrateEnabled then
        // tells showNotify to resume it.
        if (getCurrentSoundId() == currentSound) 
        {
        	isVibrateEnabled = true;
        	pauseSound();
        }
        lastTick = -1L;
        frameCounter2 = cameraX;
        keyState = 0;
        clipFlags = 0;
        cameraY = 0;
    }
    
 
    public final void keyPressed(int i)
    {
            pushKeyEvent(handleEvent(i), 1);
            // lastTick holds the press time while a key is down and is -1 after release.
            elapsedMillis = currentTime;
            lastTick = currentTime;
            // Keys -6 and -7 still go through pushKeyEvent but are kept from the renderer.
            if ((i != -6) && (i != -7))
                renderer.lastKey = i;
    }

    public final void keyReleased(int i)
    {
            pushKeyEvent(handleEvent(i), 0);
            lastTick = -1L;
            if ((i != -6) && (i != -7))
                renderer.releaseKey(i);
    }

    /**
     * Queues a press without touching the timing fields or the renderer.
     */
    public final void pressKey(int i)
    {
            pushKeyEvent(handleEvent(i), 1);
    }
    
  public final void enableCheats()
  {
    // These calls only queue ids. The single loadPendingResources(-1) below loads them all in one
    // pass.
    requestResource(137);
    requestResource(136);
    requestResource(62);
    requestResource(64);
    requestResource(146);
    requestResource(107);
    requestResource(135);

    for (int i=67; i<=72; i++) 
      requestExtraResource(i);
    requestExtraResource(91);
    
    loadPendingResources(-1);  
    
    cheatsActive = true;
  }
  
  public final void disableCheats()
  {
    // Sprite references are dropped before their resources are released. The released ids match
    // the first seven that enableCheats requests.
    for (int i=0; i<=5; i++)
      bottomPanels[i] = null; 
    cueSprite = null;
    releaseResource(137);
    releaseResource(136);
    releaseResource(62);
    releaseResource(64);
    releaseResource(146);
    releaseResource(107);
    releaseResource(135);
    
    loadPendingResources(-1);  
    cheatsActive = false;
  }
}
