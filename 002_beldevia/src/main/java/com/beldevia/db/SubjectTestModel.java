/*
 * Collects Hibernate entity events during a transaction and, once that transaction commits, tells
 * registered listeners on the Swing event thread what changed. onSave, onFlushDirty and onDelete
 * pass each entity through changed() and then through added, updated or deleted, which fill
 * per-transaction sets and a field-definition flag. afterTransactionCompletion copies each
 * non-empty set into a list, queues one invokeLater batch per category, and then clears all state
 * whether or not the commit succeeded. One shared instance is created lazily by getInstance.
 */
package com.beldevia.db;

import com.beldevia.data.FieldDef;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class SubjectTestModel extends EmptyInterceptor {
	/**
	 * Parent subjects of sessions that were saved, flushed dirty or deleted; being a set, each
	 * parent gets one tests-changed notice per transaction even if several of its sessions
	 * changed.
	 */
	private final Set<SubjectInfo> changedTests = new HashSet<SubjectInfo>();
	private boolean changedSubjects = false;
	private final Set<SubjectInfo> newSubjects = new HashSet<SubjectInfo>();
	private final Set<SubjectInfo> deletedSubjects = new HashSet<SubjectInfo>();
	private final Set<SubjectInfo> updatedSubjects = new HashSet<SubjectInfo>();
	private final Set<TestInfo> newTests = new HashSet<TestInfo>();
	private final Set<TestInfo> deletedTests = new HashSet<TestInfo>();
	private final Set<TestInfo> updatedTests = new HashSet<TestInfo>();

	
	/**
	 * Listeners are weak keys with null values, so a listener no longer referenced elsewhere drops
	 * out without removeListener being called.
	 */
	private final Map<SubjectTestListener,Object> subjectTestListeners = new WeakHashMap<SubjectTestListener, Object>();

	
	public void addListener(SubjectTestListener listener) {
		subjectTestListeners.put(listener, null);
	}

	public void removeListener(SubjectTestListener listener) {
		subjectTestListeners.remove(listener);
	}

	
	protected void fireSubjectsChanged() {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireSubjectsChanged();
		}
	}
	
	protected void fireTestsChanged(SubjectInfo parent) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireTestsChanged(parent);
		}
	}
	
	protected void fireSubjectAdded(SubjectInfo s) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireSubjectAdded(s);
		}
	}
	
	protected void fireSubjectDeleted(SubjectInfo s) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireSubjectDeleted(s);
		}
	}
	
    protected void fireSubjectChanged(SubjectInfo s) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireSubjectChanged(s);
		}
	}

	protected void fireTestAdded(TestInfo t) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireTestAdded(t);
		}
	}
	
	protected void fireTestDeleted(TestInfo t) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireTestDeleted(t);
		}
	}

    protected void fireTestChanged(TestInfo t) {
		for (SubjectTestListener l : subjectTestListeners.keySet()) {
			l.fireTestChanged(t);
		}
	}
	
	public void afterTransactionCompletion(Transaction tx) {
		if (tx.wasCommitted()) {
			// This runs directly on the thread completing the transaction, not through invokeLater
			// like the listener events.
			if (updatedFieldDefs) CustomFields.fieldsChanged();
			// Any subject change triggers one full subjects refresh and suppresses the per-parent
			// test notices, since the else branch fires only when no subject changed.
			if (changedSubjects) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fireSubjectsChanged();
					}
				});
			} else if (!changedTests.isEmpty()) {
				// A copy is needed because the fields are cleared at the end of this method,
				// before the queued Runnable runs.
				final List<SubjectInfo> changedTests = new ArrayList<SubjectInfo>(this.changedTests);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (SubjectInfo parent : changedTests) {
							fireTestsChanged(parent);
						}
					}
				});
			}
			if (!newSubjects.isEmpty()) {
				final List<SubjectInfo> newSubjects = new ArrayList<SubjectInfo>(this.newSubjects);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (SubjectInfo s : newSubjects) fireSubjectAdded(s);
					}
				});
			}
			if (!deletedSubjects.isEmpty()) {
				final List<SubjectInfo> deletedSubjects = new ArrayList<SubjectInfo>(this.deletedSubjects);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (SubjectInfo s : deletedSubjects) fireSubjectDeleted(s);
					}
				});
			}
			if (!updatedSubjects.isEmpty()) {
				final List<SubjectInfo> updatedSubjects = new ArrayList<SubjectInfo>(this.updatedSubjects);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (SubjectInfo s : updatedSubjects) fireSubjectChanged(s);
					}
				});
			}
			if (!newTests.isEmpty()) {
				final List<TestInfo> newTests = new ArrayList<TestInfo>(this.newTests);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (TestInfo t : newTests) fireTestAdded(t);
					}
				});
			}
			if (!deletedTests.isEmpty()) {
				final List<TestInfo> deletedTests = new ArrayList<TestInfo>(this.deletedTests);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (TestInfo t : deletedTests) fireTestDeleted(t);
					}
				});
			}
			if (!updatedTests.isEmpty()) {
				final List<TestInfo> updatedTests = new ArrayList<TestInfo>(this.updatedTests);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (TestInfo t : updatedTests) fireTestChanged(t);
					}
				});
			}
		}
		// The reset also runs after a rollback, so events recorded in a failed transaction are
		// dropped rather than carried into the next one.
		updatedFieldDefs = false;
		changedSubjects = false;
		changedTests.clear();
		newSubjects.clear();
		deletedSubjects.clear();
		updatedSubjects.clear();
		newTests.clear();
		deletedTests.clear();
		updatedTests.clear();
	}
	
	private boolean updatedFieldDefs;
	
	/**
	 * A SessionInfo marks its parent subject rather than itself; entity types other than the three
	 * checked here leave all state unchanged.
	 */
	private void changed(Object entity) {
		if (entity instanceof SubjectInfo) {
			changedSubjects = true;
		} else if (entity instanceof SessionInfo) {
			changedTests.add(((SessionInfo) entity).getSubject());
		} else if (entity instanceof FieldDef) updatedFieldDefs = true;
	}
	
	/**
	 * Only SubjectInfo and TestInfo are tracked individually; other entities are recorded, if at
	 * all, only through changed().
	 */
	private void added(Object entity) {
		if (entity instanceof SubjectInfo) {
			newSubjects.add((SubjectInfo) entity);
		} else if (entity instanceof TestInfo) {
			newTests.add((TestInfo) entity);
		}
	}
	
	private void updated(Object entity) {
		if (entity instanceof SubjectInfo) {
			updatedSubjects.add((SubjectInfo) entity);
		} else if (entity instanceof TestInfo) {
			updatedTests.add((TestInfo) entity);
		}
	}

	private void deleted(Object entity) {
		if (entity instanceof SubjectInfo) {
			deletedSubjects.add((SubjectInfo) entity);
		} else if (entity instanceof TestInfo) {
			deletedTests.add((TestInfo) entity);
		}
	}
	
	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		changed(entity);
		deleted(entity);
	}
	
	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		changed(entity);
		added(entity);
		// The inherited result tells Hibernate whether the state array was modified; this
		// interceptor only observes and never edits state.
		return super.onSave(entity, id, state, propertyNames, types);
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		changed(entity);
		updated(entity);
		return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
	}

	
	private static SubjectTestModel instance;
	
	private SubjectTestModel() {
	}

	/**
	 * Synchronization keeps two threads calling at once from each creating an instance; the
	 * private constructor leaves this as the only way to obtain one.
	 */
	public synchronized static SubjectTestModel getInstance() {
		if (instance == null) instance = new SubjectTestModel();
		return instance;
	}
}
