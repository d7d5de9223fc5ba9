/*
 * Lets the user change their login password. While the new password is typed, two indicator lines
 * switch between green and gray marks to show whether its length is 8 to 16 and whether it passes
 * ValidatorUtil.isMixedinString. doUpdatePwd checks both passwords with
 * ValidatorUtil.checkPassword, encodes them with TeslaUtil.encodePwd and posts them through
 * UpdatePasswordTask. On success the server's new token replaces the one stored in the session,
 * the fields are cleared and the screen closes.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.ValidatorUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.alteto.jiucai.widget.PasswordKeyListener;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class UpdatePwdActivity extends BaseActivity {
    @ViewInject(id = R.id.txt_mobile_no)
    TextView txtMobileNo;

    @ViewInject(id = R.id.txt_old_pwd)
    EditTextWithDel txtOldPwd;

    @ViewInject(id = R.id.txt_new_pwd)
    EditTextWithDel txtNewPwd;

    @ViewInject(id = R.id.txt_add_or_update)
    TextView txtAddOrUpdate;

    @ViewInject(id = R.id.txt_two_mixedin)
    TextView txtTwoMixedin;

    @ViewInject(click = "doUpdatePwd", id = R.id.btn_save)
    Button btnSave;

    /**
     * Both markers are loaded once in onCreate and reused by the text watcher for both indicator
     * lines.
     */
    Drawable mGreenMarker;
    Drawable mGrayMarker;

    /*
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_update_pwd);

        // The account number comes from the session's user profile, which the screen expects to be
        // loaded when it opens.
        txtMobileNo.setText("韭菜账号：" + mSessionMgr.getUserProfile().getMobileNo());

        // 清除旧密码框焦点
        txtOldPwd.clearFocus();

        TitleView titleView = (TitleView) this.findViewById(R.id.titleView1);
        titleView.setTitleText(R.string.title_activity_update_pwd);
        titleView.setBackOnClickListener(new BackOnClickListener(this));
        // 绿色与灰色标记
        mGreenMarker = this.getResources().getDrawable(R.drawable.ic_green_mark);
        mGrayMarker = this.getResources().getDrawable(R.drawable.ic_gray_mark);
        // 前缀图标
        txtOldPwd.setPrefixDrawable(R.drawable.ic_lock);
        txtNewPwd.setPrefixDrawable(R.drawable.ic_lock);
        // 策略模式：使用密码过滤
        txtOldPwd.setKeyListener(new PasswordKeyListener());
        // Both password fields get their own instance of the same key filter.
        txtNewPwd.setKeyListener(new PasswordKeyListener());

        // 监听密码输入内容
        txtNewPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed before measuring, so " abc12345 " counts as 8 and turns the length mark
                // green; both marks are recomputed on every change and only show the rules, while
                // doUpdatePwd does the actual check.
                String pwd = s.toString().trim();
                // 密码长度需要在8-16之间
                if (pwd.length() >= 8 && pwd.length() <= 16) {
                    txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
                } else {
                    txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
                }

                // 数字与字母混合
                if (ValidatorUtil.isMixedinString(pwd)) {
                    txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
                } else {
                    txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 修改密码
     */
    public void doUpdatePwd(View v) {
        String oldPwd = txtOldPwd.getText().toString().trim();
        // The old password is checked first; if it fails, its own message is shown and the new one
        // is not examined.
        if (!ValidatorUtil.checkPassword(oldPwd)) {
            ToastUtil.show(this, R.string.lbl_bad_oldpwd_format);
            return;
        }
        String newPwd = txtNewPwd.getText().toString().trim();
        // The encoded old and new passwords are passed in that order, which must match params[0]
        // and params[1] in doTask.
        if (!ValidatorUtil.checkPassword(newPwd)) {
            ToastUtil.show(this, R.string.lbl_bad_newpwd_format);
            return;
        }

        // 修改密码
        new UpdatePasswordTask(this).execute(TeslaUtil.encodePwd(oldPwd), TeslaUtil.encodePwd(newPwd));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 友盟统计访问量
        MobclickAgent.onResume(this);
        // Checked on each resume; onPause updates the lock time through refreshLockedTime, so the
        // two calls work as a pair.
        new LockPatternUtils(this).checkLock();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 友盟统计访问量
        MobclickAgent.onPause(this);
        // 刷新锁屏最后的时间
        new LockPatternUtils(this).refreshLockedTime(false);
    }

    /**更新密码*/
    class UpdatePasswordTask extends MyAsyncTask {

        public UpdatePasswordTask(Context context) {
            super(context);
        }

        @Override
        protected String doTask(String... params) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("old_pwd", params[0]);
            data.put("new_pwd", params[1]);
            // The body carries the encoded passwords under old_pwd and new_pwd, wrapped by Request
            // before posting.
            return HttpUtil.postSync("https://www.app-server.example/api/v1/users/update_pwd.json", new Request(mContext, data).getParams());
        }

        /**
         * The token from the response replaces the stored one, then both fields are cleared so no
         * password stays on screen while the activity finishes.
         */
        @Override
        protected void onBizSuccess(Response resp) {
            // 更新本地缓存的用户令牌
            mSessionMgr.setUserToken(resp.getDataString("token"));
            // 清空数据
            txtOldPwd.setText("");
            txtNewPwd.setText("");
            ToastUtil.show(UpdatePwdActivity.this, "酷比了！修改密码成功。");
            // Unlike the post screens, no delay is passed to FinishHandler here.
            new FinishHandler(UpdatePwdActivity.this).run();
        }
    }
}
