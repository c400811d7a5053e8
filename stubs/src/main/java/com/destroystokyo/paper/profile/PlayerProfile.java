// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a name, a UUID and properties
// such as a head's "textures".
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public Set<ProfileProperty> getProperties() {
        return properties;
    }
}
