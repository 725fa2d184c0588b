/*
 * Keeps log lines in one shared form, echoes each line to standard output, and can put that form
 * on the display with commands to return to a game canvas or to empty it. All state is static. One
 * call to getInstance supplies the display and the canvas to return to, and attaches the commands
 * and the listener. Until that call, log still collects lines but show does nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConsoleScreen implements CommandListener
{

    // 屏幕组件
    private static Display display   = null; // 显示设备
    private static Form infoForm   = new Form("控制台信息"); // 信息窗体
    private static Command backCommand   = new Command("返回",Command.BACK,1); // 返回命令
    private static Command clearCommand   = new Command("清空",Command.OK,1); // 清空命令
    private static javax.microedition.lcdui.Canvas  returnCanvas   = null;

    private static ConsoleScreen instance = null;

    private ConsoleScreen(Display display,Canvas canvas) {
        returnCanvas = canvas;
        this.display = display;
        infoForm.setCommandListener(this);
        infoForm.addCommand(backCommand);
        infoForm.addCommand(clearCommand);
    }

    /**
     * Creates the single instance lazily. Only the first call's display and canvas are kept; later
     * calls return that instance and ignore their arguments.
     */
    public static ConsoleScreen getInstance(Display display,Canvas canvas){
        if(instance == null){
            instance = new ConsoleScreen(display,canvas);
        }
        return instance;
    }

    /**
     * 记录日志
     */
    public static void log(String string)
    {
        if(infoForm == null){
            return;
        }
        // The form exists from class load, so lines logged before getInstance are kept and appear
        // once the form is shown.
        infoForm.append(new StringItem("",string));
        System.out.println(string);
    }

    /**
     * 显示日志窗口
     */
    public static void show()
    {
        // Before getInstance() there is no display to show the form on.
        if(infoForm == null || display == null){
            return;
        }
        display.setCurrent(infoForm);
    }

    /**
     * 命令事件响应函数
     */
    public final void commandAction(Command cmd, Displayable dis)
    {
        // Back returns to the canvas that was given to the first getInstance call, so the log
        // screen can only go back to that one canvas; clear removes every appended line.
        if (cmd.equals(backCommand))
        {
            display.setCurrent(null);
            display.setCurrent(returnCanvas);
        }
        else if (cmd.equals(clearCommand) && infoForm != null)
        {
            infoForm.deleteAll();
        }
    }
}
