/**
 * Runs one task step: between context.beginStep and context.endStep it asks the FileBrowser to
 * change to the entry given by index and name, passing fromRoots and false. Each execute repeats
 * the same change, since all four values are fixed at construction.
 */
public final class EntryExtractTask implements Task {
   private final int entryIndex;
   private final String entryName;
   private final boolean fromRoots;
   private final FileBrowser entryStore;

   public EntryExtractTask(FileBrowser entryStore, int entryIndex, String entryName, boolean fromRoots) {
      this.entryStore = entryStore;
      this.entryIndex = entryIndex;
      this.entryName = entryName;
      this.fromRoots = fromRoots;
   }

   /**
    * An interrupt during the step is reported with showAccessDeniedOf. Any other exception is
    * rethrown after endStep.
    */
   public final void execute(final TaskContext2 context) throws Exception {
      try {
         context.beginStep();
         this.entryStore.changeDirectory(this.entryIndex, this.entryName, this.fromRoots, false);
         context.endStep();
      } catch (InterruptedException e) {
         FileBrowser.showAccessDeniedOf(this.entryStore, this.entryIndex);
      } catch (Exception e) {
         // If endStep is itself interrupted, the first exception e still reaches the caller rather
         // than the interrupt.
         try {
            context.endStep();
         } catch (InterruptedException interrupted) {
            throw e;
         }
         throw e;
      }
   }
}
