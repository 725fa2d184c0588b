/*
 * Static drawing helpers over a MIDP Graphics: numbers cut from digit strip images, translucent
 * fills, framed panels with corner pieces, a scroll bar and fixed-width wrapped text. The image
 * fields must be assigned before the methods that use them run. rowBuffer is sized once to the
 * screen width and refilled by each translucent fill. Several helpers end by resetting the clip to
 * the whole screen, so a caller's clip is not kept.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图类
 */
public final class Draw implements Actionable{
	public static Image[] digitImages = new Image[10];
	public static Image sliderImage;
	public static Image panelImage;
	/**
	 * Holds one ARGB row that drawAlphaFill repeats for every row, so a fill must not be wider
	 * than the screen width this was sized to.
	 */
	private static int[] rowBuffer = new int[BaseCanvas.getWidth()];
	/**
	 * Per font index, the width and height in pixels of one digit cell in the matching strip
	 * image.
	 */
	private static byte[][] digitSizes = { { 5, 7 }, { 11, 14 }, { 7, 9 },
			{ 8, 12 }, { 11, 14 }, { 5, 7 }, { 7, 8 }, { 7, 8 }, { 9, 8 } };
	/**
	 * Outer, then inner, border line colour for drawFrame.
	 */
	private static int[] borderColors = { 2956562, 5521447 };

	/**
	 * 内联画图像
	 */
	public static void drawImage(Graphics g, Image img, int ignored, int x, int y,
			int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * 绘制矩形填充
	 */
	public static void drawAlphaRect(Graphics g, int color, int x, int y, int w,
			int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * 画指定RGB填色矩形 带半透明效果
	 */
	public static void drawAlphaFill(Graphics g, int x, int y, int w, int h,
			int color, int alpha) {
		setScreenClip(g);
		for (int index = 0; index < BaseCanvas.getWidth(); index++) {
			rowBuffer[index] = alpha << 24 | color;
		}
		// A scan length of 0 makes drawRGB reuse the same row for all h rows, so one screen-wide
		// buffer covers any height.
		g.drawRGB(rowBuffer, 0, 0, x, y, w, h, true);
	}

	/**
	 * 设置屏幕裁剪
	 */
	public static void setScreenClip(Graphics g) {
		g.setClip(0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
	}

	/**
	 * 画数字
	 */
	public static int drawNumber(Graphics g, int value, int x, int y,
			int fontIndex, int anchor) {
		int remaining = value;
		int len = 0;
		do {
			len++;
		} while ((remaining /= 10) != 0);
		// Moves x to the right edge and y to the top edge of the number for the given Graphics
		// anchor; 0 counts as TOP|LEFT, and unlisted anchors leave x and y as right and top.
		// Example: 305 in font 0 (5x7) with anchor 20 has 3 digits, so x grows by 15.
		switch (anchor) {
		case 0:
		case 20: {
			x += digitSizes[fontIndex][0] * len;
			break;
		}
		case 3: {
			x += digitSizes[fontIndex][0] * len >> 1;
			y -= digitSizes[fontIndex][1] >> 1;
			break;
		}
		case 6: {
			x += digitSizes[fontIndex][0] * len;
			y -= digitSizes[fontIndex][1] >> 1;
			break;
		}
		case 10: {
			y -= digitSizes[fontIndex][1] >> 1;
			break;
		}
		case 17: {
			x += digitSizes[fontIndex][0] * len >> 1;
			break;
		}
		case 33: {
			x += digitSizes[fontIndex][0] * len >> 1;
			y -= digitSizes[fontIndex][1];
			break;
		}
		case 36: {
			x += digitSizes[fontIndex][0] * len;
			y -= digitSizes[fontIndex][1];
			break;
		}
		case 40: {
			y -= digitSizes[fontIndex][1];
			break;
		}
		}
		// 从右向左逐位绘制
		do {
			// Each digit is drawn by clipping to one cell and shifting the strip left by digit
			// times cell width; for 305 the cells at x+10, x+5 and x show 5, 0 and 3.
			x -= digitSizes[fontIndex][0];
			g.setClip(x, y, digitSizes[fontIndex][0],
					digitSizes[fontIndex][1]);
			g
					.drawImage(digitImages[fontIndex], x
							- (value % 10) * digitSizes[fontIndex][0], y, 20);
			setScreenClip(g);
		} while ((value /= 10) != 0);
		return len * digitSizes[fontIndex][0];
	}

	/**
	 * 画框边框
	 */
	public static void drawOutline(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/**
	 * 画滚动的滑动条
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int height,
			int total, int index) {
		g.setColor(8029841);
		g.fillRect(x - 2, y + 4, 5, height);
		g.setColor(2892836);
		g.drawLine(x, y + 4, x, y + height + 4);
		g.drawRegion(sliderImage, 1, 0, 7, 4, 0, x, y, 17);
		g.drawRegion(sliderImage, 8, 0, 7, 4, 0, x, y + height + 4, 17);
		// The thumb travels over height-30 pixels in proportion to index: height 100, total 10,
		// index 5 gives y+39, and the last index is pinned to the bottom stop y+4+height-27.
		int thumbY = y + 4 + (height - 30) * index / total;
		if (index == total - 1) {
			thumbY = y + 4 + height - 27;
		}
		if (thumbY > y + 4 + height - 27) {
			thumbY = y + 4 + height - 27;
		}
		g.drawRegion(sliderImage, 0, 4, 15, 26, 0, x, thumbY, 17);
	}

	/**
	 * 画圆角矩形
	 */
	public static void drawRoundRect(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		// The three overlapping fills leave the corner pixels unpainted, which gives stepped
		// corners.
		g.fillRect(x, y + 2, w, h - 4);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.fillRect(x + 2, y, w - 4, h);
	}

	/**
	 * 画外围圆边，半透明面板
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int alpha,
			int type) {
		// Clamping keeps the fill from reading past rowBuffer.
		if (w > BaseCanvas.getWidth()) {
			w = BaseCanvas.getWidth();
		}
		if (type == 2)
			drawAlphaFill(g, x, y, w, h, 5738397, alpha);
		else {
			drawAlphaFill(g, x, y, w, h, 12959413, alpha);
		}
		// These four loops draw two-pixel edges; on every side the outer line gets borderColors[0]
		// and the inner line borderColors[1].
		for (int index = 0; index < borderColors.length; index++) {
			g.setColor(borderColors[index]);
			g.drawRect(x, y + index, w, 1);
		}
		for (int index = borderColors.length - 1; index >= 0; index--) {
			g.setColor(borderColors[borderColors.length - index - 1]);
			g.drawRect(x + w - borderColors.length + index, y, 1, h);
		}
		for (int index = 0; index < borderColors.length; index++) {
			g.setColor(borderColors[index]);
			g.drawRect(x + index, y, 1, h);
		}

		for (int index = borderColors.length - 1; 0 <= index; index--) {
			g.setColor(borderColors[borderColors.length - index - 1]);
			g.drawRect(x, y - borderColors.length + h + index, w, 1);
		}
		// Each corner uses one image region with a Sprite transform (none, mirror,
		// mirror-rotate-180, rotate-180) anchored at that corner; other types get no corners.
		switch (type) {
		case 0:
		case 2:
			g.drawRegion(panelImage, 0, 0, 20, 20, 0, x, y, 20);
			g.drawRegion(panelImage, 0, 0, 20, 20, 2, x + w, y, 24);
			g.drawRegion(panelImage, 0, 0, 20, 20, 1, x, y + h, 36);
			g.drawRegion(panelImage, 0, 0, 20, 20, 3, x + w, y + h, 40);
			break;
		case 1:
			g.drawRegion(panelImage, 20, 11, 9, 9, 3, x, y, 20);
			g.drawRegion(panelImage, 20, 11, 9, 9, 1, x + w, y, 24);
			g.drawRegion(panelImage, 20, 11, 9, 9, 2, x, y + h, 36);
			g.drawRegion(panelImage, 20, 11, 9, 9, 0, x + w, y + h, 40);
			break;
		}
	}

	/**
	 * 文本换行
	 */
	public static void drawWrappedText(Graphics g, String str, int x, int y, int w,
			int anchor, int color) {
		// Assumes every character is charWidth wide: 25 chars, width 10 and w 100 give lines of
		// 10, 10 and 5 characters.
		String[] lines = new String[str.length() * BaseCanvas.charWidth() / w + 1];
		int charsPerLine = w / BaseCanvas.charWidth();
		// Index of the last line; the array holds one entry per line up to it.
		int lastLine = str.length() * BaseCanvas.charWidth() / w;
		for (int line = 0; line <= lastLine; line++) {
			if (line < lastLine)
				lines[line] = str.substring(line * charsPerLine, (line + 1) * charsPerLine);
			else {
				lines[line] = str.substring(line * charsPerLine);
			}
			g.setColor(color);
			g.drawString(lines[line], x, y + line * (BaseCanvas.lineHeight() + 2),
					anchor);
		}
	}
}
