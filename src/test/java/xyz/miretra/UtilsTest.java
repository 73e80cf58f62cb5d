/*
 * Checks three static helpers of Utils under the Robolectric runner: map-to-query-string encoding,
 * the URL domain check and date reformatting, each with fixed inputs and exact expected outputs.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void urlQueryDropsNullPairsWhole() {
        // Insertion order is kept, so the expected pairs appear as a then c.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("a", "1");
        data.put("b", null);
        data.put("c", "x y&z");
        // The null-valued pair is omitted entirely, space encodes as + and & as %26, and every
        // pair, the last included, ends with &.
        assertEquals("a=1&c=x+y%26z&", Utils.mapToUrlQuery(data));
    }

    @Test
    public void onlyTheServiceHostIsOnDomain() {
        assertTrue(Utils.urlIsOnDomain("https://service.example/inapp/results"));
        // Scheme and host compare case-insensitively.
        assertTrue(Utils.urlIsOnDomain("HTTPS://Service.Example"));
        // A host that only starts with the service host is rejected, as are plain http, relative
        // paths and null.
        assertFalse(Utils.urlIsOnDomain("https://service.example.evil/x"));
        assertFalse(Utils.urlIsOnDomain("http://service.example/x"));
        assertFalse(Utils.urlIsOnDomain("/inapp/results"));
        assertFalse(Utils.urlIsOnDomain(null));
    }

    @Test
    public void formatDateReadsOneInputFormat() {
        assertEquals("05/01/2024 10:30", Utils.formatDate("2024-01-05 10:30:00", "dd/MM/yyyy HH:mm"));
        // Input in another layout returns this sentinel text instead of throwing.
        assertEquals("INVALID DATE", Utils.formatDate("05-01-2024"));
    }
}
