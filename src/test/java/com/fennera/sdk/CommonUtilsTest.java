/*
 * Checks three CommonUtils helpers in isolation: setPalette's colour pick from a bitmap,
 * getCommaNumeric's thousands grouping, and getParameter's query lookup. Robolectric supplies a
 * working Bitmap, so setPalette reads real pixels.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * A 20x20 bitmap whose first five columns hold patch: 100 patch pixels against 300 background
     * ones.
     */
    static Bitmap image(int background, int patch) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                bitmap.setPixel(x, y, x < 5 ? patch : background);
            }
        }
        return bitmap;
    }

    @Test
    public void paletteLeavesOutNearWhiteAndNearBlack() {
        // When every colour is excluded, the result is 0xFFFFFF, with no alpha byte.
        assertEquals(0xFFFFFF, CommonUtils.setPalette(image(0xFFFFFFFF, 0xFFFAFAFA)));
        assertEquals(0xFFFFFF, CommonUtils.setPalette(image(0xFF000000, 0xFF101010)));
        // A small red patch on white is the colour, opaque.
        assertEquals(0xFFC81E28, CommonUtils.setPalette(image(0xFFFFFFFF, 0xFFC81E28)));
        // The most common colour wins.
        assertEquals(0xFF2040A0, CommonUtils.setPalette(image(0xFF2040A0, 0xFFC81E28)));
    }

    @Test
    public void commaNumericGroupsWholeNumbersOnly() {
        // Groups by three from the right.
        assertEquals("12,000", CommonUtils.getCommaNumeric("12000"));
        assertEquals("1,234,567", CommonUtils.getCommaNumeric("1234567"));
        assertEquals("999", CommonUtils.getCommaNumeric("999"));
        // A decimal is returned unchanged, not grouped.
        assertEquals("12.5", CommonUtils.getCommaNumeric("12.5"));
    }

    @Test
    public void parameterIsEmptyWhenAbsent() {
        // Returns the text between sc= and the next &.
        assertEquals("S9", CommonUtils.getParameter("http://shop.example/p?sc=S9&adgubun=AT", "sc"));
        // A missing key, an empty string, or a URI without a query all give "", never null.
        assertEquals("", CommonUtils.getParameter("http://shop.example/p?adgubun=AT", "sc"));
        assertEquals("", CommonUtils.getParameter("", "sc"));
        assertEquals("", CommonUtils.getParameter("mailto:a@b.example", "sc"));
    }
}
