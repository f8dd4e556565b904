package com.beldevia.usbd;

/**
 * Listens for credit changes in USBD responses so the remaining credits
 * can be updated in the status bar and elsewhere.
 */
public interface CreditListener {
	/**
	 * @param remaining number of remaining credits
	 */
	void credits(int remaining);

	/**
	 * @param spent the number of credits spent successfully
	 */
	void spend(int spent);
}
