import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文本面板: a box with an optional title image and its text broken into lines that fit the
 * content width. The box keeps a margin of x on the left and right and y on the top and bottom
 * of the screen. Subclasses draw the lines.
 */
public abstract class TextPanel extends Container {
	protected Font font;
	protected String[] lines;
	protected int lineCount;
	protected int visibleLines;
	protected int textColor;
	protected boolean hasTitle;
	protected Image titleBar;
	protected Button topButton;
	protected Button bottomButton;
	protected String topText;
	protected String topAltText;
	protected String bottomText;
	protected String bottomAltText;
	private final int backColor;
	private final int borderColor;
	private final int titleColor;
	private int savedColor;

	protected TextPanel(String text, String imgRef, int x, int y, int textColor, int backColor, int borderColor, int titleColor, boolean focused) {
		this.left = x;
		this.top = y;
		// The margins apply on both sides. Example: a 240-pixel-wide screen with x 10 gives a
		// 220-pixel box and a 216-pixel content width.
		this.width = BaseCanvas.getWidth() - 2 * x;
		this.height = BaseCanvas.getHeight() - 2 * y;
		this.textColor = textColor;
		this.backColor = backColor;
		this.borderColor = borderColor;
		this.titleColor = titleColor;
		this.focused = focused;
		if (imgRef != null) {
			try {
				// A missing or unreadable image leaves the panel without a title bar.
				titleBar = Image.createImage(imgRef);
			} catch (IOException e) {
				titleBar = null;
			}
		}
		hasTitle = titleBar != null;
		font = Font.getDefaultFont();
		breakLines(text);
		// Integer division drops a partly fitting line. Example: height 300, title 20 and font 16
		// give 17 lines.
		visibleLines = (height - (hasTitle ? titleBar.getHeight() : 0)) / font.getHeight();
	}

	/** Width available to a line of text. */
	public int getContentWidth() {
		// Content is 4 pixels narrower than the box.
		return width - 4;
	}

	/** Breaks the text at line feeds and wherever the next character would pass the content width. */
	private void breakLines(String text) {
		Vector result = new Vector();
		// Null text gives no lines.
		if (text != null) {
			int max = getContentWidth();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// A line feed ends the line even when it is empty, so blank lines are kept. A
				// trailing line feed adds no extra empty line.
				if (c == '\n') {
					result.addElement(line.toString());
					line.setLength(0);
					continue;
				}
				// The length check puts a character wider than the whole line on a line of its
				// own, so no empty line is emitted.
				if (line.length() > 0 && font.stringWidth(line.toString() + c) > max) {
					result.addElement(line.toString());
					line.setLength(0);
				}
				line.append(c);
			}
			if (line.length() > 0) {
				result.addElement(line.toString());
			}
		}
		lineCount = result.size();
		lines = new String[lineCount];
		result.copyInto(lines);
	}

	protected final void saveColor(Graphics g) {
		savedColor = g.getColor();
	}

	protected final void restoreColor(Graphics g) {
		g.setColor(savedColor);
	}

	public void paint(Graphics g) {
		saveColor(g);
		g.setColor(backColor);
		g.fillRect(left, top, width, height);
		if (hasTitle) {
			g.setColor(titleColor);
			g.fillRect(left, top, width, titleBar.getHeight());
			g.drawImage(titleBar, left + (width >> 1), top, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(focused ? textColor : borderColor);
		// drawRect covers width + 1 pixels, so width - 1 keeps the outline inside the box.
		g.drawRect(left, top, width - 1, height - 1);
		g.setFont(font);
		// The caller's colour is restored before the children paint; the font stays set.
		restoreColor(g);
		super.paint(g);
	}
}
