package com.welsavik.bizphone.sdk.other;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable country record. It is Parcelable so it can be passed in a Parcel.
 */
public class Country implements Parcelable {
	private String name;
	private String abbrev3;
	private String abbrev2;
	private String cc;
	private String mcc;
	private String ndd;
	private String[] idds;

	/**
	 * Argument order differs from the field order: abbrev2 comes last, after idds.
	 */
	public Country(String name, String abbrev3, String cc, String mcc,
			String ndd, String[] idds, String abbrev2) {
		this.name = name;
		this.abbrev3 = abbrev3;
		this.abbrev2 = abbrev2;
		this.cc = cc;
		this.mcc = mcc;
		this.ndd = ndd;
		this.idds = idds;
	}

	
	/**
	 * Gets the country name.
	 * 
	 * @return the country name.
	 */
	public String getName() {
		return name;
	}

	public String getAbbrev3() {
		return abbrev3;
	}

	/**
	 * Gets the country abbreviation.
	 * 
	 * @return the country abbreviation.
	 */
	public String getAbbrev2() {
		return abbrev2;
	}

	/**
	 * Gets the country code.
	 * 
	 * @return the country code.
	 */
	public String getCc() {
		return cc;
	}

	/**
	 * Gets the mobile country code.
	 * 
	 * @return the mcc of this country.
	 */
	public String getMcc() {
		return mcc;
	}

	/**
	 * Gets the national direct dialing code.
	 * 
	 * @return the national direct dialing code.
	 */
	public String getNdd() {
		return ndd;
	}
	
	public String[] getIdds() {
		return idds;
	}

	/**
	 * Gets a string representing this object. The result is a string in the format "[country] ([country code])" 
	 * 
	 */	
	public String toString() {
		// For example, name "X" with cc "44" gives "X (+44)".
		return name + " (+" + cc + ")";
	}

	/**
	 * Tells if 2 countries are equal. The criteria to compare this is country code only.
	 * 
	 * @param another the country that this object compared to.
	 * 
	 * @return true if these 2 objects have the same country codes. false otherwise.
	 */
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof Country) || this.cc == null) {
			return false;
		}
		return ((Country) another).getCc().equals(this.getCc());
	}

	@Override
	public int hashCode() {
		return cc == null ? 0 : cc.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel field by field. Here abbrev2 is third, unlike in
		// the constructor.
		dest.writeString(name);
		dest.writeString(abbrev3);
		dest.writeString(abbrev2);
		dest.writeString(cc);
		dest.writeString(mcc);
		dest.writeString(ndd);
		dest.writeStringArray(idds);
	}

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	private void readFromParcel(Parcel in) {
		name = in.readString();
		abbrev3 = in.readString();
		abbrev2 = in.readString();
		cc = in.readString();
		mcc = in.readString();
		ndd = in.readString();
		// Pairs with writeStringArray, so a null idds array comes back as null.
		idds = in.createStringArray();
	}
	
	// constructor is private because it is a helper class for Parcelable only
	private Country(Parcel in) {
		readFromParcel(in);
	}
	
}
