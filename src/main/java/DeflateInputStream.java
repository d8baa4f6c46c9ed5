/*
 * Reads a byte stream either unchanged or by decoding DEFLATE data, depending on which constructor
 * built it. In inflate mode every read goes to inflate, which runs a block state machine. A block
 * header selects a stored, fixed-Huffman or dynamic-Huffman block, and Huffman trees are built
 * into short arrays. decodeBlock and flushCopy write literals and back-references into a 32 KB
 * circular window, and the requested bytes are copied out of it. The length and distance base
 * tables are static arrays on PageWindow, filled by the inflating constructor, and pos, count and
 * bytesRead mean different things in the two modes.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an input stream filter for reading compressed data in 
 * the DEFLATE compression format, or for passing data through unchanged.
 */
public final class DeflateInputStream extends InputStream {
  
  /**
   * Underlying stream: readBits and decodeSymbol pull compressed bytes from it one at a time,
   * while plain mode reads it in blocks.
   */
  public InputStream source;
  
  // Decompression Data
  
  private int state;
  
  /* a circular buffer to accumulate decoded data */
  private byte[] window;
  /**
   * End of the current output request within window; decoding stops when windowPos reaches it, and
   * it never exceeds 0x8000, so each request is one contiguous slice.
   */
  private int windowEnd;
  /**
   * Next write position in window; inflate resets it to 0 once it reaches 0x8000.
   */
  private int windowPos;
  
  /* bytes read in plain mode; final-block flag while inflating */
  public int bytesRead = 0;
  /**
   * Inflate mode: the unused rest of the current source byte, shifted right as bits are taken.
   * Plain mode: index of the next unread byte in buf.
   */
  public int pos;
  /**
   * Inflate mode: bits left in pos, where 0 means the next byte must be read. Plain mode: bytes
   * left in buf.
   */
  public int count = 0;
  
  /**
   * Bytes still owed for a pending back-reference or, in a stored block, bytes still to read from
   * source; a nonzero value lets the work resume on the next read.
   */
  private int copyLength;
  /**
   * Read position in window for the pending back-reference, wrapping at 0x8000.
   */
  private int copyPos;
  
  // Huffman decoding trees
  
  private short[] lengthTree;
  
  /**
   * Trees are arrays of child pairs: entry i is taken on a 0 bit and i+1 on a 1 bit. A value with
   * bit 15 set is a leaf holding the symbol; any other value indexes the next pair.
   */
  private short[] distTree;
  
  /**
   * Scratch lengths for the fixed codes and the 19 code-length codes; 288 covers every
   * literal/length symbol.
   */
  private byte[] codeLengths;
  
  // General-Purpose Data
  
  public byte[] buf;
  
  // 1 for plain (uncompressed) reading, otherwise deflated
  
  public int mode;
  
  /**
   * Starts in state 6 so that the first read fetches a block header; mode stays 0, which selects
   * inflating.
   */
  public DeflateInputStream(InputStream source) {
    state = 6;
    window = new byte[0x8000];
    bytesRead = 0;
    count = 0;
    codeLengths = new byte[288];
    buf = new byte[1];
    
    this.source = source;
    
    PageWindow.inflateDistanceBase = new int[30];
    PageWindow.inflateDistanceBase[0] = 1;
    PageWindow.inflateDistanceBase[1] = 2;
    
    // Distance bases double for each pair of codes: for i = 3 the value is 2 + 2 + 1 = 5 at index
    // 4, and for i = 4 it is 4 + 2 + 1 = 7 at index 5.
    for (int i = 1; i < 29; i++)
      PageWindow.inflateDistanceBase[i + 1] = (1 << (i >> 1)) + (1 << ((i - 1) >> 1))
          + 1;
    
    PageWindow.inflateLengthBase = new int[29];
    
    // Length bases start at 3 and rise by 1 for the first eight codes, then by 2, 4, 8 and 16 in
    // groups of four, so index 8 is 11 and index 9 is 13.
    for (int i = 3, j = 0; j < 28; j++) {
      PageWindow.inflateLengthBase[j] = i;
      i += j < 8 ? 1 : 1 << ((j - 4) >> 2);
    }
    
    // Set separately because 258 does not follow the doubling pattern.
    PageWindow.inflateLengthBase[28] = 258;
    
    // 574 entries hold the 287 internal pairs of a tree with 288 leaves; 62 entries do the same
    // for 32 distance codes.
    lengthTree = new short[574];
    distTree = new short[62];
  }
  
  /**
   * Gathers len bits least significant first, refilling pos from source whenever count reaches 0;
   * for len 3 and pos binary 101 the result is 5.
   */
  private final int readBits(int len) throws IOException {
    int bits = 0;
    for (int i = 0; i < len; i++) {
      if (count == 0) {
        pos = source.read();
        if (pos < 0)
          throw new IOException("Unexpected end of compressed data");
        count = 8;
      }
      
      bits |= (pos & 1) << i;
      pos /= 2;
      count--;
    }
    
    return bits;
  }
  
  private static final int min(int a, int b) {
    return a < b ? a : b;
  }
  
  /**
   * Builds a canonical Huffman tree from cl[0..lastSymbol]. Codes are assigned in order of length
   * and then symbol, and each code is walked from its top bit, creating child pairs as needed.
   * Each leaf stores its symbol with bit 15 set, and symbols of length 0 get no code. Building
   * stops if tr has no room for another pair.
   */
  private static final void buildTree(byte[] cl, int lastSymbol, short[] tr) {
    for (int i = 0; i < tr.length; i++)
      tr[i] = 0;
    
    short treeLen = 2;
    int code = 0;
    
    // canonical codes are assigned by bit length, then by symbol order
    for (int len = 1; len <= 16; len++) {
      for (int n = 0; n <= lastSymbol; n++) {
        if (cl[n] == len) {
          int node = 0;
          
          for (int bits = len; --bits >= 0;) {
            if ((code & (1 << bits)) != 0)
              node++;
            
            if (bits == 0)
              break;
            
            if (tr[node] == 0) {
              if (treeLen + 1 >= tr.length)
                return;
              tr[node] = treeLen;
              node = treeLen;
              treeLen += 2;
            } else
              node = tr[node];
          }
          
          tr[node] = (short) (n | 32768);
          code++;
        }
      }
      // Shifting after each length gives the first code of the next length; lengths 1, 2, 2 give
      // the codes 0, 10 and 11.
      code <<= 1;
    }
  }
  
  /**
   * Follows the tree one input bit at a time from the root pair. Leaves are negative shorts, which
   * ends the loop, and the mask strips the leaf flag.
   */
  private int decodeSymbol(short[] tr) throws IOException {
    int pos = 0;
    
    while (pos >= 0) {
      if (count == 0) {
        this.pos = source.read();
        if (this.pos < 0)
          throw new IOException("Unexpected end of compressed data");
        count = 8;
      }
      
      pos = tr[pos + (this.pos & 1)];
      this.pos >>= 1;
      count--;
    }
    
    return pos & 4095;
  }
  
  /**
   * Decodes total lengths with the code-length tree. Symbols 0 to 15 are lengths, 16 repeats the
   * previous length 3 to 6 times using 2 extra bits, 17 gives 3 to 10 zeros using 3 bits, and 18
   * gives 11 to 138 zeros using 7 bits.
   */
  private byte[] readCodeLengths(short[] tr, int total) throws IOException {
    byte[] cl = new byte[total];
    
    for (int done = 0; done < total;) {
      int sym = decodeSymbol(tr);
      
      if (sym < 16) {
        cl[done++] = (byte) sym;
      } else {
        int len = sym != 18 ? sym - 14 : 7;
        
        byte prev = 0;
        int repeat = readBits(len) + 3;
        
        if (sym == 18)
          repeat += 8;
        
        // Repeating the previous length needs a previous length to exist, and no run may run past
        // total.
        if ((sym == 16 && done == 0) || done + repeat > total)
          throw new IOException("Invalid code lengths");
        
        if (sym <= 16)
          prev = cl[done - 1];
        
        while (repeat-- > 0)
          cl[done++] = prev;
      }
    }
    
    return cl;
  }
  
  /**
   * Copies byte by byte so that an overlapping reference repeats data: distance 1 with length 4
   * writes the last byte four times. Returns true when the request is full, leaving the rest of
   * copyLength for the next call.
   */
  private boolean flushCopy() {
    while (copyLength-- > 0) {
      window[windowPos++] = window[copyPos++];
      
      if (copyPos == 0x8000)
        copyPos = 0;
      if (windowEnd == windowPos)
        return true;
    }
    return false;
  }
  
  /**
   * Returns true once the request is filled, possibly partway through a block, and false on the
   * end-of-block symbol 256; a back-reference left over from the previous call is finished first.
   */
  private boolean decodeBlock() throws IOException {
    if (this.copyLength > 0)
      if (flushCopy())
        return true;
    
    while (true) {
      int sym = decodeSymbol(lengthTree);
      
      if (sym == 256)
        return false;
      
      if (sym > 256) {
        sym -= 257;
        if (sym >= PageWindow.inflateLengthBase.length)
          throw new IOException("Invalid length code");
        copyLength = PageWindow.inflateLengthBase[sym];
        
        // Codes 0 to 7 and 28 have no extra bits; code 9 (symbol 266) has base 13 plus one bit,
        // giving 13 or 14.
        if (sym <= 7 || sym == 28)
          ;
        else
          copyLength += readBits((sym - 4) >> 2);
        
        sym = decodeSymbol(distTree);
        if (sym >= PageWindow.inflateDistanceBase.length)
          throw new IOException("Invalid distance code");
        int distance = PageWindow.inflateDistanceBase[sym];
        
        // Distance codes 0 to 3 have no extra bits; code 4 has base 5 plus one bit, giving 5 or 6.
        if (sym > 3)
          distance += readBits((sym - 2) >> 1);
        
        // The window is circular, so a distance reaching back before index 0 wraps to its end.
        copyPos = windowPos - distance;
        if (copyPos < 0)
          copyPos += 0x8000;
        
        if (flushCopy())
          return true;
        
      } else
        window[windowPos++] = (byte) sym;
      
      if (windowEnd == windowPos)
        return true;
    }
  }
  
  /**
   * A single-byte read goes through the inflating read, using buf as a one-byte target.
   */
  private int readByteInflated() throws IOException {
    if (this.read(buf, 0, 1) < 0)
      return -1;
    return buf[0] & 255;
  }
  
  /**
   * Produces at most count bytes by running the state machine until windowPos reaches windowEnd,
   * then copies that slice out. States 0, 1 and 2 are the header's block types, 3 copies stored
   * bytes, 4 and 5 decode fixed and dynamic blocks, and any other state reads the next header.
   */
  private int inflate(byte[] data, int of, int count) throws IOException {
    if (windowPos == 0x8000)
      windowPos = 0;
    
    // With windowPos at 0x7FF0 and count 100, only 16 bytes are produced in this call, because the
    // window end is reached first.
    int bytesRead = min(count, 0x8000 - windowPos);
    windowEnd = windowPos + bytesRead;
    
    while (windowEnd != windowPos) {
      switch (state) {
        case 0:
          // stored block: read its length and skip the complement
          this.count = 0;
          this.copyLength = readBits(16);
          this.source.skip(2);
          state = 3;
          break;
          
        case 1:
          int i = 0;
          
          // Fixed code lengths: 8 bits for symbols 0 to 143, 9 for 144 to 255, 7 for 256 to 279
          // and 8 for 280 to 287; all 32 distance codes are 5 bits.
          while (i < 144)
            codeLengths[i++] = 8;
          while (i < 256)
            codeLengths[i++] = 9;
          while (i < 280)
            codeLengths[i++] = 7;
          while (i < 288)
            codeLengths[i++] = 8;
          
          buildTree(codeLengths, 287, lengthTree);
          
          for (int i2 = 0; i2 < 32; i2++)
            codeLengths[i2] = 5;
          
          buildTree(codeLengths, 31, distTree);
          // Falls through to decode the block straight away.
          state = 4;
          
        case 4:
          if (decodeBlock())
            continue;
          state = 6;
          continue;
          
        case 2:
          // The dynamic header gives the counts of literal/length codes, distance codes and
          // code-length codes, each stored minus its minimum.
          int lengths = readBits(5) + 257;
          int distances = readBits(5) + 1;
          int bl_count = readBits(4) + 4;
          
          // Maps the i-th transmitted length, in the order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5 and
          // onward, to its symbol; codes that are not sent get length 0.
          for (int i3 = 0; i3 < 19; i3++) {
            int slot;
            if (i3 < 3)
              slot = i3 + 16;
            else if (i3 == 3)
              slot = 0;
            else {
              if ((i3 & 1) == 1)
                slot = 7 - (i3 - 5 >>> 1);
              else
                slot = 8 + (i3 - 4 >>> 1);
            }
            codeLengths[slot] = i3 < bl_count ? (byte) readBits(3) : 0;
          }
          
          short[] tmpTree = new short[36];
          buildTree(codeLengths, 18, tmpTree);
          
          byte[] lengthCode = readCodeLengths(tmpTree, lengths);
          buildTree(lengthCode, lengths - 1, lengthTree);
          
          lengthCode = readCodeLengths(tmpTree, distances);
          buildTree(lengthCode, distances - 1, distTree);
          
          state = 5;
          
        // At the end of the block this falls through to the header step.
        case 5:
          if (decodeBlock())
            continue;
          
        default:
          // read the next block header; after the final block the data ends: the bytes decoded
          // so far are returned, or -1 when there are none
          if (this.bytesRead == 1) {
            state = 6;
            // Here bytesRead is the local request size; the unfilled part is subtracted so only
            // decoded bytes are copied out, and windowEnd is pulled back to end the loop.
            bytesRead -= windowEnd - windowPos;
            if (bytesRead == 0)
              return -1;
            windowEnd = windowPos;
            continue;
          }
          // The first header bit marks the final block, and the two-bit type becomes the next
          // state.
          this.bytesRead = readBits(1);
          state = readBits(2);
          if (state == 3)
            throw new IOException("Invalid block type");
          continue;
          
        case 3:
          // An empty stored block goes straight on to the next header.
          if (this.copyLength == 0) {
            state = 6;
            continue;
          }
          break;
      }
      
      // copy stored (uncompressed) data
      while (this.copyLength > 0) {
        this.copyLength--;
        int b = this.source.read();
        if (b < 0)
          throw new IOException("Unexpected end of compressed data");
        window[windowPos++] = (byte) b;
        // Stops once the request is full; state stays 3, so the remaining copyLength is read on
        // the next call.
        if (windowEnd == windowPos)
          break;
      }
    }
    
    // windowPos - bytesRead is the start of this call's slice.
    System.arraycopy(window, windowPos - bytesRead, data, of, bytesRead);
    return bytesRead;
  }
  
  private static boolean markSupportedCompressed() {
    return false;
  }
  
  private void closeInflated() throws IOException {
    source.close();
  }
  
  /**
   * Plain mode passes bytes through unchanged, reading via a 512-byte buffer; the int argument is
   * not used.
   */
  public DeflateInputStream(InputStream in, int unused) {
    mode = 1;
    count = 0;
    
    buf = new byte[0x200];
    source = in;
    bytesRead = 0;
  }
  
  /**
   * At end of stream count becomes -1, which readRawByte reports as -1; bytesRead only counts
   * bytes actually read.
   */
  private void fillBuffer() throws IOException {
    pos = 0;
    count = source.read(buf, 0, 0x200);
    
    if (count > 0)
      bytesRead += count;
  }
  
  private int readRawByte() throws IOException {
    if (count < 1) {
      fillBuffer();
      if (count < 0) {
        return -1;
      }
    }
    
    count -= 1;
    return buf[pos++] & 0xff;
  }
  
  /**
   * Reads one byte, inflating it unless the stream is in plain mode.
   */
  public final int read() throws IOException {
    if (mode != 1) {
      return readByteInflated();
    }
    
    return readRawByte();
  }
  
  /**
   * Drains buffered bytes first, then reads the rest straight from source until len is met; at end
   * of stream it returns the count so far, or -1 if nothing was read.
   */
  private int readPlain(byte b[], int off, int len) throws IOException {
    int n = 0;
    
    if (count > 0) {
      int sz = Math.min(count, len);
      
      System.arraycopy(buf, pos, b, off, sz);
      count -= sz;
      pos += sz;
      off += sz;
      len -= sz;
      n += sz;
    }
    
    while (len > 0) {
      int i = source.read(b, off, len);
      
      if (i < 0) {
        return n == 0 ? -1 : n;
      }
      
      bytesRead += i;
      n += i;
      off += i;
      len -= i;
    }
    
    return n;
  }
  
  public final int read(byte data[], int offset, int length) throws IOException {
    if (mode != 1) {
      return inflate(data, offset, length);
    }
    
    return readPlain(data, offset, length);
  }
  
  private static boolean markSupportedPlain() {
    return false;
  }
  
  public final boolean markSupported() {
    if (mode != 1) {
      return markSupportedCompressed();
    }
    
    return markSupportedPlain();
  }
  
  private void closeRaw() throws IOException {
    source.close();
  }
  
  public final void close() throws IOException {
    if (mode != 1) {
      closeInflated();
      return;
    }
    
    closeRaw();
  }
}
