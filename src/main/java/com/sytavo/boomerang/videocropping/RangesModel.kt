/*
 * Holds an optional name with mutable start and end times as doubles.
 */
package com.sytavo.boomerang.videocropping

class RangesModel(var name : String?, var startTime : Double, var endTime : Double){

}
