// Stand-in for the PDF rendering view library: only the members this app calls (none beyond
// inflation). It renders nothing; the app opens PDFs in an external viewer.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view that keeps the layout's pdfView slot. */
public class PDFView extends View {

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PDFView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
