/*
 * Stand-in for the TCP price servers of CSA Farmakon, Lavinet and Pylon. It reads requests ending
 * in CR (the barcode, for CSA Farmakon after its barcode-type prefix) on a kept-open connection
 * and answers from a product table in the layout of the chosen system, frames ending in ETX:
 *   CSA_FARMAKON  ESC 'E' name ESC 'F' CR LF [ΕΚΠΤΩΣΗ: pct% - initial€ CR LF] ΤΙΜΗ: price€
 *                 or ΤΙΜΗ: -1 for an unknown barcode
 *   LAVINET       ESC '%' name ESC CR LF Τελ. τιμή price CR LF [ESC B1 ref initial€ ESC CR LF] [-pct% CR LF]
 *                 (amounts as 1.234,56; an unknown barcode gets the name ΑΓΝΩΣΤΟ ΕΙΔΟΣ and no price)
 *   PYLON         two frames: D name, then P price [I initial] [% pct] and EOT; or N and EOT
 * Run alone: PosTcpServerKt <CSA_FARMAKON|LAVINET|PYLON> <port> <product table file>.
 */
package com.lanvitec.pricechecker.stubs

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

class PosTcpServer(private val system: String, port: Int, private val items: Map<String, StubItem>) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val clients = Collections.synchronizedList(mutableListOf<Socket>())
    val port: Int get() = server.localPort

    /** Requests as received, without the CR. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    private val acceptor = thread(isDaemon = true, name = "pos-stub-$system") {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: Exception) { break }
            clients.add(client)
            thread(isDaemon = true) { serve(client) }
        }
    }

    private fun serve(client: Socket) = try {
        val input = client.getInputStream()
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) break
            if (b != '\r'.code) { line.write(b); continue }
            val request = line.toString(Charsets.US_ASCII.name()).trim('\n')
            line.reset()
            requests.add(request)
            for (frame in answer(request)) {
                client.getOutputStream().write((frame + ETX).toByteArray(Charsets.UTF_8))
                client.getOutputStream().flush()
                Thread.sleep(50)
            }
        }
    } catch (e: Exception) {
        // connection dropped
    } finally {
        client.close()
    }

    private fun answer(request: String): List<String> {
        val item = items[if (system == "CSA_FARMAKON") request.dropWhile { !it.isDigit() } else request]
        val discount = item?.initialPrice?.takeIf { it > item.price }?.let { initial ->
            item.discount ?: (BigDecimal.ONE - item.price.divide(initial, 4, RoundingMode.HALF_UP)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString()
        }
        return when (system) {
            "CSA_FARMAKON" -> listOf(
                if (item == null) "ΤΙΜΗ: -1"
                else "${ESC}E${item.name}${ESC}F\r\n" +
                    (if (discount != null) "ΕΚΠΤΩΣΗ: $discount% - ${comma(item.initialPrice!!)}€\r\n" else "") +
                    "ΤΙΜΗ: ${comma(item.price)}€"
            )
            "LAVINET" -> listOf(
                if (item == null) "${ESC}%ΑΓΝΩΣΤΟ ΕΙΔΟΣ${ESC}\r\n"
                else "${ESC}%${item.name}${ESC}\r\nΤελ. τιμή ${greekAmount(item.price)}\r\n" +
                    (item.initialPrice?.let { "${ESC}B1${item.barcode.takeLast(6)} ${greekAmount(it)}€${ESC}\r\n" } ?: "") +
                    (item.discount?.let { "-$it%\r\n" } ?: "")
            )
            else -> if (item == null) listOf("N\r\n$EOT") else listOf(
                "D${item.name}\r\n",
                "P${greekAmount(item.price)}\r\n" + (item.initialPrice?.let { "I${greekAmount(it)}\r\n" } ?: "") +
                    (item.discount?.let { "%$it\r\n" } ?: "") + EOT
            )
        }
    }

    private fun comma(value: BigDecimal) = value.setScale(2).toPlainString().replace('.', ',')

    /** Stops listening and drops every open connection; the port is free again on return. */
    fun stop() {
        server.close()
        acceptor.join() // the blocked accept holds the listening socket until its thread wakes
        synchronized(clients) { clients.forEach { it.close() } }
    }

    private companion object {
        const val ESC = '\u001B'
        const val ETX = '\u0003'
        const val EOT = '\u0004'
    }
}

fun main(args: Array<String>) {
    val server = PosTcpServer(args[0], args[1].toInt(), loadProductTable(args[2]))
    println("${args[0]} stand-in on 127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
