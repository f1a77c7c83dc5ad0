package dance;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the Dance MIDlet in MicroEmulator's headless host, once per JVM. The host loads the game's
 * classes through its own MIDlet class loader, so its canvas is reached by reflection.
 */
final class Host {

	/**
	 * Values of the canvas's screenState field.
	 */
	static final int MENU = 0, GAME = 1, PAUSE = 3, MAP = 4, ENDLEVEL = 5, ENDGAME = 6, HIGHSCORES = 7, HELP = 8;

	/**
	 * Shared by every test class in the JVM. start fills it only once, so the MIDlet is launched a
	 * single time.
	 */
	static Object canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static Object start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[]{"dance.Dance"});
			await("the canvas is shown", () -> current() != null);
			canvas = current();
		}
		return canvas;
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	static Displayable current() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	static void await(String what, Condition condition) throws Exception {
		// Polls every 10 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
			Thread.sleep(10);
		}
	}

	static void awaitScreen(int screen) throws Exception {
		await("screen " + screen + " shows", () -> num("screenState") == screen);
	}

	/** Waits until the host's event thread has delivered the events posted before. */
	static void settle() throws Exception {
		boolean[] delivered = {false};
		// callSerially runs after the events already queued, so the flag turning true means those
		// were delivered.
		display().getDisplay().callSerially(() -> delivered[0] = true);
		await("the host delivers its events", () -> delivered[0]);
	}

	/** Presses a key once the game has taken the previous one, and waits until it takes this one. */
	static void press(int key) throws Exception {
		// keyMask 0 means the game has consumed its last key. Waiting before and after each press
		// keeps two presses from merging into one mask.
		await("the game takes keys", () -> num("keyMask") == 0);
		display().keyPressed(key);
		settle();
		await("the game takes key " + (char) key, () -> num("keyMask") == 0);
	}

	static Field field(Object target, String name) throws Exception {
		// getDeclaredField sees only a class's own fields, so superclasses are searched too.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(String name) throws Exception {
		return field(canvas, name).get(canvas);
	}

	static int num(String name) throws Exception {
		// Any Number field is accepted, and a long is truncated to int.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(canvas, name).set(canvas, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		return call(target.getClass(), target, name, args);
	}

	/** Calls a static method of one of the game's classes, as the host loaded it. */
	static Object callStatic(String className, String name, Object... args) throws Exception {
		// The class must come from the canvas's loader. The test's own loader would give a
		// separate class with separate statics.
		return call(canvas.getClass().getClassLoader().loadClass(className), null, name, args);
	}

	static Object call(Class type, Object target, String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			// Matches by name and argument count only, so the first overload with that count wins.
			// Primitive parameters take boxed arguments.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object call(String name, Object... args) throws Exception {
		return call(canvas, name, args);
	}

	/** Waits through the map to the level's intro panel and starts the level with 5. */
	static void playLevel() throws Exception {
		// The GAME screen with started false is the level's intro panel.
		await("the level's intro shows", () -> num("screenState") == GAME && !(Boolean) get("started"));
		press('5');
		assertTrue((Boolean) get("started"));
	}

	/** Puts one active note of the given type at the given angle, the rest of the board empty. */
	static int[] placeNote(int type, int angle) throws Exception {
		// Clearing first leaves this the only active note. The live array is returned so later
		// state changes show through it.
		call("clearNotes");
		int[] notes = (int[]) get("noteTable");
		// Row layout: 0 is the type, 3 the state, 4 the angle, 5 the passed flag.
		notes[0] = type;
		notes[3] = 1; // NOTE_ACTIVE
		notes[4] = angle;
		notes[5] = 0;
		return notes;
	}

	static Object[] scoreTable() throws Exception {
		// Record 1 holds six UTF name and int score pairs. The store must already exist.
		RecordStore store = RecordStore.openRecordStore("dancescore", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		Object[] table = new Object[12];
		for (int i = 0; i != 12; i += 2) {
			table[i] = in.readUTF();
			table[i + 1] = in.readInt();
		}
		store.closeRecordStore();
		return table;
	}

	static int[] progress() throws Exception {
		RecordStore store = RecordStore.openRecordStore("dancescore", false);
		// Record 4's first byte is the level, and record 5 holds the score as an int.
		int[] result = {store.getRecord(4)[0], new DataInputStream(new ByteArrayInputStream(store.getRecord(5))).readInt()};
		store.closeRecordStore();
		return result;
	}
}
