/*
 * A ChartPanel that shows its popup menu at the screen position of the mouse event that opened it.
 * The event is stored only for the length of the superclass press or release handler, so
 * displayPopupMenu must be reached from inside one of those calls.
 */
package com.beldevia.reports.tova;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

@SuppressWarnings("serial")
public class TovaChartPanel extends ChartPanel {

	private MouseEvent event;

	public TovaChartPanel(JFreeChart chart) {
		super(chart);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		event = e;
		super.mousePressed(e);
		// Cleared right away, so a popup opened outside a press or release finds no event.
		event = null;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		event = e;
		super.mouseReleased(e);
		event = null;
	}

	@Override
	protected void displayPopupMenu(int x, int y) {
		JPopupMenu menu = getPopupMenu();
		menu.setInvoker(this);
		menu.setLocation(event.getXOnScreen(), event.getYOnScreen());
		menu.setVisible(true);
	}

}
