/*
 * Drives and draws the shot power bar. update runs each frame with whether the swing key is down
 * and returns true once the shot locks. Power charges upward, and a press stores that level in
 * meterPos and starts power falling back. A second press with power between -18 and 18 locks the
 * shot; pressing outside that range, or falling past -20, stops the meter, after which power
 * drains to -20 and then locks. swing holds power's magnitude divided by four, negated for
 * negative power. A shared bob frame animates the arrows drawn by drawArrows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PowerMeter {
    /**
     * Sixteen offsets rising from 0 to 5 and back, indexed by bobFrame.
     */
    public static final byte[] bobTable = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3, 2, 1, 0};
    private static Image aimImage = null;
    private static Image arrowImage = null;
    private static Image barImage = null;
    private static Image markerImage = null;
    private static Image maxImage = null;
    private static Image labelImage = null;
    /**
     * Static but rebuilt by every constructor, so all meters share the latest pair.
     */
    private static FixedPoint chargeStep;
    private static FixedPoint releaseStep;
    private boolean locked;

    public FixedPoint power;
    /**
     * Static, so every meter and every drawArrows caller sees one frame. advanceBob wraps it from
     * 15 back to 0.
     */
    public static int bobFrame;
    public int phase;
    public boolean stopped;
    public FixedPoint meterPos;
    public int swing;

    public PowerMeter() {
        try {
            aimImage = Image.createImage("/PowerAim.png");
            arrowImage = Image.createImage("/PowerArrow.png");
            barImage = Image.createImage("/PowerBar.png");
            markerImage = Image.createImage("/PowerMarker.png");
            maxImage = Image.createImage("/PowerMax.png");
            labelImage = Image.createImage("/PowerLabel.png");
        } catch (IOException ex) {
        }

        power = new FixedPoint(0L);
        meterPos = new FixedPoint(0L);
        chargeStep = new FixedPoint(2 << 8);
        releaseStep = new FixedPoint(2 << 8 | 128);

        reset();
    }

    public final void reset() {
        power.setWhole(0);
        // -20 is not above 0, so draw shows no marker until update sets one.
        meterPos.setWhole(-20);
        swing = 1;
        phase = 1;
        bobFrame = 0;
        locked = false;
        stopped = false;
    }

    public final void draw(Graphics g, int w, int h) {
        int cur = power.toInt();
        int mark = meterPos.toInt();

        // The bar is 120 pixels wide and centred. Its top is 15 pixels plus one small-font height
        // above the bottom edge.
        int x = (w >> 1) - 60;
        int y = (h - 15) - (GolfCanvas.smallFont.getHeight());
        g.setClip(x, y, 120, 6);
        g.drawImage(barImage, x, y, Graphics.TOP | Graphics.LEFT);

        // Zero sits at x + 22. Positive power fills right by cur pixels. Negative power, clamped
        // at -20, fills left; for example, cur -8 clips from x + 14 with width 8. The image drawn
        // 5 higher shows its rows 6 to 9 in the clip.
        if (cur < 0) {
            if (cur < -20) {
                cur = -20;
            }
            g.setClip(x + 20 + 2 + cur, y + 1, -cur, 4);
            g.drawImage(barImage, x, y - 5, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x + 20 + 2, y + 1, cur, 4);
            g.drawImage(barImage, x, y - 5, Graphics.TOP | Graphics.LEFT);
        }

        x += 21 - (aimImage.getWidth() >> 1);
        y += 6;
        g.setClip(x, y, aimImage.getWidth(), 7);
        g.drawImage(aimImage, x, y, Graphics.TOP | Graphics.LEFT);

        x += 51 + (aimImage.getWidth() >> 1);
        g.setClip(x, y, 46, 7);
        g.drawImage(labelImage, x, y, Graphics.TOP | Graphics.LEFT);

        if (stopped) {
            return;
        }
        x -= 72;
        y -= 6;

        // A mark above 91 shows the max image at the bar's right end, and a mark from 1 to 91
        // shows the marker at x + 20 + mark.
        if (mark > 91) {
            g.setClip(x + 111, y - 2, 11, 10);
            g.drawImage(maxImage, x + 111, y - 2, Graphics.TOP | Graphics.LEFT);
        } else if (mark > 0) {
            g.setClip(x + 20 + mark, y - 3, 5, 14);
            g.drawImage(markerImage, x + 20 + mark, y - 3, Graphics.TOP | Graphics.LEFT);
        }

        // swing is 0 when the magnitude of power is below 4, so a locked shot that close to zero
        // shows a marker at the zero point.
        if (locked && swing == 0) {
            g.setClip(x + 20 - 2, y - 3, 5, 14);
            g.drawImage(markerImage, x + 20 - 2, y - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void advanceBob() {
        if (++bobFrame == 16) {
            bobFrame = 0;
        }
    }

    public static final void drawArrows(Graphics g, int centerX, int top, int height, boolean showTop, boolean showBottom, int screenHeight) {
        // Shifts left 5 so that the 9-pixel arrow centres on centerX. With top 0 and height equal
        // to the screen height, the top arrow clamps to y 5 and the bottom arrow to screenHeight -
        // 15, before the bob offset.
        centerX -= 5;
        if (showTop) {
            int y = top - 10;
            if (y < 5) {
                y = 5;
            }
            y -= bobTable[bobFrame];
            g.setClip(centerX, y, 9, 10);
            g.drawImage(arrowImage, centerX, y - 9, Graphics.TOP | Graphics.LEFT);
        }
        if (showBottom) {
            int y = top + height + 2;
            int limit = screenHeight - 15;
            if (y > limit) {
                y = limit;
            }
            y += bobTable[bobFrame];
            g.setClip(centerX, y, 9, 10);
            g.drawImage(arrowImage, centerX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean update(boolean swingPressed) {
        if (!locked) {
            if (!stopped) {
                if (phase == 1) {
                    // The first press freezes the current power into meterPos and starts the
                    // return phase.
                    if (swingPressed) {
                        meterPos.set(power);
                        phase = -1;
                    } else if (power.toInt() < 98) {
                        power.add(chargeStep);
                        // Above 91 the bar charges at double speed.
                        if (power.toInt() > 91) {
                            power.add(chargeStep);
                        }
                    } else {
                        // Reaching 98 without a press locks the shot at once. For example, power
                        // 98 gives swing 24.
                        stopped = true;
                        locked = true;
                        swing = power.absToInt() >> 2;
                        meterPos.setWhole(10);
                    }
                } else if (phase == -1) {
                    // For example, power -10 gives 10 >> 2 = 2, negated to -2.
                    swing = power.absToInt() >> 2;
                    if (power.isNegative()) {
                        swing = -swing;
                    }

                    // Power falls while the key is up. A press with power from -18 to 18 locks the
                    // shot; a press outside that range, or falling to -20 or below, sets stopped.
                    if (!swingPressed && power.toInt() > -20) {
                        power.subtract(releaseStep);
                    } else if ((!swingPressed || power.toInt() <= 18) && power.toInt() >= -18) {
                        locked = true;
                        if (meterPos.toInt() > 91) {
                            meterPos.setWhole(98);
                        }
                    } else {
                        stopped = true;
                    }
                }
            } else {
                swing = power.absToInt() >> 2;
                if (power.isNegative()) {
                    swing = -swing;
                }

                // Once stopped, power drains three steps per frame, and at -20 the marker moves to
                // 10 and the shot locks.
                if (power.toInt() > -20) {
                    power.subtract(releaseStep);
                    power.subtract(releaseStep);
                    power.subtract(releaseStep);
                } else {
                    meterPos.setWhole(10);
                    locked = true;
                }
            }
        }
        return locked;
    }
}
