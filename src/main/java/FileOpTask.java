public final class FileOpTask implements Task {
	private final FileSystem from, to;
	private final FileEntry[] entries;
	private final FileBrowser panel;
	private final boolean recursive;
	
	public FileOpTask(FileBrowser panel, FileSystem from, FileSystem to, FileEntry[] entries, boolean recursive) {
		this.panel = panel;
		this.from = from;
		this.to = to;
		this.entries = entries;
		this.recursive = recursive;
	}
	
	public final void execute(TaskContext2 context) {
		int fromIndex;
		int toIndex;
		fromIndex = -1;
		toIndex = -1;
		try {
			int index;
			// Find index of source fs
			for (index = 0; index <= FileBrowser.getFileSystems(panel).length - 1; index++) {
				if (FileBrowser.getFileSystems(panel)[index] == from) {
					fromIndex = index;
				}
			}
			// Find index of target fs
			for (index = 0; index <= FileBrowser.getFileSystems(panel).length - 1; index++) {
				if (FileBrowser.getFileSystems(panel)[index] == to) {
					toIndex = index;
				}
			}
			panel.copyWithOverwrite(to, from, this.entries, context, this.recursive);
			// One-shot flag: cleared before navigating so the jump happens once.
			if (FileBrowser.getApp(panel).systemJavaRequested) {
				FileBrowser.getApp(panel).systemJavaRequested = false;
				// Use the pane other than the source (the jar's; the target is the session)
				int newIndex = fromIndex == 0 ? 1 : 0;
				if (FileBrowser.getFileSystems(panel)[newIndex] == null) {
					FileBrowser.connectPhone(panel, newIndex);
				}
				panel.changeDirectory(newIndex, new StringBuffer().append("0:/System/java/").append(FileBrowser.getApp(panel).javaFolder).append("/").toString(), true, true);
				return;
			}
			// Refresh is skipped while the current pane shows an archive.
			if (!FileBrowser.getApp(panel).panels[FileBrowser.getApp(panel).tabs.selectedIndex].archiveShown) {
				if (toIndex != -1) {
					FileBrowser.refresh(panel, toIndex, true);
				}
				if (fromIndex != -1) {
					FileBrowser.refresh(panel, fromIndex, true);
				}
			}
			return;
		} catch (SecurityException e) {
			// Security or state restriction detected.
			FileBrowser.showAccessDeniedOf(panel, fromIndex);
			return;
		} catch (InterruptedException interruptedException) {
			// Operation was interrupted/cancelled.
			// Still refresh panels to reflect current state.
			try {
				// Panes still listed by the file manager are refreshed even though the copy
				// stopped part way.
				if (fromIndex != -1) {
					FileBrowser.refresh(panel, fromIndex, true);
				}
				if (toIndex != -1) {
					FileBrowser.refresh(panel, toIndex, true);
				}
				return;
			} catch (Exception exception1) {
				// Refresh failures during cancellation are ignored.
				return;
			}
		} catch (Exception exception) {
			// Any other error.
			FileBrowser.disconnectOf(panel, fromIndex);
			exception.printStackTrace();
			return;
		}
	}
}
