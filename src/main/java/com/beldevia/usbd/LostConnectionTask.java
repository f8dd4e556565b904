/*
 * Carries a lost-connection exception and its handler so that run() can later pass that exception
 * to the handler's lostConnection callback.
 */
package com.beldevia.usbd;

final class LostConnectionTask implements Runnable {
  final java.util.concurrent.Callable outer;
  private final USBD.ExceptionHandler handler;
  private final Exception exception;

  LostConnectionTask(java.util.concurrent.Callable outer, USBD.ExceptionHandler handler, Exception exception) {
    this.outer = outer;
    this.handler = handler;
    this.exception = exception;
  }

  public void run() {
    // The exception given at construction is passed on as is.
    handler.lostConnection(exception);
  }
}
