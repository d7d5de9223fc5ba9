/*
 * Collects the user's name and ID certificate number, checks them locally, posts them to the
 * update endpoint and, on success, stores the returned values in the session before moving on to a
 * trade screen. When the session's kaihu flag is false on creation, the congratulation layout and
 * the ignore link are shown and the flag is set to true, so later creations hide both. Typing in
 * the number field hides any earlier server error and mirrors the input, passed through
 * TeslaUtil.dashify, into a large-text view. The ignore link calls back into the hosting
 * HomeActivity.
 */
package com.alteto.jiucai.fragment.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.HomeActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.ValidatorUtil;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UpdateCertFragment extends Fragment implements OnClickListener {
    private static Context mContext;
    private EditTextWithDel txtCertName;
    private EditTextWithDel txtCertNo;
    private TextView txtErrMsg;
    private LinearLayout layoutCongraduation;
    private TextView txtLargeCertNo;
    /**
     * Shared by the first-visit check in onActivityCreated and the profile update in onBizSuccess.
     */
    SessionManager mSessionMgr = SessionManager.getInstance(getActivity());

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_cert, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        Button btnSave = (Button) getView().findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        layoutCongraduation = (LinearLayout) getView().findViewById(R.id.layout_congration);

        TextView txtIgnore = (TextView) getView().findViewById(R.id.txt_ignore);
        TeslaUtil.setUnderLine(txtIgnore);
        txtIgnore.setOnClickListener(this);
        // Because the flag is set to true at the end of the else branch, the congratulation layout
        // and the ignore link are shown only while the flag is still false.
        if (mSessionMgr.isKaihuFlag()) {
            txtIgnore.setVisibility(View.GONE);
            layoutCongraduation.setVisibility(View.GONE);
        } else {
            layoutCongraduation.setVisibility(View.VISIBLE);
            txtIgnore.setVisibility(View.VISIBLE);
            mSessionMgr.setKaihuFlag(true);
        }

        txtCertName = (EditTextWithDel) getView().findViewById(R.id.txt_cert_name);
        txtCertNo = (EditTextWithDel) getView().findViewById(R.id.txt_cert_no);
        txtCertName.setPrefixDrawable(R.drawable.ic_portrait);
        txtCertNo.setPrefixDrawable(R.drawable.ic_cert_no);
        txtErrMsg = (TextView) getView().findViewById(R.id.txt_err_msg);
        txtErrMsg.setVisibility(View.GONE);

        txtCertName.clearFocus();

        // 用于大字体显示身份证号
        txtLargeCertNo = (TextView) getView().findViewById(R.id.txt_large_cert_no);
        txtLargeCertNo.setVisibility(View.GONE);

        txtCertNo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number field hides an error message left by a failed save.
                txtErrMsg.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String certNo = s.toString();
                // The large view is hidden only for empty input, but its text is updated on every
                // change, including when the field is emptied.
                if (TextUtils.isEmpty(certNo)) {
                    txtLargeCertNo.setVisibility(View.GONE);
                } else {
                    txtLargeCertNo.setVisibility(View.VISIBLE);
                }
                txtLargeCertNo.setText(TeslaUtil.dashify(certNo));
            }
        });
    }

    /**
     * The name is checked before the number, so only the first failing check raises a toast. The
     * trimmed values are passed in name-then-number order, which doTask reads as params[0] and
     * params[1].
     */
    public void doSaveCert() {
        String certName = txtCertName.getText().toString().trim();
        String certNo = txtCertNo.getText().toString().trim();

        if (TextUtils.isEmpty(certName)) {
            ToastUtil.show(mContext, R.string.lbl_bad_cert_name);
        } else if (!ValidatorUtil.checkCertificateNo(certNo)) {
            ToastUtil.show(mContext, R.string.lbl_bad_cert_no);
        } else {
            new UpdateCertTask(mContext).execute(certName, certNo);
        }
    }

    class UpdateCertTask extends MyAsyncTask {

        public UpdateCertTask(Context context) {
            super(context, true, true);
        }

        @Override
        protected String doTask(String... params) {
            String url = "https://api.stocktrade.example/api/v1/users/update_cert.json";

            // The position in params decides each key: the first value goes under cert_name and
            // the second under cert_no.
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("cert_name", params[0]);
            extras.put("cert_no", params[1]);
            Request request = new Request(mContext, extras);
            String response = HttpUtil.postSync(url, request.getParams());
            return response;
        }

        @Override
        protected void onBizSuccess(Response resp) {
            // The session stores the values echoed back by the server, not the typed ones,
            // together with the returned open_flag.
            mSessionMgr.updateUserProfiles("certNo", resp.getDataString("cert_no"), "certName",
                    resp.getDataString("cert_name"), "openFlag", resp.getDataString("open_flag"));
            ToastUtil.show(mContext, R.string.lbl_update_cert_ok);
            // The 1000 ms delay leaves time for the success toast to be seen before
            // FragUtil.toWhichTrade navigates away from the hosting activity.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    FragUtil.toWhichTrade(getActivity());
                }
            }, 1000);

        }

        @Override
        protected void onBizError(Response resp) {
            // The server's message stays visible until the next edit of the number field hides it.
            txtErrMsg.setText(resp.getRtnMsg());
            txtErrMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_save:
            doSaveCert();
            break;
        case R.id.txt_ignore:
            // Requires the fragment to be hosted in a HomeActivity; any other host makes this cast
            // throw ClassCastException.
            HomeActivity homeActivity = (HomeActivity) mContext;
            homeActivity.setTweetChecked();
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(getClass().getName());
        // 锁屏
        new LockPatternUtils(getActivity()).checkLock();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: page tracking ends and the lock timer is refreshed, so checkLock on
        // the next resume has a current time.
        super.onPause();
        // 统计页面
        MobclickAgent.onPageEnd(getClass().getName());
        // 锁屏
        new LockPatternUtils(getActivity()).refreshLockedTime(false);
    }

}
