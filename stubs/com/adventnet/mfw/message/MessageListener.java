// Stand-in for the host framework's MessageListener: what Messenger hands each published message to.
package com.adventnet.mfw.message;

public interface MessageListener {
	void onMessage(Object msg);
}
