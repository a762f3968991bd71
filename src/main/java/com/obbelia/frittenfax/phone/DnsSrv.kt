/*
 * Resolves an SRV name by sending one hand-built DNS query over UDP to each given resolver in turn
 * and parsing the reply. query encodes the question and waits for a single datagram. parse checks
 * the id and result code, then walks the question and answer sections. skipName and readName step
 * over or read the length-prefixed names, which may be compressed.
 */
package com.obbelia.frittenfax.phone

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ThreadLocalRandom

/**
 * DNS-SRV-Abfrage (RFC 2782) per UDP an die Nameserver des Netzes.
 */
object DnsSrv {
    private const val TYPE_SRV = 33
    private const val TIMEOUT_MS = 2_000

    /** Ziele (Host, Port) nach Priorität, bei gleicher Priorität nach Gewicht; leer, wenn keiner antwortet. */
    fun lookup(name: String, resolvers: List<InetAddress>): List<Pair<String, Int>> {
        for (resolver in resolvers) {
            // A resolver that throws, for instance by timing out, is skipped; the first one that
            // answers decides, even when its list is empty.
            val records = runCatching { query(name, resolver) }.getOrNull() ?: continue
            // Lower priority comes first; within one priority the higher weight comes first.
            return records.sortedWith(compareBy<Srv> { it.priority }.thenByDescending { it.weight })
                .map { it.target to it.port }
        }
        return emptyList()
    }

    private class Srv(val priority: Int, val weight: Int, val port: Int, val target: String)

    private fun query(name: String, resolver: InetAddress): List<Srv> {
        val id = ThreadLocalRandom.current().nextInt(0x10000)
        val out = ByteArrayOutputStream()
        /**
         * The 12-byte header holds the random id, flags with recursion desired, one question and
         * no other records.
         */
        out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        /**
         * Each label is written as its length followed by its ASCII bytes; trimming dots avoids
         * empty labels at either end.
         */
        name.trim('.').split('.').forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        /**
         * Root label, then query type SRV and class IN.
         */
        out.write(byteArrayOf(0, 0, TYPE_SRV.toByte(), 0, 1))
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            val request = out.toByteArray()
            socket.send(DatagramPacket(request, request.size, InetSocketAddress(resolver, 53)))
            val buf = ByteArray(4096)
            val packet = DatagramPacket(buf, buf.size)
            socket.receive(packet)
            return parse(buf, packet.length, id)
        }
    }

    private fun parse(b: ByteArray, len: Int, id: Int): List<Srv> {
        fun u16(i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
        // The reply must match the query id and carry a zero result code; otherwise it counts as
        // empty.
        if (len < 12 || u16(0) != id || (b[3].toInt() and 0x0f) != 0) return emptyList()
        val questions = u16(4)
        val answers = u16(6)
        var pos = 12
        // Each question is a name followed by type and class, 4 bytes together.
        repeat(questions) { pos = skipName(b, pos) + 4 }
        val result = mutableListOf<Srv>()
        repeat(answers) {
            pos = skipName(b, pos)
            val type = u16(pos)
            // After the name, an answer holds type, class and TTL, with RDLENGTH at offset 8 and
            // the data at offset 10.
            val rdLength = u16(pos + 8)
            val data = pos + 10
            if (type == TYPE_SRV && data + 6 <= len) {
                // SRV data is priority, weight and port, then the target name.
                result += Srv(u16(data), u16(data + 2), u16(data + 4), readName(b, data + 6))
            }
            pos = data + rdLength
        }
        return result
    }

    private fun skipName(b: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val n = b[pos].toInt() and 0xff
            if (n == 0) return pos + 1
            // A compression pointer takes two bytes and always ends the name.
            if (n and 0xc0 == 0xc0) return pos + 2
            pos += n + 1
        }
    }

    private fun readName(b: ByteArray, start: Int): String {
        val labels = mutableListOf<String>()
        var pos = start
        var jumps = 0
        // Pointers are followed at most 20 times, so pointers that loop cannot run forever.
        while (jumps < 20) {
            val n = b[pos].toInt() and 0xff
            if (n == 0) break
            if (n and 0xc0 == 0xc0) {
                // The low 14 bits of the two pointer bytes give an offset from the start of the
                // message.
                pos = ((n and 0x3f) shl 8) or (b[pos + 1].toInt() and 0xff)
                jumps++
                continue
            }
            labels += String(b, pos + 1, n, Charsets.US_ASCII)
            pos += n + 1
        }
        return labels.joinToString(".")
    }
}
