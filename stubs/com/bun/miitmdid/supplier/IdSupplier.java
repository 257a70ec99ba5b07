// Stand-in for the MSA identifier SDK, which is served nowhere here.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getUDID();

    String getOAID();

    String getVAID();

    String getAAID();

    void shutDown();
}
