/*
 * Drives the wizard to the dates card for 2027 and checks pc.markedDates, a map from Date to name,
 * against its JTable. National holidays follow the locale chosen on the language card. Ticking a
 * religion adds its feasts, and unticking removes only those. A year with no holiday file starts
 * empty. The add dialog refuses dates outside the year, while deleting rows and editing cells
 * change the map.
 */
package org.lorvoto.personalcalendar;

import static org.junit.Assert.*;
import static org.lorvoto.personalcalendar.Gui.*;
import static org.lorvoto.personalcalendar.WizardTest.props;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/** The dates step: holiday and religion files, and the table of marked dates. */
public class DatesTest {

	PersonalCalendar pc;

	@After
	public void close() throws Exception {
		// Disposes every window after each test, so a dialog left over from one test can't satisfy
		// another test's dialog() search.
		closeAll(pc);
	}

	static Date day(int month, int day) {
		// Midnight of that day in 2027, matching the map's keys; months count from 0, so day(6,
		// 14) is 14 July.
		return new GregorianCalendar(2027, month, day).getTime();
	}

	/** Runs the wizard in that locale to the dates card of 2027 and returns its table. */
	JTable toDates(Locale locale) throws Exception {
		pc = WizardTest.start(newUserDir());
		pc.locale = locale;
		PreviewTest.chooseStyle(pc, "FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		// Two NEXT clicks from the style card pass the language card and land on the dates card,
		// whose only table is then returned.
		click(pc, props.getString("NEXT"));
		click(pc, props.getString("NEXT"));
		return find(pc, JTable.class, t -> true);
	}

	@Test
	public void nationalHolidaysOfTheLocaleAndTickedReligionsAreMarked() throws Exception {
		JTable table = toDates(Locale.FRANCE);
		assertEquals("F\u00eate nationale", pc.markedDates.get(day(6, 14)));
		// Eleven French holidays, and the table shows one row per map entry.
		assertEquals(11, pc.markedDates.size());
		assertEquals(11, table.getRowCount());

		click(pc, props.getString("CHRISTIAN"));
		assertEquals("Easter", pc.markedDates.get(day(2, 28)));
		// Ticking Christian adds seven dates, taking the table from 11 to 18 rows.
		assertEquals(18, table.getRowCount());
		click(pc, props.getString("CHRISTIAN"));
		assertNull(pc.markedDates.get(day(2, 28)));
		// Unticking drops the religious dates but keeps the national ones.
		assertEquals("Jour de l'An", pc.markedDates.get(day(0, 1)));
	}

	@Test
	public void nationalHolidaysFollowTheLanguageChosenLater() throws Exception {
		pc = WizardTest.start(newUserDir());
		pc.locale = Locale.FRANCE;
		PreviewTest.chooseStyle(pc, "FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		click(pc, props.getString("NEXT"));
		// The locale is changed on the language card after pc.locale was set, and the holidays
		// must follow this later choice.
		PreviewTest.language(pc, Locale.US);
		click(pc, props.getString("NEXT"));
		assertEquals("Independence Day", pc.markedDates.get(day(6, 4)));
		assertNull(pc.markedDates.get(day(6, 14)));
		assertEquals(pc.markedDates.size(), find(pc, JTable.class, t -> true).getRowCount());
	}

	@Test
	public void aYearWithNoFileStartsEmpty() throws Exception {
		pc = WizardTest.start(newUserDir());
		onEdt(() -> find(pc, JSpinner.class, s -> true).setValue(new GregorianCalendar(2031, 5, 1).getTime()));
		click(pc, props.getString("NEXT"));
		assertTrue(pc.markedDates.isEmpty());
	}

	@Test
	public void datesAreAddedInsideTheYearOnlyDeletedAndEdited() throws Exception {
		JTable table = toDates(Locale.US);
		int rows = table.getRowCount();
		SwingUtilities.invokeLater(() -> button(pc, props.getString("ADD_DATE")).doClick());
		JDialog add = dialog(props.getString("ADD_DATE1"), null, 5000);
		onEdt(() -> {
			// 20 July 2026 lies outside the 2027 calendar, so OK must be refused.
			find(add, JSpinner.class, s -> true).setValue(new GregorianCalendar(2026, 6, 20).getTime());
			// The spinner's editor also holds a JTextField, so the name field is the one whose
			// parent is not a spinner editor.
			find(add, JTextField.class, t -> !(t.getParent() instanceof JSpinner.DefaultEditor)).setText("Trip");
		});
		SwingUtilities.invokeLater(() -> button(add, props.getString("OK")).doClick());
		String refused = String.format(props.getString("DATE_OUT_OF_YEAR"), 2027);
		// The refusal comes as a message dialog with the year filled in; after its OK the add
		// dialog stays open and the map is unchanged.
		JDialog message = dialog(UIManager.getString("OptionPane.messageDialogTitle"), refused, 5000);
		assertNotNull(message);
		click(message, UIManager.getString("OptionPane.okButtonText"));
		assertTrue(add.isShowing());
		assertEquals(rows, pc.markedDates.size());

		onEdt(() -> find(add, JSpinner.class, s -> true).setValue(new GregorianCalendar(2027, 6, 20).getTime()));
		click(add, props.getString("OK"));
		// Gives the dialog time to close and the table time to refresh.
		Thread.sleep(300);
		assertFalse(add.isShowing());
		assertEquals(rows + 1, table.getRowCount());
		assertTrue(pc.markedDates.containsValue("Trip"));

		// the first two rows are New Year's Day and Martin Luther King Jr. Day
		onEdt(() -> table.setRowSelectionInterval(0, 1));
		click(pc, props.getString("DEL_DATE"));
		assertFalse(pc.markedDates.containsKey(day(0, 1)));
		assertFalse(pc.markedDates.containsKey(day(0, 18)));
		// One date was added and two deleted, so the count is rows - 1.
		assertEquals(rows - 1, table.getRowCount());

		// row 0 is now Washington's Birthday, 15 February
		onEdt(() -> {
			table.setValueAt("Presidents' Day", 0, 1);
			// The name is set first, so when the date cell is edited with a string in
			// pc.dateFormat, the entry moves to the new key carrying the new name.
			table.setValueAt(pc.dateFormat.format(day(1, 16)), 0, 0);
		});
		assertFalse(pc.markedDates.containsKey(day(1, 15)));
		assertEquals("Presidents' Day", pc.markedDates.get(day(1, 16)));
	}
}
