/*
 * Checks an attached USB device for test sessions and, when one is found, leads the user to save
 * or view it. checkUSBD hands a request object to USBD.run; its run method reads the device
 * status, moves the session or logged sessions into temporary files and opens the save dialog.
 * justCheckUSBD only reports whether something is there, without prompting. touchUSBD only sends a
 * reset. Neither of those two throws.
 */
package com.beldevia.usbd;

import com.beldevia.data.TestInfo;
import com.beldevia.ui.EditSessionInfo;
import com.beldevia.ui.SaveTestDialog;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.ui.ViewReportFrame;
import com.beldevia.util.Cfg;

import java.io.IOException;

import org.apache.log4j.Logger;

public enum CheckForSession {
  NO_SESSION, RETRIEVE_CANCELED, SESSION_RETRIEVED;

  final static Logger logger = Logger.getLogger( CheckForSession.class );

  /**
   * Checked device exceptions pass straight to the caller, unlike justCheckUSBD and touchUSBD,
   * which log and swallow them.
   */
  public static CheckForSession checkUSBD() throws USBDDeviceMissingException, USBDException, IOException {
    return USBD.run( retrieveSessionAndViewResults );
  }

  public static void askToViewReport( TestInfo test ) {
      // The result is compared with the buttons' mnemonic characters, so 'v', 'a' and 'c' double
      // as result codes. Any result other than 'a' or 'v', such as Cancel, ends the method without
      // opening anything.
      int result = TOptionPane.showOptionDialog(  null,
          "View the saved test results?",
          "View Report?",
          new TButton[] {  new TButton( "View report", 'v' ),
          new TButton( "Add information", 'a'),
          new TButton( "Cancel", 'c') } );
      // keep asking until the user stops adding information
      while (result == 'a')
      {
          // Each pass opens the info editor on TestInfo.loadLazy(test), then repeats the same
          // three-button question.
          new EditSessionInfo(TestInfo.loadLazy(test));
          result = TOptionPane.showOptionDialog(  null,
              "View the saved test results?",
              "View Report?",
              new TButton[] {  new TButton( "View report", 'v' ),
              new TButton( "Add information", 'a'),
              new TButton( "Cancel", 'c') } );
      }
      if (result=='v')
          new ViewReportFrame( test );
  }

  /**
   * Returns true when the device holds something to save: a SESSIONONLY session whose environment
   * is not "EAV", a SESSIONDATA or CREDITED state, or a non-empty logged-session list. Every
   * exception, including a missing device, is logged at debug level and turns into false.
   */
  public static boolean justCheckUSBD() {
    try {
      final USBDStatus s = USBD.run( USBDStatus.request );
      switch ( s.session ) {
      case SESSIONONLY:
        final TestInfo ti = USBD.run( USBDCommands.getSession );
        return !ti.getSessionEnvironment().equals("EAV");
      case SESSIONDATA: //fall through
      case CREDITED:
        return true;
      default:
        return !USBD.run( USBDCommands.readlog ).isEmpty();
      }
    } catch ( USBDDeviceMissingException ex ) {
        logger.debug( "No device was attached", ex );
    } catch ( Exception ex ) {
        logger.debug( "Failed to retrieve a session (if any) from the attached device", ex );
    }
    return false;
  }

  /**
   * Sends a reset and logs failures by kind: a missing device at info level, and bad responses and
   * I/O errors at warn level. Nothing propagates.
   */
  public static void touchUSBD() {
    try {
      USBD.run( USBDCommands.reset );
    } catch ( USBDDeviceMissingException ex ) {
        logger.info( "No device was attached", ex );
    } catch ( USBDException ex ) {
        logger.warn( "USBD returned illegal response", ex );
    } catch ( IOException ex ) {
        logger.warn( "Some USBD I/O error", ex );
    }
  }

  /**
   * Runs with the live device interface passed in by USBD.run. Every path that finds data ends in
   * the save dialog, and every other path returns NO_SESSION.
   */
  private static final USBDRequest<CheckForSession> retrieveSessionAndViewResults = new USBDRequest<CheckForSession>() {
    public CheckForSession run( USBDInterface usbd ) throws USBDException, IOException {
      final USBDStatus s = USBDStatus.request.run( usbd );
      final TestInfo session;
      LoggedSessionList l;
      switch ( s.session ) {
      case SESSIONONLY:
        session = USBDCommands.getSession.run( usbd );
        // A SESSIONONLY status with no readable session is treated as no session at all.
        if ( session != null ) 
              { 
            // The device is marked credited before any file work, so the flag is set even if
            // saving below throws.
            usbd.setCredited( true ); 
            //checking the environment of the session variable
            if(!session.getSessionEnvironment().equals("EAV"))
            {
                //make the session into a logged file with the proper name so that it can be accessed by the read log command
                session.saveLogged( usbd.getTmpFileName() );
                //overwrite the session tmp file with an empty file
                session.saveLogged( usbd.getTmpDir()+"/",Cfg.SESSION_PENDING_SAVE);
                // Both environment branches end in the same prompt; only non-EAV sessions get the
                // two temp files written first.
                return askUserToSaveSession( usbd, session, "Unsaved Session" );
            }
        else //the environment is EAV
            {
            return askUserToSaveSession( usbd, session, "Unsaved Session" );

            }
              }
            else return NO_SESSION;
      // CREDITED fetches the session and sets the credited flag, then falls into the
      // logged-session check.
      case CREDITED:
        session = USBDCommands.getSession.run( usbd );
        usbd.setCredited( true );
        //fall through
    default:
        // check whether there are logged sessions:
        l = USBDCommands.readlog.run( usbd );
        // SESSIONDATA and any other status land here; a null log list means there is nothing to
        // recover.
        if ( l != null ) {
            try {
            // A failed transfer is logged and not rethrown, so the session is still read and the
            // prompt still shown.
            usbd.transfer( l, Cfg.getTmpDirString() );
            } catch (IOException e) {
                CheckForSession.logger.error("Could not transfer unsaved session envelope file ",e);
            }
            final TestInfo ti = USBDCommands.getSession.run( usbd );
            return askUserToSaveSession( usbd, ti, "Unsaved Session" );
        } else return NO_SESSION;
      }
    }

    // Always returns RETRIEVE_CANCELED, whatever happens in the dialog. The title is forwarded to
    // SaveTestDialog unchanged.
    private CheckForSession askUserToSaveSession( final USBDInterface usbd, final TestInfo newTest, final String title ) {
      logger.trace( "Asking the user to save the session" );


      logger.debug( "Not credited session set palying sound" );
      SaveTestDialog.whenCheckForNotSavedTests( null, usbd, newTest, title );
      return RETRIEVE_CANCELED;
    }
  };

}
