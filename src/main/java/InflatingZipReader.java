/*
 * Reads a ZIP archive held wholly in a byte array and inflates its DEFLATE-compressed entries. The
 * public constructor parses the central directory into parallel arrays of names, sizes and local
 * header offsets, which the lookup methods index by entry number. openEntry checks an entry's
 * local header and returns either a ByteArrayInputStream over stored bytes or a second instance of
 * this class. That instance, built by the private constructor, decodes one compressed slice of the
 * same array. It pulls bits from the slice, parses block headers and Huffman tables, and stages
 * output in a 32 KiB circular window that read drains.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InflatingZipReader extends BaseStream {
   private byte[] data;
   /**
    * These four arrays are indexed by entry number in central directory order and are filled only
    * by the public constructor.
    */
   private int[] compressedSizes;
   private int[] uncompressedSizes;
   private String[] entryNames;
   private int[] localHeaderOffsets;

   /**
    * DEFLATE tables for length symbols 257–285 and distance symbols 0–29: the base value of each
    * symbol and the count of extra bits read after it.
    */
   private static final int[] LENGTH_EXTRA_BITS;
   private static final int[] DIST_EXTRA_BITS;
   private static final int[] LENGTH_BASE;
   private static final int[] DIST_BASE;
   /**
    * Order in which a dynamic block lists the 3-bit lengths of the 19 code-length symbols.
    */
   private static final byte[] CODE_LENGTH_ORDER;

   /**
    * Canonical codes for the fixed Huffman block type, built once in the static initializer.
    */
   private static final int[] fixedLitSymbols;
   private static final int[] fixedLitCodes;
   private static int[] fixedDistSymbols;
   private static final int[] FIXED_DIST_COUNTS;

   /**
    * Tables for the current dynamic block. symbols[i] is the code value of symbol i, or -1 for an
    * unused symbol. After building, codes[L] is one past the last code of length L. Each
    * one-element max array holds the longest length in use.
    */
   private int[] litSymbols;
   private int[] distSymbols;
   private int[] litMaxLength;
   private int[] litCodes;
   private int[] distMaxLength;
   private int[] distCodes;

   /**
    * Bit reader state: the next unread byte, the end of this entry's slice, and the buffered bits
    * not yet consumed, least significant first. After each ensure-and-consume fewer than 8 bits
    * remain buffered.
    */
   private int inputPos;
   private int inputEnd;
   private int bitBuffer;
   private int bitCount;

   /**
    * windowWritePos and windowReadPos only grow. Their difference is the count of decoded bytes
    * not yet handed out, and masking with 32767 gives the array index.
    */
   private byte[] window;
   private int windowWritePos = 0;
   private int windowReadPos = 0;

   /**
    * blockFinished starts true so the first read parses a block header. lastBlock ends reading
    * once that block is done.
    */
   private boolean lastBlock;
   private boolean blockFinished;

   private int blockType;
   private int storedBlockEnd;

   private byte[] singleByteBuf;

   public InflatingZipReader(byte[] data) {
      this.data = data;
      readCentralDirectory();
   }

   /**
    * Returns the index of the first entry whose name equals the JAR manifest path exactly, or -1.
    */
   public final int findManifest() throws IOException {
      for(int index = 0; index < entryNames.length; ++index) {
         if(entryNames[index].equals("META-INF/MANIFEST.MF")) {
            return index;
         }
      }

      return -1;
   }

   public final int getEntrySize(final int index) {
      return uncompressedSizes[index];
   }

   public final String getLabel(final int index) {
      return entryNames[index];
   }

   public final int available() {
      return entryNames.length;
   }

   /**
    * Takes the compressed size from the central directory; the local header's sizes are not read.
    * A local method of 0 yields the raw bytes, and any other value is inflated.
    */
   public final InputStream openEntry(final int index, final TaskContext2 context) throws IOException {
      int pos = localHeaderOffsets[index];
      if(pos < 0 || pos > data.length - 30 || (255 & data[pos]) != 80 || (255 & data[pos + 1]) != 75 || (255 & data[pos + 2]) != 3 || (255 & data[pos + 3]) != 4) {
         throw new IOException("Bad local file header signature in ZIP format.");
      } else {
         int method = (255 & data[pos + 8]) + ((255 & data[pos + 9]) << 8);
         // Skips the 30-byte fixed header plus the file name and extra field, whose lengths sit at
         // offsets 26 and 28.
         pos += 30 + (255 & data[pos + 26]) + ((255 & data[pos + 27]) << 8) + (255 & data[pos + 28]) + ((255 & data[pos + 29]) << 8);
         int size = compressedSizes[index];
         // The size was read as a signed int, so a stored value of 2^31 or more comes out negative
         // and is rejected here.
         if(size < 0 || pos > data.length || size > data.length - pos) {
            throw new IOException("Error in compressed data.");
         }
         return method == 0?new ByteArrayInputStream(data, pos, size):new InflatingZipReader(data, pos, size);
      }
   }

   private void readCentralDirectory() {
      // Takes the end-of-central-directory record to be the final 22 bytes, with the directory
      // offset at +16 and the entry count at +8.
      int endRecord = data.length - 22;
      if(endRecord < 0) {
         throw new IllegalArgumentException("Not acceptable ZIP data.");
      }
      int directoryOffset = (255 & data[endRecord + 16]) + (255 & data[endRecord + 17]) * 256 + ((255 & data[endRecord + 18]) << 16) + ((255 & data[endRecord + 19]) << 24);
      int entryCount = (255 & data[endRecord + 8]) + (255 & data[endRecord + 9]) * 256;
      int pos = directoryOffset;
      compressedSizes = new int[entryCount];
      uncompressedSizes = new int[entryCount];
      entryNames = new String[entryCount];
      localHeaderOffsets = new int[entryCount];

      for(int entry = 0; entry < entryCount; ++entry) {
         // The 46-byte fixed header must fit. This check also catches name, extra or comment
         // lengths of the previous entry that ran past the data.
         if(pos < 0 || pos > data.length - 46) {
            throw new IllegalArgumentException("Not acceptable ZIP data.");
         }

         if((255 & data[pos]) != 80 || (255 & data[pos + 1]) != 75 || (255 & data[pos + 2]) != 1 || (255 & data[pos + 3]) != 2) {
            throw new IllegalArgumentException("Bad signature in ZIP format.");
         }

         // Field offsets within a central header: method at 10, compressed size at 20,
         // uncompressed size at 24, and name, extra and comment lengths at 28, 30 and 32. The
         // local header offset is at 42 and the name starts at 46.
         pos += 10;
         int method;
         // Only stored (0) and deflated (8) entries are accepted, so one other method rejects the
         // whole archive.
         if((method = (255 & data[pos]) + ((255 & data[pos + 1]) << 8)) != 0 && method != 8) {
            throw new IllegalArgumentException("Not acceptable ZIP data.");
         }

         pos += 10;
         compressedSizes[entry] = (255 & data[pos]) + ((255 & data[pos + 1]) << 8) + ((255 & data[pos + 2]) << 16) + ((255 & data[pos + 3]) << 24);
         pos += 4;
         uncompressedSizes[entry] = (255 & data[pos]) + ((255 & data[pos + 1]) << 8) + ((255 & data[pos + 2]) << 16) + ((255 & data[pos + 3]) << 24);
         pos += 4;
         int nameLength = (255 & data[pos]) + ((255 & data[pos + 1]) << 8);
         pos += 2;
         int extraLength = (255 & data[pos]) + ((255 & data[pos + 1]) << 8);
         int commentLength = (255 & data[pos += 2]) + ((255 & data[pos + 1]) << 8);
         pos += 10;
         localHeaderOffsets[entry] = (255 & data[pos]) + ((255 & data[pos + 1]) << 8) + ((255 & data[pos + 2]) << 16) + ((255 & data[pos + 3]) << 24);
         pos += 4;
         if(nameLength > data.length - pos) {
            throw new IllegalArgumentException("Not acceptable ZIP data.");
         }
         byte[] nameBytes = new byte[nameLength];
         System.arraycopy(this.data, pos, nameBytes, 0, nameLength);
         // Names go through decodeName with raw false rather than through a charset, so high bytes
         // map to Cyrillic.
         this.entryNames[entry] = new String(decodeName(nameBytes, nameBytes.length, false));
         pos += nameLength + extraLength + commentLength;
      }

   }

   // Maps CP866 Cyrillic bytes to Unicode characters unless raw is set; stops at the first zero byte.
   private static char[] decodeName(byte[] bytes, int length, boolean raw) {
      char[] chars = new char[length];
      int value;

      for(int index = 0; index < length && (value = 255 & bytes[index]) != 0; ++index) {
         // Worked values: byte 128 becomes 128 - 112 + 1024 = 1040 and 224 becomes 224 - 160 +
         // 1024 = 1088. Bytes 240 and 241 become 1025 and 1105. Any other byte from 176 up becomes
         // -992 + 1024 = 32, a space.
         if(value >= 128 && !raw) {
            if(value < 176) {
               value -= 112;
            } else if(value >= 224 && value < 240) {
               value -= 160;
            } else {
               value = value == 240?1:(value == 241?81:-992);
            }

            value += 1024;
         }

         chars[index] = (char)value;
      }

      return chars;
   }

   /**
    * Decoder for one entry: it reads bits only from data[start, start + length) and leaves the
    * entry arrays unset.
    */
   private InflatingZipReader(byte[] data, int start, int length) {
      this.data = data;
      inputPos = start;
      inputEnd = start + length;
      blockFinished = true;
      window = new byte[32768];
      litMaxLength = new int[1];
      distMaxLength = new int[1];
      singleByteBuf = new byte[1];
   }

   public final int read() throws IOException {
      return this.read(this.singleByteBuf, 0, 1) != -1? 255 & this.singleByteBuf[0]:-1;
   }

   /**
    * First drains pending window bytes. Once the previous block has ended it parses a new block
    * header, then decodes more output. It loops until the requested range is full or the final
    * block is spent, and returns -1 only if that happens with nothing copied.
    */
   public final int read(byte[] buffer, int offset, int length) throws IOException {
      int end = offset + length;
      int total = 0;

      while(true) {
         int count;
         int lower;
         if(this.windowReadPos < this.windowWritePos) {
            // decodeHuffman stops refilling once 512 bytes are pending, and one match adds at most
            // 258, so pending stays below 770. More than the window size would mean unread output
            // had been overwritten.
            if(this.windowWritePos - this.windowReadPos > 32768) {
               throw new IOException("Bug!");
            }

            // pending output wraps around the end of the window: copy the tail part first
            if((this.windowReadPos & 32767) >= (this.windowWritePos & 32767)) {
               int tail;
               // Example: read at 32760 and write at 32780 (masked to 12). Here 8 bytes come from
               // the end of the array, and the other 12 come from index 0 below.
               if((tail = 32768 - (this.windowReadPos & 32767)) > end - offset) {
                  tail = end - offset;
               }

               System.arraycopy(this.window, this.windowReadPos & 32767, buffer, offset, tail);
               offset += tail;
               this.windowReadPos += tail;
               total += tail;
            }

            if(offset < end) {
               // Copies the smaller of the pending count and the room left in the caller's buffer.
               if(end - offset >= this.windowWritePos - this.windowReadPos) {
                  count = this.windowWritePos;
                  lower = this.windowReadPos;
               } else {
                  count = end;
                  lower = offset;
               }

               count -= lower;
            } else {
               count = 0;
            }

            System.arraycopy(this.window, this.windowReadPos & 32767, buffer, offset, count);
            offset += count;
            this.windowReadPos += count;
            total += count;
         }

         if(offset == end) {
            return total;
         }

         if(this.blockFinished) {
            if(this.lastBlock) {
               if(total <= 0) {
                  return -1;
               }

               return total;
            }

            // A block header is the BFINAL bit followed by the 2-bit BTYPE.
            blockFinished = false;
            ensureBits(1);
            this.lastBlock = (this.bitBuffer & 1) != 0;
            this.bitBuffer >>>= 1;
            --this.bitCount;
            this.ensureBits(2);
            this.blockType = 3 & this.bitBuffer;
            this.bitBuffer >>>= 2;
            this.bitCount -= 2;
            if(this.blockType == 0) {
               // Dropping the leftover bits aligns to a byte boundary. Fewer than 8 bits are ever
               // buffered here, so inputPos already points at the next whole byte.
               this.bitBuffer >>>= this.bitCount;
               this.bitCount = 0;
               if(this.inputPos > this.inputEnd - 4) {
                  throw new IOException("Illegal Stored block.");
               }
               int storedLength;
               // LEN must equal the one's complement of NLEN; both are little-endian 16-bit
               // values.
               if((storedLength = (255 & this.data[this.inputPos]) + ((255 & this.data[this.inputPos + 1]) << 8)) != (65535 & ~((255 & this.data[this.inputPos + 2]) + ((255 & this.data[this.inputPos + 3]) << 8)))) {
                  throw new IOException("Illegal Stored block.");
               }

               this.inputPos += 4;
               if(storedLength > this.inputEnd - this.inputPos) {
                  throw new IOException("Illegal Stored block.");
               }
               this.storedBlockEnd = this.inputPos + storedLength;
            } else if(this.blockType == 2) {
               this.ensureBits(5);
               // HLIT, HDIST and HCLEN give 257–288 literal/length codes, 1–32 distance codes and
               // 4–19 code-length codes; more than 286 literal codes is rejected.
               int litCount = (31 & this.bitBuffer) + 257;
               this.bitBuffer >>>= 5;
               this.bitCount -= 5;
               this.ensureBits(5);
               int distCount = (31 & this.bitBuffer) + 1;
               this.bitBuffer >>>= 5;
               this.bitCount -= 5;
               this.ensureBits(4);
               int codeLengthCount = (15 & this.bitBuffer) + 4;
               this.bitBuffer >>>= 4;
               this.bitCount -= 4;
               if(litCount > 286) {
                  throw new IOException("Error in compressed data.");
               }
               int[] codeLengthLengths = new int[19];

               for(int index = 0; index < codeLengthCount; ++index) {
                  this.ensureBits(3);
                  // Code-length symbols not listed keep length 0, and so get no code.
                  codeLengthLengths[CODE_LENGTH_ORDER[index]] = 7 & this.bitBuffer;
                  this.bitBuffer >>>= 3;
                  this.bitCount -= 3;
               }

               int[] codeLengthSymbols = new int[19];
               int[] codeLengthCodes = new int[9];
               int[] codeLengthMax = new int[1];
               // Code lengths come from 3-bit fields, so at most 7, within the maximum of 8 given
               // here.
               buildHuffmanTable(codeLengthLengths, 8, codeLengthSymbols, codeLengthCodes, codeLengthMax);
               // Literal and distance lengths are read as one sequence because a repeat code may
               // run across the boundary between them.
               int[] lengths = new int[litCount + distCount];
               int previous = 0;
               int pos = 0;

               while(pos < litCount + distCount) {
                  int bits = 0;
                  int code = 0;
                  // Reads one bit at a time, most significant code bit first, while the value is
                  // not below codes[bits], the limit for that length, and the longest length has
                  // not been reached. The linear search then finds the symbol with that value.
                  do {
                     ++bits;
                     this.ensureBits(1);
                     code = code << 1 | this.bitBuffer & 1;
                     this.bitBuffer >>>= 1;
                     --this.bitCount;
                  } while(codeLengthCodes[bits] <= code && bits < codeLengthMax[0]);

                  int symbol;
                  for(symbol = 0; symbol < codeLengthSymbols.length && codeLengthSymbols[symbol] != code; ++symbol) {
                     ;
                  }
                  if(symbol == codeLengthSymbols.length) {
                     throw new IOException("No code found.");
                  }

                  // 16 repeats the previous length 3–6 times, 17 writes 3–10 zeros and 18 writes
                  // 11–138 zeros. For example, symbol 16 with extra bits 01 writes the previous
                  // length four times. After 17 or 18, previous is 0, so a following 16 repeats
                  // zero.
                  if(symbol >= 16) {
                     int repeat;
                     if(symbol == 16) {
                        ensureBits(2);
                        repeat = 3 + (3 & this.bitBuffer);
                        this.bitBuffer >>>= 2;
                        this.bitCount -= 2;
                        // A repeat may not run past the declared litCount + distCount lengths.
                        if(repeat > lengths.length - pos) {
                           throw new IOException("Error in compressed data.");
                        }

                        for(; repeat > 0; --repeat) {
                           lengths[pos++] = previous;
                        }
                     } else if(symbol == 17) {
                        this.ensureBits(3);
                        repeat = 3 + (7 & this.bitBuffer);
                        this.bitBuffer >>>= 3;
                        this.bitCount -= 3;
                        if(repeat > lengths.length - pos) {
                           throw new IOException("Error in compressed data.");
                        }
                        previous = 0;

                        for(; repeat > 0; --repeat) {
                           lengths[pos++] = 0;
                        }
                     } else {
                        if(symbol != 18) {
                           throw new IOException("Bug!");
                        }

                        this.ensureBits(7);
                        repeat = 11 + (127 & this.bitBuffer);
                        this.bitBuffer >>>= 7;
                        this.bitCount -= 7;
                        if(repeat > lengths.length - pos) {
                           throw new IOException("Error in compressed data.");
                        }
                        previous = 0;

                        for(; repeat > 0; --repeat) {
                           lengths[pos++] = 0;
                        }
                     }
                  } else {
                     previous = symbol;
                     lengths[pos++] = symbol;
                  }
               }

               // 287 literal slots and 32 distance slots cover the largest counts accepted above.
               this.litSymbols = new int[287];
               this.litCodes = new int[17];
               int[] litLengths = new int[litCount];
               System.arraycopy(lengths, 0, litLengths, 0, litCount);
               buildHuffmanTable(litLengths, 16, this.litSymbols, this.litCodes, this.litMaxLength);
               this.distSymbols = new int[32];
               this.distCodes = new int[33];
               int[] distLengths = new int[distCount];
               System.arraycopy(lengths, litCount, distLengths, 0, distCount);
               buildHuffmanTable(distLengths, 16, this.distSymbols, this.distCodes, this.distMaxLength);
            } else if(this.blockType == 3) {
               // BTYPE 3 is reserved.
               throw new IOException("Error in compressed data.");
            }
         }

         // Stored data goes straight to the caller, up to the block end or up to the caller's
         // remaining space, whichever comes first. It also enters the window, as later blocks may
         // refer back to it.
         if(this.blockType == 0) {
            if(this.storedBlockEnd - this.inputPos >= end - offset) {
               count = end;
               lower = offset;
            } else {
               count = this.storedBlockEnd;
               lower = this.inputPos;
            }

            count -= lower;
            System.arraycopy(this.data, this.inputPos, buffer, offset, count);
            for(int index = 0; index < count; ++index) {
               this.window[this.windowWritePos++ & 32767] = this.data[this.inputPos + index];
            }
            // Stored bytes are both delivered and written to the window. The read position
            // therefore moves up with the write position, so they are not delivered a second time.
            this.windowReadPos = this.windowWritePos;
            this.inputPos += count;
            offset += count;
            total += count;
            if(this.inputPos == this.storedBlockEnd) {
               this.blockFinished = true;
            }
         } else if(this.blockType == 1) {
            // Fixed block: the fixed distance limits make every 5-bit value a distance code equal
            // to that value.
            decodeHuffman(fixedLitSymbols, fixedDistSymbols, fixedLitCodes, FIXED_DIST_COUNTS, 16, 5);
         } else {
            if(this.blockType != 2) {
               break;
            }

            decodeHuffman(this.litSymbols, this.distSymbols, this.litCodes, this.distCodes, this.litMaxLength[0], this.distMaxLength[0]);
         }
      }

      throw new IOException("Error in compressed Data.");
   }

   public final void close() {
      singleByteBuf = null;
      window = null;
      data = null;
      distCodes = null;
      distMaxLength = null;
      litMaxLength = null;
      distSymbols = null;
      litSymbols = null;
   }

   /**
    * Appends whole bytes above the buffered bits until count bits are available. Count is at most
    * 13, so at most 20 bits are ever held. Running past the entry's slice throws EOFException.
    */
   private void ensureBits(int count) throws EOFException {
      while(this.bitCount < count) {
         if(this.inputPos >= this.inputEnd) {
            throw new EOFException("End of archive.");
         }

         this.bitBuffer |= (255 & this.data[this.inputPos++]) << this.bitCount;
         this.bitCount += 8;
      }

   }

   /**
    * Decodes symbols into the window until 512 bytes are pending or the end-of-block symbol 256
    * sets blockFinished. This lets read hand out output in chunks and resume mid-block on its next
    * call.
    */
   private void decodeHuffman(int[] litSymbols, int[] distSymbols, int[] litCodes, int[] distCodes, int litMaxLength, int distMaxLength) throws IOException {
      while(this.windowWritePos - this.windowReadPos < 512) {
         int bits = 0;
         int code = 0;
         do {
            ++bits;
            this.ensureBits(1);
            code = code << 1 | this.bitBuffer & 1;
            this.bitBuffer >>>= 1;
            --this.bitCount;
         } while(litCodes[bits] <= code && bits < litMaxLength);

         int symbol;
         // In a canonical code, values of different lengths never coincide and zero-length symbols
         // hold -1, so a match by value alone finds the symbol. If nothing matches, symbol ends at
         // the array length, which the range check below rejects.
         for(symbol = 0; symbol < litSymbols.length && litSymbols[symbol] != code; ++symbol) {
            ;
         }

         if(symbol < 256) {
            this.window[this.windowWritePos++ & 32767] = (byte)(255 & symbol);
         } else {
            if(symbol == 256) {
               this.blockFinished = true;
               break;
            }

            if(symbol < 257 || symbol > 285) {
               throw new IOException("Illegal code.");
            }

            // Length symbol 257 + i has base LENGTH_BASE[i] plus its extra bits. For example, 266
            // reads one extra bit, giving a length of 13 or 14.
            int lengthIndex = symbol - 257;
            int extraBits = LENGTH_EXTRA_BITS[lengthIndex];
            this.ensureBits(extraBits);
            int copyLength = LENGTH_BASE[lengthIndex] + ((1 << extraBits) - 1 & this.bitBuffer);
            this.bitBuffer >>>= extraBits;
            this.bitCount -= extraBits;

            bits = 0;
            code = 0;
            do {
               ++bits;
               this.ensureBits(1);
               code = code << 1 | this.bitBuffer & 1;
               this.bitBuffer >>>= 1;
               --this.bitCount;
            } while(distCodes[bits] <= code && bits < distMaxLength);

            int distSymbol;
            for(distSymbol = 0; distSymbol < distSymbols.length && distSymbols[distSymbol] != code; ++distSymbol) {
               ;
            }

            // Only distance symbols 0–29 are valid. A missing code leaves distSymbol at the array
            // length and is rejected too.
            if(distSymbol >= DIST_BASE.length) {
               throw new IOException("Illegal code.");
            }

            extraBits = DIST_EXTRA_BITS[distSymbol];
            this.ensureBits(extraBits);
            int distance = DIST_BASE[distSymbol] + ((1 << extraBits) - 1 & this.bitBuffer);
            this.bitBuffer >>>= extraBits;
            this.bitCount -= extraBits;

            // Copies one byte at a time, so a distance shorter than the length repeats freshly
            // written bytes: distance 1 with length 5 writes the previous byte five times.
            for(int copyEnd = this.windowWritePos + copyLength; this.windowWritePos < copyEnd; ++this.windowWritePos) {
               this.window[this.windowWritePos & 32767] = this.window[this.windowWritePos - distance & 32767];
            }
         }
      }

   }

   /**
    * Builds a canonical Huffman code from per-symbol lengths. It counts each length, derives the
    * first code of each length from the counts of shorter lengths, then hands out consecutive
    * codes in symbol order. For lengths {2,1,3,3} the first codes are 0, 2 and 6, so the symbols
    * get 2, 0, 6 and 7. codes ends as 1, 3 and 8, one past each length's last code. Every length
    * must be at most maxLength.
    */
   private static void buildHuffmanTable(int[] lengths, int maxLength, int[] symbols, int[] codes, int[] maxLengthOut) {
      int[] lengthCounts = new int[maxLength + 1];
      int index = lengths.length - 1;

      while(index >= 0) {
         ++lengthCounts[lengths[index--]];
      }

      // With every length zero, the output arrays and maxLengthOut are left as they were.
      if(lengthCounts[0] == lengths.length) {
         return;
      }

      int code = 0;
      // Symbols of length zero have no code and must not shift the first codes.
      lengthCounts[0] = 0;

      int bits;
      for(bits = 1; bits <= maxLength; ++bits) {
         // + binds tighter than <<, so this shifts (code + count of the previous length) left by
         // one.
         code = code + lengthCounts[bits - 1] << 1;
         codes[bits] = code;
      }

      // The longest length with any symbol bounds the bit-by-bit decode loops.
      if(maxLengthOut != null) {
         bits = maxLength;

         while(bits > 0 && lengthCounts[bits] <= 0) {
            --bits;
         }

         maxLengthOut[0] = bits;
      }

      int last = lengths.length - 1;

      for(index = 0; index <= last; ++index) {
         int length;
         if((length = lengths[index]) != 0) {
            symbols[index] = codes[length];
            ++codes[length];
         } else {
            symbols[index] = -1;
         }
      }

   }

   static {
      LENGTH_EXTRA_BITS = new int[]{0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0};
      DIST_EXTRA_BITS = new int[]{0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13};
      LENGTH_BASE = new int[]{3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258};
      DIST_BASE = new int[]{1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577};
      CODE_LENGTH_ORDER = new byte[]{16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15};
      fixedLitSymbols = new int[288];
      fixedLitCodes = new int[17];
      fixedDistSymbols = new int[32];
      // Fixed literal/length code lengths: 8 bits for 0–143, 9 for 144–255, 7 for 256–279 and 8
      // for 280–287.
      final int[] lengths = new int[288];
      int index;
      for(index = 0; index < 144; ++index) {
         lengths[index] = 8;
      }

      for(; index < 256; ++index) {
         lengths[index] = 9;
      }

      for(; index < 280; ++index) {
         lengths[index] = 7;
      }

      for(; index < 288; ++index) {
         lengths[index] = 8;
      }

      // No max length is recorded. read passes 16, and the limits end each fixed decode at 7, 8 or
      // 9 bits.
      buildHuffmanTable(lengths, 16, fixedLitSymbols, fixedLitCodes, null);

      for(index = 0; index < 32; ++index) {
         fixedDistSymbols[index] = index;
      }

      // Only length 5 has codes. With no shorter codes, decoding always reads 5 bits, and the
      // limit of 32 makes every 5-bit value a code.
      FIXED_DIST_COUNTS = new int[]{0,0,0,0,0,32};
   }
}
