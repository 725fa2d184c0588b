/*
 * MIDlet entry point: the constructor gets the canvas singleton, shows it and initialises
 * DialogFactory, and the start and pause callbacks forward to the canvas's show and hide
 * notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏MIDlet入口
 */
public class GameMIDLet extends MIDlet {
	/**
	 * 显示对象
	 */
	private Display display;
	/**
	 * 游戏画布对象
	 */
	private Clock gameCanvas;

	public GameMIDLet() {
		display = Display.getDisplay(this);
		gameCanvas = Clock.getInstance(this);
		display.setCurrent(gameCanvas); // 跳到主窗口
		DialogFactory.init(this, "06");
	}

	public void startApp() {
		gameCanvas.showNotify();
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas = null;
		System.gc();
		if (unconditional)
			notifyDestroyed();
	}
}
