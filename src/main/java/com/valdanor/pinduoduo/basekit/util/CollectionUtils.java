/*
 * Removes from the second collection every element that the first collection contains, leaving the
 * first unchanged and logging each removal.
 */
package com.valdanor.pinduoduo.basekit.util;

import com.valdanor.logger.Logger2;

import java.util.Collection;
import java.util.Iterator;

/**
 * 一些集合相关的方法
 */
public class CollectionUtils {

    public static <E> void removeDuplicates(Collection<E> collection1, Collection<E> collection2) {
        if (collection1 == null || collection2 == null) {
            return;
        }

        // Removing through the iterator avoids concurrent modification; collection2 must support
        // Iterator.remove, and a value repeated in it is removed at every occurrence.
        Iterator<E> itr = collection2.iterator();
        while (itr.hasNext()) {
            E x = itr.next();
            if (collection1.contains(x)) {
                itr.remove();
                Logger2.info("CollectionUtils", "removeDuplicate contains duplicate " + x);
            }
        }
    }

}
