/*
 * Stores strings, ints and byte arrays under string keys in a RecordStore. The store maps each key
 * to a record id, and each record starts with the key written as UTF, followed by the value. Every
 * access brackets its work with openForRead and releaseRead. These open the store on demand and
 * count holds, so the store closes once the last hold ends. beginBatch and endBatch add a
 * longer-lived batch hold that keeps the store open across many accesses. A putBytes value that
 * carries a header and entry table can be read whole, as one named entry, or as a name-to-bytes
 * map, and "_cookie_" entries are mirrored in an in-memory map once that map has been loaded.
 */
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
  /**
   * Opened lazily by openStore and set back to null when closeStore really closes it; every read
   * and write checks it after taking a hold.
   */
  private RecordStore store;
  private String currentKey = null;
  private boolean opened = false;
  /**
   * -1 when no hold has opened the store, 0 when openForRead opened it, 1 when beginBatch did; the
   * side that opened the store decides when its release closes it.
   */
  private int openMode = -1;
  /**
   * Counts only batch holds taken while the store was already open; the beginBatch call that opens
   * the store does not count itself, so one begin/end pair takes this from 0 back to 0.
   */
  private int batchHolds = 0;
  /**
   * Counts only read holds taken while the store was already open, like batchHolds, so a single
   * read that opens the store leaves this at 0.
   */
  private int readHolds = 0;
  /**
   * Set when the side that opened the store has released but holds of the other kind remain, so
   * the last release of that other kind closes the store.
   */
  private boolean closePending = false;
  /**
   * Guards only the hold counters and open state; data methods also synchronize on the instance,
   * while beginBatch, endBatch, getCount, getSize and getFreeSpace take only this lock.
   */
  private final Object lock = new byte[0];
  /**
   * Key to decoded string for "_cookie_" entries; stays null until getEntriesWithPrefix is first
   * called with a cookie prefix, and until then writes and removals do not touch it.
   */
  private Hashtable cookieMap = null;
  private String storeName;

  /**
   * Shared instance with its own store name; the public constructor still allows further instances
   * under other names.
   */
  private static EvnenexCache instance = new EvnenexCache("_evnenex_new");

  public static EvnenexCache getInstance() {
    return instance;
  }

  public EvnenexCache(String storeName) {
    this.storeName = storeName;
  }

  /**
   * If the store is open, adds a read hold; otherwise it opens the store in mode 0 without
   * counting a hold. When opening fails, opened stays false and store stays null, which callers
   * turn into a logged NullPointerException or -1.
   */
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

  /**
   * Drops one read hold, then decides whether to close. With no batch: the read opened the store
   * (mode 0, readHolds 0), so this leaves both counts at 0 and closes. Inside a batch (mode 1), a
   * read goes to 1 and back to 0, and the store closes only if endBatch already set closePending.
   */
  private void releaseRead() {
    synchronized (this.lock) {
      if (this.readHolds > 0)
        this.readHolds -= 1;
      if ((this.opened) && (this.openMode == 0))
      {
        // A read-opened store closes when no holds of either kind remain; if batch holds remain,
        // the close is left to endBatch through closePending.
        if ((this.readHolds == 0) && (this.batchHolds == 0))
          closeStore();
        else if (this.readHolds == 0)
          this.closePending = true;
      }
      else if ((this.opened) && (this.readHolds == 0) && (this.closePending))
        closeStore();
    }
  }

  /**
   * Opens the store under a directory named by GameConfig.orderId when that is set, and reports
   * whether it is now open; any exception counts as failure.
   */
  private boolean openStore() {
    boolean success = false;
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
      success = this.opened;
    } catch (Exception ex) {
      success = false;
    }
    return success;
  }

  /**
   * Really closes only when GameConfig.netEnabled is set; otherwise the store stays open and only
   * the mode and counters are reset, so the next openForRead finds it open and just adds a read
   * hold. An exception from closing skips the resets below.
   */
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

  /**
   * Returns the UTF value written by putString, or null when the key is absent, the store is not
   * open or the record does not parse; failures are logged, not thrown.
   */
  public final synchronized String getString(String key) {
    openForRead();
    DataInputStream stream = null;
    String value = null;
    Integer num = null;
    try {
      this.currentKey = key;
      if (this.store != null) {
        // A null id means the store holds no record for this key.
        num = this.store.getIntValue(key);
        if (num != null) {
          byte[] buf = this.store.getRecord(num.intValue());
          stream = new DataInputStream(new ByteArrayInputStream(buf));
          // Skips the key copy that starts every record.
          stream.readUTF();
          value = stream.readUTF();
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
    return value;
  }

  /**
   * Record layout is the key, then a 4-byte int. An existing record for the key is overwritten in
   * place; otherwise a new record is added and its id bound to the key.
   */
  public final synchronized void putInt(String key, int value)
  {
    openForRead();
    ByteArrayOutputStream bytesOut = null;
    DataOutputStream out = null;
    Integer recordId = null;
    try {
      this.currentKey = key;
      if (this.store != null) {
        bytesOut = new ByteArrayOutputStream();
        out = new DataOutputStream(bytesOut);
        out.writeUTF(key);
        out.writeInt(value);
        byte[] record = bytesOut.toByteArray();
        out.close();
        recordId = this.store.getIntValue(key);
        if (recordId != null)
          this.store.setRecord(recordId.intValue(), record, record.length);
        else
          this.store.setIntValue(key, this.store.addRecord(record, record.length));
      } else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  public final synchronized void putString(String key, String value) {
    ByteArrayOutputStream bytesOut = null;
    DataOutputStream out = null;
    Integer recordId = null;
    openForRead();
    // Unlike the other writers, a null value or an unopened store throws NullPointerException to
    // the caller instead of being logged.
    if ((value != null) && (this.store != null)) {
      this.currentKey = key;
      synchronized (this.store) {
        try {
          bytesOut = new ByteArrayOutputStream();
          out = new DataOutputStream(bytesOut);
          out.writeUTF(key);
          out.writeUTF(value);
          byte[] record = bytesOut.toByteArray();
          out.close();
          recordId = this.store.getIntValue(key);
          if (recordId != null)
            this.store.setRecord(recordId.intValue(), record, record.length);
          else {
            this.store.setIntValue(key, this.store.addRecord(record, record.length));
          }
          // Keeps the cookie map current, storing the string as given, but only once
          // getEntriesWithPrefix has created the map.
          if ((key.startsWith("_cookie_")) && (this.cookieMap != null))
            this.cookieMap.put(key, value);
        } catch (Exception e) {
          GameActivity.printException(e);
          e.printStackTrace();
        } finally {
          releaseRead();
        }
      }
    } else {
      throw new NullPointerException();
    }
  }

  /**
   * Record layout is the key, a 4-byte length, then the bytes; getBytes, getBytesOfEntry and
   * readBundle read this layout.
   */
  public final synchronized void putBytes(String key, byte[] value) {
    ByteArrayOutputStream bytesOut = null;
    DataOutputStream out = null;
    Integer recordId = null;
    openForRead();
    try
    {
      this.currentKey = key;
      if ((value != null) && (this.store != null)) {
        bytesOut = new ByteArrayOutputStream();
        out = new DataOutputStream(bytesOut);
        out.writeUTF(key);
        out.writeInt(value.length);
        out.write(value, 0, value.length);
        byte[] record = bytesOut.toByteArray();
        out.close();
        recordId = this.store.getIntValue(key);
        if (recordId != null)
          this.store.setRecord(recordId.intValue(), record, record.length);
        else {
          this.store.setIntValue(key, this.store.addRecord(record, record.length));
        }
        if ((key.startsWith("_cookie_")) && (this.cookieMap != null)) {
          // Cookie byte values carry one leading byte followed by a UTF-16 string, so decoding
          // starts at offset 1, matching what getEntriesWithPrefix decodes.
          String cookieValue = PalmUtils.readUtf16String(new DataInputStream(new ByteArrayInputStream(value, 1, value.length - 1)), null);
          this.cookieMap.put(key, cookieValue);
        }
      } else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  /**
   * Batch counterpart of openForRead: adds a batch hold if the store is open, otherwise opens it
   * in mode 1. Reads made between beginBatch and endBatch then leave the store open, because
   * releaseRead closes a batch-opened store only when closePending is set.
   */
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

  /**
   * Returns the bytes stored by putBytes, or null for an absent key or an unopened store.
   */
  public final synchronized byte[] getBytes(String key) {
    DataInputStream in = null;
    byte[] data = null;
    Integer recordId = null;
    openForRead();
    try {
      this.currentKey = key;
      if (this.store != null) {
        recordId = this.store.getIntValue(key);
        if (recordId != null)
        {
          data = this.store.getRecord(recordId.intValue());
          in = new DataInputStream(new ByteArrayInputStream(data));
          in.readUTF();
          data = new byte[in.readInt()];
          // Loops because read may return fewer bytes than asked; if the record ends early, the
          // remaining bytes stay zero.
          for (int i = 0; i < data.length; ) {
            int j = in.read(data, i, data.length - i);
            if (j != -1) i += j; else {
              break;
            }
          }
          in.close();
          return data;
        }
      }
      else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return data;
  }

  /**
   * Treats a putBytes value as a container: 7 leading bytes, a header-size short, an entry-count
   * short, then per entry a name (unsigned short length plus UTF-8 bytes), an int offset and a
   * short size. Returns the named entry's bytes, or null when the key or name is absent.
   */
  public final synchronized byte[] getBytesOfEntry(String key, String entryName)
  {
    DataInputStream in = null;
    byte[] data = null;
    Integer recordId = null;
    openForRead();
    this.currentKey = key;
    try {
      if (this.store != null) {
        recordId = this.store.getIntValue(key);
        if (recordId != null)
        {
          data = this.store.getRecord(recordId.intValue());
          in = new DataInputStream(new ByteArrayInputStream(data));
          in.readUTF();
          // Skips the putBytes length field.
          in.readInt();
          in.skip(7L);

          // Header size and entry count are read as signed 16-bit values.
          int i = in.readShort();
          int j = in.readShort();
          int k = 0;
          int m = 0;
          int n = 0;
          // bytes read since the header-size field, starting with the two shorts above
          int i1 = 4;
          boolean found = false;
          for (int i4 = 0; i4 < j; i4++) {
            n = in.readUnsignedShort();
            byte[] nameBytes = new byte[n];
            in.readFully(nameBytes, 0, n);
            String name = PalmUtils.decodeUtf8(nameBytes);
            k = in.readInt();
            m = in.readShort();
            // Each entry header takes the 2-byte name length, the name, the 4-byte offset and the
            // 2-byte size.
            i1 += 2 + n + 4 + 2;
            if (name.equals(entryName)) {
              found = true;
              break;
            }
          }
          if (found) {
            // Entry data starts header-size plus offset bytes past the header-size field, so the
            // skip subtracts what has been read. Example: header size 40, match on the first entry
            // with a 5-byte name and offset 0 gives consumed 4+13=17, skip 23, landing 40 bytes
            // past the field.
            in.skip(i + k - i1);
            data = new byte[m];
            in.readFully(data, 0, m);
          } else {
            data = null;
          }
          in.close();
          return data;
        }
      }
      else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return data;
  }

  /**
   * Reads the same container layout as getBytesOfEntry straight from the record bytes and returns
   * every entry as name to a copied byte array. The table is empty for an absent key or on
   * failure, and entries whose name decodes to null are dropped.
   */
  public final synchronized Hashtable readBundle(String key) {
    openForRead();
    Hashtable entries = new Hashtable();
    this.currentKey = key;
    try {
      if (this.store != null) {
        Integer recordId = this.store.getIntValue(key);
        if (recordId != null) {
          byte[] record = this.store.getRecord(recordId.intValue());
          // The record begins with the two-byte writeUTF length of the key, so jumping past it
          // lands after the key; a 3-byte key puts i at 5.
          int i = 2;
          i += (record[0] << 8) + (record[1] << 0);

          PalmUtils.readBigEndianInt(record, i);

          // Skips the putBytes length field and the 7 leading container bytes, leaving i on the
          // header-size field.
          i += 4;
          i += 7;
          // entry offsets are relative to this field's position plus its value
          int j = i + PalmUtils.readBigEndianShort(record, i);

          i += 2;
          int k = PalmUtils.readBigEndianShort(record, i);

          i += 2;
          for (int m = 0; m < k; m++) {
            int n = (record[i] << 8) + (record[(i + 1)] << 0);

            i += 2;
            byte[] nameBytes = new byte[n];
            System.arraycopy(record, i, nameBytes, 0, n);
            i += n;
            String name = PalmUtils.decodeUtf8(nameBytes);
            int i1 = PalmUtils.readBigEndianInt(record, i);

            i += 4;
            int i2 = PalmUtils.readBigEndianShort(record, i);

            i += 2;
            byte[] value = new byte[i2];
            // Copies from the data area at an offset independent of the cursor, so entry data need
            // not follow the entry-table order.
            System.arraycopy(record, j + i1, value, 0, i2);
            if (name != null)
              entries.put(name, value);
          }
        }
      }
      else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return entries;
  }

  /**
   * Batch counterpart of releaseRead. A batch-opened store goes to closeStore when no holds
   * remain, but only when GameConfig.netEnabled is set; otherwise the mode and counters are left
   * as they are.
   */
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

  /**
   * Returns -1 when the store is not open or counting fails; the exception is swallowed without
   * logging.
   */
  public final int getCount() {
    int i = -1;
    openForRead();
    try {
      i = this.store.getRecordCount();
    } catch (Exception e) {
    }
    releaseRead();
    return i;
  }

  /**
   * Returns -1 for an absent key or on failure, so a stored -1 cannot be told apart from a missing
   * key.
   */
  public final synchronized int getInt(String key) {
    openForRead();
    DataInputStream in = null;
    int i = -1;
    Integer recordId = null;
    try {
      this.currentKey = key;
      if (this.store != null) {
        recordId = this.store.getIntValue(key);
        if (recordId != null) {
          byte[] record = this.store.getRecord(recordId.intValue());
          in = new DataInputStream(new ByteArrayInputStream(record));
          in.readUTF();
          i = in.readInt();
          in.close();
        }
      } else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return i;
  }

  /**
   * Same -1 and silent-failure rule as getCount, reporting the store's used space.
   */
  public final int getSize() {
    openForRead();
    int i = -1;
    try {
      i = this.store.getUsedSpace(); } catch (Exception e) {
    }
    finally {
      releaseRead();
    }return i;
  }

  /**
   * Deletes the key's record if there is one and drops the key from the cookie map; an absent key
   * is not an error.
   */
  public final synchronized void remove(String key) {
    openForRead();
    Integer recordId = null;
    this.currentKey = key;
    try {
      if (this.store != null) {
        recordId = this.store.getIntValue(key);
        if (recordId != null) {
          this.store.deleteRecord(recordId.intValue());
        }
        if ((key.startsWith("_cookie_")) && (this.cookieMap != null))
          this.cookieMap.remove(key);
      } else {
        throw new NullPointerException();
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  /**
   * Same -1 and silent-failure rule as getCount, reporting the store's free space.
   */
  public final int getFreeSpace() {
    int i = -1;
    openForRead();
    try {
      i = this.store.getFreeSpace(); } catch (Exception e) {
    }
    finally {
      releaseRead();
    }return i;
  }

  public final synchronized Hashtable getEntriesWithPrefix(String prefix) {
    Hashtable table = null;
    // Once the cookie map exists, any prefix beginning with "_cookie_" returns that live map
    // itself, whatever the rest of the prefix is.
    if ((prefix.startsWith("_cookie_")) && (this.cookieMap != null)) {
      table = this.cookieMap;
    } else {
      openForRead();
      DataInputStream in = null;
      if (this.store != null) {
        table = new Hashtable();
        try {
          String[] keys = this.store.getKeys();
          if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
              // A prefix of "*" matches every key.
              if ((!prefix.equals("*")) && (!keys[i].startsWith(prefix))) {
                continue;
              }
              int j = this.store.getIntValue(keys[i]).intValue();
              byte[] record = this.store.getRecord(j);
              in = new DataInputStream(new ByteArrayInputStream(record));
              // Each record is read in the cookie putBytes layout: key, length, the leading byte,
              // then a UTF-16 string. An exception on any record ends the whole scan, and the
              // table keeps what was gathered so far.
              String entryKey = in.readUTF();
              in.readInt();
              in.readByte();
              String value = PalmUtils.readUtf16String(in, null);
              if ((value == null) || (entryKey == null))
                continue;
              table.put(entryKey, value);
              in.close();
            }
          }
        } catch (Exception e) {
          GameActivity.printException(e);
          e.printStackTrace();
        } finally {
          releaseRead();
        }
        // The first cookie query seeds the cookie map with a copy of its result, which the write
        // and remove methods then keep current.
        if ((prefix.startsWith("_cookie_")) && (this.cookieMap == null))
          this.cookieMap = ((Hashtable)table.clone());
      }
      else {
        throw new NullPointerException();
      }
    }
    return table;
  }

  /**
   * Joins all keys with "|": keys a, b and c give "a|b|c", and no keys give an empty string. An
   * unopened store throws NullPointerException to the caller.
   */
  public final synchronized String getKeyList() {
    openForRead();
    if (this.store == null) {
      throw new NullPointerException();
    }
    int i = 0;
    String list = "";
    try {
      String[] keys = this.store.getKeys();
      if ((keys != null) && (keys.length > 0)) {
        i = keys.length;
        for (int j = 0; j < i - 1; j++) {
          list = list + keys[j];
          String separator = "|";
          list = list + separator;
        }
        list = list + keys[(i - 1)];
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return list;
  }
}
