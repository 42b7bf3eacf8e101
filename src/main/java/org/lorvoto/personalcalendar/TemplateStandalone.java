/*
 * Lays out a calendar of a cover and twelve month pages from SVG templates with Batik, shows one
 * page at a time in a tabbed preview, and outputs the year as eight double-height sheets, either
 * as a PDF through FOP or to a printer. The constructor parses the fonts, cover and page templates
 * once. customizeCover and customizePage then copy a pristine template into docCover or docPage
 * and fill in the year, images, texts and date grid from the per-page values that setPageItem
 * stores in parallel 13-slot arrays. The preview panels, getCoverDoc and getPageDoc each wrap
 * those customized copies in a new svg root, along with the fontDefs element from the fonts
 * document. documentsToPrint fixes which months share each sheet, and buildPDF and the printing
 * classes both consume that list on a worker thread behind a modal progress dialog.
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

/**
 * Page index 0 is the cover and 1 to 12 are January to December throughout; customizePage,
 * setMonth and documentsToPrint take month indices instead, which are page index minus one.
 */
public class TemplateStandalone extends Template {
    /**
     * Read throughout for the current year, strings looked up by key through props, day and month
     * names, the first weekday, the marked dates and the parent component for dialogs.
     */
    protected PersonalCalendar pc;
    /**
     * Chooses between pc.getShortDayNames() and pc.getDayNames() for the dayName0 to dayName6
     * headers.
     */
    protected boolean shortDayNames;
    /**
     * When true, customizePage deletes the rectM rectangles of the five weekday columns, so only
     * the weekend columns keep theirs.
     */
    protected boolean daysOffCustomizable;

    /**
     * Target paper; its size in points drives every derived dimension and the paper mismatch check
     * before printing.
     */
    protected Paper printPaper;

    /**
     * Size reported by getPreferredSize.
     */
    protected int previewWidth;
    protected int previewHeight;
  
    /**
     * Paths of SVG files parsed once in the constructor; the fonts file must define an element
     * with id fontDefs.
     */
    protected String coverTemplateFile;
    protected String pageTemplateFile;
    protected String fontsFile;
    /**
     * Supplies the grid origin, cell steps, date and mark styles, wrap width, mark offsets and
     * line spacing that customizePage uses to place text.
     */
    protected GridParameters gp;
    /**
     * Batik parser for the three template files; customizePage creates its own parser for
     * empty.svg.
     */
    private SAXSVGDocumentFactory svgDocFactory; 
    /**
     * Parsed templates, which are only read after construction, apart from the fontDefs copy
     * appended to the cover; each customize call deep-copies them, so edits never accumulate
     * across previews.
     */
    private Document docCoverOrg;
    private Document docPageOrg;
    /**
     * Result of the latest customizeCover or customizePage call; each call replaces it, so callers
     * must import what they need before customizing another page.
     */
    private Document docCover;
    private Document docPage;
    private Document docFonts;
    /**
     * Paper size in three units, set in the constructor: points as Paper gives them, inches at 72
     * pt per inch, and SVG pixels at 90 per inch, e.g. 612 pt gives 8.5 in and 765 px.
     */
    private double pxWidth;
    private double pxHeight;
    private double ptWidth;
    private double ptHeight;
    private double inWidth;
    private double inHeight;
  
    /**
     * SVG DOM implementation and namespace used to create docCover and the generated text
     * elements.
     */
    private DOMImplementation impl;
    private String svgNS;
    /**
     * Cover title; it starts as the upper-cased APPLI_NAME string and is edited through item 1 of
     * page 0.
     */
    protected String title;
    /**
     * Main image path per page, indexed by page index; imageComments holds each month page's
     * caption, item 1 of that page.
     */
    protected String[] 
        imageURLs = new String[] {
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
            "resources/images/finland/peche.jpg"
    },
    imageComments = new String[] {"","","","","","","","","","","","",""}; 
    
    /**
     * Whether each page shows its logo; all entries start false, so every pubImage element is
     * removed until item 2 of that page is set to true.
     */
    protected boolean[] pubAdd = new boolean[13];
    /**
     * Logo image path per page, applied only when the matching pubAdd entry is true.
     */
    protected String[] imagePubURLs = new String[] {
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
        "resources/images/logos/mylogo.png"
    }; 
    /**
     * One tab per page; only the tab previewed last holds a panel, and the others hold null.
     */
    protected JTabbedPane tabbedPane;
    /**
     * Tab whose panel was installed last; previewPage clears that tab before filling the new one.
     * It starts at 1, January.
     */
    protected int selectedIndex = 1;
    
    /**
     * Stores the settings, creates the 13 tabs and parses the templates; DOM and IO failures are
     * rethrown unchecked, so a template that cannot be read aborts construction.
     */
    public TemplateStandalone(
        PersonalCalendar pc,
        boolean shortDayNames,
        boolean daysOffCustomizable, Paper printPaper,
        int previewWidth, int previewHeight,
        String coverTemplateFile,
        String pageTemplateFile,
        String fontsFile,
        GridParameters gp
    ) {
        this.pc = pc;
        this.shortDayNames = shortDayNames;
        this.daysOffCustomizable = daysOffCustomizable;
      
        this.printPaper = printPaper;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        
        this.coverTemplateFile = coverTemplateFile;
        this.pageTemplateFile = pageTemplateFile;
        this.fontsFile = fontsFile;
        this.gp = gp;

        impl = SVGDOMImplementation.getDOMImplementation();
        svgNS = "http://www.w3.org/2000/svg";
        
        // The upper-cased application name, looked up in pc.props, becomes the default cover
        // title.
        title = pc.props.getString("APPLI_NAME").toUpperCase();
        imageComments[0] = title;

        tabbedPane = new JTabbedPane();
        for (int i = 0 ; i < 13 ; i++) {
            // Tab titles use the same keys that getPageNameKey returns; each tab starts with no
            // component until it is previewed.
            tabbedPane.addTab(pc.props.getString(getPageNameKey(i)), null);
        }
        // The listener is added only after all tabs exist, so the selection changes caused by
        // addTab do not trigger previews.
        tabbedPane.addChangeListener(new MyChangeListener());
        
        title = pc.props.getString("APPLI_NAME").toUpperCase();

        imageComments[0] = title;
        
        // The tabbed pane fills the whole area of this component.
        setLayout(new BorderLayout());
        add("Center",tabbedPane);
        
        //load graphics
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        svgDocFactory = new SAXSVGDocumentFactory(parser); 
        
        try {
            //Build fonts Document
            String uri = new File(fontsFile).toURI().toString();

            docFonts = svgDocFactory.createDocument(uri);

            //Build Cover Document
            uri = new File(coverTemplateFile).toURI().toString();

            docCoverOrg = svgDocFactory.createDocument(uri);
            // The fonts document's fontDefs element is deep-copied into the cover template's root,
            // so every copy that customizeCover makes carries it.
            Element defElt = docFonts.getElementById("fontDefs");
            Element nodeDefs = (Element) docCoverOrg.importNode(defElt,true);
            docCoverOrg.getDocumentElement().appendChild(nodeDefs);

            //Build Page Document
            uri = new File(pageTemplateFile).toURI().toString();

            docPageOrg = svgDocFactory.createDocument(uri);

            ptWidth = printPaper.getWidth();   // size in points (1pt = 1/72 in)
            ptHeight = printPaper.getHeight(); // size in points
            inWidth = printPaper.getWidth()/72.0;   // size in inch
            inHeight = printPaper.getHeight()/72.0; // size in inch
            // SVG user units at 90 px per inch, i.e. points × 90 / 72; for example, an A4 width of
            // 595.28 pt gives 744.1 px.
            pxWidth = ptWidth*90/72.0;    
            pxHeight = ptHeight*90/72.0;  
            

        }
        catch (DOMException e) {
            throw new RuntimeException(e);
        }     
        catch (IOException e) {
            throw new RuntimeException(e);
        }     



    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(previewWidth, previewHeight);
    }

    /**
     * Rebuilds the preview whenever the selected tab changes, whether from a user click or from
     * previewPage itself.
     */
    class MyChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent ev) {
            int pageIndex = tabbedPane.getSelectedIndex();
            previewPage(pageIndex);
        }
    }

    @Override
    public int getPageCount() {
        return 13;
    }

    /**
     * Maps a page index to the property key for its tab title; any index outside 0 to 12 gives
     * null.
     */
    @Override
    public String getPageNameKey(int pageIndex) {
        switch (pageIndex) {
        case 0 : return "COVER";
        case 1 : return "JANUARY";
        case 2 : return "FEBRUARY";
        case 3 : return "MARCH";
        case 4 : return "APRIL";
        case 5 : return "MAY";
        case 6 : return "JUNE";
        case 7 : return "JULY";
        case 8 : return "AUGUST";
        case 9 : return "SEPTEMBER";
        case 10 : return "OCTOBER";
        case 11 : return "NOVEMBER";
        case 12 : return "DECEMBER";
        }
        return null;
    }

    /**
     * Index of the page previewed last, 1 before any preview.
     */
    @Override
    public int getSelectedPageIndex() {
        return selectedIndex;
    }

    @Override
    public void setTabEnabled(int tabIndex, boolean enabled) {
        tabbedPane.setEnabledAt(tabIndex, enabled);
    }

    /**
     * Every page has four editable items; on the cover, item 1 is the title instead of a caption,
     * as getPageItemKey shows.
     */
    @Override
    public int getPageItemCount(int pageIndex) {
        if (pageIndex == 0) {
            return 4;
        } else {
            return 4;
        }
    }

    /**
     * Item keys: 0 main image, 1 cover title or month caption, 2 logo on/off flag, 3 logo image;
     * any other item index gives null.
     */
    @Override
    public String getPageItemKey(int pageIndex, int itemIndex) {
        if (pageIndex==0) {
            switch (itemIndex) {
            case 0 : return "IMAGE_FILE";
            case 1 : return "COVER_TITLE";
            case 2 : return "PUB_REMOVE";
            case 3 : return "PUB_FILE";
            }
        }
        else {
            switch (itemIndex) {
            case 0 : return "IMAGE_FILE";
            case 1 : return "IMAGE_LABEL";
            case 2 : return "PUB_REMOVE";
            case 3 : return "PUB_FILE";
            }
        }
        return null;
    }

    /**
     * The same item layout applies to all pages; an unknown item index falls back to ITEM_IMAGE.
     */
    @Override
    public int getPageItemType(int pageIndex, int itemIndex) {
        if (pageIndex==0) {
            switch (itemIndex) {
            case 0 : return ITEM_IMAGE;
            case 1 : return ITEM_TEXT;
            case 2 : return ITEM_BOOLEAN;
            case 3 : return ITEM_FACULT_IMAGE;
            }
        }
        else {
            switch (itemIndex) {
            case 0 : return ITEM_IMAGE;
            case 1 : return ITEM_TEXT;
            case 2 : return ITEM_BOOLEAN;
            case 3 : return ITEM_FACULT_IMAGE;
            }
        }
        return ITEM_IMAGE;
        
    }

    /**
     * Stores one edited value in the per-page arrays and at once rebuilds that page's preview,
     * which also selects its tab.
     */
    @Override
    public void setPageItem(int pageIndex, int itemIndex, String value) {
        if (pageIndex==0) {
            switch (itemIndex) {
            case 0 : imageURLs[pageIndex] = value; break;
            case 1 : title = value; break;
            // Only the exact string true turns the logo on; any other string turns it off, and a
            // null value throws.
            case 2 : pubAdd[pageIndex] = value.equals("true"); break;
            case 3 : imagePubURLs[pageIndex] = value; break;
            }
        } else {
            switch (itemIndex) {
            case 0 : imageURLs[pageIndex] = value; break;
            case 1 : imageComments[pageIndex] = value; break;
            case 2 : pubAdd[pageIndex] = value.equals("true"); break;
            case 3 : imagePubURLs[pageIndex] = value; break;
            }
        }
        previewPage(pageIndex);
    }
    
    /**
     * Mirror of setPageItem; the logo flag comes back as the text true or false, and an unknown
     * item index returns null.
     */
    @Override
    public String getPageItem(int pageIndex, int itemIndex) {
        String res = null;
        if (pageIndex==0) {
            switch (itemIndex) {
            case 0 : res = imageURLs[pageIndex]; break;
            case 1 : res = title; break;
            case 2 : res = pubAdd[pageIndex] + ""; break;
            case 3 : res = imagePubURLs[pageIndex]; break;
            }
        } else {
            switch (itemIndex) {
            case 0 : res = imageURLs[pageIndex]; break;
            case 1 : res = imageComments[pageIndex]; break;
            case 2 : res = pubAdd[pageIndex] + ""; break;
            case 3 : res = imagePubURLs[pageIndex]; break;
            }
        }
        return res;
    }

    /**
     * Builds a new panel for the page, installs it in that page's tab, renders it and then selects
     * the tab.
     */
    @Override
    public void previewPage(int pageIndex) {
        // Removing the previous panel leaves only one live canvas at a time; on the first call
        // this clears tab 1, which is still empty.
        tabbedPane.setComponentAt(selectedIndex, null);
        if (pageIndex == 0) {
            CoverPreviewPanel coverPanel = new CoverPreviewPanel();
            tabbedPane.setComponentAt(pageIndex, coverPanel);
            coverPanel.update();
        } else {
            PagePreviewPanel previewPanel = new PagePreviewPanel();
            previewPanel.setMonth(pageIndex-1);
            tabbedPane.setComponentAt(pageIndex, previewPanel);
            previewPanel.update();
        }
        // If this changes the selection, MyChangeListener calls previewPage again for the same
        // index; in that nested call the selection no longer changes, so recursion stops after one
        // level, with the page built twice.
        tabbedPane.setSelectedIndex(pageIndex);
        selectedIndex = pageIndex;
    }

    /**
     * The Class CoverPreviewPanel.
     */
    class CoverPreviewPanel extends JPanel {
      
        /** The svg canvas. */
        private MyJSVGCanvas svgCanvas = new MyJSVGCanvas();

        /**
         * Instantiates a new cover preview panel.
         */
        public CoverPreviewPanel() {
            svgCanvas.setBackground(getBackground());

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            add("Center", svgCanvas);
        }

        /**
         * Update.
         */
        public void update() {
            try {               
                svgCanvas.removeListeners();
                svgCanvas.addListeners();
                
                // Rebuilds docCover from the pristine template and the current settings; it must
                // run before docCover is read below.
                customizeCover();
                
                //create document for display by merging fonts & cover graphics
                DOMImplementation impl = SVGDOMImplementation
                .getDOMImplementation();
                String svgNS = "http://www.w3.org/2000/svg";
                // A new single-page document whose width, height and viewBox are all pxWidth by
                // pxHeight, so template coordinates are 90-dpi pixels; it holds the font
                // definitions and the cover's all group.
                Document docAll = impl.createDocument(svgNS, "svg", null);
                Element svgRoot = docAll.getDocumentElement();
                svgRoot.setAttribute("version", "1.2");

                svgRoot.setAttributeNS(null, "id", "racine");
                svgRoot.setAttributeNS(null, "width", pxWidth+"");
                svgRoot.setAttributeNS(null, "height", pxHeight+"");
                svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);
                Element defElt = docFonts.getElementById("fontDefs");
                Element nodeDefs = (Element) docAll.importNode(defElt,true);
                svgRoot.appendChild(nodeDefs);
                // The cover template must define an element with id all; only that group is
                // copied, so anything outside it is not shown.
                Element all = docCover.getElementById("all");
                Element node1 = (Element) docAll.importNode(all,true);
                svgRoot.appendChild(node1);
                
                svgCanvas.setDocument(docAll);
                
            } catch (Exception e) {
                // A failure is only printed; this new panel's canvas then never receives a
                // document.
                e.printStackTrace();
            }                           
        }                           
    }

    /**
     * Month counterpart of CoverPreviewPanel; setMonth must be called before update, or the panel
     * shows January, since monthIndex defaults to 0.
     */
    class PagePreviewPanel extends JPanel {
        
        /** The month index. */
        private int monthIndex;
        protected String photo;
        private MyJSVGCanvas svgCanvas = new MyJSVGCanvas();

        /**
         * Instantiates a new page preview panel.
         */
        public PagePreviewPanel() {
            svgCanvas.setBackground(getBackground());

            svgCanvas.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            add("Center", svgCanvas);
        }
        
        /**
         * Takes a month index from 0 (January) to 11.
         */
        public void setMonth(int monthIndex) {
            this.monthIndex = monthIndex;
        }

        /**
         * Update.
         */
        public void update() {
            try {               
                svgCanvas.removeListeners();
                svgCanvas.addListeners();

                // Fills the shared docPage for this month, which is read right after.
                customizePage(monthIndex);
                
                //create document for display by merging fonts & page graphics
                DOMImplementation impl = SVGDOMImplementation
                .getDOMImplementation();
                String svgNS = "http://www.w3.org/2000/svg";
                Document docAll = impl.createDocument(svgNS, "svg", null);
                Element svgRoot = docAll.getDocumentElement();
                svgRoot.setAttribute("version", "1.2");

                svgRoot.setAttributeNS(null, "id", "racine");
                svgRoot.setAttributeNS(null, "width", pxWidth+"");
                svgRoot.setAttributeNS(null, "height", pxHeight+"");
                svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);
                Element defElt = docFonts.getElementById("fontDefs");
                Element nodeDefs = (Element) docAll.importNode(defElt,true);
                svgRoot.appendChild(nodeDefs);
                Element all = docPage.getElementById("all");
                Element node1 = (Element) docAll.importNode(all,true);
                svgRoot.appendChild(node1);
                
                svgCanvas.setDocument(docAll);
                repaint();
                
            } catch (Exception e) {
                e.printStackTrace();
            }                           
        }                           
    }

     /**
      * Creates a fresh docCover from a deep copy of the cover template and writes the year, main
      * image link, title and logo into the elements with ids year, mainImage, title and pubImage,
      * which the template must define.
      */
     void customizeCover() throws Exception {
         docCover = impl.createDocument(svgNS, "svg", null);
         // The empty root created here is swapped for the copied template root, so the document
         // comes from the SVG DOM implementation but holds the template's content.
         docCover.removeChild(docCover.getDocumentElement());
         docCover.appendChild(docCover.importNode(docCoverOrg.getDocumentElement(),true));
         
         Element yearElt = docCover.getElementById("year");
         yearElt.setTextContent(pc.currYear+"");
     
         String imageFileName = getPageItem(0, 0);
         if (imageFileName!=null) {
             Element elt =  docCover.getElementById("mainImage");
             // connect main image file
             File file = new File(imageFileName);
             // A relative path is resolved against the working directory and stored as an absolute
             // file URL in xlink:href.
             URL url = file.toURL();
             elt.setAttributeNS(xlinkNS,"xlink:href",url.toString());
         }
         
         Element titleElt = docCover.getElementById("title");
         titleElt.setTextContent(title);

         Element eltPub = docCover.getElementById("pubImage");
         // pubImage
         if (pubAdd[0]) {
             File file = new File(imagePubURLs[0]);
             URL url = file.toURL();
             eltPub.setAttributeNS(xlinkNS,"xlink:href",url.toString());            
         } else {
             //remove node
             eltPub.getParentNode().removeChild(eltPub);
         }

    }

    /**
     * Customize page.
     *
     * @param monthIndex the month index
     */
    void customizePage(int monthIndex) throws Exception {
        // Page index of this month, used for the per-page arrays; monthIndex itself, 0 for
        // January, is used for the dates.
        int index = monthIndex+1;
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(parser);
        // Each call parses templates/empty.svg relative to the working directory and then replaces
        // its root with a deep copy of the page template, so docPage always starts from the
        // unedited template.
        docPage = df.createDocument(new File("templates","empty.svg").toURL().toString());
        docPage.removeChild(docPage.getDocumentElement());
        docPage.appendChild(docPage.importNode(docPageOrg.getDocumentElement(),true));
        Element svgRoot = docPage.getDocumentElement();
        svgRoot.setAttribute("version", "1.2");

        // Group that receives the generated date and mark text elements; the template must define
        // it.
        Node all = docPage.getElementById("all");
        
        // set photo
        String imageFileName = getPageItem(index, 0);
        if (imageFileName!=null) {
            Element elt =  docPage.getElementById("mainImage");
            // connect main image file
            File file = new File(imageFileName);
            URL url = file.toURL();
            elt.setAttributeNS(xlinkNS,"xlink:href",url.toString());
        }
       
        // set mainImageComment
        String mainImageComment = getPageItem(index, 1);
        if (mainImageComment!=null) {
            Element mainImageCommentElt = docPage.getElementById("mainImageComment");
            mainImageCommentElt.setTextContent(mainImageComment);
        }
        
        // set year
        Element yearElt = docPage.getElementById("year");
        if (yearElt!=null) {
            yearElt.setTextContent(pc.currYear+"");
        }
        
        Element eltPub = docPage.getElementById("pubImage");
        // pubImage
        if (pubAdd[index]) {
            File file = new File(getPageItem(index, 3));
            URL url = file.toURL();
            eltPub.setAttributeNS(xlinkNS,"xlink:href",url.toString());            
        } else {
            //remove node
            eltPub.getParentNode().removeChild(eltPub);
        }

        // set month name
        Month currMonth = new Month(pc.currYear, monthIndex);
        String monthName = pc.getMonthName(currMonth.index).toUpperCase();
        docPage.getElementById("monthName").setTextContent(monthName);
        
        // set day names
        for (int i=0 ; i<7 ; i++) {
            // Maps grid column i to a day-name index where 0 is Sunday and 6 Saturday, taking
            // firstDayOfWeek on the 1 to 7 scale of Calendar.DAY_OF_WEEK, as the column
            // computation below also does; with firstDayOfWeek 2, column 0 gets index 1 and column
            // 6 gets index 0.
            int idx = (i+pc.firstDayOfWeek-1)%7;
            Element dayNameElt = docPage.getElementById("dayName"+i);
            if (dayNameElt!=null) {
                dayNameElt.setTextContent(shortDayNames?pc.getShortDayNames()[idx]:pc.getDayNames()[idx]);
            }
        }
        
        // manage days-off
        if (daysOffCustomizable) {
            for (int i=0 ; i<7 ; i++) {           
                int idx = (i+pc.firstDayOfWeek-1)%7;
                // Weekday columns lose their rectM rectangle and weekend columns keep it, so each
                // weekday column's rectM element must exist.
                if (idx!=0 && idx!=6) { // non week-end
                    Element rectElt = docPage.getElementById("rectM"+i);
                    Node rect = rectElt;
                    Node parent = rect.getParentNode();
                    parent.removeChild(rect);
                }
            }
        }
        
        // get number of days for current month
        int numOfDaysOfMonth = currMonth.getDaysInMonth();
        GregorianCalendar dayOne = new GregorianCalendar(currMonth.year, currMonth.index, 1);
        // 0 for Sunday up to 6 for Saturday.
        int firstDayOfMonth = dayOne.get(Calendar.DAY_OF_WEEK)-1;
        // Number of leading cells taken by the previous month; with weeks starting Monday (2) and
        // a month starting on Sunday (0), 0 - 1 = -1 wraps to 6.
        int colOfFirstDayOfMonth = firstDayOfMonth-(pc.firstDayOfWeek-1);
        if (colOfFirstDayOfMonth<0) {
            colOfFirstDayOfMonth+=7;
        }

        Month prevMonth = currMonth.add(-1);
        Month nextMonth = currMonth.add(+1);
        int numOfDaysOfPrevMonth = prevMonth.getDaysInMonth();
        int row = 0;
        int col;
        // Fills the columns before day 1 with the last days of the previous month; with 31
        // previous days and 6 leading cells, columns 0 to 5 show 26 to 31.
        for (col=0 ; col<colOfFirstDayOfMonth ; col++) {
            int day = col+numOfDaysOfPrevMonth-colOfFirstDayOfMonth+1;
            Day d = new Day(prevMonth.year, prevMonth.index, day);
            // Cell position is the origin plus column and row steps; dates of other months use
            // DATESTYLE0 and those of the current month DATESTYLE1.
            double x = gp.getDATEX0()+col*gp.getDATEDX();
            double y = gp.getDATEY0()+row*gp.getDATEDY();
            Element textElt = docPage.createElementNS(svgNS, "text");
            textElt.setAttribute("x",""+x);
            textElt.setAttribute("y",""+y);
            textElt.setAttribute("style",gp.getDATESTYLE0());
            textElt.setTextContent(""+day);
            all.appendChild(textElt);
        }
        for (int day = 1 ; day<=numOfDaysOfMonth ; day++) {
            // The wrap happens before drawing, so after the last day col can equal 7, which the
            // trailing loop handles.
            if (col>=7) {
                row++;
                col=0;
            }
            Day d = new Day(currMonth.year, currMonth.index, day);
            double x = gp.getDATEX0()+col*gp.getDATEDX();
            double y = gp.getDATEY0()+row*gp.getDATEDY();
            Element textElt = docPage.createElementNS(svgNS, "text");
            textElt.setAttribute("x",""+x);
            textElt.setAttribute("y",""+y);
            textElt.setAttribute("style",gp.getDATESTYLE1());
            textElt.setTextContent(""+day);
            all.appendChild(textElt);
            // The key is local midnight of that day, so only markedDates keys for that exact
            // instant match.
            Date key =new GregorianCalendar(currMonth.year, currMonth.index, day).getTime();
            if (pc.markedDates.containsKey(key)) {
                String value = (String)pc.markedDates.get(key);
                // Splits on whitespace or hyphens, so hyphens are shown as spaces, and runs of
                // separators yield empty words.
                String[] words = value.split("\\s|-");
                StringBuffer sb=new StringBuffer();
                int n=0;
                // Greedy wrap: n counts characters on the current line, and a ~ break goes before
                // a word once n exceeds MAXLETTERS, so a line can overrun by one word. With
                // MAXLETTERS 10, "Birthday party at home" becomes "Birthday party" and "at home".
                for (int i=0 ; i<words.length ; i++) {
                    if (n>gp.getMAXLETTERS()) {
                        sb.append("~");
                        n=0;
                    }
                    else if (n>0) {
                        sb.append(" ");
                        n++;
                    }
                    sb.append(words[i]);
                    n+=words[i].length();
                }
                // A ~ already present in the marked text also starts a new line.
                String[] lines = sb.toString().split("~");
                // Moves up one line spacing per line so that the block ends just above the date;
                // two lines with INTERLI 10 and a date at y 100 are drawn at 80 and 90, each plus
                // MDY.
                y = y-gp.getINTERLI()*(lines.length);
                for (int i=0 ; i<lines.length ;i++) {
                    Element text = docPage.createElementNS(svgNS, "text");
                    text.setTextContent(lines[i]);
                    text.setAttribute("x", (x+gp.getMDX())+"");
                    text.setAttribute("y", (y+gp.getMDY())+"");
                    text.setAttribute("style", gp.getMARKSTYLE());
                    all.appendChild(text);
                    y+=gp.getINTERLI();
                }
            }
            col++;
        }
        // Fills the rest of a six-row, 42-cell grid with next month's days 1, 2, and so on; 6
        // leading cells and 31 days leave 5 trailing cells.
        int day = 1;
        for (;;) {
            // Both checks are needed: this one stops once the grid is full, and the one after the
            // wrap stops when the wrap passes row 5, e.g. when the month ended in column 6 of row
            // 5.
            if (row>=6) break;
            if (col>=7) {
                row++;
                col=0;
            }
            if (row>=6) break;
            
            Day d = new Day(nextMonth.year, nextMonth.index, day);
            double x = gp.getDATEX0()+col*gp.getDATEDX();
            double y = gp.getDATEY0()+row*gp.getDATEDY();
            Element textElt = docPage.createElementNS(svgNS, "text");
            textElt.setAttribute("x",""+x);
            textElt.setAttribute("y",""+y);
            textElt.setAttribute("style",gp.getDATESTYLE0());
            textElt.setTextContent(""+day);
            all.appendChild(textElt);
            day++;
            col++;
        }
    }

    /**
     * Adds the demo mark.
     *
     * @param doc the doc
     * @param node the node
     */
    public void addDemoMark(Document doc, Node node) {
        // Only unregistered copies get the mark: large, 30 % opaque text at x 50 and y pxHeight/2,
        // which on the double-height sheets falls in the middle of the top half.
        if (!pc.isRegistered()) {
          // Appended to the given node after the page groups, so it is painted over them.
          Element demoElt = doc.createElementNS(svgNS, "svg:text");
          node.appendChild(demoElt);     
          double widthIn = printPaper.getWidth()/72.0;
          double heightIn = printPaper.getHeight()/72.0;
          demoElt.setAttribute("x", "50");
          demoElt.setAttribute("y", ""+(pxHeight*1.0/2.0));
          demoElt.setAttribute("style", "font-size:200px;fill-opacity:0.3;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia");
          StringBuffer txt = new StringBuffer("D");
          txt.append("E");
          txt.append("M");
          txt.append("O");
          demoElt.setTextContent(txt.toString());
        }      
    }

    /**
     * Documents to print.
     *
     * @return the document[]
     */
    public Document[] documentsToPrint() {
        // Eight sheets: the cover, then month pairs (0 = January) passed as (top, bottom) to
        // getPageDoc, where -1 leaves that half empty: February alone, January alone, then
        // November over April, December over March, September over June, October over May and July
        // over August.
        Document[] docs = new Document[8];
        try {
            docs[0] = getCoverDoc();
            docs[1] = getPageDoc(-1,1);
            docs[2] = getPageDoc(-1,0);
            docs[3] = getPageDoc(10,3);
            docs[4] = getPageDoc(11,2);
            docs[5] = getPageDoc(8,5);
            docs[6] = getPageDoc(9,4);
            docs[7] = getPageDoc(6,7);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }                           
        return docs;
    }

    /*
     * (non-Javadoc)
     * @see org.lorvoto.personalcalendar.Template#createPDF()
     */
    public void createPDF() {
        // Shows a save dialog over pc; on approval, the modal PDFDialog's constructor blocks until
        // the build ends, and cancelling does nothing.
        File pdffile = null;
        JFileChooser fc = new JFileChooser();
        int returnVal = fc.showSaveDialog(pc);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            pdffile = fc.getSelectedFile();
            new PDFDialog(pc.getMainFrame(), pdffile);
            return;
        }
    }

    // dialog showing progress; closing it stops the PDF build
    /**
     * The Class PDFDialog.
     */
    class PDFDialog extends JDialog {
        
        /** The progress bar. */
        private JProgressBar progressBar;

        /** The dialog. */
        private JDialog dialog = this;

        /** The printing thread. */
        private Thread printingThread;

        /**
         * Modal progress dialog: it starts the worker that runs buildPDF and then shows itself,
         * which blocks the caller until the worker's finally block disposes it.
         */
        public PDFDialog(JFrame mainFrame, final File pdffile) {
            super(mainFrame,"create PDF", true);
            // The close button does not close the window by itself; CloseListener stops the
            // worker, and the dialog then goes away through the worker's dispose call.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new CloseListener());
            progressBar = new JProgressBar();
            // buildPDF sets values 1 to 8, one per sheet, and then switches the text to the
            // ASSEMBLING string.
            progressBar.setMinimum(1);
            progressBar.setMaximum(9);
            progressBar.setStringPainted(true);
            
            printingThread = new Thread()
            {
                public void run()
                  {
                    try {
                        buildPDF(pdffile, progressBar);
                    }
                    catch(Exception e) {
                        System.err.println(e.getMessage());
                    }
                    finally {
                        // Queued on the event thread, so it runs once the modal dialog is shown.
                        SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.dispose(); } });
                    }
                  }
            };

            try {
                printingThread.start();
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog(null,"Error during printing preparation.\nThe most probable cause is that your picture files are too big.\nTry to print page by page or decrease the resolution of your images.");
                e.printStackTrace();
            }

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add("Center", progressBar);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            setContentPane(mainPanel);
            setSize(300,100);
            setLocationRelativeTo(mainFrame);
            setVisible(true);
        }
                   
        /**
         * Stops the PDF building thread when the dialog is closed.
         */
        class CloseListener extends WindowAdapter
        {
            public void windowClosing(WindowEvent e)
            {
                // Stops the build thread; the window itself is disposed by the worker's finally
                // block.
                printingThread.stop();
            }
        }
    }

    /** The fo ns. */
    protected String foNS = "http://www.w3.org/1999/XSL/Format";
    
    /** The fox ns. */
    protected String foxNS = "http://xmlgraphics.apache.org/fop/extensions";
    
    /** The x link ns. */
    protected String xlinkNS = "http://www.w3.org/1999/xlink";

    /**
     * Builds the pdf.
     *
     * @param pdffile the pdffile
     * @param progressBar the progress bar
     */
    @SuppressWarnings("deprecation")
    protected void buildPDF(File pdffile, JProgressBar progressBar) {
        // Builds one XSL-FO tree with a single page master of width inWidth and height 2 ×
        // inHeight (8.5 × 22 in for Letter) with zero margins, and one page-sequence per sheet
        // with the sheet's SVG as an instream-foreign-object, then renders it to the file with
        // FOP.
        try {
            Document foDoc=null;  
            Element root=null, ele1=null, ele2=null, ele3=null, ele4=null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            foDoc = db.newDocument();
            root = foDoc.createElementNS(foNS, "fo:root");
            foDoc.appendChild(root);

            double margin_width=0;
            double margin_height=0;
            
            ele1 = foDoc.createElementNS(foNS, "fo:layout-master-set");
            root.appendChild(ele1);
            ele2 = foDoc.createElementNS(foNS, "fo:simple-page-master");
            ele1.appendChild(ele2);
            ele2.setAttributeNS(null,"master-name", "MyName");
            ele2.setAttributeNS(null,"page-width", inWidth+"in");
            ele2.setAttributeNS(null,"page-height", 2*inHeight+"in");
            ele2.setAttributeNS(null,"margin-top", "0.0in");
            ele2.setAttributeNS(null,"margin-bottom", "0.0in");
            ele2.setAttributeNS(null,"margin-left", "0.0in");
            ele2.setAttributeNS(null,"margin-right", "0.0in");
            ele3 = foDoc.createElementNS(foNS, "fo:region-body");
            ele2.appendChild(ele3);

            // All eight sheets are built here, before any progress shows, so the bar tracks only
            // their embedding.
            Document[] toPrint = documentsToPrint();
            for (int i=0 ; i<toPrint.length ; i++) { 
                ele1 = foDoc.createElementNS(foNS, "fo:page-sequence");
                root.appendChild(ele1);                            
                ele1.setAttributeNS(null,"master-reference", "MyName");
                ele2 = foDoc.createElementNS(foNS, "fo:flow");
                ele1.appendChild(ele2);
                ele2.setAttributeNS(null,"flow-name","xsl-region-body");
                ele3 = foDoc.createElementNS(foNS, "fo:block");
                ele2.appendChild(ele3);
                ele4 = foDoc.createElementNS(foNS, "fo:instream-foreign-object");
                ele3.appendChild(ele4);
                // The imported root's pixel width and height are replaced by sizes in inches, so
                // each sheet's SVG is scaled through its viewBox to fill exactly one page.
                Element e = (Element) foDoc.importNode(toPrint[i].getDocumentElement(),true);
                e.setAttribute("width",inWidth+"in");
                e.setAttribute("height",2*inHeight+"in");
                ele4.appendChild(e);
                progressBar.setValue(i+1);
                progressBar.setString(pc.props.getString("PAGE")+" "+(i+1));
            }
            progressBar.setString(pc.props.getString("ASSEMBLING"));
           
            // Construct fop with desired output format
            FopFactory fopFactory = FopFactory.newInstance();
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            // The file is opened only after the FO tree is complete, so a failure before this
            // point leaves any existing file untouched.
            OutputStream out = new java.io.FileOutputStream(pdffile);
            try {
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
          
            // Setup input and output for XSLT transformation
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(); // identity transformer
            
            // Setup input for XSLT transformation
            Source src = new DOMSource(foDoc);
            
            // Resulting SAX events (the generated FO) must be piped through to FOP
            Result res = new SAXResult(fop.getDefaultHandler());
            
            // Start XSLT transformation and FOP processing
            transformer.transform(src, res);
            
            // The stream is closed once the transform has finished, so FOP has written the whole
            // PDF, or once it has failed.
            } finally {
            out.close();
            }
        }
        catch(Exception e) {
            // Errors are printed and shown under the PRINT_ERROR title; a partly written file
            // stays on disk.
            e.printStackTrace();
            JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
        }       
    }

    /*
     * (non-Javadoc)
     * @see org.lorvoto.personalcalendar.Template#print()
     */
    public void print() {
        // Opens the modal print dialog; this returns once printing has ended or the user has
        // cancelled.
        new PrintDialog(pc.getMainFrame());
    }

    // dialog showing printing progress
    /**
     * The Class PrintDialog.
     */
    class PrintDialog extends JDialog {
        
        /** The progress bar. */
        private JProgressBar progressBar;

        /** The dialog. */
        private JDialog dialog = this;

        /** The printing thread. */
        private Thread printingThread;

        /** The printer job. */
        private PrinterJob printerJob;

        /**
         * Instantiates a new print dialog.
         *
         * @param mainFrame the main frame
         */
        public PrintDialog(JFrame mainFrame) {
            // Builds the book first, which passes every sheet to the transcoder, then asks the
            // user through the system print dialog; on cancel or a declined size warning, the
            // constructor returns without the progress dialog ever appearing.
            super(mainFrame,"printing", true);
            
            progressBar = new JProgressBar();
            progressBar.setMinimum(1);
            progressBar.setMaximum(8);
            progressBar.setStringPainted(true);

            printerJob = PrinterJob.getPrinterJob();		

            // MyBook's constructor already hands all sheets to the transcoder, before the user has
            // accepted printing.
            MyBook book = new MyBook(printerJob,progressBar);
            printerJob.setPageable(book);

            boolean doPrint = printerJob.printDialog();
            if ( doPrint ) {
                Paper printerPaper = printerJob.defaultPage().getPaper();
                // Warns when the width or height of the printer's default paper differs from
                // printPaper by more than 10 %; Letter (612 pt) against A4 (595.28 pt) differs by
                // about 2.7 % and passes without a prompt.
                if (Math.abs(printerPaper.getWidth() - printPaper.getWidth())/printPaper.getWidth() > 0.1 ||
                        Math.abs(printerPaper.getHeight() - printPaper.getHeight())/printPaper.getHeight() > 0.1) {
                    int val = JOptionPane.showConfirmDialog(pc, "Paper size chosen doesn't correspond. Do you want to continue?", "paper size problem", JOptionPane.OK_CANCEL_OPTION);
                    if (val != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                // The job runs off the event thread; a PrinterException is shown to the user, and
                // either way the dialog is disposed.
                printingThread = new Thread()
                {
                    public void run()
                      {
                        try {
                            printerJob.print();
                            }
                        catch(PrinterException e)
                        {
                            JOptionPane.showMessageDialog(pc,e.getMessage(),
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

                JPanel mainPanel = new JPanel(new BorderLayout());
                mainPanel.add("Center", progressBar);
                mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                setContentPane(mainPanel);
                setSize(300,100);
                setLocationRelativeTo(mainFrame);
                setVisible(true);
            }
        }
    }

    /**
     * The Class MyBook.
     */
    class MyBook implements Pageable {
        /**
         * Printer job whose default page supplies the shared page format.
         */
        private PrinterJob pj;
        private PageFormat pageFormat;
        private MyPrintable myPrintable;
        /**
         * Takes the printer's default page, widens its imageable area to the whole sheet and
         * forces portrait; validatePage may shrink the area back to what the printer allows.
         */
        public MyBook(PrinterJob pj, JProgressBar progressBar) {
            this.pj = pj;
            this.myPrintable = new MyPrintable(progressBar);
            this.pageFormat = pj.defaultPage();
            Paper printerPaper = pageFormat.getPaper();
            float width = (float)printerPaper.getWidth();
            float height = (float)printerPaper.getHeight();
            printerPaper.setImageableArea(0,0,width,height);
            pageFormat.setOrientation(PageFormat.PORTRAIT);
            pageFormat.setPaper(printerPaper);
            pageFormat = pj.validatePage(pageFormat);
        }
        /**
         * One page per sheet from documentsToPrint.
         */
        public int getNumberOfPages() {
            return 8;
        }
        /**
         * All pages share one format and one printable, so only the page index that the print
         * system passes tells them apart.
         */
        public PageFormat getPageFormat(int pageIndex) 
        throws IndexOutOfBoundsException {
            return pageFormat;
       }
        public Printable getPrintable(int pageIndex) 
        throws IndexOutOfBoundsException {
             return myPrintable;
       }
       
    }

    /**
     * The Class MyPrintable.
     */
    class MyPrintable extends MyPrintTranscoder implements Printable {
        /**
         * Hands the eight sheets to the inherited transcode in documentsToPrint order, with no
         * output; an exception is only printed and stops the remaining sheets.
         */
        public MyPrintable(JProgressBar progressBar) {
            super(progressBar); 

            try {
                Document[] toPrint = documentsToPrint();
                for (int i=0 ; i<toPrint.length ; i++) {
                    transcode(new TranscoderInput(toPrint[i]), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            
        }
    }

    /**
     * Gets the cover doc.
     *
     * @return the cover doc
     */
    Document getCoverDoc() throws Exception {
              //create document for display by merging fonts & cover graphics
               DOMImplementation impl = SVGDOMImplementation
               .getDOMImplementation();
               String svgNS = "http://www.w3.org/2000/svg";
               // Double-height sheet: the fonts, then the cover group moved down by pxHeight into
               // the lower half, leaving the upper half empty, then the demo mark.
               Document docAll = impl.createDocument(svgNS, "svg", null);
               Element svgRoot = docAll.getDocumentElement();
               svgRoot.setAttribute("version", "1.0");

               svgRoot.setAttributeNS(null, "id", "racine");
               svgRoot.setAttributeNS(null, "width", pxWidth+"");
               svgRoot.setAttributeNS(null, "height", 2*pxHeight+"");
               svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+2*pxHeight);
               Element defElt = docFonts.getElementById("fontDefs");
               Element nodeDefs = (Element) docAll.importNode(defElt,true);
               svgRoot.appendChild(nodeDefs);
               
               // Rebuilds docCover from the current settings before its all group is imported.
               customizeCover();
               
               Element all1 = docCover.getElementById("all");
               Element node1 = (Element) docAll.importNode(all1,true);
               node1.setAttribute("transform","translate(0,"+pxHeight+")");
               svgRoot.appendChild(node1);
               
               addDemoMark(docAll,svgRoot);
               
               // Also writes the sheet, indented by two spaces, to currPagec.svg in pc.userDir,
               // overwriting it on each call.
               TransformerFactory xformFactory = TransformerFactory.newInstance();
               Transformer idTransform = xformFactory.newTransformer();
               idTransform.setOutputProperty(OutputKeys.INDENT, "yes");
               idTransform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
               Source input = new DOMSource(docAll);
              
               OutputStream os = new FileOutputStream(new File(pc.userDir,"currPagec.svg"));
               Result output = new StreamResult(os);
               idTransform.transform(input, output);
               os.close();
              
               return docAll;

    }
        
    /**
     * Gets the page doc.
     *
     * @param topIndex the top index
     * @param bottomIndex the bottom index
     * @return the page doc
     */
    Document getPageDoc(int topIndex, int bottomIndex) throws Exception {
              //create document for display by merging fonts & page graphics
               DOMImplementation impl = SVGDOMImplementation
               .getDOMImplementation();
               String svgNS = "http://www.w3.org/2000/svg";
               // Double-height sheet holding up to two months given by month index; -1 leaves that
               // half empty.
               Document docAll = impl.createDocument(svgNS, "svg", null);
               Element svgRoot = docAll.getDocumentElement();
               svgRoot.setAttribute("version", "1.2");

               svgRoot.setAttributeNS(null, "id", "racine");
               svgRoot.setAttributeNS(null, "width", pxWidth+"");
               svgRoot.setAttributeNS(null, "height", 2*pxHeight+"");
               svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+2*pxHeight);
               Element defElt = docFonts.getElementById("fontDefs");
               Element nodeDefs = (Element) docAll.importNode(defElt,true);
               svgRoot.appendChild(nodeDefs);              
               if (topIndex!=-1) {
                   // The top month is customized and imported at once, because the next
                   // customizePage call replaces docPage.
                   customizePage(topIndex);
                   Element all1 = docPage.getElementById("all");
                   Element node1 = (Element) docAll.importNode(all1,true);
                   // matrix(-1,0,0,-1,pxWidth,pxHeight) maps (x, y) to (pxWidth - x, pxHeight -
                   // y), a half turn that keeps the page in the upper half, with the template's
                   // top-left corner landing at the bottom right of that half.
                   node1.setAttribute("transform","matrix(-1,0,0,-1,"+pxWidth+","+pxHeight+")");
                   svgRoot.appendChild(node1);                   
               }
               if (bottomIndex!=-1) {
                   customizePage(bottomIndex);
                   Element all2 = docPage.getElementById("all");
                   Element node2 = (Element) docAll.importNode(all2,true);
                   // The bottom month stays upright and is shifted down by pxHeight into the lower
                   // half.
                   node2.setAttribute("transform","translate(0,"+pxHeight+")");
                   svgRoot.appendChild(node2);                
               }
               
               addDemoMark(docAll,svgRoot);

               TransformerFactory xformFactory = TransformerFactory.newInstance();
               Transformer idTransform = xformFactory.newTransformer();
               idTransform.setOutputProperty(OutputKeys.INDENT, "yes");
               idTransform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
               Source input = new DOMSource(docAll);
              
               // Each call overwrites currPage.svg, so after documentsToPrint it holds the last
               // sheet, July over August.
               OutputStream os = new FileOutputStream(new File(pc.userDir,"currPage.svg"));
               Result output = new StreamResult(os);
               idTransform.transform(input, output);
               os.close();
              
               return docAll;
    }

}
