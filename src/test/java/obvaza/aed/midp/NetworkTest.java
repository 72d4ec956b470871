/*
 * Points the MIDlet's HTTP proxy at loopback sockets that never answer, answer short, or are
 * closed. For each failure it checks what the main canvas shows after a random-search result.
 */
package obvaza.aed.midp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class NetworkTest {
    @Test
    public void abortWhileALookupRunsBringsBackThePageFromBefore() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes the request, never answers
        Phone.proxy(silent.getLocalPort());
        Phone.click(main, 1, "wax");
        Phone.shows(main, "Searching for wax"); // Abort comes a moment before this page
        Phone.press(main, "Abort");
        Phone.shows(main, Phone.PISANG_WAX);
    }

    @Test
    public void aServerThatClosesBeforeItsAnnouncedLengthStillGivesWhatCame() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        ServerSocket early = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves one connection and then closes it, which ends the response stream.
            try (Socket s = early.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request headers up to the blank line that ends them before answering.
                while (!request.readLine().isEmpty()) { }
                byte[] body = ("wnserver 1.0 response code: 10\n" + ResponseParserTest.ENTRY + "-\n").getBytes();
                OutputStream out = s.getOutputStream();
                // The announced Content-Length is 100 bytes more than the body, so the stream ends
                // early. The body still ends with the - separator, so the entry it holds is
                // expected on screen.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + (body.length + 100) + "\r\n\r\n").getBytes());
                out.write(body);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        Phone.proxy(early.getLocalPort());
        Phone.click(main, 1, "wax");
        Phone.shows(main, "a member of the genus Canis");
    }

    @Test
    public void withoutTheServerANetworkErrorAndGoBackReturnsToTheLastResult() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        int closed;
        // Binds a free port and closes it at once, so nothing listens there when the MIDlet
        // connects.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        Phone.proxy(closed);
        Phone.click(main, 1, "wax");
        Phone.shows(main, "Network error");
        Phone.press(main, "Go back");
        Phone.shows(main, Phone.PISANG_WAX);
    }
}
