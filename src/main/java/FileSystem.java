/*
 * Abstract base for the storage back ends the file browser uses. Each subclass lists, opens,
 * copies, renames, deletes and creates entries at its own location. The optional operations have
 * default bodies.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class FileSystem {
	public abstract String getCurrentPath();

	public abstract String getRootPath();

	public abstract FileEntry resolveChild(FileEntry entry, String name);

	public abstract boolean isReadable(FileEntry entry);

	public abstract DataInputStream openInput(FileEntry entry, boolean flag);

	/**
	 * Returns null unless a subclass overrides it, so callers must handle a null stream.
	 */
	public DataOutputStream openOutput(FileEntry entry) {
		return null;
	}

	public abstract StreamSink openStream(FileEntry entry, boolean flag)
			throws Exception;

	public abstract void copyTo(FileEntry entry, StreamSink sink,
			TaskContext2 ctx, String path, int offset) throws Exception;

	/**
	 * Default does nothing; only file systems that can set permissions (FTP) override it.
	 */
	public void setPermissions(FileEntry entry, String permissions)
			throws Exception {
	}

	public abstract FileEntry[] listEntries(boolean refresh, boolean showHidden) throws Exception;

	public abstract void openFolder(String path, boolean fromRoots) throws Exception;

	public abstract void rename(FileEntry f, String newName) throws Exception;

	public abstract void delete(FileEntry f) throws Exception;

	/**
	 * -1 means the free space is unknown; a subclass that can measure it overrides this.
	 */
	public long getFreeSpace() {
		return -1L;
	}

	public abstract void setMode(byte onlyConnect);

	/**
	 * Does nothing by default, so attribute writes have no effect on a subclass that does not
	 * override this.
	 */
	public void writeAttributes(FileEntry entry) throws Exception {
	}

	public abstract void makeFolder(String name)
			throws Exception;

	public abstract void disconnect();
}
