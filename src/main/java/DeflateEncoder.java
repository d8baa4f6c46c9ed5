/**
 * LZ77 compressor using hash chains over a double-sized window. Mode 0 stores, 1 takes matches
 * greedily, 2 uses lazy matching.
 */
public final class DeflateEncoder implements DeflateTables {
    private static final int WINDOW_SIZE = 1 << 15;
    private static final int WINDOW_MASK = WINDOW_SIZE - 1;
    private static final int HASH_SHIFT = 5;
    private static final int HASH_MASK = WINDOW_MASK;
    private static final int MIN_MATCH = 3;
    /**
     * 262 is the longest match, 258, plus MIN_MATCH plus 1. Distances stay at or below 32506 so a
     * match never reaches slid-out data.
     */
    private static final int MAX_DIST = WINDOW_SIZE - 262;

    private int hash, matchStart, matchLength;	     /* hash index of string to be inserted.
                                              * matchStart: start of matching run,
                                              * matchLength: length of matching run.*/
    private boolean prevMatchPending; /* set if the byte before position
                                              * still awaits output */
    private int blockStart, position;
    private int maxChain; /* maximum number of hash chain entries searched. */
    private int niceLength;  /* stop searching once a match is this long.  */
    private int goodLength;  /* search fewer entries once a match is this long.   */
    private int maxLazy; /* longest match whose strings are all hashed */
    private int lookahead; 	/* number of valid input bytes from position on */
    public int strategy;

    private int mode;

    private byte[] input;
    private int totalIn, inputPos, inputEnd;
    private byte[] window;

    private short[] head, prev;

    private DeflateEncoder2 output;

    private Buffer64K pending;    
    private Adler32Checksum checksum;

    public DeflateEncoder(Buffer64K pending) {
	this.pending = pending;
	this.output = new DeflateEncoder2(pending);
	checksum = new Adler32Checksum();

	// Two halves. Once position nears the end, the upper half is copied down and every stored
	// position drops by 32768.
	window = new byte[WINDOW_SIZE * 2];
	head = new short[WINDOW_SIZE];
	prev = new short[WINDOW_SIZE];

	// Position starts at 1 because a head or prev value of 0 marks an empty chain. A string at 0
	// could not be found.
	position = 1;
	blockStart = 1;
    }

    public final void reset() {
	output.reset();
	checksum.reset();
	position = blockStart = 1;
	lookahead = totalIn = 0;
	prevMatchPending = false;
	// Any length below MIN_MATCH means no match is pending.
	matchLength = 2;

	for (int i = 0; i < WINDOW_SIZE; i++) {
	    head[i] = prev[i] = 0;
	}
    }

    public final void resetChecksum() {
	checksum.reset();
    }

    public final int getChecksum() {
	return (int) checksum.getValue();
    }

    public final void setConfig(int level) {
	goodLength = DeflateTables.goodLengths[level];
	maxLazy    = DeflateTables.maxLazyLengths[level];
	niceLength = DeflateTables.niceLengths[level];
	maxChain   = DeflateTables.maxChains[level];

	// Output still pending in the old mode is written before switching, because each mode keeps
	// its own state. Stored mode never maintains the hash, so it is reseeded on the way out.
	if (DeflateTables.modes[level] != mode) {
	    switch (mode) {
	    case 0 /* STORED */:
		if (position > blockStart) {
		    output.storeBlock(window, blockStart, 
			position - blockStart, false);
		    blockStart = position;
		}
		updateHash();
		break;

	    case 1 /* FAST */:
		if (position > blockStart) {
		    output.flushBlock(window, blockStart, 
			position - blockStart, false);
		    blockStart = position;
		}
		break;

	    case 2 /* SLOW */:
		if (prevMatchPending) {
		    output.addLiteral(window[position-1] & 0xFF);
		}
		if (position > blockStart) {
		    output.flushBlock(window, blockStart, 
			position - blockStart, false);
		    blockStart = position;
		}
		prevMatchPending = false;
		matchLength = 2;
		break;
	    }
	    mode = modes[level];
	}
    }

    private final void updateHash() {
	// Seeds the rolling hash with two bytes. insertString adds the third.
	hash = (window[position] << HASH_SHIFT) ^ window[position+1];
    }

    /** 
     * Inserts the string at position into the hash chains.
     * @return the previous head of its hash chain
     */
    private final int insertString() {
	short match;
	// Shifting 5 bits per byte under a 15-bit mask leaves the hash depending only on the last
	// three bytes.
	hash = ((hash << HASH_SHIFT) ^ window[position + (MIN_MATCH-1)]) &
	    HASH_MASK;
	
	// prev links this position to the previous string with the same hash.
	prev[position & WINDOW_MASK] = match = head[hash];
	
	// Positions up to 65535 fit when read back with & 0xffff.
	head[hash] = (short)(position);
	
	return match & 0xffff;
    }

    private void slideWindow() {	  
	System.arraycopy(window, WINDOW_SIZE, window, 0, WINDOW_SIZE);
	matchStart -= WINDOW_SIZE;
	position -= WINDOW_SIZE;
	blockStart -= WINDOW_SIZE;
	int i;
	int m;
	
	// Entries pointing into the discarded half become 0, which ends their chains.
	for (i = 0; i < WINDOW_SIZE; i++) {
	    m = head[i] & 0xffff;
	    
	    head[i] = (m >= WINDOW_SIZE ? (short) (m - WINDOW_SIZE)
		       : (short) 0);
	    m = prev[i] & 0xFFFF;
	    prev[i] = (m >= WINDOW_SIZE ? (short) (m - WINDOW_SIZE)
		       : (short) 0);
	}       
    }
	
    /**
     * Fill the window when the lookahead becomes insufficient.
     * Updates position and lookahead.
     */
    private void fillWindow() {
	// Slides once position reaches 65274, leaving room for a full lookahead of 262.
	if (position >= WINDOW_SIZE + (WINDOW_SIZE - 262))
	    slideWindow();

	// If there is not enough lookahead, but still some input left,
	// read in the input
	while (lookahead < 262 && inputPos < inputEnd) {
	    // Free space left in the 64K window after the bytes already buffered.
	    int more =    65536 - lookahead - position;
	    
	    if (more > (inputEnd - inputPos))
		more = inputEnd - inputPos;
	    
	    System.arraycopy(input, inputPos, window, position + lookahead, 
			     more);
	    // The checksum covers the raw input exactly once, as it enters the window.
	    checksum.update(input, inputPos, more);	    
	    inputPos += more;
	    totalIn += more;
	    lookahead += more;	    
	}
	
	// A hash is only seeded once a full MIN_MATCH string is available.
	if (lookahead >= 3)
	    updateHash();
    }
    
    /**
     * @param curMatch head of the hash chain to search
     * @return true if there is a match
     */
    private boolean longestMatch(int curMatch) {
	// Try to find a match starting at position that is longer
	// than matchLength
	int chainLength = maxChain;
	int niceMatch = niceLength;
	short[] prevTab =  prev;
	int scan = position;
	int bestEnd = position + matchLength;
	int bestLength = Math.max(matchLength, MIN_MATCH - 1);
	// Candidates farther back than MAX_DIST end the search, as does a chain value of 0.
	int limit =  Math.max(position - MAX_DIST, 0);
	int strend = scan + 258 - 1;
	
	// Checking the bytes at the current best end first rejects most candidates that cannot beat
	// it.
	byte scanEnd1 = window[bestEnd - 1];
	byte scanEnd = window[bestEnd];
	
	if (bestLength >= goodLength) {
	    // A good-enough match already exists, so only a quarter of the chain is searched.
	    chainLength >>= 2;
	}
    
	if (niceMatch > lookahead) {
	    niceMatch = lookahead;
	}

	do {
	    if ((window[curMatch + bestLength] == scanEnd) &&
		(window[curMatch + bestLength - 1] == scanEnd1) &&
		(window[curMatch] == window[scan]) &&
		(window[curMatch + 1] == window[scan + 1])) {
		
		int match = curMatch + 2;
		scan += 2;
	    
		// compare eight bytes per pass until a mismatch or the
		// maximum match length is reached
		while ((window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       (window[++scan] == window[++match])          &&
		       scan < strend) {
		}
		
		if (scan > bestEnd) {
		    matchStart = curMatch;
		    bestEnd = scan;
		    bestLength = scan - position;
		    if (bestLength >= niceMatch) {
			break;
		    }
		    scanEnd1 = window[bestEnd - 1];
		    scanEnd = window[bestEnd];
		}
		scan = position;
	    }
	} while (((curMatch = prevTab[curMatch & WINDOW_MASK] & 0xffff)
		  > limit)         
		 && (--chainLength != 0));
	    
	// The compare may have run past valid input, so the length is clamped to lookahead.
	matchLength = Math.min(bestLength, lookahead);
	
	return matchLength >= MIN_MATCH;
    }
  
    private boolean deflateStored(boolean flush, boolean finish) {
	if (!flush && lookahead == 0) {
	    return false;
	}
	
	// Stored mode takes all lookahead at once, with no matching.
	position = position + lookahead;
	lookahead = 0;
	
	int storedLength = position - blockStart;

	// A block is written at maxStoredLength bytes, when unwritten data reaches MAX_DIST in the lower
	// half (a slide would discard it), or on a forced flush.
	if ((storedLength >= DeflateTables.maxStoredLength                   
	     || (blockStart < WINDOW_SIZE                         
		 && storedLength >= MAX_DIST))  
	    || flush) {
	    // An overlong block is split. It cannot be final while bytes remain.
	    if (storedLength > DeflateTables.maxStoredLength) {
			storedLength = DeflateTables.maxStoredLength;
			finish = false;
	    }	 
		
	    output.storeBlock(window, blockStart, storedLength, finish);
	    blockStart += storedLength;
	    return !finish;
	}
	    
	return true;
    }

    private boolean deflateFast(boolean flush, boolean finish) {
	// Without 262 bytes of lookahead, the match search could read beyond valid data. Only flushing
	// may continue below that.
	if (lookahead < 262 && !flush)
	    return false;
	
	int hashHead;

	while (lookahead >= 262 || flush) {
	    if (lookahead == 0) {
		// We are flushing everything
		output.flushBlock(window, blockStart, position - blockStart, finish);
		blockStart = position;
		return false;
	    }
	    
	    if (position > 2 * WINDOW_SIZE - 262) {
		/* slide window, as longestMatch needs this. */
		slideWindow();
	    }

	    /* Insert the string window[start .. start + 2] in the dictionary,
	     * and set hashHead to the head of the hash chain:
	     */
	    hashHead = 0;
	    if (lookahead >= MIN_MATCH &&
		(hashHead = insertString()) != 0 &&
		strategy != 2 /* HUFFMAN_ONLY */ &&
		position - hashHead <= MAX_DIST &&
		longestMatch(hashHead)) {
		/* longestMatch sets matchStart and matchLength */
		
		boolean full = output.addMatch(position - matchStart, matchLength);
    
		lookahead -= matchLength;

		// Short matches get all their strings inserted into the
		// dictionary; longer ones are skipped over.
		if (matchLength <= maxLazy && lookahead >= MIN_MATCH) {
		    while (--matchLength > 0) {
				position++;
				insertString();
		    }
		    position++;
		} else {
		    position += matchLength;
		    if (lookahead >= 2)
				updateHash();
		}
		matchLength = 2;
		if (!full) continue;
	    } else {
	    
	    /* No match found */
            output.addLiteral(window[position] & 0xFF);
            position++;
            lookahead--;
	    }
	    // A full output buffer forces a block. It is final only when flushing and no input is
	    // left.
	    if (output.isFull()) {
			finish = (finish && lookahead == 0);
			output.flushBlock
			(window, blockStart, position - blockStart, finish);
			blockStart = position;
			return !finish;
	    }
	}
	return true;
    }

    /**
     * Lazy matching: a match is held back one byte. If the next position gives a longer match, a
     * literal is emitted instead.
     */
    private boolean deflateSlow(boolean flush, boolean finish) {
	if (lookahead < 262 && !flush)
	    return false;
	
	int hashHead;
	int prevMatch;

 	for(;;) {
	    if (lookahead < 262 && !flush)
		break;
    
	    if (lookahead == 0) {
		if (prevMatchPending)
		    output.addLiteral(window[position-1]&0xFF);
		prevMatchPending = false;
		output.flushBlock
		    (window, blockStart, position - blockStart,  finish);
		blockStart = position;
		return false;
	    }
	    if (position >= 2*WINDOW_SIZE - 262) {
		slideWindow();
	    }

	    // Insert the string window[start .. start + 2] in the 
	    // dictionary, and set hashHead to the head of the hash chain:
	    prevMatch = matchStart;
	    int prevLength = matchLength;
	    if (lookahead >= MIN_MATCH) {
		hashHead = insertString();
    
		// Under FILTERED, matches of 5 or fewer bytes are dropped. A 3-byte match more than 4096
		// back is dropped too.
		if (strategy != 2 /* HUFFMAN_ONLY */ &&                   
		    hashHead != 0 && 
		    position - hashHead <= MAX_DIST && 
		    longestMatch(hashHead) && 
		    matchLength <= 5 &&
		    (strategy == 1 /* FILTERED */ ||
		     (matchLength == 3 && position - matchStart > 4096))) {
		    
		    // Discard a short or distant match.
		    matchLength = 2;
		}
	    }
       
	    /* If there was a match at the previous step and
	     * the current
	     * match is not better, output the previous
	     * match:
	     */
	    if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
		// The held match began one byte before position.
		output.addMatch(position-1-prevMatch, prevLength);
		
		// Insert in hash table all strings up to the
		// end of the match. position-1 and position are
		// already inserted.
		prevLength -= 2;
		do {
		    position++;
		    lookahead--;
		    if (lookahead >= MIN_MATCH) {
			insertString();
		    }
		} while (--prevLength > 0);

		position ++;
		lookahead--;

		prevMatchPending = false;
		matchLength = 2;
	    } else {
		/* There is no previous match to compare
		 * with, or the previous match is
		 * shorter than the current match, so
		 * output the pending literal.
		 */
		if (prevMatchPending)
                output.addLiteral(window[position-1]&0xFF);
		
		// The current byte becomes the pending literal, decided on the next step.
		prevMatchPending = true;
		position++;
		lookahead--;
	    }
	    if (output.isFull()) {
	    int len = position - blockStart;
            // The pending literal is not yet emitted, so it stays out of this block.
            if (prevMatchPending)
		len--;

	    boolean lastBlock =     (finish && lookahead == 0 
					 && !prevMatchPending);

		output.flushBlock (window, blockStart, len, lastBlock); 
		blockStart += len;
 		return !lastBlock;
	    }
	}
	return true;
    }

    /**
     * Compresses the data in the input buffer.
     * @param flush true if all pending input should be flushed.
     * @param finish true if the last block should be written.
     * @return false when no further progress can be made with the
     * current input.
     */
    public final boolean deflate(boolean flush, boolean finish) {
	boolean finished;
	
	do {
	    fillWindow();
	    // Flushing is allowed only after every input byte is in the window.
	    boolean canFlush = (flush && inputPos == inputEnd);
	    
	    switch (mode) {
	    case 0 /* STORED */:
		finished = deflateStored(canFlush, finish);
		break;
	    case 1 /* FAST */:
		finished = deflateFast(canFlush, finish);
		break;
	    case 2 /* SLOW */:
		 finished = deflateSlow(canFlush, finish);
		 break;
	    default:
		throw new InternalEncoderError();
	    }
	} while (pending.isEmpty() && finished);	
	return finished;
    }

    /**
     * Sets the data which should be compressed next.  This
     * should be only called when needsInput indicates that
     * more input is needed.
     * @param buf the data which should be compressed.
     * @param off the start offset of the data.
     * @param len the length of the data.
     * @exception IllegalStateException if the buffer was not empty.
     * @see #needsInput
     */
    public final void setInput(byte[] buf, int off, int len) {
	if (inputPos < inputEnd) {
	    throw new IllegalStateException
		    ("Old input was not completely processed");
	}

	int end = off + len;
	
	/* We want to throw an ArrayIndexOutOfBoundsException early.
	 * Note the check also handles integer wrap around.
	 */
	if (0 <= off && off <= end && end <= buf.length) {
	    input = buf;
	    inputPos = off;
	    inputEnd = end;
	} else {
	    throw new ArrayIndexOutOfBoundsException();
	}
    }

    /**
     * Returns true if the input buffer is empty.
     * You should then call setInput().
     * NOTE: This method can also return true when the stream
     * was finished.
     */
    public final boolean needsInput() {
	return (inputEnd == inputPos);
    }
}
