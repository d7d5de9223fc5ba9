/*
 * Keeps a 3x3 lock pattern as text in the "istock" shared preferences and decides when the pattern
 * screen is due again. The constructor sets the static fields that every instance method reads, so
 * an instance must be built first. Patterns are compared through their patternToString text.
 * refreshLockedTime stamps the current time, isLocked reports true once that stamp is over ten
 * minutes old, and checkLock then opens CheckGuestureActivity.
 */
package com.alteto.jiucai.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.alteto.jiucai.CheckGuestureActivity;
import com.alteto.jiucai.lock.LockPatternView.Cell;
import com.alteto.jiucai.util.TeslaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockPatternUtils {
	/**
	 * Static, so every instance reads the store of whichever context was passed most recently.
	 */
	private static SharedPreferences preference;
	private static Context mContext;

	public LockPatternUtils(Context context) {
		mContext = context;
		preference = mContext.getSharedPreferences("istock",
				Context.MODE_PRIVATE);
	}

	/**
	 * Decodes each number of the text patternToString gives, e.g. "[0, 4, 8]", as a cell index
	 * (row * 3 + column).
	 */
	public static List<Cell> stringToPattern(String text) {
		// Each number b becomes the cell at row b / 3 and column b % 3. For example, 5 gives
		// row 1, column 2.
		List<Cell> result = new ArrayList<Cell>();

		final Matcher numbers = Pattern.compile("\\d+").matcher(text);
		while (numbers.find()) {
			byte b = Byte.parseByte(numbers.group());
			result.add(Cell.of(b / 3, b % 3));
		}
		return result;
	}

	/**
	 * Encodes each cell as a byte (row * 3 + column) and returns the string
	 * form of that byte array, or an empty string for a null pattern.
	 */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();

		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return Arrays.toString(res);
	}

	public void saveLockPattern(List<Cell> pattern) {
		Editor editor = preference.edit();
		editor.putString("lockPwd", patternToString(pattern));
		editor.commit();
	}

	public String getLockPatternString() {
		return preference.getString("lockPwd", "");
	}

	/**
	 * Returns 1 when the stored text equals the encoded pattern, 0 when it differs, and -1 when no
	 * pattern is stored.
	 */
	public int checkPattern(List<Cell> pattern) {
		String pwd = getLockPatternString();
		if (!pwd.equals("")) {
			if (pwd.equals(patternToString(pattern)))
				return 1;
			else
				return 0;
		} else
			return -1;
	}

	/**
	 * While locked, the stamp is only rewritten when clear is set, so an expired stamp is not
	 * renewed. With no stored pattern it writes -1.
	 */
	public void refreshLockedTime(boolean clear) {
		if (!isLocked() || clear) {
			String pwd = getLockPatternString();
			long blockedTime = new Date().getTime();

			if (TextUtils.isEmpty(pwd))
				blockedTime = -1;

			Editor editor = preference.edit();
			editor.putLong("lockedTime", blockedTime);
			editor.commit();
		}
	}

	public void checkLock() {
		if (isLocked())
			TeslaUtil.gotoActivity(mContext, CheckGuestureActivity.class,
					CheckGuestureActivity.ACTION, "1");
	}

	public boolean isLocked() {
		String pwd = getLockPatternString();
		Long lockedTime = preference.getLong("lockedTime", 0);
		Long now = new Date().getTime();
		// Example: a stamp of 1,000,000 ms stays unlocked until now passes 1,600,000. A missing
		// stamp reads as 0, so a stored pattern counts as locked at once.
		boolean flag = !TextUtils.isEmpty(pwd) && lockedTime + 10 * 60 * 1000 < now;
		Log.i("LockPatternUtils", flag + "");
		return flag;
	}

	public void clearLock() {
		// Saving null stores the empty string, so the refresh that follows writes -1 as the stamp.
		saveLockPattern(null);
		refreshLockedTime(true);
	}
}
