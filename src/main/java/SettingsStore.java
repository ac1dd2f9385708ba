/*
 * Keeps application settings and several data blocks in MIDP record stores (RMS), and every public
 * method is synchronized on the class. Settings live in static fields here and in Screen and
 * ShortcutTable; serializeSettings packs them in a fixed order into one record of storeNames[0],
 * and readSettingsRecord unpacks that same order back into the fields. Stores 1, 3, 4 and 5 each
 * hold a plain byte array, written and read through writeStore and readStore, which both work on
 * the record with the highest ID. Store 2 instead holds one record per TreeNode entry of a
 * Hashtable, handled by writeEntries, findEntry and readEntries. Most store operations open the
 * store, do their work, close it in a finally block, and turn failures into false, null or -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 设置持久化存储管理类 - Settings persistence management class.
 * 负责将应用配置、会话信息、偏好设置序列化并存储到RMS中
 */
public final class SettingsStore {

    // ========== 持久化存储实体名称 ==========
    // Persistence entity names

    public static final String[] storeNames =
        new String[]{"A", "B", "G", "D", "E", "F"};

    /**
     * The stored record layout is fixed by serializeSettings and readSettingsRecord, not by this
     * declaration order; for example ratioLevel and stripeLevel are written last, after the Screen
     * strings.
     */
    public static byte fontSize = 0;       // 0 small, 1 medium, 2 large
    public static byte imageQuality = 3;       // 0 no images, 1 micro, 2 low, 3 normal, 4 high
    public static byte ratioLevel = 3;      // 比例级别
    public static byte blockMode = 0;       // 分块模式
    public static byte stripeLevel = 1;     // 条带级别

    public static byte retryCount = 4;      // 重试次数
    public static byte errorCode = 0;       // 错误码
    public static byte syncMode = 1;        // 同步模式
    public static byte compression = 1;     // 压缩级别
    public static byte timeoutLevel = 0;    // 超时级别

    public static boolean soundOn = true;   // 音效开关
    public static boolean vibrateOn = false; // 振动开关
    public static byte theme = 2;        // 0 black, 1 pink, 2 classic, 3 night
    public static byte rotation = 0;         // 0 turned right, 1 turned left

    public static byte version = 0;
    /**
     * Stays -1 until applyDefaults sets it from WindowLimits.items or a loaded record overwrites
     * it.
     */
    public static byte maxIndex = -1;
    public static byte locale = 1;
    public static byte region = 1;

    public static boolean musicOn = true;
    public static boolean hintsOn = true;
    public static byte encoding = 0;
    public static byte sortOrder = 1;
    public static byte checksumMode = 0;
    public static boolean tutorialDone = true;

    /**
     * Private and kept only so the record layout has a byte in this slot; applyDefaults resets it
     * to 0.
     */
    private static byte reserved = 0;

    public static long lastSaveTime = 0L;        // 上次保存时间
    /**
     * 24 * 60 * 60 * 1000 is the number of milliseconds in one day, 86,400,000; the long literal
     * keeps the product in long arithmetic.
     */
    public static long expiryMillis = 24L * 60 * 60 * 1000; // 过期毫秒数

    public static boolean[] enabledFlags =       // 启用标志
        new boolean[]{true, true, true, false, false};

    public static short maxRetries = 30;         // 最大重试次数

    public static byte operationMode = 0;            // 0 classic, 1 mouse mode
    public static byte sequenceNo = 0;           // 序列号

    // ========== 构造函数 ==========
    // Constructor

    /** 私有构造函数，防止实例化 */
    private SettingsStore() {
    }

    // ========== 持久化操作实现 ==========
    // Persistence operations

    /**
     * 保存设置到持久化存储（内部方法）
     * @return true如果保存成功
     */
    private static synchronized boolean saveSettingsRecord() {
        // It serializes the settings and writes them to
        // store 0, deleting the old store first. If serialization returns null, writeStore refuses
        // and nothing is written.
        return writeStore(storeNames[0], serializeSettings(), true);
    }

    /**
     * 从持久化存储读取设置（内部方法）
     * @return true如果读取成功
     */
    private static synchronized boolean readSettingsRecord() {
        // Gets the highest-ID record of store 0, or null when the store is empty or cannot be
        // opened.
        byte[] record = readStore(storeNames[0]);
        boolean completed = false;
        // The loop below writes into existing binding arrays, so the table must be built before
        // any record is read.
        if (ShortcutTable.bindings == null) {
            ShortcutTable.init();
        }
        if (record != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            try {
                Screen.userName = dis.readUTF();
                Screen.userCode = dis.readUTF();
                fontSize = dis.readByte();
                imageQuality = dis.readByte();
                blockMode = dis.readByte();
                retryCount = dis.readByte();
                errorCode = dis.readByte();
                compression = dis.readByte();
                theme = dis.readByte();
                rotation = dis.readByte();
                version = dis.readByte();
                maxIndex = dis.readByte();
                locale = dis.readByte();
                region = dis.readByte();
                encoding = dis.readByte();
                sortOrder = dis.readByte();
                checksumMode = dis.readByte();
                reserved = dis.readByte();
                timeoutLevel = dis.readByte();
                syncMode = dis.readByte();
                soundOn = dis.readBoolean();
                vibrateOn = dis.readBoolean();
                musicOn = dis.readBoolean();
                hintsOn = dis.readBoolean();
                // Each binding is an Object[] whose element 1 is a short[], and element 1 of that
                // array takes the stored value. If the record holds more values than bindings has
                // entries, indexing throws, the catch ends the read and false is returned with
                // earlier fields already assigned.
                int profileCount = dis.readInt();
                for (int i = 0; i < profileCount; ++i) {
                    ((short[])((Object[])ShortcutTable.bindings[i])[1])[1] = dis.readShort();
                }
                // Set before the trailing fields, so a record that ends after the shortcut values
                // still counts as loaded; the EOFException on the next read is swallowed and the
                // remaining fields keep their current values.
                completed = true;
                Screen.recentEntry = dis.readUTF();
                Screen.recentAddress = dis.readUTF();
                Screen.recentTitle = dis.readUTF();
                tutorialDone = dis.readBoolean();
                Screen.selectedIndex = dis.readByte();
                operationMode = dis.readByte();
                sequenceNo = dis.readByte();
                ratioLevel = dis.readByte();
                stripeLevel = dis.readByte();
            } catch (Exception ignored) {
            } finally {
                // Fields are assigned one by one as they are read, so a failure part-way leaves a
                // mix of loaded and previous values; closing here releases the streams in every
                // case.
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }
        }
        return completed;
    }

    /**
     * 序列化设置到字节数组（内部方法）
     * @return 序列化后的字节数组，失败返回null
     */
    private static byte[] serializeSettings() {
        // 200 is only the starting capacity; the buffer grows if the strings make the record
        // longer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] result = null;
        try {
            // DataOutputStream.writeUTF throws on a null string, so each Screen string must be
            // non-null; applyDefaults sets them to "" for this reason. Any exception leaves result
            // null and the save writes nothing.
            dos.writeUTF(Screen.userName);
            dos.writeUTF(Screen.userCode);
            dos.writeByte(fontSize);
            dos.writeByte(imageQuality);
            dos.writeByte(blockMode);
            dos.writeByte(retryCount);
            dos.writeByte(errorCode);
            dos.writeByte(compression);
            dos.writeByte(theme);
            dos.writeByte(rotation);
            dos.writeByte(version);
            dos.writeByte(maxIndex);
            dos.writeByte(locale);
            dos.writeByte(region);
            dos.writeByte(encoding);
            dos.writeByte(sortOrder);
            dos.writeByte(checksumMode);
            dos.writeByte(reserved);
            dos.writeByte(timeoutLevel);
            dos.writeByte(syncMode);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrateOn);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(hintsOn);
            // The count is written before the values so the reader knows how many shorts follow; a
            // null bindings table throws here and the result stays null.
            int profileCount = ShortcutTable.bindings.length;
            dos.writeInt(profileCount);
            for (int i = 0; i < profileCount; ++i) {
                dos.writeShort(((short[])((Object[])ShortcutTable.bindings[i])[1])[1]);
            }
            // These trailing writes must stay in the same order as the reads after completed is
            // set in readSettingsRecord.
            dos.writeUTF(Screen.recentEntry);
            dos.writeUTF(Screen.recentAddress);
            dos.writeUTF(Screen.recentTitle);
            dos.writeBoolean(tutorialDone);
            dos.writeByte(Screen.selectedIndex);
            dos.writeByte(operationMode);
            dos.writeByte(sequenceNo);
            dos.writeByte(ratioLevel);
            dos.writeByte(stripeLevel);
            // Assigned only after every write succeeded, so a partial record is never returned.
            result = baos.toByteArray();
        } catch (Exception ignored) {
        } finally {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
            try {
                baos.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * 清零PageLoader.requestCount后保存当前设置
     * @return true如果保存成功
     */
    public static synchronized boolean resetSettingsSave() {
        // This counter is cleared before the save. The save only writes fields from this class,
        // Screen and ShortcutTable, so clearing it does not change what is stored.
        PageLoader.requestCount = 0;
        return saveSettingsRecord();
    }

    /**
     * 从持久化存储加载设置
     * @return true如果加载成功
     */
    public static synchronized boolean loadSettings() {
        // Reads the stored record back into the static fields; returns false if there is no record
        // or it ends before the shortcut values.
        return readSettingsRecord();
    }

    /**
     * 保存当前设置到持久化存储
     * @return true如果保存成功
     */
    public static synchronized boolean saveSettings() {
        // Returns false when serializing fails or store 0 cannot be deleted, reopened or does not
        // have room.
        return saveSettingsRecord();
    }

    /**
     * 重新加载设置（同loadSettings）
     * @return true如果操作成功
     */
    public static synchronized boolean reloadSettings() {
        return readSettingsRecord();
    }

    /**
     * 持久化设置（同saveSettings）
     * @return true如果操作成功
     */
    public static synchronized boolean persistSettings() {
        return saveSettingsRecord();
    }

    /**
     * 保存数据到B表
     * @param data 要保存的数据
     * @return true如果保存成功
     */
    public static synchronized boolean saveBookmarks(byte[] data) {
        // Always passes merge true, so the old store is deleted and recreated and the new data
        // becomes its only record; null data is refused with false.
        return writeStore(storeNames[1], data, true);
    }

    /**
     * 从B表加载数据
     * @return 读取的数据，失败返回null
     */
    public static synchronized byte[] loadBookmarks() {
        return readStore(storeNames[1]);
    }

    /**
     * 保存数据到D表
     * @param data 要保存的数据
     * @param merge 为true时先删除原表再写入
     * @return true如果保存成功
     */
    public static synchronized boolean saveRecordD(byte[] data, boolean merge) {
        // With merge false the current highest-ID record is overwritten in place, or a first
        // record is added when the store is empty.
        return writeStore(storeNames[3], data, merge);
    }

    /**
     * 从D表加载数据
     * @return 读取的数据，失败返回null
     */
    public static synchronized byte[] loadRecordD() {
        return readStore(storeNames[3]);
    }

    /**
     * 保存数据到E表
     * @param data 要保存的数据
     * @param merge 为true时先删除原表再写入
     * @return true如果保存成功
     */
    public static synchronized boolean saveRecordE(byte[] data, boolean merge) {
        return writeStore(storeNames[4], data, merge);
    }

    /**
     * 从E表加载数据
     * @return 读取的数据，失败返回null
     */
    public static synchronized byte[] loadRecordE() {
        return readStore(storeNames[4]);
    }

    /**
     * 保存数据到F表
     * @param data 要保存的数据
     * @param merge 为true时先删除原表再写入
     * @return true如果保存成功
     */
    public static synchronized boolean saveRecordF(byte[] data, boolean merge) {
        return writeStore(storeNames[5], data, merge);
    }

    /**
     * 从F表加载数据
     * @return 读取的数据，失败返回null
     */
    public static synchronized byte[] loadRecordF() {
        return readStore(storeNames[5]);
    }

    // ========== 设置默认值 ==========
    // Reset/default values

    /**
     * 重置所有设置为默认值（公开方法）
     */
    public static synchronized void resetSettings() {
        // Changes only the in-memory values; nothing is written until one of the save methods
        // runs.
        applyDefaults();
    }

    /**
     * 应用默认值（内部方法）
     * 将所有设置字段重置为初始默认值
     */
    private static synchronized void applyDefaults() {
        // Empty strings keep serializeSettings from failing on null in writeUTF.
        Screen.userName = "";
        Screen.userCode = "";
        Screen.recentAddress = "";
        Screen.inputText = "";
        Screen.statusText = "";
        Screen.selectedIndex = 0;
        fontSize = 0;
        imageQuality = 3;
        ratioLevel = 3;
        blockMode = 0;
        stripeLevel = 1;
        retryCount = 4;
        version = 0;
        syncMode = 1;
        compression = 1;
        soundOn = true;
        vibrateOn = false;
        locale = 1;
        musicOn = true;
        hintsOn = true;
        region = 1;
        encoding = 0;
        sortOrder = 1;
        theme = 2;
        rotation = 0;
        // This sets maxIndex to the last valid index of WindowLimits.items. For example, 10 items give
        // 9. The cast to byte wraps when there are more than 128 items.
        maxIndex = (byte)(WindowLimits.items.length - 1);
        reserved = 0;
        checksumMode = 0;
        timeoutLevel = 0;
        sequenceNo = 0;
        operationMode = 0;
        // Besides the fields, the clipboard, the shortcut table and the page request counter are
        // reset too.
        StringUtil.clearClipboard();
        ShortcutTable.reset();
        PageLoader.requestCount = 0;
    }

    /**
     * 清除组存储
     * @return true如果清除成功
     */
    public static synchronized boolean clearEntries() {
        // Deletes the whole entry store, so every saved TreeNode record is gone; the result is
        // deleteStore's.
        return deleteStore(storeNames[2]);
    }

    /**
     * 获取指定表的可用空间大小
     * @param storeName 表名
     * @return 可用空间字节数，失败返回-1
     */
    public static synchronized int getFreeSize(String storeName) throws RecordStoreException {
        // -1 means the store could not be opened. Because openStore creates missing stores, asking
        // about a new name creates an empty store.
        int available = -1;
        RecordStore rs = null;
        try {
            if ((rs = openStore(storeName)) != null) {
                available = rs.getSizeAvailable();
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null) {
                // Unlike the other methods, an exception from closing is not caught here and
                // reaches the caller, which is why this method declares RecordStoreException.
                closeStore(rs);
            }
        }
        return available;
    }

    /**
     * 获取指定表的记录数
     * @param storeName 表名
     * @return 记录数，失败返回-1
     */
    public static synchronized int getRecordCount(String storeName) {
        // A name never used before gives 0, not -1, since opening creates the store.
        int count = -1;
        RecordStore rs = null;
        try {
            if ((rs = openStore(storeName)) != null) {
                count = rs.getNumRecords();
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return count;
    }

    // ========== 私有 RMS 操作低层方法 ==========
    // Private low-level RMS operations

    /**
     * 判断是否为普通记录表（storeNames[2]条目表除外）
     * @param storeName 表名
     * @return true如果不是条目表
     */
    private static boolean isSingleRecordStore(String storeName) {
        // Compares with storeNames[2].equals, so null and unknown names count as single-record
        // stores.
        return !storeNames[2].equals(storeName);
    }

    /**
     * 打开RMS表（内部方法）
     * @param storeName 表名
     * @return RecordStore对象
     */
    private static synchronized RecordStore openStore(String storeName) throws Exception {
        if (storeName == null) {
            new IllegalArgumentException("openRMSStore(null)");
        }
        RecordStore rs = null;
        String errorMsg = null;
        try {
            // The second argument true creates the store when it does not exist, and
            // AUTHMODE_PRIVATE with writable false keeps it to this MIDlet suite; on success rs is
            // therefore non-null.
            rs = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
        } catch (Exception e) {
            errorMsg = e.toString();
        }
        // Any failure is rethrown as a plain Exception naming the store and the original error,
        // which callers catch generically.
        if (errorMsg != null) {
            throw new Exception("openRecordStore[table:" + storeName + "] fail>>" + errorMsg);
        }
        return rs;
    }

    /**
     * 关闭RMS表（内部方法）
     * @param rs RecordStore对象
     */
    private static synchronized void closeStore(RecordStore rs)
            throws RecordStoreNotOpenException, RecordStoreException {
        if (rs == null) {
            throw new IllegalArgumentException("closeRMS(null)");
        }
        // In MIDP a store stays open until closeRecordStore has been called as many times as it
        // was opened, so each openStore here is paired with one close.
        rs.closeRecordStore();
    }

    /**
     * 检查表是否有足够空间（内部方法）
     * @param rs RecordStore对象
     * @param dataSize 要写入的数据大小
     * @return true如果有足够空间
     */
    private static synchronized boolean hasSpace(RecordStore rs, int dataSize) throws RecordStoreException {
        if (rs == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        // Requires a margin of 3072 bytes beyond the data; for example, a 1000-byte write needs
        // more than 4072 bytes available. A negative dataSize lowers the threshold below 3072.
        return rs.getSizeAvailable() > dataSize + 3072;
    }

    /**
     * 读取指定ID的记录（内部方法）
     * @param rs RecordStore对象
     * @param recordId 记录ID
     * @return 记录数据
     */
    private static synchronized byte[] readRecord(RecordStore rs, int recordId) throws RecordStoreException {
        return rs.getRecord(recordId);
    }

    /**
     * 向表中添加新记录（内部方法）
     * @param rs RecordStore对象
     * @param data 记录数据
     */
    private static synchronized void appendRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        // addRecord stores the whole array under the store's next record ID; a null array throws
        // on data.length.
        rs.addRecord(data, 0, data.length);
    }

    /**
     * 替换指定ID的记录（内部方法）
     * @param rs RecordStore对象
     * @param data 新数据
     * @param recordId 记录ID
     */
    private static synchronized void replaceRecord(RecordStore rs, byte[] data, int recordId)
            throws RecordStoreException {
        rs.setRecord(recordId, data, 0, data.length);
    }

    /**
     * 删除指定表
     * @param storeName 表名
     * @return true如果删除成功
     */
    public static synchronized boolean deleteStore(String storeName) {
        // A null name returns false before any RMS call.
        if (storeName == null) {
            return false;
        }
        RecordStore rs = null;
        try {
            // Opening first creates the store if it is missing, so deleting a name never used
            // still ends in a successful delete and returns true.
            if ((rs = openStore(storeName)) != null) {
                RecordEnumeration re;
                if ((re = rs.enumerateRecords(null, null, false)) != null) {
                    int count = re.numRecords();
                    for (int i = 0; i < count; ++i) {
                        re.nextRecordId();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // deleteRecordStore fails while the store is open, so this close must happen before
            // the delete below.
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        try {
            // Returns true only when deleteRecordStore does not throw.
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 向表中写入数据（内部方法）
     * 写入新记录，或覆盖ID最大的现有记录
     * @param storeName 表名
     * @param data 要写入的数据
     * @param merge 为true时先删除原表，删除失败则不写入
     * @return true如果写入成功
     */
    private static synchronized boolean writeStore(String storeName, byte[] data, boolean merge) {
        // The entry store and null data are refused before anything is deleted.
        if (!isSingleRecordStore(storeName) || data == null) {
            return false;
        }
        boolean written = false;
        boolean deleted = false;
        // With merge, a failed delete skips the write entirely and false is returned.
        if (merge) {
            deleted = deleteStore(storeName);
        }
        // The condition reduces to merge being false or the delete having succeeded.
        if (!merge || merge && deleted) {
            RecordStore rs = null;
            try {
                // With merge the old store is already gone here, so when hasSpace fails the store
                // is left empty and false is returned.
                if ((rs = openStore(storeName)) != null && hasSpace(rs, data.length)) {
                    RecordEnumeration re;
                    if ((re = rs.enumerateRecords(null, null, false)) != null) {
                        int count = re.numRecords();
                        // After a merge the store was just recreated, so count is 0 and the data
                        // is added as the first record.
                        if (count == 0) {
                            appendRecord(rs, data);
                        } else {
                            // Finds the highest ID, which readStore reads back; for example, with
                            // IDs 1, 2 and 5 record 5 is overwritten and the others are left as
                            // they are.
                            int maxId = 0;
                            for (int i = 0; i < count; ++i) {
                                maxId = Math.max(maxId, re.nextRecordId());
                            }
                            replaceRecord(rs, data, maxId);
                        }
                    }
                    written = true;
                }
            } catch (Exception ignored) {
            } finally {
                if (rs != null) {
                    try {
                        closeStore(rs);
                    } catch (RecordStoreNotOpenException ignored) {
                    } catch (RecordStoreException ignored) {
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return written;
    }

    /**
     * 从表中读取ID最大的记录（内部方法）
     * @param storeName 表名
     * @return 读取的数据，失败返回null
     */
    private static synchronized byte[] readStore(String storeName) {
        // The entry store holds one record per entry, so it is refused here and returns null.
        if (!isSingleRecordStore(storeName)) {
            return null;
        }
        byte[] result = null;
        RecordStore rs = null;
        try {
            if ((rs = openStore(storeName)) != null) {
                RecordEnumeration re;
                if ((re = rs.enumerateRecords(null, null, false)) != null) {
                    int count = re.numRecords();
                    // Starting at -1 makes an empty store return null; otherwise the highest ID
                    // wins, for example 7 from IDs 3 and 7, matching the record writeStore
                    // overwrites.
                    int maxId = -1;
                    for (int i = 0; i < count; ++i) {
                        maxId = Math.max(maxId, re.nextRecordId());
                    }
                    if (maxId != -1) {
                        result = readRecord(rs, maxId);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return result;
    }

    // ========== 条目表 (G) 操作 ==========
    // Entry table (storeNames[2]) operations

    /**
     * 保存Hashtable条目到G表
     * @param entries Hashtable对象，键为String，值为TreeNode
     * @return true如果保存成功
     */
    public static synchronized boolean saveEntries(Hashtable entries) {
        // The merge flag passed here is not read by writeEntries, which always deletes the old
        // store before writing.
        return writeEntries(storeNames[2], entries, true);
    }

    /**
     * 向表中写入Hashtable条目（内部方法），写入前删除原表；空间不足时不删除
     * @param storeName 表名
     * @param entries Hashtable对象
     * @param merge 未使用
     * @return true如果写入成功
     */
    private static synchronized boolean writeEntries(String storeName, Hashtable entries, boolean merge) {
        // A null or empty table returns false without touching the store, so it cannot be used to
        // clear old entries; clearEntries does that.
        if (isSingleRecordStore(storeName) || entries == null || entries.size() == 0) {
            return false;
        }
        boolean written = false;
        Enumeration values;
        int totalSize = 0;
        // Only byte[] payloads are summed; keys, names and other fields are not counted. For
        // example, values of 100 and 250 bytes give totalSize 350.
        if ((values = entries.elements()) != null) {
            while (values.hasMoreElements()) {
                TreeNode node = (TreeNode)values.nextElement();
                if (node.value instanceof byte[]) {
                    totalSize += ((byte[])node.value).length;
                }
            }
        }
        // The room is checked before the old store is deleted, which frees its own size, so
        // entries that do not fit leave the old ones stored.
        RecordStore old = null;
        try {
            // The old store's size is subtracted because deleting it frees that room; for example,
            // totalSize 5000 and an old size of 4000 need more than 1000 + 3072 bytes free. The
            // early return still runs the finally block that closes the store.
            if ((old = openStore(storeName)) != null && !hasSpace(old, totalSize - old.getSize())) {
                return false;
            }
        } catch (Exception ignored) {
        } finally {
            if (old != null) {
                try {
                    closeStore(old);
                } catch (Exception ignored) {
                }
            }
        }
        // deleteStore removes the old records, and openStore below creates the store again, empty.
        if (deleteStore(storeName)) {
            RecordStore rs = null;
            try {
                if ((rs = openStore(storeName)) != null) {
                    Enumeration keys;
                    // Checked again against the full totalSize on the empty store before any
                    // record is added.
                    if (hasSpace(rs, totalSize) && (keys = entries.keys()) != null) {
                        while (keys.hasMoreElements()) {
                            // One record is written per key, each starting with its key so
                            // findEntry can match it. If an append throws part-way, the records
                            // added so far stay and written remains false.
                            String key = (String)keys.nextElement();
                            TreeNode node = (TreeNode)entries.get(key);
                            byte[] data = serializeEntry(node, key);
                            appendRecord(rs, data);
                        }
                        written = true;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (rs != null) {
                    try {
                        closeStore(rs);
                    } catch (RecordStoreNotOpenException ignored) {
                    } catch (RecordStoreException ignored) {
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            return written;
        }
        return false;
    }

    /**
     * 序列化TreeNode条目到字节数组（内部方法）
     * @param node TreeNode对象
     * @param key 键
     * @return 序列化后的字节数组，失败返回null
     */
    private static byte[] serializeEntry(TreeNode node, String key) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The field order here must match the reads in deserializeEntry exactly.
            dos.writeUTF(key);
            dos.writeUTF(node.name);
            dos.writeUTF(node.label);
            // values[0] must be a String and values[1] a Long; anything else throws a
            // ClassCastException and the method returns null.
            dos.writeUTF((String)node.values[0]);
            dos.writeLong(((Long)node.values[1]).longValue());
            dos.writeInt(node.childCount);
            dos.writeByte(node.level);
            dos.writeBoolean(node.active);
            dos.writeByte(node.priority);
            byte[] valueData;
            // The payload is stored only when it is a byte[] and level is not 1. Otherwise the
            // caller's node loses its value, set to null in memory, and a single zero byte is
            // stored, so such nodes load back with a one-byte array.
            if (node.value != null && node.value instanceof byte[] && node.level != 1) {
                valueData = (byte[])node.value;
            } else {
                node.value = null;
                valueData = new byte[1];
            }
            // The length prefix lets deserializeEntry allocate an array of exactly this size.
            dos.writeInt(valueData.length);
            dos.write(valueData, 0, valueData.length);
            result = baos.toByteArray();
        } catch (Exception ignored) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignored) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * 根据键读取G表条目
     * @param key 条目键
     * @return TreeNode对象，失败返回null
     */
    public static synchronized TreeNode readEntry(String key) {
        return findEntry(storeNames[2], key);
    }

    /**
     * 在表中查找指定键的条目（内部方法）
     * @param storeName 表名
     * @param key 条目键
     * @return TreeNode对象，失败返回null
     */
    private static synchronized TreeNode findEntry(String storeName, String key) {
        // Returns null for any store other than the entry store and for keys that
        // StringUtil.isEmpty reports as empty.
        if (isSingleRecordStore(storeName) || StringUtil.isEmpty(key)) {
            return null;
        }
        TreeNode node = null;
        RecordStore rs = null;
        try {
            if ((rs = openStore(storeName)) != null) {
                RecordEnumeration re;
                if ((re = rs.enumerateRecords(null, null, false)) != null) {
                    // The scan does not stop at a match, so when several records share a key, the
                    // last one in enumeration order is returned.
                    while (re.hasNextElement()) {
                        byte[] data = re.nextRecord();
                        // Only element 0 of what StringUtil.readFields returns is compared with
                        // the key.
                        Object[] keyHolder = StringUtil.readFields(data, 0);
                        String entryKey = (String)keyHolder[0];
                        if (key.equals(entryKey)) {
                            // With a null table, the node is built fresh and not added anywhere.
                            node = deserializeEntry(data, null);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return node;
    }

    /**
     * 从G表加载所有条目到Hashtable
     * @param entries 目标Hashtable
     * @return true如果加载成功
     */
    public static synchronized boolean loadEntries(Hashtable entries) {
        return readEntries(storeNames[2], entries);
    }

    /**
     * 从表读取所有记录到Hashtable（内部方法）
     * @param storeName 表名
     * @param entries 目标Hashtable
     * @return true如果读取成功
     */
    private static synchronized boolean readEntries(String storeName, Hashtable entries) {
        // A null target table returns false without opening the store.
        if (isSingleRecordStore(storeName) || entries == null) {
            return false;
        }
        RecordStore rs = null;
        boolean loaded = false;
        try {
            if ((rs = openStore(storeName)) != null) {
                RecordEnumeration re;
                if ((re = rs.enumerateRecords(null, null, false)) != null) {
                    // A record that fails to parse is skipped inside deserializeEntry, and loaded
                    // still becomes true once the scan ends.
                    while (re.hasNextElement()) {
                        byte[] data = re.nextRecord();
                        deserializeEntry(data, entries);
                    }
                    loaded = true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null) {
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return loaded;
    }

    /**
     * 反序列化字节数组到TreeNode并添加到Hashtable（内部方法）
     * 若Hashtable中已有该键，只更新其数据
     * @param data 序列化后的字节数组
     * @param entries 目标Hashtable
     * @return TreeNode对象，失败返回null
     */
    private static TreeNode deserializeEntry(byte[] data, Hashtable entries) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        TreeNode node = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // Reads in the same order serializeEntry writes: key, three strings, the long, the
            // int, the byte, the boolean, the byte, then the length-prefixed payload.
            String key = dis.readUTF();
            String name = dis.readUTF();
            String label = dis.readUTF();
            String value = dis.readUTF();
            long size = dis.readLong();
            int childCount = dis.readInt();
            byte level = dis.readByte();
            boolean active = dis.readBoolean();
            byte priority = dis.readByte();
            int valueLen = dis.readInt();
            byte[] valueData = new byte[valueLen];
            // The stream is backed by a ByteArrayInputStream, so this single read fills the array
            // whenever the record holds all the bytes.
            dis.read(valueData);
            // For a key already in the table, only the payload of the existing node is replaced;
            // the name, label and other fields read from the record are ignored.
            if (entries != null && entries.containsKey(key)) {
                node = (TreeNode)entries.get(key);
                node.value = valueData;
            } else {
                node = new TreeNode();
                node.name = name;
                node.label = label;
                // values is rebuilt as a String and a Long, the same types serializeEntry casts
                // to.
                node.values = new Object[]{value, new Long(size)};
                node.childCount = childCount;
                node.level = level;
                node.active = active;
                node.priority = priority;
                node.value = valueData;
                // findEntry passes null, so the new node is only returned; readEntries passes its
                // table, and the node is added under its key.
                if (entries != null) {
                    entries.put(key, node);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }
        }
        return node;
    }
}
