package com.beldevia.file;

/**
 * Checksum built from two running 16-bit sums over a sequence of bytes.
 */
public final class TovaChecksum
{
	public void add(int b)
	{
		assert b >= 0 && b <= 0xFF;
		A += b;
		B += A;
	}

	public int sum()
	{
		// A is masked so that a negative short cannot sign-extend over B's bits.
		return (B << 16) | (A & 0xFFFF);
	}

	// must be short instead of int so they'll wrap nicely
	private short A = 0;
	private short B = 0;
}
