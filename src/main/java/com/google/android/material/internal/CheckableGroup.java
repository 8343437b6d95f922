/*
 * Tracks the checked state of a group of checkable MaterialCheckable items keyed by view id. Map checkables holds every
 * registered item and set checkedIds holds the checked ids. addCheckable registers an item and installs a listener
 * that routes its check changes into checkInternal (add) or uncheckInternal (remove), and onCheckedStateChanged then sends a copy of the checked
 * ids to the OnCheckedStateChangeListener. In single-selection mode (singleSelection), adding an id first unchecks the one
 * already checked. When selectionRequired is set, unchecking the last checked item is refused and that item is
 * rechecked. Changing the selection mode clears every check through clearCheck.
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

public class CheckableGroup<T extends MaterialCheckable<T>> {
    private final Map<Integer, T> checkables = new HashMap();
    private final Set<Integer> checkedIds = new HashSet();
    private boolean singleSelection;
    private boolean selectionRequired;
    private CheckableGroup.OnCheckedStateChangeListener onCheckedStateChangeListener;

    public CheckableGroup() {
    }

    private boolean checkInternal(MaterialCheckable<T> item) {
        int id = item.getId();
        // An id that is already checked returns false, so no notification is sent.
        if (this.checkedIds.contains(id)) {
            return false;
        } else {
            // getSingleCheckedId returns -1 outside single-selection mode, so this lookup normally finds nothing
            // and other checked items stay checked.
            MaterialCheckable<T> firstCheckedItem = this.checkables.get(this.getSingleCheckedId());
            if (firstCheckedItem != null) {
                this.uncheckInternal(firstCheckedItem, false);
            }

            // The id is added before setChecked, so a callback from the item finds it already in checkedIds
            // and returns false.
            boolean addResult = this.checkedIds.add(id);
            if (!item.isChecked()) {
                item.setChecked(true);
            }

            return addResult;
        }
    }

    private void onCheckedStateChanged() {
        if (this.onCheckedStateChangeListener != null) {
            this.onCheckedStateChangeListener.onCheckedStateChanged(this.getCheckedIds());
        }

    }

    private boolean uncheckInternal(MaterialCheckable<T> item, boolean selectionRequired) {
        int id = item.getId();
        if (!this.checkedIds.contains(id)) {
            return false;
        } else if (selectionRequired && this.checkedIds.size() == 1 && this.checkedIds.contains(id)) {
            // The last checked item stays checked when a selection is required
            item.setChecked(true);
            return false;
        } else {
            // The id is removed before setChecked(false), which mirrors the order used in checkInternal.
            boolean removeResult = this.checkedIds.remove(id);
            if (item.isChecked()) {
                item.setChecked(false);
            }

            return removeResult;
        }
    }

    public void addCheckable(T item) {
        this.checkables.put(item.getId(), item);
        if (item.isChecked()) {
            // An item that is already checked when registered joins checkedIds without notifying the
            // listener.
            this.checkInternal(item);
        }

        item.setInternalOnCheckedChangeListener(new MaterialCheckable.OnCheckedChangeListener<T>() {
            @Override
            public void onCheckedChanged(T item, boolean isChecked) {
                boolean result;
                if (isChecked) {
                    result = CheckableGroup.this.checkInternal(item);
                } else {
                    result = CheckableGroup.this.uncheckInternal(item, CheckableGroup.this.selectionRequired);
                }

                // The listener is told only when the checked set actually changed.
                if (result) {
                    CheckableGroup.this.onCheckedStateChanged();
                }

            }
        });
    }

    public void check(int id) {
        T item = this.checkables.get(id);
        if (item != null) {
            if (this.checkInternal(item)) {
                this.onCheckedStateChanged();
            }

        }
    }

    public void clearCheck() {
        // This is captured before clearing, so the listener fires once, and only if something was
        // checked.
        boolean hasCheckedItems = !this.checkedIds.isEmpty();
        Iterator iterator = this.checkables.values().iterator();

        while(iterator.hasNext()) {
            MaterialCheckable<T> item = (MaterialCheckable)iterator.next();
            this.uncheckInternal(item, false);
        }

        if (hasCheckedItems) {
            this.onCheckedStateChanged();
        }

    }

    public Set<Integer> getCheckedIds() {
        return new HashSet(this.checkedIds);
    }

    /**
     * Returns checked ids in the container's child order and drops checked ids that are not its
     * MaterialCheckable children.
     */
    public List<Integer> getCheckedIdsSortedByChildOrder(ViewGroup container) {
        Set<Integer> checkedIds = this.getCheckedIds();
        List<Integer> checkedChildIds = new ArrayList();

        for(int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof MaterialCheckable && checkedIds.contains(child.getId())) {
                checkedChildIds.add(child.getId());
            }
        }

        return checkedChildIds;
    }

    public int getSingleCheckedId() {
        // For example, in single-selection mode with checkedIds = {5} this returns 5; otherwise it returns
        // -1.
        return this.singleSelection && !this.checkedIds.isEmpty() ? this.checkedIds.iterator().next() : -1;
    }

    public boolean isSingleSelection() {
        return this.singleSelection;
    }

    /**
     * Removes the item and its checked id silently, without notifying the listener.
     */
    public void removeCheckable(T item) {
        item.setInternalOnCheckedChangeListener(null);
        this.checkables.remove(item.getId());
        this.checkedIds.remove(item.getId());
    }

    public void setOnCheckedStateChangeListener(CheckableGroup.OnCheckedStateChangeListener listener) {
        this.onCheckedStateChangeListener = listener;
    }

    public void setSelectionRequired(boolean requireSelection) {
        this.selectionRequired = requireSelection;
    }

    public void setSingleSelection(boolean singleSelection) {
        if (this.singleSelection != singleSelection) {
            this.singleSelection = singleSelection;
            // Clears all checks so that a multi-selection set cannot survive into single-selection
            // mode.
            this.clearCheck();
        }

    }

    public interface OnCheckedStateChangeListener {
        void onCheckedStateChanged(Set<Integer> checkedIds);
    }
}
