// Stand-in for BidMachine's io.bidmachine.utils.BMError, which no registry serves.
package io.bidmachine.utils

class BMError(val code: Int, val message: String)
