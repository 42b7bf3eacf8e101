/*
 * Builds a four-page wall calendar (a cover and three pages of four months each), previews it as
 * SVG in a tabbed pane, and sends it to a printer or a PDF file. Each page is rendered by loading
 * an SVG template file from disk with Batik and then filling elements found by id with the year,
 * images, labels, month names, day names and day numbers. Per-page settings are kept in four-slot
 * arrays indexed by page. setPageItem writes them, getPageItem reads them, and each edit
 * re-renders the page through previewPage. Printing renders all four pages up front in
 * MyPrintable. PDF export writes each page as an SVG file into pc.userDir on a worker thread, then
 * runs an XSL-FO document that references those files through FOP.
 */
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
import java.util.Calendar;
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
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class TemplateWall4M extends Template
{
	private PersonalCalendar pc;
	private boolean shortDayNames;
	private Paper paper;
	private String coverTemplateFile;
	private String monthTemplateFile;
	private String title = "PERSONAL CALENDAR";
	/**
	 * One entry per page index: 0 is the cover image and 1–3 are the month pages. The paths are
	 * relative, so File resolves them against the working directory.
	 */
	private String [] imageURLs = new String [] {"resources/images/finland/peche.jpg","resources/images/finland/peche.jpg","resources/images/finland/peche.jpg","resources/images/finland/peche.jpg"};
	/**
	 * Entries 1–3 fill the mainImageComment element of the month pages; the cover page uses the
	 * title field instead.
	 */
	private String [] imageComments = new String [] {"PERSONAL CALENDAR","","","" };
	/**
	 * For each page, true keeps the pubImage element and points it at the matching imagePubURLs
	 * entry, and false removes that element from the freshly loaded document.
	 */
	private boolean [] pubAdd = new boolean [] {true,true,true,true};
	private String [] imagePubURLs = new String [] {"resources/images/logos/mylogo.png","resources/images/logos/mylogo.png","resources/images/logos/mylogo.png","resources/images/logos/mylogo.png"};
	private JTabbedPane tabbedPane;
	/**
	 * Tab whose panel is currently attached. previewPage detaches it before building a new panel,
	 * so only one tab holds a rendered canvas at a time; the initial 1 matches no built panel, and
	 * setting that tab's component to null is harmless.
	 */
	private int selectedIndex = 1;
	
	public TemplateWall4M(PersonalCalendar pc, boolean shortDayNames, Paper paper, String coverTemplateFile, String monthTemplateFile)
	{
		super();
		this.pc = pc;
		this.shortDayNames = shortDayNames;
		this.paper = paper;
		this.coverTemplateFile = coverTemplateFile;
		this.monthTemplateFile = monthTemplateFile;

		// Build the GUI
		tabbedPane = new JTabbedPane();
		for (int i=0; i<4; i++)
		{
			tabbedPane.addTab(pc.props.getString(getPageNameKey(i)), null);
		}
		// The listener is attached after the tabs are added, so adding them triggers no rendering;
		// content appears only once previewPage runs.
		tabbedPane.addChangeListener(new MyChangeListener());

		setLayout(new BorderLayout());
		add("Center", tabbedPane);
	}
	
	public Dimension getPreferredSize()
	{
		// Height follows the paper's aspect ratio at a fixed width of 500; for example, a 600×900
		// paper gives ratio 1.5 and a 500×750 preference.
		double ratio = paper.getHeight() / paper.getWidth();
		return new Dimension(500, (int)(500 * ratio));
	}
	
	/**
	 * Rebuilds the preview on every tab selection. When previewPage itself selects a different
	 * tab, this listener fires and builds that page again in a nested call. Selecting the index
	 * that is already selected fires nothing, which ends the recursion.
	 */
	class MyChangeListener implements ChangeListener 
	{
		public void stateChanged(ChangeEvent ev) 
		{
			int i = tabbedPane.getSelectedIndex();
			previewPage(i);
		}
	}
	
	public int getPageCount()
	{
		return 4;
	}

	public boolean isDoubleSided()
	{
		return false;
	}
	
	/**
	 * The returned strings are property keys, looked up in pc.props for tab titles; an index
	 * outside 0–3 yields null.
	 */
	public String getPageNameKey(int pageIndex) 
	{
		switch(pageIndex)
		{
		case 0: return "COVER";
		case 1: return "JANUARY-APRIL";
		case 2: return "MAY-AUGUST";
		case 3: return "SEPTEMBER-DECEMBER";
		default:return null;
		}
	}
	
	/**
	 * Each call builds a fresh panel that reloads its template from disk, so earlier edits to a
	 * DOM never carry over. Month page i starts at month index 4*(i-1): tab 1 starts at 0, tab 2
	 * at 4 and tab 3 at 8, matching the page keys.
	 */
	public void previewPage(int i)
	{
		tabbedPane.setComponentAt(selectedIndex, null);
		if (i==0)
		{
			CoverPanel coverPanel = new CoverPanel();
			tabbedPane.setComponentAt(i, coverPanel);
			coverPanel.update();
		}
		else
		{
			PreviewPanel previewPanel = new PreviewPanel(i, 4*(i-1));
			tabbedPane.setComponentAt(i, previewPanel);
			previewPanel.update();
		}
		tabbedPane.setSelectedIndex(i);
		selectedIndex = i;
	}
	
	public int getSelectedPageIndex()
	{
		return selectedIndex;
	}
	
	public void setTabEnabled(int tabIndex, boolean enabled)
	{
		tabbedPane.setEnabledAt(tabIndex, enabled);
	}
	
	/**
	 * Every page exposes the same four items, backed by the same four-slot arrays.
	 */
	public int getPageItemCount(int pageIndex)
	{
		if (pageIndex==0)
			return 4;
		else
			return 4;
	}
	
	/**
	 * Only item 1 differs by page: the cover title on page 0 and a per-page image label elsewhere.
	 * An item index outside 0–3 falls through to null.
	 */
	public String getPageItemKey(int pageIndex, int itemIndex)
	{
		if (pageIndex==0)
		switch(itemIndex)
		{
		case 0: return "IMAGE_FILE";
		case 1: return "COVER_TITLE";
		case 2: return "PUB_REMOVE";
		case 3: return "PUB_FILE";
		}
		else
		switch(itemIndex)
		{
		case 0: return "IMAGE_FILE";
		case 1: return "IMAGE_LABEL";
		case 2: return "PUB_REMOVE";
		case 3: return "PUB_FILE";
		}
		return null;
	}
	
	public int getPageItemType(int pageIndex, int itemIndex)
	{
		if (pageIndex==0)
		switch(itemIndex)
		{
		case 0: return ITEM_IMAGE;
		case 1: return ITEM_TEXT;
		case 2: return ITEM_BOOLEAN;
		case 3: return ITEM_FACULT_IMAGE;
		}
		else
		switch(itemIndex)
		{
		case 0: return ITEM_IMAGE;
		case 1: return ITEM_TEXT;
		case 2: return ITEM_BOOLEAN;
		case 3: return ITEM_FACULT_IMAGE;
		}
		// Unknown item indices report ITEM_IMAGE rather than failing.
		return ITEM_IMAGE; //dummy
	}
	
	/**
	 * Boolean items arrive as text, and only the exact string "true" sets the flag; any other
	 * string clears it, and a null value for item 2 throws. The closing previewPage re-renders the
	 * edited page and also selects its tab.
	 */
	public void setPageItem(int pageIndex, int itemIndex, String value)
	{
		if (pageIndex==0)
		{
			switch(itemIndex)
			{
			case 0: imageURLs[pageIndex] = value; break;
			case 1: title = value; break;
			case 2: pubAdd[pageIndex] = value.equals("true"); break;
			case 3: imagePubURLs[pageIndex] = value; break;
			}
		}
		else
		{
			switch(itemIndex)
			{
			case 0: imageURLs[pageIndex] = value; break;
			case 1: imageComments[pageIndex] = value; break;
			case 2: pubAdd[pageIndex] = value.equals("true"); break;
			case 3: imagePubURLs[pageIndex] = value; break;
			}
		}
		previewPage(pageIndex);
	}
	
	/**
	 * Mirrors setPageItem; the flag is returned through String.valueOf, so "true" or "false"
	 * round-trips through setPageItem.
	 */
	public String getPageItem(int pageIndex, int itemIndex)
	{
		if (pageIndex==0)
			switch(itemIndex)
			{
			case 0: return imageURLs[pageIndex];
			case 1: return title;
			case 2: return String.valueOf(pubAdd[pageIndex]);
			case 3: return imagePubURLs[pageIndex];
			}
		else
			switch(itemIndex)
			{
			case 0: return imageURLs[pageIndex];
			case 1: return imageComments[pageIndex];
			case 2: return String.valueOf(pubAdd[pageIndex]);
			case 3: return imagePubURLs[pageIndex];
			}
		return null;
	}

	/**
	 * The dialog's constructor does all the work, including the blocking modal display.
	 */
	public void print()
	{
		new PrintDialog(pc.getMainFrame());
	}
	
	class PrintDialog extends JDialog 
	{
		private JProgressBar progressBar;
		private JDialog dialog = this;
		private Thread printingThread;
		private PrinterJob printerJob;
		
		public PrintDialog(JFrame mainFrame) 
		{
			super(mainFrame, "printing", true);
			
			progressBar = new JProgressBar();
			progressBar.setMinimum(1);
			progressBar.setMaximum(4);
			progressBar.setStringPainted(true);
			
			printerJob = PrinterJob.getPrinterJob();
			
			// Building the book builds MyPrintable, which renders all four pages at once, so this
			// cost is paid before the user confirms or cancels the print dialog.
			MyBook book = new MyBook(printerJob, progressBar);
			printerJob.setPageable(book);

			// If the user cancels, the constructor returns without showing this dialog or starting
			// a thread.
			boolean doPrint = printerJob.printDialog();

			if (doPrint) 
			{
				// printerJob.print runs off the event thread while setVisible below blocks in its
				// modal loop. The finally block runs even after the catch returns, so the dialog
				// is disposed on success and on failure.
				printingThread = new Thread()
				{
					public void run()
					{
						try
						{
							printerJob.print();
						}
						catch(PrinterException e)
						{
							JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
							e.printStackTrace();
							return;
						}
						finally
						{
							SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
						}
					}
				};
				
				try 
				{
					printingThread.start();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				JPanel mainPanel = new JPanel();
				mainPanel.add(progressBar);
				setContentPane(mainPanel);
				setSize(300, 150);
				setLocationRelativeTo(mainFrame);
				// Modal display blocks here until the worker's queued dispose runs.
				setVisible(true);
			}
		}
	}
	
	/**
	 * All pages share one PageFormat and one Printable; Printable.print receives the page index,
	 * so the single object must tell the pages apart by that index.
	 */
	class MyBook implements Pageable 
	{
		private PrinterJob pj;
		private PageFormat pageFormat;
		private MyPrintable myPrintable;
		
		public MyBook(PrinterJob pj, JProgressBar progressBar) 
		{
			this.pj = pj;
			myPrintable = new MyPrintable(progressBar);
			pageFormat = pj.defaultPage();
			Paper paper = pageFormat.getPaper();
			// The imageable area starts at the paper origin, so printer margins do not offset the
			// content; validatePage may then adjust the format to what the printer supports.
			paper.setImageableArea(0,0,594.9638061523438,842.031494140625);
			pageFormat.setOrientation(PageFormat.PORTRAIT);
			pageFormat.setPaper(paper);
			pageFormat = pj.validatePage(pageFormat);			
		}
		
		public int getNumberOfPages() 
		{
			return 4;
		}
		
		public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException 
		{
			return pageFormat;
		}
		
		public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException 
		{
			return myPrintable;
		}
	}
	
	/**
	 * Renders the pages in tab order: the cover first, then month pages starting at months 0, 4
	 * and 8. Only the month pages get the demo mark.
	 */
	class MyPrintable extends MyPrintTranscoder implements Printable
	{
		public MyPrintable(JProgressBar progressBar)
		{
			super(progressBar);
			// cover
			CoverPanel coverPanel = new CoverPanel();
			coverPanel.update();
			SVGDocument docCover = coverPanel.getSVGCanvas().getSVGDocument();
			transcode(new TranscoderInput(docCover), null);
			for(int i=0; i<3; i++)
			{
				PreviewPanel previewPanel = new PreviewPanel(i+1, 4*i);
				previewPanel.update();
				previewPanel.addDemoMark();
				SVGDocument doc = previewPanel.getSVGCanvas().getSVGDocument();
				transcode(new TranscoderInput(doc), null);
			}
		}
	}
	
	class CoverPanel extends JPanel
	{
		private MyJSVGCanvas svgCanvas;
		
		public CoverPanel()
		{
			svgCanvas = new  MyJSVGCanvas();
			svgCanvas.setBackground(this.getBackground());
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}
		public JSVGCanvas getSVGCanvas()
		{
			return svgCanvas;
		}
		/**
		 * Reloads the cover template on every call. Any exception, including a missing element id,
		 * is printed and leaves the canvas without the new document.
		 */
		public void update()
		{
			try
			{
				svgCanvas.removeListeners();
				svgCanvas.addListeners();

				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
				// The template path is resolved against the working directory.
				String uri = new File(coverTemplateFile).toURI().toString();
				Document doc = f.createDocument(uri);
				
				customizeDocument(doc);
				
	            SVGDocument svgdoc = (SVGDocument)doc;
	            svgCanvas.setSVGDocument(svgdoc);
	            repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		protected String xlinkNS = "http://www.w3.org/1999/xlink";
		/**
		 * Requires the template to contain the ids year, mainImage, title and pubImage;
		 * getElementById returns null for an absent id, and the following call then throws.
		 */
		void customizeDocument(Document doc) throws Exception
		{
			// year
			Element yearElt = doc.getElementById("year");
	        yearElt.setTextContent(""+pc.currYear);
	        
	        // main image
	        String imageFileName = imageURLs[0];
			if (imageFileName!=null)
			{
		        Element elt = doc.getElementById("mainImage");
		        File file = new File(imageFileName);
		        // The image reference is written as an absolute file URL, so it resolves wherever
		        // the template file lives.
		        URL url = file.toURL();
		        elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}
	        
	        // title
	        Element titleElt = doc.getElementById("title");
	        titleElt.setTextContent(title);
	        
	        // publishers
            Element eltPub = doc.getElementById("pubImage");
	        if(pubAdd[0])
	        {
	        	File file = new File(imagePubURLs[0]);
				URL url = file.toURL();
		        eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
	        }
	        else
	        {
	        	eltPub.getParentNode().removeChild(eltPub);
	        }
		}
	}

	/**
	 * Keeps the loaded DOM in doc so that addDemoMark can change it after update; update must run
	 * first, or doc is still null.
	 */
	class PreviewPanel extends JPanel
	{
		private int tabIndex;
		private int firstMonthIndex;
		private Document doc;
		private MyJSVGCanvas svgCanvas;
		
		public PreviewPanel(int tabIndex, int firstMonthIndex)
		{
			this.tabIndex = tabIndex;
			this.firstMonthIndex = firstMonthIndex;
			svgCanvas = new MyJSVGCanvas();
			svgCanvas.setBackground(this.getBackground());
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}
		public Document getDocument()
		{
			return doc;
		}
		public JSVGCanvas getSVGCanvas()
		{
			return svgCanvas;
		}
		public void update()
		{
			try
			{
				svgCanvas.removeListeners();
				svgCanvas.addListeners();

				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
				// Same URI construction as the cover.
				String uri = new File(monthTemplateFile).toURI().toString();
				doc = f.createDocument(uri);
				
				customizeDocument(tabIndex, firstMonthIndex);
				
	            SVGDocument svgdoc = (SVGDocument)doc;
	            svgCanvas.setSVGDocument(svgdoc);
	            repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		protected String xlinkNS = "http://www.w3.org/1999/xlink";
		/**
		 * Fills four month blocks whose element ids follow the patterns M{g}First, M{g}End,
		 * M{g}dayName{i} and M{g}L{row}C{col}, where g is the block 0–3. Day cells form a 6-row by
		 * 7-column grid.
		 */
		void customizeDocument(int tabIndex, int firstMonthIndex) throws Exception
		{
	        // main image
	        String imageFileName = imageURLs[tabIndex];
			if (imageFileName!=null)
			{
		        Element elt = doc.getElementById("mainImage");
		        File file = new File(imageFileName);
		        URL url = file.toURL();
		        elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
			}
	        
	        // main image comment
	        String mainImageComment = imageComments[tabIndex];
			if (mainImageComment!=null)
			{
				Element mainImageCommentElt = doc.getElementById("mainImageComment");
				mainImageCommentElt.setTextContent(imageComments[tabIndex]);
			}
	        
	        // publishers
            Element eltPub = doc.getElementById("pubImage");
	        if(pubAdd[tabIndex])
	        {
	        	File file = new File(imagePubURLs[tabIndex]);
				URL url = file.toURL();
		        eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
	        }
	        else
	        {
	        	eltPub.getParentNode().removeChild(eltPub);
	        }
			
			for(int g=0; g<4; g++)
			{
				// Block g shows month firstMonthIndex+g; for example, firstMonthIndex 8 gives
				// months 8 through 11.
				int monthIndex = firstMonthIndex+g;
				Month currMonth = new Month(pc.currYear, monthIndex);
				String monthName = pc.getMonthName(firstMonthIndex+g).toUpperCase();
				
				// month name: first letter, then the remaining letters spaced out
				Node nodeFirst = doc.getElementById("M"+g+"First");
				if (nodeFirst!=null)
					nodeFirst.setTextContent(monthName.substring(0,1));
				StringBuffer sb = new StringBuffer();
				for(int i=1; i<monthName.length(); i++)
				{
					sb.append(" "+monthName.charAt(i));
				}
				Node nodeEnd = doc.getElementById("M"+g+"End");
				if (nodeEnd!=null)
				{
					// Only the first text-node child of the end element is replaced, so its other
					// children are left as they are; if there is no text child, nothing changes.
					NodeList nodes = nodeEnd.getChildNodes();
					for(int j=0; j<nodes.getLength(); j++)
					{
						Node node = nodes.item(j);
						if (node.getNodeType() == Node.TEXT_NODE)
						{
							node.setNodeValue(sb.toString());
							break;
						}
					}
				}
				// day names
				for(int i=0; i<7; i++)
				{
					// Rotates the day names so that column 0 is the first day of the week; with
					// pc.firstDayOfWeek 2, column 0 takes name index 1 and column 6 wraps to index
					// 0.
					int index = ((pc.firstDayOfWeek-1) + i) %7;
					
					Element dayNameElt = doc.getElementById("M"+g+"dayName"+i);
					if (dayNameElt!=null)
					{
						dayNameElt.setTextContent(pc.getShortDayNames()[index]);
					}
				}
				int numOfDaysOfMonth = currMonth.getDaysInMonth();
				GregorianCalendar dayOne = new GregorianCalendar(currMonth.year, currMonth.index, 1);
				// DAY_OF_WEEK runs 1–7 starting at Sunday, so this gives 0–6. Subtracting the
				// week-start offset and wrapping negative values gives the column of day 1; for
				// example, a month starting on Sunday with firstDayOfWeek 2 gives -1+7=6, the last
				// column.
				int firstDayOfMonth = dayOne.get(Calendar.DAY_OF_WEEK)-1;
				int colOfFirstDayOfMonth = firstDayOfMonth - (pc.firstDayOfWeek-1);
				if (colOfFirstDayOfMonth < 0)
					colOfFirstDayOfMonth += 7;
				Month prevMonth = currMonth.add(-1);
				Month nextMonth = currMonth.add(1);

				int numOfDaysOfPrevMonth = prevMonth.getDaysInMonth();
				int row = 0;
				int col;

				// prev month days
				for(col=0; col<colOfFirstDayOfMonth; col++)
				{
					// Leading cells show the last days of the previous month; with 31 days there
					// and colOfFirstDayOfMonth 3, columns 0–2 get 29, 30 and 31.
					int day = col+numOfDaysOfPrevMonth-colOfFirstDayOfMonth+1;
					Day dayObj = new Day(prevMonth.year, prevMonth.index, day);
					
					Node node = doc.getElementById("M"+g+"L"+row+"C"+col);
					if (node!=null)
					{
						node.setTextContent(""+day);
					}
				}
				// month days
				for(int day=1; day<=numOfDaysOfMonth; day++)
				{
					if(col >= 7)
					{
						row++;
						col=0;
					}
					Day dayObj = new Day(currMonth.year, currMonth.index, day);
					
					Node node = doc.getElementById("M"+g+"L"+row+"C"+col);
					Element el = (Element)node;
					double x = Double.parseDouble(el.getAttributeNS(null,"x"));
					double y = Double.parseDouble(el.getAttributeNS(null,"y"));
					String style;
					// reset to normal day font color (if marked)
					Element elt = (Element)node;
					style = elt.getAttribute("style");
					style = style.replaceFirst("bebebe", "000000");
					elt.setAttribute("style", style);
					
					node.setTextContent(""+day);
					
					GregorianCalendar c = new GregorianCalendar(currMonth.year, currMonth.index, day);
					Date key = c.getTime();
					// GregorianCalendar gives local midnight, and Date equality compares
					// milliseconds, so only keys stored at that exact instant match. The stored
					// value must be a String because of the cast below.
					if(pc.markedDates.containsKey(key))
					{
						Element textObj = node.getParentNode().getOwnerDocument().createElementNS("http://www.w3.org/2000/svg", "svg:text");
	
						// The label is placed 37 units right and 20 down from the day cell's
						// anchor and right-aligned there. It is appended to the cell's parent as a
						// sibling of the cell.
						textObj.setAttributeNS(null, "x", ""+(x+37));
						textObj.setAttributeNS(null, "y", ""+(y+20));						
						textObj.setAttributeNS(null, "style", "font-size:8px;text-align:end;text-anchor:end;"+
									"line-height:125%;writing-mode:lr-tb;font-family:Constantia");
						textObj.setTextContent((String)pc.markedDates.get(key));
						node.getParentNode().appendChild(textObj);
					}
					col++;
				}
	
				// next month days
				int day=1;
				while(row<6)
				{
					if(col >= 7)
					{
						row++;
						col=0;
					}
					if(row>=6)
						break;
					Day dayObj = new Day(nextMonth.year, nextMonth.index, day);
					
					Node node = doc.getElementById("M"+g+"L"+row+"C"+col);
					if (node!=null)
					{
						node.setTextContent(""+day);
					}
					day++;
					col++;
				}
			}
		}
		
		/**
		 * Adds the watermark only when pc.isRegistered returns false. It needs update to have run
		 * and an element with id racine in the template.
		 */
		public void addDemoMark()
		{
			if (! pc.isRegistered())
			{
				Element racine = doc.getElementById("racine");
				Element demoElt = doc.createElementNS("http://www.w3.org/2000/svg", "svg:text");
				racine.appendChild(demoElt);
				demoElt.setAttribute("x","70");
				demoElt.setAttribute("y","830");
				demoElt.setAttribute("style","font-size:200;opacity:0.1;font-family:Constantia");
				StringBuffer txt = new StringBuffer("D");
				txt.append("E");
				txt.append("M");
				txt.append("O");
				demoElt.setTextContent(txt.toString());
			}
		}
	}
	
	/**
	 * A cancelled chooser does nothing; FileOutputStream later creates or truncates the chosen
	 * file.
	 */
	public void createPDF()
	{
		File pdffile = null;
		
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showSaveDialog(pc);
	    if (returnVal == JFileChooser.APPROVE_OPTION) 
	    {
	    	pdffile = fc.getSelectedFile();
		    
	    	new PDFDialog(pc.getMainFrame(), pdffile);
	    }
	}
	class PDFDialog extends JDialog 
	{
		private JProgressBar progressBar;
		private JDialog dialog;
		
		private Thread printingThread;
		
		public PDFDialog(JFrame mainFrame, File pdffile) 
		{
			super(mainFrame, "create PDF", true);
			
			dialog = this;
			
			// The close button does not dispose the dialog. CloseListener stops the worker, and
			// the dialog goes away only through the dispose queued in the worker's finally block.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener (new CloseListener());
			
			progressBar = new JProgressBar();
			progressBar.setMinimum(1);
			// The bar advances once per month page (1 to 3); the cover is written without a
			// progress update.
			progressBar.setMaximum(4);
			progressBar.setStringPainted(true);
			
			printingThread = new Thread()
			{
				public void run()
				{
					try
					{
						buildPDF(pdffile);
					}
					catch(Exception e)
					{
						System.err.println(e.getMessage());
						return;
					}
					finally
					{
						// Queued on the event thread, so it runs once the modal dialog is shown.
						SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
					}
				}
			};
			
			try 
			{
				printingThread.start();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			JPanel mainPanel = new JPanel();
			mainPanel.add(progressBar);
			setContentPane(mainPanel);
			setSize(300, 150);
			setLocationRelativeTo(mainFrame);
			setVisible(true);
		}
		
		/**
		 * Works in two phases: it writes page0.svg to page3.svg into pc.userDir, then builds an FO
		 * document that references those same file names and runs it through FOP. Any failure is
		 * reported in an error dialog, and the output file may be left partly written.
		 */
		public void buildPDF(File pdffile)
		{
			try
			{
				int nbPages = 0;
				
				// cover
				CoverPanel coverPanel = new CoverPanel();
				coverPanel.update();
				SVGDocument docCover = coverPanel.getSVGCanvas().getSVGDocument();
				
				// The post-increment numbers the cover page0 and the month pages page1–page3, and
				// leaves nbPages at 4 for buildDOMDocument.
				File file = new File(pc.userDir, "page"+(nbPages++)+".svg");
				System.out.println("file="+file);
				
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				OutputStream os = new FileOutputStream(file);
				xformer.transform(new DOMSource(docCover), new StreamResult(os));
				os.close();
				
				for(int i=0; i<3; i++)
				{
					PreviewPanel previewPanel = new PreviewPanel(i+1, 4*i);
					previewPanel.update();
					SVGDocument doc = previewPanel.getSVGCanvas().getSVGDocument();
					
					file = new File(pc.userDir, "page"+(nbPages++)+".svg");
					
					xformer = TransformerFactory.newInstance().newTransformer();
					os = new FileOutputStream(file);
					xformer.transform(new DOMSource(doc), new StreamResult(os));
					os.close();
					
					progressBar.setValue(i+1);
					progressBar.setString("page "+(i+1));

				}
				progressBar.setString("assembling...");
				
				// Step 1: Construct a FopFactory
		        FopFactory fopFactory = FopFactory.newInstance();

		        // Step 2: Set up output stream.
		        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		        // The output stream is closed in the finally block even when FOP fails partway.
		        OutputStream out = new FileOutputStream(pdffile);
		        try {
		        Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

		        // Step 3: Setup JAXP using identity transformer
		        TransformerFactory factory = TransformerFactory.newInstance();
		        Transformer transformer = factory.newTransformer(); // identity transformer

		        // Step 4: Setup input and output for XSLT transformation
		        Source src = new DOMSource(buildDOMDocument(nbPages));

		        // Resulting SAX events (the generated FO) must be piped through to FOP
		        Result res = new SAXResult(fop.getDefaultHandler());

		        // Step 5: Start XSLT transformation and FOP processing
		        transformer.transform(src, res);
		        } finally {
		        out.close();
		        }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}
		
		protected String foNS = "http://www.w3.org/1999/XSL/Format";
		protected String foxNS = "http://xmlgraphics.apache.org/fop/extensions";
		/**
		 * Namespace awareness is needed so that the elements are created in the FO namespace FOP
		 * reads. The document gets one page-sequence per written SVG page, each holding a single
		 * external graphic sized to the full page.
		 */
		private Document buildDOMDocument(int nbPages) throws ParserConfigurationException
		{
			Document foDoc = null;
			Element root = null;
			Element ele1 = null;
			Element ele2 = null;
			Element ele3 = null;
			Element ele4 = null;
			
			DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			foDoc = db.newDocument();
			
			root = foDoc.createElementNS(foNS,"fo:root");
			foDoc.appendChild(root);
			
			// Paper sizes are in points at 72 per inch; for example, 612 points become 8.5in.
			double width  = paper.getWidth() / 72.0;      //A4 210/25.4
			double height = paper.getHeight() / 72.0; //A4 297/25.4
			// With zero margins, each graphic's content size below equals the page size.
			double margin_width = 0.0;
			double margin_height = 0.0;

			// layout
			ele1 = foDoc.createElementNS(foNS,"fo:layout-master-set");
			root.appendChild(ele1);

			ele2 = foDoc.createElementNS(foNS,"fo:simple-page-master");
			ele1.appendChild(ele2);

			// Each page-sequence below selects this layout by referring to this master-name.
			ele2.setAttributeNS(null, "master-name", "MyName");
			ele2.setAttributeNS(null, "page-width", width+"in");
			ele2.setAttributeNS(null, "page-height", height+"in");
			ele2.setAttributeNS(null, "margin-top", "0.0in");
			ele2.setAttributeNS(null, "margin-bottom", "0.0in");
			ele2.setAttributeNS(null, "margin-left", "0.0in");
			ele2.setAttributeNS(null, "margin-right", "0.0in");

			ele3 = foDoc.createElementNS(foNS,"fo:region-body");
			ele2.appendChild(ele3);

			// pages
			for(int i=0; i<nbPages; i++)
			{
				ele1 = foDoc.createElementNS(foNS,"fo:page-sequence");
				root.appendChild(ele1);

				ele1.setAttributeNS(null, "master-reference", "MyName");

				ele2 = foDoc.createElementNS(foNS, "fo:flow");
				ele1.appendChild(ele2);
				ele2.setAttributeNS(null, "flow-name", "xsl-region-body");

				ele3 = foDoc.createElementNS(foNS, "fo:block");
				ele2.appendChild(ele3);

				ele4 = foDoc.createElementNS(foNS, "fo:external-graphic");
				ele3.appendChild(ele4);

				ele4.setAttributeNS(null, "content-width", (width - 2*margin_width)+"in");
				ele4.setAttributeNS(null, "content-height", (height-(2*margin_height))+"in");
				// The name must match the pattern buildPDF used when writing the page files.
				File file = new File(pc.userDir, "page"+i+".svg");
				ele4.setAttributeNS(null, "src", file.getAbsolutePath());
			}

			return foDoc;
		}
		
		/** stops PDF generation when the user closes the dialog */
		class CloseListener extends WindowAdapter 
		{
			public void windowClosing(WindowEvent e) 
			{
				printingThread.stop(); //cancel PDF generation
			}
		}
	}
}
