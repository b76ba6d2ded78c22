package online.sybevo.diski;

/**
 * An object to get the resources using their ID's.
 */
public final class R {

	private R() {
	}

	/**
	 * An object to get the string resources using their ID's.
	 */
	public final static class string {
		public static int app_name = 0x7f0d0001;

		private string() {
		}
	}

	/**
	 * An object to get the XML resources using their ID's.
	 */
	public final static class xml {
		public static int updater_paths = 0x7f100000;

		private xml() {
		}
	}

	/**
	 * An object to get the mipmap resources using their ID's.
	 */
	public final static class mipmap {
		public static int ic_launcher = 0x7f0b0000;

		private mipmap() {
		}
	}

	/**
	 * An object to get the style resources using their ID's.
	 */
	public final static class style {
		public static int AppTheme = 0x7f0e0000;

		private style() {
		}
	}
}
