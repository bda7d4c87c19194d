/*
 * Holds the event dispatcher that an audio renderer reports its events through.
 */
package app.legacymigration

import media.EventDispatcher

class AudioRenderer(@JvmField val eventDispatcher: EventDispatcher)
