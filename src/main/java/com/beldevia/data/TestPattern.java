/*
 * Builds a test's sequence of target and nontarget positions as a BitSet, where a set bit at index
 * i makes position i a target. Standard and practice patterns are unpacked from the byte tables
 * below, one table row per section, in an order chosen by the test's format. Format -1 instead
 * uses the BitSet handed to the test's eventsToResponses. A second constructor makes a window onto
 * another pattern's BitSet that starts on a section boundary, and isTarget and the target counts
 * read relative to that offset.
 */
package com.beldevia.data;

import java.util.BitSet;
import java.util.List;

public class TestPattern {
	/**
	 * Bits per standard section, 6 fewer than the 168 bits in each 21-byte StandardTest row.
	 */
	static private final int StandardCount = 162;
	static private final short[][] StandardTest = {
            { 2, 128, 136, 65, 144, 66, 36, 4, 11, 34, 8, 88, 8, 20, 64, 128, 132, 193, 67, 4, 0 },
            { 160, 32, 96, 128, 132, 64, 148, 129, 136, 65, 1, 65, 2, 2, 88, 70, 136, 72, 16, 16, 64 },
            { 253, 127, 119, 190, 111, 189, 219, 251, 244, 221, 247, 167, 247, 235, 191, 127, 123, 62, 188, 251, 192 },
            { 95, 223, 159, 127, 123, 191, 107, 126, 119, 190, 254, 190, 253, 253, 167, 185, 119, 183, 239, 239, 128 },
        };
	static private final short[][] SwappedStandardTest;

	static {
		// Rows 1 and 2 are cloned so the edits below leave StandardTest intact; rows 0 and 3 are
		// the same arrays as in StandardTest.
		SwappedStandardTest = new short[][] { StandardTest[0], StandardTest[1].clone(), StandardTest[2].clone(), StandardTest[3], };
		
		// The swapped variant differs only in the first byte of the second and third quarters.
		SwappedStandardTest[1][0] = 192;
		SwappedStandardTest[2][0] = 254;
	}
	static private final int PracticeCount = 72;
	static private final short[][] PracticeTest = { 
                { 44, 4, 66, 4, 24, 68, 8, 32, 41 },
                { 211, 251, 189, 251, 231, 187, 247, 223, 214 }, };

    /**
     * Section orders for formats 1 to 12, indexed by format minus one, where each entry names a
     * StandardTest row; format 3, for example, gives rows 2, 3, 2, 3 over 648 bits.
     */
    static private final int[][] quarterOrder = new int[][] {
            { 0, 1, 2, 3 },
            { 3, 2, 1, 0 },
            { 2, 3, 2, 3 },
            { 0, 2, 1, 3 },
            { 0, 3 },
            { 0, 2 },
            { 0, 1 },
            { 2, 3 },
            { 0 },
            { 1 },
            { 2 },
            { 3 },
    };

	private final BitSet bits;
	private final int sections;
	private final int size;
	private final int offset;
	
	public TestPattern( BitSet bits, int sections, int size ) {
		this.bits = bits;
		this.sections = sections;
		this.size = size;
		offset = 0;
		assert this.size >= 0;
		assert this.size >= this.sections;
	}
	
	/**
	 * Hands a fresh BitSet to eventsToResponses and takes the number of responses returned as the
	 * size, with four sections fixed.
	 */
	private static TestPattern createFromTestData( TestInfo test ) {
		BitSet bits = new BitSet();
		List<Response> responses = test.eventsToResponses( test.getEvents(), bits );
		int size = responses.size();
		int sections = 4;
		return new TestPattern( bits, sections, size );
	}
	
	/**
	 * Shares base's BitSet without copying it; offset must fall on a section boundary, and size is
	 * rounded up to whole sections of base. With base at 648 bits in 4 sections (162 each), size
	 * 200 gives 2 sections and size 324.
	 */
	public TestPattern( TestPattern base, int offset, int size ) {
		bits = base.bits;
		int count = base.size / base.sections;
		assert offset % count == 0;
		sections = ( size + count - 1 ) / count;
		this.size = sections * count;
		this.offset = offset;
		assert this.size >= 0;
		assert this.size >= this.sections;
	}
	
	private static BitSet create( short[][] bytes, int order[], int count ) {
		int size = order.length * count;
		BitSet bits = new BitSet( size );
        for( int section = 0; section < order.length; ++section ) {
        	// Each section starts at section * count whatever the row length, so the 6 extra bits
        	// of a standard row are overwritten by the next section.
        	int bit = section * count;
            for( short b: bytes[order[section]] ) {
                for( short mask = 128; mask != 0x0; mask >>= 1 ) {
                	bits.set( bit++, ( b & mask ) != 0 );
                }
            }
        }
        // Clears from size up to the BitSet's capacity, which drops the last row's tail; for four
        // standard sections that is bits 648 to 653.
        bits.clear( size, bits.size() );
        return bits;
	}
	
	private TestPattern( short[][] bytes, int order[], int count ) {
		this( create( bytes, order, count ), order.length, order.length * count );
	}

	public static TestPattern getForTest( TestInfo test ) {
		int format = test.getFormat();
		if( format == -1 ) 
			return createFromTestData( test );
		
		if ( format == 0 ) {
		    return new TestPattern( PracticeTest, new int[] { 0, 1 }, PracticeCount );
		} 
		
        String version = test.getVersion();
		short[][] source = StandardTest;
		// Versions starting with 7, and HT1.1, use the table whose second and third rows begin
		// with a different first byte.
		if( version.startsWith( "7" ) || version.equals( "HT1.1" ) ) {
			source = SwappedStandardTest;
		}
		// Format 1, for example, takes quarterOrder[0], all four rows in order, for 648 bits.
		return new TestPattern( source, quarterOrder[format - 1], StandardCount );
	}

	public static TestPattern getPractice() {
		return new TestPattern( PracticeTest, new int[] { 0 }, PracticeCount );
	}

	public boolean isTarget( int i ) {
		return bits.get( offset + i );
	}

	public int size() {
		return size;
	}

	public int sections() {
		return sections;
	}

	public int sectionSize() {
		return size / sections;
	}

    /**
     * Block counts, in the test's section order, for a four-quarter run: blocks 0 to 3 are the
     * quarters, 4 and 5 the halves and 6 the whole. For two quarters, block 2 is both. Other sizes
     * and blocks give 0.
     */
    public int targets( int block ) {
        if( size() == 4 * StandardCount ) {
            switch( block ) {
            case 0:
            case 1:
            case 2:
            case 3:
                return countTargets( block * StandardCount, ( block + 1 ) * StandardCount );
            case 4:
                return countTargets( 0, 2 * StandardCount );
            case 5:
                return countTargets( 2 * StandardCount, 4 * StandardCount );
            case 6:
                return countTargets( 0, 4 * StandardCount );
            }
        } else if( size() == 2 * StandardCount ) {
            switch( block ) {
            case 0:
            case 1:
                return countTargets( block * StandardCount, ( block + 1 ) * StandardCount );
            case 2:
                return countTargets( 0, 2 * StandardCount );
            }
        }
        return 0;
    }

    /**
     * Counts the set bits in [from, to) past offset using a copied range of bits; block 5 over
     * four sections, for example, counts bits 324 to 647.
     */
    private int countTargets( int from, int to ) {
        return bits.get( offset + from, offset + to ).cardinality();
    }

    /**
     * Prints T or N for each position of the pattern for the format in the first argument (default
     * 1) and the version in the second (default empty).
     */
    public static void main( String args[] ) {
    	TestInfo test = new TestInfo();
    	if( args.length > 0 )
    		test.setFormat( Integer.parseInt( args[0] ) );
    	else
    		test.setFormat( 1 );
    	if( args.length > 1 )
    		test.setVersion( args[1] );
    	else
    		test.setVersion( "" );
		TestPattern pat = getForTest( test );
		for( int i = 0; i < pat.size(); ++ i ) {
			if( pat.isTarget( i ) )
				System.out.println( "T" );
			else
				System.out.println( "N" );
		}
    }

}
