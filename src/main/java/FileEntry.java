// Abstraction of a file or folder
public final class FileEntry {
	public byte type = 2;
	public String name, path, label;
	// Location of file or folder as a string
	public String url;
	public String summary;
	// Size in bytes
	public long size = 0L;
	public long modified;
	// Index of the entry in the archive it lies in, -1 for a file of a file system
	public int index = -1;
	public boolean selected, marked;
	// Other boolean properties
	private byte flags = 0;
	
	/**
	 * Only url and type come from the caller; other strings start empty.
	 */
	public FileEntry(String url, byte type) {
		this.name = "";
		this.path = "";
		this.label = "";
		this.url = "";
		this.summary = "";
		this.modified = 0L;
		this.selected = false;
		this.marked = false;
		this.url = url;
		this.type = type;
	}
	
	/**
	 * Tests bit i of flags, so only 0 to 7 are meaningful.
	 */
	public final boolean hasFlag(byte i) {
		if ((this.flags >> i & 1) == 1) {
			return true;
		}
		return false;
	}
	
	public final void setFlag(byte i, boolean flag) {
		if (hasFlag(i) != flag) {
			this.flags = (byte)(this.flags ^ 1 << i);
		}
	}
	
	/**
	 * Type 1 marks a folder; new entries default to type 2.
	 */
	public final boolean isFolder() {
		if (this.type == 1) {
			return true;
		}
		return false;
	}
}
