/**
 * A body on the pool table, and the table physics.
 *
 * Kinds: 1 ball, 2 pocket, 8 cushion segment, 16 cushion point, 512 cue or other body with a
 * sprite. Positions are 14-bit fixed point (16384 = 1 pixel) with y negated. Speeds are fixed
 * point pixels per 1024 ms, and times are in ms: simulate(50) advances one 50 ms frame.
 *
 * Balls (kind 1) are linked from head through next in the order they are made, and each has a
 * companion ball, its probe, which the computer moves to try shots (ballProbes holds the
 * probes). Pockets (kind 2) are linked from firstPocket through next. Segments and points are
 * kept by the level parser in segments and cushionPoints. Every contact of a moving ball is reported
 * to GameCanvas.handleCollision(ball, other), a ball it meets as (ball met, moving ball).
 */
public final class Actor
{
    /** Ball radius, 4.25 pixels. */
    static final int RADIUS = 69632;
    /** Distance between two touching ball centres. */
    static final int DIAMETER = 139264;
    /**
     * A ball whose centre comes this close to a pocket drops into it: 12 pixels reach past the
     * jaws to the open back of a corner pocket, so no ball rolls out behind it.
     */
    static final int POCKET_RADIUS = 196608;
    /** Rolling friction, 30 pixels per second per second. */
    static final int FRICTION = 491520;
    /** Speed of a ball sliding into its pocket's anchor. */
    static final int DROP_SPEED = 983040;
    /** Longest move of a ball between two contact tests, 2 pixels. */
    static final int MAX_MOVE = 32768;
    /** How far the cue draws back, and strikes forward, in one update. */
    static final int DRAW_BACK = 16384;
    /**
     * One update draws the cue back 1 pixel and strikes it 4 pixels forward.
     */
    static final int STROKE = 65536;

    public static Actor head;
    static Actor tail;
    public static Actor firstPocket;
    public static Actor[] segments = new Actor[32];
    public static Actor[] cushionPoints = new Actor[32];
    /** The real balls in the order they were made. */
    static Actor[] balls = new Actor[16];
    static int ballCount;
    /** The balls' probes, in the same order as balls. */
    public static Actor[] ballProbes = new Actor[16];
    /** Balls set moving since the current roll began, linked through nextMoving; empty between rolls. */
    public static Actor movingHead;
    /** Balls still moving after simulate; callers zero it before the call. */
    public static int movingCount;
    /** The body met by the last contact that findContact stopped at. */
    public static Actor lastContact;
    /** Stands for a cushion bank in the computer's shot chains. */
    public static Actor bouncePoint = new Actor(8, null);
    static boolean rolling;

    public int kind;
    public int number;
    public MenuItem sprite;
    public Actor next;
    public Actor nextMoving;
    public Actor probe;
    /** The state this ball had when it was set moving in the current roll. */
    public Actor savedState;
    /** The pocket this ball dropped into. */
    public Actor dropPocket;
    public int posX;
    public int posY;
    /** Ball: home spot; pocket: where a dropped ball comes to rest; segment: its first end. */
    public int[] anchor = new int[2];
    /** Segment: its second end. */
    public int[] point = new int[2];
    /** Segment: unit vector from anchor to point; ball: spin added to its motion at its first ball contact. */
    public int[] direction = new int[2];
    /** Segment: unit normal. */
    public int[] normal = new int[2];
    /** Unit heading of a rolling ball; its velocity is offset * speed. */
    public int[] offset = new int[2];
    /** Probe: the move that sweep tests, for 1024 time units. */
    public int[] velocity = new int[2];
    public int[] restPos = new int[2];
    public int speed;
    /** Side spin: a cushion contact turns the ball along the cushion by this much. */
    public int sideSpin;
    /** ms the ball still flies over other balls, and the length of the smaller hop that follows. */
    public int hopTime;
    public int nextHopTime;
    public int spinX;
    public int spinY;
    /** 3 on the table, 2 while dropping into its pocket, 1 once in it. */
    public int state = 3;
    /** Out of play: dropped into a pocket. */
    public boolean done;
    /** Left the table area; its sprite is hidden. */
    public boolean offTable;
    /** In motion; set and cleared by the physics. */
    public boolean active;
    public int probing;
    /** Contacts since resetCollisions. */
    public int counter;
    public int timer;

    public Actor(int kind, MenuItem sprite)
    {
        this.kind = kind;
        this.sprite = sprite;
        if (kind == 1)
        {
            // Out of play until a layout (GameCanvas.updateObjects) puts it on the table, so the
            // table's balls are not shown (showBalls) before the first match
            done = true;
            // The probe is made with the copy constructor, so it never joins the ball list, balls
            // or the pocket list.
            probe = new Actor(this);
            if (tail == null)
                head = this;
            else
                tail.next = this;
            tail = this;
            // Both arrays hold 16, so a seventeenth ball overflows them.
            ballProbes[ballCount] = probe;
            balls[ballCount++] = this;
        }
        else if (kind == 2)
        {
            // Each pocket goes in front, so the list runs from the last one made.
            next = firstPocket;
            firstPocket = this;
        }
    }

    public Actor(Actor other)
    {
        kind = other.kind;
        sprite = other.sprite;
        // Links, probe and savedState are not copied; the copy shares the sprite.
        copyFrom(other);
    }

    /**
     * Copies the physical state of other. The links, the sprite, offTable, active, timer and
     * counter are kept.
     */
    public final void copyFrom(Actor other)
    {
        number = other.number;
        posX = other.posX;
        posY = other.posY;
        GameCanvas.copyVectorInto(anchor, other.anchor);
        GameCanvas.copyVectorInto(offset, other.offset);
        GameCanvas.copyVectorInto(direction, other.direction);
        GameCanvas.copyVectorInto(velocity, other.velocity);
        GameCanvas.copyVectorInto(restPos, other.restPos);
        speed = other.speed;
        sideSpin = other.sideSpin;
        hopTime = other.hopTime;
        nextHopTime = other.nextHopTime;
        spinX = other.spinX;
        spinY = other.spinY;
        state = other.state;
        done = other.done;
        dropPocket = other.dropPocket;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void move(int dx, int dy)
    {
        posX += dx;
        posY += dy;
    }

    /**
     * Puts the sprite where the body is on screen. The cue (GameCanvas.cueActor) first moves its
     * tip along the aim, GameCanvas.cueDistance behind the cue ball, as its sprite's animation
     * says: 1 and 9 draw back, 4 strikes forward to the ball's surface, 10 follows through and
     * then ends as 11.
     */
    public final void update()
    {
        if (this == GameCanvas.cueActor && GameCanvas.cueBall != null)
        {
            switch (sprite.animation)
            {
                case 1:
                case 9:
                    GameCanvas.cueDistance += DRAW_BACK;
                    break;
                case 4:
                    // The stroke stops with the tip on the ball's surface, RADIUS from its centre,
                    // never inside it.
                    GameCanvas.cueDistance = Math.max(RADIUS, GameCanvas.cueDistance - STROKE);
                    break;
                case 10:
                    // The follow-through goes on past the ball's centre; at 0 or less the
                    // animation ends.
                    if ((GameCanvas.cueDistance -= STROKE) <= 0)
                        sprite.animation = 11;
                    break;
            }
            // A copy, so normalizing leaves the canvas's aim as it is.
            int[] aim = GameCanvas.copyVector(GameCanvas.cueAimDirection);
            GameCanvas.normalize(aim);
            // aim is a 14-bit unit vector: the tip stands cueDistance behind the ball, against the
            // aim.
            setPosition(GameCanvas.cueBall.posX - (int)((long)aim[0] * GameCanvas.cueDistance >> 14),
                    GameCanvas.cueBall.posY - (int)((long)aim[1] * GameCanvas.cueDistance >> 14));
        }
        // The hand (GameCanvas.placeMarker) goes to GameCanvas.focusBall, takes it (animation 1)
        // and carries it to its restPos, 4 pixels a frame; there it sets GameCanvas.replayDone
        // (state 58). Once done it holds the ball where the player moves it (state 8).
        if (this == GameCanvas.placeMarker && GameCanvas.focusBall != null)
        {
            Actor ball = GameCanvas.focusBall;
            boolean held = sprite.animation == 1;
            if (!GameCanvas.replayDone)
            {
                int[] d = GameCanvas.makeVector((held ? ball.restPos[0] : ball.posX) - posX, (held ? ball.restPos[1] : ball.posY) - posY);
                // 65536 is 4 pixels: when farther, the hand takes a 4-pixel step; when nearer, it
                // lands on the target this frame and either sets replayDone (holding) or takes the
                // ball.
                if (GameCanvas.vectorLength(d) > 65536)
                {
                    GameCanvas.normalize(d);
                    GameCanvas.scaleVector(d, 65536);
                }
                else if (held)
                    GameCanvas.replayDone = true;
                else
                    sprite.setAnimation(1);
                move(d[0], d[1]);
                if (held)
                    ball.setPosition(posX, posY);
            }
            else
                setPosition(ball.posX, ball.posY);
        }
        if (sprite != null)
            sprite.setPosition((posX >> 14) + GameCanvas.barX, (-posY >> 14) + GameCanvas.boardY);
    }

    /** Stops the body and puts it back on its home spot. */
    public final void reset()
    {
        setPosition(anchor[0], anchor[1]);
        stop();
        done = false;
        offTable = false;
        dropPocket = null;
        state = 3;
    }

    final void stop()
    {
        active = false;
        speed = 0;
        sideSpin = 0;
        hopTime = 0;
        nextHopTime = 0;
        GameCanvas.setVector(offset, 0, 0);
        GameCanvas.setVector(direction, 0, 0);
    }

    /** True while this body still moves. */
    public final boolean step()
    {
        // A dropping ball (state 2) is done but still slides into its pocket; other done balls
        // never move.
        return state == 2 || !done && speed > 0;
    }

    /** Puts every probe on its ball, at rest. */
    public static final void resetProbes()
    {
        for (int i = 0; i < ballCount; i++)
        {
            Actor p = ballProbes[i];
            // probing is not part of copyFrom, so it is cleared here.
            p.copyFrom(balls[i]);
            p.probing = 0;
            GameCanvas.setVector(p.velocity, 0, 0);
        }
    }

    /** Starts a new roll: no contact yet (nor the canvas's contact masks and pocket count) and no ball set moving. */
    public static final void resetCollisions()
    {
        lastContact = null;
        GameCanvas.resetCollisionFlags();
        // Counters are cleared through the moving list, so this walk must come before the list is
        // emptied.
        for (Actor a = movingHead; a != null; a = a.nextMoving)
            a.counter = 0;
        movingHead = null;
        rolling = false;
    }

    /** True if another ball on the table touches a. */
    public static final boolean overlapsAny(Actor a)
    {
        for (Actor b = head; b != null; b = b.next)
        {
            if (b != a && !b.done && b.kind == 1
                    && dist2(a.posX - b.posX, a.posY - b.posY) < sq(DIAMETER))
                return true;
        }
        return false;
    }

    /** A spread that grows by its own size every 32 pixels of distance. */
    public static final int attenuate(int value, int distance)
    {
        // Example: value 1000 at 16 pixels (262144) gives 1000 + 500 = 1500.
        return value + (int)((long)value * distance >> 19);
    }

    /**
     * Moves the balls (not their probes) for dt ms, reporting every contact, puts the sprites of
     * the balls that moved where they are now, and adds to movingCount the balls still moving.
     */
    public static final void simulate(int dt)
    {
        // Positions before the step, two ints a ball, so only the sprites of balls that moved are
        // updated.
        int[] was = new int[ballCount << 1];
        for (int i = 0; i < ballCount; i++)
        {
            was[i << 1] = balls[i].posX;
            was[(i << 1) + 1] = balls[i].posY;
        }
        // No stop at contacts: every contact is reported and each moving ball joins the moving
        // list.
        advance(balls, dt, false, true, true);
        rolling = false;
        for (int i = 0; i < ballCount; i++)
        {
            Actor a = balls[i];
            if (a.posX != was[i << 1] || a.posY != was[(i << 1) + 1])
                a.update();
            if (a.step())
            {
                movingCount++;
                rolling = true;
            }
        }
        // The roll is over once no ball moves: there is nothing left for a trial run to undo, and
        // the potted balls are put away.
        if (!rolling)
        {
            movingHead = null;
            for (int i = 0; i < ballCount; i++)
                if (balls[i].done)
                    balls[i].sprite.hide();
        }
    }

    /**
     * Moves the moving bodies of set for up to time ms and stops at the first contact. Returns
     * the time left at that contact (lastContact is the body met), or -1 if the whole time passed
     * without one. With notify the contact goes to GameCanvas.handleCollision.
     */
    public static final int findContact(Actor[] set, int time, boolean notify)
    {
        return advance(set, time, true, notify, false);
    }

    /**
     * Tests the moves of the bodies of set: each one with probing set (or every one when
     * probingOnly is false) travels by its velocity in 1024 time units. Returns the earliest time
     * up to time at which one touches another body of set, or time if none does. With notify that
     * contact goes to GameCanvas.handleCollision; with moveTo the body is moved up to it.
     */
    public static final int sweep(Actor[] set, int time, boolean notify, boolean probingOnly, boolean moveTo)
    {
        int best = time;
        Actor mover = null;
        Actor hit = null;
        for (int i = 0; i < set.length; i++)
        {
            Actor a = set[i];
            if (a == null || a.done || probingOnly && a.probing == 0)
                continue;
            for (int j = 0; j < set.length; j++)
            {
                Actor b = set[j];
                if (b == null || b == a || b.done)
                    continue;
                // Only a moves; b is taken as standing. t is in 1/1024 of a's velocity.
                long t = hitTime(a.posX - b.posX, a.posY - b.posY, a.velocity[0], a.velocity[1]);
                // A contact beyond one full move (1024), or not earlier than the best so far, is
                // ignored.
                if (t >= 0 && t < 1024 && (int)t < best)
                {
                    best = (int)t;
                    mover = a;
                    hit = b;
                }
            }
        }
        if (hit != null)
        {
            if (moveTo)
                mover.move((int)((long)mover.velocity[0] * best >> 10), (int)((long)mover.velocity[1] * best >> 10));
            if (notify)
                GameCanvas.handleCollision(mover, hit);
        }
        return best;
    }

    /**
     * How far mover travels along its heading (offset) until it touches target, or limit if
     * another ball is in the way first or the distance exceeds limit. A probe starts from its ball.
     */
    public static final int pathLength(int limit, Actor mover, Actor target)
    {
        int best = limit;
        Actor first = null;
        Actor from = mover;
        // A probe stands for its ball: the path starts where that ball is, and that ball is no
        // obstacle.
        for (Actor b = head; b != null; b = b.next)
            if (b.probe == mover)
                from = b;
        for (Actor b = head; b != null; b = b.next)
        {
            if (b == mover || b == from || b.done)
                continue;
            // A move of 256 pixels along the heading: each 1/1024 of it is a quarter pixel.
            long t = hitTime(from.posX - b.posX, from.posY - b.posY, mover.offset[0] << 8, mover.offset[1] << 8);
            if (t < 0)
                continue;
            // Quarter pixels to fixed point (4096 a quarter pixel): t 400 is 100 pixels, 1638400.
            long d = t << 12;
            if (d < best)
            {
                best = (int)d;
                first = b;
            }
        }
        // A path whose first ball is not target, or that meets no ball, gives limit.
        return first == target ? best : limit;
    }

    /**
     * Time, in 1/1024 of a move by (vx, vy), at which a centre at (dx, dy) from another one comes
     * within DIAMETER of it, or -1 if it never does while closing in.
     */
    static final long hitTime(int dx, int dy, int vx, int vy)
    {
        // Pixels with 6 fraction bits keep the products within a long.
        long px = dx >> 8, py = dy >> 8, ux = vx >> 8, uy = vy >> 8, r = DIAMETER >> 8;
        long a = ux * ux + uy * uy;
        long b = px * ux + py * uy;
        // No motion, or moving apart or sideways: it never closes in.
        if (a == 0 || b >= 0)
            return -1;
        long c = px * px + py * py - r * r;
        // Already touching or overlapping: contact now.
        if (c <= 0)
            return 0;
        long disc = b * b - a * c;
        if (disc < 0)
            return -1;
        long root = (long)Math.sqrt((double)disc);
        // Earlier root of a t*t + 2b t + c = 0, scaled to 1/1024 of the move. Example: a centre 20
        // pixels behind another, moving 16 pixels a move straight at it, touches after 11.5
        // pixels, at 736.
        return ((-b - root) << 10) / a;
    }

    static final long sq(long v)
    {
        return v * v;
    }

    static final long dist2(int dx, int dy)
    {
        return (long)dx * dx + (long)dy * dy;
    }

    /** Joins the current roll's moving list, saving the state the ball starts it with. */
    final void startMoving()
    {
        // A ball already on the list keeps the state saved when it first joined, so the roll can
        // be undone to its start.
        for (Actor a = movingHead; a != null; a = a.nextMoving)
            if (a == this)
                return;
        // The saved copy is reused from roll to roll.
        if (savedState == null)
            savedState = new Actor(this);
        else
            savedState.copyFrom(this);
        nextMoving = movingHead;
        movingHead = this;
    }

    final int velX()
    {
        // offset is a 14-bit unit vector, so this is the speed's x part.
        return (int)((long)offset[0] * speed >> 14);
    }

    final int velY()
    {
        return (int)((long)offset[1] * speed >> 14);
    }

    final void setVelocity(int vx, int vy)
    {
        GameCanvas.setVector(offset, vx, vy);
        // speed holds the length; offset keeps only the direction.
        speed = GameCanvas.vectorLength(offset);
        GameCanvas.normalize(offset);
    }

    /**
     * Moves the bodies of set for time ms in slices short enough that no ball jumps past another.
     * With stopAtContact it returns the time left at the first contact, and -1 otherwise or when
     * the time ran out.
     */
    static final int advance(Actor[] set, int time, boolean stopAtContact, boolean notify, boolean track)
    {
        while (time > 0)
        {
            int fastest = 0;
            for (int i = 0; i < set.length; i++)
            {
                Actor a = set[i];
                if (a != null && a.step())
                {
                    a.active = true;
                    if (track)
                        a.startMoving();
                    // A dropping ball moves at least DROP_SPEED, as roll moves it, so the slice is
                    // cut for that speed too.
                    fastest = Math.max(fastest, a.state == 2 ? Math.max(a.speed, DROP_SPEED) : a.speed);
                }
            }
            // With nothing moving the call ends at once, even with time left.
            if (fastest == 0)
                return -1;
            // The fastest body moves at most MAX_MOVE (2 pixels) a slice: at 16 pixels per 1024 ms
            // (262144) a slice is 128 ms. At least 1 ms, so a very fast body still advances.
            int slice = Math.max(1, Math.min(time, (int)(((long)MAX_MOVE << 10) / fastest)));
            time -= slice;
            boolean contact = false;
            // Every body moves first; contacts are then tested on the new positions.
            for (int i = 0; i < set.length; i++)
            {
                Actor a = set[i];
                if (a != null && a.step())
                    a.roll(slice);
            }
            for (int i = 0; i < set.length; i++)
            {
                Actor a = set[i];
                // Resting and dropping balls start no contacts; they are only met.
                if (a != null && !a.done && a.speed > 0)
                    contact |= a.collide(set, notify, track);
            }
            if (contact && stopAtContact)
                return time;
        }
        return -1;
    }

    /** Moves this ball for slice ms and slows it by friction, or slides it into its pocket. */
    final void roll(int slice)
    {
        if (state == 2)
        {
            int[] d = GameCanvas.makeVector(dropPocket.anchor[0] - posX, dropPocket.anchor[1] - posY);
            int len = GameCanvas.vectorLength(d);
            int s = Math.max(speed, DROP_SPEED);
            int m = (int)((long)s * slice >> 10);
            // The last step lands on the pocket's anchor; done stays true.
            if (m >= len)
            {
                setPosition(dropPocket.anchor[0], dropPocket.anchor[1]);
                stop();
                state = 1;
            }
            else
            {
                GameCanvas.normalize(d);
                move((int)((long)d[0] * m >> 14), (int)((long)d[1] * m >> 14));
            }
            return;
        }
        move((int)((long)velX() * slice >> 10), (int)((long)velY() * slice >> 10));
        // While hopping there is no friction, and collide skips balls and cushion points.
        if (hopTime > 0)
        {
            // In the air the ball keeps its speed; a second, smaller hop follows the first.
            hopTime -= slice;
            if (hopTime <= 0)
            {
                hopTime = nextHopTime;
                nextHopTime = 0;
            }
            return;
        }
        // In a 50 ms frame speed falls by 491520 * 50 >> 10 = 24000.
        speed -= (int)((long)FRICTION * slice >> 10);
        if (speed <= 0)
            stop();
    }

    /** Tests this moving ball against pockets, balls, segments and points and bounces it. */
    final boolean collide(Actor[] set, boolean notify, boolean track)
    {
        // A ball over a pocket drops, and nothing else is tested for it this slice.
        for (Actor p = firstPocket; p != null; p = p.next)
        {
            if (dist2(posX - p.posX, posY - p.posY) < sq(POCKET_RADIUS))
            {
                done = true;
                dropPocket = p;
                state = 2;
                contact(p, notify);
                return true;
            }
        }
        boolean hit = false;
        if (hopTime <= 0)
        {
            for (int i = 0; i < set.length; i++)
            {
                Actor b = set[i];
                // Neither ball may be in the air; the contact is reported from the ball met, as
                // (ball met, moving ball).
                if (b != null && b != this && !b.done && b.hopTime <= 0 && hitBall(b, track))
                {
                    b.contact(this, notify);
                    hit = true;
                }
            }
        }
        for (int i = 0; i < segments.length; i++)
        {
            Actor s = segments[i];
            if (s == null)
                continue;
            // The nearest point of the segment, from its first end along its direction.
            int along = (int)(((long)(posX - s.anchor[0]) * s.direction[0] + (long)(posY - s.anchor[1]) * s.direction[1]) >> 14);
            int len = (int)(((long)(s.point[0] - s.anchor[0]) * s.direction[0] + (long)(s.point[1] - s.anchor[1]) * s.direction[1]) >> 14);
            // Past either end the nearest point is that end.
            along = Math.max(0, Math.min(len, along));
            if (bounce(s.anchor[0] + (int)((long)s.direction[0] * along >> 14), s.anchor[1] + (int)((long)s.direction[1] * along >> 14)))
            {
                contact(s, notify);
                hit = true;
            }
        }
        // A hopping ball still meets the segments but flies over the cushion points.
        if (hopTime <= 0)
        {
            for (int i = 0; i < cushionPoints.length; i++)
            {
                Actor q = cushionPoints[i];
                if (q != null && bounce(q.posX, q.posY))
                {
                    contact(q, notify);
                    hit = true;
                }
            }
        }
        return hit;
    }

    final void contact(Actor other, boolean notify)
    {
        counter++;
        lastContact = other;
        if (notify)
            GameCanvas.handleCollision(this, other);
    }

    /** Equal-mass elastic contact with ball b, if the two touch and close in. */
    final boolean hitBall(Actor b, boolean track)
    {
        int[] n = GameCanvas.makeVector(posX - b.posX, posY - b.posY);
        if (dist2(n[0], n[1]) >= sq(DIAMETER))
            return false;
        int[] rel = GameCanvas.makeVector(velX() - b.velX(), velY() - b.velY());
        int dist = GameCanvas.vectorLength(n);
        GameCanvas.normalize(n);
        int closing = GameCanvas.dotProduct(rel, n);
        // Moving apart or level: no contact, even while they overlap.
        if (closing >= 0)
            return false;
        if (track)
            b.startMoving();
        // Each ball keeps its own velocity across the contact normal and takes the other's along it.
        int vx = velX() - (int)((long)n[0] * closing >> 14);
        int vy = velY() - (int)((long)n[1] * closing >> 14);
        int bx = b.velX() + (int)((long)n[0] * closing >> 14);
        int by = b.velY() + (int)((long)n[1] * closing >> 14);
        // Spin takes hold at the first ball contact: follow or draw.
        vx += direction[0];
        vy += direction[1];
        GameCanvas.setVector(direction, 0, 0);
        setVelocity(vx, vy);
        b.setVelocity(bx, by);
        // Each ball is pushed back half the overlap, rounded up: an overlap of 3 pushes each by 2,
        // so they separate.
        int push = DIAMETER - dist + 1 >> 1;
        move((int)((long)n[0] * push >> 14), (int)((long)n[1] * push >> 14));
        b.move(-(int)((long)n[0] * push >> 14), -(int)((long)n[1] * push >> 14));
        return true;
    }

    /** Bounces this ball off the cushion point (x, y) if it touches and closes in. */
    final boolean bounce(int x, int y)
    {
        int[] n = GameCanvas.makeVector(posX - x, posY - y);
        // A cushion point is touched at RADIUS, not DIAMETER.
        if (dist2(n[0], n[1]) >= sq(RADIUS))
            return false;
        int[] v = GameCanvas.makeVector(velX(), velY());
        GameCanvas.normalize(n);
        int closing = GameCanvas.dotProduct(v, n);
        if (closing >= 0)
            return false;
        // The cushion returns 80% of the speed across it; side spin turns the ball along it.
        int back = (int)((long)closing * 29491 >> 14);
        v[0] -= (int)((long)n[0] * back >> 14);
        v[1] -= (int)((long)n[1] * back >> 14);
        // The turn along the cushion grows with the speed across it.
        int side = (int)((long)sideSpin * -closing >> 15);
        // (-n[1], n[0]) runs along the cushion.
        v[0] -= (int)((long)n[1] * side >> 14);
        v[1] += (int)((long)n[0] * side >> 14);
        // Each cushion contact halves the side spin left.
        sideSpin >>= 1;
        setVelocity(v[0], v[1]);
        // The ball is set exactly touching the point, so the next slice does not bounce it again.
        setPosition(x + (int)((long)n[0] * RADIUS >> 14), y + (int)((long)n[1] * RADIUS >> 14));
        return true;
    }
}
