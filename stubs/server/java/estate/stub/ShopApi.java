// Stands in for the app's backend server (the real one can't be had): merchants, their goods and the shopping specials.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import estate.stub.StubServer.Call;

/**
 * SERVER-API §7.1-7.5 over the state's merchants (Merchant fields plus owner, latitude, longitude, addressLine, servicePhone
 * and deliverySet), goods (Goods fields plus goodsPropList) and specialGoods.
 */
class ShopApi {
	/** Members of a merchant record that are not part of the Merchant shape. */
	private static final Set<String> MERCHANT_ONLY = new HashSet<String>(
			Arrays.asList("owner", "latitude", "longitude", "addressLine", "servicePhone", "deliverySet"));

	private final StubServer s;

	ShopApi(StubServer s) {
		this.s = s;
		s.trxn("queryMerchantList", this::queryMerchantList);
		s.trxn("queryMerchantInfo", this::queryMerchantInfo);
		s.trxn("queryMerchantGoods", this::queryMerchantGoods);
		s.trxn("queryGoodsInfo", this::queryGoodsInfo);
		s.trxn("querySpecialGoods", this::querySpecialGoods);
	}

	/**
	 * {merchantType, merStatus, merchantName(opt), pageNo+pageSize(opt), latitude+longitude+distance(opt),
	 * attentionScore|starLevel "DESC"(opt)}: the matching merchants as MerchantInfo, nearest first unless sorted.
	 */
	private Object queryMerchantList(Call c) {
		double within = c.str("distance").isEmpty() ? Double.MAX_VALUE : Double.parseDouble(c.str("distance"));
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("merchants")) {
			JsonObject m = e.getAsJsonObject();
			if (!StubServer.str(m, "merchantType").equals(c.str("merchantType"))
					|| !c.str("merStatus").isEmpty() && !StubServer.str(m, "merStatus").equals(c.str("merStatus"))
					|| !StubServer.str(m, "merchantName").contains(c.str("merchantName"))) {
				continue;
			}
			JsonObject info = merchantInfo(m, c);
			if (info.get("distance").getAsDouble() <= within) {
				list.add(info);
			}
		}
		if (c.str("attentionScore").equals("DESC")) {
			Collections.sort(list, (a, b) -> Integer.compare(score(b, "attentionScore"), score(a, "attentionScore")));
		} else if (c.str("starLevel").equals("DESC")) {
			Collections.sort(list, (a, b) -> Double.compare(Double.parseDouble(StubServer.str(b.getAsJsonObject("merchant"), "starLevel")),
					Double.parseDouble(StubServer.str(a.getAsJsonObject("merchant"), "starLevel"))));
		} else {
			Collections.sort(list, (a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
		}
		int from = 0, to = list.size();
		if (!c.str("pageNo").isEmpty() && !c.str("pageSize").isEmpty()) {
			int size = Integer.parseInt(c.str("pageSize"));
			from = Math.min(list.size(), (Integer.parseInt(c.str("pageNo")) - 1) * size);
			to = Math.min(list.size(), from + size);
		}
		JsonArray beans = new JsonArray();
		for (JsonObject o : list.subList(from, to)) {
			beans.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("merchantBeanList", beans);
		return o;
	}

	private static int score(JsonObject info, String name) {
		return Integer.parseInt(StubServer.str(info.getAsJsonObject("merchant"), name));
	}

	/** {merchantCode}: a MerchantInfo at the top level. */
	private Object queryMerchantInfo(Call c) {
		JsonObject m = merchant(s, c.str("merchantCode"));
		if (m == null) {
			return StubServer.error("ABFM0040", "商家不存在");
		}
		JsonObject o = StubServer.ok();
		for (Map.Entry<String, JsonElement> e : merchantInfo(m, c).entrySet()) {
			o.add(e.getKey(), e.getValue());
		}
		return o;
	}

	/** {merchantCode, goodsName(opt)}: the merchant's goods whose name holds goodsName, with its address and phone. */
	private Object queryMerchantGoods(Call c) {
		JsonObject m = merchant(s, c.str("merchantCode"));
		if (m == null) {
			return StubServer.error("ABFM0040", "商家不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("goods")) {
			JsonObject g = e.getAsJsonObject();
			if (StubServer.str(g, "merchantCode").equals(c.str("merchantCode")) && StubServer.str(g, "goodsName").contains(c.str("goodsName"))) {
				list.add(goodsInfo(s, g));
			}
		}
		JsonObject o = StubServer.ok();
		o.add("goodsList", list);
		JsonObject address = new JsonObject();
		address.addProperty("addressLine", StubServer.str(m, "addressLine"));
		o.add("address", address);
		JsonObject merchant = new JsonObject();
		merchant.addProperty("servicePhone", StubServer.str(m, "servicePhone"));
		o.add("merchant", merchant);
		return o;
	}

	/** {goodsCode}: a GoodsInfo at the top level. */
	private Object queryGoodsInfo(Call c) {
		JsonObject g = goods(s, c.str("goodsCode"));
		if (g == null) {
			return StubServer.error("ABFM0041", "商品不存在");
		}
		JsonObject o = StubServer.ok();
		for (Map.Entry<String, JsonElement> e : goodsInfo(s, g).entrySet()) {
			o.add(e.getKey(), e.getValue());
		}
		return o;
	}

	/** The specials, each with its goods' name, price (the lowest of its choices) and merchant name. */
	private Object querySpecialGoods(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("specialGoods")) {
			JsonObject sp = e.getAsJsonObject().deepCopy();
			JsonObject g = goods(s, StubServer.str(sp, "goodsCode"));
			if (g == null) {
				continue;
			}
			String price = StubServer.str(g, "goodsCost");
			if (g.has("goodsPropList")) {
				for (JsonElement p : g.getAsJsonArray("goodsPropList")) {
					String v = StubServer.str(p.getAsJsonObject(), "goodsPrice");
					if (Double.parseDouble(v) < Double.parseDouble(price)) {
						price = v;
					}
				}
			}
			sp.addProperty("goodsName", StubServer.str(g, "goodsName"));
			sp.addProperty("goodsPrice", price);
			sp.addProperty("merchantName", StubServer.str(merchant(s, StubServer.str(g, "merchantCode")), "merchantName"));
			list.add(sp);
		}
		JsonObject o = StubServer.ok();
		o.add("specialGoodsList", list);
		return o;
	}

	/** {merchant, deliverySet, distance}: distance in whole metres from the call's latitude/longitude, "0" without them. */
	private static JsonObject merchantInfo(JsonObject m, Call c) {
		JsonObject o = new JsonObject();
		o.add("merchant", merchantPart(m));
		o.add("deliverySet", m.getAsJsonObject("deliverySet").deepCopy());
		o.addProperty("distance", c.str("latitude").isEmpty() || c.str("longitude").isEmpty() ? "0" : String.valueOf(CommunityApi.metres(
				Double.parseDouble(c.str("latitude")), Double.parseDouble(c.str("longitude")),
				Double.parseDouble(StubServer.str(m, "latitude")), Double.parseDouble(StubServer.str(m, "longitude")))));
		return o;
	}

	/** The Merchant shape of a merchant record. */
	static JsonObject merchantPart(JsonObject m) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> e : m.entrySet()) {
			if (!MERCHANT_ONLY.contains(e.getKey())) {
				o.add(e.getKey(), e.getValue().deepCopy());
			}
		}
		return o;
	}

	/** The GoodsInfo shape of a goods record: goods (with its merchant's name), goodsPropList, goodsDiscountList. */
	static JsonObject goodsInfo(StubServer s, JsonObject g) {
		JsonObject goods = g.deepCopy();
		goods.remove("goodsPropList");
		goods.addProperty("merchantName", StubServer.str(merchant(s, StubServer.str(g, "merchantCode")), "merchantName"));
		JsonObject o = new JsonObject();
		o.add("goods", goods);
		o.add("goodsPropList", g.has("goodsPropList") ? g.getAsJsonArray("goodsPropList").deepCopy() : new JsonArray());
		o.add("goodsDiscountList", new JsonArray());
		return o;
	}

	/** The merchant record of this code, or null. */
	static JsonObject merchant(StubServer s, String merchantCode) {
		for (JsonElement e : s.state.getAsJsonArray("merchants")) {
			if (StubServer.str(e.getAsJsonObject(), "merchantCode").equals(merchantCode)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The goods record of this code, or null. */
	static JsonObject goods(StubServer s, String goodsCode) {
		for (JsonElement e : s.state.getAsJsonArray("goods")) {
			if (StubServer.str(e.getAsJsonObject(), "goodsCode").equals(goodsCode)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}
}
