package com.beldevia.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * All changes except remove are applied on the event dispatch thread, and listeners are always
 * notified there.
 */
public class ImportFilesListModel extends AbstractListModel<File> {
	
		List<File> filesList = new ArrayList<File>();

		public ImportFilesListModel(List<File> filesList) {
			// Queued, so the model is still empty when the constructor returns; getSize is 0 until
			// the event thread runs the addition.
			addAll(filesList);
		}
		
		@Override
		public File getElementAt(int index) {
			// Returns null past the end instead of throwing; negative indexes still throw.
			if (index >= filesList.size()) return null;
			return filesList.get(index);
		}
		
		public void add(final File file) {
            /* Update the ListModel in the Event Dispatch Thread with invokeLater */
            SwingUtilities.invokeLater(new Runnable() { 
                    @Override
                    public void run() { 
                			filesList.add(file);
                			int index = getSize() - 1;
                	        fireContentsChanged(ImportFilesListModel.this, index, index);
                    } 
            }); 
		}
		
		public void addAll(final List<File> moreFiles) {
            /* Update the ListModel in the Event Dispatch Thread with invokeLater */
            SwingUtilities.invokeLater(new Runnable() { 
                    @Override
                    public void run() { 
                			// min is the first new index; with an empty list, max is min - 1.
                			int min = filesList.size();
                			filesList.addAll(moreFiles);
                			int max = filesList.size() - 1;
                	        fireContentsChanged(ImportFilesListModel.this, min, max);
                    } 
            }); 
		}
		
		public File remove(final int index) {
			// Unlike the other mutators, this removes on the calling thread so the file can be
			// returned at once; only the notification is deferred.
			File file = filesList.remove(index);
            /* Update the ListModel in the Event Dispatch Thread with invokeLater */
            SwingUtilities.invokeLater(new Runnable() { 
                    @Override
                    public void run() { 
                	        fireIntervalRemoved(ImportFilesListModel.this, index, index);
                    } 
            }); 
			return file;
		}
		
		public void removeAll(final List<File> moreFiles) {
            /* Update the ListModel in the Event Dispatch Thread with invokeLater */
            SwingUtilities.invokeLater(new Runnable() { 
                    @Override
                    public void run() { 
                			// Each removal is reported at its own index; files not in the list
                			// are skipped.
                			for (File file : moreFiles) {
                				int index;
                				while ((index = filesList.indexOf(file)) >= 0) {
                					filesList.remove(index);
                					fireIntervalRemoved(ImportFilesListModel.this, index, index);
                				}
                			}
                    } 
            }); 
		}

		@Override
		public int getSize() {
			return filesList.size();
		}
	
		public boolean isEmpty() {
			return filesList.isEmpty();
		}
}
