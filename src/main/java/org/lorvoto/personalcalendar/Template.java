/*
 * Abstract Swing panel for a printable template. Callers page through it by index, preview a page,
 * read and set each page's items as strings, and print it or export it as PDF.
 */
package org.lorvoto.personalcalendar;

import javax.swing.JPanel;

public abstract class Template extends JPanel {

	/**
	 * Item type codes returned by getPageItemType.
	 */
	public final static int
		ITEM_IMAGE = 0,
		ITEM_TEXT = 1,
		ITEM_BOOLEAN = 2,
		ITEM_FACULT_IMAGE = 3;

	public abstract int getPageCount();

	public abstract String getPageNameKey(int index);

	public abstract void previewPage(int index);

	public abstract int getSelectedPageIndex();

	public abstract void setTabEnabled(int index, boolean enabled);

	public abstract int getPageItemCount(int pageIndex);

	public abstract String getPageItemKey(int pageIndex, int itemIndex);

	public abstract int getPageItemType(int pageIndex, int itemIndex);

	public abstract String getPageItem(int pageIndex, int itemIndex);

	public abstract void setPageItem(int pageIndex, int itemIndex, String item);

	public abstract void print();

	public abstract void createPDF();

}
