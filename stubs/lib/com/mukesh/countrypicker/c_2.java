// Stand-in for the country picker library's country (com.mukesh.countrypicker, obfuscated name c_2):
// an ISO code and a display name.
package com.mukesh.countrypicker;

public class c_2 {
    private final String code;
    private final String name;

    public c_2(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The ISO 3166 code. */
    public String a() {
        return code;
    }

    /** The name shown in the list. */
    public String d() {
        return name;
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
