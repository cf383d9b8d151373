/*
 * Wraps the system DownloadManager to enqueue silent, non-roaming downloads into the public
 * Download directory and to track their ids. Each enqueued id goes into taskIds. When the inner
 * DownloadBroadcastReceiver fires, it polls every tracked id through queryDownloadStatus, which on
 * success or failure removes the task from both the system and the list and then notifies the
 * listener. The manager is static and shared by all instances, while each instance keeps its own
 * id list and listener.
 */
package com.baidu.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 基于系统DownloadManager的自定义类
 */
public class DownloadUtil {
    /** 系统下载管理器 */
    private static DownloadManager downloadManager = null;
    /** 下载事件监听接口 */
    public interface DownloadEventListener {
        /**
         * Called from queryDownloadStatus after the task has already been removed from
         * DownloadManager and from taskIds.
         */
        public abstract void onDownloadCompleted(long taskId);
        public abstract void onDownloadFailed(long taskId);
    };
    private DownloadEventListener listener = null;
    /**
     * Holds ids returned by execDownloadTask that have not yet reported success or failure;
     * queryDownloadStatus ignores any id that is not in this list.
     */
    private ArrayList taskIds = null;

    public DownloadUtil(Context context) {
        // Only the first instance fetches the manager; later instances reuse it whatever Context
        // they receive.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        taskIds = new ArrayList<Long>();
    }

    public void setListener(DownloadEventListener listener) {
        this.listener = listener;
    }

    /** 对路径中除第一段外的各段按GB2312进行URL编码 */
    public String encodeGB(String string) {
        String[] split = string.split("/");
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The path is rebuilt in split[0]; if GB2312 is unsupported, the raw segment is
            // appended instead.
            split[0] = split[0] + "/" + split[i];
        }
        // URLEncoder writes spaces as '+' and has already encoded literal '+' as %2B, so only
        // encoded spaces become %20.
        split[0] = split[0].replaceAll("\\+", "%20");
        return split[0];
    }

    /** 根据链接地址下载内容到本地 */
    public long execDownloadTask(String downloadURL, String destFile, boolean enableMobileNetwork) {
        // -1 is returned when no DownloadManager could be obtained, and in that case nothing is
        // tracked.
        long enqueue = -1;
        if (downloadManager != null) {
            Uri uri = Uri.parse(downloadURL);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // 设置允许使用的网络类型
            if (enableMobileNetwork) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            }else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            // 禁止漫游下载，不显示通知，也不在下载界面中显示
            request.setAllowedOverRoaming(false);
            request.setShowRunningNotification(false);
            request.setVisibleInDownloadsUi(false);
            // 设置下载文件保存的路径和文件名(需要权限android.permission.WRITE_EXTERNAL_STORAGE)
            request.setDestinationInExternalPublicDir(Constants.DIR_TYPE_OF_DOWNLOAD, destFile);
            enqueue = downloadManager.enqueue(request);
            // Tracking the id is what lets the broadcast receiver and queryDownloadStatus act on
            // this task later.
            taskIds.add(enqueue);
        }else {
            Log.e("DownloadUtil", "DownloadUtil init failed!");
        }
        return enqueue;
    }

    /** 查看下载情况 */
    public void queryDownloadStatus(long taskId) {
        if (taskIds.contains(taskId)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(taskId);
            Cursor c = downloadManager.query(query);
            // If the cursor is empty, meaning the system has no row for this id, the task stays
            // tracked; the cursor is closed either way.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.v("DownloadUtil", "DownloadUtil->STATUS_PAUSED");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log.v("DownloadUtil", "DownloadUtil->STATUS_PENDING");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        //正在下载，不做任何事情
                        Log.v("DownloadUtil", "DownloadUtil->STATUS_RUNNING");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        //完成
                        Log.v("DownloadUtil", "DownloadUtil->STATUS_SUCCESSFUL");
                        downloadManager.remove(taskId);
                        // With a long argument this resolves to remove(Object) on a boxed Long, so
                        // it removes the id value and not an index.
                        taskIds.remove(taskId);
                        if (listener != null) {
                            listener.onDownloadCompleted(taskId);
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                        //清除已下载的内容
                        Log.e("DownloadUtil", "DownloadUtil->STATUS_FAILED");
                        downloadManager.remove(taskId);
                        taskIds.remove(taskId);
                        if (listener != null) {
                            listener.onDownloadFailed(taskId);
                        }
                        break;
                }
            }
            c.close();

        }else {
            Log.d("DownloadUtil", "Current download task[" + taskId + "] is not running.");
        }
    }

    public class DownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 遍历副本，查询时可能会从列表中移除任务
            Iterator iter = new ArrayList(taskIds).iterator();
            // Each query may remove the id from taskIds, so walking a copy avoids a
            // ConcurrentModificationException. The intent's contents are never inspected, so any
            // received broadcast polls all tracked tasks.
            while (iter.hasNext()) {
                long taskId = (Long) iter.next();
                DownloadUtil.this.queryDownloadStatus(taskId);
            }
        }
    }
}
