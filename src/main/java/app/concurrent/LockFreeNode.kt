/*
 * Doubly linked node whose next and prev links are read and swapped atomically through shared
 * field updaters, so neighbours can be spliced out without locks. A next link holding the removal
 * marker means the node is unlinked. remove() walks both ways past removed neighbours, reconnects
 * the nearest remaining ones and retries while either end changes.
 */
package app.concurrent

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

public abstract class LockFreeNode(prev: LockFreeNode?) {
    @Volatile
    private var `_next$volatile`: Any? = null

    @Volatile
    private var `_prev$volatile`: Any? = prev

    private val next: Any?
        get() = LockFreeNode.nextUpdater.get(this)

    /**
     * remove() reads this on neighbours to skip nodes already taken out.
     */
    public abstract val isRemoved: Boolean

    /**
     * Null both at the end of the chain and when the link holds the removal marker, so callers
     * cannot tell these apart.
     */
    public val nextNode: LockFreeNode?
        get() {
            val node = next
            if (node === NodeMarkers.Removed) {
                return null
            }
            return node as LockFreeNode?
        }

    public companion object {
        @JvmField
        public val nextUpdater: AtomicReferenceFieldUpdater<LockFreeNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeNode::class.java, Any::class.java, "_next\$volatile")

        @JvmField
        public val prevUpdater: AtomicReferenceFieldUpdater<LockFreeNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeNode::class.java, Any::class.java, "_prev\$volatile")
    }

    /**
     * After this, remove() leaves this node's prev null instead of pointing it back at a
     * predecessor.
     */
    public fun clearPrev() {
        LockFreeNode.prevUpdater.set(this, null)
    }

    /** Unlinks this node by connecting its nearest live neighbours to each other. */
    public fun remove() {
        // A null next means there is no successor or the node is already marked, so there is
        // nothing to splice.
        if (nextNode == null) {
            return
        }
        while (true) {
            var node2 = prevUpdater.get(this) as LockFreeNode?
            var curr: LockFreeNode? = null

            while (node2 != null && node2.isRemoved) {
                node2 = prevUpdater.get(node2) as LockFreeNode?
            }
            // The forward walk stops at a node not flagged as removed, or at a removed node with
            // no successor.
            var node3 = nextNode!!
            while (node3.isRemoved) {
                val nextNode = node3.nextNode ?: break
                node3 = nextNode
            }
            while (true) {
                val next: Any? = prevUpdater.get(node3)

                // A prev that is already null stays null, for example after clearPrev(). Otherwise
                // it becomes node2. The CAS repeats until no other thread changed prev between the
                // read and the write.
                if (next == null) {
                    curr = null
                } else {
                    curr = node2
                }
                if (prevUpdater.compareAndSet(node3, next, curr)) {
                    break
                }
            }
            if (node2 != null) {
                // This is a plain set, not a CAS. The checks below repeat the whole splice if
                // either end was removed meanwhile.
                nextUpdater.set(node2, node3)
            }
            // Retry if the successor is now removed and still has a successor. Stop once the
            // predecessor is absent or live. Otherwise loop again, because the predecessor was
            // removed too.
            if (node3.isRemoved && node3.nextNode != null) {
                continue
            } else if (node2 == null || !node2.isRemoved) {
                return
            }
        }
    }
}
