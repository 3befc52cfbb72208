//登录初次步骤响应实体
public class PreLoginInfo {
    /**
     * Public fields only, with no constructor or methods, so each field holds its type's default
     * until assigned.
     */
    public long servertime;
    public String nonce;
    public String pubkey;
    public String pcid;
    public int retcode;
    public String rsakv;
}
