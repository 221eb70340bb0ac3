// Stands in for the app's backend server (the real one can't be had): the user document, its profile changes and the user's property addresses.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import estate.stub.StubServer.Call;
import estate.stub.StubServer.Session;

/** SERVER-API §2.6, §2.12 and §4.6. */
class UserApi {
	private final StubServer s;

	UserApi(StubServer s) {
		this.s = s;
		s.trxn("queryUserInfo", this::queryUserInfo);
		s.trxn("queryAddrInfos", this::queryAddrInfos);
		s.trxn("updateUserInfo", this::updateUserInfo);
	}

	/** {userId, and one of nickName, customerName, sex, interestId ("01,04"), profileId}: the whole userInfo document again. */
	private Object updateUserInfo(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		String[][] fields = { { "nickName", "nickName" }, { "customerName", "customerName" }, { "sex", "customerSex" }, { "profileId", "businessId" } };
		for (String[] f : fields) {
			if (c.body.has(f[0])) {
				u.addProperty(f[1], c.str(f[0]));
			}
		}
		if (c.body.has("interestId")) {
			JsonArray interests = new JsonArray();
			for (String id : c.str("interestId").split(",")) {
				if (!id.isEmpty()) {
					interests.add(id);
				}
			}
			u.add("interests", interests);
		}
		return userInfo(u, c.session);
	}

	/** {userId}: the whole userInfo document; ABFM0018 for an unknown phone. */
	private Object queryUserInfo(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		return userInfo(u, c.session);
	}

	/** {userId}: addrInfos[] of the user's houses. */
	private Object queryAddrInfos(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonObject o = StubServer.ok();
		o.add("addrInfos", addrInfos(u));
		return o;
	}

	/** user, customer, payPwdSetInd, interestInfoList, addrInfos and communitys[{cmnCommunity, estate, addressdata}]. */
	JsonObject userInfo(JsonObject u, Session caller) {
		String userId = StubServer.str(u, "userId");
		String customerId = StubServer.str(u, "customerId");
		JsonObject user = new JsonObject();
		user.addProperty("userId", userId);
		user.addProperty("customerId", customerId);
		if (!StubServer.str(u, "nickName").isEmpty()) {
			user.addProperty("nickName", StubServer.str(u, "nickName"));
		}
		for (String name : new String[] { "dftPwdInd", "queryPwdType", "userStatus", "payPwdInd", "payPwdSetInd" }) {
			user.addProperty(name, StubServer.str(u, name));
		}
		user.addProperty("refreshToken", s.refreshTokenOf(userId, caller));

		JsonObject customer = new JsonObject();
		customer.addProperty("customerId", customerId);
		for (String name : new String[] { "customerName", "customerSex", "houseCode", "businessId" }) {
			customer.addProperty(name, StubServer.str(u, name));
		}
		if (!StubServer.str(u, "headImage").isEmpty()) {
			customer.addProperty("headImage", StubServer.str(u, "headImage"));
		}
		customer.addProperty("infoPercent", infoPercent(u));

		JsonArray interests = new JsonArray();
		for (JsonElement e : u.getAsJsonArray("interests")) {
			JsonObject id = new JsonObject();
			id.addProperty("interestgrpId", e.getAsString());
			id.addProperty("customerId", customerId);
			JsonObject item = new JsonObject();
			item.add("id", id);
			interests.add(item);
		}

		Set<String> commCodes = new LinkedHashSet<String>();
		for (JsonElement h : u.getAsJsonArray("houses")) {
			commCodes.add(StubServer.str(CommunityApi.house(s, h.getAsString()), "commCode"));
		}
		JsonArray communitys = new JsonArray();
		for (String commCode : commCodes) {
			JsonObject comm = CommunityApi.community(s, commCode);
			JsonObject item = new JsonObject();
			item.add("cmnCommunity", CommunityApi.communityPart(s, comm));
			JsonObject estate = CommunityApi.estate(s, comm);
			if (estate != null) {
				item.add("estate", estate);
			}
			item.add("addressdata", comm.getAsJsonObject("address").deepCopy());
			communitys.add(item);
		}

		JsonObject o = StubServer.ok();
		o.add("user", user);
		o.add("customer", customer);
		o.addProperty("payPwdSetInd", StubServer.str(u, "payPwdSetInd"));
		o.add("interestInfoList", interests);
		o.add("addrInfos", addrInfos(u));
		o.add("communitys", communitys);
		return o;
	}

	private JsonArray addrInfos(JsonObject u) {
		JsonArray list = new JsonArray();
		for (JsonElement h : u.getAsJsonArray("houses")) {
			list.add(CommunityApi.addrInfo(s, u, h.getAsString()));
		}
		return list;
	}

	/** Share of the filled profile items (nick name, real name, sex, job, hobbies, head image) as "0.83". */
	private static String infoPercent(JsonObject u) {
		int filled = u.getAsJsonArray("interests").size() > 0 ? 1 : 0;
		for (String name : new String[] { "nickName", "customerName", "customerSex", "businessId", "headImage" }) {
			if (!StubServer.str(u, name).isEmpty()) {
				filled++;
			}
		}
		return String.format(Locale.US, "%.2f", filled / 6.0);
	}
}
