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
  
  private static void writeDefaults() {
    ByteArrayOutputStream dummyByteArrayOutputStream =  new ByteArrayOutputStream();
    DataOutputStream dummyDataOutputStream = new DataOutputStream(dummyByteArrayOutputStream);
    try {
      byte[] arrayOfByte;
      try {
        settings = "Easy*On:On#45!45";
        dummyDataOutputStream.writeUTF(settings);
        arrayOfByte = dummyByteArrayOutputStream.toByteArray();
        dummyDataOutputStream.close();
      } catch (IOException localIOException) {
        System.out.println(localIOException);
        throw new RecordStoreException();
      }
      store.addRecord(arrayOfByte, 0, arrayOfByte.length);
    } catch (RecordStoreException localRecordStoreException) {
      close();
      System.out.println(localRecordStoreException);
    }
  }
  
  public static final void open() {
    try {
      store = RecordStore.openRecordStore("GameSettings", true);
      if (loaded)
        return;
      if (store.getNumRecords() == 0) {
        writeDefaults();
      } else {
        byte[] arrayOfByte;
        if ((arrayOfByte = store.getRecord(1)) != null)
          try {
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream localDataInputStream;
            settings = (localDataInputStream = new DataInputStream(localByteArrayInputStream)).readUTF();
            localDataInputStream.close();
            if (settings.equals("")) {
              settings = "Easy*On:On#45!45";
              save(settings);
            }
          } catch (IOException localIOException) {
          }
      }
      loaded = true;
    } catch (RecordStoreException localRecordStoreException) {
      System.out.println(localRecordStoreException);
    }
  }
  
  public static final void close() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException localRecordStoreException) {
      }
      store = null;
    }
  }
  
  public static final void save(String paramString) {
    try {
      byte[] arrayOfByte;
      try {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream;
        (localDataOutputStream = new DataOutputStream(
              localByteArrayOutputStream)).writeUTF(paramString);
        arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
      } catch (IOException localIOException) {
        throw new RecordStoreException();
      }
      if (store == null) {
        open();
        store.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        close();
      } else {
        store.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    } catch (RecordStoreException localRecordStoreException) {
    }
    settings = paramString;
  }
  
  public static final String getSettings() {
    if (!loaded) {
      open();
      close();
    }
    return settings;
  }
}
