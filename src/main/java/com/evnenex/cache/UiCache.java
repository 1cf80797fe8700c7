package com.evnenex.cache;

import app.recordstore.RecordStore;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

public final class UiCache {
  private RecordStore store;
  private String currentKey = null;
  private boolean opened = false;
  private int openMode = -1;
  private int batchHolds = 0;
  private int readHolds = 0;
  private boolean closePending = false;
  private final Object lock = new byte[0];
  private String storeName;

  private static UiCache instance = new UiCache("_uicache_new");

  public static UiCache getInstance() {
    return instance;
  }

  private UiCache(String storeName) {
    this.storeName = storeName;
  }

  public final boolean putAsync(String paramString1, String paramString2, byte[] paramArrayOfByte, int paramInt)
  {
    String str = getKeysWithVersions();
    int i = ("|" + str).indexOf("|" + paramString1 + "#");
    String storedVersion = null;
    if (i != -1) {
      int j = str.indexOf("#", i + paramString1.length());
      if (j != -1) {
        int k = str.indexOf("|", j);
        if (k != -1)
          storedVersion = str.substring(j + 1, k);
        else
          storedVersion = str.substring(j + 1);
      }
    }
    // store in the background when nothing is cached yet or the given version is newer
    if ((storedVersion == null) || (isVersionNewer(paramString2, storedVersion))) {
      new PutTask(this, paramString1, paramString2, paramArrayOfByte, paramInt).start();
    }

    return false;
  }

  public final synchronized void put(String paramString1, String paramString2, byte[] paramArrayOfByte, int paramInt)
  {
    openForRead();
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    Integer localInteger = null;
    this.currentKey = paramString1;
    try {
      if ((paramArrayOfByte != null) && (this.store != null)) {
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeUTF(paramString1);
        localDataOutputStream.writeUTF(paramString2);
        localDataOutputStream.writeInt(paramArrayOfByte.length);
        localDataOutputStream.write(paramArrayOfByte, 0, paramArrayOfByte.length);
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        localInteger = this.store.getIntValue(paramString1);
        this.store.setStringValue(paramString1, paramString2, paramInt);
        if (localInteger != null)
          this.store.setRecord(localInteger.intValue(), arrayOfByte, arrayOfByte.length);
        else
          this.store.setIntValue(paramString1, this.store.addRecord(arrayOfByte, arrayOfByte.length));
      }
      else {
        throw new NullPointerException();
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  public final synchronized byte[] get(String paramString, StringBuffer paramStringBuffer, StringBuffer paramStringBuffer1)
  {
    openForRead();
    byte[] arrayOfByte1 = null;
    DataInputStream localDataInputStream = null;
    Integer localInteger = null;
    this.currentKey = paramString;
    try {
      if (this.store != null) {
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null) {
          arrayOfByte1 = this.store.getRecord(localInteger.intValue());
          localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte1));
          localDataInputStream.readUTF();
          String str = localDataInputStream.readUTF();
          if (paramStringBuffer != null) {
            paramStringBuffer.delete(0, paramStringBuffer.length());
            paramStringBuffer.append(str);
          }
          if (paramStringBuffer1 != null) {
            paramStringBuffer1.delete(0, paramStringBuffer1.length());
            paramStringBuffer1.append(this.store.getStoredTime(paramString));
          }
          arrayOfByte1 = new byte[localDataInputStream.readInt()];
          for (int i = 0; i < arrayOfByte1.length; ) {
            int j = localDataInputStream.read(arrayOfByte1, i, arrayOfByte1.length - i);
            if (j != -1) i += j; else {
              break;
            }
          }
          localDataInputStream.close();
        }
      } else {
        throw new NullPointerException();
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
    return arrayOfByte1;
  }

  public final synchronized void close() {
    try {
      if (this.store != null)
        this.store.closeStore();
    }
    catch (Exception localException1) {
    }
    try {
      RecordStore.deleteStore(this.storeName);
    } catch (Exception localException2) {
      localException2.printStackTrace();
    }
  }

  public final synchronized void remove(String paramString)
  {
    openForRead();
    Integer localInteger = null;
    this.currentKey = paramString;
    if (this.store == null) {
      throw new NullPointerException();
    }
    try {
      localInteger = this.store.getIntValue(paramString);
      if (localInteger != null) {
        this.store.deleteRecord(localInteger.intValue());
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  public final synchronized String getKeysWithVersions() {
    openForRead();
    if (this.store == null) {
      throw new NullPointerException();
    }
    StringBuffer localStringBuffer = new StringBuffer();
    try {
      String[] arrayOfString = this.store.getKeys();
      if ((arrayOfString != null) && (arrayOfString.length > 0)) {
        int i = arrayOfString.length;
        for (int j = 0; j < i - 1; j++) {
          localStringBuffer.append(arrayOfString[j] + "#" + this.store.getStringValue(arrayOfString[j]) + "|");
        }
        localStringBuffer.append(arrayOfString[(i - 1)] + "#" + this.store.getStringValue(arrayOfString[(i - 1)]));
      }
    } catch (Exception localException1) {
      GameActivity.printException(localException1);
      localException1.printStackTrace();
    } finally {
      releaseRead();
    }
    return localStringBuffer.toString();
  }

  private boolean openStore()
  {
    boolean bool = false;
    try {
      if (GameConfig.orderId != null)
        this.store = RecordStore.openStore(GameConfig.orderId + File.separator + this.storeName);
      else
        this.store = RecordStore.openStore(this.storeName);
      if (this.store != null)
      {
        this.opened = true;
      }
      bool = this.opened;
    } catch (Exception ex) {
      bool = false;
    }
    return bool;
  }

  private void closeStore()
  {
    try {
      if ((GameConfig.netEnabled) && (this.store != null)) {
        this.closePending = false;
        this.store.closeStore();
        this.opened = false;
        this.store = null;
      }
      this.openMode = -1;
      this.batchHolds = 0;
      this.readHolds = 0;
    } catch (Exception ex) {
    }
  }

  private static boolean isVersionNewer(String paramString1, String paramString2) {
    boolean result = true;
    if (paramString2 == null) {
      result = true;
    } else if (paramString1 == null) {
      result = false;
    } else {
      String[] arrayOfString1 = PalmUtils.splitByChar(paramString2, '.');
      String[] arrayOfString2 = PalmUtils.splitByChar(paramString1, '.');
      if ((arrayOfString1 != null) && (arrayOfString2 != null))
      {
        result = false;
        try {
          for (int i = 0; (i < arrayOfString1.length) && (i < arrayOfString2.length); i++) {
            if (Integer.valueOf(arrayOfString2[i]).intValue() > Integer.valueOf(arrayOfString1[i]).intValue()) {
              return true;
            }
            if (Integer.valueOf(arrayOfString2[i]).intValue() < Integer.valueOf(arrayOfString1[i]).intValue()) {
              return false;
            }
          }
          if (arrayOfString2.length > arrayOfString1.length)
            result = true;
        }
        catch (Exception ex) {
          ex.printStackTrace();
          result = false;
        }
      }
      else {
        result = false;
      }
    }
    return result;
  }

  private void openForRead()
  {
    synchronized (this.lock) {
      if ((this.opened) && (this.store != null)) {
        if (this.opened)
          this.readHolds += 1;
      }
      else {
        this.opened = false;
        if ((this.storeName != null) && (openStore()))
          this.openMode = 0;
      }
    }
  }

  private void releaseRead()
  {
    synchronized (this.lock)
    {
      if (this.readHolds > 0) {
        this.readHolds -= 1;
      }
      if ((this.opened) && (this.openMode == 0))
      {
        if ((this.readHolds == 0) && (this.batchHolds == 0))
          closeStore();
        else if (this.readHolds == 0)
          this.closePending = true;
      }
      else if ((this.opened) && (this.readHolds == 0) && (this.closePending))
        closeStore();
    }
  }
}
