package com.cyletor.transport.mesh

import java.nio.ByteBuffer

/**
 * A compact, deterministic position-packet body.
 *
 * The position body is a FIXED 25-byte big-endian layout:
 *
 *  - latitude / longitude → fixed-point at [LATLON_SCALE] (7 dp ≈ 1.1 cm at the equator),
 *  - altitude / accuracy → whole metres in a `short`,
 *  - speed → 0.01 m/s fixed-point in an unsigned `short`,
 *  - heading → whole degrees in an unsigned `short`,
 *  - battery → whole percent in one byte.
 *
 * ### Field layout (25 bytes, network / big-endian byte order)
 *
 * ```
 * offset  size  field                      encoding
 *    0      4   sequence                   uint32
 *    4      4   latitude                   int32, × LATLON_SCALE
 *    8      4   longitude                  int32, × LATLON_SCALE
 *   12      2   altitude                   int16, whole m, Short.MIN_VALUE = "no fix"
 *   14      2   accuracy                   uint16, whole m, 0xFFFF = "no fix"
 *   16      2   heading                    uint16, whole °, 0xFFFF = "no fix" (0 IS a valid bearing)
 *   18      2   speed                      uint16, ×100 m/s, 0xFFFF = "no fix"
 *   20      4   generatedAt                uint32, seconds
 *   24      1   battery                    uint8, 0–100, 0xFF = "no fix/unknown"
 * ```
 *
 * Out-of-range optional fields are clamped to the encodable range; a missing field encodes as its
 * "no fix" sentinel and decodes to `null`.
 */
data class MeshPosition(
    /** Sender-local sequence, sent as an unsigned 32-bit value. */
    val sequence: Long,
    /** Decimal degrees, WGS84, `[-90, 90]`. */
    val lat: Double,
    /** Decimal degrees, WGS84, `[-180, 180]`. */
    val lon: Double,
    /** Metres above the reference ellipsoid, or `null` if unknown. */
    val altitudeM: Double?,
    /** Horizontal accuracy in metres, or `null` if unknown. */
    val accuracyM: Double?,
    /** Bearing in degrees `[0, 360)`, or `null` if unknown. */
    val headingDeg: Double?,
    /** Ground speed in m/s, or `null` if unknown. */
    val speedMps: Double?,
    /** Epoch millis at fix time; only whole seconds survive encoding. */
    val generatedAt: Long,
    /** Sender battery `0..100`, or `null` if unknown. */
    val batteryPercent: Int?
) {
    /** Encode to the fixed [SIZE]-byte big-endian body. */
    fun encode(): ByteArray {
        // ByteBuffer defaults to big-endian, which gives the network order documented above.
        val buf = ByteBuffer.allocate(SIZE)
        // The mask keeps the low 32 bits, so sequences wrap modulo 2^32 on the wire.
        buf.putInt((sequence and 0xFFFFFFFFL).toInt())
        buf.putInt(Math.round(lat * LATLON_SCALE).toInt())
        buf.putInt(Math.round(lon * LATLON_SCALE).toInt())
        // The clamp floor is MIN_VALUE + 1, so a real altitude can never collide with the "no fix"
        // sentinel. An altitude of -40000 m is stored as -32767.
        buf.putShort(
            altitudeM?.let { Math.round(it).toInt().coerceIn((Short.MIN_VALUE + 1).toInt(), Short.MAX_VALUE.toInt()).toShort() }
                ?: Short.MIN_VALUE
        )
        // The ceiling is 0xFFFE, which keeps 0xFFFF reserved for "no fix". Negative accuracies
        // clamp to 0.
        buf.putShort(
            accuracyM?.let { Math.round(it).toInt().coerceIn(0, NO_FIX_U16 - 1).toShort() } ?: NO_FIX_U16.toShort()
        )
        // Adding 360 before the second modulo folds negative bearings into range, and the final %
        // 360 maps values that round up to 360 back to 0. For example, -0.3 becomes 359.7, which
        // rounds to 360 and is stored as 0.
        buf.putShort(
            headingDeg?.let { Math.round((it % 360 + 360) % 360).toInt() % 360 }?.toShort() ?: NO_FIX_U16.toShort()
        )
        // A speed of 12.345 m/s is stored as 1235. Anything at or above 655.35 m/s is capped at
        // 65534.
        buf.putShort(
            speedMps?.let { Math.round(it * METRES_PER_SECOND_SCALE).toInt().coerceIn(0, NO_FIX_U16 - 1).toShort() }
                ?: NO_FIX_U16.toShort()
        )
        // Dividing by 1000 drops the milliseconds. An input of 1234567 ms decodes back as 1234000.
        buf.putInt((generatedAt / 1000L).toInt())
        buf.put((batteryPercent?.coerceIn(0, 100)?.toByte()) ?: 0xFF.toByte())
        return buf.array()
    }

    companion object {
        /** Exact on-the-wire size of an encoded position, in bytes. */
        const val SIZE = 25

        /** Decode a [SIZE]-byte position body, or null if the size is wrong or the coordinates are out of range. */
        fun decode(b: ByteArray): MeshPosition? = runCatching {
            // Inside runCatching, a failed require or a buffer underflow yields null instead of
            // throwing.
            require(b.size == SIZE)
            val buf = ByteBuffer.wrap(b)
            // Masking undoes sign extension, so a raw 0xFFFFFFFF decodes as 4294967295.
            val seq = buf.int.toLong() and 0xFFFFFFFFL
            val lat = buf.int / LATLON_SCALE
            val lon = buf.int / LATLON_SCALE
            val altRaw = buf.short
            val alt = if (altRaw == Short.MIN_VALUE) null else altRaw.toDouble()
            val accRaw = buf.short.toInt() and 0xFFFF
            val acc = if (accRaw == NO_FIX_U16) null else accRaw.toDouble()
            val hdgRaw = buf.short.toInt() and 0xFFFF
            val hdg = if (hdgRaw == NO_FIX_U16) null else hdgRaw.toDouble()
            val spdRaw = buf.short.toInt() and 0xFFFF
            val spd = if (spdRaw == NO_FIX_U16) null else spdRaw / METRES_PER_SECOND_SCALE
            val genSec = buf.int.toLong() and 0xFFFFFFFFL
            // The byte is sign-extended, so any raw value above 127, including 0xFF, decodes as
            // null. Encoded batteries are always 0..100.
            val bat = buf.get().toInt().let { if (it < 0) null else it } // raw 0xFF (-1) → null
            // Range checks run after every field is read and reject corrupt coordinates. Decimal
            // range bounds treat NaN as out of range.
            require(lat in -90.0..90.0)
            require(lon in -180.0..180.0)
            MeshPosition(seq, lat, lon, alt, acc, hdg, spd, genSec * 1000L, bat)
        }.getOrNull()

        /** Latitude/longitude fixed-point scale: 1e-7 ° ≈ 1.1 cm at the equator. */
        private const val LATLON_SCALE = 1e7
        /** Speed fixed-point scale: 0.01 m/s. */
        private const val METRES_PER_SECOND_SCALE = 100.0
        /** The "no fix / unknown" sentinel for the unsigned 16-bit optional fields. */
        private const val NO_FIX_U16 = 0xFFFF
    }
}
