/*
 * A single static list shared by every screen, in the order the rows are shown.
 */
package com.meldelin.myapplication.helpers;

import java.util.ArrayList;
import java.util.HashMap;

// The servers the app knows, entry 0 being Auto Select.
public class ServerRegistry {
    /**
     * Nothing guards this list. Its index order is the row order SelectServers uses to map a tap
     * back to a server.
     */
    public static final ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
}
