package com.beldevia.data;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents an individual response to a stimulus.
 * <p>
 * Normally a response consists of a single reaction time in microseconds.
 * Returning a list of response times allows the data structure to be used
 * in situations where multiple responses are measured relative the stimulus.
 * <p>
 * An error flag is set if there was a hardware error that prevented the response
 * from being measured correctly.
 * 
 */
public class Response
{
  private long responseid;
  private boolean interrupt;
  private boolean error;
  private List<Integer> times;

  public static enum Type
  {
    OMISSION("Omission"),
    COMMISSION("Commission"),
    ANTICIPATORY("Anticipatory"),
    POSTCOMMISSION("Post-commission"),
    MULTIPLE("Multiple"),
    INTERRUPT("Interrupt"),
    HARDWARE("Hardware");

    private final String name;

    private Type( String name )
    {
      this.name = name;
    }

    public String toString()
    {
      return name;
    }
  };

  private Response()
  {
  }

  public Response( boolean interrupt, boolean error, List<Integer> times )
  {
    setInterrupt( interrupt );
    setError( error );
    setTimes( times );
  }

  public void setInterrupt( boolean interrupt )
  {
    this.interrupt = interrupt;
  }

  public boolean isInterrupt()
  {
    return interrupt;
  }

  public void setError( boolean error )
  {
    this.error = error;
  }

  public boolean isError()
  {
    return error;
  }

  public void setTimes( List<Integer> time )
  {
    this.times = time;
  }

  public List<Integer> getTimes()
  {
    return times;
  }

  public boolean hasTimes()
  {
    if (times != null && !times.isEmpty())
      return true;
    else
      return false;
  }

  /**
   * Only the first time is used; an empty or null list throws, so check hasTimes first.
   */
  public int getTimeUs()
  {
    return times.get( 0 );
  }

  public double getTimeMs()
  {
    // For example 1500 us gives 1.5 ms.
    return getTimeUs() / (double) 1000;
  }

  public boolean isAnticipatory( int limitMs )
  {
    // The limit is in milliseconds and times in microseconds, so 150 gives a 150000 us cutoff;
    // responses without times are never anticipatory.
    if (hasTimes() && getTimeUs() < limitMs * 1000)
      return true;
    else
      return false;
  }

  public Set<Type> errors( int anticipatoryTime, boolean target )
  {
    Set<Type> errs = EnumSet.noneOf( Type.class );
    // Anticipatory takes precedence, so at most one of anticipatory, omission and commission is
    // added; the later flags are independent.
    if (isAnticipatory( anticipatoryTime ))
      errs.add( Type.ANTICIPATORY );
    else if (target && !hasTimes())
      errs.add( Type.OMISSION );
    else if (!target && hasTimes())
      errs.add( Type.COMMISSION );
    if (hasTimes() && getTimes().size() > 1)
      errs.add( Type.MULTIPLE );
    if (isInterrupt())
      errs.add( Type.INTERRUPT );
    if (isError())
      errs.add( Type.HARDWARE );
    return errs;
  }

  public static String errorString( Set<Type> errs, String join )
  {
    if (errs.isEmpty())
      return "";
    Iterator<Type> iter = errs.iterator();
    // EnumSet iterates in declaration order, so {MULTIPLE, COMMISSION} joined with ", " gives
    // "Commission, Multiple".
    StringBuffer b = new StringBuffer( iter.next().toString() );
    while (iter.hasNext())
      b.append( join ).append( iter.next() );
    return b.toString();
  }
}
