import javax.microedition.rms.RecordStore;

/**
 * The championship left with Quit or pause, as "trackNo#name@score,opp,opp,...,". "" means no
 * saved game.
 */
public final class SavedGameStore {
    private SavedGameStore() { }

    public static String load() {
        try {
            RecordStore store = RecordStore.openRecordStore("SavedGame", true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            String saved = data == null ? "" : new String(data, "UTF-8");
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            System.out.println(e);
            return "";
        }
    }

    public static void save(String game) {
        try {
            RecordStore store = RecordStore.openRecordStore("SavedGame", true);
            byte[] data = game.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
