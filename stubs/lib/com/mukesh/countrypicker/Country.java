// Stand-in for the country picker library's country (com.mukesh.countrypicker.Country):
// an ISO code and a display name.
package com.mukesh.countrypicker;

public class Country {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The ISO 3166 code. */
    public String getCode() {
        return code;
    }

    /** The name shown in the list. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
