package com.selrino.induction;

/**
 * Pure state machine for the breakthrough. It is ticked with the current stage and answers with what (if anything)
 * to broadcast: alarms while the stage climbs, arming while critical, then a countdown through {@code runTicks}
 * that fires at the end, or aborts if the stage drops out of critical.
 */
public final class BreakthroughClock {
    public static final int WARN_EVERY = 200;
    public static final int COUNTDOWN_SECONDS = 5;

    public enum Event { NONE, UNSTABLE, DANGER, WARN, ARMING, START, RUNNING, COUNTDOWN, SPAWN, ABORT }

    /**
     * -1 means no run; from 0 up it counts ticks since START.
     */
    private int running = -1;
    private int armed;
    private int warn;
    private HenryStage last = HenryStage.CALM;

    /** Advances the machine; {@code dt} is the ticks since its host last ticked, not assumed to be one. */
    public Event advance(HenryStage stage, int dt, int armTicks, int runTicks) {
        // Kept before overwriting so a rise is measured against the previous call's stage.
        var before = last;
        last = stage;
        // Once running, only leaving CRITICAL stops the run early, and an abort also clears
        // arming.
        if (running >= 0) {
            if (stage != HenryStage.CRITICAL) {
                running = -1;
                armed = 0;
                return Event.ABORT;
            }
            running += dt;
            if (running >= runTicks) {
                running = -1;
                armed = 0;
                return Event.SPAWN;
            }
            // With runTicks 200 and running 110, 90 ticks leave 5 seconds, which already reads as
            // COUNTDOWN.
            return secondsLeft(runTicks) <= COUNTDOWN_SECONDS ? Event.COUNTDOWN : Event.RUNNING;
        }
        if (stage == HenryStage.CRITICAL) {
            // Arming adds up dt and must reach armTicks without a break, because any non-critical
            // call resets it at the next step.
            if ((armed += dt) >= armTicks) {
                armed = 0;
                running = 0;
                return Event.START;
            }
            return Event.ARMING;
        }
        armed = 0;
        // Only a rise to UNSTABLE or DANGER alarms. A rise also restarts the warn timer, so WARN
        // first fires a full interval later.
        if (stage != HenryStage.CALM && stage.ordinal() > before.ordinal()) {
            warn = 0;
            return stage == HenryStage.UNSTABLE ? Event.UNSTABLE : Event.DANGER;
        }
        // warn keeps its count through other stages until a rise or a WARN resets it.
        if (stage == HenryStage.DANGER && (warn += dt) >= WARN_EVERY) {
            warn = 0;
            return Event.WARN;
        }
        return Event.NONE;
    }

    public boolean running() { return running >= 0; }

    public int runningTicks() { return Math.max(0, running); }

    public int secondsLeft(int runTicks) {
        return running < 0 ? 0 : (int) Math.ceil((runTicks - running) / 20.0);
    }

    /** Nothing running, nothing armed and the last stage seen was calm. */
    public boolean idle() {
        return running < 0 && armed == 0 && last == HenryStage.CALM;
    }

    /** {@code [armed, running, warn, last]} for NBT. */
    public int[] state() {
        return new int[] { armed, running, warn, last.ordinal() };
    }

    /**
     * An array shorter than four gives a fresh clock. The stage ordinal is clamped into range.
     */
    public static BreakthroughClock fromState(int[] s) {
        var c = new BreakthroughClock();
        if (s.length >= 4) {
            c.armed = s[0];
            c.running = s[1];
            c.warn = s[2];
            c.last = HenryStage.values()[Math.max(0, Math.min(HenryStage.values().length - 1, s[3]))];
        }
        return c;
    }
}
