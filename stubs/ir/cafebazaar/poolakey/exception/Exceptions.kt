// Stand-in for Cafe Bazaar's Poolakey in-app billing library, which no reachable registry serves.
package ir.cafebazaar.poolakey.exception

class DisconnectException : IllegalStateException("Bazaar is not connected")

class IAPNotSupportedException : IllegalAccessException("In-app billing is not supported")

class BazaarNotSupportedException : IllegalStateException("Bazaar is not installed or too old")

class PurchaseHijackedException : IllegalAccessException("The purchase did not come from Bazaar")

class ConsumeFailedException : IllegalStateException("The purchase could not be consumed")
