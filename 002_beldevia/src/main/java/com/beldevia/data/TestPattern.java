/*
 * Builds the per-stimulus target and non-target sequence for a test from fixed bit tables.
 * getForTest and getPractice pick table rows and an order. create unpacks each row's bytes, most
 * significant bit first, into one BitSet. A TestPattern then answers isTarget by index and counts
 * targets per section. The offset constructor makes a view that shares another pattern's BitSet
 * and starts on one of its section boundaries.
 */
package com.beldevia.data;

import java.util.BitSet;

public class TestPattern {
	/**
	 * Bits per practice section; each practice row holds 9 bytes, exactly 72 bits.
	 */
	private static final int PracticeCount = 72;
	private static final short PracticeTest[][] = {
		{ 0x2c, 0x04, 0x42, 0x04, 0x18, 0x44, 0x08, 0x20, 0x29 },
		{ 0xd3, 0xfb, 0xbd, 0xfb, 0xe7, 0xbb, 0xf7, 0xdf, 0xd6 }
	};

	/**
	 * Bits per standard section; each standard row holds 21 bytes (168 bits), so create keeps only
	 * the first 162 bits of each row.
	 */
	private static final int StandardCount = 162;
	private static final int Q12ResponseCount = 36;
	private static final int Q34ResponseCount = 126;
	private static final short StandardTest[][] = {
		{0x02,0x80,0x88,0x41,0x90,
			0x42,0x24,0x04,0x0b,0x22,
			0x08,0x58,0x08,0x14,0x40,
			0x80,0x84,0xc1,0x43,0x04,
			0x00},
		{0xa0,0x20,0x60,0x80,0x84,
			0x40,0x94,0x81,0x88,0x41,
			0x01,0x41,0x02,0x02,0x58,
			0x46,0x88,0x48,0x10,0x10,
			0x40},
		{0xfd,0x7f,0x77,0xbe,0x6f,
			0xbd,0xdb,0xfb,0xf4,0xdd,
			0xf7,0xa7,0xf7,0xeb,0xbf,
			0x7f,0x7b,0x3e,0xbc,0xfb,
			0xc0},
		{0x5f,0xdf,0x9f,0x7f,0x7b,
			0xbf,0x6b,0x7e,0x77,0xbe,
			0xfe,0xbe,0xfd,0xfd,0xa7,
			0xb9,0x77,0xb7,0xef,0xef,
			0x80}
	};
	/**
	 * Rows 0 and 3 are the same arrays as in StandardTest. Rows 1 and 2 are cloned, so the static
	 * block can change their first byte without altering StandardTest.
	 */
	private static final short SwappedStandardTest[][] = {
		StandardTest[0],
		StandardTest[1].clone(),
		StandardTest[2].clone(),
		StandardTest[3]
	};

	static {
		SwappedStandardTest[1][0] = (short)0xc0;
		SwappedStandardTest[2][0] = (short)0xfe;
	}

	/**
	 * Row choices per test, indexed by format minus one. The first four entries give four sections
	 * (648 stimuli) and the last four give two (324). A row may repeat, as in { 2, 3, 2, 3 }. A
	 * format outside 0 to 8 makes getForTest throw ArrayIndexOutOfBoundsException.
	 */
	private static final int quarterOrder[][] = {
		{ 0, 1, 2, 3 },
		{ 3, 2, 1, 0 },
		{ 2, 3, 2, 3 },
		{ 0, 2, 1, 3 },

		{ 0, 3, },
		{ 0, 2, },
		{ 0, 1, },
		{ 2, 3, },
	};

	private final BitSet bits;
	private final int size;
	private final int sections;
	/**
	 * Position in bits of this pattern's stimulus 0; zero unless the pattern was built by the
	 * offset constructor.
	 */
	private final int offset;

	public TestPattern(
		final BitSet bits,
		final int sections,
		final int size
	) {
		this.bits = bits;
		this.sections = sections;
		this.size = size;
		offset = 0;
		assert this.size >= 0;
		assert this.size >= this.sections;
	}

	public TestPattern(
		final TestPattern base,
		final int offset,
		final int size
	) {
		bits = base.bits;
		// blocks is the base's section length, e.g. 648 / 4 = 162, and offset must fall on a
		// section boundary.
		final int blocks = base.size / base.sections;
		assert (offset % blocks) == 0;
		// The requested size is rounded up to whole sections: size 200 gives (200 + 161) / 162 = 2
		// sections and a size of 324.
		sections = (size + blocks - 1) / blocks;
		this.size = sections * blocks;
		this.offset = offset;
		assert this.size >= 0;
		assert this.size >= sections;
	}

	private static BitSet create(
		final short[][] bytes,
		final int[] order,
		final int section_size
	) {
		final int size = order.length * section_size;
		final BitSet bits = new BitSet(size);
		int index = 0;
		for( int section = 0; section < order.length; ++section ) {
			// Each section restarts at section * section_size, so bits a row holds past
			// section_size are overwritten by the next section. For the last section, those extra
			// bits are removed by the clear below.
			index = section * section_size;
			for( short b : bytes[order[section]] ) {
				// Bits are taken from the top down, so a byte whose top bit is set marks the first
				// of its eight stimuli as a target.
				for( short mask = 128; mask != 0; mask >>= 1 )
					bits.set(index++, (b & mask) != 0);
			}
		}
		bits.clear(size, bits.size());
		return bits;
	}

	private TestPattern(
		final short[][] bytes,
		final int[] order,
		final int section_size
	) {
		// Total size is sections times section length, e.g. 4 × 162 = 648 for format 1.
		this(create(bytes, order, section_size), order.length, order.length * section_size);
	}

	public static TestPattern getForTest(final TestInfo info) {
		// Format 0 is the practice test: row 0 then row 1, two sections of 72.
		if( info.getFormat() == 0 )
			return new TestPattern(PracticeTest, new int[] { 0, 1 }, PracticeCount);

		final String version = info.getVersion();
		// A version starting with "7", or equal to "HT1.1", uses the table whose rows 1 and 2 have
		// altered first bytes.
		final short[][] version_test = version.startsWith("7") || version.equals("HT1.1") 
			? SwappedStandardTest
			: StandardTest;
		return new TestPattern(version_test, quarterOrder[info.getFormat() - 1], StandardCount);
	}


	public static TestPattern getPractice() {
		// new int[1] is { 0 }, so only practice row 0 is used: one section of 72 stimuli.
		return new TestPattern(PracticeTest, new int[1], PracticeCount);
	}


	/** @return whether the stimulus at the given offset from THIS block is a target */
	public boolean isTarget(final int i) {
		return bits.get(offset + i);
	}

	public int size() {
		return size;
	}

	public int sections() {
		return sections;
	}

	/** @return 162 for a standard test, 72 for a practice test */
	public int sectionSize() {
		return size / sections;
	}

	/**
	 * @return how many targets are present in the given block of this test,
	 * or 0 for an unknown block or test size
	 */
	public int targets(int block) {
		// Only four-section (648) and two-section (324) patterns are counted; any other size, such
		// as a practice pattern, yields 0.
		final int total_size = size();
		// Four sections (648). Block 4 = blocks 0 and 1, block 5 = blocks 2 and 3, block 6 = all
		// four.
		if( total_size == StandardCount * 4 ) {
			switch( block ) {
			case 0:
			case 1:
				return countTargets(block * StandardCount, (block + 1) * StandardCount);
			case 2:
			case 3:
				return countTargets(block * StandardCount, (block + 1) * StandardCount);
			case 4:
				return countTargets(0, StandardCount * 2);
			case 5:
				return countTargets(StandardCount * 2, StandardCount * 4);
			case 6:
				return countTargets(0, StandardCount * 4);
			default:
				break;
			}
		} else if( total_size == StandardCount * 2 ) {
			// With two sections, blocks 0 and 1 are each a single section and block 2 covers both.
			switch( block ) {
			case 0:
				return countTargets(0, StandardCount);
			case 1:
				return countTargets(StandardCount, StandardCount * 2);
			case 2:
				return countTargets(0, StandardCount * 2);
			default:
				break;
			}
		}
		return 0;
	}


	private int countTargets(final int from, final int to) {
		// BitSet.get(from, to) returns the half-open range shifted by offset, and cardinality
		// counts its set bits.
		return bits.get(offset + from, offset + to).cardinality();
	}

	/** For testing */
	public static void main(String[] args) {
		// The format comes from args[0] (default 1) and the version from args[1] (default empty).
		// The program prints one line per stimulus: T for a target and N otherwise.
		final TestInfo dummy = new TestInfo();
		if( args.length > 0 )
			dummy.setFormat(Integer.parseInt(args[0]));
		else
			dummy.setFormat(1);
		if( args.length > 1 )
			dummy.setVersion(args[1]);
		else
			dummy.setVersion("");
		final TestPattern pat = getForTest(dummy);
		for( int i = 0; i < pat.size(); ++ i ) {
			if( pat.isTarget(i) )
				System.out.println("T");
			else
				System.out.println("N");
		}
	}
}
