import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
	private static byte          glyphSpacing;
	public static int                   screenHeight;
	public static long                  lastTick        = -1L;
	public static int[]                 sqrtTable;
	/**
	*   Head of the live object list
	*   Head of the actor list that state 13 walks through next.
	*/
	public static Actor              liveListHead = null;
	public static MenuItem              parsedSprite;        
	public static Actor              parsedActor;               
	/**
	*   Tail of the live object list
	*/
	public static Actor              liveListTail = null;
	/**
	 * Read position shared by readStreamByte and parseObjects; 0 means no parse is in progress.
	 */
	public static int           parsePos          = 0;
	public static int           entryCount;
	public static int           extraDataPos;
	public static int[]                 previousCushionPoint      = null;
	public static int                   segmentsParsed;
	public static int                   upperSegmentCount;
	public static int                   lowerSegmentCount;
	public static int                   cushionPointCount;
	/**
	 * Bit set built up across the handleEvent cases. Most cases only OR bits in; a few action 0
	 * paths (states 0, 13, 19 and 21) overwrite the whole value.
	 */
	public static int                   flags;
	/**
	 * Bit mask of contactBall values recorded in states 23 to 25. Bit 9 is tested apart from the
	 * rest.
	 */
	public static int                   respotMask;
	/**
	 * Four ints per player, starting at player<<2; a set type bit in the first int of a player
	 * stops that player's button from being held in evaluateTurn; see assignGroups.
	 * Read per player at index currentPlayer << 2 and the word after it. With eight entries, only
	 * currentPlayer 0 or 1 stays in range.
	 */
	public static int[]                 playerBallMasks       = new int[8];
	public static int                   pottedBallMask;
	public static Actor[]               currentContact;
	public int[]                   scratchVector   = new int[8];
	public static int[][]               slotRanges      = new int[5][2];
	public static int                   bestPieceScore;
	private static Random               starRandom;
	public static int                   defaultSpeed    = 1;
	public static int                   baseOffset      = 0;
	public static int                   maxLevel        = 3;
	public static boolean[]             announceEightBall      = new boolean[2];
	public static int                   armorIndex;
	public static int                   accessoryIndex;
	public static boolean               bonusCollected;
	public static int[][][]			resourceTables;
	public static boolean[]				doneFlags; 
	public static byte[]				spriteRecords; 
	public static int                   currentRules;
	public static byte                  shotsLeft;
	public static boolean               placeBehindLine;
	public static boolean               jumpShot;
	public static byte                  lowestBall;
	public static MenuItem[]            targetBallIcons;
	public static int                   resultMessage;
	public static int                   followUpMessage;
	public static int                   challengeTargets;
	public static int                   challengeContactMask;
	public static int                   challengeShotsLeft;
	public static int[]                 cpuLevels     = new int[2];
	public static boolean               fairBreakMade;
	public static boolean               tossDecided;
	public static boolean               pushOutShot;
	public static int                   minWager;
	public static int[][]               bonusTally     = new int[2][4];
	public static int                   comboCount;
	public static int                   pocketedCount;
	public static int[]                 playerCharacters       = new int[2];
	public static Actor[]               tablePockets     = new Actor[6];
	public static Actor[]               ballsByNumber        = new Actor[16];
	public static Actor[]               ballSnapshots         = new Actor[16];
	
	public static int                   shotEffect;
	public static int                   shotEffectAnimation;
	public static boolean               shotEffectEnabled;
	public static boolean               shotEffectPending;
	public static boolean               refereeDone             = true;
	public static boolean               isCreditsRunning;
	

	
	
	/**
	 * Each component becomes component/n in 14-bit fixed point; with n equal to 5<<14 the pair
	 * {3<<14, 4<<14} becomes {9830, 13107}.
	 */
	public static final void normalize(final int[] toNormalize)
	{
		final int n;
		if ((n = vectorLength(toNormalize)) != 0)
		{
			toNormalize[0] = (int)(((long)(toNormalize[0]) << 28) / n >> 14);
			toNormalize[1] = (int)(((long)(toNormalize[1]) << 28) / n >> 14);
		}
		else
		{
			// A zero-length vector becomes zero instead of dividing by zero.
			toNormalize[0] = toNormalize[1] = 0;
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
	
	
	public static final int dotProduct(final int[] vector, final int[] otherVector)
	{
		// Each product is shifted back before the sum, so {16384,0} with itself gives 16384.
		return ((int)((long)vector[0] * (long)otherVector[0] >> 14) +
				(int)((long)vector[1] * (long)otherVector[1] >> 14));
		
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
		final int sin = sinInterp(angle);
		// x is saved because vector[0] is overwritten before vector[1] is computed from it.
		final int oldComp = vector[0];
		
		vector[0] = ((int)((long)oldComp * (long)cos >> 14) -
					 (int)((long)vector[1] * (long)sin >> 14)) ;
		vector[1] = ((int)((long)oldComp * (long)sin >> 14) +
					 (int)((long)vector[1] * (long)cos >> 14)) ;
	}
	
	/**
	 * Reads the unsigned byte at parsePos and then always sets parsePos to 0, which makes the next
	 * parseObjects call reread its header.
	 */
	public static final int readStreamByte(final int resourceId)
	{
		final int val = loadBytes(resourceId)[parsePos++] & 0xff;
		parsePos = 0;
		return val;
	}
	

	
	public static final int parseObjects(final int fid, int i)
	{
		final byte[] buf =  loadBytes(fid);
		byte[] extraBytes = null;
		// A parsePos of 0 means a fresh parse. Byte 0 holds the count N, and entry i's fields then
		// sit at buf[1+i+N*k]: column 0 data length, 1 layer, 2 type, 3 and 4 x low and high, 5
		// and 6 y low and high. With N=2 the columns fill bytes 1 to 14 and extra data starts at
		// 15.
		if (parsePos == 0)
		{
			entryCount = buf[parsePos++] & 0xff;
			// Extra data follows seven columns of entryCount bytes each
			extraDataPos = parsePos + entryCount*7;
		}
		
		if (i<entryCount)
		{
			
			final int layer = buf[parsePos+entryCount*1]&0x0f;
			final byte objectType = buf[parsePos+entryCount*2];
			final int mapX = buf[parsePos+entryCount*3]&0xff |
							((buf[parsePos+entryCount*4]&0xff)<<8);
				
			final int mapY = buf[parsePos+entryCount*5]&0xff |
							((buf[parsePos+entryCount*6]&0xff) << 8);
			
			
			
			// Parse additional data:
			final int dataLength = buf[parsePos+entryCount*0]&0xff;
			if(dataLength > 0)
			{
				extraBytes = new byte[dataLength];
				for(int j=0 ; j<dataLength; j++)
				{
					// extraDataPos is the running read position in the extra-data area, so entries
					// must be parsed in file order for each to get its own bytes.
					extraBytes[j] = buf[extraDataPos++];
				}


			}
			// parsePos steps one slot per entry; it returns to 0 together with i=-1 after the last
			// entry, which tells the caller the file is done and makes the next call reread the
			// header.
			parsePos += 1;
			parsedSprite = null;
			
			

			if ((objectType!=25) && (objectType!=26))
			{
				// Check if object has appearence:
				final int offset = (int)objectType *9;
	
				final int recordSpriteData  = readInt32(spriteRecords,4+offset),
						recordSpriteIndex  = readInt32(spriteRecords,0+offset);
	
				final byte recordSpriteFlags = spriteRecords[8+offset];
		 	
				parsedSprite = new MenuItem(recordSpriteIndex,recordSpriteData,-1,0,false,recordSpriteFlags);
				parsedSprite.type = objectType;
				parsedSprite.animation = 0;
				parsedSprite.layer = layer;
				parsedSprite.x = mapX; 
				parsedSprite.y = mapY;
			}
			parsedActor = null;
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
					parsedSprite.state = 1;
					parsedSprite.visible = true;
					parsedActor = new Actor(1, null);
					// Map units become 14-bit fixed point and y is negated, so a larger map row
					// gives a smaller y.
					parsedActor.setPosition(mapX<< 14, -mapY<<14);
					
					setVector(parsedActor.anchor, mapX<< 14, -mapY<<14);
					ballsByNumber[objectType] = parsedActor;
					ballSnapshots[objectType] = new Actor(ballsByNumber[objectType]);
					break;
	
				case 25:
				{
					// Type 25 needs at least three extra bytes: signed x and y offsets for the
					// anchor, then the tablePockets slot, which must be below 6.
					final byte anchorDx = extraBytes[0];
					final byte anchorDy = extraBytes[1];
					final byte pocketSlot = extraBytes[2];
					parsedActor = new Actor(2, null);
					parsedActor.setPosition(mapX<< 14, -mapY<<14);
					// Add some offset:
					setVector(parsedActor.anchor, (mapX + anchorDx)<< 14,
												-(mapY + anchorDy)<<14);
					tablePockets[pocketSlot] = parsedActor;
					
					// Type 25 returns here, so it gets no sprite and never joins the live list.
					i++;	
					if (i >= entryCount){
						i=-1;
						parsePos=0;
					}
						
					return i;
				}
				// A type 26 record is a path point and needs at least one extra byte. previousCushionPoint
				// holds the previous linked point; when set, a segment runs from it to here. Bit
				// 0x02 clear in extraBytes[0] adds a cushion point, bit 0x01 clear makes this point
				// the start of the next segment, and bit 0x01 set ends the chain.
				case 26:
					if(previousCushionPoint != null)
					{
							parsedActor = new Actor(8, null);
							// Destination
							copyVectorInto(parsedActor.anchor , previousCushionPoint);
							// Origin
							setVector(parsedActor.point,mapX<< 14, -mapY<<14);
	
							// Post-increment tests the old count, so the 1st, 5th, 9th and later
							// every fourth segment goes to segments[18+upperSegmentCount] and the rest to
							// segments[lowerSegmentCount].
							if (segmentsParsed++%4==0)
							{
								Actor.segments[18+upperSegmentCount++] = parsedActor;
							}
							else
							Actor.segments[lowerSegmentCount++] = parsedActor;
							
							// Direction from the previous point, and its normal:
							copyVectorInto(parsedActor.direction,parsedActor.point);
							subtractVector(parsedActor.direction,previousCushionPoint);
							normalize(parsedActor.direction);
	
							copyVectorInto(parsedActor.normal ,parsedActor.direction);
							rotate90(parsedActor.normal);
					}
	
					// Check if we create a cushion point:
					if((extraBytes[0] & 0x02)==0)
					{
						parsedActor = new Actor(16, null);
						parsedActor.setPosition(mapX<< 14, -mapY<<14);
						Actor.cushionPoints[cushionPointCount++] = parsedActor;
					}
	
					// Check if point is free pt or not:
					if((extraBytes[0] & 0x01) == 0)
					{
						previousCushionPoint = makeVector(mapX<< 14, -mapY<<14);
	
					}
					else
					{
						previousCushionPoint = null;
					}
	
					
					// Assign type
					if (parsedActor != null)
						parsedActor.number = (int)objectType;
					
					i++;
					if (i >= entryCount) {
						i = -1;
						parsePos = 0;
					}
					return i;
	
				default: break;
			}
			//==================================
			parsedActor .sprite = parsedSprite;			
			parsedActor.number = objectType;
	
			// Insert into current live list:
			if(liveListTail == null)
			{
				// liveListHead is the head and liveListTail the tail; appending at the tail keeps
				// the list in file order.
				liveListHead = parsedActor;
				liveListTail = liveListHead;
				parsedActor.next = null;
			}
			else
			{
					liveListTail.next = parsedActor;
					parsedActor.next = null;
					liveListTail = parsedActor;
			}
	
			// Insert into various objects list according to type:
			switch(parsedActor.number)
			{
	
				case 0:
					cueBall = parsedActor;
					break;
	
				case 8:
					ghostBall = parsedActor;
					break;
					
				default: break;
			}
		}// if
		i++;
		if (i >= entryCount){
			i=-1;
			parsePos=0;
		}
		return i;
	}
	
	

	
	public static final void updateObjects(final int fid)
	{
		Actor liveActor;
		// Mark every live object as absent first:
		for(liveActor = liveListHead; liveActor !=null; liveActor=liveActor.next)
		{
			liveActor.done = true;
			liveActor.offTable = true;
			liveActor.sprite.hide();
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
		final int numObjects = buf[0] & 0xff;

		for (int i = 0; i < numObjects; i++)
		{
			// Retrive all information about object
			final int layer = buf[index + numObjects * 1 ];
			objectType = buf[index + numObjects * 2];
			final int mapX = buf[index + numObjects * 3]&0xff |
			((buf[index + numObjects * 4]&0xff) << 8);
			
			final int mapY = buf[index + numObjects * 5]&0xff |
			((buf[index + numObjects * 6]&0xff) << 8);
			index++;
			// Takes the first live object of this type; the loop has no null check, so every type
			// in this file must already be in the live list, and with repeated types only the
			// first is updated.
			for (liveActor = liveListHead; liveActor.number != objectType; liveActor=liveActor.next) {}
			liveActor.offTable = false;
			liveActor.dropPocket = null;
			liveActor.state = 3;
			if ((objectType != 25) &&( objectType != 26))
			{
				liveActor.sprite.layer = layer;
				liveActor.sprite.x = mapX; 
				liveActor.sprite.y = mapY;
				liveActor.sprite.frame = 0;
				liveActor.sprite.tick = 0;
				liveActor.sprite.lastFrame = -1;
	
			}
			// Only types 0 to 15 get their position and anchor restored and become active again;
			// the rest stay inactive from the first loop.
			if (objectType >= 0
					&&  objectType <= 15)
			{
	
				liveActor.setPosition(mapX<< 14, -mapY<<14);
				setVector(liveActor.anchor,mapX<< 14, -mapY<<14);
				liveActor.done = false;
	
			}
			liveActor.update();
	
		}
	}

	/*
	 * return if this is one of the hostile actor
	 */
	public static final boolean isObjectBallOnTable(final Actor ballToTest)
	{
		if ( ( (ballToTest.kind == 1) && 
				 ((ballToTest.done == false      ))   &&
				 (ballToTest !=cueBall)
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
		boolean ballLeftTable = false;
		for (int i=15; i >=0; i--)
		{
			// A set bit i in respotMask means layer i was already marked, so it is not marked
			// again while the bit stays set.
			if (((respotMask >> i) & 1) == 0)
			{
				if ((ballsByNumber[i].dropPocket == null ))
				{
					final Actor strayBall = ballsByNumber[i];
					// The object counts as gone when its x, widened by 69632 (4.25 in 14-bit
					// units) on either side, passes 294912 or 2113536, or when -y passes 262144 or
					// 3964928.
					if (((strayBall.posX - 69632) < 294912) ||
						((strayBall.posX + 69632) > 2113536) ||
						(-strayBall.posY + 69632) < 262144 ||
						(-strayBall.posY - 69632) > 3964928
						 ) //INACTIVE OBJECT
					{
						if (i == 0)
						{
							ballInHand = true;
							ballPlaced = false;
							// With 0x1000 set, layer 0 is left unmarked and is checked again on
							// the next call; since layer 0 is visited last, this also drops a true
							// result from higher layers.
							if ((flags & 0x1000) != 0)
							{
								ballLeftTable = false;
								continue;
							}
						}
						respotMask |= (1 << i);
						respotPending = true;
						ballLeftTable = true;
					}
				}
			}
		}
		return ballLeftTable;
	}

		public final void evaluateTurn()
		{
			final int k = currentPlayer;
			shotsLeft--;
			
			if(((flags & 0x1) == 0) && (tossDecided == true))
				if (markOffscreen())
			{
				// 0x4202 includes 0x200, so resultMessage is queued as a message at the end of this
				// call.
				flags |= 0x4202;
				resultMessage = 65584;
			}
	
			if( ((flags & 0x4000) != 0)
				 && (currentRules == 2))
			{
				ballInHand = true;
				ballPlaced = false;
				// consecutiveFouls[k] counts consecutive calls with 0x4000 set in currentRules 2 and is
				// cleared on any other call; the third in a row queues both resultMessage and
				// followUpMessage through 0x200 and 0x400 and sets 0x8.
				if(++consecutiveFouls[k] == 3)
				{
					resultMessage = 65585;
					followUpMessage = 65591;
					flags |= 0x608;
					flags |= 0x200;
					flags |= 0x400;
	
				}
				else if((flags & 0x40) == 0)
					{
					resultMessage = 65584;
					flags |= 0x200;
					}
			}
			else
			{
				consecutiveFouls[k] = 0;
			}
			if ( (flags & 0x10000) != 0)
			{
				jumpShot = false;
			}
	
	
			if((flags & 0x8) != 0)
			{	
				// playerCharacters entries index portraits, so they must stay within 0 to 8. 0x8 puts
				// the active player's panel on layer 2 and the other on layer 1; 0x10 below does
				// the reverse.
				portraits[playerCharacters[currentPlayer]].layer = 2;
				portraits[playerCharacters[currentPlayer]].dirty = true;
	
				portraits[playerCharacters[1-currentPlayer]].layer = 1;
				portraits[playerCharacters[1-currentPlayer]].dirty = true;
				if((matchType == 5) || 
					(matchType == 4))
				{
				if((playerCharacters[1] == 8)
					 	|| (playerCharacters[1] == 3))
					{
						portraits[playerCharacters[1-currentPlayer]].layer = 1;
					}
					else
					{
						portraits[playerCharacters[1-currentPlayer]].layer = 2;
					}
				}
				
				turnOutcome = 2;
				if(matchType == 1)
				refereeDone = false;
				if((matchType == 1) &&
					(profiles[profileSlot][3] < minWager) && 
					(currentPlayer != 0))
				refereeDone = true;
			}
	
			if((flags & 0x10) != 0)
			{
				portraits[playerCharacters[currentPlayer]].layer = 1;
				portraits[playerCharacters[currentPlayer]].dirty = true;
	
				portraits[playerCharacters[1-currentPlayer]].layer = 2;
				portraits[playerCharacters[1-currentPlayer]].dirty = true;
				
				if((matchType == 5) || 
				(matchType == 4))
					if((playerCharacters[1] == 8) || 
						(playerCharacters[1] == 3) || 
						(playerCharacters[1] == 7))
					{
						portraits[playerCharacters[1]].layer = 2;
					}
					else
					{portraits[playerCharacters[1]].layer = 1;}
				else
					if(playerCharacters[1] == 7)
				{
					portraits[playerCharacters[1]].layer = 2;
				}
	
				turnOutcome = 3;
				
				if(matchType == 1)
					refereeDone = false;
				if((matchType == 1) &&
					(profiles[profileSlot][3] < minWager) &&
					(currentPlayer == 0))
				refereeDone = true;
			}
	
			if((flags & 0x20) != 0)
			{
				turnOutcome = 1;
			}
	
			if ( ((flags & 0x1) != 0) ||
				((fairBreakMade == false)&&
				((flags & 0x10000) != 0))
				)
			{
				fairBreakMade = false;
	
				if(currentRules == 1)
					placeBehindLine = true;
					
				ballInHand = true;
				ballPlaced = false;
	
				cueBallReset = true;
				final int[] pos = new int[2];
				// The camera is type 0, so the updateObjects calls below move it back to its file
				// position; its current position is saved here and restored after the reset.
				pos[0] = cueBall.posX;
				pos[1] = cueBall.posY;
				if(currentRules == 0)
				{
					loadBallImages();
					updateObjects(38);
				}
				else if(currentRules == 1)
				{
					loadBallImages();
					updateObjects(38);
					applyBlackballImages();
				}
				else
				{
					if(currentRules == 2)
						updateObjects(45);
				}
				scatterBalls();
				animateBalls();
				showBalls();
				cueBall.setPosition(pos[0],pos[1]);
				cueBall.sprite.hide();
				
				
			}
	
			if(((flags & 0x40) != 0) || 
				((flags & 0x4000) != 0))
			{
				if(currentRules == 1)
					placeBehindLine = true;
				ballInHand = true;
				ballPlaced = false;
				if((flags & 0x1000) != 0)
					bonusCollected = true;
				if((flags & 0x40) != 0)
				{   
					bonusCollected =  true;
					
					shotEffectPending = true;
					shotEffect = 5;
					shotEffectAnimation = 0;
					shotEffectEnabled = false;
	
	
				}
			}
	
	
			if((flags & 0x80) != 0)
			{
				final int lowGroupPlayer;
				final int highGroupPlayer;
				if ((flags & 0x100) != 0)
				{
					lowGroupPlayer = 1 - currentPlayer;
					highGroupPlayer = currentPlayer;
				}
				else
				{
					lowGroupPlayer = currentPlayer;
					highGroupPlayer = 1 - currentPlayer;
				}
				assignGroups(lowGroupPlayer,highGroupPlayer);
			}
	
			if((tossDecided == true) &&
			((fairBreakMade == true)&&
			((currentRules == 0) ||
			(currentRules == 1)
			)))
			{
				boolean playerGroupCleared = true;
				boolean opponentGroupCleared = true;
				Actor tableBall = liveListHead;
				while (tableBall != null)
				{
					if (( (tableBall.kind == 1) &&
							(tableBall.done == false)))
					{
							if ((playerBallMasks[(currentPlayer<<2) + 0] & (1<<tableBall.number)) != 0)
								playerGroupCleared = false;
							
							if ((playerBallMasks[((1 - currentPlayer)<<2) + 0] & (1<<tableBall.number)) != 0)
								opponentGroupCleared = false;
					}
					tableBall = tableBall.next;
				}
				if ((playerGroupCleared) && ((flags & 0x8) == 0)&&
					 ((flags & 0x10) == 0))
				{
					announceEightBall[currentPlayer] = true;
					playerBallMasks[(currentPlayer<<2) + 1] = 256;
					playerBallMasks[(currentPlayer<<2) + 0] = 256;
	
					targetBallIcons[currentPlayer].frame = 8;
				}
	
				if ((opponentGroupCleared) && ((flags & 0x10) == 0)&&
					 ((flags & 0x8) == 0))
				{
					announceEightBall[(1 - currentPlayer)] = true;
					playerBallMasks[((1- currentPlayer)<<2) + 1] = 256;
					playerBallMasks[((1- currentPlayer)<<2) + 0] = 256;
					targetBallIcons[(1- currentPlayer)].frame  = 8;
	
				}
			}
	
			if((flags  & 0x2) !=0)
			{
				comboCount = 0;
				// shotsLeft drops by one per call, so with 0x2 set the panel refresh runs every
				// call when reloaded to 1 and every second call when reloaded to 2.
				if (shotsLeft <= 0)
				{
					portraits[playerCharacters[currentPlayer]].layer = 0;
					portraits[playerCharacters[currentPlayer]].dirty = true;
	
					powerBars[currentPlayer].hide();
					previousPlayer();
	
					portraits[playerCharacters[currentPlayer]].layer = 0;
					portraits[playerCharacters[currentPlayer]].dirty= true;
	
					powerBars[currentPlayer].show();
					if((currentRules == 1) && (tossDecided) && ((flags & 0x40000) != 0))
						shotsLeft = 2;
					else
						shotsLeft = 1;
				}
			}
			else
			{
				comboCount++;
				otherPlayer = currentPlayer;
				if (shotsLeft <= 0)
				shotsLeft = 1;
			}
	
			// tossDecided is read earlier in the next call, so it trails the 0x800 bit by one
			// call.
			if((flags & 0x800) != 0)
				tossDecided = false;
			else
				tossDecided = true;
	
			if((currentRules == 2) && ((flags & 0x20000) != 0))
			{
				isCreditsRunning = true;
				// The previous mode is kept so the buttons restart only when the mode changes or
				// is 1.
				final byte previousLowestBall = lowestBall;
				lowestBall = lowestBallNumber();
				targetBallIcons[(currentPlayer)].frame = lowestBall;
				targetBallIcons[(1-currentPlayer)].frame = lowestBall;
	
				if(fairBreakMade == true)
				{
					if(((previousLowestBall != lowestBall)) ||
						(lowestBall == 1))
					{
						targetBallIcons[0].enabled = false;
						targetBallIcons[(currentPlayer)].show();
						targetBallIcons[(1-currentPlayer)].show();
						targetBallIcons[(currentPlayer)].dirty = true;
						targetBallIcons[(1-currentPlayer)].dirty = true;
	
						playerBallMasks[(currentPlayer<<2) + 1] = (1<<lowestBall);
	
						// Additive binds tighter than shift, so this indexes (1-currentPlayer)<<2.
						playerBallMasks[(1-currentPlayer<<2) + 1] = (1<<lowestBall);
	
					}
	
				}
				else
					if(((previousLowestBall != lowestBall)) ||
					( lowestBall == 1))
				{
					playerBallMasks[(currentPlayer<<2) + 1] = (1<<lowestBall);
					playerBallMasks[(1-currentPlayer<<2) + 1] = (1<<lowestBall);
				}
			}
			if((cpuLevels[k] == -1) && (
					((currentRules == 2) || ((flags & 0x2000)) != 0)) &&
				((flags & 0x2) == 0) && (pocketedCount > 0) &&
				(fairBreakMade == true) && 
				((flags  & 0x10) ==0)  &&
				(tableMode != 3) && (tableMode != 56) )
			{
				int bonusWeight = 0;
				shotEffect = -1;
				int labelCount = 0;
				if(pocketedCount > 1)
				{
					// Row 0 of bonusTally counts bonuses and row 1 holds their points; a
					// multiplier of 3 adds 2 to the count and 1000 points.
					bonusTally[0][3] += (pocketedCount - 1);
					bonusTally[1][3] += (pocketedCount - 1) * 500;
					bonusWeight += (pocketedCount-1);
					shotBonusTexts[(labelCount++)] = loadString(131105) +" X"+pocketedCount;
	
					shotEffectPending = true;
				}
	
				if(comboCount > 1)
				{
					if(comboCount == 2)
					{
						// A combo of 2 adds 2 and 200 points at once; each larger combo after it
						// adds 1 and 100.
						bonusTally[0][2]= (bonusTally[0][2] + 2);
						bonusTally[1][2] += (comboCount * 100);
					}
					else
					{
						bonusTally[0][2]++;
						bonusTally[1][2] += 100;
					}
					bonusWeight += (comboCount-1);
					shotBonusTexts[(labelCount++)] = loadString(131104) +" x"+comboCount;
	
					shotEffectPending = true;
				}
	
				if(pottedAfterCushion)
				{
					bonusTally[0][0]++;
					bonusTally[1][0] += 100;
					bonusWeight++;
					shotBonusTexts[(labelCount++)] = loadString(131102)+"!";
	
					shotEffectPending = true;
				}
				if(pottedAfterKiss)
				{
					bonusTally[0][1]++;
					bonusTally[1][1] += 200;
					bonusWeight += 2;
					// labelCount is not advanced here, so at most four labels are written.
					shotBonusTexts[(labelCount)] = loadString(131103) + "!";
	
					shotEffectPending = true;
				}
				// bonusWeight weighs the bonuses (multiplier m-1, combo c-1, first extra 1, second extra
				// 2) and picks scene 0 to 3; a multiplier of 3 plus pottedAfterKiss gives 4, which is
				// capped to scene 3.
				switch(bonusWeight)
				{
					case 0: break;
					case 1: shotEffect = 0; break;
					case 2: shotEffect = 1; break;
					case 3: shotEffect = 2; break;
					default:shotEffect = 3;
				}
				if(shotEffect != -1)
				{
					shotEffectPending = true;
					
					shotEffectAnimation = 0;
					shotEffectEnabled = false;
	
	
				}
			}
	
			announceGroup();
	
	
			if( ((flags & 0x8000) == 0) &&
				((flags & 0x1) == 0) &&
				(fairBreakMade || ((flags & 0x40000)  == 0))
					)
			{
				if ( ( !fairBreakMade )&& (tossDecided == true) &&
					(currentRules == 2))
				{
					pushOutOffered = true;
	
				}
				if ( ( !fairBreakMade )&& (tossDecided == true) &&
					(currentRules == 1))
				{
					choosePending = true;
	
				}
	
				fairBreakMade = true;
				breakShot = false;
	
				if(currentRules == 0 || currentRules == 2)
					placeBehindLine = false;
	
				if( (pushOutShot == true) && (currentRules == 2))
				{
					pushOutShot = false;
					pushOutOffered = false;
					if((flags &  0x40) != 0)
						safetyOffered = false;
					else
						safetyOffered = true;
	
				}
			}
			else
			{
				fairBreakMade =false;
	
				if(currentRules == 1)
					placeBehindLine = true;
				ballInHand = true;
				ballPlaced = false;
			}
	//
			if( (flags & 0x200) != 0)
				queueMessage(resultMessage,0);
	
	
			if( (flags & 0x400) != 0)
				queueMessage(followUpMessage,0);
	
		}
		
		public static final boolean isSpecialMode()
		{
			int i;
			if (((i= opponentIndex) >= 1) &&
					   (i <= 5)) 
					{
					 return true;
					}
			return false;
		}
		
		
		/**
		 * opponentIndex 12 and values outside 0 to 14 leave challengeTargets unchanged; challengeShotsLeft
		 * differs from 1 only in the special modes 1 to 5.
		 */
		public static final void setChallengeGoals()
		{
			challengeContactMask = -1;
			challengeShotsLeft = 1;
			switch (opponentIndex)
			{
			case 0:
				challengeTargets = 256;
				break;
			case 1:
				challengeShotsLeft = 3;
				challengeTargets = -1;
				break;
			case 2:
				challengeShotsLeft = 5;
				challengeTargets = -1;
				break;
			case 3:
				challengeShotsLeft = 10;
				challengeTargets = -1;
				break;
			case 4:
				challengeShotsLeft = 5;
				challengeTargets = 15872;
				break;
			case 5:
				challengeShotsLeft = 8;
				challengeTargets = 510;
				break;
			case 6:
			case 7:
				challengeTargets = 12;
				break;
			case 8:
				challengeTargets = 66;
				break;
			case 9:
				placeBehindLine = true;
				challengeTargets = 12;
				break;
			case 10:
				challengeTargets = 16;
				challengeContactMask = 17;
				break;
			case 11:
				challengeTargets = 2;
				challengeContactMask = 7;
				break;
			case 13:
				challengeTargets = 48;
				challengeContactMask = 49;
				break;
			case 14:
				challengeTargets = 8;
				break;
			default:
				break;
			}
		}

		
		/**
		 * Outside currentRules 1, bits 0 to 16 of cushionBallMask are counted; in currentRules 1 it counts
		 * layers 0 to 15 at or below tablePockets[2].y instead, so that slot must be filled then.
		 */
		public static final int countBreakBalls()
		{
			int vCount = 0;
			for (int i = 0;i <= 16; i++)
			{
				if( ((( (cushionBallMask >> i) & 1) != 0) && (currentRules != 1)))
					vCount++;
				else
					if( (i < 16) && (currentRules == 1)   &&
						(ballsByNumber[i].posY <= tablePockets[2].posY))
					vCount++;

			}

			return vCount;
		}

		public final void requestRerack()
		{
			clearState();		
			// 0x2 stays clear in currentRules 1, so the shotsLeft countdown in evaluateTurn runs only
			// outside that mode.
			flags |= 0x1;
			if (currentRules != 1)
				flags |= 0x2;
			changeRuleState(-1);	
		}
	
		
		public static final void checkJumpFoul()
		{
			if ( (currentRules == 1) &&
					((jumpShot) == true))
			{
				// A pending two-call delay is cut to one.
				if(shotsLeft == 2)
				shotsLeft--;
				
				// 0x50242 sets 0x40000, 0x10000, 0x200, 0x40 and 0x2; 0x200 makes evaluateTurn queue
				// resultMessage.
				flags |= 0x50242;
				resultMessage = 65584;
			}
			
			
		}
		



    public static int keyQueueHead;
    public static int hits;
    public static int tossCushionHits;
    public static boolean tableOpen;
    /**
     * Bit mask of contactBall values seen. When currentRules is 1, each hit instead shifts in another
     * 1, so the value becomes a run of ones; three hits give 0b111.
     */
    public static int cushionBallMask;
    public static boolean requiredPocketUsed;
    public static boolean otherPocketUsed;
    public static int contactKind;
    public static int contactBall;
    public static int contactOther;
    public static int slot = 1;
    public static int contactIndex;
    public static boolean isFrameReady;
    public static boolean badFirstHit;
    public static boolean firstHitSeen;
    public static boolean isChatOpen;
    public static int firstBallHit;
    /**
     * Entries 0 to 2 are compared against currentContact[0].dropPocket in state 18.
     */
    /**
     * Scanned from index 1 to 15 in state 18. Any index whose challengeTargets bit is set must hold
     * an actor.
     */

    /**
     * Per-state handler. state selects the case. action 1 advances with nextSlot and then reacts
     * to currentContact, contactKind, contactBall and contactOther; action 0 sets up fields for that
     * state. States without a case, and other action values, change nothing.
     */
    public final void handleEvent(int state, int action, boolean repeat) {
        switch(state) {
            case 0: {
                if(action == 1) {
                    // Only tableMode 5, or tableMode 4 with currentRules outside 0 to 2, leaves this
                    // switch by break and reaches the opponentIndex test. Every other value returns
                    // inside it.
                    switch(GameCanvas.tableMode) {
                        case 3: {
                            this.changeRuleState(22);
                            return;
                        }
                        case 4: {
                            // currentRules 0 and 1 take identical paths.
                            switch(GameCanvas.currentRules) {
                                case 0: {
                                    if(!GameCanvas.fairBreakMade) {
                                        this.changeRuleState(1);
                                        return;
                                    }
                                    if(GameCanvas.tableOpen) {
                                        this.changeRuleState(6);
                                        return;
                                    }
                                    this.changeRuleState(11);
                                    return;
                                }
                                case 1: {
                                    if(!GameCanvas.fairBreakMade) {
                                        this.changeRuleState(1);
                                        return;
                                    }
                                    if(GameCanvas.tableOpen) {
                                        this.changeRuleState(6);
                                        return;
                                    }
                                    this.changeRuleState(11);
                                    return;
                                }
                                case 2: {
                                    this.changeRuleState(23);
                                    return;
                                }
                            }
                            break;
                        }
                        case 5: {
                            break;
                        }
                        // No break: after changeRuleState(21) control falls into default and returns, so
                        // tableMode 56 never reaches the opponentIndex test.
                        case 56: {
                            this.changeRuleState(21);
                        }
                        default: {
                            return;
                        }
                    }
                    // opponentIndex 12 picks slot 19; any other row picks slot 18.
                    if(GameCanvas.opponentIndex == 12) {
                        this.changeRuleState(19);
                        return;
                    }
                    this.changeRuleState(18);
                    return;
                }
                // Assigns flags outright, dropping every bit set so far.
                if(action == 0) {
                    GameCanvas.contactIndex = 0;
                    GameCanvas.flags = 0;
                }
                return;
            }
            case 1: {
                if(action == 1) {
                    this.nextSlot();
                    // This bonus path sets flags 0x50602 together with both resultMessage and
                    // followUpMessage, whether or not currentContact turns out null below.
                    if(GameCanvas.currentRules == 1 && GameCanvas.jumpShot) {
                        if(GameCanvas.shotsLeft == 2) {
                            // Every decrement of shotsLeft in this handler is guarded by == 2,
                            // so these steps take it from 2 to 1 and never lower.
                            GameCanvas.shotsLeft--;
                        }
                        GameCanvas.flags |= 0x50602;
                        GameCanvas.resultMessage = 0x10030;
                        GameCanvas.followUpMessage = 0x10034;
                    }
                    // A null currentContact after nextSlot ends the state: end bits are set and
                    // changeRuleState(-1) is called.
                    if(GameCanvas.currentContact == null) {
                        // Fewer than 2 cells with currentRules 1, or fewer than 4 otherwise, adds the
                        // resultMessage and followUpMessage bits. Bit 0x2 is set in every case.
                        int activeCells = this.countBreakBalls();
                        if(GameCanvas.currentRules == 1) {
                            if(activeCells < 2) {
                                // firstHitSeen picks bit 0x1; otherwise bit 0x8000 is set.
                                if(GameCanvas.firstHitSeen) {
                                    GameCanvas.flags |= 0x00001;
                                }
                                else {
                                    GameCanvas.flags |= 0x08000;
                                }
                                GameCanvas.flags |= 0x40600;
                                GameCanvas.resultMessage = 0x1002E;
                                GameCanvas.followUpMessage = 0x10034;
                                if(GameCanvas.shotsLeft == 2) {
                                    GameCanvas.shotsLeft--;
                                }
                            }
                        }
                        else if(activeCells < 4) {
                            if(GameCanvas.firstHitSeen) {
                                GameCanvas.flags |= 0x00001;
                            }
                            else {
                                GameCanvas.flags |= 0x08000;
                            }
                            GameCanvas.flags |= 0x00600;
                            GameCanvas.resultMessage = 0x1002E;
                            GameCanvas.followUpMessage = 0x10034;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.changeRuleState(-1);
                        return;
                    }
                    // Mask 0x78 covers bits 3 to 6, so this runs for contactKind 8, 16, 32 or 64,
                    // or a mix of them.
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        if(GameCanvas.currentRules == 1) {
                            GameCanvas.cushionBallMask <<= 1;
                            GameCanvas.cushionBallMask |= 1;
                        }
                        else {
                            // Java uses only the low five bits of a shift count, so contactBall 32
                            // would set the same bit as contactBall 0.
                            GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                        }
                    }
                    // contactBall 0 goes to slot 3. contactBall 8 pauses only when currentRules is not
                    // 2. Anything else fills cushionBallMask and goes to slot 2.
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(3);
                            return;
                        }
                        if(GameCanvas.currentRules == 2 || GameCanvas.contactBall != 8) {
                            // 1048575 is 0xFFFFF, the low 20 bits. The bit count in state 24 reads
                            // bits 0 to 16, so it then sees 17.
                            GameCanvas.cushionBallMask |= 1048575;
                            this.changeRuleState(2);
                            return;
                        }
                        this.requestRerack();
                        return;
                    }
                    if(GameCanvas.contactKind == 128) {
                        if(GameCanvas.shotsLeft == 2) {
                            GameCanvas.shotsLeft--;
                        }
                        this.changeRuleState(4);
                        return;
                    }
                    // While firstHitSeen is false, only the first contactKind 1 counts. Action 0
                    // clears firstHitSeen again.
                    if(GameCanvas.contactKind == 1) {
                        if(GameCanvas.currentRules == 2) {
                            if(!GameCanvas.firstHitSeen) {
                                GameCanvas.firstHitSeen = true;
                                // firstBallHit takes contactBall, or contactOther when contactBall is 0.
                                GameCanvas.firstBallHit = GameCanvas.contactBall;
                                if(GameCanvas.firstBallHit == 0) {
                                    GameCanvas.firstBallHit = GameCanvas.contactOther;
                                }
                                // lowestBall is a byte and is widened to int for this compare.
                                GameCanvas.badFirstHit = (GameCanvas.firstBallHit == GameCanvas.lowestBall);
                            }
                        }
                        else {
                            GameCanvas.firstHitSeen = true;
                        }
                    }
                    return;
                }
                if(action == 0) {
                    GameCanvas.flags |= 0x02000;
                    GameCanvas.firstHitSeen = false;
                    GameCanvas.cushionBallMask = 0;
                }
                return;
            }
            case 2: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        // Unlike states 1 and 3, the cell test is skipped when currentRules is 1.
                        // currentRules 2 with 4 or more cells sets 0x20000 instead.
                        if(this.countBreakBalls() < 4 && GameCanvas.currentRules != 1) {
                            GameCanvas.flags |= 0x00603;
                            GameCanvas.resultMessage = 0x1002E;
                            GameCanvas.followUpMessage = 0x10034;
                        }
                        else if(GameCanvas.currentRules == 2) {
                            GameCanvas.flags |= 0x20000;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        if(GameCanvas.currentRules == 1) {
                            GameCanvas.cushionBallMask <<= 1;
                            GameCanvas.cushionBallMask |= 1;
                        }
                        else {
                            GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                        }
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(3);
                            return;
                        }
                        // Same test as state 1, but the state stays where it is instead of moving
                        // to slot 2.
                        if(GameCanvas.currentRules == 2 || GameCanvas.contactBall != 8) {
                            GameCanvas.cushionBallMask |= 1048575;
                            return;
                        }
                        // Bit 0x200 goes with a resultMessage value and 0x400 with an followUpMessage value.
                        // With currentRules 1, only the first pair is set.
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.resultMessage = 0x1002F;
                        if(GameCanvas.currentRules != 1) {
                            GameCanvas.flags |= 0x00400;
                            GameCanvas.followUpMessage = 0x10036;
                        }
                        this.requestRerack();
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        int activeCells = this.countBreakBalls();
                        // Every end of state 3 sets bits 0x2 and 0x40. Only the low-cell branches
                        // add 0x600 and 0x1 with resultMessage and followUpMessage.
                        if(GameCanvas.currentRules == 1) {
                            if(activeCells < 2) {
                                GameCanvas.flags |= 0x40643;
                                GameCanvas.resultMessage = 0x1002E;
                                GameCanvas.followUpMessage = 0x10034;
                            }
                            else {
                                GameCanvas.flags |= 0x00042;
                            }
                        }
                        else if(activeCells < 4) {
                            GameCanvas.resultMessage = 0x1002E;
                            GameCanvas.followUpMessage = 0x10034;
                            GameCanvas.flags |= 0x00643;
                        }
                        else {
                            GameCanvas.flags |= 0x00042;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        if(GameCanvas.currentRules == 1) {
                            GameCanvas.cushionBallMask <<= 1;
                            GameCanvas.cushionBallMask |= 1;
                        }
                        else {
                            GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                        }
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 8) {
                            GameCanvas.flags |= 0x00600;
                            GameCanvas.resultMessage = 0x1002F;
                            GameCanvas.followUpMessage = 0x10036;
                            this.requestRerack();
                            return;
                        }
                        // contactBall 0 leaves everything unchanged here, unlike states 1 and 2.
                        if(GameCanvas.contactBall != 0) {
                            GameCanvas.cushionBallMask |= 1048575;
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
                    if(GameCanvas.currentContact == null) {
                        // State 4 has a single result for a null currentContact: 0x1643 with
                        // resultMessage and followUpMessage.
                        GameCanvas.flags |= 0x01643;
                        GameCanvas.resultMessage = 0x1002D;
                        GameCanvas.followUpMessage = 0x10033;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 8) {
                        GameCanvas.flags |= 0x00600;
                        GameCanvas.resultMessage = 0x1002F;
                        GameCanvas.followUpMessage = 0x10036;
                        this.requestRerack();
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                if(action == 1) {
                    this.nextSlot();
                    // In states 6, 7, 11 and 12, checkJumpFoul runs on every step before currentContact
                    // is checked.
                    this.checkJumpFoul();
                    if(GameCanvas.currentContact == null) {
                        // With currentRules 1, an earlier 0x40000 also brings 0x4000.
                        if(GameCanvas.currentRules == 1 && (GameCanvas.flags & 0x40000) != 0) {
                            GameCanvas.flags |= 0x44000;
                        }
                        // Needs no cushionBallMask bits recorded and shotsLeft already down to 1.
                        if(GameCanvas.cushionBallMask == 0 && GameCanvas.shotsLeft == 1) {
                            GameCanvas.flags |= 0x44200;
                            GameCanvas.resultMessage = 0x10030;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(8);
                            return;
                        }
                        if(GameCanvas.contactBall == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
                            return;
                        }
                        if(GameCanvas.currentRules == 0) {
                            // Both branches test the same mask 0xFE00 (bits 9 to 15): contactBall
                            // 10 sets 0x100, contactBall 3 does not. Bit 0x80 is set either way
                            // before moving to slot 7.
                            if(((1 << GameCanvas.contactBall) & 0x0000FE00) != 0) {
                                GameCanvas.flags |= 0x00100;
                            }
                        }
                        else if(((1 << GameCanvas.contactBall) & 0x0000FE00) != 0) {
                            GameCanvas.flags |= 0x00100;
                        }
                        GameCanvas.flags |= 0x00080;
                        this.changeRuleState(7);
                        return;
                    }
                    if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                        if(GameCanvas.shotsLeft == 2) {
                            GameCanvas.shotsLeft--;
                        }
                        this.changeRuleState(9);
                        return;
                    }
                    if(GameCanvas.contactKind == 1) {
                        // contactBall and contactOther must be 0 and 8, in either order.
                        if((GameCanvas.contactBall == 0 && GameCanvas.contactOther == 8) || (GameCanvas.contactBall == 8 && GameCanvas.contactOther == 0)) {
                            if(!GameCanvas.firstHitSeen) {
                                GameCanvas.firstHitSeen = true;
                                // With currentRules 2, this only sets firstHitSeen and stays in state
                                // 6 without choosing firstBallHit.
                                if(GameCanvas.currentRules == 0 || GameCanvas.currentRules == 1) {
                                    GameCanvas.badFirstHit = true;
                                    GameCanvas.flags |= 0x04000;
                                    this.changeRuleState(7);
                                    return;
                                }
                            }
                        }
                        else if(!GameCanvas.firstHitSeen) {
                            GameCanvas.cushionBallMask = 0;
                            GameCanvas.firstHitSeen = true;
                            GameCanvas.firstBallHit = GameCanvas.contactBall;
                            if(GameCanvas.firstBallHit == 0) {
                                GameCanvas.firstBallHit = GameCanvas.contactOther;
                            }
                        }
                    }
                    return;
                }
                if(action == 0) {
                    GameCanvas.cushionBallMask = 0;
                    GameCanvas.flags |= 0x02000;
                    GameCanvas.firstHitSeen = false;
                    // The 8 hit first on an earlier shot is not this shot's foul (state 21 clears
                    // it the same way).
                    GameCanvas.badFirstHit = false;
                    // 65278 is 0xFEFE: bits 1 to 15 except 8 are set, bits 0 and 8 are clear.
                    // While the word holds this value, tests of 1 << contactBall against it miss
                    // contactBall 0 and 8.
                    GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] = 65278;
                }
                return;
            }
            case 7: {
                if(action == 1) {
                    this.nextSlot();
                    this.checkJumpFoul();
                    if(GameCanvas.currentContact == null) {
                        if(GameCanvas.badFirstHit && GameCanvas.shotsLeft == 1) {
                            // Clears bit 0x80, which state 6 set when moving here.
                            GameCanvas.flags &= 0xFFFFFF7F;
                            GameCanvas.flags |= 0x44202;
                            GameCanvas.resultMessage = 0x10030;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            // Bit 0x80 is dropped here too before moving on to slot 8.
                            GameCanvas.flags &= 0xFFFFFF7F;
                            GameCanvas.flags |= 0x00002;
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(8);
                            return;
                        }
                        if(GameCanvas.contactBall == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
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
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x40042;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 9: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x41642;
                        GameCanvas.resultMessage = 0x1002D;
                        GameCanvas.followUpMessage = 0x10033;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 11: {
                if(action == 1) {
                    this.nextSlot();
                    this.checkJumpFoul();
                    if(GameCanvas.currentContact == null) {
                        if(GameCanvas.currentRules == 1 && (GameCanvas.flags & 0x40000) != 0) {
                            GameCanvas.flags |= 0x44000;
                        }
                        // Adds the extra result when shotsLeft is 1 and either no contactKind 1
                        // was seen or no cushionBallMask or pottedBallMask bits were recorded.
                        if(GameCanvas.shotsLeft == 1 && (!GameCanvas.firstHitSeen || (GameCanvas.cushionBallMask == 0 && GameCanvas.pottedBallMask == 0))) {
                            GameCanvas.flags |= 0x44200;
                            GameCanvas.resultMessage = 0x10030;
                        }
                        GameCanvas.flags |= 0x00002;
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                    }
                    if(GameCanvas.contactKind == 2) {
                        // pottedBallMask records only contactKind 2 values; cushionBallMask records the 0x78
                        // ones.
                        GameCanvas.pottedBallMask |= 1 << GameCanvas.contactBall;
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(14);
                            return;
                        }
                        if(GameCanvas.contactBall == 8) {
                            this.changeRuleState(13);
                            return;
                        }
                        // Looks up contactBall in the player's first playerBallMasks word. Values 0 and 8
                        // are handled above, so only other values reach this test.
                        if((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << GameCanvas.contactBall)) != 0) {
                            GameCanvas.flags |= 0x02000;
                            this.changeRuleState(12);
                            return;
                        }
                        this.changeRuleState(17);
                        return;
                    }
                    else if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                        if(GameCanvas.shotsLeft == 2) {
                            GameCanvas.shotsLeft--;
                        }
                        this.changeRuleState(15);
                        return;
                    }
                    else if(GameCanvas.contactKind == 1) {
                        if(!GameCanvas.firstHitSeen) {
                            GameCanvas.cushionBallMask = 0;
                            GameCanvas.firstHitSeen = true;
                            GameCanvas.firstBallHit = GameCanvas.contactBall;
                            if(GameCanvas.firstBallHit == 0) {
                                GameCanvas.firstBallHit = GameCanvas.contactOther;
                            }
                            // badFirstHit is true when firstBallHit's bit is clear in the player's
                            // second playerBallMasks word.
                            GameCanvas.badFirstHit = (GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2) + 1] & (1 << GameCanvas.firstBallHit)) == 0;
                            if(GameCanvas.badFirstHit) {
                                // With currentRules 0, the result is set even before shotsLeft
                                // reaches 1.
                                if(GameCanvas.shotsLeft == 1 || GameCanvas.currentRules == 0) {
                                    GameCanvas.flags |= 0x44200;
                                    GameCanvas.resultMessage = 0x10030;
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
                    GameCanvas.cushionBallMask = 0;
                    GameCanvas.pottedBallMask = 0;
                    GameCanvas.firstHitSeen = false;
                }
                return;
            }
            case 12: {
                if(action == 1) {
                    this.nextSlot();
                    this.checkJumpFoul();
                    if(GameCanvas.currentContact == null) {
                        if(GameCanvas.badFirstHit) {
                            if(GameCanvas.shotsLeft == 1) {
                                GameCanvas.flags |= 0x44200;
                                GameCanvas.resultMessage = 0x10030;
                            }
                            GameCanvas.flags |= 0x00002;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                    }
                    if(GameCanvas.contactKind == 2) {
                        GameCanvas.pottedBallMask |= 1 << GameCanvas.contactBall;
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(14);
                            return;
                        }
                        if(GameCanvas.contactBall == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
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
                    if(GameCanvas.currentContact == null) {
                        // Walks the actor list from liveListHead. The first hostile actor other
                        // than ghostBall that is flagged for the player, or any such actor when
                        // badFirstHit is set, ends with 0x10. If none is found, the state ends with
                        // 0x8. 0x8 and 0x10 are the two alternative end bits used across this
                        // handler.
                        for(Actor actor = GameCanvas.liveListHead; actor != null; actor = actor.next) {
                            if(this.isObjectBallOnTable(actor) && actor != GameCanvas.ghostBall && ((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << actor.number)) != 0 || GameCanvas.badFirstHit)) {
                                GameCanvas.flags |= 0x00010;
                                this.changeRuleState(-1);
                                return;
                            }
                        }
                        GameCanvas.flags |= 0x00008;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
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
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x40042;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 8) {
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
                            return;
                        }
                        // Only sets 0x2000; the state does not change.
                        if((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << GameCanvas.contactBall)) != 0) {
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
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x41642;
                        GameCanvas.resultMessage = 0x1002D;
                        GameCanvas.followUpMessage = 0x10033;
                        this.changeRuleState(-1);
                        return;
                    }
                    // This test runs before the contactBall 8 test, so a flagged contactBall 8 would
                    // only set 0x2000.
                    if(GameCanvas.contactKind == 2 && (GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << GameCanvas.contactBall)) != 0) {
                        GameCanvas.flags |= 0x02000;
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 8) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 17: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x00002;
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            if(GameCanvas.shotsLeft == 2) {
                                GameCanvas.shotsLeft--;
                            }
                            this.changeRuleState(14);
                            return;
                        }
                        if(GameCanvas.contactBall == 8) {
                            // Result 0x8 needs bit 8 in the player's first playerBallMasks word. The
                            // 0xFEFE value stored in state 6 has that bit clear.
                            if((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << GameCanvas.contactBall)) != 0) {
                                GameCanvas.flags |= 0x00008;
                            }
                            else {
                                GameCanvas.flags |= 0x00010;
                            }
                            this.changeRuleState(-1);
                            return;
                        }
                        GameCanvas.flags |= 0x02000;
                        // Only currentRules 1 moves to slot 12 on a flagged contactBall. 0x2000 is set
                        // either way.
                        if((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2)] & (1 << GameCanvas.contactBall)) != 0 && GameCanvas.currentRules == 1) {
                            this.changeRuleState(12);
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
                    if(GameCanvas.currentContact == null) {
                        // challengeShotsLeft drops once per end of state 18, before the test for 0 below.
                        --GameCanvas.challengeShotsLeft;
                        int targetBall = 1;
                        // Finds the first targetBall from 1 to 15 whose challengeTargets bit is set and
                        // which is not done. The || skips reading done for layers outside the
                        // mask. Bit 0 is never checked.
                        while(targetBall < 16 && ((GameCanvas.challengeTargets & (1 << targetBall)) == 0 || GameCanvas.ballsByNumber[targetBall].done)) {
                            ++targetBall;
                        }
                        // 16 means no masked targetBall is left undone, including when the mask is
                        // empty.
                        if(targetBall == 16) {
                            // Rows 14 and 2 end with 0x10 unless requiredPocketUsed was set without
                            // otherPocketUsed. All other rows end with 0x8.
                            if((GameCanvas.opponentIndex == 14 || GameCanvas.opponentIndex == 2) && (!GameCanvas.requiredPocketUsed || GameCanvas.otherPocketUsed)) {
                                GameCanvas.flags |= 0x00200;
                                GameCanvas.resultMessage = 0x10029;
                                GameCanvas.flags |= 0x00010;
                            }
                            else {
                                GameCanvas.flags |= 0x00008;
                            }
                        }
                        else if(GameCanvas.challengeShotsLeft == 0) {
                            GameCanvas.flags |= 0x00200;
                            switch(GameCanvas.opponentIndex) {
                                case 14: {
                                    GameCanvas.resultMessage = 0x10028;
                                    break;
                                }
                                case 13: {
                                    GameCanvas.resultMessage = 0x10027;
                                    break;
                                }
                                case 11: {
                                    GameCanvas.resultMessage = 0x10026;
                                    break;
                                }
                                case 10: {
                                    GameCanvas.resultMessage = 0x10025;
                                    break;
                                }
                                case 0: {
                                    GameCanvas.resultMessage = 0x10024;
                                    break;
                                }
                                default: {
                                    GameCanvas.resultMessage = 0x10021;
                                    break;
                                }
                            }
                            GameCanvas.flags |= 0x00010;
                        }
                        else {
                            // Only row 2 gets a result here. isFrameReady is set whether or not it
                            // did.
                            if(GameCanvas.opponentIndex == 2 && (!GameCanvas.requiredPocketUsed || GameCanvas.otherPocketUsed)) {
                                GameCanvas.flags |= 0x00200;
                                if(GameCanvas.otherPocketUsed) {
                                    GameCanvas.resultMessage = 0x10029;
                                }
                                else {
                                    GameCanvas.resultMessage = 0x10023;
                                }
                                GameCanvas.flags |= 0x00010;
                            }
                            GameCanvas.isFrameReady = true;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && (GameCanvas.challengeTargets & (1 << GameCanvas.contactBall)) != 0) {
                        // && binds tighter than ||. Row 14 with tablePockets[2], or row 2 with
                        // anything other than tablePockets[0] or [1], sets requiredPocketUsed; every
                        // other masked hit sets otherPocketUsed. currentContact[0] must be non-null
                        // here.
                        if(GameCanvas.opponentIndex == 14 && GameCanvas.currentContact[0].dropPocket == GameCanvas.tablePockets[2] || GameCanvas.opponentIndex == 2 && (GameCanvas.currentContact[0].dropPocket != GameCanvas.tablePockets[0] && GameCanvas.currentContact[0].dropPocket != GameCanvas.tablePockets[1])) {
                            GameCanvas.requiredPocketUsed = true;
                        }
                        else {
                            GameCanvas.otherPocketUsed = true;
                        }
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.resultMessage = 0x1002C;
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.resultMessage = 0x10020;
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 1) {
                        // challengeContactMask equal to 15 accepts any pair. Otherwise both contactBall
                        // and contactOther must have their bits set in it.
                        if(GameCanvas.challengeContactMask != 15 && (((GameCanvas.challengeContactMask & (1 << GameCanvas.contactBall)) == 0 || (GameCanvas.challengeContactMask & (1 << GameCanvas.contactOther)) == 0))) {
                            GameCanvas.flags |= 0x00200;
                            GameCanvas.resultMessage = 0x1002B;
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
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
                    GameCanvas.requiredPocketUsed = false;
                    GameCanvas.otherPocketUsed = false;
                }
                return;
            }
            case 19: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.resultMessage = 0x10023;
                        this.changeRuleState(-1);
                        return;
                    }
                    // In state 19, any 0x78 contactKind ends the state at once with resultMessage and
                    // 0x10.
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.flags |= 0x00200;
                        GameCanvas.resultMessage = 0x1002A;
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2) {
                        if(GameCanvas.contactBall == 0) {
                            GameCanvas.flags |= 0x00010;
                            this.changeRuleState(-1);
                            return;
                        }
                        this.changeRuleState(20);
                        return;
                    }
                    else if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.resultMessage = 0x10020;
                        this.changeRuleState(-1);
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
                    if(GameCanvas.currentContact == null) {
                        // All seven listed layers must be done to add 0x8. Otherwise the state
                        // ends with no end bit.
                        if(GameCanvas.ballsByNumber[2].done && GameCanvas.ballsByNumber[3].done && GameCanvas.ballsByNumber[4].done && GameCanvas.ballsByNumber[6].done && GameCanvas.ballsByNumber[9].done && GameCanvas.ballsByNumber[10].done && GameCanvas.ballsByNumber[11].done) {
                            GameCanvas.flags |= 0x00008;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if((GameCanvas.contactKind & 0x78) != 0) {
                        GameCanvas.flags |= 0x00210;
                        GameCanvas.resultMessage = 0x1002A;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 21: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        // Layer 3 must be done. tutorialIndex 1 also needs targetBall 1, and tutorialIndex 4
                        // needs tutorialStep 2.
                        if(GameCanvas.ballsByNumber[3].done && (GameCanvas.tutorialIndex != 1 || GameCanvas.ballsByNumber[1].done) && (GameCanvas.tutorialIndex != 4 || GameCanvas.tutorialStep == 2)) {
                            GameCanvas.flags |= 0x00008;
                        }
                        else {
                            GameCanvas.flags |= 0x00010;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    // contactKind 256 ends the state with 0x10, except on tutorialIndex 2.
                    if(GameCanvas.tutorialIndex != 2 && GameCanvas.contactKind == 256) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    // On tutorialIndex 1 (with contactBall other than 1), or on any tutorialIndex other
                    // than 1 and 2, an contactKind 1 before firstHitSeen is set ends the state,
                    // unless contactBall is 3.
                    if(((GameCanvas.tutorialIndex == 1 && GameCanvas.contactBall != 1) || (GameCanvas.tutorialIndex != 2 && GameCanvas.tutorialIndex != 1)) && GameCanvas.contactKind == 1 && GameCanvas.contactBall != 3 && !GameCanvas.firstHitSeen) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    // On tutorialIndex 2 without jumpShot, any step with currentContact present ends the
                    // state with 0x10.
                    if(GameCanvas.tutorialIndex == 2 && !GameCanvas.jumpShot) {
                        GameCanvas.jumpShot = false;
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                        GameCanvas.flags |= 0x00010;
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 1) {
                        GameCanvas.firstHitSeen = true;
                    }
                    return;
                }
                else if(action == 0) {
                    GameCanvas.badFirstHit = false;
                    GameCanvas.firstHitSeen = false;
                    GameCanvas.flags = 0;
                    GameCanvas.flags |= 0x02000;
                }
                return;
            }
            case 22: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        // tossCushionHits 1 to 3 takes this branch. 0, or 4 and more, gets the fixed
                        // result below.
                        if(GameCanvas.tossCushionHits >= 1 && GameCanvas.tossCushionHits < 4) {
                            if(GameCanvas.isChatOpen) {
                                // 0x800 is cleared first; the equal-x case sets it again through
                                // 0xE22.
                                GameCanvas.flags &= 0xFFFFF7FF;
                                // Compares the x of ghostBall's and cueBall's bodies, so
                                // both must be non-null.
                                if(GameCanvas.ghostBall.dropPocket.posX > GameCanvas.cueBall.dropPocket.posX) {
                                    GameCanvas.flags |= 0x0060A;
                                    GameCanvas.resultMessage = 0x10039;
                                    GameCanvas.followUpMessage = 0x1003E;
                                }
                                else if(GameCanvas.ghostBall.dropPocket.posX < GameCanvas.cueBall.dropPocket.posX) {
                                    GameCanvas.flags |= 0x00608;
                                    GameCanvas.resultMessage = 0x10039;
                                    GameCanvas.followUpMessage = 0x1003E;
                                }
                                else {
                                    GameCanvas.flags |= 0x00E22;
                                    GameCanvas.resultMessage = 0x1003B;
                                    GameCanvas.followUpMessage = 0x10040;
                                }
                            }
                            else {
                                GameCanvas.flags |= 0x00802;
                            }
                            this.changeRuleState(-1);
                            return;
                        }
                        GameCanvas.flags |= 0x0060A;
                        GameCanvas.resultMessage = 0x1003C;
                        GameCanvas.followUpMessage = 0x10041;
                        GameCanvas.flags &= 0xFFFFF7FF;
                        this.changeRuleState(-1);
                        return;
                    }
                    // Counts only 0x78 steps with contactBall 0.
                    if((GameCanvas.contactKind & 0x78) != 0 && GameCanvas.contactBall == 0) {
                        ++GameCanvas.tossCushionHits;
                        return;
                    }
                    return;
                }
                else if(action == 0) {
                    GameCanvas.tossCushionHits = 0;
                    GameCanvas.flags |= 0x02000;
                }
                return;
            }
            case 23: {
                if(action == 1) {
                    this.nextSlot();
                    // fairBreakMade picks which checks run. An contactKind 1 step reaches the
                    // shared firstBallHit code from either branch.
                    if(GameCanvas.fairBreakMade) {
                        if(GameCanvas.currentContact == null) {
                            if(!GameCanvas.pushOutShot) {
                                GameCanvas.flags |= 0x04200;
                                GameCanvas.resultMessage = 0x10030;
                            }
                            GameCanvas.flags |= 0x00002;
                            this.changeRuleState(-1);
                            return;
                        }
                        if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                            GameCanvas.flags |= 0x00040;
                            this.changeRuleState(25);
                            return;
                        }
                        if(GameCanvas.contactKind == 128 && GameCanvas.contactBall == 0) {
                            GameCanvas.resultMessage = 0x1002D;
                            GameCanvas.flags |= 0x00200;
                            this.changeRuleState(25);
                            return;
                        }
                    }
                    else {
                        if(GameCanvas.currentContact == null) {
                            GameCanvas.flags |= 0x0C202;
                            GameCanvas.resultMessage = 0x10030;
                            this.changeRuleState(-1);
                            return;
                        }
                        if(GameCanvas.contactBall == 0 && (GameCanvas.contactKind == 2 || GameCanvas.contactKind == 128)) {
                            GameCanvas.resultMessage = 0x1002E;
                            GameCanvas.flags |= 0x00442;
                            this.changeRuleState(-1);
                            return;
                        }
                    }
                    if(GameCanvas.contactKind == 1) {
                        // contactOther stands in for contactBall when contactBall is 0.
                        GameCanvas.firstBallHit = ((GameCanvas.contactBall == 0) ? GameCanvas.contactOther : GameCanvas.contactBall);
                        if(GameCanvas.pushOutShot || GameCanvas.firstBallHit == GameCanvas.lowestBall) {
                            this.changeRuleState(24);
                            return;
                        }
                        this.changeRuleState(25);
                        return;
                    }
                    else {
                        // Bit 9 is recorded only under pushOutShot. States 24 and 25 test it apart
                        // from the lowestBall bit.
                        if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 9 && GameCanvas.pushOutShot) {
                            GameCanvas.respotMask |= 1 << GameCanvas.contactBall;
                            GameCanvas.respotPending = true;
                        }
                        return;
                    }
                }
                else if(action == 0) {
                    GameCanvas.respotMask = 0;
                }
                return;
            }
            case 24: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        if(GameCanvas.respotMask == 0) {
                            if(!GameCanvas.fairBreakMade) {
                                int bitCount = 0;
                                // Counts bits 0 to 16 of cushionBallMask, 17 bits in total. With currentRules
                                // 1 this equals the number of hits: 0b111 gives 3, which is under
                                // 4.
                                for(int bit = 0; bit <= 16; ++bit) {
                                    bitCount += GameCanvas.cushionBallMask >> bit & 0x1;
                                }
                                if(bitCount < 4) {
                                    GameCanvas.flags |= 0x04202;
                                    GameCanvas.resultMessage = 0x10030;
                                    this.changeRuleState(-1);
                                    return;
                                }
                                // 0xFFFFB9FF clears bits 0x4000, 0x400 and 0x200, undoing what
                                // action 0 of this state preset. resultMessage keeps its value.
                                GameCanvas.flags &= 0xFFFFB9FF;
                                GameCanvas.flags |= 0x00002;
                                this.changeRuleState(-1);
                                return;
                            }
                            else {
                                if(GameCanvas.cushionBallMask == 0 && !GameCanvas.pushOutShot) {
                                    GameCanvas.flags |= 0x04200;
                                    GameCanvas.resultMessage = 0x10030;
                                }
                                else {
                                    GameCanvas.flags &= 0xFFFFB9FF;
                                }
                                GameCanvas.flags |= 0x00002;
                                this.changeRuleState(-1);
                                return;
                            }
                        }
                        else {
                            if((GameCanvas.respotMask >> 9 & 0x1) != 0) {
                                if(!GameCanvas.pushOutShot) {
                                    GameCanvas.flags |= 0x00008;
                                    // 0xFFFFFFFD clears bit 0x2.
                                    GameCanvas.flags &= 0xFFFFFFFD;
                                }
                                else {
                                    GameCanvas.respotPending = true;
                                }
                            }
                            else {
                                // lowestBall selects the bit; a recorded match adds 0x20000.
                                if((GameCanvas.respotMask >> GameCanvas.lowestBall & 0x1) != 0) {
                                    GameCanvas.flags |= 0x20000;
                                }
                                GameCanvas.respotMask = 0;
                                if(!GameCanvas.pushOutShot) {
                                    GameCanvas.flags &= 0xFFFFFFFD;
                                }
                            }
                            GameCanvas.flags &= 0xFFFFB9FF;
                            this.changeRuleState(-1);
                            return;
                        }
                    }
                    else {
                        if(GameCanvas.contactKind == 2 && GameCanvas.contactBall == 0) {
                            GameCanvas.flags |= 0x00040;
                            this.changeRuleState(25);
                            return;
                        }
                        if(GameCanvas.contactKind == 2 && GameCanvas.contactBall != 0) {
                            GameCanvas.respotMask |= 1 << GameCanvas.contactBall;
                            return;
                        }
                        if((GameCanvas.contactKind & 0x78) != 0) {
                            GameCanvas.cushionBallMask |= 1 << GameCanvas.contactBall;
                            GameCanvas.flags &= 0xFFFFB9FF;
                        }
                        return;
                    }
                }
                else if(action == 0) {
                    // Presets the 0x4202 result with resultMessage. Ending paths that clear these bits
                    // with 0xFFFFB9FF cancel it.
                    GameCanvas.cushionBallMask = 0;
                    GameCanvas.resultMessage = 0x10030;
                    GameCanvas.flags |= 0x04202;
                }
                return;
            }
            case 25: {
                if(action == 1) {
                    this.nextSlot();
                    if(GameCanvas.currentContact == null) {
                        if(GameCanvas.respotMask == 0) {
                            GameCanvas.flags |= 0x00002;
                        }
                        else if((GameCanvas.respotMask >> 9 & 0x1) != 0) {
                            GameCanvas.respotPending = true;
                            GameCanvas.flags |= 0x00002;
                            // 0xFFFFFBFF clears only 0x400.
                            GameCanvas.flags &= 0xFFFFFBFF;
                        }
                        else {
                            // Without fairBreakMade, 0x20000 is set whatever bits were recorded.
                            if((GameCanvas.respotMask >> GameCanvas.lowestBall & 0x1) != 0 || !GameCanvas.fairBreakMade) {
                                GameCanvas.flags |= 0x20000;
                            }
                            GameCanvas.respotMask = 0;
                            GameCanvas.flags |= 0x00002;
                        }
                        this.changeRuleState(-1);
                        return;
                    }
                    if(GameCanvas.contactKind == 2 && GameCanvas.contactBall != 0) {
                        GameCanvas.respotMask |= 1 << GameCanvas.contactBall;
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


    private InputThread keyRepeatThread = new InputThread(this);
    public static int score;
    private static Object[] pageItems;
    public static byte[] glyphMap;
    private static byte wordSpacing;
    private static byte tabWidth;
    private static byte textLineHeight;
    public static int keyState;
    public static int repeatElapsed;
    public static int[] sineTable;
    public static boolean hasAdUrl;
    public static int starCount;
    public static int currentAction;
    public static int placementSearch;
    public static int searchStage;
    public static int sourceSlotOffset;
    public static int[] characterAiTable;
    public static boolean allowBankShots;
    public static boolean allowCombinations;
    public static Actor scanActor;
    public static int bestPieceIndex;
    public static Object[][] shotSlots = new Object[60][5];
    public static int shotSlotCount;
    public static int shotPieceCount;
    public static int chosenCandidate;
    public static boolean considerAllBalls;
    public static int cuePlacementOffset;
    public int aiStateStack[] = new int[8];
    public int aiStateTop;
    private static int[] starX;
    private static int[] starY;
    private static int[] starFallSpeeds;
    private static byte[] starIsLarge;
    private static boolean starsEnabled = false;
    public static boolean endingFlag;
    public static int actionPhase;
    public static int shotPower;
    public static int[] cueAimDirection = makeVector(0, 0);
    public static MenuItem jumpSprite;
    public static MenuItem helpScreen;
    public static MenuItem bgSprite;
    public static MenuItem menuCursor;
    public static MenuItem scrollDownArrow;
    public static MenuItem scrollUpArrow;
    public static int backColor;
    public static int cameraMode;
    public static Actor placeMarker;
    public static MenuItem confirmPanel;
    public static MenuItem messagePanel;
    public static MenuItem activeBox;
    /**
     * This runs once at class load, while currentPlayer still holds its default 0, so barX starts
     * at 92.
     */
    public static int barX = 92 - GameCanvas.currentPlayer * 92;
    public static MenuItem shotEffectSprites[] = new MenuItem[6];
    public static boolean cpuSearching;
    public boolean pauseRequested;

    /**
     * Drives a small state machine whose current state is kept in aiStateStack[aiStateTop]. Edge 0
     * runs on entering a state, edge 1 on each update with select saying whether to act, and edge
     * 2 on leaving. No case here handles edge 2, and -1 falls to default, so those calls do
     * nothing in this method. A transition writes the new state into aiStateStack[aiStateTop] and then
     * sends it edge 0.
     */
    public final void runScript(int state, int edge, boolean select) {
        switch (state) {
            case 0:
                if (edge == 1) {
                    if (select) {
                        if (!tossDecided || !fairBreakMade) {
                            runScript(aiStateStack[aiStateTop], 2, false);
                            aiStateStack[aiStateTop] = -1;
                            runScript(-1, 0, false);
                            return;
                        }
                        runScript(aiStateStack[aiStateTop], 2, false);
                        aiStateStack[aiStateTop] = 1;
                        runScript(1, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    if (!tossDecided) {
                        setVector(cueAimDirection, 0, 16384);
                        // characterAiTable holds 14 ints per entry of playerCharacters. Fields 3 and 4 are fixed
                        // point with 16384 as 1.0. Both are turned into whole percentages, a
                        // random amount from their span is added to the low end, and the sum is
                        // scaled back. With 8192 and 16384 the range is 50 to 100, and a result of
                        // 75 gives 16384 * 75 / 100 = 12288.
                        shotPower = 16384 * (randomInt((characterAiTable[playerCharacters[currentPlayer] * 14 + 4] * 100 >> 14) - (characterAiTable[playerCharacters[currentPlayer] * 14 + 3] * 100 >> 14))
                                + (characterAiTable[playerCharacters[currentPlayer] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!fairBreakMade) {
                        if (currentRules == 1) {
                            int[] start;
                            computeStartPosition(start = makeVector(0, 0));
                            cueBall.setPosition(start[0], start[1]);
                        } else {
                            cueBall.posX = characterAiTable[playerCharacters[currentPlayer] * 14 + 9];
                            cueBall.posY = characterAiTable[playerCharacters[currentPlayer] * 14 + 10];
                        }
                        // The offset is measured to a fixed point, not to another actor.
                        int[] offset = makeVector(1204224 - cueBall.posX, -1146880 - cueBall.posY);
                        setVector(cueAimDirection, offset[0], offset[1]);
                        shotPower = computeShotPower(characterAiTable[playerCharacters[currentPlayer] * 14 + 1]);
                    } else if (fairBreakMade && ballInHand && currentRules == 1 && bonusCollected) {
                        int[] start;
                        computeStartPosition(start = makeVector(0, 0));
                        cueBall.setPosition(start[0], start[1]);
                    }
                    addPocketSlots();
                    // Entering state 0 zeroes difficulty, which state 5 raises by one per pass up
                    // to 3.
                    searchRetryLevel = 0;
                    considerAllBalls = false;
                    cuePlacementOffset = 0;
                    safetyActive = false;
                }
                return;
            case 1:
                if (edge == 1) {
                    advanceShotSearch(2);
                    if (pauseLocked) {
                        pauseLocked = false;
                        hintSprite.backBuffered = false;
                        endingFlag = false;
                    }
                    if (select) {
                        // This is true only for bits of keyMasks[1] that are set in keyState and
                        // clear in previousKeys. Clearing pauseRequested first keeps one request from
                        // firing again on the next update.
                        if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                            pauseRequested = false;
                            pauseLocked = true;
                            hintSprite.backBuffered = true;
                            hintSprite.restartAnimation();
                            endingFlag = true;
                            pushState(26);
                            return;
                        }
                        if (currentRules != 1 && ballInHand) {
                            // Any one of these limits ends the turn. The branch below applies the
                            // same checks, but with 10 instead of 2 for searchStage.
                            if (searchStage >= 2 || bestPieceScore >= 8192 || shotSlotCount >= 60 || shotPieceCount >= 8) {
                                // && binds tighter than ||, so this reads (cuePlacementOffset != -1 &&
                                // bestPieceScore < 8192) || cuePlacementOffset == 0. A cuePlacementOffset of -1
                                // therefore always takes the else branch.
                                if (cuePlacementOffset != -1 && bestPieceScore < 8192 || cuePlacementOffset == 0) {
                                    placeCueBallBehindSlot();
                                    if (cuePlacementOffset != -1) {
                                        cuePlacementOffset++;
                                        processRange(1, false);
                                        return;
                                    }
                                } else {
                                    cpuSearching = false;
                                    aiStateStack[aiStateTop] = 5;
                                    runScript(5, 0, false);
                                }
                            }
                        } else if (searchStage >= 10 || bestPieceScore >= 8192 || shotSlotCount >= 60 || shotPieceCount >= 8) {
                            cpuSearching = false;
                            aiStateStack[aiStateTop] = 5;
                            runScript(5, 0, false);
                            return;
                        }
                    }
                    return;
                }
                if (edge == 0) {
                    cpuSearching = true;
                    placementSearch = 0;
                    // Difficulty 1 forces allowCombinations on and difficulty 2 forces allowBankShots on. Any other
                    // value takes both from fields 12 and 13 of the level row.
                    if (searchRetryLevel == 1) {
                        allowBankShots = characterAiTable[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        allowCombinations = true;
                    } else if (searchRetryLevel == 2) {
                        allowBankShots = true;
                        allowCombinations = characterAiTable[playerCharacters[currentPlayer] * 14 + 13] != 0;
                    } else {
                        allowBankShots = characterAiTable[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        allowCombinations = characterAiTable[playerCharacters[currentPlayer] * 14 + 13] != 0;
                    }
                    shotPieceCount = 0;
                    // shotSlotCount restarts one past slotRanges[0][1]. Rows 1 to 4 of slotRanges
                    // are cleared below, while row 0 is kept.
                    shotSlotCount = slotRanges[0][1] + 1;
                    searchStage = 0;
                    sourceSlotOffset = 0;
                    bestPieceIndex = -1;
                    bestPieceScore = 0;
                    for (int i = 1; i < 5; i++) {
                        slotRanges[i][0] = 0;
                        slotRanges[i][1] = 0;
                    }
                    Actor.resetProbes();
                    scanActor = Actor.head;
                }
                return;
            case 3:
                if (edge == 1) {
                    processRange(1, false);
                    if (select) {
                        aiStateStack[aiStateTop] = 5;
                        runScript(5, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    placementSearch = 1;
                    shotPieceCount = 0;
                    shotSlotCount = slotRanges[0][1] + 1;
                    slotRanges[1][0] = shotSlotCount;
                    Actor.resetProbes();
                    scanActor = Actor.head;
                    if (ballInHand) {
                        cueBall.posX = 1196032;
                        cueBall.posY = -3112960;
                    }
                    while (scanActor != null) {
                        if (!scanActor.done) {
                            int slot = scanActor.number;
                            // The player's flag word is picked by currentPlayer << 2. Java masks
                            // the shift count, so the bit test only means one slot for slot values
                            // 0 to 31.
                            if ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << slot) != 0) {
                                int[] offset;
                                // The camera-to-actor vector is normalized and then scaled by a
                                // negative amount. This puts the point given to addSlot on the
                                // camera's side of the actor.
                                normalize(offset = makeVector(scanActor.posX - cueBall.posX, scanActor.posY - cueBall.posY));
                                scaleVector(offset, -139264);
                                offset[0] = scanActor.posX + offset[0];
                                offset[1] = scanActor.posY + offset[1];
                                int[] weights = {16384, 0, 3276, 16384};
                                addSlot(scanActor, offset, null, weights, null);
                            }
                        }
                        scanActor = scanActor.next;
                    }
                    // If the loop left slotRanges[1][0] at the shotSlotCount set above, row 1 is
                    // cleared. Otherwise its second entry becomes shotSlotCount - 1.
                    if (slotRanges[1][0] == shotSlotCount) {
                        slotRanges[1][0] = 0;
                        slotRanges[1][1] = 0;
                    } else {
                        slotRanges[1][1] = shotSlotCount - 1;
                    }
                    bestPieceScore = 0;
                }
                return;
            case 5:
                if (edge == 1) {
                    // chosenCandidate stays negative while bestPieceIndex is still the -1 set on entering
                    // state 1.
                    chosenCandidate = bestPieceIndex;
                    if (select) {
                        // difficulty < 3 limits these loops back to state 1 to three. After that,
                        // a negative chosenCandidate with placementSearch at 1 goes on to the checks below.
                        if (chosenCandidate < 0 && searchRetryLevel < 3 && placementSearch == 1) {
                            if (currentRules == 2) {
                                buildNeighbors(lowestBall);
                                considerAllBalls = lowestBall != 9;
                            }
                            searchRetryLevel++;
                            runScript(aiStateStack[aiStateTop], 2, false);
                            aiStateStack[aiStateTop] = 1;
                            runScript(1, 0, false);
                            return;
                        }
                        if (chosenCandidate < 0 && placementSearch != 1) {
                            // bonusCollected is set before the restart, so this branch runs only
                            // once while it stays true.
                            if (currentRules == 1 && !bonusCollected && fairBreakMade && ballInHand && currentRules == 1) {
                                bonusCollected = true;
                                int[] start;
                                computeStartPosition(start = makeVector(0, 0));
                                cueBall.setPosition(start[0], start[1]);
                                addPocketSlots();
                                runScript(aiStateStack[aiStateTop], 2, false);
                                aiStateStack[aiStateTop] = 1;
                                runScript(1, 0, false);
                                return;
                            }
                            considerAllBalls = false;
                            aiStateStack[aiStateTop] = 3;
                            runScript(3, 0, false);
                            return;
                        }
                        if (safetyOffered && chosenCandidate < 0) {
                            safetyActive = true;
                            runScript(aiStateStack[aiStateTop], 2, false);
                            aiStateStack[aiStateTop] = -1;
                            runScript(-1, 0, false);
                            return;
                        }
                        aiStateStack[aiStateTop] = 6;
                        runScript(6, 0, false);
                    }
                }
                return;
            case 6:
                if (edge == 1) {
                    if (select) {
                        runScript(aiStateStack[aiStateTop], 2, false);
                        aiStateStack[aiStateTop] = -1;
                        runScript(-1, 0, false);
                    }
                    return;
                }
                if (edge == 0) {
                    if (chosenCandidate < 0) {
                        scanActor = Actor.head;
                        while (scanActor != null) {
                            if (!scanActor.done) {
                                int slot = scanActor.number;
                                // In currentRules 2 the player's second flag word is tested,
                                // otherwise the first. Only the first visible actor that matches
                                // sets cueAimDirection.
                                if (currentRules == 2 ? (playerBallMasks[(currentPlayer << 2) + 1] & 1 << slot) != 0
                                        : (playerBallMasks[(currentPlayer << 2) + 0] & 1 << slot) != 0) {
                                    int[] offset = makeVector(scanActor.posX - cueBall.posX, scanActor.posY - cueBall.posY);
                                    setVector(cueAimDirection, offset[0], offset[1]);
                                    break;
                                }
                            }
                            scanActor = scanActor.next;
                        }
                        // 12288 is three quarters of 16384.
                        shotPower = 12288;
                        return;
                    }
                    aimAtPiece(chosenCandidate);
                }
                break;
            default:
                break;
        }
    }

    // Scatters 50 stars with random positions, fall speeds and sizes.
    private static final void initStars() {
        int numStars = 50;
        starX = new int[numStars];
        starY = new int[numStars];
        starFallSpeeds = new int[numStars];
        starIsLarge = new byte[numStars];
        starRandom = new Random();
        for (int i = 0; i < numStars; i++) {
            // nextInt() % 100 can be negative, so x starts between -237 and 237 and y between -316
            // and 316. drawStars wraps them onto the screen on its first pass.
            starX[i] = (starRandom.nextInt() % 100) * 240 / 100;
            starY[i] = (starRandom.nextInt() % 100) * 320 / 100;
            // Each star falls 4 to 8 pixels per frame.
            starFallSpeeds[i] = 8 - Math.abs(starRandom.nextInt() % 5);
            // The byte is nonzero for odd random values, so about half the stars are drawn 3x3 and
            // the rest 2x2.
            starIsLarge[i] = (byte) (starRandom.nextInt() % 2);
        }
    }

    // Moves and draws the star field, wrapping stars around the 240x320 screen.
    private static final void drawStars(Graphics graphics) {
        // Nothing is drawn until starsEnabled is set. The star arrays are built on first use.
        if (starsEnabled) {
            if (starX == null) {
                initStars();
            }

            graphics.setClip(0, 0, 240, 320);
            int i = 1;
            int n = 50;

            for (int i1 = 0; i1 < n; i1++) {
                // i flips sign every star, so even-indexed stars drift one pixel right each frame
                // and odd-indexed ones one pixel left.
                starX[i1] += i * 1;
                i = -i;
                int x2 = starX[i1];
                starY[i1] += starFallSpeeds[i1];
                int y2 = starY[i1];
                while (x2 < 0) x2 += 240;
                while (x2 >= 240) x2 -= 240;
                while (y2 < 0) y2 += 320;
                while (y2 >= 320) y2 -= 320;
                // Wrapped values are stored back, so the coordinates never grow past one screen.
                starX[i1] = x2;
                starY[i1] = y2;
                graphics.setColor(0xffffff);
                if (starIsLarge[i1] != 0) {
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
            shopPages++;
        }
        extraPacks = 0;
        for (k = 3; k < 7; k++) {
            if (!isUrlEnabled(k)) continue;
            extraPacks++;
        }
    }

    public static final void selectPack(int i) {
        int k1 = 0;
        // The search steps at most seven times in shopDirection, so it ends even when no index is
        // enabled and leaves the last index tried in shopSelection. Going forward with extraPacks 0,
        // index 3 wraps to 0, so only 0 to 2 are visited. With middle entries, forward past 6
        // wraps to 3, and going back from 0 lands on 3.
        while (!isUrlEnabled(i) && k1 < 7) {
            k1++;
            if (shopDirection == 1) {
                i++;

                if (i > 2) {
                    if (extraPacks > 0) {
                        if (i > 6) i = 3;
                    } else i = 0;
                }
            } else {
                i--;
                if (i + 1 > 2) {
                    if (extraPacks > 0) {
                        if (i < 3) i = 6;
                    } else i = 2;
                } else if (i < 0) i = 3;
            }
        }
        shopSelection = i;
        System.out.println("m_iCurrentAd   : " + shopSelection);
        canBuy = isAdVisible(i);
    }

    public static final void purchase(int i) {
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
        if ((value = ((MIDlet) GloftCHPO.instance).getAppProperty(key)) != null) if ("".equals(value.trim())) ;
        else if ("no".equals(value.trim().toLowerCase())) ;
        else if ("del".equals(value.trim().toLowerCase())) ;
        else try {
            ((MIDlet) GloftCHPO.instance).platformRequest(value);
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
            String value = ((MIDlet) GloftCHPO.instance).getAppProperty(key);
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
            String value = ((MIDlet) GloftCHPO.instance).getAppProperty(key);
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
    public final void runLoadStep(int state) {
        switch (state) {
            case 16:
                bgSprite = new MenuItem();
                bgSprite.type = 16;
                bgSprite.state = 1;
                bgSprite.backBuffered = true;
                return;
            case 24:
                if (cueActor == null) {
                    cueActor = new Actor(512, new MenuItem());
                }
                cueActor.number = 24;
                cueActor.sprite.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
                return;
            case 27:
                powerBars = new MenuItem[2];
                for (int i1 = 0; i1 < 2; i1++) {
                    powerBars[i1] = new MenuItem();
                    powerBars[i1].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
                }
                break;
            case 35:
                loadFonts();
                setTextSpacing(-1, 4, 20, 11);
                return;
            case 41:
                if (menuCursor == null) {
                    menuCursor = new MenuItem();
                }
                menuCursor.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
                return;
            case 43:
                if (overviewMap == null) {
                    overviewMap = new MenuItem();
                }
                overviewMap.configure(43, 25, 115, 0, -99, -99, -99, 2, true);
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
                loadPortrait(state - 46);
                return;
            case 55:
                if (messagePanel == null) {
                    messagePanel = new MenuItem();
                }
                messagePanel.visible = false;
                messagePanel.configure(55, 14, 110, 0, -99, -99, 0, 2, false);
                return;
            case 58:
                {
                    // These fixed offsets follow the 9 * id layout used for ids 67 to 72. Here 522
                    // is 9 * 58, the second int is at +4 and the flag byte at +8.
                    int spriteData = readInt32(spriteRecords, 526);
                    int spriteIndex = readInt32(spriteRecords, 522);
                    byte spriteFlags = spriteRecords[530];
                    if (scrollUpArrow == null) {
                        scrollUpArrow = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    // Both sprites share the id 58 descriptor and differ only in the frame
                    // selected.
                    scrollUpArrow.selectFrame(0);
                    scrollUpArrow.state = 2;
                    scrollUpArrow.layer = 2;
                    if (scrollDownArrow == null) {
                        scrollDownArrow = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    scrollDownArrow.selectFrame(1);
                    scrollDownArrow.state = 2;
                    scrollDownArrow.layer = 2;
                    return;
                }
            case 59:
                {
                    int spriteData = readInt32(spriteRecords, 535);
                    int spriteIndex = readInt32(spriteRecords, 531);
                    byte spriteFlags = spriteRecords[539];
                    if (jumpSprite == null) {
                        jumpSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    // Passing jumpSprite.backBuffered keeps its current backBuffered state across
                    // reconfiguration.
                    jumpSprite.configure(59, 95, 60, 0, -99, -99, -99, 2, jumpSprite.backBuffered);
                    return;
                }
            case 60:
                if (activeBox == null) {
                    activeBox = new MenuItem();
                }
                activeBox.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
                return;
            case 61:
                targetBallIcons = new MenuItem[2];
                for (int i1 = 0; i1 < 2; i1++) {
                    targetBallIcons[i1] = new MenuItem();
                    targetBallIcons[i1].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // With barX at 92, the two buttons land at x 10 and 302.
                targetBallIcons[0].setPosition(barX - 92 + 10, 258);
                targetBallIcons[1].setPosition(barX + 210, 257);
                return;
            case 63:
                {
                    int spriteData = readInt32(spriteRecords, 571);
                    int spriteIndex = readInt32(spriteRecords, 567);
                    byte spriteFlags = spriteRecords[575];
                    if (refereeSprite == null) {
                        refereeSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    refereeSprite.animation = 0;
                    refereeSprite.selectFrame(0);
                    refereeSprite.setPosition(105, 185);
                    refereeSprite.state = 2;
                    refereeSprite.visible = false;
                    return;
                }
            case 64:
                {
                    int spriteData = readInt32(spriteRecords, 580);
                    int spriteIndex = readInt32(spriteRecords, 576);
                    byte spriteFlags = spriteRecords[584];
                    if (coinSprite == null) {
                        coinSprite = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    coinSprite.animation = 0;
                    coinSprite.selectFrame(0);
                    coinSprite.setPosition(120, 135);
                    coinSprite.state = 2;
                    coinSprite.visible = false;
                    return;
                }
            case 66:
                {
                    int spriteData = readInt32(spriteRecords, 598);
                    int spriteIndex = readInt32(spriteRecords, 594);
                    byte spriteFlags = spriteRecords[602];
                    if (placeMarker == null) {
                        placeMarker = new Actor(512, new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags));
                    }
                    placeMarker.number = 66;
                    placeMarker.sprite.state = 1;
                    placeMarker.sprite.type = 66;
                    placeMarker.sprite.setPosition(73, 190);
                    return;
                }
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                {
                    // Each sprite's descriptor is 9 bytes in spriteRecords, indexed by id
                    int base = 9 * state;
                    int spriteData = readInt32(spriteRecords, base + 4);
                    int spriteIndex = readInt32(spriteRecords, base + 0);
                    byte spriteFlags = spriteRecords[base + 8];
                    // panel runs from 0 to 5, matching the six slots of shotEffectSprites.
                    int panel = state - 67;
                    if (shotEffectSprites[panel] == null) {
                        shotEffectSprites[panel] = new MenuItem(spriteIndex, spriteData, -1, 0, false, spriteFlags);
                    }
                    shotEffectSprites[panel].configure(state, 120, 140, 0, 0, -99, -99, 2, false);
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
                if (breakBanner == null) {
                    breakBanner = new MenuItem(175, 69);
                }
                breakBanner.setPosition(120, 160);
                breakBanner.state = 1;
                breakBanner.visible = false;
                return;
            case 77:
                hintSprite = new MenuItem();
                hintSprite.type = 77;
                hintSprite.state = 1;
                hintSprite.layer = 2;
                hintSprite.backBuffered = false;
                return;
            case 83:
                aimGuide = new MenuItem();
                aimGuide.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
                aimGuide.enabled = guideLineOn;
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
                loadSineAndSqrtTables();
                return;
            case 88:
                initLookupTables();
                // The table backdrop (image 72) is kept from here on; drawBackdrop draws it.
                loadImages(backgroundColor);
                break;
            case 91:
                if (resultBanner == null) {
                    resultBanner = new MenuItem(166, 135);
                }
                resultBanner.setPosition(120, 160);
                resultBanner.state = 1;
                resultBanner.visible = false;
                return;
            default:
                break;
        }
    }




    public static boolean         showTitle               = true;
    public static boolean         hintsEnabled                 = true;
    public static boolean         compactLayout;
    public  boolean         dialogOpen;
    public static byte             controlScheme;
    public static int             lastTouched         = -1;
    public static int             leftLogoX      = 40;
    public static int             rightLogoX    = -128;
    public static String[]        highScoreNames;
    public static int[][]         highScores;
    public static boolean         jumpShotOn;
    public static int[]           cueTipOffset      = makeVector(0, 0);
    public static boolean         powerRising     = true;
    public static MenuItem[]       playerNameLabels;
    public static MenuItem[]       softKeyLabels           = new MenuItem[2];
    public static boolean         dataLoaded;
    public static int          unlockedThemes             = 1;
    public static int          unlockedRivals             = 7;
    public static int          unlockedChallenges   = 63;
    public static int[][]         costTable;
    public static int[][]         targetAngles      = new int[15][2];
    public static int             targetCount;
    public static int             targetCursor;
    public static boolean         guideLineOn;
    public static long            elapsedMillis;
    public static int[]           playerThemes      = new int[2];
    public static boolean[]       softKeyVisible      = new boolean[2];
    public static int[][]         profiles         = new int[3][7];
    public static StringBuffer[][] profileNames    = {{new StringBuffer()}, {new StringBuffer()}, {new StringBuffer()}};
    public static long            currentTime;
    public static int             blinkPhase;
    public static Random          random;

	public static final void refreshPortrait(int index) {
        portraits[index] = null;
        // The resource is released and pending loads are flushed at once.
        releaseResource(readInt32(spriteRecords, 9 * (46 + index) + 4));
        loadPendingResources(-1);
	}

	public static final void clearCaches() {
        for (int i = 0; i < 9; i++) {
            portraits[i] = null;
            releaseResource(readInt32(spriteRecords, 9 * (46 + i) + 4));
        }
        loadPendingResources(-1);
        System.gc();
	}

	/**
	 * The loop repeats until the slot is filled. Sprite entries are 9 bytes each from entry 46:
	 * frame id int, resource int, mode byte.
	 */
	public static final void loadPortrait(int index) {
        while (portraits[index] == null) {
            // each sprite entry in the game data is 9 bytes long
            int offset = 9 * (46 + index);
            int resource = readInt32(spriteRecords, offset + 4);
            int frameId = readInt32(spriteRecords, offset + 0);
            byte mode = spriteRecords[offset + 8];
            if (resourceCache[resource] == null) {
                requestResource(resource);
            }
            portraits[index] = new MenuItem(frameId, resource, -1, 0, false, mode);
            portraits[index].configure(46, 0, 0, -99, -99, -99, 1, 1, true);
        }
	}

	/**
	 * Anchor 6 is VCENTER|LEFT and 10 is VCENTER|RIGHT, so each image sits centred in its 60 px
	 * clip from y 130 to 190.
	 */
	public final void drawIntroLogo(Graphics graphics) {
        graphics.setClip(leftLogoX, 130, 60, 60);
        graphics.drawImage(loadImage(97), leftLogoX, 
            160, 6);
        graphics.setClip(rightLogoX - 60, 130, 60, 60);
        graphics.drawImage(loadImage(140), rightLogoX, 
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
	 * 0..2 goes to record 1..3, and readProfile reads the same layout back.
	 */
	private final void saveProfile(int slot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 7; i++) {
            writeInt(out, profiles[slot][i]);
        }
        for (int i = 0; i < 1; i++) {
            char[] chars = new char[(byte)profileNames[slot][i].length()];
            profileNames[slot][i].getChars(0, 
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
        profileNames[slot][index].delete(0, 
          profileNames[slot][index].length());
    }

	public static final boolean isProfileEmpty(int slot) {
        return profiles[slot][0] == 0;
    }

	public static final boolean isCareerOver(int slot) {
        return profiles[slot][0] == 3;
    }

	public static final boolean isChampion(int slot) {
        return profiles[slot][0] == 4;
    }

	public final boolean readProfile(int slot) {
        if(!hasSavedRecord(1 + slot))
            return false;
        byte record[] = loadRecord(1 + slot);
        int i = 0;
        for(int k = 0; k < 7; k++)
        {
            profiles[slot][k] = (record[i] & 0xff) + ((record[i + 1] & 0xff) << 8) + ((record[i + 2] & 0xff) << 16) + ((record[i + 3] & 0xff) << 24);
            i += 4;
        }

        for(int k = 0; k < 1; k++)
        {
            int l = record[i++];
            clearSlotName(slot, k);
            for(int l1 = 0; l1 < l; l1++)
                profileNames[slot][k].append((char)record[i++]);

        }

        return true;
    }

	public static final void loadProfile(int slot) {
        profileSlot = slot;
        selectCharacter(profiles[slot][1]);
        // currentRules and ruleSet both come from the same field [2].
        currentRules = profiles[slot][2];
        ruleSet = profiles[slot][2];
        setLabel(playerNameLabels[currentPlayer], 
          profileNames[profileSlot][0].toString());
    }

	/**
	 * Entries [1] and [2] are left as they are. [3] is the value insertHighScore later compares
	 * against the table.
	 */
	public final void resetProfile(int slot) {
        profiles[slot][0] = 0;
        profiles[slot][3] = 150;
        profiles[slot][4] = 0;
        profiles[slot][5] = 3;
        profiles[slot][6] = 0;
        for (int i = 0; i < 1; i++) {
            clearSlotName(slot, i);
        }
    }

	/**
	 * Kind 1 adds the pending wager, which the result box (state 67) shows and then clears (state
	 * 7 clears it where no box follows). It then adds the level's costTable column 2 and all four values of bonusTally[1].
	 */
	public static final void recordWin(int slot, int kind) {
        int i;
        switch (kind) {
        case 1:
            i = profiles[slot][4] >> 1;
            profiles[slot][3] += wager;
            profiles[slot][3] += costTable[i][2];
            for (int j = 0; j < 4; j++) {
                profiles[slot][3] += bonusTally[1][j];
            }
            break;
        case 4: 
            if (menuChoice == 1)
            {
                int k = profiles[slot][4] >> 1;
                profiles[slot][3] += getChallengeBonus(attemptsLeft);
                // Setting this level's bit in [6] also raises the completion percentage that
                // insertHighScore and drawSlot compute.
                profiles[slot][6] |= 1 << k;
            }
            break;
        }
    }

	/**
	 * Grade 2 gives the full column-3 value, grade 1 half and any other grade a fifth, using
	 * integer division. For example, 100 gives 100, 50 or 20.
	 */
	public static final int getChallengeBonus(int grade) {
        int i = profiles[profileSlot][4] >> 1;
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

	public final boolean insertHighScore() {
        loadHighScores();
        int i;
        // The table is kept in descending order of index 1. The new score goes above the first
        // entry it equals or beats, and nothing is inserted when it beats none of the five.
        for(i = 0; ((i < 5) && (profiles[profileSlot][3] < highScores[i][1])); i++);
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
        int stagesDone = (profiles[profileSlot][4] >> 1) + countBits(profiles[profileSlot][6]);
        int completionPercent = stagesDone * 100 / 16;
        highScoreNames[i] = profileNames[profileSlot][0].toString();
        highScores[i][1] = profiles[profileSlot][3];
        highScores[i][0] = (playerCharacters[0]);
        highScores[i][2] = completionPercent;
        saveHighScores();
        // This is the index of the new entry, or -1 when the score did not place.
        lastTouched = i;
        return true;
    }

	/**
	 * The record is 25 bytes: one flag byte, then six little-endian ints in the order loadOptions
	 * reads them at offsets 1, 5, 9, 13, 17 and 21.
	 */
	public final void writeOptions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        if (guideLineOn) {
            i = 1;
        }
        if (tutorialActive) {
            i |= 2;
        }
        // This bit is stored inverted: it is set when the title is hidden, so a cleared bit means
        // showTitle stays true.
        if (!showTitle) {
            i |= 4;
        }
        out.write((byte)i);
        writeInt(out, unlockedThemes);
        writeInt(out, 0);
        writeInt(out, unlockedRivals);
        writeInt(out, unlockedChallenges);
        writeInt(out, playerThemes[0]);
        writeInt(out, 0);
        byte[] record = out.toByteArray();
        saveRecord(6, record, record.length);
    }

	/**
	 * Bytes 5..8 are skipped because writeOptions writes a 0 placeholder there, and the trailing 0
	 * at 21..24 is never read. With no record, only guideLineOn and tutorialActive are set, and the masks
	 * keep their field initializers.
	 */
	private final void loadOptions() {
        if (!hasSavedRecord(6)) {
            guideLineOn = true;
            tutorialActive = true;
            return;
        }
        dataLoaded = false;
        byte[] record = loadRecord(6);
        byte b = record[0];
        guideLineOn = ((b & 0x1) != 0);
        tutorialActive = ((b & 0x2) != 0);
        showTitle = ((b & 0x4) == 0);
        unlockedThemes = (record[1] & 0xFF) +
          ((record[2] & 0xFF) << 8) +
          ((record[3] & 0xFF) << 16) +
          ((record[4] & 0xFF) << 24);
        unlockedRivals = (record[9] & 0xFF) +
          ((record[10] & 0xFF) << 8) +
          ((record[11] & 0xFF) << 16) +
          ((record[12] & 0xFF) << 24);
        unlockedChallenges = (record[13] & 0xFF) +
          ((record[14] & 0xFF) << 8) +
          ((record[15] & 0xFF) << 16) +
          ((record[16] & 0xFF) << 24);
        playerThemes[0] = (record[17] & 0xFF) +
          ((record[18] & 0xFF) << 8) +
          ((record[19] & 0xFF) << 16) +
          ((record[20] & 0xFF) << 24);
    }

	public static final void scatterBalls() {
        for(Actor o = cueBall; o != null && o.number <= 15; o = o.next)
        {
            // random & 0x28 gives 0, 8, 32 or 40, so each axis moves by 0, 1304, 5216 or 6520,
            // never negatively.
            o.move(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
            o.move((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }

    }

	public static final void animateBalls() {
        // Renderers up to 8 always use animation 2, and the others pick one of 2 to 5.
        for(Actor actor = cueBall; actor != null && actor.number <= 15; actor = actor.next)
            actor.sprite.setAnimation(actor.number <= 8 ? 2 : 2 + (random.nextInt() & 3));

    }

	public static final void strikeBall(Actor shotBall, boolean fullPower) {
        // 16384 is 1.0 in 14-bit fixed point, so fullPower forces full power. Speed is strength * 300, which
        // is 300 at full power.
        int strength = fullPower ? 16384 : shotPower;
        int tipOffset[] = cueTipOffset;
        normalize(cueAimDirection);
        copyVectorInto(shotBall.offset, cueAimDirection);
        shotBall.speed = (int)(strength * 4915200L >> 14);
        if(jumpShotOn && vectorLengthSquared(tipOffset) <= 262144 && strength >= 12288)
        {
            // At full power the charge is 1500 * 4096 >> 14 = 375, giving a cooldown of 125. At strength
            // = 12288 it is 0.
            int charge = 1500 * ((strength - 12288) * 1) >> 14;
            shotBall.hopTime = charge;
            shotBall.nextHopTime = charge / 3;
            jumpShot = true;
        } else
        {
            // Because moveCueTip caps the tipOffset length at 180224, followFactor and sideFactor fall in -16384..16384.
            // The shift to 28 bits is done in long to avoid int overflow.
            int followFactor = (int)(((long)-tipOffset[1] << 28) / 180224L >> 14);
            int sideFactor = (int)(((long)tipOffset[0] << 28) / 180224L >> 14);
            copyVectorInto(shotBall.direction, cueAimDirection);
            scaleVector(shotBall.direction, (int)(followFactor * 3407872L >> 14));
            if(jumpShotOn)
            {
                int side[] = new int[2];
                copyVectorInto(side, cueAimDirection);
                rotate90(side);
                scaleVector(side, (int)(sideFactor * 3407872L >> 14));
                subtractVector(shotBall.direction, side);
            } else
            {
                scaleVector(shotBall.direction, strength);
                shotBall.sideSpin = (int)(((long)strength * (long)sideFactor) >> 14);
            }
        }
    }

	/**
	 * Resetting targetCursor to -1 makes the next nudgeAim find its start from the current aim
	 * angle again.
	 */
	public static final void rotateAim(int j) {
        rotateVector(cueAimDirection, j);
        targetCursor = -1;
        updateTargetAim();
    }

	public static final void updateTargetAim() {
        if(tutorialTargetBall > 0)
        {
            Actor o = ballsByNumber[tutorialTargetBall];
            strikeBall(cueBall.probe, true);
            // A path length below Integer.MAX_VALUE means a path was found within the limit.
            tutorialStepDone = Actor.pathLength(
              (1 << 31) - 1, ballsByNumber[0].probe, o) < (1 << 31) - 1;
            if(tutorialStepDone)
            {
                Actor o1 = tutorialIndex == 2 ? ballsByNumber[3] : o;
                setVector(cueAimDirection, o1.posX - cueBall.posX, o1.posY - cueBall.posY);
            }
        }
    }

	/**
	 * targetAngles is sorted by angle. A negative rate locates the first target at or past the
	 * current aim. For forward steps that target already counts as one, hence j - 1.
	 */
	public static final void nudgeAim(int j) {
        if(targetCount > 0)
        {
            if(targetCursor < 0)
            {
                int k = atan2Fixed(cueAimDirection[1], cueAimDirection[0]);
                for(targetCursor = -1; ++targetCursor < targetCount && k > targetAngles[targetCursor][0]; ) { }
                if(j > 0)
                    targetCursor += j - 1;
                else
                    targetCursor += j;
            } else
            {
                targetCursor += j;
            }
            // Adding targetCount before the modulo wraps negative positions to the end, as long
            // as j is not below -targetCount.
            targetCursor = (targetCursor + targetCount) % targetCount;
            Actor o = ballsByNumber[targetAngles[targetCursor][1]];
            setVector(cueAimDirection, o.posX - cueBall.posX, o.posY - cueBall.posY);
            if(tutorialTargetBall > 0)
                tutorialStepDone = ballsByNumber[
                  tutorialIndex == 2 ? 3 : tutorialTargetBall].number ==
                  targetAngles[targetCursor][1];
        }
    }

	/**
	 * Collects the active player's selectable units (mask word 1 of that player's four in
	 * playerBallMasks), then selection-sorts them by angle in ascending order for nudgeAim.
	 */
	public static final void gatherTargets() {
        targetCount = 0;
        targetCursor = -1;
        for(int i = 0; i < 16; i++)
        {
            Actor actor;
            if(!(actor = ballsByNumber[i]).done && actor != cueBall && (playerBallMasks[1 + (currentPlayer << 2)] & 1 << actor.number) != 0)
            {
                int j = atan2Fixed(actor.posY - cueBall.posY, actor.posX - cueBall.posX);
                targetAngles[targetCount][1] = i;
                targetAngles[targetCount][0] = j;
                targetCount++;
            }
        }

        // sort the collected units by angle
        for(int i = 0; i < targetCount; i++)
        {
            int i1 = i;
            for(int i2 = i + 1; i2 < targetCount; i2++)
                if(targetAngles[i2][0] < targetAngles[i1][0])
                    i1 = i2;

            int swap[] = targetAngles[i];
            targetAngles[i] = targetAngles[i1];
            targetAngles[i1] = swap;
        }

    }

	/**
	 * After adding, the aim vector's length is capped at 180224 (11.0 in the 14-bit fixed point
	 * used here). Scaling before dividing keeps integer precision.
	 */
	public static final void moveCueTip(int j, int k) {
        cueTipOffset[0] += j;
        cueTipOffset[1] += k;
        int l;
        if((l = vectorLength(cueTipOffset)) > 180224)
        {
            scaleVector(cueTipOffset, 180224);
            divideVector(cueTipOffset, l);
        }
        overviewMap.dirty = true;
    }

	public static final void prepareShot() {
        cameraMode = 0;
        cueDistance = 147456;
        if(!fairBreakMade)
            setVector(cueAimDirection, 0, 16384);
        rotateAim(0);
        setVector(cueTipOffset, 0, 0);
        jumpShotOn = false;
        shotPower = 0;
        power = 0;
        powerRising = true;
        byte count = 0;
        byte lastIndex = 0;
        // When exactly one unit qualifies, lowestBall becomes its index, otherwise 0. The loop stops
        // as soon as a second unit is found.
        if(tossDecided && (currentRules == 0 || currentRules == 1))
        {
            for(int i = 1; i < 16 && count <= 1; i++)
                if(!ballsByNumber[i].done && (playerBallMasks[0 + (currentPlayer << 2)] & 1 << ballsByNumber[i].number) != 0)
                {
                    count++;
                    lastIndex = (byte)i;
                }
            if(count == 1)
                lowestBall = lastIndex;
            else
                lowestBall = 0;
        }
    }

	/**
	 * Bits set in keyState but not in previousKeys count at once. Any other held bit counts only once
	 * 600 ms have passed since elapsedMillis.
	 */
	public static final boolean isKeyPressed(int mask) {
        return ((keyState & ~previousKeys & mask) != 0) ||
          ((keyState & mask) != 0 &&
          (elapsedMillis + 600L < currentTime));
    }

	public static final boolean hasSoftKey(int index) {
        return softKeyVisible[index];
    }

	public final void setSoftKeys(int rightText, int leftText) {
        if (leftText != -1) {
            softKeyVisible[0] = true;
            setLabel(softKeyLabels[0], loadString(leftText));
            softKeyLabels[0].x = 2;
            softKeyLabels[0].y = 310;
            softKeyLabels[0].frame = 0;
            softKeyLabels[0].show();
        } else {
            hideSoftKey(0);
        }
        if (rightText != -1) {
            softKeyVisible[1] = true;
            setLabel(softKeyLabels[1], 
              loadString(rightText));
            // The right label is right-aligned to x 238, ending 2 px from that edge.
            softKeyLabels[1].x = (238 - 
              measureText(loadString(rightText)) - 2);
            softKeyLabels[1].y = 310;
            softKeyLabels[1].frame = 0;
            softKeyLabels[1].show();
        } else {
            hideSoftKey(1);
        }
    }

	public final void hideSoftKey(int index) {
        // Hiding only when visible keeps the flag and the panel in step.
        if (hasSoftKey(index)) {
            softKeyLabels[index].hide();
            softKeyVisible[index] = false;
        }
    }

	public static final void drawProfileSlots(Graphics graphics) {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if ((profiles[j][0] == 0) || 
              (profiles[j][0] == 1)) {
                i++;
            }
        }
        // The layout is compact only when all three slots are in state 0 or 1, which shifts every
        // row 6 px to the right.
        compactLayout = (i == 3);
        for (int j = 0; j < 3; j++)
            drawSlot(graphics, j);
    }

    public static final void drawSlotHighlight(Graphics graphics, int slot, boolean sideButton, boolean blinking) {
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
        int slotTop = 35 + slot * 85;
        int slotLeft = 10 + (compactLayout ? 6 : 0);
        // The low bit of [4] is a flag and the remaining bits hold the level index. For example,
        // 11 gives flag 1 and level 5.
        int finalFlag = (profiles[slot][4] & 0x1) != 0 ? 1 : 0;
        int stageLevel = profiles[slot][4] >> 1;
        int completionPercent = (stageLevel + countBits(profiles[slot][6])) * 100 / 16;

        // Indices at or above profiles[slot][1] shift up by one, so that entry's string is never
        // shown. For example, with [1] = 2 and level 2, string 131126 + 3 is used.
        int stageOpponent = stageLevel;
        if (stageLevel >= profiles[slot][1]) {
            stageOpponent++;
        }
        // States 0 and 1 return early and draw no portrait, name or score. Only states 2 to 4 fall
        // through to the detail drawing below.
        switch (profiles[slot][0]) {
        case 0: 
            drawRoundPanel(graphics, slotLeft, slotTop, 199, 
              77, 0, 16777215);
            drawCentered(graphics, 
              formatInt(loadString(63), slot + 1), slotLeft + 99, slotTop + 33, 0);

            return;
        case 1: 
            drawRoundPanel(graphics, slotLeft, slotTop, 199, 
              77, 0, 16777215);
            graphics.setColor(3355545);
            graphics.setClip(slotLeft + 10, slotTop + 2, 50, 72);
            graphics.drawRect(slotLeft + 10, slotTop + 2, 49, 71);
            return;
        case 2: 
            drawRoundPanel(graphics, slotLeft, slotTop, 199, 
              77, 0, 16777215);
            if (finalFlag != 0) {
                drawStyledText(graphics, 
                  new StringBuffer().append(loadString(131126 + 
                  stageOpponent)).append(loadString(61)).
                  toString(), slotLeft + 70, slotTop + 31, 0);
            } else {
                drawStyledText(graphics, 
                  new StringBuffer().append(loadString(60)).
                  append(stageLevel + 1).append(": ").
                  append(loadString(131126 + 
                  stageOpponent)).toString(), slotLeft + 70, slotTop + 31, 0);
            }
            break;
        case 3: 
            drawRoundPanel(graphics, slotLeft, slotTop, 199, 
              77, 0, 8355711);
            drawStyledText(graphics, loadString(64), slotLeft + 70, slotTop + 31, 0);
            break;
        case 4: 
            drawRoundPanel(graphics, slotLeft, slotTop, 199, 
              77, 0, 8355711);
            drawStyledText(graphics, loadString(65), slotLeft + 70, slotTop + 31, 0);
            break;
        default: 
            break;
        }


        portraits[profiles[slot][1]].setMirrorAndAnchor(false, (byte)1);
        portraits[profiles[slot][1]].draw(0, slotLeft + 10, 
          slotTop + 2 + 72, graphics);

        graphics.setColor(3355545);
        graphics.setClip(slotLeft + 10, slotTop + 2, 50, 72);
        graphics.drawRect(slotLeft + 10, slotTop + 2, 49, 71);

        drawStyledText(graphics, profileNames[slot][0].
          toString(), slotLeft + 70, slotTop + 5, 0);
        drawStyledText(graphics, 
          loadString(16 + profiles[slot][2]), slotLeft + 70, 
          slotTop + 18, 0);
        drawStyledText(graphics, 
          formatInt(loadString(131136), profiles[slot][3]), 
          slotLeft + 70, slotTop + 44, 0);
        drawStyledText(graphics, new StringBuffer().append(completionPercent).append("%").toString(), slotLeft + 146, slotTop + 44, 0);

        drawRoundPanel(graphics, slotLeft + 202, slotTop + 0, 18, 
          77, 0, 16777215);
        drawVerticalText(graphics, loadString(62), slotLeft + 206, slotTop + 12, 0);
    }


    private static int[] resourceSizes;
    private byte canvasState;
    private static MenuItem cursorItem;
    private static Image[] bufferImages = {null, null};
    private static byte soundFlag;
    public static int[] valueTable;
    public static int startMillis;
    public int animFrame;
    public static int chainTime;
    public static int cardIndex;
    public static int curRun;
    public static Actor lastActor;
    public static int musicFrame;
    public static int dstOffset;
    public static int focusIndex;
    public static int numPageItems;
    private static boolean gameActive = false;
    public static boolean scoresScrollDown = true;
    public static boolean indentSlots;
    public static int scoresScroll;
    public static int pageIndex;
    public static byte[] musicData;
    public static long lastTime;
    public static MenuItem[] labelSlots = new MenuItem[25];
    public static int drawX;
    public static boolean spriteOverlay;
    public static boolean partialRedraw;
    public static MenuItem messageLabel;
    public static int messageLineCount;
    public static int currentMenu;
    public static String[] promptTokens = {"%a", "%p"};
    public static int frameTargetColor;
    public static int frameColor;
    public static int cellPadding;
    public static String[] playerNames = new String[2];
    public static boolean redrawPending;
    public static boolean inGame;
    // Set by the lesson set-up; from then on screens stacked over others get the grid
    // (updateScreenState). Another flag than inGame, which loading, the pause and the dialogs set.
    public static boolean lessonStarted;
    // [0]: the picture of the cue ball seen close that the cue ball view's panel (drawCueBallView)
    // shows under its marker and spin point.
    public static int[] imageIds = {127};
    public static boolean backdropRedrawn;
    public static int boardY = 30;
    public static Image backgroundImage;
    public static int queueHead;
    public static int queueTail;
    public static int messageIndex;
    public static String[] messageTexts = new String[4];
    public static int[] messageSides = new int[4];
    public int[] stateStack = new int[8];
    public int stackTop;
    public static Graphics graphics;

    private static final int MAX_LABEL_ITEMS = 25;
    private static final int MAX_QUEUE_SIZE = 4;
    private final static int MAX_LINES_PER_VIEW = 4;

    public static final void drawProfileBox(Graphics g, int slot) {
        int boxTop, letterX;
        boxTop = 35 + slot * 85;
        letterX = 10 + (indentSlots ? 6 : 0);
        g.setColor(0x333399);
        letterX += 70;
        for (int i = 0; i < 5; i++) {
            g.setClip(letterX, boxTop + 35, 9, 1);
            g.drawLine(letterX, boxTop + 35, letterX + 9 - 1, boxTop + 35);
            if (i < profileNames[slot][0].length()) {
                // the letter under the cursor blinks
                if (i != focusIndex || (blinkPhase & 7) != 0) {
                    drawCentered(g, "" + profileNames[slot][0].charAt(i), letterX + 4, boxTop + 25, 0);
                }
            }
            letterX += 10;
        }
    }

    public static final void drawNameCursor(Graphics g, int slot, int x) {
        // 84 + 10x is the center of letter x, which starts at 80. Ticks are drawn 2 pixels below
        // the underline and 14 pixels above it.
        int xx = 84 + 10 * x, yy = 35 + slot * 85, t1 = yy + 35 + 2;
        xx += indentSlots ? 6 : 0;
        g.setClip(0, 0, 240, 320);
        g.setColor((blinkPhase & 5) == 0 ? 0x333399 : 0xff0000);
        g.drawLine(xx - 1, t1, xx + 1, t1);
        g.drawLine(xx, t1, xx, t1 + 1);
        g.drawLine(xx - 1, (t1 = t1 - 14), xx + 1, t1);
        g.drawLine(xx, t1, xx, t1 - 1);
    }

    public final void drawScores(boolean advanceScroll, boolean scrollDown) {
        boolean changed = false;
        setSoftKeys(0x20010, -1);
        int depth, yy;
        // scroll the card list while it has not reached its end
        if (((depth = -85 + scoresScroll - 296) <= 5 && scrollDown) || depth > -70 && !scrollDown) {
            if (advanceScroll) {
                if (scrollDown) {
                    scoresScroll += 10;
                } else {
                    scoresScroll -= 10;
                }
            }
            graphics.setClip(0, 0, 240, 304);
            redraw(true);
            int i;
            for (i = 4; i >= 0; i--) {
                // Cards are 71 pixels tall on a 74 pixel pitch. Only those overlapping the 304
                // pixel list area are drawn.
                if (((yy = -85 + scoresScroll - (4 - i) * 74) > 0 || yy + 71 > 0) && (yy < 304 || yy + 71 < 304)) {
                    drawScoreCard(graphics, 0, yy, 240, 71, i);
                }
            }
            changed = true;
        }
        // highlight the selected card
        if (lastTouched != -1) {
            if (((yy = -85 + scoresScroll - (4 - lastTouched) * 74) > 0 || yy + 71 > 0) && (yy < 304 || yy + 71 < 304)) {
                // The factor cycles from 255 down to 15 over sixteen phases, giving a pulsing red
                // outline.
                int alpha = scaleColor(0xff0000, 255 - (blinkPhase & 0x0f) * 16);
                graphics.setColor(alpha);
                graphics.setClip(1, yy - 6, 240, 71 + 5);
                graphics.drawRect(1, yy - 5, 237, 71 + 3);
                changed = true;
            }
        }
        if (changed) {
            // partialRedraw and redrawClipRect must be set before redraw, because
            // updateScreenState reads them to clip the redraw to the bottom 16 pixel strip.
            partialRedraw = true;
            redrawClipRect[0] = 0;
            redrawClipRect[1] = 304;
            redrawClipRect[2] = 240;
            redrawClipRect[3] = 16;
            redraw(true);
            partialRedraw = false;
            return;
        }
        if (scrollDown) {
            scrollDownArrow.setPosition(120, 297);
            scrollDownArrow.show();
        } else {
            scrollUpArrow.setPosition(120, 10);
            scrollUpArrow.show();
        }
        // Only bits set in keyState but clear in previousKeys count. Each mask acts once, because
        // scoresScrollDown is flipped as the arrow is hidden.
        if ((keyState & ~previousKeys & 0x20004) != 0 && !scoresScrollDown) {
            scrollUpArrow.hide();
            scoresScrollDown = true;
        }
        if ((keyState & ~previousKeys & 0x100100) != 0 && scoresScrollDown) {
            scrollDownArrow.hide();
            scoresScrollDown = false;
        }
    }

    public final void drawScoreCard(Graphics g, int x, int y, int w, int h, int pos) {
        int yy = y + (h - 5);
        // Four text lines are stacked upward from the bottom. With h = 71 they are 16 pixels
        // apart.
        int yStart = (h - 5) / 4;
        // The low 16 bits of the first column index portraits, so they must be 0 to 8.
        portraits[highScores[pos][0] & 0xffff].setMirrorAndAnchor(false, (byte) 1);
        MenuItem card = portraits[highScores[pos][0] & 0xffff];
        x += 10;
        card.draw(0, x, yy - 0, g);
        String str = " ";
        str = formatInt(loadString(126).trim() + str, highScores[pos][2]);
        x += 70;

        yy -= DataBank.entries[35].data[2] & 0xff;
        drawStyledText(g, str, x, yy, 0);
        str = loadString(124).trim() +
                " "
                + formatInt(loadString(131136),
                highScores[pos][1]);
        drawStyledText(g, str, x, (yy -= yStart), 0);
        str = loadString(59).trim() + " " + highScoreNames[pos];
        drawStyledText(g, str, x, (yy -= yStart), 0);
        // pos selects string 127 + pos, so pos is expected to run from 0 to 4.
        str = loadString(125).trim() + " " + loadString(127 + pos);
        drawStyledText(g, str, x, (yy -= yStart), 0);
    }

    public static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7893f3);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xfff9ff);
        g.drawRect(x, y, w, h);
    }

    public static final void drawFilledPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(0xffffff);
        // The outline's right edge at x + w lies outside the clip, and the fill covers the left
        // edge. Only the white top and bottom lines remain visible.
        g.drawRect(x, y, w, h - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static final void drawRoundPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        // MIDP outlines cover w + 1 by h + 1 pixels, so the clip is one pixel larger than the
        // size.
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(fillColor);
        g.fillRoundRect(x, y, w - 2, h - 2, 17, 17);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w - 2, h - 2, 17, 17);
    }

    public static final void drawWagerBackground(Graphics g) {
        int yt = 115;
        int h = 90;
        // Below minWager the panel is 20 pixels shorter and starts 12 pixels lower.
        if (profiles[profileSlot][3] < minWager) {
            yt += 12;
            h -= 20;
        }
        drawFilledPanel(g, 0, yt, 240, h, 0);
        drawCentered(g, loadString(131079), 120, yt + 5, 0);
        // The halved value in column 4 indexes costTable, and the cost lines appear only once
        // column 3 reaches that cost.
        int stageLevel = profiles[profileSlot][4] >> 1;
        if (profiles[profileSlot][3] >= costTable[stageLevel][0]) {
            String str = loadString(131080) + formatInt(loadString(131136), costTable[stageLevel][0]);
            drawCentered(g, str, 120, yt + 38, 0);
            str = loadString(131081) + formatInt(loadString(131136), costTable[stageLevel][1]);
            drawCentered(g, str, 120, yt + 50, 0);
            str = loadString(131082) + formatInt(loadString(131136), profiles[profileSlot][3]);
            drawCentered(g, str, 120, yt + 74, 0);
        }
    }

    public static final void changeWager(int n) {
        // The tier is chosen from the total before adding, so one call can cross a boundary. For
        // example, 90 with n = 3 becomes 120, and the next 3 then add 75.
        if (wager < 100) wager += n * 10;
        else if (wager < 500) wager += n * 25;
        else if (wager < 1000) wager += n * 50;
        else wager += n * 100;
    }

    public final void drawCursorFrame() {

        if (currentRules == 1) {
            if (placeBehindLine) {
                graphics.setClip(18 + barX, 217, 111, 26);
                graphics.drawLine(56 + barX, 217, 92 + barX, 217);
                graphics.drawArc(56 + barX, 204, 36, 36, 180, 360);
                return;
            } else {
                // drawRect spans width + 1 pixels, hence the 111 wide clip for a 110 wide
                // rectangle.
                graphics.setClip(18 + barX, 46, 111, 197);
                graphics.drawRect(18 + barX, 46, 110, 196);
                return;
            }
        }
        int yt;
        if (placeBehindLine) yt = 186;
        else yt = 16;
        graphics.setClip(18 + barX, yt + 30, 111, 242 - yt + 1);
        graphics.drawRect(18 + barX, yt + 30, 110, 242 - yt);
    }

    public final void updateFade() {
        // Once frameColor has reached the target frameTargetColor, the target flips between backColor and
        // cellPadding, so the frame keeps pulsing between the two.
        if (frameTargetColor == frameColor) {
            frameTargetColor = (frameTargetColor == backColor) ? cellPadding : backColor;
        } else {
            // frm holds the target frameTargetColor and to holds the current frameColor, which is the
            // value being stepped.
            int[] frm = {(frameTargetColor & 0xff0000) >> 16, (frameTargetColor & 0xff00) >> 8,
                    frameTargetColor & 0xff};
            int[] to = {(frameColor & 0xff0000) >> 16, (frameColor & 0xff00) >> 8,
                    frameColor & 0xff};
            // move each channel halfway towards the target color
            for (int i = 0; i < 3; i++) {
                // The extra +1 keeps the step from reaching zero and never overshoots, since half
                // the gap plus one is at most the gap. For example, 0 heading to 200 goes 101,
                // 151, 176, 189, 195, 198, 200.
                if (to[i] < frm[i]) to[i] += ((frm[i] - to[i]) >> 1) + 1;
                else if (to[i] > frm[i]) to[i] -= ((to[i] - frm[i]) >> 1) + 1;
            }
            frameColor = (to[0] << 16) | (to[1] << 8) | to[2];
        }
        graphics.setColor(frameColor);
        // Draws in whatever color was set just before it.
        drawCursorFrame();
    }

    public static final void drawArrow(Graphics g, int x, int y) {
        g.setColor(0xbd7373);
        g.drawLine(x, y, x, y + 8);
        g.drawLine(x - 1, y + 2, x - 1, y + 6);
        g.drawLine(x - 2, y + 4, x - 2, y + 4);
        g.drawLine(x + 1, y + 2, x + 1, y + 6);
        g.drawLine(x + 2, y + 4, x + 2, y + 4);
    }

    public static final void drawLineAndArc(Graphics g, int x1, int y1, int x2, int y2, int arcX, int arcY, int lineColor) {
        g.setColor(lineColor);
        g.drawLine(x1, y1, x2, y2);
        g.drawArc(arcX, arcY, 36, 36, 180, 360);
    }

    public static final void drawBackdrop(Graphics g, Image backdropImage) {
        // 74 is half of the 148 pixel panel. The button image is mirrored or rotated into each
        // quadrant.
        int xc = 74;
        g.setClip(barX, 0, 148 + barX, 320);
        // top left corner
        g.setColor(0x1c328c);
        g.fillRect(barX, 30, 6, 6);
        // top right corner
        g.setColor(0x1c328c);
        g.fillRect(barX + 148 - 4, 30, 6, 6);
        // bottom left corner
        g.setColor(0x1c328c);
        g.fillRect(barX, 286, 6, 6);
        // bottom right corner
        g.setColor(0x1c328c);
        g.fillRect(barX + 148 - 4, 286, 6, 6);
        g.drawImage(backdropImage, barX, 30, 20);
        g.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), Sprite.TRANS_MIRROR, barX + xc, 30, 20);
        g.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, barX, 160, 20);
        g.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), Sprite.TRANS_ROT180, barX + xc, 160, 20);

        g.drawImage(loadImage(142), barX + 40 - 8, 50, 20);

        g.setColor(0x2746a4);
        g.fillRect(barX, 0, 148, 30);

        g.setColor(0x0c2264);
        g.fillRect(barX, 290, 148, 30);
        // With boardY at 30 this gives 217, the same line and arc position used by
        // drawCursorFrame.
        int yy = 187 + boardY;
        g.setClip(18 + barX, yy, 111, 242 - yy + 1);
        int xa = 56;
        drawLineAndArc(g, 18 + barX, yy, 129 + barX, yy, xa + barX, yy - 13, 0xbceecc);
        g.setClip(barX, 30, 129 + barX + 18, 350);
        drawArrow(g, 75 + barX, boardY + 124 - 20);
        drawArrow(g, 75 + barX, boardY + 124 + 20);
    }

    public final void showBackdrop() {
        MenuItem.reset();
        drawBackdrop(graphics, backgroundImage);
    }

    public final void drawGrid(Graphics g) {
        g.drawImage(loadImage(65), 0, 0, 20);
        g.setColor(0x426384);
        // Every second row is overdrawn with a line, giving a scanline look.
        for (int y = 0; y < 320; y += 2) g.drawLine(0, y, 240, y);
    }

    public final void redraw(boolean open) {
        redrawPending = open;
        updateScreenState();
    }

    public final void updateScreenState() {
        backdropRedrawn = false;
        switch (stateStack[stackTop]) {
            case 70:
            case 29:
            case 28:
            case 38:
            case 36:
            case 76:
                // Screen 38 gets the grid unless difficulty or menuPage is 6. Other screens get the
                // backdrop only when stacked over something other than 53 while no lesson has
                // been set up (a dialog over a match shows the table).
                if (menuChoice != 6 && stateStack[stackTop] == 38 && menuPage != 6) {
                    backdropRedrawn = true;
                    redrawPending = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawGrid(graphics);
                    break;
                } else if (stackTop != 0 && !lessonStarted && stateStack[stackTop - 1] != 53) {
                    backdropRedrawn = true;
                    redrawPending = false;
                    showBackdrop();
                } else {
                    backdropRedrawn = true;
                    redrawPending = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawGrid(graphics);
                }
                break;
            case 73:
            case 69:
            case 68:
            case 67:
            case 66:
            case 64:
            case 53:
            case 52:
            case 34:
            case 33:
            case 32:
                // Unlike the first group, these screens redraw only when redrawPending was set. With
                // partialRedraw the redraw is limited to the redrawClipRect rectangle.
                if (redrawPending) {
                    backdropRedrawn = true;
                    redrawPending = false;
                    if (partialRedraw) {
                        graphics.setClip(redrawClipRect[0], redrawClipRect[1],
                                redrawClipRect[2],
                                redrawClipRect[3]);
                    } else {
                        graphics.setClip(0, 0, 240,
                                320);
                    }
                    drawGrid(graphics);
                }
                break;
            case 74:
                // Falls through into case 37, so screen 74 also gets the plain image redraw, and
                // like 37 it leaves backdropRedrawn false.
                gameActive = true;
            case 37:
                redrawPending = false;
                if (partialRedraw) {
                    graphics.setClip(redrawClipRect[0], redrawClipRect[1], redrawClipRect[2], redrawClipRect[3]);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                graphics.drawImage(loadImage(65), 0, 0,
                        20);
                break;
            default:
                if (redrawPending) {
                    backdropRedrawn = true;
                    redrawPending = false;
                    showBackdrop();
                }
        }
    }

    public static final void drawCueBallView(Graphics g, int x, int y) {
        g.setClip(x, y, 190, 90);
        drawFrame(g, x, y, 189, 89);
        g.setColor(0x000000);
        g.setClip(x + 2, y + 2, 186, 86);
        g.fillRect(x + 2, y + 2, 189, 89);
        g.drawImage(loadImage(imageIds[0]), 95 + x, 45 + y, 3);
        drawMarker(g, 95 + x, 45 + y);
        // cueTipOffset holds fixed-point values with 14 fractional bits, so 81920 becomes a 5 pixel
        // offset.
        int dx = cueTipOffset[0] >> 14;
        int dy = cueTipOffset[1] >> 14;
        g.setColor(0x007c8e);
        // A 7 by 7 circle offset by 3 is centered on the aim point.
        g.fillArc(95 + x - 3 + dx, 45 + y - 3 + dy, 7, 7, 0, 360);
        jumpSprite.selectFrame((jumpShotOn) ? 1 : 0);
        spriteOverlay = true;
        int t = DataBank.entries[jumpSprite.type].sequences[jumpSprite.animation][1 + jumpSprite.frame] & 0xff;
        jumpSprite.draw(t, 95 + x + dx, 45 + y + dy, g);
        spriteOverlay = false;
        drawStyledText(g, loadString(131113), 25 + x, 10 + y, 0);
        drawStyledText(g, loadString((jumpShotOn) ? 131115 : 131114), 130 + x, 10 + y, 0);
        drawCentered(g, loadString(131116), 120, 77 + y, 0);
    }

    public static final void showBalls() {
        // Actors form a linked list through next. Those marked done are skipped, and a state of 0
        // forces layer 1 before showing.
        for (Actor t = liveListHead; t != null; t = t.next) {
            if (!t.done) {
                if (t.sprite.type == 0) t.sprite.layer = 1;
                t.sprite.show();
            }
        }
    }

    public static final void hideBalls() {
        for (Actor t = liveListHead; t != null; t = t.next) t.sprite.hide();
    }

    public static final MenuItem allocLabel(String text) {
        for (int i = 0; i < MAX_LABEL_ITEMS; i++) {
            // A state of -1 marks a free slot, and -2 marks one just handed out. disposeItem sets it
            // back to -1 for reuse.
            if (labelSlots[i].type == -1) {
                labels[i] = text;
                labelSlots[i].type = -2;
                labelSlots[i].animation = i;
                labelSlots[i].scroll = 0;
                return labelSlots[i];
            }
        }
        return labelSlots[MAX_LABEL_ITEMS];
    }

    public static final void setLabel(MenuItem labelItem, String text) {
        // A null label is ignored.
        if (labelItem != null) {
            labels[labelItem.animation] = text;
        }
    }

    public static final void disposeItem(MenuItem labelItem) {
        labelItem.hide();
        labels[labelItem.animation] = null;
        labelItem.type = -1;
        labelItem.scroll = 0;
        labelItem.frame = 0;
    }

    public static final void closeMessage() {
        scrollUpArrow.hide();
        scrollDownArrow.hide();
        disposeItem(messageLabel);
        messagePanel.hide();
    }

    public final void openMessage(String msg, int button) {
        String[] sideNames = new String[2];
        if (currentPlayer == 0) {
            // With difficulty 1, the typed name from profileNames replaces the label on the side
            // that player 0 or player 1 occupies.
            sideNames[0] = (menuChoice == 1 ? profileNames[profileSlot][0].toString() : playerNames[currentPlayer]);
            sideNames[1] = playerNames[1 - currentPlayer];
        } else {
            sideNames[0] = playerNames[currentPlayer];
            sideNames[1] = (menuChoice == 1 ? profileNames[profileSlot][0].toString() : playerNames[1 - currentPlayer]);
        }
        msg = wrapText(replaceAll(msg, promptTokens, sideNames), 145);
        messageLabel = allocLabel(msg);
        messageLabel.type = 79;
        messageLabel.scroll = 0;
        messageLabel.state = 2;
        // Its x (layoutMessage) is the middle of its box: the text is centred on it.
        messageLabel.flags = 1;
        messageLabel.layer = 1;
        messageLabel.enabled = true;
        messageLineCount = countLines(msg); //messageLineCount is the num lines here
        messageLabel.show();
        messagePanel.frame = 155;
        messagePanel.animation = 61;
        messagePanel.roundCorners = false;
        messagePanel.enabled = true;
        messagePanel.show();
        // More than four wrapped lines shows the down arrow for paging.
        if (messageLineCount > 4) {
            scrollDownArrow.show();
        }
        // A negative messageIndex means no queued category applies, so the default layout stays.
        if (messageIndex < 0) return;
        switch (messageSides[messageIndex]) {
            default:
                messageLabel.frame = 1;
                break;
            case 0:
                messageLabel.frame = 0;
                messagePanel.roundCorners = true;
                // The back button height follows the visible lines, capped at four. With a 12
                // pixel font and 3 lines it is 3 * 20 + 6 = 66.
                messagePanel.animation = ((messageLineCount < 4) ? messageLineCount : 4) *
                        ((DataBank.entries[35].data[2] & 0xff) + 8) + 6;
                break;
        }
    }

    public static final void queueMessage(int id, int category) {
        queueMessage(loadString(id), category);
    }

    // messages are kept in a ring buffer of MAX_QUEUE_SIZE entries
    public static final void queueMessage(String text, int category) {
        messageTexts[queueHead] = text;
        messageSides[queueHead] = category;
        // Empty is head equal to tail, so at most three unread entries fit. A fourth queued before
        // any dequeue makes head meet tail, and the queue then reads as empty.
        if (++queueHead >= MAX_QUEUE_SIZE) queueHead = 0;
    }

    public static final int nextMessage() {
        // Returns the slot index into messageTexts and messageSides rather than the text, or -1 when
        // nothing is pending.
        if (isQueueEmpty()) return -1;
        int lower = queueTail;
        if (++queueTail >= MAX_QUEUE_SIZE) queueTail = 0;
        return lower;
    }

    public static final boolean isQueueEmpty() {
        if (queueHead == queueTail) return true;
        return false;
    }

    public static final void clearQueue() {
        // Drops every pending entry without touching the stored texts.
        queueHead = queueTail;
    }

    public static final void pageMessageForward() {
        if (messageLabel.scroll < messageLineCount - 1) {
            // Scrolling moves a whole page of four lines. The up arrow appears when leaving the
            // first page, and the down arrow hides once the last page starts.
            messageLabel.scroll += MAX_LINES_PER_VIEW;
            if (messageLabel.scroll == MAX_LINES_PER_VIEW) scrollUpArrow.show();
            if (messageLabel.scroll >= messageLineCount - MAX_LINES_PER_VIEW)
                scrollDownArrow.hide();
        }
        layoutMessage();
    }

    public static final void pageMessageBack() {
        if (messageLabel.scroll > 0) {
            messageLabel.scroll -= MAX_LINES_PER_VIEW;
            if (messageLabel.scroll == 0) scrollUpArrow.hide();
            if (messageLabel.scroll <= messageLineCount - MAX_LINES_PER_VIEW)
                scrollDownArrow.show();
        }
        layoutMessage();
    }

    public static final void layoutMenuBox(Graphics g, int rowCount, int firstString, boolean fitLastText, boolean resize, boolean center) {
        // For example, rowCount 3 gives 66. The fitLastText option adds 6 per wrapped line plus one of the
        // last string.
        int boxHeight = 12 + rowCount * 14 + 12;
        if (fitLastText)
            boxHeight += (countLines(wrapText(loadString(firstString + rowCount - 1), 175)) + 1) *
                    6;
        activeBox.x = 0;
        if (currentMenu == 3) activeBox.x = 25;
        else if (currentMenu == 0) {
            boxHeight += 14;
            // These four dialogs get a further 14 pixels in menu 0.
            if (dialogId == 31 || dialogId == 32 || dialogId == 42 || dialogId == 43) boxHeight += 14;
        }
        if (!center) activeBox.y = 75;
        else activeBox.y = 155 - (boxHeight >> 1);
        activeBox.frame = 240;
        activeBox.animation = boxHeight;
        activeBox.roundCorners = false;
        activeBox.state = 2;
        activeBox.show();
    }



  private static byte[] resourceData;
  private byte paintPhase;
  public static byte[] dataBuffer;
  public static int frameDelay;
  public static boolean paused;
  public static int[] tempValues;
  public static MenuItem titleItem;
  public static Actor selectedActor = null;
  public static int gameTicks = 0;
  public static int roundCount;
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
  public static boolean mainMenuCleared;
  public static boolean isEncounter;
  public static String[] labels = new String[MAX_LABEL_ITEMS];
  public static int menuLength;
  public static int selectableCount;
  public static boolean cursorMenu;
  public static int menuScrollOffset;
  public static boolean isKeyRepeat;

  // copies of the layers' state, filled by saveState and read back by restoreState
  public static boolean[] keyPressed = new boolean[16];
  public static int[] savedTimers = new int[16];
  public static int[] savedCounters = new int[16];
  public static int[] savedTipOffset = new int[2];
  public static int[] savedAimDirection = new int[2];
  public static int savedCameraAngle;
  public static boolean savedJumpShot;

  /**
   * Entries 2 to 5 hold the navigation keys read by updateMenu.
   */


  /**
   * Lays out rowCount rows, 14 pixels apart, from consecutive strings starting at firstString; rowCount
   * must be 1 to 12 to fit menuItems. With hasTitle the list drops 20 pixels and the last row
   * becomes a title. An rowsTop of -1 means activeBox.y, and with withText false the labels
   * are left empty. Sets cursorMenu so updateMenu drives menuCursor.
   */
  public static final void layoutMenu(int rowCount, int firstString, boolean hasTitle, boolean withText, int rowsTop) {
    // the widest line among the items decides the left edge of the column
    int widestLine = 0;
    // The last string is never measured, whether or not it becomes the title.
    for (int i_i = 0; i_i < rowCount - 1; i_i++) {
      int itemWidth = maxLineWidth(loadString(firstString + i_i));
      if (itemWidth > widestLine) {
        widestLine = itemWidth;
      }
    }

    // Centres the column on x = 120, half the 240-pixel screen, relative to activeBox. A widest
    // line of 100 with activeBox.x at 10 gives 120 - 10 - 50 = 60.
    int i_x = 120 - activeBox.x - (widestLine >> 1);
    int i_y;
    if (rowsTop == -1) {
      if (hasTitle) {
        i_y = activeBox.y + 12 + 20;
      } else {
        i_y = activeBox.y + 12;
      }
    } else {
      if (hasTitle) {
        i_y = rowsTop + 12 + 20;
      } else {
        i_y = rowsTop + 12;
      }
    }

    for (int i_i = 0; i_i < rowCount; i_i++) {
      if (withText) {
        menuItems[i_i] = allocLabel(wrapText(loadString(firstString + i_i), 175));
      } else {
        menuItems[i_i] = allocLabel(null);
      }
      menuItems[i_i].configure(39, i_x, i_y + i_i * 14, -99, -99, 0, 6, 2, true);
      menuItems[i_i].show();
    }

    // the last item becomes a centred title above the list
    if (hasTitle) {
      menuItems[rowCount - 1].x = 120;
      menuItems[rowCount - 1].y = activeBox.y + 12;
      menuItems[rowCount - 1].flags |= 1;
    }

    menuLength = rowCount;

    // For string 25 the cursor is neither positioned nor activated, though it is still marked
    // visible.
    if (firstString != 25) {
      menuCursor.x = menuItems[0].x - 8 - 2;
      menuCursor.y = menuItems[0].y + 1;
      menuCursor.show();
    }
    menuCursor.visible = true;
    cursorMenu = true;
  }


  /**
   * Creates rowCount labels at (120, 240) and activates only the first. It clears cursorMenu,
   * so updateMenu switches items on and off instead of moving menuCursor.
   */
  public static final void fillMenu(int rowCount, int firstString, boolean withText) {
    for (int i_i = 0; i_i < rowCount; i_i++) {
      // without hasAdUrl the entries from the sixth on skip one string
      if (!hasAdUrl && i_i == 5) {
        // The increment persists, so with firstString at 5, entry 5 loads string 11, entry 6 loads
        // string 12 and so on.
        firstString++;
      }
      if (withText) {
        menuItems[i_i] = allocLabel(loadString(firstString + i_i));
      } else {
        menuItems[i_i] = allocLabel(null);
      }

      menuItems[i_i].configure(39, 120, 240, -99, -99, 1, 6, 2, false);
    }

    menuItems[0].show();
    menuLength = rowCount;
    System.out.println(" m_nCurrentMenuLength  : " + menuLength);
    cursorMenu = false;
  }


  /**
   * Opens menu menuId and records it in messageLineCount for clearMenu. selectableCount is set to the number of
   * rows the selection cycles through.
   */
  public final void buildMenu(int menuId) {
    focusIndex = 0;
    currentMenu = menuId;
    activeBox.visible = true;

    switch (menuId) {
      case 0: {
        int rowCount = 1;
        switch (dialogId) {
          case 23: {
            String promptText = formatInt(loadString(23),
                                     getChallengeBonus(attemptsLeft));
            layoutMenuBox(graphics, 1, 23, true, false, true);
            layoutMenu(1, 23, false, false, -1);
            selectableCount = 0;
            setLabel(menuItems[0], wrapText(promptText, 175));
            activeBox.animation += 15;
            break;
          }

          case 25: {
            layoutMenuBox(graphics, 1, 25, true, false, true);
            layoutMenu(1, 25, false, false, -1);
            selectableCount = 0;

            if (menuChoice == 1 && tableMode != 3
                && matchType != 4 && matchType != 5) {
              rowCount = 3;
              layoutMenuBox(graphics, 3, 25, false, false, true);
              layoutMenu(3, 25, false, false, -1);
              setLabel(menuItems[0], wrapText(loadString(25), 175));
              setLabel(menuItems[2],
                       Integer.toString(profiles[profileSlot][5]) + loadString(26));
            } else if (matchType == 4 && menuChoice == 1) {
              String promptText = wrapText(formatInt(loadString(24),
                                               getChallengeBonus(attemptsLeft - 1)),
                                     175);
              int wrappedLines = countLines(promptText);
              // long texts get extra rows
              if (wrappedLines > 3) {
                // Five wrapped lines, for example, give 1 + (5 - 3) = 3 rows.
                rowCount = 1 + (wrappedLines - 3);
                layoutMenuBox(graphics, rowCount, 25, true, false, true);
                layoutMenu(rowCount, 25, false, false, -1);
                selectableCount = 0;
              }
              setLabel(menuItems[0], promptText);
            } else {
              setLabel(menuItems[0], wrapText(loadString(25), 175));
            }
            activeBox.animation += 15;
            break;
          }

          default: {
            layoutMenuBox(graphics, 1, dialogId, true, false, true);
            layoutMenu(1, dialogId, false, false, -1);
            selectableCount = 0;
            setLabel(menuItems[0], wrapText(loadString(dialogId), 175));
          }
        }

        for (int i_i = 0; i_i < rowCount; i_i++) {
          menuItems[i_i].flags = 1;
          menuItems[i_i].x = 120;
          menuItems[i_i].visible = true;
        }
        activeBox.enabled = true;
        break;
      }

      case 1: {
        System.out.println("Inside IGM");
        layoutMenuBox(graphics, 7, 2, true, true, true);
        layoutMenu(7, 34, true, true, -1);
        selectableCount = 6;
        pauseRedraw = false;
        for (int i_i = 0; i_i < 7; i_i++) {
          menuItems[i_i].visible = true;
        }
        break;
      }

      case 3: {
        layoutMenuBox(graphics, 4, 0, true, false, true);
        layoutMenu(8, 0, true, false, -1);
        selectableCount = 3;
        for (int i_i = 0; i_i < 8; i_i++) {
          if (i_i < 3) {
            setLabel(menuItems[i_i], loadString(0 + i_i));
          }
          menuItems[i_i].visible = true;
        }
        if (aimGuide != null && !aimGuide.enabled) {
          guideLineOn = false;
        }
        setLabel(menuItems[3], loadString(soundChoice ? 131074
                                           : 131075));
        setLabel(menuItems[4], loadString(guideLineOn ? 131074
                                           : 131075));
        // the two value labels sit beside the first rows
        for (int i_emID = 0; i_emID < 3; i_emID++) {
          menuItems[3 + i_emID].x = 165;
          menuItems[3 + i_emID].y = menuItems[i_emID].y;
        }
        menuItems[3].width = 90;
        menuItems[4].width = 90;
        menuItems[3].x = 172;
        menuItems[4].x = 172;
        menuItems[3].flags |= 1;
        menuItems[4].flags |= 1;
        menuItems[5].width = 81;
        setLabel(menuItems[7], loadString(4));
        activeBox.x = 0;
        activeBox.dirty = true;
        menuItems[4].enabled = false;
        break;
      }

      case 4: {
        layoutMenuBox(graphics, 4, 49, true, true, true);
        layoutMenu(4, 49, true, true, -1);
        selectableCount = 3;
        activeBox.dirty = true;
        break;
      }

      case 6: {
        if (hasAdUrl) {
          // The extra entry when hasAdUrl is set matches the string that fillMenu skips otherwise.
          fillMenu(11, 5, true);
          selectableCount = 11;
        } else {
          fillMenu(10, 5, true);
          selectableCount = 10;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(65), 0, 0, 20);
        mainMenuCleared = false;
        break;
      }

      case 7: {
        layoutMenuBox(graphics, 4, 16, true, true, true);
        layoutMenu(4, 16, true, true, -1);
        selectableCount = 3;
        break;
      }

      case 8: {
        layoutMenuBox(graphics, 6, 69, true, true, true);
        layoutMenu(6, 69, true, true, -1);
        for (int i_i = 0; i_i < 6; i_i++) {
          menuItems[i_i].visible = true;
        }
        selectableCount = 5;
        break;
      }

      case 9: {
        layoutMenuBox(graphics, 3, 20, true, true, true);
        layoutMenu(3, 20, true, true, -1);
        selectableCount = 2;
        break;
      }

      case 10: {
        layoutMenuBox(graphics, 7, 75, true, true, true);
        layoutMenu(7, 75, true, false, -1);
        // The box, each row and then the cursor all move left by 6, keeping the cursor 10 pixels
        // before the first row.
        activeBox.x -= 6;
        activeBox.frame += 12;
        for (int i_i = 0; i_i < 7; i_i++) {
          menuItems[i_i].visible = true;
          if (i_i < 6) {
            setLabel(menuItems[i_i], loadString(75 + i_i));
          }
          menuItems[i_i].x -= 6;
        }

        menuCursor.x = menuItems[0].x - 8 - 2;
        setLabel(menuItems[6], loadString(90));
        selectableCount = 6;

        break;
      }

      case 11: {
        layoutMenuBox(graphics, 3, 46, true, true, true);
        layoutMenu(3, 46, true, true, -1);
        selectableCount = 2;
        activeBox.dirty = true;
        break;
      }

      default:
        break;
    }

  }


  /**
   * Undoes buildMenu. Menus 1 and 6 restore the flags that opening them cleared, and the first
   * menuLength labels are freed, so menuLength must still match the last layoutMenu or fillMenu.
   * activeBox is deactivated only for layoutMenu menus, and menuCursor stays up for menu 0.
   */
  public static final void clearMenu() {
    if (currentMenu == 1) {
      pauseRedraw = true;
    } else if (currentMenu == 6) {
      mainMenuCleared = true;
    }

    for (int i_i = 0; i_i < menuLength; i_i++) {
      menuItems[i_i].backBuffered = false;
      disposeItem(menuItems[i_i]);
    }

    if (cursorMenu) {
      activeBox.hide();
    }

    if (currentMenu != 0) {
      menuCursor.hide();
    }

  }


  /**
   * Returns -1, 0 or 1 from keyMasks[2] and [3], plus another -1 to 1 from keyMasks[4] and [5]
   * unless upDownOnly is set, so one call can move up to two rows. With cursorMenu the cursor moves
   * over fixed rows. Otherwise, with scrollList the list scrolls, and without it the active item
   * changes.
   */
  public final int updateMenu(boolean scrollList, boolean upDownOnly) {

    int rowStep = 0;
    rowStep += compareKeyStates(keyMasks[2],
                             keyMasks[3]);
    if (!upDownOnly) {
      rowStep += compareKeyStates(keyMasks[4],
                               keyMasks[5]);
    }

    if (rowStep != 0) {
      if (cursorMenu) {
        System.out.println("dddddddddddd");
        menuCursor.clearBehind(graphics, 0, 0);
        menuItems[focusIndex].dirty = true;
        // Adding selectableCount keeps the index non-negative, because Java's % takes the sign of the
        // dividend. From row 0 with rowStep = -1 and selectableCount = 4 this gives 3. selectableCount must not be 0 here.
        focusIndex = (focusIndex + rowStep + selectableCount) % selectableCount;
        menuCursor.x = menuItems[focusIndex].x - 8 - 2;
        menuCursor.y = menuItems[focusIndex].y + 1;
        menuCursor.dirty = true;
        menuItems[focusIndex].dirty = true;
      } else if (!scrollList) {
        menuItems[focusIndex].hide();
        focusIndex = (focusIndex + rowStep + selectableCount) % selectableCount;
        menuItems[focusIndex].show();
      } else {
        // scrolling list: bring the item two steps away into view
        System.out.println("aaaaaaaaaaaaaaaaa");
        if (rowStep < 0) {
          menuScrollOffset = -12;
          menuItems[(focusIndex - 2 + selectableCount) % selectableCount]
              .show();
          focusIndex = (focusIndex - 1 + selectableCount) % selectableCount;
        } else {
          menuScrollOffset = 12;
          menuItems[(focusIndex + 2 + selectableCount) % selectableCount]
              .show();
          focusIndex = (focusIndex + 1 + selectableCount) % selectableCount;
        }
      }
    }
    return rowStep;
  }


  /**
   * Ascending order reads the string of item i + 1 before that item is itself relabelled. The new
   * string stringId enters at the bottom, and only the first selectableCount items take part.
   */
  public static final void shiftMenuUp(int stringId) {
    for (int i_i = 0; i_i < selectableCount - 1; i_i++) {
      setLabel(menuItems[i_i],
               labels[menuItems[i_i + 1].animation]);
    }
    setLabel(menuItems[selectableCount - 1], loadString(stringId));
  }


  /**
   * Mirror of shiftMenuUp: descending order, with the new string entering at the top.
   */
  public static final void shiftMenuDown(int stringId) {
    for (int i_i = selectableCount - 1; i_i > 0; i_i--) {
      setLabel(menuItems[i_i],
               labels[menuItems[i_i - 1].animation]);

    }
    setLabel(menuItems[0], loadString(stringId));
  }


  /**
   * If both keys are held, the first one wins and -1 is returned.
   */
  public final int compareKeyStates(int backMask, int forwardMask) {
    if (isKeyPressed(backMask)) {
      return -1;
    }
    if (isKeyPressed(forwardMask)) {
      return 1;
    }
    return 0;
  }


  /**
   * ballSnapshots must already hold 16 Actor objects, since copyFrom writes into them. active, timer
   * and counter are copied by hand as well.
   */
  public final void saveState() {
    for (int i_i = 0; i_i < 16; i_i++) {
      ballSnapshots[i_i].copyFrom(ballsByNumber[i_i]);

      keyPressed[i_i] = ballsByNumber[i_i].active;
      savedTimers[i_i] = ballsByNumber[i_i].timer;
      savedCounters[i_i] = ballsByNumber[i_i].counter;
    }

    savedCameraAngle = shotPower;
    copyVectorInto(savedTipOffset, cueTipOffset);
    savedJumpShot = jumpShotOn;
    copyVectorInto(savedAimDirection, cueAimDirection);

    if (isKeyRepeat) {
      isKeyRepeat = false;
    }
  }


  public static final void restoreState() {
    for (int i_i = 0; i_i < 16; i_i++) {
      // This test must run before copyFrom, which would make both visibility flags equal. A layer
      // that is shown now but hidden in the snapshot gets its marker set to 2 and activated.
      if (ballsByNumber[i_i].done && !ballSnapshots[i_i].done) {
        ballsByNumber[i_i].sprite.animation = 2;
        ballsByNumber[i_i].sprite.show();
      }
      ballsByNumber[i_i].copyFrom(ballSnapshots[i_i]);

      ballsByNumber[i_i].active = keyPressed[i_i];
      ballsByNumber[i_i].timer = savedTimers[i_i];
      ballsByNumber[i_i].counter = savedCounters[i_i];
      ballsByNumber[i_i].update();
    }

    copyVectorInto(cueTipOffset, savedTipOffset);
    shotPower = savedCameraAngle;
    jumpShotOn = savedJumpShot;
    copyVectorInto(cueAimDirection, savedAimDirection);
    cueActor.update();
  }


  /**
   * Draws a one-pixel line in coloured segments. colorPattern holds pairs of length and colour, and it
   * needs at least two entries because its first colour is read before any length check.
   */
  public static final void drawStripedLine(Graphics g, int x0, int y0, int x1,
                                           int y1, int[] colorPattern, boolean bUseMultiplier) {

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

    int minorStep = 0;
    if (j != 0) {
      // minorStep is the minor-axis step per major-axis pixel in 8.8 fixed point. For dx = 10 and dy = 4
      // it is (4 << 8) / 10 = 102, about 0.4 pixel. Since j is the longer axis, |minorStep| never
      // exceeds 256; when j is 0 it stays 0 and a single pixel is drawn.
      minorStep = (i << 8) / j;
    }

    int li2 = minorStep >> 8;
    // extraStep tops up the counter when minorStep >> 8 is 0. Negative minorStep shifts to -1, so for any minorStep from
    // -256 to 256 segmentProgress grows by exactly one per drawn pixel.
    int extraStep = 0;
    if (li2 == 0) {
      extraStep = 1;
    }

    int segmentProgress = 0;
    int patternIndex = 0;

    // colorPattern holds pairs of (segment length, colour); a length of 0 means the whole line
    g.setColor(colorPattern[1]);

    int vec2[] = copyVector(vec);

    if (swap) {
      if (j > 0) {
        int endy = y0 + j;
        int segmentLength = 0;
        if (colorPattern[patternIndex + 0] == 0) {
          segmentLength = Math.abs(endy);
        } else {
          segmentLength = colorPattern[patternIndex + 0];
        }

        scaleVector(vec2, segmentLength << 14);
        // A component that does not point along the stepping direction is forced to one unit
        // (16384), so a segment always lasts at least one step.
        if (vec2[1] >> 14 <= 0) {
          vec2[0] = 0;
          vec2[1] = 16384;
        }

        // The +128 starts the minor coordinate half a pixel in, so >> 8 rounds to the nearest
        // pixel instead of truncating.
        int minorPos = (x0 << 8) + 128;
        for (; y0 <= endy; y0++) {

          if (bUseMultiplier) {
            // In multiplier mode the step count is the major-axis component of the scaled
            // direction, and drawing stops once the pattern runs out.
            if (segmentProgress >= vec2[1] >> 14) {
              segmentProgress = 0;
              patternIndex += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (patternIndex + 2 > colorPattern.length) {
                return;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endy);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              scaleVector(vec2, segmentLength << 14);
              if (vec2[1] >> 14 <= 0) {
                vec2[0] = 0;
                vec2[1] = 16384;
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          } else {
            // Without the multiplier segmentLength counts major-axis steps directly, and the pattern wraps
            // back to its first pair.
            if (segmentProgress >= segmentLength) {
              segmentProgress = 0;
              patternIndex += 2;
              if (patternIndex + 2 > colorPattern.length) {
                patternIndex = 0;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endy);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          }

          g.drawLine(minorPos >> 8, y0, minorPos >> 8, y0);

          minorPos = minorPos + minorStep;
          segmentProgress = segmentProgress + Math.abs(minorStep >> 8) + extraStep;
        }
      } else {
        int minorPos = (x0 << 8) + 128;
        int endy = y0 + j;

        int segmentLength = 0;
        if (colorPattern[patternIndex + 0] == 0) {
          segmentLength = Math.abs(endy);
        } else {
          segmentLength = colorPattern[patternIndex + 0];
        }

        scaleVector(vec2, segmentLength << 14);
        // This branch steps downward, so the expected sign is negative and the per-step offset is
        // subtracted.
        if (vec2[1] >> 14 >= 0) {
          vec2[0] = 0;
          vec2[1] = -16384;
        }

        for (; y0 >= endy; y0--) {

          if (bUseMultiplier) {
            if (segmentProgress >= Math.abs(vec2[1] >> 14)) {
              segmentProgress = 0;
              patternIndex += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (patternIndex + 2 > colorPattern.length) {
                return;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endy);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              scaleVector(vec2, segmentLength << 14);
              if (vec2[1] >> 14 >= 0) {
                vec2[0] = 0;
                vec2[1] = -16384;
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          } else {
            if (segmentProgress >= segmentLength) {
              segmentProgress = 0;
              patternIndex += 2;

              if (patternIndex + 2 > colorPattern.length) {
                patternIndex = 0;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endy);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }
              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          }

          g.drawLine(minorPos >> 8, y0, minorPos >> 8, y0);

          minorPos = minorPos - minorStep;
          segmentProgress = segmentProgress + Math.abs(minorStep >> 8) + extraStep;
        }
      }
    } else {
      if (ldx > 0) {
        int minorPos = (y0 << 8) + 128;
        int endx = x0 + ldx;

        int segmentLength = 0;
        if (colorPattern[patternIndex + 0] == 0) {
          segmentLength = Math.abs(endx);
        } else {
          segmentLength = colorPattern[patternIndex + 0];
        }

        scaleVector(vec2, segmentLength << 14);
        if (vec2[0] >> 14 <= 0) {
          vec2[0] = 16384;
          vec2[1] = 0;
        }

        for (; x0 <= endx; x0++) {

          if (bUseMultiplier) {
            if (segmentProgress >= vec2[0] >> 14) {
              segmentProgress = 0;
              patternIndex += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (patternIndex + 2 > colorPattern.length) {
                return;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endx);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              scaleVector(vec2, segmentLength << 14);
              if (vec2[0] >> 14 <= 0) {
                vec2[0] = 16384;
                vec2[1] = 0;
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          } else {
            if (segmentProgress >= segmentLength) {
              segmentProgress = 0;
              patternIndex += 2;
              if (patternIndex + 2 > colorPattern.length) {
                patternIndex = 0;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endx);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          }

          g.drawLine(x0, minorPos >> 8, x0, minorPos >> 8);

          minorPos = minorPos + minorStep;
          segmentProgress = segmentProgress + Math.abs(minorStep >> 8) + extraStep;
        }
      } else {
        int minorPos = (y0 << 8) + 128;
        int endx = x0 + ldx;


        int segmentLength = 0;
        if (colorPattern[patternIndex + 0] == 0) {
          segmentLength = Math.abs(endx);
        } else {
          segmentLength = colorPattern[patternIndex + 0];
        }

        scaleVector(vec2, segmentLength << 14);
        if (vec2[0] >> 14 >= 0) {
          vec2[0] = -16384;
          vec2[1] = 0;
        }

        for (; x0 >= endx; x0--) {

          if (bUseMultiplier) {
            if (segmentProgress >= Math.abs(vec2[0] >> 14)) {
              segmentProgress = 0;
              patternIndex += 2;
              vec2[0] = vec[0];
              vec2[1] = vec[1];

              if (patternIndex + 2 > colorPattern.length) {
                // Leaving the loop here ends the method, the same as the return in the other
                // branches.
                break;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endx);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              scaleVector(vec2, segmentLength << 14);
              if (vec2[0] >> 14 >= 0) {
                vec2[0] = -16384;
                vec2[1] = 0;
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);
            }
          } else {
            if (segmentProgress >= segmentLength) {
              segmentProgress = 0;
              patternIndex += 2;

              if (patternIndex + 2 > colorPattern.length) {
                patternIndex = 0;
              }

              if (colorPattern[patternIndex + 0] == 0) {
                segmentLength = Math.abs(endx);
              } else {
                segmentLength = colorPattern[patternIndex + 0];
              }

              g.setColor(colorPattern[1 + patternIndex + 0]);

            }

          }

          g.drawLine(x0, minorPos >> 8, x0, minorPos >> 8);

          minorPos = minorPos - minorStep;
          segmentProgress = segmentProgress + Math.abs(minorStep >> 8) + extraStep;
        }
      }
    }
  }


  /**
   * Takes the next of collisionCount pairs from collisionPairs, at most 75; contactIndex advances only on
   * success. Once the pairs are exhausted, currentContact is null and the Y values are -1.
   */
  public static final void nextSlot() {
    if (contactIndex >= collisionCount) {
      contactOther = -1;
      contactBall = contactKind = -1;

      contactKind = 0;
      currentContact = null;
    } else {
      contactKind = collisionPairs[contactIndex][1].kind;
      contactBall = collisionPairs[contactIndex][0].number;
      contactOther = collisionPairs[contactIndex][1].number;
      currentContact = collisionPairs[contactIndex++];
    }
  }


  // toggles between the two entries 0 and 1, remembering the previous one
  public static final void nextPlayer() {
    otherPlayer = currentPlayer;
    if (++currentPlayer > 1) {
      currentPlayer = 0;
    }
  }


  /**
   * With only two entries this gives the same result as nextPlayer.
   */
  public static final void previousPlayer() {
    otherPlayer = currentPlayer;
    if (--currentPlayer < 0) {
      currentPlayer = 1;
    }
  }


    public static int[] consecutiveFouls = new int[2];
    public static int stageIndex;
    public int[] ruleStateStack = new int[8];
    public static int[] optionBits = new int[24];
    public static int lastSelection;
    public int[] sliderValues = new int[8];
    public static int maxLives = 3;
    public static int sessionCount = 0;
    public static boolean[] toggleFlags = new boolean[2];
    public static int playerScore;
    public static int lastAction = -1;
    public static int spriteIndex;
    public static int loopPassMillis;
    public static int missCount;
    public static int dropCount;
    public static int movesLeft;
    public static int shieldTime;
    public static Actor pendingMenu;
    public static int rewardTimer;
    public static int bonusTimer;
    public static int pendingTotal;
    public static int extraTimer;
    public static int[][][] levelGrid;
    public static boolean pendingPause;
    public static byte fadeState;
    public static boolean overlayVisible;
    public static boolean showHints;
    public static boolean showTimer;
    /**
     * Holds 75 actor and other pairs; addCollisionPair fills it from index 0.
     */
    public static Actor[][] collisionPairs = new Actor[75][2];
    public static int collisionCount;
    public static boolean hasWon;
    public static boolean isPaused;
    public static boolean ignoreInput;
    public static int directionSign;
    public static boolean autoAdvance;
    public static boolean skipNextReset;
    public static boolean rightPressed;
    public static boolean leftPressed;
    public static boolean firePressed;
    public static boolean confirmPending;
    public static int touchCount;
    public static boolean pottedAfterCushion;
    public static boolean pottedAfterKiss;
    public static int ballContactMask;
    public static int cushionMask;
    /**
     * 32 entries are 16 balls times an x,y pair.
     */
    public static short[] trialStartPositions = new short[32];
    public static short[] trialPositions = new short[32];
    /**
     * 160 bytes is five frames of 32 delta bytes.
     */
    public static byte[] deltaData = new byte[160];
    public static int cycleCount;
    public static int recordedFrames;
    public static int replayedFrames;
    public static int guideTimeLeft;
    public static boolean levelReady;
    public static boolean reloadFrames;
    public static int spawnPhase;
    public static boolean allowInput;
    public static boolean[] clickState = new boolean[2];
    public static long deadline;
    public Font defaultFont = Font.getFont(32, 0, 8);

    /**
     * The pair is recorded before the physics check, so actors without physics still appear in the
     * collision list but change no masks and play no sound.
     */
    public static final void handleCollision(Actor actor, Actor other) {
        addCollisionPair(actor, other);
        if (actor.probe == null) {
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
                if ((bit = cushionMask >> number & 1) != 0) {
                    cushionMask |= bit << otherNumber;
                } else if ((bit = cushionMask >> otherNumber & 1) != 0) {
                    cushionMask |= bit << number;
                }

                // Contacts involving number 0 never enter ballContactMask.
                if (number != 0 && otherNumber != 0) {
                    ballContactMask |= 1 << otherNumber;
                    ballContactMask |= 1 << number;
                }
                break;
            case 2:
                number = actor.number;
                // Unless currentRules is 2, the contact counts only when the actor's bit is set
                // in playerBallMasks for the active side, word 0 or word 4.
                if (currentRules != 2 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << number) == 0) {
                    break;
                }

                pocketedCount++;
                if (number != 0 && (cushionMask & 1 << number) != 0) {
                    pottedAfterCushion = true;
                }

                if (number != 0 && (ballContactMask & 1 << number) != 0) {
                    pottedAfterKiss = true;
                }
                break;
            case 8:
            case 16:
            case 32:
            case 64:
                number = actor.number;
                cushionMask |= 1 << number;
                break;
            default:
                break;
        }

        if (canSkip) {
            switch(other.kind) {
                case 1:
                    GloftCHPO.canvas.playEffect(9, false, 1);
                    break;
                case 2:
                    GloftCHPO.canvas.playEffect(6, true, 1);
                    return;
                case 8:
                case 16:
                case 32:
                case 64:
                    break;
                case 128:
                    GloftCHPO.canvas.playEffect(8, true, 1);
                    return;
                case 256:
                    GloftCHPO.canvas.playEffect(8, true, 1);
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
        pottedAfterCushion = false;
        pottedAfterKiss = false;
        ballContactMask = 0;
        cushionMask = 0;
        pocketedCount = 0;
    }

    public static final void initRackState() {
        int i;
        // skipNextReset skips the actor reset exactly once and is cleared here. The rest of the
        // reset always runs.
        if (!skipNextReset) {
            spawnPhase = 1;
            currentPlayer = 0;
            barX = 0;

            for(Actor actor = liveListHead; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            skipNextReset = false;
        }

        clearQueue();
        clickState[0] = false;
        clickState[0] = false;
        allowInput = false;
        consecutiveFouls[0] = 0;
        consecutiveFouls[1] = 0;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        // tableMode 56 is what setupLessonState sets, so a reset during a stage keeps its spawn and
        // timer settings.
        if (tableMode != 56) {
            showHints = false;
            showTimer = false;
            tutorialStepDone = false;
            tutorialTargetBall = 0;
            comboCount = 0;
        }

        for(i = 0; i < 4; ++i) {
            bonusTally[0][i] = 0;
            bonusTally[1][i] = 0;
        }

        animateBalls();
        portraits[playerCharacters[0]].setAnimation(0);
        portraits[playerCharacters[1]].setAnimation(0);
        cueDistance = 147456;
        setVector(cueAimDirection, 0, 16384);
        rotateAim(0);
        showBalls();
        fadeState = 0;
        resetCollisionFlags();
        levelReady = true;
        targetBallIcons[0].setPosition(barX - 92 + 10, 288);
        targetBallIcons[1].setPosition(barX + 210, 287);
        powerBars[0].setPosition(76, 42);
        powerBars[1].setPosition(155, 41);
        targetBallIcons[0].frame = 0;
        targetBallIcons[1].frame = 0;
        portraits[playerCharacters[0]].enabled = true;
        portraits[playerCharacters[1]].enabled = true;
        pendingPause = false;
        ignoreInput = false;
        shotPower = 0;
        power = 0;
        setBallsFrozen(true, true, true, false);
    }

    public static final void setupLessonState() {
        clearQueue();
        // showHints is on only for tutorialIndex 0 or below, and showTimer only for 1 or below.
        showHints = tutorialIndex < 1;
        showTimer = tutorialIndex < 2;
        // A tutorialIndex outside 0 to 4 leaves tutorialTargetBall unchanged.
        switch(tutorialIndex) {
            case 0:
            case 1:
                tutorialTargetBall = 3;
                break;
            case 2:
            case 3:
                tutorialTargetBall = 9;
                break;
            case 4:
                tutorialTargetBall = 2;
        }

        tutorialStep = 0;
        tutorialPhase = 0;
        lessonStarted = true;
        currentRules = 21;
        matchType = 5;
        tableMode = 56;
        cpuLevels[0] = -1;
        cpuLevels[1] = 0;
        currentPlayer = 0;
        directionSign = 1;
        hasWon = false;
        isPaused = false;
        pendingPause = false;
        shotPower = 0;
        power = 0;
    }

    public static final void setupQuickMatch(boolean pickOpponent) {
        clearQueue();
        matchType = 0;
        currentRules = 0;
        tableMode = 4;
        if (menuChoice != 2) {
            extraTimer = 0;
            ruleSet = 0;
        }

        autoAdvance = true;
        currentPlayer = 1;
        int count;
        // With the default unlockedRivals of 7, count is 3 and the first side gets index 2. The pick
        // is random only when nine options are unlocked.
        int choice = (count = countBits(unlockedRivals)) - 1;
        if (count == 9) {
            choice = randomInt(count);
        }

        cpuLevels[1] = 0;
        viewedPlayer = 1;
        selectCharacter(choice);
        if (pickOpponent) {
            currentPlayer = 0;
            // If randomInt(n) yields 0..n-1, the offset is 1..count-1, so other never equals
            // choice. For count 3 and choice 2, offsets 1 and 2 give 0 and 1.
            int other = (choice + randomInt(count - 1) + 1) % count;
            if (count == 9) {
                // With nine options the pick is redrawn until it differs from playerCharacters[1],
                // which selectCharacter(choice) has just set.
                do {
                    other = randomInt(count);
                } while(other == playerCharacters[1]);
            }

            cpuLevels[0] = -1;
            selectCharacter(other);
        }

        currentPlayer = 0;
        directionSign = 1;
        nextState = 4;
        pendingPause = false;
        shotPower = 0;
        power = 0;
    }

    public static final void prepareCareerMatch() {
        int direct;
        int opponent;
        if (!skipNextReset) {
            spawnPhase = 1;
            currentPlayer = 0;
            barX = 0;

            for(Actor actor = liveListHead; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            skipNextReset = false;
        }

        clearQueue();
        // Bit 0 of entry 4 selects the direct path and the remaining bits give the opponent. A
        // value of 5 means direct, opponent 2.
        direct = (profiles[profileSlot][4] & 1) != 0 ? 1 : 0;
        opponent = profiles[profileSlot][4] >> 1;
        // The previous opponent card is stopped here because, once playerCharacters[1] is overwritten,
        // it can no longer be reached through playerCharacters.
        if (portraits[playerCharacters[1]] != null) {
            portraits[playerCharacters[1]].hide();
        }

        // The opponent index skips over the player's own card
        playerCharacters[1] = opponent;
        // With playerCharacters[0] = 1, opponent 0 stays 0 while opponents 1 and 2 become 2 and 3.
        if (opponent >= playerCharacters[0]) {
            ++playerCharacters[1];
        }

        currentPlayer = 1;
        directionSign = 0;
        selectCharacter(playerCharacters[1]);
        if (direct != 0) {
            currentPlayer = 0;
            directionSign = 1;
            opponentIndex = 6 + playerCharacters[1];
            currentRules = 3;
            confirmPending = true;
            nextState = 63;
        } else {
            matchType = 1;
            currentRules = profiles[profileSlot][2];
            consecutiveFouls[0] = 0;
            consecutiveFouls[1] = 0;
            nextState = 60;
        }

        pendingPause = false;
        shotPower = 0;
        power = 0;
    }

    public static final void clearOverlays() {
        GloftCHPO.canvas.stopAudio();
        // Each member is null-checked so this can run before the panels exist.
        if (targetBallIcons != null) {
            if (targetBallIcons[0] != null) {
                targetBallIcons[0].hide();
            }

            if (targetBallIcons[1] != null) {
                targetBallIcons[1].hide();
            }
        }

        if (cueActor != null && cueActor.sprite != null) {
            cueActor.sprite.hide();
            if (reloadFrames) {
                cueActor.sprite.enabled = false;
            }
        }

        if (aimGuide != null) {
            aimGuide.hide();
            if (reloadFrames) {
                aimGuide.enabled = false;
            }
        }

        hideBalls();
        if (playerNameLabels != null) {
            if (playerNameLabels[0] != null) {
                playerNameLabels[0].hide();
            }

            if (playerNameLabels[1] != null) {
                playerNameLabels[1].hide();
            }
        }

        if (portraits != null) {
            for(int i = 0; i < portraits.length; ++i) {
                if (portraits[i] != null) {
                    portraits[i].hide();
                }
            }
        }

        // reloadFrames is consumed here. While it is set, the cueActor sprite and aimGuide
        // stopped above are also disabled.
        if (reloadFrames) {
            if (overviewMap != null) {
                overviewMap.hide();
            }

            reloadFrames = false;
        }

        resetBallMotion();
        cueDistance = 147456;
        overlayVisible = false;
        shotPower = 0;
        power = 0;
    }

    // Runs the simulation until the first contact; cycleCount is -1 if it was not with a ball
    public static final void updateGuide() {
        // A negative result restarts the search from 50 and counts one cycle. The loop also ends
        // when a physics step returns false.
        cycleCount = 0;
        guideTimeLeft = 50;

        do {
            guideTimeLeft = Actor.findContact(Actor.ballProbes, guideTimeLeft, false);
            if (guideTimeLeft < 0) {
                guideTimeLeft = 50;
                ++cycleCount;
            } else if (Actor.lastContact != null && Actor.lastContact.kind == 1) {
                break;
            }
        } while(cueBall.probe.step());

        // If no contact happened at all, cycleCount keeps the number of empty cycles.
        if (Actor.lastContact != null && Actor.lastContact.kind != 1) {
            cycleCount = -1;
        }
    }

    public static final void drawSpriteIds(Graphics graphics) {
        Actor actor = cueBall.next;

        // The walk stops at the first actor numbered above 15, so balls must come before other
        // actors in the list.
        while(actor != null && actor.number <= 15) {
            if (!actor.done) {
                drawCentered(graphics, Integer.toString(actor.number), actor.sprite.x, actor.sprite.y - 4, 0);
            }

            actor = actor.next;
        }

    }

    public static final void drawIcon(Graphics graphics, int x, int y, int color) {
        // drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel larger than the
        // filled 14 by 10 area.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    // Records the per-frame position deltas of every ball
    public static final void recordTrialFrame() {
        // Each frame takes 32 bytes, one signed x and one signed y delta for each of 16 balls.
        // deltaData holds 160 bytes, so only frames 0 to 4 fit before indexing fails.
        int offset = recordedFrames++ << 5;
        int slot = 0;
        byte count = 16;

        short posX;
        Actor actor;
        for(int i = 0; i < count; ++i) {
            // Physics positions carry 14 fraction bits; the shift gives whole pixels, and y is
            // negated for screen placement.
            posX = (short)((actor = ballsByNumber[i]).probe.posX >> 14);
            short posY = (short)(-(actor.probe.posY >> 14));
            // trialPositions holds interleaved x,y pairs for the 16 balls. Each delta must stay within
            // -128..127 per frame, or the byte cast wraps and the replayed position no longer
            // matches.
            deltaData[offset++] = (byte)(posX - trialPositions[slot]);
            deltaData[offset++] = (byte)(posY - trialPositions[slot + 1]);
            trialPositions[slot++] = posX;
            trialPositions[slot++] = posY;
        }

    }

    // Replays the recorded position deltas
    public static final void replayTrialFrame() {
        // Positions are rebuilt only by summing deltas onto trialPositions, so replay must start from the
        // same trialPositions contents the recording started from.
        int offset = replayedFrames++ << 5;
        int slot = 0;
        byte count = 16;

        for(int i = 0; i < count; ++i) {
            Actor actor = ballsByNumber[i];
            byte deltaX = deltaData[offset++];
            byte deltaY = deltaData[offset++];
            short[] positions = trialPositions;
            int index = slot++;
            short posX = (positions[index] += deltaX);
            positions = trialPositions;
            index = slot++;
            short posY = (positions[index] += deltaY);
            actor.sprite.setPosition(posX + barX, posY + boardY);
            // A ball that did not move this frame, or whose sprite has zero height, goes back to
            // its physics body once the replayed pixel position equals the live one.
            if (deltaX == 0 && deltaY == 0 || actor.sprite.animation == 0) {
                if (posX == actor.probe.posX >> 14 && posY == -(actor.probe.posY >> 14)) {
                    if (actor.probe.active && !actor.probe.done) {
                        if (!actor.active) {
                            actor.copyFrom(actor.probe);
                        }

                        actor.update();
                    } else if (actor.sprite.animation == 0) {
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

    public static final void snapshotTrialStart() {
        int slot = 0;
        byte count = 16;

        for(int i = 0; i < count; ++i) {
            Actor body;
            short posX = (short)((body = ballsByNumber[i].probe).posX >> 14);
            short posY = (short)(-(body.posY >> 14));
            // Fills both the kept baseline in trialStartPositions and the working copy in trialPositions that recordTrialFrame
            // and replayTrialFrame advance.
            trialStartPositions[slot] = trialPositions[slot++] = posX;
            trialStartPositions[slot] = trialPositions[slot++] = posY;
        }

    }

    /**
     * This uses the same walk as drawSpriteIds, but it starts from the given actor.
     */
    public static final void hideBallsFrom(Actor first) {
        Actor actor = first;

        while(actor != null && actor.number <= 15) {
            if (!actor.done) {
                actor.sprite.hide();
            }

            actor = actor.next;
        }

    }

    public static final void showBallsFrom(Actor first) {
        Actor actor = first;

        while(actor != null && actor.number <= 15) {
            if (!actor.done) {
                actor.sprite.show();
            }

            actor = actor.next;
        }

    }

    public static final void applyBlackballImages() {
        Actor actor = cueBall.next;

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
        // playerBallMasks test in handleCollision.
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        tableOpen = true;
    }

    public static final void loadBallImages() {
        int index = 1;
        Actor actor = cueBall.next;

        while(actor != null && actor.number <= 15) {
            // Records are 9 bytes long, with the image id at byte 4, counted from record 1. The
            // first ball reads offset 13.
            actor.sprite.image = loadImage(readInt32(spriteRecords, 9 * (0 + index) + 4));
            ++index;
            actor = actor.next;
        }

        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        tableOpen = true;
    }

    public final void evaluateShot() {
        boolean first = false;
        this.nodeTop = 0;
        this.ruleStateStack[0] = 0;
        handleEvent(0, 0, first);

        // The loop runs until handleEvent leaves -1 on top of ruleStateStack.
        while(this.ruleStateStack[this.nodeTop] != -1) {
            handleEvent(this.ruleStateStack[this.nodeTop], 1, true);
        }

    }

    public static final byte lowestBallNumber() {
        // Returns 15 when no visible ball numbered 15 or lower exists.
        byte lowest = 15;
        Actor actor = cueBall.next;

        while(actor != null && actor.number <= 15) {
            if (actor.number <= lowest && !actor.done) {
                lowest = (byte)actor.number;
            }

            actor = actor.next;
        }

        return lowest;
    }

    public static final void drawMarker(Graphics graphics, int x, int y) {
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
        portraits[playerCharacters[0]].setPosition(barX + 8 - 92, 238);
        portraits[playerCharacters[1]].setPosition(barX + 231, 238);
        portraits[playerCharacters[0]].setMirrorAndAnchor(false, (byte)1);
        portraits[playerCharacters[1]].setMirrorAndAnchor(true, (byte)1);
        powerBars[0].setPosition(76, 42);
        powerBars[1].setPosition(155, 41);
        targetBallIcons[0].setPosition(barX - 92 + 10, 258);
        targetBallIcons[1].setPosition(barX + 210, 257);
        playerNameLabels[0].setPosition(barX + 10 - 92, 244);
        playerNameLabels[1].setPosition(barX + 173, 244);
        cueActor.reset();
    }

    public static final void showHudPanels() {
        portraits[playerCharacters[0]].show();
        portraits[playerCharacters[1]].show();
        // The active side's tab starts only while state 17 is on top of the state stack.
        if (GloftCHPO.canvas.stateStack[GloftCHPO.canvas.stackTop] == 17) {
            powerBars[currentPlayer].show();
        }

        if (!tableOpen && allowInput) {
            targetBallIcons[0].enabled = false;
            targetBallIcons[1].enabled = false;
            targetBallIcons[0].show();
            targetBallIcons[1].show();
        } else {
            // targetBallIcons[0] keeps running while matchType is 4.
            if (matchType != 4) {
                targetBallIcons[0].hide();
            }

            targetBallIcons[1].hide();
        }

        playerNameLabels[0].show();
        playerNameLabels[1].show();
        layoutPanels();
    }

    public final void hideHudPanels() {
        portraits[playerCharacters[0]].hide();
        portraits[playerCharacters[1]].hide();
        if (powerBars != null) {
            powerBars[0].hide();
            powerBars[1].hide();
        }

        if (targetBallIcons != null) {
            if (matchType != 4 && !isSpecialMode()) {
                targetBallIcons[0].hide();
            }

            targetBallIcons[1].hide();
        }

        if (playerNameLabels != null) {
            playerNameLabels[0].hide();
            playerNameLabels[1].hide();
        }

    }

    public static final void layoutMessage() {
        if (messageIndex >= 0) {
            // At most four segments are shown, separated by 4-pixel gaps
            int segments;
            // There are four segments unless fewer than four remain. For example, messageLineCount 10
            // and progress 8 give 2 segments and one 4-pixel gap. The & 0xff reads the frame width
            // as unsigned.
            int barWidth = (segments = messageLabel.scroll <= messageLineCount - 4 ? 4 : messageLineCount - messageLabel.scroll) * (DataBank.entries[35].data[2] & 0xff);
            int gaps = segments - 1 << 2;
            switch(messageSides[messageIndex]) {
                case 0:
                    messagePanel.setPosition(42, 160 - (messagePanel.animation >> 1));
                    // Centres the segments and their gaps vertically within messagePanel.
                    messageLabel.setPosition(120, messagePanel.y + (messagePanel.animation - (barWidth + gaps) >> 1));
                    scrollUpArrow.setPosition(120, messagePanel.y - 1);
                    scrollDownArrow.setPosition(120, messagePanel.y + messagePanel.animation - 1);
                    return;
                case 1:
                    messagePanel.setPosition(14 + barX, 110 + boardY);
                    messageLabel.setPosition(90 + barX, messagePanel.y + (messagePanel.animation - (barWidth + gaps) >> 1));
                    scrollUpArrow.setPosition(90 + barX, messagePanel.y - 1);
                    scrollDownArrow.setPosition(90 + barX, messagePanel.y + 61 - 1);
                    break;
                case 2:
                    messagePanel.setPosition(-12 + barX, 110 + boardY);
                    messageLabel.setPosition(65 + barX, messagePanel.y + (messagePanel.animation - (barWidth + gaps) >> 1));
                    scrollUpArrow.setPosition(65 + barX, messagePanel.y - 1);
                    scrollDownArrow.setPosition(65 + barX, messagePanel.y + 61 - 1);
                    return;
                default:
                    break;
            }
        }

    }

    public static final void selectCharacter(int index) {
        playerCharacters[currentPlayer] = index;
        if (menuChoice != 10 && menuChoice != 3) {
            // The palette value is index + 1, or index itself for difficulty 10 or 3. A -1 in
            // cpuLevels copies the first side's value instead.
            playerThemes[currentPlayer] = cpuLevels[currentPlayer] == -1 ? playerThemes[0] : index + 1;
        } else {
            playerThemes[currentPlayer] = cpuLevels[currentPlayer] == -1 ? playerThemes[0] : index;
        }

        MenuItem.applyTheme(playerThemes[currentPlayer]);
        playerNames[currentPlayer] = loadString(131126 + index);
        // For difficulty 1 the first side's footer shows the current page's text instead of the
        // card label.
        if (menuChoice == 1 && currentPlayer == 0) {
            setLabel(playerNameLabels[currentPlayer], profileNames[profileSlot][0].toString());
            return;
        }

        setLabel(playerNameLabels[currentPlayer], playerNames[currentPlayer]);
    }

    /**
     * Returns true when the option bit is set. For the second side, the index must also differ
     * from the first side's card.
     */
    public static final boolean isCharacterUnlocked(int index) {
        if (currentPlayer == 0) {
            return hasUnlockedCharacter(index);
        } else {
            return hasUnlockedCharacter(index) && index != playerCharacters[0];
        }
    }

    public static final boolean hasUnlockedCharacter(int index) {
        return (unlockedRivals & 1 << index) != 0;
    }

    public static final void startTimer(long delay) {
        deadline = currentTime + delay;
    }

    public static final boolean isTimerDone() {
        // The comparison is strict, so a deadline equal to currentTime has not yet passed. After
        // clearTimer, it passes for any positive currentTime.
        return deadline < currentTime;
    }

    public static final void clearTimer() {
        deadline = 0L;
    }

    // Counts the 4-byte entries whose value is -1
    public static final int countGroups(byte[] data) {
        int count = 0;

        for(int offset = 0; offset < data.length - 1; offset += 4) {
            if (readInt32(data, offset) == -1) {
                ++count;
            }
        }

        return count;
    }

    // Counts the entries following the given number of -1 markers
    public static final int groupSize(byte[] data, int marker) {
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


    public static boolean cursorVisible = false;
    public static boolean gameOver;
    public static boolean fullscreen;
    public static boolean inMenu;
    public static int actionIndex;
    public static int maxGroupCount;
    public static int loadStepTotal;
    public static int actionCount;
    public static int actionOffset;
    public static int remainingSteps;
    public static int currentItem;
    public static int actionStep;
    public static int currentItemTotal;
    public static MenuItem mapScreen;
    public static int newUnlocks;
    public static int unlockedChallengeBit = 0;
    /**
     * 16384 is 1 << 14, one whole unit in the 14-bit fixed point used for camera positions.
     */
    public static int placementSpeed = 16384;
    public static int balanceBefore;
    public static boolean isMusicEnabled;

    // Entries are 4-byte ints; a value of -1 ends a group.
    public static final int findGroupOffset(byte[] data, int target) {
        int group = 0;
        int total = 0;
        int offset = 0;
        int found = 0;
        // The loop stops on the separator that ends the target group. If the target is the last
        // group with no trailing -1, it stops at the end of the data and the result is still
        // correct.
        for (int pos = 0; pos < data.length - 1 && group <= target; pos += 4) {
            if (GameCanvas.readInt32(data, pos) == -1) {
                group++;
                if (group <= target) {
                    // total is reset at every separator before the target, so at the end it holds
                    // only the target group's own entry count.
                    total = 0;
                    continue;
                }
                found = 1;
                continue;
            }
            if (found != 0) continue;
            total++;
            offset++;
        }
        // (offset - total) counts the entries before the target group, and adding target counts
        // the -1 separators before it; the shift turns 4-byte slots into a byte offset. For [a, b,
        // -1, c, -1] and target 1 this gives (2 + 1) << 2 = 12, the position of c.
        return offset - total + target << 2;
    }

    public static final byte[] loadSpriteTable(int tableIndex, int dataId, int indexId, boolean release) {
        GameCanvas.requestResource(dataId);
        GameCanvas.requestResource(indexId);
        GameCanvas.loadPendingResources(-1);
        byte[] dataBytes = GameCanvas.loadBytes(dataId);
        byte[] indexBytes = GameCanvas.loadBytes(indexId);
        if (resourceTables[tableIndex] == null && resourceTables[tableIndex] == null) {
            resourceTables[tableIndex] = new int[GameCanvas.countGroups(indexBytes)][];
            int group = 0;
            // The first pass only counts the values that are present, so each group's array is
            // sized exactly. A group with no values is left null, and hasEntry treats that as
            // empty.
            while (group < resourceTables[tableIndex].length) {
                int entries = 0;
                int groupLength = GameCanvas.groupSize(indexBytes, group);
                int groupStart = GameCanvas.findGroupOffset(indexBytes, group);
                int pos = groupStart;
                while (pos < (groupLength << 2) + groupStart) {
                    // Index entries are record numbers into dataBytes, where each record is 9
                    // bytes. The ints at +4 and +0 are two optional values, and -1 marks one as
                    // absent.
                    int entryOffset = 9 * GameCanvas.readInt32(indexBytes, pos);
                    int hi = GameCanvas.readInt32(dataBytes, entryOffset + 4);
                    int lo = GameCanvas.readInt32(dataBytes, entryOffset + 0);
                    if (hi != -1) {
                        entries++;
                    }
                    if (lo != -1) {
                        entries++;
                    }
                    pos += 4;
                }
                if (resourceTables[tableIndex][group] == null && entries > 0) {
                    resourceTables[tableIndex][group] = new int[entries];
                }
                ++group;
            }
            group = 0;
            // The second pass repeats the same walk and fills the arrays, hi before lo, so it must
            // visit records in the same order as the counting pass.
            while (group < resourceTables[tableIndex].length) {
                int entries = 0;
                int groupLength = GameCanvas.groupSize(indexBytes, group);
                int groupStart = GameCanvas.findGroupOffset(indexBytes, group);
                int pos = groupStart;
                while (pos < (groupLength << 2) + groupStart) {
                    int entryOffset = 9 * GameCanvas.readInt32(indexBytes, pos);
                    int hi = GameCanvas.readInt32(dataBytes, entryOffset + 4);
                    int lo = GameCanvas.readInt32(dataBytes, entryOffset + 0);
                    if (hi != -1) {
                        resourceTables[tableIndex][group][entries++] = hi;
                    }
                    if (lo != -1) {
                        resourceTables[tableIndex][group][entries++] = lo;
                    }
                    pos += 4;
                }
                ++group;
            }
        }
        // maxGroupCount tracks the largest group count across all tables, and beginLoading sizes doneFlags
        // from it.
        if (maxGroupCount < resourceTables[tableIndex].length) {
            maxGroupCount = resourceTables[tableIndex].length;
        }
        // With release set, the resource is freed and null is returned. Otherwise the caller keeps
        // the raw data, as beginLoading does with spriteRecords.
        if (release) {
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
            dataBytes = null;
        }
        return dataBytes;
    }

    public static final byte[] loadIndexTable(int tableIndex, int dataId, boolean release) {
        GameCanvas.requestResource(dataId);
        GameCanvas.loadPendingResources(-1);
        byte[] bytes = GameCanvas.loadBytes(dataId);
        if (resourceTables[tableIndex] == null) {
            int pos;
            if (resourceTables[tableIndex] == null) {
                resourceTables[tableIndex] = new int[GameCanvas.countGroups(bytes)][];
                // Zero-length groups stay null. The fill loop below never writes into them,
                // because a -1 follows at once.
                for (int group = 0; group < resourceTables[tableIndex].length; ++group) {
                    if (GameCanvas.groupSize(bytes, group) == 0) continue;
                    resourceTables[tableIndex][group] = new int[GameCanvas.groupSize(bytes, group)];
                }
            }
            int group = 0;
            int entry = 0;
            // Each -1 moves to the next group and restarts the entry index. The bound length - 1
            // skips a trailing partial int.
            for (pos = 0; pos < bytes.length - 1; pos += 4) {
                if (GameCanvas.readInt32(bytes, pos) == -1) {
                    group++;
                    entry = 0;
                    continue;
                }
                resourceTables[tableIndex][group][entry] = GameCanvas.readInt32(bytes, pos);
                entry++;
            }
            if (maxGroupCount < resourceTables[tableIndex].length) {
                maxGroupCount = resourceTables[tableIndex].length;
            }
        }
        if (release) {
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
            bytes = null;
        }
        return bytes;
    }

    public static final int countLoadSteps(int index) {
        if (resourceTables == null) {
            return 0;
        }
        int total = 0;
        // Only tables 3 and up contribute here, each adding its group length minus one. Table 3
        // entries are also loaded at once so their stream byte can be read and added to the total.
        for (int table = 3; table < resourceTables.length; ++table) {
            if (resourceTables[table] == null || index >= resourceTables[table].length || resourceTables[table][index] == null) continue;
            total += resourceTables[table][index].length - 1;
            if (table != 3) continue;
            for (int k = 0; k < resourceTables[table][index].length; ++k) {
                GameCanvas.requestResource(resourceTables[table][index][k]);
                GameCanvas.loadPendingResources(-1);
                total += GameCanvas.readStreamByte(resourceTables[table][index][k]);
            }
        }
        return total;
    }

    /**
     * This resets all progress counters before a load. The total is computed only while the flag
     * for loadMode is unset, so a load already marked done reports no progress total.
     */
    public static final void startLoadSet(int index) {
        loadSection = 0;
        actionOffset = 0;
        loadStepTotal = 0;
        loadProgress = 0;
        actionStep = 0;
        currentItemTotal = 0;
        if (!GameCanvas.isEnabled(loadMode)) {
            loadStepTotal = GameCanvas.countLoadSteps(index);
        }
        for (int table = 0; table < 3; ++table) {
            if (!GameCanvas.hasEntry(table, index, 0)) continue;
            for (int k = 0; k < resourceTables[table][index].length; ++k) {
                GameCanvas.requestResource(resourceTables[table][index][k]);
            }
        }
        if (!GameCanvas.isEnabled(loadMode)) {
            // Resources just requested for tables 0..2 are still pending, so their count is added
            // to the total.
            loadStepTotal += GameCanvas.getPendingCount();
        }
    }

    // Processes one step of the current item and moves on once all its steps are done.
    public static final void loadImageEntry(int table, int index, int entry) {
        if (GameCanvas.hasEntry(table, index, entry)) {
            // A new item is fetched only at step 0. Its step count comes from its stream byte, and
            // a count of 0 finishes after one call.
            if (actionStep == 0) {
                currentItem = resourceTables[table][index][entry];
                currentItemTotal = GameCanvas.readStreamByte(currentItem);
            }
            GameCanvas.parseObjects(currentItem, actionStep);
            ++actionStep;
            // When the item finishes, its steps are added to actionOffset and the next call starts
            // a fresh item. loadIndex drops only on unfinished steps.
            if (actionStep >= currentItemTotal) {
                actionOffset += actionStep;
                actionStep = 0;
            } else {
                loadIndex--;
            }
        }
    }

    public final void loadDataEntry(int table, int index, int entry) {
        if (GameCanvas.hasEntry(table, index, entry)) {
            GameCanvas.requestResource(resourceTables[table][index][entry]);
            // Pending loads are flushed every loadStepTotal / 4 entries. A nonzero entry therefore
            // needs loadStepTotal of at least 4, or the modulo divides by zero.
            if (entry != 0 && entry % (loadStepTotal / 4) == 0) {
                GameCanvas.loadPendingResources(-1);
            }
        }
    }

    public static final void beginLoading() {
        // This runs once. doneFlags is sized only after every table has been loaded, because each
        // load can raise maxGroupCount.
        if (resourceTables == null) {
            resourceTables = new int[5][][];
            spriteRecords = GameCanvas.loadSpriteTable(1, 149, 19, false);
            GameCanvas.loadIndexTable(0, 21, true);
            GameCanvas.loadIndexTable(2, 24, true);
            GameCanvas.loadIndexTable(3, 26, true);
            GameCanvas.loadIndexTable(4, 19, true);
            doneFlags = new boolean[maxGroupCount];
        }
    }

    public static final boolean hasEntry(int table, int index, int entry) {
        // Every nested index is checked in order, so callers can index
        // resourceTables[table][index][entry] whenever this returns true.
        return resourceTables != null && table < resourceTables.length && resourceTables[table] != null && index < resourceTables[table].length && resourceTables[table][index] != null && entry < resourceTables[table][index].length;
    }

    public static final boolean isEnabled(int index) {
        // A missing table, an out-of-range index, or a set flag all count as enabled.
        return doneFlags == null || index >= doneFlags.length || doneFlags[index];
    }

    public static final void loadImages(int i) {
        backgroundImage = GameCanvas.loadImage(72);
        scrollOffset = GameCanvas.scaleColor(i, 100);
    }

    public static final int measureStatsWidth() {
        int widest = 0;
        for (int row = 0; row < 4; ++row) {
            int rowWidth = GameCanvas.measureText(new StringBuffer().append(GameCanvas.loadString(131102 + row)).append(" x").append(bonusTally[0][row]).toString());
            if (rowWidth <= widest) continue;
            widest = rowWidth;
        }
        return widest;
    }

    public static final int measureLabelWidth() {
        int widest = GameCanvas.measureText(GameCanvas.loadString(131106));
        int moneyLabelWidth = GameCanvas.measureText(GameCanvas.loadString(131084));
        if (moneyLabelWidth > widest) {
            widest = moneyLabelWidth;
        }
        for (int row = 0; row < 4; ++row) {
            int rowLabelWidth = GameCanvas.measureText(GameCanvas.loadString(131107 + row));
            if (rowLabelWidth <= widest) continue;
            widest = rowLabelWidth;
        }
        return widest;
    }

    public static final void drawWinningsSummary(Graphics graphics, int index, int mode) {
        int statsWidth = GameCanvas.measureStatsWidth();
        // The stats block is centred on x = 120 using its width plus a 20-pixel gap and 26 for the
        // value column. With statsWidth 80, leftX is 57 and rightX is 157.
        int leftX = 120 - (statsWidth + 20 + 26 >> 1);
        int rightX = leftX + statsWidth + 20;
        int y = 90;
        // The clip and the box both start 15 pixels left of the text, so text wider than the
        // 160-pixel box is cut off.
        graphics.setClip(leftX - 15, 60, 160, 190);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(leftX - 15, 60, 159, 189, 12, 12);
        graphics.setColor(0);
        graphics.drawRoundRect(leftX - 15, 60, 159, 189, 12, 12);
        int totalPoints = 0;
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(51), 120, 70, 0);
        for (int k = 0; k < 4; ++k) {
            GameCanvas.drawStyledText(graphics, new StringBuffer().append(GameCanvas.loadString(131102 + k)).append(" x").append(bonusTally[0][k]).toString(), leftX, y, 0);
            GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), bonusTally[1][k])).toString(), rightX, y, 0);
            totalPoints += bonusTally[1][k];
            y += 10;
        }
        int labelWidth = GameCanvas.measureText(GameCanvas.formatInt(new StringBuffer().append(": ").append(GameCanvas.loadString(131136)).toString(), GameCanvas.profiles[index][3]));
        int totalWidth = GameCanvas.measureLabelWidth() + 20 + labelWidth;
        int summaryLeftX = 120 - (totalWidth >> 1);
        int summaryRightX = summaryLeftX + totalWidth - labelWidth;
        // The y += inside the arguments runs before the call, so each line is drawn at the
        // advanced y.
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(131107), 120, y += 20, 0);
        y += 10;
        String text = GameCanvas.loadString(131108);
        GameCanvas.drawStyledText(graphics, text, summaryLeftX, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), balanceBefore)).toString(), summaryRightX, y, 0);
        text = GameCanvas.loadString(131109);
        GameCanvas.drawStyledText(graphics, text, summaryLeftX, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), wager)).toString(), summaryRightX, y, 0);
        text = GameCanvas.loadString(131106);
        GameCanvas.drawStyledText(graphics, text, summaryLeftX, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), totalPoints)).toString(), summaryRightX, y, 0);
        // In mode 4 the maximum comes from getChallengeBonus. Otherwise it comes from costTable,
        // column 2, in the row for half of profiles[index][4].
        int maxBonus = mode == 4 ? GameCanvas.getChallengeBonus(GameCanvas.attemptsLeft) : GameCanvas.costTable[GameCanvas.profiles[index][4] >> 1][2];
        text = GameCanvas.loadString(131110);
        GameCanvas.drawStyledText(graphics, text, summaryLeftX, y += 10, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), maxBonus)).toString(), summaryRightX, y, 0);
        GameCanvas.drawStyledText(graphics, GameCanvas.loadString(131084), summaryLeftX, y += 20, 0);
        GameCanvas.drawStyledText(graphics, new StringBuffer().append(": ").append(GameCanvas.formatInt(GameCanvas.loadString(131136), GameCanvas.profiles[index][3])).toString(), summaryRightX, y, 0);
    }

    public static final void drawBonusScreen(Graphics graphics) {
        // The hint is shown only when the slot's column 4 equals 15.
        if (GameCanvas.profiles[profileSlot][4] == 15) {
            String text = GameCanvas.wrapText(new StringBuffer().append(GameCanvas.loadString(131111)).append(GameCanvas.formatInt(new StringBuffer().append(GameCanvas.loadString(131136)).append(GameCanvas.loadString(131112)).toString(), 5000)).toString(), 165);
            GameCanvas.drawLines(graphics, text, 120, 138, 0);
        }
    }

    /**
     * When forward is set, indexes at or past playerCharacters[0] are shifted up by one, so that slot is
     * skipped. The unlockedRivals target skips one more when it lands just below it.
     */
    public static final boolean grantCareerUnlocks(int index, boolean forward) {
        newUnlocks = 0;
        int next = index < playerCharacters[0] ? index : index + 1;
        next = forward ? next : index;
        int target = next;
        if (next == playerCharacters[0] - 1) {
            target = next + 1;
        }
        int oldBitMaskA = unlockedThemes;
        // Each mask gains a bit, and newUnlocks records which ones were new: 1 for unlockedThemes, 8
        // for unlockedChallenges, 4 for unlockedRivals. The return is true only if something new was set.
        playerThemes[0] = next + 1;
        unlockedThemes |= 1 << next + 1;
        if (unlockedThemes != oldBitMaskA) {
            MenuItem.applyTheme(next + 1);
            newUnlocks |= 1;
        }
        int oldBitMaskC = unlockedChallenges;
        // unlockedChallengeBit keeps the newest unlockedChallenges bit, and drawUnlockScreen maps it back to a string with
        // trailingZeros.
        unlockedChallengeBit = 1 << 6 + next;
        unlockedChallenges |= 1 << 6 + next;
        if (unlockedChallenges != oldBitMaskC) {
            newUnlocks |= 8;
        }
        int oldBitMaskB = unlockedRivals;
        // unlockedRivals bits are set only for targets 0..7, that is, bits 1..8.
        if (target < 8) {
            unlockedRivals |= 1 << target + 1;
        }
        if (unlockedRivals != oldBitMaskB) {
            newUnlocks |= 4;
        }
        return newUnlocks != 0;
    }

    /**
     * This returns the index of the lowest set bit, and 0 for 0. It gives up and returns 0 beyond
     * bit 16, so callers need bits at or below 16.
     */
    public static final int trailingZeros(int value) {
        int count = 0;
        while (value != 0) {
            if (count > 16) {
                return 0;
            }
            if ((value & 1) != 0) {
                return count;
            }
            ++count;
            value >>= 1;
        }
        return count;
    }

    /**
     * The sections follow the newUnlocks flags set by grantCareerUnlocks. Each shown section
     * advances y by 16.
     */
    public static final void drawUnlockScreen(Graphics graphics, int x, int y) {
        y += 4;
        GameCanvas.drawCentered(graphics, GameCanvas.loadString(131120), x + 77, y, 0);
        y += 20;
        if ((newUnlocks & 8) != 0) {
            int shift = GameCanvas.trailingZeros(unlockedChallengeBit);
            String label = GameCanvas.loadString(131121);
            GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            // The string id is 75 plus the bit position. For next = 2, unlockedChallengeBit is 1 << 8 and the
            // id is 83.
            GameCanvas.drawStyledText(graphics, GameCanvas.loadString(75 + shift), x + 20, y += 11, 0);
            y += 16;
        }
        if ((newUnlocks & 1) != 0) {
            int slot = playerCharacters[1] + 1;
            String label = GameCanvas.loadString(131122);
            int labelWidth = GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            GameCanvas.drawIcon(graphics, x + labelWidth + 4, y - 1, MenuItem.themeData[slot][5]);
            y += 16;
        }
        if ((newUnlocks & 4) != 0) {
            int flagIndex = GameCanvas.highestBitIndex(unlockedRivals);
            String label = GameCanvas.loadString(131124);
            int labelWidth = GameCanvas.measureText(label);
            GameCanvas.drawStyledText(graphics, label, x, y, 0);
            GameCanvas.drawStyledText(graphics, GameCanvas.loadString(131126 + flagIndex), x + labelWidth + 4, y, 0);
            y += 16;
        }
        y += 16;
        GameCanvas.drawStyledText(graphics, GameCanvas.wrapText(GameCanvas.loadString(131125), 235), x, y, 0);
    }

    public static final void buildOptionsItems() {
        // Horizontal spacing is derived from byte 2 of sprite 35's data. Items 1 and 2 sit 2x and
        // 4x that size right of x = 160.
        int sizeValue = DataBank.entries[35].data[2] & 0xFF;
        GameCanvas.menuItems[0] = GameCanvas.allocLabel(GameCanvas.loadString(131076));
        GameCanvas.menuItems[0].type = 39;
        GameCanvas.menuItems[0].x = 120;
        GameCanvas.menuItems[0].y = 160 - (sizeValue >> 1);
        GameCanvas.menuItems[1] = GameCanvas.allocLabel(GameCanvas.loadString(131090));
        GameCanvas.menuItems[1].type = 39;
        GameCanvas.menuItems[1].x = 120 - 5;
        GameCanvas.menuItems[1].y = 160 + (sizeValue << 1);
        GameCanvas.menuItems[2] = GameCanvas.allocLabel(GameCanvas.loadString(131091));
        GameCanvas.menuItems[2].type = 39;
        GameCanvas.menuItems[2].x = 120 - 5;
        GameCanvas.menuItems[2].y = 160 + (sizeValue << 2);
        for (int n = 0; n < 3; ++n) {
            GameCanvas.menuItems[n].flags = 1;
            GameCanvas.menuItems[n].state = 2;
            GameCanvas.menuItems[n].layer = 6;
            GameCanvas.menuItems[n].visible = true;
            GameCanvas.menuItems[n].show();
        }
        // The cursor sits above item 2 by half its label's measured width plus 10. menuCursor must
        // already exist.
        GameCanvas.menuCursor.x = GameCanvas.menuItems[2].x - (GameCanvas.measureText(GameCanvas.labels[GameCanvas.menuItems[2].animation]) >> 1) - 8 - 2;
        GameCanvas.menuCursor.y = GameCanvas.menuItems[2].y + 1;
        GameCanvas.menuCursor.show();
        GameCanvas.menuCursor.visible = true;
    }

    public final void restorePanels() {
        GameCanvas.hideBalls();
        hideHudPanels();
        // The hand is hidden once its animation is done. Until then the guide and cue are hidden
        // instead.
        if (GameCanvas.placeMarker != null) {
            if (GameCanvas.placeMarker.sprite.isAnimationDone()) {
                GameCanvas.placeMarker.sprite.hide();
            } else {
                GameCanvas.aimGuide.hide();
                GameCanvas.cueActor.sprite.hide();
            }
        }
    }

    public final void updateScene() {
        GameCanvas.showBalls();
        showHudPanels();
        // The menu path returns early, so the camera visibility below is not synced on it.
        if (GameCanvas.inMenu) {
            GameCanvas.placeMarker.sprite.show();
            GameCanvas.aimGuide.hide();
            GameCanvas.cueActor.sprite.hide();
            return;
        } else if (GameCanvas.cpuLevels[GameCanvas.viewedPlayer] == -1) {
            GameCanvas.aimGuide.animation = 0;
            GameCanvas.aimGuide.show();
            GameCanvas.aimGuide.visible = true;
            GameCanvas.cueActor.sprite.show();
            GameCanvas.cueActor.sprite.visible = true;
        } else {
            GameCanvas.cueActor.sprite.show();
            GameCanvas.cueActor.sprite.visible = true;
        }
        // The camera control is shown exactly when the back button is.
        GameCanvas.cueBall.sprite.visible = GameCanvas.aimGuide.visible;
    }

    // In the first-run mode the camera is kept within a fixed radius of a centre point.
    public static final boolean moveBallInHand() {
        int[] pos;
        int len;
        boolean moved = false;
        // Only one direction is handled per call, checked in the order keyMasks[11], [10], [8],
        // [9]. The move is applied first and the limit then pulls the camera back, so one step can
        // never leave it outside.
        if (GameCanvas.isKeyPressed(GameCanvas.keyMasks[11])) {
            moved = true;
            GameCanvas.cueBall.move(GameCanvas.placementSpeed, 0);
            if (GameCanvas.placeBehindLine && GameCanvas.menuChoice == 1) {
                pos = new int[2];
                // Positions are 14-bit fixed point: 1228800 and 3063808 are 75 << 14 and 187 <<
                // 14, so pos is the offset from the centre (75, -187), and 294912 is a radius of
                // 18 units.
                pos[0] = GameCanvas.cueBall.posX - 1228800;
                pos[1] = GameCanvas.cueBall.posY + 3063808;
                if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                    // The factor is the 18-unit radius divided by the current length, as a 14-bit
                    // fraction: 79164837199872 is 294912 << 28, so the expression equals (294912 /
                    // len) << 14. At len 589824 (36 units) it gives 8192, one half.
                    GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                    GameCanvas.cueBall.posX = pos[0] + 1228800;
                    GameCanvas.cueBall.posY = pos[1] - 3063808;
                }
            } else if (GameCanvas.cueBall.posX > 2043904) {
                GameCanvas.cueBall.posX = 2043904;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyMasks[10])) {
            moved = true;
            GameCanvas.cueBall.move(-GameCanvas.placementSpeed, 0);
            if (GameCanvas.placeBehindLine && GameCanvas.menuChoice == 1) {
                pos = new int[2];
                pos[0] = GameCanvas.cueBall.posX - 1228800;
                pos[1] = GameCanvas.cueBall.posY + 3063808;
                if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                    GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                    GameCanvas.cueBall.posX = pos[0] + 1228800;
                    GameCanvas.cueBall.posY = pos[1] - 3063808;
                }
            } else if (GameCanvas.cueBall.posX < 364544) {
                GameCanvas.cueBall.posX = 364544;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyMasks[8])) {
            moved = true;
            GameCanvas.cueBall.move(0, GameCanvas.placementSpeed);
            // In first-run this direction uses a flat cap at -188 units (-3080192) instead of the
            // circle, and it does not test menuChoice.
            if (GameCanvas.placeBehindLine) {
                if (GameCanvas.cueBall.posY > -3080192) {
                    GameCanvas.cueBall.posY = -3080192;
                }
            } else if (GameCanvas.cueBall.posY > -331776) {
                GameCanvas.cueBall.posY = -331776;
            }
        } else if (GameCanvas.isKeyPressed(GameCanvas.keyMasks[9])) {
            moved = true;
            GameCanvas.cueBall.move(0, -GameCanvas.placementSpeed);
            if (GameCanvas.placeBehindLine && GameCanvas.menuChoice == 1) {
                if (GameCanvas.menuChoice == 1) {
                    pos = new int[2];
                    pos[0] = GameCanvas.cueBall.posX - 1228800;
                    pos[1] = GameCanvas.cueBall.posY + 3063808;
                    if ((len = GameCanvas.vectorLength(pos)) > 294912) {
                        GameCanvas.scaleVector(pos, (int) (79164837199872L / len >> 14));
                        GameCanvas.cueBall.posX = pos[0] + 1228800;
                        GameCanvas.cueBall.posY = pos[1] - 3063808;
                    }
                }
            } else if (GameCanvas.cueBall.posY < -3895296) {
                GameCanvas.cueBall.posY = -3895296;
            }
        }
        return moved;
    }

    public final void applyOptionChange(int slot) {
        switch (GameCanvas.focusIndex) {
            case 0: {
                // Music and soundChoice toggle together, and music is stopped only when turned
                // off.
                GameCanvas.soundChoice = !GameCanvas.soundChoice;
                GameCanvas.isMusicEnabled = !GameCanvas.isMusicEnabled;
                if (!GameCanvas.isMusicEnabled) {
                    this.stopMusic();
                }
                GameCanvas.setLabel(GameCanvas.menuItems[3], GameCanvas.loadString(GameCanvas.soundChoice ? 131074 : 131075));
                this.redraw(true);
                break;
            }
            case 1: {
                GameCanvas.guideLineOn = !GameCanvas.guideLineOn;
                // aimGuide may not exist yet. guideLineOn is still toggled without it.
                if (GameCanvas.aimGuide != null) {
                    GameCanvas.aimGuide.enabled = GameCanvas.guideLineOn;
                }
                GameCanvas.setLabel(GameCanvas.menuItems[4], GameCanvas.loadString(GameCanvas.guideLineOn ? 131074 : 131075));
                this.redraw(true);
                break;
            }
            case 2: {
                // selectedTheme cycles 0..9 with wrap in both directions. playerThemes changes only
                // when that theme's bit is set in unlockedThemes; a locked theme is only previewed.
                if ((GameCanvas.keyState & GameCanvas.keyMasks[5]) != 0) {
                    selectedTheme++;
                    if (selectedTheme >= 10) {
                        selectedTheme = 0;
                    }
                    if ((1 << selectedTheme & GameCanvas.unlockedThemes) != 0) {
                        GameCanvas.playerThemes[slot] = selectedTheme;
                    }
                } else if ((GameCanvas.keyState & GameCanvas.keyMasks[4]) != 0) {
                    if (--selectedTheme < 0) {
                        selectedTheme = 9;
                    }
                    if ((1 << selectedTheme & GameCanvas.unlockedThemes) != 0) {
                        GameCanvas.playerThemes[slot] = selectedTheme;
                    }
                }
                this.redraw(true);
                MenuItem.applyTheme(GameCanvas.playerThemes[slot]);
            }
        }
    }

    public final void assignGroups(int first, int second) {
        GameCanvas.tableOpen = false;
        GameCanvas.allowInput = true;
        GameCanvas.groupAnnouncePending[0] = true;
        GameCanvas.groupAnnouncePending[1] = true;
        // playerBallMasks holds 4 ints per player at player << 2, and only the first two are set here.
        // The second player's mask is the first's shifted left by 8.
        GameCanvas.playerBallMasks[(first << 2) + 0] = 254;
        GameCanvas.playerBallMasks[(second << 2) + 0] = 65024;
        GameCanvas.playerBallMasks[(first << 2) + 1] = 254;
        GameCanvas.playerBallMasks[(second << 2) + 1] = 65024;
        GameCanvas.targetBallIcons[first].frame = 3;
        GameCanvas.targetBallIcons[second].frame = 11;
        // Mode 1 overrides both colours. Both buttons are then disabled whatever the mode.
        if (GameCanvas.menuChoice == 1) {
            GameCanvas.targetBallIcons[first].frame = 1;
            GameCanvas.targetBallIcons[second].frame = 3;
        }
        GameCanvas.targetBallIcons[0].enabled = false;
        GameCanvas.targetBallIcons[1].enabled = false;
        GameCanvas.targetBallIcons[0].show();
        GameCanvas.targetBallIcons[1].show();
    }

    public final void initButtons() {
        int i = 0;
        // Every label slot starts with type -1.
        while (i < MAX_LABEL_ITEMS) {
            GameCanvas.labelSlots[i] = new MenuItem();
            GameCanvas.labelSlots[i].type = -1;
            ++i;
        }
        if (GameCanvas.playerNameLabels == null) {
            GameCanvas.playerNameLabels = new MenuItem[2];
        }
        for (int i2 = 0; i2 < 2; ++i2) {
            GameCanvas.playerNameLabels[i2] = GameCanvas.allocLabel("");
            GameCanvas.playerNameLabels[i2].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        i = 0;
        while (i < 2) {
            GameCanvas.softKeyLabels[i] = GameCanvas.allocLabel("");
            GameCanvas.softKeyLabels[i].configure(39, 0, 309, -99, -99, 0, 8, 2, false);
            GameCanvas.choiceLabels[i] = GameCanvas.allocLabel("");
            GameCanvas.choiceLabels[i].configure(39, GameCanvas.choiceLabels[i].x, 309, -99, -99, 0, 8, 2, GameCanvas.choiceLabels[i].backBuffered);
            ++i;
        }
        GameCanvas.choiceLabels[2] = GameCanvas.allocLabel("");
        GameCanvas.choiceLabels[2].configure(39, 115, 309, -99, -99, 0, 8, 2, GameCanvas.choiceLabels[0].backBuffered);
    }

    public static final void computeStartPosition(int[] position) {
        int dx = GameCanvas.randomInt(18);
        int dy = -GameCanvas.randomInt(18 - dx);
        // This places a point within 18 units (sum of |dx| and |dy|) of (75, -187), the same
        // centre the camera circle uses in moveBallInHand. The shift applies to the whole sum,
        // so x is (±dx + 75) << 14.
        GameCanvas.setVector(position, (GameCanvas.randomInt(2) < 1 ? -dx : dx) + 74 + 1 << 14, dy - 187 << 14);
    }

    public static final int[] loadIntArray(int[] values, int dataId) {
        // The array is loaded only when null, so a cached array is returned untouched. One int is
        // read per 4 bytes, trailing bytes are ignored, and the resource is freed afterwards.
        if (values == null) {
            GameCanvas.requestResource(dataId);
            GameCanvas.loadPendingResources(-1);
            byte[] bytes = GameCanvas.loadBytes(dataId);
            values = new int[bytes.length >> 2];
            int offset = 0;
            for (int k = 0; k < values.length; ++k) {
                values[k] = GameCanvas.readInt32(bytes, offset);
                offset += 4;
            }
            GameCanvas.releaseResource(dataId);
            GameCanvas.loadPendingResources(-1);
        }
        return values;
    }



    public static int counter;
    public static int tickCounter = 0;
    public static int lastRow;
    public static int[] shotPieces = new int[24];
    public static int menuCounter = 0;
    public static int blinkCounter = 0;
    public static boolean introPlayed;
    public static boolean hasNextLevel;
    public static int viewX;
    public static int viewY;
    public static int viewDepth;
    public static int alpha;
    public static int blendMode;
    public static boolean screenDirty;
    public static MenuItem menuHighlight;
    public static MenuItem mainMenuPanel;
    public static boolean isDetailOpen;
    public static boolean clipped;
    public static int[] redrawClipRect = new int[4];
    public static int menuAnimPhase;
    public static int highlightPhase;
    public static int wheelCenterY;
    public static int highlightBaseX;
    public static int[][] tutorialScripts;
    public static int challengeListLength;
    public static int challengeCursor;
    public static int prevChallengeCursor;
    public static int[] challengeLevels;
    public static byte[] challengeList;
    public static int backgroundColor;
    public static String[] pageLines;
    // 动态标题/字符串资源（由其它界面填充）
    public static String pageText;
    public static int lineCount;
    public static int nextScrollLine;
    public static int scrollRowCount;
    public static boolean firstMenuVisit = true;
    public static long menuStartTime = 0L;

    public static final void initLookupTables() {
        tutorialScripts = new int[5][];
        tutorialScripts[0] = loadIntArray(tutorialScripts[0], 34);
        tutorialScripts[1] = loadIntArray(tutorialScripts[1], 32);
        tutorialScripts[2] = loadIntArray(tutorialScripts[2], 28);
        tutorialScripts[3] = loadIntArray(tutorialScripts[3], 33);
        tutorialScripts[4] = loadIntArray(tutorialScripts[4], 29);
        backgroundColor = 0xc00000;
        challengeLevels = loadIntArray(challengeLevels, 35);
        if (challengeList == null) {
            challengeList = new byte[challengeLevels.length];
        }
        if (costTable == null) {
            requestResource(23);
            loadPendingResources(-1);
            // The resource is requested and pending loads are processed before its bytes are read.
            // It is released again afterwards, and the table is built only once.
            byte[] costBytes = loadBytes(23);
            costTable = new int[8][4];
            // The table needs 8 x 4 ints of 4 bytes each, so the resource must hold at least 128
            // bytes, read in row order.
            for (int i = 0, j = 0; i < 8; ++i) {
                for (int k = 0; k < 4; ++k, j += 4) {
                    costTable[i][k] = readInt32(costBytes, j);
                }
            }
            releaseResource(23);
            loadPendingResources(-1);
        }
    }

    public final void updateChallengeList() {
        prevChallengeCursor = challengeCursor;
        // focusIndex is the visible row (0..5) and challengeCursor is the absolute entry (0..challengeListLength -
        // 1). The list only shifts when the focus would leave the six visible rows.
        if (isKeyPressed(keyMasks[3] | keyMasks[5])) {
            ++focusIndex;
            ++challengeCursor;
            if (challengeCursor != prevChallengeCursor) {
                if (focusIndex > 5) {
                    if (challengeCursor >= 6 && challengeCursor < challengeListLength) {
                        shiftMenuUp(75 + challengeList[challengeCursor]);
                        redraw(true);
                    }
                }
            }

            if (focusIndex >= 6) {
                --focusIndex;
            }
            if (challengeCursor >= challengeListLength) {
                --challengeCursor;
            }
            // The upper indicator appears once the first six entries are no longer all on screen.
            // The lower one hides at the last entry.
            if (challengeCursor >= 6 && !scrollUpArrow.isVisible()) {
                scrollUpArrow.show();
            }
            if (challengeCursor >= challengeListLength - 1 && scrollDownArrow.isVisible()) {
                scrollDownArrow.hide();
            }
            // The cursor sits 10 px left of the focused item, an 8 px glyph plus a 2 px gap.
            menuCursor.x = menuItems[focusIndex].x - 8 - 2;
            menuCursor.y = menuItems[focusIndex].y + 1;
            backdropRedrawn = true;
        } else if (isKeyPressed(keyMasks[2] | keyMasks[4])) {
            --focusIndex;
            --challengeCursor;
            if (challengeCursor != prevChallengeCursor) {
                if (focusIndex < 0) {
                    if (challengeCursor >= 0) {
                        shiftMenuDown(75 + challengeList[challengeCursor]);
                        redraw(true);
                    }
                }
            }

            if (focusIndex < 0) {
                ++focusIndex;
            }
            if (challengeCursor < 0) {
                ++challengeCursor;
            }
            if (challengeCursor <= 0 && scrollUpArrow.isVisible()) {
                scrollUpArrow.hide();
            }
            if (challengeCursor < challengeListLength - 6 && !scrollDownArrow.isVisible()) {
                scrollDownArrow.show();
            }
            menuCursor.x = menuItems[focusIndex].x - 8 - 2;
            menuCursor.y = menuItems[focusIndex].y + 1;

            backdropRedrawn = true;
        }
    }

    public final void updateMainMenu() {
        if (menuRebuild || mainMenuCleared) {
            buildMenu(6);
            if (!hasAdUrl && menuChoice >= 5) {
                --menuChoice;
            }
            focusIndex = menuChoice;
            menuItems[0].hide();
            // In Java, subtraction binds tighter than >>, so this is 230 + ((39 - byte) >> 1). For
            // example, a byte of 19 gives 230 + 10 = 240, which is the centre row.
            wheelCenterY = 230 + (39 - (DataBank.entries[35].data[2] & 255) >> 1);
            int rowY = wheelCenterY;
            int maxWidth = 0;
            int index = 0;
            int slot = focusIndex;
            int width;
            // Rows are laid out 12 px apart starting at the focused entry. After half the list
            // they wrap to above the centre, so the focused entry stays at wheelCenterY. When
            // fairBreakMade is set, the wrap happens one row later.
            while (index < menuLength) {
                if (slot >= menuLength) {
                    slot = 0;
                }
                menuItems[slot].y = rowY;
                menuItems[slot].visible = true;
                if (hasAdUrl) {
                    if (index == (menuLength >> 1) + 1) {
                        rowY = wheelCenterY - (menuLength >> 1) * 12 + 12;
                    } else {
                        rowY += 12;
                    }
                } else if (index == menuLength >> 1) {
                    rowY = wheelCenterY - (menuLength >> 1) * 12 + 12;
                } else {
                    rowY += 12;
                }
                width = maxLineWidth(labels[menuItems[index].animation]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
                ++index;
                ++slot;
            }

            if (menuRebuild) {
                if (introPlayed) {
                    tryPlaySound(0);
                }
                introPlayed = false;
            }
            menuHighlight.x = 120 - (maxWidth >> 1) - 15;
            menuHighlight.y = 249;
            highlightBaseX = menuHighlight.x;
        }

        int markerY = -1;
        // This finds the y of entry 5 when it is the focused row or one of its two neighbours. It
        // stays -1 when that entry is not near the centre.
        if (focusIndex == 5) {
            markerY = wheelCenterY;
        } else if ((focusIndex + 1 + selectableCount) % selectableCount == 5) {
            markerY = wheelCenterY + 11;
        } else if ((focusIndex - 1 + selectableCount) % selectableCount == 5) {
            markerY = wheelCenterY - 11;
        }
        if (markerY > -1 && hasAdUrl) {
            int moreGamesWidth = maxLineWidth(labels[menuItems[5].animation]);
            graphics.setClip((240 + moreGamesWidth) / 2 + 4, markerY + 1, loadImage(129).getWidth(),
                    loadImage(129).getHeight());
            if (blinkCounter < 0) {
                blinkCounter = 0;
            }
            ++blinkCounter;
            // The marker blinks on an 8-frame cycle, shown for 4 frames and erased for 4.
            if (blinkCounter % 8 < 4) {
                cursorVisible = true;
                if (showTitle) {
                    graphics.drawImage(loadImage(129), (240 + moreGamesWidth) / 2 + 4, markerY + 1, 20);
                }
            } else {
                if (cursorVisible) {
                    graphics.drawImage(loadImage(65), 0, 0, 20);
                }

                cursorVisible = false;
            }
        }

        menuItems[(focusIndex + 1 + selectableCount) % selectableCount].show();
        menuItems[focusIndex].show();
        menuItems[(focusIndex - 1 + selectableCount) % selectableCount].show();
        int moveAmount;
        if (menuRebuild) {
            menuAnimPhase = 0;
            MenuItem.restartAnimations(0);
            redrawClipRect[0] = 30;
            redrawClipRect[1] = 230;
            redrawClipRect[2] = 210;
            redrawClipRect[3] = 39;
            menuRebuild = false;
            highlightPhase = 0;
            menuHighlight.show();
            scrollUpArrow.setPosition(120, redrawClipRect[1] - 4);
            scrollUpArrow.show();
            scrollDownArrow.setPosition(120, redrawClipRect[1] + redrawClipRect[3] + 2);
            scrollDownArrow.show();
            setSoftKeys(-1, 131072 | 16 | 1);
        } else {
            clipped = true;
        }

        moveAmount = 0;
        boolean pressed = false;
        if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
            System.out.println("111111111111111111111");
            playConfirmSound(5);
            pressed = true;
            showTitle = false;
        }

        if (menuScrollOffset == 0 && menuAnimPhase < 2 && !pressed) {
            mainMenuPanel.dirty = true;
            menuItems[(focusIndex + 2 + selectableCount) % selectableCount].hide();
            menuItems[(focusIndex - 2 + selectableCount) % selectableCount].hide();
            updateMenu(true, false);
        } else if (menuScrollOffset < 0 && menuAnimPhase < 2) {
            moveAmount = 6;
        } else if (menuScrollOffset > 0 && menuAnimPhase < 2) {
            moveAmount = -6;
        }
        // menuScrollOffset is stepped toward 0 by 6 px per frame, so one 12 px row takes two frames.
        // menuAnimPhase only settles back to 0 when menuScrollOffset is exactly 0, so it must start as a
        // multiple of 6.
        menuScrollOffset += moveAmount;
        if (moveAmount != 0) {
            menuAnimPhase = 1;
            mainMenuPanel.dirty = true;
            // This is the wrap band for the wheel, exactly menuLength rows of 12 px. For example,
            // with menuLength 7 and wheelCenterY 240, top is 192 and bottom is 276, a span of 84. Any
            // row pushed past one edge re-enters at the other.
            int top = wheelCenterY - (menuLength + 1 >> 1) * 12;
            int bottom = wheelCenterY + (menuLength >> 1) * 12;

            int i = 0;
            while (i < menuLength) {
                menuItems[i].y += moveAmount;
                if (menuItems[i].y >= bottom) {
                    menuItems[i].y -= bottom - top;
                } else if (menuItems[i].y < top) {
                    menuItems[i].y += bottom - top;
                }
                menuItems[i].dirty = true;
                ++i;
            }
            redraw(true);
        }
        if (menuScrollOffset == 0 && menuAnimPhase == 1) {
            menuAnimPhase = 0;
        }
        // Confirming needs the wheel to be at rest and, while firstMenuVisit is set, at least 100 ms
        // since menuStartTime. Entry 0 also blocks the calling thread for about 300 ms around the
        // sound.
        if (menuScrollOffset == 0 && menuAnimPhase == 0 && (keyState & ~previousKeys & keyMasks[6]) != 0 && (!firstMenuVisit || System.currentTimeMillis() - menuStartTime >= 100)) {
            if (focusIndex == 0) {
                stopAudio();
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                playConfirmSound(5);
                try {
                    Thread.sleep(250);
                } catch (Exception ex) {
                }
            }
            menuAnimPhase = 3;
        }

        if (menuAnimPhase != 0 && menuAnimPhase != 1) {
            if (menuAnimPhase == 2) {
                highlightPhase += 24;
                if (highlightPhase >= 184 && highlightPhase <= 200) {
                    menuAnimPhase = 3;
                    highlightPhase = menuHighlight.x;
                }
                menuHighlight.dirty = true;
            } else if (menuAnimPhase == 3) {
                menuHighlight.x += 24;
                if (menuHighlight.x >= menuItems[focusIndex].x - (maxLineWidth(labels[menuItems[focusIndex].animation]) >> 1)) {
                    menuHighlight.x = menuItems[focusIndex].x - (maxLineWidth(labels[menuItems[focusIndex].animation]) >> 1);
                    menuAnimPhase = 4;
                }
                menuItems[(focusIndex + 1 + selectableCount) % selectableCount].dirty = true;
                menuItems[focusIndex].dirty = true;
                menuItems[(focusIndex - 1 + selectableCount) % selectableCount].dirty = true;
                redraw(true);
            } else if (menuAnimPhase == 4) {
                // The chosen entry slides right 40 px per frame. The phase ends once x exceeds
                // 360, which puts the text past the 240 px screen if x is its centre.
                menuItems[focusIndex].x += 40;
                if (menuItems[focusIndex].x - 120 > 240) {
                    menuAnimPhase = 5;
                }
                menuItems[(focusIndex + 1 + selectableCount) % selectableCount].dirty = true;
                menuItems[focusIndex].dirty = true;
                menuItems[(focusIndex - 1 + selectableCount) % selectableCount].dirty = true;
                menuCursor.x += 40;
                redraw(true);
            }
        } else {
            highlightPhase += 6;
        }

        if (menuAnimPhase <= 2) {
            if (highlightPhase > 256) {
                highlightPhase -= 256;
            }
            // The >> 14 treats the lookup as 14-bit fixed point, so a value of 16384 shifts the
            // highlight by 10 px. highlightPhase is kept within 0..256.
            int offsetY = sinLookup(highlightPhase) * 10 >> 14;
            menuHighlight.x = highlightBaseX + offsetY;
        }
    }

    public final void setupBreakState() {
        currentRules = ruleSet;
        tableMode = 4;
        if (currentRules == 0) {
            loadBallImages();
            updateObjects(38);
        } else if (currentRules == 1) {
            loadBallImages();
            updateObjects(38);
            applyBlackballImages();
        } else if(currentRules == 2) {
            loadBallImages();
            updateObjects(45);
        }
        scatterBalls();
        fairBreakMade = false;
        ballInHand = false;
        setChallengeGoals();
        if (menuChoice == 1) {
            if (profiles[profileSlot][5] > 0) {
                --profiles[profileSlot][5];
            } else {
                profiles[profileSlot][5] = 0;
            }
        }
        if (currentRules == 2) {
            isCreditsRunning = true;
            tableOpen = false;
            lowestBall = 1;
            // playerBallMasks holds 4 entries per player. Entry 1 of both players gets the bit for
            // lowestBall, which is 2 here.
            playerBallMasks[((currentPlayer << 2) + 1)] = 1 << lowestBall;
            playerBallMasks[(1 - currentPlayer << 2) + 1] = 1 << lowestBall;
            targetBallIcons[0].frame = lowestBall;
            targetBallIcons[1].frame = lowestBall;
            queueMessage(65566, 0);
        } else {
            lowestBall = 0;
        }
        resetEffects();
        screenDirty = true;
        redraw(true);
        startGame();
        if (menuChoice == 0) {
            queueMessage(851968 + characterTextOffsets[playerCharacters[1]], 1);
            stopAudio();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }

            playMusic(4, true, 1);
        }
    }

    public final void layoutCredits() {
        if (pageLines == null) {
            String text;
            lineCount = countLines(text = wrapText(pageText, 220));
            pageLines = new String[lineCount];
            int start = 0;
            for (int i = 0; i < lineCount; ++i) {
                // 按 '|' 或 0x7f 拆分文本
                final char separator = '|', altSeparator = '\u007f';
                int bar = text.indexOf(separator, start), altBar = text.indexOf(altSeparator, start);
                int lineEnd;
                // Both separators count as line breaks and the earlier one wins. If only one is
                // found, max picks it, because the other is -1. If neither is found, the rest of
                // the text becomes the last label.
                if (bar != -1 && altBar != -1) {
                    lineEnd = Math.min(bar, altBar);
                } else {
                    lineEnd = Math.max(bar, altBar);
                }
                if (lineEnd == -1) {
                    lineEnd = text.length();
                }
                pageLines[i] = text.substring(start, lineEnd);
                start = lineEnd + 1;
            }
        }
        // At most 8 label rows exist at once, 20 px apart from y = 227. The remaining lines are
        // fed in by scrollCredits.
        scrollRowCount = Math.min(lineCount, 8);
        nextScrollLine = 0;
        int y = 227;
        for (int i = 0; i < scrollRowCount; ++i) {
            menuItems[i] = allocLabel(pageLines[nextScrollLine]);
            menuItems[i].configure(39, 120, y, -99, -99, 1, 8, 1, false);
            menuItems[i].show();
            y += 20;
            ++nextScrollLine;
        }
    }

    public final int scrollCredits() {
        int step;
        // The multiply by 341 and the shifts give roughly cursor / 48. For example, cursor 96
        // gives 96 * 341 = 32736, and 32736 >> 14 = 1. A result of 0 is raised to 1, so the labels
        // always move by at least one pixel per call.
        if ((step = (int) ((frameDelta << 14) * 341L >> 14) >> 14) <= 0) {
            step = 1;
        }
        int count = scrollRowCount;
        for (int i = 0; i < scrollRowCount; ++i) {
            menuItems[i].y -= step;
            // A row that passes above y = 72 is reused for the next text line and moved down 160
            // px, which is 8 rows of 20. When no text is left, the row is freed instead.
            if (menuItems[i].y < 72) {
                if (nextScrollLine < lineCount) {
                    setLabel(menuItems[i], pageLines[nextScrollLine++]);
                    menuItems[i].y += 160;
                } else {
                    disposeItem(menuItems[i]);
                    count--;
                }
            }
        }
        // This is the number of rows still alive. Zero means every line has scrolled off.
        return count;

    }

    // 在 0 与 16384 之间往返变化
    public final void updatePowerMeter() {
        // The step grows with the angle, so the phase moves faster near the top. It is 491 at 0,
        // 1228 at 8192 (737 + 491) and 1965 at 16384.
        int step = (int) (power * 1474L >> 14) + 491;
        if (powerRising) {
            power += step;
            // On overshoot the value is clamped to exactly 16384 and the direction flips. Only the
            // rising branch returns early.
            if (power > 16384) {
                power = '\u4000';
                powerRising = false;
                return;
            }
        } else {
            power -= step;
            if (power < 0) {
                power = 0;
                powerRising = true;
            }
        }
    }

    public static final void drawPulseMarker(Graphics graphics, int index) {
        // Once the colours meet, the target alternates between white and backgroundColor, so the
        // marker keeps pulsing.
        if (frameTargetColor == frameColor) {
            frameTargetColor = (frameTargetColor == backgroundColor) ? 0xffffff : backgroundColor;
        } else {
            // Each channel of frameColor moves toward frameTargetColor by half the gap plus one. For
            // example, a gap of 255 closes as 128, 64, 32 and so on. Because the step is at most
            // the gap, the channel lands exactly on the target and never overshoots.
            int[] from = {(frameTargetColor & 0xff0000) >> 16, (frameTargetColor & 0xff00) >> 8, frameTargetColor & 0xff};
            int[] to = {(frameColor & 0xff0000) >> 16, (frameColor & 0xff00) >> 8, frameColor & 0xff};
            for (int i = 0; i < 3; ++i) {
                if (to[i] < from[i]) {
                    to[i] += (from[i] - to[i] >> 1) + 1;
                } else if (to[i] > from[i]) {
                    to[i] -= (to[i] - from[i] >> 1) + 1;
                }
            }
            frameColor = to[0] << 16 | to[1] << 8 | to[2];
        }
        graphics.setColor(frameColor);
        graphics.setClip(0, 0, 240, 320);
        // Markers with index up to 8 are raised one pixel more than the rest. The 10x10 arc is
        // centred about 5 px around the actor position.
        int dy = (index <= 8) ? 2 : 1;
        graphics.drawArc(ballsByNumber[index].sprite.x - 4 - 1, ballsByNumber[index].sprite.y - 4 - dy, 10, 10, 0, 360);
    }

    public final void showVersusScreen() {
        if (cpuLevels[1] != -1) {
            viewedPlayer = 1;
            currentPlayer = 0;
            barX = 0;
        } else {
            viewedPlayer = 0;
            currentPlayer = 0;
            barX = 92;
        }
        playerNameLabels[0].configure(39, 10, 194, -99, -99, -99, -99, 2, false);
        playerNameLabels[0].show();
        // The right-hand labels are right-aligned, ending at x = 232.
        playerNameLabels[1].configure(39, 232 - measureText(playerNames[1]), 194, -99, -99, -99, -99, 2, false);
        playerNameLabels[1].show();
        String title = loadString(131117);
        menuItems[0] = allocLabel(title);
        menuItems[0].configure(39, 10, 104, -99, -99, -99, -99, 2, false);
        menuItems[0].show();
        String subtitle = loadString((cpuLevels[1] == -1) ? 131118 : 131119);
        menuItems[1] = allocLabel(subtitle);
        menuItems[1].configure(39, 232 - measureText(subtitle), 104, -99, -99, -99, -99, 2, false);
        menuItems[1].show();
        helpScreen.frame = 0;
        helpScreen.animation = 0;
        helpScreen.show();
        int first = playerCharacters[0];
        portraits[first].configure(portraits[first].type, 0, 190, -99, 0, -99, -99, 2, false);
        portraits[first].setMirrorAndAnchor(false, (byte) 1);
        portraits[first].show();
        int second = playerCharacters[1];
        // The second panel is placed at the right edge (x = 240) and mirrored, while the first
        // sits at x = 0.
        portraits[second].configure(portraits[second].type, 240, 190, -99, 0, -99, -99, 2, false);
        portraits[second].setMirrorAndAnchor(true, (byte) 1);
        portraits[second].show();
    }

    public static final void buildMainMenu() {
        mainMenuPanel = new MenuItem();
        mainMenuPanel.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        redrawClipRect[0] = 30;
        redrawClipRect[1] = 230;
        redrawClipRect[2] = 210;
        redrawClipRect[3] = 39;
        mainMenuPanel.show();
    }

    public static final void layoutMainMenu() {
        menuHighlight = new MenuItem();
        menuHighlight.configure(24, 50, 249, -99, -99, 0, 0, 2, false);
    }

    public final void openDialog() {
        selectableCount = 2;
        focusIndex = 1;
        if (dialogId == 25 || dialogId == 29) {
            if (menuChoice == 0 || menuChoice == 10 || menuChoice == 3 || menuChoice == 1 || matchType == 4 || matchType == 5
                    || tableMode == 3) {
                focusIndex = 0;
            }
        } else if (dialogId == 23) {
            focusIndex = 0;
        }
        int firstId;
        int secondId;
        if (dialogId == 42) {
            firstId = 131098;
            secondId = 131099;
        } else if (dialogId == 44) {
            if (portraits[playerCharacters[1]] != null) {
                portraits[playerCharacters[1]].visible = true;
            }
            if (portraits[playerCharacters[0]] != null) {
                portraits[playerCharacters[0]].visible = true;
            }
            firstId = 131100;
            secondId = 131101;
        } else {
            firstId = 131091;
            secondId = 131090;
        }

        int extraShift = 0;
        if (dialogId == 31 || dialogId == 32 || dialogId == 42 || dialogId == 43) {
            selectableCount = 3;
            setLabel(choiceLabels[2], loadString(45));
            // The choices stack upward from the bottom of activeBox, 11 px apart. Adding the third
            // choice pushes the other two up by 11 px.
            choiceLabels[2].configure(39, 115, activeBox.y + activeBox.animation - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            choiceLabels[2].show();
            extraShift = 11;

        }
        setLabel(choiceLabels[1], loadString(firstId));
        choiceLabels[1].configure(39, 115, activeBox.y + activeBox.animation - 11 - 3 - extraShift + 0, -99, -99, 1, 8, 2, true);
        choiceLabels[1].show();
        setLabel(choiceLabels[0], loadString(secondId));
        choiceLabels[0].configure(39, 115, activeBox.y + activeBox.animation - 22 - 3 - extraShift + 0 + 0, -99, -99, 1, 8, 2, true);
        choiceLabels[0].show();
        menuCursor.y = choiceLabels[focusIndex].y + 1;
        menuCursor.x = 115 - (measureText(labels[choiceLabels[focusIndex].animation]) >> 1) - 8 - 2;
        menuCursor.visible = true;
        menuCursor.show();
    }

    public final void updateDialog() {
        int move = 0;
        if ((keyState & ~previousKeys & (keyMasks[5] | keyMasks[3])) != 0) {
            move = 1;
        } else if ((keyState & ~previousKeys & (keyMasks[4] | keyMasks[2])) != 0) {
            move = -1;
        }

        if (move != 0) {
            menuCursor.clearBehind(graphics, 0, 0);
            choiceLabels[focusIndex].dirty = true;
            // Adding selectableCount before the modulo keeps the index non-negative. For example, with selectableCount
            // 3, focus 0 and move -1, the result is 2.
            focusIndex = (focusIndex + move + selectableCount) % selectableCount;
            menuCursor.y = choiceLabels[focusIndex].y + 1;
            menuCursor.x = 115 - (measureText(labels[choiceLabels[focusIndex].animation]) >> 1) - 8 - 2;
            menuCursor.dirty = true;
            choiceLabels[focusIndex].dirty = true;
        }
    }

    public static final void resetBallMotion() {
        // Only the array is checked for null. All 16 entries must be non-null.
        if (ballsByNumber != null) {
            for (int i = 0; i < 16; ++i) {
                ballsByNumber[i].state = 0;
                setVector(ballsByNumber[i].offset, 0, 0);
                setVector(ballsByNumber[i].direction, 0, 0);
                ballsByNumber[i].spinX = 0;
                ballsByNumber[i].spinY = 0;
                ballsByNumber[i].speed = 0;
            }
        }
    }

    public static final void buildCharacterSelect() {
        selectableCount = 9;
        focusIndex = 0;
        // Focus starts on the first enabled entry.
        while (!isCharacterUnlocked(focusIndex) && focusIndex < 9) {
            ++focusIndex;
        }
        bgSprite.setPosition(20, 93);
        bgSprite.show();
        for (int i = 8; i >= 0; i--) {
            portraits[i].setPosition(165, 175);
            // Disabled entries show frame 4.
            portraits[i].selectFrame(isCharacterUnlocked(i) ? 0 : 4);
            portraits[i].setMirrorAndAnchor(false, (byte) 1);
        }
        portraits[focusIndex].show();
        if (cpuLevels[currentPlayer] == -1) {
            if (matchType == 2) {
                // The '|' makes this a two-line label, so it is placed 10 px higher than the
                // single-line case.
                menuItems[1] = allocLabel(loadString(currentPlayer == 0
                        ? 131117 : 131118) + "|"
                        + loadString(54));
                menuItems[1].setPosition(120, 10);
            } else {
                menuItems[1] = allocLabel(loadString(54));
                menuItems[1].setPosition(120, 20);
            }
        } else {
            menuItems[1] = allocLabel(loadString(55));
            menuItems[1].setPosition(120, 20);
        }
        menuItems[1].flags = 1;
        menuItems[0] = allocLabel(loadString(327680 + focusIndex));
        menuItems[0].setPosition(31, 168);
        menuItems[2] = allocLabel(loadString(56));
        menuItems[2].setPosition(23, 79);
        menuItems[3] = allocLabel(loadString(57));
        menuItems[3].setPosition(23, 230);
        String first = loadString(327690);
        String second = loadString(327691 + focusIndex);
        menuItems[4] = allocLabel(first);
        menuItems[4].setPosition(210 - measureText(first), 178);
        menuItems[5] = allocLabel(second);
        // The second value line sits textLineHeight pixels below the first, and both are right-aligned at
        // x = 210.
        menuItems[5].setPosition(210 - measureText(second), 178 + textLineHeight);
        for (int i = 0; i < 6; ++i) {
            menuItems[i].type = 39;
            menuItems[i].visible = true;
            menuItems[i].show();
        }
    }


    public static int resourceCount;
    private static Object[] resourceTable;
    private static byte[] packData;
    private static DataInputStream packStream = null;
    private AudioClip[] audioClips = new AudioClip[14];
    public static byte[] sharedBuffer;
    private static Image[] cachedImages = {null, null};
    public static int previousKeys;
    public static int lastKeyCode;
    public static int[] dataOffsets;
    public static int[] dataLengths;
    public static int tickCount = 0;
    public static int screenState;
    public static int stateFlags;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean debugMode;
    public static int stageTimer;
    public static int raceTimer;
    public int menuIndex;
    private static byte[] saveData;
    public static int bonusPoints = 0;
    public static int penaltyCount = 0;
    public static boolean inputLocked;
    public static boolean serving;
    public static boolean replayMode;
    public static int matchIndex;
    public static int roundIndex;
    public static boolean normalStage;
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
    public static boolean rowToggle;
    public static boolean serveReady;
    public static boolean rematchPending;
    public static boolean finalStage;
    public static boolean demoMode;
    public static int keyQueueTail;
    public static MenuItem[] hudSprites = new MenuItem[25];
    public static int matchPoints;
    public static int opponentPoints;
    public static int rallyCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuBottom;
    public static int listOffset;
    public static int listSize;
    public static int listCursor;
    public static int outlineColor;
    public static int textColor;
    public static int hitTimer;
    public static int tutorialIndex;
    public static boolean showIntroHint;
    public static int unlockedItems = 63;
    public static int menuTimer;
    public static int bonusItem;
    public static boolean keepState;
    public static int attemptsLeft;
    public static int currentPlayer;
    public static int viewedPlayer;
    public static int otherPlayer;
    public static boolean practiceActive;
    public static boolean trainingStarted;
    public static boolean firstLaunch;
    public static int rallyScore;
    public static boolean bonusMatch;
    public static int ballHeight;
    public static MenuItem overviewMap;
    public static boolean overviewOpen;
    public static boolean viewMode;
    public static boolean roundStarted;
    public static int defaultOutlineColor;
    public static MenuItem shotEffectSprite;
    public static int shotEffectTimer;
    public static String[] shotBonusTexts = new String[5];
    public static int nextState;
    public static boolean[] groupAnnouncePending = new boolean[2];
    public static int[] keyMasks = new int[32];
    public static int shakeOffset;

    public final void setupPlacement() {
        serving = false;
        placeMarker.sprite.show();
        placeMarker.sprite.suspended = false;
        setSoftKeys(-1, 131093);
        cueActor.sprite.animation = 0;
        cueBall.done = false;
        cueBall.dropPocket = null;
        cueBall.active = false;
        cueBall.spinX = 0;
        cueBall.spinY = 0;
        cueBall.sprite.setAnimation(2);
        cueBall.sprite.selectFrame(2);
        cueBall.sprite.show();
        cueBall.state = 3;
        // A pending rematch outside practice freezes the player and leaves the ball where it is.
        // Otherwise, except in replay mode, the ball returns to a fixed serve position.
        if (rematchPending && !practiceActive) {
            cueActor.sprite.hide();
            serveReady = true;
            redraw(true);
        } else if (!replayMode) {
            cueBall.posX = 1196032;
            cueBall.posY = -3112960;
        }
        outlineColor = defaultOutlineColor;
        textColor = 16777215;
    }

    public final void showShotBonusTexts() {
        for (int i = 0; i < shotBonusTexts.length; i++) {
            if (shotBonusTexts[i] != null) {
                menuItems[i] = allocLabel(shotBonusTexts[i]);
                // Rows stack 20 pixels apart from y 187, e.g. index 2 at 227. Null texts leave
                // their sprite slot unchanged.
                menuItems[i].type = 39;
                menuItems[i].setPosition(120, 187 + i * 20);
                menuItems[i].flags = 1;
                menuItems[i].suspended = true;
                menuItems[i].show();
            }
        }
    }

    public final void showShotEffect() {
        redraw(true);
        // shotEffect -1 skips the effect sprite but still sets the duration, rebuilds the menu
        // texts and unfreezes the current character.
        if (shotEffect != -1) {
            shotEffectSprite = shotEffectSprites[shotEffect];
            shotEffectSprite.setAnimation(shotEffectAnimation);
            shotEffectSprite.enabled = shotEffectEnabled;
            shotEffectSprite.show();
        }
        shotEffectTimer = 1500;
        showShotBonusTexts();
        // Types 0 to 4 put the current player's character in animation 2. Type 5 instead puts the
        // opponent's in animation 1 and unfreezes it, so both characters end up unfrozen.
        switch (shotEffect) {
            case 0:
            case 1:
                portraits[playerCharacters[currentPlayer]].animation = 2;
                playEffect(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                playEffect(11, true, 1);
                portraits[playerCharacters[currentPlayer]].animation = 2;
                break;
            case 5:
                System.out.println("spark soundddddd");
                playEffect(13, true, 1);
                portraits[playerCharacters[1 - currentPlayer]].animation = 1;
                portraits[playerCharacters[1 - currentPlayer]].suspended = false;
                break;
            default:
                break;
        }
        // Runs for every effect type, including -1.
        portraits[playerCharacters[currentPlayer]].suspended = false;
    }

    public static final void openOverview() {
        moveCueTip(0, 0);
        overviewMap.show();
        cueActor.sprite.suspended = true;
        overviewOpen = true;
        viewMode = true;
        // The message is queued only in state 56 outside demo mode. Its variant is 2 if the event
        // sprite is still running right after start, otherwise 1.
        if (tableMode == 56 && !demoMode) {
            if (tutorialIndex == 1) {
                queueMessage(65547, overviewMap.isVisible() ? 2 : 1);
                return;
            }
            if (tutorialIndex == 2) {
                queueMessage(65552, overviewMap.isVisible() ? 2 : 1);
            }
        }
    }
    public final void showWinScreen() {
        recordWin(profileSlot, matchType);
        resetEffects();
        prepareShot();
        cueActor.sprite.hide();
        cupShown = false;
        startTimer(3000L);
        resultBanner.show();
        resultBanner.animation = 2;
    }

    public final void showLoseScreen() {
        resetEffects();
        prepareShot();
        cueActor.sprite.hide();
        resultSkipped = false;
        startTimer(3000L);
        // matchType 4 is the value setupChallengeRound sets. A loss there shows no result sprite.
        if (matchType != 4) {
            resultBanner.show();
            resultBanner.animation = 0;
        }
    }

    public final void setupCoinToss() {
        trainingStarted = true;
        jumpSprite.hide();
        powerBars[otherPlayer].hide();
        tableMode = 3;
        updateObjects(60);
        setChallengeGoals();
        resetEffects();
        setVector(cueTipOffset, 0, 0);
        demoMode = false;
        pushOutShot = false;
        practiceActive = true;
        ghostBall.setPosition(0, 0);
        redraw(true);
        cueActor.sprite.show();
        cueActor.sprite.animation = 1;
        cueActor.resetProbes();
        hitTimer = 0;
        setSoftKeys(-1, 131093);
        shotPower = 0;
        power = 0;
        portraits[playerCharacters[currentPlayer]].setAnimation(0);
        // A cpuLevels[1] of -1 suppresses the message. playerCharacters[1] must be 0 to 8 to
        // index characterTextOffsets.
        if (cpuLevels[1] != -1) {
            queueMessage(851968 + characterTextOffsets[playerCharacters[1]], 1);
        }
    }

    public final void setupTutorial() {
        // currentPlayer is set before each selectCharacter call and is left at 1 afterward. Slot 0
        // falls back to character 0 in mode 10 or when character 4 is chosen. Slot 1 always loads
        // character 4.
        currentPlayer = 0;
        if (menuChoice != 10 && playerCharacters[0] != 4) {
            selectCharacter(playerCharacters[0]);
        } else {
            selectCharacter(0);
        }
        currentPlayer = 1;
        selectCharacter(4);
        resetContacts();
        updateObjects(tutorialScripts[tutorialIndex][0]);
        setupLessonState();
        setChallengeGoals();
        resetEffects();
        redraw(true);
        queueMessage(69 + tutorialIndex, 0);
        if (menuChoice == 10) {
            setSoftKeys(131088, 131093);
        } else {
            setSoftKeys(-1, 131093);
            // Only the first tournament outside mode 10 adds this extra message.
            if (tutorialIndex == 0) {
                queueMessage(65539, 1);
            }
        }
        queueMessage(tutorialScripts[tutorialIndex][1], 1);
    }

    public final void setupChallengeRound() {
        currentRules = 3;
        matchType = 4;
        tableMode = 5;
        currentPlayer = 0;
        otherPlayer = 1;
        resetContacts();
        updateObjects(challengeLevels[opponentIndex]);
        setChallengeGoals();
        // attemptsLeft drops before any check below, so the messages see the count after this
        // attempt. In mode 1 the count is also stored in profiles slot 5.
        attemptsLeft--;
        if (menuChoice == 1) {
            profiles[profileSlot][5] = attemptsLeft;
        }
        loadBallImages();
        resetEffects();
        practiceActive = true;
        if (opponentIndex == 9) {
            finalStage = true;
            normalStage = false;
        } else {
            normalStage = true;
            finalStage = false;
        }
        MenuItem.setTimeScale(playerThemes[0]);
        redraw(true);
        // keepState preserves stateFlags for one call only. It is cleared right after, so the next
        // bonus stage resets the flags to just 0x2000 unless it is set again.
        if (!keepState) {
            clearState();
            stateFlags = 0;
            stateFlags |= 0x2000;
        }
        keepState = false;
        if (isSpecialMode() && !targetBallIcons[0].isVisible()) {
            targetBallIcons[0].enabled = true;
            targetBallIcons[0].frame = (short) bonusItem;
            targetBallIcons[0].show();
        }
        if (showIntroHint && menuPage != 3) {
            showIntroHint = false;
            queueMessage(121, 0);
        }
        // With two attempts left, stage 3 queues 78 (mode 3 only) and 94. For stages above 14
        // nothing is queued, and the multiple-of-3 check is skipped.
        if (attemptsLeft == 2) {
            if (opponentIndex <= 14) {
                if (menuChoice == 3) {
                    queueMessage(75 + opponentIndex, 0);
                }
                queueMessage(91 + opponentIndex, 1);
                return;
            }
        } else if (attemptsLeft % 3 == 0) {
            queueMessage(106 + opponentIndex, 1);
        }
    }

    public final void loadStep() {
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
                startLoadSet(loadMode);
                loadPhase++;
                break;
            case 3:
                {
                    int chunk;
                    // Reads one chunk per call until readNextChunk returns -1. takeLoadedCount is
                    // then added, and entry loading starts at section 3, index 0.
                    if ((chunk = readNextChunk(-1)) == -1) {
                        loadProgress += takeLoadedCount();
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
                // runLoadStep. A sound section can be empty, so its index is checked before
                // use. If the level is already marked loaded, this phase does nothing and
                // loadPhase is not advanced.
                if (!isEnabled(loadMode)) {
                    switch (loadSection) {
                        case 3:
                            loadImageEntry(loadSection, loadMode, loadIndex);
                            break;
                        case 4:
                            if (hasEntry(loadSection, loadMode, loadIndex)) {
                                runLoadStep(resourceTables[loadSection][loadMode][loadIndex]);
                            }
                            break;
                        default:
                            loadDataEntry(loadSection, loadMode, loadIndex);
                            break;
                    }
                    loadIndex++;
                    loadProgress++;
                    if (!hasEntry(loadSection, loadMode, loadIndex)) {
                        loadSection++;
                        // actionOffset grows by one less than the entries just read, e.g.
                        // finishing a section of 5 adds 4.
                        actionOffset += loadIndex - 1;
                        loadIndex = 0;
                    }
                    if (!isEnabled(loadMode)) {
                        // Running past the last entry of section 4 makes the section 5, which
                        // marks the level loaded and ends this phase.
                        if (loadSection == 5) {
                            loadPhase++;
                            doneFlags[loadMode] = true;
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
            // loadProgress 39 of loadStepTotal 100 gives 30. loadStepTotal must be nonzero once loadPhase
            // reaches 3.
            int progressWidth = 78 * loadProgress / loadStepTotal;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16724787);
            graphics.drawRect(80, 270, 80, 14);
            graphics.setColor(16777215);
            graphics.fillRect(81, 271, progressWidth, 13);
        }
    }

    public final void updateProfileMenu() {
        int previousRow = focusIndex;
        boolean previousToggle = rowToggle;
        if (isKeyPressed(keyMasks[2])) {
            // Up and down wrap across rows 0 to 2, so up on row 0 selects row 2.
            if (--focusIndex < 0) {
                focusIndex = 2;
            }
            rowToggle = false;
        } else if (isKeyPressed(keyMasks[3])) {
            if (++focusIndex > 2) {
                focusIndex = 0;
            }
            rowToggle = false;
        } else if ((keyState & ~previousKeys & keyMasks[4]) != 0 && rowToggle) {
            rowToggle = false;
        } else if ((keyState & ~previousKeys & keyMasks[5]) != 0 && !isProfileEmpty(focusIndex) && !rowToggle) {
            rowToggle = true;
        }
        // Forced states run after input. Always-on and mandatory rows are switched on first, then
        // disabled rows are switched off, so disabled wins when both apply.
        if ((isCareerOver(focusIndex) || isChampion(focusIndex)) && !rowToggle) {
            rowToggle = true;
        }
        if (rowToggle && isProfileEmpty(focusIndex)) {
            rowToggle = false;
        }
        // Only the previous row is erased, and only when the row or toggle changed. The current
        // row is redrawn on every call.
        if (focusIndex != previousRow || rowToggle != previousToggle) {
            drawSlot(graphics, previousRow);
        }
        drawSlotHighlight(graphics, focusIndex, rowToggle, true);
    }

    public final void refreshCourseMenu() {
        // Each course record is 24 bytes in courseData, so course 2 starts at byte 48. With
        // unlockedThemes at its initial 1, only course 0 is unlocked and every other course shows
        // highlighted.
        int i = selectedTheme * 24;
        int value = readWord(courseData, i);
        menuItems[5].frame = 0;
        menuItems[3].enabled = false;
        menuItems[4].enabled = false;
        if (focusIndex == 0) {
            menuItems[3].enabled = true;
        } else if (focusIndex == 1) {
            menuItems[4].enabled = true;
        } else if (focusIndex == 2) {
            menuItems[5].frame = 1;
        }
        menuItems[5].dirty = true;
        menuItems[4].dirty = true;
        menuItems[3].dirty = true;
        menuItems[5].flags = value;
        // Locked courses are highlighted
        menuItems[5].enabled = (1 << selectedTheme & unlockedThemes) == 0;
    }

    public final void announceGroup() {
        // The flag is cleared before announcing, so each setting announces once. Player 1's flag
        // is honoured only when matchType is 2.
        if (matchType == 2 && groupAnnouncePending[currentPlayer] || currentPlayer == 0 && groupAnnouncePending[0]) {
            groupAnnouncePending[currentPlayer] = false;
            switch (targetBallIcons[currentPlayer].frame) {
                case 1:
                    queueMessage(65603, 0);
                    return;
                case 3:
                    queueMessage(currentRules == 1 ? 65602 : 65605, 0);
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
     * Each entry is a bit mask tested against keyState, so one action can match several keys.
     * Entries 2 to 5 reappear at 8 to 11 and 19 to 22.
     */
    public final void initKeyMasks() {
        keyMasks[0] = 2097184;
        keyMasks[1] = 16384;
        keyMasks[2] = 131076;
        keyMasks[3] = 1048832;
        keyMasks[4] = 262160;
        keyMasks[5] = 524352;
        keyMasks[6] = 2113568;
        keyMasks[7] = 32768;
        keyMasks[8] = 131076;
        keyMasks[9] = 1048832;
        keyMasks[10] = 262160;
        keyMasks[11] = 524352;
        keyMasks[12] = 1310992;
        keyMasks[13] = 655428;
        keyMasks[14] = 1024;
        keyMasks[15] = 2;
        keyMasks[16] = 8;
        keyMasks[17] = 1;
        keyMasks[18] = 512;
        keyMasks[19] = 131076;
        keyMasks[20] = 1048832;
        keyMasks[21] = 262160;
        keyMasks[22] = 524352;
        keyMasks[23] = 2048;
        keyMasks[24] = 2;
        keyMasks[25] = 512;
        keyMasks[26] = 128;
        keyMasks[27] = 8;
        keyMasks[28] = 2;
        keyMasks[29] = 512;
        keyMasks[30] = 128;
        keyMasks[31] = 8;
    }

    private final void closeTextScreen() {
        switch (textScreenType) {
            case 0:
                showIntroHint = true;
                firstLaunch = true;
                selectCharacter(playerCharacters[0]);
                prepareCareerMatch();
                // On a first run (tutorialActive) the career begins with lesson 0 through state 56,
                // otherwise the next state is 60. Both pass through state 2 with loadMode 1.
                if (tutorialActive) {
                    tutorialIndex = 0;
                    nextState = 56;
                } else {
                    nextState = 60;
                }
                loadMode = 1;
                replaceState(2);
                return;
            case 1:
                // With a saved game, message 65609 is queued before state 68. Otherwise the menu
                // goes to state 52.
                if (insertHighScore()) {
                    queueMessage(65609, 0);
                    replaceState(68);
                    return;
                }
                replaceState(52);
                return;
            default:
                popState();
                return;
        }
    }

    private final void prepareTextScreen() {
        switch (textScreenType) {
            case 0:
                pageText = wrapText(loadString(65536), 5000);
                return;
            case 1:
                pageText = wrapText(loadString(65537), 5000);
                stopAudio();
                System.out.println("game endded");
                playMusic(1, true, 1);
                return;
            case 2:
                {
                    // Pack 4 is opened and read before the text is fetched. The version shown is
                    // the MIDlet-Version application property, substituted for "%s".
                    requestTextGroup(4);
                    readNextChunk(-1);
                    pageText = replaceFirst(loadString(262144), "%s", ((MIDlet) GloftCHPO.instance).getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    // Returns one "%t" for each occurrence found after the last '|' in the text
    public static final String trailingFormat(String formatText) {
        // Null yields an empty string rather than an exception.
        if (formatText == null) {
            return "";
        }
        String percentT = new StringBuffer().append('%').append('t').toString();
        String formatResult = "";
        int length = formatText.length();
        // With no '|' in the text, lastIndexOf returns -1 and markerPos treats that as 0, so the
        // whole string is searched. E.g. "a%t|b%t%t" gives "%t%t".
        for (int markerPos = formatText.indexOf(percentT, formatText.lastIndexOf(124, length)); markerPos != -1 && markerPos <= length; markerPos = formatText.indexOf(percentT,
                markerPos + 1)) {
            formatResult = new StringBuffer().append(formatResult).append(percentT).toString();
        }
        return formatResult;
    }

    public static final void setBallsFrozen(boolean freeze, boolean includeFirst, boolean dirty, boolean stop) {
        // All 16 crowd entries must be non-null. With includeFirst false, crowd[0] is left
        // untouched.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            ballsByNumber[i].sprite.suspended = freeze;
            ballsByNumber[i].sprite.dirty = dirty;
            if (stop) {
                ballsByNumber[i].sprite.hide();
            }
        }
    }

    public final void tryPlaySound(int soundId) {
        // An empty queue always plays. Otherwise the sound is dropped while the last queued entry
        // is 26.
        if (stackTop < 1 || stateStack[stackTop - 1] != 26) {
            playEffect(soundId, true, 1);
        }
    }

    public final void startMusic(int trackId) {
        // Sound mode 0 suppresses music.
        if (getSoundMode() != 0) {
            playMusic(trackId, true, 1);
        }
    }

    // Screen shake: moves the offset back toward zero while the timer runs
    public final void updateScreenShake() {
        int offset = shakeOffset;
        if (shakeFrames > 0) {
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
            shakeFrames--;
        } else if (shakeFrames == 0) {
            shakeFrames--;
            offset = 0;
        }
        // This is 92 for player 0 and 0 for player 1.
        barX = 92 - currentPlayer * 92;
        shakeOffset = offset;
    }


  /**
   * True only between the main menu's enter and leave events.
   */
  private static boolean inMainMenu = false;
  public static int appState;
  private static Object[] resources;
  private static int[] resourceOffsets;
  private static DataInputStream resourceStream = null;
  private static MenuItem activeItem;
  private static byte textMode;
  private static byte textAlign;
  public static boolean keyRepeatAllowed;
  public static int[] pointBuffer;
  public static Actor focusActor = null;
  public static int currentSlot;
  public static int spriteOffsetValue;
  public static int tokenScanPos;
  public static int scrollY;
  public static int scrollStepX;
  public static int scrollStepY;
  public static Actor activeActor;
  public static int[] slotValuesBuffer = new int[24];
  public static byte searchRetryLevel;
  public static boolean isFlashEnabled;
  public static int excludedBallMask = 0;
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
  public static boolean refreshScores = true;
  public byte textScreenType;
  public static byte shakeFrames;
  public static boolean pendingBadge;
  public static int scorePage;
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
  public static int[] savedCuePos = makeVector(0, 0);
  public static boolean ballPlaced;
  public static boolean foulShown;
  /**
   * Paging state for the text screen (69). While pages are being built, pageCount includes 15
   * spare slots; afterwards it is the number of pages actually filled.
   */
  public static int linesPerPage;
  public static int pageCount;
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
  public static boolean logoVisible;
  public static int introFrame;
  /**
   * State 0 adds 14 to introOffset on each of the first 12 frames, so it peaks at -128 + 12 * 14 =
   * 40, and then takes away 3 per frame.
   */
  public static int introGrow = 40;
  public static int introOffset = -128;
  public static boolean pauseRedraw;
  public static byte[] levelBytes;
  public static byte[] rackBytes;
  public static byte tableMode;
  public static int matchType;
  public static int menuChoice;
  public static int dialogId;
  public static int menuPage;
  public static int profileSlot;
  /**
   * Added to a per-event message id to choose the line for the opponent's character, indexed by
   * character number 0 to 8 like portraits. For character 1: 851970 + (-196608) = 655362.
   */
  public static int[] characterTextOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
  public static boolean cueBallReset;
  public static byte turnOutcome;
  public static boolean ballInHand;
  public static boolean respotPending;
  public static boolean shotTaken;
  public static int power;
  public static boolean canSkip;
  public static long skipTime;
  /**
   * This is the starting cue distance. State 22's leave event and dialogs 25, 29 and 33 reset it
   * to this value, and state 19 strikes once it is 69632 or less.
   */
  public static int cueDistance = 147456;
  public static Actor cueActor;
  public static Actor cueBall;
  public static Actor ghostBall;
  public static Actor focusBall;
  public static MenuItem titleLabel;
  public static MenuItem placeHint;
  public static MenuItem wagerLabel;
  public static MenuItem aimGuide;
  public static MenuItem[] powerBars;
  /**
   * One portrait per character number. State 4 may make several slots point at the same item.
   */
  public static MenuItem[] portraits = new MenuItem[9];
  public static MenuItem breakBanner;
  /**
   * Holds four arrows. Every loop that hides them runs up to selectableCount, so selectableCount must not
   * exceed 4 when those loops run.
   */
  public static MenuItem[] choiceLabels = new MenuItem[4];
  public static MenuItem resultBanner;
  public static MenuItem textFrame;
  public static MenuItem hintSprite;
  public static MenuItem aimIcon;
  public static boolean cupShown;
  public static boolean resultSkipped;
  /**
   * A menu holds at most 12 items.
   * The credits screen disposes menuItems[0] up to scrollRowCount - 1, so scrollRowCount must
   * stay at 12 or below.
   */
  public static MenuItem[] menuItems = new MenuItem[12];
  public static int menuItemCount;
  public static int optionCount;
  public static MenuItem menuLogo;
  // State the match, menu and text screens share.
  public static boolean loadingActive;
  public static int loadingIcon;
  public static MenuItem introSprite;
  public static MenuItem introBackground;
  public static boolean optionsRedraw;
  public static boolean soundChoice;
  public static int menuTrack;
  public static boolean graphicsLoaded;
  public static boolean inMainMenuScreen;
  public static boolean menuReady;
  public static boolean menuRebuild;
  public static boolean menuRedraw;
  public static boolean confirmWithSelect;
  public static boolean cheatCodeEntered;
  public static int cheatProgress;
  public static boolean cheatMenuOpen;
  public static boolean debugUnlocked;
  public static boolean debugMenuOpen;
  public static boolean forcedShot;
  public static boolean aimMoved;
  public static int aimSpeed = 4096;
  public static boolean breakShot;
  public static boolean breakDone;
  public static boolean breakPlaced;
  public static boolean breakFoul;
  public static boolean skipTurnEvaluation;
  public static boolean choosePending;
  public static boolean foulPromptPending;
  public static boolean pushOutOffered;
  public static boolean safetyOffered;
  public static boolean safetyActive;
  public static boolean showFoulHint;
  public static boolean cueBallWasVisible;
  public static boolean guideSuppressed;
  public static int winner;
  public static boolean careerCompleted;
  public static int aiDelay;
  public static int aiTimer;
  public static int maxDistance;
  public static int shotScore;
  public static int savedShotScore;
  public static int shotTimeout;
  public static boolean rollStateActive;
  public static boolean holdActive;
  public static boolean replayDone;
  public static MenuItem refereeSprite;
  public static int refereeTimer;
  public static MenuItem coinSprite;
  public static int coinTimer;
  public static boolean coinResultShown;
  public static boolean openMessagePending;
  public static MenuItem errorLabel;
  public static String pageTitle;
  public static int wager;
  public static int maxWager;
  public static int opponentIndex;
  public static int savedCharacter;
  public static int savedCpuLevel;
  public static boolean tutorialActive;
  public static boolean tutorialIntroShown;
  public static boolean tutorialReturn;
  public static int tutorialPhase;
  public static int tutorialStep;
  public static boolean tutorialStepDone;
  public static int tutorialTargetBall;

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
                  loadPendingResources(-1);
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
                  // loadPhase -1 marks the first load, which then starts at step 0.
                  loadPhase = -1;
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
                  keyRepeatAllowed = true;
                  return;
              }
              if (event == 2) {
                  // The choice is copied to isMusicEnabled on leave, so replacing this state with
                  // 74 keeps it.
                  isMusicEnabled = soundChoice;
                  collectGarbageForPhase(1);
                  menuCursor.clearBehind(graphics, 0, 0);
                  menuCursor.hide();
                  disposeItem(menuItems[0]);
                  disposeItem(menuItems[1]);
                  disposeItem(menuItems[2]);
              }
              return;
          case 2:
              if (event == 1) {
                  // loadStep advances loadPhase, and the target state replaces this one once it
                  // reaches 5.
                  loadStep();
                  if (acceptInput && loadPhase >= 5) {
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
                  if (isEnabled(loadMode) && loadMode != 0) {
                      replaceState(nextState);
                      return;
                  }
                  // -1 is set only by the intro's leave event, so only that load starts at step 0;
                  // every later load starts at step 2.
                  if (loadPhase == -1) {
                      loadPhase = 0;
                  } else {
                      loadPhase = 2;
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
                      // Once the break is judged (made, or a foul giving ball in hand), play goes on
                      // in state 4.
                      if (fairBreakMade || ballInHand) {
                          replaceState(4);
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
                              if ((respotMask >> slot & 1) != 0) {
                                  Actor ball = ballsByNumber[slot];
                                  int startY = -1146880;
                                  setVector(oldPos, ball.posX, ball.posY);
                                  ball.posX = 1204224;
                                  ball.posY = startY;
                                  // This searches for a free spot on the line x = 1204224. It
                                  // starts at y = -1146880 and steps by 139264 while the ball
                                  // overlaps another. Reaching -331776 or more jumps back to
                                  // -1286144 and reverses the step: -1146880, -1007616, ...,
                                  // -450560, then -311296 trips the limit. After the reversal y
                                  // only decreases, and only the overlap test ends the search.
                                  while (Actor.overlapsAny(ball)) {
                                      ball.posY += step;
                                      if (ball.posY >= -331776) {
                                          ball.posY = -1286144;
                                          step = -step;
                                      }
                                  }
                                  ball.offTable = false;
                                  ball.done = false;
                                  ball.dropPocket = null;
                                  ball.state = 3;
                                  ball.sprite.setAnimation(2);
                                  // The free spot is kept only in restPos, and the ball is put
                                  // back at its old position, so state 58 starts from where the
                                  // ball was. nextState -1 makes state 58 pop straight back here
                                  // instead of pushing a follow-up state.
                                  setVector(ball.restPos, ball.posX, ball.posY);
                                  ball.setPosition(oldPos[0], oldPos[1]);
                                  focusBall = ball;
                                  nextState = -1;
                                  respotMask &= ~(1 << slot);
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
                          setVector(cueBall.restPos, 1196032, -3112960);
                          pushState(58);
                          return;
                      }
                      // canSkip is reset for the new shot; state 21 allows skipping again 300 ms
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
                  // A match that begins here (a quick match, also after the first-run lessons,
                  // and its restart) racks anew, and its table is set up for the break as state 3
                  // sets it up; after the break or the toss the table is kept as it is.
                  boolean newRack = !skipNextReset;
                  initRackState();
                  if (newRack) {
                      setupBreakState();
                  }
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
                      if (practiceActive) {
                          practiceActive = false;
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
                              if ((respotMask >> slot & 1) != 0) {
                                  Actor ball = ballsByNumber[slot];
                                  int startY = -1146880;
                                  setVector(oldPos, ball.posX, ball.posY);
                                  ball.posX = 1204224;
                                  ball.posY = startY;
                                  while (Actor.overlapsAny(ball)) {
                                      ball.posY += step;
                                      if (ball.posY >= -331776) {
                                          ball.posY = -1286144;
                                          step = -step;
                                      }
                                  }
                                  ball.offTable = false;
                                  ball.done = false;
                                  ball.dropPocket = null;
                                  ball.state = 3;
                                  ball.sprite.setAnimation(2);
                                  setVector(ball.restPos, ball.posX, ball.posY);
                                  ball.setPosition(oldPos[0], oldPos[1]);
                                  focusBall = ball;
                                  nextState = -1;
                                  respotMask &= ~(1 << slot);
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
                  setupChallengeRound();
                  return;
              }
              if (event == 2) {
                  clearOverlays();
                  if (targetBallIcons[0].isVisible()) {
                      targetBallIcons[0].hide();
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
                      // tableMode 3 is set by the coin toss in state 72. Outcome 2 sets the table
                      // up for the break and goes on at state 4; any other outcome ends with
                      // dialog 25.
                      if (tableMode == 3) {
                          hudDirty = true;
                          if (turnOutcome == 2) {
                              setupBreakState();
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
                  // The table's items are hidden, except after a lesson (matchType 5).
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
                                  if (grantCareerUnlocks(playerCharacters[1], false)) {
                                      writeOptions();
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
                                      wager = 0;
                                      clearOverlays();
                                      profiles[profileSlot][0] = 4;
                                      careerCompleted = true;
                                      textScreenType = 1;
                                      confirmWithSelect = true;
                                      saveProfile(profileSlot);
                                      writeOptions();
                                      resetStack(66);
                                      return;
                                  }
                                  attemptsLeft = 3;
                                  profiles[profileSlot][5] = attemptsLeft;
                                  prepareCareerMatch();
                                  // The cup screen (67) shows only once. On later wins the shared
                                  // code after the switch runs.
                                  if (!cupShown) {
                                      cupShown = true;
                                      replaceState(67);
                                      return;
                                  }
                                  // Shown in no box, the wager recordWin paid is cleared here.
                                  wager = 0;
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
                      attemptsLeft = 3;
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
                              writeOptions();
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
                      // unlockedChallenges is clear, the index is put back and the opponent list opens
                      // instead. With opponentIndex 2 and bit 3 clear, the list opens with
                      // opponentIndex still 2.
                      if ((unlockedChallenges & 1 << ++opponentIndex) == 0) {
                          opponentIndex--;
                          menuPage = 3;
                          resetStack(38);
                          return;
                      }
                      currentRules = 3;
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
                      writeOptions();
                  }
                  clearOverlays();
                  clearTimer();
              }
              return;
          case 8:
              if (event == 1) {
                  // The hint blinks with bit 3 of blinkPhase: 8 frames shown, 8 hidden.
                  if ((blinkPhase & 8) != 0) {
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
                  if (moveBallInHand()) {
                      placementSpeed = Math.min(placementSpeed + 4096, 65536);
                  } else {
                      placementSpeed = 16384;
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
                      // Except at currentRules 1, holding keyMasks[18] opens state 42. There is no
                      // edge test here, so it fires while the key is held.
                      if (currentRules != 1 && (keyState & keyMasks[18]) != 0) {
                          placeHint.hide();
                          pushState(42);
                      }
                  }
                  return;
              }
              if (event == 0) {
                  setupPlacement();
                  placeHint = allocLabel(wrapText(loadString(131073), 148));
                  placeHint.configure(39, 73 + barX - 1, 230 + boardY, -99, -99, 1, 8, 2, false);
                  return;
              }
              if (event == 2) {
                  disposeItem(placeHint);
                  cueBall.sprite.setTimeScale(1);
                  cueActor.update();
                  if (cueBallReset) {
                      cueBallReset = false;
                      redraw(true);
                      cueActor.sprite.show();
                  }
                  // placeMarker.pocketed also acts as the finished flag for state 58, which pops
                  // as soon as it is set.
                  placeMarker.done = true;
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
                      // back clears it and unfreezes the cue and the cue ball.
                      if (pausedInAim) {
                          aimChanged = true;
                          pausedInAim = false;
                          cueActor.sprite.suspended = false;
                          cueBall.sprite.suspended = false;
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
                          cueBall.restPos[0] = cueBall.posX;
                          cueBall.restPos[1] = cueBall.posY;
                          focusBall = cueBall;
                          pausedInAim = true;
                          pushState(58);
                          return;
                      }
                      // At tutorialIndex 4 the counter alternates between 3 and 0 at each finished
                      // step; elsewhere it drops to 0. The next message is entry 1 + tutorialStep
                      // after the increment, so the first finished step shows entry 2.
                      if (tutorialStepDone && tutorialTargetBall > 0) {
                          if (tutorialIndex == 4) {
                              if (tutorialTargetBall != 3) {
                                  tutorialTargetBall = 3;
                              } else {
                                  tutorialTargetBall = 0;
                              }
                          } else {
                              tutorialTargetBall = 0;
                          }
                          tutorialStepDone = false;
                          tutorialStep++;
                          pausedInAim = true;
                          cueBall.sprite.suspended = true;
                          queueMessage(tutorialScripts[tutorialIndex][1 + tutorialStep], 1);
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
                              placeMarker.posX = cueBall.posX;
                              placeMarker.posY = cueBall.posY;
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
                                  skipTurnEvaluation = true;
                              }
                              popState();
                              return;
                          }
                          if ((keyState & ~previousKeys & 0x20) != 0) {
                              hudDirty = true;
                              debugMenuOpen = false;
                              for (int slot = 0; slot < 9; slot++) {
                                  grantCareerUnlocks(slot, false);
                              }
                              writeOptions();
                              playEffect(11, true, 1);
                          }
                      } else {
                          // Fire goes to power setup (17). keyMasks[17] opens the overview (10)
                          // unless showHints is set.
                          if ((keyState & ~previousKeys & keyMasks[0]) != 0) {
                              replaceState(17);
                              return;
                          }
                          if ((keyState & ~previousKeys & keyMasks[17]) != 0 && !showHints) {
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
                          if (currentRules != 1 && (keyState & keyMasks[18]) != 0) {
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
                      if (isKeyPressed(keyMasks[12])) {
                          aimMoved = true;
                          rotateAim(aimSpeed);
                      } else if (isKeyPressed(keyMasks[13])) {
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
                  // Precedence reads as ((breakShot and currentRules 0 or 1) or currentRules 2) and
                  // lowestBall non-zero. The icon is created on first use. On a
                  // player-controlled turn it blinks every other frame.
                  if ((breakShot && (currentRules == 0 || currentRules == 1) || currentRules == 2) && lowestBall != 0) {
                      if (aimIcon == null) {
                          aimIcon = new MenuItem();
                          aimIcon.configure(89, 0, 0, -99, -99, -99, 1, 0, true);
                      }
                      aimIcon.frame = (short) lowestBall;
                      if (cpuLevels[currentPlayer] == -1) {
                          if ((blinkPhase & 1) == 0) {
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
                  jumpShot = false;
                  skipTurnEvaluation = false;
                  prepareShot();
                  setBallsFrozen(true, true, true, false);
                  powerBars[0].hide();
                  powerBars[1].hide();
                  cueActor.sprite.show();
                  cueActor.update();
                  aimGuide.animation = 0;
                  aimGuide.show();
                  cueBall.sprite.suspended = false;
                  viewMode = false;
                  gatherTargets();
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
                  if (isKeyPressed(keyMasks[22])) {
                      moveCueTip(16384, 0);
                  } else if (isKeyPressed(keyMasks[21])) {
                      moveCueTip(-16384, 0);
                  } else if (isKeyPressed(keyMasks[19])) {
                      moveCueTip(0, -16384);
                  } else if (isKeyPressed(keyMasks[20])) {
                      moveCueTip(0, 16384);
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
                      // In tutorial 3 on tableMode 56, turning spin (jumpShotOn) on queues its
                      // explanation.
                      if ((keyState & ~previousKeys & keyMasks[23]) != 0 && !showTimer) {
                          jumpShotOn = !jumpShotOn;
                          if (tableMode == 56 && tutorialIndex == 3 && jumpShotOn) {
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
                  keyRepeatAllowed = false;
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
                  updatePowerMeter();
                  // shotPower keeps this frame's power for state 19.
                  shotPower = power;
                  keyRepeatAllowed = false;
                  return;
              }
              if (event == 0) {
                  pausedInCueSetup = false;
                  setSoftKeys(131097, 131093);
                  powerBars[currentPlayer].suspended = false;
                  powerBars[currentPlayer].show();
                  cueActor.sprite.animation = 5;
                  powerRising = true;
                  power = 0;
                  cueActor.update();
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  cueActor.sprite.animation = 1;
                  keyRepeatAllowed = true;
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
                      // while recordedFrames is not 3. Each time aiTimer runs out, stage 0 plans the
                      // shot, every stage below 3 refines it, and the timer restarts at 50.
                      // Otherwise (a player turn, the break, or recordedFrames 3) the strike follows as
                      // soon as cueDistance exceeds maxDistance.
                      if (aiDelay != -1 && !breakShot && recordedFrames != 3) {
                          if (aiTimer <= 0) {
                              if (recordedFrames < 3) {
                                  if (recordedFrames == 0) {
                                      snapshotTrialStart();
                                  }
                                  recordTrialFrame();
                              }
                              aiTimer = 50;
                              return;
                          }
                          // aiTimer is stepped twice per frame. Once it drops below 0, break
                          // stateSwitch leaves the switch, which ends the call.
                          for (int pass = 0; pass < 2; pass++) {
                              aiTimer = Actor.findContact(Actor.ballProbes, aiTimer, true);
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
                      // a player's break without shot assist earns shakeFrames 8. Power of 8192 or
                      // less clears shakeFrames. Both paths play the same effect.
                      if (cueDistance <= 69632) {
                          if (power > 8192) {
                              if (cpuLevels[currentPlayer] == -1 && breakShot && power > 15485 && !jumpShot) {
                                  shakeFrames = 8;
                              }
                              playEffect(10, true, 1);
                          } else {
                              shakeFrames = 0;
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
              // shotPower is the power from the final frame of state 17. A value of 13108 or more
              // marks a power shot until this state is left.
              if (event == 0) {
                  powerBars[currentPlayer].suspended = false;
                  if (shotPower >= 13108) {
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
                  playerNameLabels[0].suspended = true;
                  playerNameLabels[0].dirty = true;
                  targetBallIcons[0].dirty = true;
                  targetBallIcons[1].suspended = true;
                  playerNameLabels[1].suspended = true;
                  playerNameLabels[1].dirty = true;
                  targetBallIcons[1].dirty = true;
                  powerShot = false;
              }
              return;
          case 20:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  updateScreenShake();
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
                      // Before the first of the recordedFrames executed steps, the 32 ball positions
                      // kept in trialStartPositions when recording began are copied back into trialPositions, where the
                      // replay adds up the recorded deltas. A cue ball speed of 9780 or more at
                      // that moment earns shakeFrames 8.
                      if (replayedFrames < recordedFrames) {
                          if (replayedFrames == 0) {
                              System.arraycopy(trialStartPositions, 0, trialPositions, 0, 32);
                              if (cueBall.speed >= 9780) {
                                  shakeFrames = 8;
                              }
                          }
                          if (shotScore > 0) {
                              playEffect(5, true, 1);
                              skipTime = currentTime;
                              canSkip = false;
                          }
                          replayTrialFrame();
                          return;
                      }
                      // The trial run is undone before the real roll. Every moving actor goes back
                      // to its savedState, every actor still on the table is refreshed, and
                      // shotScore returns to the value state 18 saved before the strike.
                      for (Actor moving = Actor.movingHead; moving != null; moving = moving.nextMoving) {
                          moving.copyFrom(moving.savedState);
                      }
                      for (Actor actor = liveListHead; actor != null; actor = actor.next) {
                          if (!actor.done) {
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
                  blitTableOnly = true;
                  rollStateActive = true;
                  canSkip = true;
                  strikeBall(cueBall, false);
                  replayedFrames = 0;
                  setBallsFrozen(false, true, false, false);
                  return;
              }
              if (event == 2) {
                  blitTableOnly = false;
                  rollStateActive = false;
              }
              return;
          case 21:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  updateScreenShake();
                  // This is the first frame after a pause: every ball still on the table is
                  // unfrozen and the power bar returns. The pause's enter event sets shakeFrames to
                  // -1, so the foul hint is allowed again after a pause unless shakeFrames has
                  // changed since.
                  if (pausedInRoll) {
                      pausedInRoll = false;
                      for (int slot = 0; slot < 16; slot++) {
                          if (!ballsByNumber[slot].done) {
                              ballsByNumber[slot].sprite.suspended = false;
                          }
                      }
                      powerBars[currentPlayer].show();
                      redraw(true);
                      if (shakeFrames <= 0) {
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
                  if (!canSkip && skipTime + 300L <= currentTime) {
                      canSkip = true;
                  }
                  // movingCount is zeroed before Actor.simulate runs, and a zero after it is taken
                  // to mean every ball has stopped.
                  Actor.movingCount = 0;
                  Actor.simulate(50);
                  // Only one ball is tested per frame, picked by the low 4 bits of blinkPhase, so
                  // each of the 16 balls is checked every 16 frames. y is stored negated, so the
                  // bounds work on -y, with a 69632 margin on every side. A ball at x = -70000
                  // gives -70000 + 69632 = -368 < 0 and is hidden. offTable stops the same ball
                  // from being hidden twice.
                  int checked = blinkPhase & 0xf;
                  Actor ball;
                  // hide a ball that has left the table area
                  if (((ball = ballsByNumber[checked]).posX + 69632 < 0 || ball.posX - 69632 > 2408448 || -ball.posY + 69632 < -32768
                          || -ball.posY - 69632 > 4259840) && !ball.offTable) {
                      ball.offTable = true;
                      ball.sprite.hide();
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[1]) != 0 || pauseRequested) {
                          pausedInRoll = true;
                          setBallsFrozen(true, true, false, false);
                          powerBars[currentPlayer].hide();
                          showFoulHint = false;
                          pushState(26);
                          return;
                      }
                      // When every ball has stopped, the HUD comes back and the shot is judged
                      // before the turn result state.
                      if (Actor.movingCount == 0) {
                          setBallsFrozen(true, true, true, false);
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
                  blitTableOnly = true;
                  rollStateActive = true;
                  // On the break the roll is skippable at once, and shot score and shot count
                  // start from 0.
                  if (breakShot) {
                      canSkip = true;
                  }
                  Actor.resetCollisions();
                  firstHitSeen = false;
                  if (breakShot) {
                      hudDirty = true;
                      showFoulHint = false;
                      shotScore = 0;
                      flags = 0;
                      strikeBall(cueBall, false);
                      setBallsFrozen(false, true, false, false);
                  }
                  foulShown = false;
                  ballInHand = false;
                  return;
              }
              if (event == 2) {
                  collisionCount = 0;
                  blitTableOnly = false;
                  rollStateActive = false;
                  showFoulHint = false;
                  cueActor.sprite.animation = 0;
                  cueActor.sprite.hide();
                  shakeFrames = 0;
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
                          // first, and only after the break and outside matchType 4 and 5.
                          if (shotEffectPending && matchType != 4 && breakDone && matchType != 5) {
                              pushState(55);
                              return;
                          }
                          // At currentRules 1, a player-controlled viewed player picks a colour group
                          // through dialog 42 (assignGroups's first player gets balls 1-7). For a
                          // computer player the choice is random(2) with the matching message.
                          if (choosePending && cpuLevels[viewedPlayer] == -1 && currentRules == 1 && turnOutcome == 0) {
                              choosePending = false;
                              dialogId = 42;
                              pushState(28);
                              return;
                          }
                          if (choosePending && cpuLevels[viewedPlayer] != -1 && currentRules == 1 && turnOutcome == 0) {
                              choosePending = false;
                              int first = randomInt(2);
                              assignGroups(first, 1 - first);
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
                          if (announceEightBall[currentPlayer] && (playerBallMasks[(currentPlayer << 2) + 0] & 0x100) != 0) {
                              announceEightBall[currentPlayer] = false;
                              queueMessage(65589, 0);
                          }
                          // The foul prompt (43) is offered at most once per turn: this state's
                          // enter event sets foulPromptPending, and both branches clear it.
                          if (foulPromptPending && ballInHand && cpuLevels[currentPlayer] == -1 && currentRules == 1 && !foulShown && breakShot) {
                              foulPromptPending = false;
                              dialogId = 43;
                              pushState(28);
                              return;
                          }
                          if (foulPromptPending && ballInHand && cpuLevels[currentPlayer] != -1 && currentRules == 1) {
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
                              pushOutShot = false;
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
                              nextPlayer();
                          } else if (matchType == 4 && pendingBadge && bonusItem > 0) {
                              targetBallIcons[0].frame = (short) bonusItem;
                              targetBallIcons[0].dirty = true;
                              pendingBadge = false;
                              redraw(true);
                          }
                          // During the toss setup (tableMode 3), the first pass places the ghost
                          // ball 155648 right of the cue ball (139264 + 16384), starts the break
                          // animation and returns to the state beneath.
                          if (tableMode == 3) {
                              skipNextReset = true;
                              if (!breakDone && !breakPlaced) {
                                  breakPlaced = true;
                                  ghostBall.setPosition(cueBall.posX + 139264 + 16384, cueBall.posY);
                                  updateObjects(60);
                                  ghostBall.update();
                                  ghostBall.done = false;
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
                              int count = tutorialScripts[tutorialIndex].length;
                              int fromEnd = turnOutcome == 2 ? 2 : 1;
                              queueMessage(tutorialScripts[tutorialIndex][count - fromEnd], 1);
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
                          if (currentRules != 1 && (keyState & keyMasks[18]) != 0) {
                              pushState(42);
                          }
                      }
                  }
                  return;
              }
              if (event == 0) {
                  // evaluateTurn is skipped for a forced skip and for an active safety.
                  if (!skipTurnEvaluation && !safetyActive) {
                      evaluateTurn();
                  }
                  // Outside the toss setup, at currentRules 0 or 1, a first flag word of exactly 256
                  // sets the current player's panel value to 8.
                  if (tableMode != 3 && (currentRules == 0 || currentRules == 1) && playerBallMasks[(currentPlayer << 2) + 0] == 256 && targetBallIcons[currentPlayer].frame != 8) {
                      targetBallIcons[currentPlayer].frame = 8;
                  }
                  foulPromptPending = true;
                  pendingBadge = isSpecialMode();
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
                          // playConfirmSound(5) runs for every confirmed choice, before the choice is
                          // acted on.
                          playConfirmSound(5);
                          if (focusIndex == 0) {
                              popState();
                              return;
                          }
                          if (focusIndex == 1) {
                              clearMenu();
                              focusIndex = 6;
                              menuPage = 6;
                              pushState(38);
                              return;
                          }
                          if (focusIndex == 2) {
                              clearMenu();
                              menuPage = 7;
                              pushState(29);
                              return;
                          }
                          if (focusIndex == 3) {
                              // Dialogs 33 and 27 clear the hint memory so the hint sprite does
                              // not come back when the pause is left.
                              hintWasVisible = false;
                              clearMenu();
                              dialogId = 33;
                              pushState(28);
                              return;
                          }
                          if (focusIndex == 4) {
                              hintWasVisible = false;
                              clearMenu();
                              dialogId = 27;
                              pushState(28);
                              return;
                          }
                          if (focusIndex == 5) {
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
                  shakeFrames = -1;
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
                      setBallsFrozen(false, true, false, false);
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
                      shotEffectSprite.suspended = false;
                      portraits[playerCharacters[viewedPlayer]].suspended = false;
                      showShotBonusTexts();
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
                      if (focusIndex == 0 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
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
                                      setBallsFrozen(true, true, false, false);
                                      power = 0;
                                      shotPower = 0;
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
                                              viewedPlayer = 1;
                                              currentPlayer = 0;
                                              otherPlayer = 1;
                                              resetStack(4);
                                              return;
                                          case 1:
                                              hideBallsFrom(cueBall);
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
                                                  barX = 92;
                                                  for (Actor actor = liveListHead; actor != null; actor = actor.next) {
                                                      actor.update();
                                                  }
                                              }
                                              skipNextReset = true;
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
                                      placeBehindLine = false;
                                      // Leaving while the tutorial runs first shows the closing
                                      // message (65540). Because tutorialReturn is set, state 40
                                      // then rebuilds the stack at nextState 37.
                                      if (matchType == 5 && tutorialActive) {
                                          tutorialReturn = true;
                                          tutorialIntroShown = true;
                                          queueMessage(65540, 0);
                                          for (int arrow = 0; arrow < selectableCount; arrow++) {
                                              choiceLabels[arrow].hide();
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
                                  rowToggle = false;
                                  setLabel(titleLabel, loadString(58));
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
                                  pushOutShot = true;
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
                                  assignGroups(viewedPlayer, 1 - viewedPlayer);
                                  popState();
                                  return;
                              case 43:
                                  redraw(true);
                                  popState();
                                  return;
                              case 44:
                                  coinSprite.enabled = false;
                                  coinSprite.show();
                                  tossChoice = 0;
                                  redraw(true);
                                  popState();
                                  return;
                              default:
                                  break;
                          }
                      }
                      if (focusIndex == 1 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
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
                                                  writeOptions();
                                                  confirmWithSelect = true;
                                                  resetStack(66);
                                                  return;
                                              }
                                              matchType = 1;
                                              profiles[profileSlot][5] = 3;
                                              currentRules = profiles[profileSlot][2];
                                              prepareCareerMatch();
                                              loadMode = 1;
                                              resetStack(2);
                                              return;
                                          }
                                          currentPlayer = 0;
                                          otherPlayer = 1;
                                          menuPage = 3;
                                          saveProfile(profileSlot);
                                          writeOptions();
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
                                              writeOptions();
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
                                                  for (int arrow = 0; arrow < selectableCount; arrow++) {
                                                      choiceLabels[arrow].hide();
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
                                  rowToggle = !rowToggle;
                                  setLabel(titleLabel, loadString(58));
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
                                  pushOutShot = false;
                                  pushOutOffered = false;
                                  popState();
                                  return;
                              case 32:
                                  {
                                      redraw(true);
                                      safetyOffered = false;
                                      powerBars[currentPlayer].hide();
                                      nextPlayer();
                                      popState();
                                      return;
                                  }
                              case 42:
                                  redraw(true);
                                  assignGroups(1 - viewedPlayer, viewedPlayer);
                                  popState();
                                  return;
                              case 43:
                                  redraw(true);
                                  ballInHand = false;
                                  popState();
                                  return;
                              case 44:
                                  coinSprite.enabled = false;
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
                      if (focusIndex == 2 && (keyState & ~previousKeys & keyMasks[6]) != 0) {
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
                  activeBox.dirty = true;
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
                  for (int arrow = 0; arrow < selectableCount; arrow++) {
                      choiceLabels[arrow].hide();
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
                      portraits[focusIndex].hide();
                      // Selection wraps, so with nine characters (0 - 1 + 9) % 9 = 8. Player 0's
                      // character is skipped when player 2 picks in matchType 2 and when picking
                      // for a computer player. Each skip moves one more step in the same
                      // direction.
                      focusIndex = (focusIndex + dir + selectableCount) % selectableCount;
                      if (matchType == 2 && playerCharacters[0] == focusIndex && currentPlayer == 1) {
                          focusIndex = (focusIndex + dir + selectableCount) % selectableCount;
                      }
                      if (cpuLevels[currentPlayer] != -1 && focusIndex == playerCharacters[0]) {
                          focusIndex = (focusIndex + dir + selectableCount) % selectableCount;
                      }
                      portraits[focusIndex].show();
                      bgSprite.dirty = true;
                      // A locked character shows text 327689 and hides the details and the select
                      // key. An unlocked one shows its own texts, with the detail line
                      // right-aligned to x 210.
                      setLabel(menuItems[0], isCharacterUnlocked(focusIndex) ? loadString(327680 + focusIndex) : loadString(327689));
                      if (isCharacterUnlocked(focusIndex)) {
                          if (!hasSoftKey(0)) {
                              setSoftKeys(131088, 131089);
                          }
                          setLabel(menuItems[4], loadString(327690));
                          menuItems[4].show();
                          setLabel(menuItems[5], loadString(327691 + focusIndex));
                          menuItems[5].setPosition(210 - measureText(loadString(327691 + focusIndex)), 178 + textLineHeight);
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
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0 && isCharacterUnlocked(focusIndex)) {
                          System.out.println("2222222222222222222222222222");
                          selectCharacter(focusIndex);
                          replaceState(33);
                          return;
                      }
                      // Back from a career goes to name entry (34), and back from player 0 goes to
                      // the menu page. Otherwise the choice restarts after resetSelection.
                      if ((keyState & ~previousKeys & keyMasks[7]) != 0) {
                          bgSprite.hide();
                          portraits[focusIndex].hide();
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
                  graphics.setColor((blinkPhase & 3) == 0 ? 3355545 : 16711680);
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
                  nextPlayer();
                  bgSprite.hide();
                  portraits[focusIndex].hide();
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
                  if ((keyState & ~previousKeys & keyMasks[4]) != 0 && focusIndex > 0) {
                      focusIndex--;
                  }
                  if ((keyState & ~previousKeys & (keyMasks[0] | keyMasks[5])) != 0) {
                      if (focusIndex < 4) {
                          focusIndex++;
                          if (focusIndex == profileNames[profileSlot][0].length()) {
                              profileNames[profileSlot][0].append('a');
                          }
                      } else {
                          done = 1;
                      }
                  }
                  char current = profileNames[profileSlot][0].charAt(focusIndex);
                  // Letters cycle through a to z. After the first position a space sits between z
                  // and a: 'a' down gives ' ' and ' ' down gives 'z'. The first position wraps
                  // between z and a directly, so it never becomes a space this way.
                  if ((keyState & ~previousKeys & keyMasks[2]) != 0) {
                      char next;
                      if (current == 'a') {
                          if (focusIndex == 0) {
                              next = 'z';
                          } else {
                              next = ' ';
                          }
                      } else if (current == ' ') {
                          next = 'z';
                      } else {
                          next = (char) (current - 1);
                      }
                      profileNames[profileSlot][0].setCharAt(focusIndex, next);
                  } else if ((keyState & ~previousKeys & keyMasks[3]) != 0) {
                      char next;
                      if (current == 'z') {
                          if (focusIndex == 0) {
                              next = 'a';
                          } else {
                              next = ' ';
                          }
                      } else if (current == ' ') {
                          next = 'a';
                      } else {
                          next = (char) (current + 1);
                      }
                      profileNames[profileSlot][0].setCharAt(focusIndex, next);
                  }
                  drawSlot(graphics, profileSlot);
                  drawProfileBox(graphics, profileSlot);
                  drawNameCursor(graphics, profileSlot, focusIndex);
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
                  focusIndex = 0;
                  setSoftKeys(131088, 68);
                  // Status 1 marks a profile being created. Back on the rule screen turns status 1
                  // back to 0.
                  profiles[profileSlot][0] = 1;
                  if (profileNames[profileSlot][0].length() == 0) {
                      profileNames[profileSlot][0].append('a');
                  }
                  drawProfileSlots(graphics);
                  drawProfileBox(graphics, profileSlot);
                  drawCentered(graphics, loadString(67), 120, 5, 0);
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
                  if (firstLaunch) {
                      setSoftKeys(-1, 131089);
                      drawWagerBackground(graphics);
                      wagerLabel.show();
                      firstLaunch = false;
                  }
                  // The wager can only change when entry 3 of the profile covers minWager. After
                  // each change it is clamped to minWager..maxWager.
                  if (profiles[profileSlot][3] >= minWager && isKeyPressed(keyMasks[2] | keyMasks[5])) {
                      changeWager(1);
                      if (wager > maxWager) {
                          wager = maxWager;
                      }
                      setLabel(wagerLabel, new StringBuffer().append("^l ").append(formatInt(loadString(131136), wager)).append(" ^r").toString());
                  } else if (profiles[profileSlot][3] >= minWager && isKeyPressed(keyMasks[3] | keyMasks[4])) {
                      changeWager(-1);
                      if (wager < minWager) {
                          wager = minWager;
                      }
                      setLabel(wagerLabel, new StringBuffer().append("^l ").append(formatInt(loadString(131136), wager)).append(" ^r").toString());
                  }
                  // Fire accepts the wager and starts the match: the coin toss (72) for ruleSet 1,
                  // the break (3) otherwise. The wager is deducted later, in state 61.
                  if (acceptInput && (keyState & ~previousKeys & keyMasks[6]) != 0) {
                      breakPlaced = false;
                      skipNextReset = true;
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
                  // The limits come from the costTable row entry 4 >> 1, and the upper limit is
                  // also capped by entry 3. Row limits 50..500 with 300 in entry 3 give 50..300.
                  int level = profiles[profileSlot][4] >> 1;
                  wager = 0;
                  balanceBefore = 0;
                  minWager = costTable[level][0];
                  maxWager = Math.min(costTable[level][1], profiles[profileSlot][3]);
                  wager = minWager;
                  wagerLabel = profiles[profileSlot][3] >= minWager
                          ? allocLabel(new StringBuffer().append("^l ").append(formatInt(loadString(131136), wager)).append(" ^r")
                          .toString()) : allocLabel(wrapText(loadString(131083), 165));
                  // When no wager can be placed, the label sits 12 px lower and shows text 131083
                  // wrapped to 165 px.
                  int labelY = profiles[profileSlot][3] >= minWager ? 115 : 127;
                  wagerLabel.configure(39, 120, labelY + 21, -99, -99, 1, -99, 2, false);
                  // firstLaunch is true whenever this enter event ends. So the first update after
                  // any queued message draws the background and shows the label.
                  if (firstLaunch) {
                      setSoftKeys(-1, 131092);
                      queueMessage(65538, 0);
                      return;
                  }
                  setSoftKeys(131088, 131089);
                  firstLaunch = true;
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
                  // balanceBefore records entry 3 on exit. A balance below minWager leaves no wager
                  // standing.
                  balanceBefore = profiles[profileSlot][3];
                  if (balanceBefore < minWager) {
                      wager = 0;
                  }
                  firstLaunch = false;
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
                          showHudPanels();
                      }
                      redraw(true);
                      setSoftKeys(131088, 131089);
                      buildMenu(7);
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          System.out.println("kkkkkkkkkkkkkkk");
                          if (menuChoice == 10) {
                              hideHudPanels();
                          }
                          shotsLeft = 1;
                          // The career and two-player paths stop the audio and sleep 50 ms and
                          // then 250 ms around playConfirmSound(5). The thread running this method is
                          // blocked for 300 ms.
                          if (menuChoice == 1 || menuChoice == 2) {
                              stopAudio();
                              try {
                                  Thread.sleep(50L);
                              } catch (Exception ex) {}
                              playConfirmSound(5);
                              try {
                                  Thread.sleep(250L);
                              } catch (Exception ex) {}
                          }
                          // Selection 0, 1 or 2 sets ruleSet and currentRules to that number.
                          // placeBehindLine is turned on for 1, off for 0, and left as it is for 2.
                          switch (focusIndex) {
                              case 0:
                                  ruleSet = 0;
                                  currentRules = 0;
                                  placeBehindLine = false;
                                  break;
                              case 1:
                                  ruleSet = 1;
                                  currentRules = 1;
                                  placeBehindLine = true;
                                  break;
                              case 2:
                                  ruleSet = 2;
                                  currentRules = 2;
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
                              pageTitle = loadString(196608 + (ruleSet << 1));
                              pageText = loadString(196608 + (ruleSet << 1) + 1);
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
                                  profiles[profileSlot][2] = currentRules;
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
                  activeBox.dirty = true;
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
                      if (menuAnimPhase == 5) {
                          menuRebuild = true;
                          menuReady = false;
                          for (int item = 0; item < menuLength; item++) {
                              menuItems[item].hide();
                          }
                          mainMenuPanel.hide();
                          scrollUpArrow.hide();
                          scrollDownArrow.hide();
                          redrawClipRect[0] = 0;
                          redrawClipRect[1] = 0;
                          redrawClipRect[2] = 240;
                          redrawClipRect[3] = 320;
                          int choice = focusIndex;
                          // When hasAdUrl is false, selections from 5 up map to the next choice:
                          // selection 5 gives choice 6, so choice 5 (state 77) cannot be reached.
                          if (!hasAdUrl && focusIndex >= 5) {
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
                  shotsLeft = 1;
                  setSoftKeys(-1, 131089);
                  lastTick = -1L;
                  keyQueueHead = keyQueueTail;
                  // All key tracking is cleared so a key still down from the previous screen does
                  // not count as a new press on the menu.
                  keyState = 0;
                  previousKeys = 0;
                  repeatElapsed = 0;
                  keyState ^= keyState;
                  keyState &= ~keyMasks[6];
                  currentPlayer = 0;
                  MenuItem.applyTheme(playerThemes[currentPlayer]);
                  menuRebuild = true;
                  buildMainMenu();
                  layoutMainMenu();
                  mainMenuPanel.show();
                  // The scroll arrows sit just above and just below the menu's clip rectangle.
                  scrollUpArrow.setPosition(120, redrawClipRect[1] - 4);
                  scrollUpArrow.show();
                  scrollDownArrow.setPosition(120, redrawClipRect[1] + redrawClipRect[3]);
                  scrollDownArrow.show();
                  setVector(cueAimDirection, 16384, 0);
                  if (cueBall != null) {
                      cueBall.sprite.hide();
                  }
                  pausedInPlacing = false;
                  ballInHand = false;
                  startMusic(menuTrack);
                  loadResource(129);
                  loadPendingResources(-1);
                  inMainMenuScreen = true;
                  redraw(true);
                  return;
              }
              if (event == 2) {
                  mainMenuPanel.hide();
                  mainMenuPanel = null;
                  menuHighlight.hide();
                  menuHighlight = null;
                  // mainMenuCleared: the menu was already cleared, so the next screen keeps its items.
                  if (!mainMenuCleared) {
                      clearMenu();
                  }
                  inMainMenuScreen = false;
                  collectGarbageForPhase(1);
                  menuRebuild = false;
                  scrollUpArrow.hide();
                  scrollDownArrow.hide();
                  redraw(true);
                  inMainMenu = false;
                  releaseResource(129);
                  loadPendingResources(-1);
              }
              return;
          case 38:
              if (event == 1) {
                  switch (menuPage) {
                      case 3:
                          updateChallengeList();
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
                              if (focusIndex < selectableCount && (keyState & ~previousKeys & (keyMasks[6] | keyMasks[4] | keyMasks[5])) != 0) {
                                  applyOptionChange(player);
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
                                  switch (focusIndex) {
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
                                          playerNames[0] = loadString(131117);
                                          playerNames[1] = loadString(131118);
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
                                  // challengeList holds only unlocked opponent indices, in order,
                                  // so challengeCursor chooses among unlocked opponents. Player 1
                                  // is first set to character 4 and replaced from index 6 on.
                                  opponentIndex = challengeList[challengeCursor];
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
                                  playConfirmSound(5);
                                  try {
                                      Thread.sleep(250L);
                                  } catch (Exception ex) {}
                                  resetStack(2);
                                  return;
                              case 10:
                                  tutorialActive = false;
                                  tutorialIntroShown = true;
                                  tutorialReturn = false;
                                  tutorialIndex = focusIndex;
                                  currentPlayer = 0;
                                  selectCharacter(0);
                                  nextState = 56;
                                  loadMode = 1;
                                  stopAudio();
                                  try {
                                      Thread.sleep(50L);
                                  } catch (Exception ex) {}
                                  playConfirmSound(5);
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
                              writeOptions();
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
                          challengeCursor = 0;
                          challengeListLength = 0;
                          buildMenu(10);
                          // Bit n of unlockedChallenges lists opponent n, so mask 0b1011 lists 0, 1 and
                          // 3. The down arrow shows only when more than 6 are listed.
                          for (int opponent = 0; opponent < challengeLevels.length; opponent++) {
                              if ((unlockedChallenges & 1 << opponent) != 0) {
                                  challengeList[challengeListLength++] = (byte) opponent;
                              }
                          }
                          scrollDownArrow.setPosition(120, menuItems[5].y + (DataBank.entries[35].data[2] & 0xff) + 2);
                          scrollUpArrow.setPosition(120, menuItems[0].y - 3);
                          scrollUpArrow.layer = 7;
                          scrollDownArrow.layer = 7;
                          if (challengeListLength > 6) {
                              scrollDownArrow.show();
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
                              menuItems[5].fillColour = themeOffset;
                              // A locked theme's sample blinks.
                              menuItems[5].enabled = (1 << selectedTheme & unlockedThemes) == 0;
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
                              attemptsLeft = 3;
                              scrollUpArrow.layer = 7;
                              scrollDownArrow.layer = 7;
                              scrollUpArrow.hide();
                              scrollDownArrow.hide();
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
                      if (openMessagePending) {
                          openMessagePending = false;
                          openMessage(messageTexts[messageIndex], messageSides[messageIndex]);
                          layoutMessage();
                      }
                      // keyMasks[2] pages back and is tested first, so it never counts as the
                      // any-key press below.
                      if ((keyState & ~previousKeys & keyMasks[2]) != 0) {
                          pageMessageBack();
                          messageLabel.dirty = true;
                          messagePanel.dirty = true;
                          return;
                      }
                      if ((keyState & ~previousKeys) != 0) {
                          messageLabel.dirty = true;
                          messagePanel.dirty = true;
                          // Any other new key pages forward. The message is done when the box
                          // offset + 4 reaches messageLineCount. After the tutorial's closing message,
                          // the whole stack is rebuilt at nextState.
                          if (messageLabel.scroll + 4 >= messageLineCount) {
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
                  openMessagePending = true;
                  // The cue ball is hidden only when -3112960 < y < -1372160, and is shown again
                  // on leave.
                  if (cueBall.sprite.isVisible() && cueBall.posY > -3112960 && cueBall.posY < -1372160) {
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
                      isAppRunning = false;
                  }
                  return;
              }
              if (event != 0) {
                  if (event == 2) {
                      mainMenuCleared = false;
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
                          deadline = currentTime + 1000L;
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
                  hideBallsFrom(cueBall.next);
                  return;
              }
              if (event == 2) {
                  clearTimer();
                  redraw(true);
                  showBallsFrom(cueBall.next);
              }
              return;
          case 43:
              if (event == 1) {
                  // The placement script runs one step per frame. A aiStateStack entry of -1 at
                  // aiStateTop means the script has ended.
                  runScript(aiStateStack[aiStateTop], 1, true);
                  cueActor.update();
                  // When the script ends, the hint switches to animation 2 and a 500 ms timer
                  // starts. Before that, the hint starts blinking after more than 3 hint ticks.
                  if (aiStateStack[aiStateTop] == -1 && hintSprite.animation != 2) {
                      hintSprite.setAnimation(2);
                      startTimer(500L);
                  } else if (hintTicks > 3 && hintSprite.animation == 0) {
                      hintSprite.setAnimation(1);
                      hintSprite.enabled = true;
                  }
                  updateScene();
                  if (acceptInput && aiStateStack[aiStateTop] == -1 && isTimerDone()) {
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
                              setVector(cueBall.restPos, cueBall.posX, cueBall.posY);
                              cueBall.setPosition(savedCuePos[0], savedCuePos[1]);
                              pushState(58);
                              return;
                          }
                          placeMarker.sprite.setAnimation(0);
                          playEffect(8, false, 1);
                          shotTaken = true;
                          power = shotPower;
                          popState();
                          return;
                      }
                      cueBall.move(65536, 0);
                  }
                  return;
              }
              if (event == 0) {
                  cueActor.sprite.animation = 0;
                  setSoftKeys(-1, 131093);
                  cueBall.done = false;
                  cueBall.offTable = false;
                  cueBall.spinX = 0;
                  cueBall.spinY = 0;
                  cueBall.sprite.setAnimation(2);
                  cueBall.state = 3;
                  setVector(savedCuePos, cueBall.posX, cueBall.posY);
                  // On the break the script starts from a fixed spot; otherwise it starts from the
                  // opponent character's spot. characterAiTable holds 14 ints per character, with entries
                  // 9 and 10 as x and y, so character 2 uses indices 37 and 38.
                  if (breakShot) {
                      cueBall.posX = 1196032;
                      cueBall.posY = -3112960;
                  } else {
                      cueBall.posX = characterAiTable[playerCharacters[1] * 14 + 9];
                      cueBall.posY = characterAiTable[playerCharacters[1] * 14 + 10];
                  }
                  hudDirty = true;
                  aiStateTop = 0;
                  aiStateStack[0] = 0;
                  runScript(0, 0, false);
                  hintSprite.setPosition(barX + 160, boardY + 136);
                  hintSprite.setAnimation(0);
                  hintSprite.enabled = false;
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
                  placeMarker.done = true;
                  hintSprite.hide();
                  hintTicks = 0;
                  clearTimer();
                  ballPlaced = true;
              }
              return;
          case 44:
              if (event == 1) {
                  handleStateEvent(stateStack[stackTop - 1], 1, false);
                  runScript(aiStateStack[aiStateTop], 1, true);
                  if (pausedInTurnMsg) {
                      pausedInTurnMsg = false;
                      hintSprite.show();
                      cueActor.sprite.show();
                  }
                  cueActor.update();
                  if (aiStateStack[aiStateTop] == -1 && hintSprite.animation != 2) {
                      hintSprite.setAnimation(2);
                      startTimer(500L);
                  } else if (hintTicks >= 3 && hintSprite.animation == 0) {
                      hintSprite.setAnimation(1);
                      hintSprite.enabled = true;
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
                      if (aiStateStack[aiStateTop] == -1 && isTimerDone()) {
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
                          power = shotPower;
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  pauseLocked = false;
                  setSoftKeys(-1, 131093);
                  pausedInTurnMsg = false;
                  aiStateTop = 0;
                  aiStateStack[0] = 0;
                  runScript(0, 0, false);
                  cueActor.update();
                  cueActor.sprite.show();
                  aimGuide.hide();
                  hintSprite.setPosition(barX + 160, boardY + 136);
                  hintSprite.setAnimation(0);
                  hintSprite.enabled = false;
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
                  drawScores(true, scoresScrollDown);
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
                  portraits[playerCharacters[0]].setMirrorAndAnchor(false, (byte) 1);
                  redraw(true);
                  loadHighScores();
                  setSoftKeys(131088, -1);
                  collectGarbageForPhase(1);
                  scoresScroll = 0;
                  scoresScrollDown = true;
                  drawScores(true, true);
                  startTimer(500L);
                  return;
              }
              if (event == 2) {
                  lastTouched = -1;
                  clearTimer();
                  redraw(true);
                  clearCaches();
                  loadMenuGraphics();
              }
              return;
          case 53:
              if (event == 1) {
                  if (titleLabel == null) {
                      titleLabel = allocLabel(loadString(58));
                      titleLabel.configure(39, 120, 15, -99, -99, 1, -99, 2, true);
                  }
                  titleLabel.show();
                  updateProfileMenu();
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[6]) != 0) {
                          // In delete mode the title label is disposed before dialog 28 asks for
                          // confirmation.
                          profileSlot = focusIndex;
                          if (rowToggle) {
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
                          if (!isProfileEmpty(focusIndex)) {
                              stopAudio();
                              try {
                                  Thread.sleep(50L);
                              } catch (Exception ex) {}
                              playConfirmSound(5);
                              try {
                                  Thread.sleep(250L);
                              } catch (Exception ex) {}
                              loadProfile(focusIndex);
                              prepareCareerMatch();
                              loadMode = 1;
                              resetStack(2);
                              return;
                          }
                          resetProfile(focusIndex);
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
                  focusIndex = 0;
                  rowToggle = false;
                  currentPlayer = 0;
                  // Entry 3 of the last used profile slot is set to 150 each time the list opens.
                  profiles[profileSlot][3] = 150;
                  for (int slot = 0; slot < 3; slot++) {
                      readProfile(slot);
                      loadPortrait(profiles[slot][1]);
                  }
                  drawProfileSlots(graphics);
                  setSoftKeys(131088, 131089);
                  if (titleLabel == null) {
                      titleLabel = allocLabel(loadString(58));
                      titleLabel.configure(39, 120, 15, -99, -99, 1, -99, 2, true);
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
                      shotEffectSprite.suspended = true;
                      portraits[playerCharacters[viewedPlayer]].suspended = true;
                      // shotBonusTexts and menuItems share indices: a non-null shotBonusTexts entry
                      // means the menuItems entry at that index belongs to the replay.
                      for (int item = 0; item < shotBonusTexts.length; item++) {
                          if (shotBonusTexts[item] != null) {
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
                  if (shotEffectSprite != null) {
                      if (shotEffectSprite.isAnimationDone() && shotEffectTimer > 0) {
                          shotEffectTimer -= frameDelta;
                          if (shotEffectTimer <= 0) {
                              shotEffectSprite.setAnimation(1);
                              shotEffectSprite.enabled = false;
                          }
                      }
                  } else {
                      shotEffectTimer -= frameDelta;
                  }
                  if (acceptInput) {
                      if (shotEffectSprite != null) {
                          if (shotEffectTimer <= 0 && shotEffectSprite.isAnimationDone()) {
                              popState();
                              return;
                          }
                      } else if (shotEffectTimer <= 0) {
                          popState();
                      }
                  }
                  return;
              }
              if (event == 0) {
                  showShotEffect();
                  return;
              }
              if (event == 2) {
                  if (shotEffectSprite != null) {
                      shotEffectSprite.hide();
                      shotEffectSprite = null;
                  }
                  shotEffectPending = false;
                  portraits[playerCharacters[currentPlayer]].animation = 0;
                  portraits[playerCharacters[currentPlayer]].suspended = true;
                  // With replayMode 5 the other player's portrait is reset as well.
                  if (shotEffect == 5) {
                      portraits[playerCharacters[1 - currentPlayer]].animation = 0;
                      portraits[playerCharacters[1 - currentPlayer]].suspended = true;
                  }
                  for (int item = 0; item < shotBonusTexts.length; item++) {
                      if (shotBonusTexts[item] != null) {
                          menuItems[item].hide();
                          disposeItem(menuItems[item]);
                          shotBonusTexts[item] = null;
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
                          aimGuide.enabled = false;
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
                                  if (!tutorialIntroShown) {
                                      tutorialIntroShown = true;
                                      queueMessage(65540, 0);
                                      setSoftKeys(-1, 131092);
                                      pushState(40);
                                      return;
                                  }
                                  tutorialActive = false;
                                  writeOptions();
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
                      aimGuide.enabled = false;
                  }
                  setupTutorial();
                  return;
              }
              if (event == 2) {
                  if (!aimGuide.enabled) {
                      guideSuppressed = false;
                      aimGuide.enabled = true;
                  }
                  clearOverlays();
                  resetMatchState();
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
                  refereeSprite.enabled = false;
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
                      placeBehindLine = true;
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
                      if (placeMarker.done) {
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
                  placeMarker.done = false;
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
                      playerNameLabels[0].x -= 4;
                      playerNameLabels[1].x += 4;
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
                      skipNextReset = true;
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
                  playerNameLabels[0].layer = 1;
                  playerNameLabels[1].layer = 1;
                  disposeItem(menuItems[0]);
                  disposeItem(menuItems[1]);
                  playerNameLabels[0].suspended = true;
                  playerNameLabels[1].suspended = true;
                  playerNameLabels[0].hide();
                  playerNameLabels[1].hide();
                  helpScreen.hide();
                  portraits[playerCharacters[0]].hide();
                  portraits[playerCharacters[1]].hide();
                  clearTimer();
                  redraw(true);
                  if (menuChoice == 1) {
                      saveProfile(profileSlot);
                      writeOptions();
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
                      // insertHighScore is true, or to the scores otherwise. Other types raise the
                      // career counter as the win screen does.
                      if (menuChoice == 1 && matchType != 4 && profiles[profileSlot][5] == 0) {
                          if (matchType == 1) {
                              profiles[profileSlot][0] = 3;
                              if (insertHighScore()) {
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
                              writeOptions();
                              resetStack(66);
                              return;
                          }
                          prepareCareerMatch();
                          matchType = 1;
                          profiles[profileSlot][5] = 3;
                          currentRules = profiles[profileSlot][2];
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
                      writeOptions();
                  }
                  clearOverlays();
                  clearTimer();
              }
              return;
          case 63:
              if (event == 1) {
                  if (isTimerDone() && breakBanner.animation != 1) {
                      breakBanner.setAnimation(1);
                      breakBanner.enabled = false;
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
                  breakBanner.enabled = false;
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
                              resetStack(37);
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
                  writeOptions();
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
                  // barX moves 24 px per frame and is clamped to 0 or 92. Going from 0 to 92
                  // takes 4 frames: 24, 48, 72, then 96 clamped to 92.
                  if (viewedPlayer == 0) {
                      barX += 24;
                      if (barX >= 92) {
                          barX = 92;
                          arrived = 1;
                      }
                  } else {
                      barX -= 24;
                      if (barX <= 0) {
                          barX = 0;
                          arrived = 1;
                      }
                  }
                  // Every actor still on the table is refreshed, because the view offset has
                  // changed.
                  for (Actor actor = liveListHead; actor != null; actor = actor.next) {
                      if (!actor.done) {
                          actor.update();
                      }
                  }
                  layoutPanels();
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
                  drawGrid(graphics);
                  layoutCredits();
                  if (textFrame == null) {
                      textFrame = new MenuItem();
                      textFrame.type = 78;
                      textFrame.layer = 2;
                      textFrame.suspended = false;
                  }
                  textFrame.show();
                  return;
              }
              if (event == 2) {
                  // menuItems holds one item per credit line and those items are disposed here.
                  // pageLines is dropped after its entries.
                  for (int line = 0; line < scrollRowCount; line++) {
                      disposeItem(menuItems[line]);
                  }
                  for (int line = 0; line < lineCount; line++) {
                      pageLines[line] = null;
                  }
                  pageLines = null;
                  pageText = null;
                  if (confirmWithSelect) {
                      collectGarbageForPhase(1);
                  } else {
                      collectGarbageForPhase(0);
                  }
                  collectGarbageForPhase(1);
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
                      if (grantCareerUnlocks(profiles[profileSlot][4] >> 1, true)) {
                          writeOptions();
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
                  drawWinningsSummary(graphics, profileSlot, matchType);
                  wager = 0;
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
                          scrollDownArrow.hide();
                      }
                      if (pageIndex == 0) {
                          scrollUpArrow.hide();
                      }
                  }
                  if (acceptInput) {
                      if ((keyState & ~previousKeys & keyMasks[3]) != 0 && pageIndex < pageCount - 1) {
                          pageIndex++;
                          redraw(true);
                          drawCentered(graphics, pageTitle, 120, 15, 0);
                          if (textScreenType == 2) {
                              drawLines(graphics, pageLines[pageIndex], 120, 40, 0);
                          } else {
                              drawStyledText(graphics, pageLines[pageIndex], 10, 40, 0);
                          }
                          // Reaching page 1 brings the up arrow back.
                          if (pageCount > 1 && pageIndex == 1) {
                              scrollUpArrow.show();
                          }
                      }
                      if ((keyState & ~previousKeys & keyMasks[2]) != 0 && pageIndex > 0) {
                          pageIndex--;
                          redraw(true);
                          drawCentered(graphics, pageTitle, 120, 15, 0);
                          if (textScreenType == 2) {
                              drawLines(graphics, pageLines[pageIndex], 120, 40, 0);
                          } else {
                              drawStyledText(graphics, pageLines[pageIndex], 10, 40, 0);
                          }
                          // Reaching the second-to-last page brings the down arrow back.
                          if (pageCount > 1 && pageIndex == pageCount - 2) {
                              scrollDownArrow.show();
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
                      scrollDownArrow.setPosition(120, 310);
                      scrollUpArrow.setPosition(120, 8);
                      scrollUpArrow.layer = 7;
                      scrollDownArrow.layer = 7;
                      scrollDownArrow.show();
                  }
                  // From here on, pageCount is the number of pages actually filled, and paging
                  // starts at the first one.
                  pageCount = pageIndex;
                  pageIndex = 0;
                  drawCentered(graphics, pageTitle, 120, 15, 0);
                  if (textScreenType == 2) {
                      drawLines(graphics, pageLines[pageIndex], 120, 40, 0);
                      return;
                  }
                  drawStyledText(graphics, pageLines[pageIndex], 10, 40, 0);
                  return;
              }
              if (event == 2) {
                  redraw(true);
                  pageLines = null;
                  pageTitle = null;
                  pageText = null;
                  collectGarbageForPhase(0);
                  scrollUpArrow.hide();
                  scrollDownArrow.hide();
              }
              return;
          case 70:
              if (event == 1) {
                  if (acceptInput) {
                      if (pageText != null) {
                          if (focusIndex == 1 && (menuChoice == 7 || menuChoice == 10)) {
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
                      hideHudPanels();
                      if (targetBallIcons[currentPlayer].isVisible()) {
                          targetBallIcons[currentPlayer].hide();
                      }
                  }
                  // Selection 0, 1 or 2 picks the text. Choice 1 in matchType 4 uses the current
                  // opponent (titles 75 + index, bodies 91 + index); otherwise it uses the rule
                  // set.
                  switch (focusIndex) {
                      case 0:
                          pageTitle = loadString(49);
                          pageText = loadString(53);
                          hideHudPanels();
                          return;
                      case 1:
                          if (menuChoice != 7 && menuChoice != 10) {
                              hideHudPanels();
                              if (matchType == 4) {
                                  pageTitle = loadString(75 + opponentIndex);
                                  pageText = loadString(91 + opponentIndex);
                                  return;
                              }
                              pageTitle = loadString(196608 + (ruleSet << 1));
                              pageText = loadString(196608 + (ruleSet << 1) + 1);
                              return;
                          }
                          pageTitle = loadString(196608 + (ruleSet << 1));
                          pageText = loadString(196608);
                          return;
                      case 2:
                          hideHudPanels();
                          pageTitle = loadString(122);
                          pageText = loadString(123);
                          break;
                      default:
                          break;
                  }
                  return;
              }
              if (event == 2) {
                  // The game resumes on leave only when the main menu screen is not showing.
                  if (!inMainMenuScreen) {
                      showHudPanels();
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
                      if (isSpecialMode() && matchType == 4) {
                          targetBallIcons[currentPlayer].show();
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
                              if ((toss = randomInt(2)) == tossChoice) {
                                  currentPlayer = 0;
                              } else {
                                  currentPlayer = 1;
                              }
                              coinSprite.enabled = false;
                              coinSprite.setAnimation(toss == 0 ? 3 : 1);
                              startTimer(3000L);
                              return;
                          }
                      } else {
                          // When that animation ends, the coin steps to the next one (4 or 2), and
                          // the caption follows from it: 131100 for animation 2, 131101 otherwise.
                          if (coinSprite.isAnimationDone() && !coinResultShown) {
                              coinResultShown = true;
                              coinSprite.enabled = false;
                              coinSprite.setAnimation(coinSprite.animation + 1);
                              drawCentered(graphics, loadString(coinSprite.animation == 2 ? 131100 : 131101), 120, 187, 0);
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
                  coinSprite.enabled = false;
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
                  currentRules = 1;
                  // Leaving sets the table up for play at currentRules 1 and chooses the match type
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
                      if (grantCareerUnlocks(profiles[profileSlot][4] >> 1, true)) {
                          writeOptions();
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
                  // divisible by 8 and is shown while bit 3 of blinkPhase is clear.
                  if ((blinkPhase & 7) == 0) {
                      if ((blinkPhase & 8) == 0) {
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
                  menuItems[0] = allocLabel(loadString(131072));
                  menuItems[0].configure(39, 120, 240, -99, -99, 1, -99, -99, false);
                  inGame = false;
                  stopMatchSounds(0);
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
                      errorLabel = allocLabel(loadString(983041));
                      errorLabel.configure(39, 120, 160, -99, -99, 1, 8, 2, false);
                      errorLabel.show();
                  }
                  confirmPanel.show();
                  return;
              }
              if (event == 2) {
                  confirmPanel.hide();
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
                      switch (focusIndex) {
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
                      loadPendingResources(-1);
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
                          caption = loadString(131145);
                          break;
                      case 1:
                          caption = loadString(131146);
                          break;
                      case 2:
                          caption = loadString(131147);
                          break;
                      case 3:
                      case 4:
                      case 5:
                      case 6:
                          caption = loadString(131147);
                          graphics.drawImage(this.shopBanner, 120, 40, 17);
                          graphics.setColor(267386880);
                          graphics.drawString(wrapText(loadString(131149), 240), 120, 70, 17);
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
                          if (isUrlEnabled(pack)) {
                              if (pack == shopSelection) {
                                  graphics.setColor(-1);
                                  graphics.drawRect(40, 108 + row * 34, 160, 28);
                              }
                              drawStyledText(graphics, wrapText(loadString(packTextIds[pack - 3]), 240), 60, textY, 0);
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
                      drawLines(graphics, wrapText(caption, 240), 120, 280, 0);
                  }
                  // The buy button appears only on the three preview pages.
                  if (canBuy && shopSelection < 3) {
                      String label;
                      measureText(label = loadString(131140));
                      graphics.setClip(88, 143, 64, 34);
                      graphics.setColor(-65536);
                      graphics.fillRect(88, 143, 64, 34);
                      drawLines(graphics, label, 120, 149, 0);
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
                      writeOptions();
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
                  loadPendingResources(-1);
                  shopImagesPending = true;
                  collectGarbage();
              }
              break;
          default:
              break;
      }
  }


    private AudioClip[] soundClips = new AudioClip[14];
    private byte playingClipId;
    private int currentMusicTrack;
    public static int[] keyBuffer = new int[16];
    public static int menuSelection;
    public static int currentLevel;
    public static int fadeDirection = 0;
    public int pendingState;
    public static int speedFactor = 1;
    public static int currentTouchIndex;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int scoreValue;
    public static boolean hudDirty;
    public static boolean blitTableOnly;
    public static long timerEnd;
    public static int drawY;
    public boolean isAppRunning = true;
    public boolean isActivated;
    public static boolean musicPausedByHide;
    public static Image offscreenImage;
    public volatile boolean isPaintingFrame;
    public long lastFrameMillis;
    public static int frameDelta;
    public boolean isTesting;
    public static long lastLoopMillis;
    private static int sleepBudget;
    public static boolean cheatsActive;

    // Leaves the topmost state and drops it from the stack
    private final void popState()
    {
        handleStateEvent(stateStack[stackTop], 2, false);
        stateStack[stackTop--] = -1;
    }

    // Leaves every stacked state and starts the given one as the only state
    private final void resetStack(int stateId)
    {
        while (stackTop > 0)
        {
            handleStateEvent(stateStack[stackTop], 2, false);
            stateStack[stackTop--] = -1;
        }
        // The base state also gets event 2 before it is replaced, so every state that was on the
        // stack is left once.
        handleStateEvent(stateStack[0], 2, false);
        stateStack[0] = stateId;
        handleStateEvent(stateId, 0, false);
    }

    /**
     * Event 0 enters a state, event 1 runs one frame from paint, and event 2 leaves it. history
     * has eight slots, so the stack may hold at most eight states counting the base.
     */
    private final void pushState(int stateId)
    {
        stackTop++;
        stateStack[stackTop] = stateId;
        handleStateEvent(stateId, 0, false);
    }

    // Replaces the topmost state with the given one
    private final void replaceState(int stateId)
    {
        handleStateEvent(stateStack[stackTop], 2, false);
        stateStack[stackTop] = stateId;
        handleStateEvent(stateId, 0, false);
    }

    /**
     * Only the slot at aiStateTop changes, and the new sub-state gets its enter event (0).
     */
    private final void setSubState(int stateId)
    {
        aiStateStack[aiStateTop] = stateId;
        runScript(stateId, 0, false);
    }

    public GameCanvas()
    {
        random = new Random();
        setFullScreenMode(true);
        Display.getDisplay(GloftCHPO.instance).setCurrent(this);
        
        initialize();
        
        (new Thread(this)).start();
        // The delay is set before keyRepeatThread.start, so its first pass already uses it.
        keyRepeatThread.pollDelay = 5L;
        keyRepeatThread.start();
    }

    public final void activate()
    {
        if(GloftCHPO.paused)
            Display.getDisplay(GloftCHPO.instance).setCurrent(this);
        // On first activation only, this builds the 240x320 back buffer that paint copies to the
        // screen. It then enters state 0 as the only stacked state.
        if(offscreenImage == null)
        {
                offscreenImage = Image.createImage(240, 320);
                graphics = offscreenImage.getGraphics();
        
            initResourceTables();
            stackTop = 0;
            stateStack[0] = 0;
            handleStateEvent(0, 0, false);
        }

        GloftCHPO.paused = false;
        isActivated = true;
        repaint();
    }

    public final void run()
    {
        while(isAppRunning && GloftCHPO.instance != null) 
        {
            // paint sets isPaintingFrame while a frame is in progress. This pass yields once before
            // asking for another repaint.
            if(isPaintingFrame)
                Thread.yield();
            
            GloftCHPO.instance.running = true;
            lastLoopMillis = System.currentTimeMillis();
            if(GloftCHPO.instance.running) 
            {
                if(GloftCHPO.paused)
                {
                    try {
                        Thread.sleep(200L);
                        continue;
                    }
                    catch(Exception ex) {
                        continue;
                    }
                }
                long ms = System.currentTimeMillis();
                loopPassMillis = (int)(ms - lastLoopMillis);
                
                // Each pass counts as at least 40 ms, so the 2000 ms budget below runs out after
                // at most 50 passes (2000 / 40). The loop then sleeps 55 ms and refills the
                // budget.
                if(loopPassMillis < 40)
                    loopPassMillis = 40;
                
                lastLoopMillis = ms;
                try { repaint(); } catch(Exception ex) { } // the emulator may throw on concurrent repaints
                sleepBudget -= loopPassMillis;
                if(sleepBudget <= 0)
                {
                    sleepBudget = 2000;
                    try 
                    {
                        Thread.sleep(55L);
                    }
                    catch(Exception ex) { }
                }
            }
        }
        if(GloftCHPO.instance != null)
            GloftCHPO.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics)
    {
        // isPaintingFrame stops a frame from starting inside another one. It is cleared at the end
        // even if the frame threw.
        if(!isPaintingFrame && !GloftCHPO.paused)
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
                    isPaintingFrame = true;
                    try
                    {
                        waitFrame();
                        pollKeys(true);
                        // Only the topmost state gets event 1 each frame. States below it stay
                        // idle until the ones above are popped.
                        handleStateEvent(stateStack[stackTop], 1, true);
                    }
                    catch(Exception ex) { }
                    try
                    {
                        MenuItem.render(null, true);
                        MenuItem.render(GameCanvas.graphics, true);
                        // While blitTableOnly is set, only a 127x312 area offset from barX and
                        // boardY is copied from the back buffer.
                        if(blitTableOnly)
                            graphics.setClip(barX + 10, boardY + 8, 127, 312);
                        graphics.drawImage(offscreenImage, shakeOffset, drawY, 20);
                    }
                    catch(Exception ex) { }
                    try
                    {
                        MenuItem.render(null, false);
                        MenuItem.render(graphics, false);
                    }
                    catch(Exception ex) { }
                    
                    backdropRedrawn = false;
                    
                    try
                    {
                        // State 2 shows a "Loading" caption centred at x 120, near the bottom of
                        // the 240x320 screen.
                        if(stateStack[stackTop] == 2)
                        {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0xffffff);
                            graphics.setFont(Font.getFont(0, 0, 8));
                            graphics.drawString("Loading", 120, 290, 0x11);
                        }
                        
                        if(hudDirty)
                        {
                            drawRestart(graphics);
                            hudDirty = false;
                        }
                    }
                    catch(Exception ex) { }
                    
                    try
                    {
                        drawOverlay(graphics);
                    }
                    catch(Exception ex) { }
                    
                    GloftCHPO.justResumed = false;
                }
            }
            catch(Exception ex) { }
            isPaintingFrame = false;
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
        // cpuSearching is set.
        for(frameDelta = (int)(currentTime - lastFrameMillis); frameDelta < 33 && !cpuSearching;)
        {
            Thread.yield();
            currentTime = System.currentTimeMillis();
            frameDelta = (int)(currentTime - lastFrameMillis);
        }
    }

   
    public final void showNotify()
        {
            if (isActivated)
            {
                // currentTime still holds the last frame's time, so timerEnd moves on by the pause.
                if (timerEnd != 0L)
                    timerEnd = timerEnd - currentTime + System.currentTimeMillis();
                currentTime = System.currentTimeMillis();
                GloftCHPO.justResumed = true;
                GloftCHPO.paused = false;
                if (musicPausedByHide)
            	{   
                    resumeSound();
                    musicPausedByHide = false;
            	}
                // lastTick -1 marks that no key is held, the same as in keyReleased.
                lastTick = -1L;
                keyQueueHead = keyQueueTail;
                keyState = 0;
                previousKeys = 0;
                repeatElapsed = 0;
                keyState ^= keyState;
                isFlashEnabled = true;
            }
        }

    public final void hideNotify()
    {
    	GloftCHPO.paused = true;
        try
        {
            if (inGame && ((shotEffectSprite == null) || ((shotEffectSprite != null) && (!shotEffectSprite.isVisible()))))
                pauseRequested = true;
        }
        catch (Exception ex)
        {
        }
        // Hiding during state 28 points the cursor at ball index 1 and opens the menu, so the game
        // comes back with it shown.
        if (stateStack[stackTop] == 28)
        {
            currentTouchIndex = 2;
            focusIndex = 1;
            menuCursor.clearBehind(graphics, 0, 0);
            choiceLabels[focusIndex].visible = true;
            menuCursor.frame = (choiceLabels[focusIndex].frame + focusIndex);
            menuCursor.visible = true;
            redraw(true);
        }

        // Sound is paused only when the playing id matches currentMusicTrack. musicPausedByHide then
        // tells showNotify to resume it.
        if (getCurrentSoundId() == currentMusicTrack) 
        {
        	musicPausedByHide = true;
        	pauseSound();
        }
        lastTick = -1L;
        keyQueueHead = keyQueueTail;
        keyState = 0;
        previousKeys = 0;
        repeatElapsed = 0;
    }
    
 
    public final void keyPressed(int i)
    {
            pushKeyEvent(keyToFlag(i), 1);
            // lastTick holds the press time while a key is down and is -1 after release.
            elapsedMillis = currentTime;
            lastTick = currentTime;
            // Keys -6 and -7 still go through pushKeyEvent but are kept from the keyRepeatThread.
            if ((i != -6) && (i != -7))
                keyRepeatThread.lastKey = i;
    }

    public final void keyReleased(int i)
    {
            pushKeyEvent(keyToFlag(i), 0);
            lastTick = -1L;
            if ((i != -6) && (i != -7))
                keyRepeatThread.releaseKey(i);
    }

    /**
     * Queues a press without touching the timing fields or the keyRepeatThread.
     */
    public final void pressKey(int i)
    {
            pushKeyEvent(keyToFlag(i), 1);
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
      runLoadStep(i);
    runLoadStep(91);
    
    loadPendingResources(-1);  
    
    cheatsActive = true;
  }
  
  public final void disableCheats()
  {
    // Sprite references are dropped before their resources are released. The released ids match
    // the first seven that enableCheats requests.
    for (int i=0; i<=5; i++)
      shotEffectSprites[i] = null; 
    resultBanner = null;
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




























    // Each slot: [0] owner, [1] point, [2] direction, [3] parent slot, [4] cached result




















    // 9 rows of 14 entries: fixed-point percentages, fixed-point values and single bytes
    public static final void loadTables() {
        int offset = 0;
        byte[] bytes = loadBytes(17);
        characterAiTable = new int[126];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 14; j++) {
                if (j <= 6) {
                    // Columns 0-6 and 11 are percentages turned into 1/16384 fixed point: 50
                    // becomes 8192 (0.5).
                    characterAiTable[i * 14 + j] = (readInt32(bytes, offset) << 14) / 100;
                    offset += 4;
                } else if (j == 11) {
                    characterAiTable[i * 14 + j] = (readInt32(bytes, offset) << 14) / 100;
                    offset += 4;
                } else if (j <= 10) {
                    // Columns 7-10 are whole numbers moved to fixed point: 3 becomes 49152.
                    characterAiTable[i * 14 + j] = readInt32(bytes, offset) << 14;
                    offset += 4;
                } else {
                    // Columns 12 and 13 are single unsigned bytes. Each row therefore reads twelve
                    // four-byte ints and two bytes, 50 bytes, and all nine rows read 450.
                    characterAiTable[i * 14 + j] = bytes[offset++] & 0xff;
                }
            }
        }
        addPocketSlots();
    }

    /**
     * Appends a slot at shotSlotCount and returns its index. The point and direction arrays are
     * kept once allocated and refilled on later calls, and null inputs give zero vectors. presetResult
     * becomes the cached result and parentSlot the parent. Callers must keep shotSlotCount below 60.
     */
    public static final int addSlot(Actor actor, int[] slotPoint, int[] slotDirection, int[] presetResult, Object[] parentSlot) {
        Object[] newSlot = GameCanvas.shotSlots[GameCanvas.shotSlotCount];
        newSlot[0] = actor;
        if (newSlot[1] == null) {
            newSlot[1] = new int[2];
        }
        if (slotPoint != null) {
            copyVectorInto((int[])newSlot[1], slotPoint);
        }
        else {
            setVector((int[])newSlot[1], 0, 0);
        }
        if (newSlot[2] == null) {
            newSlot[2] = new int[2];
        }
        if (slotDirection != null) {
            copyVectorInto((int[])newSlot[2], slotDirection);
        }
        else {
            setVector((int[])newSlot[2], 0, 0);
        }
        newSlot[4] = presetResult;
        newSlot[3] = parentSlot;
        return GameCanvas.shotSlotCount++;
    }

    /**
     * shotPieces holds 8 pieces of three ints: slot index, gain and weight. Callers keep shotPieceCount
     * below 8.
     */
    public static final int addPiece(int pieceSlotIndex) {
        GameCanvas.shotPieces[GameCanvas.shotPieceCount * 3 + 0] = pieceSlotIndex;
        return GameCanvas.shotPieceCount++;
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
        final int[] parentResult = (int[])parent[4];
        final int[] linkDirection = copyVector((int[])slot[2]);
        final Actor owner = (Actor)parent[0];
        final int[] parentDirection = copyVector((int[])parent[2]);
        result[1] = vectorLength(linkDirection);
        result[2] = parentResult[2];
        normalize(linkDirection);
        normalize(parentDirection);
        int dot = 16384;
        if (owner.kind == 8) {
            // Kind 8 doubles the parent's spread: ((s << 28) / 8192) >> 14 is s * 16384 / 8192, so
            // 1638 becomes 3276.
            result[2] = (int)(((long)parentResult[2] << 28) / 8192L >> 14);
        }
        else if (owner.kind == 1) {
            if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                dot = dotProduct(linkDirection, parentDirection);
            }
            if (dot <= 0) {
                return result[0] = 0;
            }
            // Both directions are unit length, so dot is the cosine in 1/16384 units. A dot of
            // 8192 doubles the spread and halves the gain, and a dot at or below zero drops the
            // link. If the parent has no direction, dot stays 1.0.
            result[2] = (int)(((long)result[2] << 28) / dot >> 14);
            result[0] = (int)((long)parentResult[0] * dot >> 14);
        }
        // Attenuation uses this link's own length. The parent's accumulated length is added only
        // afterwards, so result[1] ends as the total length up to here.
        result[2] = Actor.attenuate(result[2], result[1]);
        final int[] array = result;
        final int n = 1;
        array[n] += parentResult[1];
        // A spread above 2.0 (32768) zeroes the gain but keeps the cached lengths.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        slot[4] = result;
        return result[0];
    }

    /**
     * Returns gain times weight for piece pieceIndex and stores both in the piece.
     */
    public final int calculateWeight(final int pieceIndex) {
        final int pieceBase = pieceIndex * 3;
        final Object[] slot = shotSlots[shotPieces[pieceBase + 0]];
        Actor owner = (Actor)((Object[])slot[3])[0];
        shotPieces[pieceBase + 1] = computeGain(slot);
        if (shotPieces[pieceBase + 1] == 0) {
            return shotPieces[pieceBase + 2] = 0;
        }
        // Gains below column 6 of the current player's row are discarded before the chain walk.
        if (shotPieces[pieceBase + 1] < characterAiTable[playerCharacters[currentPlayer] * 14 + 6]) {
            return shotPieces[pieceBase + 2] = 0;
        }
        int hasBank = 0;
        int chainLinks = -1;
        int chainLength = 0;
        // Walk from this slot back to the root. chainLength sums link lengths and chainLinks counts slots minus
        // one. A kind 1 actor becomes the owner passed to addCollisionPair for the next link; other
        // kinds are reported against the current owner without replacing it.
        Object[] chainSlot = shotSlots[shotPieces[pieceBase + 0]];
        cameraMode = 0;
        while (chainSlot != null) {
            Actor actor = (Actor)chainSlot[0];
            chainLength += vectorLength((int[])chainSlot[2]);
            ++chainLinks;
            if (actor.kind == 8) {
                hasBank = 1;
            }
            if (owner != null && actor != null) {
                if (actor.kind != 1) {
                    addCollisionPair(owner, actor);
                    actor = owner;
                }
                else {
                    addCollisionPair(actor, owner);
                }
            }
            owner = actor;
            chainSlot = (Object[])chainSlot[3];
        }
        evaluateShot();
        shotPieces[pieceBase + 2] = 16384;
        // Flag 0x8 sets the weight to 4.0 and bypasses every other flag modifier below.
        if ((GameCanvas.flags & 0x8) != 0x0) {
            final int[] array2 = shotPieces;
            final int n5 = pieceBase + 2;
            array2[n5] <<= 2;
        }
        else {
            if ((GameCanvas.flags & 0x40) != 0x0) {
                final int[] array3 = shotPieces;
                final int n6 = pieceBase + 2;
                array3[n6] >>= 1;
            }
            if ((GameCanvas.flags & 0x2000) == 0x0 && GameCanvas.currentRules != 2) {
                final int[] array4 = shotPieces;
                final int n7 = pieceBase + 2;
                array4[n7] >>= 1;
            }
            else if ((GameCanvas.flags & 0x2000) == 0x0 && (GameCanvas.flags & 0x20000) == 0x0 && GameCanvas.currentRules == 2) {
                final int[] array5 = shotPieces;
                final int n8 = pieceBase + 2;
                array5[n8] >>= 1;
            }
            if ((GameCanvas.flags & 0x40000) != 0x0 || (GameCanvas.flags & 0x4000) != 0x0) {
                final int[] array6 = shotPieces;
                final int n9 = pieceBase + 2;
                array6[n9] >>= 1;
            }
            if ((GameCanvas.flags & 0x2) != 0x0) {
                final int[] array7 = shotPieces;
                final int n10 = pieceBase + 2;
                array7[n10] >>= 1;
            }
            if ((GameCanvas.flags & 0x20) != 0x0) {
                final int[] array8 = shotPieces;
                final int n11 = pieceBase + 2;
                array8[n11] >>= 2;
            }
            else if ((GameCanvas.flags & 0x10) != 0x0) {
                // Without 0x20, flag 0x10 rules the piece out entirely.
                return shotPieces[pieceBase + 2] = 0;
            }
        }
        if (hasBank != 0) {
            final int[] array9 = shotPieces;
            final int n12 = pieceBase + 1;
            // Any kind 8 actor in the chain halves the gain.
            array9[n12] = (int)(shotPieces[pieceBase + 1] * 8192L >> 14);
        }
        if (chainLength > 0) {
            final int[] array10 = shotPieces;
            final int n13 = pieceBase + 1;
            // Length penalty: ((chainLength << 28) / 41943040) >> 14 is chainLength / 2560, so a total length of
            // 256.0 (4194304) leaves 0.9 of the gain (14746).
            array10[n13] = (int)((long)shotPieces[pieceBase + 1] * (16384 - (int)(((long)chainLength << 28) / 41943040L >> 14)) >> 14);
        }
        if (chainLinks > 1) {
            final int[] array11 = shotPieces;
            final int n14 = pieceBase + 1;
            // 4398046511104 is 2^42, so the factor is 16384 / (chainLinks - 1). A direct shot (chainLinks = 1) or
            // one bank (chainLinks = 2) keeps full gain, and each further link divides it.
            array11[n14] = (int)((long)shotPieces[pieceBase + 1] * (int)(4398046511104L / (chainLinks - 1 << 14) >> 14) >> 14);
        }
        int pieceScore = shotPieces[pieceBase + 1];
        // Runs once, so the result is gain times weight.
        for (int i = 2; i < 3; ++i) {
            pieceScore = (int)((long)pieceScore * shotPieces[pieceBase + i] >> 14);
        }
        return pieceScore;
    }

    public static final void aimAtPiece(final int pieceIndex) {
        final Object[] slot = shotSlots[shotPieces[pieceIndex * 3 + 0]];
        final int[] slotResult = (int[])slot[4];
        if (ballInHand) {
            Object[] parentSlot;
            if ((parentSlot = (Object[])slot[3]) != null) {
                final Actor actor = (Actor)parentSlot[0];
                // With a target, the aim points from cueBall to the parent slot's actor. A
                // slot with no parent uses its stored direction.
                setVector(cueAimDirection, actor.posX - cueBall.posX, actor.posY - cueBall.posY);
            }
            else {
                copyVectorInto(cueAimDirection, (int[])slot[2]);
            }
        }
        else {
            copyVectorInto(cueAimDirection, (int[])slot[2]);
        }
        final int opponentCharacter = playerCharacters[currentPlayer];
        final int maxAimError = GameCanvas.characterAiTable[opponentCharacter * 14 + 11];
        if (maxAimError != 0) {
            // Masking with 0xFFFFFF keeps the random value non-negative, so the remainder is never
            // negative. A column 11 value of 0 leaves the aim unrotated.
            final int aimError = maxAimError - (random.nextInt() & 0xFFFFFF) % ((maxAimError << 1) - 1);
            rotateVector(cueAimDirection, aimError);
        }
        shotPower = computeShotPower(slotResult[2]);
        setVector(cueTipOffset, 0, 0);
        jumpShotOn = false;
    }

    public static final boolean canReach(final Actor actor) {
        actor.probe.probing = 1;
        int contactTime;
        // Only the vertical component decides the split. Above 108.0 (1769472) the move is swept
        // in two halves, the second from the midpoint and only if the first passes. The probe then
        // returns to the actor's position and the velocity is doubled again.
        if (Math.abs(actor.probe.velocity[1]) > 1769472) {
            // long moves are checked in two halves
            setVector(actor.probe.velocity, actor.probe.velocity[0] >> 1, actor.probe.velocity[1] >> 1);
            if ((contactTime = Actor.sweep(Actor.ballProbes, 1024, false, true, false)) >= 1016) {
                actor.probe.setPosition(actor.probe.posX + actor.probe.velocity[0], actor.probe.posY + actor.probe.velocity[1]);
                contactTime = Actor.sweep(Actor.ballProbes, 1024, false, true, false);
                actor.probe.setPosition(actor.posX, actor.posY);
            }
            setVector(actor.probe.velocity, actor.probe.velocity[0] << 1, actor.probe.velocity[1] << 1);
        }
        else {
            contactTime = Actor.sweep(Actor.ballProbes, 1024, false, true, false);
        }
        actor.probe.probing = 0;
        // A sweep result of 1016 or more counts as reachable.
        if (contactTime >= 1016) {
            return true;
        }
        return false;
    }

    // Tries a path to the slot's point via each of the four edges of the play area.
    public final void tryBankShots(final Actor actor, final Object[] targetSlot) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        final int[] probeVelocity = actor.probe.velocity;
        actor.probe.velocity[1] = 0;
        probeVelocity[0] = 0;
        final int[] targetPoint;
        if ((targetPoint = (int[])targetSlot[1])[0] >= 364544 && targetPoint[0] <= 2043904 && targetPoint[1] >= -3895296 && targetPoint[1] <= -331776) {
            final int[] edgePoint = new int[2];
            for (int i = 0; i < 4; ++i) {
                // Each accepted bank adds two slots to a 60-slot table, so work stops at 58.
                if (GameCanvas.shotSlotCount >= 58) {
                    actor.probe.velocity[0] = 0;
                    actor.probe.velocity[1] = 0;
                    return;
                }
                actor.probe.setPosition(actor.posX, actor.posY);
                switch (i) {
                    case 0: {
                        final int n = targetPoint[1] - actor.probe.posY;
                        final int n2 = 364544 - actor.probe.posX;
                        final int n3 = n2 + 364544 - targetPoint[0];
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
                        final int n5 = targetPoint[0] - actor.probe.posX;
                        final int n6 = -331776 - actor.probe.posY;
                        final int n7 = n6 - 331776 - targetPoint[1];
                        edgePoint[0] = actor.probe.posX + (int)((long)n5 * (int)(((long)n6 << 28) / n7 >> 14) >> 14);
                        edgePoint[1] = -331776;
                        break;
                    }
                    case 2: {
                        final int n8 = targetPoint[1] - actor.probe.posY;
                        final int n9 = 2043904 - actor.probe.posX;
                        final int n10 = n9 + 2043904 - targetPoint[0];
                        edgePoint[0] = 2043904;
                        edgePoint[1] = actor.probe.posY + (int)((long)n8 * (int)(((long)n9 << 28) / n10 >> 14) >> 14);
                        break;
                    }
                    case 3: {
                        final int n12 = targetPoint[0] - actor.probe.posX;
                        final int n13 = -3895296 - actor.probe.posY;
                        final int n14 = n13 + (-3895296 - targetPoint[1]);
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
                    setVector(actor.probe.velocity, targetPoint[0] - edgePoint[0], targetPoint[1] - edgePoint[1]);
                    if (!canReach(actor)) {
                        continue;
                    }
                    // canReach may leave the probe at the actor's own position after a split
                    // check, so the bank point and second leg are set again before they are
                    // recorded.
                    actor.probe.setPosition(edgePoint[0], edgePoint[1]);
                    setVector(actor.probe.velocity, targetPoint[0] - edgePoint[0], targetPoint[1] - edgePoint[1]);
                    // The bank slot hangs off the target slot and the actor's slot hangs off the
                    // bank slot, giving a chain that computeGain walks back to the target.
                    final int bankSlot = addSlot(Actor.bouncePoint, edgePoint, actor.probe.velocity, null, targetSlot);
                    actor.probe.setPosition(actor.posX, actor.posY);
                    setVector(actor.probe.velocity, edgePoint[0] - actor.probe.posX, edgePoint[1] - actor.probe.posY);
                    final int shooterSlot = addSlot(actor, null, actor.probe.velocity, null, GameCanvas.shotSlots[bankSlot]);
                    if (actor != cueBall || GameCanvas.shotPieceCount >= 8) {
                        final int[] checkPoint = (int[])GameCanvas.shotSlots[shooterSlot][1];
                        setVector(actor.probe.velocity, edgePoint[0] - actor.probe.posX, edgePoint[1] - actor.probe.posY);
                        actor.probe.posX = actor.posX;
                        actor.probe.posY = actor.posY;
                        copyVectorInto(checkPoint, actor.probe.velocity);
                        normalize(checkPoint);
                        // The check point lies 8.5 units (139264) behind the actor, against its
                        // direction of travel. If it falls outside the play area, the slots are
                        // dropped.
                        scaleVector(checkPoint, -139264);
                        setVector(checkPoint, actor.probe.posX + checkPoint[0], actor.probe.posY + checkPoint[1]);
                        if (checkPoint[0] < 364544 || checkPoint[0] > 2043904 || checkPoint[1] < -3895296 || checkPoint[1] > -331776) {
                            // These are the last two slots added, so lowering the count removes
                            // them. Nothing may be added between the addSlot calls and this undo.
                            GameCanvas.shotSlotCount -= 2;
                        }
                    }
                    else {
                        final int newPiece = addPiece(shooterSlot);
                        final int pieceScore;
                        // A zero weight drops the piece and its slots. Otherwise the best weight
                        // and its piece index are kept in bestPieceScore and bestPieceIndex.
                        if ((pieceScore = this.calculateWeight(newPiece)) == 0) {
                            --GameCanvas.shotPieceCount;
                            GameCanvas.shotSlotCount -= 2;
                        }
                        else if (GameCanvas.bestPieceScore < pieceScore) {
                            GameCanvas.bestPieceScore = pieceScore;
                            GameCanvas.bestPieceIndex = newPiece;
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
     * the same drop rules as tryBankShots.
     */
    public final void tryDirectShot(final Actor actor, final Object[] targetSlot) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        final int[] probeVelocity = actor.probe.velocity;
        actor.probe.velocity[1] = 0;
        probeVelocity[0] = 0;
        final int[] targetPoint = (int[])targetSlot[1];
        setVector(actor.probe.velocity, targetPoint[0] - actor.probe.posX, targetPoint[1] - actor.probe.posY);
        if (canReach(actor)) {
            final int shotSlot = addSlot(actor, null, actor.probe.velocity, null, targetSlot);
            if (actor != cueBall) {
                final int[] checkPoint;
                (checkPoint = (int[])GameCanvas.shotSlots[shotSlot][1])[0] = actor.probe.velocity[0];
                checkPoint[1] = actor.probe.velocity[1];
                normalize(checkPoint);
                scaleVector(checkPoint, -139264);
                checkPoint[0] = actor.probe.posX + checkPoint[0];
                checkPoint[1] = actor.probe.posY + checkPoint[1];
                if (checkPoint[0] < 364544 || checkPoint[0] > 2043904 || checkPoint[1] < -3895296 || checkPoint[1] > -331776) {
                    --GameCanvas.shotSlotCount;
                }
            }
            else {
                final int newPiece = addPiece(shotSlot);
                final int pieceScore;
                if ((pieceScore = this.calculateWeight(newPiece)) == 0) {
                    --GameCanvas.shotPieceCount;
                    --GameCanvas.shotSlotCount;
                }
                else if (GameCanvas.bestPieceScore < pieceScore) {
                    GameCanvas.bestPieceScore = pieceScore;
                    GameCanvas.bestPieceIndex = newPiece;
                }
            }
        }
        actor.probe.velocity[1] = (actor.probe.velocity[0] = 0);
    }

    public static final int computeShotPower(final int n) {
        int n2;
        // The rate is n times column 2 plus column 5 times a random fraction from 0 to
        // 16368/16384. Below zero it becomes 819 (0.05), and above 16384 it is capped at 1.0.
        if ((n2 = (int)((long)n * characterAiTable[playerCharacters[currentPlayer] * 14 + 2] >> 14) + (int)((long)characterAiTable[playerCharacters[currentPlayer] * 14 + 5] * ((random.nextInt() & 0x3FF) << 14 >> 10) >> 14)) < 0) {
            n2 = 819;
        }
        else if (n2 > 16384) {
            n2 = 16384;
        }
        return n2;
    }

    public static final void addPocketSlots() {
        int lastSlot = 0;
        final int[] rootResult = { 16384, 0, 1638, 16384 };
        GameCanvas.shotSlotCount = 0;
        for (Actor target = Actor.firstPocket; target != null; target = target.next) {
            // All root slots share one result array (gain 1.0, length 0, spread 1638), so
            // computeGain stops at them.
            lastSlot = addSlot(target, target.anchor, null, rootResult, null);
        }
        slotRanges[0][0] = 0;
        // If there are no targets, the end of range 0 stays 0.
        slotRanges[0][1] = lastSlot;
    }

    // Adds the actor of the given group and four points around it.
    public static final void buildNeighbors(final int ballGroup) {
        int lastSlot = 0;
        final int[] rootResult = { 16384, 0, 1638, 16384 };
        GameCanvas.shotSlotCount = 0;
        for (GameCanvas.scanActor = Actor.head; GameCanvas.scanActor != null; GameCanvas.scanActor = GameCanvas.scanActor.next) {
            if (GameCanvas.scanActor.number == ballGroup) {
                final int[] slotPoint = makeVector(GameCanvas.scanActor.posX, GameCanvas.scanActor.posY);
                // Only the first actor found in group ballGroup is used: its position plus points 4.25
                // units (69632) to each side.
                addSlot(GameCanvas.scanActor, slotPoint, null, rootResult, null);
                slotPoint[0] = GameCanvas.scanActor.posX + 69632;
                slotPoint[1] = GameCanvas.scanActor.posY;
                addSlot(GameCanvas.scanActor, slotPoint, null, rootResult, null);
                slotPoint[0] = GameCanvas.scanActor.posX - 69632;
                slotPoint[1] = GameCanvas.scanActor.posY;
                addSlot(GameCanvas.scanActor, slotPoint, null, rootResult, null);
                slotPoint[0] = GameCanvas.scanActor.posX;
                slotPoint[1] = GameCanvas.scanActor.posY + 69632;
                addSlot(GameCanvas.scanActor, slotPoint, null, rootResult, null);
                slotPoint[0] = GameCanvas.scanActor.posX;
                slotPoint[1] = GameCanvas.scanActor.posY - 69632;
                lastSlot = addSlot(GameCanvas.scanActor, slotPoint, null, rootResult, null);
                break;
            }
        }
        GameCanvas.slotRanges[0][0] = 0;
        GameCanvas.slotRanges[0][1] = lastSlot;
    }

    public final void processRange(final int rangeIndex, final boolean viaBank) {
        // Ranges other than 0 never start at index 0, so a start of 0 means empty.
        if (GameCanvas.slotRanges[rangeIndex][0] != 0) {
            for (int i = GameCanvas.slotRanges[rangeIndex][0]; i <= GameCanvas.slotRanges[rangeIndex][1]; ++i) {
                if (GameCanvas.shotSlotCount >= 60) {
                    break;
                }
                if (GameCanvas.shotPieceCount >= 8) {
                    break;
                }
                final Object[] targetSlot = GameCanvas.shotSlots[i];
                final Actor actor;
                if ((actor = (Actor)targetSlot[0]).kind == 1) {
                    final int group = actor.number;
                    // Kind 1 actors count only when their group bit is set in the player's second
                    // flag word. Bounce points are only intermediate links and are never aimed at
                    // directly.
                    if ((GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2) + 1] & 1 << group) == 0x0) {
                        continue;
                    }
                }
                if ((Actor)targetSlot[0] == Actor.bouncePoint) {
                    continue;
                }
                if (viaBank) {
                    this.tryBankShots(GameCanvas.cueBall, targetSlot);
                }
                else {
                    this.tryDirectShot(GameCanvas.cueBall, targetSlot);
                }
            }
        }
        ++GameCanvas.searchStage;
        GameCanvas.sourceSlotOffset = 0;
    }

    public final void advanceRange(final int rangeIndex, final int sourceRange, final boolean viaBank) {
        if (GameCanvas.sourceSlotOffset == 0) {
            // On the first call the new range starts at the current end of the table. Each call
            // then handles one source slot, and sourceSlotOffset is its offset within range sourceRange.
            GameCanvas.slotRanges[rangeIndex][0] = GameCanvas.shotSlotCount;
        }
        final int sourceSlot = GameCanvas.sourceSlotOffset + GameCanvas.slotRanges[sourceRange][0];
        // Range 0 starts at index 0, so only other ranges use a start of 0 to mean empty.
        if (GameCanvas.slotRanges[sourceRange][0] != 0 || sourceRange == 0) {
            final Object[] targetSlot = GameCanvas.shotSlots[sourceSlot];
            int actorBit = 1;
            GameCanvas.scanActor = Actor.head;
            // Each actor gets its own bit in excludedBallMask, starting at 2, and a set bit excludes that
            // actor for the rest of this range. considerAllBalls bypasses the checks in this condition but
            // not those in the level switch.
            while (GameCanvas.scanActor != null) {
                actorBit <<= 1;
                final int group = GameCanvas.scanActor.number;
                checkActor: {
                    if (!GameCanvas.scanActor.done && (actorBit & GameCanvas.excludedBallMask) == 0x0 && GameCanvas.scanActor != (Actor)targetSlot[0] && (sourceRange != 0 || group != 0) || GameCanvas.considerAllBalls) {
                        switch (GameCanvas.currentRules) {
                            case 0:
                            case 1: {
                                final Actor actor;
                                boolean neutral;
                                if ((actor = (Actor)targetSlot[0]).kind == 1) {
                                    final int slotGroup = actor.number;
                                    if (group == 0) {
                                        neutral = true;
                                    }
                                    else {
                                        neutral = false;
                                    }
                                    if (neutral && (GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2) + 1] & 1 << slotGroup) != 0x0) {
                                        // With a kind 1 source, a group 0 candidate is excluded
                                        // for the whole range once the source's group bit is set
                                        // in the player's second flag word.
                                        GameCanvas.excludedBallMask |= actorBit;
                                        break checkActor;
                                    }
                                }
                                // For sources from range 0, an actor whose group bit is clear in
                                // the player's first flag word is excluded for the whole range.
                                if (sourceRange == 0 && (GameCanvas.playerBallMasks[(GameCanvas.currentPlayer << 2) + 0] & 1 << group) == 0x0) {
                                    GameCanvas.excludedBallMask |= actorBit;
                                    break checkActor;
                                }
                                break;
                            }
                            case 2: {
                                final Actor actor2;
                                boolean neutral;
                                if ((actor2 = (Actor)targetSlot[0]).kind == 1) {
                                    final int slotGroup = actor2.number;
                                    if (group == 0) {
                                        neutral = true;
                                    }
                                    else {
                                        neutral = false;
                                    }
                                    // On level 2 a group 0 candidate is skipped for this source
                                    // only, unless the source's group equals lowestBall.
                                    if (neutral && slotGroup != GameCanvas.lowestBall) {
                                        break checkActor;
                                    }
                                }
                                break;
                            }
                        }
                        // These breaks leave the actor loop, not just the switch.
                        if (GameCanvas.shotSlotCount >= 60) {
                            break;
                        }
                        if (GameCanvas.shotPieceCount >= 8) {
                            break;
                        }
                        if (viaBank) {
                            this.tryBankShots(GameCanvas.scanActor, targetSlot);
                        }
                        else {
                            this.tryDirectShot(GameCanvas.scanActor, targetSlot);
                        }
                    }
                }
                GameCanvas.scanActor = GameCanvas.scanActor.next;
            }
        }
        if (sourceSlot >= GameCanvas.slotRanges[sourceRange][1]) {
            // If this pass added no slots, the range is marked empty with {0, 0}.
            if (GameCanvas.slotRanges[rangeIndex][0] == GameCanvas.shotSlotCount) {
                GameCanvas.slotRanges[rangeIndex][1] = (GameCanvas.slotRanges[rangeIndex][0] = 0);
            }
            else {
                GameCanvas.slotRanges[rangeIndex][1] = GameCanvas.shotSlotCount - 1;
            }
            ++GameCanvas.searchStage;
            GameCanvas.sourceSlotOffset = 0;
            GameCanvas.excludedBallMask = 0;
        }
        else {
            ++GameCanvas.sourceSlotOffset;
        }
    }

    /**
     * Runs up to stepBudget steps of a ten-stage pipeline held in searchStage. Range 1 is built from range 0
     * by direct shots, then processed directly and with banks. Range 2 is built from range 0 with
     * banks, and ranges 3 and 4 from range 1. Stages that allowBankShots or allowCombinations disallow are skipped
     * without using a step.
     */
    public final void advanceShotSearch(final int stepBudget) {
        int stepsDone = 0;
        while (stepsDone < stepBudget) {
            int stepTaken = 0;
            switch (GameCanvas.searchStage) {
                case 0: {
                    this.advanceRange(1, 0, false);
                    ++stepTaken;
                    break;
                }
                case 1: {
                    this.processRange(1, false);
                    ++stepTaken;
                    break;
                }
                case 2: {
                    if (GameCanvas.allowBankShots) {
                        this.processRange(1, true);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.allowBankShots) {
                        this.advanceRange(2, 0, true);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (GameCanvas.allowBankShots) {
                        this.processRange(2, false);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.allowCombinations) {
                        this.advanceRange(3, 1, false);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (GameCanvas.allowCombinations) {
                        this.processRange(3, false);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (GameCanvas.allowCombinations && GameCanvas.allowBankShots) {
                        this.processRange(3, true);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (GameCanvas.allowCombinations && GameCanvas.allowBankShots) {
                        this.advanceRange(4, 1, true);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (GameCanvas.allowCombinations && GameCanvas.allowBankShots) {
                        this.processRange(4, false);
                        ++stepTaken;
                        break;
                    }
                    break;
                }
            }
            stepsDone += stepTaken;
            // Once stage 9 is done the loop ends at once, and later calls only move searchStage further.
            if (GameCanvas.searchStage >= 10) {
                stepsDone = stepBudget;
                ++GameCanvas.searchStage;
            }
            if (stepTaken == 0) {
                ++GameCanvas.searchStage;
            }
        }
    }

    public static final void placeCueBallBehindSlot() {
        int rangeSlot;
        // cuePlacementOffset is the offset into range 1, and -1 means no slot is left.
        if ((rangeSlot = slotRanges[1][0]) != 0) {
            Object[] placementSlot;
            Actor actor;
            int[] stepBack;
            if (currentRules == 2) {
                rangeSlot += cuePlacementOffset;
                if (rangeSlot > slotRanges[1][1]) {
                    cuePlacementOffset = -1;
                    return;
                }
                actor = (Actor)(placementSlot = shotSlots[rangeSlot])[0];
                // On level 2 only slots whose actor is in group lowestBall are used.
                if (actor == null || actor.number != lowestBall || cuePlacementOffset == -1) {
                    return;
                }
            }
            else {
                if ((rangeSlot += cuePlacementOffset) > slotRanges[1][1]) {
                    cuePlacementOffset = -1;
                    return;
                }
                actor = (Actor)(placementSlot = shotSlots[rangeSlot])[0];
            }
            normalize(stepBack = copyVector((int[])placementSlot[2]));
            // The camera starts on the slot's actor and steps 17 units (278528) at a time against
            // the slot's direction.
            scaleVector(stepBack, -278528);
            cueBall.setPosition(actor.posX, actor.posY);
            // step backwards along the direction until the actor no longer overlaps
            while (stepBack != null && cuePlacementOffset != -1) {
                cueBall.posX += stepBack[0];
                cueBall.posY += stepBack[1];
                if (-cueBall.posY <= 331776 || -cueBall.posY >= 3895296 || cueBall.posX <= 364544 || cueBall.posX >= 2043904) {
                    ++cuePlacementOffset;
                    stepBack = null;
                    // Leaving the play area moves on to the next slot in range 1.
                    placeCueBallBehindSlot();
                }
                if (!Actor.overlapsAny(cueBall)) {
                    break;
                }
            }
        }
        else {
            cuePlacementOffset = -1;
        }
    }

    static {
        lastTick = -1L;
        playerBallMasks = new int[8];
        slotRanges = new int[5][2];
        // 60 slots of five entries, 8 pieces of three ints, five ranges of {start, end}, and four
        // flag words for each of two players.
        shotSlots = new Object[60][5];
        shotPieces = new int[24];
        excludedBallMask = 0;
        cueTipOffset = makeVector(0, 0);
        cueAimDirection = makeVector(0, 0);
        playerCharacters = new int[2];
    }


    private static byte[] byteData;
    private static int[] intData;
    private static MenuItem fontSprite;
    private static int currentFontIndex = -1;
    private static int nextTokenPos = 0;
    private static int gcPhase = -1;
    public static int[] keyEventRing = new int[16];
    public static int drawStars;

    public static final int randomInt(int bound) {
        // For bound > 0 the result is in 0..bound-1, because the remainder's magnitude is below
        // bound.
        int value = random.nextInt();
        if (bound > 0) {
            value %= bound;
        }

        if (value < 0) {
            return -value;
        }

        return value;
    }

    public static final int scaleColor(int color, int scale) {
        // Scales the colour so its brightest channel equals scale, keeping the ratios between
        // channels. 0x804020 with scale 255 gives 255, 127 and 63. scale must stay within 0..255
        // or a channel spills into the next one. Black divides by zero and throws
        // ArithmeticException.
        int red = (color & 16711680) >> 16;
        int green = (color & '\uff00') >> 8;
        int blue = (color & 255) >> 0;
        int brightest;
        int max;
        if ((max = red > green ? red : green) > blue) {
            brightest = max;
        } else {
            brightest = blue;
        }

        return (red * scale / brightest << 16) | (green * scale / brightest << 8) | (blue * scale / brightest << 0);
    }

    public static final int countBits(int value) {
        int count = 0;

        // The shift keeps the sign bit, so value must not be negative.
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    public static final int highestBitIndex(int value) {
        // Returns 31 for negative values and -1 for zero. For 0x50 it returns 6.
        int index = 31;

        while (value != 0) {
            if ((value & Integer.MIN_VALUE) != 0) {
                return index;
            }

            value <<= 1;
            --index;
        }

        return -1;
    }

    public static final String replaceAll(String text, String[] from, String[] to) {
        int keep = 0;
        int length = text.length();
        int[] lengths = new int[from.length];
        StringBuffer buffer = new StringBuffer(length);

        for (int k = 0; k < from.length; ++k) {
            lengths[k] = from[k].length();
        }

        int pos = 0;

        while (pos < length) {
            // Patterns are tried in array order, and the first match at a position wins. Matching
            // is case-sensitive, and to must have an entry for every entry of from.
            for (int idx = 0; idx < from.length; ++idx) {
                if (pos + lengths[idx] <= length && text.regionMatches(false, pos, from[idx], 0, lengths[idx])) {
                    if (keep < pos) {
                        buffer.append(text.substring(keep, pos));
                    }

                    buffer.append(to[idx]);
                    // pos is stepped below, so it stops one short of the text after the match.
                    pos = (keep = pos + lengths[idx]) - 1;
                    break;
                }
            }

            ++pos;
        }

        if (keep < length) {
            buffer.append(text.substring(keep, length));
        }

        return buffer.toString();
    }

    public static final String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) < 0) {
            return text;
        } else {
            StringBuffer buffer;
            (buffer = new StringBuffer(text)).delete(index, index + target.length());
            buffer.insert(index, replacement);
            return buffer.toString();
        }
    }

    public static final String formatInt(String text, int value) {
        // Only the first "%i" is replaced: "%i of %i" with 3 gives "3 of %i".
        return replaceFirst(text, "%i", Integer.toString(value));
    }

    public static final void drawWrappedText(Graphics graphics, String text, int x, int y, int fontIndex, int skipLines, int maxLines) {
        tokenScanPos = 0;

        int skipped;
        for (skipped = 0; skipped < skipLines && nextToken(text) != null; ++skipped) {
            ;
        }

        String part;
        for (int line = 0; line < maxLines && (part = nextToken(text)) != null; ++line) {
            drawCentered(graphics, part, x, y, fontIndex);
            fontIndex = currentFontIndex;
            // Lines are spaced 1.25 line heights apart. With textLineHeight at 11, (5 * 11) >> 2 = 13.
            y += 5 * textLineHeight >> 2;
        }

    }

    // Marks the separators where lines have to break so that no line is wider than maxWidth.
    public static final String wrapText(String text, int maxWidth) {
        int extraWidth = 0;
        int wordWidth = 0;
        // Starting at minus one separator width means the first word on a line is not charged for
        // a leading separator.
        int lineWidth = -wordSpacing;
        int breakIndex = -1;
        if (text.length() == 0) {
            return text;
        } else {
            byte[] bytes = text.getBytes();

            for (int pos = 0; pos < bytes.length; ++pos) {
                // Space, '|', 127 and '-' end a word and are the possible break points.
                if (bytes[pos] != 32 && bytes[pos] != 124 && bytes[pos] != 127 && bytes[pos] != 45) {
                    if (bytes[pos] == 37 && pos + 1 < bytes.length && bytes[pos + 1] == 116) {
                        extraWidth += tabWidth;
                    } else if (bytes[pos] != 95) {
                        byte glyph;
                        // glyphMap maps each byte to a glyph index. A negative entry means there
                        // is no glyph, and it is measured as one separator width.
                        if ((glyph = glyphMap[bytes[pos] & 255]) >= 0) {
                            // DataBank.entries[35].data holds three bytes per glyph, and byte 1 is
                            // the width, read unsigned. Each glyph also adds glyphSpacing.
                            wordWidth += (DataBank.entries[35].data[glyph * 3 + 1] & 255) + glyphSpacing;
                        } else {
                            wordWidth += wordSpacing;
                        }
                    }
                } else {
                    // If the word would not fit, the previous separator becomes a soft break (127)
                    // and the word starts the new line.
                    if (extraWidth + lineWidth + wordWidth + wordSpacing > maxWidth && breakIndex >= 0) {
                        bytes[breakIndex] = 127;
                        lineWidth = wordWidth;
                    } else {
                        lineWidth += wordWidth + wordSpacing;
                    }

                    // '|' is a hard break that also clears the tab width. An existing 127 only
                    // starts a new line.
                    if (bytes[pos] == 124) {
                        lineWidth = -wordSpacing;
                        extraWidth = 0;
                    } else if (bytes[pos] == 127) {
                        lineWidth = -wordSpacing;
                    }

                    wordWidth = 0;
                    breakIndex = pos;
                }
            }

            // The last word has no separator after it, so it is checked here.
            if (extraWidth + lineWidth + wordWidth + wordSpacing > maxWidth && breakIndex >= 0) {
                bytes[breakIndex] = 127;
            }

            return new String(bytes);
        }
    }

    private static final int countLines(String text) {
        // The count is one more than the number of hard and soft breaks, or 0 for an empty text.
        int lines = 1;
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            if (bytes[pos] == 124 || bytes[pos] == 127) {
                ++lines;
            }
        }

        if (bytes.length == 0) {
            return 0;
        } else {
            return lines;
        }
    }

    // Returns the next line of the text, or null once all lines have been returned.
    private static final String nextToken(String text) {
        String token;
        // The position lives in the statics tokenScanPos and nextTokenPos, so only one text can be
        // walked at a time. Callers set tokenScanPos to 0 to start over. A trailing break yields a
        // final empty line.
        if (tokenScanPos == 0) {
            nextTokenPos = 0;
        }

        if (nextTokenPos == -1) {
            return null;
        } else {
            boolean found = false;
            byte[] bytes = text.getBytes();

            for (tokenScanPos = nextTokenPos; tokenScanPos < bytes.length; ++tokenScanPos) {
                if (bytes[tokenScanPos] == 124 || bytes[tokenScanPos] == 127) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // Consecutive breaks yield an empty line. tokenScanPos is stepped past the break so it
                // cannot stay 0, which the next call would read as a restart.
                if (tokenScanPos - nextTokenPos == 0) {
                    token = "";
                    nextTokenPos = tokenScanPos + 1;
                    ++tokenScanPos;
                } else {
                    token = text.substring(nextTokenPos, tokenScanPos);
                    nextTokenPos = tokenScanPos + 1;
                }
            } else {
                token = text.substring(nextTokenPos, bytes.length);
                nextTokenPos = -1;
                // An empty text leaves tokenScanPos at 0, which the next call would read as a restart.
                ++tokenScanPos;
            }

            return token;
        }
    }

    private static final int maxLineWidth(String text) {
        if (text.length() == 0) {
            return 0;
        } else {
            int max = 0;
            tokenScanPos = 0;

            String line;
            while ((line = nextToken(text)) != null) {
                int width;
                if ((width = measureText(line)) > max) {
                    max = width;
                }
            }

            return max;
        }
    }

    public static final int drawLines(Graphics graphics, String text, int x, int y, int fontIndex) {
        int lineCount = 0;
        tokenScanPos = 0;

        String line;
        while ((line = nextToken(text)) != null) {
            drawCentered(graphics, line, x, y, fontIndex);
            fontIndex = currentFontIndex;
            y += textLineHeight;
            ++lineCount;
        }

        return lineCount;
    }

    public static final int drawCentered(Graphics graphics, String text, int x, int y, int fontIndex) {
        int width = measureText(text);
        // x is the centre of the text.
        drawStyledText(graphics, text, x - (width >> 1), y, fontIndex);
        return width;
    }

    private static final void setFontIndex(int fontIndex) {
        // currentFontIndex starts at -1, so the first call always sets the image. Index 0 uses
        // images[0], and every other index uses images[1].
        if (currentFontIndex != fontIndex) {
            currentFontIndex = fontIndex;
            if (currentFontIndex == 0) {
                fontSprite.image = images[0];
            } else {
                fontSprite.image = images[1];
            }

        }
    }

    public static final void drawStyledText(Graphics graphics, String text, int x, int y, int fontIndex) {
        int penX = 0;
        int penY = 0;
        int tabX = 0;
        setFontIndex(fontIndex);
        byte[] bytes = text.getBytes();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int pos = 0; pos < bytes.length; ++pos) {
            // The clip captured on entry is restored before every glyph, so a clip set while
            // drawing one glyph cannot cut off the next.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // '_' followed by '1' or '2' selects font 1 or 2, and any other byte selects 0. A
            // trailing '_' ends drawing.
            if (bytes[pos] == 95) {
                ++pos;
                if (pos >= bytes.length) {
                    return;
                }

                switch (bytes[pos]) {
                    case 49:
                        setFontIndex(1);
                        break;
                    case 50:
                        setFontIndex(2);
                        break;
                    default:
                        setFontIndex(0);
                        break;
                }
            } else if (bytes[pos] == 37 && pos + 1 < bytes.length && bytes[pos + 1] == 116) {
                // '%t' advances by one tab width, tabWidth, and is not drawn.
                ++pos;
                tabX += tabWidth;
            } else if (bytes[pos] == 124) {
                penX = 0;
                penY += textLineHeight;
                tabX = 0;
            } else if (bytes[pos] == 127) {
                // A soft break keeps the tab offset, so a wrapped line stays aligned under its
                // tab.
                penX = 0;
                penY += textLineHeight;
            } else {
                byte glyph = glyphMap[bytes[pos] & 255];
                // '^' followed by d, l, r or u draws glyph 74, 75, 76 or 73. With any other byte
                // after it, that byte is skipped and the '^' glyph is drawn.
                if (bytes[pos] == 94) {
                    ++pos;
                    if (pos >= bytes.length) {
                        return;
                    }

                    switch (bytes[pos]) {
                        case 100:
                            glyph = 74;
                            break;
                        case 108:
                            glyph = 75;
                            break;
                        case 114:
                            glyph = 76;
                            break;
                        case 117:
                            glyph = 73;
                            break;
                        default:
                            break;
                    }
                }

                if (glyph >= 0) {
                    int dy;
                    // Glyphs from 56 up, except 64 and 72, are drawn 3 pixels higher.
                    if (glyph >= 56 && glyph != 64 && glyph != 72) {
                        dy = -3;
                    } else {
                        dy = 0;
                    }

                    fontSprite.renderer.drawSprite(fontSprite, glyph, x + penX + tabX, y + penY + dy, 0, graphics);
                    penX += (DataBank.entries[35].data[glyph * 3 + 1] & 255) + glyphSpacing;
                } else {
                    penX += wordSpacing;
                }
            }
        }

    }

    // Draws the glyphs stacked top to bottom.
    public static final void drawVerticalText(Graphics graphics, String text, int x, int y, int fontIndex) {
        int offsetY = 0;
        setFontIndex(fontIndex);
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            if (bytes[pos] == 95) {
                ++pos;
                if (pos >= bytes.length) {
                    return;
                }

                switch (bytes[pos]) {
                    case 49:
                        setFontIndex(1);
                        break;
                    case 50:
                        setFontIndex(2);
                        break;
                    default:
                        setFontIndex(0);
                        break;
                }
            } else {
                byte glyph = glyphMap[bytes[pos] & 255];
                if (bytes[pos] == 94) {
                    ++pos;
                    if (pos >= bytes.length) {
                        return;
                    }

                    switch (bytes[pos]) {
                        case 100:
                            glyph = 74;
                            break;
                        case 108:
                            glyph = 75;
                            break;
                        case 114:
                            glyph = 76;
                            break;
                        case 117:
                            glyph = 73;
                            break;
                        default:
                            break;
                    }
                }

                if (glyph < 0) {
                    offsetY += wordSpacing;
                } else {
                    fontSprite.renderer.drawSprite(fontSprite, glyph, x + 0, y + offsetY, 0, graphics);
                    // Byte 2 of the glyph metrics is used as the advance, since the glyphs run
                    // downward.
                    offsetY += (DataBank.entries[35].data[glyph * 3 + 2] & 255) + glyphSpacing;
                }
            }
        }

    }

    public static final int measureText(String text) {
        int width = 0;
        byte[] bytes = text.getBytes();

        for (int pos = 0; pos < bytes.length; ++pos) {
            // '_' and its selector byte add no width.
            if (bytes[pos] == 95) {
                ++pos;
            } else {
                byte glyph;
                if ((glyph = glyphMap[bytes[pos] & 255]) >= 0) {
                    width += (DataBank.entries[35].data[glyph * 3 + 1] & 255) + glyphSpacing;
                } else {
                    width += wordSpacing;
                }
            }
        }

        return width;
    }

    private static final void setTextSpacing(int spacingA, int spacingB, int spacingC, int spacingD) {
        glyphSpacing = (byte) spacingA;
        wordSpacing = (byte) spacingB;
        tabWidth = (byte) spacingC;
        textLineHeight = (byte) spacingD;
    }

    private static final void resetSpacing() {
        // Defaults are glyph spacing -1, separator width 4, tab width 20 and line height 11.
        glyphSpacing = -1;
        wordSpacing = 4;
        tabWidth = 20;
        textLineHeight = 11;
    }

    private final void collectGarbageForPhase(int state) {
        if (gcPhase != state) {
            gcPhase = state;
            System.gc();
        }
    }

    private final void loadFonts() {
        requestResource(16);
        loadPendingResources(-1);
        glyphMap = loadBytes(16);
        // The font images and the sprite sheet are built only once. Later calls only reload
        // glyphMap.
        if (images[0] == null) {
            requestResource(150);
            requestResource(99);
            loadPendingResources(-1);
            images[0] = loadImage(99);
            fontSprite = new MenuItem(150, -1);
            fontSprite.image = images[0];
            releaseResource(99);
            releaseResource(150);
            requestResource(88);
            loadPendingResources(-1);
            images[1] = loadImage(88);
            loadPendingResources(-1);
            collectGarbageForPhase(0);
            resetSpacing();
        }
    }

    // Queues a key event in a 16-entry ring buffer; the top bit carries the pressed flag.
    public static final void pushKeyEvent(int keyCode, int pressed) {
        // Any new event restarts the auto-repeat count.
        repeatElapsed = 0;
        int nextTail = keyQueueTail + 1 & 15;
        // When the ring is full, the whole queue is emptied and the key state cleared, instead of
        // only the newest event being dropped.
        if (nextTail == keyQueueHead) {
            keyQueueHead = keyQueueTail;
            keyState = 0;
            previousKeys = 0;
            repeatElapsed = 0;
        } else {
            // Codes must be positive and below 2^23 so that bit 31 stays free for the pressed
            // flag. pressed must be 0 or 1.
            if (keyCode > 0 && keyCode < 8388608) {
                keyEventRing[keyQueueTail] = (pressed << 31) | keyCode;
                keyQueueTail = nextTail;
            }

        }
    }

    public static final void pollKeys(boolean ignoreEvents) {
        int held = 0;
        boolean done = false;
        boolean repeat = false;
        // If lastTick is set and more than a second has passed, all queued events and the key
        // state are dropped instead of replayed.
        if (lastTick != -1L && currentTime - lastTick > 1000L) {
            lastTick = -1L;
            keyQueueHead = keyQueueTail;
            keyState = 0;
            previousKeys = 0;
            repeatElapsed = 0;
        } else {
            if (keyState != 0) {
                // While any key is held, the repeat counter grows by at most 127 per poll. At 400
                // or more, and only when keyRepeatAllowed is set, it fires and restarts at zero.
                repeatElapsed += Math.min(frameDelta, 127);
                if (repeatElapsed >= 400 && keyRepeatAllowed) {
                    repeatElapsed = 0;
                    repeat = true;
                }
            }

            // keyEventRing is a ring of 16 events, read from keyQueueHead up to keyQueueTail. held
            // collects the bits to flip in keyState during this poll.
            while (keyQueueHead != keyQueueTail && !done) {
                int isPress = keyEventRing[keyQueueHead] >>> 31;
                int mask = keyEventRing[keyQueueHead] & Integer.MAX_VALUE;
                // This branch takes a second event for a key that was already flipped in this
                // poll. A press flips it again only if the key currently reads as released.
                if ((held & mask) != 0 && !ignoreEvents) {
                    if (isPress == 1) {
                        if (((keyState ^ held) & mask) == 0) {
                            held ^= mask;
                        }

                        keyQueueHead = keyQueueHead + 1 & 15;
                    } else {
                        int scan;
                        for (scan = keyQueueHead + 1 & 15; scan != keyQueueTail && keyEventRing[scan] != keyEventRing[keyQueueHead]; scan = scan + 1 & 15) {
                            ;
                        }

                        if (scan == keyQueueTail) {
                            done = true;
                        } else {
                            keyQueueHead = keyQueueHead + 1 & 15;
                        }
                    }
                } else {
                    // The bit is flipped only when the current state differs from the one the
                    // event asks for, so repeated presses or releases change nothing.
                    if (((keyState ^ held) & mask) != (isPress == 1 ? mask : 0)) {
                        held ^= mask;
                    }

                    keyQueueHead = keyQueueHead + 1 & 15;
                }
            }

            // previousKeys keeps the state from before this poll, so keyState & ~previousKeys gives the
            // keys pressed since the last poll.
            previousKeys = keyState;
            keyState ^= held;
            if (repeat) {
                // On auto-repeat, every held key also reads as newly pressed.
                previousKeys = ~keyState;
            }

            // The two soft-key bits get a release queued as soon as they go down, so each press
            // reads as down for a single poll.
            if (((keyState & ~previousKeys) & '\u4000') != 0) {
                pushKeyEvent('\u4000', 0);
            }

            if (((keyState & ~previousKeys) & '\u8000') != 0) {
                pushKeyEvent('\u8000', 0);
            }
        }

    }

    /**
     * Each key maps to its own bit, so held keys combine in one int. -5 and 8 share a bit. Unknown
     * keys give 0, which pushKeyEvent ignores.
     */
    public static final int keyToFlag(int key) {
        switch (key) {
            case -7:
                return '\u8000';
            case -6:
                return '\u4000';
            case -5:
            case 8:
                return 2097152;
            case -4:
                return 524288;
            case -3:
                return 262144;
            case -2:
                return 1048576;
            case -1:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Table-based square root; the result is scaled by 128 and keeps the sign of the input.
    public static final int fastSqrt(int value) {
        int magnitude;
        // Zero returns 1, not 0.
        if ((magnitude = Math.abs(value)) == 0) {
            return 1;
        } else if (magnitude >= 65536) {
            // Every branch treats sqrtTable[i], for i up to 255, as 16·sqrt(i). Shifting the
            // input right by 2n shifts its root right by n, so each range picks a shift that
            // brings the index into 64..255 and then shifts the root back. Example: 100000 uses
            // sqrtTable[97] << 1 (314 with such a table), and the Newton step turns that into
            // 316, giving 316 << 7.
            int guess;
            if (magnitude >= 16777216) {
                if (magnitude >= 268435456) {
                    if (magnitude >= 1073741824) {
                        if (magnitude >= Integer.MAX_VALUE) {
                            return 1023;
                        }

                        guess = sqrtTable[magnitude >> 24] << 8;
                    } else {
                        guess = sqrtTable[magnitude >> 22] << 7;
                    }
                } else if (magnitude >= 67108864) {
                    guess = sqrtTable[magnitude >> 20] << 6;
                } else {
                    guess = sqrtTable[magnitude >> 18] << 5;
                }
            } else if (magnitude >= 1048576) {
                if (magnitude >= 4194304) {
                    guess = sqrtTable[magnitude >> 16] << 4;
                } else {
                    guess = sqrtTable[magnitude >> 14] << 3;
                }
            } else if (magnitude >= 262144) {
                guess = sqrtTable[magnitude >> 12] << 2;
            } else {
                guess = sqrtTable[magnitude >> 10] << 1;
            }

            // One Newton step refines the table estimate.
            int refined = (guess + 1 + magnitude / guess) / 2;
            int root = refined;
            if (refined * refined > magnitude) {
                --root;
            }

            int result = root << 7;
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        } else {
            if (magnitude >= 256) {
                int root;
                if (magnitude >= 4096) {
                    if (magnitude >= 16384) {
                        root = (sqrtTable[magnitude >> 8] >> 0) + 1;
                    } else {
                        root = (sqrtTable[magnitude >> 6] >> 1) + 1;
                    }
                } else if (magnitude >= 1024) {
                    root = (sqrtTable[magnitude >> 4] >> 2) + 1;
                } else {
                    root = (sqrtTable[magnitude >> 2] >> 3) + 1;
                }

                if (root * root > magnitude) {
                    --root;
                }

                int result = root << 7;
                if (value > 0) {
                    return result;
                } else {
                    return -result;
                }
            } else {
                // Below 256 the table entry is used directly. With 16·sqrt(i) in the table, 100
                // gives 10 << 7 = 1280.
                int result = sqrtTable[magnitude] >> 4 << 7;
                if (value > 0) {
                    return result;
                } else {
                    return -result;
                }
            }
        }
    }

    // Angles run from 0 to 255 per turn; the table holds one quarter wave.
    public static final int sinLookup(int angle) {
        int index;
        // sineTable needs 65 entries, because the mirrored lookups reach index 64.
        if ((index = angle & 255) < 64) {
            return sineTable[index];
        } else if (index < 128) {
            return sineTable[128 - index];
        } else if (index < 192) {
            return -sineTable[index - 128];
        } else {
            return -sineTable[256 - index];
        }
    }

    public static final int cosLookup(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return sineTable[64 - index];
        } else if (index < 128) {
            return -sineTable[index - 64];
        } else if (index < 192) {
            return -sineTable[192 - index];
        } else {
            return sineTable[index - 192];
        }
    }

    /**
     * 1048576 is a quarter turn in cosInterp's units, so this returns the interpolated sine.
     */
    public static final int sinInterp(int angle) {
        return cosInterp(1048576 - angle);
    }

    // The angle carries 14 fraction bits, interpolated linearly between table entries.
    public static final int cosInterp(int angle) {
        // A full turn is 256 << 14 = 4194304, and higher bits wrap away. When index + 1 reaches
        // 256, cosLookup wraps it to 0.
        int frac = angle & 16383;
        int index;
        int base = cosLookup(index = angle >> 14 & 255);
        return base + (int) ((long) frac * (cosLookup(index + 1) - base) >> 14);
    }

    public static final void loadSineAndSqrtTables() {
        byte[] data;
        int count;
        int offset;
        int index;
        if (sineTable == null) {
            requestResource(25);
            requestResource(20);
            loadPendingResources(-1);
            // Each table entry is four bytes, and bytes beyond a multiple of four are ignored.
            sineTable = new int[(count = (data = loadBytes(25)).length >> 2)];
            offset = 0;

            for (index = 0; index < count; ++offset) {
                sineTable[index] = readInt32(data, offset << 2);
                ++index;
            }
        }

        if (sqrtTable == null) {
            sqrtTable = new int[(count = (data = loadBytes(20)).length >> 2)];
            offset = 0;

            for (index = 0; index < count; ++offset) {
                sqrtTable[index] = readInt32(data, offset << 2);
                ++index;
            }

            releaseResource(20);
            releaseResource(25);
        }

    }

    // Polynomial arctangent of a 14-bit fixed-point ratio, as an angle in 256ths of a turn.
    public static final int atanFixed(int value) {
        // 16384 stands for 1.0. Larger ratios use atan(r) = quarter turn - atan(1/r), and 2^42 /
        // value >> 14 is 1/r in the same 14-bit format.
        if (value > 16384) {
            return 64 - atanFixed((int) (4398046511104L / value >> 14));
        } else if (value < -16384) {
            return 192 - atanFixed((int) (4398046511104L / value >> 14));
        } else {
            value <<= 2;
            long squared = ((long) value * value) >> 16;
            // Example: 16384 (ratio 1) gives 32, an eighth of a turn. -16384 comes out as -32,
            // which & 0xff turns into 224.
            return (int) ((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16) - 21646L) * squared >> 16)
                    + 65527L) * value >> 16 << 8) / 411775L & 0xffL);
        }
    }

    /**
     * This works on the ratio x / y, so 0 points along positive y and 64 along positive x. y == 0
     * gives 192 for negative x and 64 otherwise, including x == 0. Negative y works from half a
     * turn, so x == 0 gives 128. The result is always 0..255.
     */
    public static final int atan2Fixed(int x, int y) {
        if (y == 0) {
            if (x < 0) {
                return 192;
            } else {
                return 64;
            }
        } else if (y < 0) {
            return (128 - atanFixed((int) (((long) x << 28) / (-y) >> 14))) & 0xff;
        } else {
            return atanFixed((int) (((long) x << 28) / y >> 14)) & 0xff;
        }
    }

    private final boolean hasSavedRecord(int slot) {
        // Returns true only if the store exists, the slot can be read and the slot's first byte is
        // not -1. Any error counts as no save.
        boolean found = false;

        try {
            String[] names;
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int idx = 0; idx < names.length; ++idx) {
                    byte[] data;
                    if (names[idx].compareTo("GLPool2DSaveBeta") == 0 && (data = loadRecord(slot)) != null && data[0] != -1) {
                        found = true;
                    }
                }
            }
        } catch (Exception ex) {
            ;
        }

        return found;
    }

    private static final boolean saveRecord(int slot, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta", true);

            // Empty records are appended until the store holds at least slot + 1 of them. Record
            // IDs start at 1.
            while (store.getNumRecords() < slot + 1) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(slot, data, 0, length);
            store.closeRecordStore();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static final byte[] loadRecord(int slot) {
        byte[] data = null;

        try {
            RecordStore store;
            int last = (store = RecordStore.openRecordStore("GLPool2DSaveBeta", false)).getNumRecords()
                    - 1;

            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                ;
            }

            // A slot past the last record, a missing store or any other failure gives null.
            if (slot <= last) {
                data = store.getRecord(slot);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ;
        }

        return data;
    }

    public static final int[] makeVector(int x, int y) {
        int[] v;
        (v = new int[2])[0] = x;
        v[1] = y;
        return v;
    }

    public static final int[] copyVector(int[] v) {
        int[] copy;
        (copy = new int[2])[0] = v[0];
        copy[1] = v[1];
        return copy;
    }

    public static final void copyVectorInto(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static final void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final int vectorLength(int[] v) {
        // Axis-aligned vectors skip the square root and are exact.
        if (v[0] == 0) {
            return Math.abs(v[1]);
        } else if (v[1] == 0) {
            return Math.abs(v[0]);
        } else {
            // Components carry 14 fraction bits. The sum of squares stays in that format, and
            // fastSqrt's factor of 128 brings the root back to it. Example: (3·16384, 4·16384)
            // sums to 409600, whose root is 640, and 640 << 7 = 81920 = 5·16384.
            return fastSqrt(
                    (int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14));
        }
    }

    public static final int vectorLengthSquared(int[] v) {
        return (int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14);
    }


    /**
     * Leaves the current state of the rules machine (handleEvent, run by evaluateShot) and enters
     * the given one in its place; -1 ends the run.
     */
    private final void changeRuleState(int newRuleState)
    {
        handleEvent(ruleStateStack[nodeTop], 2, false);
        ruleStateStack[nodeTop] = newRuleState;
        handleEvent(newRuleState, 0, false);
    }

    // Top of ruleStateStack, the rules machine's own state stack (not the screen stack's stackTop)
    public int nodeTop;

    // ---- Resource loader. Resource N is the file /N.png (kept as an Image) or /N.bin (kept as
    // bytes); text group G is /textG.txt, one string per line. Loads are queued by
    // requestResource and requestTextGroup and done by loadPendingResources or readNextChunk.
    private static int[] pendingLoads = new int[64];
    private static int pendingLoadCount;
    private static int chunkLoads;
    private static String[][] textGroups = new String[16][];

    public static final void initResourceTables() {
        resourceCache = new Object[256];
        resetLoadState();
    }

    // Empties the load queue and the count of loads not yet reported by takeLoadedCount.
    public static final void resetLoadState() {
        pendingLoadCount = 0;
        chunkLoads = 0;
    }

    // A queue entry is a resource id, or -1 - group for a text group.
    private static final void queueLoad(int entry) {
        for (int i = 0; i < pendingLoadCount; i++) {
            if (pendingLoads[i] == entry) {
                return;
            }
        }
        if (pendingLoadCount == pendingLoads.length) {
            int[] grown = new int[pendingLoadCount << 1];
            System.arraycopy(pendingLoads, 0, grown, 0, pendingLoadCount);
            pendingLoads = grown;
        }
        pendingLoads[pendingLoadCount++] = entry;
    }

    public static final void requestResource(int id) {
        if (resourceCache[id] == null) {
            queueLoad(id);
        }
    }

    public static final void requestTextGroup(int group) {
        queueLoad(-1 - group);
    }

    public static final int getPendingCount() {
        return pendingLoadCount;
    }

    // Takes the first queue entry and loads it; false when it needed no load or has no file.
    private static final boolean loadNext() {
        int entry = pendingLoads[0];
        System.arraycopy(pendingLoads, 1, pendingLoads, 0, --pendingLoadCount);
        if (entry < 0) {
            loadTextGroup(-1 - entry);
            return textGroups[-1 - entry] != null;
        }
        if (resourceCache[entry] != null) {
            return false;
        }
        loadResource(entry);
        return resourceCache[entry] != null;
    }

    // Loads at most max queued entries, all of them for -1.
    public static final void loadPendingResources(int max) {
        for (int n = max; n != 0 && pendingLoadCount > 0; n--) {
            loadNext();
        }
    }

    // Loads at most max queued entries, one for -1, so a loading screen can draw between
    // chunks. Returns 0 after a chunk and -1 once the queue is empty; the loads are counted
    // for takeLoadedCount.
    public static final int readNextChunk(int max) {
        if (pendingLoadCount == 0) {
            return -1;
        }
        for (int n = max < 0 ? 1 : max; n > 0 && pendingLoadCount > 0; n--) {
            if (loadNext()) {
                chunkLoads++;
            }
        }
        return 0;
    }

    // The number of entries readNextChunk loaded since the last call.
    public static final int takeLoadedCount() {
        int loaded = chunkLoads;
        chunkLoads = 0;
        return loaded;
    }

    private static final byte[] readFile(String name) throws java.io.IOException {
        java.io.InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        dataStream = new DataInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = dataStream.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        dataStream.close();
        dataStream = null;
        return out.toByteArray();
    }

    // Loads resource id now unless it is cached.
    public static final void loadResource(int id) {
        if (resourceCache[id] != null) {
            return;
        }
        try {
            java.io.InputStream in = GameCanvas.class.getResourceAsStream("/" + id + ".png");
            if (in != null) {
                resourceCache[id] = Image.createImage(in);
                in.close();
            } else {
                resourceCache[id] = readFile("/" + id + ".bin");
            }
        } catch (Exception e) {
            System.out.println("resource " + id + ": " + e);
        }
    }

    public static final void releaseResource(int id) {
        resourceCache[id] = null;
        for (int i = 0; i < pendingLoadCount; i++) {
            if (pendingLoads[i] == id) {
                System.arraycopy(pendingLoads, i + 1, pendingLoads, i, --pendingLoadCount - i);
                return;
            }
        }
    }

    public static final byte[] loadBytes(int id) {
        loadResource(id);
        return (byte[]) resourceCache[id];
    }

    public static final Image loadImage(int id) {
        loadResource(id);
        return (Image) resourceCache[id];
    }

    // The cached image, or null when it is not loaded.
    public static final Image getImage(int id) {
        return (Image) resourceCache[id];
    }

    public static final int readInt32(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }

    public static final int readWord(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    private static final void loadTextGroup(int group) {
        byte[] data = null;
        try {
            data = readFile("/text" + group + ".txt");
        } catch (java.io.IOException e) {
            System.out.println("text group " + group + ": " + e);
        }
        if (data == null) {
            return;
        }
        int count = 1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        for (int i = 0, start = 0, n = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                int end = (i > start && data[i - 1] == '\r') ? i - 1 : i;
                lines[n++] = new String(data, start, end - start);
                start = i + 1;
            }
        }
        textGroups[group] = lines;
    }

    // Text id (group << 16) | index; a group is read on its first use.
    public static final String loadString(int id) {
        if (textGroups[id >> 16] == null) {
            loadTextGroup(id >> 16);
        }
        return textGroups[id >> 16][id & 0xffff];
    }



    /**
     * Runs once from the constructor, before the loop starts: reads the saved options record and
     * counts the configured links, which decide whether the main menu has its "more games" item.
     */
    public final void initialize()
    {
        loadOptions();
        initAdCounts();
    }

    /**
     * Creates the 14 clips that sound ids 0 to 13 index. Nothing is playing afterwards, so the
     * playing clip and the music track are both -1.
     */
    public final void preloadSounds()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                if (sounds[i] == null)
                    sounds[i] = new AudioClip(AudioClip.TYPE_MMF, "/" + i + ".mmf");
            }
            catch (Exception ex) { }
        }
        playingClipId = -1;
        currentMusicTrack = -1;
    }

    /**
     * Plays clip id loops times. With sound off, or a clip that was never created, nothing plays.
     * stopCurrent stops the clip playing now first; playingClipId then holds id.
     */
    public final void playEffect(int id, boolean stopCurrent, int loops)
    {
        if (!isMusicEnabled || id < 0 || id >= sounds.length || sounds[id] == null)
            return;
        try
        {
            if (stopCurrent && playingClipId >= 0 && sounds[playingClipId] != null)
                sounds[playingClipId].stop();
            sounds[id].play(loops, 5);
            playingClipId = (byte) id;
        }
        catch (Exception ex) { }
    }

    /**
     * Plays a music track like playEffect and remembers it in currentMusicTrack, so that hideNotify
     * can pause it and showNotify start it again.
     */
    public final void playMusic(int id, boolean stopCurrent, int loops)
    {
        playEffect(id, stopCurrent, loops);
        if (playingClipId == id)
        {
            currentMusicTrack = id;
            musicLoops = loops;
        }
    }

    // A menu confirmation sound: id once, cutting off whatever plays
    public final void playConfirmSound(int id)
    {
        playEffect(id, true, 1);
    }

    public final void stopAudio()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                if (sounds[i] != null)
                    sounds[i].stop();
            }
            catch (Exception ex) { }
        }
        playingClipId = -1;
        currentMusicTrack = -1;
    }

    // Stops only the music track; an effect playing now goes on
    public final void stopMusic()
    {
        if (currentMusicTrack >= 0)
        {
            try
            {
                if (sounds[currentMusicTrack] != null)
                    sounds[currentMusicTrack].stop();
            }
            catch (Exception ex) { }
            if (playingClipId == currentMusicTrack)
                playingClipId = -1;
            currentMusicTrack = -1;
        }
    }

    /**
     * Stops the playing clip while the canvas is hidden. currentMusicTrack keeps the track, so
     * resumeSound can start it again.
     */
    public final void pauseSound()
    {
        try
        {
            if (playingClipId >= 0 && sounds[playingClipId] != null)
                sounds[playingClipId].stop();
        }
        catch (Exception ex) { }
        playingClipId = -1;
    }

    public final void resumeSound()
    {
        if (currentMusicTrack >= 0)
            playMusic(currentMusicTrack, true, musicLoops);
    }

    // 0 when sound is off
    public final int getSoundMode()
    {
        return isMusicEnabled ? 1 : 0;
    }

    // Id of the clip started last and not stopped since, -1 for none
    public final int getCurrentSoundId()
    {
        return playingClipId;
    }

    /**
     * The sound question starts with its cursor on "no": the first frame of state 1 sees
     * optionsRedraw, clears the choice and places the cursor.
     */
    public final void initOptionsMenu()
    {
        optionsRedraw = true;
    }

    /**
     * Shows the theme chosen on the options page in its sample item, menuItems[5]; a locked
     * theme blinks there, as on entering the page.
     */
    public final void drawThemePreview()
    {
        menuItems[5].fillColour = MenuItem.themeData[selectedTheme][5];
        menuItems[5].enabled = (1 << selectedTheme & unlockedThemes) == 0;
        menuItems[5].dirty = true;
    }

    // The main menu's full-screen background (65); freeMenuGraphics drops it again
    public final void loadMenuGraphics()
    {
        requestResource(65);
        loadPendingResources(-1);
        graphicsLoaded = true;
    }

    private int musicLoops = 1;

    // The character choice starts over with player 0
    public final void resetSelection()
    {
        currentPlayer = 0;
        otherPlayer = 1;
    }

    // Drops the main menu background (65) that loadMenuGraphics loaded
    public final void freeMenuGraphics()
    {
        releaseResource(65);
        loadPendingResources(-1);
        graphicsLoaded = false;
    }

    // After a restart the whole back buffer is copied once, whatever clip the frame used
    public final void drawRestart(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(offscreenImage, shakeOffset, drawY, 20);
    }

    // A finished match leaves no outcome behind for the next one; a lesson's outcome is read by
    // state 56 once state 6 has popped back to it
    public final void resetTurnInfo()
    {
        if (tableMode != 56)
            turnOutcome = 0;
    }

    /**
     * Shot and rule state a restarted match (dialogs 25, 29 and 33), or the match after a lesson
     * (state 56's leave), must not inherit: no outcome, no ball in hand, nothing to respot.
     */
    public final void resetMatchState()
    {
        turnOutcome = 0;
        ballInHand = false;
        ballPlaced = false;
        cueBallReset = false;
        respotPending = false;
        respotMask = 0;
    }

    // Clears the result bits that state 21 of the rules machine also clears on entering
    public static final void clearState()
    {
        badFirstHit = false;
        firstHitSeen = false;
    }


    /**
     * Start of the stroke (state 18). The cue draws back further the harder the shot: up to twice
     * its resting distance at full power, and state 19 then strikes once it is back at 69632. A
     * computer-controlled player starts planning at stage 0; a player's turn has aiDelay -1.
     */
    public final void startPowerBar()
    {
        maxDistance = 147456 + (int)((long)power * 147456L >> 14);
        aiDelay = cpuLevels[currentPlayer];
        recordedFrames = 0;
        aiTimer = 0;
        // The computer comes here straight from its scripted aim (44), so the draw back starts here.
        cueActor.sprite.animation = 1;
    }

    // Aiming (state 9) ticks like a menu cursor while the cue turns
    public final void playAimSound()
    {
        tryPlaySound(0);
    }

    // A new layout starts with an empty contact list and clear contact masks
    public static final void resetContacts()
    {
        collisionCount = 0;
        resetCollisionFlags();
    }

    // A shot effect still showing (see showShotEffect) is taken down
    public final void resetEffects()
    {
        if (shotEffectSprite != null)
            shotEffectSprite.hide();
        shotEffectTimer = 0;
    }

    /**
     * Gives the item for descriptor id: the one passed in, or a new one when it is null, set to
     * that descriptor. Position, animation and the rest keep their values (-99).
     */
    public static final MenuItem reloadSprite(MenuItem item, int id)
    {
        if (item == null)
            item = new MenuItem();
        item.configure(id, -99, -99, -99, -99, -99, -99, -99, item.backBuffered);
        return item;
    }

    /**
     * Stops the sounds a match leaves playing before the title screen. The title, the only
     * caller, passes mode 0.
     */
    public final void stopMatchSounds(int mode)
    {
        stopAudio();
    }

    /**
     * Play begins on the table setupBreakState has just laid out (states 3, 4 and 6): the play soft
     * keys, which state 3 also puts back after each overlay, and the probes put on their balls
     * (GC.10's Actor.resetProbes), where the computer's trial run (state 20) starts when no shot search
     * has put them there, as on its break.
     */
    public final void startGame()
    {
        setSoftKeys(-1, 131093);
        Actor.resetProbes();
    }

    // The cue starts its aiming animation again for the next shot of the toss setup (tableMode 3),
    // as setupCoinToss starts it there
    public final void startBreakAnim()
    {
        cueActor.sprite.setAnimation(1);
    }

    // After a judged shot (state 22's leave) the name tags and player panels that state 19's
    // leave froze for the roll run again
    public final void endShot()
    {
        for (int i = 0; i < 2; i++)
        {
            playerNameLabels[i].suspended = false;
            playerNameLabels[i].dirty = true;
            targetBallIcons[i].suspended = false;
            targetBallIcons[i].dirty = true;
        }
    }
}
