/*
 * Wraps a HeldValue; two holders are equal exactly when their values are equal, and the hash is
 * the value's hash times 31.
 */
package app.holder

internal class ValueHolder(@JvmField val value: HeldValue) {
    override fun equals(other: Any?): Boolean {
        if (other is ValueHolder) {
            if (value == other.value) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int = value.hashCode() * 31
}
