/*
 * Holds one game character's data and behaviour in one of three modes, set in the private mode
 * field. Mode 3 is a battle enemy built by loadUnit from the enemy stat table. Mode 1 is a party
 * or map unit built by initMapUnit and grown by recalcStats and gainExp. Mode 4 is a map NPC or
 * roaming monster built by initMapNpc and driven each tick by updateNpcAi. draw and setAnimState
 * branch on the same mode value. Base values come from the short array stats through fixed column
 * indices, and skills live in skillList as int arrays whose first element is the skill id.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class UnitData
{
    /**
     * Row of the stat table this unit was built from. Every derived stat and every column accessor
     * below reads it through the static index fields.
     */
    private short[] stats;
    private static int zeroIndex = 0;
    private static int moveSpeedIndex = 1;
    private static int maxHpIndex = 4;
    private static int attackIndex = 5;
    private static int defenseIndex = 6;
    private static int resistanceIndex = 7;
    /**
     * Roaming state, -1 or -2. The -2 value selects the alternate map sprite in initMapNpc and
     * refreshSprite. initStats and initMapUnit reset it to -1.
     */
    public int spawnMode;
    public int unitId;
    /**
     * Set to 15 by initMapNpc for id 0 and for positive ids. updateNpcAi only wanders units whose
     * aiMode is 15.
     */
    private int aiMode;
    public int level;
    /**
     * Offset added to the per-state frame numbers in setAnimState, so several characters can share
     * one sprite sheet.
     */
    public int frameBase;
    public int animState;
    public int animFrame;
    public byte idleMode;
    public int posX;
    public int posY;
    /**
     * Start point of a wander move. destX and destY hold its end, and moveTime holds its step
     * count.
     */
    public int targetX;
    public int targetY;
    public int destX;
    public int destY;
    public int moveTime;
    public int moveElapsed;
    public int moveMode;
    /**
     * Target tile of the unit-0 wander. cellX is drawn from the Y range and cellY from the X
     * range, and both are divided by 16.
     */
    public int cellX;
    public int cellY;
    public int[] dropCounts;
    public int objectWidth;
    public int objectHeight;
    public Animation sprite;
    public ObjectList skillList;
    public short npcKind = 0;
    public String spritePath;
    public int[][][] mapData;
    public boolean isAlive;
    public boolean isHostile;
    public int spawnMinX;
    public int spawnMaxX;
    public int spawnMinY;
    public int spawnMaxY;
    /**
     * For map NPCs, the divisor that turns wander distance into a step count. When it is zero, the
     * wander never starts.
     */
    public byte waitTimer;
    public ObjectList buffList;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attack;
    public int defense;
    public int resistance;
    private short levelCounter = 0;
    private short startFlag = 1;
    private short startFlag2 = (short) (startFlag + 1);
    /**
     * Set to 7 by initStats and resetWaitTimer.
     */
    public byte aiDelay;
    public byte moveDone;
    /**
     * 1 for a map unit, 3 for a battle enemy, 4 for a map NPC. Each init method sets it last.
     */
    private int mode;
    private static int skillSlotCount = 3;
    private static int skillIdxBase = 8;
    private static int bossFlagIndex = 9;
    private static int cameraIndex = 10;
    private static int skillIdx = 11;
    public static int statIndexA;
    private static int statIndexB;
    private static int statIndexC;
    private static int statIndexD;
    // The reward and drop indices follow the skill slot pairs in the stat table
    private static int dropIndex = (statIndexD = (statIndexC = (statIndexB = (statIndexA = skillIdx + (skillSlotCount << 1)) + 1) + 1) + 1) + 1;
    public boolean isBoss;
    /**
     * Sprite name paired with a base number. findSpriteIndex adds the unit's bossFlagIndex column
     * to that number and subtracts one.
     */
    private static String[][] monsterTable = { { "mon_mifeng001", "1" }, { "bet", "4" }, { "mon_xie001", "7" }, { "mon_she", "10" }, { "wolf", "12" }, { "mon_heiyiren001", "14" }, { "mon_mingjiang001", "14" }, { "mon_shanzei001", "16" }, { "mon_shanzeiwang001", "16" }, { "mon_mutouren", "19" }, { "mon_shouhushou", "20" } };
    /**
     * Column indices of the party table layout, used by recalcStats and gainExp. Several reuse the
     * enemy layout's positions with other meanings: 8 is skillIdxBase, 9 is bossFlagIndex, 10 is
     * cameraIndex, 11 is skillIdx and 17 is statIndexA.
     */
    private static int skillPointsIndex = 8;
    private static int levelIndex = 9;
    private static int maxMpIndex = 10;
    private static int maxHpGrowthIndex = 11;
    private static int attackGrowthIndex = 12;
    private static int defenseGrowthIndex = 13;
    private static int resistanceGrowthIndex = 14;
    private static int mpGrowthIndex = 15;
    private static int hasBonusIndex = 16;
    private static int speedBonusIndex = 17;
    /**
     * From column 19 on, the party row holds up to maxSkills triples of required level, skill id
     * and starting skill level.
     */
    private static int skillTableIndex = 19;
    public int exp;
    /**
     * Item ids held in three slots. initMapUnit and gainExp fill them with the distinct
     * placeholders -1, -2 and -3.
     */
    public int[] buffTargets = new int[3];
    private byte maxSkills = 5;
    private byte maxLevel = 10;
    private String spriteResPath;
    public boolean inParty = false;
    public boolean inTeam = false;
    /**
     * Ticks left before a wandering NPC picks a new destination. It counts down only in anim state
     * 0.
     */
    private int waitCounter;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * alertOn hides the unit: draw skips it and updateNpcAi stops early. alertPhase marks the
     * blinking that follows a respawn, and alertCount counts its toggles.
     */
    public boolean alertOn;
    public boolean alertPhase;
    private int alertCount;
    public boolean flagH2;
    public boolean noRandomSpawn;
    /** The path cell being walked to, and its centre in pixels. */
    public int[] waypoint;
    public int waypointX;
    public int waypointY;
    /** Pixels per step of a map object, and its sequence with that sequence's first and last frame. */
    public int speed;
    public int sequence;
    public int frameStart;
    public int frameEnd;
    /** Turns left of the status in aiDelay. */
    public int statusTurns;
    /** Map monster flags: in battle with the party, fled from. */
    public boolean engaged;
    public boolean escapedFrom;
    /** Set on the NPC that the cursor stands over. */
    public boolean blinkFlag;
    /** The NPC's talk step (of mapData) that is running. */
    public int stepIndex;
    /** A battle unit that stands in the back row. */
    public boolean backRow;
    /**
     * Countdown for the alert and blink phases. startAlert sets it to 250, and each toggle resets
     * it to 2.
     */
    private int alertTimer;

    /**
     * Shared setup for loadUnit and recalcStats. It stores the row and copies the base values from
     * columns 0 and 4 to 7. hp starts full, aiDelay is reset, and a new empty buffList replaces
     * any old one.
     */
    private void initStats(final short[] stats) {
        this.stats = stats;
        this.unitId = stats[this.zeroIndex];
        this.maxHp = stats[this.maxHpIndex];
        this.hp = this.maxHp;
        this.attack = stats[this.attackIndex];
        this.defense = stats[this.defenseIndex];
        this.resistance = stats[this.resistanceIndex];
        this.aiDelay = 7;
        this.buffList = new ObjectList();
        this.spawnMode = -1;
    }
    
    public final int getMoveSpeed() {
        return this.stats[this.moveSpeedIndex];
    }
    
    public final void setPosition(final int x, final int y) {
        // The short casts wrap values outside -32768 to 32767. For example, 40000 is stored as
        // -25536.
        this.posX = (short)x;
        this.posY = (short)y;
    }
    
    public final int getMaxHp() {
        return this.maxHp;
    }
    
    public final int getMaxMp() {
        return this.maxMp;
    }
    
    public final int getResistance() {
        return this.resistance;
    }
    
    public final int getAttack() {
        return this.attack;
    }
    
    public final int getDefense() {
        return this.defense;
    }
    
    public final void resetWaitTimer(final byte b) {
        // Restores the same aiDelay value of 7 that initStats sets.
        this.aiDelay = 7;
    }
    
    /**
     * Does a linear search over skillList by the id in element 0 and returns that entry's level.
     * It returns -1 when the id is absent. skillList must already exist, which loadUnit and
     * initMapUnit ensure.
     */
    public final int getSkillLevel(final int skillId) {
        for (int i = 0; i < this.skillList.size(); ++i) {
            if (((int[])this.skillList.get(i))[0] == skillId) {
                return ((int[])this.skillList.get(i))[1];
            }
        }
        return -1;
    }
    
    /**
     * Per-tick logic, only for mode 4. It first runs the hide, respawn and blink phases started by
     * startAlert, then random wandering, and last advances the sprite.
     */
    public final void updateNpcAi() {
        if (this.mode == 4) {
            if (this.npcKind == 20) {
                return;
            }
            // Hidden after an alert: wait, then respawn at a random spot in the spawn area
            if (this.alertOn && !this.alertPhase) {
                // In these two states the increment cancels the post-decrement below, so the
                // hidden countdown holds still.
                if (dream.Game.soundOn || dream.Game.nextState == 32) {
                    ++this.alertTimer;
                }
                int n;
                // The post-decrement tests the old value. The respawn happens on the first tick
                // after the counter has passed zero, and only for units with spawnMode -1 or -2.
                if (this.alertTimer-- < 0 && (this.spawnMode == -1 || this.spawnMode == -2)) {
                    this.alertOn = false;
                    this.alertPhase = true;
                    this.alertTimer = 2;
                    // X is drawn between spawnMinX and spawnMaxX, and Y between spawnMinY and
                    // spawnMaxY. The wander target below uses the same pairing.
                    this.posX = Utils.randomInt(this.spawnMinX, this.spawnMaxX);
                    this.posY = Utils.randomInt(this.spawnMinY, this.spawnMaxY);
                    if (!this.noRandomSpawn) {
                        // A roll of 1 from randomInt(1, 100) switches the unit to spawnMode -2.
                        // Any other roll restores -1, and refreshSprite then loads the matching
                        // sprite.
                        if ((n = Utils.randomInt(1, 100)) <= 1) {
                            this.spawnMode = -2;
                            this.refreshSprite();
                            return;
                        }
                        this.spawnMode = -1;
                        this.refreshSprite();
                    }
                }
                return;
            }
            // Blinking phase after respawn
            if (this.alertPhase) {
                // With the timer reset to 2, the old values read 2, 1, 0, then -1. So alertOn
                // toggles on every fourth tick.
                if (this.alertTimer-- < 0) {
                    this.alertOn = !this.alertOn;
                    this.alertTimer = 2;
                    // alertCount is compared before it increments, so the blink ends on the
                    // seventh toggle. alertOn is then forced off, leaving the unit visible.
                    if (this.alertCount++ > 5) {
                        this.alertCount = 0;
                        this.alertPhase = false;
                        this.alertOn = false;
                    }
                }
                if (this.alertOn) {
                    return;
                }
            }
            if (!dream.Game.soundOn) {
                // Ids 0, 18, 19, 901, 903 and 905 are kept out of this wander. Id 0 has its own
                // tile-based wander below.
                if (this.aiMode == 15 && this.unitId != 0 && this.unitId != 901 && this.unitId != 905 && this.unitId != 18 && this.unitId != 19 && this.unitId != 903) {
                    if (this.unitId >= 301 && this.unitId <= 400) {
                        // Ids 301 to 400 are pinned to state 0 each tick, which restarts the wait
                        // countdown logic every tick.
                        this.animState = 0;
                    }
                    switch (this.animState) {
                        case 0: {
                            if (--this.waitCounter > 0 || this.waitTimer == 0) {
                                break;
                            }
                            this.targetX = this.posX;
                            this.targetY = this.posY;
                            this.destX = Utils.randomInt(this.spawnMinX, this.spawnMaxX);
                            this.destY = Utils.randomInt(this.spawnMinY, this.spawnMaxY);
                            // The straight-line distance divided by waitTimer gives the step
                            // count. For example, a distance of 60 with waitTimer 3 gives moveTime
                            // 20.
                            this.moveTime = Utils.approxDistance(this.targetX, this.targetY, this.destX, this.destY) / this.waitTimer;
                            this.moveElapsed = 0;
                            this.animState = 1;
                            this.moveDone = 0;
                            dream.Game.chooseDirection(this);
                            break;
                        }
                        case 1: {
                            if (dream.Game.isMoveDone(this)) {
                                this.animState = 0;
                                // The unsigned shift clears the sign bit, so the remainder is a
                                // wait of 0 to 29 ticks.
                                this.waitCounter = (this.random.nextInt() >>> 1) % 30;
                                break;
                            }
                            break;
                        }
                        case 12: {
                            this.setAnimState(12);
                            break;
                        }
                    }
                    this.setAnimState(this.animState);
                }
                if (this.aiMode == 15 && this.unitId == 0) {
                    switch (this.animState) {
                        case 0: {
                            if (--this.waitCounter > 0 || this.waitTimer == 0) {
                                break;
                            }
                            // Pick a walkable tile other than the current one
                            do {
                                this.cellX = Utils.randomInt(this.spawnMinY, this.spawnMaxY);
                                this.cellY = Utils.randomInt(this.spawnMinX, this.spawnMaxX);
                                this.cellX /= 16;
                                this.cellY /= 16;
                            } while (!dream.Game.mapView.isWalkable(this.cellX, this.cellY) || this.cellX == this.posY / 16 && this.cellY == this.posX / 16);
                            this.moveElapsed = 0;
                            this.animState = 1;
                            this.moveDone = 0;
                            break;
                        }
                        case 1: {
                            // Moves toward the chosen tile. The unit returns to waiting once
                            // moveActorTowards has set moveDone to 1.
                            dream.Game.moveActorTowards(this, this.cellX, this.cellY, 1);
                            if (this.moveDone == 1) {
                                this.animState = 0;
                                this.waitCounter = Utils.randomInt(0, 30);
                                break;
                            }
                            break;
                        }
                        case 15: {
                            // State 15 keeps moving with argument 3 and never leaves that state
                            // here.
                            dream.Game.moveActorTowards(this, this.cellX, this.cellY, 3);
                            break;
                        }
                    }
                    this.setAnimState(this.animState);
                }
                this.sprite.update();
            }
        }
    }
    
    private void loadSkills() {
        this.skillList = new ObjectList();
        for (int i = 0; i < this.skillSlotCount; ++i) {
            if (this.stats[this.skillIdx + (i << 1)] > 1) {
                final int[] element = new int[2];
                element[0] = this.stats[this.skillIdx + (i << 1)];
                element[1] = this.stats[this.skillIdx + (i << 1) + 1];
                this.skillList.add(element);
            }
        }
    }
    
    /**
     * Mode 3 draws at its own coordinates, while modes 1 and 4 subtract the map camera. In mode 1,
     * drawing also advances the animation and drops back to state 0 when a sequence finishes, so
     * one-shot animations end at idle.
     */
    public final void draw(final Graphics graphics) {
        if (this.mode == 3) {
            this.sprite.draw(graphics, this.posX, this.posY);
            return;
        }
        if (this.mode == 1) {
            // Unit 1001 is drawn 5 pixels higher while flagE3 is set.
            if (dream.Game.flagE3 && this.unitId == 1001) {
                this.sprite.draw(graphics, this.posX - MapView.cameraX, this.posY - MapView.cameraY - 5);
            }
            else {
                this.sprite.draw(graphics, this.posX - MapView.cameraX, this.posY - MapView.cameraY);
            }
            if (this.animState != 14) {
                this.sprite.setSequence(this.animFrame, (byte)0);
            }
            this.sprite.update();
            if (this.sprite.isFinished()) {
                this.animState = 0;
            }
            this.setAnimState(this.animState);
            return;
        }
        if (this.npcKind == 20) {
            return;
        }
        if (this.alertOn) {
            return;
        }
        // When nextState is 32, a roaming unit 0 with spawnMode -1 is not drawn.
        if (dream.Game.nextState != 32 || this.spawnMode != -1 || this.unitId != 0) {
            this.sprite.draw(graphics, this.posX - MapView.cameraX, this.posY - MapView.cameraY);
        }
    }
    
    /**
     * Maps an anim state to a frame number offset by frameBase. Mode 4 also applies the frame to
     * the sprite and advances it, while mode 1 only records the frame and leaves that to draw. For
     * example, with frameBase 20, state 16 in mode 1 gives frame 28.
     */
    public final void setAnimState(final int animState) {
        if (this.mode == 4) {
            if (this.npcKind == 20) {
                return;
            }
            this.animState = animState;
            switch (animState) {
                case 0: {
                    // Ids 18, 19 and 21 to 24 keep their current frame in states 0 and 12.
                    if (this.unitId == 18 || this.unitId == 19 || (this.unitId >= 21 && this.unitId <= 24)) {
                        break;
                    }
                    this.animFrame = 0 + this.frameBase;
                    break;
                }
                case 1: {
                    this.animFrame = 4 + this.frameBase;
                    break;
                }
                case 12: {
                    if (this.unitId == 18 || this.unitId == 19 || (this.unitId >= 21 && this.unitId <= 24)) {
                        break;
                    }
                    this.animFrame = 0 + this.frameBase;
                    break;
                }
            }
            // Unit 0 and ids 301 to 400 always use frame 0, whatever the state.
            if (this.unitId == 0) {
                this.animFrame = 0;
            }
            if (this.unitId >= 301 && this.unitId <= 400) {
                this.animFrame = 0;
            }
            if (animState != 14 && this.sprite != null) {
                this.sprite.setSequence(this.animFrame, (byte)0);
            }
            this.sprite.update();
            if (this.sprite.isFinished() && animState != 12) {
                return;
            }
        }
        else if (this.mode == 1) {
            this.animState = animState;
            switch (animState) {
                case 0: {
                    this.animFrame = 0 + this.frameBase;
                    return;
                }
                case 1: {
                    this.animFrame = 4 + this.frameBase;
                    return;
                }
                case 16: {
                    this.animFrame = 8 + this.frameBase;
                    return;
                }
                case 17: {
                    this.animFrame = 13 + this.frameBase;
                    break;
                }
                case 12: {
                    this.animFrame = 0 + this.frameBase;
                    return;
                }
                case 14: {
                    return;
                }
            }
        }
    }
    
    /**
     * Builds a battle enemy. It copies the row whose column 0 equals unitId; if several match, the
     * last copy wins, and if none match, stats keeps its previous array. It then loads the sprite,
     * derives the stats, reads the skills and enters mode 3.
     */
    public final void loadUnit(int unitId) {
        if (unitId == 3001) {
            unitId = 3001;
        }
        for (int i = 0; i < dream.Game.enemyStats.length; ++i) {
            if (dream.Game.enemyStats[i][0] == unitId) {
                this.stats = new short[dream.Game.enemyStats[i].length];
                for (int j = 0; j < dream.Game.enemyStats[i].length; ++j) {
                    this.stats[j] = dream.Game.enemyStats[i][j];
                }
            }
        }
        this.unitId = unitId;
        // In the enemy layout, column 8 holds the level.
        this.level = this.stats[this.skillIdxBase];
        // A nonzero bossFlagIndex column loads the sprite with an extra index from
        // findSpriteIndex. loadingSprite is raised only during that load.
        if (this.stats[this.bossFlagIndex] != 0) {
            dream.Game.loadingSprite = true;
            this.sprite = new Animation(new GameWorld("/enemy/" + dream.Game.getText(unitId, this.animState) + ".j10", this.findSpriteIndex()));
            dream.Game.loadingSprite = false;
        }
        else {
            this.sprite = new Animation(new GameWorld("/enemy/" + dream.Game.getText(unitId, this.animState) + ".j10"));
        }
        this.initStats(this.stats);
        this.loadSkills();
        // Column 10 equal to 1 marks the unit as a boss. isBoss is never cleared here.
        if (this.stats[this.cameraIndex] == 1) {
            this.isBoss = true;
        }
        this.mode = 3;
    }
    
    /**
     * Looks up the unit in enemyDescriptions by parsing column 1 as an int, and returns column 0
     * of the first match. A non-numeric column 1 throws NumberFormatException. getMonsterName does
     * the same with a different fallback string.
     */
    public final String getNameByType() {
        for (int i = 0; i < dream.Game.enemyDescriptions.length; ++i) {
            if (Integer.parseInt(dream.Game.enemyDescriptions[i][1]) == this.unitId) {
                return dream.Game.enemyDescriptions[i][0];
            }
        }
        return "\u65e0\u540d\u6c0f";
    }
    
    public final String getName() {
        // Only valid for unitId 1001 and above, which index labelTable from zero.
        return dream.Game.labelTable[this.unitId - 1001][0];
    }
    
    /**
     * Computes a level-based value from column 17. It is level * 3 + 60 when that column is 1,
     * otherwise level * 15 + 500, and doubled while charge 2 is active. For example, level 10
     * gives 90 or 650.
     */
    public final int getLevel() {
        int n = 1;
        if (dream.Game.isChargeActive(2)) {
            n = 2;
        }
        if (this.stats[this.statIndexA] == 1) {
            return (this.level * 3 + 60) * n;
        }
        return (this.level * 15 + 500) * n;
    }
    
    public final int getSkillTarget() {
        int n = 1;
        if (dream.Game.isChargeActive(3)) {
            n = 4;
        }
        // Interpolates between columns 18 and 19 with a roll of 1 to 100. For example, 50 and 150
        // with a roll of 30 give 50 + 100 * 30 / 100 = 80, which is multiplied by 4 while charge 3
        // is active.
        return (this.stats[this.statIndexB] + (this.stats[this.statIndexC] - this.stats[this.statIndexB]) * Utils.randomInt(1, 100) / 100) * n;
    }
    
    /**
     * Rolls five drop slots, each an item id and a percent chance, starting at dropIndex 21. It
     * returns entries of item id, count and kind, where kind is 1 for slots 0 to 2 and 2 for slots
     * 3 and 4.
     */
    public final ObjectList rollDrops(final int n) {
        final ObjectList list = new ObjectList();
        int n2 = 1;
        if (n > 5) {
            n2 = 4;
        }
        int n3 = 1;
        if (dream.Game.isChargeActive(3)) {
            n3 = 4;
        }
        for (int i = 0; i < 5; ++i) {
            final int random;
            // The chance percent times 100 is compared against a roll of 1 to 10000. An argument n
            // above 5 quarters the chance, and charge 3 multiplies it by 4 after that integer
            // division. So a chance of 3 becomes 300 / 4 * 4 = 300. Slots with item id 0 never
            // drop.
            if ((random = Utils.randomInt(1, 10000)) <= this.stats[this.dropIndex + (i << 1) + 1] * 100 / n2 * n3 && this.stats[this.dropIndex + (i << 1)] != 0) {
                int[] array;
                if (i < 3) {
                    array = new int[] { this.stats[this.dropIndex + (i << 1)], 1, 1 };
                }
                else {
                    array = new int[] { this.stats[this.dropIndex + (i << 1)], 1, 2 };
                }
                boolean b = false;
                // A repeated item id raises the count of the existing entry instead of adding a
                // new one. That entry keeps the kind of its first slot.
                for (int j = 0; j < list.size(); ++j) {
                    if (((int[])list.get(j))[0] == array[0]) {
                        final int[] array2 = (int[])list.get(j);
                        ++array2[1];
                        b = true;
                    }
                }
                if (!b) {
                    list.add(array);
                }
            }
        }
        return list;
    }
    
    /**
     * Matches the sprite name against monsterTable column 0. It returns that base number plus the
     * bossFlagIndex column minus one, so base 7 with flag 1 gives 7. It returns -1 when no entry
     * matches.
     */
    private int findSpriteIndex() {
        for (int i = 0; i < this.monsterTable.length; ++i) {
            if (dream.Game.getText(this.unitId, this.animState).equals(this.monsterTable[i][0])) {
                return Integer.parseInt(this.monsterTable[i][1]) + this.stats[this.bossFlagIndex] - 1;
            }
        }
        return -1;
    }
    
    /**
     * Sets up a map or party unit in mode 1. Ids from 1001 on index tableData from zero, and
     * smaller ids index it directly. stats then refers to that table row itself, not a copy. Level
     * and derived stats are left for recalcStats.
     */
    public final void initMapUnit(final int unitId, final int posX, final int posY, final int frameBase) {
        if (unitId >= 1001) {
            this.stats = dream.Game.tableData[unitId - 1001];
        }
        else {
            this.stats = dream.Game.tableData[unitId];
        }
        this.setPosition(posX, posY);
        this.frameBase = frameBase;
        this.unitId = unitId;
        this.buffTargets = new int[] { -1, -2, -3 };
        this.skillList = new ObjectList();
        this.spawnMode = -1;
        this.mode = 1;
    }
    
    /**
     * Loads a hero sprite whose name comes from getText with the sprite type, and records the path
     * for getSpritePath. Unit 1001 uses a fixed file for type 3. Any type other than 2 or 3 only
     * prints a message and leaves the sprite as it was.
     */
    public final void createUnitSprite(final int spriteType) {
        switch (spriteType) {
            case 2: {
                this.sprite = new Animation(new GameWorld("/hero/" + dream.Game.getText(this.unitId, 2) + ".j10"));
                this.spriteResPath = "/hero/" + dream.Game.getText(this.unitId, 2) + ".j10";
                break;
            }
            case 3: {
                if (this.unitId == 1001) {
                    this.sprite = new Animation(new GameWorld("/hero/char_j_xuanyuanxue.j10"));
                    this.spriteResPath = "/hero/char_j_xuanyuanxue.j10";
                    break;
                }
                this.sprite = new Animation(new GameWorld("/hero/" + dream.Game.getText(this.unitId, 3) + ".j10"));
                this.spriteResPath = "/hero/" + dream.Game.getText(this.unitId, 3) + ".j10";
                break;
            }
            default: {
                System.out.println("Wrong in createUnitSprite! This SpriteType : " + spriteType + " do not exist");
                break;
            }
        }
    }
    
    public final String getSpritePath() {
        return this.spriteResPath;
    }
    
    public final int getMpCap() {
        return this.maxMp;
    }
    
    /**
     * Rebuilds a party unit from its row. initStats resets the base values, buffList, aiDelay and
     * spawnMode. Each stat then becomes base plus (level - 1) times growth, in tenths. For
     * example, base 100, growth 25 and level 5 give (1000 + 100) / 10 = 110.
     */
    public final void recalcStats() {
        this.level = this.stats[this.levelIndex];
        this.initStats(this.stats);
        this.maxHp = (this.stats[this.maxHpIndex] * 10 + (this.level - 1) * this.stats[this.maxHpGrowthIndex]) / 10;
        this.hp = this.maxHp;
        this.attack = (this.stats[this.attackIndex] * 10 + (this.level - 1) * this.stats[this.attackGrowthIndex]) / 10;
        this.defense = (this.stats[this.defenseIndex] * 10 + (this.level - 1) * this.stats[this.defenseGrowthIndex]) / 10;
        this.resistance = (this.stats[this.resistanceIndex] * 10 + (this.level - 1) * this.stats[this.resistanceGrowthIndex]) / 10;
        this.maxMp = (this.stats[this.maxMpIndex] * 10 + (this.level - 1) * this.stats[this.mpGrowthIndex]) / 10;
        this.mp = this.maxMp;
        // Learn every skill whose required level has been reached
        for (int i = 0; i < this.maxSkills; ++i) {
            // Learning stops at the first slot whose required level is above the unit's level, so
            // the table must list skills in ascending order of required level. Entries are
            // appended to the existing skillList.
            if (this.level < this.stats[this.skillTableIndex + i * 3]) {
                return;
            }
            final int[] element = new int[3];
            element[0] = this.stats[this.skillTableIndex + i * 3 + 1];
            element[1] = this.stats[this.skillTableIndex + i * 3 + 2];
            element[2] = 0;
            this.skillList.add(element);
        }
    }
    
    public final int getSkillPoints() {
        return this.stats[this.skillPointsIndex];
    }
    
    public final boolean hasBonus() {
        // Column 16, read as a yes or no flag.
        if (this.stats[this.hasBonusIndex] == 0) {
            return false;
        }
        return true;
    }
    
    public final int getSpeedBonus() {
        return this.stats[this.speedBonusIndex];
    }
    
    /**
     * slot must be 0 to 2.
     */
    public final int getBuffTarget(final int slot) {
        return this.buffTargets[slot];
    }
    
    /**
     * deltas needs at least five elements, in the order max HP, max MP, attack, defense and
     * resistance. Lowering a maximum also clamps the current value down to it.
     */
    public final void applyBuff(final int[] deltas) {
        this.maxHp += deltas[0];
        this.maxMp += deltas[1];
        this.attack += deltas[2];
        this.defense += deltas[3];
        this.resistance += deltas[4];
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }
    
    /**
     * A skill id already present is ignored. A new entry starts as id, level and experience 0.
     */
    public final void addSkill(final int skillId, final int level, final int unused) {
        for (int i = 0; i < this.skillList.size(); ++i) {
            if (((int[])this.skillList.get(i))[0] == skillId) {
                return;
            }
        }
        final int[] element = new int[3];
        element[0] = skillId;
        element[1] = level;
        element[2] = 0;
        this.skillList.add(element);
    }
    
    /**
     * listIndex is a list index, not a skill id. Skill 28 and skills at maxLevel gain no experience.
     * Levelling happens later in collectLevelUpMessages.
     */
    public final void upgradeSkill(final int listIndex, final int amount) {
        final int[] skill;
        if ((skill = (int[])this.skillList.get(listIndex))[0] == 28) {
            return;
        }
        if (skill[1] >= this.maxLevel) {
            return;
        }
        skill[2] += amount;
    }
    
    /**
     * Returns an array parallel to skillList, with a message for each skill that levels and null
     * for the rest. Each call raises a skill by one level at most and discards any experience
     * above the threshold from calcExperience.
     */
    public final String[] collectLevelUpMessages() {
        final String[] array = new String[this.skillList.size()];
        for (int i = 0; i < this.skillList.size(); ++i) {
            final int[] array2;
            if ((array2 = (int[])this.skillList.get(i))[1] < this.maxLevel && array2[2] >= dream.Game.skillResults.calcExperience(i, ((int[])this.skillList.get(i))[0], array2[1])) {
                array2[2] = 0;
                ++array2[1];
                // Since maxLevel is 10, a skill that reaches the cap is held at 10 with its
                // experience cleared.
                if (array2[1] >= this.maxLevel) {
                    array2[1] = 10;
                    array2[2] = 0;
                }
                array[i] = dream.Game.skillResults.getName(array2[0]) + "\u5347\u7ea7\u5230" + array2[1] + "\u7ea7\uff01";
            }
        }
        return array;
    }
    
    /**
     * Adds experience and raises at most one level per call, resetting exp to 0 so any excess is
     * lost. It returns a message on a level up, otherwise null.
     */
    public final String gainExp(final int exp) {
        this.exp += exp;
        if (this.canLevelUp()) {
            // At level 24 without charge 6, exp is pinned at the threshold and the level does not
            // change.
            if (this.level == 24 && !dream.Game.isChargeActive(6)) {
                this.exp = this.getExpNeeded();
                return null;
            }
            this.exp = 0;
            ++this.level;
            this.maxHp = (this.stats[this.maxHpIndex] * 10 + (this.level - 1) * this.stats[this.maxHpGrowthIndex]) / 10;
            this.hp = this.maxHp;
            this.attack = (this.stats[this.attackIndex] * 10 + (this.level - 1) * this.stats[this.attackGrowthIndex]) / 10;
            this.defense = (this.stats[this.defenseIndex] * 10 + (this.level - 1) * this.stats[this.defenseGrowthIndex]) / 10;
            this.resistance = (this.stats[this.resistanceIndex] * 10 + (this.level - 1) * this.stats[this.resistanceGrowthIndex]) / 10;
            this.maxMp = (this.stats[this.maxMpIndex] * 10 + (this.level - 1) * this.stats[this.mpGrowthIndex]) / 10;
            this.mp = this.maxMp;
            if (this.skillList.size() < this.maxSkills) {
                // Resumes the skill table at the slot equal to the list's current size, so table
                // entries already learned are not added again.
                for (int i = this.skillList.size(); i < this.maxSkills; ++i) {
                    if (this.level < this.stats[this.skillTableIndex + i * 3]) {
                        break;
                    }
                    final int[] element = new int[3];
                    element[0] = this.stats[this.skillTableIndex + i * 3 + 1];
                    element[1] = this.stats[this.skillTableIndex + i * 3 + 2];
                    element[2] = 0;
                    this.skillList.add(element);
                }
            }
            // Re-apply the equipped items on top of the new base stats
            final int[] array = new int[this.buffTargets.length];
            // The held item ids are saved and the slots reset before cardDb.applyItem is given
            // each saved id in turn, so item bonuses are applied over the new base values. hp and
            // mp are refilled afterwards because applyBuff only clamps them.
            for (int j = 0; j < this.buffTargets.length; ++j) {
                array[j] = this.buffTargets[j];
            }
            this.buffTargets = new int[] { -1, -2, -3 };
            dream.Game.cardDb.applyItem(array[0], this);
            dream.Game.cardDb.applyItem(array[1], this);
            dream.Game.cardDb.applyItem(array[2], this);
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            return this.getName() + "\u5347\u7ea7\u5230" + this.level + "\u7ea7\uff01";
        }
        return null;
    }
    
    public final boolean canLevelUp() {
        return this.exp >= this.getExpNeeded();
    }
    
    public final int getExpNeeded() {
        // For example, level 5 needs 6 * (100 + 60) / 10 = 96, and level 24 needs 6 * 2364 / 10 =
        // 1418.
        return 6 * (4 * this.level * this.level + 60) / 10;
    }
    
    /**
     * effect holds {type, 1 for a flat amount or otherwise a percent, amount}. Only type 1 returns
     * a nonzero value.
     */
    public final int applyEffect(final int[] effect) {
        int amount = 0;
        switch (effect[0]) {
            // Heals and returns only the part that fit under maxHp, divided by 10. For example, a
            // 50% heal with maxHp 200 and hp 180 adds 100, loses 80 to the cap, and returns 2.
            case 1: {
                if (effect[1] == 1) {
                    this.hp += effect[2];
                    amount = effect[2];
                }
                else {
                    this.hp += this.maxHp * effect[2] / 100;
                    amount = this.maxHp * effect[2] / 100;
                }
                if (this.hp >= this.maxHp) {
                    amount -= this.hp - this.maxHp;
                    this.hp = this.maxHp;
                    break;
                }
                break;
            }
            // Types 2 and 4 raise the maximum only, leaving the current value unchanged.
            case 2: {
                if (effect[1] == 1) {
                    this.maxHp += effect[2];
                    break;
                }
                this.maxHp += this.maxHp * effect[2] / 100;
                break;
            }
            case 3: {
                // MP is restored and clamped like HP, but the amount is not reported.
                if (effect[1] == 1) {
                    this.mp += effect[2];
                }
                else {
                    this.mp += this.maxMp * effect[2] / 100;
                }
                if (this.mp >= this.maxMp) {
                    this.mp = this.maxMp;
                    break;
                }
                break;
            }
            case 4: {
                if (effect[1] == 1) {
                    this.maxMp += effect[2];
                    break;
                }
                this.maxMp += this.maxMp * effect[2] / 100;
                break;
            }
        }
        return amount / 10;
    }
    
    /**
     * id 0 makes a roaming unit 0 whose sprite follows spawnMode. It gets a random start frame and
     * waitTimer 3.
     */
    public final void initMapNpc(final int spawnMode, final int id) {
        this.spawnMode = spawnMode;
        int aiMode = id;
        if (id == 0) {
            this.unitId = 0;
            if (this.spawnMode == -2) {
                this.sprite = new Animation(new GameWorld("/npc/chr_map_guaisp.j10"));
            }
            else {
                this.sprite = new Animation(new GameWorld("/npc/chr_map_guaiwu.j10"));
            }
            // Starts the animation at a random frame.
            this.sprite.setFrame(Utils.randomInt(0, this.sprite.getFrame()));
            this.aiMode = 15;
            this.waitTimer = 3;
        }
        else {
            // Positive ids also get the wandering aiMode 15. npcKind comes from getCategoryCode,
            // and kind 20 gets no sprite, which is why draw and updateNpcAi skip it. The position
            // is zeroed for the caller to place.
            if (aiMode > 0) {
                this.aiMode = 15;
            }
            this.npcKind = dream.Game.getCategoryCode(id);
            this.unitId = id;
            if (this.npcKind != 20) {
                this.sprite = new Animation(new GameWorld("/npc/" + dream.Game.getText(this.unitId, 2) + ".j10"));
            }
            this.animState = 0;
            this.posX = 0;
            this.posY = 0;
        }
        this.mode = 4;
    }
    
    /**
     * Reloads the map sprite after spawnMode changes. Unit 0 uses the standard sprite for -1 and
     * the alternate one otherwise, with a random start frame. Other NPCs reload their own sprite
     * unless their kind is 20.
     */
    public final void refreshSprite() {
        if (this.unitId == 0) {
            if (this.spawnMode == -1) {
                this.sprite = new Animation(new GameWorld("/npc/chr_map_guaiwu.j10"));
            }
            else {
                this.sprite = new Animation(new GameWorld("/npc/chr_map_guaisp.j10"));
            }
            this.sprite.setFrame(Utils.randomInt(0, this.sprite.getFrame()));
            return;
        }
        if (this.npcKind != 20) {
            this.sprite = new Animation(new GameWorld("/npc/" + dream.Game.getText(this.unitId, 2) + ".j10"));
        }
    }
    
    /**
     * Hides the unit. updateNpcAi counts alertTimer down from 250 before it respawns and blinks.
     */
    public final void startAlert() {
        this.alertOn = true;
        this.alertTimer = 250;
    }
    
    public final String getMonsterName() {
        for (int i = 0; i < dream.Game.enemyDescriptions.length; ++i) {
            if (Integer.parseInt(dream.Game.enemyDescriptions[i][1]) == this.unitId) {
                return dream.Game.enemyDescriptions[i][0];
            }
        }
        return "\u65e0\u540d\u602a";
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    /**
     * Depth is the Y position, so units lower on the map get larger values.
     */
    public final int getDepth() {
        return this.posY;
    }
}
