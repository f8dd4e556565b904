package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.util.MeanVariance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;

public class TestInfo extends SessionInfo {

  /** auditory */
  public static final short AUDITORY = 0;
  /** visual*/
  public static final short VISUAL = 1;
  /** both AUDITORY and VISUAL*/
  public static final short AV = 2;

  private String tester;
  private String serial;
  private String version;
  private String deviceVersions;
  private int format;

  /** time between two stimuli in milliseconds */
  private int isi = 2000;

  /** time for signal to be on, time is in milliseconds */
  private int onTime = 200;

  /** time for signal to be off, time is in milliseconds */
  private int offTime = 300;

  private short testType;

  private String comments;

  private String importFile;

  private Calendar importDate;

  private List<Medication> medications = new ArrayList<Medication>();

  private List<TestEvent> events;

  private List<String> errors = new ArrayList<String> ();
  
  private List<Integer> calibrationTimes = new ArrayList<Integer>();
  
  /**
   * Load this test.
   */
  @Override
  public TestInfo load() {
    return (TestInfo)super.load();
  }

  /**
   * Initializes the lazy collections while the session is open, so they can be read afterwards
   * outside a transaction.
   */
  private TestInfo loadLazy() {
    TestInfo t = load();
    Hibernate.initialize(t.getEvents());
    Hibernate.initialize(t.getCalibrationTimes());
    Hibernate.initialize(t.getErrors());
    return t;
  }


  /**
   * Load a test from the database within a transaction and initialize its events,
   * calibration times and errors collections.
   * If these collections were not initialized the caller would have to be within a transaction
   * when accessing them.
   */
  @Transactional(readonly=true)
  public static TestInfo loadLazy(TestInfo test) {
    return test.loadLazy();
  }

  /**
   * @param calibrationTimes the calibrationTimes to set
   */
  public void setCalibrationTimes(List<Integer> calibrationTimes) {
    this.calibrationTimes = calibrationTimes;
  }

  /**
   * This value is in microseconds
   */
  public List<Integer> getCalibrationTimes() {
    return calibrationTimes;
  }

  /**
   * Integer average in microseconds, e.g. 1000, 1500 and 2001 give 1500. An empty list sums to 0
   * and returns 0, avoiding a division by zero.
   */
  public long getCalibrationTime() {
    int sum = 0;
    for (int t : getCalibrationTimes()) {
      sum += t;
    }
    return sum == 0 ? 0 : sum / getCalibrationTimes().size();
  }

  /**
   * @param comments the comments to set
   */
  public void setComments(String comments) {
    this.comments = comments;
  }

  /**
   * @return the comments
   */
  public String getComments() {
    return comments;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  public List<String> getErrors() {
    return errors;
  }

  /**
   * @param format the format to set
   */
  public void setFormat(int format) {
    this.format = format;
  }

  /**
   * @return the format
   */
  public int getFormat() {
    return format;
  }

  /**
   * @return the importFile
   */
  public String getImportFile() {
    return importFile;
  }

  /**
   * @param file the importFile to set
   */
  public void setImportFile(String file) {
    this.importFile = file;
  }

  /**
   * @return the importDate
   */
  public Calendar getImportDate() {
    return importDate;
  }

  /**
   * @param date the importDate to set
   */
  public void setImportDate(Calendar date) {
    this.importDate = date;
  }

  /**
   * @param isi the isi to set
   */
  public void setIsi(int isi) {
    this.isi = isi;
  }

  /**
   * Time between two stimuli in milliseconds.
   *
   * @return the isi
   */
  public int getIsi() {
    return isi;
  }

  /**
   * @param medications the medications to set
   */
  public void setMedications(List<Medication> medications) {
    this.medications = medications;
  }

  /**
   * @return the medications
   */
  public List<Medication> getMedications() {
    return medications;
  }

  /**
   * @param onTime the onTime to set
   */
  public void setOnTime(int onTime) {
    this.onTime = onTime;
  }

  /**
   * Time for signal to be on, time is in milliseconds.
   *
   * @return the onTime
   */
  public int getOnTime() {
    return onTime;
  }

  /**
   * @param offTime the offTime to set
   */
  public void setOffTime(int offTime) {
    this.offTime = offTime;
  }

  /**
   * Time for signal to be off, time is in milliseconds.
   *
   * @return the offTime
   */
  public int getOffTime() {
    return offTime;
  }

  /**
   * @param serial the serial to set
   */
  public void setSerial(String serial) {
    this.serial = serial;
  }

  /**
   * @return the serial
   */
  public String getSerial() {
    return serial;
  }

  /**
   * @param tester the tester to set
   */
  public void setTester(String tester) {
    this.tester = tester;
  }

  /**
   * @return the tester
   */
  public String getTester() {
    return tester;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param versions the deviceVersions to set
   */
  public void setDeviceVersions(String versions) {
    this.deviceVersions = versions;
  }

  /**
   * @return the deviceVersions
   */
  public String getDeviceVersions() {
    return deviceVersions;
  }

  /**
   * @param type the testType to set
   */
  public void setTestType(short type) {
    this.testType = type;
  }

  /**
   * @return the testType
   */
  public short getTestType() {
    return testType;
  }


  /**
   * Sets the test type to visual or auditory.
   * @param visual true for a visual test, false for an auditory test
   */
  public void setVisual(boolean visual) {
    setTestType(visual ? VISUAL : AUDITORY);
  }

  /**
   * Returns true only if the test was a visual test.
   * @return true if the test was a visual test
   */
  public boolean isVisual() {
    if (getTestType() == VISUAL) {
      return true;
    }
    return false;
    }


  public void setEvents(List<TestEvent> events) {
    this.events = events;
    // Clears the cached responses so getResponses recomputes them from the new events.
    this.responses = null;
  }

  public List<TestEvent> getEvents() {
    return events;
  }

  /**
   * Returns true if the subject took this test.
   *
   * @return true if the subject took this test.
   */
  public boolean tookTest() {
    List<TestEvent> events = getEvents();
    if (events != null && events.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Needs the event types loaded, as the conversion uses the static event types.
   */
  public void setResponses(List<Response> responses) {
    setEvents(responsesToEvents(responses));
  }
  
  
  private static Map<String, EventType> eventTypes;
  private static EventType start;
  private static EventType v_off;
  private static EventType v_target;
  private static EventType v_nonTarget;
  private static EventType a_off;
  private static EventType a_target;
  private static EventType a_nonTarget;
  private static EventType response;
  private static EventType pause;
  private static EventType error;
  private static EventType stop;
  
  /**
   * Search for an event type with this code.
   * 
   * @param eventCode
   * @return an event type with this code or null if not found.
   */
  public static EventType findEvent(final String eventCode) {
    return eventTypes.get(eventCode);
  }
  
  
  /**
   * Search for the event type of this event.
   * 
   * @param t
   * @return the event type with the code of this event.
   * @throws RuntimeException if no event type has this code
   */
  private static EventType findEvent(final TovaEvent t) {
    EventType e = findEvent(t.getCode());
    if (e == null) {
      throw new RuntimeException("Unknown test event: " + t.getCode() + " - " + t.getDescription());
    }
    return e;
  }
  
  /**
   * Load all event types into the static map {@link #eventTypes}.
   * 
   */
  @Transactional
  public static void loadEventTypes() {
    setEventTypes(DB.query(EventType.class));
  }

  /**
   * Use this method if the event types are already loaded.
   */
  public static void setEventTypes(final List<EventType> events) {
    eventTypes = new HashMap<String, EventType>();
    for (EventType t : events) {
      eventTypes.put(t.getCode(), t);
    }
    start = findEvent(TovaEvent.START);
    pause = findEvent(TovaEvent.PAUSE);
    v_off = findEvent(TovaEvent.TOVA_VISUAL_FOCUS_POINT);
    v_target = findEvent(TovaEvent.TOVA_VISUAL_TARGET);
    v_nonTarget = findEvent(TovaEvent.TOVA_VISUAL_NONTARGET);
    a_off = findEvent(TovaEvent.TOVA_AUDITORY_OFF);
    a_target = findEvent(TovaEvent.TOVA_AUDITORY_TARGET);
    a_nonTarget = findEvent(TovaEvent.TOVA_AUDITORY_NONTARGET);
    response = findEvent(TovaEvent.MICROSWITCH_1_DOWN);
    error = findEvent(TovaEvent.USBD_ERROR);
    stop = findEvent(TovaEvent.STOP);
  }


  private List<Response> responses = null;

  /**
   * Computed once from the events and cached until setEvents is called.
   */
  public List<Response> getResponses() {
    if (responses == null) {
      responses = eventsToResponses(getEvents());
    }
    return responses;
  }

  /* Round to nearest 1000. Preserve sign. */
  private int toMs(final long micro) {
    if (micro < 0) {
      return (int)((micro - 500) / 1000);
    }
    return (int)((micro + 500) / 1000);
  }

  /**
   * Converts the test events into one response per isi.
   */
  public List<Response> eventsToResponses(final List<TestEvent> events) {
    List<Response> responses = new ArrayList<Response>();

    if ((events == null) || events.isEmpty()) {
      return responses;
    }

    Iterator<TestEvent> it = events.iterator();
    TestEvent e = null;

    long startEventTime = 0;
    // Without a start event startEventTime stays 0 and times are taken as they are.
    while (it.hasNext()) {
      e = it.next();
      EventType t = e.getEvent();
      if (t.equals(start)) {
        startEventTime = e.getTime();
        break;
      }
    }

    it = events.iterator();

    // Stimulus timing converted from milliseconds to microseconds, the unit of event times and
    // calibration; a 2000 ms isi becomes 2,000,000.
    long isiTime = getIsi() * 1000L;
    long onTime = getOnTime() * 1000L;
    long calibration = getCalibrationTime();
    // Response times are measured from stimulus onset plus the calibration delay.
    long timeBase = onTime + calibration;
    int isi = 0;
    boolean paused = false;
    boolean interrupt = false;
    boolean error = false;

    final EventType target = isVisual() ? v_target : a_target;
    final EventType nontarget = isVisual() ? v_nonTarget : a_nonTarget;

    List<Integer> times = new ArrayList<Integer>();
    long eventTime;
    while (it.hasNext()) {
      e = it.next();
      eventTime = e.getTime() - startEventTime;
      // Skip events before the start event.
      if (eventTime < 0) {
        continue;
      }
      EventType t = e.getEvent();

      if (t.equals(stop)) {
        break;
      }
      // Close every isi that ended before this event
      while (!paused && eventTime >= timeBase + (isiTime - onTime)) {
        responses.add(new Response(interrupt, error, times));
        error = false;
        interrupt = false;
        times = new ArrayList<Integer>();
        timeBase += isiTime;
        isi++;
      }

      if (t.equals(target) || t.equals(nontarget)) {
        // The isi following a pause is marked as interrupted.
        interrupt = paused;
        paused = false;
        // Restart the time base at this stimulus
        timeBase = eventTime + calibration;
        continue;
      } else if (t.equals(response)) {
        times.add(toMs(eventTime - timeBase));
        continue;
      } else if (t.equals(TestInfo.pause)) {
        paused = true;
        // Discard the response times collected so far
        times.clear();
        continue;
      } else if (t.equals(TestInfo.error)){
        error = true;
      }
    }

    // The last isi is always added, so a non-empty event list yields at least one response, even
    // if it has no start event.
    interrupt = interrupt || paused;
    responses.add(new Response(interrupt, error, times));

    return responses;
  }

  /**
   * Keeps a time inside its own isi, in [0, isi - 1] microseconds, so it cannot be read back as
   * belonging to the next one.
   */
  private static long clamp(final long time, final long isi) {
    return Math.min(Math.max(time, 0), isi - 1);
  }

  /**
   * Rebuilds a synthetic event stream from responses, one isi per response: stimulus at onTime,
   * off at offTime, responses at onTime plus their time, all relative to the isi start.
   */
  public List<TestEvent> responsesToEvents(final List<Response> responses) {
    TestPattern pattern = TestPattern.getForTest(this);
    long isi = getIsi() * 1000L;
    long onTime = getOnTime() * 1000L;
    long offTime = getOffTime() * 1000L;
    long time = 0;

    final EventType off = isVisual() ? v_off : a_off;
    final EventType target = isVisual() ? v_target : a_target;
    final EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;

    List<TestEvent> testEvents = new ArrayList<TestEvent>(responses.size() + 2*pattern.size() + 2);
    testEvents.add(new TestEvent(time, start));
    testEvents.add(new TestEvent(time, off));

    for (int i=0; i<responses.size(); i++) {
      testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i) ? target : nonTarget));
      testEvents.add(new TestEvent(time + offTime, off));
      Response r = responses.get(i);
      for (int responseTime : r.getTime()) {
        // Response times are in milliseconds; with onTime 200 ms a 350 ms response lands 550,000
        // µs into the isi.
        testEvents.add(new TestEvent(time + clamp(onTime + responseTime * 1000L, isi), TestInfo.response));
      }
      if (r.isError()) {
        // Error and pause go on the last microsecond of the isi so they attach to this response
        // and not the next.
        testEvents.add(new TestEvent(time + isi - 1, TestInfo.error));
      }
      if (r.isInterrupt()) {
        testEvents.add(new TestEvent(time + isi - 1, TestInfo.pause));
      }
      time += isi;
    }
    testEvents.add(new TestEvent(time, stop));

    return testEvents;
  }

  /**
   * Classifies each response of this test.
   * 
   * @param anticipatoryTime anticipatory time
   */
  public List<Set<Response.Type>> getTypes(final int anticipatoryTime) {
    TestPattern pattern = TestPattern.getForTest(this);
    List<Set<Response.Type>> errs = new ArrayList<Set<Response.Type>>();
    PostCommissionIterator responses = new PostCommissionIterator(getResponses().iterator(),
        pattern, anticipatoryTime);
    int isi = 0;
    while (responses.hasNext()) {
      Response r = responses.next();
      Set<Response.Type> e = r.errors(anticipatoryTime, pattern.isTarget(isi));
      if (responses.isPostCommission()) {
        e.add(Response.Type.POSTCOMMISSION);
      }
      errs.add(e);
      isi++;
    }
    return errs;
  }

  /**
   * Get all of the norms associated with this test.
   *
   * @return A map of all norms for the current test
   * @throws IOException
   */
  public Map<Norms, MeanVariance[]> getNorms() throws IOException {
    final double age;
    double age2 = getAge();
    int format = getFormat();
    // A test with format 6 and a version starting with "7" uses the age-5 norms for ages 5.5 to
    // 5.75.
    if (age2 >= 5.5 && age2 <= 5.75 && format == 6 && getVersion().startsWith("7")) {
      age = 5;
    } else {
      age = age2;
    }
    return Norms.getNorms(isVisual(), format, age, getSubject().isMale());
  }

}
