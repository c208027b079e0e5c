/*
 * Keeps the championship table, per-track best times and language in static arrays that mirror one
 * stored record, which load reads and the private save writes in the same field order. Each method
 * that changes data calls load first, edits the arrays, then calls save. The getters and
 * isTrackRecord read the arrays as the last load or save left them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Championship records and the language preference, kept in one record: the ten best
 * championship scores with their names ("XXX" = empty), the best time and its driver for each of
 * the six tracks, and the language code (null when none was saved).
 */
public final class SaveGameStoreHolder {
    public static String[] names = new String[10];
    public static int[] scores = new int[10];
    public static String[] lapRecordNames = new String[6];
    public static int[] lapRecordTimes = new int[6];
    public static String language;

    private SaveGameStoreHolder() { }

    public static void load() {
        // Every entry is reset to the empty marker and zero first, so a missing record leaves a
        // blank table.
        for (int i = 0; i < 10; i++) {
            names[i] = "XXX";
            scores[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            lapRecordNames[i] = "XXX";
            lapRecordTimes[i] = 0;
        }
        language = null;
        try {
            byte[] data = SavedGameStore.readRecord("Records");
            if (data == null) return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 10; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
            for (int i = 0; i < 6; i++) {
                lapRecordNames[i] = in.readUTF();
                lapRecordTimes[i] = in.readInt();
            }
            // A flag comes before the language, so a null language is stored as false with no
            // string after it.
            if (in.readBoolean()) language = in.readUTF();
        } catch (Exception e) {
            // A read error is only printed: entries read before it keep their stored values, and
            // the rest keep the defaults.
            System.out.println(e);
        }
    }

    /**
     * Writes fields in exactly the order load reads them; changing one side alone misaligns every
     * field after the change.
     */
    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeUTF(lapRecordNames[i]);
                out.writeInt(lapRecordTimes[i]);
            }
            out.writeBoolean(language != null);
            if (language != null) out.writeUTF(language);
            SavedGameStore.writeRecord("Records", bytes.toByteArray());
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Puts the score in its place among the ten best; a score that beats none of them is not kept.
     * A name keeps one row, which takes a higher score only.
     */
    public static void saveChampion(int score, String name) {
        load();
        // Row 9 is the one the shift below drops, unless the name already has a row.
        int last = 9;
        for (int i = 0; i < 10; i++) {
            if (names[i].equals(name)) {
                // An equal or lower score for a listed name changes nothing; otherwise the shift
                // stops at that name's old row, which is overwritten instead of a row falling off
                // the end.
                if (score <= scores[i]) return;
                last = i;
                break;
            }
        }
        for (int i = 0; i < 10; i++) {
            // The first empty row or lower score takes the entry, so a tie stays above it.
            // Example: scores 50, 40, 30 with the name on row 2 and a new score of 45 give i = 1,
            // row 1 moves to row 2, and row 1 gets 45.
            if (names[i].equals("XXX") || score > scores[i]) {
                for (int j = last; j > i; j--) {
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                }
                names[i] = name;
                scores[i] = score;
                save();
                return;
            }
        }
    }

    public static boolean isTrackRecord(int track, int time) {
        // Lower times win; an empty slot accepts any time, and an equal time is not a record.
        return lapRecordNames[track].equals("XXX") || time < lapRecordTimes[track];
    }

    public static void saveTrackRecord(int track, int time, String name) {
        // Overwrites without comparing, so callers check isTrackRecord first.
        load();
        lapRecordNames[track] = name;
        lapRecordTimes[track] = time;
        save();
    }

    public static String getName(int i) {
        return names[i];
    }

    public static int getScore(int i) {
        return scores[i];
    }

    public static String getLapRecordName(int track) {
        return lapRecordNames[track];
    }

    public static int getLapRecordTime(int track) {
        return lapRecordTimes[track];
    }

    public static String loadLanguage() {
        // Rereads the record, so the result comes from storage, not from the arrays.
        load();
        return language;
    }

    public static void saveLanguage(String code) {
        load();
        language = code;
        save();
    }
}
