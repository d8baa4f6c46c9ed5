/*
 * A List that mirrors one page of a BrowserItem. refreshItems deletes every entry and appends the
 * keys of source.page in order, skipping null keys.
 */
import javax.microedition.lcdui.List;

public final class ItemList extends List {
   public BrowserItem source;

   public ItemList(String title, int listType, BrowserItem source) {
      super(title, listType);
      this.source = source;
   }

   public final void refreshItems() {
      // Nothing changes unless checked has an array for the current page.
      if (this.source != null && this.source.keys != null && this.source.checked != null && this.source.checked.length > this.source.page) {
         for(int i = this.size() - 1; i >= 0; --i) {
            this.delete(i);
         }

         int itemCount = this.source.checked[this.source.page].length;

         for(int i = 0; i < itemCount; ++i) {
            String key;
            if ((key = this.source.keys[this.source.page][i]) != null) {
               int appended = this.append(key, null);
               // In multi mode each item gets its checked state. Otherwise only a checked item is
               // selected.
               if (this.source.multi || this.source.checked[this.source.page][i]) {
                  this.setSelectedIndex(appended, this.source.checked[this.source.page][i]);
               }
            }
         }

         // In single mode, when count is above 50, a last entry made from lookupString(98) plus
         // "..." follows the keys.
         if (!this.source.multi && this.source.count > 50) {
            this.append(BrowserScreen.lookupString(98) + "...", null);
         }
      }

   }
}
