/*
 * Runs small one-off particles that move by fixed-point velocity, animate from four image strips
 * and retire themselves. A caller starts one with setState, then calls update each tick to move,
 * age or clear it, and calls draw to blit its current cell relative to the world offset. Type -1
 * marks an idle effect that both methods skip. Types 6 and 7 are 8-pixel puffs, and other types
 * are 4-pixel specks pulled by a shared gravity.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallEffects {

    public int type;
    public FixedPoint posX;
    public FixedPoint posY;
    public FixedPoint velX;
    public FixedPoint velY;
    public int frame;
    private static Image sandImage = null;
    private static Image smokeImage = null;
    private static Image splashImage = null;
    private static Image steamImage = null;
    private static FixedPoint gravity = null;

    public BallEffects () {
        try {
            sandImage = Image.createImage("/Sand.png");
            smokeImage = Image.createImage("/Smoke.png");
            splashImage = Image.createImage("/Splash.png");
            steamImage = Image.createImage("/Steam.png");
        } catch (IOException e) {
        }

        // Raw 48 is 0.1875 pixels per tick, added to velY of specks.
        gravity = new FixedPoint(48);
        posX = new FixedPoint(0);
        posY = new FixedPoint(0);
        velX = new FixedPoint(0);
        velY = new FixedPoint(0);
        type = -1;
    }

    public final void clear() {
        setState(-1, new FixedPoint(0), new FixedPoint(0), new FixedPoint(
            0), new FixedPoint(0));
    }

    /**
     * Copies the values into this object's own FixedPoint fields, so later changes to the
     * arguments don't move the effect.
     */
    public final void setState(int type, FixedPoint posX, FixedPoint posY,
    FixedPoint velX, FixedPoint velY) {
        this.type = type;
        this.posX.set(posX);
        this.posY.set(posY);
        this.velX.set(velX);
        this.velY.set(velY);
        this.frame = 0;
    }

    public final void draw(Graphics g, int worldOffsetX, int worldOffsetY) {
        if (type < 0) {
            return;
        } else if (type == 6 || type == 7) {
            // Centres an 8x8 cell; frame n starts n*8 pixels into the strip and the clip shows
            // only that cell.
            int drawPosX = posX.toInt() - worldOffsetX - 4;
            int drawPosY = posY.toInt() - worldOffsetY - 4;
            int frameOffset = frame << 3;
            g.setClip(drawPosX, drawPosY, 8, 8);
            g.drawImage(type == 6 ? smokeImage : steamImage, drawPosX - frameOffset, drawPosY, Graphics.TOP | Graphics.LEFT);
        } else {
            int drawPosX = posX.toInt() - 2 - worldOffsetX;
            int drawPosY = posY.toInt() - 2 - worldOffsetY;
            // Types 0-2 use splash cell type*4 and others use sand cell (type-3)*4, so type 4
            // starts 4 pixels in.
            int frameOffset = type <= 2 ? type << 2 : type - 3 << 2;
            g.setClip(drawPosX, drawPosY, 4, 4);
            g.drawImage(type <= 2 ? splashImage : sandImage, drawPosX - frameOffset, 
            drawPosY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void update(Course course) {
        if (type < 0) {
            return;
        }

        posX.add(velX);
        posY.add(velY);

        // Smoke is cleared after frame 5. Once course.isPassable accepts its new position, it
        // turns into steam, which restarts at frame 0 and rises 3 pixels per tick.
        if (type == 6) {
            frame++;
            if (frame > 5) {
                clear();
            } else if (course.isPassable(posX, posY)) {
                type = 7;
                frame = 0;
                velX.setWhole(0);
                velY.setWhole(-3);
            }
        } else if (type == 7) {
            frame++;
            if (frame > 5) {
                clear();
            }
        } else {
            // Types 0-2 are cleared once y reaches 310; until then they fall and are handed to
            // course.applyHazard.
            if (type <= 2) {
                if (posY.toInt() >= 310) {
                    clear();
                    return;
                }

                velY.add(gravity);
                course.applyHazard(this);
                return;
            }

            // Other specks are cleared on a passable position only while not rising, so one moving
            // upward through it survives.
            if (course.isPassable(posX, posY)) {
                if (!velY.isNegative()) {
                    clear();
                    return;
                }
            }

            velY.add(gravity);
        }
    }
}
