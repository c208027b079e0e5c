import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The championship left with Quit or pause, as "trackNo#name@score,opp,opp,...,". "" means no
 * saved game. Its record helpers also serve the records and the key bindings.
 */
public final class SavedGameStore {
    private SavedGameStore() { }

    /**
     * Record 1 of the named record store, or null when it has none.
     */
    static byte[] readRecord(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Writes data as record 1 of the named record store.
     */
    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    public static String load() {
        try {
            byte[] data = readRecord("SavedGame");
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            System.out.println(e);
            return "";
        }
    }

    public static void save(String game) {
        try {
            writeRecord("SavedGame", game.getBytes("UTF-8"));
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
