/**
 * 继续事件监听器
 */
final class ResumeListener implements EventListener {
	private final GameView view;

	ResumeListener(GameView view) {
		this.view = view;
	}

	/**
	 * Any event sets the view back to state 0, ignoring the container.
	 */
	public final void onEvent(Container container) {
		GameView.setState(view, (byte) 0);
	}
}
