package com.beldevia.usbd;

import com.beldevia.usbd.MicroswitchCANMessage.ID;
import com.beldevia.util.Progress;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 
 * This class represents an entire microswitch firmware update transaction.  The important
 * methods are as follows:  
 *
 * 1) writeApplication() : Call in order to write the supplied binary firmware image stored in this object to 
 * all microswitches that are connected to this device.
 *
 * 2) enterBootloaderMode(): Call to cause all microwswitches that are connected to this device to enter 
 * bootloader mode in order to be flashed with a new firmware image.
 *
 * 3) inBootloader(USBD device): A static method that checks and returns whether the microswitch is in 
 * bootloader mode.  
 *
 */
public class MicroswitchFirmwareUpdate implements USBDCommand {
	private static final Logger logger=Logger.getLogger(MicroswitchFirmwareUpdate.class);
	/**
	 * With these sizes each page is sent as 128/8 = 16 packets, and each packet fills one 8-byte
	 * CAN data field.
	 */
	private final int pageSize=128, packetSize=8;
	private final byte[] firmware;
	private final int firmwareCRC;
	private final Progress progress;
	/**
	 * Assigned only in run(). Every send and receive in this class goes through this field.
	 */
	private USBD device;

	/**
	 * Creates a new MicroswitchFirmwareUpdate object given an InputStream
	 * pointing to a microswitch firmware image stored in memory, an integer
	 * telling this object how much memory is stored in the InputStream,
	 * and a Progress object that will be used by this class to indicate
	 * program execution progress
	 * @param image InputStream pointing to a microswitch firmware image stored in memory
	 * @param size Number of bytes the image stored in memory is
	 * @param progress Progress object that will be used by this class to indicate progress through operation
	 * @throws IOException
	 * @throws USBDMicroswitchFirmwareUpdateException Thrown if there is an error parsing the firmware image or it looks corrupted
	 */
	public MicroswitchFirmwareUpdate(InputStream image, int size, Progress progress) throws IOException, USBDMicroswitchFirmwareUpdateException {
		DataInputStream dataInputStream = new DataInputStream(image);
		// Image layout: a 4-byte little-endian length, then the firmware bytes, then a 2-byte
		// little-endian CRC. DataInputStream reads big-endian, so both fields are byte-reversed.
		int firmwareLength=Integer.reverseBytes(dataInputStream.readInt());
		// The total must equal header plus body plus CRC. For example, a 256-byte body requires
		// size 262.
		if (firmwareLength+4+2!=size)
			throw new USBDMicroswitchFirmwareUpdateException("Bad microswitch firmware image length!");
		else if (firmwareLength%pageSize!=0)
			throw new USBDMicroswitchFirmwareUpdateException("Microswitch firmware image not padded to page size!");
		else {
			this.firmware=new byte[firmwareLength];
			// readFully keeps reading until the buffer is filled, and throws EOFException if the
			// stream ends first.
			dataInputStream.readFully(this.firmware);
			// readShort sign-extends, so the mask keeps the CRC unsigned. For example, a stored
			// 0x8001 becomes 32769 rather than -32767.
			this.firmwareCRC=0xFFFF & Short.reverseBytes(dataInputStream.readShort());
			if (crc16(this.firmware)!=firmwareCRC) 
				throw new USBDMicroswitchFirmwareUpdateException("Bad microswitch firmware image CRC!");
			// Progress may be null, and every use in this class is guarded.
			this.progress=progress;
		}
	}

	/**
	 * Sends the given CANMessage (@param m) to the microswitches from the USBD device
	 * set in the class
	 * @param m
	 * @throws USBDException
	 * @throws IOException
	 */
	private void sendCANMessage(CANMessage m) throws USBDException, IOException {
		logger.info("Sending can message "+m.toString());
		USBDCommand cmd = USBDCommands.sendcan(m);
		cmd.run(device);
		// Every send is followed by this pause, on top of any delay the caller adds.
		USBD.delay(50);
	}
	/**
	 * Try and receive a CAN message. Note that this function will only return
	 * successfully if one of the microwswitches sent a message the USBD device
	 * is currently listening for.
	 * @param device
	 * @return CAN Message received
	 * @throws IOException
	 * @throws USBDException
	 */
	private static CANMessage receiveCANMessage(USBD device) throws IOException, USBDException { 
		CANMessage ret = USBDCommands.receivecan.run(device);
		if(ret == null) 
			logger.debug("Did not receive can message");
		else 
			logger.info("Received CAN message "+ret.toString());
		return ret;		
	}
	
	/**
	 * Clears the current device of CAN messages that have been received
	 * previously from the microswitches.
	 * @throws USBDException
	 * @throws IOException
	 */
	private void purgeReceiveCANMessages() throws USBDException, IOException {
		logger.debug("Purging received messages...");
		// Drains at most ten messages and stops at the first empty read, so a busy bus cannot hold
		// the loop forever.
		for(int i = 0; i < 10; i++) { 
			CANMessage m = receiveCANMessage(this.device);
			if(m == null)
				break;
		}
		logger.debug("Done purging received messages...");
	}

	/**
	 * Sends the messages to each of the microswitches connected to the device and causes them to enter
	 * bootloader mode, so they can receive a binary image to be flashed.
	 * @throws USBDException
	 * @throws IOException
	 */
	private void enterBootloaderMode() throws USBDException, IOException {
		if(this.progress != null)
			progress.setNote("Entering microswitch bootloader mode...");

		// Just so the progress bar starts the indeterminate animation
		if(this.progress != null)
			this.progress.activate(); 
		// Clears stale replies so an earlier message cannot be taken as the status answer read
		// below.
		purgeReceiveCANMessages(); // Clear any messages we might have received...

		MicroswitchCANMessage message;
		// Sequence: reset twice, exit the application, toggle status, then request status. Each
		// step is followed by a 200 pause plus the 50 inside sendCANMessage.
		message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
		sendCANMessage(message);
		USBD.delay(200L); 
		message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
		sendCANMessage(message);
		USBD.delay(200L); 
		message = new MicroswitchCANMessage(ID.ID_EXIT_APPLICATION);
		sendCANMessage(message);
		USBD.delay(200L); 
		message = new MicroswitchCANMessage(ID.ID_TOGGLE_STATUS);
		sendCANMessage(message);
		USBD.delay(200L); 
		if(this.progress != null)
			this.progress.setNote("Getting status...");

		// rtr=1 sends this as a CAN remote request, asking the microswitch to answer with its
		// status.
		message = new MicroswitchCANMessage(ID.ID_STATUS, 1);
		sendCANMessage(message);


		boolean success = false;
		// Polls up to five times, waiting 500 before each read, and stops at the first bootloader
		// status.
		for(int i=0; i < 5; i++) { 
			USBD.delay(500);
			message = (MicroswitchCANMessage)receiveCANMessage(this.device);
			if(message != null && message.inBootloader()) { 
				success = true;
				break;
			}
		}

		if(!success) { 
			// At this point message holds the result of the last poll only.
			if(message == null)
				throw new USBDMicroswitchFirmwareUpdateException("Unable to enter microswitch bootloader mode");
			else if(message.inBootloader() == false)
				throw new USBDMicroswitchFirmwareUpdateException("Unable to enter microswitch bootloader mode. Expected status code of 1 but got code "+message.data[1]);
		}
		
		if(this.progress != null)
			this.progress.setNote("Successfully entered bootloader mode...");
	}

	/**
	 * Causes the USBD device to write a 8 byte packet stored in the class's firmware member variable starting
	 * at byte @param offset  belonging to page @param page_number 
	 * @param page_number
	 * @param packet_number
	 * @param offset
	 * @throws USBDException
	 * @throws IOException
	 */
	private void writePacket(int page_number, int packet_number, int offset) throws USBDException, IOException {
		if(this.progress != null)
			this.progress.setNote("Writing page "+page_number+" packet "+packet_number);
		
		purgeReceiveCANMessages(); // Clear any messages we might have received...

		// offset+8 always stays within firmware, because the length is a multiple of 128 and a
		// page holds exactly 16 packets.
		MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_PACKET, Arrays.copyOfRange(this.firmware, offset, offset+packetSize));
		USBD.delay(10);
		logger.debug("Write packet "+ packet_number+"  "+message);
		sendCANMessage(message);
	}

	/**
	 * Returns the Cyclic Redundancy Check (CRC) of the byte array that is passed to it.  Unlike
	 * crc16(byte[] buff, int offset, int length), this also logs the result.  
	 * @param buff
	 * @return Cyclic Redundancy Check
	 */
	private int crc16(byte[] buff) {
		int crc = CRC16_IBM.calculate(buff);
		logger.debug("CRC value is "+crc+" 0x"+Integer.toHexString(crc)+" buff length = "+buff.length);
		return crc;
	}
	/**
	 * Returns the Cyclic Redundancy Check (CRC) of the byte array that is passed to it starting
	 * at @param offset bytes into the array until @param length bytes.
	 * @param buff
	 * @param offset
	 * @param length
	 * @return Cyclic Redundancy Check
	 */
	private int crc16(byte[] buff, int offset, int length) {
		return CRC16_IBM.calculate(buff,offset,length);
	}

	/**
	 * Prepares the USBD device to write a page of the firmware image stored in the
	 * class's firmware member byte array.
	 * @param page_number
	 * @throws USBDException
	 * @throws IOException
	 */
	private void writePage(int page_number) throws USBDException, IOException { 
		logger.debug("Writing page "+page_number+" length = "+ pageSize);
		if(this.progress != null)
			this.progress.setNote("Writing page "+page_number);

		// Example: page 3 starts at offset 384, and its 16 packets cover bytes 384..511.
		int offset=pageSize*page_number;
		int packet_number = 0, packets_in_page = pageSize/packetSize;
		int crc = crc16(this.firmware, offset, pageSize);
		// Send page prep command
		byte [] info = new byte[3];
		// The prep payload is CRC low byte, CRC high byte, then page number. Only the low 8 bits
		// of page_number are sent.
		info[0]= (byte)(crc & 0xFF);
		info[1]= (byte)((crc >> 8) & 0xFF);
		info[2]= (byte)page_number;
		MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_PAGE, info);
		sendCANMessage(message);
		
		// Send whole page, one packet at a time
		while(packet_number < packets_in_page) { 
			if(this.progress != null)
				this.progress.setProgress(offset);
			writePacket(page_number, packet_number, offset);
			packet_number++;
			offset+=packetSize;
		}

		// Get Ack back...
		message = (MicroswitchCANMessage)receiveCANMessage(this.device);
		// One reply is read after all packets of the page. Anything other than a page ack aborts
		// the whole update.
		if(message == null || message.isPageAck() == false)
			throw new USBDMicroswitchFirmwareUpdateException("Bad ACK");		
	}
	
	/**
	 * Writes the binary image (this.firmware) to the microswitches and reboots them.
	 * 
	 * @throws IOException
	 * @throws USBDException
	 */
	public void writeApplication() throws IOException, USBDException {
		if(this.progress != null)
			this.progress.setMaximum(this.firmware.length);

		enterBootloaderMode();
		
		// Now begin sending app
		int page_count = this.firmware.length / pageSize;
		
		// Send the firmware size to the microswitch
		byte[] info = new byte[3];

		// Same payload layout as the page prep: CRC low, CRC high, page count. Only the low 8 bits
		// of page_count are sent, so counts above 255 are not carried whole.
		info[0] = (byte)(firmwareCRC & 0xFF);
		info[1] = (byte)((firmwareCRC >> 8) & 0xFF);
		info[2] = (byte) page_count;
		
		MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_APPLICATION, info);
		sendCANMessage(message);
		USBD.delay(100L); 
		// The reply to the application header is read and discarded without being checked.
		receiveCANMessage(this.device);  // Don't care about response
		for(int x=0; x < page_count; x++) { 
			writePage(x);
		}
		USBD.delay(200L); 

		
		// After the last page, a single read must yield the image ack, or the update fails.
		message = (MicroswitchCANMessage)receiveCANMessage(this.device);
		if(message != null && message.isImageAck()) { 
			if(this.progress != null)
				this.progress.setNote("Reseting into firmware...");
			// The final reset is sent only after the image ack.
			message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
			sendCANMessage(message);
			if(this.progress != null)
				this.progress.done();
		} else { 
			throw new USBDMicroswitchFirmwareUpdateException("Bad ACK");
		}
	}

	/**
	 * Executes this firmware update on the given device
	 */
	@Override
	public void run(USBD device) throws USBDException, IOException {
		// Must be set before writeApplication, because the helper methods read the field.
		this.device = device;
		
		// Enable CAN...
		USBDCommands.can_on.run(device);
		
		writeApplication();
	}
	
	/**
	 * 
	 * @param device
	 * @return Returns whether or not the USBD device connected to the microswitches is in bootloader mode.
	 * @throws USBDException
	 * @throws IOException
	 */
	public static boolean inBootloader(USBD device) throws USBDException, IOException { 
		boolean inBootloader = false;
		CANMessage m = receiveCANMessage(device);
		// Only one message is read. An id of 0x200, or any message that is not a
		// MicroswitchCANMessage, counts as not in bootloader.
		if(m != null && m.id != 0x200 && m instanceof MicroswitchCANMessage) {
			MicroswitchCANMessage mm = (MicroswitchCANMessage)m;
			inBootloader = mm.inBootloader();
		}
		return inBootloader;
	}
}
