package fr.lorlerex.oceanotron.events;

/**
 * Published when the reload is over: the caches release what the reload needed.
 */
public class OceanotronReloadEndedEvent {
}
