package jp.ralrerel.shisen;

import android.util.Log;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records ("0", "config") are files in the app's own storage, read and written at byte offsets.
 * A closed output stream updates the record in memory; commit() and closeStorage() write the
 * changed records to their files. A missing record reads as empty.
 */
class SaveStorage {
  // 読み込んだレコードの内容
  private static final Map<String, byte[]> records = new HashMap<>();
  // 書き込まれてまだファイルにないレコード
  private static final Set<String> changed = new HashSet<>();
  
  private static File file(String name) {
    return new File(GameView.appContext.getFilesDir(), name);
  }
  
  private static synchronized byte[] record(String name) throws IOException {
    byte[] data = records.get(name);
    if (data == null) {
      File file = file(name);
      data = new byte[file.exists() ? (int) file.length() : 0];
      if (data.length > 0) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
          in.readFully(data);
        }
      }
      records.put(name, data);
    }
    return data;
  }
  
  // Reads from offset to the end of the record; an offset past the end reads as empty.
  public static DataInputStream openInput(String name, int offset) throws IOException {
    byte[] data = record(name);
    int start = Math.min(Math.max(offset, 0), data.length);
    return new DataInputStream(new ByteArrayInputStream(data, start, data.length - start));
  }
  
  // Bytes written replace the record's bytes from offset on when the stream is closed; the
  // record grows as needed and nothing after the written bytes is cut.
  public static DataOutputStream openOutput(final String name, final int offset) throws IOException {
    record(name);
    return new DataOutputStream(new ByteArrayOutputStream() {
      private boolean closed;
      
      @Override
      public void close() throws IOException {
        if (!closed) {
          closed = true;
          store(name, offset, toByteArray());
        }
      }
    });
  }
  
  private static synchronized void store(String name, int offset, byte[] bytes) throws IOException {
    byte[] old = record(name);
    byte[] data = Arrays.copyOf(old, Math.max(old.length, offset + bytes.length));
    System.arraycopy(bytes, 0, data, offset, bytes.length);
    records.put(name, data);
    changed.add(name);
  }
  
  // 変更されたレコードをファイルへ書き出す (一時ファイル経由で置き換え)
  public static synchronized void commit() throws IOException {
    for (String name : new ArrayList<>(changed)) {
      File file = file(name);
      File temp = new File(file.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(records.get(name));
        out.getFD().sync();
      }
      if (!temp.renameTo(file)) {
        throw new IOException("cannot replace " + file);
      }
      changed.remove(name);
    }
  }
  
  // 書き出して読み込み内容を捨てる (次の読み込みはファイルから)
  public static synchronized void closeStorage() throws IOException {
    commit();
    records.clear();
  }
  
  // Makes the record at least size bytes long (zero-filled), then closes the storage.
  public static synchronized void closeStorage(String name, int size) {
    try {
      byte[] data = record(name);
      if (data.length < size) {
        records.put(name, Arrays.copyOf(data, size));
        changed.add(name);
      }
      closeStorage();
    } catch (IOException e) {
      Log.w("MyTrace", "closeStorage " + name, e);
    }
  }
}
