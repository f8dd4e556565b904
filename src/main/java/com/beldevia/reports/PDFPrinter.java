package com.beldevia.reports;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.beldevia.reports.tova.TovaStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.OutputStream;

/**
 * Main-less utility to produce a PDF from a Pageable object.
 */

public class PDFPrinter {
	/**
	 * Produce a PDF file from a pageable object.
	 *
	 * @param pages the pages to render to the PDF.
	 * @param output where to send the PDF output
	 * @throws PrinterException if any page cannot be drawn.
	 */
	public static void print(Pageable pages, OutputStream output) throws
							PrinterException {
		Document doc = new Document();
		PdfWriter pdf;
		try {
			pdf = PdfWriter.getInstance(doc, output);
		} catch (DocumentException e) {
			PrinterAbortException wrapper =
					new PrinterAbortException("PDF writing failed");
			wrapper.initCause(e);
			throw wrapper;
		}

		try {
		// Pages are rendered until getPageFormat throws IndexOutOfBoundsException. The page count
		// is never asked for.
		for (int pageidx = 0; true; pageidx++) {
			PageFormat pageFormat;

			try {
				pageFormat = pages.getPageFormat(pageidx);
			} catch (IndexOutOfBoundsException e) {
				break;
			}

			float width = (float) pageFormat.getWidth();
			float height = (float) pageFormat.getHeight();

			// The page size has to be set before open or newPage, because it applies to the page
			// that is started next.
			doc.setPageSize(new Rectangle(width, height));
			// The first page opens the document and each later one starts a new page.
			if (!doc.isOpen())
				doc.open();
			else
				doc.newPage();

			PdfContentByte content = pdf.getDirectContent();
			Graphics2D graphics = content.createGraphics(width, height);

			// Exceptions are reported by PrinterException
			try {
				pages.getPrintable(pageidx).print(graphics, pageFormat, 0);
			} finally {
				// Each page gets its own graphics, which is released before the next page starts.
				graphics.dispose();
			}
		}
		} finally {
			doc.close();
		}
	}

	private static void drawWatermark(Graphics2D g, double width,
								double height) {
		g.setFont(TovaStyle.deriveFont(Font.BOLD, 108));
		g.setPaint(new Color(0x10, 0x10, 0x10, 0x10));
		g.setTransform(AffineTransform.getRotateInstance(width, height));
		g.drawString("SCREENING", 150, 50);
	}
}
