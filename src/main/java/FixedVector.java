/**
 * A 2-D vector of FixedMath values.
 */
public final class FixedVector {
    public long x;
    public long y;

    public final void set(FixedVector v) {
        x = v.x;
        y = v.y;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This becomes a - b.
     */
    public final void setDiff(FixedVector a, FixedVector b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    /**
     * This becomes this + v * s.
     */
    public final void addScaled(FixedVector v, long s) {
        x += FixedMath.mul(v.x, s);
        y += FixedMath.mul(v.y, s);
    }

    public final long dot(FixedVector v) {
        return FixedMath.mul(x, v.x) + FixedMath.mul(y, v.y);
    }

    public final void normalize() {
        double length = Math.sqrt((double) x * x + (double) y * y);
        if (length == 0) return;
        x = (long) Math.floor(x * (double) FixedMath.ONE / length + 0.5);
        y = (long) Math.floor(y * (double) FixedMath.ONE / length + 0.5);
    }

    /**
     * Writes the right-hand normal (y, -x) into dest.
     */
    public final void rightNormalTo(FixedVector dest) {
        dest.x = y;
        dest.y = -x;
    }
}
