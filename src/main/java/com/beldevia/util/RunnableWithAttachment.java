package com.beldevia.util;

/**
 * A completion callback that is told whether the work it follows was canceled.
 */
public interface RunnableWithAttachment {
	public void run(boolean canceled);
}
