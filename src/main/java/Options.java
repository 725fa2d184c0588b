/*
 * Runs the field's event scripts. It picks a script from the scene tables in one of three ways: by
 * quest state, by a set switch, or by the sprite the player touched. It copies that script and
 * interprets its entries one opcode at a time inside update. Each opcode either acts and advances
 * through nextCommand, jumps, or clears looping and waits. A wait ends when a later update,
 * updateShake or updateWait sees its condition met, or when a dialog or menu calls apply.
 * scriptIndex and looping are the shared cursor that all these paths move, and paint and
 * paintOverlay draw the flashes, sprite sets, fades and highlights the script sets up.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single shared interpreter; its script cursor lives in instance fields, while the flags other
 * screens read are static.
 */
public final class Options extends BaseCanvas implements Actionable {
    private static Options instance;

    /**
     * Created on the first call and reused afterwards, so every screen and dialog that calls this
     * shares one script cursor.
     */
    public static Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    /**
     * Lookup for case 72: index 0 gives 0, and indices 1 to 20 give the single bit 1 << (n - 1),
     * so argument 5 yields 16.
     */
    private int[] bitMasks = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 20};

    /**
     * Set by case 25 to the quest id when that quest's slot 11 is zero.
     */
    public static short currentItem = 0;
    /**
     * Set by case 65: argument 0 turns it on and any other value turns it off.
     */
    public static boolean fastMode;
    /**
     * While true, paint dims the screen and draws the sprites in spriteIds; case 57 sets it and
     * cases 59 and 68 clear it.
     */
    public boolean showSprites = false;
    private short[] spriteIds;
    /**
     * True while the script waits on a dialog, menu, pointer step or path walk; apply clears it
     * before resuming.
     */
    public boolean dialogActive = false;
    /**
     * Filled by case 42, one id per entry following it.
     */
    public static int[] bossIds;
    /**
     * When set, cases 9 and 50 send dialog completion to PlayerInfo instead of this script; case
     * 42 sets it.
     */
    public static boolean bossBattle;
    /**
     * Script positions reached by case 15 and by cases 63, 67 and 74, indexed by a command
     * argument; nothing in this class writes them.
     */
    public static int[] labels = new int[30];
    /**
     * The row is the menu id kept in selection and the column is the argument of case 13; each
     * cell holds a script position.
     */
    public static short[][] jumpTable = new short[50][5];

    /**
     * The running script as copied by loadScript: version is the opcode, indices holds the numeric
     * arguments and names holds the text arguments.
     */
    private ResourceTable[] script;

    /**
     * Position of the entry being run; cases 11, 30, 42 and 57 read the entries right after it as
     * their data.
     */
    public int scriptIndex = 0;
    /**
     * True while update's command loop may keep running; every waiting command sets it false and
     * nextCommand sets it true again.
     */
    private boolean looping = false;

    /**
     * Called by the command cases and by every wait that finishes in update, updateShake,
     * updateWait or apply. Clearing awaitingAction stops a finished Walker move from advancing the
     * script a second time.
     */
    public void nextCommand() {
        this.scriptIndex++;
        this.looping = true;
        this.awaitingAction = false;
    }

    /**
     * Steps over the current entry and the one after it, as case 41 does when the purchase is
     * already unlocked.
     */
    public void skipCommand() {
        this.scriptIndex += 2;
        this.looping = true;
        this.awaitingAction = false;
    }

    /**
     * Resumes the script after the dialog, menu, scroll, HUD step or path walk it waited for. A
     * menu choice first jumps to its branch marker, which nextCommand then steps past.
     */
    public void apply() {
        // Cleared before the script resumes; the next waiting command sets it again if it needs
        // it.
        this.dialogActive = false;
        // A menu choice replaces scriptIndex with the branch position. It is reset to -1 so that a
        // later apply without a menu just steps forward.
        if (this.selectedItem >= 0) {
            this.scriptIndex = this.selectedItem;
            this.selectedItem = -1;
        }
        nextCommand();
    }

    /**
     * Entry index of the branch picked in the last menu (case 11), set by DialogView; -1 when none.
     */
    public int selectedItem = -1;

    /**
     * Menu id stored by case 11 and used as the jumpTable row when case 13 branches.
     */
    public static int selection = 0;

    /**
     * While true, finished timed events stay on screen instead of advancing the script. Case 52
     * with argument 5 at zero sets it, and so does any 52 entry scheduled by case 30.
     */
    private static boolean waitForScene = false;


    /**
     * Set by cases 4 and 5 so that update advances once Walker reports the move finished.
     */
    private boolean awaitingAction = false;

    /**
     * Set by case 60; nothing in this class clears it.
     */
    public static boolean hideParty = false;

    /**
     * Battle and feature switches read by the battle, field and purchase screens.
     */
    public static boolean itemsLocked;
    public static boolean scriptedBattle;
    public static boolean extended;
    public static boolean unlockAll;
    public static boolean featureLocked;
    public static boolean soundOn;
    public static boolean saveRequested;

    /**
     * Ticks left in the countdown started by case 30. While it is above zero it fires the
     * scheduled rows, and when it ends it advances the script.
     */
    private int pendingCount = 0;
    /**
     * One row per entry scheduled by case 30; the last element of each row holds the pendingCount
     * value at which the row fires.
     */
    private int[][] triggers = null;
    /**
     * Opcode of each scheduled row (31, 32, 34 or 52); rows of any other opcode stay 0 and fire
     * nothing.
     */
    private int[] triggerTypes = null;
    /**
     * Sprite id and timer argument of each scheduled opcode-31 entry, checked on every countdown
     * tick to hide the sprite again; there is room for 20.
     */
    private short[][] triggerPairs = new short[20][2];
    private int triggerCount = 0;


    /**
     * Rows of the sprite group started by startTimedEvents, or null when none runs; each row is
     * the entry's values plus an appended done flag.
     */
    private short[][] timedEvents;
    /**
     * Ticks since startTimedEvents; a row starts moving once this reaches its first value.
     */
    private short eventTick = 0;

    /**
     * colorPair alternates each tick through flashTicks % 2 in paint, giving a flash between two
     * colors until flashTicks reaches 0.
     */
    public static int[] colorPair = new int[2];
    public static int flashTicks = 0;
    /**
     * Palette indexed by the color arguments of setColors and setHighlight.
     */
    private int[] colors = {0xff0000, 0x000000, 0xFFFFFF, -1};

    /**
     * Called once per tick. It first settles the waits that may finish this tick, each of which
     * calls nextCommand. Then it runs commands until one waits, and finally moves the fade and the
     * timed events. While PathFinder still moves its actor, nothing else here runs, so the whole
     * script stays frozen during a path walk.
     */
    public void update() {
        PathFinder pathFinder = PathFinder.getInstance();
        if (pathFinder.moveAlong(FieldScene.getInstance().getMoveRange())) {
            return;
        }
        // Move started by case 18 or 20; the script advances on the tick the sprite reaches its
        // target.
        if (this.moving) {
            if (GameData.sprites[this.targetSprite].
                    stepTowards(this.moveSpeed, this.targetX, this.targetY)) {
                this.moving = false;
                nextCommand();
            }
        }

        // Delay from case 21. Setting the counter to -1 on expiry keeps it out of both branches
        // until the next delay starts, so the script advances only once.
        if (this.delayTicks > 0) {
            this.delayTicks--;
            if (this.delayTicks == 0) {
                this.delayTicks = -1;
                nextCommand();
            }
        }
        // A row fires when its stored value equals pendingCount, checked before the decrement.
        // With pendingCount 30, an entry at offset 10 is stored as 20 and fires on the eleventh
        // update.
        if (this.pendingCount > 0) {
            for (int i = 0; i < this.triggers.length; i++) {
                if (this.pendingCount == this.triggers[i][this.triggers[i].length - 1]) {

                    switch (this.triggerTypes[i]) {
                        // Shows the sprite at the given position and frame; its triggerPairs entry
                        // hides it again once its timer elapses.
                        case 31:
                            GameData.sprites[this.triggers[i][0]].setVisible(true);
                            GameData.sprites[this.triggers[i][0]].setPosition(this.triggers[i][1], this.triggers[i][2]);
                            GameData.sprites[this.triggers[i][0]].setFrame((byte) this.triggers[i][3], (byte) -1, true);
                            break;
                        case 32:
                            setColors(this.triggers[i][0], this.triggers[i][1], this.triggers[i][2]);
                            break;
                        case 34:
                            startShake(this.triggers[i][0], this.triggers[i][1], this.triggers[i][2]);
                            break;
                    }
                }
            }
            this.pendingCount--;
            // Every scheduled sprite whose timer has elapsed is hidden, checked on each countdown
            // tick.
            for (int i = 0; i < this.triggerCount; i++) {
                if (GameData.sprites[this.triggerPairs[i][0]].isTimerElapsed(this.triggerPairs[i][1])) {
                    GameData.sprites[this.triggerPairs[i][0]].setVisible(false);
                }
            }
            // flashTicks is reset here so a flash begun by a trigger cannot outlast the countdown.
            if (this.pendingCount == 0) {
                this.triggerCount = 0;
                this.flashTicks = 0;
                // Dropping the timed events ends a group held by waitForScene. nextCommand then
                // lands on the first scheduled entry, and opcodes 31, 32 and 34 simply advance
                // when the loop reaches them.
                this.timedEvents = null;
                nextCommand();
            }
        }
        // A countdown or flash started by case 51 finishes when flashTicks reaches 0, and
        // pendingWait then advances.
        if (this.flashTicks > 0) {
            this.flashTicks--;
        }
        if (this.pendingWait && this.flashTicks == 0) {
            nextCommand();
            this.pendingWait = false;
        }
        // Highlight duration from cases 71 and 78 runs down here; paintOverlay stops drawing it at
        // zero.
        if (this.highlight[5] > 0) {
            this.highlight[5]--;
        }


        // Hides a finished toast and advances the script; a toast stays up while any dialog is
        // active.
        waitForSprite(GameScreen.getInstance().topBar);
        waitForSprite(GameScreen.getInstance().bottomBar);
        // The Walker move started by case 4 or 5 has ended.
        if (this.awaitingAction && Walker.getInstance().isFinished()) {
            nextCommand();
        }
        // Run script commands until one of them has to wait.
        while (this.looping && !GameFlags.active) {
            int i;
            int j;

            // Every case must advance, jump or clear looping before it breaks, otherwise the loop
            // would run the same entry again. Cases 42 and 46 return instead, which skips this
            // tick's fade and timed-event step.
            switch (this.script[this.scriptIndex].version) {
                case 16:
                    // updateShake advances the script when this shake ends, but only once no
                    // countdown is running.
                    startShake(this.script[this.scriptIndex].indices[0],
                            this.script[this.scriptIndex].indices[1], this.script[this.scriptIndex].indices[2]);
                    this.waitingShake = true;
                    this.looping = false;
                    break;

                case 8:
                    // End of script: input is unlocked, the path stops and the state becomes 19.
                    // The party is then gathered on the leader, with sprite 2 kept hidden while
                    // flying.
                    if (Hud.getInstance().input != null) {
                        Hud.getInstance().input.locked = false;
                    }
                    PathFinder.getInstance().stop();
                    this.dialogActive = false;
                    this.looping = false;
                    GameScreen.getInstance().setState(
                            (byte) 19);
                    // partySize is the last valid index, so this loop covers partySize + 1
                    // members, each placed on the leader at partyOrder[0].
                    for (i = 0; i <= FieldScene.partySize; i++) {
                        GameData.sprites[FieldScene.partyOrder[i]].
                                setPosition(GameData.sprites[FieldScene.partyOrder[0]].getX(), GameData.sprites[FieldScene.partyOrder[0]].getY());
                        if (FieldScene.partyOrder[i] != 2 || !FieldScene.flyMode)
                            GameData.sprites[FieldScene.partyOrder[i]].setVisible(true);
                    }
                    PathFinder.getInstance().setActor(GameData.
                            sprites[FieldScene.partyOrder[0]]);
                    Walker.getInstance().
                            startFollow(GameData.sprites[FieldScene.partyOrder[0]],
                                    getWidth(), getHeight(), true);
                    FieldScene.recordHistory();

                    FieldScene.getInstance().cancelAction();
                    GameScreen.getInstance().toastTimer = 20;
                    // Runs after the state change, so a switch-triggered script that starts here
                    // can replace state 19 with 17.
                    runSwitchTriggers();
                    break;

                case 21:
                    // Waits argument 0 ticks with Hud input locked; the countdown in update
                    // advances the script.
                    this.delayTicks = this.script[this.scriptIndex].indices[0];
                    if (Hud.getInstance().input != null) {
                        Hud.getInstance().input.locked = true;

                    }
                    this.looping = false;
                    break;

                case 26:
                    FieldScene.addToParty(this.script[this.scriptIndex].indices[0]);
                    nextCommand();
                    break;
                case 27:
                    FieldScene.removeFromParty(this.script[this.scriptIndex].indices[0]);
                    nextCommand();
                    break;


                case 46:
                    // Clears the switch and returns straight out of update, so the next command
                    // waits for the following tick.
                    Bitset.clearBit((byte) this.script[this.scriptIndex].indices[0]);
                    nextCommand();
                    return;

                case 47:
                    // Sets a switch; runSwitchTriggers reads it when the script ends.
                    Bitset.setBit((byte) this.script[this.scriptIndex].indices[0]);
                    nextCommand();
                    break;
                case 29:
                    // Scroll text; completion comes back through apply.
                    DialogView.getInstance().startScroll(this.script[this.scriptIndex].names[0]);
                    DialogView.getInstance().attach(getInstance());
                    this.looping = false;
                    break;

                case 15:
                    // Jumps to the label position and then steps past the label entry itself.
                    this.scriptIndex = this.labels[this.script[this.scriptIndex].indices[0]];
                    nextCommand();
                    break;
                case 13:
                    // Branches without nextCommand: looping stays true, so the entry at the chosen
                    // position runs next.
                    this.scriptIndex = this.jumpTable[this.selection][this.script[this.scriptIndex].indices[0]];
                    break;

                case 69:
                    // Makes this script the Hud's caller with input locked, then continues without
                    // waiting.
                    Hud.getInstance().setCaller(getInstance());
                    Hud.getInstance().input.locked = true;
                    if (Hud.getInstance().hasPanel()) {
                        Hud.getInstance().setMenu(0);
                    }
                    nextCommand();
                    break;
                case 50:
                    // Dialog type 1. Completion goes to PlayerInfo in a boss battle, to the
                    // unlocked Hud input while the Hud shows, and otherwise to apply.
                    DialogView.getInstance().showDialog((byte) 1, this.script[this.scriptIndex].names[0]);

                    if (this.bossBattle) {
                        DialogView.getInstance().attach(PlayerInfo.getInstance());
                    } else if (Hud.visible) {
                        Hud.getInstance().input.locked = false;
                        DialogView.getInstance().attach(Hud.getInstance().input);
                    } else {
                        DialogView.getInstance().attach(getInstance());
                    }
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                case 63:
                case 67:
                case 74:

                    // Arguments 0 and 1 go through resolveCount and argument 2 is the expected
                    // ordering. When it holds, the script jumps onto the label position itself,
                    // not past it; otherwise it moves on. Arguments 5, 100 and 0 jump when gold
                    // exceeds 100.
                    if (this.compare(this.resolveCount(this.script[this.scriptIndex].indices[0]),
                            this.resolveCount(this.script[this.scriptIndex].indices[1]),
                            this.script[this.scriptIndex].indices[2])) {
                        this.scriptIndex = this.labels[this.script[this.scriptIndex].indices[3]];
                    } else {
                        nextCommand();
                    }
                    break;
                case 59:
                    this.showSprites = false;
                    nextCommand();
                    break;

                case 41:
                    // If already unlocked, this entry and the next are skipped. Otherwise the
                    // purchase screen opens in mode -5 and the script waits.
                    if (PurchaseScreen.isUnlocked(0)) {
                        skipCommand();
                    } else {
                        PurchaseScreen.setMode(-5);
                        this.looping = false;
                    }
                    break;

                case 64:
                    // Starts the fade run in update: a band opens, the image slides in from three
                    // quarters of the width, the band closes, and only then does the script
                    // advance.
                    fadeImage = ImageLoader.loadImage(this.script[this.scriptIndex].indices[0]);
                    this.fading = false;
                    this.fadeX = (getWidth() >> 2) * 3;
                    this.looping = false;
                    break;

                case 38:
                    FieldScene.getInstance().landParty();
                    nextCommand();
                    break;

                case 37:
                    FieldScene.getInstance();
                    // When flight starts, the move is recorded and sprite 2 hidden; the script
                    // advances either way.
                    if (FieldScene.startFlight()) {
                        FieldScene.recordHistory();
                        GameData.sprites[2].setVisible(false);
                    }
                    nextCommand();
                    break;
                case 76:
                    // Shows the sprite and points the camera and PathFinder at it. A screen
                    // position becomes a world position by adding the camera's x or y minus its
                    // offset, and the script waits with dialogActive set.
                    GameData.sprites[this.script[this.scriptIndex].indices[2]].setVisible(true);
                    Walker.getInstance().startFollow(GameData.sprites[this.script[this.scriptIndex].indices[2]],
                            getWidth(), getHeight(), true);
                    PathFinder.getInstance().setActor(GameData.sprites[this.script[this.scriptIndex].indices[2]]);
                    PathFinder.getInstance().findPath(this.script[this.scriptIndex].indices[0] +
                            (Camera.getInstance()).x - Camera.getInstance().offsetX,
                            this.script[this.scriptIndex].indices[1] +
                                    (Camera.getInstance()).y - (Camera.getInstance()).offsetY);
                    this.dialogActive = true;
                    this.looping = false;
                    break;
                case 77:
                    // Puts the Hud slot named by argument 0 into state 2.
                    Hud.setSlotState(this.script[this.scriptIndex].indices[0], 2);
                    nextCommand();
                    break;
                case 72:
                    if (Hud.getInstance().input != null) {
                        // Sets the Hud key state from bitMasks if input exists, then waits.
                        Hud.getInstance().input.setKeyState(this.bitMasks[this.script[this.scriptIndex].indices[0]]);
                    }
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                case 11:
                    // Argument 0 is the menu id kept in selection and argument 1 the number of
                    // choices. The choice texts are the first names of the entries right after
                    // this one, and the pick returns through selectedItem and apply.
                    this.selection = this.script[this.scriptIndex].indices[0];
                    String[] choices = new String[this.script[this.scriptIndex].indices[1]];
                    int m;
                    for (m = 0; m < choices.length; m++) {
                        choices[m] = this.script[this.scriptIndex + m + 1].names[0];
                    }
                    DialogView.openMenu(choices);
                    DialogView.getInstance().attach(getInstance());
                    this.looping = false;
                    break;

                case 44:
                    nextCommand();
                    break;
                case 12:
                case 10:
                    nextCommand();
                    break;
                case 56:
                    // Argument 0 raises the flag numbered by the previous screen state; any other
                    // value raises flag 25.
                    if (this.script[this.scriptIndex].indices[0] == 0) {

                        GameFlags.setFlag(GameScreen.getInstance().getPrevState());
                    } else {
                        GameFlags.setFlag(25);
                    }
                    nextCommand();
                    break;
                case 80:
                    // Zeroes column 1 of the slot's data and releases it from every party member
                    // holding it. It then unbinds all four binding positions of every member.
                    GameData.slotData[this.script[this.scriptIndex].indices[0]][1] = 0;
                    for (m = 0; m <= FieldScene.partySize; m++) {
                        if (FieldScene.equipped[FieldScene.partyOrder[m]] ==
                                this.script[this.scriptIndex].indices[0]) {

                            FieldScene.releaseSlot(FieldScene.equipped[FieldScene.partyOrder[m]]);
                        }
                    }
                    for (m = 0; m <= FieldScene.partySize; m++) {
                        for (j = 0; j < 4; j++)
                            FieldScene.unbindSlot(FieldScene.partyOrder[m],
                                    j);
                    }
                    nextCommand();
                    break;

                case 25:
                    // A quest whose slot 11 is zero becomes currentItem. States 1 and 2 show the
                    // task dialog and wait, while any other state, 0 included, is written directly
                    // and the script continues.
                    if (GameData.quests[(this.script[this.scriptIndex]).indices[0]][11] == 0) {
                        this.currentItem = this.script[this.scriptIndex].indices[0];
                    }
                    if (this.script[this.scriptIndex].indices[1] <= 2 && this.script[this.scriptIndex].indices[1] != 0) {
                        DialogView.getInstance().showTaskState(this.script[this.scriptIndex].indices[0], this.script[this.scriptIndex].indices[1]);
                        DialogView.getInstance().attach(getInstance());
                        this.dialogActive = true;
                        this.looping = false;
                    } else {
                        FieldScene.setQuestState(this.script[this.scriptIndex].indices[0],
                                this.script[this.scriptIndex].indices[1]);
                        nextCommand();
                    }
                    break;
                case 20:
                case 18:
                    // Argument 1 at zero makes the camera follow the sprite, argument 2 other than
                    // -1 sets its frame, and argument 3 is the speed. With five arguments the
                    // target is the current position of the sprite in argument 4; otherwise
                    // arguments 4 and 5 are coordinates. The target is read once here.
                    m = (this.script[this.scriptIndex].indices[0]);
                    if (this.script[this.scriptIndex].indices[1] == 0) {
                        Walker.getInstance().
                                startFollow(GameData.sprites[m], getWidth(), getHeight(), true);
                    }
                    if (this.script[this.scriptIndex].indices[2] != -1) {
                        GameData.sprites[m].setFrame((byte) this.script[this.scriptIndex].indices[2], (byte) -1, true);
                    }
                    if ((this.script[this.scriptIndex].indices.length == 5)) {
                        i = GameData.sprites[this.script[this.scriptIndex].indices[4]].getX();
                        j = GameData.sprites[this.script[this.scriptIndex].indices[4]].getY();
                    } else {
                        i = this.script[this.scriptIndex].indices[4];
                        j = this.script[this.scriptIndex].indices[5];
                    }
                    this.moveSpeed = this.script[this.scriptIndex].indices[3];
                    this.targetX = i;
                    this.targetY = j;
                    this.targetSprite = m;
                    this.moving = true;
                    this.looping = false;
                    break;

                case 42:
                    // Argument 0 counts the following entries, each giving one boss id. The case
                    // returns at once after switching to state 10.
                    this.bossBattle = true;
                    this.bossIds = new int[this.script[this.scriptIndex].indices[0]];
                    for (int n = 0;
                         n < this.bossIds.length; n++) {
                        this.bossIds[n] = this.script[this.scriptIndex + 1 + n].indices[0];
                    }
                    GameScreen.getInstance().setState((byte) 10);
                    PlayerInfo.loadStep = 0;
                    nextCommand();
                    return;
                case 82:
                    // Resets the Hud and detaches its input; the input is unlocked before the
                    // reference is dropped.
                    Hud.getInstance().setCaller(getInstance());
                    Hud.getInstance().reset();
                    Hud.getInstance().input.locked = false;
                    Hud.getInstance().input = null;
                    nextCommand();
                    break;
                case 68:
                    // Reloads resources and raises flag 8, then halts without advancing here.
                    GameScreen.getInstance().initResources();
                    GameFlags.setFlag(8);
                    this.showSprites = false;
                    System.gc();
                    this.looping = false;
                    break;
                case 78:
                    // Places the highlight by row: y is argument 1 plus argument 0 rows of
                    // lineHeight plus 19. With lineHeight 16, row 2 and base 10, y is 61; argument
                    // 5 picks the color and argument 6 times 10 gives the duration.
                    setHighlight(this.script[this.scriptIndex].indices[5],
                            this.script[this.scriptIndex].indices[2],
                            this.script[this.scriptIndex].indices[1] +
                                    this.script[this.scriptIndex].indices[0] *
                                            lineHeight() + 19,
                            this.script[this.scriptIndex].indices[3],
                            this.script[this.scriptIndex].indices[4],
                            this.script[this.scriptIndex].indices[6] * 10);
                    i = lineHeight();
                    nextCommand();
                    break;
                case 79:
                    if (Hud.getInstance().input != null) {
                        // Uses the same row arithmetic for the Hud pointer, then waits.
                        Hud.getInstance().input.setPointerX(this.script[this.scriptIndex].indices[0]);
                        Hud.getInstance().input.setPointerY(this.script[this.scriptIndex].indices[1] +
                                this.script[this.scriptIndex].indices[2] * lineHeight() + 19);
                    }
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                // While the top-bar toast still shows, the script steps back an entry and waits:
                // the toast's end (waitForSprite above) advances it onto this command again.
                case 17:
                    if (waitForSprite(GameScreen.getInstance().topBar)) {
                        this.scriptIndex--;
                        this.looping = false;
                        break;
                    }
                    // Shows the sprite with the given frame and position; updateWait advances when
                    // its animation is done.
                    i = this.script[this.scriptIndex].indices[0];
                    GameData.sprites[i].setVisible(true);
                    GameData.sprites[i].setFrame((byte) this.script[this.scriptIndex].indices[1], (byte) -1, true);
                    GameData.sprites[i].setPosition(this.script[this.scriptIndex].indices[2],
                            this.script[this.scriptIndex].indices[3]);
                    this.targetSprite = i;
                    this.waitingSprite = true;
                    this.looping = false;
                    break;
                case 81:
                    // Argument 0 at zero turns the tutorial on; any other value turns it off.
                    Hud.tutorialActive = (this.script[this.scriptIndex].indices[0] == 0);
                    nextCommand();
                    break;
                case 19:
                    (GameData.sprites[this.script[this.scriptIndex].indices[0]]).setVisible(false);
                    // Argument 1 at zero shows toast frame 0 twenty pixels above the now hidden
                    // sprite and waits for it to end; otherwise the script continues.
                    if (this.script[this.scriptIndex].indices[1] == 0) {
                        showToastAt((GameData.sprites[this.script[this.scriptIndex].indices[0]]).
                                        getX(), (GameData.sprites[this.script[this.scriptIndex].indices[0]]).getY() - 20,
                                (byte) 0);
                        this.looping = false;
                    } else {
                        nextCommand();
                    }
                    break;

                case 23:
                case 22:
                    // Two arguments anchor the toast on a sprite and three give coordinates; the
                    // frame is the last argument either way, and waitForSprite advances once it
                    // ends.
                    if ((this.script[this.scriptIndex].indices.length == 2)) {
                        showToastAt((GameData.sprites[this.script[this.scriptIndex].indices[0]]).getX(),
                                (GameData.sprites[this.script[this.scriptIndex].indices[0]]).getY(),
                                (byte) this.script[this.scriptIndex].indices[1]);
                    } else {
                        showToastAt(this.script[this.scriptIndex].indices[0],
                                this.script[this.scriptIndex].indices[1],
                                (byte) this.script[this.scriptIndex].indices[2]);
                    }
                    this.looping = false;
                    break;

                case 39:
                    // If the previous entry was a scroll (29), state 11 is set directly; otherwise
                    // flag 11 is raised. The target stage and entry point are stored for
                    // GameScreen and the script halts.
                    if ((this.script[this.scriptIndex - 1]).version == 29) {

                        GameScreen.getInstance().
                                setState((byte) 11);
                    } else {
                        GameFlags.setFlag(11);
                    }
                    GameScreen.stage = this.script[this.scriptIndex].indices[0];
                    GameScreen.stageIndex = this.script[this.scriptIndex].indices[1];
                    GameScreen.entryX = this.script[this.scriptIndex].indices[2];
                    GameScreen.entryY = this.script[this.scriptIndex].indices[3];
                    GameScreen.lastSelected = -1;
                    this.looping = false;
                    break;

                case 49:
                    (GameData.sprites[this.script[this.scriptIndex].indices[0]]).setFrame((byte) this.script[this.scriptIndex].indices[1], (byte) -1, true);
                    (GameData.sprites[this.script[this.scriptIndex].indices[0]]).setVisible(true);
                    nextCommand();
                    break;

                case 66:
                    nextCommand();
                    break;

                case 5:
                    // Follows the sprite at the given speed; update advances once Walker finishes.
                    Walker.getInstance().setSpeed(this.script[this.scriptIndex].indices[1]);
                    Walker.getInstance().startFollow(GameData.sprites[this.script[this.scriptIndex].indices[0]],
                            getWidth(), getHeight(), false);
                    this.awaitingAction = true;
                    this.looping = false;
                    break;
                case 57:
                    // Lists the sprites from the entries after this one, with argument 0 as their
                    // count. It also starts a flash lasting that same count in ticks, with palette
                    // color 0 on both phases.
                    this.showSprites = true;
                    this.spriteIds = new short[this.script[this.scriptIndex].indices[0]];
                    for (int n = 0; n < this.spriteIds.length; n++) {
                        this.spriteIds[n] = this.script[this.scriptIndex + 1 + n].indices[0];
                    }
                    setColors(this.script[this.scriptIndex].indices[0], 0, 0);
                    nextCommand();
                    break;
                case 24:
                    // bottomBar is placed 15 pixels left of and 55 above the sprite; waitForSprite
                    // advances after its animation ends.
                    i = (GameData.sprites[this.script[this.scriptIndex].indices[0]]).getX() - 15;
                    j = (GameData.sprites[this.script[this.scriptIndex].indices[0]]).getY() - 55;
                    byte frame = (byte) this.script[this.scriptIndex].indices[1];
                    GameScreen.getInstance().bottomBar.setPosition(i, j);
                    GameScreen.getInstance().bottomBar.setFrame(frame, (byte) 0, true);
                    GameScreen.getInstance().bottomBar.setVisible(true);
                    this.looping = false;
                    break;

                case 45:
                    // Halts without advancing; only an outside call to nextCommand or apply
                    // resumes the script.
                    this.looping = false;
                    break;

                case 35:
                    // Stacks every member on the leader's position.
                    for (i = 0; i <= FieldScene.partySize; i++) {
                        GameData.sprites[FieldScene.partyOrder[i]].
                                setPosition(GameData.sprites[FieldScene.partyOrder[0]].getX(), GameData.sprites[FieldScene.partyOrder[0]].getY());
                    }

                    nextCommand();
                    break;

                case 36:
                    // Lines the party up 10 pixels apart to the right of the leader: with the
                    // leader at x 100 and partySize 2, x is 100, 110 and 120.
                    for (i = 0; i <= FieldScene.partySize; i++) {
                        GameData.sprites[FieldScene.partyOrder[i]].
                                setPosition((GameData.sprites[FieldScene.partyOrder[0]].getX() + i * 10),
                                        (GameData.sprites[FieldScene.partyOrder[0]].getY()));
                    }

                    nextCommand();
                    break;

                case 61:
                    // Unlocks the entry and shows its star name under a fixed title, then waits
                    // for apply.
                    FieldScene.unlockEntry(this.script[this.scriptIndex].indices[0]);
                    DialogView.getInstance().showPair("获得星宿",
                            "" + GameData.starNames[this.script[this.scriptIndex].indices[0]]);
                    DialogView.getInstance().attach(getInstance());
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                case 65:
                    if (this.script[this.scriptIndex].indices[0] == 0) {
                        this.fastMode = true;
                    } else {
                        this.fastMode = false;
                    }
                    nextCommand();
                    break;
                case 40:
                    // Shows the reward dialog for the three arguments, with apply as its listener.
                    this.dialogActive = true;
                    DialogView.getInstance().attach(getInstance());
                    DialogView.getInstance().applyReward(-1, this.script[this.scriptIndex].indices[0],
                            this.script[this.scriptIndex].indices[1], this.script[this.scriptIndex].indices[2]);
                    this.looping = false;
                    break;
                case 1:
                    nextCommand();
                    break;
                case 0:
                    nextCommand();
                    break;

                case 53:
                    nextCommand();
                    break;
                case 30:
                    // Schedule the following commands to fire as the countdown runs down.
                    this.pendingCount = this.script[this.scriptIndex].indices[0];
                    // Argument 0 is the countdown length and argument 1 the number of following
                    // entries to schedule.
                    int total = this.script[this.scriptIndex].indices[1];
                    this.triggers = new int[total][];
                    this.triggerTypes = new int[total];
                    for (i = 0; i < total; i++) {
                        ResourceTable command = this.script[i + this.scriptIndex + 1];
                        // An opcode-31 entry gives six values, the last being its tick offset.
                        // That slot is rewritten as pendingCount minus the offset so it can be
                        // compared directly.
                        if (command.version == 31) {
                            this.triggerTypes[i] = 31;
                            this.triggers[i] = new int[6];
                            this.triggerPairs[this.triggerCount][0] = command.indices[0];
                            this.triggerPairs[this.triggerCount][1] = command.indices[4];
                            this.triggerCount++;
                            for (j = 0; j < command.indices.length; j++) {
                                this.triggers[i][j] = command.indices[j];
                            }
                            this.triggers[i][this.triggers[i].length - 1] =
                                    this.pendingCount - this.triggers[i][this.triggers[i].length - 1];
                        } else if (command.version != 32 && command.version != 34) {
                            // A 52 entry starts its sprite group now and holds it until the
                            // countdown ends.
                            if (command.version == 52) {
                                waitForScene = true;
                                this.triggerTypes[i] = 52;
                                this.triggers[i] = new int[4];
                                startTimedEvents(i + this.scriptIndex + 1);
                            } else {
                                // Other opcodes get a zeroed row; its fire value of 0 is never
                                // compared, because rows are checked only while pendingCount is
                                // above zero.
                                this.triggers[i] = new int[4];
                            }
                        } else {
                            if (command.version == 32) {
                                this.triggerTypes[i] = 32;
                            } else {
                                this.triggerTypes[i] = 34;
                            }
                            // Opcodes 32 and 34 carry three arguments and their offset in slot 3,
                            // rewritten the same way.
                            this.triggers[i] = new int[4];
                            for (j = 0; j < command.indices.length; j++) {
                                this.triggers[i][j] = command.indices[j];
                            }
                            this.triggers[i][this.triggers[i].length - 1] =
                                    this.pendingCount - this.triggers[i][this.triggers[i].length - 1];
                        }
                    }
                    this.looping = false;
                    break;
                case 51:
                    // Flash for argument 0 ticks between two palette colors; update advances once
                    // flashTicks reaches zero.
                    setColors(this.script[this.scriptIndex].indices[0],
                            this.script[this.scriptIndex].indices[1],
                            this.script[this.scriptIndex].indices[2]);
                    this.pendingWait = true;
                    this.looping = false;
                    break;

                case 52:
                    // Argument 5 at zero only sets waitForScene and continues. Otherwise the group
                    // starts from this entry and updateTimedEvents advances once every row
                    // arrives.
                    if (this.script[this.scriptIndex].indices[5] == 0) {
                        waitForScene = true;
                        nextCommand();
                    } else {
                        waitForScene = false;
                        startTimedEvents(this.scriptIndex);
                        this.looping = false;
                    }
                    break;

                case 60:
                    this.hideParty = true;
                    nextCommand();
                    break;

                case 48:
                    // Adds argument 1 to the counter named by argument 0.
                    Counters.values[this.script[this.scriptIndex].indices[0]] +=
                            this.script[this.scriptIndex].indices[1];
                    nextCommand();
                    break;

                case 58:
                case 14:
                case 28:
                // These also cover entries already handled by case 30 when the loop steps onto
                // them.
                case 31:
                case 32:
                    nextCommand();
                    break;

                case 73:
                    // Raises the member's level to at least the argument, refreshing and resetting
                    // its stats; a lower or equal value changes nothing.
                    if (FieldScene.levels[this.script[this.scriptIndex].indices[0]] <
                            this.script[this.scriptIndex].indices[1]) {
                        FieldScene.levels[this.script[this.scriptIndex].indices[0]] =
                                this.script[this.scriptIndex].indices[1];
                        FieldScene.refreshStats(this.script[this.scriptIndex].indices[0]);
                        FieldScene.resetStats(this.script[this.scriptIndex].indices[0]);
                    }
                    nextCommand();
                    break;

                case 75:
                    // Dialog type 7 with no text, answered through apply.
                    DialogView.getInstance().showDialog((byte) 7, null);
                    DialogView.getInstance().attach(getInstance());
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                case 62: {
                    // Category 10 removes gold, 11 removes fame, and any other category removes an
                    // item. Either the loss or the shortage is shown, and the script waits for
                    // apply in both cases.
                    DialogView.getInstance().attach(getInstance());
                    switch ((this.script[this.scriptIndex]).indices[0]) {
                        case 10: {
                            if (FieldScene.addGold(-this.script[this.scriptIndex].indices[2])) {
                                DialogView.getInstance().showPair("失去金钱",
                                        (this.script[this.scriptIndex].indices[2]) + "");
                            } else {
                                DialogView.getInstance().showDialog((byte) 3, "金钱不足");
                            }
                            break;
                        }
                        case 11: {
                            if (FieldScene.addFame(-this.script[this.scriptIndex].indices[2])) {
                                DialogView.getInstance().showPair("失去星石",
                                        (this.script[this.scriptIndex].indices[2]) + "");
                            } else {
                                DialogView.getInstance().showDialog((byte) 3, "星石不足");
                            }
                            break;
                        }

                        default: {
                            // The item id is the category times 100 plus argument 1 mod 100:
                            // category 3 and argument 105 give 305, whose name is
                            // itemInfo[3][5][0].
                            i = (this.script[this.scriptIndex].indices[0] * 100 + this.script[this.scriptIndex].indices[1] % 100);
                            if (FieldScene.consumeItem(i, this.script[this.scriptIndex].indices[2], -1)) {
                                DialogView.getInstance().showPair("失去物品", ((GameData.itemInfo)[
                                        i / 100])[i % 100][0] + "x" + this.script[this.scriptIndex].indices[2]);
                            } else {
                                DialogView.getInstance().showDialog((byte) 3, "物品不足");
                            }
                            break;
                        }
                    }
                    this.dialogActive = true;
                    this.looping = false;
                    break;
                }

                case 34:
                    nextCommand();
                    break;
                case 70:
                    // Moves the Hud pointer to raw coordinates, then waits.
                    if (Hud.getInstance().input != null) {
                        Hud.getInstance().input.setPointerX(this.script[this.scriptIndex].indices[0]);
                        Hud.getInstance().input.setPointerY(this.script[this.scriptIndex].indices[1]);
                    }
                    this.dialogActive = true;
                    this.looping = false;
                    break;

                case 9: {
                    // The listener is chosen as in case 50; the dialog takes its two names and
                    // argument 1.
                    if (this.bossBattle) {
                        DialogView.getInstance().attach(PlayerInfo.getInstance());
                    } else if (Hud.visible) {
                        Hud.getInstance().input.locked = false;
                        DialogView.getInstance().attach(Hud.getInstance().input);
                    } else {
                        DialogView.getInstance().attach(getInstance());
                    }

                    DialogView.getInstance().startDialog(this.script[this.scriptIndex].names[0],
                            this.script[this.scriptIndex].names[1],
                            this.script[this.scriptIndex].indices[1]);
                    this.dialogActive = true;
                    this.looping = false;
                    break;
                }

                case 4:
                    // Walks to arguments 0 and 1 at the speed in argument 2; update advances once
                    // Walker finishes.
                    Walker.getInstance().setSpeed(this.script[this.scriptIndex].indices[2]);
                    Walker.getInstance().start(this.script[this.scriptIndex].indices[0],
                            this.script[this.scriptIndex].indices[1], getWidth(),
                            getHeight(), false);
                    this.awaitingAction = true;
                    this.looping = false;
                    break;
                case 71:
                    // Highlight at raw coordinates, with argument 0 as the color and argument 5
                    // times 10 as the duration.
                    setHighlight(this.script[this.scriptIndex].indices[0],
                            this.script[this.scriptIndex].indices[1],
                            this.script[this.scriptIndex].indices[2],
                            this.script[this.scriptIndex].indices[3],
                            this.script[this.scriptIndex].indices[4],
                            this.script[this.scriptIndex].indices[5] * 10);
                    nextCommand();
                    break;

                case 2:
                    nextCommand();
                    break;

                case 6:
                    nextCommand();
                    break;
            }
        }
        // The opening phase grows the band 2 pixels a tick to half the image height, then slides
        // the image 40 pixels a tick. Starting from 180 on a 240-wide screen, it reaches zero in
        // five ticks. The closing phase shrinks the band 3 pixels a tick and advances when it is
        // gone.
        if (fadeImage != null) {
            if (this.fading) {
                this.fadeHeight -= 3;
                if (this.fadeHeight <= 0) {
                    this.fading = false;
                    fadeImage = null;
                    nextCommand();
                }
            } else {
                this.fadeHeight += 2;
                if (this.fadeHeight >= fadeImage.getHeight() >> 1) {
                    this.fadeX -= 40;
                    this.fadeHeight -= 2;
                    if (this.fadeX <= 0) {
                        this.fading = true;
                        this.fadeX = 0;
                    }
                }
            }
        }
        // Runs after the command loop, so a group started this tick takes its first step now.
        updateTimedEvents();
    }


    /**
     * Slots: 0 color, 1 x, 2 y, 3 width, 4 height, 5 ticks left.
     */
    private int[] highlight = new int[10];

    private void setHighlight(int color, int x, int y, int width, int height, int duration) {
        this.highlight[0] = this.colors[color];
        this.highlight[1] = x;
        this.highlight[2] = y;
        this.highlight[3] = width;
        this.highlight[4] = height;
        this.highlight[5] = duration;
    }

    /**
     * The coordinates are ignored; zeroing the duration stops the blink at once.
     */
    public void hideHighlight(int x, int y) {
        this.highlight[5] = 0;
    }

    /**
     * Both colors are palette indices; paint alternates them each tick while flashTicks counts
     * down.
     */
    private void setColors(int duration, int colorA, int colorB) {
        flashTicks = duration;
        colorPair[0] = this.colors[colorA];
        colorPair[1] = this.colors[colorB];
    }

    /**
     * The flash layer is drawn every frame and shows colorPair[0] once flashTicks is 0. spriteIds
     * must be set whenever showSprites is true, which case 57 ensures, and timed-event sprites are
     * painted on top until their group is cleared.
     */
    public void paint(Graphics g) {
        Draw.drawAlphaRect(g, colorPair[flashTicks % 2],
                0, 0, getWidth(), getHeight());
        if (this.showSprites) {
            Draw.drawAlphaRect(g, 0, 0, 0, getWidth(), getHeight());


            for (int j = 0; j < this.spriteIds.length; j++) {
                GameData.sprites[this.spriteIds[j]].paint(g);
            }
        }

        if (this.timedEvents != null) {
            for (int j = 0; j < this.timedEvents.length; j++) {
                GameData.sprites[this.timedEvents[j][1]].paint(g);
            }
        }
    }

    private boolean fading = false;
    private int fadeHeight = 0;
    private static Image fadeImage;
    private int fadeX = 0;

    /**
     * The band is twice fadeHeight tall and centered vertically. The clip's left edge is fadeX
     * minus the image width but never less than a quarter of the screen, so the image emerges from
     * that edge.
     */
    public void paintOverlay(Graphics g) {
        if (fadeImage != null) {
            Draw.drawAlphaRect(g, 0, 0, (getHeight() >> 1) -
                    this.fadeHeight, getWidth(), this.fadeHeight << 1);
            int clipX;
            if (this.fadeX - fadeImage.getWidth() < (getWidth() >> 2)) {
                clipX = getWidth() >> 2;
            } else {
                clipX = this.fadeX - fadeImage.getWidth();
            }
            g.setClip(clipX, (getHeight() >> 1) -
                    this.fadeHeight, fadeImage.getWidth(), this.fadeHeight << 1);
            Draw.drawImage(g, fadeImage, 0, this.fadeX, getHeight() >> 1, 10);
            // Restores the full-screen clip so later drawing is not cut to the band.
            Draw.setScreenClip(g);
        }
        // A set highlight blinks, drawn on 3 of every 8 ticks (ticks % 8 of 5, 6 or 7) while its
        // duration, counted down a tick at a time in update, is above zero.
        if (this.highlight[5] > 0 &&
                Clock.ticks % 8 > 4) {

            g.setColor(this.highlight[0]);
            // Drawn twice, one pixel apart horizontally, for a thicker outline.
            g.drawRect(this.highlight[1], this.highlight[2],
                    this.highlight[3], this.highlight[4]);
            g.drawRect(this.highlight[1] + 1, this.highlight[2],
                    this.highlight[3], this.highlight[4]);
        }
    }

    /**
     * Scans the scenes for opcode-0 headers, whose argument 0 counts the requirement entries after
     * them. The first header whose requirements hold loads its script and starts the walker at
     * arguments 1 and 2. If none matches, the party is regrouped on the leader instead.
     */
    public void startAutoScript() {
        int trigger;

        GameFlags.setFlag(19);

        for (int i = 0; i < GameData.scenes.length; i++) {


            for (int j = 0; j < GameData.scenes[i].entries.length; j++) {
                if ((GameData.scenes[i].entries[j].version == 0)) {
                    short[][] entries = new short[GameData.scenes[i].entries[j].indices[0]][2];
                    for (trigger = 0; trigger < entries.length; trigger++) {
                        entries[trigger][0] = GameData.scenes[i].entries[j + trigger + 1].indices[0];
                        entries[trigger][1] = GameData.scenes[i].entries[j + trigger + 1].indices[1];
                    }
                    if (checkRequirements(entries)) {
                        // Flight ends for the script, and each member's frame is reduced mod 4.
                        FieldScene.flyMode = false;

                        for (trigger = 0; trigger <= FieldScene.partySize; trigger++) {
                            GameData.sprites[FieldScene.partyOrder[trigger]].
                                    setFrame((short) (GameData.sprites[FieldScene.partyOrder[trigger]].animator.getFrame() % 4),
                                            (byte) -1, true);
                        }

                        loadScript(GameData.scenes[i].entries, j, true);
                        Walker.getInstance().start(GameData.scenes[i].entries[j].indices[1],
                                GameData.scenes[i].entries[j].indices[2],
                                getWidth(), getHeight(), true);
                        GameScreen.getInstance().toastTimer = 20;
                        return;
                    }
                }
            }
            // Reached only on the last scene after no script has started, so the regrouping runs
            // once; with no scenes, neither path runs.
            if (i == GameData.scenes.length - 1) {
                if (FieldScene.flyMode) {

                    FieldScene.getInstance();
                    FieldScene.startFlight();
                }
                for (trigger = 0; trigger <= FieldScene.partySize; trigger++) {
                    GameData.sprites[FieldScene.partyOrder[trigger]].
                            setPosition(GameData.sprites[FieldScene.partyOrder[0]].getX(),
                                    GameData.sprites[FieldScene.partyOrder[0]].getY());
                    GameData.sprites[FieldScene.partyOrder[trigger]].
                            setFrame(GameData.sprites[FieldScene.partyOrder[0]].animator.getFrame(), (byte) -1, true);

                    if (FieldScene.partyOrder[trigger] == 2 && FieldScene.flyMode) {
                        GameData.sprites[FieldScene.partyOrder[trigger]].setVisible(false);
                    } else {
                        GameData.sprites[FieldScene.partyOrder[trigger]].setVisible(true);
                    }
                }

                Walker.getInstance().startFollow(GameData.sprites[FieldScene.partyOrder[0]],
                        getWidth(), getHeight(), true);
                FieldScene.recordHistory();
            }
        }
    }

    /**
     * Opcode-2 headers name a switch in argument 0 and their requirement count in argument 1,
     * unlike opcodes 0 and 1, which keep the count in argument 0. The first match whose
     * requirements hold regroups the party and starts its script.
     */
    public void activateByte(byte b) {
        for (int i = 0; i < GameData.scenes.length; i++) {
            for (int j = 0; j < GameData.scenes[i].entries.length; j++) {
                if ((GameData.scenes[i].entries[j].version == 2) && Bitset.isSet(b)) {
                    if ((GameData.scenes[i].entries[j].indices[0] == b)) {
                        short[][] entries = new short[GameData.scenes[i].entries[j].indices[1]][2];
                        for (int k = 0; k < entries.length; k++) {
                            entries[k][0] = GameData.scenes[i].entries[j + k + 1].indices[0];
                            entries[k][1] = GameData.scenes[i].entries[j + k + 1].indices[1];
                        }
                        if (checkRequirements(entries)) {

                            FieldScene.getInstance();
                            FieldScene.regroupParty();
                            GameScreen.getInstance().toastTimer = 20;
                            loadScript(GameData.scenes[i].entries, j, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches are set only by scripts (case 47), so the end of a script (case 8) starts the
     * first switch-triggered script (opcode 2) whose switch is set.
     */
    private void runSwitchTriggers() {
        for (int b = 0; b < 128; b++) {
            if (Bitset.isSet(b)) {
                activateByte((byte) b);
                // Stops once the screen reaches state 17, which loadScript sets when a script
                // starts.
                if (GameScreen.getInstance().getState() == 17) {
                    return;
                }
            }
        }
    }

    /**
     * Starts the first opcode-1 script whose argument 1 equals the index of the sprite last hit.
     * It returns true when one started and false when nothing touched matches or the requirements
     * fail.
     */
    public boolean tryActivate() {
        for (int i = 0; i < GameData.scenes.length; i++) {
            for (int j = 0; j < GameData.scenes[i].entries.length; j++) {
                if ((GameData.scenes[i].entries[j].version == 1) &&
                        Collision.hitSprite != null &&
                        GameData.scenes[i].entries[j].indices[1] == Collision.hitIndex) {
                    short[][] entries = new short[GameData.scenes[i].entries[j].indices[0]][2];
                    for (int k = 0; k < entries.length; k++) {
                        entries[k][0] = GameData.scenes[i].entries[j + k + 1].indices[0];
                        entries[k][1] = GameData.scenes[i].entries[j + k + 1].indices[1];
                    }
                    if (checkRequirements(entries)) {

                        FieldScene.getInstance();
                        FieldScene.regroupParty();
                        GameScreen.getInstance().toastTimer = 20;
                        loadScript(GameData.scenes[i].entries, j, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * System.arraycopy copies only references, so the entries stay shared with the scene.
     * Execution begins one past the header at fromIndex, and forceField raises flag 17 instead of
     * switching to state 17 at once.
     */
    private void loadScript(ResourceTable[] resourceTables, int fromIndex, boolean forceField) {
        GameScreen.dragActive = false;
        this.script = new ResourceTable[resourceTables.length];
        System.arraycopy(resourceTables, 0, this.script, 0, resourceTables.length);
        this.scriptIndex = fromIndex;
        nextCommand();
        if (forceField) {
            GameFlags.setFlag(17);
        } else {
            GameScreen.getInstance().setState((byte) 17);
        }
    }

    /**
     * Each pair is a quest id and the value its slot 0 must equal, and every pair must hold: {{4,
     * 2}} passes only when quests[4][0] is 2. An empty list passes.
     */
    public static boolean checkRequirements(short[][] entries) {
        if (entries.length == 0) {
            return true;
        }
        for (int i = 0; i < entries.length; i++) {
            if (GameData.quests[entries[i][0]][0] != entries[i][1]) {
                return false;
            }
        }
        return true;
    }

    private int shakeAxis = 0;
    private int shakeTicks = 0;
    private int shakeAmount = 0;
    private int savedX = 0;
    private int savedY = 0;

    /**
     * The duration is doubled, one unit per update tick counted in updateShake; the camera
     * position is saved so the end can restore it.
     */
    private void startShake(int axis, int amount, int duration) {
        this.shakeAxis = axis;
        this.shakeAmount = amount;
        this.shakeTicks = duration << 1;
        this.savedX = (Camera.getInstance()).x;
        this.savedY = (Camera.getInstance()).y;
    }

    /**
     * Moves the camera back and forth along x for axis 0 and along y for any other axis. With
     * amount 3 and duration 2, the four ticks go +3, -3, +3, -3 before the saved position is
     * restored. Returns whether the shake is still running.
     */
    public boolean updateShake() {
        if (this.shakeTicks > 0) {
            this.shakeTicks--;
            if (this.shakeAxis == 0) {
                if (this.shakeTicks % 2 == 0) {
                    (Camera.getInstance()).x -= this.shakeAmount;
                } else {
                    (Camera.getInstance()).x += this.shakeAmount;
                }
            } else if (this.shakeTicks % 2 == 0) {
                (Camera.getInstance()).y -= this.shakeAmount;
            } else {
                (Camera.getInstance()).y += this.shakeAmount;
            }
            if (this.shakeTicks == 0) {
                (Camera.getInstance()).x = this.savedX;
                (Camera.getInstance()).y = this.savedY;
                // Only a shake started by case 16 sets waitingShake, and it advances only once any
                // countdown is over.
                if (this.pendingCount <= 0 && this.waitingShake) {
                    this.waitingShake = false;
                    nextCommand();
                }
            }
        }

        if (this.shakeTicks > 0) {
            return true;
        }
        return false;
    }

    private boolean waitingSprite = false;
    private int targetSprite = -100;
    private boolean moving = false;
    private int moveSpeed = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int delayTicks = -1;
    private boolean pendingWait = false;


    /**
     * Advances after the sprite shown by case 17 finishes its animation; returns whether it is
     * still waiting.
     */
    public boolean updateWait() {
        if (this.waitingSprite) {
            Sprite sprite = GameData.sprites[this.targetSprite];
            if (sprite.animator.isDone()) {
                this.waitingSprite = false;
                nextCommand();
            }
        }
        return this.waitingSprite;
    }

    /**
     * Shows the topBar toast at the position and frame; waitForSprite in update ends it.
     */
    private static void showToastAt(int x, int y, byte frame) {
        GameScreen.getInstance().topBar.setPosition(x, y);
        GameScreen.getInstance().topBar.setFrame(frame, (byte) 0, true);
        GameScreen.getInstance().topBar.setVisible(true);
    }

    /**
     * Returns whether the sprite is still visible after the check; case 17 uses this to hold back.
     */
    private boolean waitForSprite(Sprite sprite) {
        if (sprite.isVisible() && !DialogView.active && sprite.animator.isDone()) {
            sprite.setVisible(false);
            nextCommand();
        }
        return sprite.isVisible();
    }

    private boolean waitingShake = false;


    /**
     * Row values: 0 start tick, 1 sprite, 2 and 3 target, 4 speed, 5 moving frame, 6 arrival
     * frame, 7 camera flag. The done flag is read at 8, the slot startTimedEvents appends after
     * eight values. Once every row is done and waitForScene is false, the group is dropped and the
     * script advances.
     */
    private void updateTimedEvents() {
        int i;

        if (this.timedEvents != null) {
            this.eventTick++;
            for (i = 0; i < this.timedEvents.length; i++) {


                if (this.eventTick >= this.timedEvents[i][0]) {
                    if ((GameData.sprites[this.timedEvents[i][1]]).animator.getFrame() != this.timedEvents[i][5]) {
                        (GameData.sprites[this.timedEvents[i][1]]).setFrame(this.timedEvents[i][5],
                                (byte) -1, true);
                    }
                    if (!(GameData.sprites[this.timedEvents[i][1]]).isVisible()) {


                        GameData.sprites[this.timedEvents[i][1]].setVisible(true);
                    }
                    if ((GameData.sprites[this.timedEvents[i][1]]).
                            stepTowards(this.timedEvents[i][4], this.timedEvents[i][2],
                                    this.timedEvents[i][3])) {
                        this.timedEvents[i][8] = 1;
                        (GameData.sprites[this.timedEvents[i][1]]).setFrame(this.timedEvents[i][6],
                                (byte) -1, true);
                    }
                }
            }
            boolean allDone = true;
            for (i = 0; i < this.timedEvents.length; i++) {
                if (this.timedEvents[i][8] == 0) {
                    allDone = false;
                    break;
                }
            }
            if (allDone && !waitForScene) {
                this.timedEvents = null;
                nextCommand();
            }
        }
    }

    /**
     * The header at offset gives the row count in argument 0, and the rows are the entries after
     * it. Argument 1 at zero also walks to arguments 3 and 4 at the speed in argument 2. A row
     * whose value 7 is zero makes the camera follow its sprite.
     */
    private void startTimedEvents(int offset) {
        this.eventTick = 0;
        if (this.script[offset].indices[1] == 0) {
            Walker.getInstance().setSpeed(this.script[offset].indices[2]);
            Walker.getInstance().start(this.script[offset].indices[3], this.script[offset].indices[4],
                    getWidth(), getHeight(), false);
        }
        this.timedEvents = new short[(this.script[offset].indices[0])][];
        for (int i = 0; i < this.timedEvents.length; i++) {
            this.timedEvents[i] = new short[(this.script[offset + 1 + i].indices.length) + 1];
            int j;
            for (j = 0; j < this.timedEvents[i].length - 1; j++) {
                this.timedEvents[i][j] = this.script[offset + 1 + i].indices[j];
            }
            if (this.timedEvents[i][7] == 0) {
                Walker.getInstance().startFollow(GameData.sprites[this.timedEvents[i][1]],
                        getWidth(), getHeight(), false);
            }
            this.timedEvents[i][this.timedEvents[i].length - 1] = 0;
        }
    }


    // expected: 1 when a == b, 2 when a < b, 0 when a > b.
    private boolean compare(int a, int b, int expected) {
        boolean holds;
        // Starts from the a > b answer and overrides it for equal or smaller: compare(3, 5, 2)
        // holds, and so does compare(5, 3, 0).
        holds = (expected == 0);
        if (a <= b) {
            if (a == b) {
                holds = (expected == 1);
            } else if (a < b) {
                holds = (expected == 2);
            } else {
                holds = (expected == 0);

            }
        }
        return holds;
    }

    /**
     * Codes 1 to 7 read game values: counters 1 and 2, filled slots, slot count and gold, plus two
     * checks giving 9 or 8, or else 0. Any other code is taken as a literal number, so literals 1
     * to 7 cannot be compared.
     */
    private int resolveCount(int code) {
        int count = 0;
        switch (code) {
            case 5:
                count = FieldScene.getGold();
                break;
            case 3:
                count = 0;
                for (int i = 0; i < GameData.slotData.length; i++) {
                    if (GameData.slotData[i][1] != 0) {
                        count++;
                    }
                }
                break;
            case 2:
                count = Counters.values[2];
                break;
            case 1:
                count = Counters.values[1];
                break;
            case 4:
                count = GameData.slotData.length;
                break;
            case 6:
                count = 0;
                if (FieldScene.equipData[0][0][0] != 0 ||
                        FieldScene.equipData[0][0][10] == 9) {
                    count = 9;
                }
                break;
            case 7:
                count = 0;
                if (Hud.isAllSlotsFilled(0)) {
                    count = 8;
                }
                break;
            default:
                count = code;
                break;
        }
        return count;
    }
}
