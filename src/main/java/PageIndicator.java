/*
 * Draws a one-line page counter in a box one font line tall plus two pixels, and keeps the page
 * index within 0..pageCount-1 as the count changes or pages turn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 分页器: shows "< page/count >"; its left half stands for the previous page, its right half
 * for the next.
 */
public class PageIndicator extends Container {
	private final int color;
	private final Font font = Font.getDefaultFont();
	private boolean highlighted;
	private int pageCount = 1;
	private int page = 0;

	public PageIndicator(int color, int width, boolean highlighted) {
		this.color = color;
		this.width = width;
		this.height = font.getHeight() + 2;
		this.highlighted = highlighted;
	}

	public void setPageCount(int count) {
		// Counts below 1 become 1, and the page is pulled back into range: page 4 with a new count
		// of 3 becomes page 2.
		pageCount = count < 1 ? 1 : count;
		if (page >= pageCount) {
			page = pageCount - 1;
		}
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isFirstPage() {
		return page == 0;
	}

	public boolean isLastPage() {
		return page >= pageCount - 1;
	}

	public void nextPage() {
		if (page < pageCount - 1) {
			page++;
		}
	}

	public void prevPage() {
		if (page > 0) {
			page--;
		}
	}

	public void paint(Graphics g) {
		// The caller's color is put back at the end, but the font set here is left in place.
		int saved = g.getColor();
		g.setFont(font);
		g.setColor(highlighted ? 0xFFFF00 : color);
		int y = top + 1;
		if (!isFirstPage()) {
			g.drawString("<", left + 2, y, Graphics.LEFT | Graphics.TOP);
		}
		g.drawString((page + 1) + "/" + pageCount, left + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
		if (!isLastPage()) {
			g.drawString(">", left + width - 2, y, Graphics.RIGHT | Graphics.TOP);
		}
		g.setColor(saved);
	}
}
