package com.beldevia.ui;

import javax.swing.JOptionPane;

/**
 * Show a message dialog.
 */
final class ShowMessageTask1 implements Runnable {

    /**
     * Creates a new show message task.
     * @param s the message
     */
    ShowMessageTask1(String s) {
        message = s;
    }

    private final String message;

    /**
     * A null parent centers the dialog on screen with no owner window.
     */
    public void run() {
        JOptionPane.showMessageDialog(null, message);
    }
}
