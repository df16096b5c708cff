package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One round of golf. GameController creates it and hands it every event; it joins the ball (Ball), the
 * swing (SwingController), the 3D view of the hole (GolfHoleView with its SoftRenderer and the green's
 * TerrainView), the loading screen and the round's records in SaveData.
 * <p>
 * Units: world W = 1/16 m (hole files, SaveData distances), internal I = W &lt;&lt; 4 (ball and camera
 * positions, velocities per second), angles in TURN units per turn.
 * <p>
 * States (screenState / nextState): 29 start a round in mode stateArg (0 stroke play, 6 practice, 1..5
 * the event types), 32 continue the saved round, 33 back to this round after the in-game menu;
 * 1 aiming, 2 swinging, 3 loading a hole, 5 ball at rest after a shot, 6 hole finished, 7 round finished,
 * 8 leaving to the main menu; set by Ball: 11 shot in flight, 14 putt rolling, 23/24 ball at the cup,
 * 17 holed, 25 lip-out, 20 out of bounds, 21 water, 4 back to the previous lie (also BALL_MOVED).
 * <p>
 * Modes: stroke play (0) and practice (6) play the holes of the menu's set; match play (2) is 18 holes
 * against one player of the field, hole by hole, until one side leads by more holes than are left.
 * The events of record 72 (SaveData.event, the round's copy in SaveData.roundEvent) are played on tee/pin
 * set 0, the set their targets were written for: mode 1 (type 0) gives each goal groupCount tries from
 * the tee of its hole, met when a try stops within B of (C, D); mode 5 (type 4) plays its goal holes
 * against the field (the leaderboard), the goal met when one of the first groupCount strokes of the hole
 * stops within B of (C, D); modes 3 and 4 (types 1, 2) play holes 1..param against par. The medal of the
 * round's difficulty d (medals[event][course][d]) needs frameX[d] goals met (and place frameY[d] or
 * better when set), or strokes against par of at most frameX[d]; row 3 of medals, the course medal, is
 * earned with the medals of all three events. The holes of every mode but practice and the tries of
 * mode 1 feed the statistics and earn feats (the rounds of the statistics and the round feats: stroke
 * play only); practice records nothing.
 */
public final class HoleScreen {

    /** State Ball.nudge asks for: the ball was moved to a new lie */
    public static final int BALL_MOVED = 4;

    /**
     * Ball sets nextState with these same values (see the class comment), so a number here must
     * match the one Ball uses.
     */
    private static final int AIM = 1;
    private static final int SWING = 2;
    private static final int LOADING = 3;
    private static final int STOPPED = 5;
    private static final int HOLE_DONE = 6;
    private static final int ROUND_DONE = 7;
    private static final int LEAVING = 8;
    private static final int FLIGHT = 11;
    private static final int ROLLING = 14;
    private static final int HOLED = 17;
    private static final int OUT_OF_BOUNDS = 20;
    private static final int WATER = 21;
    private static final int AT_CUP = 23;
    private static final int PAST_CUP = 24;
    private static final int LIP_OUT = 25;
    static final int START = 29;
    static final int CONTINUE = 32;
    static final int RESUME = 33;

    /** Game modes (stateArg) */
    private static final int MODE_STROKE = 0;
    private static final int MODE_TARGETS = 1;
    private static final int MODE_MATCH = 2;
    private static final int MODE_CLOSEST = 5;
    private static final int MODE_PRACTICE = 6;

    /** Texts of the round's messages (the pack's texts.txt) */
    private static final int TEXT_HOLE = 127;
    private static final int TEXT_PAR = 211;
    private static final int TEXT_SHOT = 226;
    private static final int TEXT_TOTAL = 221;
    private static final int TEXT_EVEN = 173;
    private static final int TEXT_BACK = 107;
    private static final int TEXT_OUT_OF_BOUNDS = 293;
    private static final int TEXT_WATER = 294;
    private static final int TEXT_LIP_OUT = 295;
    private static final int TEXT_ROUND_OVER = 296;
    private static final int TEXT_HIT = 392;
    private static final int TEXT_MISSED = 297;
    private static final int TEXT_AWAY = 298;
    private static final int TEXT_GOALS = 299;
    private static final int TEXT_MEDAL = 300;
    private static final int TEXT_NO_MEDAL = 301;
    private static final int TEXT_PLACE = 302;
    private static final int TEXT_HOLE_WON = 303;
    private static final int TEXT_HOLE_HALVED = 304;
    private static final int TEXT_HOLE_LOST = 305;
    private static final int TEXT_ALL_SQUARE = 306;
    private static final int TEXT_UP = 371;
    private static final int TEXT_MATCH_WON = 372;
    private static final int TEXT_MATCH_LOST = 373;
    private static final int TEXT_MATCH_HALVED = 374;
    private static final int TEXT_FEAT = 375;
    /** The tips: 416 aiming, 417 power, 418 putting (the help pages' texts) */
    private static final int TEXT_TIPS = 416;

    /** Feat distances (W): the values Mobile.buildFeatDescription shows in the texts 270, 271 and 273 */
    private static final int LONG_PUTT = MathUtil.fixedValue(48161) >> 4;
    private static final int BIG_DRIVE = MathUtil.fixedValue(18001487) >> 4;
    private static final int LONG_CHIP = MathUtil.fixedValue(85619) >> 4;

    /** Angle units per full turn */
    private static final int TURN = MathUtil.degrees(360);

    /** Ball within this distance (W) of the cup on the green: fire taps it in */
    private static final int TAP_IN = 10;

    // ------------------------------------------------------------------
    // what the callers use
    // ------------------------------------------------------------------

    public Mobile game;

    /** Loading progress of the hole; 100 = loaded (below 100 only while loading) */
    public int loadStep = 100;

    /**
     * 0 means no change is pending. updateFrame enters the state on its next frame. screenState 0
     * means the round was never started.
     */
    public int nextState;
    public int stateArg;
    public int screenState;

    /** Milliseconds since the last state change */
    public int modeTimer;

    /** Tee-to-pin length (W) of each hole [tee/pin set][hole 0..17] (the pack's holes.txt) */
    public short[][] holeLengths = {
        {5504, 7290, 5214, 2144, 4864, 7778, 1984, 6015, 5824, 5844, 5184, 2544, 6144, 7904, 5522, 2384, 4864, 7292},
        {5618, 7390, 5340, 2262, 4979, 7902, 2102, 6112, 5938, 5967, 5298, 2661, 6258, 8018, 5623, 2501, 4979, 7416},
        {6066, 7840, 5787, 2708, 5426, 8349, 2548, 6563, 6386, 6414, 5746, 3107, 6706, 8465, 6073, 2948, 5426, 7863}
    };

    /** Par of each hole 0..17 (72 for 18 holes, 36 for each nine) */
    public byte[] holePars = {4, 5, 4, 3, 4, 5, 3, 4, 4, 4, 4, 3, 4, 5, 4, 3, 4, 5};

    /** The pin (W) */
    public final int[] holePos = new int[3];

    /** The aimed landing point (I) */
    public final int[] aimTarget = new int[3];

    /** Gravity in W per second squared (Ball takes it to I with MathUtil.toInternal) */
    public int gravity = -128;

    /** Squared horizontal distance (W^2) from the ball to the pin: ValuePair picks the club's range by it */
    public int clubIndex;

    public Random rng = new Random();

    public Random randomSource;

    /** The hole's wind: direction (index &amp; 7) in eighths of a turn, strength (index &gt;&gt; 3) 0..3 */
    public int windIndex;

    /** The face under the ball (the last surface trace of Ball) */
    public Face lieResult;

    /** 0 = aiming camera, 1 = following the ball, 2 = putting camera */
    public int cameraMode;

    /** Ball position (x, z in I) the follow camera tracks; both 0 = snap the camera */
    public int trackX;
    public int trackZ;

    /** Camera yaw in degrees */
    public int viewAngle;

    /** Sounds and vibration of the shot */
    public EventDispatcher shotLog;

    /** Spin added per spin key press in flight (Ball.applyShot) */
    public int spinStep = 6;

    public Ball ballView;

    /** Power (percent) of the previewed shot */
    public int aimPower = 100;

    /** Putt reach squared (W^2) for the current meter (Ball.launchPutt) */
    public int aimHeight;

    /** 8.8 scale of the distance SwingController sorts the clubs by */
    public int distanceScale = 256;

    /** Forced power for the next swing (0 = the meter's) */
    public int nextPowValue;

    // ------------------------------------------------------------------
    // the round
    // ------------------------------------------------------------------

    private SwingController swing;
    private GolfHoleView view;
    private TerrainView terrain;
    private Sprite aimSprite;
    private Sprite aimCrossSprite;
    private Sprite flagSprite;
    private Sprite upSprite;
    private Sprite downSprite;

    private int mode;
    private int hole;
    private int loadPhase;
    private boolean restoreLie;
    private boolean holeLoaded;
    private boolean failed;
    private String holeFile;

    private boolean putting;
    private boolean puttShot;
    private boolean teeShot;
    private boolean holedDone;
    private int pausedState;
    private boolean paused;
    private boolean menuRequested;
    /** Tips still to show this round (Tips option on at its start): bit i for the text TEXT_TIPS + i */
    private int tips;
    /** 0 after SwingController changed the club: the previewed shot is out of date */
    private byte lieFlag;

    private int shotYaw;
    private int shotDrag;
    private int puttScale;
    private final int[] shotStart = new int[3];
    /** Surface the last stroke was played from; that stroke ended in a penalty */
    private int shotLie;
    private boolean penalized;
    /** Events: ms left of the goal box over the aim view; the goal of this hole or try is met */
    private int goalTime;
    private boolean goalMet;
    /** The goal's target point (W), C and D of the goal on the ground */
    private final int[] target = new int[3];

    private boolean leftHeld;
    private boolean rightHeld;
    private int aimHeldTime;
    private int aimAccum;

    private final int[] cam = new int[3];
    private int camYaw;
    private int camPitch;
    private boolean gridDirty;
    private int gridYaw;

    private final StringBuffer bannerTop = new StringBuffer(40);
    private final StringBuffer bannerBottom = new StringBuffer(40);
    /** Third banner line (a feat, a medal), cleared when the banner ends */
    private final StringBuffer bannerExtra = new StringBuffer(40);
    private int bannerTime;
    private final StringBuffer text = new StringBuffer(40);

    private final TripleRecord probe = new TripleRecord();
    private final int[] tmp = new int[3];
    private final int[] tmp2 = new int[3];
    private final int[] xy = new int[2];
    private final int[] windOut = new int[2];
    private final int[] dragOut = new int[2];

    public HoleScreen() {
        // The shot code draws from randomSource, and it starts as the same generator as rng.
        randomSource = rng;
    }

    // ------------------------------------------------------------------
    // static helpers
    // ------------------------------------------------------------------

    /**
     * Draw an image with its top-left corner at (x, y); the clip is left as it was
     */
    public static void drawImageClipped(Image img, Graphics g, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw the w x h rectangle of img at (srcX, srcY) with its top-left corner at (x, y)
     */
    public static void drawClippedImage(Image img, Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
        // Nothing is drawn for an empty rectangle.
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the draw stays inside both. The image is
        // shifted so that its point (srcX, srcY) lands on (x, y), and the old clip is put back
        // afterwards.
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** (a &lt;&lt; s) / b, 0 for b = 0 */
    public static int scaleBySlope(int a, int b, int s) {
        if (b == 0) {
            return 0;
        }
        // The long shift keeps a << s from overflowing. Example: scaleBySlope(3, 4, 8) = 768 / 4 =
        // 192.
        return (int) (((long) a << s) / b);
    }

    /** Squared horizontal (x, z) distance of two points */
    public static int squaredDistance(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dz = a[2] - b[2];
        long d = dx * dx + dz * dz;
        return d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
    }

    /** a * b &gt;&gt; 8 */
    public static int mulFixed(int a, int b) {
        // The product is an int, so it overflows once |a * b| passes 2^31. Example: 512 * 384 >> 8
        // = 768. mulShift8 below does the same with a long product.
        return a * b >> 8;
    }

    /** a * b &gt;&gt; 8 with a long product */
    public static int mulShift8(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    /**
     * Launch speed (I per second) that carries d (W) on flat ground at the launch angle loft under gravity g
     * (W per second squared) with Ball's integrator: y = vy t + G t^2, x = vh t, G = g in I
     */
    public static int computeSlopeAngle(int d, int loft, int g) {
        // sin and cos are scaled by 256, so sc is scaled by 65536, and the 65536 below cancels
        // that. At a loft of 45 degrees both are about 181, sc is about 32761, and v2 comes to
        // about 2 * d * grav in I.
        long sc = (long) MathUtil.sin(loft) * MathUtil.cos(loft);
        long grav = MathUtil.toInternal(g < 0 ? -g : g);
        // 0 for no distance, or for a loft where sin * cos is not positive.
        if (d <= 0 || sc <= 0) {
            return 0;
        }
        long v2 = (long) MathUtil.toInternal(d) * grav * 65536L / sc;
        return (int) MathUtil.sqrtLong(v2);
    }

    /** W to yards x 16 */
    public static int roundToNearestAngle(int x) {
        // Example: 160 W (10 m) gives 174.98, rounded to 175 (10.94 yards x 16).
        return scaleRound(x, 10936133L, 10000000L);
    }

    /** W to feet x 16 */
    public static int metersToYards(int x) {
        // Example: 160 W (10 m) gives 524.93, rounded to 525 (32.8 feet x 16).
        return scaleRound(x, 32808399L, 10000000L);
    }

    /** I (1/256 m) to inches x 256 */
    public static int roundToSignedAngle(int x) {
        // Example: 256 I (1 m) gives 10078.74, rounded to 10079 (39.37 inches x 256).
        return scaleRound(x, 39370079L, 1000000L);
    }

    /** Metres to miles x 16 (speeds: metres per hour x 16 to mph x 16) */
    public static int feetToYards(int x) {
        // Example: the wind level value 144000 gives 89.48, rounded to 89.
        return scaleRound(x, 6213712L, 10000000000L);
    }

    /** x / 16 rounded half up */
    public static int roundHalfUpShift4(int x) {
        return x + 8 >> 4;
    }

    private static int scaleRound(int x, long num, long den) {
        long p = (long) x * num;
        // Half the denominator is added with the product's sign, so rounding is half away from
        // zero and -x gives minus the result for x. Example: 1/2 gives 1 and -1/2 gives -1.
        p = p < 0 ? p - den / 2 : p + den / 2;
        return (int) (p / den);
    }

    // ------------------------------------------------------------------
    // Ball's and SwingController's calls
    // ------------------------------------------------------------------

    /** Wind acceleration (x, z) in I per second squared, 8.8 */
    public final int[] windVector(int index) {
        // Bits 0..2 give the direction in eighths of a turn; bits 3..4 give the strength, and
        // higher bits are ignored. sin and cos are scaled by 256, so strength 3 along direction 0
        // gives (0, 108000).
        int dir = (index & 7) * (TURN / 8);
        int strength = (index >> 3 & 3) * 36000;
        windOut[0] = MathUtil.sin(dir) * strength >> 8;
        windOut[1] = MathUtil.cos(dir) * strength >> 8;
        return windOut;
    }

    /** Air drag (x, z) on a ball flying at velocity v (I per second), 8.8 like the wind */
    public final int[] dragForce(int[] v, int profile) {
        // Only the horizontal velocity is opposed; v[1] gets no drag. Profile 0, which
        // commitStroke sets until launched computes one, gives no drag.
        dragOut[0] = -v[0] * profile;
        dragOut[1] = -v[2] * profile;
        return dragOut;
    }

    /** Drag of the current shot per second in 1/256 */
    public final int dragProfile() {
        return shotDrag;
    }

    public final void changeState(int state) {
        nextState = state;
    }

    /** Ball: camera event after a penalty (mode 2 = back to the ball) */
    public final void applyEvent(int camera, int x, int how, int z) {
        if (how == 2) {
            // Zeroing the tracked position makes the next updateCamera snap the camera (k = 256)
            // instead of easing it.
            trackX = 0;
            trackZ = 0;
        }
    }

    /** Ball: event 44 = the player's ball dropped into the cup (2 = dropped out of a hazard) */
    public final void applyEventSimple(int event, int player) {
        if (event == 44) {
            trackX = 0;
            trackZ = 0;
        }
    }

    public final void setLieFlag(byte flag) {
        lieFlag = flag;
    }

    // ------------------------------------------------------------------
    // GameController's calls
    // ------------------------------------------------------------------

    /**
     * One loading step of the hole (LoadingScreen calls it each frame through GameController.advanceLoading);
     * returns the progress, exactly 100 when the hole is ready
     */
    public final int advanceLoading(long budget) {
        long start = System.currentTimeMillis();
        // At least one loadNext step runs per call, even with a budget of 0. After that, steps run
        // until the budget in ms is used up or the hole is ready.
        while (loadStep < 100 && !failed) {
            loadStep = loadNext();
            if (System.currentTimeMillis() - start >= budget) {
                break;
            }
        }
        if (failed) {
            // A failed load reports 100 so the loading screen closes. updateFrame then leaves the
            // round because failed is set.
            return 100;
        }
        return loadStep;
    }

    public final boolean handleKeyPress(Mobile mobile, int key) {
        if (game == null) {
            game = mobile;
        }
        if (key == 10000 || key == -8) {
            // back: GameController pops to the in-game menu when this is not consumed
            return !menuAllowed();
        }
        if (key == -7) {
            // Key -7 sets pendingAction only while the menu is allowed, but the key is consumed
            // either way.
            if (menuAllowed()) {
                mobile.pendingAction = -7;
            }
            return true;
        }
        // While Ball is in mode 1 in flight, keys add spin, and every key is consumed so the
        // aiming keys do nothing.
        if (screenState == FLIGHT && ballView != null && ballView.mode == 1) {
            int channel = spinChannel(key);
            if (channel != 0) {
                ballView.applyShot(shotYaw, (byte) channel);
            }
            return true;
        }
        if (screenState != AIM || swing == null) {
            return true;
        }
        // With the goal box up, any key only closes the box.
        if (goalTime > 0) {
            goalTime = 0;
            return true;
        }
        // A key ends the banner only after the state has run for 300 ms.
        if (bannerTime > 0 && modeTimer > 300) {
            bannerTime = 0;
        }
        switch (key) {
            case -3:
            case 52:
                leftHeld = true;
                aimHeldTime = 0;
                break;
            case -4:
            case 54:
                rightHeld = true;
                aimHeldTime = 0;
                break;
            case -1:
            case 50:
                if (!putting) {
                    swing.shiftClub(-1);
                }
                break;
            case -2:
            case 56:
                if (!putting) {
                    swing.shiftClub(1);
                }
                break;
            case -5:
            case 53:
                // Near the cup on the green, fire taps the ball in at once. The stroke counts and
                // the swing starts without the meter.
                if (putting && distanceToPin() < TAP_IN) {
                    swing.tap();
                    commitStroke();
                    nextState = SWING;
                } else if (swing.state == 0 || swing.state == 4) {
                    swing.setHolding(true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final boolean handleKeyRelease(int key) {
        switch (key) {
            case -3:
            case 52:
                leftHeld = false;
                break;
            case -4:
            case 54:
                rightHeld = false;
                break;
            case -5:
            case 53:
                // Only a hold in swing state 3 ends here. State 1 after releaseSwing means the
                // shot was struck and is counted. If it is still 3, holding is turned off.
                if (screenState == AIM && swing != null && swing.state == 3) {
                    swing.releaseSwing(true);
                    if (swing.state == 1) {
                        commitStroke();
                        nextState = SWING;
                    } else if (swing.state == 3) {
                        swing.setHolding(false);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final boolean handleSoftKey(Mobile mobile, int key) {
        if (key == -7) {
            menuRequested = true;
        }
        return true;
    }

    /** GameController: the round's screen is left for the in-game menu (or covered by the loading screen) */
    public final void resetCamera() {
        // resumeRound returns to this state. Keys are released so none is still held on return. At
        // AIM the lie is saved so a restart continues from it.
        pausedState = screenState;
        releaseKeys();
        trackX = 0;
        trackZ = 0;
        if (screenState == AIM) {
            saveLie();
        }
    }

    /** GameController on show: play goes on */
    public final void onShow() {
        paused = false;
        // The frame clock starts again from now.
        GameCanvas.lastFrameTime = System.currentTimeMillis();
    }

    /** GameController on hide: sound and timers stop */
    public final void onHide() {
        paused = true;
        ResourceManager.getStorage().stopPlayer();
        releaseKeys();
    }

    public final void updateFrame(Mobile mobile) {
        if (game == null) {
            game = mobile;
        }
        if (paused) {
            return;
        }
        if (screenState == 0 && nextState == 0) {
            // an instance nobody started: continue the saved round if there is one
            nextState = game.gameData.roundOver != 1 ? CONTINUE : LEAVING;
        }
        int dt = GameCanvas.frameDelta;
        // A negative frame time counts as 0 so the timers never run backwards.
        if (dt < 0) {
            dt = 0;
        }
        modeTimer += dt;
        if (bannerTime > 0) {
            bannerTime -= dt;
        } else {
            // bannerExtra is cleared only once bannerTime has run out, so a feat added while a
            // banner runs stays for that banner's time.
            bannerExtra.setLength(0);
        }
        if (goalTime > 0 && screenState == AIM) {
            goalTime -= dt;
        }
        if (menuRequested) {
            menuRequested = false;
            if (menuAllowed()) {
                // Key 10000 is the back key that handleKeyPress does not consume. Returning at
                // once enters no state under the menu.
                game.canvas.handleEvent(257, 10000);
                return;
            }
        }
        // An entered state may set nextState again (AT_CUP to PAST_CUP, BALL_MOVED to STOPPED).
        // The cap of four changes per frame keeps a loop of states from hanging a frame.
        for (int i = 0; i < 4 && nextState != 0; ++i) {
            int s = nextState;
            nextState = 0;
            enterState(s);
        }
        if (failed || screenState == LEAVING) {
            leaveRound();
            return;
        }
        if (!holeLoaded || screenState == LOADING) {
            // The hole starts on the first frame in LOADING after loadStep reached 100. Before
            // that nothing updates.
            if (screenState == LOADING && loadStep >= 100) {
                startHole();
            }
            return;
        }
        switch (screenState) {
            case AIM:
                // While a tip is shown, aiming is paused for this frame.
                if (showTip()) {
                    return;
                }
                updateAim(dt);
                swing.update(game);
                ballView.update(game);
                break;
            case SWING:
                if (putting) {
                    aimHeight = puttReach();
                }
                swing.update(game);
                ballView.update(game);
                // These changes apply only when Ball set no state of its own this frame. A sinking
                // ball is checked before rolling mode 7.
                if (nextState == 0) {
                    if (ballView.isSinking()) {
                        nextState = HOLED;
                    } else if (ballView.mode == 7) {
                        nextState = ROLLING;
                    } else if (swing.state != 1 && ballView.mode == 0 && modeTimer > 3000) {
                        nextState = AIM;
                    }
                }
                break;
            case FLIGHT:
            case ROLLING:
            case AT_CUP:
            case PAST_CUP:
                swing.update(game);
                ballView.update(game);
                // Entering AT_CUP passes straight on to PAST_CUP, so AT_CUP is not judged here.
                if (nextState == 0 && screenState != AT_CUP) {
                    if (ballView.isSinking()) {
                        nextState = HOLED;
                    } else if (ballView.canAct()) {
                        nextState = STOPPED;
                    }
                }
                break;
            case LIP_OUT:
                ballView.update(game);
                if (nextState == 0 && ballView.canAct() && modeTimer > 1200) {
                    nextState = STOPPED;
                }
                break;
            case HOLED:
                ballView.update(game);
                if (modeTimer > 2500) {
                    nextState = HOLE_DONE;
                }
                break;
            case OUT_OF_BOUNDS:
            case WATER:
                if (modeTimer > 2000) {
                    nextState = STOPPED;
                }
                break;
            case STOPPED:
                ballView.update(game);
                // The next turn waits 800 ms and for any banner to end. Mode 1 restarts its try
                // instead.
                if (modeTimer > 800 && bannerTime <= 0) {
                    if (mode == MODE_TARGETS) {
                        nextTry();
                    } else {
                        nextState = AIM;
                    }
                }
                break;
            case ROUND_DONE:
                // These times match the banner times that finishRound sets: 5 s for the tries, 3 s
                // otherwise.
                if (modeTimer > (mode == MODE_TARGETS ? 5000 : 3000)) {
                    // the final scorecard (or leaderboard), then back to the main menu; the tries have none
                    nextState = LEAVING;
                    if (mode != MODE_TARGETS) {
                        game.loadingScreen.start(game.gameController, 18);
                    }
                    // Returns without a camera update, since the round is being left.
                    return;
                }
                break;
            case LEAVING:
                leaveRound();
                return;
            default:
                break;
        }
        updateCamera(dt);
    }

    public final void paintScreen(Mobile mobile, Graphics g) {
        if (game == null) {
            game = mobile;
        }
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        // Black until the hole is loaded and started.
        if (!holeLoaded || view == null || view.course == null || screenState == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        applyCamera();
        // The hole map is drawn for full shots while aiming, swinging and in flight. The green's
        // grid is drawn while putting, through the roll.
        boolean map = !putting && (screenState == AIM || screenState == SWING || screenState == FLIGHT);
        boolean grid = putting && (screenState == AIM || screenState == SWING || screenState == ROLLING
                || screenState == AT_CUP || screenState == PAST_CUP);
        view.renderScene(grid ? view.focusedObject : null);
        if (map) {
            view.renderOverlay();
        }
        view.renderer.flush();
        if (grid) {
            // The grid depends on camYaw, so it is rebuilt only when marked dirty or when the
            // camera has turned.
            if (gridDirty || gridYaw != camYaw) {
                terrain.updateGrid(holePos, view, -camYaw);
                gridDirty = false;
                gridYaw = camYaw;
            }
            terrain.drawColoredEdges(view.renderer.graphics);
        }
        view.renderer.paint(g);
        if (grid) {
            terrain.drawShadedEdges(g);
        }
        // The clip covers the view between the 11-pixel top bar and the 11-pixel bottom bar, the
        // same area GolfHoleView is created with.
        g.setClip(0, 11, w, h - 22);
        if ((screenState == AIM || screenState == SWING) && !putting) {
            ballView.paintTrail(game, g);
            if (view.projectInternal(aimTarget, xy)) {
                aimSprite.drawFrame(g, xy[0] - (aimSprite.width >> 1), xy[1] - (aimSprite.height >> 1), 0);
            }
        }
        if ((screenState == AIM || screenState == SWING) && putting) {
            if (view.projectInternal(aimTarget, xy)) {
                aimCrossSprite.drawFrame(g, xy[0] - (aimCrossSprite.width >> 1), xy[1] - (aimCrossSprite.height >> 1), 0);
            }
        }
        if (grid && view.projectWorld(holePos, xy)) {
            // the cup
            g.setColor(0);
            g.fillRect(xy[0] - 2, xy[1] - 1, 4, 2);
        }
        if (goalMode() && view.projectWorld(target, xy)) {
            // the goal's target
            g.setColor(0xE53935);
            g.fillRect(xy[0] - 2, xy[1] - 2, 5, 5);
        }
        paintGolfer(g);
        ballView.setSpriteFrame((byte) (putting ? 1 : 0), cam, ballView.pos);
        ballView.projectToScreen(game);
        ballView.paint(game, g);
        g.setClip(0, 0, w, h);
        if (map) {
            paintMap(g);
        }
        paintHud(g, w, h);
        if (goalTime > 0 && screenState == AIM && nextState == 0 && game.canvas.getTopScreen() == game.gameController) {
            // the goal box of ScorecardPanel (screen mode 5) with the goal's text; not over a round about to start,
            // nor under a tip box (they lay out their texts in the same font)
            byte sm = game.gameData.panelMode;
            // panelMode is put back right after the draw, so mode 5 lasts only for this draw.
            game.gameData.panelMode = 5;
            game.scoreScreen.drawPanel(game, g, false);
            game.gameData.panelMode = sm;
        }
        game.drawStatusBar(g, null, menuAllowed() ? IndexedResources.getText(TEXT_BACK) : null);
    }

    // ------------------------------------------------------------------
    // states
    // ------------------------------------------------------------------

    private void enterState(int s) {
        // RESUME leaves screenState and the timer handling to resumeRound. Every other state
        // resets the timer when it is entered.
        if (s == RESUME) {
            resumeRound();
            return;
        }
        screenState = s;
        modeTimer = 0;
        switch (s) {
            case START:
                startRound(stateArg);
                break;
            case CONTINUE:
                continueRound();
                break;
            case AIM:
                prepareShot();
                break;
            case FLIGHT:
                cameraMode = 1;
                launched();
                break;
            case ROLLING:
                cameraMode = puttShot ? 2 : 1;
                break;
            case AT_CUP:
                nextState = PAST_CUP;
                break;
            case HOLED:
                holeOut();
                break;
            case LIP_OUT:
                banner(IndexedResources.getText(TEXT_LIP_OUT), null, 1500);
                break;
            case OUT_OF_BOUNDS:
            case WATER:
                penalty(s);
                break;
            case BALL_MOVED:
                nextState = STOPPED;
                break;
            case STOPPED:
                shotResult();
                break;
            case HOLE_DONE:
                nextHole();
                break;
            case ROUND_DONE:
                finishRound();
                break;
            default:
                break;
        }
    }

    /** State 29: a new round in mode m */
    private void startRound(int m) {
        SaveData d = game.gameData;
        mode = m;
        d.clearRound();
        d.roundOver = 0;
        d.roundMode = (byte) m;
        d.roundEvent = d.event;
        // Events always use tee/pin set 0, the set their targets were written for. The other modes
        // play the set of the difficulty.
        d.teeSet = isEvent() ? 0 : d.difficulty;
        d.holeMask = roundHoles(m);
        if (d.holeMask == 0) {
            // An empty hole set falls back to all 18 holes (bits 0..17).
            d.holeMask = 0x3FFFF;
        }
        // Mode 5 plays against all 7 players. The other modes have only the player, and match play
        // adds one opponent.
        d.playerMask = (byte) (m == MODE_CLOSEST ? 0x7F : 1 << d.player);
        if (m == MODE_MATCH) {
            // (player + 1 + r % 6) % 7 never gives the player. Example: player 2 with r % 6 = 5
            // gives 8 % 7 = 1.
            d.playerMask |= 1 << (d.player + 1 + MathUtil.random(rng) % 6) % 7;
        }
        // events open with their title box (ScorecardPanel.drawTitle) on the loading screen
        d.panelMode = (byte) (isEvent() ? 1 : 0);
        d.setLastHole((byte) 0);
        d.lieSaved = 0;
        // Saved before loading, so a restart continues this round.
        d.saveSave();
        // Bits 0..2 for the three tips. Each bit is cleared when its tip is shown, so each tip
        // appears at most once per round.
        tips = d.tipsOn != 0 ? 7 : 0;
        goalTime = 0;
        beginLoad(m == MODE_TARGETS ? goalHole() : firstHoleAfter(0), isEvent() ? 18 : 19, false);
    }

    /**
     * With Tips on, the round waits under the next tip as under SwingController's weak-swing notice: the aiming
     * and the power tip before its first shot, the putting tip before its first putt
     */
    private boolean showTip() {
        // Putting shows tip 2. Otherwise tip 0 is shown until it has been seen, then tip 1, one
        // per frame.
        int i = putting ? 2 : (tips & 1) != 0 ? 0 : 1;
        if (game.gameData.tipsOn == 0 || (tips & 1 << i) == 0) {
            return false;
        }
        tips &= ~(1 << i);
        game.messageBox.show(6, TEXT_TIPS + i, 114, 0);
        game.canvas.pushScreenAt(game.messageBox, 2);
        return true;
    }

    /** State 32: the saved round (after a restart, or a round left for the main menu) */
    private void continueRound() {
        SaveData d = game.gameData;
        // A finished round cannot be continued.
        if (d.roundOver == 1) {
            nextState = LEAVING;
            return;
        }
        mode = d.roundMode;
        if (isEvent()) {
            d.event = d.roundEvent;
        }
        int h = mode == MODE_TARGETS ? goalHole() : firstHoleAfter(d.getLastHole());
        // 0 means no hole (or goal) is left after the last finished one.
        if (h == 0) {
            nextState = LEAVING;
            return;
        }
        // The saved lie is used only if one was saved and the last finished hole comes before h.
        // The tries of mode 1 always restart from the tee.
        beginLoad(h, 21, mode != MODE_TARGETS && d.lieSaved == 1 && d.getLastHole() < h);
    }

    /** State 33: back from the in-game menu to the same lie and camera */
    private void resumeRound() {
        modeTimer = 0;
        if (isEvent()) {
            // the event menu may have shown another event meanwhile
            game.gameData.event = game.gameData.roundEvent;
        }
        if (!holeLoaded) {
            screenState = CONTINUE;
            continueRound();
            return;
        }
        // A pausedState of 0 (never set) resumes in aiming.
        screenState = pausedState == 0 ? AIM : pausedState;
        trackX = 0;
        trackZ = 0;
        gridDirty = true;
    }

    private void beginLoad(int h, int code, boolean restore) {
        // indices holds 0-based holes. If several groups name this hole, the last one becomes the
        // goal group.
        AnimationPart p = mode == MODE_CLOSEST ? game.courseEvents.parts[game.gameData.event] : null;
        for (int g = 0; p != null && g < p.count; ++g) {
            if (p.indices[g] == h - 1) {
                // the goal of this hole
                game.gameData.goalGroup = (byte) g;
            }
        }
        hole = h;
        restoreLie = restore;
        holeLoaded = false;
        loadPhase = 0;
        loadStep = 0;
        screenState = LOADING;
        game.loadingScreen.start(game.gameController, code);
    }

    /**
     * Each call does one phase and returns the progress: 2; 2..11 while Ball loads; 12; 15; 15..74
     * while the hole file loads; 75, 80, 85, 90, 99. Only the last step returns 100 and sets
     * holeLoaded. A failure returns 0 and sets failed.
     */
    private int loadNext() {
        switch (loadPhase) {
            case 0:
                if (ballView == null) {
                    ballView = new Ball(this);
                }
                if (shotLog == null) {
                    shotLog = new EventDispatcher(ResourceManager.getStorage());
                }
                view = game.holeView;
                if (view == null) {
                    view = game.holeView = new GolfHoleView(0, 11, game.screenWidth, game.screenHeight - 22);
                }
                loadPhase = 1;
                return 2;
            case 1: {
                int r = ballView.loadStep();
                if (r < 100) {
                    return 2 + r / 10;
                }
                loadPhase = 2;
                return 12;
            }
            case 2:
                if (!Mobile.buildPebFileName(game, (byte) hole)) {
                    failed = true;
                    return 0;
                }
                holeFile = Mobile.fileNameBuffer.toString();
                // Phase 2 makes the first update call and phase 3 repeats it until it reports 100.
                // A negative result is a failure.
                if (view.update("", holeFile, game.gameData.teeSet) < 0) {
                    failed = true;
                    return 0;
                }
                loadPhase = 3;
                return 15;
            case 3: {
                int r = view.update("", holeFile, game.gameData.teeSet);
                if (r < 0) {
                    failed = true;
                    return 0;
                }
                if (r < 100) {
                    return 15 + r * 6 / 10;
                }
                loadPhase = 4;
                return 75;
            }
            case 4:
                MathUtil.copy(holePos, view.targetPos);
                if (terrain == null) {
                    terrain = new TerrainView();
                    terrain.setScale(11);
                }
                view.overlay = terrain;
                loadPhase = 5;
                return 80;
            case 5:
                placeBall();
                loadPhase = 6;
                return 85;
            case 6:
                if (swing == null) {
                    swing = new SwingController(this);
                }
                swing.beginShot();
                loadPhase = 7;
                return 90;
            case 7:
                // The sprites are loaded once and kept for all later holes.
                if (aimSprite == null) {
                    aimSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "gui_aim.spr");
                    aimCrossSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "gui_aimx.spr");
                    flagSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "gui_flag.spr");
                    upSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "gui_up.spr");
                    downSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "gui_down.spr");
                }
                loadPhase = 8;
                return 99;
            default:
                holeLoaded = true;
                return 100;
        }
    }

    /** The ball on the tee of the round's tee set, or on the saved lie */
    private void placeBall() {
        SaveData d = game.gameData;
        if (restoreLie) {
            tmp[0] = d.savedLie[0];
            tmp[1] = d.savedLie[1];
            tmp[2] = d.savedLie[2];
        } else {
            MathUtil.copy(tmp, view.startPos);
            // A ball on the tee clears the saved lie and the hole's putt and green counters.
            d.lieSaved = 0;
            d.holePutts = 0;
            d.strokesToGreen = 0;
        }
        // Sets the height to the ground and fills probe.flag with the surface before Ball takes
        // the lie.
        traceGround(tmp);
        ballView.placeAt(tmp);
        ballView.reset();
        ballView.surfaceCode = probe.flag;
        ballView.power = ballView.liePower(probe.flag);
        lieResult = view.findSurface(probe);
        windIndex = MathUtil.random(rng) % (game.gameData.difficulty == 0 ? 16 : 32);
        clubIndex = squaredDistance(tmp, holePos);
        holedDone = false;
    }

    /** The loaded hole starts (LoadingScreen has closed) */
    private void startHole() {
        if (view.focusedObject != null) {
            view.setFlagstick((byte) 1);
        }
        text.setLength(0);
        text.append(IndexedResources.getText(TEXT_HOLE)).append(' ').append(hole).append("  ")
                .append(IndexedResources.getText(TEXT_PAR)).append(' ').append(holePars[hole - 1]);
        int len = game.formatStat(holeLengths[game.gameData.teeSet][hole - 1], 0, game.gameData.units);
        bannerBottom.setLength(0);
        bannerBottom.append(len).append(Mobile.textBuffer);
        goalMet = false;
        game.gameData.panelMode = 0;
        if (goalMode()) {
            setTarget();
            goalTime = 5000;
        } else {
            banner(text, bannerBottom, 2500);
        }
        nextState = AIM;
        screenState = AIM;
        modeTimer = 0;
        prepareShot();
        nextState = 0;
    }

    /** State 1: the ball is at rest, the player's turn */
    private void prepareShot() {
        traceGround(ballW(tmp));
        int surface = probe.flag;
        ballView.surfaceCode = (byte) surface;
        // the tries of mode 1 aim at the goal's target, the rest at the pin
        int[] aim = mode == MODE_TARGETS ? target : holePos;
        int dx = aim[0] - tmp[0];
        int dz = aim[2] - tmp[2];
        clubIndex = squaredDistance(tmp, holePos);
        // Surface 3 is where the player putts, and where strokesToGreen starts counting.
        putting = surface == 3;
        swing.powerPercent = 0;
        swing.powerTicks = 0L;
        swing.powerMaxed = false;
        swing.holding = false;
        swing.initClubs((byte) surface);
        // The club is chosen by the distance to the aim point, which is the goal's target in mode
        // 1. clubIndex always measures to the pin.
        swing.selectClub(MathUtil.sqrt(squaredDistance(tmp, aim)), (byte) surface);
        tmp2[0] = dx;
        tmp2[1] = 0;
        tmp2[2] = dz;
        swing.setAimFrom(tmp2);
        swing.reset();
        if (view.focusedObject != null) {
            // the flagstick comes out for the short putts
            view.setFlagstick((byte) (putting && clubIndex < 48 * 48 ? 0 : 1));
        }
        // 4/3 of the distance to the pin, at least 32 W. Example: 90 W away gives 120.
        puttScale = MathUtil.sqrt(clubIndex) * 4 / 3;
        if (puttScale < 32) {
            puttScale = 32;
        }
        cameraMode = putting ? 2 : 0;
        updateAimTarget();
        releaseKeys();
        trackX = 0;
        trackZ = 0;
        gridDirty = true;
        saveLie();
    }

    private void updateAim(int dt) {
        // The club changed, so the previewed landing point is recomputed.
        if (lieFlag == 0) {
            updateAimTarget();
        }
        if (putting) {
            aimHeight = puttReach();
        }
        // The aim turns only with exactly one of left or right held, and only before the meter has
        // started.
        if (leftHeld == rightHeld || swing.powerPercent != 0) {
            return;
        }
        aimHeldTime += dt;
        // Steps per second: 25 when putting, 60 otherwise, tripled once the key has been held 400
        // ms. aimAccum keeps the fraction. At 60 per second, a 50 ms frame adds 3000 (3 steps),
        // while a 10 ms frame adds 600 (no step yet).
        int rate = putting ? 25 : 60;
        if (aimHeldTime > 400) {
            rate *= 3;
        }
        aimAccum += rate * dt;
        int step = aimAccum / 1000;
        aimAccum -= step * 1000;
        if (step != 0) {
            swing.adjustAngle(leftHeld ? step : -step, false);
            updateAimTarget();
        }
    }

    /** The landing point of the previewed shot, or the putt's line */
    private void updateAimTarget() {
        if (putting) {
            // While putting, the cross lies at the pin's distance along the aim. aimVector is
            // scaled by 256.
            int d = MathUtil.toInternal(MathUtil.sqrt(clubIndex));
            aimTarget[0] = ballView.pos[0] + (swing.aimVector[0] * d >> 8);
            aimTarget[2] = ballView.pos[2] + (swing.aimVector[1] * d >> 8);
            aimTarget[1] = ballView.pos[1];
            aimHeight = puttReach();
        } else {
            // For a full shot, the preview is read from ballView.resultPos, and its height is then
            // set to the ground there.
            swing.applyAim(false);
            MathUtil.copy(aimTarget, ballView.resultPos);
            tmp2[0] = MathUtil.toWorld(aimTarget[0]);
            tmp2[2] = MathUtil.toWorld(aimTarget[2]);
            traceGround(tmp2);
            aimTarget[1] = MathUtil.toInternal(tmp2[1]);
        }
        shotYaw = aimYaw();
        lieFlag = 1;
    }

    /** Putt reach (W^2) of the meter */
    private int puttReach() {
        // The meter's share of puttScale, squared to W^2 like clubIndex. Example: 120 at 50% gives
        // 60, squared 3600.
        int r = puttScale * swing.powerPercent / 100;
        return r * r;
    }

    private void commitStroke() {
        SaveData d = game.gameData;
        d.addStrokes((byte) hole, (byte) 1);
        // addStrokes has just counted this stroke, so a count of 1 means it is the hole's first.
        teeShot = d.getStrokes((byte) hole) == 1;
        puttShot = putting;
        if (putting) {
            d.holePutts++;
        }
        shotLie = ballView.surfaceCode;
        penalized = false;
        MathUtil.copy(shotStart, ballView.pos);
        shotYaw = aimYaw();
        // No drag until launched sets it for this shot.
        shotDrag = 0;
    }

    /** The ball is on its way: the drag that makes the club carry its range */
    private void launched() {
        int[] v = ballView.impulse;
        int vy = v[1];
        // With y = vy t + G t^2, a ball lands on flat ground at t = vy / g, which gives carry = vh
        // * vy / g.
        long g = MathUtil.toInternal(-gravity);
        if (vy <= 0 || g <= 0) {
            return;
        }
        long vh = MathUtil.sqrtLong((long) v[0] * v[0] + (long) v[2] * v[2]);
        long carry = vh * vy / g;
        ValuePair club = swing.currentClub();
        // The club's distance scaled by the meter percent and by the lie's power percent.
        long nominal = (long) MathUtil.toInternal(club.distance(clubIndex)) * swing.powerPercent / 100 * ballView.power / 100;
        long t = (long) vy * 1000 / g;
        if (carry > nominal && nominal > 0 && t > 0) {
            shotDrag = (int) ((carry - nominal) * 256 * 1000 / (nominal * t));
        }
    }

    /** State 5: the shot ended in play */
    private void shotResult() {
        SaveData d = game.gameData;
        int surface = ballView.surfaceCode;
        // Set the first time the ball rests on the green, then kept for the hole.
        if (surface == 3 && d.strokesToGreen == 0) {
            d.strokesToGreen = (byte) d.getStrokes((byte) hole);
        }
        // Drive statistics count only tee shots on par 4 and par 5 holes in counted modes.
        if (teeShot && counted() && holePars[hole - 1] >= 4) {
            int f = d.difficulty;
            d.drives[f]++;
            if (surface == 2) {
                d.fairwaysHit[f]++;
            }
            // Only these surfaces count as a missed fairway in the lifetime statistics. The round
            // counter roundCounts[2] counts every surface but 2.
            if (surface == 4 || surface == 5 || surface == 6 || surface == 8 || surface == 10) {
                d.fairwaysMissed[f]++;
            }
            ballW(tmp);
            tmp2[0] = MathUtil.toWorld(shotStart[0]);
            tmp2[2] = MathUtil.toWorld(shotStart[2]);
            int drive = MathUtil.sqrt(squaredDistance(tmp, tmp2));
            if (drive > d.longestDrive[f]) {
                d.longestDrive[f] = (short) drive;
            }
            // the round's drives and fairways missed (Fairway Finder)
            d.roundCounts[5]++;
            if (surface != 2) {
                d.roundCounts[2]++;
            }
            if (drive > BIG_DRIVE) {
                award(3);
            }
        }
        // A goal is judged only on the hole's first groupCount strokes, and only until it is met.
        if (goalMode() && !goalMet && d.getStrokes((byte) hole) <= game.courseEvents.parts[d.event].groupCount) {
            judgeGoal();
        }
        teeShot = false;
        saveLie();
    }

    /** States 20 and 21: a penalty stroke; Ball has put the ball back (20) or dropped it (21) */
    private void penalty(int s) {
        SaveData d = game.gameData;
        if (mode != MODE_TARGETS) {
            // (a try of mode 1 costs no stroke more)
            d.addStrokes((byte) hole, (byte) 1);
        }
        penalized = true;
        // A water ball off the tee still counts as a drive and as a missed fairway.
        if (s == WATER && teeShot && counted() && holePars[hole - 1] >= 4) {
            d.drives[d.difficulty]++;
            d.fairwaysMissed[d.difficulty]++;
            d.roundCounts[5]++;
            d.roundCounts[2]++;
        }
        if (s == WATER) {
            d.roundCounts[4]++;
        }
        teeShot = false;
        shotLog.flush();
        banner(IndexedResources.getText(mode == MODE_TARGETS ? TEXT_MISSED : s == WATER ? TEXT_WATER : TEXT_OUT_OF_BOUNDS), null, 2000);
        trackX = 0;
        trackZ = 0;
    }

    /** State 17: in the cup */
    private void holeOut() {
        // placeBall clears holedDone, so holeOut runs at most once per hole.
        if (holedDone) {
            return;
        }
        holedDone = true;
        SaveData d = game.gameData;
        if (mode == MODE_TARGETS) {
            // a try in the cup is judged where it lies
            judgeGoal();
            return;
        }
        int strokes = d.getStrokes((byte) hole);
        int par = holePars[hole - 1];
        // Green in regulation means on the green, or holed, in par - 2 strokes or fewer. A par 4
        // needs the green by stroke 2.
        boolean green = d.strokesToGreen != 0 && d.strokesToGreen <= par - 2 || strokes <= par - 2;
        tmp2[0] = MathUtil.toWorld(shotStart[0]);
        tmp2[2] = MathUtil.toWorld(shotStart[2]);
        // The length of the holing stroke, measured from where it was played.
        int last = MathUtil.sqrt(squaredDistance(tmp2, holePos));
        d.setLastHole((byte) hole);
        // With the last hole set and no lie saved, a continued round starts at the next hole's
        // tee.
        d.lieSaved = 0;
        if (mode == MODE_CLOSEST && !goalMet && strokes <= game.courseEvents.parts[d.event].groupCount) {
            judgeGoal();
        }
        if (counted()) {
            int f = d.difficulty;
            d.holesPlayed[f]++;
            if (green) {
                d.greensInReg[f]++;
            }
            // A hole in one is also counted under its score against par. On a par 3 that is an
            // eagle.
            if (strokes == 1) {
                d.holesInOne[f]++;
            }
            if (strokes == par - 1) {
                d.birdies[f]++;
            } else if (strokes == par - 2) {
                d.eagles[f]++;
            } else if (strokes == par) {
                d.pars[f]++;
            }
            d.putts[f] += d.holePutts;
            if (puttShot) {
                d.puttsHoled[f]++;
                if (last > d.longestPutt[f]) {
                    d.longestPutt[f] = (short) last;
                }
            }
            holeFeats(strokes, par, green, last);
        }
        // the other players of the round complete the hole with it
        for (int p = 0; p < 7; ++p) {
            if (p != d.player && (d.playerMask & 1 << p) != 0) {
                // The other players get a drawn score only when the player holes out.
                d.strokes[p][hole - 1] = (byte) fieldScore(par);
                d.lastHole[p] = (byte) hole;
            }
        }
        d.saveSave();
        text.setLength(0);
        text.append(game.getScoreName(scoreName(strokes, par)));
        bannerBottom.setLength(0);
        bannerBottom.append(IndexedResources.getText(TEXT_HOLE)).append(' ').append(hole).append(": ").append(strokes);
        if (mode == MODE_MATCH) {
            int o = d.strokes[opponent()][hole - 1];
            game.stringBuilder.setText(IndexedResources.getText(strokes < o ? TEXT_HOLE_WON : strokes == o ? TEXT_HOLE_HALVED : TEXT_HOLE_LOST))
                    .formatString(game.getPlayerName(opponent()));
            text.setLength(0);
            text.append(game.stringBuilder.buffer);
            matchStatus(bannerBottom);
        }
        banner(text, bannerBottom, 2500);
        trackX = 0;
        trackZ = 0;
    }

    /** Index of Mobile.getScoreName for a score */
    private static int scoreName(int strokes, int par) {
        // A hole in one takes index 9, ahead of any score against par.
        if (strokes == 1) {
            return 9;
        }
        switch (strokes - par) {
            case 0:
                return 0;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            default:
                return strokes > par ? 7 : 8;
        }
    }

    /** State 6: the scorecard while the next hole loads, or the end of the round */
    private void nextHole() {
        if (mode == MODE_TARGETS) {
            nextTry();
            return;
        }
        int h = firstHoleAfter(hole);
        // Match play ends as soon as it is decided.
        if (h == 0 || mode == MODE_MATCH && matchOver()) {
            nextState = ROUND_DONE;
            return;
        }
        beginLoad(h, 18, false);
    }

    /** State 7: the round's total and records */
    private void finishRound() {
        SaveData d = game.gameData;
        int total = d.getTotalStrokes();
        int par = 0;
        int holes = 0;
        boolean bogey = false;
        for (int i = 0; i < 18; ++i) {
            if ((d.holeMask & 1 << i) != 0) {
                par += holePars[i];
                holes++;
                bogey |= d.getStrokes((byte) (i + 1)) > holePars[i];
            }
        }
        if (mode == MODE_STROKE) {
            int f = d.difficulty;
            // the round's feats: Fairway Finder, Par Round, Under 70, Bogey Free, Dry Round, Green Machine
            if (d.roundCounts[5] > 0 && d.roundCounts[2] == 0) {
                award(6);
            }
            if (total <= par) {
                award(7);
            }
            // The Under 70 feat needs all 18 holes.
            if (holes == 18 && total < 70) {
                award(8);
            }
            if (!bogey) {
                award(10);
            }
            if (d.roundCounts[4] == 0) {
                award(14);
            }
            if (d.roundCounts[3] == 0) {
                award(15);
            }
            if (holes == 18) {
                d.rounds18[f]++;
                d.strokes18[f] += total;
                if (d.best18[f] == 0 || total < d.best18[f]) {
                    d.best18[f] = (short) total;
                }
            } else if (holes == 9 && (d.holeMask == 0x1FF || d.holeMask == 0x3FE00)) {
                d.rounds9[f]++;
                d.strokes9[f] += total;
                if (d.best9[f] == 0 || total < d.best9[f]) {
                    d.best9[f] = (short) total;
                }
            }
        }
        text.setLength(0);
        text.append(IndexedResources.getText(TEXT_ROUND_OVER));
        bannerBottom.setLength(0);
        bannerBottom.append(IndexedResources.getText(TEXT_TOTAL)).append(' ').append(total).append(" (");
        if (total == par) {
            bannerBottom.append(IndexedResources.getText(TEXT_EVEN));
        } else {
            // A negative result carries its own minus sign, so only scores over par need '+'.
            bannerBottom.append(total > par ? "+" : "").append(total - par);
        }
        bannerBottom.append(')');
        if (mode == MODE_MATCH) {
            int up = matchUp();
            if (up > 0) {
                award(17);
            }
            game.stringBuilder.setText(IndexedResources.getText(up > 0 ? TEXT_MATCH_WON : up < 0 ? TEXT_MATCH_LOST : TEXT_MATCH_HALVED))
                    .formatString(game.getPlayerName(opponent()));
            text.setLength(0);
            text.append(game.stringBuilder.buffer);
            matchStatus(bannerBottom);
        }
        // eventMedal runs before the banner and the save. It may rewrite text (the place) and
        // bannerBottom (the goals), and its medals have to be saved.
        boolean medal = isEvent() && eventMedal(total - par);
        d.roundOver = 1;
        d.saveSave();
        banner(text, bannerBottom, mode == MODE_TARGETS ? 5000 : 3000);
        if (isEvent()) {
            bannerExtra.setLength(0);
            bannerExtra.append(IndexedResources.getText(medal ? TEXT_MEDAL : TEXT_NO_MEDAL));
        }
    }

    /**
     * The end of an event: the result against the medal of the round's difficulty f, goals met (and the
     * leaderboard place) for the goal events, strokes against par for the others; the course medal (row 3)
     * comes with the medals of all three events
     */
    private boolean eventMedal(int toPar) {
        SaveData d = game.gameData;
        AnimationPart p = game.courseEvents.parts[d.event];
        int f = d.difficulty;
        // Without goals, frameX is the limit against par. Example: 2 allows at most 2 over par.
        boolean medal = toPar <= p.frameX[f];
        if (goalMode()) {
            game.stringBuilder.setText(IndexedResources.getText(TEXT_GOALS)).formatInt(d.goalsMet).formatInt(game.courseEvents.countValues(d.event));
            bannerBottom.setLength(0);
            bannerBottom.append(game.stringBuilder.buffer);
            medal = d.goalsMet >= p.frameX[f];
        }
        if (p.frameY[f] > 0) {
            int place = 1;
            game.scoreScreen.initPanel(game);
            // Counts places up from 1 until getSortedIndex returns the player, stopping at 7.
            while (place < 7 && game.scoreScreen.getSortedIndex(game, place) != d.player) {
                ++place;
            }
            medal &= place <= p.frameY[f];
            game.stringBuilder.setText(IndexedResources.getText(TEXT_PLACE)).formatInt(place);
            text.setLength(0);
            text.append(game.stringBuilder.buffer);
        }
        if (medal) {
            d.medals[d.event][d.roundCourse][f] = 1;
            // The course medal needs the medals of events 0, 1 and 2 at the same difficulty.
            if (d.medals[0][d.roundCourse][f] > 0 && d.medals[1][d.roundCourse][f] > 0 && d.medals[2][d.roundCourse][f] > 0) {
                d.medals[3][d.roundCourse][f] = 1;
            }
        }
        return medal;
    }

    /** The feats of a hole holed in strokes (par, green in regulation, length of the last stroke) */
    private void holeFeats(int strokes, int par, boolean green, int last) {
        SaveData d = game.gameData;
        if (strokes == par - 1) {
            award(0);
        }
        if (strokes == par - 2) {
            award(1);
        }
        if (puttShot && last > LONG_PUTT) {
            award(2);
        }
        if (shotLie == 5 || shotLie == 6) {
            award(4);
        }
        if (!puttShot && strokes > 1 && last > LONG_CHIP) {
            award(5);
        }
        // holes under par in a row (Birdie Run), one-putt greens (One Putt), greens missed (Green Machine)
        d.roundCounts[0] = (byte) (strokes < par ? d.roundCounts[0] + 1 : 0);
        if (d.roundCounts[0] == 3) {
            award(9);
        }
        if (strokes == par - 3) {
            award(11);
        }
        if (strokes == 1) {
            award(12);
        }
        // Only one-putt holes reach the ++. The feat comes at exactly the fifth, and in stroke
        // play only.
        if (d.holePutts == 1 && ++d.roundCounts[1] == 5 && mode == MODE_STROKE) {
            award(13);
        }
        if (!green) {
            d.roundCounts[3]++;
        }
        int front = 0;
        for (int i = 0; i < 9; ++i) {
            front += d.getStrokes((byte) (i + 1));
        }
        // Front nine under 36: awarded at hole 9, and only when all of holes 1..9 are in the
        // round.
        if (hole == 9 && (d.holeMask & 0x1FF) == 0x1FF && front < 36) {
            award(16);
        }
    }

    /** A feat achieved: counted for the round's difficulty, its name shown under the banner */
    private void award(int feat) {
        SaveData d = game.gameData;
        d.feats[feat][d.difficulty]++;
        // If no banner is showing, an empty one opens so the feat has time on screen. A running
        // banner keeps its lines and its time.
        if (bannerTime <= 0) {
            banner(null, null, 2500);
        }
        game.stringBuilder.setText(IndexedResources.getText(TEXT_FEAT)).formatString(game.getFeatName((byte) feat));
        bannerExtra.setLength(0);
        bannerExtra.append(game.stringBuilder.buffer);
    }

    /** A hole of another player: par and a spread from the rng, better at the higher difficulties */
    private int fieldScore(int par) {
        int r = MathUtil.random(rng) % 20 + game.gameData.difficulty * 2;
        // With % 20 in 0..19 at difficulty 0: birdie 5%, par 35%, bogey 40%, double bogey 20%.
        // Each difficulty step adds 2, so at difficulty 2 no double bogey is drawn.
        return par + (r >= 19 ? -1 : r >= 12 ? 0 : r >= 4 ? 1 : 2);
    }

    /** The other player of match play */
    private int opponent() {
        SaveData d = game.gameData;
        int p = 6;
        // Returns the highest-numbered player in playerMask other than the player. The scan ends
        // at 0 without testing it.
        while (p > 0 && (p == d.player || (d.playerMask & 1 << p) == 0)) {
            --p;
        }
        return p;
    }

    /** Match play: holes won by the player less holes won by the opponent */
    private int matchUp() {
        SaveData d = game.gameData;
        int up = 0;
        // Counts only finished holes that are in the round.
        for (int i = 0; i < d.getLastHole(); ++i) {
            int a = d.strokes[d.player][i];
            int b = d.strokes[opponent()][i];
            if ((d.holeMask & 1 << i) != 0) {
                up += a < b ? 1 : a > b ? -1 : 0;
            }
        }
        return up;
    }

    /** Match play is decided: the lead is more than the holes left */
    private boolean matchOver() {
        int left = 0;
        for (int h = firstHoleAfter(hole); h != 0; h = firstHoleAfter(h)) {
            ++left;
        }
        int up = matchUp();
        // Example: 3 up with 2 holes left ends the match, while 2 up with 2 left plays on.
        return (up < 0 ? -up : up) > left;
    }

    /** "All square" or "<leader> n UP" */
    private void matchStatus(StringBuffer out) {
        int up = matchUp();
        out.setLength(0);
        if (up == 0) {
            out.append(IndexedResources.getText(TEXT_ALL_SQUARE));
            return;
        }
        game.stringBuilder.setText(IndexedResources.getText(TEXT_UP))
                .formatString(game.getPlayerName(up > 0 ? game.gameData.player : opponent())).formatInt(up < 0 ? -up : up);
        out.append(game.stringBuilder.buffer);
    }

    /** The ball at rest (or in the cup) after a goal stroke: within B of the goal's target (C, D)? */
    private void judgeGoal() {
        SaveData d = game.gameData;
        int dist = MathUtil.sqrt(squaredDistance(ballW(tmp), target));
        // A penalized stroke never meets the goal, and then no banner is shown.
        goalMet = !penalized && dist <= game.courseEvents.getValueB(d.event, d.goalGroup, d.goalIndex);
        if (goalMet) {
            d.goalsMet++;
        }
        text.setLength(0);
        text.append(IndexedResources.getText(goalMet ? TEXT_HIT : TEXT_MISSED));
        game.stringBuilder.setText(IndexedResources.getText(TEXT_AWAY)).formatInt(game.formatStat(dist, 4, d.units))
                .formatString(Mobile.textBuffer);
        if (!penalized) {
            banner(text, game.stringBuilder.buffer, 2000);
        }
        d.saveSave();
    }

    /** Mode 1 after a try: the goal again from the tee while tries are left, else the next goal */
    private void nextTry() {
        SaveData d = game.gameData;
        AnimationPart p = game.courseEvents.parts[d.event];
        // The strokes on the goal's hole count its tries. A goal ends when it is met or when
        // groupCount tries are used.
        if (goalMet || d.getStrokes((byte) hole) >= p.groupCount) {
            // Next goal of the group, or the first goal of the next group.
            if (++d.goalIndex >= p.counts[d.goalGroup]) {
                d.goalIndex = 0;
                d.goalGroup++;
            }
            int h = goalHole();
            if (h == 0) {
                nextState = ROUND_DONE;
                return;
            }
            // The next goal's tries are counted from 0 on its hole.
            d.strokes[d.player][h - 1] = 0;
            goalMet = false;
            if (h != hole) {
                // the next goal's box while its hole loads
                d.panelMode = 5;
                d.saveSave();
                beginLoad(h, 18, false);
                return;
            }
        }
        // Same hole: the ball goes back to the tee and the target is set again.
        restoreLie = false;
        placeBall();
        setTarget();
        goalTime = 5000;
        nextState = AIM;
    }

    /** The goal's target point on the ground (aim, map and view marker, judging) */
    private void setTarget() {
        SaveData d = game.gameData;
        target[0] = game.courseEvents.getValueC(d.event, d.goalGroup, d.goalIndex);
        target[2] = game.courseEvents.getValueD(d.event, d.goalGroup, d.goalIndex);
        traceGround(target);
    }

    /** Mode 1: the hole of the current goal, 0 after the last goal */
    private int goalHole() {
        SaveData d = game.gameData;
        AnimationPart p = game.courseEvents.parts[d.event];
        // indices holds 0-based holes, so 1 is added to make the hole number 1-based.
        return d.goalGroup < p.count ? p.indices[d.goalGroup] + 1 : 0;
    }

    /** Modes whose holes feed the statistics and earn feats: all but practice and the tries of mode 1 */
    private boolean counted() {
        return mode != MODE_PRACTICE && mode != MODE_TARGETS;
    }

    /** The events of record 72 (modes 1, 3, 4, 5) */
    private boolean isEvent() {
        return mode != MODE_STROKE && mode != MODE_MATCH && mode != MODE_PRACTICE;
    }

    /** The events with goals (types 0 and 4) */
    private boolean goalMode() {
        return mode == MODE_TARGETS || mode == MODE_CLOSEST;
    }

    /** Back to the main menu; the HoleScreen is dropped (GameController on pop code 1) */
    private void leaveRound() {
        releaseKeys();
        screenState = 0;
        game.canvas.popScreen(1, GameCanvas.EMPTY_ARG);
    }

    // ------------------------------------------------------------------
    // round data
    // ------------------------------------------------------------------

    /** Holes of a round in mode m: bit h = hole h + 1 */
    private int roundHoles(int m) {
        SaveData d = game.gameData;
        AnimationPart p = game.courseEvents.parts[d.event];
        int mask = 0;
        int set;
        if (m == MODE_PRACTICE) {
            if (d.practiceHoleSet == 5) {
                return d.practiceHoles & 0x3FFFF;
            }
            set = d.practiceHoleSet;
        } else if (m == MODE_STROKE) {
            set = d.strokeHoleSet;
        } else if (goalMode()) {
            // the holes of the goal groups
            for (int g = 0; g < p.count; ++g) {
                mask |= 1 << p.indices[g];
            }
            return mask;
        } else if (isEvent()) {
            // Holes 1..param. Example: param 9 gives 0x1FF.
            return (1 << p.param) - 1;
        } else {
            set = 0;
        }
        // Set 1 is the front nine, 2 the back nine, 3 the par 3s, 4 the par 5s, and any other set
        // all 18 holes.
        for (int i = 0; i < 18; ++i) {
            boolean in;
            switch (set) {
                case 1:
                    in = i < 9;
                    break;
                case 2:
                    in = i >= 9;
                    break;
                case 3:
                    in = holePars[i] == 3;
                    break;
                case 4:
                    in = holePars[i] == 5;
                    break;
                default:
                    in = true;
                    break;
            }
            if (in) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /** The first hole of the round after hole h (1-based), 0 if none */
    private int firstHoleAfter(int h) {
        int mask = game.gameData.holeMask;
        // h is 1-based, so bit h is hole h + 1. firstHoleAfter(0) gives the round's first hole.
        for (int i = h; i < 18; ++i) {
            if ((mask & 1 << i) != 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Keep the ball's lie in the saved round */
    private void saveLie() {
        // Not saved before the hole is loaded or after the ball is holed, so a continued round
        // never puts the ball back on a holed lie.
        if (!holeLoaded || ballView == null || holedDone) {
            return;
        }
        SaveData d = game.gameData;
        ballW(tmp2);
        d.savedLie[0] = tmp2[0];
        d.savedLie[1] = tmp2[1];
        d.savedLie[2] = tmp2[2];
        d.lieSaved = 1;
        d.saveSave();
    }

    // ------------------------------------------------------------------
    // camera
    // ------------------------------------------------------------------

    private void updateCamera(int dt) {
        int[] b = ballView.pos;
        int yaw;
        int back;
        int up;
        int k;
        boolean follow = screenState == FLIGHT || !puttShot && (screenState == ROLLING || screenState == HOLED
                || screenState == STOPPED || screenState == OUT_OF_BOUNDS || screenState == WATER);
        if (screenState == AIM || screenState == SWING) {
            yaw = aimYaw();
            if (putting) {
                int d = MathUtil.sqrt(clubIndex);
                // The putting camera moves back with the distance. Example: 100 W from the pin
                // gives back 88 W and up 50 W.
                back = MathUtil.toInternal(48 + d * 2 / 5);
                up = MathUtil.toInternal(20 + d * 3 / 10);
            } else {
                back = MathUtil.toInternal(80);
                up = MathUtil.toInternal(32);
            }
            k = 256;
        } else if (follow) {
            yaw = shotYaw;
            back = MathUtil.toInternal(160);
            up = MathUtil.toInternal(48);
            // The camera eases toward its spot. Example: a 35 ms frame moves it 25/256 of the way.
            k = dt * 256 / 350;
        } else {
            return;
        }
        // Snaps when a frame is longer than 350 ms or the tracking was reset.
        if (k > 256 || trackX == 0 && trackZ == 0) {
            k = 256;
        }
        tmp[0] = b[0] - (MathUtil.sin(yaw) * back >> 8);
        tmp[2] = b[2] - (MathUtil.cos(yaw) * back >> 8);
        tmp[1] = b[1] + up;
        tmp2[0] = MathUtil.toWorld(tmp[0]);
        tmp2[2] = MathUtil.toWorld(tmp[2]);
        // Keeps the camera at least 16 W above the ground under it.
        if (traceGround(tmp2) && tmp[1] < MathUtil.toInternal(tmp2[1] + 16)) {
            tmp[1] = MathUtil.toInternal(tmp2[1] + 16);
        }
        cam[0] += (tmp[0] - cam[0]) * k >> 8;
        cam[1] += (tmp[1] - cam[1]) * k >> 8;
        cam[2] += (tmp[2] - cam[2]) * k >> 8;
        camYaw = yaw & TURN - 1;
        if (follow) {
            camPitch = pitchTo(b);
        } else if (putting) {
            int d = MathUtil.sqrt(clubIndex);
            // The putting camera looks at a point d * 2 / 5 ahead of the ball along the aim.
            tmp[0] = b[0] + (MathUtil.sin(yaw) * MathUtil.toInternal(d * 2 / 5) >> 8);
            tmp[2] = b[2] + (MathUtil.cos(yaw) * MathUtil.toInternal(d * 2 / 5) >> 8);
            tmp[1] = b[1];
            camPitch = pitchTo(tmp);
        } else {
            camPitch = MathUtil.degrees(8);
        }
        trackX = b[0];
        trackZ = b[2];
        // In degrees. Example: camYaw TURN / 4 gives 90.
        viewAngle = camYaw * 360 / TURN;
    }

    /** Pitch (down positive) from the camera to p (I) */
    private int pitchTo(int[] p) {
        long dx = p[0] - cam[0];
        long dz = p[2] - cam[2];
        int horizontal = (int) MathUtil.sqrtLong(dx * dx + dz * dz);
        int a = MathUtil.atan2(horizontal, cam[1] - p[1]);
        // Turned into a signed angle, so a pitch above half a turn becomes negative.
        return a > TURN / 2 ? a - TURN : a;
    }

    private void applyCamera() {
        view.primaryView.setPosition(cam[0], cam[1], cam[2]);
        view.primaryView.setAngles(camYaw, camPitch);
    }

    /** Camera yaw of the aim (SwingController's angle counts from x towards z) */
    private int aimYaw() {
        // Swing angle 0 points along x, which is yaw TURN / 4 counted from z. The result is masked
        // into 0..TURN-1.
        return TURN / 4 - swing.angle & TURN - 1;
    }

    // ------------------------------------------------------------------
    // painting
    // ------------------------------------------------------------------

    private void paintGolfer(Graphics g) {
        if (swing.stage == null) {
            return;
        }
        boolean atBall = screenState == AIM || screenState == SWING;
        // After the shot, the golfer stays at the shot's start for 1.5 s.
        if (!atBall && !((screenState == FLIGHT || screenState == ROLLING) && modeTimer < 1500)) {
            return;
        }
        if (!view.projectInternal(atBall ? ballView.pos : shotStart, xy)) {
            return;
        }
        // The stage's right edge ends up 6 px right of the projected point and its bottom edge 2
        // px below it.
        xy[0] -= swing.stage.width - 6;
        xy[1] -= swing.stage.height - 2;
        swing.setPointer(xy);
        swing.paint(g);
    }

    private void paintMap(Graphics g) {
        ballW(tmp);
        if (view.projectToMap(holePos, xy)) {
            flagSprite.drawFrame(g, xy[0], xy[1] - flagSprite.height, 0);
        }
        if (goalMode() && view.projectToMap(target, xy)) {
            g.setColor(0xE53935);
            g.fillRect(xy[0] - 1, xy[1] - 1, 3, 3);
        }
        // The aim marker is hidden in flight.
        if (screenState != FLIGHT) {
            tmp2[0] = MathUtil.toWorld(aimTarget[0]);
            tmp2[1] = MathUtil.toWorld(aimTarget[1]);
            tmp2[2] = MathUtil.toWorld(aimTarget[2]);
            if (view.projectToMap(tmp2, xy)) {
                g.setColor(0xFFEB3B);
                g.fillRect(xy[0] - 1, xy[1] - 1, 3, 3);
            }
        }
        if (view.projectToMap(tmp, xy)) {
            g.setColor(0);
            g.fillRect(xy[0] - 2, xy[1] - 2, 4, 4);
            g.setColor(0xFFFFFF);
            g.fillRect(xy[0] - 1, xy[1] - 1, 2, 2);
        }
    }

    private void paintHud(Graphics g, int w, int h) {
        TextRenderer font = game.font;
        SaveData d = game.gameData;
        int fh = font.clipHeight;
        font.setSize(w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, 11);
        text.setLength(0);
        // While aiming, the shot shown is the next one, hence + 1.
        text.append(IndexedResources.getText(TEXT_HOLE)).append(' ').append(hole).append(' ')
                .append(IndexedResources.getText(TEXT_PAR)).append(' ').append(holePars[hole - 1]).append(' ')
                .append(IndexedResources.getText(TEXT_SHOT)).append(' ')
                .append(d.getStrokes((byte) hole) + (screenState == AIM ? 1 : 0));
        font.drawText(g, text, 1, 0, 0xFFFFFF, 0);
        int dist = MathUtil.sqrt(squaredDistance(ballW(tmp), holePos));
        text.setLength(0);
        text.append(game.formatStat(dist, putting ? 1 : 0, d.units)).append(Mobile.textBuffer);
        int tw = font.measureWidth(text);
        font.drawText(g, text, w - tw - 2, 0, 0xFFFFFF, 0);
        if (putting && (screenState == AIM || screenState == SWING)) {
            // The arrow shows only when the pin is more than 1 W above or below the ball.
            int dy = holePos[1] - tmp[1];
            Sprite s = dy > 1 ? upSprite : dy < -1 ? downSprite : null;
            if (s != null) {
                s.drawFrame(g, w - tw - 4 - s.width, (11 - s.height) >> 1, 0);
            }
        }
        if (screenState != AIM && screenState != SWING) {
            paintBanner(g, w, h, fh);
            return;
        }
        // Room for the club line and the wind line, the meter, and the 11-pixel bottom bar.
        int y = h - 11 - 2 - fh * 2 - 8;
        ValuePair club = swing.currentClub();
        text.setLength(0);
        text.append(IndexedResources.getText(club.quaternary));
        if (!putting) {
            text.append(' ').append(game.formatStat(club.distance(clubIndex), 0, d.units)).append(Mobile.textBuffer);
        }
        font.drawText(g, text, 2, y, 0xFFFFFF, 0);
        // wind: an arrow relative to the view and its speed (metres per hour x 16)
        int level = putting ? 0 : windIndex >> 3 & 3;
        // No wind is shown while putting. Each level is 144000 (9000 m per hour x 16).
        text.setLength(0);
        text.append(game.formatStat(level * 144000, 3, d.units)).append(Mobile.textBuffer);
        tw = font.measureWidth(text);
        if (!putting) {
            font.drawText(g, text, w - tw - 2, y, 0xFFFFFF, 0);
        }
        if (level > 0) {
            int a = (windIndex & 7) * (TURN / 8) - camYaw;
            int cx = w - tw - 12;
            int cy = y + (fh >> 1);
            int ax = MathUtil.sin(a) * 7 >> 8;
            // Screen y grows downward, so the cos part is negated.
            int ay = -(MathUtil.cos(a) * 7 >> 8);
            g.setColor(0xFFFFFF);
            g.drawLine(cx - ax, cy - ay, cx + ax, cy + ay);
            g.fillRect(cx + ax - 1, cy + ay - 1, 3, 3);
        }
        // the power meter
        int mx = 2;
        int my = y + fh + 2;
        int mw = w - 4;
        g.setColor(0);
        g.fillRect(mx, my, mw, 7);
        // Meter fill by percent. The colour is red at 100%, amber above 85%, green otherwise.
        int fill = (mw - 2) * swing.powerPercent / 100;
        g.setColor(swing.powerPercent >= 100 ? 0xE53935 : swing.powerPercent > 85 ? 0xFFB300 : 0x43A047);
        g.fillRect(mx + 1, my + 1, fill, 5);
        g.setColor(0xFFFFFF);
        // The white mark sits at 75% when putting and at 100% otherwise.
        int mark = putting ? 75 : 100;
        g.drawLine(mx + 1 + (mw - 2) * mark / 100 - 1, my, mx + 1 + (mw - 2) * mark / 100 - 1, my + 6);
        paintBanner(g, w, h, fh);
    }

    private void paintBanner(Graphics g, int w, int h, int fh) {
        if (bannerTime <= 0) {
            return;
        }
        TextRenderer font = game.font;
        // The banner's height follows the number of non-empty lines.
        int lines = (bannerTop.length() > 0 ? 1 : 0) + (bannerBottom.length() > 0 ? 1 : 0) + (bannerExtra.length() > 0 ? 1 : 0);
        int bh = fh * lines + 8;
        int by = (h - bh) >> 1;
        g.setColor(0);
        g.fillRect(0, by, w, bh);
        g.setColor(0xFFFFFF);
        g.drawLine(0, by, w, by);
        g.drawLine(0, by + bh - 1, w, by + bh - 1);
        by += 4;
        if (bannerTop.length() > 0) {
            font.drawText(g, bannerTop, 0, by, 0xFFFFFF, 2);
            by += fh;
        }
        if (bannerBottom.length() > 0) {
            font.drawText(g, bannerBottom, 0, by, 0xFFFFFF, 2);
            by += fh;
        }
        font.drawText(g, bannerExtra, 0, by, 0xFFFFFF, 2);
    }

    private void banner(StringBuffer top, StringBuffer bottom, int ms) {
        // Both strings are taken before either buffer is cleared, because callers pass
        // bannerBottom itself as bottom.
        String t = top == null ? "" : top.toString();
        String b = bottom == null ? "" : bottom.toString();
        bannerTop.setLength(0);
        bannerTop.append(t);
        bannerBottom.setLength(0);
        bannerBottom.append(b);
        bannerTime = ms;
    }

    // ------------------------------------------------------------------
    // small helpers
    // ------------------------------------------------------------------

    /** The ball's position in W */
    private int[] ballW(int[] out) {
        out[0] = MathUtil.toWorld(ballView.pos[0]);
        out[1] = MathUtil.toWorld(ballView.pos[1]);
        out[2] = MathUtil.toWorld(ballView.pos[2]);
        return out;
    }

    /** Ground height (W) and surface (probe.flag) at p (x, z in W); false off the course */
    private boolean traceGround(int[] p) {
        probe.coords[0] = p[0];
        // y is reset to 0 before the surface search, which writes the ground height back into it.
        probe.coords[1] = 0;
        probe.coords[2] = p[2];
        if (view.findSurface(probe) == null) {
            return false;
        }
        p[1] = probe.coords[1];
        return true;
    }

    private int distanceToPin() {
        return MathUtil.sqrt(squaredDistance(ballW(tmp), holePos));
    }

    /** The in-game menu may open while the ball is at rest (the saved lie is then the ball's) */
    private boolean menuAllowed() {
        return holeLoaded && (screenState == AIM || screenState == STOPPED);
    }

    private void releaseKeys() {
        leftHeld = false;
        rightHeld = false;
        // A held meter is released together with the keys.
        if (swing != null && (swing.state == 3 || swing.holding)) {
            swing.setHolding(false);
        }
    }

    /** Spin channel of a key in flight: 1 left, 2 right, 4 top, 8 back, sums for the corners */
    private static int spinChannel(int key) {
        // The corner keys give the sums of two channels: 49 is left + top (5), 51 right + top (6),
        // 55 left + back (9), 57 right + back (10).
        switch (key) {
            case -3:
            case 52:
                return 1;
            case -4:
            case 54:
                return 2;
            case -1:
            case 50:
                return 4;
            case -2:
            case 56:
                return 8;
            case 49:
                return 5;
            case 51:
                return 6;
            case 55:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }
}
