package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class WebPage {
   private MainCanvas host = null;
   Menu activeChild = null;
   WebPage parent = null;
   WebPage next = null;
   private Command2 leftSoftKey = null;
   Menu dialog = null;
   Vector items;
   private Hashtable cache = new Hashtable();
   byte mode = 0;
   int focusIndex2 = 0;
   private int level = 1;
   BaseScreen listener = null;
   private Image icon = null;
   private byte mode2 = 0;
   private boolean leftDragActive = false;
   private int keyRepeat = 0;
   private static long lastEventTime;
   private int barWidth = 0;
   private byte align;
   private int barHeight = 0;
   private int index = 0;
   private boolean gestureDone = false;
   private byte anchor = -1;
   private byte commandArg = -1;
   private Object commandData = null;
   private byte hoverIndex = -1;
   private byte focusState = -1;
   private Object owner = null;
   private byte layoutMode = 0;
   public byte displayMode = 0;
   private MediaItem currentItem = null;
   private Command2 altLeftKey = null;
   private Command2 altRightKey = null;

   private void handleKey(int key, int action) {
      MediaItem item;
      // While a message box is shown, keys act on the box item instead of the focused one.
      if(this.displayMode == 1) {
         item = this.currentItem;
      } else {
         item = resolveItem(this.getFocusedItem());
      }

      Menu active;
      // An open menu, then an open dialog, takes the key before any page handling.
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
         // The left soft key is followed only when it is the select command or the listener's own
         // soft key.
         if(this.leftSoftKey != this.host.selectCommand && (this.listener == null || this.leftSoftKey != this.listener.softKey)) {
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
         // Options opens only on action 2 and when the right soft key is the options command.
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
               // Keys 1 and 50 scroll up (-1); all others scroll down.
               this.scrollItemIntoView(item, key != 1 && key != 50?1:-1, action);
               this.requestPartialRepaint();
            }

            return;
         }

         if(item.isScrollable()) {
            byte stateResult;
            // Steps are one sixteenth of the content width and view height, e.g. 15 px for a 240
            // px width.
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
            // Keys 2 and 5 are passed to handleKeyScroll as directions 1 and 6.
            this.handleKeyScroll(action, key == 2?1:6, item);
         }

         this.requestPartialRepaint();
         return;
      case 8:
      case 53:
         this.fireItem(item, key);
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
               // Horizontal keys step a quarter of the content width, e.g. 60 px for 240.
               if(this.advanceState(item, key, action, item.contentWidth >>> 2, 0) == 1) {
                  this.requestPartialRepaint();
                  return;
               }
               break;
            }

            // Keys 50 and 56 scroll one page up or down.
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
         // canAct(true) checks the focused item itself, not the item it resolves to.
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

   private void followLink(Command2 command) {
      if(command == null) {
         return;
      }

      MediaItem item = resolveItem(this.getFocusedItem());
      // The listener, then the focused item's screen, get the command first. They are bypassed
      // while a confirmation is pending (layoutMode 1) or a message box is shown, so the answer
      // reaches handleCommand.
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

   public final void handleCommand(Command2 command) {
      Menu active = this.getActiveNode();
      // yes, back, no and ok are the answers to a message box and are handled below; every other
      // command is handled here.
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
            this.host.showNotice(WebClient.statusText[25]);
            this.host.getLoader().cancel();
            this.host.refresh();
         } else if(command == this.host.nextItemCommand) {
            this.moveSelection(this.getFocusedItem(), 1);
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
         // to 0 instead of asking again.
         this.layoutMode = 2;
         this.host.runCommand(this.anchor, this.commandArg, this.commandData);
      } else if(command != this.host.backCommand && command != this.host.okCommand) {
         if(command == this.host.noCommand) {
            this.layoutMode = 0;
            this.host.runCommand(this.hoverIndex, this.focusState, null);
         }
      } else {
         this.layoutMode = 0;
      }

      // Every answer, including back and ok, ends the message box and clears the pending command,
      // so a later startCommand starts fresh.
      this.displayMode = 0;
      this.anchor = -1;
      this.commandArg = -1;
      this.commandData = null;
      this.requestRepaint(30);
   }

   public final void goBack() {
      this.host.showScreen((byte)1);
   }

   private void moveSelection(MediaItem item, int step) {
      MediaItem target = item == null?this.getFocusedItem():item;
      byte selected = 0;
      int orderLength = this.host.itemOrder.length;
      int entryCount = target.entries.size();
      // If selectedIndex never appears in itemOrder, selected stays 0 and the first entry is
      // chosen.
      int position = 0;

      while(position < orderLength) {
         if(this.host.itemOrder[position] != target.selectedIndex) {
            ++position;
            continue;
         }

         // Steps through itemOrder, wrapping at both ends; if the order entry found is not a real
         // entry, it falls back by entryCount - 1 positions. With step 1, 3 entries and the
         // selection at position 2, that reads position 0, the first entry.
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
      // An index past the last entry is ignored and the selection is left unchanged.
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
               } else if(this.host.itemOrder[position] == firstVisible) {
                  firstPosition = position;
               }

               if(firstPosition != -1 && selectedPosition != -1) {
                  break;
               }
            }

            // Keeps the selection within the five order positions starting at firstVisible. With
            // firstVisible at position 2 and the selection at position 8, firstVisible moves to
            // position 4 and the window shows 4 to 8.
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
         // Only the first source is requested.
         String source = (String)target.sources.elementAt(0);
         this.host.sendRequest(this, new StringBuffer().append("t:slp:").append(source).toString(), null, 0, target);
      }
   }

   public final boolean startCommand(byte type, byte arg, Object data) {
      boolean started = false;
      // The pending command is saved only when no confirmation is in progress; a second request
      // while one is open keeps the first.
      if(this.layoutMode == 0) {
         this.anchor = type;
         this.commandArg = arg;
         this.commandData = data;
         this.hoverIndex = -1;
         this.focusState = -1;
         this.owner = null;
      }

      int style = 0;
      // Type -110 yields no labels from getMenuLabels, so the box relies on style -110 for its
      // content.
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

         // If the store cannot be read, lowSpace stays true and the second line is shown.
         try {
            lowSpace = StoreHelper.freeSpace(StoreHelper.storeNames[3]) < 5120;
         } catch (Exception e) {
            // keep the default when the store cannot be read
         }

         // A second label line is added only when free space is below 5120.
         labels = new String[lowSpace?2:1];
         // uploadPage's listener must be an UploadScreen, or the cast fails.
         if(this.host.uploadPage != null && ((UploadScreen)this.host.uploadPage.listener).hasActive()) {
            labels[0] = WebClient.uploadText[40];
         } else {
            labels[0] = WebClient.dialogText[30];
         }

         if(lowSpace) {
            labels[1] = WebClient.dialogText[13];
         }
         break;
      }
      case -122:
         labels = new String[]{WebClient.uploadText[39]};
         break;
      case -120:
         switch(arg) {
         case 4:
            labels = new String[]{WebClient.confirmText[28]};
            return labels;
         case 12:
            labels = new String[]{WebClient.confirmText[25]};
            return labels;
         case 33:
         case 34:
            labels = new String[]{WebClient.confirmText[32]};
            return labels;
         // Other args under -120 return null labels.
         default:
            return labels;
         }
      case -110:
         break;
      case 49:
         labels = new String[]{WebClient.dialogText[73]};
         break;
      case 52:
         labels = new String[]{WebClient.dialogText[94]};
         break;
      case 60:
         labels = new String[]{WebClient.dialogText[18]};
         break;
      default:
         labels = new String[]{WebClient.dialogText[49]};
         break;
      }

      return labels;
   }

   public final void showStatus(int code) {
      this.showMessageBox(new String[]{WebClient.infoText[10]}, 1, 1);
   }

   public final void showMessage(String[] lines) {
      this.showMessageBox(lines, 1, 1);
   }

   public final void showMessageBox(String[] lines, int buttons, int style) {
      // Only one message box at a time; a request while one is shown is dropped.
      if(this.displayMode == 1) {
         return;
      }

      MediaItem item = new MediaItem();
      this.host.buildMessage(item, lines, style);
      // The previous box item is deactivated before being replaced.
      if(this.currentItem != null) {
         this.currentItem.setActive(false);
         this.currentItem = null;
      }

      this.openPage(item, buttons);
   }

   public final void openPage(MediaItem item, int buttons) {
      // All ten low bits are set, so every part of the new item is repainted.
      item.repaintMask = 1023;
      this.currentItem = item;
      this.displayMode = 1;
      int height = MainCanvas.maxPopupHeight;
      // The height is clamped between a quarter of the screen and maxPopupHeight. With a 320 px
      // screen, a 50 px preferred height becomes 80; anything at or above the maximum uses
      // maxPopupHeight.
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

      // contentTop + offset equals popupTop, so the box starts at the popup top.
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

      // Actions are refused while a mode is active, the page is busy, the item is locked, or a
      // message box is shown. The item must not be null.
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
      // Items with flag 2 are not activated.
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
      // The open menu is closed first because this.dialog is reassigned below.
      if(this.dialog != null) {
         this.dialog.close();
      }

      boolean linkVisible = item == null?false:this.isVisibleEnough(item, -1, -1);
      if(x == -1 && y == -1) {
         // Without a position, the menu is centred horizontally at a quarter of the screen height.
         x = MainCanvas.screenWidth - Menu.width >> 1;
         y = MainCanvas.screenHeight >> 2;
      }

      if(placement == 0) {
         // under the active tab
         int tabCount;
         // Two tabs split the bar evenly. Otherwise each tab gets 10/(10n+3) of the bar: with a
         // 242 px bar and 4 tabs that is 2400/43 = 55 px, and the last tab gets the remaining 75
         // px.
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
         short link = item.focusedLink;
         short linkX = item.linkX[link];
         int linkY = item.linkY[link];
         short linkWidth = item.linkWidth[link];
         // Link coordinates may be stored negated, so only their magnitude is used as a position.
         int absX = Math.abs(linkX);
         int absY = Math.abs(linkY);
         x = absX + (linkWidth > 0?linkWidth >> 1:0);
         y = absY - item.scrollY + MainCanvas.headerTop;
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

      // With placement 2 and the link not visible enough, the previously opened menu is reused;
      // defaultMenu is used only when none has been set.
      if(this.dialog == null) {
         this.dialog = this.host.defaultMenu;
      }

      this.dialog.x = x;
      this.dialog.y = y;
      this.dialog.open(this);
   }

   public final boolean isVisibleEnough(MediaItem item, int link, int top) {
      if(link == -1) {
         link = item.focusedLink;
      }

      boolean visible = false;
      if(link >= 0 && link <= item.lastLink) {
         if(top == -1) {
            top = item.scrollY;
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
            // A negative linkBottom is the absolute top of the link's last line, so one line
            // height is added to reach its end; a positive value is the height below linkTop.
            int linkHeight = (linkEnd = item.linkBottom[link] < 0?Math.abs(item.linkBottom[link]) + lineHeight:linkTop + item.linkBottom[link]) - linkTop;
            if(AppSetup.intersect(10, top, 10, bottom - top, 10, linkTop, 10, linkEnd - linkTop, overlap)) {
               // The overlap needed is the smallest of one line height and three quarters of the
               // link's height: with 16 px lines, a 40 px link needs 16 px in view and a 12 px
               // link needs 9 px.
               visible = overlap[3] >= Math.min(Math.min(lineHeight, linkHeight), linkHeight * 3 / 4);
            }
         } while(AppSetup.sameLink(item, link++, link) && !visible);

         return visible;
      }

      return false;
   }
}
