/*
 * Shows how long remains until account opening is allowed, counting down from an interval passed
 * in the launch intent, and meanwhile lets the user register a phone number. The remaining seconds
 * live in the shared field time: initData sets it, HintCountDownTimer rewrites it each second and
 * refreshUI redraws the text from it. Registration takes two steps: an image code unlocks an SMS
 * code request, and the SMS code is then submitted; both network callbacks switch to the UI thread
 * before showing results. When the countdown ends, the account-opening page opens at once if the
 * app is in the foreground, otherwise on the next onResume.
 */
package com.cymevex.qhkh.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cymevex.qhkh.R;
import com.cymevex.qhkh.gmasapi.FuturesApi;
import com.cymevex.qhkh.model.IntevalTime;
import com.cymevex.qhkh.supportlib.listener.BitmapCallBack;
import com.cymevex.qhkh.supportlib.listener.CommonCallBack;
import com.cymevex.qhkh.supportlib.util.ToastUtil;
import com.cymevex.qhkh.supportlib.util.Tools;
import com.cymevex.qhkh.supportlib.widget.dialog.CustomDialog;

import java.util.List;

/**
 * Each of the three clickable views is routed through the single onClick handler by its view id.
 */
public class KaiHuTimeHintActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView tv_hint_time;
    private TextView tv_times;
    private EditText et_phone;
    private EditText et_img_code;
    private ImageView img_code;
    private EditText et_msg_code;
    private Button btn_msg_code;
    private Button btn_confirm;


    private int days = 0; //剩余开户天数
    private int hours = 0; //剩余开户小时数
    private int minutes = 0; //剩余开户分钟数
    private int seconds = 0; //剩余开户秒数
    private boolean needToSwitchKaiHuPage = false; //开户时间到了后，是否需要跳转至开户H5页面

    /**
     * Total remaining seconds until opening time; zero makes refreshUI leave the display
     * unchanged.
     */
    private int time = 0;
    /**
     * Built in initData once time is known, and started at the end of onCreate.
     */
    private HintCountDownTimer hintCountDownTimer;
    /**
     * One 60-second, one-tick-per-second instance is reused: started after each successful SMS
     * request, cancelled on a failed submission and on destroy.
     */
    private MsgCountDownTimer msgCountDownTimer = new MsgCountDownTimer(60 * 1000, 1000);

    /**
     * The interval travels as a Serializable extra under the key "intevalTime", the same key
     * initData reads back.
     */
    public static void startActivity(Context context, IntevalTime intevalTime) {
        Intent intent = new Intent(context, KaiHuTimeHintActivity.class);
        intent.putExtra("intevalTime", intevalTime);
        context.startActivity(intent);
    }


    private void initData() {
        try {
            IntevalTime intevalTime = (IntevalTime) getIntent().getSerializableExtra("intevalTime");
            days = intevalTime.getDays();
            hours = intevalTime.getHours();
            minutes = intevalTime.getMinutes();
            seconds = intevalTime.getSeconds();
            // For 1 day, 2 hours, 3 minutes and 4 seconds this gives 86400 + 7200 + 180 + 4 =
            // 93784 seconds.
            time = days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60 + seconds;
            // The timer length is given in milliseconds, so seconds are multiplied by 1000.
            hintCountDownTimer = new HintCountDownTimer(time * 1000, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Business hours come from the "qhkh" preferences and default to 845 and 1745 when not stored.
     */
    private void initView() {
        tv_hint_time = (TextView) findViewById(R.id.tv_hint_time);

        SharedPreferences preferences = getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        String starttime = preferences.getString("starttime", "845");
        String endtime = preferences.getString("endtime", "1745");
        // A value is read as HHMM only when every character is a digit; anything else is displayed
        // exactly as stored.
        if (starttime != null && TextUtils.isDigitsOnly(starttime)) {
            int temp = Integer.parseInt(starttime);
            // Hour and minutes are zero-padded: 900 shows as "09:00".
            starttime = String.format("%02d:%02d", temp / 100, temp % 100);
        }
        if (endtime != null && TextUtils.isDigitsOnly(endtime)) {
            int temp = Integer.parseInt(endtime);
            // For the default 1745 this yields 17 and 45, shown as "17:45".
            endtime = String.format("%02d:%02d", temp / 100, temp % 100);
        }

        tv_hint_time.setText("尊敬的客户，您好!\n期货开户时间为：工作日" + starttime + "-" + endtime + "\n现在距离期货开户办理时间");

        tv_times = (TextView) findViewById(R.id.tv_times);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_img_code = (EditText) findViewById(R.id.et_img_code);
        img_code = (ImageView) findViewById(R.id.img_code);
        img_code.setOnClickListener(this);
        et_msg_code = (EditText) findViewById(R.id.et_msg_code);
        btn_msg_code = (Button) findViewById(R.id.btn_msg_code);
        btn_msg_code.setOnClickListener(this);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }


    /**
     * Splits time into days, hours, minutes and seconds and builds the countdown text, making each
     * number bold.
     */
    private void refreshUI() {
        if (time == 0) {
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder("还有 ");
        int start = ssb.length();
        // With time 93784 the four lines below give days 1, hours 2, minutes 3 and seconds 4.
        days = time / (24 * 60 * 60);
        hours = (time - days * 24 * 60 * 60) / (60 * 60);
        minutes = (time - days * 24 * 60 * 60 - hours * 60 * 60) / 60;
        seconds = time - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;

        // Days and hours appear when nonzero, minutes only under a day, seconds only under an
        // hour, so 93784 shows just "还有 1 天 2 小时".
        if (days != 0) {
            ssb.append(days + " 天 ");
            // The span covers only the digits, from start to start plus their length, so the unit
            // word after them stays normal weight.
            ssb.setSpan(CharacterStyle.wrap(new StyleSpan(Typeface.BOLD)), start, start + Integer.toString(days).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Moving start past the appended text makes the next span begin at the next number.
            start = ssb.length();
        }
        if (hours != 0) {
            ssb.append(hours + " 小时 ");
            ssb.setSpan(CharacterStyle.wrap(new StyleSpan(Typeface.BOLD)), start, start + Integer.toString(hours).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            start = ssb.length();
        }
        if (days == 0 && minutes != 0) {
            ssb.append(minutes + " 分钟 ");
            ssb.setSpan(CharacterStyle.wrap(new StyleSpan(Typeface.BOLD)), start, start + Integer.toString(minutes).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            start = ssb.length();
        }
        if (days == 0 && hours == 0 && seconds != 0) {
            ssb.append(seconds + " 秒 ");
            ssb.setSpan(CharacterStyle.wrap(new StyleSpan(Typeface.BOLD)), start, start + Integer.toString(seconds).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tv_times.setText(ssb);
    }


    /**
     * Fetches a new image code; the bitmap is set on the UI thread, and a failure leaves the
     * current image in place.
     */
    private void refreshImageVerCode() {
        FuturesApi.getImgVerCode(new BitmapCallBack() {
            @Override
            public void onResultSuccess(Bitmap bitmap) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread is needed because the callback may arrive off the main
                        // thread, and views must only be touched on it.
                        img_code.setImageBitmap(bitmap);
                    }
                });

            }

            @Override
            public void onResultFailed(String code, String msg) {

            }
        });
    }


    /**
     * Rejects an empty phone number or SMS code with a toast before sending anything.
     */
    private void submitKaiHuInfo(String mobile, String msgVerCode) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showOriginalToast(getApplicationContext(), "请输入手机号码");
            return;
        }

        if (TextUtils.isEmpty(msgVerCode)) {
            ToastUtil.showOriginalToast(getApplicationContext(), "请输入短信验证码");
            return;
        }

        FuturesApi.addInviteInfo(mobile, msgVerCode, new CommonCallBack() {
            @Override
            public void onResultSuccess(String... args) {
                // The first callback argument is a JSON text whose "success" flag picks the
                // outcome and whose "msg" holds the server message.
                JSONObject jsonObject = JSON.parseObject(args[0]);
                String toastMessage = jsonObject.getString("msg");
                if (jsonObject.getBoolean("success")) {
                    toastMessage = "提交成功";
                } else {
                    // A failed submission stops the SMS countdown and re-enables the button, so a
                    // fresh code can be requested at once.
                    msgCountDownTimer.cancel();
                    btn_msg_code.setText("获取验证码");
                    btn_msg_code.setClickable(true);
                    // Messages saying the number was already invited become "重复提交"; any other
                    // failure has "邀请" replaced by "提交" and reloads the image code.
                    if (toastMessage.contains("已被邀请") || toastMessage.contains("不能再被邀请") || toastMessage.contains("不能被邀请")) {
                        toastMessage = "重复提交";
                    } else {
                        if (toastMessage.contains("邀请")) {
                            toastMessage = toastMessage.replace("邀请", "提交");
                        }
                        refreshImageVerCode();
                    }
                }

                String finalToastMessage = toastMessage;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only success or a duplicate opens a dialog whose button closes this
                        // screen; every other message is a plain toast.
                        if (finalToastMessage.equals("提交成功") || finalToastMessage.equals("重复提交")) {
                            try {
                                new CustomDialog.Builder(KaiHuTimeHintActivity.this).setMessage(finalToastMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).create().show();
                            } catch (Exception e) {

                            }
                        } else {
                            ToastUtil.showOriginalToast(getApplicationContext(), finalToastMessage);
                        }
                    }
                });
            }

            @Override
            public void onResultFailed(String code, String msg) {

            }
        });
    }


    /**
     * Checks in order an empty phone, an empty image code and then the phone format, stopping at
     * the first failure with its own toast.
     */
    private void getMsgVerCode(String mobile, String imgCode) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showOriginalToast(getApplicationContext(), "请输入手机号码");
            return;
        }

        if (TextUtils.isEmpty(imgCode)) {
            ToastUtil.showOriginalToast(getApplicationContext(), "请输入图形验证码");
            return;
        }

        if (!Tools.isValidPhone(mobile)) {
            ToastUtil.showOriginalToast(getApplicationContext(), "请输入正确的手机号");
            return;
        }

        FuturesApi.getMsgVerCode(mobile, imgCode, new CommonCallBack() {

            @Override
            public void onResultSuccess(String... args) {
                JSONObject jsonObject = JSON.parseObject(args[0]);
                String toastMessage;
                // On success "msg" is itself a JSON text: its "result" is shown, or "error_info"
                // when that is empty, and the resend countdown starts.
                if (jsonObject.getBoolean("success")) {
                    JSONObject json = JSON.parseObject(jsonObject.getString("msg"));
                    toastMessage = json.getString("result");
                    if (TextUtils.isEmpty(toastMessage)) {
                        toastMessage = json.getString("error_info");
                    }
                    msgCountDownTimer.start();
                } else {
                    toastMessage = jsonObject.getString("msg");
                    // A failed request reloads the image code, so the user must enter a new one.
                    refreshImageVerCode();
                }
                // Messages reporting how many requests are left today are not shown.
                if (!toastMessage.contains("今日获取次数还剩")) {
                    String finalToastMessage = toastMessage;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showOriginalToast(getApplicationContext(), finalToastMessage);
                        }
                    });
                }
            }

            @Override
            public void onResultFailed(String code, String msg) {

            }
        });
    }


    //短信验证码按钮倒计时
    private class MsgCountDownTimer extends CountDownTimer {

        public MsgCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, so 59500 ms reads "59秒"; a final tick under one second
            // already re-enables the button before onFinish.
            if (millisUntilFinished >= 1000) {
                btn_msg_code.setClickable(false);
                btn_msg_code.setText(millisUntilFinished / 1000 + "秒");
            } else {
                btn_msg_code.setText("获取验证码");
                btn_msg_code.setClickable(true);
            }
        }

        @Override
        public void onFinish() {
            btn_msg_code.setText("获取验证码");
            btn_msg_code.setClickable(true);
        }
    }


    /**
     * Drives the opening-time countdown, keeping time and the display in step once per second.
     */
    private class HintCountDownTimer extends CountDownTimer {

        public HintCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 93783600 ms left becomes 93783 seconds.
            time = (int) (millisUntilFinished / 1000);
            refreshUI();
        }

        @Override
        public void onFinish() {
            // Zeroing time makes refreshUI skip, so the last shown text stays on screen.
            time = 0;
            if (isAppOnForeground()) { //程序处于前台状态
                Tools.gotoWebKaiHu(KaiHuTimeHintActivity.this);
            } else { //程序处在后台状态
                // The flag is consumed by onResume when the user returns.
                needToSwitchKaiHuPage = true;
            }
        }
    }

    /**
     * Scans running processes for one named like this package with foreground importance; a null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_code:
                refreshImageVerCode();
                break;
            case R.id.btn_msg_code:
                // The current field texts are read at click time, so edits made after an earlier
                // attempt are used.
                getMsgVerCode(et_phone.getText().toString(), et_img_code.getText().toString());
                break;
            case R.id.btn_confirm:
                submitKaiHuInfo(et_phone.getText().toString(), et_msg_code.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views.
        setContentView(R.layout.activity_kai_hu_time_hint);
        initData();
        initView();
        refreshImageVerCode();
        // Drawing once here shows the remaining time immediately instead of waiting for the first
        // tick.
        refreshUI();
        hintCountDownTimer.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen no longer counts down, so it cannot open the account-opening page.
        hintCountDownTimer.cancel();
        // Cancelling the SMS countdown stops it from updating the button after the screen is gone.
        msgCountDownTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared, so only the first resume after the countdown opens the page.
        if (needToSwitchKaiHuPage) {
            needToSwitchKaiHuPage = false;
            Tools.gotoWebKaiHu(KaiHuTimeHintActivity.this);
        }
    }
}
