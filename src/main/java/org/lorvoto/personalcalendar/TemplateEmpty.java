/*
 * A Template with no pages and no items: every query returns zero, null or ITEM_IMAGE, and every
 * action does nothing, leaving a blank panel that asks for 500 by 700.
 */
package org.lorvoto.personalcalendar;

import java.awt.Dimension;

public class TemplateEmpty extends Template {

	public TemplateEmpty() {
	}
	
	public Dimension getPreferredSize() { return new Dimension(500, 700); }

	public int getPageCount() { return 0; }

	/**
	 * isDoubleSided and getPreviewPageIndex are not declared by Template, so they can only be
	 * called through a TemplateEmpty reference.
	 */
	public boolean isDoubleSided() { return false; }

	public String getPageNameKey(int index) { return null; }

	public void previewPage(int index) {}

	public int getPreviewPageIndex() { return 0; }

	public int getSelectedPageIndex() { return 0; }

	public void setTabEnabled(int index, boolean enabled) {}

	public int getPageItemCount(int pageIndex) { return 0; }

	public String getPageItemKey(int pageIndex, int itemIndex) { return null; }

	public int getPageItemType(int pageIndex, int itemIndex) { return ITEM_IMAGE; }

	public String getPageItem(int pageIndex, int itemIndex) { return null; }

	public void setPageItem(int pageIndex, int itemIndex, String item) {}

	public void print() {}

	public void createPDF() {}
}
