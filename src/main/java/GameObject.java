/**
 * 游戏对象: position, visibility, kind, state and simple movement shared by sprites and the walker.
 */
public abstract class GameObject {
	public int x;
	public int y;
	public boolean visible = true;
	public byte depth;
	public byte kind;
	public short flags;
	public int targetX;
	public int targetY;
	public GameObject followTarget;
	/** 0 up, 1 down, 2 left, 3 right. */
	protected byte direction = 1;
	/** 0 disabled, 1 enabled. */
	protected int state = 1;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getKind() {
		return kind;
	}

	public int getState() {
		return state;
	}

	public void setActive(boolean active) {
		state = active ? 1 : 0;
	}

	public boolean isActive() {
		return state != 0;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = (byte) direction;
	}

	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public void setFollowTarget(GameObject target) {
		followTarget = target;
	}

	/**
	 * Moves at most speed pixels on each axis toward (tx, ty) and faces the way it moves; returns
	 * true once the point is reached.
	 */
	public boolean stepTowards(int speed, int tx, int ty) {
		int dx = tx - x;
		int dy = ty - y;
		// Speed is at least 1, so a zero or negative speed still moves toward the point.
		if (speed <= 0) {
			speed = 1;
		}
		if (dx > speed) {
			dx = speed;
		} else if (dx < -speed) {
			dx = -speed;
		}
		if (dy > speed) {
			dy = speed;
		} else if (dy < -speed) {
			dy = -speed;
		}
		// Facing follows the larger step, with ties going horizontal. With no movement the
		// direction stays as it was.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx != 0) {
				direction = (byte) (dx < 0 ? 2 : 3);
			}
		} else {
			direction = (byte) (dy < 0 ? 0 : 1);
		}
		x += dx;
		y += dy;
		// Each axis is clamped separately: speed 2 from 0,0 toward 5,1 ends at 2,1 facing right.
		return x == tx && y == ty;
	}
}
