package com.beldevia.util;

import org.apache.log4j.Logger;

/**
 * This class contains functionality for parsing 
 * text pulled down from the admin communication page.
 */
public class Notification {
    private final static Logger logger = Logger.getLogger(Notification.class);
    private static final String SUBJECT = "|Message-Subject:";
    private static final String ID = "|Message-ID:";
    private static final String TYPE = "|Message-Type:";
    private  String message;
    private  String subject;
    private  String id;
    private  String type;
    private boolean csrBtn=false;
    private boolean backUpBtn=false;
    private boolean uploadBtn=false;
           
    /**
     * Parse out and format text with html so it can be displayed to the user.
     *
     * @param text Admin Communication text
     * @return the parsed notification
     */
    public static Notification parseNotification(String text) {
        String msg = "";
        String subject = "";
        String id = null;
        String type = null;
        String[] lines = text.split("\n");

        for (int j = 0; j < lines.length; ++j) {
            String line = lines[j];

            if (line.startsWith(SUBJECT)) {
                subject = line.substring(SUBJECT.length()).trim();
            } else if (line.startsWith(ID)) {
                id = line.substring(ID.length()).trim();
            } else if (line.startsWith(TYPE)) {
                type = line.substring(TYPE.length()).trim();
            } else {               
                if (line.startsWith("  "))
                    line = "&nbsp;&nbsp;&nbsp;&nbsp;"+line.trim();
                if (j != 0 || !line.trim().isEmpty())
                    msg += line.trim()+"<br>";
            }
        }

        if (id == null) {
            id = "NO_ID_FOUND";
        }

        logger.debug(id+" - "+subject+" - "+msg);

        Notification note = new Notification();
        
        // set buttons visibility
        String MSG =msg.toUpperCase();
        if(MSG.toUpperCase().contains("[CSR]"))
            note.csrBtn=true;
        if(MSG.toUpperCase().contains("[UPLOAD]")){
            note.uploadBtn=true;
        }
        if(MSG.toUpperCase().contains("[BACKUP]")){
            note.backUpBtn=true;
        }
        
        // strip bracketed tags such as "[CSR]"
        msg=msg.replaceAll("\\[(.*?)\\]","");
        
        note.message=msg.trim();// remove any excess white space
        note.id=id;
        note.type=type;
        note.subject=subject;
        
        return note;
    }

    /**
     * @return the message subject
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * @return the html content of the message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @return the message id, or "NO_ID_FOUND" if none was given.
     */
    public String getID() {
        return this.id;
    }

    /**
     * @return the message type.
     */
    public String getType() {
        return this.type;
    }


    public boolean hasBackUp(){
        return this.backUpBtn;
    }

    public boolean hasCSR(){
        return this.csrBtn;
    }
    
    public boolean hasUpload(){
        return this.uploadBtn;
    }
}
