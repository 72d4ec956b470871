/*
 * Fetches a URL with an HTTP GET and returns the body as a string, capped at 2048 bytes on memory
 * tier 0 and 3072 on tier 1. With a known content length it reads into one byte block; otherwise
 * it reads one byte at a time. If a read fails after some bytes arrived, the partial data is
 * returned. Cancel makes a read loop return null, and the stream and connection are closed on
 * every exit.
 */
package obvaza.aed.midp;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher {
   private boolean cancelled;

   public HttpFetcher() {
   }

   //Cancels the current fetch
   public final void cancel() {
      cancelled = true;
   }

   public final String fetchUrl(String strUrl) throws Exception {
         HttpConnection con = null;
         InputStream in = null;
         try {
            // SETUP AND CONNECT
            con = (HttpConnection)Connector.open(strUrl);
            con.setRequestMethod(HttpConnection.GET);
            con.setRequestProperty("User-Agent",
               "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            con.setRequestProperty("Content-Language", "en-US");
            con.setRequestProperty("Accept", "text/plain");
            // DETERMINE LENGTH
            int length = (int)con.getLength();
            in = con.openInputStream();

            if (length != -1) {
               // READ EXACT LENGTH AS BLOCK
               if (AEDWireless.detectMemoryTier() == 0 && length > 2048) {
                  // The block is cut to the cap and the rest of the body is left unread; tiers
                  // above 1 allocate the full announced length.
                  length = 2048;
               }
               else if (AEDWireless.detectMemoryTier() == 1 && length > 3072) {
                  length = 3072;
               }
               byte[] data = null;
               int pos = 0;
               try {
                  data = new byte[length];
                  while (pos < length) {
                     if (cancelled) {
                        return null;
                     }
                     int l = in.read(data, pos, length - pos);
                     if (l < 0) {
                        break; // closed before the announced length: keep what came
                     }
                     pos += l;
                  }
                  // Bytes are decoded with the platform default encoding.
                  return new String(data, 0, pos);
               } catch (Exception e) {
                  // If some bytes were read before the failure they are returned; otherwise the
                  // exception propagates.
                  if (pos > 0) {
                     return new String(data, 0, pos);
                  }
                  throw e;
               }
            } else {
               // READ BY 1 BYTE INTO STRINGBUFFER
               int maxbytes = 0;

               if (AEDWireless.detectMemoryTier() == 0) {
                  maxbytes = 2048;
               }
               else if (AEDWireless.detectMemoryTier() == 1) {
                  maxbytes = 3072;
               }
               else {
                  maxbytes = Integer.MAX_VALUE;
               }
               StringBuffer b = null;
               int counter = 0;
               try {
                  int c;
                  b = new StringBuffer(512);
                  while ((c = in.read()) != -1) {
                     if (cancelled) {
                        return null;
                     }
                     // Each byte becomes one char, so multi-byte characters are not combined.
                     b.append((char)c);
                     counter++;
                     // On tiers above 1 the limit is Integer.MAX_VALUE, so reading runs until end
                     // of stream.
                     if (maxbytes == counter) {
                        break;
                     }
                  }
                  return b.toString();
               } catch (Exception e) {
                  if (b.length() > 0) {
                     return b.toString();
                  }
                  throw e;
               }
            }
         } finally {
            try {
               if (in != null) {
                  in.close();
               }
            } catch (Exception e) { }
            try {
               if (con != null) {
                  con.close();
               }
            } catch (Exception e) { }
         }
   }
}
