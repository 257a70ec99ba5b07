// Stand-in for the MSA identifier SDK, which is served nowhere here. It answers at once: the
// stand-in device supports the SDK, and its OAID is an advertising ID made once per process and
// then kept; UDID, VAID and AAID are empty.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(true, new IdSupplier() {
            public String getUDID() { return ""; }

            public String getOAID() { return OAID; }

            public String getVAID() { return ""; }

            public String getAAID() { return ""; }

            public void shutDown() { }
        });
        return 0;
    }
}
