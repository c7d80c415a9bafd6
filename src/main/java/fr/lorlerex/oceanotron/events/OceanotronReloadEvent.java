package fr.lorlerex.oceanotron.events;

/**
 * Published once every unit has been reloaded: the caches rebuild themselves on it.
 */
public class OceanotronReloadEvent {
}
