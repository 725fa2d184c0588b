/**
 * 视图: holds the state its listeners set (0 继续, 2 重启, 7 返回/退出).
 */
public class GameView {
	private byte state;

	public final byte getState() {
		return state;
	}

	/**
	 * The listeners set the state through this; the field itself stays private.
	 */
	static void setState(GameView view, byte state) {
		view.state = state;
	}
}
