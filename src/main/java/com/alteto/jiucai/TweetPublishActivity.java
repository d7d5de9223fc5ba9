/*
 * Lets the user write a post of 5 to 140 characters, attach up to four photos taken through
 * TakePhotoActivity, and publish it in two steps. doPublish starts TweetPublishTask, which posts
 * the text and the stick flag. If that succeeds and no photos are attached, the screen thanks the
 * user and closes. Otherwise the returned tweet_id is handed to TweetAddImagesTask, which uploads
 * the files listed in mUris. mUris and the thumbnails in mLayoutImages are kept in the same order,
 * so a long-click removal can use one index for both, and each resume asks QueryRoleTask whether
 * the stick checkbox may be shown.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.QueryRoleTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class TweetPublishActivity extends BaseActivity implements View.OnClickListener {
    // 照片URI地址
    Uri mImageUri;
    // 拍照编号
    int mImageIndex = 0;

    /**
     * Photo URIs in the order they were taken, capped at four by onActivityResult; the photo at
     * position i is uploaded under the key built from image_i.
     */
    List<Uri> mUris = new ArrayList<Uri>();

    @ViewInject(id = R.id.title_back)
    Button btnBack;

    @ViewInject(id = R.id.txt_words)
    TextView txtWords;

    @ViewInject(id = R.id.txt_content)
    EditText txtContent;

    @ViewInject(id = R.id.layout_photo)
    LinearLayout layoutPhoto;

    @ViewInject(id = R.id.layout_images)
    LinearLayout mLayoutImages;

    @ViewInject(id = R.id.checkBox_stick)
    CheckBox mStick;

    /**
     * Disabled while a publish is running and re-enabled only in the two onBizError handlers,
     * which blocks repeat taps while a request is in flight.
     */
    @ViewInject(click =  "doPublish", id = R.id.btn_publish)
    Button btnPublish;

    @ViewInject (click =  "doTakePhoto", id = R.id.btn_photo)
    Button btnPhoto;

    /*
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tweet_publish);
        // 清空uris
        mUris.clear();
        layoutPhoto.setVisibility(LinearLayout.VISIBLE);
        // Gives the take-photo button the same size and margins as the thumbnails inserted later,
        // so the strip stays uniform.
        layoutPhoto.setLayoutParams(getMyLayoutParams());
        layoutPhoto.requestLayout();

        // 固顶属性
        mStick.setChecked(false);
        // 无固顶权限
        mStick.setVisibility(View.GONE);

        btnBack.setOnClickListener(this);

        //设置字数输入监听器
        txtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter stops at 140/140 instead of showing larger counts; the limit itself
                // is enforced in doPublish on trimmed text, so surrounding spaces show up in this
                // counter but not in that check.
                if(s.length() > 140) {
                    txtWords.setText("140/140");
                }else {
                    txtWords.setText(s.length() + "/" + 140);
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

    /**发布帖子*/
    public void doPublish(View v) {
        // Content is trimmed first, so four letters padded with spaces still count as 4 and are
        // rejected; lengths 5 to 140 inclusive pass.
        String content = txtContent.getText().toString().trim();
        if (TextUtils.getTrimmedLength(content) < 5) {
            ToastUtil.show(this, "帖子内容不能够小于5个字符");
            return;
        } else if (TextUtils.getTrimmedLength(content) > 140) {
            ToastUtil.show(this, "帖子内容不能够大于140个字符");
            return;
        }

        // 隐藏软键盘
        ImmUtil.hideSoftInput(this);

        // Sent as the string 1 or 0; the checkbox stays hidden and unchecked unless the role query
        // in onResume shows it.
        String stickFlag = mStick.isChecked() ? "1" : "0";

        // 发布帖子
        btnPublish.setEnabled(false);
        // params[0] is the content and params[1] the stick flag, matching the order
        // TweetPublishTask.doTask reads them in.
        new TweetPublishTask(this).execute(content, stickFlag);
    }

    /**拍摄照片*/
    public void doTakePhoto(View view) {
        // 拍摄照片
        Intent it = new Intent(this, TakePhotoActivity.class);
        // The index makes each capture's file name distinct; it grows on every successful result,
        // even when the four-photo cap drops the photo, so a name is not reused after a deletion.
        it.putExtra("fileName", "tweet" + mImageIndex);
        it.putExtra("cropFlag", false);
        it.putExtra("outputX", 160); // 输出图片大小
        it.putExtra("outputY", 320);
        // The request code 1112 must match the case in onActivityResult or the photo is ignored.
        this.startActivityForResult(it, 1112);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1112:
                    // The photo is read from the result's data URI; non-OK results and other
                    // request codes are ignored.
                    mImageUri = data.getData();
                    // 最多选择4张照片
                    if (mUris.size() < 4) {
                        // 放入列表
                        mUris.add(mImageUri);
                        // 插入到照片列表
                        insertImage(mImageUri);
                    }
                    // 如果已经选择了4张照片则隐藏拍照按钮
                    if (mUris.size() >= 4) {
                        // Hiding the take-photo button is what stops further captures; the
                        // long-click handler in insertImage shows it again after a removal.
                        layoutPhoto.setVisibility(LinearLayout.GONE);
                    }
                    // 照片索引加一
                    mImageIndex += 1;
                    break;
            }
        }
    }

    private void insertImage(Uri imageUri) {
        // 准备ImageView
        ImageView imgView = new ImageView(this);
        // The whole bitmap is decoded from the URI, and FIT_XY then stretches it to the fixed
        // thumbnail size from getMyLayoutParams.
        imgView.setImageBitmap(BitmapUtil.decodeUriAsBitmap(this, imageUri));
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        // 设置图片显示的布局参数
        imgView.setLayoutParams(getMyLayoutParams());
        imgView.requestLayout();
        // 长按删除对应的图片
        imgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The child index lines up with the list index because each thumbnail is inserted
                // just before the last child, in the same order it was added to mUris; removing
                // from both keeps them aligned.
                int index = mLayoutImages.indexOfChild(v);
                mLayoutImages.removeView(v);
                mUris.remove(index);
                layoutPhoto.setVisibility(LinearLayout.VISIBLE);
                return true;
            }
        });
        // 设置tag
        imgView.setTag(imageUri);
        // 绑定图片事件
        imgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 显示大图
                TeslaUtil.gotoActivity(TweetPublishActivity.this, LargeImageActivity.class, "imageUrl", v.getTag().toString());
            }
        });
        // 计算画廊中元素插入的位置,确保始终保持拍摄控件在布局的最右面
        mLayoutImages.addView(imgView, mLayoutImages.getChildCount() - 1);
    }

    private LinearLayout.LayoutParams getMyLayoutParams() {
        int marginSize = 10, maxSize = marginSize * 10;
        // Four thumbnails share the strip width after 100 pixels are set aside for margins: for a
        // 580-pixel strip, (580 - 100) / 4 = 120 pixels wide, with a fixed height of 180 and
        // 10-pixel margins on every side.
        int width = (mLayoutImages.getWidth() - maxSize) / 4;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, 180);
        lp.setMargins(marginSize, marginSize, marginSize, marginSize);
        return lp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 查询是否拥有固顶权限
        new QueryRoleTask(this, "admin", "Tweet"){
            @Override
            protected void childAfterSuccess(Response resp) {
                if (resp.getDataBoolean("flag")) {
                    // 如果有权限则显示固顶开关选择
                    mStick.setVisibility(View.VISIBLE);
                }
            }
        }.execute();

        // 友盟统计访问量
        MobclickAgent.onResume(this);
        // Checked on each resume; onPause records the time through refreshLockedTime, so the two
        // calls work as a pair.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**发布图片*/
    class TweetAddImagesTask extends MyAsyncTask {

        public TweetAddImagesTask(Context context) {
            super(context, true);
        }

        @Override
        protected void onBizSuccess(Response resp) {
            ToastUtil.show(TweetPublishActivity.this, R.string.lbl_thank_tweet);
            // Shows the thanks and closes the activity after 500 ms; the publish button stays
            // disabled because the screen is going away.
            new FinishHandler(TweetPublishActivity.this, 500).run();
        }

        @Override
        protected void onBizError(Response resp) {
            btnPublish.setEnabled(true);
        }

        @Override
        protected String doTask(String... params) {
            // 创建Request对象
            Request req = new Request(TweetPublishActivity.this, "tweet_id", params[0]);
            // 将所有的URI放入列表
            for (int i = 0; i < mUris.size(); i++) {
                // A failure on one image is printed and skipped, so the remaining images still go
                // out in the same request.
                try {
                    req.getParams().put(Request.fKey("image_" + i), new File(mUris.get(i).getPath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 调用同步上传方法
            return HttpUtil.postSync("https://www.app-server.example/api/v1/tweets/add_images.json", req.getParams());
        }
    }

    /**发布Tweet*/
    class TweetPublishTask extends MyAsyncTask {

        public TweetPublishTask(Context context) {
            super(context);
        }

        @Override
        protected void onBizSuccess(Response resp) {
            // 设置返回结果
            setResult(RESULT_OK);
            // 如果图片列表为空,则返回
            if (mUris.size() == 0) {
                ToastUtil.show(TweetPublishActivity.this, R.string.lbl_thank_tweet);
                new FinishHandler(TweetPublishActivity.this, 500).run();
            } else {
                // The new post's id comes back as an int and is passed on as text for
                // TweetAddImagesTask to send.
                new TweetAddImagesTask(mContext).execute(String.valueOf(resp.getDataInt("tweet_id")));
            }
        }

        @Override
        protected void onBizError(Response resp) {
            btnPublish.setEnabled(true);
        }

        @Override
        protected String doTask(String... params) {
            // 封装请求数据
            Map<String, String> data = new HashMap<String, String>();
            data.put("content", params[0]);
            data.put("stick_flag", params[1]);
            // 创建Request对象
            Request req = new Request(TweetPublishActivity.this, data);
            // 调用同步上传方法
            return HttpUtil.postSync("https://www.app-server.example/api/v1/tweets/create.json", req.getParams());
        }
    }
}
