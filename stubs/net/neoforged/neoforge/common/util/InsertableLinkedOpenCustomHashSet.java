// Stand-in for NeoForge's InsertableLinkedOpenCustomHashSet: an insertion-ordered set with a custom equality strategy.
package net.neoforged.neoforge.common.util;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenCustomHashSet;

public class InsertableLinkedOpenCustomHashSet<T> extends ObjectLinkedOpenCustomHashSet<T> {
    public InsertableLinkedOpenCustomHashSet(Strategy<? super T> strategy) {
        super(strategy);
    }
}
