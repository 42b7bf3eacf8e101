/*
 * Starts the PersonalCalendar wizard on the event thread with a fresh user dir and checks its
 * first steps. It must open unregistered on the year card even with a license file holding some
 * code. A wrong registration code is refused and asked for again. The spinner's year becomes
 * currYear, and choosing a format enables NEXT, opens the preview and limits the paper options.
 * Help appears only after a delay and can be switched off, and closing the window asks before
 * exiting.
 */
package org.lorvoto.personalcalendar;

import static org.junit.Assert.*;
import static org.lorvoto.personalcalendar.Gui.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jaldevik.widgets.QuestionVista;
import org.junit.After;
import org.junit.Test;

/** The wizard as main() builds it: start, register, year, format, help, exit. */
public class WizardTest {

	/**
	 * All button, label and dialog texts are looked up from this bundle, so the tests hold
	 * whatever the strings say.
	 */
	static final ResourceBundle props = ResourceBundle.getBundle("personal_calendar");
	PersonalCalendar pc;

	static PersonalCalendar start(File userDir) throws Exception {
		PersonalCalendar[] res = new PersonalCalendar[1];
		// Built inside invokeAndWait so construction runs on the event thread; the one-element
		// array carries the result out of the lambda.
		onEdt(() -> res[0] = new PersonalCalendar(userDir));
		return res[0];
	}

	@After
	public void close() throws Exception {
		closeAll(pc);
	}

	@Test
	public void opensOnYearCardUnregisteredEvenWithAnotherCode() throws Exception {
		File dir = newUserDir();
		pc = start(dir);
		assertFalse(pc.isRegistered());
		assertNotNull(find(pc, JLabel.class, l -> props.getString("CHOOSE_YEAR").equals(l.getText())));
		assertNotNull(button(pc, props.getString("REGISTER")));

		closeAll(pc);
		// A license file with some code in it must still leave the wizard unregistered.
		Files.writeString(new File(dir, "license.txt").toPath(), "1111-2222-3333\n");
		pc = start(dir);
		assertFalse(pc.isRegistered());
		assertNotNull(button(pc, props.getString("REGISTER")));
	}

	@Test
	public void registerRefusesAWrongCodeAsksAgainAndCancelLeaves() throws Exception {
		File dir = newUserDir();
		pc = start(dir);
		// Clicked with invokeLater because registering opens modal input dialogs.
		SwingUtilities.invokeLater(() -> button(pc, props.getString("REGISTER")).doClick());
		String title = props.getString("REGISTER"), ok = UIManager.getString("OptionPane.okButtonText");
		JDialog input = dialog(title, props.getString("ENTER_REG_NUMBER"), 5000);
		onEdt(() -> find(input, JTextField.class, t -> true).setText("0000-0000-0000"));
		click(input, ok);
		JDialog error = dialog(title, props.getString("ERROR_REG_NUMBER"), 5000);
		assertNotNull(error);
		click(error, ok);
		JDialog again = dialog(title, props.getString("ENTER_REG_NUMBER"), 5000);
		assertNotNull(again);
		click(again, UIManager.getString("OptionPane.cancelButtonText"));
		Thread.sleep(300);
		// Cancelling must write no license file.
		assertFalse(new File(dir, "license.txt").exists());
		assertFalse(pc.isRegistered());
	}

	@Test
	public void yearCardNextMakesTheSpinnerYearCurrYear() throws Exception {
		pc = start(newUserDir());
		onEdt(() -> find(pc, JSpinner.class, s -> true).setValue(new GregorianCalendar(2031, 5, 1).getTime()));
		click(pc, props.getString("NEXT"));
		assertEquals(2031, pc.currYear);
		assertNotNull(find(pc, QuestionVista.class, q -> true));
	}

	@Test
	public void choosingAFormatSetsItEnablesNextAndOpensThePreview() throws Exception {
		pc = start(newUserDir());
		click(pc, props.getString("NEXT"));
		// NEXT stays disabled on the format card until an option is chosen.
		assertFalse(button(pc, props.getString("NEXT")).isEnabled());
		onEdt(() -> option(props.getString("FORMAT_STANDALONE")).doClick());
		assertTrue(button(pc, props.getString("NEXT")).isEnabled());
		assertNotNull(dialog(props.getString("PREVIEW"), null, 5000));

		// the paper card is built for the chosen format: a standalone calendar has no A3
		click(pc, props.getString("NEXT"));
		assertTrue(option(props.getString("PAPER_A4")).isEnabled());
		assertFalse(option(props.getString("PAPER_A3")).isEnabled());
	}

	AbstractButton option(String title) {
		return find(find(pc, QuestionVista.class, q -> true), AbstractButton.class, b -> b.getText().contains(title));
	}

	@Test
	public void helpComesAfterTheDelayUnlessTheUserMovesOnAndItsBoxStopsLaterHelp() throws Exception {
		pc = start(newUserDir());
		String help = props.getString("HELP");
		click(pc, props.getString("NEXT"));
		// Going back before the delay must cancel the pending help, so no help dialog may come
		// within 7.5 seconds.
		click(pc, props.getString("BACK"));
		assertNull(dialog(help, null, 7500));

		click(pc, props.getString("NEXT"));
		// Staying on the card brings help within nine seconds, holding the HELP_BUTTON text.
		JDialog dialog = dialog(help, props.getString("HELP_BUTTON"), 9000);
		assertNotNull(dialog);
		click(dialog, props.getString("DO_NOT_DISPLAY_AGAIN"));
		onEdt(dialog::dispose);

		click(pc, props.getString("BACK"));
		click(pc, props.getString("NEXT"));
		// After the box was ticked, leaving and re-entering the card brings no help.
		assertNull(dialog(help, null, 7500));
	}

	@Test
	public void closingTheWindowAsksBeforeExiting() throws Exception {
		pc = start(newUserDir());
		// The closing event is dispatched with invokeLater because the confirm box is modal and
		// would block.
		SwingUtilities.invokeLater(() -> pc.dispatchEvent(new WindowEvent(pc, WindowEvent.WINDOW_CLOSING)));
		JDialog confirm = dialog(props.getString("CONFIRM_EXIT_TITLE"), props.getString("CONFIRM_EXIT"), 5000);
		assertNotNull(confirm);
		click(confirm, UIManager.getString("OptionPane.noButtonText"));
		Thread.sleep(300);
		// Answering No keeps the wizard showing.
		assertTrue(pc.isShowing());
	}
}
