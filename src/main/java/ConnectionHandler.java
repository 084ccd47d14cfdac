/*
 * Runs one end of an encrypted chat over a socket, with all state held in static fields so only
 * one connection exists per process. The constructor stores the socket and starts a thread whose
 * run opens the GUI and calls connect. connect builds object streams, limits what can be
 * deserialised, agrees on a key through generateKey, then starts a listener thread that calls
 * recvMessage forever. sendMessage and recvMessage both use the 16-digit decimal key string as AES
 * key material and its length as the block size.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.Socket;

class ConnectionHandler implements Runnable {
	public static SAEMURA_GUI gui;
	/**
	 * Read once when B is created, so changing it later does not affect AESCrypt's own printing.
	 */
	static int debug = 0; /* Change to 1 to print debugging info */
	static RandomPrime prime = new RandomPrime();
	static String message;
	static String recvmsg;
	static byte[] recvmsg2;
	static String sendmsg;
	static byte[] sendmsg2;
	/**
	 * Set by generateKey to the byte length of the key string; the loop there ends only once it is
	 * 16, and it then serves as block size and padding unit.
	 */
	static int length = 0;
	static BigInteger q;
	static BigInteger a;
	static BigInteger user_B_private;
	static BigInteger YA;
	static BigInteger UserBKey = new BigInteger("0");
	static USER userB;
	private static Socket socket;
	static BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
	static ObjectOutputStream oos; 
	static ObjectInputStream ois;
	static AESCrypt B = new AESCrypt(debug);
	/* ConnectionHandler thread constructor */
	public ConnectionHandler(Socket s)	{
		// Stored in a static field, so a second handler would replace the socket used by every
		// static method.
		socket = s;
		new Thread(this).start();
	}
	
	/* Set up the streams on the given socket and exchange keys */
	public static void connect()  {
		try {
			// Get the input and output streams
			oos = new ObjectOutputStream(socket.getOutputStream());
			// Creating the output stream first sends its header before this constructor blocks
			// reading the peer's header, so both ends can proceed.
			ois = new ObjectInputStream(socket.getInputStream());
			// Installed before any readObject so that every received object is checked, including
			// the key-exchange strings.
			ois.setObjectInputFilter(ConnectionHandler::checkSerialClass);
			generateKey();
			gui.setLocked();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Start listening thread
		new Thread(new Runnable() {
			public void run() {
				// Never returns; the loop ends only when disconnect exits the process.
				for(;;){
					recvMessage();
				}
			}
		}).start();
	}
	
	/* Only strings and byte arrays are exchanged with the other client */
	private static ObjectInputFilter.Status checkSerialClass(ObjectInputFilter.FilterInfo info) {
		Class<?> cl = info.serialClass();
		// A null class means the check concerns limits such as depth or references rather than a
		// type, so it is left undecided.
		if (cl == null) return ObjectInputFilter.Status.UNDECIDED;
		if (cl == String.class || cl == byte[].class) return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}
	
	/* Generate the key (Diffie-Hellman) */
	public static void generateKey() {
		try {
			// Each attempt expects the peer to send q, then a, then wait for this side's public
			// value, then send its own; a retry reads a fresh q and a.
			while(length!=16) {
				message = (String) ois.readObject();
				if(debug == 1) gui.mainConsole.append("Q: "+message);
				q = new BigInteger(message);
				message = (String) ois.readObject();
				if(debug == 1) gui.mainConsole.append("A: "+message);
				a = new BigInteger(message);
				// A 50-bit probable prime serves as this side's private exponent.
				user_B_private = prime.getNum(50);
				userB = new USER(q,a,user_B_private);
				oos.writeObject(userB.getPublic().toString());
				message = (String) ois.readObject();
				if(debug == 1) gui.mainConsole.append("YA: "+message);
				YA = new BigInteger(message);
				userB.OtherUserPublic(YA);
				UserBKey = userB.CalculateKey(YA);
				if(debug == 1) gui.mainConsole.append("Key: "+UserBKey.toString());
				/* Make key have a length of 16 */
				UserBKey = new BigInteger(UserBKey.toString().substring(0,Math.min(16,UserBKey.toString().length())));
				length = UserBKey.toString().getBytes().length;
				if(length!=16) {
					gui.mainConsole.append("Key length incorrect. Regenerating...");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/* Send message to other client */
	public static void sendMessage() {
		try {
			sendmsg = gui.inputMessage.getText();
			if(sendmsg.isEmpty()) return;
			gui.mainConsole.append("Me: "+sendmsg+"\n");
			// Pads with spaces to a multiple of 16 bytes, so "hello" (5 bytes) gains 11 spaces.
			while((sendmsg.getBytes().length%length)>0) {
				sendmsg = sendmsg + " ";
			}
			sendmsg2 = B.encrypt(UserBKey.toString(),sendmsg,length);
			if(debug == 1) gui.mainConsole.append(("Encrypted Message: "+B.decrypt(UserBKey.toString(),sendmsg2,length)));
			// Round-trip check compares the first two characters of the decrypted and padded text;
			// if they differ, the input box is read again and re-encrypted.
			while(!B.decrypt(UserBKey.toString(),sendmsg2,length).substring(0,2).equals(sendmsg.substring(0,2))) {
				gui.mainConsole.append("\nError in decryption. Please choose a different message.");
				sendmsg = gui.inputMessage.getText();
				while((sendmsg.getBytes().length%length)>0) {
					sendmsg = sendmsg + " ";
				}
				sendmsg2 = B.encrypt(UserBKey.toString(),sendmsg,length);
			}
			gui.inputMessage.setText("");
			// Sent as a byte array, one of the two types the peer's input filter accepts.
			oos.writeObject(sendmsg2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* Recieve message from other client */
	public static void recvMessage() {
		try {
			recvmsg2 = (byte[]) ois.readObject();
			recvmsg = B.decrypt(UserBKey.toString(),recvmsg2,length);
			gui.mainConsole.append("Them: "+recvmsg+"\n");
		} catch (IOException e) {
			// End of stream or a broken socket lands here and shuts the program down.
			disconnect();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/* Disconnect and stop the program */
	public static void disconnect() {
		try {
			ois.close();
			oos.close();
			socket.close();
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/* Thread body: open the GUI, connect and print the status */
	public void run()	{
		gui = new SAEMURA_GUI();
 		gui.setVisible(true);
 		// Writes the BEL character to sound the terminal bell.
 		System.out.print("\007");
		System.out.flush();
		connect();
		gui.mainConsole.append("Client connected on port 7777!");
		gui.mainConsole.append("\n\nPerforming Diffie-Hellman Key Exchange...");
		gui.mainConsole.append("\n\nConnection Secured!\nEntering chat mode. ");
		gui.mainConsole.append("All messages will be encrypted with Rijndael before transmission.\n\n\n");
	}
}
