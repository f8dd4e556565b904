/*
 * Wraps a CAN message for the microswitch bootloader protocol, pairing the numeric CAN ID with an
 * ID enum constant and decoding status replies. For an ID_STATUS message, payload byte 1 holds a
 * top-level status (bootloader, error or ack) and byte 2 a sub-code whose meaning depends on that
 * status. toString turns these bytes into readable names. inBootloader, isImageAck and isPageAck
 * test the same bytes so the firmware updater can check replies to what it sent.
 */
package com.beldevia.usbd;

/**
 * A Microswitch CAN message.
 */
public class MicroswitchCANMessage extends CANMessage {

    /**
     * Enum for Microswitch CAN message IDs.
     */
    public static enum ID {
        /**
         * Message IDs run from 576 (0x240) and then 640 to 647 (0x280 to 0x287), which is the set
         * isMicroswitchMessage accepts.
         */
        ID_EXIT_APPLICATION ( 576 ),
        ID_WRITE_IMAGE      ( 640 ),
        ID_WRITE_APPLICATION( 641 ),
        ID_WRITE_PAGE       ( 642 ),
        ID_WRITE_PACKET     ( 643 ),
        ID_STATUS           ( 644 ),
        ID_RESET_OR_ABORT   ( 645 ),
        ID_PEEK             ( 646 ),
        ID_TOGGLE_STATUS    ( 647 );

        public final int id;
        
        private ID(int new_id) {
            id = new_id;
        }
        /**
         * Linear search over the constants; returns null for an ID outside the table, so callers
         * must allow for a null enum.
         */
        public static ID fromId(int id) {
            for (ID m : ID.values()) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }
    };

    /**
     * Top-level status codes found in payload byte 1 of an ID_STATUS reply; the three enums below
     * decode byte 2 depending on which of these matched.
     */
    private static enum MicroswitchStatus {
        IN_BOOTLOADER ( 1 ),
        ERROR         ( 2 ),
        ACK           ( 3 );
        
        public final int status_code;
        
        private MicroswitchStatus(int status_code) {
            this.status_code = status_code;
        }
        public static MicroswitchStatus fromId(int status_code) {
            for (MicroswitchStatus m : MicroswitchStatus.values()) {
                if (m.status_code == status_code) {
                    return m;
                }
            }
            return null;
        }
    }

    private static enum BootloaderStatus {
        INVAL_RESET ( 1 ),
        PROG_CRC_ERR( 2 ),
        ROBOT_UPRISING( 3 );

        public final int status;
        
        private BootloaderStatus(int status) {
            this.status = status;
        }
        public static BootloaderStatus fromId(int status) {
            for (BootloaderStatus m : BootloaderStatus.values()) {
                if (m.status == status) {
                    return m;
                }
            }
            return null;
        }
    }

    private static enum AckStatus {
        PACKET_ACK( 4 ),
        PAGE_ACK  ( 5 ),
        IMAGE_ACK ( 6 );

        public final int status;
        
        private AckStatus(int status) {
            this.status = status;
        }
        public static AckStatus fromId(int status) {
            for (AckStatus m : AckStatus.values()) {
                if (m.status == status) {
                    return m;
                }
            }
            return null;
        }
    }
    
    public static enum ErrorStatus {
        RX_PAGE_FAILED  ( 9 ),
        RX_PACKET_FAILED( 10 ),
        PAGE_CRC_ERR    ( 11 ),
        IMAGE_CRC_ERR   ( 12 ),
        INVALID_COMMAND ( 13 ),
        RX_BAD_ID       ( 14 ),
        UNKNOWN_CODE    ( 255 );

        public final int code;
        
        private ErrorStatus(int code) {
            this.code = code;
        }
        /**
         * Unlike the other lookups, falls back to UNKNOWN_CODE instead of null. For example, a
         * payload byte 0xFF arrives as -1, matches no code (not even 255) and still yields
         * UNKNOWN_CODE.
         */
        public static ErrorStatus getCode(int code) {
            for (ErrorStatus m : ErrorStatus.values()) {
                if (m.code == code) {
                    return m;
                }
            }
            return UNKNOWN_CODE;
        }
    }

    public final ID id_enum;
    
    public static boolean isMicroswitchMessage(int id) {
        // Accepts 0x240 or 0x280 to 0x287 inclusive. For example, 0x241 is not 0x240 and is below
        // 0x280, so it is rejected; 0x287 passes both range checks.
        if (id != 0x240 && (id < 0x280 || id > 0x287)) {
            return false;
        }
        return true;
    }

    /**
     * Constructor for CANMessage with no payload data.
     * 
     * @param id - ID of CANMessage
     */
    public MicroswitchCANMessage(ID id) {
        // No payload means RTR 0 and null data.
        this( id, 0, null );
    }

    /**
     * Constructor for CANMessage with payload data.
     * 
     * @param id - ID of CANMessage
     * @param payload - Payload data
     */
    public MicroswitchCANMessage(ID id, byte[] payload) {
        this( id, 0, payload );
    }

    /**
     * Constructor for CANMessage with no data payload.
     * 
     * @param id - ID of CANMessage
     * @param rtr - RTR bit
     */
    public MicroswitchCANMessage(ID id, int rtr) {
        this(id, rtr, null);
    }
    
    /**
     * Constructor for CANMessage.
     * 
     * @param id - ID of CANMessage
     * @param rtr - RTR bit
     * @param data - Payload data
     */
    public MicroswitchCANMessage(ID id, int rtr, byte[] data) {
        super(id.id, rtr, data);
        id_enum = id;
    }
    
    public MicroswitchCANMessage(int message_id, int rtr, byte[] data) {
        super(message_id, rtr, data);
        // Used for received frames; id_enum is null when the ID is not in the table, and toString
        // then prints "null".
        id_enum = ID.fromId(message_id);
    }
    
    @Override
    public String toString() {
        String ret = id_enum + " " + super.toString();
        // Decoding needs at least three payload bytes because index 2 is read; shorter or null
        // payloads are printed without status fields.
        if (id_enum == ID.ID_STATUS && (data != null && data.length > 2)) {
            // The byte is sign-extended to int, so values above 127 become negative and match no
            // constant, giving a null status.
            MicroswitchStatus status = MicroswitchStatus.fromId(data[1]);
            ret += " status="+status;
            if (status == MicroswitchStatus.ERROR) {
                ErrorStatus e = ErrorStatus.getCode(data[2]);
                ret += "  error="+e;
            } else if (status == MicroswitchStatus.ACK) {
                AckStatus a = AckStatus.fromId(data[2]);
                ret += "  ack_status="+a;
            } else if (status == MicroswitchStatus.IN_BOOTLOADER) {
                BootloaderStatus b = BootloaderStatus.fromId(data[2]);
                ret += "  bootloader_status="+b;
            }
        }
        return ret;
    }
    
    public boolean inBootloader() {
        // Reads payload byte 1 directly, without checking the payload length.
        if (id_enum == ID.ID_STATUS && data[1] == MicroswitchStatus.IN_BOOTLOADER.status_code) {
            return true;
        }
        return false;
    }
    
    public boolean isImageAck() {
        // Requires both an ACK status in byte 1 and the IMAGE_ACK sub-code (6) in byte 2;
        // isPageAck below does the same with PAGE_ACK (5).
        if (id_enum == ID.ID_STATUS && data[1] == MicroswitchStatus.ACK.status_code && data[2] == AckStatus.IMAGE_ACK.status) {
            return true;
        }
        return false;
    }
    
    public boolean isPageAck() {
        if (id_enum == ID.ID_STATUS && data[1] == MicroswitchStatus.ACK.status_code && data[2] == AckStatus.PAGE_ACK.status) {
            return true;
        }
        return false;
    }
}
