/*
 * Keeps one settings string in record 1 of the MIDP record store "GameSettings", encoded with
 * writeUTF, and caches it in the static settings field. open reads that record, or writes a
 * default record when the store is empty, and sets loaded so that later opens skip the read. save
 * encodes and overwrites record 1, opening and closing the store itself when none is open, then
 * updates the cache. getSettings loads on first use and closes the store straight after.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore2 {
  public static RecordStore store;
  public static boolean loaded = false;
  public static String settings;
  private SettingsStore2() {
  }
  
  /**
   * Appends the encoded default string as a new record; on an empty store this becomes record 1,
   * the id that open and save use.
   */
  private static void writeDefaults() {
    ByteArrayOutputStream byteStream =  new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      byte[] bytes;
      try {
        settings = "Easy*On:On#45!45";
        dataStream.writeUTF(settings);
        bytes = byteStream.toByteArray();
        dataStream.close();
      } catch (IOException e) {
        System.out.println(e);
        // Rethrows the stream error as a RecordStoreException so the outer handler closes the
        // store.
        throw new RecordStoreException();
      }
      store.addRecord(bytes, 0, bytes.length);
    } catch (RecordStoreException e) {
      close();
      System.out.println(e);
    }
  }
  
  public static final void open() {
    try {
      store = RecordStore.openRecordStore("GameSettings", true);
      // Once loaded, the cached value is kept, but the store is still opened and left open for the
      // caller.
      if (loaded)
        return;
      if (store.getNumRecords() == 0) {
        writeDefaults();
      } else {
        byte[] record;
        if ((record = store.getRecord(1)) != null)
          try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream;
            settings = (dataStream = new DataInputStream(byteStream)).readUTF();
            dataStream.close();
            // An empty stored string is replaced by the default and written back.
            if (settings.equals("")) {
              settings = "Easy*On:On#45!45";
              save(settings);
            }
          } catch (IOException e) {
          }
      }
      // Set even when record 1 is null or fails to decode, so settings keeps whatever it held
      // before.
      loaded = true;
    } catch (RecordStoreException e) {
      System.out.println(e);
    }
  }
  
  public static final void close() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      store = null;
    }
  }
  
  public static final void save(String newSettings) {
    try {
      byte[] data;
      try {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream;
        (dataStream = new DataOutputStream(
              byteStream)).writeUTF(newSettings);
        data = byteStream.toByteArray();
        dataStream.close();
      } catch (IOException e) {
        throw new RecordStoreException();
      }
      // With no open store, open supplies one (writing the defaults first on a fresh store) and
      // the store is closed again after the write.
      if (store == null) {
        open();
        store.setRecord(1, data, 0, data.length);
        close();
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (RecordStoreException e) {
    }
    // The cache is updated even when the write fails, because the exception is caught above.
    settings = newSettings;
  }
  
  public static final String getSettings() {
    // The first call loads through open and then closes the store.
    if (!loaded) {
      open();
      close();
    }
    return settings;
  }
}
