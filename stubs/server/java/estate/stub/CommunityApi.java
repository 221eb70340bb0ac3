// Stands in for the app's backend server (the real one can't be had): communities, houses and property addresses.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import estate.stub.StubServer.Call;

/** SERVER-API §4, and the community / house / AddrInfo shapes of §1 built from the state's communities, towers and houses. */
class CommunityApi {
	private final StubServer s;

	CommunityApi(StubServer s) {
		this.s = s;
		s.trxn("queryCommunity", this::queryCommunity);
		s.trxn("queryNearCommunity", this::queryNearCommunity);
		s.trxn("queryLikeCommunity", this::queryLikeCommunity);
	}

	/** {latitude, longitude, distance}: the communities within distance metres, nearest first. */
	private Object queryNearCommunity(Call c) {
		double within = Double.parseDouble(c.str("distance").isEmpty() ? "20000" : c.str("distance"));
		JsonArray comns = new JsonArray();
		for (JsonObject o : advCommunities(c)) {
			if (o.get("distance").getAsDouble() <= within) {
				comns.add(o);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("comns", comns);
		return o;
	}

	/** {cityName, commName(opt), latitude(opt), longitude(opt)}: the city's communities whose name holds commName. */
	private Object queryLikeCommunity(Call c) {
		JsonArray comns = new JsonArray();
		for (JsonObject o : advCommunities(c)) {
			JsonObject place = o.getAsJsonObject("addressdata");
			if (StubServer.str(place, "cityName").equals(c.str("cityName")) && StubServer.str(o, "commName").contains(c.str("commName"))) {
				comns.add(o);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("comns", comns);
		return o;
	}

	/** Every community as an AdvCommunity, with its distance in metres from the call's latitude/longitude (0 without them), nearest first. */
	private List<JsonObject> advCommunities(Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("communities")) {
			JsonObject comm = e.getAsJsonObject();
			JsonObject o = communityPart(s, comm);
			JsonObject place = comm.getAsJsonObject("address");
			o.addProperty("distance", c.str("latitude").isEmpty() || c.str("longitude").isEmpty() ? 0 : metres(
					Double.parseDouble(c.str("latitude")), Double.parseDouble(c.str("longitude")),
					Double.parseDouble(StubServer.str(place, "latitude")), Double.parseDouble(StubServer.str(place, "longitude"))));
			o.add("addressdata", place.deepCopy());
			list.add(o);
		}
		Collections.sort(list, (a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
		return list;
	}

	/** Great-circle distance in whole metres. */
	static long metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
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
