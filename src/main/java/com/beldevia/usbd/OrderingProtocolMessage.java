package com.beldevia.usbd;

/**
 * Represents a message sent to or received from the TOVA Device in the 
 * Request-Response pairs of the Ordering Subprotocol, made of a 9-digit tag
 * and a message number.
 */
public class OrderingProtocolMessage {
	public final int tag;
	public final int message;
	
	/**
	 * Parses a textual representation of a message.
	 * @param message in the format xxx-xxx-xxx-m where x is a 0-9 digit and
	 * m is the message number; a space may separate tag and message instead
	 * @throws NullPointerException, IndexOutOfBoundsException, NumberFormatException 
	 */
	public OrderingProtocolMessage(String message) throws IndexOutOfBoundsException, NumberFormatException {
		// generously ignore '-' and let the NumberFormatException make the 
		// call about invalid redundant '-'s
		String raw = message.trim().replace("-", "");
		int pos = raw.indexOf(' ');
		// Without a space the tag is the first 9 digits: "123-456-789-3" becomes "1234567893",
		// giving tag 123456789 and message 3.
		if(pos < 0) pos=9;
		String tag = raw.substring(0, pos);
		String msg = raw.substring(pos).trim();
		this.tag = Integer.parseInt(tag);
		this.message = Integer.parseInt(msg);
		validate();
	}
	
	public OrderingProtocolMessage(int tag, int message) {
		this.tag = tag;
		this.message = message;
		validate();
	}
	
	private static final int P = 999999937; // largest 9 digit prime
	
	private void validate() {
		// Both values must stay below P, so each fits in nine digits; negative values are not
		// rejected.
		if(tag>=P || message>=P) throw new NumberFormatException("tag or message too big");
	}
	
	/**
	 * Returns true if this message is an acknowledgement from the device, false
	 * if it is a request or something else.
	 */
	public boolean isAck() {
		if((message & 0x1)!=0) return true; // odd
		return false;
	}
	
	private static int ipow(int b, int e) {
		int product = 1;
		while(e-->0) product *= b;
		return product;
	}
	
	/**
	 * Returns a 9-digit human readable representation of the tag followed by
	 * the message.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		int i = 8;
		int d = ipow(10,i);
		// Digits run from the 10^8 place down to 1, with a dash after places 10^6, 10^3 and 1: tag
		// 12345 prints "000-012-345-" before the message.
		while(d>0) {
			buf.append(tag/d % 10);
			if(i%3==0) buf.append('-');
			i--;
			d/=10;
		}
		buf.append(message);
		return buf.toString();
	}
}
