package drm

/** A DRM session, as the player holds it. */
interface SessionHandle
