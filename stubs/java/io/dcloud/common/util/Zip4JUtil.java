package io.dcloud.common.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Replacement for the host app runtime's Zip4JUtil (not served): hands on to zip4j.
 */
public class Zip4JUtil {
    public static void upZipFileWithPassword(File zipFile, String destPath, String password) throws ZipException {
        ZipFile zip = password == null ? new ZipFile(zipFile) : new ZipFile(zipFile, password.toCharArray());
        zip.extractAll(destPath);
    }
}
