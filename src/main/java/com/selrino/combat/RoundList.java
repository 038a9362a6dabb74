package com.selrino.combat;

import com.selrino.ammo.AmmoVariant;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's round order, held as a plain list. Slot 0 is the next round fired
 * (the chamber when one is loaded); the rest follow in firing order.
 */
public final class RoundList {

    /**
     * The output has one character per round, so its length equals rounds.size().
     */
    public static String encode(List<AmmoVariant> rounds) {
        StringBuilder s = new StringBuilder(rounds.size());
        for (AmmoVariant v : rounds) s.append(v.code());
        return s.toString();
    }

    public static List<AmmoVariant> decode(String s) {
        List<AmmoVariant> list = new ArrayList<>(s.length());
        // An empty string decodes to an empty list.
        for (int i = 0; i < s.length(); i++) list.add(AmmoVariant.byCode(s.charAt(i)));
        return list;
    }

    /** Make {@code rounds} exactly {@code total} long by trimming or padding. */
    public static List<AmmoVariant> normalize(List<AmmoVariant> rounds, int total) {
        // A negative total counts as 0. The kept rounds are copied into a new list, and trimming
        // drops the last-fired rounds first.
        List<AmmoVariant> list = new ArrayList<>(rounds.subList(0, Math.min(rounds.size(), Math.max(0, total))));
        while (list.size() < total) list.add(AmmoVariant.STANDARD);
        return list;
    }

    /**
     * The result of a magazine swap: the gun's new rounds, and the rounds that
     * left with the old magazine, in firing order.
     */
    public record Swap(List<AmmoVariant> gun, List<AmmoVariant> returnedFiringOrder) {
    }

    /**
     * Swaps magazines. If {@code chambered} and the gun has rounds, the chambered
     * round (slot 0) stays and the rest are returned; otherwise all rounds are
     * returned. The new magazine's rounds follow in the gun's list.
     */
    public static Swap swap(List<AmmoVariant> gun, boolean chambered, List<AmmoVariant> newMagazineFiringOrder) {
        List<AmmoVariant> result = new ArrayList<>();
        List<AmmoVariant> returned;
        // With an empty gun, nothing stays, even if chambered.
        if (chambered && !gun.isEmpty()) {
            result.add(gun.get(0));                                   // the chambered round stays
            returned = new ArrayList<>(gun.subList(1, gun.size()));   // the rest leave with the old magazine
        } else {
            returned = new ArrayList<>(gun);                          // nothing chambered: every round leaves
        }
        // New rounds go after the kept chamber round, or fill the list from slot 0 when none was
        // kept.
        result.addAll(newMagazineFiringOrder);
        return new Swap(result, returned);
    }

    private RoundList() {
    }
}
