package com.lanvitec.pricechecker.network

import com.lanvitec.pricechecker.core.AppDefaults
import com.lanvitec.pricechecker.data.ProductInfo
import com.lanvitec.pricechecker.data.settings.SettingsManager
import com.lanvitec.pricechecker.database.LogManager
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Manages a TCP connection to a price checker server
class UnifiedTcpManager(
    private val scope: CoroutineScope,
    private val parseResponse: (ByteArray) -> ProductInfo
) {
    
    private val _socketRef = AtomicReference<Socket?>(null)
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    private val _lastResponse = MutableStateFlow<ProductInfo?>(null)
    val lastResponse: StateFlow<ProductInfo?> = _lastResponse.asStateFlow()
    
    private var receiveJob: Job? = null
    
    // Counter for response tracking (simple approach)
    private var responseCounter = 0
    
    /**
     * Connects to the TCP price checker server
     */
    suspend fun connect(ip: String, port: Int, timeoutMs: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Any existing connection counts, even to a different address, and is kept as is.
        if (_isConnected.value) {
            LogManager.debug("UnifiedTcp", "Already connected to $ip:$port")
            return@withContext Result.success(Unit)
        }
        
        LogManager.info("UnifiedTcp", "Attempting to connect to $ip:$port with timeout ${timeoutMs}ms")
        
        // Close existing connection
        disconnect()
        
        try {
            // Create new connection; a host that does not answer fails after timeoutMs
            val newSocket = Socket().apply {
                connect(InetSocketAddress(ip, port), timeoutMs)
                // Read timeout: read() throws SocketTimeoutException after this many ms of
                // silence. The receive loop catches it and keeps reading.
                soTimeout = timeoutMs
            }
            _socketRef.set(newSocket)
            // Reset here and not on disconnect, so that an answer the server sends right before
            // it closes the connection still ends the sender's wait.
            responseCounter = 0
            
            // Set before the receiver starts, because the receive loop runs only while this is
            // true.
            _isConnected.value = true
            LogManager.info("UnifiedTcp", "Successfully connected to $ip:$port")
            
            // Start listening for responses
            receiveJob = scope.launch(Dispatchers.IO) {
                receiveData()
            }
            
            return@withContext Result.success(Unit)
            
        } catch (e: Exception) {
            val errorMsg = "Failed to connect to $ip:$port - ${e.message}"
            LogManager.error("UnifiedTcp", errorMsg)
            disconnect()
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * Disconnects from the TCP server
     */
    fun disconnect() {
        // Does nothing when already disconnected. Several paths call this: a failed connect, a
        // failed send and the receiver's finally.
        if (!_isConnected.value && _socketRef.get() == null) return
        
        LogManager.info("UnifiedTcp", "Disconnecting TCP connection")
        
        receiveJob?.cancel()
        receiveJob = null
        
        // getAndSet hands the socket to exactly one caller, so it is closed once.
        _socketRef.getAndSet(null)?.let { sock ->
            if (!sock.isClosed) {
                try {
                    // Close socket on the IO dispatcher
                    runBlocking(Dispatchers.IO) {
                        // use closes the socket even when a shutdown throws, e.g. after a reset.
                        sock.use {
                            it.shutdownInput()
                            it.shutdownOutput()
                        }
                    }
                    LogManager.debug("UnifiedTcp", "Socket closed successfully")
                } catch (e: Exception) {
                    LogManager.error("UnifiedTcp", "Error closing socket: ${e.message}")
                }
            }
        }
        
        _isConnected.value = false
    }
    
    /**
     * Sends a barcode to the server and waits for the immediate response
     */
    suspend fun sendBarcodeAndWaitForResponse(formattedBarcode: String): Result<ProductInfo> {
        val socket = _socketRef.get()
        if (!_isConnected.value || socket == null) {
            return Result.failure(Exception("Not connected"))
        }
        
        return try {
            // Create message
            val message = formattedBarcode + "\r"
            // A carriage return ends the request; "123" is sent as 31 32 33 0D, 4 bytes.
            val data = message.toByteArray(Charsets.US_ASCII)
            
            LogManager.info("UnifiedTcp", "Sending barcode: '$formattedBarcode' (${data.size} bytes)")
            LogManager.debug("UnifiedTcp", "Raw bytes sent: ${data.joinToString(" ") { "%02X".format(it) }}")
            
            // The target is one past the count before sending, so only the response to this
            // request ends the wait, even when it arrives before the write call has returned.
            val nextResponse = responseCounter + 1

            // Send data (network operations must be on IO thread)
            withContext(Dispatchers.IO) {
                socket.getOutputStream().write(data)
                socket.getOutputStream().flush()
            }
            
            // Wait for response with timeout
            val timeout = SettingsManager.settings.value.timingsAndAdvanced.timings.tcpTimeoutMs
            
            val response = withTimeoutOrNull(timeout.toLong()) {
                // Wait for response counter to increment
                while (responseCounter < nextResponse) {
                    delay(50)
                }
                
                // Get the response
                _lastResponse.value
            }
            
            if (response != null) {
                LogManager.info("UnifiedTcp", "Received response for barcode '$formattedBarcode'")
                Result.success(response)
            } else {
                val errorMsg = "Timeout waiting for response to barcode '$formattedBarcode'"
                LogManager.error("UnifiedTcp", errorMsg)
                Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            // A cancelled caller is not a failed send: the cancellation goes on, the connection
            // stays.
            if (e is CancellationException) throw e
            val errorMsg = "Failed to send barcode '$formattedBarcode': ${e.message}"
            LogManager.error("UnifiedTcp", errorMsg)
            // After a send failure the connection is dropped, so the caller must connect again.
            disconnect()
            Result.failure(e)
        }
    }
    
    /**
     * Background coroutine that receives TCP data
     */
    private suspend fun receiveData() {
        val sock = _socketRef.get() ?: return
        val buffer = ByteArray(AppDefaults.TCP_BUFFER_SIZE)
        // Holds bytes across reads until a full message can be cut from them.
        val receivedBytes = mutableListOf<Byte>()
        
        LogManager.debug("UnifiedTcp", "Started listening for TCP data")
        
        try {
            val inputStream = sock.getInputStream()
            
            while (_isConnected.value) {
                try {
                    val bytesRead = inputStream.read(buffer)
                    
                    // -1 means end of stream: buffered bytes are processed once, then the loop
                    // ends.
                    if (bytesRead == -1) {
                        // Connection closed by remote host
                        LogManager.info("UnifiedTcp", "Remote host closed connection")
                        
                        // Process any remaining data
                        if (receivedBytes.isNotEmpty()) {
                            processBufferedMessage(receivedBytes, flushUnframed = true)
                        }
                        break
                    }
                    
                    if (bytesRead > 0) {
                        receivedBytes.addAll(buffer.take(bytesRead))
                        
                        // Log raw received data
                        val rawBytes = buffer.take(bytesRead)
                        val hexString = rawBytes.joinToString(" ") { "%02X".format(it) }
                        LogManager.debug("UnifiedTcp", "Received $bytesRead bytes: $hexString")
                        
                        // Process the buffered message
                        processBufferedMessage(receivedBytes)
                    }
                    
                } catch (e: SocketTimeoutException) {
                    // Process any buffered data on read timeout
                    if (receivedBytes.isNotEmpty()) {
                        processBufferedMessage(receivedBytes, flushUnframed = true)
                    }
                }
            }
        } catch (e: Exception) {
            // This message is expected when disconnect() closes the socket, so it is logged at
            // debug level only.
            if (e is SocketException && e.message?.contains("Socket closed", ignoreCase = true) == true) {
                LogManager.debug("UnifiedTcp", "Socket closed gracefully")
            } else {
                LogManager.error("UnifiedTcp", "Error receiving data: ${e.message}")
            }
            
            // Process any remaining data before disconnecting
            if (receivedBytes.isNotEmpty()) {
                processBufferedMessage(receivedBytes, flushUnframed = true)
            }
        } finally {
            // Every exit from the receive loop disconnects its own socket, so isConnected turns
            // false when the remote side closes; a newer connection made meanwhile is left open.
            if (_socketRef.get() === sock) disconnect()
        }
    }
    
    /**
     * Process buffered message data. Bytes without ETX may be the first part of a frame, so they
     * are passed on as one message only with [flushUnframed]: on a read timeout or at the end of
     * the stream.
     */
    private fun processBufferedMessage(receivedBytes: MutableList<Byte>, flushUnframed: Boolean = false) {
        // Process any complete messages ending with ETX (0x03)
        while (true) {
            // ETX (0x03) ends a message. Each pass takes bytes up to and including ETX: 41 42 03
            // 43 44 03 45 gives two messages and leaves 45 buffered.
            val etxIndex = receivedBytes.indexOf(0x03.toByte())
            if (etxIndex == -1) break // No complete message found
            
            // Extract the complete message
            val messageBytes = receivedBytes.take(etxIndex + 1)
            val messageArray = messageBytes.toByteArray()
            
            // Remove the processed message from buffer
            receivedBytes.subList(0, etxIndex + 1).clear()
            
            processMessage(messageArray)
        }
        
        // Bytes left without ETX, of any length, wait for more bytes, the next read timeout or the
        // end of the stream, where they are flushed as one message. Every read cuts its frames at
        // once, so a flush finds none left to cut first.
        if (flushUnframed && receivedBytes.isNotEmpty()) {
            val messageArray = receivedBytes.toByteArray()
            receivedBytes.clear()
            processMessage(messageArray)
        }
    }
    
    /**
     * Processes a complete message
     */
    private fun processMessage(messageBytes: ByteArray) {
        // Log raw message as both string and hex for debugging
        val rawString = String(messageBytes, Charsets.UTF_8).trim()
        val rawHex = messageBytes.joinToString(" ") { "%02X".format(it) }
        
        LogManager.info("UnifiedTcp", "Raw TCP Message Received:")
        LogManager.info("UnifiedTcp", "  UTF-8: '$rawString'")
        LogManager.info("UnifiedTcp", "  HEX: $rawHex")
        LogManager.info("UnifiedTcp", "  Length: ${messageBytes.size} bytes")
        
        try {
            // The parser gets the raw bytes, including ETX; the trimmed string is only for the
            // log.
            val productInfo = parseResponse(messageBytes)
            
            // Check if this is an incomplete Pylon response
            if (productInfo.description == "__PYLON_INCOMPLETE__") {
                // A result carrying this marker changes neither the stored response nor the
                // counter, so a waiting sender keeps polling.
                LogManager.debug("UnifiedTcp", "Incomplete Pylon response received, waiting for more data...")
                // Don't update the counter or response, just wait for more data
                return
            }
            
            // The response is stored before the counter moves, so a waiter that sees the new count
            // reads this response.
            _lastResponse.value = productInfo
            responseCounter++  // Increment counter to signal new response
            
            LogManager.info("UnifiedTcp", "Parsed ProductInfo: ${productInfo.description}, Price: ${productInfo.price}")
            
        } catch (e: Exception) {
            LogManager.error("UnifiedTcp", "Failed to parse TCP response: ${e.message}")
            
            // Create error ProductInfo
            val errorInfo = ProductInfo(
                description = "Parse Error: ${e.message}"
            )
            _lastResponse.value = errorInfo
            // A parse failure still counts as a response, so the sender gets a "Parse Error"
            // ProductInfo instead of a timeout.
            responseCounter++  // Still increment to signal response received
        }
    }
    
    
}
