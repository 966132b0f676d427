/*
 * Runs the quest chain and travel between areas: each stage kind is completed by moving the player
 * or by setting an enemy's health, and the test then waits for the stage number, its intro text
 * and the matching save. savedStage reads the stage back from the save's record store, so
 * awaitStage checks both that the stage completed and that it was written. travelEast crosses the
 * east border and answers yes, and the last tests check what the finish prompt and death reload.
 * Enemies are frozen only where the player's movement alone matters; killNear needs them active,
 * since their own update finishes the kill.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Quests, travel between areas and death. */
class QuestTest extends GameTestBase {

    /** The quest stage in the saved game: after 120 area seeds and the difficulty, PetActor.save's fields. */
    static int savedStage() {
        // Reads the record straight from the save store, outside the game; any failure, such as
        // there being no save yet, is rethrown as an AssertionError.
        try {
                RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", false);
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Skips 164 bytes, 121 for the seeds and difficulty and then 43 of player fields, so
            // the next int is the stage; the sum must match the save's layout.
            record.skipBytes(121 + 2 + 1 + 4 + 4 + 1 + 4 * 4 + 1 + 4 + 1 + 1 + 4 + 4);
            return record.readInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the stage to move on: the completion text and the next intro are shown, the game saved. */
    void awaitStage(int stage, String intro) throws Exception {
        // The stage and its intro are checked together within 20 seconds, and the save is awaited
        // separately because it can be written after the message appears.
        await("stage " + stage, () -> canvas.player.questStage == stage && canvas.message.contains(intro), 20000);
        await("the save at the new stage", () -> savedStage() == stage);
        dismissMessage();
    }

    /** Kills an enemy of the area next to the player, through its own update. */
    void killNear(Enemy enemy) {
        // Moving the enemy 30 pixels right keeps it near the player, and with hp at 0 its update
        // turns it into a kill that the quest counts.
        enemy.posX = canvas.player.posX + 30;
        enemy.posY = canvas.player.posY;
        enemy.hp = 0;
    }

    /** Walks over the east border of the area and answers the prompt with yes. */
    void travelEast() {
        PetActor player = canvas.player;
        // x 920, y 480 lies just inside the east border; holding right crosses it, and FIRE on the
        // default choice answers yes.
        player.posX = 920;
        player.posY = 480;
        freezeEnemies();
        hold(RIGHT, 500);
        await("the prompt to leave", () -> canvas.exitPrompt && "Leave this area?".equals(canvas.message));
        press(FIRE);
        awaitLoaded();
    }

    int belongings() {
        // Counts lying items, bag entries and stacked potions, so a reward counts whether it lands
        // on the ground, in the bag or as a potion.
        return canvas.items.size() + canvas.player.inventory.size() + canvas.player.potionCount;
    }

    @Test
    void aStageOfEachKindCompletesRewardsAndSaves() throws Exception {
        newGame();
        PetActor player = canvas.player;
        // kind 4, reach a place; reward experience
        int experience = player.experience;
        // quest[2] and quest[3] are the goal's x and y; standing on them completes the stage for
        // 20 experience.
        player.posX = player.quest[2];
        player.posY = player.quest[3];
        awaitStage(1, "defeat 2 of them");
        assertEquals(experience + 20, player.experience);

        // kind 0, reach a spot (it is near) then defeat two; reward an item. The in-game menu is
        // opened first, so the figure of the next stage is made after it.
        press(KEY_0);
        await("the in-game menu", () -> canvas.mode == 30);
        press(KEY_0);
        await("play", () -> canvas.mode == 0);
        int owned = belongings();
        // An object where the reward will lie is cleared away.
        int column = (player.quest[2] - 16) / 32;
        int row = player.quest[3] / 16;
        canvas.tileMap.setCell(column, row, 3 | 0x80);
        for (int kill = 1; kill <= 2; kill++) {
            int count = kill;
            killNear((Enemy) canvas.enemies.elementAt(kill - 1));
            // The stage can complete on the second kill before questKills is read, so reaching
            // stage 2 also ends the wait.
            await("kill " + kill, () -> player.questKills >= count || player.questStage == 2);
        }
        awaitStage(2, "meet them");
        assertTrue(belongings() > owned, "an item reward arrives");
        assertEquals(0, canvas.tileMap.getRawCell(column, row), "the reward's cell is cleared");

        // kind 2, meet a figure; it shows '!?', the stage completes within 16 pixels and the
        // figure speaks once, within 10
        Enemy figure = player.questFigure;
        assertNotNull(figure, "the figure stands in the area");
        assertEquals(7, figure.kind);
        assertEquals(24, figure.sprite.getFrameHeight());
        experience = player.experience;
        // 15 pixels left is within the 16 that complete the stage but outside the 10 that bring
        // the words, which come only once the player moves to the figure's x.
        player.posX = figure.posX - 15;
        player.posY = figure.posY;
        awaitStage(3, "A band of 2");
        assertEquals(experience + 30, player.experience);
        player.posX = figure.posX;
        await("the figure's words", () -> canvas.message.startsWith("Thank you for coming."));
        dismissMessage();
        // Stepping 40 pixels away and back again must not bring the words a second time, so the
        // message stays empty.
        player.posX = figure.posX - 40;
        pause(300);
        player.posX = figure.posX;
        pause(500);
        assertEquals("", canvas.message, "the figure speaks once");

        // kind 3, a group in the next area wakes when the player comes near and is defeated
        travelEast();
        // The east neighbour of area 8 has originX 9.
        assertEquals(9, player.originX);
        Enemy[] group = player.questGroup;
        assertEquals(2, group.length);
        // State -1 is the sleeping state; moving onto the goal wakes both members, and state 9
        // marks each one fallen.
        assertEquals(-1, group[0].state, "the group sleeps");
        owned = belongings();
        player.posX = player.quest[2];
        player.posY = player.quest[3];
        await("the group to wake", () -> group[0].state != -1 && group[1].state != -1);
        for (Enemy member : group) {
            killNear(member);
            await("the member to fall", () -> member.state == 9);
        }
        awaitStage(4, "find it");
        assertTrue(belongings() > owned, "an item reward arrives");

        // kind 1, find an item lying at the spot
        int[] lost = player.questItem;
        // The item lies in the area, with its x and y in elements 5 and 6.
        assertTrue(canvas.items.contains(lost));
        experience = player.experience;
        player.posX = lost[5];
        player.posY = lost[6];
        awaitStage(5, "marked place");
        assertEquals(experience + 30, player.experience);
        assertTrue(!canvas.items.contains(lost), "the item is picked up");
    }

    @Test
    void compassAndEdgeMarkersPointAtTheGoal() throws Exception {
        newGame();
        PetActor player = canvas.player;
        freezeEnemies();
        // No weapon worn, a potion in the bag, and the item images dropped by the in-game menu.
        player.equipped[0] = null;
        player.tryAddItem(canvas.makePotion(new int[11]));
        press(KEY_0);
        await("the in-game menu", () -> canvas.mode == 30);
        press(KEY_0);
        await("play", () -> canvas.mode == 0);
        // The goal lies up and a little right of the start: the compass points up.
        pause(300);
        // Step 0 is the compass pointing up; the screen row at y 1 is scanned across 128 pixels
        // for pure red, with the alpha byte masked off.
        assertEquals(0, canvas.effectSprite.getSequenceStep());
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        boolean marker = false;
        for (int x = 0; x < 128; x++) {
            marker |= (screen.getRGB(x, 1) & 0xffffff) == 0xff0000;
        }
        assertTrue(marker, "a red marker on the top edge");
        // From the right of the goal, it points left.
        player.posX = player.quest[2] + 120;
        player.posY = player.quest[3] + 10;
        pause(300);
        assertEquals(6, canvas.effectSprite.getSequenceStep());
    }

    @Test
    void afterTheLastStageTheFinishPromptStartsANewRound() throws Exception {
        newGame();
        PetActor player = canvas.player;
        // Stage 32 with the goal at the player's own spot completes at once and raises the finish
        // prompt as a yes or no choice; FIRE answers yes.
        player.level = 3;
        player.questStage = 32;
        player.quest[4] = 4;
        player.quest[2] = player.posX;
        player.quest[3] = player.posY;
        await("the finish prompt", () -> canvas.finishPrompt && canvas.mode == 1);
        assertEquals(1, canvas.choiceMode, "a yes or no question");
        press(FIRE);
        awaitLoaded();
        // The new round keeps the same character and level and saves stage 0.
        assertSame(player, canvas.player, "the same character");
        assertEquals(3, player.level);
        assertEquals(0, player.questStage, "a new round");
        await("stage 0's intro", () -> "Follow the compass to the marked place.".equals(canvas.message));
        assertEquals(0, savedStage());
    }

    @Test
    void theBorderAsksToLeaveAndYesLoadsTheNeighbour() {
        newGame();
        PetActor player = canvas.player;
        player.posX = 920;
        hold(RIGHT, 500);
        await("the prompt to leave", () -> canvas.exitPrompt);
        // RIGHT moves the choice to 1, which is no, so FIRE keeps the player in area 8.
        press(RIGHT);
        assertEquals(1, canvas.selectedChoice);
        press(FIRE);
        await("play", () -> canvas.mode == 0 && !canvas.exitPrompt);
        assertEquals(8, player.originX, "no stays");

        // The player is moved back inside the border before travelEast.
        player.posX = 900;
        pause(300);
        travelEast();
        assertEquals(9, player.originX, "yes loads the neighbour");
        // The player arrives at x 48, on the new area's far side, and keeps y 480.
        assertEquals(48, player.posX, "on its far side");
        assertEquals(480, player.posY);
    }

    @Test
    void deathReloadsTheLastSave() throws IOException {
        newGame();
        PetActor player = canvas.player;
        player.posX = 700;
        player.posY = 300;
        // Health below zero reloads the last save; for a new game that is stage 0's start at 630,
        // 480, with full health and state 1.
        player.health = -1;
        awaitLoaded();
        assertEquals(630, player.posX);
        assertEquals(480, player.posY);
        assertEquals(player.maxHealth, player.health);
        assertEquals(1, player.state);
    }
}
