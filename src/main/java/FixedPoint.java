/*
* Logic for handling FixedPoint math (8 fractional bits)
*/
public final class FixedPoint {

    /**
     * Holds the value times 256, so raw 384 is 1.5.
     */
    private long raw;

    public FixedPoint() {
        raw = 0;
    }

    public FixedPoint(FixedPoint src) {
        raw = src.raw;
    }

    /**
     * Takes a raw value, not a whole number: new FixedPoint(48) is 0.1875.
     */
    public FixedPoint(long rawValue) {
        raw = rawValue;
    }

    public final void add(FixedPoint src) {
        raw += src.raw;
    }

    public final void subtract(FixedPoint src) {
        raw -= src.raw;
    }

    public final void multiply(FixedPoint src) {
        // The product carries 16 fractional bits, so shifting by 8 restores the scale: 1.5 times 2
        // is 384*512>>8 = 768, that is 3.0.
        raw = raw * src.raw >> 8;
    }

    public final boolean isNegative() {
        if (raw < 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void negate() {
        raw = -raw;
    }

    public final void makeNegative() {
        if (raw > 0) {
            raw = -raw;
        }
    }

    public final void makeAbs() {
        if (raw < 0) {
            raw = -raw;
        }
    }

    public final int toInt() {
        // The arithmetic shift rounds toward negative infinity: raw -128 (-0.5) gives -1, whereas
        // absToInt gives 0.
        return (int)(raw >> 8);
    }

    public final int absToInt() {
        if (raw < 0) {
            return (int)(-raw >> 8);
        }

        return (int)(raw >> 8);
    }

    /**
     * Returns one of the two argument objects itself, and returns b only when it is strictly
     * smaller, so later changes to the result change that argument.
     */
    public static final FixedPoint min(FixedPoint a, FixedPoint b) {
        if (a.raw > b.raw) {
            return b;
        }

        return a;
    }

    public final FixedPoint absCopy() {
        if (raw < 0) {
            return new FixedPoint(-raw);
        }

        return new FixedPoint(raw);
    }
            
    public final void setWhole(long value) {
        raw = value << 8;
    }

    public final void set(FixedPoint src) {
        raw = src.raw;
    }

    public final void setRaw(long setValue) {
        raw = setValue;
    }

    public final long getRaw() {
        return raw;
    }
}
