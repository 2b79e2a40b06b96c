package com.fendatro.listener;

public interface BackupToSdcardHandler {

	public void onSdcardBackupProgress(int progress, int max, String fileName);

	public void onSdcardBackupCompleted(int succcessNum, int fail);

	public void onSdcardBackupFailed();
}
