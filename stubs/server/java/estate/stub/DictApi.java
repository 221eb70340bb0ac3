// Stands in for the app's backend server (the real one can't be had): the dictionaries (code tables).
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import estate.stub.StubServer.Call;

/** SERVER-API §3: the state's dicts hold {code: name} per dictionary. */
class DictApi {
	private final StubServer s;

	DictApi(StubServer s) {
		this.s = s;
		s.trxn("dictItemLists", this::dictItemLists);
	}

	/** {dicts:"sex,interestGrp,.."}: dictMap with [{id:{id}, name}] for each requested dictionary the state has. */
	private Object dictItemLists(Call c) {
		JsonObject dicts = s.state.getAsJsonObject("dicts");
		JsonObject dictMap = new JsonObject();
		for (String part : c.str("dicts").split(",")) {
			String name = part.trim();
			JsonObject dict = dicts.getAsJsonObject(name);
			if (dict == null) {
				continue;
			}
			JsonArray items = new JsonArray();
			for (Map.Entry<String, JsonElement> e : dict.entrySet()) {
				JsonObject id = new JsonObject();
				id.addProperty("dictType", name);
				id.addProperty("id", e.getKey());
				JsonObject item = new JsonObject();
				item.add("id", id);
				item.addProperty("name", e.getValue().getAsString());
				items.add(item);
			}
			dictMap.add(name, items);
		}
		JsonObject o = StubServer.ok();
		o.add("dictMap", dictMap);
		return o;
	}
}
