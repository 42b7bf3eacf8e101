/*
 * Builds, previews and exports a thirteen-page SVG calendar, a cover plus one page per month, from
 * three SVG templates and a font-definition file. The constructor parses the templates once.
 * customizeCover, customizeTop and customizeBottom each rebuild a working copy from those
 * originals and fill it in, leaving the result in a shared field that the caller reads straight
 * afterwards. The tab pane's listener calls previewPage, which composes one page into a preview
 * canvas. documentsToPrint composes fourteen full sheets, which buildPDF wraps in XSL-FO for FOP
 * and MyPrintable transcodes for the PrinterJob. Per-page user settings live in arrays indexed by
 * page: 0 for the cover and 1 to 12 for the months.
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
import java.io.IOException;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Class for a template (cover+interior) with a bottom part 
 * containing a month displayed as a calendar with successive weeks one after another. */
public class TemplateNotebook extends Template {
	/** Caller. */
	protected PersonalCalendar pc;
	/** Short day names choice. */ 
	protected boolean shortDayNames;
	/** Days off vertical-customizable choice. */
	protected boolean daysOffCustomizable;
	/** Paper choice for printing. */
	protected Paper printPaper;
		
	/** Width of preview area. */
	protected int previewWidth;
	/** Height of preview area. */
	protected int previewHeight;
	/** Fonts description file. */
	protected String fontsFile;
	/** Calendar grid parameters. */
	protected GridParameters gp;
	
	/** File for cover template. */
	protected String coverTemplateFile;
	/** File for top half page template. */
	protected String topTemplateFile;
	/** File for bottom half page template. */
	protected String bottomTemplateFile;

	/**
	 * Parser factory created in the constructor; it loads the font file and the three templates
	 * from file URIs.
	 */
	private SAXSVGDocumentFactory svgDocFactory;
	
	/**
	 * Parsed templates, left unchanged after the constructor apart from the font definitions
	 * appended once to the cover, so every customize call can start from a clean copy.
	 */
	private Document docCoverOrg, docTopOrg, docBottomOrg;
	/**
	 * Working copies rebuilt on each call of the matching customize method; callers read the field
	 * right after that call, so the customize call and the read belong together.
	 */
	private Document docCover, docTop, docBottom;
	/**
	 * Source of the element with id fontDefs, deep-copied into every composed document so its text
	 * can use the template fonts.
	 */
	private Document docFonts;
	/** Page width in pixels (90 dpi). */
	private double pxWidth;
	/** Page height in pixels (90 dpi). */
	private double pxHeight;
	
	/**
	 * SVG DOM implementation and namespace the customize methods use to create the empty documents
	 * that receive the template copies.
	 */
	private DOMImplementation impl;
	private String svgNS;
	/**
	 * XLink namespace for the xlink:href attributes that point image elements at local files.
	 */
	protected final String XLINKNS = "http://www.w3.org/1999/xlink";

	// model
	
	protected String title; // cover page title

	/**
	 * Main image per page, index 0 for the cover and 1 to 12 for January to December; paths are
	 * relative and are resolved against the working directory when a page is customized.
	 */
	protected String[] imageURLs = new String[]{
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
	"resources/images/finland/peche.jpg",
	};
	
	/**
	 * Caption per month page; index 0 receives the upper-cased application name in the
	 * constructor, but the cover itself reads title, not this entry.
	 */
	protected String[] imageComments = new String[]{
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	};

	/**
	 * Whether page i shows its logo; every entry starts false, and a false entry makes the
	 * customize methods remove the template's pubImage element.
	 */
	protected boolean[] pubAdd = new boolean[13];
	/**
	 * Logo path per page, used only when the matching pubAdd entry is true.
	 */
	protected String[] imagePubURLs = new String[]{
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
	"resources/images/logos/mylogo.png",
	};

	// view
	
	/** Tabbed pane for displaying pages. */
	protected JTabbedPane tabbedPane;
	/** Selected tab index. */
	protected int selectedIndex = 1;

	/** Constructor
	 * @param pc
	 * @param shortDayNames
	 * @param daysOffCustomizable
	 * @param printPaper
	 * @param previewWidth
	 * @param previewHeight
	 * @param coverTemplateFile
	 * @param topTemplateFile
	 * @param bottomTemplateFile
	 * @param fontsFile
	 * @param gp grid parameters
	 */
	public TemplateNotebook(PersonalCalendar pc, boolean shortDayNames, boolean daysOffCustomizable, Paper printPaper, 
			int previewWidth, int previewHeight, String coverTemplateFile, String topTemplateFile, String bottomTemplateFile, String fontsFile,
			GridParameters gp) {
		// Stores the settings, builds one tab per page with no component yet, and parses the font
		// file and the templates. Any IOException or DOMException while parsing is rethrown as a
		// RuntimeException, so construction fails instead of leaving null templates.
		this.pc = pc;
		this.shortDayNames = shortDayNames;
		this.daysOffCustomizable = daysOffCustomizable;
		this.printPaper = printPaper;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.coverTemplateFile = coverTemplateFile;
		this.topTemplateFile = topTemplateFile;
		this.bottomTemplateFile = bottomTemplateFile;
		this.fontsFile = fontsFile;
		this.gp = gp;
		
		// The cover title defaults to the application name from the resource properties,
		// upper-cased.
		title = pc.props.getString("APPLI_NAME").toUpperCase();
		imageComments[0] = title;

		impl = SVGDOMImplementation.getDOMImplementation();
		svgNS = "http://www.w3.org/2000/svg";

		tabbedPane = new JTabbedPane();
		// Tabs start empty; previewPage fills in a component only for the page being shown.
		for (int i = 0; i < 13; i++) {
			tabbedPane.addTab(pc.props.getString(getPageNameKey(i)), null);
		}
		
		// Display page in tabbedPane
				tabbedPane.addChangeListener(new MyChangeListener());
				setLayout(new BorderLayout());
				add("Center", tabbedPane);
				
		//////////
		
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			// Document docOrg
			svgDocFactory = new SAXSVGDocumentFactory(parser);
			String uri; 
			try {
				// Get fonts
				uri = new File(fontsFile).toURI().toString();
				// The fonts must be parsed before the cover template, because their fontDefs
				// element is copied into it just below.
				docFonts = svgDocFactory.createDocument(uri);
				
				// Get cover template
				uri = new File(coverTemplateFile).toURI().toString();
				docCoverOrg = svgDocFactory.createDocument(uri);

				// Inject fonts in "Cover" template svg 
		         Element defElt = docFonts.getElementById("fontDefs");
		         // importNode with deep=true copies the whole definitions subtree. Appending it to
		         // the original means every later cover copy already carries the fonts, while top
		         // and bottom pages get theirs only when composed.
		         Element nodeDefs = (Element)docCoverOrg.importNode(defElt, true);
		         docCoverOrg.getDocumentElement().appendChild(nodeDefs);

		         // Get top template
		         uri = new File(topTemplateFile).toURI().toString();
				docTopOrg = svgDocFactory.createDocument(uri);

				// Get bottom template
				uri = new File(bottomTemplateFile).toURI().toString();
				docBottomOrg = svgDocFactory.createDocument(uri);
				
		         double ptWidth = printPaper.getWidth(); // a4=595
				double ptHeight = printPaper.getHeight(); // a4=842.
				// Paper sizes are in points (1/72 inch); multiplying by 90/72 gives pixels at 90
				// dpi, so A4 at 595 by 842 points becomes 743.75 by 1052.5 px.
				pxWidth = ptWidth * 90/72.;
				pxHeight = ptHeight * 90/72.;

			} catch (DOMException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
	}

	/** Returns desirable size of canvas for SVG. */
	public Dimension getPreferredSize() {
		// The preview size is fixed by the constructor arguments, not by the paper size.
		return new Dimension(previewWidth, previewHeight);
	}

	/** State changed event on tabbedPane. */
	class MyChangeListener implements ChangeListener {
		/** State changed event handler.
		 * @param ev ChangeEvent */
		public void stateChanged(ChangeEvent ev) {
			// Rendering happens on every tab change, including the change that previewPage itself
			// triggers through setSelectedIndex.
			int i = tabbedPane.getSelectedIndex();
		    previewPage(i);
		}	
	}
	
	/** Gets the number of pages for this template */
	public int getPageCount() { return 13; }

	/** Gets the name key of a page.
	 * @param i page number
	 */
	public String getPageNameKey(int i) {
		// Page 0 is the cover and pages 1 to 12 map to month keys in calendar order; any other
		// index yields null.
		switch (i) {
		case 0: return "COVER";
		case 1: return "JANUARY"; 
		case 2: return "FEBRUARY"; 
		case 3: return "MARCH"; 
		case 4: return "APRIL"; 
		case 5: return "MAY";
		case 6: return "JUNE"; 
		case 7: return "JULY"; 
		case 8: return "AUGUST"; 
		case 9: return "SEPTEMBER"; 
		case 10: return "OCTOBER"; 
		case 11: return "NOVEMBER"; 
		case 12: return "DECEMBER"; 
		}
		return null;
	}
	
	/**
	 * Last page passed to previewPage; it starts at 1 before any preview is shown.
	 */
	public int getSelectedPageIndex() { return selectedIndex; }
	
	public void setTabEnabled(int index, boolean b) {
		tabbedPane.setEnabledAt(index, b);
	}
	
	/**
	 * The cover and the month pages both expose four editable items: image, text, logo switch and
	 * logo file.
	 */
	public int getPageItemCount(int page) { 
		if (page == 0) return 4;
		else return 4; 
	}
	public String getPageItemKey(int page, int line) {
		if (page == 0) {
			switch (line) { 
			case 0: return "IMAGE_FILE"; 
			case 1: return "COVER_TITLE"; 
			case 2: return "PUB_REMOVE"; 
			case 3: return "PUB_FILE"; 
		} }
		else {
			switch (line) {
			case 0: return "IMAGE_FILE"; 
			case 1: return "IMAGE_LABEL"; 
			case 2: return "PUB_REMOVE"; 
			case 3: return "PUB_FILE"; 
		} }
		return null;
	}

	/**
	 * Lines outside 0 to 3 fall back to ITEM_IMAGE.
	 */
	public int getPageItemType(int page, int line) { 
		if (page == 0) {
		switch (line) {
			case 0: return ITEM_IMAGE; 
			case 1: return ITEM_TEXT; 
			case 2: return ITEM_BOOLEAN; 
			case 3: return ITEM_FACULT_IMAGE; 
		} }
		else {
			switch (line) {
			case 0: return ITEM_IMAGE; 
			case 1: return ITEM_TEXT; 
			case 2: return ITEM_BOOLEAN; 
			case 3: return ITEM_FACULT_IMAGE; 
		} }
		return ITEM_IMAGE; 
	}


	public void setPageItem(int page, int line, String text) {
		if (page == 0) {
			switch (line) {
				case 0: imageURLs[page] = text; break;
				case 1: title = text; break;
				case 2: pubAdd[page] = text.equals("true"); break;
				case 3: imagePubURLs[page] = text; break;
			} }
		else {
			switch (line) {
			case 0: imageURLs[page] = text; break;
			case 1: imageComments[page] =  text; break;
			case 2: pubAdd[page] = text.equals("true"); break;
			case 3: imagePubURLs[page] = text; break;
		} }
		previewPage(page);
	}
	
	/**
	 * Mirror of setPageItem: it reads the same arrays and turns the logo switch into "true" or
	 * "false"; an unknown line returns null.
	 */
	public String getPageItem(int page, int line) { 
		String res = null; 
		if (page == 0) {
			switch (line) {
				case 0: res = imageURLs[page]; break;
				case 1: res = title; break;
				case 2: res = pubAdd[page] +""; break;
				case 3: res = imagePubURLs[page]; break;
		} }
		else {
			switch (line) {
			case 0: res = imageURLs[page]; break;
			case 1: res = imageComments[page]; break;
			case 2: res = pubAdd[page] +""; break;
			case 3: res = imagePubURLs[page]; break;
		} }
		return res;
		
	}


	/** Preview a page.
	 * @param i page number
	 */
	public void previewPage(int i) {
		// Detaches the previous page's panel so that only the shown tab holds an SVG canvas, then
		// builds a fresh panel for page i. Month pages take a zero-based month, so page 3 renders
		// monthIndex 2, March.
		tabbedPane.setComponentAt(selectedIndex, null);
        if (i == 0) {
        	// Cover
        	CoverPreviewPanel coverPanel = new CoverPreviewPanel();
        	tabbedPane.setComponentAt(i, coverPanel);
        	coverPanel.update();
        } else {
        	// Calendar page
        	PagePreviewPanel previewPanel = new PagePreviewPanel();
        	previewPanel.setMonth(i-1); 
        	tabbedPane.setComponentAt(i, previewPanel);
        	previewPanel.update();
        } 
		// setSelectedIndex notifies MyChangeListener only when the selection changes; the listener
		// then calls back into this method with the same index, where the selection already
		// matches and no further event fires.
		tabbedPane.setSelectedIndex(i);
		// Recorded after selecting, so the next call knows which tab's panel to clear.
		selectedIndex = i;
	}

	/** Cover preview panel. Displays cover page in tabbed pane. */ 
	class CoverPreviewPanel extends JPanel {
		/**
		 * Canvas showing the composed cover; a new panel and canvas are made for every preview.
		 */
		private MyJSVGCanvas svgCanvas;

		public CoverPreviewPanel() {
			super();
			// Implements SVG canvas in panel
			svgCanvas = new MyJSVGCanvas(); 
			// Matching the canvas background to the panel keeps the area around the page the same
			// colour as the tab.
			svgCanvas.setBackground(getBackground());

			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}
		
		public JSVGCanvas getSVGCanvas() { return svgCanvas; }
		
		/** Updates cover view. */
		public void update() {
	        // Rebuilds docCover from the template, then composes a page-sized SVG holding the
	        // fonts and the cover group and hands it to the canvas. Any failure is only printed,
	        // leaving the panel without a new document.
	        try {
	            svgCanvas.removeListeners();
	            svgCanvas.addListeners();

				// ///////////////////////////////////////////////////////
				// Customize cover template
				// Text fields customized directly

				customizeCover();

				// ///////////////////////////////////////////////////////
				// All
				DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
				String svgNS = "http://www.w3.org/2000/svg";
				Document docAll = impl.createDocument(svgNS, "svg", null);

				Element svgRoot = docAll.getDocumentElement();
				svgRoot.setAttribute("version", "1.2");

		        svgRoot.setAttributeNS(null, "id", "racine");
		        svgRoot.setAttributeNS(null, "width", pxWidth + "");
		        svgRoot.setAttributeNS(null, "height", pxHeight + "");
		        svgRoot.setAttributeNS(null, "viewBox", "0 0 " + pxWidth + " " + pxHeight);

		        // Inject fonts
		         Element defElt = docFonts.getElementById("fontDefs");
		         Element nodeDefs = (Element)docAll.importNode(defElt, true);
		         svgRoot.appendChild(nodeDefs);
		         
				// Cover
				Element all = docCover.getElementById("all");
				Element node1 = (Element) docAll.importNode(all, true);
				// The preview shifts the cover group down by a quarter page, whereas getCoverDoc
				// shifts it by half a page on the printed sheet.
				node1.setAttribute("transform", "translate(0,"+(pxHeight/4)+")");
				svgRoot.appendChild(node1);

				// ///////////////////////////////////////////////////////

				// Display
				svgCanvas.setDocument(docAll);
				repaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Page preview panel. Displays months pages in tabbed pane. */ 
	class PagePreviewPanel extends JPanel {
		/** Month index number (first month = 0). */
		private int monthIndex;
		protected String photo;
		private MyJSVGCanvas svgCanvas;

		public PagePreviewPanel() {
			super();
			// Implements SVG canvas in panel
			svgCanvas = new MyJSVGCanvas();
			svgCanvas.setBackground(getBackground());
			svgCanvas.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			add("Center", svgCanvas);
		}
		
		/** Sets panel month index number (first month = 0). */
		public void setMonth(int i) { monthIndex = i; }
		
		/** Updates calendar view. */
		public void update() {
			// Fills docTop and docBottom for monthIndex and stacks them in one SVG with an 80 px
			// band between them, marked by a dashed line. It writes that SVG to currPage.svg in
			// the user directory, then shows it; errors are printed and abort the render.
			try {
				// /////////////////////////////////////////////////////////
				// customize document template
				// Place month's datas
				svgCanvas.removeListeners();
				svgCanvas.addListeners();
				
				customizeTop(monthIndex);
				customizeBottom(monthIndex);

				// ///////////////////////////////////////////////////////
				// All
				int AXISHEIGHT = 80;
				
				DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
				String svgNS = "http://www.w3.org/2000/svg";
				Document docAll = impl.createDocument(svgNS, "svg", null);

				Element svgRoot = docAll.getDocumentElement();
				svgRoot.setAttribute("version", "1.2");

		        svgRoot.setAttributeNS(null, "id", "racine");
		        svgRoot.setAttributeNS(null, "width", pxWidth + "");
		        // The preview is taller than the sheet by AXISHEIGHT: with A4, 1052.5 + 80 =
		        // 1132.5 px.
		        svgRoot.setAttributeNS(null, "height", (pxHeight+AXISHEIGHT) + "");
		        svgRoot.setAttributeNS(null, "viewBox", "0 0 " + pxWidth + " " + (pxHeight+AXISHEIGHT));

		        // Inject fonts
		         Element defElt = docFonts.getElementById("fontDefs");
		         Element nodeDefs = (Element)docAll.importNode(defElt, true);
		         svgRoot.appendChild(nodeDefs);
		         
		         // Top
				Element allTop = docTop.getElementById("all");
				Element nodeTop = (Element) docAll.importNode(allTop, true);
				nodeTop.setAttribute("transform", "translate(0,0)");
				svgRoot.appendChild(nodeTop);

				// Axis
				Element axisElt = docAll.createElementNS(svgNS, "path");
				// The dashed line sits in the middle of the extra band, at pxHeight/2 + 40, which
				// is 566.25 px for A4.
				axisElt.setAttribute("d", "M 0,"+(pxHeight/2+AXISHEIGHT/2)+" L "+pxWidth+","+(pxHeight/2+AXISHEIGHT/2)); 
				axisElt.setAttribute("style","fill:none;fill-rule:evenodd;stroke:#aaaaaa;stroke-width:6;stroke-linecap:butt;stroke-linejoin:miter;stroke-miterlimit:4;stroke-dasharray:24.00000058, 12.00000029, 6.00000015, 12.00000029;stroke-dashoffset:0;stroke-opacity:1");
				svgRoot.appendChild(axisElt);
				
				// Bottom
				Element allBottom = docBottom.getElementById("all");
				Element nodeBottom = (Element) docAll.importNode(allBottom, true);
				
				// The bottom half starts after half a page plus the whole band, 526.25 + 80 =
				// 606.25 px for A4, so neither half overlaps the line.
				nodeBottom.setAttribute("transform", "translate(0,"+(pxHeight/2+AXISHEIGHT)+")");
				svgRoot.appendChild(nodeBottom);

				// created an identity transformer
				TransformerFactory xformFactory = TransformerFactory.newInstance();
				Transformer idTransform = xformFactory.newTransformer();
				idTransform.setOutputProperty(OutputKeys.INDENT, "yes");
				idTransform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				// created a source object from the initial tree
				Source input = new DOMSource(docAll);
				// pretty print the output
				File file = new File(pc.userDir, "currPage.svg");
				OutputStream os = new FileOutputStream(file);
				Result output = new StreamResult(os);
				idTransform.transform(input, output);
				os.close();
				
				// ///////////////////////////////////////////////////////

				// Display
				svgCanvas.setDocument(docAll);
		        
				repaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}
	
	/**
	 * Fills docCover from a fresh deep copy of the cover template: the current year, the main
	 * image, the title and the logo. The template must hold elements with ids year, title and
	 * pubImage, which are used without null checks; mainImage is looked up only when imageURLs[0]
	 * is not null.
	 */
	void customizeCover() throws Exception {

		// Duplicate org
		docCover = impl.createDocument(svgNS, "svg", null);
		// The new document comes with an empty root svg element; it is replaced by a deep import
		// of the template root, so the copy keeps the template's own attributes and ids.
		docCover.removeChild(docCover.getDocumentElement());
		docCover.appendChild(docCover.importNode(docCoverOrg.getDocumentElement(), true));

		// Year information
		Element yearElt = docCover.getElementById("year");
		System.out.println("pc.currYear="+pc.currYear+", yearElt="+yearElt);
		yearElt.setTextContent(pc.currYear+"");
		
		String imageFileName = getPageItem(0, 0);
		if (imageFileName != null) {
			Element elt = docCover.getElementById("mainImage");
			// Spaces in filename are encoded into %20
			File file = new File(imageFileName);
			// File.toURL resolves the path against the working directory.
			URL url = file.toURL();
			// Setting the attribute in the XLink namespace is what links the SVG image element to
			// the file.
			elt.setAttributeNS(XLINKNS, "xlink:href" , url.toString());
		}
		
		Element titleElt = docCover.getElementById("title");
		titleElt.setTextContent(title);
		
		// Pub
		Element eltPub = docCover.getElementById("pubImage");
		if (pubAdd[0]) {
			// Spaces in filename are encoded into %20
			File file = new File(imagePubURLs[0]);
			URL url = file.toURL();
			eltPub.setAttributeNS(XLINKNS, "xlink:href" , url.toString());
		}
		else {
			// Remove element
			// Removing the element rather than leaving it hides the logo. This throws if the
			// template has no pubImage element.
			eltPub.getParentNode().removeChild(eltPub);
		}
	}

	/** Customizes top page.
	 * 
	 * @param monthIndex index (0=jan, etc.)
	 * @throws Exception
	 */
	void customizeTop(int monthIndex) throws Exception {
		// Insert month information (photo, comment) 
		int index = monthIndex+1;

		// Duplicate org
		docTop = impl.createDocument(svgNS, "svg", null);
		// Same copy step as in customizeCover; starting from docTopOrg each time keeps the
		// previous month's image and caption from carrying over.
		docTop.removeChild(docTop.getDocumentElement());
		docTop.appendChild(docTop.importNode(docTopOrg.getDocumentElement(), true));

		// index converts the zero-based month to the page index used by the item arrays, so
		// monthIndex 0 reads page 1.
		String imageFileName = getPageItem(index, 0);
		if (imageFileName != null) {
			Element elt = docTop.getElementById("mainImage");
			// Spaces in filename are encoded into %20
			File file = new File(imageFileName);
			URL url = file.toURL();
			elt.setAttributeNS(XLINKNS, "xlink:href" , url.toString());
		}
		
		// An empty caption still replaces the template text; only null skips it.
		String mainImageComment = getPageItem(index, 1);
		if (mainImageComment != null) {
			Element mainImageCommentElt = docTop.getElementById("mainImageComment");
			mainImageCommentElt.setTextContent(mainImageComment);
		}
	}
	
	/** Customizes bottom page.
	 * 
	 * @param monthIndex index (0=jan, etc.)
	 * @throws Exception
	 */
	void customizeBottom(int monthIndex) throws Exception {
		// Copies the bottom template and sets the year, the logo, the spaced month name and the
		// weekday headers, optionally removing weekday rectangles. It then appends six rows of
		// dates (neighbouring months in DATESTYLE0, the month itself in DATESTYLE1) plus wrapped
		// markings to the element with id all. Positions and styles come from gp.
		Month currMonth = new Month(pc.currYear, monthIndex );

		int index = monthIndex+1;

		// Duplicate org
		docBottom = impl.createDocument(svgNS, "svg", null);
		docBottom.removeChild(docBottom.getDocumentElement());
		docBottom.appendChild(docBottom.importNode(docBottomOrg.getDocumentElement(), true));

		Element svgRoot = docBottom.getDocumentElement();
		svgRoot.setAttribute("version", "1.2");

		// All date and marking text elements are appended to this node, so the template must
		// contain an element with id all.
		Node all = docBottom.getElementById("all");

		// Year information
		Element yearElt = docBottom.getElementById("year");
		// The year element is optional in this template, unlike in the cover.
		if (yearElt != null) yearElt.setTextContent(pc.currYear+"");
		
		// Pub
		Element eltPub = docBottom.getElementById("pubImage");
		// Unlike the cover, the logo file is read through getPageItem, which returns
		// imagePubURLs[index].
		if (pubAdd[index]) {
			// Spaces in filename are encoded into %20
			File file = new File(getPageItem(index, 3));
			URL url = file.toURL();
			eltPub.setAttributeNS(XLINKNS, "xlink:href" , url.toString());
		}
		else {
			// Remove element
			eltPub.getParentNode().removeChild(eltPub);
		}
		
		// Month name: first letter, then the remaining letters spaced out
		String monthName = pc.getMonthName(currMonth.index).toUpperCase();
		// Example: JANUARY puts "J" in monthName1 and " A N U A R Y" in monthName2, each remaining
		// letter preceded by a space.
		docBottom.getElementById("monthName1").setTextContent(monthName.substring(0, 1));
		
		StringBuffer sb = new StringBuffer();
		for (int i=1; i < monthName.length(); ++i) { 
			sb.append(" " + monthName.charAt(i));
		}
		// Replacing only the first text node leaves any other children of monthName2 in place.
		NodeList nodes = docBottom.getElementById("monthName2").getChildNodes();
		for (int j=0; j < nodes.getLength(); j++) {
			Node node = nodes.item(j);
			// Only the first text node is replaced
			if (node.getNodeType() == Node.TEXT_NODE) {
				node.setNodeValue(sb.toString());
				break;
			}
		}
		
		// Week day names
		for (int i = 0; i < 7; i++) {
			// Column i shows entry (i + firstDayOfWeek − 1) mod 7 of the name arrays; with
			// firstDayOfWeek 2, column 0 gets entry 1 and column 6 gets entry 0.
			int idx = (i + pc.firstDayOfWeek - 1) % 7;
			// Element may be absent, depending on the template
			Element dayNameElt = docBottom.getElementById("dayName"+i);
			if (dayNameElt != null) dayNameElt.setTextContent(shortDayNames ? pc.getShortDayNames()[idx] : pc.getDayNames()[idx]);
		}

		// Weekend customizable: keep the rectangles of days 0 and 6 only
		if (daysOffCustomizable) {
			// Columns map to GregorianCalendar weekdays minus one, so entries 0 and 6 are Sunday
			// and Saturday. Every other column loses its rectM rectangle, so the template must
			// define rectM for each column that gets removed.
			for (int i = 0; i < 7; i++) {
				int idx = (i + pc.firstDayOfWeek - 1) % 7;
				if (idx != 0 && idx != 6) {
					Element rectElt = docBottom.getElementById("rectM"+i);
					rectElt.getParentNode().removeChild(rectElt);
				}
			}
		}
		
		// Fill date and marks
		int numOfDaysOfMonth = currMonth.getDaysInMonth();

		GregorianCalendar dayOne = new GregorianCalendar(currMonth.year, currMonth.index, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 for Sunday through 6 for
		// Saturday.
		int firstDayOfMonth = dayOne.get(GregorianCalendar.DAY_OF_WEEK) - 1;

		// Column of the 1st, wrapped into 0 to 6: with weeks starting Monday (firstDayOfWeek 2)
		// and a month starting on Sunday, 0 − 1 = −1 becomes column 6.
		int colOfFirstDayOfMonth = firstDayOfMonth - (pc.firstDayOfWeek - 1);
		if (colOfFirstDayOfMonth < 0) {
			colOfFirstDayOfMonth += 7;
		}

		// Previous and next months
		Month prevMonth = currMonth.add(-1);
		Month nextMonth = currMonth.add(1);
		// Needed to number the leading cells that belong to the previous month.
		int numOfDaysOfPrevMonth = prevMonth.getDaysInMonth();

		int row = 0;
		int col; 

		// Prev month
		for (col = 0; col < colOfFirstDayOfMonth; col++) {
			// Counts back from the last day of the previous month: with the 1st in column 3 and a
			// 31-day previous month, columns 0, 1 and 2 show 29, 30 and 31.
			int day = col + numOfDaysOfPrevMonth - colOfFirstDayOfMonth + 1;
			Day d = new Day(prevMonth.year, prevMonth.index, day);
			// Cell position is the grid origin plus column and row steps from gp; all cells in a
			// row share one baseline.
			double x = gp.getDATEX0() + col * gp.getDATEDX();
			double y = gp.getDATEY0() + row * gp.getDATEDY();
			Element textElt = docBottom.createElementNS("http://www.w3.org/2000/svg", "text");
			textElt.setAttribute("x", x+"");
			textElt.setAttribute("y", y+"");
			textElt.setAttribute("style", gp.getDATESTYLE0());
			textElt.setTextContent( day+"");
			all.appendChild(textElt);
		}
		// col continues from where the previous-month loop stopped, so day 1 lands in
		// colOfFirstDayOfMonth; a full row wraps to the next one before the day is placed.
		for (int day = 1; day <= numOfDaysOfMonth; day++) {
			// New line
			if (col >= 7) {
				row++;
				col = 0;
			}
			Day d = new Day(currMonth.year, currMonth.index, day);
			double x = gp.getDATEX0() + col * gp.getDATEDX();
			double y = gp.getDATEY0() + row * gp.getDATEDY();

			// Date text element
			Element textElt = docBottom.createElementNS("http://www.w3.org/2000/svg", "text");
				textElt.setAttribute("x", x+"");
				textElt.setAttribute("y", y+"");
				textElt.setAttribute("style", gp.getDATESTYLE1());
				textElt.setTextContent(day+"");
				all.appendChild(textElt);

			// Markings
			GregorianCalendar c = new GregorianCalendar(currMonth.year, currMonth.index, day);
			Date key = c.getTime();
			// Markings are looked up by the Date at local midnight of that day, so keys in
			// pc.markedDates match only if they were built the same way.
			if (pc.markedDates.containsKey(key)) {
				String value = (String) pc.markedDates.get(key);
				// Words are split on whitespace or hyphens, so hyphens do not appear in the
				// printed marking.
				String[] words = value.split("\\s|-");

				// Wraps markings
				StringBuffer wrapped = new StringBuffer();
				// n counts characters on the current line, and a break (~) goes in before a word
				// once n already exceeds MAXLETTERS, so a line can run past the limit by its last
				// word. With MAXLETTERS 10, "Team meeting at noon" becomes "Team meeting" and "at
				// noon".
				int n = 0;
				for (int i = 0; i < words.length; i++) {
					if (n > gp.getMAXLETTERS()) {
						wrapped.append("~");
						n = 0;
					} else {
						if (n > 0) {
							wrapped.append(" ");
							n++;
						}
					}
					wrapped.append(words[i]);
					n += words[i].length();
				}
				// Split wrapped string
				String[] lines = wrapped.toString().split("~");
				// Print wrapped string
				y -= gp.getINTERLI() * lines.length;
				for (int i = 0; i < lines.length; i++) {
					Element text = docBottom.createElementNS("http://www.w3.org/2000/svg", "text");
					text.setTextContent(lines[i]);

					text.setAttribute("x", (x + gp.getMDX())+"");
					text.setAttribute("y", (y + gp.getMDY())+"");
					text.setAttribute("style", gp.getMARKSTYLE());

					all.appendChild(text);

					y += gp.getINTERLI();
				}
			}
			// The column advances after placing the day; wrapping to a new row happens at the top
			// of the next iteration.
			col++;
		}
		
		// Following month

		int day = 1;
		// Fills the remaining cells with the next month, so the grid always has six rows of seven,
		// 42 cells. A 28-day February starting in column 0 fills rows 0 to 3, then gets days 1 to
		// 14 of March in rows 4 and 5.
		while (row < 6) {
			// New line
			if (col >= 7) {
				row++;
				col = 0;
			}

			// Stop after the sixth row
			if (row >= 6) break;

			Day d = new Day(nextMonth.year, nextMonth.index, day);
			double x = gp.getDATEX0() + col * gp.getDATEDX();
			double y = gp.getDATEY0() + row * gp.getDATEDY();
			Element textElt = docBottom.createElementNS("http://www.w3.org/2000/svg", "text");
			textElt.setAttribute("x", x+"");
			textElt.setAttribute("y", y+"");
			textElt.setAttribute("style", gp.getDATESTYLE0());
			textElt.setTextContent(day+"");
			all.appendChild(textElt);

			day++;
			col++;
		}
	}
	
	/** Add a visible demo mark in the document.
	 * @param docAll
	 * @param svgRoot svg root element
	 * @throws Exception
	 */
	public void addDemoMark(Document docAll, Node svgRoot) throws Exception {
		// Only when pc.isRegistered() is false, appends a large, faint text at x 50 and three
		// quarters down the sheet, 789.375 px on A4. getPageDoc calls it on the svg root, outside
		// the group it may invert, so the mark is never rotated.
		if (!pc.isRegistered()) {
			Element demoElt = docAll.createElementNS("http://www.w3.org/2000/svg", "svg:text");
			svgRoot.appendChild(demoElt);
			demoElt.setAttribute("x", "50");
			demoElt.setAttribute("y", pxHeight*3./4.+"");
			demoElt.setAttribute("style", "font-size:200px;fill-opacity:0.2;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia");
			StringBuffer txt = new StringBuffer("D");
			txt.append("E");
			txt.append("M");
			txt.append("O");
			demoElt.setTextContent(txt.toString()); 
		}
	}

	// ///////////////////////////////
	// Build complete document for PDF export or printing
	//
	/** Returns all documents for PDF or printing device. */
	public Document[] documentsToPrint() {
		// Lays out fourteen sheets: the cover, then pairs whose top and bottom indexes are
		// zero-based months k and 12 − k, the odd sheet turned upside down; −1 leaves a half
		// empty. docs[3] shows February's photo over December's grid, rotated, and docs[4] the
		// reverse. January's photo and grid sit alone on docs[1] and docs[2], and July's share
		// docs[13]. Any failure is rethrown as a RuntimeException.
		Document[] docs = new Document[14];
		try { 
			docs[0] = getCoverDoc();
			docs[1] = getPageDoc(0, -1, true);
			docs[2] = getPageDoc(-1, 0, false);
			docs[3] = getPageDoc(1, 11, true);
			docs[4] = getPageDoc(11, 1, false);
			docs[5] = getPageDoc(2, 10, true);
			docs[6] = getPageDoc(10, 2, false);
			docs[7] = getPageDoc(3, 9, true);
			docs[8] = getPageDoc(9, 3, false);
			docs[9] = getPageDoc(4, 8, true);
			docs[10] = getPageDoc(8, 4, false);
			docs[11] = getPageDoc(5, 7, true);
			docs[12] = getPageDoc(7, 5, false);
			docs[13] = getPageDoc(6, 6, true);
		}catch(Exception e) {throw new RuntimeException(e);} 
		return docs;
	}
	
	/** Prints the calendar. */
	public void print() {
		// Everything from the printer dialog to the modal progress window happens inside the
		// PrintDialog constructor, which returns only when printing ends or is cancelled.
		new PrintDialog(pc.getMainFrame());
	}

	/** Generates PDF. */
	public void createPDF() {
		// A cancelled save dialog does nothing; otherwise PDFDialog runs the export and blocks
		// until it finishes.
		File pdffile = null;
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showSaveDialog(pc);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			pdffile = fc.getSelectedFile();
			new PDFDialog(pc.getMainFrame(), pdffile);
		}
	}
	
	/** PDF generation modal dialog. */
		 class PDFDialog extends JDialog {
				/**
				 * Advanced by buildPDF from the worker thread, one step per sheet.
				 */
				private JProgressBar progressBar;
				/**
				 * Kept so the anonymous Runnable can dispose of this dialog.
				 */
				private JDialog dialog = this;
				/**
				 * Worker that runs buildPDF; it starts before the dialog is shown, so the modal
				 * setVisible call does not hold it up.
				 */
				private Thread printingThread;

			public PDFDialog(JFrame mainFrame, final File pdffile) {
				super(mainFrame, "create PDF", true);
				// The close button does not close the window; CloseListener stops the worker
				// instead, and the worker's finally block then disposes of the dialog.
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		         addWindowListener(new CloseListener());

				// Create a modal dialog with a progress bar
				progressBar = new JProgressBar();
				progressBar.setMinimum(1);
				progressBar.setMaximum(15); 
				progressBar.setStringPainted(true);

				// Manage starting/Stopping
				printingThread = new Thread() { 
					public void run() {
						try {
							// buildPDF reports its own errors; this catch only logs what escapes
							// it.
							buildPDF(pdffile, progressBar);
						} catch (Exception e) {
							System.err.println(e.getMessage());
						} finally {
							// Queued on the event thread, so it runs once the modal dialog is shown.
							SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
						}
					}
				};
				try {
					printingThread.start();
				} 
				catch(Exception e) {
					JOptionPane.showMessageDialog(null, "Error during printing preparation.\nThe most probable cause is that your picture files are too big.\n" +
							"Try to print page by page or decrease the resolution of your images.");
					e.printStackTrace();
				}

				JPanel mainPanel = new JPanel(new BorderLayout());
				mainPanel.add("Center", progressBar);
				mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
				setContentPane(mainPanel);
				setSize(300,100);
				setLocationRelativeTo(mainFrame);
				// Modal: the constructor blocks here until the worker's finally block disposes of
				// the dialog.
				setVisible(true);
			}
			class CloseListener extends WindowAdapter {
					 public void windowClosing(WindowEvent e) {
				    	 	printingThread.stop();
					     }
			}
		 }
		 
		 // Namespaces
		 protected String foNS = "http://www.w3.org/1999/XSL/Format"; 
		 protected String foxNS ="http://xmlgraphics.apache.org/fop/extensions";
		 
		 /** Creates a PDF from current calendar settings.
		  * @param pdffile
		  * @param progressBar
		  */
		 protected void buildPDF(File pdffile, JProgressBar progressBar) {
			 // Builds an XSL-FO tree: one simple-page-master with the paper size in inches and
			 // zero margins, then a page-sequence for each sheet, whose block holds that sheet's
			 // SVG as an instream-foreign-object. FOP then renders the tree to pdffile through an
			 // identity transform into its SAX handler. Any failure is printed and shown in an
			 // error dialog.
			 int progressIndex = 0; 
		 	try {
				// Root doc
				Document foDoc = null;
				Element root = null;
				
				// Temp nodes for depth
				Element ele1 = null;
				Element ele2 = null;
				Element ele3 = null;
				Element ele4 = null;
 
				// Create doc
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				foDoc = db.newDocument();

				// root element
				root = foDoc.createElementNS(foNS,"fo:root");
				foDoc.appendChild(root);

				// layout-master-set
				double width  = printPaper.getWidth()/72.; // in inches
				double height = printPaper.getHeight()/72.;
				// A4 : 8.26 x 11.7
				double margin_width = 0., margin_height = 0.;
				ele1 =  foDoc.createElementNS(foNS,"fo:layout-master-set");
				root.appendChild(ele1);

				// page master
				ele2  =  foDoc.createElementNS(foNS,"fo:simple-page-master");
				ele1.appendChild(ele2);
				// Every page-sequence below refers to this master by the name MyName, so the two
				// strings must match.
				ele2.setAttributeNS(null,"master-name","MyName");
				ele2.setAttributeNS(null,"page-width", width+"in");	
				ele2.setAttributeNS(null,"page-height",height+"in");
				ele2.setAttributeNS(null,"margin-top",     "0.0in");
				ele2.setAttributeNS(null,"margin-bottom",  "0.0in");
				ele2.setAttributeNS(null,"margin-left",    "0.0in");
				ele2.setAttributeNS(null,"margin-right",   "0.0in");
				
				// region-body for SVG file
				ele3 =  foDoc.createElementNS(foNS,"fo:region-body");
				ele2.appendChild(ele3);

				// Get pages
				Document[] toPrint = documentsToPrint();
				// Each sheet becomes its own page-sequence, so every SVG starts on a new page.
				for (int i = 0; i < toPrint.length; i++) {

					// page-seq 
					ele1 =  foDoc.createElementNS(foNS,"fo:page-sequence");
					root.appendChild(ele1);
					ele1.setAttributeNS(null,"master-reference","MyName");
					
					// Flow
					ele2 =  foDoc.createElementNS(foNS,"fo:flow");
	             	ele1.appendChild(ele2);
					ele2.setAttributeNS(null,"flow-name","xsl-region-body");

					// Block
					ele3 =  foDoc.createElementNS(foNS,"fo:block");
					ele2.appendChild(ele3);
										
					// "foreign object" the SVG content   
					ele4 =  foDoc.createElementNS(foNS,"fo:instream-foreign-object");
					ele3.appendChild(ele4);

					// SVG document
					Element e = (Element) foDoc.importNode(toPrint[i].getDocumentElement(), true);
					// Giving the SVG root a width and height in inches makes it fill the page,
					// while its viewBox in 90 dpi pixels scales the drawing to fit.
					e.setAttribute("width", width+"in");
					e.setAttribute("height", height+"in");
					ele4.appendChild(e);
					
					// progress
					progressBar.setValue(++progressIndex);
					progressBar.setString(pc.props.getString("PAGE") + " " + progressIndex);
				}
				
				progressBar.setString(pc.props.getString("ASSEMBLING"));

				// Create pdf
				FopFactory fopFactory = FopFactory.newInstance();
				FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
				// The output stream is closed in the finally block below whether or not FOP
				// succeeds.
				OutputStream out = new FileOutputStream(pdffile);
				try {
				Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

	            // Identity transform
	            TransformerFactory factory = TransformerFactory.newInstance();
	            Transformer transformer = factory.newTransformer(); // no xslt 
	            // Make input and output for fop	            
	            Source src = new DOMSource(foDoc);
	            // Streaming the FO DOM as SAX events into FOP's default handler is what drives the
	            // PDF rendering.
	            Result res = new SAXResult(fop.getDefaultHandler());
	            transformer.transform(src, res);
		        
		        } finally {
		        out.close();
		        }
			}catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
			
		 }
		 
		 /** Dialog for printing. */
		  class PrintDialog extends JDialog {
						/**
						 * Handed to MyBook and from there to the base class of MyPrintable.
						 */
						private JProgressBar progressBar;
						private JDialog dialog = this;
						private Thread printingThread; 
						private PrinterJob printerJob;
						
						/**
						 * Builds the Pageable first, so all fourteen sheets are composed and
						 * transcoded before the system print dialog appears. If the user confirms,
						 * it checks the printer's default paper against printPaper and runs
						 * printerJob.print on a worker thread behind a modal progress dialog.
						 */
						public PrintDialog(final JFrame mainFrame) {
							super(mainFrame, "printing", true); 
							// Create a modal dialog with a progress bar
							progressBar = new JProgressBar();
							progressBar.setMinimum(1);
							progressBar.setMaximum(14); 
							progressBar.setStringPainted(true);
							printerJob = PrinterJob.getPrinterJob();
							MyBook book = new MyBook(printerJob, progressBar);
							printerJob.setPageable(book); 
							boolean doPrint = printerJob.printDialog();
							if (doPrint) {
								Paper printerPaper = printerJob.defaultPage().getPaper();
								// A warning appears when width or height differs by more than 10
								// percent: US Letter at 612 by 792 against A4 at 595 by 842
								// differs by about 2.9 and 5.9 percent, so it prints without
								// asking.
								if (Math.abs(printerPaper.getWidth()-printPaper.getWidth())/printPaper.getWidth() > .1 ||
										Math.abs(printerPaper.getHeight()-printPaper.getHeight())/printPaper.getHeight() > .1) {
									int val= JOptionPane.showConfirmDialog(pc, "Paper size chosen doesn't correspond. Do you want to continue?", "paper size problem", JOptionPane.OK_CANCEL_OPTION);
									// Closing the confirm dialog cancels too.
									if (val != JOptionPane.OK_OPTION) return;
								}
								// Manage starting/Stopping
								printingThread = new Thread() {
									public void run() {
										try {
											// Runs off the event thread so the modal dialog can
											// show progress; the finally block closes the dialog
											// whether printing succeeded or failed.
											printerJob.print();
										} catch (PrinterException e) {
											JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
											e.printStackTrace();
										} finally {
											SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
										}
									}
								};
								try { printingThread.start(); } catch(Exception e) {e.printStackTrace();}

								JPanel mainPanel = new JPanel(new BorderLayout());
								mainPanel.add("Center", progressBar);
								mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
								setContentPane(mainPanel);
								setSize(300,100);
								setLocationRelativeTo(mainFrame);
								// Blocks until the worker disposes of the dialog.
								setVisible(true);
							}}
					 }

		  /** Book to print in setPageable method of PrinterJob. */
		  class MyBook implements Pageable { 
				private PrinterJob pj;
		    private PageFormat pageFormat;
				private MyPrintable myPrintable;
				
		    /**
		     * Starts from the printer's default page, widens the imageable area to the whole sheet
		     * and forces portrait, then lets validatePage adjust the format to what the driver
		     * accepts; the validated format serves every page.
		     */
		    public MyBook(PrinterJob pj, JProgressBar progressBar) {
		    		this.pj = pj; 
		    		
		    		// Create a printable that loops its progress on pages
		    		myPrintable = new MyPrintable(progressBar);
		    		
		    		// Get the default page format, create a paper
		    		pageFormat = pj.defaultPage();
		    		// getPaper returns a copy, so the zero-margin area takes effect only once
		    		// setPaper stores it back.
		    		Paper printerPaper = pageFormat.getPaper();
		    		float width = (float) printerPaper.getWidth();
		    		float height = (float) printerPaper.getHeight();

		    		// Define your paper : zero margins. 1/72 inch
		    		printerPaper.setImageableArea(0.0f, 0.0f, width, height);
		    		
		    		// Set up the pageFormat (portrait)
		    		pageFormat.setOrientation(PageFormat.PORTRAIT);
		    		pageFormat.setPaper(printerPaper);

		    		// Verify that printer driver accepts your new pageFormat.
		    		// It can translate your settings to the nearest acceptable
		    		// parameters
		    		pageFormat = pj.validatePage(pageFormat);
		    	}
		    
		    /**
		     * Matches the fourteen sheets of documentsToPrint; every index gets the same format
		     * and the same MyPrintable, and the printing system passes the index to its print
		     * method.
		     */
		    public int getNumberOfPages() { return 14; }
				public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException { return pageFormat; }
				public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException { return myPrintable; }
		    
		  }

		  /** Printable for printing calendar. */
		  class MyPrintable extends MyPrintTranscoder implements Printable {
		  
			/**
			 * Composes the fourteen sheets and passes each to transcode with no output as soon as
			 * the book is created. A failure is printed and ends the loop, leaving the remaining
			 * sheets untranscoded.
			 */
			public MyPrintable(JProgressBar progressBar) {
	    	  		super(progressBar);

		    	 // Get pages and transcode
	    	  try {
		    		Document[] toPrint = documentsToPrint();
		    		for (int i = 0; i < toPrint.length; i++) transcode(new TranscoderInput(toPrint[i]), null);
		    } catch(Exception e) {e.printStackTrace();}
	      }
		  
		  }
 
	  ////////////////
	  // Compute full document for printing (full sheet)
	  //
	  Document getCoverDoc() throws Exception {
			// All
			DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
			// Full-sheet cover for export: the fonts plus the customized cover group moved down by
			// half a page, so on A4 it starts at 526.25 px.
			String svgNS = "http://www.w3.org/2000/svg";
			Document docAll = impl.createDocument(svgNS, "svg", null);

			Element svgRoot = docAll.getDocumentElement();
			svgRoot.setAttribute("version", "1.2");

	        svgRoot.setAttributeNS(null, "id", "racine");
	        svgRoot.setAttributeNS(null, "width", pxWidth + "");
	        svgRoot.setAttributeNS(null, "height", pxHeight + "");
	        svgRoot.setAttributeNS(null, "viewBox", "0 0 " + pxWidth + " " + pxHeight);

			// Inject fonts
			Element defElt = docFonts.getElementById("fontDefs");
			Element nodeDefs = (Element) docAll.importNode(defElt, true);
			svgRoot.appendChild(nodeDefs);

			// Cover
			customizeCover();
			Element eltCover = docCover.getElementById("all");
			Element nodeCover = (Element) docAll.importNode(eltCover, true);
			nodeCover.setAttribute("transform", "translate(0,"+(pxHeight/2)+")");
			svgRoot.appendChild(nodeCover);
			
			return docAll;
		}

	  
	  /** Returns SVG document for calendar page including top and bottom.
	   * @param topIndex
	   * @param bottomIndex
	   * @param inverted special for duplex impression
	   * @return document
	   * @throws Exception
	   */
	  Document getPageDoc(int topIndex, int bottomIndex, boolean inverted) throws Exception {
			// All
			DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
			// Composes one printed sheet inside a single group: the top half from customizeTop in
			// its own position, a dashed line at mid-height, and the bottom half from
			// customizeBottom moved down half a page. An index of −1 leaves that half empty but
			// keeps the line.
			String svgNS = "http://www.w3.org/2000/svg";
			Document docAll = impl.createDocument(svgNS, "svg", null);

			Element svgRoot = docAll.getDocumentElement();
			svgRoot.setAttribute("version", "1.2");

	        svgRoot.setAttributeNS(null, "id", "racine");
	        svgRoot.setAttributeNS(null, "width", pxWidth + "");
	        svgRoot.setAttributeNS(null, "height", pxHeight + "");
	        svgRoot.setAttributeNS(null, "viewBox", "0 0 " + pxWidth + " " + pxHeight);

			// Inject fonts
			Element defElt = docFonts.getElementById("fontDefs");
			Element nodeDefs = (Element) docAll.importNode(defElt, true);
			svgRoot.appendChild(nodeDefs);

			// Gives a big group element
			Element allElt = docAll.createElementNS(svgNS, "g");
			svgRoot.appendChild(allElt);

			// Add top (if some months are displayed)
			if (topIndex != -1) {
				customizeTop(topIndex);
				Element allTop = docTop.getElementById("all");
				Element nodeTop = (Element) docAll.importNode(allTop, true);
				allElt.appendChild(nodeTop);
			}
			
			// Axis
			Element axisElt = docAll.createElementNS("http://www.w3.org/2000/svg", "svg:path");
			axisElt.setAttribute("d", "M 0,"+(pxHeight/2)+" L "+pxWidth+","+(pxHeight/2)); 
			axisElt.setAttribute("style","fill:none;fill-rule:evenodd;stroke:#aaaaaa;stroke-width:6;stroke-linecap:butt;" +
					"stroke-linejoin:miter;stroke-miterlimit:4;stroke-dasharray:24.00000058, 12.00000029, " +
					"6.00000015, 12.00000029;stroke-dashoffset:0;stroke-opacity:1");
			allElt.appendChild(axisElt); 
			
			// Add bottom  
			if (bottomIndex != -1) {
				customizeBottom(bottomIndex);
				Element allBottom = docBottom.getElementById("all");
				Element nodeBottom = (Element) docAll.importNode(allBottom, true);
				nodeBottom.setAttribute("transform", "translate(0,"+(pxHeight/2)+")");
				allElt.appendChild(nodeBottom);
			}

			// Called before the inversion and on svgRoot rather than the group, so the mark stays
			// upright.
			addDemoMark(docAll, svgRoot);
			
			if (inverted) {
				// matrix(−1,0,0,−1,W,H) maps (x, y) to (W − x, H − y), a half turn about the page
				// centre. On A4 the top-left corner moves to (743.75, 1052.5), so the top half
				// ends up at the bottom, upside down.
				allElt.setAttribute("transform", "matrix(-1,0,0,-1,"+pxWidth+","+pxHeight+")");
			}
			
			return docAll;
		}
}
