/*
 * Static path-string wrappers over java.io.File and java.nio.file that report results as booleans
 * or a length instead of throwing; the copy logs its IOException and returns false.
 */
package com.cyrizo.commonlib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean isFileExists(String path) {
        return new File(path).isFile();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean makeParentDirs(String path) {
        // Resolving to an absolute path first gives a bare name like "x.txt" the working directory
        // as parent instead of null.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        // An existing directory counts as success, since mkdirs returns false when there is
        // nothing to create.
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean deleteIfExists(String path) {
        return exists(path) && deleteFile(path);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Copies from onto to, replacing it; one copy runs at a time.
     */
    public static synchronized boolean copyFileSynchronized(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Utils.logThrowable(e);
            return false;
        }
    }
}
