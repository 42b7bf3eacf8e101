/*
 * Reaches the output card with a chosen style and checks what it produces. PDFs must have the
 * expected page count for the wall, notebook and standalone formats. A PDF path that can't be
 * written must bring an error dialog and close the progress dialog. Marked pages printed to
 * PostScript must have raster bands covering the whole page. The binding advice dialog must step
 * through three pictures with back and next buttons.
 */
package org.lorvoto.personalcalendar;

import static org.junit.Assert.*;
import static org.lorvoto.personalcalendar.Gui.*;
import static org.lorvoto.personalcalendar.WizardTest.props;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jaldevik.widgets.QuestionVista;
import org.junit.After;
import org.junit.Test;

/** The output step: PDF, printing and binding advice. */
public class OutputTest {

	PersonalCalendar pc;

	@After
	public void close() throws Exception {
		closeAll(pc);
	}

	/** Runs the wizard with that style to the output card and returns the preview's template. */
	Template toOutput(String format, String paper, String style) throws Exception {
		// Closes any earlier wizard first, since one test calls this once for each format.
		closeAll(pc);
		pc = WizardTest.start(newUserDir());
		Template template = PreviewTest.chooseStyle(pc, format, paper, style);
		// Four NEXT clicks from the style card pass the language, dates and page customisation
		// cards and land on the output card.
		for (int i = 0; i < 4; i++)
			click(pc, props.getString("NEXT"));
		assertNotNull(find(pc, JLabel.class, l -> props.getString("CHOOSE_PRINTING").equals(l.getText())));
		return template;
	}

	void chooseLater(String option) {
		// Clicked with invokeLater and not waited for, because the option opens a modal dialog and
		// a waiting call would block until that dialog closed.
		SwingUtilities.invokeLater(() -> find(find(pc, QuestionVista.class, q -> true), AbstractButton.class,
				b -> b.getText().contains(props.getString(option))).doClick());
	}

	static int pdfPages(File pdf) throws Exception {
		// Counts page objects in the raw bytes: /Page followed by any character but s skips /Pages
		// tree nodes. ISO-8859-1 maps each byte to one char, so binary streams decode without
		// error.
		Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/** Asks for a PDF on the output card, saves it as that file, and returns the progress dialog. */
	JDialog createPdf(File pdf) throws Exception {
		chooseLater("CREATE_PDF");
		// The save chooser shows as its own dialog; setting the file and approving it on the event
		// thread acts as the user's choice.
		JFileChooser chooser = find(dialog(UIManager.getString("FileChooser.saveDialogTitleText"), null, 5000), JFileChooser.class, f -> true);
		onEdt(() -> {
			chooser.setSelectedFile(pdf);
			chooser.approveSelection();
		});
		// Null if no progress dialog showed within five seconds; callers allow for that.
		return dialog("create PDF", null, 5000);
	}

	@Test
	public void eachFormatWritesItsPdfWithEverySheet() throws Exception {
		toOutput("FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		File pdf = new File(newUserDir(), "wall.pdf");
		JDialog progress = createPdf(pdf);
		// Polls for up to 60 seconds until the progress dialog closes, then reads the file.
		for (int i = 0; i < 600 && progress != null && progress.isShowing(); i++)
			Thread.sleep(100);
		assertEquals(13, pdfPages(pdf));

		TemplateNotebook notebook = (TemplateNotebook) toOutput("FORMAT_NOTEBOOK", "PAPER_A4", "STYLE_NOTEBOOK_A4_STYLE1");
		// The notebook and standalone PDFs are built directly, with no dialog, and overwrite the
		// same file.
		notebook.buildPDF(pdf, new JProgressBar());
		assertEquals(14, pdfPages(pdf));

		TemplateStandalone standalone = (TemplateStandalone) toOutput("FORMAT_STANDALONE", "PAPER_A4", "STYLE_STANDALONE_A4_STYLE1");
		standalone.buildPDF(pdf, new JProgressBar());
		assertEquals(8, pdfPages(pdf));
		// No handle may stay open on the two working SVG files. openHandles reads /proc/self/fd,
		// so this check relies on Linux.
		assertEquals(0, openHandles(new File(pc.userDir, "currPage.svg")));
		assertEquals(0, openHandles(new File(pc.userDir, "currPagec.svg")));
	}

	@Test
	public void aPdfThatCannotBeWrittenIsReportedAndTheProgressCloses() throws Exception {
		toOutput("FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		// The folder named missing doesn't exist in the new dir, so writing must fail.
		JDialog progress = createPdf(new File(newUserDir(), "missing/wall.pdf"));
		JDialog error = dialog(props.getString("PRINT_ERROR"), null, 60000);
		assertNotNull(error);
		click(error, UIManager.getString("OptionPane.okButtonText"));
		// After the error's OK, the progress dialog must close within about five seconds.
		for (int i = 0; i < 50 && progress.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(progress.isShowing());
	}

	@Test
	public void unregisteredPagesPrintWholeWithTheirMark() throws Exception {
		TemplateWall1M template = (TemplateWall1M) toOutput("FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterJob job = PrinterJob.getPrinterJob();
		// Prints into an in-memory PostScript stream from the first factory that handles pageable
		// jobs, not to a printer.
		job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out));
		TemplateWall1M.MyBook book = template.new MyBook(job, new JProgressBar());
		job.setPageable(book);
		job.print();

		// The month pages carry the translucent mark, so they are printed as raster bands; the
		// bands must cover the whole page, not only where the picture is.
		String[] pages = out.toString(StandardCharsets.ISO_8859_1).split("%%Page: ");
		// Splitting on the page marker leaves one piece before the first page, so 14 pieces are 13
		// pages.
		assertEquals(14, pages.length);
		// Starts at 2, skipping the preamble and the first page; output page p is book page p - 1.
		for (int p = 2; p < pages.length; p++) {
			Matcher dpi = Pattern.compile("\\[72 ([0-9.]+) div").matcher(pages[p]);
			assertTrue(dpi.find());
			// The captured number after 72 is the raster resolution, so the height in points times
			// dpi over 72 gives the rows the page needs; for example, 700 points at 150 dpi needs
			// about 1458 rows.
			double pageHeight = book.getPageFormat(p - 1).getImageableHeight() * Double.parseDouble(dpi.group(1)) / 72;
			// Each band header reads width, height, then 8 bits per sample, and the heights summed
			// must reach the page height.
			Matcher band = Pattern.compile("(\\d+) (\\d+) 8\\[").matcher(pages[p]);
			int printed = 0;
			while (band.find())
				printed += Integer.parseInt(band.group(2));
			assertTrue("page " + p + ": " + printed + " of " + pageHeight, printed >= pageHeight);
		}
	}

	@Test
	public void bindingAdviceShowsThePicturesInTurn() throws Exception {
		toOutput("FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		chooseLater("BINDING_ADVICES");
		JDialog advice = dialog(props.getString("BINDING_ADVICES"), null, 5000);
		AbstractButton back = button(advice, "<"), next = button(advice, ">");
		JLabel picture = find(advice, JLabel.class, l -> l.getIcon() != null);
		// There are three pictures: back is off on the first, both buttons are on in the middle,
		// and next is off on the last.
		assertFalse(back.isEnabled());
		assertTrue(((ImageIcon) picture.getIcon()).getDescription().endsWith("trou_aiguille-800x600.jpg"));
		click(advice, ">");
		assertTrue(((ImageIcon) picture.getIcon()).getDescription().endsWith("noeud_fil-800x600.jpg"));
		assertTrue(back.isEnabled() && next.isEnabled());
		click(advice, ">");
		assertTrue(((ImageIcon) picture.getIcon()).getDescription().endsWith("couture-800x600.jpg"));
		assertFalse(next.isEnabled());
		click(advice, "<");
		click(advice, "<");
		assertFalse(back.isEnabled());
		assertTrue(next.isEnabled());
		onEdt(advice::dispose);
	}
}
