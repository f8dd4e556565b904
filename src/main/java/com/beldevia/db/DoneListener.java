/*
 * Callback that is given a result object when some work is done.
 */
package com.beldevia.db;

public interface DoneListener {
    void notifyDone(Object result);
}
