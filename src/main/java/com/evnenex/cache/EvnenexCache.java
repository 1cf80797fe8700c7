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
import java.util.Hashtable;

public final class EvnenexCache {
  private RecordStore store;
  private String currentKey = null;
  private boolean opened = false;
  private int openMode = -1;
  private int batchHolds = 0;
  private int readHolds = 0;
  private boolean closePending = false;
  private final Object lock = new byte[0];
  private Hashtable cookieMap = null;
  private String storeName;

  private static EvnenexCache instance = new EvnenexCache("_evnenex_new");

  public static EvnenexCache getInstance() {
    return instance;
  }

  public EvnenexCache(String storeName) {
    this.storeName = storeName;
  }

  private void openForRead() {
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

  private void releaseRead() {
    synchronized (this.lock) {
      if (this.readHolds > 0)
        this.readHolds -= 1;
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

  private boolean openStore() {
    boolean bool = false;
    try
    {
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

  private void closeStore() {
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
    }
    catch (Exception ex)
    {
    }
  }

  public final synchronized String getString(String paramString) {
    openForRead();
    DataInputStream stream = null;
    String str = null;
    Integer num = null;
    try {
      this.currentKey = paramString;
      if (this.store != null) {
        num = this.store.getIntValue(paramString);
        if (num != null) {
          byte[] buf = this.store.getRecord(num.intValue());
          stream = new DataInputStream(new ByteArrayInputStream(buf));
          stream.readUTF();
          str = stream.readUTF();
          stream.close();
        }
      } else {
        throw new NullPointerException();
      }
    } catch (Exception ex) {
      GameActivity.printException(ex);
      ex.printStackTrace();
    } finally {
      releaseRead();
    }
    return str;
  }

  public final synchronized void putInt(String paramString, int paramInt)
  {
    openForRead();
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    Integer localInteger = null;
    try {
      this.currentKey = paramString;
      if (this.store != null) {
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeUTF(paramString);
        localDataOutputStream.writeInt(paramInt);
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null)
          this.store.setRecord(localInteger.intValue(), arrayOfByte, arrayOfByte.length);
        else
          this.store.setIntValue(paramString, this.store.addRecord(arrayOfByte, arrayOfByte.length));
      } else {
        throw new NullPointerException();
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  public final synchronized void putString(String paramString1, String paramString2) {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    Integer localInteger = null;
    openForRead();
    if ((paramString2 != null) && (this.store != null)) {
      this.currentKey = paramString1;
      synchronized (this.store) {
        try {
          localByteArrayOutputStream = new ByteArrayOutputStream();
          localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
          localDataOutputStream.writeUTF(paramString1);
          localDataOutputStream.writeUTF(paramString2);
          byte[] arrayOfByte1 = localByteArrayOutputStream.toByteArray();
          localDataOutputStream.close();
          localInteger = this.store.getIntValue(paramString1);
          if (localInteger != null)
            this.store.setRecord(localInteger.intValue(), arrayOfByte1, arrayOfByte1.length);
          else {
            this.store.setIntValue(paramString1, this.store.addRecord(arrayOfByte1, arrayOfByte1.length));
          }
          if ((paramString1.startsWith("_cookie_")) && (this.cookieMap != null))
            this.cookieMap.put(paramString1, paramString2);
        } catch (Exception localException) {
          GameActivity.printException(localException);
          localException.printStackTrace();
        } finally {
          releaseRead();
        }
      }
    } else {
      throw new NullPointerException();
    }
  }

  public final synchronized void putBytes(String paramString, byte[] paramArrayOfByte) {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    Integer localInteger = null;
    openForRead();
    try
    {
      this.currentKey = paramString;
      if ((paramArrayOfByte != null) && (this.store != null)) {
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeUTF(paramString);
        localDataOutputStream.writeInt(paramArrayOfByte.length);
        localDataOutputStream.write(paramArrayOfByte, 0, paramArrayOfByte.length);
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null)
          this.store.setRecord(localInteger.intValue(), arrayOfByte, arrayOfByte.length);
        else {
          this.store.setIntValue(paramString, this.store.addRecord(arrayOfByte, arrayOfByte.length));
        }
        if ((paramString.startsWith("_cookie_")) && (this.cookieMap != null)) {
          String str = PalmUtils.readUtf16String(new DataInputStream(new ByteArrayInputStream(paramArrayOfByte, 1, paramArrayOfByte.length - 1)), null);
          this.cookieMap.put(paramString, str);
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
  }

  public final void beginBatch() {
    synchronized (this.lock) {
      if ((this.opened) && (this.store != null)) {
        if (this.opened)
          this.batchHolds += 1;
      }
      else {
        this.opened = false;
        if ((this.storeName != null) && (openStore()))
          this.openMode = 1;
      }
    }
  }

  public final synchronized byte[] getBytes(String paramString) {
    DataInputStream localDataInputStream = null;
    byte[] arrayOfByte2 = null;
    Integer localInteger = null;
    openForRead();
    try {
      this.currentKey = paramString;
      if (this.store != null) {
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null)
        {
          arrayOfByte2 = this.store.getRecord(localInteger.intValue());
          localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte2));
          localDataInputStream.readUTF();
          arrayOfByte2 = new byte[localDataInputStream.readInt()];
          for (int i = 0; i < arrayOfByte2.length; ) {
            int j = localDataInputStream.read(arrayOfByte2, i, arrayOfByte2.length - i);
            if (j != -1) i += j; else {
              break;
            }
          }
          localDataInputStream.close();
          return arrayOfByte2;
        }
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
    return arrayOfByte2;
  }

  public final synchronized byte[] getBytesOfEntry(String paramString1, String paramString2)
  {
    DataInputStream localDataInputStream = null;
    byte[] arrayOfByte = null;
    Integer localInteger = null;
    openForRead();
    this.currentKey = paramString1;
    try {
      if (this.store != null) {
        localInteger = this.store.getIntValue(paramString1);
        if (localInteger != null)
        {
          arrayOfByte = this.store.getRecord(localInteger.intValue());
          localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
          localDataInputStream.readUTF();
          localDataInputStream.readInt();
          localDataInputStream.skip(7L);

          int i = localDataInputStream.readShort();
          int j = localDataInputStream.readShort();
          int k = 0;
          int m = 0;
          int n = 0;
          // bytes read since the header-size field, starting with the two shorts above
          int i1 = 4;
          boolean found = false;
          for (int i4 = 0; i4 < j; i4++) {
            n = localDataInputStream.readUnsignedShort();
            byte[] arrayOfByte1 = new byte[n];
            localDataInputStream.readFully(arrayOfByte1, 0, n);
            String str = PalmUtils.decodeUtf8(arrayOfByte1);
            k = localDataInputStream.readInt();
            m = localDataInputStream.readShort();
            i1 += 2 + n + 4 + 2;
            if (str.equals(paramString2)) {
              found = true;
              break;
            }
          }
          if (found) {
            localDataInputStream.skip(i + k - i1);
            arrayOfByte = new byte[m];
            localDataInputStream.readFully(arrayOfByte, 0, m);
          } else {
            arrayOfByte = null;
          }
          localDataInputStream.close();
          return arrayOfByte;
        }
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
    return arrayOfByte;
  }

  public final synchronized Hashtable readBundle(String paramString) {
    openForRead();
    Hashtable localHashtable = new Hashtable();
    this.currentKey = paramString;
    try {
      if (this.store != null) {
        Integer localInteger = this.store.getIntValue(paramString);
        if (localInteger != null) {
          byte[] arrayOfByte1 = this.store.getRecord(localInteger.intValue());
          int i = 2;
          i += (arrayOfByte1[0] << 8) + (arrayOfByte1[1] << 0);

          PalmUtils.readBigEndianInt(arrayOfByte1, i);

          i += 4;
          i += 7;
          // entry offsets are relative to this field's position plus its value
          int j = i + PalmUtils.readBigEndianShort(arrayOfByte1, i);

          i += 2;
          int k = PalmUtils.readBigEndianShort(arrayOfByte1, i);

          i += 2;
          for (int m = 0; m < k; m++) {
            int n = (arrayOfByte1[i] << 8) + (arrayOfByte1[(i + 1)] << 0);

            i += 2;
            byte[] arrayOfByte2 = new byte[n];
            System.arraycopy(arrayOfByte1, i, arrayOfByte2, 0, n);
            i += n;
            String str = PalmUtils.decodeUtf8(arrayOfByte2);
            int i1 = PalmUtils.readBigEndianInt(arrayOfByte1, i);

            i += 4;
            int i2 = PalmUtils.readBigEndianShort(arrayOfByte1, i);

            i += 2;
            byte[] arrayOfByte3 = new byte[i2];
            System.arraycopy(arrayOfByte1, j + i1, arrayOfByte3, 0, i2);
            if (str != null)
              localHashtable.put(str, arrayOfByte3);
          }
        }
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
    return localHashtable;
  }

  public final void endBatch() {
    synchronized (this.lock) {
      if (this.batchHolds > 0)
        this.batchHolds -= 1;
      if ((this.opened) && (this.openMode == 1))
      {
        if ((this.readHolds == 0) && (this.batchHolds == 0))
        {
          if (GameConfig.netEnabled)
            closeStore();
        }
        else if (this.batchHolds == 0)
          this.closePending = true;
      }
      else if ((this.opened) && (this.batchHolds == 0) && (this.closePending))
        closeStore();
    }
  }

  public final int getCount() {
    int i = -1;
    openForRead();
    try {
      i = this.store.getRecordCount();
    } catch (Exception localException1) {
    }
    releaseRead();
    return i;
  }

  public final synchronized int getInt(String paramString) {
    openForRead();
    DataInputStream localDataInputStream = null;
    int i = -1;
    Integer localInteger = null;
    try {
      this.currentKey = paramString;
      if (this.store != null) {
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null) {
          byte[] arrayOfByte = this.store.getRecord(localInteger.intValue());
          localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
          localDataInputStream.readUTF();
          i = localDataInputStream.readInt();
          localDataInputStream.close();
        }
      } else {
        throw new NullPointerException();
      }
    } catch (Exception localException1) {
      GameActivity.printException(localException1);
      localException1.printStackTrace();
    } finally {
      releaseRead();
    }
    return i;
  }

  public final int getSize() {
    openForRead();
    int i = -1;
    try {
      i = this.store.getUsedSpace(); } catch (Exception localException) {
    }
    finally {
      releaseRead();
    }return i;
  }

  public final synchronized void remove(String paramString) {
    openForRead();
    Integer localInteger = null;
    this.currentKey = paramString;
    try {
      if (this.store != null) {
        localInteger = this.store.getIntValue(paramString);
        if (localInteger != null) {
          this.store.deleteRecord(localInteger.intValue());
        }
        if ((paramString.startsWith("_cookie_")) && (this.cookieMap != null))
          this.cookieMap.remove(paramString);
      } else {
        throw new NullPointerException();
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  public final int getFreeSpace() {
    int i = -1;
    openForRead();
    try {
      i = this.store.getFreeSpace(); } catch (Exception localException) {
    }
    finally {
      releaseRead();
    }return i;
  }

  public final synchronized Hashtable getEntriesWithPrefix(String paramString) {
    Hashtable table = null;
    if ((paramString.startsWith("_cookie_")) && (this.cookieMap != null)) {
      table = this.cookieMap;
    } else {
      openForRead();
      DataInputStream localInputStream = null;
      if (this.store != null) {
        table = new Hashtable();
        try {
          String[] arrayOfString = this.store.getKeys();
          if (arrayOfString != null) {
            for (int i = 0; i < arrayOfString.length; i++) {
              if ((!paramString.equals("*")) && (!arrayOfString[i].startsWith(paramString))) {
                continue;
              }
              int j = this.store.getIntValue(arrayOfString[i]).intValue();
              byte[] arrayOfByte = this.store.getRecord(j);
              localInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
              String str1 = localInputStream.readUTF();
              localInputStream.readInt();
              localInputStream.readByte();
              String str2 = PalmUtils.readUtf16String(localInputStream, null);
              if ((str2 == null) || (str1 == null))
                continue;
              table.put(str1, str2);
              localInputStream.close();
            }
          }
        } catch (Exception localException1) {
          GameActivity.printException(localException1);
          localException1.printStackTrace();
        } finally {
          releaseRead();
        }
        if ((paramString.startsWith("_cookie_")) && (this.cookieMap == null))
          this.cookieMap = ((Hashtable)table.clone());
      }
      else {
        throw new NullPointerException();
      }
    }
    return table;
  }

  public final synchronized String getKeyList() {
    openForRead();
    if (this.store == null) {
      throw new NullPointerException();
    }
    int i = 0;
    String str1 = "";
    try {
      String[] arrayOfString = this.store.getKeys();
      if ((arrayOfString != null) && (arrayOfString.length > 0)) {
        i = arrayOfString.length;
        for (int j = 0; j < i - 1; j++) {
          str1 = str1 + arrayOfString[j];
          String str2 = "|";
          str1 = str1 + str2;
        }
        str1 = str1 + arrayOfString[(i - 1)];
      }
    } catch (Exception localException) {
      GameActivity.printException(localException);
      localException.printStackTrace();
    } finally {
      releaseRead();
    }
    return str1;
  }
}
