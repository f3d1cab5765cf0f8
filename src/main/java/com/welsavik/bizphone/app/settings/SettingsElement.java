/*
 * Holds the data for one settings row: its type, which the list adapter maps to a row layout, plus
 * name, value, description, icon, separator flag, selectability and an optional switch listener.
 * It is a plain mutable holder with no logic of its own, and the adapter reads it again on each
 * getView.
 */
package com.welsavik.bizphone.app.settings;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public class SettingsElement {


    /**
     * TYPE_HEADER_ITEM rows get the header layout and are never enabled in the adapter; every
     * other type gets an item layout of its own.
     */
    public enum SettingsItemType {
        TYPE_ACCOUNT_INFO,

        TYPE_SIMPLE_INFO,
        TYPE_DETAILED_INFO,

        TYPE_SIMPLE_SWITCH,
        TYPE_DETAILED_SWITCH,

        TYPE_MULTILINE_INFO,

        TYPE_DESTRUCTIVE_ACTION,

        TYPE_HEADER_ITEM
    }

    private SettingsItemType _itemType = SettingsItemType.TYPE_SIMPLE_INFO;
   /**
    * Only applied to rows whose layout has a switch; null leaves the switch without a listener.
    */
   private CompoundButton.OnCheckedChangeListener _onCheckedChangeListener = null;

    private boolean _isSelectable = true;
    private boolean _showSeparator = true;

    private String _itemName = "";
    /**
     * Rendered through toString; switch rows read it with Boolean.valueOf, so Boolean.TRUE or
     * "true" in any letter case checks the switch and anything else leaves it off.
     */
    private Object _itemValue = "";
    private String _itemDesc = "";
    private Drawable _itemImage = null;

    /**
     * Selectability and the switch listener are not set here and keep their defaults of true and
     * null. A null name, value, description or image makes the adapter hide the matching view.
     */
    public SettingsElement(SettingsItemType itemType, String itemName,
            Object itemValue, String itemDesc, Drawable itemImage, boolean showSeparator) {
        _itemType = itemType;
        _itemName = itemName;
        _itemValue = itemValue;
        _itemDesc = itemDesc;
        _itemImage = itemImage;
        _showSeparator = showSeparator;
    }

    public SettingsItemType getSettingsItemType() {
        return _itemType;
    }

    public void setSettingsItemType(SettingsItemType type) {
        _itemType = type;
    }

   public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
       return _onCheckedChangeListener;
   }

   public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
       _onCheckedChangeListener = onCheckedChangeListener;
   }

    public boolean getIsSelectable() {
        return _isSelectable;
    }

    public void setIsSelectable(boolean isSelectable) {
        _isSelectable = isSelectable;
    }

    public boolean getShowSeparator() {
        return _showSeparator;
    }

    public void setShowSeparator(boolean showSeparator) {
        _showSeparator = showSeparator;
    }

    public String getItemName() {
        return _itemName;
    }

    public void setItemName(String itemName) {
        _itemName = itemName;
    }

    public Object getItemValue() {
        return _itemValue;
    }

    public void setItemValue(Object itemValue) {
        _itemValue = itemValue;
    }

    public String getItemDesc() {
        return _itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        _itemDesc = itemDesc;
    }

    public Drawable getItemImage() {
        return _itemImage;
    }

    public void setItemImage(Drawable itemImage) {
        _itemImage = itemImage;
    }
}
