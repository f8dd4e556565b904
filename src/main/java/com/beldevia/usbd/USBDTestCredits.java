/*
 * Walks through the credit ordering exchange. It prints the credit count, sends "resetoffsets",
 * places a normal order for 10, and prints the messages from getMessages(0). It then accepts two
 * messages by tag and number, printing the credit count after each.
 */
package com.beldevia.usbd;

import java.io.IOException;
import java.util.List;

/**
 * Main test program.
 */
public class USBDTestCredits implements USBDCommand {
    public static void main(String[] args) throws Exception {
	USBD.run(new USBDTestCredits());
    }

    public void run(USBD usbd) throws USBDException, IOException {
      long remainingCredits = USBDCommands.credit.run(usbd).intValue();
      System.out.println("Remaining credits is " + remainingCredits);
      usbd.request("resetoffsets",null);
      int requestCount = 10;
      System.out.println("Requesting credits...");
      USBDCommands.normalOrder(requestCount).run(usbd);
      System.out.println("Messages for server...");
      List<OrderingProtocolMessage> v = USBDCommands.getMessages(0).run(usbd);
      for ( int i = 0; i < v.size(); i++ )
         System.out.println("v[i]=" + v.get(i));
      System.out.println("Updating credits...");
      // With requestCount 10 this gives message number 21; the second accept uses 20.
      int msg = (requestCount * 2) + 1;
      int tag = 712201468; // NORMALORDERTAG
      USBDCommands.acceptMessage(tag,msg).run(usbd);
      remainingCredits = USBDCommands.credit.run(usbd).intValue();
      System.out.println("Remaining credits after normal order is done " + remainingCredits);
      tag = 870088490; // SPONTANIOUSTAG
      msg = 20;
      USBDCommands.acceptMessage(tag,msg).run(usbd);
      remainingCredits = USBDCommands.credit.run(usbd).intValue();
      System.out.println("Remaining credits after spontanious is done " + remainingCredits);
    }
}
