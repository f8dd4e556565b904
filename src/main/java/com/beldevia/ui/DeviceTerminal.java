/*
 * Shows a modal terminal for typing commands to the USB device and seeing its replies. The Swing
 * thread puts each sent command on a blocking queue and in a history buffer. A background thread
 * runs DeviceWorker through USBD.run; it drains the queue, writes each command to the device and
 * polls for replies, and AddText appends everything to the log on the Swing thread in a named
 * style. Closing the window clears runThread, which ends the worker loop, and the input panel is
 * then removed. Up and Down recall history when the caret is on the first or last line.
 */
package com.beldevia.ui;

import com.beldevia.usbd.BootloaderCommand;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class DeviceTerminal extends TDialog implements KeyListener  
{
	private static final Logger logger = Logger.getLogger(DeviceTerminal.class);

	private final JTextArea command;
	private final JScrollBar scrollBar;
	/**
	 * Hands commands from the Swing thread to the worker thread; the worker reads it with a 50 ms
	 * timed poll.
	 */
	private final BlockingQueue<String> commandQueue = new LinkedBlockingQueue<String>();
	private final TerminalCommandBuffer commandBuffer = new TerminalCommandBuffer();
	private final StyledDocument doc;
	/**
	 * This flag is written on the Swing thread and read by the worker loop, so it is volatile to
	 * make the change visible to the worker.
	 */
	private volatile boolean runThread;

	public DeviceTerminal() {
		super(null, "Send Commands to T.O.V.A. USB Device", Dialog.ModalityType.APPLICATION_MODAL);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(500, 500));
		setLayout(new BorderLayout());

		JTextPane log = new JTextPane();
		log.setEditable(false);
		doc = log.getStyledDocument();
		Style def = StyleContext.getDefaultStyleContext().getStyle("default");
		// "noresponse" is the 16-point base style; "error", "command" and "response" inherit from
		// it and change only the colour, and AddText looks them up by these names.
		Style main = doc.addStyle("noresponse", def);
		StyleConstants.setFontSize(main, 16);
		StyleConstants.setForeground(doc.addStyle("error", main), Color.RED);
		StyleConstants.setForeground(doc.addStyle("command", main), new Color(0, 128, 0));
		StyleConstants.setForeground(doc.addStyle("response", main), Color.BLUE);
		JPanel logPanel = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(log);
		logPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollBar = scrollPane.getVerticalScrollBar();
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		logPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		add(logPanel, BorderLayout.CENTER);
				
		JPanel commandPanel = new JPanel(new BorderLayout());
		commandPanel.add(command = new JTextArea(), BorderLayout.CENTER);
		commandPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		command.addKeyListener(this);
		JButton send = new JButton("Send");
		getRootPane().setDefaultButton(send);
		commandPanel.add(send, BorderLayout.EAST);
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SendCommand();
			}
		});
		add(commandPanel, BorderLayout.SOUTH);

		// The flag is set before the worker starts so the worker loop runs from its first pass.
		runThread = true;
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					runThread = false;
				}
			});
		new Thread("device-terminal") {
				public void run() {
					try {
						USBD.run(new DeviceWorker());
					} 
					catch (Exception ex) {
						AddText("Failed to reach USB device.", "error");
						logger.debug("Failed to reach USB device.", ex);
					}
					// Whether the worker ended normally or failed, the input panel is removed so
					// that no further commands can be typed.
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								remove(commandPanel);
								pack();
							}
						});

				}
			}.start();
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					command.requestFocusInWindow();
				}
			});

		pack();
		setLocationRelativeTo(null);

		// For an application-modal dialog this call blocks until the dialog closes, so the worker
		// thread and focus request must be set up before it.
		setVisible(true);
	}
	
	private void SendCommand()
	{
		String text = command.getText();
		command.setText("");
		command.requestFocusInWindow();
		// A trailing newline is added here, and the worker turns every "\n" into "\r\n" before
		// writing to the device.
		commandQueue.add(text+"\n");
		// Only the raw text, without the newline, goes into the history.
		commandBuffer.add(text);
	}

	private void AddText(String text, String style) 
	{
		final String t = text;
		final String s = style;
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					try {
						// Text is always appended at the end, and the log then scrolls to the
						// bottom so the newest line stays visible.
						doc.insertString(doc.getLength(), t, doc.getStyle(s));
					} catch (Exception ex) {
						new ErrorDialog(new Exception("Could not display text '" + t 
								+ "' with style '" + s + "'.\n" + ex.getMessage()));
					}
					scrollBar.setValue(scrollBar.getMaximum());
				}
			}
		);
	}
	
	@Override
    public void keyPressed(KeyEvent evt) {
		switch (evt.getKeyCode()) 
		{
		case KeyEvent.VK_ENTER:
			// Shift+Enter puts a newline in the command; plain Enter sends the command and
			// consumes the event so the text area adds no newline.
			if (evt.isShiftDown()) {
				command.insert("\n", command.getCaretPosition());
			}
			else {
				SendCommand();
				evt.consume();
			}
			break;
		case KeyEvent.VK_DOWN:
			logger.debug("Key down");
			try {
				logger.debug("getLineCount = " + Integer.toString(command.getLineCount()));
				logger.debug("getCaretPosition = "
						+ Integer.toString(command.getCaretPosition()));

				logger.debug("getLineStartOffset = " + Integer.toString(command.getLineStartOffset(command.getLineCount() - 1)));


				// History moves forward only when the caret is on the last line; on other lines
				// Down moves the caret as usual.
				if (command.getLineOfOffset(command.getCaretPosition()) == command.getLineCount() - 1) 
				{
					// The current text is passed to the buffer together with the request for the
					// next entry.
					String nextCommand = commandBuffer.getNext(command.getText());
					
					logger.debug("nextCommand = " + nextCommand);
					logger.debug("nextCommand.length = " + Integer.toString(nextCommand.length()));

					command.setText(nextCommand);
				}
			} 
			catch(Exception ex)
			{
				System.out.println("Overflow command buffer" + ex.getMessage());
			}
			break;
		case KeyEvent.VK_UP:
			logger.debug("Key up");
			try {
				logger.debug("getLineCount = " + Integer.toString(command.getLineCount()));
				logger.debug("getCaretPosition = "
						+ Integer.toString(command.getCaretPosition()));

				logger.debug("getLineEndOffset = " + Integer.toString(command.getLineEndOffset(0)));

				// History moves back only when the caret is on the first line of a multi-line
				// command.
				if (command.getLineOfOffset(command.getCaretPosition()) == 0) 
				{
					String prevCommand = commandBuffer.getPrevious(command.getText());
					
					logger.debug("prevCommand = " + prevCommand);
					logger.debug("prevCommand.length = " + Integer.toString(prevCommand.length()));

					command.setText(prevCommand);
				}
			} 
			catch(Exception ex)
			{
				logger.info("Overflow command buffer" + ex.getMessage());
			}
			break;
		}

	}

	@Override
	public void keyReleased(KeyEvent evt) 
	{
	}
	
	@Override
	public void keyTyped(KeyEvent evt) 
	{
	}

	/**
	 * Returns null when no command arrives within 50 ms; an interruption is turned into a
	 * USBDException so it ends the worker's run.
	 */
	private String pollForCommand() throws USBDException {
		try {
			return commandQueue.poll(50, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			throw new USBDException("Interrupted while waiting for a command");
		}
	}
	
	// Handles the terminal, including writing commands to USB 
	private class DeviceWorker implements USBDCommand, BootloaderCommand  {
		@Override
		public void run(USBD usbd) throws USBDException, IOException {
			// Each pass sends every queued command first and then polls for one reply, until the
			// window-closing handler clears runThread.
			while (runThread) {
				String cmd;
				while ((cmd = pollForCommand()) != null) {
					AddText(cmd, "command");
					// Commands are shown in the log before they are written, so a failed write
					// still leaves the command visible.
					usbd.write(cmd.replaceAll("\n", "\r\n"));
				}
				try {
					String response = usbd.poll();
					if (response != null) {
						AddText(response, "response");
					}
				} 
				catch (Exception e) {
					AddText(e.getMessage(), "error");
				}
			}
		}
	}
}
