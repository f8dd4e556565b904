/*
 * A window for entering or editing one test session for a subject and launching it. Fields are
 * bound through a JGoodies PresentationModel whose buffered models keep edits until Launch commits
 * them. The USB device is queried when the window opens and again at Launch, for credits, auditory
 * support, serial number and device versions. Launch validates the subject's age, commits the
 * edits and saves the test in a transaction. It then opens a USB session window, or downloads a
 * practice session and a test session to the device on a background thread before preparing a
 * restart.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.FieldDef;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;
import com.beldevia.usbd.USBD;
import com.beldevia.util.DownloadUpdate;
import com.beldevia.ui.binding.EmptyFormatter;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.hibernate.Query;
import org.hibernate.Session;

public class TestEntryFrame extends JFrame {
  private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(-50);
  private final JRadioButton visual = new JRadioButton("Visual T.O.V.A. Test");
  private final JRadioButton auditory = new JRadioButton(
      "Auditory T.O.V.A. Test");

  private final TestInfo test;

  private boolean auditoryAvailable; // reported by the USB device

  /**
   * Written by downloadTests and checked right afterwards in the same launch thread, to decide
   * whether to continue to reboot.
   */
  private volatile boolean downloaded; // set when both sessions reached the device

  private final JLabel launchDescription = new JLabel(
      "Default launch options", SwingConstants.CENTER);
  private final LaunchSettingsFrame lsf = new LaunchSettingsFrame(this);

  /**
   * Queries the USB device for remaining credits, auditory support, its serial
   * number and the versions of the attached devices.
   */
  private boolean loadUSBInfo() {
    try {
      USBD dongle = new USBD();
      if (dongle.getRemainingCredits() <= 0) {
        JOptionPane.showMessageDialog(null,
            "Not enough credits to take a test!");
        return false;
      }
      auditoryAvailable = dongle.isAuditory();
      test.setSerial(dongle.getSerialNumber());
      String deviceVersions = "";
      for (USBD.DeviceVersion dv : dongle.getAttachedDeviceList()) {
        deviceVersions += dv.toString();
      }
      test.setDeviceVersions(deviceVersions);

      return true;
    } catch (Exception ex) {
      new ExceptionDialog(ex, "Can't communicate with the T.O.V.A. USB device!");
      return false;
    }
  }

  public TestEntryFrame(SubjectInfo subject, TestInfo testIn) {
    super("Session Information");
    Box fullFrame = Box.createVerticalBox();
    test = testIn;
    final SubjectInformationPanel subjectInfoPanel = new SubjectInformationPanel(
        subject, true);
    subjectInfoPanel.setBorder(BorderFactory.createTitledBorder(
        "Subject Information"));
    fullFrame.add(subjectInfoPanel);
    // A test that has no subject yet is new, and defaults to visual. The version and the date are
    // overwritten with the current values in both cases.
    final boolean existing = test.getSubject() != null;
    if (!existing) {
      test.setSubject(subject);
      test.setVisual(true);
    }
    test.setVersion(DownloadUpdate.getCurrentVersion());
    test.setDate(Calendar.getInstance());
    PresentationModel testModel = new PresentationModel(test);

    // If the device check fails, the constructor returns before the rest of the window is built,
    // packed or shown.
    if (!loadUSBInfo()) {
      return;
    }

    // ***** session type choice panel

    if (auditoryAvailable) {
      JPanel sessionTypes = new JPanel(new BorderLayout());
      sessionTypes.setBorder(BorderFactory.createTitledBorder("Session Type"));

      sessionTypes.add(visual, BorderLayout.NORTH);
      sessionTypes.add(auditory, BorderLayout.SOUTH);
      ButtonGroup types = new ButtonGroup();
      types.add(visual);
      types.add(auditory);

      visual.setSelected(test.isVisual());
      fullFrame.add(sessionTypes);
    }

    // ***** session information panel
    Box sessionInfoPanel = Box.createVerticalBox();
    sessionInfoPanel.setBorder(BorderFactory.createTitledBorder(
        "Session Information"));
    LabelledPanel sessionFieldsPanel = new LabelledPanel();
    String testDateLabelText = "Test Date:";
    BufferedValueModel bvm = testModel.getBufferedModel("date");
    // With automatic test time the date is shown as a read-only label. Otherwise it is an editable
    // field whose changes update the subject's displayed age.
    if (AdminPrefs.getPrefs().getAutoTestTime()) {
      sessionFieldsPanel.add(testDateLabelText, BasicComponentFactory
          .createLabel(bvm, dateFormat));
    } else {
      EmptyFormatter dateFormatter = new EmptyFormatter(SmartCalendarFormat
          .getDateInstance(DateFormat.MEDIUM));
      sessionFieldsPanel.add(testDateLabelText, BasicComponentFactory
          .createFormattedTextField(bvm, dateFormatter));
      bvm.addValueChangeListener(new PropertyChangeListener() {
        {
          // The instance initializer runs the handler once, so the age is shown for the initial
          // date before any edit. The handler ignores its event argument.
          propertyChange(null);
        }

        public void propertyChange(PropertyChangeEvent e) {
          subjectInfoPanel.updateAge((Calendar) bvm.getValue());
        }
      });
    }
    JTextField testerText = BasicComponentFactory.createTextField(testModel
        .getBufferedModel("tester"));
    Dimension dim = testerText.getPreferredSize();
    // Widens the tester field by 200 pixels beyond its default preferred width.
    dim.width += 200;
    testerText.setPreferredSize(dim);
    sessionFieldsPanel.add("Tester:", testerText);
    JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel
        .getBufferedModel("comments"));
    commentsArea.setRows(3);
    JScrollPane scrollPane = new JScrollPane(commentsArea);
    sessionFieldsPanel.add("Comments:", scrollPane);
    // Every buffered model shares this trigger, including those for custom fields. Edits reach the
    // test only at triggerCommit in Launch, and Cancel discards them.
    final ValueModel trigger = testModel.getTriggerChannel();
    final ValueModel customSessionFieldsModel = testModel
        .getModel("customFields");
    // Session field definitions are fetched off the event thread. The text fields are added later
    // on the event thread, and the window is re-packed only if it is still displayable.
    new Thread() {
      @Transactional
      private List<FieldDef> getFields() {
        return TransactionalAspect.getCurrentSession().createCriteria("SessionFieldDef").list();
      }

      @Override
      public void run() {
        final List<FieldDef> fields = getFields();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            for (FieldDef customField : fields) {
              ValueModel model = new MapValueAdapter(customSessionFieldsModel,
                  customField);
              BufferedValueModel buffer = new BufferedValueModel(model, trigger);
              sessionFieldsPanel.add(customField + ":",
                  BasicComponentFactory.createTextField(buffer, false));
            }
            if (TestEntryFrame.this.isDisplayable()) {
              TestEntryFrame.this.pack();
            }
          }
        });
      }
    }.start();
    sessionInfoPanel.add(sessionFieldsPanel);

    MedicationPanel medicationPanel = new MedicationPanel(test.getMedications());
    sessionInfoPanel.add(medicationPanel);

    // session launch panel
    updateLaunchDescription(false);
    launchDescription.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        lsf.setVisible(true);
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(new JButton(new AbstractAction("Launch") {
      public void actionPerformed(ActionEvent e) {

        // preliminary checks:

        // if the subject's younger than a certain age, the
        // auditory
        // test is not available
        if (!isVisual()) {
          // Subjects under 6 at the test date cannot take the auditory test.
          if (subject.getAge((Calendar) bvm.getValue()) < 6) {
            JOptionPane.showMessageDialog(TestEntryFrame.this, NarrowOptionMessage
                .get("There is no auditory test available for "
                  + "subjects younger than 6 years."), "Invalid Test Type",
                JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        // if subject's as too old (or too young) it's not a valid
        // subject
        double age = subject.getAge((Calendar) bvm.getValue());
        // Applies to both test types. For example, an age of 1.5 or 130 is rejected.
        if (age < 2 || age > 125) {
          JOptionPane.showMessageDialog(TestEntryFrame.this, NarrowOptionMessage
              .get("The TOVA test is not valid for subjects younger than 2 or"
                + " older than 125. Perhaps you should verify the subject's "
                + "Date of Birth and the Test Date/Time. "
                + "Also, you could have a faulty system clock. "),
              "Invalid Test Type", JOptionPane.ERROR_MESSAGE);
          return;
        }
        // The commit must come before the save, so edited fields and the date are written into the
        // test object that is persisted.
        testModel.triggerCommit();
        test.setFormat(chooseFormat(subject));
        test.setVisual(isVisual());
        // The device is queried again, so credits are rechecked and the serial and versions are
        // refreshed just before saving.
        if (!loadUSBInfo()) {
          return;
        }
        try {
          // Session 0 marks a test that has not been stored yet. save assigns it a new number, and
          // an existing test is updated in place.
          if (test.getSession() == 0) {
            save(test);
          } else {
            update(test);
          }
        } catch (Exception ex) {
          System.err.print("Saving test caused error - " + ex.getMessage());
          new ExceptionDialog(ex, "Can't save the test!");
          return;
        }
        // For the USB option this window hands off to USBDSessionFrame and closes. For the other
        // option the device download runs off the event thread.
        if (lsf.usbTest.isSelected()) {
          new USBDSessionFrame(test);
          dispose();
        } else {
          new Thread() {
            @Override
            public void run() {
              downloadTests();
              if (downloaded) {
                reboot(lsf.rebootLater.isSelected());
              }
            }
          }.start();
        }
      }
    }));
    buttonPanel.add(new JButton(new DisposeAction(this, "Cancel")));
    JPanel launchPanel = new JPanel(new BorderLayout());
    launchPanel.setBorder(BorderFactory.createTitledBorder("Session Launch"));
    launchPanel.add(launchDescription, BorderLayout.NORTH);
    launchPanel.add(buttonPanel, BorderLayout.CENTER);
    fullFrame.add(sessionInfoPanel);
    fullFrame.add(launchPanel);
    add(fullFrame);
    pack();
    setLocationRelativeTo(null); // center window on the screen
    setVisible(true);
  }

  public void updateLaunchDescription(boolean update) {
    // The "<html>" prefix is 6 characters long, so every insert at index 6 puts text right after
    // it. For a test environment run from the boot CD, the lead-in is inserted in front of the
    // restart wording already appended. When update is true the red font tag is inserted last, so
    // it ends up before everything.
    StringBuilder bootInfo = new StringBuilder("<html>");
    if (lsf.usbTest.isSelected()) {
      bootInfo.append("Press '<b>Launch</b>' to start a session on the USB device");
    }
    if (lsf.pteTest.isSelected()) {
      if (lsf.rebootLater.isSelected()) {
        bootInfo.append(" prepare your system to restart later");
      } else {
        bootInfo.append(" immediately restart");
      }
      bootInfo.append(" to the Precision Test Environment");
      if (lsf.bootCD.isSelected()) {
        bootInfo.insert(6, "Insert the boot CD and press 'Launch' to");
      } else {
        bootInfo.insert(6, "Press '<b>Launch</b>' to");
      }
    }
    bootInfo.append(" (<u><font color=\"blue\">more options</font></u>).");
    if (update) {
      bootInfo.insert(6, "<font color=\"red\">");
    }
    launchDescription.setText(bootInfo.toString());
  }

  /**
   * Ages from 4 up to but not including 6 give 6, and all other ages give 1. This uses getAge()
   * without the test date.
   */
  private int chooseFormat(SubjectInfo subject) {
    double age = subject.getAge();
    if (age >= 4 && age < 6) {
      return 6;
    } else {
      return 1;
    }
  }

  private boolean isVisual() {
    if (!auditoryAvailable) {
      return true;
    }
    return visual.isSelected();
  }

  /**
   * Progress is set to 1, then 50 after the practice session, then 100 after the test session. A
   * failure at either step closes the monitor and shows the error, leaving downloaded false.
   */
  private void downloadTests() {
    downloaded = false;
    ProgressMonitor p = new ProgressMonitor(null, "Preparing PTE",
        "Downloading practice test to USBD...", 0, 100);
    try {
      USBD device = new USBD();
      p.setMillisToDecideToPopup(0);
      p.setMillisToPopup(0);
      p.setProgress(1);
      device.newPracticeSession(test);
      p.setProgress(50);
      p.setNote("Downloading test to USBD...");
      device.newSession(test);
      p.setProgress(100);
      p.close();
      downloaded = true;
    } catch (Exception ex) {
      p.close();
      showMessage("Failed to download test specification to the T.O.V.A. device!\n"
        + ex.getMessage());
    }
  }

  /**
   * Only Windows starts ServiceConnectFrame, using "PREPARE" when restarting later and "PREBOOT"
   * otherwise. On every platform the window is disposed on the event thread, since this runs on
   * the download thread.
   */
  private void reboot(boolean later) {
    String sys = System.getProperty("os.name");
    if (sys.equals("Mac OS X")) {
      // TODO - Do reboot/prepare here
    } else if (sys.startsWith("Windows")) {
      new ServiceConnectFrame(later ? "PREPARE" : "PREBOOT",
          "Preparing for Test mode...");
    } else if (sys.equals("Linux")) {
      // TODO - Do reboot/prepare here
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dispose();
      }
    });
  }

  /**
   * Posts the dialog to the event thread, so the download thread can call it.
   */
  static void showMessage(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null, message);
      }
    });
  }

  @Transactional
  private static void save(TestInfo testInfo) {
    Session session = TransactionalAspect.getCurrentSession();
    // the new session number is one past the current maximum
    Query q = session.createQuery("select max(session) from SessionInfo");
    Integer maxSession = (Integer) q.uniqueResult();
    if (maxSession != null) {
      testInfo.setSession(maxSession + 1);
    } else {
      testInfo.setSession(1);
    }
    session.save(testInfo);
  }

  @Transactional
  private static void update(TestInfo testInfo) {
    Session session = TransactionalAspect.getCurrentSession();
    session.update(testInfo);
  }
}
