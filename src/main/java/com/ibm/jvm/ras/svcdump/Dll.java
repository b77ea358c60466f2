package com.ibm.jvm.ras.svcdump;

/**
 * A DLL loaded in an address space: its name and writable static area.
 */
public class Dll {
    String name;
    long wsa;

    Dll(String name, long wsa) {
        this.name = name;
        this.wsa = wsa;
    }

    public String getName() {return name;}
    public long getWsa() {return wsa;}
}
