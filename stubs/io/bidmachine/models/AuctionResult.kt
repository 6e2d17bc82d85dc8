// Stand-in for BidMachine's io.bidmachine.models.AuctionResult, which no registry serves.
package io.bidmachine.models

class AuctionResult(val creativeId: String?)
