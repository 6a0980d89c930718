/*
 * Listener callbacks for a server request's start, per-command success or error, finish with a
 * completion code, and account errors.
 */
package com.calvetro.mpp.common;

import com.calvetro.mpp.server.MppServerBase;

public interface ISupportProgress {
	void onStartProgress(MppServerBase mppServer);
	void onCommandCompleted(ISupportSupercall cmd);
	void onCommandError(ISupportSupercall cmd);
	void onFinishedProgress(MppServerBase mppServer, int completionCode);
	void onAccountError(MppServerBase mppServer);
}
