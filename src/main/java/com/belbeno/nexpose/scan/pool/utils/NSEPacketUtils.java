/*
 * Reads and writes a framed binary format over Data streams in which each value carries its own
 * check. An int or long is followed by its bitwise complement, and a byte array is preceded by its
 * length and its Adler-32 checksum, each written as a checked int. A scan pool ID travels as a
 * 40-byte array: a 4-byte big-endian type code followed by the UUID's text form. Each public read
 * method mirrors a write method and must be called in the order the writer used; a failed check
 * throws RuntimeException rather than IOException.
 */
package com.belbeno.nexpose.scan.pool.utils;

import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolIDType;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.Adler32;

public class NSEPacketUtils
{
    /**
     * Reads the length and then the checksum, both as checked ints, and then the bytes. A negative
     * length is rejected before anything is allocated, and the bytes are checked against the
     * checksum only after all of them are read. A length of 0 yields an empty array, whose
     * Adler-32 value is 1.
     */
    public static final byte[] readByteArray(DataInputStream dataInputStream) throws IOException
    {
        final int length = readInteger(dataInputStream);
        final int checksum = readInteger(dataInputStream);

        if (length < 0)
        {
            throw new RuntimeException("Invalid length while reading byte array.");
        }

        byte[] value = readBytes(dataInputStream, length);

        if (checksum != getChecksum(value))
        {
            throw new RuntimeException("Integrity check failed while reading byte array.");
        }

        return value;
    }

    /**
     * Copies through a fixed 8192-byte buffer and starts the output at min(length, 8192) capacity,
     * so a large claimed length is not allocated up front; readFully throws EOFException if the
     * stream ends early. For example, a length of 20000 reads 8192, then 8192, then 3616 bytes.
     */
    private static byte[] readBytes(DataInputStream dataInputStream, int length) throws IOException
    {
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0)
        {
            final int count = Math.min(remaining, buffer.length);
            dataInputStream.readFully(buffer, 0, count);
            output.write(buffer, 0, count);
            remaining -= count;
        }
        return output.toByteArray();
    }

    public static int readInteger(DataInputStream dataInputStream) throws IOException
    {
        final int value = dataInputStream.readInt();
        final int integrityCheck = dataInputStream.readInt();

        // The writer puts ~value second, so the pair must be complements; for example 5 must be
        // followed by -6, since ~5 == -6.
        if (value == ~integrityCheck)
        {
            return value;
        }
        else
        {
            throw new RuntimeException("Integrity check failed while reading integer.");
        }
    }

    public static long readLong(DataInputStream dataInputStream) throws IOException
    {
        final long value = dataInputStream.readLong();
        final long integrityCheck = dataInputStream.readLong();

        // Same complement pairing as readInteger, applied to eight-byte values.
        if (value == ~integrityCheck)
        {
            return value;
        }
        else
        {
            throw new RuntimeException("Integrity check failed while reading long.");
        }
    }

    /**
     * The generic return is an unchecked cast, so the type the caller expects must match the
     * decoded type code, or a ClassCastException appears at the call site.
     */
    public static <T> T readScanPoolID(DataInputStream dataInputStream) throws IOException
    {
        byte[] typeAndUUIDBytes = readByteArray(dataInputStream);
        // Only the 40-byte form is accepted, made of 4 type bytes plus a 36-character UUID string;
        // any other length falls through to the invalid-ID exception.
        if (typeAndUUIDBytes.length == 40)
        {
            byte[] idTypeBytes = new byte[] {typeAndUUIDBytes[0], typeAndUUIDBytes[1], typeAndUUIDBytes[2], typeAndUUIDBytes[3]};
            // The four type bytes are reassembled big-endian, reversing the shifts in
            // writeScanPoolID; for example, bytes 0, 0, 0, 2 give 2.
            final ScanPoolIDType scanPoolIDType = ScanPoolIDType.fromInteger(
                    (idTypeBytes[0] << 24) |
                    (idTypeBytes[1] << 16) |
                    (idTypeBytes[2] << 8) |
                    (idTypeBytes[3])
            );

            byte[] uuidBytes = new byte[typeAndUUIDBytes.length - idTypeBytes.length];
            System.arraycopy(typeAndUUIDBytes, idTypeBytes.length, uuidBytes, 0, uuidBytes.length);

            // new String uses the platform default charset, as getBytes does in writeScanPoolID;
            // UUID.fromString throws IllegalArgumentException if the text is not a valid UUID.
            final UUID uuid = UUID.fromString(new String(uuidBytes));
            switch (scanPoolIDType)
            {
                case CONSOLE_ID:
                    return (T) new ScanPoolConsoleID(uuid);
                case ENGINE_ID:
                    return (T) new ScanPoolEngineID(uuid);
                case MESSAGE_ID:
                    return (T) new ScanPoolMessageID(uuid);
                default:
                    throw new IllegalArgumentException("The scan pool ID type is not implemented.");
            }
        }

        throw new IllegalArgumentException("The provided scan pool ID is invalid.");
    }

    /**
     * Writes exactly the layout readByteArray expects: a checked length, a checked Adler-32
     * checksum, then the raw bytes with nothing after them.
     */
    public static void writeByteArray(DataOutputStream dataOutputStream, byte[] value) throws IOException
    {
        final int integrityCheck = getChecksum(value);
        writeInteger(dataOutputStream, value.length);
        writeInteger(dataOutputStream, integrityCheck);
        dataOutputStream.write(value);
    }

    public static void writeInteger(DataOutputStream dataOutputStream, int value) throws IOException
    {
        final int integrityCheck = ~value;
        dataOutputStream.writeInt(value);
        dataOutputStream.writeInt(integrityCheck);
    }

    public static void writeLong(DataOutputStream dataOutputStream, long value) throws IOException
    {
        final long integrityCheck = ~value;
        dataOutputStream.writeLong(value);
        dataOutputStream.writeLong(integrityCheck);
    }

    public static void writeScanPoolID(DataOutputStream dataOutputStream, ScanPoolID scanPoolID) throws IOException
    {
        UUID uuid = scanPoolID.getUUID();
        ScanPoolIDType scanPoolIDType = scanPoolID.getType();

        // UUID.toString always yields 36 ASCII characters, so with the 4-byte prefix the array is
        // 40 bytes, the only length readScanPoolID accepts.
        byte[] uuidBytes = uuid.toString().getBytes();
        byte[] typeAndUUIDBytes = new byte[4 + uuidBytes.length];

        int scanPoolIDTypeInteger = scanPoolIDType.toInteger();
        // The type code is stored most significant byte first.
        typeAndUUIDBytes[0] = (byte) ((scanPoolIDTypeInteger >> 24) & 0xFF);
        typeAndUUIDBytes[1] = (byte) ((scanPoolIDTypeInteger >> 16) & 0xFF);
        typeAndUUIDBytes[2] = (byte) ((scanPoolIDTypeInteger >> 8) & 0xFF);
        typeAndUUIDBytes[3] = (byte) (scanPoolIDTypeInteger & 0xFF);

        System.arraycopy(
                uuidBytes,
                0,
                typeAndUUIDBytes,
                4,
                uuidBytes.length
        );

        assert (typeAndUUIDBytes.length == 40);
        writeByteArray(dataOutputStream, typeAndUUIDBytes);
    }

    /**
     * Adler-32 is an unsigned 32-bit value held in a long; the cast keeps its low 32 bits, so
     * values at or above 2^31 become negative ints, matching the int that readInteger returns for
     * the stored checksum.
     */
    public static int getChecksum(final byte[] value)
    {
        final Adler32 adler32 = new Adler32();
        adler32.reset();
        adler32.update(value);
        return (int) adler32.getValue();
    }
}
