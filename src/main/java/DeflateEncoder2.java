/**
 * Collects up to 16384 LZ77 symbols per block, either literal bytes or length/distance pairs, and
 * counts their frequencies in three HuffmanTree objects. flushBlock then writes one DEFLATE block
 * to output as stored, fixed-code or dynamic-code data, whichever its estimate finds smallest.
 * Callers add symbols until addLiteral or addMatch returns true, then flush. Both block writers
 * end with reset, so counts never carry over between blocks.
 */
public final class DeflateEncoder2
{
  public Buffer64K output;
  private HuffmanTree literalTree;
  private HuffmanTree distanceTree;
  private HuffmanTree bitLengthTree;
  private short[] distances;
  private byte[] literals;
  private int symbolCount;
  private int extraBits;
  private static final int[] bitLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
  private static final String nibbleReverse = "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017";
  private static short[] staticLiteralCodes;
  private static byte[] staticLiteralLengths;
  private static short[] staticDistanceCodes;
  private static byte[] staticDistanceLengths;

  /**
   * Maps each 4-bit group of value through nibbleReverse and reassembles the groups in swapped
   * order, with the lowest group on top.
   */
  public static short bitReverse(int value)
  {
    return (short)(nibbleReverse.charAt(value & 0xF) << 12 | nibbleReverse.charAt(value >> 4 & 0xF) << 8 | nibbleReverse.charAt(value >> 8 & 0xF) << 4 | nibbleReverse.charAt(value >> 12));
  }

  public DeflateEncoder2(Buffer64K out)
  {
    this.output = out;

    this.literalTree = new HuffmanTree(this, 286, 257, 15);
    this.distanceTree = new HuffmanTree(this, 30, 1, 15);
    this.bitLengthTree = new HuffmanTree(this, 19, 4, 7);

    // Parallel symbol buffers: a distance of 0 marks a literal, and otherwise literals holds the
    // match length minus 3.
    this.distances = new short[16384];
    this.literals = new byte[16384];
  }

  public final void reset()
  {
    this.symbolCount = 0;
    this.extraBits = 0;
    this.literalTree.reset();
    this.distanceTree.reset();
    this.bitLengthTree.reset();
  }

  /**
   * Input is the match length minus 3. Each halving until the value is under 8 adds 4: for
   * example, 10 (length 13) halves once to 5, giving 261 + 5 = 266. The value 255 maps straight to
   * 285.
   */
  private static int lengthCode(int len)
  {
    if (len == 255) return 285;
    int code = 257;
    while (len >= 8)
    {
      code += 4;
      len >>= 1;
    }
    return code + len;
  }

  /**
   * Input is the distance minus 1. Each halving until the value is under 4 adds 2: for example, 6
   * (distance 7) halves once to 3, giving code 5.
   */
  private static int distanceCode(int dist)
  {
    int code = 0;
    while (dist >= 4)
    {
      code += 2;
      dist >>= 1;
    }
    return code + dist;
  }

  /**
   * Codes are built here, because flushBlock only builds the trees in order to price them.
   */
  private void writeBitLengths(int blTreeCodes)
  {
    this.bitLengthTree.buildCodes();

    this.literalTree.buildCodes();
    this.distanceTree.buildCodes();

    this.output.writeBits(this.literalTree.numCodes - 257, 5);
    this.output.writeBits(this.distanceTree.numCodes - 1, 5);
    this.output.writeBits(blTreeCodes - 4, 4);
    for (int rank = 0; rank < blTreeCodes; rank++) {
      this.output.writeBits(this.bitLengthTree.lengths[bitLengthOrder[rank]], 3);
    }
    this.literalTree.writeTree(this.bitLengthTree);
    this.distanceTree.writeTree(this.bitLengthTree);
  }

  private void writeCompressedBlock()
  {
    for (int i = 0; i < this.symbolCount; i++) {
      int lit = 0xFF & this.literals[i];
      short s = this.distances[i]; int dist = s - 1;
      if (s != 0) {
        int lc = lengthCode(lit);
        this.literalTree.writeSymbol(lc);
        // Extra length bits are (code - 261) / 4, for example 1 for code 266; codes below 265 and
        // code 285 have none.
        int bits = (lc - 261) / 4;
        if ((bits > 0) && (bits <= 5)) this.output.writeBits(lit & (1 << bits) - 1, bits);

        int dc = distanceCode(dist);
        this.distanceTree.writeSymbol(dc);
        // Distance extra bits are code / 2 - 1, for example 1 for code 5, where 6 & 1 is written.
        bits = dc / 2 - 1;
        if (bits > 0) this.output.writeBits(dist & (1 << bits) - 1, bits);
      }
      else {
        this.literalTree.writeSymbol(lit);
      }
    }
    this.literalTree.writeSymbol(256);
  }

  /**
   * The header value is eof alone. flushBits pads to a byte boundary before the length and its
   * complement are written.
   */
  public final void storeBlock(byte stored[], int start, int len, boolean eof) {
    this.output.writeBits(eof ? 1 : 0, 3);
    this.output.flushBits();
    this.output.writeShort(len);
    this.output.writeShort(~len);
    this.output.writeBytes(stored, start, len);
    reset();
  }

  public final void flushBlock(byte stored[], int start, int len, boolean eof)
  {
    // Counts the end-of-block symbol 256 that writeCompressedBlock always emits.
    this.literalTree.freqs[256] += 1;
    this.literalTree.buildTree();
    this.distanceTree.buildTree();
    this.literalTree.calcBitLengthFreqs(this.bitLengthTree);
    this.distanceTree.calcBitLengthFreqs(this.bitLengthTree);
    this.bitLengthTree.buildTree();

    // Keeps the highest rank in bitLengthOrder that has a nonzero length, with a minimum of 4.
    // Once one is found, i drops below blTreeCodes and the loop ends.
    int blTreeCodes = 4;
    for (int i = 18; i > blTreeCodes; i--) {
      if (this.bitLengthTree.lengths[bitLengthOrder[i]] > 0) {
        blTreeCodes = i + 1;
      }
    }
    // Dynamic size in bits: 14 bits of counts, 3 bits per written length, the three coded trees
    // and the extra bits. Ties below go to fixed codes.
    int opt_len = 14 + blTreeCodes * 3 + this.bitLengthTree.getEncodedLength() + this.literalTree.getEncodedLength() + this.distanceTree.getEncodedLength() + this.extraBits;

    int static_len = this.extraBits;
    for (int i = 0; i < 286; i++) {
      static_len += this.literalTree.freqs[i] * staticLiteralLengths[i];
    }
    for (int i = 0; i < 30; i++) {
      static_len += this.distanceTree.freqs[i] * staticDistanceLengths[i];
    }
    if (opt_len >= static_len)
    {
      opt_len = static_len;
    }
    // opt_len >> 3 is the size in bytes, and the 4 covers the length and its complement. Storing
    // is tried only when start is not negative.
    if ((start >= 0) && (len + 4 < opt_len >> 3))
    {
      // storing uncompressed is shorter
      storeBlock(stored, start, len, eof);
      return;
    }
    else if (opt_len == static_len)
    {
      // Header value eof + 2 selects fixed codes, and eof + 4 selects dynamic codes.
      this.output.writeBits((eof ? 1 : 0) + 2, 3);
      this.literalTree.setStaticCodes(staticLiteralCodes, staticLiteralLengths);
      this.distanceTree.setStaticCodes(staticDistanceCodes, staticDistanceLengths);
    }
    else {
      this.output.writeBits((eof ? 1 : 0) + 4, 3);
      writeBitLengths(blTreeCodes);
    }
    writeCompressedBlock();
    reset();
  }

  public final boolean isFull() {
    if (this.symbolCount == 16384) return true;
    return false;
  }

  public final boolean addLiteral(int lit)
  {
    this.distances[this.symbolCount] = 0;
    this.literals[(this.symbolCount++)] = ((byte)lit);
    this.literalTree.freqs[lit] += 1;
    if (this.symbolCount == 16384) return true;
    return false;
  }

  /**
   * len must be 3..258 so that len - 3 fits a byte. extraBits mirrors the bits that
   * writeCompressedBlock will emit.
   */
  public final boolean addMatch(int dist, int len)
  {
    this.distances[this.symbolCount] = ((short)dist);
    this.literals[(this.symbolCount++)] = ((byte)(len - 3));

    int lc = lengthCode(len - 3);
    this.literalTree.freqs[lc] += 1;
    if ((lc >= 265) && (lc < 285)) this.extraBits += (lc - 261) / 4;

    int dc = distanceCode(dist - 1);
    this.distanceTree.freqs[dc] += 1;
    if (dc >= 4) this.extraBits += dc / 2 - 1;

    if (this.symbolCount == 16384) return true;
    return false;
  }
  /**
   * Fixed tables: the literal ranges ending at 144, 256, 280 and 286 get lengths 8, 9, 7 and 8,
   * and every distance gets length 5. Each code is shifted to the top of 16 bits and passed
   * through bitReverse.
   */
  static
  {
    staticLiteralCodes = new short[286];
    staticLiteralLengths = new byte[286];

    int i = 0;
    while (i < 144) { staticLiteralCodes[i] = bitReverse(48 + i << 8); staticLiteralLengths[(i++)] = 8; }
    while (i < 256) { staticLiteralCodes[i] = bitReverse(256 + i << 7); staticLiteralLengths[(i++)] = 9; }
    while (i < 280) { staticLiteralCodes[i] = bitReverse(-256 + i << 9); staticLiteralLengths[(i++)] = 7; }
    while (i < 286) { staticLiteralCodes[i] = bitReverse(-88 + i << 8); staticLiteralLengths[(i++)] = 8; }
    staticDistanceCodes = new short[30];
    staticDistanceLengths = new byte[30];
    for (i = 0; i < 30; i++) {
      staticDistanceCodes[i] = bitReverse(i << 11);
      staticDistanceLengths[i] = 5;
    }
  }
}
