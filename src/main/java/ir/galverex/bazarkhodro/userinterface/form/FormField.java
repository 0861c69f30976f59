/*
 * Base form row: it holds the name, the shown text, a stored string value and display settings,
 * and draws itself into a row view. FormSection.render calls createView, which inflates
 * getLayout() and lets bind wire the subclass's views into valueView. createView then applies the
 * name, the style, the section's colours and weights, the background and, for clickable fields, a
 * row click. Setters called before that only change fields, though setText also refreshes a row
 * already drawn. Subclasses override getLayout, bind and showText.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;

/**
 * One row of a {@link FormSection}: a name and a shown text, plus a stored value that the screen
 * reads back (a list position or an id). A clickable field is a picker: tapping it calls the
 * listener's onClick, and the screen then sets the value and the text. Setters return the field so
 * that they can be chained.
 */
public class FormField {

    public enum FieldType {
        TEXT
    }

    /** FIELD_NAME shows only the name across the row, FIELD_VALUE only the value. */
    public enum FormFieldStyle {
        FIELD_NAME,
        FIELD_VALUE
    }

    public interface FieldClickListener {
        void onClick(FormField field);

        void onChange(FormField field);
    }

    protected final String name;
    protected String text;
    /**
     * Starts empty, and setValue turns null into empty, so getValue never returns null.
     */
    private String value = "";
    private final boolean clickable;
    private String key;
    protected FieldClickListener listener;
    /**
     * -1 means not set; bind and the subclasses apply it only when it differs.
     */
    protected int gravity = -1;
    private FormFieldStyle style;
    /**
     * Null leaves the layout's own background.
     */
    private Integer backgroundColor;
    /** The view showing the text while the field is drawn, null before render. */
    protected View valueView;

    /** TEXT is the only type: the value is shown as text. */
    public FormField(String name, String text, FieldType type, boolean clickable) {
        this.name = name == null ? "" : name;
        this.text = text == null ? "" : text;
        this.clickable = clickable;
    }

    public FormField setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public FormField setClickListener(FieldClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** Sets the shown text; with notify (a user's pick) the listener's onChange is called. */
    public FormField setText(String text, boolean notify) {
        this.text = text == null ? "" : text;
        if (valueView != null) showText();
        // Notifies even when the text is unchanged, unlike the subclasses' setState.
        if (notify) notifyChange();
        return this;
    }

    public String getText() {
        return text;
    }

    /** Sets the stored value, without notifying. */
    public FormField setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FormField setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public FormField setStyle(FormFieldStyle style) {
        this.style = style;
        return this;
    }

    public FormField setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public void focus() {
        // Does nothing before the field is drawn.
        if (valueView != null) valueView.requestFocus();
    }

    protected void notifyChange() {
        if (listener != null) listener.onChange(this);
    }

    protected int getLayout() {
        return R.layout.form_field;
    }

    /** Binds the row's own views (valueView and the rest) and shows the current state. */
    protected void bind(View row) {
        TextView view = (TextView) row.findViewById(R.id.form_field_value);
        if (gravity != -1) view.setGravity(gravity);
        valueView = view;
        showText();
    }

    protected void showText() {
        ((TextView) valueView).setText(text);
    }

    View createView(LayoutInflater inflater, ViewGroup parent, FormSection section) {
        View row = inflater.inflate(getLayout(), parent, false);
        // bind runs first so that valueView exists for the style, colour and weight steps below.
        bind(row);
        TextView nameView = (TextView) row.findViewById(R.id.form_field_name);
        // A layout may have no form_field_name view; then the name settings and the weights are
        // skipped.
        if (nameView != null) {
            nameView.setText(name);
            nameView.setVisibility(style == FormFieldStyle.FIELD_VALUE ? View.GONE : View.VISIBLE);
            // 0 means the section set no colour.
            if (section.nameColor != 0) nameView.setTextColor(section.nameColor);
        }
        if (style == FormFieldStyle.FIELD_NAME) valueView.setVisibility(View.GONE);
        // Only text views take the value colour, and EditText counts as one; image and choice rows
        // keep their own.
        if (section.valueColor != 0 && valueView instanceof TextView)
            ((TextView) valueView).setTextColor(section.valueColor);
        // Width 0 with weights splits the row; e.g. setColumns(1, 2) gives the name a third and
        // the value two thirds.
        if (section.nameWeight > 0 && nameView != null) {
            nameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, section.nameWeight));
            valueView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, section.valueWeight));
        }
        if (backgroundColor != null) row.setBackgroundColor(backgroundColor);
        if (clickable) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A clickable field does nothing by itself. The screen's onClick opens the
                    // picker and later sets the text and the value.
                    if (listener != null) listener.onClick(FormField.this);
                }
            });
        }
        return row;
    }
}
