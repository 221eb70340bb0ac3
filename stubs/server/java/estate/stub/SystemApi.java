// Stands in for the app's backend server (the real one can't be had): the app's own links (download page for sharing).
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import estate.stub.StubServer.Call;

/** SERVER-API §2.15: the state's systemLinks, each {linkType, linkName, path} with path under the server's base URL. */
class SystemApi {
	private final StubServer s;

	SystemApi(StubServer s) {
		this.s = s;
		s.path("/system/appUrl", this::appUrl);
	}

	/** {linkType}: systemLinkList[{linkType, linkName, linkUrl}] of that type. */
	private Object appUrl(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("systemLinks")) {
			JsonObject link = e.getAsJsonObject();
			if (StubServer.str(link, "linkType").equals(c.str("linkType"))) {
				JsonObject o = new JsonObject();
				o.addProperty("linkType", StubServer.str(link, "linkType"));
				o.addProperty("linkName", StubServer.str(link, "linkName"));
				o.addProperty("linkUrl", s.baseUrl() + StubServer.str(link, "path"));
				list.add(o);
			}
		}
		if (list.size() == 0) {
			return StubServer.error("ABFM0040", "链接不存在");
		}
		JsonObject o = StubServer.ok();
		o.add("systemLinkList", list);
		return o;
	}
}
