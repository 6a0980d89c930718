/*
 * Holds a set of objects through weak references so that keeping them here does not stop them from
 * being collected. Cleared references are pruned lazily, whenever contains or getItems walks the
 * list. add rejects duplicates, judged by the referent's equals, by calling contains first. All
 * three public methods lock the same list, so each runs as one step.
 */
package com.calvetro.mpp.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a WeakReference array
 */
public class CleanWeakReferenceArray<T> {
    /**
     * Serves as the lock for every public method; purgeDeadObjects expects its caller to already
     * hold it.
     */
    private ArrayList<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

    public void add(T strongObjReference) {
        synchronized (items) {
            // The lock is reentrant, so contains can lock the list again; it also prunes cleared
            // entries as a side effect.
            if (!this.contains(strongObjReference)) {
                WeakReference<T> objRef = new WeakReference<T>(strongObjReference);
                items.add(objRef);
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the stored references.
     */
    public ArrayList<T> getItems() {
        ArrayList<T> liveItems = new ArrayList<T>();
        synchronized (items) {
            purgeDeadObjects();
            for (WeakReference<T> objRef : items) {
                liveItems.add(objRef.get());
            }
        }
        return liveItems;
    }

    public boolean contains(Object strongObjReference) {
        synchronized (items) {
            Iterator<WeakReference<T>> iterator = items.iterator();
            ArrayList<WeakReference<T>> deadObjects = null;
            // On a match the method returns at once; the finally block still removes the cleared
            // references found so far, and the entries after the match are not checked.
            try {
                while (iterator.hasNext()) {
                    WeakReference<T> objRef = iterator.next();
                    T referent = objRef.get();
                    if (referent == null) {
                        if (deadObjects == null) {

                            deadObjects = new ArrayList<WeakReference<T>>(1);
                        }
                        deadObjects.add(objRef);
                    } else {
                        if (referent.equals(strongObjReference)) {
                            return true;
                        }
                    }
                }
            } finally {
                if (deadObjects != null) {
                    for (WeakReference<T> deadRef : deadObjects) {
                        // WeakReference does not override equals, so this removes exactly the
                        // reference collected above.
                        items.remove(deadRef);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cleared references are gathered first and removed afterwards, because removing from the list
     * during iteration would make the iterator throw.
     */
    private void purgeDeadObjects() {
        ArrayList<WeakReference<T>> deadObjects = null;
        Iterator<WeakReference<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> objRef = iterator.next();
            if (objRef.get() == null) {
                if (deadObjects == null) {
                    deadObjects = new ArrayList<WeakReference<T>>(1);
                }
                deadObjects.add(objRef);
            }
        }
        if (deadObjects != null) {
            iterator = deadObjects.iterator();
            while (iterator.hasNext()) {
                WeakReference<T> deadRef = iterator.next();
                items.remove(deadRef);
            }
        }
    }
}
