/*
 * An editable form row. bind applies the input settings to the EditText, shows the suffix, formats
 * and shows the starting text, then watches for edits. Each user edit updates text, reformats it
 * when the formatter would change it, and notifies both listeners. showText writes from code under
 * the updating flag, so its own writes are not taken as edits.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;

/**
 * A field the user types into. getText() is the typed text (grouped with commas when a
 * {@link PriceSuffixFormatter} is set); every edit calls the listener's onChange and the
 * TextChangeListener.
 */
public class TextField extends FormField {

    public interface TextChangeListener {
        void onTextLengthChanged(int length);
    }

    /**
     * -1 here, and 0 for lines and maxLength, mean keep the layout's own setting.
     */
    private int inputType = -1;
    private String suffix = "";
    private PriceSuffixFormatter formatter;
    private int lines;
    private int maxLength;
    private TextChangeListener textChangeListener;
    /** Set while the text is written from code, so that the watcher ignores it. */
    private boolean updating;

    public TextField(String name, String text) {
        super(name, text, FieldType.TEXT, false);
    }

    public TextField setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public TextField setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public TextField setFormatter(PriceSuffixFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    public TextField setLines(int lines) {
        this.lines = lines;
        return this;
    }

    public TextField setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TextField setTextChangeListener(TextChangeListener listener) {
        this.textChangeListener = listener;
        return this;
    }

    /** Aligns the typed text, e.g. Gravity.LEFT for e-mail, phone and password. */
    public TextField setTextGravity(int gravity) {
        setGravity(gravity);
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.form_text_field;
    }

    @Override
    protected void bind(View row) {
        EditText edit = (EditText) row.findViewById(R.id.form_field_edit);
        if (inputType != -1) edit.setInputType(inputType);
        if (lines > 0) edit.setLines(lines);
        // Replaces any filters set in the layout.
        if (maxLength > 0) edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (gravity != -1) edit.setGravity(gravity);
        TextView suffixView = (TextView) row.findViewById(R.id.form_field_suffix);
        suffixView.setText(suffix);
        // An empty suffix hides its view so that it takes no room.
        suffixView.setVisibility(TextUtils.isEmpty(suffix) ? View.GONE : View.VISIBLE);
        valueView = edit;
        // Formats the starting text too; e.g. "1500000" shows as "1,500,000".
        if (formatter != null) text = formatter.format(text);
        showText();
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the writes made by showText, including the reformat below.
                if (updating) return;
                text = s.toString();
                // E.g. typing "12345" reformats it to "12,345"; the box is rewritten and the
                // cursor moves to the end. Text that is already formatted is not rewritten, so the
                // cursor stays where the user put it.
                if (formatter != null && !formatter.format(text).equals(text)) {
                    text = formatter.format(text);
                    showText();
                }
                notifyChange();
                // The length passed is that of the formatted text, commas included.
                if (textChangeListener != null) textChangeListener.onTextLengthChanged(text.length());
            }
        });
    }

    @Override
    protected void showText() {
        EditText edit = (EditText) valueView;
        updating = true;
        edit.setText(text);
        // Puts the cursor at the end after every write from code.
        edit.setSelection(edit.getText().length());
        updating = false;
    }
}
