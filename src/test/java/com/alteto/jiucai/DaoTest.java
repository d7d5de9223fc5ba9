/*
 * Checks that Response counts only rtn_code S00000 as success and reads data fields with or
 * without the z_ prefix. It also checks that the stock, history and county DAOs return the right
 * rows from their searches. Each test first writes its own rows through an insert method, using
 * app() from JobTest, and then queries them.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.CountyDao;
import com.alteto.jiucai.dao.StockDao;
import com.alteto.jiucai.dao.StockHistoryDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The response envelope and the local tables the searches read. */
public class DaoTest extends JobTest {

	@Test
	public void responseSucceedsOnlyOnS00000AndPrefixesDataKeys() {
		// The asserts need getDataString("name") and getDataString("z_name") to return the same
		// value, so a key without the prefix must get z_ added. getDataInt must also turn the
		// string "3" into the int 3.
		Response ok = new Response("{\"rtn_code\":\"S00000\",\"z_name\":\"韭菜\",\"z_count\":\"3\"}");
		assertTrue(ok.isSuccess());
		assertEquals("韭菜", ok.getDataString("name"));
		assertEquals("韭菜", ok.getDataString("z_name"));
		assertEquals(3, ok.getDataInt("count"));
		Response stale = new Response("{\"rtn_code\":\"E00001\",\"rtn_msg\":\"请重新登录\"}");
		assertFalse(stale.isSuccess());
		assertEquals("请重新登录", stale.getRtnMsg());
		// An empty object has no rtn_code at all, so it must not count as success.
		assertFalse(new Response("{}").isSuccess());
	}

	@Test
	public void stockSearchMatchesCodePinyinAndNameAndMarksTheWatchList() {
		// fastjson accepts these unquoted keys and single-quoted values, so the rows can be
		// written inline.
		StockDao.insertStocks(app(), JSONArray.parseArray("[{code:'sh600000',name:'浦发银行',py:'pfyh'},"
				+ "{code:'sh601318',name:'中国平安',py:'zgpa'},{code:'sz000001',name:'平安银行',py:'payh'}]"));
		// Only codes in this list come back with mine set to "1".
		List<String> mine = Arrays.asList("sz000001");
		// "6000" matches the code sh600000 only, while "zgp" matches the start of the pinyin zgpa,
		// so a partial keyword is enough.
		assertEquals(Arrays.asList("sh600000"), codes(StockDao.getStockList(app(), mine, "6000")));
		assertEquals(Arrays.asList("sh601318"), codes(StockDao.getStockList(app(), mine, "zgp")));
		List<Map<String, String>> pingan = StockDao.getStockList(app(), mine, "平安");
		// Both 中国平安 and 平安银行 contain 平安, so there are two hits, and only sz000001 is on the watch
		// list.
		assertEquals(2, pingan.size());
		for (Map<String, String> row : pingan) {
			assertEquals(row.get("code").equals("sz000001") ? "1" : "0", row.get("mine"));
		}
		// An empty keyword returns no rows, not the whole table.
		assertTrue(StockDao.getStockList(app(), mine, "").isEmpty());
	}

	@Test
	public void historyKeepsEachStockOncePerUserThroughTheView() {
		StockDao.insertStocks(app(), JSONArray.parseArray("[{code:'sh600000',name:'浦发银行',py:'pfyh'}]"));
		StockHistoryDao.insertHistory(app(), "u1", "sh600000");
		// The same stock is recorded twice for u1, but the history must still hold one row.
		StockHistoryDao.insertHistory(app(), "u1", "sh600000");
		StockHistoryDao.insertHistory(app(), "u2", "sh600000");
		List<Map<String, String>> history = StockHistoryDao.getHistoryList(app(),
				Collections.<String>emptyList(), "u1");
		assertEquals(1, history.size());
		assertEquals("浦发银行", history.get(0).get("name"));
		// The watch list passed in is empty, so mine is "0".
		assertEquals("0", history.get(0).get("mine"));
		// Clearing removes only u1's rows; u2 keeps its entry.
		StockHistoryDao.cleanHistory(app(), "u1");
		assertTrue(StockHistoryDao.getHistoryList(app(), Collections.<String>emptyList(), "u1").isEmpty());
		assertEquals(1, StockHistoryDao.getHistoryList(app(), Collections.<String>emptyList(), "u2").size());
	}

	@Test
	public void countySearchMatchesPinyinProvinceAndCounty() {
		CountyDao.insertCounties(app(), JSONArray.parseArray("[{code:'330106',province:'浙江省',county:'西湖区',py:'xhq'},"
				+ "{code:'110105',province:'北京市',county:'朝阳区',py:'cyq'}]"));
		// The text column joins province and county with a single space.
		assertEquals("浙江省 西湖区", CountyDao.getCountyList(app(), "xh").get(0).get("text"));
		assertEquals("110105", CountyDao.getCountyList(app(), "北京").get(0).get("code"));
		assertEquals(2, CountyDao.getCountyList(app(), "区").size());
		// A null keyword gives an empty list, not an error.
		assertTrue(CountyDao.getCountyList(app(), null).isEmpty());
	}

	/**
	 * Collects the code column in the order returned, so comparing with a list checks the order as
	 * well as which rows came back.
	 */
	private static List<String> codes(List<Map<String, String>> rows) {
		String[] out = new String[rows.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = rows.get(i).get("code");
		}
		return Arrays.asList(out);
	}
}
