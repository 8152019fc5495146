/*
 * Builds and parses hex-string frames for a ZigBee link. Outgoing frames start with aa and a
 * length byte, carry address, uuid checksum, op, register and data fields, and end with an XOR
 * checksum from checkXor. parseValue scans a received hex buffer for AA-headed frames, verifies
 * each checksum and returns the decoded fields plus the undecoded tail as lastData. parseConfig
 * picks either a low-voltage marker or the network id and channel out of a response.
 */
package cn.quamerix.gpps.module.zigbee

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import java.util.regex.Pattern

object ZigbeeProtocalUtil {
    /**
    * 获取指令
    */
    fun getOpCmd(dst_addr: String, uuid_chksum:String,  op: String, reg: String, data:String): String {
        try {
            var cmd: String
            // The length byte is 11 plus the number of data bytes: data "0102" gives 13, so the
            // header is "aa0D". The address and uuid checksum are passed in as ready hex text.
            val header = "aa" + integerToHexString(11+data.length/2)
            cmd=header+ "00"+"0000" + dst_addr + uuid_chksum + op + reg + data
            cmd += checkXor(cmd)
            return cmd
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }

    fun getCmd(dst_addr:Int, uuid_chksum:Int, op:Int, reg:Int,  data:String):String{
        try {
            val length = 11+data.length/2
            // The 16-bit destination address goes low byte first, so 0x1234 becomes "3412". The
            // other ints should fit in one byte, since %02x pads short values but never cuts long
            // ones. Digits here are lowercase, while the appended checksum is uppercase.
            val cmd = String.format("aa%02x000000%02x%02x%02x%02x%02x%s",
                    length,   dst_addr and 0x00ff,  (dst_addr shr 8) and 0x00ff,uuid_chksum, op,reg,data)
            return cmd +  checkXor(cmd)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * 异或检验和
     * @param buffer 需要转换的字符串
     * @return 校验后的字符串
     */
    private fun checkXor(buffer: String): String {
        // XORs each two-character hex pair in turn: "aa0D" gives 0xAA xor 0x0D = 0xA7, returned as
        // "A7". An odd-length input makes substring throw.
        var sum = 0
        var index = 0
        while (index < buffer.length) {
            sum = sum xor Integer.parseInt(buffer.substring(index, index + 2), 16)
            index += 2
        }
        return integerToHexString(sum)
    }

    /**
     * 将整形转为16进制字符串
     * @param src 需要转换的整型数值
     * @return 转换后的字符串
     */
    private fun integerToHexString(src: Int): String {
        // Pads to an even digit count so the text reads as whole bytes: 0xD becomes "0D" and 0x1A3
        // becomes "01A3".
        var result = Integer.toHexString(src)
        if (result.length % 2 != 0) {
            result = "0$result"
        }

        return result.toUpperCase()
    }

    /**
     * 将16进制字符串的前两个字节按小端顺序转为int
     * @param src 需要转换的字符串，至少四位
     * @return 转换字符串的数值
     */
    private fun readShort(src: String): Int {
        // Little-endian: "3412" gives 0x34 or (0x12 shl 8) = 0x1234.
        return (Integer.parseInt(src.substring(0, 2), 16) and 0xff) or ((Integer.parseInt(src.substring(2, 4), 16) shl 8))
    }

    fun parseConfig(buffer: String): JSONObject {
        val result = JSONObject()
        //低压
        if (buffer.length>=12) {
            // The marker only counts within the first four characters. When it is found, the
            // result holds just the error entry.
            val idx = buffer.indexOf("0D0A5600")
            if (idx in 0..3) {
                result["error"] = "under voltage"
                return result
            }
        }
        if (buffer.length>=30) {
            // The fixed digits are uppercase, so the buffer must be too. The first captured byte
            // becomes net_id and the second becomes channel, each parsed from hex.
            val p = Pattern.compile("A20000(\\w{2})01010106010102\\w{2}(\\w{2})0001")
            val m = p.matcher(buffer)
            if (m.find()){
                result["net_id"] = m.group(1).toInt(16)
                result["channel"] =  m.group(2).toInt(16)
            }
        }
        return result
    }


    fun parseValue(buffer: String): JSONObject {
        val data = JSONArray()
        // With no AA anywhere, the whole buffer comes back as lastData.
        var lastData = buffer
        //aa 0402 0000 0008 0002 00 0d42 006400 24
        var idx = buffer.indexOf("AA")
        //找到帧头时lastData置空
        if (idx >= 0) {
            lastData = ""
        }
        while (idx >= 0) {
            idx += 2
            try {
                // The length byte counts every byte of the frame, so doubling it gives the frame's
                // hex length. The frame is clipped if the buffer ends sooner.
                val len = Integer.parseInt(buffer.substring(idx, idx + 2), 16) * 2
                val frame = buffer.substring(idx - 2, Math.min(idx - 2 + len, buffer.length))
                // The data group takes what is left after 22 fixed characters, so len 26 leaves 4
                // data characters. A length under 11 makes the count negative and the pattern
                // invalid. That exception, like a cut-off length byte, ends the scan with lastData
                // starting at this AA.
                val p = Pattern.compile("AA\\w{4}(\\w{4})0000(\\w{2})(\\w{2})(\\w{2})(\\w{" + (len - 22) + "})(\\w{2})")
                val m = p.matcher(frame)
                if (m.find()) {
                    val checksum = if (m.groupCount() == 6) m.group(6) else m.group(5)
                    val str = frame.substring(0, frame.length - 2)
                    // checkXor returns uppercase, so a frame whose checksum is in lowercase is
                    // dropped.
                    val expectedChecksum = checkXor(str)
                    if (expectedChecksum == checksum) {
                        val value = JSONObject()
                        value["dst_addr"] = 0
                        value["src_addr"] =   readShort(m.group(1))
                        value["uuid_chksum"] = Integer.parseInt(m.group(2), 16)
                        value["op"] = Integer.parseInt(m.group(3), 16)
                        value["reg"] = Integer.parseInt(m.group(4), 16)
                        value["data"] = if (m.groupCount() == 6) m.group(5) else ""
                        data.add(value)
                    }
                }
                // The next search starts one character after this AA, so an AA inside the frame
                // just read is also tried as a header. When no AA follows, everything from this AA
                // is kept as lastData, even if its frame was already decoded.
                val str = buffer.substring(idx - 2 + 1)
                //防止多个AA
                idx = if (str.indexOf("AA") >= 0) {
                    idx - 1 + str.indexOf("AA")
                } else{
                    lastData = buffer.substring(idx - 2)
                    break
                }

            } catch (e: Exception) {
                lastData = buffer.substring(idx - 2)
                break
            }

        }
        val result = JSONObject()
        result["frames"] = data
        result["lastData"] = lastData
        return result
    }
}
