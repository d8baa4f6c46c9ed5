import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
	// Set by openEntry: the file goes to the browser's bookmarks instead of the viewer.
	private boolean external;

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

	public static void refresh(FileBrowser engine, int index, boolean refresh) {
		try {
			if (engine.fileSystems[index] != null) {
				engine.changeDirectory(index, null, false, refresh);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The marked entries (selected set) after the folder row, or null when none is marked.
	 */
	public static FileEntry[] filterSelectedOf(FileBrowser engine, FileEntry[] entries) {
		Vector marked = new Vector();
		for (int i = 1; entries != null && i < entries.length; i++) {
			if (entries[i].selected) {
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
	public static void connectPhone(FileBrowser engine, int index) {
		engine.fileSystems[index] = PlatformDetector.classExists("com.siemens.mp.io.file.FileConnection") ? new LocalFileSystem() : new FileManager();
	}

	public static void disconnectOf(FileBrowser engine, int index) {
		if (index != -1) {
			engine.operate(null, null, index, 5);
		}
	}

	public static void submitCopy(FileBrowser engine, FileSystem from, FileSystem to, FileEntry[] entries, boolean overwrite) {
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

	/**
	 * Connects the pane to the profile's FTP server on a thread of its own (passive mode, the
	 * anonymous login's password and the cache size from the settings) and lists the folder the
	 * profile was last in. The pane's old connection is closed first, so a failed connect leaves
	 * it not connected.
	 */
	public void connect(final ServerSettings profile, final int index) {
		new Thread() {
			public void run() {
				FileBrowser engine = FileBrowser.this;
				engine.operate(null, null, index, 5);
				try {
					profile.passive = engine.settings.passiveMode;
					engine.fileSystems[index] = new RemoteFileSystem(profile, engine.settings.anonymousPassword, engine.settings.cacheSize);
					engine.app.panels[index].pathMode = true;
					engine.changeDirectory(index, profile.remotePath.length() == 0 ? null : profile.remotePath, false, true);
				} catch (Exception e) {
					engine.app.showAlertText(e.getMessage());
				}
			}
		}.start();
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
				this.fileSystems[i].setMode(settings.cacheSize);
				if (this.fileSystems[i] instanceof RemoteFileSystem) {
					((RemoteFileSystem)this.fileSystems[i]).setPassiveMode(settings.passiveMode);
				}

				this.runOperation(null, null, i, 7);
			}
		}
	}

	public void applyEditorSettings(String encoding, byte encodingIndex, boolean autoBackup, boolean largeInput, boolean openInOpera, String fontName, int fontSize) {
		this.settings.encoding = encoding;
		this.settings.encodingIndex = encodingIndex;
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

		this.external = external;
		this.queue.submit(new FileOpTask(this, from, this.session, new FileEntry[]{entry}, false));
	}

	public void openPath(int index, String path, boolean flush) {
		this.queue.submit(new EntryExtractTask(this, index, path, flush));
	}

	/**
	 * Goes to the parent folder; a pane showing an archive goes back to the folder's listing.
	 */
	public void navigateBack(int index) {
		this.queue.submit(new EntryExtractTask(this, index, this.app.panels[index].archiveShown ? null : "..", false));
	}

	public void refreshCurrent() {
		refresh(this, this.app.tabs.selectedIndex, true);
	}

	/**
	 * Goes to path (null stays) and lists the folder into the pane, which then no longer shows an
	 * archive. An FTP pane is titled by its file system's label, a local one by its folder.
	 */
	public void changeDirectory(int index, String path, boolean flush, boolean refresh) throws Exception {
		FileSystem fs = this.fileSystems[index];
		fs.openFolder(path, flush);
		FileBrowser2 panel = this.app.panels[index];
		panel.archiveShown = false;
		this.app.setPanelEntries(index, fs.listEntries(refresh, this.settings.showHidden), panel.pathMode ? fs.getCurrentPath() : null);
	}

	/**
	 * "ftp" drops the folder listings the FTP panes keep, all but the one shown.
	 */
	public void clearCache(String scheme) {
		for (int i = 0; scheme.equals("ftp") && i < this.fileSystems.length; i++) {
			if (this.fileSystems[i] instanceof RemoteFileSystem) {
				this.fileSystems[i].setMode(this.settings.cacheSize);
			}
		}
	}

	/**
	 * A new text in the session: without a name it is a new text ("new.txt"), shown in the viewer
	 * at the position index; with one it is saved into the selected pane's folder, asking the name
	 * and before replacing a file unless replace is set. A forced encoding (UTF-8 for the bookmark
	 * file) serves this text only.
	 */
	public void createFile(boolean replace, String name, int index, char[] data) {
		this.session = new TextLoader(this, new FileEntry(name == null ? "new.txt" : name, (byte)2), null, this.settings);
		ConnectionController.lastMenuAction = -1;
		this.session.text = data;
		if (name == null) {
			this.app.showText(data, index, this.session.file.url, false);
		} else {
			new FileOperationThread(this, replace ? (byte)2 : (byte)3, this.app.tabs.selectedIndex, 0).start();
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
		this.queue.submit(new ListingTask(this, entries, index));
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
	public void writeAttributes(FileEntry entry, int index) throws Exception {
		this.fileSystems[index].writeAttributes(entry);
	}

	/**
	 * Starts the operation on a thread of its own: 0 chmod on an FTP server, 1 rename, 2 make a
	 * folder, 5 disconnect, 6 connect the phone's file system (its canvas is shown unless the
	 * browser asked for the templates), 7 refresh, 8 HTTP download of the entries.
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
				case 0:
					name = this.app.promptText("Chmod", this.formatPermissions(entry.name, false), false);
					if (name == null || name.length() == 0) {
						return;
					}

					fs.setPermissions(entry, this.formatPermissions(name, true));
					break;
				case 1:
					name = this.app.promptText("Переименовать", entry.url, false);
					if (name == null || name.length() == 0) {
						return;
					}

					fs.rename(entry, name);
					break;
				case 2:
					name = this.app.promptText("Создать папку", "", false);
					if (name == null || name.length() == 0) {
						return;
					}

					fs.makeFolder(name);
					break;
				case 5:
					if (fs != null) {
						fs.disconnect();
					}

					this.fileSystems[index] = null;
					panel.pathMode = false;
					panel.archiveShown = false;
					this.app.setPanelEntries(index, null, null);
					return;
				case 6:
					if (fs != null) {
						fs.disconnect();
					}

					connectPhone(this, index);
					panel.pathMode = false;
					this.changeDirectory(index, null, false, true);
					if (!PageWindow.templateMode) {
						this.app.app.setScreen(this.app.tabs.getCanvas());
					}
					return;
				case 7:
					break;
				case 8:
					this.download(entries, index);
					return;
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

	/**
	 * Op 8, as a task (the progress box cancels it): each entry's address (path) is read into the
	 * file of its name (url) in its folder (label); a file already there is continued when the
	 * server allows ranges, else written anew. The browser is told the last failure, or the last
	 * file saved.
	 */
	private void download(final FileEntry[] entries, final int index) {
		boolean queued = this.queue.submit(new Task() {
			public void execute(TaskContext2 context) {
				FileSystem to = FileBrowser.this.fileSystems[index];
				boolean failed = false;
				String detail = "";
				for (int i = 0; i < entries.length; i++) {
					FileEntry entry = entries[i];
					try {
						entry.size = to.isReadable(entry) ? to.resolveChild(entry, null).size : 0L;
						HttpDownloader from = new HttpDownloader(entry.path, entry);
						try {
							if (!from.isReadable(entry) && entry.size > 0L) {
								to.delete(entry);
								entry.size = 0L;
							}

							context.updateProgress(entry.size, entry.size + from.resolveChild(new FileEntry(entry.url, (byte)0), null).size, entry.url);
							context.pauseWithMessage(entry.size, entry.url);
							copyEntry(to, from, entry, context, null, (int)entry.size);
						} finally {
							from.disconnect();
						}

						if (!failed) {
							detail = entry.url;
						}
					} catch (InterruptedException e) {
						failed = true;
						break;
					} catch (Exception e) {
						failed = true;
						detail = entry.url + '\n' + e.getMessage();
					}
				}

				refresh(FileBrowser.this, index, true);
				FileBrowser.this.app.app.showResult(failed, detail);
			}
		});
		if (!queued) {
			this.app.app.showResult(true, "");
		}
	}

	public void cancelTask(TaskContext context) {
		this.queue.cancel();
	}

	/**
	 * Packs the marked files of the pane into a zip in its folder, under a name the user gives:
	 * each file deflated, with a data descriptor after its data, then the central directory and
	 * the end record with no comment. Names are in the code page InflatingZipReader reads. A file
	 * that cannot be read is reported and left out; a cancel leaves the zip as far as written.
	 */
	public void archiveSelected(FileEntry[] entries, int index, TaskContext2 context) throws Exception {
		FileEntry[] marked = filterSelectedOf(this, entries);
		if (marked == null) {
			this.app.showAlertText("Не выбранно ни одного файла");
			return;
		}

		String name = marked[0].url;
		int dot = name.lastIndexOf('.');
		name = this.app.promptText("Запаковать", (dot > 0 ? name.substring(0, dot) : name) + ".zip", false);
		if (name == null || name.length() == 0) {
			return;
		}

		FileSystem fs = this.fileSystems[index];
		FileEntry zip = new FileEntry(name, (byte)2);
		if (fs.isReadable(zip)) {
			if (this.app.showConfirm("Файл " + name + " уже существует. Заменить?") != 1) {
				return;
			}

			fs.delete(zip);
		}

		OutputStream out = fs.openOutput(zip);
		if (out == null) {
			this.app.showAlertText("Невозможно создать\nНеправильное имя");
			return;
		}

		ByteArrayOutputStream directory = new ByteArrayOutputStream();
		byte[] buffer = new byte[15360];
		byte[] packed = new byte[5120];
		long offset = 0;
		int count = 0;
		try {
			for (int i = 0; i < marked.length; i++) {
				FileEntry file = marked[i];
				context.pauseWithMessage(0L, file.url);
				DataInputStream in = file.isFolder() ? null : fs.openInput(file, true);
				if (in == null) {
					this.app.showAlertText("Не могу запаковать " + file.url);
					continue;
				}

				ZipEntryData entry = new ZipEntryData(file.url);
				entry.setMethod(8);
				entry.setTime(fs.resolveChild(file, null).modified);
				context.updateProgress(0L, file.size, file.url);
				byte[] label = encodeName(file.url);
				writeEntryHeader(out, entry, label, -1L);
				Crc32 crc = new Crc32();
				ZlibCompressor deflater = new ZlibCompressor(-1, true);
				long size = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					crc.update(buffer, 0, read);
					deflater.setInput(buffer, 0, read);
					while (!deflater.needsInput()) {
						out.write(packed, 0, deflater.deflate(packed, 0, packed.length));
					}

					context.pause(size += read);
				}

				in.close();
				deflater.finish();
				while (!deflater.finished()) {
					out.write(packed, 0, deflater.deflate(packed, 0, packed.length));
				}

				entry.setCrc(crc.getValue());
				entry.setSize(size);
				entry.setCompressedSize(deflater.totalOut);
				writeLittle(out, 0x08074b50L, 4);
				writeLittle(out, entry.getCrc(), 4);
				writeLittle(out, entry.getCompressedSize(), 4);
				writeLittle(out, size, 4);
				writeEntryHeader(directory, entry, label, offset);
				offset += 30 + label.length + entry.getCompressedSize() + 16;
				count++;
			}

			directory.writeTo(out);
			writeLittle(out, 0x06054b50L, 4);
			writeLittle(out, 0L, 4);
			writeLittle(out, count, 2);
			writeLittle(out, count, 2);
			writeLittle(out, directory.size(), 4);
			writeLittle(out, offset, 4);
			writeLittle(out, 0L, 2);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			this.app.showAlertText(e.getMessage());
		} finally {
			out.close();
		}
	}

	/**
	 * A local header (offset -1), whose crc and sizes follow the data in a descriptor (flag 8), or
	 * a central directory header pointing at the local one at offset; then the name.
	 */
	private static void writeEntryHeader(OutputStream out, ZipEntryData entry, byte[] name, long offset) throws IOException {
		boolean local = offset == -1L;
		writeLittle(out, local ? 0x04034b50L : 0x02014b50L, 4);
		if (!local) {
			writeLittle(out, 20L, 2);
		}

		writeLittle(out, 20L, 2);
		writeLittle(out, 8L, 2);
		writeLittle(out, entry.method, 2);
		writeLittle(out, entry.getDosTime(), 4);
		writeLittle(out, local ? 0L : entry.getCrc(), 4);
		writeLittle(out, local ? 0L : entry.getCompressedSize(), 4);
		writeLittle(out, local ? 0L : entry.getSize(), 4);
		writeLittle(out, name.length, 2);
		// The extra field's length; a central header adds the comment length, disk, attributes.
		writeLittle(out, 0L, local ? 2 : 12);
		if (!local) {
			writeLittle(out, offset, 4);
		}

		out.write(name);
	}

	private static void writeLittle(OutputStream out, long value, int length) throws IOException {
		for (int i = 0; i < length; i++) {
			out.write((int)(value >>> 8 * i));
		}
	}

	/**
	 * The name in code page 866 (Cyrillic letters, Ё and ё); other characters above ASCII become
	 * '?'.
	 */
	private static byte[] encodeName(String name) {
		byte[] bytes = new byte[name.length()];
		for (int i = 0; i < bytes.length; i++) {
			int c = name.charAt(i);
			if (c >= 0x410 && c < 0x440) {
				c -= 0x410 - 128;
			} else if (c >= 0x440 && c < 0x450) {
				c -= 0x440 - 224;
			} else if (c == 0x401 || c == 0x451) {
				c = c == 0x401 ? 240 : 241;
			} else if (c >= 128) {
				c = '?';
			}

			bytes[i] = (byte)c;
		}

		return bytes;
	}

	public FileEntry getEntryInfo(FileEntry entry, int index) {
		return this.fileSystems[index].resolveChild(entry, null);
	}

	public long getFreeSpace(int index) {
		return this.fileSystems[index].getFreeSpace();
	}

	/**
	 * FTP permissions as the user sees them: "rw-r--r--", or "644" when chmod is set as a number;
	 * as the number SITE CHMOD takes when asNumber. A number stays as it is.
	 */
	public String formatPermissions(String permissions, boolean asNumber) {
		if (permissions.length() != 9 || !(asNumber || this.settings.chmodAsNumber)) {
			return permissions;
		}

		int mode = 0;
		for (int i = 0; i < 9; i++) {
			mode = mode * 2 + ("rwxrwxrwx".charAt(i) == permissions.charAt(i) ? 1 : 0);
		}

		return Integer.toString(mode, 8);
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
			} else if (this.external) {
				this.app.importBookmarks(this.session.text);
			} else if (this.session.text != null) {
				this.app.showText(this.session.text, 0, this.session.file.url, false);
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

					to.delete(entry);
				}

				context.updateProgress(0L, from.resolveChild(entry, path).size, entry.url);
				context.pauseWithMessage(0L, entry.url);
				copyEntry(to, from, entry, context, path, entry.index);

				if (move) {
					from.delete(entry);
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

	/**
	 * Writes one entry of from (read from the folder path, at offset) into to.
	 */
	private static void copyEntry(FileSystem to, FileSystem from, FileEntry entry, TaskContext2 context, String path, int offset) throws Exception {
		StreamSink sink = to.openStream(entry, true);
		try {
			from.copyTo(entry, sink, context, path, offset);
			// An empty source writes nothing; its file is made here.
			sink.write(new byte[0], 0, 0);
		} finally {
			sink.close();
		}
	}

	public void relist(int index) {
		refresh(this, index, true);
	}

	/**
	 * A failed entry is reported and the others are still deleted.
	 */
	public void deleteEntries(FileEntry[] entries, int index) throws Exception {
		for (int i = 0; i < entries.length; i++) {
			try {
				this.fileSystems[index].delete(entries[i]);
			} catch (Exception e) {
				this.app.showAlertText(e.getMessage());
			}
		}

		refresh(this, index, true);
	}
}
