/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package net.java.ao;

public interface EntityStreamCallback<T, K> {

    void onRowRead(T t);
}
