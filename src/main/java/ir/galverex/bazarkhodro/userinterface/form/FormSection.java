/*
 * Holds an ordered list of form fields and draws them, under an optional title, into a
 * LinearLayout. Fields are looked up by key through indexOfField, which getField and removeField
 * share. Colours and column weights live in package fields that FormField.createView reads while
 * drawing each row, so changes to them take effect on the next render.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ir.galverex.bazarkhodro.R;

/**
 * A titled group of form fields, found by their keys. Changing the fields does not redraw them:
 * the screen calls {@link #render} afterwards.
 */
public class FormSection {

    private final LayoutInflater inflater;
    private final ArrayList<FormField> fields = new ArrayList<>();
    private String title;
    /**
     * 0 leaves the layout's colour; valueColor follows the same rule.
     */
    int nameColor;
    int valueColor;
    /**
     * Used only when nameWeight is above 0; valueWeight is then applied as given.
     */
    int nameWeight;
    int valueWeight;

    /**
     * Rows are inflated with inflater. The fields here open no dialogs of their own, so the context
     * and the fragment manager are not kept (the fragment manager may be null).
     */
    public FormSection(Context context, LayoutInflater inflater, FragmentManager fragmentManager) {
        this.inflater = inflater;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFields(ArrayList<FormField> fields) {
        this.fields.clear();
        // Copies the given list, so later changes to that list do not reach the section.
        this.fields.addAll(fields);
    }

    public void addField(FormField field) {
        fields.add(field);
    }

    public void addField(FormField field, int index) {
        // index must lie between 0 and the field count, as ArrayList.add requires.
        fields.add(index, field);
    }

    public void removeField(String key) {
        int index = indexOfField(key);
        if (index >= 0) fields.remove(index);
    }

    /** Position of the field with this key, or -1. */
    public int indexOfField(String key) {
        for (int i = 0; i < fields.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null key finds the first field that
            // has no key. With duplicate keys the first wins, and removeField removes only that
            // one.
            if (TextUtils.equals(fields.get(i).getKey(), key)) return i;
        }
        return -1;
    }

    /** The field with this key, or null. */
    public FormField getField(String key) {
        int index = indexOfField(key);
        return index < 0 ? null : fields.get(index);
    }

    public void clear() {
        fields.clear();
    }

    /** Layout weights of the name and the value in every row. */
    public void setColumns(int nameWeight, int valueWeight) {
        this.nameWeight = nameWeight;
        this.valueWeight = valueWeight;
    }

    public void setNameColor(int color) {
        this.nameColor = color;
    }

    public void setValueColor(int color) {
        this.valueColor = color;
    }

    /**
     * Draws the title (when set and not hidden) and the fields into container. Unless append is
     * set, what the container held before is removed first, so a redraw replaces the old rows.
     */
    public void render(LinearLayout container, boolean append, boolean hideTitle) {
        if (!append) container.removeAllViews();
        if (!hideTitle && !TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) inflater.inflate(R.layout.form_title, container, false);
            titleView.setText(title);
            container.addView(titleView);
        }
        for (FormField field : fields) {
            // Each render makes new row views, and createView points every field's valueView at
            // its newest row.
            container.addView(field.createView(inflater, container, this));
        }
    }
}
