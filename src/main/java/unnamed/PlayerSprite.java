/*
 * Draws a unit each frame and drives its life cycle from paint. Once hp reaches zero with no
 * damage pending, the sprite enters state 8, the next paint marks it dead, and after a countdown
 * it settles in state 11. The position getters add this sprite's offsets to the shared UnitData,
 * and setState picks a starting frame for each state before restarting the animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite whose position and hit points come from a UnitData. paint also advances the death timer
 * and applies pending hp and mana changes.
 */
public final class PlayerSprite extends Sprite {
	/**
	 * stats is also stored as event, so both fields refer to the same UnitData.
	 */
	public PlayerSprite(GameWorld world, UnitData stats, Renderer renderer) {
		super(world, (byte) 0);
		this.stats = stats;
		this.event = stats;
		this.renderer = renderer;
		this.blocked = false;
		this.frameSets = new int[9][];
		this.anchors = new int[5][];
	}

	public final void paint(Graphics g) {
		// Screen coordinates for the shadow and body, shifted by the global camera.
		int i = this.x + Renderer.cameraX;
		int j = this.y + Renderer.cameraY;

		if (this.dead) {
			this.timer++;
			// idleTimeout is set to 10 when death starts and timer is reset to 0, so the state
			// becomes 11 on the eleventh paint after that.
			if (this.timer > this.idleTimeout) {
				this.state = 11;
			}
			return;
		}

		// While reserve is nonzero and autoRecover is on, state 6 is re-entered every frame, which
		// also restarts the animation through setState.
		if (this.reserve != 0 && this.autoRecover) {
			this.setState(6);
		}

		// State 8 is entered below only when hp runs out; on the next frame this branch starts
		// render phase 3 and the dead countdown instead of drawing.
		if (this.state == 8) {
			this.renderPhase = 3;
			this.renderer.startPhase(this, this.renderPhase);
			this.idleTimeout = 10;
			this.timer = 0;
			this.dead = true;
			return;
		}

		Renderer.drawShadow(g, i, j);

		// Bar fill out of a width of 30: hp 50 of maxHp 200 gives 150000 / 200 = 750, then / 100 =
		// 7. A maxHp of zero throws ArithmeticException.
		int hpItems = 100 * (stats.hp * 30) / stats.maxHp / 100;
		int barOffsetX = 0;
		int barOffsetY = 0;

		if (stats.unitId == 3005 || stats.unitId == 3010 || stats.unitId == 3011) {
			barOffsetX = -5;
			barOffsetY = 15;
		}

		if (this.barVisible) {
			Renderer.drawBar(g, this.drawX - 15 + barOffsetX, this.drawY - this.spriteHeight(this.currentSequence()) - 5 - (stats.isBoss ? Renderer.barOffset : 0) + barOffsetY, 30, hpItems, 6, 2505282, 32356, 10354438);
		}

		this.drawBody(g, i, j);
		this.updateAnim();

		if (this.state == 0) {
			Renderer.drawPlayer(g, this);
		}

		// Pending heal, mana cost and damage are applied in sixths per frame.
		if (this.pendingHeal > 0) {
			if (this.healStep <= 6) {
				stats.hp += this.healStep;
				this.healStep = 0;
				this.pendingHeal = 0;
			} else {
				stats.hp += this.pendingHeal / 6;
				this.healStep -= this.pendingHeal / 6;
			}
			if (stats.hp > stats.getMaxHp()) {
				stats.hp = stats.getMaxHp();
			}
		}

		if (this.pendingMana > 0) {
			if (this.pendingMana <= 6) {
				stats.mp -= this.pendingMana;
				this.pendingMana = 0;
				this.manaStep = 0;
			} else {
				stats.mp -= this.manaStep / 6;
				this.pendingMana -= this.manaStep / 6;
			}
			if (stats.mp < 0) {
				stats.mp = 0;
				this.emptyState = 7;
			}
		}

		// Damage above 6 comes off by damageStep / 6 per frame and the rest comes off at once.
		// With both at 60, hp drops by 10 on each of six paints, and the bar stays visible
		// meanwhile.
		if (this.pendingDamage > 0) {
			if (this.pendingDamage <= 6) {
				stats.hp -= this.pendingDamage;
				this.pendingDamage = 0;
				this.damageStep = 0;
			} else {
				stats.hp -= this.damageStep / 6;
				this.pendingDamage -= this.damageStep / 6;
			}
			if (stats.hp < 0) {
				stats.hp = 0;
			}
			this.barVisible = true;
		} else {
			this.pendingDamage = 0;
			this.damageStep = 0;
			this.barVisible = false;
			// Death is checked only once no damage is pending, so the bar drains fully first;
			// states 6 and 8 are excluded.
			if (this.state != 8 && this.state != 6 && stats.hp <= 0) {
				this.setAction((byte) 1);
				this.setState(8);
				this.timer = 0;
			}
		}

		if (this.state != 8) {
			// exhausted means the reserve would use up all remaining hp.
			if (stats.hp - this.reserve <= 0) {
				this.exhausted = true;
			} else {
				this.exhausted = false;
			}
		}

		// For unit 3001 outside godMode, exhaustion pins hp at 1 and clears the reserve.
		if (stats.unitId == 3001 && !this.godMode && this.exhausted) {
			stats.hp = 1;
			this.reserve = 0;
		}
	}

	/**
	 * Enters a state and restarts its animation. States 0 and 6 start at frame 2 when airborne and
	 * at 0 otherwise, 3 and 4 start at 1, 5 at 2, and the other listed states at 0; an unlisted
	 * state keeps the current frame.
	 */
	public final void setState(int state) {
		this.state = state;
		switch (state) {
			case 0:
				if (!this.airborne) {
					this.frame = 0;
					break;
				}
				this.frame = 2;
				break;
			case 1:
				this.frame = 0;
				break;
			case 2:
				this.frame = 0;
				break;
			case 3:
				this.frame = 1;
				break;
			case 4:
				this.frame = 1;
				break;
			case 5:
				this.frame = 2;
				break;
			case 6:
				if (!this.airborne) {
					this.frame = 0;
					break;
				}
				this.frame = 2;
				break;
			case 7:
				this.frame = 0;
				break;
			case 8:
				this.frame = 0;
				break;
			case 9:
				this.frame = 0;
				break;
			case 10:
				this.frame = 0;
				break;
			case 11:
				this.frame = 0;
				break;
		}
		this.setAnim(this.frame, this.getDirection());
	}

	/**
	 * Position comes from the shared UnitData plus this sprite's offset; getY and getDepth follow
	 * the same rule.
	 */
	public final int getX() {
		return this.stats.getX() + this.offsetX;
	}

	public final int getY() {
		return this.stats.getY() + this.offsetY;
	}

	public final int getDepth() {
		return this.stats.getDepth() + this.offsetDepth;
	}

	public UnitData stats;
	public boolean visible;
	public boolean locked;
	public boolean flipped;
	public boolean autoRecover = true;
	public boolean barVisible;
	public boolean godMode;
	public int barColor = 9060716;
	/**
	 * Damage still to apply and the per-frame base it is divided from; paint uses up pendingDamage
	 * and zeroes both once it is applied.
	 */
	public int pendingDamage;
	public int damageStep;
	public int spriteX;
	public int spriteY;

	private Renderer renderer;
	private int idleTimeout;
	private int renderPhase;
}
