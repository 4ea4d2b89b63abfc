/*
 * Lists two sections. Section 0 holds existing users, stored as HTModel and read as HTUser. Any
 * other section index reads the contact maps. User rows get a follow button wired to the base
 * toggle. Contact rows get an invite button that opens an SMS or email chooser. Contact photos
 * come from a bitmap map keyed by each contact's "lid" value, with a default avatar otherwise. All
 * three collections are kept by reference from the constructor.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HTFindFriendsContactsAdapter extends HTFindFriendsBaseAdapter {

	/**
	 * Inflates rows and starts the chooser activities.
	 */
	private Activity _activity;
	
	/**
	 * Each map is read through the keys "firstName", "lastName", "lid", "p" and "e".
	 */
	private ArrayList<HashMap<String,Object>> _contactsFiltered;
	private ArrayList<HTModel> _existingUsersFiltered;
	/**
	 * Keyed by the contact's "lid" value.
	 */
	private HashMap<String, Bitmap> _contactImages;
    private LayoutInflater mInflater;

    private static final int SECTION_USERS = 0;
    private static final int SECTION_CONTACTS = 1;
	
	public HTFindFriendsContactsAdapter(Activity activity, ArrayList<HTModel> existingUsersFiltered, ArrayList<HashMap<String,Object>> contactsFiltered, HashMap<String,Bitmap> contactImages) {
		super(activity);

		this._activity = activity;
        mInflater = (LayoutInflater) _context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		this._existingUsersFiltered = existingUsersFiltered;
		this._contactsFiltered = contactsFiltered;
		this._contactImages = contactImages;
	}

	/**
	 * Chooses the channel by key. "p" goes to SMS, otherwise "e" goes to email, otherwise a toast
	 * is shown. A contact with both keys is offered SMS only.
	 */
	protected void sendInviteButtonClicked(int position) {
		@SuppressWarnings("unchecked")
		HashMap<String,Object> contact = (HashMap<String, Object>) getItem(SECTION_CONTACTS, position);
		
		if	(contact.containsKey("p")) {
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			smsIntent.setType("text/plain");
			// The "p" value becomes the recipient of the sms: URI.
			smsIntent.setData(Uri.parse("sms:" + contact.get("p")));
			smsIntent.putExtra("sms_body", "Getting healthier is easier with a friend. Try the Streaks for Small Starts app with me\u2014it\u2019s free: http://app.example/install");
			
			// Wrapping in a chooser lets the user pick the app that sends the message.
			_activity.startActivity(Intent.createChooser(smsIntent, "Invite Via SMS"));
		}
		else if	(contact.containsKey("e")) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			// An empty mailto: limits handlers to email apps, while the recipient travels in
			// EXTRA_EMAIL.
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {contact.get("e").toString()});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Get healthier, easier\u2014try the Streaks app with me");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Streaks for Small Starts is an app I\u2019m using to get healthier the easy way! Check it out: http://app.example/install");
			
			_activity.startActivity(Intent.createChooser(emailIntent, "Invite Via Email"));						
		}
		else {
			// Reached when the contact has neither a "p" nor an "e" key.
			Toast.makeText(_activity.getBaseContext(), "Sorry! You don't have any apps that can send this user an invitation.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Object getItem(int section, int position) {		
		// Any section index other than SECTION_USERS reads the contacts list.
		if (section == SECTION_USERS) {
			return _existingUsersFiltered.get(position);
		}
		else {
			return _contactsFiltered.get(position);
		}
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
        // Always reports two sections, even when a list is empty. getHeaderTextForSection hides
        // the users header in that case.
        return 2;
    }

	@Override
	public int getCountForSection(int section) {
        if (section == SECTION_USERS) {
			return _existingUsersFiltered.size();
		}
		else {
			return _contactsFiltered.size();
		}
    }

	@SuppressWarnings("unchecked")
	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when there is one; the shared holder field is then taken from
        // its tag.
        vContactItem = convertView;

        if (vContactItem == null) {
            contactViewHolder = new ContactViewHolder();
            vContactItem =_activity.getLayoutInflater().inflate(R.layout.list_item_find_friends, parent, false );
            contactViewHolder.ivProfile =  (ImageView) vContactItem.findViewById(R.id.profileImage);
            contactViewHolder.tvUserName =  (HTTextView) vContactItem.findViewById(R.id.userNameText);
            contactViewHolder.tvUserLocation =  (HTTextView) vContactItem.findViewById(R.id.cityText);
            contactViewHolder.btnFollow =  (HTButton) vContactItem.findViewById(R.id.actionButton);
            contactViewHolder.btnFollow.setTag(Integer.valueOf(position));
            vContactItem.setTag(contactViewHolder);
        } else {
            contactViewHolder = (ContactViewHolder) vContactItem.getTag();
        }
		
		if (section == SECTION_CONTACTS) {	
			HashMap<String,Object>contact = (HashMap<String, Object>) getItem(section, position);
			
			// Without the else branch, a recycled row would keep the previous contact's photo.
			if(_contactImages.containsKey(contact.get("lid"))) {
				contactViewHolder.ivProfile.setImageBitmap(_contactImages.get(contact.get("lid")));
			}
			else {
				contactViewHolder.ivProfile.setImageResource(R.drawable.default_avatar);
			} 
		
			// A missing key turns into the text "null" through string concatenation. For example,
			// firstName "Ann" with no lastName shows "ANN NULL".
			String name = contact.get("firstName") + " " + contact.get("lastName");
			contactViewHolder.tvUserName.setText(name.toUpperCase());

			// The second line prefers "p", then "e". Otherwise it is set to empty, so a reused row
			// does not keep old text.
			if	(contact.containsKey("p")) {
				contactViewHolder.tvUserLocation.setText(contact.get("p").toString());
			}
			else if	(contact.containsKey("e")) {
				contactViewHolder.tvUserLocation.setText(contact.get("e").toString());
			}
			else {
				contactViewHolder.tvUserLocation.setText("");
			}

            // Setup invite button.
			contactViewHolder.btnFollow.setText("INVITE");
            // Clears any selected state left by a follow row that has been reused as a contact
            // row.
            contactViewHolder.btnFollow.setSelected(false);
			// The listener captures a final copy of the position. It is replaced on each bind, so
			// a reused button never keeps an old handler.
			final int finalPosition = position;
            contactViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
                    sendInviteButtonClicked(finalPosition);
				}
			});
		}
		else {
			HTUser userObject = getUserForRow(section, position);
			HTUser user = NetworkConnector.getConnector().getUser();

			// getUserForRow gives null only outside SECTION_USERS. Here it is null only if the
			// list itself holds a null.
			if(userObject != null) {

				// Shows the default avatar until the remote profile image loads.
				NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
						userObject.getProfileImageURL(),
						contactViewHolder.ivProfile,
						R.drawable.default_avatar,
						false);

                contactViewHolder.tvUserName.setText(userObject.getFullName());
                contactViewHolder.tvUserLocation.setText(userObject.getDisplayLocation());

				// The button state comes from whether the signed-in user already follows this
				// user.
				setFollowButtonSelected(contactViewHolder.btnFollow, user.isFollowingUser(userObject));

				final int finalPosition = position, finalSection = section;
				contactViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						toggleFollowingButtonClicked(finalSection, finalPosition);
					}
				});
			}
		}

		return vContactItem;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return super.getSectionHeaderView(section, convertView, parent);
	}
	
	@Override
	protected String getHeaderTextForSection(int section) {
		// The users header appears only when there are existing users. The invite header is
		// returned even when there are no contacts.
		String headerText = null;

		if (section == SECTION_USERS) {
			if(_existingUsersFiltered.size() > 0) {
				headerText = "Contacts Using Streaks";
			}
		}
		else {
			headerText = "Invite to use Streaks";
		}

		return headerText;
	}

    @Override
    public HTUser getUserForRow(int section, int position) {
        if (section == SECTION_USERS) {
            // Each entry in the existing-users list must be an HTUser, or this cast throws
            // ClassCastException.
            return (HTUser) _existingUsersFiltered.get(position);
        }

        return null;
    }

    /**
     * Works like setFollowButtonSelected, using the "INVITED" and "INVITE" labels.
     */
    protected void setInviteButtonSelected(HTButton inviteButton, boolean isInvited) {
        inviteButton.setSelected(isInvited);

        if(isInvited) {
            inviteButton.setText("INVITED");
        }
        else {
            inviteButton.setText("INVITE");
        }
    }
}
