/*
 * Splits a string into tokens at delimiter characters. hasMoreTokens records where the next token
 * starts, so the following nextToken can reuse that position. When delimiters are returned, each
 * one comes back as its own one-character token.
 */
package obvaza.aed.midp;

public class Tokenizer {
   private int position;
   private int tokenEnd = -1;
   private int length;
   private String text;
   private String delimiters;
   private boolean returnDelimiters;
   private boolean delimsChanged = false;
   private char maxDelimiter;

   /**
    * A character above the largest delimiter cannot be a delimiter, which lets the scans skip
    * indexOf for most characters.
    */
   private void updateMaxDelimiter() {
      if (delimiters == null) {
         maxDelimiter = 0;
         return;
      }
      char r = 0;
      for (int i = 0; i < delimiters.length(); i++) {
         char c = delimiters.charAt(i);
         if (r < c) {
            r = c;
         }
      }
      maxDelimiter = r;
   }

   public Tokenizer(String text, String delimiters, boolean ret) {
      position = 0;
      this.text = text;
      // Text must not be null, or length() throws.
      length = text.length();
      this.delimiters = delimiters;
      returnDelimiters = ret;
      updateMaxDelimiter();
   }

   public Tokenizer(String text, String delimiters) {
      this(text, delimiters, false);
   }

   public Tokenizer(String text) {
      this(text, " \t\n\r\f", false);
   }

   private int skipDelimiters(int startPos) {
      if (delimiters == null) {
         throw new NullPointerException();
      }

      int position = startPos;
      // When returnDelimiters is set nothing is skipped, because delimiters are then tokens
      // themselves.
      while (!returnDelimiters && position < length) {
         char c = text.charAt(position);
         if (c > maxDelimiter || delimiters.indexOf(c) < 0) {
            break;
         }
         position++;
      }
      return position;
   }

   private int scanToken(int startPos) {
      int position = startPos;
      while (position < length) {
         char c = text.charAt(position);
         if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) {
            break;
         }
         position++;
      }
      // An empty scan means the start is a delimiter, so that one character becomes the token;
      // "a,b" with "," gives "a", ",", "b".
      if (returnDelimiters && startPos == position) {
         char c = text.charAt(position);
         if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) {
            position++;
         }
      }
      return position;
   }

   public boolean hasMoreTokens() {
      tokenEnd = skipDelimiters(position);
      return (tokenEnd < length);
   }

   public String nextToken() {
      // The recorded position is discarded after nextToken(String), because it was found with the
      // old delimiters.
      position = (tokenEnd >= 0 && !delimsChanged) ?
         tokenEnd : skipDelimiters(position);
      delimsChanged = false;
      tokenEnd = -1;

      if ((position >= length)) {
      }

      int start = position;
      position = scanToken(position);
      return (text.substring(start, position));
   }

   public String nextToken(String delim) {
      // The new delimiters stay in effect for all later calls.
      delimiters = delim;
      delimsChanged = true;
      updateMaxDelimiter();
      return nextToken();
   }

   public Object nextElement() {
      return nextToken();
   }
}
