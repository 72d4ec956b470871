package obvaza.aed.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextItem {
   public String key;
   public short x, y;
   public short width, height;
   public short indent, spacing;
   public Font font;
   public Image image;
   public int color;
   public boolean hasFont = false;
   public String text;

   public TextItem(short x, short y,
   String text, String key, short width, short height,
   short indent, short spacing, Font font, int color) {
      this.x = x;
      this.y = y;
      this.text = text;
      this.key = key;
      this.width = width;
      this.height = height;
      this.indent = indent;
      this.spacing = spacing;
      this.font = font;
      this.color = color;
      hasFont = true;
   }

   public TextItem(short x, short y,
   Image image, String key, short width, short height,
   short indent, short spacing, int color) {
      this.x = x;
      this.y = y;
      this.image = image;
      this.key = key;
      this.width = width;
      this.height = height;
      this.indent = indent;
      this.spacing = spacing;
      this.color = color;
   }

   public boolean equals(Object i) {
      if (i == null) {
         return false;
      }
      TextItem ti = (TextItem) i;
      return hasFont == ti.hasFont &&
         width == ti.width &&
         height == ti.height &&
         indent == ti.indent &&
         spacing == ti.spacing;
   }
}
