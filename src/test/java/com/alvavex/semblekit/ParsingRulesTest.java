package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Color;

import com.alvavex.semblekit.model.blocks.AppInfo;
import com.alvavex.semblekit.utils.Rect;
import com.alvavex.semblekit.utils.SembleColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsingRulesTest {

    @Test
    public void coloursAreRgbaFractionsAndNullIsTransparent() {
        assertEquals(Color.argb(127, 255, 127, 0), SembleColor.rgba("1 0.5 0 0.5"));
        assertEquals(Color.TRANSPARENT, SembleColor.rgba(null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> SembleColor.rgba("1 0 0"));
        assertThrows(NumberFormatException.class, () -> SembleColor.rgba("red green blue alpha"));
    }

    @Test
    public void rectsAreOriginAndSizeInFractionsOfTheWidth() {
        Rect rect = GridContentTest.GSON.fromJson("\"{{0.1, 0.2}, {0.3, 0.4}}\"", Rect.class);
        assertEquals(0.1f, rect.left, 1e-6);
        assertEquals(0.2f, rect.top, 1e-6);
        assertEquals(0.4f, rect.right, 1e-6);
        assertEquals(0.6f, rect.bottom, 1e-6);

        Rect frame = new Rect("{{0.1, 0.2}, {0.3, 0.4}}").designedFrame(1000);
        assertEquals(100f, frame.left, 1e-3);
        assertEquals(600f, frame.bottom, 1e-3);
        assertEquals(300f, frame.getWidth(), 1e-3);

        assertThrows(NumberFormatException.class, () -> GridContentTest.GSON.fromJson("\"{{0.1,0.2},{0.3,0.4}}\"", Rect.class));
    }

    @Test
    public void badDateBecomesTheEpoch() {
        AppInfo info = GridContentTest.GSON.fromJson("{\"date\":\"May 1st\"}", AppInfo.class);
        assertEquals(0L, info.getDate().getTime());
    }
}
