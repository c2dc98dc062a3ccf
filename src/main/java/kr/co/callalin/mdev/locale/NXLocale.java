package kr.co.callalin.mdev.locale;

public class NXLocale {
	public enum COUNTRY {
		Korea("KR"),
		Unknown("");

		private final String code;

		COUNTRY(String code) {
			this.code = code;
		}

		/**
		 * @param code ISO 3166 country code, as Locale.getCountry() gives it
		 */
		public static COUNTRY fromCode(String code) {
			for (COUNTRY country : values()) {
				// Case-insensitive, so "kr" matches Korea; null or an unknown code falls through
				// to Unknown.
				if (country.code.equalsIgnoreCase(code)) {
					return country;
				}
			}
			return Unknown;
		}
	}
}
