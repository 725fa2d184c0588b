/**
 * 退出事件监听器
 */
final class QuitListener implements EventListener {
	private final GameView view;

	QuitListener(GameView view) {
		this.view = view;
	}

	/**
	 * Ignores the container and sets the view's state to 7, as ReturnListener does.
	 */
	public final void onEvent(Container container) {
		GameView.setState(view, (byte) 7);
	}
}
