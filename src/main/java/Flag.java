/**
 * The tag argument is not stored; only the boolean is kept.
 */
public final class Flag {
	private boolean state = false;

	/**
	 * Creates a new instance of Flag
	 */
	public Flag(boolean state, String tag) {
		this.state = state;
	}

	/**
	 * 获取布尔型状态
	 */
	public final boolean getEnabled() {
		return state;
	}
}
