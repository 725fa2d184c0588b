/*
 * Runs the field scene as a single canvas instance: each update reads keys and touch, moves the
 * party leader by keys, drag or a tap-to-walk path, and makes followers trail it through a shared
 * position history. It also holds, in static fields that other screens read and change directly,
 * the party, per-character stats, equipment, card bindings, the bag, gold, fame and quest
 * progress. Maximum stats are derived: refreshStats rebuilds them from level growth, permanent
 * modifiers, PlayerInfo bonuses and equipped items, and each shown method that changes level,
 * modifiers or equipment calls it. Item ids encode group*100+index into GameData.itemData. The bag
 * is an array of short records [quantity, id, data...], packed and sorted by compactBag when
 * records are written or consumed, and each bag change calls updateQuestProgress so collection
 * quests follow the inventory.
 */
import javax.microedition.lcdui.Graphics;

public final class FieldScene extends BaseCanvas implements Actionable
{
    private static FieldScene instance;
    public static boolean sceneFlag = false;
    public static short actionTimer = 0;
    /**
     * Anchor of the current touch gesture in screen pixels: set on press, clamped when a drag
     * starts, and used as the origin for drag angles and the drag target.
     */
    private short touchX = 0;
    private short touchY = 0;


    /**
     * Step lengths minus one: getMoveRange adds one, so the defaults give 4 pixels on foot and 8
     * in flight, and removeFromParty switches to 5 and 9 (steps 6 and 10) when a remaining member
     * has PlayerInfo bonus 36.
     */
    public static byte baseRange = 3;
    public static byte expandedRange = 7;
    /**
     * Per-character growth table read by computeStat as (base, per-level) column pairs: columns
     * 0–11 feed stats 0, 1, 3, 4, 5 and 6, columns 14–15 feed stat 8; it must be filled before any
     * stat is computed.
     */
    public static int[][] statBonus;
    public static int[][] levelTable;
    /**
     * While below 3, the bottom-right corner toggles flight in update; from 3 on the same corner
     * opens the Hud instead.
     */
    public static int turnCount = 0;
    /**
     * True while the party is airborne: selects expandedRange, the flight frames and the coarser
     * flight snap grid in the movement code.
     */
    public static boolean flyMode = false;
    public static int savedX = -1;
    public static int savedY = -1;
    public static byte steps = 1;
    /**
     * Result of the latest movement attempt, shared by moveCharacter and tryMoveStep: true when
     * terrain away from the map edge blocked the move, or the mover ended against a kind-5 sprite.
     */
    private boolean hitEvent = false;
    /**
     * Written into partyOrder entries that hold no member.
     */
    private static int emptySlot = -1;
    /**
     * Character indices of the party, leader first; entries 0..partySize are valid, so partySize
     * is the index of the last member (0 means the leader is alone), not a count.
     */
    public static byte[] partyOrder = new byte[3];
    public static int partySize = 0;
    /**
     * Calls of delay between one party member and the next in the trail.
     */
    private static int historyStep = 6;
    // Leader's past positions; each follower replays the entry historyStep steps behind the one before it
    private static int[][] positionHistory = new int[(historyStep << 1) + 1][3];
    /**
     * Stats per character: 0 and 1 have current values capped by maxStats, 2 has a maximum fixed
     * at 100 and a current value refreshAllStats starts at 0, and the rest are derived values.
     */
    private static int statCount = 9;
    public static int[][] currentStats = new int[3][statCount];
    public static int[][] maxStats = new int[3][statCount];
    /**
     * Per character, the ItemStorage entry index assigned by equipSlot, or -1; useItem and
     * boostDurability act on this entry.
     */
    public static short[] equipped = new short[3];
    public static short[] levels = new short[3];
    /**
     * Experience carried toward the next level; addExperience subtracts each level's cost as it is
     * passed.
     */
    public static short[] expPoints = new short[3];
    /**
     * Per character: positions 0–5 hold field 8 of the bag record equipped in each equipment slot
     * (or -1), 6 holds the set icon from getSetIcon, and 7–10 hold the ItemStorage slot bound to
     * each of four card slots.
     */
    public static int[][] equipSlots = new int[3][11];
    /**
     * Four (card index, card level) pairs per character; pair k sits at positions 2k and 2k+1 and
     * belongs to equipSlots position 7+k.
     */
    public static int[][] skillSlots = new int[3][8];
    /**
     * Number of equipment slots per character.
     */
    public static int gridRows = 6;
    /**
     * Per character and equipment slot, the item record [id, item data...], with id -1 at position
     * 0 for an empty slot; loadEquipData and equipItem replace the inner arrays.
     */
    public static short[][][] equipData = new short[3][gridRows][gridRows << 1];

    public static short[][] pendingData;
    /**
     * Permanent additions from items, in order for stats 0, 1, 3, 4, 5 and 6; computeStat adds
     * them to the level-based value.
     */
    public static short[][] statModifiers = new short[3][6];
    public static int gold = 0;
    public static int fame = 0;


    /**
     * Length of each record built by initBag; every bag record, filled or empty, has at least
     * position 0 (quantity) and 1 (item id).
     */
    private static int itemSlotCount = 5;
    public static int inventorySize = 8;
    /**
     * Bag records [quantity, item id, item data...]; an empty record has id -1. After compactBag,
     * filled records come first, in ascending id.
     */
    public static short[][] bagItems = new short[150][];
    public static String[] labels =
    {
        "天涯", "惜雨", "婉青"
    };
    public static short[][] heroSkills;
    /**
     * Set icons indexed by the item index (id % 100) shared by a full equipment set.
     */
    public static short[] iconIds;
    public static String[] menuLabels;
    /**
     * Raised for the span of a flight toggle in update.
     */
    public static boolean actionLock = false;

    /**
     * Creates the scene on first call; static helpers pass this instance to DialogView.attach and
     * Hud.setCaller.
     */
    public static FieldScene getInstance()
    {
        if (instance == null)
        {
            instance = new FieldScene();
        }

        return instance;
    }

    /**
     * Turns the sprite to dir and, unless it already faces dir on walking frame 4+dir, picks the
     * stance frame through setPartyStance. In flight the frame never equals 4+dir, so
     * setPartyStance is reached on each call and applies its own check.
     */
    public static void setStance(Sprite sprite, int dir)
    {
        switch (dir)
        {
            case 0:
                if (sprite.getDirection() != 0 || sprite.animator.getFrame() != 4)
                {
                    sprite.setDirection((byte) 0);
                    setPartyStance(sprite, (short) 0);
                }
                break;

            case 1:
                if (sprite.getDirection() != 1 || sprite.animator.getFrame() != 5)
                {
                    sprite.setDirection((byte) 1);
                    setPartyStance(sprite, (short) 1);
                }
                break;

            case 2:
                if (sprite.getDirection() != 2 || sprite.animator.getFrame() != 6)
                {
                    sprite.setDirection((byte) 2);
                    setPartyStance(sprite, (short) 2);
                }
                break;

            case 3:
                if (sprite.getDirection() != 3 || sprite.animator.getFrame() != 7)
                {
                    sprite.setDirection((byte) 3);
                    setPartyStance(sprite, (short) 3);
                }
                break;
        }
    }

    /**
     * Collapses the trail onto the leader: row 0 takes the leader's position and frame, then is
     * copied into rows 1..historyStep*partySize, so every follower row points at the leader. Used
     * after landing, regrouping and take-off, where the old trail no longer matches the party.
     */
    public static void recordHistory()
    {
        positionHistory[0][0] = GameData.sprites[partyOrder[0]].getX();
        positionHistory[0][1] = GameData.sprites[partyOrder[0]].getY();
        positionHistory[0][2] = GameData.sprites[partyOrder[0]].animator.getFrame();

        // Copying upward from row 1 spreads row 0 into every row; with partySize 2, rows 0–12 all
        // end equal.
        for (int i = 1; i <= historyStep * partySize; i++)
        {
            positionHistory[i][0] = positionHistory[i - 1][0];
            positionHistory[i][1] = positionHistory[i - 1][1];
            positionHistory[i][2] = positionHistory[i - 1][2];
        }
    }

    /**
     * Advances the trail by one call and places followers: each row moves one step deeper, the
     * member at position k reads row historyStep*k, and row 0 then takes the leader's new
     * position. With two followers they land on rows 6 and 12, where the leader stood 6 and 12
     * calls ago.
     */
    public static void replayHistory()
    {
        // Runs downward so each row is read before it is overwritten.
        for (int i = historyStep * partySize; i > 0; i--)
        {
            positionHistory[i][0] = positionHistory[i - 1][0];
            positionHistory[i][1] = positionHistory[i - 1][1];
            positionHistory[i][2] = positionHistory[i - 1][2];

            if (i % historyStep == 0)
            {
                GameData.sprites[partyOrder[i / historyStep]].setX((short) positionHistory[i][0]);
                GameData.sprites[partyOrder[i / historyStep]].setY((short) positionHistory[i][1]);

                // The follower's frame is only set when it differs from the recorded one.
                if (GameData.sprites[partyOrder[i / historyStep]].animator.getFrame() != positionHistory[i][2])
                {
                    GameData.sprites[partyOrder[i / historyStep]].setFrame((byte) positionHistory[i][2], (byte) - 1, true);
                }
            }
        }

        // Row 0 is written last, so row 1 received the leader's position from the previous call.
        positionHistory[0][0] = GameData.sprites[partyOrder[0]].getX();
        positionHistory[0][1] = GameData.sprites[partyOrder[0]].getY();
        positionHistory[0][2] = GameData.sprites[partyOrder[0]].animator.getFrame();
    }

    /**
     * Appends a character not already present and shows its sprite, then sorts entries
     * 0..partySize ascending, so the lowest character index always leads. With partyOrder
     * [0,-1,-1] and charIndex 2 the result is [0,2] with partySize 1. partyOrder has three
     * entries, so a new member needs partySize below 2.
     */
    public static void addToParty(int charIndex)
    {
        int i;
        boolean flag = true;

        for (i = 0; i <= partySize; i++)
        {
            if (partyOrder[i] == (byte) charIndex)
            {
                flag = false;

                break;
            }
        }

        if (flag)
        {
            partySize++;
            partyOrder[partySize] = (byte) charIndex;
            GameData.sprites[partyOrder[partySize]].setVisible(true);
        }

        // Exchange sort over the valid entries only.
        for (i = 0; i < partySize; i++)
        {
            for (int j = i + 1; j <= partySize; j++)
            {
                if (partyOrder[j] < partyOrder[i])
                {
                    byte temp = partyOrder[j];
                    partyOrder[j] = partyOrder[i];
                    partyOrder[i] = temp;
                }
            }
        }
    }

    /**
     * Leaves character 0 as the only member, with the other entries set to emptySlot; sprites of
     * dropped members are not hidden here.
     */
    public static void resetParty(int charIndex)
    {
        for (int i = 0; i < 3; i++)
        {
            partyOrder[i] = (byte) emptySlot;
        }

        partySize = 0;
        partyOrder[partySize] = 0;
    }

    /**
     * Removes a member, frees its assigned storage entry and its four card bindings, and
     * recomputes the step lengths from the members left. With partySize 0 it returns at once, so a
     * lone leader is never removed.
     */
    public static void removeFromParty(int charIndex)
    {
        boolean flag = false;

        if (partySize == 0)
        {
            return;
        }
        else
        {
            for (int i = 0; i <= partySize; i++)
            {
                if (partyOrder[i] == (byte) charIndex)
                {
                    // Shifts later members left to close the gap; the vacated last entry becomes
                    // emptySlot.
                    for (int j = i; j < partySize; j++)
                    {
                        partyOrder[j] = partyOrder[j + 1];
                    }

                    partyOrder[partySize] = (byte) emptySlot;
                    partySize--;
                }
            }

            // Runs even when charIndex was not found in the party.
            releaseSlot(charIndex);

            for (int i = 0; i < 4; i++)
            {
                unbindSlot(charIndex, i);
            }

            // Any remaining member with PlayerInfo bonus 36 selects the longer steps.
            for (int k = 0; k <= partySize; k++)
            {
                PlayerInfo.getInstance();

                if (PlayerInfo.getBonus(partyOrder[k], 36) != 0)
                {
                    flag = true;

                    break;
                }
            }

            if (flag)
            {
                baseRange = 5;
                expandedRange = 9;
            }
            else
            {
                baseRange = 3;
                expandedRange = 7;
            }
        }
    }

    /**
     * Moves a sprite up to one tile along its facing, or backwards when distance is negative (the
     * facing is reversed first and stays reversed). It then resolves terrain and sprite overlaps,
     * lets Collision.handleBlocked react to a block, and returns hitEvent.
     */
    public final boolean moveCharacter(int charIndex, Sprite sprite, int distance)
    {
        int moveStep;

        // Direction codes: 0 up, 1 down, 2 left, 3 right; reversing swaps 0 with 1 and 2 with 3.
        if (distance < 0)
        {
            switch (sprite.getDirection())
            {
                case 0:
                    sprite.setDirection((byte) 1);

                    break;

                case 1:
                    sprite.setDirection((byte) 0);

                    break;

                case 2:
                    sprite.setDirection((byte) 3);

                    break;

                case 3:
                    sprite.setDirection((byte) 2);

                    break;
            }

            distance = -distance;
        }

        hitEvent = false;
        // Steps are capped at one tile: with tile size 16, a distance of 40 moves 16.
        moveStep = (distance < Camera.getInstance().getTileSize()) ? distance : Camera.getInstance().getTileSize();

        switch (sprite.getDirection())
        {
            case 0:
                sprite.moveBy(0, -moveStep);

                // On a terrain hit the sprite is snapped back onto a grid; the hit only counts as
                // an event away from the map's top edge (boundsY above 0).
                if (Collision.hitsTerrain(sprite))
                {
                    if (sprite.getBoundsY() > 0)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        // In flight the snap uses the getMoveRange grid: with range 8, tile 16 and
                        // boundsY 37, (37+16)%8 = 5, so the sprite moves down 3 to 40.
                        sprite.moveBy(0, getMoveRange() - (sprite.getBoundsY() + Camera.getInstance().getTileSize()) % getMoveRange());
                    }
                    else
                    {
                        // On foot the snap uses a quarter-tile grid plus 2: with tile 16 and
                        // boundsY 37, (37+16)%4 = 1, so the sprite moves down 4-1+2 = 5.
                        sprite.moveBy(0, (Camera.getInstance().getTileSize() >> 2) - (sprite.getBoundsY() + Camera.getInstance().getTileSize()) % (Camera.getInstance().getTileSize() >> 2) + 2);
                    }
                }

                // A sprite overlap pushes the mover 3 pixels below the other sprite's bottom edge
                // and clears hitEvent, so a terrain block is not reported when a sprite overlap is
                // also resolved.
                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(0, Collision.hitSprite.getBoundsY() + Collision.hitSprite.getBoundsHeight() - sprite.getBoundsY() + 3);
                        hitEvent = false;
                    }
                }

                break;

            case 1:
                sprite.moveBy(0, moveStep);

                if (Collision.hitsTerrain(sprite))
                {
                    if ((sprite.getBoundsY() + sprite.getBoundsHeight()) < Camera.getInstance().mapHeight)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        // Pulls the bottom edge back by its remainder on the flight grid plus 1:
                        // bottom 50 with range 8 moves up 2+1 = 3.
                        sprite.moveBy(0, -(sprite.getBoundsY() + sprite.getBoundsHeight()) % getMoveRange() - 1);
                    }
                    else
                    {
                        // On foot, bottom 50 with tile 16 moves up 50%4 + 2 = 4, to 46.
                        sprite.moveBy(0, -(sprite.getBoundsY() + sprite.getBoundsHeight()) % (Camera.getInstance().getTileSize() >> 2) - 2);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        // Leaves the bottom edge 2 pixels above the other sprite's top.
                        sprite.moveBy(0, Collision.hitSprite.getBoundsY() - (sprite.getBoundsY() + sprite.getBoundsHeight()) - 2);
                        hitEvent = false;
                    }
                }

                break;

            case 2:
                sprite.moveBy(-moveStep, 0);

                if (Collision.hitsTerrain(sprite))
                {
                    if (sprite.getBoundsX() > 0)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(getMoveRange() - (sprite.getBoundsX() + Camera.getInstance().getTileSize()) % getMoveRange(), 0);
                    }
                    else
                    {
                        sprite.moveBy((Camera.getInstance().getTileSize() >> 2) - (sprite.getBoundsX() + Camera.getInstance().getTileSize()) % (Camera.getInstance().getTileSize() >> 2) + 2, 0);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        // Leaves the left edge 2 pixels right of the other sprite's right edge.
                        sprite.moveBy(Collision.hitSprite.getBoundsX() + Collision.hitSprite.getBoundsWidth() - sprite.getBoundsX() + 2, 0);
                        hitEvent = false;
                    }
                }

                break;

            case 3:
                sprite.moveBy(moveStep, 0);

                if (Collision.hitsTerrain(sprite))
                {
                    // Only counts as an event while the right edge is inside the map width.
                    if ((sprite.getBoundsX() + sprite.getBoundsWidth()) < Camera.getInstance().mapWidth)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(-(sprite.getBoundsX() + sprite.getBoundsWidth()) % getMoveRange() - 1, 0);
                    }
                    else
                    {
                        sprite.moveBy(-(sprite.getBoundsX() + sprite.getBoundsWidth()) % (Camera.getInstance().getTileSize() >> 2) - 2, 0);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(Collision.hitSprite.getBoundsX() - (sprite.getBoundsX() + sprite.getBoundsWidth()) - 2, 0);
                        hitEvent = false;
                    }
                }

                break;
        }

        // Touching a kind-5 sprite counts as an event even without a terrain block;
        // Collision.hitSprite is whatever the collision checks left in it.
        if (!hitEvent && Collision.hitSprite != null && Collision.hitSprite.getKind() == 5)
        {
            hitEvent = true;
        }

        // Only this method calls handleBlocked; tryMoveStep returns the flag without it.
        if (hitEvent)
        {
            Collision.handleBlocked(sprite);
        }

        return hitEvent;
    }

    /**
     * Same collision handling as moveCharacter, but moves by a signed delta along the axis of
     * direction, keeps the facing, does not cap the step and does not call
     * Collision.handleBlocked. direction only picks which edge checks and snaps apply, so it must
     * agree with the sign: 0 or 2 for a negative delta, 1 or 3 for a positive one.
     */
    private boolean tryMoveStep(int entityIndex, Sprite sprite, int delta, int direction)
    {
        // Zero delta returns false without moving the sprite or resetting hitEvent.
        if (delta == 0)
        {
            return false;
        }

        hitEvent = false;

        switch (direction)
        {
            case 0:
                sprite.moveBy(0, delta);

                if (Collision.hitsTerrain(sprite))
                {
                    if (sprite.getBoundsY() > 0)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(0, getMoveRange() - (sprite.getBoundsY() + Camera.getInstance().getTileSize()) % getMoveRange());
                    }
                    else
                    {
                        sprite.moveBy(0, (Camera.getInstance().getTileSize() >> 2) - (sprite.getBoundsY() + Camera.getInstance().getTileSize()) % (Camera.getInstance().getTileSize() >> 2) + 2);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(0, Collision.hitSprite.getBoundsY() + Collision.hitSprite.getBoundsHeight() - sprite.getBoundsY() + 3);
                        hitEvent = false;
                    }
                }

                break;

            case 1:
                sprite.moveBy(0, delta);

                if (Collision.hitsTerrain(sprite))
                {
                    if ((sprite.getBoundsY() + sprite.getBoundsHeight()) < Camera.getInstance().mapHeight)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(0, -(sprite.getBoundsY() + sprite.getBoundsHeight()) % getMoveRange() - 1);
                    }
                    else
                    {
                        sprite.moveBy(0, -(sprite.getBoundsY() + sprite.getBoundsHeight()) % (Camera.getInstance().getTileSize() >> 2) - 2);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(0, Collision.hitSprite.getBoundsY() - (sprite.getBoundsY() + sprite.getBoundsHeight()) - 2);
                        hitEvent = false;
                    }
                }

                break;

            case 2:
                sprite.moveBy(delta, 0);

                if (Collision.hitsTerrain(sprite))
                {
                    if (sprite.getBoundsX() > 0)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(getMoveRange() - (sprite.getBoundsX() + Camera.getInstance().getTileSize()) % getMoveRange(), 0);
                    }
                    else
                    {
                        sprite.moveBy((Camera.getInstance().getTileSize() >> 2) - (sprite.getBoundsX() + Camera.getInstance().getTileSize()) % (Camera.getInstance().getTileSize() >> 2) + 2, 0);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(Collision.hitSprite.getBoundsX() + Collision.hitSprite.getBoundsWidth() - sprite.getBoundsX() + 2, 0);
                        hitEvent = false;
                    }
                }

                break;

            case 3:
                sprite.moveBy(delta, 0);

                if (Collision.hitsTerrain(sprite))
                {
                    if ((sprite.getBoundsX() + sprite.getBoundsWidth()) < Camera.getInstance().mapWidth)
                    {
                        hitEvent = true;
                    }

                    if (flyMode)
                    {
                        sprite.moveBy(-(sprite.getBoundsX() + sprite.getBoundsWidth()) % getMoveRange() - 1, 0);
                    }
                    else
                    {
                        sprite.moveBy(-(sprite.getBoundsX() + sprite.getBoundsWidth()) % (Camera.getInstance().getTileSize() >> 2) - 2, 0);
                    }
                }

                if (Collision.hitsSprite(sprite, PathFinder.getInstance().isFound()))
                {
                    if (Collision.hitSprite != null)
                    {
                        sprite.moveBy(Collision.hitSprite.getBoundsX() - (sprite.getBoundsX() + sprite.getBoundsWidth()) - 2, 0);
                        hitEvent = false;
                    }
                }

                break;
        }

        if (!hitEvent && Collision.hitSprite != null && Collision.hitSprite.getKind() == 5)
        {
            hitEvent = true;
        }

        return hitEvent;
    }

    /**
     * Moves the leader one step: along the drag direction while a drag is active, otherwise
     * straight ahead along its facing.
     */
    private void moveTowardTarget()
    {
        if (GameScreen.dragActive)
        {
            // Angle from the drag anchor to GameScreen.dragTarget; both axis offsets are projected
            // from getMoveRange and negated before use.
            int angle = GameUtils.angleOf(GameScreen.dragTarget[0] - touchX, GameScreen.dragTarget[1] - touchY);
            int dx = -GameUtils.projectCoord(getMoveRange(), angle, false);
            int dy = -GameUtils.projectCoord(getMoveRange(), angle, true);
            // X and Y move in separate calls, so a wall on one axis does not stop motion on the
            // other.
            tryMoveStep(0, GameData.sprites[partyOrder[0]], dx, (dx > 0) ? 3 : 2);
            tryMoveStep(0, GameData.sprites[partyOrder[0]], dy, (dy > 0) ? 1 : 0);
        }
        else
        {
            // On keys the leader steps a full getMoveRange along its facing; moveCharacter caps it
            // at one tile.
            moveCharacter(1, GameData.sprites[partyOrder[0]], getMoveRange());
        }
    }

    // Maps the drag angle to a facing: 0 up, 1 down, 2 left, 3 right
    private int getTouchDirection()
    {
        // Stays -1 without a drag, so update falls back to keys.
        int direction = -1;

        if (GameScreen.dragActive)
        {
            direction = 0;

            int angle = GameUtils.angleOf(GameScreen.dragTarget[0] - touchX, GameScreen.dragTarget[1] - touchY);

            // Each facing covers 90 degrees: 100 gives 1, 200 gives 2, 270 gives 0, and anything
            // below 45, negative values included, gives 3.
            if (angle >= 315 || angle < 45)
            {
                direction = 3;
            }
            else if (angle >= 225)
            {
                direction = 0;
            }
            else if (angle >= 135)
            {
                direction = 2;
            }
            else if (angle >= 45)
            {
                direction = 1;
            }
        }

        return direction;
    }

    /**
     * Runs one frame of field input in priority order: dialog, flight toggle, Hud buttons, save
     * key, touch tracking, path following, directional movement, interaction, then the toast for
     * the touched sprite. Each early return ends the frame, so a later branch only runs when none
     * before it fired.
     */
    public final void update()
    {
        // Nothing runs while GameFlags.active is set or the canvas is disabled.
        if (GameFlags.active)
        {
            return;
        }

        if (!enabled)
        {
            return;
        }

        pollInput();

        // If polling turned GameFlags on, the frame's input is dropped but the update continues.
        if (GameFlags.active)
        {
            clearInput();
        }

        // An open dialog takes all input for the frame.
        if (DialogView.active)
        {
            DialogView.getInstance().update();

            return;
        }

        // A path in progress is dropped once isIdle reports input.
        if (!isIdle() && PathFinder.getInstance().isFound())
        {
            PathFinder.getInstance().stop();
        }

        // Flight toggle: only while turnCount is below 3 and unless character 2 leads alone;
        // triggered by the bottom-right 30x30 corner or key 512.
        if (turnCount < 3 && (partyOrder[0] != 2 || partySize != 0) && (wasInside(getWidth() - 30, getHeight() - 30, 30, 30) || isPressed(512)))
        {
            actionLock = true;
            PathFinder.getInstance().stop();

            if (flyMode)
            {
                landParty();
            }
            else if (startFlight())
            {
                // After a successful take-off sprite 2 is hidden and the trail collapses onto the
                // leader.
                GameData.sprites[2].setVisible(false);
                recordHistory();
            }

            actionLock = false;

            return;
        }

        Hud.getInstance();

        // The 60x58 area at (290,0) opens Hud page 6 while a notice is pending; the return ends
        // the frame even when the Hud cannot open.
        if (Hud.hasNotice() && wasInside(290, 0, 60, 58))
        {
            if (Hud.getInstance().canOpen())
            {
                Hud.getInstance().openPage(6);
                Hud.getInstance().setCaller(getInstance());
                PathFinder.getInstance().stop();
            }

            return;
        }

        // Top-right 30x30 corner or key 131072 opens Hud page 0.
        if (wasInside(getWidth() - 30, 0, 30, 30) || isPressed(131072))
        {
            if (Hud.getInstance().canOpen())
            {
                Hud.getInstance().openPage(0);
                Hud.getInstance().setCaller(getInstance());
                PathFinder.getInstance().stop();
            }

            return;
        }

        // The same bottom-right corner as the flight toggle only reaches this branch when the
        // toggle's conditions failed; it opens page 0 with PurchaseScreen mode 1.
        if (wasInside(getWidth() - 30, getHeight() - 30, 30, 30) || isPressed(262144))
        {
            if (Hud.getInstance().canOpen())
            {
                Hud.getInstance().openPage(0);
                Hud.getInstance().setCaller(getInstance());
                PurchaseScreen.setMode(1);
                PathFinder.getInstance().stop();
            }

            return;
        }

        // Key 1 saves; only a successful save shows a confirmation dialog, a failed one falls
        // through to the touch handling.
        if (isPressed(1) && GameScreen.getInstance().saveGame())
        {
            DialogView.getInstance().showDialog((byte) 3, "存 储 成 功");
            DialogView.getInstance().attach(getInstance());
        }
        else
        {
            // A new press records the gesture anchor.
            if (pressedInside(0, 0, getWidth(), getHeight()))
            {
                touchX = (short) getPressX();
                touchY = (short) getPressY();
            }
            else if (pointerInside(0, 0, getWidth(), getHeight()))
            {
                if (!GameScreen.dragActive)
                {
                    // A drag starts once the pointer is more than 20 pixels from the anchor; the
                    // anchor is then clamped to 60 pixels from the left and right edges and 62
                    // from the top and bottom, and any path is dropped.
                    if (GameUtils.distanceRoot(touchX, touchY, getPointerX(), getPointerY()) > 20)
                    {
                        GameScreen.dragActive = true;

                        if (touchX < 60)
                        {
                            touchX = 60;
                        }

                        if (touchX > getWidth() - 60)
                        {
                            touchX = (short) (getWidth() - 60);
                        }

                        if (touchY < 62)
                        {
                            touchY = 62;
                        }

                        if (touchY > getHeight() - 62)
                        {
                            touchY = (short) (getHeight() - 62);
                        }

                        PathFinder.getInstance().stop();
                    }
                }

                if (GameScreen.dragActive)
                {
                    // The drag target is recomputed every frame from the anchor and the pointer,
                    // with 40 passed as the first argument.
                    GameScreen.dragTarget = GameUtils.computeTarget(40, touchX, touchY, getPointerX(), getPointerY());
                }
            }
            else if (isPointerReleased())
            {
                // A plain tap outside the reserved corner areas asks PathFinder for a path to the
                // release point; the bottom-right 70x73 area only counts as free when character 2
                // leads alone.
                if (!GameScreen.dragActive && (!wasInside(getWidth() - 70, getHeight() - 73, 70, 73) || (partyOrder[0] == 2 && partySize == 0)) && !wasInside(560, 0, 80, 67) && !wasInside(0, getHeight() - 75, 75, 75))
                {
                    Hud.getInstance();

                    // Taps on the notice area, or on a touched kind-0 or kind-3 sprite, are left
                    // to the interaction branch below.
                    if ((!Hud.hasNotice() || !wasInside(290, 0, 60, 58))
                        && (Collision.hitSprite == null
                            || Collision.hitSprite.getKind() != 0 && Collision.hitSprite.getKind() != 3
                            || !hitTestCharacter(Collision.hitSprite, 2)))
                    {
                        PathFinder.getInstance().findPath(getReleaseX(), getReleaseY());
                    }
                }

                // Every release ends the drag and returns the party to its idle frames.
                GameScreen.dragActive = false;
                getInstance().cancelAction();
            }

            // Path following runs every frame before manual movement, with the current step
            // length.
            PathFinder.getInstance().moveAlong(getMoveRange());

            // Each direction branch turns the leader, moves it, then replays the trail so
            // followers move in the same frame; up is checked first, so when several inputs are
            // active the earlier branch wins.
            if (isHeld(4100)
                    || getTouchDirection() == 0)
            {
                setStance(GameData.sprites[partyOrder[0]], 0);
                moveTowardTarget();
                replayHistory();
            }
            else if (isHeld(8448)
                     || getTouchDirection() == 1)
            {
                setStance(GameData.sprites[partyOrder[0]], 1);
                moveTowardTarget();
                replayHistory();
            }
            else if (isHeld(16400)
                     || getTouchDirection() == 2)
            {
                setStance(GameData.sprites[partyOrder[0]], 2);
                moveTowardTarget();
                replayHistory();
            }
            else if (isHeld(32832)
                     || getTouchDirection() == 3)
            {
                setStance(GameData.sprites[partyOrder[0]], 3);
                moveTowardTarget();
                replayHistory();
            }
            else if (
                (Collision.hitSprite != null
                 && (Collision.hitSprite.getKind() == 0
                     || Collision.hitSprite.getKind() == 3)
                 && hitTestCharacter(Collision.hitSprite, 2))
                || isPressed(65536)
                || isPressed(32))
            {
                // Interaction: entered by tapping a touched kind-0 or kind-3 sprite or by keys
                // 65536 or 32; with no touched sprite the keys do nothing. Kind 0 opens the item
                // menu, kind 3 claims a reward through useSpecialItem.
                if (Collision.hitSprite != null)
                {
                    GameScreen.getInstance().bottomBar.setVisible(false);

                    switch (Collision.hitSprite.getKind())
                    {
                        case 0:
                            openItemMenu();

                            break;

                        case 3:
                            useSpecialItem();

                            break;
                    }
                }
            }
            else
            {
                // Without movement input, frames return to idle once the path has arrived, or when
                // input is idle and no path is active.
                if ((!GameScreen.dragActive || wasInside(0, 0, getWidth(), getHeight()) || !pointerInside(0, 0, getWidth(), getHeight()))
                    && PathFinder.getInstance().hasArrived())
                {
                    cancelAction();
                }

                if (isIdle() && !PathFinder.getInstance().isFound())
                {
                    cancelAction();
                }
            }

            // Toast handling: no touched sprite, or a kind other than 0 and 3, sets toastTimer to
            // 20; kind 3 shows one of two labels chosen by the sprite's frame, 1 or 3.
            if (Collision.hitSprite == null)
            {
                GameScreen.getInstance().toastTimer = 20;

                return;
            }
            else if (Collision.hitSprite != null)
            {
                switch (Collision.hitSprite.getKind())
                {
                    case 0:
                        return;

                    case 3:
                        if (Collision.hitSprite.animator.getFrame() == 1)
                        {
                            GameScreen.getInstance().showToast("极品宝箱");

                            return;
                        }
                        else if (Collision.hitSprite.animator.getFrame() == 3)
                        {
                            GameScreen.getInstance().showToast("宝箱");

                            return;
                        }

                        break;

                    default:
                        GameScreen.getInstance().toastTimer = 20;
                        GameScreen.getInstance().bottomBar.setVisible(false);

                        break;
                }
            }
        }
    }

    /**
     * Draws two corner buttons from card sprite 3, 16 pixels in from the bottom corners, and,
     * while a notice is pending, a 23x25 badge at the top centre taken from overlayImage. Nothing
     * is drawn while a dialog is open.
     */
    public static void draw(Graphics g)
    {
        if (DialogView.active)
        {
            return;
        }

        GameScreen.cardSprites[3].showFrame(g, (short) 0, (byte) - 1, getWidth() - 16, getHeight() - 16);
        GameScreen.cardSprites[3].showFrame(g, (short) 1, (byte) - 1, 16, getHeight() - 16);
        Hud.getInstance();

        if (Hud.hasNotice())
        {
            // Ticks 0–4 of every 10 show the left 23-pixel half, ticks 5–9 the right half.
            if (Clock.ticks % 10 < 5)
            {
                g.drawRegion(GameScreen.getInstance().overlayImage, 0, 0, 23, 25, 0, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawRegion(GameScreen.getInstance().overlayImage, 23, 0, 23, 25, 0, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Rebuilds equipData from a table of item ids (-1 for empty), one row per character, expanding
     * each id into [id, item data...] from GameData.itemData; id 305 reads
     * GameData.itemData[3][5]. Each row is followed by refreshStats, resetStats and getSetIcon, so
     * loaded characters start with full stats 0 and 1.
     */
    public static void loadEquipData(short[][] groupBuffer)
    {
        for (int i = 0; i < groupBuffer.length; i++)
        {
            for (int j = 0; j < groupBuffer[i].length; j++)
            {
                if (groupBuffer[i][j] != - 1)
                {
                    equipData[i][j] = new short[GameData.itemData[groupBuffer[i][j] / 100][groupBuffer[i][j] % 100].length + 1];
                    equipData[i][j][0] = groupBuffer[i][j];
                    System.arraycopy(GameData.itemData[groupBuffer[i][j] / 100][groupBuffer[i][j] % 100], 0, equipData[i][j], 1, equipData[i][j].length - 1);
                }
                else
                {
                    // Empty slots still get a one-element array, as refreshStats and getSetIcon
                    // read position 0 of every slot.
                    equipData[i][j] = new short[1];
                    equipData[i][j][0] = - 1;
                }
            }

            refreshStats(i);
            resetStats(i);
            equipSlots[i][6] = getSetIcon(i);
        }
    }

    /**
     * Equips a bag record [quantity, id, data...]: the slot's previous item is saved, the record
     * without its quantity becomes the slot, one copy is consumed from the bag, and the previous
     * item goes back into the bag. Stats and the set icon are refreshed last.
     */
    public static void equipItem(int charIndex, short[] itemData)
    {
        short[] oldBuffer = null;
        int slot;

        if (itemData[1] == - 1)
        {
            return;
        }

        // Groups 0–2 share slot 0 and groups 3–7 map to slots 1–5, so id 412 goes to slot 2.
        slot = (itemData[1] / 100 < 3) ? 0 : itemData[1] / 100 - 2;

        if (equipData[charIndex][slot] != null && equipData[charIndex][slot][0] != - 1)
        {
            // Copied before the slot array is replaced below.
            oldBuffer = new short[equipData[charIndex][slot].length];

            for (int i = 0; i < oldBuffer.length; i++)
            {
                oldBuffer[i] = equipData[charIndex][slot][i];
            }
        }

        equipData[charIndex][slot] = new short[itemData.length - 1];

        System.arraycopy(itemData, 1, equipData[charIndex][slot], 0, equipData[charIndex][slot].length);

        // Slot 0 records field 8 only when field 11 of the record is 9, otherwise -1; groups 3–7
        // always record field 8.
        if (itemData[1] / 100 < 3 && itemData[11] == 9)
        {
            equipSlots[charIndex][0] = itemData[8];
        }
        else if (itemData[1] / 100 >= 3)
        {
            equipSlots[charIndex][itemData[1] / 100 - 2] = itemData[8];
        }
        else
        {
            equipSlots[charIndex][0] = - 1;
        }

        // For groups 0–2 the bag copy to remove is the one whose field 11 matches this record's
        // field 11; other groups remove the first copy with enough quantity.
        consumeItem(itemData[1], 1, itemData[1] / 100 < 3 ? itemData[11] : - 1);

        if (oldBuffer != null)
        {
            // A groups 0–2 item returns with its full record through addItemData; other groups are
            // rebuilt from GameData by id through addItem.
            if (oldBuffer[0] / 100 < 3)
            {
                addItemData(oldBuffer);
            }
            else
            {
                addItem(oldBuffer[0], (short) 1);
            }
        }

        refreshStats(charIndex);
        equipSlots[charIndex][6] = getSetIcon(charIndex);
    }

    /**
     * Empties one equipment slot in place: the equipSlots entry and every position of the slot
     * record become -1, keeping the array length, then stats are refreshed and, for groups 0–2,
     * the set icon too. The bag is not changed here, and the result is true in every case.
     */
    public static boolean unequipSlot(int charIndex, int itemId, boolean releaseFlag)
    {
        int itemType;

        itemType = (itemId / 100 < 3) ? 0 : itemId / 100 - 2;

        equipSlots[charIndex][itemType] = - 1;

        if (itemId / 100 < 3)
        {
            for (int i = 0; i < equipData[charIndex][itemType].length; i++)
            {
                equipData[charIndex][itemType][i] = - 1;
            }

            refreshStats(charIndex);
            equipSlots[charIndex][6] = getSetIcon(charIndex);
        }
        else
        {
            for (int i = 0; i < equipData[charIndex][itemType].length; i++)
            {
                equipData[charIndex][itemType][i] = - 1;
            }

            refreshStats(charIndex);
        }

        return true;
    }

    /**
     * Resets every character from computeStat alone, with current equal to maximum; equipment
     * bonuses are not added here, unlike refreshStats. Stat 2 starts at 0 of 100.
     */
    public static void refreshAllStats()
    {
        for (int i = 0; i < currentStats.length; i++)
        {
            for (int j = 0; j < currentStats[i].length; j++)
            {
                if (j != 2)
                {
                    currentStats[i][j] = computeStat(i, j);
                    maxStats[i][j] = currentStats[i][j];
                }
                else
                {
                    currentStats[i][j] = 0;
                    maxStats[i][j] = 100;
                }
            }
        }
    }

    /**
     * Adds experience and converts it into levels: while the total exceeds expForLevel of the next
     * level in turn, that cost is removed and a level counted. From level 1 with 0 points, adding
     * 50 passes 41 and leaves 9, below 54 for level 2, so one level is gained. Stats are
     * refreshed, stats 0 and 1 are refilled on any gain, and the count of levels gained is
     * returned.
     */
    public static int addExperience(int charIndex, short amount)
    {
        int levelsGained = 0;

        // expPoints is a short, so the sum is narrowed to 16 bits.
        expPoints[charIndex] += amount;

        // Strict comparison: a total exactly equal to the cost does not level.
        while (expPoints[charIndex] > expForLevel((short) (levels[charIndex] + levelsGained)))
        {
            expPoints[charIndex] -= expForLevel((short) (levels[charIndex] + levelsGained));
            levelsGained++;
        }

        levels[charIndex] += levelsGained;

        refreshStats(charIndex);

        if (levelsGained != 0)
        {
            currentStats[charIndex][0] = maxStats[charIndex][0];
            currentStats[charIndex][1] = maxStats[charIndex][1];
        }

        return levelsGained;
    }

    /**
     * Rebuilds one character's maximums: computeStat for every stat but 2, then each filled
     * equipment slot adds two (stat, amount) pairs from record positions 3–4 and 5–6, skipping
     * stat -1 and stat 2. Current stats 0 and 1 are lowered to the new maximums when above them
     * and are never raised here.
     */
    public static void refreshStats(int charIndex)
    {
        for (int i = 0; i < maxStats[charIndex].length; i++)
        {
            if (i != 2)
            {
                maxStats[charIndex][i] = computeStat(charIndex, i);
            }
        }

        for (int i = 0; i < equipData[charIndex].length; i++)
        {
            if (equipData[charIndex][i][0] != - 1)
            {
                for (int j = 0; j < 2; j++)
                {
                    // A slot record [id, a, b, 4, 12, -1, 0] adds 12 to maximum stat 4 and skips
                    // the second pair.
                    if (equipData[charIndex][i][3 + (j << 1)] != - 1 && equipData[charIndex][i][3 + (j << 1)] != 2)
                    {
                        maxStats[charIndex][equipData[charIndex][i][3 + (j << 1)]] += equipData[charIndex][i][4 + (j << 1)];
                    }
                }
            }
        }

        for (int i = 0; i < maxStats[charIndex].length; i++)
        {
            if ((i == 0 || i == 1) && currentStats[charIndex][i] > maxStats[charIndex][i] && i != 2)
            {
                currentStats[charIndex][i] = maxStats[charIndex][i];
            }
        }
    }

    public static int getLevel(int charIndex)
    {
        return levels[charIndex];
    }

    /**
     * Cost at level n is n² + 10n + 30: level 1 costs 41, level 5 costs 105.
     */
    public static int expForLevel(short level)
    {
        return (level * 10 + 30) + (level * level);
    }

    /**
     * Base value from the statBonus (base, per-level) pair plus the permanent modifier; stats 0, 1
     * and 8 are then scaled by PlayerInfo percentage bonuses 27, 28 and 26, stat 7 is 20 plus
     * bonus 20, and stat 2 is 100. Base 100, growth 12, level 5 and modifier 10 give 170, and a
     * bonus 27 of 20 makes 170*120/100 = 204, truncated by integer division.
     */
    private static int computeStat(int charIndex, int statIndex)
    {
        // Indices outside 0–8 keep this default of 10.
        int stat = 10;

        switch (statIndex)
        {
            case 0:
                stat = (statBonus[charIndex][0] + statBonus[charIndex][1] * levels[charIndex] + statModifiers[charIndex][0]);

                PlayerInfo.getInstance();

                stat = stat * (PlayerInfo.getBonus(charIndex, 27) + 100) / 100;

                break;

            case 1:
                stat = (statBonus[charIndex][2] + statBonus[charIndex][3] * levels[charIndex] + statModifiers[charIndex][1]);

                PlayerInfo.getInstance();

                stat = stat * (PlayerInfo.getBonus(charIndex, 28) + 100) / 100;

                break;

            case 2:
                stat = 100;

                break;

            case 3:
                stat = (statBonus[charIndex][4] + statBonus[charIndex][5] * levels[charIndex] + statModifiers[charIndex][2]);

                break;

            case 4:
                stat = (statBonus[charIndex][6] + statBonus[charIndex][7] * levels[charIndex] + statModifiers[charIndex][3]);

                break;

            case 5:
                stat = (statBonus[charIndex][8] + statBonus[charIndex][9] * levels[charIndex] + statModifiers[charIndex][4]);

                break;

            case 6:
                stat = (statBonus[charIndex][10] + statBonus[charIndex][11] * levels[charIndex] + statModifiers[charIndex][5]);

                break;

            case 7:
                PlayerInfo.getInstance();

                stat = (20 + PlayerInfo.getBonus(charIndex, 20));

                break;

            case 8:
                stat = (statBonus[charIndex][14] + statBonus[charIndex][15] * levels[charIndex]);

                PlayerInfo.getInstance();

                stat = stat * (PlayerInfo.getBonus(charIndex, 26) + 100) / 100;

                break;
        }

        return stat;
    }

    /**
     * Adds a signed amount; a spend that would leave gold negative is undone and returns false, so
     * gold 30 with -50 stays 30. Only gains update gold-tracking quests (item id -1); zero returns
     * true without them.
     */
    public static boolean addGold(int value)
    {
        gold += value;

        if (value < 0 && gold < 0)
        {
            gold -= value;

            return false;
        }
        else
        {
            if (value > 0)
            {
                updateQuestProgress(-1);
            }

            return true;
        }
    }

    /**
     * Same rule as addGold, without quest tracking.
     */
    public static boolean addFame(int value)
    {
        fame += value;

        if (value < 0 && fame < 0)
        {
            fame -= value;

            return false;
        }

        return true;
    }

    public static int getGold()
    {
        return gold;
    }

    /**
     * Heals stat 0 by (maxStats[5] × −skill field 1 + 100) / 100, for every party member when
     * skill field 5 is 2 or else for targetIndex, capped at each maximum, then charges skill field
     * 8 from the caster's stat 1, not below 0. Maximum stat 5 of 50 and field 1 of −40 heal (2000
     * + 100) / 100 = 21.
     */
    public static void applyItemEffect(int targetIndex, int casterIndex, int skillId)
    {
        if (GameData.skills[skillId][5] == 2)
        {
            for (int i = 0; i <= partySize; i++)
            {
                currentStats[partyOrder[i]][0] += ((maxStats[partyOrder[i]][5] * -GameData.skills[skillId][1]) + 100) / 100;

                if (currentStats[partyOrder[i]][0] > maxStats[partyOrder[i]][0])
                {
                    currentStats[partyOrder[i]][0] = maxStats[partyOrder[i]][0];
                }
            }
        }
        else
        {
            currentStats[targetIndex][0] += ((maxStats[targetIndex][5] * -GameData.skills[skillId][1]) + 100) / 100;

            if (currentStats[targetIndex][0] > maxStats[targetIndex][0])
            {
                currentStats[targetIndex][0] = maxStats[targetIndex][0];
            }
        }

        currentStats[casterIndex][1] -= GameData.skills[skillId][8];

        if (currentStats[casterIndex][1] < 0)
        {
            currentStats[casterIndex][1] = 0;
        }
    }

    /**
     * Applies a usable item by its effect type (field 2 of its GameData record), with field 3 as a
     * percentage and field 4 as a flat amount, then removes one copy from the bag. index picks the
     * storage entry for types 15–17: itemSlot when charIndex is -1, otherwise the character's
     * assigned entry.
     */
    public final void useItem(int charIndex, int itemId, int itemSlot)
    {
        short base = GameData.itemData[itemId / 100][itemId % 100][3];
        short value = GameData.itemData[itemId / 100][itemId % 100][4];
        int index = (charIndex == - 1) ? itemSlot : equipped[charIndex];

        switch (GameData.itemData[itemId / 100][itemId % 100][2])
        {
            case 0:
                // Restores a percentage of the maximum plus a flat amount, capped: maximum 200, 25
                // percent and 10 restore 60.
                currentStats[charIndex][0] += (maxStats[charIndex][0] * base) / 100 + value;

                if (currentStats[charIndex][0] > maxStats[charIndex][0])
                {
                    currentStats[charIndex][0] = maxStats[charIndex][0];
                }

                break;

            case 1:
                currentStats[charIndex][1] += (maxStats[charIndex][1] * base) / 100 + value;

                if (currentStats[charIndex][1] > maxStats[charIndex][1])
                {
                    currentStats[charIndex][1] = maxStats[charIndex][1];
                }

                break;

            case 2:
                DialogView.getInstance().applyReward(charIndex, 12, - 1, value);

                break;

            case 3:
                // Types 3, 4 and 9–12 raise permanent modifiers 0–5 in that order and refresh
                // stats.
                statModifiers[charIndex][0] += value;
                refreshStats(charIndex);

                break;

            case 4:
                statModifiers[charIndex][1] += value;
                refreshStats(charIndex);

                break;

            case 8:
                // Sets stat 0 to half its maximum, rounded down.
                currentStats[charIndex][0] = (short) (maxStats[charIndex][0] / 2);

                break;

            case 9:
                statModifiers[charIndex][2] += value;
                refreshStats(charIndex);

                break;

            case 10:
                statModifiers[charIndex][3] += value;
                refreshStats(charIndex);

                break;

            case 11:
                statModifiers[charIndex][4] += value;
                refreshStats(charIndex);

                break;

            case 12:
                statModifiers[charIndex][5] += value;
                refreshStats(charIndex);

                break;

            case 15:
                // Types 15, 16 and 17 raise an entry at level 1, 2 or 3 by one and give the card
                // at the old level state 2; an entry at any other level gets 10, 30 or 50
                // durability instead.
                if (GameData.slotData[index][0] == 1)
                {
                    GameData.slotData[index][0]++;
                    ItemStorage.setCardState(index, GameData.slotData[index][0] - 1, 2);
                }
                else
                {
                    boostDurability(index, 10);
                }

                break;

            case 16:
                if (GameData.slotData[index][0] == 2)
                {
                    GameData.slotData[index][0]++;
                    ItemStorage.setCardState(index, GameData.slotData[index][0] - 1, 2);
                }
                else
                {
                    boostDurability(index, 30);
                }

                break;

            case 17:
                if (GameData.slotData[index][0] == 3)
                {
                    GameData.slotData[index][0]++;
                    ItemStorage.setCardState(index, GameData.slotData[index][0] - 1, 2);
                }
                else
                {
                    boostDurability(index, 50);
                }

                break;
        }

        // Runs after the effect, also for types with no case above.
        consumeItem(itemId, 1, - 1);
    }

    /**
     * Adds durability capped at 100, then passes PlayerInfo.tickStarCountdown the character that
     * has this entry assigned, or -1 when none has.
     */
    private void boostDurability(int itemIndex, int amount)
    {
        ItemStorage.durability[itemIndex] += amount;

        if (ItemStorage.durability[itemIndex] > 100)
        {
            ItemStorage.durability[itemIndex] = 100;
        }

        PlayerInfo.getInstance();

        int charIndex = - 1;

        for (int j = 0; j < equipped.length; j++)
        {
            if (equipped[j] == itemIndex)
            {
                charIndex = j;

                break;
            }
        }

        PlayerInfo.tickStarCountdown(charIndex, false);
    }

    /**
     * Fills all 150 bag records with itemSlotCount shorts of -1, so each starts empty with
     * quantity -1.
     */
    public static void initBag()
    {
        for (int i = 0; i < bagItems.length; i++)
        {
            bagItems[i] = new short[itemSlotCount];
        }

        for (int i = 0; i < bagItems.length; i++)
        {
            for (int j = 0; j < bagItems[i].length; j++)
            {
                bagItems[i][j] = - 1;
            }
        }
    }

    /**
     * Counts records, not quantities, in one category: 0 covers groups 0–2, 1 covers groups 3–5, 2
     * covers groups 6–7, and any other type returns 0. Groups 8 and 9 belong to no category.
     */
    public static int countItemsByCategory(int type)
    {
        int inventoryCount = 0;

        switch (type)
        {
            case 0:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 0 || bagItems[i][1] / 100 == 1 || bagItems[i][1] / 100 == 2))
                    {
                        inventoryCount++;
                    }
                }

                break;

            case 1:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 3 || bagItems[i][1] / 100 == 4 || bagItems[i][1] / 100 == 5))
                    {
                        inventoryCount++;
                    }
                }

                break;

            case 2:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 6 || bagItems[i][1] / 100 == 7))
                    {
                        inventoryCount++;
                    }
                }

                break;
        }

        return inventoryCount;
    }

    /**
     * Same count as countItemsByCategory, compared with the record limit below.
     */
    private static boolean isCategoryFull(int type)
    {
        int inventoryCount = 0;

        switch (type)
        {
            case 0:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 0 || bagItems[i][1] / 100 == 1 || bagItems[i][1] / 100 == 2))
                    {
                        inventoryCount++;
                    }
                }

                break;

            case 1:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 3 || bagItems[i][1] / 100 == 4 || bagItems[i][1] / 100 == 5))
                    {
                        inventoryCount++;
                    }
                }

                break;

            case 2:
                for (int i = 0; i < bagItems.length; i++)
                {
                    if (bagItems[i][1] != - 1 && (bagItems[i][1] / 100 == 6 || bagItems[i][1] / 100 == 7))
                    {
                        inventoryCount++;
                    }
                }

                break;
        }

        // A category is full at 32 or more records.
        if (inventoryCount > 31)
        {
            return true;
        }

        return false;
    }

    /**
     * Sets every equipment, set-icon and card-binding entry to -1 without touching ItemStorage
     * states.
     */
    public static void clearEquipSlots()
    {
        for (int i = 0; i < equipSlots.length; i++)
        {
            for (int j = 0; j < equipSlots[i].length; j++)
            {
                equipSlots[i][j] = - 1;
            }
        }
    }

    /**
     * Unassigns all storage entries without the ItemStorage state change releaseSlot makes.
     */
    public static void clearSlots()
    {
        for (int i = 0; i < equipped.length; i++)
        {
            equipped[i] = - 1;
        }
    }

    /**
     * Assigns a storage entry to a character: the previous entry returns to state 1 through
     * releaseSlot and the new one is set to state 2.
     */
    public static void equipSlot(int charIndex, short slotIndex)
    {
        releaseSlot(charIndex);
        ItemStorage.setEntryState(slotIndex, 2);
        equipped[charIndex] = slotIndex;
    }

    public static void releaseSlot(int charIndex)
    {
        if (equipped[charIndex] != - 1)
        {
            ItemStorage.setEntryState(equipped[charIndex], 1);
        }

        equipped[charIndex] = - 1;
    }

    /**
     * Returns which of the four card slots (equipSlots 7–10) holds slotIndex, or -1.
     */
    public static int findSlotIndex(int charIndex, int slotIndex)
    {
        for (int i = 0; i < 4; i++)
        {
            if (equipSlots[charIndex][i + 7] == slotIndex)
            {
                return i;
            }
        }

        return - 1;
    }

    /**
     * Binds a card to card slot relativeSlotIndex (0–3): any card already there is released first,
     * the card's index and level go into skillSlots pair 2k and 2k+1, the card is set to state 1,
     * and the storage slot is noted at equipSlots 7+k.
     */
    public static void bindSlot(int charIndex, int relativeSlotIndex, short slotIndex, int cardIndex, int cardLevel)
    {
        unbindSlot(charIndex, relativeSlotIndex);
        skillSlots[charIndex][relativeSlotIndex << 1] = cardIndex;
        skillSlots[charIndex][(relativeSlotIndex << 1) + 1] = cardLevel;
        ItemStorage.setCardState(cardIndex, cardLevel, 1);
        equipSlots[charIndex][relativeSlotIndex + 7] = slotIndex;
    }

    /**
     * A bound card returns to state 2 and its pair is cleared; the equipSlots entry becomes -1
     * either way.
     */
    public static void unbindSlot(int charIndex, int relativeSlotIndex)
    {
        if (equipSlots[charIndex][relativeSlotIndex + 7] != - 1)
        {
            ItemStorage.setCardState(skillSlots[charIndex][relativeSlotIndex << 1], skillSlots[charIndex][(relativeSlotIndex << 1) + 1], 2);
            skillSlots[charIndex][relativeSlotIndex << 1] = - 1;
            skillSlots[charIndex][(relativeSlotIndex << 1) + 1] = - 1;
        }

        equipSlots[charIndex][relativeSlotIndex + 7] = - 1;
    }

    /**
     * Quest record fields used here: 0 state, 1 progress, 2 a flag, 3 type, 4 tracked item id, 5
     * target, 11 a further mode. Entering state 2 resets progress and, for type 3, recounts it at
     * once; state 1 sets field 2 to 1, and any other state clears it when field 11 is 2. Quests
     * with field 11 of 2 entering state 3 stamp the current time into each GameData.records row
     * naming them.
     */
    public static void setQuestState(int questIndex, int newState)
    {
        GameData.quests[questIndex][0] = (short) newState;

        if (GameData.quests[questIndex][0] == 2)
        {
            GameData.quests[questIndex][1] = 0;

            // The recount can call setQuestState again, but state 1 does not recount and state 2
            // is only re-entered from state 1, so the nesting ends.
            if (GameData.quests[questIndex][3] == 3)
            {
                updateQuestProgress(GameData.quests[questIndex][4]);
            }
        }

        if (GameData.quests[questIndex][0] == 1)
        {
            GameData.quests[questIndex][2] = 1;
        }
        else if (GameData.quests[questIndex][11] == 2)
        {
            GameData.quests[questIndex][2] = 0;
        }

        if (GameData.quests[questIndex][11] == 2 && GameData.quests[questIndex][0] == 3)
        {
            for (int i = 0; i < GameData.records.length; i++)
            {
                if (GameData.records[i][0] == questIndex)
                {
                    GameData.records[i][1] = System.currentTimeMillis();
                }
            }
        }
    }

    // Item id -1 stands for gold
    private static void updateQuestProgress(int itemId)
    {
        // Recounts each type-3 quest tracking itemId whose state is 1 or higher but not 3 and
        // whose field 2 is not 2: gold quests use current gold capped at the target, item quests
        // the total quantity in the bag. Reaching the target clamps progress and sets state 1;
        // falling below it from state 1 reverts to state 2. Both reapply scene placements, the
        // reversal only for the listed item ids.
        for (int i = 0; i < GameData.quests.length; i++)
        {
            if (GameData.quests[i][3] == 3 && GameData.quests[i][4] == itemId && (GameData.quests[i][0] >= 2 || GameData.quests[i][0] == 1) && GameData.quests[i][2] != 2)
            {
                if (GameData.quests[i][0] == 3)
                {
                    continue;
                }

                if (itemId == - 1)
                {
                    // Capped at the target before the cast to short.
                    GameData.quests[i][1] = (short) Math.min(gold, GameData.quests[i][5]);
                }
                else
                {
                    GameData.quests[i][1] = (short) sumItemCount(itemId, - 1);
                }

                if (GameData.quests[i][1] >= GameData.quests[i][5])
                {
                    GameData.quests[i][1] = GameData.quests[i][5];
                    setQuestState(i, 1);

                    GameScreen.getInstance();
                    GameScreen.applyScenePlacements();
                }
                else if (GameData.quests[i][1] < GameData.quests[i][5] && GameData.quests[i][0] == 1)
                {
                    setQuestState(i, 2);

                    if (itemId == 907 || itemId == 812 || itemId == 6 || itemId == 903 || itemId == 7 || itemId == 909 || itemId == 910 || itemId == 800)
                    {
                        GameScreen.getInstance();
                        GameScreen.applyScenePlacements();
                    }
                }
            }
        }
    }

    /**
     * Returns a set icon only when slots 1–5 all hold items with the same index (id % 100), so
     * 307, 407, 507, 607 and 707 give iconIds[7]; slot 0 is not checked. An empty slot's -1 gives
     * -1 % 100 = -1 in Java, which never matches, so any gap returns -1.
     */
    private static short getSetIcon(int charIndex)
    {
        if (equipData[charIndex][1][0] == - 1)
        {
            return - 1;
        }

        for (int i = 2; i < equipData[charIndex].length; i++)
        {
            if (equipData[charIndex][i][0] % 100 != equipData[charIndex][1][0] % 100)
            {
                return -1;
            }
        }

        return iconIds[equipData[charIndex][1][0] % 100];
    }

    /**
     * Takes off when purchase 1 is unlocked or Options.unlockAll is set, and character 0 is in the
     * party; otherwise shows a dialog and returns false. On success it sets flyMode and moves
     * sprites to flight frames keeping the facing (frame % 4): 16–19 for character 0 when
     * character 2 is present, 8–11 otherwise, and 8–11 for character 1 when present. cancelAction
     * calls it again to restore these frames.
     */
    public static boolean startFlight()
    {
        if (!PurchaseScreen.isUnlocked(1) && !Options.unlockAll)
        {
            // Which refusal is shown depends on purchase 0.
            if (!PurchaseScreen.isUnlocked(0))
            {
                DialogView.getInstance().showDialog((byte) 3, "御剑飞行未开启");
                DialogView.getInstance().attach(getInstance());
            }
            else
            {
                DialogView.getInstance().showDialog((byte) 3, "请到短信商城中购买御剑飞行");
                DialogView.getInstance().attach(getInstance());
            }

            if (isInParty(2))
            {
                GameData.sprites[2].setVisible(true);
            }

            return false;
        }

        if (!isInParty(0))
        {
            DialogView.getInstance().showDialog((byte) 3, "当前不能御剑飞行");
            DialogView.getInstance().attach(getInstance());

            return false;
        }
        else
        {
            flyMode = true;

            if (isInParty(0) && isInParty(1) && isInParty(2))
            {
                // Here frame 6 (facing 2) becomes 18.
                if (GameData.sprites[0].animator.getFrame() != GameData.sprites[0].animator.getFrame() % 4 + 16)
                {
                    GameData.sprites[0].setFrame((short) (GameData.sprites[0].animator.getFrame() % 4 + 16), (byte) - 1, true);
                }

                if (GameData.sprites[1].animator.getFrame() != GameData.sprites[1].animator.getFrame() % 4 + 8)
                {
                    GameData.sprites[1].setFrame((short) (GameData.sprites[1].animator.getFrame() % 4 + 8), (byte) - 1, true);
                }
            }
            else if (isInParty(0) && isInParty(2))
            {
                if (GameData.sprites[0].animator.getFrame() != GameData.sprites[0].animator.getFrame() % 4 + 16)
                {
                    GameData.sprites[0].setFrame((short) (GameData.sprites[0].animator.getFrame() % 4 + 16), (byte) - 1, true);
                }
            }
            else if (isInParty(0) && isInParty(1))
            {
                if (GameData.sprites[0].animator.getFrame() != GameData.sprites[0].animator.getFrame() % 4 + 8)
                {
                    GameData.sprites[0].setFrame((short) (GameData.sprites[0].animator.getFrame() % 4 + 8), (byte) - 1, true);
                }

                if (GameData.sprites[1].animator.getFrame() != GameData.sprites[1].animator.getFrame() % 4 + 8)
                {
                    GameData.sprites[1].setFrame((short) (GameData.sprites[1].animator.getFrame() % 4 + 8), (byte) - 1, true);
                }
            }
            else
            {
                if (GameData.sprites[0].animator.getFrame() != GameData.sprites[0].animator.getFrame() % 4 + 8)
                {
                    GameData.sprites[0].setFrame((short) (GameData.sprites[0].animator.getFrame() % 4 + 8), (byte) - 1, true);
                }
            }

            return true;
        }
    }

    /**
     * Lands at the leader's position unless Collision.blocksLanding refuses, in which case flight
     * stays on and a dialog is shown. On landing every member is moved onto the leader, set to its
     * idle frame (frame % 4) and shown, and the trail is reset there.
     */
    public static void landParty()
    {
        // Cleared before the landing check and set again if landing is refused.
        flyMode = false;

        if (Collision.blocksLanding(GameData.sprites[partyOrder[0]], PathFinder.getInstance().isFound()))
        {
            flyMode = true;
            DialogView.getInstance().showDialog((byte) 3, "此处不能降落");
            DialogView.getInstance().attach(getInstance());

            return;
        }

        for (int i = 0; i <= partySize; i++)
        {
            GameData.sprites[partyOrder[i]].setPosition(GameData.sprites[partyOrder[0]].getX(), GameData.sprites[partyOrder[0]].getY());
            GameData.sprites[partyOrder[i]].setFrame((short) (GameData.sprites[partyOrder[i]].animator.getFrame() % 4), (byte) - 1, true);
            GameData.sprites[partyOrder[i]].setVisible(true);
        }

        if (isInParty(2))
        {
            GameData.sprites[2].setVisible(true);
        }

        recordHistory();
    }

    /**
     * Like landParty without the landing check or visibility changes: clears flight, stacks
     * members on the leader in idle frames and resets the trail.
     */
    public static void regroupParty()
    {
        flyMode = false;

        for (int i = 0; i <= partySize; i++)
        {
            GameData.sprites[partyOrder[i]].setPosition(GameData.sprites[partyOrder[0]].getX(), GameData.sprites[partyOrder[0]].getY());
            GameData.sprites[partyOrder[i]].setFrame((short) (GameData.sprites[partyOrder[i]].animator.getFrame() % 4), (byte) - 1, true);
        }

        recordHistory();
    }

    /**
     * Checks entries 0..partySize only.
     */
    public static boolean isInParty(int charIndex)
    {
        for (int i = 0; i <= partySize; i++)
        {
            if (partyOrder[i] == charIndex)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Pixels per step, the current range plus one: 4 on foot and 8 in flight with the defaults. It
     * sets the step for keys, paths and drag, and the snap grid in flight.
     */
    public static int getMoveRange()
    {
        int range = baseRange;

        if (flyMode)
        {
            range = expandedRange;
        }

        return range + 1;
    }

    /**
     * Marks a storage entry as obtained once: while field 1 is still 0 it is flagged seen in
     * ItemStorage, set to 1 and given field 2 from GameUtils.randomInRange(1, 2); later calls
     * change nothing.
     */
    public static void unlockEntry(short codeIndex)
    {
        if (GameData.slotData[codeIndex][1] != 0)
        {
            return;
        }

        ItemStorage.markSeen(codeIndex, 1);
        GameData.slotData[codeIndex][1] = 1;
        GameData.slotData[codeIndex][2] = (short) GameUtils.randomInRange(1, 2);
    }

    /**
     * Refills stats 0 and 1 to their maximums.
     */
    public static void resetStats(int charIndex)
    {
        currentStats[charIndex][0] = maxStats[charIndex][0];
        currentStats[charIndex][1] = maxStats[charIndex][1];
    }

    /**
     * Chooses the frame for facing dir: in flight 12+dir, or 20+dir when character 2 is in the
     * party, set only when different; on foot walking frame 4+dir is set each time, which is the
     * frame setStance checks to skip the call.
     */
    private static void setPartyStance(Sprite sprite, short dir)
    {
        if (FieldScene.flyMode)
        {
            if (!FieldScene.isInParty(2))
            {
                if (sprite.animator.getFrame() != dir + 12)
                {
                    sprite.setFrame((short) (dir + 12), (byte) - 1, true);
                }
            }
            else if (sprite.animator.getFrame() != dir + 20)
            {
                sprite.setFrame((short) (dir + 20), (byte) - 1, true);
            }
        }
        else
        {
            sprite.setFrame((short) (dir + 4), (byte) - 1, true);
        }
    }

    /**
     * Claims the reward of the touched kind-3 sprite, which must be a Flags instance: while its
     * flag is available, frame 1 without purchase 2 switches PurchaseScreen to mode -4 instead;
     * otherwise applyReward grants it and, on success, the sprite is hidden, the flag marked used
     * and the touch cleared.
     */
    public static void useSpecialItem()
    {
        if (Flags.isAvailable(((Flags) Collision.hitSprite).flagId))
        {
            if (Collision.hitSprite.animator.getFrame() == 1 && !PurchaseScreen.isUnlocked(2))
            {
                PurchaseScreen.setMode(- 4);

                return;
            }
            else if (DialogView.getInstance().applyReward(- 1, ((Flags) Collision.hitSprite).rewardKind, ((Flags) Collision.hitSprite).rewardId, ((Flags) Collision.hitSprite).rewardAmount))
            {
                GameData.sprites[Collision.hitIndex].setVisible(false);
                Flags.markUsed(((Flags) Collision.hitSprite).flagId);
                Collision.hitSprite = null;
            }

            DialogView.getInstance().attach(getInstance());
        }
    }

    /**
     * Acts on the touched kind-0 sprite's flags: 1–3 hide the path walker, set GameData.listIndex
     * to flags-1 and, if the Hud can open, show page 8 with the list from loadShopList; other
     * flags go to Options.tryActivate.
     */
    public static void openItemMenu()
    {
        switch (Collision.hitSprite.getFlags())
        {
            case 1:
            case 2:
            case 3:
                if (PathFinder.getInstance().walker != null)
                {
                    PathFinder.getInstance().walker.setVisible(false);
                }

                GameData.listIndex = (short) (Collision.hitSprite.getFlags() - 1);

                if (Hud.getInstance().canOpen())
                {
                    actionTimer = 0;
                    Hud.getInstance().showPage(8, Collision.hitSprite.getFlags());
                    Hud.getInstance().clearSelection();
                    Hud.getInstance().loadShopList();
                    Hud.getInstance().setCaller(getInstance());

                    return;
                }

                break;

            default:
                Options.getInstance().tryActivate();
        }
    }

    /**
     * Returns the party to idle frames: in flight the flight frames are reapplied through
     * startFlight; on foot any frame of 4 or more becomes frame % 4, so walking frame 7 becomes 3.
     */
    public final void cancelAction()
    {
        if (flyMode)
        {
            startFlight();
        }
        else
        {
            for (int i = 0; i <= partySize; i++)
            {
                if (GameData.sprites[partyOrder[i]].animator.getFrame() >= 4)
                {
                    GameData.sprites[partyOrder[i]].setFrame((byte) (GameData.sprites[partyOrder[i]].animator.getFrame() % 4), (byte) - 1, true);
                }
            }
        }
    }

    /**
     * Converts the sprite's collision box from map to screen coordinates (minus camera scroll,
     * plus camera offset) and tests whether the last tap fell inside it.
     */
    private boolean hitTestCharacter(Sprite sprite, int radius)
    {
        return wasInside(sprite.getCollisionX() - Camera.getInstance().scrollX + Camera.getInstance().offsetX, sprite.getCollisionY() - Camera.getInstance().scrollY + Camera.getInstance().offsetY, sprite.getCollisionWidth(), sprite.getCollisionHeight());
    }

    /**
     * Adds quantity of an item by id, copying its data from GameData.itemData. Groups 8 and 9
     * stack: a record with the same id gains the quantity, otherwise one new record holds it all.
     * Other groups take one record per unit with quantity 1, so addItem(305, 3) writes three
     * records. Returns false for a negative id, a full category, or no empty record left.
     */
    public static boolean addItem(short itemId, short quantity)
    {
        if (itemId < 0)
        {
            return false;
        }

        int group = itemId / 100;
        int index = itemId % 100;

        // The category limit is checked once, before any record is written.
        if ((group >= 0 && group <= 2) && isCategoryFull(0))
        {
            return false;
        }

        if ((group >= 3 && group <= 5) && isCategoryFull(1))
        {
            return false;
        }

        if ((group >= 6 && group <= 7) && isCategoryFull(2))
        {
            return false;
        }

        // Because compactBag keeps filled records before empty ones, the scan meets any existing
        // stack before the first empty record.
        for (int i = 0; i < bagItems.length; i++)
        {
            if (itemId == bagItems[i][1] && (bagItems[i][1] / 100 == 8 || bagItems[i][1] / 100 == 9))
            {
                bagItems[i][0] += quantity;

                updateQuestProgress(itemId);

                return true;
            }
            else if (bagItems[i][1] == - 1)
            {
                if (group == 8 || group == 9)
                {
                    bagItems[i] = new short[GameData.itemData[group][index].length + 2];
                    bagItems[i][0] = quantity;
                    bagItems[i][1] = itemId;
                    System.arraycopy(GameData.itemData[group][index], 0, bagItems[i], 2, bagItems[i].length - 2);
                    updateQuestProgress(itemId);
                    compactBag();

                    return true;
                }
                else
                {
                    bagItems[i] = new short[GameData.itemData[group][index].length + 2];
                    bagItems[i][0] = 1;
                    bagItems[i][1] = itemId;
                    System.arraycopy(GameData.itemData[group][index], 0, bagItems[i], 2, bagItems[i].length - 2);
                    updateQuestProgress(itemId);
                    compactBag();

                    // In a packed bag the next empty record after compaction is at i+1, so the
                    // loop continues there for the next unit; if records run out, the units
                    // already added stay and false is returned.
                    if (--quantity > 0)
                    {
                        continue;
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores a record given as [id, data...], the form kept in equipData, as [1, id, data...] in
     * the first empty bag record; no category limit is checked. Returns false for null or a full
     * bag.
     */
    public static boolean addItemData(short[] itemData)
    {
        if (itemData == null)
        {
            return false;
        }

        for (int i = 0; i < bagItems.length; i++)
        {
            if (bagItems[i][1] == - 1)
            {
                bagItems[i] = new short[itemData.length + 1];
                bagItems[i][0] = 1;
                System.arraycopy(itemData, 0, bagItems[i], 1, itemData.length);
                updateQuestProgress(bagItems[i][1]);
                compactBag();

                return true;
            }
        }

        return false;
    }

    /**
     * Removes amount from the first record with this id that holds at least amount; quantities are
     * not combined across records. With charIndex 0 or more, only groups 0–2 records whose field
     * 11 equals charIndex qualify. Returns false when none matches or the id is negative.
     */
    public static boolean consumeItem(int slotId, int amount, int charIndex)
    {
        if (slotId < 0)
        {
            return false;
        }

        for (int i = 0; i < bagItems.length; i++)
        {
            if (charIndex >= 0)
            {
                if (bagItems[i][1] == slotId && bagItems[i][0] >= amount && slotId / 100 <= 2 && bagItems[i][11] == charIndex)
                {
                    reduceItem(i, slotId, amount);
                    compactBag();

                    return true;
                }
            }
            else if (bagItems[i][1] == slotId && bagItems[i][0] >= amount)
            {
                reduceItem(i, slotId, amount);
                compactBag();

                return true;
            }
        }

        return false;
    }

    /**
     * Records of groups 8 and 9 stay in place at zero or below; other records reaching zero become
     * the two-short empty record [-1, -1].
     */
    private static void reduceItem(int slotIndex, int slotId, int amount)
    {
        bagItems[slotIndex][0] -= amount;

        if (bagItems[slotIndex][0] <= 0 && slotId / 100 != 8 && slotId / 100 != 9)
        {
            bagItems[slotIndex] = new short[2];
            bagItems[slotIndex][0] = - 1;
            bagItems[slotIndex][1] = - 1;
        }

        updateQuestProgress(slotId);
    }

    /**
     * Total quantity across all records with this id; a negative id gives 0.
     */
    public static int sumItemCount(int itemId, int mode)
    {
        int quantity = 0;

        if (itemId < 0)
        {
            return 0;
        }

        for (int i = 0; i < bagItems.length; i++)
        {
            if (bagItems[i][1] == itemId)
            {
                quantity += bagItems[i][0];
            }
        }

        return quantity;
    }

    // Sorts the bag by item id and moves empty entries to the end
    private static void compactBag()
    {
        // Rebuilds the bag by walking every group and index of GameData.itemData and copying
        // matching records in that order, so filled records come first in ascending id. A record
        // is kept only when its id is group*100+index for some entry of GameData.itemData; the
        // remaining positions get two-short empty records and the array reference is replaced.
        short[][] newBuffer = new short[bagItems.length][];
        int offset = 0;

        // Each call compares every item type against all 150 records.
        for (int i = 0; i < GameData.itemData.length; i++)
        {
            for (int j = 0; j < GameData.itemData[i].length; j++)
            {
                for (int k = 0; k < bagItems.length; k++)
                {
                    if (bagItems[k][1] == - 1)
                    {
                        continue;
                    }

                    if (bagItems[k][1] == i * 100 + j)
                    {
                        newBuffer[offset] = new short[bagItems[k].length];
                        System.arraycopy(bagItems[k], 0, newBuffer[offset], 0, bagItems[k].length);
                        offset++;
                    }
                }
            }
        }

        for (int k = offset; k < bagItems.length; k++)
        {
            newBuffer[k] = new short[2];
            newBuffer[k][1] = - 1;
            newBuffer[k][0] = - 1;
        }

        bagItems = newBuffer;
    }
}
