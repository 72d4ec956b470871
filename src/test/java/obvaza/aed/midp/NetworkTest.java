package obvaza.aed.midp;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class NetworkTest {
    @Test
    public void abortWhileALookupRunsBringsBackThePageFromBefore() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes the request, never answers
        Phone.proxy(silent.getLocalPort());
        Phone.click(main, 1, "wax");
        Phone.waitFor("Abort", () -> Phone.commands(main).contains("Abort"));
        Phone.press(main, "Abort");
        Phone.shows(main, Phone.PISANG_WAX);
    }

    @Test
    public void withoutTheServerANetworkErrorAndGoBackReturnsToTheLastResult() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        int closed;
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
