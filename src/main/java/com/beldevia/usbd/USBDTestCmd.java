package com.beldevia.usbd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Main test program.
 */
public class USBDTestCmd implements USBDCommand {
    public static void main(String[] args) throws Exception {
	USBD.run(new USBDTestCmd());
    }

    /**
     * Runs until standard input ends. It sends each line typed on standard input and prints one reply line from the
     * device.
     */
    public void run(USBD device) throws USBDException, IOException {
        BufferedReader bis =
            new BufferedReader( new InputStreamReader( System.in ) );
        String l;
        String rl;
        while(true) {
            System.out.print("Enter a line: ");
            l = bis.readLine();
            if (l == null) {
                break;
            }
            System.out.println(l);
            device.write( l );
            // Waits for a single reply with a timeout of 30000, so a silent device holds up the
            // next prompt.
            rl = device.readLine( 30000 );
            System.out.println("Other side sent back: " + rl);
        }
    }
}
