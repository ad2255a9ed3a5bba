// Stand-in for the publisher SDK's callback, which can't be had here (see README).
package com.ymgame.gp.listenerCallback;

public interface OnInitPrivacyListener {
	void success();

	void fail();
}
