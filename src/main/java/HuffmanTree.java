/**
 * One Huffman code of a deflate block (RFC 1951 3.2.2): symbol counts, code lengths of at most
 * maxLength bits, and the canonical codes stored bit-reversed, as BitBuffer sends the low bit first.
 */
public final class HuffmanTree
{
  private DeflateEncoder2 owner;
  public short[] freqs;
  public byte[] lengths;
  public int numCodes;
  private short[] codes;
  private int minCodes;
  private int maxLength;

  public HuffmanTree(DeflateEncoder2 owner, int elems, int minCodes, int maxLength)
  {
    this.owner = owner;
    this.minCodes = minCodes;
    this.maxLength = maxLength;
    this.freqs = new short[elems];
  }

  public final void reset()
  {
    for (int i = 0; i < this.freqs.length; i++) {
      this.freqs[i] = 0;
    }
    this.codes = null;
    this.lengths = null;
  }

  public final void writeSymbol(int s)
  {
    this.owner.output.writeBits(this.codes[s] & 0xFFFF, this.lengths[s]);
  }

  public final void setStaticCodes(short[] staticCodes, byte[] staticLengths)
  {
    this.codes = staticCodes;
    this.lengths = staticLengths;
  }

  public final void buildCodes()
  {
    int[] nextCode = new int[this.maxLength + 1];
    for (int i = 0; i < this.numCodes; i++) {
      nextCode[this.lengths[i]]++;
    }
    int code = 0;
    nextCode[0] = 0;
    for (int bits = 1; bits <= this.maxLength; bits++) {
      int count = nextCode[bits];
      nextCode[bits] = code;
      code = code + count << 1;
    }
    this.codes = new short[this.freqs.length];
    for (int i = 0; i < this.numCodes; i++) {
      int len = this.lengths[i];
      if (len > 0) this.codes[i] = DeflateEncoder2.bitReverse(nextCode[len]++ << 16 - len);
    }
  }

  public final void buildTree()
  {
    int elems = this.freqs.length;
    int[] weights = new int[2 * elems];
    int used = 0;
    int last = -1;
    for (int i = 0; i < elems; i++) {
      if (this.freqs[i] != 0) {
        weights[i] = this.freqs[i];
        used++;
        last = i;
      }
    }
    // a code needs two symbols, so unused ones are added while fewer are in use
    for (int i = 0; used < 2; i++) {
      if (weights[i] == 0) {
        weights[i] = 1;
        used++;
        last = Math.max(last, i);
      }
    }
    this.numCodes = Math.max(last + 1, this.minCodes);
    this.lengths = new byte[elems];
    while (!buildLengths(weights, used)) {
      // too deep: flatten the weights and build again
      for (int i = 0; i < elems; i++) {
        if (weights[i] != 0) weights[i] = weights[i] >> 1 | 1;
      }
    }
  }

  /**
   * Joins the two lightest nodes until one is left; nodes past the symbols are the inner ones.
   * Returns false when a length exceeds maxLength.
   */
  private boolean buildLengths(int[] weights, int used)
  {
    int elems = this.freqs.length;
    int[] parents = new int[2 * elems];
    int nodes = elems;
    for (; used > 1; used--) {
      int a = -1;
      int b = -1;
      for (int i = 0; i < nodes; i++) {
        if (weights[i] == 0 || parents[i] != 0) continue;
        if (a < 0 || weights[i] < weights[a]) {
          b = a;
          a = i;
        }
        else if (b < 0 || weights[i] < weights[b]) {
          b = i;
        }
      }
      weights[nodes] = weights[a] + weights[b];
      parents[a] = parents[b] = nodes++;
    }
    // a parent comes after its children, so walking down turns each parent index into a depth
    for (int i = nodes - 2; i >= 0; i--) {
      if (weights[i] != 0) parents[i] = parents[parents[i]] + 1;
    }
    for (int i = 0; i < elems; i++) {
      if (parents[i] > this.maxLength) return false;
      this.lengths[i] = (byte)parents[i];
    }
    return true;
  }

  public final int getEncodedLength()
  {
    int len = 0;
    for (int i = 0; i < this.freqs.length; i++) {
      len += this.freqs[i] * this.lengths[i];
    }
    return len;
  }

  public final void calcBitLengthFreqs(HuffmanTree blTree)
  {
    sendLengths(blTree, false);
  }

  public final void writeTree(HuffmanTree blTree)
  {
    sendLengths(blTree, true);
  }

  /**
   * Run-length codes lengths[0..numCodes) with the code-length alphabet: 16 repeats the previous
   * length 3-6 times, 17 gives 3-10 zeros, 18 gives 11-138 zeros. Either counts the symbols into
   * blTree or writes them.
   */
  private void sendLengths(HuffmanTree blTree, boolean write)
  {
    int i = 0;
    while (i < this.numCodes) {
      int len = this.lengths[i];
      int run = 1;
      while (i + run < this.numCodes && this.lengths[i + run] == len && run < (len == 0 ? 138 : 7)) {
        run++;
      }
      i += run;
      if (len == 0 && run >= 11) {
        sendLength(blTree, write, 18, run - 11, 7);
      }
      else if (len == 0 && run >= 3) {
        sendLength(blTree, write, 17, run - 3, 3);
      }
      else if (run >= 4) {
        sendLength(blTree, write, len, 0, 0);
        sendLength(blTree, write, 16, run - 4, 2);
      }
      else {
        while (run-- > 0) sendLength(blTree, write, len, 0, 0);
      }
    }
  }

  private void sendLength(HuffmanTree blTree, boolean write, int symbol, int extra, int extraBits)
  {
    if (!write) {
      blTree.freqs[symbol] += 1;
      return;
    }
    blTree.writeSymbol(symbol);
    if (extraBits > 0) this.owner.output.writeBits(extra, extraBits);
  }
}
