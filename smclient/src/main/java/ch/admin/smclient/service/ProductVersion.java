package ch.admin.smclient.service;

/**
 * The program as the sending application of the messages it creates.
 */
public class ProductVersion {

	public String getManufacturer() {
		return "smclient project";
	}

	public String getProduct() {
		return "smclient";
	}

	public String getVersion() {
		return "1.0.0";
	}
}
