/*
 * Tests Prefs through its shared instance and through the user Preferences node for its package.
 * Because that node is the user's own store, each test restores in a finally block every value it
 * changes.
 */
package com.beldevia.data;

import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import org.junit.Test;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;

/** Preferences edited through the binding (as the Preferences window does) are saved on commit only. */
public class PrefsTest {
    @Test
    public void committedEditIsSavedAndReadBack() throws Exception {
        Prefs prefs = Prefs.getPrefs();
        String oldName = prefs.getContactName();
        String oldPhone = prefs.getContactPhone();
        try {
            PresentationModel<Prefs> model = new PresentationModel<Prefs>(prefs);
            // Buffered models hold edits until triggerCommit, so the bean must still return the
            // old name right after setValue.
            ValueModel name = model.getBufferedModel("contactName");
            // The phone model is buffered but never edited, so the commit must leave the phone
            // unchanged.
            model.getBufferedModel("contactPhone");
            name.setValue("Changed " + oldName);
            assertEquals(oldName, prefs.getContactName());

            model.triggerCommit();
            assertEquals("Changed " + oldName, prefs.getContactName());
            assertEquals(oldPhone, prefs.getContactPhone());
            Preferences store = Preferences.userNodeForPackage(Prefs.class);
            // flush writes pending changes to the backing store and sync reloads it, so the read
            // below checks the stored "Contact Name" key and not only the bean.
            store.flush();
            store.sync();
            assertEquals("Changed " + oldName, store.get("Contact Name", null));
        } finally {
            prefs.setContactName(oldName);
        }
    }

    @Test
    public void newReportTypeReplacesAStoredOne() throws Exception {
        Prefs prefs = Prefs.getPrefs();
        Preferences store = Preferences.userNodeForPackage(Prefs.class);
        String old = store.get("Last Report Type", null);
        try {
            // Storing an older value first makes the setter replace an existing entry rather than
            // fill an empty key.
            store.put("Last Report Type", "CLINICAL");
            prefs.setLastReportType("RESEARCH");
            assertEquals("RESEARCH", prefs.getLastReportType());
        } finally {
            // If the key was absent before the test, it is removed rather than left holding a
            // value.
            if (old == null)
                store.remove("Last Report Type");
            else
                store.put("Last Report Type", old);
        }
    }
}
