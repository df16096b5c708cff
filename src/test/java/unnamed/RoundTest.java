package unnamed;

import FendaRio.EASports.Mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A stroke-play round through HoleScreen as GameController drives it (the game thread's frames, keys on
 * the canvas), and the rules it rests on: penalties, holing out, the score names, the round's totals in the
 * statistics, the saved round and the unit helpers of Mobile.formatStat. Each test starts its own round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends HostTest {
    /**
     * Screen states the round passes through after a shot (out of bounds, water), and surface
     * codes of the ball's lie.
     */
    private static final int OUT_OF_BOUNDS = 20, WATER = 21, GREEN = 3, WATER_LIE = 8;
    /** The names of a par 3 holed in 1..6 strokes: hole in one, birdie, par, bogey, double, triple (then 225). */
    private static final int[] PAR3_NAMES = {0, 289, 287, 211, 290, 291, 292};

    /**
     * The job: stroke play from menu 7 (Holes = the par 3s), hole 4 played by keys from the tee to the cup (full
     * swings off the green, putts at the meter's mark, tap-ins), its strokes in SaveData, the score's name, the
     * scorecard between holes and the next hole.
     */
    @Test
    public void aStrokePlayHoleIsPlayedToTheCupAndScored() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(105);
        press(LEFT_SOFT);
        waitMenu(7);
        while (menu().groups[7].current != 3) {
            press(DOWN);
        }
        while (mobile().gameData.strokeHoleSet != 3) {   // Holes: par 3s = 4, 7, 12, 16
            press(RIGHT);
        }
        press(LEFT_SOFT);
        passTitle();
        SaveData d = mobile().gameData;
        // Bit n stands for hole n+1: 0x8848 sets bits 3, 6, 11 and 15, which are holes 4, 7, 12
        // and 16.
        assertEquals(0x8848, d.holeMask);
        int strokes = 0;
        // Hole 4 is the set's first hole, so the loop ends once hole 4 is recorded as the last
        // hole played.
        while (d.getLastHole() != 4) {
            waitFor("the ball at rest or holed", new Check() {
                public boolean ok() {
                    return game().screenState == AIM || mobile().gameData.getLastHole() == 4;
                }
            });
            // A holed ball never comes back to AIM on this hole, so the wait can return on the
            // holing alone.
            if (d.getLastHole() == 4) {
                break;
            }
            frames(2);
            // Before each stroke the stored count must equal the strokes played so far.
            assertEquals(strokes, d.getStrokes((byte) 4));
            // The cap makes a hole that never ends fail instead of looping forever.
            assertTrue("more than 10 strokes", ++strokes <= 10);
            stroke();
        }
        // A copy, so the check on hole 7's pin can't pass by comparing an array that was refilled
        // in place.
        final int[] pin4 = (int[]) game().holePos.clone();
        assertEquals(strokes, d.getStrokes((byte) 4));
        assertEquals(strokes, d.getTotalStrokes());
        // With 7 or more strokes the name is text 225. For example, 3 strokes on the par 3 gives
        // text 287.
        waitBanner(IndexedResources.getText(strokes < PAR3_NAMES.length ? PAR3_NAMES[strokes] : 225).toString());
        assertEquals(1, loadedStage());   // the scorecard
        assertEquals(new Byte((byte) 4), field(mobile().scoreScreen, "bitCount"));   // the round's holes
        SaveData stored = new SaveData();
        stored.loadSave();
        // Hole 4 is kept at index 3, because the stroke array is indexed from 0 for holes numbered
        // from 1.
        assertEquals(strokes + " 4", stored.strokes[stored.player][3] + " " + stored.getLastHole());
        press(FIRE);
        waitAim();
        // The next hole in the set after 4 is 7.
        assertTrue("hole 7's pin", !Arrays.equals(pin4, game().holePos));
        assertEquals(0, d.getStrokes((byte) 7));
        leaveRound();
    }

    /** One stroke at the aim: a tap-in beside the cup, a putt to the meter's mark (75) or a full swing. */
    private static void stroke() {
        // Within 10 world units of the cup (under 1 m), a plain fire taps the ball in.
        if (game().ballView.surfaceCode == GREEN && distance(ballW(), game().holePos) < 10) {
            press(FIRE);
        } else {
            swingTo(game().ballView.surfaceCode == GREEN ? 75 : 90);
        }
        // Waiting for the state to leave AIM keeps the next wait for AIM from passing on the old
        // aim.
        waitFor("the stroke", new Check() {
            public boolean ok() {
                return game().screenState != AIM;
            }
        });
    }

    /**
     * Penalties (practice, Custom holes = hole 7): aimed a quarter turn off the line the ball flies out of bounds
     * (20): a stroke more and the ball back on the tee; half a swing at the pin falls into the pond (21): a stroke
     * more and the ball dropped short of the water on dry ground.
     */
    @Test
    public void penaltiesCostAStrokeOutOfBoundsReplaysWaterDrops() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(342);
        press(LEFT_SOFT);
        waitMenu(10);
        assertEquals(2, practiceRow());
        while (mobile().gameData.difficulty != 0) {   // Difficulty 0: the front tee, 48 m from the pond
            press(RIGHT);
        }
        while (practiceRow() != 3) {
            press(DOWN);
        }
        while (mobile().gameData.practiceHoleSet != 5) {   // Custom: a toggle row per hole
            press(RIGHT);
        }
        // The Custom rows follow row 3, so hole k's toggle is row 3 + k.
        while (practiceRow() != 3 + 7) {
            press(DOWN);
        }
        press(RIGHT);
        // Only bit 6 is set, which is hole 7.
        assertEquals(1 << 6, mobile().gameData.practiceHoles);
        press(LEFT_SOFT);
        passTitle();
        SaveData d = mobile().gameData;
        int[] tee = ballW();
        final int angle = swing().angle;
        // Holding the key, rather than pressing it, keeps the aim turning until it is released.
        mobile().canvas.keyPressed(LEFT);   // held: the aim turns
        waitFor("a quarter turn", new Check() {
            public boolean ok() {
                return Math.abs(swing().angle - angle) >= MathUtil.degrees(90);
            }
        });
        mobile().canvas.keyReleased(LEFT);
        swingTo(90);
        waitState(OUT_OF_BOUNDS);
        waitAim();
        // The shot plus one penalty stroke.
        assertEquals(2, d.getStrokes((byte) 7));
        // Only x and z are compared, so the height may differ.
        assertEquals(tee[0] + " " + tee[2], ballW()[0] + " " + ballW()[2]);

        swingTo(50);
        waitState(WATER);
        waitAim();
        // The 2 strokes before, plus the shot into the water and its penalty.
        assertEquals(4, d.getStrokes((byte) 7));
        int[] drop = ballW();
        assertTrue("dropped", distance(tee, drop) > 0);
        // 48 m is 768 in 1/16 m world units.
        assertTrue("short of the water, 48 m from the tee", distance(tee, drop) < 48 * 16);
        assertNotEquals(WATER_LIE, game().ballView.surfaceCode);
        leaveRound();
    }

    private static int practiceRow() {
        return ((Integer) field(mobile().inputHandler.panel, "selectedRow")).intValue();
    }

    /**
     * Tips on (the options' Tips row, SaveData.tipsOn): a new round waits under the aiming tip (416), then the power
     * tip (417), before its first shot, and the tip box paints the tip's own text, in an event round too (its goal
     * box, laid out in the same font, comes after the tips); Tips off: the ball is played at once.
     */
    @Test
    public void tipsOnShowTheAimingAndPowerTipsBeforeTheFirstShot() throws Throwable {
        if (delegated()) return;
        // The loop runs c = 2, 1, 0, starting a fresh round from the main menu each time.
        for (int c = 2; c >= 0; c--) {   // 2: Target Shots (event 1) with Tips on, 1: stroke play with Tips on, 0: off
            int on = c > 0 ? 1 : 0;
            mainMenu();
            mobile().gameData.tipsOn = (byte) on;
            if (c == 2) {
                mobile().gameData.event = 0;
                select(343);
                press(LEFT_SOFT);
                waitMenu(11);
                press(LEFT_SOFT);
                toTitle(1);   // the event's title box
            } else {
                select(105);
                press(FIRE);
                toTitle(3);
            }
            press(FIRE);
            // With Tips off the loop body never runs, and the round must reach the aim directly.
            for (int tip = 416; on == 1 && tip <= 417; tip++) {
                // Boxed and final so the anonymous Check can read it and compare it to the boxed
                // field with equals.
                final Integer id = new Integer(tip);
                waitFor("tip " + tip, new Check() {
                    public boolean ok() {
                        return top() == mobile().messageBox && id.equals(field(mobile().messageBox, "messageId"));
                    }
                });
                frames(2);   // the first frame lays the tip out after the screen below; from the second on, the layout is kept
                assertEquals(IndexedResources.getText(tip).toString(),
                        String.valueOf(field(field(mobile().messageBox, "font"), "text")));
                press(LEFT_SOFT);
            }
            waitAim();
            frames(2);
            assertEquals(mobile().gameController, top());
            // Only the event round sets goalTime above 0.
            assertEquals("the goal box", c == 2, ((Integer) field(game(), "goalTime")).intValue() > 0);
            leaveRound();
        }
    }

    /**
     * The saved round: leaving for the main menu mid-hole (quick round: fire on Play) keeps the round (roundOver 0),
     * the lie and the strokes in the record store; after a restart Continue (screen 9) loads the same hole with
     * the ball on that lie and the same stroke count.
     */
    @Test
    public void aRoundLeftMidHoleContinuesOnItsLieAfterARestart() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(105);
        press(FIRE);
        passTitle();
        SaveData d = mobile().gameData;
        // The lowest set bit gives the first hole: 0x8848 has 3 trailing zeros, which is hole 4.
        byte first = (byte) (Integer.numberOfTrailingZeros(d.holeMask) + 1);
        int[] pin = (int[]) game().holePos.clone();
        swingTo(60);
        waitFor("the shot", new Check() {
            public boolean ok() {
                return game().screenState != AIM;
            }
        });
        waitAim();
        int[] lie = ballW();
        assertEquals(1, d.getStrokes(first));
        leaveRound();
        SaveData stored = new SaveData();
        stored.loadSave();
        assertTrue(stored.roundOver != 1);
        // The lie's x and z and the stroke count are joined into one string, so a failure shows
        // all three.
        assertEquals(lie[0] + " " + lie[2] + " 1", stored.savedLie[0] + " " + stored.savedLie[2] + " "
                + stored.getStrokes(first));

        mobile().gameData = stored;   // a restart: the record store's data, no HoleScreen
        // With no HoleScreen left, Continue has to build the hole from the stored data alone.
        mobile().gameController.game = null;
        continueRound();
        assertTrue(Arrays.equals(pin, game().holePos));
        assertEquals(lie[0] + " " + lie[2], ballW()[0] + " " + ballW()[2]);
        assertEquals(1, stored.getStrokes(first));
        leaveRound();
    }

    /** Hidden (the host's hideNotify), a round stays paused however long the canvas is away; shown again, play goes on. */
    @Test
    public void aHiddenRoundStaysPausedUntilShown() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(105);
        press(FIRE);
        passTitle();
        mobile().canvas.hideNotify();
        // Wall-clock time well past many frames, so a pause that wore off over time would show.
        sleep(1500);
        assertEquals(Boolean.TRUE, field(game(), "paused"));
        mobile().canvas.showNotify();
        frames(2);
        assertEquals(Boolean.FALSE, field(game(), "paused"));
        leaveRound();
    }

    /**
     * A saved round with no hole left (its last hole holed, the MIDlet ended before the round's end): Continue
     * loads no hole and goes back to the main menu.
     */
    @Test
    public void continuingARoundWithNoHoleLeftReturnsToTheMainMenu() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(105);
        press(FIRE);
        passTitle();
        leaveRound();
        SaveData d = mobile().gameData;
        // The highest set bit plus one gives the last hole: 0x8848 has 16 leading zeros, so 32 -
        // 16 is hole 16.
        d.setLastHole((byte) (32 - Integer.numberOfLeadingZeros(d.holeMask)));   // the round's last hole
        d.saveSave();
        mobile().gameController.game = null;
        // At most 12 presses up to the Continue row (text 114), so a missing row can't loop
        // forever.
        for (int i = 0; i < 12 && row().textId != 114; i++) {
            press(UP);
        }
        press(FIRE);
        waitFor("the round's screen", new Check() {
            public boolean ok() {
                return top() == mobile().gameController;
            }
        });
        // With no hole left, the round's screen hands back to main menu 0.
        waitMenu(0);
    }

    /**
     * The unit helpers of Mobile.formatStat (inputs in 1/16 units, imperial results x16) and formatStat itself:
     * 100 m is 109 yds, 10 m is 33 ft, 1 m is 39 in, 9 km/h is 6 mph. A text ending in a percent sign keeps it.
     */
    @Test
    public void unitsConvertAndFormatInYardsAndMetres() throws Throwable {
        if (delegated()) return;
        // 109.36 yd times 16 is 1749.8, which rounds to 1750.
        assertEquals(1750, HoleScreen.roundToNearestAngle(1600));   // 100 m -> 109.36 yd
        assertEquals(-1750, HoleScreen.roundToNearestAngle(-1600));
        // 32.81 ft times 16 is 524.96, which gives 525.
        assertEquals(525, HoleScreen.metersToYards(160));           // 10 m -> 32.81 ft
        assertEquals(10079, HoleScreen.roundToSignedAngle(256));    // 1 m -> 39.37 in (x256)
        assertEquals(-10079, HoleScreen.roundToSignedAngle(-256));
        // 144000 is 9000 m/h times 16, and 5.59 mph times 16 is 89.5, which gives 89.
        assertEquals(89, HoleScreen.feetToYards(144000));           // 9000 m/h -> 5.59 mph
        // 24/16 = 1.5 rounds up to 2, while 23/16 = 1.4375 gives 1.
        assertEquals(2, HoleScreen.roundHalfUpShift4(24));
        assertEquals(1, HoleScreen.roundHalfUpShift4(23));
        String[][] cases = {   // raw, type, units: value and suffix
            {"1600 0 0", "109 219"}, {"1600 0 1", "100 220"},
            {"160 1 0", "33 218"}, {"160 1 1", "1000 217"},
            {"256 2 0", "39 216"},
            {"144000 3 0", "6 213"}, {"144000 3 1", "9 214"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] in = cases[i][0].split(" ");
            String[] out = cases[i][1].split(" ");
            // The number is returned, and the unit's text is left in Mobile.textBuffer.
            int value = mobile().formatStat(Integer.parseInt(in[0]), Integer.parseInt(in[1]), Integer.parseInt(in[2]));
            // The case's input is the failure message, so a failing row names itself.
            assertEquals(cases[i][0], out[0] + IndexedResources.getText(Integer.parseInt(out[1])),
                    value + Mobile.textBuffer.toString());
        }
        assertEquals("50%", new TextFormatter(10).setText(new StringBuffer("50%")).formatInt(7)
                .formatString(new StringBuffer("x")).buffer.toString());
    }

    // ---- the round's helpers ----

    private static SwingController swing() {
        return (SwingController) field(game(), "swing");
    }

    /** The ball's position in world units (1/16 m). */
    private static int[] ballW() {
        int[] p = game().ballView.pos;
        return new int[] {MathUtil.toWorld(p[0]), MathUtil.toWorld(p[1]), MathUtil.toWorld(p[2])};
    }

    private static int distance(int[] a, int[] b) {
        // The square root is truncated toward zero.
        return (int) Math.sqrt(HoleScreen.squaredDistance(a, b));
    }

    /** After a start from the menu: yes to "replace the saved round" if asked, then past the title image. */
    private static void passTitle() {
        toTitle(3);
        press(FIRE);
        waitAim();
    }

    /** Past dialog 315 (the saved round will be lost) if it is asked, to the loading screen's stage (3 title image, 1 title box). */
    private static void toTitle(int stage) {
        waitFor("the round to load", new Check() {
            public boolean ok() {
                return top() == mobile().messageBox || top() == mobile().loadingScreen;
            }
        });
        if (top() == mobile().messageBox) {
            frames(1);
            press(LEFT_SOFT);
        }
        assertEquals(stage, loadedStage());
    }
}
