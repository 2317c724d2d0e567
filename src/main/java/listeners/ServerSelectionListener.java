/*
 * Callback with no arguments, run after a server is picked; it does not carry which server was
 * chosen.
 */
package listeners;

// The host of the server list, told when a server is picked.
public interface ServerSelectionListener {
    void onServerSelected();
}
