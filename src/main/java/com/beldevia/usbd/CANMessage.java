/*
 * Holds one CAN message's id, remote-request bit and payload bytes, and formats them as hex text.
 */
package com.beldevia.usbd;

public class CANMessage
{
    public final int id;
    public final int rtr_bit; //0 or 1 indicating remote transmit request--we'll just pass value back and forth
    public final byte[] data;

    public CANMessage(int message_id,int rtr, byte ...payload)
    {
        this.id = message_id;
        this.rtr_bit = rtr;
        this.data = payload;
    }

    public String toString()
    {
        String ret = "0x" + Integer.toHexString(this.id) + ", rtr=" + this.rtr_bit + "     data=0x";
        if (this.data != null && this.data.length > 0)
            ret += this.dataToHexString();
        else
            ret += " ";
         return ret;
    }

    public String dataToHexString()
    {
        String ret = "";
        if (this.data != null && this.data.length > 0)
        {
            for (int j=0; j<data.length; j++)
            {
                // Bytes are signed, so negatives are shifted up: -1 becomes 255 and prints as
                // "ff". Values up to 15 get a leading zero, so 10 prints as "0a".
                int v = data[j];
                if (v < 0) v = 256 + v;
                if (v <= 0xf) ret+="0";
                ret += Integer.toHexString(v);
            }


            return ret;
        }
        else
        {
            // Null or empty data yields a single space, the same fallback toString uses.
            ret += " ";
            return ret;
        }
    }

}
