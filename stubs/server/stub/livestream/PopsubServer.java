package stub.livestream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the popsub (live comment) server at popsub.livestream.example, which can't be had
 * here. One UTF-8 JSON object a line both ways: a heartbeat's "rid" puts the connection in that
 * room, and a {"chat": {...}} line is relayed to every other connection in the same room.
 */
public class PopsubServer {
	/** The port of tv.fennevel.qmlive.dao.PopsubReceiver.POPSUB_SERVER_PORT. */
	public static final int PORT = 8090;

	private static class Client {
		final Socket socket;
		volatile String room = null;

		Client(Socket socket) {
			this.socket = socket;
		}

		void send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				synchronized (this) {
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				// A client that went away is dropped by its own reading thread.
			}
		}
	}

	private final Set<Client> mClients = new CopyOnWriteArraySet<Client>();
	private ServerSocket mServerSocket;

	/** Starts accepting connections (again, after stop()). */
	public void listen() throws IOException {
		mServerSocket = new ServerSocket(PORT);
		final ServerSocket serverSocket = mServerSocket;
		startThread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Client client = new Client(serverSocket.accept());
					mClients.add(client);
					startThread(() -> serve(client));
				} catch (IOException e) {
					// Closed by stop().
				}
			}
		});
	}

	/** Closes the server and every connection, as a server that goes down. */
	public void stop() throws IOException {
		mServerSocket.close();
		for (Client client : mClients) {
			client.socket.close();
		}
	}

	/** How many connections are in the room now. */
	public int clientsInRoom(String room) {
		int n = 0;
		for (Client client : mClients) {
			n += room.equals(client.room) ? 1 : 0;
		}
		return n;
	}

	private void serve(Client client) {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				try {
					JSONObject json = new JSONObject(line);
					if (!json.isNull("rid")) {
						client.room = json.getString("rid");
					} else if (!json.isNull("chat") && client.room != null) {
						for (Client other : mClients) {
							if (other != client && client.room.equals(other.room)) {
								other.send(line);
							}
						}
					}
				} catch (JSONException e) {
					// Not a message: nothing to relay.
				}
			}
		} catch (IOException e) {
			// The connection is gone.
		} finally {
			mClients.remove(client);
		}
	}

	private static void startThread(Runnable run) {
		Thread thread = new Thread(run, "popsub-stub");
		thread.setDaemon(true);
		thread.start();
	}
}
