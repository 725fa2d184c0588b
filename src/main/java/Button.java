/*
 * Draws a filled box sized to its text in the default font, and calls its listener when a key code
 * equal to its hot key arrives or a press lands inside the button's area. handleKey and matchesKey
 * apply the same key test, but only handleKey fires.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 按钮: a text button that fires its listener when its hot key is pressed or it is tapped.
 */
public class Button extends Container {
	private String text;
	private final int textColor;
	private final int backColor;
	private final boolean bordered;
	private final Font font = Font.getDefaultFont();
	private int hotKey;
	private EventListener listener;

	public Button(String text, int textColor, int backColor, boolean bordered) {
		this.textColor = textColor;
		this.backColor = backColor;
		this.bordered = bordered;
		setText(text);
	}

	public void setText(String text) {
		this.text = text;
		// Pads 3 pixels on each side of the text and 2 above and below. For example, text 40 wide
		// gives width 46, and a null text still gets a box 6 wide.
		width = (text != null ? font.stringWidth(text) : 0) + 6;
		height = font.getHeight() + 4;
	}

	public void setHotKey(int mask) {
		hotKey = mask;
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	/** Calls the listener with this button. */
	public void fire() {
		if (listener != null) {
			listener.onEvent(this);
		}
	}

	public boolean handleKey(int keyCode) {
		// A hot key of 0 means none, so key code 0 never fires.
		if (hotKey != 0 && keyCode == hotKey) {
			fire();
			return true;
		}
		return false;
	}

	public boolean handlePointerPressed(int x, int y) {
		if (contains(x, y)) {
			fire();
			return true;
		}
		return false;
	}

	public boolean matchesKey(int keyCode) {
		return hotKey != 0 && keyCode == hotKey;
	}

	public void paint(Graphics g) {
		// Saves the caller's colour and puts it back at the end, so painting leaves the Graphics
		// colour unchanged.
		int color = g.getColor();
		g.setColor(backColor);
		g.fillRect(left, top, width, height);
		// A focused button gets the border even when bordered is false.
		if (bordered || focused) {
			g.setColor(textColor);
			g.drawRect(left, top, width - 1, height - 1);
		}
		if (text != null) {
			g.setFont(font);
			g.setColor(textColor);
			g.drawString(text, left + 3, top + 2, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(color);
	}
}
