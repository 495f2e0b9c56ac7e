/*
 * Builds a ColorStateList from a selector element, with one entry for each direct item child. Each
 * item gets a base color, which may come from a nested color state list reached through recursion.
 * An optional alpha multiplier and an optional L* target then adjust it. The item's other boolean
 * attributes become its state spec. For the L* target, a bisection in CAM space looks for the most
 * chromatic color that keeps the base hue at the requested lightness. Entries keep document order
 * because ColorStateList picks the first spec that matches a state.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.calrafen.app.R;

public abstract class ColorStateListInflater {
    /**
     * Per-thread scratch TypedValue for resolving references. A recursive call may overwrite it,
     * but only after the outer call has finished reading its type.
     */
    public static final ThreadLocal TYPED_VALUE_CACHE = new ThreadLocal<>();

    /**
     * The parser must be positioned on the root start tag. The method returns at the selector's
     * closing tag or at the end of the document.
     */
    public static ColorStateList inflate(
            Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {

        final String name = parser.getName();
        // Only a selector root is accepted; any other tag fails with the parser position in the
        // message.
        if (!name.equals("selector")) {
            throw new XmlPullParserException(
                    parser.getPositionDescription()
                            + ": invalid color state list tag "
                            + name);
        }

        // Direct children of the selector sit at depth innerDepth, one below the selector itself.
        final int innerDepth = parser.getDepth() + 1;
        // Starts with room for 20 items; the arrays grow as needed and are cut to listSize at the
        // end.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;

        int type;
        int depth;
        // Stops at the end of the document or at an END_TAG shallower than innerDepth, which can
        // only be the selector's own end tag. End tags of items and of deeper elements have depth
        // innerDepth or more, so the loop continues past them.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {

            // A start tag deeper than innerDepth is a grandchild and is skipped, even when it is
            // named item.
            if (type == XmlPullParser.START_TAG
                    && depth <= innerDepth
                    && parser.getName().equals("item")) {
                final TypedArray a;
                // Without a theme, values come from resources alone, so theme attribute references
                // in an item stay unresolved.
                if (theme == null) {
                    a = r.obtainAttributes(attrs, AttributeIds.COLOR_ITEM_ATTRS);
                } else {
                    a = theme.obtainStyledAttributes(attrs, AttributeIds.COLOR_ITEM_ATTRS, 0, 0);
                }

                // -1 means the color attribute is not a resource reference: it is a literal color,
                // or it is missing.
                final int resourceId = a.getResourceId(0, -1);
                int baseColor;
                if (resourceId != -1) {
                    TypedValue value = (TypedValue) TYPED_VALUE_CACHE.get();
                    if (value == null) {
                        value = new TypedValue();
                        TYPED_VALUE_CACHE.set(value);
                    }
                    // Resolves the whole reference chain so that the final value's type can be
                    // checked.
                    r.getValue(resourceId, value, true);
                    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                            && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                        // Color.MAGENTA is returned only if the attribute has no usable color.
                        baseColor = a.getColor(0, Color.MAGENTA);
                    } else {
                        // The item references another color state list; use its default color
                        // A non-color resource is parsed as a nested color state list, and its
                        // default color is used. Any failure falls back to getColor.
                        try (XmlResourceParser xml = r.getXml(resourceId)) {
                            // Skips ahead to the first start tag of the referenced file. A file
                            // with no start tag throws, and the catch then falls back to getColor.
                            AttributeSet xmlAttrs = Xml.asAttributeSet(xml);
                            int xmlType;
                            do {
                                xmlType = xml.next();
                            } while (xmlType != XmlPullParser.START_TAG
                                    && xmlType != XmlPullParser.END_DOCUMENT);
                            if (xmlType != XmlPullParser.START_TAG) {
                                throw new XmlPullParserException("No start tag found");
                            }
                            // The nested list may itself reference further lists. Only its default
                            // color is kept; its own states are dropped.
                            baseColor = inflate(r, xml, xmlAttrs, theme).getDefaultColor();
                        } catch (Exception e) {
                            baseColor = a.getColor(0, Color.MAGENTA);
                        }
                    }
                } else {
                    baseColor = a.getColor(0, Color.MAGENTA);
                }

                final float alphaMod;
                // Index 1 takes precedence over index 3; with neither present, the alpha is left
                // unchanged (1.0).
                if (a.hasValue(1)) {
                    alphaMod = a
                            .getFloat(1, 1.0f);
                } else if (a.hasValue(3)) {
                    alphaMod = a
                            .getFloat(3, 1.0f);
                } else {
                    alphaMod = 1.0f;
                }

                final float lStar;
                // The -1 default marks that no L* target was given.
                if (Build.VERSION.SDK_INT >= 31 && a
                        .hasValue(2)) {
                    lStar = a
                            .getFloat(2, -1.0f);
                } else {
                    lStar = a
                            .getFloat(4, -1.0f);
                }

                // Recycled before the state loop, which reads attrs directly and no longer needs
                // the TypedArray.
                a.recycle();


                // Every attribute except the color, alpha and L* ones becomes a state: the
                // positive id when its value is true, the negated id when false. For example,
                // state_pressed="false" plus state_enabled="true" gives {-pressed, enabled}. j
                // counts kept entries, and trimStateSet shortens the array to j. An item with no
                // state attributes gets an empty spec, which matches any state.
                int j = 0;
                final int numAttrs = attrs.getAttributeCount();
                int[] stateSpec = new int[numAttrs];
                for (int i = 0; i < numAttrs; i++) {
                    final int stateResId = attrs.getAttributeNameResource(i);
                    if (stateResId != android.R.attr.color
                            && stateResId != android.R.attr.alpha
                            && stateResId != R.attr.alpha
                            && stateResId != R.attr.lStar) {
                        stateSpec[j++] =
                                attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                    }
                }
                stateSpec = StateSet.trimStateSet(stateSpec, j);

                // Only targets in [0, 100] are applied; the -1 default and out-of-range values
                // skip the L* step.
                final boolean isValidLStar =
                        (lStar >= 0.0f && lStar <= 100.0f);

                int color;
                // With neither modifier, the base color is used as is, including its own alpha.
                if (alphaMod != 1.0f || isValidLStar) {
                    // Scales the base alpha, rounds half up and clamps the result to 0..255. For
                    // example, alpha 200 with alphaMod 0.5 gives (int)(0.5 + 100) = 100, and
                    // alphaMod 2 gives 400, which is clamped to 255.
                    final int scaledAlpha = (int) (0.5f + Color.alpha(baseColor) * alphaMod);
                    final int alpha = scaledAlpha < 0 ? 0 : Math.min(scaledAlpha, 255);
                    color = baseColor;

                    if (isValidLStar) {
                        CamColor cam = CamColor.fromColor(
                                baseColor);
                        final float baseHue = cam.hue;
                        final float baseChroma = cam.chroma;
                        final ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
                        // Chroma below 1 counts as gray. Gray bases, and targets that round to 0
                        // or 100 (such as 99.6 → 100), skip the search and use a color built from
                        // L* alone.
                        final boolean isGrayscale = baseChroma < 1.0;
                        final boolean isInvalidLStar =
                                Math.round(lStar)
                                        <= 0.0
                                        || Math.round(lStar)
                                        >= 100.0;
                        if (isGrayscale || isInvalidLStar) {
                            color = CommonUtils.argbFromLstar(lStar);
                        } else {
                            // [low, high] is the chroma range still being searched, starting at
                            // [0, baseChroma]; hueSearchChroma is the chroma under test. The first
                            // pass tries the full base chroma, and the range narrows only if that
                            // pass finds no match.
                            boolean isFirstLoop = true;
                            float low = 0.0f;
                            float high = baseChroma;
                            float hueSearchChroma = baseChroma;
                            CamColor answer =
                                    null;
                            // Clamps the hue to [0, 360], treating negative values as 0.
                            float bisectHue = baseHue >= 0.0f ? Math.min(360.0f, baseHue) : 0.0f;

                            // Bisect on chroma; for each chroma bisect on L* towards the requested L*
                            while (Math.abs(low - high)
                                    >= 0.4f) {
                                float bestHueDistance = 1000.0f;
                                float bestLstarDistance = 1000.0f;
                                float lowLstar = 0.0f;
                                float highLstar = 100.0f;
                                CamColor bestHueCam = null;

                                // The inner loop bisects L* between 0 and 100 at this chroma and
                                // hue until the bracket is under 0.01 wide, about 14 halvings.
                                while (Math.abs(lowLstar - highLstar)
                                        > 0.01f) {
                                    float bestSearchLstar = (highLstar - lowLstar)
                                            / 2.0f
                                            + lowLstar;

                                    int candidate =
                                            CamColor.fromJch(
                                                    bestSearchLstar,
                                                    hueSearchChroma,
                                                    bisectHue)
                                                    .toColor(ViewingConditions.DEFAULT);

                                    // L* of the candidate, from its relative luminance
                                    float red = CommonUtils.linearized(Color.red(candidate));
                                    float green = CommonUtils.linearized(Color.green(candidate));
                                    float blue = CommonUtils.linearized(Color.blue(candidate));
                                    // Y is the weighted sum of the linearized channels, using row
                                    // 1 of the conversion matrix.
                                    float[] luminanceRow = CommonUtils.SRGB_TO_XYZ[1];
                                    float luminance = (blue * luminanceRow[2]
                                            + (green * luminanceRow[1] + red * luminanceRow[0])) / 100.0f;
                                    float candidateLstar;
                                    // CIE L* from relative luminance: a linear segment near black
                                    // and a cube root above the threshold. For example, luminance
                                    // 0.18 gives 116 × 0.5646 − 16 ≈ 49.5.
                                    if (luminance <= 0.008856452f) {
                                        candidateLstar = luminance * 903.2963f;
                                    } else {
                                        candidateLstar = (float) Math.cbrt(luminance) * 116.0f - 16.0f;
                                    }

                                    float lstarDistance = Math.abs(lStar - candidateLstar);
                                    // Only candidates within 0.2 of the target L* are checked.
                                    // Each is converted back to CAM and rebuilt at the target hue,
                                    // which measures how far the displayed color drifted from that
                                    // hue.
                                    if (lstarDistance < 0.2f) {
                                        CamColor closestCamInTarget = CamColor.fromColor(candidate);
                                        CamColor roundTripBackToTarget =
                                                CamColor.fromJch(
                                                        closestCamInTarget.j,
                                                        closestCamInTarget.chroma,
                                                        bisectHue);
                                        float deltaJ =
                                                closestCamInTarget.jstar
                                                        - roundTripBackToTarget.jstar;
                                        float deltaA =
                                                closestCamInTarget.astar
                                                        - roundTripBackToTarget.astar;
                                        float deltaB =
                                                closestCamInTarget.bstar
                                                        - roundTripBackToTarget.bstar;
                                        // The raw J*a*b* distance d is compressed to 1.41 ×
                                        // d^0.63, and a result of 1.0 or less counts as the same
                                        // hue. For example, d = 0.5 gives about 0.91 and is
                                        // accepted, while d = 1 gives 1.41 and is rejected.
                                        float deltaEDelta = (float) (Math.pow(Math.sqrt(deltaB * deltaB + (deltaA * deltaA + deltaJ * deltaJ)), 0.63) * 1.41);
                                        // Each accepted candidate overwrites the previous one, so
                                        // the last match found during the L* bisection is kept.
                                        if (deltaEDelta <= 1.0f) {
                                            bestHueCam = closestCamInTarget;
                                            bestLstarDistance = lstarDistance;
                                            bestHueDistance = deltaEDelta;
                                        }
                                    }

                                    // Ends early only on an exact hit of both distances; otherwise
                                    // the bisection runs down to the 0.01 width.
                                    if (bestLstarDistance == 0.0f
                                            && bestHueDistance == 0.0f) {
                                        break;
                                    }
                                    // Moves the bracket toward the target L*, relying on candidate
                                    // L* rising with the J input.
                                    if (candidateLstar < lStar) {
                                        lowLstar = bestSearchLstar;
                                    } else {
                                        highLstar = bestSearchLstar;
                                    }
                                }

                                // A match at the full base chroma ends the search at once and
                                // keeps the original colorfulness. Otherwise the next pass tries
                                // half the base chroma.
                                if (isFirstLoop) {
                                    if (bestHueCam != null) {
                                        answer = bestHueCam;
                                        break;
                                    }
                                    hueSearchChroma = (high - low) / 2.0f + low;
                                    isFirstLoop = false;
                                } else {
                                    // With no match the chroma is too high, so the upper bound
                                    // drops. A match is stored, and the lower bound rises to try
                                    // for more chroma.
                                    if (bestHueCam == null) {
                                        high = hueSearchChroma;
                                    } else {
                                        answer = bestHueCam;
                                        low = hueSearchChroma;
                                    }
                                    hueSearchChroma = (high - low) / 2.0f + low;
                                }
                            }

                            // When no chroma matched, falls back to the color built from lightness
                            // alone.
                            if (answer == null) {
                                color = CommonUtils.argbFromLstar(lStar);
                            } else {
                                color = answer.toColor(viewingConditions);
                            }
                        }
                    }
                    // Keeps the RGB of the adjusted color and sets the scaled alpha; the L* search
                    // itself ignores the base alpha.
                    color = color & 16777215 | alpha << 24;
                } else {
                    color = baseColor;
                }

                // Grows to 8 when listSize is 4 or less, and doubles otherwise. With the starting
                // room of 20, the first growth comes at the 21st item and goes to 40.
                if (listSize + 1 > colorList.length) {
                    int[] grownColors = new int[listSize <= 4 ? 8 : listSize * 2];
                    System.arraycopy(colorList, 0, grownColors, 0, listSize);
                    colorList = grownColors;
                }
                colorList[listSize] = color;
                if (listSize + 1 > stateSpecList.length) {
                    int[][] grownSpecs = new int[listSize <= 4 ? 8 : listSize * 2][];
                    System.arraycopy(stateSpecList, 0, grownSpecs, 0, listSize);
                    stateSpecList = grownSpecs;
                }
                stateSpecList[listSize] = stateSpec;
                listSize++;
            }
        }

        // Copies into exact-length arrays so that no empty growth slots reach the ColorStateList;
        // a selector with no items yields an empty list.
        final int[] colors = new int[listSize];
        final int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);

        return new ColorStateList(stateSpecs, colors);
    }
}
