/*
 * Keeps versioned byte payloads under string keys in a RecordStore, and the store also keeps each
 * key's version and a time next to its record id. putAsync looks up the stored version and, when
 * the offered one is newer or none is stored, hands the write to a PutTask thread. That thread's
 * put is serialized with every other call by the instance monitor. Access uses the same hold
 * counting as EvnenexCache, but no method here begins a batch, so only read holds are taken.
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

public final class UiCache {
  private RecordStore store;
  private String currentKey = null;
  private boolean opened = false;
  /**
   * -1 when closed, 0 when openForRead opened the store; nothing in this class sets 1 or adds
   * batch holds.
   */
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

  /**
   * Reads the stored version from the "key#version|..." list and starts a background put when the
   * offered version is newer or none is stored. The write completes later on its own thread, and
   * the method always returns false.
   */
  public final boolean putAsync(String key, String version, byte[] payload, int timeSeconds)
  {
    String keysWithVersions = getKeysWithVersions();
    // The leading "|" lets the first entry match and stops a key matching the tail of a longer
    // one, and i is then the key's start in the unprefixed list. Example: list "a#1.2|bb#3", key
    // "bb" gives i 6, "#" at 8, no later "|", so the version is "3".
    int i = ("|" + keysWithVersions).indexOf("|" + key + "#");
    String storedVersion = null;
    if (i != -1) {
      int j = keysWithVersions.indexOf("#", i + key.length());
      if (j != -1) {
        int k = keysWithVersions.indexOf("|", j);
        if (k != -1)
          storedVersion = keysWithVersions.substring(j + 1, k);
        else
          storedVersion = keysWithVersions.substring(j + 1);
      }
    }
    // store in the background when nothing is cached yet or the given version is newer
    if ((storedVersion == null) || (isVersionNewer(version, storedVersion))) {
      new PutTask(this, key, version, payload, timeSeconds).start();
    }

    return false;
  }

  /**
   * Writes the key, version, payload length and payload as one record. The version and timeSeconds
   * go into the store's key data first, where getKeysWithVersions and get read them back. A null
   * payload or an unopened store is logged, not thrown.
   */
  public final synchronized void put(String key, String version, byte[] payload, int timeSeconds)
  {
    openForRead();
    ByteArrayOutputStream bytesOut = null;
    DataOutputStream out = null;
    Integer recordId = null;
    this.currentKey = key;
    try {
      if ((payload != null) && (this.store != null)) {
        bytesOut = new ByteArrayOutputStream();
        out = new DataOutputStream(bytesOut);
        out.writeUTF(key);
        out.writeUTF(version);
        out.writeInt(payload.length);
        out.write(payload, 0, payload.length);
        byte[] record = bytesOut.toByteArray();
        out.close();
        recordId = this.store.getIntValue(key);
        this.store.setStringValue(key, version, timeSeconds);
        if (recordId != null)
          this.store.setRecord(recordId.intValue(), record, record.length);
        else
          this.store.setIntValue(key, this.store.addRecord(record, record.length));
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
  }

  /**
   * Returns the payload for the key, or null when it is absent. When the key is found, versionOut
   * and storedTimeOut, if given, are cleared and refilled with the stored version and the store's
   * time for the key; otherwise they are left untouched.
   */
  public final synchronized byte[] get(String key, StringBuffer versionOut, StringBuffer storedTimeOut)
  {
    openForRead();
    byte[] data = null;
    DataInputStream in = null;
    Integer recordId = null;
    this.currentKey = key;
    try {
      if (this.store != null) {
        recordId = this.store.getIntValue(key);
        if (recordId != null) {
          data = this.store.getRecord(recordId.intValue());
          in = new DataInputStream(new ByteArrayInputStream(data));
          in.readUTF();
          String version = in.readUTF();
          if (versionOut != null) {
            versionOut.delete(0, versionOut.length());
            versionOut.append(version);
          }
          if (storedTimeOut != null) {
            storedTimeOut.delete(0, storedTimeOut.length());
            storedTimeOut.append(this.store.getStoredTime(key));
          }
          data = new byte[in.readInt()];
          // Loops because read may return fewer bytes than asked; a short record leaves the
          // remaining bytes zero.
          for (int i = 0; i < data.length; ) {
            int j = in.read(data, i, data.length - i);
            if (j != -1) i += j; else {
              break;
            }
          }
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
    return data;
  }

  /**
   * Closes the store, then deletes it under its bare store name; the hold state and store field
   * are not reset here.
   */
  public final synchronized void close() {
    try {
      if (this.store != null)
        this.store.closeStore();
    }
    catch (Exception e) {
    }
    try {
      RecordStore.deleteStore(this.storeName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An unopened store throws NullPointerException to the caller; an absent key does nothing.
   */
  public final synchronized void remove(String key)
  {
    openForRead();
    Integer recordId = null;
    this.currentKey = key;
    if (this.store == null) {
      throw new NullPointerException();
    }
    try {
      recordId = this.store.getIntValue(key);
      if (recordId != null) {
        this.store.deleteRecord(recordId.intValue());
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
  }

  /**
   * Builds the "key#version|key#version" list that putAsync searches; it is empty when the store
   * has no keys.
   */
  public final synchronized String getKeysWithVersions() {
    openForRead();
    if (this.store == null) {
      throw new NullPointerException();
    }
    StringBuffer result = new StringBuffer();
    try {
      String[] keys = this.store.getKeys();
      if ((keys != null) && (keys.length > 0)) {
        int i = keys.length;
        for (int j = 0; j < i - 1; j++) {
          result.append(keys[j] + "#" + this.store.getStringValue(keys[j]) + "|");
        }
        result.append(keys[(i - 1)] + "#" + this.store.getStringValue(keys[(i - 1)]));
      }
    } catch (Exception e) {
      GameActivity.printException(e);
      e.printStackTrace();
    } finally {
      releaseRead();
    }
    return result.toString();
  }

  /**
   * Opens under a GameConfig.orderId directory when that is set; any exception counts as failure.
   */
  private boolean openStore()
  {
    boolean success = false;
    try {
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
   * Really closes only when GameConfig.netEnabled is set; otherwise only the mode and counters are
   * reset.
   */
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

  /**
   * Compares dot-separated numeric parts from the left: "1.10" beats "1.9", "1.2.1" beats "1.2",
   * and equal versions are not newer. A non-numeric part or a null new version gives false, and a
   * null old version gives true.
   */
  private static boolean isVersionNewer(String newVersion, String oldVersion) {
    boolean result = true;
    if (oldVersion == null) {
      result = true;
    } else if (newVersion == null) {
      result = false;
    } else {
      String[] oldParts = PalmUtils.splitByChar(oldVersion, '.');
      String[] newParts = PalmUtils.splitByChar(newVersion, '.');
      if ((oldParts != null) && (newParts != null))
      {
        result = false;
        try {
          for (int i = 0; (i < oldParts.length) && (i < newParts.length); i++) {
            if (Integer.valueOf(newParts[i]).intValue() > Integer.valueOf(oldParts[i]).intValue()) {
              return true;
            }
            if (Integer.valueOf(newParts[i]).intValue() < Integer.valueOf(oldParts[i]).intValue()) {
              return false;
            }
          }
          if (newParts.length > oldParts.length)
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

  /**
   * Adds a read hold when the store is open; otherwise it opens the store in mode 0 without
   * counting a hold.
   */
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

  /**
   * With no batch holds here, the release that brings read holds to zero closes the store.
   */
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
