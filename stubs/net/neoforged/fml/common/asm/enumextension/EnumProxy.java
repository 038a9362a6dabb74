// Stand-in for FML's EnumProxy: the constructor arguments of an enum constant a mod adds through enumextensions.json.
package net.neoforged.fml.common.asm.enumextension;

import java.util.List;
import java.util.Objects;

/**
 * Lacks FML's getValue, which returns the enum constant built from these arguments.
 */
public final class EnumProxy<E extends Enum<E> & IExtensibleEnum> {
    private final Class<E> enumClass;
    private final List<Object> parameters;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = Objects.requireNonNull(enumClass);
        this.parameters = List.of(parameters);
    }

    /** The constructor argument at the index (used when the constant is created). */
    public Object getParameter(int idx) {
        return parameters.get(idx);
    }
}
