/*
 * Holds the wind as a strength from 0 to 6, where 3 means zero wind, and uses a seed to vary it.
 * stepSeed, called by GolfCanvas when a hole starts, may flip reversed and mirror strength into
 * the other half. stepDirection, called every tick, counts down a seed-derived delay and then
 * moves strength one step within its current half: 0 to 3 normally, 3 to 6 when reversed. getWind
 * maps strength to a FixedPoint from -3 to 3, and draw shows one arrow per step away from 3.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WindIndicator {
    private static Image windImage = null;
    /**
     * Slots 0 to 6 hold -3 to 3, matching strength's range.
     */
    private static FixedPoint[] windTable = null;

    private boolean reversed;
    private boolean rising;
    public int strength;
    private int countdown;
    public static long seed;


    public final void init() {
        try {
            windImage = Image.createImage("/Wind.png");
        } catch (IOException ex) {
        }
        // Every init restarts the same seed sequence. countdown takes the low five bits, which is
        // 0 to 31 ticks.
        seed = -1200383959L;
        strength = 3;
        countdown = (int) (seed & 0x1F);
        reversed = false;
        rising = true;
        windTable = new FixedPoint[0xF];
        windTable[0] = new FixedPoint(-3);
        windTable[1] = new FixedPoint(-2);
        windTable[2] = new FixedPoint(-1);
        windTable[3] = new FixedPoint(0);
        windTable[4] = new FixedPoint(1);
        windTable[5] = new FixedPoint(2);
        windTable[6] = new FixedPoint(3);
    }

    public final void stepSeed() {
        // The new top bit is the inverse of the old low bit, for example 1 when the low bit was 0.
        // Later reads use only the low five bits.
        long tail = ~(seed & 1);
        // An odd low bit flips reversed and mirrors strength into the new half. For example,
        // strength 1 becomes 5 when reversed turns true.
        if ((seed & 1) != 0) {
            reversed = !reversed;
            if (reversed) {
                if (strength < 3) {
                    strength = 6 - strength;
                }
            } else if (strength > 3) {
                strength = 6 - strength;
            }
        }
        // rotate the seed right by one bit, inverting the bit shifted in
        seed = (tail << 31) | ((seed >> 1) & 0x7FFFFFFF);
    }

    final void draw(Graphics g, GolfCanvas canvas) {
        int y = GolfCanvas.smallFont.getBaselinePosition() + 4;
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        GolfPlayScreen.drawSmallText(g, "WIND", canvas.screenWidth - GolfCanvas.smallFont.stringWidth("WIND"), 1, 0xFFFFFF, 0);

        if (strength == 3) {
            return;
        }

        int count;
        int x;
        int step;
        int offset;
        // Arrows start at width - 24 stepping right for strength above 3, or at width - 14
        // stepping left below 3. The -8 offset under an 8-pixel clip shows the image's columns 8
        // to 15, while offset 0 shows columns 0 to 7.
        if (strength > 3) {
            count = strength - 3;
            x = canvas.screenWidth - 24;
            step = 5;
            offset = -8;
        } else {
            count = 3 - strength;
            x = canvas.screenWidth - 14;
            step = -5;
            offset = 0;
        }

        for (int i = 0; i < count; i++) {
            g.setClip(x, y, 8, 15);
            g.drawImage(windImage, x + offset, y, Graphics.TOP | Graphics.LEFT);
            x += step;
        }
    }

    public final void stepDirection() {
        if (countdown == 0) {
            // Consumes two seed bits at once. (tail & 3) is 0 only when both low bits of seed were
            // 1, and then the direction flips.
            long tail = ~(seed & 3);
            seed = (tail << 30) | ((seed >> 2) & 0x3FFFFFFF);
            if ((tail & 3) == 0) {
                rising = !rising;
            }

            // At the edge of its half (6 or 3 when reversed, 3 or 0 otherwise), strength reverses
            // direction instead of moving, so it never leaves that half.
            if (reversed) {
                if (rising) {
                    if (strength == 6) {
                        rising = false;
                    } else {
                        strength = strength + 1;
                    }
                } else if (strength == 3) {
                    rising = true;
                } else {
                    strength = strength - 1;
                }
            } else if (rising) {
                if (strength == 3) {
                    rising = false;
                } else {
                    strength = strength + 1;
                }
            } else if (strength == 0) {
                rising = true;
            } else {
                strength = strength - 1;
            }

            // The next move waits 0 to 31 ticks, taken from the shifted seed.
            countdown = (int) (seed & 0x1F);
        } else {
            countdown--;
        }
    }

    public final FixedPoint getWind() {
        return windTable[strength];
    }

    public static final long getSeed() {
        return seed;
    }
}
