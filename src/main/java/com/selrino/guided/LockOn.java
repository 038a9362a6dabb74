package com.selrino.guided;

/**
 * Lock-on-Logik der Startzelle, rein ohne Welt-Bezug. Reines Peilen baut den Lock
 * auf, solange die Peilung auf dem Ziel hängt; der Verlust des Ziels wird dagegen
 * kurz verziehen, bevor er wirklich aufhebt. Je Spieler hält {@link GuidedRockets}
 * eine Instanz.
 */
public final class LockOn {

    /** Ticks, die dasselbe Ziel zum Aufschalten brauchen. */
    public static final int LOCK_TICKS = 30;

    /** Ticks Toleranz für ein kurzes Aus-der-Peilung-Fallen. */
    public static final int HOLD_TICKS = 60;

    private int candidate = -1;
    private int ticks;
    private int target = -1;
    private int hold;

    /**
     * Ein Anvisier-Tick. {@code seen} ist die angepeilte Lebewesen-ID oder -1.
     *
     * @param aiming ob die Waffe gerade angelegt ist
     */
    public void update(int seen, boolean aiming) {
        // While locked, keeping the crosshair on the target refills hold to 60. Tracking another
        // entity leaves hold untouched. Anything else counts hold down, and after 60 such ticks
        // the lock is cleared.
        if (target >= 0) {
            if (aiming && seen == target) {
                hold = HOLD_TICKS;
            } else if (aiming && seen >= 0 && seen != target) {
                // Peilungswechsel zu einem anderen Ziel: der Lock hängt nicht fest
                track(seen);
                if (ticks >= LOCK_TICKS) acquire(seen);
            } else if (--hold <= 0) {
                clear();
            }
            return;
        }
        if (aiming && seen >= 0) {
            track(seen);
            if (ticks >= LOCK_TICKS) acquire(seen);
        } else {
            candidate = -1;
            ticks = 0;
        }
    }

    private void track(int seen) {
        // A new id restarts the count, so a lock needs 30 consecutive ticks on the same id.
        if (seen != candidate) {
            candidate = seen;
            ticks = 0;
        }
        ticks++;
    }

    private void acquire(int seen) {
        target = seen;
        hold = HOLD_TICKS;
        candidate = seen;
    }

    public void clear() {
        candidate = -1;
        ticks = 0;
        target = -1;
        hold = 0;
    }

    public boolean locked() {
        return target >= 0;
    }

    public int target() {
        return target;
    }

    public int candidate() {
        return candidate;
    }

    /** 0-1 bis zum Lock; 1 sobald verriegelt. */
    public float progress() {
        // Stays at 1 while the candidate is still the locked target.
        if (target >= 0 && candidate == target) return 1f;
        return Math.min(1f, (float) ticks / LOCK_TICKS);
    }
}
