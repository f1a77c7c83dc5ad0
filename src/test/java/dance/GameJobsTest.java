/*
 * Drives the running game through its player-facing jobs by key presses, in name order, so each
 * test starts on the screen where the one before it left the game. The order runs menu, level
 * play, pause, level end, game end with name entry, records, help, sound and exit. Game state is
 * read and written on the canvas by reflection through Host. The record store is read directly to
 * check the score table and saved progress.
 */
package dance;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static dance.Host.*;
import static org.junit.Assert.*;

/** The jobs that the game offers, driven in order by key presses, as a player drives them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	/**
	 * Name held by every slot of a fresh score table; after one score is entered, the second slot
	 * still holds it.
	 */
	static final String EMPTY = "\u041f\u0423\u0421\u0422\u041e";

	/**
	 * Host.start launches the game only while no canvas is known, so every test class in the JVM
	 * shares one game.
	 */
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	/** Moves the cursor of the main menu to the item at the given row. */
	static void selectItem(int row) throws Exception {
		// Presses 8 while the cursor's index is below the row and 2 while it is above, reading the
		// cursor after each press. For example, from row 4 to row 1 that is three presses of 2.
		// The cap of six presses stops a cursor that never arrives from looping forever, and the
		// assert then reports it.
		for (int i = 0; i != 6 && num("item") != row; i++) press(num("item") < row ? '8' : '2');
		assertEquals(row, num("item"));
	}

	/** Runs the level's time out, clears the board and sets the score it ends with. */
	static void endLevel(int score) throws Exception {
		// Moving startTime 61000 ms before the current game time makes the game see that much play
		// elapsed. The short sleep gives the game's thread time to run with it before the board is
		// emptied.
		long gameTime = (Long) get("gameTime");
		set("startTime", gameTime - 61000);
		Thread.sleep(100);
		call("clearNotes");
		call("clearFlyers");
		call("clearEffects");
		set("score", score);
	}

	/**
	 * From play, * opens the pause menu, 8 moves to its second item and 5 picks it, which returns
	 * to the main menu.
	 */
	static void pauseToMenu() throws Exception {
		press('*');
		awaitScreen(PAUSE);
		press('8');
		press('5');
		awaitScreen(MENU);
	}

	@Test
	public void job01StartShowsMenuAndCreatesStore() throws Exception {
		awaitScreen(MENU);
		// The fresh menu's first entry differs from the one seen once progress is saved, which
		// job05 checks.
		assertArrayEquals(new int[]{24, 3, 4, 5, 6}, (int[]) get("menuOrder"));
		// Six name and score pairs from record 1 of the store; a new store has the empty name and
		// 0 in each.
		Object[] table = scoreTable();
		for (int i = 0; i != 12; i += 2) {
			assertEquals(EMPTY, table[i]);
			assertEquals(0, table[i + 1]);
		}
		// Saved progress is level byte and score int; a new store holds 0 and 0.
		assertArrayEquals(new int[]{0, 0}, progress());
	}

	@Test
	public void job02NewGameLeadsThroughMapToPlay() throws Exception {
		press('5');
		awaitScreen(MAP);
		assertEquals(0, num("level"));
		playLevel();
		int angle = num("figureAngle");
		// The angle is captured first so that the wait needs a real turn of the figure, not just
		// its start value.
		await("the figure turns and notes appear", () -> num("figureAngle") != angle && (Integer) call("countNotes") > 0);
	}

	@Test
	public void job03KeyOnNoteChangesScore() throws Exception {
		set("timeFrozen", true);
		Thread.sleep(100);
		set("lastSpawnTime", get("gameTime"));
		set("streak", 0);
		int before = num("score");
		int[] notes = placeNote(1, num("figureAngle")); // N_LT, judged by 2
		press('2');
		// The returned array is the game's live note table, so the state change is seen here
		// directly.
		await("the note is judged", () -> notes[3] == 2); // NOTE_HIT
		assertEquals(before + 100, num("score"));
		set("timeFrozen", false);
	}

	@Test
	public void job04PauseResumesOrLeaves() throws Exception {
		press('*');
		awaitScreen(PAUSE);
		press('5');
		awaitScreen(GAME);
		assertFalse((Boolean) get("timeFrozen"));
		long before = (Long) get("gameTime");
		// The game clock may move less than 500 ms across 1.5 s hidden, which shows it stops while
		// the canvas is hidden. On return the game shows pause rather than resuming play.
		display().getDisplay().setCurrent(new Form("call")); // an interruption hides the game
		settle();
		Thread.sleep(1500);
		display().getDisplay().setCurrent((Displayable) canvas);
		settle();
		Thread.sleep(200);
		assertTrue((Long) get("gameTime") - before < 500);
		awaitScreen(PAUSE);
		press('5');
		awaitScreen(GAME);
		// # opens the same pause menu as *.
		press('#');
		awaitScreen(PAUSE);
		press('8');
		press('5');
		awaitScreen(MENU);
	}

	@Test
	public void job05LevelEndSavesProgressAndContinueRestoresIt() throws Exception {
		selectItem(0);
		press('5');
		playLevel();
		// After 5 on the end screen, the store's progress holds level 1 and score 1234.
		endLevel(1234);
		awaitScreen(ENDLEVEL);
		press('5');
		awaitScreen(MAP);
		assertArrayEquals(new int[]{1, 1234}, progress());
		playLevel();
		pauseToMenu();
		// With progress saved, the menu's first entry changes to 8.
		assertEquals(8, ((int[]) get("menuOrder"))[0]); // MENU_CONTINUE
		set("level", 0);
		set("score", 0);
		// Level and score were zeroed in memory, so the values checked after continuing can only
		// come from the store.
		selectItem(0);
		press('5');
		awaitScreen(MAP);
		assertEquals(1, num("level"));
		assertEquals(1234, num("score"));
	}

	@Test
	public void job06GameEndClearsProgressAndAsksName() throws Exception {
		playLevel();
		set("level", 9);
		endLevel(700);
		awaitScreen(ENDGAME);
		assertArrayEquals(new int[]{0, 0}, progress());
		press('5');
		await("the name is asked", () -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		assertEquals("", box.getString());
		// Confirming an empty name stores 700 under the game's own fallback name in the top slot,
		// ahead of the empty slots.
		display().commandAction((Command) get("okCommand"), box);
		settle();
		assertSame(canvas, current());
		Object[] table = scoreTable();
		assertEquals("\u0411\u0415\u0417 \u0418\u041c\u0415\u041d\u0418", table[0]);
		assertEquals(700, table[1]);
		assertEquals(EMPTY, table[2]);
		awaitScreen(MENU);
	}

	@Test
	public void job07RecordsShowsTheTable() throws Exception {
		selectItem(2);
		press('5');
		awaitScreen(HIGHSCORES);
		// The records screen lists the store's pairs in the same order.
		assertEquals(java.util.Arrays.asList(scoreTable()), get("recordList"));
		press('5');
		awaitScreen(MENU);
	}

	@Test
	public void job08HelpWrapsAndScrolls() throws Exception {
		selectItem(3);
		press('5');
		awaitScreen(HELP);
		await("the help text is laid out", () -> num("visibleLines") > 0);
		// The largest scroll offset is the line count less the visible lines; for example, 20
		// lines with 8 visible gives 12.
		int last = num("messageLines") - num("visibleLines");
		assertTrue("the help text scrolls", last > 0);
		press('2');
		// 2 at the top leaves the offset at 0 instead of going negative.
		assertEquals(0, num("scrollOffset"));
		for (int i = 0; i <= last; i++) press('8');
		// One press more than needed still stops at the last offset.
		assertEquals(last, num("scrollOffset"));
		press('5');
		awaitScreen(MENU);
	}

	@Test
	public void job09SoundSwitchesMusicAndLabel() throws Exception {
		// Each press of 5 on this item flips both flags together.
		selectItem(1);
		assertTrue((Boolean) get("musicEnabled"));
		assertFalse((Boolean) get("soundOff"));
		press('5');
		assertFalse((Boolean) get("musicEnabled"));
		assertTrue((Boolean) get("soundOff"));
		press('5');
		assertTrue((Boolean) get("musicEnabled"));
		assertFalse((Boolean) get("soundOff"));
	}

	@Test
	public void job10ExitReturnsToTheLauncher() throws Exception {
		selectItem(4);
		press('5');
		Condition launcherShows = () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher;
		await("the host's launcher is current", launcherShows);
		// Rechecking after half a second shows the launcher is not replaced again.
		Thread.sleep(500);
		assertTrue("the launcher stays current", launcherShows.holds());
	}
}
