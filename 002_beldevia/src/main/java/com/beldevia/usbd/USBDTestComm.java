/*
 * Runs an endless stress test against an attached device. It stores a known session and practice
 * event list and checks that the device returns them unchanged, both directly and after resets. It
 * then runs a practice session to completion and checks that its summary survives two resets, and
 * drives a scripted session through many device commands. A data mismatch throws USBDException and
 * ends the loop; otherwise the loop repeats forever. The steps must keep their order, because each
 * check reads back what an earlier request wrote.
 */
package com.beldevia.usbd;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.ui.ExceptionDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class USBDTestComm implements USBDCommand {

    /**
     * Returns the decimal text of i without trailing zeros, so 100 becomes "1", 110 becomes "11"
     * and 125 stays "125"; 0 becomes an empty string.
     */
    private static String removeZeros( int i ) {
       String ret = ("" + i);
       ret = ret.replaceAll("0+$", "");
       return ret;
    }

    public static void main(String[] args) {
	try {
	    USBD.run(new USBDTestComm());
	}
	catch (Exception e) {
	    // Shows any failure, including a data mismatch, in a dialog instead of a stack trace.
	    new ExceptionDialog (e);
	}
    }

    public void run(USBD device) throws USBDException, InterruptedException, IOException {
       int i;
       String el = new String("tova count one,tova count two,tova count three,tova visual focus point,tova visual target,tova visual nontarget,tova auditory off,tova auditory target,tova auditory nontarget,microswitch 1 down,microswitch 1 up,pause,start,resume,stop,usbd error,unknown");
       String pdata = new String("");
       String sdata = new String("");
       // Builds the expected event data: pdata gets 25 entries for i from 100 to 124, and sdata
       // gets 50 entries from i+100 (200 to 249), each shaped "0.<digits>,<flag>;". For i = 100,
       // pdata gains "0.1,1;" (100 % 3 = 1) and sdata gains "0.2,0;" (200 trimmed to "2", 100 % 2
       // = 0).
       for (i=100; i<150; i++) {
         if ( i < 125 )
            pdata = pdata + "0." + removeZeros(i) + "," + (i%3) + ";";
         sdata = sdata + "0." + removeZeros(i+100) + "," + (i%2) + ";";
       }
       while (true) {
          USBDCommands.mux_on.run(device);
          USBDCommands.clearSession.run(device);
          // The body lines are "3", "blablabla", the event list and sdata, so the session reply is
          // compared at index 3. The practice body has one line less, so its check uses index 2.
          device.request("newsession","3\r\n" + "blablabla\r\n" + el + "\r\n" + sdata + "\r\n");
          List<String> r = USBDCommands.getSession.run(device);
          if ( !r.get(3).equals(sdata) )
            throw new USBDException("ERROR: Data came back different for session event list");
          device.request("newpractice","2\r\n" + el + "\r\n" + pdata + "\r\n");
          r = device.request("getpractice", null);
          if ( !r.get(2).equals(pdata) )
            throw new USBDException("ERROR: Data came back different for practice session event list");
          // Both stored lists are read again after a reset, once straight away and once after a
          // three-second pause, so they must persist across resets.
          System.out.println("Resetting device...");
          USBDCommands.reset.run(device);
          r = (new USBDListRequest("getpractice")).run(device);
          if ( !r.get(2).equals(pdata) )
            throw new USBDException("ERROR: Data came back different for practice session event list");
          r = USBDCommands.getSession.run(device);
          if ( !r.get(3).equals(sdata) )
            throw new USBDException("ERROR: Data came back different for session event list");
          USBDCommands.reset.run(device);
          Thread.sleep(3000);
          r = USBDCommands.getSession.run(device);
          if ( !r.get(3).equals(sdata) )
            throw new USBDException("ERROR: Data came back different for session event list");
          r = (new USBDListRequest("getpractice")).run(device);
          if ( !r.get(2).equals(pdata) )
            throw new USBDException("ERROR: Data came back different for practice session event list");
          /* Perform practice session */
          USBDCommands.fakeresponse_on.run(device);
          USBDCommands.startPractice.run(device);
          // Polls status once a second until the device reports no session, which is how the end
          // of the started practice is detected.
          while ( USBDStatus.request.run(device).session != USBDStatus.Session.NONE ) {
             Thread.sleep(1000);
          }
          r = device.request("getpracticesummary",null);
          String summary = r.get(0);
          USBDCommands.reset.run(device);
          Thread.sleep(3000);
          // The summary read before the reset is the reference. It must match after a reset, and
          // again after a reset followed by a getSession request.
          r = device.request("getpracticesummary",null);
          if ( !r.get(0).equals(summary) )
            throw new USBDException("Practice summary not the same after reboot");
          USBDCommands.reset.run(device);
          Thread.sleep(3000);
          r = USBDCommands.getSession.run(device);
          r = device.request("getpracticesummary",null);
          if ( !r.get(0).equals(summary) )
            throw new USBDException("Practice summary not the same after reboot and getsession");

          // Builds a visual test for subject 3333 with serial "3333333", with birth date and test
          // date both set to now, and sends it as a new session.
          Calendar cal = Calendar.getInstance();
          SubjectInfo si = new SubjectInfo();
          si.setSubjectNumber(3333);
          si.setBirthDate(cal);
          TestInfo info = new TestInfo();
          info.setSerial("3333333");
          info.setSubject(si);
          info.setTestType(TestInfo.VISUAL);
          info.setDate(Calendar.getInstance());
          USBDCommands.newSession(info).run(device);
          USBDCommands.mux_on.run(device);
          Thread.sleep(1000);
          USBDCommands.toneTarget.run(device);
          Thread.sleep(1000);
          USBDCommands.amux_off.run(device);
          Thread.sleep(1000);
          USBDScreenTypes.TEST_0x55_SCREEN_TYPE.run(device);
          Thread.sleep(1000);
          USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE.run(device);
          Thread.sleep(1000);
          USBDCommands.amux_on.run(device);
          Thread.sleep(1000);
          USBDCommands.toneOff.run(device);
          String x = USBDCommands.serial.run(device);
          System.out.println("Serial: " + x);
          System.out.println("User: " + USBDCommands.user.run(device));
          String[] y = USBDCommands.sessionTypes.run(device);
          System.out.print("Session Types: ");
          for (String q: y)
             System.out.print(q + ",");
          System.out.println();
          for (USBDCommands.DeviceVersion dev: USBDCommands.version.run(device))
            System.out.println("Attached device: " + dev);
          USBDCommands.stop.run(device);
          USBDCommands.resume.run(device);
          USBDCommands.mux_on.run(device);
          USBDCommands.mux_off.run(device);
          USBDCommands.mux_on.run(device);
          USBDCommands.startSession.run(device);
          // Uses the same one-second wait, here for the full session started just above.
          while ( USBDStatus.request.run(device).session != USBDStatus.Session.NONE ) {
             Thread.sleep(1000);
          }
          r = USBDCommands.getSession.run(device);
          USBDCommands.newPracticeSession(info).run(device);
          // The credit count is narrowed by intValue before it is widened to long.
          long credits = USBDCommands.credit.run(device).intValue();
          System.out.println("Remaining credits are: " + credits);
        }
    }
}
