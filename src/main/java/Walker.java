/**
 * 漫步者
 */
public final class Walker extends GameObject implements Actionable{
	private static Walker instance;
	private byte mode = 0;
	private int delay;
	private int step;
	private int speed;
	private boolean finished;

	/**
	 * 获取实例
	 */
	public static Walker getInstance() {
		// Lazily created single shared instance.
		if (instance == null) {
			instance = new Walker();
		}
		return instance;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * With finished true the walker jumps straight to (x, y); otherwise setTarget records the goal
	 * and update walks there at speed.
	 */
	public final void start(int x, int y, int unusedX, int unusedY, boolean finished) {
		mode = 0;
		this.finished = finished;
		if (this.finished) {
			this.x = x;
			this.y = y;
			return;
		}
		setTarget(x, y);
	}

	/**
	 * Mode 1: once finished, or when finished is passed as true, each update copies the followed
	 * object's position so the walker moves with it.
	 */
	public final void startFollow(GameObject actor, int unusedX, int unusedY, boolean finished) {
		mode = 1;
		setFollowTarget(actor);
		this.finished = finished;
		if (this.finished) {
			x = followTarget.x;
			y = followTarget.y;
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void update() {
		switch (mode) {
		case 0:
			// stepTowards returning true marks arrival; after that mode 0 stops moving, so
			// setSpeed must be called beforehand.
			if (!finished && stepTowards(speed, targetX, targetY)) {
				finished = true;
			}
			return;
		case 1:
			if (finished) {
				x = followTarget.x;
				y = followTarget.y;
			} else if (stepTowards(speed, followTarget.x, followTarget.y)) {
				finished = true;
			}
			return;
		case 2:
			if (finished) {
				return;
			} else {
				if (delay > 0) {
					delay--;
					return;
				}
				// mode 只会被设为 0 或 1，此分支没有路径数据
				int[] waypoint = null;
				Object[] waypoints = null;
				if (x == waypoint[0] && y == waypoint[1]) {
					if (step < waypoints.length) {
						step++;
						delay = waypoint[5];
					} else {
						finished = true;
					}
					return;
				}
				stepTowards(waypoint[2], waypoint[0], waypoint[1]);
				return;
			}
		default:
			return;
		}
	}
}
