// Stands in for the app's backend server (the real one can't be had): adding, changing and removing house addresses and delivery addresses.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import estate.stub.StubServer.Call;

/** SERVER-API §4.7-4.9: a user's houses are users[].houses (+ houseCode = the default); delivery addresses are the top-level receiveAddrs. */
class AddressApi {
	private final StubServer s;

	AddressApi(StubServer s) {
		this.s = s;
		s.trxn("saveAddrInfos", this::saveAddrInfos);
		s.trxn("queryReceiveAddrs", this::queryReceiveAddrs);
		s.trxn("receiveAddrMag", this::receiveAddrMag);
	}

	/**
	 * {operType A|U|D, userId, houseCode (U, D), commCode, towerNo, unitNo, houseNo, defaultInd}. A and U bind the user to the
	 * house of that community, tower, unit and number (made when the estate has none yet); defaultInd Y makes it the user's
	 * houseCode. D unbinds the house; if it was the default, the first house left becomes it.
	 */
	private Object saveAddrInfos(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonArray houses = u.getAsJsonArray("houses");
		String op = c.str("operType");
		JsonPrimitive old = new JsonPrimitive(c.str("houseCode"));
		if (("U".equals(op) || "D".equals(op)) && !houses.contains(old)) {
			return StubServer.error("ABFM0033", "该地址不存在");
		}
		if ("D".equals(op)) {
			houses.remove(old);
			if (old.getAsString().equals(StubServer.str(u, "houseCode"))) {
				u.addProperty("houseCode", houses.size() == 0 ? "" : houses.get(0).getAsString());
			}
			return StubServer.ok();
		}
		if (!"A".equals(op) && !"U".equals(op)) {
			return StubServer.error("ABFM0034", "不支持的操作类型");
		}
		JsonObject comm = CommunityApi.community(s, c.str("commCode"));
		if (comm == null) {
			return StubServer.error("ABFM0030", "小区不存在");
		}
		if (c.str("towerNo").isEmpty() || c.str("houseNo").isEmpty()) {
			return StubServer.error("ABFM0031", "请输入完整的信息");
		}
		String unitNo = "U".equals(op) && !c.body.has("unitNo") ? StubServer.str(CommunityApi.house(s, old.getAsString()), "unitNo") : c.str("unitNo");
		JsonPrimitive house = new JsonPrimitive(house(comm, c.str("towerNo"), unitNo, c.str("houseNo")));
		if (!house.equals(old) && houses.contains(house)) {
			return StubServer.error("ABFM0032", "您已经添加过该地址,请勿重复添加");
		}
		if ("A".equals(op)) {
			houses.add(house);
		} else if (!house.equals(old)) {
			houses.set(indexOf(houses, old), house);
			if (old.getAsString().equals(StubServer.str(u, "houseCode"))) {
				u.add("houseCode", house);
			}
		}
		if ("Y".equals(c.str("defaultInd")) || StubServer.str(u, "houseCode").isEmpty()) {
			u.add("houseCode", house);
		}
		return StubServer.ok();
	}

	/** The houseCode of the community's house with this tower, unit and number; a new house when there is none. */
	private String house(JsonObject comm, String towerNo, String unitNo, String houseNo) {
		JsonObject tower = null;
		for (JsonElement t : comm.getAsJsonArray("towers")) {
			if (StubServer.str(t.getAsJsonObject(), "towerNo").equals(towerNo)) {
				tower = t.getAsJsonObject();
			}
		}
		if (tower == null) {
			tower = new JsonObject();
			tower.addProperty("towerNo", towerNo);
			tower.add("houses", new JsonArray());
			comm.getAsJsonArray("towers").add(tower);
		}
		for (JsonElement h : tower.getAsJsonArray("houses")) {
			JsonObject o = h.getAsJsonObject();
			if (StubServer.str(o, "unitNo").equals(unitNo) && StubServer.str(o, "houseNo").equals(houseNo)) {
				return StubServer.str(o, "houseCode");
			}
		}
		int last = 0;
		for (JsonElement cm : s.state.getAsJsonArray("communities")) {
			for (JsonElement t : cm.getAsJsonObject().getAsJsonArray("towers")) {
				for (JsonElement h : t.getAsJsonObject().getAsJsonArray("houses")) {
					last = Math.max(last, Integer.parseInt(StubServer.str(h.getAsJsonObject(), "houseCode").substring(1)));
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("houseCode", "H" + (last + 1));
		o.addProperty("unitNo", unitNo);
		o.addProperty("floorNo", houseNo.length() > 2 ? houseNo.substring(0, houseNo.length() - 2) : "1");
		o.addProperty("houseNo", houseNo);
		o.addProperty("area", "");
		tower.getAsJsonArray("houses").add(o);
		return "H" + (last + 1);
	}

	private static int indexOf(JsonArray a, JsonElement e) {
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).equals(e)) {
				return i;
			}
		}
		return -1;
	}

	/** {userId}: addressList[] of the user's delivery addresses. */
	private Object queryReceiveAddrs(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("receiveAddrs")) {
			if (StubServer.str(e.getAsJsonObject(), "userId").equals(c.str("userId"))) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.remove("userId");
				list.add(o);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("addressList", list);
		return o;
	}

	/** {operType A|U|D, addrCode (U, D), stateName, cityName, district, addressLine, userId, defaultInd}: one default per user. */
	private Object receiveAddrMag(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonArray all = s.state.getAsJsonArray("receiveAddrs");
		String op = c.str("operType");
		JsonObject addr = null;
		int last = 0;
		for (JsonElement e : all) {
			JsonObject o = e.getAsJsonObject();
			last = Math.max(last, Integer.parseInt(StubServer.str(o, "addrCode").substring(1)));
			if (StubServer.str(o, "addrCode").equals(c.str("addrCode")) && StubServer.str(o, "userId").equals(c.str("userId"))) {
				addr = o;
			}
		}
		if ("A".equals(op)) {
			addr = new JsonObject();
			addr.addProperty("addrCode", "R" + (last + 1));
			addr.addProperty("userId", c.str("userId"));
			addr.addProperty("customerId", StubServer.str(u, "customerId"));
		} else if (addr == null) {
			return StubServer.error("ABFM0041", "该收件地址不存在");
		} else if ("D".equals(op)) {
			all.remove(addr);
			return StubServer.ok();
		} else if (!"U".equals(op)) {
			return StubServer.error("ABFM0034", "不支持的操作类型");
		}
		for (String name : new String[] { "stateName", "cityName", "district", "addressLine" }) {
			if (c.str(name).trim().isEmpty()) {
				return StubServer.error("ABFM0040", "请输入完整的信息");
			}
		}
		for (String name : new String[] { "addressLine", "cityName", "district", "stateName" }) {
			addr.addProperty(name, c.str(name).trim());
		}
		if ("Y".equals(c.str("defaultInd"))) {
			for (JsonElement e : all) {
				if (StubServer.str(e.getAsJsonObject(), "userId").equals(c.str("userId"))) {
					e.getAsJsonObject().addProperty("defaultInd", "N");
				}
			}
		}
		addr.addProperty("defaultInd", "Y".equals(c.str("defaultInd")) ? "Y" : "N");
		if ("A".equals(op)) {
			all.add(addr);
		}
		return StubServer.ok();
	}
}
