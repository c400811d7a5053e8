// Stand-in for HeadDatabase's me.arcaniax.hdb.api.DatabaseLoadEvent: fired once its database has loaded.
package me.arcaniax.hdb.api;

import org.bukkit.event.Event;

public class DatabaseLoadEvent extends Event {
}
