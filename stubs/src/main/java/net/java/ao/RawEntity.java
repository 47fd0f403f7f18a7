/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package net.java.ao;

public interface RawEntity<T> {

    /** Writes the entity's changed fields to its row. */
    void save();
}
