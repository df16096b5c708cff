/*
 * Checks MathUtil's fixed-point helpers against the values their callers depend on. It covers sine
 * and cosine scaled so that 256 stands for one, their inverses atan2 and angleOf, the ground-plane
 * direction, square roots with fraction bits, projection and an in-place sort over an inclusive
 * range. Every angle is built from QUARTER and TURN, so the tests share no other state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MathUtil against the invariants of its callers (Camera, Ball, SoftRenderer, the unit display). */
public class MathUtilTest {
    private static final int QUARTER = MathUtil.degrees(90), TURN = MathUtil.degrees(360);

    @Test
    public void trigonometryHasItsAnchorsAndQuadrantSigns() {
        assertEquals(0, MathUtil.sin(0));
        assertEquals(256, MathUtil.cos(0));
        assertEquals(256, MathUtil.sin(QUARTER));
        assertEquals(0, MathUtil.cos(QUARTER));
        assertEquals(-256, MathUtil.cos(2 * QUARTER));
        assertEquals(-256, MathUtil.sin(3 * QUARTER));
        assertEquals(-256, MathUtil.sin(-QUARTER));
        assertEquals(MathUtil.sin(7), MathUtil.sin(TURN + 7));
        int[][] signs = {{1, 1}, {1, -1}, {-1, -1}, {-1, 1}};
        for (int q = 0; q < 4; q++) {
            // Adding a third of a quarter keeps each sample inside its quadrant and away from the
            // axes, where signum would give 0.
            int a = q * QUARTER + QUARTER / 3;
            assertEquals("sin sign in quadrant " + q, signs[q][0], Integer.signum(MathUtil.sin(a)));
            assertEquals("cos sign in quadrant " + q, signs[q][1], Integer.signum(MathUtil.cos(a)));
            int s = MathUtil.sin(a), c = MathUtil.cos(a);
            // 256 squared is 65536, and the tolerance of 600 absorbs the rounding of the table
            // values.
            assertEquals(65536, s * s + c * c, 600);   // a real sine: Ball's launch heights use it
        }
        assertEquals(TURN / 8, MathUtil.angle(45));
    }

    @Test
    public void atan2AndAngleOfInvertSinAndCos() {
        for (int a = 0; a < TURN; a += 37) {
            // atan2 takes the cosine first, while angleOf takes the sine first.
            int c = MathUtil.cos(a) * 40, s = MathUtil.sin(a) * 40;
            assertEquals("atan2 of angle " + a, 0, wrap(MathUtil.atan2(c, s) - a), 1);
            assertEquals("angleOf of angle " + a, 0, wrap(MathUtil.angleOf(s, c) - a), 1);
        }
        assertEquals(0, MathUtil.atan2(0, 0));
    }

    private static int wrap(int d) {
        // The double modulo makes d non-negative first, so a difference of -1 becomes TURN - 1 and
        // then comes back as -1.
        d = (d % TURN + TURN) % TURN;
        return d > TURN / 2 ? d - TURN : d;
    }

    @Test
    public void setDirectionWritesTheUnitDirectionInTheGroundPlane() {
        int[] out = {7, 7};
        // The middle component is ignored, and (3000, -4000) has length 5000, so the scaled unit
        // is 256*3000/5000 = 153.6 and -204.8.
        MathUtil.setDirection(out, new int[] {3000, 99999, -4000});
        assertEquals(154, out[0], 1);
        assertEquals(-205, out[1], 1);
        MathUtil.setDirection(out, new int[] {0, 5, 0});
        assertEquals(154, out[0], 1);   // a zero vector leaves out as it was
    }

    @Test
    public void squareRootsAndProjectionsKeepTheirScale() {
        assertEquals(0, MathUtil.sqrt(-5));
        assertEquals(3, MathUtil.sqrt(15));
        assertEquals(4, MathUtil.sqrt(16));
        // 46341 squared already exceeds Integer.MAX_VALUE.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(5 << 4, MathUtil.length(25));   // 4 fraction bits
        // sqrt(2) * 16 = 22.6, truncated to 22.
        assertEquals(22, MathUtil.length(2));
        assertEquals(5 << 5, MathUtil.isqrt(25));    // 5 fraction bits
        // Read as unsigned, 2^31 has a root of 46340.95, and 46340.95 * 16 = 741455.
        assertEquals(741455, MathUtil.length(0x80000000));   // a sum of squares past 2^31 reads unsigned
        assertEquals(-50, MathUtil.project(-100, 200, 400));
        assertEquals(700, MathUtil.project(7, 100, 0));   // depth 0 divides by 1
        // 100000 * 100000 = 10^10 is past the int range, yet the exact quotient is expected.
        assertEquals(10000000, MathUtil.interpolate(100000, 100000, 1000));
    }

    @Test
    public void sortOrdersByRankWithTheRenderersSentinels() {
        int[] ranks = {5, Integer.MAX_VALUE, -3, 5, Integer.MIN_VALUE, 0, 12};
        Ranked[] items = new Ranked[ranks.length + 1];
        for (int i = 0; i < ranks.length; i++) {
            items[i] = new Ranked();
            items[i].rank = ranks[i];
        }
        // The extra item lies past the inclusive upper bound and must come back as the same
        // object.
        Ranked beyond = items[ranks.length] = new Ranked();
        beyond.rank = -99;
        MathUtil.sort(0, ranks.length - 1, items);   // bounds are inclusive
        int[] sorted = {Integer.MIN_VALUE, -3, 0, 5, 5, 12, Integer.MAX_VALUE};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], items[i].rank);
        }
        assertTrue(items[ranks.length] == beyond);
    }
}
