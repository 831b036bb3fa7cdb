// Stand-in for com.tencent.mmkv.MMKV: the served jar holds only Android .so files, which cannot load
// on the JVM. Same calls as the library (only those the app makes); each store is a typed key-value
// map kept in memory and written through to one file per id under <filesDir>/mmkv, so values
// survive a restart. A file that cannot be read is handed to the registered MMKVHandler, whose
// answer decides whether what was read is kept (OnErrorRecover) or dropped (OnErrorDiscard).
package com.tencent.mmkv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;
    private static final String DEFAULT_ID = "mmkv.default";

    private static volatile File rootDir;
    private static volatile MMKVHandler handler;
    private static final Map<String, Map<String, Object>> stores = new HashMap<>();

    private final String id;

    private MMKV(String id) {
        this.id = id;
    }

    /** Sets the folder of the stores (the app's files dir + "/mmkv") and drops stores of an earlier folder. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        synchronized (stores) {
            rootDir = dir;
            stores.clear();
        }
        return dir.getAbsolutePath();
    }

    public static void registerHandler(MMKVHandler h) {
        // Of the handler, only onMMKVCRCCheckFail is ever called here. The library also passes its
        // native log to mmkvLog when wantLogRedirecting returns true.
        handler = h;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
    }

    /**
     * The mode is ignored and each store lives in this process only, whereas the library's
     * MULTI_PROCESS_MODE shares a store between processes.
     */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return new MMKV(mmapID);
    }

    private File file() {
        return new File(rootDir, id);
    }

    /** The map of this id; read from its file the first time after initialize. */
    private Map<String, Object> map() {
        synchronized (stores) {
            Map<String, Object> m = stores.get(id);
            if (m == null) {
                m = load();
                stores.put(id, m);
            }
            return m;
        }
    }

    private Map<String, Object> load() {
        Map<String, Object> m = new LinkedHashMap<>();
        File f = file();
        if (!f.exists()) return m;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                m.put(key, readValue(in));
            }
        } catch (IOException | RuntimeException e) {
            MMKVHandler h = handler;
            // Every failed or unreadable file goes to onMMKVCRCCheckFail. onMMKVFileLengthError is
            // never called here, whereas the library calls it when a file's length is wrong.
            MMKVRecoverStrategic s = h == null ? MMKVRecoverStrategic.OnErrorDiscard : h.onMMKVCRCCheckFail(id);
            if (s != MMKVRecoverStrategic.OnErrorRecover) m.clear();
        }
        return m;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case 0: return readLong(in);
            case 1: return in.readInt();
            case 2: return in.readLong();
            case 3: return in.readBoolean();
            case 4: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 5: { int n = in.readInt(); Set<String> s = new HashSet<>(); for (int i = 0; i < n; i++) s.add(readLong(in)); return s; }
            case 6: return in.readFloat();
            case 7: return in.readDouble();
            default: throw new IOException("bad type " + type);
        }
    }

    /** Strings are written as length + UTF-8 bytes, so values longer than 64 KB fit. */
    private static String readLong(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void writeLong(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof String) { out.writeByte(0); writeLong(out, (String) v); }
        else if (v instanceof Integer) { out.writeByte(1); out.writeInt((Integer) v); }
        else if (v instanceof Long) { out.writeByte(2); out.writeLong((Long) v); }
        else if (v instanceof Boolean) { out.writeByte(3); out.writeBoolean((Boolean) v); }
        else if (v instanceof byte[]) { out.writeByte(4); out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
        else if (v instanceof Set) {
            Set<String> s = (Set<String>) v;
            out.writeByte(5); out.writeInt(s.size());
            for (String e : s) writeLong(out, e);
        }
        else if (v instanceof Float) { out.writeByte(6); out.writeFloat((Float) v); }
        else if (v instanceof Double) { out.writeByte(7); out.writeDouble((Double) v); }
        else throw new IOException("bad value " + v);
    }

    /** Writes the whole map to a temporary file and moves it over the old one. */
    private boolean save(Map<String, Object> m) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(m.size());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                out.writeUTF(e.getKey());
                writeValue(out, e.getValue());
            }
            out.flush();
            File tmp = new File(rootDir, id + ".tmp");
            try (FileOutputStream fo = new FileOutputStream(tmp)) {
                fo.write(bytes.toByteArray());
            }
            return tmp.renameTo(file());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean put(String key, Object value) {
        synchronized (stores) {
            Map<String, Object> m = map();
            if (value == null) m.remove(key); else m.put(key, value);
            return save(m);
        }
    }

    private Object get(String key) {
        synchronized (stores) {
            return map().get(key);
        }
    }

    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, byte[] value) { return put(key, value == null ? null : value.clone()); }
    public boolean encode(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }

    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String defaultValue) {
        Object v = get(key);
        return v instanceof String ? (String) v : defaultValue;
    }
    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int defaultValue) {
        Object v = get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }
    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long defaultValue) {
        Object v = get(key);
        return v instanceof Long ? (Long) v : v instanceof Integer ? (Integer) v : defaultValue;
    }
    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }
    public float decodeFloat(String key, float defaultValue) {
        Object v = get(key);
        return v instanceof Float ? (Float) v : defaultValue;
    }
    public byte[] decodeBytes(String key) {
        Object v = get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }
    public Set<String> decodeStringSet(String key) { return decodeStringSet(key, null); }
    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : defaultValue;
    }

    public boolean containsKey(String key) { return get(key) != null; }

    public String[] allKeys() {
        synchronized (stores) {
            return map().keySet().toArray(new String[0]);
        }
    }

    public void removeValueForKey(String key) { put(key, null); }

    public void removeValuesForKeys(String[] keys) {
        synchronized (stores) {
            Map<String, Object> m = map();
            for (String k : keys) m.remove(k);
            save(m);
        }
    }

    public void clearAll() {
        synchronized (stores) {
            Map<String, Object> m = map();
            m.clear();
            save(m);
        }
    }

    /** Every write already reaches the file. */
    public void sync() {}

    /** The file is rewritten whole on each write, so there is no free space to give back. */
    public void trim() {}

    public long totalSize() { return file().length(); }
}
