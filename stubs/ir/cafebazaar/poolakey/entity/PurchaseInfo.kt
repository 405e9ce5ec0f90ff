// Stand-in for Cafe Bazaar's Poolakey in-app billing library, which no reachable registry serves.
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(val purchaseToken: String, val orderId: String)

class TrialSubscriptionInfo(val isAvailable: Boolean)
