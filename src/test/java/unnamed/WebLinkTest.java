/*
 * Tests the menu's web link (item 5) twice through Phone. First, URL requests are refused: the
 * test expects a page that lists the address and a return to the menu on the right soft key. Then
 * requests are accepted, and the test expects the game thread to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Job 8: the web link asks the phone to open SiteURL; if it cannot, a page shows the address. */
public class WebLinkTest {

    @Test
    public void webLinkAndFailurePage() {
        Phone.toMenu();
        Phone.refuseUrls = true;
        Phone.pick(5);
        Phone.waitUntil("failure page", () -> Phone.is("menuMode", 2));
        assertEquals("asked for SiteURL", Arrays.asList("http://localhost/"), Phone.urls);
        String page = String.join(" ", (String[]) Phone.get("menuItems"));
        assertTrue("page shows the address: " + page, page.contains("http://localhost/"));
        Phone.key(Phone.RSOFT);
        Phone.waitMenu();

        Phone.refuseUrls = false;
        Phone.pick(5);
        Phone.waitUntil("game closed for the browser", () -> !((Thread) Phone.get("gameThread")).isAlive());
        // Phone.urls keeps every request made, so the refused one plus the accepted one gives two.
        assertEquals(2, Phone.urls.size());
    }
}
