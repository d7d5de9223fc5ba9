/*
 * Records which stock codes a user has viewed and reads them back joined with stock details.
 * insertHistory adds a uid and code pair at most once, getHistoryList reads them through the
 * view_history view sorted by code, and cleanHistory removes all of one user's entries.
 */
package com.alteto.jiucai.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alteto.jiucai.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StockHistoryDao {

	/**
	 * Inserts the uid and code pair unless a row with that pair already exists, so repeated views
	 * of one stock leave a single row.
	 */
	public static void insertHistory(final Context ctx, final String uid, final String code) {
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        try {
        	ContentValues cvs = new ContentValues();
    		cvs.put("uid", uid);
    		cvs.put("code", code);
    		// Both timestamp columns get the constant 1 rather than a real time.
    		cvs.put("created_at", 1);
    		cvs.put("updated_at", 1);
    		// The existence check runs inside the same transaction as the insert.
    		Cursor csr = db.rawQuery("select 1 from stock_history where code = ? and uid = ? ", new String[]{code, uid});
    		if(!csr.moveToFirst()){
    			db.insert("stock_history", null, cvs);
    		}
    		csr.close();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Reads the user's history from view_history, which supplies name and py next to each code.
     * Each map also gets mine set to "1" or "0" by whether its code is in listMine.
     */
    public static List<Map<String, String>> getHistoryList(Context ctx, List<String> listMine, String uid){
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getReadableDatabase();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            Cursor csr = null;
            csr = db.rawQuery("select code, name, py from view_history where uid = ? order by code ", new String[]{uid});
            while(csr.moveToNext()){
                Map<String,String> itemMap = new HashMap<String, String>();
                itemMap.put("code", csr.getString(0));
                itemMap.put("name", csr.getString(1));
                itemMap.put("py", csr.getString(2));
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
        return list;
    }
    /**
     * Deletes every history row for the given uid; other users' rows stay.
     */
    public static void cleanHistory(Context ctx, String uid){
        SQLiteDatabase db = DBHelper.initDBHelper(ctx).getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("delete from stock_history where uid = ? ",new String[]{uid});
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }
}
