// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: a named profile value.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name;
    private final String value;

    /**
     * Null name or value is stored here, while Paper's constructor rejects null.
     */
    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
