/*
 * Reads the cards of a VCF file or content URI, marks each card whose first phone number matches a
 * contact already on the phone or an earlier card in the same file, and lists them with checkboxes
 * for choosing what to import. The constructor does all the reading: loadExistingNumbers builds a
 * map of normalized numbers from the phone's own contacts, and each incoming card is looked up
 * there and in contactsByNumber. Non-duplicates start checked and duplicates unchecked. getView
 * and the select methods change the checked flags, and exportChecked writes the checked cards to a
 * new file and opens it.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.Contact;
import com.dranofen.mobi360.util.ContactExporter;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.dranofen.mobi360.util.StorageUtils;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.android.AndroidCustomFieldScribe;
import ezvcard.io.text.VCardReader;
import ezvcard.io.text.VCardWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for importing contacts, check if some contacts from external VCF
 * files are already existed in phone.
 * 
 */
public class ContactImportAdapter extends BaseAdapter {
	private Context context;
	private String vcfPath;
	private Uri vcfUri;
	private List<ImportContact> items;
	
	/**
	 * Keyed by the normalized first phone number, it holds the last card read with that number,
	 * and a later duplicate takes its name from that card.
	 */
	private HashMap<String, VCard> contactsByNumber;
	/**
	 * Counts cards flagged as duplicates while reading; checking or unchecking items does not
	 * change it.
	 */
	private int duplicateCount;
	private Collator collator;
	
	
	public ContactImportAdapter(Context context, String vcfPath, Uri vcfUri) {

		items = new ArrayList<>();
		contactsByNumber = new HashMap<>();

        // Collator for the default locale, used by the name comparator below.
        collator = Collator.getInstance(Locale.getDefault());

		this.context = context;
		this.vcfPath = vcfPath;
		this.vcfUri = vcfUri;
		
		duplicateCount = 0;
		
		// Load existing phone numbers.
		HashMap<String, VCard> existingMap = loadExistingNumbers();
		
		InputStreamReader isreader = null;
		try {
			// A content URI takes precedence over the file path when both are given.
			if (vcfUri != null) {
				isreader = new InputStreamReader(context.getContentResolver().openInputStream(vcfUri));
			} else {
				isreader = new FileReader(vcfPath);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Nothing to read: the list stays empty.
			return;
		}
		items.clear();
		VCardReader vcfReader = null;
		try {
			vcfReader = new VCardReader(isreader);
			vcfReader.registerScribe(new AndroidCustomFieldScribe());
			
			String transformedPhone = null;
			Logger.debug("Filtering contacts...");
			VCard vcard = null;
			// Reads one card per pass until readNext returns null; an exception from the reader
			// ends the loop but keeps the items already added.
			do {
				vcard = vcfReader.readNext();
				if (vcard == null) {
					break;
				}
				// Cards with a null or empty telephone list are listed as non-duplicates, checked by
				// default. They never enter contactsByNumber.
				if (vcard.getTelephoneNumbers() == null || vcard.getTelephoneNumbers().size() <= 0) {
					// Add contact file does not have a telephone number.
					Logger.debug("Contact " + (vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : null) + " has no phone number");
					items.add(new ImportContact(vcard));
					continue;
				} else {
					// Transform the phone number.
					String number = vcard.getTelephoneNumbers().get(0).getText();
					// A number given as a "tel:" URI has no text.
					if (number == null) {
						number = vcard.getTelephoneNumbers().get(0).getUri().getNumber();
					}
					// For example "555-123 4567" becomes "5551234567" before formatting.
					number = number.replace(" ", "").replace("-", "");
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(number);
					// loadExistingNumbers uses the same format type, and keys only match while both
					// places agree.
					PhoneNumberUtils.formatNumber(ssb, PhoneNumberUtils.FORMAT_NANP);
					transformedPhone = ContactExporter.normalizePhone(ssb.toString());
				}
				// Only the first phone number of an incoming card is looked up, while the phone's
				// map holds every number of each existing card.
				VCard earlierVCard = contactsByNumber.get(transformedPhone);
				VCard existingVCard = existingMap.get(transformedPhone);
				// The transformed contact is not in the list.
				if (earlierVCard == null && existingVCard == null) {
					contactsByNumber.put(transformedPhone, vcard);
					items.add(new ImportContact(vcard));
				} else {
					// Duplicated contact.
					duplicateCount += 1;
					// For example, if cards A and B in the file share a number that is not on the
					// phone, A is listed checked, B is listed unchecked with A's name as
					// duplicateName, and duplicateCount becomes 1.
					VCard duplicatedContact = null;
					// When a number matches both an earlier card in the file and a phone contact,
					// the earlier card wins, so duplicateName names the file's card.
					if (earlierVCard != null) {
						duplicatedContact = earlierVCard;
					} else {
						duplicatedContact = existingVCard;
					}
					
					String name = null;
                    if (vcard.getFormattedName() != null) {
                        name  = vcard.getFormattedName().getValue();
                    }
					String duplicatedName = null;
					if (duplicatedContact.getFormattedName() != null) {
						duplicatedName = duplicatedContact.getFormattedName().getValue();
					}
					// The newest card replaces the stored one, so a third card with the same
					// number is reported against the second.
					contactsByNumber.put(transformedPhone, vcard);
					ImportContact importContact = new ImportContact(vcard);
					importContact.duplicate = true;
					importContact.checked = false;
					importContact.duplicateName = duplicatedName;
					items.add(importContact);
				}
			} while (true);
			Logger.debug("Filtering contacts DONE, total: " + items.size() + ", duplicated: " + duplicateCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(vcfReader);
		}
	}
	
	/**
	 * Load all existing phone numbers in phone.
	 * return a map object.
	 */
	public HashMap<String, VCard> loadExistingNumbers() {
		// Exports the phone's contacts to myself_contact.vcf, then reads a file of that name from
		// the contact storage directory; if it does not exist, the empty map is returned and
		// incoming cards are compared only with each other.
		HashMap<String, VCard> vCardMap = new HashMap<>();

		Contact.exportContactsToFile("myself_contact.vcf");
		
		File fileDir = StorageUtils.getSubStorageDir("contact");
		File vcfFile = new File(fileDir, "myself_contact.vcf");
		if (!vcfFile.exists()) {
			Logger.info("vCard file does not exist: " + vcfFile.getAbsolutePath());
			return vCardMap;
		}
		
		VCardReader vfReader = null;
		try {
			vfReader = new VCardReader(vcfFile);
		 	vfReader.registerScribe(new AndroidCustomFieldScribe());
		 	VCard vcard = null;
		 	Logger.debug("Starting to print all phone contacts");
		 	while ((vcard = vfReader.readNext()) != null) {
		 		// Every number of each card becomes a key; when two phone contacts share a number,
		 		// the one read later is kept.
		 		if (vcard.getTelephoneNumbers().size() > 0) {
		 			String userName = null;
		 			if (vcard.getFormattedName() != null) {
		 				userName = vcard.getFormattedName().getValue();
		 			}
		 			for (int i = 0; i < vcard.getTelephoneNumbers().size(); i++) {
		 				String originalPhone = vcard.getTelephoneNumbers().get(i).getText();
                        originalPhone = originalPhone.replace("-", "");
                        originalPhone = originalPhone.replace(" ", "");
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        ssb.append(originalPhone);
		 				PhoneNumberUtils.formatNumber(ssb, PhoneNumberUtils.FORMAT_NANP);
		 				String transformedPhone = ContactExporter.normalizePhone(ssb.toString());
		 				Logger.debug("Phone contact, name: " + userName + ", original: " + originalPhone + ", transform: " + transformedPhone);
		 				vCardMap.put(transformedPhone, vcard);
		 			}
		 		}
		 	}
		 	Logger.debug("Starting to print all phone contacts DONE");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(vfReader);
		}
		return vCardMap;
	}
	
	/**
	 * An IOException on close is swallowed so cleanup does not replace the outcome of the work
	 * before it; null is accepted for a reader that was never created.
	 */
	private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // ignore.
        }
    }
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public int getDuplicateCount() {
		return duplicateCount;
	}
	
	/**
	 * Returns null for any position outside the list instead of throwing.
	 */
	public ImportContact getItemAt(int position) {
		if (items != null && position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImportViewHolder holder = null;
		// Reused rows carry their ImportViewHolder as the view tag, so the findViewById lookups
		// run only when a row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
			holder = new ImportViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo_iv);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.phone = (TextView) convertView.findViewById(R.id.phone_number_tv);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.import_cb);
			holder.status = (TextView) convertView.findViewById(R.id.status_tv);
			convertView.setTag(holder);
		} else {
			holder = (ImportViewHolder) convertView.getTag();
		}
		final ImportContact item = items.get(position);
		
		String noName = ResourceUtil.getString(context, R.string.contact_no_name);
		String noPhone = ResourceUtil.getString(context, R.string.contact_no_phone_number_text);
		
		// The no-name text is used only when the card has no FN. The no-phone text is used only
		// when its telephone list is empty.
		String userName = noName;
		String userPhone = noPhone;
		if (item.contact.getFormattedName() != null) {
			userName = item.contact.getFormattedName().getValue();
		}
		if (item.contact.getTelephoneNumbers() != null && item.contact.getTelephoneNumbers().size() > 0) {
			holder.phone.setTextColor(ResourceUtil.getColorCompat(context, R.color.text_color_default));
			userPhone = item.contact.getTelephoneNumbers().get(0).getText();
			// Same fallback as in the constructor for a number stored only as a URI.
			if (userPhone == null) {
				userPhone = item.contact.getTelephoneNumbers().get(0).getUri().getNumber();
			}
		} else {
			holder.phone.setTextColor(ResourceUtil.getColorCompat(context, R.color.red));
		}
		holder.name.setText(userName);
		holder.phone.setText(userPhone);
		
		Bitmap photo = null;
		if (item.contact.getPhotos() != null && item.contact.getPhotos().size() > 0) {
			byte[] rawImage = item.contact.getPhotos().get(0).getData();
			// The first photo is decoded on every bind; rows without a photo are reset to the
			// default image because the view may be recycled.
			photo = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			holder.photo.setImageBitmap(photo);
		} else {
			holder.photo.setImageResource(R.drawable.default_contact);
		}
		
		// The status text is cleared for non-duplicates so a recycled row does not keep an earlier
		// duplicate label.
		if (item.duplicate) {
			if (!TextUtils.isEmpty(item.duplicateName)) {
				holder.status.setText(context.getString(R.string.import_contact_status_duplicated, item.duplicateName));
			} else {
				holder.status.setText(context.getString(R.string.import_contact_status_duplicated_unknown));
			}
		} else {
			holder.status.setText("");
		}
		
		// The old listener is removed first so that setting the stored state on a recycled row
		// does not write it into the item that row showed before.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(item.checked);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.checked = isChecked;
				// Notifies the adapter's observers, which rebinds the visible rows.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
	public int getCheckedCount() {
		int checkedCount = 0;
		for (ContactImportAdapter.ImportContact item : items) {
			if (item.checked) {
				checkedCount += 1;
			}
		}
		return checkedCount;
	}

	/**
	 * Counts items that are both duplicates and checked; for example, 2 duplicates with one
	 * checked gives 1.
	 */
	public int getCheckedDuplicateCount() {
		int checkedCount = 0;
		for (ContactImportAdapter.ImportContact item : items) {
			if (item.duplicate && item.checked) {
				checkedCount += 1;
			}
		}
		return checkedCount;
	}
	
	/**
	 * Sets every item, duplicates included, then redraws.
	 */
	public void setAllChecked(boolean checked) {
		Logger.debug("Import contact, set all item checked? " + checked);
		for (ImportContact item : items) {
			item.checked = checked;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only duplicates change; non-duplicate items keep their checked state.
	 */
	public void setDuplicatesChecked(boolean checked) {
		Logger.debug("Import contact, set duplicate item checked? " + checked);
		for (ImportContact item : items) {
			if (item.duplicate) {
				item.checked = checked;
			}
		}
		notifyDataSetChanged();
	}

    /**
     * Exports the checked contacts into a new VCF file and hands that file
     * to the app controller to open.
     * 
     * @throws IOException
     */
	public void exportChecked() throws IOException {
		// The file name carries the current time in milliseconds, so each export normally gets a
		// new file; an existing file of that name is replaced.
		File fileDir = StorageUtils.getSubStorageDir("cache");
		File newfile = new File(fileDir, "filter_contact_" + System.currentTimeMillis() + ".vcf");
		if (newfile.exists()) {
			newfile.delete();
		}
		newfile.createNewFile();
		VCardWriter vcfWriter = null;
		int contactCount = 0;
		try {
			vcfWriter = new VCardWriter(newfile, VCardVersion.V3_0);
			// The cards were read with this scribe, so their X-ANDROID-CUSTOM fields need it to be written.
			vcfWriter.registerScribe(new AndroidCustomFieldScribe());
			Logger.info("Filter contact file path: " + newfile.getAbsolutePath());
			for (ImportContact item : items) {
				if (item.checked) {
					contactCount += 1;
					// A card that fails to write is logged and skipped so the remaining checked
					// cards are still written; contactCount counts attempts, failures included.
					try {
						vcfWriter.write(item.contact);
					} catch (IOException e) {
						Logger.info("Write filter contact failed.");
						e.printStackTrace();
					} catch (Exception e) {
						Logger.debug("Write filter contact failed.");
						e.printStackTrace();
					}
				}
			}
		} finally {
			if (vcfWriter != null) {
				try {
					vcfWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.debug("Import contact done, total? " + contactCount);
        // The file is handed over even when no item was checked, in which case it holds no cards.
        AppController.instance.openVcardFile(newfile, context);
	}

	static class ImportViewHolder {
		ImageView photo;
		TextView name;
		TextView phone;
		CheckBox checkBox;
		TextView status;
	}
	
	
	/**
	 * Pairs a parsed card with its row state: new items start checked and not duplicate, and the
	 * constructor sets duplicate, clears checked and records duplicateName for matches.
	 */
	public static class ImportContact {
		VCard contact;
		public boolean duplicate = false;
		public boolean checked = true;
		public String duplicateName = null;
		
		public ImportContact(VCard vcard) {
			contact = vcard;
		}
	}
	
	/**
	 * Compare two contacts by value : name.
	 */
	private Comparator<ImportContact> comparator = new Comparator<ContactImportAdapter.ImportContact>() {

		@Override
		public int compare(ImportContact lhs, ImportContact rhs) {
			return compareContacts(lhs, rhs);
		}

		// Compares the lowercased string form of each card's formatted name with the collator in
		// swapped order, so sorting with it gives descending names; any exception, such as for a
		// card without a name, yields -1.
		public int compareContacts(ImportContact other, ImportContact another) {
			int result = -1;
			try {
				String name1 = other.contact.getFormattedName().toString().toLowerCase();
				String name2 = another.contact.getFormattedName().toString().toLowerCase();
				result = collator.compare(name2, name1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
}
