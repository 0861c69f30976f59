/*
 * A TextView that draws its own text and stretches each wrapped line to the full width, for
 * right-to-left and mixed-direction text as well. onDraw does not call the TextView's own drawing.
 * It takes line breaks from the existing Layout, picks a paragraph direction, then sends each line
 * to drawJustifiedLine or drawAlignedLine. The helpers share state that onDraw sets first: the
 * usable width, the current baseline, the direction and the width of one space. The direction
 * comes from setTextLayout, or in AUTOMATIC mode from the text itself.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

public class JustifyTextView extends TextView {

    /**
     * Width between the compound paddings, recomputed on every draw.
     */
    private int lineWidth;
    /**
     * Starts at the first line's baseline and grows by one line height per line.
     */
    private int baselineY;
    private boolean leftToRight;
    private TextDirection textDirection = TextDirection.AUTOMATIC;
    /**
     * Width of one space in the current paint, the base gap between words.
     */
    private float spaceWidth;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the value and requests no redraw, so it takes effect at the next onDraw.
     */
    public void setTextLayout(TextDirection textDirection) {
        this.textDirection = textDirection;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Lets the paint reflect pressed, focused and other view states.
        paint.drawableState = getDrawableState();

        int leftPadding = getCompoundPaddingLeft();
        final int rightPadding = getCompoundPaddingRight();
        int lineHeight = this.getLineHeight();

        String text = getText().toString();

        leftToRight = textDirection == TextDirection.LEFT_TO_RIGHT;
        if (textDirection == TextDirection.AUTOMATIC) {
            // Only the first 20 characters are examined. The base follows the first strong
            // character and falls back to right-to-left when there is none. For example, "12 abc"
            // gives left-to-right, while "123" alone gives right-to-left.
            leftToRight = new Bidi(text.substring(
                    0, Math.min(text.length(), 20)), Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT)
                    .baseIsLeftToRight();
        }

        Layout layout = getLayout();

        lineWidth = this.getMeasuredWidth() - leftPadding - rightPadding;
        baselineY = getCompoundPaddingTop() + layout.getLineBaseline(0);
        int numberOfLines = layout.getLineCount();
        spaceWidth = StaticLayout.getDesiredWidth(" ", getPaint());

        for (int index = 0; index < numberOfLines; index++) {

            int lineStart = layout.getLineStart(index);
            int lineEnd = layout.getLineEnd(index);

            // trim also strips a trailing newline, so every removed character counts as a space.
            // For example, "hello world \n" of length 13 trims to 11, giving 2 spaces whose width
            // is subtracted.
            String line = text.substring(lineStart, lineEnd).trim();
            int numberOfSpaces = lineEnd - lineStart - line.length();

            float lineLength = layout.getLineWidth(index) - (numberOfSpaces * spaceWidth);

            // A line is stretched unless it is the last one, ends a paragraph with a newline, or
            // is empty. Those lines keep their natural width.
            boolean needsStretch = index != (numberOfLines - 1)
                    && text.charAt(lineEnd - 1) != '\n'
                    && lineStart != lineEnd;

            if (needsStretch) {
                drawJustifiedLine(canvas, line, lineLength);
            } else {
                drawAlignedLine(canvas, line, lineLength, leftPadding);
            }

            baselineY += lineHeight;
        }

    }

    /**
     * For a right-to-left line, originX is the right edge of the text and runs are drawn
     * leftwards. For example, with gravity RIGHT, padding 10, width 300 and text width 120, a
     * left-to-right line starts at 190 and a right-to-left one ends at 310. If none of the three
     * gravity tests matches, originX stays 0.
     */
    private void drawAlignedLine(Canvas canvas, String line, float lineLength, int leftPadding) {
        float originX = 0;
        int gravity = getGravity();

        // To prevent justified text from stretching and attempt to mimic StaticLayout.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            originX = leftPadding + this.lineWidth - (!this.leftToRight ? 0 : lineLength);
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            originX = leftPadding + (!this.leftToRight ? lineLength : 0);
        } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
            originX = leftPadding + ((this.lineWidth - lineLength) / 2f) + (!this.leftToRight ? lineLength : 0);
        }

        Bidi bidi = new Bidi(line, this.leftToRight
                ? Bidi.DIRECTION_LEFT_TO_RIGHT
                : Bidi.DIRECTION_RIGHT_TO_LEFT);
        for (int index = 0; index < bidi.getRunCount(); index++) {
            int runStart = bidi.getRunStart(index);
            int runEnd = bidi.getRunLimit(index);
            String run = line.substring(runStart, runEnd);
            float runWidth = StaticLayout.getDesiredWidth(run, getPaint());

            if (this.leftToRight) {
                canvas.drawText(run, originX, baselineY, getPaint());
                originX += runWidth;
            } else {
                // The right-to-left mark prefix makes the canvas shape the run as right-to-left.
                // It has no width, so runWidth still applies.
                canvas.drawText("\u200f" + run, originX - runWidth, baselineY, getPaint());
                originX -= runWidth;
            }
        }

    }

    private void drawJustifiedLine(Canvas canvas, String line, float lineLength) {
        List<Integer> spaces = findSpaces(line);
        // Slack is shared among the inner spaces. For example, width 300, text 240 and 3 spaces
        // add 20 to each gap. max(1, ...) avoids dividing by zero on a single-word line.
        float extraSpacing = (this.lineWidth - lineLength) / Math.max(1, spaces.size());
        float spacing = spaceWidth + extraSpacing;

        Bidi bidi = new Bidi(line, leftToRight
                ? Bidi.DIRECTION_LEFT_TO_RIGHT
                : Bidi.DIRECTION_RIGHT_TO_LEFT);
        float originX = this.leftToRight
                ? getCompoundPaddingLeft()
                : getCompoundPaddingLeft() + this.lineWidth;

        for (int index = 0; index < bidi.getRunCount(); index++) {
            String run = line.substring(bidi.getRunStart(index), bidi.getRunLimit(index));

            // Even bidi levels are left-to-right runs.
            boolean runLeftToRight = bidi.getRunLevel(index) % 2 == 0;
            float runLength = StaticLayout.getDesiredWidth(run, getPaint());

            int prefixSpaces = run.length() - trimLeadingSpaces(run).length();
            String spacesTrimmedRun = trimLeadingSpaces(run);
            int postfixSpaces = spacesTrimmedRun.length() - trimTrailingSpaces(
                    spacesTrimmedRun).length();
            // Splitting on single spaces makes two spaces in a row yield an empty word, which
            // still takes one gap.
            String[] words = trimTrailingSpaces(spacesTrimmedRun).split(" ");
            // Adds the gaps' extra spacing, so a run that goes against the paragraph direction can
            // start from its far edge.
            runLength += ((words.length - 1) * extraSpacing);

            float spaceLength = 0;
            if (runLeftToRight) {
                float wordOriginX = this.leftToRight ? originX : (originX - runLength);
                float prefixSpaceLength = prefixSpaces * spacing;
                wordOriginX += prefixSpaceLength;
                spaceLength += prefixSpaceLength;

                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    float wordLength = StaticLayout.getDesiredWidth(word, getPaint());
                    canvas.drawText(word, wordOriginX, baselineY, getPaint());
                    wordOriginX += wordLength + spacing;
                    spaceLength += wordLength + spacing;
                }

            } else {
                float wordOriginX = this.leftToRight ? (originX + runLength) : originX;
                float prefixSpaceLength = prefixSpaces * spacing;
                wordOriginX -= prefixSpaceLength;
                spaceLength += prefixSpaceLength;

                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    float wordLength = StaticLayout.getDesiredWidth(word, getPaint());
                    canvas.drawText("\u200f" + word, wordOriginX - wordLength, baselineY, getPaint());
                    wordOriginX -= wordLength + spacing;
                    spaceLength += wordLength + spacing;
                }
            }

            // The word loops add a gap after every word, including the last, so one gap is removed
            // and trailing spaces are added back. For example, words 20 and 30 wide with spacing 8
            // give 66 - 8 = 58.
            float finalRunLength = (postfixSpaces * spacing) - spacing + spaceLength;
            originX = this.leftToRight
                    ? originX + finalRunLength
                    : originX - finalRunLength;
        }

    }

    /**
     * Only the count of positions is used by the caller, and only the ' ' character counts.
     */
    private List<Integer> findSpaces(String line) {
        List<Integer> spaces = new ArrayList<>();
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                spaces.add(i);
            }
        }

        return spaces;
    }

    /**
     * Strips ' ' only, not tabs. A string of only spaces becomes empty.
     */
    private String trimLeadingSpaces(String line) {
        int spaceCount = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) != ' ') {
                break;
            }

            spaceCount++;
        }

        return line.substring(spaceCount);
    }

    private String trimTrailingSpaces(String line) {
        int spaceCount = 0;
        for (int i = line.length() - 1; i >= 0; i--) {
            if (line.charAt(i) != ' ') {
                break;
            }

            spaceCount++;
        }

        return line.substring(0, line.length() - spaceCount);
    }

    /**
     * AUTOMATIC, the default, detects the direction from the start of the text on each draw.
     */
    public static enum TextDirection {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        AUTOMATIC
    }
}
