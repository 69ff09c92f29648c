// Small replacement for the outside library espoto client (OfflineRequestObject), which cannot be had here.
package com.espoto.client;

import com.espoto.client.interfaces.IUseCase;
import com.google.gson.JsonObject;

/** A request kept in RequestClient's offline queue until it can be sent. */
public class OfflineRequestObject {

	private final String requestTag;
	private final IUseCase useCase;
	private final String url;
	private final JsonObject body;

	OfflineRequestObject(String requestTag, IUseCase useCase, String url, JsonObject body) {
		this.requestTag = requestTag;
		this.useCase = useCase;
		this.url = url;
		this.body = body;
	}

	public String getRequestTag() {
		return requestTag;
	}

	public IUseCase getUseCase() {
		return useCase;
	}

	public String getUrl() {
		return url;
	}

	public JsonObject getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "OfflineRequestObject{tag=" + requestTag + ", useCase=" + useCase + ", url=" + url + ", body=" + body + "}";
	}
}
