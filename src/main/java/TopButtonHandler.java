/**
 * 顶部按钮监听器: on the first page the top button calls the panel's listener, elsewhere it
 * turns to the previous page.
 */
final class TopButtonHandler implements EventListener {
	private final PagedPanel panel;
	private final EventListener listener;

	TopButtonHandler(PagedPanel panel, EventListener listener) {
		this.panel = panel;
		this.listener = listener;
	}

	public final void onEvent(Container container) {
		if (panel.isAtStart()) {
			if (listener != null) {
				// At the start the listener is given the panel itself, not the container passed
				// in.
				listener.onEvent(panel);
			}
		} else {
			panel.prevPage();
		}
	}
}
