/*
 * Checks three small tools: a printer entry point that writes its arguments to a port file as
 * plain lines, the French bundle of calendar names, and a CalendarListener receiving the changed
 * calendar as the event source.
 */
package org.jaldevik.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/** The maker's tools: the ticket printer, the French calendar names and the listener contract. */
public class ToolsTest {

	@Test
	public void mainPrintsItsArgumentsOnThePortAsPlainLines() throws Exception {
		File port = File.createTempFile("ttyS", null);
		KiosquePrint.main(new String[] {port.getPath(), "Ticket 12", "Thé à la crème"});
		// The first argument is the port path and is not printed; accented letters must come out
		// without their accents, one argument per line.
		assertEquals(Arrays.asList("Ticket 12", "The a la creme"), Files.readAllLines(port.toPath()));
	}

	@Test(expected = Exception.class)
	public void aPortThatDoesNotExistIsRefused() throws Exception {
		// The path names a file inside a fresh empty directory, so it can't exist and the
		// constructor must throw.
		new KiosquePrint(new File(Files.createTempDirectory("dev").toFile(), "ttyS9").getPath());
	}

	@Test
	public void frenchBundleGivesMonthAndDayNames() {
		ResourceBundle names = ResourceBundle.getBundle("org.jaldevik.tools.CalendarResourceBundle", Locale.FRENCH);
		// month8 is août, so month keys count from 1; weekDay0 is L, so French weeks start on
		// Monday.
		assertEquals("août", names.getString("month8"));
		assertEquals("L", names.getString("weekDay0"));
	}

	@Test
	public void aListenerHearsWhichCalendarChanged() {
		Calendar calendar = new GregorianCalendar(2027, 0, 1);
		Object[] heard = new Object[1];
		CalendarListener listener = new CalendarListener() {
			public void monthChanged(CalendarEvent event) { heard[0] = event.getSource(); }
			public void yearChanged(CalendarEvent event) {}
			public void dayChanged(CalendarEvent event) {}
		};
		listener.monthChanged(new CalendarEvent(calendar));
		assertSame(calendar, heard[0]);
	}
}
