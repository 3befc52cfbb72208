import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.junit.Test;

public class CrawlerTest {
    private final StringWriter out = new StringWriter();

    private static String card(String scheme) {
        return "{\"scheme\":\"" + scheme + "\",\"mblog\":{\"created_at\":\"12-01 08:15\",\"source\":\"Android\","
                + "\"pic_ids\":[\"a\",\"b\"],\"text\":\"<b>hi</b> there\",\"user\":{\"screen_name\":\"cat\","
                + "\"profile_url\":\"http://m.weibo.cn/u/1\",\"verified\":true,\"verified_reason\":\"guide\","
                + "\"description\":\"about\",\"gender\":\"f\"}}}";
    }

    private boolean analyse(String body) throws Exception {
        return Crawler.analyseHtml(new StringBuffer(body), new BufferedWriter(out), "place", new HashSet<String>());
    }

    private String[] rows() {
        return out.toString().isEmpty() ? new String[0] : out.toString().split("\n");
    }

    private static String page(String... cards) {
        return "{\"ok\":1,\"cards\":[{\"card_group\":[" + String.join(",", cards) + "]}]}";
    }

    @Test
    public void analyseHtmlWritesARowPerPostAndSkipsMalformedOnes() throws Exception {
        assertTrue(analyse(page(card("s1"), "{\"scheme\":\"s2\"}", card("s3"))));
        String[] rows = rows();
        assertEquals(2, rows.length);
        assertEquals("place,12-01 08:15,cat,http://m.weibo.cn/u/1,Android,hi there,s1,2,true,guide,f,about",
                rows[0].substring(rows[0].indexOf(',') + 1));
        assertTrue(rows[1].contains(",s3,"));
    }

    @Test
    public void analyseHtmlStopsOnOkZeroAndOnARepeatedPost() throws Exception {
        assertFalse(analyse("{\"ok\":0,\"msg\":\"nothing\"}"));
        assertFalse(analyse(page(card("s1"), card("s2"), card("s1"), card("s4"))));
        assertEquals(2, rows().length);
    }

    @Test
    public void analyseHtmlOnABodyThatIsNoJsonGoesOnOnlyForTimeOut() throws Exception {
        assertFalse(analyse("<html>error</html>"));
        assertFalse(analyse(""));
        assertTrue(analyse("<html>Time out was reached</html>"));
        assertEquals(0, rows().length);
    }

    @Test
    public void strToNumKeepsDigitsAndGetAllElementListsOneClass() {
        assertEquals("12301234", Crawler.strToNum("12:30 阅读 1,234"));
        assertEquals(2, Crawler.getAllElement(Jsoup.parse("<p class=x>a</p><i class=x>b</i><p>c</p>"), "x").size());
    }
}
