package com.beldevia.reports;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.OutputStream;

/**
 * Simple hack to generate a PDF document from an awt Pageable.
 */
public class PDFPrinter {

	/**
	 * Generate a PDF document by printing pages from <code>pages</code> into
	 * the <code>output</code> stream.
	 * 
	 * @param pages
	 *            the Pageable to print
	 * @param output
	 *            the OutputStream to write the PDF document into
	 * @throws PrinterException
	 *             if the PDF writer cannot be created or a page fails to print
	 */
	public static void print(Pageable pages, OutputStream output) throws PrinterException {
		Document doc = new Document();
		PdfWriter pdf;
		try {
			pdf = PdfWriter.getInstance(doc, output);
		} catch (DocumentException e) {
			// The DocumentException is wrapped so callers handle only PrinterException.
			PrinterAbortException wrapper = new PrinterAbortException("PDF writing failed");
			wrapper.initCause(e);
			throw wrapper;
		}

		int pageIndex = 0;
		try {
		// The page count is never consulted. The loop ends at the first index where getPageFormat
		// throws IndexOutOfBoundsException.
		while (true) {
			PageFormat pf;
			try {
				pf = pages.getPageFormat(pageIndex);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			
			float width = (float) pf.getWidth();
			float height = (float) pf.getHeight();
			// The size must be set before open() or newPage() for it to apply to this page.
			doc.setPageSize(new Rectangle(width, height));
			// The document is opened lazily so the first page gets its own size. With zero pages
			// it is never opened.
			if (!doc.isOpen()) {
				doc.open();
			} else {
				doc.newPage();
			}

			Graphics2D graphics = pdf.getDirectContent().createGraphics(width, height);
			Printable printable = pages.getPrintable(pageIndex);
			try {
				printable.print(graphics, pf, 0);
			} finally {
				// Disposing writes the drawing into the page content, and this must happen before the
				// next page starts.
				graphics.dispose();
			}

			pageIndex++;
		}
		} finally {
			doc.close();
		}
	}

}
