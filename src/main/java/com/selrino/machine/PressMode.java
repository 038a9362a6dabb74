/*
 * Two press modes: next toggles between them, and byId maps 1 to RECYCLE and any other id to
 * PRESS.
 */
package com.selrino.machine;

public enum PressMode {
    PRESS,
    RECYCLE;

    public PressMode next() {
        return this == PRESS ? RECYCLE : PRESS;
    }

    public static PressMode byId(int id) {
        return id == 1 ? RECYCLE : PRESS;
    }
}
