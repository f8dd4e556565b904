package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.reports.Group;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.MonitorCalibration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;

public class TestInfo extends SessionInfo implements Cloneable {

  /** auditory */
  public static final short AUDITORY = 0;
  /** visual*/
  public static final short VISUAL = 1;
  /** both AUDITORY and VISUAL*/
  public static final short AV = 2;

  private String tester;
  private String serial;
  private String userType;
  private String version;
  private String deviceVersions;
  private int format;

  /** time between two stimuli in milliseconds */
  private int isi = SessionSettings.DEFAULT_ISI_TIME;

  /** time for signal to be on, time is in milliseconds */
  private int onTime = SessionSettings.DEFAULT_ON_TIME;

  /** time for signal to be off, time is in milliseconds */
  private int offTime = SessionSettings.DEFAULT_OFF_TIME;

  private short testType;

  private String comments;

  private String importFile;

  private Calendar importDate;

  private List<Medication> medications = new ArrayList<Medication>();

  private List<TestEvent> events;

  private List<String> errors = new ArrayList<String> ();
  
  private List<Integer> calibrationTimes = new ArrayList<Integer>();

  private String importHash = null;
  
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

  public MonitorCalibration getMonitorCalibration() {
    // Calibration times are stored in microseconds and passed on in seconds, so 16,700 becomes
    // 0.0167. Null or empty means no calibration.
    if (calibrationTimes != null && !calibrationTimes.isEmpty()) {
      List<Double> seconds = new ArrayList<Double>();
      for (int t : getCalibrationTimes()) {
        seconds.add(t / 1000000d);
      }
      return new MonitorCalibration(seconds);
    }
    return null;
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

  /** Whether this is a clinical or screening test. */
  public void setUserType(String userType) {
    this.userType = userType;
  }

  public String getUserType() {
    return userType == null ? "CLINICAL" : userType;
  }

  public boolean isScreening() {
    // This reads the field, so an unset type counts as clinical here as in getUserType.
    return userType != null && userType.equals("SCREENING");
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
  private static EventType up;
  private static EventType exhausted;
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
    up = findEvent(TovaEvent.MICROSWITCH_1_UP);
    error = findEvent(TovaEvent.USBD_ERROR);
    exhausted = findEvent(TovaEvent.EVENT_LIST_EXHAUSTED);
    stop = findEvent(TovaEvent.STOP);
  }


  private List<Response> responses = null;

  /**
   * Computed once from the events and cached until setEvents is called.
   */
  public List<Response> getResponses() {
    if (responses == null) {
      responses = eventsToResponses(getEvents(), null);
    }
    return responses;
  }

  public String getImportHash() {
    return importHash;
  }

  public void setImportHash(String importHash) {
    this.importHash = importHash;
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

  /*
   * Returns the leading part (a view) of source whose values are less than
   * split.
   */
  private static List<Long> takeLess(List<Long> source, long split) {

    // Stops at the first value at or above split and returns everything before it as a subList
    // view sharing storage with source. Values after that point are not examined, so source
    // must be ascending. An empty source gives an empty view.
    ListIterator<Long> it = source.listIterator();
    while (it.hasNext())
      if (it.next() >= split) {
        it.previous();
        break;
      }
    List<Long> list = source.subList(0, it.nextIndex());
    return list;
  }

  /**
   * Each time is stored as an int offset from base, then source is cleared. When source is a
   * subList view, this removes the elements from its backing list. The offset must fit an int,
   * which in microseconds is about 2,147 seconds either way.
   */
  private static void collectTimes(Collection<Integer> target,
      Collection<Long> source, long base) {

    for (long time : source)
      target.add((int) (time - base));
    source.clear();
  }

  /**
   * An empty input yields the shared immutable empty list, so the result must not be modified.
   * Otherwise a copy is returned and the original is cleared for reuse.
   */
  private static <T> List<T> copyAndClear(Collection<T> original) {

    if (original.isEmpty())
      return Collections.emptyList();
    List<T> copy = new ArrayList<T>(original);
    original.clear();
    return copy;
  }

  /**
   * Converts the recorded events into one response per stimulus. If pattern
   * is not null the target / non-target sequence is stored in it.
   */
  public List<Response> eventsToResponses(List<TestEvent> events,
      BitSet pattern) {

    // Event times are in microseconds, while isi and on time are stored in milliseconds and
    // scaled by 1000 here. Event types must already be loaded by setEventTypes. A version must
    // be set, because its first character selects the v8 duplicate handling. Each response
    // holds press offsets relative to its own stimulus event; presses logged before that event
    // get negative offsets.
    List<Response> responses = new ArrayList<Response>();
    if (events == null || events.isEmpty())
      return responses;
    long isiTime = getIsi() * 1000L;
    long onTime = getOnTime() * 1000L;
    // The mean monitor delay of the calibration, rounded to microseconds; with no calibration,
    // nothing is subtracted from press times.
    MonitorCalibration mc = getMonitorCalibration();
    long calibration = mc == null ? 0 : Math.round(mc.getMeanDelay() * 1e6);
    EventType target = isVisual() ? v_target : a_target;
    EventType nontarget = isVisual() ? v_nonTarget : a_nonTarget;
    boolean isPaused = false;
    boolean isInterrupt = false;
    boolean truncated = false;
    boolean v8 = getVersion().startsWith("8");
    long lastUp = 0;
    long lastDown = 0;
    int button = 0;
    int duplicates = 0;
    int targets = 0;
    int isi = 0;
    List<Integer> prevTimes = null;
    long lastStimulus = 0;
    List<Long> times = new ArrayList<Long>();
    List<Long> errors = new ArrayList<Long>();
    for (TestEvent e : events) {
      EventType t = e.getEvent();
      // A start event discards presses logged before it, so they never reach the first
      // stimulus.
      if (t.equals(start)) {
        times.clear();
        continue;
      }
      if (t.equals(stop))
        break;
      if (t.equals(pause)) {
        isPaused = true;
        // After a pause the interrupted stimulus is shown again. Stepping isi back makes
        // the repeat overwrite the same pattern bit instead of taking a new index. Without
        // a pattern isi is unused and may go negative.
        isi--;
        continue;
      }
      if (t.equals(response)) {
        button++;
        // presses within 10 ms of the previous one are duplicates
        if (v8 && e.getTime() - lastDown < 10000)
          duplicates++;
        else
          times.add(e.getTime() - calibration);
        // lastDown also moves on duplicates, so in a chain of presses each under 10 ms
        // apart, every press after the first is a duplicate. Because lastDown starts at 0,
        // on v8 a press in the first 10 ms of the clock also counts as a duplicate.
        lastDown = e.getTime();
        continue;
      }
      if (t.equals(up)) {
        button++;
        // Releases are checked for 10 ms duplicates in every version, but the count is
        // only reported when v8 is set.
        if (e.getTime() - lastUp < 10000)
          duplicates++;
        lastUp = e.getTime();
        continue;
      }
      if (t.equals(error)) {
        errors.add(e.getTime());
        continue;
      }
      if (t.equals(exhausted)) {
        truncated = true;
        continue;
      }
      // Any other event type, including the stimulus-off events, is skipped.
      if (!t.equals(target) && !t.equals(nontarget))
        continue;
      if (pattern != null)
        pattern.set(isi++, t.equals(target));
      if (t.equals(target))
        targets++;
      // This is the repeated stimulus after a pause. Presses logged since the interrupted
      // stimulus are dropped, and no response is emitted for the interrupted one. Its
      // earlier presses already in prevTimes, and any pending errors, carry into this
      // response, which is marked as an interrupt.
      if (isPaused) {
        times.clear();
        isInterrupt = true;
        isPaused = false;
        // A pause before any stimulus has no earlier stimulus to merge with, so the
        // conversion fails.
        if (prevTimes == null)
          throw new RuntimeException(
              "test was interrupted before first resumable ISI");
      } else if (prevTimes != null) {
        // responses before the split belong to the previous stimulus
        long split = (e.getTime() + (lastStimulus + isiTime)) / 2
            - onTime;
        // With isi 2000 ms and on time 200 ms, a previous stimulus at 1,000,000 and this
        // one at 3,000,000 give a split of (3,000,000 + 3,000,000) / 2 - 200,000 =
        // 2,800,000. A late stimulus moves the split halfway toward it.
        Collection<Long> currentErrors = takeLess(errors, split);
        // takeLess returns views. Clearing them here and below removes those entries from
        // times and errors. Both lists must stay in ascending time order for the split to
        // hold.
        collectTimes(prevTimes, takeLess(times, split), lastStimulus);
        responses.add(new Response(isInterrupt, !currentErrors
            .isEmpty(), copyAndClear(prevTimes)));
        isInterrupt = false;
        // Removes this stimulus's errors from the backing list so they do not also flag
        // the next response.
        currentErrors.clear();
      } else {
        prevTimes = new ArrayList<Integer>();
      }
      lastStimulus = e.getTime();
      // Presses between the split and this stimulus event attach to the new stimulus, with
      // offsets measured from it.
      collectTimes(prevTimes, times, lastStimulus);
    }
    // The last stimulus has no following split. All remaining presses go to it unless the test
    // ended paused. It is flagged as an error if any unassigned error remains or the event
    // list was exhausted.
    if (prevTimes != null) {
      if (isPaused)
        isInterrupt = true;
      else
        collectTimes(prevTimes, times, lastStimulus);
      responses.add(new Response(isInterrupt, !errors.isEmpty()
          || truncated, copyAndClear(prevTimes)));
    }
    // Each call that finds duplicates appends to a copy of the test's error list and stores it
    // through setErrors, which fires a property change.
    if (v8 && duplicates > 0) {
      List<String> e = getErrors();
      e = e == null ? new ArrayList<String>() : new ArrayList<String>(e);
      e.add("DUPLICATE_CAN_MESSAGE," + duplicates);
      // With duplicates and neither a trailing pause nor an unassigned error, the run is
      // treated as truncated for the flooding check.
      if (!isPaused && errors.isEmpty())
        truncated = true;
      // button counts both press and release events, duplicates included. For example, 100
      // targets and 450 button events exceed the limit of 400.
      if (button > 4 * targets
          && responses.size() < TestPattern.getForTest(this).size()
          && truncated)
        e.add("MICROSWITCH_FLOODING_OVERFLOW,1");
      setErrors(e);
    }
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
  public List<TestEvent> responsesToEvents(List<Response> responses) {

    // Rebuilds an event list in microseconds starting at 0, with one ISI slot per response.
    // The pattern decides target or non-target for each index, so it must cover every
    // response.
    TestPattern pattern = TestPattern.getForTest(this);
    long isi = getIsi() * 1000L;
    long onTime = getOnTime() * 1000L;
    long offTime = getOffTime() * 1000L;
    long time = 0;
    EventType off = isVisual() ? v_off : a_off;
    EventType target = isVisual() ? v_target : a_target;
    EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;
    // The capacity is only a sizing hint; the list grows past it with many presses or
    // interrupts.
    List<TestEvent> testEvents = new ArrayList<TestEvent>(
        responses.size() + 2 * pattern.size() + 2);
    testEvents.add(new TestEvent(time, start));
    // Every slot starts 1 µs after the start event, so all later events are shifted by that
    // microsecond.
    time++;
    testEvents.add(new TestEvent(time, off));
    for (int i = 0; i < responses.size(); i++) {
      // The stimulus is stamped at the end of the on time within the slot. Response offsets
      // are measured from this stamp, as eventsToResponses reads them.
      testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i)
          ? target : nonTarget));
      Response r = responses.get(i);
      // An interrupt is written as stimulus, pause and a repeat of the same stimulus, each 1
      // µs apart. The two extra microseconds carry into every later slot.
      if (r.isInterrupt()) {
        time++;
        testEvents.add(new TestEvent(time + onTime, pause));
        time++;
        testEvents.add(new TestEvent(time + onTime, pattern
            .isTarget(i) ? target : nonTarget));
      }
      // Within a slot, events are appended in this order rather than sorted by time.
      testEvents.add(new TestEvent(time + offTime, off));
      // With isi 2,000,000 µs and on time 200,000 µs, an offset of -300,000 would land at
      // -100,000 and is clamped to 0, so it reads back as -200,000. An offset of 1,900,000
      // is clamped to 1,999,999.
      for (int responseTime : r.getTimes())
        testEvents.add(new TestEvent(time
            + clamp(onTime + responseTime, isi), response));
      if (r.isError())
        testEvents.add(new TestEvent(time + isi - 1, error));
      time += isi;
    }
    // end marker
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
   * Returns a set of whatever reports should be shown depending on the
   * format.
   */
  public Set<Group> getGroups() {

    // Formats above 8 use T, formats 5 to 8 use H1 and H2, and everything else, including 0
    // and negative values, uses the range Q1 to Q4 in Group's declaration order.
    if (getFormat() > 8)
      return EnumSet.of(Group.T);
    else if (getFormat() > 4)
      return EnumSet.of(Group.H1, Group.H2);
    else
      return EnumSet.range(Group.Q1, Group.Q4);
  }

  /**
   * Get all of the norms associated with this test.
   *
   * @return A map of all norms for the current test
   * @throws IOException
   */
  public Map<Norms, Map<Group, MeanVariance>> getNorms() throws IOException {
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

  @Override
  public TestInfo clone() {

    try {
      return (TestInfo) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }
}
