/*
 * Displays scrollable markup on a MIDP canvas, split into pages by <me> terminators. setText only
 * counts pages and allocates per-page arrays; the next paint parses every page with parsePage into
 * compact command bytes, short arguments and strings, using the scratch buffers from allocate,
 * then layoutPage interprets those commands into an off-screen image. The first layout of a page
 * measures it: it records each word's position in the argument array, its height in pageHeights
 * and its link and image items in items, and later paints only replay the stored positions for
 * pages that intersect the screen. Selection, key navigation and page jumps walk the items using
 * the negated scrollOffset, and FIRE passes the selected item to every registered ItemHandler.
 * allocate and setStyle must both have been called before text is painted.
 */
package obvaza.aed.midp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextCanvas extends Canvas {
    /**
     * Horizontal padding: width is the canvas width minus twice this, the back buffer is width +
     * 2*pad wide, and when no scroll bar is needed the buffer is drawn shifted right by pad.
     */
    private final int pad = 2;
    private final int inset = 1;
    /**
     * Width in pixels of the scroll bar track and thumb, painted at x = width inside the back
     * buffer.
     */
    private final int barGap = 4;
    /**
     * Usable text width; text and link words wrap or are cut with "..." against width minus the
     * right margin.
     */
    public final int width;
    public final int height;
    /**
     * Replayed links whose running cursorY is at or beyond this value, 20 pixels past the screen
     * bottom, are skipped without drawing.
     */
    public final int scrollLimit;
    /**
     * Supplies every color, font, image, gap and scroll step used here; paint and layout
     * dereference it without a null check, so setStyle must precede the first paint.
     */
    private Theme style;
    private boolean autoWrap = true;
    
    // Parsed content storage (per page)
    private int pageCount;
    /**
     * Per-page items recorded during a page's first layout, in layout order; an item's index is
     * its position in its page's array.
     */
    public  TextItem[][] items;
    /**
     * Per page, the exact-size command list copied out of cmdBuf by parsePage.
     */
    private byte[][]  commands;
    /**
     * Per page, command arguments. A Text or Link entry is a word count followed by an x and a
     * bottom y (relative to the page top) for each word and a final end x; parsePage only reserves
     * these slots and the first layout fills them.
     */
    private short[][] argBuffers;
    /**
     * Per page, the strings consumed in order by Text, Link, LinkIm and CenterT commands; layout
     * may overwrite a word with its shortened "..." form.
     */
    private String[][] textStrings;
    /**
     * Measured height of each page in pixels, 0 until the page is first laid out; summing the
     * entries before a page gives that page's top within the whole content.
     */
    private int[] pageHeights;
    /**
     * True once a page has been measured; false pages are laid out fully by the next paint, true
     * pages are only replayed.
     */
    private boolean[] laidOut;
    /**
     * Sum of pageHeights, kept in step by paint, which subtracts a page's old height and adds its
     * new one after measuring it.
     */
    private int contentHeight;
    
    /**
     * During layout cursorX is the left edge of the next word and cursorY the bottom of the
     * current line in back-buffer coordinates, since text is drawn with a BOTTOM anchor.
     */
    private int cursorX;
    private int cursorY;
    private int marginLeft;
    private int marginRight;
    /**
     * Screen x at which the back buffer is drawn: 0 when the scroll bar occupies the right side,
     * pad otherwise. drawItem adds it when drawing straight to the screen.
     */
    private int scrollBarWidth;
    /**
     * Index of the last parsed page, -1 before any page is parsed; the page loops run from 0 to
     * this value inclusive.
     */
    private short lastPage;
    /**
     * Number of items placed in itemPool by the current layoutPage call.
     */
    private short itemCount = 0;
    /**
     * Stored negated: 0 shows the top and -150 means the content is scrolled up by 150 pixels.
     * getScrollOffset and scrollTo work with the positive value.
     */
    private int scrollOffset = 0;
    
    /**
     * Off-screen image of width + 2*pad by height; created lazily by paint and dropped by
     * releaseImage.
     */
    private Image backBuffer;
    private TextItem selected = null;
    
    /**
     * Markup waiting to be parsed at the next paint; parseText sets it back to null.
     */
    private String pendingText;
    private boolean parsed = false;
    /**
     * A selection requested without a Graphics; paint applies it, and pendingKeep says whether the
     * view should scroll to it.
     */
    private TextItem pendingItem;
    private boolean pendingKeep = false;
    /**
     * Scratch buffers shared by all pages, sized by allocate: parsePage fills cmdBuf, argBuf and
     * strBuf and copies the used parts out, and layoutPage collects a page's items in itemPool.
     * Their sizes cap what one page may hold.
     */
    private TextItem[] itemPool;
    private byte[] cmdBuf;
    private short[] argBuf;
    private String[] strBuf;
    /**
     * ItemHandler instances notified, in order of addition, when an item is activated.
     */
    private Vector listeners = new Vector(1);
    
    // Commands written by parsePage and run by layoutPage
    private static final byte Color1 = 0;
    /**
     * Codes 0 to 5 select style colors color1 to color6 and take no arguments or strings.
     */
    private static final byte Color2 = 1;
    private static final byte Color3 = 2;
    private static final byte Color4 = 3;
    private static final byte Color5 = 4;
    private static final byte Color6 = 5;
    /**
     * Codes 50 to 55 select style fonts font1 to font6.
     */
    private static final byte Font1 = 50;
    private static final byte Font2 = 51;
    private static final byte Font3 = 52;
    private static final byte Font4 = 53;
    private static final byte Font5 = 54;
    private static final byte Font6 = 55;
    /**
     * Codes 70 to 78 draw an image at the cursor without moving it; the first four codes are also
     * written as the argument of LinkIm and IgCenterIm to name their image.
     */
    private static final byte Logo = 70;
    private static final byte UpArrow = 71;
    private static final byte DownArrow = 72;
    private static final byte Bullet = 73;
    private static final byte Hr = 74;
    private static final byte Check = 75;
    private static final byte Wait = 76;
    private static final byte Back = 77;
    private static final byte Forward = 78;
    /**
     * Codes from 100 are layout commands. BackC, ShiftV, Shift, LeftT and RightT take one
     * argument; CenterT takes one argument slot for its x and one string; IgCenterIm takes an
     * image code and an x slot; LinkIm takes an image code and a target string.
     */
    private static final byte BackC = 100;
    private static final byte Break = 101;
    private static final byte Link = 102;
    private static final byte LinkIm = 103;
    private static final byte ShiftV = 104;
    private static final byte Shift = 105;
    private static final byte LeftT = 106;
    private static final byte RightT = 107;
    private static final byte ResetH = 108;
    private static final byte ResetV = 109;
    private static final byte MoveRight = 110;
    private static final byte MoveHomeV = 111;
    private static final byte MoveBackV = 112;
    private static final byte CenterT = 113;
    private static final byte IgCenterIm = 114;
    private static final byte HrT = 115;
    /**
     * Text and Link take a word count n and then 2n + 1 argument slots, with n strings for Text
     * and n + 1 for Link, whose first string is the target.
     */
    private static final byte Text = 116;
    private static final byte NoBreakT = 117;
    private static final byte EndNoBreakT = 118;
    
    /**
     * Sizes are fixed from the canvas at construction, with scrollLimit 20 pixels below the
     * screen; this constructor also sizes the scratch buffers.
     */
    public RichTextCanvas(int itemBufSize, int cmdBufSize, int argBufSize, int strBufSize) {
        width = getWidth() - 2 * pad;
        height = getHeight();
        scrollLimit = height + 20;
        allocate(itemBufSize, cmdBufSize, argBufSize, strBufSize);
    }
    
    /**
     * Leaves the scratch buffers unallocated, so allocate must be called before any text is
     * painted.
     */
    public RichTextCanvas() {
        width = getWidth() - 2 * pad;
        height = getHeight();
        scrollLimit = height + 20;
    }
    
    /**
     * Each size caps one page: items per page, commands, argument slots (a Text run of n words
     * uses 2n + 2) and strings. Overflow is caught during parsing and layout and truncates the
     * page.
     */
    public final void allocate(int itemBufSize, int cmdBufSize, int argBufSize, int strBufSize) {
        itemPool = new TextItem[itemBufSize];
        cmdBuf = new byte[cmdBufSize];
        argBuf = new short[argBufSize];
        strBuf = new String[strBufSize];
    }
    
    /**
     * The back buffer is freed whenever the canvas is hidden; the next paint creates a new one.
     */
    public final void hideNotify() {
        releaseImage();
    }
    
    public final void releaseImage() {
        backBuffer = null;
        System.gc();
    }
    
    // Accepts markup whose pages each end with <me>
    public final void setText(String message) {
        setTextScrolled(message, 0);
    }
    
    /**
     * Only counts pages and allocates the per-page arrays; parsing is deferred to paint through
     * pendingText. offset is in positive pixels from the top and is stored negated.
     */
    public final void setTextScrolled(String message, int offset) {
        parsed = false;
        pendingText = message;
        pageCount = 0;
        selected = null;
        cursorX = 0;
        cursorY = 0;
        scrollOffset = offset * -1;
        
        // Null or empty text clears all page data, and paint then shows nothing.
        if (message == null || message.length() == 0) {
            items = null;
            commands = null;
            argBuffers = null;
            textStrings = null;
            pageHeights = null;
            laidOut = null;
            System.gc();
            return;
        }
        
        int breakCount = 0;
        int len = message.length();
        // Counts "<me>" occurrences; the bound len - 3 keeps i + 3 inside the string. For
        // "a<me>b<me>c" the count is 2 and the trailing "c" is never parsed, since parseText only
        // parses text that ends with the tag.
        for (int i = 0; i < len - 3; i++) {
            if (message.charAt(i) == '<' && message.charAt(i + 1) == 'm' && message.charAt(i + 2) == 'e' && message.charAt(i + 3) == '>')
                breakCount++;
        }
        pageCount = breakCount;
        
        items = new TextItem[breakCount][];
        commands = new byte[breakCount][];
        argBuffers = new short[breakCount][];
        textStrings = new String[breakCount][];
        pageHeights = new int[breakCount];
        laidOut = new boolean[breakCount];
        // Asks for an immediate paint, which parses and lays out every page.
        repaint();
        serviceRepaints();
    }
    
    // Lazy: parse only, layout on next repaint
    public final void setPage(String message, int page) {
        selected = null;
        laidOut[page] = false;
        parsePage(message, page);
        repaint();
        serviceRepaints();
    }
    
    public final void setStyle(Theme s) { style = s; }
    
    // Without graphics the selection is kept for the next paint
    public final void selectItem(TextItem item, boolean incremental, Graphics g, boolean refresh) {
        // Without graphics the request is stored and applied in paint once every page has been
        // measured.
        if (g == null) {
            pendingItem = item;
            pendingKeep = incremental;
            repaint();
            serviceRepaints();
            return;
        }
        pendingItem = null;
        pendingKeep = false;
        // refresh is set when paint calls this on the freshly cleared back buffer: there the old
        // highlight is already gone and the buffer has no screen shift, so sb is 0. Otherwise
        // drawing goes directly onto the screen shifted by scrollBarWidth.
        int sb = scrollBarWidth;
        if (refresh) sb = 0;
        // Redraws the previous selection unhighlighted before the new one is highlighted.
        if (selected != null && !refresh) drawItem(selected, false, false, sb, g);
        selected = item;
        if (selected == null) return;
        drawItem(item, true, incremental, sb, g);
    }
    
    /**
     * Draws one item highlighted or plain. Item coordinates are relative to their page, so the
     * page top is found by summing the earlier page heights and adding scrollOffset. When
     * incremental is set the view is scrolled to bring the whole item into view.
     */
    private final void drawItem(TextItem item, boolean selected, boolean incremental, int sb, Graphics g) {
        int pageOffset = 0;
        int x = 0;
        while (x < item.page) {
            pageOffset += pageHeights[x];
            x++;
        }
        int offset = pageOffset + scrollOffset;
        // Items on a page lying wholly above or below the screen are not drawn unless the view
        // must scroll to them.
        if (!incremental && (offset >= height || offset + pageHeights[x] < 0)) return;
        int start = item.index; // indexes of the first and last parts of the same link
        int end = item.index;
        // A link that wrapped over several words or lines is stored as consecutive items sharing a
        // key; start and end are widened to cover that run so the whole link is redrawn.
        if (item.hasFont) {
            while (start > 0) {
                TextItem prev = items[item.page][--start];
                if (prev == null || !prev.key.equals(item.key) || !prev.hasFont) {
                    start++;
                    break;
                }
            }
            while (true) {
                if (++end >= items[item.page].length) {
                    end--;
                    break;
                }
                TextItem following = items[item.page][end];
                if (following == null || !following.key.equals(item.key) || !following.hasFont) {
                    end--;
                    break;
                }
            }
            int i = start;
            while (i <= end) {
                TextItem curr = items[item.page][i++];
                // Items are in layout order, so the first word starting below the screen ends the
                // loop.
                if (curr.top + offset >= height) break;
                else if (curr.bottom + offset >= 0 && curr.key.equals(item.key)) {
                    TextItem next = null;
                    if (i <= end) next = items[item.page][i];
                    if (style.linkBackground) { // paint background box
                        // The unselected background uses the color stored in the item, which is
                        // the color active before the link color was applied during layout.
                        if (!selected) g.setColor(curr.color);
                        else g.setColor(style.selectedLinkBackground);
                        if (style.fullWidthLinkBackground) g.fillRect(sb, curr.top - style.lineGap + offset, width, curr.bottom - curr.top + 2*style.lineGap); // full line width
                        else if (next != null && next.hasFont && next.bottom == curr.bottom && next.key.startsWith(curr.key))
                            g.fillRect(curr.left + sb, curr.top - style.lineGap + offset, next.left - curr.left, curr.bottom - curr.top + 2*style.lineGap);
                        else // up to the item's right edge
                            g.fillRect(curr.left + sb, curr.top - style.lineGap + offset, curr.right - curr.left, curr.bottom - curr.top + 2*style.lineGap);
                        if (!selected) g.setColor(style.linkColor);
                        else g.setColor(style.selectedLinkColor);
                    } else g.setColor(style.selectedLinkColor);
                    g.setFont(curr.font);
                    g.drawString(curr.text, curr.left + sb, curr.bottom + offset, Graphics.BOTTOM|Graphics.LEFT);
                }
            }
        } else {
            // Items without hasFont get a double outline one and two pixels outside their bounds.
            if (!selected) g.setColor(item.color);
            else g.setColor(style.selectedImageColor);
            g.drawRect(item.left-1 + sb, item.top + offset-1, item.right - item.left + 1, item.bottom - item.top + 1);
            g.drawRect(item.left-2 + sb, item.top + offset-2, item.right - item.left + 3, item.bottom - item.top + 3);
        }
        // Scrolls only when part of the run is off screen. A run taller than the screen is aligned
        // to its top; otherwise it is centered: with height 100 and a run from 250 to 270 on the
        // first page, scrollTo(10 + 250 - 50) = 210 puts it at 40 to 60.
        if (incremental && (items[item.page][start].top + offset < 0 || items[item.page][end].bottom + offset >= height)) {
            int size = items[item.page][end].bottom - items[item.page][start].top;
            if (size > height) scrollTo(items[item.page][start].top + pageOffset);
            else scrollTo(size / 2 + items[item.page][start].top - height / 2 + pageOffset);
        }
    }

    public final TextItem getSelected() {
        return selected;
    }
    
    /**
     * Returns {page, index}, the form accepted by selectAt and selectAtAnimated.
     */
    public final int[] getSelectionIndex() {
        if (selected == null) return null;
        int[] result = {selected.page, selected.index};
        return result;
    }
    
    /**
     * Out-of-range page or index values are ignored; the selection is deferred to the next paint
     * and scrolls into view.
     */
    public final void selectAt(int[] index) {
        if (index[0] > lastPage || items == null || items[index[0]] == null || index[1] >= items[index[0]].length) return;
        selectItem(items[index[0]][index[1]], true, null, false);
    }
    
    /**
     * Same as selectAt, with anim choosing whether the view scrolls to the item.
     */
    public final void selectAtAnimated(int[] index, boolean anim) {
        if (index[0] > lastPage || items == null || items[index[0]] == null || index[1] >= items[index[0]].length) return;
        selectItem(items[index[0]][index[1]], anim, null, false);
    }
    
    /**
     * Without a selection it starts from the first wholly visible link, falling back to the first
     * item overlapping the screen.
     */
    public final TextItem nextItem() {
        if (selected == null) {
            TextItem t = findFirstVisible(true);
            if (t == null) t = findFirstVisible(false);
            return t;
        }
        int p = selected.page;
        int i = selected.index+1;
        // Scans forward across pages, skipping the remaining words of the selected link: it
        // returns the first item that lies on another page, has another key, or where either item
        // lacks hasFont. A page's scan ends at its first null slot, and null is returned past the
        // last item.
        for (int page = p; page <= lastPage; page++) {
            for (int y = i; y < items[page].length && items[page][y] != null; y++) {
                TextItem next = items[page][y];
                if (!selected.hasFont || !next.hasFont || page != selected.page || !next.key.equals(selected.key))
                    return items[page][y];
            }
            i = 0;
        }
        return null;
    }
    
    /**
     * Mirror of nextItem: walks back from the selection skipping words of the same link; with no
     * selection it starts from the last visible link or item.
     */
    public final TextItem previousItem() {
        if (selected == null) {
            TextItem t = findLastVisible(true);
            if (t == null) t = findLastVisible(false);
            return t;
        }
        int p = selected.page;
        int i = selected.index-1;
        for (int page = p; page > -1; page--) {
            for (int y = i; y > -1; y--) {
                TextItem next = items[page][y];
                if (next == null) continue;
                if (!next.hasFont || !selected.hasFont || page != selected.page || !next.key.equals(selected.key)) return next;
            }
            // Continues with the last slot of the previous page; null slots are skipped.
            if (page > 0) i = items[page-1].length - 1;
        }
        return null;
    }
    
    /**
     * Positive distance in pixels from the top of the content to the top of the screen.
     */
    public final int getScrollOffset() {
        return scrollOffset * -1;
    }
    
    /**
     * Takes a positive offset and clamps it to 0 .. contentHeight - height, skipping the repaint
     * when the clamped value is already set; does nothing when the content fits the screen. With
     * contentHeight 500 and height 200, scrollTo(350) stores -300.
     */
    private final void scrollTo(int offset) {
        if (contentHeight <= height) return;
        if (offset < 0) {
            if (scrollOffset == 0) return;
            scrollOffset = 0;
            repaint();
            serviceRepaints();
            return;
        }
        if (offset > contentHeight - height) {
            if (scrollOffset == (contentHeight - height) * -1) return;
            scrollOffset = (contentHeight - height) * -1;
            repaint();
            serviceRepaints();
            return;
        }
        scrollOffset = offset * -1;
        repaint();
        serviceRepaints();
    }
    
    public final void scrollDownBy(int offset) {
        scrollTo(scrollOffset * -1 + offset);
    }
    
    public final void scrollUpBy(int offset) {
        scrollTo(scrollOffset * -1 - offset);
    }
    
    /**
     * Scrolls by the theme's scrollStep.
     */
    public final void pageDown() {
        scrollDownBy(style.scrollStep);
    }
    
    public final void pageUp() {
        scrollUpBy(style.scrollStep);
    }
    
    /**
     * Scrolls to the first page that starts below the current screen top; with fewer than two
     * pages nothing happens, and from the last page or when the bottom is already visible it wraps
     * to the top. With heights 100, 150, 80 and offset 120 the loop stops with y = 250, the start
     * of the third page.
     */
    public final void jumpToNextPage() {
        if (lastPage < 1) return;
        int offset = getScrollOffset();
        if (offset + height >= contentHeight) {
            selected = null;
            scrollTo(0);
            return;
        }
        int i = 0;
        int y = 0;
        while (i <= lastPage && y <= offset) {
            y += pageHeights[i++];
        }
        if (i > lastPage) {
            selected = null;
            scrollTo(0);
            return;
        }
        selected = null;
        scrollTo(y);
    }
    
    /**
     * Scrolls to the start of the page containing the screen top, or to the previous page when the
     * top is already at a page start; at the very top it wraps to the start of the last page. With
     * heights 100, 150, 80 and offset 120, y reaches 250 and 250 - 150 = 100 is the target; with
     * offset 100 the target is 0.
     */
    public final void jumpToPrevPage() {
        if (lastPage < 1) return;
        int offset = getScrollOffset();
        int i = 0;
        int y = 0;
        while (i <= lastPage && y < offset) {
            y += pageHeights[i++];
        }
        if (i < 1) {
            y = 0;
            for (i = 0; i < lastPage; i++) {
                y += pageHeights[i];
            }
            selected = null;
            scrollTo(y);
            return;
        }
        y -= pageHeights[i - 1];
        selected = null;
        scrollTo(y);
    }
    
    // Lazy layout: per-page by scroll position
    // Single backbuffer for memory. Paint hierarchy:
    // 1. Lazy parse if text changed
    // 2. Lay out pages that were not measured yet
    // 3. Draw new and visible pages to the backbuffer
    // 4. Draw scrollbar, shift borders
    // 5. Paint backbuffer to screen
    public final void paint(Graphics g) {
        // A zero-size canvas cannot hold a back buffer.
        if (this.width == 0 || this.height == 0) return;
        if (!parsed) parseText();
        if (!parsed) return; // no text set
        if (lastPage < 0) return; // nothing to show
        
        // A pending selection is drawn at once straight to the screen only when every page is
        // measured, since its items and heights must exist; otherwise it becomes the selection
        // drawn after layout below.
        if (pendingItem != null) {
            int a = 0;
            while (a <= lastPage && laidOut[a]) a++; // are all pages laid out?
            if (a > lastPage) {
                selectItem(pendingItem, pendingKeep, g, false);
                pendingItem = null;
                pendingKeep = false;
                return;
            }
            selected = pendingItem;
            pendingItem = null;
        }
        
        if (backBuffer == null) backBuffer = Image.createImage(width + 2 * pad, height);
        Graphics bb = backBuffer.getGraphics();
        bb.setColor(style.backgroundColor); // reset background before layout
        bb.fillRect(0, 0, width + 2 * pad, height);
        
        // offset is the screen y of the current page's top in the buffer, starting at the scroll
        // position.
        int offset = this.scrollOffset;
        for (short i = 0; i <= lastPage; i++) {
            int pageStart = offset;
            // Unmeasured pages are laid out wherever they lie, drawing off-screen parts into the
            // clipped buffer, so that their heights become known; a page's height is where the
            // cursor ended plus one, and contentHeight swaps the old value for the new one.
            if (!laidOut[i]) {
                cursorY = offset;
                contentHeight -= pageHeights[i];
                layoutPage(i, bb);
                pageHeights[i] = cursorY - offset + 1;
                contentHeight += pageHeights[i];
                offset += pageHeights[i];
            } else {
                // Measured pages are replayed only when they overlap the screen: top on screen,
                // bottom on screen, or spanning it. With height 200, a page from -50 to 149 is
                // drawn and one starting at 250 is not.
                int pageEnd = offset + pageHeights[i] - 1;
                if ((pageStart >= 0 && pageStart < height) || (pageEnd >= 0 && pageEnd < height) || (pageStart < 0 && pageEnd >= height)) {
                    cursorY = offset;
                    layoutPage(i, bb);
                }
                offset = pageEnd + 1;
            }
        }
        // If the content shrank so that the scroll position lies past the end, the offset is
        // clamped, or reset to 0 when the content now fits, and the whole paint runs again; the
        // second run passes this check, so the recursion stops.
        if (this.scrollOffset * -1 > contentHeight - height) {
            if (contentHeight > height) {
                this.scrollOffset = (contentHeight - height) * -1;
                paint(g);
                return;
            }
            if (this.scrollOffset != 0) {
                this.scrollOffset = 0;
                paint(g);
                return;
            }
        }
        
        if (contentHeight > height) {
            scrollBarWidth = 0;
            
            // Thumb size and position use integers scaled by 1000. With height 200 and
            // contentHeight 500: ch = 2500 and bh = 80; scrolled by 150, sh = 3333 and where = 60,
            // matching 150 * 200 / 500.
            int ch = (contentHeight * 1000) / height;
            int bh = (height * 1000) / ch;
            int where = 0;
            // At the top where stays 0, which also avoids dividing by zero.
            if (scrollOffset < 0) {
                int sh = (contentHeight * 1000) / ((scrollOffset) * -1);
                where = (height * 1000) / sh;
            }
            
            bb.setColor(style.scrollBarColor);
            bb.fillRect(width, 0, barGap, height);
            bb.setColor(style.scrollThumbColor);
            bb.fillRect(width, where, barGap, bh);
        } else {
            // Without a scroll bar the image is drawn pad pixels to the right, so the exposed left
            // strip of the screen is cleared.
            scrollBarWidth = pad;
            g.setColor(style.backgroundColor); // clear the left border
            g.fillRect(0, 0, scrollBarWidth, height);
        }
        
        // The highlight is drawn into the buffer after the pages, since the fill above erased it;
        // pendingKeep is consumed so an animated scroll to the item happens once.
        if (selected != null) selectItem(selected, pendingKeep, bb, true);
        pendingKeep = false;
        
        g.drawImage(backBuffer, scrollBarWidth, 0, Graphics.TOP|Graphics.LEFT);
    }
    
    public final void addListener(ItemHandler h) {
        listeners.addElement(h);
    }
    
    /**
     * In link mode, consecutive items with the same key form one group, and the first group lying
     * wholly on screen is returned by its first item; otherwise the first item overlapping the
     * screen is returned. Item coordinates are page-relative, so pageOffset + scrollOffset
     * converts them.
     */
    private final TextItem findFirstVisible(boolean hyperlinks) {
        TextItem t = null;
        int pageOffset = 0;
        // stop at the first page below the screen
        for (int i = 0; i <= lastPage; i++) {
            if (pageOffset + scrollOffset >= height) break;
            if (pageOffset + scrollOffset + pageHeights[i] > 0) {
                // find first visible link in page
                for (int c = 0, len = items[i].length; c < len && items[i][c] != null; c++) {
                    TextItem curr = items[i][c];
                    if (hyperlinks) {
                        // Moves c to the group's last item; the loop's c++ then moves past the
                        // group.
                        while (++c < len && items[i][c] != null && items[i][c].key.equals(curr.key)) {}
                        c--;
                        TextItem last = items[i][c];
                        if (curr.top + pageOffset + scrollOffset >= 0 && last.bottom + pageOffset + scrollOffset < height) {
                            t = curr;
                            break;
                        }
                    } else if ((curr.top + pageOffset + scrollOffset >= 0 && curr.top + pageOffset + scrollOffset < height) ||
                            (curr.bottom + pageOffset + scrollOffset >= 0 && curr.bottom + pageOffset + scrollOffset < height) ||
                            (curr.top + pageOffset + scrollOffset < 0 && curr.bottom + pageOffset + scrollOffset >= height)) {
                        t = curr;
                        break;
                    }
                }
                if (t != null) break;
            }
            pageOffset += pageHeights[i];
        }
        return t;
    }
    
    /**
     * Same search from the bottom: pages are walked upward from contentHeight until one ends above
     * the screen, and items from each page's last slot backwards.
     */
    private final TextItem findLastVisible(boolean hyperlinks) {
        TextItem t = null;
        int pageOffset = contentHeight;
        for (int i = lastPage; i >= 0; i--) {
            if (pageOffset + scrollOffset <= 0) break;
            int pageTop = pageOffset - pageHeights[i];
            if (pageTop + scrollOffset < height) {
                for (int c = items[i].length - 1; c >= 0 && items[i][c] != null; c--) {
                    TextItem curr = items[i][c];
                    if (hyperlinks) {
                        // Takes the item just before as the link's start when it shares the key;
                        // otherwise c is restored and the item starts its own group.
                        if (--c < 0 || items[i][c] == null || !items[i][c].key.equals(curr.key)) c++;
                        TextItem first = items[i][c];
                        if (first.top + pageTop + scrollOffset >= 0 && curr.bottom + pageTop + scrollOffset < height) {
                            t = first;
                            break;
                        }
                    } else if ((curr.top + pageTop + scrollOffset >= 0 && curr.top + pageTop + scrollOffset < height) ||
                            (curr.bottom + pageTop + scrollOffset >= 0 && curr.bottom + pageTop + scrollOffset < height) ||
                            (curr.top + pageTop + scrollOffset < 0 && curr.bottom + pageTop + scrollOffset >= height)) {
                        t = curr;
                        break;
                    }
                }
                if (t != null) break;
            }
            pageOffset -= pageHeights[i];
        }
        return t;
    }
    
    /**
     * Runs from paint: resets the measurement state, parses the text before each "<me>" as the
     * next page, then drops the references held in the shared buffers. The clearing loops stop at
     * the first null because the buffers are filled from index 0.
     */
    private final void parseText() {
        if (pendingText == null) return;
        for (int i = 0; i < pageCount; i++) {
            laidOut[i] = false;
            pageHeights[i] = 0;
        }
        contentHeight = 0;
        lastPage = -1;
        int begin = 0;
        int page = 0;
        int len = pendingText.length();
        for (int i = 0; i < len - 3; i++) {
            if (pendingText.charAt(i) == '<' && pendingText.charAt(i + 1) == 'm' && pendingText.charAt(i + 2) == 'e' && pendingText.charAt(i + 3) == '>') {
                lastPage++;
                parsePage(pendingText.substring(begin, i), page++);
                // begin becomes the index just past the tag.
                begin = (i += 4);
            }
        }
        parsed = true;
        pendingText = null;
        int i = 0;
        while (i < itemPool.length && itemPool[i] != null) itemPool[i++] = null;
        i = 0;
        while (i < strBuf.length && strBuf[i] != null) strBuf[i++] = null;
        System.gc();
    }
    
    /**
     * Translates one page of markup into commands, arguments and strings in the scratch buffers
     * and copies the used parts into that page's arrays. Tags are recognised by exact match and
     * unknown ones produce nothing. A non-numeric argument token makes Short.parseShort throw
     * NumberFormatException out of this method.
     */
    private final void parsePage(String text, int page) {
        int command = 0;
        int arguments = 0;
        int strings = 0;
        short noBreak = 0;
        Tokenizer tokenizer = new Tokenizer(text);
        try {
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                // A run of consecutive words becomes one Text command. "Hello big world" gives the
                // strings Hello, big and world, and the arguments 3 followed by 7 empty slots for
                // the three x/y pairs and the end x.
                if (s.charAt(0) != '<') {
                    if (noBreak == 0) {
                        short size = 1;
                        cmdBuf[command++] = Text;
                        strBuf[strings++] = s;
                        while (tokenizer.hasMoreTokens()) {
                            s = tokenizer.nextToken();
                            if (s.charAt(0) == '<') break;
                            size++;
                            strBuf[strings++] = s;
                        }
                        argBuf[arguments++] = size;
                        arguments += 2 * size + 1; // room for each word's x and y and the end x
                    } else {
                        cmdBuf[command++] = Text;
                        String str = s;
                        if (tokenizer.hasMoreTokens()) {
                            s = tokenizer.nextToken();
                            if (s.charAt(0) != '<') {
                                StringBuffer b = new StringBuffer(str);
                                b.append(" ").append(s);
                                while (tokenizer.hasMoreTokens()) {
                                    s = tokenizer.nextToken();
                                    if (s.charAt(0) == '<') break;
                                    b.append(" ").append(s);
                                }
                                str = b.toString();
                            }
                        }
                        strBuf[strings++] = str;
                        argBuf[arguments++] = 1;
                        arguments += 3;
                        noBreak = 0;
                    }
                    // s is either the tag that ended the run, handled by the switch below, or the
                    // last word of the page.
                    if (s.charAt(0) != '<') continue; // the page ended with words
                }
                // Tags are dispatched on their second character.
                switch (s.charAt(1)) {
                case 'c':
                    if (s.equals("<c1>")) {
                        cmdBuf[command++] = Color1;
                        break;
                    } else if (s.equals("<c2>")) {
                        cmdBuf[command++] = Color2;
                        break;
                    } else if (s.equals("<c3>")) {
                        cmdBuf[command++] = Color3;
                        break;
                    } else if (s.equals("<c4>")) {
                        cmdBuf[command++] = Color4;
                        break;
                    } else if (s.equals("<c5>")) {
                        cmdBuf[command++] = Color5;
                        break;
                    } else if (s.equals("<c6>")) {
                        cmdBuf[command++] = Color6;
                        break;
                    }
                    // centered text
                    if (s.equals("<center>")) {
                        String next = tokenizer.nextToken();
                        if (next.equals("</center>")) break;
                        String nextV = tokenizer.nextToken();
                        if (nextV.charAt(0) == '<' && nextV.equals("</center>")) {
                            if (next.charAt(0) == '<') {
                                if (next.equals("<ig1>")) {
                                    cmdBuf[command++] = IgCenterIm;
                                    argBuf[arguments++] = Logo;
                                    arguments++;
                                } else if (next.equals("<ig2>")) {
                                    cmdBuf[command++] = IgCenterIm;
                                    argBuf[arguments++] = UpArrow;
                                    arguments++;
                                } else if (next.equals("<ig3>")) {
                                    cmdBuf[command++] = IgCenterIm;
                                    argBuf[arguments++] = DownArrow;
                                    arguments++;
                                } else if (next.equals("<ig4>")) {
                                    cmdBuf[command++] = IgCenterIm;
                                    argBuf[arguments++] = Bullet;
                                    arguments++;
                                }
                            } else {
                                cmdBuf[command++] = CenterT;
                                strBuf[strings++] = next;
                                arguments++;
                            }
                            break;
                        }
                        StringBuffer b = new StringBuffer(next);
                        b.append(" ").append(nextV);
                        while (true) {
                            String end = tokenizer.nextToken();
                            if (end.charAt(0) == '<' && end.equals("</center>")) break;
                            b.append(" ").append(end);
                        }
                        cmdBuf[command++] = CenterT;
                        strBuf[strings++] = b.toString();
                        arguments++;
                        break;
                    }
                    break;
                    
                case 'f':
                    if (s.equals("<f1>")) {
                        cmdBuf[command++] = Font1;
                        break;
                    } else if (s.equals("<f2>")) {
                        cmdBuf[command++] = Font2;
                        break;
                    } else if (s.equals("<f3>")) {
                        cmdBuf[command++] = Font3;
                        break;
                    } else if (s.equals("<f4>")) {
                        cmdBuf[command++] = Font4;
                        break;
                    } else if (s.equals("<f5>")) {
                        cmdBuf[command++] = Font5;
                        break;
                    } else if (s.equals("<f6>")) {
                        cmdBuf[command++] = Font6;
                        break;
                    }
                    break;
                    
                case 'i':
                    if (s.equals("<ig1>")) {
                        cmdBuf[command++] = Logo;
                        break;
                    } else if (s.equals("<ig2>")) {
                        cmdBuf[command++] = UpArrow;
                        break;
                    } else if (s.equals("<ig3>")) {
                        cmdBuf[command++] = DownArrow;
                        break;
                    } else if (s.equals("<ig4>")) {
                        cmdBuf[command++] = Bullet;
                        break;
                    } else if (s.equals("<ig5>")) {
                        cmdBuf[command++] = Hr;
                        break;
                    } else if (s.equals("<ig6>")) {
                        cmdBuf[command++] = Check;
                        break;
                    } else if (s.equals("<ig7>")) {
                        cmdBuf[command++] = Wait;
                        break;
                    } else if (s.equals("<ig8>")) {
                        cmdBuf[command++] = Back;
                        break;
                    } else if (s.equals("<ig9>")) {
                        cmdBuf[command++] = Forward;
                        break;
                    }
                    break;
                    
                case 'b':
                    // Background band whose height in pixels is the next token.
                    if (s.equals("<bg>")) {
                        cmdBuf[command++] = BackC;
                        argBuf[arguments++] = Short.parseShort(tokenizer.nextToken());
                        break;
                    } else if (s.equals("<br>")) {
                        cmdBuf[command++] = Break;
                        break;
                    }
                    break;
                    
                case 'a': {
                    // The second token read after <a is stored as the link target and the fourth
                    // as its first word; the words then run up to </a>, and size starts at 2
                    // because key and s are both words.
                    if (s.equals("<a")) {
                        tokenizer.nextToken("\"");
                        String v = tokenizer.nextToken();
                        tokenizer.nextToken(" ");
                        String key = tokenizer.nextToken();
                        s = tokenizer.nextToken();
                        if (s.charAt(0) != '<' || !s.equals("</a>")) {
                            if (noBreak == 0) {
                                short size = 2;
                                cmdBuf[command++] = Link;
                                strBuf[strings++] = v;
                                strBuf[strings++] = key;
                                strBuf[strings++] = s;
                                while (true) {
                                    String next = tokenizer.nextToken();
                                    if (next.charAt(0) == '<' && next.equals("</a>")) break;
                                    size++;
                                    strBuf[strings++] = next;
                                }
                                argBuf[arguments++] = size;
                                arguments += 2 * size + 1;
                                break;
                            } else {
                                cmdBuf[command++] = Link;
                                strBuf[strings++] = v;
                                argBuf[arguments++] = 1;
                                arguments += 3;
                                StringBuffer b = new StringBuffer(key);
                                b.append(" ").append(s);
                                while (true) {
                                    s = tokenizer.nextToken();
                                    if (s.charAt(0) == '<' && s.equals("</a>")) break;
                                    b.append(" ").append(s);
                                }
                                strBuf[strings++] = b.toString();
                                noBreak = 0;
                                break;
                            }
                        }
                        // one word or an image link
                        if (key.charAt(0) != '<') {
                            cmdBuf[command++] = Link;
                            strBuf[strings++] = v;
                            strBuf[strings++] = key;
                            argBuf[arguments++] = 1;
                            arguments += 3;
                        } else if (key.equals("<ig1>")) {
                            cmdBuf[command++] = LinkIm;
                            argBuf[arguments++] = Logo;
                            strBuf[strings++] = v;
                        } else if (key.equals("<ig2>")) {
                            cmdBuf[command++] = LinkIm;
                            argBuf[arguments++] = UpArrow;
                            strBuf[strings++] = v;
                        } else if (key.equals("<ig3>")) {
                            cmdBuf[command++] = LinkIm;
                            argBuf[arguments++] = DownArrow;
                            strBuf[strings++] = v;
                        } else if (key.equals("<ig4>")) {
                            cmdBuf[command++] = LinkIm;
                            argBuf[arguments++] = Bullet;
                            strBuf[strings++] = v;
                        }
                    }
                    break;
                }
                    
                case 'm':
                    if (s.equals("<mh>")) {
                        cmdBuf[command++] = MoveRight;
                        break;
                    } else if (s.equals("<mv>")) {
                        cmdBuf[command++] = MoveHomeV;
                        break;
                    } else if (s.equals("<ms>")) {
                        cmdBuf[command++] = MoveBackV;
                        break;
                    }
                    break;
                    
                case 'r':
                    if (s.equals("<ro>")) {
                        cmdBuf[command++] = RightT;
                        argBuf[arguments++] = Short.parseShort(tokenizer.nextToken());
                        break;
                    } else if (s.equals("<rh>")) {
                        cmdBuf[command++] = ResetH;
                        break;
                    } else if (s.equals("<rv>")) {
                        cmdBuf[command++] = ResetV;
                        break;
                    }
                    break;
                    
                // Other tags starting with h fall through into the default checks.
                case 'h':
                    if (s.equals("<hs>")) {
                        cmdBuf[command++] = Shift;
                        argBuf[arguments++] = Short.parseShort(tokenizer.nextToken());
                        break;
                    } else if (s.equals("<hr>")) {
                        cmdBuf[command++] = HrT;
                        break;
                    }
                    
                    
                default:
                    if (s.equals("<vs>")) {
                        cmdBuf[command++] = ShiftV;
                        argBuf[arguments++] = Short.parseShort(tokenizer.nextToken());
                        break;
                        
                    } else if (s.equals("<lo>")) {
                        cmdBuf[command++] = LeftT;
                        argBuf[arguments++] = Short.parseShort(tokenizer.nextToken());
                        break;
                        
                    } else if (s.equals("<nb>")) {
                        cmdBuf[command++] = NoBreakT;
                        noBreak = 1;
                        break;
                    } else if (s.equals("</nb>")) {
                        cmdBuf[command++] = EndNoBreakT;
                        noBreak = 0;
                        break;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if (command >= cmdBuf.length) command = cmdBuf.length - 1;
            if (arguments >= argBuf.length) arguments = argBuf.length - 1;
            if (strings >= strBuf.length) strings = strBuf.length - 1;
        }
        // Exact-size copies leave the scratch buffers free for the next page.
        commands[page] = new byte[command];
        System.arraycopy(cmdBuf, 0, commands[page], 0, command);
        argBuffers[page] = new short[arguments];
        System.arraycopy(argBuf, 0, argBuffers[page], 0, arguments);
        textStrings[page] = new String[strings];
        System.arraycopy(strBuf, 0, textStrings[page], 0, strings);
        tokenizer = null;
    }
    
    // Layout one page: interprets pre-parsed commands, positions items on screen
    // Called from paint for new and visible pages; the first pass stores positions and items[page] for click detection
    private final void layoutPage(short page, Graphics g) {
        itemCount = 0;
        cursorX = 0;
        marginLeft = 0;
        marginRight = 0;
        int startY = cursorY;
        // Each page starts with font1 (when set) and color1, whatever the previous page ended
        // with.
        if (style.font1 != null) g.setFont(style.font1);
        g.setColor(style.color1); // font color
        
        int cmdIndex = -1;
        int argIndex = 0;
        int strIndex = 0;
        byte[] commands = this.commands[page];
        short[] arguments = this.argBuffers[page];
        String[] text = this.textStrings[page];
        short noBreak = 0;
        boolean measured = laidOut[page];
        try {
            while (++cmdIndex < commands.length) {
                switch (commands[cmdIndex]) {
                case Color1:
                    g.setColor(style.color1);
                    break;
                case Color2: {
                    g.setColor(style.color2);
                    break;
                }
                case Color3: {
                    g.setColor(style.color3);
                    break;
                }
                case Color4: {
                    g.setColor(style.color4);
                    break;
                }
                case Color5: {
                    g.setColor(style.color5);
                    break;
                }
                case Color6: {
                    g.setColor(style.color6);
                    break;
                }
                    
                case Font1:
                    g.setFont(style.font1);
                    break;
                case Font2:
                    g.setFont(style.font2);
                    break;
                case Font3:
                    g.setFont(style.font3);
                    break;
                case Font4:
                    g.setFont(style.font4);
                    break;
                case Font5:
                    g.setFont(style.font5);
                    break;
                case Font6:
                    g.setFont(style.font6);
                    break;
                    
                // Images are drawn at the cursor without moving it.
                case Logo:
                    g.drawImage(style.logoImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case UpArrow:
                    g.drawImage(style.upArrowImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case DownArrow:
                    g.drawImage(style.downArrowImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Bullet:
                    g.drawImage(style.bulletImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Hr:
                    g.drawImage(style.hrImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Check:
                    g.drawImage(style.checkImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Wait:
                    g.drawImage(style.hourglassImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Back:
                    g.drawImage(style.arrowLeftImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                case Forward:
                    g.drawImage(style.arrowRightImage, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                    
                    // backgrounds
                case BackC:
                    // Fills a band of the given height from cursorY between the margins in the
                    // current color, without moving the cursor.
                    g.fillRect(marginLeft, cursorY, width - marginLeft - marginRight, arguments[argIndex++]);
                    break;
                    
                    // breaks
                case Break:
                    // Starts a new line at the left margin, one font height plus lineGap lower.
                    cursorX = marginLeft;
                    cursorY += g.getFont().getHeight() + style.lineGap;
                    break;
                    
                case Link: {
                    // Replay: a link starting at or beyond scrollLimit is skipped by jumping both
                    // indexes past it; words whose stored bottom lies above the screen are skipped
                    // one by one, and the cursor ends at the stored end x.
                    if (measured) {
                        short size = arguments[argIndex++];
                        if (cursorY >= scrollLimit) {
                            strIndex += size + 1;
                            argIndex += 2 * size + 1;
                            break;
                        }
                        int curr = g.getColor();
                        g.setColor(style.linkColor);
                        strIndex++;
                        for (int i = 0; i < size; i++) {
                            cursorY = arguments[argIndex + 1] + startY;
                            if (cursorY < 0) {
                                strIndex++;
                                argIndex++; argIndex++;
                            } else {
                                g.drawString(text[strIndex++], arguments[argIndex++], cursorY, Graphics.BOTTOM|Graphics.LEFT);
                                argIndex++;
                            }
                        }
                        cursorX = arguments[argIndex++];
                        g.setColor(curr); // restore
                        break;
                    }
                    // First pass: each word is placed on the current line if it fits, cut with
                    // "..." if it starts the line or no-break is active, or moved to the next line
                    // otherwise. Every word becomes a TextItem keyed by the target, with
                    // page-relative bounds and the color active before the link color.
                    Font font = g.getFont();
                    int space = font.charWidth(' ');
                    int height = font.getHeight();
                    
                    short size = arguments[argIndex++];
                    int curr = g.getColor();
                    String result = null;
                    g.setColor(style.linkColor);
                    String target = text[strIndex++];
                    for (int i = 0; i < size; i++) {
                        result = text[strIndex++];
                        int wordWidth = font.stringWidth(result);
                        if (cursorX+wordWidth <= width - marginRight) {
                            g.drawString(result, cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            short bottom = (short)(cursorY - startY);
                            TextItem item = new TextItem(page, itemCount, result, target, (short)cursorX, (short)(bottom - height), (short)(cursorX + wordWidth), bottom, font, curr);
                            itemPool[itemCount++] = item;
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = bottom;
                            cursorX += wordWidth + space;
                        } else if (cursorX == marginLeft || noBreak != 0) { // cut word: use '...'
                            // Drops characters from the end until the rest plus "..." fits: with
                            // 50 pixels left, a 70-pixel word and 9-pixel dots, characters go
                            // until the width is at most 41.
                            int width = this.width - cursorX - marginRight;
                            int dots = font.stringWidth("...");
                            int w = wordWidth;
                            int endi = result.length() - 1;
                            while (endi >= 0 && width < w + dots) {
                                w -= font.charWidth(result.charAt(endi));
                                endi--;
                            }
                            result = new StringBuffer().append(result.substring(0, endi + 1)).append("...").toString();
                            // The cut word replaces the stored string so replays draw the same
                            // text.
                            text[strIndex-1] = result;
                            wordWidth = w + dots;
                            g.drawString(result, cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            short bottom = (short)(cursorY - startY);
                            TextItem item = new TextItem(page, itemCount, result, target, (short)cursorX, (short)(bottom - height), (short)(cursorX + wordWidth), bottom, font, curr);
                            itemPool[itemCount++] = item;
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = bottom;
                            cursorX += wordWidth + space;
                        } else { // on next line, cut if failed again
                            cursorY += height + style.lineGap;
                            cursorX = marginLeft;
                            // A word wider than the whole line between the margins is still cut
                            // after wrapping.
                            if (wordWidth > this.width - marginLeft - marginRight) { // cut word: use '...'
                                int width = this.width - marginLeft - marginRight;
                                int dots = font.stringWidth("...");
                                int w = wordWidth;
                                int endi = result.length() - 1;
                                while (endi >= 0 && width < w + dots) {
                                    w -= font.charWidth(result.charAt(endi));
                                    endi--;
                                }
                                result = new StringBuffer().append(result.substring(0, endi + 1)).append("...").toString();
                                text[strIndex-1] = result;
                                wordWidth = w + dots;
                            }
                            g.drawString(result, cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            short bottom = (short)(cursorY - startY);
                            TextItem item = new TextItem(page, itemCount, result, target, (short)cursorX, (short)(bottom - height), (short)(cursorX + wordWidth), bottom, font, curr);
                            itemPool[itemCount++] = item;
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = bottom;
                            cursorX += wordWidth + space;
                        }
                    }
                    // Stores the end x so replays can restore the cursor after the link.
                    arguments[argIndex++] = (short)cursorX;
                    noBreak = 0;
                    g.setColor(curr); // restore
                    break;
                }
                    
                case LinkIm: {
                    short im = arguments[argIndex++];
                    Image result = null;
                    if (im == Logo) {
                        result = style.logoImage;
                    } else if (im == UpArrow) {
                        result = style.upArrowImage;
                    } else if (im == DownArrow) {
                        result = style.downArrowImage;
                    } else if (im == Bullet) {
                        result = style.bulletImage;
                    }
                    // Image links are drawn at the cursor without moving it; their item is
                    // recorded only on the first pass, with its top at the cursor because the
                    // image is TOP-anchored.
                    g.drawImage(result, cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
                    // store
                    if (!laidOut[page]) itemPool[itemCount] = new TextItem(page, itemCount++, result, text[strIndex], (short)cursorX, (short)(cursorY - startY), (short)(cursorX + result.getWidth()), (short)(cursorY + result.getHeight() - startY), g.getColor());
                    strIndex++;
                    break;
                }
                    
                case Text: {
                    short size = arguments[argIndex++];
                    // Replay draws every word from its stored position, then restores cursorX from
                    // the end x and cursorY from the last word's stored bottom, found two slots
                    // back.
                    if (measured) {
                        for (int i = 0; i < size; i++) {
                            g.drawString(text[strIndex++], arguments[argIndex++], arguments[argIndex++] + startY, Graphics.BOTTOM|Graphics.LEFT);
                        }
                        cursorX = arguments[argIndex++];
                        cursorY = arguments[argIndex - 2] + startY;
                        break;
                    }
                    // First pass follows the same placement and "..." rules as links, but records
                    // no items.
                    Font font = g.getFont();
                    int space = font.charWidth(' ');
                    
                    for (int i = 0; i < size; i++) {
                        int wordWidth = font.stringWidth(text[strIndex]);
                        if (cursorX+wordWidth <= width - marginRight) {
                            g.drawString(text[strIndex++], cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = (short)(cursorY - startY);
                            cursorX += wordWidth + space;
                        } else if (cursorX == marginLeft || noBreak != 0) { // cut word: use '...'
                            int width = this.width - cursorX - marginRight;
                            int dots = font.stringWidth("...");
                            int w = wordWidth;
                            String str = text[strIndex];
                            int endi = str.length() - 1;
                            while (endi >= 0 && width < w + dots) {
                                w -= font.charWidth(str.charAt(endi));
                                endi--;
                            }
                            text[strIndex] = new StringBuffer().append(str.substring(0, endi + 1)).append("...").toString();
                            wordWidth = w + dots;
                            g.drawString(text[strIndex++], cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = (short)(cursorY - startY);
                            cursorX += wordWidth + space;
                        } else { // on next line, cut if failed again
                            cursorY += font.getHeight() + style.lineGap;
                            cursorX = marginLeft;
                            if (wordWidth > this.width - marginLeft - marginRight) { // cut word: use '...' for clipping
                                int width = this.width - marginLeft - marginRight;
                                int dots = font.stringWidth("...");
                                int w = wordWidth;
                                String str = text[strIndex];
                                int endi = str.length() - 1;
                                while (endi >= 0 && width < w + dots) {
                                    w -= font.charWidth(str.charAt(endi));
                                    endi--;
                                }
                                text[strIndex] = new StringBuffer().append(str.substring(0, endi + 1)).append("...").toString();
                                wordWidth = w + dots;
                            }
                            g.drawString(text[strIndex++], cursorX, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                            arguments[argIndex++] = (short)cursorX;
                            arguments[argIndex++] = (short)(cursorY - startY);
                            cursorX += wordWidth + space;
                        }
                    }
                    arguments[argIndex++] = (short)cursorX;
                    noBreak = 0;
                    break;
                }
                    
                case MoveHomeV:
                    // height here is the canvas height, so the cursor moves to the screen's bottom
                    // edge in buffer coordinates, not to a point relative to the page.
                    cursorY = height;
                    break;
                case MoveBackV:
                    // Returns to the top of this page.
                    cursorY = startY;
                    break;
                case ResetH:
                    cursorX = marginLeft;
                    break;
                case ResetV:
                    // Moves to the top of the back buffer, which is not the page top when the page
                    // is scrolled.
                    cursorY = 0;
                    break;
                case RightT:
                    // Margins are pixel distances inside each edge of the text width; setting the
                    // left margin also moves the cursor to it.
                    marginRight = arguments[argIndex++];
                    break;
                case LeftT: {
                    marginLeft = arguments[argIndex++];
                    cursorX = marginLeft;
                    break;
                }
                    
                case MoveRight: {
                    cursorX = width - marginRight - 1; // last column before the right margin
                    break;
                }
                    
                case ShiftV:
                    cursorY += arguments[argIndex++];
                    break;
                case Shift:
                    cursorX += arguments[argIndex++];
                    break;
                    
                    // centered text
                case CenterT: {
                    // Replay draws at the stored x on the current line; only x is stored, so the y
                    // follows the cursor.
                    if (measured) {
                        g.drawString(text[strIndex++], arguments[argIndex++], cursorY, Graphics.BOTTOM|Graphics.LEFT);
                        break;
                    }
                    String text2 = text[strIndex];
                    int width = g.getFont().stringWidth(text2);
                    if (width > this.width - marginLeft - marginRight) { // cut word: use '...'
                        Font font = g.getFont();
                        int width2 = this.width - marginLeft - marginRight;
                        int dots = font.stringWidth("...");
                        int w = width;
                        int endi = text2.length() - 1;
                        while (endi >= 0 && width2 < w + dots) {
                            w -= font.charWidth(text2.charAt(endi));
                            endi--;
                        }
                        text[strIndex] = new StringBuffer().append(text2.substring(0, endi + 1)).append("...").toString();
                        width = w + dots;
                    }
                    // With width 200, margins 10 and 10 and text 60 wide, x = 10 + (180 - 60) / 2
                    // = 70. The cursor is not moved.
                    short x = (short)(marginLeft + (this.width - marginRight - marginLeft - width) / 2); // align to center of available space
                    arguments[argIndex++] = x;
                    g.drawString(text[strIndex++], x, cursorY, Graphics.BOTTOM|Graphics.LEFT);
                    break;
                }
                    
                case IgCenterIm: {
                    short im = arguments[argIndex++];
                    Image result = style.logoImage;
                    if (im == Logo) {
                        result = style.logoImage;
                    } else if (im == UpArrow) {
                        result = style.upArrowImage;
                    } else if (im == DownArrow) {
                        result = style.downArrowImage;
                    } else if (im == Bullet) {
                        result = style.bulletImage;
                    }
                    short x = 0;
                    // Replay reads the stored x; the first pass centers the image between the
                    // margins and stores its x.
                    if (measured) {
                        x = arguments[argIndex++];
                    } else {
                        x = (short)(marginLeft + (width - marginRight - marginLeft - result.getWidth()) / 2); // align to center of available space
                        arguments[argIndex++] = x;
                    }
                    g.drawImage(result, x, cursorY, Graphics.TOP|Graphics.LEFT);
                    break;
                }
                    
                case HrT: {
                    // Draws a 1-pixel rule 2 pixels below the cursor, inset by borderWidth on both
                    // sides, then moves the cursor a font height plus 2 further down, to the left
                    // margin.
                    int height = g.getFont().getHeight();
                    cursorY += 2;
                    int curr = g.getColor();
                    g.setColor(style.hrColor);
                    g.fillRect(marginLeft + style.borderWidth, cursorY, width - 2 * style.borderWidth - marginLeft - marginRight, 1);
                    g.setColor(curr);
                    cursorY += height + 2;
                    cursorX = marginLeft;
                    break;
                }
                    
                case NoBreakT:
                    noBreak = 1;
                    break;
                case EndNoBreakT:
                    noBreak = 0;
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any out-of-range index ends the page's layout at that point; an overflowing item
            // count is clamped to the pool's last index so the copy below fits.
            if (itemCount >= itemPool.length) itemCount = (short)(itemPool.length - 1);
        }
        // Only the first pass stores the items and marks the page measured, which makes later
        // calls replay.
        if (!measured) {
            items[page] = new TextItem[itemCount];
            System.arraycopy(itemPool, 0, items[page], 0, itemCount);
            laidOut[page] = true;
        }
    }
    
    /**
     * Wraps the item in a TypedResult and hands it to each listener in order of addition.
     */
    protected final void notifyItemClicked(TextItem item) {
        TypedResult r = new TypedResult(this, item);
        for (int i = 0; i < listeners.size(); i++) {
            ((ItemHandler)listeners.elementAt(i)).handleItem(r);
        }
    }
    
    /**
     * UP and DOWN move the selection between items, scrolling by scrollStep when the next one is
     * off screen; FIRE reports the selected item.
     */
    protected void keyPressed(int keyCode) {
        int key = getGameAction(keyCode);
        if (key == Canvas.UP) {
            TextItem t = previousItem();
            if (t != null) {
                int offset = 0;
                // Top of the item's page within the content.
                for (int i = 0; i < t.page; i++) offset += pageHeights[i];
                // look for the first part of a wrapped link
                for (int i = t.index - 1; i >= 0; i--) {
                    // Moves t to the item just after the nearest earlier item with a different
                    // key, when one exists; an item without hasFont stays as it is.
                    if (!t.hasFont || !t.key.equals(items[t.page][i].key)) {
                        t = items[t.page][i+1];
                        break;
                    }
                }
                // An item at or below the screen top is selected without scrolling. One above it
                // is selected after a page up only if that step brings it on screen: with
                // scrollStep 40, a top at -30 becomes 10.
                if (t.top + offset + scrollOffset >= 0) selectItem(t, false, null, false);
                else { // item above the screen
                    if (t.top + offset + scrollOffset + style.scrollStep >= 0) {
                        pageUp();
                        selectItem(t, false, null, false);
                    } else pageUp();
                }
            } else pageUp();
        }
        if (key == Canvas.DOWN) {
            TextItem t = nextItem();
            if (t != null) {
                int offset = 0;
                for (int i = 0; i < t.page; i++) offset += pageHeights[i];
                // An item in the upper half of the screen is selected at once; one that a page
                // down brings into the upper half is selected after scrolling. With height 200 and
                // step 40, an item at 120 moves to 80.
                if (t.top + offset + scrollOffset < height / 2) selectItem(t, false, null, false);
                else {
                    if (t.top + offset + scrollOffset - style.scrollStep < height / 2) {
                        pageDown();
                        selectItem(t, false, null, false);
                    } else {
                        // When the content's end is already on screen the item is selected before
                        // scrolling, since scrollTo cannot move the view further.
                        if ((scrollOffset + contentHeight <= height)) selectItem(t, false, null, false);
                        pageDown();
                    }
                }
            } else pageDown();
        }
        if (key == Canvas.FIRE && selected != null) {
            notifyItemClicked(selected);
        }
    }
}
