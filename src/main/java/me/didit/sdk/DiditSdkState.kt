package me.didit.sdk

/**
 * SDK state sealed class.
 */
public sealed class DiditSdkState {
    public object Idle : DiditSdkState()
    public object CreatingSession : DiditSdkState()
    public object Loading : DiditSdkState()
    public object Ready : DiditSdkState()
    /**
     * Error still counts as active, because isActive excludes only Idle; it never counts as
     * loading.
     */
    public data class Error(val message: String) : DiditSdkState()

    /** Whether the SDK is in an active session (not idle). */
    public val isActive: Boolean get() = this !is Idle

    /** Whether we're currently loading or creating a session. */
    public val isLoading: Boolean get() = this is CreatingSession || this is Loading

    /** Whether the SDK is in an error state. */
    public val isError: Boolean get() = this is Error
}
