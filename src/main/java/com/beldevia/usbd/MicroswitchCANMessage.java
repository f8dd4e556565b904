package com.beldevia.usbd;

/**
 * 
 * This class represents the CANMessages sent/received on to/from
 * microswitches. 
 *
 */
public class MicroswitchCANMessage extends CANMessage {
	
	/**
	 * 
	 * The types of possible IDs for sent/received CAN messages. 
	 *
	 */
	public static enum ID { 
		/**
		 * These values must stay within 0x240 and 0x280..0x287, the range that
		 * isMicroswitchMessage accepts; a new ID outside it needs that check changed too.
		 */
		ID_EXIT_APPLICATION(0x240),
		ID_WRITE_IMAGE(0x280),
		ID_WRITE_APPLICATION(0x281),
		ID_WRITE_PAGE(0x282),
		ID_WRITE_PACKET(0x283),
		ID_STATUS(0x284),
		ID_RESET_OR_ABORT(0x285),
		ID_PEEK(0x286),
		ID_TOGGLE_STATUS(0x287);

		public final int id;
		ID(int new_id) { id=new_id; }
		/**
		 * Linear scan that returns null for an unlisted id. The int constructor then leaves
		 * id_enum null, and toString prints "null".
		 */
		public static ID fromId(int id) {
			for(ID m: values())
				if(m.id == id)
					return m;
			return null;
		}
	};

	/**
	 * Null when the message was built from a raw id that matches no ID constant.
	 */
	public final ID id_enum;
	
	/**
	 * Possible status codes contained in the status CAN messages
	 * sent by the microswitch
	 */
	private enum MicroswitchStatus { 
		/**
		 * Status messages carry this category in data[1]. The detail code in data[0] is read
		 * against AckStatus, ErrorStatus or BootloaderStatus, so codes 1..3 here may reuse values
		 * from those enums.
		 */
		IN_BOOTLOADER(1),
		ERROR(2),
		ACK(3);
		
		public final int status_code;
		private MicroswitchStatus(int status_code) { this.status_code = status_code; }
		/**
		 * Returns null for an unlisted code. toString then prints "status=null" and adds no
		 * detail.
		 */
		public static MicroswitchStatus fromId(int status_code) {
			for(MicroswitchStatus m: values())
				if(m.status_code == status_code)
					return m;
			return null;
		}
	};
	
	/**
	 * Possible status codes for Acks received from the microswitch
	 */
	private enum AckStatus { 
		/**
		 * Ack codes arrive in data[0] of a status message whose data[1] is ACK (3).
		 */
		PACKET_ACK(4),
		PAGE_ACK(5),
		IMAGE_ACK(6);
		
		public final int status;
		private AckStatus(int status) { this.status = status; }
		public static AckStatus fromId(int status) {
			for(AckStatus m: values())
				if(m.status == status)
					return m;
			return null;
		}		
	};
	
	/**
	 * Possible status codes for errors received in status CAN messages
	 * from the microswitch
	 */
	public enum ErrorStatus { 
		RX_IMAGE_CMD_FAILED(7),
		RX_IMAGE_FAILED(8),
		RX_PAGE_FAILED(9),
		RX_PACKET_FAILED(10),
		PAGE_CRC_ERR(11),
		IMAGE_CRC_ERR(12),
		INVALID_COMMAND(13),
		RX_BAD_ID(14),
		UNKNOWN_CODE(0xFF);
		
		public final int code;
		private ErrorStatus(int code) { this.code = code; }
		/**
		 * Unlike the other lookups, this never returns null; any unlisted code maps to
		 * UNKNOWN_CODE.
		 */
		public static ErrorStatus getCode(int code) { 
			for(ErrorStatus e: values()) 
				if(e.code == code)
					return e;
			return UNKNOWN_CODE;
		}
	};
	

	/**
	 * Possible status codes for bootloader status messages sent from
	 * the microswitch
	 */
	private enum BootloaderStatus { 
		INVAL_RESET(1),
		PROG_CRC_ERR(2),
		ROBOT_UPRISING(3);
		
		public final int status;
		private BootloaderStatus(int status) { this.status = status; }
		public static BootloaderStatus fromId(int status) {
			for(BootloaderStatus m: values())
				if(m.status == status)
					return m;
			return null;
		}
	};

	/**
	 * 
	 * @param id
	 * @return Returns whether or not this message is intended to be sent to or from a microswitch
	 */
	public static boolean isMicroswitchMessage(int id) {
		// Must be kept in step with the ID constants above.
		if(id==ID.ID_EXIT_APPLICATION.id || (id >= ID.ID_WRITE_IMAGE.id && id <= ID.ID_TOGGLE_STATUS.id))
			return true;
		else
			return false;
	}
	
	/**
	 * These constructors default rtr to 0 and the payload to null.
	 */
	public MicroswitchCANMessage(ID id) { this(id, 0, null); }
	public MicroswitchCANMessage(ID id, byte[] payload) { this(id, 0, payload); }
	public MicroswitchCANMessage(ID id, int rtr) { this(id, rtr, null); }
	public MicroswitchCANMessage(ID id, int rtr, byte[] payload) { 
		super(id.id, rtr, payload);
		id_enum=id;
	}
	/**
	 * Used for raw ids, for example ones received from the device; id_enum may end up null.
	 */
	public MicroswitchCANMessage(int message_id,int rtr, byte[] payload) { 
		super(message_id,rtr, payload);
		id_enum=ID.fromId(message_id);
	}	

	/**
	 * Returns string represenation of CAN Message
	 */
	@Override
	public String toString() { 
		String ret = id_enum+" "+super.toString();
		// Only status messages are decoded. Byte 1 selects the category and byte 0 is read against
		// that category's enum.
		if(id_enum == ID.ID_STATUS && data != null && data.length >= 2) { 
			MicroswitchStatus status = MicroswitchStatus.fromId(this.data[1]);
			ret += " status="+status;
			if(status == MicroswitchStatus.ERROR) { 
				ErrorStatus e = ErrorStatus.getCode(this.data[0]);
				ret += "  error="+e;
			} else if(status == MicroswitchStatus.ACK) { 
				AckStatus a = AckStatus.fromId(this.data[0]);
				ret += "  ack_status="+a;				
			} else if(status == MicroswitchStatus.IN_BOOTLOADER) { 
				BootloaderStatus b = BootloaderStatus.fromId(this.data[0]);
				ret += "  bootloader_status="+b;
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @return True if this message represents a status message from the microswitch indicating
	 * it is in bootloader mode.
	 */
	public boolean inBootloader() { 
		// The check on the message type comes first, so non-status messages never touch data. A
		// status message must carry at least two data bytes.
		if(id_enum != ID.ID_STATUS)
			return false;
		
		if(data[1] == MicroswitchStatus.IN_BOOTLOADER.status_code)
			return true;
		else
			return false;
	}
	
	/**
	 * 
	 * @return True if this message represents a status message from the microswitch indicating
	 * that the microswitch has received a whole image to be flashed.
	 */
	public boolean isImageAck() { 
		if(id_enum != ID.ID_STATUS)
			return false;

		// Both bytes must match: detail IMAGE_ACK in data[0] and category ACK in data[1].
		if( data[0] == AckStatus.IMAGE_ACK.status && data[1] == MicroswitchStatus.ACK.status_code)
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return True if this message represents a status message from the microswitch indicating
	 * that the microswitch has received a whole page of a firmware image to be flashed.
	 */
	public boolean isPageAck() { 
		if(id_enum != ID.ID_STATUS)
			return false;

		// Same rule as isImageAck, with PAGE_ACK in data[0].
		if( data[0] == AckStatus.PAGE_ACK.status && data[1] == MicroswitchStatus.ACK.status_code)
			return true;
		else
			return false;
	}


}
