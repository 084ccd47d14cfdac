import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.Socket;

/* Stand-in for the other chat client, which is not part of this program: it connects,
 * sends q, a and its public value, and then chats from standard input under the shared key */
public class Client {
	static RandomPrime prime = new RandomPrime();
	static AESCrypt aes = new AESCrypt(0);
	Socket socket;
	ObjectOutputStream oos;
	ObjectInputStream ois;
	String key;

	public Client(String host, int port) throws IOException, ClassNotFoundException {
		socket = new Socket(host, port);
		oos = new ObjectOutputStream(socket.getOutputStream());
		ois = new ObjectInputStream(socket.getInputStream());
		BigInteger q = prime.getNum(128);
		BigInteger a = prime.getNum(64);
		USER user = new USER(q, a, prime.getNum(64));
		oos.writeObject(q.toString());
		oos.writeObject(a.toString());
		oos.writeObject(user.getPublic().toString());
		BigInteger other = new BigInteger((String) ois.readObject());
		key = user.CalculateKey(other).toString().substring(0, 16);
	}

	/* Pad the text with spaces to whole blocks, encrypt and send it */
	public void send(String text) throws IOException {
		while (text.getBytes().length % 16 > 0) {
			text = text + " ";
		}
		oos.writeObject(aes.encrypt(key, text, 16));
	}

	public String receive() throws IOException, ClassNotFoundException {
		return aes.decrypt(key, (byte[]) ois.readObject(), 16);
	}

	public static void main(String[] args) throws Exception {
		Client client = new Client(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 7777);
		System.out.println("Connected, key exchanged.");
		new Thread(() -> {
			try {
				for (;;) {
					System.out.println("Them: " + client.receive());
				}
			} catch (Exception e) {
				System.exit(0);
			}
		}).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			client.send(line);
		}
		client.socket.close();
	}
}
