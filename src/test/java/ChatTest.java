/*
 * JUnit tests of the chat using a Client as the other peer. connect() runs a ConnectionHandler
 * inside the test JVM for the first three tests, which share its Client, and awaitConsole polls
 * the window text until an expected line appears. The last three tests start Server as a separate
 * JVM on its fixed port, use whenListening to retry until it accepts, and check its behaviour or
 * exit status from outside.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/* One test a job, the stand-in Client playing the other client */
public class ChatTest {
	static Client client;

	/* Joined as Server joins them, on a free port. The stand-in's socket stays open:
	 * its closing would make disconnect() end this JVM. */
	@BeforeClass
	public static void connect() throws Exception {
		// Port 0 lets the system choose any free port, which the Client then reads back.
		ServerSocket server = new ServerSocket(0);
		// accept() blocks until a client connects, so it must run on its own thread; otherwise the
		// Client below could never be created.
		new Thread(() -> {
			try {
				new ConnectionHandler(server.accept());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		client = new Client("localhost", server.getLocalPort());
		// The wait also ensures ConnectionHandler.gui exists before any test reads it.
		awaitConsole("Connection Secured!");
	}

	static void awaitConsole(String text) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, before the assertion decides.
		for (int i = 0; i < 100 && !console().contains(text); i++) {
			Thread.sleep(100);
		}
		// The console text is the failure message, so a failed wait shows what did appear.
		assertTrue(console(), console().contains(text));
	}

	static String console() {
		// gui is null until the handler has built its window, and an empty string keeps the
		// polling going.
		SAEMURA_GUI gui = ConnectionHandler.gui;
		return gui == null ? "" : gui.mainConsole.getText();
	}

	@Test
	public void startExchangesKeysAndLocks() {
		// The Client keeps the first 16 decimal digits of the shared secret as its AES key.
		assertEquals(16, client.key.length());
		// Both ends must derive the same key from the exchange, or no message could be decrypted.
		assertEquals(client.key, ConnectionHandler.UserBKey.toString());
		assertEquals("Locked", ConnectionHandler.gui.status.getText());
	}

	@Test
	public void receiveShowsEachMessage() throws Exception {
		client.send("short");
		client.send("longer than sixteen characters");
		// "short" is padded to 16 bytes with 11 spaces and the 30-character text to 32 bytes with
		// 2, so each line shows at least one trailing space.
		awaitConsole("Them: short ");
		awaitConsole("Them: longer than sixteen characters ");
	}

	@Test(timeout = 10000)
	public void sendEncryptsTheTypedText() throws Exception {
		SAEMURA_GUI gui = ConnectionHandler.gui;
		// doClick fires the Send listener on the event thread before invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			gui.inputMessage.setText("hello there");
			gui.send.doClick();
		});
		// "hello there" is 11 bytes, so it is padded with 5 spaces to one 16-byte block.
		assertEquals("hello there     ", client.receive());
		// The sender's own line shows the typed text without its padding.
		assertTrue(console().contains("Me: hello there\n"));
		assertEquals("", gui.inputMessage.getText());
		SwingUtilities.invokeAndWait(() -> {
			gui.inputMessage.setText("h\u00e9llo");
			gui.send.doClick();
		});
		// In UTF-8 the accented letter takes two bytes, so the 5 characters are 6 bytes and 10
		// spaces make 16: padding counts bytes, not characters.
		assertEquals("h\u00e9llo" + " ".repeat(10), client.receive());
	}

	/* Server in its own process, as it is started */
	static Process startServer() throws IOException {
		// Runs the same java binary and class path as the tests, with the child's output shown in
		// the test output.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "Server").inheritIO().start();
	}

	/* Connects the peer once the started Server listens */
	static <T> T whenListening(Callable<T> peer) throws Exception {
		for (int i = 0;; i++) {
			try {
				return peer.call();
			} catch (ConnectException e) {
				// After 100 refused attempts, about 10 seconds, the last ConnectException is
				// rethrown.
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	/* Both sides see a key of fewer than 16 digits and exchange again */
	@Test
	public void shortKeyIsRegenerated() throws Exception {
		Process server = startServer();
		// Port 7777 is the one Server always listens on.
		try (Socket peer = whenListening(() -> new Socket("localhost", 7777))) {
			// A 20-second read timeout makes the test fail instead of hanging if the server never
			// answers.
			peer.setSoTimeout(20000);
			ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(peer.getInputStream());
			RandomPrime prime = new RandomPrime();
			// With q = 23 the shared secret is below 23, at most 2 digits, far short of 16; the
			// second round uses a 128-bit prime.
			for (BigInteger q : new BigInteger[] {BigInteger.valueOf(23), prime.getNum(128)}) {
				USER user = new USER(q, BigInteger.valueOf(5), prime.getNum(64));
				out.writeObject(q.toString());
				out.writeObject("5");
				// Sent as strings in the order q, a, public value, the same order the Client uses.
				out.writeObject(user.getPublic().toString());
				// The reply's value is not checked; the test passes if the server answers both
				// rounds within the timeout.
				in.readObject();
			}
		} finally {
			// The server would otherwise keep waiting for chat messages, so it is always killed.
			server.destroyForcibly();
		}
	}

	/* The peer leaves once it has sent what it sends; the started Server must end with the status */
	static void assertServerEndsWith(int status, Callable<Socket> peer) throws Exception {
		Process server = startServer();
		try {
			// The peer is closed right after connecting, so the server sees it leave.
			whenListening(peer).close();
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
			assertEquals(status, server.exitValue());
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	public void peerLeavingDuringKeyExchangeEndsTheProgramAsFailed() throws Exception {
		assertServerEndsWith(1, () -> {
			Socket peer = new Socket("localhost", 7777);
			// Sends only q, so the server loses the peer partway through the exchange.
			new ObjectOutputStream(peer.getOutputStream()).writeObject("23");
			return peer;
		});
	}

	@Test
	public void peerLeavingEndsTheProgram() throws Exception {
		// The Client completes the whole key exchange before the socket is closed.
		assertServerEndsWith(0, () -> new Client("localhost", 7777).socket);
	}
}
