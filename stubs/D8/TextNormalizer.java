package D8;

import kotlin.text.StringsKt;

/** Stand-in for a Kotlin string helper: trims the text. */
public final class TextNormalizer {
    public static CharSequence normalize(String text) {
        return StringsKt.trim(text);
    }
}
