/*
 * Keeps two RMS record stores: "RPG Database", holding a snapshot of two heroes, gold, items,
 * progress, stage, switches and play time, and a prefixed "RPGHIGHSCORE" store holding best and
 * last scores, a name/score table and a pending score. Each record is written field by field
 * through DataOutputStream and read back in the same order through DataInputStream, so writers and
 * readers must agree on every field width. The no-argument constructor seeds the game store when
 * it is empty, loadGameData unpacks it into playerStats, and saveGameData adds a new snapshot. The
 * two-argument constructor loads or seeds the score store, and saveHighScore overwrites it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The RMS save data handler.
 */
public final class SaveData {

    /**
     * scores[0] is the best score seen and scores[1] the last score saved; saveHighScore keeps
     * that split.
     */
    public int[] scores = {0, 0};
    public String storePrefix = "";
    /**
     * loadGameData fills it as 0-3 first hero, 4-7 second hero, 8 gold, 9-17 items, 18 progress,
     * 19 stage, 20-27 switches and 29 play time; no read goes into index 28.
     */
    public int[] playerStats = new int[30];
    /**
     * Rows 0 and 1 are header entries and rows 2 to highScoreCount+1 are name/score pairs kept as
     * strings; of the header, only highScores[1][1] is stored.
     */
    public String[][] highScores;
    /**
     * Sets how many name/score pairs a score record holds; the array size, reading and writing all
     * depend on it, so changing it breaks records already stored.
     */
    public int highScoreCount = 5;
    public int pendingScore = 0;

    public SaveData() {

        RecordStore recordStore = null;

        try {

            // Because create is true the store always opens, so only an empty store receives the
            // default record.
            recordStore = RecordStore.openRecordStore("RPG Database", true);

            if (recordStore.getNumRecords() < 1) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

            	// Default record in the layout loadGameData reads: loading it gives
            	// playerStats[0..8] = 31, 10, 0, 1, 15, 31, 0, 1, 50.
            	dos.writeShort(31);
                dos.writeShort(10);
                dos.writeInt(0);
                dos.writeShort(1);
                dos.writeShort(15);
            	dos.writeShort(31);
                dos.writeInt(0);
                dos.writeShort(1);
                dos.writeInt(50);

                // Nineteen zero bytes fill indices 9 to 27: nine items, progress, stage and eight
                // switches.
                for (int i=0; i<19; i++) {
                    dos.writeByte(0);
                }

                // This last int is read into playerStats[29], the play time slot.
                dos.writeInt(0);
                dos.close();

                byte[] newRecord = baos.toByteArray();
                recordStore.addRecord(newRecord, 0, newRecord.length);
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Deletes the record store database.
     */
    public static void deleteDatabase() {
        try {
            // Only the game store is removed, and the prefixed high score store stays. If the
            // store is missing or open, the exception is ignored.
            RecordStore.deleteRecordStore("RPG Database");
        } catch (Exception exception) {
        }
    }

    /**
     * prefix is put before the store name, so each prefix gets its own score table.
     */
    public SaveData(String prefix, String username) {

        storePrefix = prefix;

        RecordStore recordStore = null;

        // create
        highScores = new String[highScoreCount+2][2];
        // Defaults are built first so the table is complete even if reading fails partway; reading
        // then overwrites entries one by one.
        highScores[0][0] = "true";
        highScores[0][1] = "";
        highScores[1][0] = "0";
        highScores[1][1] = "0";
        for (int i=0; i<highScoreCount; i++) {
            highScores[2+i][0] = "Player";
            highScores[2+i][1] = "0";
        }

        // retrieve
        try {

            // Record layout: best int, last int, an int for highScores[1][1], highScoreCount pairs
            // of UTF name and int score, then the pending score int.
            recordStore =
                RecordStore.openRecordStore(storePrefix + "RPGHIGHSCORE", true);

            RecordEnumeration recordEnumeration =
                recordStore.enumerateRecords(null, null, true);

            // Reads the first record the enumeration returns; in an empty store nextRecordId
            // throws, which sends control to the catch block that writes a default record.
            ByteArrayInputStream bais =
                new ByteArrayInputStream(
                recordStore.getRecord(recordEnumeration.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);

            scores[0] = dis.readInt();
            scores[1] = dis.readInt();
            // Stored ints are turned back into strings because the table keeps its scores as text.
            highScores[1][1] = "" + dis.readInt();

            for (int i=0; i<highScoreCount; i++) {
                highScores[2+i][0] = dis.readUTF();
                highScores[2+i][1] = "" + dis.readInt();
            }

            pendingScore = dis.readInt();

            recordStore.closeRecordStore();

        // did not exist, create a new database
        } catch (Exception exception) {

            // Writes a record in the same layout from whatever scores holds, with "Player" and 0
            // for each pair, so the next load finds a record.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeInt(scores[0]);
                dos.writeInt(scores[1]);
                dos.writeInt(0);

                for (int i=0; i<highScoreCount; i++) {
                    dos.writeUTF("Player");
                    dos.writeInt(0);
                }

                dos.writeInt(0);
                dos.flush();
                dos.close();

                byte record[] = baos.toByteArray();
                recordStore.addRecord(record, 0, record.length);
            } catch (Exception e) {
            }
        } finally {

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
	}

    /**
     * Reads data from the database.
     */	 		
    public final void loadGameData() {

        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;

        try {

            recordStore = RecordStore.openRecordStore("RPG Database", true);

            RecordEnumeration recordEnumeration =
                recordStore.enumerateRecords(null, null, true);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                recordStore.getRecord(recordEnumeration.nextRecordId()));
            dataInputStream = new DataInputStream(byteArrayInputStream);

            // Reading starts from a new array, so index 28 is always 0. Index 29 gets the final
            // int, written as playTime.
            playerStats = new int[30];

            // Widths must match saveGameData and the default record; reading a short where an int
            // was written would shift every later field.
            playerStats[0] = dataInputStream.readShort();
            playerStats[1] = dataInputStream.readShort();
            playerStats[2] = dataInputStream.readInt();
            playerStats[3] = dataInputStream.readShort();
            playerStats[4] = dataInputStream.readShort();
            playerStats[5] = dataInputStream.readShort();
            playerStats[6] = dataInputStream.readInt();
            playerStats[7] = dataInputStream.readShort();
            playerStats[8] = dataInputStream.readInt();

            // readByte is signed, so a stored value above 127 reads back negative; for example,
            // 200 becomes -56.
            for (int i=9; i<28; i++) {
                playerStats[i] = dataInputStream.readByte();
            }

            playerStats[29] = dataInputStream.readInt();

            recordStore.closeRecordStore();

        } catch (Exception exception) {
        }
    }

    /**
     * Write data to the database.
     */	 		
	public static void saveGameData(
        int[] firstHero, int[] secondHero, int[] items,
        int gold, int progress, int stage, int[] switches,
        int playTime) {

        RecordStore recordStore = null;

        try {
            // addRecord adds a new record on every call, and earlier snapshots stay in the store.
            recordStore = RecordStore.openRecordStore("RPG Database", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Field order and widths must match loadGameData exactly: short, short, int, short,
            // twice, then an int, nine item bytes, progress and stage bytes, eight switch bytes and
            // the final int. Values outside a short or byte range are truncated.
            dos.writeShort(firstHero[0]);
            dos.writeShort(firstHero[1]);
            dos.writeInt(firstHero[2]);
            dos.writeShort(firstHero[3]);

            dos.writeShort(secondHero[0]);
            dos.writeShort(secondHero[1]);
            dos.writeInt(secondHero[2]);
            dos.writeShort(secondHero[3]);

            // Gold is read back into playerStats[8].
            dos.writeInt(gold);

            for (int i=0; i<9; i++) {
                dos.writeByte(items[i]);
            }

            // progress and stage are read into playerStats[18] and [19], and the eight switches
            // into 20 to 27.
            dos.writeByte(progress);
            dos.writeByte(stage);

            for (int i=0; i<8; i++) {
                dos.writeByte(switches[i]);
            }

            // playTime is read back into playerStats[29].
            dos.writeInt(playTime);

            dos.close();

            byte[] newRecord = baos.toByteArray();
            recordStore.addRecord(newRecord, 0, newRecord.length);

        } catch (Exception exception) {
        } finally {

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
    	}
    }

    /**
     * Saves high scores.
     */
    public final void saveHighScore(int score, String[][] newHighScores) {

        // Best only rises and last is always replaced: with scores {120, 80}, a score of 90 gives
        // {120, 90} and a score of 150 gives {150, 150}.
        if (score > scores[0]) {
            scores[0] = score;
        }
        scores[1] = score;
        // The array is kept by reference, so later changes the caller makes to it show up here.
        this.highScores = newHighScores;

        RecordStore recordStore = null;

        try {
            recordStore =
                RecordStore.openRecordStore(storePrefix + "RPGHIGHSCORE",true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(scores[0]);
            dos.writeInt(scores[1]);
            // parseInt on a non-numeric entry throws, and the catch then skips the write while
            // scores and highScores in memory already hold the new values.
            dos.writeInt(
                Integer.parseInt(highScores[1][1]));

            for (int i=0; i<highScoreCount; i++)
            {
                dos.writeUTF(highScores[2+i][0]);
                dos.writeInt(
                    Integer.parseInt(highScores[2+i][1]));
            }

            // pendingScore is written back as loaded, since this method does not set it.
            dos.writeInt(pendingScore);
            dos.flush();
            dos.close();

            byte[] record = baos.toByteArray();

            // Replaces record id 1, the id RMS gives the first record added to a store; if that id
            // does not exist, the exception is swallowed and nothing is saved.
            recordStore.setRecord(1, record, 0, record.length);

        } catch (Exception exception) {
        } finally {

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }
}
