/*
 * Checks, reads and deletes files under the app's private files directory by relative path. Every
 * path is resolved against context.getFilesDir(), so setup must be given a Context on the shared
 * instance before any other call.
 */
package com.lanlevel.nxsignal.storage;

import android.content.Context;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files in the app's private files directory.
 */
public class NxStorage {

  private static final String TAG = "NxStorage";

  private static NxStorage sharedInstance = null;

  private Context context;

  public static synchronized NxStorage getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxStorage();
    }
    return sharedInstance;
  }

  public void setup(Context context) {
    this.context = context;
  }

  public boolean fileExists(String path) {
    return file(path).exists();
  }

  /**
   * @return the file's content, or null when it cannot be read
   */
  public String loadStringFromFile(String path, String encoding) {
    File file = file(path);
    try (FileInputStream in = new FileInputStream(file)) {
      // The buffer is sized from the file's length, and readFully either fills it or throws; a
      // file that is shorter when read therefore ends in the null return.
      byte[] bytes = new byte[(int) file.length()];
      new DataInputStream(in).readFully(bytes);
      // An unknown encoding name throws UnsupportedEncodingException, which is an IOException, so
      // it also returns null.
      return new String(bytes, encoding);
    } catch (IOException e) {
      NxLogger.error(TAG, "[loadStringFromFile] Cannot read %s: %s", path, e.getMessage());
      return null;
    }
  }

  public boolean deleteFile(String path) {
    return file(path).delete();
  }

  private File file(String path) {
    return new File(context.getFilesDir(), path);
  }
}
