import javax.microedition.lcdui.Image;

public final class PlayerInfo extends BaseCanvas implements Actionable {
    public static int m_allEnemyCount = 0;
    private int[] deadUnitRespawnTime;
    private int[] actionOrder;
    private short whichShortCut = 0;
    private boolean isRunaway = false;
    private boolean isActive = false;
    private boolean isEscape = false;
    private short[] fivGroupCount = {8, 12, 8};
    private int chooseAttackIndex = -1;
    private byte menuState = 4;
    private short[] actionStatus = new short[5];
    private short[] STATUS1 = {0, 2, 3, 2, 1};
    private short[] STATUS5 = {20, 18, 20, 18, 21, 22, 36};
    /**
     * Field initializers run in textual order, so STATUS1 must stay declared above; this yields 5
     * - 1 = 4.
     */
    private byte t_temp = (byte) (STATUS1.length - 1);
    private int[] ATTACK5 = {82, 83, 84, 85, 86};
    private short[] heroTable = {64, 65, 66};
    private int m_nMonsterID = 5;
    private int m_nMonsterFrame = 0;
    private boolean m_bBattleGo = false;
    private boolean m_bHero1StopAttack = false;
    /**
     * Built once when the instance is created, so later changes to GameData.itemData[8][7] are not
     * reflected here.
     */
    private String[] str3 = {"\u7834",
            "\u9700\u8981\u6d88\u8017" + GameData.itemData[8][7][0] + "x1",
            "\u662f\u5426\u4f7f\u7528?"};
    /**
     * Likewise fixed at construction from GameData.itemData[8][23].
     */
    private String[] str4 = {"\u5168\u4f53\u9635\u4ea1",
            "\u6ee1\u8840\u590d\u6d3b\u9700\u8981\u6d88\u8017" + GameData.itemData[8][23][0] + "x1",
            "\u662f\u5426\u4f7f\u7528?"};
    private String[] str1;
    /**
     * Row k holds k + 1 pairs, from one pair in row 0 up to five in row 4.
     */
    private final short[][][] monsterFileData = new short[][][]{{{92, -5}},
            {{88, -38}, {90, 46}},
            {{80, -57}, {92, 5}, {95, 56}},
            {{78, -67}, {85, -30}, {90, 9}, {82, 47}},
            {{87, -35}, {95, -6}, {75, 16}, {80, 42}, {77, 72}}};

    /**
     * Ten pairs, matching the first dimension of arrayResHeight and informationPos.
     */
    private final short[][] iEnemyPostionData = new short[][]{
            {45, 60},
            {37, 85},
            {45, 150},
            {65, 135},
            {55, 145},
            {143, 88},
            {130, 105},
            {132, 160},
            {125, 105},
            {140, 135}
    };

    private int backgroundOffset = -100;
    /**
     * Static, so the value is shared and survives beyond any one instance.
     */
    public static byte currentState = 14;
    private static byte defaultLimitValue = 14;
    private int[] intGroup;
    private int[] intEnemyGroup;
    private int[][] tableFormation;
    private int[][] enemyVolume;
    private Sprite[] messageSender;
    private Sprite[] enemySprites;
    private Sprite[] enemySprites2;
    private Sprite cursorSprite = new Sprite();
    private Sprite cursorSprite3;
    private Sprite[] cursorSprites2;
    private short whichShortCut1 = 0;
    private Sprite cursorSprite2;
    private Sprite[] enemySpeed = new Sprite[20];
    private Sprite[][] actionImages;
    private Sprite[][] elementSpriteImages;
    private int m_actioming_label = 0;
    private Sprite showReduceBlood;
    private Sprite[] effectSprites = new Sprite[60];
    private Sprite[] hitSprites = new Sprite[10];
    private Sprite[] headSprites;
    private int leechBeginPosition = 0;
    private Image battleBgImage;
    private Image markerImage;
    private Image scrollBarImage;
    private Image image2;
    private int[][] arrayResHeight = new int[10][5];
    private Sprite[] acttack1 = new Sprite[10];
    private int m_heroCount;
    private int enemyCount;
    private int[][] mostAttackHealthInfo;
    private int protectRoundCount = 0;
    private int[][] heroParameter;
    private int[][] mostAttackHealthInfoEx;
    private int[] expTable;
    private int iSave;
    private int addGroupId = -100;
    private int targetId = -100;
    private static PlayerInfo instance;
    private String brust_string;
    private int addAutoFn = 15;
    /**
     * Depends on addAutoFn being initialized first, giving 15.
     */
    private int maxAutoFn = addAutoFn;
    private boolean autoActionFn = false;
    private int autoCount = 0;
    private boolean roleStop = false;
    private boolean useShop = false;
    private int buyCount = 0;
    private short[][] informationPos = new short[10][2];
    private int waitDiscardCount = 0;
    private short stepCount = 6;
    private boolean m_clearEnemy = false;
    private int addHurtCount = 0;
    private int battleAnicounter = 0;

    // lazily created shared instance
    public static PlayerInfo getInstance() {
        if (instance == null) {
            // Construction runs every field initializer, including the str3 and str4 arrays that
            // read GameData.itemData, so that data must be loaded before the first call.
            instance = new PlayerInfo();
        }
        return instance;
    }
}
