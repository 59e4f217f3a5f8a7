/*
 * Keeps a per-server installation ID in a file under the app's files directory and caches it in a
 * static field. load fills the cache from the file, save writes the file then updates the cache,
 * and get returns the cache, which is null until one of them succeeds.
 */
package net.selsatec.app01.client.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.selsatec.app01.client.core.ServerConnection;

public class Installation {
    private static String sID = null;

    private static String getFileName() {
        // The file name includes the server ID, so each server keeps its own stored ID.
        return "inst-" + ServerConnection.SERVER.ID;
    }

    public synchronized static boolean load(Context context) {
        // A cached non-empty ID skips the file; a missing or empty file makes load return false.
        if(sID != null && sID.length() > 0) return true;
        File installation = new File(context.getFilesDir(), getFileName());
        try {
            if(installation.exists()) {
                sID = readInstallationFile(installation);
            }
            return(sID != null && sID.length() > 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized static void save(Context context, String ID) {
        File installation = new File(context.getFilesDir(), getFileName());
        try {
            writeInstallationFile(installation, ID);
            // The cache is updated only after the write succeeded.
            sID = ID;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String get() {
        return sID;
    }


    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        // Reads the whole file and decodes it with the platform default charset, matching getBytes
        // in writeInstallationFile.
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, String ID) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(ID.getBytes());
        } finally {
            out.close();
        }
    }

}
