/*
 * Shows a description while com.beldevia.util.ServiceConnect sends a command on a background
 * thread, with the frame visible and the thread started from the constructor. The reply is handled
 * on the event thread: "DONE" in any case closes the frame, and anything else is appended to the
 * text and reveals the Cancel button.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ServiceConnectFrame extends JFrame 
{
    private JTextArea status;
    private JButton close;
    private String response;
    private String command;
    private Thread myThread;

    public ServiceConnectFrame
	(
	 String command, 
	 String description
	 ) 
    {
	super("Service Connect");

	this.command = command;

	/* activate frame with following display characteristics */

	setPreferredSize(new Dimension(300, 170));
	setLayout(new BorderLayout());

	/* create scrollable text area */

	status = new JTextArea(description, 5, 20);
	status.setLineWrap(true);
	status.setWrapStyleWord(true);
	status.setEditable(false);
	JScrollPane sp= new JScrollPane(status);
	sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

	/* add empty border around scrollable text area */

	Border paneEdge = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	sp.setBorder(paneEdge);

	add(sp, BorderLayout.NORTH);

	/*
	 * add cancel capability (hidden while the service 
	 * connect is underway)
	 */

	add(close = new JButton(new DisposeAction(this, "Cancel")), 
	    BorderLayout.SOUTH);
	// Hidden until a reply other than "DONE" arrives.
	close.setVisible(false);
	pack();
	setLocationRelativeTo(null);
	setVisible(true);

	Runnable threadJob = new ServiceConnect();
	myThread = new Thread(threadJob);
	myThread.start();
    }

    private class ServiceConnect implements Runnable 
    {
	ServiceConnect()
	    {}

	public void run() 
	{
	    // Runs on the background thread; the reply is stored in a field so the event-thread
	    // runnable below can read it.
	    response = new com.beldevia.util.ServiceConnect().sendCommand(command);

	    SwingUtilities.invokeLater(new Runnable() 
	    {
		public void run() 
		{
		    // compareToIgnoreCase returns 0 for "done", "Done" and so on, and all of them close
		    // the frame.
		    if (response.compareToIgnoreCase("DONE") == 0)
			dispose();

		    else
		    {
			status.setText(status.getText() + "\n" + response);
			close.setVisible(true);
		    }
		}
	    });
	}
    }
}
