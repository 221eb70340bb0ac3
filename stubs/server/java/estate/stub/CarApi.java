// Stands in for the app's backend server (the real one can't be had): the users' cars.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import estate.stub.StubServer.Call;

/** SERVER-API §10: Retrofit POST /auto/list; the state's autos hold AutoInfo records, userID naming the owner. */
class CarApi {
	private final StubServer s;

	CarApi(StubServer s) {
		this.s = s;
		s.path("/auto/list", this::list);
	}

	/** {userId}: autoInfoList[] of the user's cars in the state's order; ABFM0018 for an unknown user. */
	private Object list(Call c) {
		String userId = c.str("userId");
		if (s.user(userId) == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("autos")) {
			if (userId.equals(StubServer.str(e.getAsJsonObject(), "userID"))) {
				list.add(e.deepCopy());
			}
		}
		JsonObject o = StubServer.ok();
		o.add("autoInfoList", list);
		return o;
	}
}
