/*
 * Times one firmware update run from an image at a fixed relative path, using the stream's
 * available() count as the image length.
 */
package com.beldevia.usbd;

import java.io.FileInputStream;

/**
 * Main test program.
 */
public class USBDTestFlashUpdate {
    public static void main(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        FileInputStream image = new FileInputStream("../build/usbd/firmware.wp.cksumed.crc32.aes.bin");
        USBD.run(new USBDFirmware(image, image.available(), null));
        long stopTime = System.currentTimeMillis();
        System.out.println("It took " + (stopTime - startTime) + "ms to update firmware");
    }
}
