// Stand-in for Bukkit's event API: the listener type and the annotation that marks its handlers.
package org.bukkit.event

interface Listener

/**
 * This stub takes no priority or ignoreCancelled, unlike Bukkit's annotation.
 */
annotation class EventHandler
