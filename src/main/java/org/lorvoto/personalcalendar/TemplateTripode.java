package org.lorvoto.personalcalendar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

public class TemplateTripode extends Template {

	protected PersonalCalendar pc;
	protected boolean shortDayNames;
	protected boolean daysOffCustomizable;
	protected Paper printPaper;
	protected int previewWidth, previewHeight;
	protected String coverTemplateFile;
	protected String monthTemplateFile;

	protected String title;
	protected String[] imageURLs = {
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg",
			"resources/images/finland/peche.jpg" };
	protected String[] imageComments = { "", "", "", "", "", "", "", "", "",
			"", "", "", "" };
	protected boolean[] pubAdd = new boolean[13];
	protected String[] imagePubURLs = {
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png",
			"resources/images/logos/mylogo.png" };

	protected JTabbedPane tabbedPane;
	/**
	 * This must be a valid tab index, because previewPage clears the component at this index
	 * before showing the new page.
	 */
	protected int selectedIndex = 1; // current page

	public TemplateTripode(PersonalCalendar pc, boolean shortDayNames,
			boolean daysOffCustomizable, Paper printPaper, int previewWidth,
			int previewHeight, String coverTemplateFile, String monthTemplFile) {
		this.pc = pc;
		this.shortDayNames = shortDayNames;
		this.daysOffCustomizable = daysOffCustomizable;
		this.printPaper = printPaper;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.coverTemplateFile = coverTemplateFile;
		this.monthTemplateFile = monthTemplFile;

		title = pc.props.getString("APPLI_NAME").toUpperCase();
		// The cover comment slot starts out holding the upper-cased application name.
		this.imageComments[0] = title;

		tabbedPane = new JTabbedPane();
		// One tab is created per page, with index 0 for the cover and 1..12 for the months,
		// matching getPageNameKey.
		for (int i = 0; i < 13; i++)
			tabbedPane.addTab(pc.props.getString(getPageNameKey(i)), null);
		tabbedPane.addChangeListener(new MyChangeListener());

		setLayout(new BorderLayout());
		add("Center", tabbedPane);
	}

	public Dimension getPreferredSize() {
		return new Dimension(previewWidth, previewHeight);
	}

	class MyChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent ev) {
			int i = tabbedPane.getSelectedIndex();
			previewPage(i);
		}
	}

	// ///////////////////////////////////////////////////////////
	// interface Template implementation
	public int getPageCount() {
		return 13;
	}

	public String getPageNameKey(int pageIndex) {
		switch (pageIndex) {
		case 0:
			return "COVER";
		case 1:
			return "JANUARY";
		case 2:
			return "FEBRUARY";
		case 3:
			return "MARCH";
		case 4:
			return "APRIL";
		case 5:
			return "MAY";
		case 6:
			return "JUNE";
		case 7:
			return "JULY";
		case 8:
			return "AUGUST";
		case 9:
			return "SEPTEMBER";
		case 10:
			return "OCTOBER";
		case 11:
			return "NOVEMBER";
		case 12:
			return "DECEMBER";
		default:
			return null;
		}
	}

	public void previewPage(int i) {
		// Only the page being shown holds a panel. The old tab is cleared first so the previous
		// SVG canvas can be released.
		tabbedPane.setComponentAt(selectedIndex, null);
		if (i == 0) {
			CoverPanel coverPanel = new CoverPanel();
			tabbedPane.setComponentAt(i, coverPanel);
			coverPanel.update();
		}
		else {
			PreviewPanel previewPanel = new PreviewPanel();
			previewPanel.setMonth(i - 1);
			tabbedPane.setComponentAt(i, previewPanel);
			previewPanel.update();
		}
		tabbedPane.setSelectedIndex(i);
		selectedIndex = i;
	}

	public int getSelectedPageIndex() {
		return selectedIndex;
	}

	public void setTabEnabled(int tabIndex, boolean enabled) {
		tabbedPane.setEnabledAt(tabIndex, enabled);
	}

	// //////////////////////////////////////////////////////////////
	// data
	public int getPageItemCount(int pageIndex) {
		if (pageIndex == 0) // cover
			return 4;
		else
			return 4;
	}

	public String getPageItemKey(int pageIndex, int itemIndex) {
		if (pageIndex == 0) // cover
			switch (itemIndex) {
			case 0:
				return "IMAGE_FILE";
			case 1:
				return "COVER_TITLE";
			case 2:
				return "PUB_REMOVE";
			case 3:
				return "PUB_FILE";
			}
		else
			switch (itemIndex) { // other pages
			case 0:
				return "IMAGE_FILE";
			case 1:
				return "IMAGE_LABEL";
			case 2:
				return "PUB_REMOVE";
			case 3:
				return "PUB_FILE";
			}
		return null;
	}

	public int getPageItemType(int pageIndex, int itemIndex) {
		if (pageIndex == 0) // cover
			switch (itemIndex) {
			case 0:
				return ITEM_IMAGE;
			case 1:
				return ITEM_TEXT;
			case 2:
				return ITEM_BOOLEAN;
			case 3:
				return ITEM_FACULT_IMAGE;
			}
		else
			switch (itemIndex) { // other pages
			case 0:
				return ITEM_IMAGE;
			case 1:
				return ITEM_TEXT;
			case 2:
				return ITEM_BOOLEAN;
			case 3:
				return ITEM_FACULT_IMAGE;
			}
		return ITEM_IMAGE;
	}

	public void setPageItem(int pageIndex, int itemIndex, String value) {
		if (pageIndex == 0) // cover
			switch (itemIndex) {
			case 0:
				this.imageURLs[pageIndex] = value;
				break;
			case 1:
				this.title = value;
				break;
			case 2:
				// Any value other than "true", including "TRUE", turns the publicity image off. A
				// null value throws an exception.
				this.pubAdd[pageIndex] = value.equals("true");
				break;
			case 3:
				this.imagePubURLs[pageIndex] = value;
			}
		else
			switch (itemIndex) { // other pages
			case 0:
				this.imageURLs[pageIndex] = value;
				break;
			case 1:
				this.imageComments[pageIndex] = value;
				break;
			case 2:
				this.pubAdd[pageIndex] = value.equals("true");
				break;
			case 3:
				this.imagePubURLs[pageIndex] = value;
			}
		// Every edit rebuilds and shows the changed page, which also switches the selected tab to
		// it.
		previewPage(pageIndex);
	}

	public String getPageItem(int pageIndex, int itemIndex) {
		String res = null;
		if (pageIndex == 0) // cover
			switch (itemIndex) {
			case 0:
				res = this.imageURLs[pageIndex];
				break;
			case 1:
				res = this.title;
				break;
			case 2:
				res = this.pubAdd[pageIndex] + "";
				break;
			case 3:
				res = this.imagePubURLs[pageIndex];
			}
		else
			switch (itemIndex) { // other pages
			case 0:
				res = this.imageURLs[pageIndex];
				break;
			case 1:
				res = this.imageComments[pageIndex];
				break;
			case 2:
				res = this.pubAdd[pageIndex] + "";
				break;
			case 3:
				res = this.imagePubURLs[pageIndex];
			}
		return res;
	}

	// //////////////////////////////////////////////////////////////
	// cover page preview panel
	// the preview panel is a canvas showing a customized svg image
	class CoverPanel extends JPanel {
		private MyJSVGCanvas svgCanvas; // our svg canvas

		public CoverPanel() {
			// create a SVG canvas and listen to various SVG lifecycle events
			svgCanvas = new MyJSVGCanvas();
			// backgroung color canvas is the same as in the panel
			svgCanvas.setBackground(getBackground());

			// basic layout
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}

		public JSVGCanvas getSVGCanvas() {
			return svgCanvas;
		}

		public void update() {
			try {

				// remove then add listeners. Do so prevent double listening
				// after a page refresh
				svgCanvas.removeListeners();
				svgCanvas.addListeners();

				// The document we will manipulate
				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(
						parser);
				String uri = new File(coverTemplateFile).toURI().toString();
				Document doc = factory.createDocument(uri);
				customizeDocument(doc);

				// we display the resulting document
				SVGDocument svgdoc = (SVGDocument) doc;
				svgCanvas.setSVGDocument(svgdoc);
				repaint(); // TODO : see if usefull

			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		protected String xlinkNS = "http://www.w3.org/1999/xlink";

		/**
		 * This method does the whole customization of the base document using
		 * the cover panel fields : e.g path to images, date, fields content...
		 */
		void customizeDocument(Document doc) throws Exception {

			// the year
			Element yearElt = doc.getElementById("year");
			yearElt.setTextContent(pc.currYear + "");

			// the image
			String imageFileName = getPageItem(0, 0);
			if (imageFileName != null) {
				Element elt = doc.getElementById("mainImage");
				File file = new File(imageFileName);
				URL url = file.toURL();
				elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}

			// the title
			Element titleElt = doc.getElementById("title");
			titleElt.setTextContent(title);

			// the pub image
			Element eltPub = doc.getElementById("pubImage");
			if (pubAdd[0]) {
				File file = new File(imagePubURLs[0]);
				URL url = file.toURL();
				eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}
			else {
				// When the publicity image is off, its element is removed from the template.
				// Otherwise its link points to the chosen file.
				eltPub.getParentNode().removeChild(eltPub);
			}
		}

	}

	// //////////////////////////////////////////////////////////////
	// month page preview panel
	// the preview panel is a canvas showing a customized svg image
	class PreviewPanel extends JPanel {
		private int monthIndex;

		protected String photo;

		private Document doc;
		private MyJSVGCanvas svgCanvas; // our svg canvas

		public PreviewPanel() {
			svgCanvas = new MyJSVGCanvas();
			// backgroung color canvas is the same as in the panel
			svgCanvas.setBackground(getBackground());
			svgCanvas
					.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			// basic layout
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}

		public Document getDocument() {
			return doc;
		}

		public JSVGCanvas getSVGCanvas() {
			return svgCanvas;
		}

		public void setMonth(int monthIndex) {
			this.monthIndex = monthIndex;
		}

		public void update() {
			try {
				// remove then add listeners. Do so to prevent double listening
				// after page refreshes
				svgCanvas.removeListeners();
				svgCanvas.addListeners();

				// The document we will manipulate
				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(
						parser);
				String uri = new File(monthTemplateFile).toURI().toString();
				doc = factory.createDocument(uri);
				customizeDocument();

				// we display the resulting document
				svgCanvas.setSVGDocument((SVGDocument) doc);
				repaint(); // TODO : see if usefull
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		protected String xlinkNS = "http://www.w3.org/1999/xlink";

		/**
		 * This method does the whole customization of the base document using
		 * the month panel fields : e.g path to images, date, fields content,
		 * customizations like shortDayName...
		 */
		void customizeDocument() throws Exception {
			// number of the virtual page. Add 1 to month index because page 0
			// is the cover
			int index = this.monthIndex + 1;

			// the image
			String imageFileName = getPageItem(index, 0);
			if (imageFileName != null) {
				Element elt = doc.getElementById("mainImage");
				File file = new File(imageFileName);
				URL url = file.toURL();
				elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}

			// the image comment
			String mainImageComment = getPageItem(index, 1);
			if (mainImageComment != null) {
				Element mainImageCommentElt = doc
						.getElementById("mainImageComment");
				mainImageCommentElt.setTextContent(mainImageComment);
			}

			// the year
			Element yearElt = doc.getElementById("year");
			if (yearElt != null)
				yearElt.setTextContent(pc.currYear + "");

			// the pub image
			Element eltPub = doc.getElementById("pubImage");
			if (pubAdd[index]) {
				File file = new File(getPageItem(index, 3));
				URL url = file.toURL();
				eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}
			else {
				eltPub.getParentNode().removeChild(eltPub);
			}

			// the month name
			Month currMonth = new Month(pc.currYear, monthIndex);
			// The month name is taken from the index held by the Month object, not directly from
			// monthIndex.
			String monthName = pc.getMonthName(currMonth.index).toUpperCase();
			doc.getElementById("monthName").setTextContent(monthName);

			// day names
			for (int i = 0; i < 7; i++) {
				// Maps display column i to a day-name index, starting from the first-day-of-week
				// setting and wrapping with modulo 7. Example: with firstDayOfWeek 2, column 0
				// gives index 1 and column 6 wraps to index 0.
				int idx = (i + pc.firstDayOfWeek - 1) % 7;
				Element dayNameElt = doc.getElementById("dayName" + i);
				if (dayNameElt != null)
					dayNameElt
							.setTextContent(shortDayNames ? pc.getShortDayNames()[idx]
									: pc.getDayNames()[idx]);
			}

			if (daysOffCustomizable) {

				// remove days off graphics on non-week-end days
				for (int i = 0; i < 7; i++) {
					int idx = (i + pc.firstDayOfWeek - 1) % 7;
					// Indexes 0 and 6 are taken to be the week-end days, so their off-day
					// rectangles are kept. Every other rectMi element must exist, because it is
					// removed without a null check.
					if (idx != 0 && idx != 6) {
						Element rectElt = doc.getElementById("rectM" + i);
						rectElt.getParentNode().removeChild(rectElt);
					}
				}
			}

			// in each month there are 6 rows maximum when the first week day is
			// Sunday !
			// Remember a day cell is identified by the number of the row and
			// column
			// where it is placed in the calendar. The origin is row 0 and
			// column 0
			int numOfDaysOfMonth = currMonth.getDaysInMonth();

			// generate first day of current month
			GregorianCalendar dayOne = new GregorianCalendar(currMonth.year,
					currMonth.index, 1);
			// generate column of first day of current month
			// day of week in a GregCal start at Sunday=1, we go to classic
			// french system where monday=1
			int firstDayOfMonth = (dayOne.get(GregorianCalendar.DAY_OF_WEEK)) - 1;
			// generate column where the first day of the month is placed in the
			// calendar
			// take into account the "first week day" setting
			int colOfFirstDayOfMonth = firstDayOfMonth
					- (pc.firstDayOfWeek - 1);
			// The subtraction goes negative when the month starts before the configured first week
			// day, so adding 7 brings the column back into 0..6. Example: month starts on Sunday
			// (0) and firstDayOfWeek is 2, so 0 - 1 = -1, which becomes column 6.
			if (colOfFirstDayOfMonth < 0)
				colOfFirstDayOfMonth += 7;

			// we need the previous and the next month to fill all the gaps
			Month prevMonth = (Month) currMonth.add(-1);
			Month nextMonth = (Month) currMonth.add(1);

			// number of days in the previous month.
			int numOfDaysOfPrevMonth = prevMonth.getDaysInMonth();

			// fill cells from previous month
			int row = 0, col;
			for (col = 0; col < colOfFirstDayOfMonth; col++) {
				// Leading cells show the last days of the previous month. Example: previous month
				// has 31 days and the first column is 3, so columns 0..2 show 29, 30 and 31.
				int day = col + numOfDaysOfPrevMonth - colOfFirstDayOfMonth + 1;
				// We create the Day object from the previous month but we don't
				// use it (yet?). This shows that we can mix current month,
				// previous and next month with ease in this panel.
				new Day(prevMonth.year, prevMonth.index, day);
				// the day number text is identified by its row and column
				Node node = doc.getElementById("l" + row + "c" + col);
				if (node != null)
					node.setTextContent(day + "");
				// Get the node for feast/mark display. We will set the content
				// of this
				// node or replace it by the feast/mark text in the case of a
				// feast
				Node nodeF = doc.getElementById("F" + row + col);
				if (nodeF != null)
					nodeF.setTextContent("");
			}

			// fill cells from current month
			int day;
			for (day = 1; day <= numOfDaysOfMonth; day++) {
				// When a row is full, the loop moves to the next row and decrements day so the
				// same day number is written on the next pass. Every row change costs one extra
				// iteration but writes nothing.
				if (col >= 7) { // we get to a new row
					row++;
					// Without this decrement, the first day of each new row would be skipped.
					day--; // we will try to write this day on the new rnow
					col = 0;
					continue;
				}
				new Day(currMonth.year, currMonth.index, day);

				// the day number text is identified by its row and column
				Node node = doc.getElementById("l" + row + "c" + col);
				// Unlike the leading and trailing cells, current-month cells are not null-checked,
				// so the template must define l<row>c<col> for every cell a month can reach.
				Element elt = (Element) node;
				String style = elt.getAttribute("style");
				// Current-month days are switched from the grey colour to black, so the template
				// is expected to style every day cell with that grey.
				style = style.replaceFirst("bebebe", "000000");
				elt.setAttribute("style", style);
				node.setTextContent(day + "");

				// Get the node for feast/mark display. We will set the content
				// of this
				// node or replace it by the feast/mark text in the case of a
				// feast
				Node nodeF = doc.getElementById("F" + row + col);
				if (nodeF != null) {
					// check if current date has a mark/feast
					GregorianCalendar c = new GregorianCalendar(currMonth.year,
							currMonth.index, day);
					Date key = c.getTime();
					if (pc.markedDates.containsKey(key)) {
						Element eltF = (Element) nodeF;
						style = eltF.getAttribute("style");
						style = style.replaceFirst("bebebe", "000000");
						eltF.setAttribute("style", style);
						String value = (String) pc.markedDates.get(key);
						nodeF.setTextContent(value);
					}
					else
						nodeF.setTextContent("");
				}

				col++;
			}

			// fill cells from next month
			day = 1;
			// Trailing cells from the next month fill the grid up to the sixth row, so every
			// template cell gets text even in short months.
			while (row < 6) {
				if (col >= 7) { // we get to a new row
					row++;
					col = 0;
				}
				// The row has just been advanced, so it is checked again before any cell at row 6
				// is written.
				if (row >= 6) // fini on a 6 lines
					break;
				new Day(nextMonth.year, nextMonth.index, day);

				// the day number text is identified by its row and column
				Node node = doc.getElementById("l" + row + "c" + col);
				if (node != null)
					node.setTextContent(day + "");
				// Get the node for feast/mark display. We will set the content
				// of this
				// node or replace it by the feast/mark text in the case of a
				// feast
				Node nodeF = doc.getElementById("F" + row + col);
				if (nodeF != null)
					nodeF.setTextContent("");

				day++;
				col++;
			}

		}

		public void addDemoMark() {
			if (!pc.isRegistered()) {
				// add demo label
				Element racine = doc.getElementById("racine");
				Element demoElt = doc.createElementNS(
						"http://www.w3.org/2000/svg", "svg:text");
				racine.appendChild(demoElt);
				demoElt.setAttribute("x", "70");
				demoElt.setAttribute("y", "830");
				demoElt.setAttribute("style",
						"font-size:200;opacity:0.1;font-family:Constantia");
				StringBuffer txt = new StringBuffer("D");
				txt.append("E");
				txt.append("M");
				txt.append("O");
				demoElt.setTextContent(txt.toString());
			}
		}
	}

	// /////////////////////////////////////////////////////////////
	// PDF //////////////////////////////////////////////////////////

	/**
	 * Open a dialog to get output file and launch it
	 */
	public void createPDF() {
		// open a dialog to get the pdf file name
		File pdffile = null;
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showSaveDialog(this.pc);
		if (returnVal == JFileChooser.APPROVE_OPTION)
			pdffile = fc.getSelectedFile();
		else
			return;

		// start the pdf creation
		new PDFDialog(pc.getMainFrame(), pdffile);
	}

	class PDFDialog extends JDialog {
		private JProgressBar progressBar;
		private JDialog dialog = this;
		private Thread printingThread;

		public PDFDialog(JFrame mainFrame, final File pdffile) {
			super(mainFrame, "create PDF", true);
			// The window cannot simply be closed. Closing it stops the worker thread through
			// CloseListener instead.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new CloseListener());
			progressBar = new JProgressBar();
			progressBar.setMinimum(1);
			progressBar.setMaximum(8);
			progressBar.setStringPainted(true);
			printingThread = new Thread() {
				// thread to build the pdf
				public void run() {
					try {
						TemplateTripode.this.buildPDF(pdffile, progressBar);
					}
					catch (Exception e) {
						System.err.println(e.getMessage());
					}
					finally {
						// The dialog is always disposed when the worker ends, which releases the
						// modal setVisible call in the constructor. It is queued on the event
						// thread, so it runs once the dialog is shown.
						SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
					}
				}
			};

			try {
				printingThread.start();
			}
			catch (Exception e) {
				JOptionPane
						.showMessageDialog(
								null,
								"Error during printing preparation.\nThe most probable cause is that your picture files are too big.\nTry to print page by page or decrease the resolution of your images.");
				e.printStackTrace();
			}

			// adjust components
			JPanel mainPanel = new JPanel();
			mainPanel.add(progressBar);
			setContentPane(mainPanel);

			setSize(300, 150);
			setLocationRelativeTo(mainFrame);
			// Because the dialog is modal, this call blocks until the worker thread disposes the
			// dialog.
			setVisible(true);
		}

		class CloseListener extends WindowAdapter {
			public void windowClosing(WindowEvent e) {
				printingThread.stop();
			}
		}

	}

	protected void buildPDF(File pdffile, JProgressBar progressBar) {
		try {
			int nbPages = 0;
			File file;
			Transformer xformer;
			OutputStream os;

			// storage of all the pages
			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getCoverDoc()), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(-1, 1)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(-1, 0)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(10, 3)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(11, 2)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(8, 5)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(9, 4)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			file = new File(pc.userDir, "page" + (nbPages++) + ".svg");
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(getPageDoc(6, 7)), new StreamResult(
					os = new FileOutputStream(file)));
			os.close();

			// can't show percent complete progress bar because we don't know
			// how to know when fop inputAdapter parsing milestones occur.
			progressBar.setString("assembling...");

			// Step 1: Construct a FopFactory
			FopFactory fopFactory = FopFactory.newInstance();

			// Step 2: Set up user agent and output stream.
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

			OutputStream out = new FileOutputStream(pdffile);
			try {

			// Step 3: Construct fop with desired output format
			Fop fop = fopFactory
					.newFop("application/pdf", foUserAgent, out);

			// Step 4: Setup JAXP using identity transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(); // identity

			// Step 5: Setup input and output for XSLT transformation
			Source src = new DOMSource(appendDocumentPages(nbPages));

			// Resulting SAX events (the generated FO) must be piped through to
			// FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Step 6: Start XSLT transformation and FOP processing
			transformer.transform(src, res);
			// this instruction did all the work : save the fo doc into a
			// pdf file

			} finally {
			out.close();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(pc, e.getMessage(),
					pc.props.getString("PRINT_ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	protected String foNS = "http://www.w3.org/1999/XSL/Format";
	protected String foxNS = "http://xmlgraphics.apache.org/fop/extensions";

	/**
	 * Create a Fo document with one page per stored svg page file.
	 */
	protected Document appendDocumentPages(int nbPages)
			throws ParserConfigurationException {
		Document foDoc = null;
		Element root = null, ele1 = null, ele2 = null, ele3 = null, ele4 = null;

		// create the DOM document representing the fo doc
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		foDoc = db.newDocument();

		root = foDoc.createElementNS(foNS, "fo:root");
		foDoc.appendChild(root);

		// Paper dimensions are in points, at 72 per inch. Example: 595 points becomes about 8.26
		// inches.
		double width = printPaper.getWidth() / 72.0;
		double height = printPaper.getHeight() / 72.0;
		double margin_width = 0.0;
		double margin_height = 0.0;

		/**
		 * create the <fo:layout-master-set> element
		 */
		ele1 = foDoc.createElementNS(foNS, "fo:layout-master-set");
		root.appendChild(ele1);

		ele2 = foDoc.createElementNS(foNS, "fo:simple-page-master");
		ele1.appendChild(ele2);
		ele2.setAttributeNS(null, "master-name", "MyName");
		ele2.setAttributeNS(null, "page-width", width + "in");
		ele2.setAttributeNS(null, "page-height", height + "in");
		ele2.setAttributeNS(null, "margin-top", 0.0 + "in");
		ele2.setAttributeNS(null, "margin-bottom", 0.0 + "in");
		ele2.setAttributeNS(null, "margin-left", 0.0 + "in");
		ele2.setAttributeNS(null, "margin-right", 0.0 + "in");

		ele3 = foDoc.createElementNS(foNS, "fo:region-body");
		ele2.appendChild(ele3);

		for (int i = 0; i < nbPages; i++) {
			ele1 = foDoc.createElementNS(foNS, "fo:page-sequence");
			root.appendChild(ele1);
			ele1.setAttributeNS(null, "master-reference", "MyName");

			ele2 = foDoc.createElementNS(foNS, "fo:flow");
			ele1.appendChild(ele2);
			ele2.setAttributeNS(null, "flow-name", "xsl-region-body");

			ele3 = foDoc.createElementNS(foNS, "fo:block");
			ele2.appendChild(ele3);

			ele4 = foDoc.createElementNS(foNS, "fo:external-graphic");
			ele3.appendChild(ele4);
			ele4.setAttributeNS(null, "content-width", (width - margin_width)
					+ "in");
			ele4.setAttributeNS(null, "content-height", (height - margin_height)
					+ "in");
			File file = new File(pc.userDir, "page" + i + ".svg");
			ele4.setAttributeNS(null, "src", file.getAbsolutePath());
		}

		return foDoc;
	}

	// /////////////////////////////////////////////////////////////
	// PRINT ///////////////////////////////////////////////////////

	/**
	 * Open the printing dialog
	 */
	public void print() {
		new PrintDialog(pc.getMainFrame());
	}

	/**
	 * The printing dialog. It contains the progress bar
	 */
	class PrintDialog extends JDialog {
		private JProgressBar progressBar;
		private JDialog dialog = this;
		private Thread printingThread;
		private PrinterJob printerJob;

		public PrintDialog(JFrame mainFrame) {
			super(mainFrame, "printing", true);
			progressBar = new JProgressBar();
			progressBar.setMinimum(1);
			progressBar.setMaximum(8);
			progressBar.setStringPainted(true);

			// open printer dialog
			printerJob = PrinterJob.getPrinterJob();
			MyBook book = new MyBook(printerJob, progressBar);
			printerJob.setPageable(book);
			boolean doPrint = printerJob.printDialog();

			if (doPrint) {
				// compare printer paper size and custom paper size and ask
				// confirm if they are not the same
				Paper printerPaper = printerJob.defaultPage().getPaper();
				// Asks for confirmation when either printer paper dimension differs from the
				// calendar paper by more than 10%.
				if ((Math
						.abs(printerPaper.getWidth() - printPaper.getWidth()) / printPaper
						.getWidth() > 0.1)
						|| (Math.abs(printerPaper.getHeight()
								- printPaper.getHeight()) / printPaper
								.getHeight() > 0.1)) {

					int val = JOptionPane
							.showConfirmDialog(
									pc,
									"Paper size chosen doesn't correspond. Do you want to continue?",
									"paper size problem",
									JOptionPane.OK_CANCEL_OPTION);
					// Closing the confirm dialog cancels too.
					if (val != JOptionPane.OK_OPTION)
						return;
				}

				// print pages in a different thread
				printingThread = new Thread() {
					// thread to execute print job
					public void run() {
						try {
							printerJob.print();
						}
						catch (PrinterException e) {
							JOptionPane.showMessageDialog(pc, e.getMessage(),
									pc.props.getString("PRINT_ERROR"),
									JOptionPane.ERROR_MESSAGE);
							e.printStackTrace();
						}
						finally {
							SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
						}
					}
				};

				try {
					printingThread.start();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// adjust components
				JPanel mainPanel = new JPanel();
				mainPanel.add(progressBar);
				setContentPane(mainPanel);

				setSize(300, 150);
				setLocationRelativeTo(mainFrame);
				setVisible(true);
			}
		}
	}

	class MyBook implements java.awt.print.Pageable {
		private PrinterJob pj;
		private PageFormat pageFormat;
		private MyPrintable myPrintable;

		public MyBook(PrinterJob pj, JProgressBar progressBar) {
			this.pj = pj;

			myPrintable = new MyPrintable(progressBar);

			this.pageFormat = pj.defaultPage();
			// change imageable area to "real" width (no margin)
			Paper printerPaper = pageFormat.getPaper();
			float width = (float) (printerPaper.getWidth());
			float height = (float) (printerPaper.getHeight());
			// The imageable area is set to the full sheet, so pages print without margins.
			printerPaper.setImageableArea(0, 0, width, height);
			pageFormat.setOrientation(PageFormat.PORTRAIT);
			pageFormat.setPaper(printerPaper);
			// important step !! modify the page format accordingly to printer
			// rules - this is necessary when both landscape and portrait can be
			// chosen
			pageFormat = pj.validatePage(pageFormat);
		}

		public int getNumberOfPages() {
			return 8;
		}

		public PageFormat getPageFormat(int pageIndex)
				throws IndexOutOfBoundsException {
			return pageFormat;
		}

		public Printable getPrintable(int pageIndex)
				throws IndexOutOfBoundsException {
			// One printable serves every page, so page selection is left to that object and is
			// based on pageIndex.
			return myPrintable;
		}
	}

	class MyPrintable extends MyPrintTranscoder implements Printable {
		public MyPrintable(JProgressBar progressBar) {
			super(progressBar);
			try {
				// The transcode order must match the file order in buildPDF, and the count must
				// equal getNumberOfPages (8). The sheets hold these month pairs: none/Feb,
				// none/Jan, Nov/Apr, Dec/Mar, Sep/Jun, Oct/May, Jul/Aug.
				transcode(new TranscoderInput(getCoverDoc()), null);
				transcode(new TranscoderInput(getPageDoc(-1, 1)), null);
				transcode(new TranscoderInput(getPageDoc(-1, 0)), null);
				transcode(new TranscoderInput(getPageDoc(10, 3)), null);
				transcode(new TranscoderInput(getPageDoc(11, 2)), null);
				transcode(new TranscoderInput(getPageDoc(8, 5)), null);
				transcode(new TranscoderInput(getPageDoc(9, 4)), null);
				transcode(new TranscoderInput(getPageDoc(6, 7)), null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////
	// fill a document with 2 month pages from pattern

	Document getCoverDoc() throws Exception {
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
		String uri = new File(monthTemplateFile).toURI().toString();
		Document docPattern = factory.createDocument(uri);

		Element racine = docPattern.getElementById("racine");
		double width = Double.parseDouble(racine.getAttribute("width"));
		double height = Double.parseDouble(racine.getAttribute("height"));
		// The sheet holds two template pages stacked vertically, so the height and viewBox are
		// doubled. Example: a 500x700 template becomes viewBox "0 0 500.0 1400.0".
		racine.setAttribute("height", 2 * height + "");
		racine.setAttribute("viewBox", "0 0 " + width + " " + (2 * height));

		// remove template content
		Node all = docPattern.getElementById("all");
		// The template's own content is removed so that only the imported halves remain. The
		// template must therefore contain an element with id "all".
		all.getParentNode().removeChild(all);

		CoverPanel coverPanel = new CoverPanel();
		coverPanel.update();
		Document doc1 = coverPanel.getSVGCanvas().getSVGDocument();
		Element all1 = doc1.getElementById("all");

		Element node1 = (Element) docPattern.importNode(all1, true);
		node1.setAttribute("transform", "translate(0," + height + ")");
		racine.appendChild(node1);

		return docPattern;
	}

	/**
	 * Pass -1 for topIndex or bottomIndex to leave that half empty. Otherwise the value is a month
	 * index from 0 to 11.
	 */
	Document getPageDoc(int topIndex, int bottomIndex) throws Exception {
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
		String uri = new File(monthTemplateFile).toURI().toString();
		Document docPattern = factory.createDocument(uri);

		Element racine = docPattern.getElementById("racine");
		double width = Double.parseDouble(racine.getAttribute("width"));
		double height = Double.parseDouble(racine.getAttribute("height"));
		racine.setAttribute("height", 2 * height + "");
		racine.setAttribute("viewBox", "0 0 " + width + " " + (2 * height));

		// remove template content
		Node all = docPattern.getElementById("all");
		all.getParentNode().removeChild(all);

		if (topIndex != -1) {
			PreviewPanel panel1 = new PreviewPanel();
			panel1.setMonth(topIndex);
			panel1.update();
			Document doc1 = panel1.getSVGCanvas().getSVGDocument();
			Element all1 = doc1.getElementById("all");

			Element node1 = (Element) docPattern.importNode(all1, true);
			// The top month is rotated 180 degrees about the point (width/2, height/2), so it
			// reads upside down in the upper half. This suits a folded, tent-style calendar page.
			node1.setAttribute("transform", "matrix(-1,0,0,-1," + width + ","
					+ height + ")");
			racine.appendChild(node1);
		}

		if (bottomIndex != -1) {
			PreviewPanel panel2 = new PreviewPanel();
			panel2.setMonth(bottomIndex);
			panel2.update();
			Document doc2 = panel2.getSVGCanvas().getSVGDocument();
			Element all2 = doc2.getElementById("all");

			Element node2 = (Element) docPattern.importNode(all2, true);
			// The bottom half is shifted down by one template height inside the doubled viewBox.
			node2.setAttribute("transform", "translate(0," + height + ")");
			racine.appendChild(node2);
		}

		return docPattern;
	}
}
