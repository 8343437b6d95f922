/*
 * A list row that implements Checkable and shows its checked state through child views chosen
 * by the parent ListView's choice mode. In single-choice mode only the CheckedTextView is used. In
 * other modes the CheckBox is used, with the text view kept in step. setParent and bindViews must
 * both be called before the list queries or sets the checked state.
 */
package com.synotia.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synotia.tempolite.R;

import theme.AccentPatterns;

/**
 * A class to encapsulate a list item that uses a checkbox
 */

public class CheckableView extends LinearLayout implements Checkable {

    /**
     * The CheckBox and CheckedTextView are supplied through bindViews. Either may be null, and
     * then it is skipped.
     */
    private CheckBox checkBox;
    private CheckedTextView checkedTextView;
    private ListView listView;


    public CheckableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViews(CheckBox checkBox, CheckedTextView checkedTextView) {
        this.checkBox = checkBox;
        this.checkedTextView = checkedTextView;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
    }

    @Override
    public boolean isChecked() {
        // listView must already be set through setParent; otherwise this dereferences null. A
        // missing child view reads as unchecked rather than failing.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            return checkedTextView != null && checkedTextView.isChecked();
        } else {
            return checkBox != null && checkBox.isChecked();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            if (checkedTextView != null) {
                checkedTextView.setChecked(checked);
            }
        } else {
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
            // Outside single-choice mode, both views get the new state, so the text view agrees
            // with the box.
            if (checkedTextView != null) {
                checkedTextView.setChecked(checked);
            }
        }
        // The row background also marks the selection: it uses the theme's highlight colour when
        // checked and is transparent otherwise.
        if (checked) {
            setBackgroundColor(AccentPatterns.getAttrColor(getContext(), R.attr.colorControlHighlight));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void toggle() {

    }

    public void setParent(ListView listView) {
        this.listView = listView;
    }
}
