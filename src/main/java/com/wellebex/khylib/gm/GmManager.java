/*
 * Bridges an H5 page to the GmSdk certificate operations and reports each outcome by calling a
 * named JavaScript function through KhyHandle. certGm dispatches on the bean's status: 1 starts
 * SDK initialisation, 2 issues or applies for a certificate, 3 checks whether one exists, and 4
 * and 5 sign plain text. The SDK answers asynchronously through one shared GmListener, keyed by
 * tag. Tag 100 chains into the existence check and tag 200 into the certificate application, while
 * tags 300, 500 and 600 end in a JavaScript call. Static helpers also expose the SDK version and
 * GM HTTPS get and post requests.
 */
package com.wellebex.khylib.gm;

import android.content.Context;

import com.wellebex.khy.gm.GmHttps;
import com.wellebex.khy.gm.GmListener;
import com.wellebex.khy.gm.GmSdk;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.utils.BeanUtils;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.StringUitl;
import com.wellebex.khylib.utils.WriteLogFile;

import java.util.Map;

public class GmManager {

    /**
     * Cleared at the start of every SDK result; nothing in this class ever sets it to true.
     */
    public boolean checkBtn = false;
    public GmSdk gmSdk = null;
    public KhyHandle khyHandle;
    /**
     * Created lazily by the first certGm call and reused afterwards. checkCertExist and initGM
     * depend on it being set first.
     */
    public GmListener listener;

    /**
     * The context is only used to build the SDK instance; khyHandle is kept for JavaScript
     * callbacks.
     */
    public GmManager(Context context,KhyHandle khyHandle){
        gmSdk = new GmSdk(context);
        this.khyHandle = khyHandle;
    }

    /**获取国密版本*/
    public static String getGmVersion(){
        // Any SDK failure, a missing native library too, yields an empty string, so callers never see an exception.
        try {
            return GmSdk.getVersion();
        }catch (Throwable e){
            return "";
        }
    }

    /** GM https Get请求 */
    public static Map<String,Object> sendHttpGet(Context context,String url){
        // Passes false with a null body, so the request is sent as a GET.
        return GmHttps.getInstance(context).sendHttp(url,false,null);
    }

    public static Map<String,Object> sendHttpPost(Context context,String url,String postData){
        return GmHttps.getInstance(context).sendHttp(url,true,postData);
    }

    /**
     * With a null bean, the call only writes a log line and then returns.
     */
    public  void certGm(GMBean bean){
        if(bean == null){
            WriteLogFile.witeLog("国密参数对象为空");
            return;
        }

        if(listener == null){
            // The listener is built once, so every later result reads the callback, status and
            // user name from the bean given on that first call.
            listener = new GmListener() {
                @Override
                public void handleResult(int tag, Map<String, Object> resMap) {
                    checkBtn = false;

                    WriteLogFile.witeLog("handleResult: 国密回调结果："+ resMap.toString());

                    /* 是否有错误信息 */
                    int errorNo = BeanUtils.getMapIntValue("errorNo",resMap);
                    String errorInfo = BeanUtils.getMapStringValue("errorInfo",resMap);


                    //调用H5的方法名
                    String callback = bean.getCallback();
                    String status = bean.getStatus();
                    //错误信息 直接回调 H5即可
                    if(errorNo != 0){
                        // Any non-zero errorNo is reported with that code and the error text, and
                        // the tag switch is skipped. For example, status "1" with errorNo -1 calls
                        // callback('1','-1','…').
                        khyHandle.callJSFunc(callback+"("+"'"+escapeJs(status)+"','"+errorNo+"','"+escapeJs(errorInfo)+"'"+")");
                        return;
                    }

                    /* 标识 */
                    switch (tag){
                        // Reached after initGM succeeds. A user without a certificate is then
                        // answered directly with tag 600 and error code 1.
                        case 100:
                            //初始化完成 判断证书是否存在
                            checkCertExist(bean.getUserName());

                            break;
                        case 200:
                            //证书签发完成 申请证书 得到私钥
                            gmSdk.applyGMCert(300,bean.getUserName(),bean.getRealName(),bean.getUserName().substring(5),bean.getPassword());

                            break;
                        case 300:
                            //返回双证证书 和链；
                            String certChain = BeanUtils.getMap2Json(gmSdk.getCert(bean.getUserName()));
                            // The certificate map from the SDK is turned into JSON and sent as the
                            // payload with code '0'.
                            khyHandle.callJSFunc(callback+"("+"'"+escapeJs(status)+"','0','"+escapeJs(certChain)+"'"+")");
                            break;
                        case 500:
                            //调用H5方法 国密登录和交易时签名信息
                            String signValue =BeanUtils.getMapStringValue("signValue",resMap);

                            // Used for both login (4) and signing (5), since both go through
                            // signGM with tag 500.
                            khyHandle.callJSFunc(callback+"("+"'"+escapeJs(status)+"','0','"+escapeJs(signValue)+"'"+")");
                            break;
                        case 600:
                            // Reports success with an empty payload when the SDK's existence check
                            // ends without an error.
                            khyHandle.callJSFunc(callback+"("+"'"+escapeJs(status)+"','0',''"+")");
                            break;
                        default:
                            WriteLogFile.witeLog("gmCert: 证书码错误");
                            break;
                    }
                }
            };
            // Registered only when the listener is first created.
            gmSdk.setGMListener(listener);
        }

        // Any status outside "1" to "5" causes no SDK call and no callback.
        String status = bean.getStatus();
        //1:初始化国密 2:证书签发 3:判断证书是否存在 4:证书登陆 5:证书签名
        if("1".equals(status)){
            //初始化国密
            initGM(bean.getmAuthUrl(), bean.getAppId(),bean.getAppSecret(),bean.getBase64HttpsTrustCert());

        }else if ("2".equals(status)){
            //证书签发
            if(!gmSdk.checkSignUserGM(bean.getUserName())){
                //证书不存在 签发证书
                gmSdk.signUserGMCert(200,bean.getUserName(),bean.getSignCode());

            }else {
                //证书存在 申请证书 得到私钥
                gmSdk.applyGMCert(300,bean.getUserName(),bean.getRealName(),bean.getUserName().substring(5),bean.getPassword());

            }
        }else if("3".equals(status)){
            // The same path runs after initialisation finishes (tag 100).
            checkCertExist(bean.getUserName());

        }else if("4".equals(status) || "5".equals(status)){
            //证书登陆  4:证书登陆 5:证书签名
            gmSdk.signGM(500,bean.getUserName(),bean.getPassword(),bean.getPlainText());
        }


    }

    /**
     * 国密- 判断证书是否存在
     * */
    public void checkCertExist(String userName){
        // A missing local certificate never reaches the SDK check. The listener gets tag 600 with
        // errorNo 1, so the page receives code '1'.
        if(!gmSdk.checkSignUserGM(userName)){
            listener.handleResult(600, BeanUtils.getResMap(1,"证书不存在"));

        }else {
            // The SDK reports back asynchronously under tag 600.
            gmSdk.checkCertExist(600,userName);
        }

    }


    /**
     * Needs the listener from certGm, because every validation failure is reported through it with
     * tag 100 and errorNo -1.
     */
    public void initGM(String mAuthUrl , String appId , String appSecret , String base64HttpsTrustCert){
        if(listener == null){
            WriteLogFile.witeLog("Init监听为空");
            return;
        }

        //验证服务器地址 不能为空
        if(StringUitl.isBlank(mAuthUrl)){
            listener.handleResult(100, BeanUtils.getResMap(-1,"服务器地址不能为空"));
            return ;
        }
        String[] address = mAuthUrl.split("://");
        // The host keeps any port. In the example above the host is "h:8443", and an input without
        // "://" gives an empty host.
        String host = address.length > 1 ? address[1].split("/")[0] : "";
        String base64HttpsCert = null;
        //如果为https还需要读取证书 并进行base64编码
        if("https".equalsIgnoreCase(address[0])){
            // Only an https scheme (any letter case) loads the trust certificate; for other
            // schemes, null is passed to the SDK.
            base64HttpsCert = FileUtils.getCertBase64(base64HttpsTrustCert);
        }
        // Rejects an empty host, or an https URL whose certificate could not be read. Both cases
        // reuse the same error text.
        if(StringUitl.isBlank(host) || ("https".equalsIgnoreCase(address[0])&&StringUitl.isBlank(base64HttpsCert))){
            listener.handleResult(100, BeanUtils.getResMap(-1,"服务器地址不能为空"));
            return ;
        }
        // On success, the SDK answers with tag 100, which then leads to checkCertExist.
        gmSdk.initGM(100,host,appId, appSecret ,base64HttpsCert);
    }
    private static String escapeJs(String value){
        // A null value becomes the text "null" instead of throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            switch (c){
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Exposes checkBtn for code outside this class.
     */
    public boolean isCheckBtn() {
        return checkBtn;
    }

    public void setCheckBtn(boolean checkBtn) {
        this.checkBtn = checkBtn;
    }



}
