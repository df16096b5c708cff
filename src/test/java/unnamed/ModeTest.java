package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each mode started the way the menus start it (MenuScreen, GameController's screen code, HoleScreen state
 * 29 with its stateArg) and played to its end, and the rules they rest on: the medals per difficulty, the feats and
 * the statistics they feed. A mode's end is reached the way RoundTest reaches a round's end: a saved round written
 * into SaveData near the end and continued from the main menu (screen 9, the program's own continue path).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeTest extends HostTest {
    /**
     * ROUND_DONE is a HoleScreen state; the others are the stateArg mode numbers.
     */
    private static final int ROUND_DONE = 7, TARGETS = 1, MATCH = 2, PAR_BREAKER = 3, CLOSEST = 5,
            PRACTICE = 6, STROKE = 0;
    /**
     * Hole n is bit n - 1: holes 4, 7 and 12 are 8 + 64 + 2048 = 2120.
     */
    private static final int HOLES_4_7_12 = 1 << 3 | 1 << 6 | 1 << 11;

    /**
     * Practice (menu 10, action 7, screen 10 -> stateArg 6) on Custom holes: none chosen asks dialog 314; holes 7
     * and 12 chosen play hole 7 first, then only hole 12, whose birdie ends the round (scorecard, main menu) with
     * the strokes on the card and no feat, statistic or medal recorded.
     */
    @Test
    public void practiceOnCustomHolesPlaysThemAndRecordsNothing() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(342);
        press(LEFT_SOFT);
        waitMenu(10);
        SaveData d = mobile().gameData;
        String before = records(d);
        // With no practice hole chosen, Custom must ask dialog 314.
        d.practiceHoles = 0;
        rowTo(3);
        while (d.practiceHoleSet != 5) {   // Custom
            press(RIGHT);
        }
        press(LEFT_SOFT);
        answerSavedRoundDialog();
        assertEquals(new Integer(314), field(mobile().messageBox, "messageId"));
        press(LEFT_SOFT);   // OK
        waitMenu(10);
        int[] holes = {7, 12};
        for (int i = 0; i < holes.length; i++) {
            // The hole toggles follow row 3, so hole n is row 3 + n.
            rowTo(3 + holes[i]);
            press(RIGHT);
        }
        // Holes 7 and 12 are bits 6 and 11: 64 + 2048 = 2112.
        assertEquals(1 << 6 | 1 << 11, d.practiceHoles);
        press(LEFT_SOFT);
        answerSavedRoundDialog();
        assertEquals(3, loadedStage());   // the title image
        press(FIRE);
        waitAim();
        // The lowest hole in the mask, hole 7, is played first.
        assertEquals(PRACTICE + " 7 " + (1 << 6 | 1 << 11), game().stateArg + " " + field(game(), "hole") + " " + d.holeMask);
        leaveRound();

        // Hole 7 is done in 3 strokes. The one stroke already on hole 12 is the shot that left the
        // ball beside the cup, so a single FIRE holes out in 2.
        d = savedRound(PRACTICE, 1 << 6 | 1 << 11, 1 << d.player);
        d.strokes[d.player][6] = 3;
        d.lastHole[d.player] = 7;
        d.strokes[d.player][11] = 1;
        besideCup(12);
        continueRound();
        press(FIRE);
        waitBanner(IndexedResources.getText(287).toString());   // Birdie
        assertEquals(1, loadedStage());   // the final scorecard
        press(FIRE);
        waitMenu(0);
        assertEquals("3 2 1", d.strokes[d.player][6] + " " + d.strokes[d.player][11] + " " + d.roundOver);
        // Practice must leave every feat, medal and statistic exactly as it was.
        assertEquals(before, records(d));
    }

    /**
     * Target Shots (event 1, type 0: menu 11, screen 13 -> stateArg 1): the title box on the loading screen, then
     * the first goal's hole with the goal box "Shot 1 of 3". Continued at the last goal (hole 4, second try): a try
     * that stops within the goal's distance counts ("Hit the target!") and ends the goal's tries, the last goal's
     * end ends the event with "Goals met", the medal of the difficulty in medals[0][course][difficulty] and the main
     * menu without a scorecard.
     */
    @Test
    public void targetShotsCountTriesThatStopWithinTheGoal() throws Throwable {
        if (delegated()) return;
        startEvent(0, 0);
        // 0xD sets bits 0, 2 and 3: holes 1, 3 and 4.
        assertEquals(TARGETS + " 1 " + 0xD, game().stateArg + " " + field(game(), "hole") + " " + mobile().gameData.holeMask);
        assertEquals("Shot 1 of 3", goalBox());
        leaveRound();

        SaveData d = savedRound(TARGETS, 0xD, 1 << mobile().gameData.player);
        // goalGroup is 0-based. The one stroke on hole 4 is the first try already taken.
        d.goalGroup = 2;   // the third goal (hole 4): its second try
        d.strokes[d.player][3] = 1;
        continueRound();
        assertEquals("4 Shot 2 of 3", field(game(), "hole") + " " + goalBox());
        // This goal row is part of the shared course data, so it is put back in the finally below.
        short[] goal = mobile().courseEvents.parts[0].valuesB[2];
        short b = goal[0];
        // where a full swing stops varies by tens of metres (frame timing, bounces): the goal's 15 m is widened to
        // 60 m (about twice the farthest seen), which a full swing at the target meets and wrong units do not
        goal[0] = 960;
        try {
            press(UP);   // closes the goal box
            swingTo(100);
            waitBanner(IndexedResources.getText(392).toString());
        } finally {
            goal[0] = b;
        }
        assertEquals(1, d.goalsMet);
        waitState(ROUND_DONE);
        frames(1);
        assertEquals("Goals met: 1 of 3 Medal won!", field(game(), "bannerBottom") + " " + field(game(), "bannerExtra"));
        // Medal row 0 is Target Shots; the last index is difficulty 0.
        assertEquals(1, d.medals[0][d.roundCourse][0]);
        waitMenu(0);
        assertEquals(1, d.roundOver);
    }

    /**
     * Par Breaker (event 2, type 1: screen 15 -> stateArg 3) at Tour: holes 1..param (3), opened by the title box.
     * Its medal by strokes against par: medalsNeedEachDifficultysScoreGoalsAndPlace.
     */
    @Test
    public void parBreakerStartsOnItsHolesFromTheEventMenu() throws Throwable {
        if (delegated()) return;
        startEvent(1, 2);
        // holeMask 7 sets bits 0 to 2: holes 1 to 3.
        assertEquals(PAR_BREAKER + " 1 7", game().stateArg + " " + field(game(), "hole") + " " + mobile().gameData.holeMask);
        leaveRound();
    }

    /**
     * A round is left for the main menu while its goal box is up, and the event menu shows another event meanwhile:
     * the next event's round starts without the old goal box, and Continue goes on with the round's own event.
     */
    @Test
    public void anEventLeftForTheMenuKeepsItsOwnEventAndGoalBox() throws Throwable {
        if (delegated()) return;
        startEvent(0, 0);
        // Par Breaker is started while the Target Shots round, left with its goal box up, is still
        // saved.
        startEvent(1, 0);
        assertEquals("no goal box in Par Breaker", 0, ((Integer) field(game(), "goalTime")).intValue());
        leaveRound();
        select(343);
        press(LEFT_SOFT);
        waitMenu(11);
        rowTo(2);
        // LEFT only changes the event shown. The right soft key leaves without starting it, so
        // Continue must still resume Par Breaker.
        press(LEFT);
        press(RIGHT_SOFT);
        waitMenu(0);
        continueRound();
        assertEquals(PAR_BREAKER + " 1", game().stateArg + " " + mobile().gameData.event);
        leaveRound();
    }

    /**
     * Closest to Pin (event 3, type 4: screen 17 -> stateArg 5) at Tour: 7 players on holes 4, 7 and 12, the goal
     * box "Shot 1 of 1"; a tee shot stopping far short of the pin misses the goal. Continued on hole 12 with two
     * goals met and a stroke ahead of the field, the ball holed with the first stroke meets the third goal; the
     * leaderboard (ScorecardPanel.getSortedIndex/getTiedMask) has the player alone first and the others by their
     * totals: "Place 1", the Tour medal in medals[2][course][2].
     */
    @Test
    public void closestToPinRanksSevenPlayersForPlaceAndMedal() throws Throwable {
        if (delegated()) return;
        startEvent(2, 2);
        // 127 = 0x7F: seven player bits.
        assertEquals(CLOSEST + " 4 " + HOLES_4_7_12 + " 127",
                game().stateArg + " " + field(game(), "hole") + " " + mobile().gameData.holeMask + " " + mobile().gameData.playerMask);
        assertEquals("Shot 1 of 1", goalBox());
        press(UP);   // closes the goal box
        swingTo(35);   // a tee shot far short of the pin: the goal (10 m) is missed
        waitBanner(IndexedResources.getText(297).toString());
        assertEquals(0, mobile().gameData.goalsMet);
        leaveRound();

        SaveData d = savedRound(CLOSEST, HOLES_4_7_12, 0x7F);
        // Every player takes 3 on holes 4 and 7. lastHole 7 makes hole 12 the next one.
        for (int p = 0; p < 7; p++) {
            d.strokes[p][3] = 3;
            d.strokes[p][6] = 3;
            d.lastHole[p] = 7;
        }
        d.strokes[d.player][3] = 2;   // one under after two holes, the field even
        d.goalsMet = 2;
        besideCup(12);
        continueRound();
        press(FIRE);   // closes the goal box
        // Beside the cup, the first stroke on hole 12 holes out.
        press(FIRE);
        waitState(ROUND_DONE);
        frames(1);
        assertEquals("Place 1 / Goals met: 3 of 3 / Medal won!", banners());
        assertEquals(1, d.medals[2][d.roundCourse][2]);
        ScorecardPanel card = mobile().scoreScreen;
        // Places are 1-based. Places 2 to 7 must have non-decreasing totals of holes 4, 7 and 12.
        assertEquals(d.player, card.getSortedIndex(mobile(), 1));
        assertEquals(1 << d.player, card.getTiedMask(mobile()));
        for (int place = 2; place < 7; place++) {
            assertTrue("place " + place, total(card.getSortedIndex(mobile(), place)) <= total(card.getSortedIndex(mobile(), place + 1)));
        }
        assertEquals(1, loadedStage());   // the leaderboard
        press(FIRE);
        waitMenu(0);
    }

    /**
     * Match play (menu 13, action 16, screen 14 -> stateArg 2): 18 holes against one player of the field.
     * Continued on hole 16 one up, the hole won (an ace beats any score of the field) makes it two up with two to
     * play: the match goes on to hole 17; won too, three up with one to play ends the match ("You win the match!",
     * "You 3 UP") and counts Champion.
     */
    @Test
    public void matchPlayEndsWhenTheLeadExceedsTheHolesLeft() throws Throwable {
        if (delegated()) return;
        mainMenu();
        select(344);
        press(LEFT_SOFT);
        waitMenu(13);
        press(LEFT_SOFT);
        answerSavedRoundDialog();
        assertEquals(3, loadedStage());
        press(FIRE);
        waitAim();
        SaveData d = mobile().gameData;
        assertEquals(MATCH + " 1 " + 0x3FFFF + " 2", game().stateArg + " " + field(game(), "hole") + " " + d.holeMask + " "
                + Integer.bitCount(d.playerMask));
        assertTrue((d.playerMask & 1 << d.player) != 0);
        // 31 - numberOfLeadingZeros gives the index of the highest set bit. With the player's bit
        // removed, that is the only other player.
        int opponent = 31 - Integer.numberOfLeadingZeros(d.playerMask & ~(1 << d.player));
        leaveRound();

        d = savedRound(MATCH, 0x3FFFF, 1 << d.player | 1 << opponent);
        byte[] par = new HoleScreen().holePars;
        for (int h = 0; h < 15; h++) {
            // A birdie on hole 1 and par on holes 2 to 15: one up with holes 16 to 18 left.
            d.strokes[d.player][h] = (byte) (h == 0 ? par[h] - 1 : par[h]);   // a birdie on hole 1: one up
            d.strokes[opponent][h] = par[h];
        }
        d.lastHole[d.player] = 15;
        d.lastHole[opponent] = 15;
        besideCup(16);
        // Champion's count before the match, so the end can be checked as exactly one more.
        short champion = d.feats[17][d.difficulty];
        continueRound();
        press(FIRE);   // an ace: no score of the field beats it
        waitBanner(IndexedResources.getText(303).toString());   // you win the hole
        frames(1);
        assertEquals("You 2 UP", field(game(), "bannerBottom").toString());
        // Two up with two to play cannot yet be decided, so play goes on.
        assertEquals(1, loadedStage());   // two up with two to play: the scorecard, then hole 17
        press(FIRE);
        waitAim();
        // Hole 17 is being played while the card's last finished hole is 16.
        assertEquals("17 16", field(game(), "hole") + " " + d.getLastHole());
        leaveRound();

        // Without a live game, Continue rebuilds the round from SaveData, which already holds hole
        // 16's result.
        mobile().gameController.game = null;
        besideCup(17);
        continueRound();
        press(FIRE);
        waitState(ROUND_DONE);
        frames(1);
        assertEquals("You win the match! / You 3 UP / Feat: Champion", banners());
        assertEquals(champion + 1, d.feats[17][d.difficulty]);
        assertEquals(1, loadedStage());
        press(FIRE);
        waitMenu(0);
    }

    /**
     * Restart (in-game menu 8, action 9) of a match-play round after hole 1: dialog 315 asks; no leaves the round
     * as it was, yes begins the saved round's mode again (screen 12 -> state 29) at hole 1 with nothing scored.
     */
    @Test
    public void restartBeginsTheSameModeAgainOnYesOnly() throws Throwable {
        if (delegated()) return;
        int me = mobile().gameData.player;
        // (me + 1) % 7 is another player index within 0..6.
        SaveData d = savedRound(MATCH, 0x3FFFF, 1 << me | 1 << (me + 1) % 7);
        d.strokes[me][0] = 5;
        d.lastHole[me] = 1;
        continueRound();
        press(RIGHT_SOFT);
        waitMenu(8);
        select(115);
        press(LEFT_SOFT);
        waitDialog();
        press(RIGHT_SOFT);
        waitMenu(8);
        // After no, the round stands as it was: hole 2 next, last hole 1, total 5.
        assertEquals("2 1 5", field(game(), "hole") + " " + d.getLastHole() + " " + d.getTotalStrokes());
        press(LEFT_SOFT);
        waitDialog();
        press(LEFT_SOFT);
        assertEquals(3, loadedStage());
        press(FIRE);
        waitAim();
        // After yes, the same mode begins again at hole 1 with an empty card.
        assertEquals(MATCH + " 1 0 0", game().stateArg + " " + field(game(), "hole") + " " + d.getLastHole() + " "
                + d.getTotalStrokes());
        leaveRound();
    }

    /**
     * The medal of an event's end for each difficulty d: Par Breaker at strokes against par <= frameX[d] (0, -1, -2),
     * not one stroke more; Closest to Pin at goals >= frameX[d] (1, 2, 3) and place <= frameY[d] (3, 2, 1), a tie
     * going to the player; the course medal (row 3) with the medals of all three events; statistics row 0 counts
     * them (SaveData.countMedals).
     */
    @Test
    public void medalsNeedEachDifficultysScoreGoalsAndPlace() throws Throwable {
        if (delegated()) return;
        SaveData d = savedRound(PAR_BREAKER, 7, 1 << mobile().gameData.player);
        d.clearMedals();
        continueRound();
        // The pars are 4, 5 and 4, so par is 13. {2, -2, 1} plays 2 + 5 + 4 = 11, two under, and
        // wins at difficulty 2; {2, -1, 0}, one stroke more, does not.
        int[][] parBreaker = {{0, 0, 1}, {0, 1, 0}, {1, -1, 1}, {1, 0, 0}, {2, -2, 1}, {2, -1, 0}};   // d, to par, medal
        for (int i = 0; i < parBreaker.length; i++) {
            int[] c = parBreaker[i];
            d.strokes[d.player][0] = (byte) (4 + c[1]);   // holes 1..3: par 4, 5, 4
            d.strokes[d.player][1] = 5;
            d.strokes[d.player][2] = 4;
            assertEquals("par breaker " + Arrays.toString(c), c[2], endEvent(1, c[0]));
        }
        // Together with this Pro Par Breaker win (3 on hole 1, one under), all three events are
        // won at Pro, which should give the course medal in row 3.
        d.medals[0][d.roundCourse][1] = 1;   // Target Shots and Closest to Pin won at Pro
        d.medals[2][d.roundCourse][1] = 1;
        d.strokes[d.player][0] = 3;
        assertEquals(1, endEvent(1, 1));
        assertEquals(1, d.medals[3][d.roundCourse][1]);
        // At Pro: three event medals plus the course medal make 4.
        assertEquals(4, d.countMedals(1, false));
        leaveRoundDone();

        d = savedRound(CLOSEST, HOLES_4_7_12, 0x7F);
        continueRound();
        // d, goals, players one stroke ahead (the last ones; the rest tie with the player), medal
        int[][] closest = {{2, 3, 0, 1}, {2, 3, 1, 0}, {2, 2, 0, 0}, {1, 2, 1, 1}, {0, 1, 2, 1}, {0, 1, 3, 0}, {0, 0, 0, 0}};
        // getTiedMask holds the players sharing the lead: 0x7F when all are level, 7 << 4 for
        // players 4 to 6.
        int[] tied = {0x7F, 1 << 6, 0x7F, 1 << 6, 1 << 6 | 1 << 5, 7 << 4, 0x7F};
        for (int i = 0; i < closest.length; i++) {
            int[] c = closest[i];
            for (int p = 0; p < 7; p++) {
                d.lastHole[p] = 12;
                // The last c[2] players take 2 on hole 4 instead of 3, one stroke ahead of the
                // rest.
                d.strokes[p][3] = (byte) (p >= 7 - c[2] ? 2 : 3);
                d.strokes[p][6] = 3;
                d.strokes[p][11] = 3;
            }
            d.goalsMet = c[1];
            assertEquals("closest " + Arrays.toString(c), c[3], endEvent(2, c[0]));
            // The player shares every tie, so the place shown is just the number ahead plus one.
            assertEquals("Place " + (c[2] + 1), field(game(), "bannerTop").toString());
            assertEquals(tied[i], mobile().scoreScreen.getTiedMask(mobile()));
        }
        leaveRoundDone();
    }

    /**
     * Feats at hole-out and at the round's end, counted for the round's difficulty (feats[feat][difficulty]):
     * a 9-hole stroke-play round (the front nine, par on 1..8) ended by an ace on hole 9 earns Albatross and Ace
     * and Front Nine at the hole, Par Round, Bogey Free, Dry Round and Green Machine at the end, and no other;
     * statistics row 1 counts 7 of 18 (SaveData.countFeats), the hole in one and the 9-hole round are counted.
     */
    @Test
    public void featsAreDetectedAtHoleOutAndRoundEnd() throws Throwable {
        if (delegated()) return;
        SaveData d = savedRound(STROKE, 0x1FF, 1 << mobile().gameData.player);
        // Feats are counted at difficulty 1 only; indexes 0 and 2 must stay 0.
        d.difficulty = 1;
        d.teeSet = 1;
        d.clearFeats();
        d.clearStats();
        byte[] par = new HoleScreen().holePars;
        for (int h = 0; h < 8; h++) {
            d.strokes[d.player][h] = par[h];
        }
        d.lastHole[d.player] = 8;
        besideCup(9);
        continueRound();
        press(FIRE);
        waitBanner(IndexedResources.getText(289).toString());   // Hole in One
        waitState(ROUND_DONE);
        frames(1);
        // The earned feat indexes must stay sorted for binarySearch.
        int[] feats = {7, 10, 11, 12, 14, 15, 16};
        for (int f = 0; f < 18; f++) {
            boolean earned = Arrays.binarySearch(feats, f) >= 0;
            assertEquals("feat " + f, (earned ? 1 : 0) + " 0 0", d.feats[f][1] + " " + d.feats[f][0] + " " + d.feats[f][2]);
        }
        assertEquals(7, d.countFeats(1));
        // strokes9 of 33 is the par strokes on holes 1 to 8 plus the ace on hole 9.
        assertEquals("1 1 1 33", d.holesInOne[1] + " " + d.holesPlayed[1] + " " + d.rounds9[1] + " " + d.strokes9[1]);
        assertEquals(1, loadedStage());
        press(FIRE);
        waitMenu(0);
    }

    // ---- helpers ----

    /** An event from menu 11 (event row 2, difficulty row 3) up to its first hole, past its title box. */
    private static void startEvent(int event, int difficulty) {
        mainMenu();
        select(343);
        press(LEFT_SOFT);
        waitMenu(11);
        SaveData d = mobile().gameData;
        rowTo(2);
        while (d.event != event) {
            press(RIGHT);
        }
        rowTo(3);
        while (d.difficulty != difficulty) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        answerSavedRoundDialog();
        assertEquals("the title box", "1 1", loadedStage() + " " + d.panelMode);
        press(FIRE);
        waitAim();
        assertEquals("events play tee/pin set 0", 0, d.teeSet);
    }

    /** The row of the setup menu (menu 10 keeps it in the panel: its hole toggles are no menu items). */
    private static void rowTo(int row) {
        // At most 25 presses, so a row that never comes fails the assert instead of looping for
        // ever.
        for (int i = 0; i < 25 && setupRow() != row; i++) {
            press(DOWN);
        }
        assertEquals(row, setupRow());
    }

    private static int setupRow() {
        // Menu 10 keeps its row in the panel's selectedRow; every other menu uses getCurrentX.
        return menu().current == 10 ? ((Integer) field(mobile().inputHandler.panel, "selectedRow")).intValue()
                : menu().getCurrentX();
    }

    /** After Play in a setup menu: yes to dialog 315 (the saved round will be lost) if it is asked. */
    private static void answerSavedRoundDialog() {
        waitFor("a dialog or the loading screen", new Check() {
            public boolean ok() {
                return top() == mobile().messageBox || top() == mobile().loadingScreen;
            }
        });
        frames(1);
        // Dialog 315 appears only when a saved round exists; any other screen is left alone.
        if (top() == mobile().messageBox && new Integer(315).equals(field(mobile().messageBox, "messageId"))) {
            press(LEFT_SOFT);
            waitFor("the next screen", new Check() {
                public boolean ok() {
                    // Wait until dialog 315 has closed or been replaced.
                    return top() != mobile().messageBox || !new Integer(315).equals(field(mobile().messageBox, "messageId"));
                }
            });
            frames(1);
        }
    }

    /** The last line of the goal box (ScorecardPanel.drawInfo) painted over the aim view. */
    private static String goalBox() {
        // goalTime stays above 0 while the goal box is up.
        assertTrue("the goal box is up", ((Integer) field(game(), "goalTime")).intValue() > 0);
        return field(mobile().scoreScreen, "textBuffer").toString();
    }

    /**
     * A saved round of the mode as HoleScreen keeps it (the player's card, the holes, the players, the tee/pin set
     * of the difficulty, events on set 0), written from the main menu as after a restart; the caller fills in the
     * card and calls continueRound.
     */
    private static SaveData savedRound(int mode, int holes, int players) {
        mainMenu();
        // Dropping the live game makes Continue build the round from SaveData alone.
        mobile().gameController.game = null;
        SaveData d = mobile().gameData;
        d.clearRound();
        d.roundMode = (byte) mode;
        d.roundOver = 0;
        d.holeMask = holes;
        d.playerMask = (byte) players;
        // roundEvent is the 0-based event (0 Target Shots, 1 Par Breaker, 2 Closest to Pin), the
        // same first index as medals[].
        d.roundEvent = (byte) (mode == TARGETS ? 0 : mode == PAR_BREAKER ? 1 : 2);
        // Events play tee/pin set 0; the other modes play the set of the difficulty.
        d.teeSet = mode == STROKE || mode == PRACTICE || mode == MATCH ? d.difficulty : 0;
        return d;
    }

    /** The round's end (state 7, entered as after its last hole) at difficulty f: the medal of the event. */
    private static int endEvent(int event, int f) {
        final SaveData d = mobile().gameData;
        d.difficulty = (byte) f;
        // The medal is cleared first, so what is read back comes from this end alone.
        d.medals[event][d.roundCourse][f] = 0;
        d.roundOver = 0;
        // State 7 is entered directly, as if the last hole had just been finished.
        game().changeState(ROUND_DONE);
        waitFor("the round's end", new Check() {
            public boolean ok() {
                return d.roundOver == 1;
            }
        });
        frames(1);
        int medal = d.medals[event][d.roundCourse][f];
        // The banner shows text 300 with a medal and text 301 without.
        assertEquals(IndexedResources.getText(medal > 0 ? 300 : 301).toString(), field(game(), "bannerExtra").toString());
        return medal;
    }

    /** After a round's end: its scorecard, then the main menu. */
    private static void leaveRoundDone() {
        assertEquals(1, loadedStage());
        press(FIRE);
        waitMenu(0);
    }

    private static int total(int player) {
        SaveData d = mobile().gameData;
        // Holes 4, 7 and 12 are card indexes 3, 6 and 11.
        return d.strokes[player][3] + d.strokes[player][6] + d.strokes[player][11];
    }

    private static String banners() {
        return field(game(), "bannerTop") + " / " + field(game(), "bannerBottom") + " / " + field(game(), "bannerExtra");
    }

    /** What play records: feats, medals and the statistics. */
    private static String records(SaveData d) {
        return Arrays.deepToString(d.feats) + Arrays.deepToString(d.medals) + Arrays.toString(d.putts)
                + Arrays.toString(d.puttsHoled) + Arrays.toString(d.drives) + Arrays.toString(d.greensInReg)
                + Arrays.toString(d.rounds18) + Arrays.toString(d.strokes18) + Arrays.toString(d.best18) + Arrays.toString(d.rounds9)
                + Arrays.toString(d.strokes9) + Arrays.toString(d.best9) + Arrays.toString(d.fairwaysHit)
                + Arrays.toString(d.longestDrive) + Arrays.toString(d.fairwaysMissed) + Arrays.toString(d.holesPlayed) + Arrays.toString(d.longestPutt)
                + Arrays.toString(d.birdies) + Arrays.toString(d.eagles) + Arrays.toString(d.pars)
                + Arrays.toString(d.holesInOne);
    }
}
