import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The file-manager engine: the file systems of the two panes, the settings, profiles and
 * templates, the text/archive session and the task queue.
 *
 * Work that may block runs off the event thread: listings, copies and deletes as Tasks on the
 * queue (one at a time), the operations of runOperation on a thread of their own, since they may
 * prompt. Every listing ends in changeDirectory, which hands the entries to the pane.
 */
public final class FileBrowser {
	public AppSettings settings;
	public Vector bookmarks;
	private final ConnectionController app;
	private final FileSystem[] fileSystems = new FileSystem[2];
	private TextLoader session;
	private final TaskQueue queue;
	// The entries remembered by copy for paste, with their pane and folder.
	private FileEntry[] clipboard;
	private int clipboardPane;
	private String clipboardPath;

	public FileBrowser(ConnectionController app) {
		this.app = app;
		this.settings = new AppSettings();
		try {
			this.settings.load(read("fm"));
		} catch (Exception e) {
		}

		this.queue = new TaskQueue(app);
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
		engine.app.showAlertText("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
	}

	public static void refreshStatic(FileBrowser engine, int index, boolean refresh) {
		try {
			if (engine.fileSystems[index] != null) {
				engine.changeDirectory(index, null, false, refresh);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The marked entries (hidden set) after the folder row, or null when none is marked.
	 */
	public static FileEntry[] filterSelectedOf(FileBrowser engine, FileEntry[] entries) {
		Vector marked = new Vector();
		for (int i = 1; entries != null && i < entries.length; i++) {
			if (entries[i].hidden) {
				marked.addElement(entries[i]);
			}
		}

		if (marked.isEmpty()) {
			return null;
		}

		FileEntry[] result = new FileEntry[marked.size()];
		marked.copyInto(result);
		return result;
	}

	/**
	 * The Siemens file API when the phone has it, JSR-75 otherwise.
	 */
	public static void initStatic(FileBrowser engine, int index) {
		engine.fileSystems[index] = PlatformDetector.classExists("com.siemens.mp.io.file.FileConnection") ? (FileSystem)new LocalFileSystem() : new FileManager();
	}

	public static void disconnectOf(FileBrowser engine, int index) {
		if (index != -1) {
			engine.operate(null, null, index, 5);
		}
	}

	public static void copyStatic(FileBrowser engine, FileSystem from, FileSystem to, FileEntry[] entries, boolean overwrite) {
		engine.queue.submit(new FileOpTask(engine, from, to, entries, overwrite));
	}

	public static void saveImages(FileSystem fs) {
	}

	private static DataInputStream read(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void write(String name, ByteArrayOutputStream data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] record = data.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void saveSettings() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			this.settings.save(new DataOutputStream(data));
		} catch (Exception e) {
		}

		write("fm", data);
	}

	/**
	 * The templates; an empty store reads as an empty list.
	 */
	public void loadBookmarks() {
		if (this.bookmarks == null) {
			this.bookmarks = new Vector();
			try {
				AppSettings.loadEntries(read("shb"), this.bookmarks);
			} catch (Exception e) {
			}
		}
	}

	public void saveBookmarks() {
		if (this.bookmarks != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				AppSettings.saveEntries(new DataOutputStream(data), this.bookmarks);
			} catch (Exception e) {
			}

			write("shb", data);
		}
	}

	public void updateProfile(ServerSettings profile, boolean remove) {
		if (remove) {
			this.settings.removeItem(profile);
		} else {
			this.settings.addItem(profile);
		}

		this.saveSettings();
	}

	public void connect(ServerSettings profile, int index) {
	}

	/**
	 * Stores the settings and relists the connected panes, which picks up the hidden/read-only
	 * choice and the cache size.
	 */
	public void applySettings(AppSettings settings) {
		this.settings = settings;
		this.saveSettings();
		for (int i = 0; i < this.fileSystems.length; i++) {
			if (this.fileSystems[i] != null) {
				this.fileSystems[i].setMode(settings.type);
				this.runOperation(null, null, i, 7);
			}
		}
	}

	public void applyEditorSettings(String encoding, byte encodingIndex, boolean autoBackup, boolean largeInput, boolean openInOpera, String fontName, int fontSize) {
		this.settings.encoding = encoding;
		this.settings.sortOrder = encodingIndex;
		this.settings.autoBackup = autoBackup;
		this.settings.largeInput = largeInput;
		this.settings.openInOpera = openInOpera;
		this.settings.label = fontName;
		this.settings.size = fontSize;
		this.saveSettings();
	}

	/**
	 * Reads the entry into the session, which decodes it (see copyWithOverwrite). An entry of the
	 * archive shown in the pane (index set) is read from the session itself; any other file starts
	 * a new session.
	 */
	public void openEntry(FileEntry entry, int index, boolean external) {
		FileSystem from = this.fileSystems[index];
		if (entry.index != -1) {
			from = this.session;
		} else {
			this.session = new TextLoader(this, entry, from, this.settings);
		}

		this.queue.submit(new FileOpTask(this, from, this.session, new FileEntry[]{entry}, false));
	}

	public void openPath(int index, String path, boolean flush) {
		this.queue.submit(new EntryExtractTask(this, index, path, flush));
	}

	/**
	 * Goes to the parent folder; a pane showing an archive goes back to the folder's listing.
	 */
	public void navigateBack(int index) {
		this.queue.submit(new EntryExtractTask(this, index, this.app.panels[index].pressed ? null : "..", false));
	}

	public void refreshCurrent() {
		refreshStatic(this, this.app.tabs.selectedIndex, true);
	}

	/**
	 * Goes to path (null stays) and lists the folder into the pane, which then no longer shows an
	 * archive. An FTP pane is titled by its file system's label, a local one by its folder.
	 */
	public void changeDirectory(int index, String path, boolean flush, boolean refresh) throws Exception {
		FileSystem fs = this.fileSystems[index];
		fs.createFolder(path, flush);
		FileBrowser2 panel = this.app.panels[index];
		panel.pressed = false;
		this.app.setPanelEntries(index, fs.listEntries(refresh, this.settings.hideTitles), panel.pathMode ? fs.getCurrentPath() : null);
	}

	public void clearCache(String scheme) {
	}

	/**
	 * A new session holding the text; without a name it is a new text, shown in the viewer.
	 */
	public void createFile(boolean replace, String name, int index, char[] data) {
		this.session = new TextLoader(this, new FileEntry(name == null ? "new.txt" : name, (byte)2), null, this.settings);
		this.session.text = data;
		if (name == null) {
			this.app.onDataReceived(data, 0, this.session.file.url, false);
		}
	}

	/**
	 * Drops the text; an archive the pane shows stays in the session.
	 */
	public void closeText() {
		this.session.text = null;
	}

	public void stopLoading() {
		this.loadBookmarks();
	}

	public void editRange(int start, int end) {
		this.postAction((byte)1, start, end);
	}

	/**
	 * The editor's prompts and saves run on a thread of their own (FileOperationThread), since
	 * they may ask the user.
	 */
	public void postAction(byte mode, int index, int argument) {
		new FileOperationThread(this, mode, index, argument).start();
	}

	/**
	 * Writes the text into the pane's folder under its name, or under a name asked for (save as).
	 */
	public void saveText(int index, boolean saveAs, boolean images) {
		this.postAction((byte)(saveAs ? 3 : 2), index, 0);
	}

	public void pack(FileEntry[] entries, int index) {
	}

	public void copy(FileEntry[] entries, int index) {
		this.clipboard = filterSelectedOf(this, entries);
		if (this.clipboard != null) {
			this.clipboardPane = index;
			this.clipboardPath = this.fileSystems[index].getRootPath();
		}
	}

	public void paste(int index) {
		this.queue.submit(new CopyTask(this, this.clipboardPath, this.clipboard, this.clipboardPane, index, false));
	}

	/**
	 * Copies or moves the marked entries of pane index into the other pane.
	 */
	public void transfer(int index, FileEntry[] entries, String path, boolean move) {
		this.queue.submit(new CopyTask(this, path, entries, index, 1 - index, move));
	}

	public void delete(final FileEntry[] entries, final int index) {
		final FileEntry[] marked = filterSelectedOf(this, entries);
		new Thread() {
			public void run() {
				if (marked == null) {
					FileBrowser.this.app.showAlertText("Не выбранно ни одного файла");
				} else if (FileBrowser.this.app.showConfirm("Удалить выбранные файлы (" + marked.length + ")?") == 1) {
					FileBrowser.this.queue.submit(new FileTask(FileBrowser.this, entries, index));
				}
			}
		}.start();
	}

	/**
	 * Writes the entry's hidden and read-only attributes (flags 2 and 1) to the file; the listed
	 * entry already carries them.
	 */
	public void makeDirectory(FileEntry entry, int index) throws Exception {
		this.fileSystems[index].refresh(entry);
	}

	/**
	 * Starts the operation on a thread of its own: 1 rename, 2 make a folder, 5 disconnect, 6
	 * connect the phone's file system, 7 refresh. The ones that take entries instead of an entry
	 * (0 chmod on an FTP server, 8 HTTP download) are not done here.
	 */
	public void runOperation(final FileEntry entry, final FileEntry[] entries, final int index, final int operation) {
		new Thread() {
			public void run() {
				FileBrowser.this.operate(entry, entries, index, operation);
			}
		}.start();
	}

	private void operate(FileEntry entry, FileEntry[] entries, int index, int operation) {
		FileSystem fs = this.fileSystems[index];
		FileBrowser2 panel = this.app.panels[index];
		String name;
		try {
			switch (operation) {
				case 1:
					name = this.app.promptText("Переименовать", entry.url, false);
					if (name == null || name.length() == 0) {
						return;
					}

					fs.rename2(entry, name);
					break;
				case 2:
					name = this.app.promptText("Создать папку", "", false);
					if (name == null || name.length() == 0) {
						return;
					}

					fs.changeDirectory(name);
					break;
				case 5:
					if (fs != null) {
						fs.close3();
					}

					this.fileSystems[index] = null;
					panel.pathMode = false;
					panel.pressed = false;
					this.app.setPanelEntries(index, null, null);
					return;
				case 6:
					if (fs != null) {
						fs.close3();
					}

					initStatic(this, index);
					panel.pathMode = false;
					this.changeDirectory(index, null, false, true);
					this.app.app.setScreen(this.app.tabs.getCanvas());
					return;
				case 7:
					break;
				default:
					return;
			}

			this.changeDirectory(index, null, false, true);
		} catch (SecurityException e) {
			showAccessDeniedOf(this, index);
		} catch (Exception e) {
			this.app.showAlertText(e.getMessage());
		}
	}

	public void runTask(TaskContext context) {
		this.queue.cancel();
	}

	public void archiveSelected(FileEntry[] entries, int index, TaskContext2 context) {
	}

	public FileEntry getEntryInfo(FileEntry entry, int index) {
		return this.fileSystems[index].resolveChild(entry, null);
	}

	public long getFreeSpace(int index) {
		return this.fileSystems[index].getFreeSpace();
	}

	public String formatPermissions(String permissions, boolean asNumber) {
		return permissions;
	}

	public void copyEntriesInto(FileSystem to, FileSystem from, FileEntry[] entries, TaskContext2 context, String path, int index, boolean move) throws Exception {
		this.copyAll(to, from, entries, context, path, true, move);
	}

	/**
	 * Used for the session: reading a file into it (openEntry) shows an archive's entries in the
	 * pane, a text in the viewer, or an image in the pane; saving it writes it out.
	 */
	public void copyWithOverwrite(FileSystem to, FileSystem from, FileEntry[] entries, TaskContext2 context, boolean recursive) throws Exception {
		this.copyAll(to, from, entries, context, null, false, false);
		if (to == this.session) {
			int index = this.app.tabs.selectedIndex;
			if ((entries[0].hasFlag((byte)5) || entries[0].hasFlag((byte)6)) && this.session.archive != null) {
				this.app.setPanelEntries(index, this.session.listEntries(true), entries[0].url);
			} else if (this.session.text != null) {
				this.app.onDataReceived(this.session.text, 0, this.session.file.url, false);
			}

			this.app.panels[index].repaint();
		}
	}

	/**
	 * Copies each entry from one file system (from the folder path, or its current one) into the
	 * current folder of the other, replacing a file of the same name (when the user agrees, if
	 * asked), and deletes the source on a move. A failed entry is reported and the rest go on;
	 * cancel and refusal end the copy.
	 */
	private void copyAll(FileSystem to, FileSystem from, FileEntry[] entries, TaskContext2 context, String path, boolean ask, boolean move) throws Exception {
		for (int i = 0; i < entries.length; i++) {
			FileEntry entry = entries[i];
			try {
				if (to.isReadable(entry)) {
					if (ask && this.app.showConfirm("Файл " + entry.url + " уже существует. Заменить?") != 1) {
						continue;
					}

					to.delete2(entry);
				}

				context.pauseWithMessage(0L, entry.url);
				StreamSink sink = to.openStream(entry, true);
				try {
					from.copyTo(entry, sink, context, path, entry.index);
				} finally {
					sink.close();
				}

				if (move) {
					from.delete2(entry);
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (SecurityException e) {
				throw e;
			} catch (Exception e) {
				this.app.showAlertText(e.getMessage());
			}
		}
	}

	public void reconnect(int index) {
		refreshStatic(this, index, true);
	}

	public void deleteEntries(FileEntry[] entries, int index) throws Exception {
		try {
			for (int i = 0; i < entries.length; i++) {
				this.fileSystems[index].delete2(entries[i]);
			}
		} catch (Exception e) {
			this.app.showAlertText(e.getMessage());
		}

		refreshStatic(this, index, true);
	}
}
