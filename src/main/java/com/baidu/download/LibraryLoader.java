/*
 * Loads native libraries either from an absolute .so path or by short name through the system
 * search path, and records each loaded file name in a static set so repeat requests return true
 * without loading again. Both methods use that set, keyed as lib<name>.so, so a library loaded one
 * way counts as loaded the other way.
 */
package com.baidu.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/** 本地库加载工具类 */
public class LibraryLoader {
    /** 已加载的本地库列表 */
    private static HashSet loadedLibraries = new HashSet(8);

    /** 利用反射加载so库 */
    private static void loadViaDexClassLoader(Context context, String libDir, String libName) throws NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Calls the hidden Runtime.doLoad(String, ClassLoader) through reflection. It passes a
        // DexClassLoader that has an empty dex path, uses libDir as its native library search
        // path, takes the app loader's parent as its own parent, and uses the outdex directory as
        // its optimized-dex directory.
        Method doLoadMethod = Runtime.class.getDeclaredMethod("doLoad", String.class, ClassLoader.class);
        doLoadMethod.setAccessible(true);
        File file = context.getDir("outdex", Context.MODE_PRIVATE);
        ClassLoader loader = new DexClassLoader("", file.getAbsolutePath(), libDir, context.getClassLoader().getParent());
        doLoadMethod.invoke(Runtime.getRuntime(), libName, loader);
    }

    /**
     * 根据完整路径加载动态库
     *
     * @param libFullPath 库的完整路径，带.so
     * @return 是否已加载
     */
    public static boolean loadLibraryByFullPath(Context context, String libFullPath) {
        boolean result = false;
        Log.d("LibraryLoader", "Loading library: " + libFullPath);
        if (libFullPath != null && !libFullPath.equals("") && libFullPath.endsWith(".so")) {
            if (FileUtils.isFileExists(libFullPath)) {
                // Example: /data/x/libs/libffmpeg.so gives libPath /data/x/libs/, keeping the
                // trailing separator, and libName libffmpeg.so, which is the key used in
                // loadedLibraries.
                String libPath = libFullPath.substring(0, libFullPath.lastIndexOf(File.separator)+1);
                String libName = libFullPath.substring(libPath.length());
                if (!loadedLibraries.contains(libName)) {
                    try {
                        //Android 5.0/5.1 的arm64-v8a设备上先利用反射调用doLoad接口
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (Build.CPU_ABI.equals("arm64-v8a")) {
                                loadViaDexClassLoader(context, libPath, libName);
                            }
                        }
                        // System.load runs on every device. The reflective call only comes before
                        // it on the two listed API levels with arm64-v8a, and if that call throws,
                        // System.load is skipped because both share the same catch.
                        System.load(libFullPath);
                        // The name is recorded only after System.load returns, so a failed load
                        // can be tried again later.
                        loadedLibraries.add(libName);
                        result = true;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 根据默认查找路径加载动态库
     *
     * @param libName 库名，不带lib前缀或.so
     * @return 是否已加载
     */
    public static boolean loadLibraryByName(String libName) {
        boolean result = false;
        Log.d("LibraryLoader", "Loading library: " + libName);
        if (libName != null && !libName.equals("")) {
            // For example, "ffmpeg" becomes libffmpeg.so, which matches the key that
            // loadLibraryByFullPath stores.
            String libFullName = "lib" + libName + ".so";
            if (!loadedLibraries.contains(libFullName)) {
                try {
                    System.loadLibrary(libName);
                    loadedLibraries.add(libFullName);
                    result = true;
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            } else {
                result = true;
            }
        }
        return result;
    }
}
