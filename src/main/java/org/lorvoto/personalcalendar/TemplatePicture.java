/*
 * A Template that shows a single image file with no pages or items. The constructor builds an
 * inner PreviewPanel holding the image in a label, and that panel writes the image's dimensions
 * into the outer size field so getPreferredSize can report them. previewPage repaints the panel
 * whatever index it gets, while print and createPDF do nothing.
 */
package org.lorvoto.personalcalendar;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TemplatePicture extends Template {

	private final String fileName;
	/**
	 * Null until PreviewPanel's constructor sets it from a loaded image.
	 */
	private Dimension size;
	private PreviewPanel previewPanel;

	public TemplatePicture(String fileName) {
		this.fileName = fileName;
		previewPanel = new PreviewPanel();
		setLayout(new BorderLayout());
		add("Center", previewPanel);
	}
	
	public Dimension getPreferredSize() {
		// With no readable image, the preferred size falls back to 400 by 500.
		if (size == null) {
			return new Dimension(400,500);
		}
		else
		{
			return size;
		}
	}

	public int getPageCount() { return 0; }

	public boolean isDoubleSided() { return false; }

	public String getPageNameKey(int index) { return null; }

	public void previewPage(int index) {
		previewPanel.update();
	}

	public int getSelectedPageIndex() { return 0; }

	public void setTabEnabled(int index, boolean enabled) {}

	public int getPageItemCount(int pageIndex) { return 0; }

	public String getPageItemKey(int pageIndex, int itemIndex) { return null; }

	public int getPageItemType(int pageIndex, int itemIndex) { return ITEM_IMAGE; }

	public String getPageItem(int pageIndex, int itemIndex) { return null; }

	public void setPageItem(int pageIndex, int itemIndex, String item) {}

	public void print() {}

	public void createPDF() {}

	class PreviewPanel extends JPanel {
		private ImageIcon icon;
		
		public PreviewPanel() {
			// ImageIcon reports -1 width and height when the file cannot be loaded; size then stays
			// unset, so the fallback size applies.
			icon = new ImageIcon(fileName);
			if (icon.getIconWidth() >= 0)
				size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			// The label shows the icon even when loading failed, which is when its size was left
			// unset.
			JLabel imageLabel = new JLabel(icon);
			setLayout(new BorderLayout());
			add("Center", imageLabel);
		}

		public void update() {
			try {
				this.repaint();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
