/*
 * Collects a file's bytes in memory and turns them into editable text, an image preview, an
 * archive view or a manifest hash, and writes edited text back out. openStream creates the byte
 * buffer, write appends chunks to it, and close then uses the entry's flags and the static
 * encoding to decide what the collected bytes become. textBetween and replaceRange read and edit
 * the resulting char array, and copyTo streams either the re-encoded text or one archive entry
 * into another sink. The static encoding and ConnectionController.lastMenuAction and dialogMode
 * are shared with other classes, so a menu choice made before close overrides byte-order-mark
 * detection. Most of the folder methods do nothing or return fixed values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.lcdui.Image;

public final class TextLoader extends FileSystem implements StreamSink {
   private final FileBrowser app;
   /**
    * Byte buffer that openStream creates and write fills; close consumes it and sets it back to
    * null, so null means nothing is pending.
    */
   private ByteArrayOutputStream output;
   public FileEntry file;
   /**
    * Decoded characters; replaceRange and the decoders replace the whole array rather than editing
    * it in place.
    */
   public char[] text;
   /**
    * Static, so every instance shares it: the charset chosen when loading is also the one
    * encodeToBytes and copyTo use when saving, unless something changes it in between.
    */
   public static int encoding;
   public String title;
   /**
    * Set by openArchive and read by listEntries, openStream and copyTo; close clears it when only
    * the manifest is needed.
    */
   public BaseStream archive;

   // byte values for the Cyrillic alphabet А..я in the single-byte encoding 5
   public static final byte[] cyrillicBytes = new byte[]{-128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -111, -110, -109, -108, -107, -106, -105, 63, -103, -102, -101, -100, -99, -98, -97, 35, -95, -94, -93, -92, -91, -90, -89, -88, -87, -86, -85, -84, 83, -82, 81, -32, -31, -30, -29, -28, -27, -26, -25, -24, -23, -22, -21, -20, -19, -18, -17, -16, -16, -15};

   /**
    * Its 14 bytes match the +14 that hashManifest adds after indexOf to reach the value that
    * follows this prefix.
    */
   private static final byte[] vendorHeader = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114, 58};

   /**
    * Its 12 bytes match the +12 offset used in hashManifest.
    */
   private static final byte[] nameHeader = new byte[]{77, 73, 68, 108, 101, 116, 45, 78, 97, 109, 101, 58};

   /**
    * Together with jarUrlHeader, appended after the manifest text in close to build a descriptor.
    */
   private static final byte[] jarSizeHeader = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101, 58, 32};

   private static final byte[] jarUrlHeader = new byte[]{10, 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76, 58, 32};

   public TextLoader(final FileBrowser app, final FileEntry file, final FileSystem parent, final AppSettings settings) {
      this.app = app;
      this.output = null;
      this.file = null;
      this.text = null;
      this.file = file;
      this.title = "TextEditor";
      // A pending menu encoding (anything but -1) takes priority over the saved setting.
      encoding = ConnectionController.lastMenuAction == -1?settings.encodingIndex:ConnectionController.lastMenuAction;
   }

   public final void bindFile(final FileEntry file, final FileSystem parent) {
      // Only the current entry changes; the text, archive and byte buffer are kept.
      this.file = file;
   }

   /**
    * Returns chars start..end-1, clipped to the array. With 10 chars, start 8 and end 15, length
    * is 7; 8+7 is not below 10, so only the chars at 8 and 9 come back.
    */
   public final String textBetween(int start, final int end) {
      final int length = end - start;
      if(start >= end) {
         return "";
      } else if(length >= this.text.length) {
         return new String(this.text);
      } else {
         return start + length < this.text.length?new String(this.text, start, length):new String(this.text, start, this.text.length - start);
      }
   }

   /**
    * Copies the text into a StringBuffer, deletes start..end-1, then inserts replacement at start.
    * For "abcdef", start 1, end 3 and "XYZ", it gives "adef" and then "aXYZdef". On any exception,
    * such as bad indices, the old array is returned unchanged.
    */
   public final char[] replaceRange(final String replacement, final int start, final int end) {
      try {
         // Requests a collection first, because the String and StringBuffer copies briefly hold
         // the text twice more.
         System.gc();
         StringBuffer buffer;
         (buffer = new StringBuffer(new String(this.text))).delete(start, end);
         buffer.insert(start, replacement);
         this.text = buffer.toString().toCharArray();
         return this.text;
      } catch (Exception e) {
         e.printStackTrace();
         return this.text;
      }
   }

   /**
    * Entry flag 6 selects ZipArchive and otherwise InflatingZipReader. archive is cleared first,
    * so a failed open leaves it null; an OutOfMemoryError is rethrown with a new message and every
    * other failure becomes a plain Exception.
    */
   private void openArchive(final byte[] data) throws Exception {
      try {
         this.archive = null;
         if(this.file.hasFlag((byte)6)) {
            this.archive = new ZipArchive(data);
            return;
         }

         this.archive = new InflatingZipReader(data);
      } catch (Throwable e) {
         if(e instanceof OutOfMemoryError) {
            throw new OutOfMemoryError("\u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u0430\u0440\u0445\u0438\u0432\u0430");
         }

         if(e.getMessage() == null) {
            throw new Exception("Неизвестная ошибка при распаковне архива");
         }

         throw new Exception((new StringBuffer()).append(e.getMessage()).append("YES").toString());
      }
   }

   /**
    * Allocates exactly getEntrySize bytes and fills them with a single read call. It returns null
    * when the size is 0 or the entry has no stream.
    */
   private byte[] readEntry(final int index) throws Exception {
      final InputStream stream = this.archive.openEntry(index, null);
      final int size;
      if((size = this.archive.getEntrySize(index)) != 0 && stream != null) {
         final byte[] data = new byte[size];
         stream.read(data);
         stream.close();
         return data;
      }
      return null;
   }

   // Hashes the manifest's vendor and name into a number below 65536.
   private String hashManifest(final byte[] data) {
      try {
         final byte[] manifest = this.readEntry(this.archive.findManifest());
         final String content;
         // The value starts after the prefix and runs to the next newline, trimmed. A missing
         // prefix or line end makes substring throw, and the catch returns null.
         final int vendorStart = (content = new String(manifest)).indexOf(new String(vendorHeader)) + 14;
         final String vendor = content.substring(vendorStart, content.indexOf('\n', vendorStart)).trim();
         final int nameStart = content.indexOf(new String(nameHeader)) + 12;
         final int nameEnd = content.indexOf('\n', nameStart);
         final String key = (new StringBuffer()).append(vendor).append(content.substring(nameStart, nameEnd).trim()).toString();
         final char[] chars = key.toCharArray();
         final int length = key.length();
         long hash = 0L;

         // Polynomial hash with base 37 in a long. Overflow wraps silently, which is why the
         // result can be negative.
         for(int i = 0; i < length; ++i) {
            hash = hash * 37L + (long)chars[i];
         }

         long result;
         // Java's % keeps the dividend's sign, so a negative hash gives a negative remainder;
         // adding 65536 maps it into 0..65535. For example, -5 becomes 65531.
         if((result = hash % 65536L) < 0L) {
            result += 65536L;
         }

         return String.valueOf(result);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Does nothing unless openStream created a buffer. After that it picks one path by the entry's
    * flags and app state: hash only, descriptor, image, or text decoding.
    */
   public final void close() throws Exception {
      if(this.output != null) {
         // Drops the old text before copying the buffer out, so both are not held at once.
         this.text = null;
         byte[] data = this.output.toByteArray();
         this.output.close();
         this.output = null;
         System.gc();
         if(this.file.hasFlag((byte)5) || this.file.hasFlag((byte)6)) {
            // A listed file's size is not known until read; the jad gives it as MIDlet-Jar-Size.
            this.file.size = data.length;
            // data is set to null right after this, so later steps work only from archive unless
            // the descriptor branch refills data.
            this.openArchive(data);
            data = null;
            // For System/java, only the manifest hash is needed; the archive is released and no text is
            // decoded.
            if(FileBrowser.getApp(this.app).systemJavaRequested) {
               FileBrowser.getApp(this.app).javaFolder = this.hashManifest(null);
               this.archive = null;
               return;
            }

            // The request is cleared here so that only this one read turns into a descriptor.
            if(FileBrowser.getApp(this.app).jadRequested) {
               FileBrowser.getApp(this.app).jadRequested = false;
               final byte[] manifest = this.readEntry(this.archive.findManifest());
               final String content = new String(manifest);
               // the manifest plus jar size and URL forms a descriptor for the archive
               data = (new StringBuffer()).append(content).append(new String(jarSizeHeader)).append(this.file.size).append(new String(jarUrlHeader)).append(this.file.url).append('\n').toString().getBytes();

               try {
                  // Swaps the extension: "dir/app.jar" becomes "dir/app.jad". With no dot,
                  // lastIndexOf gives -1, substring throws, and url stays as it was.
                  this.file.url = (new StringBuffer()).append(this.file.url.substring(0, this.file.url.lastIndexOf('.'))).append(".jad").toString();
               } catch (Exception e) {
                  ;
               }

               // data now holds the descriptor bytes and falls through to text decoding below.
               this.archive = null;
            }
         }

         // Image path: it runs only when no menu encoding is pending. It returns without decoding
         // text, so text stays null here.
         if(this.file.hasFlag((byte)4) && ConnectionController.lastMenuAction == -1) {
            try {
               FileBrowser.getApp(this.app).panels[FileBrowser.getApp(this.app).tabs.selectedIndex].previewImage = Image.createImage(data, 0, data.length);
               FileBrowser.getApp(this.app).panels[FileBrowser.getApp(this.app).tabs.selectedIndex].fullScreen = true;
               return;
            } catch (Exception e) {
               // Turns full screen off so the panel does not show a stale or missing image, then
               // reports the error.
               FileBrowser.getApp(this.app).panels[FileBrowser.getApp(this.app).tabs.selectedIndex].fullScreen = false;
               throw new Exception(e.toString());
            }
         }

         try {
            if(ConnectionController.lastMenuAction == -1) {
               // Fewer than two or three bytes throw inside this try and are ignored, leaving
               // encoding as it was.
               try {
                  // detect UTF-16 and UTF-8 byte order marks
                  if(data[0] == -1 && data[1] == -2 || data[0] == -2 && data[1] == -1) {
                     encoding = 4;
                  } else if(data[0] == -17 && data[1] == -69 && data[2] == -65) {
                     encoding = 1;
                  }
               } catch (Exception e) {
                  ;
               }
            } else {
               encoding = ConnectionController.lastMenuAction;
            }

            // Resets the one-shot menu choice so the next file detects its byte order mark again.
            ConnectionController.lastMenuAction = -1;
            if(data != null && data.length > 0) {
               this.decodeText(data, encoding);
            }
         } catch (OutOfMemoryError e) {
            // Rethrown with a message naming the operation, so the caller can tell a read from a
            // write failure.
            throw new OutOfMemoryError("чтении файла");
         } catch (ArrayIndexOutOfBoundsException e) {
            ;
         } catch (NegativeArraySizeException e) {
            ;
         } catch (Exception e) {
            // Decoding errors are reported as a wrong-encoding hint only when there were bytes to
            // decode.
            if(data.length != 0) {
               throw new Exception("Убедитесь что Вы открываете файл в правильной кодировке.");
            }
         }

         // On the text path, text is never null after close; no decoded content gives an empty
         // array.
         if(this.text == null) {
            this.text = new char[0];
         }

         System.gc();
      }

   }

   /**
    * Slot 0 holds a folder entry with an empty name, and real entries fill from slot 1. For labels
    * "a/" and "a/b.txt": without flatten the result is folder "a/" and file "a/b.txt"; with
    * flatten the folder is skipped, the path is cut to "b.txt", and slot 0 is kept, giving "" and
    * "b.txt".
    */
   public final FileEntry[] listEntries(final boolean flatten) {
      try {
         int count;
         FileEntry[] entries;
         (entries = new FileEntry[(count = this.archive.available()) + 1])[0] = new FileEntry("", (byte)1);
         int found = 0;

         for(int index = 0; index < count; ++index) {
            String name;
            final int slash = (name = this.archive.getLabel(index)).lastIndexOf('/');
            // a trailing slash marks a folder entry
            final boolean folder = slash != -1 && slash == name.length() - 1;
            if(name.indexOf('/') != -1 && flatten && slash < name.length() - 1) {
               name = name.substring(slash + 1, name.length());
            }

            FileEntry entry;
            if(folder) {
               entry = null;
               if(!flatten) {
                  entry = new FileEntry(name, (byte)1);
               }
            } else {
               (entry = new FileEntry(name, (byte)2)).setFlag(FileBrowser2.getFileType(name), true);
            }

            if(entry != null) {
               // Keeps the archive position so openStream and copyTo can find the entry again.
               entry.index = index;
               entry.size = this.archive.getEntrySize(index);
               ++found;
               entries[found] = entry;
            }
         }

         FileEntry[] result;
         int from;
         if(!flatten) {
            result = new FileEntry[found];
            from = 1;
         } else {
            ++found;
            result = new FileEntry[found];
            from = 0;
         }

         System.arraycopy(entries, from, result, 0, found);
         return result;
      } catch (Exception e) {
         // On failure, the selected panel stops showing the archive and the caller gets null.
         FileBrowser.getApp(this.app).panels[FileBrowser.getApp(this.app).tabs.selectedIndex].archiveShown = false;
         return null;
      }
   }

   /**
    * Charsets 1 and 4 go to the UTF-8 and UTF-16 decoders; all other values go through the
    * single-byte loop below, which expects non-empty data, as close checks.
    */
   private void decodeText(final byte[] data, final int charset) throws Exception {
      try {
         if(charset == 1) {
            this.decodeUtf8(data);
            return;
         }

         if(charset == 4) {
            this.decodeUtf16(data);
            return;
         }
      } catch (OutOfMemoryError e) {
         throw new OutOfMemoryError();
      } catch (Exception e) {
         throw new Exception();
      }

      try {
         this.text = new char[data.length];
         int pos = 0;
         // Bytes 1..127 are copied as they are. Other bytes are mapped from their low seven bits
         // (low): below 64, except for charset 3, they become 128+low; otherwise they become 1024
         // | (low - offset). Charset 0 byte -32 gives low 96, so 1024 | 48 = 1072; charset 3 byte
         // -48 gives low 80, so 1024 | 48 = 1072 too.
         final int offset = charset == 3?32:48;

         do {
            byte value;
            if((value = data[pos]) > 0 && value < 128) {
               this.text[pos] = (char)value;
            } else {
               byte low;
               final char mapped = (char)((low = (byte)(value & 127)) < 64 && charset != 3?128 + low:1024 | low - offset);
               switch(charset) {
               case 0:
                  if(value == -72) {
                     this.text[pos] = 'ё';
                     break;
                  }

                  if(value == -88) {
                     this.text[pos] = 'Ё';
                     break;
                  }

                  this.text[pos] = mapped;
                  break;
               case 2: {
                  if(value == -93) {
                     this.text[pos] = 'ё';
                     break;
                  }

                  if(value == -77) {
                     this.text[pos] = 'Ё';
                     break;
                  }

                  int index;
                  // The mapped char's position in the first alphabet picks the char at the same
                  // position in the second. A char that is not found leaves the slot at its
                  // default value 0.
                  if((index = "бвчздецъйклмнопртуфхжигюыэящшьасБВЧЗДЕЦЪЙКЛМНОПРТУФХЖИГЮЫЭЯЩШЬАС".indexOf(mapped)) != -1) {
                     this.text[pos] = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".toCharArray()[index];
                  }
                  break;
               }
               case 3:
                  if(value == -15) {
                     this.text[pos] = 'ё';
                     break;
                  }

                  if(value == -95) {
                     this.text[pos] = 'Ё';
                     break;
                  }

                  this.text[pos] = mapped;
                  break;
               case 5: {
                  int index;
                  // Looks the mapped char up in the alphabet and stores the cyrillicBytes value at
                  // that index, cast to char.
                  if((index = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".indexOf(mapped)) != -1) {
                     this.text[pos] = (char)cyrillicBytes[index];
                  }
                  break;
               }
               default:
                  break;
               }
            }

            ++pos;
         } while(pos < this.text.length);
         return;
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
         System.gc();
         return;
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new ArrayIndexOutOfBoundsException("Errrrrorr");
      } catch (Exception e) {
         System.gc();
         e.printStackTrace();
         return;
      }
   }

   /**
    * Sized to the byte count, since each char takes at least one byte; count marks how many are
    * used, and the array is trimmed at the end.
    */
   private void decodeUtf8(final byte[] data) {
      this.text = new char[data.length];
      int count = 0;

      try {
         final int length = data.length;
         int pos = 0;
         // The first two BOM bytes are skipped; the third (0xBF) falls into the default case and
         // is dropped.
         if(data[0] == -17) {
            pos += 2;
         }

         for(; pos < length; ++pos) {
            final byte lead;
            // The high nibble of the lead byte selects the sequence length: 0-7 give one byte,
            // 12-13 two, 14 three. Continuation bytes and four-byte leads are skipped.
            switch(((lead = data[pos]) & 255) / 16) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               this.text[count++] = (char)lead;
               break;
            case 12:
            case 13: {
               ++pos;
               final byte next;
               if(((next = data[pos]) & 192) != 128) {
                  continue;
               }

               // Bytes 0xD0 0xB0 give (16*64) | 48 = 1072. If the second byte is not a
               // continuation byte, both it and the lead are dropped.
               this.text[count++] = (char)((lead & 31) * 64 | next & 63);
               break;
            }
            case 14: {
               ++pos;
               final byte middle = data[pos];
               ++pos;
               final byte last;
               if(((last = data[pos]) & 192) == 128 && (middle & 192) == 128) {
                  this.text[count++] = (char)((lead & 15) * 4096 | (middle & 63) * 64 | last & 63);
                  break;
               }
               continue;
            }
            default:
               continue;
            }
         }

         final char[] trimmed = new char[count];
         System.arraycopy(this.text, 0, trimmed, 0, count);
         this.text = trimmed;
      } catch (OutOfMemoryError e) {
         System.gc();
         throw new OutOfMemoryError();
      }
   }

   private void decodeUtf16(final byte[] data) {
      final int length = data.length;
      // The first two bytes are always treated as the BOM. An odd byte count makes the last pair
      // read past the end, and close swallows that, so the chars already decoded stay in text.
      this.text = new char[data.length / 2 - 1];
      int count = -1;
      // Records the byte-order mark so encodeUtf16 writes the file back in the same byte order.
      ConnectionController.dialogMode = data[0];
      if(data[0] == -2) {
         // big endian
         for(int pos = 2; pos < length; ++pos) {
            // The signed high byte times 256, plus the low byte made unsigned, then cast to char
            // to keep 16 bits. Bytes 0x04 0x30 give 1024 + 48 = 1072; 0xFF 0xFE give -256 + 254 =
            // -2, which becomes 0xFFFE.
            final int high = data[pos] * 256;
            ++pos;
            final byte low;
            final int value = high + ((low = data[pos]) < 0?256:0) + low;
            ++count;
            this.text[count] = (char)value;
         }
         return;
      }

      if(data[0] == -1) {
         // little endian
         for(int pos = 2; pos < length; ++pos) {
            final byte low = data[pos];
            ++pos;
            final int high = data[pos] * 256;
            final int value = (low < 0?256:0) + low + high;
            ++count;
            this.text[count] = (char)value;
         }
      }
   }

   /**
    * Two bytes per char plus a two-byte BOM. A dialogMode of -2 writes the BOM and every char high
    * byte first; any other value writes them low byte first. For char 1072 the high byte is
    * 1072/256 = 4 and the low byte is 1072 - 1024 = 48.
    */
   private byte[] encodeUtf16() throws Exception {
      final int size;
      final byte[] out = new byte[size = this.text.length * 2 + 2];

      try {
         int pos;
         int index;
         if(ConnectionController.dialogMode == -2) {
            pos = 2;
            out[0] = -2;
            out[1] = -1;
            index = 0;

            while(pos < size) {
               out[pos] = (byte)(this.text[index] / 256);
               out[pos + 1] = (byte)(this.text[index] - this.text[index] / 256 * 256);
               ++index;
               pos += 2;
            }
         } else {
            pos = 2;
            out[0] = -1;
            out[1] = -2;
            index = 0;

            while(pos < size) {
               out[pos] = (byte)(this.text[index] - this.text[index] / 256 * 256);
               out[pos + 1] = (byte)(this.text[index] / 256);
               ++index;
               pos += 2;
            }
         }

         return out;
      } catch (Exception e) {
         e.printStackTrace();
         throw new Exception("Ошибка. Файл не сохранён");
      }
   }

   public final void write(final byte[] data, final int offset, final int length) throws Exception {
      try {
         this.output.write(data, offset, length);
      } catch (OutOfMemoryError e) {
         throw new OutOfMemoryError();
      } catch (Exception e) {
         // After a failed write, close sees no buffer and does nothing.
         this.output = null;
         System.gc();
         throw new Exception(e.getMessage());
      }
   }

   /**
    * copyTo checks isOpen on its target to pick a 15360-byte chunk over 5120, so copying into this
    * sink uses the larger chunk.
    */
   public final boolean isOpen() {
      return true;
   }

   public final FileEntry resolveChild(final FileEntry entry, final String name) {
      return entry;
   }

   public final boolean isReadable(final FileEntry entry) {
      return false;
   }

   /**
    * Must run before write and close, since it creates the buffer they use. For a shown archive
    * entry, the size is refreshed from the archive so progress can be measured against it.
    */
   public final StreamSink openStream(final FileEntry entry, final boolean append) throws Exception {
      try {
         this.file = entry;
         if(this.archive != null && FileBrowser.getApp(this.app).panels[FileBrowser.getApp(this.app).tabs.selectedIndex].archiveShown && entry.index != -1) {
            entry.size = this.archive.getEntrySize(entry.index);
         }

         this.output = new ByteArrayOutputStream();
         return this;
      } catch (OutOfMemoryError e) {
         throw new OutOfMemoryError();
      } catch (Exception e) {
         e.printStackTrace();
         throw new Exception(e.getMessage());
      }
   }

   /**
    * An entryIndex other than -1 streams that archive entry; -1 re-encodes the text by the static
    * encoding: 1 as UTF-8, 4 as UTF-16 with BOM, and anything else one byte per char.
    */
   public final void copyTo(final FileEntry entry, final StreamSink sink, final TaskContext2 task, final String name, final int entryIndex) throws Exception {
      ByteArrayInputStream buffered = null;
      InputStream entryStream = null;

      try {
         if(entryIndex != -1) {
            try {
               entryStream = this.archive.openEntry(entryIndex, task);
            } catch (Exception e) {
               // If the entry cannot be opened, the copy fails with its error.
               throw e;
            }
         } else {
            buffered = encoding == 1?new ByteArrayInputStream(this.encodeModifiedUtf8()):(encoding == 4?new ByteArrayInputStream(this.encodeUtf16()):new ByteArrayInputStream(this.encodeToBytes()));
         }

         System.gc();
         long pos = 0L;
         final byte[] dest = new byte[sink.isOpen()?15360:5120];
         int count;

         while((count = (entryStream == null?buffered:entryStream).read(dest)) != -1) {
            sink.write(dest, 0, count);
            // The task is given the running byte total, not the chunk size.
            task.pause(pos += count);
         }

         if(entryStream == null) {
            buffered.close();
            return;
         }

         entryStream.close();
      } catch (OutOfMemoryError e) {
         if(buffered != null) {
            buffered.close();
         }
         if(entryStream != null) {
            entryStream.close();
         }
         throw new OutOfMemoryError("при записи файла");
      } catch (InterruptedIOException e) {
         if(buffered != null) {
            buffered.close();
         }
         if(entryStream != null) {
            entryStream.close();
         }

         e.printStackTrace();
         throw new InterruptedException(e.getMessage());
      } catch (IOException e) {
         if(buffered != null) {
            buffered.close();
         }
         if(entryStream != null) {
            entryStream.close();
         }

         throw new IOException(e.getMessage());
      } catch (Exception e) {
         if(buffered != null) {
            buffered.close();
         }
         if(entryStream != null) {
            entryStream.close();
         }

         e.printStackTrace();
         throw e;
      }
   }

   public final void disconnect() {
   }

   /**
    * Chars below 256 are written as their own value. Ё and ё have fixed bytes per charset, and the
    * default case covers charset 3 and others. Any other char becomes its low byte plus 176 (160
    * for charset 3), after the alphabet swap for charset 2. Char 1072 has low byte 48: 48+176 =
    * 224, stored as -32, which charset 0 decodes back to 1072.
    */
   private byte[] encodeToBytes() {
      final int charset = encoding;
      final int length;
      final byte[] out = new byte[length = this.text.length];
      int offset = 176;

      for(int pos = 0; pos < length; ++pos) {
         char ch;
         byte value;
         if((ch = this.text[pos]) >= 0 && ch < 256) {
            value = (byte)ch;
         } else if(ch == 'Ё') {
            switch(charset) {
            case 0:
               value = -88;
               break;
            case 2:
               value = -77;
               break;
            default:
               value = -95;
               break;
            }
         } else if(ch == 'ё') {
            switch(charset) {
            case 0:
               value = -72;
               break;
            case 2:
               value = -93;
               break;
            default:
               value = -15;
               break;
            }
         } else {
            switch(charset) {
            case 2: {
               int index;
               if((index = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".indexOf(ch)) != -1) {
                  ch = "бвчздецъйклмнопртуфхжигюыэящшьасБВЧЗДЕЦЪЙКЛМНОПРТУФХЖИГЮЫЭЯЩШЬАС".toCharArray()[index];
               }
               break;
            }
            case 3:
               offset = 160;
               break;
            default:
               break;
            }

            value = (byte)((byte)ch + offset);
         }

         out[pos] = value;
      }

      return out;
   }

   /**
    * Chars 1..127 take one byte, up to 2047 two bytes, and above that three bytes; zero chars are
    * dropped and no BOM is written. Char 1072 gives 0xC0|16 = 0xD0, then 0x80|48 = 0xB0. The
    * buffer allows three bytes per char, and the result is trimmed to count.
    */
   private byte[] encodeModifiedUtf8() {
      final int length;
      final byte[] buffer = new byte[(length = this.text.length) * 3 + 3];
      int count = 0;

      for(int pos = 0; pos < length; ++pos) {
         final char ch;
         if((ch = this.text[pos]) >= 1 && ch <= 127) {
            buffer[count++] = (byte)ch;
         } else {
            if(ch == 0) {
               continue;
            }

            if(ch > 2047) {
               buffer[count++] = (byte)(224 | ch >> 12 & 15);
               buffer[count++] = (byte)(128 | ch >> 6 & 63);
            } else {
               buffer[count++] = (byte)(192 | ch >> 6 & 31);
            }

            buffer[count++] = (byte)(128 | ch & 63);
         }
      }

      final byte[] result = new byte[count];
      System.arraycopy(buffer, 0, result, 0, count);
      return result;
   }

   public final String getCurrentPath() {
      // This is the fixed title set in the constructor, not a file path.
      return this.title;
   }

   /**
    * This loader has no folder tree: input streams and the root are null, and the remaining folder
    * operations do nothing or list an empty array.
    */
   public final DataInputStream openInput(final FileEntry entry, final boolean binary) {
      return null;
   }

   public final String getRootPath() {
      return null;
   }

   public final void openFolder(final String name, final boolean hidden) throws Exception {
   }

   public final FileEntry[] listEntries(final boolean flatten, final boolean refresh) throws Exception {
      return new FileEntry[0];
   }

   public final void delete(final FileEntry entry) throws Exception {
   }

   public final void rename(final FileEntry entry, final String name) throws Exception {
   }

   public final void makeFolder(final String path) throws Exception {
   }

   public final void setMode(final byte mode) {
   }
}
