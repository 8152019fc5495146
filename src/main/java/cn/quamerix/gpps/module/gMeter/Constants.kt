/*
 * Defines operation codes and register addresses, plus two maps keyed by the same 23 register
 * constants. One map gives each register a lowercase name; the other gives the GProtocol parse
 * function for that register's value. Basic registers are Byte and calibration registers are Int,
 * so a lookup only matches when the key has the constant's type.
 */
package cn.quamerix.gpps.module.gMeter

import cn.quamerix.gpps.util.GProtocol
import kotlin.reflect.KFunction

object Constants {
    const val OP_READ: Byte = 0x00
    const val OP_WRITE: Byte = 0x01
    const val OP_ANSWER: Byte = 0x02

    /**
     * The explicit Byte type makes these six registers Byte keys in both maps.
     */
    const val REG_WATT: Byte = 0x20
    const val REG_ENERGY: Byte = 0x21
    const val REG_CURRENT: Byte = 0x22
    const val REG_VOLTAGE: Byte = 0x23
    const val REG_RELAY: Byte = 0x24
    const val REG_THRESHOLD: Byte = 0x25
    /**
     * With no declared type this constant and the ones after it are Int. 0xd0 is 208, above Byte's
     * maximum of 127, so it would not fit a Byte literal.
     */
    const val REG_CFDEN = 0xd0
    const val REG_CFNUM = 0xd1
    const val REG_WDIV = 0xd2
    const val REG_WGAIN = 0xd3
    const val REG_APOS = 0xd4
    const val REG_PHCAL = 0xd5
    const val REG_VRMSOS = 0xd6
    const val REG_CH2OS = 0xd7
    const val REG_IRMSOS = 0xd8
    const val REG_CH1OS = 0xd9
    const val REG_LINECYC = 0xda
    const val REG_POWERK = 0xdb
    const val REG_POWERB = 0xdc
    const val REG_CURRENTK = 0xdd
    const val REG_CURRENTB = 0xde
    const val REG_VOLTAGEK = 0xdf
    const val REG_VOLTAGEB = 0xe0

    // Keys mix Byte (basic registers) and Int (calibration registers)
    val regNames: Map<Any, String> = mapOf(
        REG_WATT to "watt",
        REG_ENERGY to "energy",
        REG_CURRENT to "current",
        REG_VOLTAGE to "voltage",
        REG_RELAY to "relay",
        REG_THRESHOLD to "threshold",
        REG_CFDEN to "cfden",
        REG_CFNUM to "cfnum",
        REG_WDIV to "wdiv",
        REG_WGAIN to "wgain",
        REG_APOS to "apos",
        REG_PHCAL to "phcal",
        REG_VRMSOS to "vrmsos",
        REG_CH2OS to "ch2os",
        REG_IRMSOS to "irmsos",
        REG_CH1OS to "ch1os",
        REG_LINECYC to "linecyc",
        REG_POWERK to "powerk",
        REG_POWERB to "powerb",
        REG_CURRENTK to "currentk",
        REG_CURRENTB to "currentb",
        REG_VOLTAGEK to "voltagek",
        REG_VOLTAGEB to "voltageb"
    )

    /**
     * Has an entry for every key in regNames. Boxed Byte and Int never compare equal, so looking
     * up the Int 0x20 misses while the Byte REG_WATT (0x20) finds parseFloat.
     */
    val converters: Map<Any, KFunction<Any>> = mapOf(
        REG_WATT to GProtocol::parseFloat,
        REG_ENERGY to GProtocol::parseFloat,
        REG_CURRENT to GProtocol::parseFloat,
        REG_VOLTAGE to GProtocol::parseFloat,
        REG_RELAY to GProtocol::parseBoolean,
        REG_THRESHOLD to GProtocol::parseFloat,
        REG_CFDEN to GProtocol::parseInt,
        REG_CFNUM to GProtocol::parseInt,
        REG_WDIV to GProtocol::parseByte,
        REG_WGAIN to GProtocol::parseInt,
        REG_APOS to GProtocol::parseInt,
        REG_PHCAL to GProtocol::parseInt,
        REG_VRMSOS to GProtocol::parseInt,
        REG_CH2OS to GProtocol::parseByte,
        REG_IRMSOS to GProtocol::parseInt,
        REG_CH1OS to GProtocol::parseByte,
        REG_LINECYC to GProtocol::parseInt,
        REG_POWERK to GProtocol::parseFloat,
        REG_POWERB to GProtocol::parseFloat,
        REG_CURRENTK to GProtocol::parseFloat,
        REG_CURRENTB to GProtocol::parseFloat,
        REG_VOLTAGEK to GProtocol::parseFloat,
        REG_VOLTAGEB to GProtocol::parseFloat
    )
}
