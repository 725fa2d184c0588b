/**
 * 底部按钮监听器: on the last page the bottom button calls the panel's listener, elsewhere it
 * turns to the next page.
 */
final class BottomButtonHandler implements EventListener {
	private final PagedPanel panel;
	private final EventListener listener;

	BottomButtonHandler(PagedPanel panel, EventListener listener) {
		this.panel = panel;
		this.listener = listener;
	}

	public final void onEvent(Container container) {
		if (panel.isAtEnd()) {
			if (listener != null) {
				// The listener receives the panel, not the container passed in.
				listener.onEvent(panel);
			}
		} else {
			panel.nextPage();
		}
	}
}
