/*
 * Helpers and tests for the preview dialog, whose content pane is the Template built from the
 * wizard's choices. chooseStyle drives the year, format, paper and style cards. preview polls the
 * dialog until a template other than the given class or a TemplatePicture is shown, and language
 * switches the locale and waits for a new template. Each page's SVG Document is then probed by
 * element id and by the exact x and y of its text elements. The checks cover day grids, month and
 * day names per locale, marked dates, weekend highlights, and the page editor's caption, logo and
 * scaled photo.
 */
package org.lorvoto.personalcalendar;

import static org.junit.Assert.*;
import static org.lorvoto.personalcalendar.Gui.*;
import static org.lorvoto.personalcalendar.WizardTest.props;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jaldevik.widgets.QuestionVista;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The preview of each offered format, built by updatePreview from the wizard's choices. */
public class PreviewTest {

	PersonalCalendar pc;

	@After
	public void close() throws Exception {
		closeAll(pc);
	}

	/** Runs the wizard to the style card for year 2027 and returns the template the preview shows. */
	static Template chooseStyle(PersonalCalendar pc, String format, String paper, String style) throws Exception {
		// The year spinner holds a Date; only its year, 2027, matters here.
		onEdt(() -> find(pc, JSpinner.class, s -> true).setValue(new GregorianCalendar(2027, 5, 1).getTime()));
		click(pc, props.getString("NEXT"));
		for (String option : new String[] {format, paper, style}) {
			// Each option is the button inside the QuestionVista whose HTML text contains the
			// localized title.
			onEdt(() -> find(find(pc, QuestionVista.class, q -> true), javax.swing.AbstractButton.class,
					b -> b.getText().contains(props.getString(option))).doClick());
			Thread.sleep(300); // the choice updates the preview later
			// Comparing by reference works because option is the very string taken from the array;
			// no NEXT follows the style, so the style card stays showing.
			if (option != style)
				click(pc, props.getString("NEXT"));
		}
		// Waits past any TemplateEmpty or TemplatePicture content and returns the first full
		// template.
		return preview(TemplateEmpty.class);
	}

	/** Waits for the preview to show a template other than the one of that class. */
	static Template preview(Class<?> not) throws Exception {
		JDialog dialog = dialog(props.getString("PREVIEW"), null, 5000);
		for (int i = 0; i < 100; i++) {
			// Reads the content pane on each try, since a new choice replaces it; 100 tries of 100
			// ms give up after ten seconds.
			Object content = dialog.getContentPane();
			if (!not.isInstance(content) && !(content instanceof TemplatePicture))
				return (Template) content;
			Thread.sleep(100);
		}
		throw new AssertionError("no template in the preview");
	}

	/** Chooses a locale on the language card, as its combo box does. */
	static Template language(PersonalCalendar pc, Locale locale) throws Exception {
		Template before = preview(TemplateEmpty.class);
		// The combo box holds Locale items directly.
		onEdt(() -> find(pc, JComboBox.class, c -> true).setSelectedItem(locale));
		Template after = preview(TemplateEmpty.class);
		// A locale change must put a different template object in the preview.
		assertNotSame(before, after);
		return after;
	}

	static Element byId(Document doc, String id) {
		// getElementById only finds attributes typed as IDs, so every element's id attribute is
		// scanned instead and the first match is returned.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equals(((Element) all.item(i)).getAttribute("id")))
				return (Element) all.item(i);
		return null;
	}

	/** The text drawn at (x, y), or null. */
	static Element textAt(Document doc, double x, double y) {
		// Matches text elements in any namespace; elements with no x are skipped, and coordinates
		// are compared exactly as doubles.
		NodeList texts = doc.getElementsByTagNameNS("*", "text");
		for (int i = 0; i < texts.getLength(); i++) {
			Element e = (Element) texts.item(i);
			if (!e.getAttribute("x").isEmpty() && Double.parseDouble(e.getAttribute("x")) == x
					&& Double.parseDouble(e.getAttribute("y")) == y)
				return e;
		}
		return null;
	}

	static void assertDate(Document doc, double x, double y, String day, boolean ofMonth) {
		Element e = textAt(doc, x, y);
		assertEquals(day, e.getTextContent());
		// Days of the shown month are filled black; days from the neighbouring months are styled
		// otherwise.
		assertEquals(ofMonth, e.getAttribute("style").contains("fill:#000000"));
	}

	static void assertMonthName(Document doc, String first, String rest) {
		assertEquals(first, byId(doc, "monthName1").getTextContent());
		// The rest of the name is read from monthName2's first child node only.
		assertEquals(rest, byId(doc, "monthName2").getFirstChild().getNodeValue());
	}

	@Test
	public void wallPageHoldsTheGridTheLocaleNamesAndMarkedDates() throws Exception {
		pc = WizardTest.start(newUserDir());
		chooseStyle(pc, "FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		click(pc, props.getString("NEXT"));
		Document doc = ((TemplateWall1M) language(pc, Locale.FRANCE)).getPageDoc(0);
		assertMonthName(doc, "J", " A N V I E R");
		assertEquals("Lundi", byId(doc, "dayName0").getTextContent());

		TemplateWall1M template = (TemplateWall1M) language(pc, Locale.US);
		// The mark is added after the template was built, and it must appear in the page doc built
		// afterwards.
		pc.markedDates.put(new GregorianCalendar(2027, 0, 14).getTime(), "Party");
		doc = template.getPageDoc(0);
		assertEquals("Sunday", byId(doc, "dayName0").getTextContent());
		assertMonthName(doc, "J", " A N U A R Y");
		// WALL_A4_STYLE1: x0 30, y0 617, dx 102, dy 75; Sunday first, 1 January 2027 is a Friday
		assertDate(doc, 30, 617, "27", false);
		assertDate(doc, 30 + 4 * 102, 617, "31", false);
		assertDate(doc, 30 + 5 * 102, 617, "1", true);
		// The sixth row starts with Sunday 31 January, then runs into 1 to 6 February.
		assertDate(doc, 30, 617 + 5 * 75, "31", true);
		assertDate(doc, 30 + 102, 617 + 5 * 75, "1", false);
		assertDate(doc, 30 + 6 * 102, 617 + 5 * 75, "6", false);
		// the 14th is a Thursday in the third row; its mark is drawn MDX to the right of it
		Element mark = textAt(doc, 30 + 4 * 102 + 80, 617 + 2 * 75 - 13 + 55);
		// Worked out, the mark sits at x 518 and y 809.
		assertEquals("Party", mark.getTextContent());
		assertEquals("2027", byId(doc, "year").getTextContent());
	}

	@Test
	public void notebookStyle3KeepsOnlyTheWeekendHighlights() throws Exception {
		pc = WizardTest.start(newUserDir());
		chooseStyle(pc, "FORMAT_NOTEBOOK", "PAPER_A4", "STYLE_NOTEBOOK_A4_STYLE3");
		click(pc, props.getString("NEXT"));
		Document doc = ((TemplateNotebook) language(pc, Locale.FRANCE)).getPageDoc(-1, 0, false);
		// the month preview leaves a copy of its page, and no handle on it
		onEdt(() -> {});
		// The empty event-thread task just above waits out the events queued before it, so the
		// page copy is written by now.
		assertTrue(new File(pc.userDir, "currPage.svg").length() > 0);
		assertEquals(0, openHandles(new File(pc.userDir, "currPage.svg")));
		assertMonthName(doc, "J", " A N V I E R");
		assertEquals("Lun.", byId(doc, "dayName0").getTextContent());
		// NOTEBOOK_A4_STYLE3: x0 256, y0 215, dx 67; Monday first puts the Friday 1st in column 4
		assertDate(doc, 256 + 4 * 67, 215, "1", true);
		// 31 December sits one column to the left and is drawn as outside the month.
		assertDate(doc, 256 + 3 * 67, 215, "31", false);
		for (int i = 0; i < 7; i++)
			assertEquals("rectM" + i, i >= 5, byId(doc, "rectM" + i) != null);
	}

	@Test
	public void standalonePageHoldsTheGridAndTheMonthName() throws Exception {
		pc = WizardTest.start(newUserDir());
		chooseStyle(pc, "FORMAT_STANDALONE", "PAPER_A4", "STYLE_STANDALONE_A4_STYLE1");
		click(pc, props.getString("NEXT"));
		TemplateStandalone template = (TemplateStandalone) language(pc, Locale.US);
		Document doc = template.getPageDoc(-1, 0);
		assertEquals("JANUARY", byId(doc, "monthName").getTextContent());
		assertEquals("Sun", byId(doc, "dayName0").getTextContent());
		// STANDALONE_A4_STYLE1: x0 510, y0 343, dx 25
		assertDate(doc, 510 + 5 * 25, 343, "1", true);
		// With Sunday first, column 0 holds 27 December, five columns left of the Friday 1st at
		// 635.
		assertDate(doc, 510, 343, "27", false);
		onEdt(() -> template.setPageItem(0, 1, "Our year"));
		assertEquals("Our year", template.getPageItem(0, 1));
	}

	@Test
	public void pageEditorSetsCaptionLogoAndAScaledPhoto() throws Exception {
		File userDir = newUserDir();
		pc = WizardTest.start(userDir);
		TemplateWall1M template = (TemplateWall1M) chooseStyle(pc, "FORMAT_WALL", "PAPER_A4", "STYLE_WALL_A4_STYLE1");
		for (String next : new String[] {"NEXT", "NEXT", "NEXT"})
			click(pc, props.getString(next));
		// Three NEXT clicks from the style card reach the page customisation card.
		assertNotNull(find(pc, JLabel.class, l -> props.getString("CUSTOMIZE_PAGES").equals(l.getText())));

		// Before the logo flag is set, the page has no pubImage element.
		assertNull(byId(template.getPageDoc(0), "pubImage"));
		onEdt(() -> template.setPageItem(0, 1, "Our year"));
		assertEquals("Our year", template.getPageItem(0, 1));
		onEdt(() -> {
			template.setPageItem(1, 1, "Lake");
			// Items set on index 1 show up in page doc 0, and January's chosen photo is likewise
			// read back from getPageItem(1, 0).
			template.setPageItem(1, 2, "true");
		});
		Document doc = template.getPageDoc(0);
		assertEquals("Lake", byId(doc, "mainImageComment").getTextContent());
		assertTrue(byId(doc, "pubImage").getAttributeNS("http://www.w3.org/1999/xlink", "href").endsWith("mylogo.png"));

		File photo = new File(userDir, "photo.png");
		// A black 1600 by 1200 image; choosing it must leave a copy scaled to 800 by 600 in the
		// user dir.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", photo);
		PersonalCalendar.MonthsChoicePanel.CategoryItem january = find(pc, PersonalCalendar.MonthsChoicePanel.CategoryItem.class,
				c -> find(c, JLabel.class, l -> props.getString("JANUARY").equals(l.getText())) != null);
		// Clicked with invokeLater because the button opens a modal file chooser.
		SwingUtilities.invokeLater(() -> button(january, "...").doClick());
		JFileChooser chooser = find(dialog(javax.swing.UIManager.getString("FileChooser.openDialogTitleText"), null, 5000),
				JFileChooser.class, f -> true);
		onEdt(() -> {
			chooser.setSelectedFile(photo);
			chooser.approveSelection();
		});
		// Gives the copy and rescale time to finish.
		Thread.sleep(500);
		File copy = new File(template.getPageItem(1, 0));
		assertEquals(userDir, copy.getParentFile());
		BufferedImage scaled = ImageIO.read(copy);
		assertEquals(800, scaled.getWidth());
		assertEquals(600, scaled.getHeight());
		assertTrue(byId(template.getPageDoc(0), "mainImage").getAttributeNS("http://www.w3.org/1999/xlink", "href").endsWith(copy.getName()));
	}
}
