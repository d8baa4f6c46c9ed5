import java.util.Vector;

/**
 * The file-manager engine: the file systems of the two panes, the settings, profiles and
 * templates, the text/archive session and the task queue.
 */
public final class FileBrowser {
	public AppSettings settings;
	public Vector bookmarks;
	private final ConnectionController app;
	private final FileSystem[] fileSystems = new FileSystem[2];
	private TextLoader session;

	public FileBrowser(ConnectionController app) {
		this.app = app;
		this.settings = new AppSettings();
	}

	public static ConnectionController getApp(FileBrowser engine) {
		return engine.app;
	}

	public static TextLoader getEditorSession(FileBrowser engine) {
		return engine.session;
	}

	public static FileSystem[] getFileSystems(FileBrowser engine) {
		return engine.fileSystems;
	}

	public static FileSystem getSessionFs(FileBrowser engine) {
		return engine.session;
	}

	public static void showAccessDeniedOf(FileBrowser engine, int index) {
	}

	public static void refreshStatic(FileBrowser engine, int index, boolean keepCursor) {
	}

	public static FileEntry[] filterSelectedOf(FileBrowser engine, FileEntry[] entries) {
		return entries;
	}

	public static void initStatic(FileBrowser engine, int index) {
	}

	public static void disconnectOf(FileBrowser engine, int index) {
	}

	public static void copyStatic(FileBrowser engine, FileSystem from, FileSystem to, FileEntry[] entries, boolean overwrite) {
	}

	public static void saveImages(FileSystem fs) {
	}

	public void loadBookmarks() {
	}

	public void saveBookmarks() {
	}

	public void updateProfile(ServerSettings profile, boolean remove) {
	}

	public void connect(ServerSettings profile, int index) {
	}

	public void applySettings(AppSettings settings) {
	}

	public void applyEditorSettings(String encoding, byte encodingIndex, boolean autoBackup, boolean largeInput, boolean openInOpera, String fontName, int fontSize) {
	}

	public void openEntry(FileEntry entry, int index, boolean external) {
	}

	public void openPath(int index, String path, boolean hidden) {
	}

	public void navigateBack(int index) {
	}

	public void refreshCurrent() {
	}

	public void changeDirectory(int index, String path, boolean a, boolean b) {
	}

	public void clearCache(String scheme) {
	}

	public void createFile(boolean replace, String name, int index, char[] data) {
	}

	public void closeText() {
	}

	public void stopLoading() {
	}

	public void editRange(int start, int end) {
	}

	public void postAction(byte mode, int index, int argument) {
	}

	public void saveText(int index, boolean a, boolean b) {
	}

	public void pack(FileEntry[] entries, int index) {
	}

	public void copy(FileEntry[] entries, int index) {
	}

	public void paste(int index) {
	}

	public void transfer(int index, FileEntry[] entries, String path, boolean move) {
	}

	public void delete(FileEntry[] entries, int index) {
	}

	public void makeDirectory(FileEntry entry, int index) {
	}

	public void runOperation(FileEntry entry, String name, int operation, int index) {
	}

	public void runBatch(String path, FileEntry[] entries, int operation, int index) {
	}

	public void runTask(TaskContext context) {
	}

	public void archiveSelected(FileEntry[] entries, int index, TaskContext2 context) {
	}

	public FileEntry getEntryInfo(FileEntry entry, int index) {
		return entry;
	}

	public long getFreeSpace(int index) {
		return -1;
	}

	public String formatPermissions(String permissions, boolean asNumber) {
		return permissions;
	}

	public void copyEntriesInto(FileSystem from, FileSystem to, FileEntry[] entries, TaskContext2 context, String path, int index, boolean move) throws Exception {
	}

	public void copyWithOverwrite(FileSystem to, FileSystem from, FileEntry[] entries, TaskContext2 context, boolean recursive) throws Exception {
	}

	public void reconnect(int index) {
	}

	public void deleteEntries(FileEntry[] entries, int index) throws Exception {
	}
}
