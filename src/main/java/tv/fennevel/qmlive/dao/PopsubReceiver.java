package tv.fennevel.qmlive.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the live comments of one room from the popsub server over TCP, one UTF-8 JSON object a
 * line both ways. The heartbeat of JSONParameterBuilder goes out on connecting and every few
 * seconds after; its rid puts the connection in the room. Connecting and reading run on threads of
 * their own and report through the listener.
 */
public class PopsubReceiver {
	public static final String POPSUB_SERVER_HOST = "popsub.livestream.example";
	public static final int POPSUB_SERVER_PORT = 8090;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int HEARTBEAT_INTERVAL = 5000;
	/** A connect that follows a failed attempt waits this long first, so retries never spin. */
	private static final int RETRY_PAUSE = 2000;
	private static final int POPSUB_OS_ANDROID = 2;
	private static final int POPSUB_VERSION = 1;

	private static final int EVENT_PARSE_SERVER_FAILED = 0;
	private static final int EVENT_CONNECT_FAILED = 1;
	private static final int EVENT_CONNECTED = 2;
	private static final int EVENT_RECEIVED = 3;
	private static final int EVENT_PARSE_FAILED = 4;
	private static final int EVENT_RECEIVE_FAILED = 5;

	public interface PopsubListener {
		void onParsePopsubServerFailed();

		void onConnectPopsubServerFailed();

		void onPopsubServerConnected();

		void onPopsubReceived(JSONObject json);

		void onParsePopsubFailed();

		void onReceivedPopsubFailed();
	}

	private final String mRoomId;
	private final String mPeerId = UUID.randomUUID().toString();
	private final PopsubListener mListener;

	/**
	 * Every connect and every stop begins a new generation; the threads of an older one call the
	 * listener no more.
	 */
	private int mGeneration = 0;
	private volatile boolean mConnecting = false;
	private volatile long mRetryPause = 0;
	private Socket mSocket = null;
	private Timer mHeartbeatTimer = null;

	public PopsubReceiver(String roomId, PopsubListener listener) {
		mRoomId = roomId;
		mListener = listener;
	}

	public synchronized void connectPopsubServerAsync() {
		final int generation = ++mGeneration;
		mConnecting = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(generation);
			}
		}, "PopsubConnect").start();
	}

	public boolean isConnectingPopsubServer() {
		return mConnecting;
	}

	/** Starts reading the connected server's messages. */
	public synchronized void start() {
		if (mSocket == null) {
			return;
		}

		final int generation = mGeneration;
		final Socket socket = mSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				receive(generation, socket);
			}
		}, "PopsubReceive").start();
	}

	/** Closes the connection and ends all work; no callback comes after it. */
	public synchronized void stop() {
		mGeneration++;
		mConnecting = false;
		if (mHeartbeatTimer != null) {
			mHeartbeatTimer.cancel();
			mHeartbeatTimer = null;
		}
		closeQuietly(mSocket);
		mSocket = null;
	}

	private void connect(int generation) {
		try {
			Thread.sleep(mRetryPause);
		} catch (InterruptedException e) {
			return;
		}

		InetAddress address = null;
		try {
			address = InetAddress.getByName(POPSUB_SERVER_HOST);
		} catch (UnknownHostException e) {
			notifyListener(generation, EVENT_PARSE_SERVER_FAILED, null);
			return;
		}

		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, POPSUB_SERVER_PORT), CONNECT_TIMEOUT);
			sendHeartbeat(socket);
		} catch (IOException e) {
			closeQuietly(socket);
			notifyListener(generation, EVENT_CONNECT_FAILED, null);
			return;
		}

		synchronized (this) {
			if (generation != mGeneration) {
				closeQuietly(socket);
				return;
			}
			mSocket = socket;
			mHeartbeatTimer = new Timer("PopsubHeartbeat", true);
			mHeartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						sendHeartbeat(socket);
					} catch (IOException e) {
						// A lost connection is reported by the reading thread.
					}
				}
			}, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
			notifyListener(generation, EVENT_CONNECTED, null);
		}
	}

	private void receive(int generation, Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(line);
				} catch (JSONException e) {
					notifyListener(generation, EVENT_PARSE_FAILED, null);
					continue;
				}
				notifyListener(generation, EVENT_RECEIVED, json);
			}
		} catch (IOException e) {
			// Lost, or closed by stop(): either way the reading ends here.
		}
		notifyListener(generation, EVENT_RECEIVE_FAILED, null);
	}

	private void sendHeartbeat(Socket socket) throws IOException {
		JSONObject heartbeat = JSONParameterBuilder.makeHeartBeatForPopsubServer(mPeerId, mRoomId,
				POPSUB_OS_ANDROID, POPSUB_VERSION, (int) (System.currentTimeMillis() / 1000));
		OutputStream out = socket.getOutputStream();
		synchronized (out) {
			out.write((heartbeat.toString() + "\n").getBytes("UTF-8"));
			out.flush();
		}
	}

	/**
	 * Calls the listener for an event of the given generation, unless stop() or a newer connect
	 * came since. A connect is over before its result is reported.
	 */
	private synchronized void notifyListener(int generation, int event, JSONObject json) {
		if (generation != mGeneration) {
			return;
		}

		switch (event) {
		case EVENT_PARSE_SERVER_FAILED:
			mConnecting = false;
			mRetryPause = RETRY_PAUSE;
			mListener.onParsePopsubServerFailed();
			break;
		case EVENT_CONNECT_FAILED:
			mConnecting = false;
			mRetryPause = RETRY_PAUSE;
			mListener.onConnectPopsubServerFailed();
			break;
		case EVENT_CONNECTED:
			mConnecting = false;
			mRetryPause = 0;
			mListener.onPopsubServerConnected();
			break;
		case EVENT_RECEIVED:
			mListener.onPopsubReceived(json);
			break;
		case EVENT_PARSE_FAILED:
			mListener.onParsePopsubFailed();
			break;
		case EVENT_RECEIVE_FAILED:
			mRetryPause = RETRY_PAUSE;
			mListener.onReceivedPopsubFailed();
			break;
		default:
			break;
		}
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
