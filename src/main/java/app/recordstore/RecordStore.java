/*
 * Stores numbered byte records as files named "r1", "r2" and so on, inside a per-store directory
 * in the app's files area. A "config" file in the same directory holds the metadata. openStore
 * creates or loads the directory and reads config into memory: last-modified time, version, record
 * count, per-record sizes, an int table and a string table. Record operations write record files
 * at once but change only the in-memory metadata, which reaches disk only when closeStore rewrites
 * config. Int values are treated as record ids, so deleting a record renumbers them; string values
 * carry an appended time suffix.
 */
package app.recordstore;

import android.util.Log;

import com.dalretra.android.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordStore
{
    private String recordName = "";
    private File storeDir = null;
    /**
     * Holds one Integer byte length per record in id order, so index i describes record i+1.
     * getUsedSpace sums it against the fixed budget.
     */
    private Vector recordSizes = new Vector();
    private int recordCount = 0;
    private int lastAddedId;
    /**
     * Maps each key to a record id. deleteRecord keeps these ids in step with the renumbered
     * files.
     */
    private Hashtable intValues = new Hashtable();
    /**
     * Maps each key to its value with the "&~!time" suffix that setStringValue appends.
     */
    private Hashtable stringValues = new Hashtable();
    private long lastModified = 0;
    private int storeVersion = -1;
    private boolean dirty = false;

    /**
     * Instances come only from openStore, which fills the fields from disk.
     */
    private RecordStore()
    {

    }

    public static void deleteStore(String storeName)
    {
        try
        {
            File rootDir = GameActivity.activityContext.getFilesDir();
            if (rootDir.exists())
            {
                File rsDir = new File(rootDir.getAbsolutePath() + File.separator + storeName);
                // The test reduces to "exists and is not a plain file", so only a directory is
                // cleared and a plain file of that name is left alone.
                if (rsDir.exists() && (rsDir.exists() == false || rsDir.isFile() == false))
                {
                    String[] children = rsDir.list();
                    // deleting record files
                    for (int i=0; i<children.length; i++)
                    {
                        File rec = new File(rsDir, children[i]);
                        rec.delete();
                    }
                    // The directory should be empty after deleting every record
                    rsDir.delete();
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure is printed and swallowed, including a null activity context, so callers
            // get no signal.
            ex.printStackTrace();
        }
    }

    /**
     * Returns null only when the path cannot be made into a directory. If reading config fails,
     * the store is still returned with whatever fields were read before the error.
     */
    public static RecordStore openStore(String storeName)
    {
        RecordStore record = new RecordStore();
        File rootDir = GameActivity.activityContext.getFilesDir();
        if (rootDir.exists() == false)
        {
            rootDir.mkdirs();
        }
        record.storeDir = new File(rootDir.getAbsolutePath() + File.separator + storeName);

        // Yields null when the path is missing or is a plain file and mkdirs fails. mkdirs on an
        // existing plain file fails, so a file of that name always gives null.
        if ((record.storeDir.exists() == false
             || record.storeDir.isFile() != false)
               && record.storeDir.mkdirs() == false)
        {
            // storeName is a file/corrupted resource/something else
            record = null;
            return null;
        }
        else
        {
            // An empty directory is treated as a new store. It gets a config with zero records and
            // empty tables, in the same layout that closeStore writes.
            if (record.storeDir.list().length == 0)
            {
                // empty dir
                File lastModifiedFile = new File(record.storeDir, "config");
                // Keeps only the part after the last separator, so "saves/slot1" gives "slot1".
                record.recordName = storeName.substring(storeName.lastIndexOf(File.separator) + 1);
                record.recordCount = 0;
                record.lastModified = System.currentTimeMillis();
                record.storeVersion = -1;
                try
                {
                    lastModifiedFile.createNewFile();
                    FileOutputStream dout = new FileOutputStream(lastModifiedFile);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream bufferStream = new DataOutputStream(buffer);
                    bufferStream.writeLong(record.lastModified);
                    bufferStream.writeInt(record.storeVersion);
                    bufferStream.writeInt(record.recordCount);
                    bufferStream.writeInt(0); // empty Ints
                    bufferStream.writeInt(0); // empty Strings
                    dout.write(buffer.toByteArray());
                    dout.close();
                    buffer.close();
                }
                catch (IOException e)
                {
                    GameActivity.printException(e);
                    Log.e("MCM_Logger", "RecordStore openRecordStore: "
                            + e.toString());
                }
            }
            else
            {
                record.recordName = storeName.substring(storeName.lastIndexOf(File.separator) + 1);
                File lastModifiedFile = new File(record.storeDir, "config");
                // Without a config file the store opens with zero records, even if record files
                // exist.
                if (lastModifiedFile.exists())
                {
                    try
                    {
                        FileInputStream din = new FileInputStream(lastModifiedFile);
                        // available() is used as the full file length, and the whole config is
                        // read into memory before parsing.
                        byte[] buffer = new byte[din.available()];
                        din.read(buffer);
                        ByteArrayInputStream bufferStream = new ByteArrayInputStream(buffer);
                        DataInputStream dataBuffer = new DataInputStream(bufferStream);
                        record.lastModified = dataBuffer.readLong();
                        record.storeVersion = dataBuffer.readInt();
                        record.recordCount = dataBuffer.readInt();
                        // The layout must match closeStore exactly: a long, an int version, an int
                        // count and that many sizes, then an int count of key/int pairs, then an
                        // int count of key/UTF pairs.
                        for (int i = 0; i < record.recordCount; i++)
                        {
                            int current = dataBuffer.readInt();
                            record.recordSizes.addElement(new Integer(current));
                        }
                        int numberOfInts, numberOfStrings;
                        numberOfInts = dataBuffer.readInt();
                        for (int i = 0; i < numberOfInts; i++)
                        {
                            String key = dataBuffer.readUTF();
                            int value = dataBuffer.readInt();
                            record.intValues.put(key, value);
                        }
                        numberOfStrings = dataBuffer.readInt();
                        for (int i = 0; i < numberOfStrings; i++)
                        {
                            String key = dataBuffer.readUTF();
                            String value = dataBuffer.readUTF();
                            record.stringValues.put(key, value);
                        }
                        bufferStream.close();
                        din.close();
                    }
                    catch (Exception e)
                    {
                        GameActivity.printException(e);
                        Log.e("MCM_Logger", "RecordStore OpenRecordStore: "
                                + e.toString());
                    }
                }
            }
        }

        return record;
    }

    public final int getRecordCount()
    {
        return this.recordCount;
    }

    /**
     * Returns the new record's id, which equals the new count, or 0 if the file write fails. The
     * length argument, not the array length, is what gets stored and counted.
     */
    public final int addRecord(byte[] bytesToAdd, int length)
    {
        if (bytesToAdd.length < 0 || length < 0 || length > bytesToAdd.length)
        {
            throw new IndexOutOfBoundsException();
        }
        // The check uses only sizes already stored, so a single add can push usage past the
        // budget.
        if (getFreeSpace() <= 0)
        {
            throw new OutOfMemoryError();
        }
        // The id is the next count; the count is only incremented once the file is written.
        File recordFile = new File(storeDir,
                                   "r" + Integer.toString(recordCount + 1));
        try
        {
            recordFile.createNewFile();
            FileOutputStream fout = new FileOutputStream(recordFile);
            fout.write(bytesToAdd, 0, length);
            fout.close();
            // The count, size list and last id change only after the write closes, so a failed
            // write leaves the metadata untouched.
            recordCount++;
            recordSizes.add(new Integer(length));

            lastModified = System.currentTimeMillis();
            dirty = true;
            lastAddedId = recordCount;
        }
        catch (IOException e)
        {
            Log.e("MCM_Logger", "RecordStore addRecord: " + e.toString());
            GameActivity.printException(e);
            return 0;
        }
        return recordCount;
    }

    public final void deleteRecord(int targetRecordId)
    {
        // Ids outside 1..recordCount are ignored without an error.
        if (targetRecordId <= 0 || targetRecordId > recordCount)
        {
            return;
        }
        try
        {
            File recordFile = new File(storeDir, "r"
                    + Integer.toString(targetRecordId));
            recordFile.delete();
            // Files above the removed one are renamed down by one so ids stay contiguous. With
            // records 1 to 4 and id 2 deleted, r3 becomes r2 and r4 becomes r3.
            for (int i = targetRecordId + 1; i <= recordCount; i++)
            {
                File newFile = new File(storeDir, "r" + Integer.toString(i - 1));
                new File(storeDir, "r" + Integer.toString(i)).renameTo(newFile);
            }
            // Should keep integer values (a key-record relationship) during
            // deletes.
            Enumeration keys = intValues.keys();
            while (keys.hasMoreElements())
            {
                String curr = (String) keys.nextElement();
                int value = (Integer) intValues.get(curr);
                // In that example a key pointing at record 3 becomes 2. A key pointing at the
                // deleted record loses both its int value and its string value.
                if (value > targetRecordId)
                {
                    intValues.put(curr, value - 1);
                }
                else if (value == targetRecordId)
                {
                    intValues.remove(curr);
                    stringValues.remove(curr);
                }
            }
            // Index targetRecordId - 1 is the deleted record's size, so removing it keeps the list
            // aligned with the renumbered files.
            recordSizes.remove(targetRecordId - 1);
            this.lastModified = System.currentTimeMillis();
            recordCount--;
        }
        catch (Exception exc)
        {
            Log
                    .e("MCM_Logger", "RecordStore deleteRecord: "
                            + exc.toString());
        }
    }

    /**
     * Replaces an existing record's bytes. A missing file goes through the FileNotFoundException
     * branch, is logged, and leaves the size list unchanged.
     */
    public final void setRecord(int recordID, byte[] newData, int length)
    {
        if (newData.length < 0 || length < 0 || length > newData.length
                || recordID <= 0)
        {
            throw new IndexOutOfBoundsException();
        }
        File recordFile = new File(storeDir, "r" + Integer.toString(recordID));
        try
        {
            if (recordFile.exists())
            {
                recordFile.delete();
                recordFile.createNewFile();
                FileOutputStream dout = new FileOutputStream(recordFile);
                dout.write(newData, 0, length);
                dout.close();
            }
            else
            {
                throw new FileNotFoundException();
            }
            // Updated only after the write, so the stored size matches the file.
            recordSizes.set(recordID - 1, new Integer(length));
            lastModified = System.currentTimeMillis();
        }
        catch (IOException e)
        {
            Log.e("MCM_Logger", "RecordStore setRecord: " + e.toString());
            GameActivity.printException(e);
        }
    }

    public final void setIntValue(String key, int value)
    {
        // Zero and negative values are dropped, matching record ids that start at 1.
        if (value > 0)
        {
            intValues.put(key, value);
        }
    }

    public final void setStringValue(String key, String value, int seconds)
    {
        // The suffix is plain text, so "hi" with 30 becomes "hi&~!time30". getStringValue and
        // getStoredTime split on the first occurrence of the marker.
        value = value + "&~!time" + seconds;

        stringValues.put(key, value);
    }

    public final void closeStore()
    {	
    	// Writes config only if it already exists, in the layout openStore reads. The int table,
    	// string table and size list are emptied before the bytes reach the file. After this call
    	// the object still holds recordCount but reports zero used space and no keys.
    	File lastModifiedFile = new File(storeDir, "config");
    	try
    	{
			if (lastModifiedFile.exists())
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream bufferStream = new DataOutputStream(buffer);
                bufferStream.writeLong(lastModified);
                bufferStream.writeInt(storeVersion);
                bufferStream.writeInt(recordCount);
                for (int i = 0; i < recordSizes.size(); i++)
                {
                    Integer size = (Integer) recordSizes.elementAt(i);
                    int realSize = size.intValue();
                    bufferStream.writeInt(realSize);
                }
                int numberOfInts = intValues.size(), numberOfStrings = stringValues
                                                                       .size();
                bufferStream.writeInt(numberOfInts);
                Enumeration intKeys = intValues.keys();
                while (intKeys.hasMoreElements())
                {
                    Object key = intKeys.nextElement();
                    String keyString = (String) key;
                    int value = ((Integer) intValues.get(key)).intValue();
                    bufferStream.writeUTF(keyString);
                    bufferStream.writeInt(value);
                }
                bufferStream.writeInt(numberOfStrings);
                Enumeration stringKeys = stringValues.keys();
                while (stringKeys.hasMoreElements())
                {
                    Object key = stringKeys.nextElement();
                    String keyString = (String) key;
                    String value = (String) stringValues.get(key);
                    bufferStream.writeUTF(keyString);
                    bufferStream.writeUTF(value);
                }
                FileOutputStream dout = new FileOutputStream(lastModifiedFile);
                intValues.clear();
                stringValues.clear();
                recordSizes.removeAllElements();
                dout.write(buffer.toByteArray());
                dout.close();
                buffer.close();
            }
        }
        catch (IOException e)
        {
            Log.e("MCM_Logger", "RecordStore closeRecordStore: " + e.toString());
            GameActivity.printException(e);
        }
    }

    public final byte[] getRecord(int recordID)
    {
        // Returns null if recordID is not in [1, recordCount]
        // or the record file is missing
        byte[] data = null;
        if (recordID <= 0 || recordID > recordCount)
        {
            return null;
        }
        File recordFile = new File(storeDir, "r" + Integer.toString(recordID));
        if (recordFile.exists())
            try
            {
                FileInputStream din = new FileInputStream(recordFile);
                // available() gives the file length, so the whole record is read in one call.
                data = new byte[din.available()];
                din.read(data);
                din.close();
            }
            catch (Exception e)
            {
                Log.e("MCM_Logger", "RecordStore getRecord: " + e.toString());
                GameActivity.printException(e);
            }
        return data;
    }

    public final int getFreeSpace()
    {
        // The budget is fixed at 5000000 bytes. With stored sizes 100 and 250 this returns
        // 4999650.
        return 5000000 - getUsedSpace();
    }
    
    public final Integer getIntValue(String key)
    {
        // Returns null when the key has no value.
        return (Integer) intValues.get(key);
    }
    public final int getUsedSpace()
    {
        if (recordSizes == null)
        {
            throw new NullPointerException();
        }
        int totalBytes = 0;
        int currentSize;
        for (int i = 0, j = recordSizes.size(); i < j; i++)
        {
            currentSize = (Integer) recordSizes.elementAt(i);
            totalBytes += currentSize;
        }
        return totalBytes;
    }

    public final String getStringValue(String key)
    {
        // A value containing the marker returns only the text before it, so "hi&~!time30" gives
        // "hi". A value without the marker is returned whole, and a missing key gives null.
        String value = (String) stringValues.get(key);
        if (value != null)
        {
            int timeSeparatorIndex = value.indexOf("&~!time");
            if (timeSeparatorIndex != -1)
                return value.substring(0, timeSeparatorIndex);
        }
        return value;
    }

    public final int getStoredTime(String key)
    {
        // Returns the seconds stored after the marker, for example 30 for "hi&~!time30". It
        // returns -1 when the key or the marker is missing, or when the suffix is not a number.
        int seconds = -1;
        try
        {
            String value = (String) stringValues.get(key);
            if (value != null)
            {
                int timeSeparatorIndex = value.indexOf("&~!time");
                if (timeSeparatorIndex != -1)
                {
                    seconds = Integer.valueOf(value.substring(timeSeparatorIndex + "&~!time".length()));
                }
            }
        }
        catch (Exception ex)
        {
            GameActivity.printException(ex);        
        }
        return seconds;
    }

    public final String[] getKeys()
    {
        // Only keys of the int table are returned, in the Hashtable's enumeration order.
        String[] keys = new String[intValues.size()];
        int i = 0;
        Enumeration keySet = intValues.keys();
        while (keySet.hasMoreElements())
        {
            keys[i] = (String) keySet.nextElement();
            i++;
        }
        return keys;
    }
}
