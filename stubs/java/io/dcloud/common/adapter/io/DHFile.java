/*
 * Walks, copies, deletes and writes plain files with java.io and java.nio. Both list methods share
 * one recursive walk that matches either a name's ending or the whole name. copyFile turns any
 * IOException into -1, passing the exception text to the callback with type -1. delete empties
 * folders depth first and returns only the result for the path itself.
 */
package io.dcloud.common.adapter.io;

import io.dcloud.common.DHInterface.ICallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the host app runtime's DHFile (not served): the file operations that this
 * module calls.
 */
public class DHFile {
    public static List<String> listFilesWithSuffix(String dirPath, String suffix) {
        List<String> found = new ArrayList<>();
        collect(new File(dirPath), suffix, false, found);
        return found;
    }

    public static List<String> listFilesWithName(String dirPath, String name) {
        List<String> found = new ArrayList<>();
        collect(new File(dirPath), name, true, found);
        return found;
    }

    private static void collect(File dir, String pattern, boolean wholeName, List<String> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, pattern, wholeName, found);
            } else if (wholeName ? child.getName().equals(pattern) : child.getName().endsWith(pattern)) {
                found.add(child.getPath());
            }
        }
    }

    /**
     * Copies a file to destPath, or a folder's content into destPath; returns 1 on success, -1
     * after handing the error to the callback.
     */
    public static int copyFile(String srcPath, String destPath, ICallBack callBack) {
        try {
            copy(new File(srcPath), new File(destPath));
            return 1;
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onCallBack(-1, e.toString());
            }
            return -1;
        }
    }

    private static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children == null) {
                throw new IOException("cannot list " + src);
            }
            for (File child : children) {
                copy(child, new File(dest, child.getName()));
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /** Writes data from offset on into the file at path, creating its folder. */
    public static boolean writeFile(byte[] data, int offset, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, data.length - offset);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
