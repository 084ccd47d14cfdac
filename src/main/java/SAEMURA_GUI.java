/*
 * Builds the chat window whose components ConnectionHandler and the tests reach directly through
 * the package-private fields. Pressing Enter in the input field and clicking Send both call the
 * static ConnectionHandler.sendMessage(), and closing the window calls
 * ConnectionHandler.disconnect(). The status label starts as "Unlocked" until setLocked changes
 * it.
 */
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/* The chat window: status on top, the conversation in the middle, the message to send at the bottom */
class SAEMURA_GUI extends JFrame {
	/**
	 * Package-private so other classes can read and change the status, console and input text
	 * without accessors.
	 */
	JLabel status = new JLabel("Unlocked");
	JTextArea mainConsole = new JTextArea(20, 60);
	JTextField inputMessage = new JTextField();
	JButton send = new JButton("Send");

	public SAEMURA_GUI() {
		super("Encrypted Chat");
		// The console is read-only to the user; only program code appends to it.
		mainConsole.setEditable(false);
		// Enter in the field and the button share one static handler that takes no argument, so
		// the text to send is not passed from here.
		inputMessage.addActionListener(e -> ConnectionHandler.sendMessage());
		send.addActionListener(e -> ConnectionHandler.sendMessage());
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(inputMessage, BorderLayout.CENTER);
		bottom.add(send, BorderLayout.EAST);
		add(status, BorderLayout.NORTH);
		add(new JScrollPane(mainConsole), BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				ConnectionHandler.disconnect();
			}
		});
		// Sizes the frame to the 20-row, 60-column console; it does not make the window visible.
		pack();
	}

	/* The key exchange is done: the conversation is secured */
	public void setLocked() {
		status.setText("Locked");
	}
}
