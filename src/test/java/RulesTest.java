/*
 * Runs the game's rules through its own code on the live MIDlet and canvas from GameTestBase,
 * asserting exact values. Tests that touch the player, enemies or pixel buffer call stopThreads()
 * before setting state by hand. Most start from newGame(), which gives a player with a weapon and
 * worn armour, and a list of enemies. Many tests push values straight into public fields, such as
 * levels, counts, flags or durations, to reach an edge and then check what the next call does.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.Duration;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the game's own code in the running MIDlet. */
class RulesTest extends GameTestBase {

    @Test
    void decodeTableTakesEachFieldLowestBitFirstLessTheOffset() {
        // 5-bit fields: 1,0,0,0,0 is 1, 0,0,0,0,1 is 16, then 0; the last bit makes no whole field.
        byte[][] table = canvas.decodeTable(new byte[] { (byte) 0x80, (byte) 0x40 }, (byte) 5, (byte) 2, 2, 2);
        // At 5 bits a field less the offset 2, the field 1 gives -1, 16 gives 14 and the third
        // field, 0, gives -2; 16 bits hold only three whole fields, so the fourth cell never gets
        // the offset.
        assertArrayEquals(new byte[] { -1, 14 }, table[0]);
        assertArrayEquals(new byte[] { -2, 0 }, table[1], "a cell past the data stays 0");
        // Fields past rows x columns are dropped.
        table = canvas.decodeTable(new byte[] { (byte) 0xff, (byte) 0xff }, (byte) 4, (byte) -1, 1, 2);
        // 0xffff read 4 bits at a time gives 15 per field, which less the offset -1 is 16, and
        // only two fields fit the 1 x 2 table.
        assertArrayEquals(new byte[] { 16, 16 }, table[0]);
    }

    @Test
    void theResourcePackFindsEntriesToItsLastAndNotAbsentOnes() {
        byte[] sine = ScoreMidlet.readEntry(5);
        assertEquals(256, sine.length);
        assertEquals(127, sine[64]);
        assertEquals(-127, sine[192]);
        // The 50 bytes of entry 245 are 400 bits, enough for the 396 bits of 3 x 22 six-bit
        // fields.
        byte[] last = ScoreMidlet.readEntry(245);
        assertEquals(50, last.length);
        assertEquals(30, canvas.decodeTable(last, (byte) 6, (byte) 0, 3, 22)[0][0]);
        assertNull(ScoreMidlet.readEntry(100));
        assertNull(ScoreMidlet.openEntry(100));
    }

    @Test
    void theStringTableCachesLowIndicesAndReadsHighOnesFromTheFile() throws Exception {
        assertEquals("Loading...", midlet.getString(646));
        assertEquals("Follow the compass to the marked place.", midlet.getString(3016));
        assertEquals("8;7;3;1;4;1;100;0;0;0", midlet.getString(3179), "the last entry");
        assertNull(midlet.getString(3017));
        assertNull(midlet.getString(11));
        // Raising the cache limit to the last index and reloading the file for the current locale
        // puts that entry in strings[] itself.
        midlet.cachedStringCount = 3179;
        midlet.loadStringTable("/sr.ini", midlet.locale);
        assertEquals("8;7;3;1;4;1;100;0;0;0", midlet.strings[3179], "the last entry, cached");
    }

    @Test
    void theNameBoxKeepsTheLoadedScoresAndName() {
        midlet.insertScore(500, "Ann");
        midlet.playerName = "Ann";
        midlet.saveScores(midlet.serializeScores());
        // The scores and name go through the record store and back through loadData; initNameBox
        // must keep them, leaving one score and the name.
        midlet.loadData();
        midlet.initNameBox();
        assertEquals(1, midlet.count);
        assertEquals("Ann", midlet.playerName);
    }

    @Test
    void aKeyRaisesAllItsBits() {
        // Number keys carry a direction bit besides their own: 0x40000 is up and 0x10000 is left,
        // so '1' gives 2 plus both, and unmapped codes such as 99 give 0.
        assertEquals(4 | 0x40000, canvas.keyToFlags('2'), "2 is also up");
        assertEquals(2 | 0x50000, canvas.keyToFlags('1'), "1 is also up and left");
        assertEquals(0x100000 | 0x200000, canvas.keyToFlags(FIRE));
        assertEquals(0x8000, canvas.keyToFlags(SOFT_LEFT));
        assertEquals(0, canvas.keyToFlags(99));
    }

    @Test
    void spriteSequencesLoopOrStopOnTheirLastStep() throws Exception {
        Sprite sprite = Sprite.load(canvas, 41);
        sprite.setSequence(0);
        // Sequence 0 has two steps, as the non-looping run below stops on step 1; 250 ms is at
        // least their total, so the looping run is back at step 0.
        sprite.advance(250);
        assertEquals(0, sprite.getSequenceStep(), "a looping sequence wraps");
        sprite.loopable[0] = false;
        sprite.setSequence(0);
        sprite.advance(250);
        assertEquals(1, sprite.getSequenceStep(), "a non-looping one stays on its last step");
        sprite.durations[0][1] = 0;
        // If advance looped forever on a 0 ms step, the preemptive 2-second timeout fails the test
        // instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> sprite.advance(250), "a last step of no time");
        sprite.loopable[0] = true;
        sprite.durations[0][0] = 0;
        // Both steps now last 0 ms in a looping sequence, so a lap takes no time; setSequence must
        // still return.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> sprite.setSequence(0), "a loop of no time");
        assertEquals(-8, sprite.anchorX, "anchors centre the frame");
        assertEquals(1, Sprite.load(canvas, 41).durations[4].length, "an attack has one step");
    }

    @Test
    void tilesMirroredOnBothAxesAndScaledOnesLandInTheBuffer() {
        canvas.stopThreads();
        // With the identity palette each drawn pixel equals its source index, so the buffer
        // compares straight with the tile bytes.
        short[] palette = new short[256];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (short) i;
        }
        // A 2 x 2 tile at the buffer's origin (10, 20), mirrored both ways: its last pixel comes first.
        canvas.setBufferArea(10, 20, 2, 2);
        canvas.drawTile(null, new byte[] { 1, 2, 3, 4 }, false, 2, 2, palette, 10, 20, true, true, 0, 0, 128, 128);
        assertArrayEquals(new short[] { 4, 3, 2, 1 }, canvas.pixels);
        // Packed, 0x12 gives 0x10 and 2 and 0x34 gives 0x30 and 4, the high nibble kept in place
        // rather than shifted down; flipped both ways they land as 4, 0x30, 2, 0x10.
        canvas.drawTile(null, new byte[] { 0x12, 0x34 }, true, 2, 2, palette, 10, 20, true, true, 0, 0, 128, 128);
        assertArrayEquals(new short[] { 4, 0x30, 2, 0x10 }, canvas.pixels, "packed, two pixels a byte");
        canvas.setBufferArea(10, 20, 4, 4);
        canvas.drawScaledTile(null, new byte[] { 1, 2, 3, 4 }, false, 2, 2, palette, 10, 20, 4, 4, false, false, 0, 0, 128, 128);
        assertArrayEquals(new short[] { 1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4 }, canvas.pixels, "scaled to 4 x 4");
    }

    @Test
    void aSavedCharacterLoadsBackWithItsItems() throws Exception {
        newGame();
        canvas.stopThreads();
        PetActor player = canvas.player;
        int[] armour = canvas.makeArmor(new int[11], 2);
        player.tryAddItem(armour);
        // The two potions share one bag entry, so after the armour the bag holds two entries and
        // potionCount is 2.
        player.tryAddItem(canvas.makePotion(new int[11]));
        player.tryAddItem(canvas.makePotion(new int[11]));
        player.level = 3;
        int[] weapon = (int[]) player.equipped[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        player.save(new DataOutputStream(bytes));

        // Each saved value is wiped by hand, so what the asserts find after load can only come
        // from the bytes.
        player.level = 1;
        player.potionCount = 0;
        player.inventory.removeAllElements();
        player.equipped[0] = null;
        player.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, player.level);
        assertEquals(2, player.potionCount);
        assertEquals(2, player.inventory.size());
        int[] loaded = (int[]) player.inventory.elementAt(0);
        for (int i = 0; i < 5; i++) {
            assertEquals(armour[i], loaded[i]);
            assertEquals(weapon[i], ((int[]) player.equipped[0])[i]);
        }
        assertEquals(4, ((int[]) player.inventory.elementAt(1))[0]);
    }

    @Test
    void potionsStackAndAFullBagRefusesOnlyNewKinds() {
        newGame();
        canvas.stopThreads();
        PetActor player = canvas.player;
        int[] potion = canvas.makePotion(new int[11]);
        assertTrue(player.tryAddItem(potion));
        assertTrue(player.tryAddItem(canvas.makePotion(new int[11])));
        assertEquals(2, player.potionCount);
        assertEquals(1, player.countItems((byte) 4), "one entry for the stack");
        player.potionCount = 99;
        assertEquals(0, canvas.toggleItem(potion, false), "a stack holds 99");
        assertEquals(99, player.potionCount);
        player.potionCount = 1;
        assertEquals(1, canvas.toggleItem(potion, true));
        assertEquals(0, player.countItems((byte) 4), "an empty stack leaves the bag");

        // Twelve entries fill the bag; a thirteenth new item is refused with the bag-full message.
        while (player.inventory.size() < 12) {
            assertTrue(player.tryAddItem(canvas.makeArmor(new int[11], 1)));
        }
        assertFalse(player.tryAddItem(canvas.makeArmor(new int[11], 1)));
        assertEquals("Your bag is full.", canvas.message);
        assertFalse(player.tryAddItem(potion), "no room for a new stack");
        // Removing an element straight from the Vector leaves the game's inventoryFull flag set,
        // so it is cleared here as well.
        player.inventory.removeElementAt(11);
        player.inventoryFull = false;
        assertTrue(player.tryAddItem(potion));
        // The potion opened a new stack as the twelfth entry; with the bag full again, the next
        // potion still joins that stack.
        assertTrue(player.tryAddItem(canvas.makePotion(new int[11])), "a full bag still stacks");
        assertEquals(2, player.potionCount);
    }

    @Test
    void equippingSwapsWithTheWornItemInItsSlot() {
        newGame();
        canvas.stopThreads();
        PetActor player = canvas.player;
        Object wornArmour = player.equipped[2];
        int[] armour = canvas.makeArmor(new int[11], 1);
        armour[2] = 1;
        int[] shield = canvas.fillDefense(new int[] { 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, 1);
        player.inventory.addElement(armour);
        player.inventory.addElement(shield);
        // The armour goes to slot 2, and the armour worn before takes bag index 0 in its place.
        player.useInventoryItem(0);
        assertSame(armour, player.equipped[2]);
        assertSame(wornArmour, player.inventory.elementAt(0), "the worn armour takes its place in the bag");
        player.useInventoryItem(1);
        assertSame(shield, player.equipped[1]);
        assertEquals(1, player.inventory.size());
        // defTotal is 1000 plus element 4 of each worn item, and the swapped-out armour no longer
        // counts.
        assertEquals(1000 + armour[4] + shield[4], player.defTotal, "defence counts what is worn");
    }

    @Test
    void ratesAreClampedAndLevelsFollowTheirBrackets() {
        newGame();
        canvas.stopThreads();
        PetActor player = canvas.player;
        assertEquals(6, canvas.calcRate(2, 98), "at least 6");
        assertEquals(9, canvas.calcRate(10, 1000));
        assertEquals(player.maxHealth / 4, canvas.calcRate(1010, 10), "at most a quarter of max health");

        player.statPoints = 0;
        int exp = player.nextLevelExp;
        // From level 1, one level-up adds 2 stat points and 4 x 50 = 200 to nextLevelExp.
        player.levelUp();
        assertEquals(2, player.level);
        assertEquals(exp + 4 * 50, player.nextLevelExp, "levels 1 and 2 use the first bracket");
        assertEquals(2, player.statPoints);
        player.level = 5;
        exp = player.nextLevelExp;
        // The bracket follows the level reached: 5 going to 6 adds 36 x 30 = 1080, and 49 going to
        // 50 adds 2500 x 10 = 25000.
        player.levelUp();
        assertEquals(exp + 36 * 30, player.nextLevelExp, "6 to 11 use the third");
        player.level = 49;
        player.statPoints = 248;
        exp = player.nextLevelExp;
        player.levelUp();
        assertEquals(exp + 2500 * 10, player.nextLevelExp, "50 and above use the last");
        assertEquals(250, player.statPoints, "points stop at 250");
    }

    @Test
    void anEnemyFlashesWhenHitRewardsItsDeathOnceAndRespawnsInTheWorld() {
        newGame();
        canvas.stopThreads();
        PetActor player = canvas.player;
        Enemy enemy = (Enemy) canvas.enemies.elementAt(0);
        enemy.posX = player.posX + 30;
        enemy.posY = player.posY;
        enemy.state = 1;
        enemy.takeDamage(10);
        assertEquals(8, enemy.state, "the hit flash");
        assertEquals(enemy.maxHp - 10, enemy.hp);
        enemy.update(100);
        assertEquals(8, enemy.state);
        // The flash outlasts one 100 ms update but is over within 300 ms, when the enemy turns to
        // state 2.
        enemy.update(100);
        enemy.update(100);
        assertEquals(2, enemy.state, "after the flash it attacks");

        int experience = player.experience;
        enemy.hp = 0;
        enemy.update(50);
        assertEquals(7, enemy.state, "dying");
        assertEquals(experience + enemy.reward, player.experience);
        enemy.takeDamage(10);
        enemy.update(50);
        assertEquals(experience + enemy.reward, player.experience, "the reward comes once");
        player.posX += 160;
        enemy.update(50);
        assertEquals(7, enemy.state, "out of the player's range it goes on dying");
        player.posX -= 160;
        // Dying must end within 20 updates of 50 ms, 1000 ms in all, in state 0 with full hp.
        for (int i = 0; i < 20 && enemy.state == 7; i++) {
            enemy.update(50);
        }
        assertEquals(0, enemy.state, "it comes back");
        assertEquals(enemy.maxHp, enemy.hp);

        enemy.posX = player.posX + 30;
        enemy.posY = player.posY;
        enemy.state = 4;
        player.state = 8;
        enemy.update(50);
        assertEquals(5, enemy.state, "a dying player sends a waiting enemy off");
        player.state = 1;

        // With the player near the corner at (5, 950), each of 50 respawns must still land inside
        // 0 to 959 on both axes.
        player.posX = 5;
        player.posY = 950;
        for (int i = 0; i < 50; i++) {
            enemy.respawn(-1);
            assertTrue(enemy.posX >= 0 && enemy.posX < 960 && enemy.posY >= 0 && enemy.posY < 960,
                    "respawned at " + enemy.posX + "," + enemy.posY);
        }
    }

    @Test
    void theTrialCountsUsageAndAClockMovedBackExpiresIt() throws Exception {
        // With TS deleted, isExpired finds no record and writes one whose first long is a time no
        // later than now and whose second is 0.
        RecordStore.deleteRecordStore("TS");
        assertFalse(midlet.isExpired(), "a fresh store");
        DataInputStream usage = midlet.openRecordStream("TS");
        assertTrue(usage.readLong() <= System.currentTimeMillis());
        assertEquals(0, usage.readLong());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A stored time 60 s ahead of the clock reads as the clock moved back; each
        // DataOutputStream writes through to the same array, 16 bytes in all.
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() + 60000);
        new DataOutputStream(bytes).writeLong(0);
        midlet.writeRecord("TS", bytes.toByteArray());
        assertTrue(midlet.isExpired(), "a clock moved back");
    }
}
