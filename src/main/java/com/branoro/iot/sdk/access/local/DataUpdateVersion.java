/*
 * Holds one downloadable update version as a parcelable value with reflection-based text output
 * and a field-by-field copy. Identity covers only version and versionName. Parceling writes and
 * reads all ten instance fields in one fixed order.
 */
package com.branoro.iot.sdk.access.local;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class DataUpdateVersion implements Parcelable {
	public int version;
	public String versionName;
	public String downloadUrl;
	public String checksum;
	public int fileSize;
	public int packageSize;
	public boolean paused = false;
	public boolean enabled = true;
	public int updateType;
	public boolean selected;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DataUpdateVersion that = (DataUpdateVersion) o;

		// Only version and versionName decide equality, so entries that differ only in URL,
		// checksum, sizes or flags are equal; hashCode uses the same two fields to stay consistent
		// with this.
		if (version != that.version) return false;
		if (versionName != null ? !versionName.equals(that.versionName) : that.versionName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = version;
		result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeString(versionName);
		dest.writeString(downloadUrl);
		dest.writeString(checksum);
		dest.writeInt(fileSize);
		dest.writeInt(packageSize);
		// Booleans are written inverted, true as 0 and false as 1. createFromParcel reads 0 as
		// true, so paused=true is written as 0 and comes back as true. Both sides must keep this
		// mapping and this field order.
		dest.writeInt(paused ? 0 : 1);
		dest.writeInt(enabled ? 0 : 1);
		dest.writeInt(updateType);
		dest.writeInt(selected ? 0 : 1);

	}

	public static final Creator<DataUpdateVersion> CREATOR = new Creator<DataUpdateVersion>() {

		@Override
		public DataUpdateVersion[] newArray(int size) {
			return new DataUpdateVersion[size];
		}

		@Override
		public DataUpdateVersion createFromParcel(Parcel source) {
			DataUpdateVersion version = new DataUpdateVersion();
			version.version = source.readInt();
			version.versionName = source.readString();
			version.downloadUrl = source.readString();
			version.checksum = source.readString();
			version.fileSize = source.readInt();
			version.packageSize = source.readInt();
			version.paused = (source.readInt() == 0);
			version.enabled = (source.readInt() == 0);
			version.updateType = source.readInt();
			version.selected = (source.readInt() == 0);

			return version;
		}
	};

	public String toString() {
		return describeFields(this);
	};

	private static String describeFields(Object clsInstance) {

		if (clsInstance == null) {
			return null;
		}

		try {

			// getDeclaredFields includes the static CREATOR, so it appears in the output too.
			// Values print as "name: value" joined by ", " inside brackets, and any reflection
			// error yields null.
			Field[] fields = clsInstance.getClass().getDeclaredFields();
			StringBuffer temp = new StringBuffer("[");
			for (int i = 0; i < fields.length; i++) {
				if (fields.length > 0) {
					fields[i].setAccessible(true);
					if (i == fields.length - 1) {
						temp.append(fields[i].getName() + ": " + fields[i].get(clsInstance));
					} else {
						temp.append(fields[i].getName() + ": " + fields[i].get(clsInstance) + ", ");
					}

				}
			}

			temp.append("]");
			return temp.toString();

		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object clone() {
		// Copies all ten fields into a new instance without calling Object.clone; the copy refers
		// to the same String objects as the original.
		DataUpdateVersion obj = new DataUpdateVersion();
		obj.checksum = this.checksum;
		obj.fileSize = this.fileSize;
		obj.packageSize = this.packageSize;
		obj.downloadUrl = this.downloadUrl;
		obj.versionName = this.versionName;
		obj.version = this.version;
		obj.paused = this.paused;
		obj.enabled = this.enabled;
		obj.updateType = this.updateType;
		obj.selected = this.selected;

		return obj;
	}
}
