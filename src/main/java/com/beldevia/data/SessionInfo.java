package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Persistent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Grouping object for general data on a single TOVA session.
 * <p>
 * Collects general information on the session including subject info, date, etc.
 * Setters fire property change events through BeanEventAspect.
 *
 */
public class SessionInfo extends BoundBean implements Persistent<SessionInfo>, CustomFieldContainer
{
  private Long sessionid;

  // Various data collected during the session
  private String guid = UUID.randomUUID().toString();
  private String sessionEnvironment;
  private SubjectInfo subject;
  private Calendar date;
  private int session;
  private Map<FieldDef,String> customFields;

  @Override
  public SessionInfo load()
  {
    // Fetches the stored object with this sessionid from the current database session.
    return (SessionInfo) DB.getCurrentSession().get( getClass(), sessionid );
  }

  public String getGuid()
  {
    return guid;
  }

  /**
   * Replaces the random identifier each new instance is given at construction.
   */
  public void setGuid( String guid )
  {
    this.guid = guid;
  }

  public String getSessionEnvironment()
  {
    return sessionEnvironment;
  }

  public void setSessionEnvironment( String sessionEnvironment )
  {
    this.sessionEnvironment = sessionEnvironment;
  }

  public SubjectInfo getSubject()
  {
    return subject;
  }

  public void setSubject( SubjectInfo subject )
  {
    this.subject = subject;
  }

  public Calendar getDate()
  {
    return date;
  }

  public void setDate( Calendar date )
  {
    this.date = date;
  }

  public int getSession()
  {
    return session;
  }

  public void setSession( int session )
  {
    this.session = session;
  }

  public void setCustomFields( Map<FieldDef,String> customFields )
  {
    this.customFields = customFields;
  }

  @Override
  public Map<FieldDef,String> getCustomFields()
  {
    // Created on first access, so this never returns null and entries callers add are kept.
    if (customFields == null)
      customFields = new HashMap<FieldDef,String>();
    return customFields;
  }

  /**
   * Retrieve the subject age at the time of the data collection.
   */
  public double getAge()
  {
    // Age is taken at the session date rather than the current date; a subject must be set.
    return getSubject().getAge( getDate() );
  }

  /**
   * Return a string describing the age of the subject at the time of the data collection.
   */
  public String ageString()
  {
    return getSubject().ageString( getDate() );
  }

  @Override
  public boolean equals( Object o )
  {
    if (o instanceof SessionInfo)
    {
      SessionInfo s = (SessionInfo) o;
      // Identity is the database id alone, or the instance itself before an id is assigned; every other field is ignored.
      return sessionid != null ? sessionid.equals( s.sessionid ) : this == s;
    } else
      return false;
  }

  @Override
  public int hashCode()
  {
    // Instances without an id all hash to 0.
    if (sessionid == null)
      return 0;
    return sessionid.hashCode();
  }
}
