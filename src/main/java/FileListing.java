/**
 * File listing wrapper. Parses output from unix 'ls'.
 */
public final class FileListing {

  /**
   * Type codes held in types; typeOf maps the first character of an ls mode string to them, while
   * parseDosLines only ever sets DIRECTORY or FILE.
   */
  public final static int DIRECTORY = 1, FILE = 2, LINK = 3,
      BLOCK_DEVICE = 4, CHARACTER_DEVICE = 5, OTHER = 6;

  static {
    final String[] resTypes = {"", "Папка", "Файл", "Ссылка", "Blk_Dev",
        "Char_dev", "Другое"};
  }

  /**
   * The per-entry arrays are parallel, so index i of each describes the i-th parsed line, and
   * every successful parse replaces them all.
   */
  private byte[] types;

  private String[] modes;

  private String[] groups;

  private String[] owners;

  private long[] sizes;

  private String[] names;

  /**
   * Set to null by parseDosLines, which is why getDetails returns "" after a Windows listing.
   */
  private String[] details;

  /**
   * Starts at -1, so next() must return true before any getter is called; parse resets it to -1.
   */
  private int cursor = -1;

  public final String getDetails() {
    return details != null ? details[cursor] : "";
  }

  public final String getOwner() {
    return owners[cursor];
  }

  public final String getName() {
    return names[cursor];
  }

  public final String getGroup() {
    return groups[cursor];
  }

  public final String getModes() {
    return modes[cursor];
  }

  public final long getSize() {
    return sizes[cursor];
  }

  public final byte getType() {
    return types[cursor];
  }

  /**
   * Moves only while another entry exists. With three entries it returns true three times (cursor
   * 0, 1, 2) and then false without moving.
   */
  public final boolean next() {
    if (names == null || cursor >= names.length - 1) return false;
    cursor++;
    return true;
  }

  /**
   * Number of objects in listing.
   */
  public final int count() {
    return names != null ? names.length : 0;
  }

  /**
   * Parse output from 'ls' UNIX command.
   * @param src String containing all files and other objects found.
   * @param os Operating system name; Windows output may be parsed as 'dir'.
   */
  public final void parse(final String src, final String os) {
    // Empty input returns at once, keeping the previous arrays and cursor.
    if (src.length() <= 0) return;
    cursor = -1;
    // A first character that is a mode type means every line is an entry. Otherwise the first line
    // is skipped as a header, or on Windows the text is read as dir output.
    if (os.toLowerCase().indexOf("windows") == -1) {
      final char ch = src.charAt(0);
      if (ch == 'd' || ch == '-' || ch == 'l' || ch == 'b' || ch == 'c') parseLines(src,
          0);
      else parseLines(src, 1);
    } else {
      final char ch = src.charAt(0);
      if (ch == 'd' || ch == '-' || ch == 'l' || ch == 'b' || ch == 'c') parseLines(src,
          0);
      else parseDosLines(src);
    }
  }

  private void parseLines(final String src, final int extra) {
    final int count = countLines(src) - extra;
    types = new byte[count];
    modes = new String[count];
    groups = new String[count];
    owners = new String[count];
    sizes = new long[count];
    names = new String[count];
    details = new String[count];
    int pointer = 0;
    // Skipping the header starts reading just past the first newline, matching the count reduced
    // by extra.
    if (extra == 1) pointer = src.indexOf('\n') + 1;
    for (int i = 0; i < count; i++) {
      // The last line may lack its '\n'.
      final int lineEnd = src.substring(pointer).indexOf('\n');
      String line = src.substring(pointer, lineEnd != -1 ? pointer + lineEnd : src.length());
      pointer += lineEnd + 1;
      final Tokenizer tokens = new Tokenizer(line, " ");
      String s = tokens.nextToken();
      types[i] = typeOf(s);
      modes[i] = stripType(s);
      // The column after the mode is read and discarded.
      tokens.nextToken();
      owners[i] = tokens.nextToken();
      groups[i] = tokens.nextToken();
      String extraToken = "";
      // Device lines carry one more column before the size, kept in extraToken as a fallback size
      // source.
      if (types[i] == BLOCK_DEVICE || types[i] == CHARACTER_DEVICE) extraToken =
          tokens.nextToken();
      details[i] = "";
      // Three tokens normally form the details. When the size fallback fires, s already holds the
      // first of them, so only two more are read.
      int extraTokens = 3;
      s = tokens.nextToken();
      // When the token after the group column is not a number, the line has one column fewer. The
      // size then sits in groups, or for devices in the extra token, and s is already the first
      // date token. Example: "-rw-r--r-- 1 root 1024 Jan 5 12:00 a.txt" gives size 1024 and
      // details "Jan 5 12:00".
      try {
        sizes[i] = Long.parseLong(s);
      } catch (final NumberFormatException e) {
        try {
          sizes[i] = Long.parseLong(groups[i]);
        } catch (final NumberFormatException err) {
          sizes[i] = Long.parseLong(extraToken);
        }
        details[i] = s.concat(" ");
        groups[i] = "";
        extraTokens = 2;
      }
      for (int j = 0; j < extraTokens; j++) {
        if (j > 0) details[i] += ' ';
        details[i] = details[i].concat(tokens.nextToken());
      }
      // Everything left on the line is the name, so names with spaces stay whole.
      names[i] = tokens.nextTokenUsing("\n").trim();
      // Links are cut at the last "->". "a -> b" gives "a", and with no arrow the name stays as it
      // is.
      if (types[i] == LINK) {
        int index = names[i].indexOf("->");
        int lastIndex = index;
        while (index > -1) {
          lastIndex = index;
          index = names[i].indexOf("->", lastIndex + 1);
        }
        if (lastIndex > -1) names[i] = names[i].substring(0, lastIndex).trim();
      }
    }
  }

  private void parseDosLines(final String src) {
    final int count = countLines(src);
    types = new byte[count];
    modes = new String[count];
    groups = new String[count];
    owners = new String[count];
    sizes = new long[count];
    names = new String[count];
    details = null;
    int pointer = 0;
    for (int i = 0; i < count; i++) {
      final int lineEnd = src.substring(pointer).indexOf('\n');
      final String line = src.substring(pointer, lineEnd != -1 ? pointer + lineEnd : src.length());
      pointer += lineEnd + 1;
      modes[i] = "";
      groups[i] = "";
      owners[i] = "";
      final Tokenizer tokens = new Tokenizer(line, " ");
      // The first two columns are skipped. The third is either "<DIR>" or a size that must parse
      // as a long.
      for (int j = 0; j < 2; j++)
        tokens.nextToken();
      final String s = tokens.nextToken();
      if (s.equals("<DIR>")) {
        types[i] = DIRECTORY;
        sizes[i] = 0;
      } else {
        types[i] = FILE;
        sizes[i] = Long.parseLong(s);
      }
      names[i] = tokens.nextTokenUsing("\n").trim();
    }
  }

  private static byte typeOf(final String mode) {
    final byte type;
    final char ch = mode.charAt(0);
    if (ch == 'd') type = DIRECTORY;
    else if (ch == '-') type = FILE;
    else if (ch == 'l') type = LINK;
    else if (ch == 'b') type = BLOCK_DEVICE;
    else if (ch == 'c') type = CHARACTER_DEVICE;
    else type = OTHER;
    return type;
  }

  private static String stripType(final String s) {
    return s.substring(1, s.length());
  }

  /**
   * Counts newline-terminated lines plus one unterminated non-empty tail. "a\nb" and "a\nb\n" both
   * give 2, and "" gives 0.
   */
  private static int countLines(final String s) {
    int p = 0;
    int count = 0;
    int index;
    while ((index = s.substring(p).indexOf("\n")) != -1) {
      count++;
      p += index + 1;
    }
    if (s.substring(p).length() > 0) count++;
    return count;
  }
}
