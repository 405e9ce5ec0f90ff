// Stand-in for Cafe Bazaar's Poolakey in-app billing library, which no reachable registry serves.
// The stand-in verifies no signature: the security check is taken and not used.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    class Enable(rsaPublicKey: String) : SecurityCheck()
    object Disable : SecurityCheck()
}
