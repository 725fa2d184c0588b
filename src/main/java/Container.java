import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 容器: base of the SDK widgets. Position (left, top) is relative to the parent; children are
 * painted in the parent's frame and get key and pointer events (pointer coordinates relative to
 * the receiving widget).
 */
public class Container {
	protected int left;
	protected int top;
	protected int width;
	protected int height;
	protected boolean focused;
	/**
	 * Children in add order. That order is the paint order and the order in which they are offered
	 * keys and pointer presses.
	 */
	private final Vector children = new Vector();

	public int getX() {
		return left;
	}

	public int getY() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setX(int x) {
		left = x;
	}

	public void setY(int y) {
		top = y;
	}

	public void setPosition(int x, int y) {
		left = x;
		top = y;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/** Whether the point, relative to this widget, lies inside it. */
	public boolean contains(int x, int y) {
		return x >= 0 && x < width && y >= 0 && y < height;
	}

	public void addChild(Container child) {
		if (!children.contains(child)) {
			children.addElement(child);
		}
	}

	public void removeChild(Container child) {
		children.removeElement(child);
	}

	/** Paints the children; a subclass paints itself first. */
	public void paint(Graphics g) {
		// Children's positions are relative to this widget, so the origin moves here and is moved
		// back after, leaving the parent's frame as it was.
		g.translate(left, top);
		for (int i = 0; i < children.size(); i++) {
			((Container) children.elementAt(i)).paint(g);
		}
		g.translate(-left, -top);
	}

	/** Passes the key mask to the children until one takes it. */
	public boolean handleKey(int keyCode) {
		// The first child in list order that takes the key wins, and later children never see it.
		for (int i = 0; i < children.size(); i++) {
			if (((Container) children.elementAt(i)).handleKey(keyCode)) {
				return true;
			}
		}
		return false;
	}

	/** Passes the point to the child under it. */
	public boolean handlePointerPressed(int x, int y) {
		for (int i = 0; i < children.size(); i++) {
			Container child = (Container) children.elementAt(i);
			// The first child that both contains the point and takes it wins. A child that
			// contains it but declines lets later children try.
			if (child.contains(x - child.left, y - child.top)
					&& child.handlePointerPressed(x - child.left, y - child.top)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a child answers to the key mask. */
	public boolean matchesKey(int keyCode) {
		for (int i = 0; i < children.size(); i++) {
			if (((Container) children.elementAt(i)).matchesKey(keyCode)) {
				return true;
			}
		}
		return false;
	}
}
