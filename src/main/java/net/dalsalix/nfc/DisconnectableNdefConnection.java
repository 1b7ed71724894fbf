/*
 * Joins NdefConnection and Disconnectable into one type with both sets of operations.
 */
package net.dalsalix.nfc;

public interface DisconnectableNdefConnection extends NdefConnection, Disconnectable {
}
