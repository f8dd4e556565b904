/*
 * Starts a new test for the subject of a selected existing test. perform reads the subject from
 * the selected TestInfo and hands it to newTestFor. newTestFor asks testToUse for the TestInfo
 * and, if one comes back, opens NewTestFrame with the subject and that test.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class NewTestAction extends SingleSelectionAction<TestInfo> {
   public NewTestAction(String name, Selection<TestInfo> sel) {
      super(name, sel);
   }

   protected void perform(TestInfo prevTest) {
      SubjectInfo subject = prevTest.getSubject();
      // A selected test with no subject starts nothing.
      if (subject != null) {
         newTestFor(subject);
      }
   }

   public static void newTestFor(SubjectInfo subject) {
      TestInfo test = testToUse(subject);
      // NewTestFrame is opened only when testToUse returns a test.
      if (test != null) {
         NewTestFrame.newTest(subject, test);
      }

   }

   // Tests of this subject that have no events yet are deleted before a fresh test is created.
   @Transactional
   private static TestInfo testToUse(SubjectInfo subject) {
      TestInfo test = null;
      // Both restrictions are joined with AND: the test must belong to this subject and have an
      // empty events collection.
      List<TestInfo> uncompletedTests = DB.query(TestInfo.class, Restrictions.conjunction().add(Restrictions.eq("subject", subject)).add(Restrictions.isEmpty("events")));
      // A null result from DB.query is handled the same way as an empty list.
      if (uncompletedTests != null && !uncompletedTests.isEmpty()) {
         Session s = DB.getCurrentSession();
         Iterator iterator = uncompletedTests.iterator();

         while(iterator.hasNext()) {
            TestInfo t = (TestInfo)iterator.next();
            // Each delete goes through the session returned by DB.getCurrentSession for this call.
            s.delete(t);
         }

         test = new TestInfo();
      } else {
         test = new TestInfo();
      }

      return test;
   }

}
