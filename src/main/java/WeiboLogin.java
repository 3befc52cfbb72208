import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WeiboLogin {

    /**
     * Signs in through the sign-in service at the "weibo.login" setting and returns the cookie
     * store of that session. A refused login is printed and its store returned as it is.
     */
    public static CookieStore getLoginStatus(String username, String password) throws IOException {
        //登录微博, 返回带有登录状态的cookie
        String loginUrl = System.getProperty("weibo.login", "http://login.sina.com.cn");
        CookieStore cookies = new BasicCookieStore();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
            //第一步: 预登录, 取得servertime, nonce和RSA公钥
            String su = Base64.getEncoder().encodeToString(URLEncoder.encode(username, "UTF-8").getBytes("UTF-8"));
            String preLogin = EntityUtils.toString(client.execute(new HttpGet(loginUrl
                    + "/sso/prelogin.php?entry=weibo&callback=sinaSSOController.preloginCallBack&su="
                    + URLEncoder.encode(su, "UTF-8") + "&rsakt=mod&client=ssologin.js(v1.4.18)")).getEntity(), "UTF-8");
            PreLoginInfo info = JSON.parseObject(
                    preLogin.substring(preLogin.indexOf('(') + 1, preLogin.lastIndexOf(')')), PreLoginInfo.class);

            //第二步: 用公钥加密密码
            String sp;
            try {
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(info.pubkey, 16), BigInteger.valueOf(65537));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
                byte[] encrypted = cipher.doFinal((info.servertime + "\t" + info.nonce + "\n" + password).getBytes("UTF-8"));
                sp = String.format("%0" + encrypted.length * 2 + "x", new BigInteger(1, encrypted));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }

            //第三步: 登录
            String[] fields = {"entry", "weibo", "gateway", "1", "savestate", "7", "useticket", "1", "su", su,
                    "service", "miniblog", "servertime", Long.toString(info.servertime), "nonce", info.nonce,
                    "pwencode", "rsa2", "rsakv", info.rsakv, "sp", sp, "encoding", "UTF-8", "returntype", "TEXT"};
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (int i = 0; i < fields.length; i += 2) {
                form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
            }
            HttpPost post = new HttpPost(loginUrl + "/sso/login.php?client=ssologin.js(v1.4.18)");
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            JSONObject result = JSON.parseObject(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
            if (!"0".equals(result.getString("retcode"))) {
                System.out.println("Login failed: " + result.getString("retcode") + " " + result.getString("reason"));
                return cookies;
            }

            //第四步: 访问跨域链接, 取得站点的登录cookie
            JSONArray urls = result.getJSONArray("crossDomainUrlList");
            for (int i = 0; i < urls.size(); i++) {
                EntityUtils.consume(client.execute(new HttpGet(urls.getString(i))).getEntity());
            }
            System.out.println("Login: " + result.getString("nick"));
        }
        return cookies;
    }
}
