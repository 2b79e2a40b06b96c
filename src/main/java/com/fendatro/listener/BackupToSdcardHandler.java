/*
 * Callbacks for progress with a file name, final success and failure counts, or failure.
 */
package com.fendatro.listener;

public interface BackupToSdcardHandler {

	public void onSdcardBackupProgress(int total, int progress, String fileName);

	public void onSdcardBackupCompleted(int successCount, int failCount);

	public void onSdcardBackupFailed();
}
