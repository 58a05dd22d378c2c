import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

/*
* Interface for sound effects. 
*/
public final class SoundManager {

    /*
    * Whether sound effect playback is enabled. 
    */
    private static boolean enabled;

    /*
    * Sound objects 
    */
    private static Sound[] sounds;

    /*
    * Allocates array of sound objects, loads sound resources and
    * disables playback.
    */
    public static final void load() {
        // The play methods rely on these fixed slots: 0 hit, 1 perfect hit, 2 in hole, 3 miss, 4
        // win jingle.
        sounds = new Sound[5];
        
        loadSound(0, "/BallHit.rng");
        loadSound(1, "/BallHitPerfect.rng");
        loadSound(2, "/InHole.rng");
        loadSound(3, "/MissHit.rng");
        loadSound(4, "/WinJingle.rng");

        // Playback is off after every load, whatever it was before; toggle() turns it on.
        enabled = false;
    }

    /*
    * Indicates whether or not sound is enabled or disabled.
    * @return true if enabled, false otherwise
    */
    public static final boolean isEnabled() {
        return enabled;
    }

    /*
    * Toggles the state of sound effect playback.
    */
    public static final void toggle() {
        enabled = !enabled;
    }

    /*
    * Plays the ball hit sound.
    */
    public static final void playBallHit() {
        if (enabled) {
            // A slot stays null when its resource failed to load, so playback is skipped.
            if (sounds[0] != null) {
                try {
                    // Playback errors are swallowed so a failing sound never interrupts the game.
                    sounds[0].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the perfect ball hit sound.
    */
    public static final void playBallHitPerfect() {
        if (enabled) {
            if (sounds[1] != null) {
                try {
                    sounds[1].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the win jingle sound.
    */
    public static final void playWinJingle() {
        if (enabled) {
            if (sounds[4] != null) {
                try {
                    sounds[4].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the miss sound. 
    */
    public static final void playMiss() {
        if (enabled) {
            if (sounds[3] != null) {
                try {
                    sounds[3].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the miss sound. 
    */
    public static final void playMissSecond() {
        if (enabled) {
            if (sounds[3] != null) {
                try {
                    sounds[3].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the miss sound. 
    */
    public static final void playMissThird() {
        if (enabled) {
            if (sounds[3] != null) {
                try {
                    sounds[3].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Plays the hole in sound. 
    */
    public static final void playInHole() {
        if (enabled) {
            if (sounds[2] != null) {
                try {
                    sounds[2].play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
    * Loads a sound definition file from resources. 
    */
    public static final void loadSound(int idx, String filename) {
        // The resource is taken from a single read of up to 256 bytes, so anything longer is cut
        // off.
        final int LISTSIZE = 0x100;
        byte[] byteList = new byte[LISTSIZE];

        byte finalList[];

        InputStream in = Object.class.getResourceAsStream(filename);

        try {
            int readCount;
            finalList = 
            new byte[(readCount = in.read(byteList))];
            in.close();

            // Copied into an exact-length array because Sound takes the whole array as tone data.
            for (int count = 0; count < readCount; count++) {
                finalList[count] = byteList[count];
            }

            final byte GAIN = 80;

            sounds[idx] = new Sound(finalList, Sound.FORMAT_TONE);
            sounds[idx].setGain(GAIN);
        } catch (IOException e) {
            // A null slot makes every play method skip this sound.
            sounds[idx] = null;
        }
    }
}
