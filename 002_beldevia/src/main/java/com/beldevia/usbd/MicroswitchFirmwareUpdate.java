package com.beldevia.usbd;

import com.beldevia.usbd.MicroswitchCANMessage.ID;
import com.beldevia.util.Progress;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Microswitch firmware updater.
 */
public class MicroswitchFirmwareUpdate implements USBDCommand {

    private static final Logger logger = Logger.getLogger(MicroswitchFirmwareUpdate.class);

    private final int pageSize = 128;
    private final int packetSize = 8;
    private final byte[] firmware;
    private final int firmwareCRC;
    
    private final Progress progress;
    private USBD device;
    
    /**
     * Create a new microswitch firmware updater.
     * The firmware image read from the image input stream is verified to
     * have the correct image length and CRC.
     * 
     * @param image - InputStream containing the firmware file read from
     * @param size - Size of the firmware image
     * @param progress - Progress instance to update
     * @throws IOException - If an I/O error occurs when reading the firmware image.
     * @throws USBDMicroswitchFirmwareUpdateException - If the image length or CRC is incorrect.
     */
    public MicroswitchFirmwareUpdate(InputStream image, 
                                     int size, 
                                     Progress progress) 
        throws IOException, USBDMicroswitchFirmwareUpdateException {
        // Image layout is a 4-byte little-endian length, the firmware bytes, then a 2-byte
        // little-endian CRC16. DataInputStream reads big-endian, hence reverseBytes. Example: a
        // 4096-byte firmware must arrive with size 4102.
        DataInputStream dataInputStream = new DataInputStream(image);
        int firmwareLength = Integer.reverseBytes(dataInputStream.readInt());
        if ((firmwareLength + 4 + 2) != size) {
            throw new USBDMicroswitchFirmwareUpdateException("Bad microswitch firmware image length!");
        }
        // A page is 128 bytes sent as 16 eight-byte packets. Padding to whole pages keeps
        // writePacket from copying past the end of firmware.
        if ((firmwareLength % pageSize) != 0) {
            throw new USBDMicroswitchFirmwareUpdateException("Microswitch firmware image not padded to page size!");
        }
        firmware = new byte[firmwareLength];
        try {
            dataInputStream.readFully(firmware);
        } catch (EOFException e) {
            throw new IOException("Microswitch firmware image read truncated.");
        }
        // The mask keeps the CRC unsigned (0 to 65535) so it can compare equal to the crc16
        // result.
        firmwareCRC = Short.reverseBytes(dataInputStream.readShort()) & 0xFFFF;
        if (crc16(firmware) != firmwareCRC) {
            throw new USBDMicroswitchFirmwareUpdateException("Bad microswitch firmware image CRC!");
        }
        
        this.progress = progress;
    }
    
    /**
     * Send CANMessage to Microswitch.
     * 
     * @param m - CANMessage to send
     * @throws USBDException
     * @throws IOException
     */
    private void sendCANMessage(CANMessage m) throws USBDException, IOException {
        logger.info("Sending can message "+m.toString());
        USBDCommand cmd = USBDCommands.sendcan(m);
        cmd.run(device);
        // Every send is followed by a 50 ms pause, so each message costs at least that much on top
        // of any explicit delay.
        USBD.delay(50);
    }
    
    /**
     * Receive CANMessage from Microswitch.
     * 
     * @param device - USBD instance
     * @return - The received CANMessage, or null if none was received
     * @throws IOException
     * @throws USBDException
     */
    private static CANMessage receiveCANMessage(USBD device) throws IOException, USBDException {
        // Static so the static inBootloader check can share it. A null result means nothing was
        // queued.
        CANMessage ret = USBDCommands.receivecan.run(device);
        if (ret != null) {
            logger.info("Received CAN message "+ret.toString());            
        } else {
            logger.debug("Did not receive can message");
        }
        return ret;
    }

    /**
     * Remove up to 10 queued CANMessages from the Microswitch so that
     * stale messages are not mistaken for replies to messages sent
     * afterwards.
     */
    private void purgeReceiveCANMessages() throws USBDException, IOException {
        logger.debug("Purging received messages...");
        // Stops at the first empty read, so at most 10 stale frames are dropped.
        for (int i = 0; i<10; i++) {
            CANMessage m = receiveCANMessage(device);
            if (m == null) {
                break;
            }
        }
        logger.debug("Done purging received messages...");
    }

    /**
     * Performs all of the necessary steps to get a microswitch into 
     * bootloader mode.
     * 
     * @throws USBDException
     * @throws IOException
     */
    private void enterBootloaderMode() throws USBDException, IOException {
        if (progress != null) {
            progress.setNote("Entering microswitch bootloader mode...");
        }
        if (progress != null) {
            progress.activate();
        }
        
        purgeReceiveCANMessages();

        // Order is abort twice, exit the application, toggle status, then request status with rtr
        // set. Each step waits 200 ms on top of the send pause.
        MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
        sendCANMessage(message);        
        USBD.delay(200);

        message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
        sendCANMessage(message);
        USBD.delay(200);
        
        message = new MicroswitchCANMessage(ID.ID_EXIT_APPLICATION);
        sendCANMessage(message);
        USBD.delay(200);

        message = new MicroswitchCANMessage(ID.ID_TOGGLE_STATUS);
        sendCANMessage(message);
        USBD.delay(200);

        if (progress != null) {
            progress.setNote("Getting status...");
        }
        message = new MicroswitchCANMessage(ID.ID_STATUS, 1);
        sendCANMessage(message);
        
        // Poll up to 5 times for a bootloader status reply
        boolean success = false;
        // Waits at most 5 x 500 ms = 2.5 s. Only the last frame read is kept, so a non-bootloader
        // reply followed by an empty read ends as the null case.
        for (int i = 0; i < 5; i++) {
            USBD.delay(500);
            message = (MicroswitchCANMessage) receiveCANMessage(device);
            if (message != null && message.inBootloader()) {
                success = true;
                break;
            }
        }
        
        if (!success) {
            if (message == null) {
                throw new USBDMicroswitchFirmwareUpdateException(
                    "Unable to enter microswitch bootloader mode");
            }
            if (!message.inBootloader()) {
                throw new USBDMicroswitchFirmwareUpdateException(
                    "Unable to enter microswitch bootloader mode. "
                    + "Expected status code of 1 but got code "+ message.data[1]);
            }
        }
        if (progress != null) {
            progress.setNote("Successfully entered bootloader mode...");
        }
    }

    /**
     * Write a packet to the microswitch.
     * 
     * @param packetNum - The packet number
     * @param offset - The offset of the packet in the firmware image
     * @throws USBDException
     * @throws IOException
     */
    private void writePacket(int packetNum, int offset) throws USBDException, IOException {
        
        // Purging before every packet also discards any frame sent back while the page is written.
        // The page ACK is looked for only after the last packet.
        purgeReceiveCANMessages();

        // Copies the 8 bytes starting at offset; the page-size check in the constructor keeps this
        // in range.
        MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_PACKET, Arrays.copyOfRange(firmware, offset, offset + packetSize));
        USBD.delay(10);
        logger.debug("Write packet "+packetNum+"  "+message);
        sendCANMessage(message);
    }
    
    /**
     * Calculate the CRC16 value for a given byte array.
     * @param buff - The buffer containing the bytes to calculate CRC on
     * @return - The CRC16 value for the given buffer.
     */
    private int crc16(final byte[] buff) {
        int crc = CRC16_IBM.calculate(buff);
        logger.debug("CRC value is "+
            crc+" 0x"+Integer.toHexString(crc)+
            " buff length = "+buff.length);
        return crc;
    }
    
    /**
     * Calculates the CRC16 value for a given byte array and range.
     * @param buff - The byte array to calculate the CRC16 value for.
     * @param offset - The offset in the byte array to start calculation
     * @param length - The length of the byte range to calculate
     * @return - The calculated CRC16 value
     */
    private int crc16(final byte[] buff, final int offset, final int length) {
        return CRC16_IBM.calculate(buff, offset, length);
    }

    /**
     * Write a page of the firmware image to the microswitch along with the
     * page CRC. The page is sent in the form of multiple packets.
     * Expects a page ACK after all packets have been written.
     * 
     * @param pageNum
     *            - The page number
     * @param total
     *            - The total number of pages
     * @throws USBDException
     * @throws IOException
     */
    private void writePage(int pageNum, int total) throws USBDException, IOException {
        String progMsg = "Writing page "+pageNum+"/"+total;
        logger.debug(progMsg+" length = "+pageSize);
        // Example: page 3 starts at byte 384 and is sent as 16 packets, and its CRC covers only
        // those 128 bytes.
        int offset = pageNum*pageSize;
        int packets = pageSize/packetSize;
        int crc = crc16(firmware, offset, pageSize);
        
        // The page number is cast to one byte, so page 256 would be sent as 0.
        byte[] data = new byte[] {
            (byte)(crc & 0xFF), // page CRC low byte
            (byte)((crc>>8) & 0xFF), // page CRC high byte
            (byte) pageNum // page number
        };

        MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_PAGE, data);
        sendCANMessage(message);

        for (int i = 0; i<packets; i++) {
            if (progress != null) {
                progress.setProgress(offset);
                progress.setNote(progMsg+" packet "+i);
            }
            writePacket(i, offset);
            offset += packetSize;
        }

        // A single read with no retry: a missing or non-page ACK aborts the whole update.
        message = (MicroswitchCANMessage) receiveCANMessage(device);
        if (message != null && message.isPageAck()) {
            return;
        } else {
            throw new USBDMicroswitchFirmwareUpdateException("Bad ACK");
        }
    }

    /**
     * Send an entire firmware image to the microswitch and reset it
     * into the firmware.
     * If a progress instance was provided to the microswitch update then
     * its progress and notes will be updated.
     * 
     * @throws IOException
     * @throws USBDException
     */
    public void writeApplication() throws IOException, USBDException {
        if (progress != null) {
            // Progress is counted in firmware bytes, matching the byte offsets writePage reports.
            progress.setMaximum(firmware.length);
        }
        enterBootloaderMode();
        
        int pages = firmware.length/pageSize;
        // Same layout as the page header, carrying the image CRC. pages is also cast to one byte,
        // so 256 pages would be sent as 0.
        byte[] data = new byte[] {
            (byte)(firmwareCRC & 0xFF), // image CRC low byte
            (byte)((firmwareCRC>>8) & 0xFF), // image CRC high byte
            (byte) pages // number of pages
        };
        MicroswitchCANMessage message = new MicroswitchCANMessage(ID.ID_WRITE_APPLICATION, data);
        sendCANMessage(message);
        USBD.delay(100);
        // Receive the reply to ID_WRITE_APPLICATION 
        receiveCANMessage(device);
        
        for (int i = 0; i < pages; i++) {
            writePage(i, pages);
        }
        USBD.delay(200);
        // The image ACK is read once after a 200 ms wait. Only then is the device reset into the
        // new firmware and progress marked done.
        message = (MicroswitchCANMessage) receiveCANMessage(device);
        if (message != null && message.isImageAck()) {
            if (progress != null) {
                progress.setNote("Reseting into firmware...");
            }
            message = new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT);
            sendCANMessage(message);
            if (progress != null) {
                progress.done();
            }
        } else {
            throw new USBDMicroswitchFirmwareUpdateException("Bad ACK");
        }
    }

    @Override
    public void run(USBD device) throws USBDException, IOException {
        // device must be set before writeApplication, since every send and receive reads this
        // field. CAN is switched on first.
        this.device = device;
        USBDCommands.can_on.run(device);
        writeApplication();
    }
    
    /**
     * Check if Microswitch is in bootloader mode.
     * 
     * @param device - USBD instance
     * @return - True if the Microswitch is in bootloader mode.
     * @throws USBDException
     * @throws IOException
     */
    public static boolean inBootloader(USBD device) throws USBDException, IOException {
        boolean inBootloader = false;
        // Only the first frame received is examined.
        CANMessage m = receiveCANMessage(device);
        if (m == null) {
            // send abort 2 times
            logger.info("Abort twice and send toggle message");
            // These sends go straight through USBDCommands, without the 50 ms pause of
            // sendCANMessage; only the 200 ms wait follows the toggle.
            USBDCommand cmd = USBDCommands.sendcan(new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT));
            cmd.run(device);
            cmd = USBDCommands.sendcan(new MicroswitchCANMessage(ID.ID_RESET_OR_ABORT));
            cmd.run(device);
            // send toggle message
            cmd = USBDCommands.sendcan(new MicroswitchCANMessage(ID.ID_TOGGLE_STATUS));
            cmd.run(device);
            USBD.delay(200);

            // try to receive again
            m = receiveCANMessage(device);
            // still no message received
            if (m == null) {
                return false;
            }
        } 
        // A message with ID 0x200 is not a bootloader status
        if (m.id == 0x200) {
            return false;
        }
        
        // A frame of any other CANMessage type counts as not in the bootloader.
        if (m instanceof MicroswitchCANMessage) {
            MicroswitchCANMessage mm = (MicroswitchCANMessage) m;
            inBootloader = mm.inBootloader();
        }
        
        return inBootloader;
    }

}
