/*
 * Refresh hooks for three contact views, each taking a data-reset flag.
 */
package com.dranofen.mobi360.interfaces;

public interface ContactUpdater {
	public void updateAllContactsView(boolean resetData);
	public void updateAllDuplicatedContactsView(boolean resetData);
	public void updateAllNoTelephoneContactsView(boolean resetData);
}
