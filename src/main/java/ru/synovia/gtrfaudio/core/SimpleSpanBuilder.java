/*
 * Builds a styled string in two stages: append records plain text and, for styled pieces, their
 * start offset and styles. build then copies the text into a SpannableStringBuilder and attaches
 * every recorded style over its piece's range.
 */
package ru.synovia.gtrfaudio.core;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Пример использования:
 *
 * stringBuilder
 *      .append(string, new StyleSpan(Typeface.BOLD))
 *      .append(" ", foregroundColorSpan, superscriptSpan)
 *      .append(string1, new StyleSpan(Typeface.ITALIC), foregroundColorSpan, superscriptSpan)
 *      .append(" ")
 *      .append(string2, backgroundColorSpan)
 *      .appendWithSpace(string3)
 *      .append("xyz", backgroundColorSpan)
 *      .build();
 */
public class SimpleSpanBuilder {
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * One entry per styled append, holding the offset where that piece began.
     */
    private List<SpanSection> spanSections = new ArrayList<>();


    public SimpleSpanBuilder append(String text, CharacterStyle... styles) {
        // Unstyled text only lengthens the buffer, shifting later offsets: append("ab") then
        // append("cd", bold) records bold at offset 2.
        if (styles != null && styles.length > 0) {
            spanSections.add(new SpanSection(text, stringBuilder.length(), styles));
        }

        stringBuilder.append(text);
        return this;
    }

    public SimpleSpanBuilder appendWithSpace(String text, CharacterStyle... styles) {
        // The styles cover the added trailing space as well.
        append(text.concat(" "), styles);
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder.toString());

        for (SpanSection spanSection : spanSections) {
            spanSection.apply(spannableStringBuilder);
        }
        return spannableStringBuilder;
    }

    @Override
    public String toString() {
        // Plain text only, without styles.
        return stringBuilder.toString();
    }

    private class SpanSection {
        private final CharacterStyle[] styles;
        private final String text;
        private final int startIndex;

        private SpanSection(String text, int startIndex, CharacterStyle... styles) {
            this.styles = styles;
            this.text = text;
            this.startIndex = startIndex;
        }

        private void apply(SpannableStringBuilder spannableStringBuilder) {
            if (spannableStringBuilder == null) {
                return;
            }

            for (CharacterStyle style : styles) {
                // The range is [start, start + length), so bold over "cd" after "ab" spans 2 to 4;
                // INCLUSIVE_EXCLUSIVE extends the span over text later inserted at its start.
                spannableStringBuilder.setSpan(style, startIndex, text.length() + startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
