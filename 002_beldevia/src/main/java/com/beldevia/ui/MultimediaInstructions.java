/*
 * Shows a sequence of instruction slides full screen on a chosen monitor. Each step shows an image
 * and then plays a spoken clip, plays a generated tone, runs a timer, or waits for a microswitch
 * press on a USB device before moving on. Three static entry points pick one of six fixed step
 * arrays by mode (visual or auditory) and phase, and build the dialog, which starts itself on the
 * event thread. Progress is counted in stepPending: start() resets it and adds one for each
 * activity the step must wait for, and each finished activity calls stepDone(), which advances or
 * disposes once the count is no longer positive. Keys let the viewer cancel, toggle sound, pause
 * and jump between spoken steps, and dispose() tells the completion callback whether the run was
 * cancelled.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDThread;
import com.beldevia.util.RunnableWithAttachment;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Created only through the static entry points; the constructor makes the window visible and
 * schedules start(), so callers keep no reference and learn of the end only through the completion
 * callback.
 */
public class MultimediaInstructions extends JDialog {
    private static final Logger logger = Logger.getLogger(MultimediaInstructions.class);

    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JLabel label;
    private final GraphicsDevice device;
    private RunnableWithAttachment completion;
    private final USBDThread usbdThread;
    /**
     * Shared static step arrays, so the same event objects and tone streams are reused by every
     * dialog.
     */
    private final MMEvent[] events;
    /**
     * Index of the current step in events; moved by stepDone, stepNext and stepPrev, and read by
     * start().
     */
    private int step;
    /**
     * Outstanding activities of the current step: start() sets it to 0, stepPending() adds one,
     * and the Runnable posted by stepDone subtracts one and advances once the result is not above
     * 0. It can drop below zero when a clip that was not counted stops, which still advances.
     */
    private volatile int stepPending;
    /**
     * Clip of the current step, or null; it is read by the USB polling thread as well as the event
     * thread, hence volatile.
     */
    private volatile DataLine player;
    /**
     * Set only by cancelInstructions; it ends the switch poll, stops stepDone from advancing and
     * is passed to the completion callback.
     */
    private volatile boolean stopFlag = false;
    /**
     * Kept so start() can stop the timer when a timed step is left early; otherwise its stepDone
     * would count against the next step.
     */
    private Timer stepTimer;
    // Raised by each start(), so the switch poll of a step that was left ends.
    private volatile int stepRun;
    /**
     * False when the quiet flag was passed, after S turns sound off, or after a clip failed to
     * load; while it is false, spoken steps wait for a key instead of a clip.
     */
    private boolean audioEnabled;


    /**
     * One step: always an image, plus at most one of a sound resource, a tone stream or a timer
     * duration; start() checks them in that order.
     */
    private interface MMEvent {
        URL getImage();
        URL getSound();
        AudioInputStream getAudio();
        int getDurationMS();
        boolean isTimedEvent();
        boolean waitForSwitch();
    }


    /**
     * Step with an image, an optional spoken clip and possibly a wait for the microswitch.
     */
    private static class SoundEvent implements MMEvent {
        private final URL image;
        private final URL sound;
        private final int waitForSwitch;
        public SoundEvent(String image, String instructions, int waitForSwitch) {
            String path = "media/" + image;
            this.image = UI.class.getResource(path);
            // A missing image throws while the static step arrays are being built, so the class
            // fails to initialize; a missing sound stays null, and start() then treats the step as
            // image only, waiting for a key.
            if (this.image == null)
                throw new IllegalArgumentException(path + " not found");
            path = "media/" + instructions;
            sound = UI.class.getResource(path);
            this.waitForSwitch = waitForSwitch;
        }
        /**
         * Builds both names from a prefix and a two-digit number, e.g. VI and "01" give
         * visual-instructions-01.jpg and visual-instructions-01.spx; such a step never waits for
         * the switch.
         */
        public SoundEvent(String type, String number) {
            this(type+number+".jpg", type+number+".spx", NEVER_WAIT_FOR_SWITCH);
        }
        @Override
        public URL getImage() { return image; }
        @Override
        public URL getSound() { return sound; }
        @Override
        public AudioInputStream getAudio() { return null; }
        @Override
        public int getDurationMS() { return 0; }
        @Override
        public boolean waitForSwitch() { return (waitForSwitch == ALWAYS_WAIT_FOR_SWITCH); }
        @Override
        public boolean isTimedEvent() { return false; }
    }


    /**
     * Step that shows its image for a fixed number of milliseconds and then advances by timer.
     */
    private static class TimedEvent implements MMEvent {
        private final URL image;
        private final int ms;
        public TimedEvent(String label, int time) {
            String path = "media/" + label;
            image = UI.class.getResource(path);
            if (image == null)
                throw new IllegalArgumentException(path+" not found");
            ms = time;
        }
        @Override
        public URL getImage() { return image; }
        @Override
        public URL getSound() { return null; }
        @Override
        public AudioInputStream getAudio() { return null; }
        @Override
        public int getDurationMS() { return ms; }
        @Override
        public boolean waitForSwitch() { return false; }
        @Override
        public boolean isTimedEvent() { return true; }
    }


    /**
     * Step that shows its image while a generated tone plays; the stream object is shared with
     * other ToneEvents.
     */
    private static class ToneEvent implements MMEvent {
        private final URL image;
        private final AudioInputStream tone;
        public ToneEvent(String image, AudioInputStream inputStream) {
            String path = "media/" + image;
            this.image = UI.class.getResource(path);
            if (this.image == null)
                throw new IllegalArgumentException(path + " not found");
            this.tone = inputStream;
        }
        @Override
        public URL getImage() { return image; }
        @Override
        public URL getSound() { return null; }
        @Override
        public AudioInputStream getAudio() {
            // Rewinds the shared stream before each use, because target and nontarget appear in
            // several steps and would otherwise be at their end after the first playback; a failed
            // reset is ignored.
            try {
                tone.reset();
            } catch (IOException e) { }
            return tone;
        }
        @Override
        public int getDurationMS() { return 0; }
        @Override
        public boolean waitForSwitch() { return false; }
        @Override
        public boolean isTimedEvent() { return true; }
    }


    /**
     * Values for the waitForSwitch argument of SoundEvent; only ALWAYS_WAIT_FOR_SWITCH makes
     * waitForSwitch() return true.
     */
    private static final int NEVER_WAIT_FOR_SWITCH = 0;
    private static final int ALWAYS_WAIT_FOR_SWITCH = 1;

    /**
     * Media file name prefixes. They are not final, so they are plain static fields set in textual
     * order and must stay above the arrays that use them.
     */
    private static String VI = "visual-instructions-";
    private static String VP = "visual-prepractice-instructions-";
    private static String VT = "visual-pretest-instructions-";
    private static String AI = "auditory-instructions-";
    private static String AP = "auditory-prepractice-instructions-";
    private static String AT = "auditory-pretest-instructions-";

    // Visual Mode Introductory Presentations
    private static final MMEvent[] visualIntroductoryEvents = new MMEvent[] {
        new SoundEvent(VI, "01"),
        new SoundEvent(VI, "02"),
        new SoundEvent(VI, "03"),
        new SoundEvent(VI+"04.jpg", VI+"04.spx", ALWAYS_WAIT_FOR_SWITCH),
        new SoundEvent(VI, "05"),
        new SoundEvent(VI, "06"),
        new SoundEvent(VI, "07"),
        new SoundEvent(VI, "08"),
        new SoundEvent(VI+"09.jpg", VI+"09.spx", NEVER_WAIT_FOR_SWITCH),

        new TimedEvent(VI+"10.jpg", 100),
        new TimedEvent(VI+"09.jpg", 1900),

        new TimedEvent(VI+"11.jpg", 100),
        new TimedEvent(VI+"09.jpg", 1900),

        new TimedEvent(VI+"11.jpg", 100),
        new TimedEvent(VI+"09.jpg", 1700),

        new SoundEvent(VI, "12"),
        new SoundEvent(VI, "13"),
        new SoundEvent(VI, "14"),
        new SoundEvent(VI, "15"),
        new SoundEvent(VI, "16"),
        new SoundEvent(VI, "17"),
        new SoundEvent(VI, "18"),
        new SoundEvent(VI, "19"),
        new SoundEvent(VI, "20"),
        new SoundEvent(VI, "21"),
    };

    // Visual Mode Practice Instruction Presentations
    private static final MMEvent[] visualPracticeEvents = new MMEvent[] {
        new SoundEvent(VP, "01"),
        new SoundEvent(VP, "02"),
        new SoundEvent(VP, "03"),
    };

    // Visual Mode Test Instruction Presentations
    private static final MMEvent[] visualTestEvents = new MMEvent[] {
        new SoundEvent(VT, "01"),
        new SoundEvent(VT, "02"),
        new SoundEvent(VT, "03"),
    };

    /**
     * Builds a signed 8-bit mono tone at 8000 samples per second; sampleRate counts samples per
     * millisecond, so frequency is in kHz and time in milliseconds. For makeTone(0.391995, 100)
     * the buffer holds 8 * 100 = 800 samples lasting 100 ms, and sample i is sin(2π * 0.391995 * i
     * / 8) scaled by 127, a wave of about 392 Hz.
     */
    private static AudioInputStream makeTone(double frequency, int time) {
        int sampleRate = 8;
        byte buf[] = new byte[sampleRate * time];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (Math.sin(i * Math.PI * 2 * frequency / sampleRate) * 127);
        }
        AudioFormat format = new AudioFormat(sampleRate * 1000, 8, 1, true, false);
        AudioInputStream clip = new AudioInputStream(new ByteArrayInputStream(buf), format, buf.length);
        return clip;
    }
    
    /**
     * Static fields initialize in textual order, so these must stay above the auditory arrays;
     * moved below them, the ToneEvents would hold null.
     */
    private static AudioInputStream target = makeTone(0.391995, 100);
    private static AudioInputStream nontarget = makeTone(0.261626, 100);

    // Acoustic Mode Introductory Presentations
    private static final MMEvent[] auditoryIntroductoryEvents = new MMEvent[] {
        new SoundEvent(AI, "01"),
        new SoundEvent(AI, "02"),
        new SoundEvent(AI, "03"),
        new SoundEvent(AI+"04.jpg", AI+"04.spx", ALWAYS_WAIT_FOR_SWITCH),
        new SoundEvent(AI, "05"),
        new SoundEvent(AI, "06"),
        new SoundEvent(AI, "07"),

        new ToneEvent(AI+"07.jpg", target),
        new SoundEvent(AI, "08"),

        new ToneEvent(AI+"08.jpg", nontarget),
        new SoundEvent(AI+"09.jpg", AI+"09.spx", NEVER_WAIT_FOR_SWITCH),

        new ToneEvent(AI+"10.jpg", target),
        new TimedEvent(AI+"09.jpg", 1900),

        new ToneEvent(AI+"11.jpg", nontarget),
        new TimedEvent(AI+"09.jpg", 1900),

        new ToneEvent(AI+"11.jpg", nontarget),
        new TimedEvent(AI+"09.jpg", 1700),

        new SoundEvent(AI, "12"),
        new SoundEvent(AI, "13"),
        new SoundEvent(AI, "14"),
        new SoundEvent(AI, "15"),
        new SoundEvent(AI, "16"),
        new SoundEvent(AI, "17"),
        new SoundEvent(AI, "18"),
        new SoundEvent(AI, "19"),
        new SoundEvent(AI, "20"),
        new SoundEvent(AI, "21"),
    };

    // Acoustic Mode Practice Instruction Presentations
    private static final MMEvent[] auditoryPracticeEvents = new MMEvent[] {
        new SoundEvent(AP, "01"),
        new SoundEvent(AP, "02"),
        new SoundEvent(AP, "03"),
    };

    // Acoustic Mode Test Instruction Presentations
    private static final MMEvent[] auditoryTestEvents = new MMEvent[] {
        new SoundEvent(AT, "01"),
        new SoundEvent(AT, "02"),
        new SoundEvent(AT, "03"),
    };

    /**
     * Reads the preferred screen index and clamps it to the last attached screen, e.g. index 2
     * with two screens gives screen 1.
     */
    private static GraphicsDevice getOutputDevice() {
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        int selectedScreen = SystemPrefs.get().getInstructionsScreen();
        if (selectedScreen > screens.length - 1)
            selectedScreen = screens.length - 1; // that screen is not attached
        return screens[selectedScreen];
    }

    /**
     * Each entry point picks the array for the mode and phase; the dialog shows and starts itself,
     * so nothing is returned.
     */
    public static void introduction(RunnableWithAttachment completion, boolean visual, boolean isQuiet, USBDThread usbd) {
    	new MultimediaInstructions(getOutputDevice(), visual?visualIntroductoryEvents:auditoryIntroductoryEvents, completion, isQuiet, usbd);
    }

    public static void beforePractice(RunnableWithAttachment completion, boolean visual, boolean isQuiet, USBDThread usbd) {
    	new MultimediaInstructions(getOutputDevice(), visual?visualPracticeEvents:auditoryPracticeEvents, completion, isQuiet, usbd);
    }

    public static void afterPractice(RunnableWithAttachment completion, boolean visual, boolean isQuiet, USBDThread usbd) {
    	new MultimediaInstructions(getOutputDevice(), visual?visualTestEvents:auditoryTestEvents, completion, isQuiet, usbd);
    }

    private MultimediaInstructions(GraphicsDevice device, MMEvent[] events, RunnableWithAttachment completion, boolean isQuiet, USBDThread usbdThread) {
        // No owner, modeless, and created on the chosen screen's configuration.
        super((Dialog)null, "", ModalityType.MODELESS, device.getDefaultConfiguration());
        this.device = device;
        this.events = events;
        this.completion = completion;
        this.audioEnabled = !isQuiet;
        this.usbdThread = usbdThread;

        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Takes the screen as an exclusive full-screen window; dispose() and the audio error paths
        // release it.
        device.setFullScreenWindow(this);
        
        logger.debug("Secondary monitor bounds: " + device.getDefaultConfiguration().getBounds());
        setLocation(device.getDefaultConfiguration().getBounds().getLocation());
        
        // Shows the first image at once; start() sets the icon again for whichever step it runs.
        label = new JLabel(new ImageIcon(events[0].getImage()), JLabel.CENTER);
        mainPanel.add(label);
        add(mainPanel);

        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component inside the dialog has
        // focus.
        InputMap imap = mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = mainPanel.getActionMap();
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        amap.put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                cancelInstructions();
            }
        });
        
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "sound");
        amap.put("sound", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
                try {
                    // With sound on this stops the clip; with sound off it loads and plays the
                    // current step's clip. The quiet preference is then saved as the old enabled
                    // value, so turning sound off stores quiet as true, before the flag flips. If
                    // pause throws, audioEnabled is forced true, so the flip leaves sound off.
                    pause(audioEnabled);
                }
                catch (Exception e) { audioEnabled = true; }
                SystemPrefs.get().setQuiet(audioEnabled);
                SystemPrefs.get().flush();
                audioEnabled = !audioEnabled;
			}
        });
        
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "pause");
        amap.put("pause", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            	// With sound on, Space toggles pause; with sound off there is no clip to pause, so
            	// it acts like the next key.
            	if (audioEnabled) {
            		pause(!paused);
            	} else {
            		stepNext();
            	}
            }
        });
        
        // Right and Page Down both map to next, and Left and Page Up both map to prev.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
        amap.put("next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                stepNext();
            }
        });
        
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "prev");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "prev");
        amap.put("prev", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                stepPrev();
            }
        });

        setVisible(true);

        // Show again and start only on later passes of the event loop,
        // so that pending events are handled first.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVisible(true);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        repaint();
                        // start() runs here on the event thread, as do the key actions and the
                        // Runnables posted by stepDone, so step and stepTimer are changed from one
                        // thread.
                        start();
                    }
                });
            }
        });
    }

    /**
     * Passes the opened stream to the stream overload and closes it once the Clip has been opened,
     * since a Clip holds its data after open. On any failure it leaves full screen so the
     * ErrorDialog can be seen, restores full screen and returns null, which start() takes as a
     * reason to turn sound off.
     */
    private DataLine loadAudio(URL soundFile) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(soundFile);
            try {
                return loadAudio(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            device.setFullScreenWindow(null);
            new ErrorDialog(this, e, "Can't open audio file. Your audio system is not available. Make sure your speakers are plugged in and the audio volume up.", true);
            device.setFullScreenWindow(MultimediaInstructions.this);
            return null;
        }
    }
    
    private DataLine loadAudio(AudioInputStream audioData) {
    	Clip line;
        try {
            // Converts the stream to signed PCM and asks for a Clip matching that format.
            AudioInputStream audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audioData);
            DataLine.Info info = new DataLine.Info(Clip.class, audio.getFormat());
            line = (Clip)AudioSystem.getLine(info);
            line.open(audio);
        } catch (Exception e) {
            device.setFullScreenWindow(null);
            new ErrorDialog(this, e, "Your audio system is not available. Make sure your speakers are plugged in and the audio volume up.", true);
            device.setFullScreenWindow(MultimediaInstructions.this);
            return null;
        }
        // Added only after a successful open, so every clip this returns carries the listener.
        line.addLineListener(stopListener);
        return line;
    }
    
    /**
     * STOP fires whether the clip ends by itself or is stopped by pause() or the switch poll;
     * pause() adds a pending count beforehand, so its stop does not advance the step.
     */
    private final LineListener stopListener = new LineListener() {
        public void update(LineEvent event) {
            if (event.getType() == LineEvent.Type.STOP)
                stepDone();
        }
    };

    /**
     * True while the viewer has paused; start() then loads a spoken clip but neither plays nor
     * counts it.
     */
    private boolean paused;

    private void waitMicroswitch() {
        // Without a USB thread the step does not wait, and it ends as its clip ends.
        if (usbdThread == null)
            return;

        // The switch counts as its own activity, and run records which start() it belongs to, so a
        // poll for a step that was left ends without touching the new step.
        stepPending();
        final int run = stepRun;
        usbdThread.queue(new USBDCommand() {
            public void run(USBD device) throws USBDException,
                    IOException {
                try {
                    // Clears earlier presses so only a press made during this step counts.
                    USBDCommands.resetButtonPressCount.run(device);
                    // Polls until the press count read after the reset is non-zero, the dialog
                    // is cancelled, or the step is left.
                    do {
                        USBD.pause();
                    } while(USBDCommands.getButtonPressCount.run(device) == 0 && !stopFlag
                            && run == stepRun);
                } finally {
                    // Runs for the current step after a press, and also after a USB failure.
                    // Stopping a clip still playing fires its STOP and settles its count, and
                    // stepDone settles the switch's count, so the step advances without waiting
                    // for the speech to end.
                    DataLine p = player;
                    if (p != null && run == stepRun)
                        p.stop();
                    if (run == stepRun)
                        stepDone();
                }
            }
        });
    }

    /**
     * Removes the listener before closing, so closing a clip that is being replaced sends nothing
     * to stepDone.
     */
    public void abortSound() {
        if (player != null) {
        	player.removeLineListener(stopListener);
            player.close();
            player = null;
        }
    }

    /**
     * Resets the count, bumps stepRun so any switch poll of the previous step ends, and stops that
     * step's timer.
     */
    public void start() {
    	stepPending = 0;
    	stepRun++;
    	if (stepTimer != null)
    	    stepTimer.stop();
    	
        MMEvent mm = events[step];
        label.setIcon(new ImageIcon(mm.getImage()));
        abortSound();
        // A spoken clip is counted and played only when sound is on and not paused; a load failure
        // turns sound off for the rest of the run.
        if (audioEnabled && mm.getSound() != null) {
            if ((player = loadAudio(mm.getSound())) == null)
            	audioEnabled = false;
            if (audioEnabled && !paused) {
                stepPending();
                player.start();
            }
        }
        else if (mm.getAudio() != null) {
        	// Tones play even with sound off, since a ToneEvent has no sound, and they are not
        	// counted: their STOP takes the count from 0 to -1, or with sound off from the 1 added
        	// below to 0, and either advances. A load failure returns before the switch and quiet
        	// checks, leaving nothing pending, so the step waits for a key.
        	if ((player = loadAudio(mm.getAudio())) == null) {
        		audioEnabled = false;
        		return;
        	}
        	player.start();
        }
        else if (mm.getDurationMS() > 0) {
            // With sound on the timed step is counted here, and with sound off by the quiet check
            // below, so the count is 1 either way and the timer's single stepDone advances.
            if (audioEnabled)
                stepPending();
            Timer t = stepTimer = new Timer(mm.getDurationMS(), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stepDone();
                }
            });
            t.setRepeats(false);
            t.start();
        }
        // With sound off a spoken step gets one pending count that nothing settles, so it waits
        // for a key; switch steps are settled by the switch instead.
        if (mm.waitForSwitch())
        	waitMicroswitch();
        else if (!audioEnabled)
        	stepPending();
    }

    public void stepPending() {
        stepPending++;
    }

    /**
     * Posted through invokeLater, so calls from the clip, timer and USB threads run in turn with
     * the key actions. After the last step, or once cancelled, it disposes instead of advancing.
     */
    public void stepDone() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (--stepPending > 0)
                    return;
                if (!stopFlag && ++step < events.length) {
                    start();
                } else {
                    dispose();
                }
            }});
    }
    
    /**
     * Ignored on a step that waits for the switch. From a non-spoken step it skips every following
     * timed or tone step up to the next spoken one, e.g. from step 10 of the visual introduction
     * it lands on step 15; from a spoken step it moves by one. Past the end it disposes.
     */
    public void stepNext() {
        if (events[step].waitForSwitch()) {
            return;
        }
        boolean inAnimation = !(events[step] instanceof SoundEvent);
        while (++step < events.length && inAnimation && !(events[step] instanceof SoundEvent));
        if (step >= events.length) {
            dispose();
        }
        else {
            start();
        }
    }

    /**
     * Walks back to the nearest earlier spoken step, or to step 0, e.g. from step 15 of the visual
     * introduction it stops at step 8; at step 0 it replays step 0.
     */
    public void stepPrev() {
        while (step > 0 && !(events[--step] instanceof SoundEvent));
        start();
    }
    
    /**
     * Releases full screen and the clip before closing, then runs the callback with stopFlag,
     * which only cancelInstructions sets; clearing completion keeps a second dispose from running
     * it again.
     */
    @Override
    public void dispose() {
        device.setFullScreenWindow(null);
        abortSound();
        super.dispose();
        if (completion != null) {
            completion.run(stopFlag);
            completion = null;
        }
    }

    /**
     * Resuming with no clip loads the current step's sound or tone; a clip loaded here is not
     * counted, so its STOP takes the count down by one. Pausing adds one first, so the STOP raised
     * by stop() is absorbed instead of advancing.
     */
    private void pause(boolean pause) {
        paused = pause;
        if (!pause && player == null) {
        	MMEvent mm = events[step];
        	if (mm.getSound() != null) {
        		player = loadAudio(mm.getSound());
        	} else if (mm.getAudio() != null) {
        		player = loadAudio(mm.getAudio());
        	}
        }
        if (player != null) {
        	if (pause) {
            	stepPending();
            	player.stop();
        	} else {
        		player.start();
        	}
        }
    }

    /**
     * stopFlag is set before dispose, so the callback sees the cancellation and any later stepDone
     * or switch poll does not go on.
     */
    private void cancelInstructions() {
        stopFlag = true;
        dispose();
    }

    public static void playTestSound() {
    	// Plays the first visual introduction sound, with a listener that only closes the clip, so
    	// it never drives a sequence.
    	URL soundFile = visualIntroductoryEvents[0].getSound();
        try {
            // Converts to signed PCM as loadAudio does, but the clip gets no stopListener and is
            // stored in no dialog; the error dialog has no owner.
            AudioInputStream audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.getAudioInputStream(soundFile));
            DataLine.Info info = new DataLine.Info(Clip.class, audio.getFormat());
            final Clip line = (Clip)AudioSystem.getLine(info);
            line.addLineListener(new LineListener() {
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP)
                        line.close();
                }
            });
            line.open(audio);
        	line.start();
        } catch (Exception e) {
            new ErrorDialog(null, e, "Your audio system is not available. Make sure your speakers are plugged in and the audio volume up.", true);
        }
    }
}
