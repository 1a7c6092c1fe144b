package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Game;

/**
 * The battle engine: runs a battle between the party and the enemies over a backdrop, and the
 * scripted battle tutorial steps. Results are read from the static finished, won and escaped
 * flags. Also holds the shared battle drawing helpers (shadow, bars, fades).
 */
public final class Renderer {
    public static boolean finished;
    public static boolean won;
    public static boolean escaped;
    public static boolean isPaused;
    public static boolean bossFight;
    public static int cameraX;
    public static int cameraY;
    // Extra lift of the hp bar over tall units.
    public static int barOffset;
    public static int fadeColor;
    // Alpha of the fade colour, 0 (none) to 255 (solid).
    public static int fadeLevel;
    public static long battleTime;
    public static ObjectList effectList = new ObjectList();
    public static Image borderImage;

    private static Hashtable unitFlags = new Hashtable();
    private static int[] fadeRows;

    public Animation effect;
    public boolean option;
    public boolean bonusActive;
    public boolean paused;
    public boolean autoBattle;
    public boolean battleOver;
    public boolean enabled;
    public int battleState;
    public int rewardGold;
    public Image barImage;
    public Image iconImage;

    private Game game;

    // battleState: 0 the next turn, 1 a party member's menu, 2 an action playing, 3 the result
    // panel, 4 back from a prompt (the next turn).
    private static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1"};
    private Image background;
    private ObjectList party = new ObjectList();
    private ObjectList enemies = new ObjectList();
    private ObjectList order = new ObjectList();
    private ObjectList guards = new ObjectList();
    private ObjectList popups = new ObjectList();
    private ObjectList results = new ObjectList();
    // The first result line on the panel's page.
    private int resultTop;
    private PlayerSprite actor;
    private PlayerSprite target;
    // The open menu: 0 commands, 1 skills, 2 items, 3 the target.
    private int menu;
    private int command;
    private int cursor;
    private int[] choice;
    private ObjectList targets;
    private int timer;
    private int holdFrames = 8;
    private String message;
    private int messageTime;
    // Tutorial steps: the text shown, the only command allowed, a marked rect, a wait, a target.
    private TextLine tutorText;
    private String tutorName;
    private int onlyCommand = -1;
    private boolean commandTaken;
    private int[] mark;
    private boolean markFilled;
    private int waitFrames;
    private int onlyTarget = -1;
    private boolean targetTaken;
    private boolean tutorial;

    public Renderer(Game game) {
        this.game = game;
    }

    /**
     * Sets the party (UnitData with their battle sprites) against the enemies (UnitData from
     * loadUnit) over the backdrop, and starts the first round. A battle started from a script
     * (enabled) or the tutorial (the runner's battleMode) tells the script when it is over.
     */
    public final void start(Image background, ObjectList party, ObjectList enemies) {
        this.background = background;
        this.party = new ObjectList();
        this.enemies = new ObjectList();
        for (int i = 0; i < party.size(); i++) {
            UnitData unit = (UnitData) party.get(i);
            PlayerSprite sprite = new PlayerSprite(unit.sprite.getTable(), unit, this);
            sprite.x = 250 + (i % 2) * 24;
            sprite.y = 100 + i * 36;
            sprite.setState(0);
            this.party.add(sprite);
        }
        bossFight = false;
        for (int i = 0; i < enemies.size(); i++) {
            UnitData unit = (UnitData) enemies.get(i);
            PlayerSprite sprite = new PlayerSprite(unit.sprite.getTable(), unit, this);
            sprite.x = 70 - (i % 2) * 24 + (unit.backRow ? -20 : 0);
            sprite.y = 100 + i * 30;
            sprite.setState(0);
            this.enemies.add(sprite);
            bossFight |= unit.isBoss;
        }
        finished = false;
        won = false;
        escaped = false;
        isPaused = false;
        battleOver = false;
        rewardGold = 0;
        // The title's logo fade leaves its level behind; a battle starts unveiled.
        fadeLevel = 0;
        battleTime = 0L;
        effectList.clear();
        order.clear();
        guards.clear();
        popups.clear();
        results.clear();
        resultTop = 0;
        message = null;
        menu = 0;
        battleState = 0;
        // The tutorial battle is the hard one (teachInitWar): its script runs beside it.
        tutorial = paused;
        if (tutorial) {
            game.animRunner.routeDone = true;
        }
    }

    /**
     * teachEndWar: the tutorial hands the battle over to the player; the script goes on once the
     * battle is over.
     */
    public final void start(String path) {
        game.animRunner.battleMode = false;
        paused = false;
        onlyCommand = -1;
        onlyTarget = -1;
        mark = null;
    }

    public final void paint(Graphics g) {
        drawFade(background, g, 0, 0, 320, 240);
        if (background == null) {
            g.setColor(0x304030);
            g.fillRect(0, 0, 320, 240);
        }
        ObjectList all = everyone();
        // Lower sprites are drawn over higher ones.
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                if (((PlayerSprite) all.get(j)).y < ((PlayerSprite) all.get(i)).y) {
                    all.swap(i, j);
                }
            }
        }
        for (int i = 0; i < all.size(); i++) {
            PlayerSprite s = (PlayerSprite) all.get(i);
            s.paint(g);
            // A fallen member lies where he fell (his paint no longer draws him).
            if (s.dead && party.indexOf(s) >= 0) {
                s.drawBody(g, s.x + cameraX, s.y + cameraY);
            }
        }
        for (int i = 0; i < effectList.size(); i++) {
            int[] e = (int[]) effectList.get(i);
            drawEffect(g, e[0], e[1], e[2], 0, e[3]);
        }
        g.setFont(Game.font);
        for (int i = 0; i < popups.size(); i++) {
            int[] p = (int[]) popups.get(i);
            Game.drawOutlinedText(String.valueOf(p[2]), p[0], p[1] - (12 - p[3]) * 2, 17, 0, p[4]);
        }
        drawPartyPanel(g);
        if (battleState == 1) {
            drawMenu(g);
        }
        if (battleState == 3) {
            // Eight lines a page, so the panel stays above the party panel.
            int lines = results.size() - resultTop < 8 ? results.size() - resultTop : 8;
            drawBox(g, 60, 40, 200, 28 + lines * 16);
            for (int i = 0; i < lines; i++) {
                g.setColor(0xFFFFFF);
                g.drawString((String) results.get(resultTop + i), 160, 52 + i * 16, 17);
            }
        }
        if (message != null) {
            drawBox(g, 80, 10, 160, 26);
            g.setColor(0xFFFFFF);
            g.drawString(message, 160, 16, 17);
        }
        if (mark != null && (battleTime & 2) == 0) {
            g.setColor(0xFFFF00);
            if (markFilled) {
                Utils.fillTransRect(g, mark[0], mark[1], mark[2], mark[2], 0xFFFF00, 96);
                g.setClip(0, 0, 320, 240);
            }
            g.drawRect(mark[0], mark[1], mark[2], mark[2]);
        }
        if (tutorText != null) {
            drawBox(g, 10, 150, 300, 80);
            g.setColor(0xFFE080);
            g.drawString(tutorName, 20, 156, 20);
            g.setColor(0xFFFFFF);
            tutorText.draw(g, 0, 20, 174);
        }
    }

    public final void update() {
        battleTime++;
        for (int i = popups.size() - 1; i >= 0; i--) {
            if (--((int[]) popups.get(i))[3] <= 0) {
                popups.removeAt(i);
            }
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            if (++((int[]) effectList.get(i))[3] > 8) {
                effectList.removeAt(i);
            }
        }
        if (messageTime > 0 && --messageTime == 0) {
            message = null;
        }
        // A tutorial step that waits for the player holds the battle.
        if (tutorText != null || mark != null) {
            if (Game.isKeyPressed(135200)) {
                tutorText = null;
                mark = null;
            }
            return;
        }
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        switch (battleState) {
            case 0:
            case 4:
                nextTurn();
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                if (--timer == holdFrames / 2 && target != null) {
                    resolve();
                }
                if (timer <= 0 && isSettled()) {
                    actor.setState(0);
                    endTurn();
                }
                break;
            case 3:
                if (Game.isKeyPressed(135200)) {
                    if (resultTop + 8 < results.size()) {
                        resultTop += 8;
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /** Effect id at x, y in its frame: 1 a rising spark, others a burst that grows with the frame. */
    public final void drawEffect(Graphics g, int id, int x, int y, int mode, int frame) {
        if (id == 1) {
            g.setColor(0xFFFF80);
            g.fillTriangle(x, y - 8, x - 5, y, x + 5, y);
            return;
        }
        g.setColor(id == 3 ? 0xC0C0C0 : 0xFFA020);
        g.drawArc(x - 4 - frame * 2, y - 20 - frame * 2, 8 + frame * 4, 8 + frame * 4, 0, 360);
    }

    /** Phase 3 is a death: a burst where the sprite fell. */
    public final void startPhase(PlayerSprite sprite, int phase) {
        effectList.add(new int[] {phase, sprite.x + cameraX, sprite.y + cameraY, 0});
    }

    /**
     * The damage an attack of the given strength does through the guard (defence against an
     * attack, resistance against a skill): strength less half the guard, at least 1, halved for a
     * defending target. A skill's strength is its power plus half the attacker's attack.
     */
    public static int damage(int strength, int guard, boolean defending) {
        int damage = strength - guard / 2;
        if (damage < 1) {
            damage = 1;
        }
        return defending ? (damage + 1) / 2 : damage;
    }

    private void nextTurn() {
        if (checkEnd()) {
            return;
        }
        actor = null;
        while (order.size() > 0) {
            actor = (PlayerSprite) order.get(0);
            order.removeAt(0);
            if (actor.stats.hp > 0) {
                break;
            }
            actor = null;
        }
        if (actor == null) {
            // A new round: everyone alive, fastest first.
            ObjectList all = everyone();
            for (int i = 0; i < all.size(); i++) {
                PlayerSprite s = (PlayerSprite) all.get(i);
                if (s.stats.hp > 0) {
                    int at = 0;
                    while (at < order.size() && ((PlayerSprite) order.get(at)).stats.getMoveSpeed() >= s.stats.getMoveSpeed()) {
                        at++;
                    }
                    order.insert(at, s);
                }
            }
            return;
        }
        guards.remove(actor);
        // Poison takes a tenth of the maximum hp at the start of each of its turns.
        if (actor.stats.aiDelay == 2) {
            int loss = actor.stats.getMaxHp() / 10 > 0 ? actor.stats.getMaxHp() / 10 : 1;
            hit(actor, loss, 0x80FF80);
            if (actor.stats.hp <= loss) {
                // Felled by the poison: the turn is lost once the damage has drained.
                battleState = 2;
                return;
            }
        }
        if (party.indexOf(actor) >= 0) {
            battleState = 1;
            menu = 0;
            cursor = onlyCommand >= 0 ? onlyCommand : 0;
            return;
        }
        // An enemy uses one of its skills one time in three, else attacks; its target is a
        // living party member.
        targets = living(party);
        target = (PlayerSprite) targets.get(Utils.randomInt(0, targets.size() - 1));
        choice = null;
        command = 0;
        if (actor.stats.skillList.size() > 0 && Utils.randomInt(0, 2) == 0) {
            choice = (int[]) actor.stats.skillList.get(Utils.randomInt(0, actor.stats.skillList.size() - 1));
            command = 1;
        }
        act();
    }

    private void updateMenu() {
        int size = listSize();
        if (Game.isKeyPressed(16640 | 8256) && size > 0 && onlyCommand < 0) {
            cursor = (cursor + 1) % size;
        }
        if (Game.isKeyPressed(1028 | 2064) && size > 0 && onlyCommand < 0) {
            cursor = (cursor + size - 1) % size;
        }
        if (menu == 3 && onlyTarget >= 0) {
            cursor = onlyTarget < size ? onlyTarget : 0;
        }
        if (Game.isKeyPressed(262144) && menu > 0 && onlyCommand < 0) {
            menu = 0;
            cursor = command;
            return;
        }
        if (!Game.isKeyPressed(135200) || size == 0) {
            return;
        }
        if (menu == 0) {
            command = cursor;
            onlyCommand = -1;
            if (command == 3) {
                guards.add(actor);
                actor.setState(6);
                commandTaken = true;
                endTurn();
            } else if (command == 4) {
                commandTaken = true;
                escape();
            } else if (command == 0) {
                openTargets(enemies);
            } else {
                menu = command;
                cursor = 0;
            }
        } else if (menu == 1) {
            choice = (int[]) actor.stats.skillList.get(cursor);
            if (actor.stats.mp < skillCost(choice)) {
                say("\u5185\u529b\u4e0d\u8db3");
            } else {
                openTargets(Game.skillResults.getType(choice[0]) == 1 ? party : enemies);
            }
        } else if (menu == 2) {
            choice = (int[]) Game.defaultList.get(cursor);
            openTargets(party);
        } else {
            target = (PlayerSprite) targets.get(cursor);
            targetTaken = onlyTarget >= 0 || targetTaken;
            onlyTarget = -1;
            commandTaken = true;
            act();
        }
    }

    private void openTargets(ObjectList side) {
        targets = side == party && command == 2 ? party : living(side);
        menu = 3;
        cursor = 0;
    }

    /** Starts the chosen command of actor on target: its animation, then resolve. */
    private void act() {
        battleState = 2;
        timer = holdFrames;
        actor.setAction((byte) 1);
        actor.setState(3);
        if (command == 1) {
            actor.stats.mp -= skillCost(choice);
            say(Game.skillResults.getName(choice[0]));
        } else if (command == 2) {
            say(Game.equipResult.getName(choice[0]));
        }
    }

    private void resolve() {
        ObjectList hit = new ObjectList();
        if (command == 1 && Game.skillResults.table[choice[0]][8] == 1) {
            // An attack skill: power by level, then {targets (2 all), status (2 poison)}.
            int[] frame = (int[]) Game.skillResults.buildSkillFrames(choice[0], choice[1]).get(0);
            if (frame[3] > 0 && frame[5] == 2) {
                hit = living(party.indexOf(target) >= 0 ? party : enemies);
            } else {
                hit.add(target);
            }
            for (int i = 0; i < hit.size(); i++) {
                PlayerSprite s = (PlayerSprite) hit.get(i);
                hit(s, damage(frame[2] + actor.stats.getAttack() / 2, s.stats.getResistance(), guards.indexOf(s) >= 0), 0xFFFFFF);
                if (frame[3] > 1 && frame[6] == 2) {
                    s.stats.aiDelay = 2;
                }
            }
            if (party.indexOf(actor) >= 0) {
                actor.stats.upgradeSkill(actor.stats.skillList.indexOf(choice), 10);
            }
        } else if (command == 1 || command == 2) {
            // A healing skill or a medicine, through its table's effects.
            GameData table = command == 1 ? Game.skillResults : Game.equipResult;
            int before = target.stats.hp;
            table.applyEffect(choice[0], target.stats);
            if (target.dead && target.stats.hp > 0) {
                // A medicine lifts a fallen member back to his feet.
                target.dead = false;
                target.setState(0);
            }
            if (target.stats.hp > before) {
                popups.add(new int[] {target.x, target.y - 40, target.stats.hp - before, 12, 0x40FF40});
            }
            if (command == 2) {
                game.consumeStock(choice[0], 1, 1);
            }
        } else {
            hit(target, damage(actor.stats.getAttack(), target.stats.getDefense(), guards.indexOf(target) >= 0), 0xFFFFFF);
        }
        target = null;
    }

    private void hit(PlayerSprite s, int amount, int colour) {
        s.pendingDamage += amount;
        s.damageStep = s.pendingDamage;
        s.setState(5);
        popups.add(new int[] {s.x, s.y - 40, amount, 12, colour});
    }

    private void escape() {
        if (bossFight) {
            say("\u65e0\u6cd5\u9003\u8dd1");
            endTurn();
            return;
        }
        escaped = true;
        finish();
    }

    private void endTurn() {
        ObjectList all = everyone();
        for (int i = 0; i < all.size(); i++) {
            PlayerSprite s = (PlayerSprite) all.get(i);
            if (s.stats.hp > 0 && guards.indexOf(s) < 0 && s.state != 0) {
                s.setState(0);
            }
        }
        menu = 0;
        battleState = 0;
    }

    /** True once no sprite has damage still draining. */
    private boolean isSettled() {
        ObjectList all = everyone();
        for (int i = 0; i < all.size(); i++) {
            PlayerSprite s = (PlayerSprite) all.get(i);
            if (s.pendingDamage > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A won battle opens the result panel: gold, experience for each living member (with level
     * ups and skill levels) and the drops, added to the stock. A lost one finishes at once.
     */
    private boolean checkEnd() {
        if (living(party).size() == 0) {
            won = false;
            finish();
            return true;
        }
        if (living(enemies).size() > 0) {
            return false;
        }
        won = true;
        battleState = 3;
        int exp = 0;
        ObjectList drops = new ObjectList();
        for (int i = 0; i < enemies.size(); i++) {
            UnitData enemy = ((PlayerSprite) enemies.get(i)).stats;
            rewardGold += enemy.getSkillTarget();
            exp += enemy.getLevel();
            ObjectList rolled = enemy.rollDrops(enemies.size());
            for (int j = 0; j < rolled.size(); j++) {
                drops.add(rolled.get(j));
            }
        }
        results.add("\u6218\u6597\u80dc\u5229\uff01");
        results.add("\u83b7\u5f97\u91d1\u94b1 " + rewardGold);
        results.add("\u83b7\u5f97\u7ecf\u9a8c " + exp);
        for (int i = 0; i < party.size(); i++) {
            UnitData member = ((PlayerSprite) party.get(i)).stats;
            if (member.hp > 0) {
                String up = member.gainExp(exp);
                if (up != null) {
                    results.add(up);
                }
                String[] skills = member.collectLevelUpMessages();
                for (int j = 0; j < skills.length; j++) {
                    if (skills[j] != null) {
                        results.add(skills[j]);
                    }
                }
            }
        }
        for (int i = 0; i < drops.size(); i++) {
            int[] drop = (int[]) drops.get(i);
            Game.addStock(drop[0], drop[1], drop[2]);
            results.add("\u83b7\u5f97" + (drop[2] == 1 ? Game.equipResult : Game.cardDb).getName(drop[0]) + " x" + drop[1]);
        }
        return true;
    }

    /** Ends the battle; a battle the script started lets its script go on. */
    private void finish() {
        battleOver = true;
        finished = true;
        if (enabled) {
            enabled = false;
            isPaused = true;
            game.animRunner.routeReady = true;
        }
        if (tutorial) {
            tutorial = false;
            game.animRunner.battleMode = false;
            game.animRunner.dialogDone = true;
        }
    }

    /** Rows of the open menu: commands, the actor's skills, the medicines or the targets. */
    private int listSize() {
        return menu == 0 ? COMMANDS.length : menu == 1 ? actor.stats.skillList.size()
                : menu == 2 ? Game.defaultList.size() : targets.size();
    }

    /** Every battle sprite, the enemies first. */
    private ObjectList everyone() {
        ObjectList all = new ObjectList();
        for (int i = 0; i < enemies.size(); i++) {
            all.add(enemies.get(i));
        }
        for (int i = 0; i < party.size(); i++) {
            all.add(party.get(i));
        }
        return all;
    }

        private ObjectList living(ObjectList side) {
        ObjectList alive = new ObjectList();
        for (int i = 0; i < side.size(); i++) {
            if (((PlayerSprite) side.get(i)).stats.hp > 0) {
                alive.add(side.get(i));
            }
        }
        return alive;
    }

    private static int skillCost(int[] skill) {
        return Game.skillResults.table[skill[0]][15] + skill[1] * Game.skillResults.table[skill[0]][16];
    }

    private void say(String text) {
        message = text;
        messageTime = 12;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        // fillTransRect leaves its rect as the clip, and its last strip may run 2 rows past it.
        Utils.fillTransRect(g, x, y, w, h, 0x102040, 200);
        g.setClip(0, 0, 320, 240);
        g.setColor(0xC0C0FF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Names, hp and mp of the party along the bottom. */
    private void drawPartyPanel(Graphics g) {
        drawBox(g, 0, 196, 320, 42);
        for (int i = 0; i < party.size(); i++) {
            PlayerSprite s = (PlayerSprite) party.get(i);
            int x = 4 + i * 106;
            g.setColor(s == actor && battleState == 1 ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(s.stats.getName() + (s.stats.aiDelay == 2 ? "\u2022" : ""), x, 198, 20);
            drawBar(g, x, 214, 70, s.stats.hp * 70 / s.stats.getMaxHp(), 6, 0x202020, 0xD03030, 0x400000);
            drawBar(g, x, 224, 70, s.stats.getMaxMp() > 0 ? s.stats.mp * 70 / s.stats.getMaxMp() : 0, 6, 0x202020, 0x3060E0, 0x000040);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(s.stats.hp), x + 100, 210, 24);
            g.drawString(String.valueOf(s.stats.mp), x + 100, 222, 24);
        }
    }

    /** The open menu beside the member whose turn it is, and the target cursor. */
    private void drawMenu(Graphics g) {
        if (menu == 3) {
            PlayerSprite t = (PlayerSprite) targets.get(cursor % targets.size());
            drawEffect(g, 1, t.x + cameraX, t.y + cameraY - 40, 0, 0);
            return;
        }
        int lines = listSize();
        int x = menu == 0 ? 150 : 120;
        drawBox(g, x, 40, menu == 0 ? 60 : 120, 8 + lines * 18);
        for (int i = 0; i < lines; i++) {
            String text;
            if (menu == 0) {
                text = COMMANDS[i];
            } else if (menu == 1) {
                int[] skill = (int[]) actor.stats.skillList.get(i);
                text = Game.skillResults.getName(skill[0]) + " " + skillCost(skill);
            } else {
                int[] item = (int[]) Game.defaultList.get(i);
                text = Game.equipResult.getName(item[0]) + " x" + item[1];
            }
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(text, x + 8, 44 + i * 18, 20);
        }
    }

    // Tutorial steps. Each set call is polled with its check until the check returns true.

    /** teachAttack: the speaker's line textIndex of the dialogue file, until confirm. */
    public final void setText(int totalLines, int lineIndex, int speakerId, int textColor, int textIndex, int extra) {
        tutorName = Game.findConfig(speakerId, 1);
        tutorText = new TextLine(Game.font.getHeight());
        tutorText.loadText(Game.dialogPath, textIndex);
        tutorText.layout(Game.font, 0, 280, 50);
    }

    public final boolean isOpen() {
        return tutorText == null;
    }

    /** teachBeAttacked: at the next party turn only command activeLine can be taken. */
    public final void setOption(int totalLines, int activeLine, int extra) {
        onlyCommand = activeLine;
        commandTaken = false;
    }

    public final boolean hasChoice() {
        return commandTaken && battleState != 2;
    }

    /** teachUseItem: party member charIndex plays state animIndex for offset frames. */
    public final void setPortrait(int charIndex, int animIndex, int offset) {
        ((PlayerSprite) party.get(charIndex)).setState(animIndex);
        waitFrames = offset;
    }

    public final boolean isPortraitReady() {
        return waitFrames == 0;
    }

    /** teachDie: the frames an action holds. */
    public final void setSpeed(int speed) {
        holdFrames = speed > 1 ? speed : 2;
    }

    /** teachWarSelectBaseAction: marks a size square at startX, startY until confirm. */
    public final void setBox(int startX, int startY, int size) {
        mark = new int[] {startX, startY, size};
        markFilled = false;
    }

    public final boolean isBoxDone() {
        return mark == null;
    }

    /** teachWarSelectSkillAction: a pause of value frames. */
    public final void setTimer(int id, int value, int mode) {
        waitFrames = value;
    }

    public final boolean isTimerDone() {
        return waitFrames == 0;
    }

    /** teachWarSelectItemAction: like setBox, the square filled. */
    public final void setBackground(int startX, int startY, int size) {
        setBox(startX, startY, size);
        markFilled = true;
    }

    public final boolean isBackgroundDone() {
        return mark == null;
    }

    /** teachWarSetObject: the next target chosen is target channelIndex. */
    public final void setOffset(int channelIndex, int effectType) {
        onlyTarget = channelIndex;
        targetTaken = false;
    }

    public final boolean isOffsetDone() {
        return targetTaken;
    }

    /**
     * Flips the numbered flag.
     */
    public static void toggleUnitFlag(int flag) {
        Integer key = new Integer(flag);
        if (unitFlags.containsKey(key)) {
            unitFlags.remove(key);
        } else {
            unitFlags.put(key, key);
        }
    }

    /**
     * True when the numbered flag is set; no flag is set at first.
     */
    public static boolean isUnitDead(int flag) {
        return unitFlags.containsKey(new Integer(flag));
    }

    /**
     * A dark ellipse centred on a sprite's feet at x, y.
     */
    public static void drawShadow(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.fillArc(x - 12, y - 4, 24, 8, 0, 360);
    }

    /**
     * A w by h bar at x, y: a one-pixel c1 border around a c3 back, filled with c2 for fill out of
     * w. For example w 30, fill 15 colours half the inside.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int fill, int h, int c1, int c2, int c3) {
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c3);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        if (fill > w) {
            fill = w;
        }
        if (fill > 0 && w > 0) {
            g.setColor(c2);
            g.fillRect(x + 1, y + 1, fill * (w - 2) / w, h - 2);
        }
    }

    /**
     * Called by a sprite's paint while it is idle (state 0). It must not call the sprite's paint,
     * which would recurse.
     */
    public static void drawPlayer(Graphics g, PlayerSprite sprite) {
        // A poisoned unit shows a green drop over its head.
        if (sprite.stats.aiDelay == 2) {
            g.setColor(0x40C040);
            g.fillArc(sprite.drawX - 3, sprite.drawY - sprite.spriteHeight(sprite.currentSequence()) - 14, 6, 6, 0, 360);
        }
    }

    /**
     * Draws image at x, y when it is not null, then covers the w by h rect at x, y with fadeColor
     * at alpha fadeLevel. The clip is left as it was.
     */
    public static void drawFade(Image image, Graphics g, int x, int y, int w, int h) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (fadeLevel <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (fadeLevel >= 255) {
            g.setColor(fadeColor);
            g.fillRect(x, y, w, h);
            return;
        }
        // Drawn in strips of up to 16 rows from one buffer, rebuilt when the colour, alpha or
        // width no longer match.
        int argb = (fadeLevel << 24) | (fadeColor & 0xFFFFFF);
        int rows = h < 16 ? h : 16;
        if (fadeRows == null || fadeRows.length < w * rows || fadeRows[0] != argb) {
            fadeRows = new int[w * rows];
            for (int i = 0; i < fadeRows.length; i++) {
                fadeRows[i] = argb;
            }
        }
        for (int top = 0; top < h; top += rows) {
            int n = h - top < rows ? h - top : rows;
            g.drawRGB(fadeRows, 0, w, x, y + top, w, n, true);
        }
    }
}
