// Stand-in for the publisher SDK's callback, which can't be had here (see README).
package com.ymgame.gp.listenerCallback;

public interface IFuntionCheck {
	void checkFunctionOpen(String fbflag, String rateFlag, String paymentflag);
}
