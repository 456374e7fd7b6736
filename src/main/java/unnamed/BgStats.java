/*
 * Keeps running match statistics as eight static int counters and stores them as a single record
 * in the "BgStats" record store. load fills the counters from that record, and save updates them
 * from one game's result before writing the record back. Both methods use the same field order, so
 * the read sequence in load must stay in step with the write sequence in save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

 public final  class  BgStats
{
    public BgStats()
    {
    }

    public static int wins;
    public static int losses;
    public static int pointsScored;
    public static int pointsLost;
    public static int bestWinStreak;
    public static int bestLossStreak;
    public static int winStreak;
    public static int lossStreak;

    /**
     * Any failure leaves the counters at their current values, including a missing store, because
     * the store is opened without being created.
     */
    public static final void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("BgStats", false);
            DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(
                    store.getRecord(1)));

            wins = stream.readInt();
            losses = stream.readInt();
            pointsScored = stream.readInt();
            pointsLost = stream.readInt();
            bestWinStreak = stream.readInt();
            bestLossStreak = stream.readInt();
            winStreak = stream.readInt();
            lossStreak = stream.readInt();

            stream.close();
            store.closeRecordStore();
        }
        catch (Exception e)
            {}
    }

    public static final void save(boolean playerWins, boolean playerLoses, int points, int pointLost)
    {
        // A win takes precedence when both flags are true, and with neither flag set only the
        // point totals change. For example, winStreak 3 with bestWinStreak 3 becomes 4 and 4 after
        // another win.
        if (playerWins)
        {
            wins++;
            winStreak++;
            lossStreak = 0;
            bestWinStreak = Math.max(bestWinStreak, winStreak);
        }
        else
        if (playerLoses)
        {
            losses++;
            lossStreak++;
            winStreak = 0;
            bestLossStreak = Math.max(bestLossStreak, lossStreak);
        }

        pointsScored += points;
        pointsLost += pointLost;

        RecordStore store = null;
        try
        {
            // Here the store is created if it does not exist yet, unlike in load.
            store = RecordStore.openRecordStore("BgStats", true);
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(array);

            stream.writeInt(wins);
            stream.writeInt(losses);
            stream.writeInt(pointsScored);
            stream.writeInt(pointsLost);
            stream.writeInt(bestWinStreak);
            stream.writeInt(bestLossStreak);
            stream.writeInt(winStreak);
            stream.writeInt(lossStreak);
            stream.close();

            // An empty store gets a new record, while an existing one has record 1 overwritten,
            // which is the id load reads.
            if (store.getNumRecords() > 0)
                store.setRecord(1, array.toByteArray(), 0, array.size());
            else
                store.addRecord(array.toByteArray(), 0, array.size());

            store.closeRecordStore();
        }
        catch (Exception e)
            {
                // Closes the store after a failed write so it is not left open. Any error while
                // closing is ignored.
                try { if (store != null) store.closeRecordStore(); } catch (Exception e2) {}
            }
    }
}
