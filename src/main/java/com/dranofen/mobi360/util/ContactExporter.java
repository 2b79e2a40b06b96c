package com.dranofen.mobi360.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fendatro.data.model.ContactInfo;
import com.dranofen.mobi360.AppController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactExporter {
	/**
	 * Numbers without a leading "+" get the "+84" prefix in place of one leading "0", then dashes
	 * and spaces are removed. For example, "0912 345-678" becomes "+84912345678". A null number
	 * throws.
	 */
	public static String normalizePhone(String number) {
		if (!number.startsWith("+")) {
			if (number.startsWith("0")) {
				number = "+84" + number.substring(1);
			} else {
				number = "+84" + number;
			}
		}
		number = number.replace("-", "");
		number = number.replace(" ", "");
		return number;
	}
	
	/**
	 * Writes the vCards of selected contacts into a timestamped .vcf file in the cache subfolder
	 * and returns its absolute path. Returns null only if setting up the file throws. A contact
	 * whose vCard cannot be read is skipped, so the file may hold fewer entries than were
	 * selected.
	 */
	public static String exportSelectedContacts(List<ContactInfo> list) {
		String path = null;
		try {
			ContentResolver cr = AppController.instance.getApplicationContext()
                    .getContentResolver();
			final File folder = StorageUtils.getSubStorageDir("cache");
	        final File contactFile = new File(folder, "selected_contact_" +
	                 System.currentTimeMillis() + ".vcf");
	        if (contactFile.exists()) {
	            contactFile.delete();
	        }

		    contactFile.createNewFile();
		    // Keys already written, so each contact is exported only once
		    Map<String, Boolean> duplMap = new HashMap<String, Boolean>();
		    
		    BufferedWriter contactWriter = null;
	        try {
				int cnt = 0;
				contactWriter = new BufferedWriter(new FileWriter(contactFile, false));
				for (ContactInfo contact : list) {
					// Unselected contacts and contacts with an empty lookup key are never
					// exported.
					if (!contact.selected) continue;
					String key = contact.lookupKey;
					if (TextUtils.isEmpty(key)) continue;
					if (duplMap.containsKey(key)) {
					    Logger.debug("Contact lookup key already exported");
						continue;
					}
					duplMap.put(key, true);
				    
				    // The lookup key is appended as the lookup segment of the vCard URI.
				    Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
				    
				    try {
				    	AssetFileDescriptor fd = cr.openAssetFileDescriptor(lookupUri, "r");
				    	InputStream is = fd.createInputStream();
				    	byte[] vcard = FileUtils.readBytes(is);
				    	// A newline separates consecutive vCards. Flushing after each contact
				    	// leaves the earlier entries in the file if a later read fails.
				    	contactWriter.write(new String(vcard) + "\n");
				    	contactWriter.flush();
				    	cnt++;
				    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
				Logger.debug("exportSelectedContacts done, total: " + cnt);
	        } catch (IOException ioe) {
	        	Logger.info("Create contact writer is null");
	            ioe.printStackTrace();
	        } finally {
	        	duplMap.clear();
	        	if (contactWriter != null) {
	        		try {
                        contactWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
	        	}
	        }
	        // This is also reached when the writer could not be opened, so the returned path can
	        // name an empty file.
	        Logger.info("Selected contact file exported successful at: "
                    + contactFile.getAbsolutePath());
	        path = contactFile.getAbsolutePath();
		} catch (Exception ex) {
		    Logger.debug("Export contact failed: " + ex.getMessage());
		    ex.printStackTrace();
		}		
		return path;
	}
}
