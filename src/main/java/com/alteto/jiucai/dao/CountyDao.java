/*
 * Keeps a local SQLite table of counties: one method replaces every row with a downloaded JSON
 * array, the other searches it by keyword for display. Both open a database from DBHelper and
 * close it before returning, so no connection is held between calls.
 */
package com.alteto.jiucai.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.County;
import com.alteto.jiucai.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CountyDao {

	/**
	 * Replaces the whole table with the array's rows in one transaction; a failure midway commits
	 * nothing and keeps the old rows.
	 */
	public static void insertCounties(final Context ctx, final JSONArray array) {
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        try {
        	// Clear old rows first so a resync never leaves duplicates.
        	db.execSQL("DELETE from county");	//清空数据，保证没有重复
        	for(int i=0;i<array.size();i++){
        		ContentValues cvs = new ContentValues();
                // Each array element is bound to a County bean first, so only its code, province,
                // county and py values reach the row.
                County cc = JSONObject.toJavaObject(array.getJSONObject(i),County.class);
                cvs.put("code", cc.getCode());
        		cvs.put("province", cc.getProvince());
        		cvs.put("county", cc.getCounty());
        		cvs.put("py", cc.getPy());
        		db.insert("county", null, cvs);
        	}
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns one map per matching row with keys code, text and py; a null or empty keyword skips
     * the query and yields an empty list.
     */
    public static List<Map<String, String>> getCountyList(Context ctx, String keyword){
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getReadableDatabase();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        if(!TextUtils.isEmpty(keyword)){
            try {
                // Wraps the keyword for a substring match, e.g. "sh" becomes "%sh%" and is bound
                // to all three placeholders, so a hit in any one column is enough.
                final String key = "%"+keyword+"%";
                Cursor csr = db.rawQuery("select code, province, county, py from county where py like ? or province like ?  or county like ? ", new String[]{key, key, key});
                while(csr.moveToNext()){
                    Map<String,String> itemMap = new HashMap<String, String>();
                    itemMap.put("code", csr.getString(0));
                    // The display text joins province and county with a single space, e.g.
                    // province "A" and county "B" give "A B".
                    itemMap.put("text", csr.getString(1) + " " + csr.getString(2));
                    itemMap.put("py", csr.getString(3));
                    list.add(itemMap);
                }
                csr.close();
            } finally {
                db.close();
            }
        }
        return list;
    }
}
