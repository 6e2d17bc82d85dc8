/*
 * Keeps the document-start script handlers of one load as a group. replace removes the previous
 * load's scripts before storing the new group, and remove clears the group.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.ScriptHandler

/** The document-start scripts one load installed together. */
internal class DocumentStartScriptRegistration(private val handlers: List<ScriptHandler>) {

    /** Removes every script; one failing removal doesn't keep the others installed. */
    fun remove() {
        handlers.forEach { runCatching { it.remove() } }
    }
}

/** Holds the scripts of the current load, so a new load or destroy removes the old ones. */
internal class DocumentStartScriptRegistry {

    private var current: DocumentStartScriptRegistration? = null

    fun replace(registration: DocumentStartScriptRegistration) {
        current?.remove()
        current = registration
    }

    fun remove() {
        current?.remove()
        // Nulling current makes a second remove a no-op instead of removing the same handlers
        // twice.
        current = null
    }
}
