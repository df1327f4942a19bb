/*
 * Stand-in for the host broker's tiered-storage offset info, only a return type here.
 */
package io.confluent.kafka.server

class TierOffsetInfo
