package obvaza.aed.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Theme {
    public Font titleFont;
    public Font bodyFont;
    public Font smallFont;
    public Font italicFont;
    public Font boldFont;
    public Font headerFont;
    public Image logoImage;
    public Image upArrowImage;
    public Image downArrowImage;
    public Image bulletImage;
    public Image hrImage;
    public Image checkImage;
    public Image hourglassImage;
    public Image arrowLeftImage;
    public Image arrowRightImage;
    public int width;
    public int height;

    public int fontSizeIndex;
    public int margin;
    public int columns;
    public int rows;
    public int lineHeight;
    public int itemHeight;
    public int itemSpacing;
    public int indentSize;
    public int cornerRadius;
    public int padding;
    public int scrollStep;
    public int maxWidth;
    public int minWidth;
    public int borderWidth;
    public int lineGap;

    // STYLE FLAGS
    public boolean darkMode = false;
    public boolean compact = false;

}
