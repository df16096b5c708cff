/*
 * Holds an axis-aligned box with inclusive edges, its centre, its size and an angle value;
 * setBounds derives the edges and centre from a corner and a size, and contains tests whether one
 * box lies wholly inside another.
 */
package unnamed;

public final class Rect {

    public int left;
    public int top;
    public int right;
    public int bottom;
    public int centerX;
    public int centerY;
    public int width;
    public int height;
    public int angle;

    public Rect() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        centerX = 0;
        centerY = 0;
        width = 0;
        height = 0;
        angle = 0;
    }

    public final void copyFrom(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
        centerX = r.centerX;
        centerY = r.centerY;
        width = r.width;
        height = r.height;
        angle = r.angle;
    }

    /**
     * Edges are inclusive, so right is left + w - 1 and centerX is left + w / 2 rounded down: x =
     * 10 and w = 4 give right = 13 and centerX = 12.
     */
    public final void setBounds(int x, int y, int w, int h, int a) {
        left = x;
        top = y;
        right = left + w - 1;
        bottom = top + h - 1;
        centerX = left + w / 2;
        centerY = top + h / 2;
        width = w;
        height = h;
        angle = a;
    }

    public final boolean contains(Rect r) {
        // Shared edges still count as inside; angle plays no part in the test.
        if (r.left >= left && r.top >= top
                && r.right <= right && r.bottom <= bottom) {
            return true;
        }
        return false;
    }
}
