package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the battle sprites: a position, an action state with its animation, and the pending hp
 * and mana changes that subclasses apply while painting. The body is drawn through an Animation
 * over the sprite's GameWorld. The sequence played is frameSets[state][direction] when that row
 * is set (the first entry when the row is shorter than the direction), otherwise the sequence
 * numbered like the state.
 */
public class Sprite {
    public int x;
    public int y;
    // Screen position the body was last drawn at.
    public int drawX;
    public int drawY;
    public int offsetX;
    public int offsetY;
    public int offsetDepth;
    public int state;
    // Current frame within the current sequence.
    public int frame;
    public int timer;
    public int reserve;
    public int pendingHeal;
    public int healStep;
    public int pendingMana;
    public int manaStep;
    public int emptyState;
    public boolean dead;
    public boolean exhausted;
    public boolean airborne;
    public boolean blocked;
    public int[][] frameSets;
    public int[][] anchors;
    public UnitData event;

    private final Animation body;
    private byte direction;
    // Play mode for the next setAnim call only; 0 loops.
    private byte nextMode;

    public Sprite(GameWorld world, byte direction) {
        this.body = new Animation(world);
        this.setAnim(0, direction);
    }

    public void paint(Graphics g) {
        this.drawBody(g, this.x + Renderer.cameraX, this.y + Renderer.cameraY);
        this.updateAnim();
    }

    public void setState(int state) {
        this.state = state;
        this.setAnim(0, this.direction);
    }

    public int getX() {
        return this.x + this.offsetX;
    }

    public int getY() {
        return this.y + this.offsetY;
    }

    public int getDepth() {
        return this.y + this.offsetDepth;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Sets how the next animation started by setAnim plays, using Animation's modes: 0 loops, 1
     * plays once and holds the last frame, 2 plays once and then stops drawing. It applies to that
     * one animation; later ones loop again.
     */
    public final void setAction(byte mode) {
        this.nextMode = mode;
    }

    /**
     * Faces the given direction and restarts the current state's sequence at the given frame,
     * clamped to the sequence's last frame.
     */
    public final void setAnim(int frame, int direction) {
        this.direction = (byte) direction;
        int sequence = this.currentSequence();
        int last = this.body.lastFrame(sequence);
        if (frame > last) {
            frame = last;
        }
        if (frame < 0) {
            frame = 0;
        }
        this.frame = frame;
        this.body.reset(sequence, frame, this.nextMode);
        this.nextMode = 0;
    }

    public final int currentSequence() {
        if (this.frameSets != null && this.state >= 0 && this.state < this.frameSets.length) {
            int[] row = this.frameSets[this.state];
            if (row != null && row.length > 0) {
                return row[this.direction >= 0 && this.direction < row.length ? this.direction : 0];
            }
        }
        return this.state;
    }

    /**
     * Height of the sequence above the feet, read from its first frame.
     */
    public final int spriteHeight(int sequence) {
        return this.body.frameEnd(sequence);
    }

    /**
     * Draws the current frame with the feet at the given screen position, which is kept in drawX
     * and drawY.
     */
    public final void drawBody(Graphics g, int x, int y) {
        this.drawX = x;
        this.drawY = y;
        this.body.draw(g, x, y);
    }

    /**
     * Counts down the current frame's duration and moves to the next frame when it runs out.
     */
    public final void updateAnim() {
        this.body.update();
        this.frame = this.body.getFrame();
    }
}
