package io.cloudx.sdk.internal.debugger.ui

/**
 * A single row in a debugger screen.
 */
internal sealed class DebuggerRow {

    /** Only a [Detail] row with an onClick handler is enabled. */
    val isEnabled: Boolean get() = this is Detail && onClick != null

    /** Section header. */
    data class Section(val title: String) : DebuggerRow()

    /**
     * A title + optional value / subtitle / status. Optionally tappable (onClick set).
     */
    data class Detail(
        val title: String,
        val value: String? = null,
        val subtitle: String? = null,
        val subtitleTone: Tone = Tone.Neutral,
        val status: Status? = null,
        val valueEmphasis: Boolean = false,
        val onClick: (() -> Unit)? = null,
    ) : DebuggerRow()

    /** A single centered line of text. */
    data class Centered(val text: String) : DebuggerRow()

    /** Color tone for the subtitle text. */
    enum class Tone { Neutral, Error }

    /** Status of the row. */
    enum class Status { Ok, Warning, Error }
}
