/*
 * Builds a printable wall calendar from SVG templates: a cover and twelve month pages, shown as
 * tabbed previews, exported to PDF through FOP, or sent to a printer. The constructor parses the
 * font, cover and page templates once. customizeCover and customizePage then rebuild docCover or
 * docPage from those originals and fill in the year, images, labels, logo and date grid. The
 * preview panels, getCoverDoc and getPageDoc each wrap the customized "all" group in a fresh SVG
 * root sized to the paper. Since docCover and docPage are overwritten on every customize call,
 * each caller imports from them immediately afterwards. documentsToPrint feeds both the PDF path
 * (buildPDF on a worker thread) and the print path (MyBook and MyPrintable).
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
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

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

/**
 * Page indexes run from 0 to 12 throughout: 0 is the cover, and page i (1 to 12) is zero-based
 * month i-1, the form customizePage and PagePreviewPanel.setMonth take.
 */
public class TemplateWall1M extends Template
{
protected PersonalCalendar pc;
protected boolean shortDayNames;
protected boolean daysOffCustomizable;
/**
 * Sizes are in points (1/72 inch); the SVG pixel size and the PDF page size are both derived from
 * this paper.
 */
protected Paper printPaper;
protected int previewWidth;
protected int previewHeight;
protected String coverTemplateFile;
protected String pageTemplateFile;
protected String fontsFile;
/**
 * Supplies the date grid origin and step, the text styles, the wrap length and the offsets for
 * marked-date notes used in customizePage.
 */
protected GridParameters gp;

private SAXSVGDocumentFactory svgDocFactory;
/**
 * Parsed once and only deep-copied afterwards, so customizing a page never alters these originals.
 */
private Document docCoverOrg;
private Document docPageOrg;

/**
 * Rebuilt on every customizeCover or customizePage call; whatever is read from them belongs to the
 * most recent call only.
 */
private Document docCover;
private Document docPage;
private Document docFonts;
/**
 * Paper size converted at 90 pixels per inch; used as the width, height and viewBox of every
 * generated SVG root.
 */
private double pxWidth;
private double pxHeight;
private DOMImplementation impl;
private String svgNS;

protected String title;
/**
 * One entry per page index, 0 to 12, read and written through getPageItem and setPageItem.
 */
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
   "resources/images/finland/peche.jpg",
   };
/**
 * Entry 0 is set to the title in the constructor, but the cover reads the title field, not this
 * array.
 */
protected String[] imageComments = {"", "", "", "", "", "", "",   "", "", "", "", "", "",   };
/**
 * All entries start false, so no page shows a logo until its item 2 is set to "true".
 */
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
   "resources/images/logos/mylogo.png",
   };

protected JTabbedPane tabbedPane;
/**
 * Tab whose preview component previewPage clears before building a new one; it starts at 1, the
 * January tab.
 */
protected int selectedIndex = 1;
protected String xlinkNS = "http://www.w3.org/1999/xlink";

/**
 * Sets up the tabs and parses the three templates; any parse or I/O failure is rethrown unchecked,
 * so construction fails when a template is missing.
 */
public TemplateWall1M(
   PersonalCalendar pc,
   boolean shortDayNames, 
   boolean daysOffCustomizable,
   Paper printPaper,
   int previewWidth,
   int previewHeight,
   String coverTemplateFile, 
   String pageTemplateFile,
   String fontsFile,
   GridParameters gp)
{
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
   svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
   tabbedPane = new JTabbedPane();
   // Tabs get a null component; a preview panel is only created when previewPage selects the tab.
   for (int i=0; i<13; i++)
   {
      tabbedPane.addTab(pc.props.getString(getPageNameKey(i)), null);
   }
   tabbedPane.addChangeListener(new MyChangeListener());
   // The upper-cased application name becomes both the default cover title and the cover's comment
   // entry.
   title = pc.props.getString("APPLI_NAME").toUpperCase();
   imageComments[0] = title;
   this.setLayout(new BorderLayout());
   this.add("Center", tabbedPane);
   String parser = XMLResourceDescriptor.getXMLParserClassName();
   svgDocFactory = new SAXSVGDocumentFactory(parser);
   
   try
   {
      // Fonts are loaded first because the cover template needs their fontDefs element right after
      // it is parsed.
      String uri = new File(fontsFile).toURI().toString();
      docFonts = svgDocFactory.createDocument(uri);
      
      uri = new File(coverTemplateFile).toURI().toString();
      docCoverOrg = svgDocFactory.createDocument(uri);
      // The font definitions are deep-copied onto the cover template root, so every copy made by
      // customizeCover carries them.
      Element defElt = docFonts.getElementById("fontDefs");
      Element nodeDefs = (Element) docCoverOrg.importNode(defElt, true);
      docCoverOrg.getDocumentElement().appendChild(nodeDefs);
      
      uri = new File(pageTemplateFile).toURI().toString();
      docPageOrg = svgDocFactory.createDocument(uri);
      double ptWidth = printPaper.getWidth();
      double ptHeight = printPaper.getHeight();
      // Points to pixels at 90 per inch: an A4 width of 595.28 pt gives 595.28*90/72 = 744.1 px.
      pxWidth = ptWidth*90/72;
      pxHeight = ptHeight*90/72;
   }
   catch (DOMException e)
   {
      throw new RuntimeException(e);
   }
   catch (IOException e)
   {
      throw new RuntimeException(e);
   }
}

public Dimension getPreferredSize()
{
   return new Dimension(previewWidth, previewHeight);
}

/**
 * Renders the preview of whichever tab the user selects.
 */
class MyChangeListener implements ChangeListener{
 public void stateChanged(ChangeEvent ev) {
    int i = tabbedPane.getSelectedIndex();
    previewPage(i);
 }
}

public int getPageCount()
{
   return 13;
}


/**
 * Property keys for the tab titles; any index outside 0 to 12 gives null.
 */
public String getPageNameKey(int pageIndex)
{
   switch (pageIndex)
   {
      case  0: return "COVER";
      case  1: return "JANUARY";
      case  2: return "FEBRUARY";
      case  3: return "MARCH";
      case  4: return "APRIL";
      case  5: return "MAY";
      case  6: return "JUNE";
      case  7: return "JULY";
      case  8: return "AUGUST";
      case  9: return "SEPTEMBER";
      case 10: return "OCTOBER";
      case 11: return "NOVEMBER";
      case 12: return "DECEMBER";
      default: return null;
   }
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
 * The cover and month pages both expose four editable items (image, text, logo switch, logo file).
 */
public int getPageItemCount(int pageIndex)
{
   if (pageIndex == 0)
      return 4;
   else
      return 4;
}

/**
 * Only item 1 differs between the cover and the month pages: the cover edits its title, a month
 * page its image label. Any other item index yields null.
 */
public String getPageItemKey(int pageIndex, int itemIndex)
{
   if (pageIndex == 0)
   {
      switch (itemIndex) 
      {
         case 0: return "IMAGE_FILE";
         case 1: return "COVER_TITLE";
         case 2: return "PUB_REMOVE";
         case 3: return "PUB_FILE";
         default: break;
      }
   }
   else
   {
      switch (itemIndex) 
      {
         case 0: return "IMAGE_FILE";
         case 1: return "IMAGE_LABEL";
         case 2: return "PUB_REMOVE";
         case 3: return "PUB_FILE";
         default: break;
      }
   }
   return null;
}

public int getPageItemType(int pageIndex, int itemIndex)
{
   if (pageIndex == 0)
   {
      switch (itemIndex) 
      {
         case 0: return ITEM_IMAGE;
         case 1: return ITEM_TEXT;
         case 2: return ITEM_BOOLEAN;
         case 3: return ITEM_FACULT_IMAGE;
         default: break;
      }
   }
   else
   {
      switch (itemIndex) 
      {
         case 0: return ITEM_IMAGE;
         case 1: return ITEM_TEXT;
         case 2: return ITEM_BOOLEAN;
         case 3: return ITEM_FACULT_IMAGE;
         default: break;
      }
   }
   // Item types equal the item index. Unknown items fall back to ITEM_IMAGE.
   return ITEM_IMAGE;
}

/**
 * Stores an edited value into the arrays or title and re-renders that page. Item 2 compares with
 * equals("true"), so only that exact lowercase string turns the logo on.
 */
public void setPageItem(int pageIndex, int itemIndex, String value)
{
   if (pageIndex == 0)
   {
      switch (itemIndex) 
      {
         case 0: imageURLs[pageIndex] = value; break;
         case 1: title = value; break;
         case 2: pubAdd[pageIndex] = value.equals("true"); break;
         case 3: imagePubURLs[pageIndex] = value; break;
         default: break;
      }
   }
   else
   {
      switch (itemIndex) 
      {
         case 0: imageURLs[pageIndex] = value; break;
         case 1: imageComments[pageIndex] = value; break;
         case 2: pubAdd[pageIndex] = value.equals("true"); break;
         case 3: imagePubURLs[pageIndex] = value; break;
         default: break;
      }
   }
   previewPage(pageIndex);
}


/**
 * Reverse of setPageItem: the logo switch comes back as "true" or "false", and an unknown item
 * index returns null.
 */
public String getPageItem(int pageIndex, int itemIndex)
{
   String res = null;
   if (pageIndex == 0)
   {
      switch (itemIndex) 
      {
         // The cover's item 1 is the title, as setPageItem stores it.
         case 0: res = imageURLs[pageIndex]; break;
         case 1: res = title; break;
         case 2: res = (pubAdd[pageIndex])+""; break;
         case 3: res = imagePubURLs[pageIndex]; break;
         default: break;
      }
   }
   else
   {
      switch (itemIndex) 
      {
         case 0: res = imageURLs[pageIndex]; break;
         case 1: res = imageComments[pageIndex]; break;
         case 2: res = (pubAdd[pageIndex])+""; break;
         case 3: res = imagePubURLs[pageIndex]; break;
         default: break;
      }
   }
   return res;
}


/**
 * Clearing the previously selected tab first means at most one preview panel, with its SVG canvas,
 * is kept. selectedIndex is updated last, so the next call clears this page.
 */
public void previewPage(int i)
{
   tabbedPane.setComponentAt(selectedIndex, null);
   if (i == 0)
   {
      CoverPreviewPanel coverPanel = new CoverPreviewPanel();
      tabbedPane.setComponentAt(i, coverPanel);
      coverPanel.update();
   }
   else
   {
      PagePreviewPanel previewPanel = new PagePreviewPanel();
      // Tab index i maps to zero-based month i-1.
      previewPanel.setMonth(i-1);
      tabbedPane.setComponentAt(i, previewPanel);
      previewPanel.update();
   }
   tabbedPane.setSelectedIndex(i);
   selectedIndex = i;
}

/**
 * Preview of the cover page inside a padded panel.
 */
class CoverPreviewPanel extends JPanel
{
   private MyJSVGCanvas svgCanvas;

   public CoverPreviewPanel()
   {
      svgCanvas = new MyJSVGCanvas();
      svgCanvas.setBackground(this.getBackground());
      this.setLayout(new BorderLayout());
      this.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
      this.add("Center", svgCanvas);
   }

   public JSVGCanvas getSVGCanvas()
   {
      return svgCanvas;
   }

   /**
    * Rebuilds the cover and shows it; any failure is only printed, leaving the canvas with its
    * previous or no document.
    */
   public void update()
   {
      try
      {
         svgCanvas.removeListeners();
         svgCanvas.addListeners();
         
         // Must run before docCover is read below, since it replaces docCover with a freshly
         // filled copy.
         customizeCover();
         
         DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
         String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
         // The fonts sit outside the cover's "all" group, so they are imported into the new root
         // separately before the group.
         Document docAll = impl.createDocument(svgNS, "svg", null);
         Element svgRoot = docAll.getDocumentElement();
         svgRoot.setAttribute("version", "1.2");
         svgRoot.setAttributeNS(null, "id", "racine");
         svgRoot.setAttributeNS(null, "width", ""+pxWidth);
         svgRoot.setAttributeNS(null, "height", ""+pxHeight);  
         svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);

         Element defElt = docFonts.getElementById("fontDefs");
         Element nodeDefs = (Element) docAll.importNode(defElt, true);
         svgRoot.appendChild(nodeDefs);
         
         Element all = docCover.getElementById("all");
         Element node = (Element) docAll.importNode(all, true);
         svgRoot.appendChild(node);

         svgCanvas.setDocument(docAll);
         this.repaint();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}

/**
 * Preview of one month page; setMonth must be called with a value from 0 to 11 before update.
 */
class PagePreviewPanel extends JPanel
{
   private int monthIndex;
   protected String photo;
   private MyJSVGCanvas svgCanvas;

   public PagePreviewPanel()
   {
      svgCanvas = new MyJSVGCanvas();
      svgCanvas.setBackground(this.getBackground());
      svgCanvas.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      this.setLayout(new BorderLayout());
      this.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
      this.add("Center", svgCanvas);
   }

   public void setMonth(int monthIndex)
   {
      this.monthIndex = monthIndex;
   }

   /**
    * Same assembly as the cover preview, but built from the month page produced by customizePage.
    */
   public void update()
   {
      try
      {
         svgCanvas.removeListeners();
         svgCanvas.addListeners();
         
         customizePage(monthIndex);
         
         DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
         String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
         Document docAll = impl.createDocument(svgNS, "svg", null);
         Element svgRoot = docAll.getDocumentElement();
         svgRoot.setAttribute("version", "1.2");
         svgRoot.setAttributeNS(null, "id", "racine");
         svgRoot.setAttributeNS(null, "width", ""+pxWidth);
         svgRoot.setAttributeNS(null, "height", ""+pxHeight);  
         svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);

         Element defElt = docFonts.getElementById("fontDefs");
         Element nodeDefs = (Element) docAll.importNode(defElt, true);
         svgRoot.appendChild(nodeDefs);
         
         Element all = docPage.getElementById("all");
         Element node = (Element) docAll.importNode(all, true);
         svgRoot.appendChild(node);
         
         svgCanvas.setDocument(docAll);
         this.repaint();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}

/**
 * Copies the cover template into a new document by dropping the empty root and importing the
 * template root, then sets year, main image, title and logo by element id. The template must
 * contain elements with ids year, title and pubImage, plus mainImage whenever an image path is
 * set.
 */
void customizeCover() throws Exception
{
   // Create document
   docCover = impl.createDocument(svgNS, "svg", null);
   // discard useless root node
   docCover.removeChild(docCover.getDocumentElement());
   // Import original
   docCover.appendChild(docCover.importNode(docCoverOrg.getDocumentElement(), true));
   
   // Set the year
   Element yearElt = docCover.getElementById("year");
   yearElt.setTextContent(""+pc.currYear);

   // set main image
   String imageFileName = getPageItem(0, 0);
   if (imageFileName != null)
   {
      Element elt = docCover.getElementById("mainImage");
      File file = new File(imageFileName); // Create a file instance
      // File paths are turned into file: URLs so the SVG renderer can load them through
      // xlink:href.
      URL url = file.toURL();    
      elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
   }

   // Set the title
   Element titleElt = docCover.getElementById("title");
   titleElt.setTextContent(title);

   // Logo
   Element eltPub = docCover.getElementById("pubImage");
   if (pubAdd[0])
   {
      File file = new File(imagePubURLs[0]); // Create a file instance
      URL url = file.toURL();    
      eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
   }
   else
   {
      // With the logo off, the placeholder element is removed from the copy, so nothing is drawn
      // there.
      eltPub.getParentNode().removeChild(eltPub);
   }

}


/**
 * Fills a copy of the page template for zero-based month monthIndex: images, labels, year, logo,
 * month name, weekday headers, weekend highlights and the date grid. Dates are appended as text
 * elements to the "all" group.
 */
void customizePage(int monthIndex) throws Exception
{
   // Page arrays are indexed from 1 for January, one above the month index.
   int index = monthIndex + 1;
   String parser = XMLResourceDescriptor.getXMLParserClassName();
   SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(parser);

   // Create document
   docPage = df.createDocument(new File("templates",  "empty.svg").toURL().toString());  
   // discard useless root node
   docPage.removeChild(docPage.getDocumentElement());   
   // Import original
   docPage.appendChild(docPage.importNode(docPageOrg.getDocumentElement(), true));

   // make sure the root is ok
   Element svgRoot = docPage.getDocumentElement();
   svgRoot.setAttribute("version", "1.2");
   // Container that receives every generated date and note text below.
   Node all = docPage.getElementById("all");

   // set main image
   String imageFileName = getPageItem(index, 0);
   if (imageFileName != null)
   {
      Element elt = docPage.getElementById("mainImage");
      File file = new File(imageFileName); // Create a file instance
      URL url = file.toURL();    
      elt.setAttributeNS(xlinkNS, "xlink:href", url.toString());
   }

   // set main image comment
   String mainImageComment = getPageItem(index, 1);
   if (mainImageComment != null)
   {
      Element mainImageCommentElt = docPage.getElementById("mainImageComment");
      mainImageCommentElt.setTextContent(mainImageComment);
   }

   // set year
   Element yearElt = docPage.getElementById("year");
   // Unlike the cover, a page template may omit the year element.
   if (yearElt != null)
      yearElt.setTextContent(""+pc.currYear);

   // Logo
   Element eltPub = docPage.getElementById("pubImage");
   if (pubAdd[index])
   {
      // getPageItem(index,3) is the same imagePubURLs entry the cover reads directly.
      File file = new File(getPageItem(index,3)); // Create a file instance
      URL url = file.toURL();    
      eltPub.setAttributeNS(xlinkNS, "xlink:href", url.toString());
   }
   else
   {
      eltPub.getParentNode().removeChild(eltPub);
   }


   Month currMonth = new Month(pc.currYear, monthIndex);
   
   
   // Customize name of month
   String monthName = pc.getMonthName(currMonth.index).toUpperCase();
   // The first letter goes to monthName1 and the rest is spaced out into monthName2: "JUNE" gives
   // "J" and " U N E", with a leading space.
   docPage.getElementById("monthName1").setTextContent(monthName.substring(0,1));
   StringBuffer sb = new StringBuffer();
   for (int i=1; i<monthName.length(); i++)
      sb.append(" "+monthName.charAt(i));
   // Only the first text child is replaced, so other children of monthName2, such as nested
   // elements, keep their content.
   NodeList nodes = docPage.getElementById("monthName2").getChildNodes();
   for (int j=0; j<nodes.getLength(); j++)
   {
      Node node = nodes.item(j);
      if (node.getNodeType() == Node.TEXT_NODE)
      {
         node.setNodeValue(sb.toString());
         break;
      }
   }

   // Customize days of week
   for (int i=0; i<7; i++)
   {
      // Column i shows name index (i+firstDayOfWeek-1)%7: with firstDayOfWeek 2, column 0 gets
      // index 1 and column 6 wraps to index 0.
      int idx = (i+pc.firstDayOfWeek-1)%7;
      Element dayNameElt = docPage.getElementById("dayName"+i);
      if (dayNameElt != null)
         dayNameElt.setTextContent(shortDayNames? pc.getShortDayNames()[idx] : pc.getDayNames()[idx]);
   }


   // Remove days off if customizable
   if (daysOffCustomizable)
   {
      // Every column whose name index is 1 to 5 loses its rectM rectangle, using the same
      // column-to-index mapping as the headers.
      for (int i=0; i<7; i++)
      {
         int idx = (i+pc.firstDayOfWeek-1)%7;
         if (idx != 0 && idx != 6) // only the columns of day indexes 0 and 6 keep their highlight
         {
            Element rectElt = docPage.getElementById("rectM"+i);
            rectElt.getParentNode().removeChild(rectElt);
         }
      }
   }                                                                   


   int numOfDaysOfMonth = currMonth.getDaysInMonth();
   // Col of first day in month
   GregorianCalendar dayOne = new GregorianCalendar(currMonth.year, currMonth.index, 1);
   // Calendar.DAY_OF_WEEK runs 1 to 7, so subtracting 1 gives 0 to 6.
   int firstDayOfMonth = dayOne.get(Calendar.DAY_OF_WEEK)-1; // 0-6 and Sunday is 0
   // Shifts by the configured first weekday. A month starting on Wednesday (3) with firstDayOfWeek
   // 2 lands in column 2; one starting on Sunday (0) gives -1, wrapped below to column 6.
   int colOfFirstDayOfMonth = firstDayOfMonth-(pc.firstDayOfWeek-1);
   if (colOfFirstDayOfMonth < 0)
      colOfFirstDayOfMonth += 7;

   Month prevMonth = currMonth.add(-1);
   Month nextMonth = currMonth.add(1);

   // Days of previous month
   int numOfDaysOfPrevMonth = prevMonth.getDaysInMonth();
   int row = 0;
   int col;
   // Leading cells show the last days of the previous month in DATESTYLE0. With
   // colOfFirstDayOfMonth 2 and a 31-day previous month, columns 0 and 1 show 30 and 31.
   for (col = 0; col < colOfFirstDayOfMonth; col++)
   {
      int day = col+numOfDaysOfPrevMonth-colOfFirstDayOfMonth+1;
      Day currDay = new Day(prevMonth.year, prevMonth.index, day);
      double x = gp.getDATEX0() + col*gp.getDATEDX();
      double y = gp.getDATEY0() + row*gp.getDATEDY();
      Element textElt = docPage.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "text");
      textElt.setAttribute("x", ""+x);
      textElt.setAttribute("y", ""+y);
      textElt.setAttribute("style", gp.getDATESTYLE0());

      textElt.setTextContent(""+day);

      all.appendChild(textElt);
   }

   // Days of current month
   for (int day = 1; day <= numOfDaysOfMonth; day++)
   {
      if (col >= 7)
      {
         row++;
         col = 0;
      }

      Day d = new Day(currMonth.year, currMonth.index, day);
      double x = gp.getDATEX0() + col*gp.getDATEDX();
      double y = gp.getDATEY0() + row*gp.getDATEDY();
      Element textElt = docPage.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "text");
      textElt.setAttribute("x", ""+x);
      textElt.setAttribute("y", ""+y);
      textElt.setAttribute("style", gp.getDATESTYLE1());
      textElt.setTextContent(""+day);
      all.appendChild(textElt);

      // Marked dates are looked up by the Date at local midnight of that day, so keys in
      // markedDates must equal such values.
      GregorianCalendar c = new GregorianCalendar(currMonth.year, currMonth.index, day);
      Date key = c.getTime();
      if (pc.markedDates.containsKey(key))
      {
         String value = (String) pc.markedDates.get(key);
          
         // Words are split on whitespace or hyphens, so hyphens are dropped from the note.
         java.lang.String words[] = value.split("\\s|-");

         StringBuffer sb1 = new StringBuffer();
         int n=0; // 0 means at the beginning of the line
         for (int i=0; i<words.length; i++)
         {
            // A line break ("~") is inserted only once the count already exceeds MAXLETTERS, so a
            // line can run past the limit. With MAXLETTERS 5, "New Year party" becomes "New Year"
            // and "party".
            if (n>gp.getMAXLETTERS())
            {
               sb1.append("~");
               n=0;
            }
            else if (n>0)
            {
               sb1.append(" ");
               n++;
            }
            sb1.append(words[i]);
            n+=words[i].length();
         }
         // A "~" already in the note text also starts a new line here.
         String[] lines = sb1.toString().split("~");
         // The block is raised by one line height per line, so its last line sits one line height
         // above the date's y (plus MDY).
         y-=gp.getINTERLI()*lines.length;
         for (int i=0; i<lines.length; i++)
         {
            Element text = docPage.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "text");
            text.setTextContent(lines[i]);
            text.setAttribute("x", ""+(x+gp.getMDX()));
            text.setAttribute("y", ""+(y+gp.getMDY()));
            text.setAttribute("style", gp.getMARKSTYLE());
            all.appendChild(text);
            y+=gp.getINTERLI();
         }
      }
      col++;
   }           

   // Days of next month
   for (int day = 1; col < 7 || row < 5; day++)
   {
      if (col >= 7)
      {
         row++;
         col = 0;
      }
      if (row >= 6)
         break;

      Day currDay = new Day(nextMonth.year, nextMonth.index, day);
      double x = gp.getDATEX0() + col*gp.getDATEDX();
      double y = gp.getDATEY0() + row*gp.getDATEDY();
      Element textElt = docPage.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "text");
      textElt.setAttribute("x", ""+x);
      textElt.setAttribute("y", ""+y);
      textElt.setAttribute("style", gp.getDATESTYLE0());
      textElt.setTextContent(""+day);
      all.appendChild(textElt);
      col++;
   }                                                      
}

/**
 * For an unregistered calendar, appends a large, faint text watermark at x 50 and three quarters
 * of the page height. Only getPageDoc calls it, so the cover never carries it.
 */
public void addDemoMark(Document doc, Node node)
{
   if (!pc.isRegistered())
   {
      Element demoElt = doc.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "svg:text");
      node.appendChild(demoElt);
      double widthIn = printPaper.getWidth()/72;
      double heightIn = printPaper.getHeight()/72;
      demoElt.setAttribute("x", "50");
      demoElt.setAttribute("y", (pxHeight*3/4)+"");
      demoElt.setAttribute("style", "font-size:200px;fill-opacity:0.2;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia");
      StringBuffer txt = new StringBuffer("D");
      txt.append("E");
      txt.append("M");
      txt.append("O");
      demoElt.setTextContent(txt.toString());
   }
}


/**
 * Each call re-customizes all thirteen pages, overwriting docCover and docPage along the way.
 */
public Document[] documentsToPrint()
{
   // Index 0 holds the cover and indexes 1 to 12 hold January to December. If one page throws, no
   // array is returned.
   Document[] docs = new Document[13];
   try {
      docs[0] =  getCoverDoc();
      docs[1] =  getPageDoc(0);
      docs[2] =  getPageDoc(1);
      docs[3] =  getPageDoc(2);
      docs[4] =  getPageDoc(3);
      docs[5] =  getPageDoc(4);
      docs[6] =  getPageDoc(5);
      docs[7] =  getPageDoc(6);
      docs[8] =  getPageDoc(7);
      docs[9] =  getPageDoc(8);
      docs[10] =  getPageDoc(9);
      docs[11] =  getPageDoc(10);
      docs[12] =  getPageDoc(11);
   } catch (Exception e)
   {
      throw new RuntimeException(e);
   }
   return docs;
}


/**
 * Asks for a target file and returns if the user cancels; the modal PDFDialog constructor then
 * runs the whole export before it returns.
 */
public void createPDF()
{
   // Popup save dialog
   File pdffile = null;
   JFileChooser fc = new JFileChooser();
   int returnVal = fc.showSaveDialog(pc);

   if (returnVal == JFileChooser.APPROVE_OPTION)
   {
      pdffile = fc.getSelectedFile();
   }
   else
   {
      return;
   }

   PDFDialog dialog = new PDFDialog(pc.getMainFrame(), pdffile);
}

/**
 * Modal progress dialog that runs buildPDF on its own thread and closes itself when that thread
 * ends.
 */
class PDFDialog extends JDialog
{
   private JProgressBar progressBar;
   private JDialog dialog = this;
   private Thread printingThread;

   public PDFDialog(JFrame mainFrame, final File pdffile)
   {
      super(mainFrame, "create PDF", true);
      // The close button does not dispose the dialog; CloseListener stops the worker instead, and
      // the worker's finally block disposes the dialog.
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      this.addWindowListener(new CloseListener());

      progressBar = new JProgressBar();
      progressBar.setMinimum(1);
      // Thirteen pages are counted in buildPDF, so the bar tops out at 13 of this 1 to 14 range.
      progressBar.setMaximum(14);
      progressBar.setStringPainted(true);
      
      printingThread = new Thread() {
         public void run() {

            try
            {
               buildPDF(pdffile, progressBar);
            }
            catch(Exception e)
            {
               // buildPDF already reports its own errors, so this only prints messages from
               // exceptions that escape it.
               System.err.println(e.getMessage());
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
         JOptionPane.showMessageDialog(null, "Error during printing preparation.\nThe most probable cause is that your picture files are too big.\nTry to print page by page or decrease the resolution of your images.");
         e.printStackTrace();
      }
   
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add("Center", progressBar);
      mainPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
      this.setContentPane(mainPanel);
      this.setSize(300,100);
      this.setLocationRelativeTo(mainFrame);
      // Being modal, this call blocks until the worker's queued dispose runs.
      this.setVisible(true);
   }

   class CloseListener extends WindowAdapter
   {
      public void windowClosing(WindowEvent e)
      {
         printingThread.stop();
      }
   }
}

protected String foNS = "http://www.w3.org/1999/XSL/Format";
protected String foxNS = "http://xmlgraphics.apache.org/fop/extensions";

/**
 * Builds an XSL-FO document in memory with one margin-less page master the size of the paper, and
 * one page sequence per SVG page embedded in an instream-foreign-object. An identity transform
 * then streams it into FOP's SAX handler, which writes the PDF. Any failure is printed and shown
 * in a message dialog.
 */
protected void buildPDF(File pdffile, JProgressBar progressBar)
{
try {
   // Document
   Document foDoc = null;
   Element root = null, ele1 = null, ele2 = null, ele3 = null, ele4 = null;
   // Initialize document
   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
   dbf.setNamespaceAware(true);
   DocumentBuilder db = dbf.newDocumentBuilder();
   foDoc = db.newDocument();
   root = foDoc.createElementNS(foNS, "fo:root");
   foDoc.appendChild(root);


   // Page master: paper size, no margins
   double widthIn = printPaper.getWidth()/72;
   double heightIn = printPaper.getHeight()/72;
   double margin_width = 0;
   double margin_height = 0;

   ele1 = foDoc.createElementNS(foNS, "fo:layout-master-set");
   root.appendChild(ele1);

   ele2 = foDoc.createElementNS(foNS, "fo:simple-page-master");
   ele1.appendChild(ele2);
   ele2.setAttributeNS(null, "master-name", "MyName");
   ele2.setAttributeNS(null, "page-width", widthIn+"in");
   ele2.setAttributeNS(null, "page-height", heightIn+"in");
   ele2.setAttributeNS(null, "margin-top", margin_height+"in");
   ele2.setAttributeNS(null, "margin-bottom", margin_height+"in");
   ele2.setAttributeNS(null, "margin-left", margin_width+"in");
   ele2.setAttributeNS(null, "margin-right", margin_width+"in");

   ele3 = foDoc.createElementNS(foNS, "fo:region-body");
   ele2.appendChild(ele3);

                                                                            
   // Now add the content
   Document[] toPrint = documentsToPrint();
   for (int i=0; i<toPrint.length; i++)
   {
      ele1 = foDoc.createElementNS(foNS, "fo:page-sequence");
      root.appendChild(ele1);
      ele1.setAttributeNS(null, "master-reference", "MyName");
    
      ele2 = foDoc.createElementNS(foNS, "fo:flow");
      ele1.appendChild(ele2);
      ele2.setAttributeNS(null, "flow-name", "xsl-region-body");

      ele3 = foDoc.createElementNS(foNS, "fo:block");
      ele2.appendChild(ele3);
      ele4 = foDoc.createElementNS(foNS, "fo:instream-foreign-object");
      ele3.appendChild(ele4);

    // Width and height are reset to inches so each SVG fills its page exactly; the viewBox keeps
    // the pixel coordinates and scales them.
    Element e = (Element) foDoc.importNode(toPrint[i].getDocumentElement(), true);
    e.setAttribute("width", widthIn+"in");
    e.setAttribute("height", heightIn+"in");
    ele4.appendChild(e);

    // The progress bar is updated from the worker thread after each of the 13 pages is added.
    progressBar.setValue(i+1);
    progressBar.setString(pc.props.getString("PAGE")+" "+(i+1));
   }

   progressBar.setString(pc.props.getString("ASSEMBLING"));
   FopFactory fopFactory = FopFactory.newInstance();

   // a user agent is needed for transformation
   FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

   // to store output
   OutputStream out = new FileOutputStream(pdffile);
   try {
   Fop fop;
   fop = fopFactory.newFop("application/pdf", foUserAgent, out);

   TransformerFactory factory = TransformerFactory.newInstance();
   Transformer transformer = factory.newTransformer(); // identity transformer
    
   // Setup input stream
   Source src = new DOMSource(foDoc);

   // Resulting SAX events (the generated FO) must be piped through to FOP
   Result res = new SAXResult(fop.getDefaultHandler());

   // Start XSLT transformation and FOP processing
   transformer.transform(src, res);

   } finally {
   out.close();
   }

} catch (Exception e) {
   e.printStackTrace();
   JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
}
}


public void print()
{
   // Popup print dialog
   PrintDialog dialog = new PrintDialog(pc.getMainFrame());
}

/**
 * Modal print dialog that shows the system print dialog, checks the paper size and runs
 * printerJob.print on a worker thread.
 */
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
      progressBar.setMaximum(14-1);
      progressBar.setStringPainted(true);
      
      printerJob = PrinterJob.getPrinterJob();
      // Building the book creates a MyPrintable, which transcodes all thirteen pages before the
      // print dialog appears.
      MyBook book = new MyBook(printerJob, progressBar);
      printerJob.setPageable(book);

      boolean doPrint = printerJob.printDialog();
      if (doPrint)
      {
         // Make sure the page format chosen corresponds to the right size
         PageFormat printerPageFormat = printerJob.defaultPage();
         Paper printerPaper = printerPageFormat.getPaper();
         // Continues silently when each dimension differs by at most 10% of the template paper; an
         // A3 printer (1190.55 pt wide) against A4 (595.28 pt) differs by 100% and triggers the
         // question.
         if (Math.abs(printerPaper.getWidth() - printPaper.getWidth())/printPaper.getWidth() > 0.1 ||
             Math.abs(printerPaper.getHeight() - printPaper.getHeight())/printPaper.getHeight() > 0.1)
         {
            int val = JOptionPane.showConfirmDialog(pc, "Paper size chosen doesn't correspond. Do you want to continue?", "paper size problem", JOptionPane.OK_CANCEL_OPTION);
            // Returning here means the dialog is never shown or disposed, and nothing is printed.
            if (val != JOptionPane.OK_OPTION) return;
         }
         printingThread = new Thread() {
            public void run() {
               try
               {
                  printerJob.print();
               }
               catch(PrinterException e)
               {
                  JOptionPane.showMessageDialog(pc, e.getMessage(), pc.props.getString("PRINT_ERROR"), JOptionPane.ERROR_MESSAGE);
                  e.printStackTrace();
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
   
         JPanel mainPanel = new JPanel(new BorderLayout());
         mainPanel.add("Center", progressBar);
         mainPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
         this.setContentPane(mainPanel);
         this.setSize(300,100);
         this.setLocationRelativeTo(mainFrame);
         // The window is only displayed when the user confirmed printing; cancelling the print
         // dialog leaves it hidden.
         this.setVisible(true);
      }
   }
}

// A Book is a pageable
class MyBook implements Pageable 
{
   /**
    * Pageable with thirteen pages, all sharing one page format and one printable.
    */
   private PrinterJob pj;
   private PageFormat pageFormat;
   private MyPrintable myPrintable;
    
   public MyBook(PrinterJob pj, JProgressBar progressBar) 
   {
      this.pj = pj;
      myPrintable = new MyPrintable(progressBar);
      pageFormat = pj.defaultPage();
      Paper printerPaper = pageFormat.getPaper();
      float width = (float) printerPaper.getWidth();
      float height = (float) printerPaper.getHeight();
      // The imageable area is set to the whole sheet in portrait, then validatePage adjusts it to
      // what the printer can actually handle.
      printerPaper.setImageableArea(0, 0, width, height);
      pageFormat.setOrientation(PageFormat.PORTRAIT);
      pageFormat.setPaper(printerPaper);
      pageFormat = pj.validatePage(pageFormat);
   }
    
   public int getNumberOfPages() 
   {
      return 13;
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
 * Hands each of the thirteen documents to transcode with a null output as soon as it is
 * constructed. A failure is printed, and the remaining documents are skipped.
 */
class MyPrintable extends MyPrintTranscoder implements Printable
{
   public MyPrintable(JProgressBar progressBar)
   {
      super(progressBar);
      try
      {
         Document[] toPrint = documentsToPrint();
         for (int i=0; i<toPrint.length; i++)
            transcode(new TranscoderInput(toPrint[i]), null);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}



/**
 * Cover assembly for export and printing. The font definitions appended to the cover template sit
 * outside its "all" group, so they are imported into the new root separately; widthIn and heightIn
 * are only printed.
 */
Document getCoverDoc() throws Exception
{
   double widthIn = printPaper.getWidth()/72;
   double heightIn = printPaper.getHeight()/72;

   System.out.println("widthIn="+widthIn+", heightIn="+heightIn);
   
   DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
   String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
   Document docAll = impl.createDocument(svgNS, "svg", null);
   Element svgRoot = docAll.getDocumentElement();
   svgRoot.setAttribute("version", "1.2");
   svgRoot.setAttributeNS(null, "id", "racine");
   svgRoot.setAttributeNS(null, "width", ""+pxWidth);
   svgRoot.setAttributeNS(null, "height", ""+pxHeight);  
   svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);

   Element defElt = docFonts.getElementById("fontDefs");
   Element nodeDefs = (Element) docAll.importNode(defElt, true);
   svgRoot.appendChild(nodeDefs);
   
   customizeCover();
   
   Element eltCover = docCover.getElementById("all");
   Element nodeCover = (Element) docAll.importNode(eltCover, true);
   svgRoot.appendChild(nodeCover);
   
   return docAll;
}



/**
 * Month page assembly for a zero-based month index, matching the preview but adding the watermark
 * when the calendar is unregistered.
 */
Document getPageDoc(int index) throws Exception
{
   double widthIn = printPaper.getWidth()/72;
   double heightIn = printPaper.getHeight()/72;
   
   DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
   String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
   Document docAll = impl.createDocument(svgNS, "svg", null);
   Element svgRoot = docAll.getDocumentElement();
   svgRoot.setAttribute("version", "1.2");
   svgRoot.setAttributeNS(null, "id", "racine");
   svgRoot.setAttributeNS(null, "width", ""+pxWidth);
   svgRoot.setAttributeNS(null, "height", ""+pxHeight);  
   svgRoot.setAttributeNS(null, "viewBox", "0 0 "+pxWidth+" "+pxHeight);

   Element defElt = docFonts.getElementById("fontDefs");
   Element nodeDefs = (Element) docAll.importNode(defElt, true);
   svgRoot.appendChild(nodeDefs);
      // customizePage must run before docPage is read, since it rebuilds docPage for this month.
      customizePage(index);
      Element allTop = docPage.getElementById("all");
      Element nodeTop = (Element) docAll.importNode(allTop, true);
      svgRoot.appendChild(nodeTop);
      
      addDemoMark(docAll, svgRoot);
   
   return docAll;
}


}
