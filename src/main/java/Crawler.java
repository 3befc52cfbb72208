/*
 * Crawls the posts of place pages from Weibo's mobile JSON API and appends one comma-joined line
 * per post to a shared writer. search pages through one place, calling getContent to fetch a page
 * with the logged-in cookie store and analyseHtml to parse it, write its posts and decide whether
 * to go on. A set of post links, shared by all pages of one place, ends the place as soon as a
 * link comes back twice. Random pauses separate pages and places. getAllElement and strToNum are
 * independent jsoup and string helpers.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Crawler{

    public static void search(CookieStore cookies, String url, BufferedWriter bw) throws IOException{
        // Paging starts at page 2. analyseHtml runs before the limit test, so the last page
        // fetched is 700: at count 700 the page is still fetched and written, then count<700
        // fails.
        int count=2;
        HashSet<String> weibos = new HashSet<String>();
        while (analyseHtml(getContent(cookies,url,count),bw,url,weibos)&&count<700){
            System.out.println("page:");
            System.out.println(count);
            count++;
            try {
                // Math.random()*10 lies in [0,10), so the cast gives 0 to 9 and the pause is 10 to
                // 19 seconds; an interrupt only cuts the pause short and paging goes on.
                int t=((int)(Math.random()*10))+10;
                System.out.println("Wait "+t+ " seconds.");
                Thread.sleep(t*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This is the page that returned false, or 700 if the limit ended the loop.
        System.out.println("End with total try:");
        System.out.println(count);
        try {
            // A longer pause of 20 to 29 seconds runs before returning, so the next place in
            // Main's loop starts after it.
            int t=((int)(Math.random()*10))+20;
            System.out.println("Wait "+t+ " seconds.");
            Thread.sleep(t*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static StringBuffer getContent(CookieStore cookies, String placeUrl, int pageNum)throws IOException {
        //通过cookie登陆状态, 读取某个微博地点页面的内容
        CookieSpecProvider easySpecProvider = (HttpContext context) -> new BrowserCompatSpec() {
            @Override
            public void validate(Cookie cookie, CookieOrigin origin)
                    throws MalformedCookieException {
            }
        };

        Registry<CookieSpecProvider> reg = RegistryBuilder.<CookieSpecProvider>create()
                .register(CookieSpecs.BEST_MATCH,
                        new BestMatchSpecFactory())
                .register(CookieSpecs.BROWSER_COMPATIBILITY,
                        new BrowserCompatSpecFactory())
                .register("mySpec", easySpecProvider)
                .build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setCookieSpec("mySpec")
                .build();

        String placeId=placeUrl.replace("http://weibo.com/p/","");
        // The host can be overridden with the system property weibo.api. The same id fills
        // containerid twice and fid, and pageNum goes last.
        String url=System.getProperty("weibo.api","http://m.weibo.cn")+"/page/pageJson?containerid=";
        url+=placeId;
        url+="&luicode=20000174&containerid=";
        url+=placeId;
        url+="&v_p=11&ext=&fid=";
        url+=placeId;
        url+="&uicode=10000011&page=";
        url+=Integer.toString(pageNum);
        System.out.println(url);
        HttpGet http_get = new HttpGet(url);
        // A new client is built on each call but shares the caller's CookieStore, so cookies set
        // by one response are sent with the next request.
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieSpecRegistry(reg)
                .setDefaultRequestConfig(requestConfig)
                .setDefaultCookieStore(cookies)
                .build();
        HttpResponse response = client.execute(http_get);
        HttpEntity entity = response.getEntity();
        StringBuffer sb = new StringBuffer();
        // With no entity the buffer stays empty, and analyseHtml then stops the place.
        if (null == entity) {
            System.out.println("Error" + http_get.getURI());
        } else {
            InputStream is = entity.getContent();
            // Decodes as UTF-8, the charset of the API's JSON.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str = "";
            try {
                // Each line gets CRLF appended; a read error aborts the request and returns
                // whatever was read up to that point.
                for (str = br.readLine(); str != null; str = br.readLine()) {
                    sb.append(str).append('\r').append('\n');
                }
            } catch (Exception e) {
                http_get.abort();
            }
        }
        client.close();
        return sb;
    }
    /**
     * Returns true to keep paging and false to stop the place. A body that is not JSON continues
     * only if it contains "Time out was reached", and the next page is then fetched, not the same
     * one. An "ok" of 0, or a repeated post link, stops paging. An error in one record skips that
     * record. A structural error, such as a missing "cards" array or an empty one, prints the JSON
     * and returns true.
     */
    public static boolean analyseHtml(StringBuffer html, BufferedWriter bw, String url, HashSet<String> weibos) throws IOException {
        JSONObject json;
        try {
            // An empty body parses to null, which is treated like any other body that is no JSON.
            json = Objects.requireNonNull(JSONObject.parseObject(new String(html)));
        }catch (Exception e){
            e.printStackTrace();
            String str=new String(html);
            System.out.println(str);
            if (str.lastIndexOf("Time out was reached")==-1){
                return false;
            }
            return true;
        }
        try {
            // If "ok" is missing, unboxing the null Integer throws, and the outer catch returns
            // true.
            int okay = json.getInteger("ok");
            if (okay == 0) {
                System.out.println("fuck nothing!");
                return false;
            }

            JSONArray bigList = json.getJSONArray("cards");
            // Only the first card's card_group is read. After this line json holds that card, so
            // the outer catch prints the card, not the whole response.
            json = (JSONObject) bigList.iterator().next();
            bigList = json.getJSONArray("card_group");
            for (Iterator iterator = bigList.iterator(); iterator.hasNext(); ) {
                try {
                    WeiboIDs weiboIds = new WeiboIDs();
                    JSONObject record = (JSONObject) iterator.next();
                    String weiboUrl = record.getString("scheme");
                    System.out.println(weiboUrl);
                    // A repeat returns at once, so any later records in this group are not
                    // written.
                    if (weibos.contains(weiboUrl)) {
                        System.out.println("fuck nothing! repeat");
                        return false;
                    }
                    // The link is recorded before the other fields are read, so a record that
                    // fails further down still counts as seen.
                    weibos.add(weiboUrl);
                    String time = record.getJSONObject("mblog").getString("created_at");
                    String clientName = record.getJSONObject("mblog").getString("source");
                    int pictureNum = record.getJSONObject("mblog").getJSONArray("pic_ids").size();
                    String weiboUsername = record.getJSONObject("mblog").getJSONObject("user").getString("screen_name");
                    String weiboUserUrl = record.getJSONObject("mblog").getJSONObject("user").getString("profile_url");
                    String text = record.getJSONObject("mblog").getString("text");
                    // Jsoup parses the post HTML and keeps only its text, with tags removed and
                    // entities decoded.
                    text = Jsoup.parse(text).text();
                    // The place column holds the place URL given to search, not a value from the
                    // JSON.
                    String place = url;
                    boolean isVerfied = record.getJSONObject("mblog").getJSONObject("user").getBoolean("verified");
                    String verfyReason = record.getJSONObject("mblog").getJSONObject("user").getString("verified_reason");
                    String description = record.getJSONObject("mblog").getJSONObject("user").getString("description");
                    String gender = record.getJSONObject("mblog").getJSONObject("user").getString("gender");

                    weiboIds.setClientName(clientName);
                    weiboIds.setPosttime(time);
                    weiboIds.setText(text);
                    weiboIds.setUserName(weiboUsername);
                    weiboIds.setUserUrl(weiboUserUrl);
                    weiboIds.setPictureNum(pictureNum);
                    weiboIds.setAddrname(place);
                    weiboIds.setDescription(description);
                    weiboIds.setGender(gender);
                    weiboIds.setVerfied(isVerfied);
                    weiboIds.setVerfyReason(verfyReason);
                    weiboIds.setWeiboUrl(weiboUrl);

                    // toString also assigns the running ID; CR and LF become spaces so each post
                    // stays on one line.
                    bw.write(weiboIds.toString().replaceAll("\r|\n", " ") + "\n");
                    // Flushing after each post keeps the lines already written if a later page
                    // fails.
                    bw.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            System.out.println(json.toJSONString());
            return true;
        }
    }

    /**
     * Copies the elements that carry the given class into a new list.
     */
    public static List<Element> getAllElement(Document doc, String classname){
        List<Element> resultList=new ArrayList<Element>();
        Elements elems=doc.getElementsByClass(classname);
        if(elems==null){
            return null;
        }
        for(Element element:elems){
            resultList.add(element);
        }
        return resultList;
    }
    public static String strToNum(String str){
        str=str.trim();
        String str2="";
        if (str != null && !"".equals(str)) {
            for (int i = 0; i < str.length(); i++) {
                // Keeps only ASCII digits 0 to 9, so " 1,234 赞" gives "1234"; input with no digits
                // gives "".
                if (str.charAt(i) >= 48 && str.charAt(i) <= 57) {
                    str2 += str.charAt(i);
                }
            }
        }
        return str2;
    }
}
