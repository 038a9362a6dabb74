// Stand-in for DataFixerUpper's Applicative: point and ap, which Products.apply builds on.
package com.mojang.datafixers.kinds;

import java.util.function.Function;

/**
 * No map and no ap2 or wider forms, unlike DataFixerUpper's Applicative.
 */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> extends Kind1<F, Mu> {
    <A> App<F, A> point(A a);

    <A, R> App<F, R> ap(App<F, Function<A, R>> func, App<F, A> arg);

    interface Mu extends Kind1.Mu {
    }
}
