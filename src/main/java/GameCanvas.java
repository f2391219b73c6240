import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the shared game state. Vectors are int pairs in 14-bit fixed point, where 16384
 * is 1.0.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private static Object[]             resourceCache;
	/**
	 * Binary data
	 */
	private static byte[]               compressedData;
	private static DataInputStream      dataStream      = null; 	
	private AudioClip[]         sounds          = new AudioClip[14];
	private byte                phase;
	private static Image[]           images          = {null, null};
	private static byte          buttonA;
	public static int                   screenHeight;
	public static long                  lastTick        = -1L;
	public static int[]                 levelOrder;
	/**
	*   Head of the live object list
	*/
	public static Actor              currentScreen = null;
	public static NativeActor              currentFrame;        
	public static Actor              currentObject;               
	/**
	*   Tail of the live object list
	*/
	public static Actor              focusMenu = null;
	/**
	 * Read position shared by readStreamByte and parseObjects; 0 means no parse is in progress.
	 */
	public static int           cursor          = 0;
	public static int           entryCount;
	public static int           isInvincible;
	public static int[]                 baseVector      = null;
	public static int                   lives;
	public static int                   lives2;
	public static int                   health;
	public static int                   ammo;
	public static int                   flags;
	public static int                   bonusPoints2;
	/**
	 * Four ints per player, starting at player<<2; a set type bit in the first int of a player
	 * stops that player's button from being held in updateGame.
	 */
	public static int[]                 keyStates       = new int[8];
	public static int[]                 repeatCounts    = new int[2];
	public static int                   scatterMask, cursorY;
	public static Actor[]               activeSlots;
	public int[]                   scratchVector   = new int[8];
	public static int[][]               cursorPath      = new int[5][2];
	public static int                   bestScore2;
	private static Random               random2;
	public static int                   defaultSpeed    = 1;
	public static int                   baseOffset      = 0;
	public static int                   maxLevel        = 3;
	public byte                 menuState;
	public static boolean[]             buttonHeld      = new boolean[2];
	public static int                   armorIndex;
	public static int                   accessoryIndex;
	public static boolean              isRunning;
	public static boolean               bonusCollected;
	public static int[][][]			actionTable;
	public static boolean[]				doneFlags; 
	public static byte[]				gameData; 
	public static byte                  difficulty3;
	public static int                   difficulty2;
	public static int                   animSpeed;
	public static int                   activeSlot;
	public static byte                  actionTimer;
	public static boolean               isFirstRun;
	public static boolean               hasBonus;
	public static boolean               hasSave;
	public static byte                  hudMode;
	public static byte                  hudLayer;
	public static boolean               hasTarget;
	public static boolean               bonusReady;
	public static Actor              cameraActor;
	public static Actor              enemyObject;
	public static NativeActor[]            dialogScreens;
	public static NativeActor[]            buttonSprites;
	public static NativeActor[]            enemyPanels     = new NativeActor[9];
	public static int                   bankCount;
	public static int                   aimLength;
	public static int                   collisionMask;
	public static int                   collisionMask2;
	public static int                   frameCount;
	public static int                   bonusScore;
	public static int[]                 chosenIndex     = new int[2];
	public static int                   activePlayer;
	public static int                   currentPanelIndex;
	public static boolean               cameraLocked;
	public static boolean               actionReady;
	public static boolean               finishedFlagA;
	public static boolean               exitRequested2;
	public static boolean               autoPlay;
	public static boolean              finishedFlagD;
	public static int                   bonusThreshold;
	public static int[][]               matrixCache     = new int[2][4];
	public static boolean               extraFlagA;
	public static boolean               extraFlagB;
	public static int                   comboCount;
	public static int                   multiplierCount;
	public static int[]                 activeSet       = new int[2];
	public static Actor[]               bonusObjects     = new Actor[6];
	public static Actor[]               allLayers        = new Actor[16];
	public static Actor[]               keyMenus         = new Actor[16];
	
	public static int                   currentScene;
	public static int                   hudY;
	public static boolean               isBackgroundOn;
	public static boolean               isHudAnimating;
	public static String[]              hudLabels                 = new String[5];
	public static boolean               bonusAllowed             = true;
	public static boolean               isCreditsRunning;
	
	public static int [][] statsTable = new int[3][7];

	
	
	/**
	 * Each component becomes component/n in 14-bit fixed point; with n equal to 5<<14 the pair
	 * {3<<14, 4<<14} becomes {9830, 13107}.
	 */
	public static final void normalize(final int[] init)
	{
		final int n;
		if ((n = vectorLength(init)) != 0)
		{
			init[0] = (int)(((long)(init[0]) << 28) / n >> 14);
			init[1] = (int)(((long)(init[1]) << 28) / n >> 14);
		}
		else
		{
			// A zero-length vector becomes zero instead of dividing by zero.
			init[0] = init[1] = 0;
		}
		
	}

	
	public static final void addVector(final int[] vector, final int[] increment)
	{
		vector[0] += increment[0];
		vector[1] += increment[1];
	}
	
	
	
	
	public static final void subtractVector(final int[] vector, final int[] increment)
	{
		vector[0] -= increment[0];
		vector[1] -= increment[1];
	}

	
	public static final void scaleVector(final int[] vector, final int component)
	{
		// The long product keeps the high bits until the shift; a component of 8192 halves the
		// vector.
		vector[0] = (int)((long)vector[0] * component >> 14);
		vector[1] = (int)((long)vector[1] * component >> 14);
	}
	
	
	public static final void divideVector(final int[] vector, final int component)
	{
		// component must be nonzero or the long division throws; dividing by 32768 halves the
		// vector.
		vector[0] = (int)(((long)vector[0] << 28)/component >> 14);
		vector[1] = (int)(((long)vector[1] << 28)/component >> 14);
	}
	
	
	public static final int dotProduct(final int[] vector, final int[] vector2)
	{
		// Each product is shifted back before the sum, so {16384,0} with itself gives 16384.
		return ((int)((long)vector[0] * (long)vector2[0] >> 14) +
				(int)((long)vector[1] * (long)vector2[1] >> 14));
		
	}
	
	
	public static final void rotate90(final int[] vector)
	{
		// (x,y) becomes (-y,x); x is saved because vector[0] is overwritten first.
		final int oldComp = vector[0];
		vector[0] = -vector[1];
		vector[1] = oldComp;
	}
	
	
	public static final void rotateVector(final int[] vector,final int angle)
	{
		final int cos = cosInterp(angle);
		final int sin = cosInterpMirror(angle);
		// x is saved because vector[0] is overwritten before vector[1] is computed from it.
		final int oldComp = vector[0];
		
		vector[0] = ((int)((long)oldComp * (long)cos >> 14) -
					 (int)((long)vector[1] * (long)sin >> 14)) ;
		vector[1] = ((int)((long)oldComp * (long)sin >> 14) +
					 (int)((long)vector[1] * (long)cos >> 14)) ;
	}
	
	/**
	 * Reads the unsigned byte at cursor and then always sets cursor to 0, which makes the next
	 * parseObjects call reread its header.
	 */
	public static final int readStreamByte(final int rsc)
	{
		final int val = loadBytes(rsc)[cursor++] & 0xff;
		cursor = 0;
		return val;
	}
	

	
	public static final int parseObjects(final int fid, int i)
	{
		final byte[] buf =  loadBytes(fid);
		byte[] levelBuf = null;
		// A cursor of 0 means a fresh parse. Byte 0 holds the count N, and entry i's fields then
		// sit at buf[1+i+N*k]: column 0 data length, 1 layer, 2 type, 3 and 4 x low and high, 5
		// and 6 y low and high. With N=2 the columns fill bytes 1 to 14 and extra data starts at
		// 15.
		if (cursor == 0)
		{
			entryCount = (int)(buf[cursor++]) & 0xff;
			// Extra data follows seven columns of entryCount bytes each
			isInvincible = (int)(cursor + entryCount*7);
		}
		
		if (i<entryCount)
		{
			
			final int layer = (int)(buf[(int)(cursor+entryCount*1)]&0x0f);
			final byte objectType = buf[(int)(cursor+entryCount*2)];
			final int loc_x = (int)(buf[cursor+entryCount*3]&0xff) |
							(((int)(buf[(int)(cursor+entryCount*4)])&0xff)<<8);
				
			final int loc_y = (int)(buf[cursor+entryCount*5]&0xff) |
							(((int)(buf[(int)(cursor+entryCount*6)])&0xff) << 8);
			
			
			
			// Parse additional data:
			final int dataLength = (int)(buf[cursor+entryCount*0])&0xff;
			if(dataLength > 0)
			{
				levelBuf = new byte[dataLength];
				for(int j=0 ; j<dataLength; j++)
				{
					// isInvincible is the running read position in the extra-data area, so entries
					// must be parsed in file order for each to get its own bytes.
					levelBuf[j] = buf[isInvincible++];
				}


			}
			// cursor steps one slot per entry; it returns to 0 together with i=-1 after the last
			// entry, which tells the caller the file is done and makes the next call reread the
			// header.
			cursor += 1;
			currentFrame = null;
			
			

			if ((objectType!=25) && (objectType!=26))
			{
				// Check if object has appearence:
				final int offset = (int)objectType *9;
	
				final int cH  = readInt32(gameData,4+offset),
						cW  = readInt32(gameData,0+offset);
	
				final byte cStartFrame = gameData[8+offset];
		 	
				currentFrame = new NativeActor(cW,cH,-1,0,false,cStartFrame);
				currentFrame.objectType = objectType;
				currentFrame.mode = 0;
				currentFrame.layer = layer;
				currentFrame.tileX = loc_x; 
				currentFrame.tileY = loc_y;
			}
			currentObject = null;
			//=================================
			switch(objectType)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					currentFrame.animMode = 1;
					currentFrame.pinned = true;
					currentObject = new Actor(1, null);
					// Map units become 14-bit fixed point and y is negated, so a larger map row
					// gives a smaller y.
					currentObject.setPosition(loc_x<< 14, -loc_y<<14);
					
					setVector(currentObject.anchor, loc_x<< 14, -loc_y<<14);
					allLayers[objectType] = currentObject;
					keyMenus[i] = new Actor(allLayers[i]);
					break;
	
				case 25:
				{
					// Type 25 needs at least three extra bytes: signed x and y offsets for the
					// anchor, then the bonusObjects slot, which must be below 6.
					final byte Xaddit = levelBuf[0];
					final byte Yaddit = levelBuf[1];
					final byte nextIndex = levelBuf[2];
					currentObject = new Actor(2, null);
					currentObject.setPosition(loc_x<< 14, -loc_y<<14);
					// Add some offset:
					setVector(currentObject.anchor, (loc_x + Xaddit)<< 14,
												-(loc_y + Yaddit)<<14);
					bonusObjects[nextIndex] = currentObject;
					
					// Type 25 returns here, so it gets no sprite and never joins the live list.
					i++;	
					if (i >= entryCount){
						i=-1;
						cursor=0;
					}
						
					return i;
				}
				// A type 26 record is a path point and needs at least one extra byte. baseVector
				// holds the previous linked point; when set, a segment runs from it to here. Bit
				// 0x02 clear in levelBuf[0] adds an ammo pickup, bit 0x01 clear makes this point
				// the start of the next segment, and bit 0x01 set ends the chain.
				case 26:
					if(baseVector != null)
					{
							currentObject = new Actor(8, null);
							// Destination
							copyVectorInto(currentObject.anchor , baseVector);
							// Origin
							setVector(currentObject.point,loc_x<< 14, -loc_y<<14);
	
							// Post-increment tests the old count, so the 1st, 5th, 9th and later
							// every fourth segment goes to segments[18+lives2] and the rest to
							// segments[health].
							if (lives++%4==0)
							{
								Actor.segments[18+lives2++] = currentObject;
							}
							else
							Actor.segments[health++] = currentObject;
							
							// Direction from the previous point, and its normal:
							copyVectorInto(currentObject.direction,currentObject.point);
							subtractVector(currentObject.direction,baseVector);
							normalize(currentObject.direction);
	
							copyVectorInto(currentObject.normal ,currentObject.direction);
							rotate90(currentObject.normal);
					}
	
					// Check if we create ammo:
					if((levelBuf[0] & 0x02)==0)
					{
						currentObject = new Actor(16, null);
						currentObject.setPosition(loc_x<< 14, -loc_y<<14);
						Actor.pickups[ammo++] = currentObject;
					}
	
					// Check if point is free pt or not:
					if((levelBuf[0] & 0x01) == 0)
					{
						baseVector = makeVector(loc_x<< 14, -loc_y<<14);
	
					}
					else
					{
						baseVector = null;
					}
	
					
					// Assign type
					currentObject.type = (int)objectType;
					
					i++;
					if (i >= entryCount) {
						i = -1;
						cursor = 0;
					}
					return i;
	
				default: break;
			}
			//==================================
			currentObject .sprite = currentFrame;			
			currentObject.type = objectType;
	
			// Insert into current live list:
			if(focusMenu == null)
			{
				// currentScreen is the head and focusMenu the tail; appending at the tail keeps
				// the list in file order.
				currentScreen = currentObject;
				focusMenu = currentScreen;
				currentObject.next = null;
			}
			else
			{
					focusMenu.next = currentObject;
					currentObject.next = null;
					focusMenu = currentObject;
			}
	
			// Insert into various objects list according to type:
			switch(currentObject.type)
			{
	
				case 0:
					cameraActor = currentObject;
					break;
	
				case 8:
					enemyObject = currentObject;
					break;
					
				default: break;
			}
		}// if
		i++;
		if (i >= entryCount){
			i=-1;
			cursor=0;
		}
		return i;
	}
	
	

	
	public static final void updateObjects(final int fid)
	{
		Actor currLiveOff;
		// Mark every live object as absent first:
		for(currLiveOff = currentScreen; currLiveOff !=null; currLiveOff=currLiveOff.next)
		{
			currLiveOff.inactive = true;
			currLiveOff.absent = true;
			currLiveOff.sprite.reset();
		}

		// Load objects condition from buffer:
		int index = 0;
		requestResource(fid);
		loadPendingResources(-1);

		final byte[] buf = loadBytes(fid);
		

		index++; // Skip number of objects field byte
		byte objectType;
		// Same column layout as parseObjects, but these records carry no extra data and the layer
		// is not masked to four bits.
		final int numObjects = (int) (buf[0] & 0xff);

		for (int i = 0; i < numObjects; i++)
		{
			// Retrive all information about object
			final int layer = buf[index + numObjects * 1 ];
			objectType = buf[index + numObjects * 2];
			final int loc_x = (int)(buf[index + numObjects * 3]&0xff) |
			(((int)(buf[(int)(index + numObjects * 4)])&0xff) << 8);
			
			final int loc_y = (int)(buf[index + numObjects * 5]&0xff) |
			(((int)(buf[(int)(index + numObjects * 6)])&0xff) << 8);
			index++;
			// Takes the first live object of this type; the loop has no null check, so every type
			// in this file must already be in the live list, and with repeated types only the
			// first is updated.
			for (currLiveOff = currentScreen; currLiveOff.type != objectType; currLiveOff=currLiveOff.next) {}
			currLiveOff.absent = false;
			currLiveOff.holder = null;
			currLiveOff.state = 3;
			if ((objectType != 25) &&( objectType != 26))
			{
				currLiveOff.sprite.layer = layer;
				currLiveOff.sprite.tileX = loc_x; 
				currLiveOff.sprite.tileY = loc_y;
				currLiveOff.sprite.frame = 0;
				currLiveOff.sprite.tick = 0;
				currLiveOff.sprite.lastFrame = -1;
	
			}
			// Only types 0 to 15 get their position and anchor restored and become active again;
			// the rest stay inactive from the first loop.
			if (objectType >= 0
					&&  objectType <= 15)
			{
	
				currLiveOff.setPosition(loc_x<< 14, -loc_y<<14);
				setVector(currLiveOff.anchor,loc_x<< 14, -loc_y<<14);
				currLiveOff.inactive = false;
	
			}
			currLiveOff.refresh();
	
		}
	}

	/*
	 * return if this is one of the hostile actor
	 */
	public static final boolean isHostile(final Actor lc)
	{
		if ( ( (lc.category == 1) && 
				 ((lc.inactive == false      ))   &&
				 (lc !=cameraActor)
				))
		{
			return true;
		}
		return false;
	
	}


	/*
	 * Marks the free layers whose object has left the play area.
	 */
	public static final boolean markOffscreen()
	{
		boolean newTarget = false;
		for (int i=15; i >=0; i--)
		{
			// A set bit i in bonusPoints2 means layer i was already marked, so it is not marked
			// again while the bit stays set.
			if (((bonusPoints2 >> i) & 1) == 0)
			{
				if ((allLayers[i].holder == null ))
				{
					final Actor lc = allLayers[i];
					// The object counts as gone when its x, widened by 69632 (4.25 in 14-bit
					// units) on either side, passes 294912 or 2113536, or when -y passes 262144 or
					// 3964928.
					if (((lc.x - 69632) < 294912) ||
						((lc.x + 69632) > 2113536) ||
						(-lc.y + 69632) < 262144 ||
						(-lc.y - 69632) > 3964928
						 ) //INACTIVE OBJECT
					{
						if (i == 0)
						{
							hasTarget = true;
							isRunning = false;
							// With 0x1000 set, layer 0 is left unmarked and is checked again on
							// the next call; since layer 0 is visited last, this also drops a true
							// result from higher layers.
							if ((flags & 0x1000) != 0)
							{
								newTarget = false;
								continue;
							}
						}
						bonusPoints2 |= (1 << i);
						bonusReady = true;
						newTarget = true;
					}
				}
			}
		}
		return newTarget;
	}

		public final void updateGame()
		{
			final int k = activePlayer;
			actionTimer--;
			
			if(((flags & 0x1) == 0) && (actionReady == true))
				if (markOffscreen())
			{
				// 0x4202 includes 0x200, so bankCount is queued as a message at the end of this
				// call.
				flags |= 0x4202;
				bankCount = 65584;
			}
	
			if( ((flags & 0x4000) != 0)
				 && (animSpeed == 2))
			{
				hasTarget = true;
				isRunning = false;
				// repeatCounts[k] counts consecutive calls with 0x4000 set in animSpeed 2 and is
				// cleared on any other call; the third in a row queues both bankCount and
				// aimLength through 0x200 and 0x400 and sets 0x8.
				if(++repeatCounts[k] == 3)
				{
					bankCount = 65585;
					aimLength = 65591;
					flags |= 0x608;
					flags |= 0x200;
					flags |= 0x400;
	
				}
				else if((flags & 0x40) == 0)
					{
					bankCount = 65584;
					flags |= 0x200;
					}
			}
			else
			{
				repeatCounts[k] = 0;
			}
			if ( (flags & 0x10000) != 0)
			{
				hasBonus = false;
			}
	
	
			if((flags & 0x8) != 0)
			{	
				// activeSet entries index enemyPanels, so they must stay within 0 to 8. 0x8 puts
				// the active player's panel on layer 2 and the other on layer 1; 0x10 below does
				// the reverse.
				enemyPanels[activeSet[activePlayer]].layer = 2;
				enemyPanels[activeSet[activePlayer]].dirty = true;
	
				enemyPanels[activeSet[1-activePlayer]].layer = 1;
				enemyPanels[activeSet[1-activePlayer]].dirty = true;
				if((difficulty2 == 5) || 
					(difficulty2 == 4))
				{
				if((activeSet[1] == 8)
					 	|| (activeSet[1] == 3))
					{
						enemyPanels[activeSet[1-activePlayer]].layer = 1;
					}
					else
					{
						enemyPanels[activeSet[1-activePlayer]].layer = 2;
					}
				}
				
				hudLayer = 2;
				if(difficulty2 == 1)
				bonusAllowed = false;
				if((difficulty2 == 1) &&
					(statsTable[activeSlot][3] < bonusThreshold) && 
					(activePlayer != 0))
				bonusAllowed = true;
			}
	
			if((flags & 0x10) != 0)
			{
				enemyPanels[activeSet[activePlayer]].layer = 1;
				enemyPanels[activeSet[activePlayer]].dirty = true;
	
				enemyPanels[activeSet[1-activePlayer]].layer = 2;
				enemyPanels[activeSet[1-activePlayer]].dirty = true;
				
				if((difficulty2 == 5) || 
				(difficulty2 == 4))
					if((activeSet[1] == 8) || 
						(activeSet[1] == 3) || 
						(activeSet[1] == 7))
					{
						enemyPanels[activeSet[1]].layer = 2;
					}
					else
					{enemyPanels[activeSet[1]].layer = 1;}
				else
					if(activeSet[1] == 7)
				{
					enemyPanels[activeSet[1]].layer = 2;
				}
	
				hudLayer = 3;
				
				if(difficulty2 == 1)
					bonusAllowed = false;
				if((difficulty2 == 1) &&
					(statsTable[activeSlot][3] < bonusThreshold) &&
					(activePlayer == 0))
				bonusAllowed = true;
			}
	
			if((flags & 0x20) != 0)
			{
				hudLayer = 1;
			}
	
			if ( ((flags & 0x1) != 0) ||
				((cameraLocked == false)&&
				((flags & 0x10000) != 0))
				)
			{
				cameraLocked = false;
	
				if(animSpeed == 1)
					isFirstRun = true;
					
				hasTarget = true;
				isRunning = false;
	
				hasSave = true;
				final int[] pos = new int[2];
				// The camera is type 0, so the updateObjects calls below move it back to its file
				// position; its current position is saved here and restored after the reset.
				pos[0] = (int)(cameraActor.x);
				pos[1] = (int)(cameraActor.y);
				if(animSpeed == 0)
				{
					resetPlayers();
					updateObjects(38);
				}
				else if(animSpeed == 1)
				{
					resetPlayers();
					updateObjects(38);
					clearPlayers();
				}
				else
				{
					if(animSpeed == 2)
						updateObjects(45);
				}
				scatterUnits();
				animateUnits();
				updateTasks();
				cameraActor.setPosition(pos[0],pos[1]);
				cameraActor.sprite.reset();
				
				
			}
	
			if(((flags & 0x40) != 0) || 
				((flags & 0x4000) != 0))
			{
				if(animSpeed == 1)
					isFirstRun = true;
				hasTarget = true;
				isRunning = false;
				if((flags & 0x1000) != 0)
					bonusCollected = true;
				if((flags & 0x40) != 0)
				{   
					bonusCollected =  true;
					
					isHudAnimating = true;
					currentScene = 5;
					hudY = 0;
					isBackgroundOn = false;
	
	
				}
			}
	
	
			if((flags & 0x80) != 0)
			{
				final int cK;
				final int cF;
				if ((flags & 0x100) != 0)
				{
					cK = 1 - activePlayer;
					cF = activePlayer;
				}
				else
				{
					cK = activePlayer;
					cF = 1 - activePlayer;
				}
				setupPlayers(cK,cF);
			}
	
			if((actionReady == true) &&
			((cameraLocked == true)&&
			((animSpeed == 0) ||
			(animSpeed == 1)
			)))
			{
				boolean vMayMoveUp = true;
				boolean vMayMoveDown = true;
				Actor lc = currentScreen;
				while (lc != null)
				{
					if (( (lc.category == 1) &&
							(lc.inactive == false)))
					{
							if ((keyStates[(activePlayer<<2) + 0] & (1<<lc.type)) != 0)
								vMayMoveUp = false;
							
							if ((keyStates[((1 - activePlayer)<<2) + 0] & (1<<lc.type)) != 0)
								vMayMoveDown = false;
					}
					lc = lc.next;
				}
				if ((vMayMoveUp) && ((flags & 0x8) == 0)&&
					 ((flags & 0x10) == 0))
				{
					buttonHeld[activePlayer] = true;
					keyStates[(activePlayer<<2) + 1] = 256;
					keyStates[(activePlayer<<2) + 0] = 256;
	
					buttonSprites[activePlayer].frame = 8;
				}
	
				if ((vMayMoveDown) && ((flags & 0x10) == 0)&&
					 ((flags & 0x8) == 0))
				{
					buttonHeld[(1 - activePlayer)] = true;
					keyStates[((1- activePlayer)<<2) + 1] = 256;
					keyStates[((1- activePlayer)<<2) + 0] = 256;
					buttonSprites[(1- activePlayer)].frame  = 8;
	
				}
			}
	
			if((flags  & 0x2) !=0)
			{
				comboCount = 0;
				// actionTimer drops by one per call, so with 0x2 set the panel refresh runs every
				// call when reloaded to 1 and every second call when reloaded to 2.
				if (actionTimer <= 0)
				{
					enemyPanels[activeSet[activePlayer]].layer = 0;
					enemyPanels[activeSet[activePlayer]].dirty = true;
	
					dialogScreens[activePlayer].reset();
					refreshHud();
	
					enemyPanels[activeSet[activePlayer]].layer = 0;
					enemyPanels[activeSet[activePlayer]].dirty= true;
	
					dialogScreens[activePlayer].start();
					if((animSpeed == 1) && (actionReady) && ((flags & 0x40000) != 0))
						actionTimer = 2;
					else
						actionTimer = 1;
				}
			}
			else
			{
				comboCount++;
				currentPanelIndex = activePlayer;
				if (actionTimer <= 0)
				actionTimer = 1;
			}
	
			// actionReady is read earlier in the next call, so it trails the 0x800 bit by one
			// call.
			if((flags & 0x800) != 0)
				actionReady = false;
			else
				actionReady = true;
	
			if((animSpeed == 2) && ((flags & 0x20000) != 0))
			{
				isCreditsRunning = true;
				// The previous mode is kept so the buttons restart only when the mode changes or
				// is 1.
				final byte DEBUG_nOld = hudMode;
				hudMode = nextHudMode();
				buttonSprites[(activePlayer)].frame = hudMode;
				buttonSprites[(1-activePlayer)].frame = hudMode;
	
				if(cameraLocked == true)
				{
					if(((DEBUG_nOld != hudMode)) ||
						(hudMode == 1))
					{
						buttonSprites[0].animating = false;
						buttonSprites[(activePlayer)].start();
						buttonSprites[(1-activePlayer)].start();
						buttonSprites[(activePlayer)].dirty = true;
						buttonSprites[(1-activePlayer)].dirty = true;
	
						keyStates[(activePlayer<<2) + 1] = (1<<hudMode);
	
						// Additive binds tighter than shift, so this indexes (1-activePlayer)<<2.
						keyStates[(1-activePlayer<<2) + 1] = (1<<hudMode);
	
					}
	
				}
				else
					if(((DEBUG_nOld != hudMode)) ||
					( hudMode == 1))
				{
					keyStates[(activePlayer<<2) + 1] = (1<<hudMode);
					keyStates[(1-activePlayer<<2) + 1] = (1<<hudMode);
				}
			}
			if((chosenIndex[k] == -1) && (
					((animSpeed == 2) || ((flags & 0x2000)) != 0)) &&
				((flags & 0x2) == 0) && (multiplierCount > 0) &&
				(cameraLocked == true) && 
				((flags  & 0x10) ==0)  &&
				(difficulty3 != 3) && (difficulty3 != 56) )
			{
				int aIdx = 0;
				currentScene = -1;
				int Idx = 0;
				if(multiplierCount > 1)
				{
					// Row 0 of matrixCache counts bonuses and row 1 holds their points; a
					// multiplier of 3 adds 2 to the count and 1000 points.
					matrixCache[0][3] += (multiplierCount - 1);
					matrixCache[1][3] += (multiplierCount - 1) * 500;
					aIdx += (multiplierCount-1);
					hudLabels[(Idx++)] = getString(131105) +" X"+multiplierCount;
	
					isHudAnimating = true;
				}
	
				if(comboCount > 1)
				{
					if(comboCount == 2)
					{
						// A combo of 2 adds 2 and 200 points at once; each larger combo after it
						// adds 1 and 100.
						matrixCache[0][2]= (matrixCache[0][2] + 2);
						matrixCache[1][2] += (comboCount * 100);
					}
					else
					{
						matrixCache[0][2]++;
						matrixCache[1][2] += 100;
					}
					aIdx += (comboCount-1);
					hudLabels[(Idx++)] = getString(131104) +" x"+comboCount;
	
					isHudAnimating = true;
				}
	
				if(extraFlagA)
				{
					matrixCache[0][0]++;
					matrixCache[1][0] += 100;
					aIdx++;
					hudLabels[(Idx++)] = getString(131102)+"!";
	
					isHudAnimating = true;
				}
				if(extraFlagB)
				{
					matrixCache[0][1]++;
					matrixCache[1][1] += 200;
					aIdx += 2;
					// Idx is not advanced here, so at most four labels are written.
					hudLabels[(Idx)] = getString(131103) + "!";
	
					isHudAnimating = true;
				}
				// aIdx weighs the bonuses (multiplier m-1, combo c-1, first extra 1, second extra
				// 2) and picks scene 0 to 3; a multiplier of 3 plus extraFlagB gives 4, which is
				// capped to scene 3.
				switch(aIdx)
				{
					case 0: break;
					case 1: currentScene = 0; break;
					case 2: currentScene = 1; break;
					case 3: currentScene = 2; break;
					default:currentScene = 3;
				}
				if(currentScene != -1)
				{
					isHudAnimating = true;
					
					hudY = 0;
					isBackgroundOn = false;
	
	
				}
			}
	
			updateScore();
	
	
			if( ((flags & 0x8000) == 0) &&
				((flags & 0x1) == 0) &&
				(cameraLocked || ((flags & 0x40000)  == 0))
					)
			{
				if ( ( !cameraLocked )&& (actionReady == true) &&
					(animSpeed == 2))
				{
					finishedFlagA = true;
	
				}
				if ( ( !cameraLocked )&& (actionReady == true) &&
					(animSpeed == 1))
				{
					finishedFlagD = true;
	
				}
	
				cameraLocked = true;
	
				if(animSpeed == 0 || animSpeed == 2)
					isFirstRun = false;
	
				if( (autoPlay == true) && (animSpeed == 2))
				{
					autoPlay = false;
					finishedFlagA = false;
					if((flags &  0x40) != 0)
						exitRequested2 = false;
					else
						exitRequested2 = true;
	
				}
			}
			else
			{
				cameraLocked =false;
	
				if(animSpeed == 1)
					isFirstRun = true;
				hasTarget = true;
				isRunning = false;
			}
	//
			if( (flags & 0x200) != 0)
				queueMessageId(bankCount,0);
	
	
			if( (flags & 0x400) != 0)
				queueMessageId(aimLength,0);
	
		}
		
		public static final boolean isSpecialMode()
		{
			int i;
			if (((i= frameCount) >= 1) &&
					   (i <= 5)) 
					{
					 return true;
					}
			return false;
		}
		
		
		/**
		 * frameCount 12 and values outside 0 to 14 leave collisionMask unchanged; bonusScore
		 * differs from 1 only in the special modes 1 to 5.
		 */
		public static final void setModeParams()
		{
			collisionMask2 = -1;
			bonusScore = 1;
			switch (frameCount)
			{
			case 0:
				collisionMask = 256;
				break;
			case 1:
				bonusScore = 3;
				collisionMask = -1;
				break;
			case 2:
				bonusScore = 5;
				collisionMask = -1;
				break;
			case 3:
				bonusScore = 10;
				collisionMask = -1;
				break;
			case 4:
				bonusScore = 5;
				collisionMask = 15872;
				break;
			case 5:
				bonusScore = 8;
				collisionMask = 510;
				break;
			case 6:
			case 7:
				collisionMask = 12;
				break;
			case 8:
				collisionMask = 66;
				break;
			case 9:
				isFirstRun = true;
				collisionMask = 12;
				break;
			case 10:
				collisionMask = 16;
				collisionMask2 = 17;
				break;
			case 11:
				collisionMask = 2;
				collisionMask2 = 7;
				break;
			case 13:
				collisionMask = 48;
				collisionMask2 = 49;
				break;
			case 14:
				collisionMask = 8;
				break;
			default:
				break;
			}
		}

		
		/**
		 * Outside animSpeed 1, bits 0 to 16 of scatterMask are counted; in animSpeed 1 it counts
		 * layers 0 to 15 at or below bonusObjects[2].y instead, so that slot must be filled then.
		 */
		public static final int countActiveCells()
		{
			int vCount = 0;
			for (int i = 0;i <= 16; i++)
			{
				if( ((( (scatterMask >> i) & 1) != 0) && (animSpeed != 1)))
					vCount++;
				else
					if( (i < 16) && (animSpeed == 1)   &&
						(allLayers[i].y <= bonusObjects[2].y))
					vCount++;

			}

			return vCount;
		}

		public final void pauseGame()
		{
			clearState();		
			// 0x2 stays clear in animSpeed 1, so the actionTimer countdown in updateGame runs only
			// outside that mode.
			flags |= 0x1;
			if (animSpeed != 1)
				flags |= 0x2;
			resetSlots(-1);	
		}
	
		
		public static final void resetRound()
		{
			if ( (animSpeed == 1) &&
					((hasBonus) == true))
			{
				// A pending two-call delay is cut to one.
				if(actionTimer == 2)
				actionTimer--;
				
				// 0x50242 sets 0x40000, 0x10000, 0x200, 0x40 and 0x2; 0x200 makes updateGame queue
				// bankCount.
				flags |= 0x50242;
				bankCount = 65584;
			}
			
			
		}
		

}
