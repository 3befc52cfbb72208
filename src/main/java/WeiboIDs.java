/**
 * Holds one post's fields as filled in by Crawler.analyseHtml. toString joins them with commas in
 * the same order as the header Main writes, from ID through to 个人简介. Every toString call
 * increments the shared Main.itemNum, so a second call on the same object gives a new ID and
 * prints the line again.
 */
public class WeiboIDs {
    private String addrname;//地点
    private String posttime;//发送时间
    private int pictureNum;//微博图片数
    private String text;//微博正文
    private String weiboUrl;//微博链接
    private String userUrl;//用户主页
    private String userName;//用户昵称
    private String clientName;
    private String description;//个人简介
    private String gender;//性别
    private boolean isVerfied;
    private String verfyReason;//认证原因
    public void setAddrname(String addrname) {
        this.addrname = addrname;
    }
    public void setVerfied(boolean isVerfied) {
        this.isVerfied = isVerfied;
    }
    public void setVerfyReason(String verfyReason) {
        this.verfyReason = verfyReason;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddrname() {
        return addrname;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }
    public String getPosttime() {
        return posttime;
    }
    public void setPictureNum(int pictureNum) {
        this.pictureNum = pictureNum;
    }
    public int getPictureNum() {
        return pictureNum;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getWeiboUrl() {
        return weiboUrl;
    }

    public void setWeiboUrl(String weiboUrl) {
        this.weiboUrl = weiboUrl;
    }

    public String getClientName() {

        return clientName;
    }

    @Override
    public String toString(){
        // The increment is unsynchronized shared state, and it is the only source of the ID
        // column.
        Main.itemNum++;
        String retString=Main.itemNum+","+this.addrname+","+this.posttime+","+this.userName+","+this.userUrl+","+this.clientName+","+this.text+","+this.weiboUrl+","+this.pictureNum;
        // Boolean.toString gives "true" or "false", and a null string field appears as the text
        // "null".
        retString+=","+Boolean.toString(isVerfied)+","+verfyReason+","+gender+","+description;
        System.out.println(retString);
        return retString;
    }
}
