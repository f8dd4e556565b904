/*
 * Lists the events a run can record, each with a display description and a resumable flag that
 * defaults to false and is set only on the four auditory and visual target and nontarget events.
 */
package com.beldevia.data;

import java.util.Locale;

/** The various events that happen during a run.
 */
public enum TovaEvent {
    START( "Start test" ),
    STOP( "End of test" ),
    TOVA_AUDITORY_OFF( "Auditory Off" ),
    TOVA_AUDITORY_TARGET( "Auditory Target", true ),
    TOVA_AUDITORY_NONTARGET( "Auditory Nontarget", true ),
    TOVA_VISUAL_FOCUS_POINT( "Visual Focus" ),
    TOVA_VISUAL_TARGET( "Visual Target", true ),
    TOVA_VISUAL_NONTARGET( "Visual Nontarget", true ),
    MICROSWITCH_1_DOWN( "Switch down" ),
    MICROSWITCH_1_UP( "Switch up" ),
    PAUSE( "User interrupt" ),
    ISR_OVERRUN( "ISR Overrun" ),
    EVENT_LIST_EXHAUSTED( "Event List Exhausted" ),
    USBD_ERROR( "Hardware error" ),
    TOVA_COUNT_ONE( "Countdown: one" ),
    TOVA_COUNT_TWO( "Countdown: two" ),
    TOVA_COUNT_THREE( "Countdown: three" );

    private final String description;
    private final boolean resumable;

    private TovaEvent( String desc ) {
        this( desc, false );
    }

    private TovaEvent( String desc, boolean resumable ) {
        description = desc;
        this.resumable = resumable;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Lower-cases with the English locale, so the result does not depend on the default locale,
     * and turns underscores into spaces: TOVA_VISUAL_TARGET gives "tova visual target".
     */
    public String getCode() {
        return name().toLowerCase( Locale.ENGLISH ).replace( '_', ' ' );
    }

    /**
     * Resumable events get ":r" appended, as in "tova auditory target:r"; the others return the
     * plain code.
     */
    public String getCodeAndFlags() {
        String code = getCode();
        if( resumable )
            return code + ":r";
        else
            return code;
    }
}
