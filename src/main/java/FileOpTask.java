public final class FileOpTask implements Task {
	private final FileSystem from, to;
	private final FileEntry[] entries;
	private final FileManager panel;
	private final boolean recursive;
	
	public FileOpTask(FileManager panel, FileSystem from, FileSystem to, FileEntry[] entries, boolean recursive) {
		this.panel = panel;
		this.from = from;
		this.to = to;
		this.entries = entries;
		this.recursive = recursive;
	}
	
	public final void execute(TaskContext2 ld) {
		int fromIndex;
		int toIndex;
		fromIndex = -1;
		toIndex = -1;
		try {
			int index;
			// Find index of source fs
			for (index = 0; index <= FileManager.getFileSystems(panel).length - 1; index++) {
				if (FileManager.getFileSystems(panel)[index] == from) {
					fromIndex = index;
				}
			}
			// Find index of target fs
			for (index = 0; index <= FileManager.getFileSystems(panel).length - 1; index++) {
				if (FileManager.getFileSystems(panel)[index] == to) {
					toIndex = index;
				}
			}
			panel.copyWithOverwrite(to, from, this.entries, ld, this.recursive);
			// One-shot flag: cleared before navigating so the jump happens once.
			if (FileManager.getApp(panel).layoutB) {
				FileManager.getApp(panel).layoutB = false;
				// Use the pane other than the target
				int newIndex = toIndex == 0 ? 1 : 0;
				if (FileManager.getFileSystems(panel)[newIndex] == null) {
					FileManager.initStatic(panel, newIndex);
				}
				panel.changeDirectory(newIndex, new StringBuffer().append("0:/System/java/").append(FileManager.getApp(panel).bufferGraphics).append("/").toString(), true, true);
				return;
			}
			// Refresh is skipped while the current page is pressed; the cast requires that page to
			// be a ScrollBar.
			if (!((ScrollBar)FileManager.getApp(panel).currentPage[FileManager.getApp(panel).pageHistory.selected]).pressed) {
				if (toIndex != -1) {
					FileManager.refreshStatic(panel, toIndex, true);
				}
				if (fromIndex != -1) {
					FileManager.refreshStatic(panel, fromIndex, true);
				}
			}
			return;
		} catch (SecurityException e) {
			// Security or state restriction detected.
			FileManager.showAccessDeniedOf(panel, fromIndex);
			return;
		} catch (InterruptedException interruptedException) {
			// Operation was interrupted/cancelled.
			// Still refresh panels to reflect current state.
			try {
				// Panes still listed by the file manager are refreshed even though the copy
				// stopped part way.
				if (fromIndex != -1) {
					FileManager.refreshStatic(panel, fromIndex, true);
				}
				if (toIndex != -1) {
					FileManager.refreshStatic(panel, toIndex, true);
				}
				return;
			} catch (Exception exception1) {
				// Refresh failures during cancellation are ignored.
				return;
			}
		} catch (Exception exception) {
			// Any other error.
			FileManager.disconnectOf(panel, fromIndex);
			exception.printStackTrace();
			return;
		}
	}
}
