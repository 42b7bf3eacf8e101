/*
 * Runs a Swing wizard that gathers the settings for a printed calendar and keeps a live preview
 * window beside it. Each step is a card in WizardPanel. Choosing a year, format, paper size,
 * layout style and locale writes into shared fields of the enclosing frame: currYear, calFormat,
 * paperSize, layoutStyle, locale and markedDates. Later cards are built only after those choices
 * exist, because their contents depend on them. PreviewDialog.updatePreview reads the same fields
 * to replace the shared template, which the page and print steps then edit, print or export, while
 * one helpThread schedules delayed help that is cancelled when another step takes over.
 */
package org.lorvoto.personalcalendar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.jaldevik.widgets.CurvedBorder;
import org.jaldevik.widgets.QuestionVista;

/**
 * The frame is the wizard window itself, and its inner classes reach its fields directly, so every
 * step reads and writes the same state.
 */
public class PersonalCalendar extends JFrame
{
	/**
	 * Working directory given on the command line; it holds license.txt and the scaled image
	 * copies written by scale.
	 */
	protected File userDir;
	/**
	 * Self reference, used from inner classes as the dialog parent and as the first argument
	 * handed to template constructors.
	 */
	private PersonalCalendar pc;
	/**
	 * Localized UI strings from the personal_calendar bundle; getString throws
	 * MissingResourceException for a missing key, so an absent key fails while the card using it
	 * is being built.
	 */
	protected ResourceBundle props;
	/**
	 * Set by CalFormatPanel; PaperSizePanel, LayoutStylePanel and updatePreview all branch on it.
	 */
	private String calFormat;	// WALL, NOTEBOOK, STANDALONE, DESKTOP
	/**
	 * Stays null until a paper size is picked, and updatePreview treats null as a format chosen
	 * without a size.
	 */
	private String paperSize;	// A4, A3, LETTER, LEGAL, LEDGER
	/**
	 * Reset to null whenever the format or paper changes, so no style left over from earlier
	 * choices survives; while it is null the preview shows a sample picture.
	 */
	private String layoutStyle;	// for example, WALL_A4_STYLE1, ...
	private JFrame mainFrame;
	/**
	 * Root card container; every Back and Next goes through its selectCard.
	 */
	private WizardPanel wizardPanel;
	/**
	 * Created on the first format choice and reused afterwards; it is null before that, which
	 * YearPanel checks before refreshing.
	 */
	private PreviewDialog previewDialog;
	/**
	 * Current page model and preview component; updatePreview replaces it, and MonthsChoicePanel
	 * and PrintPanel work on whichever instance is current when they run.
	 */
	private Template template;
	/**
	 * The one pending help timer. Each new activation interrupts it, so an earlier timer that is
	 * still sleeping never shows its dialog.
	 */
	private Thread helpThread;
	/**
	 * Shared image chooser. Its filter lists only jpg, gif and png files, and because the instance
	 * is reused it opens in the folder used last.
	 */
	private JFileChooser fc;
	/**
	 * Year the calendar is made for. It starts as the year after today's and is replaced by the
	 * spinner's year when the first step is left.
	 */
	public int currYear;
	/**
	 * Locale used for day and month names, date formats and the choice of holiday files; the
	 * localize step replaces it.
	 */
	public Locale locale = Locale.getDefault();
	/**
	 * Calendar constant such as Calendar.SUNDAY or Calendar.MONDAY, taken from the current locale
	 * and recomputed when the locale changes.
	 */
	public int firstDayOfWeek;
	
	/**
	 * Annotated dates mapped to their label text. The map is sorted by Date, so table rows come
	 * out in calendar order. Keys compare by exact instant, so two Dates on the same day with
	 * different times count as separate entries.
	 */
	public TreeMap markedDates = new TreeMap();
	/**
	 * Short date style that shows and parses the table's date column; it is replaced together with
	 * the locale.
	 */
	public DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Counter for scaled image names, giving tmpImg0.jpg, tmpImg1.jpg and so on. It only grows, so
	 * each image chosen in a session gets its own file.
	 */
	private int tmpImgIndex = 0;
	/**
	 * Field initializers, including fonts and papers, run before this body. props and fc are set
	 * up before WizardPanel is built, because the cards read them while they are constructed; the
	 * frame is shown only after its content pane exists.
	 */
	public PersonalCalendar(File userDir)
	{
		this.userDir = userDir;
		pc = this;
		props = ResourceBundle.getBundle("personal_calendar");
		setTitle(props.getString("APPLI_NAME"));
		fc = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("JPG, GIF & PNG Images", "jpg", "gif", "png");
		fc.setFileFilter(filter);

		mainFrame = this;
		setWindowsLookAndFeel();
		// The default close action is disabled so that CloseWindowListener can ask for
		// confirmation, and a No answer leaves the frame open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new CloseWindowListener(mainFrame));
		
		Calendar today = new GregorianCalendar(locale);
		firstDayOfWeek = today.getFirstDayOfWeek();
		// Default target year is the one after today's. The year card may start on another year
		// and overrides this value on Next.
		currYear = today.get(Calendar.YEAR)+1;
		wizardPanel = new WizardPanel();
		setContentPane(wizardPanel);
		setSize(520, 460);
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Loads the Windows look and feel by class name. Where that class isn't available, for
	 * instance on other platforms, the exception is printed and the default look and feel stays.
	 * On success the tabbed pane UI is switched back to the basic one.
	 */
	void setWindowsLookAndFeel()
	{
		 try
		 {
			 UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		     UIManager.put("TabbedPaneUI", "javax.swing.plaf.basic.BasicTabbedPaneUI");
		 }
		 catch (Exception e)
         {
             e.printStackTrace();
         }
	}
	
	public JFrame getMainFrame()
	{
		return mainFrame;
	}
	
	private String[] dayNames;
	
	/**
	 * Returns full weekday names in the current locale, index 0 for Sunday through 6 for Saturday,
	 * because the loop starts on a Sunday and moves one day per pass. A caller indexing by
	 * Calendar.DAY_OF_WEEK must subtract one, since Calendar.SUNDAY is 1. The array is refilled on
	 * every call, so a locale change shows up without clearing the cache.
	 */
	public String[] getDayNames()
	{
		if(dayNames == null)
			dayNames = new String[7];
		// November 18, 2007 is a sunday
		Calendar c = new GregorianCalendar(2007, Calendar.NOVEMBER, 18);
		
		for(int i=0; i<7; i++)
		{
			// make sure first letter is upper case
			String dayName = String.format(locale, "%1$tA", c);
			// Capitalizes only the first character; for French, "lundi" becomes "Lundi" and the
			// rest keeps the locale's own casing.
			dayNames[i] = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return dayNames;
	}

	private String[] shortDayNames;

	/**
	 * Same scheme as getDayNames, but with the abbreviated %ta form, such as "Sun" in English,
	 * Sunday again at index 0.
	 */
	public String[] getShortDayNames()
	{
		if(shortDayNames == null)
			shortDayNames = new String[7];
		// November 18, 2007 is a sunday
		Calendar c = new GregorianCalendar(2007, Calendar.NOVEMBER, 18);
		
		for(int i=0; i<7; i++)
		{
			// make sure first letter is upper case
			String shortDayName = String.format(locale, "%1$ta", c);
			shortDayNames[i] = shortDayName.substring(0, 1).toUpperCase() + shortDayName.substring(1);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return shortDayNames;
	}

	/**
	 * monthIndex is a zero-based Calendar month, so Calendar.JANUARY is 0. Year and day are fixed
	 * only to make a valid date, and %tB gives the full month name in the current locale. The
	 * calendar is lenient, so index 12 rolls over to January and returns January's name.
	 */
	public String getMonthName(int monthIndex)
	{
		GregorianCalendar dayOne = new GregorianCalendar(2000, monthIndex, 1);
		return String.format(locale, "%1$tB", dayOne);
	}
	
	/**
	 * %tb gives the abbreviated month name, such as "Jan" in English, with the same zero-based
	 * index.
	 */
	public String getShortMonthName(int monthIndex)
	{
		GregorianCalendar dayOne = new GregorianCalendar(2000, monthIndex, 1);
		return String.format(locale, "%1$tb", dayOne);
	}

	/**
	 * Called by WizardPanel.selectCard each time its card is shown; implementations start or
	 * cancel the delayed help.
	 */
	interface ActivationListener
	{
		void onActivated();
	}

	/**
	 * CardLayout container for the wizard steps, each registered under a string label. Steps that
	 * depend on earlier choices are added later by the listeners that make those choices.
	 */
	class WizardPanel extends JPanel
	{
		/**
		 * Maps each card label to its ActivationListener; a second addCard with the same label
		 * replaces the stored listener.
		 */
		private HashMap listenerMap = new HashMap();
		
		public WizardPanel()
		{
			// CardLayout shows the first card added, so the year step is what appears at start.
			setLayout(new CardLayout());
			// YearPanel
			addCard(new YearPanel(), "year", new NoHelpButtonsListener());
			// CalFormatPanel
			addCard(new CalFormatPanel(), "cal-format", new HelpButtonsListener(7000, props.getString("HELP_BUTTON")));
			// LocalizePanel
			addCard(new LocalizePanel(), "localize", new NoHelpButtonsListener());
		}
	
		/**
		 * Adding a label again rebuilds that step from the current state, and CardLayout then
		 * shows the newest component stored under the label.
		 */
		public void addCard(Component panel, String label, ActivationListener listener)
		{
			listenerMap.put(label, listener);
			add(panel, label);
		}
	
		/**
		 * Shows the card and then fires its listener. For a label not yet added, CardLayout
		 * changes nothing and no listener runs, which is why Next buttons stay disabled until
		 * their target card exists.
		 */
		public void selectCard(String label)
		{
			CardLayout cl = (CardLayout)getLayout();
			cl.show(this, label);
			ActivationListener listener = (ActivationListener) listenerMap.get(label);
			if(listener != null)
				listener.onActivated();
		}
	}
	
	/**
	 * Shows a help dialog with the given text after a delay, unless the user has moved on to
	 * another step or turned help off.
	 */
	class HelpButtonsListener implements ActivationListener
	{
		/**
		 * Milliseconds to wait before the help appears.
		 */
		private long delay;
		private String text;
		
		public HelpButtonsListener(long delay, String text)
		{
			this.delay = delay;
			this.text = text;
		}
		
		public void onActivated()
		{
			// Cancels any earlier timer first, so only help for the step now shown can appear.
			if(helpThread != null)
				helpThread.interrupt();
			// This check comes after the interrupt, so turning help off also stops a timer that is
			// already pending.
			if(!displayHelp)	// help is globally disabled
				return;
			helpThread = new Thread()
			{
				public void run()
				{
					try
					{
						// An interrupt during this sleep lands in the empty catch and the thread
						// ends without showing anything. Once invokeLater has posted the dialog,
						// an interrupt no longer stops it.
						Thread.sleep(delay);
						// The dialog is built and shown on the event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								HelpDialog dialog = new HelpDialog(mainFrame, text);
								dialog.setVisible(true);
							}
						});
					}
					catch(InterruptedException ie)
					{
					}
				}
			};
			helpThread.start();
		}
	}
	
	/**
	 * Same timer scheme as HelpButtonsListener, with a fixed 5000 ms delay and the HELP_FILES
	 * text; the page step uses it.
	 */
	class HelpFilesListener implements ActivationListener
	{
		public void onActivated()
		{
			if(helpThread != null)
				helpThread.interrupt();
			if(!displayHelp)	// help is globally disabled
				return;
			helpThread = new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(5000);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								HelpDialog dialog = new HelpDialog(mainFrame, props.getString("HELP_FILES"));
								dialog.setVisible(true);
							}
						});
					}
					catch(InterruptedException ie)
					{
					}
				}
			};
			helpThread.start();
		}
	}
	
	/**
	 * Used for steps without help; it only cancels a timer left over from the previous step.
	 */
	class NoHelpButtonsListener implements ActivationListener
	{
		public void onActivated()
		{
			if(helpThread != null)
				helpThread.interrupt();
		}
	}

	/**
	 * Help window with a check box that turns help off for the rest of the session.
	 */
	class HelpDialog extends JDialog implements ActionListener
	{
		private Window dialog;
		protected final Color BACKGROUND_COLOR = new Color(245, 245, 255);
		
		public HelpDialog(JFrame mainFrame, String text)
		{
			// Modal, so the wizard cannot be used until this window is closed.
			super(mainFrame, props.getString("HELP"), true);
			this.dialog = this;
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(BACKGROUND_COLOR);
			
			JTextArea ta = new JTextArea(text);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setBackground(BACKGROUND_COLOR);
			ta.setFont(LARGE_TEXT_FONT);
			ta.setForeground(Color.BLUE);
			ta.setEditable(false);
			JPanel centerPanel = new JPanel(new BorderLayout());
			centerPanel.setBackground(BACKGROUND_COLOR);
			centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 20));
			centerPanel.add("Center", ta);
			panel.add("Center", centerPanel);
			
			JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JCheckBox ck = new JCheckBox(props.getString("DO_NOT_DISPLAY_AGAIN"));
			ck.addActionListener(this);
			ck.setFont(TEXT_FONT);
			southPanel.add(ck);
			panel.add("South", southPanel);
			
			setContentPane(panel);
		
			setSize(300, 160);
			setLocationRelativeTo(mainFrame);
		}
		
		/**
		 * Any click on the box, checking or unchecking, sets displayHelp to false. Nothing in this
		 * class sets it back to true, so the choice holds until the program ends.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			displayHelp = false;
		}
	}

	/**
	 * Global switch that the help listeners read before they start a timer; it starts as true.
	 */
	private boolean displayHelp = true;
	
	
	/**
	 * Reads the first line of license.txt in userDir and compares it, trimmed, with the fixed
	 * registration code that RegisterListener also uses. Any failure gives false, including a
	 * missing file or an empty file, where readLine returns null.
	 */
	public boolean isRegistered()
	{
		boolean value = false;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(new File(pc.userDir, "license.txt")));
			String line = in.readLine();
			value = line.trim().equals("5431-1289-2531");
		}catch(Exception e)
		{
			value = false;
		}
		return value;
	}
	

	/**
	 * First step: a year-only spinner, a hint text and, for unregistered installs, a register
	 * button.
	 */
	class YearPanel extends JPanel
	{
		/**
		 * Holds a full Date, of which only the year is shown and read.
		 */
		SpinnerDateModel dateModel = new SpinnerDateModel();
		private JButton nextButton;
		private JTextField yearTF;
		/**
		 * Loaded by relative path, so it resolves against the working directory; a missing file
		 * gives an empty icon rather than an exception.
		 */
		private ImageIcon icon = new ImageIcon("icons/rightArrow.png");
		private JPanel centerPanel;
		private JButton registerButton;
		
		public YearPanel()
		{
			setLayout(new BorderLayout());
			centerPanel = new JPanel();
			centerPanel.setBackground(Color.white);
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			JLabel label = new JLabel(props.getString("CHOOSE_YEAR"));
			label.setFont(TITLE_FONT);
			label.setAlignmentX(Component.RIGHT_ALIGNMENT);
			centerPanel.add(label);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			JPanel yearTFPanel = new JPanel();
			yearTFPanel.setBackground(Color.white);
			Calendar today = new GregorianCalendar(locale);
			// MONTH is zero-based, so a value above 9 means November or December, and then the
			// spinner starts on next year. In October (9) or earlier it starts on the current
			// year.
			if(today.get(Calendar.MONTH) > 9)
				today.add(Calendar.YEAR, 1);
			dateModel.setValue(today.getTime());
			JSpinner dateSpinner = new JSpinner(dateModel);
			dateSpinner.setFont(TITLE_FONT);
			// The "yyyy" editor pattern limits both display and editing to the year.
			dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "yyyy"));
			dateSpinner.setAlignmentX(0.5f);
			yearTFPanel.add(dateSpinner);
			centerPanel.add(yearTFPanel);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 30)));

			JPanel commentPanel = new JPanel(new BorderLayout());
			commentPanel.setBackground(Color.white);
			JPanel westPanel = new JPanel();
			westPanel.setBackground(Color.white);
			westPanel.add(new JLabel(icon));
			commentPanel.add("West", westPanel);
			JPanel centralPanel = new JPanel(new BorderLayout());
			centralPanel.setBackground(Color.white);
			// Wrapping the text in html lets the JLabel break the long hint over several lines.
			JLabel commentLabel = new JLabel("<html>" + props.getString("CHOOSE_YEAR_COMMENT") + "</html>");
			commentLabel.setForeground(Color.blue);
			commentLabel.setFont(TITLE_FONT);
			centralPanel.add("North", commentLabel);
			commentPanel.add("Center", centralPanel);
			JPanel commentBox = new JPanel();
			commentBox.setBackground(Color.white);
			commentBox.setLayout(new BoxLayout(commentBox, BoxLayout.LINE_AXIS));
			commentBox.add(Box.createRigidArea(new Dimension(40, 0)));
			commentBox.add(commentPanel);
			commentBox.add(Box.createRigidArea(new Dimension(40, 0)));
			centerPanel.add(commentBox);
			centerPanel.add(Box.createVerticalGlue());
			
			// The register button exists only for unregistered installs, and RegisterListener
			// removes it after a successful registration.
			if(!isRegistered())
			{
				registerButton = new JButton(props.getString("REGISTER"));
				registerButton.setFont(SMALL_TEXT_FONT);
				registerButton.addActionListener(new RegisterListener());
				registerButton.setAlignmentX(LEFT_ALIGNMENT);
				centerPanel.add(registerButton);
			}
			
			JPanel buttonsPanel = new JPanel();
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			add("Center", centerPanel);
			add("South", buttonsPanel);
		}
	
		/**
		 * Keeps asking until the prompt is cancelled (null input), the entered code matches, or
		 * writing license.txt fails. A match writes the code plus a newline so that isRegistered
		 * succeeds on later runs, confirms, and removes the button. A wrong code shows an error,
		 * and the prompt comes back.
		 */
		class RegisterListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				do
				{
					String input = JOptionPane.showInputDialog(pc,
																	props.getString("ENTER_REG_NUMBER"),
																	props.getString("REGISTER"),
																	JOptionPane.QUESTION_MESSAGE);
					if(input == null)
						return;
					if(input.trim().equals("5431-1289-2531"))
					{
						try
						{
							BufferedWriter bw = new BufferedWriter(new FileWriter(new File(pc.userDir, "license.txt")));
							bw.write("5431-1289-2531");
							bw.newLine();
							bw.close();
							JOptionPane.showMessageDialog(pc,
															props.getString("REGISTRATION_OK"),
															props.getString("REGISTER"),
															JOptionPane.INFORMATION_MESSAGE);
							centerPanel.remove(registerButton);
							centerPanel.revalidate();
							break;
						}catch(IOException ioe)
						{
							// A write failure leaves the loop silently, and the register button
							// stays.
							break;
						}
					}
					
					// Reached only after a wrong code, because the matching path always breaks
					// before this point.
					JOptionPane.showMessageDialog(pc,
													props.getString("ERROR_REG_NUMBER"),
													props.getString("REGISTER"),
													JOptionPane.ERROR_MESSAGE);
				}while(true);
			}
		}
		
		/**
		 * Reads the spinner's year, refreshes the preview only when the year changed, and moves to
		 * the format step.
		 */
		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				int year = currYear;
				try
				{
					// Date.getYear counts years from 1900, so adding 1900 gives the calendar year.
					year = dateModel.getDate().getYear()+1900;
					if(year != currYear)
					{
						currYear = year;
						if(previewDialog != null)
							previewDialog.updatePreview();
					}
					// The dates card is rebuilt on every pass through this step, and its
					// constructor clears markedDates. Dates added earlier are therefore dropped,
					// and the holiday file for currYear is loaded again.
					wizardPanel.selectCard("cal-format");
					// preload DateLabels after year is chosen
					wizardPanel.addCard(new DateLabelsPanel(), "religion", new NoHelpButtonsListener());
				}
				catch(NumberFormatException nfe)
				{
					yearTF.setText(""+currYear);
				}
			}
		}
	}

	/**
	 * Second step. Picking one of three formats sets calFormat and builds the paper-size step,
	 * which needs the format to decide which sizes it offers.
	 */
	class CalFormatPanel extends JPanel
	{
		private JButton backButton, nextButton;
		
		public CalFormatPanel()
		{
			setBackground(Color.white);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			QuestionVista qv = new QuestionVista(2,
							props.getString("CHOOSE_CALENDAR_FORMAT"),
							new String[] {
								props.getString("FORMAT_WALL"), 
								props.getString("FORMAT_NOTEBOOK"), 
								props.getString("FORMAT_STANDALONE")
							},
							new String[] {
								props.getString("FORMAT_WALL_DETAILS"), 
								props.getString("FORMAT_NOTEBOOK_DETAILS"), 
								props.getString("FORMAT_STANDALONE_DETAILS")
							},
							new boolean[] {true, true, true});
			qv.addActionListener(new QuestionListener());
			
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			// Next stays disabled until a format is picked, because the paper-size card doesn't
			// exist before then.
			nextButton.setEnabled(false);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			
			add(qv);
			// The filler puts up to 200 pixels of vertical space between the question and the
			// buttons.
			add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 180), new Dimension(0, 200)));
			add(buttonsPanel);
		}

		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("year");
			}
		}

		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("paper-size");
			}
		}


		/**
		 * Indexed by the chosen entry's event ID. The question lists only three entries, so
		 * DESKTOP cannot be chosen from this step.
		 */
		private String[] calFormats = {"WALL", "NOTEBOOK", "STANDALONE", "DESKTOP"};
		
		/**
		 * Records the format, rebuilds the paper-size step for it and clears any style. It then
		 * makes sure the preview window exists and schedules a refresh.
		 */
		class QuestionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				helpThread.interrupt();
				calFormat = calFormats[ev.getID()];
				wizardPanel.addCard(new PaperSizePanel(),
									"paper-size",
									new HelpButtonsListener(7000, props.getString("HELP_BUTTON")));
				layoutStyle = null;
				// The preview window is created once, on the first format choice, and kept for the
				// rest of the session.
				if(previewDialog == null)
				{
					previewDialog = new PreviewDialog(mainFrame);
					previewDialog.setVisible(true);
				}
				// The preview is rebuilt later on the event thread, so the click handler returns at
				// once.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						previewDialog.updatePreview();
					}
				});
				nextButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Third step. It is built after calFormat is set, because that format decides which sizes are
	 * enabled.
	 */
	class PaperSizePanel extends JPanel
	{
		private JButton backButton, nextButton;
		
		public PaperSizePanel()
		{
			setBackground(Color.white);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			// Entries enabled per format: WALL and NOTEBOOK get all five sizes, DESKTOP all except
			// A4, and STANDALONE only A4 and LETTER.
			QuestionVista qv = new QuestionVista(2,
							props.getString("CHOOSE_PAPER_SIZE"),
							new String[] {
								props.getString("PAPER_A4"), 
								props.getString("PAPER_A3"), 
								props.getString("PAPER_LETTER"),
								props.getString("PAPER_LEGAL"),
								props.getString("PAPER_LEDGER")
							},
							new String[] {
								props.getString("PAPER_A4_DETAILS"), 
								props.getString("PAPER_A3_DETAILS"), 
								props.getString("PAPER_LETTER_DETAILS"),
								props.getString("PAPER_LEGAL_DETAILS"),
								props.getString("PAPER_LEDGER_DETAILS")
							},
							new boolean[] {
								!calFormat.equals("DESKTOP"),
								!calFormat.equals("STANDALONE"),
								true,
								!calFormat.equals("STANDALONE"),
								!calFormat.equals("STANDALONE")
							});
			qv.addActionListener(new QuestionListener());
			
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.setEnabled(false);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			
			add(qv);
			add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 180), new Dimension(0, 200)));
			add(buttonsPanel);
		}

		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Going back clears the style so that no style from the old format is kept; the
				// preview itself isn't refreshed here.
				layoutStyle = null;
				wizardPanel.selectCard("cal-format");
			}
		}

		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("layout-style");
			}
		}

		/**
		 * Indexed by the chosen entry's ID, in the same order as the question's entries.
		 */
		private String[] paperSizes = {"A4", "A3", "LETTER", "LEGAL", "LEDGER"};
		
		/**
		 * Clears the style before the refresh runs, so the preview shows the format's sample
		 * picture for the new size. It then builds the style step from the new format and size and
		 * enables Next.
		 */
		class QuestionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				helpThread.interrupt();
				layoutStyle = null;
				paperSize = paperSizes[ev.getID()];
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						previewDialog.updatePreview();
					}
				});
				wizardPanel.addCard(new LayoutStylePanel(), "layout-style", new HelpButtonsListener(7000, props.getString("HELP_PREVIEW")));
				nextButton.setEnabled(true);
			}
		}
	}

	/**
	 * Fourth step; it offers the styles defined for the current format and paper pair. Each style
	 * key also serves as the suffix of its title key ("STYLE_" + key) and as the value
	 * updatePreview matches.
	 */
	class LayoutStylePanel extends JPanel
	{
		private JButton backButton, nextButton;
		
		private String[] styles;
		
		public LayoutStylePanel()
		{
			setBackground(Color.white);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			QuestionVista qv = null;
			if(calFormat.equals("WALL"))
			{
				if(paperSize.equals("A4"))
				{
					styles = new String[] {"WALL_A4_STYLE1", "WALL_A4_STYLE3"};
				}
				else
				if(paperSize.equals("A3"))
				{
					styles = new String[] {"WALL_A3_STYLE1", "WALL_A3_STYLE3"};
				}
				else
				if(paperSize.equals("LETTER"))
				{
					styles = new String[] {"WALL_LETTER_STYLE1", "WALL_LETTER_STYLE3"};
				}
				else
				if(paperSize.equals("LEGAL"))
				{
					styles = new String[] {"WALL_LEGAL_STYLE1", "WALL_LEGAL_STYLE3"};
				}
				else
				if(paperSize.equals("LEDGER"))
				{
					styles = new String[] {"WALL_LEDGER_STYLE1", "WALL_LEDGER_STYLE3"};
				}
			}
			else
			if(calFormat.equals("NOTEBOOK"))
			{
				if(paperSize.equals("A4"))
				{
					styles = new String[] {"NOTEBOOK_A4_STYLE1", "NOTEBOOK_A4_STYLE3"};
				}
				else
				if(paperSize.equals("A3"))
				{
					styles = new String[] {"NOTEBOOK_A3_STYLE1", "NOTEBOOK_A3_STYLE3"};
				}
				else
				if(paperSize.equals("LETTER"))
				{
					styles = new String[] {"NOTEBOOK_LETTER_STYLE1", "NOTEBOOK_LETTER_STYLE3"};
				}
				else
				if(paperSize.equals("LEGAL"))
				{
					styles = new String[] {"NOTEBOOK_LEGAL_STYLE1", "NOTEBOOK_LEGAL_STYLE3"};
				}
				else
				if(paperSize.equals("LEDGER"))
				{
					styles = new String[] {"NOTEBOOK_LEDGER_STYLE1", "NOTEBOOK_LEDGER_STYLE3"};
				}
			}
			else
			if(calFormat.equals("STANDALONE"))
			{
				if(paperSize.equals("A4"))
				{
					styles = new String[] {"STANDALONE_A4_STYLE1"};
				}
				else
				if(paperSize.equals("LETTER"))
				{
					styles = new String[] {"STANDALONE_LETTER_STYLE1"};
				}
				else
				if(paperSize.equals("LEGAL"))
				{
					styles = new String[] {"STANDALONE_LEGAL_STYLE1"};
				}
			}
			else
			if(calFormat.equals("DESKTOP"))
			{
				if(paperSize.equals("A3"))
				{
					styles = new String[] {"DESKTOP_A3_STYLE1", "DESKTOP_A3_STYLE2"};
				}
				else
				if(paperSize.equals("LEDGER"))
				{
					styles = new String[] {"DESKTOP_LEDGER_STYLE1", "DESKTOP_LEDGER_STYLE2"};
				}
			}
			
			// Every entry gets the same details text, which invites a click to preview.
			String[] titles = new String[styles.length];
			String[] details = new String[styles.length];
			for(int i=0; i<styles.length; i++)
			{
				titles[i] = props.getString("STYLE_" + styles[i]);
				details[i] = props.getString("CLICK_FOR_PREVIEW");
			}
			qv = new QuestionVista(2,
							props.getString("CHOOSE_STYLE"),
							titles,
							details);
			qv.addActionListener(new QuestionListener());
			
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.setEnabled(false);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			
			add(qv);
			add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 180), new Dimension(0, 200)));
			add(buttonsPanel);
		}

		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("paper-size");
			}
		}

		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("localize");
			}
		}

		/**
		 * Stores the chosen key and schedules a preview refresh with the matching template; Next
		 * is enabled only after a style has been picked.
		 */
		class QuestionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				helpThread.interrupt();
				layoutStyle = styles[ev.getID()];
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						previewDialog.updatePreview();
					}
				});
				nextButton.setEnabled(true);
			}
		}
	}
	
	// Localize panel
	class LocalizePanel extends JPanel
	{
		private QuestionVista qv;
		private JButton backButton, nextButton;
		/**
		 * Locales that have date formatting support, sorted in the constructor by their own
		 * display names.
		 */
		private Locale[] availLocales = SimpleDateFormat.getAvailableLocales();
		
		public LocalizePanel()
		{
			setLayout(new BorderLayout());
			// Sorts by "country / language" as each locale names itself, so every entry reads in
			// its own language. Locales without a country produce names starting with " / ", which
			// sort together ahead of named countries.
			Arrays.sort(availLocales, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					Locale loc1 = (Locale)o1;
					Locale loc2 = (Locale)o2;
					return locale2str(loc1).compareTo(locale2str(loc2));
				}
			});
			LocaleComboBoxModel localesComboBoxModel = new LocaleComboBoxModel();
			// Preselects the locale currently in use.
			localesComboBoxModel.setSelectedItem(locale);
			JComboBox localesComboBox = new JComboBox(localesComboBoxModel);
			localesComboBox.setFont(TITLE_FONT);
			LocaleComboBoxRenderer renderer = new LocaleComboBoxRenderer();
			localesComboBox.setRenderer(renderer);
			localesComboBox.addActionListener(new LocaleListener());
			JPanel localePanel = new JPanel();
			localePanel.setBackground(Color.white);
			localePanel.add(localesComboBox);
			JPanel centerPanel = new JPanel();
			centerPanel.setBackground(Color.white);
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
			centerPanel.add(Box.createRigidArea(new Dimension(0, 50)));
			JLabel label = new JLabel(props.getString("CHOOSE_LANGUAGE"));
			label.setFont(TITLE_FONT);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			centerPanel.add(label);
			localePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 30)));
			centerPanel.add(localePanel);
			
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			
			add("Center", centerPanel);
			add("South", buttonsPanel);
		}
		
		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("layout-style");
			}
		}
		
		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("religion");
			}
		}
		
		/**
		 * Reads straight from the sorted array instead of copying it into the model's own list;
		 * DefaultComboBoxModel still keeps track of the selection.
		 */
		class LocaleComboBoxModel extends DefaultComboBoxModel
		{
			public int getSize()
			{
				return availLocales.length;
			}

			public Object getElementAt(int index)
			{
				return availLocales[index];
			}
		}

		/**
		 * For Locale.FRANCE this gives the country and language as French names them, joined by "
		 * / ".
		 */
		String locale2str(Locale locale)
		{
			return locale.getDisplayCountry(locale) + " / " + locale.getDisplayLanguage(locale);
		}
		
		/**
		 * Reuses one JLabel for every cell and sets its colors and text on each call. setOpaque is
		 * needed for the background color to be painted.
		 */
		class LocaleComboBoxRenderer extends JLabel implements ListCellRenderer
		{
			public Component getListCellRendererComponent(JList list,
												Object value,
												int index,
												boolean isSelected,
												boolean cellHasFocus)
			{
				setOpaque(true);
				if(isSelected)
				{
					setBackground(Color.green);
					setForeground(Color.red);
				}
				else
				{
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				Locale locale = (Locale)value;
				setText(locale2str(locale));
			
				return this;
			}
		}
		
		/**
		 * Switches the locale and everything derived from it: date format, first weekday, the
		 * day-name cache and the dates step, whose holiday file depends on the locale. Rebuilding
		 * that step clears markedDates, so dates added before the change are dropped.
		 */
		class LocaleListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				JComboBox cb = (JComboBox)ev.getSource();
				locale = (Locale)cb.getSelectedItem();
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
				Calendar defcal = new GregorianCalendar(locale);
				firstDayOfWeek = defcal.getFirstDayOfWeek();
				dayNames = null;
				// The national holidays follow the locale, so the dates card is built again.
				wizardPanel.addCard(new DateLabelsPanel(), "religion", new NoHelpButtonsListener());
				// Called directly rather than through invokeLater, since action events already run
				// on the event thread.
				previewDialog.updatePreview();
			}
		}
	}	

	/**
	 * given a generic name, looks for the most appropriate localized
	 * property file.
	 * May return null if nothing is found.
	 */
	static File getLocalizedPropertyFile(String radix, Locale locale)
	{
		// For radix "config/fetnatY" and Locale.FRANCE, the lookups are
		// config/fetnatY_fr_FR.properties, then config/fetnatY_fr.properties, then
		// config/fetnatY.properties. With an empty country the first name ends in
		// "_fr_.properties". Paths are relative to the working directory.
		File file = new File(radix  + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
		if(file.exists())
			return file;
		
		file = new File(radix  + "_" + locale.getLanguage() + ".properties");
		if(file.exists())
			return file;
		
		file = new File(radix  + ".properties");
		if(file.exists())
			return file;
		return null;
	}

	/**
	 * Fifth step: a table over markedDates seeded from the national-holiday file for currYear and
	 * locale. Check boxes merge in religious holiday files, and buttons add or delete single
	 * entries. Every change refreshes the preview.
	 */
	class DateLabelsPanel extends JPanel
	{
		private JButton backButton, nextButton;
		private JTable table;
		private LabelsModel labelsModel;
		private JButton addButton, delButton;
		/**
		 * Pattern for the keys in holiday property files: day, month and four-digit year separated
		 * by slashes.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		/**
		 * Rows selected in the table; RowListener keeps this current and DelDateListener reads it.
		 */
		private int[] selectedLines;
		
		public DateLabelsPanel()
		{
			setLayout(new BorderLayout());
			// Starts from an empty map each time the step is built, so afterwards only the holiday
			// file's entries are present.
			markedDates.clear();
			
			// Holiday file named from "config/fetnat" plus the year and the locale suffixes; when
			// no file exists the table starts empty.
			File file = getLocalizedPropertyFile("config/fetnat" + currYear, locale);
			if(file != null)
			{
				try
				{
					Properties properties = new Properties();
					FileInputStream in = new FileInputStream(file);
					properties.load(in);
					in.close();
					Enumeration en = properties.keys();
					while(en.hasMoreElements())
					{
						String key = (String)en.nextElement();
						// A key that doesn't match the pattern throws ParseException, which ends
						// the loop in the empty catch. Entries already put stay, and because
						// Properties enumerates in hash order, which entries those are isn't
						// fixed.
						Date date = sdf.parse(key);
						markedDates.put(date, properties.getProperty(key));
					}
				}
				catch(Exception e)
				{}
			}
	
			JPanel centerPanel = new JPanel();
			centerPanel.setBackground(Color.white);
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			JLabel label = new JLabel(props.getString("ANNOTATE_CALENDAR"));
			label.setFont(TITLE_FONT);
			centerPanel.add(label);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
	
			// religions check boxes
			JPanel religionsPanel = new JPanel();
			religionsPanel.setBackground(Color.white);
			JCheckBox christianCK = new JCheckBox(props.getString("CHRISTIAN"));
			christianCK.setFont(LARGE_TEXT_FONT);
			christianCK.setBackground(Color.white);
			christianCK.addActionListener(new ReligionListener("CHRISTIAN"));
			religionsPanel.add(christianCK);
			JCheckBox muslimCK = new JCheckBox(props.getString("MUSLIM"));
			muslimCK.setFont(LARGE_TEXT_FONT);
			muslimCK.setBackground(Color.white);
			muslimCK.addActionListener(new ReligionListener("MUSLIM"));
			religionsPanel.add(muslimCK);
			JCheckBox jewishCK = new JCheckBox(props.getString("JEWISH"));
			jewishCK.setFont(LARGE_TEXT_FONT);
			jewishCK.setBackground(Color.white);
			jewishCK.addActionListener(new ReligionListener("JEWISH"));
			religionsPanel.add(jewishCK);
			centerPanel.add(religionsPanel);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			
			// date & text table (labelsModel)
			labelsModel = new LabelsModel();
			table = new JTable(labelsModel);
			table.setFont(LARGE_TEXT_FONT);
			// Selection changes keep selectedLines current and enable Delete only while at least
			// one row is selected.
			table.getSelectionModel().addListSelectionListener(new RowListener());
		
			JPanel adddelPanel = new JPanel(new GridLayout(0, 1));
			
			addButton = new JButton(props.getString("ADD_DATE"));
			addButton.setFont(LARGE_TEXT_FONT);
			addButton.addActionListener(new AddDateListener());
			delButton = new JButton(props.getString("DEL_DATE"));
			delButton.setFont(LARGE_TEXT_FONT);
			// Disabled until RowListener records a non-empty selection, so DelDateListener never
			// runs while selectedLines is still null.
			delButton.setEnabled(false);
			delButton.addActionListener(new DelDateListener());
			adddelPanel.add(addButton);
			adddelPanel.add(delButton);

			JPanel tablePanel = new JPanel(new BorderLayout());
			tablePanel.add("Center", new JScrollPane(table));
			
			JPanel adddelPanel_ = new JPanel();
			adddelPanel_.add(adddelPanel);
			tablePanel.add("East", adddelPanel_);

			centerPanel.add(tablePanel);
	
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);

			add("Center", centerPanel);
			add("South", buttonsPanel);
		}

		/**
		 * Adds or removes the dates from one religion's holiday file for currYear and locale,
		 * depending on the box's new state.
		 */
		class ReligionListener implements ActionListener
		{
			private String religion;
			
			public ReligionListener(String religion)
			{
				this.religion = religion;
			}
			
			public void actionPerformed(ActionEvent ev)
			{
				JCheckBox cb = (JCheckBox)ev.getSource();
				// The file name uses the upper-case key given to the listener, such as
				// "config/CHRISTIAN" followed by the year; getLocalizedPropertyFile then tries the
				// locale suffixes.
				String radix = "config/" + religion + currYear;
				File file = getLocalizedPropertyFile(radix, locale);
				if(file != null)
				{
					try
					{
						Properties properties = new Properties();
						FileInputStream in = new FileInputStream(file);
						properties.load(in);
						in.close();
						Enumeration en = properties.keys();
						while(en.hasMoreElements())
						{
							String key = (String)en.nextElement();
							Date date = sdf.parse(key);
							// Unchecking removes every date listed in the file, even one that came
							// from the national file or was added by hand. Checking overwrites the
							// text of any date already present.
							if(cb.isSelected())
								markedDates.put(date, properties.getProperty(key));
							else
								markedDates.remove(date);
						}
						// Tells the table to reread every row, since the map may have gained or
						// lost any number of entries.
						labelsModel.fireTableChanged(new TableModelEvent(labelsModel));
					}
					catch(Exception e)
					{
						// Any read or parse error shows a plain message naming the religion and
						// year; entries handled before the error stay changed.
						JOptionPane.showMessageDialog(mainFrame, "problem when reading " + religion + " file for "+currYear);
					}
				}
				else
				if(cb.isSelected())
				{
					JOptionPane.showMessageDialog(
							mainFrame,
							String.format(props.getString("CANNOT_FIND_RELIGION"), props.getString(religion), currYear));
					repaint();
				}
				previewDialog.updatePreview();
			}
		}
		
		/**
		 * The dialog is modal, so setVisible returns only after it is hidden. The table and
		 * preview are refreshed then, whether OK or Cancel was used.
		 */
		class AddDateListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				AddDateDialog d = new AddDateDialog(pc);
				d.setLocationRelativeTo(pc);
				d.setVisible(true);
				labelsModel.fireTableChanged(new TableModelEvent(labelsModel));
				previewDialog.updatePreview();
			}
		}
			
		/**
		 * Date spinner and text field for one annotation; the spinner starts on the first day of
		 * currYear.
		 */
		class AddDateDialog extends JDialog
		{
			private SpinnerDateModel dateModel = new SpinnerDateModel();
			private JTextField textTF;
			private AddDateDialog dialog = this;

			public AddDateDialog(JFrame parentFrame)
			{
				// Modal and owned by the frame passed in.
				super(parentFrame, props.getString("ADD_DATE1"), true);
				JPanel mainPanel = new JPanel(new BorderLayout());
	
				JPanel labelsPanel = new JPanel(new GridLayout(0, 1));
				JLabel dateLabel = new JLabel(props.getString("DATE"));
				dateLabel.setFont(TITLE_FONT);
				labelsPanel.add(dateLabel);
				JLabel textLabel = new JLabel(props.getString("TEXT"));
				textLabel.setFont(TITLE_FONT);
				labelsPanel.add(textLabel);
				labelsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
				JPanel valuesPanel = new JPanel(new GridLayout(0, 1));
				JPanel spinnerPanel = new JPanel();
				JSpinner dateSpinner = new JSpinner(dateModel);
				dateSpinner.setFont(TITLE_FONT);
				// The spinner's pattern comes from the bundle's DATEFORMAT key, so the order of
				// fields follows the UI language.
				dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, props.getString("DATEFORMAT")));
				GregorianCalendar newYear = new GregorianCalendar(currYear, Calendar.JANUARY, 1);
				dateSpinner.setValue(newYear.getTime());
				spinnerPanel.add(dateSpinner);
				valuesPanel.add(spinnerPanel);
				textTF = new JTextField(15);
				textTF.setFont(TITLE_FONT);
				valuesPanel.add(textTF);
				valuesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				
				JPanel buttonsPanel = new JPanel();
				JButton okButton = new JButton(props.getString("OK"));
				okButton.setFont(TITLE_FONT);
				okButton.addActionListener(new OKDateListener());
				buttonsPanel.add(okButton);
				
				JButton cancelButton = new JButton(props.getString("CANCEL"));
				cancelButton.setFont(TITLE_FONT);
				cancelButton.addActionListener(new CancelDateListener());
				buttonsPanel.add(cancelButton);
				buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

				mainPanel.add("West", labelsPanel);
				mainPanel.add("Center", valuesPanel);
				mainPanel.add("South", buttonsPanel);
	
				setContentPane(mainPanel);
	
				pack();
			}
			
			class OKDateListener implements ActionListener
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Rejects a date outside currYear and leaves the dialog open so the user can
					// correct it; getYear counts from 1900.
					if(dateModel.getDate().getYear()+1900 != currYear)
					{
						JOptionPane.showMessageDialog(mainFrame,
							String.format(props.getString("DATE_OUT_OF_YEAR"), currYear));
					}
					else
					{
						// An entry already stored at the same instant gets its text replaced
						// instead of a second row being added.
						markedDates.put(dateModel.getDate(), textTF.getText());
						labelsModel.fireTableChanged(new TableModelEvent(labelsModel));
						dialog.setVisible(false);
					}
				}
			}
			
			class CancelDateListener implements ActionListener
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Hides without saving; the caller still refreshes the table and preview
					// afterwards.
					dialog.setVisible(false);
				}
			}
		}
		
		/**
		 * Removes rows starting from the highest selected one. Each removal shifts the positions
		 * of the keys after it, so a low-to-high order would make each later index point one row
		 * too far. With rows 1 and 3 selected in a five-entry map, removing row 3 first leaves row
		 * 1's key in place.
		 */
		class DelDateListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				for(int i=selectedLines.length-1; i>=0; i--)
				{
					Date date = labelsModel.getKeyFromNum(selectedLines[i]);
					labelsModel.remove(date);
				}
				labelsModel.fireTableChanged(new TableModelEvent(labelsModel));
				previewDialog.updatePreview();
			}
		}
		
		/**
		 * Skips the intermediate events of a drag and records only the final selection.
		 */
		class RowListener implements ListSelectionListener
		{
			 public void valueChanged(ListSelectionEvent event)
			 {
				if(event.getValueIsAdjusting())
					return;
				selectedLines = table.getSelectedRows();
				delButton.setEnabled(selectedLines.length > 0);
			 }
		}
		
		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("localize");
			}
		}
	
		/**
		 * Builds the page step again on every Next, so it always reflects the template the preview
		 * currently holds.
		 */
		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.addCard(new MonthsChoicePanel(),
												"months-choice",
												new HelpFilesListener());
				wizardPanel.selectCard("months-choice");
			}
		}
	
		/**
		 * Table model that keeps no data of its own. Rows are the entries of markedDates in
		 * ascending date order, column 0 holds the formatted date and column 1 its text.
		 */
		class LabelsModel extends DefaultTableModel
		{
			public LabelsModel()
			{
			}
			
			/**
			 * Walks the sorted key set num+1 steps, so each lookup costs time proportional to the
			 * row. A num at or past the size throws NoSuchElementException. For keys A<B<C, num 2
			 * returns C.
			 */
			public Date getKeyFromNum(int num)
			{
				Iterator it = markedDates.keySet().iterator();
				for(int i=0; i<num; i++)
					it.next();
				return (Date)it.next();
			}
			
			public void add(String date, String text)
			{
				markedDates.put(date, text);
			}
			
			public void remove(Date date)
			{
				markedDates.remove(date);
			}
			
			public int getColumnCount()
			{
				return 2;
			}
			
			public String getColumnName(int col)
			{
				switch(col)
				{
					case 0: return props.getString("DATE");
					case 1: return props.getString("TEXT");
					default: return "";
				}
			}
			
			/**
			 * The row count follows the map, so changes made elsewhere show up after
			 * fireTableChanged.
			 */
			public int getRowCount()
			{
				if(markedDates == null)
					return 0;
				return markedDates.size();
			}
			
			public Object getValueAt(int row, int col)
			{
				Date key = getKeyFromNum(row);
				switch(col)
				{
					// Formatted with the locale's short style, so the column text changes when the
					// locale changes.
					case 0: return dateFormat.format(key);
					case 1: return markedDates.get(key);
					default: return "";
				}
			}
			
			/**
			 * Both columns are editable, and setValueAt writes straight into markedDates.
			 */
			public boolean isCellEditable(int row, int col)
			{
				return true;
			}
			
			/**
			 * Editing the date moves the row's text to the parsed new date, and text that cannot
			 * be parsed leaves the map unchanged. If the new date already exists, its text is
			 * replaced by the moved one and the row count drops by one. Editing the text replaces
			 * the value stored for the row's date.
			 */
			public void setValueAt(Object value, int row, int col)
			{
				Date oldDate = getKeyFromNum(row);
				switch(col)
				{
					case 0:
						try
						{
							Date newDate = dateFormat.parse((String)value);
							String oldValue = (String)markedDates.get(oldDate);
							markedDates.remove(oldDate);
							markedDates.put(newDate, oldValue);
						}catch(ParseException pe)
						{}
						break;
					case 1: markedDates.put(oldDate, value); break;
				}
				fireTableChanged(new TableModelEvent(this));
				previewDialog.updatePreview();
			}
		}
	}

	/**
	 * Base dialog font at 12 points. The derived fonts give 14, 10 and 17 point sizes for body
	 * text, small buttons and titles.
	 */
	protected final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);
	protected final Font LARGE_TEXT_FONT = TEXT_FONT.deriveFont(14.0F);
	protected final Font SMALL_TEXT_FONT = TEXT_FONT.deriveFont(10.0F);
	protected final Font TITLE_FONT = TEXT_FONT.deriveFont(17.0F);

	/**
	 * Paper descriptions created by name, used by updatePreview when it builds templates. As
	 * instance initializers they exist before the constructor builds any card.
	 */
	protected final Paper A4_PORTRAIT = PaperFactory.makePaper("A4_PORTRAIT");
	protected final Paper A5_LANDSCAPE = PaperFactory.makePaper("A5_LANDSCAPE");
	protected final Paper A3_PORTRAIT = PaperFactory.makePaper("A3_PORTRAIT");
	protected final Paper LETTER_PORTRAIT = PaperFactory.makePaper("LETTER_PORTRAIT");
	protected final Paper HALF_LETTER_LANDSCAPE = PaperFactory.makePaper("HALF_LETTER_LANDSCAPE");
	protected final Paper LEGAL_PORTRAIT = PaperFactory.makePaper("LEGAL_PORTRAIT");
	protected final Paper LEDGER_PORTRAIT = PaperFactory.makePaper("LEDGER_PORTRAIT");

	private final String[] religions = {"christian", "muslim", "jewish"};
	// Select months
	class MonthsChoicePanel extends JPanel
	{
		private JButton backButton, nextButton;
		
		/**
		 * Lists one bordered CategoryItem per page of the current template inside a scroll pane.
		 * It needs template to be set, which holds once a format has been chosen and the preview
		 * created.
		 */
		public MonthsChoicePanel()
		{
			JPanel centerPanel = new JPanel();
			centerPanel.setBackground(Color.white);
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			JLabel label = new JLabel(props.getString("CUSTOMIZE_PAGES"));
			label.setFont(TITLE_FONT);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			centerPanel.add(label);

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.white);
			// Builds one block per page, in page order.
			for(int i=0; i<template.getPageCount(); i++)
			{
				CategoryItem ci = new CategoryItem(i);
				CurvedBorder border = new CurvedBorder();
				ci.setBorder(border);
				panel.add(ci);
				ci.setAlignmentX(Component.CENTER_ALIGNMENT);
				panel.add(Box.createRigidArea(new Dimension(0, 20)));
			}
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
			JScrollPane scrollPanel = new JScrollPane(panel);
			scrollPanel.setBackground(Color.white);
			// Scrolls 10 pixels per step instead of the scroll bar's default of one pixel.
			scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
			scrollPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			centerPanel.add(scrollPanel);
			centerPanel.add(Box.createRigidArea(new Dimension(0, 30)));

			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			nextButton = new JButton(props.getString("NEXT"));
			nextButton.setFont(TITLE_FONT);
			nextButton.addActionListener(new NextActionListener());
			buttonsPanel.add(nextButton);
			
			setLayout(new BorderLayout());
			add("Center", centerPanel);
			add("South", buttonsPanel);
		}

		/**
		 * Editing block for one template page. Labels and controls go into two one-column grids
		 * placed side by side, so each label lines up with its control as long as every item adds
		 * one of each; boolean items add neither.
		 */
		class CategoryItem extends JPanel
		{
			private int catIndex;
			/**
			 * Number of items on this page, read once when the block is built.
			 */
			private int nb;
			
			protected final Color BACKGROUND_COLOR = new Color(245, 245, 255);
			
			public CategoryItem(int catIndex)
			{
				this.catIndex = catIndex;
				
				nb = template.getPageItemCount(catIndex);
				setLayout(new BorderLayout(25, 10));
				
				setBackground(BACKGROUND_COLOR);
				
				// The page title is a bundle key supplied by the template.
				JLabel title = new JLabel(props.getString(template.getPageNameKey(catIndex)));
				title.setFont(TITLE_FONT);
				title.setForeground(Color.blue);
				JPanel titlePanel = new JPanel();
				titlePanel.setBackground(BACKGROUND_COLOR);
				titlePanel.add(title);
				
				JPanel lbPanel = new JPanel(new GridLayout(0, 1, 0, 5));
				lbPanel.setBackground(BACKGROUND_COLOR);
				JPanel objPanel = new JPanel(new GridLayout(0, 1, 0, 5));
				objPanel.setBackground(BACKGROUND_COLOR);
				boolean isBooleanSet = false;
				// Items are visited in template order. This matters because a boolean item sets
				// the starting state for the optional image that follows it.
				for(int itemIndex=0; itemIndex<nb; itemIndex++)
				{
					int type = template.getPageItemType(catIndex, itemIndex);
					if(type == Template.ITEM_IMAGE)	// image file
					{
						String textLabel = props.getString(template.getPageItemKey(catIndex, itemIndex));
						// Capitalizes the first letter using the locale's case rules, so "photo"
						// becomes "Photo".
						textLabel = textLabel.substring(0, 1).toUpperCase(locale) + textLabel.substring(1);
						JLabel label = new JLabel(textLabel);
						label.setFont(TEXT_FONT);
						lbPanel.add(label);
						JPanel imgPanel = new JPanel(new BorderLayout());
						imgPanel.setBackground(BACKGROUND_COLOR);
						JTextField imgTF = new JTextField(20);
						// Only the file name is shown; the full path stays in the template.
						File file = new File(template.getPageItem(catIndex, itemIndex));
						imgTF.setText(file.getName());
						imgTF.setFont(TEXT_FONT);
						imgPanel.add("Center", imgTF);
						JButton imgButton = new JButton("...");
						imgButton.addActionListener(new ImageURLListener(itemIndex, imgTF));
						imgPanel.add("East", imgButton);
						objPanel.add(imgPanel);
					}
					else
					if(type == Template.ITEM_BOOLEAN)	// flag used by the following optional image
					{
						// Compared with the literal "true", so any other value, including null,
						// counts as false.
						isBooleanSet = "true".equals(template.getPageItem(catIndex, itemIndex));
					}
					else
					if(type == Template.ITEM_FACULT_IMAGE)	// optional image file
					{
						String textLabel = props.getString(template.getPageItemKey(catIndex, itemIndex));
						textLabel = textLabel.substring(0, 1).toUpperCase(locale) + textLabel.substring(1);
						JLabel label = new JLabel(textLabel);
						label.setFont(TEXT_FONT);
						lbPanel.add(label);
						JPanel imgPanel = new JPanel(new BorderLayout());
						imgPanel.setBackground(BACKGROUND_COLOR);
						JCheckBox ck = new JCheckBox(props.getString("ADD_ADV"), isBooleanSet);
						ck.setBackground(BACKGROUND_COLOR);
						ck.setFont(TEXT_FONT);
						imgPanel.add("West", ck);
						JTextField imgTF = new JTextField(10);
						// The path field starts enabled or disabled according to the check box's
						// starting state.
						imgTF.setEnabled(ck.isSelected());
						File file = new File(template.getPageItem(catIndex, itemIndex));
						imgTF.setText(file.getName());
						imgTF.setFont(TEXT_FONT);
						imgPanel.add("Center", imgTF);
						JButton imgButton = new JButton("...");
						// The listener gets itemIndex-1, the slot just before this image, so the
						// check box writes its state into the preceding item.
						ck.addActionListener(new AddAdvListener(itemIndex-1, ck, imgTF, imgButton));
						imgButton.addActionListener(new ImageURLListener(itemIndex, imgTF));
						imgPanel.add("East", imgButton);
						objPanel.add(imgPanel);
					}
					else
					if(type == Template.ITEM_TEXT)	// text
					{
						String textLabel = props.getString(template.getPageItemKey(catIndex, itemIndex));
						textLabel = textLabel.substring(0, 1).toUpperCase(locale) + textLabel.substring(1);
						JLabel label = new JLabel(textLabel);
						label.setFont(TEXT_FONT);
						lbPanel.add(label);
						JPanel txtPanel = new JPanel(new BorderLayout());
						txtPanel.setBackground(BACKGROUND_COLOR);
						JTextField txtTF = new JTextField(20);
						txtTF.setText(template.getPageItem(catIndex, itemIndex));
						txtTF.setFont(TEXT_FONT);
						// Both Enter in the field and the check-mark button commit the text; edits
						// made without either are not stored.
						txtTF.addActionListener(new ValidateCommentListener(itemIndex, txtTF));
						txtPanel.add("Center", txtTF);
						JButton imgButton = new JButton(new ImageIcon("icons/checkMark.png"));
						imgButton.addActionListener(new ValidateCommentListener(itemIndex, txtTF));
						txtPanel.add("East", imgButton);
						objPanel.add(txtPanel);
					}
				}
				
				add("North", titlePanel);
				add("West", lbPanel);
				add("Center", objPanel);
			}

			/**
			 * Lets the user pick an image, stores the path of a scaled copy in the template item
			 * and shows the original file's name in the field.
			 */
			class ImageURLListener implements ActionListener
			{
				private int itemIndex;
				private JTextField imgTF;
				
				public ImageURLListener(int itemIndex, JTextField imgTF)
				{
					this.itemIndex = itemIndex;
					this.imgTF = imgTF;
				}

				public void actionPerformed(ActionEvent ev)
				{
					helpThread.interrupt();
					int returnVal = fc.showOpenDialog(mainFrame);
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						try
						{
							// The scaled copy is written first. The field and template change only
							// if that succeeds, and an IOException leaves both as they were.
							File tmpFile = scale(fc.getSelectedFile(), 1600, 1200);
							imgTF.setText(fc.getSelectedFile().getName());
							// The template gets the absolute path of the scaled copy, not the
							// user's original file.
							template.setPageItem(catIndex, itemIndex, tmpFile.getAbsolutePath());
						}
						catch(IOException ioe)
						{
							ioe.printStackTrace();
							JOptionPane.showMessageDialog(mainFrame, ioe.getMessage());
						}
					}
				}
			}
			
			/**
			 * Target pixel count for scaled images, equal to 800 by 600 at a 4:3 ratio.
			 */
			private final int GOALPIX = 480000;
			
			/**
			 * Resizes to roughly GOALPIX pixels while keeping the aspect ratio, so small images
			 * are enlarged and large ones shrunk, and writes a JPEG into userDir. A 4000x3000
			 * image gives destWidth = sqrt(4/3 x 480000) = 800, destHeight = 600 and scale factor
			 * 0.2. A 400x300 image also ends at 800x600, with factor 2.
			 */
			public File scale(File srcFile, int width, int height)
				throws IOException
			{
				BufferedImage bsrc = ImageIO.read(srcFile);
				double srcWidth = bsrc.getWidth();
				double srcHeight = bsrc.getHeight();
				double destWidth = Math.sqrt((srcWidth / srcHeight) * GOALPIX);
				double destHeight = GOALPIX / destWidth;
				// evaluate scale factor
				double scaleFactor = destWidth / srcWidth;
				// Sizes are truncated to whole pixels. TYPE_INT_RGB has no alpha channel, so the
				// result can be written as JPEG, and transparent parts of a source are drawn over
				// the initially black pixels.
				BufferedImage bdest = new BufferedImage((int)destWidth, (int)destHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bdest.createGraphics();
				AffineTransform at = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
				g.drawRenderedImage(bsrc, at);
				// Each call writes a new numbered file, so copies the template already points to
				// are not overwritten.
				File destFile = new File(userDir, "tmpImg" + (tmpImgIndex++) + ".jpg");
				ImageIO.write(bdest, "JPG", destFile);
				return destFile;
			}

				
			class ValidateCommentListener implements ActionListener
			{
				private int itemIndex;
				private JTextField tf;
				
				public ValidateCommentListener(int itemIndex, JTextField tf)
				{
					this.itemIndex = itemIndex;
					this.tf = tf;
				}
			
				public void actionPerformed(ActionEvent ev)
				{
					helpThread.interrupt();
					template.setPageItem(catIndex, itemIndex, tf.getText());
				}
			}
			
			class DoNotPrintListener implements ActionListener
			{
				public void actionPerformed(ActionEvent ev)
				{
					JCheckBox ck = (JCheckBox)ev.getSource();
					template.setTabEnabled(catIndex, !ck.isSelected());
				}
			}	

			/**
			 * Writes the check box state as the text "true" or "false" into the item it was given,
			 * and enables or disables the path field and chooser button to match.
			 */
			class AddAdvListener implements ActionListener
			{
				private int itemIndex;
				private JCheckBox ck;
				private JTextField tf;
				private JButton imgButton;
				
				public AddAdvListener(int itemIndex, JCheckBox ck, JTextField tf, JButton imgButton)
				{
					this.itemIndex = itemIndex;
					this.ck = ck;
					this.tf = tf;
					this.imgButton = imgButton;
				}
			
				public void actionPerformed(ActionEvent ev)
				{
					template.setPageItem(catIndex, itemIndex, ""+ck.isSelected());
					tf.setEnabled(ck.isSelected());
					imgButton.setEnabled(ck.isSelected());
				}
			}
		}
	
		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("religion");
			}
		}
	
		class NextActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				// The print step is rebuilt on every Next, like the page step.
				wizardPanel.addCard(new PrintPanel(), "print", new NoHelpButtonsListener());
				wizardPanel.selectCard("print");
			}
		}
	}

	class PrintPanel extends JPanel
	{
		private QuestionVista qv;
		private JButton backButton;
		
		/**
		 * Last step: print, PDF export and binding advice; the first two are handled by the
		 * current template and the third by a dialog.
		 */
		public PrintPanel()
		{
			setBackground(Color.white);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			qv = new QuestionVista(1,
							props.getString("CHOOSE_PRINTING"),
							new String[] {
								props.getString("PRINT"),
								props.getString("CREATE_PDF"),
								props.getString("BINDING_ADVICES")
								},
							new String[] {
								props.getString("PRINT_DESCR"),
								props.getString("CREATE_PDF_DESCR"),
								props.getString("BINDING_ADVICES_DESCR")
								});
			qv.addActionListener(new QuestionListener());
			
			JPanel buttonsPanel = new JPanel();
			backButton = new JButton(props.getString("BACK"));
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackActionListener());
			buttonsPanel.add(backButton);
			
			add(qv);
			add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 100), new Dimension(0, 100)));
			add(buttonsPanel);
		}

		class BackActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				wizardPanel.selectCard("months-choice");
			}
		}

		class QuestionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				// The event ID is the position of the chosen entry, and after each action the
				// selection is cleared.
				switch(ev.getID())
				{
					case 0:
						template.print();
						qv.unselectAll();
						break;
					case 1:
						template.createPDF();
						qv.unselectAll();
						break;
					case 2:
						BindingAdvices dialog = new BindingAdvices(mainFrame, muralBindingImages);
						dialog.setVisible(true);
						qv.unselectAll();
						break;
				}
			}
		}
	}

	/**
	 * Image paths that BindingAdvices shows in order, loaded by relative path from the working
	 * directory.
	 */
	private final String[] muralBindingImages = {
		"resources/images/binding/trou_aiguille-800x600.jpg",
		"resources/images/binding/noeud_fil-800x600.jpg",
		"resources/images/binding/couture-800x600.jpg"
	};

	private final String[] cahierBindingImages = {
		"resources/images/binding/trou_aiguille-800x600.jpg",
		"resources/images/binding/noeud_fil-800x600.jpg",
		"resources/images/binding/couture-800x600.jpg"
	};

	/**
	 * Modal slide viewer over a list of image files with previous and next buttons. index is the
	 * image shown, and enabling or disabling the buttons keeps it within 0..length-1.
	 */
	class BindingAdvices extends JDialog
	{
		private String[] imageFileNames;
		private JButton backButton, nextButton;
		private JLabel imageLabel;
		private int index = 0;
		
		public BindingAdvices(JFrame mainFrame, String[] imageFileNames)
		{
			super(mainFrame, props.getString("BINDING_ADVICES"), true);
			this.imageFileNames = imageFileNames;
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			JPanel mainPanel = new JPanel(new BorderLayout());
			
			JPanel southPanel = new JPanel();
			backButton = new JButton("<");
			backButton.setFont(TITLE_FONT);
			backButton.addActionListener(new BackListener());
			backButton.setEnabled(false);
			southPanel.add(backButton);
			nextButton = new JButton(">");
			nextButton.setFont(TITLE_FONT);
			nextButton.addActionListener(new NextListener());
			southPanel.add(nextButton);
			mainPanel.add("South", southPanel);
			
			// Needs at least one file name; the first image is shown when the dialog opens and
			// Back starts disabled.
			imageLabel = new JLabel(new ImageIcon(imageFileNames[0]));
			mainPanel.add("Center", imageLabel);
		
			setContentPane(mainPanel);
		
			setSize(800, 600);
			// Placed relative to the main frame's screen position; getLocationOnScreen requires
			// that frame to be showing.
			Point loc = mainFrame.getLocationOnScreen();
			setLocation(loc.x + 250,	loc.y + 80);
		}
		
		class BackListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				// With three images, Back from index 1 shows index 0 and disables itself, while
				// Next becomes enabled again.
				index--;
				if(index == 0)
					backButton.setEnabled(false);
				nextButton.setEnabled(true);
				imageLabel.setIcon(new ImageIcon(imageFileNames[index]));
			}
		}

		class NextListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				// With three images, Next from index 1 shows index 2 and disables itself, since 2
				// is length-1.
				index++;
				if(index == imageFileNames.length-1)
					nextButton.setEnabled(false);
				backButton.setEnabled(true);
				imageLabel.setIcon(new ImageIcon(imageFileNames[index]));
			}
		}
	}	

	/**
	 * Shared by the main frame and the preview dialog, so closing either one asks whether to quit
	 * the whole program. Only Yes exits. Any other answer returns with the window still open,
	 * because both windows use DO_NOTHING_ON_CLOSE.
	 */
	class CloseWindowListener extends WindowAdapter
	{
		private Window dialog;
		
		public CloseWindowListener(Window dialog)
		{
			this.dialog = dialog;
		}
		
		public void windowClosing(WindowEvent ev)
		{
			// Stops a pending help timer so no help dialog appears over the confirmation.
			if(helpThread != null)
				helpThread.interrupt();
			int val = JOptionPane.showConfirmDialog(dialog,
							props.getString("CONFIRM_EXIT"),
							props.getString("CONFIRM_EXIT_TITLE"),
							JOptionPane.YES_NO_OPTION);
			switch(val)
			{
				case JOptionPane.YES_OPTION:
					System.exit(0);
			}
		}
	}
	
	/**
	 * Non-modal window beside the wizard whose content pane is the current template.
	 */
	class PreviewDialog extends JDialog
	{
		private Window dialog;
		
		public PreviewDialog(JFrame mainFrame)
		{
			super(mainFrame, props.getString("PREVIEW"), false);
			this.dialog = this;
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new CloseWindowListener(dialog));
			
			// Building the dialog also builds the first template, so the outer template field is
			// non-null from here on.
			template = new TemplateEmpty();
			setContentPane(template);
		
			pack();
			// Places the dialog at the main frame's right edge, centered vertically on it. A
			// 520x460 frame at (100, 100) and a 300-pixel-high dialog give (620, 180).
			Point loc = mainFrame.getLocationOnScreen();
			setLocation(loc.x + mainFrame.getWidth(),
					loc.y + (mainFrame.getHeight()-getHeight())/2);
		}
		
		String prevLayoutStyle = null;
		Locale prevLocale = null;
		
		/**
		 * Chooses a template from layoutStyle, or from calFormat and paperSize while no style is
		 * set. It runs on the event thread.
		 */
		public void updatePreview()
		{
			// Returns early only if no template exists yet.
			if(template == null)
				return;
			// The old component is kept so it can be removed before the new one is installed.
			JPanel prevTemplate = template;
			// Without a style, the preview shows a sample picture for the format. A null paperSize
			// means only a format has been picked so far. For A3 and LEDGER only WALL has a
			// picture, and any combination without a branch keeps the previous template.
			if(layoutStyle == null)
			{
				if(paperSize == null)
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
					else
					if(calFormat.equals("NOTEBOOK"))
					{
						template = new TemplatePicture("resources/samples/cahier_perspective.jpg");
					}
					else
					if(calFormat.equals("STANDALONE"))
					{
						template = new TemplatePicture("resources/samples/selommes_trepied.gif");
					}
				}
				else
				if(paperSize.equals("A4"))
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
					else
					if(calFormat.equals("NOTEBOOK"))
					{
						template = new TemplatePicture("resources/samples/cahier_perspective.jpg");
					}
					else
					if(calFormat.equals("STANDALONE"))
					{
						template = new TemplatePicture("resources/samples/selommes_trepied.gif");
					}
				}
				else
				if(paperSize.equals("A3"))
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
				}
				else
				if(paperSize.equals("LETTER"))
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
					else
					if(calFormat.equals("NOTEBOOK"))
					{
						template = new TemplatePicture("resources/samples/cahier_perspective.jpg");
					}
					else
					if(calFormat.equals("STANDALONE"))
					{
						template = new TemplatePicture("resources/samples/selommes_trepied.gif");
					}
				}
				else
				if(paperSize.equals("LEGAL"))
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
					else
					if(calFormat.equals("NOTEBOOK"))
					{
						template = new TemplatePicture("resources/samples/cahier_perspective.jpg");
					}
					else
					if(calFormat.equals("STANDALONE"))
					{
						template = new TemplatePicture("resources/samples/selommes_trepied.gif");
					}
				}
				else
				if(paperSize.equals("LEDGER"))
				{
					if(calFormat.equals("WALL"))
					{
						template = new TemplatePicture("resources/samples/wall_perspective.jpg");
					}
				}
			}
			else
			if(layoutStyle.equals("WALL_A4_STYLE1"))
			{
				// Each style builds its template from fixed layout numbers, SVG resources and a
				// paper size; the GridParameters values and the three style strings are passed
				// through unchanged.
				GridParameters gp = new GridParameters(30.0, 617.0, 102.0, 75.0, 7, 0.0, 0.0, 80, 55, 13,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, false, false, A4_PORTRAIT, 445, 660, "templates/wall-A4-cover1.svg", "templates/wall-A4-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_A4_STYLE2"))
			{
				template = new TemplateWall4M(pc, false, A4_PORTRAIT, "templates/wall-A4-style2-cover.svg", "templates/wall-A4-style2.svg");
			}
			else
			if(layoutStyle.equals("WALL_A4_STYLE3"))
			{
				GridParameters gp = new GridParameters(290.0, 727.0, 64.0, 51.0, 5, 0.0, 0.0, 0.0, 30.0, 10.0,
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:12px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, true, true,
					A4_PORTRAIT, 445, 660, "templates/wall-A4-cover1.svg", "templates/wall-A4-style3.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_A3_STYLE1"))
			{
				GridParameters gp = new GridParameters(30.0, 617.0, 102.0, 75.0, 7, 0.0, 0.0, 80.0, 55.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, false, false, A3_PORTRAIT, 445, 660, "templates/wall-A3-cover1.svg", "templates/wall-A3-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_A3_STYLE2"))
			{
				template = new TemplateWall4M(pc, false, A3_PORTRAIT, "templates/wall-A3-cover1.svg", "templates/wall-A3-style2.svg");
			}
			else
			if(layoutStyle.equals("WALL_A3_STYLE3"))
			{
				GridParameters gp = new GridParameters(410.0, 1035.0, 90.0, 67.0, 5, 0.0, 0.0, 0.0, 45.0, 13.0,
														"font-size:40px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:40px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:18px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, true, true,
					A3_PORTRAIT, 445, 660, "templates/wall-A3-cover1.svg", "templates/wall-A3-style3.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LETTER_STYLE1"))
			{
				GridParameters gp = new GridParameters(70.0, 593.0, 93.0, 69.0, 7, 0.0, 0.0, 80.0, 55.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, false, false, LETTER_PORTRAIT, 445, 660, "templates/wall-A4-cover1.svg", "templates/wall-letter-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LETTER_STYLE2"))
			{
				template = new TemplateWall4M(pc, false, LETTER_PORTRAIT, "templates/wall-letter-cover1.svg", "templates/wall-letter-style2.svg");
			}
			else
			if(layoutStyle.equals("WALL_LETTER_STYLE3"))
			{
				GridParameters gp = new GridParameters(298.0, 688.0, 62.0, 47.0, 5, 0.0, 0.0, 0.0, 30.0, 10.0,
						"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
						"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
						"font-size:12px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, true, true, LETTER_PORTRAIT, 445, 660, "templates/wall-A4-cover1.svg", "templates/wall-letter-style3.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LEGAL_STYLE1"))
			{
				GridParameters gp = new GridParameters(50.0, 752.0, 98.0, 81.0, 7, 0.0, 0.0, 80.0, 58.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, false, false, LEGAL_PORTRAIT, 445, 660, "templates/wall-legal-cover1.svg", "templates/wall-legal-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LEGAL_STYLE2"))
			{
				template = new TemplateWall4M(pc, false, LEGAL_PORTRAIT, "templates/wall-legal-cover1.svg", "templates/wall-legal-style2.svg");
			}
			else
			if(layoutStyle.equals("WALL_LEGAL_STYLE3"))
			{
				GridParameters gp = new GridParameters(277.0, 920.0, 67.0, 50.0, 5, 0.0, 0.0, 0.0, 30.0, 10.0,
						"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
						"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
						"font-size:12px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, true, true,
					LEGAL_PORTRAIT, 445, 660, "templates/wall-legal-cover1.svg", "templates/wall-legal-style3.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LEDGER_STYLE1"))
			{
				GridParameters gp = new GridParameters(78.0, 922.0, 124.0, 95.0, 7, 0.0, 0.0, 88.0, 66.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, false, false, LEDGER_PORTRAIT, 445, 660, "templates/wall-ledger-cover1.svg", "templates/wall-ledger-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("WALL_LEDGER_STYLE2"))
			{
				template = new TemplateWall4M(pc, false, A3_PORTRAIT, "templates/wall-A3-cover1.svg", "templates/wall-A3-style2.svg");
			}
			else
			if(layoutStyle.equals("WALL_LEDGER_STYLE3"))
			{
				GridParameters gp = new GridParameters(350.0, 1100.0, 87.0, 67.0, 5, 0.0, 0.0, 0.0, 40.0, 13.0,
														"font-size:40px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:40px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:18px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateWall1M(pc, true, true,
					LEDGER_PORTRAIT, 445, 660, "templates/wall-ledger-cover1.svg", "templates/wall-ledger-style3.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_A4_STYLE1"))
			{
				GridParameters gp = new GridParameters(40.0, 118.0, 98.0, 67.0, 7, 0.0, 0.0, 80.0, 52.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, false, false, A4_PORTRAIT, 445, 660, "templates/notebook-A4-cover1.svg", "templates/notebook-A4-style1-top.svg", "templates/notebook-A4-style1-bottom.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_A4_STYLE3"))
			{
				GridParameters gp = new GridParameters(256.0, 215.0, 67.0, 51.0, 5, 0.0, 0.0, 0.0, 30.0, 8.0,
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:10px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, true, true, A4_PORTRAIT, 445, 660, "templates/notebook-A4-cover1.svg", "templates/notebook-A4-style3-top.svg", "templates/notebook-A4-style3-bottom.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_A3_STYLE1"))
			{
				GridParameters gp = new GridParameters(60.0, 165.0, 138.0, 96.0, 6, 0.0, 0.0, 100.0, 80.0, 26.0,
								"font-size:36px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
								"font-size:36px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
								"font-size:20px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, false, false, A3_PORTRAIT, 445, 660, "templates/notebook-A3-cover1.svg", "templates/notebook-A3-style1-top.svg", "templates/notebook-A3-style1-bottom.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_A3_STYLE3"))
			{
				GridParameters gp = new GridParameters(360.0, 300.0, 95.0, 72.0, 5, 0.0, 0.0, 0.0, 50.0, 16.0,
														"font-size:36px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:36px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:18px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, true, true, A3_PORTRAIT, 445, 660, "templates/notebook-A3-cover1.svg", "templates/notebook-A3-style3-top.svg", "templates/notebook-A3-style3-bottom.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LETTER_STYLE1"))
			{
				GridParameters gp = new GridParameters(68.0, 110.0, 94.0, 64.0, 7, 0.0, 0.0, 80.0, 52.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, false, false, LETTER_PORTRAIT, 445, 660, "templates/notebook-letter-cover1.svg", "templates/notebook-letter-style1-top.svg", "templates/notebook-letter-style1-bottom.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LETTER_STYLE3"))
			{
				GridParameters gp = new GridParameters(275.0, 205.0, 63.0, 46.0, 5, 0.0, 0.0, 0.0, 27.0, 8.0,
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:28px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:10px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, true, true, LETTER_PORTRAIT, 445, 660, "templates/notebook-letter-cover1.svg", "templates/notebook-letter-style3-top.svg", "templates/notebook-letter-style3-bottom.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LEGAL_STYLE1"))
			{
				GridParameters gp = new GridParameters(68.0, 173.0, 94.0, 70.5, 7, 0.0, 0.0, 70.0, 48.0, 13.0,
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
						"font-size:28px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
						"font-size:12px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, false, false, LEGAL_PORTRAIT, 445, 660, "templates/notebook-legal-cover1.svg", "templates/notebook-legal-style1-top.svg", "templates/notebook-legal-style1-bottom.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LEGAL_STYLE3"))
			{
				GridParameters gp = new GridParameters(289.0, 280.0, 66.0, 48.0, 5, 0.0, 0.0, 0.0, 27.0, 8.0,
														"font-size:30px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:30px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:12px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, true, true, LEGAL_PORTRAIT, 445, 660, "templates/notebook-legal-cover1.svg", "templates/notebook-legal-style3-top.svg", "templates/notebook-legal-style3-bottom.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LEDGER_STYLE1"))
			{
				GridParameters gp = new GridParameters(51.0, 165.0, 133.0, 95.5, 6, 0.0, 0.0, 100.0, 80.0, 20.0,
								"font-size:36px;line-height:125%;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
								"font-size:36px;line-height:125%;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
								"font-size:20px;text-align:end;text-anchor:end;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, false, false, LEDGER_PORTRAIT, 445, 660, "templates/notebook-ledger-cover1.svg", "templates/notebook-ledger-style1-top.svg", "templates/notebook-ledger-style1-bottom.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("NOTEBOOK_LEDGER_STYLE3"))
			{
				GridParameters gp = new GridParameters(326.0, 330.0, 89.5, 68.0, 5, 0.0, 0.0, 0.0, 50.0, 16.0,
														"font-size:36px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyGill",
														"font-size:36px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyGill",
														"font-size:18px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateNotebook(pc, true, true, LEDGER_PORTRAIT, 445, 660, "templates/notebook-ledger-cover1.svg", "templates/notebook-ledger-style3-top.svg", "templates/notebook-ledger-style3-bottom.svg", "fonts/MyGillMyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("STANDALONE_A4_STYLE1"))
			{
				GridParameters gp = new GridParameters(510.0, 343.0, 25.0, 23.0, 5, 0.0, 0.0, 5, 15,  4,
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
														"font-size:6px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateStandalone(pc, true, false, A5_LANDSCAPE, 550, 445, "templates/standalone-A4-cover1.svg", "templates/standalone-A4-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("STANDALONE_A4_STYLE2"))
			{
				GridParameters gp = new GridParameters(45.0, 325.0, 29.0, 28.0, 5, 0.0, 0.0, 0.0, 15,  4,
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#FFFFFF;font-family:MyConstantia",
														"font-size:6px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateStandalone(pc, true, false, A5_LANDSCAPE, 550, 445, "templates/standalone-A4-cover1.svg", "templates/standalone-A4-style2.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			else
			if(layoutStyle.equals("STANDALONE_LETTER_STYLE1"))
			{
				GridParameters gp = new GridParameters(520.0, 350.0, 22.0, 19.0, 5, 0.0, 0.0, 5, 13,  4,
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#bebebe;font-family:MyConstantia",
														"font-size:12px;line-height:125%;text-align:center;text-anchor:middle;writing-mode:lr-tb;fill:#000000;font-family:MyConstantia",
														"font-size:6px;text-align:center;text-anchor:middle;fill:#006600;font-family:MyConstantia");
				template = new TemplateStandalone(pc, true, false, HALF_LETTER_LANDSCAPE, 550, 445, "templates/standalone-letter-cover1.svg", "templates/standalone-letter-style1.svg", "fonts/MyConstantiaFont.svg", gp);
			}
			// A style key with no branch keeps the previous template, which is removed and then
			// installed again as it was.
			remove(prevTemplate);
			setContentPane(template);
			// Opens the new template on its own selected page. pack then fits the dialog to it,
			// and the position is recomputed because the height may have changed.
			template.previewPage(template.getSelectedPageIndex());
			pack();
			Point loc = mainFrame.getLocationOnScreen();
			setLocation(loc.x + mainFrame.getWidth(),
					loc.y + (mainFrame.getHeight()-getHeight())/2);
		}
	}

	/**
	 * Expects the user directory as the first argument; without one, args[0] throws
	 * ArrayIndexOutOfBoundsException. The constructor builds and shows the whole wizard.
	 */
	public static void main(String[] args)
	{
		File userDir = new File(args[0]);
		new PersonalCalendar(userDir);
	}
}
