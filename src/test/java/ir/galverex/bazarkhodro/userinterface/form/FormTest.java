/*
 * Checks the form widgets inside a plain Robolectric activity. A FormSection holds FormField rows
 * by key and inflates them into a LinearLayout. One shared listener writes every click and change
 * into a single string, so each test can assert the exact order of notifications. Each test builds
 * fields, hands them to the section, renders, then drives either the rendered views or the fields'
 * setters and compares what was recorded. The typed fields (check, usage choice, price type,
 * formatted text and image slot) each get a test of how their state and shown text follow input.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import ir.galverex.bazarkhodro.R;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
    private Activity activity;
    private LinearLayout container;
    private FormSection section;
    /**
     * Holds entries such as "change:city click:city " in firing order. JUnit makes a new test
     * instance per method, so every test starts from an empty string.
     */
    private final StringBuilder calls = new StringBuilder();
    /**
     * Each entry is the event kind, a colon, the field key and a trailing space, so a change and
     * then a click on key city read "change:city click:city ".
     */
    private final FormField.FieldClickListener listener = new FormField.FieldClickListener() {
        @Override
        public void onClick(FormField field) {
            calls.append("click:").append(field.getKey()).append(' ');
        }

        @Override
        public void onChange(FormField field) {
            calls.append("change:").append(field.getKey()).append(' ');
        }
    };

    @Before
    public void setUp() {
        // Runs a bare Activity through its lifecycle so its context and layout inflater can
        // inflate the rows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LinearLayout(activity);
        section = new FormSection(activity, activity.getLayoutInflater(), null);
    }

    /**
     * Builds a TEXT field wired to the shared listener and keyed by key, so section lookups by
     * that key find it.
     */
    private FormField picker(String key) {
        return new FormField(key, "", FormField.FieldType.TEXT, true).setClickListener(listener).setKey(key);
    }

    @Test
    public void sectionKeepsFieldsByKeyAndRenderReplacesItsRows() {
        section.setTitle("title");
        section.setFields(new ArrayList<>(Arrays.asList(picker("a"), picker("c"))));
        // Inserting b at index 1 gives the order a, b, c, then d is appended at index 3, which the
        // index lookups below confirm. An unknown key gives -1 from indexOfField and null from
        // getField.
        section.addField(picker("b"), 1);
        section.addField(picker("d"));
        assertEquals(1, section.indexOfField("b"));
        assertEquals(3, section.indexOfField("d"));
        assertEquals(-1, section.indexOfField("x"));
        assertNull(section.getField("x"));
        // Removing b moves c from index 2 to index 1.
        section.removeField("b");
        assertEquals("c", section.getField("c").getKey());
        assertEquals(1, section.indexOfField("c"));
        section.render(container, false, false);
        section.render(container, false, false);
        // Two renders still leave 4 children: the title row plus a, c and d. Render therefore
        // replaces the container's rows instead of appending to them.
        assertEquals(4, container.getChildCount());
        assertEquals("title", ((TextView) container.getChildAt(0)).getText().toString());
        section.clear();
        section.render(container, false, false);
        // Clear drops every field, but render still adds the title row.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void storedValueAndShownTextAreApartAndOnlyAPickNotifies() {
        section.addField(picker("city"));
        section.render(container, false, false);
        FormField field = section.getField("city");
        // The stored value and the shown text are set on their own. With false, setText updates
        // silently, so nothing is recorded yet.
        field.setValue("3");
        field.setText("", false);
        assertEquals("", calls.toString());
        field.setValue("4");
        // Only setText with true fires onChange; the setValue before it adds nothing.
        field.setText("Tehran", true);
        assertEquals("change:city ", calls.toString());
        assertEquals("4", field.getValue());
        assertEquals("Tehran", field.getText());
        // The shown text, not the stored value "4", is what lands in the row's form_field_value
        // view.
        assertEquals("Tehran", ((TextView) container.findViewById(R.id.form_field_value)).getText().toString());
        // A tap on the rendered row reaches onClick with the same field.
        container.getChildAt(0).performClick();
        assertEquals("change:city click:city ", calls.toString());
    }

    @Test
    public void typedStateChangesNotify() {
        CheckFormItem check = (CheckFormItem) new CheckFormItem("img", "").setState(CheckFormItem.CheckState.NO, false).setClickListener(listener).setKey("img");
        SwitchFormItem usage = (SwitchFormItem) new SwitchFormItem("", "").setState(SwitchFormItem.UsageType.KARKARDE, false).setClickListener(listener).setKey("usage");
        PriceTypeField price = (PriceTypeField) new PriceTypeField("", "").setValue(PriceTypeField.PriceType.NAGHDI, false).setKey("price");
        section.setFields(new ArrayList<>(Arrays.<FormField>asList(check, usage, price)));
        section.render(container, false, false);
        // All three states were set with notify false, so building and rendering must record
        // nothing.
        assertEquals("", calls.toString());

        // One tap on the check view turns NO into YES and reports a change.
        container.findViewById(R.id.form_field_check).performClick();
        assertEquals(CheckFormItem.CheckState.YES, check.getState());
        // The usage field is the second rendered row. Its choices are RadioButtons at the enum
        // ordinals, so child 1 is KARKARDE and child 2 is HAVALE.
        LinearLayout choices = (LinearLayout) container.getChildAt(1).findViewById(R.id.form_field_choices);
        choices.getChildAt(1).performClick(); // already KARKARDE: no change
        choices.getChildAt(2).performClick();
        assertEquals(SwitchFormItem.UsageType.HAVALE, usage.getState());
        assertEquals(true, ((RadioButton) choices.getChildAt(2)).isChecked());
        assertEquals(false, ((RadioButton) choices.getChildAt(1)).isChecked());
        usage.setState(SwitchFormItem.UsageType.KARKARDE, true);
        // The expected calls are one change from the check, one from the HAVALE tap and one from
        // setState with true. The price field has no listener, so it never appears.
        assertEquals("change:img change:usage change:usage ", calls.toString());
        assertEquals(PriceTypeField.PriceType.NAGHDI, price.getPriceType());
        // NewAd sends the usage as {"firstHand","secondHand","draft"}[ordinal], the plate as ordinal + 1
        assertEquals(1, SwitchFormItem.UsageType.KARKARDE.ordinal());
        assertEquals(3, SwitchFormItem.UsageType.values().length);
        assertEquals(0, PlateFormItem.PlateType.MELLI.ordinal());
    }

    @Test
    public void textFieldGroupsPriceDigitsAndReportsEdits() {
        PriceSuffixFormatter formatter = new PriceSuffixFormatter();
        // The formatter drops existing commas and regroups digits in threes from the right. For
        // example "1,2345" becomes 12345 and then "12,345", while empty input stays empty.
        assertArrayEquals(new String[]{"", "12", "1,234", "12,345", "1,234,567"},
                new String[]{formatter.format(""), formatter.format("12"), formatter.format("1234"), formatter.format("1,2345"), formatter.format("1234567")});
        // A one-element array lets the anonymous listener write a result the test can read, since
        // captured locals must be effectively final.
        final int[] length = {-1};
        TextField price = new TextField("price", "5000").setInputType(2).setSuffix("T").setFormatter(formatter).setTextChangeListener(new TextField.TextChangeListener() {
            @Override
            public void onTextLengthChanged(int count) {
                length[0] = count;
            }
        });
        section.addField(price.setClickListener(listener).setKey("p"));
        section.render(container, false, false);
        EditText edit = (EditText) container.findViewById(R.id.form_field_edit);
        // The initial "5000" is shown already grouped, and no change is reported for it.
        assertEquals("5,000", edit.getText().toString());
        assertEquals("", calls.toString());

        edit.setText("1234567");
        assertEquals("1,234,567", price.getText());
        assertEquals("1,234,567", edit.getText().toString());
        // The reported length is that of the grouped text: 7 digits plus 2 commas gives 9.
        assertEquals(9, length[0]);
        // Typing raw digits produces exactly one change, even though the field writes the grouped
        // text back into the same EditText.
        assertEquals("change:p ", calls.toString());
        price.setText("", false);
        // setText with false clears the EditText without adding a change.
        assertEquals("", edit.getText().toString());
        assertEquals("change:p ", calls.toString());
    }

    @Test
    public void imageFieldKeepsPickedImageAsCachedFile() throws Exception {
        ImageField slot = (ImageField) new ImageField("image 1", "").setImageIndex("1").setClickListener(listener).setKey("image_1");
        section.addField(slot);
        section.render(container, false, false);
        File picked = new File(activity.getFilesDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Writes a small real JPEG so the pick result points at an existing file whose bytes can
        // be compared.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));

        // A result carrying a file Uri makes the slot copy that file into the cache directory. The
        // slot's text becomes the copy's path and one change is reported.
        slot.handleResult(7, new Intent().setData(Uri.fromFile(picked)), activity);
        File copy = new File(slot.getText());
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("change:image_1 ", calls.toString());

        copy.delete();
        // With the copy deleted, a result carrying a "data" bitmap extra must write a new,
        // non-empty file at the slot's text path.
        slot.handleResult(8, new Intent().putExtra("data", bitmap), activity);
        assertEquals(true, new File(slot.getText()).length() > 0);
        slot.handleResult(9, new Intent(), activity);
        // An intent with neither a Uri nor a bitmap ends with the text equal to the first copy's
        // path.
        assertEquals(copy.getPath(), slot.getText());
    }
}
