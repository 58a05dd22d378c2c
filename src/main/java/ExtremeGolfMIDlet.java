/*
 * Starts the game by creating a GolfCanvas once, running it on its own thread and showing it. It
 * also supplies a helper that turns a resource of little-endian 16-bit pairs into an int array.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
* Launcher 
*/
public class ExtremeGolfMIDlet extends MIDlet implements CommandListener {

    private GolfCanvas game;
    private boolean firstStart = true;

    public final void startApp() {
        // Later calls only show the existing canvas again, so the game thread is started once.
        if (firstStart) {
            game = new GolfCanvas(this);
            try {
                Thread thread = new Thread(game);
                thread.start();
            } catch (Error e) {
                e.printStackTrace();
                destroyApp(false);
                notifyDestroyed();
            }
            firstStart = false;
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public final void pauseApp() {
        game.hideNotify();
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void commandAction(Command cmd, Displayable display) {
        // required by CommandListener, but not used here
    }

    /*
    * Reads a sequence of little-endian 16-bit values as integers from a file.
    * @return The values read, or null 
    */

    public static final int[] loadShorts(String filename) {
        final int LISTSIZE = 288;
        byte[] byteList = new byte[LISTSIZE];

        InputStream in = Object.class.getResourceAsStream(filename);

        try {
            // One read call of up to 288 bytes decides the length, so at most 144 values come back
            // and bytes beyond that read are ignored.
            int readCount;
            int finalList[] = 
            new int[(readCount = in.read(byteList)) >> 1];
            in.close();

            // Each pair is the low byte then the signed high byte, so values range from -32768 to
            // 32767; bytes 0x34, 0x12 give 4660 and 0xFF, 0xFF give -1.
            for (int count = 0; count < readCount; count += 2) {
                finalList[count >> 1] = 
                    byteList[count + 1] << 8 | byteList[count] & 255;
            }

            return finalList;
        } catch (IOException e) {
            return null;
        }
    }
}
