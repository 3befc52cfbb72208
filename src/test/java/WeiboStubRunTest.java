import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log in and crawl through the stand-in of stubs/, started here on a free port. Surefire runs the
 * tests in target/work, so Main's 1.csv and place/ are the test's own.
 */
public class WeiboStubRunTest {

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WeiboStub.main(new String[]{Integer.toString(port), System.getProperty("basedir") + "/stubs/posts.tsv"});
        System.setProperty("weibo.login", "http://127.0.0.1:" + port);
        System.setProperty("weibo.api", "http://127.0.0.1:" + port);
    }

    private static boolean hasSub(CookieStore cookies) {
        for (Cookie cookie : cookies.getCookies()) {
            if ("SUB".equals(cookie.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginGivesSessionCookieAndRefusesEmptyPassword() throws Exception {
        assertTrue(hasSub(WeiboLogin.getLoginStatus("user@mail.example", "secret")));
        assertFalse(hasSub(WeiboLogin.getLoginStatus("user@mail.example", "")));
    }

    @Test
    public void mainCrawlsThePlacesAfterStartNum() throws Exception {
        File out = new File("place/1.csv");
        out.delete();
        Files.write(new File("1.csv").toPath(), ("http://weibo.com/p/100101B2094655D665A0FE4A9A\n"
                + "http://weibo.com/p/100101B2094757D16DA6FD4A9C\n").getBytes(StandardCharsets.UTF_8));
        Main.main(new String[]{"1"});
        List<String> rows = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("ID,"));
        for (String row : rows.subList(1, rows.size())) {
            String[] columns = row.split(",", -1);
            assertEquals(13, columns.length);
            assertEquals("http://weibo.com/p/100101B2094757D16DA6FD4A9C", columns[1]);
        }
        assertEquals("http://m.weibo.cn/status/4700000000000015", rows.get(3).split(",")[7]);
        assertEquals("楼太高了 爬得腿软", rows.get(3).split(",")[6]);
    }
}
