/*
 * Simulates and draws one golf ball using FixedPoint position, velocity and acceleration. strike
 * sets the velocity from entry dirIndex of two 32-entry tables, scaled by power. Each update call
 * then applies the wind from a WindIndicator and a growing vertical acceleration, integrating into
 * velocity and position until the ball is sunk. launch calls reset to clear the motion and then
 * places the ball at whole coordinates. The sunk and holed flags stop draw from painting the ball,
 * and sunk also stops update.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallPhysics {
    /**
     * Static, so every instance shares one image. Each constructor reloads it, and a failed load
     * leaves whatever value it held before, which is null if nothing has loaded yet.
     */
    private static Image ballImage = null;
    private static int[] cosTable = {256, 253, 248, 241, 231, 220, 206, 190, 172, 152, 132, 109, 86, 62, 37, 12, -12, -37, -62, -86, -109, -132, -152, -172, -190, -206, -220, -231, -241, -248, -253, -256};
    private static int[] sinTable = {-13, -38, -62, -86, -109, -132, -153, -172, -190, -206, -220, -231, -241, -248, -253, -256, -256, -253, -248, -241, -231, -220, -206, -190, -172, -153, -132, -109, -86, -62, -38, -13};
    /**
     * Static and reassigned by every constructor. update adds it to accelY, so no update may run
     * before some BallPhysics has been built.
     */
    private static FixedPoint unitScale = null;

    public boolean settled;
    public boolean inBunker;
    public boolean holed;
    public boolean perfectHit;
    public boolean locked;
    public boolean sunk;
    public FixedPoint accelX;
    public FixedPoint accelY;
    public FixedPoint velX;
    public FixedPoint velY;
    public FixedPoint posX;
    public FixedPoint posY;

    public BallPhysics() {
        try {
            ballImage = Image.createImage("/Ball.png");
        } catch (IOException ex) {
        }
        accelX = new FixedPoint();
        accelY = new FixedPoint();
        velX = new FixedPoint();
        velY = new FixedPoint();
        posX = new FixedPoint();
        posY = new FixedPoint();
        unitScale = new FixedPoint(1);
    }

    public final void launch(int x, int y) {
        reset();
        posX.setWhole(x);
        posY.setWhole(y);
        sunk = false;
        inBunker = false;
        holed = false;
        locked = false;
    }

    /**
     * The 5 by 5 image is offset 2 left and 3 up from the position. inBunker shows only its top 2
     * rows.
     */
    final void draw(Graphics g, int scrollX, int scrollY) {
        if (sunk || holed) {
            return;
        }
        int x = posX.toInt() - 2 - scrollX;
        int y = posY.toInt() - 3 - scrollY;
        g.setClip(x, y, 5, inBunker ? 2 : 5);
        g.drawImage(ballImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void update(WindIndicator wind) {
        if (sunk) {
            return;
        }

        // A locked ball keeps its last velocity: acceleration and velocity stop changing, but
        // position still advances below.
        if (!locked) {
            // accelX is replaced by the wind on each call, while accelY accumulates. After n
            // unlocked calls since strike, accelY equals n times unitScale, so velY changes faster
            // every frame.
            accelX.set(wind.getWind());
            accelY.add(unitScale);
            velX.add(accelX);
            velY.add(accelY);
        }

        posX.add(velX);
        posY.add(velY);
    }

    public final void reset() {
        velX.setWhole(0);
        velY.setWhole(0);
        accelX.setWhole(0);
        accelY.setWhole(0);
        // Leaves position and every flag except settled untouched; launch relies on this and sets
        // the other flags itself.
        settled = true;
    }

    /**
     * Out-of-range indices clamp instead of throwing: -4 reads entry 0 and 40 reads entry 31.
     */
    public static final FixedPoint cosFixed(int in) {
        if (in < 0) {
            in = 0;
        } else if (in >= 32) {
            in = 31;
        }
        return new FixedPoint(cosTable[in]);
    }

    public static final FixedPoint sinFixed(int in) {
        if (in < 0) {
            in = 0;
        } else if (in >= 32) {
            in = 31;
        }
        return new FixedPoint(sinTable[in]);
    }

    /**
     * A negative dirIndex mirrors only the horizontal part. For example, -5 gives -cosTable[5] =
     * -220 and sinTable[5] = -132, and both are then multiplied by power.
     */
    public final void strike(int dirIndex, FixedPoint power, boolean perfectHit) {
        boolean flip = false;
        if (dirIndex < 0) {
            flip = true;
            dirIndex = -dirIndex;
        }

        if (dirIndex > 31) {
            dirIndex = 31;
        }

        // Zeroing acceleration here makes the first update after a strike start accelY at one
        // unitScale.
        accelX.setWhole(0);
        accelY.setWhole(0);
        velX.set(new FixedPoint(flip ? -cosTable[dirIndex] : cosTable[dirIndex]));
        velY.set(new FixedPoint(sinTable[dirIndex]));
        velX.multiply(power);
        velY.multiply(power);
        settled = false;
        sunk = false;
        inBunker = false;
        holed = false;
        this.perfectHit = perfectHit;
    }
}
