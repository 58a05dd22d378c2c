/*
 * Keeps the unlock flags, a best score for each of three ids and a snapshot of a game in progress
 * in static fields, mirrored into one record of the "Progress" record store. reset reads record 1
 * into the fields, or on first run adds the current defaults as that record. Each new unlock, each
 * improved score and each pullFromGame rewrites the whole record through saveProgress. resumeGame
 * copies the snapshot back into a GolfCanvas, its world, its scorecard and Course.barValues.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
* Logic for handling saved progress and high scores 
*/
public final class ProgressStore {

    /**
     * Bits 0x01, 0x02 and 0x04 are set by unlockMedium, unlockHard and unlockExtreme and stored
     * at byte 0 of the record.
     */
    private static byte unlockFlags = 0;
    /**
     * Defaults -4, -6 and -8 stand until loadProgress reads saved values, and recordScore replaces
     * one only with a strictly lower score.
     */
    private static int bestScore0 = -4;
    private static int bestScore1 = -6;
    private static int bestScore2 = -8;
    /**
     * The fields from mode to seed form the saved-game snapshot that pullFromGame fills and
     * resumeGame reads.
     */
    public static byte mode = 0;
    /**
     * A value below 18 marks a saved game for hasSavedGame, so the default 18 means none.
     */
    public static byte holeCount = 18;
    public static int golferX = 0;
    public static int shotCount = 0;
    public static int ballX = 0;
    public static int ballY = 0;
    public static byte optionA = 1;
    public static byte optionB = 1;
    public static byte optionC = 2;
    public static byte optionD = 2;
    public static byte optionE = 2;
    public static byte optionF = 1;
    public static byte optionG = 2;
    public static byte optionH = 1;
    public static long seed = 0x0000000000000000L;

    /*
    * Resets internal return flags bitmask and loads stored progress
    */
    public static final void reset() {
        // Clearing the flags first means a failed load leaves everything locked, while the other
        // fields keep their current values.
        unlockFlags = 0;
        loadProgress();
    }

    /*
    * unlockFlags bit 1
    */

    public static final boolean isMediumUnlocked() {
        if ((unlockFlags & 0x01) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void unlockMedium() {
        // Saves only when the bit was clear, so repeated unlocks don't rewrite the store.
        if ((unlockFlags & 0x01) == 0) {
            unlockFlags |= 0x01;
            saveProgress();
        }
    }

    /*
    * unlockFlags bit 2
    */

    public static final boolean isHardUnlocked() {
        if ((unlockFlags & 0x02) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void unlockHard() {
        if ((unlockFlags & 0x02) == 0) {
            unlockFlags |= 0x02;
            saveProgress();
        }
    }

    /*
    * unlockFlags bit 3
    */

    public static final boolean isExtremeUnlocked() {
        if ((unlockFlags & 0x04) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void unlockExtreme() {
        if ((unlockFlags & 0x04) == 0) {
            unlockFlags |= 0x04;
            saveProgress();
        }
    }

    /*
    * Updates the best score if the value passed in is lower than what is
    * currently stored, and saves it.
    * @return true if the best score was replaced
    */

    public static final boolean recordScore(int id, int score) {
        // Ids other than 0, 1 and 2 change nothing and return false, and an equal score does not
        // count as an improvement.
        switch (id) {
            case 0:
                if (score < bestScore0) {
                    bestScore0 = score;
                    saveProgress();
                    return true;
                }
                break;
            case 1:
                if (score < bestScore1) {
                    bestScore1 = score;
                    saveProgress();
                    return true;
                }
                break;
            case 2:
                if (score < bestScore2) {
                    bestScore2 = score;
                    saveProgress();
                    return true;
                }
                break;
        }

        return false;
    }

    public static final int getEasyBeatScore() {
        return bestScore0;
    }

    public static final int getMediumBeatScore() {
        return bestScore1;
    }

    public static final int getHardBeatScore() {
        return bestScore2;
    }

    /**
     * True after pullFromGame saved a holeNumber of 18 or less, since it stores holeNumber - 1.
     */
    static final boolean hasSavedGame() {
        if (holeCount < 18) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resumeGame(GolfCanvas mainGame) {
        mainGame.mode = mode;
        // holeCount travels to the game as holeNumber, and pullFromGame stores holeNumber - 1
        // back.
        mainGame.holeNumber = holeCount;

        mainGame.world.golferX = golferX;
        mainGame.world.shotCount = shotCount;
            
        mainGame.world.ball.posX.setWhole(ballX);
        mainGame.world.ball.posY.setWhole(ballY);

        // Each mode gives scoreCard.setup a different last argument: 0 gives 4, 1 gives 2, 2 gives
        // 0 and 3 gives 1. Any other mode skips setup.
        switch (mode) {
            case 0:
                mainGame.scoreCard.setup(
                GolfCanvas.smallFont, mainGame.screenWidth, 4);
                break;
            case 1:
                mainGame.scoreCard.setup(
                    GolfCanvas.smallFont, mainGame.screenWidth, 2);
                break;
            case 2:
                mainGame.scoreCard.setup(
                    GolfCanvas.smallFont, mainGame.screenWidth, 0);
                break;
            case 3:
                mainGame.scoreCard.setup(
                    GolfCanvas.smallFont, mainGame.screenWidth, 1);
        }
        
        // Adds holes 0 to holeCount - 1 to the scorecard, one addHole call per hole, after the
        // mode-specific setup above.
        for (int count = 0; count < holeCount; count++) {
            mainGame.scoreCard.addHole(mainGame.world, count);
        }

        // Restores the eight bar settings and GolfCanvas.seed; the seed comes back holding only
        // what the record kept of it.
        Course.barValues[0] = optionA;
        Course.barValues[1] = optionB;
        Course.barValues[2] = optionC;
        Course.barValues[3] = optionD;
        Course.barValues[4] = optionE;
        Course.barValues[5] = optionF;
        Course.barValues[6] = optionG;
        Course.barValues[7] = optionH;
        GolfCanvas.seed = seed;
    }

    public static final void pullFromGame(GolfCanvas mainGame) {
        mode = (byte)mainGame.mode;
        // Subtraction binds tighter than &, so this is (holeNumber - 1) & 0xFF; holeNumber 0
        // stores 255, which the byte cast makes -1.
        holeCount = (byte)(0xFF & mainGame.holeNumber - 1);
        golferX = mainGame.world.golferX;
        shotCount = mainGame.world.shotCount;
        // The ball position is saved as whole pixels, dropping the 8 fractional bits, and
        // resumeGame restores it with setWhole.
        ballX = mainGame.world.ball.posX.toInt();
        ballY = mainGame.world.ball.posY.toInt();

        // Each bar value keeps only its low 8 bits, so 200 is stored as -56.
        optionA = (byte)(0xFF & Course.barValues[0]);
        optionB = (byte)(0xFF & Course.barValues[1]);
        optionC = (byte)(0xFF & Course.barValues[2]);
        optionD = (byte)(0xFF & Course.barValues[3]);
        optionE = (byte)(0xFF & Course.barValues[4]);
        optionF = (byte)(0xFF & Course.barValues[5]);
        optionG = (byte)(0xFF & Course.barValues[6]);
        optionH = (byte)(0xFF & Course.barValues[7]);
        seed = GolfCanvas.seed;

        // Rewrites the whole record with the new snapshot, including the unlock flags and best
        // scores.
        saveProgress();
    }

    /*
    * Loads progress from local persistent storage, creating the record
    * with the current values if none exists yet.
    */
    private static final void loadProgress() {
        try {
            RecordStore rsProgressData;
            
            // Opening with create set to true makes the store if it is absent, so zero records
            // means first run.
            if ((rsProgressData = 
              RecordStore.openRecordStore("Progress", true)).getNumRecords()
              == 0) {
                // Record layout, 28 bytes: 0 flags; 1-6 the three best scores, high byte first; 7
                // mode; 8 holeCount; 9-16 golferX, shotCount, ballX, ballY, high byte first; 17-24
                // options A-H; 25-27 the low 24 bits of seed. saveProgress and the read
                // branch must use the same layout.
                byte[] initData = new byte[28];
    
                initData[0] = unlockFlags;
                // Each 16-bit field keeps only its low 16 bits: -4 is 0xFFFC, stored as bytes 0xFF
                // and 0xFC.
                initData[1] = (byte)((bestScore0 & 0xFF00) >> 8);
                initData[2] = (byte)(bestScore0 & 0x00FF);
                initData[3] = (byte)((bestScore1 & 0xFF00) >> 8);
                initData[4] = (byte)(bestScore1 & 0x00FF);
                initData[5] = (byte)((bestScore2 & 0xFF00) >> 8);
                initData[6] = (byte)(bestScore2 & 0x00FF);
                initData[7] = mode;
                initData[8] = holeCount;
                initData[9] = (byte)((golferX & 0xFF00) >> 8);
                initData[10] = (byte)(golferX & 0x00FF);
                initData[11] = (byte)((shotCount & 0xFF00) >> 8);
                initData[12] = (byte)(shotCount & 0x00FF);
                initData[13] = (byte)((ballX & 0xFF00) >> 8);
                initData[14] = (byte)(ballX & 0x00FF);
                initData[15] = (byte)((ballY & 0xFF00) >> 8);
                initData[16] = (byte)(ballY & 0x00FF);
                initData[17] = optionA;
                initData[18] = optionB;
                initData[19] = optionC;
                initData[20] = optionD;
                initData[21] = optionE;
                initData[22] = optionF;
                initData[23] = optionG;
                initData[24] = optionH;
                // Only the low 24 bits of seed are stored.
                initData[25] = (byte)
                    ((seed & 0xFF0000) >> 16);
                initData[26] = (byte)
                    ((seed & 0x00FF00) >> 8);
                initData[27] = (byte)
                    (seed & 0x0000FF);

                rsProgressData.addRecord(initData, 0, 28);
    
                rsProgressData.closeRecordStore();
            } else {
                // Record 1 is the one added on first run, since record IDs in a new store start at
                // 1.
                byte[] progress = rsProgressData.getRecord(1);
    
                rsProgressData.closeRecordStore();

                unlockFlags = progress[0];
                // The high byte is signed, so these values sign-extend: bytes 0xFF, 0xFC read back
                // as (-1 << 8) | 252 = -4.
                bestScore0 = (progress[1] << 8) | 0x00FF & progress[2];
                bestScore1 = (progress[3] << 8) | 0x00FF & progress[4];
                bestScore2 = (progress[5] << 8) | 0x00FF & progress[6];
                mode =  progress[7];
                holeCount = progress[8];
                golferX = (progress[9] << 8) | 0x00FF & progress[10];
                shotCount = (progress[11] << 8) | 0x00FF & progress[12];
                // ballX and ballY mask the high byte, so they read back as 0 to 65535 without sign
                // extension, unlike the fields above; the shift binds tighter than &.
                ballX = 0xFF00 & progress[13] << 8 |
                    0x00FF & progress[14];
                ballY = 0xFF00 & progress[15] << 8 |
                    0x00FF & progress[16];
                optionA = progress[17];
                optionB = progress[18];
                optionC = progress[19];
                optionD = progress[20];
                optionE = progress[21];
                optionF = progress[22];
                optionG = progress[23];
                optionH = progress[24];
                // Rebuilds a non-negative seed of at most 0xFFFFFF from three bytes.
                seed = 0xFF0000 & progress[25] << 16 |
                    0x00FF00 & progress[26] << 8 |
                    0x0000FF & progress[27];
            }
        } catch (RecordStoreException e) {
            // A record store failure is printed, and the fields keep the values they had before
            // the call.
            e.printStackTrace();
        }
    }

    /**
     * Overwrites record 1 with setRecord instead of adding a record, so it depends on loadProgress
     * having created that record. Failures are printed and leave the in-memory fields as set.
     */
    private static final void saveProgress() {
        try {
            RecordStore rsProgressData = 
                RecordStore.openRecordStore(
                    "Progress", true);

            byte[] progress = new byte[28];

            progress[0] = unlockFlags;
            progress[1] = (byte)((bestScore0 & 0xFF00) >> 8);
            progress[2] = (byte)(bestScore0 & 0x00FF);
            progress[3] = (byte)((bestScore1 & 0xFF00) >> 8);
            progress[4] = (byte)(bestScore1 & 0x00FF);
            progress[5] = (byte)((bestScore2 & 0xFF00) >> 8);
            progress[6] = (byte)(bestScore2 & 0x00FF);
            progress[7] = mode;
            progress[8] = holeCount;
            progress[9] = (byte)((golferX & 0xFF00) >> 8);
            progress[10] = (byte)(golferX & 0x00FF);
            progress[11] = (byte)((shotCount & 0xFF00) >> 8);
            progress[12] = (byte)(shotCount & 0x00FF);
            progress[13] = (byte)((ballX & 0xFF00) >> 8);
            progress[14] = (byte)(ballX & 0x00FF);
            progress[15] = (byte)((ballY & 0xFF00) >> 8);
            progress[16] = (byte)(ballY & 0x00FF);
            progress[17] = optionA;
            progress[18] = optionB;
            progress[19] = optionC;
            progress[20] = optionD;
            progress[21] = optionE;
            progress[22] = optionF;
            progress[23] = optionG;
            progress[24] = optionH;
            progress[25] = (byte)((seed & 0xFF0000) >> 16);
            progress[26] = (byte)((seed & 0x00FF00) >> 8);
            progress[27] = (byte)(seed & 0x0000FF);

            rsProgressData.setRecord(1, progress, 0, 28);

            rsProgressData.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
