// Stand-in for the MSA identifier SDK, which is served nowhere here: it loads nothing.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
