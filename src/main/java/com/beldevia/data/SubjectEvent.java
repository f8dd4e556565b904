package com.beldevia.data;

/**
 * Callback interface; implementers receive the SubjectInfo through withSubject.
 */
public interface SubjectEvent
{
  /**
   * Access the SubjectInfo object.
   */
  public void withSubject( SubjectInfo subject );
}
