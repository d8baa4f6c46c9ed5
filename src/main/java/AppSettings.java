/*
 * Holds the application's options and a linked list of server profiles, and serializes both to a
 * data stream. save writes a version int, the option fields, count, and then each profile through
 * saveItems. load reads the same sequence in the same order and relinks the profiles through
 * loadItems, so a field added to one method must be added at the same position in the other.
 * addItem and removeItem keep count equal to the list length, which the saved stream depends on.
 * saveEntries and loadEntries are a separate static format for a vector of string pairs.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * User settings plus a singly linked list of ServerSettings chained through their next field;
 * count tracks the list length.
 */
public final class AppSettings {
    /**
     * Static and written first by save; load overwrites it for the whole class, so the next save
     * writes whatever version was last read.
     */
    private static int formatVersion = 1;
    private int sessionId;
    public byte cacheSize;
    /**
     * Must equal the number of linked items when save runs, because loadItems reads back exactly
     * count profile records.
     */
    public int count;
    public String anonymousPassword;
    public boolean passiveMode;
    public String encoding;
    public String label;
    public boolean autoBackup;
    public boolean wrapLines;
    public boolean largeInput;
    public boolean chmodAsNumber;
    public boolean showHidden;
    public boolean negative;
    public static boolean showBars;
    public boolean openInOpera;
    private ServerSettings firstItem;
    public byte encodingIndex;
    public int size;

    /**
     * openInOpera is not assigned here, so it starts at Java's default of false.
     */
    public AppSettings()
    {
        this.sessionId = -1;
        this.cacheSize = 2;
        this.count = 0;
        this.firstItem = null;
        this.anonymousPassword = "anonymous";
        this.passiveMode = true;
        this.encoding = "win1251";
        this.label = "Средний";
        this.autoBackup = false;
        this.wrapLines = true;
        this.largeInput = true;
        this.chmodAsNumber = true;
        this.showHidden = false;
        this.negative = false;
        // showBars is static, so creating any instance resets it to true for all instances.
        showBars = true;
        this.encodingIndex = 0;
        this.size = PageWindow.fontSize;
    }

    public final void save(DataOutput output) throws IOException
    {
        output.writeInt(formatVersion);

        output.writeInt(this.sessionId);
        output.writeUTF(this.anonymousPassword);
        output.writeByte(this.cacheSize);
        output.writeBoolean(this.passiveMode);
        output.writeUTF(this.encoding);
        output.writeUTF(this.label);
        output.writeBoolean(this.autoBackup);
        output.writeByte(this.encodingIndex);
        // writeByte keeps only the low 8 bits of size and load reads it back signed, so only
        // values from -128 to 127 survive a round trip.
        output.writeByte(this.size);
        output.writeBoolean(this.largeInput);
        output.writeBoolean(this.chmodAsNumber);
        output.writeBoolean(this.showHidden);
        output.writeBoolean(this.wrapLines);
        output.writeBoolean(showBars);
        output.writeBoolean(this.negative);
        output.writeBoolean(this.openInOpera);

        output.writeInt(this.count);

        saveItems(output);
    }

    public final void load(DataInput input)
            throws IOException
    {
        formatVersion = input.readInt();

        this.sessionId = input.readInt();
        this.anonymousPassword = input.readUTF();
        this.cacheSize = input.readByte();
        this.passiveMode = input.readBoolean();
        this.encoding = input.readUTF();
        this.label = input.readUTF();
        this.autoBackup = input.readBoolean();
        this.encodingIndex = input.readByte();
        this.size = input.readByte();
        this.largeInput = input.readBoolean();
        this.chmodAsNumber = input.readBoolean();
        this.showHidden = input.readBoolean();
        this.wrapLines = input.readBoolean();
        showBars = input.readBoolean();
        this.negative = input.readBoolean();
        this.openInOpera = input.readBoolean();

        // This count tells loadItems how many profile records follow; each record consumes its own
        // bytes through readSettings, so that method must read exactly what writeSettings wrote.
        this.count = input.readInt();
        loadItems(input);
    }

    /**
     * Appends at the tail. An item already in the list, or one whose address matches an existing
     * item's, is ignored and count is unchanged.
     */
    public final void addItem(ServerSettings item)
    {
        // An empty list takes the item as head without any comparison.
        if (this.firstItem == null)
        {
            this.firstItem = item;
            this.count += 1;
            return;
        }

        ServerSettings current = this.firstItem;
        while (current != null)
        {
            // The tail is compared too before anything is appended, so a duplicate at any position
            // ends the walk with the list and count untouched.
            if ((item == current) || (item.address.equals(current.address))) return;

            if (current.next == null)
            {
                current.next = item;
                this.count += 1;
                return;
            }

            current = current.next;
        }
    }

    /**
     * Matches by identity, unlinks the item and clears its next link. Does nothing when the item
     * is absent.
     */
    public final void removeItem(ServerSettings item) {
        ServerSettings current = this.firstItem;
        Object previous = null;
        while (current != null) {
            if (item == current) {
                if (previous != null)
                    ((ServerSettings)previous).next = current.next;
                else
                    this.firstItem = current.next;
                // addItem links the item object itself at the tail, so a stale next here would
                // bring the old successors back into the list while count grew by only one.
                item.next = null;
                this.count -= 1;
                return;
            }

            previous = current;
            current = current.next;
        }
    }

    /**
     * Walks from the head counting nodes, so the cost grows with index; an index past the end or
     * below zero never matches and yields null, e.g. index 3 on a three-item list.
     */
    public final ServerSettings getItem(int index)
    {
        ServerSettings current = this.firstItem;
        int i = 0;
        while (current != null) {
            if (i == index) {
                return current;
            }

            current = current.next;
            i++;
        }
        return null;
    }

    private void loadItems(DataInput input) throws IOException
    {
        int i = 0;
        ServerSettings previous = null;

        // Profiles are linked in stream order, so after load getItem(0) returns the first profile
        // that was saved.
        for (int j = 0; j < this.count; j++) {
            ServerSettings loaded = new ServerSettings();
            loaded.readSettings(input);

            if (previous != null) {
                previous.next = loaded;
            }
            i++;

            previous = loaded;

            // With count 0 the loop never runs and firstItem keeps whatever list it held before
            // load.
            if (j == 0) {
                this.firstItem = loaded;
            }

        }

        this.count = i;
    }

    private void saveItems(DataOutput output) throws IOException
    {
        // Writes profiles from head to tail, the order in which loadItems relinks them.
        ServerSettings current = this.firstItem;

        while (current != null) {
            current.writeSettings(output);
            current = current.next;
        }
    }

    /**
     * The size is split into a byte 1 and size - 1: 3 entries write 1 and 2, which loadEntries
     * adds back to 3; an empty vector writes 0 and 0. Each entry is a two-element array of
     * strings, and size - 1 must fit in an unsigned byte.
     */
    public static void saveEntries(DataOutput output, Vector entries) throws IOException
    {
        output.writeByte(
                entries.size() == 0 ? 0 : 1);

        output.writeByte(entries.size() == 0 ? 0 : entries.size() - 1);

        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[])(Object[])entries.elementAt(i);
            output.writeUTF((String)entry[0]);
            output.writeUTF((String)entry[1]);
        }
    }

    /**
     * The first byte is read signed and the second unsigned, and their sum is the entry count:
     * bytes 1 and 255 give 256 entries. Entries are appended after whatever the vector already
     * holds, each as a new two-element array of strings.
     */
    public static void loadEntries(DataInput input, Vector entries) throws IOException
    {
        byte b1 = input.readByte();
        int b2 = input.readUnsignedByte();

        for (int i = 0; i < b1 + b2; i++) {
            Object[] entry = new Object[2];
            entry[0] = input.readUTF();
            entry[1] = input.readUTF();
            entries.addElement(entry);
        }
    }
}
