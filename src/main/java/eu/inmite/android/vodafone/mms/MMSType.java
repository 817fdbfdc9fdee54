package eu.inmite.android.vodafone.mms;

/**
 * Kind of a gallery picture, by the mms_type column value: 1 a campaign picture, 2 a picture of
 * the user.
 */
public enum MMSType {
	MMS_TYPE_VODAFONE(1),
	MMS_TYPE_USER(2);

	private final int type;

	private MMSType(int type) {
		this.type = type;
	}

	/**
	 * @return the type of the given mms_type value, null for an unknown value
	 */
	public static MMSType find(int type) {
		for (MMSType t : values()) {
			if (t.type == type) {
				return t;
			}
		}
		return null;
	}
}
