package unnamed;

public final class ValuePair {

    public int computed;

    public int primary;

    public int secondary;

    public int tertiary;

    public int quaternary;

    public int quinary;

    public int senary;


    public final void compute(int x, int y, int angle) {
        computed = HoleScreen.computeSlopeAngle(x, y, angle);
    }


    public final int pickSecondary(int threshold) {
        int result;
        return result = threshold < 2138614 ? secondary : primary;
    }


    public final int pickTertiary(int threshold) {
        int result;
        return result = threshold < 2138614 ? senary : tertiary;
    }

}
