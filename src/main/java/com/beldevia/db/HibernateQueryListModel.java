/*
 * Keeps a Swing list of entities in step with a Hibernate query. updateList cancels any earlier
 * QueryWorker and submits a new one to a static single-thread executor. The worker queues a clear
 * of cache on the event thread, then scrolls the query and publishes each row, and process appends
 * the rows to cache with interval events. ResultsChanged, registered through addListener, patches
 * cache from database change notices: deletions at once, updates and additions after reloading
 * them on the same executor. stop and restart replace that shared executor.
 */
package com.beldevia.db;

import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.TypedListModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public class HibernateQueryListModel<E extends Persistent<? super E>>
		extends AbstractListModel
		implements TypedListModel<E> {
	/**
	 * Rows travel from the query thread to the event thread through publish and process, so the
	 * worker itself changes cache only on the event thread.
	 */
	private class QueryWorker extends SwingWorker<Void, Object[]> {
		@Override
		@Transactional
		protected Void doInBackground() throws Exception {
			// The clear is queued before any row is published, so old rows are dropped ahead of
			// the new ones instead of being mixed with them.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int size = cache.size();
					if (size == 0)
						return;
					cache.clear();
					fireIntervalRemoved(HibernateQueryListModel.this, 0, size - 1);
				}
			});
			ScrollableResults results =
					createCriteria(DB.getCurrentSession())
					.scroll(ScrollMode.FORWARD_ONLY);
			// cancel(false) does not interrupt, so the loop polls isCancelled; it also stops once
			// stop() has shut the executor down.
			while (!isCancelled() &&
						 !queryThread.isShutdown() &&
						 results.next())
				publish(results.get());
			return null;
		}
		
		@Override
		protected void process(List<Object[]> chunks) {
			// A cancelled worker may still have chunks queued, and dropping them keeps its rows
			// out of the list its successor is filling.
			if (isCancelled()) return;
			assert(!chunks.isEmpty());
			int firstRow = cache.size();
			for (Object[] row: chunks)
				cache.add(entity.cast(row[0]));
			fireIntervalAdded(HibernateQueryListModel.this, firstRow, cache.size() - 1);
		}
		
		@Override
		protected void done() {
			try {
				get();
			} catch (ExecutionException e) {
				// Once the executor has been shut down, query errors are not shown.
				if (!queryThread.isShutdown())
					new ErrorDialog(e.getCause());
			} catch (Exception e) { /* ignored */ }
			// The done listener hears of every worker that ends uncancelled, including one whose
			// query failed.
			if (!isCancelled() && doneListener != null)
				doneListener.notifyDone(HibernateQueryListModel.this);
		}
	}

	/**
	 * Shared by all instances, so queries and reloads from every model run one at a time in
	 * submission order; it is not final so that restart can swap it.
	 */
	private static ExecutorService queryThread = Executors.newSingleThreadExecutor();

	public static void stop() {
		queryThread.shutdownNow();
		try {
			// Waits at most 100 ms for the running task; updateList cannot submit again until
			// restart has made a new executor.
			queryThread.awaitTermination(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) { /* ignored */ }
	}

	public static void restart() {
		queryThread = Executors.newSingleThreadExecutor();
	}

	protected final List<E> cache =
			new ArrayList<E>();
	private final List<DBListener<?>> listeners =
			new ArrayList<DBListener<?>>();
	private final Class<E> entity;
	private final DoneListener doneListener;
	/**
	 * Held weakly; it only serves to cancel the latest worker when a new query starts.
	 */
	private WeakReference<QueryWorker> running =
			new WeakReference<QueryWorker>(null);
	private Criterion criterion;
	private static final Logger logger =
			Logger.getLogger(HibernateQueryListModel.class);

	protected HibernateQueryListModel(Class<E> entity, DoneListener doneListener) {
		this.entity = entity;
		this.doneListener = doneListener;
	}
	
	protected <T> void addListener(Class<T> kind, DBListener<T> listener) {
		UpdateInterceptor.getInstance().addListener(kind, listener);
		listeners.add(listener);
	}
	
	protected void setCriterion(Criterion criterion) {
		this.criterion = criterion;
		updateList();
	}
	
	public void updateList() {
		// With this preference on and no criterion, the list is emptied instead of loading every
		// row.
		if (Prefs.getPrefs().getNoShowAllDB() &&
				criterion == null) {
			QueryWorker r = running.get();
			if (r != null)
				r.cancel(false);
			int size = cache.size();
			cache.clear();
			if (size > 0)
				fireIntervalRemoved(this, 0, size - 1);
			return;
		}
		QueryWorker w = running.get();
		if (w != null)
			w.cancel(false);
		w = new QueryWorker();
		running = new WeakReference<QueryWorker>(w);
		queryThread.execute(w);
	}

	public int getSize() { return cache.size(); }
	public E getElementAt(int index) { return cache.get(index); }

	/**
	 * QueryWorker calls this with the current session; the criterion is added only when one is
	 * set.
	 */
	protected Criteria createCriteria(Session session) {
		Criteria c = session.createCriteria(entity);
		if (criterion != null)
			c.add(criterion);
		return c;
	}
	
	/**
	 * Entries are matched by equals; deletions are applied on the calling thread, while updates
	 * and additions are reloaded on the query thread and then applied on the event thread.
	 */
	protected class ResultsChanged implements DBListener<E> {
		public void changes(
				Collection<E> added,
				Collection<E> updated,
				Collection<E> deleted) {
			for (E gone: deleted) {
				int where = cache.indexOf(gone);
				if (where >= 0) {
					cache.remove(where);
					fireIntervalRemoved(HibernateQueryListModel.this, where, where);
				}
			}
			if (!updated.isEmpty())
				queryThread.execute(new Runnable() {
					@Transactional(readonly = true)
					public void run() {
						try {
							for (E update: updated) {
								// one deleted meanwhile is skipped
								final E reloaded = reload(update);
								if (reloaded == null) continue;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										// The entry is looked up again here, since the list may
										// have been refilled or shortened after the reload.
										int i = cache.indexOf(update);
										if (i < 0) return;
										cache.set(i, reloaded);
										fireContentsChanged(HibernateQueryListModel.this, i, i);
									}
								});
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				});
			// Reloaded additions are appended at the end of cache whatever the criterion is; an
			// interrupt discards the whole batch.
			if (!added.isEmpty())
				queryThread.execute(new Runnable() {
					@Transactional(readonly = true)
					public void run() {
						final List<E> reloaded =
								new ArrayList<E>(added.size());
						try {
							for (E add: added) {
								E loaded = reload(add);
								if (loaded != null)
									reloaded.add(loaded);
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return;
						}
						if (!reloaded.isEmpty())
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									int firstRow = cache.size();
									cache.addAll(reloaded);
									fireIntervalAdded(HibernateQueryListModel.this, firstRow, cache.size() - 1);
								}
							});
					}
				});
		}
	}

	/**
	 * Reloads an entity for the query thread, retrying every 100 ms for up to 5 s until load()
	 * returns it. Null means it was deleted meanwhile; an interrupt ends the wait.
	 */
	private E reload(E e) throws InterruptedException {
		E loaded;
		int tries = 0;
		// Up to 50 loads with 49 sleeps between them, so an entity still missing after about 4.9 s
		// yields null.
		while ((loaded = entity.cast(e.load())) == null && ++tries < 50) {
			logger.debug("Couldn't reload "+e+". Sleeping...");
			Thread.sleep(100);
		}
		return loaded;
	}
}
