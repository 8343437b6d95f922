/*
 * Tracks the checked state of a group of checkable g_2 items keyed by view id. Map a holds every
 * registered item and set b holds the checked ids. e registers an item and installs a listener
 * that routes its check changes into g (add) or r (remove), and m then sends a copy of the checked
 * ids to the b_2 listener. In single-selection mode (d), adding an id first unchecks the one
 * already checked. When e is set, unchecking the last checked item is refused and that item is
 * rechecked. Changing the selection mode clears every check through h.
 */
package com.google.android.material.internal;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class a_2<T extends g_2<T>> {
    private final Map<Integer, T> a = new HashMap();
    private final Set<Integer> b = new HashSet();
    private boolean d;
    private boolean e;
    private a_2.b_2 c;

    public a_2() {
    }

    private boolean g(g_2<T> item) {
        int id = item.getId();
        // An id that is already checked returns false, so no notification is sent.
        if (this.b.contains(id)) {
            return false;
        } else {
            // k returns -1 outside single-selection mode, so this lookup normally finds nothing
            // and other checked items stay checked.
            g_2<T> firstCheckedItem = (g_2)this.a.get(this.k());
            if (firstCheckedItem != null) {
                this.r(firstCheckedItem, false);
            }

            // The id is added before setChecked, so a callback from the item finds it already in b
            // and returns false.
            boolean addResult = this.b.add(id);
            if (!item.isChecked()) {
                item.setChecked(true);
            }

            return addResult;
        }
    }

    private void m() {
        if (this.c != null) {
            this.c.a(this.i());
        }

    }

    private boolean r(g_2<T> item, boolean forceCheckedIfSingleSelection) {
        int id = item.getId();
        if (!this.b.contains(id)) {
            return false;
        } else if (forceCheckedIfSingleSelection && this.b.size() == 1 && this.b.contains(id)) {
            // The last checked item stays checked when a selection is required
            item.setChecked(true);
            return false;
        } else {
            // The id is removed before setChecked(false), which mirrors the order used in g.
            boolean removeResult = this.b.remove(id);
            if (item.isChecked()) {
                item.setChecked(false);
            }

            return removeResult;
        }
    }

    public void e(T item) {
        this.a.put(item.getId(), item);
        if (item.isChecked()) {
            // An item that is already checked when registered joins b without notifying the
            // listener.
            this.g(item);
        }

        item.setInternalOnCheckedChangeListener(new g_2.a_2<T>() {
            @Override
            public void a(T item, boolean isChecked) {
                boolean result;
                if (isChecked) {
                    result = a_2.this.g(item);
                } else {
                    result = a_2.this.r(item, a_2.this.e);
                }

                // The listener is told only when the checked set actually changed.
                if (result) {
                    a_2.this.m();
                }

            }
        });
    }

    public void f(int id) {
        T item = this.a.get(id);
        if (item != null) {
            if (this.g(item)) {
                this.m();
            }

        }
    }

    public void h() {
        // This is captured before clearing, so the listener fires once, and only if something was
        // checked.
        boolean hasCheckedItems = !this.b.isEmpty();
        Iterator iterator = this.a.values().iterator();

        while(iterator.hasNext()) {
            g_2<T> item = (g_2)iterator.next();
            this.r(item, false);
        }

        if (hasCheckedItems) {
            this.m();
        }

    }

    public Set<Integer> i() {
        return new HashSet(this.b);
    }

    /**
     * Returns checked ids in the container's child order and drops checked ids that are not its
     * g_2 children.
     */
    public List<Integer> j(ViewGroup container) {
        Set<Integer> checkedIds = this.i();
        List<Integer> checkedChildIds = new ArrayList();

        for(int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof g_2 && checkedIds.contains(child.getId())) {
                checkedChildIds.add(child.getId());
            }
        }

        return checkedChildIds;
    }

    public int k() {
        // For example, in single-selection mode with b = {5} this returns 5; otherwise it returns
        // -1.
        return this.d && !this.b.isEmpty() ? (Integer)this.b.iterator().next() : -1;
    }

    public boolean l() {
        return this.d;
    }

    /**
     * Removes the item and its checked id silently, without notifying the listener.
     */
    public void n(T item) {
        item.setInternalOnCheckedChangeListener(null);
        this.a.remove(item.getId());
        this.b.remove(item.getId());
    }

    public void o(a_2.b_2 listener) {
        this.c = listener;
    }

    public void p(boolean requireSelection) {
        this.e = requireSelection;
    }

    public void q(boolean singleSelection) {
        if (this.d != singleSelection) {
            this.d = singleSelection;
            // Clears all checks so that a multi-selection set cannot survive into single-selection
            // mode.
            this.h();
        }

    }

    public interface b_2 {
        void a(Set<Integer> checkedIds);
    }
}
