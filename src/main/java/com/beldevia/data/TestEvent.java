/*
 * Pairs a timestamp with an EventType to record what happened during a timed test; the two values
 * are fixed at construction through private setters.
 */
package com.beldevia.data;

/**
 * Represents a recorded event captured during timed tests.
 * 
 */
public class TestEvent {

    private long time;
    private EventType event;

    @SuppressWarnings("unused")
    private TestEvent() {
    }

    public TestEvent(long time, EventType event) {
        setTime(time);
        setEvent(event);
    }

    private void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    private void setEvent(EventType event) {
        this.event = event;
    }

    public EventType getEvent() {
        return event;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TestEvent)) {
            return false;
        }

        TestEvent e = (TestEvent) other;
        // Two events match when their times are equal and their event types have equal codes; a
        // null event makes this throw.
        if ((this.getTime() == e.getTime()) &&
                this.getEvent().getCode().equals(
                                 e.getEvent().getCode())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (new Long(getTime())).hashCode() ^ getEvent().hashCode();
    }

}
