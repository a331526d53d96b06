/*
 * Holds one decoded barcode: its type, read direction and bounding box as public fields, plus a
 * value and a type name whose getters return an empty string when unset.
 */
package sdt.barcode.android;

public class BarcodeReaderResult {
	
	public long type;
	public long direction;
	public long left;
	public long top;
	public long right;
	public long bottom;

	private String value = null;
	private String typeName = null;

	public String getValue() {
		String tmp = "";
		if (value != null)
			tmp = new String(value);
		return tmp;
	}
	
	public String getTypeName() {
		String tmp = "";
		if (typeName != null)
			tmp = new String(typeName);
		return tmp;
	}
	
}
