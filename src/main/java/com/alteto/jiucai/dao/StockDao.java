/*
 * Keeps a local SQLite stock table: insertStocks swaps in a full downloaded list, and getStockList
 * searches it by code, name or py. Search results are flagged against the caller's own list of
 * codes so the screen can mark stocks already held. Each call opens and closes its own database.
 */
package com.alteto.jiucai.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Stock;
import com.alteto.jiucai.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StockDao {

	/**
	 * Deletes every stock row and inserts the array in one transaction. A failure midway rolls it
	 * back, so the old rows stay.
	 */
	public static void insertStocks(final Context ctx, final JSONArray array) {
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        try {
        	db.execSQL("DELETE from stock");	//清空数据，保证没有重复
        	for(int i=0;i<array.size();i++){
        		ContentValues cvs = new ContentValues();
                // Binding each element to a Stock bean means only code, name and py are stored;
                // other JSON fields are dropped.
                Stock ss = JSONObject.toJavaObject(array.getJSONObject(i),Stock.class);
                cvs.put("code", ss.getCode());
        		cvs.put("name", ss.getName());
        		cvs.put("py", ss.getPy());
        		db.insert("stock", null, cvs);
        	}
        	db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns maps with keys code, name, py and mine for rows matching the keyword; a null or
     * empty keyword returns an empty list without querying. listMine must not be null when the
     * keyword is non-empty.
     */
    public static List<Map<String, String>> getStockList(Context ctx, List<String> listMine, String keyword){
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getReadableDatabase();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        if(!TextUtils.isEmpty(keyword)){
            try {
                Cursor csr = null;
                // Substring match on all three columns, e.g. keyword "60" matches any code
                // containing "60".
                final String key = "%"+keyword+"%";
                csr = db.rawQuery("select code, name, py from stock where code like ? or py like ? or name like ? ", new String[]{key, key, key});
                while(csr.moveToNext()){
                    Map<String,String> itemMap = new HashMap<String, String>();
                    itemMap.put("code", csr.getString(0));
                    itemMap.put("name", csr.getString(1));
                    itemMap.put("py", csr.getString(2));
                    // mine is "1" when the row's code appears in listMine and "0" otherwise, e.g.
                    // code "600000" in listMine gives "1".
                    if(listMine.contains(csr.getString(0))){
                        itemMap.put("mine", "1");
                    }else{
                        itemMap.put("mine", "0");
                    }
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
