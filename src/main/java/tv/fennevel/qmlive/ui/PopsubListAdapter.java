/*
 * Shows a room's popsub entries as list rows. A PopsubReceiver reports connection events and
 * incoming data through a listener, which wraps each event as a PopsubInfo and posts it to a
 * Handler. The Handler appends entries to a capped list and also restarts or starts the receiver,
 * so list changes and receiver actions run in the order they were queued. startListening and
 * stopListening bracket a session, the streaming start and stop methods add hint rows and a
 * duration summary, and getView renders each entry as colored spannable text chosen by its type.
 */
package tv.fennevel.qmlive.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fennevel.qmlive.R;
import tv.fennevel.qmlive.dao.PopsubInfo;
import tv.fennevel.qmlive.dao.PopsubReceiver;

public class PopsubListAdapter extends BaseAdapter {
	private final static String TAG = "PopsubListAdapter";
	private Context mContext = null;
	private String mRoomID = "";
	private PopsubReceiver.PopsubListener mPopsubListener = null;
	private PopsubReceiver mPopsubReceiver = null;
	private ArrayList<PopsubInfo> mPopsubList = null;
	private Handler mRefreshEventHandler = null;
	/**
	 * Handler message codes. Only EVENT_REFRESH_LISTVIEW touches the list; the other three only
	 * drive the receiver.
	 */
	private final static int EVENT_REFRESH_LISTVIEW = 422;
	private final static int EVENT_REPARSE_POPSUB_SERVER = 423;
	private final static int EVENT_RECONNECT_POPSUB_SERVER = 424;
	private final static int EVENT_START_LISTENING_POPSUB = 425;

	/**
	 * One shared span per color role, reused for every row that getView styles.
	 */
	private static final ForegroundColorSpan redSpan = new ForegroundColorSpan(
			0xffff4c34);
	private static final ForegroundColorSpan greenSpan = new ForegroundColorSpan(
			0xff18f02c);
	private static final ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
			0xffffffff);
	private static final ForegroundColorSpan spanForNick = new ForegroundColorSpan(
			0xff00fff0);
	private static final ForegroundColorSpan spanForSpec = new ForegroundColorSpan(
			0xffffc600);

	@SuppressLint("HandlerLeak")
	public PopsubListAdapter(Context ctx, String roomId) {
		this.mContext = ctx;
		this.mRoomID = roomId;
		initPopsubListener();
		mPopsubReceiver = new PopsubReceiver(mRoomID, mPopsubListener);
		mPopsubList = new ArrayList<PopsubInfo>();
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// every list mutation and notifyDataSetChanged call runs there, whichever thread sent the
		// message.
		mRefreshEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_REFRESH_LISTVIEW: {
					// Keeps the list bounded: at 256 entries the oldest 128 are dropped before the
					// add, leaving 129 entries.
					if (mPopsubList.size() >= 256) {
						mPopsubList.subList(0, 128).clear();
					}
					// A message with no obj still triggers a redraw without adding a row.
					if (msg.obj != null) {
						PopsubInfo pi = (PopsubInfo) msg.obj;
						mPopsubList.add(pi);
					}
					notifyDataSetChanged();
				}
					break;
				case EVENT_REPARSE_POPSUB_SERVER: {
					// Both failure paths stop the receiver before asking it to connect again.
					mPopsubReceiver.stop();
					Log.i(TAG,
							"Calling connectPopsubServerAsync() after parse server addr failed.");
					mPopsubReceiver.connectPopsubServerAsync();
				}
					break;
				case EVENT_RECONNECT_POPSUB_SERVER: {
					mPopsubReceiver.stop();
					Log.i(TAG,
							"Calling connectPopsubServerAsync() after receiving popsub failed.");
					mPopsubReceiver.connectPopsubServerAsync();
				}
					break;
				case EVENT_START_LISTENING_POPSUB:
					mPopsubReceiver.start();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Type -1 marks a hint row, which getView prints verbatim and colors by keywords in its text;
	 * no JSON backs it.
	 */
	private PopsubInfo makeHintPopsubMessage(String msg) {
		PopsubInfo pi = new PopsubInfo(null);
		pi.setText(msg);
		pi.setType(-1);
		return pi;
	}

	private void initPopsubListener() {
		mPopsubListener = new PopsubReceiver.PopsubListener() {
			@Override
			public void onParsePopsubServerFailed() {
				Log.i(TAG, "onParsePopsubServerFailed...");
				// Hints and retries are only queued while a session is active and the receiver is
				// not already connecting, so a failure during a pending connect does not start a
				// second one.
				if (isListening && !mPopsubReceiver.isConnectingPopsubServer()) {
					Message msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("解析弹幕服务器地址失败，正在重试...");
					// The hint is queued before the reconnect message, so the Handler shows it
					// first.
					mRefreshEventHandler.sendMessage(msg);
					mRefreshEventHandler
							.sendEmptyMessage(EVENT_REPARSE_POPSUB_SERVER);
				}
			}

			@Override
			public void onConnectPopsubServerFailed() {
				Log.i(TAG, "onConnectPopsubServerFailed...");
				if (isListening && !mPopsubReceiver.isConnectingPopsubServer()) {
					Message msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("连接弹幕服务器失败，正在重试...");
					mRefreshEventHandler.sendMessage(msg);
					mRefreshEventHandler
							.sendEmptyMessage(EVENT_RECONNECT_POPSUB_SERVER);
				}
			}

			@Override
			public void onReceivedPopsubFailed() {
				Log.i(TAG, "onReceivedPopsubFailed...");
				if (isListening && !mPopsubReceiver.isConnectingPopsubServer()) {
					Message msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("弹幕服务器已断开！");
					mRefreshEventHandler.sendMessage(msg);
					msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("正在重新连接弹幕服务器...");
					mRefreshEventHandler.sendMessage(msg);
					mRefreshEventHandler
							.sendEmptyMessage(EVENT_RECONNECT_POPSUB_SERVER);
				}
			}

			@Override
			public void onParsePopsubFailed() {
				Log.i(TAG, "onParsePopsubServerFailed...");
				// A read failure only adds a hint row; unlike the other failures it queues no
				// reconnect.
				if (isListening && !mPopsubReceiver.isConnectingPopsubServer()) {
					Message msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("弹幕内容读取失败!");
					mRefreshEventHandler.sendMessage(msg);
				}
			}

			@Override
			public void onPopsubServerConnected() {
				Log.i(TAG, "onPopsubServerConnected...");
				if (isListening) {
					Message msg = mRefreshEventHandler
							.obtainMessage(EVENT_REFRESH_LISTVIEW);
					msg.obj = makeHintPopsubMessage("弹幕服务器连接成功！");
					mRefreshEventHandler.sendMessage(msg);
					// Reception is started through the Handler, after the success hint, rather
					// than directly from this callback.
					mRefreshEventHandler
							.sendEmptyMessage(EVENT_START_LISTENING_POPSUB);
				}
			}

			@Override
			public void onPopsubReceived(JSONObject json) {
				// Expects an object whose "chat" member holds a "json" string that itself contains
				// JSON. Anything else is ignored, and a JSONException is printed and the entry
				// dropped. Unlike the other callbacks, this one does not check isListening.
				if (json != null) {
					if (!json.isNull("chat")) {
						try {
							JSONObject chat = json.getJSONObject("chat");
							if (!chat.isNull("json")) {
								JSONObject popsub = new JSONObject(chat.getString("json"));
								PopsubInfo pi = new PopsubInfo(popsub);
								Message popsubMsg = mRefreshEventHandler
										.obtainMessage(EVENT_REFRESH_LISTVIEW);
								popsubMsg.obj = pi;
								mRefreshEventHandler.sendMessage(popsubMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}

	/**
	 * isListening gates the receiver callbacks; hasStreamingStarted pairs the start and stop hints
	 * so each is added only once per stream.
	 */
	private boolean isListening = false;
	private boolean hasStreamingStarted = false;

	/**
	 * Repeat calls do nothing. A new session empties the list before connecting and resets the
	 * duration clock.
	 */
	public void startListening() {
		if (!isListening) {
			isListening = true;
			mPopsubList.clear();
			notifyDataSetChanged();
			mPopsubReceiver.connectPopsubServerAsync();
			mStartTimestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Resets the duration clock again, so the summary measures from stream start, not from
	 * startListening.
	 */
	public void addPopsubForStreamingStarted() {
		if (!hasStreamingStarted) {
			mStartTimestamp = System.currentTimeMillis();
			Message msg = mRefreshEventHandler
					.obtainMessage(EVENT_REFRESH_LISTVIEW);
			msg.obj = makeHintPopsubMessage("直播开始啦！");
			mRefreshEventHandler.sendMessage(msg);
			hasStreamingStarted = true;
		}
	}

	/**
	 * Queues the end hint and then the duration summary. Calling stopListening before the Handler
	 * processes them discards both.
	 */
	public void addPopsubForStreamingStopped() {
		if (hasStreamingStarted) {
			Message msg = mRefreshEventHandler
					.obtainMessage(EVENT_REFRESH_LISTVIEW);
			msg.obj = makeHintPopsubMessage("直播结束啦！");
			mRefreshEventHandler.sendMessage(msg);
			msg = mRefreshEventHandler
					.obtainMessage(EVENT_REFRESH_LISTVIEW);
			msg.obj = makeHintPopsubMessage(makeDurationHint());
			mRefreshEventHandler.sendMessage(msg);
			hasStreamingStarted = false;
		}
	}

	public void stopListening() {
		if (isListening) {
			isListening = false;
			mPopsubReceiver.stop();
			// Clearing with null drops every pending message, including queued hints and reconnect
			// or start requests.
			mRefreshEventHandler.removeCallbacksAndMessages(null);
		}
	}

	private long mStartTimestamp = 0;

	/**
	 * Whole seconds since mStartTimestamp, split into hours, minutes and seconds. For example,
	 * 3725000 ms gives 3725 s, so hour 1, then 125 s gives min 2 and dur 5. Zero hour or minute
	 * parts are omitted.
	 */
	private String makeDurationHint() {
		long dur = System.currentTimeMillis() - mStartTimestamp;
		dur = dur / 1000;
		int hour = (int) (dur / 3600);
		dur = dur % 3600;
		int min = (int) (dur / 60);
		dur = dur % 60;

		String retStr = "本次直播总计";
		if (hour > 0)
			retStr += hour + "小时";
		if (min > 0)
			retStr += min + "分";
		// When the seconds part is zero, a fixed suffix replaces it, so 120 s renders as the
		// minutes followed by that suffix.
		if (dur > 0)
			retStr += dur + "秒";
		else
			retStr += "钟";
		return retStr;
	}

	@Override
	public int getCount() {
		return mPopsubList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPopsubList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list trims its oldest entries.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row reuses the TextView cached in its ViewHolder tag; only new rows inflate
		// and look it up.
		if (null == v) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.simple_popsub_list_item, null);
			holder = new ViewHolder();
			holder.popsub = (TextView) v.findViewById(R.id.tv_popsub_item);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		PopsubInfo popsub = mPopsubList.get(position);
		if (null != popsub) {
			String userNick = popsub.getUserNick();
			if (TextUtils.isEmpty(userNick))
				userNick = "";
			String popsubContent = popsub.getText();
			String text = null;
			// The row text depends on the type: -1 is the hint text alone; 0 and 999 are nick plus
			// colon plus content; any other type uses the thank-you template with nick and
			// content.
			switch (popsub.getType()) {
			case -1: {
				text = popsubContent;
			}
				break;
			case 0:
			case 999:
				// The colon is appended to userNick itself, so the nick color span below also
				// covers the colon.
				userNick += "：";
				text = userNick + popsubContent;
				break;
			default:
				// Gift entries with empty content produce no text, and their row is left empty.
				if (!TextUtils.isEmpty(popsubContent))
					text = String.format("感谢 %s 送给主播 %s ！", userNick, popsubContent);
				break;
			}
			if (!TextUtils.isEmpty(text)) {
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				switch (popsub.getType()) {
				case -1: {
					// Hint colors follow keywords in the content: four keywords select redSpan,
					// two others greenSpan, and anything else whiteSpan. The red checks run first.
					if (popsubContent.indexOf("开始") >= 0
							|| popsubContent.indexOf("结束") >= 0
							|| popsubContent.indexOf("失败") >= 0
							|| popsubContent.indexOf("断开") >= 0) {
						style.setSpan(redSpan, 0, text.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					} else if (popsubContent.indexOf("成功") >= 0
							|| popsubContent.indexOf("重新连接") >= 0) {
						style.setSpan(greenSpan, 0, text.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					} else {
						style.setSpan(whiteSpan, 0, text.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
					break;
				case 0:
				case 999:
					style.setSpan(spanForNick, 0, userNick.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					style.setSpan(whiteSpan, userNick.length(), text.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					break;
				default: {
					style.setSpan(whiteSpan, 0, text.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// With an empty nick, indexOf returns 0 and the nick span is zero-length.
					int start = text.indexOf(userNick);
					style.setSpan(spanForNick, start, start + userNick.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					start = text.indexOf(popsubContent);
					style.setSpan(spanForSpec, start,
							start + popsubContent.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
					break;
				}
				holder.popsub.setText(style);
			} else {
				// Clears text left over from a recycled row.
				holder.popsub.setText("");
			}
		}
		return v;
	}

	/**
	 * Caches the row's TextView so getView avoids findViewById on reuse.
	 */
	final class ViewHolder {
		TextView popsub;
	}
}
