/**
 * Fixed-point arithmetic, 16.16 in a long: one is 65536. Angles are in radians.
 */
public final class FixedMath {
    public static final int SHIFT = 16;
    public static final long ONE = 1L << SHIFT;

    private FixedMath() { }

    /**
     * Reads a decimal such as "-1.5" or "0.001", rounded to the nearest step.
     */
    public static long parse(String s) {
        boolean negative = s.startsWith("-");
        if (negative) s = s.substring(1);
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String fraction = dot < 0 ? "" : s.substring(dot + 1);
        long value = whole.length() == 0 ? 0 : Long.parseLong(whole) << SHIFT;
        if (fraction.length() > 0) {
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) scale *= 10;
            // The digits after the dot are scaled by 10 per digit and rounded half up: for "0.5",
            // (327680 + 5) / 10 = 32768, half of ONE; the sign is reapplied last, so "-1.5" gives
            // -98304.
            value += ((Long.parseLong(fraction) << SHIFT) + scale / 2) / scale;
        }
        return negative ? -value : value;
    }

    public static long fromWhole(long n) {
        return n << SHIFT;
    }

    public static long toWhole(long f) {
        return f >> SHIFT;
    }

    public static long mul(long a, long b) {
        // The raw product has 32 fraction bits and the shift restores 16: 2.0 times 1.5 is 131072
        // * 98304 >> 16 = 196608, which is 3.0.
        return (a * b) >> SHIFT;
    }

    public static long div(long a, long b) {
        // Pre-shifting the dividend keeps 16 fraction bits in the quotient; a zero divisor throws
        // ArithmeticException.
        return (a << SHIFT) / b;
    }

    public static long sin(long radians) {
        return (long) Math.floor(Math.sin((double) radians / ONE) * ONE + 0.5);
    }

    public static long cos(long radians) {
        return (long) Math.floor(Math.cos((double) radians / ONE) * ONE + 0.5);
    }

    /**
     * Rounds to the given number of decimal places.
     */
    public static long round(long f, int places) {
        long scale = 1;
        for (int i = 0; i < places; i++) scale *= 10;
        // Half of ONE, signed like f, rounds away from zero before truncation: 1.25 to one place
        // gives (81920 * 10 + 32768) / 65536 = 13, then 13 * 65536 / 10 = 85196, about 1.3.
        long scaled = f * scale + (f < 0 ? -ONE / 2 : ONE / 2);
        return (scaled / ONE) * ONE / scale;
    }

    /**
     * Two decimal places, such as "45.00" or "-1.50".
     */
    public static String format(long f) {
        // Rounds the magnitude to hundredths: 1.5 gives (98304 * 100 + 32768) >> 16 = 150, printed
        // as "1.50".
        long hundredths = (Math.abs(f) * 100 + ONE / 2) >> SHIFT;
        long rest = hundredths % 100;
        return (f < 0 ? "-" : "") + hundredths / 100 + (rest < 10 ? ".0" : ".") + rest;
    }
}
