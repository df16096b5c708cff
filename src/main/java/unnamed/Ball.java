/*
 * Simulates a golf ball on a hole: flight under gravity, drag and wind, rebounds off course
 * surfaces, ground roll with per-surface drag, and a precomputed path of segments for putts that
 * can run past, curl around or drop into the cup. update is the per-frame driver; it branches on
 * mode, which setMode and the finishing methods change. Most branches trace the ball's point
 * against the course through findSurface, keeping the surface flag in surfaceCode, the slope in
 * spinRate and the ground height in nextPos. Shots start through launch (flight), tapPutt
 * (straight tap) or launchPutt (segment path), and they end in settleBall, finishShot, finishRoll
 * or dropBall, which write the lie and set world.nextState. pos holds internal units, while origin
 * and resetPos hold world units; MathUtil.toInternal and toWorld convert between them. Several
 * scratch arrays such as tmpDelta, predPos, nextPos and tmpXY are shared by many methods, so an
 * array one method returns is overwritten by later calls.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

/**
 * Physics engine and state machine for the golf ball.
 */
public final class Ball implements TextHandler {
    /**
     * Added to world.aimTarget's height in paintTrail; trail points at least this far above it are
     * drawn even in the second half of the flight.
     */
    public static final int heightMargin = MathUtil.unit(2);
    /**
     * Number of filled entries in segments. buildTrail, buildLipPath and buildCupPath append at
     * this index, clearSegments sets it back to 0, and sampleTrail reads only the entries below
     * it.
     */
    public int pageIndex = 0;
    /**
     * While true, paint draws nothing. update sets it in mode 5 once the sampled path index
     * reaches 16 with subState 1; launchPutt and reset clear it.
     */
    public boolean inCup;
    /**
     * Surface flag from buildTrail's latest probe; stepSwing uses it to decide how to resolve a
     * putt whose path has run out.
     */
    public byte trailSurface;
    /**
     * Shared record for surface queries: coordinates go into coords, findSurface fills coords,
     * shorts and flag, and callers copy them out straight away because the next query overwrites
     * them.
     */
    public final TripleRecord trace = new TripleRecord();
    /**
     * World-unit flight position; in the first-leg impact test prevPos keeps the raw point while
     * the trace snaps newPos to the surface.
     */
    public final int[] prevPos = new int[3];
    public final int[] newPos = new int[3];
    /**
     * Slope force written by computeSlopeForce for each buildTrail step.
     */
    public final int[] normal = new int[3];
    /**
     * Index of the segment sampleTrail last interpolated into; stepSwing returns it, and update's
     * mode 5 sets inCup once it reaches 16 with subState 1.
     */
    public int trailIndex = 0;
    public final int[] rawNormal = new int[3];
    /**
     * Normalized surface normal used for the slope force and compared with lastNormal.
     */
    public final int[] unitNormal = new int[3];
    public final int[] crossVec = new int[3];
    /**
     * World-unit copy of the point passed to computeSlopeForce.
     */
    public final int[] scratch = new int[3];
    /**
     * End point of a slow lip path, tested against the 24-unit hole radius.
     */
    public final int[] tmpPos = new int[3];
    /**
     * Sixteen curve points filled by bezier for the second half of a cup path, in internal units
     * once the hole offset is added back.
     */
    public int[] arcX = new int[16];
    public int[] arcZ = new int[16];
    /**
     * Up to five Bezier control points; buildCupPath fills three or five of them.
     */
    public int[] ctrlX = new int[5];
    public int[] ctrlZ = new int[5];
    /**
     * Binomial coefficients computed by bezier.
     */
    public int[] basis = new int[5];
    /**
     * World-unit copy of the ball position before this frame's flight step, used as the start of
     * the segment given to findImpactPoint.
     */
    public final int[] startPos = new int[3];
    /**
     * Internal-unit point on the ground under the ball, written at the end of update; paint
     * projects it to place the shadow in flight. All parts are zero while the ball has no surface
     * under it.
     */
    public final int[] lastPos = new int[3];
    /**
     * Current ball position in internal units; every mode reads and writes it.
     */
    public final int[] pos = new int[3];
    /**
     * World-unit start of the current flight, roll or tap leg; predictPosition and mode 7 measure
     * from it, and applyLandingKick and setMode(2) move it to the ball.
     */
    public final int[] origin = new int[3];
    /**
     * World-unit lie the ball returns to after finishShot and reset; settleBall, finishRoll, nudge
     * and restorePreviousLie update it.
     */
    public final int[] resetPos = new int[3];
    /**
     * Landing estimate from previewShot; it is returned unchanged while the ball is not at rest.
     */
    public final int[] resultPos = new int[3];
    /**
     * Point found by finishRoll's walk back along the shot line.
     */
    public final int[] endPos = new int[3];
    /**
     * Current velocity in internal units per second; flight and roll derive it from impulse each
     * frame, and putt paths store it with each segment.
     */
    public final int[] velocity = new int[3];
    /**
     * Velocity at the start of the current leg: set by launch, replaced by the rebound in
     * applyLandingKick, and copied into velocity by setMode(2).
     */
    public final int[] impulse = new int[3];
    /**
     * Sideways push stored by applyShot; applyLandingKick adds it to x and z of the next rebound
     * and then clears it.
     */
    public final int[] spin = new int[2];
    /**
     * Screen position of pos from projectToScreen; paint draws the ball relative to it.
     */
    public final int[] screenPos = new int[2];
    public final int[] tmpScreen = new int[2];
    /**
     * Landings since launch. After the first one, being over code 0, 8 or 9 counts as a landing
     * even above ground, and the impact test in update runs only while this is 0.
     */
    public byte bounceCount;
    /**
     * Percentage applied to the shot range in buildPathWithSpin, e.g. 70 cuts the range to 70
     * percent; settleBall and the lie-changing methods set it from liePower.
     */
    public int power;
    /**
     * Flag from the latest trace; it indexes rangeMax, rangeMin and dragCoef, which have 11
     * entries, so it must lie within 0..10 where those are read.
     */
    public byte surfaceCode;
    public boolean hitWall;
    /**
     * State update switches on: 0 at rest, 1 flight, 2 ground roll, 3 settles when update next
     * runs, 4 putt path, 5 cup sequence, 6 back to 0 on the next update, 7 tap toward the hole;
     * isSinking treats 8 and 9 as sinking.
     */
    public byte mode;
    public byte lastShotKind;
    /**
     * applyShot adds to spinDecay only while this is below 20, which caps the sum at 20 steps.
     */
    public byte stepCount;
    public boolean active;
    /**
     * Pool of 32 path points for putts, each with position, velocity, duration and a chained flag;
     * null until loadStep allocates it, and clearSegments must not run before that.
     */
    public Segment[] segments;
    /**
     * Clock into the putt path, advanced by a quarter of frameDelta in stepSwing; after
     * resolveStop zeroes it, update's mode 5 uses it for a wait of 200.
     */
    public int elapsed;
    /**
     * Chooses the corner-sampled normal (true) or the traced normal (false) in computeSlopeForce;
     * buildTrail sets it by whether its probe found code 3.
     */
    public boolean onGround;
    /**
     * Distance between path points in buildTrail, set by launchPutt; zero stops buildTrail after
     * its first point.
     */
    public int stepLength;
    /**
     * Horizontal direction toward world.aimTarget, computed by launchPutt.
     */
    public final int[] flagDir = new int[3];
    /**
     * Four terrain corners filled by overlay.fillCorners; sampleNormal reads their minX, minY and
     * depth and writes world positions into maxX and maxY.
     */
    public Extent[] samples = new Extent[4];
    /**
     * Normal last applied to velocity; computeSlopeForce adds a normal only when it differs from
     * this one.
     */
    public final int[] lastNormal = new int[3];
    /**
     * Set when resolveStop ends a path that had subState 1; update's mode 5 then goes to mode 9
     * instead of 6.
     */
    public boolean holed;
    /**
     * Set by checkCup once it has acted, so stepSwing stops calling it for the rest of the putt.
     */
    public boolean preempted;
    /**
     * Outcome of the cup test: 0 none, 1 curve ending at the hole center, 2 cup path, 3 lip path
     * ending inside 24 units, 4 lip path ending outside or chained, 5 finished and waiting.
     */
    public byte subState;
    /**
     * stepSwing phase: 0 builds the path, 1 plays it, 3 means the putt began within 24 units of
     * the hole, so checkCup runs before any path exists.
     */
    public byte rollPhase;
    /**
     * Milliseconds into the current flight or tap; during ground roll advanceRoll grows it by
     * dt*dt/30 instead and uses it as a drag clock.
     */
    public int airTime;
    /**
     * Milliseconds for gravity to cancel the launch's vertical impulse; update compares half of it
     * with airTime after a wall hit, and paintTrail draws points up to it.
     */
    public int apexTime;
    public HoleScreen world;
    public Sprite ballSprite;
    public Sprite shadowSprite;
    public Animator ballPart;
    public Animator ballFx;
    public Animator shadowPart;
    /**
     * Per-surface-code limits of the bounce percentage drawn in applyLandingKick.
     */
    public byte[] rangeMax = new byte[11];
    public byte[] rangeMin = new byte[11];
    /**
     * Per-surface-code roll drag used by advanceRoll and checked by buildTrail.
     */
    public int[] dragCoef = new int[11];
    /**
     * Offset from 0 to 100 in steps of 10 that shifts every trail dot forward on each paintTrail
     * call, so the dots move along the arc and wrap around.
     */
    public int trailPhase;
    /**
     * Sum of world.spinStep over applyShot calls; channel 16, reset and placeAt set it to 0, and
     * it scales the spin vector.
     */
    public short spinDecay;
    /**
     * Surface normal for the rebound in applyLandingKick, built from the slope with x and z
     * negated.
     */
    public final short[] spinVec = new short[3];
    public int slideSpeed;
    /**
     * Scratch point reused for distance tests, probes and trail dots.
     */
    private final int[] predPos = new int[3];
    /**
     * Scratch holding the traced ground point below the ball in update and the result of
     * buildPathWithSpin; paintTrail also writes predicted velocities into it, so its contents last
     * only until the next such call.
     */
    private final int[] nextPos = new int[3];
    /**
     * World-unit position recorded after each putt-path step in mode 4.
     */
    private final int[] lastGroundPos = new int[3];
    /**
     * Scratch returned by predictPosition and direction; callers copy it at once because most
     * methods reuse it.
     */
    private final int[] tmpDelta = new int[3];
    private final int[] tmpNeg = new int[3];
    /**
     * Slope shorts from the latest trace; update passes them to advanceRoll and applyLandingKick.
     */
    private final short[] spinRate = new short[3];
    /**
     * Scratch pair for the wind and drag force, screen points and horizontal probe vectors.
     */
    private final int[] tmpXY = new int[2];
    /**
     * resetPos as it stood before the latest settleBall, so restorePreviousLie can go back;
     * restorePreviousLie does nothing while all three parts are zero.
     */
    private final int[] pendingPos = new int[3];
    /**
     * Set by simulateRoll when both of its searches end before their caps; adjustDirection clears
     * it before probing and reads it afterwards.
     */
    private boolean hasNormal;

    /**
     * Arithmetic shift, so negative values round toward minus infinity, e.g. -5 gives -2.
     */
    private static int divideByFour(int v) {
        return v >> 2;
    }

    private static int fromFixed(int v) {
        return MathUtil.toInternal(v);
    }

    private static int toFixed(int v) {
        return MathUtil.toWorld(v);
    }

    public Ball() {}

    /**
     * Fills the per-surface tables and leaves an idle ball in mode 0 at full power. Sprites and
     * the segment pool come later from loadStep, so paint, update and clearSegments need loadStep
     * to have reached 100 first.
     */
    public Ball(HoleScreen world) {
        this.world = world;
        for (int i = 0; i < 4; i++) {
            this.samples[i] = new Extent();
        }
        // Bounce percentages per surface code: applyLandingKick draws from rangeMin to rangeMax
        // inclusive, e.g. code 1 gives 40, 41 or 42, and codes 5, 6, 8 and 10 give exactly 0
        // before the steepness correction.
        this.rangeMax[0] = 30;
        this.rangeMin[0] = 30;
        this.rangeMax[1] = 42;
        this.rangeMin[1] = 40;
        this.rangeMax[2] = 42;
        this.rangeMin[2] = 40;
        this.rangeMax[3] = 45;
        this.rangeMin[3] = 42;
        this.rangeMax[4] = 30;
        this.rangeMin[4] = 25;
        this.rangeMax[5] = 0;
        this.rangeMin[5] = 0;
        this.rangeMax[6] = 0;
        this.rangeMin[6] = 0;
        this.rangeMax[7] = 30;
        this.rangeMin[7] = 25;
        this.rangeMax[8] = 0;
        this.rangeMin[8] = 0;
        this.rangeMax[9] = 60;
        this.rangeMin[9] = 60;
        this.rangeMax[10] = 0;
        this.rangeMin[10] = 0;
        // Roll drag per surface code: advanceRoll divides velocity by 100 + dragCoef * airTime /
        // 1000 percent, so 60 at airTime 1000 divides by 1.6, and 65534 brings the ball almost to
        // a stop at once.
        this.dragCoef[0] = 100;
        this.dragCoef[1] = 60;
        this.dragCoef[2] = 60;
        this.dragCoef[3] = 50;
        this.dragCoef[4] = 120;
        this.dragCoef[5] = 65534;
        this.dragCoef[6] = 65534;
        this.dragCoef[7] = 98;
        this.dragCoef[8] = 100;
        this.dragCoef[9] = 10;
        this.dragCoef[10] = 2000;
        this.bounceCount = 0;
        setMode((byte) 0);
        this.power = 100;
        this.segments = null;
        this.active = false;
        this.hasNormal = false;
    }

    /**
     * Each call performs only the first step still missing and returns a progress percentage (20,
     * 40, 50, 60, 80, then 100 once all are done), so callers keep calling until it returns 100.
     */
    public final int loadStep() {
        if (this.ballSprite == null) {
            this.ballSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball.spr");
            return 20;
        }
        if (this.ballPart == null) {
            // Two animators come from the same sprite: ballPart draws the ball and ballFx draws
            // trail dots, so paintTrail changing ballFx's frame leaves the ball's frame alone.
            this.ballPart = this.ballSprite.getAnimator("b0");
            if (this.ballPart != null) {
                this.ballPart.addListener(this);
                this.ballPart.reset();
            }
            this.ballFx = this.ballSprite.getAnimator("b0");
            if (this.ballFx != null) {
                this.ballFx.addListener(this);
                this.ballFx.reset();
            }
            return 40;
        }
        if (this.shadowSprite == null) {
            this.shadowSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball_shadow.spr");
            return 50;
        }
        if (this.shadowPart == null) {
            this.shadowPart = this.shadowSprite.getAnimator("shad1");
            if (this.shadowPart != null) {
                this.shadowPart.addListener(this);
                this.shadowPart.reset();
            }
            return 60;
        }
        if (this.segments == null) {
            // The 32 segments are allocated once and reused for every putt; clearSegments walks
            // all of them, so it runs only after they exist.
            this.segments = new Segment[32];
            for (int i = 0; i < 32; i++) {
                this.segments[i] = new Segment();
            }
            clearSegments();
            return 80;
        }
        return 100;
    }

    @Override
    public final void handleShort(short eventId) {}

    @Override
    public final void handleText(String eventId) {}

    /**
     * The ball is drawn at screenPos, so projectToScreen must run before this; drawing is clipped
     * to leave 11 rows free at the top and at the bottom.
     */
    public final void paint(Mobile mobile, Graphics g) {
        if (this.inCup) {
            return;
        }
        // By default the shadow sits fully off screen past the top-left corner, hidden, when
        // neither case below applies.
        int screenX = -this.ballSprite.width;
        int screenY = -this.ballSprite.height;
        // In flight the shadow follows lastPos, the ground under the ball, and stays hidden with
        // no surface (code 0); in other modes it sits at the ball only while lastPos is not above
        // pos.
        if (this.mode == 1) {
            if (this.surfaceCode != 0) {
                mobile.holeView.projectInternal(this.lastPos, this.tmpScreen);
                screenX = this.tmpScreen[0] - (this.ballSprite.width >> 1);
                // The shadow is placed four pixels lower than the ball sprite's top, so it shows
                // just under the ball.
                screenY = this.tmpScreen[1] - this.ballSprite.height + 4;
            }
        } else if (this.lastPos[1] <= this.pos[1]) {
            screenX = this.screenPos[0] - (this.ballSprite.width >> 1);
            screenY = this.screenPos[1] - this.ballSprite.height + 4;
        }
        GameCanvas.saveClip(g);
        g.setClip(0, 11, GameCanvas.width, GameCanvas.height - 22);
        // In mode 5 the shadow and ball appear only after world.modeTimer passes 50, matching the
        // wait in update; in every other mode they are drawn unless mode is 8.
        if (this.mode == 5 ? this.world.modeTimer > 50 : this.mode != 8 || this.mode == 9) {
            this.shadowPart.paint(g, screenX, screenY);
        }
        int bx = this.screenPos[0] - (this.ballSprite.width >> 1);
        int by = this.screenPos[1] - this.ballSprite.height;

        if (this.mode == 5 ? this.world.modeTimer > 50 : this.mode != 8 || this.mode == 9) {
            this.ballPart.paint(g, bx, by);
        }
        GameCanvas.restoreClip(g);
    }

    /**
     * Nothing moves until this runs; the other methods only prepare state. The ball animation
     * advances on every call whatever the mode.
     */
    public final void update(Mobile mobile) {
        this.ballPart.advance(GameCanvas.frameDelta);
        // With no surface under the ball, the ground height falls back to the course's minimum y,
        // so the landing test compares against the floor of the course bounds.
        if (this.surfaceCode == 0) {
            this.nextPos[1] = mobile.holeView.course.getMin()[1];
        }
        switch (this.mode) {
            case 1: {
                // startPos keeps the position from before this step, in world units, for the
                // impact test below.
                MathUtil.copy(this.startPos, this.pos);
                this.startPos[0] = MathUtil.toWorld(this.startPos[0]);
                this.startPos[1] = MathUtil.toWorld(this.startPos[1]);
                this.startPos[2] = MathUtil.toWorld(this.startPos[2]);
                this.airTime += GameCanvas.frameDelta;
                // predictPosition writes the current velocity into velocity and returns the new
                // internal-unit position, both computed from origin and impulse over the whole
                // airTime.
                MathUtil.copy(this.pos, predictPosition(this.airTime, this.velocity, this.origin, this.impulse, true));
                this.nextPos[0] = MathUtil.toWorld(this.pos[0]);
                this.nextPos[1] = MathUtil.toWorld(this.pos[1]);
                this.nextPos[2] = MathUtil.toWorld(this.pos[2]);
                // Trace straight below the new point: nextPos gets the ground height, spinRate the
                // slope and surfaceCode the flag.
                MathUtil.copy(this.trace.coords, this.nextPos);
                this.world.lieResult = mobile.holeView.findSurface(this.trace);
                MathUtil.copy(this.nextPos, this.trace.coords);
                MathUtil.copy(this.spinRate, this.trace.shorts);
                this.surfaceCode = this.trace.flag;
                // After a wall hit the shot ends once the ball has flown more than half its apex
                // time, e.g. at 1001 ms for an apex time of 2000.
                if (this.hitWall && this.airTime > this.apexTime >> 1) {
                    finishShot();
                    return;
                }
                // Landing: the ball has dropped below the ground height, or it is over code 0, 8
                // or 9 after at least one bounce.
                if (MathUtil.toWorld(this.pos[1]) < this.nextPos[1] || isWaterCode(this.surfaceCode) && this.bounceCount > 0) {
                    // Code 8 moves the ball back along its line via finishRoll; codes 0 and 9
                    // return it to its lie via finishShot.
                    if (this.surfaceCode == 8) {
                        finishRoll();
                        return;
                    }
                    if (isWaterCode(this.surfaceCode)) {
                        finishShot();
                        return;
                    }
                    this.predPos[0] = MathUtil.toWorld(this.pos[0]);
                    this.predPos[1] = MathUtil.toWorld(this.pos[1]);
                    this.predPos[2] = MathUtil.toWorld(this.pos[2]);
                    // A squared world distance under 7, i.e. within about 2.6 units of the hole,
                    // drops the ball in.
                    if (HoleScreen.squaredDistance(this.predPos, this.world.holePos) < 7) {
                        this.world.applyEventSimple(44, mobile.gameData.player);
                        dropBall();
                        return;
                    }
                    // applyLandingKick moves origin to the landing point and replaces impulse; a
                    // vertical impulse below 256 gives no further hop, so the ball switches to
                    // rolling, which copies impulse into velocity and restarts the clock.
                    applyLandingKick(this.nextPos, this.spinRate, this.surfaceCode);
                    if (this.impulse[1] < 256) {
                        setMode((byte) 2);
                        return;
                    }
                }
                // Outside the course box in x or z, or below its floor, the ball returns to its
                // lie.
                if (isOutOfBounds(mobile, this.pos)) {
                    finishShot();
                    return;
                }
                // Both copies start at the raw position; the trace below snaps newPos to the
                // surface while prevPos keeps the flight point.
                this.prevPos[0] = this.newPos[0] = MathUtil.toWorld(this.pos[0]);
                this.prevPos[1] = this.newPos[1] = MathUtil.toWorld(this.pos[1]);
                this.prevPos[2] = this.newPos[2] = MathUtil.toWorld(this.pos[2]);
                // Before the first bounce, a point over code 3 where findImpactPoint reports a hit
                // from startPos bounces the ball off a normal built from its own velocity.
                if (this.bounceCount == 0) {
                    MathUtil.copy(this.trace.coords, this.newPos);
                    SoftRenderer.findSurface(mobile.holeView.course, this.trace);
                    this.surfaceCode = this.trace.flag;
                    MathUtil.copy(this.spinRate, this.trace.shorts);
                    MathUtil.copy(this.newPos, this.trace.coords);
                    if (this.surfaceCode == 3 && mobile.holeView.findImpactPoint(this.startPos, this.prevPos, this.newPos)) {
                        this.world.applyEventSimple(44, mobile.gameData.player);
                        int pvx = this.velocity[0];
                        int pvy = this.velocity[1];
                        int pvz = this.velocity[2];
                        // Each component's share of the squared speed on a 256 scale: velocity
                        // (48, 64, 0) gives a divisor of 25 and shares 92 for x, 163 for y and 0
                        // for z. The y share is stored at index 2 and the z share at index 1.
                        int scale = (pvx * pvx + pvy * pvy + pvz * pvz) >> 8;
                        this.spinRate[0] = (short) (pvx * pvx / scale);
                        this.spinRate[2] = (short) (pvy * pvy / scale);
                        this.spinRate[1] = (short) (pvz * pvz / scale);
                        this.world.shotLog.send((byte) 13);
                        // Surface 0 is passed, so the rebound uses code 0's fixed 30 percent and
                        // sends no landing sound.
                        applyLandingKick(this.newPos, this.spinRate, (byte) 0);
                    }
                }
                break;
            }
            case 2: {
                // advanceRoll moves x and z and reports when its drag clock passes 1500; the trace
                // below then puts y on the ground, so a rolling ball follows the surface.
                boolean finished = advanceRoll(GameCanvas.frameDelta, this.spinRate);
                this.nextPos[0] = MathUtil.toWorld(this.pos[0]);
                this.nextPos[1] = MathUtil.toWorld(this.pos[1]);
                this.nextPos[2] = MathUtil.toWorld(this.pos[2]);
                MathUtil.copy(this.trace.coords, this.nextPos);
                this.world.lieResult = mobile.holeView.findSurface(this.trace);
                MathUtil.copy(this.nextPos, this.trace.coords);
                MathUtil.copy(this.spinRate, this.trace.shorts);
                this.surfaceCode = this.trace.flag;
                this.pos[1] = MathUtil.toInternal(this.nextPos[1]);

                this.predPos[0] = MathUtil.toWorld(this.pos[0]);
                this.predPos[1] = MathUtil.toWorld(this.pos[1]);
                this.predPos[2] = MathUtil.toWorld(this.pos[2]);
                int d = HoleScreen.squaredDistance(this.predPos, this.world.holePos);

                // Bounds are tested first, then code 8, then codes 0 and 9, so a ball over any of
                // those is handled before the hole test.
                if (isOutOfBounds(mobile, this.pos)) {
                    finishShot();
                    return;
                }
                if (this.surfaceCode == 8) {
                    finishRoll();
                    return;
                }
                if (isWaterCode(this.surfaceCode)) {
                    finishShot();
                    return;
                }
                if (d < 7) {
                    this.world.applyEventSimple(44, mobile.gameData.player);
                    dropBall();
                    return;
                }
                // The ball settles only after the drag clock has run out; on code 4 a
                // shotLog.sendAgain(-1) goes out first.
                if (finished) {
                    if (this.surfaceCode == 4) {
                        this.world.shotLog.sendAgain((byte) -1);
                    }
                    settleBall();
                }
                break;
            }
            case 3:
                // Mode 3 settles the ball on this update.
                settleBall();
                break;
            case 4: {
                // The trace supplies the flag for the bounds and code 8 checks; stepSwing then
                // samples the precomputed path into pos and velocity.
                this.nextPos[0] = MathUtil.toWorld(this.pos[0]);
                this.nextPos[1] = MathUtil.toWorld(this.pos[1]);
                this.nextPos[2] = MathUtil.toWorld(this.pos[2]);
                MathUtil.copy(this.trace.coords, this.nextPos);
                this.world.lieResult = mobile.holeView.findSurface(this.trace);
                MathUtil.copy(this.nextPos, this.trace.coords);
                MathUtil.copy(this.spinRate, this.trace.shorts);
                this.surfaceCode = this.trace.flag;

                if (isOutOfBounds(mobile, this.pos)) {
                    finishShot();
                    resolveStop();
                    return;
                }
                if (this.surfaceCode == 8) {
                    finishRoll();
                    resolveStop();
                    return;
                }

                // stepSwing may switch to mode 5 through checkCup, or to mode 2 when the path ends
                // away from code 3; the checks below react to that.
                stepSwing(mobile);

                this.lastGroundPos[0] = toFixed(this.pos[0]);
                this.lastGroundPos[1] = toFixed(this.pos[1]);
                this.lastGroundPos[2] = toFixed(this.pos[2]);
                // Mode 5 means checkCup took over, which is passed on to the screen as state 23.
                if (this.mode == 5) {
                    this.world.nextState = 23;
                }
                // A finished cup sequence seen in mode 4 goes back to subState 0, so it does not
                // carry into a later putt.
                if (this.subState == 5) {
                    this.subState = 0;
                }
                break;
            }
            case 5: {
                // Leaving the 24-unit radius (576 is 24 squared) while the screen is in state 24
                // returns to the plain putt path.
                this.predPos[0] = toFixed(this.pos[0]);
                this.predPos[1] = toFixed(this.pos[1]);
                this.predPos[2] = toFixed(this.pos[2]);
                int i = HoleScreen.squaredDistance(this.predPos, this.world.holePos);
                if (i > 576 && this.world.screenState == 24) {
                    setMode((byte) 4);
                    return;
                }
                // Nothing moves until world.modeTimer reaches 50; paint keeps the ball hidden
                // during that time too.
                if (this.world.modeTimer < 50) {
                    return;
                }
                int stepped = stepSwing(mobile);
                // inCup is set on the first frame the sampled index reaches 16 with subState 1,
                // and the cup sound is sent with it.
                if (!this.inCup && stepped >= 16 && this.subState == 1) {
                    this.inCup = true;
                    this.world.shotLog.send(SoundManager.CUP);
                }
                // resolveStop set subState 5 and zeroed elapsed; stepSwing keeps adding
                // frameDelta/4, so a wait of 200 lasts about 800 ms of frame time. A holed ball
                // then goes to mode 9 and screen state 17, any other to mode 6 and state 25.
                if (this.subState == 5 && this.elapsed > 200) {
                    settleBall();
                    setMode((byte) 6);
                    if (this.holed) {
                        setMode((byte) 9);
                        this.world.nextState = 17;
                        return;
                    }
                    this.elapsed = 0;
                    this.world.nextState = 25;
                }
                break;
            }
            case 6:
                // Mode 6 returns to rest on the update after the cup sequence.
                setMode((byte) 0);
                break;
            case 7: {
                // y follows the ground while x and z move in a straight line from origin at
                // velocity per second; tapPutt set velocity to the offset to the hole, so that
                // offset is covered in 1000 ms, after which dropBall snaps the ball into the hole.
                this.nextPos[0] = MathUtil.toWorld(this.pos[0]);
                this.nextPos[1] = MathUtil.toWorld(this.pos[1]);
                this.nextPos[2] = MathUtil.toWorld(this.pos[2]);
                MathUtil.copy(this.trace.coords, this.nextPos);
                this.world.lieResult = mobile.holeView.findSurface(this.trace);
                MathUtil.copy(this.nextPos, this.trace.coords);
                this.surfaceCode = this.trace.flag;
                MathUtil.copy(this.spinRate, this.trace.shorts);
                this.pos[1] = MathUtil.toInternal(this.nextPos[1]);
                this.airTime += GameCanvas.frameDelta;
                this.pos[0] = MathUtil.toInternal(this.origin[0]) + this.velocity[0] * this.airTime / 1000;
                this.pos[2] = MathUtil.toInternal(this.origin[2]) + this.velocity[2] * this.airTime / 1000;
                if (this.airTime > 1000) {
                    dropBall();
                    return;
                }
                break;
            }
            default:
                break;
        }

        // Camera target follows the ball only while it has a surface under it
        if (this.surfaceCode == 0) {
            this.lastPos[0] = 0;
            this.lastPos[2] = 0;
            this.lastPos[1] = 0;
            return;
        }
        // lastPos takes the traced ground height rather than the ball's own y, which is where
        // paint draws the shadow.
        this.lastPos[0] = this.pos[0];
        this.lastPos[2] = this.pos[2];
        this.lastPos[1] = MathUtil.toInternal(this.nextPos[1]);
    }

    /**
     * The point passed in is taken as a world-unit position: all motion and spin are cleared, and
     * the point becomes both resetPos and origin, with pos as its internal-unit copy.
     */
    public final void placeAt(int[] dir) {
        this.impulse[0] = 0;
        this.impulse[1] = 0;
        this.impulse[2] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
        this.spin[0] = 0;
        this.spin[1] = 0;
        this.spinDecay = 0;
        this.stepCount = 0;
        MathUtil.copy(this.resetPos, dir);
        MathUtil.copy(this.origin, dir);
        this.pos[0] = MathUtil.toInternal(this.resetPos[0]);
        this.pos[1] = MathUtil.toInternal(this.resetPos[1]);
        this.pos[2] = MathUtil.toInternal(this.resetPos[2]);
    }

    /**
     * Each call, up to 20 times, adds world.spinStep to spinDecay; the channel picks a direction
     * relative to yaw and a strength. spin is spinDecay times that direction shifted right by 12,
     * e.g. spinDecay 64 and a component of 1024 give 16.
     */
    public final void applyShot(int yaw, byte channel) {
        if (this.stepCount < 20) {
            this.spinDecay += this.world.spinStep;
            this.stepCount++;
        }
        this.lastShotKind = channel;
        switch (channel) {
            case 1:
                // Channels 1 and 2 point 90 degrees to either side of yaw at 5/8 strength, 5 and 6
                // at 45 degrees with 1.5, 8 straight back with 3, 9 and 10 at 155 degrees with 2,
                // and 4 straight along yaw with 1.
                MathUtil.copy(this.predPos, rotateDirection(yaw - MathUtil.degrees(90), 0));
                this.predPos[0] = this.predPos[0] * 5 / 8;
                this.predPos[2] = this.predPos[2] * 5 / 8;
                break;
            case 2:
                MathUtil.copy(this.predPos, rotateDirection(yaw + MathUtil.degrees(90), 0));
                this.predPos[0] = this.predPos[0] * 5 / 8;
                this.predPos[2] = this.predPos[2] * 5 / 8;
                break;
            case 4:
                MathUtil.copy(this.predPos, rotateDirection(yaw, 0));
                break;
            case 5:
                MathUtil.copy(this.predPos, rotateDirection(yaw - MathUtil.degrees(45), 0));
                this.predPos[0] = this.predPos[0] * 15 / 10;
                this.predPos[2] = this.predPos[2] * 15 / 10;
                break;
            case 6:
                MathUtil.copy(this.predPos, rotateDirection(yaw + MathUtil.degrees(45), 0));
                this.predPos[0] = this.predPos[0] * 15 / 10;
                this.predPos[2] = this.predPos[2] * 15 / 10;
                break;
            case 8:
                MathUtil.copy(this.predPos, rotateDirection(yaw + MathUtil.degrees(180), 0));
                this.predPos[0] = this.predPos[0] * 30 / 10;
                this.predPos[2] = this.predPos[2] * 30 / 10;
                break;
            case 9:
                MathUtil.copy(this.predPos, rotateDirection(yaw - MathUtil.degrees(155), 0));
                this.predPos[0] = this.predPos[0] * 20 / 10;
                this.predPos[2] = this.predPos[2] * 20 / 10;
                break;
            case 10:
                MathUtil.copy(this.predPos, rotateDirection(yaw + MathUtil.degrees(155), 0));
                this.predPos[0] = this.predPos[0] * 20 / 10;
                this.predPos[2] = this.predPos[2] * 20 / 10;
                break;
            case 16:
                // Channel 16 clears the accumulated amount, so the spin computed below is zero.
                this.spinDecay = 0;
                this.stepCount = 0;
                break;
            default:
                break;
        }
        this.spin[0] = this.spinDecay * this.predPos[0] >> 4 >> 8;
        this.spin[1] = this.spinDecay * this.predPos[2] >> 4 >> 8;
    }

    /**
     * impulse comes from the club's distance and spin through buildPathWithSpin, scaled by power;
     * apexTime is the vertical part over gravity, e.g. 800 against an internal gravity of -160
     * gives 5000 ms. Flight then starts in mode 1 with airTime and bounceCount at 0.
     */
    public final void launch(ValuePair s1, int[] dir, int yaw, int pitch) {
        this.hitWall = false;
        MathUtil.copy(this.impulse, buildPathWithSpin(s1, dir, yaw, pitch, this.power, s1.distance(this.world.clubIndex), s1.spin(this.world.clubIndex)));
        this.apexTime = MathUtil.abs(this.impulse[1] * 1000 / -MathUtil.toInternal(this.world.gravity));
        MathUtil.copy(this.velocity, this.impulse);
        this.airTime = 0;
        this.bounceCount = 0;
        setMode((byte) 1);
        this.world.nextState = 11;
    }

    /**
     * predPos holds the hole in internal units and the ball takes the hole's height; mode 7, which
     * zeroes airTime, then carries it there in update.
     */
    public final void tapPutt() {
        MathUtil.copy(this.predPos, this.world.holePos);
        this.predPos[1] = MathUtil.toInternal(this.predPos[1]);
        this.predPos[0] = MathUtil.toInternal(this.predPos[0]);
        this.predPos[2] = MathUtil.toInternal(this.predPos[2]);
        this.pos[1] = this.predPos[1];

        // Velocity toward the hole
        this.velocity[0] = this.predPos[0] - this.pos[0];
        this.velocity[1] = 0;
        this.velocity[2] = this.predPos[2] - this.pos[2];
        setMode((byte) 7);
    }

    /**
     * Gives up the shot: the ball returns to resetPos with motion cleared, screen state 20 is
     * requested and the camera events are sent, the first one only when cameraMode is not 1.
     */
    private void finishShot() {
        this.world.nextState = 20;
        this.world.trackX = 0;
        this.world.trackZ = 0;
        setMode((byte) 0);
        MathUtil.copy(this.pos, this.resetPos);
        MathUtil.copy(this.origin, this.resetPos);
        this.pos[0] = MathUtil.toInternal(this.pos[0]);
        this.pos[1] = MathUtil.toInternal(this.pos[1]);
        this.pos[2] = MathUtil.toInternal(this.pos[2]);
        if (this.world.cameraMode != 1) {
            this.world.applyEvent(1, 0, 2, 0);
        }
        this.world.applyEvent(0, 0, 2, 0);
        this.impulse[0] = 0;
        this.impulse[1] = 0;
        this.impulse[2] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
        this.world.shotLog.sendAgain((byte) -1);
    }

    /**
     * Tries to move dir, a world-unit resting point, clear of codes 0, 8 and 9. It probes eight
     * directions 45 degrees apart, keeps the one whose simulateRoll needed the fewest rings above
     * one, and moves dir along it. If no probe succeeds, dir falls back to from; a drop surface of
     * code 3 skips the search.
     */
    private void adjustDirection(int[] dir, int[] from, byte drop) {
        this.hasNormal = false;
        if (drop == 3) {
            return;
        }
        int dx = dir[0] - from[0];
        int dz = dir[2] - from[2];
        // The probe step is the horizontal offset from from to dir, scaled through
        // HoleScreen.scaleBySlope against its own length and doubled.
        int dirIndex2 = MathUtil.length(dx * dx + dz * dz) >> 4;
        int nx = HoleScreen.scaleBySlope(dx, dirIndex2, 4) * 2;
        int nz = HoleScreen.scaleBySlope(dz, dirIndex2, 4) * 2;
        int bestC = 100;
        int bestX = 0;
        int bestZ = 0;
        // Probe eight directions around the drop point for a clear spot
        for (int yaw = 0; yaw < MathUtil.degrees(360); yaw += MathUtil.degrees(45)) {
            MathUtil.copy(this.predPos, dir);
            this.tmpXY[0] = MathUtil.cos(yaw) * nx - MathUtil.sin(yaw) * nz >> 8;
            this.tmpXY[1] = MathUtil.sin(yaw) * nx + MathUtil.cos(yaw) * nz >> 8;
            // Each probe works on a copy of dir in predPos and runs with factor -1, so its rings
            // move against the rotated probe vector.
            int c = simulateRoll(this.tmpXY, this.predPos, -1);
            // Only counts above 1 are kept, since 1 means the first ring was already clear; such a
            // result, or a best below 3, ends the search early.
            if (c < bestC && c > 1) {
                bestX = this.tmpXY[0];
                bestZ = this.tmpXY[1];
                bestC = c;
            }
            if (c <= 1 || bestC < 3) {
                break;
            }
        }
        // hasNormal is true if any probe ended within its limits. A zero best vector means the
        // first ring was already clear, so dir stays; otherwise the chosen probe is run again on
        // dir itself, which moves it.
        if (this.hasNormal) {
            if (bestX == 0 && bestZ == 0) {
                return;
            }
            this.tmpXY[0] = bestX;
            this.tmpXY[1] = bestZ;
            simulateRoll(this.tmpXY, dir, -1);
            return;
        }
        MathUtil.copy(dir, from);
    }

    /**
     * Handles a ball over code 8: walks back from the ball toward origin until a trace finds
     * another code, steps three scaled probe lengths further back, lets adjustDirection refine the
     * spot, makes it the new lie, clears motion and requests screen state 21.
     */
    private void finishRoll() {
        this.world.nextState = 21;
        this.world.trackX = 0;
        this.world.trackZ = 0;
        setMode((byte) 0);
        this.tmpXY[0] = MathUtil.toWorld(this.pos[0]) - this.origin[0];
        this.tmpXY[1] = MathUtil.toWorld(this.pos[2]) - this.origin[2];
        this.tmpDelta[0] = MathUtil.toWorld(this.pos[0]);
        this.tmpDelta[1] = MathUtil.toWorld(this.pos[1]);
        this.tmpDelta[2] = MathUtil.toWorld(this.pos[2]);
        byte surface = 0;
        int step = 0;
        // Walk back along the shot line until the ball leaves the hazard
        while (step < 1000) {
            // Each pass subtracts step/1000 of the shot vector, and step grows by 10 while the
            // surface is still code 8, so the backward moves grow: 1 percent, then 2, then 3 of
            // the shot.
            int sx = this.tmpXY[0] * step / 1000;
            int sz = this.tmpXY[1] * step / 1000;
            this.tmpDelta[0] -= sx;
            this.tmpDelta[2] -= sz;
            MathUtil.copy(this.trace.coords, this.tmpDelta);
            this.world.game.holeView.findSurface(this.trace);
            MathUtil.copy(this.tmpDelta, this.trace.coords);
            MathUtil.copy(this.spinRate, this.trace.shorts);
            if ((surface = this.trace.flag) == 8) {
                step += 10;
                continue;
            }
            // Once off code 8 the shot vector is scaled down through scaleBySlope, and three such
            // steps are taken back before the final trace.
            int dirIndex3 = MathUtil.length(this.tmpXY[0] * this.tmpXY[0] + this.tmpXY[1] * this.tmpXY[1]) >> 4;
            this.tmpXY[0] = HoleScreen.scaleBySlope(this.tmpXY[0], dirIndex3, 4);
            this.tmpXY[1] = HoleScreen.scaleBySlope(this.tmpXY[1], dirIndex3, 4);
            this.tmpDelta[0] -= this.tmpXY[0] * 3;
            this.tmpDelta[2] -= this.tmpXY[1] * 3;
            MathUtil.copy(this.trace.coords, this.tmpDelta);
            this.world.game.holeView.findSurface(this.trace);
            MathUtil.copy(this.tmpDelta, this.trace.coords);
            MathUtil.copy(this.spinRate, this.trace.shorts);
            surface = this.trace.flag;
            MathUtil.copy(this.endPos, this.tmpDelta);
            break;
        }
        // The surface found there is passed on, so a code 3 spot is kept as it is and any other
        // spot is searched further.
        adjustDirection(this.endPos, this.origin, surface);
        MathUtil.copy(this.pos, this.endPos);
        MathUtil.copy(this.origin, this.endPos);
        MathUtil.copy(this.resetPos, this.endPos);
        this.pos[0] = MathUtil.toInternal(this.pos[0]);
        this.pos[1] = MathUtil.toInternal(this.pos[1]);
        this.pos[2] = MathUtil.toInternal(this.pos[2]);
        if (this.world.cameraMode != 1) {
            this.world.applyEvent(1, 0, 2, 0);
        }
        this.world.applyEvent(0, 0, 2, 0);
        this.world.applyEventSimple(2, 0);
        this.impulse[0] = 0;
        this.impulse[1] = 0;
        this.impulse[2] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
    }

    /**
     * Searches from from along the xz step dir times dirIndex: each pass checks eight points on a
     * ring of that radius and stops when none lies on code 0, 8 or 9, else moves from one step and
     * tries again, up to 15 rings. Then it steps from by the unscaled dir while it sits on code 3,
     * up to 20 times. from is changed in place, its y set to the ground; the ring count is
     * returned.
     */
    private int simulateRoll(int[] dir, int[] from, int dirIndex) {
        int dx = dir[0] * dirIndex;
        int dz = dir[1] * dirIndex;
        int iter = 0;
        do {
            iter++;
            int sum = 0;
            for (int yaw = 0; yaw < MathUtil.degrees(360); yaw += MathUtil.degrees(45)) {
                int rx = MathUtil.cos(yaw) * dx - MathUtil.sin(yaw) * dz >> 8;
                int rz = MathUtil.sin(yaw) * dx + MathUtil.cos(yaw) * dz >> 8;
                this.tmpDelta[0] = from[0] + rx;
                this.tmpDelta[2] = from[2] + rz;
                // y is zeroed before each trace, and findSurface supplies the ground height.
                this.tmpDelta[1] = 0;
                MathUtil.copy(this.trace.coords, this.tmpDelta);
                this.world.game.holeView.findSurface(this.trace);
                MathUtil.copy(this.tmpDelta, this.trace.coords);
                MathUtil.copy(this.spinRate, this.trace.shorts);
                byte surface = this.trace.flag;
                if (isWaterCode(surface)) {
                    sum++;
                }
            }
            if (sum <= 0) {
                break;
            }
            from[0] = from[0] + dir[0] * dirIndex;
            from[2] = from[2] + dir[1] * dirIndex;
            if (iter >= 15) {
                break;
            }
        } while (true);
        int count = 0;
        do {
            MathUtil.copy(this.trace.coords, from);
            this.world.game.holeView.findSurface(this.trace);
            MathUtil.copy(from, this.trace.coords);
            MathUtil.copy(this.spinRate, this.trace.shorts);
            byte surface2 = this.trace.flag;
            if (surface2 == 3) {
                from[0] = from[0] + dir[0];
                from[2] = from[2] + dir[1];
            }
            count++;
            if (surface2 != 3 || count >= 20) {
                break;
            }
        } while (true);
        // Success needs both searches to end before their caps; this method only ever sets
        // hasNormal, leaving the clearing to adjustDirection.
        if (iter < 15 && count < 20) {
            this.hasNormal = true;
        }
        return iter;
    }

    /**
     * Sends the cup sound, puts pos at the hole, settles and enters mode 8, in which paint does
     * not draw the ball and canAct reports true.
     */
    private void dropBall() {
        this.world.shotLog.send(SoundManager.CUP);
        this.pos[0] = MathUtil.toInternal(this.world.holePos[0]);
        this.pos[1] = MathUtil.toInternal(this.world.holePos[1]);
        this.pos[2] = MathUtil.toInternal(this.world.holePos[2]);
        settleBall();
        setMode((byte) 8);
    }

    /**
     * mode is written directly, so setMode's side effects are skipped; spin and its accumulation
     * are cleared.
     */
    public final void reset() {
        this.inCup = false;
        this.mode = 0;
        MathUtil.copy(this.origin, this.resetPos);
        this.pos[0] = MathUtil.toInternal(this.resetPos[0]);
        this.pos[1] = MathUtil.toInternal(this.resetPos[1]);
        this.pos[2] = MathUtil.toInternal(this.resetPos[2]);
        this.spin[0] = 0;
        this.spin[1] = 0;
        this.spinDecay = 0;
        this.stepCount = 0;
    }

    /**
     * Only modes 2 and 7 have side effects. Entering 2 moves origin to the ball, copies impulse
     * into velocity and restarts airTime, which advanceRoll uses as its drag clock; entering 7
     * restarts airTime for the tap.
     */
    private void setMode(byte cls) {
        this.mode = cls;
        switch (cls) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                this.airTime = 0;
                this.origin[0] = MathUtil.toWorld(this.pos[0]);
                this.origin[1] = MathUtil.toWorld(this.pos[1]);
                this.origin[2] = MathUtil.toWorld(this.pos[2]);
                MathUtil.copy(this.velocity, this.impulse);
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                this.airTime = 0;
                break;
            default:
                break;
        }
    }

    /**
     * True at rest (mode 0) or while sinking (modes 8 and 9), false in every other mode.
     */
    public final boolean canAct() {
        if (this.mode != 0 && !isSinking()) {
            return false;
        }
        return true;
    }

    /**
     * Picks the ball and shadow animations by the squared world distance between a and b: frame 0
     * switches at 2000, 10000, 25000 and 45000, frame 1 at 1600, 6400, 7744 and 12544 (40, 80, 88
     * and 112 squared). A distance of 60 (3600) gives b1 and shad1 in either set; other frame
     * values play nothing.
     */
    public final void setSpriteFrame(byte frame, int[] a, int[] b) {
        this.tmpDelta[0] = MathUtil.toWorld(b[0] - a[0]);
        this.tmpDelta[1] = MathUtil.toWorld(b[1] - a[1]);
        this.tmpDelta[2] = MathUtil.toWorld(b[2] - a[2]);
        int dist2 = this.tmpDelta[0] * this.tmpDelta[0] + this.tmpDelta[1] * this.tmpDelta[1] + this.tmpDelta[2] * this.tmpDelta[2];
        switch (frame) {
            case 0: {
                if (dist2 < 2000) {
                    this.ballPart.play("b0");
                    this.shadowPart.play("shad0");
                    return;
                }
                if (dist2 < 10000) {
                    this.ballPart.play("b1");
                    this.shadowPart.play("shad1");
                    return;
                }
                if (dist2 < 25000) {
                    this.ballPart.play("b2");
                    this.shadowPart.play("shad2");
                    return;
                }
                if (dist2 < 45000) {
                    this.ballPart.play("b3");
                    this.shadowPart.play("shad3");
                    return;
                }
                this.ballPart.play("b4");
                this.shadowPart.play("shad4");
                break;
            }
            case 1: {
                if (dist2 < 1600) {
                    this.ballPart.play("b0");
                    this.shadowPart.play("shad0");
                    return;
                }
                if (dist2 < 6400) {
                    this.ballPart.play("b1");
                    this.shadowPart.play("shad1");
                    return;
                }
                if (dist2 < 7744) {
                    this.ballPart.play("b2");
                    this.shadowPart.play("shad2");
                    return;
                }
                if (dist2 < 12544) {
                    this.ballPart.play("b2");
                    this.shadowPart.play("shad3");
                    return;
                }
                this.ballPart.play("b3");
                this.shadowPart.play("shad4");
                return;
            }
            default:
                break;
        }
    }

    /**
     * In screen state 14 the hole's height, shifted left by 4, replaces the ball's height, so the
     * ball is drawn at cup level.
     */
    public final void projectToScreen(Mobile mobile) {
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        MathUtil.copy(this.tmpDelta, this.pos);
        if (this.world.screenState == 14) {
            this.tmpDelta[1] = this.world.holePos[1] << 4;
        }
        mobile.holeView.projectInternal(this.tmpDelta, this.screenPos);
    }

    /**
     * Draws a dotted preview of the flight from origin and impulse, without wind, every 100 ms
     * from apexTime rounded down to a multiple of 100 back to 0, each point offset by trailPhase.
     * It writes the predicted velocity into nextPos and raises world.aimTarget's height to at
     * least 768 below pos.
     */
    public final void paintTrail(Mobile mobile, Graphics graphics) {
        this.trailPhase += 10;
        if (this.trailPhase > 100) {
            this.trailPhase = 0;
        }
        int height = this.apexTime;
        for (int time = height - height % 100; time >= 0; time -= 100) {
            MathUtil.copy(this.predPos, predictPosition(time + this.trailPhase, this.nextPos, this.origin, this.impulse, false));
            if (this.pos[1] - 768 > this.world.aimTarget[1]) {
                this.world.aimTarget[1] = this.pos[1] - 768;
            }
            // A point is drawn if it is at least heightMargin above aimTarget's height or lies in
            // the first half of apexTime.
            if (MathUtil.toWorld(this.predPos[1]) >= MathUtil.toWorld(this.world.aimTarget[1]) + heightMargin || time <= height >> 1) {
                mobile.holeView.projectInternal(this.predPos, this.tmpXY);
                int x = this.tmpXY[0] - (this.ballSprite.width >> 1);
                int y = this.tmpXY[1] - (this.ballSprite.height >> 1);
                // Later points of the trail are drawn smaller and more sparsely
                if (time < 300) {
                    // time is a multiple of 100, so the thinning works out as: every point below
                    // 300, only 300 between 300 and 400, only 600 and 900 between 500 and 900,
                    // every point from 1000 to 1900, and from 2000 every third one (2100, 2400 and
                    // so on).
                    this.ballFx.play("b1");
                } else if (time < 500) {
                    if (time % 3 != 0) {
                        continue;
                    }
                    this.ballFx.play("b2");
                } else if (time < 1000) {
                    if (time % 6 != 0) {
                        continue;
                    }
                    this.ballFx.play("b3");
                } else if (time < 2000) {
                    if (time % 10 != 0) {
                        continue;
                    }
                    this.ballFx.play("b4");
                } else {
                    if (time % 15 != 0) {
                        continue;
                    }
                    this.ballFx.play("b4");
                }
                this.ballFx.paint(graphics, x, y);
            }
        }
    }

    /**
     * Only at rest: offsets pos along dir by the club distance times pitch percent, shifted right
     * 4, with y set to 0. It also rebuilds impulse and apexTime at power 100, which paintTrail
     * then draws from.
     */
    public final int[] previewShot(ValuePair s1, int[] dir, int yaw, int pitch) {
        if (this.mode != 0) {
            return this.resultPos;
        }
        int distance = s1.distance(this.world.clubIndex) * pitch / 100;
        this.resultPos[2] = this.pos[2] + (dir[1] * distance >> 4);
        this.resultPos[0] = this.pos[0] + (dir[0] * distance >> 4);
        this.resultPos[1] = 0;
        MathUtil.copy(this.impulse, buildPath(s1, dir, yaw, pitch, 100, distance));
        this.apexTime = MathUtil.abs(this.impulse[1] * 1000 / -MathUtil.toInternal(this.world.gravity));
        return this.resultPos;
    }

    /**
     * Same as buildPathWithSpin with no spin bonus.
     */
    private int[] buildPath(ValuePair s1, int[] dir, int yaw, int pitch, int power, int distance) {
        return buildPathWithSpin(s1, dir, yaw, pitch, power, distance, 0);
    }

    /**
     * Solves the launch for a range of distance * pitch percent * power percent, e.g. 200 at pitch
     * 100 and power 70 gives 140, then splits s1.speed plus spinBonus by yaw: sin for the vertical
     * part and cos along the horizontal dir. The horizontal parts shift by 16 where the vertical
     * part shifts by 8, because they also multiply by a dir component. The result is nextPos, so
     * callers copy it at once.
     */
    private int[] buildPathWithSpin(ValuePair s1, int[] dir, int yaw, int pitch, int power, int distance, int spinBonus) {
        s1.solve(distance * pitch / 100 * power / 100, yaw, this.world.gravity);
        int sin = MathUtil.sin(yaw);
        int cos = MathUtil.cos(yaw);
        this.nextPos[1] = sin * (s1.speed + spinBonus) >> 8;
        this.nextPos[2] = dir[1] * cos * (s1.speed + spinBonus) >> 16;
        this.nextPos[0] = dir[0] * cos * (s1.speed + spinBonus) >> 16;
        return this.nextPos;
    }

    /**
     * The drag clock airTime grows by dt*dt/30 (83 at dt 50); velocity is impulse plus a quarter
     * of the slope, divided by 100 + drag * clock / 1000 percent (impulse 160 with drag 60 at
     * clock 1000 gives 100), and x and z advance by velocity * dt / 1000. Returns true once the
     * clock passes 1500, on the 19th frame at dt 50.
     */
    private boolean advanceRoll(int dt, short[] slope) {
        this.airTime += dt * dt / 30;
        this.velocity[0] = (this.impulse[0] + divideByFour(slope[0])) * 100 / (100 + this.dragCoef[this.surfaceCode] * this.airTime / 1000);
        this.velocity[2] = (this.impulse[2] + divideByFour(slope[2])) * 100 / (100 + this.dragCoef[this.surfaceCode] * this.airTime / 1000);
        int dx = this.velocity[0] * dt / 1000;
        int dz = this.velocity[2] * dt / 1000;
        this.pos[0] += dx;
        this.pos[2] += dz;
        if (this.airTime > 1500) {
            return true;
        }
        return false;
    }

    /**
     * Clears the cup flags, enters mode 4 and requests screen state 14; rollPhase stays 0, so the
     * first stepSwing builds the path, unless the ball is within 24 units of the hole, where
     * rollPhase 3 lets checkCup run first.
     */
    public final void launchPutt(int percent, int distance) {
        this.airTime = 0;
        this.elapsed = 0;
        this.subState = 0;
        this.rollPhase = 0;
        this.onGround = true;
        this.holed = false;
        this.preempted = false;
        this.inCup = false;
        setMode((byte) 4);
        int reach = percent * distance / 100;
        int holeX = this.world.holePos[0];
        int holeZ = this.world.holePos[2];
        int ballX = toFixed(this.pos[0]);
        int ballZ = toFixed(this.pos[2]);
        // Within 24 units of the hole
        if ((holeX - ballX) * (holeX - ballX) + (holeZ - ballZ) * (holeZ - ballZ) < 576) {
            this.rollPhase = 3;
        }
        int speed;
        // The path length is the square root of the reach, at least 24 outside the cup radius,
        // e.g. reach 400 gives 20, raised to 24.
        if ((speed = MathUtil.sqrt(reach)) < 24 && this.rollPhase != 3) {
            speed = 24;
        }
        // Start speed is sqrt(2 * 18 * speed) shifted left 2, using the same 18 that buildTrail
        // takes as friction; speed 25 gives sqrt(900) = 30, then 120.
        int rollSpeed = MathUtil.sqrt(2 * speed * 18) << 2;
        int dx = this.world.aimTarget[0] - this.pos[0];
        int dz = this.world.aimTarget[2] - this.pos[2];
        // If the ball already sits level with aimTarget in x and z, normalize returns null and
        // flagDir keeps its previous contents.
        normalize(this.flagDir, dx, 0, dz);
        this.flagDir[0] = this.flagDir[0] << 4;
        this.flagDir[2] = this.flagDir[2] << 4;
        this.velocity[0] = this.flagDir[0] * rollSpeed >> 8;
        this.velocity[1] = 0;
        this.velocity[2] = this.flagDir[2] * rollSpeed >> 8;
        // The length is split into 32 steps, one for each entry of the segment pool.
        this.stepLength = fromFixed(speed) / 32;
        this.world.nextState = 14;
        clearSegments();
    }

    /**
     * Precomputes the putt from start: the first entry is the start with duration 0, and each
     * further step of stepLength along the velocity traces the surface, applies friction and the
     * slope force, and stores the new velocity, position and twice the step time. It stops when
     * the probe leaves code 3, when speed runs out, when the velocity turns back, or at 31
     * entries.
     */
    private void buildTrail(Mobile mobile, int[] start) {
        int count = 0;
        this.trace.coords[0] = toFixed(start[0]);
        this.trace.coords[1] = toFixed(start[1]);
        this.trace.coords[2] = toFixed(start[2]);
        mobile.holeView.findSurface(this.trace);
        this.trailSurface = this.trace.flag;
        this.elapsed = 0;
        int px = start[0];
        int py = start[1];
        int pz = start[2];
        MathUtil.copy(this.segments[this.pageIndex].velocity, this.velocity);
        this.segments[this.pageIndex].position[0] = px;
        this.segments[this.pageIndex].position[1] = py;
        this.segments[this.pageIndex].position[2] = pz;
        this.segments[this.pageIndex].duration = 0;
        this.pageIndex++;
        count++;
        int speedSq;
        int speed = MathUtil.sqrt(speedSq = this.velocity[0] * this.velocity[0] + this.velocity[1] * this.velocity[1] + this.velocity[2] * this.velocity[2]);
        // A zero drag entry or zero stepLength leaves only the start entry, which sampleTrail then
        // reports as finished.
        if (this.dragCoef[this.surfaceCode] == 0) {
            return;
        }
        if (this.stepLength == 0) {
            return;
        }
        while (speedSq > 0) {
            px += this.stepLength * this.velocity[0] / speed;
            py += this.stepLength * this.velocity[1] / speed;
            pz += this.stepLength * this.velocity[2] / speed;
            this.trace.coords[0] = toFixed(px);
            this.trace.coords[1] = toFixed(py);
            this.trace.coords[2] = toFixed(pz);
            mobile.holeView.findSurface(this.trace);
            int groundY = this.trace.coords[1];
            this.trailSurface = this.trace.flag;
            // Leaving code 3 ends the path and marks the ball off the ground; stepSwing then
            // either resolves the stop or hands the remaining velocity to ground roll.
            if (this.trailSurface != 3) {
                this.onGround = false;
                return;
            }
            this.onGround = true;
            if (!this.onGround) {
                py = fromFixed(groundY);
            }
            int oldVx = this.velocity[0];
            int oldVy = this.velocity[1];
            int oldVz = this.velocity[2];
            computeSlopeForce(px, py, pz, this.normal, mobile);
            int friction = fromFixed(MathUtil.unit(18));
            int fx = friction * this.velocity[0] / speed;
            int fy = friction * this.velocity[1] / speed;
            int fz = friction * this.velocity[2] / speed;
            int along = this.velocity[0] * this.normal[0] + this.velocity[1] * this.normal[1] + this.velocity[2] * this.normal[2];
            int normalLength = MathUtil.sqrt(this.normal[0] * this.normal[0] + this.normal[1] * this.normal[1] + this.normal[2] * this.normal[2]);
            if (along > 0) {
                normalLength = -normalLength;
            }
            int remaining;
            // Kinematics v1^2 = v0^2 - 2 * a * s, first with friction alone, then with the slope
            // force, which slows the ball when its velocity points against the normal vector and
            // speeds it up when along it (normalLength flipped negative). Either result reaching
            // zero ends the path within this step.
            if ((remaining = speedSq - 2 * (friction * this.stepLength)) <= 0) {
                return;
            }
            int after;
            if ((after = remaining - 2 * (normalLength * this.stepLength)) <= 0) {
                return;
            }
            int newSpeed = MathUtil.sqrt(after);
            // Step time from the average speed, 2s / (v0 + v1), scaled by 1024: stepLength 10
            // going from speed 100 to 90 gives 20480 / 190 = 107.
            int duration = (2 * this.stepLength << 10) / (speed + newSpeed);
            this.elapsed += duration;
            int nx = this.normal[0] * duration >> 10;
            int ny = this.normal[1] * duration >> 10;
            int nz = this.normal[2] * duration >> 10;
            int dfx = fx * duration >> 10;
            int dfy = fy * duration >> 10;
            int dfz = fz * duration >> 10;
            // Velocity changes by the slope force minus friction, each times the step time and
            // shifted back by 10.
            this.velocity[0] = this.velocity[0] + (nx - dfx);
            this.velocity[1] = this.velocity[1] + (ny - dfy);
            this.velocity[2] = this.velocity[2] + (nz - dfz);
            speed = MathUtil.sqrt(speedSq = this.velocity[0] * this.velocity[0] + this.velocity[1] * this.velocity[1] + this.velocity[2] * this.velocity[2]);
            // Stop when the ball has turned back against its previous direction
            if (oldVx * this.velocity[0] + oldVy * this.velocity[1] + oldVz * this.velocity[2] < 0) {
                return;
            }
            // The count limit keeps the writes within the 32-entry pool.
            if (count >= 31) {
                break;
            }
            MathUtil.copy(this.segments[this.pageIndex].velocity, this.velocity);
            this.segments[this.pageIndex].position[0] = px;
            this.segments[this.pageIndex].position[1] = py;
            this.segments[this.pageIndex].position[2] = pz;
            // The stored duration is doubled; sampleTrail sums these to place the ball in time.
            this.segments[this.pageIndex].duration = duration * 2;
            this.pageIndex++;
            count++;
        }
    }

    /**
     * Per-frame putt driver for modes 4 and 5; it returns the sampled segment index while playing
     * the path, else 0.
     */
    private int stepSwing(Mobile mobile) {
        int result = 0;
        switch (this.rollPhase) {
            case 0:
                // Phase 0 builds the path once from the current position and starts playback.
                buildTrail(mobile, this.pos);
                this.elapsed = 0;
                this.rollPhase = 1;
                break;
            case 1: {
                this.ballPart.advance(GameCanvas.frameDelta);
                int dt = GameCanvas.frameDelta;
                // The path clock advances by a quarter of frame time, e.g. 12 for a 50 ms frame.
                this.elapsed += dt >> 2;
                boolean moving = sampleTrail(mobile, this.elapsed, this.velocity, this.pos, 0);
                result = this.trailIndex;
                if (!this.preempted) {
                    // checkCup runs every frame until it has acted once.
                    checkCup();
                }
                if (!moving) {
                    this.predPos[0] = toFixed(this.pos[0]);
                    this.predPos[1] = toFixed(this.pos[1]);
                    this.predPos[2] = toFixed(this.pos[2]);
                    // When the path has ended, codes 0, 3, 8 and 9, or any cup outcome, stop the
                    // ball; elsewhere the ball carries a third of its velocity into ground roll
                    // (mode 2).
                    switch (this.trailSurface) {
                        case 0:
                        case 3:
                        case 8:
                        case 9:
                            resolveStop();
                            break;
                        default:
                            if (this.subState != 0) {
                                resolveStop();
                                break;
                            }
                            this.impulse[0] = this.velocity[0] / 3;
                            this.impulse[1] = this.velocity[1] / 3;
                            this.impulse[2] = this.velocity[2] / 3;
                            setMode((byte) 2);
                            break;
                    }
                }
                break;
            }
            // checkCup builds the cup path from the ball's spot or resets to phase 0; if it left
            // the phase at 3, playback starts in phase 1.
            case 3:
                checkCup();
                if (this.rollPhase == 3) {
                    this.rollPhase = 1;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Sums durations to find the first segment whose running end passes time and interpolates from
     * the entry before it. Returns false when the path is empty, has a single entry or ends
     * unchained; a chained end builds a new trail from the last point and resets elapsed.
     */
    private boolean sampleTrail(Mobile mobile, int time, int[] velocityOut, int[] positionOut, int index) {
        int end = 0;
        int start = 0;
        this.trailIndex = index;
        int found = 32;
        int count = this.pageIndex;
        int k;
        for (k = 0; k < count; k++) {
            start = end;
            if ((end += this.segments[k].duration) > time) {
                found = k;
                break;
            }
        }
        if (k != count) {
            // Entry 0 is returned as it is, since nothing precedes it.
            if (found == 0) {
                MathUtil.copy(positionOut, this.segments[found].position);
                MathUtil.copy(velocityOut, this.segments[found].velocity);
            } else {
                // Interpolate between the previous and the current segment point
                MathUtil.copy(velocityOut, this.segments[found].velocity);
                int toX = this.segments[found].position[0];
                int toY = this.segments[found].position[1];
                int toZ = this.segments[found].position[2];
                int fromX = this.segments[found - 1].position[0];
                int fromY = this.segments[found - 1].position[1];
                int fromZ = this.segments[found - 1].position[2];
                // Example: durations 0, 100, 100 and time 150 pick entry 2 with start 100 and end
                // 200, giving the point halfway between entries 1 and 2.
                positionOut[0] = fromX + (toX - fromX) * (time - start) / (end - start);
                positionOut[1] = fromY + (toY - fromY) * (time - start) / (end - start);
                positionOut[2] = fromZ + (toZ - fromZ) * (time - start) / (end - start);
                this.trailIndex = k;
            }
        } else {
            if (count == 0) {
                return false;
            }
            if (count == 1) {
                MathUtil.copy(positionOut, this.segments[0].position);
                MathUtil.copy(velocityOut, this.segments[0].velocity);
                return false;
            }
            int last = count - 1;
            if (!this.segments[last].chained) {
                return false;
            }
            MathUtil.copy(positionOut, this.segments[last].position);
            clearSegments();
            buildTrail(mobile, positionOut);
            this.elapsed = 0;
        }
        return true;
    }

    /**
     * The normal comes from the four corner samples on the ground, or from a trace otherwise; a
     * change of normal is added to velocity once. out gets (n x (0, -70, 0)) x n shifted right 8,
     * the downward pull's part along the surface: a flat normal (0, 256, 0) gives zero, and (64,
     * 248, 0) gives (4340, -1120, 0), pointing toward +x, where the normal leans.
     */
    private void computeSlopeForce(int x, int y, int z, int[] out, Mobile mobile) {
        this.scratch[0] = x;
        this.scratch[1] = y;
        this.scratch[2] = z;
        this.scratch[0] = toFixed(this.scratch[0]);
        this.scratch[1] = toFixed(this.scratch[1]);
        this.scratch[2] = toFixed(this.scratch[2]);
        if (this.onGround) {
            mobile.holeView.overlay.fillCorners(this.scratch, this.world.holePos, this.samples);
            sampleNormal(this.scratch, this.rawNormal);
        } else {
            MathUtil.copy(this.trace.coords, this.scratch);
            mobile.holeView.findSurface(this.trace);
            MathUtil.copy(this.scratch, this.trace.coords);
            MathUtil.copy(this.rawNormal, this.trace.shorts);
            this.surfaceCode = this.trace.flag;
        }
        if (this.onGround) {
            normalize(this.unitNormal, this.rawNormal[0], this.rawNormal[1], this.rawNormal[2]);
        } else {
            this.unitNormal[0] = this.rawNormal[0];
            this.unitNormal[1] = this.rawNormal[1];
            this.unitNormal[2] = this.rawNormal[2];
        }
        if (!MathUtil.equal(this.lastNormal, this.unitNormal)) {
            MathUtil.copy(this.lastNormal, this.unitNormal);
            // A flat surface stops vertical motion, a slope pushes the ball along it
            if (this.unitNormal[1] == 256) {
                this.velocity[1] = 0;
            } else {
                this.velocity[0] += this.unitNormal[0];
                this.velocity[1] += this.unitNormal[1];
                this.velocity[2] += this.unitNormal[2];
            }
        }
        cross(this.crossVec, this.unitNormal[0], this.unitNormal[1], this.unitNormal[2], 0, -70, 0);
        cross(out, this.crossVec[0], this.crossVec[1], this.crossVec[2], this.unitNormal[0], this.unitNormal[1], this.unitNormal[2]);
        out[0] >>= 8;
        out[1] >>= 8;
        out[2] >>= 8;
    }

    /**
     * Scales (x, y, z) by toFixed8 over its length; for a zero vector it returns null and leaves
     * out untouched.
     */
    private static int[] normalize(int[] out, int x, int y, int z) {
        if (out == null) {
            return null;
        }
        int length;
        if ((length = MathUtil.sqrt(x * x + y * y + z * z)) == 0) {
            return null;
        }
        out[0] = MathUtil.toFixed8(x) / length;
        out[1] = MathUtil.toFixed8(y) / length;
        out[2] = MathUtil.toFixed8(z) / length;
        return out;
    }

    /**
     * Cross product a x b.
     */
    private static int[] cross(int[] out, int ax, int ay, int az, int bx, int by, int bz) {
        if (out == null) {
            return null;
        }
        out[0] = ay * bz - az * by;
        out[1] = az * bx - ax * bz;
        out[2] = ax * by - ay * bx;
        return out;
    }

    /**
     * Each sample's minX and minY are grid indices with 11 at the hole and 32 units per index,
     * e.g. index 12 lies 32 units past the hole. side02 and side13 are the projections of the
     * point's offset from corners 0 and 1 onto the diagonals 0 to 2 and 1 to 3; their signs pick
     * one of four triangles. The cross product of that triangle's two corner vectors, measured
     * from the center at the lower diagonal-average height, is the normal.
     */
    private void sampleNormal(int[] point, int[] out) {
        int diagA = (this.samples[0].depth + this.samples[2].depth) / 2;
        int diagB = (this.samples[1].depth + this.samples[3].depth) / 2;
        int baseY = diagA == diagB || diagA <= diagB ? diagA : diagB;
        int holeX = this.world.holePos[0];
        int holeZ = this.world.holePos[2];
        this.samples[0].maxX = holeX + (this.samples[0].minX - 11) * 32;
        this.samples[0].maxY = holeZ + (this.samples[0].minY - 11) * 32;
        this.samples[1].maxX = holeX + (this.samples[1].minX - 11) * 32;
        this.samples[1].maxY = holeZ + (this.samples[1].minY - 11) * 32;
        this.samples[2].maxX = holeX + (this.samples[2].minX - 11) * 32;
        this.samples[2].maxY = holeZ + (this.samples[2].minY - 11) * 32;
        this.samples[3].maxX = holeX + (this.samples[3].minX - 11) * 32;
        this.samples[3].maxY = holeZ + (this.samples[3].minY - 11) * 32;
        int centerX = (this.samples[0].maxX + this.samples[2].maxX) / 2;
        int centerZ = (this.samples[0].maxY + this.samples[2].maxY) / 2;
        int d02x = this.samples[2].maxX - this.samples[0].maxX;
        int d02y = this.samples[2].depth - this.samples[0].depth;
        int d02z = this.samples[2].maxY - this.samples[0].maxY;
        int d13x = this.samples[3].maxX - this.samples[1].maxX;
        int d13y = this.samples[3].depth - this.samples[1].depth;
        int d13z = this.samples[3].maxY - this.samples[1].maxY;
        int side02 = d02x * (point[0] - this.samples[0].maxX) + d02y * (point[1] - this.samples[0].depth) + d02z * (point[2] - this.samples[0].maxY);
        int side13 = d13x * (point[0] - this.samples[1].maxX) + d13y * (point[1] - this.samples[1].depth) + d13z * (point[2] - this.samples[1].maxY);
        int c0x = this.samples[0].maxX - centerX;
        int c0y = this.samples[0].depth - baseY;
        int c0z = this.samples[0].maxY - centerZ;
        int c1x = this.samples[1].maxX - centerX;
        int c1y = this.samples[1].depth - baseY;
        int c1z = this.samples[1].maxY - centerZ;
        int c2x = this.samples[2].maxX - centerX;
        int c2y = this.samples[2].depth - baseY;
        int c2z = this.samples[2].maxY - centerZ;
        int c3x = this.samples[3].maxX - centerX;
        int c3y = this.samples[3].depth - baseY;
        int c3z = this.samples[3].maxY - centerZ;
        // Pick the quadrant containing the point and take its triangle normal
        if (side02 > 0) {
            if (side13 > 0) {
                cross(out, c3x, c3y, c3z, c2x, c2y, c2z);
                return;
            }
            cross(out, c0x, c0y, c0z, c3x, c3y, c3z);
            return;
        }
        if (side13 > 0) {
            cross(out, c2x, c2y, c2z, c1x, c1y, c1z);
            return;
        }
        cross(out, c1x, c1y, c1z, c0x, c0y, c0z);
    }

    /**
     * Acts once the ball is within 24 units of the hole: the line of travel meets the 24-unit
     * circle at entry and exit, the roots of |ball + t v - hole|^2 = 576. A chord shorter than 40
     * only grazes, which happens when the line passes more than about 13.3 from the center (chord
     * = 2 sqrt(576 - o^2)); otherwise mode 5 starts and offsetSq picks the cup or lip path.
     */
    private void checkCup() {
        int holeX = this.world.holePos[0];
        int holeZ = this.world.holePos[2];
        int ballX = toFixed(this.pos[0]);
        int ballZ = toFixed(this.pos[2]);
        if ((holeX - ballX) * (holeX - ballX) + (holeZ - ballZ) * (holeZ - ballZ) < 576) {
            int vx = toFixed(this.velocity[0]);
            int vz = toFixed(this.velocity[2]);
            // Intersect the ball's line of travel with the circle of radius 24 around the hole
            int quadA = vx * vx + vz * vz;
            int quadB = 2 * (vx * (ballX - holeX) + vz * (ballZ - holeZ));
            int quadC = (ballX - holeX) * (ballX - holeX) + (ballZ - holeZ) * (ballZ - holeZ) - 576;
            // The ball is inside the circle, so quadC is negative and the root is real; the minus
            // root gives entry and the plus root gives exit.
            int entryX = ballX + vx * (-quadB - MathUtil.sqrt(quadB * quadB - 4 * quadA * quadC)) / (2 * quadA);
            int entryZ = ballZ + vz * (-quadB - MathUtil.sqrt(quadB * quadB - 4 * quadA * quadC)) / (2 * quadA);
            int exitX = ballX + vx * (-quadB + MathUtil.sqrt(quadB * quadB - 4 * quadA * quadC)) / (2 * quadA);
            int exitZ = ballZ + vz * (-quadB + MathUtil.sqrt(quadB * quadB - 4 * quadA * quadC)) / (2 * quadA);
            if ((entryX - exitX) * (entryX - exitX) + (entryZ - exitZ) * (entryZ - exitZ) < 1600) {
                this.preempted = true;
                if (this.rollPhase == 3) {
                    this.rollPhase = 0;
                }
                return;
            }
            setMode((byte) 5);
            this.preempted = true;
            // offset is the cross product of the velocity with the ball-to-hole offset, so offset
            // squared over |v| squared is the hole's squared distance from the line, on
            // fromFixed's scale.
            int offset = fromFixed(vz * holeX) - fromFixed(holeZ * vx) + fromFixed(vx * ballZ) - fromFixed(vz * ballX);
            int offsetSq = offset * offset / (vz * vz + vx * vx);
            int speed = MathUtil.sqrt(quadA);
            // Lines with offsetSq up to 324 head for the cup: a putt started inside the radius, or
            // one moving at 105 or more, gets the cup path and a slower one the lip path; lines
            // farther off get the lip path.
            if (offsetSq <= 324) {
                if (this.rollPhase == 3) {
                    buildCupPath(entryX, exitX, entryZ, exitZ, speed, offsetSq);
                    return;
                }
                if (speed < 105) {
                    buildLipPath(vx, vz, entryX, entryZ, speed);
                    return;
                }
                buildCupPath(entryX, exitX, entryZ, exitZ, speed, offsetSq);
                return;
            }
            buildLipPath(vx, vz, entryX, entryZ, speed);
        }
    }

    /**
     * Straight path of 31 points along (vx, vz) from the entry point, or from the ball when the
     * putt began inside the radius. Its length is 48 units from speed 118 on; below that it is 30
     * units (from 105) or 20 units (under 105) times speed over 118, with only the 20-unit form
     * used inside the radius. Faster balls get shorter durations per point, and slow ones add k/3
     * so the ball slows.
     */
    private void buildLipPath(int vx, int vz, int entryX, int entryZ, int speed) {
        int holeY = this.world.holePos[1];
        int startX;
        int startY;
        int startZ;
        int step;
        if (this.rollPhase == 3) {
            int length = speed > 118 ? fromFixed(48) : fromFixed(20) * speed / 118;
            startX = this.pos[0];
            startY = fromFixed(holeY);
            startZ = this.pos[2];
            step = length / 32;
            clearSegments();
        } else {
            int length = speed < 118 ? speed < 105 ? fromFixed(20) * speed / 118 : fromFixed(30) * speed / 118 : fromFixed(48);
            this.elapsed = 0;
            this.pos[0] = fromFixed(entryX);
            this.pos[1] = fromFixed(holeY);
            this.pos[2] = fromFixed(entryZ);
            clearSegments();
            step = length / 32;
            startX = fromFixed(entryX);
            startY = fromFixed(holeY);
            startZ = fromFixed(entryZ);
        }
        for (int k = 1; k < 32; k++) {
            int px = startX + step * k * vx / speed;
            int py = startY;
            int pz = startZ + step * k * vz / speed;
            if (speed > 170) {
                this.segments[this.pageIndex].duration = step * 1000 / (speed << 4);
            } else if (speed > 118) {
                this.segments[this.pageIndex].duration = step * 2000 / (speed << 4);
            } else {
                this.segments[this.pageIndex].duration = step * 3000 / (speed << 4) + k / 3;
            }
            // The final point decides the outcome: above 118 the path is chained, so sampleTrail
            // goes on with a fresh trail, and velocity keeps (speed - 59)/speed of itself, e.g.
            // 91/150 at 150; otherwise subState is 3 if the end lies within 24 units of the hole
            // and 4 if not.
            if (k == 31) {
                if (speed > 118) {
                    this.segments[this.pageIndex].chained = true;
                    this.subState = 4;
                    this.velocity[0] = this.velocity[0] * (speed - 59) / speed;
                    this.velocity[2] = this.velocity[2] * (speed - 59) / speed;
                } else {
                    this.tmpPos[0] = toFixed(px);
                    this.tmpPos[1] = toFixed(py);
                    this.tmpPos[2] = toFixed(pz);
                    this.subState = 3;
                    if (HoleScreen.squaredDistance(this.tmpPos, this.world.holePos) > 576) {
                        this.subState = 4;
                    }
                }
            }
            MathUtil.copy(this.segments[this.pageIndex].velocity, this.velocity);
            this.segments[this.pageIndex].position[0] = px;
            this.segments[this.pageIndex].position[1] = py;
            this.segments[this.pageIndex].position[2] = pz;
            this.pageIndex++;
        }
    }

    /**
     * Cup path: a straight run from the entry point, or from the ball when the putt began inside
     * the radius, then 16 Bezier points curling around or into the hole. The straight run has 16
     * points above speed 125 and 15 otherwise, with durations shrinking as speed grows. A pivot on
     * the chord between entry and exit, and the side of the line the hole is on, steer the curve.
     */
    private void buildCupPath(int entryX, int exitX, int entryZ, int exitZ, int speed, int offsetSq) {
        int holeX = this.world.holePos[0];
        int holeY = this.world.holePos[1];
        int holeZ = this.world.holePos[2];
        clearSegments();
        this.elapsed = 0;
        int lastX = 0;
        int lastZ = 0;
        this.subState = 2;
        int step;
        int startX;
        int startY;
        int startZ;
        if (this.rollPhase == 3) {
            int ballX = toFixed(this.pos[0]);
            int ballZ = toFixed(this.pos[2]);
            // When the putt began inside the radius, the straight run covers the distance to the
            // hole in 16 steps; otherwise it covers the 24-unit radius.
            step = fromFixed(MathUtil.sqrt((holeX - ballX) * (holeX - ballX) + (holeZ - ballZ) * (holeZ - ballZ))) / 16;
            startX = this.pos[0];
            startY = fromFixed(holeY);
            startZ = this.pos[2];
        } else {
            this.pos[0] = fromFixed(entryX);
            this.pos[1] = fromFixed(holeY);
            this.pos[2] = fromFixed(entryZ);
            step = fromFixed(24) / 16;
            startX = fromFixed(entryX);
            startY = fromFixed(holeY);
            startZ = fromFixed(entryZ);
        }
        // flatSpeed is the horizontal speed, so each point lies step times its index along the
        // unit direction of travel.
        int flatSpeed = MathUtil.sqrt(this.velocity[0] * this.velocity[0] + this.velocity[2] * this.velocity[2]);
        if (speed > 170) {
            for (int k = 0; k < 16; k++) {
                lastX = startX + step * (k + 1) * this.velocity[0] / flatSpeed;
                lastZ = startZ + step * (k + 1) * this.velocity[2] / flatSpeed;
                this.segments[this.pageIndex].position[0] = lastX;
                this.segments[this.pageIndex].position[1] = startY;
                this.segments[this.pageIndex].position[2] = lastZ;
                this.segments[this.pageIndex].duration = step * 800 / (speed << 4);
                this.pageIndex++;
            }
        } else if (speed > 125) {
            for (int k = 0; k < 16; k++) {
                lastX = startX + step * (k + 1) * this.velocity[0] / flatSpeed;
                lastZ = startZ + step * (k + 1) * this.velocity[2] / flatSpeed;
                this.segments[this.pageIndex].position[0] = lastX;
                this.segments[this.pageIndex].position[1] = startY;
                this.segments[this.pageIndex].position[2] = lastZ;
                this.segments[this.pageIndex].duration = step * 1600 / (speed << 4);
                this.pageIndex++;
            }
        } else if (speed > 112) {
            for (int k = 1; k < 16; k++) {
                lastX = startX + step * k * this.velocity[0] / flatSpeed;
                lastZ = startZ + step * k * this.velocity[2] / flatSpeed;
                this.segments[this.pageIndex].position[0] = lastX;
                this.segments[this.pageIndex].position[1] = startY;
                this.segments[this.pageIndex].position[2] = lastZ;
                this.segments[this.pageIndex].duration = step * 1400 / (speed << 4);
                this.pageIndex++;
            }
        } else {
            for (int k = 1; k < 16; k++) {
                lastX = startX + step * k * this.velocity[0] / flatSpeed;
                lastZ = startZ + step * k * this.velocity[2] / flatSpeed;
                this.segments[this.pageIndex].position[0] = lastX;
                this.segments[this.pageIndex].position[1] = startY;
                this.segments[this.pageIndex].position[2] = lastZ;
                this.segments[this.pageIndex].duration = step * 1600 / (speed << 4);
                this.pageIndex++;
            }
        }
        int farX = 0;
        int farZ = 0;
        int nearX = 0;
        int nearZ = 0;
        int exitY = holeY;
        int leadX = 0;
        int leadZ = 0;
        int midX = (entryX + exitX) / 2;
        int midZ = (entryZ + exitZ) / 2;
        int halfX = midX - exitX;
        int halfZ = midZ - exitZ;
        int pivotX;
        int pivotZ;
        // Fast balls pivot at exit plus half the half-chord times 125/speed (speed 250 puts it a
        // quarter chord from exit), with lead halfway between exit and pivot; slower balls take
        // subState 1 and pivot back from the midpoint by half * 54 / fromFixed(24).
        if (speed > 125) {
            int quarterX = halfX * 10 / 20;
            int quarterZ = halfZ * 10 / 20;
            int reachX = quarterX * 2 * 125 / speed;
            int reachZ = quarterZ * 2 * 125 / speed;
            pivotX = exitX + reachX;
            pivotZ = exitZ + reachZ;
            leadX = exitX + reachX / 2;
            leadZ = exitZ + reachZ / 2;
        } else {
            this.subState = 1;
            pivotX = midX - halfX * 3 * 18 / fromFixed(24);
            pivotZ = midZ - halfZ * 3 * 18 / fromFixed(24);
        }
        // Which side of the travel line the hole lies on decides the curl direction
        int side;
        // The sign of side tells which side of the travel line the hole is on; with offsetSq above
        // 81 the far and near points are the pivot and lead rotated 90 degrees about the chord
        // midpoint, one way or the other.
        if ((side = ((-exitZ << 2) + (entryZ + exitZ << 2) / 2) * (holeX - exitX) + 0 * (holeY - exitY)
                + ((exitX << 2) - (entryX + exitX << 2) / 2) * (holeZ - exitZ)) > 0 && offsetSq > 81) {
            farX = -pivotZ + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
            farZ = pivotX + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
            nearX = -leadZ + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
            nearZ = leadX + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
        } else if (side < 0 && offsetSq > 81) {
            farX = pivotZ + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
            farZ = -pivotX + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
            nearX = leadZ + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
            nearZ = -leadX + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
        } else if (side == 0 || offsetSq <= 81) {
            // Nearly central lines: above 170 the ball goes straight through on a lip path, above
            // 155 the curve bends toward exit, and slower balls take subState 1 with the hole
            // center as the far point.
            if (speed > 170) {
                buildLipPath(toFixed(this.velocity[0]), toFixed(this.velocity[2]), entryX, entryZ, speed);
                return;
            }
            if (speed > 155) {
                farX = exitX;
                farZ = exitZ;
                nearX = leadX;
                nearZ = leadZ;
            } else {
                this.subState = 1;
                pivotX = midX - halfX * 3 * 18 / fromFixed(24);
                pivotZ = midZ - halfZ * 3 * 18 / fromFixed(24);
                farX = holeX;
                farZ = holeZ;
            }
        }
        int farDx = farX - pivotX;
        int farDz = farZ - pivotZ;
        int nearDx = nearX - pivotX;
        int nearDz = nearZ - pivotZ;
        // The curve starts at the last straight point, and ctrl1 lies halfway from the pivot to
        // the far point.
        this.ctrlX[0] = lastX;
        this.ctrlZ[0] = lastZ;
        this.ctrlX[1] = fromFixed(pivotX + farDx * 10 / 20);
        this.ctrlZ[1] = fromFixed(pivotZ + farDz * 10 / 20);
        if (this.subState == 1) {
            // subState 1 ends at the hole center with five control points: above speed 112 through
            // 5/12 and 4/5 of the way toward the far point and then midway between the hole and
            // ctrl1 mirrored through it; slower balls take four even steps from the last point to
            // the hole.
            if (speed > 112) {
                this.ctrlX[1] = fromFixed(pivotX + farDx * 5 / 12);
                this.ctrlZ[1] = fromFixed(pivotZ + farDz * 5 / 12);
                this.ctrlX[2] = fromFixed(pivotX + farDx * 4 / 5);
                this.ctrlZ[2] = fromFixed(pivotZ + farDz * 4 / 5);
                this.ctrlX[3] = -this.ctrlX[1] + 2 * fromFixed(holeX);
                this.ctrlZ[3] = -this.ctrlZ[1] + 2 * fromFixed(holeZ);
                this.ctrlX[3] = (this.ctrlX[3] + fromFixed(holeX)) / 2;
                this.ctrlZ[3] = (this.ctrlZ[3] + fromFixed(holeZ)) / 2;
                this.ctrlX[4] = fromFixed(holeX);
                this.ctrlZ[4] = fromFixed(holeZ);
            } else {
                int dx = fromFixed(holeX) - lastX;
                int dz = fromFixed(holeZ) - lastZ;
                this.ctrlX[1] = lastX + dx / 4;
                this.ctrlZ[1] = lastZ + dz / 4;
                this.ctrlX[2] = lastX + dx * 2 / 4;
                this.ctrlZ[2] = lastZ + dz * 2 / 4;
                this.ctrlX[3] = lastX + dx * 3 / 4;
                this.ctrlZ[3] = lastZ + dz * 3 / 4;
                this.ctrlX[4] = fromFixed(holeX);
                this.ctrlZ[4] = fromFixed(holeZ);
            }
        } else {
            // Other outcomes use a three-point curve whose ctrl2 lies 11/20 of the way from the
            // pivot toward the near point.
            this.ctrlX[2] = fromFixed(pivotX + nearDx * 11 / 20);
            this.ctrlZ[2] = fromFixed(pivotZ + nearDz * 11 / 20);
        }
        // Control points are made relative to the hole for the curve and moved back afterwards
        if (this.subState == 1) {
            for (int k = 0; k < 5; k++) {
                this.ctrlX[k] -= fromFixed(holeX);
                this.ctrlZ[k] -= fromFixed(holeZ);
            }
            bezier(5, this.basis, this.ctrlX, this.ctrlZ, this.arcX, this.arcZ);
            for (int k = 0; k < 16; k++) {
                this.arcX[k] += fromFixed(holeX);
                this.arcZ[k] += fromFixed(holeZ);
            }
        } else {
            for (int k = 0; k < 3; k++) {
                this.ctrlX[k] -= fromFixed(holeX);
                this.ctrlZ[k] -= fromFixed(holeZ);
            }
            bezier(3, this.basis, this.ctrlX, this.ctrlZ, this.arcX, this.arcZ);
            for (int k = 0; k < 16; k++) {
                this.arcX[k] += fromFixed(holeX);
                this.arcZ[k] += fromFixed(holeZ);
            }
        }
        for (int k = 16; k < 32; k++) {
            int px = this.arcX[k - 16];
            int py = fromFixed(holeY);
            int pz = this.arcZ[k - 16];
            // Slow curves into the hole use a flat 240 / speed per point, e.g. 2 at speed 100; the
            // others use step * 1000 / (speed * 16).
            if (this.subState == 1 && speed <= 112) {
                this.segments[this.pageIndex].duration = 240 / speed;
            } else {
                this.segments[this.pageIndex].duration = step * 1000 / (speed << 4);
            }
            this.segments[this.pageIndex].position[0] = px;
            this.segments[this.pageIndex].position[1] = py;
            this.segments[this.pageIndex].position[2] = pz;
            this.pageIndex++;
        }
    }

    /**
     * Samples a Bezier curve of count control points at 16 even steps, with t on a scale where 16
     * means one. Each term multiplies a binomial coefficient by t^k and (16 - t)^(degree - k), and
     * the shifts leave every term on a 256 scale that the final shift removes. The first and last
     * samples copy the end control points exactly.
     */
    private void bezier(int count, int[] coeffs, int[] pointsX, int[] pointsZ, int[] outX, int[] outZ) {
        int degree = count - 1;
        // Binomial coefficients
        for (int k = 0; k <= degree; k++) {
            // A running product with f / divisor computes the binomials exactly, e.g. degree 4
            // gives 1, 4, 6, 4, 1.
            coeffs[k] = 1;
            int divisor = 1;
            for (int f = degree; f >= k + 1; f--) {
                coeffs[k] *= f;
                coeffs[k] /= divisor;
                divisor++;
            }
        }
        for (int s = 0; s <= 15; s++) {
            // t = s * 16 / 15, e.g. sample 8 gives 8.
            int t = (s << 4) / 15;
            if (s == 0) {
                outX[0] = pointsX[0];
                outZ[0] = pointsZ[0];
            } else if (s == 15) {
                outX[15] = pointsX[degree];
                outZ[15] = pointsZ[degree];
            } else {
                outX[s] = 0;
                outZ[s] = 0;
                for (int k = 0; k <= degree; k++) {
                    int powT = intPow(t, k);
                    int powRest = intPow(16 - t, degree - k);
                    int weight = coeffs[k] * powT * powRest;
                    int wx = pointsX[k] * weight;
                    int wz = pointsZ[k] * weight;
                    if (weight != 0) {
                        // intPow gives 16 for exponent 0 and base^e otherwise, so each factor
                        // carries a scale of 16 to the power max(e, 1); dropping 4 bits for each
                        // exponent above one leaves 16 from each factor, 256 in all. For degree 2
                        // and k = 1 the weight 2t(16 - t) needs no shift.
                        for (int m = 1; m < k; m++) {
                            wx >>= 4;
                            wz >>= 4;
                        }
                        for (int m = 1; m < degree - k; m++) {
                            wx >>= 4;
                            wz >>= 4;
                        }
                    }
                    outX[s] += wx;
                    outZ[s] += wz;
                }
                outX[s] >>= 8;
                outZ[s] = outZ[s] >> 8;
            }
        }
    }

    /**
     * Returns 16, the value of one on bezier's t scale, for exponent 0, and base to the power
     * exponent otherwise.
     */
    private static int intPow(int base, int exponent) {
        int result = base;
        if (exponent == 0) {
            return 16;
        }
        for (int k = 1; k < exponent; k++) {
            result *= base;
        }
        return result;
    }

    /**
     * With wind, the horizontal acceleration is world.dragForce on the velocity currently in
     * velocityOut plus world.windVector, applied over time and shifted right 8; gravity acts
     * vertically. velocityOut receives the velocity, and the returned tmpDelta holds base shifted
     * left 4 plus velocity * time / 1000.
     */
    private int[] predictPosition(int time, int[] velocityOut, int[] base, int[] launch, boolean withWind) {
        this.tmpXY[0] = 0;
        this.tmpXY[1] = 0;
        if (withWind) {
            MathUtil.copy(this.tmpXY, this.world.dragForce(velocityOut, this.world.dragProfile()));
            int dx = this.tmpXY[0];
            int dz = this.tmpXY[1];
            MathUtil.copy(this.tmpXY, this.world.windVector(this.world.windIndex));
            this.tmpXY[0] += dx;
            this.tmpXY[1] += dz;
        }
        velocityOut[0] = launch[0] + (this.tmpXY[0] * time / 1000 >> 8);
        velocityOut[2] = launch[2] + (this.tmpXY[1] * time / 1000 >> 8);
        velocityOut[1] = launch[1] + MathUtil.toInternal(this.world.gravity) * time / 1000;
        this.tmpDelta[0] = (base[0] << 4) + velocityOut[0] * time / 1000;
        this.tmpDelta[1] = (base[1] << 4) + velocityOut[1] * time / 1000;
        this.tmpDelta[2] = (base[2] << 4) + velocityOut[2] * time / 1000;
        return this.tmpDelta;
    }

    public final boolean isSinking() {
        if (this.mode != 8 && this.mode != 9) {
            return false;
        }
        return true;
    }

    /**
     * Power percentage for a lie: 90 to 98 on code 2, 65 to 85 on codes 4 and 7, 60 to 80 on codes
     * 5, 6 and 10, and 100 elsewhere, for non-negative random values.
     */
    public final int liePower(byte surface) {
        switch (surface) {
            case 0:
                return 100;
            case 1:
                return 100;
            case 2:
                return MathUtil.random(this.world.rng) % 9 + 90;
            case 3:
                return 100;
            case 4:
                return MathUtil.random(this.world.rng) % 21 + 65;
            case 5:
                return MathUtil.random(this.world.rng) % 21 + 60;
            case 6:
                return MathUtil.random(this.world.rng) % 21 + 60;
            case 7:
                return MathUtil.random(this.world.rng) % 21 + 65;
            case 8:
                return 100;
            case 9:
                return 100;
            case 10:
                return MathUtil.random(this.world.rng) % 21 + 60;
            default:
                return 100;
        }
    }

    public final int[] rotateDirection(int yaw, int pitch) {
        return direction(yaw, pitch, 0);
    }

    /**
     * Vector in tmpDelta: yaw 0 points along +z and sin(yaw) gives x, both times cos(pitch) and
     * length and shifted right 8; y is sin(pitch) times length with no shift. A length of 0 means
     * MathUtil.unit(1).
     */
    public final int[] direction(int yaw, int pitch, int length) {
        int cos = MathUtil.cos(yaw);
        int sin = MathUtil.sin(yaw);
        int sinPitch = MathUtil.sin(pitch);
        int cosPitch = MathUtil.cos(pitch);
        if (length == 0) {
            length = MathUtil.unit(1);
        }
        this.tmpDelta[2] = cos * cosPitch * length >> 8;
        this.tmpDelta[1] = sinPitch * length;
        this.tmpDelta[0] = sin * cosPitch * length >> 8;
        return this.tmpDelta;
    }

    /**
     * Dot product with HoleScreen.mulFixed for each product.
     */
    public static int dot(int[] v, short[] s) {
        return HoleScreen.mulFixed(v[0], s[0]) + HoleScreen.mulFixed(v[1], s[1]) + HoleScreen.mulFixed(v[2], s[2]);
    }

    /**
     * The old lie goes into pendingPos for restorePreviousLie; origin moves to the ball,
     * adjustDirection may shift it clear of nearby codes 0, 8 and 9 or back to the old lie, and
     * the result becomes the new lie, with power from liePower.
     */
    private void settleBall() {
        MathUtil.copy(this.pendingPos, this.resetPos);
        this.origin[0] = MathUtil.toWorld(this.pos[0]);
        this.origin[1] = MathUtil.toWorld(this.pos[1]);
        this.origin[2] = MathUtil.toWorld(this.pos[2]);
        adjustDirection(this.origin, this.resetPos, this.surfaceCode);
        MathUtil.copy(this.resetPos, this.origin);
        setMode((byte) 0);
        this.bounceCount = 0;
        this.airTime = 0;
        this.slideSpeed = 0;
        this.power = liePower(this.surfaceCode);
        switch (this.surfaceCode) {
            case 0:
                return;
            case 1:
            case 2:
                // On codes 1 and 2 the message is sent only when viewAngle lies in 61..149 or
                // 151..249, so exactly 150 sends nothing; codes 5, 6, 7 and 10 always send it.
                if (this.world.viewAngle > 60 && this.world.viewAngle < 150 || this.world.viewAngle > 150 && this.world.viewAngle < 250) {
                    this.world.shotLog.sendAgain((byte) -1);
                }
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
            case 6:
            case 10:
            case 7:
                this.world.shotLog.sendAgain((byte) -1);
                return;
            default:
                return;
        }
    }

    /**
     * subState 1 puts the ball at the hole center and marks it holed, while 2 and 3 finish without
     * holing; all three become 5 with elapsed reset, so update's mode 5 can wait. With no cup
     * outcome the ball settles at once.
     */
    private void resolveStop() {
        clearSegments();
        this.onGround = false;
        if (this.subState == 1) {
            int[] hole = this.world.holePos;
            this.pos[0] = fromFixed(hole[0]);
            this.pos[1] = fromFixed(hole[1]);
            this.pos[2] = fromFixed(hole[2]);
            this.holed = true;
            this.subState = 5;
            this.elapsed = 0;
            return;
        }
        if (this.subState == 3) {
            this.subState = 5;
            this.elapsed = 0;
            return;
        }
        if (this.subState == 2) {
            this.subState = 5;
            this.elapsed = 0;
            return;
        }
        if (this.subState != 5) {
            settleBall();
        }
    }

    /**
     * Sends a sound by surface, counts the bounce and moves origin and pos to the landing point.
     * It then mirrors the incoming vector (x, z and half the launch vertical impulse) off the
     * surface normal, scales it by a random bounce percentage for the surface reduced by
     * steepness, adds spin and flips the vertical sign. airTime restarts, so the next leg is timed
     * from the landing.
     */
    private void applyLandingKick(int[] landing, short[] slope, byte surface) {
        switch (surface) {
            case 1:
            case 2:
                this.world.shotLog.send(SoundManager.GREEN_BOUNCE);
                break;
            case 3:
                this.world.shotLog.send(SoundManager.GREEN_BOUNCE);
                break;
            case 4:
            case 7:
                this.world.shotLog.send(SoundManager.ROUGH_BOUNCE);
                break;
            case 5:
            case 6:
            case 10:
                this.world.shotLog.send((byte) 5);
                break;
            case 8:
                this.world.shotLog.send((byte) 2);
                break;
            case 9:
                this.world.shotLog.send((byte) 8);
                break;
            default:
                break;
        }
        this.bounceCount++;
        MathUtil.copy(this.spinVec, slope);
        this.slideSpeed = -HoleScreen.scaleBySlope(this.impulse[1] * this.impulse[1], 2 * this.world.gravity, 4);
        this.slideSpeed += this.origin[1];
        MathUtil.copy(this.origin, landing);
        this.pos[0] = MathUtil.toInternal(this.origin[0]);
        this.pos[1] = MathUtil.toInternal(this.origin[1]);
        this.pos[2] = MathUtil.toInternal(this.origin[2]);
        this.slideSpeed -= landing[1];
        int range = this.rangeMax[surface] - this.rangeMin[surface];
        range++;
        // Drawn from rangeMin to rangeMax inclusive, e.g. code 3 gives 42 to 45.
        int bounce = MathUtil.random(this.world.rng) % range + this.rangeMin[surface];
        this.tmpDelta[0] = this.velocity[0];
        this.tmpDelta[2] = this.velocity[2];
        this.tmpDelta[1] = this.impulse[1] / 2;
        this.tmpNeg[0] = -this.tmpDelta[0];
        this.tmpNeg[1] = -this.tmpDelta[1];
        this.tmpNeg[2] = -this.tmpDelta[2];
        this.spinVec[1] = slope[1];
        this.spinVec[0] = (short) -slope[0];
        this.spinVec[2] = (short) -slope[2];
        // Reflect the incoming velocity off the surface normal
        int along = dot(this.tmpNeg, this.spinVec);
        // r is the incoming vector's component along the normal, taken reversed, so d + 2r flips
        // that component and keeps the part along the surface.
        int rx = along * this.spinVec[0] >> 8;
        int ry = along * this.spinVec[1] >> 8;
        int rz = along * this.spinVec[2] >> 8;
        int steepness;
        // steepness is the vertical part over the horizontal length on a 256 scale; keep is bounce
        // minus steepness shifted right 4 and halved, floored at 0, e.g. bounce 40 and steepness
        // 320 give 30.
        if ((steepness = MathUtil.length((this.tmpDelta[0] * this.tmpDelta[0] >> 8) + (this.tmpDelta[2] * this.tmpDelta[2] >> 8))) != 0) {
            steepness = (this.tmpDelta[1] << 8) / steepness;
        }
        int keep;
        if ((keep = bounce - (steepness >> 4) / 2) < 0) {
            keep = 0;
        }
        this.impulse[0] = 2 * rx + this.tmpDelta[0];
        this.impulse[1] = 2 * ry + this.tmpDelta[1];
        this.impulse[2] = 2 * rz + this.tmpDelta[2];
        this.impulse[0] = this.impulse[0] * keep / 100;
        this.impulse[1] = this.impulse[1] * keep / 100;
        this.impulse[2] = this.impulse[2] * keep / 100;
        // Spin is added after the percentage, so the bounce does not reduce it, and then cleared.
        this.impulse[0] = this.impulse[0] + MathUtil.toInternal(this.spin[0]);
        this.impulse[1] = -this.impulse[1];
        this.impulse[2] = this.impulse[2] + MathUtil.toInternal(this.spin[1]);
        this.spin[0] = 0;
        this.spin[1] = 0;
        this.airTime = 0;
        this.slideSpeed = 0;
    }

    /**
     * Converts point to world units; true outside the course box in x or z, or below its minimum
     * y, with no upper limit on height.
     */
    private boolean isOutOfBounds(Mobile mobile, int[] point) {
        MathUtil.copy(this.tmpDelta, mobile.holeView.course.getMax());
        MathUtil.copy(this.tmpNeg, mobile.holeView.course.getMin());
        if (MathUtil.toWorld(point[0]) <= this.tmpDelta[0] && MathUtil.toWorld(point[0]) >= this.tmpNeg[0]) {
            if (MathUtil.toWorld(point[2]) <= this.tmpDelta[2] && MathUtil.toWorld(point[2]) >= this.tmpNeg[2]) {
                if (MathUtil.toWorld(point[1]) < this.tmpNeg[1]) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * True for codes 0, 8 and 9.
     */
    private static boolean isWaterCode(byte surface) {
        switch (surface) {
            case 0:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the ball back to the lie saved by the latest settleBall, snapped to the ground, with
     * fresh power, and requests BALL_MOVED through nextState.
     */
    public final void restorePreviousLie() {
        if (this.pendingPos[0] != 0 || this.pendingPos[1] != 0 || this.pendingPos[2] != 0) {
            MathUtil.copy(this.trace.coords, this.pendingPos);
            this.world.game.holeView.findSurface(this.trace);
            MathUtil.copy(this.pendingPos, this.trace.coords);
            MathUtil.copy(this.spinRate, this.trace.shorts);
            this.surfaceCode = this.trace.flag;
            MathUtil.copy(this.origin, this.pendingPos);
            MathUtil.copy(this.resetPos, this.pendingPos);
            this.pos[0] = MathUtil.toInternal(this.origin[0]);
            this.pos[1] = MathUtil.toInternal(this.origin[1]);
            this.pos[2] = MathUtil.toInternal(this.origin[2]);
            setMode((byte) 0);
            this.bounceCount = 0;
            this.airTime = 0;
            this.slideSpeed = 0;
            this.power = liePower(this.surfaceCode);
            this.world.nextState = HoleScreen.BALL_MOVED;
        }
    }

    /**
     * Moves the lie by direction(yaw, 0, length) shifted right 12, snaps it to the ground, rests
     * the ball there with fresh power, and switches the screen to BALL_MOVED at once through
     * changeState.
     */
    public final void nudge(int yaw, int length) {
        MathUtil.copy(this.tmpDelta, direction(yaw, 0, length));
        this.resetPos[0] += this.tmpDelta[0] >> 12;
        this.resetPos[1] += this.tmpDelta[1] >> 12;
        this.resetPos[2] += this.tmpDelta[2] >> 12;
        MathUtil.copy(this.trace.coords, this.resetPos);
        this.world.game.holeView.findSurface(this.trace);
        MathUtil.copy(this.resetPos, this.trace.coords);
        MathUtil.copy(this.spinRate, this.trace.shorts);
        this.surfaceCode = this.trace.flag;
        MathUtil.copy(this.origin, this.resetPos);
        this.pos[0] = MathUtil.toInternal(this.origin[0]);
        this.pos[1] = MathUtil.toInternal(this.origin[1]);
        this.pos[2] = MathUtil.toInternal(this.origin[2]);
        setMode((byte) 0);
        this.bounceCount = 0;
        this.airTime = 0;
        this.slideSpeed = 0;
        this.power = liePower(this.surfaceCode);
        this.world.changeState(HoleScreen.BALL_MOVED);
    }

    /**
     * Zeroes every entry and pageIndex; it needs the pool that loadStep allocates.
     */
    private void clearSegments() {
        this.pageIndex = 0;
        for (int i = 0; i < this.segments.length; i++) {
            this.segments[i].position[0] = 0;
            this.segments[i].position[1] = 0;
            this.segments[i].position[2] = 0;
            this.segments[i].velocity[0] = 0;
            this.segments[i].velocity[1] = 0;
            this.segments[i].velocity[2] = 0;
            this.segments[i].duration = 0;
            this.segments[i].chained = false;
        }
    }
}
