/*
 * A text panel that splits its wrapped lines into pages of visibleLines lines and paints one page
 * at a time, centred. It adds a PageIndicator and optional top and bottom buttons, whose labels
 * switch to alternate texts on the first and last page. layoutPages works out visibleLines and
 * pageCount from the height left after the title, the pager and any button, so it is rerun
 * whenever a button is added or removed. Pointer and key input change currentPage through prevPage
 * and nextPage, which keep the pager and button labels in step.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedPanel extends TextPanel {// 该类的作用是添加容器分页按钮
	/**
	 * 页数
	 */
	private int pageCount;
	/**
	 * 当前页
	 */
	private int currentPage;
	/**
	 * 分页器 分页按钮
	 */
	private PageIndicator pager;
	private boolean showNavigation;

	/**
	 * Creates a new instance of PagedPanel
	 */
	public PagedPanel(String text, String imgRef, int x, int y, int ignored1, int ignored2, int ignored3, int columns,  boolean isLeft, boolean navigable) {
		super(text, imgRef, x, y, 16777215, 255, 16777215, 0, false);
		pageCount = 1;
		currentPage = 0;
		pager = null;
		showNavigation = true;
		showNavigation = navigable;
		font = Font.getDefaultFont();
		// 分页器控件
		pager = new PageIndicator(textColor, getContentWidth(), false);
		if (showNavigation)
			addChild(pager);
		layoutPages();
	}

	private void layoutPages() {
		int available = getHeight();
		if (hasTitle)
			available -= titleBar.getHeight();
		if (showNavigation)
			available -= pager.getHeight() - 1;
		if (topButton != null || bottomButton != null)
			available -= (topButton != null ? topButton.getHeight() : bottomButton.getHeight()) - 1;
		// Example: 100 pixels left with a font height of 20 gives 5 lines per page; 12 lines then
		// give 2 full pages plus a remainder, so 3 pages. Zero visible lines falls back to 1 page,
		// so the division is never reached.
		visibleLines = available / font.getHeight();
		if (lineCount == 0 || visibleLines == 0)
			pageCount = 1;
		else if (lineCount <= visibleLines)
			pageCount = 1;
		else if (lineCount > visibleLines) {
			int pages = lineCount / visibleLines;
			int remainder = lineCount % visibleLines;
			pageCount = remainder == 0 ? pages : pages + 1;
		}
		if (pager != null) {
			// Centres the pager horizontally along the bottom edge.
			pager.setPosition((getWidth() - pager.getWidth() >> 1), getHeight()
					- pager.getHeight() - 1);
			pager.setPageCount(pageCount);
			pager.setHighlighted(false);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		saveColor(g);
		g.setColor(textColor);
		int textY = top;
		if (hasTitle)
			textY += titleBar.getHeight();
		int first = currentPage * visibleLines;
		int row = 0;
		for (int index = first; index < lineCount && index < first + visibleLines; index++) {
			int textX = left
					+ (getWidth() - font.stringWidth(lines[index])
							>> 1) + 1;
			g.drawString(lines[index], textX, textY + row * font.getHeight()
					+ 1, 20);
			row++;
		}
		restoreColor(g);
	}

	public final boolean handlePointerPressed(int x, int y) {
		super.handlePointerPressed(x, y);
		if (pager != null) {
			// The left half of the pager goes back a page and the right half goes forward; the
			// comparisons are strict, so taps on its edges fall through.
			if (x > pager.getX()
					&& x < pager.getX() + (pager.getWidth() >> 1)
					&& y > pager.getY()
					&& y < pager.getY() + pager.getHeight()) {
				prevPage();
				setFocused(true);
				return true;
			}
			if (x > pager.getX() + (pager.getWidth() >> 1)
					&& x < pager.getX() + pager.getWidth()
					&& y > pager.getY()
					&& y < pager.getY() + pager.getHeight()) {
				nextPage();
				setFocused(true);
				return true;
			}
		}
		if (contains(x, y)) {
			setFocused(true);
			return true;
		}
		setFocused(false);
		return false;
	}

	public final boolean handleKey(int keyCode) {
		super.handleKey(keyCode);
		if (pager != null) {
			// 16384 or 16 pages back, and 32768 or 64 pages forward.
			if (keyCode == 16384 || keyCode == 16) {
				prevPage();
				setFocused(true);
				return true;
			}
			if (keyCode == 32768 || keyCode == 64) {
				nextPage();
				setFocused(true);
				return true;
			}
		}
		if (matchesKey(keyCode)) {
			setFocused(true);
			return true;
		}
		setFocused(false);
		return false;
	}

	/**
	 * 下一页
	 */
	public final void nextPage() {
		int page = currentPage + 1;
		// At the last page this does nothing, and the pager and labels change only when the page
		// really changes.
		if (page < pageCount) {
			currentPage = page;
			if (pager != null)
				pager.nextPage();
			updateButtons();
		}
	}

	/**
	 * 上一页
	 */
	public final void prevPage() {
		int page = currentPage - 1;
		if (page >= 0) {
			currentPage = page;
			if (pager != null)
				pager.prevPage();
			updateButtons();
		}
	}

	/**
	 * 更新按钮
	 */
	private void updateButtons() {
		if (isAtStart()) {
			if (topButton != null)
				topButton.setText(topAltText);
		} else if (topButton != null)
			topButton.setText(topText);
		if (isAtEnd()) {
			if (bottomButton != null) {
				bottomButton.setText(bottomAltText);
				// The button is right-aligned again because the new label can change its width.
				bottomButton.setX(getWidth()
						- bottomButton.getWidth() - 1);
			}
		} else if (bottomButton != null) {
			bottomButton.setText(bottomText);
			bottomButton.setX(getWidth()
					- bottomButton.getWidth() - 1);
		}
	}

	public final String toString() {
		return "PageScollPanel";
	}

	public final boolean isAtStart() {
		boolean result = false;
		if (pager != null)
			result = pager.isFirstPage();
		return result;
	}

	public final boolean isAtEnd() {
		boolean result = false;
		if (pager != null)
			result = pager.isLastPage();
		return result;
	}

	/**
	 * 设置顶部按钮
	 */
	public final void setTopButton(String text, String altText, EventListener listener) {
		if (topButton != null)
			removeChild(topButton);
		topButton = null;
		topText = text;
		topAltText = altText;
		// Both texts null removes the button, and the pages are laid out again without it.
		if (text == null && altText == null) {
			layoutPages();
			return;
		}
		// 新建按钮
		topButton = new Button(null, 16777215, 255, true);
		// Uses hot key 131072; the bottom button uses 262144.
		topButton.setHotKey(131072);
		// 添加按钮到视图
		addChild(topButton);
		layoutPages();
		if (isAtStart())
			topButton.setText(altText);
		else
			topButton.setText(text);
		topButton.setY(getHeight() - 1
				- topButton.getHeight());
		if (text == null && altText == null)
			return;

		if (topButton != null)// 新建监听器
			topButton.setListener(new TopButtonHandler(this, listener));
	}

	/**
	 * 设置底部按钮
	 */
	public final void setBottomButton(String text, String altText,
			EventListener listener) {
		if (bottomButton != null)
			removeChild(bottomButton);
		bottomButton = null;
		bottomText = text;
		bottomAltText = altText;
		if (text == null && altText == null) {
			layoutPages();
			return;
		}

		bottomButton = new Button(null, 16777215, 255, true);
		bottomButton.setHotKey(262144);
		addChild(bottomButton);
		layoutPages();
		if (isAtEnd())
			bottomButton.setText(altText);
		else
			bottomButton.setText(text);
		bottomButton.setPosition(getWidth() - bottomButton.getWidth() - 1, getHeight()
				- 1 - bottomButton.getHeight());
		if (text == null && altText == null)
			return;

		if (bottomButton != null)
			bottomButton.setListener(new BottomButtonHandler(this, listener));
	}
}
