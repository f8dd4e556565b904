/*
 * Callback that receives a Tova7File which could not be interpreted, and may throw to reject it.
 */
package com.beldevia.file;

public interface UninterpretedEvent
{
	void withUninterpretedFile(Tova7File tovaFile) throws InvalidTovaFileException;
}
