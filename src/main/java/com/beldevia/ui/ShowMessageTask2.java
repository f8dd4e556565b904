package com.beldevia.ui;

import javax.swing.JOptionPane;

/**
 * Show a message dialog.
 */
final class ShowMessageTask2 implements Runnable {

    /**
     * Creates a new show message task.
     * @param s the message
     */
    ShowMessageTask2(String s) {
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
