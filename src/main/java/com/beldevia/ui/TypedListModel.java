/*
 * A raw ListModel whose getElementAt returns T rather than Object.
 */
package com.beldevia.ui;

import javax.swing.ListModel;

public interface TypedListModel<T> extends ListModel {
   T getElementAt(int x);
}
