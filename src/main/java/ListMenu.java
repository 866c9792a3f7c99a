/*
 * Draws a grid of optional icon and text cells with an optional wrapped caption, showing a window
 * of visibleRows rows from scrollRow, and moves a selection in response to key codes. The
 * constructor lays out the grid, wraps the caption against the content width, resets the selection
 * and calls show. show makes this menu the static focused one, and only the focused menu draws its
 * selection frame. handleKey reports confirms and edge stops to the static owner through
 * onMenuAction. scroll slides the window by pixels, which paint applies through scrollOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
    public Image[] icons;
    public String[] labels;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int itemCount;
    public boolean enabled;
    public boolean focusable;
    public String[] captionLines;
    public boolean scrollable;
    public byte fontMode;
    /**
     * Index of the selected cell; it is -1 until the constructor resets it to 0. Navigation can
     * move it up to rowCount * columns - 1, so in a partly filled last row it may pass itemCount -
     * 1.
     */
    int selected;
    /**
     * First grid row that paint draws; handleKey adjusts it as the selection crosses the window
     * edges.
     */
    int scrollRow;
    /**
     * Number of grid rows, which is itemCount divided by columns and rounded up.
     */
    int rowCount;
    /**
     * Pixel offset subtracted from every cell's y in paint; scroll grows it by scrollStep and
     * turns each full cellHeight into one more scrollRow.
     */
    int scrollOffset;
    /**
     * Grows by 70 on each painted frame and drives the pulsing highlight colour.
     */
    int blinkTimer;
    boolean shown;
    boolean stopAtEdges;
    /**
     * Pixels taken off the width and height of each black cell background.
     */
    int border;
    boolean highlight;
    boolean autoCenter;
    /**
     * Menu that draws its selection frame; show sets it, so the menu shown last wins.
     */
    static ListMenu focused;
    public static GameMain owner;
    public static Image cursorImage;
    /**
     * Optional per-row icon rectangles. When xs is set, paint places icons and frames at xs, ys,
     * widths and heights indexed by row, not by cell index, instead of at the computed grid
     * position.
     */
    int[] xs;
    int[] ys;
    int[] widths;
    int[] heights;
    
    public ListMenu(final String caption, final String[] labels, final int originX, final int originY, final int visibleRows, final int columns, final int cellWidth) {
        this.selected = -1;
        this.enabled = true;
        this.focusable = true;
        this.captionLines = null;
        this.border = 2;
        this.autoCenter = true;
        this.labels = labels;
        int length = 0;
        if (this.labels != null) {
            length = this.labels.length;
        }
        // setLayout resets cellWidth to 35, so the caller's cellWidth has to be applied after it.
        this.setLayout(length, originX, originY, visibleRows, columns);
        this.cellWidth = cellWidth;
        // The caption is wrapped only after cellWidth is set because the wrap width comes from
        // contentWidth; one column of width 35 gives 43 - 23 = 20.
        if (caption != null) {
            this.captionLines = GameMain.wrapText(caption, this.contentWidth() - 23);
        }
        this.resetSelection();
        this.show();
    }
    
    /**
     * Example: one column of width 35 gives a content width of 43 and originX (128 - 43) / 2 = 42.
     */
    public final void centerX() {
        this.originX = (GameCanvas.screenWidth - this.contentWidth()) / 2;
    }
    
    /**
     * Example: three visible rows of 16 with no caption give a height of 70 and originY (112 - 70)
     * / 2 = 21.
     */
    public final void centerY() {
        this.originY = (GameCanvas.gameAreaHeight - this.contentHeight()) / 2;
    }
    
    /**
     * Grid width plus 8 pixels of margin; it is used for centring, caption wrapping and the scroll
     * clip.
     */
    private int contentWidth() {
        return this.cellWidth * this.columns + 8;
    }
    
    /**
     * Visible rows, plus 22 pixels per caption line, plus a fixed 22. Paint's own caption offset
     * instead uses 22 per line plus 2.
     */
    public final int contentHeight() {
        int captionHeight = 0;
        if (this.captionLines != null) {
            captionHeight = 22 * this.captionLines.length;
        }
        return this.cellHeight * this.visibleRows + captionHeight + 22;
    }
    
    /**
     * Row count rounds up: 7 items in 3 columns give 7 / 3 = 2, and 2 * 3 < 7 lifts it to 3.
     * columns must be non-zero because it divides itemCount.
     */
    private void setLayout(final int itemCount, final int originX, final int originY, final int visibleRows, final int columns) {
        this.originX = originX;
        this.originY = originY;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        this.cellHeight = GameCanvas.rowHeight;
        this.itemCount = itemCount;
        this.rowCount = itemCount / this.columns;
        if (this.rowCount * this.columns < itemCount) {
            ++this.rowCount;
        }
    }
    
    private void resetSelection() {
        this.scrollRow = 0;
        this.selected = 0;
    }
    
    /**
     * Only index reaches owner.onMenuAction and code is not passed on; nothing happens while owner
     * is null.
     */
    private void notifyListener(final int code, final int index) {
        if (ListMenu.owner != null) {
            ListMenu.owner.onMenuAction(this, index);
        }
    }
    
    public final void show() {
        ListMenu.focused = this;
        this.setVisible(true);
    }
    
    /**
     * Recentres horizontally whenever autoCenter is set, including when hiding; paint returns at
     * once while shown is false.
     */
    public final void setVisible(final boolean shown) {
        if (this.autoCenter) {
            this.centerX();
        }
        this.shown = shown;
    }
    
    public final void paint(final Graphics graphics) {
        if (!this.shown) {
            return;
        }
        // Example: after four paints blinkTimer is 280, so the highlight uses 280 % 255 = 25 for
        // red and green; once it passes 10000 it restarts at 0.
        this.blinkTimer += 70;
        if (this.blinkTimer > 10000) {
            this.blinkTimer = 0;
        }
        int captionHeight = 0;
        if (this.captionLines == null) {
            captionHeight = 0;
        }
        else {
            captionHeight = this.captionLines.length * 22 + 2;
        }
        // Caption lines are drawn 22 pixels apart, starting 5 below originY and 8 right of
        // originX.
        int line = 0;
        if (this.captionLines != null) {
            graphics.setColor(16776960);
            while (line < this.captionLines.length) {
                GameMain.drawOutlinedString(graphics, this.captionLines[line], this.originX + 8, this.originY + line * 22 + 5, 0, 16777215);
                ++line;
            }
        }
        // The scroll clip keeps rows shifted by scrollOffset inside the menu box; the setClip at
        // the end of paint widens it again.
        if (this.scrollable) {
            graphics.setClip(this.originX + 3, this.originY + 3, this.contentWidth(), this.contentHeight() - 6);
        }
        // Only the visible window is looped over. index = row * columns + col, so row 2, column 1
        // of a 3-column grid is cell 7.
        for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                final int cellX = this.originX + this.cellWidth * col;
                final int cellY = this.originY + this.cellHeight * (row - this.scrollRow);
                final int index = row * this.columns + col;
                // Icons are drawn only for indices inside icons; when xs is null they sit on a
                // black cell background at the computed grid position.
                if (this.icons != null && index < this.icons.length) {
                    if (this.xs == null) {
                        graphics.setColor(0);
                        graphics.fillRect(cellX + 5, cellY + captionHeight - this.scrollOffset + 5, this.cellWidth - this.border, this.cellHeight - this.border);
                        if (this.icons[index] != null) {
                            // The icon is centred vertically: a 10-high icon in a 16-high cell is
                            // placed (16 - 10 - 1) / 2 = 2 pixels down.
                            GameMain.drawImage(graphics, this.icons[index], cellX + 5, cellY + captionHeight - this.scrollOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                        }
                        if (this.selected == index && ListMenu.focused == this) {
                            if (this.highlight) {
                                graphics.setColor(this.blinkTimer % 255, this.blinkTimer % 255, 0);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            // The frame starts one pixel above and left of the background and
                            // measures cellWidth - 1 by cellHeight - 1.
                            graphics.drawRoundRect(cellX + 4, cellY + captionHeight - this.scrollOffset + 4, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    }
                    else {
                        if (this.icons[index] != null) {
                            GameMain.drawImage(graphics, this.icons[index], this.xs[row] + (this.widths[row] - this.icons[index].getWidth() - 1) / 2 + 1, this.ys[row] + (this.heights[row] - this.icons[index].getHeight()) / 2 + 1);
                        }
                        if (this.selected == index && ListMenu.focused == this) {
                            // With highlight, an outer ring one pixel larger on each side is drawn
                            // first, and the inner frame below then uses the same pulsing colour.
                            if (this.highlight) {
                                graphics.setColor(this.blinkTimer % 255, this.blinkTimer % 255, 0);
                                graphics.drawRoundRect(this.xs[row] - 1, this.ys[row] - 1, this.widths[row] + 2, this.heights[row] + 2, 3, 3);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(this.xs[row], this.ys[row], this.widths[row], this.heights[row], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    int color = 16777215;
                    if (this.fontMode == 1 && index < this.labels.length) {
                        GameMain.font.stringWidth(this.labels[index]);
                    }
                    // Except in game states 14, 102 and 104, the cursor image marks the selected
                    // row, centred on the screen and aligned to the font height.
                    if (GameMain.gameState != 14 && GameMain.gameState != 102 && GameMain.gameState != 104 && this.selected == index) {
                        color = 16777215;
                        GameMain.drawImage(graphics, ListMenu.cursorImage, (GameCanvas.screenWidth - ListMenu.cursorImage.getWidth()) / 2, cellY + captionHeight - this.scrollOffset + 5 - (ListMenu.cursorImage.getHeight() - GameMain.font.getHeight()) / 2);
                    }
                    if (!this.enabled) {
                        graphics.setColor(16777215);
                    }
                    if (index < this.labels.length) {
                        // Labels are centred on the screen using cellWidth, not placed by column
                        // or originX, and indices past the end of labels get no label.
                        GameMain.drawOutlinedString(graphics, this.labels[index], (GameCanvas.screenWidth - this.cellWidth) / 2, cellY + captionHeight - this.scrollOffset + 5, 0, color);
                    }
                }
            }
        }
        // Leaves the clip at the full screen width and game area height for whatever draws next.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.gameAreaHeight);
    }
    
    /**
     * Returns -1 for an empty menu or for a selection at or past itemCount.
     */
    public final int getSelectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    public final void handleKey(final int keyCode) {
        if (!this.enabled) {
            return;
        }
        // A confirm key reports the current selection before any navigation below.
        if (GameMain.isConfirmKey(keyCode) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
            this.notifyListener(0, this.getSelectedIndex());
        }
        // Keys 50, 56, 52 and 54 are the MIDP keypad codes for 2, 8, 4 and 6. Each shares a case
        // with 1, 2, 3 or 4, and each pair moves the selection up a row, down a row, left or
        // right.
        switch (keyCode) {
            case 1:
            case 50: {
                // Vertical moves need more than one row; with a single row the key does nothing.
                if (this.rowCount > 1) {
                    // Scrolls up first when the selected row is the top visible one: columns 2,
                    // selected 5 and scrollRow 2 give 2 - 2 = 0, so scrollRow becomes 1 and
                    // selected becomes 3.
                    if (this.scrollRow > 0 && this.selected / this.columns - this.scrollRow <= 0) {
                        --this.scrollRow;
                    }
                    if (this.selected >= this.columns) {
                        this.selected -= this.columns;
                        return;
                    }
                    // With stopAtEdges set the selection stops at the edge. Without it, it jumps to
                    // the far end.
                    if (this.stopAtEdges) {
                        return;
                    }
                    // Wrapping goes to the last item and puts the last rows at the bottom of the
                    // window, or sets scrollRow to 0 when every row fits.
                    this.selected = this.itemCount - 1;
                    if (this.visibleRows > this.rowCount) {
                        this.scrollRow = 0;
                        return;
                    }
                    this.scrollRow = this.rowCount - this.visibleRows;
                    return;
                }
                else {
                    break;
                }
            }
            case 2:
            case 56: {
                if (this.rowCount > 1) {
                    // Scrolls down when rows remain below the window and the selection is on its
                    // last visible row: rowCount 5, visibleRows 3, scrollRow 0 and selected row 2
                    // make scrollRow 1.
                    if (this.rowCount - this.scrollRow > this.visibleRows && this.selected / this.columns - this.scrollRow >= this.visibleRows - 1) {
                        ++this.scrollRow;
                    }
                    // Moves while the selection is above the last row; with a partly filled last
                    // row this can land past itemCount - 1.
                    if (this.selected < (this.rowCount - 1) * this.columns) {
                        this.selected += this.columns;
                        return;
                    }
                    if (this.stopAtEdges) {
                        return;
                    }
                    // Wrapping from the last row returns to the first cell and to the top of the
                    // window.
                    this.selected = 0;
                    this.scrollRow = 0;
                    return;
                }
                else {
                    break;
                }
            }
            case 3:
            case 52: {
                if (this.columns > 1) {
                    // With stopAtEdges, pressing left on cell 0 is reported to the owner as code
                    // -1 with index 0.
                    if (this.selected == 0 && this.stopAtEdges) {
                        this.notifyListener(-1, 0);
                    }
                    if (this.selected >= 1) {
                        --this.selected;
                        // With stopAtEdges set, stepping left out of a row is undone and reported
                        // to the owner instead.
                        if (this.stopAtEdges && this.selected % this.columns == this.columns - 1) {
                            // Example: with 3 columns, selected 3 becomes 2, and 2 % 3 == 2
                            // restores it to 3.
                            ++this.selected;
                            this.notifyListener(-1, 0);
                            return;
                        }
                        return;
                    }
                    else {
                        if (this.stopAtEdges) {
                            return;
                        }
                        // Wrapping from cell 0 jumps to the last item and scrolls so that the last
                        // rows are visible.
                        this.selected = this.itemCount - 1;
                        this.scrollRow = Math.max(0, this.rowCount - this.visibleRows);
                        return;
                    }
                }
                else {
                    break;
                }
            }
            case 4:
            case 54: {
                if (this.columns > 1) {
                    // The limit is the last cell of the full grid, rowCount * columns - 1, so 7
                    // items in 3 columns let selected reach 8.
                    if (this.selected < this.rowCount * this.columns - 1) {
                        ++this.selected;
                        // With stopAtEdges, a step into column 0 of the next row is undone and
                        // reported as code -2: with 3 columns, selected 2 becomes 3, 3 % 3 == 0,
                        // and it goes back to 2.
                        if (this.stopAtEdges && this.selected % this.columns == 0) {
                            --this.selected;
                            this.notifyListener(-2, 0);
                            return;
                        }
                        return;
                    }
                    else {
                        if (this.stopAtEdges) {
                            return;
                        }
                        this.selected = 0;
                        this.scrollRow = 0;
                        return;
                    }
                }
                else {
                    break;
                }
            }
        }
    }
    
    /**
     * Called repeatedly to slide a scrollable menu until the last window of rows is reached. With
     * scrollStep 2 and cellHeight 16, each row takes 8 calls before scrollRow increments and
     * scrollOffset returns to 0.
     */
    public final void scroll() {
        if (!this.scrollable || this.scrollRow >= this.rowCount - this.visibleRows) {
            return;
        }
        this.scrollOffset += GameCanvas.scrollStep;
        if (this.scrollOffset >= this.cellHeight) {
            this.scrollOffset = 0;
            ++this.scrollRow;
        }
    }
}
