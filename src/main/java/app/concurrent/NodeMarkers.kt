package app.concurrent

/** Marker values stored in a node's links. */
internal object NodeMarkers {
    /** Held in next once the node is removed. */
    val Removed = Any()
}
