/**
 * 事件监听器: called when a widget (a Button) fires, with the container the event belongs to.
 */
public interface EventListener {
	/**
	 * Receives the container the event belongs to, handed over by the firing widget.
	 */
	void onEvent(Container container);
}
