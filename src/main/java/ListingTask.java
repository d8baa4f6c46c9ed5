/**
 * Runs a browser operation over the given entries.
 */
public final class ListingTask implements Task {

  /**
   * Where to follow progress and finish process.
   */
  private FileBrowser loader;

  private FileEntry[] items;

  private int kind;

  public ListingTask(final FileBrowser loader, final FileEntry[] items,
      final int kind) {
    this.loader = loader;
    this.items = items;
    this.kind = kind;
  }

  /**
   * Failures in archiveSelected are swallowed so that endStep and the refresh always run, even
   * after an interrupt.
   */
  public final void execute(final TaskContext2 ctx) throws Exception {
    try {
      ctx.beginStep();
      loader.archiveSelected(items, kind, ctx);
    } catch (final InterruptedException e) {
    } catch (final Exception e) {
    }
    ctx.endStep();
    FileBrowser.refresh(loader, kind, false);
  }
}
