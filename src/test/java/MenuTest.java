/*
 * Drives the game inside MicroEmulator through the GameTestBase helpers and checks the start-up
 * question, the main menu and its forms, the saved option, saving and loading, pausing, sound and
 * the trial check. Tests reach the menu with toMainMenu, whose boolean picks the sound answer, or
 * reach play with newGame, and then act through press, choose and command. Because the game runs
 * on its own threads, checks wait on the canvas's public fields with await rather than reading
 * them at once. What must outlive a start, such as the music option and the saved game, lives in
 * record stores, and restart shows that it survives a new start.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Start-up, the main menu and its screens, the MIDlet's life cycle and sound. */
class MenuTest extends GameTestBase {
    /**
     * Key code passed to press for the right soft key; from play it opens the main menu, which
     * toMenuFromPlay relies on.
     */
    static final int SOFT_RIGHT = -7;

    /**
     * Copies the main menu's labels in order, so a test can compare the whole list as one joined
     * string such as "[Start, Help, Options, About, Exit]".
     */
    String[] entries() {
        List menu = canvas.mainMenu;
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = menu.getString(i);
        }
        return entries;
    }

    /**
     * The text of a form's first item; the help, about, new game and expired forms all carry their
     * text there, and the cast fails if the first item is not a StringItem.
     */
    String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    /** From play, the right soft key opens the main menu. */
    void toMenuFromPlay() {
        press(SOFT_RIGHT);
        await("the main menu", () -> current() == canvas.mainMenu);
    }

    @Test
    void startUpAsksForSoundLoadsAndAnyKeyOpensTheMainMenu() {
        // A fresh start shows a two-entry List before the canvas; choosing its first entry keeps
        // music on.
        List question = (List) current();
        assertEquals("Play with sound?", question.getTitle());
        assertEquals(2, question.size());
        choose("Sound on");
        assertTrue(midlet.musicEnabled, "the first answer keeps music on");
        await("the splash", () -> current() == canvas && canvas.screenState == 7);
        await("loading", () -> canvas.loaded);
        assertEquals(100, canvas.loadProgress);
        // The current value is captured so that the wait below passes only once the canvas has
        // flipped it within 2000 ms.
        boolean blink = canvas.blink;
        await("the press-a-key arrow to blink", () -> canvas.blink != blink, 2000);
        // '7' has no meaning in the menu, so reaching the main menu shows that the splash accepts
        // any key.
        press('7');
        await("the main menu", () -> current() == canvas.mainMenu);
        assertEquals("Main menu", canvas.mainMenu.getTitle());
        assertEquals("[Start, Help, Options, About, Exit]", "[" + String.join(", ", entries()) + "]");
    }

    @Test
    void helpAndAboutShowTheirTextsAndGoBack() {
        // false answers the sound question with its second entry, so the options list below starts
        // with the off mark.
        toMainMenu(false);
        choose("Help");
        await("help", () -> current() == canvas.helpForm);
        assertTrue(text(canvas.helpForm).startsWith("Keys:"));
        command(canvas.backCommand, canvas.helpForm);
        await("the main menu", () -> current() == canvas.mainMenu);
        choose("About");
        await("about", () -> current() == canvas.aboutForm);
        assertTrue(text(canvas.aboutForm).startsWith("Version 1.0.0"), text(canvas.aboutForm));
        command(canvas.backCommand, canvas.aboutForm);
        await("the main menu", () -> current() == canvas.mainMenu);
    }

    @Test
    void theMusicOptionIsSavedOnExitAndKeptAcrossStarts() {
        toMainMenu(false);
        assertFalse(midlet.musicEnabled, "the second answer turns music off");
        choose("Options");
        await("the options", () -> current() == canvas.optionsList);
        assertEquals("Music", canvas.optionsList.getString(0));
        // menuIcons 5 and 6 are the off and on marks; SELECT on row 0 flips both the flag and the
        // image.
        assertSame(canvas.menuIcons[5], canvas.optionsList.getImage(0), "the off mark");
        command(List.SELECT_COMMAND, canvas.optionsList);
        assertTrue(midlet.musicEnabled);
        assertSame(canvas.menuIcons[6], canvas.optionsList.getImage(0), "the on mark");
        command(canvas.backCommand, canvas.optionsList);
        choose("Exit");
        // The option is checked only after Exit, since choosing Exit is what writes "cfg"; "1" is
        // the value saved with music on.
        assertEquals("1", midlet.getSetting("cfg"), "exit saves the options");

        // On the second start music is read back as on and is then turned off and saved again, so
        // the third start shows that the saved off state wins and that no sound question is asked.
        restart();
        assertTrue(midlet.musicEnabled, "music is on after a new start");
        toMainMenu(true);
        choose("Options");
        await("the options", () -> current() == canvas.optionsList);
        command(List.SELECT_COMMAND, canvas.optionsList);
        command(canvas.backCommand, canvas.optionsList);
        choose("Exit");

        restart();
        assertFalse(midlet.musicEnabled, "music stays off");
        await("the splash without the sound question", () -> current() == canvas && canvas.loaded);
    }

    @Test
    void saveGameAndLoadGameFromTheMainMenu() throws Exception {
        // Position and level are set to known values before the save and changed after it, so the
        // load can only pass by restoring 700, 300 and 4.
        newGame();
        PetActor player = canvas.player;
        player.posX = 700;
        player.posY = 300;
        player.level = 4;
        toMenuFromPlay();
        assertEquals("[Continue, New game, Save game, Load game, Help, Options, About, Exit]",
                "[" + String.join(", ", entries()) + "]");
        choose("Save game");
        awaitLoaded();
        player.posX = 400;
        player.posY = 400;
        player.level = 1;
        toMenuFromPlay();
        choose("Load game");
        awaitLoaded();
        assertEquals(700, player.posX);
        assertEquals(300, player.posY);
        assertEquals(4, player.level);
        toMenuFromPlay();
        choose("Continue");
        // Continue returns to play, mode 0, on the game already loaded.
        await("play", () -> current() == canvas && canvas.mode == 0);

        // A save that fails (the store's record 1 is gone) still lets the loading screen be left.
        RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", false);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        toMenuFromPlay();
        choose("Save game");
        awaitLoaded();
    }

    @Test
    void aSavedGameResumesAfterTheMidletStartsAgain() {
        // With music on, the game started here is saved before Exit, and the next start finds that
        // save.
        toMainMenu(true);
        play("Start");
        dismissMessage();
        canvas.player.posX = 700;
        toMenuFromPlay();
        choose("Save game");
        awaitLoaded();
        toMenuFromPlay();
        choose("Exit");

        restart();
        toMainMenu(true);
        // With a saved game present, the first entry reads Resume instead of Start, and choosing
        // it restores the posX of 700 saved before Exit.
        assertEquals("Resume", canvas.mainMenu.getString(0));
        play("Resume");
        assertEquals(700, canvas.player.posX);
    }

    @Test
    void newGameOnARunningGameAsksFirst() {
        newGame();
        PetActor player = canvas.player;
        player.level = 5;
        toMenuFromPlay();
        choose("New game");
        await("the new game form", () -> current() == canvas.newGameForm);
        assertEquals("New game", canvas.newGameForm.getTitle());
        assertTrue(text(canvas.newGameForm).startsWith("Start a new game?"));
        // okCommand keeps the running game: the menu comes back with the same player object, and
        // only closeCommand starts over.
        command(canvas.okCommand, canvas.newGameForm);
        await("the main menu", () -> current() == canvas.mainMenu);
        assertSame(player, canvas.player);

        choose("New game");
        await("the new game form", () -> current() == canvas.newGameForm);
        command(canvas.closeCommand, canvas.newGameForm);
        awaitLoaded();
        assertNotSame(player, canvas.player, "a new character");
        assertEquals(1, canvas.player.level);
        await("stage 0's intro", () -> "Follow the compass to the marked place.".equals(canvas.message));
    }

    @Test
    void pausingReturnsToTheSameScreenOrToTheMenuAfterPlay() throws Exception {
        // Pausing while loading and then resuming starts the splash thread again; pausing during
        // play clears gameThread, and resuming lands on the main menu with Continue first.
        choose("Sound off");
        await("loading", () -> canvas.loaded && current() == canvas);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await("the splash again", () -> canvas.introThread != null && canvas.introThread.isAlive());
        press(FIRE);
        await("the main menu", () -> current() == canvas.mainMenu);

        play("Start");
        dismissMessage();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(null, canvas.gameThread, "play stops");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await("the main menu", () -> current() == canvas.mainMenu);
        assertEquals("Continue", canvas.mainMenu.getString(0));
    }

    /**
     * Searches only the first soundCount ids and returns the slot index, or -1 when the id has not
     * been played.
     */
    int slotOf(int id) {
        for (int i = 0; i < canvas.soundCount; i++) {
            if (canvas.soundIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void soundsPlayThroughTheStandInOnlyWithMusicOn() {
        toMainMenu(true);
        // As the assertion texts say, id 228 is played while loading and id 231 once play starts.
        assertTrue(slotOf(228) >= 0, "the loading music was played");
        play("Start");
        int slot = slotOf(231);
        assertTrue(slot >= 0, "the area music plays");
        assertTrue(canvas.sounds[slot] != null);
        toMenuFromPlay();
        choose("Exit");

        // This start has music off, and resuming the game saved at Start must leave soundCount at
        // 0.
        restart();
        toMainMenu(false);
        play("Resume");
        assertEquals(0, canvas.soundCount, "no sound with music off");
    }

    @Test
    void anExpiredTrialShowsOnlyTheExpiredForm() throws Exception {
        // Writes two longs, the current time and 31 days in milliseconds; the 31L keeps the
        // product a long, because 31 × 24 × 60 × 60 × 1000 is 2,678,400,000, which is above
        // Integer.MAX_VALUE.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream usage = new DataOutputStream(bytes);
        usage.writeLong(System.currentTimeMillis());
        usage.writeLong(31L * 24 * 60 * 60 * 1000);
        RecordStore store = RecordStore.openRecordStore("TS", true);
        // setRecord replaces an existing record, so record 1 must already be in "TS" when this
        // runs.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        restart();
        await("the expired form", () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals("Error", form.getTitle());
        assertEquals("The trial period has ended.", text(form));
        // Half a second later the same form must still be shown, with nothing loaded behind it.
        pause(500);
        assertSame(form, current(), "the game does not start");
        assertFalse(canvas.loaded);

        // quitCommand ends the MIDlet, and MicroEmulator then shows its launcher list.
        command(midlet.quitCommand, form);
        await("MicroEmulator's launcher after Exit", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof List);
    }
}
