package cn.com.brivotia.mobile.android.result;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an SDK operation: a result code and a description. A Result built from a code alone
 * takes the code's description from the table below.
 */
@Keep
public class Result {

    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        DESCRIPTIONS.put("000000", "操作成功");
        DESCRIPTIONS.put("IE1002", "生成P10失败");
        DESCRIPTIONS.put("IE1003", "导入证书失败");
        DESCRIPTIONS.put("IE1004", "写入种子失败");
        DESCRIPTIONS.put("IE1005", "证书不存在");
        DESCRIPTIONS.put("IE1007", "签名失败");
        DESCRIPTIONS.put("IE1008", "JSON数据解析失败");
        DESCRIPTIONS.put("IE1010", "PIN码错误");
        DESCRIPTIONS.put("IE1012", "修改PIN码失败");
        DESCRIPTIONS.put("IE1013", "参数不合法");
        DESCRIPTIONS.put("IE1015", "文件读写失败");
        DESCRIPTIONS.put("IE1017", "没有可用的更新");
        DESCRIPTIONS.put("IE1019", "在线初始化失败");
        DESCRIPTIONS.put("IE1021", "制作签名信封失败");
        DESCRIPTIONS.put("IE1022", "证书未下载");
        DESCRIPTIONS.put("IE1023", "证书可用");
        DESCRIPTIONS.put("IE1024", "证书已冻结");
        DESCRIPTIONS.put("IE1025", "证书已注销");
        DESCRIPTIONS.put("IE1026", "用户签约失败");
        DESCRIPTIONS.put("IE1027", "锁定用户失败");
        DESCRIPTIONS.put("IE1028", "申请证书失败");
        DESCRIPTIONS.put("IE1029", "获取状态失败");
        DESCRIPTIONS.put("IE1030", "获取种子失败");
        DESCRIPTIONS.put("IE1031", "上传PDF失败");
        DESCRIPTIONS.put("IE1032", "上传签章图片失败");
        DESCRIPTIONS.put("IE1033", "下载签章失败");
        DESCRIPTIONS.put("IE1034", "下载PDF失败");
        DESCRIPTIONS.put("IE1035", "PDF签名失败");
        DESCRIPTIONS.put("IE1036", "扫码登录失败");
        DESCRIPTIONS.put("IE1037", "绑定PC失败");
        DESCRIPTIONS.put("IE1039", "获取推送ID失败");
        DESCRIPTIONS.put("IE1040", "获取PC列表失败");
        DESCRIPTIONS.put("IE1041", "获取应用版本失败");
        DESCRIPTIONS.put("IE1042", "在线验签失败");
        DESCRIPTIONS.put("IE1043", "设备注册失败");
        DESCRIPTIONS.put("IE1044", "验证PIN码时发生错误");
        DESCRIPTIONS.put("IE1045", "用户已被锁定");
        DESCRIPTIONS.put("IE1046", "生成OTP失败");
        DESCRIPTIONS.put("IE1047", "错误的算法");
        DESCRIPTIONS.put("IE1048", "错误的响应数据");
        DESCRIPTIONS.put("IE1049", "获取用户状态失败");
        DESCRIPTIONS.put("IE1051", "签章图片过大");
        DESCRIPTIONS.put("IE1052", "PDF文件过大");
        DESCRIPTIONS.put("IE1055", "证书或令牌功能未开通");
        DESCRIPTIONS.put("IE1056", "加解密功能未开通");
        DESCRIPTIONS.put("IE1057", "缺少存储权限");
    }

    private String resultID;

    private String resultDesc;

    public Result(String resultID) {
        this(resultID, DESCRIPTIONS.get(resultID));
    }

    public Result(String resultID, String resultDesc) {
        this.resultID = resultID;
        this.resultDesc = resultDesc;
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    @Override
    public String toString() {
        return "{" + resultID + "}" + resultDesc;
    }

    @Keep
    public interface ResultListener {
        void handleResult(Result result);
    }
}
