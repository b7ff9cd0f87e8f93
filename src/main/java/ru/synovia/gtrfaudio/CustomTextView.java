/*
 * Shortens its own text after each layout so it fits within the view's width. The text is split at
 * semicolons and periods, and whole sentences are kept while their summed pixel widths stay below
 * the width, rejoined with "; ". If the first sentence alone is too wide, its words except the
 * last are kept instead.
 */
package ru.synovia.gtrfaudio;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView
{

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int mWidth = getWidth();
        String[] sentences = getText().toString().split("[;.]");
        String foraddText = "";
        Rect bounds = new Rect();
        Paint textPaint = getPaint();
        int width = 0;
        // length of the trailing separator to drop: "; " after sentences, " " after words
        int cut = 2;
        for (int i = 0; i < sentences.length; i++) {
            textPaint.getTextBounds(sentences[i], 0, sentences[i].length(), bounds);
            // Widths add up without the "; " separators: with a 300 px view and sentences 120, 150
            // and 90 px wide, the sums are 120, 270 and 360, so the first two are kept.
            width = width+bounds.width();
            if(width<mWidth){
                foraddText+= sentences[i].trim() + "; ";
            }else{
                // Only an overflowing first sentence is cut by words; a later one just ends the
                // loop with the sentences kept so far.
                if(i==0){
                    String[] newAddText = sentences[i].split(" ");
                    for (int j = 0; j < newAddText.length-1; j++) {
                        foraddText+= newAddText[j] + " ";
                    }
                    cut = 1;
                }
                break;
            }
        }
        // Skips empty output, so the text is never blanked, and text that is already trimmed, so
        // a layout pass does not set it again.
        if (foraddText.length() >= cut) {
            String trimmed = foraddText.substring(0, foraddText.length() - cut);
            if (!trimmed.equals(getText().toString())) {
                setText(trimmed);
            }
        }
    }
}
