/*
 * Keeps game data in the record store "dancescore", and every load or save opens it first and
 * closes it afterwards. The first open of an empty store seeds five records in a fixed order:
 * record 1 is the score table, records 2 and 3 each hold a one-byte 1, record 4 holds the level
 * byte and record 5 holds an int score. Every method swallows store and stream exceptions, so a
 * failed read returns its default (0 or a short Vector) instead of throwing.
 */
package dance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

	/**
	 * Shared handle, non-null only between an open() and the matching close().
	 */
	private static RecordStore store = null;

	private final static void open() {
		try {
			if (store == null)
				store = RecordStore.openRecordStore("dancescore", true);

			// Seeding runs only on a store with no records. The order of the addRecord calls fixes
			// the record IDs 1 to 5 that the load and save methods use.
			if (0 == store.getNumRecords()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream struct = new DataOutputStream(out);
				// Each of the entryCount entries is a writeUTF name (Labels.emptyName) followed by
				// a 4-byte int 0.
				for (int i = 0; i != entryCount; i++) {
					struct.writeUTF(Labels.emptyName);
					struct.writeInt(0);
				}
				struct.close();

				byte[] emptyTable = out.toByteArray();
				store.addRecord(emptyTable, 0, emptyTable.length);
				byte[] onFlag = new byte[]{1};
				store.addRecord(onFlag, 0, onFlag.length);
				store.addRecord(onFlag, 0, onFlag.length);
				byte[] nullFlag = new byte[]{0};
				store.addRecord(nullFlag, 0, nullFlag.length); //saved level
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(0);
				dos.close();
				byte[] result = bos.toByteArray();
				store.addRecord(result, 0, result.length);
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}

	private final static void close() {
		try {
			if (store != null) {
				store.closeRecordStore();
				// Clearing the field makes the next open() reopen the store and recheck whether it
				// needs seeding.
				store = null;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	static int entryCount = 8;

	static final Vector loadScores() {
		open();
		// The result alternates a String name and an Integer value, for example 8 entries give 16
		// elements. If a read fails, it keeps only the pairs read before the failure.
		Vector result = new Vector();
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream struct = new DataInputStream(in);
			for (int i = 0; i != entryCount; i++) {
				String name = struct.readUTF();
				Integer value = new Integer(struct.readInt());
				result.addElement(name);
				result.addElement(value);
			}
			struct.close();
		} catch (Exception ex) {
		}
		close();
		return result;
	}

	/**
	 * scores must hold at least 2 * entryCount elements in the alternating String/Integer layout
	 * that loadScores returns.
	 */
	static final void saveScores(Vector scores) {

		open();
		// This one-byte array is what setRecord writes if building the table throws an
		// IOException.
		byte[] b = new byte[]{0};

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream struct = new DataOutputStream(out);
			for (int i = 0; i != entryCount; i++) {
				String s = (String) scores.elementAt(2 * i);
				int j = ((Integer) scores.elementAt(2 * i + 1)).intValue();
				struct.writeUTF(s);
				struct.writeInt(j);
			}
			struct.close();
			b = out.toByteArray();
		} catch (IOException ioex) {
		}

		try {
			store.setRecord(1, b, 0, b.length);
		} catch (Exception ex) {
		}

		close();
	}

	public static final void saveLevel(byte level) {
		open();
		// The level is stored as the single byte of record 4.
		byte[] b = new byte[]{level};
		try {
			store.setRecord(4, b, 0, b.length);
		} catch (Exception ex) {
		}
		close();
	}

	public static final byte loadLevel() {
		open();
		// Stays 0 when the record cannot be read.
		byte b = 0;
		try {
			b = store.getRecord(4)[0];
		} catch (Exception ex) {
		}
		close();
		return b;
	}

	public static final void saveScore(int score) {
		open();

		byte[] result = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// writeInt stores the score as 4 big-endian bytes, which is the form loadScore's
			// readInt expects.
			dos.writeInt(score);
			dos.close();
			result = bos.toByteArray();

		} catch (IOException ioex) {
		}

		try {
			store.setRecord(5, result, 0, result.length);
		} catch (Exception ex) {
		}
		close();

	}

	public static final int loadScore() {
		open();
		// Returns 0 if record 5 is missing or unreadable.
		int result = 0;
		try {
			byte[] b = store.getRecord(5);
			ByteArrayInputStream in = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(in);
			result = dis.readInt();
		} catch (Exception ex) {
		}
		close();
		return result;
	}
}
