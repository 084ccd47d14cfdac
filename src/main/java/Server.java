/*
 * Accepts a single connection on port 7777 and passes its socket to ConnectionHandler, which runs
 * the chat from there.
 */
import java.io.IOException;
import java.net.ServerSocket;

/* Start: wait for the other client on port 7777 and hand it to a ConnectionHandler */
public class Server {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(7777);
		new ConnectionHandler(server.accept());
	}
}
