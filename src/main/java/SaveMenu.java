import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * The score table. The best scores of a table, best first, are kept as ints after their count in
 * record 1 of the record store "Score" plus the table number.
 */
public final class SaveMenu implements CommandListener {

	private static final int MAX_SCORES = 10;
	private Display display;
	private GameScreen screen;

	public SaveMenu(Display display, GameScreen screen) {
		this.display = display;
		this.screen = screen;
	}

	/** Shows the table with a Back command that returns to the game screen. */
	public final void open(int table) {
		Form form = new Form("Score");
		try {
			RecordStore store = RecordStore.openRecordStore("Score" + table, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int count = in.readInt();
				for (int i = 1; i <= count; i++) {
					form.append(i + ". " + in.readInt() + "\n");
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/** Records the score in its place among the best, then shows the table. */
	public final void open(int table, int score) {
		try {
			RecordStore store = RecordStore.openRecordStore("Score" + table, true);
			int[] scores = new int[MAX_SCORES + 1];
			int count = 0;
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				count = in.readInt();
				for (int i = 0; i < count; i++) {
					scores[i] = in.readInt();
				}
			}
			int place = count;
			while (place > 0 && scores[place - 1] < score) {
				scores[place] = scores[place - 1];
				place--;
			}
			scores[place] = score;
			if (count < MAX_SCORES) {
				count++;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeInt(scores[i]);
			}
			byte[] record = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		open(table);
	}

	public final void commandAction(Command command, Displayable displayable) {
		display.setCurrent(screen);
	}
}
