/*
 * Holds a computed speed and six stored ints. distance and spin each choose between two of those
 * ints based on a threshold.
 */
package unnamed;

public final class ValuePair {

    public int speed;

    public int primary;

    public int secondary;

    public int tertiary;

    public int quaternary;

    public int quinary;

    public int senary;


    public final void solve(int x, int y, int angle) {
        speed = HoleScreen.computeSlopeAngle(x, y, angle);
    }


    public final int distance(int threshold) {
        // Below 2138614 it returns secondary, otherwise primary.
        return threshold < 2138614 ? secondary : primary;
    }


    public final int spin(int threshold) {
        return threshold < 2138614 ? senary : tertiary;
    }

}
