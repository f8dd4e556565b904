/*
 * Wraps a SessionInfo as a Transferable for the clipboard or drag-and-drop, offering a single
 * flavor. getTransferData returns the wrapped object itself for SESSION_FLAVOR and throws for any
 * other flavor.
 */
package com.beldevia.ui;

import com.beldevia.data.SessionInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class TransferSession implements Transferable
{
   /**
    * Flavor tied to the SessionInfo class; isDataFlavorSupported decides support by equality with
    * it.
    */
   public static final DataFlavor SESSION_FLAVOR = new DataFlavor(SessionInfo.class, "session");

   private final SessionInfo session;
   
   public TransferSession(SessionInfo session)
   {
      this.session = session;
   }
   
   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
   {
      if (!isDataFlavorSupported(flavor))
         throw new UnsupportedFlavorException(flavor);
      else 
         return session;
   }

   public DataFlavor[] getTransferDataFlavors()
   {
      // A new array is built on each call, so callers never share one.
      DataFlavor[] flavors = { SESSION_FLAVOR };
      return flavors;
   }

   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      return flavor.equals(SESSION_FLAVOR);
   }
}
