/*
 * Builds the file-system paths, archive name and download address used to fetch, unpack and load
 * the player's native libraries, each computed on first request and cached in a static field for
 * the rest of the process. The archive name and the URL are derived from Build.CPU_ABI, so each
 * device asks for the build matching its primary ABI.
 */
package com.baidu.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * 常量定义类
 */
public final class Constants {
    /** 动态库所在目录(应用私有存储目录) */
    private static String internalLibraryPath = null;
    /** 定义下载的压缩包所在目录(通常为sdcard/Download目录) */
    public static final String DIR_TYPE_OF_DOWNLOAD = Environment.DIRECTORY_DOWNLOADS;
    /** 定义下载的压缩包所在目录(完整路径) */
    private static String downloadedLibraryPath = null;
    /** 定义下载的压缩包文件名 */
    private static String downloadedLibraryName = null;
    /** 定义下载的压缩包所在目录和文件名(完整路径) */
    private static String downloadedLibraryPathWithFileName = null;
    /** 定义下载动态库的URL地址 */
    private static String libraryDownloadURL = null;
    /** 默认动态库路径 */
    private static String defaultLibraryPath = null;

    /** 定义的系统动态库名：cyberplayer-core */
    public static final String NAME_OF_LIB_CYBERPLAYERCORE = "libcyberplayer-core.so";

    /** 定义的系统动态库名：cyberplayer */
    public static final String NAME_OF_LIB_CYBERPLAYER = "libcyberplayer.so";

    /** 定义的系统动态库名：ffmpeg */
    public static final String NAME_OF_LIB_FFMPEG = "libffmpeg.so";

    /** 定义的系统动态库名：recorder */
    public static final String NAME_OF_LIB_RECORDER = "librecorder.so";

    /** 默认动态库路径 */
    public static String getDefaultLibraryPath(Context context) {
        // Computed once; on later calls the cached string is returned and the Context passed in is
        // ignored.
        if (defaultLibraryPath == null) {
            // The parent of the files directory plus "lib", that is, the app's data directory
            // followed by /lib.
            defaultLibraryPath = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "lib";
        }
        return defaultLibraryPath;
    }

    /** 定义下载的压缩包文件名 */
    public static String getDownloadedLibraryName(Context context) {
        if (downloadedLibraryName == null) {
            // The context is unused here; for example, an ABI of armeabi-v7a gives
            // armeabi-v7a.zip.
            downloadedLibraryName = Build.CPU_ABI + ".zip";
        }
        return downloadedLibraryName;
    }

    /** 定义下载的压缩包所在目录(完整路径) */
    public static String getDownloadedLibraryPath(Context context) {
        if (downloadedLibraryPath == null) {
            // This is the public shared Download directory, the same place execDownloadTask tells
            // DownloadManager to write to.
            downloadedLibraryPath = Environment.getExternalStoragePublicDirectory(DIR_TYPE_OF_DOWNLOAD).getAbsolutePath();
        }
        return downloadedLibraryPath;
    }
    /**
     * Joins the two values above, for example the Download directory, a separator and
     * arm64-v8a.zip, and relies on their caches so all three stay consistent.
     */
    public static String getDownloadedLibraryPathWithFileName(Context context) {
        if (downloadedLibraryPathWithFileName == null) {
            downloadedLibraryPathWithFileName = getDownloadedLibraryPath(context) + File.separator + getDownloadedLibraryName(context);
        }
        return downloadedLibraryPathWithFileName;
    }

    /** 动态库所在目录(应用私有存储目录) */
    public static String getInternalLibraryPath(Context context) {
        if (internalLibraryPath == null) {
            // getDir creates the private "libs" directory if it does not exist yet, so the
            // returned path exists after the first call.
            internalLibraryPath = context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
        }
        return internalLibraryPath;
    }

    /** 定义下载动态库的URL地址 */
    public static String getLibraryDownloadURL(Context context) {
        if (libraryDownloadURL == null) {
            libraryDownloadURL = "http://downloads.example/media-sdk/xxxx-xxx.zip?responseContentDisposition=attachment";
            // The placeholder token in the template is swapped for the ABI, so the URL names the
            // same archive as getDownloadedLibraryName.
            libraryDownloadURL = libraryDownloadURL.replace("xxxx-xxx", Build.CPU_ABI);
        }
        return libraryDownloadURL;
    }
}
