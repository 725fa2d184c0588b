import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图摄像机: holds the tile map loaded from /data/world/Maps/<id>.map (read by setMap),
 * scrolls the view after a followed point and draws the tile layers. Layer 1 is the collision
 * layer (-1 free, 0 blocked, 1..8 partly blocked).
 */
public final class Camera {
	private static Camera instance;
	/** Flat colours of tile values when the map has no tileset image. */
	private static final int[] TILE_COLORS = { 0x4c8c3c, 0xb09860, 0x5a5a64, 0x3464b4, 0x9c7c5c, 0x7c3c1c };

	public int mapId = -1;
	/** Map size in pixels. */
	public int mapWidth;
	public int mapHeight;
	/** World position of the view's top-left corner. */
	public int scrollX;
	public int scrollY;
	/** Screen position where world point (scrollX, scrollY) is drawn; includes the shake x, y. */
	public int offsetX;
	public int offsetY;
	/** Shake displacement of the view in pixels. */
	public int x;
	public int y;
	/** Id of the sprite the camera was last told to follow. */
	public int target;

	private int cols;
	private int rows;
	private int tileSize = 32;
	private Image tileset;
	/** Cells per layer, indexed [layer][col][row]. */
	private short[][][] layers;
	private int followX;
	private int followY;

	public static Camera getInstance() {
		if (instance == null) {
			instance = new Camera();
		}
		return instance;
	}

	/**
	 * Loads map id. A missing file gives an open 20x12 map with a blocked border so the scene
	 * still works.
	 */
	public void setMap(int id) {
		mapId = id;
		tileset = null;
		InputStream in = Camera.class.getResourceAsStream("/data/world/Maps/" + id + ".map");
		boolean ok = false;
		if (in != null) {
			try {
				DataInputStream s = new DataInputStream(in);
				cols = s.readShort();
				rows = s.readShort();
				tileSize = s.readShort();
				int tilesetId = s.readShort();
				int n = s.readShort();
				// At least two layers are kept so getCell can always read layer 1. A one-layer
				// file gets a collision layer of zeros, which are blocked.
				layers = new short[n < 2 ? 2 : n][cols][rows];
				for (int l = 0; l < n; l++) {
					// The file is stored row by row but held as [col][row].
					for (int r = 0; r < rows; r++) {
						for (int c = 0; c < cols; c++) {
							layers[l][c][r] = s.readShort();
						}
					}
				}
				s.close();
				if (tilesetId >= 0) {
					try {
						tileset = Image.createImage("/data/world/Tiles/" + tilesetId + ".png");
					} catch (Exception e) {
						tileset = null;
					}
				}
				ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!ok) {
			cols = 20;
			rows = 12;
			tileSize = 32;
			layers = new short[2][cols][rows];
			for (int c = 0; c < cols; c++) {
				for (int r = 0; r < rows; r++) {
					boolean edge = c == 0 || r == 0 || c == cols - 1 || r == rows - 1;
					// Border tiles take value 2 and interior tiles 0. In the collision layer the
					// border is 0 (blocked) and the interior -1 (free).
					layers[0][c][r] = (short) (edge ? 2 : 0);
					layers[1][c][r] = (short) (edge ? 0 : -1);
				}
			}
		}
		// The default map is 20*32 = 640 by 12*32 = 384 pixels.
		mapWidth = cols * tileSize;
		mapHeight = rows * tileSize;
		scrollX = 0;
		scrollY = 0;
		update();
	}

	public int getTileSize() {
		return tileSize;
	}

	/** Cells of layer n, indexed [col][row]. */
	public short[][] getLayer(int n) {
		return layers[n];
	}

	/** Collision code of a cell; outside the map counts as blocked (0). */
	public short getCell(int col, int row) {
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return 0;
		}
		return layers[1][col][row];
	}

	public void setCell(int col, int row, int code) {
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return;
		}
		layers[1][col][row] = (short) code;
	}

	/**
	 * True when world pixel (px, py) is blocked: outside the map, or inside a blocked quarter of
	 * its cell (the PathFinder codes split a cell into 2x2 quarters).
	 */
	public boolean isBlocked(int px, int py) {
		if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
			return true;
		}
		int code = getCell(px / tileSize, py / tileSize);
		// With 32 px tiles, pixels 16..31 of a cell are its right or bottom half.
		boolean right = px % tileSize >= tileSize >> 1;
		boolean bottom = py % tileSize >= tileSize >> 1;
		switch (code) {
		// 1..4 block the top, left, bottom or right half. 5..8 block all but the bottom-right,
		// top-right, top-left or bottom-left quarter. Any other code blocks the whole cell.
		case -1:
			return false;
		case 1:
			return !bottom;
		case 2:
			return !right;
		case 3:
			return bottom;
		case 4:
			return right;
		case 5:
			return !(right && bottom);
		case 6:
			return !(right && !bottom);
		case 7:
			return !(!right && !bottom);
		case 8:
			return !(!right && bottom);
		default:
			return true;
		}
	}

	/** Sets the world point the view centres on from the next update. */
	public void follow(int px, int py) {
		followX = px;
		followY = py;
	}

	/** Follows sprite spriteId and centres the view on it at once. */
	public void follow(int spriteId) {
		target = spriteId;
		if (GameData.sprites != null && spriteId >= 0 && spriteId < GameData.sprites.length) {
			follow(GameData.sprites[spriteId].getX(), GameData.sprites[spriteId].getY());
		}
		update();
	}

	/**
	 * Centres the view on the followed point, kept inside the map; a map smaller than the screen
	 * is centred on the screen.
	 */
	public void update() {
		int w = BaseCanvas.getWidth();
		int h = BaseCanvas.getHeight();
		int baseX = 0;
		int baseY = 0;
		if (mapWidth <= w) {
			scrollX = 0;
			// Subtraction binds before the shift. A 480 px wide map on the 640 px screen starts at
			// x 80.
			baseX = w - mapWidth >> 1;
		} else {
			// For example, followX 1000 on a 1600 px map gives 680, and the value is clamped to
			// 0..960.
			scrollX = followX - (w >> 1);
			if (scrollX < 0) {
				scrollX = 0;
			}
			if (scrollX > mapWidth - w) {
				scrollX = mapWidth - w;
			}
		}
		if (mapHeight <= h) {
			scrollY = 0;
			baseY = h - mapHeight >> 1;
		} else {
			scrollY = followY - (h >> 1);
			if (scrollY < 0) {
				scrollY = 0;
			}
			if (scrollY > mapHeight - h) {
				scrollY = mapHeight - h;
			}
		}
		// The shake is added after clamping, so a shaking view can show past the map edge.
		offsetX = baseX + x;
		offsetY = baseY + y;
	}

	/** Draws every tile layer except the collision layer over a black background. */
	public void draw(Graphics g) {
		g.setClip(0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
		if (layers == null) {
			return;
		}
		int c0 = scrollX / tileSize;
		int r0 = scrollY / tileSize;
		// Includes the partly visible column at the right; the clamp below stops it running past
		// the map.
		int c1 = (scrollX + BaseCanvas.getWidth()) / tileSize;
		int r1 = (scrollY + BaseCanvas.getHeight()) / tileSize;
		if (c1 >= cols) {
			c1 = cols - 1;
		}
		if (r1 >= rows) {
			r1 = rows - 1;
		}
		// Tiles per tileset row. A tileset narrower than one tile gives 0, and every tile is drawn
		// as flat colour.
		int perRow = tileset == null ? 1 : tileset.getWidth() / tileSize;
		for (int l = 0; l < layers.length; l++) {
			if (l == 1) {
				continue;
			}
			for (int c = c0; c <= c1; c++) {
				for (int r = r0; r <= r1; r++) {
					int t = layers[l][c][r];
					if (t < 0) {
						continue;
					}
					int sx = c * tileSize - scrollX + offsetX;
					int sy = r * tileSize - scrollY + offsetY;
					// Tile t is read from column t % perRow, row t / perRow. With 8 per row and 32
					// px tiles, t = 19 comes from (96, 64). Tiles below the image fall back to
					// colour.
					if (tileset != null && perRow > 0 && (t / perRow + 1) * tileSize <= tileset.getHeight()) {
						g.drawRegion(tileset, t % perRow * tileSize, t / perRow * tileSize, tileSize, tileSize, 0, sx, sy,
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(t < TILE_COLORS.length ? TILE_COLORS[t] : 0x808080);
						g.fillRect(sx, sy, tileSize, tileSize);
					}
				}
			}
		}
	}
}
