package unnamed;

/**
 * One entry of a menu group: its action, the submenu it opens and its text id.
 */
public final class MenuItem {
   public int action;
   public int target;
   public int textId;

   /**
    * Stores the three values as given; nothing is checked or converted.
    */
   public MenuItem(int action, int target, int textId) {
      this.action = action;
      this.target = target;
      this.textId = textId;
   }

   /**
    * Looks the text up by textId on every call.
    */
   public final StringBuffer getText() {
      return IndexedResources.getText(this.textId);
   }
}
