package unnamed;

/**
 * One entry of a menu group: its action, its submenu and its text id.
 */
public final class MenuItem {
   public int x;
   public int y;
   public int textId;

   public MenuItem(int x, int y, int textId) {
      this.x = x;
      this.y = y;
      this.textId = textId;
   }

   public final StringBuffer getText() {
      return IndexedResources.getText(this.textId);
   }
}
