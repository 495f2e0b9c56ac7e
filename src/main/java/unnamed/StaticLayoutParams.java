/*
 * Both constructors ignore their arguments, so every instance is an equivalent empty object,
 * whichever form built it.
 */
package unnamed;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

public final class StaticLayoutParams {
    public StaticLayoutParams(PrecomputedText.Params params) {}

    public StaticLayoutParams(TextPaint paint, TextDirectionHeuristic heuristic, int breakStrategy, int hyphenationFrequency) {}
}
