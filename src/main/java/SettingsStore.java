/*
 * Caches the game settings string and the key bindings in static fields. loadSettings opens the
 * "GameSettings" store only until opened is set. On that read it seeds the default string into an
 * empty store or reads record 1, then closes the store. saveSettings writes record 1, reopening
 * and closing the store when no handle is held, and always updates the cache. The key bindings are
 * loaded on the first get or set and written back in full on every set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the settings string in a static cache, backed by record 1 of one record store that holds a
 * writeUTF string. The key bindings are kept apart, as ints in record 1 of "KeySettings".
 */
public final class SettingsStore {
    /**
     * Non-null only while open; closeStore nulls it so that saveSettings knows it must reopen.
     */
    static RecordStore store;
    /**
     * Once this is set, openStore only obtains the handle and reads nothing, and loadSettings
     * returns the cached string.
     */
    static boolean opened = false;
    static String settings;

    /**
     * Slot 0 is not a key. A fresh store answers 0 for every key but keyFire, which starts as the
     * FIRE game action until the canvas turns it into a key code.
     */
    static final String[] keys = {"", "keyLeft", "keyRight", "keyUp", "keyDown", "keyFire"};
    /**
     * Slots line up with keys and are filled on the first slot call.
     */
    static int[] values;

    private SettingsStore() { }

    /**
     * An unknown key returns slot 0, so get reads values[0] and set writes it.
     */
    private static int slot(String key) {
        if (values == null) {
            values = new int[] {0, 0, 0, 0, 0, Canvas.FIRE};
            try {
                byte[] record = SavedGameStore.readRecord("KeySettings");
                if (record != null) {
                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record));
                    // Six ints are read in the order set writes them. A shorter record throws
                    // EOFException, leaving the slots already read changed and the rest at their
                    // defaults.
                    for (int i = 0; i < values.length; i++) values[i] = dataStream.readInt();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        // The search starts at 1, so the empty name never matches and falls through to slot 0 like
        // any other unknown key.
        for (int i = 1; i < keys.length; i++) {
            if (keys[i].equals(key)) return i;
        }
        return 0;
    }

    static int get(String key) {
        int i = slot(key);
        return values[i];
    }

    static void set(String key, int value) {
        int i = slot(key);
        values[i] = value;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // All six slots are written every time, so the record always matches the read loop in
            // slot.
            for (int k = 0; k < values.length; k++) dataStream.writeInt(values[k]);
            SavedGameStore.writeRecord("KeySettings", byteStream.toByteArray());
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void writeDefaultSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // An IOException is turned into a RecordStoreException so that both failures close the
            // store.
            try {
                settings = "Easy*On:On#45!45";
                dataStream.writeUTF(settings);
                byte[] bytes = byteStream.toByteArray();
                dataStream.close();
                // In an empty RMS store the first added record gets ID 1, which is the ID
                // openStore and saveSettings use.
                store.addRecord(bytes, 0, bytes.length);
            } catch (IOException e) {
                System.out.println(e);
                throw new RecordStoreException();
            }
        } catch (RecordStoreException e) {
            closeStore();
            System.out.println(e);
        }
    }

    private static void openStore() {
        try {
            store = RecordStore.openRecordStore("GameSettings", true);
            if (opened) return;
            if (store.getNumRecords() == 0) {
                writeDefaultSettings();
            } else {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    try {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        settings = dataStream.readUTF();
                        dataStream.close();
                        // An empty stored string is replaced by the default. Because store is open
                        // here, saveSettings writes it straight back.
                        if (settings.equals("")) {
                            settings = "Easy*On:On#45!45";
                            saveSettings(settings);
                        }
                    } catch (IOException e) { }
                }
            }
            opened = true;
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) { }
            store = null;
        }
    }

    static void saveSettings(String s) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeUTF(s);
                data = byteStream.toByteArray();
                dataStream.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            // With no handle, openStore may first read or seed the store; record 1 is then
            // overwritten and the store closed.
            if (store == null) {
                openStore();
                store.setRecord(1, data, 0, data.length);
                closeStore();
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) { }
        // The cache is updated even when the write failed.
        settings = s;
    }

    static String loadSettings() {
        // Only the first successful read touches the store; settings stays null if opening always
        // fails.
        if (!opened) {
            openStore();
            closeStore();
        }
        return settings;
    }
}
