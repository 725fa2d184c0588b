import javax.microedition.lcdui.Graphics;

/**
 * 地图怪物 (scene kind 2): wanders around its spawn point and starts a random battle when the
 * party leader walks into it. Row data: [7] wander radius in pixels, [8] speed in pixels per tick.
 * Actions: 0-3 standing up/down/left/right, 4-7 walking.
 */
public final class Monster extends Sprite implements Actionable {
	/** Level around which the monsters of the current scene are generated. */
	public static int baseLevel = 1;

	/** 0 wandering, 1 resting, 3 beaten (stays disabled). */
	public int mode;
	private int spawnX;
	private int spawnY;
	private int radius = 64;
	private int speed = 1;
	private int moveTicks;

	public final void onDataLoaded(short[] data) {
		spawnX = x;
		spawnY = y;
		// A short row or a value of 0 or less keeps the defaults: radius 64, speed 1.
		if (data.length > 7 && data[7] > 0) {
			radius = data[7];
		}
		if (data.length > 8 && data[8] > 0) {
			speed = data[8];
		}
		mode = 0;
	}

	public final void setSpawn(int x, int y) {
		spawnX = x;
		spawnY = y;
		// A beaten monster stays in mode 3 when it is moved.
		if (mode == 3) {
			return;
		}
		mode = 0;
	}

	public final void tickAnimation() {
		updateAnimation();
		if (mode == 3 || !isActive() || !visible) {
			return;
		}
		// The touch check comes before moving. Mode 3 and the disabling happen before the state
		// change, so one touch starts only one battle.
		if (touchesLeader()) {
			mode = 3;
			setActive(false);
			setVisible(false);
			GameScreen.getInstance().setState((byte) 10);
			PlayerInfo.loadStep = 0;
			return;
		}
		if (moveTicks <= 0) {
			// Pick a new leg: rest or walk one way for 10 to 40 ticks.
			moveTicks = GameUtils.randomInRange(10, 40);
			// choice 0..5: 4 and 5 rest (one leg in three); 0..3 walk up, down, left or right.
			int choice = GameUtils.randomInRange(0, 5);
			if (choice > 3) {
				mode = 1;
				// Resting shows the standing action (0..3) of the current direction.
				setFrame((short) getDirection(), (byte) -1, true);
			} else {
				mode = 0;
				setDirection(choice);
				setFrame((short) (4 + choice), (byte) -1, true);
			}
		}
		moveTicks--;
		if (mode != 0) {
			return;
		}
		int dx = 0;
		int dy = 0;
		switch (getDirection()) {
		case 0:
			dy = -speed;
			break;
		case 1:
			dy = speed;
			break;
		case 2:
			dx = -speed;
			break;
		default:
			dx = speed;
			break;
		}
		moveBy(dx, dy);
		// Leaving the square of 2 * radius around the spawn point, or running into terrain, undoes
		// the step. It also ends the leg, so a new one is picked on the next tick.
		if (Math.abs(x - spawnX) > radius || Math.abs(y - spawnY) > radius || Collision.hitsTerrain(this)) {
			moveBy(-dx, -dy);
			moveTicks = 0;
		}
	}

	/** Draws a ground shadow under the feet, then the monster. */
	public final void render(Graphics g) {
		if (!visible || !isOnScreen()) {
			return;
		}
		Camera cam = Camera.getInstance();
		g.setColor(0x202020);
		// A 20x8 ellipse centred on (x, y) in screen coordinates.
		g.fillArc(x - cam.scrollX + cam.offsetX - 10, y - cam.scrollY + cam.offsetY - 4, 20, 8, 0, 360);
		paint(g);
	}

	private boolean touchesLeader() {
		if (GameData.sprites == null || FieldScene.flyMode || GameScreen.getInstance().getState() != 19) {
			return false;
		}
		Sprite leader = GameData.sprites[FieldScene.partyOrder[0]];
		if (!leader.visible) {
			return false;
		}
		// Strict overlap: boxes that only share an edge do not touch.
		return getCollisionX() < leader.getCollisionX() + leader.getCollisionWidth()
				&& leader.getCollisionX() < getCollisionX() + getCollisionWidth()
				&& getCollisionY() < leader.getCollisionY() + leader.getCollisionHeight()
				&& leader.getCollisionY() < getCollisionY() + getCollisionHeight();
	}
}
