/*
 * Sorts name and count pairs by their Integer count, highest first, by negating the natural
 * comparison: counts 5 and 3 give a negative result, so 5 sorts first. All instances count as
 * equal and share one hash code.
 */
package com.belbeno.nexpose.report;

import com.belbeno.lang.Pair;

import java.util.Comparator;

public class NamedStatComparator implements Comparator<Pair<String,Integer>> {

    @Override
    public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
        if (o1 instanceof Pair) {
            Integer i1 = o1.getB();
            if (o2 instanceof Pair) {
                Integer i2 = o2.getB();
                return -i1.compareTo(i2);
            }
            return -1;
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NamedStatComparator) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

}
