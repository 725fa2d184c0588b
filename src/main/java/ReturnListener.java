/**
 * 返回事件监听器
 */
final class ReturnListener implements EventListener {
	/**
	 * 所属视图对象引用
	 */
	private final GameView view;

	ReturnListener(GameView view) {
		this.view = view;
	}

	/**
	 * Ignores the container and moves the view to state 7, the same as QuitListener.
	 */
	public final void onEvent(Container container) {
		GameView.setState(view, (byte) 7);
	}
}
