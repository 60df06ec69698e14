// Stand-in for the Baidu speech demo core's IStatus: the Message.what codes the speech stand-ins
// send to the app's handler.
package com.baidu.aip.asrwakeup3.core.recog;

public interface IStatus {
	int STATUS_NONE = 2;
	int STATUS_WAKEUP_SUCCESS = 7001;
	/** obj: a status text. */
	int WHAT_MESSAGE_STATUS = 1001;
	/** obj: an error text. */
	int WHAT_MESSAGE_ERROR = 1003;
	/** obj: the recognised sentence. */
	int WHAT_MESSAGE_RESULT = 1005;
}
