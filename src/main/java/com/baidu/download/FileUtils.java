/*
 * Static file helpers used around the library download: existence checks, creating a file together
 * with its parent directories, deleting a tree, MD5 hex digests of a file or a string, and
 * extracting a zip archive flat into one directory. Most of them report failure by printing the
 * stack trace and returning false or null rather than throwing, but unZipIt passes I/O errors on
 * to its caller.
 */
package com.baidu.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** 文件操作类 */
public class FileUtils {
    /**
     * 将字节数组转换成十六进制默认为小写的连接字符串
     *
     * @param bytes     字节数组
     * @param separator 连接符
     */
    private static String bytesToHexString(byte[] bytes, String separator) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Bytes below 0x10 get a leading zero so every byte gives two lowercase digits, for
            // example 0x0a gives "0a" and 0xff gives "ff"; the & 0xFF drops the sign extension of
            // negative bytes. The separator is also appended after the last byte.
            String hex = ((b & 0xF0) > 0) ? Integer.toHexString(b & 0xFF) : "0" + Integer.toHexString(b & 0xFF);
            hexString.append(hex).append(separator);
        }
        return hexString.toString();
    }

    public static boolean createNewFile(String filePath) {
        boolean result = false;
        try {
            if (filePath != null) {
                // Missing parent directories are created first, because createNewFile fails for a
                // path under a directory that does not exist.
                String dirString = getDirFromFile(filePath);
                File f = new File(dirString);
                if (!f.exists()) {
                    f.mkdirs();
                }
                f = new File(filePath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                // The result is true once both steps ran without throwing, including when the file
                // already existed.
                result =true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return result;
    }

    /** 获取文件路径的目录路径 */
    public static String getDirFromFile(String s) {
        if (s == null) {
            return null;
        }
        String ret = null;
        int p = s.lastIndexOf(File.separator);
        // Examples: "/a/b.zip" gives "/a"; "b.zip" and "/b.zip" (separator at index 0) both give
        // "./".
        if (p > 0) {
            ret = s.substring(0, p);
        } else {
            ret = "./";
        }
        return ret;
    }

    /**
     * 对文件内容进行MD5运算
     */
    public static String getFileMD5(File file) {
        String retVal = null;

        // Null is returned for a directory or a missing file, and also when reading or hashing
        // throws.
        if (file.isFile()) {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                try {
                    // The file is fed in 1024-byte chunks, so large archives are never read into
                    // memory all at once.
                    while ((len = in.read(buffer, 0, 1024)) != -1) {
                        digest.update(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }

                retVal = bytesToHexString(digest.digest(), "");

            } catch (Exception e) {
                e.printStackTrace();
                return retVal;
            }
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * 判断文件夹是否存在
     */
    public static boolean isDirExists(String dir) {
        boolean result = false;

        if (dir != null) {
            File f = new File(dir);
            if (f.exists() && f.isDirectory()) {
                result = true;
            }
        }
        return result;
    }

    /** 判断文件是否存在 */
    public static boolean isFileExists(String filePath) {
        boolean result = false;
        if (filePath != null) {
            File f = new File(filePath);
            if (f.exists() && f.isFile()) {
                result = true;
            }
        }
        return result;
    }

    /** 删除文件及文件夹 */
    public static void remove(String f) {
        // Deletes depth-first without recursion: a directory is pushed back under its children, so
        // it is popped again only after they are handled. For example, a directory d holding file
        // f pops d, pushes d and then d/f, deletes d/f, then pops d again and deletes it.
        Stack s = new Stack();
        // 已展开过的文件夹再次出栈时直接删除，子项删不掉时不再重复展开
        Set<String> expanded = new HashSet<String>();
        s.push(f);
        while (s.size() > 0) {
            String path = (String) s.pop();
            File file = new File(path);
            if (file.isDirectory()) {
                String[] children = file.list();
                // A non-empty directory seen for the second time goes straight to delete, which
                // fails quietly if a child could not be removed, so the loop always ends.
                if (children == null || children.length <= 0 || !expanded.add(path)) {
                    file.delete();
                } else {
                    s.push(path);
                    String prefix = path + File.separator;
                    for (String child : file.list()) {
                        s.push(prefix + child);
                    }
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * 获取字符串md5值
     */
    public static String toMD5(String s) {
        String retVal = null;
        if (s != null) {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.reset();
                // getBytes uses the platform default charset, so for non-ASCII input the digest
                // depends on that charset.
                messageDigest.update(s.getBytes());
                retVal = bytesToHexString(messageDigest.digest(), "");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /** 功能描述：解压文件. */
    public static void unZipIt(String zipFile, String outputFolder) throws ZipException, IOException {
        byte[] buffer = new byte[1024];

        Log.d("FileUtils", "File to unzip : " + zipFile);
        //create output directory if not exists
        File folder = new File(outputFolder);
        // mkdir creates only the last path level, so the parent of outputFolder must already
        // exist.
        if (!folder.exists()) {
            folder.mkdir();
        }

        //get the zip file content
        ZipInputStream zis =
                new ZipInputStream(new FileInputStream(zipFile));
        try {
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                // 只需要全部文件去掉目录后拷贝过去
                if (!ze.isDirectory()) {
                    String fileName = ze.getName();
                    // Directory parts are stripped, so "arm64-v8a/libffmpeg.so" is written as
                    // outputFolder/libffmpeg.so; entries with the same file name map to the same
                    // target.
                    String tmpFileString = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                    File newFile = new File(outputFolder + File.separator + tmpFileString);
                    // Existing files are left as they are, so extracting again does not overwrite
                    // libraries already in place.
                    if (!newFile.exists()) {
                        Log.d("FileUtils", "Unzipped file : " + newFile.getAbsoluteFile());
                        FileOutputStream fos = new FileOutputStream(newFile);
                        try {
                            int len;
                            // zis.read returns data from the current entry only and stops at the
                            // entry boundary.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                }
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        } finally {
            zis.close();
        }
    }
}
