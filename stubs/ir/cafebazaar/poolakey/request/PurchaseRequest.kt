// Stand-in for Cafe Bazaar's Poolakey in-app billing library, which no reachable registry serves.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String?, val dynamicPriceToken: String? = null)
