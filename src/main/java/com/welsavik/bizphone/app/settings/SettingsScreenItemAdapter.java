/*
 * Feeds a ListView of settings rows built from SettingsElement objects. Each element's type
 * decides both the view type, header or item, and which layout is inflated in getView. The
 * element's fields are then copied into whichever of the name, value, description, icon and switch
 * views that layout contains. Header rows are never enabled, and other rows follow the element's
 * selectable flag. Exceptions while filling a row are logged and the row is returned as far as it
 * got.
 */
package com.welsavik.bizphone.app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;

import java.util.ArrayList;

public class SettingsScreenItemAdapter extends ArrayAdapter<SettingsElement> implements Filterable
{
	/**
	 * View type ids; they must stay within 0 to getViewTypeCount() minus one for ListView
	 * recycling to work.
	 */
	private final static int ROW_TYPE_ITEM = 0;
	private final static int ROW_TYPE_HEADER = 1;

	private ArrayList<SettingsElement> itemArray;
	private int listItemResourceID;

    /**
     * The same list is handed to ArrayAdapter and kept here; count, items and rendering all read
     * this list directly.
     */
    public SettingsScreenItemAdapter(Context context, int listItemResourceId, ArrayList<SettingsElement> itemArray) {

    	super(context, listItemResourceId, itemArray);

    	this.itemArray = itemArray;
		this.listItemResourceID = listItemResourceId;
    }

    @Override
    public boolean isEnabled (int position) {
    	if (getItemViewType(position) == ROW_TYPE_HEADER)
			return false;

    	return itemArray.get(position).getIsSelectable();
    }

	@Override
	public int getItemViewType(int position) {

		// Only TYPE_HEADER_ITEM maps to the header row type; all other types share ROW_TYPE_ITEM.
		return (itemArray.get(position).getSettingsItemType() == SettingsElement.SettingsItemType.TYPE_HEADER_ITEM)
				? ROW_TYPE_HEADER : ROW_TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

    @Override
    public int getCount() {
        return itemArray.size();
    }

    @Override
    public SettingsElement getItem(int position) {
        return this.itemArray.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled per position, which is what lets
        // headers and unselectable rows be skipped.
        return false;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int rowType = getItemViewType(position);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SettingsElement item = itemArray.get(position);
		SettingsElement.SettingsItemType itemType = item.getSettingsItemType();

		// The incoming convertView is not reused; each call inflates a fresh layout chosen by the
		// element's type.
		if (rowType == ROW_TYPE_ITEM) {
		try {
			switch (itemType) {
				case TYPE_ACCOUNT_INFO:
					convertView = inflater.inflate(R.layout.settings_account_info_item, parent, false);
					break;
				case TYPE_DETAILED_INFO:
					convertView = inflater.inflate(R.layout.settings_detailed_info_item, parent, false);
					break;
				case TYPE_DESTRUCTIVE_ACTION:
					convertView = inflater.inflate(R.layout.settings_destructive_action_item, parent, false);
					break;
				case TYPE_DETAILED_SWITCH:
					convertView = inflater.inflate(R.layout.settings_switch_detailed_item, parent, false);
					break;
				case TYPE_MULTILINE_INFO:
					convertView = inflater.inflate(R.layout.settings_multiline_item, parent, false);
					break;
				case TYPE_SIMPLE_INFO:
					convertView = inflater.inflate(R.layout.settings_simple_info_item, parent, false);
					break;
				case TYPE_SIMPLE_SWITCH:
					convertView = inflater.inflate(R.layout.settings_switch_simple_item, parent, false);
					break;
				// Every non-header type has a case above, and header rows take the else branch, so
				// this is not reached for the current types.
				default:
					break;
			}

			// Each lookup returns null when the inflated layout lacks that view, and each block
			// below checks for that before use.
			TextView itemNameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
			TextView itemValueTextView = (TextView) convertView.findViewById(R.id.itemValueTextView);
			TextView itemDescTextView = (TextView) convertView.findViewById(R.id.itemDescTextView);
			ImageView itemIconImageView = (ImageView) convertView.findViewById(R.id.itemIconImageView);
			Switch itemSwitch = (Switch) convertView.findViewById(R.id.itemSwitch);

			if (itemNameTextView != null) {
				if (item.getItemName() != null) {
					itemNameTextView.setVisibility(View.VISIBLE);
					itemNameTextView.setText(item.getItemName());
				} else {
					itemNameTextView.setVisibility(View.GONE);
				}
			}

			// When the layout has a switch, the value drives its checked state and the value text
			// view is left alone.
			if (itemSwitch != null) {
				if (item.getItemValue() != null) {
					itemSwitch.setVisibility(View.VISIBLE);
					itemSwitch.setChecked(Boolean.valueOf(item.getItemValue().toString()));
				} else {
					itemSwitch.setVisibility(View.GONE);
				}

				// Attached after setChecked, so setting the initial state does not call the
				// element's listener.
				if (item.getOnCheckedChangeListener() != null) {
					itemSwitch.setOnCheckedChangeListener(item.getOnCheckedChangeListener());
				}
			} else if (itemValueTextView != null) {
				if (item.getItemValue() != null) {
					itemValueTextView.setVisibility(View.VISIBLE);
					itemValueTextView.setText(item.getItemValue().toString());
				} else {
					itemValueTextView.setVisibility(View.GONE);
				}
			}

			if (itemDescTextView != null) {
				if (item.getItemDesc() != null) {
					itemDescTextView.setVisibility(View.VISIBLE);
					itemDescTextView.setText(item.getItemDesc());
				} else {
					itemDescTextView.setVisibility(View.GONE);
				}
			}

			if (itemIconImageView != null) {
				if (item.getItemImage() != null) {
					itemIconImageView.setVisibility(View.VISIBLE);
					itemIconImageView.setImageDrawable(item.getItemImage());
				} else {
					itemIconImageView.setVisibility(View.GONE);
				}

			}
		}
		catch (Exception ex) {
			Globals.writeLogMsg("Error parsing item: " + ex.getMessage());
		}
		}
		else {
			// The header layout shows the name as its title, and the separator follows
			// showSeparator, which this adapter reads only for header rows.
			convertView = inflater.inflate(R.layout.settings_header_item, parent, false);

			try {
				TextView headerTextView = (TextView) convertView.findViewById(R.id.textSettingHeader);

				if (headerTextView != null) {
					if (item.getItemName() != null) {
						headerTextView.setVisibility(View.VISIBLE);
						headerTextView.setText(item.getItemName());
					} else {
						headerTextView.setVisibility(View.GONE);
					}
				}

				TextView separator = (TextView) convertView.findViewById(R.id.textViewSettingsBorder);

				if (separator != null) {
					separator.setVisibility(item.getShowSeparator() ? View.VISIBLE : View.GONE);
				}
			}
			catch (Exception ex) {
				Globals.writeLogMsg("Error parsing item header: " + ex.getMessage());
			}
		}

		return convertView;
	}
}
