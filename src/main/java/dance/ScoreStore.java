package dance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

	private static RecordStore store = null;

	private final static void open() {
		try {
			if (store == null)
				store = RecordStore.openRecordStore("dancescore", true);

			store.getNumRecords();
			if (0 == store.getNumRecords()) {
				new Labels();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream struct = new DataOutputStream(out);
				for (int i = 0; i != entryCount; i++) {
					struct.writeUTF(Labels.text);
					struct.writeInt(0);
				}
				struct.close();

				byte[] libEmptyScoreTable = out.toByteArray();
				store.addRecord(libEmptyScoreTable, 0, libEmptyScoreTable.length);
				byte[] onFlag = new byte[]{1};
				store.addRecord(onFlag, 0, onFlag.length);
				store.addRecord(onFlag, 0, onFlag.length);
				byte[] nullFlag = new byte[]{0};
				store.addRecord(nullFlag, 0, nullFlag.length); //flag record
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
		byte[] b;
		Vector result = new Vector();
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(b = store.getRecord(1));
			DataInputStream struct = new DataInputStream(in);
			for (int i = 0; i != entryCount; i++) {
				String s = struct.readUTF();
				int j = struct.readInt();
				Integer k = new Integer(j);
				result.addElement(s);
				result.addElement(k);
			}
			struct.close();
		} catch (Exception ex) {
		}
		close();
		return result;
	}

	static final void saveScores(Vector scores) {

		open();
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

	public static final void saveFlag(byte flag) {
		open();
		byte[] b = new byte[]{0};
		b[0] = flag;
		try {
			store.setRecord(4, b, 0, b.length);
		} catch (Exception ex) {
		}
		close();
	}

	public static final byte loadFlag() {
		open();
		byte b = 0;
		try {
			b = store.getRecord(4)[0];
		} catch (Exception ex) {
		}
		close();
		return b;
	}

	public static final void saveValue(int v) {
		open();

		byte[] result = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(v);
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

	public static final int loadValue() {
		open();
		int result = 0;
		try {
			byte[] b = store.getRecord(5);
			ByteArrayInputStream in = new ByteArrayInputStream(b);
			DataInputStream dos = new DataInputStream(in);
			result = dos.readInt();
		} catch (Exception ex) {
		}
		close();
		return result;
	}
}
