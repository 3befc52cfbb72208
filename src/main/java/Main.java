/*
 * Logs in once, reads place URLs from the first column of 1.csv, and crawls them in order into
 * ./place/1.csv as UTF-8. One writer and one cookie store are shared by every place. Places before
 * index args[0] are skipped.
 */
import com.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;

public class Main {
    public static int itemNum=0;
    public static void main(String[] args) throws IOException {
        //爬虫
        int startNum=Integer.parseInt(args[0]);
        int count=0;
        String username = "user@mail.example";
        String password= "YOUR_PASSWORD";

        CookieStore cookies = WeiboLogin.getLoginStatus(username, password);
        File dirfile = new File("./place");
        if(!dirfile.exists()&&!dirfile.isDirectory())
        {
            System.out.println("//不存在,正在创建");
            dirfile.mkdir();
        }else
        {
            System.out.println("//目录存在");
        }

        //读取要爬取的地点链接表
        List<String> urls = new ArrayList<String>();
        CSVReader reader = new CSVReader(new FileReader("1.csv"));
        String[] nextLine;
        while ((nextLine = reader.readNext()) != null) {
            // Every row contributes its first column, including any header row.
            urls.add(nextLine[0]);
        }
        reader.close();
        //爬取对应地点的微博并导出成csv
        File file =new File("./place/"+"1.csv");
        if(!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Append mode keeps earlier runs, and the header line below is written again on each run.
        FileOutputStream fos = new FileOutputStream(file,true);
        OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
        BufferedWriter bw = new BufferedWriter(osw);
        bw.write("ID"+","+"地点"+","+"发送时间"+","+"用户昵称"+","+"用户主页"+","+"客户端"+","+"微博正文"+","+"微博链接"+","+"图片数"+","+"是否认证"+","+"认证原因"+","+"性别"+","+"个人简介"+"\n");
        for(String url:urls){
            if(count>=startNum) {
                System.out.println("damn");
                Crawler.search(cookies,url,bw);
            }
            count++;
        }
        // IDs therefore count from 1 across all places of one run.
        itemNum=0;
        bw.close();
        osw.close();
        fos.close();
    }
}
