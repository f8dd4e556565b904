/*
 * A Hibernate interceptor that records saved, dirty-flushed and deleted entities per class and per
 * thread. After a committed transaction, copies of those records go to the registered listeners on
 * the Swing event thread. The records are cleared after every completion, committed or not, so a
 * rolled-back transaction reports nothing. Only classes that have at least one listener are
 * tracked.
 */
package com.beldevia.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class UpdateInterceptor extends EmptyInterceptor {
	
	/**
	 * Lazily created, process-wide single instance returned by getInstance.
	 */
	private static UpdateInterceptor instance;
	
	private final Map<Class<?>,ChangeTracker<?>> changeTrackers = new HashMap<Class<?>,ChangeTracker<?>>(); 
	
	private UpdateInterceptor() {
	}
	
	public static synchronized UpdateInterceptor getInstance() {
		if (instance == null)
			instance = new UpdateInterceptor();
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public <T> void addListener (Class<T> kind, DBListener<T> listener) {
		// The first listener for a class creates that class's tracker, and from then on its
		// entities are recorded.
		ChangeTracker changeTracker = changeTrackers.get (kind);
		if (changeTracker == null) {
			changeTracker = new ChangeTracker<T>();
			changeTrackers.put (kind, changeTracker);
		}
		changeTracker.listeners.add (listener);
	}

	@Override
	public void afterTransactionCompletion (Transaction tx) {
		// Each tracker fires only after a commit, and only the current thread's sets are involved.
		if (tx.wasCommitted())
			for (ChangeTracker<?> changeTracker : changeTrackers.values())
				changeTracker.fire();
		// Clearing happens whether or not the transaction committed, so rolled-back changes are
		// never reported later.
		for (ChangeTracker<?> changeTracker : changeTrackers.values()) {
			changeTracker.added.get().clear();
			changeTracker.updated.get().clear();
			changeTracker.deleted.get().clear();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void track (Object entity, Mode mode) {
		// The lookup uses the exact runtime class, so an entity whose class has no tracker is
		// ignored.
		ChangeTracker<Object> changeTracker = (ChangeTracker<Object>) changeTrackers.get (entity.getClass());
		if (changeTracker != null)
			switch (mode) {
			case ADDED: changeTracker.added.get().add (entity); break;
			case UPDATED: changeTracker.updated.get().add (entity); break;
			case DELETED: changeTracker.deleted.get().add (entity); break;
			}
	}
	
	@Override
	public void onDelete (Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		track (entity, Mode.DELETED);
	}

	@Override
	public boolean onSave (Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		track (entity, Mode.ADDED);
		// The superclass result is passed through, which tells Hibernate the entity state was not
		// modified here.
		return super.onSave (entity, id, state, propertyNames, types);
	}

	@Override
	public boolean onFlushDirty (Object entity, Serializable id, Object[] currentState, Object[] previousState,
			String[] propertyNames, Type[] types) {
		track(entity, Mode.UPDATED);
		return super.onFlushDirty (entity, id, currentState, previousState, propertyNames, types);
	}
	
	private enum Mode {
		ADDED, UPDATED, DELETED;
	}
	
	@SuppressWarnings("unchecked")
	static class ChangeTracker <T> {
		private ChangeTracker() {}
		/**
		 * Listeners are held weakly, so one that nothing else references can be collected and stop
		 * receiving changes.
		 */
		public final Set<DBListener<T>> listeners = Collections.newSetFromMap (new WeakHashMap<DBListener<T>,Boolean>());
		/**
		 * Hash sets, so an entity flushed dirty several times is reported once. One set per thread,
		 * as each thread has its own session: another thread's commit must not report (and clear)
		 * entities of a transaction still running.
		 */
		public final ThreadLocal<Set<T>> added = ThreadLocal.withInitial(HashSet::new),
				updated = ThreadLocal.withInitial(HashSet::new), deleted = ThreadLocal.withInitial(HashSet::new);
		
		private Collection<T> save (Set<T> set) {
			// Copies into an immutable list, or returns the shared empty set when there is nothing
			// to copy.
			return set.isEmpty() ? Collections.<T>emptySet() : Collections.unmodifiableList(new ArrayList<T> (set));
		}
		
		public void fire() {
			if (!(added.get().isEmpty() && updated.get().isEmpty() && deleted.get().isEmpty())) {
				// copy the sets, since they are cleared once the transaction completes
				final Collection<T> added = save(this.added.get()),
				                    updated = save(this.updated.get()),
				                    deleted = save(this.deleted.get());
				// Listeners run later on the Swing event thread, receiving the copies taken above.
				SwingUtilities.invokeLater (new Runnable() {
					public void run() {
						for (DBListener l : listeners)
							l.changes (added, updated, deleted);
					}
				});
			}
		}
		
	}

}
