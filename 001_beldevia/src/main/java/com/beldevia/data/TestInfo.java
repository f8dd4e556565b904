/*
 * Holds one administration of a TOVA test as a bean whose setters fire property changes, and
 * converts between its stored event stream and one response per stimulus. eventsToResponses folds
 * the events into Response objects, which getResponses caches until setEvents replaces the events.
 * responsesToEvents goes the other way, building a synthetic event list from responses and a
 * TestPattern, and setResponses stores that list through setEvents. Both conversions compare
 * events against static EventType fields that setEventTypes, or the transactional loadEventTypes,
 * fills from a shared code map, so one of these must run first. Each public instance setter hands
 * its value to a private advice method that reads the old value through the getter, stores the new
 * one and may fire a change.
 */
package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;
import com.beldevia.reports.Group;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.MonitorCalibration;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;

/**
 * Data for an entire administration of a TOVA test.
 */
public class TestInfo extends SessionInfo implements Cloneable {

	/**
	 * Codes stored in testType; isVisual is true only for VISUAL, so both AUDITORY and AV select
	 * the auditory event types in the conversions.
	 */
	public static final short AUDITORY = 0, VISUAL = 1, AV = 2;

	/**
	 * version must be non-null before eventsToResponses, which always calls startsWith on it;
	 * getNorms reads it only for format 6 at ages 5.5 to 5.75.
	 */
	private String tester, serial, userType, version, deviceVersions;

	/**
	 * Chooses the report groups in getGroups (above 8, 5 to 8, or 4 and below) and is passed on to
	 * Norms.getNorms.
	 */
	private int format;

	// Default ISI of 2 seconds.
	private int isi = 2000, onTime = 200, offTime = 300;

	/**
	 * One of AUDITORY, VISUAL or AV; an unset field is 0, which is AUDITORY.
	 */
	private short testType;

	private String comments;

	private String importFile;

	private Calendar importDate;

	/**
	 * Starts as an empty list rather than null and is replaced wholesale by setMedications.
	 */
	private List<Medication> medications = new ArrayList<Medication>();

	/**
	 * Null until set; it can be a lazy collection, which tookTest treats as no test and loadLazy
	 * fetches.
	 */
	private List<TestEvent> events;

	/**
	 * Entries take the form NAME,count; eventsToResponses replaces this list with an extended copy
	 * rather than adding to it in place.
	 */
	private List<String> errors = new ArrayList<String>();

	/**
	 * Calibration samples in microseconds, converted to seconds by getMonitorCalibration; an empty
	 * or null list means no delay is subtracted from presses.
	 */
	private List<Integer> calibrationTimes = new ArrayList<Integer>();

	private String importHash = null;

	/**
	 * Shared by every TestInfo and keyed by event code; null until setEventTypes runs, so
	 * findEvent fails before then.
	 */
	private static Map<String, EventType> eventTypes;

	/**
	 * Resolved from eventTypes by setEventTypes and compared with equals against each event's type
	 * in both conversions.
	 */
	private static EventType start, stop, v_off, v_target, v_nonTarget, a_off,
			a_target, a_nonTarget, response, up, pause, error, exhausted;

	/*
	 * Cache of the responses converted from the events. It is cleared
	 * whenever the events are set.
	 */
	private List<Response> responses = null;

	@Override
	public TestInfo load() {

		// Narrows the SessionInfo load result to TestInfo by casting.
		return (TestInfo) super.load();
	}

	/**
	 * Loads this test and initializes its lazy collections.
	 */
	private TestInfo loadLazy() {

		// Forces fetching on the instance returned by load rather than on this, so its events,
		// calibration times and errors can be read once the transaction has closed.
		TestInfo t = load();
        Hibernate.initialize(t.getEvents());
		Hibernate.initialize(t.getCalibrationTimes());
		Hibernate.initialize(t.getErrors());
		return t;
	}

	/**
	 * Runs the instance loadLazy inside a read-only transaction driven by TransactionalAspect: the
	 * before call gets this method's Transactional annotation, the after-returning call runs on
	 * success, and the after-throwing call runs on any Throwable, which is then passed on
	 * unchanged.
	 */
	@Transactional(readonly = true)
	public static TestInfo loadLazy(TestInfo test) {

		// transaction handling by TransactionalAspect
		try {
			try {
				TransactionalAspect aspect = TransactionalAspect.aspectOf();
				// Reads the Transactional annotation once by reflection and keeps it in
				// loadLazyAnnotation, so later calls skip the lookup.
				Annotation annotation = loadLazyAnnotation;
				if (annotation == null) {
					annotation = TestInfo.class.getDeclaredMethod("loadLazy",
							TestInfo.class).getAnnotation(Transactional.class);
					loadLazyAnnotation = annotation;
				}
				aspect.ajc$before$com_beldevia_db_TransactionalAspect$1$331e57b4((Transactional) annotation);
				TestInfo info = test.loadLazy();
				TransactionalAspect.aspectOf().ajc$afterReturning$com_beldevia_db_TransactionalAspect$2$1ab7985f();
				return info;
			} catch (Throwable e) {
				// Runs for any Throwable, errors included, before the same throwable continues
				// outward.
				TransactionalAspect.aspectOf().ajc$afterThrowing$com_beldevia_db_TransactionalAspect$3$1ab7985f();
				throw e;
			}
		} catch (Throwable throwable) {
			// rethrow passes checked throwables on without wrapping, so callers see the original
			// exception type.
			throw rethrow(throwable);
		}
	}

	public void setCalibrationTimes(List<Integer> calibrationTimes) {

		// Goes through setCalibrationTimesAdvice, which stores the given list itself and may fire
		// a property change.
		setCalibrationTimesAdvice(this, calibrationTimes,
				BeanEventAspect.aspectOf(), this, calibrationTimes, null,
				setCalibrationTimesPoint);
	}

	public List<Integer> getCalibrationTimes() {

		return calibrationTimes;
	}

	public MonitorCalibration getMonitorCalibration() {

		// Returns null when there are no samples; otherwise each microsecond count is divided by
		// one million, so 16500 becomes 0.0165 seconds.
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
	 * Mean monitor delay from the calibration times.
	 * 
	 * @return calibration time in microseconds.
	 */
	private long getCalibrationTime() {

		MonitorCalibration mc = getMonitorCalibration();
		// Turns the mean delay back into whole microseconds, so 0.0165 s becomes 16500; with no
		// calibration it is 0 and eventsToResponses leaves press times unchanged.
		return mc == null ? 0 : Math.round(mc.getMeanDelay() * 1e6);
	}

	/**
	 * Comments on the test.
	 */
	public void setComments(String comments) {

		setCommentsAdvice(this, comments, BeanEventAspect.aspectOf(), this,
				comments, null, setCommentsPoint);
	}

	public String getComments() {

		return comments;
	}

	/**
	 * Errors noted for this test.
	 */
	public void setErrors(List<String> errors) {

		// eventsToResponses also calls this, with a fresh list each time, whenever it counts
		// duplicate presses.
		setErrorsAdvice(this, errors, BeanEventAspect.aspectOf(), this, errors,
				null, setErrorsPoint);
	}

	public List<String> getErrors() {

		// Returns the live list; eventsToResponses copies it before adding entries.
		return errors;
	}

	/**
	 * The format number of the TOVA test used in the original administration of
	 * this test. It decides which report groups apply.
	 */
	public void setFormat(int format) {

		// The int is boxed for the advice, which unboxes it again before storing.
		setFormatAdvice(this, format, BeanEventAspect.aspectOf(), this,
				Conversions.intObject(format), null, setFormatPoint);
	}

	public int getFormat() {

		return format;
	}

	public String getImportFile() {

		return importFile;
	}

	public void setImportFile(String file) {

		setImportFileAdvice(this, file, BeanEventAspect.aspectOf(), this, file,
				null, setImportFilePoint);
	}

	public Calendar getImportDate() {

		return importDate;
	}

	public void setImportDate(Calendar date) {

		setImportDateAdvice(this, date, BeanEventAspect.aspectOf(), this, date,
				null, setImportDatePoint);
	}

	/** Milliseconds between each onset of a stimulus. */
	public void setIsi(int isi) {

		setIsiAdvice(this, isi, BeanEventAspect.aspectOf(), this,
				Conversions.intObject(isi), null, setIsiPoint);
	}

	public int getIsi() {

		return isi;
	}

	/**
	 * Medications associated with this test.
	 */
	public void setMedications(List<Medication> medications) {

		setMedicationsAdvice(this, medications, BeanEventAspect.aspectOf(),
				this, medications, null, setMedicationsPoint);
	}

	public List<Medication> getMedications() {

		// Returns the live list, so changes to it bypass the property change.
		return medications;
	}

	/** Milliseconds the stimulus is displayed. */
	public void setOnTime(int onTime) {

		setOnTimeAdvice(this, onTime, BeanEventAspect.aspectOf(), this,
				Conversions.intObject(onTime), null, setOnTimePoint);
	}

	public int getOnTime() {

		return onTime;
	}

	/** Milliseconds between stimuli in which the screen is blank. */
	public void setOffTime(int offTime) {

		setOffTimeAdvice(this, offTime, BeanEventAspect.aspectOf(), this,
				Conversions.intObject(offTime), null, setOffTimePoint);
	}

	public int getOffTime() {

		return offTime;
	}

	/** The serial number of the unit that originally performed the test. */
	public void setSerial(String serial) {

		setSerialAdvice(this, serial, BeanEventAspect.aspectOf(), this, serial,
				null, setSerialPoint);
	}

	public String getSerial() {

		return serial;
	}

	/** Whether this is a clinical or screening test. */
	public void setUserType(String userType) {

		setUserTypeAdvice(this, userType, BeanEventAspect.aspectOf(), this,
				userType, null, setUserTypePoint);
	}

	public String getUserType() {

		// A null user type reads as CLINICAL here, while isScreening tests the raw field with a
		// case-sensitive match, so both treat null as not screening.
		return userType == null ? "CLINICAL" : userType;
	}

	public boolean isScreening() {
        return userType != null && userType.equals("SCREENING");
	}

	/** The name or ID of the person who performed the test. */
	public void setTester(String tester) {

		setTesterAdvice(this, tester, BeanEventAspect.aspectOf(), this, tester,
				null, setTesterPoint);
	}

	public String getTester() {

		return tester;
	}

	/** The version string for the test program */
	public void setVersion(String version) {

		setVersionAdvice(this, version, BeanEventAspect.aspectOf(), this,
				version, null, setVersionPoint);
	}

	public String getVersion() {

		return version;
	}

	public void setDeviceVersions(String versions) {

		setDeviceVersionsAdvice(this, versions, BeanEventAspect.aspectOf(),
				this, versions, null, setDeviceVersionsPoint);
	}

	public String getDeviceVersions() {

		return deviceVersions;
	}

	/**
	 * Whether the test was auditory or visual.
	 */
	public void setTestType(short type) {

		setTestTypeAdvice(this, type, BeanEventAspect.aspectOf(), this,
				Conversions.shortObject(type), null, setTestTypePoint);
	}

	public short getTestType() {

		return testType;
	}

	public void setVisual(boolean visual) {

		// The stored value is the test type code; see setVisualBody for the nested call.
		setVisualAdvice(this, visual, BeanEventAspect.aspectOf(), this,
				Conversions.booleanObject(visual), null, setVisualPoint);
	}

	public boolean isVisual() {

		// AUDITORY and AV both give false.
		return getTestType() == VISUAL;
	}

	/**
	 * All the events that happened during this test according to the TOVA test
	 * system.
	 *
	 * @see #eventsToResponses implementation depends on order of events.
	 * @see TestEvent
	 */
	public void setEvents(List<TestEvent> events) {

		// The stored list must keep device order, and storing it also drops the response cache so
		// the next getResponses recomputes.
		setEventsAdvice(this, events, BeanEventAspect.aspectOf(), this, events,
				null, setEventsPoint);
	}

	public List<TestEvent> getEvents() {

		// May return a lazy collection that is not yet loaded; use loadLazy or tookTest when the
		// session may be closed.
		return events;
	}

	/**
	 * Whether a test should exist on a timeline. If it has events then it must
	 * have been used in some way.
	 */
	public boolean tookTest() {

		List<TestEvent> events = getEvents();
		// Checking isInitialized first keeps an unloaded lazy collection from being fetched here;
		// such a collection counts as not taken.
		return events != null && Hibernate.isInitialized(events)
				&& !events.isEmpty();
	}

	/**
	 * Calls {@link #responsesToEvents} and then {@link #setEvents}.
	 */
	public void setResponses(List<Response> responses) {

		// Only the rebuilt event list is kept, so later getResponses calls recompute responses
		// from those events rather than returning this list.
		setResponsesAdvice(this, responses, BeanEventAspect.aspectOf(), this,
				responses, null, setResponsesPoint);
	}

	public static EventType findEvent(String eventCode) {

		// Returns null for an unknown code and throws NullPointerException if no event types have
		// been loaded yet.
		return eventTypes.get(eventCode);
	}

    private static EventType findEvent(TovaEvent t) {

		// Unlike the public lookup, a missing code is an error here, because the conversions need
		// every fixed type.
		EventType e = findEvent(t.getCode());
		if (e == null)
			throw new RuntimeException("Unknown test event: " + t.getCode()
					+ " - " + t.getDescription());
		return e;
	}

	@Transactional
	public static void loadEventTypes() {

		// transaction handling by TransactionalAspect
		try {
			try {
				TransactionalAspect aspect = TransactionalAspect.aspectOf();
				// Reads the Transactional annotation once and keeps it in
				// loadEventTypesAnnotation, as loadLazy does.
				Annotation annotation = loadEventTypesAnnotation;
				if (annotation == null) {
					annotation = TestInfo.class.getDeclaredMethod(
							"loadEventTypes").getAnnotation(Transactional.class);
					loadEventTypesAnnotation = annotation;
				}
				aspect.ajc$before$com_beldevia_db_TransactionalAspect$1$331e57b4((Transactional) annotation);
				// The query and the installation of the types both run inside the transaction
				// opened by the before call.
				setEventTypes(DB.query(EventType.class));
				TransactionalAspect.aspectOf().ajc$afterReturning$com_beldevia_db_TransactionalAspect$2$1ab7985f();
				return;
			} catch (Throwable e) {
				TransactionalAspect.aspectOf().ajc$afterThrowing$com_beldevia_db_TransactionalAspect$3$1ab7985f();
				throw e;
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Sets event types for all TestInfo objects.
	 */
	public static void setEventTypes(List<EventType> events) {

		// A fresh map replaces the old one, so codes absent from the new list disappear; a later
		// duplicate code overwrites an earlier one.
		eventTypes = new HashMap<String, EventType>();
		for (EventType t : events)
			eventTypes.put(t.getCode(), t);
		// The map is already replaced here, so if one lookup throws, the fields assigned before it
		// hold new types while the rest keep their old ones.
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

	public List<Response> getResponses() {

		// Computed once with no pattern and kept until setEvents clears it; computing it may call
		// setErrors when duplicate presses are found.
		if (responses == null)
			responses = eventsToResponses(getEvents(), null);
		return responses;
	}

	public String getImportHash() {

		return importHash;
	}

	public void setImportHash(String importHash) {

		setImportHashAdvice(this, importHash, BeanEventAspect.aspectOf(), this,
				importHash, null, setImportHashPoint);
	}

	/*
	 * Returns the leading part (a view) of source whose values are less than
	 * split.
	 */
	private static List<Long> takeLess(List<Long> source, long split) {

		// Assumes source is ascending: it stops at the first value not below split and steps back
		// one, so [5, 8, 12] with split 10 gives [5, 8]; if every value is below split the whole
		// list is returned.
		ListIterator<Long> it = source.listIterator();
		while (it.hasNext())
			if (it.next() >= split) {
				it.previous();
				break;
			}
		// The result is a subList view, so clearing it removes those values from source.
		List<Long> list = source.subList(0, it.nextIndex());
		return list;
	}

	private static void collectTimes(Collection<Integer> target,
			Collection<Long> source, long base) {

		// Stores offsets from base narrowed to int, so a press at 3,450,000 with base 3,000,000
		// becomes 450,000; a difference outside the int range would wrap.
		for (long time : source)
			target.add((int) (time - base));
		// When source is a view from takeLess this removes exactly the taken values from the
		// backing list.
		source.clear();
	}

	private static <T> List<T> copyAndClear(Collection<T> original) {

		// An empty input yields the shared immutable empty list instead of a new one.
		if (original.isEmpty())
			return Collections.emptyList();
		List<T> copy = new ArrayList<T>(original);
		// Clearing lets the caller reuse one accumulator for the next stimulus while the returned
		// copy stays with the Response.
		original.clear();
		return copy;
	}

	/**
	 * Converts the recorded events into one response per stimulus. If pattern
	 * is not null the target / non-target sequence is stored in it.
	 */
	public List<Response> eventsToResponses(List<TestEvent> events,
			BitSet pattern) {

		// This local list shadows the responses cache field; the method itself never writes the
		// cache.
		List<Response> responses = new ArrayList<Response>();
		// Null or empty events give an empty list and skip the duplicate check at the end.
		if (events == null || events.isEmpty())
			return responses;
		// Times are handled in microseconds: with the default ISI of 2000 ms, isiTime is 2,000,000
		// and onTime is 200,000.
		long isiTime = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;
		long calibration = getCalibrationTime();
		// AV tests count as auditory here, since isVisual is true only for VISUAL.
		EventType target = isVisual() ? v_target : a_target;
		EventType nontarget = isVisual() ? v_nonTarget : a_nonTarget;
		boolean isPaused = false;
		boolean isInterrupt = false;
		boolean truncated = false;
		// Duplicate-press filtering and the extra error messages at the end apply only when the
		// version starts with 8.
		boolean v8 = getVersion().startsWith("8");
		long lastUp = 0;
		long lastDown = 0;
		int button = 0;
		int duplicates = 0;
		int targets = 0;
		int isi = 0;
		// prevTimes stays null until the first stimulus and then gathers offsets for the stimulus
		// not yet emitted; times holds pending absolute press times and errors holds absolute
		// error times.
		List<Integer> prevTimes = null;
		long lastStimulus = 0;
		List<Long> times = new ArrayList<Long>();
		List<Long> errors = new ArrayList<Long>();
		for (TestEvent e : events) {
			EventType t = e.getEvent();
			if (t.equals(start)) {
				// Presses recorded before a start marker are discarded.
				times.clear();
				continue;
			}
			if (t.equals(stop))
				break;
			if (t.equals(pause)) {
				// A pause means the next stimulus repeats the interrupted one; decrementing isi
				// makes the repeat overwrite the same pattern bit instead of taking a new index.
				isPaused = true;
				isi--;
				continue;
			}
			if (t.equals(response)) {
				// button counts presses and releases, duplicates included, for the flooding check.
				button++;
				// presses within 10 ms of the previous one are duplicates
				if (v8 && e.getTime() - lastDown < 10000)
					duplicates++;
				else
					times.add(e.getTime() - calibration);
				// lastDown moves even on a duplicate, so with presses at 0, 8,000 and 16,000
				// microseconds the second and third both count as duplicates.
				lastDown = e.getTime();
				continue;
			}
			if (t.equals(up)) {
				button++;
				// Releases are checked whatever the version, but the duplicate count is only acted
				// on when v8 is set.
				if (e.getTime() - lastUp < 10000)
					duplicates++;
				lastUp = e.getTime();
				continue;
			}
			if (t.equals(error)) {
				// Each error time is later assigned to the first stimulus whose split lies beyond
				// it.
				errors.add(e.getTime());
				continue;
			}
			if (t.equals(exhausted)) {
				truncated = true;
				continue;
			}
			// Every other type, including the off events and the other modality's stimuli, is
			// skipped; past here t is a stimulus of this test's modality.
			if (!t.equals(target) && !t.equals(nontarget))
				continue;
			if (pattern != null)
				pattern.set(isi++, t.equals(target));
			if (t.equals(target))
				targets++;
			// The repeat after a pause emits nothing: presses since the pause are dropped, the
			// pending stimulus is marked interrupted, and its offsets keep gathering.
			if (isPaused) {
				times.clear();
				isInterrupt = true;
				isPaused = false;
				// A pause before the first stimulus has no pending stimulus to resume, so the
				// whole conversion fails.
				if (prevTimes == null)
					throw new RuntimeException(
							"test was interrupted before first resumable ISI");
			} else if (prevTimes != null) {
				// responses before the split belong to the previous stimulus
				long split = (e.getTime() + (lastStimulus + isiTime)) / 2
						- onTime;
				// With lastStimulus 1,000,000, this stimulus at 3,000,000 and isiTime 2,000,000,
				// split is (3,000,000 + 3,000,000) / 2 - 200,000 = 2,800,000, so presses and
				// errors before 2,800,000 go to the stimulus at 1,000,000.
				Collection<Long> currentErrors = takeLess(errors, split);
				// Offsets are taken against lastStimulus before it moves to this stimulus below,
				// so a press at 1,450,000 becomes 450,000.
				collectTimes(prevTimes, takeLess(times, split), lastStimulus);
				responses.add(new Response(isInterrupt, !currentErrors
						.isEmpty(), copyAndClear(prevTimes)));
				isInterrupt = false;
				// Clearing the view removes these error times from errors, so they count neither
				// for later stimuli nor for the final response.
				currentErrors.clear();
			} else {
				// On the first stimulus nothing is emitted yet; the list made here is reused for
				// every later stimulus.
				prevTimes = new ArrayList<Integer>();
			}
			// Presses at or after the split stay in times and attach to this stimulus as offsets
			// from its onset, negative when they came first: a press at 2,900,000 against a
			// stimulus at 3,000,000 gives -100,000.
			lastStimulus = e.getTime();
			collectTimes(prevTimes, times, lastStimulus);
		}
		// The last stimulus has no following onset to split on, so it takes every remaining press,
		// unless the events ended in a pause, in which case those presses are left out and it is
		// marked interrupted.
		if (prevTimes != null) {
			if (isPaused)
				isInterrupt = true;
			else
				collectTimes(prevTimes, times, lastStimulus);
			// Its error flag also covers any error times not yet assigned and an exhausted event
			// list.
			responses.add(new Response(isInterrupt, !errors.isEmpty()
					|| truncated, copyAndClear(prevTimes)));
		}
		// Each call that finds duplicates appends to a copy of the test's error list and stores it
		// through setErrors, which fires a property change.
		if (v8 && duplicates > 0) {
			List<String> e = getErrors();
			e = e == null ? new ArrayList<String>() : new ArrayList<String>(e);
			e.add("DUPLICATE_CAN_MESSAGE," + duplicates);
			// From here truncated only feeds the flooding check, which also counts an unpaused run
			// with no leftover error times as truncated.
			if (!isPaused && errors.isEmpty())
				truncated = true;
			// Flooding needs more than four button events per target and fewer responses than the
			// pattern holds, for example 250 button events for 50 targets with 300 responses
			// against a 500-entry pattern.
			if (button > 4 * targets
					&& responses.size() < TestPattern.getForTest(this).size()
					&& truncated)
				e.add("MICROSWITCH_FLOODING_OVERFLOW,1");
			setErrors(e);
		}
		return responses;
	}

	/**
	 * Limits time to the range from 0 to isi - 1.
	 */
	private static long clamp(long time, long isi) {

		// With isi 2,000,000, -50 becomes 0 and 2,500,000 becomes 1,999,999, keeping each event
		// inside its own slot.
		return Math.min(Math.max(time, 0), isi - 1);
	}

	public List<TestEvent> responsesToEvents(List<Response> responses) {

		// The pattern supplies the target flag for each response index and must hold at least
		// responses.size() entries.
		TestPattern pattern = TestPattern.getForTest(this);
		long isi = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;
		long offTime = getOffTime() * 1000L;
		long time = 0;
		EventType off = isVisual() ? v_off : a_off;
		EventType target = isVisual() ? v_target : a_target;
		EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;
		// Initial capacity only: about one event per press plus two per stimulus and the start and
		// stop markers.
		List<TestEvent> testEvents = new ArrayList<TestEvent>(
				responses.size() + 2 * pattern.size() + 2);
		// Start sits at 0 and time then moves to 1, so each slot begins at 1 plus a multiple of
		// isi.
		testEvents.add(new TestEvent(time, start));
		time++;
		testEvents.add(new TestEvent(time, off));
		for (int i = 0; i < responses.size(); i++) {
			// Each slot begins at time and its stimulus is placed onTime into it.
			testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i)
					? target : nonTarget));
			Response r = responses.get(i);
			// An interrupted response becomes the stimulus, a pause 1 microsecond later and the
			// same stimulus again 1 microsecond after that, which eventsToResponses reads back as
			// one interrupted response under one pattern index.
			if (r.isInterrupt()) {
				time++;
				testEvents.add(new TestEvent(time + onTime, pause));
				time++;
				testEvents.add(new TestEvent(time + onTime, pattern
						.isTarget(i) ? target : nonTarget));
			}
			testEvents.add(new TestEvent(time + offTime, off));
			// Press offsets count from the stimulus onset, so onTime is added to place them in the
			// slot; negative offsets still follow the stimulus in list order and come back
			// negative, since they fall before the next split.
			for (int responseTime : r.getTimes())
				testEvents.add(new TestEvent(time
						+ clamp(onTime + responseTime, isi), response));
			// The error goes at the last microsecond of the slot, before the next stimulus's
			// split, so it returns to this response.
			if (r.isError())
				testEvents.add(new TestEvent(time + isi - 1, error));
			// With ISI 2000, on 200 and off 300 ms and time 1: stimulus at 200,001, off at
			// 300,001, a 450,000 press at 650,001 and an error at 2,000,000; the next split is
			// (2,200,001 + 2,200,001) / 2 - 200,000 = 2,000,001, so both return to this response
			// when calibration is 0.
			time += isi;
		}
		// end marker
		testEvents.add(new TestEvent(time, stop));
		// Events come back in construction order, which is the order eventsToResponses walks.
		return testEvents;
	}

	/**
	 * Check each response in sequence and decide what kind of errors apply,
	 * many or none depending on the test data. Returns a list of sets of errors
	 * for each response. If the set is empty then no errors apply.
	 */
	public List<Set<Response.Type>> getTypes(int anticipatoryTime) {

		// Walks the cached responses in order; isi is the pattern index of each response and picks
		// its target flag.
		TestPattern pattern = TestPattern.getForTest(this);
		List<Set<Response.Type>> errs = new ArrayList<Set<Response.Type>>();
		PostCommissionIterator responses = new PostCommissionIterator(
				getResponses().iterator(), pattern, anticipatoryTime);
		int isi = 0;
		while (responses.hasNext()) {
			Response r = responses.next();
			// The set returned by errors is extended in place below, so it must be modifiable.
			Set<Response.Type> e = r.errors(anticipatoryTime, pattern
					.isTarget(isi));
			if (responses.isPostCommission())
				e.add(Response.Type.POSTCOMMISSION);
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

		// Format 9 and above gives T, 5 to 8 gives H1 and H2, and 4 or below gives the Q1 to Q4
		// range in enum order; format 6, for example, yields H1 and H2.
		if (getFormat() > 8)
			return EnumSet.of(Group.T);
		else if (getFormat() > 4)
			return EnumSet.of(Group.H1, Group.H2);
		else
			return EnumSet.range(Group.Q1, Group.Q4);
	}

	/**
	 * Find the norms for this test including all parts.
	 */
	public Map<Norms, Map<Group, MeanVariance>> getNorms() throws IOException {

		double age = getAge();
		int format = getFormat();
		// version 7 format 6 tests at this age use the age 5 norms
		if (age >= 5.5 && age <= 5.75 && format == 6
				&& getVersion().startsWith("7"))
			age = 5d;
		// The age range above is inclusive, so 5.5 and 5.75 both map to 5; AV tests pass false for
		// the visual flag.
		return Norms.getNorms(isVisual(), format, age, getSubject().isMale());
	}

	@Override
	public TestInfo clone() {

		// Relies on the superclass clone; a CloneNotSupportedException is wrapped in a
		// RuntimeException so callers need no checked handling.
		try {
			return (TestInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// -------------------- start of aspects related stuff
	// --------------------
	// The setters run through the BeanEventAspect advice, which fires a
	// property change when the value object changes.

	private static Annotation loadLazyAnnotation;

	/**
	 * Each static part describes one public setter's method-execution signature; the advice
	 * methods use it to find the matching bean property, and the static block builds them all.
	 */
	private static final JoinPoint.StaticPart setCalibrationTimesPoint;

	private static final JoinPoint.StaticPart setCommentsPoint;

	private static final JoinPoint.StaticPart setErrorsPoint;

	private static final JoinPoint.StaticPart setFormatPoint;

	private static final JoinPoint.StaticPart setImportFilePoint;

	private static final JoinPoint.StaticPart setImportDatePoint;

	private static final JoinPoint.StaticPart setIsiPoint;

	private static final JoinPoint.StaticPart setMedicationsPoint;

	private static final JoinPoint.StaticPart setOnTimePoint;

	private static final JoinPoint.StaticPart setOffTimePoint;

	private static final JoinPoint.StaticPart setSerialPoint;

	private static final JoinPoint.StaticPart setUserTypePoint;

	private static final JoinPoint.StaticPart setTesterPoint;

	private static final JoinPoint.StaticPart setVersionPoint;

	private static final JoinPoint.StaticPart setDeviceVersionsPoint;

	private static final JoinPoint.StaticPart setTestTypePoint;

	private static final JoinPoint.StaticPart setVisualPoint;

	private static final JoinPoint.StaticPart setEventsPoint;

	private static final JoinPoint.StaticPart setResponsesPoint;

	/**
	 * Holds the Transactional annotation of loadEventTypes after its first call, as
	 * loadLazyAnnotation does for loadLazy.
	 */
	private static Annotation loadEventTypesAnnotation;

	private static final JoinPoint.StaticPart setImportHashPoint;

	private static final void setCalibrationTimesBody(TestInfo testInfo,
			List calibrationTimes) {

		// Stores the reference as given; notification is left to the advice below.
		testInfo.calibrationTimes = calibrationTimes;
	}

	private static final void setCalibrationTimesAdvice(TestInfo testInfo,
			List calibrationTimes, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Finds the bean property from the setter signature, reads its old value through the
		// getter, stores the new value through the body method, and fires a change only when a
		// property was found and the old and new values differ by reference.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		// With no property or no getter the old value stays null; a getter that throws also leaves
		// it null, while an access failure is raised as a RuntimeException.
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setCalibrationTimesBody((TestInfo) bean, (List) newValue);
		// Identity test: passing the same list object again fires nothing, even if its contents
		// changed.
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setCommentsBody(TestInfo testInfo, String comments) {

		testInfo.comments = comments;
	}

	private static final void setCommentsAdvice(TestInfo testInfo,
			String comments, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the calibration times advice; an equal but distinct string still fires a
		// change, as the test is by reference.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setCommentsBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setErrorsBody(TestInfo testInfo, List errors) {

		testInfo.errors = errors;
	}

	private static final void setErrorsAdvice(TestInfo testInfo, List errors,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps; eventsToResponses always passes a new list here, so whenever the property is
		// found its update fires a change.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setErrorsBody((TestInfo) bean, (List) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setFormatBody(TestInfo testInfo, int format) {

		testInfo.format = format;
	}

	private static final void setFormatAdvice(TestInfo testInfo, int format,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// The format arrives boxed in newValue and is unboxed with Conversions.intValue before
		// storing; the change test compares the boxed objects by reference.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setFormatBody((TestInfo) bean, Conversions.intValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setImportFileBody(TestInfo testInfo, String file) {

		testInfo.importFile = file;
	}

	private static final void setImportFileAdvice(TestInfo testInfo,
			String file, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the other reference-typed setters, storing the import file name.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setImportFileBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setImportDateBody(TestInfo testInfo, Calendar date) {

		testInfo.importDate = date;
	}

	private static final void setImportDateAdvice(TestInfo testInfo,
			Calendar date, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps; the Calendar is stored itself, so later changes to it bypass notification.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setImportDateBody((TestInfo) bean, (Calendar) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setIsiBody(TestInfo testInfo, int isi) {

		testInfo.isi = isi;
	}

	private static final void setIsiAdvice(TestInfo testInfo, int isi,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as setFormatAdvice, unboxing the ISI in milliseconds.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setIsiBody((TestInfo) bean, Conversions.intValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setMedicationsBody(TestInfo testInfo,
			List medications) {

		testInfo.medications = medications;
	}

	private static final void setMedicationsAdvice(TestInfo testInfo,
			List medications, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps; the medications list is stored by reference.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setMedicationsBody((TestInfo) bean, (List) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setOnTimeBody(TestInfo testInfo, int onTime) {

		testInfo.onTime = onTime;
	}

	private static final void setOnTimeAdvice(TestInfo testInfo, int onTime,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as setFormatAdvice for the display time in milliseconds.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setOnTimeBody((TestInfo) bean, Conversions.intValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setOffTimeBody(TestInfo testInfo, int offTime) {

		testInfo.offTime = offTime;
	}

	private static final void setOffTimeAdvice(TestInfo testInfo, int offTime,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as setFormatAdvice for the blank time in milliseconds.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setOffTimeBody((TestInfo) bean, Conversions.intValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setSerialBody(TestInfo testInfo, String serial) {

		testInfo.serial = serial;
	}

	private static final void setSerialAdvice(TestInfo testInfo, String serial,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the other string setters.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setSerialBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setUserTypeBody(TestInfo testInfo, String userType) {

		testInfo.userType = userType;
	}

	private static final void setUserTypeAdvice(TestInfo testInfo,
			String userType, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// When the property is found, its old value is read through getUserType, so a stored null
		// is reported as CLINICAL.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setUserTypeBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setTesterBody(TestInfo testInfo, String tester) {

		testInfo.tester = tester;
	}

	private static final void setTesterAdvice(TestInfo testInfo, String tester,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the other string setters.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setTesterBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setVersionBody(TestInfo testInfo, String version) {

		testInfo.version = version;
	}

	private static final void setVersionAdvice(TestInfo testInfo,
			String version, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps; the stored version then steers duplicate filtering in eventsToResponses.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setVersionBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setDeviceVersionsBody(TestInfo testInfo,
			String versions) {

		testInfo.deviceVersions = versions;
	}

	private static final void setDeviceVersionsAdvice(TestInfo testInfo,
			String versions, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the other string setters.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setDeviceVersionsBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setTestTypeBody(TestInfo testInfo, short type) {

		testInfo.testType = type;
	}

	private static final void setTestTypeAdvice(TestInfo testInfo, short type,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// The short code is unboxed with Conversions.shortValue before storing.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setTestTypeBody((TestInfo) bean, Conversions.shortValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setVisualBody(TestInfo testInfo, boolean visual) {

		// Converts the flag to a code and calls the public setter, so a setVisual call runs the
		// testType advice inside the visual advice.
		testInfo.setTestType(visual ? TestInfo.VISUAL : TestInfo.AUDITORY);
	}

	private static final void setVisualAdvice(TestInfo testInfo, boolean visual,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// When the property is found, the old value comes from isVisual, derived from the test
		// type code.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setVisualBody((TestInfo) bean, Conversions.booleanValue(newValue));
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setEventsBody(TestInfo testInfo, List events) {

		testInfo.events = events;
		// Clearing the cache keeps getResponses from returning responses built from the replaced
		// events.
		testInfo.responses = null;
	}

	private static final void setEventsAdvice(TestInfo testInfo, List events,
			BeanEventAspect aspect, BoundBean bean, Object newValue,
			AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps; the body also resets the response cache.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setEventsBody((TestInfo) bean, (List) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setResponsesBody(TestInfo testInfo,
			List responses) {

		// Responses are not stored; they become events using the current ISI, timings, modality
		// and pattern, so those must be set before setResponses.
		testInfo.setEvents(testInfo.responsesToEvents(responses));
	}

	private static final void setResponsesAdvice(TestInfo testInfo,
			List responses, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// If the property is found, reading its old value calls getResponses, which may compute
		// responses from the current events, and possibly call setErrors, before they are
		// replaced.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setResponsesBody((TestInfo) bean, (List) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	private static final void setImportHashBody(TestInfo testInfo,
			String importHash) {

		// Plain assignment of the hash string.
		testInfo.importHash = importHash;
	}

	private static final void setImportHashAdvice(TestInfo testInfo,
			String importHash, BeanEventAspect aspect, BoundBean bean,
			Object newValue, AroundClosure aroundClosure,
			JoinPoint.StaticPart joinPointStaticPart) {

		// Same steps as the other string setters.
		PropertyDescriptor prop = BeanEventAspect
				.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BeanEventAspect$findProperty(
						aspect, (MethodSignature) joinPointStaticPart
								.getSignature());
		Object oldValue = null;
		Method readMethod;
		if (((prop != null) && ((readMethod = prop.getReadMethod()) != null))) {
			try {
				oldValue = readMethod.invoke(bean, new Object[0]);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException access) {
				throw new RuntimeException(access);
			}
		}
        AroundClosure closure = aroundClosure;
		setImportHashBody((TestInfo) bean, (String) newValue);
		if (((prop != null) && (oldValue != newValue)))
			BeanEventAspect
					.ajc$inlineAccessMethod$com_beldevia_data_BeanEventAspect$com_beldevia_data_BoundBean$firePropertyChange(
							bean, prop.getName(), oldValue, newValue);
	}

	static {
		try {
            // Builds the static part for each setter; the signature strings give modifiers (1 is
            // public), name, declaring type, parameter types, parameter names, exceptions and
            // return type.
            Factory factory = new Factory("TestInfo.java",
                    Class.forName("com.beldevia.data.TestInfo"));
			setCalibrationTimesPoint = factory
					.makeSJP(
							"method-execution",
							factory
									.makeMethodSig("1",
											"setCalibrationTimes",
											"com.beldevia.data.TestInfo",
											"java.util.List:", "calibrationTimes:",
											"", "void"), 62);
			setCommentsPoint = factory
					.makeSJP("method-execution", factory.makeMethodSig("1",
									"setComments", "com.beldevia.data.TestInfo",
									"java.lang.String:", "comments:", "",
									"void"), 90);
			setSerialPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setSerial",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "serial:", "", "void"),
							180);
			setUserTypePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setUserType",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "userType:", "", "void"),
							191);
			setTesterPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setTester",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "tester:", "", "void"),
							206);
			setVersionPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setVersion",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "version:", "", "void"),
							216);
			setDeviceVersionsPoint = factory.makeSJP(
					"method-execution",
					factory.makeMethodSig("1", "setDeviceVersions",
							"com.beldevia.data.TestInfo", "java.lang.String:",
							"versions:", "", "void"), 226);
			setTestTypePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setTestType",
									"com.beldevia.data.TestInfo", "short:",
									"type:", "", "void"), 236);
			setVisualPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setVisual",
									"com.beldevia.data.TestInfo", "boolean:",
									"visual:", "", "void"), 246);
			setEventsPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setEvents",
									"com.beldevia.data.TestInfo",
									"java.util.List:", "events:", "", "void"),
							256);
			setResponsesPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setResponses",
									"com.beldevia.data.TestInfo",
									"java.util.List:", "responses:", "", "void"),
							274);
			setImportHashPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setImportHash",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "importHash:", "", "void"),
							329);
			setErrorsPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setErrors",
									"com.beldevia.data.TestInfo",
									"java.util.List:", "errors:", "", "void"),
							100);
			setFormatPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setFormat",
									"com.beldevia.data.TestInfo", "int:",
									"format:", "", "void"), 110);
			setImportFilePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setImportFile",
									"com.beldevia.data.TestInfo",
									"java.lang.String:", "file:", "", "void"),
							125);
			setImportDatePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setImportDate",
									"com.beldevia.data.TestInfo",
									"java.util.Calendar:", "date:", "", "void"),
							135);
			setIsiPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setIsi",
									"com.beldevia.data.TestInfo", "int:",
									"isi:", "", "void"), 140);
			setMedicationsPoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setMedications",
									"com.beldevia.data.TestInfo",
									"java.util.List:", "medications:", "", "void"),
							150);
			setOnTimePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setOnTime",
									"com.beldevia.data.TestInfo", "int:",
									"onTime:", "", "void"), 160);
			setOffTimePoint = factory
					.makeSJP("method-execution",
							factory.makeMethodSig("1", "setOffTime",
									"com.beldevia.data.TestInfo", "int:",
									"offTime:", "", "void"), 170);
		} catch (Throwable throwable) {
            // Any failure, such as Class.forName not finding the class, is rethrown as is; in a
            // static initializer it stops the class from initializing.
            throw rethrow(throwable);
		}
	}

	/**
	 * Throws its argument under an unchecked type variable, so checked exceptions pass without
	 * wrapping or a throws clause; the RuntimeException return type only lets callers write throw
	 * rethrow(t), since the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {

		throw (T) throwable;
	}
}
