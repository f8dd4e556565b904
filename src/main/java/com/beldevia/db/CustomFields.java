/*
 * Keeps a process-wide cache of subject and session field definitions read from the database, and
 * lets callers add, rename or remove definitions by entity name. A listener registered with
 * UpdateInterceptor reloads both lists when FieldDef changes are reported, and the first load
 * starts on a background thread during construction. After each reload, property-change events for
 * both lists are posted to the Swing event thread. The lookup methods search only the cached
 * lists.
 */
package com.beldevia.db;

import com.beldevia.data.BoundBean;
import com.beldevia.data.CustomFieldManager;
import com.beldevia.data.FieldDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * A cache of custom field definitions.
 */
public class CustomFields extends BoundBean implements CustomFieldManager {
	/**
	 * Single shared instance; its constructor registers the listener and starts the initial load.
	 */
	private static final CustomFields fields = new CustomFields();

	public static CustomFields getFields() {
		return fields;
	}

	/**
	 * Any added, updated or deleted definition reloads both lists in full.
	 */
	private final DBListener<FieldDef> dblistener = new DBListener<FieldDef>() {
		@Override
		public void changes(
			Collection<FieldDef> added,
			Collection<FieldDef> updated,
			Collection<FieldDef> deleted)
		{
			fieldsChanged();
		}
	};

	private CustomFields() {
		UpdateInterceptor.getInstance().addListener(FieldDef.class, dblistener);

		// Initial load runs off the calling thread; the lists stay empty until it finishes.
		new Thread("FieldDef-loader") {
			@Override
			public void run() {
				fieldsChanged();
			}
		}.start();
	}

	/**
	 * Both lists start empty, so getters return empty lists and the find methods return null until
	 * the first load finishes; a reload swaps in a new list rather than editing the old one.
	 */
	private List<FieldDef> subjectFields = Collections.emptyList();
	private List<FieldDef> sessionFields = Collections.emptyList();

	@Transactional(readonly=true)
	static void fieldsChanged() {
		fields.subjectFields = getFields("SubjectFieldDef");
		fields.sessionFields = getFields("SessionFieldDef");
		// Posts the instance's fieldsChanged Runnable, not a recursive call, so events fire on the
		// event thread only after both lists are replaced.
		SwingUtilities.invokeLater(fields.fieldsChanged);
	}

	@Override
	@Transactional
	public FieldDef addField(final String entity, final String name, final boolean isPersonal) {
		final Session db = DB.getCurrentSession();
		// If a definition with this name already exists in the entity, it is returned unchanged
		// and isPersonal is ignored; uniqueResult throws if several rows match.
		FieldDef field = (FieldDef) db.createCriteria(entity).add(Restrictions.eq("name", name)).uniqueResult();
		if( field == null ) {
			field = new FieldDef(name, isPersonal);
			db.save(entity, field);
		}
		return field;
	}

	@Transactional
	public void changeField(final String entity, final String oldName, final String name, final boolean isPersonal) {
		final Session db = DB.getCurrentSession();
		final FieldDef field     = (FieldDef) db.createCriteria(entity).add(Restrictions.eq("name",     oldName)).uniqueResult();
		FieldDef duplicate_field = null;
		// A clash is checked only when the name changes; an unchanged name just updates the
		// personal flag.
		if( !name.equals(oldName) )
			duplicate_field = (FieldDef) db.createCriteria(entity).add(Restrictions.eq("name", name)).uniqueResult();
		// If oldName is not found or the new name is taken, nothing changes and no error is
		// reported.
		if( (field != null) && (duplicate_field == null) ) {
			field.setName(name);
			field.setPersonal(isPersonal);
			db.update(entity, field);
		}
	}

	@Transactional
	public void removeField(final String entity, final String name) {
		final Session db = DB.getCurrentSession();
		// Deletes every field with this name, removing its values before the definition.
		for( FieldDef f : (List<FieldDef>) db.createCriteria(entity).add(Restrictions.eq("name", name)).list() ) {
			f.deleteValues(entity, db);
			db.delete(f);
		}
	}

	private final Runnable fieldsChanged = new Runnable() {
		@Override
		public void run() {
			// Reads the fields when it runs on the event thread, so it reports whichever lists are
			// current at that moment.
			firePropertyChange("subjectFields", null, subjectFields);
			firePropertyChange("sessionFields", null, sessionFields);
		}
	};

	private static List<FieldDef> getFields(final String entity) {
		// Reads column 0 of each row in one forward pass.
		final ScrollableResults scr = DB.getCurrentSession().createCriteria(entity).scroll(ScrollMode.FORWARD_ONLY);
		final List<FieldDef> ret = new ArrayList<FieldDef>();
		// An empty table ends the loop at once and yields an empty unmodifiable list.
		while( scr.next() ) {
			FieldDef def = (FieldDef) scr.get(0);
			ret.add(def);
		}
		return Collections.unmodifiableList(ret);
	}

	public List<FieldDef> getSubjectFields() {
		return subjectFields;
	}

	/**
	 * Searches the cached list, not the database; returns the first match or null.
	 */
	public FieldDef findSubjectField(final String name) {
		for( FieldDef f : subjectFields ) {
			if( f.getName().equals(name) )
				return f;
		}
		return null;
	}

	public List<FieldDef> getSessionFields() {
		return sessionFields;
	}

	/**
	 * Same linear search as findSubjectField, over the cached session list.
	 */
	public FieldDef findSessionField(final String name) {
		for( FieldDef f : sessionFields ) {
			if( f.getName().equals(name) )
				return f;
		}
		return null;
	}
}
