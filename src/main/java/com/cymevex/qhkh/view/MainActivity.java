/*
 * At launch, either shows the privacy dialog or goes straight to the hours query; the dialog's
 * agree action continues into that same query. Success and failure of the query both lead to
 * openKaiHu. In working hours, openKaiHu opens web account opening; otherwise it passes the span
 * until nextWorkingDay to the hint screen and finishes.
 */
package com.cymevex.qhkh.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevex.qhkh.gmasapi.FuturesApi;
import com.cymevex.qhkh.supportlib.listener.CommonCallBack;
import com.cymevex.qhkh.supportlib.util.DateUtil;
import com.cymevex.qhkh.supportlib.util.Tools;
import com.cymevex.qhkh.supportlib.widget.dialog.PrivacyPolicyDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 启动页：先征得隐私政策同意，再按开户时间进入网上开户或开户时间提示页
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NONE skips the dialog entirely; any other style is shown by the dialog.
        int style = PrivacyPolicyDialog.Companion.getShowPrivacyPolicyDialogStyle();
        if (style == PrivacyPolicyDialog.STYLE_NONE) {
            queryKaiHuTime();
            return;
        }
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(style);
        dialog.setOnAgreeClickListener(() -> {
            queryKaiHuTime();
            // The listener is a Kotlin function type, so the Java lambda returns null for Unit.
            return null;
        });
        dialog.show(getSupportFragmentManager(), "privacy_policy");
    }

    /**
     * The stored (or default) hours decide when the query fails.
     */
    private void queryKaiHuTime() {
        FuturesApi.queryKaiHuTime(this, new CommonCallBack() {
            @Override
            public void onResultSuccess(String... args) {
                openKaiHu();
            }

            @Override
            public void onResultFailed(String code, String msg) {
                openKaiHu();
            }
        });
    }

    private void openKaiHu() {
        if (DateUtil.isWorkingHours(this)) {
            // This path leaves the activity open, unlike the hint path below.
            Tools.gotoWebKaiHu(this);
            return;
        }
        KaiHuTimeHintActivity.startActivity(this, DateUtil.getIntevalTime(this, nextWorkingDay()));
        finish();
    }

    /**
     * Today if it is a weekday before the end time, else the next weekday, as yyyyMMdd.
     */
    private int nextWorkingDay() {
        Calendar day = Calendar.getInstance();
        if (DateUtil.isAfterWorkingTime(this)) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Only weekends are skipped; holidays are not considered. For example, a Friday after the
        // end time moves to Saturday, and the loop then moves on past Sunday to Monday.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The yyyyMMdd text parses to an eight-digit int, which fits in int range.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
    }
}
