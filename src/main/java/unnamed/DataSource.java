/*
 * Supplies one raw byte batch per call, which MessageReader parses as records.
 */
package unnamed;

public interface DataSource {

	byte[] load();
}
