/*
 * Sends the device a visual test session built from fixed settings, with fake responses turned on,
 * and starts it. It then polls status once a second until the session ends or any error is
 * reported, and prints the getSession reply.
 */
package com.beldevia.usbd;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;

import java.io.IOException;
import java.util.Calendar;

/**
 * Main test program.
 */
public class USBDTestSession implements USBDCommand {
    public static void main(String[] args) throws Exception {
	USBD.run(new USBDTestSession());
    }

    public void run(USBD device) throws USBDException, InterruptedException, IOException {

        USBDCommands.fakeresponse_on.run(device);
        Calendar cal = Calendar.getInstance();
        SubjectInfo si = new SubjectInfo();
        si.setSubjectNumber(3333);
        si.setBirthDate(cal);
	TestInfo info = new TestInfo();
        info.setSerial("3333333");
        info.setSubject(si);
	info.setFormat(6);
	info.setVersion("8.0");
	info.setIsi(2000);
	info.setOnTime(200);
	info.setOffTime(300);
	info.setVisual(true);
        info.setDate(Calendar.getInstance());
	// send session
	boolean practice = false;
	if (practice)
	    USBDCommands.newPracticeSession(info).run(device);
	else
	    USBDCommands.newSession(info).run(device);

        USBDCommands.getSession.run(device);
        // start session
	if (practice)
	    USBDCommands.startPractice.run(device);
	else
	    USBDCommands.startSession.run(device);
        // wait for session to finish
	USBDStatus status;
	while (true) {
	    Thread.sleep(1000);
	    status = USBDStatus.request.run(device);
	    // Any reported error stops the wait after the error names are printed, even if the session
	    // is still running.
	    if (!status.errors.isEmpty()) {
		String errs = "status errors:";
		for (USBDStatus.Error err : status.errors)
		    errs += " " + err.name();
		System.out.println(errs);
		break;
	    }
	    if (status.session == USBDStatus.Session.NONE)
		break;
	}

	System.out.println("get session response: " + USBDCommands.getSession.run(device));
    }
}
