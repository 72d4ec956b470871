/*
 * Plain holder of the fonts, images, colors, spacing values and style flags used for drawing, with
 * no logic of its own. Fields are filled by whoever builds it; until then ints are 0 and objects
 * null.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Theme {
    public Font font1;
    public Font font2;
    public Font font4;
    public Font font6;
    public Font font3;
    public Font font5;
    public Image logoImage;
    public Image upArrowImage;
    public Image downArrowImage;
    public Image bulletImage;
    public Image hrImage;
    public Image checkImage;
    public Image hourglassImage;
    public Image arrowLeftImage;
    public Image arrowRightImage;
    public int color1;
    public int color2;

    public int scrollStep;
    public int color4;
    public int selectedLinkColor;
    public int selectedImageColor;
    public int color5;
    public int color6;
    public int linkColor;
    public int backgroundColor;
    public int selectedLinkBackground;
    public int color3;
    public int hrColor;
    public int scrollBarColor;
    public int scrollThumbColor;
    public int borderWidth;
    public int lineGap;

    // STYLE FLAGS
    public boolean linkBackground = false;
    /**
     * Both style flags start false, so link backgrounds are off unless a theme turns them on.
     */
    public boolean fullWidthLinkBackground = false;

}
