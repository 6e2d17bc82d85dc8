/*
 * Release contract shared by full-screen ads and native ad loaders.
 */
package io.cloudx.sdk

/**
 * Something that holds ad resources until [destroy] is called.
 */
interface CloudXDestroyable {
    fun destroy()
}
