/*
 * Progress of one script by name: entryIds sorted ascending, with one state byte per id at the
 * same index.
 */
package unnamed;

public final class ScriptRecord {
	public String name;
	public short[] entryIds;
	public byte[] states;
}
