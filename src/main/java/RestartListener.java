/**
 * 重启事件监听器
 */
final class RestartListener implements EventListener {
	private final GameView view;

	RestartListener(GameView view) {
		this.view = view;
	}

	/**
	 * Ignores the passed container; every event puts the view into state 2.
	 */
	public final void onEvent(Container container) {
		GameView.setState(view, (byte) 2);
	}
}
