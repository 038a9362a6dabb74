// Stand-in for NeoForge's TriState: true, false or "let the default decide".
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;
}
