package org.jaldevik.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A question over a set of options laid out in columns, each option showing its title and
 * details. Choosing option i fires an ActionEvent whose getID() is i; the chosen option stays
 * selected until unselectAll().
 */
public class QuestionVista extends JPanel
{
	private ButtonGroup group = new ButtonGroup();

	public QuestionVista(int columns, String question, String[] titles, String[] details)
	{
		this(columns, question, titles, details, null);
	}

	/**
	 * An option whose enabled flag is false is shown but can't be chosen; a null array enables
	 * them all.
	 */
	public QuestionVista(int columns, String question, String[] titles, String[] details, boolean[] enabled)
	{
		setLayout(new BorderLayout(0, 15));
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
		JLabel questionLabel = new JLabel(question);
		questionLabel.setFont(new Font("Dialog", Font.PLAIN, 17));
		add("North", questionLabel);

		// Zero rows lets GridLayout add rows as options come; with 3 columns, seven options take
		// three rows.
		JPanel optionsPanel = new JPanel(new GridLayout(0, columns, 10, 10));
		optionsPanel.setBackground(Color.white);
		for(int i=0; i<titles.length; i++)
		{
			// details needs an entry for each title, and so does enabled when it is given. The
			// text is HTML, so the title is bold above its details.
			JToggleButton option = new JToggleButton("<html><b>" + titles[i] + "</b><br>" + details[i] + "</html>");
			option.setFont(new Font("Dialog", Font.PLAIN, 12));
			option.setEnabled(enabled == null || enabled[i]);
			option.addActionListener(new OptionListener(i));
			// The group lets only one option be selected at a time.
			group.add(option);
			optionsPanel.add(option);
		}
		add("Center", optionsPanel);
	}

	public void addActionListener(ActionListener listener)
	{
		// This is the list that OptionListener reads when it fires, so listeners added here hear
		// every choice.
		listenerList.add(ActionListener.class, listener);
	}

	public void unselectAll()
	{
		group.clearSelection();
	}

	class OptionListener implements ActionListener
	{
		private int index;

		public OptionListener(int index)
		{
			this.index = index;
		}

		public void actionPerformed(ActionEvent ev)
		{
			// The event's id carries the option index rather than an AWT event type. The command
			// is the one from the button.
			ActionEvent choice = new ActionEvent(QuestionVista.this, index, ev.getActionCommand());
			ActionListener[] all = listenerList.getListeners(ActionListener.class);
			for(int i=0; i<all.length; i++)
				all[i].actionPerformed(choice);
		}
	}
}
