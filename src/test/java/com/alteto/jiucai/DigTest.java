/*
 * Base class for the dig tests, built on JobTest's server and session helpers. A @Before step
 * clears the static instance field of five fragment classes by reflection, so fragments are not
 * carried from one test into the next. The helpers create digs, upload a file through the app's
 * own Request parameters, make temporary avatar and voice files, and advance the main looper's
 * clock. They also find a visible list row and compare drawables. show() adds a fragment the way
 * the app does and waits until its view exists, so callers can look up its views in the activity
 * right away.
 */
package com.alteto.jiucai;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.fragment.FragmentSearch;
import com.alteto.jiucai.fragment.dig.DigLoadingFragment;
import com.alteto.jiucai.fragment.dig.Hot10DigListFragment;
import com.alteto.jiucai.fragment.dig.HotDigListFragment;
import com.alteto.jiucai.fragment.dig.Rank10DigListFragment;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.HttpUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.tsz.afinal.http.AjaxParams;

import org.junit.Before;

/** 挖股各测试共用的几步：造数据、上传文件、推进时钟、列表行 */
public abstract class DigTest extends JobTest {

	/** 每个测试如新进程：单例不留上一个测试的 Application 和 Activity */
	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { HotDigListFragment.class, Hot10DigListFragment.class,
				Rank10DigListFragment.class, DigLoadingFragment.class, FragmentSearch.class }) {
			// getDeclaredField throws if a listed class has no field with exactly this name, and
			// set(null, …) only works if that field is static.
			Field field = c.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** 当前登录用户挖一只股，返回 dig_id */
	protected static String dig(String code, String content) {
		// The server answers with the new id in z_dig_id.
		return post("digs/create", "stk_code", code, "content", content).getString("z_dig_id");
	}

	/** 带一个文件的请求，如应用的上传那样 */
	protected static JSONObject upload(String path, String fileKey, File f, String... kv) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		// Arguments are read as key/value pairs, and a trailing key without a value is dropped.
		for (int k = 0; k + 1 < kv.length; k += 2) {
			data.put(kv[k], kv[k + 1]);
		}
		// The parameters are built by the app's Request, so they carry the same session data as
		// the app's own uploads. The file is then added under fileKey.
		AjaxParams params = new Request(app(), data).getParams();
		params.put(fileKey, f);
		return JSONObject.parseObject(HttpUtil.postSync("http://www.stockapp.example/api/v1/" + path + ".json", params));
	}

	/** 7×5 的 PNG 头像，尺寸特别，便于认出 */
	protected static File png() throws Exception {
		File f = File.createTempFile("avatar", ".png");
		// Every pixel of the new image is 0. Its width of 7 is what avatarShown looks for.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	protected static File voice() throws Exception {
		File f = File.createTempFile("voice", ".3gp");
		Files.write(f.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p' });
		return f;
	}

	/** 主线程时钟前进 ms 毫秒，跑完到期的延时任务 */
	protected static void advance(long ms) {
		// Runs every main-looper task that falls due within ms milliseconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** 列表第 pos 行（须在屏上） */
	protected static View row(ListView l, int pos) {
		// A ListView holds children only for visible rows, so the position is shifted by the first
		// visible one: position 12 with row 10 at the top is child 2. An off-screen position gives
		// null.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	/** 头像是否已换成上传的 7×5 图 */
	protected static boolean avatarShown(ImageView v) {
		Drawable d = v.getDrawable();
		// Only the width is compared, which is enough to tell the uploaded 7×5 image from any
		// default avatar.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7;
	}

	protected static boolean sameIcon(Drawable d, int resId) {
		// Compares constant states rather than the Drawable objects, because the view holds its
		// own Drawable instance.
		return d.getConstantState().equals(app().getDrawable(resId).getConstantState());
	}

	/** 像代码那样把碎片放进首页的 R.id.vFrame */
	protected static void show(HomeActivity h, Fragment f) {
		FragUtil.addFragmentToStack(h, f);
		// Fragment transactions finish on the main looper, which waitUntil keeps running until the
		// view exists.
		waitUntil(() -> f.getView() != null);
	}
}
