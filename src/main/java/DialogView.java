/*
 * Runs the game's dialog overlay as a singleton whose mode, sub-mode and active flag are static,
 * so any caller that switches mode changes what draw renders. A host canvas must be attached
 * first, because tick returns at once without an enabled owner. Each tick call polls that owner's
 * input, runs update while a dialog is active, steps the choice menu and the scrolling text, and
 * animates the avatar. showDialog, startDialog, applyReward, showTaskState and showPair load text
 * or two reward lines and switch mode. draw, drawMenu and drawScroll render the result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 对话框视图 -- 显示游戏中的对话文本、奖励信息和对话菜单
 * 实现了打字机式文字逐字显示效果、头像显示和选项菜单
 * 同时也支持存档确认和滚动字幕
 */
public final class DialogView implements Actionable
{
    private BaseCanvas owner;           // 宿主画布
    private int panelHeight;            // 面板高度
    private static int mode = 0;        // 对话模式(0/2:底部 1/3:中央 4:奖励 7:存档确认)
    private static int subMode = 0;     // 子模式
    private char[] text;                // 文本内容字符数组
    private Sprite avatar;              // 头像精灵
    private String title;               // 标题
    private int charsPerLine;           // 每行字符数
    private int textX;                  // 文本X偏移
    private int pageStart;              // 当前页起始位置
    private int charPos;                // 当前字符位置（控制打字机效果）
    /**
     * Invariant for paged text: charPos - pageStart raw characters belong to the current page, and
     * skipWidth of them are colour codes that take no screen cell. A page is full when that raw
     * count reaches linesPerPage * charsPerLine + skipWidth.
     */
    private int skipWidth;              // 本页跳过的颜色代码字符数
    /**
     * Ring of 10 colours filled by drawTypedText. Slot 0 always holds the colour in effect at the
     * start of the current page.
     */
    private int[] colorStack;           // 颜色栈
    private int colorIndex;             // 颜色栈索引
    /**
     * Ring index of the last colour used on the page just drawn. Page turns and closes copy that
     * colour into slot 0 so the text keeps it.
     */
    private int colorSaved;             // 保存的颜色索引
    private int drawPos;               // 当前绘制位置
    private int linesPerPage;          // 每页行数
    private boolean waitingInput;      // 等待用户输入标志
    /**
     * Counts ticks spent waiting on a full page. The prompt triangle shows while blinkTick % 10 <
     * 5, that is 5 ticks on and 5 off.
     */
    private int blinkTick;             // 闪烁计时器
    public static boolean active;   // 对话框激活标志
    private static boolean menuOpen = false;    // 菜单是否打开
    private static String[] menuItems = null;   // 菜单选项列表
    private static int menuCount = 0;    // 菜单选项数
    private static int menuSel = 0;        // 当前菜单选中索引
    private static DialogView instance; // 单例
    /**
     * Slot index into FieldScene.partyOrder for the experience chain, not a member id itself.
     */
    private int itemIndex;            // 队员索引
    private int itemQuantity;         // 经验数量
    private boolean pendingReward;   // 待处理奖励标志
    /**
     * Level-up messages still to show for the current member. Each confirm in sub-mode 12 shows
     * one and decrements it.
     */
    private int remainingLevels;     // 剩余升级次数
    /**
     * Skill learnt at the level just announced, or -1. A value of 0 or more is shown on the next
     * confirm, before any further level message.
     */
    private int selectedSkill;       // 选中的技能索引
    private String[] lines;          // 奖励消息行
    private char[] hexLowerDigits;  // 十六进制数字(小写)查找表
    private char[] hexUpperDigits;  // 十六进制数字(大写)查找表
    private String[] bitStrings;    // 4位二进制字符串查找表
    private String[] scrollLines;   // 滚动文本行
    private int scrollSpeed;        // 滚动速度
    private int scrollTick;         // 滚动计时器
    private boolean scrollDone;     // 滚动完成标志

    /** 获取单例实例 */
    public static DialogView getInstance()
    {
        if (instance == null)
        {
            instance = new DialogView();
        }
        return instance;
    }

    public DialogView()
    {
        // The panel is two text lines tall; the bottom frame adds 10 more pixels when drawn.
        this.panelHeight = BaseCanvas.lineHeight() << 1;
        this.title = null;
        // Leaves 50 pixels of margin. For example, a width of 240 with charWidth 12 gives (240 -
        // 50) / 12 = 15 characters per line.
        this.charsPerLine = (BaseCanvas.getWidth() - 50) / BaseCanvas.charWidth();
        // The shift binds after the subtraction, so the spare width is halved to centre the text
        // block: (240 - 15 * 12) >> 1 = 30.
        this.textX = BaseCanvas.getWidth() - this.charsPerLine * BaseCanvas.charWidth() >> 1;
        this.pageStart = 0;
        this.charPos = 0;
        this.skipWidth = 0;
        this.colorStack = new int[10];
        this.colorIndex = 0;
        this.colorSaved = 0;
        this.drawPos = 0;
        this.linesPerPage = 2;
        this.waitingInput = false;
        this.blinkTick = 0;
        this.itemIndex = -1;
        this.itemQuantity = -1;
        this.pendingReward = false;
        this.remainingLevels = -1;
        this.selectedSkill = -1;
        this.lines = new String[2];
        // Lookup tables for hexCharToBits. Index i holds both cases of the hex digit i and its
        // four-bit pattern.
        this.hexLowerDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        this.hexUpperDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        this.bitStrings = new String[] { "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111" };
        this.scrollLines = null;
        // Default speed. startScroll sets it to 3 before any scroll is shown.
        this.scrollSpeed = 1;
        this.scrollTick = 0;
        this.scrollDone = false;
    }

    /** 将对话框视图附加到宿主画布 */
    public final void attach(final BaseCanvas owner)
    {
        // In game state 17 with the tutorial running, a centred mode-3 dialog keeps the current
        // owner. showDialog applies the same guard.
        if (GameScreen.getInstance().getState() == 17 && Hud.tutorialActive && DialogView.mode == 3)
        {
            return;
        }
        if (this.owner != null)
        {
            this.owner = null;
        }
        // Attaching unlocks the Hud input; the close paths in update lock it again.
        if (Hud.getInstance().input != null)
        {
            Hud.getInstance().input.locked = false;
        }
        this.owner = owner;
    }

    /**
     * 更新对话框状态 -- 处理打字机效果和用户输入
     * 每帧调用: 推进字符逐个显示, 处理按键翻页/关闭
     */
    public final void update()
    {
        //对话状态
        if ( GameFlags.active )
        {
            owner.update();
        }
        // The save prompt is handled alone and always returns, so the typewriter and confirm logic
        // below never runs in mode 7. A confirm whose save fails leaves the prompt on screen.
        if (DialogView.mode == 7) {
            if (this.owner.isPressed(131072) || this.owner.isBackDown()) {//确定
                if (GameScreen.getInstance().saveGame()) {
                    // On success the prompt turns into a centred one-line message. active stays
                    // true, so the next confirm closes it through the mode 1/3 path.
                    this.showDialog((byte)3, "存 储 成 功");
                    return;
                }
            }
            else if (this.owner.isPressed(262144) || this.owner.isCancelPressed()) {//取消
                // Cancel closes the prompt without saving and hands control back through
                // Options.apply.
                Options.getInstance().apply();
                DialogView.active = false;
            }
            return;
        }
        if (DialogView.active)
        {
            switch (DialogView.mode)
            {
                case 0: // 底部对话模式
                case 2:
                {
                    // 逐字推进打字机效果(每帧显示1个字符)
                    if (this.charPos >= this.text.length || this.charPos - this.pageStart >= this.linesPerPage * this.charsPerLine + this.skipWidth) {
                        // Typing stops at the end of the text or when the page is full. For
                        // example, with 2 lines of 15 characters and one colour code, the page
                        // holds 30 + 7 = 37 raw characters.
                        this.waitingInput = true;
                        ++this.blinkTick;
                        break;
                    }
                    // A '#' starts a seven-character colour code. The code is skipped in one step,
                    // and skipWidth grows by 7 so the code uses no page capacity.
                    if (this.text[this.charPos] == '#') {
                        this.skipWidth += 7;
                        // 跳过颜色代码
                        this.charPos += 7;
                        break;
                    }
                    ++this.charPos;
                    break;
                }
                case 1: // 中央对话模式
                case 3:
                {
                    // Centred modes type the whole page in a single update, up to the page limit
                    // or the end of the text.
                    while (this.charPos < this.text.length && this.charPos - this.pageStart < this.linesPerPage * this.charsPerLine + this.skipWidth) {
                        if (this.text[this.charPos] == '#') {
                            this.skipWidth += 7;
                            this.charPos += 7;
                        }
                        else {
                            ++this.charPos;
                        }
                    }
                    break;
                }
            }
        }
        // Any of three keys or a pointer release counts as confirm in modes 0 to 4.
        if (this.owner.isPressed( 32) ||
                this.owner.isPressed( 65536) ||
                this.owner.isPressed( 131072) ||
                this.owner.isPointerReleased()) {
            switch (DialogView.mode) {
                case 0:
                case 2: {
                    // When the whole text is shown, the press closes the dialog. The last colour
                    // carries into slot 0, so the next text starts in it.
                    if (this.charPos >= this.text.length) {
                        // 退出对话
                        this.colorStack[0] = this.colorStack[this.colorSaved];
                        DialogView.active = false;
                        // Counters are reset only here and in the other close path. showDialog
                        // does not reset them.
                        this.pageStart = (this.charPos = 0);
                        this.skipWidth = 0;
                        this.waitingInput = false;
                        this.title = null;
                        // 停用底部栏小部件
                        GameScreen.getInstance().bottomBar.setActive(false);
                        // 延迟加载处理
                        if (Options.getInstance().dialogActive) {
                            Options.getInstance().dialogActive = false;
                            this.avatar = null;
                            Options.getInstance().apply();
                            if (this.avatar != null) {
                                this.avatar.animator.release();
                                this.avatar = null;
                            }
                            if (Hud.getInstance().input != null) {
                                Hud.getInstance().input.locked = true;
                                Options.getInstance().hideHighlight(5, 0);
                            }
                        }
                        return;
                    }
                    // A full page turns on this press: the new page starts where typing stopped,
                    // with the last colour carried over and the prompt hidden.
                    if (this.charPos - this.pageStart >= this.linesPerPage * this.charsPerLine + this.skipWidth) {
                        this.pageStart = this.charPos;
                        this.skipWidth = 0;
                        this.colorStack[0] = this.colorStack[this.colorSaved];
                        this.waitingInput = false;
                        break;
                    }
                    // A press on a page that is still typing completes it at once. The following
                    // press turns the page.
                    while (this.charPos - this.pageStart < this.linesPerPage * this.charsPerLine + this.skipWidth && this.charPos < this.text.length) {
                        if (this.text[this.charPos] == '#') {
                            this.skipWidth += 7;
                            this.charPos += 7;
                        }
                        else {
                            ++this.charPos;
                        }
                    }
                    break;
                }
                case 1:
                case 3: {
                    // If text remains, the next page starts here; the following update types all
                    // of it.
                    if (this.charPos < this.text.length) {
                        this.pageStart = this.charPos;
                        this.skipWidth = 0;
                        this.colorStack[0] = this.colorStack[this.colorSaved];
                        break;
                    }
                    if (Hud.pendingReset) {
                        Hud.pendingReset = false;
                    }
                    DialogView.active = false;
                    this.pageStart = (this.charPos = 0);
                    this.skipWidth = 0;
                    if (Options.getInstance().dialogActive) {
                        Options.getInstance().dialogActive = false;
                        Options.getInstance().apply();
                        if (Hud.getInstance().input != null) {
                            Hud.getInstance().input.locked = true;
                            Options.getInstance().hideHighlight(5, 0);
                        }
                        break;
                    }
                    break;
                }
                // Reward mode clears active first. Only the sub-mode 12 chain turns it back on, so
                // every other sub-mode closes on one press.
                case 4: {
                    // 奖励模式：逐条显示获得物品
                    DialogView.active = false;
                    switch (subMode) {
                        // 经验值奖励序列
                        case 12: {
                            // Order of the chain: a pending skill message, then one level message
                            // per gained level, then the next party slot's experience.
                            if (this.selectedSkill >= 0) {
                                final byte member = FieldScene.partyOrder[this.itemIndex];
                                DialogView.active = true;
                                DialogView.mode = 4;
                                DialogView.subMode = 12;
                                (this.lines = new String[2])[0] = FieldScene.labels[member] + "学习技能";
                                this.lines[1] = GameData.skillNames[this.selectedSkill][0];
                                this.selectedSkill = -1;
                                return;
                            }
                            if (this.remainingLevels > 0) {
                                final byte member = FieldScene.partyOrder[this.itemIndex];
                                // This works back from the member's current level. At level 7 with
                                // remainingLevels 2, the first message reads level 6 and the next
                                // reads level 7.
                                final int level = FieldScene.levels[FieldScene.partyOrder[this.itemIndex]] - this.remainingLevels + 1;
                                this.active = true;
                                DialogView.mode = 4;
                                DialogView.subMode = 12;
                                (this.lines = new String[2])[0] = FieldScene.labels[member];
                                this.lines[1] = "等级提升至" + level + "级";
                                // This finds the skill learnt at the level just announced. A
                                // result of -1 means no skill message follows.
                                this.selectedSkill = DialogView.findSkillId(FieldScene.partyOrder[this.itemIndex], (byte)(FieldScene.levels[FieldScene.partyOrder[this.itemIndex]] - this.remainingLevels + 1));
                                --this.remainingLevels;
                                return;
                            }
                            if (this.pendingReward) {
                                // In a whole-party grant, each step moves to the next slot while
                                // itemIndex stays at most partySize, and shows that member's
                                // experience.
                                ++this.itemIndex;
                                if (this.itemIndex <= FieldScene.partySize){
                                    this.addExpText(FieldScene.partyOrder[this.itemIndex], this.itemQuantity);
                                    this.remainingLevels = FieldScene.getInstance().addExperience(FieldScene.partyOrder[this.itemIndex], (short)this.itemQuantity);
                                    return;
                                }
                                this.active = false;
                                this.pendingReward = false;
                                break;
                            }
                            else {
                                this.active = false;
                                break;
                            }
                        }
                    }
                    // Whatever path closed the reward, a pending Options dialog is resumed and Hud
                    // input is locked again.
                    if (Options.getInstance().dialogActive) {
                        if (Hud.getInstance().input != null) {
                            Hud.getInstance().input.locked = true;
                        }
                        Options.getInstance().dialogActive = false;
                        Options.getInstance().apply();
                        if (Hud.getInstance().input != null) {
                            Hud.getInstance().input.locked = true;
                            Options.getInstance().hideHighlight(5, 0);
                        }
                        break;
                    }
                    break;
                }
            }
        }

        
    }

    /** 显示对话框(不带标题和头像) */
    public final void showDialog(final byte b, final String s)
    {
        if (GameScreen.getInstance().getState() == 17 && Hud.tutorialActive && b == 3)
        {
            return;
        }
        // A null text keeps the previous characters, so the last text can be shown again in a new
        // mode.
        if (s != null)
        {
            this.text = s.toCharArray();
        }
        //mode      0:底部对话框 （两行）
        //          1:中央对话框 （一行）
        //          2:底部对话框 （两行）
        //          3:中央对话框 （一行）
        DialogView.mode = b;
        // Only modes 0 to 3 set the lines per page; any other mode keeps the previous value.
        switch (b)
        {
            case 0:
            {
                this.linesPerPage = 2;
                break;
            }
            case 1:
            {
                this.linesPerPage = 1;
                break;
            }
            case 2:
            {
                this.linesPerPage = 2;
                break;
            }
            case 3:
            {
                this.linesPerPage = 1;
                break;
            }
        }
        DialogView.active = true;
    }

    /** 启动带标题和头像的对话框 */
    public final void startDialog(final String s, final String title, final int n)
    {
        // Always uses the bottom two-line panel. s must not be null.
        DialogView.mode = 0;
        DialogView.active = true;
        this.text = s.toCharArray();
        // n is a 1-based avatar number. For n = 3 the sprite uses frameTable entries 4 and 5; n <=
        // 0 shows no avatar.
        if (n <= 0)
        {
            this.avatar = null;
        }
        else
        {
            (this.avatar = new Sprite()).advanceFrame(GameUtils.frameTable[(n - 1 << 1)], false);
            this.avatar.setFrame(GameUtils.frameTable[(n - 1 << 1) + 1], (byte)(-1), true);
            // The avatar sits 60 pixels from the right edge and 20 pixels above the dialog panel.
            this.avatar.setPosition(BaseCanvas.getWidth() - 60, BaseCanvas.getHeight() - (this.panelHeight + 20));
            this.avatar.setVisible(true);
        }
        this.title = title;
        this.linesPerPage = 2;
    }

    /**
     * 应用奖励 -- 给玩家添加物品/金钱/经验等
     * 参数根据子模式解释: 0-9物品, 10金钱, 11星石, 12经验
     */
    public final boolean applyReward(final int slot, final int subMode, final int rewardId, final int amount)
    {
        // Only the last two digits pick the item within its category; the item id is category *
        // 100 + that, e.g. subMode 3, rewardId 1207 gives 307.
        final int itemNo = rewardId % 100;
        // Mode and active are set before the switch, so even an unknown sub-mode shows the reward
        // panel with the lines it already holds.
        DialogView.mode = 4;
        DialogView.subMode = subMode;
        DialogView.active = true;
        switch (DialogView.subMode)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
                this.lines = new String[2];
                // A full bag returns false, but the panel still shows the two failure lines.
                if (!FieldScene.addItem((short)(subMode * 100 + itemNo % 100), (short)amount))
                {
                    this.lines[0] = "背包已满";
                    this.lines[1] = "当前物品未获得";
                    return false;
                }
                this.lines[0] = "获得物品";
                this.lines[1] = GameData.itemInfo[subMode][itemNo % 100][0] + " x " + amount;
                return true;
            }
            case 10:
            {
                this.lines = new String[2];
                FieldScene.addGold(amount);
                // The sign picks the wording and the absolute value is shown. For example, -50
                // shows the loss line with 50. Case 11 works the same way for fame.
                if (amount < 0)
                {
                    this.lines[0] = "失去金钱";
                }
                else
                {
                    this.lines[0] = "获得金钱";
                }
                this.lines[1] = "" + Math.abs(amount);
                return true;
            }
            case 11:
            {
                this.lines = new String[2];
                FieldScene.addFame(amount);
                if (amount < 0)
                {
                    this.lines[0] = "失去星石";
                }
                else
                {
                    this.lines[0] = "获得星石";
                }
                this.lines[1] = "" + Math.abs(amount);
                return true;
            }
            case 12:
            {
                // slot == -1 grants experience to the whole party in order from slot 0, continued
                // member by member in update(); otherwise only that slot.
                if (slot == -1)
                {
                    this.pendingReward = true;
                    this.itemIndex = 0;
                }
                else
                {
                    this.itemIndex = slot;
                }
                this.itemQuantity = amount;
                this.addExpText(FieldScene.partyOrder[this.itemIndex], this.itemQuantity);
                this.remainingLevels = FieldScene.getInstance().addExperience(FieldScene.partyOrder[this.itemIndex], (short)this.itemQuantity);
                return true;
            }
            default:
            {
                return true;
            }
        }
    }

    private void addExpText(final int member, final int exp)
    {
        DialogView.active = true;
        DialogView.mode = 4;
        DialogView.subMode = 12;
        // A negative member still switches to reward mode but keeps the previous lines.
        if (member >= 0)
        {
            (this.lines = new String[2])[0] = FieldScene.labels[member] + "【获得经验】";
            this.lines[1] = exp + "";
        }
    }

    /**
     * heroSkills[member] holds pairs of skill id and level; returns the id learnt at that level, or -1.
     */
    private static short findSkillId(final int member, final byte level)
    {
        // Pairs are read as (skill, level). For a row {10, 3, 14, 6}, level 6 returns 14 and level
        // 4 returns -1.
        for (int i = 0; i < FieldScene.heroSkills[member].length >> 1; ++i)
        {
            if (FieldScene.heroSkills[member][(i << 1) + 1] == level)
            {
                return FieldScene.heroSkills[member][(i << 1)];
            }
        }
        return -1;
    }

    public final void showTaskState(final int quest, final int state)
    {
        // A negative state does nothing. Any other state is stored and shown in the reward panel.
        if (state >= 0)
        {
            DialogView.mode = 13;
            DialogView.active = true;
            FieldScene.setQuestState(quest, state);
            DialogView.mode = 4;
            // This writes into the existing lines array. A state other than 1 or 2 keeps the
            // previous first line.
            if (state == 1)
            {
                this.lines[0] = "任务完成";
            }
            else if (state == 2)
            {
                this.lines[0] = "接受任务";
            }
            this.lines[1] = GameData.questTexts[quest][0];
        }
    }

    /** 绘制对话框 -- 根据当前模式绘制不同样式的对话面板 */
    public final void draw(final Graphics graphics)
    {
        if (!DialogView.active)
        {
            return;
        }
        switch (DialogView.mode)
        {
            case 4:
            {
                // The frame is sized to the longer line. For lines of 4 and 6 characters with
                // charWidth 12 on a width of 240, the width is 60 + 72 = 132 and x is (240 - 132)
                // >> 1 = 54; the height is three lines.
                Draw.drawFrame(graphics, ((BaseCanvas.getWidth() - 60 - ((this.lines[0].length() > this.lines[1].length()) ? this.lines[0].length() : this.lines[1].length()) * BaseCanvas.charWidth()) >> 1), ((BaseCanvas.getHeight() - (BaseCanvas.lineHeight() << 1) - BaseCanvas.lineHeight()) >> 1), 60 + ((this.lines[0].length() > this.lines[1].length()) ? this.lines[0].length() : this.lines[1].length()) * BaseCanvas.charWidth(), (BaseCanvas.lineHeight() << 1) + BaseCanvas.lineHeight(), 255, 1);
                for (int i = 0; i < this.lines.length; ++i)
                {
                    // Anchor 17 is HCENTER | TOP, so each line is centred on the screen, spaced
                    // lineHeight + 5 apart.
                    BitmapFont.drawString(graphics, this.lines[i], BaseCanvas.getWidth() >> 1, (BaseCanvas.getHeight() >> 1) - BaseCanvas.lineHeight() + i * (BaseCanvas.lineHeight() + 5), 17, 0);
                }
                break;
            }
            case 1:
            case 3://中央对话框
            {
                // The frame width follows the visible characters typed on this page. With 8
                // visible and charWidth 12 on a width of 240, the width is 116 and x is (240 - 96
                // - 20) >> 1 = 62.
                Draw.drawFrame(graphics, ((BaseCanvas.getWidth() - (this.charPos - this.pageStart - this.skipWidth) * BaseCanvas.charWidth() - 20) >> 1), (BaseCanvas.getHeight() - BaseCanvas.lineHeight() - BaseCanvas.lineHeight()) >> 1, (this.charPos - this.pageStart - this.skipWidth) * BaseCanvas.charWidth() + 20, BaseCanvas.lineHeight() + BaseCanvas.lineHeight(), 255, 1);
                this.drawTypedText(graphics, BaseCanvas.getWidth() - 40 >> 1, BaseCanvas.getHeight() - BaseCanvas.lineHeight() >> 1, 17);
                break;
            }
            case 7:
            {
                final String s = "是否保存？";
                Draw.drawFrame(graphics, (BaseCanvas.getWidth() >> 1) - BaseCanvas.textWidth(s), (BaseCanvas.getHeight() >> 1) - BaseCanvas.lineHeight(), BaseCanvas.textWidth(s) << 1, BaseCanvas.lineHeight() << 1, 255, 1);
                BitmapFont.drawString(graphics, s, BaseCanvas.getWidth() >> 1, (BaseCanvas.getHeight() >> 1) - (BaseCanvas.lineHeight() >> 1), 17, 0);
                Hud.draw(graphics, true, true);
                break;
            }
            case 0:
            case 2:
            {
                // The bottom panel spans the full width, panelHeight + 10 tall.
                Draw.drawFrame(graphics, 0, BaseCanvas.getHeight() - this.panelHeight - 10, BaseCanvas.getWidth(), this.panelHeight + 10, 175, 0);
                if (this.avatar != null)
                {
                    this.avatar.drawAt(graphics, 0, -10);
                }
                if (this.title != null && !this.title.equals(""))
                {
                    // A title tab sits above the panel, sized to the title text plus 20 pixels. An
                    // empty title draws no tab.
                    Draw.drawFrame(graphics, 0, BaseCanvas.getHeight() - this.panelHeight - 15 - BaseCanvas.lineHeight(), BaseCanvas.textWidth(this.title) + 20, BaseCanvas.lineHeight() + 5, 255, 1);
                    BitmapFont.drawString(graphics, this.title, 12, BaseCanvas.getHeight() - this.panelHeight - 10 - BaseCanvas.lineHeight(), 0, 0);
                }
                // Anchor 20 is TOP | LEFT, so the bottom panel's text is left-aligned from textX.
                this.drawTypedText(graphics, 0, BaseCanvas.getHeight() - this.panelHeight - 5, 20);
                // The prompt triangle appears only while waiting at the end of a page and blinks
                // with blinkTick.
                if (this.waitingInput && this.blinkTick % 10 < 5)
                {
                    graphics.setColor(65280);
                    graphics.fillTriangle(BaseCanvas.getWidth() >> 1, BaseCanvas.getHeight() - 5, (BaseCanvas.getWidth() >> 1) + 5, BaseCanvas.getHeight() - 8, (BaseCanvas.getWidth() >> 1) - 5, BaseCanvas.getHeight() - 8);
                }
                break;
            }
        }
    }

    private void drawTypedText(final Graphics graphics, final int n, final int n2, final int n3)
    {
        // drawPos counts screen cells and skips colour codes, so codes do not shift the layout.
        this.drawPos = this.pageStart;
        for (int i = this.pageStart; i < this.charPos; ++i)
        {
            // A loop rather than a test, so codes placed back to back are all consumed before the
            // next visible character.
            for (; i < this.text.length && this.text[i] == '#'; i += 7)
            {
                final StringBuffer sb = new StringBuffer();
                for (int j = 0; j < 7; ++j)
                {
                    sb.append(this.text[i + j]);
                }
                // Each code takes the next ring slot. After slot 9 the index wraps to 0 and
                // overwrites the page's starting colour.
                this.colorIndex = ((++this.colorIndex >= this.colorStack.length) ? 0 : this.colorIndex);
                this.colorStack[this.colorIndex] = this.parseHexColor(sb.toString());
                graphics.setColor(this.colorStack[this.colorIndex]);
            }
            // Cell layout: an offset of 17 with 15 characters per line is column 2 of row 1.
            final int n4 = (this.drawPos - this.pageStart) % this.charsPerLine;
            final int n5 = (this.drawPos - this.pageStart) / this.charsPerLine;
            graphics.setColor(this.colorStack[this.colorIndex]);
            int n6 = 0;
            switch (n3)
            {
                case 17:
                {
                    // For centred text, the row shifts left by half the width of all visible page
                    // characters. With textX 30, charWidth 12, n 100 and 8 visible characters, the
                    // first one lands at 30 + 100 - 48 = 82.
                    n6 = this.textX + BaseCanvas.charWidth() * n4 + n - (BaseCanvas.charWidth() >> 1) * (this.charPos - this.skipWidth - this.pageStart);
                    break;
                }
                case 20:
                {
                    n6 = this.textX + BaseCanvas.charWidth() * n4 + n;
                    break;
                }
            }
            // A colour code at the very end of the text can push i past the last character, so
            // nothing is drawn for that step.
            if (i < this.text.length)
            {
                graphics.drawChar(this.text[i], n6, BaseCanvas.lineHeight() * n5 + n2, n3);
            }
            ++this.drawPos;
        }
        // colorSaved records the ring slot for page turns. Resetting colorIndex makes the next
        // frame redraw from slot 0, the page's starting colour.
        this.colorSaved = this.colorIndex;
        this.colorIndex = 0;
    }

    public final void showPair(final String s, final String s2)
    {
        // Sub-mode 14 has no case in update, so one confirm closes this two-line panel.
        DialogView.mode = 4;
        DialogView.subMode = 14;
        (this.lines = new String[2])[0] = s;
        this.lines[1] = s2;
        DialogView.active = true;
    }

    /**
     * Converts each character to four bits and sums the set bits, so '#' and any non-hex character
     * count as zero. For example, "#0000ff" gives 255. Input must be at most 8 characters so the
     * value stays within 31 bits; the seven-character codes give at most 24 significant bits.
     */
    private int parseHexColor(final String s)
    {
        final char[] charArray = s.toCharArray();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < charArray.length; ++i)
        {
            sb.append(this.hexCharToBits(charArray[i]));
        }
        final char[] charArray2 = sb.toString().toCharArray();
        int n = 0;
        for (int j = 0; j < charArray2.length; ++j)
        {
            if (charArray2[j] == '1')
            {
                n += 1 << charArray2.length - j - 1;
            }
        }
        return n;
    }

    /**
     * Any character that is not a hex digit maps to "0000".
     */
    private String hexCharToBits(final char c)
    {
        for (int i = 0; i < this.hexLowerDigits.length; ++i)
        {
            if (c == this.hexLowerDigits[i] || c == this.hexUpperDigits[i])
            {
                return this.bitStrings[i];
            }
        }
        return "0000";
    }

    public final void tick()
    {
        if (this.owner == null || !this.owner.enabled)
        {
            return;
        }
        // Input is polled before update so the dialog sees this call's key state.
        this.owner.pollInput();
        if (DialogView.active)
        {
            this.update();
        }
        if (DialogView.menuOpen)
        {
            // Up moves the selection and wraps from the first item to the last.
            if (this.owner.isPressed( 4) || this.owner.isPressed( 4096))
            {
                if (--DialogView.menuSel < 0)
                {
                    DialogView.menuSel = DialogView.menuCount - 1;
                }
            }
            else if (this.owner.isPressed( 256) || this.owner.isPressed( 8192))
            {
                // Down wraps from the last item back to the first.
                if (++DialogView.menuSel > DialogView.menuCount - 1)
                {
                    DialogView.menuSel = 0;
                }
            }
            else if (this.owner.isPressed( 32) || this.owner.isPressed( 65536) || this.owner.isPressed( 131072))
            {
                // Confirm closes the menu and passes the choice through Options.jumpTable for the
                // current selection.
                DialogView.menuOpen = false;
                Options.getInstance().selectedItem = Options.jumpTable[Options.selection][DialogView.menuSel];
                Options.getInstance().apply();
            }
            else
            {
                // Pointer hit test: rows start at H/2 - menuCount * (charWidth + 40) / 2 and step
                // lineHeight + 40. With H 320, 3 items, charWidth 12 and lineHeight 16, rows sit
                // at 82, 138 and 194, each 300 pixels wide and centred.
                boolean inside = false;
                for (int i = 0; i < DialogView.menuCount; ++i)
                {
                    if (this.owner.wasInside((BaseCanvas.getWidth() >> 1) - 150, (BaseCanvas.getHeight() >> 1) - (DialogView.menuCount * (BaseCanvas.charWidth() + 40) >> 1) + i * (BaseCanvas.lineHeight() + 40), 300, BaseCanvas.lineHeight() + 10))
                    {
                        DialogView.menuSel = i;
                        inside = true;
                        break;
                    }
                }
                if (inside)
                {
                    DialogView.menuOpen = false;
                    Options.getInstance().selectedItem = Options.jumpTable[Options.selection][DialogView.menuSel];
                    Options.getInstance().apply();
                }
            }
        }
        if (this.scrollLines != null)
        {
            // The base scroll advances one step every other clock tick.
            if (Clock.ticks % 2 == 0)
            {
                ++this.scrollTick;
            }
            // A press in the 50 by 50 bottom-left corner, under the speed-up label, keeps fast
            // scrolling on until the pointer is released.
            if (this.owner.pressedInside(0, BaseCanvas.getHeight() - 50, 50, 50))
            {
                this.scrollDone = true;
            }
            if (this.owner.isPointerReleased())
            {
                this.scrollDone = false;
            }
            // Fast scrolling adds 2 steps on each call, on top of the base rate.
            if (this.owner.isHeld( 131072) || this.scrollDone)
            {
                this.scrollTick += 2;
            }
            else if (this.owner.isCancelPressed() || this.owner.isHeld( 262144))
            {
                // Cancel or held skip ends the scroll at once.
                Options.getInstance().apply();
                this.scrollLines = null;
            }
            // 跳过后不再检查滚动结束
            if (this.scrollLines != null && (BaseCanvas.getHeight() >> 2) * 3 - this.scrollSpeed * this.scrollTick + this.scrollLines.length * BaseCanvas.lineHeight() <= BaseCanvas.getHeight() >> 2)
            {
                // The scroll ends when the text block's bottom rises to a quarter of the height.
                // With H 320, 10 lines of 16 pixels and speed 3, 240 - 3t + 160 <= 80 first holds
                // at t = 107.
                Options.getInstance().apply();
                this.scrollLines = null;
            }
        }
        if (this.avatar != null)
        {
            this.avatar.tickAnimation();
        }
    }

    public static void openMenu(final String[] menuItems)
    {
        // menuItems must not be null. Each opening starts with the first item selected.
        DialogView.menuOpen = true;
        DialogView.menuItems = menuItems;
        DialogView.menuCount = menuItems.length;
        DialogView.menuSel = 0;
    }

    public static void drawMenu(final Graphics graphics)
    {
        if (!DialogView.menuOpen)
        {
            return;
        }
        for (int i = 0; i < DialogView.menuCount; ++i)
        {
            // Same row positions as the hit test in tick, but each frame is drawn 180 pixels wide.
            Draw.drawFrame(graphics, (BaseCanvas.getWidth() >> 1) - 90, (BaseCanvas.getHeight() >> 1) - (DialogView.menuCount * (BaseCanvas.charWidth() + 40) >> 1) + i * (BaseCanvas.lineHeight() + 40), 180, BaseCanvas.lineHeight() + 10, 255, 1);
            BitmapFont.drawString(graphics, DialogView.menuItems[i], BaseCanvas.getWidth() >> 1, (BaseCanvas.getHeight() >> 1) - (DialogView.menuCount * (BaseCanvas.charWidth() + 40) >> 1) + 5 + i * (BaseCanvas.lineHeight() + 40), 17, 0);
            if (i == DialogView.menuSel)
            {
                // The selected row gets an outline 2 pixels larger than its frame.
                Draw.drawOutline(graphics, (BaseCanvas.getWidth() >> 1) - 92, (BaseCanvas.getHeight() >> 1) - (DialogView.menuCount * (BaseCanvas.charWidth() + 40) >> 1) + i * (BaseCanvas.lineHeight() + 40), 182, BaseCanvas.lineHeight() + 12, 65280);
            }
        }
    }

    public final void startScroll(final String s)
    {
        // Each '#' in the text starts a new scroll line.
        this.scrollLines = GameUtils.splitString(s, "#");
        this.scrollTick = 0;
        this.scrollSpeed = 3;
        this.scrollDone = false;
    }

    public final boolean drawScroll(final Graphics graphics)
    {
        if (this.scrollLines == null)
        {
            return false;
        }
        Draw.drawAlphaRect(graphics, 0, 0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
        graphics.setClip(10, 20, BaseCanvas.getWidth() - 20, BaseCanvas.getHeight() - 40);
        for (int i = 0; i < this.scrollLines.length; ++i)
        {
            // Line i starts at three quarters of the height and moves up speed * tick pixels, one
            // lineHeight below the line before it.
            BitmapFont.drawString(graphics, this.scrollLines[i], BaseCanvas.getWidth() >> 1, (BaseCanvas.getHeight() >> 2) * 3 - this.scrollSpeed * this.scrollTick + i * BaseCanvas.lineHeight(), 17, 16777215);
        }
        Draw.setScreenClip(graphics);
        // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) pin the two labels to the bottom
        // corners.
        BitmapFont.drawString(graphics, "加速", 0, BaseCanvas.getHeight(), 36, 16777215);
        BitmapFont.drawString(graphics, "跳过", BaseCanvas.getWidth(), BaseCanvas.getHeight(), 40, 16777215);
        return true;
    }
}
