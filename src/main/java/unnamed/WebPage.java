package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class WebPage
{
   private MainCanvas host;
   Menu activeChild;
   WebPage parent;
   WebPage next;
   private Command2 leftSoftKey;
   private Command2 focusItem;
   Menu dialog;
   Vector items;
   private Hashtable cache;
   int focusIndex;
   Settings layout;
   private byte state;
   byte mode;
   String label;
   int focusIndex2;
   private int level;
   BaseScreen listener;
   Object tag;
   byte[] data;
   private Image icon;
   private Image iconDisabled;
   private short cursor;
   private byte slideDir;
   private boolean leftDragActive;
   private boolean dirty;
   private boolean active;
   private boolean dirty2;
   private boolean jumpScroll;
   private int keyRepeat;
   private int lastIndex;
   private static long eventTime;
   private int initialX;
   private int barWidth;
   private byte align;
   private int barHeight;
   private int index;
   private boolean gestureDone;
   private byte anchor;
   private byte commandArg;
   private Object commandData;
   private byte hoverIndex;
   private byte focusState;
   private Object owner;
   private byte layoutMode;
   public byte displayMode;
   private MediaItem currentItem;
   private Command2 altLeftKey;
   private Command2 altRightKey;
   private static int[] palette;
   
   static {
      MultiME.classLoaded("i");
      eventTime = 0L;
      palette = new int[] {
         15398647, 14872055, 14149879, 14084087,
         16777215, 6334422, 1586291, 2895156,
         2500654, 2303275, 2369068, 2763827,
         3487552, 5921634
      };
      
      int[] colors = new int[] {
         13486537, 3552822, 16777215, 8553090, 8553090
      };
   }
   
   public WebPage() {
      // This constructor leaves items null, and getItemAt treats a null list as empty.
      this.host = null;
      this.activeChild = null;
      this.parent = null;
      this.next = null;
      this.leftSoftKey = null;
      this.focusItem = null;
      this.dialog = null;
      this.cache = new Hashtable();
      this.focusIndex = -1;
      this.layout = null;
      this.mode = 0;
      this.label = null;
      this.focusIndex2 = 0;
      this.level = 1;
      this.listener = null;
      this.tag = null;
      this.data = null;
      this.icon = null;
      this.iconDisabled = null;
      this.leftDragActive = false;
      this.dirty = false;
      this.active = false;
      this.dirty2 = false;
      this.jumpScroll = false;
      this.keyRepeat = 0;
      this.lastIndex = 0;
      this.initialX = 0;
      this.barWidth = 0;
      this.barHeight = 0;
      this.index = 0;
      this.gestureDone = false;
      this.anchor = -1;
      this.commandArg = -1;
      this.commandData = null;
      this.hoverIndex = -1;
      this.focusState = -1;
      this.owner = null;
      this.layoutMode = 0;
      this.currentItem = null;
      this.altLeftKey = null;
      this.altRightKey = null;
   }
   
   public WebPage(MainCanvas canvas) {
      this(canvas, (byte)0);
   }
   
   public WebPage(MainCanvas mC, byte mode) {
      this.host = null;
      this.activeChild = null;
      this.parent = null;
      this.next = null;
      this.leftSoftKey = null;
      this.focusItem = null;
      this.dialog = null;
      this.cache = new Hashtable();
      this.focusIndex = -1;
      this.layout = null;
      this.mode = 0;
      this.label = null;
      this.focusIndex2 = 0;
      this.level = 1;
      this.listener = null;
      this.tag = null;
      this.data = null;
      this.icon = null;
      this.iconDisabled = null;
      this.leftDragActive = false;
      this.dirty = false;
      this.active = false;
      this.dirty2 = false;
      this.jumpScroll = false;
      this.keyRepeat = 0;
      this.lastIndex = 0;
      this.initialX = 0;
      this.barWidth = 0;
      this.barHeight = 0;
      this.index = 0;
      this.gestureDone = false;
      this.anchor = -1;
      this.commandArg = -1;
      this.commandData = null;
      this.hoverIndex = -1;
      this.focusState = -1;
      this.owner = null;
      this.layoutMode = 0;
      this.currentItem = null;
      this.altLeftKey = null;
      this.altRightKey = null;
      this.host = mC;
      this.mode = mode;
      this.items = new Vector();
      // Mode 0 takes the main menu as its side node and shows only the options key. Modes 1 and 9
      // show select or confirm with back, and any other mode starts with no soft keys.
      switch (mode) {
         case 0:{
            Menu sidebarMenu = this.host.mainMenu;
            this.activeChild = sidebarMenu;
            this.setSoftKeys(this.host.optionsCommand, null);
            break;
         }
         case 1:{
            this.setSoftKeys(this.host.selectCommand, this.host.backCommand);
            break;
         }
         case 9:{
            this.setSoftKeys(this.host.confirmCommand, this.host.backCommand);
            break;
         }
      }
   }
   
   public final void addNamedItem(MediaItem item, String key) {
      if (Options.pageCache == 0) {
         return;
      }
      // The cache holds at most two entries. Once it holds two, both are released and cleared
      // before the new one is stored, so the sizes go 0, 1, 2, then back to 1.
      if (this.cache.size() > 1) {
         this.clearNamedItems();
      }
      this.cache.put(key, item);
   }
   
   public final MediaItem removeNamedItem(String key, String altKey) {
      if (Options.pageCache == 0) {
         return null;
      }
      Object result = this.cache.get(key);
      // Falling back to altKey, the cache is scanned for an item with that name, and the last
      // match found wins. The found entry is removed, so the caller now owns it.
      if (result == null && altKey != null) {
         Enumeration entries = this.cache.keys();
         while (entries.hasMoreElements()) {
            final String entryKey = (String)entries.nextElement();
            final MediaItem candidate = (MediaItem)this.cache.get(entryKey);
            if (altKey.equals(candidate.name)) {
               result = candidate;
               key = entryKey;
            }
         }
      }
      if (result != null) {
         this.cache.remove(key);
         return (MediaItem)result;
      }
      return null;
   }
   
   public final void setRootContainer(BaseScreen listener) {
      this.listener = listener;
      this.activeChild = this.listener.menu;
   }
   
   public final void setLeftNode(final Menu activeChild) {
      this.activeChild = activeChild;
   }
   
   public final Menu getActiveNode() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved != null && resolved.hasScreen()) {
         return resolved.screen.menu;
      }
      return this.activeChild;
   }
   
   public final Command2 getLeftKey() {
      // In display mode 1 the alternate key pair replaces the usual key resolution.
      if (this.displayMode != 1) {
         return this.resolveLeftKey();
      }
      return this.altLeftKey;
   }
   
   public final Command2 getRightKey() {
      if (this.displayMode != 1) {
         return this.resolveRightKey();
      }
      return this.altRightKey;
   }
   
   public final Command2 resolveLeftKey() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved.hasScreen() && !this.isBusy()) {
         return resolved.screen.leftCommand;
      }
      return this.leftSoftKey;
   }
   
   public final Command2 resolveRightKey() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved.hasScreen() && !this.isBusy()) {
         return ((BaseScreen)resolved.screen).rightCommand;
      }
      return this.focusItem;
   }
   
   public final WebPage getDeepestChild() {
      if (this.next != null) {
         final WebPage deepest = this.next.getDeepestChild();
         // This returns the last window in the next chain, or null when there is no child.
         if (deepest == null) {
            return this.next;
         }
         return deepest;
      }
      return null;
   }
   
   private boolean hasParent() {
      if (this.parent != null) {
         return true;
      }
      return false;
   }
   
   public final void setChildWindow(final WebPage next) {
      try {
         if (next != null) {
            // A window cannot be its own child. A null argument is ignored and leaves the existing
            // child in place.
            if (next == this) {
               throw new Exception("error handle for setting sub win");
            }
            this.next = next;
            this.next.parent = this;
         }
      }
      catch (Throwable undeclared) {
         // This rethrows the checked exception unchecked, so the method needs no throws clause.
         throw sneakyThrow(undeclared);
      }
   }
   
   public final void setOrigin(final String label, final int focusIndex, final int level) {
      this.focusIndex2 = focusIndex;
      this.level = level;
      this.label = label;
   }
   
   public final void setState(final int state) {
      if (this.state == state) {
         return;
      }
      final WebPage win = this;
      this.state = (byte)state;
      switch (state) {
         case 0:
         case 3:{
            // When an open menu or dialog took the keys, the page's own soft keys are not
            // overwritten.
            if (!win.overrideSoftKeys(win.host.optionsCommand, null)) {
               win.setSoftKeys(win.host.optionsCommand, null);
            }
            win.label = null;
            break;
         }
         case 1:{
            win.setSoftKeys(null, win.host.cancelCommand);
            win.focusIndex2 = 0;
            win.level = 1;
            break;
         }
      }
      // Leaving for state 0 also stops and drops any running layout animation.
      if (this.layout != null && state == 0) {
         this.layout.stop();
         this.layout = null;
      }
   }
   
   private boolean overrideSoftKeys(final Command2 left, final Command2 right) {
      boolean success = false;
      // Open menus and dialogs take the keys only while this is the host's active window, and the
      // side menu takes precedence over the dialog.
      if (this.activeChild != null && this.activeChild.state == 1 && this == this.host.getActiveWindow()) {
         this.activeChild.leftCommand = left;
         this.activeChild.rightCommand = right;
         success = true;
      }
      else if (this.dialog != null && this.dialog.state == 1 && this == this.host.getActiveWindow()) {
         this.dialog.leftCommand = left;
         this.dialog.rightCommand = right;
         success = true;
      }
      return success;
   }
   
   public final void refreshSoftKeys() {
      this.setSoftKeys(this.resolveLeftKey(), this.resolveRightKey());
   }
   
   public final void setSoftKeys(final Command2 left, final Command2 right) {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      // When the focused item has its own screen and the page is not busy, the keys go to that
      // screen and the page's own keys are left unchanged.
      if (resolved != null && resolved.hasScreen() && !this.isBusy()) {
         resolved.screen.setCommands(left, right);
         return;
      }
      this.overrideSoftKeys(left, right);
      this.updateSoftKeys(left, right);
   }
   
   public final void updateSoftKeys(final Command2 left, final Command2 right) {
      this.leftSoftKey = null;
      this.focusItem = null;
      this.leftSoftKey = left;
      this.focusItem = right;
      // The right key is recomputed only on a mode-0 page showing the options key, and only when
      // the right key is empty or one the page manages itself. Stop wins while loading, then More
      // for a horizontally scrollable item, then Previous when a back page exists.
      if ((this.focusItem == null || this.focusItem == this.host.previousCommand || this.focusItem == this.host.stopCommand || this.focusItem == this.host.moreCommand) && this.mode == 0 && left == this.host.optionsCommand) {
         MediaItem focused = this.getFocusedItem();
         if (focused != null && focused.isLoading()) {
            this.focusItem = this.host.stopCommand;
         }
         else if (focused != null && focused.canScroll() && focused.hasHorizontalBar()) {
            this.focusItem = this.host.moreCommand;
         }
         else if (this.findValidIndex(-1, true) != -1) {
            this.focusItem = this.host.previousCommand;
         }
         else {
            this.focusItem = null;
         }
      }
   }
   
   public final void setAnimation(final Settings layout) {
      // The old animation is stopped only when it is being replaced by a different one. Re-setting
      // the same instance leaves it running.
      if (this.layout != null && layout != this.layout) {
         this.layout.stop();
      }
      this.layout = null;
      this.layout = layout;
   }
   
   public final void addItem(final MediaItem item) {
      this.addItemWithFocus(item, false);
   }
   
   public final void addItemWithFocus(final MediaItem item, final boolean focusFirst) {
      if (item != null && item.status >= 0) {
         // The capacity is one more than the configured page count, or a fixed 3 while
         // hasActiveItems is true. Items with a negative status are ignored entirely.
         int max = AppSetup.getMaxPages() + 1;
         if (this.hasActiveItems()) {
            max = 3;
         }
         // New pages replace the forward history: every item after the focused one is removed, as
         // on a browser back/forward stack. If the list is then full, the oldest item at index 0
         // goes too, unless it is the focused one.
         this.dispatchToItems(-1, 8, this.focusIndex + 1, -1, true);
         if (this.items.size() == max) {
            this.dispatchToItems(-1, 8, 0, 1, true);
         }
         // The slide is prepared before the item is added, so the right-hand image has no
         // neighbour yet and shows as a background fill.
         if (focusFirst) {
            this.prepareSlide(1);
         }
         this.items.addElement(item);
         this.setFocusIndex(this.items.size() - 1, false);
      }
   }
   
   private MediaItem getItemAt(final int index) {
      try {
         // A null, empty or out-of-range list yields null. The range exception from elementAt is
         // caught here.
         if (this.items == null || this.items.isEmpty() || index < 0) {
            return null;
         }
         return (MediaItem)this.items.elementAt(index);
      }
      catch (Exception e) {
         return null;
      }
   }
   
   public final void setItemAt(final int index, final MediaItem item) {
      this.items.setElementAt(item, index);
   }
   
   public final void clearNamedItems() {
      if (this.cache == null || this.cache.isEmpty()) {
         return;
      }
      for (Enumeration values = this.cache.elements(); values.hasMoreElements();) {
         final MediaItem item = (MediaItem)values.nextElement();
         item.release(false);
      }
      this.cache.clear();
   }
   
   public final boolean dispatchEvent(final int command, final int type) {
      this.icon = null;
      this.iconDisabled = null;
      return this.dispatchToItems(command, type, 0, -1, false);
   }
   
   public final boolean dispatchToItems(int command, final int type, final int from, final int to, final boolean all) {
      boolean broken = false;
      final int limit = (to == -1) ? this.items.size() : to;
      int t;
      outer:
      for (int i = from; type != 8 && i < limit; ++i) {
         final MediaItem item = this.getItemAt(i);
         t = type;
         if (item == null) {
            continue;
         }
         if (AppSetup.hasFlag(item.eventFlags, type)) {
            continue;
         }
         // For any type other than 1, the focused item is left untouched when the page is locked,
         // when it is the host's active window, or when the type is 4.
         if (type != 1 && (this.isLocked() || this.host.getActiveWindow() == this || type == 4) && i == this.focusIndex) {
            continue;
         }
         // For items other than the focused one, the step carries on through each later type up to
         // 4. The focused item gets only the requested type.
         do {
            switch (t) {
               case 1:{
                  item.activate();
                  break;
               }
               case 2:{
                  item.suspend();
                  AppSetup.collectGarbage();
                  break;
               }
               case 4:{
                  if (AppSetup.hasFlag(item.eventFlags, 4) || !AppSetup.hasFlag(item.stateFlags, 2)) {
                     item.release(false);
                     final MediaItem mediaItem = item;
                     // Once an item is released, these flags mark it so that later type-4
                     // dispatches skip it instead of releasing it again.
                     mediaItem.stateFlags |= 0x2;
                     final MediaItem mediaItem2 = item;
                     mediaItem2.eventFlags |= 0x4;
                     break;
                  }
                  break;
               }
            }
            if (all) {
               continue;
            }
            // Unless all is set, dispatch stops as soon as the command key is no longer held, and
            // true is returned so the caller knows it was cut short.
            if (!(broken = !MainCanvas.isKeyHeld(command))) {
               continue;
            }
            break outer;
         } while (++t != 5 && i != this.focusIndex);
      }
      if (type == 8) {
         // Removal walks backward, so removing an element does not shift the indices still to be
         // visited. The focused item is always kept, and focusIndex is then clamped to the shorter
         // list.
         for (int i = limit - 1; i >= from; --i) {
            if (i != this.focusIndex) {
               final MediaItem item = this.getItemAt(i);
               if (item != null) {
                  item.release(false);
               }
               this.items.removeElementAt(i);
            }
         }
         this.focusIndex = ((this.focusIndex > this.items.size() - 1) ? (this.items.size() - 1) : this.focusIndex);
      }
      return broken;
   }
   
   public final void activateItems() {
      this.dispatchToItems(-1, 1, 0, -1, true);
   }
   
   public final void removeAllItems() {
      this.dispatchToItems(-1, 8, 0, -1, true);
   }
   
   public final boolean hasPendingChange() {
      final MediaItem current = resolveItem(this.getFocusedItem());
      // This is true while the focused item's scroll has not yet reached its target.
      return current != null && current.scrollY != current.targetScrollY;
   }
   
   // Renders the current and neighbouring page into images for the slide animation.
   private final void prepareSlide(final int direction) {
      if (this != this.host.getActiveWindow()) {
         return;
      }
      if (MainCanvas.isMemoryLow(-1)) {
         this.host.releaseMemory();
         return;
      }
      try {
         // The left image is always the page on the left. Direction 1 pairs the current page with
         // the next one, and -1 pairs the previous page with the current one. A missing neighbour
         // renders as null and is painted as a background fill.
         int left = direction;
         int right = 0;
         if (direction == 1) {
            left = 0;
            right = 1;
         }
         else if (direction == -1) {
            left = -1;
            right = 0;
         }
         this.icon = null;
         this.icon = this.renderItemImage(left);
         this.iconDisabled = null;
         this.iconDisabled = this.renderItemImage(right);
         this.cursor = 0;
         this.slideDir = (byte)direction;
      }
      catch (OutOfMemoryError error) {
         this.icon = null;
         this.iconDisabled = null;
         this.host.releaseMemory();
      }
   }
   
   public final boolean hasSlideImages() {
      return this.icon != null || this.iconDisabled != null;
   }
   
   public final void paintSlide(final Painter p) {
      if (!this.hasSlideImages()) {
         return;
      }
      // Each frame moves the slide a third of the remaining distance, rounded up by the +2, so it
      // never overshoots and always lands exactly on screenWidth. With a width of 240 and a slide
      // direction of 1, the cursor goes 0, -80, -134, -170 and so on. The last pixel still moves,
      // because (1+2)/3 is 1.
      this.cursor += (short)((MainCanvas.screenWidth - Math.abs(this.cursor) + 2) / 3 * -this.slideDir);
      if (Math.abs(this.cursor) <= MainCanvas.screenWidth) {
         int x = this.cursor;
         final int y = MainCanvas.contentTop;
         // When sliding backward the cursor grows positive, so the pair is shifted one screen
         // left. This keeps the previous page entering from the left.
         if (this.slideDir == -1) {
            x -= MainCanvas.screenWidth;
         }
         // At -screenWidth the left image lies wholly off screen, and at 0 the right one does, so
         // each is skipped in that position.
         if (x != -MainCanvas.screenWidth) {
            if (this.icon != null) {
               p.graphics.drawImage(this.icon, x, y, 20);
            }
            else {
               p.graphics.setColor(MainCanvas.backgroundColor);
               p.graphics.fillRect(x, y, MainCanvas.viewWidth, MainCanvas.contentHeight);
            }
         }
         if (x != 0) {
            if (this.iconDisabled != null) {
               p.graphics.drawImage(this.iconDisabled, x + MainCanvas.screenWidth, y, 20);
            }
            else {
               p.graphics.setColor(MainCanvas.backgroundColor);
               p.graphics.fillRect(x + MainCanvas.screenWidth, y, MainCanvas.viewWidth, MainCanvas.contentHeight);
            }
         }
      }
      // The slide has finished, so both images are dropped and the focused item is flagged to
      // repaint itself. Until then, hasSlideImages keeps the slide painting.
      if (Math.abs(this.cursor) == MainCanvas.screenWidth) {
         this.iconDisabled = null;
         this.icon = null;
         final MediaItem item = resolveItem(this.getFocusedItem());
         item.repaintFlags |= 0x2;
      }
      this.host.repaintFlags |= 0x1e;
   }
   
   private Image renderItemImage(final int type) {
      byte idx = 0;
      MediaItem resolved = null;
      if (type == 0) {
         resolved = resolveItem(this.getFocusedItem());
      }
      else {
         idx = this.findValidIndex(type, false);
         resolved = resolveItem(this.getItemAt(idx));
      }
      if (resolved == null) {
         return null;
      }
      final Image source = Image.createImage(MainCanvas.screenWidth, MainCanvas.contentHeight);
      final Painter paint = new Painter(source.getGraphics());
      int offsetY = 0;
      final int offsetX = resolved.left;
      if (resolved.showsTabBar()) {
         offsetY += resolved.top;
      }
      paint.translate(offsetX, offsetY - resolved.scrollY);
      this.paintCellRects(paint, resolved, resolved.scrollX, resolved.scrollY, resolved.viewWidth, resolved.viewHeight, null, true, false);
      this.paintBar(paint, resolved, 0);
      if (resolved.showsTabBar()) {
         this.drawTabBar(paint, (type == 0) ? this.getFocusedItem() : this.getItemAt(idx), 0, 0, MainCanvas.screenWidth, MainCanvas.tabBarHeight + 2);
      }
      return source;
   }
   
   public final boolean moveFocus(final byte direction) {
      if (this.isModalOpen()) {
         return false;
      }
      return this.moveFocusTo(direction, true);
   }
   
   public final boolean moveFocusTo(final byte direction, boolean force) {
      byte newIndex;
      if ((newIndex = this.findValidIndex(direction, true)) == -1) {
         return false;
      }
      // This must run before the focus moves, because the slide images and dirItem are both found
      // relative to the current focus index.
      this.prepareSlide(direction);
      final MediaItem dirItem = this.getItemForDirection(direction);
      this.setFocusIndex(newIndex, true);
      this.requestRepaint(30);
      if (dirItem != null && AppSetup.hasFlag(dirItem.stateFlags, 2)) {
         this.host.showItem(dirItem);
      }
      else {
         this.refreshSoftKeys();
      }
      return true;
   }
   
   private void setFocusIndex(final int focusIndex, final boolean scrollReset) {
      this.focusIndex = focusIndex;
      try {
         // The host's scroll is reset on an explicit move, or whenever more than two pages exist.
         // Any failure in resetting it is ignored.
         if (scrollReset || this.items.size() > 2) {
            this.host.resetScroll();
         }
      }
      catch (Exception ex) {}
   }
   
   public final byte findNextIndex(final int direction) {
      return this.findValidIndex(direction, true);
   }
   
   /**
    * This returns -1 when nothing is focused or the step would pass either end. With skipLocked
    * set, a neighbour carrying lock flag 1 also counts as unavailable.
    */
   private byte findValidIndex(final int direction, final boolean skipLocked) {
      final int size = this.items.size();
      if (this.focusIndex == -1) {
         return -1;
      }
      if (this.focusIndex == 0 && direction == -1) {
         return -1;
      }
      if (this.focusIndex == size - 1 && direction == 1) {
         return -1;
      }
      int next = this.focusIndex + direction;
      next = ((next > size - 1) ? 0 : next);
      next = ((next < 0) ? (size - 1) : next);
      final MediaItem item = this.getItemAt(next);
      if (item != null && (!skipLocked || !AppSetup.hasFlag(item.lockFlags, 1))) {
         return (byte)next;
      }
      return -1;
   }
   
   public final int indexOfItem(final MediaItem item) {
      for (int size = this.items.size(), i = 0; i < size; ++i) {
         if (this.getItemAt(i) == item) {
            return i;
         }
      }
      return -1;
   }
   
   public final void destroy() {
      if (this.layout != null) {
         // The yield gives the animation's thread a chance to run after stop, before the
         // references it may use are cleared.
         this.layout.stop();
         Thread.yield();
      }
      this.layout = null;
      for (int size = this.items.size(), i = 0; i < size; ++i) {
         final MediaItem item = this.getItemAt(i);
         if (item != null) {
            item.release(false);
         }
      }
      this.items.removeAllElements();
      this.clearNamedItems();
      this.host = null;
      this.activeChild = null;
      this.dialog = null;
      this.leftSoftKey = null;
      this.focusItem = null;
      this.items = null;
      this.cache = null;
      this.label = null;
      // State 2 marks the window as destroyed. Child windows are destroyed with it, and the parent
      // forgets it and repaints its own focused item.
      this.state = 2;
      if (this.next != null) {
         this.next.destroy();
         this.next = null;
      }
      if (this.parent != null && this.parent.next != null) {
         final MediaItem resolved = resolveItem(this.parent.getFocusedItem());
         if (resolved != null) {
            final MediaItem mediaItem = resolved;
            mediaItem.repaintFlags |= 0x2;
         }
         this.parent.next = null;
         this.parent = null;
      }
      this.tag = null;
      this.data = null;
      AppSetup.collectGarbage();
   }
   
   public final MediaItem getCurrentItem() {
      return resolveItem(this.getFocusedItem());
   }
   
   private MediaItem getItemForDirection(final byte direction) {
      MediaItem resolved = null;
      try {
         resolved = this.getItemAt(this.findValidIndex(direction, true));
         resolved = resolveItem(resolved);
      }
      catch (Throwable ex) {}
      return resolved;
   }
   
   public final boolean isCurrentItemActive() {
      try {
         final MediaItem resolved = resolveItem(this.getFocusedItem());
         // A missing focused item makes this throw, which is reported as inactive.
         if (resolved.status == 1 && !this.isLocked()) {
            return true;
         }
         return false;
      }
      catch (Exception e) {
         return false;
      }
   }
   
   public final MediaItem getFocusedItem() {
      MediaItem item = null;
      try {
         item = this.getItemAt(this.focusIndex);
      }
      catch (Exception ex) {}
      return item;
   }
   
   public final MediaItem getCurrentResolved() {
      return resolveItem(this.getFocusedItem());
   }
   
   // For a tabbed item, returns the item of its selected tab (first tab if out of range).
   private static MediaItem resolveItem(final MediaItem item) {
      if (item != null && item.tabs != null && !item.tabs.isEmpty() && item.tabFlags == 1) {
         byte index = item.selectedTab;
         if (index < 0 || index >= item.tabs.size()) {
            index = 0;
         }
         // Each tab entry is an Object array that holds the tab's item at index 2. An out-of-range
         // selected tab falls back to tab 0.
         return (MediaItem)((Object[])item.tabs.elementAt(index))[2];
      }
      return item;
   }

   /**
    * Handles a pointer press: routes it to the overlay, the dialog, the side
    * menu, the host, or the focused item's scroll bars and cells.
    */
   public final void handlePointerPress(final int x, final int y) {
      eventTime = System.currentTimeMillis();
      this.gestureDone = false;
      this.active = false;
      this.dirty2 = false;
      this.jumpScroll = false;
      this.leftDragActive = false;
      this.dirty = false;
      this.align = 0;
      // The press position is stored twice, once for each axis, as a start point and as a running
      // point for the drag that follows.
      this.keyRepeat = x;
      this.initialX = x;
      this.lastIndex = y;
      this.barWidth = y;
      // A press is routed to the first of these that applies: the overlay, an open dialog, an open
      // side menu, the host, and finally the content area.
      if (this.displayMode == 1) {
         if (AppSetup.hitTest(x, y, 0, MainCanvas.overlayX, MainCanvas.overlayY, MainCanvas.overlayExtent)) {
            this.jumpScroll = true;
         }
         return;
      }
      if (this.dialog != null && this.dialog.state == 1) {
         this.dirty = true;
         this.dialog.pointerPressed(x, y);
         this.requestRepaint(30);
         return;
      }
      final Menu sideBar = this.getActiveNode();
      if (sideBar != null && sideBar.state == 1) {
         this.leftDragActive = true;
         sideBar.pointerPressed(x, y);
         this.requestRepaint(30);
         return;
      }
      if (this.host.handlePointer(x, y, 0)) {
         return;
      }
      if (y > MainCanvas.contentTop && y < MainCanvas.contentTop + MainCanvas.contentHeight) {
         final int py = y;
         final int px = x;
         final WebPage self = this;
         final MediaItem curr = resolveItem(self.getFocusedItem());
         final MediaItem outer = self.getFocusedItem();
         final boolean hasTabs = AppSetup.hasFlag(outer.tabFlags, 1);
         if (curr == null || curr == null) {
            MainCanvas.dragPending = false;
            MainCanvas.longPressPending = false;
            return;
         }
         int drawX = py;
         // A press within scrollBarWidth plus 8 pixels of the item's right edge goes to the
         // vertical bar, and on a tabbed item y is first shifted up by the tab bar height. The
         // horizontal bar is checked only when the content is wider than the view.
         if (drawX > curr.top && px > curr.right - MainCanvas.scrollBarWidth - 8 && px < curr.right) {
            if (hasTabs) {
               drawX -= MainCanvas.tabBarHeight;
            }
            self.handleAreaPress(px, drawX, (byte)0);
         }
         else if (curr.hasHorizontalBar() && curr.viewWidth < curr.contentWidth && px > curr.left && drawX > curr.top + curr.height - MainCanvas.scrollBarWidth - 8 && drawX < curr.top + curr.height) {
            self.handleAreaPress(px, drawX, (byte)1);
         }
         else if (!hasTabs || drawX >= MainCanvas.contentTop + MainCanvas.tabBarHeight) {
            self.jumpScroll = true;
            if (curr.ignoresTouch()) {
               MainCanvas.dragPending = false;
               MainCanvas.longPressPending = false;
               return;
            }
            AppSetup.resetDrag();
            AppSetup.startDrag(px, drawX, System.currentTimeMillis());
            // Screen coordinates become content coordinates: the scroll offset is added, then the
            // item's origin is subtracted, and the outer item's origin as well when it is tabbed.
            // For example, y 120, scrollY 300 and top 40 give 380.
            int relX = px + curr.scrollX;
            int relY = drawX + curr.scrollY;
            relX -= curr.left;
            relY -= curr.top;
            if (hasTabs) {
               relX -= outer.left;
               relY -= outer.top;
            }
            int[] hits = self.findHitCells(curr, relX, relY);
            if (hits == null) {
               MainCanvas.dragPending = false;
               MainCanvas.longPressPending = false;
               return;
            }
            // Hits are scanned from the last entry back. The first selectable cell becomes
            // selected, while each unselectable hit met before it clears the selection.
            for (int t = hits.length - 1; t >= 0; --t) {
               final int h;
               if ((h = hits[t]) != -1) {
                  if (AppSetup.isSelectable(curr.cellTypes[h], curr.cellFlags[h])) {
                     if (curr.selectedCell != h) {
                        curr.selectedCell = (short)h;
                     }
                     break;
                  }
                  curr.selectedCell = -1;
               }
            }
            self.requestPartialRepaint();
         }
         // The pending drag and long-press flags are cleared on every path through the content
         // area.
         MainCanvas.dragPending = false;
         MainCanvas.longPressPending = false;
      }
   }

}
