/*
 * Positioned text or image with a page, index, key, color and a left/top/right/bottom box. The
 * text constructor sets hasFont, and the image constructor leaves it false.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextItem {
   public String key;
   public short page, index;
   public short left, top;
   public short right, bottom;
   public Font font;
   public Image image;
   public int color;
   public boolean hasFont = false;
   public String text;

   public TextItem(short page, short index,
   String text, String key, short left, short top,
   short right, short bottom, Font font, int color) {
      this.page = page;
      this.index = index;
      this.text = text;
      this.key = key;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.font = font;
      this.color = color;
      hasFont = true;
   }

   public TextItem(short page, short index,
   Image image, String key, short left, short top,
   short right, short bottom, int color) {
      this.page = page;
      this.index = index;
      this.image = image;
      this.key = key;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.color = color;
   }

   /**
    * Equality looks only at the item kind and the box, ignoring text, image, key, page and index.
    * A non-null argument that is not a TextItem throws ClassCastException.
    */
   public boolean equals(Object i) {
      if (i == null) {
         return false;
      }
      TextItem ti = (TextItem) i;
      return hasFont == ti.hasFont &&
         left == ti.left &&
         top == ti.top &&
         right == ti.right &&
         bottom == ti.bottom;
   }
}
