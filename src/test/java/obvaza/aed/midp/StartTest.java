package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsLoadingThenTheUnregisteredMainScreen() throws Exception {
        Phone.start();
        Canvas loading = (Canvas) Phone.started.get(0);
        StringBuilder drawn = new StringBuilder();
        Graphics g = new Graphics() {
            public void setFont(Font font) { }
            public void drawString(String s, int x, int y, int anchor) { drawn.append(s); }
        };
        java.lang.reflect.Method paint = loading.getClass().getMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(loading, g);
        assertEquals("Loading...", drawn.toString());

        assertTrue(Phone.text(Phone.main()).contains("Unregistered version Please register!"));
        assertEquals(Arrays.asList("Menu", "Search", "Fuzzy search"), Phone.commands(Phone.main()));
    }
}
