/*
 * Enumerates the test, input and hardware events, each with a user-visible description and a
 * resumable flag. The flag is true only for the four auditory and visual target and nontarget
 * events.
 */
package com.beldevia.data;

public enum TovaEvent {
    START("Start test"),
    STOP("End of test"),
	TOVA_AUDITORY_OFF("Auditory Off"),
    TOVA_AUDITORY_TARGET("Auditory Target", true),
    TOVA_AUDITORY_NONTARGET("Auditory Nontarget", true),
	TOVA_VISUAL_FOCUS_POINT("Visual Focus"),
    TOVA_VISUAL_TARGET("Visual Target", true),
    TOVA_VISUAL_NONTARGET("Visual Nontarget", true),

    MICROSWITCH_1_DOWN("Switch down"),
    MICROSWITCH_1_UP("Switch up"),

    PAUSE("User interrupt"),

    ISR_OVERRUN("ISR Overrun"),
    EVENT_LIST_EXHAUSTED("Event List Exhausted"),
    USBD_ERROR("Hardware error"),

	TOVA_COUNT_ONE("Countdown: one"),
	TOVA_COUNT_TWO("Countdown: two"),
	TOVA_COUNT_THREE("Countdown: three");

    private final String description;
	private final boolean resumable;

	/**
	 * An event given only a description is not resumable.
	 */
	private TovaEvent(final String desc) {
		this(desc, false);
	}

	private TovaEvent(final String desc, boolean resumable) {
        description = desc;
		this.resumable = resumable;
    }

    /**
     * A user-visible description of this event
     */
    public String getDescription() {
        return description;
    }

    /**
     * The textual code of this event: its lower-case name with spaces for underscores
     */
    public String getCode() {
        return name().toLowerCase().replace('_', ' ');
    }

	/**
	 * Appends ":r" for resumable events: TOVA_VISUAL_TARGET gives "tova visual target:r", while
	 * START gives "start".
	 */
	public String getCodeAndFlags() {
		String desc = getCode();
		if( resumable )
			desc += ":r";
		return desc;
	}
}
