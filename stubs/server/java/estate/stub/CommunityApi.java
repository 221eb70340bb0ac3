// Stands in for the app's backend server (the real one can't be had): communities, houses and property addresses.
package estate.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import estate.stub.StubServer.Call;

/** SERVER-API §4, and the community / house / AddrInfo shapes of §1 built from the state's communities, towers and houses. */
class CommunityApi {
	private final StubServer s;

	CommunityApi(StubServer s) {
		this.s = s;
		s.trxn("queryCommunity", this::queryCommunity);
	}

	/** {commCode}: a CommunityInfo at the top level. */
	private Object queryCommunity(Call c) {
		JsonObject comm = community(s, c.str("commCode"));
		if (comm == null) {
			return StubServer.error("ABFM0030", "小区不存在");
		}
		JsonObject o = StubServer.ok();
		o.add("community", communityPart(s, comm));
		JsonObject estate = estate(s, comm);
		if (estate != null) {
			o.add("estate", estate);
		}
		o.add("addressdata", comm.getAsJsonObject("address").deepCopy());
		return o;
	}

	static JsonObject community(StubServer s, String commCode) {
		for (JsonElement e : s.state.getAsJsonArray("communities")) {
			if (StubServer.str(e.getAsJsonObject(), "commCode").equals(commCode)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The flat community fields; totalCount = its houses, count = users registered to one of them. */
	static JsonObject communityPart(StubServer s, JsonObject comm) {
		Set<String> houses = new HashSet<String>();
		for (JsonElement t : comm.getAsJsonArray("towers")) {
			for (JsonElement h : t.getAsJsonObject().getAsJsonArray("houses")) {
				houses.add(StubServer.str(h.getAsJsonObject(), "houseCode"));
			}
		}
		int count = 0;
		for (JsonElement u : s.state.getAsJsonArray("users")) {
			for (JsonElement h : u.getAsJsonObject().getAsJsonArray("houses")) {
				if (houses.contains(h.getAsString())) {
					count++;
					break;
				}
			}
		}
		JsonObject o = new JsonObject();
		for (String name : new String[] { "commCode", "commName", "commType", "devCode" }) {
			o.addProperty(name, StubServer.str(comm, name));
		}
		o.addProperty("addrCode", StubServer.str(comm.getAsJsonObject("address"), "addrCode"));
		for (String name : new String[] { "estateCode", "workAddrCode" }) {
			o.addProperty(name, StubServer.str(comm, name));
		}
		o.addProperty("totalCount", String.valueOf(houses.size()));
		o.addProperty("count", String.valueOf(count));
		o.addProperty("indexMark", StubServer.str(comm, "indexMark"));
		o.addProperty("masCount", StubServer.str(comm, "masCount"));
		return o;
	}

	/** The estate (property company) that manages the community, as a copy, or null. */
	static JsonObject estate(StubServer s, JsonObject comm) {
		for (JsonElement e : s.state.getAsJsonArray("estates")) {
			if (StubServer.str(e.getAsJsonObject(), "estateCode").equals(StubServer.str(comm, "estateCode"))) {
				return e.getAsJsonObject().deepCopy();
			}
		}
		return null;
	}

	/** A House {houseCode, commCode, addrCode, towerNo, unitNo, floorNo, buildingNo, houseNo, area}, or null. */
	static JsonObject house(StubServer s, String houseCode) {
		for (JsonElement c : s.state.getAsJsonArray("communities")) {
			JsonObject comm = c.getAsJsonObject();
			for (JsonElement t : comm.getAsJsonArray("towers")) {
				for (JsonElement h : t.getAsJsonObject().getAsJsonArray("houses")) {
					JsonObject house = h.getAsJsonObject();
					if (StubServer.str(house, "houseCode").equals(houseCode)) {
						JsonObject o = new JsonObject();
						o.addProperty("houseCode", houseCode);
						o.addProperty("commCode", StubServer.str(comm, "commCode"));
						o.addProperty("addrCode", StubServer.str(comm.getAsJsonObject("address"), "addrCode"));
						o.addProperty("towerNo", StubServer.str(t.getAsJsonObject(), "towerNo"));
						for (String name : new String[] { "unitNo", "floorNo", "buildingNo", "houseNo", "area" }) {
							o.addProperty(name, StubServer.str(house, name));
						}
						return o;
					}
				}
			}
		}
		return null;
	}

	/** The AddrInfo of one of the user's houses; defaultInd "Y" for the customer's current house. */
	static JsonObject addrInfo(StubServer s, JsonObject user, String houseCode) {
		JsonObject house = house(s, houseCode);
		JsonObject comm = community(s, StubServer.str(house, "commCode"));
		JsonObject place = comm.getAsJsonObject("address");
		JsonObject address = new JsonObject();
		for (String name : new String[] { "addrCode", "addressLine", "cityName", "district", "latitude", "longitude", "stateName" }) {
			address.addProperty(name, StubServer.str(place, name));
		}
		address.addProperty("usedInd", "Y");
		JsonObject o = new JsonObject();
		o.add("address", address);
		o.addProperty("customerId", StubServer.str(user, "customerId"));
		o.addProperty("houseCode", houseCode);
		o.addProperty("commCode", StubServer.str(comm, "commCode"));
		o.addProperty("commName", StubServer.str(comm, "commName"));
		o.addProperty("commType", StubServer.str(comm, "commType"));
		for (String name : new String[] { "towerNo", "unitNo", "houseNo", "floorNo", "buildingNo" }) {
			o.addProperty(name, StubServer.str(house, name));
		}
		o.addProperty("defaultInd", houseCode.equals(StubServer.str(user, "houseCode")) ? "Y" : "N");
		o.addProperty("customerName", StubServer.str(user, "customerName"));
		return o;
	}
}
