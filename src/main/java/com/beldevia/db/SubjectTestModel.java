/*
 * Collects, as a Hibernate interceptor, which subjects, tests, sessions and field definitions a
 * transaction saves, flushes as dirty or deletes. After a committed transaction it replays them as
 * listener notifications on the Swing event thread. onSave, onFlushDirty and onDelete feed the
 * private changed, added, updated and deleted helpers, which fill per-transaction sets and flags.
 * afterTransactionCompletion reads those buffers, posts one invokeLater task per non-empty group,
 * and then clears them whether or not the transaction committed. Listeners are weak keys, so
 * registering one does not keep it alive, and the fire methods are called here only from the
 * posted tasks.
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

import org.hibernate.type.Type;

/**
 * All buffering state lives in this one object, so every session using the instance from
 * getInstance writes into the same sets between completions.
 */
public class SubjectTestModel extends org.hibernate.EmptyInterceptor
{
    private static SubjectTestModel instance = null;
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private SubjectTestModel()
    {
    }
	
	/**
	 * Creates the instance lazily on the first call; synchronized so two threads calling at once
	 * cannot each build their own.
	 */
	synchronized public static SubjectTestModel getInstance()
	{
        if (instance == null)
        {
            instance = new SubjectTestModel();
        }
        return instance;
	}
	
    /**
     * Subjects whose SessionInfo children were saved, flushed or deleted in the current
     * transaction; the set collapses repeats, so each subject is reported once.
     */
    private final Set<SubjectInfo> changedTests = new HashSet<SubjectInfo>();
    /**
     * Set when any SubjectInfo is touched. It turns the notification into one wholesale
     * subjects-changed event and suppresses the per-subject test events in changedTests.
     */
    private boolean changedSubjects;
    /**
     * Buffers for the specific add, delete and update events. Set membership means an entity
     * recorded twice in one transaction is reported once, as far as its equals and hashCode treat
     * both as the same.
     */
    private final Set<SubjectInfo> newSubjects = new HashSet<SubjectInfo>();
    private final Set<SubjectInfo> deletedSubjects = new HashSet<SubjectInfo>();
    private final Set<SubjectInfo> updatedSubjects = new HashSet<SubjectInfo>();
    private final Set<TestInfo> newTests = new HashSet<TestInfo>();
    private final Set<TestInfo> deletedTests = new HashSet<TestInfo>();
    private final Set<TestInfo> updatedTests = new HashSet<TestInfo>();
    
    /**
     * Listeners are the keys and the values are always null; weak keys let a listener that nothing
     * else references drop out without removeListener being called.
     */
    private final Map<SubjectTestListener,Object> subjectTestListeners = new WeakHashMap<SubjectTestListener,Object>();
    
    public void addListener(SubjectTestListener listener)
    {
        subjectTestListeners.put(listener,null);
    }
    public void removeListener(SubjectTestListener listener)
    {
        subjectTestListeners.remove(listener);
    }

    /**
     * Same weak-key scheme for field definition listeners; entries leave only when a listener is
     * garbage collected, as there is no remove method for this map.
     */
    private final Map<FieldDefListener,Object> fieldDefListeners = new WeakHashMap<FieldDefListener,Object>();

    public void addListener(FieldDefListener listener)
    {
        fieldDefListeners.put(listener,null);
    }

    /**
     * Runs on the event thread after CustomFields.fieldsChanged has already run on the thread that
     * completed the transaction.
     */
    protected void fireFieldDefsChanged()
    {
        for (FieldDefListener l : fieldDefListeners.keySet())
        {
            l.fireFieldDefsChanged();
        }
    }
    
    protected void fireSubjectsChanged()
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireSubjectsChanged();
        }
    }
    /**
     * parent is a subject whose sessions changed; afterTransactionCompletion makes one call per
     * subject in changedTests.
     */
    protected void fireTestsChanged(SubjectInfo parent)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireTestsChanged(parent);
        }
    }
    
    protected void fireSubjectAdded(SubjectInfo s)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireSubjectAdded(s);
        }
    }
    protected void fireSubjectDeleted(SubjectInfo s)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireSubjectDeleted(s);
        }
    }
    protected void fireSubjectChanged(SubjectInfo s)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireSubjectChanged(s);
        }
    }

    protected void fireTestAdded(TestInfo t)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireTestAdded(t);
        }
    }
    protected void fireTestDeleted(TestInfo t)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireTestDeleted(t);
        }
    }
    protected void fireTestChanged(TestInfo t)
    {
        for (SubjectTestListener l : subjectTestListeners.keySet())
        {
            l.fireTestChanged(t);
        }
    }
    
    /**
     * Set when a FieldDef is saved, flushed or deleted; reset at completion.
     */
    private boolean updatedFieldDefs;
    /**
     * Runs after both commit and rollback. Only a committed transaction produces notifications,
     * but the buffers are reset in both cases, so a rolled-back transaction's entities never reach
     * the next one. Tasks are posted in a fixed order, which the event thread keeps: field
     * definitions, then wholesale subjects or per-subject tests, then added, deleted and changed
     * subjects, then added, deleted and changed tests.
     */
    public void afterTransactionCompletion(org.hibernate.Transaction tx) 
    {
        if (tx.wasCommitted())
        {
            if (updatedFieldDefs)
            {
                updatedFieldDefs = false;
                // Runs synchronously here, before any listener hears of the change.
                CustomFields.fieldsChanged();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fireFieldDefsChanged();
                    }
                });
            }
            // check for wholesale changes
            if (changedSubjects)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fireSubjectsChanged();
                    }
                });
            }
            else if (!changedTests.isEmpty())
            {
                // The buffers are copied before posting because the fields are cleared at the end
                // of this method, before the posted task may run; the local shadows the field, so
                // the task reads only the copy. Example: a transaction that touched only sessions
                // of subject s fires fireTestsChanged(s) once.
                final List<SubjectInfo> changedTests = new ArrayList<SubjectInfo>(this.changedTests);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (SubjectInfo parent : changedTests)
                        {
                            fireTestsChanged(parent);
                        }
                    }
                });
            }
            // check for specific changes
            if (!newSubjects.isEmpty())
            {
                // Same copy-then-post pattern. Example: saving a new SubjectInfo s sets
                // changedSubjects and adds s here, so listeners get fireSubjectsChanged and then
                // fireSubjectAdded(s).
                final List<SubjectInfo> newSubjects = new ArrayList<SubjectInfo>(this.newSubjects);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (SubjectInfo s : newSubjects)
                        {
                            fireSubjectAdded(s);
                        }
                    }
                });
            }
            if (!deletedSubjects.isEmpty())
            {
                final List<SubjectInfo> deletedSubjects = new ArrayList<SubjectInfo>(this.deletedSubjects);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (SubjectInfo s : deletedSubjects)
                        {
                            fireSubjectDeleted(s);
                        }
                    }
                });
            }
            if (!updatedSubjects.isEmpty())
            {
                final List<SubjectInfo> updatedSubjects = new ArrayList<SubjectInfo>(this.updatedSubjects);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (SubjectInfo s : updatedSubjects)
                        {
                            fireSubjectChanged(s);
                        }
                    }
                });
            }
            if (!newTests.isEmpty())
            {
                final List<TestInfo> newTests = new ArrayList<TestInfo>(this.newTests);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (TestInfo t : newTests)
                        {
                            fireTestAdded(t);
                        }
                    }
                });
            }
            if (!deletedTests.isEmpty())
            {
                final List<TestInfo> deletedTests = new ArrayList<TestInfo>(this.deletedTests);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (TestInfo t : deletedTests)
                        {
                            fireTestDeleted(t);
                        }
                    }
                });
            }
            if (!updatedTests.isEmpty())
            {
                final List<TestInfo> updatedTests = new ArrayList<TestInfo>(this.updatedTests);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (TestInfo t : updatedTests)
                        {
                            fireTestChanged(t);
                        }
                    }
                });
            }
        }
        // clear out our transaction-specific variables
        changedSubjects = false;
        // Already cleared in the commit branch when set; repeated here so a rollback also resets
        // it.
        updatedFieldDefs = false;
        changedTests.clear();
        newSubjects.clear();
        deletedSubjects.clear();
        updatedSubjects.clear();
        newTests.clear();
        deletedTests.clear();
        updatedTests.clear();
    }

    /**
     * Records coarse changes. The first instanceof that matches decides the branch, and other
     * entity types are ignored; a SessionInfo is recorded against the subject its getSubject
     * returns.
     */
    private void changed(Object entity)
    {
        if (entity instanceof SubjectInfo)
        {
            changedSubjects = true;
        }
        else if (entity instanceof SessionInfo)
        {
            changedTests.add(((SessionInfo)entity).getSubject());
        }
        else if (entity instanceof FieldDef)
        {
            updatedFieldDefs = true;
        }
    }

    /**
     * Used by onSave; entities other than SubjectInfo and TestInfo record nothing.
     */
    private void added(Object entity)
    {
        if (entity instanceof SubjectInfo)
        {
            newSubjects.add((SubjectInfo)entity);
        }
        else if (entity instanceof TestInfo)
        {
            newTests.add((TestInfo)entity);
        }
    }

    /**
     * Used by onFlushDirty, with the same type filter as added.
     */
    private void updated(Object entity)
    {
        if (entity instanceof SubjectInfo)
        {
            updatedSubjects.add((SubjectInfo)entity);
        }
        else if (entity instanceof TestInfo)
        {
            updatedTests.add((TestInfo)entity);
        }
   }

    /**
     * Used by onDelete, with the same type filter as added.
     */
    private void deleted(Object entity)
    {
        if (entity instanceof SubjectInfo)
        {
            deletedSubjects.add((SubjectInfo)entity);
        }
        else if (entity instanceof TestInfo)
        {
            deletedTests.add((TestInfo)entity);
        }
    }
    /**
     * Every interception calls changed first and then the specific helper, so one entity can land
     * in both a coarse flag and a specific set.
     */
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, org.hibernate.type.Type[] types) 
    {
        changed(entity);
        deleted(entity);
    }

    /* (non-Javadoc)
     * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) 
    {
        changed(entity);
        added(entity);
        // Passes on the base class answer, which reports the entity state as not modified.
        return super.onSave(entity, id, state, propertyNames, types);
    }

    /* (non-Javadoc)
     * @see org.hibernate.EmptyInterceptor#onFlushDirty(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) 
    {
        changed(entity);
        updated(entity);
        // Returning the base answer tells Hibernate that currentState was left unchanged.
        return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
    }
}
