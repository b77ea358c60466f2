/*
 * Lets printing code turn a vertex id into a display name and address.
 */
package com.ibm.jvm.ras.findroots;

public interface PrintClient {
    public String getName(int id);
    public String getAddress(int id);
}
