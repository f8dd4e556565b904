/*
 * Backs a Swing list of files with an ArrayList and posts most changes to the event dispatch
 * thread through invokeLater, so each list change and its change event run there together. remove
 * differs: it removes the file at once on the caller's thread and posts only the event. Since the
 * constructor also goes through addAll, a new model reports size 0 until that queued task has run.
 */
package com.beldevia.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

public class ImportFilesListModel extends AbstractListModel {
  List<File> filesList = new ArrayList<File>();

  public ImportFilesListModel(List<File> filesList) {
    addAll(filesList);
  }

  /**
   * Indexes past the end give null instead of throwing.
   */
  public Object getElementAt(int index) {
    if (index >= filesList.size()) {
      return null;
    } else {
      return filesList.get(index);
    }
  }

  public void add(final File file) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        filesList.add(file);
        int index = getSize() - 1;
        fireContentsChanged(ImportFilesListModel.this, index, index);
      }
    });
  }

  /**
   * The given list is read when the task runs, not when addAll is called; with 3 files held and 2
   * added, the event spans indexes 3 to 4.
   */
  public void addAll(final List<File> moreFiles) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        int min = filesList.size();
        filesList.addAll(moreFiles);
        int max = filesList.size() - 1;
        fireContentsChanged(ImportFilesListModel.this, min, max);
      }
    });
  }

  public File remove(final int index) {
    File file = filesList.remove(index);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fireContentsChanged(ImportFilesListModel.this, index, index);
      }
    });
    return file;
  }

  public void removeAll(final List<File> moreFiles) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (moreFiles.isEmpty()) {
          return;
        }
        int min = filesList.indexOf(moreFiles.get(0));
        int max = filesList.indexOf(moreFiles.get(moreFiles.size() - 1));
        filesList.removeAll(moreFiles);
        fireContentsChanged(ImportFilesListModel.this, min, max);
      }
    });
  }

  public int getSize() {
    return filesList.size();
  }

  public boolean isEmpty() {
    return filesList.isEmpty();
  }
}
