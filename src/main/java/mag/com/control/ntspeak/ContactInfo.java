/*
 * Looks up a phone number in the device contacts and fills public fields with what it finds:
 * display name, contact id, a spoken form of the name with one word per line, a one-line postal
 * address, note, company, job title and the label of the matching phone entry. A caller creates an
 * instance, calls lookupContact with a context and a number, then reads the fields. Every query
 * after the first phone lookup is keyed on the contact id that lookup found, and none of them runs
 * when no contact matched.
 */
package mag.com.control.ntspeak;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactInfo {

	/**
	 * If this is still null after lookupContact, the number matched no contact, and the other
	 * fields keep their initial values.
	 */
	public String displayName;
	public String contactId;
	public String title;
	public String note;
	public String address;
	public String organization;
	/**
	 * Starts as a single space, so the first name word is appended after that space (see the split
	 * loop in lookupContact).
	 */
	public String spokenName=" ";
	public String spacing=" ";
	public String padding=" ";
	/**
	 * Stays empty unless one of the contact's phone rows matches the number; it then holds "home",
	 * "mobile" or "work".
	 */
	public String phoneType="";
	
	public void lookupContact(Context c, String number) {
        ContentResolver localContentResolver = c.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)),
            new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID },
            null, 
            null, 
            null);
        if (contactLookupCursor != null) {
            // With several matching contacts each row overwrites the last, so the last row's name
            // and id are kept.
            while(contactLookupCursor.moveToNext()) { 
            	displayName = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
            	contactId = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            contactLookupCursor.close();
        }
        if (displayName!=null) {
        	// Splitting on single spaces leaves empty strings where spaces repeat, and the test
        	// below drops them. Example: "Anna  Lee" splits into "Anna", "", "Lee" and gives
        	// spokenName " Anna\nLee"; the leading space comes from the field's initial value.
        	String[] temps=displayName.split(" ");
        	int i=temps.length;
        	int k=0;
        	// i counts the tokens that are left while k indexes them, so each token is visited
        	// once, in order.
        	while (i>0) {
        		if (!(temps[k].equals("")) && !(temps[k].equals(" "))) {
        			if (k==0) spokenName=spokenName+temps[k];
        			else spokenName=spokenName+"\n"+temps[k];
        		}
        		i--;k++;
        	}
        	
        	Cursor addrCur = localContentResolver.query( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID +" = ?", new String[] { contactId }, null);
			if (addrCur.getCount() != 0) {
				while (addrCur.moveToNext()) {
					String what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)); 
					// Each postal row overwrites address, so with several addresses the last one
					// is kept; line breaks in the formatted form become spaces so the address
					// reads as one line.
					address = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
					if (address!=null) {
						address=address.replaceAll("\n", " ");
					}
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));  
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));  
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));  
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));  
					if (what==null) {}
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));  
					what = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));  
					}
				}
			addrCur.close();

        String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] noteWhereParams = new String[] { contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
		Cursor noteCur = localContentResolver.query(
				ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
		// Only the first note row is read; when there is none, note stays null.
		if (noteCur.moveToFirst()) {
			note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
		}
			noteCur.close();
			noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			noteWhereParams = new String[] {contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
			noteCur = localContentResolver.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);

			// Company and title are taken from the first organization row only.
			if (noteCur.moveToFirst()) {
				organization = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				title = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			}
			noteCur.close();

			Cursor pCur = localContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	        	ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
	   		while (pCur.moveToNext()) {
	        String phoneType1 = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); 
	        // A missing type code is treated as 2, which the mapping below labels mobile; code 1
	        // is home and any other code is work.
	        if (phoneType1==null) phoneType1="2";
	        // Stored numbers are normalized before the exact comparison: characters other than
	        // digits, commas and plus are removed, then a leading 8 becomes +7. Example: "8 (912)
	        // 345-67-89" becomes "+79123456789", which matches only if number was passed in that
	        // same form.
	        if (pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9,+]", "").replaceAll("^8", "+7").contentEquals(number)) {
	        	phoneType=phoneType1;
	        	if (phoneType1.equals("1")) phoneType="home"; else
	        		if (phoneType1.equals("2")) phoneType="mobile"; else phoneType="work";
	        	}
	    		}
	   		pCur.close();  
        	}
      }

		}
