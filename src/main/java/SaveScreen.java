/*
 * Loads the first record of the "gamedata" store into detectedCount and totalTime, swallowing any
 * read failure.
 */
import javax.microedition.rms.RecordStore;

public class SaveScreen extends GameScreen2 {

    public int detectedCount;
    public int totalTime;
    public AppSettings appSettings = new AppSettings();


    public void hideNotify() {
        super.hideNotify();
    }

    public void loadGameData() {
        RecordStore rs = null;
        try {
            // With false, a missing store throws instead of being created, and the catch below
            // absorbs that.
            rs = RecordStore.openRecordStore("gamedata", false);
            byte[] buffer = rs.getRecord(1);
            rs.closeRecordStore();
            // Takes the larger value, so loading never lowers the current count.
            detectedCount = Math.max(detectedCount, buffer[27]);
            // Stored in 7-bit groups, lowest first
            totalTime = buffer[28] + (buffer[29] << 7) + (buffer[30] << 14) + (buffer[31] << 21);
        } catch (Exception e) {
            // Closing is only tried once the open has succeeded.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
        }
    }


}
