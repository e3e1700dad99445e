// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelmsg;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {
	// what a message carries: a text, a picture or a web page
	public interface IMediaObject extends Serializable {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
