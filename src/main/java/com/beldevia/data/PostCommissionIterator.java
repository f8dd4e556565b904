package com.beldevia.data;

import java.util.Iterator;

/**
 * Iterator that walks through a set of responses and assigns each a boolean value determining whether it is a post commission response.
 * <p>
 * A post commission response is defined as a correct response to a target that
 * directly follows a commission.  This is handled by wrapping an existing Response iterator
 * with an iterator that keeps track of whether the previous response was a commission.
 */
public class PostCommissionIterator implements Iterator<Response>
{
  /**
   * Assumes base yields responses in the same order as the pattern positions counted by index.
   */
  private final Iterator<Response> base;
  private final TestPattern pattern;
  private final int anticipatoryTime;

  /**
   * Starts at -1 so the first next() makes it 0, the pattern position of the first response.
   */
  private int index = -1;
  private boolean followsCommission = false;
  private boolean postCommission = false;

  public PostCommissionIterator( Iterator<Response> base, TestPattern pattern )
  {
    this.base = base;
    this.pattern = pattern;
    this.anticipatoryTime = SessionSettings.DEFAULT_ANTICIPATORY_TIME;
  }

  public PostCommissionIterator( Iterator<Response> base, TestPattern pattern, int anticipatoryTime )
  {
    this.base = base;
    this.pattern = pattern;
    this.anticipatoryTime = anticipatoryTime;
  }

  public PostCommissionIterator( Iterator<Response> base, TestPattern pattern,
       int anticipatoryTime, boolean lastCommission )
  {
    this.base = base;
    this.pattern = pattern;
    this.anticipatoryTime = anticipatoryTime;
    // Lets the first response count as post-commission when the response just before this
    // iterator's start was a commission.
    this.followsCommission = lastCommission;
  }

  @Override
  public boolean hasNext()
  {
    return base.hasNext();
  }

  @Override
  public Response next()
  {
    index = index + 1;
    Response cur = base.next();
    boolean hasResponse = cur.hasTimes();
    boolean anticipatory = cur.isAnticipatory( anticipatoryTime );
    boolean isCorrectResponse = !cur.isError() && hasResponse && !anticipatory;
    boolean targetAfterCommission = isTarget() && followsCommission;
    // Computed before followsCommission is overwritten below, so it uses the previous response's
    // state.
    postCommission = isCorrectResponse && targetAfterCommission;

    // A correct-looking response to a non-target is a commission; anything else clears the flag,
    // so only the immediately preceding response matters.
    if (isCorrectResponse && !isTarget())
      followsCommission = true;
    else
      followsCommission = false;
    return cur;
  }

  public boolean isPostCommission()
  {
    return postCommission;
  }

  public boolean isTarget()
  {
    return pattern.isTarget( index );
  }

  /**
   * Was the most recently returned response a commission?
   */
  public boolean getCommission()
  {
    return followsCommission;
  }

  @Override
  public void remove()
  {
    base.remove();
  }
}
