/*
 * Plays through an area from a new game: stage 0's load and save, walking into blocked ground and
 * objects, fighting, picking items up, the in-game menu and the actions on bag items. Tests reach
 * play with newGame and often freeze the enemies so that only the player moves; the player is
 * placed by setting posX and posY directly before a direction key is held. The menu helpers work
 * only by key presses: '0' opens the top list from play and goes back one level, FIRE chooses, and
 * the arrows move the selection, so inventoryAction, chooseInInventory and takeOffSelected depend
 * on the order of the menu's rows. Map cells are 32 pixels wide and 16 high, the factors
 * clearObjects and findObject use.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The jobs of play in an area: a new game, walking, fighting, items and the in-game menu. */
class PlayTest extends GameTestBase {

    @Test
    void newGameLoadsStageZeroAndSavesIt() {
        toMainMenu(false);
        choose("Start");
        // Choosing Start shows a loading screen, mode 32, which waits at 100% for FIRE.
        await("the loading screen at 100%", () -> canvas.mode == 32 && canvas.loadPercent == 100);
        press(FIRE);
        await("stage 0's intro", () -> "Follow the compass to the marked place.".equals(canvas.message));
        PetActor player = canvas.player;
        assertEquals(0, player.questStage);
        // A new game opens area origin 8, 7 with the player at x 630.
        assertEquals(8, player.originX);
        assertEquals(7, player.originY);
        assertEquals(630, player.posX);
        assertTrue(canvas.enemies.size() > 0, "the area has enemies");
        assertTrue(canvas.hasSavedGame(), "a new game is saved");
        dismissMessage();
        assertEquals(0, canvas.mode);
    }

    /** Clears the objects laid at random near a point, so that a walk there is not stopped by chance. */
    void clearObjects(int x, int y) {
        // Clears a box of 7 columns by 9 rows around the point. Example: x 630, y 480 is column
        // 19, row 30, so columns 16 to 22 and rows 26 to 34 are set to 0.
        for (int row = y / 16 - 4; row <= y / 16 + 4; row++) {
            for (int column = x / 32 - 3; column <= x / 32 + 3; column++) {
                canvas.tileMap.setCell(column, row, 0);
            }
        }
    }

    @Test
    void walkingMovesTheViewAndBlockedGroundStopsIt() {
        newGame();
        freezeEnemies();
        PetActor player = canvas.player;
        // The ground around the start and around 400, 500 is cleared, so that only blocked ground
        // and the object placed below can stop the player.
        clearObjects(player.posX, player.posY);
        clearObjects(400, 500);
        int startX = player.posX;
        int cameraX = canvas.cameraX;
        hold(RIGHT, 500);
        assertTrue(player.posX > startX, "right moves the player");
        // Moving right sets the facing to 1; bringDown sets the same value so that the player
        // faces an enemy on the right.
        assertEquals(1, player.direction);
        assertTrue(canvas.cameraX > cameraX, "the view follows");
        int startY = player.posY;
        hold(UP, 300);
        assertTrue(player.posY < startY, "up moves the player");

        // Block [2][1] of the start area (x 256 to 511, y 512 to 767) is blocked ground.
        player.posX = 400;
        // The player starts 12 pixels above the blocked block at y 512, so holding down must move
        // it but stop it before 512.
        player.posY = 500;
        hold(DOWN, 800);
        assertTrue(player.posY < 512 && player.posY > 500, "the blocked block stops the player at " + player.posY);

        // An object's base, the upper half of its cell, stops the player from either side; its
        // lower half lets the player pass in front.
        int[] cell = findObject();
        // The cell becomes an object and its right neighbour becomes open ground, so this cell is
        // the only obstacle from either side. Example for cell (10, 20): the object spans x 320 to
        // 351, and the player starts at x 308, y 324, in the cell's upper half.
        canvas.tileMap.setCell(cell[0], cell[1], 3 | 0x80);
        canvas.tileMap.setCell(cell[0] + 1, cell[1], 0);
        player.posX = cell[0] * 32 - 12;
        player.posY = cell[1] * 16 + 4;
        hold(RIGHT, 600);
        // posX + 4 is taken as the player's leading edge, so it must stay left of the cell's left
        // x.
        assertTrue(player.posX + 4 < cell[0] * 32, "the object stops the player at " + player.posX);
        player.posX = cell[0] * 32 + 44;
        hold(LEFT, 600);
        assertTrue(player.posX - 4 >= cell[0] * 32 + 32, "from the right too, at " + player.posX);
        // y = cell × 16 + 12 lies in the lower half of the cell, so walking left passes in front
        // of the object and ends left of its middle.
        player.posY = cell[1] * 16 + 12;
        hold(LEFT, 800);
        assertTrue(player.posX < cell[0] * 32 + 16, "the lower half lets the player by, at " + player.posX);
    }

    /** A blocking object cell whose left neighbour is free, in open ground away from the edges. */
    int[] findObject() {
        // Scans away from the map edges: a negative raw cell counts as an object, its left
        // neighbour must be 0, and a point left of it at half height must not be blocked, so the
        // approach from the left is open.
        TileMap map = canvas.tileMap;
        for (int row = 6; row < map.rows - 6; row++) {
            for (int column = 4; column < map.columns - 4; column++) {
                if (map.getRawCell(column, row) < 0 && map.getCell(column - 1, row) == 0
                        && !canvas.isBlocked(column * 32 - 20, row * 16 + 8)) {
                    return new int[] { column, row };
                }
            }
        }
        throw new AssertionError("no object in the area");
    }

    void bringDown(Enemy enemy) {
        // Makes up to 60 FIRE presses; before each one the enemy is put 8 pixels right of the
        // player and the player is turned right, because the enemy's own update can move it
        // between presses.
        for (int i = 0; i < 60 && enemy.hp > 0; i++) {
            enemy.posX = canvas.player.posX + 8;
            enemy.posY = canvas.player.posY;
            canvas.player.direction = 1;
            press(FIRE);
        }
        assertTrue(enemy.hp <= 0, "the enemy was brought down");
    }

    @Test
    void attacksBringAnEnemyDownAndExperienceGrows() throws Exception {
        newGame();
        PetActor player = canvas.player;
        Enemy enemy = (Enemy) canvas.enemies.elementAt(0);
        // The player is set one point short of the next level, so any reward from the kill lifts
        // it to level 2 with a level-up pending.
        player.experience = player.nextLevelExp - 1;
        int experience = player.experience;
        bringDown(enemy);
        await("the enemy to die", () -> enemy.state == 7 || enemy.state == 0);
        await("the reward", () -> player.experience > experience);
        await("the level-up", () -> player.level == 2 && player.levelUpPending);

        // An attack of two steps lands on its last one.
        player.sprite = Sprite.load(canvas, 81);
        // Enemy 1 is used because enemy 0 is already down.
        bringDown((Enemy) canvas.enemies.elementAt(1));
    }

    @Test
    void anEnemyNearbyChasesAndHitsThePlayer() {
        newGame();
        PetActor player = canvas.player;
        clearObjects(player.posX, player.posY);
        Enemy enemy = (Enemy) canvas.enemies.elementAt(0);
        // 60 pixels right and 20 below is near enough for a chase; the waits expect state 1 and
        // then state 2, and any hit lowers health below maxHealth.
        enemy.posX = player.posX + 60;
        enemy.posY = player.posY + 20;
        await("the chase", () -> enemy.state == 1);
        await("the attack", () -> enemy.state == 2);
        await("a hit on the player", () -> player.health < player.maxHealth);
    }

    @Test
    void walkingOverAnItemPicksItUpUntilTheBagIsFull() {
        newGame();
        freezeEnemies();
        PetActor player = canvas.player;
        int[] item = null;
        // Takes the first lying item whose element 0 is not 4; elements 5 and 6 hold an item's x
        // and y.
        for (int i = 0; i < canvas.items.size() && item == null; i++) {
            int[] candidate = (int[]) canvas.items.elementAt(i);
            if (candidate[0] != 4) {
                item = candidate;
            }
        }
        // Laid one cell to the right of the start, on open ground.
        clearObjects(player.posX, player.posY);
        int[] lying = item;
        lying[5] = player.posX + 32;
        lying[6] = player.posY;
        // The key stays down until the pick-up is seen, so the walk lasts as long as it needs
        // instead of a fixed time.
        device().keyPressed(RIGHT);
        await("the pick-up", () -> player.inventory.contains(lying));
        device().keyReleased(RIGHT);
        assertFalse(canvas.items.contains(lying));

        // fillBag brings the bag to 12 entries, the count treated as full; a new armour laid on
        // the player's own spot then stays on the ground with a message.
        fillBag();
        int[] another = canvas.makeArmor(new int[11], 1);
        another[5] = player.posX;
        another[6] = player.posY;
        canvas.items.addElement(another);
        await("the full bag message", () -> "Your bag is full.".equals(canvas.message));
        assertTrue(canvas.items.contains(another), "the item stays on the ground");
    }

    @Test
    void inGameMenuOpensItsPagesAndGoesBack() {
        newGame();
        // From play, '0' opens the top list, mode 30; menuLabels[0] is its title and menuEntries
        // holds 9 rows.
        press(KEY_0);
        await("the top list", () -> canvas.mode == 30);
        assertEquals("Menu", canvas.menuLabels[0]);
        assertEquals("Inventory", canvas.menuLabels[1]);
        assertEquals(9, canvas.menuEntries.length);

        press(FIRE);
        await("the inventory grid", () -> canvas.mode == 4 && canvas.menuMode == 1);
        press(KEY_0);
        await("the top list again", () -> canvas.mode == 30 && canvas.submenuId == 0);

        // One row down is the equipment list; only up and down move on it, so the two RIGHT
        // presses leave menuIndex at 0.
        press(DOWN);
        press(FIRE);
        await("the equipment list", () -> canvas.mode == 4 && canvas.menuMode == 3);
        press(RIGHT);
        press(RIGHT);
        assertEquals(0, canvas.menuIndex, "left and right do not move on the equipment list");
        press(DOWN);
        assertEquals(1, canvas.menuIndex);
        // SOFT_LEFT leaves the equipment list for the top list, just as '0' does.
        press(SOFT_LEFT);
        await("the top list again", () -> canvas.mode == 30 && canvas.submenuId == 0);

        // Two rows down is Attributes, shown through statsMenu with submenuId 3.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        await("the attribute list", () -> canvas.statsMenu && canvas.submenuId == 3);
        assertEquals("Attributes", canvas.menuLabels[0]);
        PetActor player = canvas.player;
        // With one free point, RIGHT moves it into stats[0].
        player.statPoints = 1;
        int strength = player.stats[0];
        press(RIGHT);
        assertEquals(0, player.statPoints, "right spends a point");
        assertEquals(strength + 1, player.stats[0]);

        press(KEY_0);
        await("the top list again", () -> canvas.mode == 30 && canvas.submenuId == 0);
        press(KEY_0);
        await("play", () -> canvas.mode == 0);
        // The pause lets any late effect of the '0' key show: mode must still be 0 afterwards.
        pause(300);
        assertEquals(0, canvas.mode, "the back key does not open the menu again");
    }

    /** From play: the inventory grid, the item at the index, then the row of its action list. */
    void inventoryAction(int index, int row) {
        // index is the 0-based place in the grid, reached with one RIGHT per step; row is the
        // 1-based row of the item's action list, so row 1 needs no DOWN.
        chooseInInventory(index, row);
        backToPlay();
    }

    /** From the inventory grid, back to play with '0' twice. */
    void backToPlay() {
        press(KEY_0);
        press(KEY_0);
        await("play", () -> canvas.mode == 0);
    }

    /** From play, an action of a bag item, back to the inventory grid. */
    void chooseInInventory(int index, int row) {
        press(KEY_0);
        await("the top list", () -> canvas.mode == 30);
        press(FIRE);
        await("the inventory grid", () -> canvas.mode == 4);
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
        await("the item's actions", () -> canvas.mode == 5);
        for (int i = 1; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Choosing an action returns to the grid, mode 4, and the wait keeps the caller from
        // pressing keys before that.
        await("the grid again", () -> canvas.mode == 4);
    }

    @Test
    void itemActionsEquipCheckTheLevelDropAndHeal() {
        newGame();
        freezeEnemies();
        PetActor player = canvas.player;
        Object worn = player.equipped[0];
        // The level passed to makeWeapon and element 2 are given the same value: 1 for the sword,
        // and 5 for the axe, which is above the new player's level.
        int[] sword = canvas.makeWeapon(new int[11], (byte) 0, 1);
        sword[2] = 1;
        int[] axe = canvas.makeWeapon(new int[11], (byte) 1, 5);
        axe[2] = 5;
        player.tryAddItem(sword);
        player.tryAddItem(axe);

        // Row 2 is use; the sword is at index 0 and the axe at 1, and using the sword puts the
        // worn weapon in its place at index 0, which leaves the axe at index 1 for the next
        // action.
        inventoryAction(0, 2);
        assertSame(sword, player.equipped[0], "use equips");
        assertSame(worn, player.inventory.elementAt(0), "the worn weapon goes back to the bag");

        inventoryAction(1, 2);
        assertEquals("Your level is too low for this item.", canvas.message);
        assertSame(sword, player.equipped[0]);
        dismissMessage();

        // Checked before play goes on: an item dropped into the player's own cell is picked up again.
        chooseInInventory(1, 3);
        assertFalse(player.inventory.contains(axe), "drop takes the item out of the bag");
        assertTrue(canvas.items.contains(axe), "and lays it down");
        backToPlay();

        int[] potion = canvas.makePotion(new int[11]);
        player.tryAddItem(potion);
        // A second potion raises potionCount to 2 while the bag still holds a single potion entry.
        player.tryAddItem(canvas.makePotion(new int[11]));
        assertEquals(2, player.potionCount, "potions stack");
        assertEquals(1, player.countItems((byte) 4));
        player.health = 10;
        // Health is cut to 10, and row 1 on the potion uses one, which restores full health and
        // leaves one potion.
        inventoryAction(player.inventory.indexOf(potion), 1);
        assertEquals(player.maxHealth, player.health, "a potion heals");
        assertEquals(1, player.potionCount);
    }

    void fillBag() {
        // Adds level-1 armour until the bag holds 12 entries, and adds none when it already holds
        // 12 or more.
        while (canvas.player.inventory.size() < 12) {
            canvas.player.inventory.addElement(canvas.makeArmor(new int[11], 1));
        }
    }

    /** On the equipment list: the selected slot's actions, then take off. */
    void takeOffSelected() {
        // FIRE opens the worn item's actions, and the second row is take off.
        press(FIRE);
        await("the worn item's actions", () -> canvas.mode == 5);
        press(DOWN);
        press(FIRE);
        await("the list again", () -> canvas.mode == 4);
    }

    @Test
    void takingOffPutsTheWornItemInTheBagOrDownWhenFull() {
        newGame();
        freezeEnemies();
        PetActor player = canvas.player;
        Object armour = player.equipped[2];
        Object weapon = player.equipped[0];
        press(KEY_0);
        await("the top list", () -> canvas.mode == 30);
        // One row down is the equipment list; two more rows down is slot 2, the armour, and the
        // weapon in slot 0 is two rows up.
        press(DOWN);
        press(FIRE);
        await("the equipment list", () -> canvas.mode == 4 && canvas.menuMode == 3);
        press(DOWN);
        press(DOWN);
        takeOffSelected();
        assertEquals(null, player.equipped[2]);
        assertTrue(player.inventory.contains(armour), "taken off into the bag");

        fillBag();
        // With a full bag the weapon goes to the ground: the count of lying items grows by one,
        // and the bag's last entry is not the weapon.
        int lying = canvas.items.size();
        press(UP);
        press(UP);
        takeOffSelected();
        assertEquals(null, player.equipped[0]);
        assertTrue(canvas.items.contains(weapon), "a full bag puts the worn item down");
        assertEquals(lying + 1, canvas.items.size());
        assertNotEquals(weapon, player.inventory.lastElement());
    }
}
