/*
 * Runs one browser window: a list of MediaItem pages with one focused entry, its soft keys, a side
 * menu, a popup menu, a yes/no message overlay, a two-entry item cache and an optional PageLoader.
 * Pointer and key input passes through handlePointerPress/Drag/Release, dispatchCommand and
 * handleKey. It reaches any open menu, dialog, attached screen or page screen first, and otherwise
 * becomes a selection change or a new scroll target (hScroll, targetX, zoomTop) on the focused
 * page. paintNode then eases y and x toward those targets frame by frame and hands dirty
 * rectangles to drawClipped, which draws each cell by its code. Windows chain through next and
 * parent, and destroy tears the chain down.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class WebPage
{
   /**
    * Owning canvas, set by the two-argument constructor and nulled by destroy. The repaint helpers
    * return early once it is null; most other methods read commands, menus, screens and colours
    * from it.
    */
   private MainCanvas host;
   /**
    * Side menu of this window: the host's main menu in mode 0, a listener's menu after
    * setRootContainer, or null. getActiveNode returns it only when the focused page has no screen
    * of its own.
    */
   Menu activeChild;
   /**
    * Window this one was attached to by setChildWindow; destroy clears that window's next link
    * through it.
    */
   WebPage parent;
   /**
    * Child window stacked on this one; getDeepestChild follows these links and destroy tears them
    * down recursively.
    */
   WebPage next;
   /**
    * Left soft key of the window itself, written only by updateSoftKeys; resolveLeftKey returns it
    * unless the focused page's screen supplies its own key.
    */
   private SoftKey leftSoftKey;
   /**
    * Right soft key of the window itself, despite its name. In mode 0 updateSoftKeys may replace
    * the requested key with stop, more or previous.
    */
   private SoftKey focusItem;
   /**
    * Popup menu placed by showMenuAt. While its state is 1 it takes pointer presses and keys
    * before the page does, and paintDialog draws it.
    */
   Menu dialog;
   /**
    * Pages of this window in history order. focusIndex points into it; addItemWithFocus drops
    * entries after the focus and caps its length; destroy sets it to null.
    */
   Vector items;
   /**
    * Named pages kept for reuse by addNamedItem and taken out by removeNamedItem; addNamedItem
    * keeps it to at most two entries.
    */
   private Hashtable cache;
   /**
    * Index of the focused page in items, or -1 when there is none; findValidIndex then returns -1
    * for every direction.
    */
   int focusIndex;
   /**
    * Load task attached by setLoader. A change to state 0, a replacing setLoader call and destroy
    * stop it.
    */
   PageLoader loader;
   /**
    * Window state set by setState: 1 and 3 count as busy, 1 also locks the focused page, and
    * destroy writes 2.
    */
   private byte state;
   /**
    * Window kind given to the constructor. It picks the first soft keys, only 0 gets the main
    * menu, and any value above 0 makes isModalOpen and hasActiveItems true.
    */
   byte mode;
   /**
    * Status text that replaces the left soft key label while the window is busy; a change to state
    * 0 or 3 clears it.
    */
   String label;
   /**
    * Progress numerator for the status bar fill; paintStatus draws availW * progress / level, so
    * callers of setProgress must pass a nonzero level.
    */
   int progress;
   private int level;
   /**
    * Screen attached by setRootContainer. When set it receives keys and soft-key commands before
    * the focused page's screen, except while a confirmation box is asking (layoutMode 1) or a
    * message box shows.
    */
   BaseScreen listener;
   Object tag;
   byte[] data;
   /**
    * Snapshot of the left-hand page of a slide: the current page when sliding forward, the
    * previous page when sliding back; null when none.
    */
   private Image icon;
   /**
    * Snapshot of the right-hand page of a slide. prepareSlide fills both snapshots and paintSlide
    * drops both when the slide ends.
    */
   private Image iconDisabled;
   /**
    * Slide offset in pixels, running from 0 toward screenWidth in the direction opposite to
    * slideDir.
    */
   private short cursor;
   /**
    * Direction given to prepareSlide: 1 moves the pages to the left, -1 to the right.
    */
   private byte slideDir;
   /**
    * True when the current press went to the open side menu; the release then skips fling and tap
    * handling.
    */
   private boolean leftDragActive;
   /**
    * True when the current press went to the open dialog; it blocks release handling the same way
    * as leftDragActive.
    */
   private boolean dirty;
   /**
    * Set when a press lands on the vertical scroll thumb; drags then move the content in
    * proportion to the thumb's movement.
    */
   private boolean vBarDrag;
   /**
    * Set when a press lands on the horizontal scroll thumb.
    */
   private boolean hBarDrag;
   /**
    * Set when a press starts dragging content, or lands inside the overlay bounds while a message
    * box shows. handlePointerDrag moves content only while it holds, and paintNode snaps the
    * scroll offset instead of easing it meanwhile.
    */
   private boolean jumpScroll;
   /**
    * Press position, used for the tap-versus-drag tests and for the swipe length.
    */
   private int pressX;
   private int pressY;
   /**
    * Time of the last press. A release more than 800 ms later, with the pointer never straying 20
    * pixels, counts as a long press and opens the link menu.
    */
   private static long lastEventTime;
   /**
    * Last pointer position seen, so each drag event applies only the movement since the previous
    * one.
    */
   private int dragX;
   private int dragY;
   /**
    * Becomes 1 once a horizontal swipe has been sent as a key; further drag movement and the fling
    * on release are skipped for the rest of that gesture.
    */
   private byte align;
   /**
    * Vertical thumb length from the last paintBar call, needed to turn thumb drags into content
    * offsets.
    */
   private int barHeight;
   /**
    * Horizontal thumb length from the last paintBar call, used the same way for horizontal thumb
    * drags.
    */
   private int index;
   /**
    * Latched true once the pointer strays more than 20 pixels from the press point during a
    * gesture.
    */
   private boolean gestureDone;
   /**
    * Command type of the pending confirmation saved by startCommand and replayed by handleCommand
    * on yes; -1 when nothing is pending.
    */
   private byte anchor;
   private byte commandArg;
   private Object commandData;
   /**
    * Command type run together with focusState when the confirmation is answered with no;
    * startCommand sets both to -1.
    */
   private byte hoverIndex;
   private byte focusState;
   private Object owner;
   /**
    * Confirmation state: 0 none, 1 while the yes/back box asks, 2 while the confirmed command is
    * replayed so that startCommand lets it through instead of asking again.
    */
   private byte layoutMode;
   /**
    * 1 while a message box overlay (currentItem) shows. Soft keys then come from altLeftKey and
    * altRightKey, and most input goes to the overlay.
    */
   public byte displayMode;
   /**
    * Message box page built by showMessageBox and opened by openPage; paintExpanded draws it while
    * displayMode is 1.
    */
   private MediaItem currentItem;
   /**
    * Soft keys of the message box, this one for the left and altRightKey for the right, set from
    * the buttons argument of openPage.
    */
   private SoftKey altLeftKey;
   private SoftKey altRightKey;
   /**
    * Caption colours for paintCaption: entries 0 to 3 are the light gradient, 4 its fill, 5 its
    * frame and 6 its text; entries 7 to 13 hold the same roles for the dark theme.
    */
   private static int[] palette;
   
   static {
      // Reports the class as loaded to the runtime helper and fills the static state;
      // staticClinitSuperClone repeats exactly these steps.
      MultiME.classLoaded("i");
      lastEventTime = 0L;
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
   
   /**
    * Builds a bare window: host and items stay null and mode is 0, so the methods that read either
    * need a window made by the two-argument constructor.
    */
   public WebPage() {
      this.host = null;
      this.activeChild = null;
      this.parent = null;
      this.next = null;
      this.leftSoftKey = null;
      this.focusItem = null;
      this.dialog = null;
      this.cache = new Hashtable();
      this.focusIndex = -1;
      this.loader = null;
      this.mode = 0;
      this.label = null;
      this.progress = 0;
      this.level = 1;
      this.listener = null;
      this.tag = null;
      this.data = null;
      this.icon = null;
      this.iconDisabled = null;
      this.leftDragActive = false;
      this.dirty = false;
      this.vBarDrag = false;
      this.hBarDrag = false;
      this.jumpScroll = false;
      this.pressX = 0;
      this.pressY = 0;
      this.dragX = 0;
      this.dragY = 0;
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
      // Delegates with mode 0.
      this(canvas, (byte)0);
   }
   
   /**
    * The field resets repeat the no-argument constructor because this one doesn't chain to it.
    * items is created before the switch because setSoftKeys looks up the focused page through it.
    */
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
      this.loader = null;
      this.mode = 0;
      this.label = null;
      this.progress = 0;
      this.level = 1;
      this.listener = null;
      this.tag = null;
      this.data = null;
      this.icon = null;
      this.iconDisabled = null;
      this.leftDragActive = false;
      this.dirty = false;
      this.vBarDrag = false;
      this.hBarDrag = false;
      this.jumpScroll = false;
      this.pressX = 0;
      this.pressY = 0;
      this.dragX = 0;
      this.dragY = 0;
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
      // Modes 0, 1 and 9 get their soft keys here; any other mode starts without soft keys and
      // without a side menu.
      switch (mode) {
         case 0:{
            // Mode 0 is the main browsing window: the host's main menu becomes its side menu and
            // only the left key is set.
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
   
   /**
    * Stores nothing when the page cache option is 0. When two or more entries are already held,
    * all of them are released and cleared first, so the cache never holds more than two: with A
    * and B held, adding C leaves only C; with only A held, adding B keeps both.
    */
   public final void addNamedItem(MediaItem item, String key) {
      if (UserOptions.pageCache == 0) {
         return;
      }
      if (this.cache.size() > 1) {
         this.clearNamedItems();
      }
      // put replaces an entry under the same key, so reusing a key doesn't grow the table.
      this.cache.put(key, item);
   }
   
   /**
    * Takes a page out of the cache without releasing it, so the caller then owns it. A miss on key
    * falls back to scanning for a page whose name equals altKey; the scan never stops early, so
    * with several matches the last one enumerated wins, and its own key is the one removed.
    * Returns null when caching is off or nothing matches.
    */
   public final MediaItem removeNamedItem(String key, String altKey) {
      if (UserOptions.pageCache == 0) {
         return null;
      }
      Object result = this.cache.get(key);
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
   
   /**
    * Attaches a screen that takes keys and commands before the focused page; its menu becomes the
    * side menu, so listener must not be null.
    */
   public final void setRootContainer(BaseScreen listener) {
      this.listener = listener;
      this.activeChild = this.listener.screenMenu();
   }
   
   public final void setLeftNode(final Menu activeChild) {
      this.activeChild = activeChild;
   }
   
   /**
    * Resolves the focused page to its selected tab first. A tab with its own screen supplies the
    * menu; otherwise the window's side menu is used. Pointer, key and paint routing all go through
    * this, so the active menu can change as focus moves.
    */
   public final Menu getActiveNode() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved != null && resolved.hasScreen()) {
         return resolved.screen.screenMenu();
      }
      return this.activeChild;
   }
   
   /**
    * While a message box shows its keys win over everything else; otherwise the key comes from the
    * focused screen or the window itself.
    */
   public final SoftKey getLeftKey() {
      if (this.displayMode != 1) {
         return this.resolveLeftKey();
      }
      return this.altLeftKey;
   }
   
   public final SoftKey getRightKey() {
      if (this.displayMode != 1) {
         return this.resolveRightKey();
      }
      return this.altRightKey;
   }
   
   /**
    * The focused page's screen supplies the left key only while the window isn't busy; during a
    * load the window's own key (cancel or none) shows instead.
    */
   public final SoftKey resolveLeftKey() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved != null && resolved.hasScreen() && !this.isBusy()) {
         return resolved.screen.leftCommand;
      }
      return this.leftSoftKey;
   }
   
   /**
    * Same choice as resolveLeftKey, for the right key.
    */
   public final SoftKey resolveRightKey() {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved != null && resolved.hasScreen() && !this.isBusy()) {
         return resolved.screen.rightCommand;
      }
      return this.focusItem;
   }
   
   /**
    * Returns the last window along the next chain, or null when this window has no child. With
    * A→B→C, both A and B return C and C returns null.
    */
   public final WebPage getDeepestChild() {
      if (this.next != null) {
         final WebPage deepest = this.next.getDeepestChild();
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
   
   /**
    * Links a child window both ways; null is ignored and linking a window to itself throws.
    * rethrow$ lets the checked Exception escape unchecked. A previous child's parent link is not
    * cleared here.
    */
   public final void setChildWindow(final WebPage next) {
      try {
         if (next != null) {
            if (next == this) {
               throw new Exception("error handle for setting sub win");
            }
            // The child's parent link points back here, so destroying the child clears this
            // window's next.
            this.next = next;
            this.next.parent = this;
         }
      }
      catch (Throwable undeclared) {
         throw rethrow$(undeclared);
      }
   }
   
   /**
    * Only stores the values; the status bar shows them on its next paint while the window is busy.
    */
   public final void setProgress(final String label, final int progress, final int level) {
      this.progress = progress;
      this.level = level;
      this.label = label;
   }
   
   /**
    * Does nothing when the state is unchanged, so a repeated setState(0) doesn't stop a loader
    * attached after the first. States 0 and 3 put options on the left key, through the open menu
    * when one shows, and clear the status label; state 1 shows only cancel and starts an empty
    * progress bar; other values only change the field.
    */
   public final void setState(final int state) {
      if (this.state == state) {
         return;
      }
      final WebPage win = this;
      this.state = (byte)state;
      switch (state) {
         case 0:
         case 3:{
            // When a menu is open on the active window it receives the options key and the
            // window's own keys are left as they were.
            if (!win.overrideSoftKeys(win.host.optionsCommand, null)) {
               win.setSoftKeys(win.host.optionsCommand, null);
            }
            win.label = null;
            break;
         }
         case 1:{
            win.setSoftKeys(null, win.host.cancelCommand);
            // Progress 0 over level 1 paints an empty bar, and keeps the divisor in paintStatus
            // nonzero.
            win.progress = 0;
            win.level = 1;
            break;
         }
      }
      // Leaving for state 0 also stops and drops any running page load.
      if (this.loader != null && state == 0) {
         this.loader.stop();
         this.loader = null;
      }
   }
   
   /**
    * Writes the keys into the open side menu, or else the open dialog, but only when this is the
    * host's active window; returns whether it did.
    */
   private boolean overrideSoftKeys(final SoftKey left, final SoftKey right) {
      boolean success = false;
      // The side menu takes precedence over the dialog when both are open.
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
   
   /**
    * Re-applies the currently resolved keys, which re-runs the right-key substitution of
    * updateSoftKeys after focus or load state changes.
    */
   public final void refreshSoftKeys() {
      this.setSoftKeys(this.resolveLeftKey(), this.resolveRightKey());
   }
   
   /**
    * Keys go to the focused page's screen when it has one and the window isn't busy; otherwise
    * they are copied into any open menu and stored as the window's own keys.
    */
   public final void setSoftKeys(final SoftKey left, final SoftKey right) {
      final MediaItem resolved = resolveItem(this.getFocusedItem());
      if (resolved != null && resolved.hasScreen() && !this.isBusy()) {
         resolved.screen.setCommands(left, right);
         return;
      }
      this.overrideSoftKeys(left, right);
      this.updateSoftKeys(left, right);
   }
   
   /**
    * Stores both keys. Then, in mode 0 with options on the left, an empty, previous, stop or more
    * right key is replaced by what fits the focused page: stop while it loads, more when it
    * scrolls sideways with a horizontal bar, previous when an earlier unlocked page exists, else
    * none. A call with (options, null) on the second of two pages therefore ends with previous on
    * the right.
    */
   public final void updateSoftKeys(final SoftKey left, final SoftKey right) {
      this.leftSoftKey = null;
      this.focusItem = null;
      this.leftSoftKey = left;
      this.focusItem = right;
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
   
   /**
    * Stops the old loader only when a different one replaces it, so passing the same loader again
    * keeps it running; passing null stops and drops the current one.
    */
   public final void setLoader(final PageLoader loader) {
      if (this.loader != null && loader != this.loader) {
         this.loader.stop();
      }
      this.loader = null;
      this.loader = loader;
   }
   
   public final void addItem(final MediaItem item) {
      this.addItemWithFocus(item, false);
   }
   
   /**
    * Ignores null pages and pages with negative status. The list is capped at getMaxPages() + 1
    * entries, or 3 in modes above 0. Pages after the focus are removed first, then the oldest page
    * when the list is still full, and the new page becomes the focused last entry. With cap 3,
    * pages A, B, C and focus on C, A is removed, focus is clamped to 1, then D is added at index 2
    * and focused.
    */
   public final void addItemWithFocus(final MediaItem item, final boolean focusFirst) {
      if (item != null && item.status >= 0) {
         int max = AppSetup.getMaxPages() + 1;
         if (this.hasActiveItems()) {
            max = 3;
         }
         // Drops forward history: every page after the focused one is released and removed.
         this.dispatchToItems(-1, 8, this.focusIndex + 1, -1, true);
         if (this.items.size() == max) {
            // Removing index 0 relies on dispatchToItems clamping focusIndex afterwards, since it
            // isn't shifted.
            this.dispatchToItems(-1, 8, 0, 1, true);
         }
         if (focusFirst) {
            // The slide snapshots are taken before the page is added, so the right-hand side is
            // the empty slot after the current last page and is painted as background.
            this.prepareSlide(1);
         }
         this.items.addElement(item);
         // Passing false resets the host's scroll only when more than two pages are held.
         this.setFocusIndex(this.items.size() - 1, false);
      }
   }
   
   /**
    * Returns null for a missing vector, an empty one or a negative index; an index past the end
    * throws inside elementAt and is also turned into null.
    */
   private MediaItem getItemAt(final int index) {
      try {
         if (this.items == null || this.items.isEmpty() || index < 0) {
            return null;
         }
         return (MediaItem)this.items.elementAt(index);
      }
      catch (Exception e) {
         return null;
      }
   }
   
   /**
    * No bounds handling: an index outside the vector throws from setElementAt.
    */
   public final void setItemAt(final int index, final MediaItem item) {
      this.items.setElementAt(item, index);
   }
   
   /**
    * Releases every cached page, then empties the table; a null or empty cache is left alone.
    */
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
   
   /**
    * Drops any slide snapshots before dispatching, so a running slide ends; with all false the
    * dispatch stops early once the command's key is released.
    */
   public final boolean dispatchEvent(final int command, final int type) {
      this.icon = null;
      this.iconDisabled = null;
      return this.dispatchToItems(command, type, 0, -1, false);
   }
   
   /**
    * Applies event type 1, 2 or 4 to the pages in [from, to), or removes them for type 8. Returns
    * true when a dispatch with all false was cut short because the key for command was no longer
    * held.
    */
   public final boolean dispatchToItems(int command, final int type, final int from, final int to, final boolean all) {
      boolean broken = false;
      // A to of -1 means through the last page.
      final int limit = (to == -1) ? this.items.size() : to;
      int t;
      // The type != 8 test keeps removals out of this loop; they run in the reverse loop below.
      outer:
      for (int i = from; type != 8 && i < limit; ++i) {
         final MediaItem item = this.getItemAt(i);
         t = type;
         if (item == null) {
            continue;
         }
         // Pages whose eventFlags already carry this type are skipped.
         if (AppSetup.hasFlag(item.eventFlags, type)) {
            continue;
         }
         // The focused page is skipped for every type but 1 while the window is locked, when this
         // is the host's active window, or for type 4.
         if (type != 1 && (this.isLocked() || this.host.getActiveWindow() == this || type == 4) && i == this.focusIndex) {
            continue;
         }
         // Pages other than the focused one go through every step from type up to 4 in turn, so
         // type 2 suspends and then reaches the release step; the focused page gets only the
         // requested step.
         do {
            // Step 1 activates, step 2 suspends and runs garbage collection, step 3 does nothing
            // and step 4 releases.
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
                  // Releases the page once and marks it with stateFlags bit 2 and eventFlags bit
                  // 4; moveFocusTo hands a page marked this way to host.showItem when it gets
                  // focus again.
                  if (AppSetup.hasFlag(item.eventFlags, 4) || !AppSetup.hasFlag(item.stateFlags, 2)) {
                     item.release(false);
                     item.stateFlags |= 0x2;
                     item.eventFlags |= 0x4;
                     break;
                  }
                  break;
               }
            }
            // With all true every step runs; otherwise each step is followed by a check of the
            // held key.
            if (all) {
               continue;
            }
            // While the command key stays held the dispatch continues; once it is released the
            // whole loop stops and true is returned.
            if (!(broken = !MainCanvas.isKeyHeld(command))) {
               continue;
            }
            break outer;
         } while (++t != 5 && i != this.focusIndex);
      }
      if (type == 8) {
         // Removes from the top down so lower indexes stay valid; the focused page is never
         // removed.
         for (int i = limit - 1; i >= from; --i) {
            if (i != this.focusIndex) {
               final MediaItem item = this.getItemAt(i);
               if (item != null) {
                  item.release(false);
               }
               this.items.removeElementAt(i);
            }
         }
         // focusIndex is only clamped to the new last index: with three pages, focus 2 and index 0
         // removed, it becomes 1 and still points at the same page.
         this.focusIndex = ((this.focusIndex > this.items.size() - 1) ? (this.items.size() - 1) : this.focusIndex);
      }
      return broken;
   }
   
   /**
    * Runs the activate step over every page without key-hold checks; unfocused pages also go
    * through the later steps.
    */
   public final void activateItems() {
      this.dispatchToItems(-1, 1, 0, -1, true);
   }
   
   /**
    * Removes and releases every page except the focused one.
    */
   public final void removeAllItems() {
      this.dispatchToItems(-1, 8, 0, -1, true);
   }
   
   /**
    * True while the focused page's painted offset y hasn't reached its scroll target hScroll, that
    * is while a scroll animation is still running.
    */
   public final boolean hasPendingChange() {
      final MediaItem current = resolveItem(this.getFocusedItem());
      return current != null && current.y != current.hScroll;
   }
   
   // Renders the current and neighbouring page into images for the slide animation.
   private final void prepareSlide(final int direction) {
      // Snapshots are only shown on screen, so inactive windows skip the slide.
      if (this != this.host.getActiveWindow()) {
         return;
      }
      // Under memory pressure the host frees memory and the page changes without animation.
      if (MainCanvas.isMemoryLow(-1)) {
         this.host.releaseMemory();
         return;
      }
      try {
         // Direction 1 shows current on the left and next on the right; -1 shows previous on the
         // left and current on the right. Other values pair the page at that offset (left) with
         // the current one (right).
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
         // The slide restarts from offset 0 each time.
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
   
   /**
    * Advances the slide by a third of the remaining distance per frame until the offset reaches
    * the screen width. With width 240 and slideDir 1 the offset runs 0, -80, -134, -170, -194 and
    * so on; the +2 keeps the step at least 1 until it lands exactly on -240, where the step
    * becomes 0.
    */
   public final void paintSlide(final Painter p) {
      if (!this.hasSlideImages()) {
         return;
      }
      this.cursor += (short)((MainCanvas.screenWidth - Math.abs(this.cursor) + 2) / 3 * -this.slideDir);
      if (Math.abs(this.cursor) <= MainCanvas.screenWidth) {
         int x = this.cursor;
         final int y = MainCanvas.contentTop;
         // Sliding back starts the pair one screen to the left, so the previous page enters from
         // the left edge.
         if (this.slideDir == -1) {
            x -= MainCanvas.screenWidth;
         }
         // The left image is skipped when it lies wholly off screen; a missing snapshot is painted
         // as background colour.
         if (x != -MainCanvas.screenWidth) {
            if (this.icon != null) {
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               p.graphics.drawImage(this.icon, x, y, 20);
            }
            else {
               p.graphics.setColor(MainCanvas.backgroundColor);
               p.graphics.fillRect(x, y, MainCanvas.viewWidth, MainCanvas.contentHeight);
            }
         }
         // At x 0 the right image would start beyond the right edge, so it is skipped.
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
      // At the end the snapshots are dropped and the focused page is flagged for repaint; a
      // focused page must exist at this point.
      if (Math.abs(this.cursor) == MainCanvas.screenWidth) {
         this.iconDisabled = null;
         this.icon = null;
         final MediaItem item = resolveItem(this.getFocusedItem());
         item.repaintFlags |= 0x2;
      }
      // Host flags 0x1e request the next frames, which keep the slide moving.
      this.host.repaintFlags |= 0x1e;
   }
   
   /**
    * Renders a page into a new screen-wide, content-high image: type 0 is the focused page, other
    * values the neighbour at that offset, locked or not. Returns null when no such page exists.
    * The painter is shifted by the page's left edge and scroll offset so cells land where they
    * appear on screen, then cells, scroll bars and any tab bar are drawn.
    */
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
      // Pages under a tab bar are offset by their top, and the bar itself is drawn last at y 0,
      // tabBarHeight + 2 rows high.
      if (resolved.showsTabBar()) {
         offsetY += resolved.top;
      }
      paint.translate(offsetX, offsetY - resolved.y);
      this.paintCellRects(paint, resolved, resolved.x, resolved.y, resolved.viewWidth, resolved.viewHeight, null, true, false);
      this.paintBar(paint, resolved, 0);
      if (resolved.showsTabBar()) {
         this.drawTabBar(paint, (type == 0) ? this.getFocusedItem() : this.getItemAt(idx), 0, 0, MainCanvas.screenWidth, MainCanvas.tabBarHeight + 2);
      }
      return source;
   }
   
   /**
    * Refuses to move in modes above 0.
    */
   public final boolean moveFocus(final byte direction) {
      if (this.isModalOpen()) {
         return false;
      }
      return this.moveFocusTo(direction, true);
   }
   
   /**
    * Moves focus to the next unlocked page in the direction. The snapshots and the target page are
    * both taken before setFocusIndex because they are looked up relative to the old focus. A
    * target marked released by dispatchToItems (stateFlags bit 2) goes to host.showItem; otherwise
    * only the soft keys are refreshed. Returns false when there is no such page.
    */
   public final boolean moveFocusTo(final byte direction, boolean force) {
      byte newIndex;
      if ((newIndex = this.findValidIndex(direction, true)) == -1) {
         return false;
      }
      this.prepareSlide(direction);
      final MediaItem dirItem = this.getItemForDirection(direction);
      this.setFocusIndex(newIndex, true);
      // Flag value 30 is the full repaint used throughout this class; requestPartialRepaint uses
      // 2.
      this.requestRepaint(30);
      if (dirItem != null && AppSetup.hasFlag(dirItem.stateFlags, 2)) {
         this.host.showItem(dirItem);
      }
      else {
         this.refreshSoftKeys();
      }
      return true;
   }
   
   /**
    * Resetting the host's scroll is best effort: exceptions from it are ignored.
    */
   private void setFocusIndex(final int focusIndex, final boolean scrollReset) {
      this.focusIndex = focusIndex;
      try {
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
    * Returns the index of the page direction steps away from the focus, or -1 with no focus, at
    * either end of the list, or when skipLocked is set and that page has lockFlags bit 1. The wrap
    * lines only matter for larger steps: with 4 pages, focus 2 and direction 2, next 4 wraps to 0.
    * The result is a byte, so indexes above 127 don't fit.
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
   
   /**
    * Compares by identity and returns -1 when the page isn't held.
    */
   public final int indexOfItem(final MediaItem item) {
      for (int size = this.items.size(), i = 0; i < size; ++i) {
         if (this.getItemAt(i) == item) {
            return i;
         }
      }
      return -1;
   }
   
   /**
    * Tears the window down: stops the loader, releases every page (the focused one too) and every
    * cached page, drops all references, sets state 2, destroys the child chain and unlinks from
    * the parent. Afterwards items is null, so only the null-checked repaint helpers stay callable.
    */
   public final void destroy() {
      if (this.loader != null) {
         this.loader.stop();
         // Gives the loader's thread a chance to run after stop, before the pages are released.
         Thread.yield();
      }
      this.loader = null;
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
      // State 2 marks the window as destroyed; a later setState(2) returns early because the state
      // is unchanged.
      this.state = 2;
      // Children are destroyed before this window unlinks itself from its parent.
      if (this.next != null) {
         this.next.destroy();
         this.next = null;
      }
      // The parent's focused page gets repaint bit 2 before the parent's child link is cleared.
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
   
   /**
    * Looks up the page direction steps away, skipping locked ones, resolved to its selected tab; a
    * -1 from findValidIndex becomes null through getItemAt.
    */
   private MediaItem getItemForDirection(final byte direction) {
      MediaItem resolved = null;
      try {
         resolved = this.getItemAt(this.findValidIndex(direction, true));
         resolved = resolveItem(resolved);
      }
      catch (Throwable ex) {}
      return resolved;
   }
   
   /**
    * True when the focused page (or its selected tab) has status 1 and the window isn't locked; a
    * missing page throws inside and gives false.
    */
   public final boolean isCurrentItemActive() {
      try {
         final MediaItem resolved = resolveItem(this.getFocusedItem());
         if (resolved.status == 1 && !this.isLocked()) {
            return true;
         }
         return false;
      }
      catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Returns null when focusIndex is -1 or out of range.
    */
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
      // Tab entries are Object[] arrays whose slot 2 holds the tab's page, and tabFlags must be
      // exactly 1 for tabs to be used. Most methods here work on this result, so a tab container
      // is transparent to scrolling, input and painting.
      if (item != null && item.tabs != null && !item.tabs.isEmpty() && item.tabFlags == 1) {
         byte index = item.selectedIndex;
         if (index < 0 || index >= item.tabs.size()) {
            index = 0;
         }
         return (MediaItem)((Object[])item.tabs.elementAt(index))[2];
      }
      return item;
   }

   /**
    * Handles a pointer press: routes it to the overlay, the dialog, the side
    * menu, the host, or the focused item's scroll bars and cells.
    */
   public final void handlePointerPress(final int x, final int y) {
      // Each press starts a new gesture, so all per-gesture flags and positions are reset first.
      lastEventTime = System.currentTimeMillis();
      this.gestureDone = false;
      this.vBarDrag = false;
      this.hBarDrag = false;
      this.jumpScroll = false;
      this.leftDragActive = false;
      this.dirty = false;
      this.align = 0;
      this.pressX = x;
      this.dragX = x;
      this.pressY = y;
      this.dragY = y;
      // While a message box shows, a press only arms dragging when it lands in the overlay's
      // bounds; release and drag do the rest.
      if (this.displayMode == 1) {
         if (AppSetup.hitTest(x, y, 0, MainCanvas.overlayX, MainCanvas.overlayY, MainCanvas.overlayExtent)) {
            this.jumpScroll = true;
         }
         return;
      }
      // An open dialog takes the press; dirty then keeps the release from acting on the page.
      if (this.dialog != null && this.dialog.state == 1) {
         this.dirty = true;
         this.dialog.pointerPressed(x, y);
         this.requestRepaint(30);
         return;
      }
      // An open side menu takes the press next; leftDragActive then plays the same role on
      // release.
      final Menu sideBar = this.getActiveNode();
      if (sideBar != null && sideBar.state == 1) {
         this.leftDragActive = true;
         sideBar.pointerPressed(x, y);
         this.requestRepaint(30);
         return;
      }
      // The host gets the press next and stops content handling when it returns true.
      if (this.host.handlePointer(x, y, 0)) {
         return;
      }
      // Only presses strictly inside the content band reach the page.
      if (y > MainCanvas.contentTop && y < MainCanvas.contentTop + MainCanvas.contentHeight) {
         final int py = y;
         final int px = x;
         final WebPage self = this;
         final MediaItem curr = resolveItem(self.getFocusedItem());
         final MediaItem outer = self.getFocusedItem();
         final boolean hasTabs = outer != null && AppSetup.hasFlag(outer.tabFlags, 1);
         if (curr == null || outer == null) {
            MainCanvas.dragPending = false;
            MainCanvas.longPressPending = false;
            return;
         }
         int drawX = py;
         // A press within scrollBarWidth + 8 pixels of the page's right edge hits the vertical
         // bar; with tabs the y passed on is moved up by the tab bar height.
         if (drawX > curr.top && px > curr.right - MainCanvas.scrollBarWidth - 8 && px < curr.right) {
            if (hasTabs) {
               drawX -= MainCanvas.tabBarHeight;
            }
            self.handleAreaPress(px, drawX, (byte)0);
         }
         else if (curr.hasHorizontalBar() && curr.viewWidth < curr.contentWidth && px > curr.left && drawX > curr.top + curr.boundsHeight - MainCanvas.scrollBarWidth - 8 && drawX < curr.top + curr.boundsHeight) {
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
            // Converts screen to content coordinates: add the scroll offset, subtract the page
            // origin and, with tabs, the container's origin. A press at (50, 100) on a page at
            // left 0, top 40, scrolled to y 200, gives (50, 260).
            int relX = px + curr.x;
            int relY = drawX + curr.y;
            relX -= curr.left;
            relY -= curr.top;
            if (hasTabs) {
               relX -= outer.left;
               relY -= outer.top;
            }
            int[] hits = self.findItemsAt(curr, relX, relY);
            if (hits == null) {
               MainCanvas.dragPending = false;
               MainCanvas.longPressPending = false;
               return;
            }
            // Hits are tested from the last to the first. The first selectable one becomes the
            // selection and ends the scan, while an unselectable hit on the way clears the
            // selection.
            for (int t = hits.length - 1; t >= 0; --t) {
               final int h;
               if ((h = hits[t]) != -1) {
                  if (AppSetup.isSelectable(curr.cellTypes[h], curr.cellFlags[h])) {
                     if (curr.selected != h) {
                        curr.selected = (short)h;
                     }
                     break;
                  }
                  curr.selected = -1;
               }
            }
            self.requestPartialRepaint();
         }
         MainCanvas.dragPending = false;
         MainCanvas.longPressPending = false;
      }
   }


    public final void handlePointerRelease(int x, int y) {
        if (y >= MainCanvas.edgeBounds[1] || y <= MainCanvas.edgeBounds[0] || host.currentPage().hasParent()) {
            host.cancelPointer();
        }
        jumpScroll = false;
        if (displayMode == 1) {
            if (AppSetup.hitTest(x, y, 0, MainCanvas.tapSlop, MainCanvas.tapSlopX, MainCanvas.tapSlopY)) {
                int localX = currentItem.x + x - currentItem.left;
                int localY = currentItem.y + y - currentItem.top;
                moveItemTo(currentItem, localX, localY, false);
            }
            if (y > MainCanvas.scrollBounds[0] && y < MainCanvas.scrollBounds[1]) {
                handleEdgeTap(x, y);
            }
            gestureDone = false;
            requestRepaint(30);
            return;
        }
        if (!leftDragActive && !dirty && !vBarDrag && !hBarDrag && align != 1) {
            if (!AppSetup.isNear(x, y, pressX, pressY)) {
                // Released away from the press point: fling by the measured velocity
                AppSetup.recordTouch(x, y, System.currentTimeMillis());
                AppSetup.computeVelocity(1000);
                int signX = AppSetup.velocityX > 0 ? -1 : 1;
                int signY = AppSetup.velocityY > 0 ? -1 : 1;
                int speedX = Math.abs(AppSetup.velocityX);
                int speedY = Math.abs(AppSetup.velocityY);
                if (speedX > 120) {
                    speedX = 120;
                }
                if (speedY > 150) {
                    speedY = 150;
                }
                int dampedX = speedX > 80 ? 60 + (speedX - 80 >> 2) : speedX > 40 ? 40 + (speedX - 40 >> 1) : speedX;
                int dampedY = speedY > 100 ? 75 + (speedY - 100 >> 2) : speedY > 50 ? 50 + (speedY - 50 >> 1) : speedY;
                int distX = dampedX * dampedX >> 1;
                int distY = dampedY * dampedY >> 1;
                if (distX != 0 || distY != 0) {
                    moveBy(resolveItem(getFocusedItem()), distX * signX, distY * signY);
                    requestPartialRepaint();
                }
                return;
            }
            if (y < MainCanvas.softKeyTop) {
                if (host.hitSoftKey(x, y, 2)) {
                    return;
                }
                if (y < MainCanvas.edgeBounds[1] && y > MainCanvas.edgeBounds[0] && !host.currentPage().hasParent()) {
                    host.handleBarTap(x);
                }
            } else if (y > MainCanvas.softKeyTop && y < MainCanvas.softKeyTop + MainCanvas.softKeyHeight) {
                if (host.hitSoftKey(x, y, 2)) {
                    return;
                }
                if (x <= MainCanvas.halfWidth) {
                    MediaItem mediaItem = resolveItem(getFocusedItem());
                    MediaItem mediaItem2 = getFocusedItem();
                    boolean bl = mediaItem2 != null && AppSetup.hasFlag(mediaItem2.tabFlags, 1);
                    if (mediaItem != null) {
                        if (bl && y < MainCanvas.softKeyTop + MainCanvas.rowSpacing) {
                            // Tab row: arrows at both ends, five columns in between
                            if (!isBusy() && mediaItem2.children != null && !isBusy()) {
                                if (x < 10) {
                                    setFocusIndex(mediaItem2, -1);
                                    requestRepaint(30);
                                } else if (x > MainCanvas.halfWidth - 10) {
                                    setFocusIndex(mediaItem2, 1);
                                    requestRepaint(30);
                                } else {
                                    int span = MainCanvas.halfWidth - 24;
                                    int columnWidth = span / 5;
                                    int middleWidth = columnWidth + span % 5;
                                    int pos = 12;
                                    columns:
                                    for (int column = 0; column < 5; column++) {
                                        int width = column == 2 ? middleWidth : columnWidth;
                                        if (x >= pos && x < pos + width) {
                                            for (int k = 0; k < host.columnMap.length; k++) {
                                                if (host.columnMap[k] == mediaItem2.firstVisible) {
                                                    if (k + column < host.columnMap.length
                                                            && host.columnMap[k + column] < mediaItem2.children.size()) {
                                                        selectItem(mediaItem2, host.columnMap[k + column]);
                                                        requestRepaint(30);
                                                    }
                                                    break columns;
                                                }
                                            }
                                            break;
                                        }
                                        pos += width;
                                    }
                                }
                            }
                        } else if (x <= MainCanvas.halfWidth - MainCanvas.scrollMargin) {
                            mediaItem2.focusState = 0;
                            boolean bl3 = System.currentTimeMillis() - lastEventTime > 800L && !gestureDone;
                            if (mediaItem.isVertical() && !bl3) {
                                int localX = x - mediaItem.left;
                                int localY = y - mediaItem.top;
                                int scaledX = (localX << 8) / mediaItem.scale;
                                int scaledY = mediaItem.clampOffset(localY);
                                moveTo(mediaItem, scaledX - (mediaItem.viewWidth >>> 1), scaledY - (mediaItem.viewHeight >>> 1));
                                mediaItem.resetDrag();
                                refreshSoftKeys();
                            } else {
                                int targetX = mediaItem.x + x - mediaItem.left;
                                int targetY = mediaItem.y + y - mediaItem.top;
                                if (bl) {
                                    targetX -= mediaItem2.left;
                                    targetY -= mediaItem2.top;
                                }
                                moveItemTo(mediaItem, targetX, targetY, bl3);
                                mediaItem.drawX = targetX;
                                mediaItem.drawY = targetY;
                            }
                            if (bl3) {
                                showMenuAt(mediaItem, null, x, y, 2);
                            }
                            requestPartialRepaint();
                        }
                    }
                }
            } else if (y > MainCanvas.scrollBounds[0] && y < MainCanvas.scrollBounds[1]) {
                handleEdgeTap(x, y);
            }
            gestureDone = false;
            return;
        }
    }

    public final void handlePointerDrag(int x, int y) {
        if (displayMode == 1) {
            if (jumpScroll) {
                int dy = y - dragY;
                boolean upward = dy < 0;
                int distance = Math.abs(dy);
                moveBy(currentItem, 0, distance * (upward ? 1 : -1));
            }
            // dragX and dragY keep the last pointer position, so each drag event applies
            // only the movement since the previous one.
            dragX = x;
            dragY = y;
            requestRepaint(30);
            return;
        }
        // Latches for the rest of the gesture once the pointer strays over 20 px from the press
        // point held in pressX and pressY.
        gestureDone = gestureDone || Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20;
        MediaItem mediaItem = resolveItem(getFocusedItem());
        boolean bl = mediaItem.isVertical();
        if (vBarDrag) {
            // Dragging the vertical scroll bar thumb
            int dy = y - dragY;
            if (dy == 0) {
                return;
            }
            if (!bl && mediaItem.contentHeight <= mediaItem.viewHeight) {
                return;
            }
            if (bl && mediaItem.contentHeight <= mediaItem.scaleOffset(mediaItem.viewHeight)) {
                return;
            }
            int track = mediaItem.trackHeight - barHeight;
            int delta = dy * (mediaItem.contentHeight - (bl ? mediaItem.scaleOffset(mediaItem.viewHeight) : (int) mediaItem.viewHeight)) / track;
            if (bl) {
                scrollBy(mediaItem, mediaItem.toItemOffset(delta));
            } else {
                moveBy(mediaItem, 0, delta);
            }
        } else if (hBarDrag) {
            // Dragging the horizontal scroll bar thumb
            int dx = x - dragX;
            if (dx == 0) {
                return;
            }
            if (mediaItem.contentWidth <= mediaItem.viewWidth) {
                return;
            }
            int track = mediaItem.trackWidth - index;
            int delta = dx * (mediaItem.contentWidth - mediaItem.viewWidth) / track;
            moveBy(mediaItem, delta, 0);
        } else if (jumpScroll) {
            int dy = dragY - y;
            int dx = dragX - x;
            if (bl) {
                scrollBy(mediaItem, mediaItem.scaleOffset(dy));
            } else {
                int swipeX = x - pressX;
                int swipeY = Math.abs(y - pressY);
                byte by = (byte) (swipeX > 0 ? 55 : 57);
                // A long horizontal swipe is sent as a key press once
                if (Math.abs(swipeX) > MainCanvas.halfWidth >> 2 && swipeY <= 40) {
                    if (host.hitSoftKey(x, y, 2)) {
                        return;
                    }
                    boolean locked = resolveItem(getFocusedItem()).isFocusable() && resolveItem(getFocusedItem()).isLimited();
                    if (!locked && align == 0) {
                        dispatchCommand(by, 0);
                        align = 1;
                        return;
                    }
                }
                if (align != 1) {
                    AppSetup.recordTouch(x, y, System.currentTimeMillis());
                    moveBy(mediaItem, dx, dy);
                }
            }
        }
        requestPartialRepaint();
        dragX = x;
        dragY = y;
    }

    private void handleAreaPress(int x, int y, byte axis) {
        if (MainCanvas.scrollMargin <= 0) {
            return;
        }
        MediaItem mediaItem = resolveItem(getFocusedItem());
        if (axis == 0) {
            boolean bl = mediaItem.isVertical();
            if (!bl && mediaItem.contentHeight <= mediaItem.viewHeight) {
                return;
            }
            if (bl && mediaItem.contentHeight <= mediaItem.scaleOffset(mediaItem.viewHeight)) {
                return;
            }
            short top = mediaItem.top;
            short track = mediaItem.trackHeight;
            int content = bl ? mediaItem.toItemOffset(mediaItem.contentHeight) : mediaItem.contentHeight;
            int thumb;
            if ((thumb = track * track / content) < 10) {
                thumb = 10;
            }
            int thumbPos = (bl ? mediaItem.scaleValue(mediaItem.zoomTop) : mediaItem.y) * (track - thumb) / (content - track);
            if (y <= top + thumbPos) {
                if (bl) {
                    if (scrollBy(mediaItem, -mediaItem.scaleOffset(mediaItem.viewHeight))) {
                        requestPartialRepaint();
                    }
                } else {
                    handleKeyScroll(0, 50, mediaItem);
                    requestPartialRepaint();
                }
            } else if (y >= top + thumbPos + thumb) {
                if (bl) {
                    if (scrollBy(mediaItem, mediaItem.scaleOffset(mediaItem.viewHeight))) {
                        requestPartialRepaint();
                    }
                } else {
                    handleKeyScroll(0, 56, mediaItem);
                    requestPartialRepaint();
                }
            } else if (y >= top + thumbPos && y < top + thumbPos + thumb) {
                vBarDrag = true;
            }
        }
        if (axis == 1) {
            if (mediaItem.contentWidth <= mediaItem.viewWidth) {
                return;
            }
            short left = mediaItem.left;
            short track = mediaItem.trackWidth;
            int thumb;
            if ((thumb = track * track / mediaItem.contentWidth) < 10) {
                thumb = 10;
            }
            int thumbPos = mediaItem.x * (track - thumb) / (mediaItem.contentWidth - track);
            // Same layout on the horizontal bar. Taps on either side page left or right, and a tap
            // on the thumb sets hBarDrag for dragging.
            if (x <= left + thumbPos) {
                handleKeyScroll(0, 52, mediaItem);
                requestPartialRepaint();
                return;
            }
            if (x >= left + thumbPos + thumb) {
                handleKeyScroll(0, 54, mediaItem);
                requestPartialRepaint();
                return;
            }
            hBarDrag = true;
        }
    }

    public final boolean isBusy() {
        if (state != 1 && state != 3) {
            return false;
        }
        return true;
    }

    private boolean isLocked() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    /** True while the page is busy loading: the status bar then shows the progress bar. */
    private boolean isTextEntry() {
        return isBusy();
    }

    /** True while the load task attached with setLoader runs. */
    private boolean isKeyRepeating() {
        return loader != null && loader.isActive();
    }

    /**
     * Detaches the screen shown in this window (bookmarks, files): closes the open menus and
     * gives the window its own menu and soft keys back, as the constructor set them.
     */
    public final void closeView() {
        if (activeChild != null) {
            activeChild.close();
        }
        if (dialog != null) {
            dialog.close();
        }
        listener = null;
        activeChild = mode == 0 ? host.mainMenu : null;
        if (mode == 0) {
            setSoftKeys(host.optionsCommand, null);
        } else if (mode == 1) {
            setSoftKeys(host.selectCommand, host.backCommand);
        } else if (mode == 9) {
            setSoftKeys(host.confirmCommand, host.backCommand);
        } else {
            setSoftKeys(null, null);
        }
        requestRepaint(30);
    }

    private final void moveItemTo(MediaItem mediaItem, int x, int y, boolean longPress) {
        int[] hits;
        if ((hits = findItemsAt(mediaItem, x, y)) == null) {
            return;
        }
        int i = hits.length - 1;
        while (i >= 0) {
            int region;
            if ((region = hits[i]) == -1 || !AppSetup.isSelectable(mediaItem.regionKinds[region], mediaItem.regionStates[region])) {
                i--;
                continue;
            }
            if (mediaItem.selected != region) {
                mediaItem.selected = (short) region;
                return;
            }
            if (!longPress) {
                dispatchCommand(8, 0);
                return;
            }
            break;
        }
    }

    private final int[] findItemsAt(MediaItem mediaItem, int x, int y) {
        int[] hits = null;
        if (y > mediaItem.contentHeight) {
            return null;
        }
        short[] range;
        int region = (range = computeVisibleRange(mediaItem))[2];
        short last = range[3];
        Vector vector = new Vector(4);
        for (; region <= last; region++) {
            short sx = mediaItem.regionX[region];
            int sy = mediaItem.regionY[region];
            short sw = mediaItem.regionW[region];
            int sh = mediaItem.regionH[region];
            if (sw > 0 && sh > 0) {
                if (AppSetup.hitTest(x, y, sx, sy, sw, sh)) {
                    vector.addElement(new Integer(region));
                    if (!AppSetup.hasMoreRegions(mediaItem)) {
                        break;
                    }
                }
            } else if (sw != 0 && sh != 0) {
                // Negative sizes hold the region's corners negated; test its first, middle and last lines
                int lineHeight = AppSetup.fontHeight(mediaItem.font);
                int startX = -sx;
                int startY = -sy;
                int endX = -sw;
                int endY = -sh;
                int indent = 0;
                if (mediaItem.regionOffsets[region] < 0) {
                    startX += indent = -mediaItem.regionOffsets[region] - 1;
                    endX += indent;
                }
                if (y <= endY + lineHeight && y >= startY) {
                    if (y >= startY + lineHeight && y <= endY && x > indent) {
                        vector.addElement(new Integer(region));
                    } else if (y >= startY && y <= startY + lineHeight && x >= startX) {
                        vector.addElement(new Integer(region));
                    } else if (y >= endY && y <= endY + lineHeight && x <= endX && x > indent) {
                        vector.addElement(new Integer(region));
                    }
                }
            }
        }
        if (vector.size() > 0) {
            hits = new int[vector.size()];
            for (int p = 0; p < hits.length; ++p) {
                hits[p] = (Integer) vector.elementAt(p);
            }
        }
        vector.removeAllElements();
        return hits;
    }

    private void handleEdgeTap(int x, int y) {
        if (y < MainCanvas.scrollBounds[0] && y > MainCanvas.scrollBounds[1]) {
            return;
        }
        if (x > MainCanvas.halfWidth >> 1) {
            SoftKey command;
            if ((command = getRightKey()) != null) {
                int labelWidth = AppSetup.stringWidth(host.font, command.getLabel());
                if (x > MainCanvas.halfWidth - labelWidth - 2) {
                    dispatchCommand(-7, 0);
                }
            }
            return;
        }
        SoftKey command;
        if ((command = getLeftKey()) != null && x < AppSetup.stringWidth(host.font, command.getLabel()) + 2) {
            dispatchCommand(-6, 0);
        }
    }

    public final void sendKey(int nativeKey) {
        dispatchCommand(nativeKey, 0);
    }

    public final void dispatchCommand(int command, int n) {
        MediaItem mediaItem = resolveItem(getFocusedItem());
        if (mediaItem.acceptsKeys() && displayMode != 1) {
            MediaItem focused = getFocusedItem();
            Menu menu = getActiveNode();
            boolean handled = false;
            if (focused != null && focused.canFocus() && focused.canSelect() && focused.children != null
                    && (activeChild == null || activeChild.mode != 1)
                    && (menu == null || menu.mode != 1)) {
                switch (command) {
                    case 2:
                    case 5:
                    case 52:
                    case 54:
                        if (focused.focusState == 1) {
                            if (!isBusy()) {
                                setFocusIndex(focused, command != 5 && command != 54 ? -1 : 1);
                                host.flushScreen();
                            }
                            handled = true;
                        }
                        break;
                    case 8:
                    case 49:
                    case 53:
                        if (!isBusy() && focused.focusState == 1) {
                            showMenuAt(focused, null, -1, -1, 1);
                            host.flushScreen();
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (handled) {
                return;
            }
        }
        if (listener != null && layoutMode != 1) {
            listener.handleKey(command);
            return;
        }
        if (mediaItem != null && mediaItem.hasCommand() && layoutMode != 1) {
            mediaItem.screen.handleKey(command);
            return;
        }
        handleKey(command, n);
    }

    public final void sendKeyRelease(int nativeKey) {
        handleKey(nativeKey, 0);
    }

   private void handleKey(int key, int action) {
      MediaItem item;
      if(this.displayMode == 1) {
         item = this.currentItem;
      } else {
         item = resolveItem(this.getFocusedItem());
      }

      Menu active;
      if((active = this.getActiveNode()) != null && active.state == 1) {
         active.handleKey(key);
         return;
      }

      if(this.dialog != null && this.dialog.state == 1) {
         this.dialog.handleKey(key);
         return;
      }

      // while a message box is shown only navigation, fire and soft keys get through
      if(this.displayMode == 1 && key != 1 && key != 6 && key != 2 && key != 5 && key != -6 && key != -7 && key != 8 && key != 50 && key != 52 && key != 53 && key != 54 && key != 56) {
         return;
      }

      MainCanvas.needsRepaint = true;
      MainCanvas.keyActivity = true;
      switch(key) {
      case -1021:
         if(this.canAct(false)) {
            this.host.showScreen((byte)62);
            return;
         }
         break;
      case -1020:
         if(this.canAct(false)) {
            this.host.showScreen((byte)61);
            this.host.refresh();
            return;
         }
         break;
      case -1019:
         this.host.showScreen((byte)37);
         return;
      case -1018:
         this.host.showScreen((byte)53);
         return;
      case -1017:
         this.host.showScreen((byte)45);
         return;
      case -1016:
         this.host.showScreen((byte)34);
         return;
      case -1015:
         this.host.showScreen((byte)33);
         return;
      case -1014:
         if(this.leftSoftKey != this.host.selectCommand && (this.listener == null || this.leftSoftKey != this.listener.menuKey())) {
            break;
         }

         this.followLink(this.leftSoftKey);
         return;
      case -1013:
         this.host.showScreen((byte)-100);
         return;
      case -1012:
         if(this.canAct(false)) {
            this.host.runShortcut();
            return;
         }
         break;
      case -1011:
         if(this.canAct(false)) {
            this.host.runAltShortcut();
            return;
         }
         break;
      case -1010:
         this.alignItem(item);
         this.host.refresh();
         return;
      case -1009:
         if(this.canAct(false)) {
            this.host.showScreen((byte)30);
            return;
         }
         break;
      case -1008:
         if(this.canAct(false)) {
            this.host.showScreen((byte)44);
            return;
         }
         break;
      case -1007:
         this.host.showScreen((byte)24);
         return;
      case -1006:
         if(this.canAct(false)) {
            this.host.showScreen((byte)5);
            return;
         }
         break;
      case -1005:
         if(this.canAct(false)) {
            this.host.showScreen((byte)13);
            return;
         }
         break;
      case -1004:
         this.host.showScreen((byte)22);
         return;
      case -1003:
         if(this.canAct(false)) {
            this.host.showScreen((byte)4);
            return;
         }
         break;
      case -1002:
         if(this.canAct(false)) {
            this.host.showScreen((byte)28);
            return;
         }
         break;
      case -1001:
         if(this.canAct(false)) {
            this.host.showScreen((byte)2);
            return;
         }
         break;
      case -11:
         if(this.getRightKey() == this.host.optionsCommand && action == 2) {
            this.host.showScreen((byte)12);
            return;
         }
         break;
      case -8:
         this.host.showScreen((byte)24);
         return;
      case -7:
         this.followLink(this.getRightKey());
         return;
      case -6:
         this.followLink(this.getLeftKey());
         return;
      case 1:
      case 2:
      case 5:
      case 6:
         if(item.isForm() && this.displayMode == 0) {
            byte moveResult;
            if((moveResult = this.resolveMove(item, key, action)) == 1) {
               this.requestPartialRepaint();
               return;
            }

            if(moveResult == 2) {
               this.scrollItemIntoView(item, key != 1 && key != 50?1:-1, action);
               this.requestPartialRepaint();
            }

            return;
         }

         if(item.isScrollable()) {
            byte stateResult;
            if((stateResult = this.advanceState(item, key, action, item.contentWidth >>> 4, item.viewHeight >>> 4)) == 1) {
               this.requestPartialRepaint();
               return;
            }

            if(stateResult == 2) {
               this.scrollItemIntoView(item, key != 1 && key != 50?1:-1, action);
               this.requestPartialRepaint();
            }

            return;
         }

         if(key != 2 && key != 5) {
            this.scrollItemIntoView(item, key != 1 && key != 50?1:-1, action);
         } else {
            this.handleKeyScroll(action, key == 2?1:6, item);
         }

         this.requestPartialRepaint();
         return;
      case 8:
      case 53:
         this.handleCommand(item, key);
         return;
      case 35:
         this.host.showScreen((byte)120);
         break;
      case 42:
         if(this.canAct(false)) {
            this.host.showScreen((byte)14);
            return;
         }
         break;
      case 48:
         if(this.canAct(false)) {
            this.goBack();
            return;
         }
         break;
      case 49:
         this.host.showScreen((byte)102);
         return;
      case 50:
      case 52:
      case 54:
      case 56:
         if(item.isForm() && this.displayMode == 0) {
            if(!item.acceptsHorizontal()) {
               if(key != 50 && key != 56) {
                  break;
               }

               this.handleKeyScroll(action, key, item);
               this.requestPartialRepaint();
               return;
            }

            this.handleKeyScroll(action, key, item);
            this.requestPartialRepaint();
            return;
         }

         if(item.isScrollable()) {
            if(key != 50 && key != 56) {
               if(this.advanceState(item, key, action, item.contentWidth >>> 2, 0) == 1) {
                  this.requestPartialRepaint();
                  return;
               }
               break;
            }

            if(scrollBy(item, (key == 50?-1:1) * item.pageStep(item.viewHeight))) {
               this.requestPartialRepaint();
            }

            return;
         }

         if(key != 52 && key != 54) {
            this.scrollItemIntoView(item, key == 50?-1:1, action);
         } else {
            this.handleKeyScroll(action, key == 52?1:6, item);
         }

         this.requestPartialRepaint();
         return;
      case 51:
         if(!this.isModalOpen()) {
            this.host.showScreen((byte)21);
            return;
         }
         break;
      case 55:
         if(this.canAct(true)) {
            this.host.showScreen((byte)12);
            return;
         }
         break;
      case 57:
         if(this.canAct(true)) {
            this.host.showScreen((byte)11);
            return;
         }
         break;
      default:
         break;
      }
   }

   private void followLink(SoftKey command) {
      if(command == null) {
         return;
      }

      MediaItem item = resolveItem(this.getFocusedItem());
      if(this.listener != null && this.layoutMode != 1 && this.displayMode != 1) {
         this.listener.onCommand(command);
         return;
      }

      if(item != null && item.hasScreen() && this.layoutMode != 1 && this.displayMode != 1) {
         item.screen.onCommand(command);
         return;
      }

      this.handleCommand(command);
   }

   public final void handleCommand(SoftKey command) {
      Menu active = this.getActiveNode();
      if(command != this.host.yesCommand && command != this.host.backCommand && command != this.host.noCommand && command != this.host.okCommand) {
         if(active != null && command == this.host.selectCommand) {
            active.open(this);
         } else if(command == this.host.menuCommand) {
            this.host.showScreen((byte)12);
            this.setSoftKeys(this.host.selectCommand, null);
         } else if(command == this.host.stopCommand) {
            this.host.getLoader().cancel();
            this.host.refresh();
         } else if(command == this.host.resetCommand) {
            resetTarget(resolveItem(this.getFocusedItem()));
            this.setState(0);
         } else if(command == this.host.openItemCommand) {
            this.host.runCommand((byte)99, (byte)-128, resolveItem(this.getFocusedItem()));
         } else if(command == this.host.sendItemCommand) {
            this.host.runCommand((byte)100, (byte)-128, resolveItem(this.getFocusedItem()));
            this.host.showNotice(WebClient.settingsLabels[25]);
            this.host.getLoader().cancel();
            this.host.refresh();
         } else if(command == this.host.nextItemCommand) {
            this.setFocusIndex(this.getFocusedItem(), 1);
         } else if(command == this.host.auxCommand) {
            this.host.runAux();
         } else if(command == this.host.auxCommand) {
            this.host.getLoader().cancel();
            this.host.refresh();
         } else if(command == this.host.firstModeCommand) {
            this.host.runCommand((byte)-126, (byte)6, null);
         } else if(command == this.host.secondModeCommand) {
            this.host.runCommand((byte)-126, (byte)2, null);
         } else if(command == this.host.toggleCommand) {
            MediaItem item;
            if((item = resolveItem(this.getFocusedItem())).isToggleable()) {
               item.toggle();
               this.refreshSoftKeys();
            }
         } else if(command.id != -1 && command.id != -128) {
            this.host.showScreen((byte)command.id);
         }

         this.requestRepaint(30);
         return;
      }

      // answer to the confirmation started by startCommand
      if(command == this.host.yesCommand) {
         // layoutMode 2 marks the pending command as confirmed. The command is replayed with
         // runCommand, and a startCommand call made while in that state returns false and resets
         // to 0 instead of asking again. The box ends before the replay, so a box that the command
         // shows (at once or from its own thread) stays.
         this.layoutMode = 2;
         final byte type = this.anchor, arg = this.commandArg;
         final Object data = this.commandData;
         this.displayMode = 0;
         this.anchor = -1;
         this.commandArg = -1;
         this.commandData = null;
         this.host.runCommand(type, arg, data);
         this.requestRepaint(30);
         return;
      } else if(command != this.host.backCommand && command != this.host.okCommand) {
         if(command == this.host.noCommand) {
            this.layoutMode = 0;
            this.host.runCommand(this.hoverIndex, this.focusState, null);
         }
      } else {
         this.layoutMode = 0;
      }

      this.displayMode = 0;
      this.anchor = -1;
      this.commandArg = -1;
      this.commandData = null;
      this.requestRepaint(30);
   }

   public final void goBack() {
      this.host.showScreen((byte)1);
   }

   private void setFocusIndex(MediaItem item, int step) {
      MediaItem target = item == null?this.getFocusedItem():item;
      byte selected = 0;
      int orderLength = this.host.itemOrder.length;
      int entryCount = target.entries.size();
      int position = 0;

      while(position < orderLength) {
         if(this.host.itemOrder[position] != target.selectedIndex) {
            ++position;
            continue;
         }

         if((selected = this.host.itemOrder[(position + step + orderLength) % orderLength]) > entryCount - 1) {
            selected = this.host.itemOrder[position - step * (entryCount - 1)];
         }
         break;
      }

      this.selectItem(target, selected);
      this.requestRepaint(30);
   }

   public final void selectItem(MediaItem item, int selected) {
      this.setSelectedIndex(item, selected);
      this.showItemInfo(resolveItem(this.getFocusedItem()));
      this.refreshSoftKeys();
   }

   public final void setSelectedIndex(MediaItem item, int selected) {
      if(item != null && selected <= item.entries.size() - 1) {
         item.selectedIndex = (byte)selected;
         byte firstVisible;
         // keep the selection inside the visible window of a long strip
         if((firstVisible = item.firstVisible) >= 0 && item.isTabStrip() && item.entries.size() > 5) {
            int orderLength = this.host.itemOrder.length;
            int firstPosition = -1;
            int selectedPosition = -1;

            for(int position = 0; position < orderLength; ++position) {
               if(this.host.itemOrder[position] == selected) {
                  selectedPosition = position;
               }

               if(this.host.itemOrder[position] == firstVisible) {
                  firstPosition = position;
               }

               if(firstPosition != -1 && selectedPosition != -1) {
                  break;
               }
            }

            if(selectedPosition < firstPosition) {
               item.firstVisible = this.host.itemOrder[selectedPosition];
               return;
            }

            if(selectedPosition - 4 > firstPosition) {
               item.firstVisible = this.host.itemOrder[selectedPosition - 4];
            }
         }
      }
   }

   public final void showItemInfo(MediaItem item) {
      MediaItem target;
      if((target = item == null?resolveItem(this.getFocusedItem()):item).sources != null && target.sources.size() != 0) {
         String source = (String)target.sources.elementAt(0);
         this.host.sendRequest(this, new StringBuffer().append("t:slp:").append(source).toString(), null, 0, target);
      }
   }

   public final boolean startCommand(byte type, byte arg, Object data) {
      boolean started = false;
      if(this.layoutMode == 0) {
         this.anchor = type;
         this.commandArg = arg;
         this.commandData = data;
         this.hoverIndex = -1;
         this.focusState = -1;
         this.owner = null;
      }

      int style = 0;
      if(type == -110) {
         style = -110;
      }

      if(this.layoutMode == 0) {
         started = true;
         this.layoutMode = 1;
         this.showMessageBox(this.getMenuLabels(type, arg), 0, style);
      } else if(this.layoutMode == 2) {
         this.layoutMode = 0;
      }

      return started;
   }

   private final String[] getMenuLabels(int type, int arg) {
      String[] labels = null;
      switch(type) {
      case -127: {
         boolean lowSpace = true;

         try {
            lowSpace = StoreHelper.freeSpace(StoreHelper.storeNames[3]) < 5120;
         } catch (Exception e) {
            // keep the default when the store cannot be read
         }

         labels = new String[lowSpace?2:1];
         // downloadPage's listener must be a DownloadManager, or the cast fails.
         if(this.host.downloadPage != null && ((DownloadManager)this.host.downloadPage.listener).hasActive()) {
            labels[0] = WebClient.fileLabels[40];
         } else {
            labels[0] = WebClient.alertMessages[30];
         }

         if(lowSpace) {
            labels[1] = WebClient.alertMessages[13];
         }
         break;
      }
      case -122:
         labels = new String[]{WebClient.fileLabels[39]};
         break;
      case -120:
         switch(arg) {
         case 4:
            labels = new String[]{WebClient.bookmarkLabels[28]};
            return labels;
         case 12:
            labels = new String[]{WebClient.bookmarkLabels[25]};
            return labels;
         case 33:
         case 34:
            labels = new String[]{WebClient.bookmarkLabels[32]};
            return labels;
         default:
            return labels;
         }
      case -110:
         break;
      case 49:
         labels = new String[]{WebClient.alertMessages[73]};
         break;
      case 52:
         labels = new String[]{WebClient.alertMessages[94]};
         break;
      case 60:
         labels = new String[]{WebClient.alertMessages[18]};
         break;
      default:
         labels = new String[]{WebClient.alertMessages[49]};
         break;
      }

      return labels;
   }

   public final void showStatus(int code) {
      this.showMessageBox(new String[]{WebClient.downloadManagerLabels[10]}, 1, 1);
   }

   public final void showMessage(String[] lines) {
      this.showMessageBox(lines, 1, 1);
   }

   public final void showMessageBox(String[] lines, int buttons, int style) {
      if(this.displayMode == 1) {
         return;
      }

      MediaItem item = new MediaItem();
      this.host.buildMessage(item, lines, style);
      if(this.currentItem != null) {
         this.currentItem.setActive(false);
         this.currentItem = null;
      }

      this.openPage(item, buttons);
   }

   public final void openPage(MediaItem item, int buttons) {
      item.repaintFlags = 1023;
      this.currentItem = item;
      this.displayMode = 1;
      int height = MainCanvas.maxPopupHeight;
      if(item.preferredHeight < MainCanvas.maxPopupHeight) {
         int preferred = item.preferredHeight;
         if(item.preferredHeight < MainCanvas.screenHeight >> 2) {
            preferred = MainCanvas.screenHeight >> 2;
         }

         if(preferred > MainCanvas.maxPopupHeight) {
            preferred = MainCanvas.maxPopupHeight;
         }

         height = preferred;
      }

      int offset = MainCanvas.popupTop - MainCanvas.contentTop;
      item.setBounds(0, MainCanvas.contentTop + offset, MainCanvas.contentWidth, height);
      // soft keys of the message box
      switch(buttons) {
      case 0:
         this.altLeftKey = this.host.yesCommand;
         this.altRightKey = this.host.backCommand;
         return;
      case 1:
         this.altLeftKey = null;
         this.altRightKey = this.host.backCommand;
         return;
      case 2:
         this.altLeftKey = this.host.yesCommand;
         this.altRightKey = this.host.noCommand;
         return;
      case 3:
         this.altLeftKey = this.host.okCommand;
         this.altRightKey = null;
         break;
      default:
         break;
      }
   }

   private final boolean canAct(boolean focusedOnly) {
      boolean allowed = true;
      MediaItem item;
      if(focusedOnly) {
         item = this.getFocusedItem();
      } else {
         item = resolveItem(this.getFocusedItem());
      }

      if(this.mode > 0 || this.isBusy() || item.isLocked() || this.displayMode == 1) {
         allowed = false;
      }

      return allowed;
   }

   private final boolean isModalOpen() {
      return this.mode > 0;
   }

   public final void activateCurrentItem() {
      MediaItem item = resolveItem(this.getFocusedItem());
      if(this.mode == 0 && item != null && !AppSetup.hasFlag(item.flags, 2)) {
         if(item.screen instanceof BookmarkPage) {
            ((BookmarkPage)item.screen).activate();
         } else {
            this.showMenu(item, (Menu)null);
         }

         this.requestRepaint(30);
      }
   }

   public final void showMenu(MediaItem item, Menu menu) {
      this.showMenuAt(item, menu, -1, -1, 2);
   }

   public final void showMenuAt(MediaItem item, Menu menu, int x, int y, int placement) {
      if(this.dialog != null) {
         this.dialog.close();
      }

      boolean linkVisible = item == null?false:this.isVisibleEnough(item, -1, -1);
      if(x == -1 && y == -1) {
         x = MainCanvas.screenWidth - Menu.width >> 1;
         y = MainCanvas.screenHeight >> 2;
      }

      if(placement == 0) {
         // under the active tab
         int tabCount;
         int tabWidth = (tabCount = this.host.tabs.size()) == 2?(MainCanvas.tabBarWidth - 2) / 2:10 * (MainCanvas.tabBarWidth - 2) / (tabCount * 10 + 3);
         int tabLeft = 1 + this.host.activeTab * tabWidth;
         int lastWidth = MainCanvas.tabBarWidth - 2 - tabWidth * (tabCount - 1);
         x = tabLeft + (lastWidth > 0?lastWidth >> 1:0);
         y = MainCanvas.tabBarHeight / 2;
         if(this.host.tabMenu != null) {
            this.dialog = this.host.tabMenu;
         }
      } else if(placement == 1) {
         // under the selected entry of the strip
         int cellWidth = (MainCanvas.tabBarWidth - 24) / 5;
         int column = -1;
         for(int position = 0; position < this.host.itemOrder.length; ++position) {
            if(this.host.itemOrder[position] == item.firstVisible) {
               column = 0;
            }

            if(this.host.itemOrder[position] == item.selectedIndex) {
               break;
            }

            if(column >= 0) {
               ++column;
            }
         }

         int rest = cellWidth + MainCanvas.tabBarWidth % 5;
         x = 0 + column * cellWidth + rest / 2 + (rest > 0?rest >> 1:0);
         y = MainCanvas.headerTop + MainCanvas.headerHeight / 2 + 3;
         if(this.host.toolbarMenu != null) {
            this.dialog = this.host.toolbarMenu;
         }
      } else if(linkVisible) {
         // at the focused link, with the menu that fits its kind
         short link = item.selected;
         short linkX = item.linkX[link];
         int linkY = item.linkY[link];
         short linkWidth = item.linkWidth[link];
         int absX = Math.abs(linkX);
         int absY = Math.abs(linkY);
         x = absX + (linkWidth > 0?linkWidth >> 1:0);
         y = absY - item.y + MainCanvas.headerTop;
         byte kind = item.linkKind[link];
         byte target = item.linkTarget[link];
         if(AppSetup.isImageLink(kind, target)) {
            this.dialog = this.host.imageLinkMenu;
         } else if(AppSetup.isFormLink(kind, target)) {
            this.dialog = this.host.formMenu;
         } else if(AppSetup.isImage(kind)) {
            this.dialog = this.host.imageMenu;
         } else {
            this.dialog = this.host.defaultMenu;
         }
      }

      if(menu != null) {
         this.dialog = menu;
      }

      if(this.dialog == null) {
         this.dialog = this.host.defaultMenu;
      }

      this.dialog.x = x;
      this.dialog.y = y;
      this.dialog.open(this);
   }

   public final boolean isVisibleEnough(MediaItem item, int link, int top) {
      if(link == -1) {
         link = item.selected;
      }

      boolean visible = false;
      if(link >= 0 && link <= item.lastLink) {
         if(top == -1) {
            top = item.y;
         }

         int bottom = top + item.viewHeight;
         int lineHeight = AppSetup.lineHeight(AppSetup.lookupFont(item.font) != null?item.font:this.host.defaultFont);
         // step back to the first part of a link that spans several lines
         for(; AppSetup.sameLink(item, link, link - 1); --link) {
         }

         int[] overlap = new int[4];
         do {
            int linkTop = Math.abs(item.linkY[link]);
            int linkEnd;
            int linkHeight = (linkEnd = item.linkBottom[link] < 0?Math.abs(item.linkBottom[link]) + lineHeight:linkTop + item.linkBottom[link]) - linkTop;
            if(AppSetup.intersect(10, top, 10, bottom - top, 10, linkTop, 10, linkEnd - linkTop, overlap)) {
               visible = overlap[3] >= Math.min(Math.min(lineHeight, linkHeight), linkHeight * 3 / 4);
            }
         } while(AppSetup.sameLink(item, link++, link) && !visible);

         return visible;
      }

      return false;
   }

    private void handleCommand(final MediaItem item, final int key_code) {
        final short cur = item.selected;
        if (item.canZoom() && key_code == 53 || item.isZoomed()) {
            if (item.isZoomed() && item.y < item.zoomTop) {
                item.hScroll = item.zoomTop + item.zoomOffset(item.viewHeight >>> 4);
            } else if (item.isZoomed()
                    && item.y + item.viewHeight > item.zoomTop + item.zoomExtent(item.viewHeight)) {
                item.hScroll = item.zoomPosition(item.viewHeight - (item.viewHeight >>> 4)
                        - item.zoomMargin(item.viewHeight));
            } else {
                item.toggleZoom();
                refreshSoftKeys();
            }
            requestPartialRepaint();
            return;
        }
        if (!isVisibleEnough(item, -1, -1)) {
            return;
        }
        final byte kind = item.kinds[cur];
        final byte sub = item.subtypes[cur];
        switch (kind) {
            case -124:
                host.activateObject(item);
                return;
            case 12:
                switch (sub) {
                    case 0:
                    case 1:
                    case 18:
                        final short index = item.links[cur];
                        final Message msg = (Message) item.controls
                                .elementAt(index);
                        if (msg.closed) {
                            host.requestPage(null, item, AppSetup.submitMode(item));
                            return;
                        }
                        String contentType = null;
                        try {
                            contentType = AppSetup.toText(msg.data);
                        } catch (Exception exception) {
                        }
                        String text = msg.name;
                        if (text == null) {
                            text = "";
                        }
                        int length = (msg.attributes[2] & 0xFF) << 8
                                | (msg.attributes[3] & 0xFF);
                        if (length <= 0) {
                            length = 100;
                        }
                        int maxSize = Math.min(length, host.maxTextLength);
                        if (text.length() > maxSize) {
                            text = text.substring(0, maxSize);
                        }
                        int constraints = 0;
                        if ("ext:num".equals(contentType)) {
                            constraints |= TextField.PHONENUMBER;
                        }
                        constraints |= AppSetup.readInt(msg.attributes,
                                4);
                        if (item.subtypes[cur] == 1) {
                            constraints |= TextField.PASSWORD;
                        }
                        if (msg.loaded) {
                            constraints |= TextField.UNEDITABLE;
                        }
                        TextBox tb = null;
                        try {
                            tb = new TextBox(WebClient.alertMessages[101], text,
                                    maxSize, constraints);
                        } catch (IllegalArgumentException iae) {
                            if ((constraints & TextField.NUMERIC) != 0) {
                                // keep only the digits so the numeric box accepts the text
                                StringBuffer buf = new StringBuffer(text);
                                int i = 0;
                                while (i < buf.length()) {
                                    if (buf.charAt(i) < '0'
                                            || buf.charAt(i) > '9') {
                                        buf.deleteCharAt(i);
                                        i--;
                                    }
                                    i++;
                                }
                                String newText = buf.toString();
                                tb = new TextBox(WebClient.alertMessages[101], newText,
                                        maxSize, constraints);
                            }
                        }
                        tb.addCommand(host.okCommand);
                        tb.addCommand(host.cancelCommand);
                        tb.addCommand(host.clearCommand);
                        tb.addCommand(host.optionsCommand);
                        tb.addCommand(host.exitCommand);
                        tb.setCommandListener(host);
                        host.display.setCurrent(tb);
                        return;
                    case 2:
                        final short indx = item.links[cur];
                        final Message form = (Message) item.controls
                                .elementAt(indx);
                        if (form == null || form.sent) {
                            return;
                        }
                        form.dirty = !form.dirty;
                        if (form.closed) {
                            host.requestPage(null, item, AppSetup.submitMode(item));
                        }
                        requestPartialRepaint();
                        return;
                    case 3:
                        selectRadio(item);
                        return;
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                        final short indx2 = item.links[cur];
                        final Message list = (Message) item.controls
                                .elementAt(indx2);
                        if (list.sent) {
                            return;
                        }
                        byte vmmode = item.subtypes[cur];
                        if (vmmode == 4
                                || vmmode == 28
                                || vmmode == 9
                                || vmmode == 8) {
                            host.requestPage(null, item, AppSetup.submitMode(item));
                            return;
                        } else if (vmmode == 5) {
                            resetFormGroup(item);
                            requestRepaint(30);
                        }
                        return;
                    case 6:
                        final short idx = item.links[cur];
                        final Message button = (Message) item.controls
                                .elementAt(idx);
                        host.activateControl(button);
                        return;
                    case 61:
                        host.goBack();
                        return;
                    case 62:
                        host.goHome();
                        return;
                    case 14:
                        final short idx1 = item.links[cur];
                        final Message control = (Message) item.controls
                                .elementAt(idx1);
                        host.activateControl(control);
                        return;
                    case -120:
                        final short idx2 = item.links[cur];
                        final Message mesg = (Message) item.controls
                                .elementAt(idx2);
                        try {
                            String command = AppSetup.toText(mesg.data);
                            if (command.equals("ext:uip")) {
                                host.showScreen((byte) 2);
                                return;
                            } else if (command.equals("keyword")) {
                                host.showScreen((byte) 5);
                                return;
                            }
                        } catch (Exception exception) {
                            return;
                        }
                        return;
                    case -121:
                        host.openOptions();
                        return;
                    case 30:
                        host.showDialog((byte) 99, (byte) -128,
                                resolveItem(getFocusedItem()));
                        return;
                    case 31:
                        final short _indx = item.links[cur];
                        final Message _msg = (Message) item.controls
                                .elementAt(_indx);
                        final Object[] head = (Object[]) _msg.items
                                .elementAt(0);
                        head[1] = new Boolean(!((Boolean) head[1])
                                .booleanValue());
                        requestPartialRepaint();
                        return;
                }
                return;
            case 4:
                final Object[] info = readCurrentLinkInfo(item);
                final String url = (String) info[0];
                byte linkType = ((Byte) info[1]).byteValue();
                final int id = ((Integer) info[3]).intValue();
                if (sub == 0) {
                    writeAttribute(item, item.selected, 13639824);
                }
                if (id != -1) {
                    host.requestPage(null, item, linkType);
                    return;
                } else if (url != null && !UrlUtil.isValid(url)) {
                    host.showScreen((byte) 102);
                    return;
                } else {
                    host.openUrl(this, url, null,
                            linkType, info[2]);
                }
                return;
            case 44:
                host.cancelPending();
                final short _indx2 = item.links[cur];
                final MenuItem b = (MenuItem) item.nodes.elementAt(_indx2);
                if (b.depth == 0 && isLocked()) {
                    return;
                }
                if (b.expanded == 0) {
                    b.expanded = 1;
                } else {
                    b.expanded = 0;
                }
                final short savfoc = item.layoutStart;
                item.layoutStart = item.selected;
                try {
                    final FormWriter fw = FormWriter.create(item, false);
                    fw.layout();
                    fw.apply();
                } catch (Exception exception) {
                }
                final short theight = item.viewHeight;
                item.layoutStart = savfoc;
                item.flags |= 2;
                item.hScroll = item.elementY[item.selected] - 2;
                if (item.hScroll + theight > item.contentHeight) {
                    item.hScroll = item.contentHeight - theight;
                }
                if (item.hScroll < 0) {
                    item.hScroll = 0;
                }
                requestPartialRepaint();
                return;
            case 45:
                final int offset = item.offsets[cur];
                try {
                    item.ensureLoaded();
                    final int res = AppSetup.readInt(item.data,
                            offset);
                    final int strlen = AppSetup.readShort(item.resources,
                            res);
                    final StringBuffer sb = new StringBuffer(512);
                    AppSetup.readString(item.resources, res + 2, strlen, sb, 0);
                    final String str = sb.toString();
                    host.showText(str);
                } catch (Exception ioe) {
                    return;
                }
                return;
            case 13:
                processDeltas(item);
                return;
        }
    }

    private void processDeltas(final MediaItem item) {
        int index = item.offsets[item.selected];
        index += 4;
        final int total = AppSetup.readShort(item.data,
                index);
        index += 2;
        int offset = 0;
        for (int i = index; i < index + total; i += offset) {
            final byte code = item.data[i++];
            offset = item.data[i++];
            switch (code) {
                case 101:
                    final int idd = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    if (idd < 0) continue; final int offset1 = item.offsets[idd];
                    item.data[offset1] = (byte) AppSetup.clearFlag(
                            item.data[offset1], 1);
                    for (int i1 = idd + 1; i1 < item.links[idd]; i1++) {
                        item.elementWidth[i1] = item.fullWidth[i1];
                        item.elementHeight[i1] = item.fullHeight[i1];
                    }
                    final int extraLength = item.elementHeight[idd];
                    for (int k = item.links[idd]; k < item.childCount; k++) {
                        item.elementY[k] += extraLength;
                    }
                    item.contentHeight += extraLength;
                    continue;
                case 102:
                    final int _idd = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    if (_idd >= 0
                            && AppSetup.isFocusable(item.kinds[_idd],
                                    item.subtypes[_idd])) {
                        item.anchor = item.selected = (short) _idd;
                    }
                    continue;
                case 104:
                    final int id1 = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    if (id1 < 0) continue; final int offst = item.offsets[id1];
                    item.data[offst] |= 1;
                    for (int i2 = id1 + 1; i2 < item.links[id1]; i2++) {
                        item.elementWidth[i2] = 0;
                        item.elementHeight[i2] = 0;
                    }
                    final int off = -item.elementHeight[id1];
                    for (int j = item.links[id1]; j < item.childCount; j++) {
                        item.elementY[j] += off;
                    }
                    item.contentHeight += off;
                    continue;
            }
        }
        final short theight = item.viewHeight;
        item.hScroll = item.elementY[item.selected] - 2;
        if (item.hScroll + theight > item.contentHeight) {
            item.hScroll = item.contentHeight - theight;
        }
        if (item.hScroll < 0) {
            item.hScroll = 0;
        }
        requestPartialRepaint();
    }

    private static void resetFormGroup(final MediaItem item) {
        final short index = item.links[item.selected];
        final int id = ((Message) item.controls.elementAt(index)).index;
        for (int i = id, size = item.controls.size(); i < size; ++i) {
            final Message msg = (Message) item.controls.elementAt(i);
            if (msg.index != id) {
                continue;
            }
            try {
                System.arraycopy(msg.secret, 0, msg.iv, 0,
                        msg.iv.length);
                msg.dirty = msg.ready;
                msg.name = AppSetup.toText(msg.key);
            } catch (Exception exception) {
            }
        }
    }

    public final void findText(final String text) {
        final MediaItem item = resolveItem(getFocusedItem());
        final short[] vr = computeVisibleRange(item);
        int n = 0;
        if (item.selected != -1
                && item.selected <= vr[3] && item.selected >= vr[2]) {
            n = item.selected + 1;
        } else {
            n = vr[2];
        }
        if (n >= item.childCount || n < 0) {
            return;
        }
        for (int i = n; i < item.childCount; ++i) {
            final String s = getTextOfItem(item, i, 2);
            if (s != null && s.indexOf(text) != -1) {
                item.selected = (short) i;
                item.anchor = item.selected;
                scrollToRow(item, Math.abs(item.elementY[i]));
                return;
            }
        }
    }

    public final String getTextToEnd(final MediaItem item) {
        return extractText(item, 2);
    }

    public final String getSelectedText(final MediaItem item) {
        return extractText(item, 1);
    }

    public final String getWordAtCursor(final MediaItem item) {
        return extractText(item, 0);
    }

    private final String extractText(final MediaItem m0, final int mode) {
        final MediaItem item = (m0 != null) ? m0 : resolveItem(getFocusedItem());
        final int zmode = (mode == 0) ? 0 : 2;
        int start = 0, end = 0;
        if (mode == 0) {
            start = end = item.selected;
            if (AppSetup.hasTextLayout(item)) {
                while (AppSetup.isSameRun(item, start, start - 1) && --start >= 0) {
                }
                while (AppSetup.isSameRun(item, end, end + 1) && ++end < item.childCount) {

                }
            }
        } else if (mode == 1) {
            final short[] vr = computeVisibleRange(item);
            start = vr[2];
            end = vr[3];
        } else if (mode == 2) {
            end = item.childCount;
        }
        final StringBuffer sb = new StringBuffer();
        int lineY = 0;
        try {
            for (int i = start; i <= end; ++i) {
                if (AppSetup.hasTextLayout(item) && mode == 1 && (item.elementWidth[i] <= 0 || item.elementHeight[i] <= 0 || !AppSetup.intersects(item.x, item.y,
                        item.viewWidth, item.viewHeight, item.elementX[i],
                        item.elementY[i], item.elementWidth[i],
                        item.elementHeight[i]))) {
                    // element lies outside the visible area
                } else {
                    final String s = getTextOfItem(item, i, zmode);
                    if (s != null) {
                        // where the screen starts a new line between two words, the copied text has a space
                        if (sb.length() > 0 && item.elementY[i] != lineY && sb.charAt(sb.length() - 1) != ' ' && !s.startsWith(" ")
                                && (item.flow[i] & 2) == 0) {
                            sb.append(' ');
                        }
                        sb.append(s);
                        lineY = item.elementY[i];
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
        } catch (OutOfMemoryError oome) {
            sb.setLength(0);
            return null;
        }
        return sb.toString();
    }

    private String getTextOfItem(final MediaItem m0, final int index,
                                 final int mode) {
        final MediaItem item = (m0 != null) ? m0 : resolveItem(getFocusedItem());
        if (item == null || index == -1 || index >= item.childCount) {
            return null;
        }
        final byte cmd = item.kinds[index];
        final byte subt = item.subtypes[index];
        if (mode == 0 && !AppSetup.isLinkText(cmd, subt)) {
            return null;
        }
        if (mode == 1 && !AppSetup.isText(cmd)) {
            return null;
        }
        if (mode == 2 && !AppSetup.hasText(cmd, subt)) {
            return null;
        }
        int offset = item.offsets[index];
        try {
            if (AppSetup.isLinkText(cmd, subt)) {
                offset += 4;
            }
            offset += 12;
            final int off = AppSetup.readInt(item.data,
                    offset);
            final char[] data = (char[]) item.textChunks.elementAt(off);
            return new String(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] getBinaryData(final MediaItem item,
                                       final int idd) {
        return (byte[]) readDataEntry(item, idd, 1);
    }

    public static final String getStringData(final MediaItem item,
            final int idd) {
        return (String) readDataEntry(item, idd, 0);
    }

    private static final Object readDataEntry(final MediaItem item,
            final int idd, final int type) {
        if (idd == -1) {
            return null;
        }
        if ((item.kinds[idd] != 4 || item.subtypes[idd] != 6) && item.kinds[idd] != 6
                && (item.kinds[idd] != 12 || item.subtypes[idd] != 8)) {
            return null;
        }
        int offset = item.offsets[idd];
        try {
            item.ensureLoaded();
            if (item.kinds[idd] == 4) {
                offset += 4;
            }
            final int res = AppSetup.readInt(item.data,
                    offset);
            int off = (int) item.resourceIds[res];
            if (type == 1) {
                return (byte[]) item.binaries.elementAt(off);
            } else {
                return (type == 0) ? ((String) item.strings.elementAt(res))
                        : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object[] readLinkInfo(final MediaItem item,
            final int idd) {
        if (idd == -1) {
            return null;
        }
        if (item.kinds[idd] != 4) {
            return null;
        }
        final Object[] list = new Object[5];
        int off = item.offsets[idd];
        try {
            item.ensureLoaded();
            int resOff = AppSetup.readInt(item.data,
                    off);
            resOff += 7;
            final byte ltype = item.resources[resOff++];
            list[1] = new Byte(ltype);
            final StringBuffer sb = new StringBuffer(512);
            final int strlen = AppSetup.readShort(item.resources,
                    resOff);
            AppSetup.readString(item.resources, resOff + 2, strlen, sb, 0);
            list[0] = sb.toString();
            resOff = resOff + strlen + 2;
            sb.setLength(0);
            final int _strlen = AppSetup.readShort(item.resources,
                    resOff);
            AppSetup.readString(item.resources, resOff + 2, _strlen, sb, 0);
            list[2] = sb.toString();
            resOff = resOff + _strlen + 2;
            int tempVal = (short) AppSetup.readShort(item.resources,
                    resOff);
            list[3] = new Integer(tempVal);
            resOff += 2;
            tempVal = (short) AppSetup.readShort(item.resources, resOff);
            list[4] = new Integer(tempVal);
        } catch (Exception e) {
        }
        return list;
    }

    public static void writeAttribute(final MediaItem item, int idd,
                                      final int val) {
        try {
            while (idd > 0 && AppSetup.isSameRun(item, idd, idd - 1)) {
                --idd;
            }
            do {
                if (idd == -1
                        || !AppSetup.isLinkText(item.kinds[idd], item.subtypes[idd])) {
                    break;
                }
                int offset = item.offsets[idd];
                offset += 4;
                if (item.data != null) {
                    AppSetup.writeInt(item.data, offset, val);
                }
            } while (AppSetup.isSameRun(item, idd++, idd));
        } catch (Exception e) {
        }
    }

    public static Object[] readCurrentLinkInfo(final MediaItem item) {
        return readLinkInfo(item, item.selected);
    }

    private void selectRadio(final MediaItem item) {
        final short index = item.links[item.selected];
        final Message form = (Message) item.controls.elementAt(index);
        if (form == null || form.sent) {
            return;
        }
        if (!form.dirty) {
            form.dirty = true;
            for (int i = 0, j = item.controls.size(); i < j; ++i) {
                final Message msg = (Message) item.controls.elementAt(i);
                if (msg.type == 12 && msg.subtype == 3
                        && i != index && msg.index == form.index) {
                    if (AppSetup.matches(form.data,
                            msg.data)) {
                        msg.dirty = false;
                    }
                }
            }
            if (form.closed) {
                host.requestPage(null, item, AppSetup.submitMode(item));
            }
            requestPartialRepaint();
        }
    }

    public final void setItemText(final String text) {
        final MediaItem item = resolveItem(getFocusedItem());
        final short msgId = item.links[item.selected];
        ((Message) item.controls.elementAt(msgId)).name = text;
    }


	private void scrollItemIntoView(final MediaItem it, final int keyDirection, final int keepFocus) {
		if (it.childCount <= 0 && !it.hasChildren() && host.entries.size() < 1) {
			return;
		}
		int t = it.selected;
		boolean wrapped = false;
		boolean moved = false;
		int steps = 0;
		final short itemH = it.viewHeight;
		final boolean navEntries = host.entries.size() > 1;
		MediaItem popup = null;
		boolean popupOpen = false;
		final int pageHeight = AppSetup.measureHeight(AppSetup.resolveSource(it.source) != null ? it.source : this.host.context);
		if (it.hasChildren()) {
			popupOpen = (popup = getFocusedItem()).isActive() && popup.isExpandable();
		}
		final boolean goBack = !it.isFixed() && (it.y == 0 || popup != null && popup.wrapFlag == 1)
				&& navEntries && keyDirection == -1;

		try {
			AppSetup.pause(5L);
			if (popupOpen) {
				if (popup.wrapFlag == 0 && t == -1 && keyDirection == 1) {
					popup.wrapFlag = 1;
					return;
				}
				if (!navEntries && popup.wrapFlag == 1 && t == -1 && keyDirection == -1) {
					return;
				}
			}
			if (t < 0 && !goBack && (!popupOpen || popup.wrapFlag != 1 || keyDirection != -1)) {
				steps = 1;
				// start at the first (or last) child that is no header or rule
				if (keyDirection == 1) {
					for (int h = 0; h < it.childCount; h++) {
						if (it.childKinds[h] != 11 && it.childKinds[h] != 14) {
							t = h;
							break;
						}
					}
				} else {
					for (int h = it.childCount - 1; h >= 0; h--) {
						if (it.childKinds[h] != 11 && it.childKinds[h] != 14) {
							t = h;
							break;
						}
					}
				}
			}
			do {
				search: {
					if (it.childCount != 0 && t != -1) {
						final int absPosition = Math.abs(it.childPos[t]);
						visible: {
							// -1: the current child lies above the view, 1: below it
							int side;
							if ((it.childPos[t] >= 0 ? it.childPos[t] + it.childSize[t]
									: Math.abs(it.childSize[t]) + pageHeight) < it.y) {
								side = -1;
							} else {
								if (absPosition <= it.y + itemH) {
									break visible;
								}
								side = 1;
							}
							if (!wrapped) {
								steps = 1;
								if (keyDirection == 1) {
									for (int h = 0; h <= it.childCount - 1; h++) {
										if (isVisibleEnough(it, h, -1)
												&& it.childKinds[h] != 11
												&& it.childKinds[h] != 14
												&& it.childSize[h] != 0
												&& it.childLen[h] != 0
												&& (side != -1 || h > t)) {
											t = h;
											break;
										}
									}
								} else {
									for (int h = it.childCount - 1; h >= 0; h--) {
										if (isVisibleEnough(it, h, -1)
												&& it.childKinds[h] != 11
												&& it.childKinds[h] != 14
												&& it.childSize[h] != 0
												&& it.childLen[h] != 0
												&& (side != 1 || h < t)) {
											t = h;
											break;
										}
									}
								}
								while (AppSetup.canMove(it, t, t - keyDirection)) {
									t -= keyDirection;
									steps = 0;
								}
								if (steps == 0 && t != it.selected) {
									it.selected = (short) t;
									return;
								}
							}
						}
						// position and column of the current selection, to keep the column when moving
						int fromPos = 0;
						int fromX = 0;
						if (it.childCount != 0 && keepFocus == 1 && it.selected >= 0) {
							int pos;
							if ((pos = it.childPos[it.selected]) > 0) {
								if (keyDirection == 1) {
									fromPos = pos + it.childSize[it.selected];
								} else {
									fromPos = pos;
								}
								fromX = it.childX[it.selected];
							} else {
								if (keyDirection == 1) {
									fromPos = Math.abs(it.childSize[it.selected]);
								} else {
									fromPos = Math.abs(pos);
								}
								fromX = Math.abs(it.childX[it.selected]);
							}
						}
						int best = -1;
						int bestPos = -1;
						int bestDx = -1;
						while (t >= 0 && t <= it.childCount - 1) {
							if (it.childCount != 0) {
								final byte kind = it.childKinds[t];
								final byte flags = it.childFlags[t];
								final short x = it.childX[t];
								final int pos = it.childPos[t];
								final short len = it.childLen[t];
								final int size = it.childSize[t];
								if (steps++ >= 1 && AppSetup.isSelectable(kind, flags) && len != 0 && size != 0) {
									if (keepFocus == 0 || wrapped) {
										break search;
									}
									final int absX = Math.abs(x);
									if (keyDirection == 1) {
										int absPos;
										if ((absPos = Math.abs(pos)) >= fromPos) {
											if (absPos != bestPos && bestPos != -1) {
												t = best;
												break search;
											}
											int dx;
											if ((dx = Math.abs(absX - fromX)) < 5) {
												break search;
											}
											if (dx >= bestDx && bestDx != -1) {
												t = best;
												break search;
											}
											bestDx = dx;
											bestPos = absPos;
											best = t;
										}
									} else {
										int end;
										if ((end = pos > 0 ? pos + size : Math.abs(size)) < fromPos) {
											if (end != bestPos && bestPos != -1) {
												t = best;
												break search;
											}
											int dx;
											if ((dx = Math.abs(absX - fromX)) < 5) {
												break search;
											}
											if (dx >= bestDx && bestDx != -1) {
												t = best;
												break search;
											}
											bestDx = dx;
											bestPos = end;
											best = t;
										}
									}
								}
								while (AppSetup.canMove(it, t, t += keyDirection)) {
								}
							}
						}
						if (best != -1 && t != best && keepFocus == 1) {
							t = best;
						}
					}
				}
				wrapped = false;
				if (t >= 0 && t <= it.childCount - 1) {
					if (popupOpen) {
						popup.wrapFlag = 0;
					}
				} else {
					if (popupOpen) {
						if (keyDirection == -1) {
							if (it.selected != -1) {
								if (it.y != 0) {
									it.hScroll = 0;
									it.y = 0;
									return;
								}
								popup.wrapFlag = 1;
								it.selected = -1;
								it.anchor = -1;
								return;
							}
							if (navEntries && it.selected == -1) {
								popup.wrapFlag = 0;
							} else if (!navEntries && it.selected == -1) {
								popup.wrapFlag = 1;
							}
						} else if (popup.wrapFlag == 1 && it.childCount > 0) {
							popup.wrapFlag = 0;
						}
					}

					if (goBack && it != this.currentItem) {
						it.anchor = -1;
						it.selected = -1;
						host.notifyFocus((byte) 8, false);
						return;
					}

					if (!it.isFixed()) {
						final int step = ((itemH >> 2) * keyDirection);
						moveVertical(it, step);
						return;
					}

					alignItem(it);
					wrapped = true;
					// wrap around to the other end
					t = (t + it.childCount) % it.childCount;
					it.selected = (short) t;
					moved = true;
				}
			} while (wrapped);
			if (moved) {
				if (AppSetup.isSelectable(it.childKinds[t], it.childFlags[t])) {
					it.selected = (short) t;
				}
				return;
			}

			final int posStart = Math.abs(it.childPos[t]);
			int posEnd;
			if ((posEnd = it.childPos[t] + it.childSize[t]) < 0) {
				posEnd = Math.abs(it.childSize[t]) + pageHeight;
			}

			boolean scrolled = false;
			if (keyDirection == 1 && posStart < it.y && posEnd < it.y) {
				scrollToRow(it, posStart);
				scrolled = true;
			}
			if (keyDirection == -1 && posStart > it.y + itemH && posEnd > it.y + itemH) {
				scrollToRow(it, posStart);
				scrolled = true;
			}
			if (!scrolled) {
				if ((posStart < it.y || posStart >= it.y + itemH)
						&& (posEnd < it.y || posEnd >= it.y + itemH)) {
					final int offset = (itemH >> 2) * keyDirection;
					moveVertical(it, offset);
					return;
				}
				if (Math.max(posEnd - pageHeight, posStart) < it.y && keyDirection == -1
						|| Math.min(posEnd, posStart + pageHeight) > it.y + itemH && keyDirection == 1) {
					final int offset = (itemH >> 2) * keyDirection;
					moveVertical(it, offset);
					return;
				}
			}

			if (AppSetup.isSelectable(it.childKinds[t], it.childFlags[t])) {
				it.selected = (short) t;
			}
			return;
		} catch (final Exception e) {
			return;
		}
	}

	private void handleKeyScroll(final int custom, final int k, final MediaItem keyTarget) {
		final int scroll = keyTarget.hScroll;
		int offset;
		int offsetFixed;
		if (keyTarget.kind == 1023) {
			offset = MainCanvas.screenHeight - AppSetup.measureHeight(this.host.context);
			offsetFixed = MainCanvas.bodyHeight;
		} else {
			offset = keyTarget.viewHeight;
			offsetFixed = keyTarget.viewWidth;
			if (custom == 1) {
				offset >>= 1;
				offsetFixed >>= 1;
			}
		}
		if (k != Canvas.UP && k != Canvas.DOWN && k != Canvas.KEY_NUM2 && k != Canvas.KEY_NUM8) {
			if (k == Canvas.LEFT || k == Canvas.RIGHT || k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
				final int x = (offsetFixed - AppSetup.charWidth(this.host.context, '\u56fd'))
						* (k != Canvas.LEFT && k != Canvas.KEY_NUM4 ? 1 : -1);
				moveHorizontal(keyTarget, x);
			}
		} else {
			final int vv = (offset - (AppSetup.measureHeight(this.host.context) + keyTarget.padding + 1))
					* (k != Canvas.UP && k != Canvas.KEY_NUM2 ? 1 : -1);
			moveVertical(keyTarget, vv);
		}

		if (keyTarget.preferredIndex != -1 && keyTarget.hScroll != -1
				&& isVisibleEnough(keyTarget, keyTarget.preferredIndex, keyTarget.hScroll)) {
			keyTarget.selected = keyTarget.preferredIndex;
		}

		// nothing moved at either end: select the first or last selectable child
		if (scroll == keyTarget.hScroll) {
			final int b2 = (keyTarget.kind != 1023 ? (int) keyTarget.viewHeight
					: MainCanvas.screenHeight - (MainCanvas.fullHeight - MainCanvas.statusHeight));
			if (scroll == 0 || scroll == keyTarget.contentHeight - b2) {
				if (k == Canvas.UP) {
					for (int h = 0; h < keyTarget.childCount; h++) {
						if (AppSetup.isSelectable(keyTarget.childKinds[h], keyTarget.childFlags[h])
								&& keyTarget.childLen[h] != 0) {
							keyTarget.anchor = keyTarget.selected = (short) h;
							return;
						}
					}
					return;
				}
				if (k == Canvas.DOWN) {
					for (int h = keyTarget.childCount - 1; h >= 0; h--) {
						if (AppSetup.isSelectable(keyTarget.childKinds[h], keyTarget.childFlags[h])
								&& keyTarget.childLen[h] != 0) {
							keyTarget.anchor = keyTarget.selected = (short) h;
							return;
						}
					}
				}
			}
		}
	}

	private void alignItem(final MediaItem scrollTarget) {
		if (scrollTarget.contentHeight <= scrollTarget.viewHeight) {
			return;
		}
		final boolean half = (scrollTarget.y >= scrollTarget.contentHeight
				- scrollTarget.viewHeight >> 1) ? true : false;
		if (half) {
			scrollToRow(scrollTarget, 0);
			return;
		}
		scrollToOffset(scrollTarget, scrollTarget.contentHeight);
	}

	public final void scrollToOffset(final MediaItem scrollTarget, final int offset) {
		scrollToRow(scrollTarget, offset - scrollTarget.viewHeight + scrollTarget.margin);
	}

	public final void scrollToRow(final MediaItem scrollTarget, final int offset) {
		final int vv = offset - scrollTarget.y;
		moveVertical(scrollTarget, vv);
	}

	private void moveVertical(final MediaItem scrollTarget, int y) {
		moveBy(scrollTarget, 0, y);
	}

	private void moveHorizontal(final MediaItem scrollTarget, int x) {
		moveBy(scrollTarget, x, 0);
	}

	private void moveBy(final MediaItem scrollTarget, int x, int y) {
		applyMove(scrollTarget, x, y, true);
	}

	private void applyMove(final MediaItem scrollTarget, int x, int y, final boolean fraction) {
		resetTarget(scrollTarget);
		final boolean fullPage = scrollTarget.kind == 1023;
		int i;
		if (x != 0) {
			scrollTarget.targetX += x;
			// check boundaries
			i = fullPage ? MainCanvas.screenWidth : (int) scrollTarget.viewWidth;
			if (scrollTarget.targetX > (scrollTarget.contentWidth - i)) {
				scrollTarget.targetX = (scrollTarget.contentWidth - i);
			}
			if (scrollTarget.targetX < 0) {
				scrollTarget.targetX = 0;
			}
		}
		if (y != 0) {
			i = scrollTarget.hScroll;
			scrollTarget.hScroll += y;
			// check boundaries
			final int pageEnd = fullPage ? MainCanvas.screenHeight
					- (MainCanvas.fullHeight - MainCanvas.statusHeight)
					: (int) scrollTarget.viewHeight;
			if (scrollTarget.hScroll > (scrollTarget.contentHeight - pageEnd)) {
				scrollTarget.hScroll = (scrollTarget.contentHeight - pageEnd);
			}
			if (scrollTarget.hScroll < 0) {
				scrollTarget.hScroll = 0;
			}
			final int vv = scrollTarget.hScroll - i;

			// move the anchor along when the view leaves it
			if (scrollTarget.needsScroll()) {
				int page = scrollTarget.boundaryAt(scrollTarget.viewHeight), anchorMax = scrollTarget.hScroll
						+ scrollTarget.viewHeight, mx = Math.abs(vv);
				int value_t = 0;
				if (scrollTarget.hScroll <= scrollTarget.zoomTop) {
					value_t = 0 - mx;
				} else if (anchorMax > scrollTarget.zoomTop + page) {
					value_t = mx;
				}
				scrollBy(scrollTarget, value_t);
			}
		}
	}

	private final short[] computeVisibleRange(final MediaItem scrollTarget) {
		short[] r = null;
		try {
			r = new short[4];
			final short c = scrollTarget.childCount, cn = scrollTarget.rowCount;
			int c_start = 0, c_end = cn;
			final int l_start = scrollTarget.y, r_end = scrollTarget.y + scrollTarget.viewHeight;
			int l_tmp = -1, r_tmp = -1;
			final int d_delta = scrollTarget.y - scrollTarget.anchorDelta;

			// narrow the search around the anchor, in the direction of scrolling
			if (scrollTarget.anchorIndex != -1 && scrollTarget.anchorOffset != -1) {
				int avgHeight = AppSetup.measureHeight(host.context);
				int c_mId = scrollTarget.viewHeight / (avgHeight + 2);
				if (d_delta > 0) {
					c_start = scrollTarget.anchorIndex + (c_mId >> 1);
					c_end = scrollTarget.anchorOffset + c_mId;
				} else if (d_delta < 0) {
					c_start = scrollTarget.anchorIndex - c_mId;
					c_end = scrollTarget.anchorOffset - (c_mId >> 1);
				} else if (d_delta == 0) {
					c_start = scrollTarget.anchorIndex;
					c_end = scrollTarget.anchorOffset;
				}
				if (c_start < 0) {
					c_start = 0;
				}
				if (c_end > cn - 1) {
					c_end = cn - 1;
				}
			}
			for (int i = c_start; i < c_end; i++) {
				if (l_tmp == -1 && scrollTarget.boundaries[i] <= l_start
						&& scrollTarget.boundaries[i + 1] >= l_start) {
					l_tmp = i;
				}
				if (i != cn - 1) {
					if (r_tmp == -1 && scrollTarget.boundaries[i] <= r_end
							&& scrollTarget.boundaries[i + 1] >= r_end) {
						r_tmp = i + 1;
					}
				} else if (r_tmp == -1) {
					// last boundary
					r_tmp = i;
				}
				if (l_tmp != -1 && r_tmp != -1) {
					break;
				}
			}
			r[0] = (short) (l_tmp < 0 ? 0 : l_tmp);
			r[1] = (short) (r_tmp < 0 ? cn - 1 : r_tmp);
			r[2] = scrollTarget.endPos[r[0]] < 0 ? (short) 0 : scrollTarget.endPos[r[0]];
			r[3] = (short) (r[1] >= cn - 1 ? c - 1 : (int) scrollTarget.endPos[r_tmp]);
			r[3] = r[3] < 0 ? (short) (c - 1) : r[3];
			return r;
		} catch (final Exception e) {
		}
		return r;
	}

	public final void paintScrollBars(final Painter g) {
		final MediaItem it = this.getFocusedItem();
		final MediaItem focused = resolveItem(this.getFocusedItem());
		if (it == null || focused == null) {
			return;
		}
		final boolean sub = it != focused;
		int offset = it.top;
		if (sub) {
			offset += focused.top;
		}
		paintBar(g, focused, offset);
	}

	private void paintBar(final Painter g, final MediaItem source, final int offset) {
		final int borderColor = this.host.colorMode == 3 ? this.host.palette[18]
				: (source.PANEL_SCROLL_COLOR == -1140850689 ? MainCanvas.defaultColor
						: source.PANEL_SCROLL_COLOR);
		final short nextStep = source.viewHeight;
		// vertical scroll bar
		if (!AppSetup.hasFlag(source.flags, 8)) {
			int contentHeight = source.contentHeight < nextStep
					&& source.hasChildren() ? nextStep
					: source.contentHeight;
			int scrollVal = source.y;
			if (source.isWrapped()) {
				scrollVal = source.indexOfPosition(source.zoomTop);
				contentHeight = source.wrappedHeight(source.contentHeight);
			}
			this.barHeight = drawBarDefault(g, MainCanvas.screenWidth - MainCanvas.borderWidth, offset,
					MainCanvas.borderWidth, nextStep, contentHeight, nextStep, scrollVal, this.host, borderColor);
		}

		// horizontal scroll bar
		if (source.contentWidth > source.viewWidth && !source.isWrapped()) {
			final byte headerOffset = MainCanvas.borderWidth;
			this.index = drawBar(g, 0, offset + source.boundsHeight - headerOffset,
					source.viewWidth, MainCanvas.borderWidth,
					source.contentWidth, source.viewWidth, source.x,
					this.host, borderColor, 1);
		}
	}

	private static int drawBar(final Painter g, final int xOffset,
			final int yOffset, final int xSize, final int thickness,
			final int itemHeight, final int visiblesize,
			final int itemMaxSize, final MainCanvas host, final int color,
			final int mode) {
		if (xSize > 0 && itemHeight >= visiblesize) {
			// knob length, at least 10 pixels
			int vv = Math.max(10, visiblesize * (mode == 0 ? thickness : xSize) / itemHeight);
			int offset = itemMaxSize * ((mode == 0 ? thickness : xSize) - vv)
					/ (itemHeight - visiblesize == 0 ? 1 : itemHeight - visiblesize);
			int knobX = xOffset;
			int knobY = yOffset;
			int toSize2 = 0;
			int toSize = 0;
			if (mode == 0) {
				knobY = yOffset + offset;
				toSize2 = xSize;
				toSize = vv - 4;
			} else if (mode == 1) {
				knobX = xOffset + offset;
				toSize = thickness;
				toSize2 = vv - 4;
			}

			g.begin();
			g.setColor(color);
			g.graphics.fillRect(xOffset, yOffset, xSize + (mode == 1 ? MainCanvas.borderWidth : 0), thickness);
			g.setColor(host.palette[14]);
			if (mode == 0) {
				g.graphics.fillRect(knobX, knobY + 2, toSize2, toSize);
				g.graphics.drawLine(knobX + 1, knobY + 1, knobX + toSize2 - 2, knobY + 1);
				g.graphics.drawLine(knobX + 1, knobY + vv - 2, knobX + toSize2 - 2, knobY + toSize + 2);
			} else if (mode == 1) {
				g.graphics.fillRect(knobX + 1, knobY, toSize2, toSize);
				g.graphics.drawLine(knobX, knobY + 1, knobX, knobY + toSize - 2);
				g.graphics.drawLine(knobX + toSize2 + 1, knobY + 1, knobX + toSize2 + 1, knobY + toSize - 2);
			}
			g.end();
			return vv;
		}
		g.setColor(color);
		g.graphics.fillRect(xOffset, yOffset, xSize, thickness);
		return 0;
	}

	public static int drawBarDefault(final Painter g, final int xOffset,
			final int yOffset, final int xSize, final int thickness,
			final int itemHeight, final int visiblesize, final int maxSize,
			final MainCanvas host, final int color) {
		return drawBar(g, xOffset, yOffset, xSize, thickness, itemHeight,
				visiblesize, maxSize, host, color, 0);
	}

    /**
     * Paint the title bar: the focused item's image and its title.
     */
    public final void paintTitle(Painter gc) {
        WebPage page = this;
        MediaItem item;
        if ((item = resolveItem(getFocusedItem())) != null && MainCanvas.barY != 0) {
            String text = null;
            int iconX;
            int textX = iconX = 4 + AppSetup.charWidth(Skin.font, '\u987e');
            int barH = MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0];
            if (item.image != null) {
                int imgW = item.image.getWidth();
                int imgH = item.image.getHeight();
                int rowH = MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0];
                int imgY = imgH >= rowH ? 0 : rowH - imgH >> 1;
                gc.push();
                gc.graphics.setClip(iconX, -2, imgW + 1, barH);
                gc.graphics.drawImage(item.image, iconX, imgY, 20);
                gc.pop();
                textX = iconX + (imgW + 1);
            }

            int textW = MainCanvas.screenWidth - iconX - textX;
            int clipW = MainCanvas.screenWidth - textX;

            gc.push();
            gc.graphics.setClip(textX, -2, clipW, barH);
            try {
                if (item.encodedTitle != null) text = AppSetup.decodeText(item.encodedTitle);
            } catch (Exception ignored) {
            }
            if (AppSetup.isEmpty(text)) {
                text = Skin.defaultTitle;
            }
            gc.reset();
            gc.setColor(Skin.colors[6]);
            gc.setFont(AppSetup.getFont(Skin.font));
            gc.drawText(AppSetup.truncate(text, textW, Skin.font, "...."), textX, 2, textW, MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0] - 4, 1, 2, false);

            gc.finish();
            gc.pop();
            return;
        }
    }

    /**
     * Paint the open dropdown (child menu).
     *
     * @param gc the graphics context
     */
    public final void paintMenu(Painter gc) {
        Menu menu;
        if ((menu = getActiveNode()) == null) return;
        if (menu.state != 1) return;
        gc.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.barSize + MainCanvas.barY);
        gc.reset();
        gc.setFont(AppSetup.getFont(Skin.font));

        menu.paint(gc);

        gc.finish();
    }

    /**
     * Paint an open modal (alert/dialog).
     *
     * @param gc the graphics context
     */
    public final void paintDialog(Painter gc) {
        if (this.dialog == null) return;
        if (this.dialog.state == 0) return;
        Menu dialog;
        if ((dialog = this.dialog).state != 1) return;
        gc.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.barSize + MainCanvas.barY);
        gc.reset();
        gc.setFont(AppSetup.getFont(Skin.font));

        dialog.paint(gc);

        gc.finish();
    }

    /**
     * Paint the highlight frame around the selected item.
     */
    public final void paintFocus(Painter gc) {
        WebPage page = this;
        MediaItem item;
        if ((item = resolveItem(getFocusedItem())).isEmpty()) return;
        short itemIndex;
        if ((itemIndex = item.selected) == -1) return;
        byte kind = item.rowKinds[itemIndex];
        byte flags = item.rowFlags[itemIndex];
        if (!AppSetup.isSelectable(kind, flags)) return;
        int[] bounds = new int[4];

        computeBounds(item, itemIndex, bounds);
        if (AppSetup.isInside(bounds[0], bounds[1], bounds[2], bounds[3], item.x, item.y, item.viewWidth, item.viewHeight)) {
            gc.reset();
            page.drawFrame(gc, bounds[0], bounds[1], bounds[2], bounds[3], kind, flags, 0);
            gc.finish();
        }
    }

    /**
     * Draw a highlight frame with the given palette.
     */
    private void drawFrame(Painter gc, int x, int y, int w, int h, int kind, int flags, int mode) {
        int[] colors;
        if (mode != 2) colors = new int[]{Skin.colors[8], Skin.colors[9], Skin.colors[10], Skin.colors[10], Skin.colors[10]};
        else colors = new int[]{14870251, 12370891, 2171169, 12370891, 2171169};

        // 颜色
        try {
            if (MainCanvas.hasTouch() && !AppSetup.isEmptyRange(kind, flags)) {
                Image image;
                if ((image = mode == 2 ? Skin.images[8] : Skin.images[15]) == null) {
                    Image image1;
                    Graphics g2;
                    (g2 = (image1 = Image.createImage(16, 16)).getGraphics()).setColor(colors[0]);
                    g2.fillRect(0, 0, image1.getWidth(), image1.getHeight());
                    image = AppSetup.scaleImage(100, image1);
                    if (mode == 2) Skin.images[8] = image;
                    else Skin.images[15] = image;
                }
                if (image != null) {
                    gc.push();
                    gc.setClipRect(x + 1, y + 2, w - 2, h - 4);
                    for (int l = y + 1; l < y + 1 + h - 2; l += image.getHeight()) {
                        for (int i = x + 1; i < x + 1 + w - 2; i += image.getWidth()) {
                            gc.drawImage(image, i, l, 20);
                        }
                    }
                    gc.pop();
                }
            }
        } catch (Error ignored) {
        }
        // 外边框
        gc.setColor(colors[3]);
        gc.drawLine(x + 3, y, x + w - 4, y);
        gc.drawLine(x + 3, y + h - 1, x + w - 4, y + h - 1);
        gc.drawLine(x, y + 3, x, y + h - 4);
        gc.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 4);
        // 内边框
        gc.setColor(colors[4]);
        gc.drawLine(x + 3, y + 1, x + w - 4, y + 1);
        gc.drawLine(x + 3, y + h - 2, x + w - 4, y + h - 2);
        gc.drawLine(x + 1, y + 3, x + 1, y + h - 4);
        gc.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 4);
        // 四角
        int[][] matrix;
        if (mode != 2)
            matrix = new int[][]{{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[2]}};
        else
            matrix = new int[][]{{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[0]}};

        if (mode == 1) matrix[1][0] = matrix[0][1] = -1;

        int[][] rotated = new int[3][3];
        // 左上角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[l][i];
        }
        gc.drawMatrix(x, y, rotated);
        // 左下角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[2 - l][i];
        }
        gc.drawMatrix(x, y + h - 3, rotated);
        // 右上角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[l][2 - i];
        }
        gc.drawMatrix(x + w - 3, y, rotated);
        // 右下角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[2 - l][2 - i];
        }
        gc.drawMatrix(x + w - 3, y + h - 3, rotated);
    }

    /**
     * Paint the bottom status band: the soft-key labels and the clock or progress bar.
     */
    public final void paintStatus(Painter gc) {
        int margin = 4;
        int rightX = MainCanvas.screenWidth - 8;
        int lineH;
        int y;
        gc.setFontIndex(Skin.font);
        // 行高
        lineH = AppSetup.getHeight(AppSetup.getMetrics(gc.getFont())) + 4;
        if ((y = MainCanvas.columnBounds[0] + ((MainCanvas.columnBounds[1] - MainCanvas.columnBounds[0] - lineH) / 2)) + lineH < MainCanvas.columnBounds[1] - 2)
            y += (MainCanvas.columnBounds[1] - MainCanvas.columnBounds[0] - lineH) % 2;
        if (Skin.mode == 2) {
            if (!isKeyRepeating() || displayMode != 0) return;
            margin = 0;
            y = (MainCanvas.barY + MainCanvas.barSize) - lineH;
            rightX = MainCanvas.screenWidth;
            gc.graphics.setClip(0, y, rightX, lineH);
            gc.setColor(Skin.colors[38]);
            gc.graphics.fillRect(0, y, rightX, lineH);
        }
        gc.graphics.setClip(margin, y, rightX, lineH);
        gc.reset();
        gc.setColor(Skin.colors[7]);

        String leftText = null, rightText = null;
        int availW = rightX;
        long now = System.currentTimeMillis();
        if (!isTextEntry()) {
            if (now - AppSetup.lastClockMillis > 60000L) {
                AppSetup.lastClockMillis = now;
                AppSetup.clockText = AppSetup.formatClock();
            }
            gc.setColor(Skin.colors[114]);
            gc.drawText(AppSetup.clockText, margin + 2, y + 2, rightX - 2, lineH - 2, 2, 2, false);
        }
        SoftKey leftKey = getLeftKey();
        SoftKey rightKey = getRightKey();
        if (leftKey != null) leftText = leftKey.getLabel();
        if (rightKey != null) rightText = rightKey.getLabel();
        if ((!isTextEntry() && getActiveNode() != null && getActiveNode().state == 1) || (dialog != null && dialog.state == 1))
            leftText = WebClient.commandLabels[9];
        if (displayMode != 1 && isTextEntry()) {
            if (AppSetup.isSet(label)) leftText = label;
            if (AppSetup.isEmpty(leftText)) leftText = WebClient.statusLabels[12];
            leftText = leftText + ((loader != null && loader.isActive()) ? new String(Skin.readStatusBytes()) : "");
        }
        if (rightText != null && isTextEntry()) availW -= AppSetup.measureText(AppSetup.getMetrics(gc.getFont()), rightText) + 9;
        Image image1 = null, image2 = null;
        int frameH = lineH + 2;
        if (isTextEntry() && displayMode != 1) {
            gc.push();
            if (Skin.images[7] == null || (Skin.images[7].getHeight() != frameH || Skin.images[7].getWidth() != availW)) {
                image1 = Skin.images[7] = Image.createImage(availW, frameH);
                Painter gc2 = new Painter(image1.getGraphics());
                int[] colors = {Skin.colors[127]};
                gc2.fillGradient(colors, 0, 0, availW, frameH + 2, false);
            } else {
                image1 = Skin.images[7];
            }
            if (Skin.images[4] == null || (Skin.images[4].getHeight() != lineH || Skin.images[4].getWidth() != availW)) {
                Skin.images[4] = null;
                image2 = Skin.images[4] = Image.createImage(availW, lineH);
                Painter gc2 = new Painter(image2.getGraphics());
                int[] colors = {Skin.colors[126]};
                gc2.fillGradient(colors, 0, 0, availW, frameH - 2, false);
            } else {
                image2 = Skin.images[4];
            }
            gc.graphics.setClip(margin, y, availW, lineH);
            gc.graphics.drawImage(image1, margin, y, 20);
            // The progress fill width is availW * progress / level - 4. Multiplying first keeps
            // integer precision: with availW 200, progress 1 and level 4 this gives 46. level
            // must stay nonzero.
            gc.graphics.setClip(margin + 2, y + 2, (availW * progress / level) - 4, lineH - 4);
            gc.graphics.drawImage(image2, margin + 2, y + 2, 20);
            gc.graphics.setColor(Skin.colors[128]);
            gc.graphics.setClip(margin, y, availW, lineH);
            gc.graphics.drawRect(margin, y, availW - 1, lineH - 1);
            if (leftText != null) {
                gc.setColor(Skin.colors[125]);
                gc.drawText(leftText, margin + 6, y, availW - 8, lineH, 1, 2, false);
            }
            gc.pop();
        } else if (leftText != null) {
            int w = rightX - 2;
            if (rightText != null) {
                w -= AppSetup.measureText(AppSetup.getMetrics(gc.getFont()), rightText);
            }
            gc.setColor(Skin.colors[7]);
            gc.drawText(leftText, margin + 3, y, w, lineH, 1, 2, false);
        }
        if (rightText != null) {
            gc.setColor(Skin.colors[7]);
            gc.drawText(rightText, margin, y, rightX - 2, lineH, 3, 2, false);
        }
        gc.finish();
    }

    /**
     * Request a repaint with flag 8 while isKeyRepeating() holds.
     */
    public final void markDirty() {
        WebPage page = this;
        if (isKeyRepeating()) {
            page.requestRepaint(8);
        }
    }

    /**
     * Request a full repaint.
     */
    public final void requestFullRepaint() {
        requestRepaint(30);
    }

    /**
     * Add the flags to the host's repaint flags and repaint, if this page is the active one.
     */
    private void requestRepaint(int flags) {
        if (host == null) return;
        if (host.getActivePage() == this) {
            host.repaintFlags |= flags;
            host.repaintNow();
        }
    }

    /**
     * Service the host's pending repaints.
     */
    public final void flushRepaints() {
        if (host == null) return;
        host.serviceRepaints();
    }

    /**
     * Request a soft repaint.
     */
    public final void requestPartialRepaint() {
        if (host == null) return;
        if (host.getActivePage() == this) {
            requestRepaint(2);
        }
    }

    /**
     * Paint the expanded item view overlay.
     */
    public final void paintExpanded(Painter painter) {
        if (this.displayMode != 1) return;
        if (this.currentItem == null) return;
        MediaItem item = this.currentItem;
        int headerH = MainCanvas.contentTop - MainCanvas.headerY;
        int bodyH = MainCanvas.panelBottom - headerH;
        // 设置裁剪区域（从headerY开始绘制）
        painter.graphics.setClip(0, MainCanvas.headerY, MainCanvas.panelW, MainCanvas.panelBottom);
        item.y = item.hScroll;
        painter.translate(0, -item.y + MainCanvas.contentTop);
        // 绘制内容
        paintCellRects(painter, item, item.x, item.y, MainCanvas.panelW, bodyH, null, true, true);
        // 绘制标题栏
        String text = null;
        try {
            text = item.encodedTitle == null ? WebClient.alertMessages[32] : AppSetup.decodeText(item.encodedTitle);
        } catch (Exception ignored) {
        }
        Skin.paintBackground(painter, MainCanvas.panelW, headerH, 0, MainCanvas.headerY);
        painter.setColor(Skin.colors[6]);
        painter.setFont(AppSetup.getFont(Skin.titleFont));
        painter.drawText(text, 4, MainCanvas.headerY, MainCanvas.panelW - 4, headerH, 1, 2, false);
        // 绘制滚动指示器(右侧三角形)
        if (item.contentHeight > MainCanvas.panelBottom) {
            int visibleH = MainCanvas.panelBottom - headerH;
            int thumbY = item.y * visibleH / (item.contentHeight - visibleH);
            painter.setColor(6908265);
            int triX = 0 + MainCanvas.panelW - 2;
            int triY = MainCanvas.contentTop + thumbY;
            painter.graphics.fillTriangle(triX - 2, triY, triX + 1, triY + 3, triX + 1, triY - 3);
        }
    }

    /**
     * Paint the tab bar of the focused item.
     */
    public final void paintSelected(Painter painter) {
        MediaItem item;
        if ((item = getFocusedItem()) == null || !item.hasContent()) return;
        painter.reset();
        painter.push();
        try {
            drawTabBar(painter, item, 0, MainCanvas.barY, MainCanvas.screenWidth, MainCanvas.rowHeight + 2);
        } catch (Exception ignored) {
            return;
        } finally {
            painter.pop();
            painter.finish();
        }
    }

    /**
     * Draw the tab bar of the item.
     */
    private final void drawTabBar(Painter gc, MediaItem item, int x, int y, int w, int h) {
        int[] drawableId2 = new int[]{73, 54, 73, 73, 106};
        int[] drawableId3 = new int[]{53, 53, 53, 53, 105};
        int[] drawableId4 = new int[]{55, 56, 57, 58, 107};
        int[] drawableId5 = new int[]{59, 60, 61, 62, 104};
        if (Skin.images[9] == null || Skin.images[9].getHeight() != h) {
            int[] colors = null, lineColor = null;
            switch (Skin.theme) {
                case 0:
                    colors = new int[]{0};
                    break;
                case 1:
                    colors = new int[]{15083096};
                    break;
                case 2:
                    colors = new int[]{813483, 746918, 614561, 547226, 414611, 347275, 214404, 147582, 80761, 80761};
                    lineColor = new int[]{1009090, 13678};
                    break;
                case 3:
                    colors = new int[]{592911, 527117, 461324, 395273, 329480, 263430, 197637, 131587, 65794};
                    break;
                case 4:
                    colors = new int[]{11337728};
                    lineColor = new int[]{11805732, 9505033};
                    break;
            }
            Image drawable1 = Skin.loadImage(drawableId4[Skin.theme]);
            Image drawable2 = Skin.loadImage(drawableId5[Skin.theme]);
            int width = Math.max(drawable1 == null ? 1 : drawable1.getWidth(), drawable2 == null ? 1 : drawable2.getWidth());
            Image bitmap = Image.createImage(width, h);
            Painter canvas = new Painter(bitmap.getGraphics());
            canvas.fillGradient(colors, 0, 0, width, h, false);
            if (lineColor != null) {
                for (int i = 0; i < lineColor.length; i++) {
                    canvas.setColor(lineColor[i]);
                    canvas.drawLine(0, h - lineColor.length + i, width, h - lineColor.length + i);
                }
            }
            if (drawable1 != null) {
                int tileW = drawable1.getWidth();
                for (int k = 0; k < width; k += tileW) {
                    canvas.drawImage(drawable1, k, 0, 20);
                }
            }
            if (drawable2 != null) {
                int tileH = drawable2.getHeight();
                int tileW = drawable2.getWidth();
                for (int k = 0; k < width; k += tileW) {
                    canvas.drawImage(drawable2, k, h - tileH, 20);
                }
            }
            Skin.images[9] = bitmap;
        }
        if (Skin.images[9] != null) {
            int tileW = Skin.images[9].getWidth();
            for (int j = 0; j < w; j += tileW) {
                gc.graphics.drawImage(Skin.images[9], j, y, 20);
            }
        }
        int offsetX = 12;
        int itemY = y + 2;
        int itemAreaW = w - offsetX * 2;
        int itemH = h - 3;
        int itemW = itemAreaW / 5;
        int lastItemW = itemW + itemAreaW % 5;
        Image image = null;
        image = Skin.loadImage(item.orientation == 1 ? drawableId2[Skin.theme] : drawableId3[Skin.theme]);
        if (image != null) {
            int imageW = image.getWidth();
            int imageH = image.getHeight();
            if (item.items != null) {
                int itemCount = item.items.size();
                int currentX = offsetX;
                int currentIndex = item.firstVisible;
                for (int m = 0; m < 5; m++) {
                    int thisW = 2 == m ? lastItemW : itemW;
                    int safeW = Math.min(imageW, thisW);
                    int iconX = currentX + ((thisW - safeW) >> 1);
                    if (item.selectedIndex == currentIndex) {
                        int highlightY = item.orientation == 1 ? y + h - imageH - 1 : y + ((h - imageH) >> 1);
                        gc.push();
                        if (MainCanvas.hasTouch()) {
                            gc.graphics.setClip(iconX, y, safeW >> 1, h);
                            gc.graphics.drawImage(image, iconX, highlightY, 20);
                            gc.graphics.setClip(iconX + (safeW >> 1), y, (safeW + 1) >> 1, h);
                            gc.graphics.drawImage(image, iconX + safeW - 1, highlightY, 24);
                        } else {
                            gc.graphics.setClip(iconX, y + 1, safeW, h - 2);
                            gc.graphics.setColor(item.orientation == 1 ? Skin.colors[136] : Skin.colors[135]);
                            gc.graphics.fillRect(iconX, y, safeW, h);
                            gc.graphics.setColor(Skin.colors[133]);
                            gc.graphics.drawLine(iconX, y, iconX, y + h - 1);
                            gc.graphics.drawLine(iconX + safeW - 1, y, iconX + safeW - 1, y + h - 1);
                            gc.graphics.setColor(Skin.colors[134]);
                            gc.graphics.drawLine(iconX + 1, y, iconX + 1, y + h - 1);
                            gc.graphics.drawLine(iconX + safeW - 2, y, iconX + safeW - 2, y + h - 1);
                        }
                        gc.pop();
                    }
                    if (currentIndex < itemCount) {
                        Image selectionImg = null;
                        Object[] imageHandler = (Object[]) item.items.elementAt(currentIndex);
                        String selectionStr = (String) imageHandler[0];
                        if (Skin.imageOverrides == null || !Skin.imageOverrides.containsKey(selectionStr)) {
                            selectionImg = (Image) imageHandler[1];
                        } else {
                            selectionImg = (Image) Skin.imageOverrides.get(selectionStr);
                        }
                        if (selectionImg != null) {
                            int calcY = itemY + (Math.max(itemH - selectionImg.getHeight(), 0) >> 1);
                            int plugX = currentX + (Math.max(thisW - selectionImg.getWidth(), 0) >> 1);
                            gc.graphics.drawImage(selectionImg, plugX, calcY, 20);
                        }
                    }
                    currentX += 2 == m ? lastItemW : itemW;
                    // slot order alternates around the centre: odd indices step down, even ones step up
                    currentIndex = (currentIndex & 1) == 1 && currentIndex != 1 ? currentIndex - 2 : currentIndex == 1 ? 0 : currentIndex + 2;
                }
            }
            gc.setColor(Skin.colors[21]);
            int eY = y + (h >> 1);
            int eW = w - 4;
            gc.graphics.fillTriangle(4, eY, 8, eY - 4, 8, eY + 4);
            gc.graphics.fillTriangle(eW, eY, eW - 4, eY - 4, eW - 4, eY + 4);
        }
    }


    public final boolean paintNode(Painter paint) {
        MediaItem content;
        MediaItem item;
        if ((item = getFocusedItem()) == null) {
            return true;
        }
        WebPage node = this;

        if ((content = WebPage.resolveItem(getFocusedItem())) == null) {
            return true;
        }

        int[] bounds = null;
        // paint through an offscreen buffer only in these states
        boolean cacheCanvas = AppSetup.state == 3 || AppSetup.state == 0;
        boolean noInput = !MainCanvas.hasTouch() && !MainCanvas.hasKeyboard();
        boolean separate = item != content;

        if (item.getKind() == 1) {
            item.setBounds(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight);
            item.setScroll(node == node.host.rootPage ? MainCanvas.screenWidth : MainCanvas.sideWidth, MainCanvas.screenHeight);
            if (item.contentWidth > item.viewWidth) {
                item.setScroll(-1, item.viewHeight - MainCanvas.margin);
            }
        }

        if (separate && content.getKind() == 1) {
            content.setSize(MainCanvas.screenWidth, MainCanvas.screenHeight - content.top);
            content.setScroll(node == node.host.rootPage ? MainCanvas.screenWidth : MainCanvas.sideWidth, MainCanvas.screenHeight - content.top);
            if (content.contentWidth > content.viewWidth) {
                content.setScroll(-1, MainCanvas.screenHeight - content.top - MainCanvas.margin);
            }
        }
        int baseX = item.left;
        int baseY = item.top;
        if (separate) {
            baseX += content.left;
            baseY += content.top;
        }

        // advance the scroll animation by one step, or finish it at once
        if (content.animState != 0) {
            short size = (short) (256 * content.viewWidth / content.contentWidth);
            if (UserOptions.animationsEnabled) {
                int step = (255 - size) / 3;
                if (content.animState == 1) {
                    if (255 - content.animAlpha <= step) {
                        content.animPos = content.animStart;
                        content.animAlpha = (byte) size;
                        content.animState = 0;
                        content.animOffset = 0;
                    } else {
                        content.animPos += (content.y - content.animStart) / 3;
                        content.animOffset = content.x * Math.max(1, content.animPos - content.animStart) / Math.max(1, content.y - content.animStart);
                        content.animAlpha += step;
                    }
                } else {
                    if (content.animAlpha == size) {
                        content.animAlpha = 255;
                        content.animPos = content.y;
                    }
                    if (content.animAlpha - size <= step) {
                        content.animPos = content.animStart;
                        content.animAlpha = (byte) size;
                        content.animState = 0;
                        content.animOffset = 0;
                    } else {
                        content.animPos -= (content.y - content.animStart) / 3;
                        content.animOffset = content.x * Math.max(1, content.animPos - content.animStart) / Math.max(1, content.y - content.animStart);
                        content.animAlpha -= step;
                    }
                }
            } else {
                content.animPos = content.animStart;
                content.animAlpha = (byte) size;
                content.animState = 0;
                content.animOffset = 0;
            }
        }

        boolean changed;
        if (content.isRunning()) {
            // Running content counts as changed when its animation position moved, when it sits at
            // its target, or when flag 2 is set. Flag 2 is cleared each time this holds.
            changed = content.lastPos != content.animPos || content.targetX == content.x && content.hScroll == content.y
                    || AppSetup.hasFlag(content.flags, 2);
            content.lastPos = content.animPos;
            int lastPos = content.lastPos;
            if (changed) {
                content.flags = (byte) AppSetup.clearFlag(content.flags, 2);
            }
            paint.translate(-content.animOffset, baseY - lastPos);
        } else {
            if (cacheCanvas && !AppSetup.hasFlag(content.flags, 2)) {
                bounds = new int[]{content.x, content.y};
            }
            // Any of these conditions forces a full repaint of the content and clears flag 2. The
            // same value is what paintNode returns.
            if (changed = content.targetX != content.x || content.hScroll != content.y
                    || content.selected == content.anchor && !content.isSelected()
                    || (content.selected == -1 || content.anchor == -1) && !content.isSelected()
                    || AppSetup.hasFlag(content.flags, 8) || mode == 7
                    || AppSetup.hasFlag(content.flags, 2) || content.isSelected() && content.scrollA == content.scrollB
                    || content.isSelected() && content.extra == 0) {
                content.flags = (byte) AppSetup.clearFlag(content.flags, 2);
            }
            content.lastPos = content.animPos;
            int dy = content.hScroll - content.y;
            int dx = content.targetX - content.x;
            int signY = dy < 0 ? -1 : 1;
            int signX = dx < 0 ? -1 : 1;
            short height = content.viewHeight;
            short width = content.viewWidth;
            int absY = Math.abs(dy);
            int absX = Math.abs(dx);
            int stepY = Math.max((absY >> 1) + (host.dragSpeed > 100 ? absY >> 2 : 0), 6);
            int stepX = Math.max((absX >> 1) + (host.dragSpeed > 100 ? absX >> 2 : 0), 6);

            if (!content.isSelected() && !jumpScroll && UserOptions.animationsEnabled && Math.abs(absY) > 6
                    && (host.dragSpeed <= 200 || Math.abs(absY) > height >> 1)) {
                content.y += stepY * signY;
            } else {
                if (cacheCanvas && host.scrollState != 2 && content.y != content.hScroll) {
                    content.flags |= 2;
                    host.repaintFlags |= 0x1e;
                }
                content.y = content.hScroll;
            }
            if (!content.isSelected() && !jumpScroll && UserOptions.animationsEnabled && Math.abs(absX) > 6
                    && (host.dragSpeed <= 200 || Math.abs(absX) > width >> 1)) {
                content.x += stepX * signX;
            } else {
                if (cacheCanvas && host.scrollState != 2 && content.x != content.targetX) {
                    content.flags |= 2;
                    host.repaintFlags |= 0x1e;
                }
                content.x = content.targetX;
            }
            paint.translate(baseX - content.x, baseY - content.y);
        }

        try {
            Graphics g = null;
            int oldY = 0;
            if (cacheCanvas) {
                try {
                    if (host.buffers[16] == null
                            || host.buffers[16].getHeight() != MainCanvas.screenHeight
                            || host.buffers[16].getWidth() != MainCanvas.screenWidth) {
                        host.buffers[16] = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                        try {
                            if (!noInput) {
                                host.buffers[17] = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                            }
                        } catch (Throwable th3) {
                        }
                    }
                    // point the painter to the offscreen image for the duration of the render
                    Graphics graphics = host.buffers[16].getGraphics();
                    g = paint.graphics;
                    oldY = paint.offsetY;
                    paint.graphics = graphics;
                    paint.offsetY -= baseY;
                } catch (Throwable th4) {
                }
            }
            paintCellRects(paint, content, content.x, content.y, content.viewWidth, content.viewHeight, bounds, changed, true);
            if (cacheCanvas && g != null) {
                // restore the painter and copy the buffer to the screen
                paint.graphics = g;
                paint.offsetY = oldY;
                paint.graphics.drawImage(host.buffers[16], 0, baseY, 20 /* Graphics.LEFT | Graphics.TOP */);
            }
        } catch (Throwable th5) {
            return changed;
        } finally {
            if (content != null) {
                content.anchor = content.selected;
                content.savedState = content.stateCopy;
                content.extra = content.extraCopy;
            }
            if (content.isRunning()) {
                content.x = content.targetX;
                content.y = content.hScroll;
            }
            // still moving towards the target: ask for another frame
            if ((content != null && content.y != content.hScroll || content.x != content.targetX) && UserOptions.animationsEnabled) {
                host.repaintFlags |= 0x1e;
            }
            if (content != null && content.animState != 0 && UserOptions.animationsEnabled) {
                host.repaintFlags |= 0x1e;
            }
            host.flush();
        }
        return changed;
    }

    private void collectRegions(MediaItem item, Vector regions, int index) {
        if ((index < 0) || (index >= item.childCount)) {
            return;
        }

        byte code = item.codes[index];
        byte subCode = item.subcodes[index];

        if (AppSetup.isMultiLine(item) && AppSetup.isBreak(code, subCode)) {
            int start = index;
            while ((start > 0) && AppSetup.canMerge(item, start, start - 1)) {
                start--;
            }

            int end = start;
            while (AppSetup.canMerge(item, end, index)) {
                end++;
                int[] rect = new int[4];
                computeBounds(item, end - 1, rect);
                if (AppSetup.overlaps(rect[0], rect[1], rect[2], rect[3], item.x, item.y, item.viewWidth, item.viewHeight)) {
                    regions.addElement(rect);
                }
            }
        } else {
            int[] rect = new int[4];
            computeBounds(item, index, rect);
            if (AppSetup.overlaps(rect[0], rect[1], rect[2], rect[3], item.x, item.y, item.viewWidth, item.viewHeight)) {
                regions.addElement(rect);
            }
        }
    }

    private static int[] computeBounds(MediaItem item, int index, int[] out) {
        int x = item.cellX[index];
        int y = item.cellY[index];
        int w = item.cellW[index];
        int h = item.cellH[index];
        byte code = item.codes[index];
        byte subCode = item.subcodes[index];
        boolean breakCell = AppSetup.isBreak(code, subCode);
        if (w < 0) {
            // a negative width makes the cell span the whole item width
            x = 0;
            y = Math.abs(y);
            w = item.viewWidth;
            int totalH = Math.abs(h);
            h = (totalH - y) + (AppSetup.lineHeight(AppSetup.findStyle(item.styles, breakCell ? (item.styleIndex[index] + 4 + 8) : (item.styleIndex[index] + 8))));
        }
        if (breakCell) {
            w += 4;
            x -= 2;
        }
        if (code == 44 || (code == 12 && subCode == -120)) {
            x = 0;
            w = MainCanvas.sideWidth;
            h = h + 1;
        }
        if (code == 27) {
            x = x - 4;
        }
        if (out != null) {
            out[0] = x;
            out[1] = y;
            out[2] = w;
            out[3] = h;
        }
        if (AppSetup.isSpaced(code, subCode)) {
            out[0] = out[0] - 1;
            out[1] = out[1] - 1;
            out[2] = out[2] + 2;
            out[3] = out[3] + 2;
        }
        if (out == null) {
            out = new int[]{x, y, w, h};
            return out;
        }
        return null;
    }

    private final void drawClipped(Painter painter, MediaItem content, Vector list, int flags) {
        if (list == null || list.size() == 0) {
            return;
        }
        content.calculateLines();
        if (content.styles == null) {
            painter.setColor(MainCanvas.defaultColor);
            painter.fillRect(content.x, content.y, content.viewWidth, content.viewHeight);
            return;
        }
        int[] someNumArray = new int[4];
        int[] tmpArr = new int[4];
        boolean running = content.isRunning();
        boolean newState = this.host.screenMode == 3;
        int color = -1140850689 != content.backgroundColor && !newState ? content.backgroundColor : MainCanvas.defaultColor;

        // background of the regions to repaint
        painter.save();
        painter.setColor(color);
        if (AppSetup.hasFlag(flags, 4)) {
            int[] rect = (int[]) list.elementAt(0);
            painter.fillRect(rect[0], rect[1], MainCanvas.screenWidth,
                    rect[3]);
        } else {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                int[] interRect = (int[]) list.elementAt(i);
                if (running) {
                    painter.fillRect(
                            content.toScreenX(interRect[0]) + 1,
                            content.toScreenY(interRect[1]) + 1,
                            content.scaleW(interRect[2]) - 2,
                            content.scaleH(interRect[3]) - 2);
                } else {
                    painter.fillRect(interRect[0], interRect[1], interRect[2],
                            interRect[3]);
                }
            }
        }
        painter.restore();
        int visStart = 0;
        int visEndRow;
        int index;
        int visEnd = 0;
        if (AppSetup.isMultiLine(content)) {
            index = content.childCount - 1;
            visEndRow = content.rowCount - 1;
        } else {
            short[] visibleRange = computeVisibleRange(content);
            content.anchorDelta = content.y;
            visStart = content.anchorIndex = visibleRange[0];
            visEndRow = content.anchorOffset = visibleRange[1];
            visEnd = visibleRange[2];
            index = visibleRange[3];
        }

        // row background colours
        if (!newState) {
            int rowSize = visStart;
            while (rowSize <= visEndRow) {
                int rowColor;
                if ((rowColor = content.rowColors[rowSize]) != -1140850689) {
                    int rowY = content.rowStart[rowSize];
                    short rowWidth = content.viewWidth;
                    int rowHeight = (rowSize == content.rowCount - 1 ? content.rowEnd : content.rowStart[rowSize + 1]) - rowY;

                    for (int i2 = 0; i2 < list.size(); i2++) {
                        int[] rect2 = (int[]) list.elementAt(i2);
                        if (!AppSetup.intersectRect(rect2[0], rect2[1], rect2[2], rect2[3], 0, rowY, rowWidth, rowHeight, tmpArr)) {
                            continue;
                        }
                        painter.setColor(rowColor);
                        if (running) {
                            painter.fillRect(
                                    content.toScreenX(tmpArr[0]),
                                    content.toScreenY(tmpArr[1]),
                                    content.scaleW(tmpArr[2]) + 1,
                                    content.scaleH(tmpArr[3]) + 1);
                        } else {
                            painter.fillRect(tmpArr[0], tmpArr[1], tmpArr[2], tmpArr[3]);
                        }
                    }
                }
                rowSize++;
            }
        }
        painter.setClipFlag(content.clip);
        painter.save();

        int maxRect = list.size();
        painter.pushClip();

        try {
            cellLoop:
            for (; visEnd <= index; visEnd++) {
                someNumArray[3] = 0;
                someNumArray[2] = 0;
                someNumArray[1] = 0;
                someNumArray[0] = 0;
                computeBounds(content, visEnd, someNumArray);
                if (someNumArray[2] != 0 && someNumArray[3] != 0) {
                    boolean intersected = false;
                    int ri = 0;
                    while (true) {
                        if (ri < maxRect) {
                            if (!(intersected = AppSetup.intersects(someNumArray, (int[]) list.elementAt(ri), tmpArr))) {
                                ri++;
                                continue;
                            }
                            if (content.codes[visEnd] != 14) {
                                tmpArr[0] = content.isRunning() ? content.toScreenX(tmpArr[0]) : tmpArr[0];
                                tmpArr[1] = content.isRunning() ? content.toScreenY(tmpArr[1]) : tmpArr[1];
                                tmpArr[2] = content.isRunning() ? Math.max(content.scaleW(tmpArr[2]), 1) : tmpArr[2];
                                tmpArr[3] = content.isRunning() ? Math.max(content.scaleH(tmpArr[3]), 1) : tmpArr[3];
                                painter.setRect(tmpArr[0], tmpArr[1], tmpArr[2], tmpArr[3]);
                                MainCanvas canvas = this.host;
                                int cx = tmpArr[0];
                                int cy = tmpArr[1];
                                int cw = tmpArr[2];
                                int ch = tmpArr[3];
                                int i = visEnd;

                                try {
                                    byte code = content.codes[i];
                                    byte subcode = content.subcodes[i];

                                    switch (code) {
                                        case -124:
                                            paintLabel(painter, content, i);
                                            break;
                                        case -123:
                                        case -122:
                                            if (listener != null && listener instanceof CustomPaintScreen) {
                                                ((CustomPaintScreen) listener).paintCustomCell(code, painter, content, i);
                                            }
                                            break;
                                        case -121:
                                            FileBrowser.paintItem(painter, content, i, canvas.iconImages[10], host);
                                            break;
                                        case -120:
                                            BookmarkPage.paintItem(painter, content, i, host);
                                            break;
                                        case 0:
                                            drawLines(i, content, painter, canvas, cx, cy, cw, ch);
                                            break;
                                        case 4:
                                            if (subcode == 0) {
                                                drawLines(i, content, painter, canvas, cx, cy, cw, ch);
                                                break;
                                            }
                                            if (subcode == 6) {
                                                drawCell(painter, content, i, flags);
                                            }
                                            break;
                                        case 6:
                                            drawCell(painter, content, i, flags);
                                            break;
                                        case 11:
                                            // plain filled cell in its style colour
                                            if (host.screenMode != 3) {
                                                int styleIndex = content.styleIndex[i];
                                                int style;
                                                if ((style = AppSetup.findStyle(content.styles, styleIndex)) != -1) {
                                                    painter.save();
                                                    int cellX = content.cellX[i];
                                                    int cellY = content.cellY[i];
                                                    int cellW = content.cellW[i];
                                                    int cellH = content.cellH[i];
                                                    painter.setColor(style);
                                                    if (content.isRunning()) {
                                                        cellX = content.toScreenX(cellX);
                                                        cellY = content.toScreenY(cellY);
                                                        cellW = Math.max(content.scaleW(cellW), 1);
                                                        cellH = Math.max(content.scaleH(cellH), 1);
                                                    }
                                                    painter.fillRect(cellX, cellY, cellW, cellH);
                                                    painter.restore();
                                                }
                                            }
                                            break;
                                        case 12: {
                                            if (subcode == 7) {
                                                break;
                                            }
                                            short someIndex = content.links[i];
                                            Message someFormElement = (Message) content.elements.elementAt(someIndex);
                                            switch (subcode) {
                                                case -121:
                                                case 6:
                                                case 61:
                                                case 62:
                                                    paintPhotoItem(painter, content, someFormElement, i);
                                                    break;
                                                case -120:
                                                    paintItem(i, someFormElement, content, painter);
                                                    break;
                                                case 0:
                                                case 1:
                                                    drawLabel(painter, content, someFormElement.name, i, subcode);
                                                    break;
                                                case 2: {
                                                    // check box icon
                                                    boolean otherBool = someFormElement.dirty;
                                                    boolean wideMode = host.screenMode == 3;
                                                    Image image = otherBool ? host.getIcon(wideMode ? 41 : 21)
                                                            : host.getIcon(wideMode ? 40 : 20);
                                                    int someX = content.cellX[i];
                                                    int someY = content.cellY[i];
                                                    if (content.isRunning()) {
                                                        someX = content.toScreenX(someX);
                                                        someY = content.toScreenY(someY);
                                                    }
                                                    painter.drawImage(image, someX, someY, 0);
                                                    break;
                                                }
                                                case 3:
                                                    drawArrow(painter, content, someFormElement.dirty, i);
                                                    break;
                                                case 8:
                                                    drawCell(painter, content, i, flags);
                                                    break;
                                                case 14:
                                                    paintExpandableItem(painter, content, someFormElement, i);
                                                    break;
                                                case 18:
                                                    paintTextRow(painter, content, someFormElement.name, i);
                                                    break;
                                                case 30:
                                                case 31:
                                                    paintCheckItem(painter, content, i);
                                                    break;
                                                default:
                                                    paintCaption(painter, content, AppSetup.isUsable(someFormElement.text) ? someFormElement.name : someFormElement.text, i, subcode);
                                                    break;
                                            }
                                            break;
                                        }
                                        case 27:
                                            paintSpriteFrames(painter, content, i);
                                            break;
                                        case 44:
                                            paintTitledItem(i, content, painter);
                                            break;
                                        case 45:
                                            drawFocusBorder(i, content, painter);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                }
                                ri++;
                                continue;
                            }
                        }
                        // code 14 cells can jump to the cell stored in their link
                        if (intersected) {
                            if (content.codes[visEnd] == 14 && (content.styles[content.styleIndex[visEnd]] & 1) != 0) {
                                if (content.links[visEnd] != -1) {
                                    visEnd = content.links[visEnd] - 1;
                                    break;
                                }
                                break cellLoop;
                            }
                            break;
                        }
                        if (content.codes[visEnd] == 14) {
                            if (content.links[visEnd] > 0) {
                                visEnd = content.links[visEnd] - 1;
                                break;
                            }
                            break cellLoop;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        painter.popClip();
        painter.restore();
    }


    private final void paintCellRects(final Painter painter, final MediaItem item, int x, int y, int width, int height,
                                      final int[] prev, boolean hasFocus, final boolean drawFocus) {
        final java.util.Vector rects = new java.util.Vector(10);
        int flags = 0;
        if (item.isScaled()) {
            flags = 1;
            if (hasFocus) {
                flags |= 4;
                rects.addElement(new int[]{item.scaledX,
                        item.scaledY, item.scaledWidth,
                        item.scaledHeight(item.viewHeight)});
            } else {
                rects.addElement(new int[]{item.x, item.y,
                        item.viewWidth, item.viewHeight});
            }
        } else if (hasFocus) {
            int[] paintRect = null;
            if (prev == null || Math.abs(item.x - prev[0]) > item.viewWidth || Math.abs(item.y - prev[1]) > item.viewHeight) {
                flags |= 4;
            } else if (prev[0] != item.x && prev[1] == item.y) {
                try {
                    final int width1 = Math.abs(item.x - prev[0]);
                    final int dir = (item.x - prev[0] > 0) ? 1 : -1;
                    final int brushTopX = (dir == 1) ? item.x + width1
                            : item.x;
                    final int gradBotTopX = (dir == 1) ? item.x
                            : item.x + width1;

                    final int width2 = item.viewWidth - width1;
                    painter.copyArea(brushTopX,
                            item.y, width2, item.viewHeight,
                            gradBotTopX, item.y, host.palette[16],
                            host.palette[17]);
                    paintRect = new int[]{gradBotTopX, item.y, width2,
                            item.viewHeight};

                    x = item.x + ((dir == 1) ? width2 : 0);
                    width = width1;
                } catch (final Throwable ignored) {
                }
            } else if (prev[0] == item.x && prev[1] != item.y) {
                try {
                    final int height1 = Math.abs(item.y - prev[1]);
                    final int dir = (item.y - prev[1] > 0) ? 1 : -1;
                    final int brushTopY = (dir == 1) ? item.y + height1
                            : item.y;
                    final int gradBotTopY = (dir == 1) ? item.y
                            : item.y + height1;

                    final int height2 = item.viewHeight - height1;
                    painter.copyArea(item.x,
                            brushTopY, item.viewWidth, height2,
                            item.x, gradBotTopY, host.palette[16],
                            host.palette[17]);
                    paintRect = new int[]{item.x, gradBotTopY,
                            item.viewWidth, height2};

                    y = item.y + ((dir == 1) ? height2 : 0);
                    height = height1;
                } catch (final Throwable ignored) {
                }
            } else {
                flags |= 4;
            }

            if (!AppSetup.hasFlag(flags, 4) && paintRect != null) {
                if (item.anchor != item.selected) {
                    java.util.Vector globalRects = new java.util.Vector(4);
                    collectRegions(item, globalRects, item.selected);
                    collectRegions(item, globalRects, item.anchor);

                    int[] clippedRect = new int[4];
                    for (int i = 0; i < globalRects.size(); i++) {
                        if (AppSetup.clipRect((int[]) globalRects.elementAt(i),
                                paintRect, clippedRect
                        )) {
                            rects.addElement(new int[]{clippedRect[0],
                                    clippedRect[1], clippedRect[2],
                                    clippedRect[3]});
                        }
                    }
                }
            }

            rects.addElement(new int[]{x, y, width, height});
        } else {
            if (item.hasIcon()) {
                rects.addElement(
                        new int[]{item.iconX - 6,
                                item.iconY - 2, 22, 22}
                );
            }

            collectRegions(item, rects, item.anchor);
            if (item.selected != item.anchor) {
                collectRegions(item, rects, item.selected);
            }
        }

        if (drawFocus) {
            flags |= 2;
        }

        drawClipped(painter, item, rects, flags);
        rects.removeAllElements();
    }

    private static void fillCellRect(final MediaItem item, final Painter painter, final int x, final int y, final int width,
                                     final int height, final int fillColor) {
        painter.fillColoredRect(item.mapX(x), item.mapY(y), item.scaleWidth(width),
                item.scaleHeight(height), fillColor);
    }

    private static void drawLines(final int lineIdx, final MediaItem item,
                                  final Painter painter, final MainCanvas host,
                                  final int clipL, final int clipT,
                                  final int clipW, final int clipH) {
        int index, lineRef, lineFlags, currentY, currentLine;
        char[] lineChars = null;
        try {
            index = item.dataOffsets[lineIdx];
            final boolean dark = host.displayType == 3;
            final boolean hasChecked =
                    AppSetup.isChecked(
                            item.codes[lineIdx], item.subcodes[lineIdx]);
            final boolean elementHighlight =
                    item.fetchIndex != -1
                            &&
                            (item.fetchIndex == lineIdx);

            if (hasChecked) {
                index += 4;
            }

            int drawColor = AppSetup.readInt(item.bytes, index);
            if ((drawColor != 260985 || item.popupFlag != 1) && drawColor != 13639824) {
                if (drawColor == -1577058305 || (dark && !hasChecked)) {
                    drawColor = host.colors[47];
                } else if (drawColor == -1560281089 || (dark && hasChecked)) {
                    drawColor = host.colors[48];
                }
            }

            if (item.isScaled()) {
                fillCellRect(item, painter, item.xs[lineIdx],
                        item.ys[lineIdx], item.widths[lineIdx],
                        item.heights[lineIdx], drawColor);
                return;
            }

            index += 8;
            final int styleRef = AppSetup.readInt(item.bytes, index);
            index += 4;

            boolean selFlag = lineIdx == item.selected;
            if (!selFlag && AppSetup.sameGroup(item, item.selected, lineIdx)) {
                selFlag = true;
            }

            lineRef = AppSetup.readInt(item.bytes, index);
            index += 4;

            if (item.texts != null && lineRef >= 0
                    && lineRef < item.texts.size()) {
                lineChars = (char[]) item.texts.elementAt(lineRef);
            }

            lineFlags = AppSetup.readInt(item.bytes, index);
            final int[] lines = (lineFlags >= item.pools.length || lineFlags < 0) ? null
                    : (int[]) item.pools[lineFlags];

            if (lines == null || lineChars == null) {
                return;
            }

            final Font savedFont = painter.getFont();
            final int lineHeight = AppSetup.lineHeight(styleRef);
            if (AppSetup.fontFor(styleRef) != null) {
                painter.setFont(AppSetup.fontFor(styleRef));
            }

            int colorAttr;
            if (selFlag) {
                if (elementHighlight) {
                    colorAttr = host.colors[22];
                } else {
                    colorAttr = host.colors[12];
                }
            } else {
                colorAttr = item.colors[item.styleIndexes[lineIdx]];
            }
            if (colorAttr == -1140850689 || (!selFlag && dark)) {
                colorAttr = MainCanvas.defaultColor;
            }

            if (lines.length <= 1) {
                final boolean visibleLine =
                        AppSetup.intersects(item.xs[lineIdx], item.ys[lineIdx],
                                item.viewWidth,
                                AppSetup.lineHeight(styleRef), clipL, clipT,
                                clipW, clipH);

                if (selFlag) {
                    painter.setColor(colorAttr);
                    painter.drawFrame(item.xs[lineIdx] - 2,
                            item.ys[lineIdx],
                            AppSetup.textWidth(styleRef, lineChars)
                                    + 4, lineHeight);
                    painter.fillRect(item.xs[lineIdx] - 1,
                            item.ys[lineIdx],
                            AppSetup.textWidth(styleRef, lineChars)
                                    + 2, lineHeight);

                    if (selFlag) {
                        drawColor = dark && elementHighlight ? 0x37781E : host.colors[11];
                    }
                }

                painter.setColor(drawColor);
                if (visibleLine) {
                    painter.drawChars(lineChars, 0, lineChars.length,
                            item.xs[lineIdx], item.ys[lineIdx], 20);
                }
            } else {
                painter.setColor(drawColor);

                final int baseX =
                        (item.indents[lineIdx] < 0) ?
                                (-item.indents[lineIdx]) - 1 : 0;

                int lineX = -item.xs[lineIdx] + baseX;
                currentY = -item.ys[lineIdx];
                currentLine = lines[lines.length - 1];
                int span = 0;
                for (int i = 1; i < lines[0]; i++) {
                    final boolean visibleLine =
                            AppSetup.intersects(lineX, currentY,
                                    item.viewWidth,
                                    AppSetup.lineHeight(styleRef), clipL, clipT,
                                    clipW, clipH);

                    if (selFlag && visibleLine) {
                        painter.setColor(colorAttr);
                        final int pad = AppSetup.textWidth(styleRef,
                                lineChars, span,
                                lines[i] - span);
                        painter.drawFrame(lineX - 2, currentY,
                                pad + 4, lineHeight);
                        painter.fillRect(lineX - 1, currentY,
                                pad + 2, lineHeight);

                        if (selFlag) {
                            drawColor = host.colors[11];
                        }
                        painter.setColor(drawColor);
                    }
                    if (visibleLine) {
                        painter.drawChars(lineChars, span, lines[i] - span, lineX,
                                currentY, 20);
                    }

                    span = lines[i];
                    lineX = FormWriter.rowOffset + baseX;
                    if (currentLine != -1) {
                        currentY += currentLine + item.lineSpacing;
                        currentLine = -1;
                    } else {
                        currentY += AppSetup.lineHeight(styleRef)
                                + item.lineSpacing;
                    }
                }
            }

            if (AppSetup.fontFor(styleRef) != null) {
                painter.setFont(savedFont);
            }
        } catch (final Exception e) {
        }
    }

    private final void drawFocusBorder(final int index, final MediaItem item,
                                       final Painter p) {
        final short itemX = item.xs[index];
        final int itemY = item.ys[index];
        final short itemWidth = item.widths[index];
        final int itemHeight = item.heights[index];

        final Image buttonImage =
                host.getImage(45);

        p.setColor(0xDEDEDE);
        p.fillRect(itemX + 1, itemY + 1, itemWidth - 2, itemHeight - 2);
        p.drawImage(buttonImage,
                itemX + ((itemWidth - buttonImage.getWidth()) >> 1),
                itemY + ((itemHeight - buttonImage.getHeight()) >> 1), 20);

        p.setColor(0xC6C6C6);
        p.drawRect(itemX, itemY, itemWidth - 1,
                itemHeight - 1);
    }

    private final void drawCell(final Painter target,
                                final MediaItem item, final int index,
                                final int type) {
        target.begin();
        try {
            int offset = item.dataOffsets[index];
            if (item.codes[index] == 4) {
                offset += 4;
            }

            int texRef = AppSetup.readInt(item.bytes, offset);
            offset += 4;

            final short texId = item.imageIds[texRef];
            int cellX = item.xs[index],
                    cellY = item.ys[index];
            int cellW = item.widths[index],
                    cellH = item.heights[index];

            final boolean mark = item.codes[index] == 6 && item.subcodes[index] == -1;
            final boolean scaled = item.isScaled();
            if (scaled) {
                cellX = item.mapX(cellX);
                cellY = item.mapY(cellY);
                cellW =
                        Math.max(item.scaleWidth(cellW), 1);
                cellH =
                        Math.max(item.scaleHeight(cellH), 1);
            }

            Image cellImg = null;
            boolean isTemplate = false;
            if (texId >= 0 && texId < item.images.size()
                    && item.widths[index] == item.cachedWidths[index]
                    && item.heights[index] == item.cachedHeights[index]
                    && item.cacheFlag == 0) {
                try {
                    String resName =
                            (String) item.cachedNames
                                    .elementAt(texRef);
                    // 0: load now, 1: queue the load, 2: use only what is already there
                    final int prefQ =
                            AppSetup.hasFlag(type, 2) ?
                                    (!item.isLoaded()
                                            && (MainCanvas.isPrefetchEnabled() || AppSetup.activeIndex == -1) ?
                                            0 : 1)
                                    : 2;

                    if (AppSetup.isBlank(resName)) {
                        resName = AppSetup.joinText(item.toString(),
                                String.valueOf(texId));
                    }

                    final Long cacheKey =
                            AppSetup.cacheKey(resName,
                                    cellW,
                                    cellH);
                    Image img =
                            MainCanvas.cachedImage(cacheKey);

                    if (img == null) {
                        img =
                                (Image) item.images.elementAt(texId);
                    }

                    if (prefQ != 2
                            && (item.isRotated() && item.lastX == item.y || !item.isRotated()
                            && item.scaledY == item.lastY)
                            && (host.viewMode != 2 || prefQ == 0)
                            && img == null) {
                        if (item.imageRefs.elementAt(texId) != null) {
                            if (prefQ == 0) {
                                img =
                                        item.loadImage(texId);
                            } else {
                                host.storeImage(item,
                                        cacheKey, index, texId
                                );
                            }
                        }
                    }
                    cellImg = img;

                    isTemplate =
                            item.imageRefs.elementAt(texId) != null;
                } catch (final Exception error) {
                }
            }

            final boolean dark = host.displayType == 3;

            if (cellImg != null && cellImg != AppSetup.blankImage
                    && cellW > 0 && cellH > 0) {
                if (AppSetup.needsTile(item)) {
                    Image tile = cellImg;
                    final int startX = cellX;
                    final int startY = cellY;
                    final int canvasW = cellW;
                    final int canvasH = cellH;
                    int tW = tile.getWidth();
                    int tH = tile.getHeight();
                    final int clipX = target.getClipX();
                    final int clipY = target.getClipY();
                    final int clipWidth = target.getClipWidth();
                    final int clipHeight = target.getClipHeight();

                    // small tiles over a large area are merged into a bigger tile first
                    if (((clipWidth * clipHeight) / (tW * tH)) > 500
                            && (tW * tH) < 625)
                    {
                        int newW = tW;
                        int newH = tH;
                        if (clipWidth / tW > clipHeight / tH) {
                            newW = tW << 2;
                        } else {
                            newH = tH << 2;
                        }

                        try {
                            Image tmpImg = Image.createImage(newW, newH);

                            final Graphics g = tmpImg.getGraphics();

                            for (int x = 0; x < newW; x += tW) {
                                for (int y = 0; y < newH; y += tH) {
                                    g.drawImage(tile, x, y, 20);
                                }
                            }

                            tile = tmpImg;
                            tW = newW;
                            tH = newH;
                        } catch (final Throwable t) {
                        }
                    }

                    if (tW >= canvasW && tH >= canvasH) {
                        target.drawImage(tile, startX, startY, 20);
                    } else {
                        for (int y = startY; y < startY + canvasH; y += tH) {
                            for (int x = startX; x < startX + canvasW; x += tW) {
                                if (AppSetup.intersects(clipX,
                                        clipY, clipWidth, clipHeight, x, y, tW,
                                        tH
                                )) {
                                    target.drawImage(tile, x, y,
                                            20);
                                }
                            }
                        }
                    }
                } else {
                    target.drawImage(cellImg, cellX, cellY, 20);
                }

                if (cellW > MainCanvas.screenWidth - FormWriter.rowOffset
                        && !AppSetup.hasFlag(item.flags, 8)
                        && item.popupFlag == 1 && index == item.selected
                        && mode == 0) {
                    target.pushClip();
                    target.setClip(cellX, cellY, cellW, cellH);

                    final String text =
                            WebClient.alertMessages[95];
                    target.setColor(host.colors[10]);
                    AppSetup.resetClip();
                    target.fillRect(cellX + 3, cellY + 3,
                            AppSetup.textWidth(0, text) + 2,
                            AppSetup.lineHeight(0) + 4);
                    target.setColor(0xFFFFFF);
                    target.setFontId(0);
                    target.drawString(text, cellX + 4, cellY + 4, 20);
                    target.popClip();
                }
            } else if ((!mark || cellImg != null && cellImg != AppSetup.blankImage)
                    && cellW > 0 && cellH > 0) {
                final int txtBgColor = dark ? 0x2E4B72 : 0xD0D0D0;
                final int txtFgColor = dark ? 0x2E4B72 : 0x000000;

                final String rawTxt =
                        ((String) AppSetup.readStringArray(item.bytes, offset)[0]);
                final String txt =
                        AppSetup.isBlank(rawTxt) ? WebClient.alertMessages[22] : rawTxt;

                if (!scaled && !isTemplate) {
                    target.setColor(txtBgColor);
                    target.drawFrame(cellX, cellY, cellW, cellH);

                    target.setColor(txtFgColor);
                    target.setFontId(0);

                    Image errImg;
                    if (AppSetup.isBlank(txt)
                            || cellW > AppSetup.textWidth(host.fontId, txt) + 16)
                    {
                        errImg = host.getImage(
                                this.isKeyRepeating() && this.loader != null
                                        && this.loader.item == resolveItem(this.getFocusedItem()) ? 31 : 32);
                    } else {
                        errImg = null;
                    }
                    final Image a = errImg;

                    if (errImg != null) {
                        target.pushClip();
                        target.setClip(cellX,
                                cellY,
                                cellW - 2,
                                cellH - 2);

                        cellX += 1;
                        cellY += 1;

                        target.drawImage(a, cellX, cellY, 20);

                        target.popClip();

                        cellX += a.getWidth();
                        cellW -= a.getWidth() + 1;
                    }

                    target.drawText(txt, cellX + 1, cellY, cellW - 3,
                            cellH - 2, 1, 1
                    );
                } else {
                    target.setColor(0xDCDCDC);
                    target.fillRect(cellX, cellY, cellW, cellH);
                }
            }
        } catch (final Exception e) {
        } finally {
            target.end();
        }
    }

    private final void drawArrow(final Painter p,
                                 final MediaItem item,
                                 final boolean up, final int index) {
        final boolean dark = host.displayType == 3;
        final Image img =
                (up) ?
                        (this.host.getImage(
                                dark ? 39 : 19
                        )) :
                        (this.host.getImage(
                                dark ? 38 : 18
                        ));

        int x = item.xs[index], y = item.ys[index];

        if (item.isScaled()) {
            x = item.mapX(x);
            y = item.mapY(y);
        }

        p.drawImage(img, x, y, 0);
    }

    private final void drawLabel(final Painter p, final MediaItem i,
                                 String label, final int index, final int g) {
        p.begin();

        int x = i.xs[index], y = i.ys[index];
        int w = i.widths[index], h = i.heights[index];
        int indent = 5;

        final boolean scaled = i.isScaled();
        if (scaled) {
            x = i.mapX(x);
            y = i.mapY(y);
            w = i.scaleWidth(w);
            h = i.scaleHeight(h);
            indent = i.scaleWidth(indent);
        }

        p.setColor(this.host.colors[44]);
        p.fillRect(x + 1, y + 1, w - 2, h - 2);

        if (!scaled && label != null && label.length() > 0) {
            p.setColor(this.host.colors[43]);
            final int fit =
                    AppSetup.fitText(label, w - (indent << 1),
                            i.font
                    );
            if (g != 1) {
                if (fit != label.length()) {
                    label =
                            AppSetup.joinText(label.substring(0, fit),
                                    "..");
                }
            } else {
                label = "*********";
            }

            p.setFontId(i.font);
            p.drawText(label, x + indent, y, w - (indent << 1),
                    h, 1, 2
            );
        }

        p.setColor(this.host.colors[40]);
        p.drawFrame(x, y, w, h);

        p.end();
    }


	private final void paintItem(int slot, Message message, MediaItem item, Painter painter) {
		if (slot == -1 || message == null || message == null || item == null || painter == null) {
			return;
		}
		painter.begin();

		try {
			int padding = 4;
			boolean keyword = false;

			int[] gradient = null;
			int[] textColors = null;
			int[] bottomLines = null;
			int[] topLines = null;

			int[] bounds = new int[4];
			computeBounds(item, slot, bounds);
			int x = bounds[0];
			int y = bounds[1];

			int width = bounds[2];
			int height = bounds[3];

			int innerWidth = width - (2 * padding);
			int innerHeight = height - (2 * padding);
			int innerX = x + padding;
			int innerY = y + ((height + padding - 2) / 2 - 1) - innerHeight / 2;

			boolean focused = item.selected == slot;

			Image icon = null;
			String kind = FileUtils.normalize(message.data);
			String label = FileUtils.decode(message.buffer);

			if (kind.equals("ext:uip")) {
				icon = this.host.getImage(13);
			} else  if (kind.equals("keyword")) {
				keyword = true;
				Image keyIcon = host.getKeyIcon();
				icon = (keyIcon != null) && (host.keyIndex != -1) ? keyIcon : host.getImage(11);
			}

			// keyword rows sit slightly lower, all others slightly higher
			innerY = keyword ? innerY + 2 : innerY - 2;

			switch (host.theme) {
			case 0:
			case 2:
				if (keyword) {
					gradient = new int[] { 11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297 };
					topLines = new int[] { 13355980, 12040119 };
				} else {
					gradient = new int[] { 8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335 };

					bottomLines = new int[] { 5066061, 4276288 };
				}
				textColors = new int[] { 9605778, 16777215 };
				break;
			case 1:
				if (keyword) {
					gradient = new int[] { 16763601, 16762831, 16762317, 16761547, 16761033, 16760005, 16758978, 16758207, 16757437, 16690617 };

					topLines = new int[] { 16706286, 268359133 };
				} else {
					gradient = new int[] { 16691130, 16689846, 16689076, 16688305, 16687534, 16686507, 16685993, 16685222, 16684452, 16684452 };

					bottomLines = new int[] { 16614300, 15820423 };
				}
				textColors = new int[] { 15107226, 16777215 };
				break;
			case 3:
				if (keyword) {
					gradient = new int[] { 1645085 };
					topLines = new int[] { 2369068, 1645085 };
				} else {
					gradient = new int[] { 1645085 };
					bottomLines = new int[] { 723984 };
				}
				textColors = new int[] { 3554628, 723984 };
				break;
			case 4:
				if (keyword) {
					gradient = new int[] { 16768428, 16702634, 16702375, 16701860, 16636065, 16635806, 16569755, 16569495, 16503444, 16437392 };

					topLines = new int[] { 16445925, 16506809 };
				} else {
					gradient = new int[] { 16437134, 16436874, 16370822, 16304771, 16304511, 16238460, 16238202, 16237944, 16172149, 16172148 };

					bottomLines = new int[] { 16306062, 14594153 };
				}
				textColors = new int[] { 9605778, 16777215 };
			}

			painter.fillGradient(gradient, x, y, width, height, true);

			int line;
			if (keyword) {
				for (line = 0; line < topLines.length; line++) {
					painter.setColor(topLines[line]);
					painter.drawLine(x, y + line, x + width - 1, y + line);
				}
			} else {
				for (line = 0; line < bottomLines.length; line++) {
					painter.setColor(bottomLines[line]);
					painter.drawLine(x, y + height - bottomLines.length + line, x + width - 1, y + height - bottomLines.length + line);
				}
			}

			int textX = paintIconButton(painter, icon, innerX, innerY, innerWidth, innerHeight + 1, this.host, textColors[1]);

			if (focused) {
				drawFrame(painter, innerX, innerY, innerWidth, innerHeight + 1, item.selectionStarts[slot], item.selectionEnds[slot], 1);
			}

			String shown = label;
			int fit;
			if ((fit = FileUtils.fitLength(label, width - 10, item.font)) != shown.length()) {
				shown = FileUtils.joinText(shown.substring(0, fit), "..");
			}

			painter.setColor(textColors[0]);

			painter.setFont(item.font);
			painter.drawText(shown, textX, innerY, innerWidth - (textX - x), innerHeight + 1, 1, 2);
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	private static int paintIconButton(Painter painter, Image image, int x, int y, int width, int height, MainCanvas canvas, int fillColor) {
		painter.begin();

		int[] bandColors = null;
		switch (canvas.theme) {
		case 0:
		case 2:
			bandColors = new int[] { 5460819, 11645361, 13421772 };
			break;
		case 1:
			bandColors = new int[] { 16682150, 16766173, 16379375 };
			break;
		case 3:
			bandColors = new int[] { 2105896, 1645085, 723984 };
			break;
		case 4:
			bandColors = new int[] { 14463293, 16707288, 16119285 };
		}

		painter.setColor(fillColor);
		painter.fillRect(x + 1, y + 2, width - 2, height - 4);

		// x where the text after the icon starts
		int textX = x;
		try {
			if (image != null) {
				painter.save();
				painter.clipRect(x, y, width, height);

				painter.drawImage(image, x + 5, y + (height - image.getHeight() >> 1), 20);

				textX += image.getWidth() + 5;
				image.getWidth();
				painter.restore();
			}
		} catch (Exception e) {

		}

		painter.fillBands(x, y, width, height, bandColors, true);
		painter.end();

		return textX + 5;
	}

	private final void paintTextRow(Painter painter, MediaItem item, String text, int slot) {
		painter.begin();

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		int margin = 5;
		int bottom = item.itemY[slot] + item.itemH[slot];
		boolean scaled;

		if (scaled = item.isScaled()) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
			margin = item.scaleWidth(5);
		}
		painter.save();
		painter.clipRect(x, y, width, height);

		painter.setColor(host.colors[44]);

		painter.fillRect(x + 1, y + 1, width - 2, height - 2);

		if ((!scaled) && (FileUtils.hasText(text))) {
			painter.setColor(host.colors[43]);

			int lineY = y + 2;
			String rest = text;
			int lineHeight = FileUtils.lineHeight(item.font);
			// one wrapped line per pass until the text or the row runs out
			while (lineY <= bottom) {
				int fit = FileUtils.wrapLength(rest, width - margin, null, item.font, true);
				String line = rest.substring(0, fit);
				painter.setFont(item.font);
				painter.drawTextWrapped(line, x + margin, lineY, width - margin, lineHeight, 1, 2, true, 1);

				if (fit == rest.length()) {
					break;
				}
				lineY += lineHeight;
				rest = rest.substring(fit, rest.length());
			}
		}

		painter.setColor(this.host.colors[40]);
		painter.fillRoundRect(x, y, width, height, 0, true);
		painter.restore();
		painter.end();
	}

	private final void paintPhotoItem(Painter painter, MediaItem item, Message message, int slot) {
		painter.begin();
		try {
			int x = item.itemX[slot];
			int y = item.itemY[slot];
			int width = item.itemW[slot];
			int height = item.itemH[slot];
			boolean photo = message.subtype == 62;
			String name = message.name;
			String buttonLabel = WebClient.alertMessages[51];
			int buttonWidth = FileUtils.measureWidth(item.font, buttonLabel) + 4;

			int[] colors = null;
			boolean dark = this.host.theme == 3;

			if (dark) {
				colors = new int[] { 2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321 };
			} else {
				colors = new int[] { 16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577 };
			}

			if (item.isScaled()) {
				x = item.scaleX(x);
				y = item.scaleY(y);
				width = item.scaleWidth(width);
				height = item.scaleHeight(height);
				buttonWidth = item.scaleWidth(buttonWidth);
			}

			int right = x + width;
			int buttonHeight = height;
			int buttonX = right - buttonWidth;
			int buttonY = y;
			int textRight = buttonX - 1;
			painter.setColor(colors[0]);
			painter.fillRect(x + 1, y + 1, width - 2, height - 2);

			painter.setColor(colors[1]);
			painter.drawRect(x, y, width, height);

			painter.drawLine(textRight, y, textRight, y + height - 1);

			if (name != null) {
				if (!item.isScaled()) {
					painter.setColor(this.host.colors[43]);

					// a photo whose picture is no longer loaded loses its name
					if (photo && (name.startsWith("photo://"))) {
						int photoIndex = Integer.parseInt(name.substring("photo://".length(), name.indexOf(".png")));
						if ((item.photos == null) || (item.photos.elementAt(photoIndex) == null)) {
							message.name = null;
							name = null;
						}
					}

					if (name != null) {
						painter.drawText(name, x + 1, y, textRight - x - 1, height, 1, 2);
					}
				}
			}

			painter.fillGradient(new int[] { colors[2], colors[3], colors[4], colors[5] }, buttonX, buttonY + 1, buttonWidth - 2, buttonHeight - 2, true);

			painter.setColor(colors[6]);
			painter.fillRect(buttonX, buttonY + 1, buttonWidth - 2, buttonHeight - 3);
			if (!item.isScaled()) {
				if (photo) {
					Image buttonIcon = this.host.getImage(103);
					if (buttonIcon != null) {
						painter.drawImage(buttonIcon, buttonX + (buttonWidth >> 1), buttonY + (buttonHeight >> 1), 3);
					}
				} else {
					painter.setColor(colors[7]);
					painter.drawText(buttonLabel, buttonX, buttonY, buttonWidth, buttonHeight, 2, 2);
				}
			}
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	private final void paintCaption(Painter painter, MediaItem item, String text, int slot, int mode) {
		painter.begin();

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		boolean scaled = item.isScaled();

		boolean dark = this.host.theme == 3;

		int textColor = dark ? palette[13] : palette[6];
		if (scaled) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
		}

		int[] colors = dark ? new int[] { palette[7], palette[8], palette[9], palette[10] } : new int[] { palette[0], palette[1], palette[2], palette[3] };

		painter.fillGradient(colors, x + 1, y + 1, width - 3, height - 2, true);

		painter.setColor(dark ? palette[11] : palette[4]);

		painter.fillRect(x + 1, y + 1, width - 3, height - 3);

		painter.setColor(dark ? palette[12] : palette[5]);

		painter.drawRect(x, y, width, height);

		boolean locked = FileUtils.isLocked(item);
		if (FileUtils.hasText(text) && ((!locked) || (mode != 9))) {
			if (scaled) {
				int bodyX = item.itemX[slot] + (item.itemW[slot] >> 3) * 3;
				int bodyY = item.itemY[slot] + (item.itemH[slot] >> 2);
				int bodyWidth = item.itemW[slot] >> 2;
				int bodyHeight = item.itemH[slot];
				painter.save();
				painter.clipRect(item.scaleX(bodyX), item.scaleY(bodyY), item.scaleWidth(bodyWidth), item.scaleHeight(bodyHeight));
				fillCellRect(item, painter, bodyX, bodyY, bodyWidth, bodyHeight, textColor);

				painter.restore();
			} else {
				painter.setColor(textColor);
				painter.drawText(text, x, y, width, height, 2, 2);
			}
		}
		painter.end();
	}

	private final void paintExpandableItem(Painter painter, MediaItem item, Message message, int slot) {
		painter.begin();

		int[] colors = null;
		boolean dark = this.host.theme == 3;

		if (dark) {
			colors = new int[] { 2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395 };
		} else {
			colors = new int[] { 16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577, 16119285 };
		}

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		int margin = 5;
		int right = x + width;
		int bottom = y + height;
		int divider = right - 20;
		int buttonX = divider + 1;
		int buttonY = y + 1;
		int buttonWidth = 18;
		int buttonHeight = height - 2;
		int faceWidth = 17;
		int faceHeight = height - 3;
		int arrowX = divider + (right - divider >> 1) - 1;
		int arrowY = y + (bottom - y >> 1) + 3;
		boolean scaled;

		if (scaled = item.isScaled()) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
			divider = item.scaleX(divider);
			margin = item.scaleWidth(5);
			buttonX = item.scaleX(buttonX);
			buttonY = item.scaleY(buttonY);
			buttonWidth = item.scaleWidth(18);
			buttonHeight = item.scaleHeight(buttonHeight);
			faceWidth = item.scaleWidth(17);
			faceHeight = item.scaleHeight(faceHeight);
			arrowX = item.scaleX(arrowX);
			arrowY = item.scaleY(arrowY);
		}

		painter.setColor(colors[0]);
		painter.fillRect(x + 1, y + 1, width - 2, height - 2);

		painter.setColor(colors[1]);
		painter.drawRect(x, y, width, height);

		painter.drawLine(divider, y, divider, y + height - 1);

		painter.fillGradient(new int[] { colors[2], colors[3], colors[4], colors[5] }, buttonX, buttonY, buttonWidth, buttonHeight, true);

		painter.setColor(colors[6]);
		painter.fillRect(buttonX, buttonY, faceWidth, faceHeight);

		if (!scaled) {
			// downward arrow: shadow strokes first, then the arrow itself
			painter.setColor(colors[9]);
			painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);

			painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);

			painter.setColor(colors[7]);
			painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);

			painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);

			painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);

			painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);

			painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);

			painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
		}

		String selected = null;

		if ((message.buffer[0] == 0) && (message.iv[0] >= 0) && (message.iv[0] < message.items.size())) {
			selected = (String)((Object[])message.items.elementAt(message.iv[0]))[0];
		}

		if ((!scaled) && (selected != null) && (selected.length() > 0)) {
			String shown;
			int fit;
			if ((fit = FileUtils.fitLength(selected, divider - x - (margin << 1), item.font)) != selected.length()) {
				shown = FileUtils.joinText(selected.substring(0, fit), "..");
			} else {
				shown = selected;
			}

			painter.setColor(colors[8]);

			painter.setFont(item.font);
			painter.drawText(shown, x + margin, y, divider - x - (margin << 1), height, 1, 2);
		}
		painter.end();
	}

	private final void paintTitledItem(int slot, MediaItem item, Painter painter) {
		if (slot == -1 || item == null || painter == null) {
			return;
		}
		painter.begin();

		try {
			int topColor = 0;

			int[] gradient = null;
			int[] focusGradient = null;
			int bottomColor = 0;
			int[] textColors = null;

			int[] bounds = new int[4];
			computeBounds(item, slot, bounds);
			int x = bounds[0];
			int y = bounds[1];

			int width = bounds[2];
			int height = bounds[3];

			boolean focused = item.selected == slot;

			String title = null;
			short bookmarkIndex = item.elementIndex[slot];
			MenuItem bookmark = (MenuItem)item.bookmarks.elementAt(bookmarkIndex);

			if (bookmark != null) {
				title = bookmark.text;
			}
			int iconId = 0;

			switch (host.theme) {
			case 0:
			case 2:
				topColor = 16250871;
				bottomColor = 12237498;
				gradient = new int[] { 14935011, 15066597, 15198183, 15329769, 15592941, 15790320, 15987699 };

				focusGradient = new int[] { 1404636, 1272276, 1073610, 940222, 807090, 542115, 343448 };

				textColors = new int[] { 3092271, 16777215 };

				iconId = bookmark == null ? 0 : bookmark.style == 0 ? focused ? 65 : 66 : focused ? 63 : 64;

				break;
			case 1:
				topColor = 16777215;
				bottomColor = 16753335;
				gradient = new int[] { 16771561, 16772075, 16772846, 16773617, 16774388, 16774902, 16775416 };

				focusGradient = new int[] { 16694717, 16693434, 16691124, 16688557, 16685990, 16683423, 16682653 };

				textColors = new int[] { 13454181, 16777215 };

				iconId = bookmark == null ? 0 : bookmark.style == 0 ? focused ? 72 : 75 : focused ? 71 : 74;

				break;
			case 3:
				topColor = 2237223;
				bottomColor = 0;
				gradient = new int[] { 1316121, 1381914, 1447706, 1513499, 1579036, 1644829, 1645085 };

				focusGradient = new int[] { 1123906, 1123649, 1057855, 926269, 794169, 596790, 530739 };

				textColors = new int[] { 3554628, 483233 };

				iconId = bookmark == null ? 0 : bookmark.style == 0 ? focused ? 69 : 70 : focused ? 67 : 68;

				break;
			case 4:
				topColor = 16777215;
				bottomColor = 15258278;
				gradient = new int[] { 16710378, 16710636, 16710639, 16710897, 16710900, 16776696, 16776954 };

				focusGradient = new int[] { 16752187, 16750902, 16749360, 16747560, 16745761, 16743961, 16742161 };

				textColors = new int[] { 8192000, 5046273 };

				iconId = bookmark == null ? 0 : bookmark.style == 0 ? focused ? 77 : 79 : focused ? 76 : 78;
			}

			Image icon = host.getImage(iconId);

			int font = item.font;
			int textWidth = width - FileUtils.measureWidth(font, "  ..");
			if (icon != null) {
				textWidth -= icon.getWidth();
			}

			if (focused) {
				painter.fillGradient(focusGradient, x, y, width, height, true);

				painter.setColor(textColors[1]);
			} else {
				painter.fillGradient(gradient, x, y, width, height, true);
				painter.setColor(topColor);
				painter.drawLine(x, y, x + width - 1, y);
				painter.setColor(bottomColor);
				painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

				painter.setColor(textColors[0]);
			}

			if (title != null) {
				// small bullet before the title
				painter.fillRect(x + 4, y + (height - 2 >> 1), 2, 2);

				painter.drawText(FileUtils.ellipsize(title, textWidth, font, null), x + 10, y, textWidth, height, 1, 2);
			}

			if (icon != null) {
				painter.drawImage(icon, x + width - 4, y + (height - icon.getHeight() >> 1), 24);
			}
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	private void paintCheckItem(Painter painter, MediaItem item, int slot) {
		painter.begin();

		short x = item.itemX[slot];
		int y = item.itemY[slot];

		short width = item.itemW[slot];
		int height = item.itemH[slot];

		Message message = (Message)item.elements.elementAt(item.elementIndex[slot]);
		boolean focused = slot == item.selected;
		int boxWidth = message.subtype == 31 ? 18 : 0;

		int boxY = y + (height - (message.subtype == 31 ? 18 : 0) >> 1);

		Object[] entry = (Object[])message.items.elementAt(0);
		String label = (String)entry[0];
		int highlight = host.colors[10];

		if (focused) {
			painter.setColor(highlight);
			painter.fillRect(x + boxWidth + 2, y, width - boxWidth - 2, height);
		}

		// subtype 31 shows a check box whose state is the entry's second value
		if (message.subtype == 31) {
			Image box = ((Boolean)entry[1]).booleanValue() ? host.getImage(21) : host.getImage(20);

			painter.drawImage(box, x, boxY, 20);
		}

		painter.setColor(focused ? host.colors[11] : host.colors[48]);

		painter.drawTextLine(label, x + boxWidth + 4, y, width - boxWidth - 6, height, 1, 2, true);
		painter.end();
	}

    private static void paintSpriteFrames(Painter painter, MediaItem item, int index) {
        painter.saveState();

        int offset = item.dataOffsets[index];

        int count = AppSetup.readInt(item.data, offset); offset += 4;
        int frames = AppSetup.readInt(item.data, offset); offset += 4;
        int color = AppSetup.readInt(item.data, offset);
        int x = item.boxY[index];
        int y = item.boxWidth[index];

        painter.setColor(color);
        if (item.isZoomed()) {
            x = item.toScreenY(x);
            y = Math.max(item.scaleWidth(y), 1);
            count = Math.max(item.scaleHeight(count), 1);
        }

        for (int i = 0; i < count; i++) {
            painter.setStrokeStyle(frames == 1 ? 0 : 1);
            painter.drawLine(0, x + i, y, x + i);
        }

        painter.restoreState();
    }

    public final void paintLabel(Painter painter, MediaItem item, int index) {
        short x = item.boxX[index];
        int y = item.boxY[index];
        short width = item.boxWidth[index];
        int height = item.boxHeight[index];
        boolean active;
        int color = (active = item.selected == index) ? this.host.themeColors[12] : DownloadManager.colors[DownloadManager.colorScheme][17];

        if (!active && this.host.viewMode == 3) {
            color = MainCanvas.highlightColor;
        }

        Object[] labelParams;
        if ((labelParams = host.getItemLabel(true, item, index)) != null) {
            String label = (String) labelParams[0];
            Image icon = (Image) labelParams[4];
            int textX = x + 2;

            if (icon != null) {
                int iconY = icon.getHeight() > height ? y : y + (height - icon.getHeight() >> 1);
                painter.saveClip();
                painter.clipRect(x, y, width, height);
                painter.drawImage(icon, textX, iconY, 20);
                painter.restoreClip();
                textX += icon.getWidth() + 2;
            }

            if (label != null) {
                int cut = width - (textX - x);
                label = AppSetup.truncate(label, cut, item.font, "...");
                painter.setColor(color);
                painter.fillRect(textX - 1, y, AppSetup.stringWidth(item.font, label) + 2, height);
                painter.setColor(active ? host.themeColors[11] : host.themeColors[48]);
                painter.setFont(AppSetup.getFont(item.font));
                painter.drawText(label, textX, y, cut, height, 1, 2);
            }
        }
    }

    private boolean hasActiveItems() {
        return mode > 0 ? true : false;
    }

    public final boolean isEnabled() {
        return hasActiveItems();
    }

    public static void storePosition(MediaItem item) {
        if (item != null && item.childCount != 0) {
            item.savedX = item.x;
            item.savedY = item.y;
        }
    }

    private static void resetTarget(MediaItem item) {
        if (item != null && item.childCount != 0) item.savedY = -1;
    }

    public final void applyMove(MediaItem item) {
        if (item != null && item.savedY > 0) {
            moveTo(item, item.savedX, item.savedY);
            host.refresh();
            item.savedY = -1;
        }
    }

    public final void paintSelection(Painter painter) {
        if (!MainCanvas.selectionEnabled) return;
        MediaItem item = resolveItem(getFocusedItem());
        if (item.isZoomed()) {
            if (item.selectionVisible == 0 || item.y < item.zoomTop || item.y + item.viewHeight > item.zoomTop + item.viewportHeight(item.viewHeight)) return;

            int x = item.toScreenX(item.x) + 1;

            int y = item.toScreenY(item.y) + 1;
            int width = item.scaleWidth(item.viewWidth) - 2;
            int height = item.scaleHeight(item.viewHeight) - 2;

            painter.saveState();
            drawFrame(painter, x, y, width, height, 12, 14, 2);
            Image icon;
            if ((icon = host.getImage(102)) != null && icon.getWidth() < width && icon.getHeight() < height) {
                painter.drawImage(icon, x + (item.scaleWidth(item.viewWidth) - 20 >> 1), y + (item.scaleHeight(item.viewHeight) - 20 >> 1), 20);
            }

            painter.restoreState();
        }
    }

    public final void paintIcon(Painter painter) {
        if (!MainCanvas.pointerEnabled) return;
        MediaItem item = resolveItem(getFocusedItem());
        item.cursorImage = item.nextCursorImage;
        if (item.hasPointer()) {
            if (item.cursorImage == 104) return;
            painter.drawImage(host.getImage(item.cursorImage), item.cursorScreenX - 6, item.cursorScreenY - 2, 20);
        }
    }

    // Moves the pointer of the item in the given direction; returns 0 if nothing changed,
    // 1 if the pointer or the focus changed, and 2 if the move passes the top edge.
    private byte resolveMove(MediaItem item, int direction, int pass) {
        if (!item.hasPointer()) return 0;

        MediaItem focused = getFocusedItem();
        int saveX = item.cursorX, saveY = item.cursorY;
        boolean flag = AppSetup.contains(item.cursorX, item.cursorY, item.x, item.y, item.viewWidth, item.viewHeight);

        if (!flag) {
            item.cursorX = item.x + (item.viewWidth >>> 1);
            item.cursorY = item.y + (item.viewHeight >>> 1);
        }

        if (item.cursorY == 0) {
            if (pass == 1 && direction == 1) return 0;

            boolean hasFocused = focused.hasToolbar();

            if (direction == 1) {
                if (hasFocused) {
                    if (item.cursorImage == 104) return this.host.pages.size() < 2 ? (byte) 0 : (byte) 2;
                    if (focused.toolbarFocused == 0) {
                        item.nextCursorImage = 104;
                        focused.toolbarFocused = 1;
                        return 1;
                    }
                    return 0;
                }

                if (item.cursorImage == 104) return 0;

                item.nextCursorImage = 104;
                return this.host.pages.size() < 2 ? (byte) 0 : (byte) 2;
            }

            if (direction == 6 && focused.hasToolbar()) {
                if (focused.toolbarFocused == 0 && item.cursorImage == 104) {
                    focused.toolbarFocused = 1;
                    return 1;
                }
                focused.toolbarFocused = 0;
            }
        }

        focused.toolbarFocused = 0;

        if (item.cursorImage == 104) {
            item.nextCursorImage = 100;
            return 1;
        }

        try {
            int stepX = item.viewWidth >>> 4;
            int stepY = item.viewHeight >>> 4;
            int moveX = item.viewWidth >>> 3;
            int moveY = item.viewHeight >>> 3;
            int doubleX = stepX << 1;
            int doubleY = stepY << 1;
            boolean moved = false;
            item.cursorImage = -1;

            if (pass != 1) {
                int[] areaRect = new int[4];
                Vector results = new Vector(10);

                if (pass == 0) {
                    switch (direction) {
                        case 1:
                        case 6:
                            areaRect[0] = item.cursorX;
                            areaRect[1] = item.cursorY + (direction == 1 ? -doubleY : 0);
                            areaRect[2] = 2;
                            areaRect[3] = doubleY;
                            break;
                        case 2:
                        case 5:
                            areaRect[0] = item.cursorX - (direction == 2 ? doubleX : 0);
                            areaRect[1] = item.cursorY;
                            areaRect[2] = doubleX;
                            areaRect[3] = 2;
                    }
                } else if (pass == 2) {
                    areaRect[0] = item.cursorX;
                    areaRect[1] = item.cursorY;
                    areaRect[2] = 1;
                    areaRect[3] = 1;
                }

                for (int i = 0; i < item.childCount; i++) {
                    short x = item.boxX[i];
                    int y = item.boxY[i];
                    short width = item.boxWidth[i];
                    int height = item.boxHeight[i];

                    if (width == 0 || height == 0) continue;

                    if (x >= 0 || !AppSetup.isWrappedText(item.boxTypes[i], item.boxFlags[i])) {
                        if (!AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], x, y, width, height)) {
                            if (item.boxTypes[i] == 14) {
                                if (item.groupEnd[i] <= 0) break;
                                i = item.groupEnd[i] - 1;
                            }
                        } else if (item.boxTypes[i] == 14 && (item.data[item.dataOffsets[i]] & 1) != 0) {
                            if (item.groupEnd[i] <= 0) break;
                            i = item.groupEnd[i] - 1;
                        } else if (AppSetup.isFocusable(item.boxTypes[i], item.boxFlags[i])) {
                            results.addElement(new int[] {i, x, y, width, height});
                        }

                        continue;
                    }

                    // Wrapped text: the first line, the middle lines and the last line are tested apart
                    int spriteIndex = item.dataOffsets[i];

                    spriteIndex += 4; spriteIndex += 8;
                    int step = AppSetup.lineHeight(AppSetup.readInt(item.data, spriteIndex));
                    int startX = Math.abs(x);
                    if (item.groupEnd[i] < 0) startX += -item.groupEnd[i] - 1;
                    int startY = Math.abs(y);
                    int endX = Math.abs(width);
                    int endY = Math.abs(height);
                    int rightWidth = item.contentWidth - startX - item.margin;

                    if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], startX, startY, rightWidth, step))
                        results.addElement(new int[] {
                                i, startX, startY, rightWidth, step
                        });
                    if (endY - startY > step << 1)
                        if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], item.margin, startY + step + item.lineSpacing, item.contentWidth - (item.margin << 1), endY - (startY + step)))
                            results.addElement(new int[] {
                                i,
                                item.margin,
                                startY + step + item.lineSpacing,
                                item.contentWidth - (item.margin << 1),
                                endY - (startY + step)
                            });
                    if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], item.margin, endY, endX - item.margin, step))
                        results.addElement(new int[] {
                                i, item.margin, endY, endX - item.margin, step
                        });
                }

                int selectedIndex = -1;
                int distance = Integer.MAX_VALUE;
                int count = results.size();
                int pointDistance;

                if (pass == 2) {
                    if (count > 0) {
                        item.selected = (short) ((int[]) results.elementAt(count - 1))[0];
                        item.nextCursorImage = 101;
                        moved = true;
                    } else {
                        item.selected = -1;
                        item.nextCursorImage = 100;
                        moved = true;
                    }
                } else if (pass == 0) {
                    for (int i = count - 1; i >= 0; --i) {
                        int[] result = (int[]) results.elementAt(i);

                        if (AppSetup.contains(saveX, saveY, result[1], result[2], result[3], result[4])) {
                            if (result[0] != item.selected) {
                                item.selected = (short) result[0];
                                item.nextCursorImage = 101;
                                selectedIndex = i;
                                break;
                            }

                            switch (direction) {
                                case 1:
                                    if ((pointDistance = item.cursorY - stepY) >= result[2]) {
                                        item.cursorY = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 2:
                                    if ((pointDistance = item.cursorX - stepX) >= result[1]) {
                                        item.cursorX = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 5:
                                    if ((pointDistance = item.cursorX + stepX) <= result[1] + result[3]) {
                                        item.cursorX = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 6:
                                    if ((pointDistance = item.cursorY + stepY) <= result[2] + result[4]) {
                                        item.cursorY = pointDistance;
                                        moved = true;
                                    }
                                    break;
                            }

                            if (moved) {
                                item.nextCursorImage = 101;
                                break;
                            }
                        } else {
                            switch (direction) {
                                case 1:
                                    if ((pointDistance = item.cursorScreenY - result[2]) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 2:
                                    if ((pointDistance = item.cursorScreenX - (result[1] + result[3])) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 5:
                                    if ((pointDistance = result[1] - item.cursorScreenX) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 6:
                                    if ((pointDistance = result[2] - item.cursorScreenY) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                            }
                        }
                    }
                }

                if (!moved && selectedIndex != -1 && selectedIndex < count) {
                    int[] result = (int[]) results.elementAt(selectedIndex);

                    item.selected = (short) result[0];
                    item.nextCursorImage = 101;
                    switch (direction) {
                        case 1:
                            if (!AppSetup.contains(item.cursorX, pointDistance = areaRect[1], result[1], result[2], result[3], result[4])) {
                                item.cursorY = result[2] + 2;
                                if (result[1] > item.cursorX) item.cursorX = result[1] + 2;
                                if (result[1] + result[3] < item.cursorX) item.cursorX = result[1] + result[3] - 2;
                            } else {
                                item.cursorY = pointDistance;
                            }
                            break;
                        case 2:
                            if (!AppSetup.contains(pointDistance = areaRect[0], item.cursorY, result[1], result[2], result[3], result[4])) {
                                item.cursorX = result[1] + 2;
                                if (result[2] > item.cursorY) item.cursorY = result[2];
                                if (result[2] + result[4] < item.cursorY) item.cursorY = result[2] + result[4];
                            } else {
                                item.cursorX = pointDistance;
                            }
                            break;
                        case 5:
                            if (!AppSetup.contains(pointDistance = areaRect[0] + areaRect[2], item.cursorY, result[1], result[2], result[3], result[4])) {
                                item.cursorX = result[1] + result[3] - 2;
                                if (result[2] > item.cursorY) item.cursorY = result[2];
                                if (result[2] + result[4] < item.cursorY) item.cursorY = result[2] + result[4];
                            } else {
                                item.cursorX = pointDistance;
                            }
                            break;
                        case 6:
                            if (!AppSetup.contains(item.cursorX, pointDistance = areaRect[1] + areaRect[3], result[1], result[2], result[3], result[4])) {
                                item.cursorY = result[2] + result[4] - 3;
                                if (result[1] > item.cursorX) item.cursorX = result[1] + 2;
                                if (result[1] + result[3] < item.cursorX) item.cursorX = result[1] + result[3] - 2;
                            } else {
                                item.cursorY = pointDistance;
                            }
                    }
                }

                if (moved || selectedIndex != -1)
                    moved = true;

                results.removeAllElements();
            }

            if (pass != 2 && (moved == false ||
                    (item.cursorX == saveX && item.cursorY == saveY) ||
                    (direction == 1 && item.cursorY >= saveY) ||
                    (direction == 6 && item.cursorY <= saveY) ||
                    (direction == 2 && item.cursorX >= saveX) ||
                    (direction == 5 && item.cursorX <= saveX))) {
                item.selected = -1;
                item.nextCursorImage = 100;

                if (direction == 2 || direction == 5)
                    item.cursorX += ((direction == 2 ? -1 : 1) * (pass == 1 ? doubleX : stepX));
                if (direction == 1 || direction == 6)
                    item.cursorY += ((direction == 1 ? -1 : 1) * (stepY == 1 ? doubleY : stepY));
            }

            int maxX;
            if (item.cursorX > (maxX = item.contentWidth - 4))
                item.cursorX = maxX;
            else if (item.cursorX < 0) item.cursorX = 0;

            int maxY;
            if (item.cursorY > (maxY = Math.max(item.contentHeight, item.viewHeight) - 4))
                item.cursorY = maxY;
            else if (item.cursorY < 0) item.cursorY = 0;

            switch (direction) {
                case 1:
                    if (item.cursorY < item.y || (item.cursorY > moveY && item.cursorY < item.y + moveY))
                        moveVertical(item, item.cursorY - saveY);
                    break;
                case 2:
                    if (item.cursorX < item.x || (item.cursorX > moveX && item.cursorX < item.x + moveX))
                        moveHorizontal(item, item.cursorX - saveX);
                    break;
                case 5:
                    if (item.cursorX >= item.x + item.viewWidth ||
                            (item.cursorX < Math.max(item.contentWidth, item.viewWidth) - moveX &&
                                    item.cursorX > item.x + item.viewWidth - moveX))
                        moveHorizontal(item, item.cursorX - saveX);
                    break;
                case 6:
                    if (item.cursorY >= item.y + item.viewHeight ||
                            (item.cursorY < Math.max(item.contentHeight, item.viewHeight) - moveY &&
                                    item.cursorY > item.y + item.viewHeight - moveY))
                        moveVertical(item, item.cursorY - saveY);
            }
        } catch (Exception e) {
        }

        return (!flag || saveX != item.cursorX || saveY != item.cursorY) ? (byte) 1 : (byte) 0;
    }

    private static boolean scrollBy(MediaItem item, int delta) {
        if (item.isScrollable()) {
            int prone;
            int barHeight;
            int maxScroll = Math.max(item.contentHeight, barHeight = item.viewportHeight(item.viewHeight));

            prone = item.zoomTop;
            barHeight = item.viewportHeight(item.viewHeight);
            item.zoomTop += delta;
            int limit;
            if (item.zoomTop > (limit = maxScroll - barHeight)) {
                item.zoomTop = limit;
            } else if (item.zoomTop < 0) {
                item.zoomTop = 0;
            }
            if (prone != item.zoomTop) return true;
            return false;
        }
        return false;
    }

    private byte advanceState(MediaItem item, int key, int pass, int a, int b) {
        if (!MainCanvas.selectionEnabled) return 0;

        if (item.isZoomed()) {
            int stepX;
            int stepY;

            if (item.y == 0 && key == 1) {
                if (pass != 1 && this.host.pages.size() >= 2) {
                    item.selectionVisible = 0;
                    return 2;
                }
                return 0;
            } else if (item.selectionVisible == 0) {
                item.selectionVisible = 1;
                return 1;
            } else {
                stepX = item.scrollStep(a);
                stepY = item.scrollStep(b);

                int dx = 0, dy = 0;

                if (item.y < item.zoomTop) {
                    item.hScroll = item.zoomTop + stepY;
                    return 1;
                } else if (item.y + item.viewHeight > item.zoomTop + item.viewportHeight(item.viewHeight)) {
                    item.hScroll = item.toContentY(item.viewHeight - (item.viewHeight >>> 4) - item.scaleHeight(item.viewHeight));
                    return 1;
                } else {
                    if (key == 52 || key == 54 || key == 2 || key == 5) {
                        dx += stepX * ((key == 2 || key == 52) ? -1 : 1);
                    }

                    if (key == 6 || key == 1) {
                        dy += stepY * (key == 1 ? -1 : 1);
                    }

                    applyMove(item, dx, dy, true);
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Converts the absolute target into a delta for moveBy.
     */
    public final void moveTo(MediaItem item, int x, int y) {
        int dx = x - item.x;
        int dy = y - item.y;
        moveBy(item, dx, dy);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("i");
        lastEventTime = 0L;

        palette = new int[] {
            15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654, 2303275,
            2369068, 2763827, 3487552, 5921634
        };

        int[] panelColors = {
            13486537, 3552822, 16777215, 8553090, 8553090
        };
    }

    public static void staticSuperCleaningRoutine() {
        lastEventTime = 0L;
        palette = null;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
