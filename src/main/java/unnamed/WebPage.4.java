package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class WebPage {
    private MainCanvas host = null;

    Menu activeChild = null;

    WebPage parent = null;

    WebPage next = null;

    private Command2 leftSoftKey = null;

    private Command2 focusItem = null;

    Menu dialog = null;

    Vector items;

    private Hashtable cache = new Hashtable();

    Loader layout = null;

    byte mode = 0;

    String label = null;

    int focusIndex2 = 0;

    private int level = 1;

    private Image icon = null;

    private Image iconDisabled = null;

    private byte mode2 = 0;

    private boolean dirty = false;

    private boolean active = false;

    private boolean dirty2 = false;

    private int keyRepeat = 0;

    private int lastIndex = 0;

    private static long lastEventTime = 0L;

    private int barWidth = 0;

    private byte align;

    private int index = 0;

    private boolean gestureDone = false;

    private Object commandData = null;

    private Object owner = null;

    public byte displayMode = 0;

    private MediaItem currentItem = null;

    private static int[] palette;

    private void handleCommand(final MediaItem item, final int key_code) {
        final short cur = item.focus;
        // The && binds tighter than ||, so a zoomed item takes this branch for every key, while an
        // unzoomed one enters only on key code 53 ('5' in MIDP) and only if it can zoom.
        if (item.canZoom() && key_code == 53 || item.isZoomed()) {
            if (item.isZoomed() && item.viewY < item.zoomTop) {
                // While zoomed, the first activations scroll back into the zoomed region. Zoom
                // toggles only once the view lies inside it.
                item.scrollTarget = item.zoomTop + item.zoomOffset(item.viewHeight >>> 4);
            } else if (item.isZoomed()
                    && item.viewY + item.viewHeight > item.zoomTop + item.zoomExtent(item.viewHeight)) {
                item.scrollTarget = item.zoomPosition(item.viewHeight - (item.viewHeight >>> 4)
                        - item.zoomMargin(item.viewHeight));
            } else {
                item.toggleZoom();
                refreshSoftKeys();
            }
            requestPartialRepaint();
            return;
        }
        // Elements that are not visible enough ignore activation.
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
                        // The maximum length is a big-endian unsigned 16-bit value in
                        // attributes[2..3], e.g. 0x01,0x2C gives 300. It cannot be negative, so
                        // only 0 falls back to 100.
                        int length = (msg.attributes[2] & 0xFF) << 8
                                | (msg.attributes[3] & 0xFF);
                        if (length <= 0) {
                            length = 100;
                        }
                        if (text.length() > length) {
                            text = text.substring(0, length);
                        }
                        int constraints = 0;
                        if ("ext:num".equals(contentType)) {
                            constraints |= TextField.PHONENUMBER;
                        }
                        constraints |= AppSetup.readInt(msg.attributes,
                                4);
                        // Only subtype 1 is masked as a password. 0 and 18 show plain text.
                        if (item.subtypes[cur] == 1) {
                            constraints |= TextField.PASSWORD;
                        }
                        // A loaded control opens read-only.
                        if (msg.loaded) {
                            constraints |= TextField.UNEDITABLE;
                        }
                        // The box size is the lower of the field's own limit and the host's limit.
                        int maxSize = Math.min(length, host.maxTextLength);
                        TextBox tb = null;
                        try {
                            tb = new TextBox(WebClient.texts[101], text,
                                    maxSize, constraints);
                        } catch (IllegalArgumentException iae) {
                            // Only a constraint value with bit 2 set gets a retry with digits
                            // only. That covers NUMERIC (2) and PHONENUMBER (3), but not DECIMAL
                            // (5).
                            if ((constraints & TextField.NUMERIC) != 0) {
                                // keep only the digits so the numeric box accepts the text
                                StringBuffer buf = new StringBuffer(text);
                                // The i-- after a deletion keeps i on the character that shifted
                                // into the gap. For "a1b", deleting 'a' at 0 leaves i at 0 again,
                                // so '1' is checked.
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
                                tb = new TextBox(WebClient.texts[101], newText,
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
                        // Only subtypes 4, 5, 8 and 9 reach here. 4, 8 and 9 submit, 5 resets its
                        // form group and repaints after 30.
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
                        // The Boolean in slot 1 of the first entry is replaced by its negation,
                        // which flips its state on each activation.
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
                // Sub 0 links get 13639824 written over their whole run before navigation.
                if (sub == 0) {
                    writeAttribute(item, item.focus, 13639824);
                }
                // A link id other than -1 (a sign-extended 0xFFFF) requests the page through the
                // host. A non-null invalid URL shows screen 102. A null URL still goes to openUrl.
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
                final Bookmark b = (Bookmark) item.nodes.elementAt(_indx2);
                // Top-level nodes (depth 0) do not expand or collapse while locked.
                if (b.depth == 0 && isLocked()) {
                    return;
                }
                if (b.expanded == 0) {
                    b.expanded = 1;
                } else {
                    b.expanded = 0;
                }
                // The relayout starts from the focused element. layoutStart is restored afterwards
                // even when the layout throws.
                final short savfoc = item.layoutStart;
                item.layoutStart = item.focus;
                try {
                    final FormWriter fw = FormWriter.create(item, false);
                    fw.layout();
                    fw.apply();
                } catch (Exception exception) {
                }
                final short theight = item.viewHeight;
                item.layoutStart = savfoc;
                item.flags |= 2;
                // The focused element goes 2 px below the top, clamped to [0, contentHeight -
                // viewHeight]. The 0 bound is applied last, so short content wins. With content
                // 150, view 200 and elementY 40: 38, then -50, then 0.
                item.scrollTarget = item.elementY[item.focus] - 2;
                if (item.scrollTarget + theight > item.contentHeight) {
                    item.scrollTarget = item.contentHeight - theight;
                }
                if (item.scrollTarget < 0) {
                    item.scrollTarget = 0;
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
        int index = item.offsets[item.focus];
        index += 4;
        final int total = AppSetup.readShort(item.data,
                index);
        index += 2;
        int offset = 0;
        // Records follow a 2-byte total: a code byte, a signed length byte, then the payload. The
        // loop bound covers headers and payloads together, and i += offset skips the payload, so
        // each payload must stay within 0..127 bytes.
        for (int i = index; i < index + total; i += offset) {
            final byte code = item.data[i++];
            offset = item.data[i++];
            switch (code) {
                case 101:
                    final int idd = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    final int offset1 = item.offsets[idd];
                    item.data[offset1] = (byte) AppSetup.clearFlag(
                            item.data[offset1], 1);
                    // Elements idd+1 up to links[idd]-1 form the group body. Expanding restores
                    // their full sizes, then everything from links[idd] on moves down by the group
                    // element's own height.
                    for (int i1 = idd + 1; i1 < item.links[idd]; i1++) {
                        item.elementWidth[i1] = item.fullWidth[i1];
                        item.elementHeight[i1] = item.fullHeight[i1];
                    }
                    final int extraLength = item.elementHeight[idd];
                    for (int k = item.links[idd]; k < item.elementCount; k++) {
                        item.elementY[k] += extraLength;
                    }
                    item.contentHeight += extraLength;
                    continue;
                case 102:
                    final int _idd = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    // indexOfId is checked for a negative result only here. Codes 101 and 104
                    // index with it directly.
                    if (_idd >= 0
                            && AppSetup.isFocusable(item.kinds[_idd],
                                    item.subtypes[_idd])) {
                        item.selection = item.focus = (short) _idd;
                    }
                    continue;
                case 104:
                    final int id1 = item.indexOfId(AppSetup.readShort(
                                    item.data, i));
                    final int offst = item.offsets[id1];
                    item.data[offst] |= 1;
                    // Collapsing sets bit 1 on the element's first data byte, zeroes the body
                    // sizes, and moves the following elements up by the group element's height.
                    // This mirrors code 101.
                    for (int i2 = id1 + 1; i2 < item.links[id1]; i2++) {
                        item.elementWidth[i2] = 0;
                        item.elementHeight[i2] = 0;
                    }
                    final int off = -item.elementHeight[id1];
                    for (int j = item.links[id1]; j < item.elementCount; j++) {
                        item.elementY[j] += off;
                    }
                    item.contentHeight += off;
                    continue;
            }
        }
        final short theight = item.viewHeight;
        item.scrollTarget = item.elementY[item.focus] - 2;
        if (item.scrollTarget + theight > item.contentHeight) {
            item.scrollTarget = item.contentHeight - theight;
        }
        if (item.scrollTarget < 0) {
            item.scrollTarget = 0;
        }
        requestPartialRepaint();
    }

    private static void resetFormGroup(final MediaItem item) {
        final short index = item.links[item.focus];
        final int id = ((Message) item.controls.elementAt(index)).index;
        // Scanning starts at the group index, so members are expected at that position or later.
        // Each member is reset on its own, and a failure skips only that member.
        for (int i = id, size = item.controls.size(); i < size; ++i) {
            final Message msg = (Message) item.controls.elementAt(i);
            if (msg.index != id) {
                continue;
            }
            try {
                System.arraycopy(msg.secret, 0, msg.iv, 0,
                        msg.iv.length);
                // Restores each member's iv, checked state and text from its saved values.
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
        // The search starts after the focus when the focus is on screen, otherwise at the first
        // visible element. It only moves forward, does not wrap, and is case-sensitive.
        if (item.focus != -1
                && item.focus <= vr[3] && item.focus >= vr[2]) {
            n = item.focus + 1;
        } else {
            n = vr[2];
        }
        if (n >= item.elementCount || n < 0) {
            return;
        }
        for (int i = n; i < item.elementCount; ++i) {
            final String s = getTextOfItem(item, i, 0);
            if (s != null && s.indexOf(text) != -1) {
                item.focus = (short) i;
                item.selection = item.focus;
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
        // Word mode (0) collects only link text. Visible and to-end modes use filter 2.
        final int zmode = (mode == 0) ? 0 : 2;
        int start = 0, end = 0;
        if (mode == 0) {
            start = end = item.focus;
            if (AppSetup.hasTextLayout(item)) {
                // --start runs only after isSameRun succeeds, so start may end at -1.
                // getTextOfItem returns null for that index.
                while (AppSetup.isSameRun(item, start, start - 1) && --start >= 0) {
                }
                while (AppSetup.isSameRun(item, end, end + 1) && ++end < item.elementCount) {

                }
            }
        } else if (mode == 1) {
            final short[] vr = computeVisibleRange(item);
            start = vr[2];
            end = vr[3];
        } else if (mode == 2) {
            // end equals elementCount, one past the last element. getTextOfItem returns null for
            // it, so the <= loop adds nothing extra.
            end = item.elementCount;
        }
        final StringBuffer sb = new StringBuffer();
        try {
            for (int i = start; i <= end; ++i) {
                // The visibility test applies only to items with text layout in mode 1. Other
                // items take every element in the range.
                if (AppSetup.hasTextLayout(item) && mode == 1 && (item.elementWidth[i] <= 0 || item.elementHeight[i] <= 0 || !AppSetup.intersects(item.viewX, item.viewY,
                        item.viewWidth, item.viewHeight, item.elementX[i],
                        item.elementY[i], item.elementWidth[i],
                        item.elementHeight[i]))) {
                    // element lies outside the visible area
                } else {
                    final String s = getTextOfItem(item, i, zmode);
                    if (s != null) {
                        sb.append(s);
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
        if (item == null || index == -1 || index >= item.elementCount) {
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
            // Link text records have 4 more bytes (the attribute writeAttribute sets) before the
            // text fields. The chunk index sits 12 bytes further on.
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
        // Only kind 4 with subtype 6, kind 6, and kind 12 with subtype 8 carry a data entry. All
        // others return null.
        if ((item.kinds[idd] != 4 || item.subtypes[idd] != 6) && item.kinds[idd] != 6
                && (item.kinds[idd] != 12 || item.subtypes[idd] != 8)) {
            return null;
        }
        int offset = item.offsets[idd];
        try {
            item.ensureLoaded();
            // Link elements have 4 extra bytes before the resource offset, the same prefix
            // getTextOfItem skips.
            if (item.kinds[idd] == 4) {
                offset += 4;
            }
            final int res = AppSetup.readInt(item.data,
                    offset);
            // resourceIds is looked up for both types. An out-of-range res therefore yields null
            // for strings too, although strings are indexed by res itself.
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
        // Slots hold [0] URL, [1] link type as Byte, [2] second string, [3] and [4] sign-extended
        // shorts as Integer. After a failed read, the remaining slots stay null.
        final Object[] list = new Object[5];
        int off = item.offsets[idd];
        try {
            item.ensureLoaded();
            int resOff = AppSetup.readInt(item.data,
                    off);
            // The link type sits 7 bytes into the resource record. After it come two
            // length-prefixed strings (2-byte length, then characters) and two shorts.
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
            // Walks back to the first element of the run, so the value lands on every piece of a
            // link split across elements, not just the focused one.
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
                // When data is not loaded nothing is written, but the run is still walked.
                if (item.data != null) {
                    AppSetup.writeInt(item.data, offset, val);
                }
            } while (AppSetup.isSameRun(item, idd++, idd));
        } catch (Exception e) {
        }
    }

    public static Object[] readCurrentLinkInfo(final MediaItem item) {
        return readLinkInfo(item, item.focus);
    }

    private void selectRadio(final MediaItem item) {
        final short index = item.links[item.focus];
        final Message form = (Message) item.controls.elementAt(index);
        if (form == null || form.sent) {
            return;
        }
        // Activating an already selected radio changes nothing. Selecting one clears the others of
        // type 12, subtype 3 in the same group whose data matches this one's.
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
            // A closed control submits as soon as its value changes. The same rule applies to text
            // and checkbox controls.
            if (form.closed) {
                host.requestPage(null, item, AppSetup.submitMode(item));
            }
            requestPartialRepaint();
        }
    }

    public final void setItemText(final String text) {
        final MediaItem item = resolveItem(getFocusedItem());
        final short msgId = item.links[item.focus];
        ((Message) item.controls.elementAt(msgId)).name = text;
    }

}
