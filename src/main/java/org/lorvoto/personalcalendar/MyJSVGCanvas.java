/*
 * A Batik SVG canvas that can attach and later detach one listener each for document loading, GVT
 * tree building and GVT rendering, all with empty handlers. addListeners stores each new adapter
 * in a field, and removeListeners passes whatever those fields hold back to the matching remove
 * call. Calling addListeners twice overwrites the fields, so the first set of adapters can no
 * longer be removed through removeListeners.
 */
package org.lorvoto.personalcalendar;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;

public class MyJSVGCanvas extends JSVGCanvas{
	
	/**
	 * These fields are what removeListeners hands back to the remove calls.
	 */
	private SVGDocumentLoaderAdapter svgDocumentLoaderAdapter;
	private GVTTreeBuilderAdapter gvtTreeBuilderAdapter;
	private GVTTreeRendererAdapter gvtTreeRendererAdapter;
	
	public void addListeners() {
		// Each adapter is assigned inside the add call, so the stored field and the registered
		// listener are the same object.
		addSVGDocumentLoaderListener(
			svgDocumentLoaderAdapter = new SVGDocumentLoaderAdapter() {
				public void documentLoadingStarted(SVGDocumentLoaderEvent e) {}
				public void documentLoadingCompleted(SVGDocumentLoaderEvent e) {}
			}
			);
		addGVTTreeBuilderListener(
			gvtTreeBuilderAdapter = new GVTTreeBuilderAdapter() {
				public void gvtBuildStarted(GVTTreeBuilderEvent e) {}
				public void gvtBuildCompleted(GVTTreeBuilderEvent e) {}
			}
			);
		addGVTTreeRendererListener(
			gvtTreeRendererAdapter = new GVTTreeRendererAdapter() {
				public void gvtRenderingPrepare(GVTTreeRendererEvent e) {}
				public void gvtRenderingCompleted(GVTTreeRendererEvent e) {}
			}
			);
	}
	
	public void removeListeners() {
		removeSVGDocumentLoaderListener(svgDocumentLoaderAdapter);
		removeGVTTreeBuilderListener(gvtTreeBuilderAdapter);
		removeGVTTreeRendererListener(gvtTreeRendererAdapter);
	}
	
}
