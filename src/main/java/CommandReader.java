/*
 * Reads a tagged binary record stream through a DataInputStream. The constructor may read a
 * version byte, readHeader reads fixed counts and a name, and each readRecord call then reads one
 * tag byte and the fields that tag carries. Because one record object is reused, callers must copy
 * out what they need before the next call. The version gates optional header and record fields. A
 * '2' tag swaps the stream for a DeflateInputStream, so all later reads are decompressed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CommandReader {
   private InputStream source;
   // Shared record that every readRecord call clears, refills and returns.
   private CommandReader record;
   public DataInputStream input;
   private byte[] scratch;
   public byte[] buffer;
   public char kind;
   public char marker;
   public char[] charBuffer;
   public int count;
   public int code;
   public int imageCount;
   public int limit;
   public int linkCount;
   public int foldCount;
   public int offsetValue;
   public int flags;
   public int styleCount;
   public int blockLength;
   public int anchorCount;
   public int index;
   public int version;
   public byte extraByte;
   public short mode;
   public short shortValue;
   public short delta;
   public String name;
   public String text;
   public String label;
   public String description;
   public String key;
   public String value;
   public boolean hasMore;
   public boolean nested;
   public boolean inSection = false;

   /**
    * When versioned is false, version stays 0 and readHeader skips every version-gated field. The
    * record is built by the no-arg constructor, which allocates the 512-char buffer that the
    * encoded-string tags decode into.
    */
   public CommandReader(InputStream source, boolean versioned) throws IOException {
      this.record = new CommandReader();
      this.hasMore = true;
      this.scratch = new byte[4];
      this.buffer = new byte[1536];
      this.source = source;
      this.input = new DataInputStream(source);
      if (versioned) {
         this.version = this.input.readUnsignedByte();
      }

   }

   /**
    * Fields are read in a fixed order, and the unassigned reads consume fields that are not kept.
    * anchorCount is read when version is above 4, extraByte above 5, offsetValue above 12
    * (otherwise 65535) and index above 19 (otherwise 0). Example: version 5 reads anchorCount but
    * not extraByte.
    */
   public final void readHeader() throws IOException {
      this.count = this.input.readInt();
      this.styleCount = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.linkCount = this.input.readUnsignedShort();
      this.foldCount = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.input.readInt();
      this.flags = this.input.readUnsignedShort();
      this.limit = this.input.readUnsignedShort();
      this.imageCount = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.code = this.input.readUnsignedShort();
      if (this.version > 4) {
         this.anchorCount = this.input.readUnsignedShort();
      }

      if (this.version > 5) {
         this.extraByte = this.input.readByte();
      }

      this.offsetValue = this.version > 12 ? this.input.readUnsignedShort() : 65535;
      this.index = this.version > 19 ? this.input.readUnsignedShort() : 0;
      this.name = this.input.readUTF();
   }

   /**
    * Reads a 16-bit length and then that many bytes into the reader's 1536-byte buffer, so the
    * length must fit that buffer. It returns whatever PageWindow.decodeUtf8 gives for the bytes
    * decoded into chars.
    */
   private int readEncodedString(char[] chars) throws IOException {
      int length = this.input.readUnsignedShort();
      this.input.readFully(this.buffer, 0, length);
      return PageWindow.decodeUtf8(this.buffer, 0, length, chars);
   }

   /**
    * An IOException on the tag byte is treated as the end of the stream: the reader's hasMore
    * turns false and the cleared record comes back with kind 45.
    */
   public final CommandReader readRecord() throws IOException {
      this.record.reset();

      char tag;
      try {
         this.record.kind = tag = (char)this.input.readUnsignedByte();
      } catch (IOException e) {
         this.hasMore = false;
         return this.record;
      }

      // The record shares the reader's current stream, which lets a caller read payload that the
      // tag itself does not parse.
      this.record.input = this.input;
      switch(tag) {
      case '%':
      case 'a':
      case 'b':
      case 'c':
      case 'e':
      case 'h':
      case 'i':
      case 'o':
      case 'p':
      case 'r':
      case 's':
      case 'u':
      case 'x':
         // For this group, the record's hasMore tells whether a 'C' tag came just before.
         // inSection is cleared afterwards, so one 'C' marks only the next such record.
         this.record.hasMore = this.inSection;
         switch(tag) {
         case '%':
         case 'a':
         case 'b':
         case 'e':
         case 'h':
         case 'i':
         case 'p':
         case 'u':
         case 'x':
            this.record.key = this.input.readUTF();
            this.record.value = this.input.readUTF();
            break;
         case '&':
         case '\'':
         case '(':
         case ')':
         case '*':
         case '+':
         case ',':
         case '-':
         case '.':
         case '/':
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
         case ':':
         case ';':
         case '<':
         case '=':
         case '>':
         case '?':
         case 'A':
         case 'B':
         case 'C':
         case 'D':
         case 'E':
         case 'F':
         case 'G':
         case 'H':
         case 'I':
         case 'J':
         case 'K':
         case 'L':
         case 'M':
         case 'N':
         case 'O':
         case 'P':
         case 'Q':
         case 'R':
         default:
            break;
         // 'c' and 'r' read a key, a value and a flag byte, stored as the record's inSection.
         case 'c':
         case 'r':
            this.record.key = this.input.readUTF();
            this.record.value = this.input.readUTF();
            this.record.inSection = this.input.readByte() != 0;
            break;
         case 'o':
            this.record.key = this.input.readUTF();
            this.record.value = this.input.readUTF();
            this.record.inSection = this.input.readByte() != 0;
            break;
         // 's' reads a key, a flag byte and a signed short delta, and no value.
         case 's':
            this.record.key = this.input.readUTF();
            this.record.inSection = this.input.readByte() != 0;
            this.record.delta = this.input.readShort();
         }

         this.inSection = false;
         break;
      // The recursive call resets the shared record before filling it with the following record,
      // so nested must be set after it returns.
      case '+':
         this.readRecord();
         this.record.nested = true;
         break;
      case '0':
         this.record.limit = this.input.readUnsignedByte();
         break;
      case '2':
         // The rest of the stream is compressed.
         this.blockLength = this.input.readInt();
         // Both source and input are replaced. blockLength was read from the stream before the
         // switch.
         this.source = new DeflateInputStream(this.source);
         this.input = new DataInputStream(this.source);
         break;
      case '3':
         this.blockLength = this.input.readInt();
         break;
      // The label is read only when version is above 21.
      case '@':
         this.record.mode = (short)this.input.readUnsignedByte();
         this.record.code = this.input.readUnsignedByte();

         if (this.version > 21) {
            this.record.label = this.input.readUTF();
         }
         break;
      case 'A':
         this.record.text = this.input.readUTF();
         break;
      case 'C':
         this.inSection = true;
         break;
      case 'D':
      case 'R':
      case 'z':
         this.record.shortValue = (short)this.input.readUnsignedShort();
         break;
      case 'F':
         this.record.label = this.input.readUTF();
         this.record.count = this.input.readUnsignedByte();
         this.record.description = this.input.readUTF();
         // An empty description is stored as null, so callers only need to test for null.
         if (this.record.description != null && this.record.description.length() == 0) {
            this.record.description = null;
         }
         break;
      case 'I':
         // The three shorts are read before the string. index receives the decodeUtf8 result, and
         // the characters land in the record's charBuffer.
         int codeValue = this.input.readUnsignedShort();
         int versionValue = this.input.readUnsignedShort();
         int offset = this.input.readUnsignedShort();
         this.record.index = this.readEncodedString(this.record.charBuffer);
         this.record.code = codeValue;
         this.record.version = versionValue;
         this.record.offsetValue = offset;
         break;
      case 'J':
         this.record.code = this.input.readUnsignedShort();
         this.record.version = this.input.readUnsignedShort();
         break;
      case 'K':
         this.record.code = this.input.readUnsignedShort();
         this.record.version = this.input.readUnsignedShort();
         this.record.mode = (short)this.input.readUnsignedShort();
         break;
      case 'L':
      case 'P':
      case 'T':
      case 'W':
      case 'Z':
      case '^':
      case 'm':
         this.record.index = this.readEncodedString(this.record.charBuffer);
         break;
      case 'M':
         this.record.text = this.input.readUTF();
         this.record.name = this.input.readUTF();
         break;
      case 'N':
         this.record.name = this.input.readUTF();
         break;
      case 'O':
         this.record.marker = (char)this.input.readUnsignedShort();
         this.input.readUnsignedShort();
         this.input.readUnsignedShort();
         break;
      case 'Q':
         // 'Q' ends the stream: the reader's hasMore turns false, but the record is still returned
         // normally.
         this.hasMore = false;
         break;
      case 'S':
         // The 4 bytes go into the reader's single scratch array, and the record points at it, so
         // a later 'S' overwrites what an earlier record exposed.
         this.input.readFully(this.scratch);
         this.record.buffer = this.scratch;
         break;
      case 'X':
         this.record.code = this.input.readUnsignedByte();
         this.record.version = this.input.readUnsignedByte();
         this.record.offsetValue = this.input.readUnsignedShort();
         break;
      case 'Y':
         this.record.mode = (short)this.input.readUnsignedByte();
         break;
      case '\\':
         // Skips a length-prefixed block.
         this.input.readUnsignedShort();
         // The first short is discarded and the second is the byte count. A short skip throws
         // rather than leaving the stream misaligned.
         int skipLength = this.input.readUnsignedShort();
         int skipped = this.input.skipBytes(skipLength);
         if (skipped < skipLength) {
            throw new IOException();
         }
         break;
      case 'k':
         this.record.marker = (char)this.input.readUnsignedByte();
         this.record.name = this.input.readUTF();
         break;
      case 't':
         // 't' reads a full 32-bit int, unlike the unsigned shorts the other tags store in
         // offsetValue.
         this.record.offsetValue = this.input.readInt();
         break;
      case 'y':
         this.record.mode = (short)this.input.readUnsignedShort();
      }

      return this.record;
   }

   /**
    * Used for the shared record. It has no stream, only the char buffer that encoded strings are
    * decoded into.
    */
   public CommandReader() {
      this.kind = 45;
      this.charBuffer = new char[512];
   }

   /**
    * charBuffer, index, offsetValue, text and hasMore are not cleared here, so they can hold
    * values from an earlier record. Read them only for tags that set them.
    */
   private void reset() {
      this.input = null;
      this.kind = 45;
      this.shortValue = 0;
      this.name = null;
      this.buffer = null;
      this.code = 0;
      this.version = 0;
      this.blockLength = 0;
      this.label = null;
      this.count = 0;
      this.description = null;
      this.key = null;
      this.value = null;
      this.delta = 0;
      this.nested = false;
      this.inSection = false;
      this.limit = 0;
      this.mode = 0;
      this.marker = 45;
   }
}
