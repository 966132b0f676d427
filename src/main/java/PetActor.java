/*
 * Holds one player-controlled character's state: position, facing, health, level and experience,
 * stats, equipment, inventory and quest pointers. Each frame, update takes the elapsed time and a
 * key bit mask; it runs death and respawn, health regeneration after a damage cooldown, stat
 * refresh, level checks, the attack hit and movement through clampMove. paint draws the sprite and
 * drawHud draws the overlay from the same fields, and both read screenPos, so update or
 * updateScreenPos must run first. save and load write and read the fields in one fixed order, and
 * recalcStats rebuilds derived stats from game.bonusTable by species and level plus equipment.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PetActor {

    /**
     * Loaded in the constructor; if loading throws it stays null and paint draws nothing.
     */
    public Sprite sprite;
    protected GameCanvas game;
    public int spareO = 75;
    public int questCount = -1;
    public int questStage = 0;
    /**
     * update starts dying only when health drops below 0, so a value of exactly 0 keeps the pet
     * alive.
     */
    public int health;
    public int maxHealth;
    public int statPoints = 0;
    public int level = 1;
    /**
     * Experience threshold for the next level; levelUp raises it by level squared times a
     * waveTimes entry.
     */
    public int nextLevelExp = 100;
    public int experience = 5;
    /**
     * Threshold of the level just reached; drawHud measures the experience bar from here to
     * nextLevelExp.
     */
    public int expBase = 0;
    /**
     * Values used here: 0 after construction, 1 normal, 2 attacking, 4 (turns into 1 on the next
     * update) and 8 dying.
     */
    public int state;
    public int spriteSize;
    /**
     * Derived as (1 + level * 125) / 100, so level 1 gives 1 and level 4 gives 501 / 100 = 5.
     */
    public int moveSpeed = 0;
    /**
     * Movement input is read only while this is 0; paint adds it to the sprite's screen Y.
     */
    public int offsetY = 0;
    public int halfHeight = 0;
    public int spareC = 0;
    /**
     * Stays -1 while health is 50 or more; below that it cycles through 0..1024 and drawHud shows
     * a red pulse while it is 1..511.
     */
    public int glowTimer = -1;
    /**
     * Entries 0..1 hold an origin and 2..3 a position; load overwrites all four and the dying
     * branch of update moves the pet to 2..3.
     */
    public int[] respawnPoint = { 8, 7, 630, 480 };
    /**
     * Slot 0 takes type 1 items, slot 1 type 3 and slot 2 type 2; each item is an int[] whose [3]
     * and [4] recalcStats adds to atkTotal and defTotal.
     */
    public Object[] equipped = new Object[3];
    public int bonus;
    /**
     * Set by takeDamage and reduced by frameDelta in update; regeneration waits until it reaches
     * 0.
     */
    public int cooldown;
    /**
     * Set to 4000 by die and counted down by frameDelta; -1 means no fade.
     */
    public int fadeTimer = -1;
    /**
     * Carries leftover thousandths of a health point between frames so slow regeneration is not
     * lost to integer division.
     */
    public int healthRemainder = 0;
    public int posX = 50;
    public int posY = 50;
    /**
     * moveX and moveY are -5, 0 or 5, set from keys in update and applied by clampMove.
     */
    public int moveX;
    public int moveY;
    public int spareJ = 0;
    public boolean blocked = false;
    public boolean levelUpPending = false;
    public int givenPotions = 0;
    public byte potionCount = 0;
    /**
     * Index 0..1 are compared with originX/originY, 2..3 are a target position and 4 picks which
     * offscreen marker drawHud draws.
     */
    public int[] quest = new int[7];
    /**
     * As set by update's key handling: 0 left, 1 right, 2 up, 3 down.
     */
    public byte direction = 3;
    /**
     * Rebuilt by recalcStats; [3] drives regeneration and [6] and [7] are derived from [0] and
     * [2].
     */
    public int[] stats = new int[8];
    /**
     * Per-stat additions stored in saves and added on top of the table values by recalcStats.
     */
    public int[] bonusStats = new int[8];
    public int rate = 0;
    public byte tier = 0;
    public byte tierCount = 5;
    public int frameTick = 0;
    public String[] questTexts = new String[5];
    public Enemy[] questGroup = null;
    public byte species = 0;
    public byte spareA = 0;
    /**
     * Filled by updateStatus on every update.
     */
    public int[] statusInfo = new int[7];
    /**
     * atkTotal and defTotal start from 1000 in recalcStats plus the equipped items' [3] and [4].
     */
    public int atkTotal = 0;
    public int defTotal = 0;
    public byte originX = 0;
    public byte originY = 0;
    public Enemy questFigure = null;
    public int[] questItem = null;
    public Image icon = null;
    /**
     * Enemies checked by clampMove for body collision.
     */
    public Vector entities = new Vector();
    /**
     * Set from game.getTilePosition; entries [4] and [5] are the pet's screen coordinates used by
     * paint and drawHud.
     */
    public int[] screenPos = null;
    /**
     * Latches after the full-inventory message so tryAddItem shows it only once until it is
     * cleared.
     */
    public boolean inventoryFull = false;
    /**
     * Holds int[] items; tryAddItem caps it at 12, and save writes its size as a single byte.
     */
    public Vector inventory = new Vector();
    public boolean flagD = false;
    public short saveVersion = 0;
    public boolean flagC = false;
    public boolean countingKills = false;
    /**
     * When true the next updateStatus runs recalcStats(0) and clears it; levelUp sets it.
     */
    public boolean dirty = false;
    public int questKills = 0;
    public int spareP = 0;
    public boolean moveBlocked = false;
    public boolean attackPressed = false;
    public int spareH = 0;
    public int questEnemyKind = 0;
    /**
     * Set by update when a direction key moves the pet and cleared at the end of paint.
     */
    public boolean moved = false;
    public int spareV = 0;
    /**
     * Guards updateExpFlags so levelUp runs at most once per update.
     */
    public boolean checkExpFlag = true;
    /**
     * Canvas size taken once in the constructor; used for clamping offscreen markers and placing
     * HUD parts.
     */
    int screenW = 0;
    int screenH = 0;
    String label = null;

    /**
     * Builds a level-1 pet with a starting weapon and armor, both with required level ([2]) 1.
     */
    public PetActor(GameCanvas game) {
        this.game = game;
        this.screenW = game.getWidth();
        this.screenH = game.getHeight();
        System.gc();
        try {
            this.sprite = Sprite.load(game, 41);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // This catch also absorbs the null sprite left by a failed load, in which case halfHeight
        // stays 0.
        try {
            System.gc();
            this.halfHeight = this.sprite.getFrameHeight() / 2;
        } catch (Exception ex2) {}
        // maxHealth is still 0 at this point, so health is set properly only after recalcStats
        // below.
        this.resetState();
        this.state = 0;
        moveSpeed = (1 + this.level * 125) / 100;
        
        this.fadeTimer = -1;
        final int[] weaponItem = new int[11];
        weaponItem[2] = 1;
        this.equipped[0] = game.makeWeapon(weaponItem, (byte) 0, 1);
        final int[] armorItem = new int[11];
        armorItem[2] = 1;
        this.equipped[2] = game.makeArmor(armorItem, 1);
        // Mode 0 computes base stats and adds the two starting items to atkTotal and defTotal.
        this.recalcStats(0);
        this.health = this.maxHealth;
    }

    /**
     * Reads screenPos without a null check, so updateScreenPos or update must have run before the
     * first call.
     */
    public void paint(final Graphics graphics) {
        if (this.sprite == null) {
            return;
        }

        byte frame = 0;
        graphics.setColor(40, 40, 40);
        // Shadow ellipse centred under the sprite: for a 16 by 16 frame it is 8 by 4 pixels at (sx
        // - 4, sy + 6).
        graphics.fillArc(this.screenPos[4] - this.sprite.getFrameWidth() / 4, this.screenPos[5] + this.sprite.getFrameHeight() / 8 * 3, this.sprite.getFrameWidth() / 2, this.sprite.getFrameHeight() / 4, 0, 360);
        if (this.state == 2) {
            frame = 4;
        }
        // Facing picks one of four sequences: left 3, right 1, up 0, down 2. Attacking (state 2)
        // adds 4, so those sequences are 4-7.
        switch (this.direction) {
            case 0 -> frame += 3;
            case 1 -> frame += 1;
            case 2 -> frame += 0;
            case 3 -> frame += 2;
            default -> {}
        }
        this.sprite.setSequence(frame);
        // Without movement or attacking the first step is shown as a standing pose. moved is cleared
        // at the end of paint, so update must set it again every frame.
        if (!this.moved && this.state != 2) {
            this.sprite.setSequenceStep(0);
        } else {
            // frameTick advances only on moving, attacking or dying updates, and the modulo loops
            // it over the sequence's frames.
            this.sprite.setSequenceStep(this.frameTick % this.sprite.getFrameCount());
        }
        
        // The clip's bottom is sy + frameHeight/2 - (3500 - fadeTimer)/50: 10 px below that line
        // at fadeTimer 4000, rising one pixel per 50 units to 69 px above it at fadeTimer 1, so
        // the sprite is cut away from below.
        if (this.fadeTimer > 0) {
            graphics.setClip(0, 0, this.game.getWidth(), this.screenPos[5] + this.sprite.getFrameHeight() / 2 - (3500 - this.fadeTimer) / 50);
        }
        this.game.drawSprite(graphics, this.sprite, this.screenPos[4], this.screenPos[5] + this.offsetY);
        // Restores a full-canvas clip for whatever is drawn next.
        graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
        this.moved = false;
    }

    /**
     * Refills health from maxHealth and clears the regeneration carry, fade and kill counting.
     */
    public void resetState() {
        this.health = this.maxHealth;
        this.healthRemainder = 0;
        this.fadeTimer = -1;
        this.countingKills = false;
    }

    public void addEntity(final Enemy e) {
        this.entities.addElement(e);
    }

    /**
     * The bracket index comes from the new level: 1-2 give 0, 3-5 give 1, 6-11 give 2, 12-19 give
     * 3, 20-29 give 4, 30-49 give 5, and 50+ gives 6. Reaching level 4 adds 16*waveTimes[1] to
     * nextLevelExp.
     */
    public void levelUp() {
        ++this.level;
        int idx;
        if (this.level > 2 && this.level < 6) {
            idx = 1;
        } else if (this.level > 5 && this.level < 12) {
            idx = 2;
        } else if (this.level > 11 && this.level < 20) {
            idx = 3;
        } else if (this.level > 19 && this.level < 30) {
            idx = 4;
        } else if (this.level > 29 && this.level < 50) {
            idx = 5;
        } else {
            idx = ((this.level >= 50) ? 6 : 0);
        }
        // The old threshold becomes the new base. For example going from level 3 to 4 with
        // nextLevelExp 500 sets expBase to 500 and nextLevelExp to 500 + 16 * waveTimes[1].
        this.expBase = this.nextLevelExp;
        this.nextLevelExp += this.level * this.level * this.game.waveTimes[idx];
        // statPoints is kept within 0..250.
        this.statPoints = Math.min(250, Math.max(0, this.game.waveCounts[idx] + this.statPoints));
        // levelUpPending stays set until statPoints reaches 0 (see updateExpFlags and handleKeys);
        // dirty makes the next update recalculate stats for the new level.
        this.levelUpPending = true;
        this.checkExpFlag = true;
        this.dirty = true;
    }

    /**
     * frameTick starts at -1 so the increment at the end of that update brings it to 0 for the
     * first attack frame.
     */
    public void startAttack() {
        this.state = 2;
        this.frameTick = -1;
    }

    public void updateScreenPos() {
        this.screenPos = this.game.getTilePosition(this.posX, this.posY, true);
    }

    /**
     * frameDelta is elapsed time and keys a bit mask of pressed keys; the steps below run in a
     * fixed order within one call.
     */
    public void update(final long frameDelta, final long keys) {
        // The state 8 check keeps a dying pet from triggering die and game.loadGame again on each
        // frame.
        if (this.health < 0 && this.state != 8) {
            this.die();
            this.game.loadGame();
            return;
        }

        // glowTimer starts at -1, so the first low-health frame begins the cycle from frameDelta -
        // 1, and it wraps to 0 once past 1024.
        if (this.health < 50) {
            this.glowTimer += frameDelta;
            if (this.glowTimer > 1024) {
                this.glowTimer = 0;
            }
        } else {
            this.glowTimer = -1;
        }
        // Regeneration only runs once cooldown has run out; a negative cooldown is reset to 0
        // here.
        if (this.cooldown <= 0) {
            this.cooldown = 0;
            if (this.health < this.maxHealth) {
                // Per-frame gain in thousandths is stats[3] * frameDelta / 2 plus the carry. With
                // stats[3] 10 and frameDelta 50 each frame adds 250, so health rises by 1 every
                // fourth frame and the carry returns to 0.
                final int gain = (int) (this.stats[3] * frameDelta >> 1) + this.healthRemainder;
                this.health = Math.min(this.health + gain / 1000, this.maxHealth);
                this.healthRemainder = gain % 1000;
            }
        } else {
            this.cooldown -= frameDelta;
        }
        // updateStatus first applies any pending recalc, updateExpFlags may then level up and set
        // dirty again for the next frame, and the screen position is refreshed last.
        this.updateStatus();
        this.updateExpFlags();
        this.updateScreenPos();

        // Dying (state 8) plays effects until fadeTimer drops below 0. The pet then respawns at
        // respawnPoint[2..3] (set from the saved position in load) with full health and state 1.
        if (this.state == 8) {
            if (this.fadeTimer < 0) {
                this.posX = this.respawnPoint[2];
                this.posY = this.respawnPoint[3];
                this.countingKills = false;
                this.health = this.maxHealth;
                this.state = 1;
                this.updateScreenPos();
                return;
            }
            // Two effects are spawned at the pet's position on every dying frame until the fade
            // ends.
            this.game.spawnEffect(this.posX, this.posY, 5);
            this.game.spawnEffect(this.posX, this.posY, 2);
            this.fadeTimer -= frameDelta;
        } else {
            // State 4 lasts a single update before returning to normal.
            if (this.state == 4) {
                this.state = 1;
            } else if (this.state == 2) {
                // Both checks use the same condition, so the hit is tried only on the update that
                // reaches the last attack frame, and game.rollChance decides whether it lands at
                // all.
                if (this.frameTick >= this.sprite.getFrameCount() - 1 && this.game.rollChance()) {
                    final Enemy entity2 = this.game.findClosestEnemy(this.direction, this.game.tileMap.tileHeight);
                    // Enemies in states 7, -1, 10 and 9 are not damaged; the damage comes from
                    // game.calcRate of atkTotal and the enemy's damage field.
                    if (entity2 != null && entity2.state != 7 && entity2.state != -1 && entity2.state != 10 && entity2.state != 9) {
                        entity2.takeDamage(this.game.calcRate(this.atkTotal, entity2.damage));
                    }
                }
                if (this.frameTick >= this.sprite.getFrameCount() - 1) {
                    this.state = 1;
                }
            }
            if (this.state != 8 && this.offsetY == 0) {
                // Key bits: 0x40 or 0x20000 right, 0x10 or 0x10000 left, 0x100 or 0x80000 down,
                // 0x4 or 0x40000 up. While attacking, right input leaves moveX and direction
                // unchanged, unlike the other three directions.
                if ((keys & 0x40L) != 0x0L || (keys & 0x20000L) != 0x0L) {
                    if (this.state != 2) {
                        this.moveX = 5;
                        this.direction = 1;
                        this.moved = true;
                    }
                } else if ((keys & 0x10L) != 0x0L || (keys & 0x10000L) != 0x0L) {
                    this.moveX = -5;
                    this.direction = 0;
                    this.moved = true;
                } else {
                    this.moveX = 0;
                }
                // Vertical keys are checked after horizontal ones, so on a diagonal the facing
                // ends up up or down.
                if ((keys & 0x100L) != 0x0L || (keys & 0x80000L) != 0x0L) {
                    this.moveY = 5;
                    this.direction = 3;
                    this.moved = true;
                } else if ((keys & 0x4L) != 0x0L || (keys & 0x40000L) != 0x0L) {
                    this.moveY = -5;
                    this.direction = 2;
                    this.moved = true;
                } else {
                    this.moveY = 0;
                }
                // Runs even with no movement, which also refreshes screenPos.
                this.clampMove();
                if (this.moved || this.state == 2 || this.state == 8) {
                    ++this.frameTick;
                }
            }
        }
    }

    /**
     * load reads these values back in exactly this order, so both methods must change together.
     */
    public void save(final DataOutputStream out) throws IOException {
        out.writeShort(this.saveVersion);
        out.writeByte(this.species);
        out.writeInt(this.health);
        out.writeInt(this.maxHealth);
        out.writeByte(this.potionCount);
        out.writeInt(this.experience);
        out.writeInt(this.nextLevelExp);
        out.writeInt(this.expBase);
        out.writeInt(this.level);
        out.writeBoolean(this.levelUpPending);
        out.writeInt(this.statPoints);
        out.writeByte(this.originX);
        out.writeByte(this.originY);
        out.writeInt(this.posX);
        out.writeInt(this.posY);
        out.writeInt(this.questStage);
        for (int i = 0; i < this.stats.length; ++i) {
            out.writeInt(this.stats[i]);
            out.writeInt(this.bonusStats[i]);
        }
        // Each filled slot is written as its index byte followed by the item; the -1 byte after
        // the loop ends the list.
        for (int j = 0; j < this.equipped.length; ++j) {
            if (this.equipped[j] != null) {
                out.writeByte(j);
                this.game.writeItem(out, (int[]) this.equipped[j]);
            }
        }
        out.writeByte(-1);
        // write keeps only the low 8 bits of the size, which fits the 12-item cap; load reads it
        // back with readByte.
        out.write(this.inventory.size());
        for (int k = 0; k < this.inventory.size(); ++k) {
            this.game.writeItem(out, (int[]) this.inventory.elementAt(k));
        }
    }

    /**
     * Any exception after species is swallowed, so a short or damaged save leaves the fields read
     * so far and the rest unchanged.
     */
    public void load(final DataInputStream in) throws IOException {
        this.fadeTimer = -1;
        this.saveVersion = in.readShort();
        this.species = in.readByte();
        try {
            this.health = in.readInt();
            this.maxHealth = in.readInt();
            this.potionCount = in.readByte();
            this.experience = in.readInt();
            this.nextLevelExp = in.readInt();
            this.expBase = in.readInt();
            this.level = in.readInt();
            this.levelUpPending = in.readBoolean();
            this.statPoints = in.readInt();
            this.originX = in.readByte();
            this.originY = in.readByte();
            this.posX = in.readInt();
            this.posY = in.readInt();
            // respawnPoint takes the saved origin and position, which later serve as the respawn
            // point.
            this.respawnPoint[0] = this.originX;
            this.respawnPoint[1] = this.originY;
            this.respawnPoint[2] = this.posX;
            this.respawnPoint[3] = this.posY;
            this.questStage = in.readInt();
            // The quest is loaded from questStage before stats and items are read.
            this.game.loadQuest(this.questStage, false);
            for (int i = 0; i < this.stats.length; ++i) {
                this.stats[i] = in.readInt();
                this.bonusStats[i] = in.readInt();
            }
            // A fresh array means slots not present in the save end up empty; each saved index
            // byte must be 0..2.
            this.equipped = new Object[3];
            int pos;
            while ((pos = in.readByte()) != -1) {
                this.equipped[pos] = this.game.readItem(in);
            }
            final byte length = in.readByte();
            this.inventory.removeAllElements();
            for (int j = 0; j < length; ++j) {
                this.inventory.addElement(this.game.readItem(in));
            }
            // Recomputes maxHealth and the stats from the table, so the saved maxHealth is
            // replaced while the saved health is kept.
            this.recalcStats(0);
        } catch (Exception ex) {}
    }

    /**
     * Counts inventory items whose type ([0]) equals the given type.
     */
    public int countItems(final byte type) {
        int count = 0;
        for (int i = 0; i < this.inventory.size(); ++i) {
            if (((int[]) this.inventory.elementAt(i))[0] == type) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Types 0..3 go straight into the inventory; type 4 is handed to game.toggleItem; any other
     * type is refused.
     */
    public boolean tryAddItem(final int[] item) {
        switch (item[0]) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (!this.inventoryFull) {
                    if (this.inventory.size() < 12) {
                        this.inventory.addElement(item);
                        return true;
                    }
                    this.game.message = this.game.getString(647);
                    this.game.layoutMessage();
                    this.game.mode = 0;
                    this.inventoryFull = true;
                    return false;
                }
                // While latched the call always refuses and only re-derives the latch, so after
                // space frees up the first call clears it and the next one adds the item.
                this.inventoryFull = (this.inventory.size() >= 12);
                return false;
            }
            case 4: {
                // A type 4 item is accepted only when game.toggleItem(item, false) returns 1.
                if (this.potionCount > 0 || this.inventory.size() < 12) {
                    if (this.game.toggleItem(item, false) == 1) {
                        return true;
                    }
                    return false;
                } else {
                    if (!this.inventoryFull) {
                        this.game.message = this.game.getString(647);
                        this.game.layoutMessage();
                        this.game.mode = 0;
                        this.inventoryFull = true;
                    }
                    return false;
                }
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The drop spot is offset from the pet by ScoreMidlet.nextRandom(50) on each axis. If toggleItem
     * returns 2, the item leaves the inventory for game.items. Otherwise a type-4 item is spawned
     * as is when potionCount is 0, or replaced by a fresh item at the same spot.
     */
    public void placeItem(final int[] item) {
        // Entries 5 and 6 hold the item's world position and [9] is set to 1 before it is handed
        // to game.toggleItem.
        item[5] = this.posX + ScoreMidlet.nextRandom(50);
        item[6] = this.posY + ScoreMidlet.nextRandom(50);
        item[9] = 1;
        if (this.game.toggleItem(item, true) != 2) {
            if (item[0] == 4) {
                if (this.potionCount == 0) {
                    this.game.addSpawn(item);
                } else {
                    final int[] newItem = new int[11];
                    newItem[8] = 1;
                    newItem[5] = item[5];
                    newItem[6] = item[6];
                    this.game.makePotion(newItem);
                    this.game.addSpawn(newItem);
                }
            }
        } else {
            this.inventory.removeElement(item);
            this.game.items.addElement(item);
        }
    }

    // Marks the screen edge in the direction of a world position that lies outside the view.
    public void drawOffscreenIndicators(final Graphics graphics, final int targetWorldX, final int targetWorldY, final int color) {
        final int relX = targetWorldX - this.posX;
        final int relY = targetWorldY - this.posY;
        final int arrowSize = 3;
        // Nothing is drawn while the target lies within half a screen plus 20 px of the pet on
        // both axes.
        if (Math.abs(relX) < this.screenW / 2 + 20 && Math.abs(relY) < this.screenH / 2 + 20) {
            return;
        }

        final int playerScreenX = this.screenPos[4];
        final int playerScreenY = this.screenPos[5];

        // The four branches split by the target's quadrant; each intersects the line from the
        // pet's screen position toward the target with the top or bottom edge first, and falls
        // back to the left or right edge when that point is off screen.
        if (relX < 0) {
            if (relY < 0) {
                // Intersection with y = 0 is x = (px*relY - py*relX)/relY. For a pet at (60, 80)
                // and a target offset (-100, -200) this gives (8000 - 12000)/-200 = 20, so the
                // marker sits at (20, 0).
                int edgeX = (relY != 0) ? ((-playerScreenY * relX + playerScreenX * relY) / relY) : 0;
                if (edgeX >= 0) {
                    this.drawBorderedRect(graphics, edgeX, 0, arrowSize, arrowSize, color);
                } else {
                    int edgeY = (relX != 0) ? ((playerScreenY * relX - playerScreenX * relY) / relX) : 0;
                    if (edgeY < 0) {
                        edgeY = 0;
                    }
                    this.drawBorderedRect(graphics, 0, edgeY, arrowSize, arrowSize, color);
                }
            } else {
                final int bottomEdge = this.screenH - 1;
                // When relY is 0 this yields 0, so the left-edge branch runs and edgeY becomes the
                // pet's own screen Y.
                int edgeX = (relY != 0) ? ((bottomEdge * relX - playerScreenY * relX + playerScreenX * relY) / relY) : 0;
                if (edgeX > 0) {
                    this.drawBorderedRect(graphics, edgeX, this.screenH - arrowSize, arrowSize, arrowSize, color);
                } else {
                    int edgeY = (relX != 0) ? ((playerScreenY * relX - playerScreenX * relY) / relX) : 0;
                    if (edgeY > this.screenH - arrowSize) {
                        edgeY = this.screenH - arrowSize;
                    }
                    this.drawBorderedRect(graphics, 0, edgeY, arrowSize, arrowSize, color);
                }
            }
        } else {
            if (relY <= 0) {
                // With relY 0 the target lies straight right, so edgeX is set to screenW to force
                // the right-edge branch, where edgeY becomes the pet's screen Y.
                int edgeX = (relY != 0) ? ((-playerScreenY * relX + playerScreenX * relY) / relY) : this.screenW;
                if (edgeX < this.screenW - arrowSize) {
                    this.drawBorderedRect(graphics, edgeX, 0, arrowSize, arrowSize, color);
                } else {
                    final int rightEdge = this.screenW - 1;
                    // Intersection with the right edge x = screenW - 1: y = py + (rightEdge - px)
                    // * relY / relX.
                    int edgeY = (relX != 0) ? ((playerScreenY * relX + rightEdge * relY - playerScreenX * relY) / relX) : 0;
                    if (edgeY < 0) {
                        edgeY = 0;
                    }
                    this.drawBorderedRect(graphics, this.screenW - arrowSize, edgeY, arrowSize, arrowSize, color);
                }
            } else {
                final int bottomEdge = this.screenH - 1;
                final int edgeX = (relY != 0) ? ((bottomEdge * relX - playerScreenY * relX + playerScreenX * relY) / relY) : 0;
                if (edgeX < this.screenW - arrowSize) {
                    this.drawBorderedRect(graphics, edgeX, this.screenH - arrowSize, arrowSize, arrowSize, color);
                } else {
                    final int rightEdge = this.screenW - 1;
                    int edgeY = (relX != 0) ? ((playerScreenY * relX + rightEdge * relY - playerScreenX * relY) / relX) : 0;
                    if (edgeY > this.screenH - arrowSize) {
                        edgeY = this.screenH - arrowSize;
                    }
                    this.drawBorderedRect(graphics, this.screenW - arrowSize, edgeY, arrowSize, arrowSize, color);
                }
            }
        }
    }

    /**
     * Draws a rectangle with a one-pixel black frame, since the black fill extends one pixel past
     * it on each side.
     */
    public void drawBorderedRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawHud(final Graphics graphics) {
        int[] target = null;
        try {
            if (this.icon == null) {
                // The icon is loaded once on the first HUD draw and kept for later calls.
                this.icon = this.game.loadImage(32);
            }
            if (this.glowTimer > 0 && this.glowTimer < 512) {
                graphics.setColor(16711680);
                // A red circle of diameter glowTimer/4 centred on the icon; at glowTimer 256 it is
                // 64 px across.
                graphics.fillArc(this.game.screenWidth - this.icon.getWidth() / 2 - (this.glowTimer >> 3), this.icon.getHeight() / 2 - (this.glowTimer >> 3), this.glowTimer >> 2, this.glowTimer >> 2, 0, 360);
            }
            // The clip top is 22 - 22*health/maxHealth: full health gives 0 and shows the whole
            // 17-px circle, half health gives 11 and shows only its lower 6 rows.
            graphics.setClip(0, 22 - 2200 * this.health / (this.maxHealth * 100), this.game.screenWidth, 27);
            graphics.setColor(156, 49, 0);
            graphics.fillArc(this.game.screenWidth - 18, 0, 17, 17, 0, 360);
            graphics.setClip(0, 0, this.game.viewWidth, this.game.viewHeight);
            graphics.drawImage(this.icon, this.game.screenWidth - this.icon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        int percent = 0;
        // Progress runs from expBase to nextLevelExp, and percent is that span over the experience
        // gained since expBase. It stays 0 when none was gained, which avoids dividing by zero.
        if (this.experience - this.expBase > 0) {
            percent = 100 * (this.nextLevelExp - this.expBase) / (this.experience - this.expBase);
        }
        // Bar width out of 14 px is 1400/percent = 14 * gained / span. With expBase 100,
        // nextLevelExp 300 and experience 200, percent is 200 and the width is 7; with nothing
        // gained it stays 1.
        int clampedPercent = 1;
        if (percent > 0) {
            clampedPercent = 1400 / percent;
        }
        graphics.setClip(113, 19, clampedPercent, 4);
        graphics.setColor(181, 211, 148);
        graphics.fillRect(113, 19, 14, 2);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        // Three stacked outlines form a curved bar along the bottom edge, then a 40 by 25 ellipse
        // with a black inside is centred over it.
        graphics.setColor(8402486);
        graphics.drawArc(0, this.screenH - 7, this.screenW, 25, 0, 360);
        graphics.setColor(5841699);
        graphics.drawArc(0, this.screenH - 7 + 1, this.screenW, 25, 0, 360);
        graphics.setColor(8402486);
        graphics.drawArc(0, this.screenH - 7 + 2, this.screenW, 25, 0, 360);
        graphics.setColor(8402486);
        graphics.fillArc(this.screenW - 40 >> 1, this.screenH - 25 + 5, 40, 25, 0, 360);
        graphics.setColor(0);
        graphics.fillArc(1 + (this.screenW - 40 >> 1), this.screenH - 25 + 5 + 1, 38, 23, 0, 360);
        // fx holds the vertical and fy the horizontal coordinate of the 15-px weapon slot just
        // left of the centre ellipse.
        final int fx = this.screenH - 25 + 7;
        final int fy = (this.screenW - 40 >> 1) - 15 - 2;
        graphics.setColor(8402486);
        graphics.fillArc(fy, fx, 15, 15, 0, 360);
        graphics.setColor(8418420);
        graphics.fillArc(1 + fy, 1 + fx, 13, 13, 0, 360);
        if (this.equipped[0] != null) {
            this.game.drawItemIcon(graphics, (int[]) this.equipped[0], fy + 7, fx + 7, Graphics.HCENTER | Graphics.VCENTER, false);
        }
        // The 12-px potion slot sits 2 px right of the centre ellipse and shows an icon only when
        // the inventory holds a type 4 item.
        final int px = (this.screenW - 40 >> 1) + 40 + 2;
        final int py = this.screenH - 25 + 7 + 3;
        graphics.setColor(8402486);
        graphics.fillArc(px, py, 12, 12, 0, 360);
        graphics.setColor(8418420);
        graphics.fillArc(1 + px, 1 + py, 10, 10, 0, 360);
        if (this.countItems((byte) 4) > 0) {
            this.game.drawItemIcon(graphics, new int[] { 4 }, px + 6, py + 6, Graphics.HCENTER | Graphics.VCENTER, false);
        }
        if (!this.game.questsFinished) {
            // Compass frame pointing toward the current objective
            int direction = 1;
            int dx = 0;
            int dy = 0;
            // Counting kills or having a quest group points the compass at whatever
            // game.findNearestTarget returns.
            if (this.countingKills || this.questGroup != null) {
                final int[] state = this.game.findNearestTarget();
                dx = state[0];
                dy = state[1];
            } else {
                // When quest's first two entries match the origin, the pointer follows the
                // pet's offset from quest[2..3]. Otherwise it follows the offset between
                // origins.
                if (this.quest[0] == this.originX && this.quest[1] == this.originY) {
                    dx = this.posX - this.quest[2];
                    dy = this.posY - this.quest[3];
                } else {
                    dx = this.originX - this.quest[0];
                    dy = this.originY - this.quest[1];
                }
            }
            // The signs of dx and dy and which magnitude is larger pick one of eight frame steps.
            // For dx -10 and dy -3 the x offset dominates and the step is 2; dx 0 and dy 0 count
            // as equal and give 3.
            if (dx <= 0 && dy <= 0) {
                final int absDy = Math.abs(dy);
                final int absDx = Math.abs(dx);
                if (absDx == absDy) {
                    direction = 3;
                } else if (absDx > absDy) {
                    direction = 2;
                } else if (absDx < absDy) {
                    direction = 4;
                }
            } else if (dx > 0 && dy > 0) {
                final int absDy = Math.abs(dy);
                final int absDx = Math.abs(dx);
                if (absDx == absDy) {
                    direction = 7;
                } else if (absDx > absDy) {
                    direction = 6;
                } else if (absDx < absDy) {
                    direction = 0;
                }
            } else if (dx > 0 && dy <= 0) {
                final int absDy = Math.abs(dy);
                final int absDx = Math.abs(dx);
                if (absDx == absDy) {
                    direction = 5;
                } else if (absDx > absDy) {
                    direction = 6;
                } else if (absDx < absDy) {
                    direction = 4;
                }
            } else if (dx <= 0 && dy > 0) {
                final int absDy = Math.abs(dy);
                final int absDx = Math.abs(dx);
                if (absDx == absDy) {
                    direction = 1;
                } else if (absDx > absDy) {
                    direction = 2;
                } else if (absDx < absDy) {
                    direction = 0;
                }
            }
            try {
                // The compass frame is drawn with game.effectSprite at the horizontal centre, 11
                // px above the bottom edge.
                this.game.effectSprite.setTranslation(this.screenW >> 1, this.screenH - 11);
                this.game.effectSprite.setSequence(0);
                this.game.effectSprite.setSequenceStep(direction);
                this.game.effectSprite.drawWith(this.game, graphics);
            } catch (RuntimeException ex2) {
                ex2.printStackTrace();
            }
        }
        // The level-up dot blinks, shown on frames where frameCount % 6 is 3, 4 or 5.
        if (this.levelUpPending && this.game.frameCount % 6 >= 3) {
            final int lx = this.game.screenWidth - this.icon.getWidth() - 15;
            final int ly = 2;
            graphics.setColor(10055203);
            graphics.fillArc(lx, ly, 8, 8, 0, 360);
            graphics.setColor(14666585);
            graphics.fillArc(lx + 1, ly + 1, 6, 6, 0, 360);
            graphics.fillArc(lx + 2, ly + 2, 4, 4, 0, 360);
        }
        // Offscreen markers are drawn only while the quest's origin matches the current one;
        // quest[4] picks the nearest target, the quest position, or each group member whose slot
        // is not 9.
        if (this.quest[0] == this.originX && this.quest[1] == this.originY) {
            int i;
            switch (this.quest[4]) {
                case 0: {
                    target = this.game.findNearestTarget();
                    if (target != null && target[0] != -1 && target[1] != -1) {
                        this.drawOffscreenIndicators(graphics, target[0], target[1], 16711680);
                        break;
                    }
                    break;
                }
                case 1:
                case 2:
                case 4: {
                    this.drawOffscreenIndicators(graphics, this.quest[2], this.quest[3], 16711680);
                    break;
                }
                case 3: {
                    for (i = 0; i < this.questGroup.length; ++i) {
                        if (this.questGroup[i] != null && this.questGroup[i].slot != 9) {
                            this.drawOffscreenIndicators(graphics, this.questGroup[i].posX, this.questGroup[i].posY, 16711680);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Mode 0 rebuilds base stats and adds equipment, mode 1 only rebuilds base stats, and mode 2
     * only adds equipment onto the current totals without resetting them to 1000.
     */
    public void recalcStats(final int mode) {
        moveSpeed = (1 + this.level * 125) / 100;
        if (mode != 2) {
            this.spriteSize = 16;
            this.rate = this.game.bonusTable[this.species][6];
            // Table columns: 0..5 base stats, 6 rate, 10 health/10, 13 levels per rate point, 17
            // growth of stats 0 and 2 per ten levels, 20 and 21 health growth. At level 11 with
            // column 17 at 5, stats 0 and 2 gain 55/10 = 5.
            this.stats[0] = this.game.bonusTable[this.species][0] + this.game.bonusTable[this.species][17] * this.level / 10 + this.bonusStats[0];
            this.stats[1] = this.game.bonusTable[this.species][1] + this.bonusStats[1];
            this.stats[2] = this.game.bonusTable[this.species][2] + this.game.bonusTable[this.species][17] * this.level / 10 + this.bonusStats[2];
            this.stats[3] = this.game.bonusTable[this.species][3] + this.bonusStats[3];
            this.stats[4] = this.game.bonusTable[this.species][4] + this.bonusStats[4];
            this.stats[5] = this.game.bonusTable[this.species][5] + this.bonusStats[5];
            this.bonus = 0;
            this.maxHealth = this.game.bonusTable[this.species][10] * 10;
            if (this.level > 1) {
                if (this.game.bonusTable[this.species][13] > 0) {
                    this.rate += this.level / this.game.bonusTable[this.species][13];
                }
                // With column 20 at 8, column 21 at 9 and level 3: (8 + 27/45) * 2 = 16 extra
                // health, and stats[3] gains 75/10 = 7.
                final int hpGrowth = (this.game.bonusTable[this.species][20] + this.game.bonusTable[this.species][21] * this.level / 45) * (this.level - 1);
                this.stats[3] += 25 * this.level / 10;
                this.maxHealth += hpGrowth;
            }
            // The shift applies to the sum: with stats 0 and 2 at 10 and 20, stats[6] is 15 and
            // stats[7] is (10 + 80)/5 = 18.
            this.stats[6] = (this.stats[0] + this.stats[2] >> 1) + this.bonusStats[6];
            this.stats[7] = (this.stats[0] + (this.stats[2] << 2)) / 5 + this.bonusStats[7];
            // Totals restart at 1000 so the equipment loop adds each item to a fresh base.
            this.atkTotal = 1000;
            this.defTotal = 1000;
        }
        if (mode != 1) {
            for (int i = 0; i < this.equipped.length; ++i) {
                final int[] item = (int[]) this.equipped[i];
                if (item != null) {
                    this.atkTotal += item[3];
                    this.defTotal += item[4];
                }
            }
        }
    }

    /**
     * statusInfo holds -1, -1, experience, health, weapon attack ([3], or 0 with no weapon), rate
     * and level, in that order.
     */
    public void updateStatus() {
        if (this.dirty) {
            this.recalcStats(0);
            this.dirty = !this.dirty;
        }
        final int[] weapon = (int[]) this.equipped[0];
        this.statusInfo[0] = -1;
        this.statusInfo[1] = -1;
        this.statusInfo[2] = this.experience;
        this.statusInfo[3] = this.health;
        this.statusInfo[5] = this.rate;
        if (weapon != null) {
            this.statusInfo[4] = weapon[3];
        } else {
            this.statusInfo[4] = 0;
        }
        this.statusInfo[6] = this.level;
    }

    /**
     * The cooldown is 1500 - 100 * level with a floor of 500: 1400 at level 1 and 500 from level
     * 10 on. Death is detected later by update, not here.
     */
    public void takeDamage(final int amount) {
        this.cooldown = Math.max(500, 1500 - this.level * 100);
        this.health -= amount;
    }

    public void updateExpFlags() {
        // A pending level-up notice is dropped once statPoints reaches 0.
        if (this.levelUpPending && this.statPoints == 0) {
            this.levelUpPending = !this.levelUpPending;
        }
        // levelUp sets checkExpFlag again, so this runs on every update. Levelling stops only once
        // levelUp has raised nextLevelExp above experience.
        if (this.experience >= this.nextLevelExp && this.checkExpFlag) {
            this.checkExpFlag = false;
            this.levelUp();
        }
    }

    /**
     * update counts fadeTimer down from 4000 and respawns the pet once it drops below 0; paint
     * uses it to clip the sprite.
     */
    public void die() {
        this.state = 8;
        this.frameTick = 0;
        this.fadeTimer = 4000;
    }

    /**
     * The target is clamped to 0..960 minus the frame size on each axis; the move applies to both
     * axes or neither, so a blocked diagonal step does not slide.
     */
    public void clampMove() {
        this.moveBlocked = false;
        final int nextX = Math.max(Math.min(this.posX + this.moveX, 960 - this.sprite.getFrameWidth()), 0);
        final int nextY = Math.max(Math.min(this.posY + this.moveY, 960 - this.sprite.getFrameHeight()), 0);
        this.moveBlocked = this.game.isBlocked(nextX, nextY);
        for (int i = 0; i < this.entities.size(); ++i) {
            final Enemy entity = (Enemy) this.entities.elementAt(i);
            // Enemies in states -1, 0, 7 and 9 never block; any other enemy within 7 px on both
            // axes does.
            if (entity.state != -1 && entity.state != 0 && entity.state != 7 && entity.state != 9 && Math.abs(nextX - entity.posX) < 7 && Math.abs(nextY - entity.posY) < 7) {
                this.moveBlocked = true;
                break;
            }
        }
        if (!this.moveBlocked) {
            this.posX = nextX;
            this.posY = nextY;
        }
        // screenPos is refreshed even when the move was blocked.
        this.screenPos = this.game.getTilePosition(this.posX, this.posY, true);
    }

    /**
     * This acts on game.player's inventory. The item's [2] must not exceed that level. Type 4
     * stays in the bag. An equipped item being replaced goes back at the same index, so the list
     * order holds. Types 1, 2 and 3 fill slots 0, 2 and 1.
     */
    public void useInventoryItem(final int index) {
        final int[] item = (int[]) this.game.player.inventory.elementAt(index);
        // A failed level check sets game.mode to 0, shows string 1038 and resets selectedChoice to
        // 0.
        if (item[2] <= this.game.player.level) {
            if (item[0] != 4) {
                this.game.player.inventory.removeElementAt(index);
            }
            switch (item[0]) {
                case 1: {
                    if (this.game.player.equipped[0] != null) {
                        this.game.player.inventory.insertElementAt(this.game.player.equipped[0], index);
                    }
                    this.game.player.equipped[0] = item;
                    break;
                }
                case 2: {
                    if (this.game.player.equipped[2] != null) {
                        this.game.player.inventory.insertElementAt(this.game.player.equipped[2], index);
                    }
                    this.game.player.equipped[2] = item;
                    break;
                }
                case 3: {
                    if (this.game.player.equipped[1] != null) {
                        this.game.player.inventory.insertElementAt(this.game.player.equipped[1], index);
                    }
                    this.game.player.equipped[1] = item;
                    break;
                }
                case 4: {
                    // A type 4 item fully heals the player and is passed to game.toggleItem
                    // instead of being removed here.
                    this.game.player.health = this.game.player.maxHealth;
                    this.game.toggleItem(item, true);
                    break;
                }
            }
            // Recalculates both base stats and equipment totals after any change.
            this.game.player.recalcStats(0);
        } else {
            this.game.mode = 0;
            this.game.message = this.game.getString(1038);
            this.game.layoutMessage();
            this.game.selectedChoice = 0;
        }
    }

    /**
     * Bits 0x20 or 0x100000 set attackPressed, which is not cleared here. Bit 0x1 opens mode 30
     * (menuKind 3 while a level-up is pending, else 0) or, from mode 30, returns to mode 0 and
     * drops the pending flag once statPoints is 0.
     */
    public void handleKeys(final long keys) {
        if ((keys & 0x20L) != 0x0L || (keys & 0x100000L) != 0x0L) {
            this.attackPressed = true;
        }
        if ((keys & 0x1L) != 0x0L) {
            if (this.game.mode != 30) {
                if (!this.levelUpPending) {
                    this.game.menuKind = 0;
                } else {
                    this.game.menuKind = 3;
                }
                this.game.setMode(30);
            } else {
                if (this.levelUpPending && this.statPoints == 0) {
                    this.levelUpPending = !this.levelUpPending;
                }
                this.game.setMode(0);
            }
        }
    }
}
