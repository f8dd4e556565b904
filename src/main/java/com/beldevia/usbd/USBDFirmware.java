/*
 * Flashes a firmware image onto a USBD device. It enters bootloader mode, resetting only when the
 * device isn't already there, then clears the old firmware and streams the image as hex-text
 * chunks. Afterwards it asks the device to check the signature and validate the firmware, then
 * resets it. Progress is optional and a null one means nothing is reported.
 */
package com.beldevia.usbd;

import com.beldevia.util.Progress;

import java.io.IOException;
import java.io.InputStream;

public class USBDFirmware
    implements USBDCommand, BootloaderCommand
{
    private final InputStream image;
    private final Progress progress;
    private final int firmwareSize;

    public USBDFirmware(InputStream image, int size, Progress progress)
    {
        this.image = image;
        this.firmwareSize = size;
        this.progress = progress;
    }

    @Override
    public void run(USBD device) throws USBDException, IOException
    {
        if (progress != null)
            progress.setNote("Entering bootloader mode...");
        if (progress != null)
            progress.activate();
        // the device may already be in bootloader mode
        USBDCommands.DeviceMode mode = USBDCommands.deviceMode.run(device);
        if (mode != USBDCommands.DeviceMode.BOOTLOADER)
            USBDCommands.reset.run(device);
        // Mode is queried again after the possible reset, and a second non-bootloader answer
        // aborts the update.
        mode = USBDCommands.deviceMode.run(device);
        if (mode != USBDCommands.DeviceMode.BOOTLOADER)
        {
            image.close();
            throw new USBDException("Unable to set usb device into bootloader mode");
        }
        if (progress != null)
            progress.setNote("Clearing old firmware...");
        device.request("clearfirmware", null);
        USBD.delay(1000L);
        if (progress != null)
            progress.setNote("Writing new firmware...");
        try
        {
            bootloaderWritefirmware(device);
        }
        finally
        {
            image.close();
        }
        if (progress != null)
            progress.setNote("Validating firmware...");
        device.request("checkfirmwaresignature", null);
        device.request("validatefirmware", null);
        if (progress != null)
            progress.setNote("Done!");
        USBDCommands.reset.run(device);
    }

    private void bootloaderWritefirmware(USBD device)
        throws IOException, USBDException
    {
        int offset = 0;
        // A size of zero or less leaves the maximum unset, but the byte count is still reported.
        if (progress != null && firmwareSize > 0)
            progress.setMaximum(firmwareSize);
        for (;;)
        {
            final int CHUNK = 2048;
            int j;
            StringBuffer tempHexBuffer = new StringBuffer();
            // Each request is the decimal offset, CRLF, up to 2048 bytes as two-digit lowercase
            // hex, then CRLF; for example, offset 2048 with bytes 0x0A and 0xFF gives
            // "2048\r\n0aff\r\n".
            tempHexBuffer.append(offset).append("\r\n");
            for (j = 0; j < CHUNK; j++)
            {
                int v = image.read();
                if (v == -1)
                    break;
                if (v < 16)
                    tempHexBuffer.append("0");
                tempHexBuffer.append(Integer.toHexString(v));
            }
            tempHexBuffer.append("\r\n");
            String cmdData = tempHexBuffer.toString();
            device.request("writefirmwareaes", cmdData);
            offset += j;
            if (progress != null)
                progress.setProgress(offset);
            // A short chunk marks the end of the stream, so an image whose length is an exact
            // multiple of 2048 ends with one more request carrying no hex bytes.
            if (j < CHUNK)
                break;
            // Cancelling only stops the writing, and run still goes on to signature checking and
            // validation.
            if (progress != null && progress.isCanceled())
                break;
        }
    }
}
