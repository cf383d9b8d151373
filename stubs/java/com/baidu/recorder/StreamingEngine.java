package com.baidu.recorder;

import android.view.SurfaceHolder;

/**
 * Stand-in for the native streaming engine (camera capture, encoding and the RTMP push, in the
 * libraries that com.baidu.download.Constants names), which can't be had here. It takes the
 * parameters, checks that the push address is an rtmp:// URL and reports started, stopped or an
 * error; it captures, encodes and sends nothing.
 */
public class StreamingEngine {
	public interface StreamingListener {
		void onStreamingStarted();

		void onStreamingStopped();

		void onStreamingError(String message);
	}

	private final StreamingListener mListener;
	private boolean mStreaming = false;

	public StreamingEngine(SurfaceHolder preview, int width, int height, int frameRate, int bitrate,
			StreamingListener listener) {
		mListener = listener;
	}

	public void start(String pushUrl) {
		if (mStreaming) {
			return;
		}
		if (pushUrl == null || !pushUrl.startsWith("rtmp://") || pushUrl.length() == "rtmp://".length()) {
			mListener.onStreamingError("推流地址无效：" + pushUrl);
			return;
		}
		mStreaming = true;
		mListener.onStreamingStarted();
	}

	public void stop() {
		if (mStreaming) {
			mStreaming = false;
			mListener.onStreamingStopped();
		}
	}

	public boolean isStreaming() {
		return mStreaming;
	}
}
