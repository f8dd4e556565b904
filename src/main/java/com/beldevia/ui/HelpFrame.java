/*
 * Builds and shows the help window: system information, contact lines with support buttons,
 * manual, form and release-document buttons, and advanced tools. The constructor assembles
 * everything, then packs, centers and shows the frame, so creating an instance is enough to
 * display it. A worker thread counts subjects and sessions in the database and posts the text to
 * the event thread for the database label. The manual button's label and PDF follow a user type
 * taken first from the last report type preference and then, when a queued device command
 * succeeds, from the device. Document buttons resolve their files under the platform docs path.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.util.Backup;
import com.beldevia.util.Platform;
import com.beldevia.util.ServiceBooter;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class HelpFrame extends TFrame {
	private static final Logger logger = Logger.getLogger(HelpFrame.class);

	/**
	 * Shows placeholder text until the count thread finishes. This same label object is placed in
	 * the info panel and later updated through invokeLater, so it must not be replaced by another
	 * instance.
	 */
	private JLabel databaseLabel = new JLabel("Loading...");
	
	public HelpFrame() {
		super("Help");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		URL logoUrl = UI.class.getResource("tova_desktop_logo.png");

		// The override adds databaseLabel itself rather than a fresh label, so the count thread's
		// later text change appears in this panel.
		DeviceInfoPanel sysInfoPanel = new DeviceInfoPanel(10) {
			@Override
			public void setDetected(int seen) {
				// The software, PTE and database rows are added only when this is called with
				// SEARCHING. FOUND or MISSING adds none of them.
				super.setDetected(seen);
				if (seen == SEARCHING) {
					add("Software Version:", new JLabel(UpdateMonitor.getInstalledVersion()));
					add("PTE Version:", new JLabel(SystemPrefs.get().getPTEVersion()));
					add("Database:", databaseLabel);
				}
			}
		};
		sysInfoPanel.setBorder(BorderFactory.createTitledBorder("T.O.V.A. system information"));

		// The counts run off the event thread so a slow database does not hold up building and
		// showing the window. The frame may already be visible with "Loading..." when the result
		// arrives.
		new Thread(new Runnable() {
			@Transactional @Override
			public void run() {
				// Fill in the counts
				StringBuilder text = new StringBuilder();
				{
					Session session = DB.getCurrentSession();
					try {
						// Each query asks Hibernate for a single row count rather than loading
						// entities. uniqueResult returns that count as an Object, so it is cast to
						// Number and the concrete numeric type is left open.
						Number subjectCount = (Number)session.createCriteria(SubjectInfo.class).setProjection(Projections.rowCount()).uniqueResult();
						Number sessionCount = (Number)session.createCriteria(SessionInfo.class).setProjection(Projections.rowCount()).uniqueResult();
						// Example: 12 subjects and 30 sessions give "12 subjects / 30 sessions".
						// Text is appended only after both queries succeed, so a failure in either
						// leaves only the error message in the builder.
						text.append(subjectCount).append(" subjects / ").append(sessionCount).append(" sessions");
					}
					catch (Exception e) {
						String msg = "Could not get subject/session count";
						text.append(msg);
						logger.warn(msg, e);
					}
				}
				
				// Swing components should be changed only on the event dispatch thread, so the
				// label text is posted there instead of being set from this worker thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						databaseLabel.setText(text.toString());
					}
				});
			}
		}, "database-count").start();

		// Each contact line is centered on its own because BoxLayout aligns every child by that
		// child's alignmentX. The support button row added at the end sits under these lines.
		Box contactPanel = Box.createVerticalBox();
		contactPanel.setBorder(BorderFactory.createTitledBorder("Example Corp contact info"));
		JLabel label;
		contactPanel.add(label = new JLabel("100 Example Street"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Exampletown, CA 00000 USA"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Phone: 555.555.0100 or 555.555.0101"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Fax: 555.555.0102 or 555.555.0103"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("http://www.vendor.example"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel panelRow = new JPanel();
		JButton button;
		// Each support button only constructs its frame and keeps no reference to it; nothing here
		// calls setVisible on the new frame.
		panelRow.add(button = new JButton(new AbstractAction("Tech Support") {
			public void actionPerformed(ActionEvent e) {
				new TechSupportFrame();
			}
		}));
		// Mnemonic letters across the whole frame are all distinct (T, A, S, E, W, V, H, D, C, O,
		// G, B, U, M, P, N, Y, R, I), so a new button needs an unused letter to avoid a clash.
		button.setMnemonic('T');
		button.setToolTipText("Errors, bugs, and other technical questions or problems");
		panelRow.add(button = new JButton(new AbstractAction("Interpretation Support") {
			public void actionPerformed(ActionEvent e) {
				new InterpretationSupportFrame();
			}
		}));
		button.setMnemonic('A');
		button.setToolTipText("Questions about testing and interpretation");
		panelRow.add(button = new JButton(new AbstractAction("Customer Service") {
			public void actionPerformed(ActionEvent e) {
				new CustomerServiceFrame();
			}
		}));
		button.setMnemonic('S');
		button.setToolTipText("Questions about ordering, billing, and sales");
		contactPanel.add(panelRow);

		JPanel manualsPanel = new JPanel();
		manualsPanel.setLayout(new BoxLayout(manualsPanel, BoxLayout.PAGE_AXIS));
		manualsPanel.setBorder(BorderFactory.createTitledBorder("Manuals"));
		// manualButton and the userType command are declared below the constructor. Instance field
		// initializers run before the constructor body, so both already exist when this call uses
		// them.
		addManualButtons(manualsPanel);
		
		JPanel formsPanel = new JPanel();
		formsPanel.setLayout(new BoxLayout(formsPanel, BoxLayout.PAGE_AXIS));
		formsPanel.setBorder(BorderFactory.createTitledBorder("Forms"));
		addFormsButtons(formsPanel);
		
		JPanel releaseDocsPanel = new JPanel();
		releaseDocsPanel.setLayout(new BoxLayout(releaseDocsPanel, BoxLayout.PAGE_AXIS));
		releaseDocsPanel.setBorder(BorderFactory.createTitledBorder("Release docs"));
		addReleaseDocButtons(releaseDocsPanel);

		Box supportPanel = Box.createVerticalBox();
		supportPanel.setBorder(BorderFactory.createTitledBorder("Advanced support"));
		panelRow = new JPanel();
		panelRow.add(button = new JButton(new AbstractAction("Test PTE...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The boolean selects the PTE tool: false here for the test, and true on the next
				// button for collecting hardware information.
				TestPTEDialog.checkUSBDAndShow(thisWindow, false);
			}
		}));
		button.setMnemonic('E');
		panelRow.add(button = new JButton(new AbstractAction("Collect hardware information from PTE...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestPTEDialog.checkUSBDAndShow(thisWindow, true);
			}
		}));
		button.setMnemonic('W');
		// The same prefs object is captured by the Test service action. That action reads the boot
		// method from it at click time, not while the frame is being built.
		final SystemPrefs prefs = SystemPrefs.get();
		// The Test service button is added only on Windows and only when the service is enabled at
		// the moment the frame is built. Changing the preference later does not add or remove the
		// button until a new Help frame is created.
		if (Platform.isWindows() && prefs.getServiceEnabled()) {
			panelRow.add(button = new JButton(new AbstractAction("Test service") {
				@Override
				public void actionPerformed(ActionEvent e) {
					ServiceBooter sb = new ServiceBooter(HelpFrame.this);
					
					// With the boot-menu method, the service is asked for its prepared state. Any
					// reply containing "ERROR" is reported as an error and the action returns; any
					// other reply is quoted in the success dialog.
					if (prefs.getBootMethod() == SystemPrefs.BootMethod.BOOT_MENU) {
						String response = sb.getPreparedState(false);
						if (response.contains("ERROR")) {
							JOptionPane.showMessageDialog(thisWindow,
									"Service responded with an error - '" + response + "'.", 
									"Service error", JOptionPane.ERROR_MESSAGE);
							return;
							
						}
						JOptionPane.showMessageDialog(thisWindow,
								"Service responded successfully - '" + response + "'.", 
								"Service responded", JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						// For every other boot method, the action calls cleanUp and reports
						// success only when it returns true. A false result shows nothing from
						// this code.
						if (sb.cleanUp()) {
							JOptionPane.showMessageDialog(thisWindow,
									"PTE canceled successfully.", 
									"PTE canceled", JOptionPane.INFORMATION_MESSAGE);
						}
					}					
				}
			}));
			button.setMnemonic('V');
			button.setToolTipText("Sends a command to test the T.O.V.A. 8 PTE Activation service");
		}
		// A SingletonFrame is used directly as the button's action, pairing this label with
		// CheckHardwareFrame.
		panelRow.add(button = new JButton(new SingletonFrame("Check T.O.V.A. hardware", CheckHardwareFrame.class)));
		button.setMnemonic('H');
		panelRow.add(button = new JButton(new AbstractAction("Back up database") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Backup.doBackup(HelpFrame.this);
			}
		}));
		button.setMnemonic('D');
		JButton close;
		panelRow.add(close = new JButton(new DisposeAction(this, "Close")));
		close.setMnemonic('C');
		// requestFocusInWindow succeeds only on a showing component, so the request is queued to
		// run after the current event. When this constructor runs on the event thread, that is
		// after the setVisible call at its end, and Close then gets the initial focus.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				close.requestFocusInWindow();
			}
		});
		supportPanel.add(panelRow);
		
		// The info panel takes the center so it absorbs any extra height, while the contact
		// details stay at the bottom of that column.
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(sysInfoPanel, BorderLayout.CENTER);
		centerPanel.add(contactPanel, BorderLayout.SOUTH);
		
		// The frame layout places the logo on top, info and contact in the middle, document
		// buttons on the right, and advanced support across the bottom.
		add(new JLabel("", new ImageIcon(logoUrl), SwingConstants.CENTER), BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		
		JPanel docsPanel = new JPanel(new BorderLayout());
		docsPanel.add(manualsPanel, BorderLayout.NORTH);
		docsPanel.add(formsPanel, BorderLayout.CENTER);
		docsPanel.add(releaseDocsPanel, BorderLayout.SOUTH);
		add(docsPanel, BorderLayout.EAST);
		
		add(supportPanel, BorderLayout.SOUTH);
				
		// pack sizes the frame to its components' preferred sizes first.
		// setLocationRelativeTo(null) centers it on screen, and that needs the final size, so the
		// order matters.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	
	/**
	 * A single shared button whose action is swapped by setUserType. It starts labeled "Clinical
	 * Manual" and is added to the manuals panel just before its first action is set.
	 */
	private JButton manualButton = new JButton("Clinical Manual");
	/**
	 * Maps a user type to a manual. "SCREENING" gives the label "Screening Manual" and the file
	 * docsPath/"Screening Manual.pdf"; every other value gives "Clinical Manual". The label and
	 * file name come from one string, so the PDF must be named exactly like the button.
	 */
	private void setUserType(String userType) {
		if (userType.equals("SCREENING")) {
			userType = "Screening Manual";
		} else {
			userType = "Clinical Manual";
		}
		final File docsPath = Platform.getDocsPath();
		final String file = userType + ".pdf";
		manualButton.setAction(new AbstractAction(userType) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ManualFrame(new File(docsPath, file));
			}

		});
		// setAction reconfigures the button from the new action, which carries no mnemonic key.
		// The mnemonic is therefore set again after every swap.
		manualButton.setMnemonic('M');
	}
	
	/**
	 * Queued once per frame by addManualButtons. It asks the device for its user type and relabels
	 * the manual button; any exception is swallowed, so the label from the last report type
	 * preference remains.
	 */
	private USBDCommand userType = new USBDCommand() {
		@Override
		public void run(USBD usbd) {
			try {
				// The device reply is an enum, and its constant name is what setUserType compares
				// with "SCREENING".
				String userType = USBDCommands.user.run(usbd).name();
				setUserType(userType);
			} catch (Exception e) { /*leave previous user type*/ }
		}
	};
	
	/**
	 * Builds the three form buttons. docsPath is resolved once here and captured by the actions,
	 * so files are looked up under the path that was current when the frame was built.
	 */
	private void addFormsButtons(JPanel formsPanel) {
		final File docsPath = Platform.getDocsPath();

		JButton button;
		formsPanel.add(button = new JButton(new AbstractAction("Home Strategies") {
			@Override
			public void actionPerformed(ActionEvent e) {
				StringBuilder msg = new StringBuilder();
				msg.append("INDIVIDUALIZED SUCCESS STRATEGIES: HOME\n\n");
				msg.append("INTRODUCTION\n\n");
				msg.append("The following strategies are specifically designed for helping support individuals with attention and behavior problems. These strategies can be used with children, adolescents and adults. When recommending strategies, it is important to be familiar with the dynamics and culture of the family. This may be accomplished through observation in the home, structured interviews and/or discussions with the parents or family members.\n\n");
				msg.append("These strategies are most effective when also used in the school or workplace. Parents, spouses, family members and co-workers may be enlisted to help implement these strategies. Each strategy is known to be successful in providing guidance for individuals with ADHD as well as Oppositional Defiant Disorder, Pervasive Developmental Disorder, Traumatic Brain Injury, certain learning disorders or any persons in need of structure. Some strategies are specific to homework and can either be ignored for adults or adapted as needed for work situations. The strategies are written in plain, everyday language to facilitate understanding.\n\n");
				msg.append("SUCCESS STRATEGIES AND THE T.O.V.A.\n\n");
				msg.append("Since attention may change over the course of the year, administering a T.O.V.A. every six months can help identify changes in the individual. Some individuals process auditory information differently than visual, necessitating the need to evaluate both modes of processing. Administering an auditory and a visual T.O.V.A. provides greater depth of information for the clinician and family members, and helps to determine key factors such as environmental modifications, time and length of chores, handling distractions and impulsivity, and preferred learning styles. One of the hallmarks of an attention disorder is the difficulty with sustaining attention on tasks over time. The T.O.V.A. results can provide excellent clues about the level of external/internal stimulation that effect task focus. If the individual performs better on the first half of the T.O.V.A. (with the second half being suggestive of an attention problem), we would expect that environments with less external stimulation and fewer needed responses would be best. In contrast, stimulating settings with a greater frequency of needed responses would be better for those who perform best on the second half of the T.O.V.A. (with the first half being suggestive of an attention problem). Individuals who do not do well on both halves of the test may need a balance of more and less stimulation, depending upon the activity, the time of day, and environmental factors.\n\n");
				msg.append("USING SUCCESS STRATEGIES\n\n");
				msg.append("Place a check in the box next to the strategy to be implemented and practiced. In the beginning, a few basic strategies may be implemented to prevent a sense of being overwhelmed. During the first week review the success of the strategies and make changes as necessary. Gradually increase the number of strategies as the individual and the family master or responds to the initial strategies. New strategies can be added during each review. Regular check-in times to evaluate the strategies will help to identify problems in the beginning stages. Each involved person should have a copy of the chosen strategies. Implementation and follow through with the strategies increases the chance for success which raises self esteem and provides a framework for task completion and positive relationships.");

				// The intro text is shown in a document-modal confirm dialog, and the PDF opens
				// only if the user confirms; declining leaves nothing open.
				if (TOptionPane.showConfirmDialog(NarrowOptionMessage.get(msg.toString(), 20, 80), "Home Strategies", Dialog.ModalityType.DOCUMENT_MODAL)) {
					new ManualFrame(new File(docsPath, "Home Strategies.pdf"));
				}
			}
		}));
		// CENTER_ALIGNMENT is inherited from Component through the frame, so it needs no qualifier
		// here.
		button.setAlignmentX(CENTER_ALIGNMENT);
		// BoxLayout on the page axis stretches a child up to its maximum size. This large maximum
		// lets each button widen to the panel's width, so the column's buttons line up at equal
		// width.
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('O');
		formsPanel.add(button = new JButton(new AbstractAction("School Strategies") {
			@Override
			public void actionPerformed(ActionEvent e) {
				StringBuilder msg = new StringBuilder();
				msg.append("INDIVIDUALIZED SUCCESS STRATEGIES: SCHOOL\n\n");
				msg.append("INTRODUCTION\n\n");
				msg.append("The following strategies are specifically designed for helping support students with attention and behavior problems. When recommending strategies, it is important to be familiar with the dynamics and culture of the school and classroom. This may be accomplished through active observation in the school, structured interviews and/or discussions with the parents, teachers and school staff.\n\n");
				msg.append("These strategies are more effective when used in conjunction with similar strategies in the home. Teachers, peers and family members may be enlisted to help implement these strategies. Each strategy is known to be successful in providing guidance for individuals with ADHD as well as Oppositional Defiant Disorder, Pervasive Developmental Disorder, Traumatic Brain Injury, certain learning disorders or persons in need of structure.\n\n");
				msg.append("SUCCESS STRATEGIES AND THE T.O.V.A.\n\n");
				msg.append("Since attention may change over the course of the year, administering a T.O.V.A. every six months can help identify changes in the individual. Some individuals process auditory information differently than visual, necessitating the need to evaluate both modes of processing. Administering an auditory and a visual T.O.V.A. provides greater depth of information for the clinician and family members, and helps to determine key factors such as environmental modifications, time and length of chores, handling distractions and impulsivity, and preferred learning styles. One of the hallmarks of an attention disorder is the difficulty with sustaining attention on tasks over time. The T.O.V.A. results can provide excellent clues about the level of external/internal stimulation that effect task focus. If the individual performs better on the first half of the T.O.V.A. (with the second half being suggestive of an attention problem), we would expect that environments with less external stimulation and fewer needed responses would be best. In contrast, stimulating settings with a greater frequency of needed responses would be better for those who perform best on the second half of the T.O.V.A. (with the first half being suggestive of an attention problem). Individuals who do not do well on both halves of the test may need a balance of more and less stimulation, depending upon the activity, the time of day, and environmental factors.\n\n");
				msg.append("USING SUCCESS STRATEGIES\n\n");
				msg.append("Place a check in the box next to the strategy to be implemented and practiced. In the beginning, a few basic strategies may be implemented to prevent a sense of being overwhelmed. During the first week review the success of the strategies and make changes as necessary. Gradually increase the number of strategies as the individual and the family master or respond to the initial strategies. New strategies can be added during each review. Regular check in times to evaluate the strategies will help to identify problems before they become full blown.\n\n");

				// Follows the same confirm-then-open flow as Home Strategies, with school-specific
				// text and file.
				if (TOptionPane.showConfirmDialog(NarrowOptionMessage.get(msg.toString(), 20, 80), "School Strategies", Dialog.ModalityType.DOCUMENT_MODAL)) {
					new ManualFrame(new File(docsPath, "School Strategies.pdf"));
				}
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('G');
		formsPanel.add(button = new JButton(new AbstractAction("Observation Form") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the PDF directly, with no intro dialog.
				new ManualFrame(new File(docsPath, "Observation Form.pdf"));
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('B');
		
	}
	
	/**
	 * Adds five manual buttons in a fixed top-to-bottom order. The second is the shared
	 * manualButton, whose label is set from the stored last report type now and may change once
	 * the queued device command runs.
	 */
	private void addManualButtons(JPanel docPanel) {
		final File docsPath = Platform.getDocsPath();

		JButton button;
		
		docPanel.add(button = new JButton(new AbstractAction("User's Manual") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ManualFrame(new File(docsPath, "User's Manual.pdf"));
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('U');
		button.setToolTipText("All about the T.O.V.A. software and how to use it");

		docPanel.add(button = manualButton);
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		// The preference gives an immediate label, so the button is usable before the device
		// answers. The queued command may later replace that label.
		setUserType(Prefs.getPrefs().getLastReportType());
		// IGNORE_EXCEPTIONS is passed with the command, and the command also catches its own
		// exceptions.
		USBD.queue(USBD.IGNORE_EXCEPTIONS, userType);

		docPanel.add(button = new JButton(new AbstractAction("Professional Manual") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ManualFrame(new File(docsPath, "Professional Manual.pdf"));
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('P');
		docPanel.add(button = new JButton(new AbstractAction("Getting Started") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlike the other manual buttons, this one passes a name rather than a File, so
				// it is not resolved against docsPath.
				new ManualFrame("GETTING_STARTED");
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('N');
		docPanel.add(button = new JButton(new AbstractAction("Sync interface manual") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ManualFrame(new File(docsPath, "Sync Interface.pdf"));
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('Y');
	}
	
	
	/**
	 * Release notes and the license open as text files through FileViewerFrame.showOneFile with a
	 * window title, not as PDFs in ManualFrame.
	 */
	private void addReleaseDocButtons(JPanel docPanel) {
		final File docsPath = Platform.getDocsPath();

		JButton button;
		
		docPanel.add(button = new JButton(new AbstractAction("Release Notes") {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileViewerFrame.showOneFile(new File(docsPath, "ReadMe.txt"), "Release Notes");
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('R');
		docPanel.add(button = new JButton(new AbstractAction("License Agreement") {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileViewerFrame.showOneFile(new File(docsPath, "License.txt"), "License Agreement");
			}
		}));
		button.setAlignmentX(CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(32767, 32767));
		button.setMnemonic('I');
	}
	
}
