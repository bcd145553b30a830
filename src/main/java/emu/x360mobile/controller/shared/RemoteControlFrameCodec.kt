/*
 * Converts control frames to and from a fixed 20-byte big-endian header followed by the payload,
 * and carries them over streams with a 4-byte length prefix. encode and decode are the byte-level
 * pair, and decode returns null rather than throwing on any mismatch. write adds the prefix to
 * encode's output and flushes. read reverses write, returning null only at a clean end of stream
 * and throwing on a bad size or on a frame that decode rejects.
 */
package emu.x360mobile.controller.shared

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object RemoteControlFrameCodec {
    private const val Magic = RemoteControllerProtocol.ControlMagic // X3RC
    private const val Version = RemoteControllerProtocol.Version
    /**
     * Magic 4 + version 1 + type 1 + flags 2 + sequence 8 + payload length 4 = 20 bytes.
     */
    private const val HeaderSize = 20
    private const val MaxPayloadSize = RemoteControllerProtocol.MaximumControlPayload

    fun encode(frame: RemoteControlFrame): ByteArray {
        require(frame.sequence >= 0)
        require(frame.payload.size <= MaxPayloadSize)

        val out = ByteBuffer.allocate(HeaderSize + frame.payload.size).order(ByteOrder.BIG_ENDIAN)
        out.putInt(Magic)
        out.put(Version.toByte())
        out.put(frame.type.wireValue.toByte())
        // Only the low 16 bits of flags are sent, so a frame whose flags have higher bits set
        // decodes with different flags.
        out.putShort((frame.flags and 0xFFFF).toShort())
        out.putLong(frame.sequence)
        out.putInt(frame.payload.size)
        out.put(frame.payload)
        return out.array()
    }

    fun decode(bytes: ByteArray): RemoteControlFrame? {
        if (bytes.size < HeaderSize) {
            return null
        }

        val input = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        if (input.int != Magic) {
            return null
        }

        if ((input.get().toInt() and 0xFF) != Version) {
            return null
        }

        // An unknown type code rejects the whole frame.
        val type = RemoteControlType.fromWire(input.get().toInt() and 0xFF) ?: return null
        val flags = input.short.toInt() and 0xFFFF
        val sequence = input.long
        val payloadLength = input.int

        if (sequence < 0 || payloadLength < 0 || payloadLength > MaxPayloadSize) {
            return null
        }

        // The bytes must end exactly at the payload, so trailing or missing bytes make the frame
        // invalid.
        if (payloadLength != input.remaining()) {
            return null
        }

        val payload = ByteArray(payloadLength)
        input.get(payload)
        return RemoteControlFrame(type, sequence, payload, flags)
    }

    fun write(output: OutputStream, frame: RemoteControlFrame) {
        val encoded = encode(frame)
        val dataOutput = DataOutputStream(output)
        dataOutput.writeInt(encoded.size)
        dataOutput.write(encoded)
        dataOutput.flush()
    }

    fun read(input: InputStream): RemoteControlFrame? {
        val dataInput = DataInputStream(input)
        // End of stream before a length prefix means no more frames.
        val size = try {
            dataInput.readInt()
        } catch (e: EOFException) {
            return null
        }
        // Checks the length prefix before allocating, which also rejects negative prefixes.
        require(size in HeaderSize..(HeaderSize + MaxPayloadSize)) { "Invalid remote control frame size: $size" }
        val encoded = ByteArray(size)
        dataInput.readFully(encoded)
        // After a valid prefix, a malformed frame throws instead of returning null, because null
        // here already means end of stream.
        return decode(encoded) ?: throw IllegalArgumentException("Malformed remote control frame")
    }
}
