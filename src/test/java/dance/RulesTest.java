/*
 * Checks the scoring, timing, score table, text wrapping and string table rules on a level that is
 * started and then paused. The game's own methods are called directly by reflection. Each test
 * places lone notes straight into the shared note table, then reads back their state and the
 * score.
 */
package dance;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static dance.Host.*;
import static org.junit.Assert.*;

/** The rules that the jobs rest on, checked on the host's canvas while the game stands paused. */
public class RulesTest {

	/**
	 * Key masks are passed to checkHits directly, not key codes.
	 */
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8; // key masks
	static final int LT = 1, DN = 2, NOTE_UP = 3, RT = 4; // note types
	static final int ACTIVE = 1, HIT = 2, FAILED = 3, OK = 4; // note states

	@BeforeClass
	public static void pauseALevel() throws Exception {
		start();
		awaitScreen(MENU);
		press('5');
		playLevel();
		press('*');
		awaitScreen(PAUSE);
	}

	@Before
	public void cursorAt100() throws Exception {
		set("figureAngle", 100);
		set("streak", 0);
	}

	/** Presses a key with the cursor at 100 degrees on a lone note; returns the note's state. */
	static int judge(int key, int note, int angle) throws Exception {
		// Clearing the cooldown keeps this press from being ignored as following the previous one.
		int[] notes = placeNote(note, angle);
		set("cooldown", false);
		set("cooldownStart", 0L);
		call("checkHits", key);
		return notes[3];
	}

	static int scoreAfterJudging(int key, int note, int angle, int score) throws Exception {
		set("score", score);
		judge(key, note, angle);
		return num("score");
	}

	@Test
	public void rightKeyWithinThreeDegreesScores100AndEveryThirdHitInARow500() throws Exception {
		int[][] keysForNotes = {{UP, LT}, {DOWN, RT}, {RIGHT, NOTE_UP}, {LEFT, DN}};
		for (int[] pair : keysForNotes) {
			set("streak", 0);
			set("score", 0);
			assertEquals(HIT, judge(pair[0], pair[1], 103));
			assertEquals(100, num("score"));
		}
		set("streak", 0);
		assertEquals(1100, scoreAfterJudging(UP, LT, 97, 1000));
		assertEquals(1200, scoreAfterJudging(UP, LT, 100, 1100));
		assertEquals(1700, scoreAfterJudging(UP, LT, 100, 1200));
		assertEquals(1800, scoreAfterJudging(UP, LT, 100, 1700));
	}

	@Test
	public void aSecondKeyWithinTheCooldownIsIgnored() throws Exception {
		// This judgement leaves the cooldown set, so the next press straight after leaves the new
		// note active.
		judge(UP, LT, 100);
		int[] notes = placeNote(LT, 100);
		call("checkHits", UP);
		assertEquals(ACTIVE, notes[3]);
	}

	@Test
	public void rightKeyThreeToSixDegreesOffScores50AndBreaksTheRow() throws Exception {
		set("streak", 2);
		assertEquals(1050, scoreAfterJudging(UP, LT, 105, 1000));
		assertEquals(OK, ((int[]) get("noteTable"))[3]);
		assertEquals(0, num("streak"));
		// At 6 degrees off nothing is judged: the note stays active and the score is unchanged.
		assertEquals(1000, scoreAfterJudging(UP, LT, 106, 1000));
		assertEquals(ACTIVE, ((int[]) get("noteTable"))[3]);
	}

	@Test
	public void wrongKeyWithinSixDegreesCosts50AndScoreStaysAtOrAboveZero() throws Exception {
		assertEquals(950, scoreAfterJudging(DOWN, LT, 100, 1000));
		assertEquals(FAILED, ((int[]) get("noteTable"))[3]);
		assertEquals(950, scoreAfterJudging(DOWN, LT, 95, 1000));
		// The 50 penalty stops at zero, so 20 becomes 0.
		assertEquals(0, scoreAfterJudging(DOWN, LT, 100, 20));
	}

	@Test
	public void noteThatTheCursorPassedByMoreThan15DegreesFailsAlsoWhereTheCursorTurnsPastZero() throws Exception {
		long gameTime = (Long) get("gameTime");
		set("startTime", gameTime - (100 * 1000 + 34) / 35); // cursor at 100 degrees
		set("lastSpawnTime", gameTime);
		set("score", 1000);
		// A passed note 15 degrees behind stays active; at 84 it is 16 behind, fails and costs 50.
		int[] notes = placeNote(LT, 85);
		notes[5] = 1; // passed
		call("updateGameplay");
		assertEquals(ACTIVE, notes[3]);
		notes[4] = 84;
		call("updateGameplay");
		assertEquals(FAILED, notes[3]);
		assertEquals(950, num("score"));

		set("figureAngle", 358);
		set("startTime", gameTime - (362 * 1000 + 34) / 35); // cursor turns past 0 to 2 degrees
		notes = placeNote(LT, 1);
		// The first update moves the cursor from 358 across 0 to 2, past the note at 1. The second
		// puts it at 17, 16 past the note, so the note fails across the wrap.
		call("updateGameplay");
		set("startTime", gameTime - (377 * 1000 + 34) / 35); // 17 degrees
		call("updateGameplay");
		assertEquals(FAILED, notes[3]);
	}

	@Test
	public void aNewScoreTakesItsRankAndTheTableStaysSixLong() throws Exception {
		// Six entries scored 600 down to 100, with one-character names from consecutive
		// characters.
		Vector table = new Vector();
		for (int i = 0; i != 6; i++) {
			table.addElement("" + (char) ('\u0410' + i));
			table.addElement(new Integer(600 - 100 * i));
		}
		callStatic("dance.ScoreStore", "saveScores", table);
		set("score", 450);
		call("promptName");
		await("the name is asked", () -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString("\u0418\u0413\u041e\u0420\u042c");
		display().commandAction((Command) get("okCommand"), box);
		settle();
		// 450 takes third place and the lowest, 100, drops out.
		assertEquals(Arrays.asList("\u0410", 600, "\u0411", 500, "\u0418\u0413\u041e\u0420\u042c", 450, "\u0412", 400, "\u0413", 300, "\u0414", 200),
				Arrays.asList(scoreTable()));
		assertEquals(12, ((Vector) callStatic("dance.ScoreStore", "loadScores")).size());

		set("score", 200);
		call("promptName");
		settle();
		assertSame(canvas, current());
	}

	@Test
	public void wrapTextBreaksAtSpacesAndLineBreaksAndKeepsLongWordsWhole() throws Exception {
		Object renderer = get("renderer");
		int width = (Integer) call(renderer, "measureText", "\u0410\u0410 \u0411\u0411");
		// At exactly the width of the first two words they share a line, and the third word wraps.
		assertArrayEquals(new String[]{"\u0410\u0410 \u0411\u0411", "\u0412\u0412"},
				(String[]) call(renderer, "wrapText", "\u0410\u0410 \u0411\u0411 \u0412\u0412", width));
		assertArrayEquals(new String[]{"\u0410\u0410", "\u0411\u0411"},
				(String[]) call(renderer, "wrapText", "\u0410\u0410\n\u0411\u0411", 10 * width));
		// A word wider than half the width stays whole on its own line.
		assertArrayEquals(new String[]{"\u0410\u0410\u0410\u0410\u0410\u0410", "\u0411"},
				(String[]) call(renderer, "wrapText", "\u0410\u0410\u0410\u0410\u0410\u0410 \u0411", width / 2));
	}

	@Test
	public void stringTableUnescapesBracketsAndDropsTheTrailingLineBreak() throws Exception {
		// String 0 shows brackets and parentheses as plain characters, and string 2 has no
		// trailing line break.
		assertTrue(((String) callStatic("dance.TextRenderer", "getString", 0, false)).contains("\u2116[]/()"));
		assertEquals("\u0418\u0413\u0420\u0410\u0422\u042c", callStatic("dance.TextRenderer", "getString", 2, false));
	}
}
