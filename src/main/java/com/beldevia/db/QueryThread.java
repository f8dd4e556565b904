package com.beldevia.db;

import com.beldevia.ui.ExceptionDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Thread used to handle long Hibernate queries. This executes queries
 * on a background thread so as to not block the GUI waiting for
 * results.  The GUI can start a query by calling {@link #queue}, the
 * query will be run in the background, and results will be returned
 * to the {@link QueryResultHandler} interface on the event
 * dispatching thread.  New query requests will be queued in the order
 * they are received, so a later query may replace partially updated
 * data from an earlier one with its own result.
 */
public class QueryThread extends Thread {

    /**
     * Queue onto which we queue the query requests.
     */
    private final BlockingQueue<QueryResultHandler> queries =
        new LinkedBlockingQueue<QueryResultHandler>();

    /**
     * Queue a query request. This is meant to be called from the GUI
     * thread so as to request a new query. The query call back
     * interface may be called multiple times on this call if more
     * than one query is queued before this one is finished processing
     * (i.e., the GUI changes the query parameters multiple times in
     * rapid succession).
     * @param q query interface where query results will be provided
     */
    public void queue(QueryResultHandler q) {
        // offer on this unbounded queue never blocks or fails. A handler queued twice is run
        // twice, each run clearing and refilling it.
        queries.offer(q);
    }

    /**
     * Main query thread body. This runs as a background task and takes
     * queries from the queue as they arrive and runs them.
     */
    public void run() {
        // Never exits. A failed query is reported and the loop goes on to the next request.
        while (true) {
            try {
                withTx(queries.take());
            } catch (Exception e) {
                // shouldn't see exceptions here
                new ExceptionDialog(e);
            }
        }
    }

    /**
     * Run the Hibernate query in a transaction. This is a transactional
     * method, so the transaction is opened and closed around the call.
     * The query is started in the background
     * thread so as to not block the GUI.  As results are retrieved
     * from the database, the results are posted back to the GUI
     * thread using {@link SwingUtilities#invokeLater}.
     * @param q target of the query call back
     */
    @Transactional
    private void withTx(final QueryResultHandler q) {
        Session session = TransactionalAspect.getCurrentSession();
        // Posted before any add from this run. invokeLater keeps posting order, so the table is
        // emptied before its new rows arrive.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    q.clear();
                }});
        ScrollableResults results =
            q.setup(session);
        // When setup returns null, the table stays cleared and finish is never called.
        if (results != null) {
            while (results.next()) {
                // Each row is held in its own final local so every posted Runnable adds its own
                // row.
                final Object[] objects = results.get();
                SwingUtilities.invokeLater
                    (new Runnable() {
                            public void run() {
                                q.add(objects);
                            }
                        });
            }
            // Posted after every add, so finish sees the full result set.
            SwingUtilities.invokeLater
                (new Runnable() {
                        public void run() {
                            q.finish();
                        }
                    });
        }
    }
}
