/*
 * Runs the game's MIDlet shell. On the first startApp it loads a localised string table, points
 * the resource pack reader at /res.raw and restores the high score table and settings from record
 * stores. It then builds a GameCanvas, checks expiry and save state, and either asks the start-up
 * sound question or hands control to the canvas. High scores pass through findInsertIndex,
 * insertScore and serializeScores into one record, with the name taken by a blocking prompt that
 * handleCommand releases. Resource reading is static: openEntry leaves the entry length in
 * dataLength for readEntry, and the random generator keeps its state in m_seed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreMidlet extends MIDlet implements CommandListener {

	GameCanvas gameScreen;
	public GameCanvas createdScreen = null;

	public boolean soundEnabled;
	public String tag = null;
	public boolean hintsEnabled;
	public boolean vibrationEnabled;
	public boolean musicEnabled;

	private List menu;
	/**
	 * False only while the start-up menu is shown, so that commandAction takes the next command as
	 * its answer.
	 */
	private boolean idle = true;
	/**
	 * Strings with indices up to this value are held in the strings array; higher ones are reread
	 * from localeFile on each getString.
	 */
	public int cachedStringCount = 760;
	public String localeFile = null;
	public String locale = null;

	boolean firstStart;

	// ------ Code implementing high score

	public String playerName;
	public int count;
	public String names[];
	public int scores[];

	private String settingsStore;
	private String scoreStore;
	private Alert alert;
	/**
	 * String keys to String values, written as a single record by saveSettings.
	 */
	private Hashtable settings = new Hashtable();
	protected Display display;
	protected Command quitCommand;
	protected String strings[] = new String[0];
	/**
	 * Set by every writeRecord; checkStatus turns a failed write into an error screen.
	 */
	boolean saveFailed = false;

	public void reset() {
		playerName = "";
		// The table holds at most five entries; count says how many are in use.
		names = new String[5];
		scores = new int[5];
		count = 0;
	}

	int findInsertIndex(int newScore) {
		int index = 0;
		// Equal scores keep their place, so a new score goes after existing ties. The result
		// ranges from 0 to count, and is 5 only when the table is full and the score does not beat
		// the last entry.
		while (index < count && newScore <= scores[index]) {
			index++;
		}
		return index;
	}

	/** Prompts for a name and saves the score if it makes the table. Always returns 3. */
	public int recordScore(int newScore) {
		int index = findInsertIndex(newScore);
		// An index of 5 means the score does not make the table, so no name is asked for.
		if (index < 5) {
			promptAndSave(newScore);
		}
		return 3;
	}

	/** Prompts and saves a new score. #returns true if score was saved, false if canceled. */
	public boolean promptAndSave(int newScore) {
		// Blocks until the name dialog closes; it returns only when handleCommand runs on another
		// thread.
		if (!promptName(null)) {
			return false;
		}

		insertScore(newScore, playerName);
		saveScores(serializeScores());
		return true;
	}

	// Implemented in subclasses as appropriate
	public void handleOtherCommand(Command c, Displayable d) {
	}

	/**
	 * Twelve matches the maximum size of the name box.
	 */
	public String truncateName(String s) {
		if (s.length() > 12) {
			s = s.substring(0, 12);
		}
		return s;
	}

	public boolean insertScore(int newScore, String name) {
		int index = findInsertIndex(newScore);
		if (index == 5) {
			return false;
		}

		// Expand the list if needed - otherwise, the last item disappears
		if (count < 5) {
			count++;
		}

		// Shift any existing items down
		for (int i = count - 1; i > index; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}

		// Insert the new item
		scores[index] = newScore;
		names[index] = name;
		return true;
	}

	/**
	 * Layout must match serializeScores: count, then count pairs of name and score, then the
	 * player name. A count above 5 or truncated data throws and resets the table.
	 */
	public void readScores(DataInputStream input) {
		try {
			// A null stream, meaning no saved record, leaves the table as it was.
			if (input != null) {
				count = input.readInt();
				for (int i = 0; i < count; i++) {
					names[i] = input.readUTF();
					scores[i] = input.readInt();
				}
				playerName = input.readUTF();
			}
		} catch (Exception ex) {
			reset();
		}
	}

	public byte[] serializeScores() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(os);
			output.writeInt(count);

			for (int i = 0; i < count; i++) {
				output.writeUTF(names[i]);
				output.writeInt(scores[i]);
			}

			// A null playerName is saved as an empty string, which readScores restores as the
			// prefilled name.
			output.writeUTF((playerName != null) ? playerName : "");
			return os.toByteArray();
		} catch (Exception ex) {
		}

		return null;
	}

	void loadLocale() {
		// The local variable shadows the locale field, which loadStringTable sets. A missing
		// property becomes an empty string.
		String locale = System.getProperty("microedition.locale");
		locale = (locale == null) ? "" : locale;
		locale = locale.toLowerCase();
		// For example, en-us tries /sr_en-us.ini, then /sr_en.ini, then /sr.ini; a two-letter
		// locale such as en goes from /sr_en.ini straight to /sr.ini.
		try {
			// Try fully specifed locale (language + qualifier)
			loadStringTable("/sr_" + locale + ".ini", locale);
		} catch (Exception ex) {
			// Try generic locale (no qualifier)
			try {
				if (locale.length() > 2) {
					// The full locale is still passed, so skipToLocale matches against it inside
					// the generic file.
					loadStringTable("/sr_" + locale.substring(0, 2) + ".ini", locale);
					return;
				}
			} catch (Exception ex2) {
			}

			// Fall back to the default string table
			try {
				loadStringTable("/sr.ini", locale);
			} catch (Exception ex3) {
			}
		}
	}

	public void initResources() {
		loadLocale();
		// loadData reads these store names and saveScores and saveSettings write to them, so they
		// must be set before loadData runs.
		scoreStore = "RSHS7";
		settingsStore = "RSAD8";
		setResourcePath("/res.raw");
		// names is first set by reset inside loadData, so a later call keeps the table already in
		// memory.
		if (names == null) {
			loadData();
		}
	}

	public void putSetting(String key, String value, boolean persistent) {
		// A null value removes the key; a persistent change rewrites the whole settings record.
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
		if (persistent) {
			saveSettings();
		}
	}

	public String getSetting(String key) {
		return (String) settings.get(key);
	}

	public byte[] readRecord(String rsName) {
		byte[] results = null;
		// Names are cut to 32 characters, the same way writeRecord cuts them, so both reach the
		// same store.
		if (rsName.length() > 32) {
			rsName = rsName.substring(0, 32);
		}

		try {
			RecordStore rs = null;
			RecordEnumeration re = null;
			// false means no store is created; a missing store throws and ends in the null return.
			rs = RecordStore.openRecordStore(rsName, false);
			re = rs.enumerateRecords(null, null, false);
			// Only the first record in enumeration order is returned, matching writeRecord, which
			// keeps one record per store.
			if (re.hasNextElement()) {
				results = re.nextRecord();
				rs.closeRecordStore();
				return results;
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		return null;
	}

	public DataInputStream openRecordStream(String name) {
		byte[] data = readRecord(name);
		// A null result, for a missing or empty store, is what readScores and loadData take as
		// nothing saved.
		if (data != null) {
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		return null;
	}

	protected void loadData() {
		// Resetting first means a missing or broken score record leaves an empty table.
		reset();
		readScores(openRecordStream(scoreStore));
		try {
			DataInputStream settingsInput = openRecordStream(settingsStore);
			if (settingsInput != null) {
				// Settings layout is a count followed by that many key and value UTF pairs, as
				// written by saveSettings.
				int count = settingsInput.readInt();
				for (int i = 0; i < count; i++) {
					// A read that fails part way keeps the pairs read so far.
					settings.put(settingsInput.readUTF(), settingsInput.readUTF());
				}
			}
		} catch (Exception ex) {
		}
	}

	public void saveScores(byte data[]) {
		writeRecord(scoreStore, data);
	}

	public void writeRecord(String rsName, byte data[]) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		// Record store names are limited to 32 characters.
		if (rsName.length() > 32) {
			rsName = rsName.substring(0, 32);
		}

		try {
			rs = RecordStore.openRecordStore(rsName, true);
			int recordId = -1;
			if (rs.getNumRecords() > 0) {
				re = rs.enumerateRecords(null, null, false);
				recordId = re.nextRecordId();
				re.destroy();
			}
			// The new record is added before the old one is deleted, so a failed add leaves the
			// previous data in place. Only the first enumerated record is replaced.
			rs.addRecord(data, 0, data.length);
			if (recordId != -1) {
				rs.deleteRecord(recordId);
			}
			rs.closeRecordStore();
			saveFailed = false;
		} catch (Exception ex) {
			saveFailed = true;
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}
	}

	public void saveSettings() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(os);
			// The count goes first, then each key with the value at the same place in elements(),
			// which is the layout loadData reads back.
			output.writeInt(settings.size());
			if (!settings.isEmpty()) {
				Enumeration keys = settings.keys();
				Enumeration values = settings.elements();
				while (keys.hasMoreElements()) {
					output.writeUTF((String) keys.nextElement());
					output.writeUTF((String) values.nextElement());
				}
			}
			writeRecord(settingsStore, os.toByteArray());
		} catch (Exception ignored) {
		}
	}

	// ------ Dialogs

	public void showAlert(String text) {
		alert = new Alert(getString(25), text, null, null);
		// The alert stays up for a minute unless dismissed.
		alert.setTimeout(60000);
		showScreen(alert);
	}

	protected boolean isExpired() {
		// String 98 holds the allowed number of days; without it there is no limit.
		String expiryStr = getString(98);
		if (expiryStr == null) {
			return false;
		}
		long expiryDays;
		try {
			expiryDays = Integer.parseInt(expiryStr);
		} catch (NumberFormatException ex) {
			// A value that is not a number is treated as expired.
			return true;
		}

		// This record holds two longs, the time of the last check and the usage accumulated so
		// far, and is rewritten on every call.
		String recordStoreName = "TS";
		long currentTime = System.currentTimeMillis();
		long lastCheck = currentTime;
		long totalUsage = 0;
		DataInputStream stream = openRecordStream(recordStoreName);
		try {
			if (stream != null) {
				lastCheck = stream.readLong();
				totalUsage = stream.readLong();
			}
		} catch (Exception ex) {
			lastCheck = currentTime;
		}
		// Usage grows by wall time between checks; a negative gap adds nothing, and the first run
		// adds 0.
		totalUsage += Math.max(0, currentTime - lastCheck);

		ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
		try {
			DataOutputStream streamWriter = new DataOutputStream(streamOut);
			streamWriter.writeLong(currentTime);
			streamWriter.writeLong(totalUsage);
		} catch (Exception ex) {
		}
		writeRecord(recordStoreName, streamOut.toByteArray());

		// A clock that moved backwards also counts as expired. The limit is in milliseconds, e.g.
		// 30 days gives 2,592,000,000.
		return (lastCheck > currentTime || totalUsage > (24 * 60 * 60 * 1000) * expiryDays);
	}

	protected boolean checkStatus() {
		// display is set here; showMenu relies on it, so this must run first.
		display = Display.getDisplay(this);

		String errorMessage = null;
		// Expiry is checked first, so its message wins over a save failure. isExpired itself
		// writes a record and can therefore set saveFailed.
		if (isExpired()) {
			errorMessage = getString(99);
		} else if (saveFailed) {
			errorMessage = getString(26);
		}

		// Created whether or not there is an error; on the error form it leads through
		// handleCommand to destroyApp.
		quitCommand = new Command(getString(9), Command.CANCEL, 10);

		if (errorMessage != null) {
			// An existing Form is kept to avoid stacking error screens.
			if (!(display.getCurrent() instanceof Form)) {
				Form f = new Form(getString(14));
				f.append(errorMessage);
				f.setCommandListener(this);
				f.addCommand(quitCommand);
				display.setCurrent(f);
			}
			return false;
		}

		return true;
	}

	// ------ Code for reading assets

	public static byte[] readResource(String name) {
		try {
			// A missing resource, an I/O error or any other Throwable gives null.
			DataInputStream stream = new DataInputStream(ScoreMidlet.class.getResourceAsStream(name));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int c;
			while ((c = stream.read()) != -1) {
				buffer.write(c);
			}

			stream.close();
			return buffer.toByteArray();
		} catch (Throwable T) {
			return null;
		}
	}

	public int getVersion() {
		return version;
	}

	public static void setResourcePath(String path) {
		clearCache();
		ScoreMidlet.resourcePath = path;
	}

	public static void clearCache() {
		ScoreMidlet.cache = null;
		System.gc();
	}

	/** Positions a stream of the resource pack at the start of the given entry, or returns null if it is absent. */
	public static InputStream openEntry(int resIndex) {
		try {
			// The stream is returned still open at the entry's first byte; the caller reads
			// dataLength bytes and closes it.
			DataInputStream input = new DataInputStream(ScoreMidlet.class.getResourceAsStream(resourcePath));
			// Skips the four header bytes, which resourcePack writes as zero.
			input.skip(4);

			int count = input.read() & 0xff;
			int index = 0;

			for (;;) {
				int entryId = input.readByte() & 0xff,
						modelVersion = input.readByte() & 0xff,
						offset = input.readInt(),
						length = input.readInt();

				// Stops on a matching id or on the last entry, whichever comes first; the last
				// entry is still checked against resIndex below.
				if (++index < count && resIndex != entryId) {
					continue;
				}

				if (resIndex != entryId) {
					input.close();
					return null;
				}

				// The table holds count entries of 10 bytes each (id, version, two ints), so this
				// skips the unread entries and then offset bytes more; offset is counted from the
				// end of the table. With count 3 and a match on the first entry, the skip is 20 +
				// offset.
				input.skip((count - index) * 10 + offset);
				// Results go into shared statics rather than the return value, so readEntry reads
				// them under its lock.
				ScoreMidlet.dataLength = length;
				ScoreMidlet.version = modelVersion;
				return input;
			}

		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Synchronized because openEntry reports the entry length through the shared static
	 * dataLength. An absent entry makes openEntry return null, which ends up here as a caught
	 * exception and a null result.
	 */
	public static synchronized byte[] readEntry(int resIndex) {
		try {
			DataInputStream input = (DataInputStream) ScoreMidlet.openEntry(resIndex);
			byte data[] = new byte[ScoreMidlet.dataLength];
			input.readFully(data);
			input.close();
			return data;
		} catch (Exception e) {
		}

		return null;
	}

	public static void setSeed(long seed) {
		ScoreMidlet.m_seed = seed;
	}

	/**
	 * #return a random value from 0 (inclusive) to "range" (exclusive)
	 */
	public static int nextRandom(int range) {
		// A linear congruential step: after setSeed with the same value, the same calls return the
		// same numbers.
		ScoreMidlet.m_seed = (1091289595 * ScoreMidlet.m_seed + 2542161) & 0xffffffffffffffffL;
		// Takes bits 16 to 31 of the seed (0 to 65535) and scales them into [0, range); 32768 with
		// range 10 gives 5.
		return (int) ((((ScoreMidlet.m_seed >> 16) & 0xffff) * range) / 65536);
	}

	static String resourcePath;
	static int dataLength;
	static int version;
	static byte[] cache;
	static long m_seed;

	static {
		System.gc();
		// Seeded from the clock, so runs differ unless setSeed is called.
		m_seed = System.currentTimeMillis();
	}

	// ------ Code for reading name

	public Command okCommand, doneCommand, cancelCommand;
	TextBox nameBox;
	private volatile int dialogResult;

	protected void initNameBox() {
		// The box accepts at most 12 characters, the same limit truncateName applies.
		nameBox = new TextBox(getString(18), playerName, 12, TextField.ANY);

		okCommand = new Command(getString(21), Command.OK, 0);
		nameBox.addCommand(okCommand);
		cancelCommand = new Command(getString(22), Command.BACK, 0);
		nameBox.addCommand(cancelCommand);

		nameBox.setCommandListener(this);
	}

	/**
	 * Prompts the user for their name.
	 * #return true if the user approved, false if they canceled
	 */
	public boolean promptName(Alert alert) {
		dialogResult = 0;
		// Prefilled with the last name entered, or empty.
		nameBox.setString(playerName != null ? playerName : "");
		Display display = Display.getDisplay(this);
		if (alert != null) {
			display.setCurrent(alert, nameBox);
		} else {
			showScreen(nameBox);
		}

		try {
			// Blocks the calling thread until handleCommand sets dialogResult: 1 for done, 2 for
			// ok, 3 for cancel.
			while (dialogResult == 0) {
				Thread.sleep(250);
			}
		} catch (Exception ex) {
			return false;
		}

		// Done and ok count as approval; cancel and an interrupted wait do not.
		return dialogResult < 3;
	}

	// ------ Standard event handling code

	/** Handles the name dialog and quit commands; any other command is passed to #handleOtherCommand. */
	public void handleCommand(Command c, Displayable disp) {
		if (c == doneCommand || c == okCommand) {
			// The name is cut to 12 characters before the length check, and this cut name is what
			// promptAndSave stores.
			playerName = truncateName(nameBox.getString());
			// A name shorter than 3 characters leaves dialogResult at 0, so promptName keeps
			// waiting.
			if (playerName.length() < 3) {
				// Must contain at least 3 characters
				showScreen(new Alert(getString(1), getString(23), null, null));
			} else if (c == okCommand) {
				dialogResult = 2;
			} else {
				dialogResult = 1;
			}
		} else if (c == cancelCommand) {
			dialogResult = 3;
		} else if (c == quitCommand) {
			try {
				destroyApp(true);
			} catch (Exception ex) {
			}
		} else {
			handleOtherCommand(c, disp);
		}
	}

	public void startApp() {

		// A later start after a pause only resumes the existing screen.
		if (gameScreen != null) {
			gameScreen.showNotify();
			return;
		}

		initResources();
		firstStart = true;

		try {
			// If the canvas cannot be built, startApp returns with gameScreen still null, and a
			// later startApp starts over.
			gameScreen = createGameScreen();
		} catch (Exception ex) {
			return;
		}

		// When checkStatus reports an error, neither loadOptions nor reloadState is called.
		if (!checkStatus()) {
			return;
		}

		gameScreen.loadOptions();
		if (firstStart) {
			showMenu();
		} else {
			gameScreen.reloadState();
		}
	}

	private void showMenu() {
		// When neither musicEnabled nor soundEnabled is set, the question is skipped and the play
		// state is reloaded at once.
		if (musicEnabled || soundEnabled) {
			menu = new List(getString(3), Choice.IMPLICIT, new String[] { getString(7), getString(8) }, null);
			menu.setCommandListener(this);
			// idle is cleared only after the list exists, because commandAction reads menu
			// whenever idle is false.
			idle = false;
			display.setCurrent(menu);
		} else {
			gameScreen.reloadState();
		}
	}

	public void commandAction(Command c, Displayable d) {
		handleCommand(c, d);
		// While the menu is showing, any command is taken as a menu choice; choosing anything but
		// the first item switches option 0 off.
		if (!idle) {
			// idle is set back first, so commands after this one go only through handleCommand.
			idle = true;
			boolean action = menu.isSelected(0);
			menu = null;
			if (!action) {
				boolean[] options = gameScreen.getOptionValues();
				options[0] = false;
				gameScreen.applyOptions(options);
			}
			gameScreen.reloadState();
		}
	}

	public void pauseApp() {
		if (gameScreen != null) {
			// The canvas is told it is hidden before the platform is told the MIDlet has paused.
			gameScreen.hideNotify();
		}
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		// Stops the canvas threads before saving options, then tells the platform the MIDlet is
		// finished.
		gameScreen.stopThreads();
		gameScreen.saveOptions();
		notifyDestroyed();
	}

	// ------ Support code for derived classes

	/** Changes the current displayed screen to the given displayable. Does nothing while there is no game screen. */
	public void showScreen(Displayable d) {
		if (gameScreen != null) {
			gameScreen.setDisplay(d);
		}
	}

	public GameCanvas createGameScreen() throws IOException {
		createdScreen = new GameCanvas(this);
		return createdScreen;
	}

	public void skipToLocale(DataInputStream input) throws IOException {
		int count, size;
		// The file starts with a locale count, then for each locale its code and the absolute
		// offset of its block.
		count = input.readInt();
		int pos = 4;

		int i = 0;
		for (;;) {
			String code = input.readUTF();
			size = input.readInt();
			// Counts the bytes read so far: 4 for the count, then per entry a 2-byte UTF length,
			// the code and a 4-byte size. This matches the byte count only when codes are
			// single-byte characters; with "en" first, pos becomes 12.
			pos += 4 + code.length() + 2;
			i++;

			// If no code matches the locale, the last entry is used.
			if (i < count && !locale.startsWith(code)) {
				continue;
			}

			break;
		}

		// size is an absolute offset in the file, so only the part beyond what has been read is
		// skipped.
		input.skip(size - pos);
	}

	public void loadStringTable(String ini, String locale) throws IOException {
		DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(ini));

		this.localeFile = ini;
		// Both fields must be set before skipToLocale, which matches against this.locale;
		// getString later reopens localeFile.
		this.locale = locale;

		skipToLocale(input);

		int count;
		count = input.readInt();
		// The second int of a block is read and ignored.
		input.readInt();

		// Grows the table to hold indices 0 to cachedStringCount while keeping strings loaded
		// earlier.
		if (cachedStringCount > this.strings.length - 1) {
			// On the first load strings has length 0, so it becomes 761 slots.
			String temp[] = this.strings;
			this.strings = new String[cachedStringCount + 1];
			System.arraycopy(temp, 0, this.strings, 0, temp.length);
		}

		for (int i = 0; i < count; i++) {
			int index = input.readInt();
			if (index <= cachedStringCount) {
				this.strings[index] = input.readUTF();
			} else {
				// Entries beyond the cached range are read and dropped to keep the stream aligned.
				input.readUTF();
			}
		}
		input.close();
	}

	public String getString(int index) {
		// Higher indices are looked up by rereading the locale file on every call; null if not
		// found.
		if (index <= cachedStringCount) {
			return strings[index];
		}
		DataInputStream input = null;
		try {
			input = new DataInputStream(this.getClass().getResourceAsStream(localeFile));

			skipToLocale(input);

			int count, entryIndex;
			count = input.readInt();
			input.readInt();

			for (int i = 0; i < count; i++) {
				entryIndex = input.readInt();
				if (entryIndex == index) {
					// Stops at the first matching index; later entries with the same index are
					// never reached.
					return input.readUTF();
				}
				input.readUTF();
			}
		} catch (IOException ex) {
			// An I/O failure prints its trace and falls through to the null return.
			ex.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (Exception ignored) {
			}
		}
		return null;

	}
}
